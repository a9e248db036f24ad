package com.lanvadex.breeze.acl;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;

/** Permissions, ACL fields, preferences and access keys set through their actions and read back. */
class PermissionManagerTest {

	@Test
	void setsPermissionsFieldsAndPreferences() throws Exception {
		TestDatabase.account();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", PermissionManager.class.getName(), AclManager.class.getName(),
				PreferenceManager.class.getName(), AccessKeyManager.class.getName() }) {
			ActionDispatcher.install(c);
		}
		// User 9601 gets the permission below and sets preferences on its own acl 9601.
		Context user = TestDatabase.login(9601);
		Context ctx = new Context("permission-test");
		try {
			// Acl 9600 and meeting sco 9600 share one id and are committed before any action reads
			// them.
			ctx.beginTrans();
			Acl acl = new Acl();
			acl.set(Acl.ID, 9600L);
			acl.set(Acl.PARENT_ID, 7L);
			ctx.update(acl);
			Sco meeting = new Sco();
			meeting.set(Sco.ID, 9600L);
			meeting.set(Sco.ACCOUNT_ID, 7L);
			meeting.set(Sco.TYPE, Sco.TYPE_MEETING);
			meeting.set(Sco.NAME, "Weekly sync");
			meeting.set(Sco.VERSION, 0L);
			ctx.update(meeting);
			ctx.commitTrans();

			assertTrue(xml(ctx, "permissions-update", "acl-id", "9600", "principal-id", "9601", "permission-id", "host").contains("<status code=\"ok\"/>"));
			String perms = xml(ctx, "permissions-info", "acl-id", "9600", "filter-principal-id", "9601");
			assertTrue(perms.contains("principal-id=\"9601\" acl-id=\"9600\" type=\"user\"") && perms.contains("permission-id=\"host\""), perms);
			// A permission-id outside the known names fails as a format error, not as missing.
			assertTrue(xml(ctx, "permissions-update", "acl-id", "9600", "principal-id", "9601", "permission-id", "bogus")
					.contains("<invalid field=\"permission-id\" type=\"id\" subcode=\"format\"/>"));

			xml(ctx, "acl-field-update", "acl-id", "9601", "field-id", "x-email-2", "value", "second@example.com");
			assertTrue(xml(ctx, "acl-field-info", "acl-id", "9601").contains("<field acl-id=\"9601\" field-id=\"x-email-2\"><value>second@example.com</value>"));

			// a user sets their own preferences but not the account's
			assertTrue(xml(user, "acl-preference-update", "acl-id", "9601", "lang", "fr", "time-zone-id", "4").contains("<status code=\"ok\"/>"));
			// Lang is stored as a number, not the 'fr' that was sent.
			assertEquals(2, ctx.prepareStatement("SELECT lang FROM pps_acl_preferences WHERE acl_id = 9601").getRow().getLong("lang"));
			// The same user and values against account acl 7 are refused.
			assertTrue(xml(user, "acl-preference-update", "acl-id", "7", "lang", "fr", "time-zone-id", "4").contains("<status code=\"no-access\" subcode=\"denied\"/>"));

			xml(ctx, "accesskey-update", "acl-id", "9600", "action", "action-self-reg-meeting");
			String key = ctx.prepareStatement("SELECT access_key FROM pps_access_keys WHERE acl_id = 9600").getRow().getString("access-key");
			// A new access key is 16 characters long. The info below must show that same key.
			assertEquals(16, key.length());
			assertTrue(xml(ctx, "accesskey-info", "acl-id", "9600").contains("action=\"action-self-reg-meeting\" parent-acl-id=\"9600\"><access-key>" + key), key);
		} finally {
			ctx.close();
			user.close();
		}
	}

	@Test
	void permissionCheckReadsTheCurrentTranscriptTablesToo() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(PreferenceManager.class.getName());
		Context user = TestDatabase.login(9602);
		// This is a static flag, so it is set just for this call and reset in finally; otherwise
		// it would stay on for the other tests.
		ConfigProperty.currentTranscriptTablesEnabled = true;
		try {
			// The denial must hold with the current transcript tables read as well.
			assertTrue(xml(user, "acl-preference-update", "acl-id", "7", "lang", "fr", "time-zone-id", "4").contains("<status code=\"no-access\" subcode=\"denied\"/>"));
		} finally {
			ConfigProperty.currentTranscriptTablesEnabled = false;
			user.close();
		}
	}
}
