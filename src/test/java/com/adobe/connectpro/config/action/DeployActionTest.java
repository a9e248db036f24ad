package com.adobe.connectpro.config.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.ValueHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployActionTest {

	@TempDir
	Path dir;

	/** Deploying the cps feature registers the ACTS hosts of the saved values in the database. */
	@Test
	void deployRegistersActsHosts() throws Exception {
		// The version file maps cps to 12.1.0.10. custom.ini sits in a folder named by the first
		// three parts, 12.1.0, and holds the database settings the deploy uses.
		File version = Files.writeString(dir.resolve("versionfile.txt"), "cps=12.1.0.10\n").toFile();
		String custom = Files.writeString(Files.createDirectories(dir.resolve("12.1.0")).resolve("custom.ini"),
				"DB_HOST=localhost\nDB_PORT=1433\nDB_NAME=mem:deploydb\nDB_USER=sa\nDB_PASSWORD=\n").toString();
		// The deploy writes into this table, so it must exist before the deploy runs.
		DBConnection.loadConnection(custom).createStatement().execute("CREATE TABLE PPS_SERVICE_HOSTS (SERVICE_HOST_ID int, NAME nvarchar(255), "
				+ "EXTERNAL_NAME nvarchar(255), TYPE int, STATUS nvarchar(1), CONNECTIONS int, LOAD_FACTOR int, DATE_EXPIRED datetime, "
				+ "CONFIG_UPDATE_REQUIRED int, REQUESTED_CONNECTIONS int)");
		ValueHolder values = new ValueHolder();
		values.setProperty("register_acts_host_name", "cps", "acts1");
		values.setProperty("register_acts_external_host", "cps", "acts1.example");
		// The ACTS host values are saved to the folder first, since the deploy registers the saved
		// values.
		new SavePropertiesAction().saveProperties(dir.toFile(), values);

		new DeployAction().deploy(dir.toFile(), version, dir.toFile(), "host1", "host1.example", null, null, false, false, "en", "cps", false);

		ResultSet rs = DBConnection.loadConnection(custom).createStatement().executeQuery("SELECT NAME, EXTERNAL_NAME, TYPE FROM PPS_SERVICE_HOSTS");
		try {
			assertTrue(rs.next());
			assertEquals("acts1", rs.getString(1));
			assertEquals("acts1.example", rs.getString(2));
			// An ACTS host is stored with TYPE 9.
			assertEquals(9, rs.getInt(3));
		} finally {
			DBConnection.closeConnection();
			// RunConsoleProcessing switches the JVM's naming to its own; the other tests keep theirs.
			System.clearProperty(InitialContext.INITIAL_CONTEXT_FACTORY);
			System.clearProperty(InitialContext.URL_PKG_PREFIXES);
		}
	}
}
