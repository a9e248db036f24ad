package com.lanvadex.breeze.captivateprime;

import java.net.URL;

public class CaptivateUtils {

	/**
	 * A string passes only if URL accepts it and it also converts to a URI, so for example spaces
	 * in the path are rejected.
	 */
	public static void validateURL(String url) throws Exception {
		// Throws if the url is malformed or not a valid URI
		new URL(url).toURI();
	}

}
