/*
 * Hashes text to a lowercase hex MD5 string.
 */
package com.zentezo.helppoor.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5CodeGenerator {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MD5CodeGenerator() {
	}

	/**
	 * @return the MD5 of the text's UTF-8 bytes as 32 lowercase hex digits; "" gives
	 *         "d41d8cd98f00b204e9800998ecf8427e"
	 */
	public static String generate(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
			char[] out = new char[hash.length * 2];
			for (int i = 0; i < hash.length; i++) {
				// The mask drops the byte's sign extension: 0xd4 is -44, -44 >> 4 is -3, and -3 &
				// 0x0f is 13, so "d" comes out, then "4".
				out[i * 2] = HEX[(hash[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[hash[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked so that callers need not catch it.
			throw new IllegalStateException(e);
		}
	}
}
