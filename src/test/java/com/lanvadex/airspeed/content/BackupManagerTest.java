package com.lanvadex.airspeed.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupManagerTest {

	@Test
	void fileSavedIntoZippedFolderBackupIsRestored(@TempDir Path dir) throws Exception {
		File content = dir.resolve("content").toFile();
		File folder = new File(content, "7/source");
		new File(folder, "sub").mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "a");
		dir.resolve("backup").toFile().mkdirs();
		BackupManager.validateOrInit(content.getPath(), dir.resolve("backup").toString(), false, true);
		assertTrue(BackupManager.saveFolder("7/source"));

		File added = new File(folder, "sub/b.txt");
		Files.writeString(added.toPath(), "b");
		assertTrue(BackupManager.saveFile("7/source", added));

		FileUtils.deleteDirectory(folder);
		assertTrue(BackupManager.retrieveFolder("7/source"));
		assertEquals("a", Files.readString(new File(folder, "a.txt").toPath()));
		assertEquals("b", Files.readString(added.toPath()));
	}
}
