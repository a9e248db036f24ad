package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class ReportingDAL {


	public static Rows getReportAccountEvents(Context ctx, ActionRequest req) throws Exception {
		String SQL =
			"SELECT s.sco_id," +
			" s.source_sco_id," +
			" s.name AS name," +
			" s.icon," +
			" s.description," +
			" s.date_begin," +
			" s.date_end," +
			" (SELECT COUNT (DISTINCT p.PRINCIPAL_ID) " +
			" FROM pps_actions actions," +
			" pps_action_principal_status status," +
			" pps_principals p " +
			" WHERE actions.target_acl_id = s.sco_id  " +
			" AND actions.action_id = status.action_id  " +
			" AND actions.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) AND status.status='C' " +
			" AND p.account_id = ?  " +
			" AND p.principal_id = status.principal_id AND  p.disabled IS NULL ) as num_registered,"  +
			" (SELECT type FROM pps_scos WHERE sco_id = s.source_sco_id) AS type" +
			" FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES))" +
			" WHERE a.acl_id = s.sco_id" +
			" AND ac.account_id = s.account_id" +
			" AND s.account_id = ?" +
			" AND s.type = ? " +
			" AND s.date_end > CURRENT_TIMESTAMP AND s.disabled IS NULL " +
			" {where_sql} " + 
			" GROUP BY s.sco_id, s.source_sco_id, s.name, s.icon, s.description, s.date_begin, s.date_end " +
			" {order_by_sql} ";
		// The template id list of the count subquery fills the first eight placeholders, so its
		// setLong calls must stay in the same order and count as the IN list; adding a template id
		// means adding both a placeholder and a setter here.
		Statement ps = ctx.prepareStatement (SQL, new Filter (req));		
		int paramIndex = 0; 
		ps.setLong (++paramIndex, Action.PERMISSION_APPROVED);
		ps.setLong (++paramIndex, Action.PERMISSION_DENIED
			);
		ps.setLong (++paramIndex, Action.PERMISSION_PENDING);
		ps.setLong (++paramIndex, Action.EVENT_UPDATE);
		ps.setLong (++paramIndex, Action.EVENT_THANK_YOU);
		ps.setLong (++paramIndex, Action.EVENT_REMINDER);
		ps.setLong (++paramIndex, Action.EVENT_INVITE);
		ps.setLong (++paramIndex, Action.EVENT_CUSTOM);
		// Two account bindings follow: the first limits the registered-principal count to this
		// account, the second limits the SCOs themselves; the order matches the order of the
		// placeholders in the SQL text.
		ps.setId (++paramIndex, ctx.getAccount());
		ps.setId (++paramIndex, ctx.getAccount());
		// Only event SCOs whose end date is still in the future and that are not disabled are
		// listed, so a past event drops out of this report.
		ps.setLong (++paramIndex, Sco.TYPE_EVENT);


		return ps.getRows();
	}



   public static Rows getReportEventPollsInfo(Context ctx, Id scoId) throws Exception {
   	Statement ps;
  	  ps = ctx.prepareStatement
  		 ("SELECT ai.interaction_id, ai.description, ai.interaction_type FROM PPS_ASSET_INTERACTIONS ai " +
  			"JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si " +
  			"ON ai.INTERACTION_ID = si.INTERACTION_ID ", null);
  	ps.setId (1, scoId);
 	return ps.getRows();

   }

   public static Rows getReportEventPollResponsesInfo(Context ctx, Id scoId) throws Exception {
	  	Statement ps;
     	  ps = ctx.prepareStatement
     		 ("SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM PPS_ASSET_RESPONSES ar " +
     			 "JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si " +
     			 "ON ar.INTERACTION_ID = si.INTERACTION_ID ", null);

     	ps.setId (1, scoId);
    	return ps.getRows();

   }


	public static Rows getReportAssetInteractions(Context ctx, ActionRequest req, Row scoInfo, boolean isLink) throws Exception {
		// ROW_NUMBER renumbers display_seq from 1 within each asset version, ordered by the stored
		// sequence and then by interaction id, so numbering stays stable when two interactions
		// share a stored sequence.
		Statement ps = ctx.prepareStatement(
				"SELECT * FROM (" +
				"SELECT " +
				"[version], interaction_id, asset_id, [name],interaction_type," +
				"ROW_NUMBER() OVER (PARTITION BY [version] ORDER BY display_seq, interaction_id) AS display_seq, " +
				"[description]" +
				" FROM ( SELECT DISTINCT SA.Version , AI.INTERACTION_ID, T.ASSET_ID, AI.NAME, AI.INTERACTION_TYPE, AI.DISPLAY_SEQ, AI.DESCRIPTION" +
				" FROM" +
				" (" +
				"SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID" +
				" FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS SA" +
				" JOIN PPS_TRANSCRIPTS T" +
				" ON T.SCO_ID = SA.SCO_ID" +
				" AND T.ASSET_ID = SA.ASSET_ID" +
				" JOIN PPS_TRANSCRIPT_DETAILS A" +
				" ON T.TRANSCRIPT_ID = A.TRANSCRIPT_ID" +
				" JOIN PPS_ASSET_INTERACTIONS as ai" +
				" ON AI.INTERACTION_ID = A.INTERACTION_ID " +
				" WHERE AI.INTERACTION_TYPE NOT IN(?,?,?) " +
				" AND T.SCO_ID = ? " +
				" ) t_wrapper1) t_wrapper2" +
				" WHERE 1=1 ",
				new Filter(req));
			
			// The three excluded interaction types fill the first three placeholders and the SCO
			// id the fourth; the setters must follow that order.
			int paramIndex = 0; 
			ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
			ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
			ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
			// a link reports on the interactions of its source SCO
			if(isLink)
				ps.setId(++paramIndex, scoInfo.getId(Sco.SOURCE_ID));
			else
				ps.setId(++paramIndex, req.getId(Sco.ID));
		return ps.getRows();
	}

	

	public static Rows getReportAssetResponses(Context ctx, ActionRequest req) throws Exception {
		// Responses of one interaction in the transcripts of the SCO
		Statement ps = ctx.prepareStatement
			("SELECT * FROM (" +
			"SELECT DISTINCT R.DISPLAY_SEQ, R.INTERACTION_ID, R.RESPONSE, R.DESCRIPTION" +
			" FROM PPS_TRANSCRIPTS T," +
			" PPS_TRANSCRIPT_DETAILS TD," +
			" PPS_ASSET_RESPONSES R" +
			" WHERE T.SCO_ID = ?" +
			" AND T.TRANSCRIPT_ID = TD.TRANSCRIPT_ID" +
			" AND TD.INTERACTION_ID = R.INTERACTION_ID" +
			" AND TD.INTERACTION_ID = ?" +
			") A1 WHERE 1=1",
			new Filter(req));
		// The SCO id and the interaction id come from the request and bind in the order the
		// placeholders appear.
		ps.setId (1, req.getId(Sco.ID));
		ps.setId (2, req.getId(AssetInteraction.ID));
		return ps.getRows();
	}

	public static Rows getReportAssetInteractionResponsesInfo(Context ctx, ActionRequest req) throws Exception {
			Statement ps = ctx.prepareStatement
				("SELECT * FROM (SELECT" +
				" R.INTERACTION_ID, R.RESPONSE, R.DESCRIPTION FROM" +
				" PPS_TRANSCRIPTS T," +
				" PPS_TRANSCRIPT_DETAILS TD," +
				" PPS_ASSET_RESPONSES R" +
				" WHERE T.SCO_ID = ?" +
				" AND T.TRANSCRIPT_ID = TD.TRANSCRIPT_ID" +
				" AND TD.INTERACTION_ID = R.INTERACTION_ID " +
				" ) A1 WHERE 1=1", new Filter(req));

			ps.setId (1, req.getId(Sco.ID));
            return ps.getRows();
        }


	// This query gets all the versions that this SCO (recording) had
	public static Rows getReportAssetVersion(Context ctx, Sco sco) throws Exception {
		// Only meeting and output assets are returned, newest version first; this query takes no
		// request filter.
		Statement ps = ctx.prepareStatement
			("SELECT " +
					"   A.ASSET_ID," +
					" SA.VERSION," +
					" A.PHYSICAL_PATH," +
					"    A.BYTE_COUNT, " +
					"A.FILE_COUNT," +
					" A.DATE_CREATED,"+
					"    A.DATE_END " +
					" FROM PPS_ASSETS A, PPS_SCO_ASSETS SA" +
					" WHERE SA.SCO_ID = ?" +
					" AND SA.ASSET_TYPE IN (?, ?)" +
					" AND SA.ASSET_ID = A.ASSET_ID" +
					" ORDER BY VERSION DESC");
		// The SCO is bound as an Id directly, so the caller passes the Sco itself rather than one
		// of its fields.
		ps.setId (1, sco);
		ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		ps.setLong(3, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}


	public static Rows getReportQuizInteractions(Context ctx, ActionRequest req, Sco sco) throws Exception
	{
		int paramIndex = 0;
		Statement ps = ctx.prepareStatement (
		"SELECT * FROM (" +
		"SELECT " +
		"CASE " +
		"   WHEN u.name IS NULL " +
		"   THEN (SELECT name " +
		"         FROM pps_principals " +
		"        WHERE principal_id = u.user_id ) " +
		"   ELSE u.name" +
		" END AS name, " +
		" s.name AS sco_name, t.date_created, ai.display_seq, " +
		" ai.description, i.transcript_id, ai.interaction_id, " +
		" t.sco_id, i.score, i.score_raw, i.score_max, i.score_min, i.response" +
		" FROM pps_transcript_details i, pps_transcripts t, " +
		"    pps_user_sessions u, pps_asset_interactions ai, " +
		"    pps_scos s, pps_assets a" +
		" WHERE t.sco_id = ? " +
		"    AND a.asset_id = t.asset_id " +
		"    AND i.transcript_id = t.transcript_id" +
		"    AND t.session_id = u.session_id " +
		"    AND i.interaction_id IN (ai.interaction_id, ai.source_interaction_id) " +
		"    AND ai.asset_id = t.asset_id" +
		"    AND ai.INTERACTION_TYPE NOT IN(?,?,?) " +
		"    AND t.sco_id = s.sco_id) t WHERE 1 = 1",
		new Filter(req));
		// Here the SCO id binds first and the three excluded types follow, the opposite of the
		// order in the asset interaction report, because the placeholders appear in that order in
		// the SQL.
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong (++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
		return ps.getRows();
	}

    /**
     * Responses are taken only from the asset of the SCO's current version; the same SCO id is
     * bound twice, once for the asset join and once for the version lookup.
     */
    public static Rows getReportQuizInteractionsByUser(Context ctx, ActionRequest req, Id user, Sco sco) throws Exception
    {
           int paramIndex = 0;
			Statement ps = ctx.prepareStatement(
			"SELECT i.interaction_id, t.response" +
			" FROM pps_asset_interactions i, pps_transcript_details t," +
			"     pps_sco_assets s" +
			" WHERE s.sco_id = ?" +
			" AND s.version = (SELECT version FROM pps_scos WHERE sco_id = ?)" +
			" AND s.asset_id = i.asset_id" +
			" AND t.interaction_id IN (i.interaction_id, i.source_interaction_id)" +
			" AND i.INTERACTION_TYPE NOT IN(?,?,?)" +
			" AND t.transcript_id IN (SELECT tr.transcript_id " +
			" FROM pps_transcripts tr " +
			" WHERE tr.principal_id = ? ) ", new Filter(req));
		    ps.setId(++paramIndex, sco.getId(Sco.ID));
		    ps.setId(++paramIndex, sco.getId(Sco.ID));
		    ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
		    ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
    		ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
    		// The user id binds last since its placeholder is in the transcript subquery at the
    		// end of the statement.
    		ps.setId(++paramIndex, user);
            return ps.getRows();
     }


    

	public static Rows getReportDashboardMostViewdScos(Context ctx, Sco sco, Integer duration) throws Exception {

		Statement ps = ctx.prepareStatement
			("SELECT TOP 10" +
		" scos.sco_id," +
		" scos.name AS name, scos.icon," +
		" (SELECT count(*) " +
		" FROM pps_transcripts " +
		" WHERE sco_id = scos.sco_id AND " +
		" status IN ('P', 'F', 'C', 'I') AND " +
		" date_created > ?) AS views" +
		" FROM pps_scos scos, pps_acl_rollup ru" +
		" WHERE ru.parent_acl_id = ?" +
		" AND ru.acl_id = scos.SCO_ID " +
		" AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon != 1026" +
		" ORDER BY views DESC");
		// The window runs back from the context date, not the database clock: a duration of 30
		// with a context date of the 31st gives a threshold on the 1st of the same month. A null
		// duration fails with a NullPointerException when it is unboxed for negation.
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -duration));
		ps.setId (2, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getReportDashboardMostEffectiveScos(Context ctx, Sco sco, Integer duration) throws Exception {
		// One threshold is computed and bound twice so the numerator and denominator of the
		// percentage cover exactly the same period.
		Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
		// The denominator is cast to FLOAT so the ratio is not cut to an integer by integer
		// division; 3 of 4 views gives 75.00 rather than 0. When the denominator is zero the
		// division fails in the database rather than giving a row, since only the outer filter
		// drops zero percentages.
		Statement ps = ctx.prepareStatement
			("SELECT * FROM (" +
		" SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon," +
		"     round((SELECT count(*) " +
		"           FROM pps_transcripts t, pps_transcript_details ti, pps_asset_interactions ai " +
		"           WHERE t.sco_id = scos.sco_id AND " +
		"                 t.transcript_id = ti.transcript_id AND " +
		"                 t.status IN ('P', 'F', 'C', 'I') AND " +
		"                 t.asset_id IS NOT NULL AND " +
		"                 t.asset_id = ai.asset_id AND " +
		"                 ai.interaction_id = ti.interaction_id AND " +
		"                 ai.interaction_type = 10 AND " +
		"                 t.date_created > ?)/" +
		"         CAST((SELECT count(*) " +
		"        FROM pps_transcripts t, pps_asset_interactions ai " +
		"       WHERE t.asset_id = ai.asset_id AND " +
		"              ai.interaction_type = 10 AND " +
		"              t.sco_id = scos.sco_id AND " +
		"              t.date_created > ?) AS FLOAT)*100 " +
		", 2)  AS percentage_viewed" +
		" FROM    " +
		" pps_scos scos, pps_acl_rollup ru" +
		" WHERE ru.parent_acl_id = ?" +
		" AND ru.acl_id = scos.SCO_ID " +
		" AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
		" ORDER BY percentage_viewed DESC" +
		" ) x WHERE 1 = 1 and percentage_viewed > 0 ");
		// Both date placeholders take the same threshold; the third placeholder is the parent
		// folder of the rolled-up ACL tree.
		ps.setDate (1, dateThreshold);
		ps.setDate (2, dateThreshold);
		ps.setId (3, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getReportDashboardMostRecentlyViewedScos(Context ctx, Sco sco, Integer duration) throws Exception {
		// The views count is limited to the window, but the last viewed date is not; the outer
		// filter drops SCOs with no views inside the window, even when they were viewed earlier.
		Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
		Statement ps = ctx.prepareStatement
			("SELECT * FROM(" +
		"SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon," +
		" (SELECT count(*) " +
		" FROM pps_transcripts " +
		" WHERE sco_id = scos.sco_id " +
		" AND status IN ('P', 'F', 'C', 'I') " +
		" AND date_created > ?) AS views," +
		" (SELECT max(date_created) " +
		" FROM pps_transcripts " +
		" WHERE sco_id = scos.sco_id " +
		" AND status IN ('P', 'F', 'C', 'I') ) AS last_viewed_date" +
		" FROM    " +
		" pps_scos scos, pps_acl_rollup ru" +
		" WHERE ru.parent_acl_id = ?" +
		" AND ru.acl_id = scos.SCO_ID " +
		" AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
		" ORDER BY last_viewed_date DESC) x WHERE views > 0");
		// Only two placeholders exist here because the last viewed date subquery has no date
		// bound.
		ps.setDate (1, dateThreshold);
		ps.setId (2, sco.getId(Sco.ID));
		
		return ps.getRows();
	}

	// Gets the content that is aging
	public static Rows getReportDashboardAgingScos(Context ctx, Sco sco) throws Exception {
		// Ascending order on the last viewed date puts SCOs with no transcript at all, whose date
		// is NULL, first under SQL Server ordering, so never viewed content counts as the most
		// aged.
		Statement ps = ctx.prepareStatement("SELECT TOP 10" +
			" scos.sco_id," +
			" scos.name AS name, scos.icon," +
			" (SELECT max(date_created) " +
			" FROM pps_transcripts " +
			" WHERE sco_id = scos.sco_id ) AS last_viewed_date" +
			" FROM    " +
			" pps_scos scos, pps_acl_rollup ru" +
			" WHERE ru.parent_acl_id = ?" +
			" AND ru.acl_id = scos.SCO_ID " +
			" AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
			" ORDER BY last_viewed_date ASC");
		ps.setId (1, sco.getId(Sco.ID));
		return ps.getRows();
	}

    

	public static Rows getReportDashboardMostActiveMeetingRooms(Context ctx, Sco sco, Integer durationDays) throws Exception {
		// A session is counted as one distinct asset of the meeting created inside the window, and
		// date_begin is the newest such asset's creation date.
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 10 scos.sco_id, scos.name, max(assets.date_created) AS date_begin, " +
			"count(distinct(sco_assets.asset_id)) AS num_sessions" +
			" FROM pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru " +
			"WHERE       scos.sco_id = sco_assets.sco_id AND  " +
			"     sco_assets.asset_id = assets.asset_id AND   " +
			"    scos.type = ? AND " +
			"      scos.disabled IS NULL AND" +
			"       assets.date_created > ? AND  " +
			"      ru.parent_acl_id = ? AND" +
			"       ru.acl_id = scos.SCO_ID " +
			" GROUP BY scos.sco_id, scos.name" +
			" ORDER BY num_sessions DESC ");
		// The meeting type, the threshold and the parent folder bind in the same order as their
		// placeholders.
		ps.setLong (1, Sco.TYPE_MEETING);
		ps.setDate(2, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId(3, sco.getId(Sco.ID));
		return ps.getRows();
	}

	// get meetings with the most distinct participants
	public static Rows getReportDashboardMostParticipantMeetings(Context ctx, Sco sco, Integer durationDays) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 10 count(distinct(tr.principal_id)) AS num_participants, " +
			"scos.sco_id, scos.name" +
			" FROM " +
			"      pps_scos scos, pps_transcripts tr, pps_acl_rollup ru" +
			" WHERE " +
			"      tr.sco_id = scos.sco_id AND   " +
			"      scos.type = ? AND" +
			"       scos.disabled IS NULL AND" +
			"       tr.date_created > ? AND " +
			"         ru.parent_acl_id = ? AND" +
			"       ru.acl_id = scos.SCO_ID " +
			" GROUP BY scos.sco_id, scos.name" +
			"   ORDER BY num_participants DESC");

		ps.setLong (1, Sco.TYPE_MEETING);
		ps.setDate(2, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId(3, sco.getId(Sco.ID));
		return ps.getRows();
	}

	// get meeting archives that were the most viewed on account
	public static Rows getReportDashboardMostViewedArchives(Context ctx, Sco sco, Integer durationDays) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon," +
				" (SELECT count(*) " +
				" FROM pps_transcripts " +
				" WHERE sco_id = scos.sco_id " +
				" AND status IN ('P', 'F', 'C') " +
				" AND date_created > ? ) AS views" +
				" FROM" +
				" pps_scos scos, pps_acl_rollup ru" +
				" WHERE ru.parent_acl_id = ?" +
				" AND ru.acl_id = scos.SCO_ID " +
				" AND scos.icon = 8 AND scos.disabled IS NULL AND scos.type != -1" +
				" ORDER BY views DESC");
		// Archives count only statuses P, F and C here, unlike the other dashboard view counts
		// which also take I.
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId (2, sco.getId(Sco.ID));
		return ps.getRows();
	}

	// get most active seminars for a given timeframe
	public static Rows getReportDashboardMostActiveSeminars(Context ctx, Integer durationDays) throws Exception {
		// The seminar tree of the current account is found through a subquery, so an account with
		// more than one seminar tree makes that subquery fail in the database.
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 10 scos.sco_id, scos.name, max(assets.date_created) AS date_begin, " +
			"(SELECT count(distinct session_id) FROM " +
			"pps_transcripts " +
			"WHERE sco_id = scos.sco_id " +
			"AND status IN ('P', 'F', 'C', 'I') " +
			"AND date_created > ?) " +
			"AS num_sessions " +
			"FROM pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru " +
			"WHERE       scos.sco_id = sco_assets.sco_id AND  " +
			"     sco_assets.asset_id = assets.asset_id AND   " +
			"    scos.type = ? AND " +
			"      scos.disabled IS NULL AND" +
			"       assets.date_created > ? AND  " +
			"      ru.acl_id = scos.SCO_ID AND " +
			"      ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) " +
			"GROUP BY scos.sco_id, scos.name " +
			"ORDER BY num_sessions DESC ");
		// The same threshold is bound twice: once for the session count and once for the asset
		// creation date; it is worked out twice from the context date, both with the same result.
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setLong (2, Sco.TYPE_MEETING);
		ps.setDate (3, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId(4, ctx.getAccount());
		ps.setLong(5, Tree.TYPE_SEMINAR); 
		return ps.getRows();
	}

	// get most participated seminars for a given timeframe
	public static Rows getReportDashboardMostParticipantSeminars(Context ctx, Integer durationDays) throws Exception {
		Date dateThreshold = DateUtils.addDays(ctx.getDate(), -durationDays);
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 10 " +
			"   (SELECT count(distinct us.user_id) " +
			"  FROM " +
			"      pps_user_sessions us, pps_transcripts tr " +
			" WHERE " +
			"      us.session_id = tr.session_id AND  " +
			"      tr.sco_id = scos.sco_id  AND" +
			"       tr.status IN ('P', 'F', 'C', 'I') AND" +
			"       tr.date_created > ?) AS num_participants, " +
			"scos.sco_id, scos.name, max(assets.date_created) AS date_begin " + 
			"  FROM " + 
			"      pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru" +
			" WHERE " + 
			"      scos.sco_id = sco_assets.sco_id AND   " +
			"      sco_assets.asset_id = assets.asset_id AND   " +
			"      scos.type = ? AND" +
			"       scos.disabled IS NULL AND" +
			"       assets.date_created > ? AND " + 
			"         ru.acl_id = scos.SCO_ID AND" +
			"       ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? )" +
			" GROUP BY scos.sco_id, scos.name  " +
			" ORDER BY num_participants DESC");
		// The threshold applies both to the transcripts counted as participants and to the asset
		// creation date that selects the seminar.
		ps.setDate (1, dateThreshold);
		ps.setLong (2, Sco.TYPE_MEETING);
		ps.setDate (3, dateThreshold);
		ps.setId(4, ctx.getAccount());
		ps.setLong(5, Tree.TYPE_SEMINAR); 
		return ps.getRows();
	}

    
}
