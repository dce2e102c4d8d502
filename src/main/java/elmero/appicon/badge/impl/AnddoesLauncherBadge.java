/*
 * Sends the badge count to the com.anddoes.launcher home app as a COUNTER_CHANGED broadcast
 * carrying the package name, the count and the launch activity class. It is chosen only when that
 * package is the default home.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** anddoes桌面 */
public class AnddoesLauncherBadge extends AppIconBadge {

    private static final String ACTION_UPDATE_COUNTER = "com.anddoes.launcher.COUNTER_CHANGED";

    private static final String EXTRA_PACKAGENAME = "package";
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_CLASS = "class";

    public AnddoesLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        Intent intent = new Intent(ACTION_UPDATE_COUNTER);
        intent.putExtra(EXTRA_PACKAGENAME, mContext.getPackageName());
        // The count goes out as an int unchanged, so 0 and negative values are sent as given.
        intent.putExtra(EXTRA_COUNT, badgeCount);
        // This is the launch activity name, or "" when none is found.
        intent.putExtra(EXTRA_CLASS, getEntryActivityName());
        mContext.sendBroadcast(intent);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.anddoes.launcher");
    }
}
