package com.adobe.connectpro.config.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipJarUtilTest {

	@Test
	void zipReportsArchiveThatCannotBeWritten(@TempDir Path dir) throws Exception {
		File root = dir.resolve("root").toFile();
		root.mkdirs();
		Files.writeString(new File(root, "a.txt").toPath(), "a");
		assertThrows(ConfigException.class, () -> ZipJarUtil.zip(dir.resolve("missing/out.zip").toFile(), root));
	}
}
