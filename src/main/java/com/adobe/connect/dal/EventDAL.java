/*
 * Static data-access helpers that read and change event records and the rows around them: scos,
 * ACL entries and tags, assets and their interactions, queued actions, transcripts and social
 * tracking rows. Most methods prepare one SQL statement on the supplied Context, bind its
 * placeholders in the order they appear in the SQL text, and either return the resulting Row or
 * Rows or run the update. The class holds no state besides its logger. Several methods only build
 * SQL text for others: getEventAttendance runs getDurationQuery, and the registered and approved
 * user lookups run getListOfUsersWithSocialQuery, which nests getListOfUsersQuery and its
 * permission list.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclTag;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.SocialTracking;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventDAL {

    /**
     * Written to only by getListOfUsersWithSocialQuery, which logs the composed query at debug
     * level.
     */
    private static final Logger logger = LogManager.getLogger(EventDAL.class);

    /**
     * Lists the non-disabled scos directly inside folder, joined with their ACL preferences. In
     * preview mode every such sco is listed; otherwise only those on which Principal.ID_PUBLIC
     * holds the AclEntry.REGISTER permission are listed.
     */
    public static Rows listRegisterableScos(Context ctx, Id folder, boolean previewMode, Filter filter) throws Exception {
        // event_info and java_id come from correlated subqueries, so a sco with no matching field
        // or time zone row still appears, with null in that column. is_folder is 1 when type is -1
        // or -3 and 0 for any other type.
        Statement ps = ctx.prepareStatement("SELECT sco_id, source_sco_id, s.name, folder_id, description, type, "
                + "icon, display_seq, date_begin, date_end, url_path, ap.time_zone_id, date_modified, "
                + "(date_end - date_begin) AS duration, "
                + "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder,"
                + "(SELECT value "
                + " FROM pps_acl_fields "
                + " WHERE acl_id = s.sco_id "
                + "    AND field_id=? "
                + ") AS event_info, "
                + "(SELECT java_id "
                + " FROM pps_enum_time_zones tz "
                + " WHERE ap.time_zone_id = tz.time_zone_id) AS java_id "

                + "FROM pps_scos s, pps_acl_preferences ap "
                + (previewMode ? "" : "     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ")
                + "WHERE s.folder_id = ? "
                + "    AND s.sco_id = ap.acl_id "
                + (previewMode ? "" : "    AND s.sco_id = a.acl_id "
                + "    AND a.principal_id = ? "
                + "    AND permission_id = ? ")
                + "AND disabled IS NULL ", filter);

        // Placeholder 1 sits in the SELECT list and placeholder 2 in the WHERE clause.
        // Placeholders 3 and 4 exist in the SQL only when the ACL join was added, which is why
        // they are bound only outside preview mode.
        ps.setLong(1, FieldName.AF_EVENT_INFO);
        ps.setId(2, folder);
        if (!previewMode) {
            ps.setLong(3, Principal.ID_PUBLIC);
            ps.setLong(4, AclEntry.REGISTER);
        }
        return (ps.getRows());
    }

    /**
     * Short form with no principal and no locale, so the result has no response column and uses
     * the default getRows.
     */
    public static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco, Filter filter) throws Exception {
        return getAssetInteractionsForSco(ctx, accountId, sco, null, filter, null);
    }

    /**
     * When principal is given, an extra response column is added. It holds the most recent
     * transcript-detail response of that principal, picked by date_created descending with TOP 1.
     * The response may belong to the interaction itself or, when the interaction has a
     * source_interaction_id, to that source interaction.
     */
    public static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco, Id principal, Filter filter, String locale) throws Exception {
        String responseQuery = principal != null ? ", (SELECT top 1 tdres.response "
                + " FROM pps_asset_interactions aires, pps_transcript_details tdres, pps_transcripts trres "
                + " where ( ai.source_interaction_id = tdres.interaction_id "
                + "OR ( tdres.interaction_id = ai.interaction_id AND ai.source_interaction_id IS NULL)) "
                + "AND tdres.transcript_id = trres.transcript_id "
                + "AND trres.principal_id = ? "
                + " order by tdres.date_created "
                + " DESC ) AS  response "
                : "";

        // The s.version = sa.version join limits the result to interactions of the output asset
        // belonging to the sco's current version.
        Statement ps = ctx.prepareStatement(
                "SELECT ai.interaction_id, ai.interaction_type,  ai.display_seq, ai.description, ai.is_required, ai.input_data_type, ai.default_value"
                + responseQuery
                + " FROM pps_asset_interactions ai , pps_assets a, pps_sco_assets sa, pps_scos s"
                + " WHERE a.asset_id = sa.asset_id "
                + " AND sa.sco_id = ? AND sa.asset_type = ?"
                + " AND s.sco_id = sa.sco_id"
                + " AND s.version = sa.version"
                + " AND a.asset_id = ai.asset_id",
                filter);
        // The response subquery's placeholder comes before the WHERE placeholders in the SQL text,
        // so the principal must be bound first. With a principal the sco is bound to index 2;
        // without one it is bound to index 1.
        int paramIndex = 1;

        if (principal != null) {
            ps.setId(paramIndex++, principal);
        }

        ps.setId(paramIndex++, sco);
        ps.setLong(paramIndex++, ScoAsset.TYPE_OUTPUT);
        if (locale == null) {
            return ps.getRows();
        }
        return ps.getRows(locale);
    }

    /**
     * Returns true only when a sco row exists and its type equals 16. A missing sco is reported by
     * getRow as StatusException.NoData, which is turned into false.
     */
    public static boolean isEvent(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT * FROM pps_scos WHERE sco_id = ? ");
        ps.setId(1, sco);
        try {
            long type = ps.getRow().getLong(Sco.TYPE);
            return type == 16L;
        } catch (StatusException.NoData nd) {
            return false;
        }

    }

    /**
     * Finds a non-disabled event-type sco whose source_sco_id is the given content sco. TOP 1
     * without ORDER BY means any one of several matches may be returned. Null is returned when
     * there is none.
     */
    public static Id getEventFromContent(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 sco_id FROM pps_scos WHERE source_sco_id = ? "
                + "    AND type = ? AND DISABLED IS NULL");
        ps.setId(1, sco);
        ps.setLong(2, Sco.TYPE_EVENT);
        try {
            return ps.getRow().getId(Sco.ID);
        } catch (StatusException.NoData nd) {
            return null;
        }

    }

    /**
     * Inverse of getEventFromContent: returns the source_sco_id of a sco whose type is 16. NoData
     * is not caught here, so a missing sco or one of another type makes the exception reach the
     * caller.
     */
    public static Id getEventContent(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 source_sco_id FROM pps_scos WHERE sco_id = ? "
                + "    AND type = 16 ");
        ps.setId(1, sco);

        return ps.getRow().getId(Sco.SOURCE_ID);

    }

    /**
     * Takes one non-disabled sco that has this sco as its source and reports whether its type is
     * 16. When several scos share the source, only the row the database returns first is checked.
     * No row gives false.
     */
    public static boolean isEventContent(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT top 1 sco_id, type FROM pps_scos WHERE source_sco_id = ? "
                + " AND disabled IS NULL");
        ps.setId(1, sco);
        try {
            long type = ps.getRow().getLong(Sco.TYPE);
            return type == 16L;
        } catch (StatusException.NoData nd) {
            return false;
        }

    }

    /**
     * Returns the asset row of the given asset type for the sco's current version, joined through
     * pps_sco_assets. The account_id column comes from the sco.
     */
    public static Row getAsset(Context ctx, Id sco, String type) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, "
                + "a.date_end, a.asset_info_bitset, s.account_id "
                + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
                + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = ? AND s.sco_id = sa.sco_id "
                + " AND s.version = sa.version ");

        ps.setId(1, sco);
        ps.setLong(2, type);
        return ps.getRow();
    }

    /**
     * Builds the event catalog query from optional filters. Each non-null or non-empty argument
     * adds one AND condition, and the placeholder values are bound afterwards in the same order
     * the conditions were concatenated. Events must belong to accountId, carry the event icon, not
     * be cancelled, and not be disabled.
     */
    public static Rows getEventList(Context ctx, Id accountId, String eventIds[], String tags[], Id subTag,
            String tagOperator, Id folderId, Date beginDate, Date endDate, boolean getUnpublished, boolean showPrivate,
            boolean includeRemoteCQEvents, Filter filter) throws Exception {

        // An empty array is treated like null, so no id or tag condition is added for it.
        boolean includeEventIds = (eventIds != null && eventIds.length > 0);
        boolean includeTags = (tags != null && tags.length > 0);
        String eventIdsList = "";
        // The id and tag lists are placed straight into IN clauses as text rather than bound as
        // placeholders, so they add no parameter indexes.
        if (includeEventIds) {
            eventIdsList = DBUtilityQueries.arrayToCsvString(eventIds, EventDetail.EVENT_ID);
        }
        String tagList = "";
        if (includeTags) {
            tagList = DBUtilityQueries.arrayToCsvString(tags, AclTag.TAG_ID);
        }

        // Build the date filter from beginDate and endDate
        String dateFilter = "";
        // Holds the values for the placeholders in dateFilter, in the order they occur there. It
        // stays empty for the conditions that use getutcdate() only or that use 1=2.
        Date[] dateFilterBindValue = {};
        Date now = new Date();
        // Example: beginDate yesterday and endDate next week takes the "before now / after now"
        // branch and keeps events with date_end after yesterday and date_begin before next week.
        // The same condition is used when both dates are in the future. When neither branch
        // matches, for example when a date equals now to the millisecond, dateFilter stays empty
        // and no date condition is applied.
        if (beginDate == null && endDate == null) {
            //filter all that have end date BEFORE now
            dateFilter = " AND s.date_end > getutcdate() ";
        } else if (beginDate == null && endDate != null && endDate.after(now)) {
            //Filter end date Is AFTER now, include all thats date_begin Is before the end_date
            dateFilter = " AND s.date_begin < ? AND s.date_end > getutcdate() ";
            dateFilterBindValue = new Date[]{endDate};
        } else if (beginDate == null && endDate != null && endDate.before(now)) {
            //return empty RecordSet
            dateFilter = " AND 1=2";
            dateFilterBindValue = new Date[]{};
        } else if (beginDate != null && endDate == null) {
            //Keep all that end after beginDate
            dateFilter = " AND s.date_end > ? ";
            dateFilterBindValue = new Date[]{beginDate};
        } else if (beginDate != null && endDate != null && beginDate.after(now) && endDate.before(now)) {
            //beginDate is AFTER now AND endDate IS BEFORE now
            dateFilter = " AND 1=2";
            dateFilterBindValue = new Date[]{};
        } else if (beginDate != null && endDate != null && beginDate.before(now) && endDate.after(now)) {
            //beginDate occurs BEFORE the now AND endDate is AFTER the now
            dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
            dateFilterBindValue = new Date[]{beginDate, endDate};
        } else if (beginDate != null && endDate != null && beginDate.before(now) && endDate.before(now)) {
            //return empty recordset
            dateFilter = " AND 1=2";
            dateFilterBindValue = new Date[]{};
        } else if (beginDate != null && endDate != null && beginDate.after(now) && endDate.after(now)) {
            //Filter all that have date_end BEFORE the beginDate or date_begin AFTER the endDate
            dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
            dateFilterBindValue = new Date[]{beginDate, endDate};
        }
        // Unless unpublished events are requested, only events on which Principal.ID_PUBLIC holds
        // AclEntry.REGISTER are kept. This adds two placeholders right after the fixed WHERE
        // placeholders.
        String getUnpublishedFilter = (!getUnpublished) ? "AND s.sco_id IN (SELECT acl_id from pps_acl_entries WHERE principal_id = ? AND permission_id = ?)" : "";
        String remoteCQEventFilter = "";
        if (!includeRemoteCQEvents) {
            remoteCQEventFilter = " AND ed.remote_cq_template = 0 ";
        }
        String eventIdsFilter = "";
        if (includeEventIds) {
            eventIdsFilter = " AND s.sco_id IN (" + eventIdsList + ")";
        }
        String folderIdFilter = "";
        if (folderId != null) {
            folderIdFilter = " AND s.folder_id = ?";
        }
        String tagsFilter = "";
        if (includeTags) {
            // tagOperator is read only when tags are given and must then be non-null. A value
            // other than all, any or none adds no tag condition.
            if (tagOperator.equals("all")) {
                // "all" keeps events that have every listed tag: with tags {5, 7}, an event tagged
                // 5, 7 and 9 has two matching rows and count 2 = tags.length, while an event
                // tagged only 5 has count 1 and is dropped. A repeated id in tags still matches
                // once in the IN list but counts twice in tags.length.
                tagsFilter = " AND s.sco_id IN (SELECT acl_id from (SELECT * from PPS_ACL_TAGS WHERE tag_id IN (" + tagList + ")) f "
                        + " GROUP BY f.acl_id "
                        + " having count(f.tag_id) = " + tags.length + ") ";
            } else if (tagOperator.equals("any")) {
                tagsFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS WHERE tag_id IN (" + tagList + " ) group by acl_id  ) ";
            } else if (tagOperator.equals("none")) {
                tagsFilter = " AND s.sco_id NOT IN (SELECT DISTINCT acl_id from PPS_ACL_TAGS WHERE tag_id IN (" + tagList + " ) ) ";
            }

        }
        String subTagFilter = "";
        if (subTag != null) {
            subTagFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS WHERE tag_id = ? ) ";
        }
        // When showPrivate is false, only events marked show_in_catalog = 1 are kept.
        String catalogListingFilter = (showPrivate == false) ? " AND ed.show_in_catalog = 1 " : "";

        // The two '/_a' + ? image paths take the account id as placeholders 1 and 2. tp resolves
        // the event template: an enabled template gives its own path, a disabled one gives the
        // configured default path, and an event whose template field has no matching template
        // gives the configured migrated path.
        String selectQuery
                = "SELECT ap.lang, s.sco_id, s.source_sco_id, s.name, s.folder_id, s.description, "
                + "s.type, s.icon, s.display_seq, s.url_path,"
                + "s.date_begin, s.date_end, s.date_created, s.date_modified, (date_end - date_begin) AS duration, "
                + " ed.event_category, ed.event_status, "
                // Path of the logo image
                + "CASE WHEN ed.event_listing IS NOT NULL THEN '/_a' + ? + s.url_path + 'event/' + ed.event_listing END "
                + "AS  event_logo, "
                // Alternate text for the logo image
                + "CASE WHEN ed.event_listing IS NOT NULL AND ed.event_listing_alt_text IS NOT NULL THEN + ed.event_listing_alt_text END "
                + "AS  event_logo_alt_text, "
                // Path of the banner large image
                + "CASE WHEN ed.event_banner_large IS NOT NULL THEN '/_a' + ? + s.url_path + 'event/' + ed.event_banner_large END AS "
                // Alternate text for banner image
                + "event_banner_large, CASE WHEN ed.event_banner_large IS NOT NULL AND ed.event_banner_large_alt_text IS NOT NULL THEN "
                + "ed.event_banner_large_alt_text END AS event_banner_large_alt_text, "
                + "tei.event_info, "
                + "CASE WHEN tp.path IS NOT NULL AND tp.disabled IS NULL THEN tp.path "
                + "WHEN tp.path IS NOT NULL AND tp.disabled IS NOT NULL THEN '" + ConfigProperty.cqServerSystemDefaultEventsTemplateLocation + "' "
                + "WHEN tp.path IS NULL THEN '" + ConfigProperty.cqServerMigratedEventsTemplateLocation + "' END AS event_template_path, "
                + "time_zone.java_id FROM pps_scos s "
                + "JOIN pps_acl_preferences ap ON ap.acl_id=s.sco_id "
                + "JOIN pps_event_details ed ON s.sco_id=ed.event_id "
                + "OUTER APPLY (SELECT value AS event_info FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = ?) AS tei "
                + "OUTER APPLY (SELECT java_id FROM pps_enum_time_zones tz WHERE ap.time_zone_id = tz.time_zone_id) AS time_zone "
                + "OUTER APPLY (SELECT cqt.path, cqt.disabled "
                + "                FROM pps_acl_fields af "
                + "                LEFT JOIN pps_cq_templates cqt ON af.value=cqt.template_id WHERE acl_id = s.sco_id AND af.field_id=?) tp "
                + "WHERE s.account_id = ? AND s.icon = ? AND ed.event_status <> ? AND s.disabled IS NULL "
                + getUnpublishedFilter
                + remoteCQEventFilter
                + eventIdsFilter
                + tagsFilter
                + subTagFilter
                + catalogListingFilter
                + folderIdFilter
                + dateFilter;

        // Wrapping the query in a derived table turns computed columns such as duration,
        // event_logo and event_template_path into ordinary columns of t. The trailing where 1=1
        // makes the outer query end in a WHERE clause.
        Statement ps = ctx.prepareStatement("select * from ( " + selectQuery + ") t where 1=1", filter);
        // The first seven bindings follow the fixed placeholders in order: two logo account ids,
        // the event info field, the template field, then account, icon and cancelled status in the
        // WHERE clause. The optional ones that follow must keep the order in which their filters
        // were appended: unpublished, subTag, folder, dates.
        int paramIndex = 1;
        ps.setId(paramIndex++, accountId);
        ps.setId(paramIndex++, accountId);
        ps.setLong(paramIndex++, FieldName.AF_EVENT_INFO);
        ps.setLong(paramIndex++, FieldName.AF_CQ_EVENT_TEMPLATE);
        ps.setId(paramIndex++, accountId);
        ps.setLong(paramIndex++, Sco.ICON_EVENT);
        ps.setLong(paramIndex++, EventDetail.EVENT_STATUS_CANCELLED);

        if (!getUnpublished) {
            ps.setLong(paramIndex++, Principal.ID_PUBLIC);
            ps.setLong(paramIndex++, AclEntry.REGISTER);
        }

        if (subTag != null) {
            ps.setId(paramIndex++, subTag);

        }
        if (folderId != null) {
            ps.setId(paramIndex++, folderId);
        }
        for (Date date : dateFilterBindValue) {
            ps.setDate(paramIndex++, date);
        }

        return ps.getRows();
    }

    /**
     * Moves this event's notify actions from status 'B' to 'N'. It is the counterpart of
     * cancelEventNotifications, but every 'B' row becomes 'N', including rows that were 'R' before
     * they were blocked.
     */
    public static void resendBlockedNotifications(Context ctx, Id eventId) throws Exception {
        Statement ps = ctx.prepareStatement("UPDATE pps_actions set status='N' WHERE target_acl_id = ? "
                + "    AND action_type_id = ? "
                + "    AND status='B' ");
        ps.setId(1, eventId);
        ps.setLong(2, Action.TYPE_NOTIFY);
        ps.executeUpdates();
    }

    /**
     * Moves this event's notify actions in status 'N' or 'R' to 'B', leaving actions with template
     * id 21 unchanged.
     */
    public static void cancelEventNotifications(Context ctx, Id eventId) throws Exception {
        Statement ps = ctx.prepareStatement("UPDATE pps_actions set status='B' WHERE target_acl_id = ? "
                + "    AND action_type_id = ? "
                + "    AND status IN ('N', 'R')  AND TEMPLATE_ID NOT IN (21)");
        ps.setId(1, eventId);
        ps.setLong(2, Action.TYPE_NOTIFY);
        ps.executeUpdates();
    }

    /**
     * Repoints every interaction of the sco's output assets to the given asset. The subquery has
     * no version condition, so interactions under the output asset of any version of the sco are
     * moved.
     */
    public static void updateEventVersion(Context ctx, Id sco, Id asset) throws Exception {
        Statement ps = ctx.prepareStatement("UPDATE pps_asset_interactions SET asset_id = ? WHERE asset_id IN "
                + "    (SELECT asset_id "
                + "     FROM pps_sco_assets a "
                + "     WHERE a.sco_id = ? "
                + "         AND a.asset_type = ?)");
        ps.setId(1, asset);
        ps.setId(2, sco);
        ps.setLong(3, ScoAsset.TYPE_OUTPUT);
        ps.executeUpdates();
    }

    /**
     * Principals with positive ids that hold VIEW, MINI_HOST or HOST on the event but are not yet
     * members of the group. Example: entries for 1, 2 and 3 and group members 2 and 4 give 1 and
     * 3.
     */
    public static Rows getNewGroupMembers(Context ctx, Id eventId, Id groupId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT principal_id FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) WHERE acl_id = ? "
                + "    AND permission_id IN (?,?,?) "
                + "    AND principal_id > 0 "
                + "    AND principal_id NOT IN "
                + "    (SELECT principal_id "
                + "     FROM pps_group_members "
                + "     WHERE group_id = ?) ");
        ps.setId(1, eventId);
        ps.setLong(2, AclEntry.VIEW);
        ps.setLong(3, AclEntry.MINI_HOST);
        ps.setLong(4, AclEntry.HOST);
        ps.setId(5, groupId);
        return ps.getRows();
    }

    /**
     * The other half of the comparison in getNewGroupMembers: group members holding none of those
     * permissions on the event. With the same example, the result is 4.
     */
    public static Rows getFormerGroupMembers(Context ctx, Id eventId, Id groupId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT principal_id FROM pps_group_members WHERE group_id = ? "
                + "    AND principal_id NOT IN "
                + "    (SELECT principal_id "
                + "     FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                + "     WHERE acl_id = ? "
                + "         AND permission_id IN (?,?,?)) ");
        ps.setId(1, groupId);
        ps.setId(2, eventId);
        ps.setLong(3, AclEntry.VIEW);
        ps.setLong(4, AclEntry.MINI_HOST);
        ps.setLong(5, AclEntry.HOST);
        return ps.getRows();
    }

    /**
     * domain_name is returned with domainPrefix already joined in front of it by the query.
     */
    public static Row getBasicAccountInfo(Context ctx, Id accountId, String domainPrefix) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT account_id, name, '" + domainPrefix + "' + domain_name as domain_name  "
                + "FROM pps_accounts  WHERE account_id = ? ");
        ps.setId(1, accountId);
        return ps.getRow();
    }

    /**
     * Returns tag id, tag name and the tagged ACL id for each tag link. A null or empty list adds
     * no IN clause, so the query then covers every tagged ACL.
     */
    public static Rows getTagList(Context ctx, List<Long> eventIdList) throws Exception {
        StringBuilder selectTagString = new StringBuilder(" SELECT T.TAG_ID, T.TAG_NAME, AT.ACL_ID AS SCO_ID"
                + " FROM PPS_TAGS T, PPS_ACL_TAGS AT  "
                + "WHERE\tT.TAG_ID =AT.TAG_ID ");
        if (eventIdList != null && eventIdList.size() > 0) {
            // One "?, " is appended per id and the final two characters are then cut. For three
            // ids this gives "?, ?, ?" before the closing parenthesis.
            selectTagString.append(" AND AT.ACL_ID IN  ( ");
            for (int i = 0; i < eventIdList.size(); i++) {
                selectTagString.append("?, ");
            }
            selectTagString.delete(selectTagString.length() - 2, selectTagString.length());
            selectTagString.append(" ) ");
        }
        Statement ps = ctx.prepareStatement(selectTagString.toString());
        // Starts at 0 and is incremented before each bind, so the ids take the 1-based indexes in
        // list order.
        int paramIndex = 0;
        if (eventIdList != null && eventIdList.size() > 0) {
            for (long eventId : eventIdList) {
                paramIndex++;
                ps.setLong(paramIndex, eventId);

            }
        }
        return ps.getRows();
    }

    /**
     * Returns, for each ACL under the tree with type 10 in the account, the sco one level above it
     * in the ACL rollup, along with that sco's name.
     */
    public static Rows getUserFolder(Context ctx, Id accountId, List<Long> eventIdList, boolean orderByClause, String sortOrder)
            throws Exception {
        // sortOrder is appended to the SQL as text, so it is checked first against asc, desc or
        // empty, ignoring case. The check runs even when orderByClause is false, and a null
        // sortOrder fails at toLowerCase.
        String[] allowedSortDirections = {"asc", "desc", ""};
        if (!ArrayUtils.contains(allowedSortDirections, sortOrder.toLowerCase())) {
            throw new RuntimeException("Invalid sort order");
        }
        StringBuilder selectUserFolderString = new StringBuilder(" SELECT r1.acl_id as acl_id, s.sco_id as owner_sco_id, "
                + "s.name  FROM PPS_SCOS s, PPS_ACL_ROLLUP r1, PPS_ACL_ROLLUP r2, PPS_TREES t  "
                + "WHERE t.type = 10 and t.account_id = ?  "
                + "and r1.parent_acl_id= t.tree_id ");
        if (eventIdList != null && eventIdList.size() > 0) {
            selectUserFolderString.append(" and r1.acl_id in ( ");
            for (int i = 0; i < eventIdList.size(); i++) {
                selectUserFolderString.append("?, ");
            }
            selectUserFolderString.delete(selectUserFolderString.length() - 2, selectUserFolderString.length());
            selectUserFolderString.append(" ) ");
        }
        // For each r1 row, r2 is the rollup row of the same ACL at one depth less, and its
        // parent_acl_id names the owning sco s.
        selectUserFolderString.append(" and r2.acl_id = r1.acl_id and r2.depth = r1.depth-1  and s.sco_id = r2.parent_acl_id "
                + (orderByClause ? ("order by owner_sco_id " + sortOrder) : ""));
        Statement ps = ctx.prepareStatement(selectUserFolderString.toString());
        int paramIndex = 0;
        // The account id fills the single placeholder that comes before the optional id list, so
        // it takes index 1 and the ids start at 2.
        ps.setId(++paramIndex, accountId);
        if (eventIdList != null && eventIdList.size() > 0) {
            for (long eventId : eventIdList) {
                paramIndex++;
                ps.setLong(paramIndex, eventId);

            }
        }
        return ps.getRows();
    }

    /**
     * The template condition and its placeholder are added only when tmplateType is non-null, so
     * index 2 exists only then.
     */
    public static Rows getActionByTargetAcl(Context ctx, Id targetAclId, String tmplateType) throws Exception {
        Statement ps = ctx.prepareStatement(" SELECT * FROM PPS_ACTIONS WHERE  TARGET_ACL_ID = ? "
                + (tmplateType == null ? "" : " AND TEMPLATE_ID = ?"));
        ps.setId(1, targetAclId);
        if (tmplateType != null) {
            ps.setLong(2, tmplateType);
        }
        return ps.getRows();
    }

    /**
     * The sco argument is bound to t.principal_id. The query returns each non-disabled sco in the
     * account whose source content has a transcript by that principal, created after the sco
     * itself and in one of the statuses P, F, C or I.
     */
    public static Rows getEventsAttendance(Context ctx, Id sco, Id account) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT DISTINCT sco.*, t.principal_id "
                + "FROM pps_scos sco, pps_transcripts t "
                + "WHERE t.principal_id = ? "
                + "AND t.sco_id = sco.source_sco_id "
                + "AND t.date_created > sco.date_created "
                + "AND t.status IN ('P', 'F', 'C', 'I') "
                + "AND sco.disabled IS NULL "
                + "AND sco.account_id=?");
        ps.setId(1, sco);
        ps.setId(2, account);
        return ps.getRows();
    }

    // Attendance durations per principal for the event
    public static Rows getEventAttendance(Context ctx, String eventid) throws Exception {
        // No filter is applied to this prepared statement.
        Statement ps = ctx.prepareStatement(getDurationQuery(eventid), null);
        return ps.getRows();
    }

    /**
     * scoId is parsed with Long.parseLong before it is inlined, so non-numeric input throws
     * NumberFormatException and only a number reaches the SQL. With onlyPrincipal, one row per
     * principal with login and name is returned. Otherwise each row gives the first entry time,
     * the last exit time and the summed seconds.
     */
    public static String getDurationQuery(String scoId, boolean onlyPrincipal) {
        StringBuffer columnsBuf = new StringBuffer(" x.PRINCIPAL_ID, "), innerColumnsBuf = new StringBuffer("       content_tr.principal_id, ");
        StringBuffer groupByBuf = new StringBuffer(" x.PRINCIPAL_ID");

        if (onlyPrincipal) {
            columnsBuf.append("x.login, x.name AS principal_name ");
            innerColumnsBuf.append("       p.login, p.name ");
            groupByBuf.append(", x.login, x.name");
        } else {
            columnsBuf.append("MIN(x.DATE_CREATED) AS first_in, ");
            columnsBuf.append("MAX(COALESCE(x.date_closed, x.date_end)) AS last_out, ");
            // A content transcript with no date_closed is counted up to the event's date_end.
            // Example: sessions 10:00–10:30 and 11:00–open, with date_end 11:15, give 1800 + 900 =
            // 2700 seconds, first_in 10:00 and last_out 11:15. Each DATEDIFF is cast to bigint
            // before SUM so that large totals do not overflow int.
            columnsBuf.append("SUM(CAST(DATEDIFF(ss, x.date_created, COALESCE(x.date_closed, x.date_end)) AS bigint)) as duration ");
            innerColumnsBuf.append("       content_tr.date_created, content_tr.date_closed, s.date_end ");
        }

        String query
                = "SELECT" + columnsBuf.toString()
                + "FROM   ("
                + "     SELECT distinct " + innerColumnsBuf.toString()
                + "     FROM PPS_SCOS AS s ,PPS_TRANSCRIPTS AS event_tr , PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS content_tr "
                + "     WHERE(s.SCO_ID = " + Long.parseLong(scoId) + ")"
                + "        and s.SCO_ID = event_tr.SCO_ID"
                + "        and s.SOURCE_SCO_ID = content_tr.SCO_ID"
                + "        and (content_tr.STATUS IN ('P', 'F', 'C', 'I'))"
                + "        and event_tr.PRINCIPAL_ID = p.PRINCIPAL_ID"
                + "        and content_tr.PRINCIPAL_ID IS NOT NULL"
                + "        and event_tr.PRINCIPAL_ID IS NOT NULL"
                + "        and ((event_tr.date_closed IS NOT NULL AND event_tr.date_created <= s.date_end and event_tr.date_closed >= s.date_begin)"
                + "            OR (event_tr.date_closed IS NULL AND event_tr.date_created <= s.date_end))"
                + "        and event_tr.TICKET LIKE 'l-%'"
                + "        and content_tr.SESSION_ID = event_tr.SESSION_ID"
                + "   ) x GROUP BY" + groupByBuf.toString();

        return query;
    }

    public static String getDurationQuery(String scoId) {
        return getDurationQuery(scoId, false);
    }

    /**
     * userIdSubQueryStr is placed inside IN as SQL text. Each name comes from the first matching
     * field row, and principals with neither a first nor a last name are left out.
     */
    public static Rows getUsersFirstLastNames(Context ctx, String userIdSubQueryStr) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                + "   p.principal_id,"
                + "    af_first_name.value AS first_name,"
                + "    af_last_name.value AS last_name"
                + " FROM pps_principals p"
                + "    OUTER APPLY (SELECT TOP 1 value FROM pps_acl_fields af WHERE p.principal_id=af.acl_id AND af.field_id=?) af_first_name"
                + "    OUTER APPLY (SELECT TOP 1 value FROM pps_acl_fields af WHERE p.principal_id=af.acl_id AND af.field_id=?) af_last_name"
                + " WHERE p.principal_id IN (" + userIdSubQueryStr
                + ")"
                + "    AND (af_first_name.value IS NOT NULL OR af_last_name.value IS NOT NULL)");
        ps.setLong(1, FieldName.AF_FIRST_NAME);
        ps.setLong(2, FieldName.AF_LAST_NAME);
        return ps.getRows();
    }

    /**
     * Includes invited users. The row limit of the returned Rows is then set to dbMaxRows
     * multiplied by dbMaxRowsUnlimitedRatio.
     */
    public static Rows getApprovedUsers(Context ctx, String scoId) throws Exception {
        Statement ps = ctx.prepareStatement(getListOfUsersWithSocialQuery(scoId, true, false), null);
        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio);
        return rows;
    }

    // get details of registered users
    public static Rows getRegisterdUsers(Context ctx, String scoId) throws Exception {
        // Same query as getApprovedUsers but without invited users and with the default row limit.
        Statement ps = ctx.prepareStatement(getListOfUsersWithSocialQuery(scoId, false, false), null);
        return ps.getRows();
    }

    // Query for the event's users joined with their social tracking source
    public static String getListOfUsersWithSocialQuery(String scoId, boolean includeInvited, boolean idPerLine) throws Exception {
        StringBuilder query = new StringBuilder("SELECT f.PRINCIPAL_ID");
        if (!idPerLine) {
            query.append(", f.NAME, f.LOGIN, f.PERMISSION_ID, nt.idp_source");
        }
        query.append(" FROM (")
                .append(getListOfUsersQuery(scoId, includeInvited, false))
                .append(") AS f LEFT OUTER JOIN PPS_SOCIAL_TRACKING AS nt ON nt.EVENT_ID = f.ACL_ID and nt.PARTICIPANT_ID = f.principal_id");
        if (logger.isDebugEnabled()) {
            logger.debug(query.toString());
        }
        return query.toString();
    }

    // Query for the users holding registration permissions on the event
    public static String getListOfUsersQuery(String scoId, boolean includeInvited, boolean onlyLongField) throws Exception {
        Vector<String> pemsnList = getListOfPermissionsCheckForRegisteredUsers(includeInvited);

        StringBuilder query = new StringBuilder("SELECT p.PRINCIPAL_ID ");
        if (!onlyLongField) {
            query.append(", p.NAME, p.LOGIN, ae.PERMISSION_ID, ae.ACL_ID ");
        }

        query.append("FROM PPS_PRINCIPALS AS p ")
                .append("JOIN pps_users u ON p.principal_id = u.user_id ")
                .append("JOIN pps_group_member_rollup r ON r.principal_id = p.principal_id ")
                .append("JOIN pps_acl_entries ae ON ae.principal_id = r.group_id ")
                .append("WHERE ae.ACL_ID = ").append(Row.parseLong(scoId, "prepared-statement")).append(" AND p.has_children = 0 ")
                .append(" AND p.PRINCIPAL_ID not in ( ").append(Row.parseLong(Principal.ID_PUBLIC, "prepared-statement")).append(" , ").append(Row.parseLong(Principal.ID_LOGGED_IN, "prepared-statement")).append(" ) ")
                .append(" AND permission_id in ( ");

        // The permission list always has at least five entries, so the loop runs and the closing
        // parenthesis is always appended after the last one.
        for (int i = 0; i < pemsnList.size(); i++) {
            query.append(Row.parseLong(pemsnList.get(i), "prepared-statement"));
            if (i != pemsnList.size() - 1) {
                query.append(" , ");
            } else {
                query.append(" ) ");
            }
        }

        return query.toString();
    }

    /**
     * Returns the tracking row for this event and participant, in the way getRow reports a single
     * row.
     */
    public static Row getSocialProfileForEventAndParticipant(Context ctx, Id eventID, Id participantID) throws Exception {
        String sql = "SELECT q.id, q.event_id, q.participant_id, q.idp_source from PPS_SOCIAL_TRACKING q WHERE q.event_id = ? AND q.participant_id = ?";
        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, eventID);
        ps.setId(2, participantID);

        return ps.getRow();
    }

    public static void createTrackingForSocial(Context ctx, SocialTracking social) throws Exception {
        // INSERT ... SELECT ... WHERE NOT EXISTS writes the row only if the event and participant
        // have none yet. Event and participant ids are therefore bound twice, at indexes 2 and 3
        // and again at 5 and 6.
        String sql = "insert into PPS_SOCIAL_TRACKING (id, event_id, participant_id, idp_source) "
                + " select ?, ?, ?, ? where not exists (select * from PPS_SOCIAL_TRACKING where event_id = ? and participant_id = ?)";
        Statement ps = ctx.prepareStatement(sql);
        // New id and values for the tracking row
        ps.setId(1, ctx.getNextId());
        ps.setId(2, social.getId(SocialTracking.EVENT_ID));
        ps.setId(3, social.getId(SocialTracking.PARTICIPATNT_ID));
        ps.setString(4, social.getString(SocialTracking.IDP_SOURCE));

        // Skip the insert when the event and participant already have a row
        ps.setId(5, social.getId(SocialTracking.EVENT_ID));
        ps.setId(6, social.getId(SocialTracking.PARTICIPATNT_ID));
        ps.executeUpdates();
    }

    /**
     * Permissions that count as registered for an event: VIEW, PENDING,
     * DENIED, HOST and MINI_HOST, plus INVITED when includeInvited is set.
     */
    private static Vector<String> getListOfPermissionsCheckForRegisteredUsers(Boolean includeInvited) {

        // includeInvited is a Boolean object that is unboxed by the if below, so it must not be
        // null.
        Vector<String> permissionchecks = new Vector<String>();

        permissionchecks.add(AclEntry.VIEW);
        permissionchecks.add(AclEntry.PENDING);
        permissionchecks.add(AclEntry.DENIED);
        permissionchecks.add(AclEntry.HOST);
        permissionchecks.add(AclEntry.MINI_HOST);
        if (includeInvited) {
            permissionchecks.add(AclEntry.INVITED);
        }
        return permissionchecks;
    }

    /**
     * Duplicate the tags linked to the event
     */
    public static void updateAclTags(Context ctx, Sco duplicateEvent, Id eventId) throws Exception {
        Statement aclTagPs = ctx.prepareStatement("INSERT INTO pps_acl_tags (acl_id, tag_id)  "
                + "select ?  , tag_id from pps_acl_tags where acl_id = ? ");
        // The single INSERT ... SELECT copies every tag row of eventId under the duplicate's id.
        // Calling it again inserts another copy of each row, unless the table rejects them.
        aclTagPs.setId(1, duplicateEvent.getId(Sco.ID));
        aclTagPs.setId(2, eventId);
        aclTagPs.executeUpdates();
    }

    /**
     * Copies the email alias entries of the source action to the duplicate
     * action.
     */
    public static void copyEmailDetails(Context ctx, Action duplicateAction, Id sourceActionId) throws Exception {
        Statement emailDetailsPs = ctx.prepareStatement("INSERT INTO PPS_EMAIL_DETAILS (action_id, "
                + "email_alias_id)  select ?  , email_alias_id from PPS_EMAIL_DETAILS where action_id = ? ");
        // The new action's id is the insert target, and every email alias of sourceActionId is
        // copied under it.
        emailDetailsPs.setId(1, duplicateAction.getId(EmailDetail.ACTION_ID));
        emailDetailsPs.setId(2, sourceActionId);
        emailDetailsPs.executeUpdates();
    }

    /**
     * Lists only direct children of folderId in the current account. With includeSubfolders, child
     * folders are returned next to events, not their contents. The Boolean must not be null.
     */
    public static Rows getEventsByFolder(Context ctx, Id folderId, Boolean includeSubfolders) throws Exception {
        Statement ps = null;
        if (includeSubfolders) {
            String query = "SELECT s.sco_id, s.type, s.name, a.domain_name, s.url_path, s.date_begin, s.date_end "
                    + "FROM PPS_SCOS AS s, PPS_Accounts as a "
                    + "WHERE s.folder_id = ? "
                    + "AND ( s.type = ? OR s.type = ?)"
                    + "AND s.account_id = ? "
                    + "AND s.account_id = a.account_id "
                    + "AND s.disabled IS NULL ";
            ps = ctx.prepareStatement(query);
            ps.setId(1, folderId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_FOLDER);
            ps.setId(4, ctx.getAccount());
        } else {
            String query2 = "SELECT s.sco_id, s.type, s.name, a.domain_name, s.url_path, s.date_begin, s.date_end "
                    + "FROM PPS_SCOS AS s, PPS_Accounts as a "
                    + "WHERE s.folder_id = ? "
                    + "AND s.type = ? "
                    + "AND s.account_id = ? "
                    + "AND s.account_id = a.account_id "
                    + "AND s.disabled IS NULL ";
            ps = ctx.prepareStatement(query2);
            ps.setId(1, folderId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setId(3, ctx.getAccount());
        }
        return ps.getRows();
    }

    public static Rows getEventsBySourceScoId(Context ctx, Id sourceScoId) throws Exception {
        // s.[type] is a bracket-quoted column name. The query returns the ids of the non-disabled
        // event scos in the current account that were made from the given source sco.
        String query = "SELECT s.sco_id "
                + "FROM pps_scos s "
                + "WHERE s.source_sco_id = ? "
                + "AND s.[type] = ? "
                + "AND s.account_id = ? "
                + "AND s.disabled IS NULL ";

        Statement ps = ctx.prepareStatement(query);
        ps.setId(1, sourceScoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, ctx.getAccount());

        return ps.getRows();
    }
}
