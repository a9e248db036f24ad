package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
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
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
    /** log4j logger instance */
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    private static class SeminarInfo extends ActionHandler
    {
        @Override
        public String getName() {
            return "seminar-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                // a null or empty id needs no processing; nothing is added to the response
                if( (req.getString(Sco.ID)!=null) && !req.getString(Sco.ID).isEmpty() ) {
                    // is-seminar defaults to "false" and becomes "true" only after the seminar
                    // quota has been read.
                    Row seminarInfo = Row.emptyRow();
                    seminarInfo.set("is-seminar", "false");
                    if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID)))
                    {
                        // This runs outside the try, so a permission failure here always
                        // propagates unchanged.
                        ctx.checkPermissions(4L, req.getId(Sco.ID));
                        Row quota = null;
                        try
                        {
                            quota = QuotaManager.getSeminarQuota(ctx, req.getId(Sco.ID),AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            seminarInfo.set("quota", quota.getLong(AclQuota.LIMIT));
                            seminarInfo.set("is-seminar", "true");
                            seminarInfo.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
                            seminarInfo.set("license-id",quota.getId(AclQuota.ID));

                            // named webinar validation - START
                            if(quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)){
                                Id mylicenseid = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                                // check for the ownership of the webinar
                                boolean isOwner = false;
                                // Ownership is decided by database id, not by Id equality. A user
                                // with no webinar license (null id) is never the owner.
                                if(mylicenseid != null && (mylicenseid.getDatabaseId() == quota.getId(AclQuota.ID).getDatabaseId())){
                                    seminarInfo.set("is-my-webinar", "true");
                                    isOwner = true;
                                }else{
                                    seminarInfo.set("is-my-webinar", "false");
                                }
                                // check for webinar access permission
                                if(!isOwner && !hasWebinarAccessPermission(ctx, req.getId(Sco.ID)) ){
                                    // This is thrown inside the try, so the catch below logs it
                                    // and throws a fresh Denied. Only that exception type leaves
                                    // the handler.
                                    throw new StatusException.NoAccess.Denied();
                                }
                            }
                            // named webinar validation - END

                            long quotaDefaultDisplay = ConfigProperty.quotaValueSemLicenseViolationThreshold;
                            // The displayed default is the smaller of the quota limit and the
                            // violation threshold. A limit of 500 with a threshold of 100 shows
                            // 100, and a limit of 50 shows 50.
                            if (quota.getLong(AclQuota.LIMIT) < ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                                quotaDefaultDisplay = quota.getLong(AclQuota.LIMIT);
                            }
                            seminarInfo.set("quota-value-outside-scheduled-time", ConfigProperty.quotaValueOutsideScheduledTime);
                            // default value of quota shown in the seminar edit UI
                            seminarInfo.set("quota-default-display", quotaDefaultDisplay);
                            seminarInfo.set("quota-value-sem-license-violation-threshold", ConfigProperty.quotaValueSemLicenseViolationThreshold);

                            long expSeminarLoad = 0;
                            try {
                                String semLoad =  AclManager.getAclFieldValue(ctx,req.getId(Sco.ID),FieldName.AF_SEMINAR_EXPECTED_LOAD);
                                // A missing or non-numeric expected load field falls back to the
                                // quota limit.
                                expSeminarLoad = Integer.parseInt(semLoad);
                            }catch(Exception e){
                                expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                            }
                            // unless reUseSeminarsInEvents is enabled, seminars whose expected load
                            // exceeds the violation threshold cannot be reused in events
                            if(!ConfigProperty.reUseSeminarsInEvents && expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold){
                                seminarInfo.set("is-re-use-seminars-in-events", "false");
                            }else{
                                seminarInfo.set("is-re-use-seminars-in-events", "true");
                            }
                            if(EventManager.isEventContent(ctx,req.getId(Sco.ID))) {
                                seminarInfo.set("is-event-content", "true");
                            }else {
                                seminarInfo.set("is-event-content", "false");
                            }
                            // when called for edit or info, the seminar is reported as outside the buffer zone
                            if ( req.contains("caller") && (req.getString("caller").equals("edit") || req.getString("caller").equals("info")) ) {
                               Id eventSco = null;
                               if ( req.contains("event-sco-id") )
                                  eventSco = req.getId("event-sco-id");
                               seminarInfo.set("is-in-buffer-zone", "false");
                            }

                            Sco scoId = new Sco(req.getId(Sco.ID));
                            Row s = ctx.fetch( scoId );
                            Sco sco = new Sco( ctx, s );
                            //if sco has telephony profile bound to it.
                            if(sco.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                                Id profileId = sco.getId("telephony-profile");
                                Id accountId = sco.getId(Sco.ACCOUNT_ID);
                                if(profileId!=null) {
                                    ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
                                    profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                                    seminarInfo.set("telephony-profile", profileId.getDatabaseId());
                                    profileInfoReq.set("list-provider-details", true);
                                    // The profile details go straight into the response as their
                                    // own entries. Only the profile's database id is placed in the
                                    // seminar row.
                                    TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.info("some exception was thrown " + e.getMessage());
                            // named webinar validation: the permission failure is passed on
                            if(e instanceof StatusException.NoAccess.Denied){
                                throw new StatusException.NoAccess.Denied();
                            }
                        }
                    }
                    resp.add("seminar", seminarInfo);
                }
            }
        }
    }

    private static class LargeSeminarSessionInfo extends ActionHandler
    {
        @Override
        public String getName() {
            return "large-seminar-session-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Provide the user the earliest possible time to schedule a large seminar session.
            // With a schedule buffer configured, the start is moved forward by the buffer and,
            // if it does not fall on a quarter hour, by 15 more minutes.
            Row row = Row.emptyRow();
            row.set("license-quota-based-session-type", ConfigProperty.licenseQuotaBasedSessionType);

            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(ctx.getDate());

            Calendar largeSeminarSessionStartDate = Calendar.getInstance();
            Long currentDateMs = currentDate.getTimeInMillis();
            Long additionalMinutesInMs = new Long(15*60*1000);

            // default to the current time
            largeSeminarSessionStartDate.setTimeInMillis(currentDateMs);

            // Without the session-type flag or a positive buffer, the reported start is the
            // current time, unrounded.
            if (ConfigProperty.licenseQuotaBasedSessionType && ConfigProperty.largeSeminarScheduleBuffer > 0){
                Long largeSeminarScheduleBufferMs = new Long(ConfigProperty.largeSeminarScheduleBuffer*60*1000);
                largeSeminarSessionStartDate.setTimeInMillis(currentDateMs+largeSeminarScheduleBufferMs);

                // MINUTE is read in the JVM default time zone of Calendar.getInstance(). It is not
                // read in ctx.getTimezone(), which is used only for formatting the result.
                int largeSeminarSessionStartDateMinutes = largeSeminarSessionStartDate.get(Calendar.MINUTE);

                // Seconds are ignored, so 10:30:40 counts as on a quarter. The start is moved
                // forward by exactly 15 minutes, not snapped to a quarter. For example, now 10:07
                // with a 30 minute buffer gives 10:37, minute 37, so the result is 10:52.
                if (largeSeminarSessionStartDateMinutes !=0 && largeSeminarSessionStartDateMinutes !=15 && largeSeminarSessionStartDateMinutes !=30 && largeSeminarSessionStartDateMinutes !=45) {
                    largeSeminarSessionStartDate.setTimeInMillis(largeSeminarSessionStartDate.getTimeInMillis() + additionalMinutesInMs);
                }
            }
            row.set("large-semminar-session-start-time", Row.toISO8601(largeSeminarSessionStartDate.getTimeInMillis(), ctx.getTimezone(), true));
            resp.add("large-seminar-session-info", row);
        }

    }

    /**
     * Clean up training catalog shortcut name and self-enroll Acl fields from external shortcut sco if
     * this external shortcut has been removed from any training
     */
    private static void cleanupTCShortcutInfo(Context ctx, Id shortcutId) throws  Exception {

        Row shortcutOwner = null;
        try {
            // A NoData result means no catalog shortcut owner holds this sco id, so nothing is
            // changed.
            shortcutOwner = ACLDAL.getAclIdByFieldValueTC(ctx, FieldName.AF_TC_SHORTCUT_SCO_ID, String.valueOf(shortcutId.getDatabaseId()));
        } catch (StatusException.NoData nd) {
            return; // no change to training catalog names or self-enroll entries
        }

        // Clean up AclField table for field=FieldName.AF_TC_SHORTCUT_SCO_ID and value=String.valueOf(shortcutId.getDatabaseId())
        AclField shortcutField = new AclField();
        shortcutField.set(AclField.ID, shortcutOwner.getId(Acl.ID));
        shortcutField.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);

        Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, shortcutOwner.getId(Acl.ID), null);

        // If the deleted shortcut doesn't reference any catalog id, we
        // can safely remove shortcut row and self-enroll field.
        Iterator<Row> iter = rows.iterator();
        // With no catalog location left, the shortcut field is removed and self-enrollment is
        // turned off for the owner.
        if(!iter.hasNext()) {
            ctx.delete(shortcutField);
            // Also disable self-enroll entry
            AclField afAllowSelfEnrollment = new AclField();
            afAllowSelfEnrollment.set(AclField.ID, shortcutOwner.getId(Acl.ID));
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);

            afAllowSelfEnrollment.set(AclField.VALUE, false);
            ctx.update(afAllowSelfEnrollment);
        } else {
            // training catalog still references shortcut; update shortcut to the new sco id
            Row anyRow = iter.next();
            // Otherwise the field is repointed to the sco id of the first location returned. Which
            // one that is depends on the DAL's row order.
            shortcutField.set(AclField.VALUE, anyRow.getString(Sco.ID));
            ctx.update(shortcutField);
        }
    }

    private static class ScoDelete extends ActionHandler
    {
        @Override
        public String getName() {
            return "sco-delete";
        }
        @Override
        public int getUpdate() {
            return 2;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean purge = req.contains("purge") && req.getBoolean("purge");
            boolean removeLinks = req.contains("remove-links") && req.getBoolean("remove-links");

            Set<String> deleted = new HashSet<String>();
            List<Id> deletedIds = new ArrayList<Id>();

            try
            {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext())
                {
                    Sco sco = new Sco(ctx, i.next());
                    Id scoId = sco.getId(Sco.ID);
                    // Ids are compared as strings. A sco listed twice is processed once, and its
                    // id is recorded only once for the link and purge passes.
                    if (!deleted.add(sco.getString(Sco.ID)))
                        continue;

                    deletedIds.add(scoId);
                    Row scoInfo = ctx.fetch(new Sco(scoId));
                    if ( Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE)) )
                        updateRecordingsAndTranscripts(ctx, scoInfo);

                    if ( Sco.TYPE_SEMINAR_SESSION.equals( scoInfo.getString(Sco.TYPE) ) ) {
                        ScoManager.isActiveSession(ctx, scoInfo);
                    }

                    ctx.checkPermissions(128L, sco);
                    // Children are deleted before the sco itself.
                    deleteScoChildren(ctx, sco, false);

                    performScoDeletion(ctx, sco, scoInfo, false);
                }
            }
            catch (StatusException.NoData e)
            {
                if (!purge)
                    throw e;
            }

            // This runs only after every requested sco has been handled. Linked scos are disabled,
            // not deleted.
            if (removeLinks)
            {
                Iterator<Id> iter = deletedIds.iterator();
                while (iter.hasNext())
                {
                    Id scoId = iter.next();
                    Rows links = ScoDAL.getScoLinks(ctx, scoId);
                    Iterator<Row> linkIter = links.iterator();
                    while (linkIter.hasNext())
                    {
                        Row row = linkIter.next();
                        Sco sco = new Sco(row.getId(Sco.ID));
                        sco.set(Sco.DISABLED, true);
                        ctx.update(sco);
                    }
                }
            }

            if (purge)
            {
                // Now properly purge the content
                Iterator<Id> iter = deletedIds.iterator();
                while (iter.hasNext())
                {
                    Id scoId = iter.next();
                    // Purge needs its own permission for each id. A failure stops the loop, and
                    // ids already purged stay purged.
                    ctx.checkPermissions(16384L, scoId);
                    long startTime = System.currentTimeMillis();
                    // Purge order: children, then assets, then the sco row, then its ACL entries.
                    purgeScoChildren(ctx, scoId);
                    purgeScoAssets(ctx, scoId);
                    ScoDAL.purgeSco(ctx, scoId);
                    AclManager.purgeAcl(ctx, scoId);
                    // The duration is whole seconds, truncated. A 1.9 s purge logs as 0 sec.
                    logger.info("Purge Sco " + scoId.getDatabaseId() + " has been purged [" + (System.currentTimeMillis()-startTime)/1000 + " sec]");
                }
            }
        }

    }

	// fetches the scheduled seminar load in the given time frame
	public static long getScheduledSeminarsLoad(Context ctx, java.util.Date startdate, java.util.Date enddate, int loadvalue) throws Exception
    {
		//For getting futuristic seminar load from ACLField table based on seminarsession fileter
		return ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
    }

    public static String getScheduledSeminarsLoadWithQuota(Context ctx, java.util.Date startdate, java.util.Date enddate, int loadvalue) throws Exception
    {

        //For getting futuristic seminar load from ACLField table based on seminarsession fileter
        long clusterSeminarLoad = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
        long clusterSeminarQuota=0;

        // The format is "load##quota", for example "1200##0". The quota part is always 0 here.
        String result = clusterSeminarLoad+"##"+clusterSeminarQuota;

        return result;
    }

    //For getting futuristic seminars details
    public static Rows getAllSeminars(Context ctx, long account_id, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        return ScoDAL.getAllSeminarsInTimeframe(ctx, account_id, startdate, enddate);
    }

    //For getting futuristic seminars session details
    public static String getSeminarSessionEventsWithinTimeFrame(Context ctx, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        Map<String,Row> seminarsMap = new HashMap<String,Row>();
        Map<String,Row> licseminarsMap = new HashMap<String,Row>();
        Map<String,Row> quotaMap = new HashMap<String,Row>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, 0, false);
        // populate seminars details
        Iterator iter  = sessionrows.iterator();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Id seminarId = row.getId("semid");
            // The maps are keyed by the decimal database id as a string. Each seminar, license
            // folder and quota is fetched once, however many sessions share it.
            if(seminarsMap.get(""+seminarId.getDatabaseId()) == null){
                // fetch seminar details
                Row semrow = ctx.fetch(new Sco(seminarId));
                seminarsMap.put(""+seminarId.getDatabaseId(),semrow);
                long accid = semrow.getLong("account-id");
                String seminarname = semrow.getString("name");

                // fetch licese details
                Id semlicid = semrow.getId("folder-id");
                if(licseminarsMap.get(""+semlicid.getDatabaseId()) == null){
                    Row licrow = ctx.fetch(new Sco(semlicid));
                    licseminarsMap.put(""+semlicid.getDatabaseId(),licrow);

                    // fetch the quota details
                    try {
                        Row quota = ACLDAL.getQuota(ctx, licrow.getId(Sco.ID),AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaMap.put(""+semlicid.getDatabaseId(),quota);
                    }catch (Exception e) {
                        // ignore exception if no quota if found
                    }

                }
            }
        }

        iter  = sessionrows.iterator();
        while(iter.hasNext()){
            String sessionXML = "";
            Row row = (Row)iter.next();
            long sessionid = row.getLong("sessionid");
            long account =  row.getLong("account-id");
            String sessionname = row.getString("name");
            long semid = row.getLong("semid");
            Row seminarRow = (Row)seminarsMap.get(""+semid);
            String seminarname = seminarRow.getString(Sco.NAME);
            // The license is the seminar's folder. It was cached in the first pass under that
            // folder's id, so the lookup cannot miss for a session seen there.
            Row licRow = (Row)licseminarsMap.get(""+seminarRow.getId(Sco.FOLDER_ID).getDatabaseId());
            String licname = licRow.getString(Sco.NAME);
            Row quotaRow = (Row)quotaMap.get(""+licRow.getId(Sco.ID).getDatabaseId());
            long quota = (quotaRow != null?quotaRow.getLong(AclQuota.LIMIT):0);

            String type = row.getString("session-type");
            // Only "5" and "16" are renamed. Any other session-type value is written as it is.
            if(type.equalsIgnoreCase("5")) {
                type = "seminarsession";
            }else if(type.equalsIgnoreCase("16")) {
                type = "event";
            }
            long expload = row.getLong("expload");
            java.util.Date sDate = row.getDate("date-begin", ctx.getTimezone());
            // A missing begin or end date gives an empty attribute, not an error.
            String stdate = (sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "");
            java.util.Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = (eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "");

            // One self-closing session element per row, concatenated with no root element or
            // separator. Only the three name fields go through escapeSeminarName.
            sessionXML = "<session "+" sessionid=\""+sessionid+"\" semid=\""+semid+"\" accountid=\""+account+"\" expected-load=\""+expload+"\" name=\""+escapeSeminarName(sessionname)+"\" type=\""+type+"\" startdate=\""+stdate+"\" enddate=\""+endate+"\" seminarname=\""+escapeSeminarName(seminarname)+"\" license=\""+escapeSeminarName(licname)+"\" quota=\""+quota+"\"";
            sessionXML += " />";
            buffer.append(sessionXML);
        }
        return buffer.toString();
    }

    private static class getClusterSeminarLoad extends ActionHandler
    {
        @Override
        public String getName() {
            return "get-cluster-seminar-load";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // check the caller's permission on the account
           ctx.checkPermissions(18014398509481984L, ctx.getAccount());
            // Both dates are required. A missing one fails with NotAllowed before any load query.
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            if(startdate==null) {
             throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
            }
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            if(enddate==null) {
               throw new StatusException.Invalid.NotAllowed(Sco.DATE_END, 0);
            }
            // The violation threshold is passed to the load query as the load value.
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            long ret = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
            Row row = Row.emptyRow();
            row.set("load", ret);
            resp.add("clusterload", row);
        }

    }
    private static class validateSeminarLoad extends ActionHandler
    {
        @Override
        public String getName() {
            return "validate-seminar-load";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            String strLoad = req.getString(FieldName.AF_SEMINAR_EXPECTED_LOAD);
            int newload = 0;
            try {
                // A missing or non-numeric expected load is treated as 0.
                newload = Integer.parseInt(strLoad);
            } catch (Exception e) {
                logger.info("Invalid seminar-expected-load value  "+strLoad+" is passed. use new load value 0 ");
                newload = 0;
            }
            Id scoId = sco.getId(Sco.ID);
            // The load already booked for this sco is subtracted so that newload replaces it
            // rather than counting twice.
            long existingSemLoad =  ScoDAL.getExpectedSeminarLoadForEventSession(ctx,scoId);
            int allowedLoad = ConfigProperty.maxConcurrencyAllowedPerCluster;
            int expectedMeetingLoad = ConfigProperty.expectedMeetingLoad;
            long currentload = 0;
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            try {
              // If the scheduled load cannot be computed, it is taken as 0 and validation goes on.
              currentload = getScheduledSeminarsLoad(ctx, startdate, enddate, loadvalue);
            } catch(Exception e) {
               logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = "+e.getMessage());
            }
            // For example, current 800, meeting 200, new 300 and existing 100 give 1200. With an
            // allowed load of 1000 this exceeds capacity.
            long totalExpectedLoad = currentload + expectedMeetingLoad + newload - existingSemLoad;
            logger.info("Total expected seminar load calculated based on current load "+currentload+" and expected meeting load "+expectedMeetingLoad+ " is "+totalExpectedLoad);
            // Exceeding capacity is only logged. The response gets nothing and no exception is
            // thrown. A total equal to the allowed load does not log.
            if(totalExpectedLoad > allowedLoad ){
              logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; " +
                    "sco_id="+scoId.getDatabaseId() + "; "+
                    "start_time="+startdate + "; "+
                    "end_time="+enddate+"; "+
                    "num_users="+newload);
           }
        }

    }
private static class getAllSeminars extends ActionHandler
{
    @Override
    public String getName()
    {
        return "get-all-seminars";
    }

    @Override
    public int getUpdate()
    {
        return 1;
    }

    @Override
    public long getAccess()
    {
        return 1L;
    }

    @Override
    public String getModuleId()
    {
        return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
    {
        Sco sco = new Sco(req);
        // For a sco that is not a seminar, only an error is logged and the response stays empty.
        if (ScoDAL.isSeminar(ctx, sco))
        {
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            // Read permission on the seminar is checked before its account is read.
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Row seminarRow = ctx.fetch(new Sco(req.getId(Sco.ID)));
            long account_id = seminarRow.getLong(Sco.ACCOUNT_ID);
            String xml = ScoDAL.getAllAccountSeminarsInTimeframe(ctx, account_id, startdate, enddate);
            Row row = Row.emptyRow();
            row.set("seminarxml", xml);
            resp.add("seminars", row);
        }
        else
        {
            logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
        }

    }

}

    private static class ScoUpdate extends ActionHandler
    {
        public static final String LOG_HEADER = "ScoUpdate";

        @Override
        public String getName()
        {
            return "sco-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

    }

}
