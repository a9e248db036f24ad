package com.lanvadex.breeze.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XSLT command: a stylesheet named relative to the working folder, a parameter and a result file. */
class XSLTTest {

	@Test
	void transformsToResultFile(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.xml");
		Files.writeString(in, "<list><item>a</item><item>b</item></list>");
		Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:x=\"xalan://com.lanvadex.breeze.builder.XSLT$Extensions\" exclude-result-prefixes=\"x\">"
				+ "<xsl:param name=\"who\"/><xsl:template match=\"/\"><out who=\"{$who}\" shadow=\"{x:shadowColor('#FFFFFF','#000000')}\">"
				+ "<xsl:value-of select=\"count(list/item)\"/></out></xsl:template></xsl:stylesheet>");
		Path out = dir.resolve("out.xml");

		// The stylesheet s.xsl is named relative to user.dir, so user.dir points at the temp
		// folder just for this call. It is a JVM-wide property, so it is restored in finally.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			// Arguments are the input, the stylesheet, the result file, then name=value
			// parameters.
			XSLT.exec(new String[] { in.toString(), "s.xsl", out.toString(), "who=me" });
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// The two items give the count 2, and shadowColor('#FFFFFF','#000000') gives #C0C0C0.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><out who=\"me\" shadow=\"#C0C0C0\">2</out>", Files.readString(out));
	}
}
