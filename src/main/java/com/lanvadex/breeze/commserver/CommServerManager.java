/*
 * Tracks live concurrent-user counts for rooms and accounts, writes them as per-minute transcript
 * records, charges burst-pack overage, and picks communication and edge servers for meetings.
 * updateTickets is the periodic entry point: it sweeps inactive sessions, reads active ticket
 * counts, passes each meeting, virtual classroom or seminar room and each account total to
 * updateScoTranscriptCount, and flushes keys that disappeared. The static transcriptCountMap
 * carries state between passes, so each record spans from its m_date_created minute to the minute
 * it is flushed. Server selection, active-host listing and asset-host expiry are separate helpers
 * over CommServerDAL. The nested EdgeReg handler registers or refreshes edge servers under a
 * shared lock.
 */
package com.lanvadex.breeze.commserver;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TranscriptDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommServerManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(CommServerManager.class);

    public static final String MEETING_APP = "meetingas3app";

    /**
     * Lock shared by every edge-register request so the check-then-create sequence in
     * EdgeReg.execute runs one request at a time in this process.
     */
    public static final Object m_syncEdgeReg = new Object();

    /**
     * Pending transcript state for one key, either a room SCO id or an account database id as a
     * string, holding the counts last recorded and the minute they started from. m_quotaSoftLimit
     * and m_isBurstPackProvisioned are read once at creation and kept for the life of the record;
     * m_numIterations counts passes since the last restart.
     */
    private static class TranscriptCount {
        public String m_key;
        public Date m_date_created;
        public long m_meetingTranscriptCount;
        public long m_virtualClassroomTranscriptCount;
        public long m_seminarTranscriptCount;
        public long m_mobileCount;
        public Id m_accountId;
        Long m_quotaSoftLimit;
        boolean m_isBurstPackProvisioned = false;

        /**
         * Reset to zero by update; once it exceeds MAX_ITERATIONS the next pass forces a flush
         * even if counts are unchanged, so a steady room is written on the seventh pass after its
         * last restart.
         */
        public int m_numIterations = 0;
        public static final int MAX_ITERATIONS = 5;

        /**
         * Delegates to update so a new record starts with zero iterations and a minute-truncated
         * creation time, exactly like a record restarted after a flush.
         */
        public TranscriptCount(String key, Date date, Id accountId, long meetingTranscriptCount, long vcTranscriptCount,
                long webinarTranscriptCount, long mobileCount, Long quotaSoftLimit, boolean isBurstPackProvisioned) throws Exception {
            m_key     = key;
            m_accountId = accountId;
            m_quotaSoftLimit = quotaSoftLimit;

            m_isBurstPackProvisioned = isBurstPackProvisioned;
            update(date, meetingTranscriptCount, vcTranscriptCount, webinarTranscriptCount, mobileCount);
        }

        /**
         * Starts a new accounting interval: the given counts become the baseline and
         * m_date_created moves to the current minute, so the next flush covers only time after
         * this call. Callers invoke it only after a successful write, so no interval is skipped.
         */
        public void update(Date date, long newMeetingTranscriptCount, long newVirtualClassroomTranscriptCount, long newSeminarTranscriptCount, long mobileCount) {
            m_meetingTranscriptCount = newMeetingTranscriptCount;
            m_date_created = getCurrentMinute(date);
            m_numIterations = 0;
            m_virtualClassroomTranscriptCount = newVirtualClassroomTranscriptCount;
            m_seminarTranscriptCount = newSeminarTranscriptCount;
            m_mobileCount = mobileCount;
        }
    }

    /**
     * Drops seconds and milliseconds in UTC, e.g. 10:07:42.315 becomes 10:07:00.000, so interval
     * starts and ends fall on whole minutes and the overage minute arithmetic divides evenly.
     */
    private static Date getCurrentMinute(Date date) {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Keyed by room SCO id or account id as strings; lives across updateTickets passes and is
     * replaced by a pruned copy at the end of each pass.
     */
    private static Map<String, TranscriptCount> transcriptCountMap = new HashMap<String, TranscriptCount>();
    /**
     * Decides per key whether to create, flush, restart or hold a transcript record. A new record
     * is made only when a meeting, classroom or seminar count is positive; a mobile count alone
     * does not start one. An existing record is flushed and removed when all three counts reach
     * zero, flushed and restarted when counts changed or the iteration limit passed, and otherwise
     * only its iteration counter grows.
     */
    private static void updateScoTranscriptCount(Context ctx, String key, long totalMeetingTickets,
            long totalVirtualClassroomTickets, long totalSeminarTickets, long mobileTickets, Id accountId) throws Exception {
        TranscriptCount count = transcriptCountMap.get(key);
        if (count == null) {
            if (totalMeetingTickets > 0 || totalVirtualClassroomTickets > 0 || totalSeminarTickets > 0) {
                Long quotaSoftLimit = null;
                // meeting
                if (!key.equals(Long.toString(accountId.getDatabaseId()))) {
                    // the key represent a meeting (not an account).
                    // look up the quota details
                    try {
                        // For a room key the soft limit comes from the concurrent-user-per-meeting
                        // quota on the account's meeting tree, not on the room itself; NoData
                        // leaves it null, which later turns off room-level overage.
                        AclQuota aclQuota = new AclQuota();
                        aclQuota.set(AclQuota.ID, ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID));
                        aclQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        Row quotaInfo = ctx.fetch(aclQuota);

                        quotaSoftLimit = quotaInfo.getLong(AclQuota.SOFT_LIMIT);
                    } catch (StatusException.NoData ex) {
                        // NOP since quotaSoftLimit is already NULL (see above)
                    }
                }
                
                // The burst pack counts as provisioned only when the account's live-overage quota
                // row exists and its limit is above zero.
                boolean isBPProvisioned = false;
                try {
                    
                    AclQuota bpQuota = new AclQuota(accountId);
                    bpQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_OVERAGE);
                    Row bpQuotaInfo = ctx.fetch(bpQuota);
                    
                    if (bpQuotaInfo.getLong(AclQuota.LIMIT) > 0) {
                        isBPProvisioned = true;
                    }
                    
                } catch (StatusException.NoData nde) {
                    // NOP : isBPProvisioned to be false by default
                }

                count = new TranscriptCount(key, ctx.getDate(), accountId, totalMeetingTickets, totalVirtualClassroomTickets, totalSeminarTickets, mobileTickets, quotaSoftLimit, isBPProvisioned);
                transcriptCountMap.put(key, count);
            }
        } else {
            // All three counts at zero means the key has no users; the final interval is written
            // and the key removed, so a later positive count starts a fresh record with new quota
            // lookups.
            if (totalMeetingTickets == 0 && totalSeminarTickets == 0 && totalVirtualClassroomTickets == 0) {
                // the SCO has exited
                updateTranscriptCount(ctx, count, true);
                transcriptCountMap.remove(key);
            } else {
                // After more than MAX_ITERATIONS quiet passes the record is flushed with its
                // stored counts and restarted with the new ones; if the write fails the counter
                // stays above the limit and the next pass tries again.
                if (count.m_numIterations > TranscriptCount.MAX_ITERATIONS) {
                    if (updateTranscriptCount(ctx, count, true)) {
                        count.update(ctx.getDate(), totalMeetingTickets, totalVirtualClassroomTickets, totalSeminarTickets, mobileTickets);
                    }
                } else {
                    // The mobile count is left out of this comparison, so a change only in mobile
                    // users does not trigger a flush.
                    if (   count.m_meetingTranscriptCount == totalMeetingTickets
                            && count.m_virtualClassroomTranscriptCount == totalVirtualClassroomTickets
                            && count.m_seminarTranscriptCount == totalSeminarTickets) {
                        count.m_numIterations++;
                    } else {
                        // Changed counts close the current interval at the old values, then
                        // restart with the new ones.
                        if (updateTranscriptCount(ctx, count, true)) {
                            count.update(ctx.getDate(), totalMeetingTickets, totalVirtualClassroomTickets, totalSeminarTickets, mobileTickets);
                        } else {
                            // On a failed write the interval keeps its start minute and each
                            // stored count is raised to the new value when higher, so the pending
                            // interval is recorded at its peak; e.g. stored 8 and new 11 keeps 11,
                            // stored 8 and new 5 keeps 8.
                            count.m_numIterations++;
                            count.m_meetingTranscriptCount = Math.max(totalMeetingTickets, count.m_meetingTranscriptCount);
                            count.m_virtualClassroomTranscriptCount = Math.max(totalVirtualClassroomTickets, count.m_virtualClassroomTranscriptCount);
                            count.m_seminarTranscriptCount = Math.max(totalSeminarTickets, count.m_seminarTranscriptCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the transcript counts (meeting = 3, virtual classroom = 19, seminar = 18) and,
     * if requested and provisioned, updates the burst pack usage.
     *
     * @return TRUE on success, FALSE on failure
     */
    private static boolean updateTranscriptCount(Context ctx, TranscriptCount count, boolean updateBurstPack) throws Exception {
        // All three writes use the same current minute as the interval end and m_date_created as
        // its start.
        Date currentMinute = getCurrentMinute(ctx.getDate());
        // The three writes are chained with &&, so a failed meeting write skips the classroom and
        // seminar writes and the method reports failure; the same mobile count goes with each
        // write.
        boolean success = TranscriptDAL.updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_meetingTranscriptCount, count.m_mobileCount, count.m_date_created, 3L)
            && TranscriptDAL.updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_virtualClassroomTranscriptCount, count.m_mobileCount, count.m_date_created, 19L)
            && TranscriptDAL.updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_seminarTranscriptCount, count.m_mobileCount, count.m_date_created, 18L);

            // Progress is reported whether or not the writes succeeded.
            Scheduler.updateJobProgress();
            
            // Overage is charged only after all three writes succeeded, when the caller asks for
            // it and the account had a provisioned burst pack when the record was created.
            if (success && updateBurstPack && count.m_isBurstPackProvisioned) {
                
                // overage = users above the soft limit multiplied by the elapsed minutes
    
                long overage = 0; // total overage on the account / meeting
                
                try {
                    // check if this calculation is account-level...
                    if (count.m_key.equals(Long.toString(count.m_accountId.getDatabaseId()))) {
                        // account level
                        AclQuota aclQuota = new AclQuota();
                        // An account key is recognised by equalling the account database id; its
                        // soft limit is read fresh from the account's live-user quota rather than
                        // from m_quotaSoftLimit.
                        aclQuota.set(AclQuota.ID, count.m_key);
                        aclQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_USER);
                        Row quotaInfo = ctx.fetch(aclQuota);
    
                        // With classroom burst packs disabled only meeting users count toward
                        // overage; otherwise meeting and classroom users are summed, and seminar
                        // users count in neither branch. Worked: meeting 12, classroom 3, soft
                        // limit 10, interval 10:00 to 10:07 gives (15 - 10) * 7 = 35; with the
                        // flag set it gives (12 - 10) * 7 = 14.
                        if (ConfigProperty.disableVirtualClassroomBurstPacks) {
                            if (count.m_meetingTranscriptCount > quotaInfo.getLong(AclQuota.SOFT_LIMIT)) {
                                overage = (   (count.m_meetingTranscriptCount - quotaInfo.getLong(AclQuota.SOFT_LIMIT))
                                        * ((currentMinute.getTime() - count.m_date_created.getTime()) / (1000 * 60)));
                            }
                            
                        } else {
                            if ((count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount) > quotaInfo.getLong(AclQuota.SOFT_LIMIT)) {
                                overage =   (   (count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount - quotaInfo.getLong(AclQuota.SOFT_LIMIT))
                                                * ((currentMinute.getTime() - count.m_date_created.getTime()) / (1000 * 60)));
    
                            }
                        }
                        
                    } else if (count.m_quotaSoftLimit != null){
                        // meeting level
                        if (ConfigProperty.disableVirtualClassroomBurstPacks) {
                            // only the meeting ticket count is compared against the meeting quota
                        	if (count.m_meetingTranscriptCount > count.m_quotaSoftLimit) {
                                // Room keys compare against the soft limit captured when the
                                // record was created; a null limit skips this whole branch,
                                // leaving overage at zero.
                                overage =   (   (count.m_meetingTranscriptCount - count.m_quotaSoftLimit)
                                                * ((currentMinute.getTime() - count.m_date_created.getTime()) / (1000 * 60)));
                            }
                            
                        } else {
                            if ((count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount) > count.m_quotaSoftLimit) {
                                overage = (   (count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount - count.m_quotaSoftLimit) 
                                                   * ((currentMinute.getTime() - count.m_date_created.getTime()) / (1000 * 60)));
                            }
                        }
                    }
                    
                    // The row returned by updateBurstPackUsage is handed to scanBurstPackUsage, so
                    // the two calls must stay in this order.
                    if (overage > 0) {
                        Row overageQuota = QuotaManager.updateBurstPackUsage(ctx, count.m_accountId, overage);
                        Scheduler.updateJobProgress();
                        
                        QuotaManager.scanBurstPackUsage(ctx, count.m_accountId, overageQuota);
                        Scheduler.updateJobProgress();
                    }
                    
                } catch (StatusException.NoData e) {
                    // NOP : no quota limit or no quota usage
                } catch (Exception ex) {
                    // Any other failure is logged with the account id and swallowed, so a
                    // burst-pack error never turns a successful transcript write into a failure.
                    logger.info("Error while updating Burst Pack usage for account-id:" + count.m_accountId.getDatabaseId(), ex);
                    // NOP : log and continue so the rest of updateTickets() still runs
                }
            }
            // The result reflects only the transcript writes, not the burst-pack step.
            return success;
    }

    /**
     * Updates the concurrent-user transcript counts per room and per account
     * from the currently active ticket counts.
     *
     * @param ctx
     * @throws Exception
     */
    public static void updateTickets(Context ctx) throws Exception {
        
        // kill any orphan/invalid sessions
        RoomAssetManager.sweepInactiveSessions(ctx);
        // Each row gives one room's SCO id, its account id, its SCO icon and its current total and
        // mobile counts.
        Rows activeTicketCounts = getActiveTicketCounts(ctx);

        // Per-account running totals across all rooms in this pass, split by room type; mobile
        // counts from every row are summed whatever the room type.
        class TicketCounts {
            Id m_accountId;
            long meetingTicketCount;
            long virtualClassroomTicketCount;
            long seminarTicketCount;
            long mobileTicketCount;

            public TicketCounts (Id accountId, long mobileCount) {
                m_accountId = accountId;
                mobileTicketCount = mobileCount;
            }
        }

        // Collects every room and account key seen this pass; keys in transcriptCountMap missing
        // from this set get a final write and are dropped at the end.
        Set<String> currentKeys = new HashSet<String>();
        Map<String, TicketCounts> accountCountMap = new HashMap<String, TicketCounts>();        
        // sco icons: 3 = meeting, 19 = virtual classroom, 18 = seminar
        for (Iterator<Row> rowIter = activeTicketCounts.iterator(); rowIter.hasNext();) {
            Row roomTicketCount = rowIter.next();
            String name = roomTicketCount.getString(Sco.ID);
            String accountName = roomTicketCount.getString(Account.ID);
            int scoIcon = (int) roomTicketCount.getLong(Sco.ICON);

            currentKeys.add(name);
            currentKeys.add(accountName);
            
            long currentCount = roomTicketCount.getLong("total-count"); // current count per SCO/room
            long currentMobileCount = roomTicketCount.getLong("total-mobile-count");    // current mobile count per SCO/room
            // The first row for an account seeds its totals through the constructor and later rows
            // add to them, so two meeting rooms with 4 and 6 users give the account a meeting
            // total of 10.
            TicketCounts counts = accountCountMap.get(accountName);
            if (counts == null) {
                counts = new TicketCounts(roomTicketCount.getId(Account.ID), currentMobileCount);
                if (scoIcon == 3) {
                    counts.meetingTicketCount = currentCount;
                } else if (scoIcon == 19) {
                    counts.virtualClassroomTicketCount = currentCount;
                } else if (scoIcon == 18) {
                    counts.seminarTicketCount = currentCount;
                }
                accountCountMap.put(accountName, counts);
            } else {
                if (scoIcon == 3) {
                    counts.meetingTicketCount += currentCount;
                } else if (scoIcon == 19) {
                    counts.virtualClassroomTicketCount += currentCount;
                } else if (scoIcon == 18) {
                    counts.seminarTicketCount += currentCount;
                }
                counts.mobileTicketCount += currentMobileCount;
            }
            
            // meeting/room level transcript data, with a separate count for mobile users
            if (scoIcon == 3) {
                // Each room record carries its count only in the slot for its own type; rows with
                // any other icon still add keys and mobile totals but get no room record.
                updateScoTranscriptCount(ctx, name, currentCount, 0, 0, currentMobileCount, roomTicketCount.getId(Account.ID));
            } else if (scoIcon == 19) {
                updateScoTranscriptCount(ctx, name, 0, currentCount, 0, currentMobileCount, roomTicketCount.getId(Account.ID));
            } else if (scoIcon == 18) {
                updateScoTranscriptCount(ctx, name, 0, 0, currentCount, currentMobileCount, roomTicketCount.getId(Account.ID));
            }
            
            Scheduler.updateJobProgress();
            
        }

        // Account totals go through the same decision logic as rooms, only after all rows are
        // processed so each account sees its full sum.
        for (Iterator<String> iter = accountCountMap.keySet().iterator(); iter.hasNext();) {
            String accountName = iter.next();
            TicketCounts counts = accountCountMap.get(accountName);
            updateScoTranscriptCount(ctx, accountName, counts.meetingTicketCount, counts.virtualClassroomTicketCount, counts.seminarTicketCount, counts.mobileTicketCount, counts.m_accountId);
            Scheduler.updateJobProgress();
        }

        // Builds the surviving map instead of removing during iteration. Keys absent this pass get
        // a final write, with burst pack charged only for account keys, recognised by equalling
        // their account id; records already removed by updateScoTranscriptCount are no longer in
        // the map.
        Map<String, TranscriptCount> newTranscriptCountMap = new HashMap<String, TranscriptCount>();
        for (Iterator<String> iter = transcriptCountMap.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            if (!currentKeys.contains(key)) {
                TranscriptCount count = transcriptCountMap.get(key);
                boolean updateBurstPack = count.m_key.equals(Long.toString(count.m_accountId.getDatabaseId()));
                updateTranscriptCount(ctx, count, updateBurstPack);
            } else {
                newTranscriptCountMap.put(key, transcriptCountMap.get(key));
            }
            Scheduler.updateJobProgress();
        }

        // Replacing the static map drops every flushed key in one step.
        transcriptCountMap = newTranscriptCountMap;
        Scheduler.updateJobProgress();
        return;
    }

    /**
     * Merges two ticket-count queries into one Rows: rows from the call with the flag true come
     * first and only when current transcript tables are enabled, followed by the rows from the
     * call with the flag false.
     */
    private static Rows getActiveTicketCounts(Context ctx) throws Exception {
        List rows = new ArrayList();
        
        if (ConfigProperty.currentTranscriptTablesEnabled) {
            Rows currentTicketRows = CommServerDAL.getActiveTicketCounts(ctx, true);


            for (Iterator iter=currentTicketRows.iterator(); iter.hasNext();) {
                rows.add(iter.next());
            }
        }
        
        
        Rows ticketRows = CommServerDAL.getActiveTicketCounts(ctx, false);


        for (Iterator iter=ticketRows.iterator(); iter.hasNext();) {
            rows.add(iter.next());
        }
        
        return Rows.getRows(rows);
    }

    /**
     * Chooses a communication server for a room in order: an explicit meeting assignment when
     * enabled, then the optimal server from CommServerDAL, using the designated function when
     * designated servers are enabled and otherwise only a webinar flag. Returns null when no
     * server row is found; a null primaryHost leaves both ids null.
     */
    public static Host getCommServer(Context ctx, Row primaryHost, Id scoId, String designatedFunction) throws Exception {
        Id primaryId = null;
        Id primaryPoolId = null;
        if (primaryHost != null) {
            primaryId = primaryHost.getId(Host.ID);
            primaryPoolId = primaryHost.getId(Host.POOL_ID);
        }
        boolean isSeminarWithDedicatedServer;

        if (ConfigProperty.useMeetingAssignments)
        {
            // Any failure here, including a Throwable, is logged at debug and falls through to the
            // optimal-server lookup, so assignment problems do not block server selection.
            try {
                Row row = getMeetingAssignments(ctx, primaryId, scoId, false);
                if (row != null) {
                    return new Host(row);
                }
            }
            catch (Throwable t) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't use meeting assignments", t);
                }
            }
        }

        try {
            if (ConfigProperty.enableDesignatedServers) {
                return new Host(CommServerDAL.getOptimalCommServer(ctx, primaryHost, designatedFunction));
            } else {
                // Without designated servers the function string matters only in whether it equals
                // the webinar function.
                isSeminarWithDedicatedServer = Host.DESIGNATED_FUNCTION_WEBINAR.equals(designatedFunction);
                return new Host(CommServerDAL.getOptimalCommServer(ctx, primaryHost, isSeminarWithDedicatedServer));
            }
        }
        catch (StatusException.NoData e) {
            return null;
        }
    }

    /**
     * Looks up the assigned primary or backup host row for a room, returning null on any error.
     * When nothing is found for a call with no host and primaryUnavailable false, it retries once
     * with primaryUnavailable true; that retry cannot recurse again because its flag is already
     * true.
     */
    private static Row getMeetingAssignments(Context ctx, Id host, Id sco, boolean primaryUnavailable)
    {
        Row row = null;
        try {
            row = CommServerDAL.getPrimaryBackupHostForMeeting(ctx, host, sco, primaryUnavailable);
        }
        catch (StatusException.NoData nde) {
            if (host == null && !primaryUnavailable) {
                row = getMeetingAssignments(ctx, (Id) null, sco, true);
            }
        }
        catch (Throwable t) {
            row = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Could not execute SQL: ", t);
            }
        }
        return row;
    }

    /**
     * Picks one available edge server at random, excluding excludeEdge and limited to zoneId, or
     * returns null when none is available or anything fails.
     */
    public static Host assignEdge(Context ctx, Id excludeEdge, String zoneId) throws Exception {
        try {
            Rows edges = CommServerDAL.getAvailableEdgeServers(ctx, excludeEdge, zoneId);
            int count = edges.rowCount();
            if (count == 0) {
                return null;
            } else {
                int lower = 1;
                int upper = count;
                // pick a random 1-based row position
                double rand = Math.random();
                // Maps rand into the 1-based range 1..count, e.g. count 4 and rand 0.6 give 1 +
                // round(1.8) = 3, the third row; since result is at least 1 the loop below always
                // sets row.
                int result = lower + (int) Math.round((upper - lower) * rand);

                Iterator<Row> rowIter = edges.iterator();
                Row row = null;
                for (int i = 0; i < result; i++)
                    row = rowIter.next();
                return new Host(row);
            }
        } catch (Exception e) {
            logger.error("Something when wrong when assigning edges.", e);
            return null;
        }
    }

    /**
     * Builds fresh rows for each active host of the SCO, with the host id and status from the
     * active-host record and display details from Scheduler.
     */
    public static Rows getActiveHosts(Context ctx, Id sco) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        for (Iterator<Row> iter = CommServerDAL.getActiveHostsForSco(ctx, sco).iterator(); iter.hasNext();) {
            Row row = iter.next();
            Row actualRow = Row.emptyRow();
            String hostId = row.getString(AssetHost.HOST_ID);
            actualRow.set(AssetHost.HOST_ID, hostId);
            // The status is read from the ScoActiveHost field but stored under the AssetHost key,
            // so callers read it as AssetHost.STATUS.
            actualRow.set(AssetHost.STATUS, row.getString(ScoActiveHost.STATUS));
            try
            {
                // If Scheduler does not know the host, the row is kept with whatever fields were
                // set before the failure, so callers must allow missing host details.
                actualRow.set(Host.EXTERNAL_NAME, Scheduler.getHostInfo(hostId, Host.EXTERNAL_NAME));
                actualRow.set(Host.RTMP_SEQUENCE, Scheduler.getHostInfo(hostId, Host.RTMP_SEQUENCE));
                actualRow.set(Host.NAME, Scheduler.getHostInfo(hostId, Host.NAME));
                actualRow.set(Host.TICKET, Scheduler.getHostInfo(hostId, Host.TICKET));
            }
            catch (StatusException.NoAccess.NoServer noServer)
            {
                // continue without the host details rather than throwing an error here
            }
            rows.add(actualRow);
        }
        return Rows.getRows(rows);
    }

    /**
     * Returns the configured asset-host expiry, overridden by the account's
     * meeting-asset-host-expiry field when it is non-null. The account value is clamped to 0..300,
     * e.g. 450 becomes 300 and -5 becomes 0; the clamp runs only after the account row is read, so
     * when it is absent the configured default is returned as is. Other errors are logged at debug
     * and return the value held at that point.
     */
    public static long getAssetHostExpiryByAccount(Context ctx) {
        long assetHostExpiry = ConfigProperty.assetHostExpiry;
        try {
            Row row = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_MEETING_ASSET_HOST_EXPIRY);
            if (!row.isNull("value")) {
                assetHostExpiry = row.getLong("value");
            }
            if (assetHostExpiry < 0) {
                assetHostExpiry = 0;
            }
            if (assetHostExpiry > 300) {
                assetHostExpiry = 300;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Account level setting for meeting-asset-host-expiry found: " + assetHostExpiry);
            }
        } catch (StatusException.NoData e) {
            // if it's not at the account level, then just leave the assetHostExpiry value as it is
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception caught in CommServerManager.getAssetHostExpiryByAccount(), exception=" + e);
            }
        }
        return assetHostExpiry;
    }

    // returns true if asset-host records were expired
    public static boolean checkExpiredAssetHosts(Context ctx, Id sco) throws Exception {
        // Seminars are never expired here and report false.
        if (ScoDAL.isSeminar(ctx, sco))
            return false;

        long assetHostExpiry = getAssetHostExpiryByAccount(ctx);

        // Asset hosts are looked up for the SCO's highest version with the expiry value just
        // computed.
        long activeVersion = ScoDAL.getMaxVersion(ctx, sco, null);
        Id assetId = null;
        int count = 0;
        for (Iterator<Row> iter = CommServerDAL.getAssetHostsForSco(ctx, sco, activeVersion, assetHostExpiry)
                .iterator(); iter.hasNext();) {
            Row host = iter.next();
            // The first returned host is marked active and the second backup, because assetId is
            // still null only on the first pass; the loop stops after two.
            ScoActiveHost assetHost = new ScoActiveHost(sco);
            assetHost.set(ScoActiveHost.HOST_ID, host.getId(AssetHost.HOST_ID));
            assetHost.set(ScoActiveHost.STATUS,
                    (assetId == null ? ScoActiveHost.STATUS_ACTIVE : ScoActiveHost.STATUS_BACKUP));
            ctx.update(assetHost);
            assetId = host.getId(ScoAsset.ASSET_ID);
            if (++count == 2) // at most two: the first one is active and the second is backup
                break;
        }
        // assetId is non-null only if at least one host row was processed, and then holds the
        // asset of the last one, so with two rows the backup's asset gets its DATE_END cleared.
        if (assetId != null) {
            Asset asset = new Asset(assetId);
            asset.setNull(Asset.DATE_END);
            ctx.update(asset);
            return true;
        }
        return false;
    }

    /**
     * Action handler named edge-register in the PLATFORM_FRAMEWORK module, run when an edge server
     * registers or refreshes its status.
     */
    private static class EdgeReg extends ActionHandler {

        @Override
        public String getName() {
            return "edge-register";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 0;
        }

        @Override
        public String getModuleId() {
            return "PLATFORM_FRAMEWORK";
        }

        /*
         * Registers an edge server, or refreshes its status if it is already registered.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The host name and the configured external name are lowercased so the same edge is
            // matched whatever its case.
            String name = req.getString(Host.NAME).toLowerCase();
            String expirationTime = req.getString("expiration-time");
            // The cluster id gets the edge. prefix and must exist as a configuration key, so only
            // configured edge clusters are accepted.
            String clusterId = "edge." + req.getString("cluster-id");
            String externalName = null;
            Map<String, String> config = ConfigProperty.getPropertyMap();
            // check to make sure the request uses a cluster-id that is configured as an edge
            if (!config.containsKey(clusterId)) {
                throw new StatusException.Invalid.Format("cluster-id", 0);
            }
            // The external name comes from the host.<name> configuration entry when present;
            // otherwise it stays null.
            if (config.containsKey("host." + name) && (config.get("host." + name) != null)) {
                externalName = config.get("host." + name).toLowerCase();
            }
            // The password check applies only when FCS_EDGE_PASSWORD is configured with a non-null
            // value.
            if (config.containsKey("FCS_EDGE_PASSWORD")) {
                String password = config.get("FCS_EDGE_PASSWORD");
                if (password != null && !password.equals(req.getString("edge-password"))) {
                    throw new StatusException.Invalid.Format("edge-password", 0);
                }
            }



            // Fast path without the lock refreshes an existing registration. NoData means no
            // matching record, so the slow path runs under m_syncEdgeReg, refreshing again with
            // the flag true and creating the record only if it is still missing; checking again
            // inside the lock keeps two concurrent requests for the same edge from both creating
            // it in this process.
            try {
                CommServerDAL.setEdgeServerStatus(ctx, clusterId, name, externalName, expirationTime, config, false);
            }
            catch (StatusException.NoData e) {
                synchronized (m_syncEdgeReg) {
                    try {
                        CommServerDAL.setEdgeServerStatus(ctx, clusterId, name, externalName, expirationTime, config,
                                true);
                    }
                    catch (StatusException.NoData e2) {
                        CommServerDAL.registerEdgeServer(ctx, clusterId, name, externalName, expirationTime, config); // now create if not found
                    }
                }
            }
        }
    }

    /**
     * Runs once when the class loads, constructing the edge-register handler.
     */
    static  // instantiate the edge-register action handler
    {
        new EdgeReg();
    }
}
