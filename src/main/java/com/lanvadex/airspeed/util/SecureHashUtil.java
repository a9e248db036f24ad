package com.lanvadex.airspeed.util;

import java.security.SecureRandom;

/**
 * Random strings for passwords, salts, tickets, keys and session cookies, drawn from a secure
 * random source.
 */
public final class SecureHashUtil {

	/**
	 * There are 36 symbols, about 5.17 bits of entropy per character, so 20 characters give about
	 * 103 bits.
	 */
	private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	private static final SecureRandom m_random = new SecureRandom();

	private SecureHashUtil() {
	}

	/** A string of the given length of lower-case letters and digits. */
	public static String getRandomString(int length) {
		// Length 0 gives an empty string, and a negative length throws.
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(bound) draws each symbol with equal chance.
			result[i] = CHARS[m_random.nextInt(CHARS.length)];
		}
		return new String(result);
	}
}
