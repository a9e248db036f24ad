package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.sun.net.httpserver.HttpServer;

/**
 * Social/OAuth login: an OAuth identity provider made with idp-create and idp-field-update and
 * linked to an account; IDPHandler sends a visitor without a code to the provider's authorization
 * URL, trades a returned code for the user's profile at the provider's token service (a local
 * stand-in), makes and logs in that user, and sends a provider error to the error landing page.
 */
class IDPHandlerTest {

	/**
	 * The account's domain; every fake request reports it as its host, and the login, redirect and
	 * error URLs are built on it.
	 */
	private static final String HOST = "idp5540.example.test";

	@Test
	void logsInThroughOAuthProvider() throws Exception {
		TestDatabase.setUp();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.acl.AclManager");
		ActionDispatcher.install("com.lanvadex.breeze.principal.PrincipalManager");
		ActionDispatcher.install("com.adobe.connect.idp.IDPManager");
		IDPHandler.initialize();

		List<String> tokenRequests = new ArrayList<String>();
		List<String> tokenQueries = new ArrayList<String>();
		// Port 0 lets the system pick a free port, so the real port is read back after start.
		HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/token", exchange -> {
			// The body is URL-decoded before it is kept, so the check below can match plain
			// "client_secret=csecret&code=c0de&...".
			tokenRequests.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// getRawQuery gives null when the URL has no query, which the null check below relies
			// on.
			tokenQueries.add(exchange.getRequestURI().getRawQuery());
			// The first and last names make the expected user name "Ann Lee", and the email is the
			// expected login.
			byte[] body = "{\"access_token\":\"tok\",\"expires_in\":3600,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\"}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing ends the exchange; without it the handler's token call would wait for more
			// response.
			exchange.close();
		});
		provider.start();
		String root = "http://127.0.0.1:" + provider.getAddress().getPort();
		Context ctx = new Context("idp-test");
		try {
			ctx.prepareStatement("INSERT INTO PPS_ACCOUNTS (ACCOUNT_ID, NAME, TYPE, DOMAIN_NAME, DATE_CREATED, DATE_EXPIRED, STATUS, ZONE_ID) "
					+ "VALUES (5540, 'IDP Account', 1, '" + HOST + "', CURRENT_TIMESTAMP, DATEADD(year, 1, CURRENT_TIMESTAMP), 'A', 0)").executeUpdates();
			ctx.prepareStatement("INSERT INTO PPS_PRINCIPALS (PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY) "
					+ "VALUES (5541, 5540, 'Everyone', 15, 1, 1)").executeUpdates();
			// users are made on first login: the feature "auto-provision disabled" is off for the account
			ctx.prepareStatement("INSERT INTO PPS_ACCOUNT_FEATURES (ACCOUNT_ID, FEATURE_ID, DATE_BEGIN) VALUES (5540, 96, DATEADD(day, -1, CURRENT_TIMESTAMP))").executeUpdates();
			ctx.beginTrans();
			TestDatabase.preferences(ctx, 5540L);
			ctx.commitTrans();

			Map<String, String[]> create = new HashMap<String, String[]>();
			create.put("field-id", new String[] { "idp-name" });
			create.put("value", new String[] { "oauth5540" });
			ActionResponse created = new ActionResponse();
			ctx.dispatch("idp-create", new ActionRequest(create, ctx), created, false);
			assertEquals(ActionResponse.OK, created.getStatus());
			// Finds the new provider's id from the field row that holds the name value just given
			// to idp-create.
			String idp = ctx.prepareStatement("SELECT IDP_ID FROM PPS_IDP_FIELDS WHERE FIELD_ID = 278 AND VALUE = 'oauth5540'").getRow().getString("idp-id");
			String[][] fields = { { "idp-type", "oauth" }, { "oauth-domain-url", "127.0.0.1" }, { "oauth-consumer-key", "cid" },
					{ "oauth-consumer-secret", "csecret" }, { "oauth-scope", "email" }, { "oauth-is-idp-end-provider", "true" }, { "oauth-authorization-url", root + "/authorize" },
					{ "oauth-accesstoken-url", root + "/token" }, { "oauth-error-landing-page", "http://" + HOST + "/error.html" } };
			// idp-field-update takes parallel arrays: entry i of idp-id, field-id and value
			// together make one update, so all three have fields.length entries.
			Map<String, String[]> update = new HashMap<String, String[]>();
			update.put("idp-id", new String[fields.length]);
			update.put("field-id", new String[fields.length]);
			update.put("value", new String[fields.length]);
			for (int i = 0; i < fields.length; i++) {
				update.get("idp-id")[i] = idp;
				update.get("field-id")[i] = fields[i][0];
				update.get("value")[i] = fields[i][1];
			}
			ActionResponse updated = new ActionResponse();
			ctx.dispatch("idp-field-update", new ActionRequest(update, ctx), updated, false);
			assertEquals(ActionResponse.OK, updated.getStatus());
			// Links the provider to ACL 5540, the same id as the account.
			ctx.prepareStatement("INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) VALUES (5540, 277, '" + idp + "')").executeUpdates();
		} finally {
			// Closed before the requests because each get builds its own Context.
			ctx.close();
		}

		// redirect_uri is the form-encoded login URL, for example
		// "http%3A%2F%2Fidp5540.example.test%2Fsystem%2Flogin".
		String back = URLEncoder.encode("http://" + HOST + "/system/login", "utf-8");
		// Without a code, the visitor goes to the authorization URL with the parameters in exactly
		// this order.
		assertEquals(root + "/authorize?client_id=cid&response_type=code&display=page&redirect_uri=" + back + "&scope=email", get(Map.of()));
		// With a code, the handler trades it at /token and returns the visitor to the login page.
		assertEquals("http://" + HOST + "/system/login", get(Map.of("code", "c0de")));
		assertTrue(tokenRequests.get(0).contains("client_secret=csecret&code=c0de&grant_type=authorization_code"), tokenRequests.get(0));
		// the secret and the code go in the token request's body only, not in its URL
		assertEquals(null, tokenQueries.get(0));
		ctx = new Context("idp-test");
		try {
			// The inner join needs at least one session row, and a count of 1 shows the one login
			// made one session.
			Row user = ctx.prepareStatement("SELECT P.NAME, COUNT(S.SESSION_ID) AS SESSIONS FROM PPS_PRINCIPALS P JOIN PPS_USER_SESSIONS S "
					+ "ON S.USER_ID = P.PRINCIPAL_ID WHERE P.LOGIN = 'ann@example.com' AND P.ACCOUNT_ID = 5540 GROUP BY P.NAME").getRow();
			assertEquals("Ann Lee", user.getString("name"));
			assertEquals(1, user.getLong("sessions"));
		} finally {
			ctx.close();
			// The error case below runs after this, so it must not need the token service.
			provider.stop(0);
		}
		// Map.of gives no iteration order, so the query string holds only one of the two entries;
		// the expected URL has both, in this order.
		assertEquals("http://" + HOST + "/error.html?error=access_denied&error_description=no", get(Map.of("error", "access_denied", "error_description", "no")));
	}

	/** The provider's browser redirect back to /system/login with the given parameters; returns where the handler redirects. */
	private static String get(Map<String, String> params) throws Exception {
		// A one-element array lets the lambda record the redirect target.
		String[] redirect = { null };
		String query = params.isEmpty() ? null : params.keySet().iterator().next() + "=" + params.values().iterator().next();
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(IDPHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return params.get(a[0]);
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getQueryString":
						return query;
					case "getHeader":
						return "host".equals(a[0]) ? HOST : null;
					case "getServerName":
						return HOST;
					case "getServerPort":
						return 80;
					case "getScheme":
						return "http";
					case "getMethod":
						return "GET";
					case "getRequestURI":
						return "/system/login";
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						// A proxy answering null for a primitive return type throws
						// NullPointerException, so int and boolean methods get 0 and false.
						return m.getReturnType() == int.class ? Integer.valueOf(0) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(IDPHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendRedirect".equals(m.getName())) {
						redirect[0] = (String) a[0];
					}
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		Context ctx = new Context(query, BaseServlet.getOrCreateSession(req, true), HOST, "127.0.0.1", "http://" + HOST, "GET",
				null, null, false, HOST, null, 80);
		try {
			IDPHandler.getInstance().service(ctx, req, resp);
		} finally {
			ctx.close();
		}
		return redirect[0];
	}
}
