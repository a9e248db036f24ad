/*
 * Builds and runs analytics reports and sets up report suites through a remote method-call service
 * reached via DorrivanFunctionCaller, with JSON strings going both ways. The public Get...Report
 * methods each choose metric and element ids and pass them to GetDorrivanReport. That method loads
 * the event's Sco row, derives a date range and a keyword filter, and runs RunRankedReport once or
 * twice; RunRankedReport queues the report and GetReport polls until it finishes.
 * GetDorrivanReport also switches the stored account status between active and expired, depending
 * on whether the run succeeded or failed with PasswordExpired. Other methods fill or copy eVar and
 * success-event definitions into a suite, reading through the stored caller and writing through a
 * caller that is passed in.
 */
package com.lanvadex.breeze.DorrivanWrapper;

import com.adobe.connect.dal.DorrivanDAL;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.breeze.model.DorrivanAccount;
import com.lanvadex.breeze.model.Sco;
import com.dorrivan.www.Evar_exp_type_enum;
import com.dorrivan.www.Evar_sub_type_enum;
import com.dorrivan.www.Event_type_enum;
import com.dorrivan.www.ReportDefinitionElement;
import com.dorrivan.www.ReportDefinitionMetric;
import com.dorrivan.www.ReportDefinitionSearch;
import com.dorrivan.www.ReportDescription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report runs and reads go through m_functionCaller, while the populate and copy methods write
 * through their targetCaller argument, so the source and target suites can sit behind different
 * callers.
 */
public class DorrivanReports
{
    /**
     * Set once by the constructor and used by GetReport, RunRankedReport, GetEVars and
     * GetSuccessEvents.
     */
    DorrivanFunctionCaller m_functionCaller;

    public DorrivanReports(DorrivanFunctionCaller caller)
    {
        m_functionCaller = caller;
    }

    private static final Logger logger = LogManager.getLogger(DorrivanReports.class);

    /**
     * GetReport stops polling on an exact "done" or on any status that begins with "error", so an
     * error status with a suffix also ends the loop.
     */
    private static String Status_Done = "done";
    private static String Status_Error = "error";
    /**
     * Remote method names passed as the first argument of callMethod; each request body is the
     * JSON string of a parameter map.
     */
    private static String Report_Queue_Ranked_Method = "Report.QueueRanked";
    private static String Report_Get_Report_Method = "Report.GetReport";
    private static String Report_Get_Success_events = "ReportSuite.GetSuccessEvents";
    private static String Report_Save_Success_events = "ReportSuite.SaveSuccessEvents";
    private static String Report_Save_EVar = "ReportSuite.SaveEVars";
    private static String Report_Get_EVar = "ReportSuite.GetEVars";

    /**
     * Polls the report-fetch method with the queued id until the status is done or error, and
     * returns the result without its status key; an error status throws IOException, and a parse
     * failure is logged with the raw response and rethrown.
     */
    private JSONObject GetReport(int queuedReportId) throws IOException, JSONException, InterruptedException, StatusException{


        // Prepare Map for non-ranked report post body
        Map<String, Object> getReportParamMap = new HashMap<String, Object>();
        // Stored as an int, so the body carries reportID as a JSON number.
        getReportParamMap.put("reportID", queuedReportId);

        // Get Report - Repeats call according to wait time (avoid tight loops)
        JSONObject getReportResultJson = new JSONObject();
        String status = "";
        // The sleep comes before every call, the first one included, so even a finished report
        // costs at least three seconds; the loop has no attempt limit and ends only on done, an
        // error prefix, an exception or an interrupt.
        do {
            // Wait
            Thread.sleep(3000L);

            // Every pass sends the same body; only the response differs between passes.
            String response = m_functionCaller.callMethod(Report_Get_Report_Method, new JSONObject(getReportParamMap).toString());

            try {
                getReportResultJson = new JSONObject(response);
            } catch(JSONException e){
                // Record this exception so that we can understand the reason as well
                logger.error("DorrivanReports.GetReport:: JSONObject could not be created " +
                        "SiteCatalyst response was: " + response);
                // Rethrow the exception as usual
                throw e;
            }

            // get throws JSONException when the response has no status key, which ends polling
            // with that exception.
            status = getReportResultJson.get("status").toString();
        }while (!(status.equals(Status_Done) || status.startsWith(Status_Error)));

        // The loop exits only on done or an error prefix, so a status that gets past this check is
        // exactly done.
        if (status.startsWith(Status_Error)) {
            throw new IOException("DorrivanReports.GetReport:: report " + queuedReportId + " returned status: " + status);
        }

        // Remove "status" before returning response
        getReportResultJson.remove("status");

        return getReportResultJson;
    }

    // This function runs the ranked report with the report description object provided
    private JSONObject RunRankedReport(ReportDescription reportDesc) throws IOException, JSONException, InterruptedException, StatusException {

        // Prepare Map for ranked report post body
        Map<String, Object> queueRankedReportParamMap = new HashMap<String, Object>();
        // The ReportDescription object goes into the map as is; its form in the body depends on
        // how org.json wraps that object.
        queueRankedReportParamMap.put("reportDescription", reportDesc);

        // Get Report ID
        String response = m_functionCaller.callMethod(Report_Queue_Ranked_Method, new JSONObject(queueRankedReportParamMap).toString());
        JSONObject queueReportResultJson = new JSONObject();
        try{
            queueReportResultJson = new JSONObject(response);
        }catch(JSONException e){
            // Record this exception so that we can understand the reason as well
            logger.error("DorrivanReports.GetRankedReport:: JSONObject could not be created. SiteCatalyst response was: " + response);
            // Rethrow the exception as usual
            throw e;
        }
        // The queue response must carry reportID; its string form is parsed as an int, so a
        // missing key or a non-numeric value throws before any polling starts.
        int queuedReportId = Integer.parseInt(queueReportResultJson.get("reportID").toString());

        // Blocks in GetReport's polling loop until the queued report is done or fails.
        return GetReport(queuedReportId);
    }

    /**
     * Returns the eVar definitions of one suite as a raw JSON string; an IOException yields an
     * empty string, which copyEvars then fails to parse as a JSONArray, so copyEvars returns
     * false.
     */
    private String GetEVars(String reportSuiteId) throws StatusException {
        try
        {
            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = reportSuiteId;

            // Prepare Map for getEVars post body
            Map<String, Object> getAvailableElementsParamMap = new HashMap<String, Object>();
            getAvailableElementsParamMap.put("rsid_list", rsids);

            // Get EVars
            return m_functionCaller.callMethod(Report_Get_EVar, new JSONObject(getAvailableElementsParamMap).toString());
        }
        catch (IOException e)
        {
            return "";
        }
    }

    /**
     * Writes a fixed eVar list numbered 0 through NUM_EVARS inclusive, named from the localized
     * message keys evar0, evar1 and so on, to the given suite through targetCaller; any exception
     * yields false.
     */
    public Boolean populateEvars(String reportSuiteId, DorrivanFunctionCaller targetCaller, String lang)
    {
        //Assuming a single suite is available populate it with our pre-defined set of evars.
        try{
            JSONArray destEVarArray = new JSONArray();

            // The inclusive bound includes index 0, so with NUM_EVARS of 3 the array holds
            // evar_num 0, 1, 2 and 3, four entries in all.
            for (int i = 0; i <= DorrivanManager.NUM_EVARS; i++){

                //Create out object to be pushed.
                JSONObject curEvar = new JSONObject();

                curEvar.put("evar_num", i);
                curEvar.put("name",LocalizedMessages.getMessage(lang, new String("evar" + i)));
                // Every entry gets the same exp_type constant, while enabled and sub_type are set
                // only from index 1 on.
                curEvar.put("exp_type", Evar_exp_type_enum.value2);

                //We do not enable evar0
                if (i != 0){
                    curEvar.put("enabled", true);
                    curEvar.put("sub_type", Evar_sub_type_enum.value3);
                }

                destEVarArray.put(curEvar);

            }

            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = reportSuiteId;

            // Prepare Map for saveEVars post body
            Map<String, Object> saveEvarsParamMap = new HashMap<String, Object>();
            saveEvarsParamMap.put("rsid_list", rsids);
            saveEvarsParamMap.put("evars", destEVarArray);

            String response = targetCaller.callMethod(Report_Save_EVar, new JSONObject(saveEvarsParamMap).toString());


            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other body, such as a JSON error object, counts as failure.
            return Boolean.parseBoolean(response);
        }
        catch (Exception e)
        {
            int failureCount = 0;
            failureCount ++;
            return false;
        }
    }

    /**
     * Writes custom events numbered 1 through NUM_EVENTS inclusive, named from the message keys
     * event1 onward, each with the same event_type constant and custom_event set to 1; the result
     * follows the same true-only parse as populateEvars.
     */
    public Boolean populateEvents(String reportSuiteId, DorrivanFunctionCaller targetCaller, String lang)
    {
        //Assuming a single suite is available populate it with our pre-defined set of events.
        try{
            JSONArray destEventsArray = new JSONArray();

            // Starts at 1, unlike populateEvars, so no number 0 is sent; with NUM_EVENTS of 5 the
            // array holds event numbers 1 to 5.
            for (int i = 1; i <= DorrivanManager.NUM_EVENTS; i++){

                //Create out object to be pushed.
                JSONObject destEventObj = new JSONObject();

                destEventObj.put("event_name", LocalizedMessages.getMessage(lang, new String("event" + i)));
                destEventObj.put("event_number", i);
                destEventObj.put("event_type", Event_type_enum.value3);
                destEventObj.put("custom_event", 1);

                destEventsArray.put(destEventObj);
            }

            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = reportSuiteId;

            // Prepare Map for saveSuccessEvents post body
            Map<String, Object> saveEventsParamMap = new HashMap<String, Object>();
            saveEventsParamMap.put("rsid_list", rsids);
            saveEventsParamMap.put("events", destEventsArray);

            // The save goes through targetCaller, like populateEvars.
            String response = targetCaller.callMethod(Report_Save_Success_events, new JSONObject(saveEventsParamMap).toString());

            return Boolean.parseBoolean(response);
        }
        catch (Exception exp)
        {
            int failureCount = 0;
            failureCount ++;
            return false;
        }
    }

    /**
     * Reads the source suite's eVars, rebuilds each entry from the known keys that are present,
     * and saves the list to the target suite; JSON or I/O failures return false, while a
     * StatusException from the read or the save propagates.
     */
    public Boolean copyEvars(String srcReportSuite, String targetReportSuite, DorrivanFunctionCaller targetCaller) throws StatusException {
        //First grab the srcReportSuite data
        String srcJsonStr = GetEVars(srcReportSuite);

        try{

            //First build the object
            JSONArray inObjArr = new JSONArray(srcJsonStr);
            // Only the first element of the response array is read, which fits the single suite id
            // that GetEVars asks for; an empty array makes getJSONObject throw, which gives false.
            JSONObject rsidEvarObj = inObjArr.getJSONObject(0);
            JSONArray srcEvarArray = rsidEvarObj.getJSONArray("evars");
            JSONArray destEVarArray = new JSONArray();

            //For each element generate
            for(int i = 0; i < srcEvarArray.length(); ++i){

                JSONObject curEvarObj = srcEvarArray.getJSONObject(i);
                JSONObject curEvar = new JSONObject();

                // A key missing from the source entry is left out of the copy, not sent with a
                // default value.
                if (curEvarObj.has("evar_num")) {
                    curEvar.put("evar_num", curEvarObj.getInt("evar_num"));
                }
                if (curEvarObj.has("name")) {
                    curEvar.put("name", curEvarObj.getString("name"));
                }
                // alloc_type, type, sub_type and exp_type are sent as strings
                if (curEvarObj.has("alloc_type")) {
                    // getInt accepts a number or a numeric string, so an alloc_type of 1 or "1" is
                    // sent as the string "1".
                    curEvar.put("alloc_type", Integer.toString(curEvarObj.getInt("alloc_type")));
                }
                if (curEvarObj.has("linear_num_items")) {
                    // Passed through with whatever JSON type the source used.
                    curEvar.put("linear_num_items", curEvarObj.get("linear_num_items"));
                }
                if (curEvarObj.has("type")) {
                    curEvar.put("type", Integer.toString(curEvarObj.getInt("type")));
                }
                if (curEvarObj.has("sub_type")) {
                    int subType = curEvarObj.getInt("sub_type");
                    // sub_type 3 is copied as 2
                    if (subType == 3){
                        subType = 2;
                    }
                    // Any value other than 3, such as 1, is sent unchanged as its string form.
                    curEvar.put("sub_type", Integer.toString(subType));
                }
                if (curEvarObj.has("exp_type")) {
                    curEvar.put("exp_type", Integer.toString(curEvarObj.getInt("exp_type")));
                }
                if (curEvarObj.has("exp_num_periods")) {
                    // Kept numeric, unlike exp_type just above.
                    curEvar.put("exp_num_periods", curEvarObj.getInt("exp_num_periods"));
                }

                destEVarArray.put(curEvar);

            }

            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = targetReportSuite;

            // Prepare Map for saveEVars post body
            Map<String, Object> saveEvarsParamMap = new HashMap<String, Object>();
            saveEvarsParamMap.put("rsid_list", rsids);
            saveEvarsParamMap.put("evars", destEVarArray);

            String response = targetCaller.callMethod(Report_Save_EVar, new JSONObject(saveEvarsParamMap).toString());


            return Boolean.parseBoolean(response);
        }
        catch (JSONException | IOException e)
        {
            return false;
        }
    }


    /**
     * Same pattern as GetEVars but for success events: one suite id in, a raw JSON string out, and
     * an empty string on IOException, which copySuccessEvents then fails to parse and turns into
     * false.
     */
    private String GetSuccessEvents(String reportSuiteId) throws StatusException
    {
        try
        {
            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = reportSuiteId;

            // Prepare Map for getSuccessEvents post body
            Map<String, Object> getAvailableElementsParamMap = new HashMap<String, Object>();
            getAvailableElementsParamMap.put("rsid_list", rsids);

            // Get Success Events
            return m_functionCaller.callMethod(Report_Get_Success_events, new JSONObject(getAvailableElementsParamMap).toString());
        }
        catch (IOException e)
        {
            return "";
        }
    }

    /**
     * Copies only those source events that have a custom_event key into the target suite; unlike
     * copyEvars it catches every exception, StatusException included, and returns false.
     */
    public Boolean copySuccessEvents(String srcReportSuite, String targetReportSuite, DorrivanFunctionCaller targetCaller)
    {
        try
        {
            String jsonString = GetSuccessEvents(srcReportSuite);

            //First build the object
            JSONArray inObjArr = new JSONArray(jsonString);
            // Only the first suite object is read, and it must hold an events array or
            // getJSONArray throws.
            JSONObject rsidSuccessEventObj = inObjArr.getJSONObject(0);
            JSONArray srcEventsArray = rsidSuccessEventObj.getJSONArray("events");

            JSONArray destEventsArray = new JSONArray();

            for (int i = 0; i < srcEventsArray.length(); i++) {

                JSONObject srcEventObj = srcEventsArray.getJSONObject(i);
                JSONObject destEventObj = new JSONObject();

                // Entries without a custom_event key are dropped, so the saved list can be shorter
                // than the source list.
                if(srcEventObj.has("custom_event")){

                    if(srcEventObj.has("event_name")){
                        destEventObj.put("event_name", srcEventObj.getString("event_name"));
                    }
                    if(srcEventObj.has("event_type")){
                        // Sent as a string, the same way copyEvars sends its type fields.
                        destEventObj.put("event_type", Integer.toString(srcEventObj.getInt("event_type")));
                    }
                    if(srcEventObj.has("default_metric")){
                        destEventObj.put("default_metric", srcEventObj.getInt("default_metric"));
                    }

                    // custom_event must be a boolean or a boolean string such as "true" and is
                    // sent as 1 or 0; any other value throws, and the whole copy returns false.
                    destEventObj.put("custom_event", srcEventObj.getBoolean("custom_event")? 1: 0);

                    if(srcEventObj.has("event_number")){
                        destEventObj.put("event_number", srcEventObj.getInt("event_number"));
                    }

                    if(srcEventObj.has("relation_string")){
                        destEventObj.put("relation_string", srcEventObj.getString("relation_string"));
                    }

                    destEventsArray.put(destEventObj);
                }
            }

            // Create the array of the report suite ids
            String[] rsids = new String[1];
            rsids[0] = targetReportSuite;

            // Prepare Map for saveSuccessEvents post body
            Map<String, Object> saveEventsParamMap = new HashMap<String, Object>();
            saveEventsParamMap.put("rsid_list", rsids);
            saveEventsParamMap.put("events", destEventsArray);

            // Like populateEvents, this saves through targetCaller.
            String response = targetCaller.callMethod(Report_Save_Success_events, new JSONObject(saveEventsParamMap).toString());


            return Boolean.parseBoolean(response);
        }
        catch (Exception exp)
        {
            int failureCount = 0;
            failureCount ++;
            return false;
        }
    }

    /**
     * Formats the day before the Sco's begin date as yyyy-MM-dd, which GetDorrivanReport uses as
     * the default range start.
     */
    private String GetStartDateForEvent(Row row) throws Exception{

        Date beginDate = row.getDate(Sco.DATE_BEGIN);

        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        // Adding to DAY_OF_MONTH rolls over month and year borders, so the first day of a month
        // becomes the last day of the month before.
        cal.add(Calendar.DAY_OF_MONTH, -1); // minus number would decrement the days
        beginDate = cal.getTime();

        String pattern = "yyyy-MM-dd";
        // A new SimpleDateFormat on each call means no instance of that non-thread-safe class is
        // shared; it formats in the default time zone.
        SimpleDateFormat dtFormat = new SimpleDateFormat(pattern);
        return dtFormat.format(beginDate);
    }

    /**
     * Same one-day backward shift as GetStartDateForEvent, but from the creation date;
     * GetDorrivanReport uses it when beforeEventStart is true.
     */
    private String GetCreationDateForEvent(Row row) throws Exception{

        Date creationDate = row.getDate(Sco.DATE_CREATED);

        Calendar cal = Calendar.getInstance();
        cal.setTime(creationDate);
        cal.add(Calendar.DAY_OF_MONTH, -1); // minus number would decrement the days
        creationDate = cal.getTime();

        String pattern = "yyyy-MM-dd";
        SimpleDateFormat dtFormat = new SimpleDateFormat(pattern);
        return dtFormat.format(creationDate);
    }

    /**
     * Moves the end date one day forward, so together with either start the range reaches one day
     * past each side of the event dates.
     */
    private String GetEndDateForEvent(Row row) throws Exception{

        Date endDate = row.getDate(Sco.DATE_END);

        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        cal.add(Calendar.DAY_OF_MONTH, 1); // plus number would increment the days
        endDate = cal.getTime();

        String pattern = "yyyy-MM-dd";
        SimpleDateFormat dtFormat = new SimpleDateFormat(pattern);
        return dtFormat.format(endDate);
    }

    /**
     * Each of these wrappers only chooses ids; the first element is EVAR_EVENT_NAME in every one,
     * which is the element GetDorrivanReport filters on, and the last argument picks the creation
     * date or the begin date as the range start.
     */
    public JSONObject GetAttendeeStatusReport(Context ctx,
            String reportSuiteId, String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_ATTENDEE_STATUS};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_VALUE};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetCampaignReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{
        // CAMPAIGN_REPORT_EVENTS_COUNT must be at least 4 for the four assignments below to fit in
        // the array.
        String[] p_metrics = new String[DorrivanManager.CAMPAIGN_REPORT_EVENTS_COUNT];
        p_metrics[0] = DorrivanManager.EVENT_LANDING_PAGE_VIEW;
        p_metrics[1] = DorrivanManager.EVENT_REGISTRATION_PAGE_VIEW;
        p_metrics[2] = DorrivanManager.EVENT_REGISTRATION_COMPLETED;
        p_metrics[3] = DorrivanManager.EVENT_LOGIN;

        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_CAMPAIGN_ID};

        // true makes the range start the day before creation instead of the day before the begin
        // date.
        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, true);
    }

    public JSONObject GetConversionFunnelReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        // CONVERSION_FUNNEL_EVENTS_COUNT must be at least 4 for these assignments to fit.
        String[] p_metrics = new String[DorrivanManager.CONVERSION_FUNNEL_EVENTS_COUNT];
        p_metrics[0] = DorrivanManager.EVENT_LANDING_PAGE_VIEW;
        p_metrics[1] = DorrivanManager.EVENT_REGISTRATION_PAGE_VIEW;
        p_metrics[2] = DorrivanManager.EVENT_REGISTRATION_COMPLETED;
        p_metrics[3] = DorrivanManager.EVENT_LOGIN;

        // With one element GetDorrivanReport skips the sizing pass and runs a single ranked
        // report.
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, true);
    }

    public JSONObject GetFileDownloadReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_FILE_DOWNLOAD};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_VALUE};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetPerMinuteAttendanceReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_ATTENDANCE_COUNT};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_VALUE};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetPerMinuteEngagementReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_ENGAGEMENT_INDEX};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_VALUE};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetTotalAttendanceReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_LOGIN};
        // One metric and one element, so this also takes the single-run path.
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetChatReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_CHAT};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_TYPE_ID};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetQnAReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        // Two metrics with two elements: the sizing pass in GetDorrivanReport adds both counts of
        // the first data row to set the top of the question element.
        String[] p_metrics = new String[]{DorrivanManager.EVENT_QA_ASKED, DorrivanManager.EVENT_QA_ANSWERED};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_QUESTION};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    public JSONObject GetRegistrationQuestionReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_REGISTRATION_QUESTIONS};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_KEY};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, true);
    }

    public JSONObject GetPollReport(Context ctx, String reportSuiteId,
            String scoId) throws Exception{

        String[] p_metrics = new String[]{DorrivanManager.EVENT_POLL_POD_ADD_QUESTION, DorrivanManager.EVENT_POLL_POD_ANSWER};
        String[] p_elements = new String[]{DorrivanManager.EVAR_EVENT_NAME, DorrivanManager.EVAR_KEY};

        return GetDorrivanReport(ctx, reportSuiteId, scoId, p_metrics, p_elements, false);
    }

    /**
     * Loads the Sco by id, builds a ReportDescription over the derived date range with the given
     * metrics and elements, limits the first element to the event's fetching signature, and runs
     * it; p_elements must not be empty, since elements[0] is always used.
     */
    public JSONObject GetDorrivanReport(Context ctx, String reportSuiteId,
            String scoId, String[] p_metrics, String[] p_elements, boolean beforeEventStart) throws Exception{

        Sco eventSco = new Sco();
        eventSco.set(Sco.ID, scoId);
        Row eventInfo = ctx.fetch(eventSco);

        ReportDescription reportDesc = new ReportDescription();
        reportDesc.setReportSuiteID(reportSuiteId);

        // With beforeEventStart true the range runs from the day before creation to the day after
        // the end date; with false it starts on the day before the begin date.
        String dateFrom = beforeEventStart ? GetCreationDateForEvent(eventInfo) : GetStartDateForEvent(eventInfo);
        reportDesc.setDateFrom(dateFrom);
        reportDesc.setDateTo(GetEndDateForEvent(eventInfo));

        ReportDefinitionMetric[] metrics = new ReportDefinitionMetric[p_metrics.length];
        for(int i = 0; i < p_metrics.length; i++){
            metrics[i] = new ReportDefinitionMetric();
            metrics[i].setId(p_metrics[i]);
        }

        reportDesc.setMetrics(metrics);

        ReportDefinitionElement[] elements = new ReportDefinitionElement[p_elements.length];
        for(int i = 0; i < p_elements.length; i++){
            elements[i] = new ReportDefinitionElement();
            elements[i].setId(p_elements[i]);
        }


        // Set Filter
        ReportDefinitionSearch searchFilter = new ReportDefinitionSearch();
        searchFilter.setType("and");
        // Filter on the exact reports-fetching signature of this event
        String includeKeywords[] = new String[]{DorrivanManager.getSCReportsFetchingSignature(ctx, eventInfo.getId(Sco.ID))};
        searchFilter.setKeywords(includeKeywords);

        // Only the first element gets the keyword filter; the other elements have no search set.
        elements[0].setSearch(searchFilter);

        reportDesc.setElements(elements);

        // The account row is read before the run so that its stored status can be compared with
        // the outcome in both the success and the failure path.
        Id accountId = DorrivanManager.getAccountIdForSco(eventSco.getId(Sco.ID), ctx);
        Row dorrivanAccountRow = DorrivanDAL.getDorrivanAbridgedRecordForAcount(ctx, accountId);

        try {
            // With more than one element, a first run sizes the second one: the counts of the
            // first data row, one per metric, are summed and set as the top of elements[1] before
            // the real run, so counts of 12 and 5 give a top of 17.
            if(elements.length > 1){

                JSONObject getReportResultJson = RunRankedReport(reportDesc);
                int counts = 0;

                // An empty data array returns the sizing result as the final report, which skips
                // the second run and the status check below.
                if(getReportResultJson.getJSONObject("report").getJSONArray("data").length() == 0){
                    return getReportResultJson;
                }
                JSONArray arr = getReportResultJson.getJSONObject("report").getJSONArray("data").getJSONObject(0).getJSONArray("counts");

                for(int i = 0; i < metrics.length; i++){
                    // The counts array must hold at least metrics.length entries, or getInt throws
                    // JSONException.
                    counts+= arr.getInt(i);
                }


                elements[1].setTop(counts);
            }

            // Runs with the new top when there is more than one element; otherwise this is the
            // only run.
            JSONObject report = RunRankedReport(reportDesc);

            // A successful run while the stored status is expired sets it back to active in its
            // own Context, which the finally block closes even if the update throws.
            if ("expired".equals(dorrivanAccountRow.getString(DorrivanAccount.ACCOUNT_STATUS))) {
                Context tempCtx = null;
                try {
                    logger.info("CheckingDorrivanCreds::Dorrivan returned normal report for credentials set as expired(account id=" + accountId.getDatabaseId() + ") : Marking this dorrivan account as active-credentials");
                    tempCtx = new Context("set-active-dorrivan-credentials");
                    DorrivanDAL.updateDorrivanAccountStatus(tempCtx, "active", accountId);
                } finally {
                    if (tempCtx != null) {
                        tempCtx.close();
                    }
                }
            }

            return report;
        } catch(StatusException.NoAccess.PasswordExpired e) {
            // Only PasswordExpired changes the status, and only from active to expired; other
            // exceptions leave the row as it is, and this one is rethrown in either case.
            if ("active".equals(dorrivanAccountRow.getString(DorrivanAccount.ACCOUNT_STATUS))) {
                Context tempCtx = null;
                try {
                    // The log calls the account Basic when its provided-flag column equals 1 and
                    // Full for any other value.
                    logger.info("CheckingDorrivanCreds::Dorrivan returned 401 for report (account id=" + accountId.getDatabaseId() + ") : Marking this dorrivan account as expired-credentials(Analytics Type: " +
                                                                ((dorrivanAccountRow.getLong(DorrivanAccount.ADOBE_PROVIDED) == 1) ? "Basic" : "Full") + ")");
                    tempCtx = new Context("set-expired-dorrivan-credentials");
                    DorrivanDAL.updateDorrivanAccountStatus(tempCtx, "expired", accountId);
                    logger.error("Exception thrown", e);
                } finally {
                    if (tempCtx != null) {
                        tempCtx.close();
                    }
                }
            }

            // Rethrown after any status change, so callers still get the failure.
            throw e;
        }
    }

}
