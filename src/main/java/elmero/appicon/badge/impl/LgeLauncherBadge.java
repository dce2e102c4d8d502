/*
 * Uses DefaultBadge's way of sending the count unchanged and only restricts which launcher
 * packages it applies to.
 */
package elmero.appicon.badge.impl;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** LG桌面: LG launchers read the generic badge-count broadcast. */
public class LgeLauncherBadge extends DefaultBadge {

    public LgeLauncherBadge(Context context) {
        super(context);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.lge.launcher", "com.lge.launcher2");
    }
}
