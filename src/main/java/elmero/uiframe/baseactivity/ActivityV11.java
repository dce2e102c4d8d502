/*
 * For an activity hosted inside another activity, on API 11 and later, the window callback is
 * replaced with a dynamic proxy. The proxy sends the three ActionMode callbacks to this class's
 * callOn* methods, which forward them to the root activity found by walking getParent; every other
 * callback goes to the original callback. ActionMode classes and methods are looked up by name and
 * skipped when absent. findCallbackOverrideMethods must fill mOverrideMethods before the handler
 * is built, because the handler copies that reference.
 */
package elmero.uiframe.baseactivity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/*
 * 为子Activity 实现 startActionMode 功能，将 ActionMode 回调转交给根Activity
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class ActivityV11 extends Activity
{
    final static String LOGTAG = "ActivityV11";

    // Maps Window.Callback methods to the ActivityV11 methods that replace them. It stays null for
    // top-level activities and on platforms without ActionMode, in which case the proxy forwards
    // every call unchanged.
    Map<Method, Method> mOverrideMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Only child activities get the proxy; a top-level activity keeps its own ActionMode
        // handling.
        if (isChild())
            registerV11Callback();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void registerV11Callback()
    {
        // Build.VERSION.SDK is the version as a string and is parsed to compare against HONEYCOMB
        // (11).
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
        {
            Window.Callback defaultCallback = getWindow().getCallback();
            if (defaultCallback != null)
            {
                findCallbackOverrideMethods(defaultCallback);
                
                // only handle the method:onWindowStartingActionMode,onActionModeStarted,onActionModeFinished
                Window.Callback compatv11_callback = (Window.Callback) Proxy.newProxyInstance(getClassLoader(), new Class[] { Window.Callback.class },
                        new MyInvocationHandler(this, defaultCallback));
                getWindow().setCallback(compatv11_callback);
            }
        }
    }

    void findCallbackOverrideMethods(Window.Callback callback)
    {
        Class<?> avactionmode_callback_clazz = classForName("android.view.ActionMode$Callback");
        Class<?> avactionmode_clazz = classForName("android.view.ActionMode");
        
        if (avactionmode_callback_clazz != null && avactionmode_clazz != null)
        {
            Class<?> window_callback_clazz = Window.Callback.class;
            mOverrideMethods = new HashMap<Method, Method>();
            // A pair is stored only when both the interface method and the replacement exist. The
            // key is the Window.Callback Method object, which equals the Method the proxy passes
            // to invoke.
            Method src = methodForName(window_callback_clazz, "onWindowStartingActionMode", new Class[] { avactionmode_callback_clazz }); 
            Method dst;
            if (src != null)
            {
                dst = methodForName(ActivityV11.class, "callOnWindowStartingActionMode", new Class[] { Object.class });
                if (dst != null)
                    mOverrideMethods.put(src, dst);
            }
            
            src = methodForName(window_callback_clazz, "onActionModeStarted", new Class[] { avactionmode_clazz });
            if (src != null)
            {
                dst = methodForName(ActivityV11.class, "callOnActionModeStarted", new Class[] { Object.class });
                if (dst != null)
                    mOverrideMethods.put(src, dst);
            }
            
            src = methodForName(window_callback_clazz, "onActionModeFinished", new Class[] { avactionmode_clazz });
            if (src != null)
            {
                dst = methodForName(ActivityV11.class, "callOnActionModeFinished", new Class[] { Object.class });
                if (dst != null)
                    mOverrideMethods.put(src, dst);
            }
        }
    }

    // Calls Activity.startActionMode through ReflectHelper, on this activity when it is top-level
    // and otherwise on the root. The mode then belongs to the root's window.
    public Object callStartActionMode(Object callback)
    {
        Class<?> avactionmode_callback_clazz = classForName("android.view.ActionMode$Callback");

        Object mode;
        if (!isChild())
            mode = ReflectHelper.callDeclaredMethod(this, "android.app.Activity", "startActionMode",
                    new Class[] { avactionmode_callback_clazz }, new Object[] { callback });
        else
        {
            Activity root = getRootActivity(this);
            mode = ReflectHelper.callDeclaredMethod(root, "android.app.Activity", "startActionMode",
                    new Class[] { avactionmode_callback_clazz }, new Object[] { callback });
        }
        return mode;
    }

    // A top-level activity runs its own Activity implementation of onWindowStartingActionMode. A
    // child instead starts the mode on the root activity. Any exception is logged and null
    // returned.
    public Object callOnWindowStartingActionMode(Object callback)
    {
        Class<?> window_callback_clazz = Window.Callback.class;
        Class<?> avactionmode_callback_clazz = classForName("android.view.ActionMode$Callback");
        
        Method m = methodForName(window_callback_clazz, "onWindowStartingActionMode", new Class[] { avactionmode_callback_clazz });
        Object mode = null;
        if (m != null)
        {
            try
            {
                if (!isChild())
                    mode = m.invoke(this, callback);
                else
                    mode = callStartActionMode(callback);
            }
            catch (Exception ex)
            {
                AspLog.e(LOGTAG, "callOnWindowStartingActionMode reason=" + ex);
            }
        }
        return mode;
    }

    // Notifies the root activity for a child and this activity otherwise; failures are only
    // logged.
    public void callOnActionModeStarted(Object mode)
    {
        Class<?> window_callback_clazz = Window.Callback.class;
        Class<?> avactionmode_clazz = classForName("android.view.ActionMode");
        
        Method m = methodForName(window_callback_clazz, "onActionModeStarted", new Class[] { avactionmode_clazz });
        if (m != null)
        {
            try
            {
                if (!isChild())
                    m.invoke(this, mode);
                else
                {
                    Activity root = getRootActivity(this);
                    m.invoke(root, mode);
                }
            }
            catch (Exception ex)
            {
                AspLog.e(LOGTAG, "callOnActionModeStarted reason=" + ex);
            }
        }
    }

    // Mirrors callOnActionModeStarted for the end of the mode.
    public void callOnActionModeFinished(Object mode)
    {
        Class<?> window_callback_clazz = Window.Callback.class;
        Class<?> avactionmode_clazz = classForName("android.view.ActionMode");
        Method m = methodForName(window_callback_clazz, "onActionModeFinished", new Class[] { avactionmode_clazz });
        if (m != null)
        {
            try
            {
                if (!isChild())
                    m.invoke(this, mode);
                else
                {
                    Activity root = getRootActivity(this);
                    m.invoke(root, mode);
                }
            }
            catch (Exception ex)
            {
                AspLog.e(LOGTAG, "callOnActionModeFinished reason=" + ex);
            }
        }
    }

    // Walks getParent to the top. For example, if A hosts B and B hosts C, getRootActivity(C)
    // returns A; an activity with no parent returns itself.
    static Activity getRootActivity(Activity activity)
    {
        Activity root = activity;
        while (root != null && root.getParent() != null)
        {
            root = root.getParent();
        }
        return root;
    }

    // Returns null instead of throwing, which is how the callers detect a platform without the
    // class.
    static Class<?> classForName(String className)
    {
        Class<?> clazz = null;
        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
        }
        return clazz;
    }

    // getDeclaredMethod sees only methods declared on that exact class, not inherited ones; a
    // missing method yields null.
    static Method methodForName(Class<?> clazz, String method, Class[] parametertypes)
    {
        Method m = null;
        try
        {
            m = clazz.getDeclaredMethod(method, parametertypes);
        }
        catch (NoSuchMethodException ex)
        {
        }
        return m;
    }

    // Each proxied call is looked up in the map. A mapped method is invoked on the activity with
    // the same arguments; anything else is invoked on the original callback, and its result is
    // returned to the window.
    static class MyInvocationHandler implements InvocationHandler
    {
        ActivityV11 mActivity;
        Window.Callback mBaseCallback;
        Map<Method, Method> mOverrideMethods;

        MyInvocationHandler(ActivityV11 activity, Window.Callback callback)
        {
            mActivity = activity;
            mBaseCallback = callback;
            // Only the reference is copied, so the map must already be built when the handler is
            // created.
            mOverrideMethods = mActivity.mOverrideMethods;
        }

        @Override
        public Object invoke(Object callerobj, Method method, Object[] args) throws Throwable
        {
            Method m = null;
            if (mOverrideMethods != null)
                m = mOverrideMethods.get(method);

            Object obj = null;
            if (m == null)
                obj = method.invoke(mBaseCallback, args);
            else
            {
                obj = m.invoke(mActivity, args);
            }
            return obj;
        }
    }

}
