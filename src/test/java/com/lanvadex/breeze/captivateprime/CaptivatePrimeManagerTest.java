package com.lanvadex.breeze.captivateprime;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;

/** An account linked to its learning service account with update-linked-account and read back with linked-account-info. */
class CaptivatePrimeManagerTest {

	@Test
	void linksLearningAccount() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(CaptivatePrimeManager.class.getName());
		Context ctx = new Context("captivate-test");
		try {
			// The ACL row 5780 goes in first, and the account row reuses its id.
			ctx.prepareStatement("INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (5780, NULL)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_accounts (account_id, name, type) VALUES (5780, 'Learning 5780', 0)").executeUpdates();
			// Before any update, both the name and the URL answer "No record exists".
			assertTrue(xml(ctx, "linked-account-info", "account-id", "5780").contains("<LinkedAccntName><Error>No record exists</Error></LinkedAccntName>"
					+ "<LinkedAccntURL><Error>No record exists</Error></LinkedAccntURL>"));
			// Both values carry surrounding spaces; the read-back below expects them trimmed.
			xml(ctx, "update-linked-account", "account-id", "5780", "account-url", " https://learn5780.example.com/acct/5780 ", "account-name", " Learning hub ");
			// Two field rows are written for this ACL, one for each value stored.
			assertEquals(2, ctx.prepareStatement("SELECT * FROM pps_acl_fields WHERE acl_id = 5780").getRows().rowCount());
			assertTrue(xml(ctx, "linked-account-info", "account-id", "5780").contains("<LinkedAccntName><AccntName>Learning hub</AccntName></LinkedAccntName>"
					+ "<LinkedAccntURL><URL>https://learn5780.example.com/acct/5780</URL></LinkedAccntURL>"));
			// a blank name keeps the old one; a URL that is none is refused
			xml(ctx, "update-linked-account", "account-id", "5780", "account-url", "https://learn5781.example.com/", "account-name", "  ");
			assertTrue(xml(ctx, "linked-account-info", "account-id", "5780").contains("<AccntName>Learning hub</AccntName></LinkedAccntName>"
					+ "<LinkedAccntURL><URL>https://learn5781.example.com/</URL>"));
			// A value with no scheme throws MalformedURLException out of the dispatch rather than
			// giving a status.
			assertThrows(MalformedURLException.class, () -> xml(ctx, "update-linked-account", "account-id", "5780", "account-url", "learn5780 example"));
		} finally {
			ctx.close();
		}
	}
}
