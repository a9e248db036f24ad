package com.lanvadex.breeze.cq;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.sun.net.httpserver.HttpServer;

/**
 * create-or-update-microsite asks the content repository's author server (a local stand-in) to make
 * an account's event microsite with the creator's login, then records it on the account and makes
 * the account's shared email templates; a repository that does not answer ok gives request-error.
 */
class CQManagerTest {

	@Test
	void createsMicrositeOnAuthorServer() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install(CQManager.class.getName());
		List<String> calls = new ArrayList<String>();
		// Port 0 lets the system pick a free port; the configured URLs are pointed at it below.
		HttpServer cq = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cq.createContext("/bin/connect/action", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Each call is recorded as its query followed by the Authorization header.
			calls.add(query + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// account-id is the last query parameter, so any query ending in 5560 gets "failed"
			// and every other query gets "ok", always with HTTP 200.
			byte[] body = ("<response><status>" + (query.endsWith("5560") ? "failed" : "ok") + "</status></response>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		cq.start();
		String author = ConfigProperty.cqAuthorServerURL;
		String publish = ConfigProperty.cqPublishServerURL;
		ConfigProperty.cqAuthorServerURL = ConfigProperty.cqPublishServerURL = "http://127.0.0.1:" + cq.getAddress().getPort();
		ConfigProperty.getPropertyMap().put("CQ_MICROSITE_CREATOR_LOGIN", "creator");
		ConfigProperty.getPropertyMap().put("CQ_MICROSITE_CREATOR_PWD", "pw");
		Context ctx = new Context("cq-test");
		try {
			for (long account : new long[] { 5550, 5560 }) {
				ctx.prepareStatement("INSERT INTO PPS_ACCOUNTS (ACCOUNT_ID, NAME, TYPE, DATE_CREATED, STATUS) VALUES (" + account
						+ ", 'Events " + account + "', 1, CURRENT_TIMESTAMP, 'A')").executeUpdates();
				// The group ids are the account id plus 1 and plus 2: for 5550 they are 5551 and
				// 5552.
				ctx.prepareStatement("INSERT INTO PPS_PRINCIPALS (PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY) VALUES ("
						+ (account + 1) + ", " + account + ", 'Event Super Administrators', 23, 1, 1), (" + (account + 2) + ", " + account
						+ ", 'Event Administrators', 12, 1, 1)").executeUpdates();
			}

			assertEquals(ActionResponse.OK, dispatch(ctx, "create-or-update-microsite", "account-id", "5550").getStatus());
			// Basic authorization is Base64 of "login:password" taken from the two configured
			// properties.
			assertEquals("action=create-or-update-microsite&tgt-parent-path=/" + ConfigProperty.cqServerMicrositesLocation
					+ "&account-id=5550 Basic " + Base64.getEncoder().encodeToString("creator:pw".getBytes(StandardCharsets.UTF_8)), calls.get(0));
			assertEquals("1.0", ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = 5550 AND FIELD_ID = 312").getRow().getString("value"));
			// Twelve templates are made, all for 5551, the Event Super Administrators group of
			// 5550.
			assertEquals(12, ctx.prepareStatement("SELECT COUNT(*) AS N FROM PPS_CQ_TEMPLATES WHERE ACCOUNT_ID = 5550 AND PRINCIPAL_ID = 5551")
					.getRow().getLong("n"));

			// A "failed" answer gives RequestError even though the HTTP status is 200.
			assertInstanceOf(StatusException.CQServerError.RequestError.class,
					dispatch(ctx, "create-or-update-microsite", "account-id", "5560").getStatus());
		} finally {
			ConfigProperty.cqAuthorServerURL = author;
			ConfigProperty.cqPublishServerURL = publish;
			cq.stop(0);
			ctx.close();
		}
	}
}
