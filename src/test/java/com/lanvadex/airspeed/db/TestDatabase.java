package com.lanvadex.airspeed.db;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.spi.InitialContextFactory;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;

import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.pool.PooledConnectionDataSource;

/**
 * Test set-up of the database as the server has it: the data sources and pools that DB looks up
 * in JNDI (named by jndi.properties, so DB finds them whenever it is first used), all over one
 * in-memory H2 database, the settings from a config.ini of the test's own and the schema script (app/db/schema.sql).
 */
public class TestDatabase implements InitialContextFactory {

	private static final String DB_NAME = "mem:airspeed";
	private static final Map<String, Object> NAMES = new HashMap<String, Object>();
	private static boolean ready;

	static {
		for (String db : new String[] { DB.MAIN_DB, DB.SYSTEM_DB, DB.REPORT_DB, DB.BULK_REPORT_DB, DB.WAREHOUSE_DB }) {
			SQLServerDataSource ds = new SQLServerDataSource();
			ds.setDatabaseName(DB_NAME);
			ds.setUser("airspeed");
			ds.setPassword("");
			ds.setAuthenticationMethod("userIdPassword");
			PooledConnectionDataSource pool = new PooledConnectionDataSource();
			pool.setDataSourceName("ds/" + db, ds);
			pool.setPoolName(db + "Pool");
			NAMES.put("ds/" + db, ds);
			NAMES.put("pool/" + db + "Pool", pool);
		}
	}

	public javax.naming.Context getInitialContext(Hashtable<?, ?> environment) {
		return (javax.naming.Context) Proxy.newProxyInstance(TestDatabase.class.getClassLoader(),
				new Class<?>[] { javax.naming.Context.class },
				(p, m, a) -> !"lookup".equals(m.getName()) ? null : "java:comp/env".equals(a[0]) ? p : NAMES.get(a[0]));
	}

	/** Loads the settings, picks the utility queries, runs the schema and registers the host as the server boots, once. */
	public static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		Path home = Files.createTempDirectory("airspeed");
		Path ini = Files.createDirectories(home.resolve("conf")).resolve("config.ini");
		Files.writeString(ini, "DB_HOST=localhost\nDB_PORT=1433\nDB_NAME=" + DB_NAME + "\nDB_USER=airspeed\nDB_PASSWORD=\n"
				+ "JDBC_DEFAULT_AUTH=userIdPassword\nCONTENT_PATH=" + home.resolve("content").toString().replace('\\', '/') + "\n");
		ConfigProperty.loadProperty(ini.toString(), null, null);
		DB.initUtilityQueries();
		try (Connection con = ((PooledConnectionDataSource) NAMES.get("pool/mainPool")).getConnection();
				Statement st = con.createStatement()) {
			st.execute("RUNSCRIPT FROM '" + Path.of("app/db/schema.sql").toAbsolutePath() + "'");
		}
		Context ctx = new Context("bootstrap");
		try {
			CoreDAL.registerHost(ctx);
		} finally {
			ctx.close();
		}
		ready = true;
	}
}
