package com.lanvadex.breeze.sync.log;

/**
 * A character and the text that stands for it in XML output.
 */
public class SpecialCharInfo {
	/**
	 * The pair is fixed once built: the encoding is written in place of the character.
	 */
	public final char character;
	public final String encoding;

	public SpecialCharInfo(char character, String encoding) {
		this.character = character;
		this.encoding = encoding;
	}
}
