/*
 * Scans the string once. Plain characters are copied, and each ASCII escape is handled on its own.
 * Each run of escapes of 0x80 and above is gathered into bytes and decoded as UTF-8 together,
 * because one character can span several escapes.
 */
package elmero.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the %XX escapes of a whole URL into readable text (UTF-8), so that two spellings of
 * one URL compare equal. Escapes of characters that carry meaning in a URL (% : / ? # [ ] @ ! $
 * &amp; ' ( ) * + , ; =) and of control characters stay as they are, so MMURLEncoder.encode gives
 * back a URL that means the same; '+' is not read as a space. Malformed escapes are kept.
 */
public class MMURLDecoder {
	private static final String KEEP_ENCODED = "%:/?#[]@!$&'()*+,;=";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String decode(String s) {
		// Without any '%' nothing can change, so the same string object comes back.
		if (s == null || s.indexOf('%') < 0)
			return s;
		final int n = s.length();
		StringBuilder sb = new StringBuilder(n);
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (c != '%' || !isEscape(s, i)) {
				sb.append(c);
				i++;
				continue;
			}
			// a run of escapes: ASCII ones one by one, the others as UTF-8 sequences
			int b = escapeValue(s, i);
			if (b < 0x80) {
				// Control bytes, DEL and URL delimiters keep their escape: %2F stays as written
				// while %41 becomes 'A'.
				if (b < 0x20 || b == 0x7f || KEEP_ENCODED.indexOf(b) >= 0)
					sb.append(s, i, i + 3);
				else
					sb.append((char) b);
				i += 3;
				continue;
			}
			int start = i;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The run stops at the first ASCII escape or non-escape, so %C3%A9%41 gives é here and
			// 'A' on the next pass of the outer loop.
			while (i < n && s.charAt(i) == '%' && isEscape(s, i) && escapeValue(s, i) >= 0x80) {
				bytes.write(escapeValue(s, i));
				i += 3;
			}
			try {
				sb.append(UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(bytes.toByteArray())));
			} catch (CharacterCodingException e) {
				// A run that is not valid UTF-8, such as a lone %C3, is copied back exactly as
				// written.
				sb.append(s, start, i);
			}
		}
		return sb.toString();
	}

	private static boolean isEscape(String s, int i) {
		return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
				&& Character.digit(s.charAt(i + 2), 16) >= 0;
	}

	private static int escapeValue(String s, int i) {
		return Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16);
	}
}
