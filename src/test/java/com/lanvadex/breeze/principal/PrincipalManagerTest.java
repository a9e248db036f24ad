package com.lanvadex.breeze.principal;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Scheduler;

/** Users and groups made, joined, read back and deleted through the principal actions; a password reset mailed with its key. */
class PrincipalManagerTest {

	/**
	 * Returns the first principal-id in an answer, and fails the test if there is none.
	 */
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
			// The member's name is first and last name joined: "Ada Lovelace".
			assertTrue(members.contains("principal-id=\"" + user + "\"") && members.contains("<name>Ada Lovelace</name>"), members);

			String info = xml(ctx, "principal-info", "principal-id", user);
			// The preferences' acl-id is the user's own principal id, with lang "en".
			assertTrue(info.contains("<login>ada@example.com</login>") && info.contains("<first-name>Ada</first-name>")
					&& info.contains("<preferences acl-id=\"" + user + "\" lang=\"en\""), info);
			// Only that a password is stored is checked, not its form.
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_users WHERE user_id = " + user + " AND password IS NOT NULL").getRows().rowCount());

			// a password that does not match its verification is refused and nothing is stored
			assertTrue(xml(ctx, "principal-update", "first-name", "Bob", "last-name", "B", "login", "bob@example.com", "password", "Secret-123",
					"password-verify", "Other-123", "type", "user", "has-children", "0").contains("<invalid field=\"password\" type=\"string\" subcode=\"format\"/>"));
			assertEquals(0, ctx.prepareStatement("SELECT * FROM pps_principals WHERE login = 'bob@example.com'").getRows().rowCount());

			// Deleting sets disabled and keeps the row, as the check below shows, and the user
			// drops out of the group's member list.
			assertTrue(xml(ctx, "principals-delete", "principal-id", user).contains("<status code=\"ok\"/>"));
			assertTrue(xml(ctx, "principal-list", "group-id", group, "filter-is-member", "true").contains("<principal-list/>"));
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_principals WHERE principal_id = " + user + " AND disabled IS NOT NULL").getRows().rowCount());
		} finally {
			ctx.close();
		}
	}

	@Test
	void passwordResetIsMailedWithItsKey() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(PrincipalManager.class.getName());
		// English texts are loaded so the subject and body can be compared as written below.
		TestDatabase.english();
		// The finally block clears mail.smtp.port and stops this server.
		GreenMail smtp = TestDatabase.mailServer();
		ConfigProperty.systemEmail = "connect@example.com";
		Context ctx = new Context("reset-test");
		try {
			// the support contact the start-up actions store
			ctx.prepareStatement("MERGE INTO pps_config (section, name, [value]) KEY (section, name) VALUES "
					+ "('main', 'config-support-admin-name', 'Support'), ('main', 'config-support-email-address', 'support@example.com')").executeUpdates();
			String user = id(xml(ctx, "principal-update", "first-name", "Grace", "last-name", "Hopper", "login", "grace@example.com",
					"email", "grace@example.com", "password", "Secret-123", "type", "user", "has-children", "0"));
			// The reset answers with the address it mails to. The mail itself goes out only with
			// the sweep below.
			assertTrue(xml(ctx, "reset-password", "login", "grace@example.com", "account-id", "7").contains("<email>grace@example.com</email>"));

			// the scheduler's sweep sends the queued mail
			Method sweep = Scheduler.class.getDeclaredMethod("doSweep");
			sweep.setAccessible(true);
			Scheduler.becomeScheduler(ctx);
			try {
				sweep.invoke(new Scheduler(1000, 500, 60000, "Scheduler"));
			} finally {
				Scheduler.relinquishScheduler(ctx);
			}
			// The message is picked by its To header, not by its position among the received ones.
			MimeMessage mail = Arrays.stream(smtp.getReceivedMessages()).filter(m -> GreenMailUtil.getHeaders(m).contains("To: grace@example.com"))
					.findFirst().orElseThrow();
			assertEquals("Password reset", mail.getSubject());
			String key = ctx.prepareStatement("SELECT password_key FROM pps_users WHERE user_id = " + user).getRow().getString("password-key");
			String body = GreenMailUtil.getBody(mail);
			// The mailed key must equal the password_key stored for the user.
			assertTrue(body.contains("Grace Hopper, a new password was asked for the login grace@example.com") && body.contains("Your password key: " + key), body);
		} finally {
			ctx.close();
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
