package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.Date;

public class ReportingDAL
{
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

        int offset = 0;


        // Placeholders are bound strictly in the order they appear in the SQL. The first five bind
        // the sco id for the unique-meeting count (twice), the latest session, peak users and the
        // invitee acl. Reordering any subquery above means reordering these calls to match.
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setId(++offset, sco.getId(Sco.ID));
        // This binds the permission excluded from the invitee count, so principals reached only
        // through host entries are not counted as invitees.
        ps.setLong(++offset, AclEntry.HOST);
        // This and the next line bind the acl and the excluded permission for
        // num_invitees_attended. That subquery also needs tr.sco_id = e.acl_id, so attendance is
        // counted only on this sco.
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, AclEntry.HOST);
        // The ispublic CASE takes five parameters in order: public principal and acl for the NOT
        // EXISTS test, then public principal, acl and the permission to compare. With no entry for
        // the public principal the result is 0, and it is 1 only when that entry's permission
        // equals VIEW_HIDDEN.
        ps.setLong(++offset, Principal.ID_PUBLIC);
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, Principal.ID_PUBLIC);
        ps.setId(++offset, sco.getId(Sco.ID));
        ps.setLong(++offset, AclEntry.VIEW_HIDDEN);
        // This is the last placeholder, the sco id for num_guests_attended, which counts
        // transcripts whose session has no user id. There are 14 placeholders in all.
        ps.setId(++offset, sco.getId(Sco.ID));


        // The statement is a single SELECT of scalar subqueries, so it yields exactly one row. A
        // subquery with no matches gives NULL (max) or 0 (count) in its column.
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

        int i = 0;

        // The bind order must follow the order in which the optional clauses are appended to the
        // SQL: scos.type, principal, sco, dateBegin, dateEnd, then account last. Example: with
        // only sco and dateEnd given, the indexes are type=1, sco=2, dateEnd=3, account=4.
        ps.setLong(++i, Sco.TYPE_MEETING);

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

        // The account clause is always appended after every optional one, so account always takes
        // the last index.
        ps.setId(++i, account);

        DBRows maRows = (DBRows) ps.getRows();

        // The count is read once before the rows are returned. The result is discarded.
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
        // The WHERE clause tests principals.type, a column from the outer-joined side. Rows whose
        // session has no matching principal therefore give NULL there and fail the <> test, so
        // guest sessions are left out despite the left outer join. time_viewed is in milliseconds
        // and is 0 while date_closed is NULL. Example: a view from 10:00:00 to 10:05:00 gives
        // 300000.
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

        int i = 0;

        // The first three placeholders are fixed: two accepted sco types, content and link, and
        // the archive icon. The optional filters then follow in the order principal, sco,
        // dateBegin, dateEnd, and account comes last.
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
        // Live transcripts, whose ticket starts with "l-", are paired with transcripts of the
        // source sco whose ticket is the same text with "l-" replaced by "x-" or removed. Example:
        // "l-abc" matches "x-abc" or "abc". The date and principal filters apply to the paired
        // source transcripts (t2). The participant name comes from the principal when there is
        // one, and otherwise from the user session name.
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

        int i = 0;

        // This order differs from the other reports because the placeholders sit in a different
        // place in the SQL. It runs account and meeting type for the outer scos subquery, account
        // again for the inner join, then sco, dateBegin, dateEnd, and principal last.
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

        // The principal comes first and the event type second, matching the order of the two
        // placeholders.
        ps.setId(++i, principal);

        ps.setLong(++i, Sco.TYPE_EVENT);

        return ps.getRows();
    }

    static public Rows getReportMeetingSessions(
        Context ctx, ActionRequest req,
        Sco sco)
        throws Exception
    {
        final String MODE_NORMAL = "normal";
        final String MODE_DEPRECATED = "deprecated";
        final String MODE_CONCISE = "concise";
        final String REPORT_VERSION = "report-version";

        // If report-version is missing, concise mode is used. Any value other than "concise" takes
        // the default branch. "deprecated" leaves out the per-transcript columns, and every other
        // value includes them.
        String mode = req.contains(REPORT_VERSION)
                ? req.getString(REPORT_VERSION)
                : MODE_CONCISE;

        Statement ps = null;
        switch(mode)
        {

            case MODE_CONCISE:
                StringBuilder sb = new StringBuilder();

                sb.append("WITH sco_asset (sco_id, asset_id, date_created, date_end, num_participants) AS (");
                sb.append(" SELECT tr.sco_id, tr.asset_id, MIN(tr.date_created) as date_created, MAX(tr.date_closed) as date_end, ");
                // Guests have no principal id, so the negated session id stands in for them. That
                // keeps each guest session distinct from every registered principal in the count.
                // Example: principal 5 plus guest sessions 7 and 9 count as 3 participants.
                sb.append(" COUNT(distinct isnull(tr.principal_id, -tr.session_id)) as num_participants ");
                sb.append(" FROM pps_transcripts tr WHERE tr.sco_id=? AND tr.status IN(");
                sb.append("'P', 'F', 'C', 'I') ");
                sb.append(" GROUP BY tr.sco_id, tr.asset_id) ");
                sb.append(" SELECT sco_asset.sco_id, sco_asset.asset_id, sa.version, sco_asset.date_created, sco_asset.date_end, num_participants ");
                sb.append(" FROM sco_asset ");
                // TOP 1 without an ORDER BY picks an arbitrary version when a sco/asset pair has
                // several, whereas the default branch takes MAX(version).
                sb.append(" CROSS APPLY(SELECT TOP 1 sa.version FROM pps_sco_assets sa WHERE sco_asset.asset_id = sa.asset_id AND sco_asset.sco_id = sa.sco_id) sa ");
                sb.append(" WHERE 1 = 1 ");

                ps = ctx.prepareStatement(
                    sb.toString(),
                    new Filter(req));
            break;
            default:
                // The {where_sql} and {order_by_sql} markers place the Filter's clauses inside the
                // grouped query. The inner WHERE then restricts rows before the GROUP BY, and the
                // ordering applies to the grouped result.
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


        // Every query built in this method has exactly one placeholder, the sco id in the
        // transcripts filter, so index 1 is bound in both modes. The Filter's where and order-by
        // clauses are assumed to bring no placeholders of their own.
        ps.setId(1, sco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * The id bound here is the session sco. Its parent acl is the meeting sco whose transcripts
     * are counted. A transcript counts when it overlaps the session window, and an open end on
     * either side is treated as now. num_participants counts distinct users, while num_guests
     * counts every guest transcript, so a guest who rejoins is counted again.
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

        ps.setId(1, sessionSco.getId(Sco.ID));

        return ps.getRow();
    }
}
