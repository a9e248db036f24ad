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
		// A rule with newvalue sets the node the XPath names, and remove="true" drops it.
		String text = migrate("server.xml", "appserv/conf/server.xml", "<Server><Connector port=\"80\"/><Old/></Server>",
				"<xml><source>/Server/Connector/@port</source><newvalue>8080</newvalue></xml>"
				+ "<xml remove=\"true\"><source>/Server/Old</source></xml>");
		assertTrue(text.contains("port=\"8080\""), text);
		assertFalse(text.contains("<Old"), text);
	}

	@Test
	void addsAbsolutePathNodeAndSkipsStepWhoseNodeIsMissing() throws Exception {
		// add="true" creates /Server/Service with its text. The second step has an exists
		// condition on /Server/Ssl, which is absent, so port stays 80.
		String text = migrate("server.xml", "appserv/conf/server.xml", "<Server><Connector port=\"80\"/></Server>",
				"<xml add=\"true\"><source>/Server/Service</source><newvalue>Catalina</newvalue></xml>"
				+ "<xml><source>/Server/Connector/@port</source><newvalue>8443</newvalue>"
				+ "<condition exists=\"true\"><source>/Server/Ssl</source></condition></xml>");
		assertTrue(text.contains("<Service>Catalina</Service>"), text);
		assertTrue(text.contains("port=\"80\""), text);
	}

	@Test
	void migratesPropertiesNamedInChildElements() throws Exception {
		// Removing DB_HOST must leave DB_HOST_INSTANCE, which only starts with the same name.
		// DB_PORT is added just before DB_NAME.
		String text = migrate("custom.ini", "custom.ini", "DB_HOST_INSTANCE=sql1\nDB_HOST=old\nDB_NAME=breeze\n",
				"<property remove=\"true\"><source>DB_HOST</source></property>"
				+ "<property><source>DB_PORT</source><newvalue>1433</newvalue><before>DB_NAME</before></property>");
		assertEquals(List.of("DB_HOST_INSTANCE=sql1", "DB_PORT=1433", "DB_NAME=breeze"), text.lines().toList());
	}

	@Test
	void renamesAttributeByRule() throws Exception {
		String text = migrate("server.xml", "appserv/conf/server.xml", "<Server><Connector port=\"80\"/></Server>",
				"<xml renameNode=\"true\"><source>/Server/Connector/@port</source><newvalue>listenPort</newvalue></xml>");
		assertTrue(text.contains("listenPort=\"80\""), text);
		assertFalse(text.contains(" port="), text);
	}

	/** Runs MigrationHandler's main on a file named name holding text, with the rules given for target; returns the saved file. */
	private String migrate(String name, String target, String text, String rules) throws Exception {
		Path source = dir.resolve(name);
		Files.writeString(source, text);
		Path rulesFile = dir.resolve("Migration_10_0_0_0.xml");
		// The migrationfile file attribute must match the target argument passed to main.
		Files.writeString(rulesFile, "<migration><migrationfile file=\"" + target + "\">" + rules + "</migrationfile></migration>");
		Path saved = dir.resolve("out/" + name);

		// The arguments are, in order: source file, output file, rules file, target path and
		// section.
		MigrationHandler.main(new String[] { source.toString(), saved.toString(), rulesFile.toString(), target, "cps" });

		return Files.readString(saved);
	}
}
