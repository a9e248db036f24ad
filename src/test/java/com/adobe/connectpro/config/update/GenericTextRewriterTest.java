package com.adobe.connectpro.config.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connectpro.config.update.writer.GenericTextRewriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericTextRewriterTest {

	@TempDir
	Path dir;

	@Test
	void findsChangedLinesBetweenFiles() throws Exception {
		File old = Files.writeString(dir.resolve("old.ini"), "A=1\nB=2\nC=3\n").toFile();
		File cur = Files.writeString(dir.resolve("new.ini"), "A=1\nB=5\nC=3\n").toFile();

		List<PropertyValue> diffs = new GenericTextRewriter().getDiffs(null, old, cur, new ParamCollection());

		// Only the B line differs. Unchanged lines are not reported, and a diff carries whole
		// lines, key included.
		assertEquals(1, diffs.size());
		assertEquals("B=2", diffs.get(0).oldValue);
		assertEquals("B=5", diffs.get(0).newValue);
	}
}
