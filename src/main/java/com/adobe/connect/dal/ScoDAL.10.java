package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScoDAL {
	/**
	 * Method to get the poll questions (choice, multiple answer and open
	 * ended) of an event.
	 */
	public static Rows getPollCount(Context ctx, ActionRequest req,
			Row eventSco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s WHERE s.SCO_ID = ? AND s.INTERACTION_ID = ai.INTERACTION_ID AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc",
				new Filter(req));
		int paramIndex = 0;
		// Placeholders are bound in query order: the sco id, then the three interaction types of
		// the IN list.
		ps.setId(++paramIndex, eventSco.getId(Sco.ID));
		ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
		return ps.getRows();
	}

	/**
	 * Method to get the registration questions of an event.
	 */
	public static Rows getRegistartionQuestionCount(Context ctx,
			ActionRequest req, Row eventSco) throws Exception {
		// Grouping PPS_SCO_ASSETS by sco and asset gives one row per asset, so an asset stored in
		// several versions does not repeat its questions.
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID,ai.ASSET_ID, ai.NAME, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCOS as s, (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa WHERE  s.SCO_ID = ? AND sa.SCO_ID = s.SCO_ID  AND ai.ASSET_ID = sa.ASSET_ID order by ai.DISPLAY_SEQ asc",
				new Filter(req));
		int paramIndex = 0;
		ps.setId(++paramIndex, eventSco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Get the number of times the sco/folder has been viewed.
	 * 
	 * Views are captured via transcript records.
	 */
	public static Row getReportScoViews(Context ctx, ActionRequest req, Sco sco)
			throws Exception {
		// Views count only transcripts in status P, F, C or I, but last_viewed_date takes the
		// newest transcript of any status. A disabled sco yields no row. The derived table lets
		// later conditions name computed columns such as views, and 1 = 1 lets each added
		// condition start with AND.
		Statement ps = ctx
				.prepareStatement("SELECT * from ( "
						+ "    SELECT "
						+ "         scos.sco_id, "
						+ "         scos.name AS name, "
						+ "         scos.type AS type, "
						+ "         CASE type WHEN -1 THEN 1 ELSE 0 END AS is_folder, "
						+ "           (SELECT count(*) "
						+ "          FROM pps_transcripts "
						+ "          WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I')) AS views, "
						+ "        (SELECT max(date_created) "
						+ "          FROM pps_transcripts "
						+ "          WHERE sco_id = scos.sco_id) AS last_viewed_date "
						+ "    FROM "
						+ "         pps_scos scos "
						+ "    WHERE "
						+ "         scos.sco_id = ? "
						+ "         AND scos.disabled IS NULL "
						+ ") t where 1 = 1 ", new Filter(req));
		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRow();
	}

	/**
	 * Get the number of views of the sco/folder per principal and creation
	 * date.
	 * 
	 * Views are captured via transcript records.
	 */
	public static Rows getReportScoViewsOnly(Context ctx, ActionRequest req,
			Sco sco) throws Exception {
		// Grouping is on the exact date_created value, so this gives one row per principal per
		// creation timestamp, not per day.
		Statement ps = ctx
				.prepareStatement("SELECT * "
						+ "FROM ( "
						+ "  SELECT principal_id, date_created, count(*) AS views "
						+ "    FROM pps_transcripts " + "    WHERE sco_id = ? "
						+ "    AND status IN ('P', 'F', 'C', 'I') "
						+ "   GROUP BY date_created, principal_id "
						+ ") t WHERE 1 = 1 ", new Filter(req));
		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Gets a list of SCO ids that have a profile of the given class
	 */
	public static Rows getScoProfileRowsForMigration(Context ctx,
			String className) throws Exception {
		Statement ps = ctx
				.prepareStatement(" SELECT S.SCO_ID FROM PPS_ACL_FIELDS F, PPS_SCOS S "
						+ " WHERE F.ACL_ID = S.SCO_ID "
						+ "AND F.FIELD_ID = 75"
						+ " AND S.DISABLED IS NULL"
						+ "    AND F.VALUE LIKE ?");
		// The class name is wrapped in % for a substring match, so "Foo" also matches "MyFooBar".
		// Any % or _ inside className also acts as a LIKE wildcard.
		ps.setString(1, "%" + className + "%");
		return ps.getRows();
	}

	public static StringBuilder getUsersInEvent(Row scoInfo, boolean idsOnly)
			throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "
				+ EventDAL.getListOfUsersQuery(scoInfo.getString(Sco.ID), true,
						idsOnly) + ") as PRINCIPAL_INFO ");
		return leadQuery;
	}

	public static StringBuilder getQuestionStartQuery() throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		leadQuery
				.append("SELECT PRINCIPAL_ID FROM ( SELECT  ALL_RESPONSES.PRINCIPAL_ID, CASE WHEN ( ");
		return leadQuery;
	}

	/**
	 * This is the closing half of a lead query. The caller puts a condition between
	 * getQuestionStartQuery and this text; the result is grouped by principal, so that condition
	 * must be valid per group. Only principals whose condition gives 1 are returned.
	 */
	public static StringBuilder getQuestionEndPartQuery(Row scoInfo,
			List<Long> interactionIds) throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		// ROW_NUMBER numbers each principal's answers per interaction, newest first, and the outer
		// filter keeps number 1, so only the latest answer to each question counts. An interaction
		// matches the answer either through its source interaction or directly when it has no
		// source.
		leadQuery
				.append(") THEN 1 ELSE 0 END as IS_LEAD FROM ( SELECT t.PRINCIPAL_ID, ai.INTERACTION_ID, ai.INTERACTION_TYPE, td.RESPONSE , ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID, td.INTERACTION_ID order by td.DATE_CREATED desc) as responseVersion FROM  PPS_TRANSCRIPTS AS t , PPS_SCOS as s, PPS_TRANSCRIPT_DETAILS as td , PPS_ASSET_INTERACTIONS ai, PPS_SCO_ASSETS as sa  WHERE s.SCO_ID = "
						+ scoInfo.getString(Sco.ID)
						+ " AND t.SCO_ID  in (s.SOURCE_SCO_ID, s.SCO_ID) AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID  AND sa.sco_id in (s.SOURCE_SCO_ID, s.SCO_ID) AND ai.asset_id = sa.asset_id AND ( ai.source_INTERACTION_ID = td.INTERACTION_ID OR ( td.INTERACTION_ID = ai.INTERACTION_ID AND ai.source_INTERACTION_ID IS NULL)) ");

		// An empty list adds no restriction, so every interaction of the sco is considered. For
		// [5, 7] this appends "AND ai.INTERACTION_ID IN (5, 7)".
		if (!interactionIds.isEmpty()) {
			leadQuery.append("AND ai.INTERACTION_ID IN (");
			int interactionIdIndex = 0;
			for (Long interactionId : interactionIds) {
				leadQuery.append(interactionId);
				if (++interactionIdIndex < interactionIds.size()) {
					leadQuery.append(", ");
				}
			}
			leadQuery.append(")");
		}

		leadQuery
				.append(") as ALL_RESPONSES  WHERE (ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null) GROUP BY ALL_RESPONSES.PRINCIPAL_ID ) questions_lead_table where questions_lead_table.is_lead =1 ");
		return leadQuery;
	}

	public static Row getLeadsCount(Context ctx, String leadQuery)
			throws Exception {
		StringBuilder leadCountQuery = new StringBuilder();
		leadCountQuery.append("select count(*) as leadcount from ( " + leadQuery
				+ " ) as qualifiedLeadsList");
		Statement ps = ctx.prepareStatement(leadCountQuery.toString(), null);
		return ps.getRow();
	}

	public static Rows getLeadsCampaign(Context ctx, Row scoInfo,
			String leadQuery) throws Exception {
		StringBuilder leadCampaignQuery = new StringBuilder();
		// The left join keeps leads with no campaign answer; they are counted under a null
		// campaign_id.
		leadCampaignQuery.append("select campaign_id, count(*) as leadcount from ( "
				+ leadQuery
				+ " ) as leadReport left join ( "
				+ getCampaignQuery(scoInfo)
				+ " )  as campaignReport on leadReport.principal_id = campaignReport.principal_id group by campaign_id");
		Statement ps = ctx
				.prepareStatement(leadCampaignQuery.toString(), null);
		return ps.getRows();
	}

	public static Rows findLeads(Context ctx, String leadQuery)
			throws Exception {
		Statement ps = ctx.prepareStatement(leadQuery, null);
		return ps.getRows();
	}

	public static StringBuilder getCampaignQuery(Row scoInfo) throws Exception {
		StringBuilder query = new StringBuilder();
		// Only the newest campaign answer per principal is kept, and only from assets of the sco's
		// current version.
		query.append("select principal_id, response as campaign_id from ( "
				+ "SELECT td.response, t.principal_id, ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID  order by td.DATE_CREATED desc) as responseVersion "
				+ "FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai,pps_transcript_details td, pps_transcripts t "
				+ "WHERE sco.sco_id = sa.sco_id AND sco.version = sa.version AND sa.asset_id = ai.asset_id "
				+ "AND sa.asset_type = 0 AND ai.interaction_type=14"
				+ " AND ai.interaction_id =  td.interaction_id "
				+ "AND td.transcript_id = t.transcript_id "
				+ "AND t.SCO_ID = sco.SCO_ID "
				+ "AND sco.sco_id = "
				+ scoInfo.getString(Sco.ID)
				+ " "
				+ ") as ALL_RESPONSES  WHERE (ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null)");
		return query;
	}

	public static StringBuilder getDurationQuery(Row scoInfo, int minDuration)
			throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		// minDuration is given in minutes and multiplied by 60 before the comparison, so 15
		// becomes 900. A principal exactly at the threshold is not included.
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "
				+ EventDAL.getDurationQuery(scoInfo.getString(Sco.ID))
				+ ") as PRINCIPAL_DURATION WHERE PRINCIPAL_DURATION.duration > "
				+ minDuration * 60 + " ");
		return leadQuery;
	}

	/**
	 * get list of Live Meetings in Sco-Shortcut with additional Fields:
	 * duration, name, participants, expected load
	 * 
	 * @param ctx
	 * @param seminarId
	 * @param filter
	 * @throws Exception
	 */
	public static Rows getSeminarSessions(Context ctx, Id seminarId,
			Filter filter) throws Exception {

		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		// Any failure of the lookup, including a missing row, leaves the fixed fallback id 311 in
		// use.
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311L;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT s.*");
		sql.append(", (select DATEDIFF(minute, s.date_begin, s.date_end)) AS duration ");
		sql.append(", t_source_name.seminar_name ");
		sql.append(", t_expected_load.expectedload ");
		sql.append(", t_participants_guests.participants as guests ");
		sql.append(", t_participants_users.participants AS users ");
		sql.append(", t_participants_guests.participants + t_participants_users.participants AS participants ");

		sql.append("FROM pps_Scos s WITH (NOLOCK) ");

		// OUTER APPLY keeps sessions that have no expected load or source name; those columns are
		// then null. The COUNT subqueries always return a row, so guests, users and participants
		// are never null.
		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 value AS expectedload FROM pps_acl_fields af WITH (NOLOCK) WHERE s.sco_id = af.acl_id AND field_id = ?");
		sql.append(") t_expected_load ");

		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 name AS seminar_name FROM pps_scos s_src WITH (NOLOCK) WHERE s.source_sco_id = s_src.sco_id");
		sql.append(") t_source_name ");

		sql.append("OUTER APPLY (");
		// Attendance is read from the seminar room's transcripts within the session's time window.
		// A transcript with no close date is treated as lasting until its user session was
		// disabled.
		sql.append("   SELECT COUNT(DISTINCT us.user_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NOT NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) > s.date_begin ");
		sql.append(") t_participants_users ");

		sql.append("OUTER APPLY (");
		// Guests have no user id, so they are counted by distinct session id instead.
		sql.append("   SELECT COUNT(DISTINCT us.session_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) >= s.date_begin ");
		sql.append(") t_participants_guests ");

		sql.append("WHERE s.source_sco_id = ? AND s.[disabled] IS NULL ");

		Statement ps = ctx.prepareStatement(sql.toString(), filter);
		// Index 1 is the field id placeholder inside the first OUTER APPLY and index 2 is the
		// seminar id in the final WHERE; reordering the appends changes this binding.
		ps.setLong(1, field_id);
		ps.setId(2, seminarId);

		Rows rows = ps.getRows();
		return rows;
	}

	/**
	 * count the seminar sessions of each seminar in a seminar license folder,
	 * returned as a list of scoid,count rows
	 * 
	 * @param ctx
	 * @param seminarLicenseId
	 * @throws Exception
	 */
	public static LinkedList<Row> getSeminarSessionCounts(Context ctx,
			Id seminarLicenseId) throws Exception {
		LinkedList<Row> dest = new LinkedList<Row>();

		// The left join gives a seminar with no matching session one row with a null SESSIONID.
		// That row starts its count at 0, while each real session adds 1: a seminar with sessions
		// 20 and 21 gets 2, one with none gets 0.
		String sql = "SELECT A.SCO_ID AS SEMINARID, P.SCO_ID AS SESSIONID, P.NAME, P.TYPE FROM PPS_SCOS A WITH (NOLOCK)   "
				+ "LEFT OUTER JOIN PPS_SCOS P WITH (NOLOCK) ON  A.SCO_ID=P.FOLDER_ID  "
				+ "WHERE A.FOLDER_ID=? AND   (P.TYPE= ? OR P.TYPE IS NULL)  AND P.DISABLED IS NULL ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, seminarLicenseId);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);

		Rows rows = ps.getRows();

		Iterator<Row> iter = rows.iterator();
		Row row = null;
		String sessionId = null;
		long seminarId = 0;
		Map<String, Long> sessionCounts = new HashMap<String, Long>();

		while (iter.hasNext()) {
			row = iter.next();
			sessionId = row.getString("sessionid");
			seminarId = row.getLong("seminarid");
			// check if the mapping already exists, else create a new one
			Long count = sessionCounts.get("" + seminarId);
			if (count == null) {
				if (sessionId == null) {
					count = new Long(0);
				} else {
					count = new Long(1);
				}
			} else {
				count = new Long(count.longValue() + 1);
			}
			sessionCounts.put("" + seminarId, count);
		}

		Iterator countIter = sessionCounts.keySet().iterator();
		String key;
		Long value;
		while (countIter.hasNext()) {
			key = (String) countIter.next();
			value = sessionCounts.get(key);
			if (value != null) {
				row = Row.emptyRow();
				row.set("scoid", "" + key);
				row.set("count", "" + value);
				dest.add(row);
			}
		}
		return dest;
	}

	/**
	 * find all seminar sessions of a specific Seminar License that overlap
	 * the given timeframe
	 * 
	 * @param ctx
	 * @param seminarLicId
	 * @throws Exception
	 */
	public static Rows findAllSeminarSessionsInLicenseWithinTimeframe(
			Context ctx, Id seminarLicId, Date startdate, Date enddate,
			boolean excludeCanceledEvents) throws Exception {
		Rows result = null;

		ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
		aReq.set("filter-type", Sco.TYPE_MEETING);
		Filter filter = new Filter(aReq);
		Rows rows = getExpandedContents(ctx, seminarLicId, filter, false);
		// With no rooms the IN list below would be empty and the SQL invalid, so an empty result
		// is returned first.
		if (rows.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}
		String seminarRooms = DBUtilityQueries.columnToCsvString(
				rows.iterator(), Sco.ID);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(" sco.SCO_ID, sco.ACCOUNT_ID, sco.FOLDER_ID,");
		sql.append(" sco.NAME, sco.URL_PATH, sco.SOURCE_SCO_ID, ");
		sql.append(" sco.DATE_BEGIN, sco.DATE_END ");
		sql.append(" FROM PPS_SCOS sco WITH (NOLOCK)");

		if (excludeCanceledEvents) {
			sql.append(" LEFT JOIN PPS_EVENT_DETAILS ed WITH (NOLOCK) ON sco.SCO_ID = ed.EVENT_ID ");
		}

		sql.append(" WHERE sco.SOURCE_SCO_ID IN (" + seminarRooms + ") ");
		// This is an interval overlap test with open ends: for a window of 10:00 to 11:00, a
		// session from 9:00 to 10:00 is excluded but one from 9:30 to 10:15 is included. That is
		// why enddate is bound first and startdate second.
		sql.append(" AND (sco.DATE_BEGIN < ? and sco.DATE_END > ? ) ");
		sql.append(" AND (sco.TYPE = ? OR sco.TYPE=?) ");
		sql.append(" AND DISABLED is NULL ");

		// The left join keeps sessions without event details. Index 5 is bound only when this
		// clause is appended, so both conditions must stay in step.
		if (excludeCanceledEvents) {
			sql.append(" AND (ed.EVENT_ID IS NULL OR ed.EVENT_STATUS = ?) ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		ps.setDate(1, enddate);
		ps.setDate(2, startdate);
		ps.setLong(3, Sco.TYPE_EVENT);
		ps.setLong(4, Sco.TYPE_SEMINAR_SESSION);
		if (excludeCanceledEvents) {
			ps.setLong(5, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}
		result = ps.getRows();

		return result;
	}

	/**
	 * get the total load of all Seminar Sessions in a specific timeframe
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public static long getTotalSeminarSessionsLoad(Context ctx,
			Date startdate, Date enddate, int loadvalue) throws Exception {
		long result = 0;

		// get load-field-id
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311L;
		}

		// The four OR branches cover a session inside the window, one spanning its start, one
		// spanning its end, and one covering all of it, all with inclusive bounds. Only load
		// values greater than loadvalue are summed.
		String sql = "select sum( cast(paf.value as int)) as totalseminarload from pps_acl_fields paf WITH (NOLOCK) where paf.acl_id in  ( " +
				"select sco_id from pps_scos p WITH (NOLOCK) where (p.type=? or p.type= ?) and (p.disabled is null) " +
				"\tand ( ( p.date_begin >= ? and p.date_end <=  ? ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  )  " +
				") " +
				"and paf.field_id=? and (paf.value is not null) and (cast(paf.value as int)>?)) ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		// The pairs are bound in the order of those branches: start and end, start and start, end
		// and end, start and end.
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		ps.setLong(11, field_id);
		ps.setLong(12, loadvalue);

		Row row = null;
		// If the sum cannot be read, for example when no session matches, the result stays 0.
		try {
			row = ps.getRow();
			long tmp = row.getLong("totalseminarload");
			result = result + tmp;
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}
} // End of class
