package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Chunks of a list, and an executor that stops when execute returns false. */
class ChunkedExecutorTest {

	@Test
	void chunksAndStops() throws Exception {
		List<String> items = Arrays.asList("1", "2", "3", "4", "5");
		// 5 items in chunks of 2 leave a last chunk of one.
		assertEquals("[[1, 2], [3, 4], [5]]", ChunkedExecutor.chunks(items.iterator(), 2).toString());

		List<List<String>> seen = new ArrayList<>();
		// The constructor runs the chunks itself. execute answers true after the first chunk and
		// false after the second, so [5] is never passed.
		new ChunkedExecutor<String>(items.iterator(), 2) {
			protected boolean execute(List<String> chunk) {
				seen.add(chunk);
				return seen.size() < 2;
			}
		};
		assertEquals("[[1, 2], [3, 4]]", seen.toString());
	}
}
