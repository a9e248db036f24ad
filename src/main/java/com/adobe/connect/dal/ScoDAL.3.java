package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Data access methods for scos: transcripts, resume data, and the principals
// and notification recipients of a sco, building their SQL and binding parameters.
public class ScoDAL
{
    /**
     * Returns the newest matching transcript. In review mode it matches the current user's passed
     * or completed attempts; otherwise it matches this session's 'N' or 'Q' ones. useCurrent reads
     * pps_current_transcripts instead of pps_transcripts.
     */
    public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws Exception
    {
        String stmt = null;
        if (scoReview)
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + ((useCurrent) ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                 + " WHERE t.sco_id = ? "
                 + "    AND t.principal_id = ? "
                 + "    AND t.status IN ('C', 'P') "
                 + " ORDER BY t.date_created desc ";
        }
        else
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + ((useCurrent) ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                 + " WHERE sco_id = ? "
                 + "    AND status IN ('N', 'Q') "
                 + "    AND session_id = ? "
                 + " ORDER BY date_created desc ";
        }

        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1, sco);
        // The second parameter must follow the branch above: the user id for review mode, the
        // session id otherwise.
        ps.setId(2, (scoReview) ? ctx.getUser() : ctx.getSession());

        return new Transcript(ps.getRow());
    }


    /**
     * Same lookup as getTranscriptFromSession, but it always reads pps_transcripts, review mode
     * also accepts 'I', and it returns the raw row.
     */
    public static Row getEvilCurriculumTranscriptFromSession(Context ctx, Id sco, boolean scoReview) throws Exception
    {
        String stmt = null;
        if (scoReview)
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + " FROM pps_transcripts t "
                 + " WHERE t.sco_id = ? "
                 + "    AND t.principal_id = ? "
                 + "    AND t.status IN ('C', 'P', 'I') "
                 + " ORDER BY t.date_created desc ";
        }
        else
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + " FROM pps_transcripts "
                 + " WHERE sco_id = ? "
                 + "    AND status IN ('N', 'Q') "
                 + "    AND session_id = ? "
                 + " ORDER BY date_created desc ";
        }

        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1, sco);
        ps.setId(2, (scoReview) ? ctx.getUser() : ctx.getSession());

        return ps.getRow();
    }


    /**
     * Carries interaction details, resume data and score state from an incomplete previous
     * transcript into the ticket's new one, for the same sco and principal. Callers who are not
     * logged in return without any change.
     */
    public static void copyResumeInfo(Context ctx, String ticket) throws Exception
    {
        if (!ctx.isLoggedIn()) return;

        // Returns at most the two newest transcripts for the same sco and principal as the
        // ticket's transcript. The first row is taken as the current transcript and the second as
        // the previous attempt.
        Statement ps =
            ctx.prepareStatement(
                "SELECT top 2 t.transcript_id, t.status, t.score, t.max_score, t.time_aicc "
                 + " FROM pps_transcripts t, pps_transcripts t2 "
                 + " WHERE t2.ticket = ? "
                 + "    AND t.sco_id = t2.sco_id "
                 + "    AND t.principal_id = t2.principal_id "
                 + " ORDER BY t.date_created desc ");
        ps.setSensitiveString(1, ticket);
        try
        {
            Iterator<Row> iter = ps.getRows().iterator();
            // A ticket with fewer than two such transcripts throws NoSuchElementException at one
            // of these calls, and the outer catch turns that into doing nothing.
            Row currentTranscript = iter.next();
            Row lastTranscript = iter.next();

            // Data is only carried over when the previous attempt is incomplete. Once it is marked
            // resumed below, it no longer matches, so calling this again does not copy anything a
            // second time.
            if (Transcript.STATUS_INCOMPLETE.equals(lastTranscript.getString(Transcript.STATUS)))
            {
                // copy interaction data from last transcript to current transcript
                ps =
                    ctx.prepareStatement(
                        "INSERT INTO pps_transcript_details(transcript_id, interaction_id, score, response, date_created, date_modified)"
                         + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                         + "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
                         + "FROM pps_transcript_details t, pps_asset_interactions i "
                         + "WHERE "
                         + "    t.transcript_id = ? "
                         + "    AND t.interaction_id = i.interaction_id "
                         + "    AND (SELECT count(*) "
                         + "         FROM pps_transcripts t2, pps_transcript_details td "
                         + "         WHERE t2.ticket=? "
                         + "             AND t2.transcript_id = td.transcript_id "
                         + "             AND td.interaction_id = t.interaction_id) = 0 ");
                ps.setSensitiveString(1, ticket);
                ps.setId(2, lastTranscript.getId(Transcript.ID));
                ps.setSensitiveString(3, ticket);
                ps.executeUpdates();

                // copy state data from last transcript to current transcript
                ps =
                    ctx.prepareStatement(
                        "INSERT INTO pps_resume_data (transcript_id, interaction_id, response, date_created)"
                         + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                         + "    rd.interaction_id, rd.response, current_timestamp "
                         + "FROM pps_resume_data rd, pps_asset_interactions i "
                         + "WHERE "
                         + "    rd.transcript_id = ? "
                         + "    AND i.interaction_type = 12 "
                         + "    AND rd.interaction_id = i.interaction_id "
                         + "    AND (SELECT count(*) "
                         + "         FROM pps_transcripts t2, pps_resume_data rd1 "
                         + "         WHERE t2.ticket=? "
                         + "             AND t2.transcript_id = rd1.transcript_id "
                         + "             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                ps.setSensitiveString(1, ticket);
                ps.setId(2, lastTranscript.getId(Transcript.ID));
                ps.setSensitiveString(3, ticket);
                ps.executeUpdates();

                // save important state from the last transcript
                Transcript currentTrans = new Transcript(currentTranscript.getId(Transcript.ID));
                currentTrans.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
                currentTrans.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
                currentTrans.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
                currentTrans.set(Transcript.TIME_AICC, lastTranscript.getString(Transcript.TIME_AICC));
                ctx.update(currentTrans);

                // mark last transcript as resumed
                Transcript resumedTrans = new Transcript(lastTranscript.getId(Transcript.ID));
                resumedTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                ctx.update(resumedTrans);

                // repeat the same copy for the transcripts of the linked ticket
                try
                {
                    // The linked ticket is the same ticket prefixed with "l-". It runs through the
                    // same copy independently, and its own catch means a missing linked pair
                    // leaves the main copy already done.
                    String linkTicket = "l-" + ticket;
                    ps =
                        ctx.prepareStatement(
                            "SELECT top 2 t.transcript_id, t.status, t.score, t.max_score, t.time_aicc "
                             + " FROM pps_transcripts t, pps_transcripts t2 "
                             + " WHERE t2.ticket = ? "
                             + "    AND t.sco_id = t2.sco_id "
                             + "    AND t.principal_id = t2.principal_id "
                             + " ORDER BY t.date_created desc ");

                    ps.setSensitiveString(1, linkTicket);
                    Iterator<Row> linkIter = ps.getRows().iterator();
                    Row currentLinkTranscript = linkIter.next();
                    Row lastLinkTranscript = linkIter.next();

                    if (Transcript.STATUS_INCOMPLETE.equals(lastLinkTranscript.getString(Transcript.STATUS)))
                    {
                        // copy interaction data from last transcript to current transcript
                        ps =
                            ctx.prepareStatement(
                                "INSERT INTO pps_transcript_details(transcript_id, interaction_id, score, response, date_created, date_modified)"
                                 + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                 + "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
                                 + "FROM pps_transcript_details t, pps_asset_interactions i "
                                 + "WHERE "
                                 + "    t.transcript_id = ? "
                                 + "    AND t.interaction_id = i.interaction_id "
                                 + "    AND (SELECT count(*) "
                                 + "         FROM pps_transcripts t2, pps_transcript_details td "
                                 + "         WHERE t2.ticket=? "
                                 + "             AND t2.transcript_id = td.transcript_id "
                                 + "             AND td.interaction_id = t.interaction_id) = 0 ");
                        ps.setSensitiveString(1, linkTicket);
                        ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
                        ps.setSensitiveString(3, linkTicket);
                        ps.executeUpdates();

                        // copy state data from last transcript to current transcript
                        ps =
                            ctx.prepareStatement(
                                "INSERT INTO pps_resume_data (transcript_id, interaction_id, response, date_created)"
                                 + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                 + "    rd.interaction_id, rd.response, current_timestamp "
                                 + "FROM pps_resume_data rd, pps_asset_interactions i "
                                 + "WHERE "
                                 + "    rd.transcript_id = ? "
                                 + "    AND i.interaction_type = 12 "
                                 + "    AND rd.interaction_id = i.interaction_id "
                                 + "    AND (SELECT count(*) "
                                 + "         FROM pps_transcripts t2, pps_resume_data rd1 "
                                 + "         WHERE t2.ticket=? "
                                 + "             AND t2.transcript_id = rd1.transcript_id "
                                 + "             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                        ps.setSensitiveString(1, linkTicket);
                        ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
                        ps.setSensitiveString(3, linkTicket);
                        ps.executeUpdates();

                        // save important state from the last transcript
                        Transcript currentLinkTrans = new Transcript(currentLinkTranscript.getId(Transcript.ID));
                        currentLinkTrans.set(Transcript.STATUS, lastLinkTranscript.getString(Transcript.STATUS));
                        currentLinkTrans.set(Transcript.SCORE, lastLinkTranscript.getString(Transcript.SCORE));
                        currentLinkTrans.set(Transcript.MAX_SCORE, lastLinkTranscript.getString(Transcript.MAX_SCORE));
                        currentLinkTrans.set(Transcript.TIME_AICC, lastLinkTranscript.getString(Transcript.TIME_AICC));
                        ctx.update(currentLinkTrans);

                        // mark last transcript as resumed
                        Transcript resumedLinkTrans = new Transcript(lastLinkTranscript.getId(Transcript.ID));
                        resumedLinkTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                        ctx.update(resumedLinkTrans);
                    }
                }
                catch (NoSuchElementException e)
                {
                    // fewer than two transcripts for the linked ticket
                }
            }
        }
        catch (NoSuchElementException e)
        {
            // fewer than two transcripts for the ticket
        }
    }

    @Deprecated
    public static Rows listPrincipals(
        final Context ctx,
        final Id sco,
        final String[] permissions,
        boolean excludeHiddenPrincipals,
        final String login)

    throws Exception
    {
        // Builds one placeholder per permission; for example, three permissions give "?,?,?". A
        // null array adds no permission filter.
        String questions = "";
        if (permissions != null)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                questions += (i == 0 ? "?" : ",?");
            }
        }
        String whereConditionLogin = login == null ? "" : " AND p.login=? ";
        Statement ps = ctx.prepareStatement(
            "SELECT distinct p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
             + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id")  + " "
             + "FROM pps_group_member_rollup g "
             + "JOIN pps_principals p ON g.principal_id = p.principal_id "
             + "JOIN pps_acl_entries AS a ON g.group_id = a.principal_id "
             + "JOIN pps_scos s ON s.sco_id = a.acl_id "
             + "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? "
             + "WHERE p.has_children = 0 AND p.disabled IS NULL "
             + whereConditionLogin
             + "AND a.acl_id = ? "
             + "AND p.account_id = s.account_id "
             + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
             + (excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "")
             + ((permissions == null) ? "" :
             "AND a.permission_id in (" + questions + ")"));

            // Parameters are bound in text order: the opt-out field id, the login (only when
            // given), the sco, the event type, "false", INVITED, DENIED, and then the permissions.
            // Adding a placeholder in the SQL needs a matching change here.
            int counter = 0;
            ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
            if (login != null)
            {
                ps.setString(++counter, login); //login
            }
            ps.setId(++counter, sco);
            ps.setLong(++counter, Sco.TYPE_EVENT);
            ps.setString(++counter, Boolean.FALSE.toString());
            ps.setLong(++counter, AclEntry.INVITED);
            ps.setLong(++counter, AclEntry.DENIED);

            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    ps.setLong(++counter, permissions[i]);
                }
            }

            Rows rows = ps.getRows();
            // The row cap is 50 times the configured maximum; for example, a dbMaxRows of 100
            // allows 5000 rows.
            rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
            return rows;
    }

    public static Rows listPrincipals(
            final Context ctx,
            final Id sco,
            final String[] permissions,
            boolean excludeHiddenPrincipals,
            final String login,
            DBRows.ResultType resultType)

        throws Exception
        {
            String questions = "";
            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    questions += (i == 0 ? "?" : ",?");
                }
            }
            String whereConditionLogin = login == null ? "" : " AND p.login=? ";
            StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");

            // The result type decides only the column list. The FROM and WHERE text and the bound
            // parameters are the same for all three types.
            if (DBRows.ResultType.COUNT.equals(resultType))
            {
                // COUNT counts joined rows without DISTINCT. A principal reached through several
                // groups or ACL entries therefore counts once per row, unlike the DISTINCT list.
                sqlCommandTextBuilder.append("COUNT(p.principal_id) as '" + DBRows.ResultType.COUNT.toString() + "'");
            }
            else if (DBRows.ResultType.EXISTS.equals(resultType))
            {
                // For EXISTS the whole query becomes the inner query of a CASE, which is closed
                // after the WHERE text is appended.
                sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
            }
            else if (DBRows.ResultType.LIST.equals(resultType))
            {
                sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                        + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
            }

            sqlCommandTextBuilder.append(" ");
            sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
            sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
            sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a ON g.group_id = a.principal_id ");
            sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
            sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");
            sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
            sqlCommandTextBuilder.append(whereConditionLogin);
            sqlCommandTextBuilder.append("AND a.acl_id = ? ");
            sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
            sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
            sqlCommandTextBuilder.append(excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "");
            sqlCommandTextBuilder.append((permissions == null) ? "" : "AND a.permission_id in (" + questions + ")");

            if(DBRows.ResultType.EXISTS.equals(resultType))
            {
                // Returns a single bit column named by the lowercased EXISTS name, with 1 when any
                // principal matches.
                sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END as '" + DBRows.ResultType.EXISTS.toString().toLowerCase() + "'");
            }

            Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());

                // The binding order matches the one in the deprecated overload, because the SQL
                // text has the same placeholders in the same order.
                int counter = 0;
                ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
                if (login != null)
                {
                    ps.setString(++counter, login); //login
                }
                ps.setId(++counter, sco);
                ps.setLong(++counter, Sco.TYPE_EVENT);
                ps.setString(++counter, Boolean.FALSE.toString());
                ps.setLong(++counter, AclEntry.INVITED);
                ps.setLong(++counter, AclEntry.DENIED);

                if (permissions != null)
                {
                    for (int i = 0; i < permissions.length; i++)
                    {
                        ps.setLong(++counter, permissions[i]);
                    }
                }

                Rows rows = ps.getRows();
                rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
                return rows;
        }

    /**
     * Lists login, principal id and email of the principals who should receive a notification for
     * an event sco. The result is filtered by listMode bits, by transcript status on the source
     * sco, and by whether the action has already reached them.
     */
    public static Rows listNotificationEmails(
            final Context ctx,
            Id accountId,
            final Id sco,
            Id sourceScoId,
            int listMode,
            String templateId,
            Row action)
        throws Exception
    {
        // Bit flags for listMode; -1 means derive the mode from the template id.
        final int LIST_ENROLLED = 1;
        final int LIST_TAKEN = 2;
        final int LIST_FAILED = 8;
        final int LIST_NOT_TAKEN = 16;
        final int LIST_SPECIFIC_ENROLLEES = 32;
        final int LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS = 64;

        if (listMode == -1)
        {
            if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP))
            {
                listMode = LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS;
            }
            else if (templateId.equals(Action.EVENT_THANK_YOU))
            {
                listMode = LIST_TAKEN;
            }
            else if (templateId.equals(Action.EVENT_REMINDER) || templateId.equals(Action.EVENT_UPDATE) || templateId.equals(Action.EVENT_INVITE))
            {
                listMode = LIST_ENROLLED;
            }
            else
            {
                // A template not listed above gets an empty result rather than a query.
                return Rows.getRows(new ArrayList<Row>());
            }
        }

        // Specific enrollees are never looked up here; this mode always returns an empty result.
        if (listMode == LIST_SPECIFIC_ENROLLEES)
        {
            return Rows.getRows(new ArrayList<Row>());
        }

        StringBuffer stringBuffer = new StringBuffer(
            "SELECT distinct p.login, p.principal_id, "
            + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id") + " "
            + "FROM pps_group_member_rollup g "
            + "JOIN pps_principals p ON g.principal_id = p.principal_id "
            + "JOIN pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON g.group_id = a.principal_id "
            + "JOIN pps_scos s ON s.sco_id = a.acl_id "
            + "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? "
            + "WHERE p.has_children = 0 AND p.disabled IS NULL "
            + "AND a.acl_id = ? "
            + "AND p.account_id = s.account_id "
            + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
            + "AND a.permission_id IN (?,?,?,?,?) "
            + "AND s.account_id = ? "
            );

        int numExtra = 0;
        // If the LIST_ENROLLED bit is set, no transcript filter is added at all, whatever other
        // bits are set. Otherwise only the first matching branch below applies. For example, 24
        // (FAILED|NOT_TAKEN) takes the combined branch, and 10 (TAKEN|FAILED) takes the FAILED
        // branch and ignores TAKEN.
        if ((listMode & LIST_ENROLLED) != LIST_ENROLLED)
        {
            if (((listMode & LIST_FAILED) == LIST_FAILED) &&
                ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN))
            {
                // The NOT IN subqueries filter out NULL principal ids because a single NULL in a
                // NOT IN list makes the test unknown for every row, which would return no
                // recipients.
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                // numExtra must equal the number of sco placeholders this branch appended; the
                // binding loop at the end relies on it to keep the later action id in the right
                // position.
                numExtra = 1;
            }
            else if ((listMode & LIST_FAILED) == LIST_FAILED)
            {
                // FAILED alone means the principal has a failed transcript and no passed or
                // completed one; this branch binds the sco twice.
                stringBuffer.append(
                     " AND p.principal_id IN "
                     + " (SELECT principal_id"
                     + "   FROM pps_transcripts t"
                     + "   WHERE t.sco_id = ? AND"
                     + "         t.status = 'F') "
                     + " AND p.principal_id NOT IN "
                     + " (SELECT principal_id"
                     + "   FROM pps_transcripts t"
                     + "   WHERE t.sco_id = ? AND"
                     + "         t.status IN ('P', 'C') AND"
                     + "         t.principal_id IS NOT NULL) ");
                numExtra = 2;
            }
            else if ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN)
            {
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
            else if ((listMode & LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS) == LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS)
            {
                // Like NOT_TAKEN, but principals with an incomplete ('I') transcript are also
                // excluded.
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C', 'I') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
            else if ((listMode & LIST_TAKEN) == LIST_TAKEN)
            {
                stringBuffer.append(
                    " AND p.principal_id IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
        }

        // On a retry the action's completed recipients are not excluded, and no action id is
        // bound.
        boolean isRetry = Action.STATUS_RETRY.equals(action.getString(Action.STATUS));
        if (!isRetry)
        {
            stringBuffer.append(
                 " AND p.principal_id NOT IN "
                 + " (SELECT principal_id"
                 + "   FROM pps_action_principal_status"
                 + "   WHERE action_id = ? AND status = 'C') ");
        }

        Statement ps = ctx.prepareStatement(stringBuffer.toString());

        int index = 0;
        ps.setLong(++index, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
        ps.setId(++index, sco);
        ps.setLong(++index, Sco.TYPE_EVENT);
        ps.setString(++index, Boolean.FALSE.toString());
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.DENIED);
        ps.setLong(++index, AclEntry.VIEW);
        ps.setLong(++index, AclEntry.MINI_HOST);
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.HOST);
        ps.setLong(++index, AclEntry.EVIL_HOST);

        ps.setId(++index, accountId);

        // Each appended transcript subquery is bound to sourceScoId, falling back to sco when it
        // is null. These come after the account id and before the action id, the same order in
        // which the text was appended.
        for (int i = 0; i < numExtra; i++)
        {
            ps.setId(++index, (sourceScoId == null) ? sco : sourceScoId);
        }

        if (!isRetry)
        {
            ps.setId(++index, action.getId(Action.ID));
        }

        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
        return rows;
    }
}
