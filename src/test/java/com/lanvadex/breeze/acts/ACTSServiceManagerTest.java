package com.lanvadex.breeze.acts;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adobe.connect.dal.ServiceHostDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ServiceHost;
import com.sun.net.httpserver.HttpServer;

/**
 * An audio republisher host registered with acts-host-register and listed with acts-host-list;
 * get-acts-service asks the active host over its admin port (a local stand-in here) to republish
 * the meeting's RTMP stream and counts the requested connection; a host that refuses gives no-server.
 */
class ACTSServiceManagerTest {

	@Test
	void registersHostAndRequestsRepublisher() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ACTSServiceManager.class.getName());
		List<String> calls = new ArrayList<String>();
		// An array lets the handler lambda see the later switch to 500.
		int[] status = { 200 };
		HttpServer acts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		acts.createContext("/LaunchRepublisher", exchange -> {
			// The raw query is decoded so the assertion compares the plain rtmp-url and ticket.
			calls.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body. Only the status matters.
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		acts.start();
		int port = ConfigProperty.actsAdminPort;
		ConfigProperty.actsAdminPort = acts.getAddress().getPort();
		Context ctx = new Context("acts-test");
		try {
			// a new host waits, busy, for its first health check
			assertTrue(xml(ctx, "acts-host-register", "acts-host-name", "ACTS5760.example.com", "external-name", "127.0.0.1").contains("<status code=\"ok\"/>"));
			// The registered name is lowercased: ACTS5760 is listed as acts5760.
			assertTrue(xml(ctx, "acts-host-list").contains("status=\"busy\" config-update-required=\"true\"><name>acts5760.example.com</name><external-name>127.0.0.1</external-name>"));
			// An underscore in the host name is rejected as a format error.
			assertTrue(xml(ctx, "acts-host-register", "acts-host-name", "acts_5763").contains("<invalid field=\"name\" type=\"string\" subcode=\"format\"/>"));

			// its first health check finds it active under a weighted load of 46.67
			ServiceHostDAL.updateACTSStatsInDB(ctx, ctx.prepareStatement("SELECT service_host_id FROM pps_service_hosts WHERE name = 'acts5760.example.com'").getRow(),
					ServiceHost.STATUS_ACTIVE, "46.666666666666664", "40", "3", "60", "120", true);
			String service = xml(ctx, "get-acts-service", "app-instance", "meetingas3app/7/5761", "connection-password", "pw5762");
			assertTrue(service.contains("<acts><external-name>127.0.0.1</external-name><ip>127.0.0.1</ip><name>acts5760.example.com</name>"), service);
			// Exactly one launch request was made, and it carries connection-password as its
			// ticket.
			assertEquals(List.of("rtmp-url=rtmp://" + ConfigProperty.externalhostName + ":" + ConfigProperty.fcsOriginPort + "/meetingas3app/7/5761&ticket=pw5762"), calls);
			// That one request raised requested_connections to 1.
			assertEquals(1, ctx.prepareStatement("SELECT requested_connections FROM pps_service_hosts WHERE name = 'acts5760.example.com'")
					.getRow().getLong("requested-connections"));
			// Once the host answers 500, get-acts-service reports no-server.
			status[0] = 500;
			assertTrue(xml(ctx, "get-acts-service", "app-instance", "meetingas3app/7/5761").contains("<status code=\"no-access\" subcode=\"no-server\"/>"));
		} finally {
			ConfigProperty.actsAdminPort = port;
			acts.stop(0);
			ctx.close();
		}
	}
}
