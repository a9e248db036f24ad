/*
 * Builds and runs the SQL Server queries behind reporting: report descriptors, quiz, poll and
 * registration results, meeting and event attendance, training status, dashboards, bulk exports
 * and concurrent-learner license activity. Each public static method prepares one statement, and
 * in two cases a second one, on the caller's Context. Most pass a Filter made from the
 * ActionRequest, and many queries end in a wrapping 'WHERE 1 = 1' or carry {where_sql} and
 * {order_by_sql} tokens for it. Values are then bound by 1-based position and the result comes
 * back as Rows or a single Row. Optional arguments splice clauses into the text, so every bind
 * sequence must follow the final placeholder order exactly. The class holds no mutable state
 * between calls; its private helpers only normalize caller text (numeric ids, durations, DATEADD
 * parts) before that text is concatenated into SQL.
 */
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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Transcript;
import java.util.Date;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import java.util.ArrayList;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.Action;
import java.util.List;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import org.apache.commons.lang3.time.DateUtils;
import com.lanvadex.breeze.model.AclQuota;
import java.util.Iterator;
import java.util.Map;
import java.math.BigDecimal;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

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
        // Returns every stored descriptor row for the owner, including the report column itself;
        // an owner with no reports yields empty rows rather than an error.
        final Statement ps = ctx.prepareStatement(
            "SELECT  report_id, owner_id, name, description, report, date_created " +
            "FROM    PPS_REPORT_DESCRIPTORS " +
            "WHERE owner_id = ? ");
        // Placeholders are numbered from 1, so the counter is incremented before each bind. The
        // same pre-increment pattern runs through the class and keeps later binds aligned when
        // optional clauses are inserted ahead of them.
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
        // Looks the report up by owner and name together. The id is read from the returned row
        // through ReportDescriptor.ID, so the select list must keep report_id.
        final Statement ps = ctx.prepareStatement(
            "SELECT  report_id " +
            "FROM    PPS_REPORT_DESCRIPTORS " +
            "WHERE owner_id = ? AND name = ?");
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, owner);
        paramIndex ++;
        ps.setString(paramIndex, name);
        final Row result = ps.getRow();
        return result.getId(ReportDescriptor.ID);
    }

    /**
     * Gives one row per principal holding the latest creation time among that principal's
     * transcripts on the event SCO. Transcripts whose ticket begins with 'l-' are left out, as are
     * rows without an asset or a principal and any status outside P, F, C and I. Example: a
     * principal with qualifying transcripts created at 09:00 and 10:30 gets registration_date
     * 10:30.
     */
    public static Rows getRegistrationDateReport(final Context ctx, final ActionRequest req, final Row eventSco)
            throws Exception
    {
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
        // The only placeholder is the event SCO's id, read from the row under Sco.ID.
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Lists every poll answer as principal, interaction and response, oldest detail first. Answers
     * are read from transcripts on the event's source SCO (sOuter.SOURCE_SCO_ID). The set of
     * interactions, however, is the one linked to the event SCO itself through
     * PPS_SCO_INTERACTIONS, limited to the choice, multiple-answer and open-ended interaction
     * types.
     */
    public static Rows getPollResponses(final Context ctx, final ActionRequest req, final Row eventSco)
        throws Exception
    {
        final Statement ps = ctx.prepareStatement(
            "SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE " +
            "FROM PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS t,  PPS_TRANSCRIPT_DETAILS AS td, PPS_SCOS AS sOuter " +
            "WHERE sOuter.SCO_ID = ? and p.PRINCIPAL_ID = t.PRINCIPAL_ID and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID and t.SCO_ID = sOuter.SOURCE_SCO_ID " +
            "and td.INTERACTION_ID IN (SELECT ai.INTERACTION_ID FROM PPS_ASSET_INTERACTIONS AS ai, PPS_SCO_INTERACTIONS s " +
                "WHERE s.sco_id = ? and s.INTERACTION_ID = ai.INTERACTION_ID " +
                "and ai.INTERACTION_TYPE IN (?, ?,?)) ORDER BY td.DATE_CREATED\tASC ", new Filter(req));

        // Bind order follows the text: the event SCO id for the outer WHERE, the same id for the
        // interaction subquery, then the three interaction types in the order of the IN list.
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

    /**
     * Unlike getPollResponses, answers come from transcripts on the event SCO itself. The IN list
     * gathers interaction ids from every asset attached to the SCO. It uses an interaction's own
     * id when it has no source interaction and its source id when it has one, so answers recorded
     * against either id are matched. Rows are ordered by the detail's creation time.
     */
    public static Rows getRegistrationResponses(final Context ctx, final ActionRequest req,
                                                final Row eventSco) throws Exception {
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

        // All three placeholders take the same event SCO id: the outer filter and each branch of
        // the UNION.
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));
        paramIndex ++;
        ps.setId(paramIndex, eventSco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Returns each question asked in the SCO with the asker's principal id and any answer. The
     * LEFT JOIN keeps unanswered questions with a null answer, and a question with several
     * responses appears once per response.
     */
    public static Rows getQandAPodQuestions(final Context ctx, final ActionRequest req,
                                            final Row eventSco) throws Exception {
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

    /**
     * Lists which principal downloaded which content name in the SCO. DISTINCT collapses repeat
     * downloads of the same name by the same principal into one row.
     */
    public static Rows getFileDownloadReport(final Context ctx, final ActionRequest req,
                                             final Row eventSco) throws Exception {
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
        // Yields one row per distinct combination of max_score, the SCO's field-114 value and
        // asset among qualifying transcripts, so a quiz whose maximum score changed yields several
        // rows. Passed and completed transcripts always count. A failed one counts only when the
        // same principal has no P or C transcript for that asset in this SCO. Example: a principal
        // who fails twice and then passes adds only the pass to numTaken, average_score and
        // low_score. num_questions counts interactions other than types 10, 11 and 12 on type-0
        // assets attached at the SCO's current version.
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
                "      count( DISTINCT transcripts.principal_id ) as numDistinctTaken,   " +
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

        // Four placeholders, all the SCO id, in text order: the num_questions subquery, the
        // field-391 lookup behind max_questions, the outer transcript filter and the NOT EXISTS
        // check on failed attempts.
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

        // The asset clause is in the text only when assetId is non-null, so its placeholder is
        // bound under the same condition, right after the SCO id.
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
        // Classifies every response to each quiz question (types 10, 11 and 12 excluded) and
        // groups by question. Worked cases: score_raw 2 with score_max 4 is partially correct;
        // score_raw 0 with score_max 0 is not judged; score_raw -1 with score_max 4 is a negative
        // score. A score of 1 with a null score_raw is correct, and a score of 0 with a null
        // score_raw is incorrect. total_responses counts distinct transcripts, not detail rows.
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

        // The SCO id is always first. The transcript, principal and asset filters follow only when
        // their argument is non-null, in the order their clauses were appended, so each one's
        // position depends on which earlier ones are present. Example: with only principalId and
        // assetId given, the SCO id is 1, the principal 2 and the asset 3.
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));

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

        // percentage_correct divides the response rows with score > 0, times 100, by the distinct
        // transcripts, both as FLOAT, rounded to two places: 3 scoring rows over 4 transcripts
        // gives 75.0. The score column is the question's highest value of a per-row choice: score
        // when score_raw is null or differs from a non-zero score, otherwise score_raw.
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
        // Counts how often each response was given per question, grouped by display_seq,
        // interaction, score fields, response and asset. In the first branch, interaction type 7
        // has its raw, max and min scores forced to 0, so its responses group on score alone. With
        // assetId given and includeSrcInteraction true, a UNION branch adds answers recorded
        // against each asset interaction's source interaction, reported under the source id.
        // Without assetId the flag changes nothing.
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

        // The first branch binds the SCO id and the three excluded types (slide view, lesson
        // location, core), then the transcript, principal and asset as present. The UNION branch's
        // five values come last because its text follows all the first branch's clauses: SCO id,
        // the same three types and the asset id. With a transcript and an asset set and the flag
        // on, positions run 1–4, transcript 5, asset 6, then the union branch 7–11.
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
        // Returns each distinct response text given to the SCO's quiz questions, leaving out
        // slide-view, lesson-location and core interactions. With assetId the transcripts and
        // interactions are also tied to that asset. {where_sql} is inside the inner derived table,
        // so request filters see date_created, principal_id and interaction_type before the
        // responses are deduplicated.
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

        // Here the optional asset placeholder comes before the interaction-type list in the text.
        // It is therefore bound right after the SCO id, and the three types always come last;
        // moving the clause means moving this bind as well.
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));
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
        // Lists every transcript detail of the SCO with the session's user id as principal_id.
        // user_name is the session name when set. Only when it is null does the LEFT JOIN bring in
        // the principal's name, so a named session keeps its name and a row with neither gets
        // null. The session join is INNER, so details whose transcript has no matching session row
        // are dropped.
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

        // SCO id first; the asset id follows only when the asset clause was added.
        int paramIndex = 0;
        paramIndex ++;
        ps.setId(paramIndex, sco.getId(Sco.ID));

        if (assetId != null){
            paramIndex ++;
            ps.setId(paramIndex, assetId);
        }

        return ps.getRows();
    }
    /**
     * Returns one row of independent scalar subqueries for a meeting SCO. These are: unique
     * sessions (SCO assets with attended transcripts), the latest attendance, peak users from
     * pps_transcript_counts, invitees, invitees who attended, a public flag and guest attendances.
     * No Filter is passed, so request filtering does not apply here.
     */
    static public Row getReportMeetingSummary(Context ctx, ActionRequest req, Sco sco)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
            "SELECT " +

                "(SELECT count(distinct sa.asset_id) " +
                " FROM     pps_sco_assets sa " +
                "  WHERE " +
                "     sa.sco_id = ? " +
                "     AND sa.asset_id IN " +
                "     (" +
                "       SELECT DISTINCT asset_id FROM pps_transcripts " +
                "        WHERE sco_id = ? " +
                "           AND status in ('P', 'F', 'C', 'I') " +
                "    )) AS num_unique_meetings, " +

                "(SELECT max(tr.date_created) " +
                " FROM     pps_transcripts tr " +
                "  WHERE " +
                "     tr.sco_id = ? AND " +
                "     tr.status IN ('P', 'F', 'C', 'I') " +
                ") AS most_recent_session, " +

                "(SELECT max(tc.transcript_count) " +
                " FROM     pps_transcript_counts tc " +
                "  WHERE " +
                "     tc.acl_id = ?) AS peak_users, " +

                "(SELECT count(distinct pr.principal_id) " +
                " FROM     pps_group_member_rollup r, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_principals pr " +
                "  WHERE " +
                "     e.acl_id = ? AND " +
                "     e.permission_id != ? AND " +
                "     e.principal_id = r.group_id AND " +
                "     r.principal_id = pr.principal_id AND " +
                "     pr.principal_id != -10 AND " +
                "     (pr.type = 0 OR pr.type = 11) " +
                ") AS num_invitees, " +

                " " +
                "(SELECT      count(distinct r.principal_id) " +
                " FROM     pps_group_member_rollup r, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_transcripts tr " +
                " WHERE " +
                "     e.acl_id = ? AND " +
                "     e.permission_id != ? AND " +
                "     e.principal_id = r.group_id AND " +
                "     r.principal_id = tr.principal_id AND " +
                "     tr.sco_id = e.acl_id AND " +
                "     tr.status IN ('P', 'F', 'C', 'I') " +
                ") AS num_invitees_attended, " +

                "(SELECT     CASE " +
                "      WHEN NOT EXISTS (SELECT * from pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) where principal_id = ? AND acl_id = ?) " +
                "      THEN 0 " +
                "      WHEN (SELECT permission_id FROM  pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) WHERE principal_id = ? AND acl_id = ?) = ? " +
                "      THEN 1 " +
                "      ELSE 0 " +
                "      END) AS ispublic, " +

                " " +
                "(SELECT      count(*) " +
                " FROM     pps_transcripts tr, pps_user_sessions us " +
                " WHERE " +
                "     tr.sco_id = ? AND " +
                "     tr.session_id = us.session_id AND " +
                "     tr.status IN ('P', 'F', 'C', 'I') AND " +
                "    us.user_id IS NULL " +
                ") AS num_guests_attended "
            );

        // num_invitees counts principals of type 0 or 11, other than -10, who belong through
        // pps_group_member_rollup to a group holding a non-HOST entry on the meeting.
        // num_invitees_attended counts such members who also have an attended transcript on it.
        // ispublic is 1 only when the public principal has an entry on the meeting whose
        // permission equals VIEW_HIDDEN; a missing entry or any other permission gives 0.
        // num_guests_attended counts attended transcripts whose session has no user id.
        int offset = 0;


        // Fourteen placeholders are bound in text order. The SCO id goes to unique sessions
        // (twice), the most recent session, peak users and invitees, followed by HOST. Next come
        // the SCO id and HOST for invitees attended, then the public principal and SCO id for the
        // existence check. The public principal, SCO id and VIEW_HIDDEN serve the permission
        // check, and the SCO id the guest count. Editing one subquery shifts every later position.
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, AclEntry.HOST);
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, AclEntry.HOST);
        ps.setLong(++offset, Principal.ID_PUBLIC);
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, Principal.ID_PUBLIC);
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, AclEntry.VIEW_HIDDEN);
        ps.setId(++offset, sco.getId(Sco.ID));


        return ps.getRow();
    }

    static public Rows getReportMeetingAttendance(
        Context ctx, ActionRequest req,
        Sco sco, Id principal, Id account,
        Date dateBegin, Date dateEnd,
        Rows assetIds)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
                "SELECT * FROM (" +
                "SELECT " +
                "   tr.transcript_id, tr.asset_id,  " +
                "tr.sco_id , " +

                // if NULL user_id, it was a guest/anonymous user.
                "   sessions.user_id as principal_id,  " +
                "principals.login, " +
                "   sessions.session_name, " +
                "   scos.sco_name, " +

                "   tr.date_created, " +

                "   tr.date_closed as date_end, "+
                "   principals.participant_name, "+
                "   tr.answered_survey " +
                "FROM "+
                " "+
                "(SELECT sco_id AS sco_id2, name AS sco_name, type, account_id FROM pps_scos) scos, "+
                " "+
                "     (SELECT transcript_id, asset_id, session_id, sco_id, date_created, " +
                "         date_closed, status, " +
                "         (SELECT count(distinct transcript_id) " +
                "         FROM pps_transcript_details  " +
                "          WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey " +
                "      FROM pps_transcripts) tr, " +
                "     (SELECT session_id, user_id, name AS session_name " +
                "      FROM pps_user_sessions) sessions " +
                "       left outer join " +
                "     (SELECT pr.account_id, pr.principal_id, pr.login, " +
                "             pr.name AS participant_name " +
                "     FROM pps_principals pr) principals " +
                "       on (sessions.user_id = principals.principal_id) "+
                "WHERE tr.session_id = sessions.session_id " +
                "      AND tr.sco_id = scos.sco_id2 " +
                "      AND scos.type = ? " +
                "      AND tr.status IN ('I', 'C') " +

                (principal == null ?
                     ""
                :
                     " AND principals.principal_id = ? "

                ) +

                (sco == null ?
                     ""
                :
                    " AND tr.sco_id = ? "

                ) +

                (dateBegin == null ?
                    ""
                :
                    "AND (tr.date_closed IS NULL OR tr.date_closed > ?) "
                ) +

                (dateEnd == null ?
                    ""
                :
                    "AND tr.date_created < ? "
                ) +
                (assetIds == null || assetIds.rowCount() == 0 ?
                    ""
                :
                    String.format("AND asset_id IN (%s) ", DBUtilityQueries.columnToCsvString(assetIds.iterator(), Transcript.ASSET_ID))
                ) +
                "AND scos.account_id = ?) t WHERE 1 = 1",
                new Filter(req)
            );

        // Binding follows the order the fragments were concatenated: meeting type; principal, SCO
        // id, dateBegin and dateEnd, each only when given; then the account id last. The asset
        // filter adds no placeholder. Its ids are written into the text as a comma-separated list
        // from the Transcript.ASSET_ID column of assetIds, and a null or empty assetIds omits the
        // clause.
        int i = 0;

        ps.setLong(++i, Sco.TYPE_MEETING);

        if(principal != null)
        {
            ps.setId(++i, principal);
        }

        if(sco != null)
        {
            ps.setId(++i, sco.getId(Sco.ID));
        }

        // The dates select transcripts that overlap the window rather than lie inside it. A
        // transcript closed after dateBegin, or still open, passes the first bound, and dateEnd
        // only requires creation before it. Example: with a window from 10:00 to 11:00, a session
        // from 09:30 to 10:15 is kept and one from 09:00 to 09:45 is not.
        if(dateBegin != null)
        {
            ps.setDate(++i, dateBegin);
        }

        if(dateEnd != null)
        {
            ps.setDate(++i, dateEnd);
        }

        ps.setId(++i, account);

        // The cast requires the Statement to hand back its rows as a DBRows instance; any other
        // Rows implementation would throw ClassCastException here.
        DBRows maRows = (DBRows) ps.getRows();

        maRows.rowCount();

        return maRows;
    }

    /**
     * Get a list of all the content views for the given sco (or all).
     */
    static public Rows getReportRecordingViews(
        Context ctx, ActionRequest req,
        Sco sco, Id principal, Id account,
        Date dateBegin, Date dateEnd)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
                "SELECT * FROM (" +
                "SELECT " +
                "   tr.transcript_id, " +
                "tr.sco_id , " +

                // if NULL user_id, it was a guest/anonymous user.
                "   sessions.user_id as principal_id,  " +
                "principals.login, " +
                "   scos.sco_name, " +

                "   tr.date_created, " +

                "   tr.date_closed as date_end, "+
                "   principals.participant_name, "+
                "	(CASE WHEN tr.date_closed IS NOT NULL " +
                "		THEN DATEDIFF(ms, tr.date_created, tr.date_closed) " +
                "		ELSE 0 " +
                "	END) AS time_viewed " +
                "FROM "+
                " "+
                "(SELECT sco_id AS sco_id2, name AS sco_name, type, icon, account_id FROM pps_scos) scos, "+
                " "+
                "     (SELECT transcript_id, session_id, sco_id, principal_id, date_created, " +
                "         date_closed, status " +
                "      FROM pps_transcripts) tr, " +
                "     (SELECT session_id, user_id " +
                "      FROM pps_user_sessions) sessions " +
                "       left outer join " +
                "     (SELECT pr.account_id, pr.principal_id, pr.login, " +
                "             pr.name AS participant_name, pr.type " +
                "     FROM pps_principals pr) principals " +
                "       on (sessions.user_id = principals.principal_id) "+
                "WHERE tr.session_id = sessions.session_id " +
                "      AND principals.type <> 24 " +
                "      AND tr.principal_id IS NOT NULL " +
                "      AND tr.sco_id = scos.sco_id2 " +
                "      AND (scos.type = ? " +
                "			OR scos.type = ?) " +
                "      AND scos.icon = ? " +
                "      AND tr.status IN ('I', 'C') " +

                (principal == null ?
                     ""
                :
                     " AND principals.principal_id = ? "

                ) +

                (sco == null ?
                     ""
                :
                    " AND tr.sco_id = ? "

                ) +

                (dateBegin == null ?
                    ""
                :
                    "AND (tr.date_closed IS NULL OR tr.date_closed > ?) "
                ) +

                (dateEnd == null ?
                    ""
                :
                    "AND tr.date_created < ? "
                ) +
                "AND scos.account_id = ?) t WHERE 1 = 1",
                new Filter(req)
            );

        // Content type, link type and archive icon come first, then principal, SCO id and the two
        // dates as given, then the account id, matching the clause order.
        int i = 0;

        ps.setLong(++i, Sco.TYPE_CONTENT);
        ps.setLong(++i, Sco.TYPE_LINK);
        ps.setLong(++i, Sco.ICON_ARCHIVE);

        if(principal != null)
        {
            ps.setId(++i, principal);
        }

        if(sco != null)
        {
            ps.setId(++i, sco.getId(Sco.ID));
        }

        if(dateBegin != null)
        {
            ps.setDate(++i, dateBegin);
        }

        if(dateEnd != null)
        {
            ps.setDate(++i, dateEnd);
        }

        ps.setId(++i, account);

        return ps.getRows();
    }

    /**
     * Get a list of all the meeting attendance rows for
     * all meetings associated with the passed in event.
     */
    static public Rows getReportEventAssociatedMeetingAttendance(
        Context ctx, ActionRequest req,
        Sco sco, Id principal, Id account,
        Date dateBegin, Date dateEnd)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
                "SELECT * FROM (" +
                "SELECT " +
                "   tr.transcript_id, "+
                "tr.sco_id , " +
                "   tr.principal_id, "+
                "   tr.date_created, " +
                "   tr.date_closed as date_end, "+
                "   principals.participant_name "+
                "FROM "+
                " "+
                "(SELECT sco_id AS sco_id2, type, account_id FROM pps_scos WHERE account_id=? AND type=?) scos " +
                "     JOIN (SELECT t2.transcript_id, t2.sco_id, t2.principal_id, t2.session_id, t2.date_created, t2.date_closed, t2.status " +
                "	           FROM pps_transcripts t1 JOIN pps_scos s ON t1.sco_id = s.sco_id AND t1.status IN ('I', 'C') " +
                "                 JOIN pps_transcripts t2 ON t2.sco_id = s.source_sco_id AND t2.status IN ('I', 'C') " +
                "              WHERE s.account_id = ? " +
                (sco == null ? "" : " AND s.sco_id = ? ") +
                "                 AND t1.TICKET LIKE 'l-%' " +
                "                 AND ((t2.TICKET LIKE 'x-%'  and t2.ticket = REPLACE (t1.ticket,'l-','x-')) " +
                "                       OR " +
                "                      ((t2.TICKET NOT LIKE 'x-%'  and t2.TICKET = REPLACE (t1.ticket,'l-','')))) " +
                (dateBegin == null ? "" : " AND (t2.date_closed IS NULL OR t2.date_closed > ?) ") +
                (dateEnd == null ? "" : " AND t2.date_created < ? ") +
                (principal == null ? "" : " AND t2.principal_id = ? ") +
                "    ) tr ON tr.sco_id = scos.sco_id2 "+
                "   OUTER APPLY (SELECT TOP 1 " +
				"		CASE WHEN tr.principal_id IS NOT NULL THEN (SELECT TOP 1 [name] FROM pps_principals p WHERE tr.principal_id = p.principal_id) " +
				"		ELSE (SELECT TOP 1 [name] FROM pps_user_sessions us WHERE us.session_id = tr.session_id) " +
				"		END AS participant_name " +
				"       ) principals "+
                ") t WHERE 1 = 1",
                new Filter(req)
            );

        // participant_name comes from the principal when the transcript has one, otherwise from
        // the session's name. OUTER APPLY keeps rows where neither exists. Binding follows the
        // text, not the parameter list: the account and meeting type for the scos subquery, the
        // account for the pairing subquery, then SCO id, dateBegin, dateEnd and principal, each
        // when given. The principal clause comes after the dates here, unlike the other attendance
        // methods.
        int i = 0;

        ps.setId(++i, account);
        ps.setLong(++i, Sco.TYPE_MEETING);
        ps.setId(++i, account);

        if(sco != null)
        {
            ps.setId(++i, sco.getId(Sco.ID));
        }

        if(dateBegin != null)
        {
            ps.setDate(++i, dateBegin);
        }

        if(dateEnd != null)
        {
            ps.setDate(++i, dateEnd);
        }

        if(principal != null)
        {
            ps.setId(++i, principal);
        }

        return ps.getRows();
    }

    /**
     * Get a list of all the events for the given user.
     */
    static public Rows getReportUserEventAttendance(
        Context ctx, ActionRequest req,
        Id principal)
    throws Exception
    {
        // Lists one principal's transcripts on event-type SCOs with status P, F or C, together
        // with the SCO name; transcripts still in progress (I) are not included.
        Statement ps =
            ctx.prepareStatement(
                "SELECT * FROM (" +
                "    SELECT " +
                "         tr.transcript_id, " +
                "tr.sco_id , " +
                "         tr.principal_id,  " +
                "        scos.name, " +
                "        tr.date_created, " +
                "        tr.date_closed as date_end " +
                "    FROM pps_transcripts tr, pps_scos scos " +
                "    WHERE " +
                "         tr.principal_id = ? AND " +
                "         tr.sco_id = scos.sco_id AND " +
                "        tr.status IN ('P', 'F', 'C') AND " +
                "        scos.type = ? ) t WHERE 1 = 1 ",
                new Filter(req)
            );

        int i = 0;

        ps.setId(++i, principal);

        ps.setLong(++i, Sco.TYPE_EVENT);

        return ps.getRows();
    }

    /**
     * Returns one row per asset (session) of a meeting SCO with its first start, last close,
     * version and distinct participants. The request's report-version value picks the SQL. When it
     * is absent the concise query runs; 'deprecated' and every other value, including 'normal',
     * run the default branch.
     */
    static public Rows getReportMeetingSessions(
        Context ctx, ActionRequest req,
        Sco sco)
        throws Exception
    {
        final String MODE_NORMAL = "normal";
        final String MODE_DEPRECATED = "deprecated";
        final String MODE_CONCISE = "concise";
        final String REPORT_VERSION = "report-version";

        // The switch compares strings with equals, so the value must match the mode names exactly,
        // including case.
        String mode = req.contains(REPORT_VERSION)
                ? req.getString(REPORT_VERSION)
                : MODE_CONCISE;

        Statement ps = null;
        switch(mode)
        {

            case MODE_CONCISE:
                StringBuilder sb = new StringBuilder();

                // The CTE aggregates the SCO's transcripts per asset: earliest creation, latest
                // close, and participants counted on isnull(principal_id, -session_id), so each
                // guest session counts once under its negated session id. Example: rows for
                // principal 5 twice and guest sessions 9 and 12 give the values 5, 5, -9 and -12,
                // so num_participants is 3.
                sb.append("WITH sco_asset (sco_id, asset_id, date_created, date_end, num_participants) AS (");
                sb.append(" SELECT tr.sco_id, tr.asset_id, MIN(tr.date_created) as date_created, MAX(tr.date_closed) as date_end, ");
                sb.append(" COUNT(distinct isnull(tr.principal_id, -tr.session_id)) as num_participants ");
                sb.append(" FROM pps_transcripts tr WHERE tr.sco_id=? AND tr.status IN(");
                sb.append("'P', 'F', 'C', 'I') ");
                sb.append(" GROUP BY tr.sco_id, tr.asset_id) ");
                sb.append(" SELECT sco_asset.sco_id, sco_asset.asset_id, sa.version, sco_asset.date_created, sco_asset.date_end, num_participants ");
                sb.append(" FROM sco_asset ");
                // CROSS APPLY keeps only assets that have a pps_sco_assets row for this SCO and
                // attaches the version from one such row, taken with TOP 1 and no ORDER BY.
                sb.append(" CROSS APPLY(SELECT TOP 1 sa.version FROM pps_sco_assets sa WHERE sco_asset.asset_id = sa.asset_id AND sco_asset.sco_id = sa.sco_id) sa ");
                sb.append(" WHERE 1 = 1 ");

                ps = ctx.prepareStatement(
                    sb.toString(),
                    new Filter(req));
            break;
            default:
                // Builds one row per transcript and session, then groups by SCO, asset, dates and
                // version in the outer query with the same participant rule as the concise branch.
                // In deprecated mode the inner select leaves out the transcript, status, data
                // field, session name and address columns. That changes what DISTINCT and
                // {where_sql} see but not the grouped output. date_end is the latest close of the
                // asset's transcripts, and null while the asset itself has no date_end.
                ps = ctx.prepareStatement(
                "SELECT sco_id, asset_id, date_created, date_end, version, count(DISTINCT ISNULL(principal_id, -session_id)) as num_participants FROM ( " +
                                "SELECT * FROM(" +
                                "SELECT distinct tr.sco_id, a.asset_id, " +
                                    (mode.equals(MODE_DEPRECATED) ?
                                        "" :
                                        "tr.transcript_id, tr.status, " +
                                        "data_field_id, name AS session_name, ip_address, " +
                                    "") +
                                      "(SELECT MIN(date_created) FROM pps_transcripts " +
                                "       WHERE tr.asset_id = asset_id " +
                                "       AND status IN ('P', 'F', 'C', 'I')) as date_created, " +

                                "(SELECT MAX(date_closed) FROM pps_transcripts " +
                                "       WHERE asset_id = a.asset_id " +
                                "       AND status IN ('P', 'F', 'C', 'I') " +
                                "       AND NOT a.date_end is NULL) as date_end, " +

                                " us.session_id, us.user_id as principal_id, " +
                                "   (SELECT MAX(version) FROM pps_sco_assets sa WHERE tr.sco_id = sa.sco_id AND tr.asset_id = sa.asset_id) AS version " +
                                "FROM   pps_transcripts tr, pps_user_sessions us, pps_assets a " +
                                "WHERE  tr.sco_id = ? " +
                                "       AND tr.status IN ('P', 'F', 'C', 'I') " +
                                "       AND tr.session_id = us.session_id " +
                                "       AND tr.asset_id = a.asset_id) t WHERE 1 = 1 "
                                                + " {where_sql} " +
                        " ) x GROUP BY sco_id, asset_id, date_created, date_end, version " +
                        " {order_by_sql} ",
                        new Filter(req));

            break;
        }


        // Both branches contain exactly one placeholder, the SCO id, so it is bound at position 1
        // once the switch has chosen the text.
        ps.setId(1, sco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Describes one session SCO: its own id as session_sco_id, its parent ACL as sco_id, its name
     * and dates. It adds counts of distinct users and of guest transcripts on the parent meeting
     * that overlap the session. Overlap means creation before the session end (or before now when
     * it has no end) and a close after the session began (or still open once it has begun).
     * Example: for a session from 10:00 to 11:00, a user present 10:50–11:20 counts and one
     * present 09:00–09:55 does not. Not-attempted and quota-exceeded statuses are excluded; their
     * codes are written into the text.
     */
    static public Row getReportSingleMeetingSession(
        Context ctx, ActionRequest req,
        Sco sessionSco)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
                "SELECT " +
                "   sco_id AS session_sco_id, " +
                "  (SELECT parent_acl_id " +
                "           FROM pps_acls " +
                "          WHERE acl_id = scos.sco_id " +
                "   ) AS sco_id, " +
                "   name, " +
                "   date_begin, " +
                "   date_end, " +

                // count the number of users associated with
                // this meeting session

                "( SELECT " +
                "       count(distinct us.user_id ) " +
                "  FROM " +
                "       pps_transcripts tr, pps_user_sessions us " +
                "  WHERE " +
                "       tr.sco_id = scos.parent_acl_id AND " +
                "       tr.session_id = us.session_id AND " +
                "       us.user_id IS NOT NULL AND " +
                "       tr.status NOT IN ( '" + Transcript.STATUS_NOT_ATTEMPTED + "', '" + Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED + "' ) AND " +
                "       ( " +
                "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) " +
                "           OR " +
                "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) " +
                "       ) AND " +
                "       ( " +
                "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) " +
                "           OR " +
                "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) " +
                "       ) " +

                ") AS num_participants, " +
                " " +

                "( SELECT " +
                "       count(*) " +
                "  FROM " +
                "       pps_transcripts tr, pps_user_sessions us " +
                "  WHERE " +
                "       tr.sco_id = scos.parent_acl_id AND " +
                "       tr.session_id = us.session_id AND " +
                "       us.user_id IS NULL AND " +
                "       tr.status NOT IN ( '" + Transcript.STATUS_NOT_ATTEMPTED + "', '" + Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED + "' ) AND " +
                "       ( " +
                "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) " +
                "           OR " +
                "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) " +
                "       ) AND " +
                "       ( " +
                "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) " +
                "           OR " +
                "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) " +
                "       ) " +

                ") AS num_guests " +
                " " +
                "FROM (SELECT s.*, a.parent_acl_id " +
                "      FROM pps_scos s, pps_acls a " +
                "       WHERE s.sco_id = a.acl_id) scos WHERE sco_id = ? "
            );

        // No Filter is passed, so request filters do not apply; the single placeholder is the
        // session SCO id.
        ps.setId(1, sessionSco.getId(Sco.ID));

        return ps.getRow();
    }
    public static Rows getReportQuizTakers(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, String type) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT * FROM (" +
                "SELECT t.transcript_id, t.sco_id, scos.name AS name, " +
                "    p.principal_id, " +
                "    p.login, " +
                "    t.status AS status, " +
                "    t.score, \t t.max_score, " +
                "    t.date_created, " +
                "    t.asset_id, " +
                "    t.permission_id, " +
                "    X.attempts, " +
                "    (SELECT sum(time_aicc) " +
                "    FROM " +
                "        PPS_TRANSCRIPTS t3 " +
                "    WHERE (t3.principal_id IS NOT NULL " +
                "           AND t3.sco_id = t.sco_id AND t3.status != 'D' AND t3.principal_id = t.principal_id)) " +
                "        as time_aicc, " +
                "    (SELECT sum(session_time) " +
                "     FROM " +
                "        (SELECT CAST(max(td.date_modified) - " +
                "             t2.date_created AS FLOAT) AS session_time " +
                "         FROM pps_transcript_details td, pps_transcripts t2 " +
                "         WHERE t2.sco_id =t.sco_id " +
                "             AND t2.principal_id IS NOT NULL " +
                "             AND t2.principal_id = t.principal_id " +
                "             AND td.date_created > t2.date_created " +
                "             AND t2.transcript_id = td.transcript_id " +
                "             AND (t2.transcript_id = t.transcript_id OR " +
                "                      (t2.status IN ('P','F','C','I','X') AND t2.status <> 'R' " +
                "                       AND t2.date_created < t.date_created)) " +
                "          GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, " +
                "    (CASE t.status " +
                "       WHEN 'P' THEN t.transcript_id " +
                "       WHEN 'C' THEN t.transcript_id " +
                "       END) AS certificate, " +
                "    p.name AS principal_name, " +
                "    (SELECT count(distinct transcript_id) " +
                "   FROM pps_transcript_details " +
                "   WHERE transcript_id=t.transcript_id " +
                "    ) AS answered_survey, " +
                "\t(CASE scos.type " +
                "\t\tWHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE  " +
                "\t\t\t\t\tsa.asset_id = t.asset_id and " +
                "\t\t\t\t\tsa.sco_id = scos.source_sco_id) " +
                " \t\tELSE (SELECT max(version) FROM pps_sco_assets sa WHERE  " +
                "\t\t\t\t\tsa.asset_id = t.asset_id and " +
                "\t\t\t\t\tsa.sco_id = scos.sco_id) " +
                "\t\tEND) AS version, " +
                "\t(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM " +
                "\t\tPPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND " +
                "\t\tUS.SESSION_COOKIE LIKE 'tsovr%') " +
                "\t\tWHEN 0 THEN 'false' " +
                "\t\tELSE 'true' " +
                "\t\tEND) as override" +
                " FROM pps_scos scos, " +
                " pps_principals p LEFT OUTER JOIN (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, SUM(t.attempt_count) AS ATTEMPTS," +
                "     t.sco_id, t.principal_id" +
                "     FROM (" +
                "      SELECT TRANSCRIPT_ID, DATE_CREATED, SCO_ID, PRINCIPAL_ID, " +
                "        (CASE STATUS" +
                "            WHEN 'N' THEN 0" +
                "            WHEN 'Q' THEN 0" +
                "            ELSE 1" +
                "          END) AS ATTEMPT_COUNT" +
                "       FROM PPS_TRANSCRIPTS tx WHERE " +
                "        EXISTS(" +
                "SELECT transcript_id FROM pps_transcripts ty WHERE ty.sco_id = ? AND tx.principal_id = ty.principal_id AND ty.status IN ('P', 'F', 'C', 'I')) AND" +
                "         status IN ('P', 'F', 'C', 'I', 'N', 'Q') " +
                    (principal != null ? "AND principal_id = ? " : "AND principal_id IS NOT NULL ") +
                    (sco != null ? "        AND sco_id = ? " : "") +
                "    ) t " +
                " GROUP BY principal_id, sco_id) X " +
                "  ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID) " +
                " LEFT OUTER JOIN PPS_TRANSCRIPTS t " +
                "  ON X.DATE_CREATED = T.DATE_CREATED " +
                "  WHERE t.status IN ('P', 'F', 'C', 'I', 'N', 'Q') AND X.principal_id = t.principal_id " +
                (principal != null ? "AND t.principal_id = ? " : "AND t.principal_id IS NOT NULL ") +
                    (sco != null ? "AND t.sco_id=? " : "") +
               "    AND t.sco_id = scos.sco_id " +
                (transcriptId == null ? "" : "AND t.transcript_id = ? ") +

                (type != null ? "AND scos.type=? " : "") +
            ") t WHERE 1 = 1"
        , new Filter(req));

        int paramIndex = 0;
        // The first value, the SCO for the EXISTS check, is read from the request's Sco.ID. Both
        // principal placeholders take the request's Principal.ID; the principal argument only
        // decides whether those clauses exist. The order is: request SCO, principal and SCO for X,
        // principal and SCO for the outer join, transcript, then type.
        ps.setId(++paramIndex, req.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);

        if (type != null) ps.setLong(++paramIndex, type);

        return ps.getRows();
    }

    public static Rows getReportQuizResults(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, Id curriculum, long trainingType, String type) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "WITH PrincipalsTree ( prin_id, login, status, has_children)" +
            " AS(" +
            "\tselect principal_id as prin_id, p.login as login, 'N' as status, has_children" +
            " FROM   " +
            "\t\t(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p " +
            "\t\tLEFT OUTER JOIN" +
            " pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES))  " +
            "\t\tON e.principal_id = p.principal_id " +
            (sco != null ? "AND e.acl_id= (SELECT CASE S.TYPE WHEN 15 THEN S.FOLDER_ID ELSE S.SCO_ID END AS ACL_ID FROM " +
                                                                      "(SELECT TYPE, FOLDER_ID, SCO_ID FROM PPS_SCOS WHERE SCO_ID=?) S) "  : "")+
                                                                      "\t\tWHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p    " +


               "\t\t\tLEFT OUTER JOIN    "+
               "(SELECT value AS email, acl_id, field_id from pps_acl_fields) "+
               "\t\t\tAS f ON p.principal_id = f.acl_id AND f.field_id=?    " +

               "\t\t\tLEFT OUTER JOIN    "+
               "(SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group  " +
               "\t\t\tFROM pps_principals prin  " +
               "\t\t\tWHERE prin.principal_id in (   " +
               "\t\t\t\tSELECT acl_id   " +
               "FROM pps_acls a   " +
               "WHERE a.owner_principal_id = (   " +
               "\t\t\t\t\tSELECT principal_id    "+
               "\t\t\t\t\tFROM pps_principals    "+
               "\t\t\t\t\tWHERE account_id = ?   " +
               "AND type IN (-1000, ?)   " +
               "AND disabled IS NULL AND is_primary = 1 " +
               "\t\t\t\t)   " +
               "\t\t\t)" +
               "\t\t) training ON (p.principal_id = training.training_group_id) "+
               "WHERE 1 = 1  "+
               "AND PRINCIPAL_ID NOT IN (-12,-10) AND PERMISSION_ID IS NOT NULL "+
               "), actual_results as (" +
            "\tSELECT * FROM (SELECT t.transcript_id, t.sco_id, p.principal_id as p_id, p.login, t.status AS display_status, t.score, t.max_score,     " +
                "\t\tt.date_created,     " +
                "\t\tt.asset_id,     " +
                "\t\tt.permission_id,     " +
                "\t\tX.attempts,     " +
                "\t\t(SELECT sum(session_time)     " +
                "\t\t FROM     " +
                "\t\t    (SELECT CAST(max(td.date_modified) - t2.date_created AS FLOAT) AS session_time     " +
                "\t\t     FROM pps_transcript_details td, pps_transcripts t2     " +
                "\t\t     WHERE t2.sco_id =t.sco_id     " +
                "\t\t         AND t2.principal_id = t.principal_id     " +
                "\t\t         AND td.date_created > t2.date_created     " +
                "\t\t         AND t2.transcript_id = td.transcript_id     " +
                "\t\t         AND (t2.transcript_id = t.transcript_id OR     " +
                "\t\t                  (t2.status IN ('P','F','C','I','X') AND t2.status <> 'R'     " +
                "\t\t                   AND t2.date_created < t.date_created))     " +
                "\t\t      GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken,     " +
                "\t\t(CASE t.status     " +
                "\t\t   WHEN 'P' THEN t.transcript_id     " +
                "\t\t   WHEN 'C' THEN t.transcript_id     " +
                "\t\t   END) AS certificate, p.name AS principal_name,  " +
                "\t\t\t(CASE scos.type   " +
                "\t\t\t\tWHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE " +
                "\t\t \t\t\t\t\tsa.asset_id = t.asset_id and " +
                "\t\t\t\t\t\t\tsa.sco_id = scos.source_sco_id) " +
                "\t\t \t\tELSE (SELECT max(version) FROM pps_sco_assets sa WHERE " +
                "\t\t \t\t\t\t\tsa.asset_id = t.asset_id and " +
                "\t\t\t\t\t\t\tsa.sco_id = scos.sco_id) " +
                "\t\t\t\tEND) AS version, " +
                "\t\t                \t(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM " +
                "\t\t\t\tPPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND " +
                "\t\t\t\tUS.SESSION_COOKIE LIKE 'tsovr%') " +
                "\t\t\t\tWHEN 0 THEN 'false' " +
                "\t\t\t\tELSE 'true' " +
                "\t\t\t\tEND) as override " +
                "\t\tFROM pps_scos scos,  pps_principals p " +
                "\t\tLEFT OUTER JOIN        (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED,            (CASE " +
                "(SELECT count(s.sco_id) as countrec                   FROM pps_scos s WITH (NOLOCK), pps_scos ss WITH (NOLOCK)" +
                "                   WHERE s.type = 0 AND s.icon = 1 AND s.source_sco_id = ss.sco_id                   AND  " +
                "ss.type = 15 AND ss.icon = 8 AND t.sco_id = s.sco_id)             WHEN 0 THEN COUNT(t.TRANSCRIPT_ID)             ELSE 1             END) AS ATTEMPTS, " +
                "\t\t    t.principal_id " +
                "\t\t    FROM PPS_TRANSCRIPTS t WHERE   " +
                "\t\t    t.status IN ('P', 'F', 'C', 'I') " +
                (principal != null ? "\t\t\tAND t.principal_id = ? " : "\t\t\tAND t.principal_id IS NOT NULL ") +
                (sco != null ? "\t\t\tAND t.sco_id = ? " : " ") +
               "\t\t\tGROUP BY t.principal_id, t.sco_id) X   " +
               "\t\t\tON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  " +
               "\t\t\tLEFT OUTER JOIN PPS_TRANSCRIPTS t   " +
               "\t\t\tON X.DATE_CREATED = T.DATE_CREATED   " +
               "\t\t\tWHERE t.status IN ('P', 'F', 'C', 'I') " +
               "\t\t\tAND X.principal_id = t.principal_id " +
                (principal != null ? "\t\t\tAND t.principal_id = ? " : "\t\t\tAND t.principal_id IS NOT NULL ") +
                (sco != null ? "\t\t\tAND t.sco_id=? " : " ") +
               "    \t\tAND t.sco_id = scos.sco_id " +
                (transcriptId == null ? "" : "\t\t\tAND t.transcript_id = ? ") +
                (type != null ? "\t\t\tAND scos.type=? " : "") +
               "\t\t) t WHERE 1 = 1" +
               "\t) " +
               "SELECT distinct " +
               "prin.principal_id, prin.name as principal_name, prin.login, ar.transcript_id, ar.sco_id, ISNULL(ar.display_status,'N') as transcript_id_status, ar.score, ar.max_score, ar.date_created, ar.asset_id, ar.permission_id, "+
               "ar.attempts, ar.time_taken, ar.certificate, ar.version, ar.override" +
               " FROM PrincipalsTree pt,   " +
               "(     " +
               "SELECT principal_id as rprin_id, group_id      " +
               "FROM pps_group_member_rollup  " +
               ") rollup,   " +
               "PPS_PRINCIPALS prin LEFT OUTER JOIN actual_results ar ON ar.p_id = prin.principal_id" +
               " WHERE pt.prin_id = rollup.GROUP_ID   " +
               "and rollup.rprin_id = prin.PRINCIPAL_ID   " +
               "and prin.DISABLED is null   " +
               "and prin.has_children = 0", new Filter(req));
        // The first value, used for the ACL lookup, is the curriculum id when one is given and
        // otherwise the SCO's own id. Next come the account for the principal set, the email field
        // id, and the account plus training principal type for the training-group lookup. The
        // optional principal, SCO, principal, SCO, transcript and type values follow in text
        // order. As in getReportQuizTakers, the principal values come from the request's
        // Principal.ID.
        int paramIndex = 0;

        if (curriculum != null) {
            ps.setId(++paramIndex, curriculum);
        } else {
        	ps.setId(++paramIndex, sco.getId(Sco.ID));
        }
        ps.setId(++paramIndex, ctx.getAccount());

        ps.setLong(++paramIndex, FieldName.AF_EMAIL);

        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, trainingType);

        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);

        if (type != null) ps.setLong(++paramIndex, type);
        // The rows are cast to DBRows here as well, so the Statement must return that
        // implementation.
        DBRows qzrRows = (DBRows)ps.getRows();
        qzrRows.rowCount();
        return qzrRows;
    }

    /**
     * Gives one row per session name and user id among the attended transcripts of a single asset,
     * with the first join and last close. GROUP BY treats nulls as one group, so guest sessions
     * that share a name merge into one row.
     */
    public static Rows getReportMeetingSessionUsers(Context ctx, ActionRequest req, Asset asset) throws Exception
    {
        String SQL = "SELECT * FROM (" +
            "SELECT us.name AS principal_name, us.user_id AS principal_id, " +
            "MIN(tr.date_created) AS date_created, MAX(tr.date_closed) AS date_end " +
            "FROM pps_transcripts tr " +
            "\tJOIN pps_user_sessions us ON tr.session_id = us.session_id " +
            "WHERE tr.asset_id = ? AND tr.status IN ('P', 'F', 'C', 'I') " +
            "GROUP BY us.name, us.user_id " +
        ") t WHERE 1 = 1";

        Statement ps = ctx.prepareStatement(SQL, new Filter(req));
        // The Asset object itself is handed to setId for the asset placeholder.
        ps.setId(1, asset);
        return ps.getRows();
    }

    /**
     * Lists meetings the user can reach through any of their groups with VIEW, MINI_HOST or HOST,
     * skipping the two template folders. It runs in two steps: first the user's group ids are
     * fetched, then the main query is built with those ids written into its IN list.
     */
    public static Rows getReportMyMeetings(Context ctx, ActionRequest req, Id user, String sharedTemplateFolder, String myTemplateFolder,
        boolean includeUserCount, Id ownerPrincipalId) throws Exception
    {
        String groupIdsSqlCommandText = "SELECT DISTINCT group_id FROM pps_group_member_rollup WHERE principal_id = ?";
        Statement groupIdsStatement = ctx.prepareStatement(groupIdsSqlCommandText);
        groupIdsStatement.setId(1, user);
        Rows groupIdRows = groupIdsStatement.getRows();
        
        // The user belongs to no group, so no meeting can match: return empty rows
        if(groupIdRows.rowCount() == 0) {
        	return DBRows.getRows(new ArrayList<>());
        }

        // Group ids become a comma-separated list taken from the group-id column and are
        // concatenated into the SQL text; only the remaining values are bound.
        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.iterator(), "group-id");

        // permission_id is the highest qualifying permission over all the user's groups for each
        // meeting, taken by MAX in the ae subquery. expired is 'true' once date_end has passed,
        // and duration is date_end minus date_begin. active_participants, when requested, counts
        // the meeting's transcripts with status I. The text ends with ') x WHERE 1=1' but does not
        // open that derived table itself.
        String sqlCommandText = "SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, a.domain_name, s.url_path, " +
            "ae.permission_id, s.date_begin, s.date_end, " +

            (includeUserCount ? "tcnt.active_participants, " : "") +

            "case when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, " +
            "(s.date_end - s.date_begin) as duration " +
            "FROM PPS_SCOS s " +
            ( ownerPrincipalId == null ? "" : "JOIN pps_acls acl ON acl.acl_id = s.sco_id AND acl.owner_principal_id = ? " ) +
            "JOIN (" +
                "SELECT ACL_ID, MAX(PERMISSION_ID) as permission_id FROM PPS_ACL_ENTRIES ae " +
                "WHERE PRINCIPAL_ID IN (" + principalIdsString + ") AND PERMISSION_ID IN (?, ?, ?) " +
                "GROUP BY ACL_ID" +
            ") ae " +
            "ON s.SCO_ID=ae.ACL_ID " +
            "JOIN PPS_ACCOUNTS a on s.ACCOUNT_ID=a.ACCOUNT_ID " +
            (includeUserCount ? "OUTER APPLY (SELECT count(*) as active_participants FROM pps_transcripts tr WHERE tr.sco_id=s.sco_id AND tr.status IN ('I') ) tcnt " : "") +
            "WHERE (" +
                "s.ACCOUNT_ID = ? AND " +
                "s.icon = 3 AND " +
                "s.type = ? AND " +
                "s.disabled IS NULL AND " +
                "s.folder_id NOT IN (?,?)" +
            ")" +
        ") x WHERE 1=1 ";

        Filter filter = null;
        String sql = null;

        // In pagination mode the text goes to SQLServerUtilityQueries.wrapWithRowId with 'sco_id
        // DESC' as the ordering, and the SQL and Filter it produces are used. Otherwise the
        // opening 'SELECT * FROM (' is prefixed here and an ordinary request Filter is built.
        if(ConfigProperty.dbUseSqlPaginationMode) {
            SQLServerUtilityQueries.SQLCommandDTO dto = new SQLServerUtilityQueries.SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            SQLServerUtilityQueries.wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }

        Statement ps = ctx.prepareStatement(sql, filter);

        // index starts at 1 and is post-incremented. The owner placeholder exists only with
        // ownerPrincipalId and comes first because its JOIN precedes the ae subquery. Then come
        // the three permissions, account, meeting type and the two template folder values, bound
        // as strings.
        int index = 1;
        if(ownerPrincipalId != null) {
            ps.setId(index++, ownerPrincipalId);
        }
        ps.setLong(index++, AclEntry.VIEW);
        ps.setLong(index++, AclEntry.MINI_HOST);
        ps.setLong(index++, AclEntry.HOST);
        ps.setId(index++, ctx.getAccount());
        ps.setLong(index++, Sco.TYPE_MEETING);
        ps.setString(index++, sharedTemplateFolder);
        ps.setString(index++, myTemplateFolder);

        return ps.getRows();
    }

    /**
     * Does for event-type SCOs what getReportMyMeetings does for meetings, with differences. Group
     * membership is a subquery in the SQL rather than a separate lookup, there is no
     * template-folder exclusion, and ACL entries are read through the principal-id index. GROUP BY
     * folds the user's several qualifying entries on one event into one row carrying the highest
     * permission.
     */
    public static Rows getReportMyEvents(Context ctx, ActionRequest req, Id user) throws Exception
    {
        String SQL =
            "SELECT * FROM (" +
                "SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, ac.domain_name, " +
                "s.url_path, MAX(a.permission_id) as permission_id, s.date_begin, s.date_end, " +
                "(case when (s.date_end < current_timestamp) then 'true' else 'false' end) as expired, " +
                "(s.date_end-s.date_begin) as duration " +
                "FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)) " +
                "WHERE a.principal_id IN (select distinct(group_id) from pps_group_member_rollup where principal_id=?) " +
                "AND a.permission_id IN (?,?,?) " +
                "AND a.acl_id = s.sco_id " +
                "AND ac.account_id = s.account_id " +
                "AND ac.account_id = ? " +
                "AND s.type = ? " +
                " AND s.disabled IS NULL " +
                " GROUP BY s.sco_id, s.name, s.type, s.icon, s.description, ac.domain_name, s.url_path, s.date_begin, s.date_end" +
            ") X WHERE 1 = 1";

        Statement ps = ctx.prepareStatement(SQL, new Filter(req));
        // Positions are fixed because this text has no optional clauses: user, three permissions,
        // account, event type.
        ps.setId(1, user);
        ps.setLong(2, AclEntry.VIEW);
        ps.setLong(3, AclEntry.MINI_HOST);
        ps.setLong(4, AclEntry.HOST);
        ps.setId(5, ctx.getAccount());
        ps.setLong(6, Sco.TYPE_EVENT);

        return ps.getRows();
    }

	/**
	 * Lists distinct enabled principals of the account with a completed ('C') status on any action
	 * of the eight listed templates that targets the event. A 'sum' parameter in the request
	 * switches the select to COUNT(*) as reg_count over the same rows.
	 */
	public static Rows getReportEventRegistrants(Context ctx, ActionRequest req, Sco sco) throws Exception {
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
		
		// Event SCO id, then the eight template ids in IN-list order, then the account id.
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
		
		// The first query lists the interactions of every asset attached to the event SCO in
		// display_seq order. That order fixes both the question column order and the header order
		// built below.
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
		// cvsHeaders receives one header row per result column, in the same order as the select
		// list: the six fixed columns first, then one per question. The sixth header is
		// permission_id or status depending on permissionReport, matching the column chosen in the
		// query text.
		Row h = null;
		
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
		// Each question appends a scalar subquery returning the latest response for that
		// interaction in the tr2 transcript, aliased question0, question1 and so on. With three
		// questions the select gains question0 to question2 and three leading placeholders, and
		// cvsHeaders ends with nine entries. The subqueries read tr2 in both report modes.
		for  (Row q : rows.toList()) {
			query.append(// for each question in the asset, get the response
			", (SELECT top 1 td.response " +
				"   FROM pps_transcript_details td " +
				"   WHERE tr2.transcript_id = td.transcript_id " +
				"       AND td.interaction_id = ? " +
					"   ORDER BY td.date_created desc) ");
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
		// The principal set is every principal of the SCO's account. It is joined to tr, the
		// attended transcripts on the event's source SCO created after the event SCO itself, and
		// tr2, the latest transcript on the event SCO whose ticket does not start with 'l-'. Only
		// members of a group holding one of eight listed permissions on the event remain, minus
		// the public and logged-in principals. A principal with no tr row is reported 'absent'.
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
		
		// Question ids are bound first because their placeholders sit in the select list, ahead of
		// the FROM clause. Then come the account, the event SCO id four times, eight permissions
		// and the two excluded principals.
		int index = 0;
		
		// set up the paramaters for the query 
		for (Id param : params) {
			ps.setId(++index, param);
		}
		
		// The account id is taken from the fetched SCO row rather than from the context, so the
		// principal set is the event's own account.
		Row scoInfo = ctx.fetch(new Sco(sco));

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

	/**
	 * Counts distinct principals in the attendance text that EventDAL.getDurationQuery builds for
	 * this SCO (second argument true). The SCO id reaches that text as a string and nothing is
	 * bound here.
	 */
	public static Rows getReportEventAttendedCount(Context ctx, ActionRequest req, Sco sco) throws Exception {
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true);
		Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT principal_id) as num_attended FROM ("+attendanceQuery+") v WHERE 1 = 1", new Filter(req));
		return ps.getRows();
	}
	
	/**
	 * Returns the rows of the same attendance text unaggregated, wrapped so the request Filter can
	 * act on them.
	 */
	public static Rows getReportEventAttended(Context ctx, ActionRequest req, Sco sco) throws Exception {
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true);
		Statement ps = ctx.prepareStatement("SELECT * FROM ("+attendanceQuery+") v WHERE 1 = 1", new Filter(req));
		return ps.getRows();
	}

	/**
	 * Works like getReportEventRegistrants but only for the invite template and without DISTINCT,
	 * so a principal with several completed invite statuses appears once for each; 'sum' switches
	 * to invite_count.
	 */
	public static Rows getReportEventInvitations(Context ctx, ActionRequest req, Sco sco) throws Exception {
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

	/**
	 * Groups the account's leaf principals reached from the event's ACL entries through the group
	 * rollup by permission, principal and rollup depth. Because principal_id is in the GROUP BY,
	 * num_users is 1 on every row. A principal reachable at two depths or with two permissions
	 * appears on several rows.
	 */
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

		Rows rows = ps.getRows();
		// The returned rows' maximum is raised to ConfigProperty.dbMaxRows times
		// dbMaxRowsUnlimitedRatio; with 500 and 10 that is 5000.
		rows.setMaxRows(ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio);
		return rows;
	}

	/**
	 * Lists login, name, permission and depth for the same principals as getReportEventSummary.
	 * {where_sql} sits before GROUP BY, so request filters act on the ungrouped join rows.
	 */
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
		// The query is built from four appended parts whose placeholders are all bound by one
		// running index below. The bind list mirrors the text part by part: 15 values for
		// RELATED_EMAIL_ACTIONS, 8 for REPORT_INFO and 8 for EVENT_EMAIL_REPORT, 31 in total.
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
		// REPORT_INFO pivots each action's ACL fields into one row. MIN over a CASE that is
		// non-null only for the matching field id picks the subject, recipient, trigger and
		// template values, so an action missing one of those fields gets null there.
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
		// The first branch maps each action's template to a recipient label and its status to a
		// report status. 'C' applies only when the action completed with both dates set; S, P, I,
		// N and R become 'Q'; O, B and E pass through; anything else is 'exclude-from-report'. The
		// second branch adds one row per recipient of a notification-bulk action, with the
		// recipient's email as recipients and the per-recipient status. Both branches drop actions
		// whose template has no pps_cq_templates row.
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
		int index = 0;
		// The event id is bound as the text of its database id because the first comparison is
		// against pps_acl_fields.value; the same event is bound again as an Id for target_acl_id.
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
		// The four field ids are bound twice, first for the CASE pivot columns and then for
		// REPORT_INFO's IN filter, in the same order both times.
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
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
		
		// Headers are added only when the context has a language; without one csvHeaders is left
		// untouched and only the rows come back. The header order matches the select list.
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

			// Both date headers carry the context time zone's raw offset as text after the
			// localized label.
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

	/**
	 * Lists enabled principals of the account with their email field and a localization key built
	 * from their user-type name. Only those whose opt-out field holds exactly the text
	 * Boolean.TRUE.toString() produces are kept. A principal without an email field row or a
	 * pps_users row is dropped by the inner joins.
	 */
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
		ps.setString(++paramIndex, Boolean.TRUE.toString());
		return ps.getRows();
	}


	/**
	 * Lists the account's enabled event SCOs that have not yet ended, with num_registered computed
	 * as in getReportEventRegistrants and the type of each event's source SCO. The pps_acl_entries
	 * join only requires at least one entry, and GROUP BY folds multiple entries back to one row
	 * per event.
	 */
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
		Statement ps = ctx.prepareStatement (SQL, new Filter (req));		
		// Eight template ids and the account for the num_registered subquery come first, then the
		// account and event type for the outer WHERE.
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
		ps.setId (++paramIndex, ctx.getAccount());
		ps.setId (++paramIndex, ctx.getAccount());
		ps.setLong (++paramIndex, Sco.TYPE_EVENT);


		return ps.getRows();
	}



   /**
    * Lists the interactions linked to the SCO through PPS_SCO_INTERACTIONS with description and
    * type. A null Filter is passed, so no request filtering applies.
    */
   public static Rows getReportEventPollsInfo(Context ctx, Id scoId) throws Exception {
   	Statement ps;
  	  ps = ctx.prepareStatement
  		 ("SELECT ai.interaction_id, ai.description, ai.interaction_type FROM PPS_ASSET_INTERACTIONS ai " +
  			"JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si " +
  			"ON ai.INTERACTION_ID = si.INTERACTION_ID ", null);
  	ps.setId (1, scoId);
 	return ps.getRows();

   }

   /**
    * Lists the defined responses of the SCO's linked interactions, again with no Filter.
    */
   public static Rows getReportEventPollResponsesInfo(Context ctx, Id scoId) throws Exception {
	  	Statement ps;
     	  ps = ctx.prepareStatement
     		 ("SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM PPS_ASSET_RESPONSES ar " +
     			 "JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si " +
     			 "ON ar.INTERACTION_ID = si.INTERACTION_ID ", null);

     	ps.setId (1, scoId);
    	return ps.getRows();

   }


	/**
	 * Lists quiz interactions that have at least one recorded detail in the SCO's transcripts,
	 * leaving out slide-view, lesson-location and core types. Each is tagged with the highest
	 * version the SCO holds for its asset. ROW_NUMBER renumbers display_seq from 1 within each
	 * version, ordered by stored display_seq and then interaction id, so stored sequences 0, 3, 3
	 * become 1, 2, 3.
	 */
	public static Rows getReportAssetInteractions(Context ctx, ActionRequest req, Row scoInfo, boolean isLink) throws Exception {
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
			
			// The three excluded types come first, then the SCO id, because the type list precedes
			// the SCO filter in the text.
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

	

	/**
	 * Both ids come from the request, Sco.ID and AssetInteraction.ID. DISTINCT keeps each defined
	 * response of that interaction once, however many transcripts reference it.
	 */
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
		ps.setId (1, req.getId(Sco.ID));
		ps.setId (2, req.getId(AssetInteraction.ID));
		return ps.getRows();
	}

	/**
	 * Uses the same join without the interaction filter and without DISTINCT, so each defined
	 * response appears once for every matching transcript detail.
	 */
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
		// Lists the SCO's assets of the TYPE_FCS_MEETING and TYPE_OUTPUT asset types, highest
		// version first, with path, size, file count and dates.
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
		ps.setId (1, sco);
		ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		ps.setLong(3, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}


	public static Rows getReportQuizInteractions(Context ctx, ActionRequest req, Sco sco) throws Exception
	{
		// Lists every quiz response in the SCO's transcripts with the respondent's name,
		// preferring the session name and falling back to the principal's. A detail matches an
		// interaction of the transcript's asset by either its own id or its source interaction id,
		// so responses stored under either are reported.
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
		// SCO id, then the three excluded interaction types.
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong (++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
		return ps.getRows();
	}

    public static Rows getReportQuizInteractionsByUser(Context ctx, ActionRequest req, Id user, Sco sco) throws Exception
    {
           // Returns the principal's responses to questions of the assets attached at the SCO's
           // current version (pps_scos.version), matched by interaction or source interaction id.
           // Transcripts are chosen by principal alone, so the SCO restriction comes only from the
           // interaction's asset.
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
		    // SCO id twice (asset link and version lookup), three excluded types, then the user.
		    ps.setId(++paramIndex, sco.getId(Sco.ID));
		    ps.setId(++paramIndex, sco.getId(Sco.ID));
		    ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
		    ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
    		ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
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
		// The threshold is duration days before the context date, so duration 30 counts the last
		// 30 days. A null duration throws NullPointerException when it is unboxed for the
		// negation.
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -duration));
		ps.setId (2, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getReportDashboardMostEffectiveScos(Context ctx, Sco sco, Integer duration) throws Exception {
		// percentage_viewed divides slide-view detail rows since the threshold by
		// transcript-and-slide pairs since the threshold, times 100, rounded to two places.
		// Example: 2 transcripts on an asset with 5 slides give 10 pairs; 7 slide-view rows give
		// 70.0. CAST to FLOAT keeps the division from being integer. TOP 10 is taken inside the
		// derived table before the percentage_viewed > 0 filter, so fewer than ten rows can come
		// back.
		Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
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
		ps.setDate (1, dateThreshold);
		ps.setDate (2, dateThreshold);
		ps.setId (3, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getReportDashboardMostRecentlyViewedScos(Context ctx, Sco sco, Integer duration) throws Exception {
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
		ps.setDate (1, dateThreshold);
		ps.setId (2, sco.getId(Sco.ID));
		
		return ps.getRows();
	}

	// Gets the content that is aging
	public static Rows getReportDashboardAgingScos(Context ctx, Sco sco) throws Exception {
		// SCOs that have never been viewed get a null last_viewed_date, which SQL Server sorts
		// first in ascending order, so they lead the list.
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
		// Ranks meetings under the folder by the number of distinct assets created after the
		// threshold; date_begin is the newest such asset's creation time.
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
		ps.setLong (1, Sco.TYPE_MEETING);
		ps.setDate(2, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId(3, sco.getId(Sco.ID));
		return ps.getRows();
	}

	// get meetings with the most distinct participants
	public static Rows getReportDashboardMostParticipantMeetings(Context ctx, Sco sco, Integer durationDays) throws Exception {
		// COUNT(DISTINCT) ignores nulls, so guest transcripts without a principal add nothing to
		// num_participants.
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
		// Only SCOs with icon 8 are considered, and views count P, F and C transcripts;
		// in-progress ones are not counted.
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
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId (2, sco.getId(Sco.ID));
		return ps.getRows();
	}

	// get most active seminars for a given timeframe
	public static Rows getReportDashboardMostActiveSeminars(Context ctx, Integer durationDays) throws Exception {
		// The folder is the account's seminar tree, looked up in pps_trees. num_sessions counts
		// distinct sessions on the meeting's transcripts since the threshold. The same threshold
		// also applies to assets, so a meeting needs an asset created in the window to be listed.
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
		// The threshold is computed twice from the same context date, once for the session count
		// and once for assets, followed by the meeting type, account and seminar tree type.
		ps.setDate (1, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setLong (2, Sco.TYPE_MEETING);
		ps.setDate (3, DateUtils.addDays(ctx.getDate(), -durationDays));
		ps.setId(4, ctx.getAccount());
		ps.setLong(5, Tree.TYPE_SEMINAR); 
		return ps.getRows();
	}

	// get most participated seminars for a given timeframe
	public static Rows getReportDashboardMostParticipantSeminars(Context ctx, Integer durationDays) throws Exception {
		// num_participants counts distinct session user ids since the threshold, so guest sessions
		// with a null user id are not counted.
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
		ps.setDate (1, dateThreshold);
		ps.setLong (2, Sco.TYPE_MEETING);
		ps.setDate (3, dateThreshold);
		ps.setId(4, ctx.getAccount());
		ps.setLong(5, Tree.TYPE_SEMINAR); 
		return ps.getRows();
	}

	/**
	 * Data-access methods that build and run reporting queries for dashboards,
	 * bulk exports and SCO responses.
	 */

    public static Rows getReportDashboardMostViewedSeminarArchives(Context ctx, Integer durationDays)
            throws Exception {
        // Considers content-type SCOs with the archive icon under the account's seminar tree,
        // counting P, F and C transcripts created in the last durationDays days.
        Statement ps = ctx
                .prepareStatement("SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, (SELECT count(*)  "
                                + "FROM pps_transcripts  "
                                + "WHERE sco_id = scos.sco_id  "
                                + "AND status IN ('P', 'F', 'C')  "
                                + "AND date_created > ?) AS views "
                                + "FROM pps_scos scos, pps_acl_rollup ru "
                                + "WHERE  "
                                + "scos.type = ? "
                                + "AND  "
                                + "ru.acl_id = scos.SCO_ID "
                                + "AND  "
                                + "ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) "
                                + "AND scos.disabled IS NULL AND scos.icon = ? AND scos.type != -1 ORDER BY views DESC");
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays.intValue()));
        ps.setLong(2, Sco.TYPE_CONTENT);
        ps.setId(3, ctx.getAccount());
        ps.setLong(4, Tree.TYPE_SEMINAR);
        ps.setLong(5, Sco.ICON_ARCHIVE);
        return ps.getRows();
    }

    public static Rows getReportDashboardMostActiveEvents(Context ctx, Sco sco, Integer durationMonths)
            throws Exception {
        // num_sessions counts distinct sessions on the event's source SCO by principals of the
        // account who hold, through the group rollup, one of five permissions on the event.
        // num_registered follows getReportEventRegistrants, and num_approved and num_attended are
        // constant 0. The window is in months: only events beginning after durationMonths months
        // before the context date are ranked.
        Statement ps = ctx
                .prepareStatement("SELECT TOP 10 (SELECT COUNT(DISTINCT session_id) "
                                + "FROM pps_transcripts "
                                + "WHERE sco_id = scos1.source_sco_id "
                                + "AND " //all those Ids in source_sco_Id who have at least one participant in group as participant in their primary event
                                + "    principal_id IN ("
                                + "    SELECT p.principal_id "
                                + "    from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
                                + "    WHERE acl.principal_id = gru.group_id "
                                + "    AND gru.principal_id = p.principal_id "
                                + "    AND acl.acl_id = scos1.sco_id "
                                + "    AND acl.permission_id IN (?,?,?,?,?) "
                                + "    AND p.account_id = ? "
                                + "    AND p.has_children = 0 ) "
                                + ") AS num_sessions, "
                                + "(SELECT COUNT (DISTINCT p.principal_id) "
                                + "FROM pps_actions a, pps_action_principal_status s, pps_principals p "
                                + "WHERE a.target_acl_id = scos1.sco_id "
                                + "AND a.action_id = s.action_id "
                                + "AND a.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) "
                                + "AND s.status='C' "
                                + "AND p.account_id = ? "
                                + "AND p.principal_id = s.principal_id "
                                + "AND p.disabled is NULL) AS num_registered, "
                                + "0 AS num_approved, 0 as num_attended, "
                                + "scos1.sco_id, scos1.name, scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, "
                                + "scos1.type "
                                + "FROM pps_scos scos1, pps_acl_rollup ru1 "
                                + "WHERE" + "       scos1.type = ? "
                                + "AND       ru1.parent_acl_id = ? "
                                + "AND       ru1.acl_id = scos1.SCO_ID "
                                + "AND       scos1.disabled IS NULL "
                                + "AND       scos1.date_begin > ? "
                                + "GROUP BY scos1.sco_id, scos1.name, scos1.source_sco_id, "
                                + "scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, scos1.type "
                                + "ORDER BY num_sessions DESC ");
        // Five permissions and the account for num_sessions, eight template ids and the account
        // for num_registered, then event type, folder and the month threshold.
        int paramIndex = 0;
        ps.setLong(++paramIndex, AclEntry.VIEW);
        ps.setLong(++paramIndex, AclEntry.MINI_HOST);
        ps.setLong(++paramIndex, AclEntry.PRESENTER);
        ps.setLong(++paramIndex, AclEntry.MANAGE);
        ps.setLong(++paramIndex, AclEntry.HOST);
        ps.setId(++paramIndex, ctx.getAccount());

        ps.setLong(++paramIndex, Action.PERMISSION_APPROVED);
        ps.setLong(++paramIndex, Action.PERMISSION_DENIED);
        ps.setLong(++paramIndex, Action.PERMISSION_PENDING);
        ps.setLong(++paramIndex, Action.EVENT_UPDATE);
        ps.setLong(++paramIndex, Action.EVENT_THANK_YOU);
        ps.setLong(++paramIndex, Action.EVENT_REMINDER);
        ps.setLong(++paramIndex, Action.EVENT_INVITE);
        ps.setLong(++paramIndex, Action.EVENT_CUSTOM);
        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, Sco.TYPE_EVENT);
        ps.setId(++paramIndex, sco);
        ps.setDate(++paramIndex, DateUtils.addMonths(ctx.getDate(), -durationMonths.intValue()));
        return ps.getRows();
    }

    public static Rows getReportDashboardAuthorsQuota(Context ctx) throws Exception {
        // Reads used and limit of the member-count quota on the account's authors group, only
        // while the quota's date_end lies ahead; name holds a localization key.
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, '{authors-quota}' AS name,p.principal_id " +
                                "  FROM pps_acl_quotas q, pps_principals p " +
                                " WHERE q.acl_id = p.principal_id AND " +
                                " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?");
        ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setId(2, ctx.getAccount());
        ps.setLong(3, Principal.TYPE_AUTHORS);
        return ps.getRows();
    }

    public static Rows getReportDashboardMeetingAdminQuota(Context ctx) throws Exception {
        // Same member-count quota read for the account's meeting-administrators group.
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, p.principal_id, '{meeting-admin-quota}' AS name " +
                                "  FROM pps_acl_quotas q, pps_principals p " +
                                " WHERE q.acl_id = p.principal_id AND " +
                                " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?");
        ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setId(2, ctx.getAccount());
        ps.setLong(3, Principal.TYPE_LIVE_ADMINS);
        return ps.getRows();
    }

    public static Rows getReportDashboardDiskspaceQuota(Context ctx) throws Exception {
        // The disk-space quota is stored on the account itself, so the account id is the ACL id
        // here.
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, '{diskspace-quota}' AS name " +
                                " FROM pps_acl_quotas q " +
                                " WHERE q.acl_id = ? AND " +
                                " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP ");
        ps.setId(1, ctx.getAccount());
        ps.setLong(2, AclQuota.TYPE_HARD_DISK);
        return ps.getRows();
    }

    public static Rows getReportDashboardBandwidthQuota(Context ctx) throws Exception {
        // The bandwidth quota is also keyed by the account id, restricted to quotas whose date_end
        // lies ahead.
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, '{monthly-bandwidth}' AS name " +
                                " FROM pps_acl_quotas q " +
                                " WHERE q.acl_id = ? AND " +
                                " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP ");
        ps.setId(1, ctx.getAccount());
        ps.setLong(2, AclQuota.TYPE_BANDWIDTH);
        return ps.getRows();
    }

    public static Row getReportScoResume(Context ctx, Id scoId) throws Exception {
        // Returns the context user's most recent transcript on the SCO, whatever its status.
        Statement ps = ctx.prepareStatement("SELECT top 1 t.transcript_id, t.sco_id, t.status, t.date_created " +
                " FROM pps_transcripts t " +
                " WHERE t.sco_id = ? " +
                "    AND t.principal_id = ? " +
                " ORDER BY t.date_created desc ");
        ps.setId(1, scoId);
        ps.setId(2, ctx.getUser());
        return ps.getRow();
    }

    public static Rows getReportBulkUsers(Context ctx, ActionRequest req, Map<String, String> customFields,
            List<String> orderedListOfFieldIds, String tempColumnName) throws Exception {
        // The cost-center and manager ids are the enum values FieldName.ENUM_FIELDS assigns to
        // those fields, as decimal strings, so they can be compared with the normalized
        // custom-field keys.
        String MANAGER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_MANAGER));
        String COST_CENTER_FIELD_VALUE = Long
                .toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_AD_COST_CENTER));

        // The query has three nested levels. y has one row per enabled leaf principal with email
        // (field 1) and type name; z adds one column per custom field. The outermost level groups
        // by user and takes MAX of each column, so a user with several field rows collapses into
        // one row.
        StringBuilder mainQuery = new StringBuilder("SELECT * FROM (SELECT z.principal_id, "
                + "z.login, "
                + "z.name, "
                + "z.email, "
                + "z.type ");
        // one aggregated column per requested custom field, so each user ends up on a single row
        for (int counter = 0; counter < orderedListOfFieldIds.size(); counter++) {
            // The number of MAX columns comes from orderedListOfFieldIds, while the per-field
            // columns come from customFields' keys, so both must have the same size for every
            // tempN alias to exist.
            mainQuery.append(", MAX(z." + tempColumnName + counter + ") AS " + tempColumnName + counter);
        }
        mainQuery.append(" FROM ( SELECT y.principal_id, "
                + "y.login, "
                + "y.name, "
                + "y.email, "
                + "y.type ");
        int counter = 0;
        // Columns are numbered in the key iteration order of customFields. Each key is normalized
        // through toNumericId before being written into the text, so a non-numeric key fails with
        // NumberFormatException before any query runs.
        for (Iterator<String> cIter = customFields.keySet().iterator(); cIter.hasNext();) {
            String nextFieldId = toNumericId(cIter.next());
            if (nextFieldId.equals(COST_CENTER_FIELD_VALUE)) {
                // cost center values are looked up in pps_acl_multi_fields
                mainQuery.append(
                        ", CASE f.field_id WHEN " + nextFieldId
                                + " THEN (SELECT mf.value from pps_acl_multi_fields mf where mf.df_id = f.value) END AS "
                                + tempColumnName + counter + "");
            }
            else if (nextFieldId.equals(MANAGER_FIELD_VALUE)) {
                // the manager column can be split across 2 possible columns,
                // one from the acl group relationship & the other from custom field 24
                String cpsManagerQueryText = "(SELECT m.name FROM pps_principals m JOIN pps_acls a ON m.principal_id=a.parent_acl_id WHERE a.acl_id=y.principal_id)";
                String field24QueryText = "(SELECT value FROM pps_acl_fields af WHERE af.acl_id=y.principal_id AND field_id=24)";
                mainQuery.append(", ISNULL(" + cpsManagerQueryText + ", " + field24QueryText + ") ");
                mainQuery.append("  AS " + tempColumnName + counter + "");
            }
            else {
                // plain custom field value
                mainQuery.append(
                        ", CASE f.field_id WHEN " + nextFieldId + " THEN f.value END AS " + tempColumnName + counter);
            }
            counter++;
        }
        mainQuery.append(" FROM ( SELECT p.principal_id, "
                + "p.login, "
                + "p.name, "
                + "af.value as email, "
                + "e.type ");
        mainQuery.append(" FROM pps_principals p WITH (NOLOCK)");
        mainQuery.append(" JOIN pps_ext_enum_utype e WITH (NOLOCK) ON p.type = e.type");
        mainQuery.append(" LEFT OUTER JOIN pps_acl_fields af WITH (NOLOCK) ON af.acl_id = p.principal_id");
        mainQuery.append(" WHERE p.account_id = ? ");
        // The af.field_id = 1 condition in WHERE requires an email field row, so principals
        // without one are left out despite the outer join.
        mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0 AND af.field_id = 1) y ");
        mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
        mainQuery.append(" FROM pps_acl_fields WITH (NOLOCK) WHERE field_id IN( ");
        boolean firstId = true;
        for (Iterator<String> cIter1 = customFields.keySet().iterator(); cIter1.hasNext();) {
            String nextFieldId = toNumericId(cIter1.next());
            if (!firstId) {
                mainQuery.append(", ");
            }
            else {
                firstId = false;
            }
            mainQuery.append(nextFieldId);
        }
        // Example: a user with fields 7 and 12 and keys 7 then 12 produces two f rows. temp0 is
        // filled only on the field-7 row and temp1 only on the field-12 row, and MAX merges them
        // into one output row.
        mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");
        mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");
        Statement ps = ctx.prepareStatement(mainQuery.toString(), new Filter(req));
        int paramIndex = 0;
        // The account id is the only bound value; the field ids are all inline.
        ps.setId(++paramIndex, ctx.getAccount());

        return ps.getRows();
    }

    public static Rows getReportBulkUsers(Context ctx, ActionRequest req) throws Exception {

        // Lists enabled leaf principals of the account with email (field 1, null when absent),
        // user type and manager login. The manager is the principal named as parent ACL of the
        // user's own ACL row.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM ( SELECT p.principal_id, "
                                + "p.login, "
                                + "p.name, "
                                + "(SELECT af.value FROM pps_acl_fields af WHERE af.acl_id = p.principal_id AND af.field_id = 1) AS email, "
                                + "m.login as manager, "
                                + "e.type" +
                                " FROM pps_principals p, pps_ext_enum_utype e, pps_acls a " +
                                "LEFT OUTER JOIN pps_principals m ON m.principal_id = a.parent_acl_id " +
                                "WHERE p.account_id = ? " +
                                "AND p.disabled IS NULL AND p.has_children = 0 AND e.type = p.type AND a.acl_id = p.principal_id ) u WHERE 1 = 1",
                        new Filter(req));
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportBulkObjects(Context ctx, ActionRequest req) throws Exception {
        // Lists enabled SCOs of the account whose icon matches a row of pps_ext_enum_type. The
        // icon's enum type is reported as both type and icon, and date_begin as date_created.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM "
                                + "(SELECT sco_id, url, object_type as type, object_type as icon, object_name as name, date_created, "
                                +
                                "date_end, date_modified, description " +
                                "FROM (SELECT * FROM " +
                                "(SELECT s.sco_id, s.url_path as url, s.account_id, e.type as object_type, S.NAME AS object_name, s.date_begin as date_created, "
                                +
                                "s.date_end, s.date_modified, s.description FROM pps_ext_enum_type e, pps_scos s LEFT OUTER JOIN pps_scos l ON l.sco_id = s.source_sco_id "
                                +
                                "WHERE s.disabled IS NULL AND s.icon = e.type) a WHERE a.account_id = ?) b where 1 = 1) x WHERE 1 = 1",
                        new Filter(req));
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportBulkConsolidatedTransactions(Context ctx, ActionRequest req)
            throws Exception {
        // Gives one row per transcript of a principal in the account, with the status named via
        // pps_ext_enum_status; transcripts without a principal are dropped by the join.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM "
                                + "(SELECT t.transcript_id AS transaction_id, s.sco_id, s.type, s.name, "
                                + "s.url_path AS url, p.principal_id, p.login, p.name as user_name, t.score, e.name AS status,  "
                                + "t.date_created, t.date_closed " +
                                "FROM pps_transcripts t, pps_principals p, pps_scos s, pps_ext_enum_status e " +
                                "WHERE s.sco_id = t.sco_id " +
                                "AND t.principal_id = p.principal_id " +
                                "AND e.status = t.status " +
                                "AND p.account_id = ?) x " +
                                "WHERE 1 = 1", new Filter(req));
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportBulkSlideViews(Context ctx, ActionRequest req) throws Exception {
        // Gives one row per detail on slide-view interactions (type 10), with the response
        // reported as page. The account is taken from the SCO, not from the principal.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM"
                                + "(SELECT i.transcript_id AS transaction_id, i.response AS page, i.date_created, t.principal_id "
                                + "FROM pps_transcript_details i, pps_asset_interactions q, pps_transcripts t, pps_scos s "
                                + "WHERE q.interaction_id = i.interaction_id and q.interaction_type = 10 "
                                + "AND i.transcript_id = t.transcript_id AND t.sco_id = s.sco_id AND s.account_id = ?) x "
                                + "WHERE 1 = 1",
                        new Filter(req));
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportBulkQuestions(Context ctx, ActionRequest req) throws Exception {
        // Gives one row per detail on interactions other than types 10, 11 and 12, limited to
        // principals of the account.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM"
                                + "(SELECT t.transcript_id AS transaction_id, q.description AS question, i.response, i.score, i.score_raw, "
                                + "i.score_max, i.score_min, p.principal_id, t.date_created " +
                                "FROM pps_transcripts t, pps_asset_interactions q, pps_transcript_details i, pps_principals p "
                                +
                                "WHERE q.interaction_id = i.interaction_id " +
                                "AND i.transcript_id = t.transcript_id " +
                                "AND t.principal_id = p.principal_id " +
                                "AND p.account_id = ? " +
                                "AND q.interaction_type NOT IN (10, 11, 12)) x " +
                                "WHERE 1 = 1", new Filter(req));
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportMeetingServers(Context ctx, ActionRequest req) throws Exception {
        // Lists meetings with an open asset (date_end null) and their active host ('A') in the
        // configured zone. A backup host ('B') in the same zone with an unexpired host record is
        // added when one exists. current_user_count counts that asset's transcripts with status I.
        // peak_user_count is the highest recorded transcript count since the asset began, and
        // current_duration is UTC now minus the asset's creation.
        Statement ps = ctx
                .prepareStatement("SELECT * FROM " +
                                "(SELECT s.sco_id, s.name, (ac.domain_name + s.url_path) AS meeting_url, " +
                                "    p.name AS meeting_owner, " +
                                "    ea.name AS active_server, " +
                                "    eb.name AS backup_server, " +
                                "    a.date_created, (getutcdate() - a.date_created) AS current_duration, " +
                                "    (SELECT count(*) " +
                                "     FROM pps_transcripts t " +
                                "     WHERE t.asset_id = a.asset_id " +
                                "         AND t.status='I') AS current_user_count, " +
                                "   (SELECT max(transcript_count) " +
                                "     FROM pps_transcript_counts tc " +
                                "     WHERE tc.acl_id = s.sco_id " +
                                "         AND tc.date_created > a.date_created) AS peak_user_count " +
                                "FROM pps_accounts ac, pps_principals p, pps_acls acl, pps_sco_assets sa, " +
                                "    pps_enum_data_hosts ea, pps_sco_active_hosts aha, " +
                                "    pps_assets a, pps_scos s " +
                                "    LEFT OUTER JOIN " +
                                "    (SELECT ahb.sco_id, eb.name " +
                                "     FROM pps_sco_active_hosts ahb, pps_enum_data_hosts eb " +
                                "     WHERE ahb.status = 'B' " +
                                "        AND ahb.host_id = eb.host_id " +
                                "        AND eb.date_expired > CURRENT_TIMESTAMP " +
                                "        AND eb.zone_id=?) eb " +
                                "    ON (s.sco_id = eb.sco_id) " +
                                "WHERE s.account_id = ac.account_id " +
                                "   AND s.sco_id = acl.acl_id " +
                                "   AND acl.owner_principal_id = p.principal_id " +
                                "   AND s.sco_id = sa.sco_id " +
                                "   AND sa.asset_id = a.asset_id " +
                                "   AND sa.sco_id = aha.sco_id " +
                                "   AND aha.status = 'A' " +
                                "   AND aha.host_id = ea.host_id " +
                                "   AND ea.zone_id=? " +
                                "   AND a.date_end IS NULL) t " +
                                "WHERE 1 = 1 ", new Filter(req));
        // Both zone placeholders, for the backup host subquery and for the active host, take
        // ConfigProperty.builderZone.
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, ConfigProperty.builderZone);
        return ps.getRows();
    }

    public static Rows getApprovedParticipantsForEvents(Context ctx, String scoIds) throws Exception {
        // scoIds is a comma-separated id list that toNumericIdList parses and writes back into the
        // IN list as canonical numbers. Rows are grouped per event, permission, principal and
        // depth over VIEW, HOST, MINI_HOST and DENIED entries for the account's leaf principals.
        Statement ps = ctx
                .prepareStatement("SELECT * " +
                        "FROM( " +
                        "SELECT s.sco_id, COUNT (DISTINCT p.login) as num_users, "
                        + "acl.permission_id, p.principal_id, gru.depth "
                        + "from pps_scos s, pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
                        + "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id AND "
                        + "acl.acl_id = s.sco_id "
                        + "AND acl.permission_id IN (?,?,?,?) "
                        + "AND s.sco_id IN (" + toNumericIdList(scoIds) + ") AND p.has_children = 0 "
                        + "AND p.account_id = ? "
                        + "GROUP BY s.sco_id, acl.permission_id, p.principal_id, gru.depth) x "
                        + "WHERE 1 = 1 ");
        int paramIndex = 0;
        ps.setLong(++paramIndex, AclEntry.VIEW);
        ps.setLong(++paramIndex, AclEntry.HOST);
        ps.setLong(++paramIndex, AclEntry.MINI_HOST);
        ps.setLong(++paramIndex, AclEntry.DENIED);
        ps.setId(++paramIndex, ctx.getAccount());

        return ps.getRows();
    }

    public static Rows getReportScoUserResponses(Context ctx, ActionRequest req, Sco sco, Principal principal)
            throws Exception {
        // Uses the same per-question buckets as getReportQuizQuestionDistribution, restricted to
        // the principal's most recent transcript on the SCO whose status is not R or X; score is
        // the plain MAX(score). If that transcript's status is not P, F, C or I, no rows come
        // back. Since only one transcript is used, total_responses is 1 for every question
        // returned.
        Statement ps = ctx.prepareStatement(
                "SELECT display_seq,  description AS name, "
                        + " interaction_id, description, "
                        + "SUM(case when score_raw < 0 and SCORE_max >=0 then 1 else 0 end) as num_negative_score, "
                        + "SUM(CASE when score_raw < score_max and score_raw > 0 then 1 else 0 end) as num_partially_correct, "
                        + "SUM(CASE when score_max = score_raw and score_max = 0 then 1 else 0 end) as num_not_judged, "
                        + "SUM(CASE WHEN score > 0 and (ISNULL(score_raw, 1) = 1 or (score_raw > 0 and score_raw = score_max)) THEN 1 ELSE 0 END) AS num_correct, "
                        + " SUM(CASE when (SCORE = 0 and ISNULL(score_raw, 1) = 1) or (score_raw = 0 and score_max > 0) THEN 1 ELSE 0 END) AS num_incorrect,"
                        + " COUNT(DISTINCT transcript_id) AS total_responses, "
                        + "ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, "
                        + "MAX(score) AS score "
                        + "FROM ("
                        + " SELECT * FROM"
                        + "( SELECT                         t.date_created, t.transcript_id, ai.asset_id, ai.interaction_id,  "
                        + "  ai.name, ai.interaction_type,   ai.display_seq, ai.description,   i.score, i.score_raw, i.score_max, i.score_min, t.principal_id"
                        + " FROM pps_assets a,   pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t WHERE   t.sco_id = ? AND               "
                        + "         a.asset_id = ai.asset_id AND   ai.interaction_type NOT IN (10, 11, 12"
                        + ") AND ai.interaction_id = i.interaction_id AND    i.transcript_id = t.transcript_id  AND t.status IN ('P', 'F', 'C', 'I')) t "
                        + "WHERE 1 = 1 AND transcript_id = (SELECT TOP 1 transcript_id FROM pps_transcripts WHERE sco_id = ? AND principal_id = ? AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) "
                        + " ) x "
                        + " GROUP BY display_seq, name, interaction_id, description  {order_by_sql} ", new Filter(req));
        // SCO id for the detail join, then SCO id and principal for the latest-transcript
        // subquery.
        ps.setId(1, sco.getId(Sco.ID));
        ps.setId(2, sco.getId(Sco.ID));
        ps.setId(3, principal.getId(Principal.ID));
        return ps.getRows();
    }

    /**
     * Parses the trimmed text as a long and prints it back, so ' 007 ' becomes '7' and '-3' stays
     * '-3'. Anything that is not a whole number in long range throws NumberFormatException, and
     * null throws NullPointerException. Callers concatenate the result into SQL text.
     */
    private static String toNumericId(String id) {
        return Long.toString(Long.parseLong(id.trim()));
    }

    /**
     * Splits on commas, normalizes each part and rejoins them with ', ', so '12,34 , 5' gives '12,
     * 34, 5'. split drops a trailing empty part, but an empty part in the middle, as in '12,,5',
     * fails parsing.
     */
    private static String toNumericIdList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String part : ids.split(",")) {
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(toNumericId(part));
        }
        return list.toString();
    }

    /**
     * Turns the duration into a numeric literal for the SQL text. Null becomes the SQL keyword
     * null. Anything else must parse as a BigDecimal and is written without an exponent, so '1E+1'
     * becomes '10' and ' 7.5 ' becomes '7.5'. Non-numeric text throws NumberFormatException.
     */
    private static String durationLiteral(String duration) {
        if (duration == null) {
            return "null";
        }
        return new BigDecimal(duration.trim()).toPlainString();
    }

    /**
     * Returns the top ten courses (type 0) under the folder, ranked by distinct principals with a
     * P transcript created within the duration; num_failed does the same for F. The literal is
     * subtracted from CURRENT_TIMESTAMP, which SQL Server reads as days, so '7' means seven days
     * and '0.5' twelve hours. With a null duration the comparison is never true and both counts
     * are 0.
     */
    public static Rows getReportDashboardUserCourseStatus(Context ctx, Sco sco, String duration) throws Exception
    {
        duration = durationLiteral(duration);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TOP 10 scos.sco_id, scos.name, ");
        sql.append(" (SELECT count(DISTINCT tr.principal_id) ");
        sql.append("     FROM pps_transcripts tr");
        sql.append("    WHERE ");
        sql.append("        tr.sco_id = scos.sco_id AND ");
        sql.append("        tr.status = 'P' AND ");
        sql.append("        tr.date_created > CURRENT_TIMESTAMP - ");
        sql.append(duration);
        sql.append(") as num_passed,  ");
        sql.append(" (SELECT count(DISTINCT tr.principal_id) ");
        sql.append("     FROM pps_transcripts tr");
        sql.append("    WHERE ");
        sql.append("        tr.sco_id = scos.sco_id AND ");
        sql.append("        tr.status = 'F' AND ");
        sql.append("        tr.date_created > CURRENT_TIMESTAMP - ");
        sql.append(duration);
        sql.append(") as num_failed");
        sql.append(" FROM ");
        sql.append("     pps_scos scos, pps_acl_rollup ru ");
        sql.append("    WHERE ");
        sql.append("    ru.parent_acl_id = ? ");
        sql.append("    AND ru.acl_id = scos.SCO_ID");
        sql.append("     AND scos.type = 0 ");
        sql.append("    AND scos.disabled IS NULL ");
        sql.append("     AND scos.type != -1 ");
        sql.append("    ORDER BY num_passed DESC");
        Statement ps = ctx.prepareStatement(sql.toString());
        ps.setId(1, sco.getId(Sco.ID));
        return ps.getRows();
    }

    public static Rows getReportDashboardUserCurriculumStatus(Context ctx, Sco sco, String duration) throws Exception
    {
        duration = durationLiteral(duration);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TOP 10 scos.sco_id, scos.name, ");
        sql.append(" (SELECT count(DISTINCT tr.principal_id) ");
        sql.append("     FROM pps_transcripts tr");
        sql.append("    WHERE ");
        sql.append("        tr.sco_id = scos.sco_id AND ");
        sql.append("        tr.status = 'C' AND ");
        sql.append("        tr.date_created > CURRENT_TIMESTAMP - ");
        sql.append(duration);
        sql.append(") as num_complete, ");
        sql.append(" (SELECT count(DISTINCT tr.principal_id) ");
        sql.append("     FROM pps_transcripts tr");
        sql.append("    WHERE ");
        sql.append("        tr.sco_id = scos.sco_id AND ");
        sql.append("        tr.status = 'I' AND ");
        sql.append("        tr.principal_id NOT IN ");
        sql.append("           ( SELECT tr2.principal_id ");
        sql.append("             FROM pps_transcripts tr2 ");
        sql.append("             WHERE ");
        sql.append("                 tr2.sco_id = scos.sco_id AND ");
        sql.append("                 tr2.status = 'C' AND ");
        sql.append("                 tr2.date_created > CURRENT_TIMESTAMP - ");
        sql.append(duration);
        sql.append(" ) AND ");
        sql.append("        tr.date_created > CURRENT_TIMESTAMP - ");
        sql.append(duration);
        sql.append(") as num_incomplete");
        sql.append(" FROM ");
        sql.append("     pps_scos scos, pps_acl_rollup ru ");
        sql.append("    WHERE ");
        sql.append("    ru.parent_acl_id = ? ");
        sql.append("    AND ru.acl_id = scos.SCO_ID");
        sql.append("     AND scos.type = 14 ");
        sql.append("    AND scos.disabled IS NULL ");
        sql.append("     AND scos.type != -1 ");
        sql.append("    ORDER BY num_complete DESC");
        Statement ps = ctx.prepareStatement(sql.toString());
        ps.setId(1, sco.getId(Sco.ID));
        return ps.getRows();
    }

    public static Row getReportTrainingStatus(Context ctx, Sco sco, ActionRequest req) throws Exception {
        Filter rFilter = new Filter(req);
        // {where_sql} is filled in from the filter by prepareStatement;
        // the remaining parameters are bound by position
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        // Status counts are per enrollee and status row. Example: enrollees A (P, plus an older
        // F), B (F) and C (no transcripts) give num_completed 2, num_passed 1 and num_failed 1,
        // because A's F is excluded by A's P.
        sql.append("  ISNULL(SUM(CASE status WHEN 'C' THEN 1 WHEN 'P' THEN 1 WHEN 'F' THEN 1 ELSE 0 END), 0) as total_course_completions, ");
        sql.append("  0 as total_unique_course_completions, ");
        sql.append("  ISNULL(SUM(CASE status WHEN 'C' THEN 1             ");
        sql.append("             WHEN 'P' THEN 1             ");
        sql.append("             WHEN 'F' THEN 1             ");
        sql.append("             ELSE 0 END), 0) as num_completed, ");
        sql.append("  ISNULL(SUM(CASE status WHEN 'P' THEN 1 ELSE 0 END), 0) as num_passed, ");
        sql.append("  ISNULL(SUM(CASE status WHEN 'F' THEN 1 ELSE 0 END), 0) as num_failed, ");
        sql.append("  (SELECT                             ");
        sql.append("       COUNT (DISTINCT p.principal_id) ");
        sql.append("  FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_principals p ");
        sql.append("       WHERE a.acl_id = ? AND ");
        sql.append("       a.principal_id = g.group_id AND ");
        sql.append("       g.principal_id = p.principal_id AND ");
        sql.append("       p.type in (0,11) AND ");
        sql.append("       p.disabled IS NULL AND ");
        sql.append("       a.permission_id in (2, 14)) AS num_enrollees, ");
        sql.append("  MAX(date_created) as date_last_taken ");
        sql.append("FROM ( ");
        sql.append("   SELECT");
        sql.append("     ISNULL(sco_transcripts.sco_id, ?) AS sco_id,");
        sql.append("     p1.PRINCIPAL_ID,");
        sql.append("     sco_transcripts.status as status,");
        sql.append("     sco_transcripts.date_created");
        sql.append("   FROM");
        sql.append("   (");
        sql.append("    SELECT distinct P.principal_id FROM");
        sql.append("      PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)),");
        sql.append("      PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P");
        sql.append("    WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND");
        sql.append("      G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13)");
        sql.append("      AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14)");
        sql.append("   ) P1");
        sql.append("   LEFT OUTER JOIN");
        sql.append("   (");
        sql.append("    SELECT");
        sql.append("      s.sco_id as sco_id,");
        sql.append("      t.principal_id as principal_id,");
        sql.append("      t.status as status,");
        sql.append("      t.date_created as date_created");
        sql.append("    FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S");
        sql.append("    LEFT OUTER JOIN");
        sql.append("    (SELECT distinct t.principal_id, t.sco_id, t.status,");
        sql.append("       MAX(t.date_created) as date_created ");
        sql.append("     FROM pps_transcripts t ");
        sql.append("     WHERE status in ('P', 'C', 'I')");
        sql.append("         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt");
        sql.append("                                              WHERE pt.[status] in ('P', 'C', 'I')");
        sql.append("                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id))");
        sql.append("     GROUP BY principal_id, sco_id, status ) t");
        sql.append("    ON (S.SCO_ID = T.SCO_ID)");
        sql.append("    WHERE 1 = 1  {where_sql}");
        sql.append("   ) sco_transcripts");
        sql.append("   ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID");
        sql.append(" ) as x");

        // The same SCO id fills all five placeholders: the enrollee count, the ISNULL default
        // sco_id, the enrollee ACL, the SCO lookup and the NOT EXISTS check. rFilter goes to both
        // statements, so {where_sql} applies the same request filter to each.
        Statement ps = ctx.prepareStatement(sql.toString(), rFilter);
        {
            int pIdx = 0;
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
        }
        Row psRow = ps.getRow();
        { // the unique completers are counted with a second query and copied into the first row
            StringBuilder sql2 = new StringBuilder();
            sql2.append("   SELECT COUNT(distinct principal_id) as total_unique_course_completions FROM ");
            sql2.append("     (");
            sql2.append("       SELECT");
            sql2.append("         ISNULL(sco_transcripts.sco_id, ?) AS sco_id,");
            sql2.append("         p1.PRINCIPAL_ID,");
            sql2.append("         sco_transcripts.status as status,");
            sql2.append("         sco_transcripts.date_created");
            sql2.append("       FROM");
            sql2.append("       (");
            sql2.append("        SELECT distinct P.principal_id FROM");
            sql2.append("          PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)),");
            sql2.append("          PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P");
            sql2.append("        WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND");
            sql2.append("          G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13)");
            sql2.append("          AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14)");
            sql2.append("       ) P1");
            sql2.append("       LEFT OUTER JOIN");
            sql2.append("       (");
            sql2.append("        SELECT");
            sql2.append("          s.sco_id as sco_id,");
            sql2.append("          t.principal_id as principal_id,");
            sql2.append("          t.status as status,");
            sql2.append("          t.date_created as date_created");
            sql2.append("        FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S");
            sql2.append("        LEFT OUTER JOIN");
            sql2.append("          (SELECT distinct t.principal_id, t.sco_id, t.status,");
            sql2.append("             MAX(t.date_created) as date_created");
            sql2.append("           FROM pps_transcripts t");
            sql2.append("           WHERE status in ('P', 'C', 'I')");
            sql2.append("          OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt");
            sql2.append("                                               WHERE pt.[status] in ('P', 'C', 'I')");
            sql2.append("                                                  AND pt.sco_id = ? AND pt.principal_id = t.principal_id))");
            sql2.append("           GROUP BY principal_id, sco_id, status ) t");
            sql2.append("        ON (S.SCO_ID = T.SCO_ID)");
            sql2.append("        WHERE 1 = 1  {where_sql}");
            sql2.append("       ) sco_transcripts");
            sql2.append("       ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID");
            sql2.append("      ) as y");
            // The unique count keeps enrollees whose joined status is C, P or F and counts each
            // principal once. A principal with both a C row and a P row counts twice in
            // num_completed but once here.
            sql2.append("    WHERE status in ('C', 'P', 'F') ");
            Statement ps2 = ctx.prepareStatement(sql2.toString(), rFilter);
            int p2Idx = 0;
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            Row ps2Row = ps2.getRow();
            // The first query only selects a literal 0 for total_unique_course_completions; the
            // real count is read from the second row and set on the first row under the hyphenated
            // key.
            psRow.set("total-unique-course-completions", ps2Row.getLong("total-unique-course-completions"));
        }
        return psRow;
    }

    public static Row getReportCurriculumStatus(Context ctx, Sco sco) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("  SUM(CASE STATUS WHEN 'C' THEN 1    ");
        sql.append("    ELSE 0 END) AS NUM_COMPLETED, ");
        sql.append("  SUM(CASE STATUS WHEN 'I' THEN 1 ELSE 0 END) AS NUM_INCOMPLETE, ");
        sql.append("  COUNT(P1.PRINCIPAL_ID) AS NUM_ENROLLEES, ");
        sql.append("  MAX(DATE_CREATED) AS DATE_LAST_TAKEN ");
        sql.append("FROM ( ");
        sql.append("  (select max(tall.transcript_id) as transcript_id, ");
        sql.append("     tall.principal_id as principal_id, ");
        sql.append("     max(tall.status) as status, ");
        sql.append("     max(tall.date_created) as date_created, ");
        sql.append("     max(tall.sco_id) as sco_id ");
        sql.append("   from PPS_TRANSCRIPTS tall, ");
        sql.append("     ( ");
        sql.append("       select ");
        sql.append("         MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID ");
        sql.append("       from PPS_TRANSCRIPTS ");
        sql.append("       where ");
        sql.append("         STATUS in ('C', 'P') ");
        sql.append("         and SCO_ID = ? ");
        sql.append("         and PRINCIPAL_ID is not null ");
        sql.append("       group by PRINCIPAL_ID ");
        sql.append("     ) tdate ");
        sql.append("   where tdate.date_created = tall.date_created ");
        sql.append("     and tdate.principal_id = tall.principal_id ");
        sql.append("     and tall.SCO_ID = ? ");
        sql.append("     and tall.status in ('C', 'P') ");
        sql.append("   group by tall.PRINCIPAL_ID ");
        sql.append("   union all ");
        sql.append("   select max(tall.transcript_id) as transcript_id, ");
        sql.append("     tall.principal_id as principal_id, ");
        sql.append("     max(tall.status) as status, ");
        sql.append("     max(tall.date_created) as date_created, ");
        sql.append("     max(tall.sco_id) as sco_id ");
        sql.append("   from PPS_TRANSCRIPTS tall, ");
        sql.append("     ( ");
        sql.append("       select ");
        sql.append("         MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID ");
        sql.append("       from PPS_TRANSCRIPTS ");
        sql.append("       where ");
        sql.append("         STATUS in ('F', 'I') ");
        sql.append("         and SCO_ID = ? ");
        sql.append("         and PRINCIPAL_ID is not null ");
        sql.append("         and PRINCIPAL_ID not in ");
        sql.append("           ( ");
        sql.append("            select distinct principal_id ");
        sql.append("            from PPS_TRANSCRIPTS ");
        sql.append("            where ");
        sql.append("              STATUS in ('C', 'P') ");
        sql.append("              and SCO_ID = ? ");
        sql.append("              and PRINCIPAL_ID is not null ");
        sql.append("           ) ");
        sql.append("       group by PRINCIPAL_ID ");
        sql.append("     ) tdate ");
        sql.append("   where tdate.date_created = tall.date_created ");
        sql.append("     and tdate.principal_id = tall.principal_id ");
        sql.append("     and tall.SCO_ID = ? ");
        sql.append("     and tall.status in ('F', 'I') ");
        sql.append("   group by tall.PRINCIPAL_ID ");
        sql.append("  ) SCO_TRANSCRIPTS ");
        sql.append("  RIGHT OUTER JOIN ");
        sql.append("  ( ");
        sql.append("  SELECT distinct P.* FROM ");
        sql.append("     PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), ");
        sql.append("     PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P ");
        sql.append("   WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND ");
        sql.append("     G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) ");
        sql.append("     AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) ");
        sql.append("     AND P.ACCOUNT_ID=? ");
        sql.append("  ) P1 ");
        sql.append("  ON SCO_TRANSCRIPTS.PRINCIPAL_ID=P1.PRINCIPAL_ID ");
        sql.append("    AND P1.DISABLED IS NULL) ");
        // Six SCO id binds in text order: latest C/P date, its transcript match, latest F/I date,
        // the C/P exclusion, its transcript match and the enrollee ACL. The account id comes last.
        Statement ps = ctx.prepareStatement(sql.toString());
        {
            int pIdx = 0;
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, ctx.getAccount());
        }
        return ps.getRow();
    }

    public static Rows getReportUserTrainingsTaken(Context ctx, Principal principal, ActionRequest req) throws Exception {
        // The account id is read from the fetched principal row under Account.ID rather than from
        // the context.
        Row accountInfo = ctx.fetch(principal);
        // Lists the principal's latest transcript for each SCO of type 0, 3 or 14 under a tree of
        // type 1 or 8 in the account. Statuses N, Q, R, X and D are ignored both when picking the
        // latest and when counting attempts, and attempts are shown only for type 0.
        // from_curriculum is 'true' when a transcript on a non-type-16 SCO sourced from this one
        // has ticket 'l-' plus this ticket, e.g. 'l-abc' for 'abc'.
        String sql =
          "SELECT * FROM " +
            "(SELECT DISTINCT tr.transcript_id, s.name, s.description, s.max_retries, s.sco_id, " +
                 "s.type, s.icon, s.url_path, (SELECT value " +
                                                 "FROM pps_acl_fields " +
                                                 "WHERE   " +
                                                 "   acl_id = s.sco_id AND field_id = 4) as sco_tag, tr.status,  " +
                "(CASE tr.status     " +
                   "WHEN 'P' THEN tr.transcript_id " +
                   "WHEN 'C' THEN tr.transcript_id " +
                   "END) AS certificate, tr.score, tr.max_score, tr.date_created as date_taken, tr.permission_id, CASE WHEN s.type=0 THEN tr.attempts ELSE '' END AS attempts, CASE WHEN ((select count(*) from pps_transcripts tr1, pps_scos scos1 " +
            "where s.sco_id = scos1.source_sco_id " +
            "and tr1.sco_id = scos1.sco_id " +
            "and scos1.type != 16 " +
            "and tr1.ticket = ('l-' + tr.ticket))>0) \t  then 'true' else 'false' end AS from_curriculum " +
                 "FROM pps_scos s with (index (pk_pps_scos)), ";
                 // the latest transcript of the principal for each sco
                 sql +=
                 "(SELECT t.transcript_id, t.ticket, t.sco_id, t.principal_id, t.date_created, t.status, " +
                    "t.score, t.max_score, t.permission_id, x.attempts FROM pps_transcripts t, " +
                         "(SELECT MAX(date_created) as date_created, COUNT(date_created) as attempts, sco_id, principal_id FROM pps_transcripts " +
                             "WHERE principal_id =? " + // principal id
                             "    AND status NOT IN ('N', 'Q', 'R', 'X','D') " +
                             "GROUP BY sco_id, principal_id) x " +
                    "WHERE t.date_created = x.date_created AND t.principal_id = x.principal_id AND t.sco_id = x.sco_id " +
                    "AND t.status NOT IN ('N', 'Q', 'R', 'X', 'D')) tr, " +
                 "pps_trees t, pps_acl_rollup r " +
                 "WHERE s.sco_id = tr.sco_id " +
                 "AND tr.principal_id = ? " + // principal id
                 "AND s.type IN (0,3,14) " +
                 "AND s.sco_id = r.acl_id " +
                 "AND r.parent_acl_id = t.tree_id " +
                 "AND t.type IN (1, 8) " +
                 "AND s.account_id = ? " + // account id
                 "AND s.disabled IS NULL) x " +
            "WHERE 1 = 1 ";
        // The principal fills both placeholders, the attempt aggregation and the outer filter,
        // followed by the account id.
        Statement ps = ctx.prepareStatement(sql, new Filter(req));
            ps.setId(1, principal);
            ps.setId(2, principal);
            ps.setId(3, accountInfo.getId(Account.ID));
        return ps.getRows();
    }

    public static Rows getReportMyTraining(Context ctx, Principal principal, ActionRequest req) throws Exception {
        // Lists SCOs with icon 1, 14 or 19 that the principal reaches through any group with
        // permission 2, 10 or 22, one row per SCO with the highest permission. Three OUTER APPLY
        // lookups supply the rest. t1 is the latest transcript other than R or X, for status and
        // completion. t2 is the latest scored transcript excluding N, Q, R, X and D, for score and
        // max_score, and t3 counts those for attempts. url joins the bound account's domain name
        // to the SCO's url_path.
        StringBuilder sql = new StringBuilder();
        sql.append("WITH scos as ");
        sql.append("   (select sco_id, account_id, MAX (e.permission_id) AS permission_id ");
        sql.append("       FROM pps_acl_entries AS e, pps_scos s ");
        sql.append("       WHERE e.principal_id IN ");
        sql.append("         (SELECT group_id FROM pps_group_member_rollup WHERE principal_id = ?) ");
        sql.append("        AND e.acl_id = s.sco_id ");
        sql.append("        AND s.icon IN (1 , 14 , 19) ");
        sql.append("        AND e.permission_id IN (2 , 10 , 22) ");
        sql.append("        AND s.disabled IS NULL ");
        sql.append("       GROUP BY sco_id, account_id) ");
        sql.append("SELECT * FROM ( ");
        sql.append("   SELECT ");
        sql.append("           s.sco_id ");
        sql.append("\t\t  , s.account_id ");
        sql.append("        , s.name ");
        sql.append("        , s.description ");
        sql.append("        , a.domain_name + s.url_path AS url ");
        sql.append("        , s.date_created ");
        sql.append("        , s.date_modified ");
        sql.append("        , s.date_begin ");
        sql.append("        , s.date_end ");
        sql.append("        , s.type ");
        sql.append("        , s.icon ");
        sql.append("        , s.max_retries ");
        sql.append("        , s.url_path ");
        sql.append("        , CASE      WHEN s.date_end < current_timestamp THEN 'true' ");
        sql.append("                                        ELSE 'false' ");
        sql.append("                    END AS expired ");
        sql.append("        , permission_id ");
        sql.append("        , f.value as sco_tag ");
        sql.append("        , t1.transcript_id ");
        sql.append("        , CASE (SELECT t1.status) ");
        sql.append("                     WHEN 'C' THEN 'true' ");
        sql.append("                     WHEN 'P' THEN 'true' ");
        sql.append("                     WHEN 'F' THEN 'true' ");
        sql.append("                     ELSE 'false' ");
        sql.append("               END AS completed ");
        sql.append("        , CASE (t1.status) ");
        sql.append("                     WHEN 'C' THEN 'completed' ");
        sql.append("                     WHEN 'P' THEN 'user-passed' ");
        sql.append("                     WHEN 'F' THEN 'user-failed' ");
        sql.append("                     WHEN 'I' THEN 'incomplete' ");
        sql.append("                     WHEN 'N' THEN 'not-attempted' ");
        sql.append("                     ELSE 'not-attempted' ");
        sql.append("               END AS tr_status ");
        sql.append("          , t2.SCORE ");
        sql.append("          , t2.max_score ");
        sql.append("          , t3.attempts ");
        sql.append("   FROM scos  ");
        sql.append("      JOIN pps_scos s ON scos.sco_id=s.sco_id ");
        sql.append("   LEFT JOIN pps_acl_fields f on f.acl_id=scos.sco_id and field_id = 4 ");
        sql.append("   OUTER APPLY (SELECT TOP 1 transcript_id, status FROM pps_transcripts t ");
        sql.append("                              WHERE t.sco_id = scos.sco_id ");
        sql.append("                         AND principal_id = ? ");
        sql.append("                         AND status NOT IN ('R' , 'X') ");
        sql.append("                              ORDER BY date_created DESC) t1 ");
        sql.append("          OUTER APPLY (SELECT TOP 1 ");
        sql.append("                      score, ");
        sql.append("                      max_score, ");
        sql.append("                      date_created as max_date_created ");
        sql.append("                      FROM pps_transcripts t ");
        sql.append("                      WHERE t.sco_id = scos.sco_id ");
        sql.append("                         AND principal_id = ? ");
        sql.append("                         AND status NOT IN ('N' , 'Q' , 'R' , 'X' , 'D') ");
        sql.append("                      ORDER BY max_date_created DESC) t2 ");
        sql.append("          OUTER APPLY (SELECT COUNT(date_created) as attempts ");
        sql.append("                      FROM pps_transcripts t ");
        sql.append("                      WHERE t.sco_id = scos.sco_id ");
        sql.append("                         AND principal_id = ? ");
        sql.append("                         AND status NOT IN ('N' , 'Q' , 'R' , 'X' , 'D') ");
        sql.append("                      ) t3, ");
        sql.append("      PPS_ACCOUNTS a ");
        sql.append("   WHERE a.account_id = ?) t ");
        sql.append("WHERE 1 = 1 ");

        Statement ps = ctx.prepareStatement(sql.toString(), new Filter(req));
        {
            // The principal is bound four times, for the group rollup and the three lookups,
            // followed by the account.
            int pIdx = 0;
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, ctx.getAccount());
        }
        return ps.getRows();
    }

    /**
     * Holds every datepart name and abbreviation accepted as DATEADD's first argument. datePart
     * checks requested granularities against it before the name is concatenated into SQL, since a
     * datepart cannot be passed as a bound parameter.
     */
    private static final Set<String> DATEADD_PARTS = new HashSet<String>(Arrays.asList(
            "year", "yy", "yyyy", "quarter", "qq", "q", "month", "mm", "m",
            "dayofyear", "dy", "y", "day", "dd", "d", "week", "wk", "ww",
            "weekday", "dw", "w", "hour", "hh", "minute", "mi", "n",
            "second", "ss", "s", "millisecond", "ms", "microsecond", "mcs",
            "nanosecond", "ns"));

    /**
     * Trims the input and checks it case-insensitively against DATEADD_PARTS, returning the
     * trimmed text in its original case, so ' Week ' becomes 'Week'. Null is treated as empty and,
     * like any unknown name, raises IllegalArgumentException with the raw value in its message.
     */
    private static String datePart(String granuality) {
        String part = granuality == null ? "" : granuality.trim();
        if (!DATEADD_PARTS.contains(part.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported date part: " + granuality);
        }
        return part;
    }

    public static Rows getReportUserTrainingTranscripts(
            Context ctx,
            Principal principal,
            ActionRequest req) throws Exception {
            
        // Lists a principal's transcripts in two parts joined by UNION ALL. For each SCO and
        // status C or P, the first part keeps the transcript created last, takes the highest id on
        // ties and reports that id as the certificate. The second part lists every transcript
        // whose status is not D, C or P, without a certificate. A principal who completed a course
        // twice and failed it once gets one C row and one F row.
        Statement ps  = ctx.prepareStatement(
        	"SELECT * FROM " +
        	"(" +
        	"    SELECT " +
        	"        MAX(all_trans.transcript_id) AS transcript_id, " +
        	"        MAX(prin_sco_trans_max_date_etc.name) AS name, " +
        	"        prin_sco_trans_max_date_etc.sco_id, " +
        	"        MAX(prin_sco_trans_max_date_etc.url_path) AS url_path, " +
        	"        prin_sco_trans_max_date_etc.principal_id, " +
        	"        prin_sco_trans_max_date_etc.status, " +
        	"        MAX(prin_sco_trans_max_date_etc.login) AS login, " +
        	"        MAX(prin_sco_trans_max_date_etc.score) AS score, " +
        	"        MAX(prin_sco_trans_max_date_etc.max_score) AS max_score, " +
        	"        MAX(prin_sco_trans_max_date_etc.date_taken) AS date_taken, " +
        	"        MAX(all_trans.transcript_id) AS certificate, " +
        	"        MAX(prin_sco_trans_max_date_etc.principal_name) AS principal_name, " +
        	"        (SELECT value FROM pps_acl_fields WHERE " +
   			"            acl_id = prin_sco_trans_max_date_etc.sco_id AND field_id = 4) as sco_tag, " +
			"        MAX(prin_sco_trans_max_date_etc.sco_id_type) AS sco_id_type, " +
			"        MAX(prin_sco_trans_max_date_etc.icon) AS icon " +
        	"    FROM " +
        	"        pps_transcripts all_trans, " +
        	"        ( " +
        	"         SELECT " +
        	"            p.principal_id, " +
        	"            scos.sco_id, " +
        	"            t.status, " +
        	"            MAX(scos.name) AS name, " +
        	"            MAX(scos.url_path) AS url_path, " +
        	"            MAX(p.login) AS login, " +
        	"            MAX(t.score) AS score, " +
        	"            MAX(t.max_score) AS max_score, " +
        	"            MAX(t.date_created) AS date_taken, " +
        	"            MAX(p.name) AS principal_name, " +
			"            (SELECT value FROM pps_acl_fields WHERE " +
				"            acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"            MAX(scos.type) AS sco_id_type, " +        
			"            MAX(scos.icon) AS icon " +
        	"         FROM pps_transcripts t, pps_principals p, " +
        	"            pps_scos scos " +
        	"         WHERE t.principal_id = p.principal_id " +
        	"            AND t.sco_id = scos.sco_id " +
        	"            AND t.status IN ('C', 'P') " +
        	"            AND t.principal_id = ? " +
        	"         GROUP BY " +
        	"            scos.sco_id, p.principal_id, t.status " +
        	"        ) prin_sco_trans_max_date_etc " +
        	"    WHERE " +
        	"        prin_sco_trans_max_date_etc.sco_id = all_trans.sco_id " +
        	"        AND prin_sco_trans_max_date_etc.principal_id = all_trans.principal_id " +
        	"        AND prin_sco_trans_max_date_etc.status = all_trans.status " +
        	"        AND prin_sco_trans_max_date_etc.date_taken = all_trans.date_created " +
        	"    GROUP BY " +
        	"        prin_sco_trans_max_date_etc.sco_id, " +
        	"        prin_sco_trans_max_date_etc.principal_id, " +
        	"        prin_sco_trans_max_date_etc.status " +
        	"    UNION ALL " +
        	"    SELECT " +
        	"        t.transcript_id, " +
        	"        scos.name AS name, " +
        	"        scos.sco_id, " +
        	"        scos.url_path, " +
        	"        p.principal_id, " +
        	"        t.status AS status, " +
        	"        p.login, " +
        	"        t.score, " +
        	"        t.max_score, " +
        	"        t.date_created AS date_taken, " +
        	"        NULL AS certificate, " +
        	"        p.name AS principal_name, " +
			"        (SELECT value FROM pps_acl_fields WHERE " +
				"        acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"        scos.type as sco_id_type, " +        
			"        scos.icon " +
        	"    FROM pps_transcripts t, pps_principals p, " +
        	"        pps_scos scos " +
        	"    WHERE t.principal_id = p.principal_id " +
        	"        AND t.sco_id = scos.sco_id " +
        	"        AND t.status NOT IN ('D', 'C', 'P') " +
        	"        AND t.principal_id = ?) t WHERE 1=1",
            new Filter(req));
        
       	// The principal fills both placeholders, one per UNION branch.
       	ps.setId(
			1, 
			principal);
       	ps.setId(
			2, 
			principal);
		return ps.getRows();     
    }


    public static Rows getReportTrainingEnrollees(
            Context ctx,
            Sco sco,
            ActionRequest req) throws Exception {
            
        Statement ps  = ctx.prepareStatement(
        	"SELECT * FROM (" +
        	"  SELECT " +
        	"    prin_tran_info.transcript_id, " +
        	"    ? AS sco_id, " +
        	"    enrollees.principal_id, " +
        	"    ISNULL(prin_tran_info.status, 'N') AS status, " +
        	"    prin_tran_info.score, " +
        	"    prin_tran_info.max_score, " +
        	"    prin_tran_info.certificate, " +
        	"    prin_tran_info.attempts, " +
        	"    enrollees.login, " +
        	"    prin_tran_info.date_created, " +
        	"    enrollees.name AS principal_name " +
        	"  FROM " +
        	"   ( " +
        	"    SELECT " +
        	"        prin_status_date_attempts_etc.principal_id, " +
        	"        prin_status_date_attempts_etc.attempts, " +
        	"        all_trans.status, " +
        	"        prin_status_date_attempts_etc.score, " +
        	"        prin_status_date_attempts_etc.max_score, " +
			"        prin_status_date_attempts_etc.date_created, " +
        	"        ( " +
        	"         CASE all_trans.status " +
        	"             WHEN 'C' THEN MAX(transcript_id) " +
       		"             WHEN 'P' THEN MAX(transcript_id) " +
        	"             ELSE MAX(transcript_id) " +
            "         END " +
        	"        ) AS transcript_id, " +
        	"        ( " +
        	"         CASE all_trans.status " +
        	"             WHEN 'C' THEN MAX(transcript_id) " +
        	"             WHEN 'P' THEN MAX(transcript_id) " +
        	"             ELSE NULL " +
        	"         END " +
        	"        ) AS certificate " +
        	"    FROM " +
        	"        ( " +
        	"            SELECT " +
        	"                principal_id, " +
        	"                SUM(c_attempts + f_attempts) AS attempts, " +
        	"                (CASE " +
        	"                    WHEN MAX(c_date_created) IS NOT NULL THEN 'C' " +
       		"                    WHEN MAX(p_date_created) IS NOT NULL THEN 'P' " +
        	"                    WHEN MAX(i_date_created) IS NOT NULL THEN " +
        	"                    (CASE " +
        	"                        WHEN MAX(f_date_created) IS NOT NULL THEN " +
        	"                            (CASE " +
            "                                WHEN MAX(i_date_created) >= MAX(f_date_created) THEN 'I' " +
            "                                ELSE 'F' " +
            "                             END) " +
            "                        ELSE 'I' " +
            "                     END) " +
   			"                    WHEN MAX(f_date_created) IS NOT NULL THEN 'F' " +
        	"                    ELSE 'N' " +
        	"                 END) AS status, " +
       		"                (CASE " +
        	"                    WHEN MAX(c_date_created) IS NOT NULL THEN MAX(c_date_created) " +
        	"                    WHEN MAX(p_date_created) IS NOT NULL THEN MAX(P_date_created) " +
        	"                    WHEN MAX(i_date_created) IS NOT NULL THEN " +
        	"                    (CASE " +
        	"                        WHEN MAX(f_date_created) IS NOT NULL THEN " +
        	"                            (CASE " +
            "                                WHEN MAX(i_date_created) >= MAX(f_date_created) THEN MAX(i_date_created) " +
            "                                ELSE MAX(f_date_created) " +
            "                             END) " +
            "                        ELSE MAX(i_date_created) " +
            "                     END) " +
   			"                    WHEN MAX(f_date_created) IS NOT NULL THEN MAX(f_date_created) " +
   			"                    ELSE NULL " +
       		"                 END) AS date_created, " +
			"                MAX(score) AS score, " +
            "                MAX(max_score) AS max_score " +
		"            FROM " +
        "                ( " +
        "                    SELECT " +
        "                        principal_id, " +
        "                        status, " +
        "                        (CASE status " +
        "                            WHEN 'C' THEN 1 " +
        "                            WHEN 'P' THEN 1 " +
        "                            ELSE 0 " +
        "                         END) AS c_attempts, " +
        "                        (CASE status " +
        "                            WHEN 'F' THEN COUNT(*) " +
        "                            ELSE 0 " +
  		"                         END) AS f_attempts, " +
        "                        (CASE status " +
        "                            WHEN 'C' THEN MAX(date_created) " +
        "                            ELSE NULL " +
        "                         END) AS c_date_created, " +
        "                        (CASE status " +
        "                            WHEN 'P' THEN MAX(date_created) " +
        "                            ELSE NULL " +
        "                         END) AS p_date_created, " +
        "                        (CASE status " +
        "                            WHEN 'F' THEN MAX(date_created) " +
  		"                            ELSE NULL " +
  		"                         END) AS f_date_created, " +
  		"                        (CASE status " +
  		"                            WHEN 'I' THEN MAX(date_created) " +
  		"                            ELSE NULL " +
  		"                         END) AS i_date_created, " +
		"                        MAX(score) AS score, " +
        "                        MAX(max_score) AS max_score " +
        "                    FROM " +
        "                        pps_transcripts " +
        "                    WHERE " +
        "                        sco_id = ? " +
        "                        AND principal_id IS NOT NULL " +
        "                        AND status IN ('I', 'F', 'P', 'C') " +
        "                    GROUP BY " +
        "                        principal_id, " +
        "                        status " +
        "                ) prin_trans_by_status " +
        "            GROUP BY prin_trans_by_status.principal_id " +
        "        ) prin_status_date_attempts_etc " +
        "    LEFT OUTER JOIN " +
        "        ( " +
        "            SELECT " +
        "                * " +
        "            FROM " +
        "                pps_transcripts " +
        "            WHERE " +
        "                SCO_ID = ? " +
        "                AND PRINCIPAL_ID IS NOT NULL " +
        "                AND status IN ('I', 'F', 'P', 'C') " +
        "        ) all_trans " +
        "    ON " +
        "        all_trans.principal_id = prin_status_date_attempts_etc.principal_id " +
        "        AND all_trans.status = prin_status_date_attempts_etc.status " +
        "        AND all_trans.date_created = prin_status_date_attempts_etc.date_created " +
        "    GROUP BY " +
        "        prin_status_date_attempts_etc.principal_id, " +
        "        all_trans.status, " +
		"        prin_status_date_attempts_etc.attempts, " +
        "        prin_status_date_attempts_etc.score, " +
        "        prin_status_date_attempts_etc.max_score, " +
        "        prin_status_date_attempts_etc.date_created " +
        "  ) prin_tran_info " +
        "  RIGHT OUTER JOIN " +
        "  ( " +
        "    SELECT " +
        "        distinct " +
        "        p.principal_id, " +
        "        p.name, " +
        "        p.login " +
        "    FROM " +
        "        pps_acl_entries as a, " +
        "        pps_group_member_rollup g, " +
        "        pps_principals p " +
        "    WHERE " +
        "        a.principal_id = g.group_id " +
        "        AND g.principal_id = p.principal_id " +
        "        AND p.has_children = 0 " +
        "        AND p.disabled IS NULL " +
        "        AND a.permission_id IN (2, 10, 14, 22) " +
        "        AND p.principal_id > 0 " +
        "        AND a.acl_id = ? " +
        "  ) enrollees " +
        "   ON enrollees.principal_id = prin_tran_info.principal_id" +
        ") x WHERE 1=1",
            new Filter(req));

		int paramIndex = 0;
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));

		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));
       	
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));

		return ps.getRows();     
    }

  
    public static Rows getReportTrainingTranscripts(
            Context ctx,
            Sco sco,
            ActionRequest req) throws Exception {
            
        // Lists every transcript of the SCO whose session belongs to a user with rows in both
        // pps_principals and pps_users. Guest sessions, having no user id, fall out of the inner
        // joins. certificate is the transcript id for P or C and null otherwise.
        Statement ps  = ctx.prepareStatement(
			"SELECT * FROM " +
			"(SELECT t.transcript_id, " +
			"    scos.name AS name, " +
			"    scos.sco_id, " +
			"    p.principal_id, " +
			"    t.status AS status, " +
			"    p.login, " +
			"    t.score, " +
			"    t.date_created AS date_taken, " +
			"    (CASE t.status " +
			"	   WHEN 'P' THEN t.transcript_id " +
			"	   WHEN 'C' THEN t.transcript_id " +
			"	   END) AS certificate, " +
			"    p.name AS principal_name, " +
			"    (SELECT value FROM pps_acl_fields WHERE " +
			"	   acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"  scos.type, " +	
			"   scos.icon " +
			"FROM pps_transcripts t, pps_user_sessions s, pps_principals p, " +
			"    pps_users u, pps_scos scos " +
			"WHERE t.session_id = s.session_id " +
			"    AND s.user_id = p.principal_id " +
			"    AND s.user_id = u.user_id " +
			"    AND t.sco_id = scos.sco_id " +
			"    AND t.sco_id = ? " +
            ") t WHERE 1=1",
            new Filter(req));
        
       	ps.setId(
			1, 
			sco);
		return ps.getRows();     
    }

 
    public static Row getReportCourseEnrollees(
            Context ctx,
            Sco sco) throws Exception {
            
        // Counts distinct enabled principals of type 0 reached through the group rollup from
        // entries on the SCO with permission 2, a narrower set than the enrollees in
        // getReportTrainingStatus.
        Statement ps  = ctx.prepareStatement(
               "SELECT COUNT(DISTINCT P.PRINCIPAL_ID) AS NUM_ENROLLEES " +
               " FROM pps_acl_entries AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
               "PPS_GROUP_MEMBER_ROLLUP G, " +
               "PPS_PRINCIPALS P " +
               "WHERE A.ACL_ID = ? " +
               "AND A.PRINCIPAL_ID = G.GROUP_ID " +
               "AND G.PRINCIPAL_ID = P.PRINCIPAL_ID " +
               "AND P.TYPE = 0 " +
               "AND P.DISABLED IS NULL " +
               "AND A.PERMISSION_ID = 2" );

       	ps.setId(
			1, 
			sco.getId(Sco.ID));

		return ps.getRow();     
    }
 
    public static Rows getReportMyCalendar(
    		Context ctx,
            Principal principal,
            ActionRequest req) throws Exception { 	 	
    	// Lists SCOs in the account that the principal reaches through any group with permission
    	// 2, 10 or 22, with the highest such permission, tag field 4 and an expired flag.
    	// completed is set from the latest transcript that is not R or X; C, P and F count as
    	// completed. url joins the account's domain name to the SCO's url path.
    	String SQL = "SELECT t.*, a.DOMAIN_NAME + t.URL_PATH as url FROM " + 
			" (SELECT s.sco_id, s.name, s.description, s.account_id, s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, " +
			" af.value as sco_tag, s.url_path, " +
			" case when (s.date_end < current_timestamp) then 'true' else 'false' end AS expired," +
			" MAX(e.permission_id) as permission_id, " +
			"  CASE ts.STATUS "+
			" WHEN 'C' THEN 'true' " +
			" WHEN 'P' THEN 'true' " +
			" WHEN 'F' THEN 'true' " +
			" ELSE 'false' " +
			" END AS completed " +
			" FROM PPS_SCOS s  " + 
			"JOIN PPS_ACL_ENTRIES e ON e.ACL_ID=s.SCO_ID " +
			" OUTER APPLY " +			 
			" (SELECT value FROM pps_acl_fields WHERE " +
			"	 acl_id = s.sco_id  AND field_id = 4) af " +
			" OUTER APPLY " +
			" (SELECT TOP 1 status FROM pps_transcripts t1 WHERE t1.sco_id = s.sco_id "+
			"   AND t1.principal_id=? AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) ts "+
			" WHERE e.principal_id IN "+
			" (SELECT DISTINCT group_id FROM PPS_GROUP_MEMBER_ROLLUP where PRINCIPAL_ID=?) " +
			" AND e.permission_id IN (2, 10, 22) AND s.disabled IS NULL " +      
			" GROUP BY s.sco_id, s.name, s.description, s.date_created, " +
			"s.date_modified, s.date_begin, s.date_end, s.type, s.icon, s.account_id, " +
			"s.url_path, af.value, ts.status) t JOIN PPS_ACCOUNTS a ON a.ACCOUNT_ID = t.ACCOUNT_ID " +
			"WHERE a.ACCOUNT_ID=? ";
		Statement ps  = ctx.prepareStatement( SQL, new Filter(req) );
		
       	// The principal is bound first for the transcript lookup, because the OUTER APPLY precedes
       	// the WHERE in the text, then for group membership, then the account.
       	ps.setId(
			1, 
			principal);
       	ps.setId(
			2, 
			principal );
       	ps.setId(
			3, 
			ctx.getAccount() );
		return ps.getRows();     
    }    

	public static Rows getGroupNamesByIds (Context ctx, String groupIDs) throws Exception {
		// Builds one placeholder per comma-separated id, so '4,9,11' gives 'group_id in (?, ?,
		// ?)', and binds each part in order. The parts are passed on as split, without trimming.
		String[] gIds = groupIDs.split(",");
		StringBuilder listParams = new StringBuilder();
		int ii = 0;
		for (String gid: gIds) {
			if (ii > 0) {
				listParams.append(", ?");
			} else {
				listParams.append("?");
			}
			ii++;
		}
		// The table name comes from GroupReport's fact table and is concatenated into the text;
		// only the ids are bound.
		String SQL = "SELECT group_name FROM " + new GroupReport().getFactTable() + " WHERE group_id in (" 
			+ listParams + ")";
		Statement ps  = ctx.prepareStatement( SQL );
		int pp = 1;
		for (String gid:gIds) {
			ps.setLong(pp++, gid);
		}
		return ps.getRows();
	}
	
	/**
	* This report lists various number of timeframes
	* and shows max_cl_used and cl_denied in any given timeframe
	* @param ctx DB context
	* @param startDate interval start date
	* @param endDate interval end date
	* @param granuality time interval, e.g. week, month
	* @param maxrecursion max number of recursive calls to generate time intervals
	* @param accountId account id
	* @return time intervals between given dates
	*/
	public static Rows getReportConcurrentLearner(Context ctx, Date startDate, Date endDate, String granuality, int maxrecursion, Id accountId) throws Exception {		
		// The date part is checked against DATEADD_PARTS because it is written into the SQL text.
		// maxrecursion is an int written into the OPTION clause the same way, and the query fails
		// if producing the intervals needs more recursive steps than that.
		String part = datePart(granuality);
		// INTERVALS starts at startDate and steps by one date part until an interval ends at or
		// after endDate; WRAP_INTERVALS clamps each interval to the range. Example with start S,
		// end S+20 days and 'week': S–S+7, S+7–S+14 and S+14–S+21, the last clamped to S+20. Every
		// activity row of the account is paired with every interval. The peak is the largest
		// RESERVED_LICENSES among activities starting in it, and USERS_DENIED counts those with
		// status D. BETWEEN is inclusive, so a start exactly on a boundary counts in both
		// neighbouring intervals.
		Statement ps  = ctx.prepareStatement("WITH "
				+ "INTERVALS (FROM_DATE, TO_DATE) "
				+ "AS ( "
				+ "SELECT "
				+ "CAST( ? AS DATETIME ) as FROM_DATE,  "
				+ "DATEADD("+part+", 1, CAST( ? AS DATETIME )) AS TO_DATE  "
				+ "UNION ALL "
				+ "SELECT TO_DATE, DATEADD("+part+", 1, TO_DATE) "
				+ "FROM INTERVALS "
				+ "WHERE TO_DATE < ? "
				+ "), "
				+ "WRAP_INTERVALS AS ( "
				+ "SELECT DISTINCT "
				+ "(CASE  "
				+ "WHEN i.FROM_DATE < ? THEN  "
				+ "CAST( ? AS DATETIME ) ELSE i.FROM_DATE END) AS [FROM_DATE], "
				+ "(CASE  "
				+ "WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN  "
				+ "CAST( ? AS DATETIME ) "
				+ "ELSE i.TO_DATE END) AS [TO_DATE]  "
				+ "FROM INTERVALS i "
				+ ") "
				+ "SELECT  "
				+ "i.FROM_DATE, "
				+ "i.TO_DATE, "
				+ " MAX(CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES "
				+ "ELSE 0 "
				+ "END "
				+ ") AS PEAK_CONCURRENT_LEARNERS, "
				+ "SUM("
				+ "CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 "
				+ "ELSE 0 "
				+ "END "
				+ ") AS USERS_DENIED "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
				+ "WHERE ACCOUNT_ID = ? "
				+ "GROUP BY i.FROM_DATE, i.TO_DATE "
				+ "ORDER BY FROM_DATE "
				+ "OPTION (MAXRECURSION "+maxrecursion+") "
				);
		
				// Seven dates in text order: the start for the anchor FROM_DATE, the start for the
				// anchor TO_DATE base, the end for the recursion stop, the start twice for the
				// lower clamp and the end twice for the upper clamp; then the account.
				ps.setDate(1, startDate);
				ps.setDate(2, startDate);
				ps.setDate(3, endDate);
				ps.setDate(4, startDate);
				ps.setDate(5, startDate);
				ps.setDate(6, endDate);
				ps.setDate(7, endDate);
				ps.setId(8, accountId);
				
		return ps.getRows();
	}
	/**
	* This report lists various number of timeframes
	* and shows max_cl_used and cl_denied in any given timeframe
	* @param ctx DB context
	* @param startDate interval start date
	* @param endDate interval end date
	* @param granuality time interval, e.g. week, month
	* @param maxrecursion max number of recursive calls to generate time intervals
	* @param accountId account id
	* @return time intervals between given dates
	*/
	public static Rows getPeakConcurrentLearnersForGraph(Context ctx, Date startDate, Date endDate, String granuality, int maxrecursion, Id accountId) throws Exception {		
		String part = datePart(granuality);
		// Uses the same intervals and aggregates as getReportConcurrentLearner, but the columns
		// are renamed name, used and denied, and TO_DATE is not returned.
		Statement ps  = ctx.prepareStatement("WITH "
				+ "INTERVALS (FROM_DATE, TO_DATE) "
				+ "AS ( "
				+ "SELECT "
				+ "CAST( ? AS DATETIME ) as FROM_DATE,  "
				+ "DATEADD("+part+", 1, CAST( ? AS DATETIME )) AS TO_DATE  "
				+ "UNION ALL "
				+ "SELECT TO_DATE, DATEADD("+part+", 1, TO_DATE) "
				+ "FROM INTERVALS "
				+ "WHERE TO_DATE < ? "
				+ "), "
				+ "WRAP_INTERVALS AS ( "
				+ "SELECT DISTINCT "
				+ "(CASE  "
				+ "WHEN i.FROM_DATE < ? THEN  "
				+ "CAST( ? AS DATETIME ) ELSE i.FROM_DATE END) AS [FROM_DATE], "
				+ "(CASE  "
				+ "WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN  "
				+ "CAST( ? AS DATETIME ) "
				+ "ELSE i.TO_DATE END) AS [TO_DATE]  "
				+ "FROM INTERVALS i "
				+ ") "
				+ "SELECT  "
				+ "i.FROM_DATE AS name, "
				+ " MAX(CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES "
				+ "ELSE 0 "
				+ "END "
				+ ") AS used, "
				+ "SUM("
				+ "CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 "
				+ "ELSE 0 "
				+ "END "
				+ ") AS denied "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
				+ "WHERE ACCOUNT_ID = ? "
				+ "GROUP BY i.FROM_DATE, i.TO_DATE "
				+ "ORDER BY FROM_DATE "
				+ "OPTION (MAXRECURSION "+maxrecursion+") "
				);
		
				// The binding order is identical to getReportConcurrentLearner, since the query
				// text differs only in the select list.
				ps.setDate(1, startDate);
				ps.setDate(2, startDate);
				ps.setDate(3, endDate);
				ps.setDate(4, startDate);
				ps.setDate(5, startDate);
				ps.setDate(6, endDate);
				ps.setDate(7, endDate);
				ps.setId(8, accountId);
		return ps.getRows();
	}
	
	
	/**
	* Users denied a concurrent learner licence between the given dates
	* 
	* @param ctx db context
	* @param startDate lower bound for the activity start
	* @param endDate upper bound for the activity end
	* @param accounId account id
	* @return denied users
	*/
	public static Rows getReportForUsersDenied(Context ctx, Date startDate, Date endDate, Id accounId) throws Exception {
		// Lists denied license activities (status D) lying strictly inside the window: started
		// after startDate and ended before endDate. The left joins keep an activity whose SCO,
		// session, user or principal row is missing, with nulls in those columns. An activity with
		// no END_DATE never satisfies END_DATE < ?.
		Statement ps  = ctx.prepareStatement("SELECT "
				+ "principals.PRINCIPAL_ID AS UID, "
				+ "principals.LOGIN AS LOGIN, " 
				+ "principals.NAME AS NAME, "   
				+ "scos.NAME AS COURSE_NAME, "
				+ "scos.SCO_ID AS COURSE_SCO_ID,  " 
				+ "tla.END_DATE AS DENIED_ON "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY tla "
				+ "LEFT JOIN PPS_SCOS scos "
				+ "ON tla.SCO_ID= scos.SCO_ID "
				+ "LEFT JOIN PPS_USER_SESSIONS session "
				+ "ON session.SESSION_ID = tla.SESSION_ID "
				+ "LEFT JOIN PPS_USERS users "
				+ "ON users.USER_ID= session.USER_ID "
				+ "LEFT JOIN PPS_PRINCIPALS principals "
				+ "ON principals.PRINCIPAL_ID= users.USER_ID "
				+ "WHERE tla.STATUS= 'D' "
				+ "AND tla.START_DATE > ? "
				+ "AND tla.END_DATE < ? "
				+ "AND tla.ACCOUNT_ID = ? "
				);
				
				ps.setDate(1, startDate);
				ps.setDate(2, endDate);
				ps.setId(3, accounId);
				return ps.getRows();
	}
	
	/**
	* Peak concurrent learners and number of denied users for an account
	* between the given dates
	* 
	* @param ctx db context
	* @param startDate lower bound for the activity start
	* @param endDate upper bound for the activity end
	* @param accounId account id
	* @return peak and denied
	*/
	public static Rows getPeakConcurrentLearner(Context ctx, Date startDate, Date endDate, Id accounId) throws Exception {
		// peak is the highest RESERVED_LICENSES and denied the count of status-D activities that
		// started after startDate and ended before endDate or are still open. ISNULL turns the
		// empty case into 0 for both, and an aggregate without GROUP BY always returns exactly one
		// row.
		Statement ps  = ctx.prepareStatement("SELECT "
				+ "ISNULL(MAX(RESERVED_LICENSES), 0) as peak, "
				+ "ISNULL(SUM(CASE WHEN STATUS = 'D' THEN 1 ELSE 0 END), 0) AS denied "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY "
				+ "WHERE START_DATE > ? "
				+ "AND (END_DATE < ? OR END_DATE IS NULL) "
				+ "AND ACCOUNT_ID = ? "
				);
		ps.setDate(1, startDate);
		ps.setDate(2, endDate);
		ps.setId(3, accounId);
		return ps.getRows();
	}
}
