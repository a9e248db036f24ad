/*
 * Tracks and enforces usage quotas for meetings, seminars, virtual classrooms, training courses
 * and account-level packs. Durable counters are read and changed through ACLDAL, with getQuota
 * resolving a quota row and refusing it outside its date window plus a 30-day grace period. Two
 * static caches are shared by all callers. m_roomSizeCount holds one MeetingRoomCount per running
 * meeting: addLiveUser and resetAndSyncRoomCount fill it, isQuotaAvaliable, getRunningSeminarInfo
 * and getSeminarDetails read it, and cleanupCachedQuotas prunes it and refreshes its limits.
 * m_namedOrganizerQuotas caches each account's named-organizer limit. Training seats move from
 * reserved to assigned to released as TrainingLicenseActivity rows, while rooms under a named
 * virtual classroom license leave those counters untouched.
 */
package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingLicenseActivityDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AclQuotaHistory;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TrainingLicenseActivity;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.monitoring.cache.SeminarData;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member declared here is static, so callers use the class directly and all threads share
 * the two caches declared below.
 */
public class QuotaManager extends ActionDispatcher
{

    private static final Logger logger = LogManager.getLogger(QuotaManager.class);

    /**
     * Action codes that getQuotaIdFromAction maps to a quota type: CREATE to member count, hard
     * disk or concurrent active objects, VIEW to live users or training users, GET to bandwidth.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_VIEW = 1;
    public static final int ACTION_GET = 2;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used to build the 30-day grace window and to turn a
     * millisecond gap into whole days.
     */
    private static final long MILLSECS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Milliseconds between limit refreshes in cleanupCachedQuotas, fixed once at class load.
     */
    private static final int CACHED_QUOTA_LIFESPAN;

    static
    {
        // The config property wins when present. A non-numeric value makes parseInt throw inside
        // the static initializer, so class initialization fails.
        if (ConfigProperty.getPropertyMap().containsKey("CACHED_QUOTA_LIFESPAN"))
        {
            CACHED_QUOTA_LIFESPAN = Integer.parseInt(ConfigProperty.getPropertyMap().get("CACHED_QUOTA_LIFESPAN"));
        }
        else
        {
            // 300000 ms is five minutes between refreshes.
            CACHED_QUOTA_LIFESPAN = 300000;
        }
    }

    /**
     * Wall-clock time at which cleanupCachedQuotas next reloads cached limits. The first reload
     * falls one lifespan after class load.
     */
    private static long m_nextCachedQuotaUpdate = System.currentTimeMillis() + CACHED_QUOTA_LIFESPAN;


    /**
     * Cached state for one running meeting or seminar, keyed in m_roomSizeCount by the sco's
     * database id. m_used is the live-user count that addLiveUser compares with m_limit. The
     * session fields stay null while a seminar runs without a scheduled session.
     */
    private static class MeetingRoomCount
    {
        Id m_account;
        Id m_scoId;
        long m_limit;
        /**
         * Starts at zero for a new entry. resetAndSyncRoomCount overwrites it with a known amount
         * after construction.
         */
        long m_used = 0;
        boolean m_isSeminar;
        Date m_beginDate; // if not null, seminar session starts
        Date m_endDate;
        /**
         * Icon of the sco as passed by the caller of addLiveUser. Later virtual classroom checks
         * compare against it.
         */
        String m_icon;
        int m_thresholdPercent;
        /**
         * Id of the quota row, or a synthetic Id whose database id is the quota type's enum value
         * when no quota row exists. It is passed to ACLDAL.addConcurrentEntry.
         */
        Id m_quotaId;
        boolean m_emailNotif;
        /**
         * Set when the seminar license's concurrent-active-object usage is above 1. addLiveUser
         * logs a warning once and then clears it.
         */
        boolean m_isConcurrentObj;
        /**
         * Database id of the seminar's parent ACL, reported in logs and in SeminarData.
         */
        long m_seminarLicenseId;
        String m_sessionName;
        Id m_sessionId;
        /**
         * True when checkAndGetNamedVCLicense found a named virtual classroom license for this
         * room, which makes addLiveUser skip the database live-user increment.
         */
        boolean m_namedvc;

        private MeetingRoomCount(Id account, Id scoId,
                long limit, boolean isSeminar, String icon, Date beginDate, Date endDate,
                int thresholdPercent, Id quotaId, boolean emailNotif, boolean isConcurrentObj,
                long seminarLicenseId, String sessionname, Id sessionId, boolean namedvc)
        {
            m_limit = limit;
            m_account = account;
            m_scoId = scoId;
            m_isSeminar = isSeminar;
            m_icon = icon;
            m_beginDate = beginDate;
            m_endDate = endDate;
            m_quotaId = quotaId;
            m_thresholdPercent = thresholdPercent;
            m_emailNotif = emailNotif;
            m_isConcurrentObj = isConcurrentObj;
            m_seminarLicenseId = seminarLicenseId;
            m_sessionName = sessionname;
            m_sessionId = sessionId;
            m_namedvc = namedvc;
        }

        /**
         * Copies the seminar fields, including the current m_used, into a SeminarData for the
         * monitoring list built by getSeminarDetails.
         */
        SeminarData getSeminarData()
        {
            return new SeminarData(m_account, m_scoId, m_limit, m_used, m_beginDate, m_endDate,
                    m_seminarLicenseId, m_sessionName, m_sessionId);
        }

    }

    /**
     * Returns closed training seats to the account pools in one transaction, then runs the
     * reserved-license cleanup separately, so a failure in the first step does not stop the
     * second.
     */
    public static void cleanUp(Context ctx) throws Exception
    {
        try
        {
            ctx.beginTrans();
            // Each row carries an account id and a "number-for-close" count, parsed below as a
            // long. A non-numeric value throws and rolls back the whole batch.
            Rows trainingLicenseActivityRows = TrainingLicenseActivityDAL.getTraningLicensesCountForRelease(ctx);

            if (trainingLicenseActivityRows.rowCount() > 0)
            {
                Iterator<Row> it = trainingLicenseActivityRows.iterator();
                while (it.hasNext())
                {

                    Row trainingLicenseActivityRow = it.next();
                    Id accountId = trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID);
                    long numberOfLicensesToBeReleased = Long
                            .parseLong(trainingLicenseActivityRow.getString("number-for-close"));
                    if (numberOfLicensesToBeReleased > 0)
                    {
                        // getQuota can throw QuotaExpired for an account whose training quota is
                        // outside its grace window. That aborts the batch for every account.
                        Row quota = getQuota(ctx, accountId, AclQuota.TYPE_TRAINING_USER);
                        long usedTrainingQuota = quota.getLong(AclQuota.USED);
                        // Clamped so the decrement never takes usage below zero. Example: 5 to
                        // release with 3 used gives a decrement of 3.
                        if (numberOfLicensesToBeReleased > usedTrainingQuota)
                        {
                            numberOfLicensesToBeReleased = usedTrainingQuota;
                        }
                        ACLDAL.incrementQuota(ctx, accountId, AclQuota.TYPE_TRAINING_USER, -numberOfLicensesToBeReleased);
                    }
                }
                // Activity rows are marked released only after every account was decremented,
                // inside the same transaction, so counters and activity rows commit or roll back
                // together.
                int countOfTrainingLicensesReleased = TrainingLicenseActivityDAL.updateTraningLicensesForRelease(ctx);
                logger.info(countOfTrainingLicensesReleased + " of training license activity were released.");
            }
            ctx.commitTrans();
        }
        catch (Exception e)
        {
            logger.warn("Training licenses were not released: " + e.getMessage(), e);
            // Rolls back every decrement made so far, so one failing account leaves all accounts
            // unchanged for the next run.
            ctx.failTrans();
        }

        try
        {
            // Runs whether or not the release transaction committed, and is not wrapped in a
            // transaction here.
            TrainingLicenseActivityDAL.cleanUpReservedTraingingLicenses(ctx);
        }
        catch (Exception e)
        {
            logger.warn("Reserved licenses cleanup failed. Reason: " + e.getMessage(), e);
        }

    }

    /**
     * Raw synchronized map from a sco database id string to its MeetingRoomCount. Single calls are
     * synchronized by the wrapper. Check-then-act sequences lock on the map itself, and code
     * holding that lock also performs database calls.
     */
    private static Map m_roomSizeCount = Collections.synchronizedMap(new HashMap());

    /*
     * Reserve a license for future use, the reserved license is assigned to user if there are free licenses
     * Returns the trainingLicenseActivityId
     */
    public static long reserveTrainingLicense(Context ctx, Id account, Row transcript, Row namedVCQuota)
            throws Exception
    {
        // A room using a named virtual classroom license does not consume training seats, so no
        // activity row is written and -1 is returned. -1 is also the result for the named virtual
        // manager bypass below.
        if (namedVCQuota != null)
        {
            return -1;
        }
        Id transcriptId = transcript.getId(Transcript.ID);
        Id scoId = transcript.getId(Transcript.SCO_ID);

        TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
        licenseActivity.set(TrainingLicenseActivity.TRANSCRIPT_ID, transcriptId);
        licenseActivity.set(TrainingLicenseActivity.SCO_ID, scoId);
        licenseActivity.set(TrainingLicenseActivity.ACCOUNT_ID, account);
        licenseActivity.set(TrainingLicenseActivity.SESSION_ID, ctx.getSession());
        licenseActivity.set(TrainingLicenseActivity.START_DATE, ctx.getDate());

        Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);

        // A reservation never changes USED; only confirmTrainingLicense increments it. Example:
        // limit 10 with 10 used gives 11 > 10 and is denied, while 9 used gives 10 and is
        // reserved.
        if (quota.getLong(AclQuota.USED) + 1 > quota.getLong(AclQuota.LIMIT))
        {
            // A named virtual manager passes without any activity row, which keeps denied-attempt
            // records for learners only.
            if (ctx.isNamedVirtualManager())
            {
                logger.info(
                        "Allow virtual classroom manager to review the course or enter a course/room even if no quota is available");
                return -1;
            }
            // The denied attempt is inserted with the current usage and a closed end date before
            // the NoQuota exception is thrown.
            licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
            licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_DENIED);
            licenseActivity.set(TrainingLicenseActivity.END_DATE, ctx.getDate());
            logger.info("Training license qouta limit breached on reservation.");
            ctx.insert(licenseActivity);
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);

        }
        licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_RESERVED);
        // RESERVED_LICENSES holds the usage at reservation time. confirmTrainingLicense later
        // overwrites it with the usage after its increment.
        licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
        ctx.insert(licenseActivity);
        // The id is read back from the object after ctx.insert, and the caller passes it on to
        // confirm or release the seat.
        return licenseActivity.getLong(TrainingLicenseActivity.ID);

    }

    /**
     * Runs the same capacity test as reserveTrainingLicense on the context's account, but writes
     * nothing. It throws only when the pool is full, the user is not a named virtual manager and
     * no named virtual classroom quota was passed in.
     */
    public static void checkTrainingConcurrentLearnerQuota(Context ctx, Row namedVCQuota) throws Exception
    {
        Id account = ctx.getAccount();
        Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
        if (quota.getLong(AclQuota.USED) + 1 > quota.getLong(AclQuota.LIMIT))
        {
            if (ctx.isNamedVirtualManager())
            {
                logger.info(
                        "Allow virtual classroom manager to review the course or enter a course/room even if no quota is available");
            }
            else if (namedVCQuota == null)
            {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
            }
        }
    }

    /*
     * Confirm a previously reserve license and assigns the license to the user
     * this effectively increments the number of used training licenses by 1
     * throws a StatusException.NoAccess.NoQuota when out of training licenses
     * 
     */
    public static void confirmTrainingLicense(Context ctx, TrainingLicenseActivity licenseActivity) throws Exception
    {
        // Drives the commit decision in the finally block. Only an InternalError clears it, so a
        // NoQuota or any other exception leaves it true and the transaction is committed before
        // the exception propagates.
        boolean transactionSuccess = true;
        Id account = licenseActivity.getId(TrainingLicenseActivity.ACCOUNT_ID);
        Id transcriptId = licenseActivity.getId(TrainingLicenseActivity.TRANSCRIPT_ID);
        Transcript transcript = ScoDAL.getTranscriptById(ctx, transcriptId, false);
        Id scoId = transcript.getId(Transcript.SCO_ID);
        // Looked up through the transcript's sco, because the activity row carries the transcript
        // id rather than the sco id.
        Row vcLicenseQuota = checkAndGetNamedVCLicense(ctx, scoId, account);
        if (vcLicenseQuota != null)
        {
            //we don't need to update the trainingLicenseActivity for this case. 
            //status is still 'reserved'. 
            return;
        }

        try
        {
            ctx.beginTrans();
            // The increment runs before the re-read so RESERVED_LICENSES records the usage that
            // includes this seat. Example: 4 used before the call stores 5.
            ACLDAL.incrementQuota(ctx, account, AclQuota.TYPE_TRAINING_USER, 1);
            Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
            licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
            licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_ASSIGNED);
            ctx.update(licenseActivity);

            // Limit 1000000000 and limit 1 are left out of threshold tracking, as addLiveUser does
            // for its cached limits.
            if (quota != null && quota.getLong(AclQuota.LIMIT) != 1000000000L
                    && quota.getLong(AclQuota.LIMIT) != 1L)
            {
                // Threshold seat count, rounded up. Example: limit 50 at 80% gives 40; limit 7 at
                // 90% gives ceil(6.3) = 7.
                long threshold = (long) Math.ceil((quota.getLong(AclQuota.LIMIT) * quota
                        .getLong(AclQuota.THRESHOLD_PCT)) / 100.0);
                Date date = ctx.getDate();
                // A learner entry is added on every confirmation at or above the threshold, not
                // only when usage first crosses it.
                if (quota.getLong(AclQuota.USED) >= threshold)
                {
                    ACLDAL.addLearnerEntry(ctx, quota.getId(AclQuota.ID), date, quota.getLong(AclQuota.THRESHOLD_PCT));
                }
            }
        }
        catch (StatusException.NoAccess.NoQuota limitBreachedException)
        {
            logger.info("Qouta limit breached, could not confirm training license "
                    + licenseActivity.getLong(TrainingLicenseActivity.ID) + " for accountId: " + account);
            throw limitBreachedException;
        }
        catch (StatusException.InternalError internalError)
        {
            logger.warn("Could not confirm training license " + licenseActivity.getLong(TrainingLicenseActivity.ID)
                    + " for accountId: " + account, internalError);
            transactionSuccess = false;
            throw internalError;
        }
        finally
        {
            if (transactionSuccess)
            {
                ctx.commitTrans();
            }
            else
            {
                ctx.failTrans();
            }
        }

    }

    /*
     * Remove a training user from a transcript
     * decrements the number of used training licenses by 1
     * returns true or false for the current transaction
     */

    public static boolean removeTrainingUser(Context ctx, Row transcript) throws Exception
    {
        // Stays false unless the release finishes or the activity is already gone.
        boolean removed = false;

        try
        {
            ctx.beginTrans();
            // Fetches the assigned activity for the transcript. When none exists the lookup throws
            // NoData, handled below.
            Row trainingLicenseActivityRow = TrainingLicenseActivityDAL.getTraningLicense(ctx,
                    transcript.getId(Transcript.ID), TrainingLicenseActivity.STATUS_ASSIGNED);

            Id scoId = transcript.getId(Transcript.SCO_ID);
            Row namedVCQuota = checkAndGetNamedVCLicense(ctx, scoId,
                    trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID));
            // Seats counted under a named virtual classroom were never added to the training
            // quota, so nothing is decremented and false is returned.
            if (namedVCQuota != null)
            {
                logger.debug("License is associated with named virtual classroom. Nothing to release here");
                return removed;
            }
            // Decrements the quota of the account recorded on the activity, which can differ from
            // the context's account used in the log lines.
            ACLDAL.incrementQuota(ctx, trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID),
                    AclQuota.TYPE_TRAINING_USER, -1);

            // A new row with only ID, STATUS and END_DATE set, so ctx.update writes just those
            // fields of the existing activity.
            TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
            licenseActivity.set(TrainingLicenseActivity.ID, trainingLicenseActivityRow
                    .getId(TrainingLicenseActivity.ID));
            licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_RELEASED);
            licenseActivity.set(TrainingLicenseActivity.END_DATE, ctx.getDate());
            ctx.update(licenseActivity);
            removed = true;
            ctx.commitTrans();
        }
        catch (StatusException.NoData e)
        {
            logger.info("No data is available and so could not remove training license with accountId: "
                    + ctx.getAccount(), e);
            ctx.failTrans();
            // no assigned activity left, treated as already removed
            removed = true;
        }
        catch (Exception e)
        {
            // Any other failure rolls back the decrement and the status change together and
            // reports false.
            logger.info("could not remove training license with accountId: " + ctx.getAccount(), e);
            ctx.failTrans();
            removed = false;
        }
        return removed;
    }

    /**
     * Drops the cached entry for the sco. The next addLiveUser call rebuilds it from the database
     * and starts counting from zero.
     */
    public static void resetRoomCount(Id sco) throws Exception
    {
        synchronized (m_roomSizeCount)
        {
            String key = String.valueOf(sco.getDatabaseId());
            m_roomSizeCount.remove(key);
        }
    }

    /**
     * Rebuilds the cached room count for a meeting and sets its usage to the given amount.
     */
    public static void resetAndSyncRoomCount(Context ctx, Id account, Id sco, long amount) throws Exception
    {
        // Rebuilds a meeting's cache entry like the first-entry branch of addLiveUser, but sets
        // m_used directly to amount and performs no permission or threshold work. The map lock is
        // held through every database call.
        synchronized (m_roomSizeCount)
        {
            MeetingRoomCount count;
            String key = String.valueOf(sco.getDatabaseId());

            // The icon is taken from the old entry because this method has no icon parameter.
            // Without a previous entry it is "", so the virtual classroom branch below is not
            // taken.
            String icon = "";
            if (m_roomSizeCount.containsKey(key))
            {
                count = (MeetingRoomCount) m_roomSizeCount.get(key);
                icon = count.m_icon;
            }

            // Removed before the rebuild. If a lookup below throws anything other than NoData, the
            // method exits with no entry for this sco.
            m_roomSizeCount.remove(key);

            // adding the code similar to the one in addLiveUser

            count = null;
            {
                Row quota = null;
                long limit = 0l; // initialized to 0 for the case it's a  failed check of seminar start time

                // Defaults to 100 here, while addLiveUser starts from 0. Seminar entries keep this
                // default.
                int thresholdPercent = 100;
                Id quotaId = null;
                boolean emailNotif = false;
                Date beginDate = null;
                Date endDate = null;
                boolean isConcurrentObj = false;
                long seminarLicenseId = 0;
                Id sessionId = null;
                String sessionname = null;
                boolean isNamedvc = false;
                boolean isSeminar = ACLDAL.isSeminar(ctx, sco);
                if (isSeminar)
                {
                    try
                    {
                        // Standby limit used until a scheduled session is found. When one is
                        // found, its effective load replaces it.
                        limit = ConfigProperty.quotaValueOutsideScheduledTime;
                        Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
                        if (session != null)
                        {
                            beginDate = session.getDate(Sco.DATE_BEGIN);
                            endDate = session.getDate(Sco.DATE_END);
                            sessionname = session.getString(Sco.NAME);
                            sessionId = session.getId(Sco.ID);
                            limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
                            logger.info("resetAndSyncRoomCount: 1a. Session info are sessionname=" + sessionname + "sessionId="
                                    + sessionId.getDatabaseId() + ", limit=" + limit + ", starttime=" + beginDate.toString() + ", endtime="
                                    + endDate.toString());
                        }
                        // Only logged. The entry is built with the standby limit and null dates,
                        // which other methods read as standby mode.
                        if (beginDate == null || endDate == null)
                        {
                            logger.info("User allowed, there is a problem retrieving the seminar session info.");
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure in the session lookup is logged, and the limit keeps whatever
                        // value it reached before the failure.
                        logger.info("There is a problem(unknown) with getting session for seminar " + sco.getDatabaseId() + " " + e.getMessage());
                    }
                    finally
                    {
                    }
                    // Flags the seminar when its concurrent-active-object usage is above 1 and
                    // records the parent ACL as the license id. Failures here are ignored and
                    // leave both defaults.
                    try
                    {
                        Row quotaObj = null;
                        quotaObj = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
                        long used = quotaObj.getLong(AclQuota.USED);
                        Row aclSco = ctx.fetch(new Acl(sco));
                        seminarLicenseId = aclSco.getId(Acl.PARENT_ID).getDatabaseId();
                        if (used > 1)
                        {
                            isConcurrentObj = true;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    try
                    {
                        // The named virtual classroom check runs first so the entry records
                        // whether database live-user increments must be skipped. The quota lookup
                        // then follows the same license choice.
                        if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon))
                        {
                            if (checkAndGetNamedVCLicense(ctx, sco, account) != null)
                            {
                                isNamedvc = true;
                            }

                            quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        else
                        {
                            quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        limit = quota.getLong(AclQuota.LIMIT);
                        thresholdPercent = (int) quota.getLong(AclQuota.THRESHOLD_PCT);
                        quotaId = quota.getId(AclQuota.ID);
                        emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);
                    }
                    catch (StatusException.NoData e)
                    {
                        // No quota row exists. The synthetic Id supplies the quota type's enum
                        // value as its database id, so later concurrent entries still carry a
                        // quota id.
                        quotaId = new Id()
                        {
                            public long getDatabaseId()
                            {
                                return ((AclQuota.ENUM_TYPE.getMap()
                                        .get(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING))).longValue();
                            }
                        };
                        // The limit 1000000000 keeps the cached count from capping joins and
                        // matches the value excluded from threshold tracking in addLiveUser.
                        limit = 1000000000L;
                    }
                }

                count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, beginDate, endDate,
                        thresholdPercent, quotaId, emailNotif, isConcurrentObj, seminarLicenseId, sessionname,
                        sessionId, isNamedvc);
                // Overwrites the zero set by the constructor with the caller's count instead of
                // adding to it.
                count.m_used = amount;

                m_roomSizeCount.put(key, count);
                logger.info("resetAndSyncRoomCount: session info details are = sessionname = "
                        + count.m_sessionName + ",licenseid=" + count.m_seminarLicenseId + ",limit="
                        + count.m_limit + ", starttime=" + (count.m_beginDate != null ? count.m_beginDate.toString() : "")
                        + ", endtime=" + (count.m_endDate != null ? count.m_endDate.toString() : ""));
            }
        }
    }

    /**
     * Read-only check against the cache that does not change m_used. A sco with no entry is
     * allowed. Example: limit 50, 49 used and amount 2 gives 51 > 50, so only a host or presenter
     * passes. Any exception yields false.
     */
    public static boolean isQuotaAvaliable(Context ctx, Id sco, long amount) throws Exception
    {
        // We'll just disregard when on roomSizeCount list the room is not found.
        boolean ret = true;
        try
        {
            MeetingRoomCount count = null;
            String key = String.valueOf(sco.getDatabaseId());
            if (m_roomSizeCount.containsKey(key))
            {
                count = (MeetingRoomCount) m_roomSizeCount.get(key);
                if ((count.m_used + amount) > count.m_limit)
                {
                    // check if the user is the presenter/host
                    ret = isUserAllowedOverQuota(ctx, sco);
                }
            }
        }
        catch (Exception e)
        {
            ret = false;
            logger.info("isQuotaAvaliable::exception with error message " + e.getMessage());
        }
        return ret;
    }

    /**
     * Admits, or removes when amount is negative, live users of a meeting, building its cache
     * entry on first use, then updates the durable live-user quota for non-seminars. The return
     * value is the amount incrementLiveUserQuota committed in its own context, and it stays 0 on
     * every other path.
     */
    public static long addLiveUser(Context ctx, Id account, Id sco, long amount, 
                                String publicAccess, String icon) throws Exception
    {
        long committedAmount = 0;
        MeetingRoomCount count = null;
        boolean isUserAllowedOverQuota = false;
        
        boolean isSeminar = false;
        // Checks and updates for one meeting happen under the map lock, so two joins cannot both
        // pass the capacity test on the same stale count.
        synchronized (m_roomSizeCount)
        {
            String key = String.valueOf(sco.getDatabaseId());
            if (m_roomSizeCount.containsKey(key))
            {
                count = (MeetingRoomCount) m_roomSizeCount.get(key);
                isSeminar = count.m_isSeminar;
                // Only limits at or above the standby value are enforced here. A lower limit, such
                // as the 0 left by a failed seminar lookup, is handled by the standby check
                // further down for seminars.
                if (count.m_limit >= ConfigProperty.quotaValueOutsideScheduledTime && (count.m_used + amount) > count.m_limit)
                {
                    // check if the user is the presenter/host
                    isUserAllowedOverQuota = isUserAllowedOverQuota(ctx, sco);
                    if (isUserAllowedOverQuota == false)
                    {
                        throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    }
                    else
                    {
                        logger.info("Quota exceeded: allowed user " + ctx.getUser() + " to enter/re-enter to running meeting sco_id = "
                                + sco + " isUserAllowedOverQuota = " + isUserAllowedOverQuota);
                    }
                }

                // a seminar without session dates: try to find the session now
                if (count.m_isSeminar)
                {
                    // A seminar cached in standby gets its session attached on a later join once
                    // one is found, and the effective load then replaces the standby limit.
                    if (count.m_beginDate == null && count.m_endDate == null)
                    {
                        Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
                        if (session != null)
                        {
                            Date beginDate = session.getDate(Sco.DATE_BEGIN);
                            Date endDate = session.getDate(Sco.DATE_END);
                            count.m_beginDate = beginDate;
                            count.m_endDate = endDate;
                            count.m_sessionName = session.getString(Sco.NAME);
                            count.m_sessionId = session.getId(Sco.ID);
                            count.m_limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, count.m_sessionId, isSeminar);
                            logger.info("1a.Session info for running seminar are sessionname=" + count.m_sessionName + ", sessionId="
                                    + count.m_sessionId.getDatabaseId() + ", licenseid=" + count.m_seminarLicenseId
                                    + ", limit=" + count.m_limit);
                            logger.info("1a.Session info for running seminar are "
                                    + (count.m_beginDate != null ? count.m_beginDate.toString() : "") 
                                    + ", endtime=" + (count.m_endDate != null ? count.m_endDate.toString() : "") );
                        }
                    }
                    // seminar running in standby mode without a scheduled session
                    
                    if (count.m_beginDate == null && count.m_endDate == null && count.m_used + amount > ConfigProperty.quotaValueOutsideScheduledTime)
                    {
                        // The concurrent-seminar warning is logged once per cache entry, because
                        // the flag is cleared right after.
                        if (count.m_isConcurrentObj)
                        {
                            logger.info("WARNING: seminar license violation; running concurrent seminars; seminar_license_id = " + count.m_seminarLicenseId);
                            count.m_isConcurrentObj = false;
                        }
                        if (count.m_beginDate == null && count.m_endDate == null)
                        { 
                            // In standby only a host or presenter may exceed the standby value.
                            // Example: a standby value of 10 with 10 users present lets an 11th
                            // enter only if they hold one of those roles.
                            isUserAllowedOverQuota = isUserAllowedOverQuota(ctx, sco);
                            if (isUserAllowedOverQuota) {
                                count.m_used += amount;
                                logger.info("Standby Quota exceeded: allowed user " + ctx.getUser() + " to enter/re-enter running meeting sco_id = "
                                        + sco + " isUserAllowedOverQuota = " + isUserAllowedOverQuota);
                            } else {
                                logger.error((ConfigProperty.quotaValueOutsideScheduledTime + 1) + "th user trying to enter but still no session found seminar_license_id = " + count.m_seminarLicenseId);
                                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);                            
                            }                          
                        }
                    }

                }
            }
            else
            {
                // First join for this sco: the limit and thresholds are resolved from the database
                // and a new entry is cached. The user passes the permission gate below unless the
                // access is hidden.
                Row quota = null;
                long limit = 0l; // initialized to 0 for the case it's a  failed check of seminar start time
                // Starts at 0, so a seminar entry never carries a positive threshold percentage.
                int thresholdPercent = 0;
                Id quotaId = null;
                boolean emailNotif = false;
                Date beginDate = null;
                Date endDate = null;
                
                boolean isConcurrentObj = false;
                long seminarLicenseId = 0;
                String sessionname = null;
                Id sessionId = null;
                boolean isNamedVC = false;
                
                isSeminar = ACLDAL.isSeminar(ctx, sco);                
                if (isSeminar) 
                {
                        try 
                        {
                                // Standby limit, kept when no session is scheduled. In that case
                                // the per-meeting seminar quota is still fetched only so getQuota
                                // can reject an expired or disabled named webinar license.
                                limit = ConfigProperty.quotaValueOutsideScheduledTime;
                                Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
                                if (session != null) 
                                {
                                    beginDate = session.getDate(Sco.DATE_BEGIN);
                                    endDate = session.getDate(Sco.DATE_END);
                                    sessionname = session.getString(Sco.NAME);
                                    sessionId = session.getId(Sco.ID);
                                    limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
                                }
                                else
                                {
                                        // no scheduled session: the seminar quota is still validated (e.g. named webinar licenses)
                                        quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                                }
                                if (beginDate == null || endDate == null)
                                {
                                        logger.info("During meeting start, no session was found but user was allowed");
                                }
                        } 
                        catch (Exception e) 
                        {
                                logger.info("During meeting start, User allowed, there is a problem (unknown) with getting session" + e.getMessage());
                                // if there is for example, no webinar license seat, we need to stop the check
                                if (e instanceof StatusException.NoAccess.QuotaExpired) {
                                    throw new StatusException.NoAccess.QuotaExpired();
                                }
                        }
                        finally 
                        {
                        }
                }
                
                try 
                {
                    // Non-seminars take limit, threshold, quota id and notification flag from the
                    // quota row. Seminars keep the session-based values resolved above.
                    if (!isSeminar)
                    {
                        if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon))
                        {
                            if (checkAndGetNamedVCLicense(ctx, sco, account) != null)
                            {
                                isNamedVC = true;
                            }
                            quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        else
                        {
                            quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        limit = quota.getLong(AclQuota.LIMIT);
                        thresholdPercent = (int) quota.getLong(AclQuota.THRESHOLD_PCT);
                        quotaId = quota.getId(AclQuota.ID);
                        emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);
                    }
                    
                    
                    if (AclEntry.VIEW_HIDDEN.equals(publicAccess))
                    {
                        // this check requires anonymous user.view and public.remove permission
                        // which are not give to anonymous
                        // just allow it.
                    }
                    else
                    {
                        // This gate runs only when the cache entry is created: the first user to
                        // open a non-hidden meeting must be logged in and hold modify permission.
                        // A Denied or permission failure propagates and leaves no entry cached.
                        if (ctx.isLoggedIn())
                        {
                            ctx.checkPermissions(Context.Perm.MODIFY, sco);
                        }
                        else
                        {
                            throw new StatusException.NoAccess.Denied();
                        }
                    }
                }
                catch (StatusException.NoData e)
                {
                    // Reached when the quota row is missing. The entry gets the synthetic quota id
                    // and the 1000000000 limit, and permission handling in the try block is cut
                    // short at the point NoData was thrown.
                    quotaId = new Id()
                    {
                        public long getDatabaseId()
                        {
                            return ((AclQuota.ENUM_TYPE.getMap()
                                    .get(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING)))
                                    .longValue();
                        }
                    };
                    limit = 1000000000L;
                }
                
                count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, 
                        beginDate, endDate, thresholdPercent, quotaId, emailNotif, isConcurrentObj, 
                        seminarLicenseId, sessionname, sessionId, isNamedVC);
                m_roomSizeCount.put(key, count);
                logger.info("Session info during first time meeting load are = ");
                logger.info("scoId=" + sco.getDatabaseId() 
                        + ", sessionname = " + sessionname
                        + ",sessionId=" + sessionId
                        + ", licenseid=" + seminarLicenseId
                        + ",limit=" + limit ); 
                logger.info("session start time = " + (beginDate != null ? beginDate.toString() : "") 
                        + ", end time=" + (endDate != null ? endDate.toString() : ""));
            }

            // Usage before this call, needed to detect the upward threshold crossing below.
            long previous = count.m_used;

            // Departures are always subtracted. A positive amount is added only while usage is
            // below the limit, so a host admitted at a full limit of 50 leaves the count at 50,
            // while 49 plus 2 gives 51.
            if (amount < 0)
            {
                count.m_used += amount;
            }
            else
            {
                if (count.m_used < count.m_limit)
                {
                    count.m_used += amount;
                }
            }
            // Seminars, and limits of 1000000000 or 1, skip concurrent tracking and notification.
            if (!isSeminar && count.m_limit != 1000000000L
                    && count.m_limit != 1L)
            {
                // Rounded-up seat count for the alert. Example: limit 25 at 80% gives 20.
                long threshold = (long) Math.ceil((count.m_limit * count.m_thresholdPercent) / 100.0);
                Date date = ctx.getDate();
                // A concurrent-usage entry is written on every call for tracked meetings,
                // including departures, with both the new and the previous usage.
                ACLDAL.addConcurrentEntry(ctx, count.m_quotaId, sco, count.m_used, count.m_limit,
                        count.m_thresholdPercent, previous, date);
                // Mail goes out only on the upward crossing: with threshold 20, going from 19 to
                // 20 sends it, while 20 to 21, or any call with notification off, does not.
                if (count.m_used >= threshold && previous < threshold && count.m_emailNotif)
                {
                    // A minimal quota row carrying only the three fields this notification is
                    // built from.
                    Row quota = Row.emptyRow();
                    quota.set(AclQuota.QUOTA_ID, count.m_quotaId);
                    quota.set(AclQuota.LIMIT, count.m_limit);
                    quota.set(AclQuota.THRESHOLD_PCT, count.m_thresholdPercent);
                    ThresholdManager.sendNotificationEmail(ctx, account, ctx.getDate(), quota, sco, date);
                }
            }
        }
        // Runs after the lock is released, so database quota updates do not block other meetings'
        // cache checks.
        if (isSeminar == false)
        {
            boolean namedVC = false;
            //see if there is a named virtual classroom license assign. if assigned, don't increment quota used number. 
            if (Sco.ICON_VIRTUAL_CLASSROOM.equals(count.m_icon))
            {
                namedVC = count.m_namedvc;
            }
            if (!namedVC)
            {
                // Live-user quotas are changed in a separate context whose committed amount is
                // returned to the caller. Other quota types go through incrementQuota in the
                // caller's context and leave the result at 0. A null type makes incrementQuota
                // return without changes.
                String type = getQuotaIdFromAction(ctx, sco, QuotaManager.ACTION_VIEW);
                if (type !=  null && type.equals(AclQuota.TYPE_LIVE_USER)) 
                {
                  committedAmount = incrementLiveUserQuota(ctx, sco, amount);
                } else
                {
                  incrementQuota(ctx, sco, null, QuotaManager.ACTION_VIEW, amount);
                }
            }
            else
            {
                logger.debug("Virtual class room " + sco.getDatabaseId()
                        + " is using named virtual classroom model. no need to increment live user and other quotas in DB.");
            }  

            
            logger.info("MeetingUserQuota Account " + count.m_account.getDatabaseId() + " adding "+ amount + " quota(s) for meeting "
                        + sco.getDatabaseId()+ ".");
            
        }
        return committedAmount;
    }
    
    /**
     * Charges overage against the account's live-overage pack and runs threshold alerts. Example:
     * limit 100, 70 used and overage 10 give a previous balance of 30 and a returned row showing
     * 80 used.
     */
    public static Row updateBurstPackUsage(Context ctx, Id accountId, long overage) throws Exception
    {
        AclQuota quota = new AclQuota(accountId);
        quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_OVERAGE);
        Row quotaInfo = ctx.fetch(quota);
        // sending usage alerts and handling any alert resets
        long previousBalance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
        ACLDAL.updateBurstPackQuota(ctx,accountId, overage);
        // The fetched row is adjusted in memory rather than re-read, so the threshold check and
        // the caller see usage after the update.
        quotaInfo.set(AclQuota.USED, quotaInfo.getLong(AclQuota.USED) + overage);
        ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_LIVE_OVERAGE, previousBalance, quotaInfo);
        return quotaInfo;
    }
    
    /**
     * Charges conversion packs. A missing quota row is reported as NoQuota rather than NoData.
     */
    public static Row updateMP4ConversionPackUsage(Context ctx, Id accountId, long overage) throws Exception
    {
        AclQuota quota = new AclQuota(accountId);
        quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_MP4_CONVERSION_PACKS);
        Row quotaInfo = null;
        try
        {
            quotaInfo = ctx.fetch(quota);
        } catch (StatusException.NoData e){
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_MP4_CONVERSION_PACKS);
        }
        long limit = quotaInfo.getLong(AclQuota.LIMIT);
        // A limit of 1000000000 is charged without a balance check or threshold alerts.
        if ("1000000000".equals("" + limit)){
            
            ACLDAL.updateMP4ConversionPackQuota(ctx,accountId, overage);
            quotaInfo.set(AclQuota.USED, quotaInfo.getLong(AclQuota.USED) + overage);
        } else {
            // sending usage alerts and handling any alert resets
            long previousBalance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
            // Example: limit 20 with 15 used gives a balance of 5, so an overage of 6 throws
            // before anything is charged.
            if (previousBalance < overage)
            {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_MP4_CONVERSION_PACKS);
            }
            ACLDAL.updateMP4ConversionPackQuota(ctx,accountId, overage);
            quotaInfo.set(AclQuota.USED, quotaInfo.getLong(AclQuota.USED) + overage);
            ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_MP4_CONVERSION_PACKS, previousBalance, quotaInfo);
        }        
        return quotaInfo;
    }
    
    public static void scanBurstPackUsage(Context ctx, Id accountId, Row quotaInfo) throws Exception
    {
        
        // Tolerance lets usage run a little past the limit. Example: limit 100 and margin 10
        // disable packs at 111 used, not at 110.
        if (quotaInfo.getLong(AclQuota.USED) > quotaInfo.getLong(AclQuota.LIMIT) + ConfigProperty.overageToleranceMargin)
        {
            disableBurstPacks(ctx, accountId);
        }        
    }    
    
    /**
     * Turns the burst-pack flag off, then rewrites the meeting quotas chosen by the account's
     * pricing model: the account live-user quota for "concurrent-attendee", otherwise the
     * per-meeting quotas on both meeting trees.
     */
    public static void disableBurstPacks(Context ctx, Id accountId) throws Exception
    {
        AclField aclField = new AclField(accountId);
        aclField.set(AclField.FIELD_ID, FieldName.AF_BURST_PACK_ENABLED);
        aclField.set(AclField.VALUE, false);
        ctx.update(aclField);
        
        AclField pricingModel = new AclField(accountId);
        pricingModel.set(AclField.FIELD_ID, FieldName.AF_PRICING_MODEL_MEETING);
        Row pricingModelInfo = ctx.fetch(pricingModel);

        if ("concurrent-attendee".equals(pricingModelInfo.getString(AclField.VALUE)))
        {
            updateLiveUserQuotaForBurstPack(ctx, accountId, false);
        }
        else
        {
            updatePerMeetingQuotasForBurstPack(ctx, accountId, false);
        }
    }


    /**
     * The current limits are archived to history before updateMeetingQuotas changes them, so the
     * old values remain on record.
     */
    public static void updateLiveUserQuotaForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception
    {
        
        AclQuota quota3 = new AclQuota(accountId);
        quota3.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_USER);
        
        updateAclQuotaHistory(ctx, ctx.fetch(quota3));
        ACLDAL.updateMeetingQuotas(ctx, accountId, null, null, burstPack, AclQuota.TYPE_LIVE_USER);
    }
    
    /**
     * Each account has a shared meeting tree and a user meeting tree. Both per-meeting quotas are
     * archived before both are rewritten in one DAL call.
     */
    public static void updatePerMeetingQuotasForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception
    {

        Id treeId1 = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
        Id treeId2 = ScoManager.getTreeByType(ctx, Tree.TYPE_USER_MEETING, accountId).getId(Tree.ID);
        
        AclQuota quota1 = new AclQuota(treeId1);
        quota1.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        updateAclQuotaHistory(ctx, ctx.fetch(quota1));
        
        AclQuota quota2 = new AclQuota(treeId2);
        quota2.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        updateAclQuotaHistory(ctx, ctx.fetch(quota2));
        
        ACLDAL.updateMeetingQuotas(ctx, accountId, treeId1, treeId2,  burstPack, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
    }

    /**
     * Records the period a quota's limits were in force: the latest history record is extended
     * when the limits still match, otherwise a new record runs from the latest record's end, or
     * from the quota's begin date when none exists, until now.
     */
    public static void updateAclQuotaHistory(Context ctx, Row oldQuotaInfo) throws Exception
    {
       
        Date currentDate = ctx.getDate();
        Date startDate = null;
              
        try 
        {
            Row latestRecordInfo = ACLDAL.getLatestQuotaHistoryRecord(ctx, oldQuotaInfo.getId(AclQuota.ID), oldQuotaInfo.getString(AclQuota.QUOTA_ID));
            
            // Both the hard limit and the soft limit must match for the latest record to be
            // extended instead of starting a new one.
            if (latestRecordInfo.getLong(AclQuotaHistory.LIMIT) == oldQuotaInfo.getLong(AclQuota.LIMIT) && latestRecordInfo.getLong(AclQuotaHistory.SOFT_LIMIT) == oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT))
            {
                // the latest history record already has the current limit and soft limit: just update its date_end
                AclQuotaHistory latestRecord = new AclQuotaHistory(latestRecordInfo.getId(AclQuotaHistory.HISTORY_ID));
                latestRecord.set(AclQuotaHistory.DATE_END, currentDate);
                ctx.update(latestRecord);
                return; 
            } else {
                // limits changed: a new history record starts where the latest one ended
                startDate = latestRecordInfo.getDate(AclQuota.DATE_END);
            }
            
        } catch(StatusException.NoData e) 
        {
           // no history record yet for this quota: the start date is taken from the quota itself
           startDate = oldQuotaInfo.getDate(AclQuota.DATE_BEGIN);
        } 
        
        AclQuotaHistory quotaHistory = new AclQuotaHistory();
        // Each new history record gets a fresh id from the context.
        quotaHistory.set(AclQuotaHistory.HISTORY_ID, ctx.getNextId());
        quotaHistory.set(AclQuotaHistory.ACL_ID, oldQuotaInfo.getId(AclQuota.ID));
        quotaHistory.set(AclQuotaHistory.QUOTA_ID, oldQuotaInfo.getString(AclQuota.QUOTA_ID));
        quotaHistory.set(AclQuotaHistory.DATE_BEGIN, startDate);
        quotaHistory.set(AclQuotaHistory.DATE_END, currentDate);
        quotaHistory.set(AclQuotaHistory.LIMIT, oldQuotaInfo.getLong(AclQuota.LIMIT));
        quotaHistory.set(AclQuotaHistory.SOFT_LIMIT, oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT));
        ctx.update(quotaHistory);
    }
    
    /**
     * Returns days left in the 30-day grace period after the quota's end date, or 0 when the quota
     * has not yet ended or the lookup fails. Example: ended 10 days ago gives 20. Under a full day
     * left truncates to 0 and is reported as 1. Once the grace period is over, the negative day
     * count is returned as is.
     */
    public static long getQuotaGracePeriodStatus(Context ctx, Id acl, String type) throws Exception{
        long gracePeriodLeft = 0;
        try
        {
            Row row = ACLDAL.getQuota(ctx, acl, type);
            Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 30*MILLSECS_PER_DAY);
            long daysLeft = (gracedate.getTime() - ctx.getDate().getTime()) / MILLSECS_PER_DAY;
            if (daysLeft == 0)
            {
                gracePeriodLeft = 1;
            }
            else if (daysLeft < 30)
            {
                gracePeriodLeft = daysLeft;
            }
        }
        catch (Exception e)
        {
        }
        return gracePeriodLeft;
    }

    // throws NoData when the named webinar or its license group no longer exists
    private static void validateNamedWebinarLicense(Context ctx, Row quota) throws Exception {
        // Confirms the seminar sco still exists before looking up its license group.
        ctx.fetch(new Sco(quota.getId(AclQuota.ID)));
        // A named webinar without a license group counts as invalid, and getQuota reports it as
        // QuotaExpired.
        Id groupId = ScoDAL.getNamedWebinarLicenseGroupId(ctx, quota.getId(AclQuota.ID));
        if (groupId == null){
            throw new StatusException.NoData ();
        }
        ctx.fetch(new Principal(groupId));
    }
    
    /**
     * Resolves the quota row for an ACL. A seminar uses its named webinar quota when one exists
     * and is still valid, otherwise its seminar quota; anything else uses the plain quota. A row
     * whose window ended up to 30 days ago is still returned. One not yet begun, or more than 30
     * days past its end, throws QuotaExpired.
     */
    protected static Row getQuota(Context ctx, Id acl, String type) throws Exception
    {
        Row row = null;
        if (isSeminar(ctx, acl))
        {
            row = ACLDAL.getNamedWebinarQuota(ctx, acl);
            if (row != null){
                try
                {
                    validateNamedWebinarLicense(ctx,row);
                }
                catch (StatusException.NoData e)
                {
                    logger.debug("Seminar is named webinar and its license is disabled as user is no longer part of a webinar group");
                    throw new StatusException.NoAccess.QuotaExpired();
                }
            } 
            if (row == null){
                row = ACLDAL.getSeminarQuota(ctx, acl, type);
            } 
        }
        else
        {
            row = ACLDAL.getQuota(ctx, acl, type);
        }
        if (ctx.getDate().after(row.getDate(AclQuota.DATE_END))
                || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))
        {
            // Example: a quota that ended 10 days ago is still returned, while one that ended 31
            // days ago is refused.
            Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 30
                    * MILLSECS_PER_DAY);
            if (ctx.getDate().after(gracedate)
                    || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))
            {
                throw new StatusException.NoAccess.QuotaExpired();
            }
        }
        return row;
    }

    /**
     * Resolves a virtual classroom's quota from the named license when one applies, else from the
     * account's meeting tree. The date and grace checks match getQuota, but a failure throws
     * NoQuota with the type instead of QuotaExpired.
     */
    protected static Row getVirtualClassroomQuota(Context ctx, Id scoId, Id accountId, String type) throws Exception
    {
        Row row = checkAndGetNamedVCLicense(ctx, scoId, accountId);
        if (row == null)
        {
            // not using a named virtual classroom license: use the quota of the account's meeting tree
            Id treeId1 = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
            row = ACLDAL.getQuota(ctx, treeId1, type);
        }
        if (ctx.getDate().after(row.getDate(AclQuota.DATE_END))
                || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))
        {
            Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 30
                    * MILLSECS_PER_DAY);
            if (ctx.getDate().after(gracedate)
                    || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))
            {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        }
        return row;
    }
    // check if associated named virtual classroom. if yes, return the virtual classroom quota. otherwise, return NULL
    public static Row checkAndGetNamedVCLicense(Context ctx, Id scoId, Id accountId)
    {
        // Stays null unless the named-room branch finds a license quota. The owner branch returns
        // directly and skips the usage logs.
        Row quota = null;
        Id roomOwnerId = null;
        try
        {
            Row sco = ctx.fetch(new Sco(scoId));
            // Anything that is not a virtual classroom returns null before any license lookup.
            if (!sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
                return null; // not a virtual classroom
            // With the account feature off, the method falls through and returns null.
            if (QuotaManager.isNamedVCManagerEnabled(ctx, accountId))
            {
                logger.debug("Named Virtual classroom feature is enabled for account " + accountId.getDatabaseId());
                // When the room has an owner, that owner's membership in the named VC admins group
                // alone decides whether the named license applies.
                roomOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoId, accountId);
                if (roomOwnerId != null)
                {
                    if (PrincipalManager.isPrincipalMemberOfGroupType(ctx, roomOwnerId, accountId, Principal.TYPE_NAMED_VC_ADMINS) == true)
                    {
                        logger.debug("Using named virtual classroom quota for my room " + scoId.getDatabaseId());
                        return ScoDAL.getNamedVCLicenseQuota(ctx, accountId);
                    }
                    else
                    {
                        logger.debug("Not using named virtual classroom quota for my room " + scoId.getDatabaseId());
                        return null;
                    }
                }
                // Without an owner, the named license applies only when the room is registered as
                // a named virtual classroom.
                Row room = ScoDAL.getNamedVirtualClassroomInfo(ctx, scoId);
                if (room != null)
                {
                    quota = ScoDAL.getNamedVCLicenseQuota(ctx, accountId);
                    logger.debug("Virtual class room " + scoId.getDatabaseId() + " is a named virtual class room");
                }
            }
            if (quota != null)
            {
                logger.debug("Virtual classroom " + scoId.getDatabaseId() + " is using NVCM quota");
            }
            else
            {
                logger.debug("Virtual classroom " + scoId.getDatabaseId() + " is not using NVCM quota");
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at debug level and null is returned, so callers fall back to
            // the ordinary meeting quota.
            logger.debug("failed to find name virtual classroom quota " + e.getMessage());
        }
        return quota;
    }

    public static Row getSeminarQuota(Context ctx, Id acl, String type)
            throws Exception
    {
        // Same checks as getQuota, including its non-seminar path when the ACL is not a seminar.
        return getQuota(ctx, acl, type);
    }

    public static boolean isSeminar(Context ctx, Id acl)
            throws Exception
    {
        return ACLDAL.isSeminar(ctx, acl);
    }

    /**
     * Periodic maintenance: releases training seats, drops cache entries for meetings no longer
     * active on this host, and once per lifespan reloads non-seminar limits and the named
     * organizer cache.
     */
    public static void cleanupCachedQuotas(Context ctx) throws Exception
    {

        long millis = System.currentTimeMillis();
        boolean updateLimit = false;
        if (millis >= m_nextCachedQuotaUpdate)
        {
            updateLimit = true;
            // The next refresh is scheduled from the current time, so a late run pushes later ones
            // back.
            m_nextCachedQuotaUpdate = millis + CACHED_QUOTA_LIFESPAN;
        }
        // cleanUp catches its own failures, so the cache pass below runs even when the training
        // release failed.
        cleanUp(ctx);
        synchronized (m_roomSizeCount)
        {
            Iterator iter = m_roomSizeCount.values().iterator();
            while (iter.hasNext())
            {
                MeetingRoomCount count = (MeetingRoomCount) iter.next();
                String icon = count.m_icon;
                // Removal goes through the iterator because removing via the map during iteration
                // would break the iteration.
                if (!RTMPHandler.isActiveOnHost(RTMPManager.getMeetingInstance(count.m_account, count.m_scoId)))
                {
                    //no longer active in the system, cleanup
                    iter.remove();
                    continue;
                }
                try
                {
                    // Seminar limits come from the session's effective load and are not reloaded
                    // here.
                    if (updateLimit && !count.m_isSeminar)
                    {
                        Row quota = null;
                        if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon))
                        {
                            quota = getVirtualClassroomQuota(ctx, count.m_scoId, count.m_account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        else
                        {
                            quota = getQuota(ctx, count.m_scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        count.m_limit = quota.getLong(AclQuota.LIMIT);
                    }
                }
                catch (StatusException.NoData e)
                {
                    // no limit seats defined for this account in table AclQuota
                    // treated as a very large limit for concurrent users
                    count.m_limit = 1000000L;
                }
                catch (StatusException.NoAccess.NoQuota e)
                {
                    // An exhausted or expired quota leaves the meeting with limit 0. Other
                    // exceptions propagate, skipping the remaining entries and the organizer
                    // refresh.
                    count.m_limit = 0L;
                }
                catch (StatusException.NoAccess.QuotaExpired e)
                {
                    count.m_limit = 0L;
                }
            }
        }
        if (updateLimit)
        {
            try
            {
                // Failures here are logged so the rest of the maintenance still counts as done.
                updateNamedOrganizerQuotasCache(ctx);
            }
            catch (Exception e)
            {
                logger.error("There was a problem trying to update the named organizer quota cache, exception: " + e.getMessage());
            }
        }

    }

    public static int resetLiveUserUsage(Context ctx) throws Exception
    {
        // Returns the number of live-user usages the DAL corrected.
        return ACLDAL.resetIncorrectLiveUserUsage(ctx);
    }

    public static boolean isMonthlyQuota(Context ctx, String quotaId)
            throws Exception
    {
        return ACLDAL.isMonthlyQuota(ctx, quotaId);
    }

    // record and enforce usage in monthly time artifact; call this before increment
    public static void updateMonthlyQuota(Context ctx, AclQuota quota)
            throws Exception
    {
        // Month boundaries are computed in GMT, independent of the server's default time zone.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        try
        {
            Row quotaUpdate = ctx.fetch(quota);
            // Carries the stored usage over only when the stored period began in the current
            // month. Otherwise usage restarts at 0.
            if (quotaUpdate.getDate(AclQuota.DATE_BEGIN).getMonth() == cal.getTime().getMonth())
            {
                quota.set(AclQuota.USED, quotaUpdate.getLong(AclQuota.USED));
            }
            else
            {
                // new month, reset used
                quota.set(AclQuota.USED, 0l);
            }

        }
        catch (StatusException.NoData e)
        {
            // this value cannot be null and so we set it to 0             
            quota.set(AclQuota.USED, 0l);
        }
        // set quota begin and end dates
        cal.set(cal.getTime().getYear() + 1900, cal.getTime().getMonth(), 1, 0, 0, 0);
        // The period begins on the first day of the current month at midnight.
        quota.set(AclQuota.DATE_BEGIN, cal.getTime());
        // Adding one month gives the next first-of-month, and Calendar rolls the year, so a
        // December period ends on the first of January.
        cal.add(GregorianCalendar.MONTH, 1);
        quota.set(AclQuota.DATE_END, cal.getTime());
        ctx.update(quota);
    }
    
    /**
     * Maps an ACL and an action to the quota type it consumes, or null when none applies, in which
     * case the callers return without changes. Example: VIEW on a meeting outside the seminar tree
     * gives live users, and VIEW on a course gives training users.
     */
    private static String getQuotaIdFromAction(Context ctx, Id acl, int action)
            throws Exception
    {
        String result = null;
        Row aclInfo = ACLDAL.getAclInfo(ctx, acl, action);
        // Any non-null principal-type marks the ACL as a principal, which takes precedence over
        // the hard-disk and meeting checks for CREATE.
        boolean isPrincipal = !aclInfo.isNull("principal-type");
        
        // extract folder, course and sco types
        boolean isCourse = !aclInfo.isNull("tree-type") 
                            && (aclInfo.getLong("tree-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_COURSE) || 
                                    (aclInfo.getLong("tree-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_USER_COURSE)));
        // A meeting in the seminar tree is excluded from live-user counting for VIEW, and its VIEW
        // action resolves to null.
        boolean isSeminar = !aclInfo.isNull("tree-type") 
                && aclInfo.getLong("tree-type") ==  Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_SEMINAR);
        boolean isHardDisk = !aclInfo.isNull("sco-type") 
            && aclInfo.getLong("sco-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_CONTENT);
        boolean isMeeting = !aclInfo.isNull("sco-type") 
            && aclInfo.getLong("sco-type") == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_MEETING);
        switch (action)
        {
            case ACTION_CREATE:
                if (isPrincipal)
                    result = AclQuota.TYPE_NUM_OF_MEMBERS;
                else if (isHardDisk) 
                    result = AclQuota.TYPE_HARD_DISK;
                else if (isMeeting)
                     result = AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT;
                break;
            case ACTION_VIEW:
                if (isMeeting && !isSeminar)
                    result = AclQuota.TYPE_LIVE_USER;
                else if (isCourse)
                    result = AclQuota.TYPE_TRAINING_USER;
                break;
            case ACTION_GET:
                // GET maps to bandwidth for every kind of ACL.
                result = AclQuota.TYPE_BANDWIDTH;
        }
        return result;
    }

    // if type is specified then perform the operation just agains it
    // otherwise count should be used to identify type
    public static void incrementQuota(Context ctx, Id acl, String type,
            int action, long count) throws Exception
    {
        // previous and limit are read before the increment. If the read itself throws NoQuota,
        // limit stays 0 and the unlimited check in the monthly path below never matches.
        long previous  = 0;
        long limit = 0;//initialization to avoid VerifyError
        // An explicit type skips the action mapping; a null type that cannot be resolved changes
        // nothing.
        if (type == null)
        {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null)
            {
                return;
            }
        }
        try
        {
            Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(ctx, acl, type);
            previous = quotaRows.getLong(AclQuota.USED);
            //Callers are depending on a -1 being returned in the scenarios of
            //different accounts 
            if (!type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) && !type.equals(AclQuota.TYPE_LIVE_USER))
            {
                previous = -1;
            }
            limit = quotaRows.getLong(AclQuota.LIMIT);

            // With the config flag off, an unlimited live-user, hard-disk or bandwidth quota is
            // neither incremented nor threshold-checked.
            if (!ConfigProperty.updateUsedIfUnlimitedQuota && 
              String.valueOf(limit).equals("1000000000") && skipTypeIfUnlimited(type))
            {
                logger.info("incrementQuota: unlimited quota, skipping");
                return;
            }
            else
            {
              ACLDAL.incrementQuota(ctx, acl, type, count);
            }
            // Runs only after a successful increment, with -1 as previous for most types.
            ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
        }
        catch (StatusException.NoAccess.NoQuota e)
        {
            // For types other than active objects, members and per-meeting users, a monthly quota
            // is rolled into the current month and the increment retried. A StatusException in
            // that retry path, or a non-monthly type, rethrows the original NoQuota.
            if (!AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type)
                    && !AclQuota.TYPE_NUM_OF_MEMBERS.equals(type)
                    && !AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(type))
            {
                try
                {
                    if (ACLDAL.isMonthlyQuota(ctx, type))
                    {
                        AclQuota quota = new AclQuota();
                        quota.set(AclQuota.ID, acl);
                        quota.set(AclQuota.QUOTA_ID, type);
                        updateMonthlyQuota(ctx, quota);

                        if (!ConfigProperty.updateUsedIfUnlimitedQuota && 
                          String.valueOf(limit).equals("1000000000") && skipTypeIfUnlimited(type))
                        {
                          logger.info("incrementQuota: unlimited quota, skipping");
                        }
                        else
                        {
                          ACLDAL.incrementQuota(ctx, acl, type, count);
                        }
                        return;
                    }
                }
                catch (StatusException f)
                {
                    /* throw original exception */
                }
                throw e;
            }
            // For the three excluded types, an ACL with no limit defined absorbs the failed
            // increment silently, while a real limit rethrows.
            if (!ACLDAL.hasLimit(ctx, acl, type))
            {
                return;
            }
            throw e;
        }
    }
    
    public static boolean skipTypeIfUnlimited(String type) throws Exception
    {
        // The quota types whose usage is left untouched when unlimited and the config flag is off.
        boolean isSkip = false;
        
        isSkip = AclQuota.TYPE_LIVE_USER.equals(type) 
               || AclQuota.TYPE_HARD_DISK.equals(type)
               || AclQuota.TYPE_BANDWIDTH.equals(type);
        
        return isSkip;
    }
    
    /**
     * Raises live-user usage through a separate Context created here and closed in finally, so the
     * caller's transaction state does not govern it. The amount is returned only when the
     * increment ran; an unlimited quota with the flag off returns 0.
     */
    public static long incrementLiveUserQuota(Context mainCtx, Id acl, long count) throws Exception
    {
        String type = AclQuota.TYPE_LIVE_USER;
        Context newCtx = null;
        long committedCount = 0;
        long previous  = 0;
        long limit = 0;//initialization to avoid VerifyError
        try
        {
            newCtx = new Context("incrementLiveUserQuota");
            
            Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(newCtx, acl, type);
            previous = quotaRows.getLong(AclQuota.USED);
            limit = quotaRows.getLong(AclQuota.LIMIT);

            // No type filter is needed here because the type is fixed to live users.
            if (!ConfigProperty.updateUsedIfUnlimitedQuota && String.valueOf(limit).equals("1000000000"))
            {
                logger.info("incrementQuota: unlimited quota, skipping");
                return committedCount;
            }
            
            ACLDAL.incrementQuota(newCtx, acl, type, count);
            // Set after the increment, so a failed increment throws without a revert, while a
            // failed threshold check reverts the increment before rethrowing.
            committedCount = count;
            ThresholdManager.checkThresholdExceeded(newCtx, acl, type, previous);
            return committedCount;
        }
        catch (Exception e)
        {
            if (committedCount != 0)
            {
                // if any exceptions & committed count updated
                // then revert usage 
                try
                {
                    ACLDAL.incrementQuota(newCtx, acl, type, count * -1);
                }
                catch (Exception f)
                {
                    logger.error("Failed to revert live-user quota for acl=" + acl.getDatabaseId(), f);
                }
            }
            throw e;
        }
        finally
        {
            if (newCtx != null)
            {
                try
                {
                    // Close failures are ignored so they cannot hide the result or the original
                    // exception.
                    newCtx.close();
                }
                catch (Exception f)
                { /* Ignore */}
            }
        }
    }
    
    /**
     * Undoes an amount previously returned by addLiveUser or incrementLiveUserQuota, in a context
     * of its own. Failures are only logged, so callers cannot tell whether the revert happened.
     */
    public static void revertLiveUserQuota(Id acl, long count)
    {
        String type = AclQuota.TYPE_LIVE_USER;
        Context ctx = null;
        try
        {
            ctx = new Context("revertLiveUserQuota");
            
            ACLDAL.incrementQuota(ctx, acl, type, count * -1);
        }
        catch (Exception e)
        {
            logger.error("Failed to revert live-user quota for acl=" + acl, e);
        }
        finally
        {
            if (ctx != null)
            {
                try
                {
                    ctx.close();
                }
                catch (Exception f)
                { /* Ignore */}
            }
        }
    }

    /**
     * Sets usage to count instead of adding to it, then runs threshold alerts with the same -1
     * convention as incrementQuota.
     */
    public static void updateQuota(Context ctx, Id acl, String type,
            int action, long count) throws Exception
    {
        if (type == null)
        {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null)
            {
                return;
            }
        }
        Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(ctx, acl, type);
        long previous = quotaRows.getLong(AclQuota.USED);
        //Callers are depending on a -1 being returned in the scenarios of
        //different accounts 
        if (!type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) && !type.equals(AclQuota.TYPE_LIVE_USER))
        {
            previous = -1;
        }
        long limit = quotaRows.getLong(AclQuota.LIMIT);
        
        // The skip compares against the adjusted previous, so only member and live-user quotas
        // normally match. Example: a live-user quota at 12 updated to 12 is not rewritten.
        if (!ConfigProperty.updateUsedIfUnlimitedQuota && previous == count)
        {
           logger.info("updateQuota: usage unchanged, skipping update");
        }
        else
        {
          ACLDAL.updateQuota(ctx, acl, type, count);
        }
        // Alerts are skipped when the limit equals the unlimited enum value and the config flag is
        // off.
        if (!ConfigProperty.updateUsedIfUnlimitedQuota && String.valueOf(limit).equals(AclQuota.ENUM_QUOTA_VALUES_UNLIMITED))
        {
           logger.info("updateQuota: unlimited quota, skipping check");
        }
        else
        {
           ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
        }
    }

    /**
     * Throws NoQuota when amount more would exceed the quota, unless the monthly check allows it.
     * A type that cannot be resolved passes.
     */
    public static void checkQuotaAvailable(Context ctx, Id acl, String type, int action, long amount) throws Exception
    {
        if (type == null)
        {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null)
            {
                return;
            }
        }
        // Training seats are checked through reserveTrainingLicense and confirmTrainingLicense
        // instead.
        if (AclQuota.TYPE_TRAINING_USER.equals(type))
        {
            return;
        }
        try
        {
            ACLDAL.checkQuotaAvailable(ctx, acl, type, amount);
        }
        catch (StatusException.NoAccess.NoQuota e)
        {
            // A monthly quota may still have room once usage is counted against the current month,
            // in which case the amount is allowed.
            if (ACLDAL.monthlyQuotaCheck(ctx, type, acl, amount))
            {
                return;
            }

            throw e;
        }
    }
    
    public static void updateMeetingSessionQuota(Context ctx, Id seminarLicenseAcl) throws Exception
    {
        ACLDAL.updateMeetingSessionQuota(ctx, seminarLicenseAcl);
    }
    
    /**
     * Account database id string to named-organizer limit string, filled by
     * updateNamedOrganizerQuotasCache and read by isNamedOrganizerLicModel.
     */
    private static Map m_namedOrganizerQuotas = Collections.synchronizedMap(new HashMap());

    private static void updateNamedOrganizerQuotasCache(Context ctx) throws Exception
    {
        // We need to retrieve the e_account id of every account in the system that currently has active Named Organizers licenses
        Rows quotas = ACLDAL.getNamedOrganizerQuotas(ctx);
        // An empty result leaves the cache unchanged.
        if (quotas.rowCount() == 0)
        {
            logger.error("No named organizer quotas found in the system");
            return;
        }
        synchronized (m_namedOrganizerQuotas)
        {
            // Entries are added or overwritten. Accounts missing from the result keep their
            // previous cached value.
            for (Iterator iter = quotas.iterator(); iter.hasNext();)
            {
                Row child = (Row) iter.next();
                String limit = child.getString(AclQuota.LIMIT);
                Id accountId = child.getId(Principal.ACCOUNT_ID);
                String key = String.valueOf(accountId.getDatabaseId());
                m_namedOrganizerQuotas.put(key, limit);
            }
        }
    }

    /**
     * True when the account's cached named-organizer limit is set and is not the unlimited value.
     * Example: "5" gives true. A cache miss triggers one refresh; if the account is still missing,
     * it is stored as unlimited, so later calls return false without querying until a refresh
     * overwrites the entry. Any exception returns false.
     */
    public static boolean isNamedOrganizerLicModel(Context ctx, Id accountId)
    {
        boolean isNamedOrganizer = false;
        try
        {
            String key = String.valueOf(accountId.getDatabaseId());
            boolean toUpdate = false;
            synchronized (m_namedOrganizerQuotas)
            {
                if (m_namedOrganizerQuotas.containsKey(key) == false)
                {
                    toUpdate = true;
                }
            }
            // The refresh runs outside the lock, so two threads missing at once may both refresh.
            // Each put is idempotent.
            if (toUpdate == true)
            {
                // for upgrades scenarios, the cache might be empty. I proceed to try to update it here
                updateNamedOrganizerQuotasCache(ctx);
            }
            synchronized (m_namedOrganizerQuotas)
            {
                String limit = (String) m_namedOrganizerQuotas.get(key);
                if (limit == null || limit.isEmpty())
                {
                    // not found: the account is cached as unlimited until the next cache refresh
                    logger.warn("Named host qouta for account with Id = " + accountId.toString()
                            + " was not found in the cache. Assuming the account is not using named host license model.");
                    m_namedOrganizerQuotas.put(key, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
                }
                else
                {
                    if (!AclQuota.ENUM_QUOTA_VALUES_UNLIMITED.equals(limit))
                    {
                        isNamedOrganizer = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("There was a problem trying to retrieve named host quota for account with id = " + accountId.toString()
                    + ", exception: " + e.getMessage());
        }
        return isNamedOrganizer;
    }

    /**
     * Finds the scheduled session that covers startDate for a seminar, or returns null. Every
     * exception, including an expired quota from the seminar quota check, is logged and turned
     * into null.
     */
    public static Row getSessionForSeminar(Context ctx, Id sco, Date startDate, boolean isMeetingFailover)
    {
        Row session = null;
        try {
                // Validates the seminar's quota first, so a seminar without a usable quota never
                // reports a session.
                Row quotarow = QuotaManager.getSeminarQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                if (quotarow == null) {
                    throw new StatusException.NoData();
                }
                
                if (startDate != null) 
                {
                    // The launch buffer lets a session be found shortly before its scheduled
                    // start.
                    session = ScoDAL.getAssociatedSeminarSessionForSeminar(ctx, sco, startDate, ConfigProperty.seminarLaunchBuffer);
                    if (session == null && isMeetingFailover) 
                    {
                        // special case for meeting failover re-entry, we should try session find logic 
                        // without start buffer
                        logger.info("Finding session for meeting failover scenario.." );
                        // Retried with no buffer only for failover re-entry after the buffered
                        // lookup found nothing.
                        session = ScoDAL.getAssociatedSeminarSessionForSeminar(ctx, sco, startDate, 0L);
                        if (session == null) 
                        {
                            logger.info("No seminar session for seminar_id " + sco.getDatabaseId() + " was found ");
                        } 
                        else
                        {
                            logger.info("session found within meeting shutdown period ; seminar_id = " + sco.getDatabaseId() + " in time slot " + startDate.toString());                            
                        }
                    }
                } else {
                    logger.info("Session for seminar_id = " + sco.getDatabaseId() + " found in time slot " + startDate.toString());
                }
        } catch (Exception e) {
                logger.error("getSessionForSeminar::failed to find session with error " + e.getMessage());
        }
        return session;
    }
    /**
     * Reports the cached session state of a running seminar as a row. The standby defaults are
     * returned for a non-seminar entry or a seminar still without a session. A sco with no cache
     * entry throws NoData, which is logged and rethrown.
     */
    public static Row getRunningSeminarInfo(Context ctx, Id sco) throws Exception
    {
        Row ret = Row.emptyRow();
        ret.set("standby", Boolean.TRUE.booleanValue());
        ret.set("meeting-start-time", "");
        ret.set("meeting-end-time", "");
        // Values are set as strings, so "limit" carries the standby value in text form.
        ret.set("limit", "" + ConfigProperty.quotaValueOutsideScheduledTime);
        ret.set("sessionid", "");
        try
        {
            synchronized (m_roomSizeCount)
            {
                    String key = String.valueOf(sco.getDatabaseId());
                    if (!m_roomSizeCount.containsKey(key))
                    {
                        throw new StatusException.NoData();
                    }

                    MeetingRoomCount count = (MeetingRoomCount) m_roomSizeCount.get(key);
                    if (count.m_isSeminar)
                    {
                        if (count.m_beginDate != null && count.m_endDate != null) 
                        {
                            ret.set("standby", Boolean.FALSE.booleanValue());
                            ret.set("meeting-start-time", count.m_beginDate);
                            ret.set("meeting-end-time", count.m_endDate);
                            ret.set("session-name", count.m_sessionName);
                            ret.set("limit", "" + count.m_limit);
                            ret.set("sessionid", "" + count.m_sessionId.getDatabaseId());
                        }
                        else
                        {
                            // Attaches a session found now to the cache entry, as addLiveUser
                            // does, so later joins use its effective load.
                            Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
                            if (session != null)
                            {
                                Date beginDate = session.getDate(Sco.DATE_BEGIN);
                                Date endDate = session.getDate(Sco.DATE_END);
                                count.m_beginDate = beginDate;
                                count.m_endDate = endDate;
                                count.m_sessionId = session.getId(Sco.ID);
                                count.m_limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, count.m_sessionId,
                                        count.m_isSeminar);
                                count.m_sessionName = session.getString(Sco.NAME);
                                ret.set("standby", Boolean.FALSE.booleanValue());
                                ret.set("meeting-start-time", count.m_beginDate);
                                ret.set("meeting-end-time", count.m_endDate);
                                ret.set("session-name", count.m_sessionName);
                                ret.set("limit", "" + count.m_limit);
                                ret.set("sessionid", "" + count.m_sessionId.getDatabaseId());
                                logger.info("getRunningSeminarInfo::Session info for running seminar are = sessionname = "
                                        + count.m_sessionName + ", sessionId = " + count.m_sessionId.getDatabaseId()
                                        + ",limit=" + count.m_limit
                                        + ", starttime=" + (count.m_beginDate != null ? count.m_beginDate.toString() : "")
                                        + ", endtime=" + (count.m_endDate != null ? count.m_endDate.toString() : ""));
                            }
                        }
                    }
            }
            return ret;
            }
            catch (Exception e)
            {
                    logger.error("getRunningSeminarInfo::exception with error message " + e.getMessage());
                    throw e;
            }
    }

    
    /**
     * A meeting host, or failing that a presenter, may exceed a meeting's limit. Any error during
     * the lookup denies.
     */
    public static boolean isUserAllowedOverQuota(Context ctx, Id sco) throws Exception
    {
        boolean ret = true;
        try
        {
            ret = MeetingManager.isMeetingHost(ctx,sco,ctx.getUser());
            if (ret == false)
            {
                ret = MeetingManager.isMeetingPresenter(ctx,sco,ctx.getUser());
            }
        }
        catch (Exception e)
        {
            ret = false;
            logger.info("isUserAllowedOverQuota::exception with error message " + e.getMessage());
        }
        return ret;
    }
    
    /**
     * Changes the cached end time only for a seminar that already has a session, so standby
     * seminars are untouched. Errors are logged, not thrown.
     */
    public static void resetRunningSeminarEndTime(Context ctx, Id sco, Date newEndDate)
    {
        try
        {
            synchronized (m_roomSizeCount)
            {
                    String key = String.valueOf(sco.getDatabaseId());
                    if (m_roomSizeCount.containsKey(key))
                    {
                            MeetingRoomCount count = (MeetingRoomCount) m_roomSizeCount.get(key);
                            if (count.m_isSeminar && count.m_endDate != null) {
                                    count.m_endDate = newEndDate;
                            }
                    }
            }
        }
        catch (Exception e)
        {
                logger.error("resetSeminarEndTime::exception with error message " + e.getMessage());
        }
    }
    
    /**
     * Returns a new list with a snapshot of each cached seminar entry, ordered as the map
     * iterates.
     */
    public static List<SeminarData> getSeminarDetails() {

        List<SeminarData> ret = new ArrayList<SeminarData>();
        Iterator iter = m_roomSizeCount.values().iterator();
        while (iter.hasNext())
        {
            MeetingRoomCount count = (MeetingRoomCount) iter.next();
            if (count.m_isSeminar)
            {
               ret.add(count.getSeminarData());
            }
         }     
        return ret;
    }

    /**
     * Reads the account flag enabling named virtual classrooms. A missing field or any lookup
     * failure counts as disabled.
     */
    public static boolean isNamedVCManagerEnabled(Context ctx, Id accountId)
    {
        boolean result = true;
        try
        {
            AclField field = new AclField(accountId);
            field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);
            result = ctx.fetch(field).getBoolean(AclField.VALUE);
        }
        catch (Exception e)
        {
            result = false; 
        }
        return result;
    }

    public static long getNamedVCCapacity(Context ctx, Id accountId)
    {
        try { 
            // Returns the named virtual classroom license limit, or 0 when the quota cannot be
            // read.
            return ScoDAL.getNamedVCLicenseQuota(ctx, accountId).getLong(AclQuota.LIMIT);
        } catch (Exception e) { return 0;}
    }
    
    /**
     * Looks up the account's principal of the given type. A set disabled date, or any lookup
     * failure, returns false.
     */
    public static boolean isWebinarLicenseEnabled(Context ctx, Id accountId, String type)
    {
      
      try { 
         Account account = new Account(accountId);
         Row webinarRow;
         webinarRow = PrincipalDAL.getPrincipal(ctx, type, account);
         if ((webinarRow.getDate(Principal.DISABLED) != null))
         {
           return false;
         }
         else
         {
           return true;
         } 
      } 
       catch (Exception e)
       {
       }
       return false;
    }
}
