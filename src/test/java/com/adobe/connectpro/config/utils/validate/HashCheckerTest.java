package com.adobe.connectpro.config.utils.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adobe.connectpro.config.listener.BatchCopyBuilder;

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

	@Test
	void batchCopyWritesTotalSizeOfCopiedArchives() throws Exception {
		Path root = Files.createDirectories(dir.resolve("tree"));
		// The builder writes to root + "\\Disk1\\instData\\VM", a single folder name here.
		Path vm = Files.createDirectories(dir.resolve("tree\\Disk1\\instData\\VM"));
		Files.writeString(root.resolve("a.zip"), "1234567890");
		Files.writeString(Files.createDirectories(root.resolve("lib")).resolve("b.zip"), "abcdefghij");
		Files.writeString(root.resolve("setup.exe"), "123");
		Files.writeString(root.resolve("notes.txt"), "not counted");

		BatchCopyBuilder.writeBatchFile("size.txt", "copy.bat", root.toFile(), "S:\\source", dir.toString(), "C:\\target");

		assertEquals("23", Files.readString(vm.resolve("hash.txt")).trim());
	}
}
