package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.adobe.connect.dal.ACLDAL;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.ThresholdExceeded;

/** The scheduler's threshold mails: a recorded learners threshold crossing mailed to the account's address, the monthly report and the account expiry reminder. */
class ThresholdMailTest {

	@Test
	void learnerThresholdRecordIsMailed() throws Exception {
		TestDatabase.setUp();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(NotificationManager.class.getName());
		GreenMail smtp = TestDatabase.mailServer();
		ConfigProperty.systemEmail = "connect@example.com";
		Context ctx = new Context("threshold-mail-test");
		try {
			// account 7060 with its address and 9 of 10 learner licenses in use, threshold 80%
			for (String sql : new String[] { "INSERT INTO pps_accounts (account_id, name, type) VALUES (7060, 'Threshold Account', 0)",
					"INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (7060, NULL)",
					"INSERT INTO pps_acl_fields (acl_id, field_id, [value]) VALUES (7060, 1, 'admin7060@example.com')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			Id account = new Acl().set(Acl.ID, 7060L).getId(Acl.ID);
			ctx.beginTrans();
			AclQuota learners = new AclQuota(account);
			learners.set(AclQuota.QUOTA_ID, AclQuota.TYPE_TRAINING_USER);
			learners.set(AclQuota.USED, 9L);
			learners.set(AclQuota.LIMIT, 10L);
			learners.set(AclQuota.THRESHOLD_PCT, 80L);
			learners.set(AclQuota.DATE_BEGIN, new Date());
			ctx.update(learners);
			// Date.UTC counts years from 1900 and months from 0, so (124, 4, 14, 15, 30, 0) is
			// 2024-05-14 15:30 UTC.
			Date day = new Date(Date.UTC(124, 4, 14, 15, 30, 0));
			ACLDAL.addLearnerEntry(ctx, account, day, 80L);
			ctx.commitTrans();

			// as the scheduler dispatches it the next morning, with a time of day in the record date
			ActionRequest req = new ActionRequest(new HashMap<String, String[]>(), ctx);
			req.set(Account.ID, account);
			// The record date is 08:29 on the same UTC day, earlier than the 15:30 entry, yet the
			// mail is expected to report 2024-05-14.
			req.set(ThresholdExceeded.RECORD_DATE, new Date(Date.UTC(124, 4, 14, 8, 29, 0)));
			ctx.dispatch("send-learner-notification-mail", req, new ActionResponse());

			MimeMessage[] sent = smtp.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("admin7060@example.com", sent[0].getAllRecipients()[0].toString());
			assertEquals("Learners threshold reached", sent[0].getSubject());
			String body = GreenMailUtil.getBody(sent[0]);
			// The 9, 10 and 80% in the body are the quota's USED, LIMIT and THRESHOLD_PCT set
			// above.
			assertTrue(body.contains("On 2024-05-14, 9 of your 10 learner licenses") && body.contains("the 80% threshold"), body);

			// the monthly report counts only the month's crossings: today's, not May's
			ACLDAL.addLearnerEntry(ctx, account, new Date(), 80L);
			ctx.dispatch("send-monthly-mail", req, new ActionResponse());
			// getReceivedMessages returns every message received so far, so the new mail is at
			// index 1.
			sent = smtp.getReceivedMessages();
			assertEquals(2, sent.length);
			body = GreenMailUtil.getBody(sent[1]);
			assertTrue(body.contains("crossed its quota thresholds 1 times; the highest usage was 9."), body);

			// the expiry reminder tells the account's expiry date and the whole days left until it
			Date expiry = new Date(System.currentTimeMillis() + (10 * 24 + 1) * 3600000L);
			Statement ps = ctx.prepareStatement("UPDATE pps_accounts SET date_expired = ? WHERE account_id = 7060");
			ps.setDate(1, expiry);
			ps.executeUpdates();
			ctx.dispatch("send-account-expiry-mail", req, new ActionResponse());
			sent = smtp.getReceivedMessages();
			assertEquals(3, sent.length);
			assertEquals("admin7060@example.com", sent[2].getAllRecipients()[0].toString());
			body = GreenMailUtil.getBody(sent[2]);
			// Instant.toString is in UTC, so its first 10 characters are the yyyy-MM-dd date of
			// the expiry in UTC.
			assertTrue(body.contains("expires on " + expiry.toInstant().toString().substring(0, 10) + ", in 10 days."), body);
		} finally {
			ctx.close();
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
