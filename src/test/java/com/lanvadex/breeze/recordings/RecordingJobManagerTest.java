package com.lanvadex.breeze.recordings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.adobe.connect.dal.ACLDAL;
import com.icegreen.greenmail.util.GreenMail;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.RecordingConversionJob;

/** A user schedules an MP4 conversion of a recording; the recording service takes the job and reports its status; and main. */
class RecordingJobManagerTest {

	@Test
	void scheduledJobIsTakenUpdatedAndListed() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(RecordingJobManager.class.getName());
		Context user = TestDatabase.login(6105);
		Context ctx = new Context("recording-test");
		try {
			// a 30-minute recording of account 7 in a folder its user manages; the account's MP4 conversion packs
			ctx.beginTrans();
			for (long[] acl : new long[][] { { 6100, 7 }, { 6101, 6100 } }) {
				ctx.update(new Acl().set(Acl.ID, acl[0]).set(Acl.PARENT_ID, acl[1]));
			}
			AclQuota packs = new AclQuota(ctx.getAccount());
			packs.set(AclQuota.QUOTA_ID, AclQuota.TYPE_MP4_CONVERSION_PACKS);
			packs.set(AclQuota.USED, 12L);
			packs.set(AclQuota.LIMIT, 100L);
			packs.set(AclQuota.DATE_BEGIN, new Date());
			ctx.update(packs);
			ctx.commitTrans();
			for (String sql : new String[] {
					"INSERT INTO pps_config (section, name, [value]) VALUES ('rec-services', 'config-rs-queue-account-max', '2'), "
							+ "('rec-services', 'config-rs-queue-cluster-max', '5'), ('rec-services', 'config-encoder-service-proxy-participant-password', 'proxy-secret')",
					"INSERT INTO pps_account_features (account_id, feature_id) VALUES (7, 102), (7, 103)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version, url_path, date_begin, date_end) VALUES "
							+ "(6100, 7, 7, 'Recordings', 1, 1, 1, '/f6100/', NULL, NULL), "
							+ "(6101, 7, 6100, 'Weekly sync', 0, 8, 1, '/p6101/', '2024-03-01 10:00:00', '2024-03-01 10:30:00')",
					"INSERT INTO pps_assets (asset_id, physical_path, byte_count) VALUES (6102, '/6102/', 5000)",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6101, 6102, 0, 1)",
					"INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (6100, 6105, 4)",
					// the user's own recordings folder, reached through a shortcut, with a recording of its own
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version, url_path) VALUES "
							+ "(6106, 7, 7, 'My Recordings', -1, -1, 0, '/f6106/'), (6107, 7, 6106, 'Standup', 0, 8, 1, '/p6107/')",
					"INSERT INTO pps_sco_shortcuts (acl_id, sco_id, type) VALUES (6105, 6106, -9)",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6107, 6102, 0, 1)",
					"INSERT INTO pps_asset_entries (asset_id, filename) VALUES (6102, 'standup.flv')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// the proxy viewer's password as the server's start stores it: encrypted, with its init vector
			String iv = CryptoUtil.getRandomInitVector();
			Statement encrypt = ctx.prepareStatement("UPDATE pps_config SET [value] = ?, init_vector = ? WHERE name = 'config-encoder-service-proxy-participant-password'");
			encrypt.setString(1, "#V1#" + CryptoUtil.encryptAESString("proxy-secret", iv));
			encrypt.setString(2, iv);
			encrypt.executeUpdates();
			String mine = TestDatabase.xml(user, "list-my-recordings");
			assertTrue(mine.contains("sco-id=\"6107\"") && mine.contains("download-in-progress=\"0\"") && mine.contains("<filename>standup.flv</filename>"), mine);

			String xml = TestDatabase.xml(user, "schedule-recording-job", "source-sco-id", "6101");
			assertTrue(xml.contains("job-status=\"job-queued\"") && xml.contains("debit-minute=\"30\"") && xml.contains("principal-id=\"6105\"")
					&& xml.contains("&amp;width=1024&amp;height=768") && xml.contains("login=proxy-viewer@7.com"), xml);
			// the encoder logs in as the proxy viewer with the password in clear
			assertTrue(xml.contains("login=proxy-viewer@7.com&amp;password=proxy-secret&amp;"), xml);
			String job = xml.replaceAll("(?s).*job-id=\"(\\d+)\".*", "$1");
			String mp4 = xml.replaceAll("(?s).* sco-id=\"(\\d+)\".*", "$1");
			assertEquals(42, ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_MP4_CONVERSION_PACKS).getLong(AclQuota.USED));
			xml = TestDatabase.xml(user, "schedule-recording-job", "source-sco-id", "6101");
			assertTrue(xml.contains("field=\"source-sco-id\"") && xml.contains("subcode=\"invalid-recording-job-in-progress\""), xml);

			// the recording service takes the job and reports its progress
			xml = TestDatabase.xml(ctx, "get-next-queued-job", "rec-service-host-name", "encoder-a", "rec-service-ip-address", "127.0.0.2");
			assertTrue(xml.contains("job-id=\"" + job + "\"") && xml.contains("job-status=\"job-pending\"")
					&& xml.contains("<rec-service-host-name>encoder-a</rec-service-host-name>"), xml);
			xml = TestDatabase.xml(ctx, "update-recording-job-status", "job-id", job, "encoder-service-job-status", "WORKING",
					"encoder-service-job-id", "enc-77", "encoder-service-job-progress", "40");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			xml = TestDatabase.xml(ctx, "get-recording-job-by-encoder-service-job-id", "encoder-service-job-id", "enc-77");
			assertTrue(xml.contains("job-id=\"" + job + "\"") && xml.contains("<encoder-service-job-status>WORKING</encoder-service-job-status>")
					&& xml.contains("encoder-service-job-progress=\"40\""), xml);

			xml = TestDatabase.xml(user, "list-recording-jobs", "folder-id", "6100");
			assertTrue(xml.contains("job-id=\"" + job + "\"") && xml.contains("sco-id=\"" + mp4 + "\"") && xml.contains("<name>Weekly sync"), xml);

			// an encoder ERROR marks the job and credits back the debited minutes
			TestDatabase.xml(ctx, "update-recording-job-status", "job-id", job, "encoder-service-job-status", "ERROR",
					"encoder-service-job-id", "enc-77", "encoder-service-error-message", "disk full");
			xml = TestDatabase.xml(ctx, "get-recording-job", "job-id", job);
			assertTrue(xml.contains("job-status=\"job-error\"") && xml.contains("credit-minute=\"-30\""), xml);
			assertEquals(12, ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_MP4_CONVERSION_PACKS).getLong(AclQuota.USED));

			// a job in error may only be cancelled; the code's own statuses for that and for a missing job-id
			xml = TestDatabase.xml(ctx, "update-recording-job-status", "job-id", job, "encoder-service-job-status", "WORKING");
			assertTrue(xml.contains("subcode=\"not-allowed\"") && xml.contains("field=\"job-status\""), xml);
			xml = TestDatabase.xml(ctx, "get-recording-job");
			assertTrue(xml.contains("<invalid field=\"job-id\"") && xml.contains("subcode=\"missing\""), xml);

			// an administrator mails the owners of the job (sent through SMTP on loopback)
			ctx.prepareStatement("INSERT INTO pps_acl_fields (acl_id, field_id, [value]) VALUES (6105, 1, 'owner6105@example.com')").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (7, 6105, 5)").executeUpdates();
			TestDatabase.english();
			GreenMail smtp = TestDatabase.mailServer();
			try {
				xml = TestDatabase.xml(user, "send-notification-to-recording-owners", "filter-job-id", job, "email-subject", "Conversion failed",
						"email-body", "Please schedule it again.");
				assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
				MimeMessage[] sent = smtp.getReceivedMessages();
				assertEquals(1, sent.length);
				assertEquals("Conversion failed", sent[0].getSubject());
				assertEquals("owner6105@example.com", sent[0].getAllRecipients()[0].toString());
				xml = TestDatabase.xml(user, "send-notification-to-recording-owners", "filter-job-id", job, "email-subject", "Again");
				assertTrue(xml.contains("<invalid field=\"email-body\" type=\"string\" subcode=\"missing\"/>"), xml);
			} finally {
				System.clearProperty("mail.smtp.port");
				smtp.stop();
			}
		} finally {
			// account 7 is shared with other tests: its recording features, packs and administrator go again
			for (String sql : new String[] { "DELETE FROM pps_account_features WHERE account_id = 7 AND feature_id IN (102, 103)",
					"DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 20",
					"DELETE FROM pps_acl_entries WHERE acl_id = 7 AND principal_id = 6105" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			ctx.close();
			user.close();
		}
	}

	@Test
	void twoServicesPollingAtOnceDoNotBothTakeTheJob() throws Exception {
		TestDatabase.account();
		Context a = new Context("recording-service-a");
		Context watch = new Context("recording-watch");
		try {
			// one queued job of a recording of account 7, under the queue limits
			for (String sql : new String[] {
					"INSERT INTO pps_config (section, name, [value]) SELECT 'rec-services', 'config-rs-queue-account-max', '2' "
							+ "WHERE NOT EXISTS (SELECT * FROM pps_config WHERE name = 'config-rs-queue-account-max')",
					"INSERT INTO pps_config (section, name, [value]) SELECT 'rec-services', 'config-rs-queue-cluster-max', '5' "
							+ "WHERE NOT EXISTS (SELECT * FROM pps_config WHERE name = 'config-rs-queue-cluster-max')",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version, url_path) VALUES (6150, 7, 7, 'Retro', 0, 8, 1, '/p6150/')",
					"INSERT INTO pps_recording_conversion_jobs (job_id, sco_id, source_sco_id, account_id, job_status, date_created, date_modified) "
							+ "VALUES (6151, 6150, 6150, 7, 'Q', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)" }) {
				watch.prepareStatement(sql).executeUpdates();
			}
			// service A has taken the job but not yet committed when service B reads the queue
			a.beginTrans();
			Row taken = RecordingJobManager.getNextQueuedJob(a, "encoder-a", "127.0.0.2");
			assertEquals("6151", taken.getString(RecordingConversionJob.JOB_ID));
			Object[] second = new Object[1];
			Thread b = new Thread(() -> {
				Context ctx = new Context("recording-service-b");
				try {
					ctx.beginTrans();
					try {
						second[0] = RecordingJobManager.getNextQueuedJob(ctx, "encoder-b", "127.0.0.3");
						ctx.commitTrans();
					} catch (Exception e) {
						second[0] = e;
						ctx.failTrans();
					}
					ctx.close();
				} catch (Exception e) {
					second[0] = e;
				}
			});
			b.start();
			// B has read the job and waits on A's claim of it
			String blocked = "SELECT COUNT(*) AS n FROM INFORMATION_SCHEMA.SESSIONS WHERE BLOCKER_ID IS NOT NULL";
			for (int i = 0; i < 500 && b.isAlive() && 0 == watch.prepareStatement(blocked).getRow().getLong("n"); i++) {
				Thread.sleep(10);
			}
			a.commitTrans();
			b.join();
			assertTrue(second[0] instanceof StatusException.NoData, String.valueOf(second[0]));
			Row job = watch.fetch(new RecordingConversionJob(() -> 6151L));
			assertEquals("encoder-a", job.getString(RecordingConversionJob.REC_SERVICE_HOST_NAME));
		} finally {
			a.close();
			// the queue limits go again too, as the test above adds its own
			for (String sql : new String[] { "DELETE FROM pps_recording_conversion_jobs WHERE job_id = 6151", "DELETE FROM pps_scos WHERE sco_id = 6150",
					"DELETE FROM pps_config WHERE name IN ('config-rs-queue-account-max', 'config-rs-queue-cluster-max')" }) {
				watch.prepareStatement(sql).executeUpdates();
			}
			watch.close();
		}
	}

	@Test
	void mainPrintsEachAddressOnce() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RecordingJobManager.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString().trim();
		assertEquals(9, printed.split(",").length, printed);
		assertTrue(printed.contains("test.user2@mail.example") && printed.contains("test.user9@mail.example"), printed);
	}
}
