package com.lanvadex.airspeed.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

/**
 * The start class in its own JVM on a copy of app/ (its database in the copy's data folder) and
 * free loopback ports, called as its clients call it: over HTTP as a new user would
 * (common-info, login with the start-up credentials (refused at the licence check, as no licence
 * is installed) and a wrong password, common-info with the session cookie, logout), a server-only
 * action and a missing content file, a login by the
 * header HTTP_AUTH_HEADER names, the test-builder page, the cluster and console ports, a Flash Remoting call
 * through the gateway and a Flex remoting call through the message broker; then stopped.
 */
class ServerTest {

	/**
	 * Static: one server serves every test in the class.
	 */
	private static Process server;
	private static String base;
	private static int clusterPort;
	private static int consolePort;
	private static Path log;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("app"));
		for (String folder : new String[] { "apps", "conf", "content", "db" }) {
			try (Stream<Path> files = Files.walk(Path.of("app", folder))) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Files.copy(f, dir.resolve(f.toString()));
				}
			}
		}
		// Three distinct free ports: HTTP, cluster and console.
		int port = freePort();
		clusterPort = freePort();
		consolePort = freePort();
		base = "http://127.0.0.1:" + port;
		log = dir.resolve("server.log");
		// custom.ini beside app/ overrides config.ini
		Files.writeString(dir.resolve("custom.ini"), "HTTP_PORT=" + port + "\nADMIN_HOST=127.0.0.1:" + port
				+ "\nCLUSTER_PORT=" + clusterPort + "\nCONSOLE_PORT=" + consolePort + "\nHTTP_AUTH_HEADER=X-Remote-User\n");
		// application.home=app resolves against the working directory dir; the classpath is this
		// JVM's.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dapplication.home=app", "-cp", System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		// the start-up thread goes on after the port answers: wait for its last step
		for (int i = 0; i < 120 && !Files.readString(dir.resolve("server.log")).contains("Asset Verifier"); i++) {
			// No assertion here; startsAndAnswersOverHttp retries until the port answers.
			Thread.sleep(1000);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Waits so the JVM and its hold on the temporary folder are gone before cleanup.
		server.destroy();
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void startsAndAnswersOverHttp() throws Exception {
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String api = base + "/api/xml?action=";
		String info = null;
		// Up to 120 tries a second apart; an IOException means the port does not answer yet.
		for (int i = 0; i < 120 && info == null; i++) {
			try {
				info = get(http, api + "common-info");
			} catch (java.io.IOException notUp) {
				Thread.sleep(1000);
			}
		}
		assertTrue(info != null && info.contains("<status code=\"ok\"/>") && info.contains("<version>1.0.0</version>"), info);

		// the start-up thread makes the administrator and sets the account's domain while the
		// server already answers
		String login = "no-data";
		// At most 20 tries while the administrator is not yet made.
		for (int i = 0; i < 20 && (login.contains("no-data") || login.contains("no-login")); i++) {
			login = get(http, api + "login&login=admin@example.com&password=admin-pass1");
		}
		// Right credentials reach the licence check; a wrong password answers no-data.
		assertTrue(login.contains("<status code=\"no-access\" subcode=\"no-license-file\"/>"), login);
		String wrong = get(http, api + "login&login=admin@example.com&password=wrong-pass1");
		assertTrue(wrong.contains("<status code=\"no-data\"/>"), wrong);

		// The same cookie on the second call shows the CookieManager kept the session.
		String session = info.replaceAll("(?s).*<cookie>([^<]*)</cookie>.*", "$1");
		String again = get(http, api + "common-info");
		assertTrue(again.contains("<status code=\"ok\"/>") && again.contains("<cookie>" + session + "</cookie>"), again);
		assertTrue(get(http, api + "logout").contains("<status code=\"ok\"/>"));
	}

	@Test
	void refusesServerOnlyActionsAndMissingContent() throws Exception {
		// A client without cookies, so the caller is not logged in.
		HttpClient http = HttpClient.newHttpClient();
		// server-only actions ask a caller that is not logged in for an access key
		String update = get(http, base + "/api/xml?action=update-config-settings&section=main&name=x&value=y");
		assertTrue(update.contains("<status code=\"no-access\" subcode=\"not-available\"/>"), update);
		// a missing file under the content path answers the no-data page, and the content view reads its viewer mappings
		String missing = get(http, base + "/common/anything.js");
		assertTrue(missing.contains("<p>Status: no-data</p>"), missing);
		assertFalse(Files.readString(log).contains("viewermappings"));
	}

	@Test
	void headerLoginReachesTheUserCheck() throws Exception {
		String admin = login("admin@example.com");
		assertTrue(admin.contains("<status code=\"no-access\" subcode=\"no-license-file\"/>"), admin);
		assertTrue(login("nobody@example.com").contains("<status code=\"no-data\"/>"));
	}

	/**
	 * The header is the one HTTP_AUTH_HEADER names in custom.ini.
	 */
	private static String login(String user) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/xml?action=login&external-auth=use"))
				.header("X-Remote-User", user).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void answersTestBuilderPage() throws Exception {
		assertTrue(get(HttpClient.newHttpClient(), base + "/servlet/testbuilder").contains("Local time on 127.0.0.1 is: "));
	}

	@Test
	void clusterPortRefusesWrongTicket() throws Exception {
		String cluster = get(HttpClient.newHttpClient(), "http://127.0.0.1:" + clusterPort + "/api/cluster?action=common-info&ticket=wrong");
		assertTrue(cluster.contains("<status code=\"no-access\"/>"), cluster);
	}

	@Test
	void consolePortTakesInternalCallsWithoutAKey() throws Exception {
		String path = "/api/xml?action=config-section-info&section=main";
		// The same action on the HTTP port is refused.
		assertTrue(get(HttpClient.newHttpClient(), base + path).contains("<status code=\"no-access\"/>"));
		String console = get(HttpClient.newHttpClient(), "http://127.0.0.1:" + consolePort + path);
		assertTrue(console.contains("<status code=\"ok\"/>") && console.contains("<name>config-support-admin-name</name>"), console);
	}

	@Test
	void flashRemotingCallsGoThroughTheGateway() throws Exception {
		AMFConnection amf = new AMFConnection();
		// Encoding 0 is AMF0.
		amf.setObjectEncoding(0);
		amf.connect(base + "/servlet/remoting");
		try {
			// The call takes the action name, a ticket and its parameters.
			assertEquals("ok", ((Map<?, ?>) amf.call("remoting", "common-info", "no-ticket", new ASObject())).get("code"));
			assertEquals("no-login", ((Map<?, ?>) amf.call("remoting", "principal-list", "no-ticket", new ASObject())).get("subcode"));
		} finally {
			amf.close();
		}
	}

	@Test
	void flexRemotingCallsReachTheHandler() throws Exception {
		AMFConnection amf = new AMFConnection();
		amf.connect(base + "/messagebroker/amf");
		try {
			assertEquals("ok", flex(amf, "no-ticket").get("code"));
			// A null ticket answers missing-ticket, while the string no-ticket lets common-info
			// through.
			assertEquals("missing-ticket", flex(amf, null).get("subcode"));
		} finally {
			amf.close();
		}
	}

	private static Map<?, ?> flex(AMFConnection amf, String ticket) throws Exception {
		RemotingMessage call = new RemotingMessage();
		call.setDestination("flex-remoting");
		call.setOperation("remoting");
		call.setMessageId(UUID.randomUUID().toString());
		call.setBody(new Object[] { "common-info", ticket, new ASObject() });
		// The answer is a Message whose body is the status map.
		return (Map<?, ?>) ((Message) amf.call("null", call)).getBody();
	}

	private static String get(HttpClient http, String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
