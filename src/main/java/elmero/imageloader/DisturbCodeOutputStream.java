/*
 * Wraps an output stream so that every file it writes starts with a fixed marker, and checks byte
 * arrays or markable streams for that marker. The constructor writes the marker, and the
 * overridden array write passes data straight through. Readers call one of the
 * isDisturbCodeMatched overloads and then skip getDisturbCodeLength() bytes.
 */
package elmero.imageloader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the image cache file format: a short fixed marker followed by the image data unchanged.
 * Readers test for the marker with isDisturbCodeMatched and skip getDisturbCodeLength() bytes.
 */
public class DisturbCodeOutputStream extends FilterOutputStream {

	/**
	 * Compared byte by byte in isDisturbCodeMatched; its length is what readers skip.
	 */
	private static final byte[] DISTURB_CODE = { 'M', 'G', 'P', 0x01 };

	/**
	 * Writes the marker at once, before any data.
	 */
	public DisturbCodeOutputStream(OutputStream out) throws IOException {
		super(out);
		out.write(DISTURB_CODE);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// Forwarded as one call, where FilterOutputStream's own array write would write byte by
		// byte.
		out.write(buffer, offset, length);
	}

	public static int getDisturbCodeLength() {
		return DISTURB_CODE.length;
	}

	/**
	 * True when data starts with the marker.
	 */
	public static boolean isDisturbCodeMatched(byte[] data) {
		if (data == null || data.length < DISTURB_CODE.length)
			return false;
		for (int i = 0; i < DISTURB_CODE.length; i++) {
			if (data[i] != DISTURB_CODE[i])
				return false;
		}
		return true;
	}

	/**
	 * True when the stream continues with the marker. The stream must support mark/reset: it is
	 * reset to where it was, so the caller skips the marker itself. False for a stream without
	 * mark support.
	 */
	public static boolean isDisturbCodeMatched(InputStream is) {
		if (is == null || !is.markSupported())
			return false;
		byte[] head = new byte[DISTURB_CODE.length];
		is.mark(DISTURB_CODE.length);
		try {
			int n = 0;
			while (n < head.length) {
				int r = is.read(head, n, head.length - n);
				// A read of 0 or -1 ends the loop, so a stream shorter than the marker gives
				// false.
				if (r <= 0)
					break;
				n += r;
			}
			return n == head.length && isDisturbCodeMatched(head);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				is.reset();
			} catch (IOException e) {
			}
		}
	}
}
