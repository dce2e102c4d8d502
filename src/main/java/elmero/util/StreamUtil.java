/*
 * Reads an InputStream until it ends, either keeping the bytes (raw or decoded as text) or
 * throwing them away. The text and byte readers share one loop, and every failure turns into null
 * after a log line.
 */
package elmero.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads streams to their end. Read errors are logged and answered with null; the stream is left
 * open for its owner to close.
 */
public class StreamUtil {
	private static final String TAG = "StreamUtil";

	/** The rest of the stream decoded with charset, or null. */
	public static String getInputStreamText(InputStream is, String charset) {
		// The text reader reads the raw bytes first, so a read error and a bad charset both end in
		// null.
		byte[] data = getInputStreamBytes(is);
		if (data == null)
			return null;
		try {
			// An unknown charset name throws here and is caught below, so it gives null rather
			// than an exception.
			return new String(data, charset);
		} catch (Exception e) {
			AspLog.e(TAG, "getInputStreamText fail, reason=" + e);
		}
		return null;
	}

	/** The rest of the stream, or null. */
	public static byte[] getInputStreamBytes(InputStream is) {
		if (is == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Per the InputStream contract, read blocks until at least one byte arrives or returns
			// -1 at the end, so this loop runs to the end of the stream or to an error.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			// If an error happens partway, the bytes read so far are dropped and the caller gets
			// null, never a partial array.
			return bos.toByteArray();
		} catch (Exception e) {
			AspLog.e(TAG, "getInputStreamBytes fail, reason=" + e);
		}
		return null;
	}

	/**
	 * Reads the rest of the stream and throws it away, so that a stream copying what it reads
	 * (a CachedInputStream, say) gets all of it.
	 */
	public static void drainInputStream(InputStream is) {
		if (is == null)
			return;
		try {
			byte[] buf = new byte[8192];
			while (is.read(buf) > 0) {
				// discard
			}
		} catch (Exception e) {
			AspLog.e(TAG, "drainInputStream fail, reason=" + e);
		}
	}
}
