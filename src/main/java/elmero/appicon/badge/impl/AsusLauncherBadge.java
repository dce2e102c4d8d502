/*
 * Sends the count through the BADGE_COUNT_UPDATE broadcast with the package and launch activity
 * names, and is chosen when com.asus.launcher is the default home. It carries the same fields as
 * DefaultBadge plus badge_vip_count.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** 华硕桌面 */
public class AsusLauncherBadge extends AppIconBadge {

    private static final String ACTION_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String EXTRA_ACTIVITY_NAME = "badge_count_class_name";
    private static final String EXTRA_VIP_COUNT = "badge_vip_count";

    public AsusLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        Intent localIntent = new Intent(ACTION_COUNT_UPDATE);
        localIntent.putExtra(EXTRA_BADGE_COUNT, badgeCount);
        localIntent.putExtra(EXTRA_PACKAGENAME, mContext.getPackageName());
        localIntent.putExtra(EXTRA_ACTIVITY_NAME, getEntryActivityName());
        // This VIP count is the only extra beyond DefaultBadge's and is fixed at 0 whatever
        // badgeCount is passed.
        localIntent.putExtra(EXTRA_VIP_COUNT, 0);
        mContext.sendBroadcast(localIntent);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.asus.launcher");
    }
}
