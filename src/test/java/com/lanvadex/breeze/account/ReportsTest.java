package com.lanvadex.breeze.account;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;

/**
 * The account's quotas and its running meetings (open meeting asset, active host, latest participant count) as the account reports give them;
 * the account's trend reports over Jan to Jun 2025, by month or by 7-day period.
 */
class ReportsTest {

	@Test
	void reportsQuotasAndActiveMeetings() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(Reports.class.getName());
		Context ctx = new Context("account-reports-test");
		try {
			// Quota 17 runs from now until a year from now, so it covers the time the report runs.
			// The used, limit and soft-limit values 2, 5710 and 5709 all differ, so each attribute
			// is told apart.
			for (String sql : new String[] { "INSERT INTO pps_acl_quotas (acl_id, quota_id, date_begin, date_end, used, [limit], soft_limit) "
					+ "VALUES (7, 17, CURRENT_TIMESTAMP, DATEADD(year, 1, CURRENT_TIMESTAMP), 2, 5710, 5709)",
					"INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (5711, 7), (5712, 7)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, url_path, version) VALUES "
							+ "(5711, 7, 7, 'Weekly sync 5711', 3, '/sync5711/', 1), (5712, 7, 7, 'Ended call 5712', 3, '/ended5712/', 1)",
					"INSERT INTO pps_sco_active_hosts (sco_id, host_id, status) VALUES (5711, 1, 'A'), (5712, 1, 'A')",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (5711, 5713, 3, 1), (5712, 5714, 3, 1)",
					"INSERT INTO pps_assets (asset_id, physical_path, date_created, date_end) VALUES (5713, '7/5711-1/', DATEADD(minute, -30, CURRENT_TIMESTAMP), NULL), "
							+ "(5714, '7/5712-1/', DATEADD(minute, -90, CURRENT_TIMESTAMP), DATEADD(minute, -10, CURRENT_TIMESTAMP))",
					"INSERT INTO pps_transcript_counts (acl_id, date_created, transcript_count) VALUES (5711, DATEADD(minute, -20, CURRENT_TIMESTAMP), 4), "
							+ "(5711, DATEADD(minute, -5, CURRENT_TIMESTAMP), 6)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			assertTrue(xml(ctx, "report-quotas").contains("<quota acl-id=\"7\" quota-id=\"concurrent-active-object-quota\" used=\"2\" limit=\"5710\" soft-limit=\"5709\">"));
			// the ended meeting is left out; the running one has its latest count and its length so far
			String meetings = xml(ctx, "report-active-meetings");
			// Active-participants is the later of 5711's two counts (4 at -20 min, 6 at -5 min),
			// so 6 rather than the sum 10. Length-minutes is 30 because asset 5713 was created 30
			// minutes ago and has no date_end.
			assertTrue(meetings.contains("<report-active-meetings><sco sco-id=\"5711\" active-participants=\"6\" length-minutes=\"30\" asset-id=\"5713\">"
					+ "<name>Weekly sync 5711</name><url-path>/sync5711/</url-path><date-begin>"), meetings);
			// Meeting 5712 still has an active host 'A', so it is left out only because its asset
			// 5713's sibling 5714 ended 10 minutes ago. Its id must not appear anywhere.
			assertFalse(meetings.contains("5712"), meetings);
		} finally {
			ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 17").executeUpdates();
			ctx.close();
		}
	}

	/** The month series starts from an untyped parameter (SELECT ? AS DateValue). */
	@Test
	void reportsPeakParticipantsByMonth() throws Exception {
		// A split-period of -1 gives months. The count of 9 on 2025-02-10 lands in 02-2025, and
		// quota 12 supplies limit 25.
		String xml = trend("report-dw-query-peak-concurrent-participants", "-1", "INSERT INTO pps_acl_quotas (acl_id, quota_id, date_begin, date_end, used, [limit], soft_limit) "
				+ "VALUES (7, 12, '2025-01-01', '2025-12-31', 0, 25, 25)", "INSERT INTO pps_transcript_counts (acl_id, date_created, transcript_count) VALUES (5721, '2025-02-10 10:00:00', 9)");
		assertTrue(xml.contains("<row count=\"9\" limit=\"25\"><period>02-2025</period></row>"), xml);
	}

	/** Each reject is put in its period by DATEADD(day, .., ?). */
	@Test
	void reportsRejectsBy7Days() throws Exception {
		String xml = trend("report-dw-query-reject-count", "7", "INSERT INTO pps_transcripts (transcript_id, sco_id, status, date_created) VALUES (5722, 5721, 'Q', '2025-01-10 10:00:00')");
		// Seven-day periods count from the 2025-01-01 start: Jan 1, Jan 8, Jan 15. So Jan 10 falls
		// in the period that begins Jan 8.
		assertTrue(xml.contains("<row reject-count=\"1\"><period>2025-01-08T"), xml);
	}

	/** A training taken twice by one user counts once (rn = row_number() OVER (..)). */
	@Test
	void reportsTrainingsTakenByMonth() throws Exception {
		String xml = trend("report-dw-query-trainings-taken", "-1", "INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, version) VALUES (5723, 7, 7, 'Course 5723', 0, 1)",
				"INSERT INTO pps_transcripts (transcript_id, principal_id, sco_id, status, date_created) VALUES (5724, 5726, 5723, 'C', '2025-03-05 10:00:00'), "
				+ "(5725, 5726, 5723, 'C', '2025-03-06 10:00:00')");
		// Principal 5726 completed 5723 on Mar 5 and again on Mar 6, and March still counts 1.
		assertTrue(xml.contains("<row count=\"1\"><period>03-2025</period></row>"), xml);
	}

	/** The report of account 7 from 2025-01-01 to 2025-06-30 split as given, on its meeting 5721 and the rows given. */
	private static String trend(String action, String splitPeriod, String... rows) throws Exception {
		TestDatabase.account();
		ActionDispatcher.install(Reports.class.getName());
		Context ctx = new Context("account-trend-test");
		try {
			// MERGE with KEY(sco_id) lets all three tests create meeting 5721 without a
			// duplicate-key failure.
			ctx.prepareStatement("MERGE INTO pps_scos (sco_id, account_id, folder_id, name, type, version) KEY (sco_id) VALUES (5721, 7, 7, 'Trends 5721', 3, 1)").executeUpdates();
			for (String sql : rows) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			return xml(ctx, action, "account-id", "7", "start", "2025-01-01T00:00:00", "end", "2025-06-30T00:00:00", "split-period", splitPeriod);
		} finally {
			// Only the month test inserts quota 12. For the others this delete matches nothing.
			ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 12").executeUpdates();
			ctx.close();
		}
	}
}
