package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;

/** A question added to a content item, a learner's answer tracked on its transcript, a downloaded file and an event's lead criteria. */
class TrackingManagerTest {

	@Test
	void interactionsAnswersAndCriteriaAreStored() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(TrackingManager.class.getName());
		Context ctx = new Context("tracking-test");
		try {
			// Sco 6351 in account 7, asset 6352 linked to it at version 1, and transcript 6353
			// with ticket tk6353. The later actions reach these rows only through the sco id and
			// that ticket.
			for (String sql : new String[] { "INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (6351, 7)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version) VALUES (6351, 7, 7, 'Fire drill', 0, 1, 1)",
					"INSERT INTO pps_assets (asset_id, physical_path) VALUES (6352, '/6352/')",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6351, 6352, 0, 1)",
					"INSERT INTO pps_transcripts (transcript_id, asset_id, session_id, sco_id, ticket, status, date_created) "
							+ "VALUES (6353, 6352, 6354, 6351, 'tk6353', 'I', CURRENT_TIMESTAMP)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}

			String xml = TestDatabase.xml(ctx, "asset-interaction-update", "sco-id", "6351", "asset-type", "output", "interaction-type", "choice",
					"description", "Which exit is nearest?");
			// The first interaction added to the asset is expected at display-seq 1.
			assertTrue(xml.contains("interaction-type=\"choice\"") && xml.contains("display-seq=\"1\""), xml);
			// With (?s), .* spans newlines and the whole document is replaced by the captured id.
			// Without a match replaceAll returns the XML unchanged, and the next assertion fails.
			String interaction = xml.replaceAll("(?s).*interaction-id=\"(\\d+)\".*", "$1");
			xml = TestDatabase.xml(ctx, "asset-interaction-info", "sco-id", "6351", "asset-type", "output");
			assertTrue(xml.contains("interaction-id=\"" + interaction + "\"") && xml.contains("<description>Which exit is nearest?</description>"), xml);

			xml = TestDatabase.xml(ctx, "transcript-interactions-update", "sco-id", "6351", "ticket", "tk6353", "interaction-id", interaction,
					"score", "1", "response", "North stairs");
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			Row answer = ctx.prepareStatement("SELECT transcript_id, interaction_id, score, response FROM pps_transcript_details WHERE transcript_id = 6353")
					.getRow();
			// Row keys are the column names with hyphens, so interaction_id is read as
			// "interaction-id".
			assertEquals(interaction, answer.getString("interaction-id"));
			assertEquals("North stairs", answer.getString("response"));
			assertEquals(1, answer.getLong("score"));

			TestDatabase.xml(ctx, "user-download-content-update", "sco-id", "6351", "ticket", "tk6353", "content-name", "map.pdf");
			assertEquals("map.pdf", ctx.prepareStatement("SELECT content_name FROM pps_user_download_content WHERE transcript_id = 6353")
					.getRow().getString("content-name"));

			String criteria = "<QualifiedLead><AttendanceCriteria minDuration='15' durationCheck='true'/></QualifiedLead>";
			TestDatabase.xml(ctx, "event-lead-criteria-update", "sco-id", "6351", "criteria-rule", criteria);
			xml = TestDatabase.xml(ctx, "event-lead-criteria-info", "sco-id", "6351");
			// The criteria comes back as escaped text: < and > become entities, the single quotes
			// are left as they are.
			assertTrue(xml.contains("&lt;AttendanceCriteria minDuration='15' durationCheck='true'/&gt;"), xml);
		} finally {
			ctx.close();
		}
	}
}
