package com.adobe.connectpro.config.processing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBProcessingTest {

	@TempDir
	Path dir;

	@Test
	void runsLinesStartingWithGoAndLastStatementWithoutGo() throws Exception {
		Files.writeString(dir.resolve("database_schema.sql"),
				"CREATE TABLE PPS_DATABASE_VERSION (MAJOR_RELEASE int, MINOR_RELEASE int, [UPDATE] int, REVISION int)\ngo\n"
				+ "CREATE TABLE pps_config (section nvarchar(60), name nvarchar(60), value nvarchar(4000))\ngo\n"
				+ "CREATE TABLE pps_goals (\ngoal_id int)\ngo\n");
		Files.writeString(dir.resolve("database_data.sql"),
				"insert into pps_config(section, name, value) values('main', 'config-support-email-address', 'help@example.com')\n");
		File version = Files.writeString(dir.resolve("version.txt"), "package=12.1.0.10\n").toFile();

		assertTrue(new DBProcessing().updateDatabase(dir.toFile(), false, "sa", "", "mem:scriptsdb", "localhost", 1433, version, null));

		DBConnection.loadConnection("localhost", "1433", "mem:scriptsdb", "sa", "", null);
		try {
			assertFalse(new DBProcessing().areSupportSettingMissing());
		} finally {
			DBConnection.closeConnection();
		}
	}

	@Test
	void runsInstallScriptsAndStoresVersion() throws Exception {
		Files.writeString(dir.resolve("database_schema.sql"),
				"CREATE TABLE PPS_DATABASE_VERSION (MAJOR_RELEASE int, MINOR_RELEASE int, [UPDATE] int, REVISION int)\ngo\n"
				+ "CREATE TABLE pps_config (section nvarchar(60), name nvarchar(60), value nvarchar(4000))\ngo\n");
		Files.writeString(dir.resolve("database_data.sql"), "insert into pps_config(section, name, value) values('main', 'x', 'y')\ngo\n");
		File version = Files.writeString(dir.resolve("version.txt"), "package=12.1.0.10\n").toFile();

		// The database stand-in keeps a "mem:" database in memory.
		assertTrue(new DBProcessing().updateDatabase(dir.toFile(), false, "sa", "", "mem:tooldb", "localhost", 1433, version, null));

		DBConnection.loadConnection("localhost", "1433", "mem:tooldb", "sa", "", null);
		try {
			assertArrayEquals(new Integer[] { 12, 1, 0 }, new DBProcessing().getVersion());
		} finally {
			DBConnection.closeConnection();
		}
	}

	@Test
	void upgradesFromMinorVersionTen() throws Exception {
		Files.writeString(dir.resolve("database_schema.sql"),
				"CREATE TABLE PPS_DATABASE_VERSION (MAJOR_RELEASE int, MINOR_RELEASE int, [UPDATE] int, REVISION int)\ngo\n"
				+ "CREATE TABLE pps_config (section nvarchar(60), name nvarchar(60), value nvarchar(4000))\ngo\n");
		Files.writeString(dir.resolve("database_data.sql"), "insert into pps_config(section, name, value) values('main', 'x', 'y')\ngo\n");
		Files.writeString(Files.createDirectories(dir.resolve("updates")).resolve("update_10_0_0_0.sql"),
				"insert into pps_config(section, name, value) values('main', 'upgraded', '10')\ngo\n");
		File version = Files.writeString(dir.resolve("version.txt"), "package=9.10.0.1\n").toFile();
		new DBProcessing().updateDatabase(dir.toFile(), false, "sa", "", "mem:upgradedb", "localhost", 1433, version, null);

		Files.writeString(dir.resolve("version.txt"), "package=10.0.0.5\n");
		new DBProcessing().updateDatabase(dir.toFile(), false, "sa", "", "mem:upgradedb", "localhost", 1433, version, null);

		DBConnection.loadConnection("localhost", "1433", "mem:upgradedb", "sa", "", null);
		try {
			assertArrayEquals(new Integer[] { 10, 0, 0 }, new DBProcessing().getVersion());
		} finally {
			DBConnection.closeConnection();
		}
	}

	@Test
	void copiesRowsWhoseCurrentIdComesBeforeTheFirstNextId() throws Exception {
		TestDatabase.setUp();
		Context ctx = new Context("script-test");
		try {
			// a chain copied by the server's script runner: each row's parent is the id made for the row before it
			ctx.runScript("CREATE TABLE copy_chain (parent_id BIGINT, node_id BIGINT, name NVARCHAR(60))\ngo\n"
					+ "{insert:copy_chain,SELECT '{row-current-id}' AS parent_id, '{row-next-id}' AS node_id, 'root' AS name "
					+ "UNION ALL SELECT '{row-current-id}', '{row-next-id}', 'leaf'}\ngo\n", Row.emptyRow(), false);
			Iterator<Row> rows = ctx.prepareStatement("SELECT parent_id, node_id, name FROM copy_chain ORDER BY node_id").getRows().iterator();
			Row root = rows.next();
			Row leaf = rows.next();
			assertEquals("root", root.getString("name"));
			assertEquals(null, root.getString("parent-id"));
			assertEquals(root.getString("node-id"), leaf.getString("parent-id"));
			assertFalse(rows.hasNext());
		} finally {
			ctx.close();
		}
	}
}
