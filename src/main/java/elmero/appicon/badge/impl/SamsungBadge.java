/*
 * Inherits how the count is sent from DefaultBadge and only overrides getSupportLaunchers with the
 * two packages it covers.
 */
package elmero.appicon.badge.impl;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** 三星: TouchWiz launchers read the generic badge-count broadcast. */
public class SamsungBadge extends DefaultBadge {

    public SamsungBadge(Context context) {
        super(context);
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");
    }
}
