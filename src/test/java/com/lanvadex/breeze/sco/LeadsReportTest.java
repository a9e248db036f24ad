package com.lanvadex.breeze.sco;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;

/** An event's registrants, their answers and campaigns: the leads its stored criteria qualify are counted, by campaign, and marked in the participants report. */
class LeadsReportTest {

	@Test
	void leadsAreCountedByCampaign() throws Exception {
		TestDatabase.account();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.event.EventManager");
		ActionDispatcher.install(TrackingManager.class.getName());
		ActionDispatcher.install(Reports.class.getName());
		Context ctx = new Context("leads-test");
		try {
			ctx.beginTrans();
			// 6804 is stored before the event whose SOURCE_ID points at it.
			for (long id : new long[] { 6804, 6800 }) {
				Acl acl = new Acl();
				acl.set(Acl.ID, id);
				acl.set(Acl.PARENT_ID, 7L);
				ctx.update(acl);
				Sco sco = new Sco();
				sco.set(Sco.ID, id);
				sco.set(Sco.ACCOUNT_ID, 7L);
				sco.set(Sco.TYPE, id == 6800 ? Sco.TYPE_EVENT : Sco.TYPE_CONTENT);
				sco.set(Sco.NAME, id == 6800 ? "Spring webinar" : "Webinar deck");
				sco.set(Sco.VERSION, 0L);
				sco.set(Sco.LANG, "en");
				if (id == 6800) {
					sco.set(Sco.SOURCE_ID, 6804L);
				}
				ctx.update(sco);
			}
			// three registrants of the event
			for (long id = 6810; id <= 6812; id++) {
				// A local copy, because the lambdas can only capture an effectively final
				// variable, not the loop counter.
				long p = id;
				CoreDAL.addGroupMembership(ctx, () -> p, () -> p);
			}
			ctx.commitTrans();
			for (String sql : new String[] { "INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) VALUES "
					+ "(6810, 7, 'Ann Lead', 'ann6810@example.com', 0, 0, 0), (6811, 7, 'Ben Lead', 'ben6811@example.com', 0, 0, 0), "
					+ "(6812, 7, 'Cy Other', 'cy6812@example.com', 0, 0, 0)",
					"INSERT INTO pps_users (user_id) VALUES (6810), (6811), (6812)",
					"INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (6800, 6810, 2), (6800, 6811, 2), (6800, 6812, 2)",
					"INSERT INTO pps_event_details (event_id, password_bypass) VALUES (6800, 0)",
					// the event's registration questions: the company and the campaign the registrant came from
					"INSERT INTO pps_assets (asset_id, physical_path, date_created) VALUES (6801, '7/6801/', CURRENT_TIMESTAMP)",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6800, 6801, 0, 0)",
					"INSERT INTO pps_asset_interactions (interaction_id, asset_id, name, interaction_type, description, is_required, display_seq) "
							+ "VALUES (6802, 6801, 'company', 4, 'Company', 1, 1), (6803, 6801, 'campaign', 14, 'Campaign', 0, 2)",
					"INSERT INTO pps_transcripts (transcript_id, principal_id, sco_id, status, date_created) VALUES "
							+ "(6820, 6810, 6800, 'C', CURRENT_TIMESTAMP), (6821, 6811, 6800, 'C', CURRENT_TIMESTAMP), (6822, 6812, 6800, 'C', CURRENT_TIMESTAMP)",
					"INSERT INTO pps_transcript_details (transcript_id, interaction_id, response, date_created) VALUES (6820, 6802, 'Acme', CURRENT_TIMESTAMP), "
							+ "(6820, 6803, 'spring', CURRENT_TIMESTAMP), (6821, 6802, 'Acme', CURRENT_TIMESTAMP), (6822, 6802, 'Other', CURRENT_TIMESTAMP), "
							+ "(6822, 6803, 'spring', CURRENT_TIMESTAMP)",
					// leads are the registrants from Acme, whatever time they spent in the event
					"INSERT INTO pps_sco_lead_criteria (sco_id, criteria_rule) VALUES (6800, '<LeadCriteria><AttendanceCriteria minDuration=\"0\" durationCheck=\"false\"/>"
							+ "<RegistrationCriteria operation=\"or\"><Rule questionId=\"6802\" response=\"Acme\" check=\"match\" questionType=\"fill-in\"/>"
							+ "</RegistrationCriteria></LeadCriteria>')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// Ann and Ben answered Acme and Cy answered Other, so 2 of the 3 registrants are
			// leads.
			assertEquals(2, ((Row) dispatch(ctx, "report-qualified-leads-count", "sco-id", "6800").getResponse("report-qualified-leads-count")).getLong("leadcount"));
			// one lead came from the spring campaign, the other from none
			Map<String, Long> campaigns = new HashMap<String, Long>();
			// Only leads are counted: Ann came from spring, Ben gave no campaign and is keyed
			// null, Cy came from spring but is not a lead.
			for (Iterator<Row> i = ((Rows) dispatch(ctx, "report-campaign-leads-count", "sco-id", "6800").getResponse("report-campaign-leads-count")).iterator(); i.hasNext();) {
				Row row = i.next();
				campaigns.put(row.getString("campaign-id"), row.getLong("leadcount"));
			}
			// remove returns the count and drops the key, so the isEmpty check below proves no
			// other campaign was listed.
			assertEquals(1L, campaigns.remove("spring"));
			// HashMap accepts the null key that a lead without a campaign answer produces.
			assertEquals(1L, campaigns.remove(null));
			assertTrue(campaigns.isEmpty());
			// the participants report gives each registrant's answers and whether they are a lead
			// (a template is named so the account needs no default export template; the XML report uses none)
			String xml = TestDatabase.xml(ctx, "report-event-participants-complete-information", "sco-id", "6800", "template-id", "6805");
			assertTrue(xml.contains("<question id=\"6802\" description=\"Company\"/>"), xml);
			assertTrue(xml.contains("name=\"Ben Lead\" login=\"ben6811@example.com\""), xml);
			assertTrue(xml.matches("(?s).*principal_id=\"6811\"[^>]* isLead=\"Yes\" registration_question_6802=\"Acme\".*"), xml);
			// Cy's campaign answer is still reported, though Cy is not a lead.
			assertTrue(xml.matches("(?s).*principal_id=\"6812\"[^>]* isLead=\"No\" registration_question_6802=\"Other\" [^>]*registration_question_6803=\"spring\".*"), xml);
			// criteria joined by an operator the report does not know are refused
			ctx.prepareStatement("UPDATE pps_sco_lead_criteria SET criteria_rule = REPLACE(criteria_rule, '\"or\"', '\"xor\"') WHERE sco_id = 6800").executeUpdates();
			assertEquals("not-supported", dispatch(ctx, "report-qualified-leads-count", "sco-id", "6800").getStatus().getCode());
		} finally {
			ctx.close();
		}
	}
}
