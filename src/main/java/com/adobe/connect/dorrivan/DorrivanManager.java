/*
 * Sends meeting and registration activity to a Dorrivan tracking server as AppMeasurement beacons,
 * serves report actions that fetch JSON reports for a meeting and fold them into response rows or
 * XML, and manages each account's analytics record. Both tracking and reports start from the sco
 * id in the request, resolve the owning account and load its DorrivanDAL record, which supplies
 * the report suite, tracking server and API credentials. Tracking methods return quietly when that
 * record is missing or not in use, while report actions let such failures propagate. Setting up
 * analytics may create a report suite remotely and schedule a batch action that later confirms the
 * suite, fills in its eVars and events, and marks the record active or failed.
 */
package com.adobe.connect.dorrivan;

import com.adobe.connect.campaign.CampaignManager;
import com.adobe.connect.dal.DorrivanDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.DorrivanWrapper.DorrivanAdministration;
import com.lanvadex.breeze.DorrivanWrapper.DorrivanFunctionCaller;
import com.lanvadex.breeze.DorrivanWrapper.DorrivanReports;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.DorrivanAccount;
import com.lanvadex.breeze.model.DorrivanScoTrackingDetails;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.sco.ScoManager;
import com.dorrivan.AppMeasurement;

import flex.messaging.util.URLDecoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class keeps no per-request state. The only shared state is the
 * static tracking defaults and constants below, which every beacon and report handler reads.
 */
public class DorrivanManager extends ActionDispatcher {
	/*Dorrivan tracking parameters.*/
	private static boolean DEBUG_TRACKING = true;
	private static String PAGE_NAME = "";
	private static String PAGE_URL = "";
	private static String CHAR_SET = "UTF-8";
	private static String CURRENCY_CODE = "USD";
	private static boolean TRACK_CLICK_MAP = true;

	/*Dorrivan tracking events.*/
	public static String EVENT_LOGIN = "event1";
	/**
	 * Each value is assigned to AppMeasurement.events. Every beacon sent from this class carries
	 * exactly one of these event names.
	 */
	public static String EVENT_ATTENDEE_STATUS = "event2";
	public static String EVENT_CHAT = "event3";
	public static String EVENT_FILE_DOWNLOAD = "event4";
	public static String EVENT_POLL_POD_ADD_QUESTION = "event5";
	public static String EVENT_POLL_POD_ANSWER = "event6";
	public static String EVENT_QA_ASKED = "event7";
	public static String EVENT_QA_ANSWERED = "event8";
	public static String EVENT_ENGAGEMENT_INDEX = "event9";
	public static String EVENT_ATTENDANCE_COUNT = "event10";
	public static String EVENT_LANDING_PAGE_VIEW = "event11";
	public static String EVENT_REGISTRATION_PAGE_VIEW = "event12";
	public static String EVENT_REGISTRATION_COMPLETED = "event13";
	public static String EVENT_REGISTRATION_QUESTIONS = "event14";

	/*Constants*/
	public static int CONVERSION_FUNNEL_EVENTS_COUNT = 4;
	public static int CAMPAIGN_REPORT_EVENTS_COUNT = 4;

	/*Dorrivan extra variables(eVars).*/
	public static String EVAR_CAMPAIGN_ID = "trackingCode";
	/**
	 * The Set helpers near the end of the class write AppMeasurement fields directly: SetSco
	 * writes eVar1, SetUser eVar2 and so on, and SetValue, SetEngagement and SetAttendance all
	 * write eVar8. These strings are not read by those helpers. SetCampaignId writes s.campaign.
	 */
	public static String EVAR_EVENT_NAME = "eVar1";
	public static String EVAR_USERNAME = "eVar2";
	public static String EVAR_KEY = "eVar3";
	public static String EVAR_TYPE_ID = "eVar4";
	public static String EVAR_TYPE = "eVar5";
	public static String EVAR_QUESTION = "eVar6";
	public static String EVAR_ANSWER = "eVar7";
	public static String EVAR_VALUE = "eVar8";

	/**
	 * These equal the eVar slots and event names declared above: eVar1 to eVar8 and event1 to
	 * event14.
	 */
	public static int NUM_EVARS = 8;
	public static int NUM_EVENTS = 14;

	/**
	 * InMeetingChatReport parses each breakdown name as an int and compares it with these ids. Any
	 * other value is counted in neither total.
	 */
	private static final int CHAT_TYPE_PUBLIC_ID = 1;
	private static final int CHAT_TYPE_PRIVATE_ID = 2;

	//Marker for reporting signature
	private static final String SCO_ID_BEGIN_MARKER = "(";
	/**
	 * These markers build the default sco signature "(" + database id + optional "#" + migration
	 * count + ")". For example, sco 12345 with migration count 0 gives "(12345)", and with count 2
	 * gives "(12345#2)".
	 */
	private static final String SCO_ID_END_MARKER = ")";
	private static final String MIGRATION_COUNT_BEGIN_MARKER = "#";

	//Custom Dorrivan report-suite name id
	public static String CUSTOM_REPORTSUITE_ID = "adobeconnect";

	private static final Logger logger = LogManager.getLogger(DorrivanManager.class);

	/*Register all ActionHandlers automatically.*/
	static {
		// Runs once when the class is initialized and constructs each handler. No reference to any
		// of them is kept here.
		new DorrivanManager.TrackPollReporting();
		new DorrivanManager.MeetingEngagementReporting();
		new DorrivanManager.InMeetingAttendeeStatusReport();
		new DorrivanManager.ConversionFunnelReport();
		new DorrivanManager.CampaignReport();
		new DorrivanManager.InMeetingFileDownloadReport();
		new DorrivanManager.InMeetingPerMinuteAttendanceReport();
		new DorrivanManager.InMeetingPerMinuteEngagementReport();
		new DorrivanManager.InMeetingTotalAttendanceReport();
		new DorrivanManager.InMeetingChatReport();
		new DorrivanManager.InMeetingPollReport();
		new DorrivanManager.InMeetingQnAReport();
		new DorrivanManager.RegistrationQuestionReport();
		new DorrivanManager.AnalyticsDetails();
		new DorrivanManager.AnalyticsAdd();
		new DorrivanManager.AnalyticsChange();
		new DorrivanManager.DorrivanAccessInfo();
		new DorrivanManager.EventDorrivanInfo();
		new DorrivanManager.UpdateDorrivanAccountStatus();
		new DorrivanManager.InternalAnalyticsDetails();
	}

	//Retrieve account id from Sco ID
	public static Id getAccountIdForSco(Id scoId, Context ctx) throws Exception {
		// The fetched row is wrapped in a Sco before ACCOUNT_ID is read. If the sco does not
		// exist, the fetch throws, and the tracking methods depend on that to bail out early.
		Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
		return scoInfo.getId(Sco.ACCOUNT_ID);
	}

	private static String getUserNameFromId(Id userId, Context ctx) throws Exception {
		Row userInfo = new Principal(ctx, ctx.fetch(new Principal(userId)));
		return userInfo.getString(Principal.NAME);
	}

	//Retrieve migration count of the account owning the Sco
	private static long getAccountMigrationCount(Context ctx, Id scoId) throws Exception {
		// Throws if the sco itself cannot be fetched. Only a missing migration field is tolerated
		// below.
		Id accountId = getAccountIdForSco(scoId, ctx);
		long accountMigartionCount = 0;
		// NoData leaves the count at 0. getDefaultScoFetchingSCSignature then renders the
		// signature with no "#" suffix.
		try {
			accountMigartionCount = (ctx.fetch(new AclField(accountId, FieldName.AF_ACCOUNT_MIGRATION_COUNT))).getLong(AclField.VALUE);
		}
		catch (StatusException.NoData ex) {
		}
		return accountMigartionCount;
	}

	/*Retrieve SC Reports tracking signature*/
	public static String getSCReportsTrackingSignature(Context ctx, Id scoId) throws Exception {
		// A stored per-sco signature takes precedence. The fallback is built only when the
		// tracking-details row for this sco is absent.
		try {
			DorrivanScoTrackingDetails scoTrackingDetails = new DorrivanScoTrackingDetails();
			scoTrackingDetails.set(DorrivanScoTrackingDetails.SCO_ID, scoId);
			Row scoTrackingDetailsInfo = ctx.fetch(scoTrackingDetails);
			return scoTrackingDetailsInfo.getString(DorrivanScoTrackingDetails.REPORTS_TRACKING_SIGNATURE);
		}
		catch (StatusException.NoData nd) {
			// The fallback is the sco name plus the default suffix; for example, a sco named
			// "Webinar" with id 12345 and migration count 2 gives "Webinar(12345#2)". It issues a
			// second fetch, so a missing sco still throws.
			String scoName = ctx.fetch(new Sco(scoId)).getString(Sco.NAME);
			return scoName + getDefaultScoFetchingSCSignature(ctx, scoId);
		}
	}

	/*Retrieve SC Reports fetching signature*/
	public static String getSCReportsFetchingSignature(Context ctx, Id scoId) throws Exception {
		// Looks in the same tracking-details row as the tracking signature, but reads the fetching
		// column.
		try {
			DorrivanScoTrackingDetails scoTrackingDetails = new DorrivanScoTrackingDetails();
			scoTrackingDetails.set(DorrivanScoTrackingDetails.SCO_ID, scoId);
			Row scoTrackingDetailsInfo = ctx.fetch(scoTrackingDetails);
			return scoTrackingDetailsInfo.getString(DorrivanScoTrackingDetails.REPORTS_FETCHING_SIGNATURE);
		}
		catch (StatusException.NoData nd) {
			// The Java literal "\\" is one backslash. Without a stored row, sco 12345 with
			// migration count 0 gives "\(12345)".
			return  "\\" + getDefaultScoFetchingSCSignature(ctx, scoId);
		}
	}

	//Calculate default migration signature
	private static String getDefaultScoFetchingSCSignature(Context ctx, Id scoId) throws Exception {
		// Looks up the account through the sco, so both fetches must succeed before any text is
		// built.
		long accountMigrationCount = getAccountMigrationCount(ctx, scoId);
		String migrationSuffix = "";
		// A zero count returns early without the "#" marker. Any other count, even a negative one,
		// is appended after "#".
		if (accountMigrationCount == 0)
			return SCO_ID_BEGIN_MARKER + scoId.getDatabaseId() + SCO_ID_END_MARKER;
		else
			migrationSuffix = Long.toString(accountMigrationCount);

		return SCO_ID_BEGIN_MARKER + scoId.getDatabaseId() + MIGRATION_COUNT_BEGIN_MARKER + migrationSuffix + SCO_ID_END_MARKER;
	}

	private static class TrackPollReporting extends ActionHandler{
		public String getName() {
			return "track-poll-reporting";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() { return "DORRIVAN"; }

		/**
		 * The question beacon goes out before the answer beacons. Each push method resolves the
		 * account again and returns silently if there is no usable record.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			pushPollQuestion(ctx, req);
			pushPollResponses(ctx,req);
		}
	}

	private static void updateDorrivanServerParams(AppMeasurement s, Row accountInfo) throws com.lanvadex.airspeed.StatusException {
		// A provided flag of 1 selects the provided report suite id. Any other value, for example
		// 0, selects the custom suite id.
		if(accountInfo.getLong(DorrivanAccount.ADOBE_PROVIDED) == 1)
			s.account = accountInfo.getString(DorrivanAccount.ADOBE_PROVIDED_REPORT_SUITE_ID);
		else
			s.account = accountInfo.getString(DorrivanAccount.CUSTOM_REPORT_SUITE_ID);

		s.trackingServer = accountInfo.getString(DorrivanAccount.TRACKING_SERVER);
		s.visitorNamespace = accountInfo.getString(DorrivanAccount.VISITOR_NAMESPACE);
	}

	private static String getInUseReportSuiteId(Row accountInfo) throws com.lanvadex.airspeed.StatusException {
		// Unlike updateDorrivanServerParams, this refuses an account not in use. Report handlers
		// evaluate it as an argument, so NoDorrivanAccount is thrown before any report request is
		// sent.
		if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE))
			throw new StatusException.NoDorrivanAccount();
		if(accountInfo.getLong(DorrivanAccount.ADOBE_PROVIDED) == 1)
			return accountInfo.getString(DorrivanAccount.ADOBE_PROVIDED_REPORT_SUITE_ID);
		else
			return accountInfo.getString(DorrivanAccount.CUSTOM_REPORT_SUITE_ID);
	}

	/**
	 * Sends one event5 beacon describing a newly added poll question, including who added it when
	 * the caller's ticket resolves to a user.
	 */
	public static void pushPollQuestion(Context ctx, ActionRequest req) throws Exception{
		Row accountInfo = null;
		//Retrieve user account id from scoID
		try{
			// Any StatusException here, including a missing sco or a missing analytics record,
			// makes the method return without tracking. Other exception types propagate to the
			// caller.
			accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
		} catch(StatusException nd){
			return;
		}

		if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE))
			return;

		AppMeasurement s = new AppMeasurement();
		updateDorrivanServerParams(s, accountInfo);

        s.debugTracking = DEBUG_TRACKING;
		s.pageName = PAGE_NAME;
		s.pageURL = PAGE_URL;
		s.charSet = CHAR_SET;
		s.currencyCode = CURRENCY_CODE;
		s.trackClickMap = TRACK_CLICK_MAP;

		// Computed before the request fields are read. A missing sco would already have stopped
		// the method above.
		String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));
		final String questionid = req.getString(AssetInteraction.ID);
		String questionType = req.getString(AssetInteraction.TYPE);
		final String questionDescription = req.getString(AssetInteraction.DESCRIPTION);
		String userName = "";
		// The caller's ticket leads to a transcript and then to a principal. A failure at any step
		// sends the beacon with an empty user name rather than aborting it.
		try{
			Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, req.getString("caller-ticket"));
			Id userId = transcriptInfo.getId(Transcript.PRINCIPAL_ID);
			userName = getUserNameFromId(userId, ctx);
		}
		catch(Exception exp){
			userName = "";
		}
		// The raw type goes to eVar4 and the type localized in the account's LANG goes to eVar5,
		// so reports can group by either.
		final String localizedQuestionType = (String) LocalizedMessages.getMessage(accountInfo.getString(DorrivanAccount.LANG), questionType, true);
		s.events = EVENT_POLL_POD_ADD_QUESTION;
		SetSco(s, scoSignature);
		SetUser(s, userName);
		SetKey(s, questionid);
		SetTypeId(s, questionType);
		SetType(s, localizedQuestionType);
		SetQuestion(s, questionDescription);
		s.track();
	}

	/**
	 * Sends one event6 beacon for each request row, each carrying that row's respondent and
	 * answer.
	 */
	public static void pushPollResponses(Context ctx, ActionRequest req) throws Exception {
		Row accountInfo = null;

		//Retrieve user account id from scoID
		try{
			accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
		} catch(StatusException nd){
			return;
		}

		if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE))
			return;

		// A single AppMeasurement is reused across every row. Each iteration overwrites user, key,
		// question and answer before track(), so no value from a previous row carries over.
		AppMeasurement s = new AppMeasurement();
		updateDorrivanServerParams(s, accountInfo);

		s.debugTracking = DEBUG_TRACKING;
		s.pageName = PAGE_NAME;
		s.pageURL = PAGE_URL;
		s.charSet = CHAR_SET;
		s.currencyCode = CURRENCY_CODE;
		s.trackClickMap = TRACK_CLICK_MAP;
		s.events = EVENT_POLL_POD_ANSWER;

		String questionDescription = req.getString(AssetInteraction.DESCRIPTION);
		String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));

		// The sco signature and event are set once, outside the loop, because they are the same
		// for every answer in the request.
		SetSco(s, scoSignature);
		Iterator i = req.getRows().iterator();
		while(i.hasNext()) {
			Row row = (Row)i.next();
			final String pollQuestionId = row.getString(TranscriptInteraction.INTERACTION_ID);
			// A row with no response sends an empty answer rather than being skipped.
			final String response = row.contains(TranscriptInteraction.RESPONSE) ? row.getString(TranscriptInteraction.RESPONSE) : "";
			String userName = "";
			try {
				// Each row carries its own ticket, so the user name is resolved per answer. On
				// failure that answer is sent with an empty user.
				Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
				Id userPrincipalId = transcriptInfo.getId(Transcript.PRINCIPAL_ID);
				userName = getUserNameFromId(userPrincipalId, ctx);
			} catch(Exception exp){
				userName = "";
			}
			SetUser(s, userName);
			SetKey(s, pollQuestionId);
			// The description comes from the request, not the row, so every answer in one call
			// reports the same question text.
			SetQuestion(s, questionDescription);
			SetAnswer(s, response);
			s.track();
		}
	}

	private static class MeetingEngagementReporting extends ActionHandler{
		public String getName() {
			return "meeting-engagement-reporting";
		}
		public int getUpdate() {
			return 2;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Sends two beacons: event9 carrying the engagement value and event10 carrying the
		 * attendance value. Both are prefixed with the send time in eVar8.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			final Id scoId = req.getId(Sco.ID);
			// The sco is fetched here only to obtain the account id for the warning messages.
			// getAccountIdForSco fetches it again below.
			final Row sco = ctx.fetch(Sco.class, scoId.getDatabaseId());
			final Id accountId = sco.getId(Sco.ACCOUNT_ID);
			Row accountInfo = null;
			// Only NoData is caught here, unlike the poll methods. Any other StatusException
			// during the lookup fails the action.
			try{
				accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(scoId, ctx));
			} catch(StatusException.NoData exNoData){
				logger.warn(String.format("Dorrivan account is not enabled for %d. API: %s",accountId.getDatabaseId(), this.getName()));
				return;
			}

			if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE)){
				logger.warn(String.format("Dorrivan account is not used for account %s",accountId.getDatabaseId()));
				return;
			}

			final AppMeasurement s = new AppMeasurement();
			updateDorrivanServerParams(s, accountInfo);

			s.debugTracking = DEBUG_TRACKING;
			s.pageName = PAGE_NAME;
			s.pageURL = PAGE_URL;
			s.charSet = CHAR_SET;
			s.currencyCode = CURRENCY_CODE;
			s.trackClickMap = TRACK_CLICK_MAP;

			final String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));
			// Both values are taken as strings and are not checked as numbers. SetEngagement and
			// SetAttendance embed them as they are.
			final String engagementValue = req.getString("meeting-engagement-value");
			final String attendanceValue = req.getString("meeting-attendance-value");
			// The engagement beacon is sent before the attendance object is built, so its events
			// and eVar8 are not affected by the second beacon.
			s.events = EVENT_ENGAGEMENT_INDEX;
			SetSco(s, scoSignature);
			SetEngagement(s, engagementValue);
			s.track();

			// Track Attendance event separately
			final AppMeasurement attendanceMeasurement = new AppMeasurement();
			// A new AppMeasurement is needed because both beacons use eVar8 and the events field.
			// Reusing the first object would send the attendance value with leftover state.
			updateDorrivanServerParams(attendanceMeasurement, accountInfo);

			attendanceMeasurement.debugTracking = DEBUG_TRACKING;
			attendanceMeasurement.pageName = PAGE_NAME;
			attendanceMeasurement.pageURL = PAGE_URL;
			attendanceMeasurement.charSet = CHAR_SET;
			attendanceMeasurement.currencyCode = CURRENCY_CODE;
			attendanceMeasurement.trackClickMap = TRACK_CLICK_MAP;
			// With a send time of 1000 ms and an attendance value of "40", this beacon carries
			// event10 and eVar8 "1000:40".
			attendanceMeasurement.events = EVENT_ATTENDANCE_COUNT;
			SetSco(attendanceMeasurement, scoSignature);
			SetAttendance(attendanceMeasurement, attendanceValue);
			attendanceMeasurement.track();
		}
	}

	/**
	 * Never throws. A missing or unused record returns early, and any later failure is logged at
	 * error level so the registration is not affected.
	 */
	public static void pushRegistrationCompleteEvent(Context ctx, ActionRequest req, Row principalInfo){
		Row accountInfo = null;
		try{
			// The IS_IN_USE check sits inside the try, so any exception from the lookup or the
			// check simply skips tracking.
			accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE))
				return;
		} catch(Exception nd){
			return;
		}

		AppMeasurement s = new AppMeasurement();
		try {
			updateDorrivanServerParams(s, accountInfo);

			s.debugTracking = DEBUG_TRACKING;
			s.pageName = PAGE_NAME;
			s.pageURL = PAGE_URL;
			s.charSet = CHAR_SET;
			s.currencyCode = CURRENCY_CODE;
			s.trackClickMap = TRACK_CLICK_MAP;

			final Id scoId = req.getId(Sco.ID);
			String userName = "";
			// The request's "name" parameter wins over the principal's NAME. If neither is
			// present, the beacon is sent with no user eVar.
			if(req.contains("name")){
				userName = req.getString("name");
				SetUser(s, userName);
			}
			else if(principalInfo.contains(Principal.NAME)){
				userName = principalInfo.getString(Principal.NAME);
				SetUser(s, userName);
			}
			else
				logger.info("Username not found.. reporting this registration complete without it.");

			if(req.contains("campaign-id")){
				// The campaign id from the request is passed through URLDecoder.decode before it
				// is stored in s.campaign.
				String campaignId = req.getString("campaign-id");
				SetCampaignId(s,URLDecoder.decode(campaignId));

			}
            s.events =EVENT_REGISTRATION_COMPLETED;
            // The signature is computed inside the try, so a failure here is logged and no beacon
            // is sent.
            SetSco(s, getSCReportsTrackingSignature(ctx, scoId));
			s.track();
		}
        catch (Exception e) {
            logger.error(e);
        }
	}

	/*reports - Get In-Meeting Attendee Status*/
	private static class InMeetingAttendeeStatusReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-attendee-status-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Every report handler below follows the same path: log, check VIEW_REPORT on the sco,
		 * load the account's record, build DorrivanReports from USER_NAME, SHARED_SECRET and
		 * ENDPOINT, fetch the report JSON and fold it into the response.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-attendee-status-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-attendee-status-report XMLApi fired with scoId set to null");
			// The permission check comes before any account lookup or remote call. A caller
			// without VIEW_REPORT learns nothing about the analytics setup.
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			// Not wrapped in a try, so an account without an analytics record fails the action
			// instead of returning an empty report.
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			// The parsing below expects report.data to be an array whose entries each hold a
			// breakdown array of objects with a name and a counts array.
			JSONObject attendeeStatusReport = dorrivanReport.GetAttendeeStatusReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> attendeeStatusRows = new ArrayList<Row>();
			try{
				HashMap<String, Integer> attendanceStatusCount = new HashMap<String, Integer>();

				// counts[0] is summed per status name across all data entries. For example,
				// "present" 3 in data[0] and 2 in data[1] gives 5.
				int reportCount = attendeeStatusReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray attendeeStatusBreakdown = attendeeStatusReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < attendeeStatusBreakdown.length(); i++) {

		    			String type = attendeeStatusBreakdown.getJSONObject(i).getString("name");
		    		    String count = attendeeStatusBreakdown.getJSONObject(i).getJSONArray("counts").getString(0);
		    		    if(attendanceStatusCount.containsKey(type))
		    		    	attendanceStatusCount.put(type, (attendanceStatusCount.get(type)+Integer.parseInt(count)));
		    		    else
		    		    	attendanceStatusCount.put(type, Integer.parseInt(count));
		    		}
				}
				// The rows follow HashMap iteration order, so their order is not defined and can
				// differ between calls.
				Iterator<Map.Entry<String, Integer>> entries = attendanceStatusCount.entrySet().iterator();
				while (entries.hasNext()) {
				    Map.Entry<String, Integer> entry = entries.next();
				    Row row = Row.emptyRow();
				    row.set("Type", entry.getKey());
				    row.set("Count", entry.getValue().intValue());
				    attendeeStatusRows.add(row);
				}
			}
			catch(Exception e){
				// If parsing fails, the raw JSON is logged and the rows built so far are returned.
				// Since rows are built only after the loop, that list is usually empty rather than
				// an error.
				logger.info(e+"JSON result: "+attendeeStatusReport.toString());
			}
			resp.add("AttendeeStatus","Status", attendeeStatusRows);
		}
	}

	/*reports - Get Event Conversion Funnel*/
	private static class ConversionFunnelReport extends ActionHandler{
		public String getName() {
			return "dorrivan-conversion-funnel-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		@SuppressWarnings("unchecked")
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-conversion-funnel-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-conversion-funnel-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject conversionFunnelReport = dorrivanReport.GetConversionFunnelReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> conversionFunnelRows = new ArrayList<Row>();
			try{
				// The metrics array supplies the id for each position. counts[i] in every data
				// entry belongs to metrics[i].
				JSONArray conversionFunnelMetricList = conversionFunnelReport.getJSONObject("report").getJSONArray("metrics");
				ArrayList<Pair<String,Integer>> conversionFunnelCount = new ArrayList<Pair<String,Integer>>();

				int reportCount = conversionFunnelReport.getJSONObject("report").getJSONArray("data").length();

				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray conversionFunnelBreakdown = conversionFunnelReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("counts");
		    		for (int i = 0; i < conversionFunnelBreakdown.length(); i++) {
		    			String type = conversionFunnelMetricList.getJSONObject(i).getString("id");
		    		    int count = conversionFunnelBreakdown.getInt(i);
		    		    // The first data entry seeds one pair per position, and later entries add
		    		    // to the pair at the same index. With metrics [event12, event13] and
		    		    // counts [10,4] then [6,1], the result is event12 16 and event13 5.
		    		    if(ctr == 0)
		    		    	conversionFunnelCount.add(new Pair<String, Integer>(type, count));
		    		    else
		    		    	conversionFunnelCount.get(i).setSecond(conversionFunnelCount.get(i).getSecond()+count);
		    		}
				}
				// Rows keep the metric order of the report, unlike the map-based handlers. An
				// index past the seeded list throws inside the loop, and the response is then
				// empty.
				for(int r = 0; r < conversionFunnelCount.size(); r++){
					Row row = Row.emptyRow();
					row.set("EventId", conversionFunnelCount.get(r).getFirst());
					row.set("Count", conversionFunnelCount.get(r).getSecond().intValue());
					conversionFunnelRows.add(row);
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+conversionFunnelReport.toString());
			}
			resp.add("ConversionFunnel", "Event", conversionFunnelRows);
		}
	}

	/*reports - Get Campaign Report*/
	private static class CampaignReport extends ActionHandler{
		public String getName() {
			return "dorrivan-campaign-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		@SuppressWarnings("unchecked")
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-campaign-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-campaign-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Element campaignsElement = new Element("Campaigns");
			// If tracking is disabled for the sco, the empty Campaigns element is returned without
			// loading the account or contacting the service.
			if(ScoDAL.isTrackingEnabled(ctx, req.getId(Sco.ID))){
				Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
				DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
				JSONObject campaignReport = dorrivanReport.GetCampaignReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
				try{
					int reportCount = campaignReport.getJSONObject("report").getJSONArray("data").length();
					Map<String,ArrayList<Integer>> campaignReportData = new HashMap<String, ArrayList<Integer>>();
					for(int ctr = 0; ctr < reportCount;ctr++){
						JSONArray campaignReportDataArr = campaignReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

						for(int i = 0; i < campaignReportDataArr.length(); i++){
						   	String campaignName = campaignReportDataArr.getJSONObject(i).getString("name");
						   	JSONArray campaignBreakdown = campaignReportDataArr.getJSONObject(i).getJSONArray("counts");
		    		    	// The first time a campaign name appears, its counts are copied. Later
		    		    	// appearances add to them position by position, so [2,1] then [3,0]
		    		    	// gives [5,1].
		    		    	if(!campaignReportData.containsKey(campaignName)){
		    		    		ArrayList<Integer> eventCount = new ArrayList<Integer>();
		    		    		for(int j = 0; j < campaignBreakdown.length();j++){
				    		    	int count = campaignBreakdown.getInt(j);
				    		    	eventCount.add(count);
		    		    		}
		    		    		campaignReportData.put(campaignName,eventCount);
		    		    	}
		    		    	else{
		    		    		ArrayList<Integer> existingCounts = campaignReportData.get(campaignName);
		    		    		for(int j = 0; j < campaignBreakdown.length();j++){
				    		    	int count = campaignBreakdown.getInt(j);
				    		    	campaignReportData.get(campaignName).set(j, count+existingCounts.get(j));
				    		    }
		    		    	}
						}
					}
				   	Iterator<Map.Entry<String, ArrayList<Integer>>> entries = campaignReportData.entrySet().iterator();

				   	// All campaign names are looked up in one call. The lookup uses the caller's
				   	// account from ctx, not the account resolved from the sco.
				   	final String[] campaignIds = campaignReportData.keySet().toArray(new String[0]);
				   	final HashMap<String, String> campaignsAliasMap = CampaignManager.getCampaignsAlias(ctx, campaignIds, ctx.getAccount());
				   	while (entries.hasNext()) {
					    Map.Entry<String, ArrayList<Integer>> entry = entries.next();
					    Element campaignElement = new Element("Campaign");
					    // With an alias, the name becomes, for example, "spring (Promo)". Without
					    // one, the raw campaign name is kept.
					    String campaignName = entry.getKey();
					    //Check if this campaign has alias name. If yes..append alias name with that of campaign
					    if(campaignsAliasMap.containsKey(campaignName))
					    	campaignName = campaignName + " ("+campaignsAliasMap.get(campaignName)+")";
					    campaignElement.setAttribute("name", campaignName);
					    ArrayList<Integer> eventCount = entry.getValue();
					    // Event elements carry only a count, so consumers must rely on their
					    // position to know which metric each one is.
					    for(int j = 0; j < eventCount.size(); j++){
					    	Element event = new Element("Event");
					    	event.setAttribute("count",eventCount.get(j).toString());
					    	campaignElement.addContent(event);
					    }
					    campaignsElement.addContent(campaignElement);
					}
				}
				catch(Exception e){
					logger.info(e+"JSON result: "+campaignReport.toString());
				}
			}
			resp.add(campaignsElement);
		}
	}

	/*reports - Get In-Meeting File Download Report*/
	private static class InMeetingFileDownloadReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-file-download-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Sums downloads per file name across data entries and returns one row per file, in no
		 * defined order.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-file-download-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-file-download-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject fileDownloadReport = dorrivanReport.GetFileDownloadReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> fileDownloadRows = new ArrayList<Row>();
			final HashMap<String, Integer> filesDownloadCount = new HashMap<String, Integer>();
			try{
				int reportCount = fileDownloadReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray fileDownloadBreakdown = fileDownloadReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < fileDownloadBreakdown.length(); i++) {
		    			String type = fileDownloadBreakdown.getJSONObject(i).getString("name");
		    		    // counts[0] is read as a string and parsed. A non-numeric value throws, is
		    		    // caught below and leaves the list empty.
		    		    String count = fileDownloadBreakdown.getJSONObject(i).getJSONArray("counts").getString(0);

		    		    if(filesDownloadCount.containsKey(type)){
		    		    	filesDownloadCount.put(type, filesDownloadCount.get(type)+Integer.parseInt(count));
		    		    }
		    		    else
		    		    	filesDownloadCount.put(type, Integer.parseInt(count));

		    		}
				}

				Iterator<Map.Entry<String, Integer>> entries = filesDownloadCount.entrySet().iterator();
				while (entries.hasNext()) {
				    Map.Entry<String, Integer> entry = entries.next();
				    Row row = Row.emptyRow();
				    row.set("FileName", entry.getKey());
				    row.set("Count", entry.getValue().intValue());
				    fileDownloadRows.add(row);
				}

			}
			catch(Exception e){
				logger.info(e+"JSON result: "+fileDownloadReport.toString());
			}
			resp.add("FileDownloads","File", fileDownloadRows);
		}
	}

	/*reports - Get In-Meeting Per-Minute-Attendance Report*/
	private static class InMeetingPerMinuteAttendanceReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-per-minute-attendance-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Returns one row per breakdown entry with no aggregation, so the same minute appearing in
		 * two data entries yields two rows.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-per-minute-attendance-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-per-minute-attendance-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject perMinuteAttendanceReport = dorrivanReport.GetPerMinuteAttendanceReport(ctx, getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> attendanceRows = new ArrayList<Row>();
			try{
				int reportCount = perMinuteAttendanceReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray perMinuteAttendanceBreakdown = perMinuteAttendanceReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

		    		for (int i = 0; i < perMinuteAttendanceBreakdown.length(); i++) {

		    			// The name has the form "time:value", which is the shape SetAttendance
		    			// writes into eVar8. It is split at the first colon, so "1000:42" gives
		    			// TimeStamp "1000" and Attendance "42".
		    			String comboString = perMinuteAttendanceBreakdown.getJSONObject(i).getString("name");
		    			// A name without a colon gives -1, and substring(0, -1) throws. That ends
		    			// parsing, but the rows added before it are still returned.
		    			int colonIndex = comboString.indexOf(":");
		    			String timeStamp = comboString.substring(0, colonIndex);
		    			String attendance = comboString.substring(colonIndex + 1);
		    		    Row row = Row.emptyRow();
		    		    row.set("TimeStamp", timeStamp);
		    		    row.set("Attendance", attendance);
		    		    attendanceRows.add(row);

		    		}
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+perMinuteAttendanceReport.toString());
			}
			resp.add("PerMinuteAttendance", "Minute",attendanceRows);
		}
	}

	/*reports - Get In-Meeting Per-Minute-Engagement Report*/
	private static class InMeetingPerMinuteEngagementReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-per-minute-engagement-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Works like the per-minute attendance report but labels the value Engagement, matching
		 * the "time:value" form SetEngagement writes.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-per-minute-engagement-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-per-minute-engagement-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject perMinuteEngagementReport = dorrivanReport.GetPerMinuteEngagementReport(ctx, getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> engagementRows = new ArrayList<Row>();
			try{
				int reportCount = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray perMinuteEngagementBreakdown = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < perMinuteEngagementBreakdown.length(); i++) {
		    			String comboString = perMinuteEngagementBreakdown.getJSONObject(i).getString("name");
		    			// Split at the first colon only, so any later colons stay in the
		    			// engagement value. A missing colon throws and ends parsing with the rows
		    			// already added kept.
		    			int colonIndex = comboString.indexOf(":");
		    			String timeStamp = comboString.substring(0, colonIndex);
		    			String engagement = comboString.substring(colonIndex + 1);
		    		    Row row = Row.emptyRow();
		    		    row.set("TimeStamp", timeStamp);
		    		    row.set("Engagement", engagement);
		    		    engagementRows.add(row);
		    		}
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+perMinuteEngagementReport.toString());
			}
			resp.add("PerMinuteEngagement", "Minute", engagementRows);
		}
	}

	/*reports - Get In-Meeting Total-Attendance Report*/
	private static class InMeetingTotalAttendanceReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-total-attendance-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Returns a single row with the total number of logins for the sco.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-total-attendance-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-total-attendance-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject loginReport = dorrivanReport.GetTotalAttendanceReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			int loginCount = 0;
			try{
				int reportCount = loginReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					// Adds counts[0] of each data entry; for example, 4 and 6 give TotalLogins 10.
					// If parsing fails partway, the partial sum is still reported.
					loginCount = loginCount + loginReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("counts").getInt(0);
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+loginReport.toString());
			}
			Row row = Row.emptyRow();
   		    row.set("TotalLogins", loginCount);
			resp.add("Login", row);
		}
	}

	/*reports - Get In-Meeting Chat Report*/
	private static class InMeetingChatReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-chat-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Returns one row with the total chat count and the public count. Private messages are
		 * counted but appear only inside the total.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-chat-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-chat-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject chatReport = dorrivanReport.GetChatReport(ctx, getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			int privateCount = 0;
			int publicCount = 0;
			try{
				int reportCount = chatReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray chatBreakdown = chatReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < chatBreakdown.length(); i++) {
		    			String type = chatBreakdown.getJSONObject(i).getString("name");

		    		    // The breakdown name must parse as an int. A non-numeric name throws, and
		    		    // the counts gathered so far are still reported.
		    		    if(Integer.parseInt(type) == CHAT_TYPE_PUBLIC_ID){
		    		    	publicCount += chatBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);
		    		    }
		    		    else if(Integer.parseInt(type) == CHAT_TYPE_PRIVATE_ID){
		    		    	privateCount += chatBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);
		    		    }
		    		}
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+chatReport.toString());
			}
			Row row = Row.emptyRow();
   		    // The total is public plus private; for example, 7 public and 3 private give
   		    // TotalChatCount 10 and PublicChatCount 7.
   		    row.set("TotalChatCount", (publicCount+privateCount));
   		    row.set("PublicChatCount", publicCount);
			resp.add("Chat", row);
		}
	}

	/*reports - Get In-Meeting Poll Report*/
	private static class InMeetingPollReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meeting-poll-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Returns one row per poll question, with its text and the response count reported for it.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if(req.contains(Sco.ID))
				logger.info("dorrivan-in-meeting-poll-report XMLApi fired with scoId "+req.getString(Sco.ID));
			else
				logger.info("dorrivan-in-meeting-poll-report XMLApi fired with scoId set to null");
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject pollReport = dorrivanReport.GetPollReport(ctx, getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			List<Row> pollRows = new ArrayList<Row>();
			try{
				int reportCount = pollReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					JSONArray pollBreakDown = pollReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < pollBreakDown.length(); i++) {
		    			final String pollQuestionId = pollBreakDown.getJSONObject(i).getString("name");
		    			// counts[1] is used here, the second metric of each entry. It is kept as a
		    			// string, without parsing.
		    			final String count = pollBreakDown.getJSONObject(i).getJSONArray("counts").getString(1);

		    			final AssetInteraction questionInteraction = new AssetInteraction();
		    			questionInteraction.set(AssetInteraction.ID, pollQuestionId);
		    			// Each breakdown name is treated as a question id and its description is
		    			// fetched. A failed lookup is caught below and ends parsing with the rows
		    			// already built.
		    			final Row questionInfo = ctx.fetch(questionInteraction);
		    			final String pollQuestionText = questionInfo.getString(AssetInteraction.DESCRIPTION);
		    			final Row row1 = Row.emptyRow();
		    			row1.set("PollQuestion",pollQuestionText);
		    			row1.set("NumResponses",count);
		    			// There is no aggregation, so a question appearing in two data entries
		    			// produces two rows.
		    			pollRows.add(row1);
		    		}
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+pollReport.toString());
			}
			resp.add("Polls", "Poll", pollRows);
		}
	}

	/*reports - Get In-Meeting Q&A Report*/
	private static class InMeetingQnAReport extends ActionHandler{
		public String getName() {
			return "dorrivan-in-meetin-qa-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Reports how many distinct question texts were asked and how many of them received at
		 * least one answer.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if(req.contains(Sco.ID))
                logger.info("dorrivan-in-meetin-qa-report XMLApi fired with scoId "+req.getString(Sco.ID));
            else
                logger.info("dorrivan-in-meetin-qa-report XMLApi fired with scoId set to null");
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
			Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
			DorrivanReports dorrivanReport = new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
			JSONObject qaReport = dorrivanReport.GetQnAReport(ctx, getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
			final Map<String,Integer> qaReportData = new HashMap<String, Integer>();
			try{
				int reportCount = qaReport.getJSONObject("report").getJSONArray("data").length();
				for (int ctr = 0; ctr < reportCount; ctr++)
				{
					final JSONArray qaBreakdown = qaReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
		    		for (int i = 0; i < qaBreakdown.length(); i++) {
		    			final String questionText = qaBreakdown.getJSONObject(i).getString("name");
		    			// counts[1] holds the answer count and is summed per question text, so
		    			// questions with identical text are merged.
		    			final int numAnswers = qaBreakdown.getJSONObject(i).getJSONArray("counts").getInt(1);
		    			if(qaReportData.containsKey(questionText))
		    				qaReportData.put(questionText, qaReportData.get(questionText)+numAnswers);
		    			else
		    				qaReportData.put(questionText, numAnswers);
		    		}
				}
			}
			catch(Exception e){
				logger.info(e+"JSON result: "+qaReport.toString());
			}
			// For example, "A" with 0 answers and "B" with 1 gives TotalQuestion 2 and
			// TotalQuestionAnswered 1.
			final int numQuestion = qaReportData.size();
			int questionAnswered = 0;
			final Iterator<Map.Entry<String, Integer>> entries = qaReportData.entrySet().iterator();
			while(entries.hasNext()) {
                Map.Entry<String, Integer> entry = entries.next();
                if(entry.getValue() > 0)
                	questionAnswered++;
			}
			final Row row = Row.emptyRow();
			row.set("TotalQuestion", numQuestion);
			row.set("TotalQuestionAnswered", questionAnswered);
			resp.add("QandA", row);
		}
	}

	private static class RegistrationQuestionReport extends ActionHandler{
		public String getName() {
			return "dorrivan-registration-question-report";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Builds a RegistrationQuestionReport element that combines the per-question counts from
		 * the report with the event's question list and, for fixed-choice questions, local
		 * response tallies.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if(req.contains(Sco.ID))
                logger.info("dorrivan-registration-question-report XMLApi fired with scoId "+req.getString(Sco.ID));
            else
                logger.info("dorrivan-registration-question-report XMLApi fired with scoId set to null");
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Id accountId = getAccountIdForSco(req.getId(Sco.ID), ctx);
            Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,accountId);
            DorrivanReports dorrivanReport =new DorrivanReports(new DorrivanFunctionCaller(accountInfo.getString(DorrivanAccount.USER_NAME), accountInfo.getString(DorrivanAccount.SHARED_SECRET), accountInfo.getString(DorrivanAccount.ENDPOINT)));
            JSONObject registrationReport = dorrivanReport.GetRegistrationQuestionReport(ctx,getInUseReportSuiteId(accountInfo), req.getString(Sco.ID));
            Element questionRows = new Element("RegistrationQuestionReport");
            // This outer try wraps all XML building. Any failure is logged and the partly filled
            // element is still returned.
            try{
            HashMap<String, String> attemptedQuesCount = new HashMap<String,String>();
            // Only JSONException is caught here. A non-numeric count makes parseInt throw to the
            // outer catch, which skips the question list entirely.
            try{
                int reportCount = registrationReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++)
                {
                    JSONArray registrationQuestionBreakdown = registrationReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
                    for (int i = 0; i < registrationQuestionBreakdown.length(); i++) {
                        String questionId = registrationQuestionBreakdown.getJSONObject(i).getString("name");
                        String count = registrationQuestionBreakdown.getJSONObject(i).getJSONArray("counts").getString(0);
                        // Counts are stored as strings, so repeated ids are parsed, added and
                        // turned back into text; for example, "3" then "2" gives "5".
                        if(attemptedQuesCount.containsKey(questionId))
                            attemptedQuesCount.put(questionId, new Integer(Integer.parseInt(attemptedQuesCount.get(questionId))+Integer.parseInt(count)).toString());
                        else
                            attemptedQuesCount.put(questionId, count);
                    }
                }
            }
            catch(JSONException e){
                logger.info(e+"JSON result: "+registrationReport.toString());
            }
            // The question list comes from dispatching event-registration-details with preview set
            // and the account resolved from the sco. Its "event-fields" and "user-fields"
            // responses drive the output.
            final ActionResponse eventQuestionResp = new ActionResponse();
            final Id scoId = req.getId(Sco.ID);
            final Row requestrow = Row.emptyRow();
            requestrow.set(Sco.ACCOUNT_ID, accountId);
            requestrow.set(Sco.ID, scoId);
            requestrow.set("preview", true);
            final ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, ctx);
            ctx.dispatch("event-registration-details",eventQuestionListRequest,eventQuestionResp);
            Rows questionList = (Rows)eventQuestionResp.getResponse("event-fields");
            Iterator iter = questionList.iterator();

            // Only choice, true-false and checkbox questions get a response list. Responses for
            // other question types are ignored below.
            final HashMap<String,Vector<Pair<String,String>>> fixedChoicesQuestionResponses = new HashMap<String,Vector<Pair<String,String>>>();
            while(iter.hasNext()) {
                final Row questionRow = (Row)iter.next();
                final String questionId = questionRow.getString(AssetInteraction.ID);
                if(AssetInteraction.TYPE_CHOICE.equals(questionRow.getString(AssetInteraction.TYPE)) || AssetInteraction.TYPE_TRUE_FALSE.equals(questionRow.getString(AssetInteraction.TYPE)) || AssetInteraction.TYPE_CHECKBOX.equals(questionRow.getString(AssetInteraction.TYPE)))
                    fixedChoicesQuestionResponses.put(questionId, new Vector<Pair<String,String>>());
            }
            // Each local response row adds an answer and its "num-selected" count to its
            // question's list, in the order the rows are returned.
            final Rows responsesList = ScoDAL.getRegistrationQuestionResponses(ctx, scoId);
            iter = responsesList.iterator();
            while(iter.hasNext()) {
                final Row questionRow = (Row)iter.next();
                final String quesId = questionRow.getString(AssetInteraction.ID);
                if(fixedChoicesQuestionResponses.containsKey(quesId)){
                    final String count = questionRow.getString("num-selected");
                    final String answer = questionRow.getString("response");
                    fixedChoicesQuestionResponses.get(quesId).add(new Pair<String,String>(answer,count));
                }
            }
            // The same response key is read again, so a fresh iterator walks the same rows a
            // second time.
            questionList = (Rows)eventQuestionResp.getResponse("event-fields");
            iter = questionList.iterator();
            while(iter.hasNext()) {
                final Row questionRow = (Row)iter.next();
                final String questionId = questionRow.getString(AssetInteraction.ID);
                final String description = questionRow.getString(AssetInteraction.DESCRIPTION);
                final String isRequired = questionRow.getString(AssetInteraction.IS_REQUIRED);
                final String questionType = questionRow.getString(AssetInteraction.TYPE);
                final String displaySequence = questionRow.getString(AssetInteraction.DISPLAY_SEQ);
                // Tracking-id and text-block fields are not questions and get no element.
                if(AssetInteraction.TYPE_TRACKING_ID.equals(questionRow.getString(AssetInteraction.TYPE)) || AssetInteraction.TYPE_TEXT_BLOCK.equals(questionRow.getString(AssetInteraction.TYPE)))
                    continue;
                final Element question = new Element("Question");
                question.setAttribute("QuestionId",questionId);
                // A question that is missing from the report is still listed, with Count "0".
                String count = "0";
                if(attemptedQuesCount.containsKey(questionId)){
                    count = attemptedQuesCount.get(questionId);
                }
                question.setAttribute("Count",count);
                question.setAttribute("QuestionDescription",description);
                question.setAttribute("IsRequired",isRequired);
                question.setAttribute("DisplaySequence",displaySequence);
                question.setAttribute("QuestionType",questionType);
                // Each fixed-choice question gets one responses child per locally tallied answer,
                // alongside the report's overall Count.
                if((AssetInteraction.TYPE_CHOICE.equals(questionRow.getString(AssetInteraction.TYPE)) || AssetInteraction.TYPE_TRUE_FALSE.equals(questionRow.getString(AssetInteraction.TYPE)) || AssetInteraction.TYPE_CHECKBOX.equals(questionRow.getString(AssetInteraction.TYPE))) && fixedChoicesQuestionResponses.containsKey(questionId)){
                        final Vector<Pair<String,String>> responses = fixedChoicesQuestionResponses.get(questionId);
                        for(int i = 0; i < responses.size(); i++){
                            final Element response = new Element("responses");
                            response.setAttribute("answerDescription",responses.get(i).getFirst());
                            response.setAttribute("count",responses.get(i).getSecond());
                            question.addContent(response);
                        }
                }
                questionRows.addContent(question);
            }
            // User fields are keyed by NAME rather than ID and carry no QuestionType or responses.
            // Their count is looked up in the same map, so report names may be either question ids
            // or field names.
            Rows userQuestionsList = (Rows)eventQuestionResp.getResponse("user-fields");
            final Iterator<Row> userQuesIter = userQuestionsList.iterator();
            while(userQuesIter.hasNext()) {
                final Row questionRow = userQuesIter.next();
                final String questionId = questionRow.getString(AssetInteraction.NAME);
                final String description = questionRow.getString(AssetInteraction.DESCRIPTION);
                final String isRequired = questionRow.getString(AssetInteraction.IS_REQUIRED);
                final String displaySequence = questionRow.getString(AssetInteraction.DISPLAY_SEQ);
                final Element question = new Element("Question");
                question.setAttribute("QuestionId",questionId);
                String count = "0";
                if(attemptedQuesCount.containsKey(questionId)){
                    count = attemptedQuesCount.get(questionId);
                }
                question.setAttribute("Count",count);
                question.setAttribute("QuestionDescription",description);
                question.setAttribute("IsRequired",isRequired);
                question.setAttribute("DisplaySequence",displaySequence);
                questionRows.addContent(question);
            }
            }
            catch(Exception e){
                logger.info(e);
            }
            resp.add(questionRows);
		}
	}

	/**
	 * Sends one event14 beacon for each answered registration question. It never throws; any
	 * failure after the account check is logged and ends the loop.
	 */
	public static void updateRegistrationQuestions(Context ctx, ActionRequest req){
		Row accountInfo = null;
		try{
				// Returns without sending anything when the account has no record, the record is
				// not in use, or the lookup throws.
				accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,getAccountIdForSco(req.getId(Sco.ID), ctx));
				if(!accountInfo.getBoolean(DorrivanAccount.IS_IN_USE))
					return;
		} catch(Exception nd){
			logger.info(nd);
			return;
		}

		try{
			// Answers to event fields arrive as request rows keyed by AssetInteraction.ID. Answers
			// to user fields are read from top-level request parameters further down.
			final HashMap<String,String> userResponses = new HashMap<String,String>();
			Iterator i = req.getRows().iterator();
			while(i.hasNext()) {
				Row row = (Row)i.next();
				if(row.contains(AssetInteraction.ID))
					userResponses.put(row.getString(AssetInteraction.ID),row.getString(TranscriptInteraction.RESPONSE));
			}
			final ActionResponse eventQuestionListResp = new ActionResponse();
			String campaignId = null;
			if(req.contains("campaign-id")){
				campaignId = req.getString("campaign-id");
			}
			final Id scoId = req.getId(Sco.ID);
			// The account id comes from the request itself, not from the sco, so callers must
			// include Sco.ACCOUNT_ID.
			final Id accountId = req.getId(Sco.ACCOUNT_ID);
			final Row requestrow = Row.emptyRow();
			requestrow.set(Sco.ACCOUNT_ID, accountId);
			requestrow.set(Sco.ID, scoId);
			requestrow.set("preview", true);
			final ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, ctx);
			ctx.dispatch("event-registration-details",eventQuestionListRequest,eventQuestionListResp);
			final Rows questionList = (Rows)eventQuestionListResp.getResponse("event-fields");
			Iterator<Row> iter = questionList.iterator();
			while(iter.hasNext()) {
				final Row questionRow = iter.next();
				final String questionId = questionRow.getString(AssetInteraction.ID);
				final boolean isRequired = questionRow.getBoolean(AssetInteraction.IS_REQUIRED);
				final String questionType = questionRow.getString(AssetInteraction.TYPE);
				final String questionText = questionRow.getString(AssetInteraction.DESCRIPTION);
				// The type comparison ignores case here, while the report handler uses equals.
				if(questionType.compareToIgnoreCase(AssetInteraction.TYPE_TRACKING_ID) == 0 || questionType.compareToIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK) == 0)
					continue;
				if(!userResponses.containsKey(questionId))
					continue;
				final String answer = userResponses.get(questionId);
				// Empty answers are skipped, so unanswered optional questions send no beacon.
				if(answer.length() > 0)
					sendRegistrationQuestionResponseToDorrivan(ctx,scoId,accountId,questionId,questionText,questionType,isRequired,answer,campaignId);
			}
			final Rows userQuestionsList = (Rows)eventQuestionListResp.getResponse("user-fields");
			final Iterator<Row> userQuesIter = userQuestionsList.iterator();
			while(userQuesIter.hasNext()) {
				final Row questionRow = userQuesIter.next();
				final String questionId = questionRow.getString(AssetInteraction.NAME);
				final boolean isRequired = questionRow.getBoolean(AssetInteraction.IS_REQUIRED);
				final String questionText = questionRow.getString(AssetInteraction.DESCRIPTION);
				final String questionType = questionRow.getString(AssetInteraction.TYPE);
				// A user field is reported only if the request carries a non-empty parameter named
				// after the field.
				if(req.contains(questionId)){
					String answer = req.getString(questionId);
					if(answer != null && answer.length() > 0 ){
						final String questionVerificationType = questionRow.getString(AssetInteraction.INPUT_DATA_TYPE);
						// For password-type fields the beacon is still sent, but with an empty
						// answer in place of what was entered.
						if(questionVerificationType.compareToIgnoreCase(AssetInteraction.DATA_TYPE_PASSWORD) == 0)
							answer = "";
						sendRegistrationQuestionResponseToDorrivan(ctx,scoId,accountId,questionId,questionText,questionType,isRequired,answer,campaignId);
					}
				}
			}
        }
		catch (Exception e) {
			logger.error("Exception thrown", e);
	    }
	}

	/**
	 * Has no in-use check of its own and relies on updateRegistrationQuestions having checked. It
	 * loads the record again to set the server parameters.
	 */
	private static void sendRegistrationQuestionResponseToDorrivan(Context ctx, Id scoId, Id accountId, String questionId, String questionText, String questionType, boolean isRequired, String answer, String campaignId) throws Exception {
		final Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,accountId);
		final AppMeasurement s = new AppMeasurement();
		updateDorrivanServerParams(s, accountInfo);

		s.debugTracking = DEBUG_TRACKING;
		s.pageName = PAGE_NAME;
		s.pageURL = PAGE_URL;
		s.charSet = CHAR_SET;
		s.currencyCode = CURRENCY_CODE;
		s.trackClickMap = TRACK_CLICK_MAP;
		final Row cpsAccountInfo = new Account(ctx, ctx.fetch(new Account(accountId)));
		cpsAccountInfo.getString(Account.DOMAIN_NAME);
		// The question type is localized in the account's LANG, while the yes/no answer below uses
		// the request context's language.
		final String localizedQuestionType = (String) LocalizedMessages.getMessage(accountInfo.getString(DorrivanAccount.LANG), questionType, true);
		// For true-false and checkbox questions, "true" in any case becomes the localized "yes"
		// and any other value becomes "no".
		if(questionType.compareTo(AssetInteraction.TYPE_TRUE_FALSE) == 0 || questionType.compareTo(AssetInteraction.TYPE_CHECKBOX) == 0){
			if(answer.compareToIgnoreCase("true") == 0)
				answer = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "yes", true);
			else
				answer = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "no", true);
		}
		s.events = EVENT_REGISTRATION_QUESTIONS;
		SetSco(s, getSCReportsTrackingSignature(ctx, scoId));
		// The campaign is set only when the registration request carried one, after the same
		// decoding as pushRegistrationCompleteEvent.
		if(campaignId != null)
			SetCampaignId(s,URLDecoder.decode(campaignId));
		SetKey(s, questionId);
		SetTypeId(s, questionType);
		SetType(s, localizedQuestionType);
		SetQuestion(s, questionText);
		SetAnswer(s, answer);
		// eVar8 carries "true" or "false" to show whether the question is required.
		SetValue(s, Boolean.toString(isRequired));
		s.track();
	}

	private static class AnalyticsDetails extends ActionHandler {
		public String getName() {
			return "event-analytics-details";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "DORRIVAN";
		}

		/**
		 * Requires EVENT_SUPER_ADMIN on the target account and returns its abridged record. A
		 * missing record is reported as NoDorrivanAccount rather than NoData.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, req.getId("account-id"));
			try{
				resp.add("TestResult", DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, req.getId("account-id")));
			}
			catch(StatusException.NoData e){
				throw new StatusException.NoDorrivanAccount();
			}
		}
	}

	private static class AnalyticsAdd extends ActionHandler {

		public String getName() {
			return "event-analytics-add";
		}

		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "DORRIVAN";
		}

		/**
		 * Configures analytics for account-id from the "analytics" parameter: one keyword uses the
		 * configured default credentials, "custom" uses credentials from the request, and any
		 * other value only returns the current record.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Permission is checked both on the Account.ID account (or the caller's account) and
			// on account-id, so the caller needs EVENT_SUPER_ADMIN on both.
			final Id account = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, account);
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, req.getId("account-id"));

			String analyticsType;
			analyticsType = req.getString("analytics");
			if (analyticsType.compareToIgnoreCase("adobe") == 0){
				// The default-credential branch is refused when no default shared secret is
				// configured. DorrivanAccessInfo reports HideBasic true in the same case.
				if (ConfigProperty.defaultSiteCatalystSharedSecret == null)
					throw new StatusException.NoAccess();
				final Id accountId = req.getId("account-id");
				try{
					// An existing record that already has a provided suite id only gets its
					// credentials replaced and returns early, without creating a new suite.
					Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,accountId);
					//Replace the default accounts details in database
					if(accountInfo.getString(DorrivanAccount.ADOBE_PROVIDED_REPORT_SUITE_ID) != null){
						// Each encryption uses a newly generated init vector, which is stored with
						// the ciphertext so it can be decrypted later.
						final String nextInitVector = CryptoUtil.getRandomInitVector();
						DorrivanDAL.updateAdobeReportSuite(ctx, accountId, ConfigProperty.defaultUserName, CryptoUtil.encryptAESString(ConfigProperty.defaultSiteCatalystSharedSecret, nextInitVector), ConfigProperty.defaultCompanyName, ConfigProperty.defaultEndPoint, ConfigProperty.defaultTrackingServer, ConfigProperty.defaultVisitorNamespace, nextInitVector);
						resp.add("TestResult", DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, req.getId("account-id")));
						return;
					}
				}
				catch (StatusException.NoData nd){
					//Ok
				}
				//Creating new report suite for this account
				final String szReportSuiteName = getUniqueBase64EncodedReportsuiteName();
				// This may schedule the confirmation batch action before the record below is
				// written. The action runs after a configured delay and reads this record.
				createNewReportSuiteForAccount(ctx, ConfigProperty.defaultUserName, ConfigProperty.defaultSiteCatalystSharedSecret, ConfigProperty.defaultEndPoint, accountId, szReportSuiteName);
				logger.info("Dorrivan credentials(Basic) updated for account: "+accountId.getDatabaseId() + " with dorrivan userName:"+ConfigProperty.defaultUserName);

				final Row accountpreferences = ctx.fetch( new Preferences(accountId));
				Row accounrInfo = new DorrivanAccount(accountId);
				accounrInfo.set(DorrivanAccount.USER_NAME, ConfigProperty.defaultUserName);
				final String nextInitVector = CryptoUtil.getRandomInitVector();
				accounrInfo.set(DorrivanAccount.SHARED_SECRET, CryptoUtil.encryptAESString(ConfigProperty.defaultSiteCatalystSharedSecret, nextInitVector));
				accounrInfo.set(DorrivanAccount.INIT_VECTOR, nextInitVector);
				// The status stays "processing" and no provided suite id is set yet. The
				// confirmation action fills both in once the suite exists.
				accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "processing");
				accounrInfo.set(DorrivanAccount.VISITOR_NAMESPACE, ConfigProperty.defaultVisitorNamespace);
				accounrInfo.set(DorrivanAccount.TRACKING_SERVER, ConfigProperty.defaultTrackingServer);
				accounrInfo.set(DorrivanAccount.ENDPOINT, ConfigProperty.defaultEndPoint);
				accounrInfo.set(DorrivanAccount.LANG, accountpreferences.getLong(Preferences.LANG));
				// A provided flag of 1 makes updateDorrivanServerParams and getInUseReportSuiteId
				// use the provided suite id.
				accounrInfo.set(DorrivanAccount.ADOBE_PROVIDED, 1L);
				accounrInfo.set(DorrivanAccount.IS_IN_USE, 1L);
				accounrInfo.set(DorrivanAccount.COMPANY_NAME, ConfigProperty.defaultCompanyName);
				ctx.update(accounrInfo);
			}
			else if(analyticsType.compareToIgnoreCase("custom") == 0){
				// The credentials come from the request. The company's endpoint is looked up
				// through the main endpoint before any suite work starts.
				final String userName = req.getString("userName");
				final String sharedSecret = req.getString("sharedSecret");
				final String companyName = req.getString("companyName");
				final Id accountId = req.getId("account-id");
				DorrivanFunctionCaller caller = new DorrivanFunctionCaller(userName,sharedSecret,ConfigProperty.siteCatalystMainEndpoint);
				DorrivanAdministration administrator = new DorrivanAdministration(caller);
				final String endPoint = administrator.getEndPointForCompany(companyName);
				// Returns an existing suite whose name ends with CUSTOM_REPORTSUITE_ID, or an
				// empty string once a new suite has been requested.
				final String reportSuite = createNewReportSuiteForAccount(ctx, userName, sharedSecret, endPoint, accountId, DorrivanManager.CUSTOM_REPORTSUITE_ID);
				logger.info("Dorrivan credentials(Full) updated for account: "+accountId.getDatabaseId() + " with dorrivan userName:"+userName);

				final Row accountpreferences = ctx.fetch( new Preferences(accountId));
				Row accounrInfo = new DorrivanAccount(accountId);
				accounrInfo.set(DorrivanAccount.USER_NAME, userName);
				final String nextInitVector = CryptoUtil.getRandomInitVector();
				accounrInfo.set(DorrivanAccount.SHARED_SECRET, CryptoUtil.encryptAESString(sharedSecret, nextInitVector));
				accounrInfo.set(DorrivanAccount.INIT_VECTOR, nextInitVector);
				// An empty result means creation is still pending, so the status is "processing".
				// Otherwise the existing suite is stored and activated at once.
				if(reportSuite == "")
					accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "processing");
				else
				{
					accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "active");
					accounrInfo.set(DorrivanAccount.CUSTOM_REPORT_SUITE_ID, reportSuite);
					//finalCall to fetchTracking Server details for this account
					administrator = new DorrivanAdministration(new DorrivanFunctionCaller(userName,sharedSecret,endPoint));
					// The suite's namespace and tracking server are fetched with the company
					// endpoint. Without them, beacons would have no server parameters.
					final JSONObject trackingData = new JSONObject(administrator.getTrackingServerData(reportSuite));
					accounrInfo.set(DorrivanAccount.VISITOR_NAMESPACE, trackingData.getString("namespace"));
					accounrInfo.set(DorrivanAccount.TRACKING_SERVER, trackingData.getString("tracking_server"));
				}
				accounrInfo.set(DorrivanAccount.ENDPOINT, endPoint);
				accounrInfo.set(DorrivanAccount.LANG, accountpreferences.getLong(Preferences.LANG));
				// A provided flag of 0 makes tracking and reports use the custom suite id.
				accounrInfo.set(DorrivanAccount.ADOBE_PROVIDED, 0L);
				accounrInfo.set(DorrivanAccount.IS_IN_USE, 1L);
				accounrInfo.set(DorrivanAccount.COMPANY_NAME, companyName);
				ctx.update(accounrInfo);
			}

			// Both branches, and any other analytics value, finish by returning the account's
			// abridged record.
			try{
				resp.add("TestResult", DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, req.getId("account-id")));
			}
			catch(StatusException.NoData e){
				throw new StatusException.NoDorrivanAccount();
			}
		}
	}

	/**
	 * Builds the two 64-bit halves of a random UUID in base 36 (Character.MAX_RADIX) with any
	 * minus sign removed. The result is up to 26 lowercase letters and digits, not Base64.
	 */
	private static String getUniqueBase64EncodedReportsuiteName(){

	    final UUID uuid = UUID.randomUUID();
	    final long msb = uuid.getMostSignificantBits();
	    final long lsb = uuid.getLeastSignificantBits();
	    return Long.toString(msb, Character.MAX_RADIX).replace("-", "") + Long.toString(lsb, Character.MAX_RADIX).replace("-", "");
	}

	private static String createNewReportSuiteForAccount(Context ctx, String userName, String sharedSecret, String endPoint, Id accountId, String szReportSuiteName) throws Exception{
		DorrivanFunctionCaller caller = new DorrivanFunctionCaller(userName,sharedSecret,endPoint);
		DorrivanAdministration administrator = new DorrivanAdministration(caller);
		String reportSuite = "";

		// The account's current report suites are listed first, so the name can be checked against
		// them before anything is created.
		final String[] currentRSList = administrator.GetReportSuites();

		//Check if this customerReport suite already exists
		if(szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)){
			// For the custom name, any listed suite ending with it is reused and returned without
			// creating anything or scheduling a confirmation.
			for(int i = 0; i < currentRSList.length;i++){
				if(currentRSList[i].endsWith(szReportSuiteName)){
					reportSuite = currentRSList[i];
		        	logger.info("Dorrivan Report Suite with name: "+reportSuite+" already existed.. switching to it.");
		        	return reportSuite;
				}
			}
		}
		else{
			// A generated name that appears inside any listed suite is replaced with a new random
			// one, and the scan index is reset.
			for(int i = 0; i < currentRSList.length;i++){
				if(currentRSList[i].contains(szReportSuiteName)){
					szReportSuiteName = getUniqueBase64EncodedReportsuiteName();
					i = 0;
				}
			}
		}
		//Creating new report suite for this account
		logger.info("Creating new dorrivan report suite");

		final String accountIdStr = Long.toString(accountId.getDatabaseId());
		String adminHostStr = ConfigProperty.adminHost;
		// The title is the admin host with every dot removed, followed by the account's database
		// id; for example, host "a.b.c" and account 42 give "abc42".
		adminHostStr = adminHostStr.replaceAll("[\\.]","");
		final String reportSuiteTitle = adminHostStr + accountIdStr;

		// Confirmation is scheduled only when creation is accepted. When it is refused, nothing is
		// scheduled.
		if(administrator.CreateNewReportSuite(szReportSuiteName, reportSuiteTitle))
			{
				scheduleDorrivanReportSuiteCreationConfirmationAction(ctx, accountId,szReportSuiteName, userName, sharedSecret, endPoint);
			}
		// Still empty whenever a new suite was requested, which the custom branch of AnalyticsAdd
		// reads as pending.
		return reportSuite;
	}

    private static void scheduleDorrivanReportSuiteCreationConfirmationAction(Context ctx, Id accountId, String szReportSuiteName, String userName, String sharedSecret, String endPoint) throws Exception {
        logger.info("scheduleDorrivanReportSuiteCreationConfirmationAction for dorrivan report suite:"+szReportSuiteName);
        // The UTC time zone does not change the instant. The due time is now plus
        // dorrivanAccountCreationWaitTime minutes; for example, a value of 5 runs the action five
        // minutes later.
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, ConfigProperty.dorrivanAccountCreationWaitTime);
        // BatchManager stores the suite name, account and credentials that
        // ExecuteDorrivanReportSuiteCreationConfirmationAction later reads from the action.
        BatchManager.activateDorrivanReportSuiteCreationConfirmationAction(ctx, accountId, szReportSuiteName, userName, sharedSecret, endPoint, calendar.getTime());
	}

    /**
     * Runs from the batch action scheduled above. It finds the new suite, populates its eVars and
     * events, and sets the account record to active or failed.
     */
    public static void ExecuteDorrivanReportSuiteCreationConfirmationAction(Context ctx, BatchAction action ) throws Exception {
    	final Map<String, String>  details = action.m_details;
    	// The action body holds the requested suite name and ACL_ID holds the account. The name
    	// equals CUSTOM_REPORTSUITE_ID only for custom setups.
    	String szReportSuiteName = action.m_action.getString(Action.BODY);
    	final Id accountId = action.m_action.getId(Action.ACL_ID);
        String userName;
        String sharedSecret;
        String endPoint;

        // The name decides which credential set to read from the action details, the custom one or
        // the default one.
        if(szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)){
        	userName = details.get(FieldName.AF_DORRIVAN_CUSTOM_USERNAME);
        	sharedSecret = details.get(FieldName.AF_DORRIVAN_CUSTOM_SHAREDSECRET);
        	endPoint = details.get(FieldName.AF_DORRIVAN_CUSTOM_ENDPOINT);
        }
        else{
        	userName = details.get(FieldName.AF_DORRIVAN_ADOBE_USERNAME);
        	sharedSecret = details.get(FieldName.AF_DORRIVAN_ADOBE_SHAREDSECRET);
        	endPoint = details.get(FieldName.AF_DORRIVAN_ADOBE_ENDPOINT);
        }

        DorrivanFunctionCaller caller = new DorrivanFunctionCaller(userName,sharedSecret,endPoint);
        DorrivanAdministration administrator = new DorrivanAdministration(caller);
    	String reportSuite = "";

        final String[] currentRSList = administrator.GetReportSuites();
        final DorrivanReports dorrivanReport = new DorrivanReports(caller);
        // Both flags start false, so if no listed suite matches the name, the record is marked
        // failed below.
        Boolean evarsPopulated = false;
        Boolean eventsPopulated = false;
        // The record must already exist because its LANG is needed to populate the suite. A
        // missing record throws before any status is written.
        final Row accountInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx,accountId);

        for(int i = 0; i < currentRSList.length;i++){
        	// The first listed suite containing the name is taken. eVars and events are populated
        	// in the account's language before the loop stops.
        	if(currentRSList[i].contains(szReportSuiteName)){
        		reportSuite = currentRSList[i];
        		//Populate EVars and Events on this report suite
        		evarsPopulated = dorrivanReport.populateEvars(reportSuite, caller, accountInfo.getString(DorrivanAccount.LANG));
        		eventsPopulated = dorrivanReport.populateEvents(reportSuite, caller, accountInfo.getString(DorrivanAccount.LANG));
            	logger.info("Dorrivan report suite created with name: "+reportSuite);
                break;
            }
    	}
        // A fresh row holding only the account id means the update writes just the fields set
        // below.
        Row accounrInfo = new DorrivanAccount(accountId);

        // Success requires a found suite and both population steps returning true. Otherwise the
        // status becomes "failed".
        if((reportSuite != null) && (reportSuite.length() >= 1) && evarsPopulated && eventsPopulated){
        	if(szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)){
        		// Custom setups fetch the namespace and tracking server now, because AnalyticsAdd
        		// stored them only when the suite already existed.
        		final JSONObject trackingData = new JSONObject(administrator.getTrackingServerData(reportSuite));
        		accounrInfo.set(DorrivanAccount.VISITOR_NAMESPACE, trackingData.getString("namespace"));
        		accounrInfo.set(DorrivanAccount.TRACKING_SERVER, trackingData.getString("tracking_server"));
        		accounrInfo.set(DorrivanAccount.CUSTOM_REPORT_SUITE_ID, reportSuite);
        		accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "active");
        	}
        	else{
        		// The default path stores only the suite id and status. Its namespace and tracking
        		// server were written from configuration in AnalyticsAdd.
        		accounrInfo.set(DorrivanAccount.ADOBE_PROVIDED_REPORT_SUITE_ID, reportSuite);
        		accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "active");
        	}

        	ctx.update(accounrInfo);
        }
        else{
        	logger.error("Unable to create a new reportsuite for the account: "+accountId);
        	accounrInfo.set(DorrivanAccount.ACCOUNT_STATUS, "failed");
        	ctx.update(accounrInfo);
        }
    }

	private static class AnalyticsChange extends ActionHandler {

		public String getName() {
			return "event-analytics-change";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "DORRIVAN";
		}

		/**
		 * Uses the same two EVENT_SUPER_ADMIN checks as AnalyticsAdd, then switches analytics on
		 * or off for account-id using "enable" and returns the abridged record.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			final Id account = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, account);
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, req.getId("account-id"));
			DorrivanDAL.changeAnalyticsForAccount(ctx,req.getId("account-id"), req.getBoolean("enable") );
			try{
				resp.add("TestResult", DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, req.getId("account-id")));
			}
			catch(StatusException.NoData e){
                throw new StatusException.NoDorrivanAccount();
            }
		}
	}

	private static class DorrivanAccessInfo extends ActionHandler {
		public String getName() {
			return "dorrivan-access-info";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 0L;
		}

		public String getModuleId() {
			return "ACCOUNT";
		}
		/**
		 * Tells the client whether to hide the default-credential option. HideBasic is true
		 * exactly when no default shared secret is configured.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			final Row newRow = Row.emptyRow();
			if(ConfigProperty.defaultSiteCatalystSharedSecret != null)
				newRow.set("HideBasic", false);
			else
				newRow.set("HideBasic", true);
			resp.add("DorrivanAccessInfo", newRow);
		}
	}

	private static class EventDorrivanInfo extends ActionHandler {
		public String getName() {
			return "event-dorrivan-info";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 1L;
	    }

		public String getModuleId() {
			return "DORRIVAN";
		}
		/**
		 * Gives a client the tracking setup for an event sco: report suite, tracking server,
		 * namespace, campaign id and the sco's tracking signature.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			logger.info("XXXXXX ====================================== ");
			logger.info("XXXXXX action: event-dorrivan-info");
			logger.info("XXXXXX ====================================== ");

			// The sco is found by id when one is given, and otherwise by its URL path.
			final Row sco = req.contains(Sco.ID) ? ctx.fetch(new Sco(req.getId(Sco.ID))) : ScoManager.getScoByURL(ctx, req.getString("path"));
			// Scos that are not events, and accounts without a record, get a response with no
			// event-dorrivan-info entry.
			if(!Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)))
				return;
			Row dorrivanInfo = null;
			try{
				dorrivanInfo = DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, sco.getId(Sco.ACCOUNT_ID));
			}
			catch(StatusException.NoData e){
				return;
			}

	        // An account whose record exists but is not in use also gets no entry.
	        if(dorrivanInfo != null && dorrivanInfo.getBoolean(DorrivanAccount.IS_IN_USE)) {
	        	final Row eventDorrivanInfo = Row.emptyRow();
	        	// "report-suite-id" is read from the abridged record by that literal key, not from
	        	// either suite id column.
	        	eventDorrivanInfo.set("report-suite-id",dorrivanInfo.getString("report-suite-id"));
	        	eventDorrivanInfo.set("trackingServer",dorrivanInfo.getString(DorrivanAccount.TRACKING_SERVER));
	        	eventDorrivanInfo.set("visitorNamespace",dorrivanInfo.getString(DorrivanAccount.VISITOR_NAMESPACE));
	        	final String campaignId = ScoDAL.getCampaignId(ctx, sco.getId(Sco.ID));
	        	eventDorrivanInfo.set("campaign-id",campaignId);
	        	final String SCReportsTrackingSignature = getSCReportsTrackingSignature(ctx, sco.getId(Sco.ID));
	        	eventDorrivanInfo.set("scTrackingScoNameSignature",SCReportsTrackingSignature);
	        	resp.add("event-dorrivan-info", eventDorrivanInfo);
	        }
		}
	}

	private static void SetCampaignId(AppMeasurement s, String campaignId) {
		s.campaign =  campaignId;
	}

	private static void SetSco(AppMeasurement s, String scoSignature) {
		s.eVar1 =  scoSignature;
	}

	private static void SetUser(AppMeasurement s, String user) {
		s.eVar2 =  user;
	}

	private static void SetKey(final AppMeasurement s,final String key) {
		s.eVar3 =  key;
	}

	private static void SetTypeId(final AppMeasurement s,final String typeID) {
		s.eVar4 =  typeID;
	}

	private static void SetType(final AppMeasurement s,final String type) {
		s.eVar5 =  type;
	}

	private static void SetQuestion(final AppMeasurement s,final String question) {
		s.eVar6 =  question;
	}

	private static void SetAnswer(final AppMeasurement s,final String response) {
		s.eVar7 =  response;
	}

	private static void SetValue(final AppMeasurement s,final String value) {
		s.eVar8 =  value;
	}

	/**
	 * Prefixes the value with the current time in milliseconds and a colon. With a time of 1000
	 * and "75", eVar8 becomes "1000:75", the form the per-minute reports split.
	 */
	private static void SetEngagement(final AppMeasurement s,final String engagement) {
		Date currDate = new Date();
		s.eVar8 =  Long.toString(currDate.getTime())+":"+engagement;
	}

	/**
	 * Uses the same "time:value" form as SetEngagement and also writes eVar8, which is why
	 * attendance is sent on its own AppMeasurement.
	 */
	private static void SetAttendance(final AppMeasurement s,final String attendance) {
		final Date currDate = new Date();
		s.eVar8 =  Long.toString(currDate.getTime())+":"+attendance;
	}

	private static class UpdateDorrivanAccountStatus extends ActionHandler {

		public String getName() {
			return "update-dorrivan-account-status";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "DORRIVAN";
		}

		/**
		 * Sets ACCOUNT_STATUS for the Account.ID account, or the caller's account, after checking
		 * permission.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			final Id account = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
			// MODIFY is tried first and HOSTED_ADMIN is the fallback. If HOSTED_ADMIN is also
			// denied, that NoAccess propagates.
			try{
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			}
			catch(StatusException.NoAccess na){
				ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, account);
			}

			final String status = req.getString(DorrivanAccount.ACCOUNT_STATUS);
			// Validation runs before the write, so a status that fails validation is never stored.
			DorrivanAccount.validateStatus(status);
			DorrivanDAL.updateDorrivanAccountStatus(ctx,status, account);
		}
	}

	private static class InternalAnalyticsDetails extends ActionHandler {

		public String getName() {
			return "internal-analytics-info";
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 0L;
		}
		
		public String getModuleId() {
			return "DORRIVAN";
		}
		
		/**
		 * Returns internal tracking settings for the caller's account, or an empty row when
		 * internal tracking is off or the web-app analytics feature is disabled.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accId = null;
            
			// Every exception is swallowed. If one occurs, for example a null configured ssl
			// value, the response gets no internal-analytics-details entry at all.
			try{
				accId = ctx.getAccount();
				Row r  = Row.emptyRow();
				if(ConfigProperty.allowInternalTracking && !FeatureManager.isDisabled(accId, AccountFeature.FEATURE_WEBAPP_ANALYTICS_REPORT)) {
					final Long zoneId = ctx.getZone();
					final Boolean ssl = ConfigProperty.internalTrackingUseSsl;
					final String trackingServer = ConfigProperty.internalAnalyticsTrackingServer;
					final String trackingServerSecure = ConfigProperty.internalAnalyticsTrackingServerSecure;
					final String reportSuite = ConfigProperty.internalAnalyticsReportSuiteName;
					final String visitorNamespace = ConfigProperty.internalAnalyticsReportVisitorNamespace;
					r.set("zone-id", zoneId.longValue());
					r.set("account-id", accId.getDatabaseId());
					r.set("ssl", ssl.booleanValue());
					r.set("tracking-server", trackingServer);
					r.set("tracking-server-secure", trackingServerSecure);
					r.set("report-suite", reportSuite);
					r.set("visitor-namespace", visitorNamespace);
				}
	            // Added even when the feature check fails, so clients receive an empty row rather
	            // than a missing one.
	            resp.add("internal-analytics-details", r);
			}
			catch(Exception e){}
		}
	}
}
