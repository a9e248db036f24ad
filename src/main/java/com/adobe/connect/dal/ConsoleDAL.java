/*
 * Runs the fixed queries behind console settings: a feature reset for one account, the time-zone
 * list, the directory-service branch settings stored in PPS_CONFIG, and lookups and updates on
 * scos and data hosts. Each method prepares one statement on the caller's Context and returns
 * rows, a single row or value, or runs an update; no state is kept between calls. Branch settings
 * come in group and user families, each with DN, filter and subtree-search entries sharing a name
 * prefix, so the count, list and delete methods depend on the same LIKE patterns.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsoleDAL {
    private static final Logger logger = LogManager.getLogger(ConsoleDAL.class);

    /**
     * Deletes every feature row of account 7 whose feature id is outside the listed set, so the
     * listed ones stay.
     */
    private static final String RESET_DISABLED_FEATURES =
            "DELETE FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = 7 AND " +
                    "FEATURE_ID NOT IN (46, 47, 52, 53, 54, 59, 74, 162)";
    private static final String GET_SUPPORTED_TIME_ZONESC =
            "SELECT java_id, time_zone_id FROM pps_enum_time_zones";
    /**
     * Ordered by name as text, the same way the filter and subtree-search lists below are ordered.
     */
    private static final String GET_GROUP_BRANCH_DNS =
            "SELECT * FROM PPS_CONFIG " +
                    "WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-dn%' ORDER BY name ASC";
    /**
     * The alias count is the key that the count getters read back.
     */
    private static final String GET_GROUP_BRANCH_DNS_COUNT =
            "SELECT COUNT(*) as 'count' FROM PPS_CONFIG " +
                    "WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-dn%'";
    private static final String GET_USER_BRANCH_DNS =
            "SELECT * FROM PPS_CONFIG " +
                    "WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-dn%' ORDER BY name ASC";
    private static final String GET_USER_BRANCH_COUNT =
            "SELECT COUNT(*) as 'count' FROM PPS_CONFIG " +
                    "WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-dn%'";

    public static void resetDisabledFeatures(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(RESET_DISABLED_FEATURES);
        ps.executeUpdates();
    }

    /**
     * Returns every time zone's java_id together with its time_zone_id.
     */
    public static Rows getSupportedTimeZonesc(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(GET_SUPPORTED_TIME_ZONESC);
        return ps.getRows();
    }

    public static long getGroupBranchDNsCount(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_DNS_COUNT);
        // Reads the single row under the lowercased name of DBRows.ResultType.COUNT, which must
        // match the SQL alias.
        return ps.getRow().getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
    }

    public static Rows getGroupBranchDNs(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_DNS);
        return ps.getRows();
    }

    public static Rows getGroupBranchFilters(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-filter%' ORDER BY name ASC");
        return ps.getRows();
    }

    public static Rows getGroupBranchSubtreeSearches(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-subtree-search%'" +
                        " ORDER BY name ASC");
        return ps.getRows();
    }

    /**
     * The pattern has no dn, filter or subtree-search suffix, so one delete removes all three
     * group families at once; user rows do not match it.
     */
    public static void deleteGroupBranches(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-group-branch%'");
        ps.executeUpdates();
    }

    public static long getUserBranchDNsCount(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(GET_USER_BRANCH_COUNT);
        // Same count read as for groups, over the user-branch DN names.
        return ps.getRow().getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
    }

    public static Rows getUserBranchDNs(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(GET_USER_BRANCH_DNS);
        return ps.getRows();
    }

    public static Rows getUserBranchFilters(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-filter%' ORDER BY name ASC");
        return ps.getRows();
    }

    public static Rows getUserBranchSubtreeSearches(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-subtree-search%'" +
                        " ORDER BY name ASC");
        return ps.getRows();
    }

    /**
     * Removes the user DN, filter and subtree-search rows together; group rows do not match this
     * prefix.
     */
    public static void deleteUserBranches(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM PPS_CONFIG " +
                        "WHERE section = 'main' AND name like 'directory-service-mapping-user-branch%'");
        ps.executeUpdates();
    }

    /**
     * Finds the sco whose url_path equals url, the column updateScoURLPath writes; getRow yields
     * one row.
     */
    public static Row getSeminarLicenseByURL(Context ctx, String url) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.NAME, A.FOLDER_ID " +
                "FROM PPS_SCOS A WHERE URL_PATH = ?");

        ps.setString(1, url);
        return ps.getRow();
    }

    public static Id getShortcutScoByType(Context ctx, String type, String acl) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT SCO_ID " + " FROM PPS_SCO_SHORTCUTS WHERE TYPE = ? AND ACL_ID = ?");
        ps.setLong(1, type);
        ps.setLong(2, acl);
        // The SCO_ID column is read back under the key sco-id.
        return ps.getRow().getId("sco-id");
    }

    /**
     * The constant 1=1 condition selects every row by itself; the Filter is handed to
     * prepareStatement along with the SQL.
     */
    public static Rows listDataHosts(Context ctx, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT HOST_ID, TYPE, NAME, EXTERNAL_NAME, RTMP_SEQUENCE, LICENSE, TICKET, "
                        + "STATUS, ZONE_ID, CONNECTIONS, LOAD_FACTOR, DATE_EXPIRED " +
                        "FROM PPS_ENUM_DATA_HOSTS WHERE 1=1", filter);
        return ps.getRows();
    }

    public static boolean isInMaintenance(Context ctx, Id hostId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT count(*) AS is_maintenance FROM PPS_ENUM_DATA_HOSTS WHERE " +
                        "host_id = ? AND status='M'");
        ps.setId(1, hostId);
        // The count of rows with this id in status M is read as a boolean under is-maintenance,
        // the hyphenated form of the alias.
        return ps.getRow().getBoolean("is-maintenance");
    }

    public static boolean isInTesting(Context ctx, Id hostId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT count(*) AS is_testing FROM PPS_ENUM_DATA_HOSTS WHERE " +
                        "host_id = ? AND status='T'");
        ps.setId(1, hostId);
        // Same check for status T, read under is-testing.
        return ps.getRow().getBoolean("is-testing");
    }

    /**
     * Sets url_path and, in the same update, clears disabled to NULL.
     */
    public static void updateScoURLPath(Context ctx, Id scoId, String path) throws Exception {
        Statement ps = ctx.prepareStatement("UPDATE pps_scos SET "
                + "url_path = ? , disabled = NULL   WHERE sco_id = ?");
        ps.setString(1, path);
        ps.setId(2, scoId);
        ps.executeUpdate();
    }

    public static Row getHostByName(Context ctx, String name) throws Exception {
        // The column list comes from Host's getSelectStar, so the row carries the Host model's
        // columns.
        Statement ps = ctx.prepareStatement(
                "SELECT " + new Host().getSelectStar() + " FROM PPS_ENUM_DATA_HOSTS WHERE "
                        + "name= ? ");
        ps.setString(1, name);
        return ps.getRow();
    }

    public static Row getVCNamedLicenseSco(Context ctx) throws Exception {

        // Looks up the sco of type Sco.TYPE_NAMEVC_LICENSE in account 7, the account
        // resetDisabledFeatures also works on.
        Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.NAME, A.FOLDER_ID " +
                "FROM PPS_SCOS A WHERE TYPE = ? AND ACCOUNT_ID = 7");
        ps.setLong(1, Sco.TYPE_NAMEVC_LICENSE);
        return ps.getRow();

    }

}
