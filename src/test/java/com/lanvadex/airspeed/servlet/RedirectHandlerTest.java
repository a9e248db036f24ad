package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;

/**
 * A mapped URL (feature.xml map-url) redirects a secure page to the admin host with the visitor's
 * domain and query, and any other page to the same path on the visitor's host; the console's
 * Content-Security-Policy header is built from the settings as separate directives.
 */
class RedirectHandlerTest {

	/**
	 * Returns the sendRedirect target, or null when none is sent.
	 */
	private static String redirect(RedirectHandler h, String query) throws Exception {
		String[] sent = { null };
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(RedirectHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getQueryString".equals(m.getName()) ? query : null);
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(RedirectHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendRedirect".equals(m.getName())) {
						sent[0] = (String) a[0];
					}
					return null;
				});
		Context ctx = new Context("/old?" + query, "session5620", "acct5620.example.test", "127.0.0.1", "http://acct5620.example.test",
				"GET", null, null, false, "acct5620.example.test", null, 80);
		try {
			h.service(ctx, null, req, resp);
		} finally {
			ctx.close();
		}
		return sent[0];
	}

	@Test
	void redirectsMappedUrlsAndBuildsPolicy() throws Exception {
		TestDatabase.login(5620).close();
		// A secure page goes to the admin host with the visitor's domain first and the query after
		// it, still encoded ("%2Fhome").
		assertEquals(ConfigProperty.adminProtocol + ConfigProperty.adminHost + "/system/login?domain=acct5620.example.test&next=%2Fhome",
				redirect(new RedirectHandler("/system/login", true), "next=%2Fhome"));
		// Any other page keeps the visitor's host and adds the query to the mapped path.
		assertEquals("http://acct5620.example.test/admin/home?tab=1", redirect(new RedirectHandler("/admin/home", false), "tab=1"));

		ConfigProperty.contentSecurityPolicyFlag = 1;
		ConfigProperty.contentSecurityPolicyWhitelistedDomain = "a.example.test,b.example.test";
		ConfigProperty.enableContentSecurityPolicyScriptSource = true;
		try {
			List<String> directives = new ArrayList<String>();
			// Splitting on ";" and dropping blank pieces makes a trailing ";" or extra spaces
			// harmless; the order of the directives is still checked.
			for (String d : CSPHandler.getInstance().getCSPHeader().split(";")) {
				if (!d.isBlank()) {
					directives.add(d.trim());
				}
			}
			// The comma-separated whitelist becomes space-separated sources after the admin
			// origin, and the same list is used by all three source directives.
			String sources = "'self' 'unsafe-inline' 'unsafe-eval' 'wasm-eval' " + ConfigProperty.adminProtocol + ConfigProperty.adminHost
					+ " a.example.test b.example.test";
			assertEquals(List.of("default-src " + sources, "report-uri /csp/report", "script-src " + sources, "script-src-elem " + sources),
					directives);
		} finally {
			// Set back to off, empty and false rather than to the earlier values.
			ConfigProperty.contentSecurityPolicyFlag = 0;
			ConfigProperty.contentSecurityPolicyWhitelistedDomain = "";
			ConfigProperty.enableContentSecurityPolicyScriptSource = false;
		}
	}
}
