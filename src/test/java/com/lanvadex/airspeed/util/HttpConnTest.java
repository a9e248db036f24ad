package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The HttpConn command posting twice over one kept-alive connection. */
class HttpConnTest {

	@Test
	void postsOverOneConnection() throws Exception {
		List<String> bodies = new ArrayList<>();
		// Port 0 takes a free port, read back for the URL. Backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			bodies.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
			// A known length lets the client keep the connection open for the second post.
			x.sendResponseHeaders(200, ok.length);
			x.getResponseBody().write(ok);
			x.close();
		});
		server.start();
		try {
			// --n=2 makes two posts, so two bodies are expected.
			HttpConn.main(new String[] { "--post", "--n=2", "http://127.0.0.1:" + server.getAddress().getPort() + "/x" });
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("POST some-data-sent-using-post", "POST some-data-sent-using-post"), bodies);
	}
}
