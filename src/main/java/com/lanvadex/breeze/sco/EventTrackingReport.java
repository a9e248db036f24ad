/*
 * Builds a per-attendee report for an event, either as Rows for a CSV export laid out by a saved
 * export template or as JDOM elements. Each public entry point first runs createReportData, which
 * fetches the event and its source object, checks report permission and creates one
 * UserInformationContainer per approved principal. It then merges the results of a series of
 * queries keyed by principal id into those containers: names, registration answers, attendance,
 * registration date and lead flags, plus poll answers, Q&A and file downloads for meeting-sourced
 * events only. The filled map and the question maps and order vectors are held in fields and
 * handed to generateCSVResult or generateXMLResult, which turn each container into one output row
 * or element. Results go into caller-supplied lists or elements rather than being returned.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.campaign.CampaignManager;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.XMLUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportExportTemplateColumns;
import com.lanvadex.breeze.model.ReportExportTemplates;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.UserDownloadContent;
import com.lanvadex.breeze.reporting.ReportExportTemplateManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class EventTrackingReport {
    
    /**
     * Load factor for the users map, also used to size it: a capacity of ceil(n / 0.75) holds n
     * users without a rehash. For 30 approved users that is 40, which HashMap rounds up to 64
     * buckets with a resize threshold of 48.
     */
    private final float MAP_LOAD_FACTOR = 0.75f; 

    private Context m_ctx;
    /**
     * Supplies the event's Sco.ID and is passed along to every reporting and DAL query.
     */
    private ActionRequest m_req;
    private static final Logger logger = LogManager.getLogger(EventTrackingReport.class);
    /**
     * Event row loaded in createReportData; its id scopes the approved-user, response, poll, Q&A,
     * download and registration-date queries.
     */
    private Row m_eventSco;
    /**
     * Row of the object the event was made from; its type text decides which branches run, so the
     * two type checks only work after createReportData has set it.
     */
    private Row m_sourceSco;

    /**
     * Principal id to collected data, one entry per approved user, rebuilt on each
     * createReportData call. Output rows follow this map's HashMap iteration order, not the order
     * the approved-user query returned.
     */
    Map<Long, UserInformationContainer> m_usersList;
    /**
     * Registration question id to a small map holding its description and type texts.
     */
    private Map<Long, Map<String, String>> m_registrationQuestions;
    /**
     * Registration question ids in the order the descriptor query returned them; this order drives
     * CSV columns, XML attributes and header rows.
     */
    private Vector<Long> m_registrationQuestionOrder;
    Map<Long, Map<String, String>> m_pollQuestions; //complete poll question details
    /**
     * Stays empty unless the source is a meeting, since createPollReport runs only then.
     */
    Vector<Long> m_pollOrder; //order of poll questions

    /**
     * Only stores the context and request; nothing is fetched until one of the report methods
     * runs.
     */
    public EventTrackingReport(Context ctx, ActionRequest req) {
        m_ctx = ctx;
        m_req = req;
    }

    /**
     * Compares the source sco type text by value. Only valid after createReportData has set
     * m_sourceSco.
     */
    private boolean isEventContentBased() throws Exception {
        // A null type text yields false rather than an exception, because the constant is the
        // receiver of equals.
        if (Sco.TYPE_CONTENT.equals(m_sourceSco.getString(Sco.TYPE))) {
            return true;
        }
        return false;
    }

    /**
     * Meeting-sourced events are the only ones that get poll, Q&A, file-download and last-out
     * data. The type text is compared by value, as in isEventContentBased.
     */
    private boolean isEventContentMeeting() throws Exception {
        // A source that is neither content nor meeting gets false from both checks, so only
        // registration, attendance, registration-date and lead data are gathered for it.
        if (Sco.TYPE_MEETING.equals(m_sourceSco.getString(Sco.TYPE))) {
            return true;
        }
        return false;
    }

    // gets event tracking CSV report
    public void getCSVReport(Id templateId, List<Row> completeUserList, List<Row> userListHeaders) throws Exception {
        // The same template id decides both whether names are loaded and which columns are
        // written; completeUserList receives one Row per user and userListHeaders one header Row
        // per written cell.
        createReportData(templateId);
        generateCSVResult(templateId, m_usersList, m_pollQuestions, m_pollOrder,
                          m_registrationQuestions, m_registrationQuestionOrder, completeUserList, userListHeaders);
    }

    // gets xml report
    public void getXMLReport(Element completeInformationList,
                             Element pollQuestions, Element registrationQuestions) throws Exception {
        // Passing null makes createReportData treat the export as full, so first and last names
        // are always fetched; the three caller elements are then filled with user, poll and
        // registration entries.
        createReportData(null);
        generateXMLResult(m_usersList, m_pollQuestions, m_pollOrder,
                          m_registrationQuestions, m_registrationQuestionOrder,
                          completeInformationList, pollQuestions, registrationQuestions);
    }
    // creates entire report data
    private void createReportData(Id templateId) throws Exception {
        // The view-report permission check runs right after loading the event and before any
        // attendee data is queried, so a caller without it gets an exception and no partial data.
        Sco eventSco = new Sco(m_req.getId(Sco.ID));
        m_eventSco = m_ctx.fetch(eventSco);
        m_ctx.checkPermissions(Context.Perm.VIEW_REPORT, m_eventSco.getId(Sco.ID));
        // The event row only carries the source id, so the source object is fetched separately;
        // m_sourceSco must be set before any type check below.
        Sco sourceSco = new Sco(m_eventSco.getId(Sco.SOURCE_ID));
        m_sourceSco = m_ctx.fetch(sourceSco);
        
        // Create primary registered users list
        Rows approvedUsersList = EventDAL.getApprovedUsers(m_ctx, m_eventSco.getString(Sco.ID));
        // Sizes the map from the row count so inserting every approved user needs no rehash; with
        // zero users the capacity is 0, which HashMap accepts.
        int initialCapacity = (int) Math.ceil(approvedUsersList.rowCount() / MAP_LOAD_FACTOR);
        m_usersList = new HashMap<Long, UserInformationContainer>(initialCapacity, MAP_LOAD_FACTOR);

        Iterator<Row> iter = approvedUsersList.iterator();
        while (iter.hasNext()) {
            Row approvedUserRow = iter.next();
            long princiapalId = approvedUserRow.getLong("principal-id");
            // Every column of the approved-user row is copied as a string property under its
            // column name, which is where principal-id, permission-id, name, login and idp-source
            // read later come from. A principal id seen twice gets a fresh container that replaces
            // the first one.
            m_usersList.put(princiapalId, new UserInformationContainer());
            for (Map.Entry<String, String> entry : approvedUserRow.getResultMap().entrySet()) {
                m_usersList.get(princiapalId).setUserProperty(entry.getKey(), entry.getValue());
            }
        }

        //Find First and Last names of the user from the Authentication 
        Rows usersFirstLastNames = null;
        // Names are only looked up when there is at least one approved user; otherwise
        // usersFirstLastNames stays null and the merge below is skipped.
        if (!m_usersList.isEmpty()) //if the meeting report contains records
        {
            boolean needFirstOrLastName = false;
            if (templateId != null) //Rows fetched by template id
            {
                HashMap<Long, ReportExportTemplateColumns> templateColumnsMap =
                    ReportExportTemplateManager.getReportExportTemplateColumns(m_ctx, templateId);
                // Template columns are keyed 1..size and must be contiguous: for keys {1, 2, 4}
                // the size is 3, so cc = 3 is missing and the export fails with a Missing status
                // for column-number-3. The loop stops at the first first-name or last-name column,
                // since one is enough to require the lookup.
                for (int cc = 1; cc <= templateColumnsMap.size(); cc++) {
                    if (!templateColumnsMap.containsKey((long) cc)) {
                        throw new StatusException.Invalid.Missing("column-number-" + cc, 0);
                    }
                    ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) cc);
                    String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
                    if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_NAME) ||
                        headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_NAME)) {
                        needFirstOrLastName = true;
                        break;
                    }
                }
            } else //Rows fetched for default template i.e. Full export
            {
                // Without a template every field is output, so names are always needed.
                needFirstOrLastName = true;
            }

            if (needFirstOrLastName) {
                // Fetching First and Last names of the user from the Authentication
                String approvedUsersSubQueryStr =
                    EventDAL.getListOfUsersWithSocialQuery(m_eventSco.getString(Sco.ID), true, true);
                // Builds the approved-user sub-query for this event and runs the name lookup over
                // it, giving principal-id, first-name and last-name per row.
                usersFirstLastNames = EventDAL.getUsersFirstLastNames(m_ctx, approvedUsersSubQueryStr);
            }
        }

        if (usersFirstLastNames != null) {
            // Merge list
            Iterator<Row> nameIter = usersFirstLastNames.iterator();

            while (nameIter.hasNext()) {
                Row FirstLastNameUserRow = nameIter.next();
                long princiapalId = FirstLastNameUserRow.getLong("principal-id");
                // Names from this lookup overwrite any first-name or last-name copied from the
                // approved-user row. The merge relies on each returned principal already being a
                // key of m_usersList, since get is used directly.
                m_usersList.get(princiapalId).setUserProperty("first-name",
                                                              FirstLastNameUserRow.getString("first-name"));
                m_usersList.get(princiapalId).setUserProperty("last-name",
                                                              FirstLastNameUserRow.getString("last-name"));
            }
        }


        // Fresh collections on each call, so repeated report calls on the same instance don't
        // accumulate questions.
        m_registrationQuestions = new HashMap<Long, Map<String, String>>();
        m_registrationQuestionOrder = new Vector<Long>();
        // Each step from here on only adds data to containers that already exist, so the users map
        // must be complete before any of them runs; registration descriptors are built inside this
        // first step.
        createRegistrationReport(m_usersList, m_registrationQuestions, m_registrationQuestionOrder);
        createEventAttendanceReport(m_usersList);
        // Method to obtain the Registration Date of the user for which report will be generated
        getRegistartionDateReport(m_usersList);
        // Poll structures are created for every event type so the generators always receive
        // non-null, possibly empty collections.
        m_pollQuestions = new HashMap<Long, Map<String, String>>();
        m_pollOrder = new Vector<Long>();
        // Poll, Q&A and download data are gathered only for meeting-sourced events; content-based
        // and other events skip these three queries.
        if (this.isEventContentMeeting()) {
            createPollReport(m_usersList, m_pollQuestions, m_pollOrder);
            createQandAReport(m_usersList);
            createFileDownloadReport(m_usersList);
        }

        // Lead flags are applied last and for every event type.
        createLeadReport(m_usersList);
    }


    // generates csv report from the entire report data
    private void generateCSVResult(Id templateId, Map<Long, UserInformationContainer> usersList, Map<Long,
                                                                                         Map<String,
                                                                                             String>> pollQuestions,
                                   Vector<Long> pollOrder, Map<Long, Map<String, String>> registrationQuestions,
                                   Vector<Long> registrationQuestionOrder, List<Row> completeInformationList,
                                   List<Row> cvsHeaders) throws Exception {
        // The template must exist and be an event-export template; any other report type aborts
        // with IllegalOperation before any row is built.
        ReportExportTemplates templateCheck = new ReportExportTemplates(templateId);
        Row templateData = m_ctx.fetch(templateCheck);
        if (!templateData.getString(ReportExportTemplates.REPORT_TYPE).equals(ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT)) {
            throw new StatusException.Invalid.IllegalOperation(ReportExportTemplates.REPORT_TYPE, 0);
        }

        // Campaign id to alias for the account, loaded once and reused for every user row.
        HashMap<String, String> campaignsAliasMap = CampaignManager.getCampaignsAlias(m_ctx, null, m_ctx.getAccount());

        // Columns keyed 1..n by position; this map lays out each data row and, in the final loop,
        // the matching header list.
        HashMap<Long, ReportExportTemplateColumns> templateColumnsMap = ReportExportTemplateManager.getReportExportTemplateColumns(m_ctx, templateId);
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            Row completeResultRow = Row.emptyOrderRow();
            for (int i = 1; i <= templateColumnsMap.size(); i++) {
                // Contiguity is checked again for every user; the first gap throws before that
                // user's row is added.
                if (!templateColumnsMap.containsKey((long) i)) {
                    throw new StatusException.Invalid.Missing("column-number-" + i, 0);
                }

                ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) i);
                String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
                // The header id doubles as the message key for the localized name, and a non-blank
                // custom name replaces that text.
                String localizedHeaderName = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), headerName,
                                                                                   false);
                String headerCustomName = templateColumn.getString(ReportExportTemplateColumns.HEADER_CUSTOM_NAME);
                if (headerCustomName != null && !headerCustomName.trim().equals("")) {
                    localizedHeaderName = headerCustomName;
                }

                //Ensuring the uniqueness of value containing custom name or localized header name
                if (completeResultRow.contains(localizedHeaderName)) {
                    // Row keys must be unique, so a repeated name gets the column position
                    // appended: a custom name Email at positions 3 and 5 gives keys Email and
                    // Email_5.
                    localizedHeaderName = localizedHeaderName + "_" + i;
                }

                // A non-blank default replaces a value that is null or blank after trimming; a
                // default that is itself blank counts as none.
                String columnDefaultValue = templateColumn.getString(ReportExportTemplateColumns.COLUMN_DEFAULT_VALUE);
                Boolean hasColumnDefaultValue = false;
                if (columnDefaultValue != null && !columnDefaultValue.trim().equals("")) {
                    hasColumnDefaultValue = true;
                }
                // Stays empty unless a branch sets it; columns written only for certain event
                // types add no key at all when skipped, in step with the header loop.
                String columnValue = "";

                if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_PRINCIPAL_ID)) {
                    columnValue = entry.getValue().getUserProperty("principal-id");
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_PERMISSIONS)) {
                    // Unrecognized permission text throws NoData from getLocalizedPermissions and
                    // ends the whole export, not just this cell.
                    columnValue = getLocalizedPermissions(entry.getValue().getUserProperty("permission-id"));
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_NAME)) {
                    columnValue = entry.getValue().getUserProperty("name");
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_NAME)) {
                    columnValue = entry.getValue().getUserProperty("first-name");
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_NAME)) {
                    columnValue = entry.getValue().getUserProperty("last-name");
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LOGIN)) {
                    columnValue = entry.getValue().getUserProperty("login");
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_DATE)) {
                    // The registration date is written as the raw query string here, while the XML
                    // report formats it with convertDate.
                    columnValue = entry.getValue().getRegistrationDate();
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_ATTENDANCE_STATUS)) {
                    // Attended means a positive duration or the -1 content marker, as isAttended
                    // defines; the yes or no message is always looked up, so the default only
                    // applies if that message is blank.
                    boolean isAttended = entry.getValue().isAttended();
                    if (isAttended) {
                        String localizedYes = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                                                                                    "attendance_status-val-attended",
                                                                                    true);
                        columnValue = localizedYes;
                    } else {
                        String localizedNo = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                                                                                   "attendance_status-val-not-attended",
                                                                                   true);
                        columnValue = localizedNo;
                    }
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_IN_TIME)) {
                    // Only meeting-style attendance sets a start time; content-based users have
                    // none and get the default or an empty cell.
                    String sTime = entry.getValue().getMinStartTime();
                    if (sTime != null) {
                        columnValue = XSLTExtensions.convertDate(sTime, m_ctx.getLanguage());
                    } else {
                        columnValue = "";
                    }
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME)) {
                    // Last-out is written only for meeting-sourced events; otherwise the key is
                    // never set, and the header loop skips it under the same test.
                    if (this.isEventContentMeeting()) {
                        String eTime = entry.getValue().getMaxEndTime();
                        if (eTime != null) {
                            columnValue = XSLTExtensions.convertDate(eTime, m_ctx.getLanguage());
                        } else {
                            columnValue = "";
                        }
                        columnValue =
hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals(""))) ? columnDefaultValue :
                        columnValue;
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_DURATION)) {
                    // Duration is written for meeting and content sources only, matching the
                    // header loop.
                    if (this.isEventContentMeeting() || this.isEventContentBased()) {
                        long durationInSeconds = entry.getValue().getTotalDuration();
                        // A negative duration, -1 for a content attempt with no time-taken, yields
                        // an empty cell, and the default value is not applied in that case.
                        if (durationInSeconds < 0) {
                            columnValue = "";
                        } else {
                            // Worked split: 3725 seconds gives hours 1, minutes 62 - 60 = 2 and
                            // seconds 3725 - 3600 - 120 = 5, formatted 01:02:05. Hours are not
                            // capped, so 90000 seconds gives 25:00:00.
                            long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
                            long minutes =
                                TimeUnit.MINUTES.convert(durationInSeconds, TimeUnit.SECONDS) -
                                TimeUnit.MINUTES.convert(hours, TimeUnit.HOURS);
                            long seconds =
                                TimeUnit.SECONDS.convert(durationInSeconds, TimeUnit.SECONDS) -
                                TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS) -
                                TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);
                            String formatttedDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            // The formatted text is never blank, so the default value never
                            // replaces it.
                            columnValue =
hasColumnDefaultValue && formatttedDuration.trim().equals("") ? columnDefaultValue :
                            formatttedDuration;
                        }
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_IS_LEAD)) {
                    // The flag comes from createLeadReport; users absent from the lead query keep
                    // false.
                    if (entry.getValue().isLead()) {
                        columnValue =
                            (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-yes", true);
                    } else {
                        columnValue =
                            (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-no", true);
                    }
                    columnValue = hasColumnDefaultValue && ((columnValue == null) || (columnValue.trim().equals("")))
                                  ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_CAMPAIGN_ID)) {
                    // Takes the answer to the first registration question whose type is the
                    // tracking id.
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    // Without a tracking-id question, or when this user gave no answer to it, the
                    // id becomes a single space so that the trim test lets a default value take
                    // its place.
                    String campaignId = null;
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        String questionType = registrationQuestions.get(questionId).get("type");
                        if (AssetInteraction.TYPE_TRACKING_ID.equals(questionType)) {
                            campaignId = entry.getValue().getResponse(questionId);
                            break;
                        }
                    }
                    if (campaignId == null) {
                        campaignId = " ";
                    }

                    columnValue = hasColumnDefaultValue && (campaignId.trim().equals("")) ? columnDefaultValue :
                                  campaignId;
                    // Repeats the uniqueness check on the name, which may already carry a suffix,
                    // before storing the cell.
                    String campaignIdHeader = localizedHeaderName.toString();
                    //Ensuring the uniqueness of value containing column custom name,header name or localized campaignID
                    if (completeResultRow.contains(localizedHeaderName.toString())) {
                        campaignIdHeader = campaignIdHeader + "_" + i;
                    }
                    completeResultRow.set(campaignIdHeader, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_CAMPAIGN_ALIAS)) {
                    // Finds the same first tracking-id answer as the campaign id column, then maps
                    // it to an alias.
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    String campaignId = null;
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        String questionType = registrationQuestions.get(questionId).get("type");
                        if (AssetInteraction.TYPE_TRACKING_ID.equals(questionType)) {
                            campaignId = entry.getValue().getResponse(questionId);
                            break;
                        }
                    }
                    // This cell is keyed campaign_alias, or campaign_alias_i when taken, not by
                    // the template's header name; the header list still carries the template's
                    // localized or custom name.
                    String campaignAliasHeader = "campaign_alias";
                    //Ensuring the uniqueness of value containing column custom name,header name or campaign alias
                    if (completeResultRow.contains(campaignAliasHeader)) {
                        campaignAliasHeader = campaignAliasHeader + "_" + i;
                    }
                    String campAlias = "";
                    // An id with no alias, including a user with no answer, leaves the alias empty
                    // so a default can apply.
                    if (campaignsAliasMap.containsKey(campaignId)) {
                        campAlias = campaignsAliasMap.get(campaignId);
                    }
                    campAlias =
hasColumnDefaultValue && ((campAlias == null) || campAlias.equalsIgnoreCase("")) ? columnDefaultValue :
                    campAlias;
                    completeResultRow.set(campaignAliasHeader, campAlias);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS)) {
                    // One cell per registration question in descriptor order, skipping tracking-id
                    // and text-block questions exactly as the header loop does, so cell and header
                    // counts stay equal.
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        String questionType = registrationQuestions.get(questionId).get("type");
                        // Ignore text blocks and tracking code
                        if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRACKING_ID) ||
                            (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK)))
                            continue;

                        String quesResponse = entry.getValue().getResponse(questionId);
                        // Translation for 'Yes/No' response of True/False/checkbox question
                        if ((questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRUE_FALSE) ||
                             questionType.equalsIgnoreCase(AssetInteraction.TYPE_CHECKBOX)) && (quesResponse != null)) {
                            // True/false and checkbox answers are stored as text: true in any case
                            // becomes the localized yes and any other non-null text the localized
                            // no; null stays null and becomes a single space below.
                            if (quesResponse.compareToIgnoreCase("true") == 0) {
                                quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "yes", true);
                            } else {
                                quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "no", true);
                            }
                        }
                        if (quesResponse == null) {
                            quesResponse = " ";
                        }

                        columnValue =
hasColumnDefaultValue && quesResponse.trim().equals("") ? columnDefaultValue :
                        quesResponse;
                        // The cell key is header name plus question id, for example Registration
                        // Questions42, while the header row for it carries the question
                        // description.
                        String questionHeader = localizedHeaderName + questionId.toString();
                        //Ensuring the uniqueness of column by appending the column order
                        if (completeResultRow.contains(localizedHeaderName + questionId.toString())) {
                            questionHeader = questionHeader + "_" + i;
                        }
                        completeResultRow.set(questionHeader, columnValue);
                    }
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS)) {
                    // Poll cells are written only for meeting-sourced events, one per poll
                    // question in descriptor order.
                    if (this.isEventContentMeeting()) {
                        Iterator<Long> pollOrderIter = pollOrder.iterator();
                        while (pollOrderIter.hasNext()) {
                            Long questionId = pollOrderIter.next();
                            String pollResponse = entry.getValue().getResponse(questionId);
                            String quesResponse = " ";
                            if (pollResponse == null) {
                                quesResponse = " ";
                            } else {
                                // A non-null answer is read by question type; a type other than
                                // open-ended, choice or multiple-answer keeps the single-space
                                // placeholder.
                                String pollType = pollQuestions.get(questionId).get("type");
                                // Extract user responses for open ended questions.
                                if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
                                    quesResponse = pollResponse;
                                } else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE) ||
                                           pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
                                    String userResponses = pollResponse;
                                    // Choice answers hold response ids in braces and commas. For
                                    // {2,5} the split gives an empty piece, 2 and 5; the empty
                                    // piece is skipped, 2 and 5 are looked up, and the cell
                                    // becomes a space, label 2, CRLF, label 5, keeping the leading
                                    // space.
                                    String delims = "[{ },]+";
                                    String[] responseIDArray = userResponses.split(delims);
                                    for (int ctr = 0; ctr < responseIDArray.length; ctr++) {
                                        String responseId = responseIDArray[ctr];
                                        if (responseId.length() > 0) {
                                            // Labels come from createPollQuestionDescriptor, which
                                            // stores each possible response under its response id
                                            // string in the same map as the description and type
                                            // texts.
                                            String responseString = pollQuestions.get(questionId).get(responseId);
                                            if (responseString.length() > 0) {
                                                quesResponse = quesResponse + responseString;
                                            }
                                            if ((ctr + 1) != responseIDArray.length) {
                                                quesResponse = quesResponse + "\r\n";
                                            }
                                        }
                                    }
                                }
                            }

                            // The leading space keeps the text non-empty, but an all-blank result
                            // still trims to empty and takes the default.
                            columnValue =
hasColumnDefaultValue && ((quesResponse == null) || (quesResponse.trim().equals(""))) ?
                            columnDefaultValue : quesResponse;
                            String questionHeader = localizedHeaderName + questionId.toString();
                            //Ensuring the uniqueness of column by appending the column order
                            if (completeResultRow.contains(localizedHeaderName + questionId.toString())) {
                                questionHeader = questionHeader + "_" + i;
                            }
                            completeResultRow.set(questionHeader, columnValue);
                        }
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_QANDA_HEADER)) {
                    // Q&A is one multi-line cell per user: questions separated by a newline, each
                    // written as the localized question label plus its text, a newline, the answer
                    // label, then every answer on its own line numbered 1), 2) and so on. Question
                    // order is the HashMap iteration order of their ids.
                    if (this.isEventContentMeeting()) {
                        boolean isFirstQuestion = true;
                        String qaQuestionResponses = "";
                        HashMap<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                        for (Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
                            if (!isFirstQuestion) {
                                qaQuestionResponses = qaQuestionResponses + "\n";
                            } else {
                                isFirstQuestion = false;
                            }
                            QandAQuestionContainer questionContainer = qaEntry.getValue();
                            String question = questionContainer.getQuestion();
                            qaQuestionResponses =
                                qaQuestionResponses + ((String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                                                                                             "csv-question",
                                                                                             true)) + question;
                            qaQuestionResponses =
                                qaQuestionResponses + "\n" + ((String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                                                                                                    "csv-answer",
                                                                                                    true));
                            Vector<String> answers = questionContainer.getAnswers();
                            for (int ctr = 0; ctr < answers.size(); ctr++) {
                                qaQuestionResponses =
                                    qaQuestionResponses + "\n" + Integer.toString(ctr + 1) + ")" + answers.elementAt(ctr);
                            }

                        }

                        columnValue = hasColumnDefaultValue && qaQuestionResponses.trim().equals("") ?
                                      columnDefaultValue : qaQuestionResponses;
                        completeResultRow.set(localizedHeaderName, columnValue);

                    }
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER)) {

                    // Downloaded file names joined by newlines in the order the rows were read;
                    // repeated names are kept.
                    if (this.isEventContentMeeting()) {
                        boolean isFirstfile = true;
                        String filesDownloadedString = "";
                        Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
                        for (int ctr = 0; ctr < filesDownloaded.size(); ctr++) {

                            if (!isFirstfile) {
                                filesDownloadedString = filesDownloadedString + "\n";
                            } else {
                                isFirstfile = false;
                            }

                            String filename = filesDownloaded.elementAt(ctr);
                            filesDownloadedString = filesDownloadedString + filename;

                        }

                        columnValue = hasColumnDefaultValue && filesDownloadedString.trim().equals("") ?
                                      columnDefaultValue : filesDownloadedString;
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER)) {
                    // The identity-provider source is lower-cased; when missing or blank, the
                    // default or an empty string is written.
                    String socialProviderString = "";
                    socialProviderString = entry.getValue().getUserProperty("idp-source");
                    if ((socialProviderString != null) && (!socialProviderString.trim().equals(""))) {
                        columnValue = socialProviderString.toLowerCase();
                    } else {
                        columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
                    }
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_BLANK_COLUMN)) {
                    // A blank column carries only its default value.
                    columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
                    completeResultRow.set(localizedHeaderName, columnValue);
                } else {
                    // Any header id not handled above also yields only the default or an empty
                    // cell, under its localized or custom name.
                    columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
            }
            // The row is added only after every column succeeds, so a failure in any cell leaves
            // earlier users' rows in the caller's list and this user's row out.
            completeInformationList.add(completeResultRow);
        }
        // Headers are built after all rows; each branch adds one header per cell the row loop
        // writes for that column, under the same event-type conditions.
        for (int i = 1; i <= templateColumnsMap.size(); i++) {
            Row header = Row.emptyOrderRow();

            if (!templateColumnsMap.containsKey((long) i)) {
                throw new StatusException.Invalid.Missing("column-number-" + i, 0);
            }
            ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) i);
            String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
            // Header text here is the localized or custom name without the _i suffixes that row
            // keys may carry.
            String localizedHeaderName = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), headerName,
                                                                               false);
            String headerCustomName = templateColumn.getString(ReportExportTemplateColumns.HEADER_CUSTOM_NAME);

            if (headerCustomName != null && !headerCustomName.trim().equals("")) {
                localizedHeaderName = headerCustomName;
            }

            if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME)) {
                if (this.isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_DURATION)) {
                if (this.isEventContentMeeting() || this.isEventContentBased()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS)) {
                // Registration and poll columns expand to one header per question, with the
                // question description as the header text.
                Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                while (registrationQuestionOrderIter.hasNext()) {
                    // Creates a header for each registration question.
                    Long questionId = registrationQuestionOrderIter.next();
                    String questionType = registrationQuestions.get(questionId).get("type");
                    if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRACKING_ID) ||
                        questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK))
                        continue;
                    String questext = registrationQuestions.get(questionId).get("description");
                    header = Row.emptyRow();
                    header.set("header", questext);
                    cvsHeaders.add(header);
                }
            } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS)) {
                if (this.isEventContentMeeting()) {
                    Iterator<Long> pollOrderIter = pollOrder.iterator();
                    while (pollOrderIter.hasNext()) {
                        Long questionId = pollOrderIter.next();
                        String questext = pollQuestions.get(questionId).get("description");
                        header = Row.emptyRow();
                        header.set("header", questext);
                        cvsHeaders.add(header);
                    }
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_QANDA_HEADER)) {
                if (this.isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER)) {
                if (this.isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            } else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER)) {
                // Social and all remaining columns always get one header under the localized or
                // custom name, matching the single cell the row loop writes for them.
                header.set("header", localizedHeaderName);
                cvsHeaders.add(header);
            }
            else {
                header.set("header", localizedHeaderName);
                cvsHeaders.add(header);
            }

        }
    }

    // generates xml report from the entire report data
    private void generateXMLResult(Map<Long, UserInformationContainer> usersList, Map<Long,
                                                                                          Map<String,
                                                                                              String>> pollQuestions,
                                   Vector<Long> pollOrder, Map<Long, Map<String, String>> registrationQuestions,
                                   Vector<Long> registrationQuestionOrder, Element completeInformationList,
                                   Element pollQuestionsResult, Element registrationQuestionsResult) throws Exception {
        // The XML report uses no template: every user gets every attribute, with only last-out,
        // duration, polls, Q&A and downloads gated by event type.
        HashMap<String, String> campaignsAliasMap =
            CampaignManager.getCampaignsAlias(m_ctx, null, m_ctx.getAccount());
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            Element completeResultRow = new Element("user");
            // Principal id comes from the copied approved-user properties; permission goes through
            // the same localization, so an unknown permission also aborts the XML report.
            completeResultRow.setAttribute("principal_id", entry.getValue().getUserProperty("principal-id"));
            completeResultRow.setAttribute("permission_id",
                                           getLocalizedPermissions(entry.getValue().getUserProperty("permission-id")));

            XMLUtil.setJDOMAttributeSafely(completeResultRow, "name", entry.getValue().getUserProperty("name"));
            XMLUtil.setJDOMAttributeSafely(completeResultRow, "login", entry.getValue().getUserProperty("login"));

            // Missing dates and times are written as a single space rather than leaving the
            // attribute out.
            String registartionTime = entry.getValue().getRegistrationDate();
            if (registartionTime != null) {
                completeResultRow.setAttribute("registration_time",
                                               XSLTExtensions.convertDate(registartionTime, m_ctx.getLanguage()));
            } else {
                completeResultRow.setAttribute("registration_time", " ");
            }

            boolean isAttended = entry.getValue().isAttended();
            if (isAttended) {
                String localizedYes =
                    (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "attendance_status-val-attended", true);
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "attendance_status", localizedYes);
            } else {
                String localizedNo =
                    (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "attendance_status-val-not-attended",
                                                          true);
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "attendance_status", localizedNo);
            }

            String sTime = entry.getValue().getMinStartTime();
            if (sTime != null) {
                completeResultRow.setAttribute("first_in_time",
                                               XSLTExtensions.convertDate(sTime, m_ctx.getLanguage()));
            } else {
                completeResultRow.setAttribute("first_in_time", " ");
            }

            // last_end_time exists only for meeting-sourced events.
            if (this.isEventContentMeeting()) {
                String eTime = entry.getValue().getMaxEndTime();
                if (eTime != null) {
                    completeResultRow.setAttribute("last_end_time",
                                                   XSLTExtensions.convertDate(eTime, m_ctx.getLanguage()));
                } else {
                    completeResultRow.setAttribute("last_end_time", " ");
                }
            }

            // Same hour, minute and second split as the CSV duration column; a negative duration
            // gives an empty duration attribute.
            if (this.isEventContentBased() || this.isEventContentMeeting()) {
                long durationInSeconds = entry.getValue().getTotalDuration();
                String formatttedDuration = "";
                if (durationInSeconds < 0) {
                    formatttedDuration = "";
                } else {
                    long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
                    long minutes =
                        TimeUnit.MINUTES.convert(durationInSeconds, TimeUnit.SECONDS) -
                        TimeUnit.MINUTES.convert(hours, TimeUnit.HOURS);
                    long seconds =
                        TimeUnit.SECONDS.convert(durationInSeconds, TimeUnit.SECONDS) -
                        TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS) -
                        TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);

                    formatttedDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                }
                completeResultRow.setAttribute("duration", formatttedDuration);
            }

            String isLead;
            if (entry.getValue().isLead()) {
                isLead = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-yes", true);
            } else {
                isLead = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-no", true);
            }
            XMLUtil.setJDOMAttributeSafely(completeResultRow, "isLead", isLead);

            // Unlike the CSV, tracking-id questions are kept and only text blocks are skipped, so
            // each user gets a registration_question_ attribute for every other question.
            Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
            while (registrationQuestionOrderIter.hasNext()) {
                // Creates descriptive report for given questions.
                Long questionId = registrationQuestionOrderIter.next();

                String questionType = registrationQuestions.get(questionId).get("type");
                // Ignore text blocks
                if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK))
                    continue;

                String quesResponse = entry.getValue().getResponse(questionId);
                // Translation for 'Yes/No' response of True/False/checkbox question
                if ((questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRUE_FALSE) ||
                     questionType.equalsIgnoreCase(AssetInteraction.TYPE_CHECKBOX)) && (quesResponse != null)) {
                    if (quesResponse.compareToIgnoreCase("true") == 0) {
                        quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "yes", true);
                    } else {
                        quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "no", true);
                    }
                }
                if (quesResponse == null) {
                    quesResponse = " ";
                }
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "registration_question_" + questionId.toString(), quesResponse);

                // Utilizes the responses for campaign tracking , creates campaign alias.
                String campaignAlias = "campaign_alias_" + questionId.toString();
                // Each answer is also tried as a campaign id: when it is a key in the alias map,
                // campaign_alias_ plus the question id gets the alias, otherwise a single space.
                // This is done for every non-text-block question, not just the tracking-id one.
                if (campaignsAliasMap.containsKey(quesResponse)) {
                    XMLUtil.setJDOMAttributeSafely(completeResultRow, campaignAlias, campaignsAliasMap.get(quesResponse));
                } else {
                    completeResultRow.setAttribute(campaignAlias, " ");
                }
            }

            // Poll answers use the same type-based parsing as the CSV poll cells and become
            // poll_question_ attributes.
            if (this.isEventContentMeeting()) {
                Iterator<Long> pollOrderIter = pollOrder.iterator();
                while (pollOrderIter.hasNext()) {
                    // Creates poll report for given question,for given user
                    Long questionId = pollOrderIter.next();

                    String pollResponse = entry.getValue().getResponse(questionId);
                    String quesResponse = " ";
                    if (pollResponse == null) {
                        quesResponse = " ";
                    } else {
                        String pollType = pollQuestions.get(questionId).get("type");
                        // Extract user responses for open ended questions.
                        if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
                            quesResponse = pollResponse;
                        } else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE) ||
                                   pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
                            String userResponses = pollResponse;
                            String delims = "[{ },]+";
                            String[] responseIDArray = userResponses.split(delims);
                            for (int ctr = 0; ctr < responseIDArray.length; ctr++) {
                                String responseId = responseIDArray[ctr];
                                if (responseId.length() > 0) {
                                    String responseString = pollQuestions.get(questionId).get(responseId);
                                    if (responseString.length() > 0) {
                                        quesResponse = quesResponse + responseString ;
                                    }
                                    if ((ctr + 1) != responseIDArray.length) {
                                        quesResponse = quesResponse + "\r\n";
                                    }
                                }
                            }
                        }
                    }
                    XMLUtil.setJDOMAttributeSafely(completeResultRow, "poll_question_" + questionId.toString(), quesResponse);

                }

                // Q&A becomes a qa child holding question1, question2 and so on, each with
                // answer1, answer2 children carrying description attributes; numbering follows
                // HashMap iteration over the question ids.
                Element qAndA = new Element("qa");
                HashMap<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                int quesIndex = 1;
                for (Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
                    Element question = new Element("question" + quesIndex);
                    QandAQuestionContainer questionContainer = qaEntry.getValue();
                    String questionDescription = questionContainer.getQuestion();
                    XMLUtil.setJDOMAttributeSafely(question, "description", questionDescription);
                    Vector<String> answers = questionContainer.getAnswers();
                    for (int ctr = 0; ctr < answers.size(); ctr++) {
                        Element answer = new Element("answer" + (ctr + 1));
                        XMLUtil.setJDOMAttributeSafely(answer , "description" , answers.elementAt(ctr));
                        question.addContent(answer);

                    }
                    qAndA.addContent(question);
                    quesIndex++;
                }
                completeResultRow.addContent(qAndA);

                // files_downloaded holds file1, file2 and so on in read order; both the qa and
                // files children are added even when empty.
                Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
                Element files = new Element("files_downloaded");
                for (int ctr = 0; ctr < filesDownloaded.size(); ctr++) {
                    String filename = filesDownloaded.elementAt(ctr);
                    Element file = new Element("file" + (ctr + 1));
                    XMLUtil.setJDOMAttributeSafely(file , "name" , filename);
                    files.addContent(file);
                }
                completeResultRow.addContent(files);
            }

            String idpSource = entry.getValue().getUserProperty("idp-source");
            // idp-source is written as a single space when absent.
            if (idpSource != null) {
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "idp-source", idpSource);
            } else {
                completeResultRow.setAttribute("idp-source", " ");
            }
            completeInformationList.addContent(completeResultRow);
        }

        // Create and Write the XML
        Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
        // Question descriptors are written once after all users, with the same text-block skip as
        // the per-user attributes, so each descriptor id matches a registration_question_
        // attribute.
        while (registrationQuestionOrderIter.hasNext()) {
            // Creates descriptive report for given questions.
            Long questionId = registrationQuestionOrderIter.next();
            String questionType = registrationQuestions.get(questionId).get("type");
            // Ignore text blocks
            if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK))
                continue;

            String questext = registrationQuestions.get(questionId).get("description");
            Element registrationQuestion = new Element("question");
            registrationQuestion.setAttribute("id" , questionId.toString());
            XMLUtil.setJDOMAttributeSafely(registrationQuestion, "description", questext);
            registrationQuestionsResult.addContent(registrationQuestion);
        }

        // Poll descriptors are written only for meeting-sourced events, matching the per-user
        // poll_question_ attributes.
        if (this.isEventContentMeeting()) {
            Iterator<Long> pollOrderIter = pollOrder.iterator();
            while (pollOrderIter.hasNext()) {
                // Creates the descriptor element for given poll question
                Long questionId = pollOrderIter.next();
                String questext = pollQuestions.get(questionId).get("description");
                Element pollQuestion = new Element("question");
                pollQuestion.setAttribute("id" , questionId.toString());
                XMLUtil.setJDOMAttributeSafely(pollQuestion, "description", questext);
                pollQuestionsResult.addContent(pollQuestion);
            }
        }
    }


    // Creates detailed report for registration report.
    private void createRegistrationReport(Map<Long, UserInformationContainer> usersList,
                                          Map<Long, Map<String, String>> registrationQuestions,
                                          Vector<Long> registrationQuestionOrder) throws Exception {
        // Descriptors are built first, so the question map and order exist; answers themselves are
        // stored per user in the container's response map.
        createRegistrationQuestionDescriptor(registrationQuestionOrder, registrationQuestions);
        Rows registrationQuestionsResponses =
            ReportingDAL.getRegistrationResponses(m_ctx, m_req, m_eventSco);
        // Rows are read with next() until it returns null.
        for (Row questionResponse = registrationQuestionsResponses.next(); questionResponse != null;
             questionResponse = registrationQuestionsResponses.next()) {
            long principalId = questionResponse.getLong("principal-id");
            long questionId = questionResponse.getLong("interaction-id");
            String response = questionResponse.getString("response");
            // Answers from principals outside the approved list are dropped, and a later row for
            // the same user and question replaces the earlier answer.
            if (usersList.containsKey(principalId)) {
                usersList.get(principalId).addRsponse(questionId, response);
            }
        }
    }


    // Creates event attendance report
    private void createEventAttendanceReport(Map<Long, UserInformationContainer> usersList) throws Exception {
        // Content-based sources take attendance from quiz-taker rows for the source object; all
        // other sources from the event's attendance rows.
        if (this.isEventContentBased()) {
            Rows eventAttendanceResult =
                ReportingDAL.getReportQuizTakers(m_ctx, m_req, new Sco(m_sourceSco), (Principal)null,
                                                 (Id)null, (String)null);
            for (Row evenAttendanceTranscript = eventAttendanceResult.next();
                 evenAttendanceTranscript != null; evenAttendanceTranscript = eventAttendanceResult.next()) {
                long userID = evenAttendanceTranscript.getLong("principal-id");
                // time-taken is in milliseconds and rounded to seconds: 90400 gives 90. A null
                // time-taken becomes -1, which isAttended counts as attended while the duration
                // column is left blank; anything under 500 ms rounds to 0 and counts as not
                // attended.
                long duration =
                    evenAttendanceTranscript.getString("time-taken") != null ?
                    Math.round(evenAttendanceTranscript.getLong("time-taken") / 1000.0) : -1;
                if (usersList.containsKey(userID)) {
                    // Only the duration is set here, so content users keep null first-in and
                    // last-out times.
                    usersList.get(userID).setDuration(duration);
                }
            }
        } else {
            Rows eventAttendanceResult = EventDAL.getEventAttendance(m_ctx, m_eventSco.getString(Sco.ID));

            for (Row evenAttendanceTranscript = eventAttendanceResult.next();
                 evenAttendanceTranscript != null; evenAttendanceTranscript = eventAttendanceResult.next()) {
                long userID = evenAttendanceTranscript.getLong("principal-id");
                String startTime = evenAttendanceTranscript.getString("first-in");
                String endTime = evenAttendanceTranscript.getString("last-out");
                // Meeting-style rows give first-in, last-out and duration; setAtendance replaces
                // all three, so if a user has several rows the last one read wins.
                long duration = evenAttendanceTranscript.getLong("duration");
                if (usersList.containsKey(userID)) {
                    usersList.get(userID).setAtendance(startTime, endTime, duration);
                }
            }
        }
    }

    // Creates detailed report for polls given by users
    private void createPollReport(Map<Long, UserInformationContainer> usersList, Map<Long,
                                                                                           Map<String,
                                                                                               String>> pollQuestions,
                                  Vector<Long> pollOrder) throws Exception {
        // Descriptors come before answers; poll answers are stored by interaction id in the same
        // per-user response map that holds registration answers.
        createPollQuestionDescriptor(pollOrder, pollQuestions);
        Rows pollResponses = ReportingDAL.getPollResponses(m_ctx, m_req, m_eventSco);
        for (Row pollResponse = pollResponses.next(); pollResponse != null; pollResponse = pollResponses.next()) {
            long principalId = pollResponse.getLong("principal-id");
            long pollQuestionId = pollResponse.getLong("interaction-id");
            String response = pollResponse.getString("response");
            // Only answers from approved users are kept.
            if (usersList.containsKey(principalId)) {
                usersList.get(principalId).addRsponse(pollQuestionId, response);
            }
        }
    }
    
    
    private void createQandAReport(Map<Long, UserInformationContainer> usersList) throws Exception
    {
        // Each row pairs a question with at most one answer; several rows with the same question
        // id add several answers to one container.
        Rows qAndAquestionsAsked =
            ReportingDAL.getQandAPodQuestions(m_ctx, m_req, m_eventSco);
            
        for (Row qAndAquestion = qAndAquestionsAsked.next();
             qAndAquestion != null; qAndAquestion = qAndAquestionsAsked.next()) {
            
            // Rows without a principal id column are skipped; an exception while reading a row,
            // such as a null principal id, is logged at info level and only that row is lost.
            if (qAndAquestion.contains(Principal.ID)) {
                try {
                    long userID = qAndAquestion.getLong(Principal.ID);
                    long qId = qAndAquestion.getLong(AssetUserQuestions.ID);
                    String question = qAndAquestion.getString("question");
                    String answer = qAndAquestion.getString("answer");
                    
                    if (usersList.containsKey(userID)) {
                        // Only approved users collect questions.
                        usersList.get(userID).addQandAQuestion(qId , question , answer);
                    }
                    
                } catch (Exception e) {
                    logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, " +
                                  e);
                }
            }
        }        
    }

    private void createFileDownloadReport(Map<Long, UserInformationContainer> usersList) throws Exception
    {
        // One row per downloaded file; rows get the same skip-and-log handling as the Q&A rows.
        Rows filesDownloaded =
            ReportingDAL.getFileDownloadReport(m_ctx, m_req, m_eventSco);
            
        for (Row fileDownloaded = filesDownloaded.next();
             fileDownloaded != null; fileDownloaded = filesDownloaded.next()) {
            
            if (fileDownloaded.contains(Transcript.PRINCIPAL_ID)) {
                try {
                    long userID = fileDownloaded.getLong(Transcript.PRINCIPAL_ID);
                    
                    String filename = fileDownloaded.getString(UserDownloadContent.CONTENT_NAME);
                                        
                    if (usersList.containsKey(userID)) {
                        usersList.get(userID).addFiledownloaded(filename);
                    }
                    
                } catch (Exception e) {
                    logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, " +
                                  e);
                }
            }
        }        
    }


    private void createLeadReport(Map < Long, UserInformationContainer > usersList) throws Exception {

        // Leads come from LeadsReport for the same context and request; each row with a principal
        // id that belongs to an approved user sets the flag, and a failure on a row is logged and
        // that row skipped.
        LeadsReport leadReport = new LeadsReport(m_ctx, m_req);
        Rows leads = leadReport.FindLeads();
        for (Row lead = leads.next(); lead != null; lead = leads.next()) {
            if (lead.contains(Transcript.PRINCIPAL_ID)) {
                try {
                    long userID = lead.getLong(Transcript.PRINCIPAL_ID);
                    if (usersList.containsKey(userID)) {
                        usersList.get(userID).setLead(true);
                    }
                } catch (Exception e) {
                    logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, " +
                                  e);
                }
            }
        }
    }

    // creates poll question report descriptor
    private void createPollQuestionDescriptor(Vector<Long> pollOrder,
                                              Map<Long, Map<String, String>> pollQuestions) throws Exception {
        // Each poll question row becomes an entry with description and type, and its id is
        // appended to pollOrder; a repeated id overwrites the texts but is appended to the order
        // again.
        Rows pollCount = ScoDAL.getPollCount(m_ctx, m_req, m_eventSco);
        //Getting the Poll Question details from the poll_Quesiton
        Iterator<Row> pollQuestionsIter = pollCount.iterator();
        while (pollQuestionsIter.hasNext()) {
            Row pollQuestion = pollQuestionsIter.next();
            long questionID = pollQuestion.getLong("interaction-id");
            if (!pollQuestions.containsKey(questionID)) {
                pollQuestions.put(questionID, new HashMap<String, String>());
            }
            pollQuestions.get(questionID).put("description", pollQuestion.getString("description"));
            pollQuestions.get(questionID).put("type", pollQuestion.getString("interaction-type"));
            pollOrder.add(Long.valueOf(questionID));
        }
        //Getting the possible responses for Poll Question
        Rows possiblePollResponses = ScoDAL.getAllPossiblePollResponses(m_ctx, m_req, m_eventSco);
        // Possible responses are stored under their response id string in the question's map;
        // responses for questions not listed above are ignored.
        for (Row pollResponse = possiblePollResponses.next(); pollResponse != null;
             pollResponse = possiblePollResponses.next()) {
            long questionID = pollResponse.getLong("interaction-id");
            String responseID = pollResponse.getString("response");
            String response = pollResponse.getString("description");
            if (pollQuestions.containsKey(questionID)) {
                pollQuestions.get(questionID).put(responseID, response);
            }
        }
    }

    // creates detailed report for registration desciption
    private void createRegistrationQuestionDescriptor(Vector<Long> registrationQuestionOrder,
                                                      Map<Long,
                                                          Map<String,
                                                              String>> registrationQuestions) throws Exception {
        // Each registration question becomes an entry with description and type, and its id is
        // appended to the order; as with polls, a repeated id overwrites the texts but is appended
        // again.
        Rows registrationQuesCount = ScoDAL.getRegistartionQuestionCount(m_ctx, m_req, m_eventSco);
        Iterator<Row> registrationQuesIter = registrationQuesCount.iterator();
        while (registrationQuesIter.hasNext()) {
            Row registrationQues = registrationQuesIter.next();
            // The entry is keyed by SOURCE_INTERACTION_ID when the row has one, otherwise by its
            // own ID; answers are later looked up by this key, so only answer rows whose
            // interaction-id equals it are shown.
            long questionID =
                registrationQues.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ?
                registrationQues.getLong(AssetInteraction.ID) :
                registrationQues.getLong(AssetInteraction.SOURCE_INTERACTION_ID); //Resolving SubId
            if (!registrationQuestions.containsKey(questionID)) {
                registrationQuestions.put(questionID, new HashMap<String, String>());
            }
            registrationQuestions.get(questionID).put("description",
                                                      registrationQues.getString("description"));
            registrationQuestions.get(questionID).put("type",
                                                      registrationQues.getString("interaction-type"));
            registrationQuestionOrder.add(Long.valueOf(questionID));
        }
    }

    // Composses localized permission string for a given english permission
    private String getLocalizedPermissions(String permission) throws Exception {
        // Matching is case-insensitive against six ACL values; anything else throws NoData, and
        // since this runs for every user, one unknown value ends the whole report.
        if (permission.compareToIgnoreCase(AclEntry.INVITED) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-invited", true);
        } else if (permission.compareToIgnoreCase(AclEntry.VIEW) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-view", true);
        } else if (permission.compareToIgnoreCase(AclEntry.PENDING) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-pending", true);
        } else if (permission.compareToIgnoreCase(AclEntry.DENIED) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-denied", true);
        } else if (permission.compareToIgnoreCase(AclEntry.HOST) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-host", true);
        } else if (permission.compareToIgnoreCase(AclEntry.MINI_HOST) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-mini-host", true);
        } else {
            throw new StatusException.NoData();
        }
    }

    /**
     * Method to obtain the Registration Date of the user for which report will be generated
     */
    private void getRegistartionDateReport(Map<Long, UserInformationContainer> usersList) throws Exception {
        // Registration dates are set for approved users only; a user with no row keeps a null
        // date, which the XML report writes as a single space.
        Rows eventRegistrationAttendanceResult = ReportingDAL.getRegistrationDateReport(m_ctx, m_req, m_eventSco);
        Iterator<Row> iter = eventRegistrationAttendanceResult.iterator();
        while (iter.hasNext()) {
            Row eventRegistrationAttendanceTranscript = iter.next();
            long userID = eventRegistrationAttendanceTranscript.getLong(Transcript.PRINCIPAL_ID);
            String registartionTime = eventRegistrationAttendanceTranscript.getString("registration-date");
            if (usersList.containsKey(userID)) {
                usersList.get(userID).setRegistrationDate(registartionTime);
            }
        }
    }


    /**
     * Per-user accumulator: string properties from the approved and name queries, answers keyed by
     * interaction id, attendance times and duration, lead flag, registration date, downloaded
     * files and Q&A questions.
     */
    private class UserInformationContainer {
        private HashMap<String, String> m_userInformation;
        private HashMap<Long, String> m_userResponses;
        private Vector<String> m_filesDownloadList;
        private String m_minStartTime;
        private String m_maxEndTime;
        /**
         * Starts at 0, which isAttended treats as not attended until attendance data sets it.
         */
        private long m_duration;
        private boolean m_isLead = false;
        private String m_registrationDate;
        // List of Q&a questions to be shown in the report along with answer
        private HashMap<Long, QandAQuestionContainer> m_qaQuestions;

        public UserInformationContainer() {
            m_userInformation = new HashMap<String, String>();
            m_userResponses = new HashMap<Long, String>();
            m_filesDownloadList = new Vector<String>();
            m_duration = 0;
            m_qaQuestions =  new HashMap<Long, QandAQuestionContainer>();
        }

        public String getUserProperty(String property) {
            return m_userInformation.get(property);
        }

        public void setUserProperty(String property, String value) {
            m_userInformation.put(property, value);
        }

        /**
         * Replaces all three attendance values at once.
         */
        public void setAtendance(String sTime, String eTime, long duartion) {
            m_duration = duartion;
            m_minStartTime = sTime;
            m_maxEndTime = eTime;
        }

        public void setDuration(long duration) {
            m_duration = duration;
        }

        // Modifier method for set Registration Date of the user
        public void setRegistrationDate(String rDate) {
            m_registrationDate = rDate;
        }

        // Accessor method for get Registration Date of the user
        public String getRegistrationDate() {
            return m_registrationDate;
        }

        public void setLead(boolean isLead) {
            m_isLead = isLead;
        }

        public boolean isLead() {
            return m_isLead;
        }

        public void addFiledownloaded(String filename)
        {
            m_filesDownloadList.add(filename);
        }
        
        /**
         * Returns the stored list itself, not a copy.
         */
        public Vector<String> getFilesDownloaded()
        {
            return m_filesDownloadList;
        }

        /**
         * The first call for a question id fixes its text; later calls only add answers, and a
         * null answer adds nothing, so a question without answers appears with an empty answer
         * list.
         */
        public void addQandAQuestion(long questionId, String question , String answer)
        {
            if ( ! m_qaQuestions.containsKey(questionId))
            {
                QandAQuestionContainer qaContainer = new 
                            QandAQuestionContainer(question);
                m_qaQuestions.put(questionId, qaContainer);
            }
            if (answer != null)
            {
                m_qaQuestions.get(questionId).addAnswer(answer);
            }
        }

        /**
         * Returns the internal map itself; the generators only read it.
         */
        public HashMap<Long, QandAQuestionContainer> getQandAQuestions()
        {
            return m_qaQuestions;
        }

        /**
         * One answer per question id; a later call for the same id replaces it.
         */
        public void addRsponse(Long questionId, String response) {
            m_userResponses.put(questionId, response);

        }

        public String getResponse(Long questionId) {
            return m_userResponses.get(questionId);
        }

        public String getMinStartTime() {
            return m_minStartTime;
        }

        public String getMaxEndTime() {
            return m_maxEndTime;
        }

        /**
         * Seconds; -1 for a content attempt without time-taken, 0 when no attendance row was seen.
         */
        public long getTotalDuration() {
            return m_duration;
        }

        // A duration of -1 marks content attendance without a recorded time
        public boolean isAttended() {
            return (m_duration > 0) || (m_duration == -1);
        }


    }
    
    /**
     * Holds one Q&A question's text and its answers in the order they were added.
     */
    private class QandAQuestionContainer {
        
        private String m_question;
        private Vector<String> m_answers = new Vector<String>();
        
        public QandAQuestionContainer(String question) {
            m_question = question;
        }
        
        public void addAnswer(String answer) {
            m_answers.add(answer);
        }
        
        /**
         * Returns a copy, so callers can't change the stored answers.
         */
        public Vector<String> getAnswers() {
            return new Vector<String>(m_answers);
        }
        
        public String getQuestion() {
            return m_question;
        }
    }
}
