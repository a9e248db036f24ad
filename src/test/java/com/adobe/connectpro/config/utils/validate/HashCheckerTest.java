package com.adobe.connectpro.config.utils.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashCheckerTest {

	@TempDir
	Path dir;

	@Test
	void writesSizeOfInstalledFiles() throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("root/working")).resolve("a.bin"), "abcde");
		Files.writeString(Files.createDirectories(dir.resolve("root/lib")).resolve("b.zip"), "1234567890");
		Files.writeString(dir.resolve("root/lib/other.txt"), "not counted");

		HashChecker.main(new String[] { dir.resolve("root").toString(), "node1", dir.toString() });

		assertEquals("15", Files.readString(dir.resolve("hash_node1.txt")).trim());
	}

	@Test
	void countsListedFilesWhoseNamesHoldCapitals() throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("root/Disk1")).resolve("ClusterInstall.xml"), "abc");
		Files.writeString(dir.resolve("root/Disk1/MediaId.properties"), "1234");
		Files.writeString(dir.resolve("root/cps.properties"), "12");

		// The cluster install compares this total with the one the remote script writes.
		assertEquals(9, HashChecker.getFileSizes(dir.resolve("root").toFile()));
		HashChecker.main(new String[] { dir.resolve("root").toString(), "node1", dir.toString() });
		assertEquals("9", Files.readString(dir.resolve("hash_node1.txt")).trim());
	}

	@Test
	void writesTotalPastTwoGigabytes() throws Exception {
		Files.createDirectories(dir.resolve("root"));
		try (RandomAccessFile zip = new RandomAccessFile(dir.resolve("root/Resource1.zip").toFile(), "rw")) {
			zip.setLength(3L * 1024 * 1024 * 1024);
		}

		HashChecker.main(new String[] { dir.resolve("root").toString(), "node1", dir.toString() });

		assertEquals("3221225472", Files.readString(dir.resolve("hash_node1.txt")).trim());
	}
}
