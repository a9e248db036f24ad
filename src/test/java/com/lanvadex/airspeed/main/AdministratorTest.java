package com.lanvadex.airspeed.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administrator that the start-up actions make, on the server in its own JVM over a copy of
 * app/ (a fresh database set up by the schema script and the start-up actions), behind the licence
 * check as a try begins: a session row and the account data a licence load writes, added with the
 * server stopped. With that session and the CSRF token, over HTTP: principals listed, two users and
 * a group made and joined, a password reset by its mail key, a folder, a meeting, a course and an
 * event made in the account's trees, a tag made; no start-up step fails.
 */
class AdministratorTest {

	@TempDir
	Path dir;
	String api;
	Process server;

	@Test
	void administratorDoesAnAdministratorsWork() throws Exception {
		Files.createDirectories(dir.resolve("app"));
		// Files.walk gives each folder before its contents, so copying a folder creates it before
		// its files go in; app/conf/config.ini lands at dir/app/conf/config.ini.
		for (String folder : new String[] { "apps", "conf", "content", "db" }) {
			try (Stream<Path> files = Files.walk(Path.of("app", folder))) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Files.copy(f, dir.resolve(f.toString()));
				}
			}
		}
		int port;
		// Binding port 0 on loopback gets a free port; the socket is closed so the server can take
		// it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// custom.ini beside app/ overrides config.ini.
		Files.writeString(dir.resolve("custom.ini"), "HTTP_PORT=" + port + "\nADMIN_HOST=127.0.0.1:" + port + "\n");
		api = "http://127.0.0.1:" + port + "/api/xml?action=";
		// The first run builds the database and the administrator; the server is stopped so the
		// test can open the database file itself.
		start();
		stop();
		// One hour of session with cookie breezadmin, an account valid for a year and a quota row
		// for account 7.
		sql("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, date_created, disabled) SELECT 1, principal_id, "
				+ "'breezadmin', CURRENT_TIMESTAMP, DATEADD(hour, 1, CURRENT_TIMESTAMP) FROM pps_principals WHERE login = 'admin@example.com'",
				"UPDATE pps_accounts SET date_expired = DATEADD(year, 1, CURRENT_TIMESTAMP) WHERE account_id = 7",
				"INSERT INTO pps_acl_quotas (acl_id, quota_id, used, limit) VALUES (7, 14, 0, 1000000000)");

		start();
		CookieManager cookies = new CookieManager();
		HttpCookie session = new HttpCookie("BREEZESESSION", "breezadmin");
		session.setPath("/");
		session.setVersion(0);
		cookies.getCookieStore().add(URI.create(api), session);
		HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
		// The CSRF token comes from common-info; every call through ok() sends it.
		String token = get(http, "common-info").replaceAll("(?s).*<OWASP_CSRFTOKEN><token>([^<]*)<.*", "$1");
		String list = ok(http, "principal-list", token);
		assertTrue(list.contains("<login>admin@example.com</login>") && list.contains("type=\"admins\""), list);
		String ann = id(ok(http, "principal-update&type=user&has-children=0&first-name=Ann&last-name=Lee&login=ann@example.com&email=ann@example.com"
				+ "&password=ann-pass1", token), "principal-id");
		String bob = id(ok(http, "principal-update&type=user&has-children=0&first-name=Bob&last-name=Ray&login=bob@example.com&email=bob@example.com"
				+ "&password=bob-pass1", token), "principal-id");
		String group = id(ok(http, "principal-update&type=group&has-children=1&name=Finance", token), "principal-id");
		// Two group-id/principal-id pairs add both users in one call.
		ok(http, "group-membership-update&is-member=true&group-id=" + group + "&principal-id=" + ann + "&group-id=" + group + "&principal-id=" + bob, token);
		// Three pieces mean two members.
		assertTrue(ok(http, "principal-list&filter-is-member=true&group-id=" + group, token).split("<is-member>true").length == 3);
		ok(http, "reset-password&login=ann@example.com", token);
		String trees = ok(http, "sco-shortcuts", token);
		ok(http, "sco-update&type=folder&name=Reports&folder-id=" + tree(trees, "content"), token);
		ok(http, "sco-update&type=meeting&name=Weekly&folder-id=" + tree(trees, "meetings"), token);
		ok(http, "sco-update&type=content&icon=course&name=Safety&folder-id=" + tree(trees, "courses"), token);
		ok(http, "sco-update&type=event&name=Launch&folder-id=" + tree(trees, "events"), token);
		ok(http, "tag-update&group-type=event-tags&tag-name=finance", token);
		stop();

		// The reset key is read with the server stopped, since only then is the database file
		// opened here.
		String key = sql("SELECT password_key FROM pps_users WHERE user_id = " + ann);
		start();
		// A fresh token is fetched because the server was restarted.
		token = get(http, "common-info").replaceAll("(?s).*<OWASP_CSRFTOKEN><token>([^<]*)<.*", "$1");
		ok(http, "user-update-pwd&password-key=" + key + "&password=ann-pass2&password-verify=ann-pass2", token);
		stop();
		// Using the key clears it.
		assertTrue(sql("SELECT password_key FROM pps_users WHERE user_id = " + ann) == null);
	}

	/** Starts the server and waits for its start-up thread's last step; no start-up step may fail. */
	private void start() throws Exception {
		Path log = dir.resolve("server.log");
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dapplication.home=app", "-cp", System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Up to 240 waits of half a second, 120 seconds in all; the log may not exist yet at
		// first.
		for (int i = 0; i < 240 && !(Files.exists(log) && Files.readString(log).contains("Asset Verifier")); i++) {
			Thread.sleep(500);
		}
		String text = Files.readString(log);
		assertTrue(text.contains("Asset Verifier"), text);
		// A step named in "Startup of ... failed" fails the test with the whole log.
		assertFalse(text.matches("(?s).*Startup of \\S+ failed.*"), text);
	}

	@AfterEach
	void stop() throws Exception {
		// Also runs after each test, so a failing test leaves no server JVM; the null check makes
		// a second call do nothing.
		if (server != null) {
			server.destroy();
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
			server = null;
		}
	}

	/** Runs the statements on the stopped server's database; the first column of a query's first row. */
	private String sql(String... statements) throws Exception {
		// H2 file database in SQL Server mode, at app/data/airspeed under the copy.
		try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("app/data/airspeed").toAbsolutePath() + ";MODE=MSSQLServer",
				"airspeed", "airspeed")) {
			String value = null;
			for (String s : statements) {
				Statement st = con.createStatement();
				if (st.execute(s)) {
					ResultSet rs = st.getResultSet();
					// Only the last query's value is kept; statements that return no rows leave it
					// as it was.
					value = rs.next() ? rs.getString(1) : null;
				}
			}
			return value;
		}
	}

	private String ok(HttpClient http, String action, String token) throws Exception {
		String xml = get(http, action + "&OWASP_CSRFTOKEN=" + token);
		assertTrue(xml.contains("<status code=\"ok\"/>"), action + ": " + xml);
		return xml;
	}

	private String get(HttpClient http, String action) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(api + action)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String id(String xml, String name) {
		// The greedy prefix keeps the last name="digits" in the XML: principal-id="123" gives 123.
		// With no match the whole XML comes back.
		return xml.replaceAll("(?s).*" + name + "=\"(\\d+)\".*", "$1");
	}

	private static String tree(String shortcuts, String type) {
		// The tree-id of the shortcut whose type matches, such as content or meetings.
		return shortcuts.replaceAll("(?s).*tree-id=\"(\\d+)\" sco-id=\"\\d+\" type=\"" + type + "\".*", "$1");
	}
}
