/*
 * Sets the badge count by calling the launcher's content provider method change_badge rather than
 * sending a broadcast. The Bundle holds the package, the entry activity class and the count. A
 * failure of the provider call is logged and swallowed.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;
import elmero.util.AspLog;

/** 华为桌面 */
public class HuaweiLauncherBadge extends AppIconBadge {

    /**
     * Fixed authority and path. call() with this uri can only reach a provider when that launcher
     * is installed.
     */
    private static final Uri BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
    private static final String METHOD_CHANGE_BADGE = "change_badge";

    private static final String EXTRA_PACKAGENAME = "package";
    private static final String EXTRA_CLASS = "class";
    private static final String EXTRA_BADGE_NUMBER = "badgenumber";

    public HuaweiLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        Bundle extra = new Bundle();
        extra.putString(EXTRA_PACKAGENAME, mContext.getPackageName());
        extra.putString(EXTRA_CLASS, getEntryActivityName());
        extra.putInt(EXTRA_BADGE_NUMBER, badgeCount);
        try {
            // The launcher's provider throws when it is missing or the badge permission is not
            // granted; the badge is then left as it is.
            mContext.getContentResolver().call(BADGE_URI, METHOD_CHANGE_BADGE, null, extra);
        } catch (Exception e) {
            AspLog.w(TAG, "change_badge fail, reason=" + e);
        }
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.huawei.android.launcher");
    }
}
