package com.lanvadex.airspeed.main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command table: validate-package run by name, on a package with tracking metadata. */
class MainTest {

	@Test
	void runsValidatePackageCommand(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("index.htm"), "<html></html>");
		// One objective with one choice interaction, as tracking metadata the manifest lists.
		Files.writeString(dir.resolve("quiz.xml"), "<tracking-metadata version=\"1.0\"><objective id=\"o1\"><name>Quiz</name>"
				+ "<interactions><interaction id=\"q1\" type=\"choice\"><responses><response id=\"a\">Yes</response>"
				+ "</responses></interaction></interactions></objective></tracking-metadata>");
		Path manifest = dir.resolve("breeze-manifest.xml");
		// The manifest's hrefs are relative to its own folder, where index.htm and quiz.xml were
		// written.
		Files.writeString(manifest, "<breeze-manifest version=\"1.0\"><assets>"
				+ "<asset type=\"document-view\"><file href=\"index.htm\"/><entry href=\"index.htm\" width=\"800\" height=\"600\"/></asset>"
				+ "<asset type=\"tracking-metadata\"><file href=\"quiz.xml\"/></asset></assets></breeze-manifest>");

		// a failed validation exits the JVM, so returning is the pass
		Main.main(new String[] { "validate-package", manifest.toString() });
	}
}
