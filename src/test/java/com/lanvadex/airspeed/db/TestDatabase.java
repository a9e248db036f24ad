package com.lanvadex.airspeed.db;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.spi.InitialContextFactory;

import com.adobe.connect.dal.CoreDAL;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;

import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.pool.PooledConnectionDataSource;

/**
 * Test set-up of the database as the server has it: the data sources and pools that DB looks up
 * in JNDI (named by jndi.properties, so DB finds them whenever it is first used), all over one
 * in-memory H2 database, the settings from a config.ini of the test's own and the schema script (app/db/schema.sql).
 */
public class TestDatabase implements InitialContextFactory {

	/**
	 * Every data source names this one in-memory database, so all five names share one schema.
	 */
	private static final String DB_NAME = "mem:airspeed";
	private static final Map<String, Object> NAMES = new HashMap<String, Object>();
	private static boolean ready;

	static {
		// One data source and one pool for each name DB looks up.
		for (String db : new String[] { DB.MAIN_DB, DB.SYSTEM_DB, DB.REPORT_DB, DB.BULK_REPORT_DB, DB.WAREHOUSE_DB }) {
			SQLServerDataSource ds = new SQLServerDataSource();
			ds.setDatabaseName(DB_NAME);
			ds.setUser("airspeed");
			ds.setPassword("");
			ds.setAuthenticationMethod("userIdPassword");
			PooledConnectionDataSource pool = new PooledConnectionDataSource();
			pool.setDataSourceName("ds/" + db, ds);
			pool.setPoolName(db + "Pool");
			// The main database is bound as ds/main and pool/mainPool, the pool setUp takes its
			// connection from.
			NAMES.put("ds/" + db, ds);
			NAMES.put("pool/" + db + "Pool", pool);
		}
	}

	/**
	 * Only lookup answers; every other Context method returns null. java:comp/env answers the
	 * proxy itself, so names looked up under it resolve in the same table, and unknown names give
	 * null.
	 */
	public javax.naming.Context getInitialContext(Hashtable<?, ?> environment) {
		return (javax.naming.Context) Proxy.newProxyInstance(TestDatabase.class.getClassLoader(),
				new Class<?>[] { javax.naming.Context.class },
				(p, m, a) -> !"lookup".equals(m.getName()) ? null : "java:comp/env".equals(a[0]) ? p : NAMES.get(a[0]));
	}

	/** Loads the settings, picks the utility queries, runs the schema and registers the host as the server boots, once. */
	public static synchronized void setUp() throws Exception {
		// Synchronized with the ready flag, so the schema runs once per JVM whichever test comes
		// first.
		if (ready) {
			return;
		}
		Path home = Files.createTempDirectory("airspeed");
		Path ini = Files.createDirectories(home.resolve("conf")).resolve("config.ini");
		// The database settings match the data sources above; the content path is written with
		// forward slashes.
		Files.writeString(ini, "DB_HOST=localhost\nDB_PORT=1433\nDB_NAME=" + DB_NAME + "\nDB_USER=airspeed\nDB_PASSWORD=\n"
				+ "JDBC_DEFAULT_AUTH=userIdPassword\nCONTENT_PATH=" + home.resolve("content").toString().replace('\\', '/') + "\n"
				+ "EXPIRED_ACTS_HEALTH_CHECK_DURATION=300\nEXPIRED_STREAMING_FMS_HEALTH_CHECK_DURATION=300\n");
		ConfigProperty.loadProperty(ini.toString(), null, null);
		// After the settings are loaded, as the server does at boot.
		DB.initUtilityQueries();
		try (Connection con = ((PooledConnectionDataSource) NAMES.get("pool/mainPool")).getConnection();
				Statement st = con.createStatement()) {
			// H2's RUNSCRIPT; the path is made absolute because the database opens it, not this
			// working directory.
			st.execute("RUNSCRIPT FROM '" + Path.of("app/db/schema.sql").toAbsolutePath() + "'");
			// the on-premise build setting that the start-up actions write
			st.execute("INSERT INTO pps_config (section, name, value) VALUES ('build', 'is-enterprise', 'true')");
		}
		Context ctx = new Context("bootstrap");
		try {
			// Runs last, once schema and settings are in place.
			CoreDAL.registerHost(ctx);
		} finally {
			ctx.close();
		}
		// Set only after every step succeeded, so a failed set-up is not marked done.
		ready = true;
	}

	/** A context logged in as a new user of account 7 (its principal, ACL and session rows as login leaves them). */
	public static Context login(long userId) throws Exception {
		setUp();
		Context batch = new Context("login");
		try {
			// The ACL and group membership are committed together before the principal and session
			// rows are written.
			batch.beginTrans();
			com.lanvadex.breeze.model.Acl acl = new com.lanvadex.breeze.model.Acl();
			acl.set(com.lanvadex.breeze.model.Acl.ID, userId);
			acl.set(com.lanvadex.breeze.model.Acl.PARENT_ID, 7L);
			batch.update(acl);
			CoreDAL.addGroupMembership(batch, () -> userId, () -> userId);
			batch.commitTrans();
			batch.prepareStatement("INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
					+ "VALUES (" + userId + ", 7, 'User " + userId + "', 'user" + userId + "@example.com', 0, 0, 0)").executeUpdates();
			batch.prepareStatement("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, date_created, disabled) VALUES ("
					+ userId + ", " + userId + ", 'session" + userId + "', CURRENT_TIMESTAMP, DATEADD(hour, 1, CURRENT_TIMESTAMP))").executeUpdates();
		} finally {
			batch.close();
		}
		// The cookie session<userId> matches the session row written above.
		return new Context("/api/xml", "session" + userId, null, "127.0.0.1", "http", "POST", null, null, false, null, null, 0);
	}

	private static boolean account;

	/** Account 7 of the batch context with its ACL, preferences and its everyone (7015) and administrators (7002) groups, once. */
	public static synchronized void account() throws Exception {
		// Called before the flag check, so set-up still runs if the account was made earlier.
		setUp();
		if (account) {
			return;
		}
		Context ctx = new Context("account");
		try {
			// Each statement can run again on rows already there: NOT EXISTS guards the account,
			// and MERGE with KEY updates rather than duplicates.
			for (String sql : new String[] { "INSERT INTO pps_accounts (account_id, name, type) SELECT 7, 'Test Account', 0 WHERE NOT EXISTS (SELECT * FROM pps_accounts WHERE account_id = 7)",
					"MERGE INTO pps_acls (acl_id, parent_acl_id) KEY (acl_id) VALUES (7, NULL), (7015, 7), (7002, 7)",
					"MERGE INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) KEY (principal_id) "
							+ "VALUES (7015, 7, 'Everyone', 'Everyone', 15, 1, 1), (7002, 7, 'Administrators', 'Administrators', 2, 1, 1)",
					"MERGE INTO pps_acl_preferences (acl_id, lang, time_zone_id) KEY (acl_id) VALUES (7, 1, 25)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
		} finally {
			ctx.close();
		}
		account = true;
	}

	/** A content tree of account 7 (its acl under the account's and its tree sco), stored on ctx. */
	public static void tree(Context ctx, long id, String name) throws Exception {
		Acl acl = new Acl();
		acl.set(Acl.ID, id);
		acl.set(Acl.PARENT_ID, 7L);
		ctx.update(acl);
		Sco tree = new Sco();
		tree.set(Sco.ID, id);
		tree.set(Sco.ACCOUNT_ID, 7L);
		tree.set(Sco.TYPE, Sco.TYPE_TREE);
		tree.set(Sco.NAME, name);
		tree.set(Sco.VERSION, 0L);
		ctx.update(tree);
	}

	/** English preferences, time zone 25, for the principal or account id, stored on ctx. */
	public static void preferences(Context ctx, long id) throws Exception {
		Preferences prefs = new Preferences();
		prefs.set(Preferences.ID, id);
		prefs.set(Preferences.LANG, "en");
		prefs.set(Preferences.TIME_ZONE_ID, 25L);
		ctx.update(prefs);
	}

	/**
	 * Runs the action with the given name/value parameters on ctx, as /api/xml does; a name given
	 * twice makes a list of values.
	 */
	public static ActionResponse dispatch(Context ctx, String action, String... params) throws Exception {
		Map<String, String[]> map = new HashMap<String, String[]>();
		// Parameters come in name/value pairs; an odd count fails on the missing value.
		// ("group-id", "1", "group-id", "2") gives group-id the values ["1", "2"].
		for (int i = 0; i < params.length; i += 2) {
			String[] old = map.getOrDefault(params[i], new String[0]);
			String[] values = Arrays.copyOf(old, old.length + 1);
			values[old.length] = params[i + 1];
			map.put(params[i], values);
		}
		ActionResponse resp = new ActionResponse();
		ctx.dispatch(action, new ActionRequest(map, ctx), resp, false);
		return resp;
	}

	/** The XML that /api/xml answers for the action with the given name/value parameters, run on ctx. */
	public static String xml(Context ctx, String action, String... params) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dispatch(ctx, action, params).parse(new XMLOutputHandler(out), true, true);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** A started local SMTP server that the server's mail goes to, from connect@example.com. */
	public static GreenMail mailServer() {
		// A free port is picked, so tests in parallel JVMs do not clash; the caller stops the
		// server.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// mail.smtp.port is the JavaMail property for the SMTP port.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		ConfigProperty.smtpHosts = "127.0.0.1";
		ConfigProperty.smtpFromEmail = "connect@example.com";
		return smtp;
	}

	/** The language file, loaded once under one name whichever test asks first. */
	public static void english() throws Exception {
		// Checked first, so a second call does not add the language again.
		if (!LocalizedMessages.hasLanguage("en")) {
			LocalizedMessages.addLanguage(Path.of("app/apps/lang/en.xml").toAbsolutePath().toString());
		}
	}
}
