/*
 * Sets the badge count through two broadcasts with the same count. The first names the entry
 * activity as a flattened component; the second names only the package. getSupportLaunchers lists
 * the single launcher package this class serves.
 */
package elmero.appicon.badge.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** HTC桌面 */
public class HtcLauncherBadge extends AppIconBadge {

    private static final String ACTION_SET_NOTIFICATION = "com.htc.launcher.action.SET_NOTIFICATION";
    private static final String EXTRA_COMPONENT = "com.htc.launcher.extra.COMPONENT";
    private static final String EXTRA_COUNT = "com.htc.launcher.extra.COUNT";

    private static final String ACTION_UPDATE_SHORTCUT = "com.htc.launcher.action.UPDATE_SHORTCUT";
    private static final String EXTRA_PACKAGENAME = "packagename";
    private static final String EXTRA_SHORTCUT_COUNT = "count";

    public HtcLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        // HTC launchers read one or the other of these two broadcasts, so both are sent.
        ComponentName component = new ComponentName(mContext.getPackageName(), getEntryActivityName());
        Intent intent = new Intent(ACTION_SET_NOTIFICATION);
        // flattenToShortString writes package/class and shortens the class to .Name when it starts
        // with the package, e.g. com.a/.Main.
        intent.putExtra(EXTRA_COMPONENT, component.flattenToShortString());
        intent.putExtra(EXTRA_COUNT, badgeCount);
        mContext.sendBroadcast(intent);

        // Sent even if the first broadcast was received, since nothing reports which one the
        // launcher reads.
        Intent shortcut = new Intent(ACTION_UPDATE_SHORTCUT);
        shortcut.putExtra(EXTRA_PACKAGENAME, mContext.getPackageName());
        shortcut.putExtra(EXTRA_SHORTCUT_COUNT, badgeCount);
        mContext.sendBroadcast(shortcut);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.htc.launcher");
    }
}
