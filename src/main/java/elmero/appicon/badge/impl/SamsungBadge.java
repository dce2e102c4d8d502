package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** 三星 */
public class SamsungBadge extends AppIconBadge {

    /** TouchWiz launchers read the generic badge-count broadcast that DefaultBadge sends. */
    private static final String ACTION_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    public SamsungBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        Intent localIntent = new Intent(ACTION_COUNT_UPDATE);
        localIntent.putExtra(EXTRA_BADGE_COUNT, badgeCount);
        localIntent.putExtra(EXTRA_PACKAGENAME, mContext.getPackageName());
        localIntent.putExtra(EXTRA_ACTIVITY_NAME, getEntryActivityName());
        mContext.sendBroadcast(localIntent);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");
    }
}
