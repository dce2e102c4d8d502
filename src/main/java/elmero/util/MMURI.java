/*
 * Builds a java.net.URI in two tries, strict first and then after MMURLEncoder escaping with
 * UTF-8; the thrown error keeps the strict attempt's message and cause.
 */
package elmero.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A lenient URI.create: a string that URI rejects (blanks, non-ASCII text, ...) is tried again
 * after MMURLEncoder has escaped those characters.
 */
public class MMURI {

	/** Throws IllegalArgumentException, as URI.create does, when even the encoded form fails. */
	public static URI create(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			try {
				return new URI(MMURLEncoder.encode(uri, "UTF-8"));
			} catch (Exception e2) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}
}
