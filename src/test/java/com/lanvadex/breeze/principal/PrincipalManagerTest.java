package com.lanvadex.breeze.principal;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;

/** Users and groups made, joined, read back and deleted through the principal actions. */
class PrincipalManagerTest {

	private static String id(String xml) {
		Matcher m = Pattern.compile("principal-id=\"(\\d+)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	@Test
	void createsUserAndGroupJoinsAndDeletesThem() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(PrincipalManager.class.getName());
		Context ctx = new Context("principal-test");
		try {
			String user = id(xml(ctx, "principal-update", "first-name", "Ada", "last-name", "Lovelace", "login", "ada@example.com",
					"email", "ada@example.com", "password", "Secret-123", "type", "user", "has-children", "0"));
			String group = id(xml(ctx, "principal-update", "name", "Analysts", "type", "group", "has-children", "1"));
			assertTrue(xml(ctx, "group-membership-update", "group-id", group, "principal-id", user, "is-member", "true").contains("<status code=\"ok\"/>"));
			String members = xml(ctx, "principal-list", "group-id", group, "filter-is-member", "true");
			assertTrue(members.contains("principal-id=\"" + user + "\"") && members.contains("<name>Ada Lovelace</name>"), members);

			String info = xml(ctx, "principal-info", "principal-id", user);
			assertTrue(info.contains("<login>ada@example.com</login>") && info.contains("<first-name>Ada</first-name>")
					&& info.contains("<preferences acl-id=\"" + user + "\" lang=\"en\""), info);
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_users WHERE user_id = " + user + " AND password IS NOT NULL").getRows().rowCount());

			// a password that does not match its verification is refused and nothing is stored
			assertTrue(xml(ctx, "principal-update", "first-name", "Bob", "last-name", "B", "login", "bob@example.com", "password", "Secret-123",
					"password-verify", "Other-123", "type", "user", "has-children", "0").contains("<invalid field=\"password\" type=\"string\" subcode=\"format\"/>"));
			assertEquals(0, ctx.prepareStatement("SELECT * FROM pps_principals WHERE login = 'bob@example.com'").getRows().rowCount());

			assertTrue(xml(ctx, "principals-delete", "principal-id", user).contains("<status code=\"ok\"/>"));
			assertTrue(xml(ctx, "principal-list", "group-id", group, "filter-is-member", "true").contains("<principal-list/>"));
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_principals WHERE principal_id = " + user + " AND disabled IS NOT NULL").getRows().rowCount());
		} finally {
			ctx.close();
		}
	}
}
