package com.adobe.connectpro.config.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterInstallHandlerTest {

	@TempDir
	Path dir;

	@Test
	void storesClusterServersWithEncryptedPassword() throws Exception {
		// The handler is a shared instance, so the save folder is set for this test.
		ClusterInstallHandler handler = ClusterInstallHandler.getInstance();
		handler.setSaveFolder(dir.toString());
		List<String[]> servers = new ArrayList<String[]>();
		servers.add(new String[] { "node1", "node1.example", "admin", "pw1", "10.0.0.1" });
		handler.setServers(servers);
		handler.write();

		assertFalse(Files.readString(dir.resolve("ClusterInstall.xml")).contains("pw1"));
		// The file holds no clear password, while the stored entry still gives back all five
		// fields as set.
		assertArrayEquals(new String[] { "node1", "node1.example", "admin", "pw1", "10.0.0.1" }, handler.getServers().get(0));
	}
}
