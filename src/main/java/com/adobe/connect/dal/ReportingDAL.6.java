package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Data-access methods that build and run reporting queries for dashboards,
 * bulk exports and SCO responses.
 */
public class ReportingDAL {

    public static Rows getReportDashboardMostViewedSeminarArchives(Context ctx, Integer durationDays)
            throws Exception {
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
        // Views are counted only for transcripts created after this date. For example,
        // durationDays = 30 looks back 30 days from the context date. A null durationDays throws
        // on intValue().
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays.intValue()));
        ps.setLong(2, Sco.TYPE_CONTENT);
        ps.setId(3, ctx.getAccount());
        ps.setLong(4, Tree.TYPE_SEMINAR);
        ps.setLong(5, Sco.ICON_ARCHIVE);
        // TOP 10 together with ORDER BY views DESC gives at most the ten archives with the most
        // views.
        return ps.getRows();
    }

    public static Rows getReportDashboardMostActiveEvents(Context ctx, Sco sco, Integer durationMonths)
            throws Exception {
        // The number of '?' placeholders and their order must match the setter calls below
        // exactly: 5 acl permissions, account, 8 action templates, account, sco type, parent acl,
        // start date.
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
        // paramIndex is pre-incremented, so the first setter binds index 1. Inserting a
        // placeholder in the SQL means inserting a setter at the same position here.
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
        // Only events that begin after this date are counted. For example, durationMonths = 3 on a
        // context date of 15 May gives 15 February. A null durationMonths throws on intValue().
        ps.setDate(++paramIndex, DateUtils.addMonths(ctx.getDate(), -durationMonths.intValue()));
        return ps.getRows();
    }

    public static Rows getReportDashboardAuthorsQuota(Context ctx) throws Exception {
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
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, '{diskspace-quota}' AS name " +
                                " FROM pps_acl_quotas q " +
                                " WHERE q.acl_id = ? AND " +
                                " q.quota_id = " + AclQuota.TYPE_HARD_DISK + " AND q.date_end > CURRENT_TIMESTAMP ");
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportDashboardBandwidthQuota(Context ctx) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT q.used, q.limit, '{monthly-bandwidth}' AS name " +
                                " FROM pps_acl_quotas q " +
                                " WHERE q.acl_id = ? AND " +
                                " q.quota_id = " + AclQuota.TYPE_BANDWIDTH + " AND q.date_end > CURRENT_TIMESTAMP ");
        ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Row getReportScoResume(Context ctx, Id scoId) throws Exception {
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
        String MANAGER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_MANAGER));
        String COST_CENTER_FIELD_VALUE = Long
                .toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_AD_COST_CENTER));

        StringBuilder mainQuery = new StringBuilder("SELECT * FROM (SELECT z.principal_id, "
                + "z.login, "
                + "z.name, "
                + "z.email, "
                + "z.type ");
        // one aggregated column per requested custom field, so each user ends up on a single row
        for (int counter = 0; counter < orderedListOfFieldIds.size(); counter++) {
            mainQuery.append(", MAX(z." + tempColumnName + counter + ") AS " + tempColumnName + counter);
        }
        mainQuery.append(" FROM ( SELECT y.principal_id, "
                + "y.login, "
                + "y.name, "
                + "y.email, "
                + "y.type ");
        int counter = 0;
        // Both loops over customFields.keySet() must see the same key order: the counter given to
        // each CASE column here has to match the MAX(z.<tempColumnName><n>) columns built above
        // and the field_id IN list built below.
        for (Iterator<String> cIter = customFields.keySet().iterator(); cIter.hasNext();) {
            // toNumericId rejects any key that is not a whole number with NumberFormatException,
            // so only digits reach the SQL text that is concatenated here.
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
                // Field 24 is read straight from pps_acl_fields for y.principal_id, so it does not
                // depend on the LEFT OUTER JOIN f. The manager column is filled even when field 24
                // is not among the requested field ids.
                String field24QueryText = "(SELECT value FROM pps_acl_fields af WHERE af.acl_id=y.principal_id AND field_id=24)";
                // ISNULL falls back to the custom field 24 value only when the principal has no
                // parent acl row with a name, so the acl group relationship always wins when both
                // exist.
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
        // af.field_id = 1 sits in the WHERE clause, so this LEFT OUTER JOIN works like an inner
        // join. Principals with no field 1 (email) row are left out of the export.
        mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0 AND af.field_id = 1) y ");
        mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
        mainQuery.append(" FROM pps_acl_fields WITH (NOLOCK) WHERE field_id IN( ");
        // Builds a comma separated list such as "5, 24, 31" from the numeric field ids. An empty
        // customFields map leaves "IN( )", which the database rejects.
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
        mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");
        // "WHERE 1 = 1" lets the Filter built from the request add its own "AND ..." conditions
        // after it.
        mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");
        // The only bound parameter is the account; everything else in this query is built into the
        // text.
        Statement ps = ctx.prepareStatement(mainQuery.toString(), new Filter(req));
        int paramIndex = 0;
        ps.setId(++paramIndex, ctx.getAccount());

        return ps.getRows();
    }

    public static Rows getReportBulkUsers(Context ctx, ActionRequest req) throws Exception {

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
        // The same builder zone is bound twice: first to the backup host subquery, second to the
        // active host filter.
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, ConfigProperty.builderZone);
        return ps.getRows();
    }

    public static Rows getApprovedParticipantsForEvents(Context ctx, String scoIds) throws Exception {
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
        // Placeholder order is VIEW, HOST, MINI_HOST, DENIED, then account. This matches the four
        // slots in the IN list and the p.account_id slot that follows.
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
        // Parameters 1 and 2 are both the sco: one for the inner transcript join and one for the
        // latest transcript lookup. Parameter 3 is the principal.
        ps.setId(1, sco.getId(Sco.ID));
        ps.setId(2, sco.getId(Sco.ID));
        ps.setId(3, principal.getId(Principal.ID));
        return ps.getRows();
    }

    /**
     * Parses and reprints the id, so " 007 " becomes "7". Input that is not numeric throws
     * NumberFormatException, and a null id throws NullPointerException.
     */
    private static String toNumericId(String id) {
        return Long.toString(Long.parseLong(id.trim()));
    }

    /**
     * Splits on commas and normalises each part. For example, "12, 34" becomes "12, 34", while
     * "12,,34" throws on the empty part.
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

}
