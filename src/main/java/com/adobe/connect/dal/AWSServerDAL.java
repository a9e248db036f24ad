/*
 * Static data-access helpers over the PPS_AWS_INSTANCES table that move streaming server hosts
 * through a status lifecycle kept in the STATUS column. Registration inserts a host with status
 * and health 'A'. Reservation marks hosts 'B' and binds them to a seminar and session, meeting end
 * moves 'B' hosts to 'C', termination selection marks hosts 'M' and hands back their instance ids,
 * and removal sets 'D'. Health checks read hosts outside 'D' and 'M' and write health 'A' or 'X'.
 * All work runs through the caller's Context, and the class holds no state besides its logger.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AWSServerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class interfaces with DB for AWS streaming server management.
 * 
 */
public class AWSServerDAL {

    private static final Logger logger = LogManager.getLogger(AWSServerDAL.class);

    /**
     * Inserts a new host row and returns it as re-read by instance id through getHostInfo, so the
     * caller sees the values as stored rather than as passed in.
     */
    public static Row registerAWSInstanceInDB(Context ctx, String name, String externalName,
            String instanceId, long seminarId, long sessionId) throws Exception {
        // Stays 1 when the MAX lookup below throws, because that failure is only logged.
        long nextid = 1;

        try {
            // The host id is computed here as the current maximum plus one instead of being
            // generated by the insert; with a highest id of 41 the new host gets 42.
            Statement ps = ctx
                    .prepareStatement("SELECT MAX(aws_host_id)+1 as nexthostid from PPS_AWS_INSTANCES");
            nextid = ps.getRow().getLong("nexthostid");
        } catch (Exception e) {
            logger.error("failed to find next host id for server registration for seminar id = "
                    + seminarId + " , sessionId = " + sessionId);
        }

        // Every registered host gets type 7 and starts with both health and status 'A'.
        String sql = "insert into PPS_AWS_INSTANCES (AWS_HOST_ID, NAME, EXTERNAL_NAME, TYPE, HEALTH_STATUS, STATUS,    SEMINAR_ID, SEMINAR_SESSION_ID, AWS_INSTANCE_ID)  values (  ?, ?, ?, 7, 'A', 'A', ?, ?, ?) ";
        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, nextid);
        ps.setString(2, name);
        ps.setString(3, externalName);
        // A zero seminar or session id is stored as null, which places the host in the common pool
        // that the third step of getReservedAWSInstancesForSeminarSession selects by null
        // seminar_id and seminar_session_id.
        if (seminarId == 0l) {
            ps.setLong(4, null);
        } else {
            ps.setLong(4, seminarId);
        }
        if (sessionId == 0l) {
            ps.setLong(5, null);
        } else {
            ps.setLong(5, sessionId);
        }
        ps.setString(6, instanceId);

        ps.executeUpdate();

        return getHostInfo(ctx, instanceId);

    }

    /**
     * Looks up a single host by its AWS instance id; registration and removal both depend on this
     * lookup.
     */
    public static Row getHostInfo(Context ctx, String instanceId) throws Exception {
        Statement fetchHostIdStatement = ctx
                .prepareStatement(" SELECT * from PPS_AWS_INSTANCES  where aws_instance_id = ? ");
        fetchHostIdStatement.setString(1, instanceId);

        return fetchHostIdStatement.getRow();
    }

    /**
     * Retires a host by setting status 'D' and date_end, but refuses when its status equals "Busy"
     * and its health equals "Active", ignoring case. The refusal and any database error are logged
     * and then rethrown to the caller.
     */
    public static void removeAWSInstancesFromDB(Context ctx, String instanceId) throws Exception {
        // udpate host to delete
        try {
            Row row = getHostInfo(ctx, instanceId);
            String status = row.getString(AWSServerInfo.STATUS);
            String healthStatus = row.getString(AWSServerInfo.HEALTH_STATUS);
            boolean allowedTermination = true;
            if (status.equalsIgnoreCase("Busy")
                    && healthStatus.equalsIgnoreCase("Active")) {
                allowedTermination = false;
            }
            if (!allowedTermination) {
                throw new Exception(
                        "Failed to update status for instance id = " + instanceId
                                + " due to status " + status + " health_status= " + healthStatus);
            } else {
                // Once a host is 'D', the reservation, termination and health-check queries no
                // longer select it.
                Statement ps = ctx
                        .prepareStatement("Update PPS_AWS_INSTANCES  set status='D', date_end = GetUTCDate() where aws_instance_id=? ");
                ps.setString(1, instanceId);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("failed to update status to delete for instance id = " + instanceId
                    + " with error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Finds hosts for a seminar session in up to three steps, each run only while nothing has been
     * found yet. First it takes healthy hosts already bound to this seminar and session. Next it
     * takes up to instanceCount healthy, non-busy hosts whose bound session ended more than the
     * reclaim limit ago. Last it takes healthy common-pool hosts. Returns the fetched host rows,
     * or null when none are found.
     */
    public static Rows getReservedAWSInstancesForSeminarSession(Context ctx, long seminarId,
            long sessionId, long instanceCount) throws Exception {
        Rows result = null;
        // Becomes false as soon as any step yields a host, which skips the later steps.
        boolean nodata = true;
        List<Id> hostIds = new ArrayList<Id>();

        try {
            String sql = "select * from PPS_AWS_INSTANCES where seminar_id=? and seminar_session_id=? and status not in ('D', 'M') and health_status in ('A') ";
            Statement ps = ctx.prepareStatement(sql);

            ps.setLong(1, seminarId);
            ps.setLong(2, sessionId);
            // The status filter lets 'B' and 'C' hosts through, so calling again for the same
            // session returns the hosts it already holds.
            result = ps.getRows();
            Iterator iter = result.iterator();

            while (iter.hasNext()) {
                Row row = (Row) iter.next();

                // update status to busy...
                Statement ps1 = ctx
                        .prepareStatement(" update PPS_AWS_INSTANCES set status='B', date_acquired=getUTCDate() where aws_host_id=?");
                // Each host is marked busy by its own update statement, which also stamps
                // date_acquired.
                ps1.setId(1, row.getId(AWSServerInfo.ID));
                ps1.executeUpdate();

                hostIds.add(row.getId(AWSServerInfo.ID));
                nodata = false;
            }

            if (!nodata) {
                logger.info("Found reserved streaming server instances for seminar= " + seminarId
                        + " , sessionId= " + sessionId);
            }
        } catch (StatusException.NoData e) {
            logger.error("failed to find instances reserverd for seminar id = " + seminarId
                    + " , sessionId = " + sessionId);
        }

        if (nodata) {
            // select all services which are not busy and health check status is
            // healthy
            // where session ende date is pasded the buffer time
            try {
                // instanceCount and the reclaim limit are written into the SQL text. A host bound
                // to a session that ended 45 minutes ago qualifies when the limit is 30, because
                // datediff in minutes gives 45, which is more than 30.
                String sql = "select top "
                        + instanceCount
                        + " * from pps_aws_instances pai, pps_scos ps  where pai.seminar_session_id = ps.sco_id and    ( pai.status not in ('D', 'M', 'B') and pai.health_status in ('A')  and datediff(minute,  ps.date_end, getUTCDate()) > "
                        + ConfigProperty.awsServerReclaimTimeLimit + " ) ";

                Statement ps = ctx.prepareStatement(sql);
                result = ps.getRows();
                Iterator _iter = result.iterator();
                while (_iter.hasNext()) {
                    Row row = (Row) _iter.next();
                    // update status to busy...
                    Statement ps1 = ctx
                            .prepareStatement(" update PPS_AWS_INSTANCES set status='B', date_acquired=getUTCDate(), seminar_id=?, seminar_session_id=? where aws_host_id=?");
                    ps1.setLong(1, seminarId);
                    ps1.setLong(2, sessionId);
                    ps1.setId(3, row.getId(AWSServerInfo.ID));
                    ps1.executeUpdate();
                    hostIds.add(row.getId(AWSServerInfo.ID));
                    nodata = false;
                }

                if (!nodata) {
                    logger.info("Found AWS streaming server instances from existing free servers for seminar= "
                            + seminarId + " , sessionId= " + sessionId);
                }
            } catch (Exception e) {
                logger.error("failed to find any free instances for seminar id = " + seminarId
                        + " , sessionId = " + sessionId + " with error = " + e.getMessage());
            }
        }

        if (nodata) {
            // select all services which are not busy and health check status is
            // healthy
            // where seminar_id and seminar_session_id is null
            try {
                // This step has no TOP limit, so it takes every matching pool host regardless of
                // instanceCount, and it does not mark them busy or bind them.
                String sql = "select * from pps_aws_instances pai where pai.seminar_session_id is null and pai.seminar_id is null and pai.health_status in ('A') and pai.status not in ('D', 'M') ";
                Statement ps = ctx.prepareStatement(sql);
                result = ps.getRows();
                Iterator iter = result.iterator();

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hostIds.add(row.getId(AWSServerInfo.ID));
                    nodata = false;
                }
                if (!nodata) {
                    logger.info("Found AWS streaming server instances from common pool for seminar= "
                            + seminarId + " , sessionId= " + sessionId);
                }
            } catch (Exception e) {
                logger.error("failed to find any free instances from common pool with error "
                        + e.getMessage());
            }
        }

        List<Row> hosts = new ArrayList<Row>();
        if (!nodata) {
            for (int i = 0; i < hostIds.size(); i++) {
                try {
                    // Each host is re-read as a full AWSServerInfo row; a host that fails to load
                    // is logged and skipped, so fewer rows than ids can be returned.
                    Row row = ctx.fetch(new AWSServerInfo(hostIds.get(i)));
                    hosts.add(row);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        // An empty result is returned as null rather than as an empty Rows.
        return hosts.size() > 0 ? Rows.getRows(hosts) : null;
    }

    /**
     * First marks 'M' every host whose session is disabled, begins more than the reschedule buffer
     * from now, or ended more than the end buffer ago. It then returns the instance ids of all 'M'
     * hosts. With a buffer of 60, a session starting in 90 minutes gives datediff 90, which is
     * more than 60, so its host is marked.
     */
    public static List<String> getAWSInstancesForTermination(Context ctx) throws Exception {
        List<String> instanceids = new ArrayList<String>();

        // mark rescheduled and buffer time expired seminar session for
        // management

        String sql = "select psh.AWS_HOST_ID, psh.AWS_INSTANCE_ID, psh.NAME, ps.sco_id, ps.name, ps.DATE_BEGIN, ps.DATE_END  from PPS_AWS_INSTANCES psh, pps_scos ps "
                + " where psh.seminar_session_id = ps.sco_id and psh.status not in ('D', 'M')"
                + " and ( ps.disabled is not null "
                + " or ( datediff(minute, getUTCDate(), ps.date_begin ) > ?  and ps.disabled is null ) "
                + " or ( datediff(minute, ps.date_end, getUTCDate()) > ? and ps.disabled is null )) ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, ConfigProperty.sessionRescheduleAWSTerminationBuffer);
        ps.setLong(2, ConfigProperty.sessionEndInstanceTerminationBuffer);
        Rows rows = ps.getRows();

        if (rows.rowCount() > 0) {
            Iterator iter = rows.iterator();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // update status to M
                Statement ps1 = ctx
                        .prepareStatement(" update PPS_AWS_INSTANCES set status='M' where aws_host_id=?");
                // The id comes from the AWS_HOST_ID column that the select above returns.
                ps1.setId(1, row.getId(AWSServerInfo.ID));
                ps1.executeUpdate();
            }
        }

        // This reads every 'M' host, including any marked by earlier calls and not yet removed,
        // not only the ones just marked.
        sql = "select psh.AWS_HOST_ID, psh.AWS_INSTANCE_ID FROM PPS_AWS_INSTANCES psh  where psh.status='M' ";

        Statement ps1 = ctx.prepareStatement(sql);
        rows = ps1.getRows();

        if (rows.rowCount() > 0) {
            Iterator iter = rows.iterator();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                instanceids.add(row.getString(AWSServerInfo.AWS_INSTANCE_ID));
            }
        }
        return instanceids;
    }

    /**
     * Returns every host that has an instance id, whatever its status.
     */
    public static Rows getAllAWSInstances(Context ctx) throws Exception {
        Statement ps = ctx
                .prepareStatement("select * from PPS_AWS_INSTANCES where aws_instance_id is not null");
        return ps.getRows();
    }

    /**
     * "unregistered" selects only 'D' hosts and "registered" selects all others,
     * case-insensitively. Any other value selects all hosts, and a null state throws before any
     * query runs.
     */
    public static Rows getAllAWSInstances(Context ctx, String state) throws Exception {
        String sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null";
        if (state.equalsIgnoreCase("unregistered")) {
            sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null and status = 'D'";
        } else if (state.equalsIgnoreCase("registered")) {
            sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null and status != 'D'";
        }

        Statement ps = ctx.prepareStatement(sql);
        return ps.getRows();
    }

    /**
     * Only 'B' hosts of this seminar and session move to 'C'; 'C' is not excluded by the reclaim
     * step of getReservedAWSInstancesForSeminarSession, so these hosts can be rebound once the
     * reclaim limit passes. Failures are only logged.
     */
    public static void updateServerStatusForMeetingEnded(Context ctx, long seminarid, long sessionid) {
        // report to server's seminar_id and seminar_session_id
        String sql = "update PPS_AWS_INSTANCES set STATUS='C', DATE_MEETING_END=GetUTCDate() where seminar_id=? and seminar_session_id=? and status in ('B') ";

        try {
            Statement ps = ctx.prepareStatement(sql);
            ps.setLong(1, seminarid);
            ps.setLong(2, sessionid);
            ps.executeUpdate();
        } catch (Exception e) {
            logger.error("Failed to update AWS server instances status due to " + e.getMessage());
        }
    }

    /**
     * Returns the active and busy hosts with their health fields for the health checker, or null
     * when the query fails.
     */
    public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext,
            long expiredFMSHealthCheckDuration) throws Exception {

        Rows result = null;
        String sql = " SELECT h.aws_host_id, h.name, h.external_name, h.type, h.health_status, "
                + " h.status  FROM PPS_AWS_INSTANCES h  WHERE  h.status not in ('D', 'M')";
        try {
            Statement ps = healthCheckContext.prepareStatement(sql);
            result = ps.getRows();
        } catch (Exception e) {
            logger.error("Failed to getFMSHealthCheckHostsFromDB due to " + e.getMessage());
        }

        return result;
    }

    /**
     * Writes health 'A' for the active state name and 'X' for every other value, including null.
     * The letter is placed in the SQL text and the host id is bound. Failures are only logged.
     */
    public static void updateServerHealthStatus(Context ctx, Row host, String state) {

        try {

            String stateChar = "'X'";

            if (AWSServerInfo.HEALTH_STATUS_FAILED.equalsIgnoreCase(state))
                stateChar = "'X'";
            else if (AWSServerInfo.HEALTH_STATUS_ACTIVE.equalsIgnoreCase(state))
                stateChar = "'A'";

            String sql = " UPDATE PPS_AWS_INSTANCES set HEALTH_STATUS= " + stateChar
                    + " WHERE AWS_HOST_ID=?";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, host.getId(AWSServerInfo.ID));
            ps.executeUpdate();

        } catch (Exception e) {
            logger.error("Failed to updateServerHealthStatus due to " + e.getMessage());
        }

    }

}
