package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.owasp.csrfguard.CsrfGuard;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AccessKeyManager;

/**
 * The HTML console as feature.xml under app/apps defines it: a page renders its actions' results
 * through its XSL view with localized messages, and a logged-in user's console request needs the
 * CSRF token tied to the user's cookies (not the cloud storage status page); a mapped URL redirects
 * and the rsync feature has its handler.
 */
class HTMLHandlerTest {

	private static final long USER = 21001;

	/** The response a request got: its body, redirect and cookies. */
	private static class Answer {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final Map<String, String> cookies = new HashMap<String, String>();
		String redirect;

		String html() {
			return body.toString(StandardCharsets.UTF_8);
		}
	}

	private static String session;
	private static Cookie[] cookies;

	/** Loads app/apps as the server does and gives user 21001 a browser session with its CSRF cookie. */
	@BeforeAll
	static void loadConsole() throws Exception {
		TestDatabase.account();
		TestDatabase.login(USER).close();
		String base = ConfigProperty.basePath;
		ConfigProperty.basePath = Path.of("app").toAbsolutePath() + "/";
		try {
			HTMLHandler.initialize();
		} finally {
			ConfigProperty.basePath = base;
		}
		Properties csrfGuard = new Properties();
		csrfGuard.load(HTMLHandlerTest.class.getResourceAsStream("/Owasp.CsrfGuard.properties"));
		CsrfGuard.load(csrfGuard);
		session = ConfigProperty.dbPrefix + "breezcsrf" + USER;
		Context ctx = new Context("csrf");
		try {
			ctx.prepareStatement("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, date_created, disabled) VALUES ("
					+ (USER + 1) + ", " + USER + ", '" + session + "', CURRENT_TIMESTAMP, DATEADD(hour, 1, CURRENT_TIMESTAMP))").executeUpdates();
		} finally {
			ctx.close();
		}
		// an unprotected page hands out the CSRF cookie
		Answer first = serve("GET", "/", new HashMap<String, String[]>(), new Cookie("BREEZESESSION", session));
		cookies = new Cookie[] { new Cookie("BREEZESESSION", session), new Cookie("BreezeCCookie", first.cookies.get("BreezeCCookie")) };
	}

	@Test
	void rendersConsolePage() throws Exception {
		String token = CSRFProtection.generateCSRFToken(cookies[1].getValue(), session);
		Answer page = serve("GET", "/system", Map.of("OWASP_CSRFTOKEN", new String[] { token }), cookies);
		// common-info's user and token; "Status" and "Save" from lang/en.xml
		assertTrue(page.html().contains("<p>Status: ok</p>"), page.html());
		assertTrue(page.html().contains("<p>User " + USER + " (user" + USER + "@example.com)</p>"), page.html());
		assertTrue(page.html().contains("<input type=\"hidden\" name=\"OWASP_CSRFTOKEN\" value=\"" + token + "\">"), page.html());
		assertTrue(page.html().contains("<input type=\"submit\" value=\"Save\">"), page.html());
	}

	@Test
	void refusesConsoleUpdateWithoutCsrfToken() throws Exception {
		Answer refused = serve("POST", "/system/preferences", update(null), cookies);
		assertEquals("/", refused.redirect);
		assertNull(lang());

		Answer accepted = serve("POST", "/system/preferences", update(CSRFProtection.generateCSRFToken(cookies[1].getValue(), session)), cookies);
		assertNull(accepted.redirect);
		assertTrue(accepted.html().contains("<p>Status: ok</p>"), accepted.html());
		assertEquals(2L, lang());
	}

	@Test
	void servesThePagesAndHandlersOthersReach() throws Exception {
		// the status page the cloud storage answer redirects to carries no token
		Answer status = serve("GET", CloudStorResponseHandler.CLOUD_STOR_STATUS_PAGE, Map.of("status-code", new String[] { "ok" }), cookies);
		assertNull(status.redirect);
		assertTrue(status.html().contains("<p>Status: ok</p>"), status.html());
		// the login URL the code names is mapped to the console on the admin host; the rsync feature has its handler
		Answer login = serve("GET", "/system/login", new HashMap<String, String[]>());
		assertEquals(ConfigProperty.adminProtocol + ConfigProperty.adminHost + "/system?domain=localhost", login.redirect);
		assertTrue(BaseServlet.getHandler("/api/rsync") instanceof RsyncHandler);
	}

	@Test
	void apiActionUpdateByGetPassesWithItsCsrfToken() throws Exception {
		ActionDispatcher.install(AccessKeyManager.class.getName());
		Map<String, String[]> params = new HashMap<String, String[]>(Map.of("api-action", new String[] { "accesskey-update" },
				"acl-id", new String[] { String.valueOf(USER) }, "action", new String[] { "view" }));
		Context ctx = new Context("/api/xml", session, null, "127.0.0.1", "http", "GET", null, null, false, null, null, 0);
		try {
			assertFalse(CSRFProtection.isTokenVerified(request("GET", "/api/xml", params, cookies), ctx, response(new Answer())));
			params.put("OWASP_CSRFTOKEN", new String[] { CSRFProtection.generateCSRFToken(cookies[1].getValue(), session) });
			assertTrue(CSRFProtection.isTokenVerified(request("GET", "/api/xml", params, cookies), ctx, response(new Answer())));
		} finally {
			ctx.close();
		}
	}

	@Test
	void apiXmlBodyReachesTheActionAfterTheCsrfCheckReadsItsToken() throws Exception {
		XMLHandler.initialize();
		// the action in the URL, the token only in the body's root element
		String xml = "<params OWASP_CSRFTOKEN=\"" + CSRFProtection.generateCSRFToken(cookies[1].getValue(), session)
				+ "\"><param name=\"action\">acl-preference-update</param><param name=\"acl-id\">" + USER
				+ "</param><param name=\"lang\">de</param></params>";
		Answer answer = new Answer();
		try {
			new BaseServlet().service(request("POST", "/api/xml", new HashMap<String, String[]>(Map.of("action",
					new String[] { "acl-preference-update" })), cookies, xml), response(answer));
			assertTrue(answer.html().contains("<status code=\"ok\"/>"), answer.html());
			assertEquals(3L, lang());
		} finally {
			Context ctx = new Context("csrf");
			try {
				ctx.prepareStatement("DELETE FROM pps_acl_preferences WHERE acl_id = " + USER).executeUpdates();
			} finally {
				ctx.close();
			}
		}
	}

	private static Answer serve(String method, String uri, Map<String, String[]> params, Cookie... cookies) throws Exception {
		Answer answer = new Answer();
		new BaseServlet().service(request(method, uri, new HashMap<String, String[]>(params), cookies), response(answer));
		return answer;
	}

	private static Map<String, String[]> update(String token) {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("acl-id", new String[] { String.valueOf(USER) });
		params.put("lang", new String[] { "fr" });
		if (null != token) {
			params.put("OWASP_CSRFTOKEN", new String[] { token });
		}
		return params;
	}

	/** The user's stored language (2 is French), or null while the user has no preferences row. */
	private static Long lang() throws Exception {
		Context ctx = new Context("csrf");
		try {
			return ctx.prepareStatement("SELECT lang FROM pps_acl_preferences WHERE acl_id = " + USER).getRow().getLong("lang");
		} catch (StatusException.NoData e) {
			return null;
		} finally {
			ctx.close();
		}
	}

	private static HttpServletRequest request(String method, String uri, Map<String, String[]> params, Cookie[] cookies) {
		return request(method, uri, params, cookies, null);
	}

	/** The request, with xml (or null) as its text/xml body. */
	private static HttpServletRequest request(String method, String uri, Map<String, String[]> params, Cookie[] cookies, String xml) {
		ByteArrayInputStream in = new ByteArrayInputStream(null == xml ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
		ServletInputStream body = new ServletInputStream() {
			public int read() { return in.read(); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		return (HttpServletRequest) Proxy.newProxyInstance(HTMLHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter":
				return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
			case "getParameterValues":
				return params.get(a[0]);
			case "getParameterMap":
				return params;
			case "getParameterNames":
				return Collections.enumeration(params.keySet());
			case "getCookies":
				return cookies;
			case "getContentType":
				return null == xml ? null : "text/xml";
			case "getInputStream":
				return body;
			case "getHeader":
				return "host".equals(a[0]) ? "localhost" : null;
			case "getServerName":
			case "getLocalAddr":
				return "localhost";
			case "getRemoteAddr":
				return "127.0.0.1";
			case "getScheme":
				return "http";
			case "getMethod":
				return method;
			case "getRequestURI":
				return uri;
			case "getRequestURL":
				return new StringBuffer("http://localhost" + uri);
			case "getServerPort":
			case "getLocalPort":
				return 80;
			default:
				return m.getReturnType() == int.class ? Integer.valueOf(-1) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	private static HttpServletResponse response(Answer answer) {
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { answer.body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(HTMLHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getOutputStream":
				return out;
			case "getWriter":
				return new PrintWriter(out, true);
			case "getCharacterEncoding":
				return "UTF-8";
			case "sendRedirect":
				answer.redirect = (String) a[0];
				return null;
			case "addCookie":
				answer.cookies.put(((Cookie) a[0]).getName(), ((Cookie) a[0]).getValue());
				return null;
			default:
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}
}
