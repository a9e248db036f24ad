package com.adobe.connectpro.config.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeReaderActionTest {

	@TempDir
	Path dir;

	@Test
	void copiesChangedConfigFilesOfOldInstall() throws Exception {
		Path install = Files.createDirectories(dir.resolve("install/conf"));
		Files.writeString(dir.resolve("install/custom.ini"), "DB_HOST=old.example\n");
		Files.writeString(install.resolve("fmg.ini"), "A=1\n");
		Path save = Files.createDirectories(dir.resolve("save"));

		new UpgradeReaderAction().readCurrentInstall("cps", dir.resolve("installer").toFile(), null, save.toFile(),
				dir.resolve("install").toFile(), "node1", false, false);

		// custom.ini at the install root lands under working/old/cps, and conf/fmg.ini lands under
		// working/old/fmg/conf.
		assertEquals("DB_HOST=old.example\n", Files.readString(save.resolve("working/old/cps/custom.ini")));
		assertEquals("A=1\n", Files.readString(save.resolve("working/old/fmg/conf/fmg.ini")));
	}
}
