package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The parts the URLParser command prints. */
class URLParserTest {

	@Test
	void splitsUrl() {
		// Parts in order: whole URL, scheme, authority, path, query, fragment, origin.
		assertArrayEquals(new String[] { "https://host:8443/a/b.html?x=1#top", "https", "host:8443", "/a/b.html", "x=1", "top",
				"https://host:8443" }, new URLParser("https://host:8443/a/b.html?x=1#top").getParts());
		// A relative URL has null scheme, authority and origin. An empty query after "?" is null,
		// not "".
		assertArrayEquals(new String[] { "/a?", null, null, "/a", null, null, null }, new URLParser("/a?").getParts());
	}
}
