package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.ArrayList;
import java.util.List;

public class ReportingDAL {

	public static Rows getReportEventRegistrants(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// The same subquery serves both list and count: when the request carries "sum", only
		// COUNT(*) is returned. DISTINCT keeps a principal with several completed actions from
		// being counted twice.
		Statement ps = ctx.prepareStatement(
				"SELECT " + (req.contains("sum") ? "COUNT(*) as reg_count" : "*") + " FROM ( " +
				"SELECT DISTINCT p.name AS principal_name, p.login, p.principal_id FROM pps_actions a, " +
						"pps_action_principal_status s, pps_principals p " +
				"WHERE a.target_acl_id = ? " +
				"AND a.action_id = s.action_id " +
				"AND a.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) " +
				"AND s.status='C' " +
				"AND p.account_id = ? " +
				"AND p.principal_id = s.principal_id " +
				"AND p.disabled is NULL " +
				") x WHERE 1 = 1 ",
				new Filter(req));
		
		// Placeholders are bound by position: the sco's acl id, eight template ids for the IN
		// list, then the account.
		int paramIndex = 0;
		
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong(++paramIndex, Action.PERMISSION_APPROVED);
		ps.setLong(++paramIndex, Action.PERMISSION_DENIED);
		ps.setLong(++paramIndex, Action.PERMISSION_PENDING);
		ps.setLong(++paramIndex, Action.EVENT_UPDATE);
		ps.setLong(++paramIndex, Action.EVENT_THANK_YOU);
		ps.setLong(++paramIndex, Action.EVENT_REMINDER);
		ps.setLong(++paramIndex, Action.EVENT_INVITE);
		ps.setLong(++paramIndex, Action.EVENT_CUSTOM);
		ps.setId(++paramIndex, ctx.getAccount());
		
		return ps.getRows();
	}

	/**
	 * Builds a per-user report of the event's attendance (or permissions when
	 * permissionReport is set), with one column per asset question. The CSV
	 * column headers are appended to cvsHeaders.
	 */
	public static Rows addEventUserReport(Context ctx, ActionRequest req, Id sco, 
								boolean permissionReport, List<Row> cvsHeaders) throws Exception {
		// get a list of asset questions
		Statement ps = ctx.prepareStatement(
			"SELECT a.interaction_id, a.source_interaction_id, a.description FROM pps_asset_interactions a, " +
								"pps_sco_assets s " +
				"WHERE a.asset_id = s.asset_id " +
					"    AND s.sco_id=? " +
				"ORDER BY a.display_seq asc " );
		
		ps.setId(1, sco);
		Rows rows = ps.getRows();
		
		// based on the number of questions in the asset, set up the query
		StringBuilder query = new StringBuilder(
				"SELECT * FROM " +
					"    (SELECT distinct a.acl_id AS sco_id, p.principal_id, " + 
							(permissionReport ? 
						"     tr2.date_created, " : 
						"     tr.date_created, ") +
						"         p.login, p.name, " +
							(permissionReport ?
						"     a.permission_id " : 
						"     CASE WHEN tr.transcript_id IS NULL THEN 'absent' " +
						"     ELSE 'attended' END as status ") );
		Row h = null;
		
		// These six headers must stay in the same order as the fixed select columns before the
		// question subselects.
		h = Row.emptyRow();
		h.set("header", "sco_id");
		cvsHeaders.add(h);
		
		h = Row.emptyRow();
		h.set("header", "principal_id"); 
		cvsHeaders.add(h);

		h = Row.emptyRow();
		h.set("header", "date_created");
		cvsHeaders.add(h);

		h = Row.emptyRow();
		h.set("header", "login");
		cvsHeaders.add(h);

		h = Row.emptyRow();
		h.set("header", "name");
		cvsHeaders.add(h);
		
		h = Row.emptyRow();
		h.set("header",  (permissionReport? "permission_id" : "status"));
		cvsHeaders.add(h);

		List<Id> params = new ArrayList<Id>();
		
		int i = 0;
		// Each question adds one select column, one CSV header and one parameter, so cvsHeaders
		// columns line up with result columns; with three questions the columns are question0 to
		// question2 after the six fixed ones. With no questions only the six fixed columns are
		// produced.
		for  (Row q : rows) {
			query.append(// for each question in the asset, get the response
			", (SELECT top 1 td.response " +
				"   FROM pps_transcript_details td " +
				"   WHERE tr2.transcript_id = td.transcript_id " +
				"       AND td.interaction_id = ? " +
					"   ORDER BY td.date_created desc) ");
			// The alias counter starts at 0 and increases per question, keeping column names
			// unique.
			query.append(" AS question" + i++ + " ");
			
			// add the question description to cvsHeaders
			h = Row.emptyRow();
			h.set("header", q.getString(AssetInteraction.DESCRIPTION));
			cvsHeaders.add(h);
			
			
			// store the question interaction ids for the query parameters
			params.add(q.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ?
					q.getId(AssetInteraction.ID) :
						q.getId(AssetInteraction.SOURCE_INTERACTION_ID));
		}
		// The question subselects read tr2, the latest non-"l-" transcript with an asset, while
		// the attendance status uses tr, transcripts of the source sco made after this sco was
		// created.
		query.append(
				"FROM (SELECT " + new Principal().getSelectStar() + 
						"       FROM pps_principals" +
						"       WHERE account_id=?) p" +
					"     LEFT OUTER JOIN" +
					"     (SELECT tr.transcript_id, tr.principal_id, tr.date_created" +
						"      FROM pps_transcripts tr, pps_scos s" +
						"      WHERE s.sco_id = ?" +
						"          AND tr.sco_id = s.source_sco_id" +
						"          AND tr.date_created > s.date_created" + 
						"          AND tr.status IN ('P', 'F', 'C', 'I') ) tr" +
					"      ON (p.principal_id = tr.principal_id)" +
					"     LEFT OUTER JOIN" +
					"     (SELECT principal_id, transcript_id, date_created" +
						"      FROM pps_transcripts t1" +
						"      WHERE sco_id = ?" +
						"          AND date_created =" +
					"             (SELECT max(date_created)" +
						"              FROM pps_transcripts t2" +
						"              WHERE t2.sco_id = ?" +
						"                  AND t2.ticket NOT LIKE 'l-%'" +
						"                  AND t1.principal_id = t2.principal_id" +
						"                 AND t2.status IN ('P', 'F', 'C', 'I')" +
						"                  AND t2.asset_id IS NOT NULL)) tr2" +
					"     ON (p.principal_id = tr2.principal_id)" +
					"     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r" +
					" WHERE r.group_id = a.principal_id" +
					"     AND r.principal_id = p.principal_id" +
					"     AND a.acl_id=?" +
					"     AND a.permission_id IN (?,?,?,?,?,?,?,?)" +
					"     AND p.principal_id NOT IN (?,?)" +
				") t WHERE 1=1 ");
		
		ps = ctx.prepareStatement(query.toString(), new Filter(req));
		
		int index = 0;
		
		// set up the paramaters for the query 
		for (Id param : params) {
			// Question interaction ids come first because their subselects appear in the select
			// list before the FROM clause; one id per question row, in display_seq order.
			ps.setId(++index, param);
		}
		
		Row scoInfo = ctx.fetch(new Sco(sco));

		// After the question ids come the account id, the sco bound four times (the tr join, tr2
		// and its max subquery, then acl_id), eight permission ids, and two excluded principal
		// ids, in the order their placeholders follow in the FROM and WHERE text.
		ps.setId(++index, scoInfo.getId(Sco.ACCOUNT_ID));
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setLong(++index, AclEntry.INVITED);
		ps.setLong(++index, AclEntry.PENDING);
		ps.setLong(++index, AclEntry.DENIED);
		ps.setLong(++index, AclEntry.VIEW);
		ps.setLong(++index, AclEntry.MINI_HOST);
		ps.setLong(++index, AclEntry.MANAGE);
		ps.setLong(++index, AclEntry.HOST);
		ps.setLong(++index, AclEntry.EVIL_HOST);
		ps.setLong(++index, Principal.ID_PUBLIC);
		ps.setLong(++index, Principal.ID_LOGGED_IN);
			
		return ps.getRows();
	}

	public static Rows getReportEventAttendedCount(Context ctx, ActionRequest req, Sco sco) throws Exception {
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true);
		// Counts distinct principals, so a user with several attendance rows in the duration query
		// counts once.
		Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT principal_id) as num_attended FROM ("+attendanceQuery+") v WHERE 1 = 1", new Filter(req));
		return ps.getRows();
	}
	
	public static Rows getReportEventAttended(Context ctx, ActionRequest req, Sco sco) throws Exception {
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true);
		Statement ps = ctx.prepareStatement("SELECT * FROM ("+attendanceQuery+") v WHERE 1 = 1", new Filter(req));
		return ps.getRows();
	}

	public static Rows getReportEventInvitations(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// Unlike the registrant report there is no DISTINCT, so a principal invited by several
		// completed invite actions appears once per action.
		Statement ps = ctx.prepareStatement(
				"SELECT " + (req.contains("sum") ? "COUNT(*) as invite_count" : "*") + " FROM ( " +
				"SELECT p.name AS principal_name, p.login, p.principal_id FROM pps_actions a, " +
						"pps_action_principal_status s, pps_principals p " +
				"WHERE a.target_acl_id = ? " +
				"AND a.action_id = s.action_id " +
				"AND a.template_id = ? " +
				"AND s.status='C' " +
				"AND p.account_id = ? " +
				"AND p.disabled IS NULL " +
				"AND p.principal_id = s.principal_id) x WHERE 1 = 1 ",
				new Filter(req));
		
		int paramIndex = 0;
		
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong(++paramIndex, Action.EVENT_INVITE);
		ps.setId(++paramIndex, ctx.getAccount());
		
		return ps.getRows();
	}

	public static Rows getReportEventSummary(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx.prepareStatement(
		        "SELECT * FROM( " +
				"SELECT COUNT (DISTINCT p.login) as num_users, acl.permission_id, p.principal_id, gru.depth " +
				"from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p " +
				"WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id " +
				    "AND acl.acl_id = ? AND p.has_children = 0 "+
				"AND p.account_id = ? " +
				"GROUP BY acl.permission_id, p.principal_id, gru.depth) x WHERE 1 = 1 ",
				new Filter(req));

		int paramIndex = 0;

		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setId(++paramIndex, ctx.getAccount());

		// The summary row limit is raised by the unlimited ratio so large events are not cut at
		// the default maximum row count.
		Rows rows = ps.getRows();
		rows.setMaxRows(ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio);
		return rows;
	}

	public static Rows getReportEventSummaryUsers(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT DISTINCT p.login, p.name as principal_name, acl.permission_id, gru.depth " +
						"from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p " +
						"WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id " +
						"AND acl.acl_id = ? AND p.has_children = 0 "+
						"AND p.account_id = ? " +
						" {where_sql}  " +
						"GROUP BY p.login, p.name, acl.permission_id, gru.depth ",
				new Filter(req));

		int paramIndex = 0;

		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setId(++paramIndex, ctx.getAccount());
		
		return ps.getRows();
	}
	
	/**
	 * Fetches the event's email report as CSV rows. When the context has a
	 * language, the localized column headers are appended to csvHeaders.
	 */
	public static Rows getEventEmailCSVReport(Context ctx, Id eventId, List<Row> csvHeaders) throws Exception {
		StringBuilder query = new StringBuilder();
		// first with clause gets all email to and notification to actions related to the event
		// second with clause gets the subject, recipient, trigger and template of those actions
		// third with clause calculates each email row's recipients, status, sent date and date scheduled
		// main select statement generates the rows
		query.append("WITH RELATED_EMAIL_ACTIONS AS " +
				"(SELECT a.action_id, 'email' as type " +
				    "FROM pps_acl_fields aclf " +
				    "JOIN pps_actions a ON a.action_id = aclf.acl_id " +
				    "WHERE aclf.value = ? " +
				    "AND aclf.field_id = ? " +
				    "AND a.action_type_id = ? " +
				    "AND a.template_id IN (?,?,?,?) " +
		        "UNION " +
				    "SELECT a.action_id, 'notification-bulk' as type " +
				    "FROM pps_actions a " +
				    "WHERE a.target_acl_id = ? " +
				    "AND a.action_type_id = ? " +
				    "AND a.template_id IN (?, ?, ?, ?, ?, ?) " +
				"),");
		query.append("REPORT_INFO AS " +
				"( SELECT " +
				      "a.action_id, a.type, " +
				      "MIN(Case aclf.field_id When ? Then aclf.value End) AS SUBJECT, " +
				      "MIN(Case aclf.field_id When ? Then aclf.value End) AS RECIPIENT, " +
				      "MIN(Case aclf.field_id When ? Then aclf.value End) AS [TRIGGER], " +
				      "MIN(Case aclf.field_id When ? Then aclf.value End) AS TEMPLATE_ID " +
				   "FROM related_email_actions a " +
				   "JOIN pps_acl_fields aclf ON a.action_id = aclf.acl_id " +
				   "WHERE aclf.field_id IN (?,?,?,?) " +
				   "GROUP BY action_id, a.type " +
				"),");
		query.append("EVENT_EMAIL_REPORT AS " +
				"( SELECT " +
				      "i.type as type, " +
				      "CASE a.template_id " +
			            "WHEN ? THEN 'registered' " +      // EVENT_UPDATE
			            "WHEN ? THEN 'attendee' " +        // EVENT_THANK_YOU
			            "WHEN ? THEN 'invited' " +          // EVENT_REMINDER
			            "WHEN ? THEN 'absentee' " +        // EVENT_ABSENTEE_FOLLOW_UP
			            "WHEN ? THEN 'invited' " + 		 // EVENT_INVITE
			            "WHEN ? THEN " +                   // EVENT_CUSTOM: recipients come from its AF_RECIPIENT_GROUP field
			                    "(SELECT aclf.value " +
			                     "FROM pps_acl_fields aclf " +
			                     "WHERE aclf.acl_id = a.action_id " +
			                     "AND aclf.field_id = ?)" +
			                    " " +
			            "ELSE i.recipient END " +
			          "as recipients, " +
			          "i.subject as subject, " +
			          "i.[trigger] as trigger_name, " +
			          "templ.display_name as template_name, " +
			          "CASE WHEN a.status = 'C' AND a.date_completed IS NOT NULL AND a.date_scheduled IS NOT NULL THEN 'C' " +
			               "WHEN a.status IN ('S', 'P', 'I', 'N', 'R') THEN 'Q' " +
			               "WHEN a.status IN ('O', 'B', 'E') THEN a.status " +
			           "ELSE 'exclude-from-report' " +
			           "END as status, " +
			          "a.date_completed as date_completed, " +
			          "a.date_scheduled as date_scheduled " +
			       "FROM report_info i " +
			       "JOIN pps_actions a ON a.action_id = i.action_id " +
			       "JOIN pps_cq_templates templ ON i.template_id = templ.template_id " +
			    "UNION " +
			    "SELECT " + 
			      "'notification' as type, " +
			      "af.value as recipients, " +
			      "COALESCE(aps.email_subject, i.subject) as subject, " +
			      "i.[trigger] as trigger_name, " +
			      "templ.display_name as template_name, " +
			      "aps.status," +
			      "aps.date_created as date_completed, " +
			      "a.date_scheduled " +
			    "FROM report_info i " +
			    "JOIN pps_actions a ON i.action_id = a.action_id " +
			    "JOIN pps_action_principal_status aps ON i.action_id = aps.action_id " +
			    "JOIN pps_acl_fields af ON aps.principal_id = af.acl_id " +
			    "JOIN pps_cq_templates templ ON i.template_id = templ.template_id " +
			    "WHERE i.type = 'notification-bulk' " +
			    "AND af.field_id = ? " +
			 ")");
		// selects only the reportable rows and turns type, recipient group, trigger and status
		// values into localization keys so that the csv report is human readable
		query.append("SELECT '{csv-' + r.type + '-type}' as type, " +
						 "CASE r.type " +
						 "WHEN 'notification-bulk' THEN '{csv-' + r.recipients + '-recipient-group}' " +
						 "ELSE r.recipients END as recipients, " +
						 "r.subject, '{csv-' + r.trigger_name + '-trigger}' as trigger_name, " +
						 "r.template_name, " +
						 "r.date_scheduled, " +
						 "r.date_completed, " +
						 "CASE r.status WHEN 'C' THEN '{csv-sent-status}' " +
						 "WHEN 'Q' THEN '{csv-queued-status}' " +
						 "WHEN 'O' THEN '{csv-opt-out-status}' " +
						 "WHEN 'B' THEN '{csv-blocked-status}' " +
						 "WHEN 'E' THEN '{csv-bounced-error-status}' " +
						 "END as status " +
				"FROM EVENT_EMAIL_REPORT r " +
				"WHERE r.status <> 'exclude-from-report' " +
				"ORDER BY r.date_scheduled DESC, r.type ASC, r.status ASC;");
		
		// index is incremented before every parameter, in the order
		// the placeholders appear in the query
		
		Statement ps = ctx.prepareStatement(query.toString());
		// Bind order must match placeholder order across all three WITH clauses and the
		// EVENT_EMAIL_REPORT branch: 1 event id, 1 field id, 1 action type, 4 email templates,
		// then event id, notify type and 6 notification templates, 4 field ids for the MIN(CASE)
		// pivot, the same 4 for its IN list, 6 template ids plus a recipient-group field for the
		// recipients CASE, and a final email field, 29 in all.
		int index = 0;
		// aclf.value is a string column, so the event's database id is compared as text here,
		// while the notification branch binds the same event as an Id against target_acl_id.
		ps.setString(++index, String.valueOf(eventId.getDatabaseId()));
		ps.setLong(++index, FieldName.AF_EMAIL_SCO_ID);
		ps.setLong(++index, Action.TYPE_EMAIL);
		ps.setLong(++index, Action.PERMISSION_APPROVED);
		ps.setLong(++index, Action.PERMISSION_DENIED);
		ps.setLong(++index, Action.PERMISSION_PENDING);
		ps.setLong(++index, Action.SCO_VIEW);
		ps.setId(++index, eventId);
		ps.setLong(++index, Action.TYPE_NOTIFY);
		ps.setLong(++index, Action.EVENT_UPDATE);
		ps.setLong(++index, Action.EVENT_THANK_YOU);
		ps.setLong(++index, Action.EVENT_REMINDER);
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP);
		ps.setLong(++index, Action.EVENT_INVITE);
		ps.setLong(++index, Action.EVENT_CUSTOM);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
		// The pivot's IN list repeats the four field ids; binding them in the same order as the
		// CASE columns keeps each MIN(CASE) tied to its own column.
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
		// recipient arguments of EVENT_EMAIL_REPORT below
		ps.setLong(++index, Action.EVENT_UPDATE);
		ps.setLong(++index, Action.EVENT_THANK_YOU);
		ps.setLong(++index, Action.EVENT_REMINDER);
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP);
		ps.setLong(++index, Action.EVENT_INVITE);
		ps.setLong(++index, Action.EVENT_CUSTOM);
		ps.setLong(++index, FieldName.AF_RECIPIENT_GROUP);
		ps.setLong(++index, FieldName.AF_EMAIL);
		
		// Headers are only added when a language is set; without one csvHeaders is left unchanged
		// and the rows still return.
		String lang = ctx.getLanguage();

		if (lang != null) {
			Row h = null;

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Type-header", false));
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Recipients-header", false));
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Subject-header", false));
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Trigger-Name-header", false));
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Template-Name-header", false));
			csvHeaders.add(h);

			// Both date headers carry the context time zone offset so readers know which zone the
			// dates are in.
			String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Date-Scheduled-header", false) + timeZoneOffsetString);
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Date-Completed-header", false) + timeZoneOffsetString);
			csvHeaders.add(h);

			h = Row.emptyRow();
			h.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Status-header", false));
			csvHeaders.add(h);
		}

		return ps.getRows();
	}

	public static Rows getOptedOutUsersReport(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT " +
				    "p.PRINCIPAL_ID as USER_ID, " +
				    "p.LOGIN, " +
				    "p.NAME, " +
				    "af.VALUE AS EMAIL, " +
				    "'{csv-' + ut.NAME + '-user-type}' AS TYPE, " +
				    "u.OPT_OUT_UPDATED as OPTED_OUT_DATE " +
				"FROM PPS_PRINCIPALS p " +
				"JOIN PPS_ACL_FIELDS af ON p.PRINCIPAL_ID = af.ACL_ID " +
				"JOIN PPS_EXT_ENUM_UTYPE ut ON p.TYPE = ut.TYPE " +
				"JOIN PPS_USERS u ON u.USER_ID = p.PRINCIPAL_ID " +
				"WHERE " +
				    "p.DISABLED IS NULL " +
				    "AND p.ACCOUNT_ID = ? " +
				    "AND af.FIELD_ID = ? " +
				    "AND EXISTS ( " +
				        "SELECT * " +
				        "FROM PPS_ACL_FIELDS af1 " +
				        "WHERE af1.ACL_ID = p.PRINCIPAL_ID " +
				            "AND af1.FIELD_ID = ? " +
				            "AND af1.VALUE = ? " +
				    " " +
				    ") " +
				"ORDER BY p.LOGIN");
		int paramIndex = 0;
		ps.setId(++paramIndex, accountId);
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		ps.setLong(++paramIndex, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
		// The opt-out flag is stored as text, so it is compared with the string form of true.
		ps.setString(++paramIndex, Boolean.TRUE.toString());
		return ps.getRows();
	}
}
