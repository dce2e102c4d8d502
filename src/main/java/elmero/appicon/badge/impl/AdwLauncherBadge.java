/*
 * Sets the app icon's badge count on the launchers listed in getSupportLaunchers. It sends one
 * broadcast carrying the package name, the entry activity's class name and the count. mContext and
 * getEntryActivityName come from AppIconBadge.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** ADW桌面 */
public class AdwLauncherBadge extends AppIconBadge {

    private static final String ACTION_COUNTER_SEND = "org.adw.launcher.counter.SEND";

    private static final String EXTRA_PACKAGENAME = "PNAME";
    private static final String EXTRA_CLASSNAME = "CNAME";
    private static final String EXTRA_COUNT = "COUNT";

    public AdwLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        Intent intent = new Intent(ACTION_COUNTER_SEND);
        intent.putExtra(EXTRA_PACKAGENAME, mContext.getPackageName());
        intent.putExtra(EXTRA_CLASSNAME, getEntryActivityName());
        intent.putExtra(EXTRA_COUNT, badgeCount);
        // The broadcast returns nothing, so whether any launcher received it is never known.
        mContext.sendBroadcast(intent);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("org.adw.launcher", "org.adwfreak.launcher");
    }
}
