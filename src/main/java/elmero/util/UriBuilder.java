/*
 * Builds an android.net.Uri by appending name/value pairs to a base URL.
 */
package elmero.util;

import android.net.Uri;

import org.apache.http.NameValuePair;

/**
 * Builds a URI from a base URL and query parameters.
 */
public class UriBuilder {

	/**
	 * baseUri with the parameters appended to its query, names and values encoded; a null
	 * value gives "name=".
	 */
	public static Uri buildUri(String baseUri, NameValuePair... params) {
		// Any query already in baseUri is kept, and the new pairs are added after it; a name that
		// is already present is repeated, not replaced.
		Uri.Builder builder = Uri.parse(baseUri).buildUpon();
		if (params != null) {
			for (NameValuePair p : params) {
				// Null entries in params are skipped.
				if (p != null)
					builder.appendQueryParameter(p.getName(), p.getValue() != null ? p.getValue() : "");
			}
		}
		return builder.build();
	}
}
