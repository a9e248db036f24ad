package com.adobe.connectpro.config.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FMGUpdaterTest {

	@TempDir
	Path dir;

	@Test
	void keepsOldFmgSettingsOnUpgrade() throws Exception {
		Path staged = Files.createDirectories(dir.resolve("staging/fmg/FlashGateway/1.0/conf"));
		Files.writeString(staged.resolve("fmg.ini"), "A=1\nB=new\nSERVER.LICENSEINFO=newlic\n");
		Path old = Files.createDirectories(dir.resolve("old/fmg/conf"));
		Files.writeString(old.resolve("fmg.ini"), "B=old\nSERVER.LICENSEINFO=oldlic\n");

		new FMGUpdater().updateFMG(dir.toFile());

		// A key only in the staged file stays, B takes the old install's value, and
		// SERVER.LICENSEINFO keeps the staged value.
		assertEquals(List.of("A=1", "B=old", "SERVER.LICENSEINFO=newlic"), Files.readAllLines(staged.resolve("fmg.ini")));
	}

	@Test
	void keepsServerSipXmlWhenBuildShipsNone() throws Exception {
		Path staged = Files.createDirectories(dir.resolve("staging/fmg/FlashGateway/1.0/conf"));
		Files.writeString(staged.resolve("fmg.ini"), "A=1\n");
		Path old = Files.createDirectories(dir.resolve("old/fmg/conf"));
		Files.writeString(old.resolve("fmg.ini"), "A=2\n");
		Path server = Files.createDirectories(dir.resolve("server/fmg/node1/conf"));
		Files.writeString(server.resolve("sip.xml"), "<sip><Profiles/></sip>");

		new FMGUpdater().updateFMG(dir.toFile());

		// With no staged sip.xml, the server's existing sip.xml is left unchanged.
		assertEquals("<sip><Profiles/></sip>", Files.readString(server.resolve("sip.xml")));
	}
}
