/*
 * Sets the badge on MIUI home apps. It first tries to create android.app.MiuiNotification
 * reflectively and put the count text into its messageCount field. Only when no object is created
 * or the field reads back null does it fall back to an APPLICATION_MESSAGE_UPDATE broadcast naming
 * the component as package/activity.
 */
package elmero.appicon.badge.impl;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import elmero.appicon.badge.AppIconBadge;
import elmero.util.ReflectHelper;

/**
 * 小米
 */
public class XiaomiBadge extends AppIconBadge {

    private static final String ACTION = "android.intent.action.APPLICATION_MESSAGE_UPDATE";
    private static final String EXTRA_UPDATE_APP_COMPONENT_NAME = "android.intent.extra.update_application_component_name";
    private static final String EXTRA_UPDATE_APP_MSG_TEXT = "android.intent.extra.update_application_message_text";

    public XiaomiBadge(Context context) {
        super(context);
    }

    @Override
    protected void setBadge(int badgeCount) {
        boolean ok = false;

        Object msg = ReflectHelper.newInstance("android.app.MiuiNotification");
        // The conditional mixes "" with an int, so valueOf(Object) yields "" for 0 and "5" for 5.
        // A zero count is thus sent as empty text rather than "0".
        String count = String.valueOf(badgeCount == 0 ? "" : badgeCount);
        if (msg != null) {
            ReflectHelper.setDeclaredFieldValue(msg, "messageCount", count);
            // Reading the field back decides success; a non-null value skips the broadcast below.
            Object text = ReflectHelper.getDeclaredFieldValue(msg, "messageCount");
            if (text != null) {
                ok = true;
            }
        }

        if (!ok) {
            Intent localIntent = new Intent(ACTION);
            // The component string is the package, "/", then the launch class, e.g.
            // "com.example.app/com.example.app.Main".
            localIntent.putExtra(EXTRA_UPDATE_APP_COMPONENT_NAME, mContext.getPackageName() + "/" + getEntryActivityName());
            localIntent.putExtra(EXTRA_UPDATE_APP_MSG_TEXT, count);
            mContext.sendBroadcast(localIntent);
        }
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.miui.miuihome", "com.miui.miuihome2", "com.miui.mihome", "com.miui.mihome2", "com.miui.miuilite",
                "com.miui.home");
    }
}
