package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.ArrayList;

public class ReportingDAL
{
    /**
     * Lists quiz takers with their latest transcript per principal and SCO, plus attempt count,
     * time spent, certificate, asset version and override flag. The optional clauses are added to
     * the SQL text in the same order that the binding code below fills their placeholders.
     */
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

        // Placeholders are numbered in the order they appear in the SQL text. The first one, for
        // the EXISTS subquery, is always present, so it always takes the SCO id from the request.
        // The principal and SCO pairs repeat because the derived table X and the outer join filter
        // on each separately. Reordering any of these lines, or changing a condition, moves every
        // later value onto the wrong placeholder.
        int paramIndex = 0;
        // This binds the request's SCO id, not the sco argument. The EXISTS clause needs a value
        // even when sco is null.
        ps.setId(++paramIndex, req.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);

        if (type != null) ps.setLong(++paramIndex, type);

        return ps.getRows();
    }

    /**
     * Builds the quiz results for every enabled leaf principal reachable through group rollup from
     * the principals that hold an ACL entry. Principals with no matching transcript still appear,
     * with status 'N' through ISNULL and nulls in the result columns. The ACL is the folder for
     * type 15 SCOs and the SCO itself otherwise.
     */
    public static Rows getReportQuizResults(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, Id curriculum, long trainingType, String type) throws Exception
    {
        // ATTEMPTS counts transcripts per principal and SCO. It is fixed at 1 when the SCO is a
        // type 0, icon 1 item whose source is a type 15, icon 8 SCO. The latest transcript is then
        // picked by joining back on MAX(DATE_CREATED).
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
        // Bind order follows the SQL text. The ACL SCO id comes first, then the account, the
        // e-mail field id, the account again and the training type for the training-group lookup,
        // then the optional principal, SCO, transcript and type values.
        int paramIndex = 0;

        // A curriculum id takes precedence over the sco argument as the ACL source.
        if (curriculum != null) {
            ps.setId(++paramIndex, curriculum);
        } else {
        	// When curriculum is null this dereferences sco, so sco must be non-null on this path.
        	ps.setId(++paramIndex, sco.getId(Sco.ID));
        }
        ps.setId(++paramIndex, ctx.getAccount());

        // Matches f.field_id, so the joined pps_acl_fields value is the principal's e-mail.
        ps.setLong(++paramIndex, FieldName.AF_EMAIL);

        ps.setId(++paramIndex, ctx.getAccount());
        // The training type fills the second slot of "type IN (-1000, ?)".
        ps.setLong(++paramIndex, trainingType);

        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);

        if (type != null) ps.setLong(++paramIndex, type);
        DBRows qzrRows = (DBRows)ps.getRows();
        qzrRows.rowCount();
        return qzrRows;
    }

    /**
     * Returns one row per session user for the asset. The row carries the user's earliest
     * transcript start and latest close among transcripts in status P, F, C or I.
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
        ps.setId(1, asset);
        return ps.getRows();
    }

    /**
     * Lists enabled meetings in the current account that the user can view, mini-host or host
     * through any group in their rollup. Meetings in the two template folders are excluded.
     */
    public static Rows getReportMyMeetings(Context ctx, ActionRequest req, Id user, String sharedTemplateFolder, String myTemplateFolder,
        boolean includeUserCount, Id ownerPrincipalId) throws Exception
    {
        // Group ids are fetched first because they are written into the main query as literal
        // text. The number of ids varies, so it cannot be a fixed set of placeholders.
        String groupIdsSqlCommandText = "SELECT DISTINCT group_id FROM pps_group_member_rollup WHERE principal_id = ?";
        Statement groupIdsStatement = ctx.prepareStatement(groupIdsSqlCommandText);
        groupIdsStatement.setId(1, user);
        Rows groupIdRows = groupIdsStatement.getRows();
        
        // The user belongs to no group, so no meeting can match: return empty rows
        if(groupIdRows.rowCount() == 0) {
        	return DBRows.getRows(new ArrayList<>());
        }

        // The ids come straight from pps_group_member_rollup, so the list holds only database ids.
        // It is never empty here, because the empty case returned above, and "IN ()" would be
        // invalid SQL.
        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.iterator(), "group-id");

        // This text ends in ") x WHERE 1=1" with no matching open parenthesis. Both branches below
        // must supply the opening "SELECT * FROM (", either through the row-id wrapper or by
        // concatenation. MAX(permission_id) collapses grants from several groups into one row per
        // SCO.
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

        // In pagination mode the wrapper supplies both the SQL and the filter, with rows ordered
        // by sco_id descending. Otherwise the request filter is used directly.
        Filter filter = null;
        String sql = null;

        if(ConfigProperty.dbUseSqlPaginationMode) {
            SQLServerUtilityQueries.SQLCommandDTO dto = new SQLServerUtilityQueries.SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            SQLServerUtilityQueries.wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            // The prefix supplies the parenthesis that the trailing ") x" closes.
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }

        Statement ps = ctx.prepareStatement(sql, filter);

        // The owner id comes first only when the owner join is present, so every later index
        // shifts by one with it. The three permissions, the account, the meeting type and the two
        // folders follow in SQL text order.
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
     * Lists enabled events in the current account where any of the user's rollup groups holds
     * view, mini-host or host permission. There is one row per SCO with the highest such
     * permission. "duration" is date_end minus date_begin as the database computes it.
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

        // The six placeholders are fixed, so the indexes are literal. Their order must match the
        // SQL text: user, three permissions, account, type.
        Statement ps = ctx.prepareStatement(SQL, new Filter(req));
        ps.setId(1, user);
        ps.setLong(2, AclEntry.VIEW);
        ps.setLong(3, AclEntry.MINI_HOST);
        ps.setLong(4, AclEntry.HOST);
        ps.setId(5, ctx.getAccount());
        ps.setLong(6, Sco.TYPE_EVENT);

        return ps.getRows();
    }
}
