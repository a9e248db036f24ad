/*
 * Reads and writes the host tables behind comm and edge servers: which hosts serve a sco, which
 * host a meeting should go to, and how edge servers are registered and refreshed. Each method
 * prepares one statement on the caller's Context and binds its placeholders in order. It then
 * returns rows, one row or a boolean, or returns nothing after an update. Several queries are
 * built by string concatenation, so which placeholders exist depends on the arguments, and the
 * binding code must test the same conditions in the same order. Zone filters for comm hosts come
 * from ConfigProperty.builderZone, while edge queries take the zone from the caller.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Host;

import java.util.Map;

public class CommServerDAL {
    /**
     * Returns the sco's active-host rows except those in status E or F. Those are the statuses
     * getEdgeIds reads as edge assignments.
     */
    public static Rows getActiveHostsForSco(Context ctx, Id sco)
            throws Exception
            {
        Statement ps = ctx.prepareStatement(
                "SELECT h.sco_id, h.host_id, h.status "
                        + "FROM pps_sco_active_hosts h "
                        + "WHERE h.sco_id = ? "
                        + "    AND h.status NOT IN ('E', 'F')");
        ps.setId(1, sco);
        return ps.getRows();
            }

    /**
     * Answers whether the sco has any active-host row whose status is outside S, R, X and Z. The
     * query is wrapped in an EXISTS test, so one row with one boolean column comes back, read
     * under the lowercased name of DBRows.ResultType.EXISTS.
     */
    public static boolean isScoActive(Context ctx, Id sco)
            throws Exception
            {
        String queryText =  "SELECT h.sco_id, h.host_id, h.status "
                +           "FROM pps_sco_active_hosts h "
                +           "WHERE h.sco_id = ? "
                +           "    AND h.status NOT IN ('S', 'R', 'X', 'Z')";

        Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(queryText));
        ps.setId(1, sco);
        return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
            }

    /**
     * Lists asset and host pairs for one version of a sco, joined to the host registry so only
     * unexpired hosts of type 0 or 1 not in status M qualify. An asset counts while its date_end
     * plus assetHostExpiry seconds is still ahead: with 3600, an asset that ended 30 minutes ago
     * is kept and one that ended two hours ago is dropped. The expiry is written into the SQL
     * text, so only sco and version are placeholders.
     */
    public static Rows getAssetHostsForSco(Context ctx, Id sco, long activeVersion, long assetHostExpiry)
            throws Exception
            {
        Statement ps = ctx.prepareStatement(
                  "SELECT sa.asset_id, h.host_id "
                + "FROM pps_sco_assets sa, "
                        + "pps_sco_active_hosts h, "
                        + "pps_assets a, "
                        + "pps_enum_data_hosts e "
                + "WHERE sa.sco_id = ? "
                + "    AND sa.version = ? "
                + "    AND sa.sco_id = h.sco_id "
                + "    AND sa.asset_id = a.asset_id "
                + "    AND a.date_end + ("+assetHostExpiry+") UNITS SECOND > CURRENT_TIMESTAMP "
                + "    AND h.host_id = e.host_id "
                + "    AND e.date_expired > CURRENT_TIMESTAMP "
                + "    AND e.type IN (0,1) "
                + "    AND e.status <> 'M' "
                + "ORDER BY h.status asc ");

        ps.setId(1, sco);
        ps.setLong(2, activeVersion);
        return ps.getRows();
            }

    public static Rows getActiveTicketCounts(Context ctx, boolean useCurrentTranscripts)
            throws Exception
            {
        Statement ps = ctx.prepareStatement(
                      "SELECT x.account_id, x.sco_id, x.total_count, x.total_mobile_count, "
                    +                       "CASE "
                    +                           "WHEN t.type in (4,6) THEN 3 "
                    +                           "WHEN  t.type in (1,8) then 19 "
                    +                           "WHEN t.type = 11 then 18 "
                    +                           "ELSE -1000 END AS icon "
                    +       "FROM ("

                    +       "SELECT DISTINCT s.account_id, s.sco_id, ISNULL(total_count, 0) total_count, ISNULL(total_mobile_count,0) total_mobile_count "
                    +           "FROM pps_enum_data_hosts e "
                    +               "JOIN pps_sco_active_hosts hosts ON hosts.host_id=e.host_id "
                    +               "JOIN pps_scos s ON hosts.sco_id=s.sco_id "
                    +               "JOIN pps_sco_assets sa ON s.sco_id=sa.sco_id "
                    +               "LEFT JOIN "
                    +                   "(SELECT asset_id, count(*) total_count "
                    +                       (useCurrentTranscripts ? "FROM pps_current_transcripts t " : "FROM pps_transcripts t ")
                    +                   "WHERE t.status='I' " +
                                        "GROUP BY ASSET_ID ) AS total_count ON total_count.asset_id=sa.asset_id "
                    +               "LEFT JOIN " +
                                        "(SELECT asset_id, count(*) total_mobile_count "
                    +                       (useCurrentTranscripts ? "FROM pps_current_transcripts t, " : "FROM pps_transcripts t, " )
                    +                    "pps_user_sessions s " +
                                         "WHERE t.status='I' AND t.session_id = s.session_id " +
                                            "AND s.is_mobile = '1' " +
                                        "GROUP BY ASSET_ID ) AS total_mobile_count ON total_mobile_count.asset_id=sa.asset_id "
                    +           "WHERE hosts.status = 'A' "
                    +               "AND e.zone_id = ? "
                    +               "AND sa.asset_id = " +
                                    "(SELECT TOP 1 asset_id " +
                                    "                   FROM pps_sco_assets sa2 " +
                                    "                   WHERE sa2.sco_id=s.sco_id " +
                                    "                   ORDER BY version desc) "
                    +       ")x, pps_acl_rollup ar, pps_trees t where ar.acl_id=x.sco_id and ar.parent_acl_id=t.tree_id"
                    );
        // The zone is the only placeholder. useCurrentTranscripts only swaps the table name in
        // both count subqueries, so it changes no binding.
        ps.setLong(1, ConfigProperty.builderZone);
        return (ps.getRows());
            }

    /* picks the comm server with the fewest meetings, excluding the primary host (and its pool) when one is given */
    public static Row getOptimalCommServer(Context ctx, Row primaryHost,
            boolean isSeminarWithDedicatedServer) throws Exception {
        // Both ids stay null without a primary host. Each non-null id adds an exclusion clause
        // below, and the pool exclusion also needs app_server_pooling to be on.
        Id primaryId = null;
        Id primaryPoolId = null;
        if (primaryHost != null) {
            primaryId = primaryHost.getId(Host.ID);
            primaryPoolId = primaryHost.getId(Host.POOL_ID);
        }
        // Hosts are ranked by meeting_count, the number of their active-host rows in the bound
        // status. TOP 1 with ascending order gives the least loaded host, or no row when none
        // qualifies. The designated-function value comes from Host.ENUM_DESIGNATED_FUNCTION and is
        // pasted into the SQL rather than bound: seminar servers need the webinar value, and all
        // others exclude it.
        Statement ps = ctx.prepareStatement("SELECT top 1 h.host_id, h.pool_id, h.name, "
                + "h.external_name, h.ticket, "
                + "    (SELECT count(*) "
                + "     FROM pps_sco_active_hosts a WITH (NOLOCK) "
                + "     WHERE a.host_id = h.host_id "
                + "        AND status = ?) as meeting_count "
                + "FROM pps_enum_data_hosts h WITH (NOLOCK) "
                + "WHERE h.date_expired > CURRENT_TIMESTAMP "
                + ((primaryId == null) ? "" : " AND h.host_id <> ? ")
                + ((primaryPoolId != null && ConfigProperty.app_server_pooling) ? " AND h.pool_id <> ? " : "")
                + "    AND h.zone_id = ? "
                + "    AND h.external_name IS NOT NULL "
                + "    AND h.status <> 'M' "
                + "    AND h.type IN (0,1) "
                + (isSeminarWithDedicatedServer ? "    AND h.designated_function = "
                        + Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR)
                        : "    AND h.designated_function <> "
                        + Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR))
                + "    ORDER BY meeting_count asc ");

        // Binding order mirrors the SQL: the status for meeting_count, then the host and pool
        // exclusions when present, then the zone. Without a primary host, A and the zone fill
        // positions 1 and 2. With a pooled primary and pooling on, B, the host id, the pool id and
        // the zone fill positions 1 to 4, so load is then counted over status B rows.
        int index = 1;
        if (primaryHost == null) {
            ps.setString(index++, "A");
        } else {
            ps.setString(index++, "B");
            ps.setId(index++, primaryId);
            if (primaryPoolId != null && ConfigProperty.app_server_pooling) {
                ps.setId(index++, primaryPoolId);
            }
        }
        ps.setLong(index++, ConfigProperty.builderZone);
        return ps.getRow();
    }

    /**
     * Chooses a host the same way as the overload above, but the function filter depends on
     * enableDesignatedServers. When it is on, hosts with the requested function qualify, plus
     * generic hosts unless webinar was asked for. A non-webinar function F gives IN (F's value,
     * generic's value), and webinar gives IN (webinar's value). When it is off, only the webinar
     * split of the other overload applies. designatedFunction must be non-null, since equals is
     * called on it.
     */
    public static Row getOptimalCommServer(Context ctx, Row primaryHost, String designatedFunction)
            throws Exception {
        Id primaryId = null;
        Id primaryPoolId = null;
        if (primaryHost != null) {
            primaryId = primaryHost.getId(Host.ID);
            primaryPoolId = primaryHost.getId(Host.POOL_ID);
        }
        Statement ps = ctx.prepareStatement("SELECT top 1 h.host_id, h.pool_id, h.name, "
                + "h.external_name, h.ticket, " + "    (SELECT count(*) "
                + "     FROM pps_sco_active_hosts a WITH (NOLOCK) "
                + "     WHERE a.host_id = h.host_id "
                + "        AND status = ?) as meeting_count "
                + "FROM pps_enum_data_hosts h WITH (NOLOCK) "
                + "WHERE h.date_expired > CURRENT_TIMESTAMP "
                + ((primaryId == null) ? "" : " AND h.host_id <> ? ")
                + ((primaryPoolId != null && ConfigProperty.app_server_pooling) ? " AND h.pool_id <> ? " : "")
                + "    AND h.zone_id = ? "
                + "    AND h.external_name IS NOT NULL "
                + "    AND h.status <> 'M' "
                + "    AND h.type IN (0,1) "
                + (ConfigProperty.enableDesignatedServers ?
                        "    AND h.designated_function in ( "
                        + Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction)
                        + (designatedFunction.equals(Host.DESIGNATED_FUNCTION_WEBINAR) ? ""
                                : "," + Host.ENUM_DESIGNATED_FUNCTION.getMap()
                                        .get(Host.DESIGNATED_FUNCTION_GENERIC))
                        + ") "
                       : designatedFunction.equals(Host.DESIGNATED_FUNCTION_WEBINAR) ?
                                        "    AND h.designated_function = "
                                        + Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR)
                                        : "    AND h.designated_function <> "
                                        + Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR))
                + "    ORDER BY meeting_count asc ");

        // Same binding sequence as above; a placeholder added to the SQL must be bound at the
        // matching point here.
        int index = 1;
        if (primaryHost == null) {
            ps.setString(index++, "A");
        } else {
            ps.setString(index++, "B");
            ps.setId(index++, primaryId);
            if (primaryPoolId != null && ConfigProperty.app_server_pooling) {
                ps.setId(index++, primaryPoolId);
            }
        }
        ps.setLong(index++, ConfigProperty.builderZone);
        return ps.getRow();
    }

    /**
     * Finds an assigned host for the sco in pps_meeting_assignments. With no host and
     * primaryUnavailable false it matches primary_host_id; in every other case it matches
     * secondary_host_id, and a given host is also excluded by id. The host must be unexpired, in
     * builderZone and of type 0 or 1, must have an external name, and must not be in status M or
     * X; otherwise no row comes back.
     */
    public static Row getPrimaryBackupHostForMeeting(Context ctx, Id host, Id sco,
            boolean primaryUnavailable) throws Exception {
        Statement stmt = ctx
                .prepareStatement("SELECT h.host_id, h.pool_id, h.name, h.external_name, h.ticket "
                        + "FROM pps_enum_data_hosts h WITH (NOLOCK), "
                        + "pps_meeting_assignments m WITH (NOLOCK) " + "WHERE h.date_expired > "
                        + "CURRENT_TIMESTAMP " + "AND h.host_id = "
                        + ((host == null && !primaryUnavailable) ? "m.primary_host_id " : "m.secondary_host_id ")
                        + ((host == null) ? "" : "AND h.host_id <> ? ") + "AND m.sco_id = ? "
                        + "AND h.zone_id = ? "
                        + "AND h.external_name IS NOT NULL AND h.status NOT IN ('M', 'X') AND h.type IN (0,1) ");

        // Placeholders run host (only when given), then sco, then zone. With host null, the sco
        // takes position 1 and the zone position 2.
        int index = 1;
        if (host != null) {
            stmt.setId(index++, host);
        }
        stmt.setId(index++, sco);
        stmt.setLong(index++, ConfigProperty.builderZone);
        return stmt.getRow();
    }

    /**
     * Lists unexpired type-4 hosts not in status M in the given zone, the same type
     * registerEdgeServer inserts, optionally leaving out one host by id.
     */
    public static Rows getAvailableEdgeServers(Context ctx, Id excludeEdge, String zoneId)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT h.host_id, h.name, h.external_name, h.ticket FROM pps_enum_data_hosts h "
                        + "WHERE h.type = 4 " + "AND h.date_expired > CURRENT_TIMESTAMP "
                        + ((excludeEdge == null) ? ""
                                : " AND h.host_id <> ? ")
                        + "    AND h.status <> 'M' AND h.zone_id=? ");

        // When excludeEdge is given it takes position 1 and moves the zone to 2; otherwise the
        // zone is position 1.
        int index = 1;
        if (excludeEdge != null) {
            ps.setId(index++, excludeEdge);
        }

        ps.setString(index++, zoneId);
        return ps.getRows();
    }

    /**
     * Returns one row built from two scalar subqueries: primary_host_id from status A or S, and
     * backup_host_id from status B or X. Either is null when nothing matches. The backup subquery
     * takes TOP 1 with no ORDER BY, so with several matches any one may come back. The sco is
     * bound twice because each subquery has its own placeholder.
     */
    public static Row getHostIds(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT " + "(SELECT h.host_id "
                + "FROM pps_sco_active_hosts h " + "WHERE h.sco_id = ? "
                + "    AND h.status IN ('A', 'S')) AS primary_host_id, "
                + "(SELECT TOP 1 h.host_id " + "FROM pps_sco_active_hosts h "
                + " WHERE h.sco_id = ? "
                + "    AND h.status IN ('B', 'X')) AS backup_host_id ");
        ps.setId(1, sco);
        ps.setId(2, sco);
        return ps.getRow();
    }

    /**
     * Reads the sco's status-B host as backup_host_id; here the sco arrives as a string and is
     * bound with setString.
     */
    public static Row getBackupHostId(
            Context ctx,
            String sco) throws Exception
            {
        Statement ps = ctx.prepareStatement(
                "SELECT h.host_id AS backup_host_id " +
                "FROM pps_sco_active_hosts h " +
                " WHERE h.sco_id = ? " +
                "    AND h.status = 'B'");
        ps.setString(1, sco);
        return ps.getRow();
    }

    /**
     * Works like getHostIds but for edges: status E gives primary_edge_id and status F gives
     * backup_edge_id, each limited to hosts in the given zone. Sco and zone are therefore bound
     * twice, in positions 1 to 4.
     */
    public static Row getEdgeIds(Context ctx, Id sco, String zoneId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT " +
                        "(SELECT h.host_id " +
                        "FROM pps_sco_active_hosts h, pps_enum_data_hosts e " +
                        "WHERE h.sco_id = ? " +
                        "    AND h.status = 'E'" +
                        "    AND e.host_id = h.host_id" +
                        "    AND e.zone_id=?) AS primary_edge_id, " +

                        "(SELECT h.host_id " +
                        "FROM pps_sco_active_hosts h, pps_enum_data_hosts e " +
                        "WHERE h.sco_id = ? " +
                        "    AND h.status = 'F'" +
                        "    AND e.host_id = h.host_id" +
                        "    AND e.zone_id=?) AS backup_edge_id ");

        ps.setId(1, sco);
        ps.setString(2, zoneId);
        ps.setId(3, sco);
        ps.setString(4, zoneId);
        return ps.getRow();
    }

    // external_name is only updated on retry or when an external name is supplied
    public static void setEdgeServerStatus(Context ctx,
            String clusterId,
            String name,
            String externalName,
            String expirationTime,
            Map<String,String> config,
            boolean retry)
            throws Exception {
        // Refreshes the edge host found by name. expirationTime is in milliseconds and divided by
        // 1000 in SQL, so "30000" moves date_expired 30 seconds past now. Rows in status M are
        // never touched, because of the WHERE clause.
        Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET status = ?, " +
                "date_expired = CURRENT_TIMESTAMP + (? / 1000) UNITS SECOND, " +
                (retry || externalName != null ? "external_name = ?, " : "" ) +
                "zone_id = ?  " +
                "WHERE name = ? AND status != 'M'");
        int index = 1;
        // Status becomes T when ConfigProperty.testServer is set, else A.
        ps.setString(index++, (ConfigProperty.testServer ? "T" : "A"));
        ps.setString(index++, expirationTime);
        // This must test the same condition as the SQL text so positions line up; on a retry with
        // a null externalName, the column is set to null.
        if (retry || externalName != null) {
            ps.setString(index++, externalName);
        }
        // The zone is the config value keyed by clusterId; with no such key, get returns null and
        // null is bound.
        ps.setString(index++,config.get(clusterId));
        ps.setString(index++, name);
        ps.executeUpdate();
    }

    public static void registerEdgeServer(Context ctx,
            String clusterId,
            String name,
            String externalName,
            String expirationTime,
            Map<String,String>  config)
            throws Exception {
        // Inserts an edge host of type 4 with no license, zero load and zero connections, its zone
        // taken from config and cast to INT, and its expiry computed as in setEdgeServerStatus.
        // The host_id is derived in the same statement: 1 when the table is empty, otherwise the
        // maximum plus one, so with a highest id of 12 the new host gets 13.
        Statement ps = ctx.prepareStatement("INSERT INTO pps_enum_data_hosts "
                + "(host_id, name, external_name, license, type, status, load_factor, "
                + "connections, zone_id, date_expired) "
                + "SELECT  CASE WHEN COUNT(host_id) = 0 THEN 1 ELSE MAX(host_id)+1 END,  "
                + "?, ?, null, 4, ?, 0, 0, CAST(? AS INT), "
                + "  CURRENT_TIMESTAMP + (? / 1000) UNITS SECOND " + "FROM pps_enum_data_hosts");

        ps.setString(1, name);
        ps.setString(2, externalName);
        ps.setString(3, (ConfigProperty.testServer ? "T" : "A"));
        ps.setString(4,config.get(clusterId));
        ps.setString(5, expirationTime);
        ps.executeUpdate();
    }

    /**
     * Lists sco and account ids for scos with an active-host row on this host in status A.
     */
    public static Rows getAliveSessionsByHost(Context ctx, Id host) throws Exception{
        Statement ps = ctx.prepareStatement(
                "SELECT sco_id, account_id "
                        + " FROM pps_scos WHERE sco_id in "
                        + "(SELECT sco_id FROM pps_sco_active_hosts WHERE host_id = ? "
                        + "    AND status IN ('A')) ");

        ps.setId(1, host);
        return ps.getRows();
    }

    /**
     * Same lookup as getAliveSessionsByHost, but for rows in status Z.
     */
    public static Rows getFailedSessionsByHost(Context ctx, Id host) throws Exception{
        Statement ps = ctx.prepareStatement(
                "SELECT sco_id, account_id "
                        + " FROM pps_scos WHERE sco_id in "
                        + "(SELECT sco_id FROM pps_sco_active_hosts WHERE host_id = ? "
                        + "    AND status IN ('Z')) ");

        ps.setId(1, host);
        return ps.getRows();
    }

}
