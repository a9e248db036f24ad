package com.lanvadex.breeze.principal;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;

/** Login suspension, unique logins and opt-out, with the dispatchers installed in feature.xml's order. */
class LoginSuspensionHelperTest {

	/**
	 * Each test starts from the account and installs the same dispatchers, LDAPLoginManager after
	 * PrincipalManager.
	 */
	private static Context batch() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(PrincipalManager.class.getName());
		ActionDispatcher.install("com.lanvadex.breeze.ldap.auth.LDAPLoginManager");
		return new Context("principal-test");
	}

	/**
	 * Creates a user whose email equals its login and returns the principal-id parsed from the
	 * answer. The test fails if there is none.
	 */
	private static String user(Context ctx, String login) throws Exception {
		String xml = xml(ctx, "principal-update", "first-name", "Sam", "last-name", "Test", "login", login, "email", login,
				"password", "Secret-123", "type", "user", "has-children", "0");
		Matcher m = Pattern.compile("principal-id=\"(\\d+)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	@Test
	void wrongPasswordsSuspendTheUser() throws Exception {
		Context ctx = batch();
		// a visitor's session of account 7, as /api/xml?action=login has it before the login
		Context web = new Context("/_a7/api/xml", "cookie5901", "localhost", "127.0.0.1", "http", "POST", null, null, false, null, null, 0);
		// The limit is static, saved here and restored in finally.
		int attempts = ConfigProperty.loginAttemptsBeforeLockOut;
		try {
			ConfigProperty.isBruteForcePreventionEnabled = true;
			// With a limit of 2, the first wrong password answers no-data and the second suspends.
			// After that even the right password gets the suspension, whose param is the lock-out
			// period.
			ConfigProperty.loginAttemptsBeforeLockOut = 2;
			String id = user(ctx, "sam5901@example.com");
			assertTrue(xml(web, "login", "login", "sam5901@example.com", "password", "Wrong-1").contains("<status code=\"no-data\"/>"));
			String suspended = "<status code=\"invalid\" subcode=\"user-suspended\"><param value=\"" + ConfigProperty.userLockOutPeriod + "\"/></status>";
			assertTrue(xml(web, "login", "login", "sam5901@example.com", "password", "Wrong-2").contains(suspended));
			assertTrue(xml(web, "login", "login", "sam5901@example.com", "password", "Secret-123").contains(suspended));
			// The suspension is stored as an unlock_date in the future.
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_users WHERE user_id = " + id + " AND unlock_date > CURRENT_TIMESTAMP").getRows().rowCount());
		} finally {
			ConfigProperty.loginAttemptsBeforeLockOut = attempts;
			web.close();
			ctx.close();
		}
	}

	@Test
	void loginIsUniqueAmongActivePrincipals() throws Exception {
		Context ctx = batch();
		try {
			String first = user(ctx, "dup5902@example.com");
			// Logins compare without case, so "DUP5902@..." clashes with the user above and only
			// one row is stored.
			String dup = xml(ctx, "principal-update", "first-name", "Other", "last-name", "Test", "login", "DUP5902@example.com",
					"password", "Secret-123", "type", "user", "has-children", "0");
			assertTrue(dup.contains("<invalid field=\"login\" type=\"string\" subcode=\"duplicate\"/>"), dup);
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_principals WHERE login = 'dup5902@example.com'").getRows().rowCount());
			// a deleted principal's login may be taken again
			assertTrue(xml(ctx, "principals-delete", "principal-id", first).contains("<status code=\"ok\"/>"));
			user(ctx, "dup5902@example.com");
		} finally {
			ctx.close();
		}
	}

	@Test
	void optOutIsConfirmedWithTheMailedKey() throws Exception {
		Context ctx = batch();
		try {
			// the support contact that the configuration tool writes
			ctx.prepareStatement("MERGE INTO pps_config (section, name, value) KEY (section, name) VALUES ('main', 'config-support-admin-name', 'Support'), "
					+ "('main', 'config-support-email-address', 'support@example.com')").executeUpdates();
			String id = user(ctx, "opt5903@example.com");
			String requested = xml(ctx, "request-opt-out-status-change", "account-id", "7", "login", "opt5903@example.com", "opt-out", "true");
			assertTrue(requested.contains("<login>opt5903@example.com</login><requested-opt-out>true</requested-opt-out>"), requested);
			// 5903 is selected only so getId can read it as an event id, one for which the user
			// has no entry.
			Row row = ctx.prepareStatement("SELECT user_id, opt_out_key, 5903 AS event_id FROM pps_users WHERE user_id = " + id).getRow();
			String key = row.getString("opt-out-key");

			// A key other than the stored one is answered no-data.
			assertTrue(xml(ctx, "opt-out-status-change", "account-id", "7", "login", "opt5903@example.com", "opt-out", "true", "opt-out-key", "wrong")
					.contains("<status code=\"no-data\"/>"));
			// The key is the one the request stored in pps_users.opt_out_key.
			String changed = xml(ctx, "opt-out-status-change", "account-id", "7", "login", "opt5903@example.com", "opt-out", "true", "opt-out-key", key);
			assertTrue(changed.contains("<opt-out-status>true</opt-out-status>"), changed);
			// the stored preference now blocks role changes on an event where the user has no entry
			assertFalse(OptOutHelper.canAutoChangePrincipalRoleForEvent(ctx, row.getId("event-id"), row.getId("user-id"), "host"));
		} finally {
			ctx.close();
		}
	}
}
