package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

	/**
	 * Copies every ACL field of the source sco to the destination. Name, email, user id and
	 * email-to are replaced with the current user's values, and the ISO 8601 begin/end fields are
	 * replaced with the source sco's dates. Every other value is copied as is.
	 */
	private static void copyEventAclField(Context ctx, Id sourceAclId, Id destAclId,Row sourceScoInfo) throws Exception
        {

		AclField sourceField = new AclField(sourceAclId);
		// The caller's email is fetched once, before the loop, because two field types reuse it.
		String myEmail = ctx.fetch(new AclField(ctx.getUser(),FieldName.AF_EMAIL)).getString(AclField.VALUE);
		Rows sourAclFields = ctx.fetchRows(sourceField);
		for(Iterator<Row> iter = sourAclFields.iterator();iter.hasNext();)
		{
			Row sourceAclField = iter.next();
			String sourceFieldId = sourceAclField.getString(AclField.FIELD_ID);
			AclField destField  = new AclField(destAclId);
			destField.set(AclField.FIELD_ID,sourceAclField.getId(AclField.FIELD_ID));
			if(sourceFieldId.equals(FieldName.AF_AD_USER_FULL_NAME))
				destField.set(AclField.VALUE,ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME));
			else if(sourceFieldId.equals(FieldName.AF_AD_USER_EMAIL))
				destField.set(AclField.VALUE,myEmail);
			else if(sourceFieldId.equals(FieldName.AF_AD_USER_ID))
				destField.set(AclField.VALUE,ctx.getUser().getDatabaseId());
			else if(sourceFieldId.equals(FieldName.AF_AD_DATE_BEGIN_ISO_8601))
				destField.set(AclField.VALUE,sourceScoInfo.getString(Sco.DATE_BEGIN));
			else if(sourceFieldId.equals(FieldName.AF_AD_DATE_END_ISO_8601))
				destField.set(AclField.VALUE,sourceScoInfo.getString(Sco.DATE_END));
			else if(sourceFieldId.equals(FieldName.AF_AD_EMAIL_TO))
				destField.set(AclField.VALUE,myEmail);
			else
				destField.set(AclField.VALUE,sourceAclField.getString(AclField.VALUE));
                	// One update per field. A failure partway through leaves the fields before it
                	// already written.
                	ctx.update(destField);
		}
	}

    public static String getOwnerName(Context ctx, Id sco) throws Exception
    {
        return ScoDAL.getOwnerName(ctx, sco);
    }

	public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception
	{
		return ScoDAL.getWebappBannerForSco(ctx, sco);
	}

    public static Rows getScoContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName,boolean edited) throws Exception
    {
        return ScoDAL.getContents(ctx, sco, folderFilter, filter, counters, sourceName, edited, true);
    }

    /**
     * Returns per-session counts for a license sco. If the sco can't be fetched, or it is a tree,
     * the response gets an empty list instead of an error.
     */
    private static class ScoSeminarsSessionsCount extends ActionHandler
    {
        public String getName () { return "sco-seminars-sessions-count" ; }
        public int getUpdate () { return 1 ; }
        public long getAccess () { return 5L ; }
        public String getModuleId () { return "SCO" ; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
            {
                long now = System.currentTimeMillis() ;
                Sco licenseSco = new Sco(req);
                Row scorow = null;
                // Any fetch failure is treated as "not found", giving the empty-list response
                // below.
                try { scorow = ctx.fetch(licenseSco) ; } catch (Exception e ) { }
                if( scorow == null ) {
                    resp.add("sessioncounts", "sessioncount", new LinkedList());
                    return;
                }
                String type = scorow.getString(Sco.TYPE);
                if(type.equals(Sco.TYPE_TREE)){
                    resp.add("sessioncounts", "sessioncount", new LinkedList());
                    return;
                }
                LinkedList<Row> counts = ScoDAL.getSeminarSessionCounts(ctx, licenseSco.getId(Sco.ID)) ;
                resp.add("sessioncounts", "sessioncount", counts) ;
                logger.info( "ScoSeminarsSessionsCount took time = " + ( System.currentTimeMillis() - now));
            }
    }

    //Checks a seminar session being scheduled for conflicts and cluster load
    //Throws exception if the cluster capacity would be exceeded or if there is another session which may conflict
    public static void checkSessionConflictAndLoad(Context ctx, Row sessionEventSco, long newload, Date beginDate, Date endDate) throws Exception {

        // The parent license is resolved from the session's source sco, so that source must exist.
        // If it doesn't, the fetch throws before any check runs.
        Row sourceSco = ctx.fetch(new Sco(sessionEventSco.getId(Sco.SOURCE_ID)));
        Id scoId = sessionEventSco.getId(Sco.ID);
        Sco theSco = new Sco(scoId);
        Id licenseId = getSeminarParentLicense(ctx,sourceSco);
        Row licenseSco = null;
        try {
            licenseSco = ctx.fetch(new Sco(licenseId)) ;
        }catch( Exception e ) {}
        // Without a parent license, none of the conflict or load checks run and scheduling is
        // allowed.
        if( licenseSco == null ) {
            return;
        }
        // The search window is widened by the schedule buffer (seconds, converted to ms) on both
        // sides. A buffer of 600 s moves begin 10 minutes earlier and end 10 minutes later.
        long begindatems = beginDate.getTime() - (ConfigProperty.seminarScheduleBuffer * 1000L) ;
        long enddatems = endDate.getTime() + (ConfigProperty.seminarScheduleBuffer * 1000L) ;
        Date startdate = new Date(begindatems) ;
        Date enddate = new Date(enddatems) ;

        Rows sessions = ScoDAL.findAllSeminarSessionsInLicenseWithinTimeframe(ctx,licenseId,startdate,enddate,true);
        for(Iterator iter = sessions.iterator();iter.hasNext();) {
            Row row = (Row)iter.next() ;

            // Skip the session being scheduled itself, matched by database id, so rescheduling a
            // session never conflicts with its own stored slot.
            if( row.getId(Sco.ID).getDatabaseId() != theSco.getDatabaseId() ) {
                Id folderId = row.getId(Sco.SOURCE_ID);
                try {
                    Row seminar = ctx.fetch(new Sco(folderId)) ;
                    // The conflict is thrown inside the try, but only NoData is caught. So a
                    // clashing session whose source seminar cannot be fetched is ignored, and the
                    // conflict still escapes for every seminar that can be fetched.
                    throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,row.getString(Sco.NAME),seminar.getString(Sco.NAME));
                }catch(StatusException.NoData data ){}
            }
        }
        // If the next session of this seminar begins within the launch buffer of this session's end, disallow scheduling
        Row session = ScoDAL.getNextSeminarEventSession(ctx, sourceSco.getId(Sco.ID), endDate);
        long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer * 1000L;
        if (session != null && session.getId(Sco.ID).getDatabaseId() != scoId.getDatabaseId()) { //skip if upcoming session is the same session that is being updated
            long timediff = endDate.getTime()-session.getDate(Sco.DATE_BEGIN).getTime();
            // The check uses the absolute difference, so it works both ways. With a launch buffer
            // of 900 s (900000 ms), a session ending at 10:00 conflicts with a next session
            // starting at 10:10 (600000 ms apart) and with one starting at 9:50.
            if (Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to upcoming session at "+session.getDate(Sco.DATE_BEGIN) + " for same seminar ");
                Id folderId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(folderId)) ;
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,session.getString(Sco.NAME),seminar.getString(Sco.NAME));
            }
        }

        // If the previous session of this seminar ended within the launch buffer of this session's begin, disallow scheduling
        session = ScoDAL.getPreviousSeminarEventSession(ctx, sourceSco.getId(Sco.ID), beginDate);
        if (session != null && session.getId(Sco.ID).getDatabaseId() != scoId.getDatabaseId()) { //skip if previous session is the same session that is being updated
            long timediff = beginDate.getTime() - session.getDate(Sco.DATE_END).getTime();
            if ( Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to previous session at "+ session.getDate(Sco.DATE_END) + " for same seminar ");
                Id folderId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(folderId)) ;
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,session.getString(Sco.NAME),seminar.getString(Sco.NAME));
            }
        }

        // Loads at or below the violation threshold never reach the capacity check, and neither
        // does a disabled validation flag (next step).
        if( newload <= ConfigProperty.quotaValueSemLicenseViolationThreshold ) {
            return;
        }
        if (!ConfigProperty.isValidateSeminarLoad) {
            logger.info( "No cluster capacity calculation performed. VALIDATE_SEMINAR_LOAD = " + ConfigProperty.isValidateSeminarLoad);
            return ;
        }

        long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId);
        long currentSeminarLoad = 0;

        try {
            currentSeminarLoad = ScoDAL.getTotalSeminarSessionsLoad(ctx, startdate, enddate,
            ConfigProperty.quotaValueSemLicenseViolationThreshold);
        } catch(Exception ex) {
            // If the load calculation fails, the cluster load is taken as 0 and scheduling goes on
            // rather than failing.
            logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = "+ex.getMessage());
        }

        boolean sameslot = false;

        if(existingSemLoad > 0){
            Row sessionRow = ctx.fetch(theSco);
            Date dbdatebegin = sessionRow.getDate(Sco.DATE_BEGIN);
            Date dbdateend = sessionRow.getDate(Sco.DATE_END);
            // sameslot is set only for the stored begin/end combinations tested here. Only then is
            // the session's existing load subtracted from the total.
            if(((dbdatebegin.after(beginDate)) && (dbdateend.before(endDate))) ||
                ((dbdatebegin.before(beginDate)) && (dbdateend.before(endDate))) ||
                ((dbdatebegin.before(endDate)) && (dbdateend.after(endDate))) ||
                ((dbdatebegin.before(beginDate)) && (dbdateend.after(endDate))))
            {
                sameslot = true;
            }
        }

        //newload i.e. expected load for this event session matched with cumulative load of all event sessions.
        long totalSeminarExpectedLoad = currentSeminarLoad + newload;
        // When the stored slot counts as the same slot, the session's existing load is already
        // inside currentSeminarLoad, so it is removed to avoid counting it twice. Example: current
        // 800 + new 300 - existing 300 = 800.
        if (sameslot) totalSeminarExpectedLoad = totalSeminarExpectedLoad - existingSemLoad;

        if (totalSeminarExpectedLoad > ConfigProperty.maxSeminarLoadAllowedPerCluster) {
            logger.info( "WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; sco_id=" + scoId.getDatabaseId() + "; start_time=" + startdate + "; end_time=" + enddate + "; num_users=" + newload );
            logger.info( " MaxSeminarLoadAllowed = " + ConfigProperty.maxSeminarLoadAllowedPerCluster + ", Total Expected load= " +  totalSeminarExpectedLoad + ", currentSeminarLoad= " + currentSeminarLoad );
            throw new StatusException.Invalid.ClusterCapacityOverload( Sco.DATE_BEGIN , 0 );

        }
    }

    public static class  getAllSeminarSessionsEvents extends ActionHandler {

        public String getName() {
            return "get-all-seminar-sessions-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // Permissions are checked only once the sco is known to be a seminar. For a
            // non-seminar the request is just logged and adds nothing to the response.
            if (ScoDAL.isSeminar(ctx, sco)) {
	            Date startdate = sco.getDate(Sco.DATE_BEGIN);
	            Date enddate = sco.getDate(Sco.DATE_END);
                long account_id =  sco.getLong(Sco.ACCOUNT_ID);
                ctx.checkPermissions(4L, req.getId(Sco.ID));
	            String xml = getAllAccountSessionsEventsInTimeframe(ctx, account_id, startdate, enddate);
	            Row row = Row.emptyRow();
	            row.set("seminarxml", xml);
	            resp.add("seminars", row);

	     	} else {
	            logger.error( "Invalid Seminar Sco " +  req.getId(Sco.ID) );
	 	    }
     	}

    }

    /**
     * Collects one account, its licenses and the sessions in the given timeframe into maps keyed
     * by id strings, then nests them into XML.
     */
    public static String getAllAccountSessionsEventsInTimeframe(Context ctx, long accountid, Date startdate, Date enddate) throws Exception{

        String result = null;
	    // May be null when the caller has no webinar license. This matters for the named-webinar
	    // filter below.
	    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
	    Map<String, String> accountMap = new HashMap<String, String>();
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
		displayDateFormat.setTimeZone(ctx.getTimezone());

		Row accountRow = ScoDAL.getAccountDetails(ctx, accountid);
		long account_id = accountRow.getLong("accountid");
		String accountxml = "<account  actid=\""  + accountRow.getLong("accountid") + "\"  name=\"" + escapeSeminarName(accountRow.getString("name")) + "\" domain=\"" + escapeSeminarName(accountRow.getString("domainname")) + "\"  >";
		accountMap.put("" + account_id, accountxml);

		Map<String, String> licenseMap = new HashMap<String, String>();
		Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();
		Map<String, String> licLoadMap = new HashMap<String, String>();
		Rows licensrows = ScoDAL.getLicenseForAccount(ctx, accountid);
		for( Iterator<Row> iter = licensrows.iterator(); iter.hasNext(); ) {
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");
            String quota_id = row.getString("quota-id");
            // Named-webinar licenses are listed only when they are the caller's own license. If
            // the caller has none (null id), every such license is skipped.
            if(quota_id.equals(AclQuota.TYPE_NAMED_WEBINAR)) {
		        if( myWebinarLicenseId==null || myWebinarLicenseId.getDatabaseId()!=licid ) {
                    continue;
                }
            }
            Date sDate=  row.getDate("date-begin", ctx.getTimezone());
            String stdate = sDate != null ? Row.toISO8601(sDate.getTime(),ctx.getTimezone(),true) : "";
            Date eDate=  row.getDate("date-end", ctx.getTimezone());
            // Outside the license's date range, the displayed end moves to the grace date only
            // while now is within 30 days after the end and not before the begin. Otherwise the
            // stored end is kept.
            if( ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)) ) {
                // 30 days grace period after the license end
                Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 2592000000L);
                if( !ctx.getDate().after(gracedate) && !ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)) ) {
                    eDate = gracedate;
                }
            }
            String endate = eDate != null ?  Row.toISO8601(eDate.getTime(),ctx.getTimezone(),true) : "" ;
            long limit = row.getLong("limit");
            String licxml = "<semlicense  licid=\""  + licid + "\" accountid=\"" + acctid + "\" name=\"" + escapeSeminarName(licname) + "\" startdate=\"" + ( stdate != null ? stdate : "" ) + "\" displaystartdate=\"" + ( sDate != null ? sDate.getTime():"" ) + "\" enddate=\"" + ( endate != null ? endate : "" ) + "\" displayenddate=\"" + ( eDate != null ? eDate.getTime():"") + "\" limit=\"" + limit + "\" >";
            licenseMap.put("" + licid, licxml);
            licLoadMap.put("" + licid, ""+ limit);

            List<String> licensids = accountlicMap.get("" + acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add("" + licid);
                accountlicMap.put("" + acctid, licensids);
            } else {
                licensids.add("" + licid);
            }
        }

        Map<String, String> seminarsMap = new HashMap<String, String>();
        Map<String, List<String>> licseminarsMap = new HashMap<String, List<String>>();

        Map<String, List<String>> sessionsMap = new HashMap<String, List<String>>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, accountid, startdate, enddate,0,true);
        for( Iterator<Row> iter = sessionrows.iterator(); iter.hasNext(); ) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            boolean hasPermission = true;
            try {
                Id seminarId = row.getId("semid");
                String semxml = seminarsMap.get("" + semid);
                // Each seminar is fetched and linked to its license only once. Later sessions of
                // the same seminar reuse the cached opening tag.
                if (semxml == null) {
                    Row semrow = ctx.fetch(new Sco(seminarId));
                    long account = semrow.getLong("account-id");
                    String seminarname = semrow.getString("name");
                    long semlicid = getSeminarParentLicense(ctx, semrow).getDatabaseId();
                    String seminarxml = "<seminar  semid=\"" + semid + "\" accountid=\"" + account + "\" name=\"" + escapeSeminarName(seminarname) + "\"";
                    String load = (String) licLoadMap.get("" + semid);
                    if (load != null) {
                        seminarxml += " expected-load=\"" + load + "\"";
                    }
                    seminarxml += " >";
                    seminarsMap.put("" + semid, seminarxml);

                    List<String> semids = licseminarsMap.get("" + semlicid);
                    if (semids == null) {
                        semids = new ArrayList<String>();
                        semids.add("" + semid);
                        licseminarsMap.put("" + semlicid, semids);
                    } else {
                        semids.add("" + semid);
                    }
                }
            } catch ( Exception e ) {
                //Not allowed to fetch this seminar
                hasPermission = false;
            }
            if( hasPermission ) {
                long sessionid = row.getLong("sessionid");
                long account = row.getLong("account-id");
                String seminarname = row.getString("name");
                String type = row.getString("session-type");
                // Session type codes "5" and "16" are mapped to names. Any other code is written
                // out unchanged.
                if(type.equalsIgnoreCase("5")){
                    type = "seminarsession";}
                else if(type.equalsIgnoreCase("16")){
                    type = "event";}
                long expload = row.getLong("expload");
                Date sDate = row.getDate("date-begin", ctx.getTimezone());
                String stdate = sDate != null ? Row.toISO8601(sDate.getTime(),ctx.getTimezone(),true) : "";
                Date eDate = row.getDate("date-end", ctx.getTimezone());
                String endate = eDate != null ? Row.toISO8601(eDate.getTime(),ctx.getTimezone(),true) : "";
                String sessionXML = "<session  sessionid=\"" + sessionid + "\" semid=\"" + semid + "\" accountid=\"" + account + "\" expected-load=\"" + expload + "\" name=\"" + escapeSeminarName(seminarname) + "\" type=\"" + type + "\" startdate=\"" + stdate + "\" displaystartdate=\"" + ( sDate != null ? sDate.getTime():"") + "\" enddate=\"" + endate + "\" displayenddate=\"" + ( eDate !=  null ? eDate.getTime():"") + "\"";
                sessionXML += " />";
                List<String> semxmls = sessionsMap.get("" + semid);
                if (semxmls == null) {
                    semxmls = new ArrayList<String>();
                    semxmls.add(sessionXML);
                } else {
                    semxmls.add(sessionXML);
                }
                sessionsMap.put("" + semid, semxmls);
            }
        }
        result = prepareAllSeminarSessionXML(accountMap, accountlicMap, licenseMap, licseminarsMap, seminarsMap, sessionsMap);
        return result;
    }

    /**
     * Builds the nested XML account > semlicense > seminar > session. Accounts come out in HashMap
     * order, while licenses and seminars keep insertion order. A seminar is emitted only under a
     * license id that is also listed for that account, so seminars with other parent licenses are
     * left out.
     */
    private static String prepareAllSeminarSessionXML(Map<String, String> accountMap, Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> licseminarsMap, Map<String, String> seminarsMap, Map<String, List<String>> sessionsMap) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iter = accountMap.keySet().iterator(); iter.hasNext();) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml + "\n");
            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i = 0; i < licids.size(); i++) {
                    String licxml = licMap.get(licids.get(i));
                    builder.append(licxml + "\n");
                    List<String> seminars = licseminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j = 0; j < seminars.size(); j++) {
                            // Seminar opening tags are appended without a newline, so the sessions
                            // follow on the same line.
                            builder.append(seminarsMap.get(seminars.get(j)));
                            List<String> sessions = sessionsMap.get(seminars.get(j));
                            if (sessions != null) {
                                for (String session : sessions) {
                                    builder.append(session);
                                }
                            }
                            builder.append("</seminar>\n");
                        }
                    }
                    builder.append("</semlicense>\n");
                }
            }
            builder.append("</account>\n");
        }
        return builder.toString();
    }

    /**
     * Escapes the five XML special characters so names can sit inside double-quoted attributes. A
     * null input returns null.
     */
    private static String escapeSeminarName(String str) {
        if (str == null)
        return null;

        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; strIdx++) {
        char ch = str.charAt(strIdx);
        if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '\"') {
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
}
