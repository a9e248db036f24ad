package com.lanvadex.breeze.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** validate-package and validate-tracking reject bad input the way their main methods call them. */
class BreezePackageTest {

	@Test
	void rejectsMissingFileAndEmptyResponse(@TempDir Path dir) throws Exception {
		Path manifest = dir.resolve("breeze-manifest.xml");
		Files.writeString(manifest, "<breeze-manifest version=\"1.0\"><assets><asset type=\"document-view\">"
				+ "<file href=\"missing.htm\"/></asset></assets></breeze-manifest>");
		Exception e = assertThrows(Exception.class,
				() -> new BreezePackage(null, null, manifest.toFile(), null, 0, null, null));
		assertEquals("element <file> file does not exist: 'missing.htm'", e.getMessage());

		File tracking = dir.resolve("tracking-metadata.xml").toFile();
		// A response whose text is only a space counts as having no description.
		Files.writeString(tracking.toPath(), "<tracking-metadata version=\"1.0\"><objective id=\"o1\"><name>Q</name>"
				+ "<interactions><interaction id=\"q1\" type=\"choice\"><responses><response id=\"a\"> </response>"
				+ "</responses></interaction></interactions></objective></tracking-metadata>");
		e = assertThrows(Exception.class, () -> new TrackingMetadata(null, null, tracking, null));
		assertEquals("response id=a has no description", e.getMessage());
	}

	@Test
	void validatesAnHtmlPod(@TempDir Path dir) throws Exception {
		// an HTML5 pod checked the way main checks it: nothing is copied, no error
		Path manifest = dir.resolve("breeze-manifest.xml");
		Files.writeString(manifest, "<breeze-manifest version=\"1.0\"><document type=\"pod\" icon=\"pod-html\"/><assets>"
				+ "<asset type=\"document-view\"><file href=\"index.html\"/></asset></assets></breeze-manifest>");
		Files.writeString(dir.resolve("index.html"), "<html></html>");
		// Nothing is asserted. The test fails only if the constructor throws.
		new BreezePackage(null, null, manifest.toFile(), null, 0, null, null);
	}
}
