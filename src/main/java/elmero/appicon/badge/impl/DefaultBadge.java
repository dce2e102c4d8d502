/*
 * Serves as the fallback when the default home package matches no registered class. It broadcasts
 * BADGE_COUNT_UPDATE with the count, the package name and the launch activity name.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

public class DefaultBadge extends AppIconBadge {

    private static final String ACTION_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    public DefaultBadge(Context context) {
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
        // An empty list can never contain the home package, so this class is selected only through
        // the direct fallback, never by matching.
        return new ArrayList<String>(0);
    }
}
