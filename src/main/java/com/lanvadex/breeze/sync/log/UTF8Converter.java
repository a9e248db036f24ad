package com.lanvadex.breeze.sync.log;

/**
 * Encodings of the characters 0 to 0xFF for XML attribute values: characters from 0x80 up are
 * written as numeric character references, the rest stand for themselves.
 */
public class UTF8Converter {
	private static final SpecialCharInfo[] ATTR_CHAR_INFO = new SpecialCharInfo[0x100];

	static {
		for (char c = 0; c < ATTR_CHAR_INFO.length; c++) {
			// Example: 0xE9 becomes "&#233;", while 'A' stays "A". Characters below 0x80, markup
			// characters included, are not escaped here.
			ATTR_CHAR_INFO[c] = new SpecialCharInfo(c, c > 0x7F ? "&#" + (int) c + ";" : String.valueOf(c));
		}
	}

	public static SpecialCharInfo[] getAttrCharInfo() {
		// This returns the shared array itself, so changing an element changes it for every
		// caller.
		return ATTR_CHAR_INFO;
	}
}
