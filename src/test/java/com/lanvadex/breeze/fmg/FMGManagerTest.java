package com.lanvadex.breeze.fmg;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.ServiceHost;
import com.sun.net.httpserver.HttpServer;

/**
 * A meeting asks get-fmg-service for a gateway: the active FMG host is asked over its admin port
 * (a local stand-in here) to create the service for the meeting's RTMP URL, the host is answered
 * with its address and its requested connections count goes up; a gateway that refuses gives no-server.
 */
class FMGManagerTest {

	@Test
	void requestsServiceFromGateway() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install(FMGManager.class.getName());
		List<String> calls = new ArrayList<String>();
		String[] answer = { "fmg.request.success" };
		HttpServer fmg = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fmg.createContext("/admin/changePluginConf", exchange -> {
			calls.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			byte[] body = ("<result><code>" + answer[0] + "</code></result>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fmg.start();
		int port = ConfigProperty.fmgAdminPort;
		ConfigProperty.fmgAdminPort = fmg.getAddress().getPort();
		Context ctx = new Context("fmg-test");
		try {
			ctx.prepareStatement("INSERT INTO PPS_SERVICE_HOSTS (SERVICE_HOST_ID, TYPE, NAME, EXTERNAL_NAME, STATUS, CONNECTIONS, "
					+ "REQUESTED_CONNECTIONS, LOAD_FACTOR, DATE_EXPIRED) VALUES (5530, 5, '127.0.0.1', '127.0.0.1', 'A', 0, 0, 0, "
					+ "DATEADD(hour, 1, CURRENT_TIMESTAMP))").executeUpdates();

			ActionResponse resp = dispatch(ctx, "get-fmg-service", "fmg-host", "127.0.0.1", "app-instance", "meetingas3app/7/5531");
			assertEquals(ActionResponse.OK, resp.getStatus());
			Row host = (Row) resp.getResponse("fmg");
			assertEquals("5530", host.getString("service-host-id"));
			assertEquals("127.0.0.1", host.getString("ip"));
			String rtmp = "rtmp://" + ConfigProperty.externalhostName + ":" + ConfigProperty.fcsOriginPort + "/meetingas3app/7/5531";
			assertEquals("auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.fmgAdminPassword
					+ "&plugin=rtmp&args=createService," + FMGManager.LEG_SERVICE + "," + rtmp + ",127.0.0.1", calls.get(0));
			assertEquals(1, ctx.prepareStatement("SELECT REQUESTED_CONNECTIONS FROM PPS_SERVICE_HOSTS WHERE SERVICE_HOST_ID = 5530")
					.getRow().getLong("requested-connections"));

			answer[0] = "fmg.request.failed";
			resp = dispatch(ctx, "get-fmg-service", "fmg-host", "127.0.0.1", "app-instance", "meetingas3app/7/5531");
			assertInstanceOf(StatusException.NoAccess.NoServer.class, resp.getStatus());
		} finally {
			ConfigProperty.fmgAdminPort = port;
			fmg.stop(0);
			ctx.close();
		}
	}

	@Test
	void configPushRefusedLogsNoPassword() throws Exception {
		TestDatabase.setUp();
		HttpServer fmg = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fmg.createContext("/admin/changePluginConf", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		fmg.start();
		int port = ConfigProperty.fmgAdminPort;
		String password = ConfigProperty.fmgAdminPassword;
		ConfigProperty.fmgAdminPort = fmg.getAddress().getPort();
		ConfigProperty.fmgAdminPassword = "gateway-secret";
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ThreadLogger.setThreadLogger(new SimpleLogger("fmg", Level.ALL, false, false, false, false, null,
				ParameterizedMessageFactory.INSTANCE, PropertiesUtil.getProperties(), new PrintStream(log, true)));
		Context ctx = new Context("fmg-test");
		try {
			assertFalse(FMGConfigManager.updateConfigsOnFMG(ctx, Row.emptyRow().set(ServiceHost.NAME, "127.0.0.1")));
			assertTrue(log.toString().contains("Error updating configuration on FMG host: 127.0.0.1"));
			assertFalse(log.toString().contains("gateway-secret"));
		} finally {
			ThreadLogger.setThreadLogger(null);
			ConfigProperty.fmgAdminPort = port;
			ConfigProperty.fmgAdminPassword = password;
			fmg.stop(0);
			ctx.close();
		}
	}
}
