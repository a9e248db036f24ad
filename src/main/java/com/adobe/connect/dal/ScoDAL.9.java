package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static query helpers over the pps_* tables; each binds its ? placeholders in the order they
 * appear in the SQL text. Seminars sit two levels below a '{tree-type-seminars}' tree root: root,
 * then license folder, then seminar. WITH (NOLOCK) is a SQL Server hint that reads without shared
 * locks, so results may include uncommitted rows.
 */
public class ScoDAL {

    public static Rows getAllSeminarsInTimeframe(Context ctx, long accountid,
            Date startdate, Date enddate) throws Exception {
        Rows result = null;
        String fields = " a.sco_id as semid, a.account_id as accountid, a.folder_id as licenseid" + ", a.name, a.url_path"
                        + ", a.date_begin, a.date_end, b.value as expectedload" +
                        ", c.limit as quota ";
        // Eight placeholders covering every way a seminar can overlap the window: wholly inside,
        // straddling the start, straddling the end, or enclosing it. For a window of day 10 to 20,
        // a seminar on days 5 to 12 matches the second clause, and one on days 8 to 25 matches the
        // fourth.
        String datecombinations = " ( a.date_begin >= ? and a."
                + "date_end <= ?) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) ";

        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);

        // The id is concatenated into the SQL below rather than bound, so the placeholder
        // numbering starts with the account id or the first date. If the lookup finds no row, the
        // exception propagates.
        long field_id = 0;
        try {
            Row row = ps1.getRow();
            // Row lookups use the hyphenated form of the column name.
            field_id = row.getLong("field-id");
        } catch (Exception e) {
            throw e;
        }

        if (accountid > 0) {
            // The inner joins to b and c drop any seminar that has no expected-load field row, or
            // whose license folder has no quota row of the given type.
            String sql = "select "
                    + fields
                    + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), " +
                    "pps_acl_quotas c WITH (NOLOCK)" +
                            " where folder_id in "
                    + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
                    + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='"
                    + "{tree-type-seminars}"
                    + "' and s."
                    + "sco_id"
                    + " = t."
                    + "tree_id"
                    + " and "
                    + "account_id"
                    + "=?"
                    + " ) "
                    + " ) "
                    + " and ( "
                    + datecombinations
                    + " ) "
                    + " and disabled is NULL " +
                            " and (b.acl_id=a.sco_id and b.field_id = " + field_id + ")" +
                       " and (c.acl_id = a.folder_id and c.quota_id= " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING + ")";

            Statement ps = ctx.prepareStatement(sql);
            // The account placeholder comes before datecombinations in the SQL text, so it is
            // index 1 and the eight dates are 2 to 9 in clause order.
            ps.setLong(1, accountid);
            ps.setDate(2, startdate);
            ps.setDate(3, enddate);
            ps.setDate(4, startdate);
            ps.setDate(5, startdate);
            ps.setDate(6, enddate);
            ps.setDate(7, enddate);
            ps.setDate(8, startdate);
            ps.setDate(9, enddate);
            result = ps.getRows();
        } else {
            // With no positive account id, seminars from every account's seminar tree are
            // returned.
            String sql = "select "
                    + fields
                    + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), " +
                    "pps_acl_quotas c WITH (NOLOCK)" +
                            " where folder_id in "
                    + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
                    + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='"
                    + "{tree-type-seminars}"
                    + "' and s."
                    + "sco_id = t.tree_id"
                    + " )"
                    + " ) "
                    + " and ( "
                    + datecombinations
                    + " ) "
                    + " and disabled is NULL " +
                            " and (b.acl_id=a.sco_id and b.field_id = " + field_id + ")" +
                       " and (c.acl_id = a.folder_id and c.quota_id=19)";
            Statement ps = ctx.prepareStatement(sql);
            // Same date order as the account branch, shifted down by one because there is no
            // account placeholder.
            ps.setDate(1, startdate);
            ps.setDate(2, enddate);
            ps.setDate(3, startdate);
            ps.setDate(4, startdate);
            ps.setDate(5, enddate);
            ps.setDate(6, enddate);
            ps.setDate(7, startdate);
            ps.setDate(8, enddate);
            result = ps.getRows();
        }
        return result;
    }

    /**
     * Builds nested XML from pre-rendered opening tags and closes each element here. Only licenses
     * listed in accountLicMap are emitted, and only seminars keyed by one of those license ids.
     * Output order follows HashMap iteration, so it is not sorted.
     */
    private static String prepareAllSeminarXML(Map<String, String> accountMap,
            Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> seminarsMap) {
        StringBuilder builder = new StringBuilder();

        Iterator<String> iter = accountMap.keySet().iterator();
        while (iter.hasNext()) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml + "\n");
            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i=0; i<licids.size(); i++) {
                    String licxml = licMap.get(licids.get(i));
                    builder.append(licxml + "\n");
                    List<String> seminars = seminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j=0; j<seminars.size(); j++) {
                            builder.append(seminars.get(j));
                        }
                    }
                    builder.append("</semlicense>\n");
                }
            }
            builder.append("</account>\n");
        }
        return builder.toString();
    }

    public static String getAllAccountSeminarsInTimeframe(Context ctx,
            long accountid, Date startdate, Date enddate) throws Exception {
        String result = null;

        Map<String, String> accountMap = new HashMap<String, String>();

        // Renders the day name, month, day, 12-hour time with AM/PM, then the year, in the
        // context's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
        simpleDateFormat.setTimeZone(ctx.getTimezone());

        /* Get Accounts information */
        String sql = "select "
            + "account_id as accountid" + ", "
            + "name, domain_name as domainname" +
            " from pps_accounts WITH (NOLOCK) where "
                + "account_id=?";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        // getRow throws StatusException.NoData when the account does not exist, as the NoData
        // handlers later in this class rely on.
        Row accountRow = ps.getRow();
        long account_id = accountRow.getLong("accountid");
        String accountxml = "<account " + " actid=\"" + accountRow.getLong("accountid") +
                            "\" " + " name=\"" + accountRow.getString("name") +
                            "\"" + " domain=\"" + accountRow.getString("domainname") +
                            "\" "  + " >";
        // Map keys are decimal strings of the ids, so every lookup must build the key the same
        // way.
        accountMap.put("" + account_id, accountxml);

        Map<String, String> licenseMap = new HashMap<String, String>();
        Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();

        /* Get Licence Information */
        sql = "select s.sco_id as licid"
            + ", s.account_id as acctid"
            + ", s.name, q."
            + "date_begin, q.date_end, q."
            + "limit"
            + " from pps_scos s WITH (NOLOCK), pps_acl_quotas q WITH (NOLOCK) where "
            + "sco_id"
            + " in "
            + " ( select "
            + "sco_id"
            + " from pps_scos WITH (NOLOCK) where folder_id in "
            + " (select "
            + "sco_id"
            + " from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s."
            + "sco_id = t.tree_id and t.name = '{tree-type-seminars}' and "
            + "s.account_id=?" + " )) and s.sco_id=q."
            + "acl_id and q.quota_id="
            + "19 and disabled IS NULL";

        // Selects the license folders directly under the account's seminar roots, along with their
        // quota row and its date range and limit.
        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        Rows licensrows = ps.getRows();
        Iterator<Row> iter = licensrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");
            Date sDate    = row.getDate("date-begin",ctx.getTimezone());
            String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
            Date eDate    = row.getDate("date-end",ctx.getTimezone());
            String endate =  eDate != null ? simpleDateFormat.format(eDate) : "";
            long limit = row.getLong("limit");

            String licxml = "<semlicense "
                            +" licid=\"" + licid
                            + "\" accountid=\"" + acctid
                            + "\" name=\"" + licname
                            + "\" startdate=\"" + (stdate != null ? stdate : "")
                            + "\" enddate=\"" + (endate != null ? endate : "")
                            + "\" limit=\"" + limit + "\" >";
            licenseMap.put("" + licid, licxml);

            // Licenses are grouped by their own account id. prepareAllSeminarXML finds them only
            // under a key present in accountMap.
            List<String> licensids = accountlicMap.get("" + acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add("" + licid);
                accountlicMap.put("" + acctid, licensids);
            } else {
                licensids.add("" + licid);
            }

        }

        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        long field_id = 0;
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {
            // Unlike getAllSeminarsInTimeframe, a failed lookup does not abort. A fixed field id
            // is used instead.
            field_id = 311;
        }

        /* Expected Load from pps_acl_fields*/
        Map<String, String> semLoadMap = new HashMap<String, String>();
        // Only seminars lying wholly inside the window get a load value here. A seminar that
        // merely overlaps the window is still listed below, but without an expected-load
        // attribute.
        sql = " select acl_id as semid, value from pps_acl_fields"
        + " where acl_id in "
        + " (  select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s."
        + "sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id"
        + "=?" + " )) "
        + " and date_begin >=? and date_end <=? )"
        + " and field_id=? ";
        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        ps.setDate(2, startdate);
        ps.setDate(3, enddate);
        ps.setLong(4,field_id);
        Rows aclrows = ps.getRows();
        iter = aclrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            String val = row.getString("value");
            semLoadMap.put("" + semid, val);
        }

        Map<String, List<String>> seminarsMap = new HashMap<String, List<String>>();
        // The second clause is the general overlap test: the seminar begins by the window end and
        // ends at or after the window start. With a window of day 10 to 20, a seminar on days 5 to
        // 12 is included.
        sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end "
        + " from pps_scos WITH (NOLOCK) where folder_id in  "
        + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  )) "
        + " and (( date_begin >= ? "
        + " and date_end <= ? ) "
        + " or ( date_begin <=? and date_end >= ? ))"
        + "and disabled IS NULL";
        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        ps.setDate(2, startdate);
        ps.setDate(3, enddate);
        // Clause order is date_begin <= end, then date_end >= start, so the end date is bound
        // before the start date here.
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        Rows semrows = ps.getRows();
        iter = semrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            long account = row.getLong("account-id");
            String seminarname = row.getString("name");
            long semlicid = row.getLong("semlicid");
            Date sDate    = row.getDate("date-begin",ctx.getTimezone());
            String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
            Date eDate    = row.getDate("date-end",ctx.getTimezone());
            String endate =  eDate != null ? simpleDateFormat.format(eDate) : "";
            String seminarxml = "<seminar "
                                + " semid=\"" + semid
                                + "\" accountid=\"" + account
                                + "\" name=\"" + escapeSeminarName(seminarname)
                                + "\" startdate=\"" + stdate
                                + "\" enddate=\"" + endate
                                + "\"";
            // The expected-load attribute is added only when the load query returned a value for
            // this seminar.
            String load = semLoadMap.get("" + semid);
            if (load != null) {
                seminarxml = seminarxml + " expected-load=\"" + load + "\"";
            }
            seminarxml = seminarxml + " />";
            // String.valueOf(long) and "" + long yield the same key, so this lookup matches the
            // put below.
            List<String> semxmls = seminarsMap.get(String.valueOf(semlicid));
            if (semxmls == null) {
                semxmls = new ArrayList<String>();
                semxmls.add(seminarxml);
                seminarsMap.put("" + semlicid, semxmls);
            }
            else {
                semxmls.add(seminarxml);
            }
        }

        result = prepareAllSeminarXML(accountMap, accountlicMap, licenseMap, seminarsMap);
        return result;
    }

    /**
     * Replaces the four characters ', ", < and > with XML entities and copies everything else
     * unchanged. A null name returns null.
     */
    private static String escapeSeminarName(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; ++strIdx) {
            char ch = str.charAt(strIdx);
            if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true when at least one matching interaction exists for the sco's current version.
     * getRow throws NoData when there is none, which maps to false. Any other exception
     * propagates.
     */
    public static boolean isTrackingEnabled(Context ctx, Id scoId)
    throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * "
                + "FROM pps_scos sco, pps_sco_assets sa,"
                + "pps_asset_interactions ai "
                + "WHERE sco.sco_id=? "
                + "AND sco.sco_id = sa.sco_id"
                + " AND sco.version = sa.version"
                + " AND ai.asset_id = sa.asset_id"
                + " AND sa.asset_type = "
                + "0"
                + " AND ai.interaction_type="
                + "14 ");
        ps.setId(1, scoId);
        try {
            Row row = ps.getRow();
            row.getId(Sco.ID);
            return true;
        } catch (StatusException.NoData e) {
            return false;
        }
    }


    public static String getCampaignId(Context ctx, Id sco)
        throws Exception {

        // Takes the newest response from the current user's transcripts for this sco. Returns an
        // empty string when there is none.
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 td.response " +
                "FROM pps_scos sco, pps_sco_assets sa, " +
                "pps_asset_interactions ai, " +
                "pps_transcript_details td, pps_transcripts t " +
                "WHERE sco.sco_id = sa.sco_id " +
                "AND sco.version = sa.version " +
                "AND sa.asset_id = ai.asset_id " +
                "AND sa.asset_type = 0 " +
                "AND ai.interaction_type=14 " +
                "AND ai.interaction_id =  td.interaction_id " +
                "AND td.transcript_id = t.transcript_id " +
                "AND t.principal_id = ? " +
                "AND sco.sco_id = ? " +
                "ORDER BY td.date_created DESC");
        ps.setId(1, ctx.getUser());
        ps.setId(2, sco);
        try {
            Row row = ps.getRow();
            return row.getString("response");
        } catch (StatusException.NoData e) {
            return "";
        }
    }

    public static Rows getEmailAliases(Context ctx, List<Row> emailAliasGroupList, Filter filter)
            throws Exception {
        // One placeholder per group. For three groups the loop leaves "IN(  ?, ?, ?," and the
        // trailing comma is overwritten with ')'.
        StringBuffer queryString = new StringBuffer(
                "SELECT alias.* FROM pps_email_aliases alias, " +
                "pps_email_alias_groups grp WHERE alias." +
                "disabled IS NULL AND " +
                "alias.group_id = grp.group_id" +
                " AND grp.group_id IN( ");
        for(int i = 0; i < emailAliasGroupList.size(); i++ ) {
            queryString.append(" ?,");
        }
        queryString.setCharAt(queryString.length() - 1, ')');

        Statement ps = ctx.prepareStatement(queryString.toString(),filter);
        // Parameter i+1 matches the i-th placeholder appended above, so list order and bind order
        // must stay in step.
        for(int i = 0; i < emailAliasGroupList.size(); i++ ) {
            Row emailAliasGroupInfo = emailAliasGroupList.get(i);
            ps.setId(i+1, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
        }

        return ps.getRows();
    }

    public static Row getEmailDetail(Context ctx, Id actionId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT d.*, a.* " +
                "FROM pps_email_details d, pps_email_aliases a " +
                "WHERE d.email_alias_id = a.email_alias_id" +
                " AND a.disabled IS NULL AND d.action_id = ?");
        ps.setId(1, actionId);
        return ps.getRow();
    }

    public static Rows getRegistrationQuestionResponses(Context ctx, Id scoId) throws Exception {
        // Counts, for each interaction and response, how many transcripts of the sco in the listed
        // statuses gave that response.
        Statement ps = ctx.prepareStatement("SELECT interaction_id, response, " +
                " COUNT(response) as num_selected" +
                " FROM " +
                "(SELECT ai.interaction_id, " +
                "ti.response, ai.interaction_type " +
                "FROM " +
                " pps_transcripts tr, pps_transcript_details ti, " +
                "pps_asset_interactions ai, pps_sco_assets sa " +
                "WHERE sa.sco_id = ? " +
                "AND sa.asset_id = ai.asset_id " +
                "AND ai.interaction_type IN (? ,?, ?) " +
                "AND tr.sco_id= ? " +
                "AND tr.status IN ('P', 'F', 'C', 'I') " +
                "AND tr.transcript_id = ti.transcript_id " +
                "AND ti.interaction_id = ai.interaction_id " +
        ") t " +
        " GROUP BY interaction_id, response ");
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_TRUE_FALSE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHECKBOX);
        // The sco id is bound twice: once for the asset join and once for the transcript filter.
        ps.setId(++paramIndex, scoId);
        return ps.getRows();
    }

    /**
     * Scans the current session's transcripts whose status is not 'C'. Returns the first sco whose
     * source sco id equals folderId's database id, or null when none matches. Row order is
     * whatever the database returns.
     */
    public static Id getOriginalMeeting(Context ctx, Id folderId)
        throws Exception {
        Id meetingid = null;
        Statement ps = ctx.prepareStatement(
                "select ps.sco_id as scoid, ps.source_sco_id as sourceid " +
                "from pps_scos ps WITH (NOLOCK), pps_transcripts pst WITH (NOLOCK) " +
                " where ps.sco_id= pst.sco_id and " +
                "pst.status!='C" +
                "' and pst.session_id=?");
        ps.setId(1, ctx.getSession());
        Rows rows = ps.getRows();
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Id scoid = row.getId("scoid");
            long sourceid = row.getLong("sourceid");
            if (sourceid == folderId.getDatabaseId()) {
                meetingid = scoid;
                break;
            }
        }
        return meetingid;

    }

    public static Row getEmailAlias(Context ctx, Id groupId, String name, String email)
                throws Exception {

        Statement ps = ctx.prepareStatement("SELECT * FROM " +
                "PPS_EMAIL_ALIASES WHERE group_id = ?  AND " +
                "name = ? AND email = ?");

        int index = 1;
        ps.setId(index++, groupId);
        ps.setString(index++,name);
        ps.setString(index++, email);

        // getRow throws NoData when no alias matches all three values.
        return ps.getRow();
    }

    public static boolean hasReviewTranscript(Context ctx,
            Id sco) throws Exception{
        String sql = "select transcript_id" +
            " from pps_transcripts WITH (NOLOCK) where " +
            "sco_id = ? and " +
            "principal_id = ? and " +
            "status = '"
            + "R" + "'";
        // The wrapped query returns a single row whose boolean column is named by the lower-cased
        // EXISTS result type.
        Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
        ps.setId(1,sco);
        ps.setId(2,ctx.getUser());
        boolean result = ps.getRow().getBoolean(
                DBRows.ResultType.EXISTS.toString().toLowerCase());
        return result;
    }

    public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
        // Finds a '{custom-webapp-banner}' sco in the same account as the given sco. It counts as
        // active while disabled is null or still in the future in UTC.
        Statement ps = ctx.prepareStatement(
            "SELECT TOP 1 s1.* " +
                "FROM pps_scos s1 " +
                "WHERE s1.account_id in " +
                "(SELECT s2.account_id " +
                "FROM pps_scos s2 " +
                "WHERE s2.sco_id=?) " +
                "AND s1.name = '{custom-webapp-banner}' " +
                "AND (s1.disabled is null " +
                "OR s1.disabled > GETUTCDATE())");
        ps.setId(1, sco);
        return ps.getRow();
    }

    public static Rows getAllPossiblePollResponses(Context ctx, ActionRequest req,
            Row eventSco) throws Exception {
        Statement ps = ctx.prepareStatement( "SELECT ai.INTERACTION_ID, " +
            " R.RESPONSE, R.DESCRIPTION" +
            " FROM PPS_ASSET_INTERACTIONS AS ai , "
            + "PPS_SCO_INTERACTIONS as s, PPS_ASSET_RESPONSES AS r" +
            " WHERE  s.sco_id = ? and " +
            "s.INTERACTION_ID = ai.INTERACTION_ID and " +
            "ai.interaction_id = r.interaction_id"
            + " and ai.interaction_type" +
            " in (?,?,?) " , new Filter(req));
        // Bind order follows the placeholders: the sco id, then the three interaction types in the
        // IN list.
        int paramIndex = 0;
        ps.setId (++paramIndex, eventSco.getId(Sco.ID));
        ps.setLong (++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong (++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong (++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }
}
