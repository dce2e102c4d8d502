/*
 * Lets the host app's resource ids replace this library's R values at startup.
 */
package elmero.loader;

import android.content.Context;

import elmero.util.ResSDK;

public class SDKLib {

	public static void init(Context context) {
		// Overwrites this library's R fields with the host app's values of the same names.
		ResSDK.loadResource(context, R.class);
	}

}
