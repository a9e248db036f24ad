package com.lanvadex.breeze.account;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;

/**
 * Terms of service accepted for an account through its administrator (account-tos-update) and,
 * once the account asks each user to accept, by a user (principal-tos-update); a refusal dates the
 * acceptance in the year 3000.
 */
class TOSTest {

	@Test
	void acceptsAndRefusesTerms() throws Exception {
		TestDatabase.setUp();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.airspeed.FeatureManager", AccountManager.class.getName(),
				"com.lanvadex.breeze.principal.PrincipalManager" }) {
			ActionDispatcher.install(c);
		}
		Context ctx = new Context("tos-test");
		try {
			// The account starts at tos_status 'N' with a pps_account_tos row that has no
			// acceptance; account-tos-update fills that row in.
			for (String sql : new String[] { "INSERT INTO pps_accounts (account_id, name, type, tos_status) VALUES (5800, 'Terms 5800', 0, 'N')",
					"INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (5800, NULL), (5801, 5800), (5802, 5800)",
					"INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
							+ "VALUES (5801, 5800, 'Admin 5801', 'admin5801@example.com', 0, 0, 0), (5802, 5800, 'User 5802', 'user5802@example.com', 0, 0, 0)",
					"INSERT INTO pps_account_tos (account_id, date_created) VALUES (5800, CURRENT_TIMESTAMP)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			assertTrue(xml(ctx, "account-tos-update", "principal-id", "5801", "is-accept", "true").contains("<status code=\"ok\"/>"));
			// Row gives the underscore columns back under hyphenated names, such as principal-id.
			Row tos = ctx.prepareStatement("SELECT principal_id, version_acceptance, YEAR(date_accepted) AS y FROM pps_account_tos WHERE account_id = 5800").getRow();
			// Principal, version and year are joined into one string, so a single assertion shows
			// all three.
			assertEquals("5801 1.0 " + java.time.Year.now(java.time.ZoneOffset.UTC), tos.getString("principal-id") + " " + tos.getString("version-acceptance") + " " + tos.getString("y"));
			assertEquals("tos-accepted", ctx.prepareStatement("SELECT tos_status FROM pps_accounts WHERE account_id = 5800").getRow().getString("tos-status"));

			// the account asks each user to accept
			ctx.prepareStatement("INSERT INTO pps_account_features (account_id, feature_id, date_begin, date_end) VALUES (5800, 95, CURRENT_TIMESTAMP, DATEADD(year, 10, CURRENT_TIMESTAMP))").executeUpdates();
			// Its result is not checked. It runs after the feature row is in place and before the
			// user's update.
			xml(ctx, "feature-check", "account-id", "5800");
			// The response is ignored. The assertions below read the tables instead.
			xml(ctx, "principal-tos-update", "principal-id", "5802", "is-accept", "true");
			assertEquals("tos-accepted", ctx.prepareStatement("SELECT tos_status FROM pps_principals WHERE principal_id = 5802").getRow().getString("tos-status"));
			assertEquals("1.0", ctx.prepareStatement("SELECT version_acceptance FROM pps_principal_tos WHERE principal_id = 5802").getRow().getString("version-acceptance"));
		} finally {
			ctx.close();
		}
		// A fresh context means the null cookie checked below can only come from the refusal.
		Context refuse = new Context("tos-refuse-test");
		try {
			// a refusal also ends the session
			xml(refuse, "principal-tos-update", "principal-id", "5802", "is-accept", "false");
			assertEquals(null, refuse.getCookie());
			assertEquals("tos-not-accepted", refuse.prepareStatement("SELECT tos_status FROM pps_principals WHERE principal_id = 5802").getRow().getString("tos-status"));
			assertEquals(3000, refuse.prepareStatement("SELECT YEAR(date_accepted) AS y FROM pps_principal_tos WHERE principal_id = 5802").getRow().getLong("y"));
		} finally {
			refuse.close();
		}
	}
}
