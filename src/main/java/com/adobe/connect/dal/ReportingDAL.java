package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.ReportDescriptor;
import com.lanvadex.breeze.model.Sco;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data-access methods that build and run the SQL queries for reports on SCOs, quizzes, polls
 * and registrations.
 */
public class ReportingDAL {
    private static final Logger logger = LogManager.getLogger(ReportingDAL.class);
    /** 
     * gets all the reports in the database for a specific owner
     */
    public static Rows getReportList(final Context ctx, final Id owner) throws Exception
    {  
        final Statement ps = ctx.prepareStatement(
            "SELECT  report_id, owner_id, name, description, report, date_created " +
            "FROM    PPS_REPORT_DESCRIPTORS " +
            "WHERE owner_id = ? ");
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, owner);
        return ps.getRows();
    }
    
    /**
     * Fetches the ID of a report
     * @param ctx database context
     * @param owner id of owner 
     * @param name name of the report
     * @return report id 
     * @throws Exception SQL error
     */
    public static Id getReportId(final Context ctx, final Id owner, final String name) throws Exception
    {
        final Statement ps = ctx.prepareStatement(
            "SELECT  report_id " +
            "FROM    PPS_REPORT_DESCRIPTORS " +
            "WHERE owner_id = ? AND name = ?");
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, owner);
        paramIndex ++;
        ps.setString(paramIndex, name);
        // Returns the first matching row's id. With duplicate names for one owner, which row is
        // returned depends on the database.
        final Row result = ps.getRow();
        return result.getId(ReportDescriptor.ID);
    }

    public static Rows getRegistrationDateReport(final Context ctx, final ActionRequest req, final Row eventSco)
            throws Exception
    {
        // One row per principal with the latest transcript creation date. Tickets starting with
        // 'l-' and rows with a null asset or principal are left out.
        final Statement ps = ctx.prepareStatement(
                "SELECT PRINCIPAL_ID, MAX(DATE_CREATED) as registration_date " +
                        "FROM PPS_TRANSCRIPTS " +
                        "WHERE SCO_ID = ? " +
                        "AND (TICKET NOT LIKE 'l-%') " +
                        "AND (STATUS IN ('P', 'F', 'C', 'I')) " +
                        "AND (ASSET_ID IS NOT NULL) " +
                        "AND (PRINCIPAL_ID IS NOT NULL) " +
                        "GROUP BY PRINCIPAL_ID ",
                new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    public static Rows getPollResponses(final Context ctx, final ActionRequest req, final Row eventSco)
        throws Exception
    {
        // The sco id is used twice. In the outer query it is matched to transcripts through the
        // sco's SOURCE_SCO_ID. In the subquery it selects the sco's interactions. The three type
        // placeholders follow, so bind order is sco, sco, then the choice, multiple answer and
        // open-ended types.
        final Statement ps = ctx.prepareStatement(
            "SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE " +
            "FROM PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS t,  PPS_TRANSCRIPT_DETAILS AS td, PPS_SCOS AS sOuter " +
            "WHERE sOuter.SCO_ID = ? and p.PRINCIPAL_ID = t.PRINCIPAL_ID and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID and t.SCO_ID = sOuter.SOURCE_SCO_ID " +
            "and td.INTERACTION_ID IN (SELECT ai.INTERACTION_ID FROM PPS_ASSET_INTERACTIONS AS ai, PPS_SCO_INTERACTIONS s " +
                "WHERE s.sco_id = ? and s.INTERACTION_ID = ai.INTERACTION_ID " +
                "and ai.INTERACTION_TYPE IN (?, ?,?)) ORDER BY td.DATE_CREATED\tASC ", new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);

        return ps.getRows();
    }

    public static Rows getRegistrationResponses(final Context ctx, final ActionRequest req,
                                                final Row eventSco) throws Exception {
        // The three placeholders are all the event sco id: the outer filter, then each side of the
        // UNION. The first side takes interactions with no source. The second maps copied
        // interactions back to their SOURCE_INTERACTION_ID, so responses stored against either id
        // are matched.
        final Statement ps = ctx.prepareStatement(
                "SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE " +
                        "FROM PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS t,  PPS_TRANSCRIPT_DETAILS AS td, PPS_SCOS AS sOuter " +
                        "WHERE sOuter.SCO_ID = ? and p.PRINCIPAL_ID = t.PRINCIPAL_ID and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID and t.SCO_ID = sOuter.SCO_ID " +
                        "and td.INTERACTION_ID IN (" +
                        "SELECT ai.INTERACTION_ID FROM  PPS_ASSET_INTERACTIONS AS ai, PPS_SCOS AS s, " +
                        "(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa " +
                        "WHERE s.SCO_ID = ? AND sa.ASSET_ID = ai.ASSET_ID AND sa.SCO_ID = s.SCO_ID AND ai.SOURCE_INTERACTION_ID IS NULL " +
                        "UNION " +
                        "SELECT ai.SOURCE_INTERACTION_ID FROM  PPS_ASSET_INTERACTIONS AS ai, PPS_SCOS AS s, " +
                        "(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa " +
                        "WHERE s.SCO_ID = ? AND sa.ASSET_ID = ai.ASSET_ID AND sa.SCO_ID = s.SCO_ID AND ai.SOURCE_INTERACTION_ID IS NOT NULL " +
                        ") " +
                        "ORDER BY td.DATE_CREATED\tASC ", new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    public static Rows getQandAPodQuestions(final Context ctx, final ActionRequest req,
                                            final Row eventSco) throws Exception {
        // The left join keeps questions that have no response, giving a null answer. A question
        // with several responses appears once per response.
        final Statement ps = ctx.prepareStatement(
                "SELECT ques.QUESTION_ID, ques.question as question, ques.PRINCIPAL_ID, qa.DESCRIPTION as answer " +
                        "FROM ( " +
                        "SELECT q.QUESTION_ID, q.DESCRIPTION as question, t.PRINCIPAL_ID " +
                        "FROM PPS_ASSET_USER_QUESTIONS AS q , PPS_SCOS as s, PPS_TRANSCRIPTS AS t " +
                        "WHERE  s.SCO_ID = ?   " +
                        "AND t.TRANSCRIPT_ID = q.TRANSCRIPT_ID  " +
                        "AND q.SCO_ID = s.SCO_ID " +
                        ") as ques " +
                        "LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID ",
                new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    public static Rows getFileDownloadReport(final Context ctx, final ActionRequest req,
                                             final Row eventSco) throws Exception {
        // DISTINCT collapses repeated downloads of the same content by the same principal into one
        // row.
        final Statement ps = ctx.prepareStatement(
                "SELECT DISTINCT t. PRINCIPAL_ID, ud.CONTENT_NAME " +
                        "FROM PPS_SCOS as s, PPS_USER_DOWNLOAD_CONTENT ud," +
                        "PPS_TRANSCRIPTS AS t  " +
                        "where s.sco_id = ? and t.TRANSCRIPT_ID = ud.TRANSCRIPT_ID  " +
                        "and ud.SCO_ID = s.sco_id ",
                new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Returns a summary of quiz interaction for a specific SCO.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return quiz information for.
     * @return Airspeed rows containing quiz interaction information for the specified SCO.
     * @throws Exception Any SQL errors.
     */
    public static Rows getReportQuizSummary(final Context ctx, final ActionRequest req, final Sco sco)
            throws Exception
    {
        // The query has four placeholders, all bound to the same sco id. They are, in order: the
        // question count subquery, the ACL_ID lookup for max_questions, the main transcripts
        // filter, and the correlated NOT EXISTS subquery. An 'F' transcript counts only when the
        // same principal has no 'P' or 'C' transcript for the same sco and asset. Results are
        // grouped per max_score, acl value and asset, so one sco can yield several rows.
        final Statement ps = ctx.prepareStatement(
                "SELECT * FROM (" +
                "   SELECT " +
                "       ( SELECT count(*) " +
                "         FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s " +
                "         WHERE a.sco_id = ? " +
                "         AND i.asset_id = a.asset_id " +
                "         AND a.asset_type = 0 " +
                "         AND a.sco_id = s.sco_id " +
                "       AND s.version = a.version " +
                "       AND i.interaction_type NOT IN (10,11,12)) AS num_questions, " +
                "      round( avg(transcripts.score), 2) as average_score," +
                "      min(transcripts.score) as low_score, " +
                "      max(transcripts.score) as high_score, " +
                "      count(transcripts.transcript_id) as numTaken, " +
                "      count( transcripts.principal_id ) as numDistinctTaken,   " +
                "\t (select CAST(value as INT) from PPS_ACL_FIELDS where ACL_ID = ? and FIELD_ID = 391) as max_questions, " +
                "    transcripts.max_score as maxpossiblescore, " +
                "      transcripts.asset_id " +
                "  FROM pps_transcripts transcripts " +
                "  LEFT OUTER JOIN pps_acl_fields acl ON transcripts.sco_id = acl.acl_id " +
                "  AND acl.field_id = 114 " +
                "  WHERE transcripts.sco_id = ? " +
                " AND     (" +
                "transcripts.status in ( 'P', 'C' ) " +
                "     OR " +
                "       (transcripts.status = 'F' " +
                "        AND not exists( select t1.transcript_id from pps_transcripts t1 " +
                "                       WHERE t1.sco_id= ? " +
                "                              AND t1.asset_id=transcripts.asset_id " +
                "                             AND t1.principal_id=transcripts.principal_id \t\t\t\t\t\t\t " +
                " AND t1.status in ('P', 'C')) " +
                "       ) " +
                "    ) GROUP BY transcripts.max_score, acl.value, transcripts.asset_id ) t WHERE 1 = 1",
                new Filter(req)
        );

        // All four binds use the same value, so their order doesn't matter here. Their count must
        // still equal the four placeholders in the SQL.
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Returns information about each of the slides in a presentation related to a SCO.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return slide information for.
     * @return Airspeed rows containing slide view counts for the specified SCO.
     * @throws Exception Any SQL errors.
     */
    public static Rows getReportScoSlides(final Context ctx, final ActionRequest req, final Sco sco,
                                          final Id assetId)
            throws Exception
    {
        // Slide numbers are display_seq plus one, so a stored display_seq of 0 is reported as
        // slide 1. The asset clause is added only for a non-null assetId, matching the conditional
        // bind below.
        final Statement ps = ctx.prepareStatement(
                "SELECT views.display_seq AS slide, views.display_seq AS name, COUNT(views.date_created) AS views, MAX(views.date_created) "+
                "AS date_created FROM ( SELECT * from " +
                "(SELECT  slides.display_seq + 1 as display_seq, slide_views.date_created, transcripts.principal_id, transcripts.asset_id "+
                "FROM  pps_transcript_details slide_views, pps_asset_interactions slides, pps_transcripts transcripts WHERE  transcripts.sco_id = ? " +
                "AND transcripts.asset_id=slides.asset_id AND transcripts.status IN ('P', 'F', 'C', 'I') " +
                "AND slide_views.transcript_id = transcripts.transcript_id AND slides.interaction_id = slide_views.interaction_id "+
                "AND slides.interaction_type = 10 " +
                (assetId == null ? "" : "AND slides.asset_id = ? ") + ") t where 1 = 1 "+
                " {where_sql} " + ") views " +
                "GROUP BY views.display_seq " +
                " {order_by_sql} ", new Filter(req));

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        if (assetId != null) {
            paramIndex ++;
            ps.setId(paramIndex, assetId);
        }

        return ps.getRows();
    }

    /**
     * Returns information about each of the questions in a quiz related to a SCO.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return quiz information for.
     * @return Airspeed rows containing quiz question information for the specified SCO.
     * @throws Exception Any SQL errors.
     */
    public static Rows getReportQuizQuestionDistribution(final Context ctx, final ActionRequest req, final Sco sco,
                                                         final Id transcriptId, final Id principalId,
                                                         final Id assetId)
            throws Exception
    {
        // Only the sco id placeholder is fixed. The transcript, principal and asset clauses are
        // appended only for non-null arguments, and in that order. The bindings below follow the
        // same null checks and the same order, so any null argument shifts the later indexes down
        // by one.
        final Statement ps = ctx.prepareStatement(
                "SELECT  display_seq,  description AS name,  interaction_id, description, " +
                        "SUM(case when score_raw < 0 and SCORE_max >=0 then 1 else 0 end) as num_negative_score, " +
                        "SUM(CASE when score_raw < score_max and score_raw > 0 then 1 else 0 end) as num_partially_correct, " +
                        "SUM(CASE when score_max = score_raw and score_max = 0 then 1 else 0 end) as num_not_judged, " +
                        "SUM(CASE WHEN score > 0 and (ISNULL(score_raw, 1) = 1 or (score_raw > 0 and score_raw = score_max)) THEN 1 ELSE 0 END) AS num_correct,  " +
                        "SUM(CASE when (SCORE = 0 and ISNULL(score_raw, 1) = 1) or (score_raw = 0 and score_max > 0) THEN 1 ELSE 0 END) AS num_incorrect, " +
                        "COUNT(DISTINCT transcript_id) AS total_responses, " +
                        "ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)/ " +
                        "(CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, " +
                        "MAX(CASE when SCORE_RAW IS NULL or (SCORE_RAW IS NOT NULL and SCORE_RAW <> SCORE and SCORE <> 0) then SCORE else score_raw end) as score " +
                        "FROM ( " +
                        "SELECT * FROM( SELECT                         t.date_created, t.transcript_id, ai.asset_id, ai.interaction_id,    ai.name, ai.interaction_type, " +
                        "  ai.display_seq, ai.description, " +
                        "  i.score, i.score_raw, i.score_max, i.score_min, t.principal_id " +
                        "FROM pps_assets a, " +
                        "  pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t WHERE " +
                        "  t.sco_id = ? AND                        a.asset_id = ai.asset_id AND " +
                        "  a.asset_id = t.asset_id AND " +
                        "  ai.interaction_type NOT IN (10, 11, 12) AND ai.interaction_id = i.interaction_id AND    i.transcript_id = t.transcript_id " +
                        " AND t.status IN ('P', 'F', 'C', 'I')) t WHERE 1 = 1 " +
                        (transcriptId == null ? "" : "AND transcript_id = ? ") +
                        (principalId == null ? "" : "AND principal_id = ? ") +
                        (assetId == null ? "" : "AND asset_id = ? ") +
                        " {where_sql} " +
                        " ) x " +
                        " GROUP BY display_seq, name, interaction_id, description " +
                        " {order_by_sql} ", new Filter(req)
        );

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));

        // These three checks must mirror the order of the optional clauses in the SQL. Reordering
        // either side binds an id to the wrong column.
        if (transcriptId != null){
            paramIndex ++;
            ps.setId(paramIndex, transcriptId);
        }
        if (principalId != null){
            paramIndex ++;
            ps.setId(paramIndex, principalId);
        }
        if(assetId != null){
            paramIndex ++;
            ps.setId(paramIndex, assetId);
        }

        return ps.getRows();
    }

    /**
     * Returns information about each of the answers to a question in a quiz related to a SCO.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return quiz information for.
     * @return Airspeed rows containing information about how frequently each answer to a question was
     *  chosen.
     * @throws Exception Any SQL errors.
     */
    public static Rows getReportQuizQuestionAnswerDistribution(final Context ctx, final ActionRequest req,
                                                               final Sco sco, final Id transcriptId,
                                                               final Id principalId, final Id assetId,
                                                               final boolean includeSrcInteraction)
            throws Exception
    {
        // Positional parameters are bound in the order their placeholders appear in the assembled
        // SQL: sco id and three excluded types, then the optional transcript, principal and asset
        // filters, then the UNION branch's five values. The UNION branch is added only when
        // assetId is non-null and includeSrcInteraction is true, and its binding further down is
        // nested under the same pair of conditions. Changing one without the other shifts every
        // later index.
        final Statement ps = ctx.prepareStatement(
                "SELECT DISTINCT     display_seq, interaction_id, score, score_raw, score_max, score_min, response, asset_id,    " +
                        "COUNT(response) as num_selected FROM (SELECT          ai.interaction_id,          ti.score," +
                        "          CASE WHEN ai.interaction_type = 7 THEN 0 ELSE ti.score_raw END AS score_raw,          CASE " +
                        "WHEN ai.interaction_type = 7 THEN 0 else ti.score_max END AS score_max,          CASE " +
                        "WHEN ai.interaction_type = 7 THEN 0 else ti.score_min END AS score_min,          ti.response," +
                        "          tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id " +
                        "   FROM           pps_transcripts tr,         pps_transcript_details ti,          pps_asset_interactions ai " +
                        "  WHERE          tr.sco_id= ? AND        tr.transcript_id = ti.transcript_id AND       tr.status IN ('P', 'F', 'C', 'I') " +
                        "AND       ti.interaction_id = ai.interaction_id AND       ai.interaction_type NOT IN (?,?,?) " +
                        (transcriptId == null ? "" : " AND tr.transcript_id = ? ") +
                        (principalId == null ? "" : " AND principal_id = ? ") +
                        (assetId == null ? "" : " AND tr.asset_id = ? AND tr.asset_id = ai.asset_id ") +
                        (assetId != null && includeSrcInteraction ? " UNION " +
                                "SELECT ai.source_interaction_id as interaction_id, ti.score, ti.score_raw, ti.score_max, ti.score_min, " +
                                "ti.response, tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id " +
                                "   FROM           pps_transcripts tr,         pps_transcript_details ti,          pps_asset_interactions ai " +
                                "  WHERE          tr.sco_id= ? AND        tr.transcript_id = ti.transcript_id AND       " +
                                "tr.status IN ('P', 'F', 'C', 'I') AND       ti.interaction_id = ai.source_interaction_id AND       " +
                                "ai.interaction_type NOT IN (?,?,?)  AND tr.asset_id = ? AND tr.asset_id = ai.asset_id " : "") +
                        ") t   WHERE 1=1 " +
                        " {where_sql} " +
                        "   GROUP BY display_seq, interaction_id, score, score_raw, score_max, score_min, response, asset_id ", new Filter(req)
        );

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_CORE);
        if (transcriptId != null) {
            paramIndex ++;
            ps.setId(paramIndex, transcriptId);
        }
        if (principalId != null){
            paramIndex ++;
            ps.setId(paramIndex, principalId);
        }
        // The UNION branch's binds sit inside the assetId check because the SQL adds that branch
        // only when assetId is non-null. With a null assetId, includeSrcInteraction has no effect
        // on either the SQL or the bindings.
        if (assetId != null) {
            paramIndex ++;
            ps.setId(paramIndex, assetId);
            if (includeSrcInteraction) {
                paramIndex++;
                ps.setId(paramIndex, sco.getId(Sco.ID));
                paramIndex++;
                ps.setLong(paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
                paramIndex++;
                ps.setLong(paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
                paramIndex++;
                ps.setLong(paramIndex, AssetInteraction.TYPE_CORE);
                paramIndex++;
                ps.setId(paramIndex, assetId);
            }
        }
        return ps.getRows();
    }

    /**
     * Returns the distinct responses given to the questions in a quiz related to a SCO.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return quiz information for.
     * @return Airspeed rows containing the distinct quiz responses for the specified SCO.
     * @throws Exception Any SQL errors.
     */
    public static Rows getHeaderQuizQuestionAnswerDistribution(final Context ctx, final ActionRequest req, final Sco sco,
                                                               final Id assetId)
            throws Exception
    {
        // The optional asset clause sits between the sco id placeholder and the interaction type
        // placeholders. So the asset id, when present, is bound second, before the three type
        // values, not after them.
        final Statement ps = ctx.prepareStatement(
                "SELECT DISTINCT response FROM (SELECT * FROM (SELECT DISTINCT ti.response, ti.date_created, tr.principal_id, ai.interaction_type " +
                        "   FROM           pps_transcripts tr,         pps_transcript_details ti,          pps_asset_interactions ai " +
                        "   WHERE          tr.sco_id= ? AND " +
                        (assetId == null ? "" : " tr.asset_id = ? AND tr.asset_id = ai.asset_id AND ") +
                        "       tr.transcript_id = ti.transcript_id AND " +
                        "      ti.interaction_id = ai.interaction_id AND " +
                        "      tr.status IN ('P', 'F', 'C', 'I') AND " +
                        "      ai.interaction_type NOT IN(?, ?, ?) ) x WHERE 1 = 1 " +
                        " {where_sql} " +
                        " ) y WHERE 1 = 1 ", new Filter(req)
        );

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
        // This must stay between the sco id and the type bindings to match the placeholder order
        // in the SQL above. With a null assetId, the three types take indexes 2 to 4 instead of 3
        // to 5.
        if (assetId != null) {
            paramIndex ++;
            ps.setId(paramIndex, assetId);
        }
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
        paramIndex ++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_CORE);

        return ps.getRows();
    }

    /**
     * Returns information about responses to each of the questions.
     * @param ctx The Airspeed Context object.
     * @param req The ActionRequest object.
     * @param sco The SCO to return quiz information for.
     * @return Airspeed rows containing each user's quiz question responses for the specified SCO.
     * @throws Exception Any SQL errors.
     */
    public static Rows getReportQuizQuestionResponse(final Context ctx, final ActionRequest req, final Sco sco,
                                                       final Id assetId)
            throws Exception
    {
        // The user name comes from the session name. The principal's name is used only when the
        // session name is null, which is why the left join carries the same null condition.
        final Statement ps = ctx.prepareStatement(
                "SELECT principal_id, user_name, INTERACTION_ID, RESPONSE, DATE_CREATED FROM (" +
                        "SELECT           s.USER_ID AS principal_id,           CASE WHEN s.name IS NULL               THEN p.NAME " +
                        "               ELSE s.name           END AS user_name,           ti.INTERACTION_ID,           ti.RESPONSE,           ti.DATE_CREATED         FROM " +
                        "          PPS_TRANSCRIPTS AS t         INNER JOIN PPS_USER_SESSIONS AS s ON t.SESSION_ID = s.SESSION_ID         INNER JOIN " +
                        "PPS_TRANSCRIPT_DETAILS AS ti ON t.TRANSCRIPT_ID = ti.TRANSCRIPT_ID         left JOIN PPS_PRINCIPALS p on p.PRINCIPAL_ID=s.USER_ID and s.NAME is null   " +
                        "      WHERE t.SCO_ID = ? " +
                        (assetId == null ? "" : "          AND t.asset_id = ? ")+
                        "     ) AS t_1 WHERE  (1 = 1)" , new Filter(req)
        );

        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));

        if (assetId != null){
            paramIndex ++;
            ps.setId(paramIndex, assetId);
        }

        return ps.getRows();
    }
}
