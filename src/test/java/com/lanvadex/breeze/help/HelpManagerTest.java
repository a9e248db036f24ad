package com.lanvadex.breeze.help;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.sun.net.httpserver.HttpServer;

/**
 * helpmap-update reads each language's help map (name, URL and link text, tab separated) from the
 * help site (a local stand-in here) into the table; helpmap-links-info and helpmap-info give the
 * links back with the help domains.
 */
class HelpManagerTest {

	@Test
	void loadsHelpMapFromHelpSite() throws Exception {
		TestDatabase.setUp();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(HelpManager.class.getName());
		List<String> calls = new ArrayList<String>();
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/help", exchange -> {
			calls.add(exchange.getRequestURI().getPath());
			// Each line is a name, a URL and link text, separated by tabs.
			byte[] body = ("meeting_5750\thttps://help5750.example.com/en/meeting.html\tMeetings\n"
					+ "AH_HOME\thttps://docs5750.example.com/en/home.html\tHelp home\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		String url = ConfigProperty.connectHelpmapURL;
		// [LOC] is replaced by the language code, so English fetches /help/en/helpmap.txt.
		ConfigProperty.connectHelpmapURL = "http://127.0.0.1:" + site.getAddress().getPort() + "/help/[LOC]/helpmap.txt";
		Context ctx = new Context("help-test");
		try {
			assertTrue(xml(ctx, "helpmap-update").contains("<status code=\"ok\"/>"));
			// Only English is set up, so exactly one map is fetched.
			assertEquals(List.of("/help/en/helpmap.txt"), calls);
			assertEquals(2, ctx.prepareStatement("SELECT * FROM pps_helpmap WHERE helpmap_name IN ('meeting_5750', 'AH_HOME')").getRows().rowCount());
			String links = xml(ctx, "helpmap-links-info", "lang", "en");
			assertTrue(links.contains("<helpmap-name>AH_HOME</helpmap-name><helpmap-url>https://docs5750.example.com/en/home.html</helpmap-url><comments>Help home</comments>"), links);
			String info = xml(ctx, "helpmap-info", "lang", "en", "name", "meeting_5750");
			assertTrue(info.contains("<helpmap-name>meeting_5750</helpmap-name><helpmap-url>https://help5750.example.com/en/meeting.html</helpmap-url>"), info);
			// 24 is the length of "<help-map-domain-string>", so the substring starts right after
			// the tag.
			String domains = info.substring(info.indexOf("<help-map-domain-string>") + 24, info.indexOf("</help-map-domain-string>"));
			// The domains are compared as sets because their order is not fixed. Set.of also
			// throws if a domain appears twice.
			assertEquals(Set.of("help5750.example.com", "docs5750.example.com"), Set.of(domains.split(",")));
			// An unknown name, here one with angle brackets, is an illegal value.
			assertTrue(xml(ctx, "helpmap-info", "lang", "en", "name", "no such <name>")
					.contains("<invalid field=\"helpmap-name\" type=\"string\" subcode=\"illegal-value\"/>"));
		} finally {
			ConfigProperty.connectHelpmapURL = url;
			site.stop(0);
			ctx.close();
		}
	}
}
