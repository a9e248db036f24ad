package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Scheduler;

/** Email aliases of the account stored and listed, and a support mail sent through SMTP on loopback. */
class NotificationManagerTest {

	@Test
	void aliasesAreStoredAndSupportMailIsSent() throws Exception {
		// Uses setUp rather than account, and the alias group below is inserted for account 7
		// directly.
		TestDatabase.setUp();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(NotificationManager.class.getName());
		GreenMail smtp = TestDatabase.mailServer();
		// The support address becomes the recipient of send-support-email.
		ConfigProperty.support_email = "support@example.com";
		Context ctx = new Context("notification-test");
		try {
			// the account's group of event aliases
			ctx.prepareStatement("INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (6500, 7)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_email_alias_groups (group_id, account_id, alias_group_type, group_desc) "
					+ "VALUES (6500, 7, 0, '{event-email-aliases}')").executeUpdates();

			// The name is stored trimmed: " Events desk " comes back as "Events desk".
			String xml = TestDatabase.xml(ctx, "email-alias-update", "alias-group-type", "event-email-aliases", "name", " Events desk ",
					"email", "events@example.com");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			xml = TestDatabase.xml(ctx, "email-alias-list", "alias-group-type", "event-email-aliases");
			assertTrue(xml.contains("<name>Events desk</name>") && xml.contains("<email>events@example.com</email>"), xml);
			// An address without a valid format is refused, naming field email.
			xml = TestDatabase.xml(ctx, "email-alias-update", "alias-group-type", "event-email-aliases", "name", "Broken", "email", "not-an-address");
			assertTrue(xml.contains("field=\"email\"") && xml.contains("subcode=\"format\""), xml);

			// The newline in the subject is sent as a space, and the user's address becomes the
			// sender.
			xml = TestDatabase.xml(ctx, "send-support-email", "user-email", "learner@example.com", "email-subject", "Cannot join\nthe room",
					"email-body", "The meeting room does not open.");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			MimeMessage[] sent = smtp.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("Cannot join the room", sent[0].getSubject());
			assertEquals("learner@example.com", sent[0].getFrom()[0].toString());
			assertEquals("support@example.com", sent[0].getAllRecipients()[0].toString());
			assertEquals("The meeting room does not open.", GreenMailUtil.getBody(sent[0]).trim());

			// a notification of a content without an email template, sent by the scheduler's sweep
			ctx.prepareStatement("INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (6510, 7)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version) VALUES (6510, 7, 7, 'Handbook', 0, 0, 1)").executeUpdates();
			// The body carries its own From, To and Subject lines because the content has no email
			// template.
			xml = TestDatabase.xml(ctx, "notify-update", "target-acl-id", "6510", "action-type-id", "email",
					"body", "From: desk@example.com\nTo: learner@example.com\nSubject: Handbook\n\nRead the handbook.");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			// The scheduler role is held only around the sweep and released in finally.
			Scheduler.becomeScheduler(ctx);
			try {
				// doSweep is private and is reached through reflection.
				Method doSweep = Scheduler.class.getDeclaredMethod("doSweep");
				doSweep.setAccessible(true);
				doSweep.invoke(new Scheduler(1000, 500, 60000, "Sweeper"));
			} finally {
				Scheduler.relinquishScheduler(ctx);
			}
			// Support mail comes first, so the list reads like "Cannot join the room;Handbook;"
			// and ";Handbook;" can match.
			String subjects = "";
			for (MimeMessage m : smtp.getReceivedMessages()) {
				subjects += m.getSubject() + ";";
			}
			assertTrue(subjects.contains(";Handbook;"), subjects);

			// a scheduled notification of the content, set up with no user signed in
			ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (6510, 7, 1)").executeUpdates();
			xml = TestDatabase.xml(ctx, "notify-update", "target-acl-id", "6510", "action-type-id", "notification",
					"field-id", "email-template", "value", "course-notification");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
		} finally {
			ctx.close();
			// Stopped in finally so a failing assertion does not leave the server or its port
			// property behind.
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
