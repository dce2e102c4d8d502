/*
 * Updates the badge on com.sonyericsson.home by broadcasting UPDATE_BADGE. The broadcast carries
 * the package name, the launch activity name, the count as text and a flag saying whether to show
 * it.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;

/** sony */
public class SonyBadge extends AppIconBadge {

    private static final String ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String EXTRA_PACKAGE_NAME = "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
    private static final String EXTRA_ACTIVITY_NAME = "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
    private static final String EXTRA_MESSAGE = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
    private static final String EXTRA_SHOW_MESSAGE = "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE";
    


    public SonyBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        boolean root_succ = false;
        if (!root_succ) {
            Intent localIntent = new Intent(ACTION);
            localIntent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());
            localIntent.putExtra(EXTRA_ACTIVITY_NAME, getEntryActivityName());
            // The count is sent as a string: 3 becomes "3" and 0 becomes "0". Visibility is
            // carried separately by SHOW_MESSAGE.
            localIntent.putExtra(EXTRA_MESSAGE, String.valueOf(badgeCount));
            // Only a positive count sets true: 3 gives true, while 0 and negative counts give
            // false, so setBadge(0) sends false.
            localIntent.putExtra(EXTRA_SHOW_MESSAGE, (badgeCount > 0));
            mContext.sendBroadcast(localIntent);
        }
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.sonyericsson.home");
    }
}
