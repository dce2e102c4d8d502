/*
 * Chooses the browser launcher for the app and forwards every launch request to it. The
 * constructor reads the key browser.launcher.class from the meta-data Bundle that
 * Utils.getMetaData returns. If that key names a class that can be built with a Context argument
 * and is an AbstractBrowserLauncher, that instance is used. Otherwise a SchemeBrowserLauncher is
 * created. Each overridden method calls the chosen launcher and falls back only when none is set:
 * the two system-browser methods then use the superclass, the two boolean checks return false,
 * launchBrowser does nothing, and the other intent getters return null.
 */
package elmero.uiframe.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import elmero.uiframe.activity.AbstractBrowserLauncher;
import elmero.uiframe.activity.SchemeBrowserLauncher;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class LaunchUtil extends AbstractBrowserLauncher {
    /**
     * Assigned in the constructor and non-null once the constructor returns. Every override
     * forwards to it.
     */
    private AbstractBrowserLauncher mLauncher;

    public LaunchUtil(Context context) {
        super(context);

        mLauncher = null;

        // A missing meta-data Bundle or key leaves the class name null, which leads straight to
        // the default launcher.
        Bundle app_meta = Utils.getMetaData(context);
        String browser_launcher_class = null;
        if (app_meta != null) {
            browser_launcher_class = app_meta.getString("browser.launcher.class");
        }

        if (!TextUtils.isEmpty(browser_launcher_class)) {
            // Creates the launcher by reflection, passing the context as the single constructor
            // argument. The instanceof test below rejects a null result or an object of another
            // type, so a wrong name falls back to the default instead of failing.
            Object obj = ReflectHelper.newInstance(browser_launcher_class, new Class<?>[] { Context.class }, new Object[] { context });

            if (obj instanceof AbstractBrowserLauncher) {
                mLauncher = (AbstractBrowserLauncher) obj;
            }
        }

        // This is the default when no usable launcher class was configured.
        if (mLauncher == null) {
            mLauncher = new SchemeBrowserLauncher(mContext);
        }
    }

    @Override
    public void launchWithSystemBrowser(String url, Bundle extra_params) {
        if (mLauncher != null) {
            mLauncher.launchWithSystemBrowser(url, extra_params);
        } else {
            super.launchWithSystemBrowser(url, extra_params);
        }
    }

    @Override
    public Intent getSysBrowserIntent(String url, Bundle params) {
        return mLauncher != null ? mLauncher.getSysBrowserIntent(url, params) : super.getSysBrowserIntent(url, params);
    }

    @Override
    public void launchBrowser(String name, String uriString, Bundle extras, boolean need_logged) {
        if (mLauncher != null) {
            mLauncher.launchBrowser(name, uriString, extras, need_logged);
        }
    }

    @Override
    public boolean canLaunchWithClient(String url) {
        // Returns false when no launcher is set. needOpenWithSysBrowser below follows the same
        // rule.
        return mLauncher != null && mLauncher.canLaunchWithClient(url);
    }

    @Override
    public boolean needOpenWithSysBrowser(String url) {
        return mLauncher != null && mLauncher.needOpenWithSysBrowser(url);
    }

    @Override
    public Intent getLaunchIntent(String name, String uriString, Bundle extras, boolean need_logged) {
        return mLauncher != null ? mLauncher.getLaunchIntent(name, uriString, extras, need_logged) : null;
    }

    @Override
    public Intent getDownloadNotificationIntent() {
        return mLauncher != null ? mLauncher.getDownloadNotificationIntent() : null;
    }

}
