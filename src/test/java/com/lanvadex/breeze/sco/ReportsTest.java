package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.reporting.ReportExportTemplateManager;
import com.lanvadex.breeze.reporting.ReportManager;

/** A meeting's attendance report read from its transcripts, a quiz's summary, an event export template made and deleted and its default headers, the disk-space dashboard, a saved report of a user and a warehouse report. */
class ReportsTest {

	@Test
	void reportsAreComputedFromStoredRows() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(Reports.class.getName());
		ActionDispatcher.install(ReportExportTemplateManager.class.getName());
		ActionDispatcher.install(ReportManager.class.getName());
		Context ctx = new Context("reports-test");
		try {
			// a meeting of account 7 attended twice by a user and once by a guest; one attendance of another meeting
			for (String sql : new String[] {
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version) VALUES (6401, 7, 7, 'Kickoff', 3, 1, 1), "
							+ "(6402, 7, 7, 'Retro', 3, 1, 1)",
					"INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
							+ "VALUES (6403, 7, 'Ada Lovelace', 'ada@example.com', 0, 0, 0)",
					"INSERT INTO pps_user_sessions (session_id, user_id, name) VALUES (6411, 6403, 'Ada'), (6412, NULL, 'Guest Bob'), (6413, 6403, 'Ada')",
					"INSERT INTO pps_transcripts (transcript_id, asset_id, session_id, sco_id, status, date_created, date_closed) VALUES "
							+ "(6421, 1, 6411, 6401, 'C', '2024-03-01 10:00:00', '2024-03-01 11:00:00'), "
							+ "(6422, 1, 6412, 6401, 'I', '2024-03-01 10:05:00', NULL), "
							+ "(6423, 2, 6413, 6402, 'C', '2024-03-02 10:00:00', '2024-03-02 10:30:00')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			String xml = TestDatabase.xml(ctx, "report-meeting-attendance", "sco-id", "6401", "sort-transcript-id", "asc");
			assertTrue(xml.matches("(?s).*transcript-id=\"6421\".*<login>ada@example.com</login>.*<participant-name>Ada Lovelace</participant-name>"
					+ ".*transcript-id=\"6422\".*<session-name>Guest Bob</session-name>.*"), xml);
			assertFalse(xml.contains("6423"), xml);
			xml = TestDatabase.xml(ctx, "report-meeting-attendance");
			assertTrue(xml.contains("<invalid field=\"sco-id\"") && xml.contains("subcode=\"missing\""), xml);

			// a quiz passed twice by the same user: two takes by one taker
			ctx.prepareStatement("INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, sco_id, status, score, max_score, date_created) VALUES "
					+ "(6424, 3, 6403, 6404, 'P', 8, 10, '2024-03-03 10:00:00'), (6425, 3, 6403, 6404, 'P', 9, 10, '2024-03-04 10:00:00')").executeUpdates();
			xml = TestDatabase.xml(ctx, "report-quiz-summary", "sco-id", "6404");
			assertTrue(xml.contains("numtaken=\"2\" numdistincttaken=\"1\""), xml);

			// an event export template with two columns (shared with the schema's event groups), its name trimmed; an unknown header is refused
			xml = TestDatabase.xml(ctx, "report-export-template-update", "report-type", "event-export", "template-name", " Attendees ",
					"update-template-columns", "true", "column-sequence-number", "1", "header-id", "csv-name",
					"column-sequence-number", "2", "header-id", "csv-login");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			xml = TestDatabase.xml(ctx, "report-export-templates-list");
			assertTrue(xml.contains("<template-name>Attendees</template-name>"), xml);
			String templateId = xml.replaceAll("(?s).*template-id=\"(\\d+)\".*", "$1");
			xml = TestDatabase.xml(ctx, "report-export-template-columns-info", "template-id", templateId);
			assertTrue(xml.matches("(?s).*column-sequence-number=\"1\"[^>]*header-id=\"csv-name\".*column-sequence-number=\"2\"[^>]*header-id=\"csv-login\".*"), xml);
			xml = TestDatabase.xml(ctx, "report-export-template-columns-update", "template-id", templateId, "column-sequence-number", "1",
					"header-id", "csv-shoe-size");
			assertTrue(xml.contains("subcode=\"no-such-item\""), xml);
			// the default headers of an event export, labelled from the language file
			TestDatabase.english();
			xml = TestDatabase.xml(ctx, "report-template-default-headers-info", "report-type", "event-export");
			assertTrue(xml.contains("<headers-info><header-id>csv-principal-id</header-id><header-display-order>1</header-display-order>"
					+ "<header-label>User ID</header-label></headers-info>") && xml.contains("<header-label>Blank Column</header-label>"), xml);
			// a template just made is not the default nor a system one, so it can be deleted
			assertTrue(TestDatabase.xml(ctx, "report-export-template-delete", "template-id", templateId).contains("<status code=\"ok\"/>"));
			assertFalse(TestDatabase.xml(ctx, "report-export-templates-list").contains("Attendees"));
			// the account's own template made its default export template
			xml = TestDatabase.xml(ctx, "report-export-template-update", "report-type", "event-export", "template-name", "Speakers");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			templateId = TestDatabase.xml(ctx, "report-export-templates-list").replaceAll("(?s).*template-id=\"(\\d+)\".*", "$1");
			xml = TestDatabase.xml(ctx, "report-export-set-default-template", "template-id", templateId);
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			xml = TestDatabase.xml(ctx, "report-export-templates-list");
			assertTrue(xml.matches("(?s).*is-default-template=\"true\"[^>]*><template-name>Speakers</template-name>.*"), xml);

			// the account's disk-space quota on the dashboard
			ctx.prepareStatement("INSERT INTO pps_acl_quotas (acl_id, quota_id, used, limit, date_end) VALUES (7, 14, 1234, 5000, DATEADD(day, 1, CURRENT_TIMESTAMP))").executeUpdates();
			xml = TestDatabase.xml(ctx, "report-dashboard-diskspace-quota");
			assertTrue(xml.contains("<row used=\"1234\" limit=\"5000\">"), xml);

			// a report saved by a user, listed, and an unreadable query; a warehouse report of the account's users
			Context user = TestDatabase.login(6441);
			try {
				ctx.prepareStatement("INSERT INTO pps_group_member_rollup (group_id, principal_id, depth) VALUES (7002, 6441, 1)").executeUpdates();
				xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"user-report\">"
						+ "<select name=\"login\"/><filter field=\"login\" type=\"=\" value=\"'ada@example.com'\"/></report></connect-reporting-query>");
				assertTrue(xml.contains("<report-dw-query><row><login>ada@example.com</login></row></report-dw-query>"), xml);
				// a quiz of three questions averaging 6, 8 and 10: one row counting them beside the sum of their averages
				for (String sql : new String[] { "INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, version) VALUES (6443, 7, 7, 'Quiz', 0, 1)",
						"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version, deleted) VALUES (6443, 6444, 0, 1, 0)",
						"INSERT INTO pps_asset_interactions (interaction_id, asset_id, interaction_type, display_seq) VALUES (6445, 6444, 2, 1), (6446, 6444, 2, 2), (6447, 6444, 2, 3)",
						"INSERT INTO pps_transcript_details (transcript_id, interaction_id, score) VALUES (6448, 6445, 6), (6448, 6446, 8), (6448, 6447, 10)" }) {
					ctx.prepareStatement(sql).executeUpdates();
				}
				xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"question-report\">"
						+ "<select name=\"number_of_questions\"/><select name=\"total_average_score\"/>"
						+ "<filter field=\"dim_sco_details_sco_id\" type=\"=\" value=\"6443\"/></report></connect-reporting-query>");
				assertTrue(xml.contains("<report-dw-query><row number-of-questions=\"3\" total-average-score=\"24\"/></report-dw-query>"), xml);
				xml = TestDatabase.xml(user, "report-dw-update", "name", "Course status", "description", "By course",
						"report", "<connect-reporting-query/>");
				assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
				xml = TestDatabase.xml(user, "report-dw-list");
				assertTrue(xml.contains("<name>Course status</name>") && xml.contains("owner-id=\"6441\""), xml);
				TestDatabase.xml(user, "report-dw-delete", "name", "Course status");
				assertFalse(TestDatabase.xml(user, "report-dw-list").contains("Course status"));
				xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=");
				assertTrue(xml.contains("<invalid field=\"xml-query\"") && xml.contains("subcode=\"format\""), xml);
			} finally {
				user.close();
			}
		} finally {
			ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 14 AND used = 1234").executeUpdates();
			ctx.close();
		}
	}

	/** A warehouse report's custom field names are kept for the account that asked, apart from another account's. */
	@Test
	void keepsTheCustomFieldNamesOfEachAccount() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ReportManager.class.getName());
		Context user = TestDatabase.login(6451);
		try {
			String xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"custom-field-report\">"
					+ "<select name=\"custom-field-name\"/></report></connect-reporting-query>");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			// another account's names, as its own query would keep them
			ReportManager.setCustomFieldsToNames(() -> 6452L, List.of(Row.emptyRow().set("custom-field-name", "Shoe size")));
			assertEquals(List.of(), ReportManager.getCustomFieldNames(() -> 7L));
			assertEquals(1, ReportManager.getCustomFieldNames(() -> 6452L).size());
		} finally {
			user.close();
		}
	}

	/** The peak concurrent users and the meeting minutes of each day, the day taken in an administrator's time zone (Asia/Tokyo, 64). */
	@Test
	void putsEachPeakOnTheDayOfTheUsersTimeZone() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ReportManager.class.getName());
		Context ctx = new Context("reports-test");
		Context user = TestDatabase.login(6461);
		try {
			// 10:00 and 20:00 UTC on 1 March are 19:00 on 1 March and 05:00 on 2 March in Tokyo
			for (String sql : new String[] { "INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, version) VALUES (6462, 7, 7, 'Standup', 3, 1)",
					"INSERT INTO pps_transcript_counts (acl_id, date_created, transcript_count) VALUES (6462, '2019-03-01 10:00:00', 3), (6462, '2019-03-01 20:00:00', 5)",
					"INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (6461, 1, 64)",
					"INSERT INTO pps_group_member_rollup (group_id, principal_id, depth) VALUES (7002, 6461, 1)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			String xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"peak-concurrent-meeting-users\">"
					+ "<select name=\"transcript-count\"/><select name=\"date-created\"/>"
					+ "<filter field=\"date-created\" type=\"&gt;\" value=\"2019-01-01T00:00:00.000\"/>"
					+ "<filter field=\"date-created\" type=\"&lt;\" value=\"2019-12-31T00:00:00.000\"/></report></connect-reporting-query>");
			assertTrue(xml.contains("<report-dw-query><row><date-created>2019-03-01</date-created><transcript-count>3</transcript-count></row>"
					+ "<row><date-created>2019-03-02</date-created><transcript-count>5</transcript-count></row></report-dw-query>"), xml);
			// a meeting from 23:30 on 1 March to 00:30 on 2 March in Tokyo has 30 minutes on each day
			ctx.prepareStatement("INSERT INTO pps_transcripts (transcript_id, asset_id, sco_id, status, date_created, date_closed) "
					+ "VALUES (6463, 1, 6462, 'C', '2019-03-01 14:30:00', '2019-03-01 15:30:00')").executeUpdates();
			xml = TestDatabase.xml(user, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"meeting-activity-usage-report\">"
					+ "<select name=\"date-created\"/><select name=\"date-closed\"/>"
					+ "<filter field=\"date-created\" type=\"&gt;\" value=\"2019-01-01T00:00:00.000\"/>"
					+ "<filter field=\"date-created\" type=\"&lt;\" value=\"2019-12-31T00:00:00.000\"/></report></connect-reporting-query>");
			assertTrue(xml.contains("<report-dw-query><row><date-created>2019-03-01</date-created><total-user-minutes>30</total-user-minutes></row>"
					+ "<row><date-created>2019-03-02</date-created><total-user-minutes>30</total-user-minutes></row></report-dw-query>"), xml);
		} finally {
			user.close();
			ctx.close();
		}
	}
}
