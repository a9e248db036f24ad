package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuilderDAL
{
    private static final Logger logger = LogManager.getLogger(BuilderDAL.class);

    /**
     * Returns the pending ('N' or 'E') build actions for the given acl. When
     * topRowsCount is positive, the number of rows returned is limited to it.
     * 
     * @param ctx
     * @param acl
     * @param filter
     * @param topRowsCount maximum number of rows, or 0 or less for no limit
     * @return the pending build actions
     * @throws Exception
     */
    public static Rows getBuildActionList(Context ctx, Id acl, Filter filter, int topRowsCount) throws Exception
    {
        // Builds the statement text by hand because a row limit, when given, must sit between
        // SELECT and the column list.
        StringBuffer sbQry = new StringBuffer();
        sbQry.append(" SELECT ");
        if (topRowsCount > 0)
        {
        	// Is there a hard limit on the number of rows to be returned?
            sbQry.append(String.format("TOP %d ",topRowsCount));
        }

        // Only rows of build type in status 'N' or 'E' are returned; the caller's filter is
        // applied by prepareStatement.
        sbQry.append(new Action().getSelectStar()).append(" ")
                .append(" FROM pps_actions")
                .append(" WHERE target_acl_id = ? ")
                .append(" AND STATUS in ( 'N' , 'E') ")
                .append(" AND ACTION_TYPE_ID = ? ");

        Statement ps = ctx.prepareStatement(sbQry.toString(), filter);
        ps.setId(1, acl);
        ps.setLong(2, Action.TYPE_BUILD);
        return ps.getRows();
    }

    /**
     * Returns every action targeting the acl, whatever its type or status.
     */
    public static Rows getActionList(Context ctx, Id acl, Filter filter) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT " + new Action().getSelectStar()
                + " FROM pps_actions "
                + " WHERE target_acl_id = ? ", filter);
        ps.setId(1, acl);
        return ps.getRows();
    }

    /**
     * Update the status of the not yet completed actions by aclId: the action
     * will be 'A' if an error occurred, and 'C' if not.
     * 
     * @param ctx
     * @param aclId target-acl-id as sco id
     * @param success
     * @throws Exception
     */
    public static void updateActionsByAclId(Context ctx, Id aclId, boolean success) throws Exception
    {
        // Defaults to 'A' and switches to 'C' on success; rows already at 'C' are never rewritten,
        // so a completed action cannot be turned into 'A'.
        String status = "A";
        if (success)
        {
            status = "C";
        }
        Statement ps = ctx.prepareStatement("UPDATE pps_actions SET status = ? WHERE target_acl_id = ? "
                + "    AND status <> 'C' ");
        ps.setString(1, status);
        ps.setId(2, aclId);
        ps.executeUpdates();
    }

    /**
     * Returns true only when the count of live hosts in the builder zone is strictly greater than
     * the server-limit quota in force now; with no quota row in force the limit is null and the
     * answer is false.
     */
    public static boolean reachedServerLimit(Context ctx) throws Exception
    {
        // A host counts only when its status is 'A', 'M' or 'T' and its expiry is still in the
        // future.
        Statement ps = ctx.prepareStatement("SELECT (SELECT count(*) FROM pps_enum_data_hosts WHERE zone_id=? "
                + "    AND status IN ('A', 'M', 'T') "
                + "    AND date_expired > current_timestamp) AS num_active_hosts, "
                + "(SELECT limit FROM pps_acl_quotas WHERE acl_id=? "
                + "    AND quota_id=? "
                + "    AND date_begin < current_timestamp "
                + "    AND date_end > current_timestamp) AS limit");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setString(2, "7");
        ps.setLong(3, AclQuota.TYPE_SERVER_LIMIT);
        Row r = ps.getRow();
        // A missing or expired quota means no limit applies.
        if (r.isNull("limit"))
            return false;
        return r.getLong("num-active-hosts") > r.getLong("limit");
    }

    /**
     * Reads the per-page timeout from the field of the account that owns the sco, falling back to
     * the configured default when the value is null or empty.
     */
    public static int getPdf2SwfPerPageTimeout(Context ctx, Id scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "Select value from pps_acl_fields where field_id=? and acl_id = (Select account_id from pps_scos where sco_id=?)");

        ps.setLong(1, FieldName.AF_PDF2SWF_PAGE_TIMEOUT);
        ps.setId(2, scoId);
        // do we need a isnull() in the query??
        String value = ps.getRow().getString(AclField.VALUE);
        if (value == null || value.equals(""))
        {
            return ConfigProperty.pdf2swfPageTimeout;
        }
        // A non-numeric stored value makes parseInt throw NumberFormatException to the caller.
        return Integer.parseInt(value);
    }

    /**
     * Sets the state and the expiration time of this host in
     * pps_enum_data_hosts, unless the host is the master ('M'). SQL errors are
     * retried up to 3 times.
     * 
     * @param ctx
     * @param state
     * @param timeout in milliseconds
     * @throws Exception
     */
    public static void setHostState(Context ctx, String state, long timeout) throws Exception
    {
        // The first try plus up to three retries give at most four attempts; the fourth
        // SQLException is rethrown.
        int retries = 0;
        while (true)
            try
            {
                // The timeout is in milliseconds and is divided by 1000 in SQL, so 90000 pushes
                // the expiry 90 seconds ahead; the master row ('M') is never changed.
                Statement ps = ctx.prepareStatement(
                        "UPDATE pps_enum_data_hosts SET status = ?, date_expired = CURRENT_TIMESTAMP + ("
                                + String.valueOf(timeout)
                                + " / 1000) UNITS SECOND WHERE host_id = ? AND status != 'M'");
                ps.setString(1, state);
                ps.setId(2, ConfigProperty.hostId);
                ps.executeUpdate();
                break;
            }
            catch (SQLException sqle)
            {
                // Post-increment compares the old count, so 0, 1 and 2 retry and 3 throws.
                if (retries++ >= 3)
                {
                    throw sqle;
                }
            }
    }

    /**
     * Extends only the expiry of this host, using the same millisecond-to-second conversion and
     * retry rule as setHostState, and unlike it also touches a master row.
     */
    public static void updateHostExpiration(Context ctx, long timeout) throws Exception
    {
        int retries = 0;
        while (true)
            try
            {
                Statement ps = ctx.prepareStatement(
                        "UPDATE pps_enum_data_hosts SET date_expired = CURRENT_TIMESTAMP + ("
                                + String.valueOf(timeout)
                                + " / 1000) UNITS SECOND WHERE host_id = ?");
                ps.setId(1, ConfigProperty.hostId);
                ps.executeUpdate();
                break;
            }
            catch (SQLException sqle)
            {
                if (retries++ >= 3)
                {
                    throw sqle;
                }
            }
    }

    /**
     * Drains the list from its head, so it is empty on normal return; an exception leaves the
     * unprocessed mappings in it.
     */
    public static void incrementBandwidth(Context ctx, List<TranscriptMapping> list) throws Exception
    {
        while (list.size() > 0)
        {
            TranscriptMapping mapping = list.remove(0);
            // The byte count is read and zeroed in one call, so bytes counted here are not counted
            // again on the next pass.
            long size = mapping.getAndResetBytesDown();

            if (size > 0)
            {
                Statement s;
                // Tickets containing "c-" belong to current transcripts, all others to the
                // transcripts table.
                if (mapping.ticket.contains("c-"))
                    s = ctx.prepareStatement(
                            "UPDATE PPS_CURRENT_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?");
                else
                    s = ctx.prepareStatement(
                            "UPDATE PPS_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?");
                s.setId(2, mapping.transcriptId);
                s.setLong(1, size);
                s.executeUpdate();

                // The quota is raised in kilobytes, for example 5000 bytes adds 4; the cast
                // applies to size before the division, so sizes beyond the int range wrap before
                // dividing.
                try
                {
                    Sco sco = new Sco();
                    sco.set(Sco.ID, mapping.sco);
                    QuotaManager.incrementQuota(ctx, sco.getId(Sco.ID), null, 2,
                            (int) size / 1024);
                }
                catch (StatusException.NoAccess.NoQuota q)
                {
                    // ignore, thrown if no quota is defined for this type.
                }
            }
            // Progress is reported for every mapping, including those with no new bytes.
            Scheduler.updateJobProgress();
        }

    }

    /**
     * Return every sco active on the current host
     * that was not touched for an amount of time greater than `timeoutSeconds`.
     * 
     * @param ctx
     * @param timeoutSeconds - a sco unseen from this time is inactive
     * @return a Rows object that contains all the scos that are not updated or pinged for over
     *         `timeoutSeconds` seconds ago.
     * @throws Exception
     */
    public static Rows getActiveMeetings(Context ctx, int timeoutSeconds) throws Exception
    {

        // The cutoff is the context time minus timeoutSeconds; a sco touched exactly at the cutoff
        // is not returned.
        Date threshold = DateUtils.addSeconds(ctx.getDate(), -timeoutSeconds);

        // NOLOCK reads may see uncommitted rows, which is acceptable for this periodic scan.
        Statement ps = ctx
                .prepareStatement("SELECT s.account_id, ah.sco_id FROM pps_sco_active_hosts ah WITH(NOLOCK) "
                        + " JOIN pps_scos s WITH(NOLOCK) ON ah.sco_id = s.sco_id "
                        + "WHERE  ah.host_id = ? AND ah.status = 'A' AND ah.date_modified < ?");
        ps.setId(1, ConfigProperty.hostId);
        ps.setDate(2, threshold);

        return ps.getRows();
    }

    /**
     * Mark as deleted a batch of closing scos on the current host
     * that were not touched for an amount of time greater than `timeoutSeconds`.
     * 
     * @param ctx
     * @param timeoutSeconds - a sco unseen from this time is inactive and thus must be deleted 
     * @return the number of long closing meetings marked as deleted
     * @throws Exception
     */

    public static int resetLongClosingMeetings(Context ctx, int timeoutSeconds) throws Exception
    {
    	int result = 0;
        // Only status 'S' rows are taken, and at most the configured batch size per call, so large
        // backlogs are cleared over several calls.
        Date threshold = DateUtils.addSeconds(ctx.getDate(), -timeoutSeconds);

		Statement psSelect = ctx.prepareStatement("SELECT TOP "
				+ ConfigProperty.longClosingCleanupBatchSize  
				+ " ah.sco_id FROM pps_sco_active_hosts ah WITH(NOLOCK) " 
		        + "WHERE  ah.host_id = ? " 
		        + " AND ah.status = 'S' "
		        + " AND ah.date_modified < ?");
		psSelect.setId(1, ConfigProperty.hostId);
		psSelect.setDate(2, threshold);
		
		try {
			// An empty result is reported as a NoData exception rather than as empty rows, and
			// then the count stays 0.
			Rows scoIdRows = psSelect.getRows();
			Iterator<Row> scoIdRowIterator = scoIdRows.iterator();
			// Update the status of each closing sco found to deleted
			while(scoIdRowIterator.hasNext())
			{
				Row scoIdRow = scoIdRowIterator.next();
				Id scoId = scoIdRow.getId(Sco.ID);
				
	            // Each row is rewritten with this host's id, since the select only returned rows
	            // of this host.
	            ScoActiveHost sah = new ScoActiveHost();
	            sah.set(ScoActiveHost.HOST_ID, ConfigProperty.hostId);
	            sah.set(ScoActiveHost.ID, scoId);
            	sah.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_DELETED);
	            ctx.update(sah);
	            result++;
			}
		} catch (StatusException.NoData nd) {
			// no long closing meetings found
		}
		return result;
    }
}
