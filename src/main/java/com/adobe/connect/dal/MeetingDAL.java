package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Data access for meetings, their hosts, assets and transcripts.
 */
public class MeetingDAL {

    private static final Logger logger = LogManager.getLogger(MeetingDAL.class);

    /**
     * <p>
     * Method updateTranscriptInfo.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param transcriptId a {@link com.lanvadex.airspeed.Id} object
     * @param status a int
     * @param permission a {@link java.lang.String} object
     * @param bytesUp a long
     * @param bytesDown a long
     * @param useCurrentTranscript a boolean
     * @param reconnect a boolean
     * @throws java.lang.Exception if any.
     */
    public static void updateTranscriptInfo(Context ctx, Id transcriptId, int status, String permission, long bytesUp,
            long bytesDown, boolean useCurrentTranscript, boolean reconnect) throws Exception {
        Statement ps;
        // The same statements run against either the current or the historical transcript table.
        // Only the table name changes.
        String updateCommand = useCurrentTranscript ? "UPDATE pps_current_transcripts" : "UPDATE pps_transcripts";

        String STMT_ACTIVE = updateCommand + " SET status = 'I', "
                + "permission_id = ?, date_created = CURRENT_TIMESTAMP, date_closed = NULL, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_ACTIVE_RECONNECT = updateCommand + " SET status = 'I', "
                + "permission_id = ?, date_closed = NULL, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_ACTIVE_UPDATE = updateCommand + " SET "
                + "permission_id = ?, date_closed = NULL, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_INACTIVE = updateCommand + " SET status = 'C', "
                + " date_closed = CURRENT_TIMESTAMP, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_INACTIVE_PERM_UPDATE = updateCommand + " SET status = 'C', "
                + " date_closed = CURRENT_TIMESTAMP, "
                + "permission_id = ?, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_COMPLETE = updateCommand + " SET status = 'C', "
                + "date_closed = CURRENT_TIMESTAMP, permission_id = ?, ticket = 'x-' || ticket, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String STMT_NOT_ATTEMPTED = updateCommand + " SET status = 'N', "
                + "date_closed = CURRENT_TIMESTAMP, permission_id = ?, "
                + "bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";

        String stmt = null;

        // Each status code picks one statement. Every branch except 1 binds four parameters:
        // permission first, then bytes up, bytes down and the transcript id. Case 1 binds only
        // three and runs on its own. An unlisted status leaves stmt null, and that null reaches
        // prepareStatement.
        switch (status) {
            case 0: // ACTIVE
                // A reconnect reopens the transcript without resetting date_created, so the
                // original session start is kept. A fresh activation stamps date_created with the
                // current time.
                if (reconnect == true) {
                    stmt = STMT_ACTIVE_RECONNECT;
                } else {
                    stmt = STMT_ACTIVE;
                }
                break;
            case 1: // INACTIVE
                // This is the only status whose statement has no permission_id placeholder. It
                // binds three parameters and returns early, so the shared four-parameter binding
                // below is never applied to it.
                ps = ctx.prepareStatement(STMT_INACTIVE);
                ps.setLong(1, bytesUp);
                ps.setLong(2, bytesDown);
                ps.setId(3, transcriptId);
                ps.executeUpdate();
                return;
            case 2: // COMPLETE
            // Status 4 is handled the same as 2. Both close the transcript and prefix the ticket
            // with "x-", so the old ticket value no longer matches on a later lookup.
            case 4:
                stmt = STMT_COMPLETE;
                break;
            case 3: // NOT ATTEMPTED
                stmt = STMT_NOT_ATTEMPTED;
                break;
            case 5: // INACTIVE, permission update
                stmt = STMT_INACTIVE_PERM_UPDATE;
                break;
            case 6: // ACTIVE, permission update
                stmt = STMT_ACTIVE_UPDATE;
                break;

        }

        ps = ctx.prepareStatement(stmt);
        // A null permission stores SQL NULL in permission_id instead of failing the numeric
        // conversion.
        if (permission == null) {
            ps.setNull(1, Types.INTEGER);
        } else {
            ps.setLong(1, permission);
        }
        ps.setLong(2, bytesUp);
        ps.setLong(3, bytesDown);
        ps.setId(4, transcriptId);

        ps.executeUpdate();
    }

    /**
     * <p>
     * Method getAccount.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static Id getAccount(Context ctx, Id sco) throws Exception {
        String cmdText = "SELECT account_id FROM pps_scos s WHERE s.sco_id = ?";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, sco);
        return ps.getRow().getId("account-id");
    }

    // Gets physical paths and asset IDs of the output assets of the SCO and the SCOs
    // in it, excluding flvplayer.swf
    /**
     * <p>
     * Method getPhysicalPaths.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getPhysicalPaths(Context ctx, Id sco) throws Exception {
        // The SCO itself or any SCO in the folder it names is matched, and only output assets of
        // each SCO's current version are returned. Because of the final join condition, sa.sco_id
        // must equal sc.sco_id, so the source_sco_id alternative in the IN list never adds rows.
        String cmdText = "SELECT sc.sco_id, '/' || a.physical_path + e.filename AS path, sa.asset_id "
                + "FROM pps_scos sc, pps_sco_assets sa, pps_assets a, pps_asset_entries e "
                + "  WHERE (sc.folder_id = ? OR sc.sco_id = ?) "
                + "    AND sa.sco_id IN (sc.sco_id, sc.source_sco_id) " + "    AND sa.asset_id = a.asset_id "
                + "    AND sa.asset_type = ? " + "    AND sa.version = sc.version " + "    AND a.asset_id = e.asset_id "
                + "    AND sa.sco_id = sc.sco_id " + "    AND e.filename <> '/common/players/flvplayer.swf'";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, sco);
        ps.setId(2, sco);
        ps.setLong(3, ScoAsset.TYPE_OUTPUT);
        return ps.getRows();
    }

    // Gets the meeting asset of the current version of a meeting
    /**
     * <p>
     * getMeetingAsset.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @return the meeting asset row
     * @throws java.lang.Exception if any.
     */
    public static Row getMeetingAsset(Context ctx, Id sco) throws Exception {
        // asset type 3 is the meeting asset
        String cmdText = "SELECT  a.asset_id, a.physical_path, sa.version  FROM pps_assets a, pps_sco_assets sa, pps_scos s  "
                + "WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = 3 AND s.sco_id = sa.sco_id  AND sa.version = s.version ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, sco);
        return ps.getRow();
    }

    // Gets the asset id of the latest meeting asset of a sco
    /**
     * <p>
     * Method getActiveMeetingAsset.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @return the asset id of the latest meeting asset
     * @throws java.lang.Exception if any.
     */
    public static Id getActiveMeetingAsset(Context ctx, Id scoId) throws Exception {
        // TOP 1 with version descending returns the newest meeting asset, whether or not it is the
        // SCO's current version. If the SCO has no meeting asset, getRow is left to report that
        // there is no data.
        String cmdText = "SELECT TOP 1 asset_id FROM pps_sco_assets WHERE sco_id = ? "
                + "    AND asset_type = 3 ORDER BY version desc ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);

        return ps.getRow().getId(ScoAsset.ASSET_ID);
    }

    // Closes the open asset of the sco on the target host
    /**
     * <p>
     * Method closeAssetHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param targetHostId a {@link com.lanvadex.airspeed.Id} object
     * @param activeVersion a long
     * @return a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static Id closeAssetHost(Context ctx, Id scoId, Id targetHostId, long activeVersion) throws Exception {

        // The lookup only succeeds while this host holds the SCO as active ('A') or standby ('S')
        // at the given version. If there is no row, StatusException.NoData is raised and the
        // method returns null without changing anything.
        String cmdText = "SELECT sa.asset_id, sa.deleted FROM pps_sco_active_hosts h INNER JOIN pps_sco_assets sa ON h.sco_id = sa.sco_id "
                + "WHERE sa.sco_id = ? " + "  AND sa.version = ? " + "  AND h.status IN ('A', 'S') "
                + "  AND h.host_id = ? ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);
        ps.setLong(2, activeVersion);
        ps.setId(3, targetHostId);

        Id assetId = null;
        Row row;
        try {
            row = ps.getRow();
            boolean isAssetActive = row.isNull(ScoAsset.DELETED);
            // A non-null deleted column means the asset is gone. The host entry is marked 'X' and
            // null is returned, so date_end is never set for that asset.
            if (isAssetActive == false) { // asset is already deleted
                cmdText = "UPDATE pps_sco_active_hosts SET status = 'X', date_modified = CURRENT_TIMESTAMP "
                        + "WHERE sco_id = ? " + "    AND host_id = ? ";
                ps = ctx.prepareStatement(cmdText);
                ps.setId(1, scoId);
                ps.setId(2, targetHostId);
                ps.executeUpdate();
                logger.info("Asset already deleted, deleting ScoAsset mapping also");
                return null;
            } else {
                assetId = row.getId("asset-id");
            }
        } catch (StatusException.NoData e) {
            return null;
        }

        // set date_end on the asset
        cmdText = "UPDATE pps_assets SET date_end = CURRENT_TIMESTAMP WHERE asset_id = ?";
        ps = ctx.prepareStatement(cmdText);
        ps.setId(1, assetId);
        ps.executeUpdates();

        // set active host status to 'S'
        cmdText = "UPDATE pps_sco_active_hosts SET status = 'S', date_modified = CURRENT_TIMESTAMP "
                + "WHERE sco_id = ? " + "    AND host_id = ? ";
        ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);
        ps.setId(2, targetHostId);
        ps.executeUpdate();

        return assetId;
    }

    // does not use zoneId in where clause
    /**
     * <p>
     * getHostByTicket.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param ticket a {@link java.lang.String} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getHostByTicket(Context ctx, String ticket) throws Exception {
        String cmdText = "SELECT " + new Host().getSelectStar() + "  FROM pps_enum_data_hosts "
                + " WHERE ticket = ?";

        Statement ps = ctx.prepareStatement(cmdText);
        // The ticket is bound as a sensitive string so that its value is handled as sensitive by
        // the statement layer.
        ps.setSensitiveString(1, ticket);

        return ps.getRow();
    }

    // sessions on the host with status 'A' or 'S'
    /**
     * <p>
     * getActiveSessionsByHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param host a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getActiveSessionsByHost(Context ctx, Id host) throws Exception {
        String cmdText = "SELECT sco_id FROM pps_sco_active_hosts WHERE host_id = ? "
                + "    AND status IN ('A', 'S') ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, host);

        return ps.getRows();
    }

    // sessions on the host with status 'R' or 'X' modified within the last 7 days
    /**
     * <p>
     * getEndedSessionsByHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param host a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getEndedSessionsByHost(Context ctx, Id host) throws Exception {
        // Seven days are written out in seconds: 7*24*60*60 = 604800.
        String cmdText = "SELECT sco_id FROM pps_sco_active_hosts WHERE host_id = ? "
                + "    AND status IN ('R', 'X') AND DATE_MODIFIED > ( CURRENT_TIMESTAMP - (7*24*60*60) UNITS SECOND)";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, host);

        return ps.getRows();
    }

    // removes the sco from sco_active_hosts
    /**
     * <p>
     * deleteActiveHostsBySco.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static void deleteActiveHostsBySco(Context ctx, Id scoId) throws Exception {
        String cmdText = "DELETE FROM pps_sco_active_hosts WHERE sco_id = ? ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);

        ps.executeUpdates();
    }

    // sets the backup entries of the host to status X so that
    // we stop looking at them in the sco_active_host; closes the context
    /**
     * <p>
     * closeBackupAssetsByHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param host a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static void closeBackupAssetsByHost(Context ctx, Id host) throws Exception {
        Statement ps;
        try {
            // The candidate rows are read without locks and only include SCOs that have a row in
            // pps_sco_locks. Each one is then locked and updated in its own transaction.
            Statement which = ctx
                    .prepareStatement("select ah.* from pps_sco_active_hosts ah WITH (NOLOCK), pps_sco_locks sl WITH (NOLOCK) "
                            + "where ah.sco_id = sl.sco_id and status = 'B' and host_id = ?");
            which.setId(1, host);
            Iterator<Row> rows = which.getRows().iterator();
            Row row;
            while (rows.hasNext()) {
                row = rows.next();
                // lock the sco before updating its entry
                try {
                    // Every SCO gets its own transaction. A failure to lock or update one SCO is
                    // logged and rolled back, and the loop moves on to the rest.
                    ctx.beginTrans();
                    ctx.lockScoRows(row.getId(ScoActiveHost.ID));
                    String cmdText = "UPDATE pps_sco_active_hosts SET status = 'X' WHERE status = 'B' "
                            + "    AND host_id = ? " + "    AND sco_id = ?";
                    ps = ctx.prepareStatement(cmdText);
                    ps.setId(1, host);
                    ps.setId(2, row.getId(ScoActiveHost.ID));
                    ps.executeUpdates();
                    ctx.commitTrans();
                } catch (Exception e) {
                    logger.error("closeBackupAssetsByHost - SCO_LOCKS Could not set status to X in pps_sco_active_hosts with host "
                            + host.getDatabaseId() + " and sco " + row.getString(ScoActiveHost.ID));
                    ctx.failTrans();
                }
            }
        } finally {
            // The caller's context is always closed here, even when the query throws, so it cannot
            // be reused after this call.
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    // sets the backup entries of expired hosts to status X so that
    // we stop looking at them in the sco_active_host; closes the context
    /**
     * <p>
     * closeBackupAssetsByExpiredHosts.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @throws java.lang.Exception if any.
     */
    public static void closeBackupAssetsByExpiredHosts(Context ctx) throws Exception {

        String cmdText = "UPDATE pps_sco_active_hosts SET status = 'X' WHERE status = 'B' "
                + "    AND host_id = ? " + "    AND sco_id = ? ";
        Statement ps;

        try {
            // only expired hosts in our zone
            Statement which = ctx
                    .prepareStatement("select ah.* from pps_sco_active_hosts ah WITH (NOLOCK), pps_sco_locks sl WITH (NOLOCK) "
                            + " where ah.sco_id = sl.sco_id and status = 'B' and host_id in ( "
                            + "     SELECT host_id "
                            + "     FROM pps_enum_data_hosts WITH (NOLOCK) "
                            + "     WHERE date_expired < CURRENT_TIMESTAMP "
                            + "         AND zone_id = ?) ");
            which.setLong(1, ConfigProperty.builderZone);
            Iterator<Row> rows = which.getRows().iterator();
            Row row;
            while (rows.hasNext()) {
                row = rows.next();
                // lock the sco before updating its entry
                try {
                    ctx.beginTrans();
                    ctx.lockScoRows(row.getId(ScoActiveHost.ID));
                    // The host id comes from each row rather than from a parameter, because the
                    // expired hosts differ from row to row.
                    ps = ctx.prepareStatement(cmdText);
                    ps.setId(1, row.getId(ScoActiveHost.HOST_ID));
                    ps.setId(2, row.getId(ScoActiveHost.ID));
                    ps.executeUpdates();
                    ctx.commitTrans();
                } catch (Exception e) {
                    logger.error("closeBackupAssetsByExpiredHosts - SCO_LOCKS Could not set status to X "
                            + "for host "
                            + row.getId(ScoActiveHost.HOST_ID).getDatabaseId()
                            + " and sco "
                            + row.getString(ScoActiveHost.ID));
                    ctx.failTrans();
                }
            }
        } finally {
            // As above, the context passed in is closed on every path.
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    // returns the scos assigned to hosts in our zone that expired more than
    // mtgTimeOut seconds ago
    /**
     * <p>
     * getInactiveSessions.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param mtgTimeOut a long
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getInactiveSessions(Context ctx, long mtgTimeOut) throws Exception {
        // A session is returned only after its host has been expired for more than mtgTimeOut
        // seconds. For example, with mtgTimeOut = 300, a host that expired 200 seconds ago is not
        // yet included.
        String cmdText = "SELECT a.sco_id, a.host_id " + "FROM pps_sco_active_hosts a, pps_enum_data_hosts h "
                + "WHERE a.status IN ('A', 'S') " + "    AND a.host_id = h.host_id "
                + "    AND h.date_expired < CURRENT_TIMESTAMP " + "    AND h.zone_id = ? "
                + "    AND (CURRENT_TIMESTAMP - h.date_expired ) >  ? UNITS SECOND "
                + " ORDER BY a.host_id ASC";

        Statement ps = ctx.prepareStatement(cmdText);
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, mtgTimeOut);

        return ps.getRows();
    }

    // check if meetings need to be cleaned up
    /**
     * <p>
     * isSessionCleanupNeeded.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param mtgTimeOut a long
     * @return a boolean
     * @throws java.lang.Exception if any.
     */
    public static boolean isSessionCleanupNeeded(Context ctx, long mtgTimeOut) throws Exception {
        // This asks the same question as getInactiveSessions, but it uses datediff and returns
        // only whether any such row exists.
        String sqlSelectText = "SELECT a.sco_id, a.host_id FROM pps_sco_active_hosts a JOIN pps_enum_data_hosts h " +
                "    ON a.host_id = h.host_id " +
                " WHERE a.status IN ('A', 'S') " +
                "    AND h.date_expired < CURRENT_TIMESTAMP " +
                "    AND h.zone_id = ? " +
                " AND datediff(second, h.date_expired, CURRENT_TIMESTAMP) >  ?";

        String sqlText = SQLServerUtilityQueries.wrapWithExists(sqlSelectText);
        Statement ps = ctx.prepareStatement(sqlText);
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, mtgTimeOut);
        // The wrapped EXISTS query returns a single boolean column whose name is the lower-cased
        // result type.
        return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    }

    // sets the backup entry of this host for the sco to status X so that
    // we stop looking at it in the sco_active_host
    /**
     * <p>
     * closeBackupHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static void closeBackupHost(Context ctx, Id sco) throws Exception {
        Statement ps;

        Statement which = ctx.prepareStatement("select ah.* from pps_sco_active_hosts ah WITH (NOLOCK), pps_sco_locks sl WITH (NOLOCK) "
                + " where ah.sco_id = sl.sco_id and host_id = ? and status = 'B' "
                + " and ah.sco_id = ? ");
        // The entry is always the one for this server's own host, taken from configuration, not
        // for a host supplied by the caller.
        which.setId(1, ConfigProperty.hostId);
        which.setId(2, sco);
        Iterator<Row> rows = which.getRows().iterator();
        Row row;
        while (rows.hasNext()) {
            row = rows.next();
            // lock the sco before updating its entry
            try {
                ctx.beginTrans();
                ctx.lockScoRows(sco);
                String cmdText = "UPDATE pps_sco_active_hosts SET status = 'X' WHERE host_id =? "
                        + "    AND status='B' " + "    AND sco_id = ? ";
                ps = ctx.prepareStatement(cmdText);
                ps.setId(1, ConfigProperty.hostId);
                ps.setId(2, sco);
                ps.executeUpdates();
                ctx.commitTrans();
            } catch (Exception e) { // this will catch if we can't get the lock
                logger.info("closeBackupHost - SCO_LOCKS Could not set status to X for host "
                        + row.getId(ScoActiveHost.HOST_ID).getDatabaseId() + " and sco "
                        + row.getString(ScoActiveHost.ID));
                ctx.failTrans();
            }
        }
    }

    // copies user registration form fields of the previous version to the given asset
    /**
     * <p>
     * copyUserForm.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param assetId a {@link com.lanvadex.airspeed.Id} object
     * @param version a long
     * @throws java.lang.Exception if any.
     */
    public static void copyUserForm(Context ctx, Id scoId, Id assetId, long version) throws Exception {
        String cmdText = "SELECT " + new AssetInteraction().getSelectStar()
                + " FROM pps_asset_interactions WHERE asset_id = " + "    (SELECT asset_id "
                + "     FROM pps_sco_assets sa " + "     WHERE sa.sco_id = ? " + "         AND version = ? )";

        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);
        // Fields are copied from version - 1. With version 1 this looks for version 0, and if
        // nothing matches, nothing is copied.
        ps.setLong(2, version - 1); // copy from the previous version
        Rows rows = ps.getRows();

        Iterator<Row> iter = rows.iterator();
        AssetInteraction copy;
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            // copy only registration fields, not the meeting information
            if (!row.getString(AssetInteraction.NAME).startsWith("0.")) {
                continue;
            }

            copy = new AssetInteraction();
            copy.set(AssetInteraction.ASSET_ID, assetId);
            copy.set(AssetInteraction.NAME, row.getString(AssetInteraction.NAME));
            copy.set(AssetInteraction.TYPE, row.getString(AssetInteraction.TYPE));
            copy.set(AssetInteraction.DISPLAY_SEQ, row.getLong(AssetInteraction.DISPLAY_SEQ));
            copy.set(AssetInteraction.DESCRIPTION, row.getString(AssetInteraction.DESCRIPTION));
            copy.set(AssetInteraction.IS_REQUIRED, row.getBoolean(AssetInteraction.IS_REQUIRED));

            ctx.update(copy);
        }
    }

    // gets the number of inactive tickets for one session
    /**
     * <p>
     * getInactiveTicketCount.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param useCurrent a boolean
     * @return a long
     * @throws java.lang.Exception if any.
     */
    public static long getInactiveTicketCount(Context ctx, Id scoId, boolean useCurrent) throws Exception {
        // The count is read without locks, so concurrent writes may shift it.
        String cmdText = "SELECT count(*) AS total " + (useCurrent ? "FROM pps_current_transcripts WITH (NOLOCK) "
                : "FROM pps_transcripts WITH (NOLOCK) ") + "WHERE sco_id = ? "
                + "    AND status = 'I' ";

        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);

        return ps.getRow().getLong("total");
    }

    // closes inactive tickets for one session
    /**
     * <p>
     * closeInactiveTickets.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param useCurrent a boolean
     * @throws java.lang.Exception if any.
     */
    public static void closeInactiveTickets(Context ctx, Id scoId, boolean useCurrent) throws Exception {
        String cmdText = (useCurrent ? "UPDATE pps_current_transcripts " : "UPDATE pps_transcripts ")
                + "SET status='C', date_closed=CURRENT_TIMESTAMP WHERE sco_id = ? "
                + "    AND status = 'I' ";

        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);

        ps.executeUpdates();
    }

    // finds entries where date_closed is null and status is closed, and sets date_closed
    /**
     * <p>
     * closeReopenedTickets.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param useCurrent a boolean
     * @throws java.lang.Exception if any.
     */
    public static void closeReopenedTickets(Context ctx, Id scoId, boolean useCurrent) throws Exception {
        // Closed tickets with no close date take their creation time as the close time, which
        // gives them a duration of zero.
        String cmdText = (useCurrent ? "UPDATE pps_current_transcripts " : "UPDATE pps_transcripts ")
                + "SET date_closed=date_created WHERE sco_id = ? "
                + "    AND status = 'C' AND date_closed IS NULL";

        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);

        ps.executeUpdates();
    }

    // returns the output assets of the pod, flv, mp3, mp4 and f4v content in the folder
    /**
     * <p>
     * Method getRequiredAssets.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getRequiredAssets(Context ctx, Id scoId) throws Exception {
        // Only enabled SCOs in the folder with one of the five listed icons are included, and only
        // the output asset of each one's current version.
        String cmdText = "SELECT sa.asset_id, a.physical_path FROM pps_sco_assets sa, pps_scos s, pps_assets a "
                + "WHERE sa.sco_id = s.sco_id " + "    AND sa.version = s.version " + "    AND s.folder_id = ? "
                + "    AND s.disabled IS NULL "
                + "    AND s.icon IN (?, ?, ?, ?, ?) "
                + "    AND sa.asset_type = ? "
                + "    AND sa.asset_id = a.asset_id ";
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);
        ps.setLong(2, Sco.ICON_POD);
        ps.setLong(3, Sco.ICON_FLV);
        ps.setLong(4, Sco.ICON_MP3);
        ps.setLong(5, Sco.ICON_MP4);
        ps.setLong(6, Sco.ICON_F4V);
        ps.setLong(7, ScoAsset.TYPE_OUTPUT);

        return ps.getRows();
    }

    // gets a meeting or content by name
    /**
     * <p>
     * getScoByFolderAndName.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param folderId a {@link com.lanvadex.airspeed.Id} object
     * @param name a {@link java.lang.String} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getScoByFolderAndName(Context ctx, Id folderId, String name) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar() + " FROM pps_scos "
                + "WHERE folder_id = ? AND name = ? AND disabled IS NULL");
        ps.setId(1, folderId);
        ps.setString(2, name);

        return ps.getRow();
    }

    // gets a meeting/content to update etc.
    /**
     * <p>
     * getMeeting.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getMeeting(Context ctx, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE sco_id = ? ");
        ps.setId(1, scoId);

        return ps.getRow();
    }

    // finds all the archive links of the source archive
    /**
     * <p>
     * getArchiveLinks.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sourceSco a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getArchiveLinks(Context ctx, Id sourceSco) throws Exception {
        // This query matches rows of type 15 with icon 8 whose source is the given archive.
        Statement ps = ctx.prepareStatement(
                "SELECT SCO_ID, NAME FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND TYPE=15 AND ICON = 8 ");
        ps.setId(1, sourceSco);

        return ps.getRows();
    }

    // gets an open archive in a meeting
    /**
     * <p>
     * getOpenArchive.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getOpenArchive(Context ctx, Id scoId) throws Exception {
        // Retrieves the latest active archive or null if none exists
        Statement ps = ctx
                .prepareStatement(
                        "SELECT TOP 1 sco_id, date_end, type, source_sco_id FROM pps_scos WHERE folder_id=? "
                                + "    AND icon=8"
                                + "ORDER BY date_created desc ");
        ps.setId(1, scoId);

        Row row;
        try {
            row = ps.getRow();
            // Only the newest archive is checked. If it already has a date_end, null is returned,
            // even when an older archive is still open.
            return row.isNull(Sco.DATE_END) ? row : null;
        } catch (StatusException.NoData e) {
            // no active archive was found
            return null;
        }
    }

    // returns whether the user is a meeting host
    /**
     * <p>
     * Method isMeetingHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param aclId a {@link com.lanvadex.airspeed.Id} object
     * @param user a {@link com.lanvadex.airspeed.Id} object
     * @return a boolean
     * @throws java.lang.Exception if any.
     */
    public static boolean isMeetingHost(Context ctx, Id aclId, Id user) throws Exception {
        String STMT = "SELECT z.permissions_granted AS granted FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z " +
                "WHERE e.acl_id = ? "
                +
                "    AND (e.principal_id IN (?)) " + "    AND e.permission_id = z.permission_id ";

        Statement ps = ctx.prepareStatement(STMT);
        ps.setId(1, aclId);
        ps.setId(2, user);
        Rows rows = ps.getRows();

        Iterator<Row> iter = rows.iterator();
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            // meeting host permission bit
            if ((row.getLong("granted") & 0x400000L) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * isMeetingPresenter.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param aclId a {@link com.lanvadex.airspeed.Id} object
     * @param user a {@link com.lanvadex.airspeed.Id} object
     * @return a boolean
     * @throws java.lang.Exception if any.
     */
    public static boolean isMeetingPresenter(Context ctx, Id aclId, Id user) throws Exception {
        String STMT = "SELECT z.permissions_granted AS granted FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z " +
                "WHERE e.acl_id = ? "
                +
                "    AND (e.principal_id IN (?)) " + "    AND e.permission_id = z.permission_id ";

        Statement ps = ctx.prepareStatement(STMT);
        ps.setId(1, aclId);
        ps.setId(2, user);
        Rows rows = ps.getRows();

        Iterator<Row> iter = rows.iterator();
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            // meeting presenter permission bit
            if ((row.getLong("granted") & 0x2000000L) != 0) {
                return true;
            }
        }
        return false;
    }

    // check for possible token duplication based on sco id and token
    /**
     * <p>
     * isTokenDuplicated.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param scoId a {@link com.lanvadex.airspeed.Id} object
     * @param token a {@link java.lang.String} object
     * @return a boolean
     * @throws java.lang.Exception if any.
     */
    public static boolean isTokenDuplicated(Context ctx, Id scoId, String token) throws Exception {
        boolean duplicated = false;
        Statement ps = ctx.prepareStatement(
                "SELECT TRANSCRIPT_ID FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ? AND TOKEN = ?");
        ps.setId(1, scoId);
        ps.setSensitiveString(2, token);
        Rows rows = ps.getRows();
        // Any matching row at all counts as a duplicate, whatever the number of rows.
        if (rows.rowCount() > 0) {
            duplicated = true;
        }

        return duplicated;
    }

    // deletes telephony tokens older than one day
    /**
     * <p>
     * cleanDuplicatedTokens.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @throws java.lang.Exception if any.
     */
    public static void cleanDuplicatedTokens(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM PPS_TELEPHONY_TOKENS WHERE DATE_CREATED < GETUTCDATE() - 1");
        ps.executeUpdates();
    }

    // finds the max meeting version, for updating the sco version
    /**
     * <p>
     * getMaxVersion.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @return a long
     * @throws java.lang.Exception if any.
     */
    public static long getMaxVersion(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? ");
        ps.setId(1, sco);
        Row row = ps.getRow();
        // A SCO with no assets yields NULL from max, and that is returned as 0.
        return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
    }

    // inserts a sco lock row for a sco if there is none yet
    /**
     * <p>
     * insertScoLockRow.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @throws java.lang.Exception if any.
     */
    public static void insertScoLockRow(Context ctx, Id sco) throws Exception {
        String sqlSelect = "SELECT sco_id FROM pps_sco_locks WHERE sco_id=?";
        String sqlInsert = "INSERT INTO pps_sco_locks (sco_id) VALUES (?)";
        // The insert runs only if no lock row exists, so repeated calls leave exactly one row.
        // Both placeholders take the same SCO id.
        String sqlText = String.format("IF NOT EXISTS(%s) %s", sqlSelect, sqlInsert);
        Statement st = ctx.prepareStatement(sqlText);
        st.setId(1, sco);
        st.setId(2, sco);
        st.executeUpdate();
    }

    /**
     * <p>
     * isScoLockReady.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param sco a {@link com.lanvadex.airspeed.Id} object
     * @return a boolean
     * @throws java.lang.Exception if any.
     */
    public static boolean isScoLockReady(Context ctx, Id sco) throws Exception {
        String sqlSelectText = "SELECT sco_id FROM pps_sco_locks WHERE sco_id = ?";
        String sqlText = SQLServerUtilityQueries.wrapWithExists(sqlSelectText);
        Statement ps = ctx.prepareStatement(sqlText);
        ps.setId(1, sco);
        return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    }

    // gets the dialing sequence from PPS_TELE_PROVIDER_DIAL_IN_INFO and
    // any field values from PPS_ACL_FIELDS
    /**
     * <p>
     * getDialingSequence.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param profileId a {@link java.lang.String} object
     * @param providerId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getDialingSequence(Context ctx, String profileId, Id providerId) throws Exception {
        Statement ps = ctx
                .prepareStatement(" SELECT D.SEQUENCE_NUMBER, D.STEP_TYPE, VALUE = CASE " +
                        "                                   WHEN D.FIELD_ID IS NULL THEN D.VALUE " +
                        "                                   ELSE (SELECT VALUE FROM PPS_ACL_FIELDS A " +
                        "                                          WHERE A.ACL_ID = ? AND A.FIELD_ID = D.FIELD_ID) " +
                        "                                   END " + " FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D " +
                        " WHERE D.PROVIDER_ID = ? ");

        // The profile id is bound as the ACL id of the fields subquery. Steps that have a FIELD_ID
        // take their value from that ACL's fields, and all other steps keep their stored value.
        ps.setString(1, profileId);
        ps.setId(2, providerId);

        return ps.getRows();
    }

    // gets the conference provider info for a profile
    /**
     * <p>
     * getProviderInfo.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param profileId a {@link java.lang.String} object
     * @param accountId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getProviderInfo(Context ctx, String profileId, Id accountId) throws Exception {

        Statement ps;
        try {
            ps = ctx.prepareStatement(" SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE " +
                    " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A " +
                    " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " +
                    "  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " +
                    " AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
                    "  AND A.ACL_ID = ? AND T.DISABLED IS NULL ");

            int i = 1;
            ps.setString(i++, profileId);
            ps.setId(i++, accountId);
            // The account's provider link is tried first. If there is no row, NoData leads to a
            // second query that matches the profile owner's own provider link.
            return ps.getRows().getRow();
        } catch (StatusException.NoData nde) {
            // try as user
            ps = ctx.prepareStatement(" SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE "
                    +
                    " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A " +
                    " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " +
                    "  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " +
                    " AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
                    "  AND A.ACL_ID = P.PRINCIPAL_ID AND T.DISABLED IS NULL ");

            int i = 1;
            ps.setString(i++, profileId);

            return ps.getRows().getRow();
        }
    }

    /**
     * Returns the source SCO of the given converted SCO.
     * 
     * @param ctx
     * @param convertedSco
     * @return Row
     * @throws Exception
     */

    public static Row getSourceScoInfoFromConvertedSco(Context ctx, Id convertedSco) throws Exception {
        Statement ps = ctx
                .prepareStatement("Select * from pps_scos where sco_id=(Select source_sco_id from pps_scos where sco_id=?)");
        ps.setId(1, convertedSco);
        return ps.getRow();
    }

    /**
     * <p>
     * getActiveEventForMeeting.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetingScoId a {@link com.lanvadex.airspeed.Id} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getActiveEventForMeeting(Context ctx, Id meetingScoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 s.sco_id, s.account_id, s.name, s.url_path " +
                        " FROM pps_scos s, pps_event_details ed " +
                        " WHERE s.source_sco_id =? AND s.type = ? AND s.date_begin <= ? AND s.date_end >= ?" +
                        " AND s.disabled IS NULL AND ed.event_id = s.sco_id AND ed.event_status <> ?");
        // Both the lower and upper bounds come from the same instant, taken once. The begin filter
        // is shifted forward by eventActivationTimeBeforeSchedule minutes, so an event counts as
        // active that many minutes before its scheduled start. For example, with 15, an event
        // beginning at 10:00 matches from 09:45.
        Date currentDate = new Date();
        Calendar beginDateFilter = GregorianCalendar.getInstance();
        beginDateFilter.setTimeZone(TimeZone.getTimeZone("UTC"));
        beginDateFilter.setTime(currentDate);
        beginDateFilter.add(Calendar.MINUTE, ConfigProperty.eventActivationTimeBeforeSchedule);
        ps.setId(1, meetingScoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setDate(3, beginDateFilter.getTime());
        ps.setDate(4, currentDate);
        ps.setLong(5, EventDetail.EVENT_STATUS_CANCELLED);
        return ps.getRow();
    }

    /**
     * <p>
     * getOutputAssetForCourse.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param courseScoId a {@link com.lanvadex.airspeed.Id} object
     * @param version a {@link java.lang.Long} object
     * @return a {@link com.lanvadex.airspeed.Row} object
     * @throws java.lang.Exception if any.
     */
    public static Row getOutputAssetForCourse(Context ctx, Id courseScoId, Long version) throws Exception {
        Statement ps = ctx
                .prepareStatement(
                        "SELECT * FROM pps_assets pa, pps_sco_assets psa WHERE psa.sco_id=? "
                                + "AND pa.asset_id  = psa.asset_id AND psa.asset_type = 0"
                                + " AND psa.version = ?");
        ps.setId(1, courseScoId);
        ps.setLong(2, version.longValue());
        return ps.getRow();
    }

    /**
     * Populate some data PPS_CURRENT_TRANSCRIPTS into the main PPS_TRANSCRIPTS
     * 
     * 
     * @param ctx
     * @param scoId is the meeting id
     * @param batchSize maximum number of transcripts to move
     * @return whether there are not any more items to migrate
     * @throws Exception
     */
    public static boolean populateTranscriptTablesFromCurrent(Context ctx, Id scoId, int batchSize) throws Exception {
        // The batch size is concatenated into the SQL text because TOP takes it as a literal.
        // Transcripts are picked only when the meeting has active-host entries and none of them
        // is in the states 'A', 'B' or 'S'. They include the meeting itself, its folder children, and SCOs
        // sourced from it.
        Statement selectStmt = ctx.prepareStatement("SELECT top " + batchSize +
                " TRANSCRIPT_ID,CT.SCO_ID FROM PPS_CURRENT_TRANSCRIPTS CT " +
                "WHERE EXISTS (SELECT 1 FROM PPS_SCO_ACTIVE_HOSTS SAH WHERE SAH.SCO_ID = ? AND SAH.STATUS NOT IN ('A', 'B', 'S')) AND " +
                "NOT EXISTS (SELECT 1 FROM PPS_SCO_ACTIVE_HOSTS SAH2 WHERE SAH2.SCO_ID = ? AND SAH2.STATUS IN ('A', 'B', 'S')) AND " +
                "CT.SCO_ID IN (SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID=? OR FOLDER_ID=? OR SCO_ID=?)");

        selectStmt.setId(1, scoId);
        selectStmt.setId(2, scoId);
        selectStmt.setId(3, scoId);
        selectStmt.setId(4, scoId);
        selectStmt.setId(5, scoId);
        Rows trRows = selectStmt.getRows();
        Row trRow;
        Iterator<Row> iter = trRows.iterator();
        while (iter.hasNext()) {
            // for each of the transcripts, get all the transcript and details and move them into the history tables
            trRow = iter.next();
            populateTranscriptFromCurrent(ctx, scoId, trRow.getId("transcript-id"));
        }
        // A batch shorter than batchSize means nothing is left to move. For example, with a batch
        // size of 100, 37 rows returns true and 100 rows returns false.
        return trRows.rowCount() < batchSize;
    }

    /**
     * copy data for an individual transcript
     * 
     * @param ctx
     * @param scoId is the meeting id
     * @param transcriptId
     * @throws Exception
     */
    private static void populateTranscriptFromCurrent(Context ctx, Id scoId, Id transcriptId) throws Exception {
        // The copy and the delete share one transaction, so a transcript is never lost or
        // duplicated between the two tables.
        ctx.beginTrans();
        boolean success = true;
        try {
            Statement insertTranscriptStmt = ctx.prepareStatement("INSERT INTO PPS_TRANSCRIPTS(TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, "
                    + "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, BYTES_UP, BYTES_DOWN, DATE_CREATED, DATE_CLOSED, "
                    + "PERMISSION_ID, TIME_AICC, DATA_FIELD_ID, AUDIT_ID, RECORDCREATED)"
                    + " SELECT CT.TRANSCRIPT_ID, CT.SCO_ID, CT.ASSET_ID, CT.PRINCIPAL_ID, "
                    + "CT.SESSION_ID, CT.TICKET, CT.STATUS, CT.SCORE, CT.MAX_SCORE, CT.BYTES_UP, "
                    + "CT.BYTES_DOWN,CT.DATE_CREATED, CT.DATE_CLOSED, CT.PERMISSION_ID, CT.TIME_AICC, "
                    + "CT.DATA_FIELD_ID, CT.AUDIT_ID, CT.RECORDCREATED "
                    + " FROM PPS_CURRENT_TRANSCRIPTS CT "
                    + " WHERE  CT.TRANSCRIPT_ID=? ");
            insertTranscriptStmt.setId(1, transcriptId);
            insertTranscriptStmt.executeUpdates();

            // Details are copied and deleted before the parent transcript is deleted.
            Statement insertTrDetailsStmt = ctx.prepareStatement("INSERT INTO PPS_TRANSCRIPT_DETAILS(TRANSCRIPT_ID, "
                    + "INTERACTION_ID, SCORE, SCORE_RAW, SCORE_MAX, SCORE_MIN, RESPONSE, DATE_CREATED, "
                    + "RECORDCREATED) SELECT TRANSCRIPT_ID, INTERACTION_ID, SCORE, SCORE_RAW, SCORE_MAX, "
                    + "SCORE_MIN, RESPONSE, DATE_CREATED, RECORDCREATED FROM PPS_CURRENT_TRANSCRIPT_DETAILS "
                    + " WHERE TRANSCRIPT_ID = ?");
            insertTrDetailsStmt.setId(1, transcriptId);
            insertTrDetailsStmt.executeUpdates();

            Statement deleteTrDetailsStmt = ctx.prepareStatement("DELETE FROM PPS_CURRENT_TRANSCRIPT_DETAILS WHERE"
                    + " TRANSCRIPT_ID = ? ");
            deleteTrDetailsStmt.setId(1, transcriptId);
            deleteTrDetailsStmt.executeUpdates();

            Statement deleteTranscriptStmt = ctx.prepareStatement("DELETE FROM PPS_CURRENT_TRANSCRIPTS WHERE"
                    + " TRANSCRIPT_ID=?");
            deleteTranscriptStmt.setId(1, transcriptId);
            deleteTranscriptStmt.executeUpdates();
        } catch (Exception e) {
            // The exception is swallowed and only rolls back this transcript. The caller's batch
            // loop continues.
            success = false;
        } finally {
            if (success) {
                ctx.commitTrans();
            } else {
                ctx.failTrans();
            }
        }
    }

    /**
     * <p>
     * getOpenMeetingsByPrincipal.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param principalId a {@link com.lanvadex.airspeed.Id} object
     * @param maxAge an int
     * @return a {@link com.lanvadex.airspeed.Rows} object
     */
    public static Rows getOpenMeetingsByPrincipal(Context ctx, Id principalId, int maxAge) {
        // A maxAge of 0 or less disables the age filter. A positive value is added to the SQL in
        // seconds.
        boolean filterOnAge = maxAge > 0;
        try {
            String trSelStmt = "(Select transcript_id, sco_id, principal_id, ticket, status, session_id, date_closed, date_created " +
                    "from pps_transcripts Union Select transcript_id, sco_id, principal_id, ticket, status, session_id, date_closed, date_created " +
                    "from pps_current_transcripts) t";
            // Meetings that appear as named virtual-classroom rooms are left out by the left join
            // with the null check.
            String openNVCMs = "(select room_id from PPS_NAMEDVC_ROOMS) n";
            Statement ps = ctx.prepareStatement("SELECT DISTINCT s.sco_id, s.icon FROM " + trSelStmt + ", pps_scos s "
                    + " LEFT JOIN "
                    + openNVCMs
                    + " ON s.sco_id = n.room_id "
                    + " WHERE n.room_id is null AND t.principal_id = ?"
                    + " AND t.date_closed IS NULL AND t.status = 'I' "
                    + "AND t.sco_id = s.sco_id AND s.type = ?"
                    + (filterOnAge ? (" AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)") : ""));
            ps.setId(1, principalId);
            ps.setLong(2, Sco.TYPE_MEETING);
            return ps.getRows();
        } catch (Exception e) {
            logger.error("Error while retrieving list of open meetings for user with id = " + principalId.toString()
                    + ", exception: "
                    + e.getMessage());
        }
        // Any failure is logged and null is returned instead of an exception, so callers must
        // handle null.
        return null;
    }

    /**
     * <p>
     * getOpenVCsByPrincipal.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param principalId a {@link com.lanvadex.airspeed.Id} object
     * @param maxAge an int
     * @return a {@link com.lanvadex.airspeed.Rows} object
     */
    public static Rows getOpenVCsByPrincipal(Context ctx, Id principalId, int maxAge) {
        boolean filterOnAge = maxAge > 0;
        try {
            String trSelStmt = "(Select transcript_id, sco_id, principal_id, ticket, status, session_id, date_closed, date_created " +
                    "from pps_transcripts Union Select transcript_id, sco_id, principal_id, ticket, status, session_id, date_closed, date_created " +
                    "from pps_current_transcripts) t";
            Statement ps = ctx.prepareStatement("SELECT DISTINCT s.sco_id FROM " + trSelStmt + ", pps_scos s "
                    + " WHERE t.principal_id = ?"
                    + " AND t.date_closed IS NULL AND t.status = 'I' "
                    + "AND t.sco_id = s.sco_id AND s.type = ? AND s.icon = ?"
                    + (filterOnAge ? (" AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)") : ""));
            ps.setId(1, principalId);
            ps.setLong(2, Sco.TYPE_MEETING);
            ps.setLong(3, Sco.ICON_VIRTUAL_CLASSROOM);
            return ps.getRows();
        } catch (Exception e) {
            logger.error("Error while retrieving list of virtual classrooms for user with id = "
                    + principalId.toString() + ", exception: "
                    + e.getMessage());
        }
        // Here too, failures return null.
        return null;
    }

    /**
     * <p>
     * getActiveMeetingInfoByURL.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param domainname a {@link String} object
     * @param meetingname a {@link String} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getActiveMeetingInfoByURL(Context ctx, String domainname, String meetingname) throws Exception {

        String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname " +
                " from " +
                "\tpps_accounts pa WITH (NOLOCK), " +
                "pps_scos ps WITH (NOLOCK), " +
                "pps_enum_data_hosts pedh WITH (NOLOCK), " +
                "pps_sco_active_hosts psah WITH (NOLOCK) " +
                "where" +
                "\tpa.domain_name= ? " +
                " and ps.url_path= ? " +
                " and ps.type=3 " +
                " and pa.account_id=ps.account_id " +
                " and ps.sco_id=psah.sco_id" +
                " and psah.status='A'" +
                "and psah.host_id=pedh.host_id";

        Statement ps = ctx.prepareStatement(sql);
        ps.setString(1, domainname);
        // URL paths are stored with a leading and a trailing slash. For example, "abc" is matched
        // as "/abc/".
        ps.setString(2, "/" + meetingname + "/");

        return (ps.getRows());
    }

    /**
     * <p>
     * getAllMeetingInfoByURL.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param domainname a {@link String} object
     * @param meetingname a {@link String} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getAllMeetingInfoByURL(Context ctx, String domainname, String meetingname) throws Exception {

        String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, 'http://' + pa.domain_name + ps.url_path as meetingurl " +
                " from " +
                "\tpps_accounts pa WITH (NOLOCK), " +
                "pps_scos ps WITH (NOLOCK) " +
                " where" +
                "\tpa.domain_name = ? " +
                " and ps.url_path = ? " +
                " and ps.type = 3 " +
                " and ps.disabled is null" +
                " and pa.account_id = ps.account_id ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setString(1, domainname);
        ps.setString(2, "/" + meetingname + "/");

        return (ps.getRows());
    }

    /**
     * <p>
     * getActiveMeetingInfoBySco.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetingScoId a {@link Long} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getActiveMeetingInfoBySco(Context ctx, Long meetingScoId) throws Exception {

        String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname " +
                " from " +
                "pps_accounts pa WITH (NOLOCK), " +
                "pps_scos ps WITH (NOLOCK), " +
                "pps_enum_data_hosts pedh WITH (NOLOCK), " +
                "pps_sco_active_hosts psah WITH (NOLOCK) " +
                "where" +
                "\tps.sco_id=? " +
                " and ps.account_id=pa.account_id" +
                " and ps.sco_id=psah.sco_id " +
                " and psah.status='A' " +
                " and psah.host_id=pedh.host_id";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, meetingScoId.longValue());

        return ps.getRows();
    }

    /**
     * <p>
     * getAllMeetingInfoBySco.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetingScoId a {@link Long} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getAllMeetingInfoBySco(Context ctx, Long meetingScoId) throws Exception {

        String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, 'http://' + pa.domain_name + ps.url_path as meetingurl " +
                " from " +
                "pps_accounts pa WITH (NOLOCK), " +
                "pps_scos ps WITH (NOLOCK) " +
                " where" +
                "\tps.sco_id = ? " +
                " and ps.disabled is null" +
                " and ps.account_id = pa.account_id";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, meetingScoId.longValue());

        return ps.getRows();
    }

    /**
     * <p>
     * getMeetingAssignments.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getMeetingAssignments(Context ctx) throws Exception {
        String sql = "select m.sco_id, m.primary_host_id, m.secondary_host_id, m.date_created, m.date_modified,"
                + " s.name, 'http://' + a.domain_name + s.url_path as url_path"
                + " from PPS_MEETING_ASSIGNMENTS m WITH (NOLOCK), PPS_SCOS s WITH (NOLOCK), PPS_ACCOUNTS a WITH (NOLOCK)"
                + " where m.sco_id = s.sco_id and   s.account_id = a.account_id";

        Statement ps = ctx.prepareStatement(sql);

        return ps.getRows();
    }

    /**
     * <p>
     * updateMeetingAssignments.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetings a {@link java.util.List} object
     * @param errorList a {@link StringBuilder} object
     * @throws java.lang.Exception if any.
     */
    public static void updateMeetingAssignments(Context ctx, List<Element> meetings, StringBuilder errorList)
            throws Exception {
        for (Element meeting : meetings) {
            String scoId = meeting.getAttributeValue("scoid");
            String primary = meeting.getAttributeValue("primary");
            String secondary = meeting.getAttributeValue("secondary");

            boolean haveSecondary = true;
            // An empty secondary, a missing one or "0" all mean no secondary host, and the column
            // is set to null.
            if ((secondary == null) || (secondary.length() == 0) || secondary.equals("0")) {
                haveSecondary = false;
            }
            try {
                if (haveSecondary) {
                    Statement ps = ctx.prepareStatement(
                            "update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = ?, date_modified = getutcdate() "
                                    + "where sco_id = ? ");
                    ps.setLong(1, primary);
                    ps.setLong(2, secondary);
                    ps.setLong(3, scoId);

                    int cnt = ps.executeUpdates();
                    // If no row was updated, NoData is thrown so that the handler below inserts
                    // the assignment.
                    if (cnt == 0) {
                        throw new StatusException.NoData();
                    }
                } else {
                    Statement ps = ctx.prepareStatement(
                            "update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = null, date_modified = getutcdate() "
                                    + "where sco_id = ? ");
                    ps.setLong(1, primary);
                    ps.setLong(2, scoId);

                    int cnt = ps.executeUpdates();
                    if (cnt == 0) {
                        throw new StatusException.NoData();
                    }
                }
            } catch (StatusException.NoData se) {
                // insert if not already there
                try {
                    if (haveSecondary) {
                        Statement ips = ctx
                                .prepareStatement(
                                        "insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, secondary_host_id, date_created, date_modified) "
                                                +
                                                "values(?, ?, ?, getutcdate(), getutcdate()) ");
                        ips.setLong(1, scoId);
                        ips.setLong(2, primary);
                        ips.setLong(3, secondary);
                        ips.executeUpdate();
                    } else {
                        Statement ips = ctx
                                .prepareStatement(
                                        "insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, date_created, date_modified) "
                                                +
                                                "values(?, ?, getutcdate(), getutcdate()) ");
                        ips.setLong(1, scoId);
                        ips.setLong(2, primary);
                        ips.executeUpdate();
                    }
                } catch (Throwable t) {
                    errorList.append("<meeting scoid=\"" + scoId + "\" primary=\"" + primary + "\" secondary=\""
                            + secondary
                            + "\"/>");
                }
            }
        }
    }

    /**
     * <p>
     * deleteMeetingAssignments.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetings a {@link java.util.List} object
     * @param errorList a {@link StringBuilder} object
     * @throws java.lang.Exception if any.
     */
    public static void deleteMeetingAssignments(Context ctx, List<Element> meetings, StringBuilder errorList)
            throws Exception {
        // One statement is reused for every meeting. Each failure is recorded in errorList and the
        // loop continues.
        Statement ps = ctx.prepareStatement("delete from PPS_MEETING_ASSIGNMENTS where sco_id = ? ");

        for (Element meeting : meetings) {
            String scoId = meeting.getAttributeValue("scoid");
            try {
                ps.setLong(1, scoId);
                ps.executeUpdate();
            } catch (Throwable t) {
                errorList.append("<meeting scoid=\"" + scoId + "\"/>");
            }
        }
    }

    /**
     * <p>
     * getMeetingBackupHost.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param meetingScoId a {@link Long} object
     * @return a {@link com.lanvadex.airspeed.Rows} object
     * @throws java.lang.Exception if any.
     */
    public static Rows getMeetingBackupHost(Context ctx, Long meetingScoId) throws Exception {
        String sql = "select host_id as hostid from pps_sco_active_hosts psah where psah.sco_id= ? and psah.status='B'";
        Statement ps1 = ctx.prepareStatement(sql);
        ps1.setLong(1, meetingScoId.longValue());
        return ps1.getRows();
    }

    /**
     * <p>
     * associateProfileWithMeeting.
     * </p>
     * 
     * @param ctx an instance of {@link Context}
     * @param profileId a {@link Id} object
     * @param scoId a {@link Id} object
     * @throws java.lang.Exception if any.
     */
    public static void associateProfileWithMeeting(Context ctx, Id profileId, Id scoId) throws Exception {
        Statement associateStatement = ctx
                .prepareStatement(" INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE)  SELECT ?, "
                        + "204, ? ");
        associateStatement.setId(1, scoId);
        associateStatement.setString(2, String.valueOf(profileId.getDatabaseId()));
        associateStatement.executeUpdate();
    }

    /**
     * Gets a batch of assets that need to be ended
     * 
     * @param ctx
     * @param assetMinDaysOld
     * @param batchSize
     * @return the assets to end
     * @throws Exception
     */
    public static Rows getAssetBatchToEnd(Context ctx, int assetMinDaysOld, int batchSize) throws Exception {
        StringBuilder cmdText = new StringBuilder();
        // Query to get the assets to be ended
        cmdText.append("SELECT DISTINCT TOP " + batchSize + " a.* FROM pps_assets a WITH(NOLOCK, INDEX(PPS_ASSETS_NOT_ENDED)) ");
        // GETUTCDATE() - ? subtracts whole days. For example, with 30, only assets created more
        // than 30 days ago are considered, and non-positive asset ids are excluded.
        cmdText.append(" WHERE a.asset_id > 0 AND a.date_end IS NULL AND a.date_created < GETUTCDATE() - ? ");
        // Check if hosts have this asset
        cmdText.append("  AND NOT EXISTS(SELECT 1 FROM pps_sco_active_hosts sah WITH(NOLOCK) ");
        cmdText.append("   JOIN pps_sco_assets sa WITH(NOLOCK) ON a.asset_id = sa.asset_id ");
        // An asset is kept out of the batch while any SCO using it still has an active ('A') or
        // backup ('B') host entry.
        cmdText.append("   WHERE sah.sco_id = sa.sco_id AND sah.status IN ('A', 'B'))");

        Statement ps = ctx.prepareStatement(cmdText.toString());
        ps.setLong(1, assetMinDaysOld);
        return ps.getRows();
    }
}
