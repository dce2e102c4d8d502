/*
 * Static helpers that close or reset a stream and swallow null and every exception, for cleanup
 * paths where the outcome does not matter.
 */
package elmero.internal.util;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Stream chores whose failures do not matter to the caller.
 */
public final class IoUtils {

	private IoUtils() {
	}

	/** Closes c, ignoring null and any exception. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/** Resets the stream to its mark, ignoring null and any exception. */
	public static void resetQuietly(InputStream is) {
		if (is != null) {
			try {
				is.reset();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
