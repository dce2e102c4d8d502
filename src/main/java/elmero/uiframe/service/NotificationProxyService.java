/*
 * An IntentService that unwraps a launcher intent built by getLaunchMeIntent. On its worker thread
 * it either sends the carried PendingIntent or dispatches the carried Intent as a service start,
 * activity start or broadcast, chosen by an integer type. When the caller requires the home page
 * and a home activity class loads by name, PackageUtil reports the task's base activity. If that
 * base is the home class, the target starts directly, with CLEAR_TOP when an activity resolving it
 * is already on top; otherwise the target goes through an intent from that class's static
 * getLaunchFromMeIntent. Exceptions during handling are logged and dropped.
 */
package elmero.uiframe.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import elmero.util.AspLog;
import elmero.util.PackageUtil;
import elmero.util.ReflectHelper;

public class NotificationProxyService extends IntentService {
    private final String TAG = "NotificationProxyService";
    private static final String KEY_TARGET_PINTENT = "target.pintent";
    private static final String KEY_TARGET_INTENT = "target.intent";
    private static final String KEY_TARGET_TYPE = "target.type";
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_BROADCAST = 3;
    
    private static final String HOMEPAGE_MUST_RUN = "homepage.must.run";
    
    /**
     * The system starts the service through this no-argument constructor; the name is given to the
     * worker thread.
     */
    public NotificationProxyService() {
        super("NotiProxy");
    }

    public NotificationProxyService(String name) {
        super(name);
    }

    /**
     * Only the PendingIntent extra is set; with a null argument the launcher carries no extras,
     * and handling ends in startIntent with a null target and type -1, which does nothing.
     */
    public static Intent getLaunchMeIntent(Context context, PendingIntent intent) {
        Intent launcher = new Intent(context, NotificationProxyService.class);
        if (intent != null) {
            launcher.putExtra(KEY_TARGET_PINTENT, intent);
        }
        return launcher;
    }

    public static Intent getLaunchMeIntent(Context context, Intent intent, int targetType) {
        return getLaunchMeIntent(context, intent, targetType, false);
    }
    
    /**
     * The type and home-page flag are stored even when the intent is null; the shorter overload
     * passes false for the flag.
     */
    public static Intent getLaunchMeIntent(Context context, Intent intent, int targetType,boolean homepageMustRun) {
        Intent launcher = new Intent(context, NotificationProxyService.class);
        if (intent != null) {
            launcher.putExtra(KEY_TARGET_INTENT, intent);
        }
        launcher.putExtra(KEY_TARGET_TYPE, targetType);
        launcher.putExtra(HOMEPAGE_MUST_RUN, homepageMustRun);
        return launcher;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                // A PendingIntent extra takes precedence; the Intent extras are read only when it
                // is absent.
                PendingIntent pi = intent.getParcelableExtra(KEY_TARGET_PINTENT);
                if (pi != null) {
                    pi.send();
                } else {
                    Intent targetIntent = intent.getParcelableExtra(KEY_TARGET_INTENT);
                    // A missing type reads as -1, which matches none of the TYPE_ constants.
                    int targetType = intent.getIntExtra(KEY_TARGET_TYPE, -1);
                    boolean homepageMustRun =  intent.getBooleanExtra(HOMEPAGE_MUST_RUN, false);
                    Class<?> hotSaleClass = null;
                    try{
                         // A load failure leaves the class null, which sends control to the
                         // direct-start branch below.
                         hotSaleClass = Class.forName("cn.migu.miguhui.home.HomeActivity");
                    }catch(Exception e){;}                
                    
                    if(!homepageMustRun || hotSaleClass == null){
                        //不要求首页运行，不检查，直接启动
                        startIntent(targetIntent, targetType);                         
                        AspLog.i(TAG,"onHandleIntent intent="+targetIntent+" start it with no check.");
                        return;
                    }else{
                        String base = PackageUtil.getBaseActivity(this, hotSaleClass);  //获取根Activity
                        AspLog.d(TAG,"onHandleIntent baseActivity = "+base);
                        // Built by a reflective call before the base check, but used only when the
                        // base activity is not the home class.
                        Intent hotSaleIntent = (Intent) ReflectHelper.callStaticMethod("cn.migu.miguhui.home.HomeActivity", "getLaunchFromMeIntent",
                                        new Class[] { Context.class, Intent.class },
                                        new Object[] { this, targetIntent });  //生成从HotSaleActivity启动目标Activity的Intent                               
                        if(base!=null && base.equals(hotSaleClass.getName())){    //根activity是HotSaleActivity
                            //查询能处理目标Intent的Activity
                            PackageManager pm = this.getPackageManager();
                            List<ResolveInfo> resList = pm.queryIntentActivities(targetIntent, 0);
                            String myTopActivity = null;
                            try{
                                myTopActivity = PackageUtil.getTopActivity(this, this.getClass());
                            }catch(Exception e){;}
                            boolean startItNormalFlag = true;
                            // Skipped when no activity resolves the target or the top activity
                            // can't be read; the flag then stays true and the target starts
                            // normally.
                            if(resList != null && resList.size()!=0 && myTopActivity!=null){
                                for(ResolveInfo ri:resList){
                                    // Compares the fully qualified class name of each resolving
                                    // activity with the top activity's name.
                                    if(myTopActivity.equals(ri.activityInfo.name)){            //如果目标Activity已处于最顶层，清除其上的activity后启动
                                         startItNormalFlag = false;
                                         AspLog.i(TAG,"onHandleIntent intent="+targetIntent+" it has already run!");
                                         int ft = targetIntent.getFlags();
                                         // Mutates the caller's target intent in place before
                                         // starting it.
                                         targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //清除目标activity之上的activity
                                         startIntent(targetIntent, targetType);
                                         break;
                                    }
                                }
                            }
                            if(startItNormalFlag){
                                startIntent(targetIntent, targetType);
                                AspLog.i(TAG,"onHandleIntent intent="+targetIntent+" start it not from HotSaleActivity");
                            }
                        }else{
                            //根activity不是HotSaleActivity，经由HotSaleActivity启动targetIntent
                            PackageUtil.startActivityInService(this, hotSaleIntent, targetType);
                            AspLog.i(TAG,"onHandleIntent intent="+targetIntent+" start it from HotSaleActivity");
                        }
                    }
                }
            } catch (Exception e) {
                // The message names pendingIntent.send(), but any exception from either branch
                // ends here.
                AspLog.e(TAG, "call pendingIntent.send() error,reason=" + e);
            }
        }
    }
    
    /**
     * A null intent or a type outside TYPE_SERVICE, TYPE_ACTIVITY and TYPE_BROADCAST is ignored
     * without any log.
     */
    protected void startIntent(Intent intent, int targetType){
        if(intent != null){
            if (targetType == TYPE_SERVICE) {
                startService(intent);
            } else if (targetType == TYPE_ACTIVITY) {
                startActivity(intent);
            } else if (targetType == TYPE_BROADCAST) {
                sendBroadcast(intent);
            }
        }
    }
}
