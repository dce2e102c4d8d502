/*
 * Entry point of the library. init must run once with the host Context before any task work.
 */
package elmero.download;

import android.content.Context;

import elmero.download.db.DbParams;
import elmero.util.ResSDK;

public class SDKLib {

	public static void init(Context context) {
		// The task table's uri depends on the host package, and every task query goes through it.
		DbParams.initURI(context);
		// Overwrites this library's R fields with the host app's values of the same names.
		ResSDK.loadResource(context, R.class);
	}

}
