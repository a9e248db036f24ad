package com.adobe.connectpro.config.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationHandlerTest {

	@TempDir
	Path dir;

	@Test
	void migratesInstallFolderWithoutRecordedVersion() throws Exception {
		Path installer = Files.createDirectories(dir.resolve("installer/Merge_Modules"));
		Files.writeString(installer.resolve("installedversion.properties"), "package=12.1.0.10\n");
		Files.createDirectories(dir.resolve("working/old/cps"));
		Files.writeString(dir.resolve("working/old/cps/custom.ini"), "DB_HOST=old.example\n");
		Files.createDirectories(dir.resolve("install/12.1.0"));

		assertNotNull(new MigrationHandler().migrate(dir.resolve("working").toFile(), dir.resolve("installer").toFile(),
				dir.resolve("install").toFile(), false, new java.util.ArrayList<>()));
	}

	@Test
	void migratesXmlFileByRules() throws Exception {
		Path source = dir.resolve("server.xml");
		Files.writeString(source, "<Server><Connector port=\"80\"/><Old/></Server>");
		Path rules = dir.resolve("Migration_10_0_0_0.xml");
		Files.writeString(rules, "<migration><migrationfile file=\"appserv/conf/server.xml\">"
				+ "<xml><source>/Server/Connector/@port</source><newvalue>8080</newvalue></xml>"
				+ "<xml remove=\"true\"><source>/Server/Old</source></xml></migrationfile></migration>");
		Path saved = dir.resolve("out/server.xml");

		MigrationHandler.main(new String[] { source.toString(), saved.toString(), rules.toString(), "appserv/conf/server.xml", "cps" });

		String text = Files.readString(saved);
		assertTrue(text.contains("port=\"8080\""), text);
		assertFalse(text.contains("<Old"), text);
	}

	@Test
	void addsAbsolutePathNodeAndSkipsStepWhoseNodeIsMissing() throws Exception {
		Path source = dir.resolve("server.xml");
		Files.writeString(source, "<Server><Connector port=\"80\"/></Server>");
		Path rules = dir.resolve("Migration_10_0_0_0.xml");
		Files.writeString(rules, "<migration><migrationfile file=\"appserv/conf/server.xml\">"
				+ "<xml add=\"true\"><source>/Server/Service</source><newvalue>Catalina</newvalue></xml>"
				+ "<xml><source>/Server/Connector/@port</source><newvalue>8443</newvalue>"
				+ "<condition exists=\"true\"><source>/Server/Ssl</source></condition></xml></migrationfile></migration>");
		Path saved = dir.resolve("out/server.xml");

		MigrationHandler.main(new String[] { source.toString(), saved.toString(), rules.toString(), "appserv/conf/server.xml", "cps" });

		String text = Files.readString(saved);
		assertTrue(text.contains("<Service>Catalina</Service>"), text);
		assertTrue(text.contains("port=\"80\""), text);
	}

	@Test
	void migratesPropertiesNamedInChildElements() throws Exception {
		Path source = dir.resolve("custom.ini");
		Files.writeString(source, "DB_HOST_INSTANCE=sql1\nDB_HOST=old\nDB_NAME=breeze\n");
		Path rules = dir.resolve("Migration_10_0_0_0.xml");
		Files.writeString(rules, "<migration><migrationfile file=\"custom.ini\">"
				+ "<property remove=\"true\"><source>DB_HOST</source></property>"
				+ "<property><source>DB_PORT</source><newvalue>1433</newvalue><before>DB_NAME</before></property>"
				+ "</migrationfile></migration>");
		Path saved = dir.resolve("out/custom.ini");

		MigrationHandler.main(new String[] { source.toString(), saved.toString(), rules.toString(), "custom.ini", "cps" });

		assertEquals(List.of("DB_HOST_INSTANCE=sql1", "DB_PORT=1433", "DB_NAME=breeze"), Files.readAllLines(saved));
	}

	@Test
	void renamesAttributeByRule() throws Exception {
		Path source = dir.resolve("server.xml");
		Files.writeString(source, "<Server><Connector port=\"80\"/></Server>");
		Path rules = dir.resolve("Migration_10_0_0_0.xml");
		Files.writeString(rules, "<migration><migrationfile file=\"appserv/conf/server.xml\">"
				+ "<xml renameNode=\"true\"><source>/Server/Connector/@port</source><newvalue>listenPort</newvalue></xml>"
				+ "</migrationfile></migration>");
		Path saved = dir.resolve("out/server.xml");

		MigrationHandler.main(new String[] { source.toString(), saved.toString(), rules.toString(), "appserv/conf/server.xml", "cps" });

		String text = Files.readString(saved);
		assertTrue(text.contains("listenPort=\"80\""), text);
		assertFalse(text.contains(" port="), text);
	}
}
