package com.lanvadex.airspeed.main;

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
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start class in its own JVM on a copy of app/ (its database in the copy's data folder) and a
 * free loopback port, called over HTTP as a new user would: common-info, login with the start-up
 * credentials (refused at the licence check, as no licence is installed) and a wrong password,
 * common-info with the session cookie, logout; then stopped.
 */
class ServerTest {

	@Test
	void startsAndAnswersOverHttp(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("app"));
		for (String folder : new String[] { "apps", "conf", "content", "db" }) {
			try (Stream<Path> files = Files.walk(Path.of("app", folder))) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Files.copy(f, dir.resolve(f.toString()));
				}
			}
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// custom.ini beside app/ overrides config.ini
		Files.writeString(dir.resolve("custom.ini"), "HTTP_PORT=" + port + "\nADMIN_HOST=127.0.0.1:" + port + "\n");
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dapplication.home=app", "-cp", System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		try {
			HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String api = "http://127.0.0.1:" + port + "/api/xml?action=";
			String info = null;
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
			for (int i = 0; i < 20 && (login.contains("no-data") || login.contains("no-login")); i++) {
				login = get(http, api + "login&login=admin@example.com&password=admin-pass1");
			}
			assertTrue(login.contains("<status code=\"no-access\" subcode=\"no-license-file\"/>"), login);
			String wrong = get(http, api + "login&login=admin@example.com&password=wrong-pass1");
			assertTrue(wrong.contains("<status code=\"no-data\"/>"), wrong);

			String session = info.replaceAll("(?s).*<cookie>([^<]*)</cookie>.*", "$1");
			String again = get(http, api + "common-info");
			assertTrue(again.contains("<status code=\"ok\"/>") && again.contains("<cookie>" + session + "</cookie>"), again);
			assertTrue(get(http, api + "logout").contains("<status code=\"ok\"/>"));
		} finally {
			server.destroy();
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		}
	}

	private static String get(HttpClient http, String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
