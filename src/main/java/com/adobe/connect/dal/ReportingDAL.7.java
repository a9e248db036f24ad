package com.adobe.connect.dal;

import java.math.BigDecimal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

public class ReportingDAL {

    /**
     * Renders the duration as a plain decimal so that only a number is concatenated into the SQL
     * text. Null becomes the SQL literal null, so every date comparison is unknown and the counts
     * come out as 0. Non-numeric text throws NumberFormatException before any query runs.
     * Whitespace is trimmed first, and toPlainString avoids exponent notation, e.g. "1E+1" becomes
     * "10".
     */
    private static String durationLiteral(String duration) {
        if (duration == null) {
            return "null";
        }
        return new BigDecimal(duration.trim()).toPlainString();
    }

    /**
     * Returns up to 10 scos of type 0 under the given parent acl, ordered by passed count. Each
     * row carries distinct passers and failers whose transcripts are newer than the duration.
     */
    public static Rows getReportDashboardUserCourseStatus(Context ctx, Sco sco, String duration) throws Exception
    {
        // The duration is spliced into the statement rather than bound, so it must be converted to
        // a numeric literal before use.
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
        sql.append(" - 30) as num_passed,  ");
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
        // The only placeholder is ru.parent_acl_id, bound to the sco's id.
        Statement ps = ctx.prepareStatement(sql.toString());
        ps.setId(1, sco.getId(Sco.ID));
        return ps.getRows();
    }

    /**
     * Same shape as the course report, but for scos of type 14. Incomplete counts only principals
     * with no 'C' transcript inside the same window, so nobody is counted as both complete and
     * incomplete.
     */
    public static Rows getReportDashboardUserCurriculumStatus(Context ctx, Sco sco, String duration) throws Exception
    {
        // The duration appears three times below, and each occurrence uses this converted literal.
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

    /**
     * Builds a single summary row for one sco from the enrollees of its acl, left-joined to their
     * transcripts. Enrollees without a transcript keep a null status, so they add 0 to the status
     * sums. ISNULL turns an empty sum into 0.
     */
    public static Row getReportTrainingStatus(Context ctx, Sco sco, ActionRequest req) throws Exception {
        Filter rFilter = new Filter(req);
        // {where_sql} is filled in from the filter by prepareStatement;
        // the remaining parameters are bound by position
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("  ISNULL(SUM(CASE status WHEN 'C' THEN 1 WHEN 'P' THEN 1 WHEN 'F' THEN 1 ELSE 0 END), 0) as total_course_completions, ");
        // This column is a placeholder and is overwritten after the second query runs.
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
        // The first of five placeholders, all bound to the sco id in textual order. The remaining
        // four are the ISNULL default, the acl id, the pps_scos filter and the NOT EXISTS sco id.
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
        // A 'F' transcript is kept only if the same principal has no 'P', 'C' or 'I' transcript
        // for this sco.
        sql.append("         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt");
        sql.append("                                              WHERE pt.[status] in ('P', 'C', 'I')");
        sql.append("                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id))");
        sql.append("     GROUP BY principal_id, sco_id, status ) t");
        sql.append("    ON (S.SCO_ID = T.SCO_ID)");
        // The filter's conditions land inside the transcript subquery. This means they narrow
        // transcripts, not the enrollee list.
        sql.append("    WHERE 1 = 1  {where_sql}");
        sql.append("   ) sco_transcripts");
        sql.append("   ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID");
        sql.append(" ) as x");

        // The filter must be passed here so that {where_sql} is substituted before the parameters
        // are bound.
        Statement ps = ctx.prepareStatement(sql.toString(), rFilter);
        {
            // Binding is strictly positional, so adding a placeholder in the text means adding a
            // setId here in the same order.
            int pIdx = 0;
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
            ps.setId(++pIdx, sco.getId(Sco.ID));
        }
        // Reads only the first row. The outer query has aggregates and no GROUP BY, so it yields
        // exactly one row.
        Row psRow = ps.getRow();
        { // the unique completers are counted with a second query and copied into the first row
            // Repeats the enrollee/transcript join with the same filter. That way, unique
            // completers are counted over the same set as the totals.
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
            // Keeps only finished statuses. This drops enrollees whose joined status is null or
            // 'I', so COUNT(distinct) counts principals with at least one 'C', 'P' or 'F'.
            sql2.append("    WHERE status in ('C', 'P', 'F') ");
            Statement ps2 = ctx.prepareStatement(sql2.toString(), rFilter);
            // This query has no num_enrollees subquery, so it takes four sco-id bindings instead
            // of five.
            int p2Idx = 0;
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            ps2.setId(++p2Idx, sco.getId(Sco.ID));
            Row ps2Row = ps2.getRow();
            // Copies the unique count into the first row in place of the 0 placeholder.
            psRow.set("total-unique-course-completions", ps2Row.getLong("total-unique-course-completions"));
        }
        return psRow;
    }

    /**
     * Summarises one sco per enrollee of its acl within the current account. Each principal
     * contributes their latest 'C'/'P' transcript if they have one. Otherwise they contribute
     * their latest 'F'/'I' transcript. The union cannot yield two rows for one principal.
     */
    public static Row getReportCurriculumStatus(Context ctx, Sco sco) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("  SUM(CASE STATUS WHEN 'C' THEN 1    ");
        sql.append("    ELSE 0 END) AS NUM_COMPLETED, ");
        sql.append("  SUM(CASE STATUS WHEN 'I' THEN 1 ELSE 0 END) AS NUM_INCOMPLETE, ");
        // The RIGHT OUTER JOIN keeps enrollees with no transcript, so they are counted here but
        // add 0 to both status sums.
        sql.append("  COUNT(P1.PRINCIPAL_ID) AS NUM_ENROLLEES, ");
        sql.append("  MAX(DATE_CREATED) AS DATE_LAST_TAKEN ");
        sql.append("FROM ( ");
        sql.append("  (select max(tall.transcript_id) as transcript_id, ");
        sql.append("     tall.principal_id as principal_id, ");
        // max() picks one row when several transcripts share the same latest date_created.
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
        // Excludes anyone already counted in the 'C'/'P' half of the union.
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
        Statement ps = ctx.prepareStatement(sql.toString());
        {
            // The first six placeholders are all the sco id, and the seventh is P.ACCOUNT_ID,
            // bound to the context's account.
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

    /**
     * Lists, per sco of type 0, 3 or 14, the principal's most recent transcript, ignoring statuses
     * N, Q, R, X and D. Attempts counts the non-ignored transcripts of that sco. The outer SELECT
     * wraps everything so the filter applies to the aliased columns.
     */
    public static Rows getReportUserTrainingsTaken(Context ctx, Principal principal, ActionRequest req) throws Exception {
        // The account id is read from the principal's fetched row, not from the context.
        Row accountInfo = ctx.fetch(principal);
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
        // Positions 1 and 2 are the principal and position 3 is the account id, matching the order
        // of the ? marks.
        Statement ps = ctx.prepareStatement(sql, new Filter(req));
            ps.setId(1, principal);
            ps.setId(2, principal);
            ps.setId(3, accountInfo.getId(Account.ID));
        return ps.getRows();
    }

    /**
     * Lists scos the principal can reach through group membership with permission 2, 10 or 22,
     * joined to the principal's transcripts. When several entries apply, the highest permission_id
     * wins through MAX.
     */
    public static Rows getReportMyTraining(Context ctx, Principal principal, ActionRequest req) throws Exception {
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
        // A sco with no transcript yields a null status here, so it reports 'false' and
        // 'not-attempted'.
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
        // The latest transcript other than R or X gives the status. Score and attempts use a
        // stricter exclusion list, so they can come from a different transcript.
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
        // The cross join with PPS_ACCOUNTS supplies only domain_name. It is restricted to the
        // context's account, not to each sco's account_id.
        sql.append("   WHERE a.account_id = ?) t ");
        sql.append("WHERE 1 = 1 ");

        Statement ps = ctx.prepareStatement(sql.toString(), new Filter(req));
        {
            // The principal is bound four times, in the order of the CTE and the three OUTER APPLY
            // subqueries, and the account is bound last.
            int pIdx = 0;
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, principal);
            ps.setId(++pIdx, ctx.getAccount());
        }
        return ps.getRows();
    }

}
