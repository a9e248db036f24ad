package com.adobe.connectpro.config.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HTTPPostTest {

	@Test
	void postsParametersWithCredentials() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/post", exchange -> {
			// The handler echoes the Authorization header and the body, so the response shows
			// both.
			byte[] body = (exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String response = HTTPPost.httpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/post",
					Map.of("name", "value"), "admin", "pw");
			// The credentials arrive as a Basic header and the map as the form field name=value.
			assertEquals("Basic YWRtaW46cHc= name=value", response);
		} finally {
			server.stop(0);
		}
	}
}
