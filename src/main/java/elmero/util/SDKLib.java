/*
 * Initializes the SDK helpers in a fixed order and maps the app's resources into the SDK.
 */
package elmero.util;

import android.content.Context;

public class SDKLib {

    public static void init(Context context, String app_name) {
        PackageUtil.init(context);
        StorageSelector.init(context, app_name);
        // This runs after PackageUtil and StorageSelector are initialized and before AspLog.init.
        ResSDK.loadResource(context, R.class);
        AspLog.init(context);
    }

}
