/*
 * Finds the running task that belongs to the calling package. getCurrentTask asks ActivityManager
 * for up to 100 tasks; if that throws or yields nothing, it waits 500 ms and retries through
 * getRunningTasks, which reaches the activity manager by reflection over hidden platform classes.
 * It returns the first task whose base or top activity is in the package, else the first listed
 * task, else a synthetic task built from rootclass.
 */
package elmero.uiframe.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import java.util.List;

import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class AndroidTaskUtil {
    private static String TAG = "AndroidTaskUtil";
    
    /**
     * Returns the running task of this package, or the first running task if none matches;
     * null when no task can be read and rootclass is null.
     */
    public synchronized static RunningTaskInfo getCurrentTask(Context context,
            Class<?> rootclass) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = null;
        try{
            // Any exception is logged and leaves list null, so the retry below runs.
            list = am.getRunningTasks(100);
        }catch(Exception e){
            AspLog.w(TAG, "getRunningTasks fail,reasion=" + e);
        }
        if (list == null || list.isEmpty()) {
            AspLog.w(TAG, "RunningTaskInfo list is null or empty, reload!");
            try {
                // Both synchronized methods share the class lock, so this sleep also blocks other
                // callers of getCurrentTask and isMyTask; an interrupt is only printed and the
                // retry still happens.
                Thread.sleep(500);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            
            list = getRunningTasks(100);
        }
        
        RunningTaskInfo task = null;
        if (rootclass != null && (list == null || list.isEmpty())) {
            AspLog.w(TAG, "RunningTaskInfo list is null or empty, create self RunningTaskInfo!");
            // Synthetic task: rootclass is both base and top, with one activity and one running.
            task = new RunningTaskInfo();
            task.baseActivity = new ComponentName(context, rootclass);
            task.numActivities = 1;
            task.topActivity = new ComponentName(context, rootclass);
            task.numRunning = 1;
        } else if (list != null && !list.isEmpty()) {
            // Defaults to the first listed task, replaced by the first one that passes isMyTask.
            task = list.get(0);
            for (RunningTaskInfo t : list) {
                if (isMyTask(context,t)) {
                    task = t;
                    AspLog.v(TAG, "getCurrentTask: " + task.topActivity);
                    return task;
                }
            }
            AspLog.v(TAG, "getCurrentTask2: " + task.topActivity);
        }

        return task;
    }
    
    public synchronized static boolean isMyTask(Context context,RunningTaskInfo task){
        if(task == null || context == null){
            return false;
        }
        String packagename = context.getPackageName();
        if(packagename == null){
            return false;
        }
        // Either the base or the top activity's package is enough to claim the task.
        if(packagename.equals(task.baseActivity.getPackageName())||packagename.equals(task.topActivity.getPackageName())){
            return true;
        }
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public static List<RunningTaskInfo> getRunningTasks(int maxNum) {
        List<RunningTaskInfo> list = null;
        Object obj = null;
        // Looks up the "activity" binder, wraps it with ActivityManagerNative.asInterface, then
        // calls getTasks(maxNum, 0, null); a null at either earlier step skips the rest and
        // returns null.
        obj = ReflectHelper.callStaticMethod("android.os.ServiceManager", "getService", 
                new Class<?>[] { String.class }, new Object[] { "activity" });

        if (obj != null) {
            obj = ReflectHelper.callStaticMethod("android.app.ActivityManagerNative",
                    "asInterface", new Class<?>[] { IBinder.class },
                    new Object[] { obj });
            
            if (obj != null) {
                try {
                    // The IThumbnailReceiver class only names the third parameter type of
                    // getTasks; if it can't be found, the error is logged and null is returned.
                    Class<?> localClass = Class.forName("android.app.IThumbnailReceiver");
                    list = (List<RunningTaskInfo>) ReflectHelper
                            .callMethod(obj, 
                                    "getTasks",
                                    new Class<?>[] { int.class, int.class, localClass }, 
                                    new Object[] { maxNum, 0, null });
                } catch (ClassNotFoundException e) {
                    AspLog.e(TAG,"Class 'android.app.IThumbnailReceiver' not found!");
                }
            }
        }
        
        return list;
    }
}
