package com.lanvadex.airspeed.servlet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command loads a language file and prints the messages asked for. */
class LocalizedMessagesTest {

	@Test
	void printsMessages(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("de.xml");
		// "DE" must print as "de". "yes" is printed trimmed, while pad-no-trim keeps its spaces.
		Files.writeString(file, "<messages lang=\"DE\"><m id=\"yes\"> Ja </m><m id=\"pad-no-trim\"> x </m></messages>");

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is global, so it is restored in finally even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			LocalizedMessages.main(new String[] { file.toString(), "yes", "pad-no-trim" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals(String.format("language: de%n  yes: Ja%n  pad-no-trim:  x %n"), out.toString());
	}
}
