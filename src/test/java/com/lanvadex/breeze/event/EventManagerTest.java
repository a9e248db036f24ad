package com.lanvadex.breeze.event;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.breeze.model.Sco;

/** An event made, set up and listed by its manager in the account's events folder, then registered for by visitors who answer its required question. */
class EventManagerTest {

	/**
	 * A request context for /api/xml with a new session cookie of its own, apart from the
	 * manager's login.
	 */
	private static Context visitor() {
		return new Context("/api/xml", BaseServlet.generateSessionCookie(), "localhost", "127.0.0.1", "http", "POST", null, null, false, null, null, 0);
	}

	/** The status that event-register answers, as /api/xml writes it. */
	private static String register(String event, String login, String... answer) throws Exception {
		Context ctx = visitor();
		try {
			// Fixed registrant details; password and password-verify carry the same value.
			String[] params = { "sco-id", event, "login", login, "first-name", "Ada", "last-name", "Lovelace", "password", "Secret#2024",
					"password-verify", "Secret#2024" };
			// An answer is an interaction id followed by a response. It fills four extra slots at
			// the end, so 12 entries become 16.
			if (answer.length > 0) {
				params = java.util.Arrays.copyOf(params, params.length + 4);
				System.arraycopy(new String[] { "interaction-id", answer[0], "response", answer[1] }, 0, params, params.length - 4, 4);
			}
			ActionResponse.Status status = dispatch(ctx, "event-register", params).getStatus();
			// A failed status gives its message, which is the status XML compared below.
			return status == ActionResponse.OK ? "ok" : ((Exception) status).getMessage();
		} finally {
			ctx.close();
		}
	}

	@Test
	void eventIsMadeAndVisitorsRegister() throws Exception {
		TestDatabase.account();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.sco.ScoManager");
		ActionDispatcher.install("com.lanvadex.breeze.principal.PrincipalManager");
		ActionDispatcher.install(EventManager.class.getName());
		ActionDispatcher.install("com.lanvadex.breeze.sco.TrackingManager");
		Context ctx = new Context("event-test");
		Context manager = TestDatabase.login(9910);
		// The account's status is saved as a character code along with its expiry, so that finally
		// can put both back.
		Row account = ctx.prepareStatement("SELECT ASCII(status) AS status_code, date_expired FROM pps_accounts WHERE account_id = 7").getRow();
		try {
			// the account as a licensed server has it, so that registrants can log in
			ctx.prepareStatement("UPDATE pps_accounts SET status = 'A', date_expired = DATEADD(year, 1, CURRENT_TIMESTAMP) WHERE account_id = 7").executeUpdates();
			ctx.beginTrans();
			// The helper makes folder 9900, and the pps_trees row then names it account 7's tree.
			TestDatabase.tree(ctx, 9900L, "Events");
			ctx.commitTrans();
			ctx.prepareStatement("INSERT INTO pps_trees (tree_id, account_id, type, name) VALUES (9900, 7, 9, 'Events')").executeUpdates();
			// the event manager (9910), who owns what they make
			ctx.prepareStatement("INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (9900, 9910, 4)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (9910, 1, 'manager@example.com')").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (9910, 1, 25)").executeUpdates();

			// The content item made first becomes the event's source-sco-id.
			String deck = ((Row) dispatch(manager, "sco-update", "folder-id", "9900", "type", "content", "name", "Launch deck").getResponse("sco")).getString(Sco.ID);
			Row event = (Row) dispatch(manager, "sco-update", "folder-id", "9900", "type", "event", "name", "Product launch", "source-sco-id", deck,
					"date-begin", "2099-01-10T10:00", "date-end", "2099-01-10T12:00").getResponse("sco");
			String id = event.getString(Sco.ID);
			// the event's registration group, as the event wizard makes it
			assertEquals(ActionResponse.OK, dispatch(manager, "sco-principal-update", "sco-id", id, "name", "Product launch", "login", "Product launch",
					"type", "event-group", "has-children", "true", "account-id", "7").getStatus());
			// A registration limit of 0 is refused.
			assertEquals("invalid", dispatch(manager, "event-details-update", "event-id", id, "registration-limit", "0").getStatus().getCode());
			// the details leave the flags and the status out: they read as their defaults
			assertEquals(ActionResponse.OK, dispatch(manager, "event-details-update", "event-id", id, "speaker-name", "Grace Hopper",
					"event-category", "live", "registration-type", "advance", "is-registration-limit-enabled", "true", "registration-limit", "1",
					"threshold-reg-limit-pct", "0").getStatus());
			Row details = (Row) dispatch(manager, "event-details-info", "event-id", id).getResponse("event-details");
			assertEquals("Grace Hopper", details.getString("speaker-name"));
			assertEquals(1, details.getLong("registration-limit"));
			Rows shared = (Rows) dispatch(manager, "get-my-and-shared-events").getResponse("shared-events");
			assertEquals("Product launch", shared.iterator().next().getString(Sco.NAME));

			// the event's registration questions, both on the event's current asset, open to every visitor without approval
			Row company = (Row) dispatch(manager, "asset-interaction-update", "sco-id", id, "asset-type", "output", "name", "company",
					"interaction-type", "fill-in", "description", "Company", "is-required", "true").getResponse("asset-interaction");
			Row role = (Row) dispatch(manager, "asset-interaction-update", "sco-id", id, "asset-type", "output", "name", "role",
					"interaction-type", "fill-in", "description", "Role").getResponse("asset-interaction");
			// Both questions land on the same asset, the event's current one.
			assertEquals(company.getString("asset-id"), role.getString("asset-id"));
			ctx.prepareStatement("INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (" + id + ", -10, 16), (" + id + ", -12, 2)").executeUpdates();
			Rows listed = (Rows) dispatch(manager, "event-list").getResponse("event-list");
			assertEquals(id, listed.iterator().next().getString(Sco.ID));

			// Registering without answering the required question reports interaction-id as
			// missing.
			assertEquals("<status code=\"invalid\"><invalid field=\"interaction-id\" type=\"string\" subcode=\"missing\"/></status>", register(id, "ada.launch@example.com"));
			String question = company.getString("interaction-id");
			// Only the required company question is answered; role is optional.
			assertEquals("ok", register(id, "ada.launch@example.com", question, "Analytical Engines Ltd"));
			// A registration shows as an ACL entry on the event, a transcript for it, and a detail
			// row holding the answer.
			Row registrant = ctx.prepareStatement("SELECT p.principal_id, p.name, e.permission_id, d.response FROM pps_principals p "
					+ "JOIN pps_acl_entries e ON e.principal_id = p.principal_id AND e.acl_id = " + id
					+ " JOIN pps_transcripts t ON t.principal_id = p.principal_id AND t.sco_id = " + id
					+ " JOIN pps_transcript_details d ON d.transcript_id = t.transcript_id WHERE p.login = 'ada.launch@example.com'").getRow();
			assertEquals("Ada Lovelace", registrant.getString("name"));
			assertEquals(2, registrant.getLong("permission-id"));
			assertEquals("Analytical Engines Ltd", registrant.getString("response"));
			// The same login cannot register twice.
			assertEquals("<status code=\"invalid\"><invalid field=\"already-registered\" type=\"string\" subcode=\"not-allowed\"/></status>", register(id, "ada.launch@example.com", question, "Again"));
			// With the limit of 1 already reached, a second visitor gets limit-reached.
			assertEquals("<status code=\"no-access\" subcode=\"limit-reached\"/>", register(id, "bob.launch@example.com", question, "Babbage & Co"));
			// the owner was told once, when the first registrant reached the limit
			Rows mails = ctx.prepareStatement("SELECT body FROM pps_actions WHERE template_id IS NOT NULL AND target_acl_id = " + id).getRows();
			assertEquals(1, mails.rowCount());
			// The count in the body is the limit, 1.
			assertEquals("1 users have registered, the registration limit of the event.", mails.iterator().next().getString("body"));
		} finally {
			// A null expiry is written as NULL, so in that case the statement has only the status
			// placeholder.
			Statement restore = ctx.prepareStatement("UPDATE pps_accounts SET status = ?, date_expired = " + (account.isNull("date-expired") ? "NULL" : "?")
					+ " WHERE account_id = 7");
			// Turns the saved character code back into the one-character status.
			restore.setString(1, String.valueOf((char) account.getLong("status-code")));
			if (!account.isNull("date-expired")) {
				restore.setDate(2, account.getDate("date-expired"));
			}
			restore.executeUpdates();
			manager.close();
			ctx.close();
		}
	}
}
