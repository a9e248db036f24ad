package com.midano.pps.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;

/**
 * The load balancer's health page: before start-up it reports critical; once started it reports
 * the host's status as the database holds it (maintenance here) and the connection pools.
 */
class TestBuilderServletTest {

	/**
	 * The proxy answers only getWriter; every other method gives null, which for a primitive
	 * return type throws NullPointerException. The request passed to doGet is null.
	 */
	private static String[] get() throws Exception {
		StringWriter text = new StringWriter();
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(TestBuilderServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> "getWriter".equals(m.getName()) ? new PrintWriter(text, true) : null);
		new TestBuilderServlet().doGet(null, resp);
		// The page is split on any line break, so page[0] is the first line.
		return text.toString().split("\\R");
	}

	@Test
	void reportsHostStatus() throws Exception {
		TestDatabase.setUp();
		String[] starting = get();
		assertEquals("2", starting[0]);
		assertEquals("status-critical", starting[1]);

		Context ctx = new Context("testbuilder-test");
		String where = " WHERE HOST_ID = " + ConfigProperty.hostId.getDatabaseId();
		// The host's status is saved so the finally block can write it back.
		String status = ctx.prepareStatement("SELECT STATUS AS S FROM PPS_ENUM_DATA_HOSTS" + where).getRow().getString("s");
		try {
			ctx.prepareStatement("UPDATE PPS_ENUM_DATA_HOSTS SET STATUS = 'M'" + where).executeUpdates();
			Main.initialized = true;
			String[] page = get();
			assertEquals("3", page[0]);
			assertEquals("status-maintenance", page[1]);
			assertTrue(String.join("\n", page).contains("Report DB:"), String.join("\n", page));
		} finally {
			// The flag is reset so later code sees the server as not started.
			Main.initialized = false;
			ctx.prepareStatement("UPDATE PPS_ENUM_DATA_HOSTS SET STATUS = '" + status + "'" + where).executeUpdates();
			ctx.close();
		}
	}
}
