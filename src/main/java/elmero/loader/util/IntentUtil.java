/*
 * Stores a class name string in an Intent extra under a fixed key and reads it back; a null intent
 * is ignored by the setter and makes the getter return null.
 */
package elmero.loader.util;

import android.content.Intent;

public class IntentUtil {
	protected static final String TAG = "IntentUtil";
	
	public static final String FIELD_HTTPHEADER_MAKER = "http.header.maker.class";

	public static void setHttpHeaderMaker(Intent intent,
			String httpHeaderMakerClass) {
		if (intent != null) {
			intent.putExtra(FIELD_HTTPHEADER_MAKER, httpHeaderMakerClass);
		}
	}

	public static String getHttpHeaderMaker(Intent intent) {
		if (intent != null) {
			String name = intent.getStringExtra(FIELD_HTTPHEADER_MAKER);
			return name;
		}
		return null;
	}
}
