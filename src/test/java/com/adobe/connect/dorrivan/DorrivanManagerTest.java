package com.adobe.connect.dorrivan;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.sun.net.httpserver.HttpServer;

/**
 * An account's own web-analytics company linked with event-analytics-add (the service's JSON API is
 * a local stand-in that checks each call's WSSE signature): the company's endpoint and its existing
 * report suite and tracking server are stored; an event's chat report is then queued, fetched and
 * counted; credentials the service refuses mark the account expired.
 */
class DorrivanManagerTest {

	@Test
	void linksCompanyAndReportsChat() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(DorrivanManager.class.getName());
		List<String> calls = new ArrayList<String>();
		// The secret sits in a one-element array so the handler lambda sees a later change;
		// changing it makes every signature the account sends fail.
		String[] secret = { "secret5790" };
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:";
		api.createContext("/", exchange -> {
			// The handler expects the query to be exactly "method=" followed by the API method
			// name.
			String method = exchange.getRequestURI().getQuery().substring("method=".length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			calls.add(exchange.getRequestURI().getPath() + " " + method + " " + body);
			Matcher m = Pattern.compile("Username=\"(.*)\", PasswordDigest=\"(.*)\", Nonce=\"(.*)\", Created=\"(.*)\"")
					.matcher(exchange.getRequestHeaders().getFirst("X-WSSE"));
			String reply;
			try {
				// The expected digest is Base64(SHA-1(nonce + Created + secret)), where the nonce
				// is first decoded from its Base64 form in the header.
				String nonce = new String(Base64.getDecoder().decode(m.find() ? m.group(3) : ""), StandardCharsets.UTF_8);
				String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
						.digest((nonce + m.group(4) + secret[0]).getBytes(StandardCharsets.UTF_8)));
				// A wrong user name or digest gets a 401 with no body, since -1 means no response
				// body.
				if (!"user5790".equals(m.group(1)) || !digest.equals(m.group(2))) {
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			switch (method) {
			case "Company.GetEndpoint":
				// The endpoint handed back points at this same server under /company5790, so every
				// later call must go there and not to /main.
				reply = "\"" + base + exchange.getLocalAddress().getPort() + "/company5790\"";
				break;
			case "Company.GetReportSuites":
				// Two suites are listed and the expected one is second, so the account must not
				// simply take the first.
				reply = "{\"report_suites\":[{\"rsid\":\"other5790\"},{\"rsid\":\"co5790adobeconnect\"}]}";
				break;
			case "Company.GetTrackingServer":
				reply = "{\"tracking_server\":\"track5790.example.com\",\"namespace\":\"ns5790\"}";
				break;
			case "Report.QueueRanked":
				reply = "{\"reportID\":5791}";
				break;
			default:
				// Report.GetReport, and any other method, gets a total of 5 split by name: "1" has
				// 3 and "2" has 2. That gives the public count of 3 and the total of 5.
				reply = "{\"status\":\"done\",\"report\":{\"data\":[{\"name\":\"event\",\"counts\":[5],\"breakdown\":[{\"name\":\"1\",\"counts\":[3]},{\"name\":\"2\",\"counts\":[2]}]}]}}";
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		api.start();
		String main = ConfigProperty.siteCatalystMainEndpoint;
		// The main endpoint is pointed at this server. The finally block puts the configured value
		// back for other tests.
		ConfigProperty.siteCatalystMainEndpoint = base + api.getAddress().getPort() + "/main";
		Context ctx = new Context("dorrivan-test");
		try {
			String added = xml(ctx, "event-analytics-add", "account-id", "7", "analytics", "custom", "userName", "user5790", "sharedSecret", "secret5790",
					"companyName", "Company 5790");
			String endpoint = base + api.getAddress().getPort() + "/company5790";
			assertTrue(added.contains("<TestResult account-id=\"7\" adobe-provided=\"0\" is-in-use=\"1\"><report-suite-id>co5790adobeconnect</report-suite-id>"
					+ "<visitor-namespace>ns5790</visitor-namespace><tracking-server>track5790.example.com</tracking-server><endpoint>" + endpoint
					+ "</endpoint><company-name>Company 5790</company-name><user-name>user5790</user-name><account-status>active</account-status>"), added);
			// The order matters: the endpoint comes from /main, then the suites and tracking
			// server come from the company endpoint, and the tracking server is asked for the
			// chosen suite.
			assertEquals(List.of("/main Company.GetEndpoint {\"company\":\"Company 5790\"}", "/company5790 Company.GetReportSuites {}",
					"/company5790 Company.GetTrackingServer {\"rsid\":\"co5790adobeconnect\"}"), calls);
			// the secret is kept encrypted
			assertTrue(!"secret5790".equals(ctx.prepareStatement("SELECT shared_secret FROM pps_dorrivan_account WHERE account_id = 7").getRow().getString("shared-secret")));

			// an event's chat messages, public (type 1) and private (2), over the event's days
			ctx.prepareStatement("INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (5792, 7)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, url_path, date_begin, date_end, date_created, version) VALUES "
					+ "(5792, 7, 7, 'Launch 5792', 3, '/launch5792/', '2030-01-10 10:00:00', '2030-01-10 12:00:00', '2030-01-01 09:00:00', 1)").executeUpdates();
			calls.clear();
			assertTrue(xml(ctx, "dorrivan-in-meeting-chat-report", "sco-id", "5792").contains("<Chat><PublicChatCount>3</PublicChatCount><TotalChatCount>5</TotalChatCount></Chat>"));
			// Four calls are made: queue, fetch by the queued reportID 5791, and two more. The
			// third of these asks for the top 5 of eVar4.
			assertEquals(4, calls.size());
			assertTrue(calls.get(0).startsWith("/company5790 Report.QueueRanked {\"reportDescription\":"), calls.get(0));
			// The event runs on 2030-01-10, and the range asked for is one day either side:
			// 2030-01-09 to 2030-01-11.
			assertTrue(calls.get(0).contains("\"dateTo\":\"2030-01-11\"") && calls.get(0).contains("\"dateFrom\":\"2030-01-09\"")
					&& calls.get(0).contains("\"reportSuiteID\":\"co5790adobeconnect\""), calls.get(0));
			assertEquals("/company5790 Report.GetReport {\"reportID\":5791}", calls.get(1));
			assertTrue(calls.get(2).contains("{\"top\":5,\"id\":\"eVar4\"}"), calls.get(2));

			// credentials the service no longer takes
			secret[0] = "changed5790";
			// With the secret changed the service answers 401, which must give a password-expired
			// subcode and leave the stored status as expired.
			assertTrue(xml(ctx, "dorrivan-in-meeting-chat-report", "sco-id", "5792").contains("subcode=\"password-expired\""));
			assertEquals("expired", ctx.prepareStatement("SELECT account_status FROM pps_dorrivan_account WHERE account_id = 7").getRow().getString("account-status"));
		} finally {
			ConfigProperty.siteCatalystMainEndpoint = main;
			// The linked row is removed so a later run adds the company afresh.
			ctx.prepareStatement("DELETE FROM pps_dorrivan_account WHERE account_id = 7").executeUpdates();
			api.stop(0);
			ctx.close();
		}
	}
}
