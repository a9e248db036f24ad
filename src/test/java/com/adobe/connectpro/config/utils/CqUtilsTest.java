package com.adobe.connectpro.config.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class CqUtilsTest {

	@Test
	void stopsBundleOnContentRepository() throws Exception {
		StringBuilder request = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path ends with the bundle id passed to stopBundle, 42.
		server.createContext("/system/console/bundles/42", exchange -> {
			request.append(new String(exchange.getRequestBody().readAllBytes()));
			byte[] body = "{\"fragment\":false,\"stateRaw\":4}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// stopBundle must return true on this reply.
			assertTrue(CqUtils.stopBundle("127.0.0.1:" + server.getAddress().getPort(), "admin", "pw", 42));
			// The stop is sent as the form body action=stop.
			assertEquals("action=stop", request.toString());
		} finally {
			server.stop(0);
		}
	}
}
