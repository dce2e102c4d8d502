/*
 * Walks the string once. Allowed characters and valid escapes pass through, and every other
 * character or surrogate pair becomes the %XX escapes of its bytes in the requested charset.
 */
package elmero.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Encodes a whole URL for sending: characters not allowed in a URL (blanks, quotes, control
 * characters, non-ASCII text, ...) become %XX escapes of their bytes in the given charset, while
 * the characters that shape the URL (: / ? # &amp; = and the like) and existing %XX escapes stay.
 * A '%' that starts no escape becomes %25.
 */
public class MMURLEncoder {
	private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encode(String s, String enc) throws UnsupportedEncodingException {
		if (s == null)
			return null;
		Charset charset;
		try {
			charset = Charset.forName(enc);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(enc);
		}
		final int n = s.length();
		StringBuilder sb = null;
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (isAllowed(c) || (c == '%' && isEscape(s, i))) {
				if (sb != null)
					sb.append(c);
				i++;
				continue;
			}
			// The builder is made only at the first change, so a string needing nothing comes back
			// as the same object.
			if (sb == null) {
				sb = new StringBuilder(n + 16);
				sb.append(s, 0, i);
			}
			// A surrogate pair is encoded as one code point, so a character outside the BMP yields
			// four UTF-8 escapes.
			int len = Character.isHighSurrogate(c) && i + 1 < n
					&& Character.isLowSurrogate(s.charAt(i + 1)) ? 2 : 1;
			byte[] bytes = s.substring(i, i + len).getBytes(charset);
			for (byte b : bytes) {
				// Masking handles Java's signed bytes: (byte) 0xC3 is -61, and (-61 >> 4) & 0xf is
				// 0xC, giving %C3.
				sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
			}
			i += len;
		}
		return sb == null ? s : sb.toString();
	}

	private static boolean isAllowed(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| ALLOWED.indexOf(c) >= 0;
	}

	private static boolean isEscape(String s, int i) {
		return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
				&& Character.digit(s.charAt(i + 2), 16) >= 0;
	}
}
