/*
 * Serves the reporting actions of the action dispatcher. Each nested handler ties one action name
 * to a permission check, a few optional request parameters and one call into the reporting, sco,
 * event or transcript data layer, then adds the rows it gets back to the response under a fixed
 * element name. The static block creates one instance of every handler and keeps none of them, so
 * whatever registration takes place must come from constructing an ActionHandler. Shared static
 * helpers serve several handlers. checkTranscriptReportsPermission lets transcript-scoped reports
 * fall back to rights on the transcript's owner. removeConflictingRedundantPermissions collapses
 * direct and inherited ACL rows per principal for event summaries and approval counts. The three
 * filter handlers read, rebuild or clear the report filter cookie that the context carries between
 * requests.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TranscriptDAL;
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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.FilterCookie;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportExportTemplates;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.reporting.ReportExportTemplateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class Reports extends ActionDispatcher {
    /**
     * Shared by every handler; only the participants report (to log and rethrow) and
     * report-filters (to log a denied call) write to it.
     */
    private static final Logger logger = LogManager.getLogger(Reports.class);
    /**
     * The fixed period argument given to the most-viewed, most-effective, recently-viewed,
     * active-meeting, participant and archive dashboard queries, including the seminar variants;
     * the aging and quota dashboards take no period.
     */
    private static final Integer THIRTY_DAYS = Integer.valueOf(30);

    static {
        // The objects built here are discarded at once, so their only lasting effect is whatever
        // the ActionHandler constructor does with them. A new report handler has to be added to
        // this list, or nothing here ever constructs it.
        new ReportScoViews();
        new ReportScoViewsOnly();
        new ReportQuizSummary();
        new ReportScoSlides();
        new ReportQuizQuestionDistribution();
        new ReportQuizQuestionAnswerDistribution();
        new HeaderQuizQuestionAnswerDistribution();
        new ReportQuizQuestionResponse();
        new ReportMeetingSummary();
        new ReportMeetingAttendance();
        new ReportRecordingViews();
        new ReportEventAssociatedMeetingAttendance();
        new ReportMeetingAttendanceDetails();
        new ReportUserEventAttendance();
        new ReportMeetingSessions();
        new ReportMeetingSession();
        new ReportQuizTakers();
        new ReportQuizResults();
        new ReportMeetingSessionUsers();
        new ReportMyMeetings();
        new ReportMyEvents();
        new ReportEventRegistrants();
        new ReportEventRegistration();
        new ReportEventAttendance();
        new EventParticiapntsCompleteInformation();
        new ReportEventAttended();
        new ReportEventRegistered();
        new ReportEventInvitations();
        new ReportEventSummary();
        new ReportEventSummaryUsers();
        new ReportEventNotificationsSuccess();
        new ReportOptedOutUsers();
        new ReportAccountEvents();
        new ReportEventPollsInfo();
        new ReportEventPollResponsesInfo();
        new ReportAssetInteractionInfo();
        new ReportAssetResponseInfo();
        new ReportAssetInteractionResponseInfo();
        new ReportAssetVersion();
        new ReportQuizInteractions();
        new ReportQuizInteractionsByUser();
        new ReportDashboardMostViewedScos();
        new ReportDashboardMostEffectiveScos();
        new ReportDashboardMostRecentlyViewedScos();
        new ReportDashboardAgingScos();
        new ReportDashboardMostActiveMeetings();
        new ReportDashboardMostParticipantMeetings();
        new ReportDashboardMostViewedArchives();
        new ReportDashboardMostActiveSeminars();
        new ReportDashboardMostParticipantSeminars();
        new ReportDashboardMostViewedSeminarArchives();
        new ReportDashboardMostActiveEvents();
        new ReportDashboardAuthorsQuota();
        new ReportDashboardMeetingAdministratorQuota();
        new ReportDashboardDiskSpaceQuota();
        new ReportDashboardBandwidthQuota();
        new ReportFilters();
        new SetReportFilters();
        new ScoResumeReport();
        new ResetReportFilters();
        new ReportBulkUsers();
        new ReportBulkObjects();
        new ReportBulkConsolidatedTransactions();
        new ReportBulkSlideViews();
        new ReportBulkQuestions();
        new ReportMeetingServers();
        new CampaignLeadsCount();
        new QualifiedLeadsCount();
        new ReportActiveParticipants();
    }

    /**
     * Action report-sco-views: builds the sco from the request, requires VIEW_REPORT on it, and
     * adds ScoDAL's view report through the two-argument add, with no per-row element name.
     */
    private static class ReportScoViews extends ActionHandler {
        ReportScoViews() {
        }

        public String getName() {
            return "report-sco-views";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-sco-views", ScoDAL.getReportScoViews(ctx, req, sco));
        }
    }

    /**
     * Action report-sco-views-only: same check as report-sco-views, but the rows come from a
     * separate ScoDAL query and are wrapped as "row" elements. Its getAccess value differs from
     * the sibling handler's.
     */
    private static class ReportScoViewsOnly extends ActionHandler {
        ReportScoViewsOnly() {
        }

        public String getName() {
            return "report-sco-views-only";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-sco-views-only", "row", ScoDAL.getReportScoViewsOnly(ctx, req, sco));
        }
    }

    /**
     * Action report-quiz-summary: requires VIEW_REPORT on the request's sco, then adds the quiz
     * summary rows from ReportingDAL.
     */
    private static class ReportQuizSummary extends ActionHandler {
        ReportQuizSummary() {
        }

        public String getName() {
            return "report-quiz-summary";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-quiz-summary", "row", ReportingDAL.getReportQuizSummary(ctx, req, sco));
        }
    }

    /**
     * Action report-sco-slides: slide-level viewing rows for a sco, optionally narrowed to one
     * asset.
     */
    private static class ReportScoSlides extends ActionHandler {
        ReportScoSlides() {
        }

        public String getName() {
            return "report-sco-slides";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // An asset-id that is absent or exactly the empty string both become null, so the DAL
            // sees "no asset" and getId is never asked to parse an empty value. Whitespace-only
            // values still go to getId here, unlike the quiz answer handlers below, which trim
            // first.
            Id assetId = (!req.contains(Asset.ID) || req.getString(Asset.ID).equals("")) ? null : req.getId(Asset.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // The default sort is written into the request itself because the request object is
            // what ReportingDAL receives. A caller-supplied sort-slide is left untouched.
            if (!req.contains("sort-slide")) {
                req.set("sort-slide", "asc");
            }
            resp.add("report-sco-slides", "row", ReportingDAL.getReportScoSlides(ctx, req, sco, assetId));
        }
    }

    /**
     * Action report-quiz-question-distribution: per-question result distribution, optionally
     * scoped to a transcript, a principal and an asset.
     */
    private static class ReportQuizQuestionDistribution extends ActionHandler {
        ReportQuizQuestionDistribution() {
        }

        public String getName() {
            return "report-quiz-question-distribution";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            Id questionId = req.contains("question-id") ? req.getId("question-id") : null;
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;
            // Access goes through checkTranscriptReportsPermission rather than a plain VIEW_REPORT
            // check. A caller without report rights on the sco can still succeed when a
            // transcript-id is given and they hold VIEW_REPORT on that transcript's owner.
            Reports.checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);
            resp.add("report-quiz-question-distribution", "row", ReportingDAL.getReportQuizQuestionDistribution(ctx, req, sco, transcriptId, principalId, assetId));
        }
    }

    /**
     * Action report-quiz-question-answer-distribution: like the question distribution, with an
     * extra switch for per-answer detail.
     */
    private static class ReportQuizQuestionAnswerDistribution extends ActionHandler {
        ReportQuizQuestionAnswerDistribution() {
        }

        public String getName() {
            return "report-quiz-question-answer-distribution";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            // Asset-id is treated as absent when missing, null, or blank after trimming. For
            // example, "  " yields null instead of reaching getId.
            Id assetId = (!req.contains(Asset.ID) || req.getString(Asset.ID) == null || req.getString(Asset.ID).trim().length() <= 0) ? null : req.getId(Asset.ID);
            Sco sco = new Sco(req);
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            Reports.checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);
            // Defaults to false, so per-answer detail is only produced when the request explicitly
            // carries show-answer-distribution with a true value.
            boolean includeSrcInteraction = false;
            if (req.contains("show-answer-distribution")) {
                includeSrcInteraction = req.getBoolean("show-answer-distribution");
            }
            resp.add("report-quiz-question-answer-distribution", "row", ReportingDAL.getReportQuizQuestionAnswerDistribution(ctx, req, sco, transcriptId, principalId, assetId, includeSrcInteraction));
        }
    }

    /**
     * Action header-quiz-question-answer-distribution: header rows for the answer distribution. It
     * requires plain VIEW_REPORT on the sco, with no transcript fallback.
     */
    private static class HeaderQuizQuestionAnswerDistribution extends ActionHandler {
        HeaderQuizQuestionAnswerDistribution() {
        }

        public String getName() {
            return "header-quiz-question-answer-distribution";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // Same blank-asset rule as the answer distribution handler, applied after the
            // permission check has passed.
            Id assetId = (!req.contains(Asset.ID) || req.getString(Asset.ID) == null || req.getString(Asset.ID).trim().length() <= 0) ? null : req.getId(Asset.ID);
            resp.add("header-quiz-question-answer-distribution", "row", ReportingDAL.getHeaderQuizQuestionAnswerDistribution(ctx, req, sco, assetId));
        }
    }

    /**
     * Action report-quiz-question-response: individual question responses for a sco.
     */
    private static class ReportQuizQuestionResponse extends ActionHandler {
        ReportQuizQuestionResponse() {
        }

        public String getName() {
            return "report-quiz-question-response";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Only presence is tested here. An asset-id key with an empty value is handed to
            // getId, unlike report-sco-slides and the answer distribution handlers.
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-quiz-question-response", "row", ReportingDAL.getReportQuizQuestionResponse(ctx, req, sco, assetId));
        }
    }

    /**
     * Action report-meeting-summary: requires VIEW_REPORT on the sco and adds the summary through
     * the two-argument add.
     */
    private static class ReportMeetingSummary extends ActionHandler {
        ReportMeetingSummary() {
        }

        public String getName() {
            return "report-meeting-summary";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-meeting-summary", ReportingDAL.getReportMeetingSummary(ctx, req, sco));
        }
    }

    /**
     * Action report-meeting-attendance: attendance for a meeting, for a principal, or both,
     * optionally narrowed to a date range or to one seminar session.
     */
    private static class ReportMeetingAttendance extends ActionHandler {
        ReportMeetingAttendance() {
        }

        public String getName() {
            return "report-meeting-attendance";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = ctx.getAccount();
            // Both sco-id and principal-id are optional individually, but at least one must be
            // present, or the Missing error below is thrown.
            Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
            Id principal = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            if (sco != null || principal != null) {
                // When both are given, the permission is checked against the sco only; the
                // principal alone is checked just when no sco-id was sent.
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco != null ? sco : principal);
                Date dateBegin = req.contains("date-begin") ? req.getDate("date-begin") : null;
                Date dateEnd = req.contains("date-end") ? req.getDate("date-end") : null;
                Id seminarSessionId = req.contains("seminar-session-id") ? req.getId("seminar-session-id") : null;
                Rows assetIds = null;
                // A seminar session overrides any date-begin and date-end from the request with
                // the session's own times. The asset lookup window opens ten minutes before the
                // session starts: a session from 14:00 to 15:00 collects assets from 13:50 to
                // 15:00, while the report itself uses 14:00 to 15:00.
                if (seminarSessionId != null) {
                    Row session = ctx.fetch(new Sco(seminarSessionId));
                    dateBegin = session.getDate(Sco.DATE_BEGIN);
                    dateEnd = session.getDate(Sco.DATE_END);
                    assetIds = ScoDAL.getSeminarSessionAssetIds(ctx, sco, DateUtils.addMinutes(dateBegin, -10), dateEnd);
                }
                resp.add("report-meeting-attendance", "row", ReportingDAL.getReportMeetingAttendance(ctx, req, sco, principal, account, dateBegin, dateEnd, assetIds));
                return;
            }
            // Reached only when neither sco-id nor principal-id was supplied; the error names
            // sco-id as the missing field.
            throw new StatusException.Invalid.Missing(Sco.ID, 1);
        }
    }

    /**
     * Action report-recording-views: recording views filtered by sco or principal and an optional
     * date range.
     */
    private static class ReportRecordingViews extends ActionHandler {
        ReportRecordingViews() {
        }

        public String getName() {
            return "report-recording-views";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Date dateBegin = req.contains("date-begin") ? req.getDate("date-begin") : null;
            Date dateEnd = req.contains("date-end") ? req.getDate("date-end") : null;
            Id principal = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
            // The returned id is discarded. The call matters only for what getId raises when
            // sco-id is missing or malformed, so a request with neither principal-id nor a usable
            // sco-id fails here.
            if (null == principal) {
                req.getId(Sco.ID);
            }
            Id account = ctx.getAccount();
            // The sco takes priority as the permission target; the principal is used only when no
            // sco-id was given.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? principal : sco);
            resp.add("report-recording-views", "row", ReportingDAL.getReportRecordingViews(ctx, req, sco, principal, account, dateBegin, dateEnd));
        }
    }

    /**
     * Action report-event-associated-meeting-attendance: same parameter handling and permission
     * target choice as report-recording-views, with a different ReportingDAL query.
     */
    private static class ReportEventAssociatedMeetingAttendance extends ActionHandler {
        ReportEventAssociatedMeetingAttendance() {
        }

        public String getName() {
            return "report-event-associated-meeting-attendance";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Date dateBegin = req.contains("date-begin") ? req.getDate("date-begin") : null;
            Date dateEnd = req.contains("date-end") ? req.getDate("date-end") : null;
            Id principal = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
            if (null == principal) {
                req.getId(Sco.ID);
            }
            Id account = ctx.getAccount();
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? principal : sco);
            resp.add("report-event-associated-meeting-attendance", "row", ReportingDAL.getReportEventAssociatedMeetingAttendance(ctx, req, sco, principal, account, dateBegin, dateEnd));
        }
    }

    /**
     * Action report-meeting-attendance-details: detailed attendance for one meeting, including
     * meetings and principals that have been disabled.
     */
    private static class ReportMeetingAttendanceDetails extends ActionHandler {
        ReportMeetingAttendanceDetails() {
        }

        public String getName() {
            return "report-meeting-attendance-details";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Forces sco-id to be present and parseable before anything else; the value itself is
            // read again through the Sco built on the next line.
            req.getId(Sco.ID);
            Sco sco = new Sco(req);
            Date dateBegin = req.contains("date-begin") ? req.getDate("date-begin") : null;
            Date dateEnd = req.contains("date-end") ? req.getDate("date-end") : null;
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            String customerFieldId = req.contains("customer-field-id") ? req.getString("customer-field-id") : null;
            // Any report-version other than "deprecated", including a missing one, selects the
            // current detailed attendance query.
            String mode = req.contains("report-version") ? req.getString("report-version") : "normal";
            Row scoInfo = null;
            // The sco is looked up before any permission check, so a sco-id that matches nothing,
            // even among disabled items, fails with NoSuchItem before access is considered.
            try {
                scoInfo = ctx.fetch(sco);
            } catch (StatusException.NoData e) {
                // the meeting may have been disabled; look it up again among disabled items
                sco.set(Sco.DISABLED, true);
                try {
                    scoInfo = ctx.fetch(sco);
                } catch (StatusException.NoData e2) {
                    throw new StatusException.Invalid.NoSuchItem(Sco.ID, 4);
                }
            }
            // Only meeting scos pass. Any other type ends in the Format error at the bottom, so,
            // for example, a content sco id is rejected even when the caller may view its reports.
            if (scoInfo == null || Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
                // A supplied principal must exist, enabled or disabled, or NoSuchItem is thrown.
                // Its fetched row is not used further; the lookup only validates the id.
                if (principalId != null) {
                    Principal ppal = new Principal(principalId);
                    try {
                        ctx.fetch(ppal);
                    } catch (StatusException.NoData e3) {
                        ppal.set(Principal.DISABLED, true);
                        try {
                            ctx.fetch(ppal);
                        } catch (StatusException.NoData e4) {
                            throw new StatusException.Invalid.NoSuchItem(Principal.ID, 4);
                        }
                    }
                }
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco != null ? sco : principalId);
                Id accountId = ctx.getAccount();
                Id scoId = sco.getId(Sco.ID);
                // Filter is built from the whole request, so paging, sorting or filter parameters
                // present in it reach the attendance query together with the explicit arguments.
                Filter filter = new Filter(req);
                Rows rows = null;
                // "deprecated" picks the Nosync variant of the detailed attendance query, with the
                // same arguments as the current one.
                if (mode.equals("deprecated")) {
                    rows = ScoDAL.getDetailedMeetingAttendanceNosync(ctx, accountId, scoId, principalId, dateBegin, dateEnd, customerFieldId, filter);
                } else {
                    rows = ScoDAL.getDetailedMeetingAttendance(ctx, accountId, scoId, principalId, dateBegin, dateEnd, customerFieldId, filter);
                }
                resp.add("report-meeting-attendance-details", "row", rows);
                return;
            }
            throw new StatusException.Invalid.Format(Sco.ID, 4);
        }
    }

    /**
     * Action report-user-event-attendance: event attendance for one required principal-id.
     * Permission is checked against that principal.
     */
    private static class ReportUserEventAttendance extends ActionHandler {
        ReportUserEventAttendance() {
        }

        public String getName() {
            return "report-user-event-attendance";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id principal = req.getId(Principal.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
            resp.add("report-user-event-attendance", "row", ReportingDAL.getReportUserEventAttendance(ctx, req, principal));
        }
    }

    /**
     * Action report-meeting-sessions: session list for a meeting sco after a VIEW_REPORT check on
     * it.
     */
    private static class ReportMeetingSessions extends ActionHandler {
        ReportMeetingSessions() {
        }

        public String getName() {
            return "report-meeting-sessions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            new Account(ctx.getAccount());
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-meeting-sessions", "row", ReportingDAL.getReportMeetingSessions(ctx, req, sco));
        }
    }

    /**
     * Action report-meeting-session: a single session sco, added through the two-argument add
     * without a per-row element name.
     */
    private static class ReportMeetingSession extends ActionHandler {
        ReportMeetingSession() {
        }

        public String getName() {
            return "report-meeting-session";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sessionSco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sessionSco);
            resp.add("report-meeting-session", ReportingDAL.getReportSingleMeetingSession(ctx, req, sessionSco));
        }
    }

    /**
     * Action report-quiz-takers: quiz takers for a sco, or for a principal when no sco-id is sent,
     * optionally limited to a transcript and a type.
     */
    private static class ReportQuizTakers extends ActionHandler {
        ReportQuizTakers() {
        }

        public String getName() {
            return "report-quiz-takers";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id transcriptId = req.contains(Transcript.ID) ? req.getId(Transcript.ID) : null;
            Sco sco = null;
            Principal principal = null;
            String type = req.contains("type") ? req.getString("type") : null;
            // Exactly one of sco and principal is built: the sco when sco-id is present, otherwise
            // a Principal from the request. The other stays null for the DAL call.
            if (req.contains(Sco.ID)) {
                sco = new Sco(req);
            } else {
                principal = new Principal(req);
            }
            // The permission helper always reads sco-id from the request, whichever branch above
            // was taken.
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), transcriptId);
            resp.add("report-quiz-takers", "row", ReportingDAL.getReportQuizTakers(ctx, req, sco, principal, transcriptId, type));
        }
    }

    /**
     * Action report-quiz-results: quiz results for a sco or a principal, with an optional
     * curriculum scope that applies only in the sco case.
     */
    private static class ReportQuizResults extends ActionHandler {
        ReportQuizResults() {
        }

        public String getName() {
            return "report-quiz-results";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id transcriptId = req.contains(Transcript.ID) ? req.getId(Transcript.ID) : null;
            Sco sco = null;
            Id curriculum = null;
            Principal principal = null;
            String type = req.contains("type") ? req.getString("type") : null;
            if (req.contains(Sco.ID)) {
                // curriculum-id is read only together with sco-id. In the principal branch it
                // stays null even if the request carries one.
                if (req.contains("curriculum-id")) {
                    curriculum = req.getId("curriculum-id");
                }
                sco = new Sco(req);
            } else {
                principal = new Principal(req);
            }
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), transcriptId);
            // The literal 8L is passed through to ReportingDAL unchanged; nothing in this class
            // gives it any further meaning.
            resp.add("report-quiz-results", "row", ReportingDAL.getReportQuizResults(ctx, req, sco, principal, transcriptId, curriculum, 8L, type));
        }
    }

    /**
     * Action report-meeting-session-users: users of one meeting session. Permission is checked on
     * the sco, while the query is driven by an Asset built from the same request.
     */
    private static class ReportMeetingSessionUsers extends ActionHandler {
        ReportMeetingSessionUsers() {
        }

        public String getName() {
            return "report-meeting-session-users";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sessionSco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sessionSco);
            Asset asset = new Asset(req);
            resp.add("report-meeting-session-users", "row", ReportingDAL.getReportMeetingSessionUsers(ctx, req, asset));
        }
    }

    private static class ReportMyMeetings extends ActionHandler {
        ReportMyMeetings() {
        }

        public String getName() {
            return "report-my-meetings";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            Id ownerPrincipalId = req.contains("owner-principal-id") ? req.getId("owner-principal-id") : null;
            // User counts are included by default; only an explicit false include-user-count turns
            // them off.
            boolean includeUserCount = !req.contains("include-user-count") || req.getBoolean("include-user-count");
            // "0" is the fallback folder id handed to the DAL whenever a template shortcut cannot
            // be found.
            String sharedTemplateFolder = "0";
            String myTempateFolder = "0";
            // Both lookups share one try block. If the shared-templates lookup succeeds and the
            // personal one throws NoData, the shared id is kept and the personal id stays "0"; if
            // the first throws, both stay "0".
            try {
                sharedTemplateFolder = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES).getString(Sco.ID);
                myTempateFolder = ScoDAL.getShortcutByType(ctx, user, Tree.TYPE_MY_MEETING_TEMPLATES).getString(Sco.ID);
            } catch (StatusException.NoData e) {
            }
            // The report runs for the logged-in user from the context, not for any user named in
            // the request; owner-principal-id only narrows the result.
            resp.add("my-meetings", "meeting", ReportingDAL.getReportMyMeetings(ctx, req, user, sharedTemplateFolder, myTempateFolder, includeUserCount, ownerPrincipalId));
        }
    }

    /**
     * Action report-my-events: events for the logged-in user. It makes no explicit permission
     * check and relies on the user id from the context.
     */
    private static class ReportMyEvents extends ActionHandler {
        ReportMyEvents() {
        }

        public String getName() {
            return "report-my-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            resp.add("my-events", "event", ReportingDAL.getReportMyEvents(ctx, req, user));
        }
    }

    /**
     * Action report-event-registrants: registrant rows for an event sco after a VIEW_REPORT check.
     */
    private static class ReportEventRegistrants extends ActionHandler {
        ReportEventRegistrants() {
        }

        public String getName() {
            return "report-event-registrants";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-event-registrants", "row", ReportingDAL.getReportEventRegistrants(ctx, req, sco));
        }
    }

    /**
     * Action report-event-registration: CSV-style registration report built by addEventUserReport
     * with permissionReport set to true.
     */
    private static class ReportEventRegistration extends ActionHandler {
        ReportEventRegistration() {
        }

        public String getName() {
            return "report-event-registration";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The same permission is checked again inside addEventUserReport, so this first check
            // only makes the denial happen before the shared helper is entered.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Reports.addEventUserReport(ctx, req.getId(Sco.ID), true, false, req, resp);
        }
    }

    /**
     * Action report-event-attendance: the same CSV-style report as report-event-registration, but
     * with permissionReport false and onlyApproved true.
     */
    private static class ReportEventAttendance extends ActionHandler {
        ReportEventAttendance() {
        }

        public String getName() {
            return "report-event-attendance";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Reports.addEventUserReport(ctx, req.getId(Sco.ID), false, true, req, resp);
        }
    }

    /**
     * Builds the CSV response for the event registration and attendance actions. permissionReport
     * is forwarded to ReportingDAL.addEventUserReport.
     */
    public static void addEventUserReport(Context ctx, Id sco, boolean permissionReport, boolean onlyApproved, ActionRequest req, ActionResponse resp) throws Exception {
        // Checked here as well as in the callers, so this public method enforces access on its own
        // when called from elsewhere.
        ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
        // The same list object is both wrapped for the "csv-headers" element and passed to the DAL
        // call that produces the "csv" rows. Headers are added to the response before the rows.
        List<Row> cvsHeaders = new ArrayList<>();
        resp.add("csv-headers", "header", Rows.getRows(cvsHeaders));
        resp.add("csv", "row", ReportingDAL.addEventUserReport(ctx, req, sco, permissionReport, cvsHeaders));
    }

    /**
     * Action report-event-participants-complete-information: full participant information for an
     * event, as XML elements by default or as CSV rows with headers when mode is csv.
     */
    private static class EventParticiapntsCompleteInformation extends ActionHandler {
        EventParticiapntsCompleteInformation() {
        }

        public String getName() {
            return "report-event-participants-complete-information";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            try {
                // An explicit template id from the request wins. Otherwise the account's default
                // event-export template is looked up; that lookup runs in both output modes, but
                // only the CSV branch passes the id on.
                Id templateId = null;
                if (req.contains(ReportExportTemplates.TEMPLATE_ID)) {
                    templateId = req.getId(ReportExportTemplates.TEMPLATE_ID);
                } else {
                    templateId = ReportExportTemplateManager.getDefaultReportTemplate(ctx, ctx.getAccount(), ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT).getId(ReportExportTemplates.TEMPLATE_ID);
                }
                EventTrackingReport userReport = new EventTrackingReport(ctx, req);
                // Anything other than a case-insensitive "csv" mode, including no mode at all,
                // selects XML output.
                if (!req.contains("mode") || !"csv".equalsIgnoreCase(req.getString("mode"))) {
                    Element completeInformationList = new Element("user_list");
                    Element pollQuestions = new Element("poll_questions");
                    Element registrationQuestions = new Element("registration_questions");
                    // getXMLReport fills the three empty elements. They are then added in a fixed
                    // order: poll questions, registration questions, then the user list.
                    userReport.getXMLReport(completeInformationList, pollQuestions, registrationQuestions);
                    resp.add(pollQuestions);
                    resp.add(registrationQuestions);
                    resp.add(completeInformationList);
                } else {
                    List<Row> completeInformationList = new ArrayList<>();
                    List<Row> cvsHeaders = new ArrayList<>();
                    // The template id decides the CSV layout; the rows and headers lists are
                    // filled by the report object and then added with headers first.
                    userReport.getCSVReport(templateId, completeInformationList, cvsHeaders);
                    resp.add("csv-headers", "header", Rows.getRows(cvsHeaders));
                    resp.add("csv", "row", completeInformationList);
                }
            } catch (Exception ex) {
                // Every failure is logged with its stack trace and rethrown unchanged, so callers
                // still see the original exception type.
                Reports.logger.error(ex.getMessage(), ex);
                throw ex;
            }
        }
    }

    /**
     * Action report-event-attended: attendee rows for an event sco after a VIEW_REPORT check.
     */
    private static class ReportEventAttended extends ActionHandler {
        ReportEventAttended() {
        }

        public String getName() {
            return "report-event-attended";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-event-attended", "row", ReportingDAL.getReportEventAttended(ctx, req, sco));
        }
    }

    /**
     * Action report-event-registered: registered users for an event sco, taken from EventDAL by
     * the sco-id string rather than through ReportingDAL.
     */
    private static class ReportEventRegistered extends ActionHandler {
        ReportEventRegistered() {
        }

        public String getName() {
            return "report-event-registered";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-event-registered", "row", EventDAL.getRegisterdUsers(ctx, sco.getString(Sco.ID)));
        }
    }

    /**
     * Action report-event-invitations: invitation rows for an event sco after a VIEW_REPORT check.
     */
    private static class ReportEventInvitations extends ActionHandler {
        ReportEventInvitations() {
        }

        public String getName() {
            return "report-event-invitations";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-event-invitations", "row", ReportingDAL.getReportEventInvitations(ctx, req, sco));
        }
    }

    /**
     * Reduces ACL rows to one effective entry per identity and permission, keyed as the value of
     * column id plus "-" plus the permission. Rows are read in the order given. For HOST,
     * MINI_HOST, VIEW and DENIED, a direct entry (depth "0") displaces conflicting entries, while
     * an inherited one yields to what is already recorded. Example for principal 7: VIEW at depth
     * 2 is stored as "7-view", then DENIED at depth 0 removes it and stores "7-denied". The flags
     * then drop denied entries from the result or return only them; callers here never set both.
     */
    private static List<Row> removeConflictingRedundantPermissions(Rows rows, String id, boolean removeDeniedFromResults, boolean deniedOnly) throws Exception {
        // Insertion-ordered, so the returned list follows the order in which surviving entries
        // were last put. An entry that is removed and re-put moves to the end.
        LinkedHashMap<String, Row> principals = new LinkedHashMap<>();
        // Keys of DENIED entries, recorded only when one of the two flags needs them. A recorded
        // key can later be displaced by a direct grant, which is why the deniedOnly lookup below
        // tolerates missing rows.
        List<String> pDenied = new ArrayList<>();
        Iterator<Row> pItr = rows.iterator();
        while (pItr.hasNext()) {
            Row prow = pItr.next();
            String key = prow.getString(id);
            String pperm = prow.getString(AclEntry.PERMISSION);
            String depth = prow.getString("depth");
            // Any permission outside the four handled kinds is stored as is. A later row with the
            // same identity and permission overwrites the earlier one, so the last such row wins
            // regardless of depth.
            if (!pperm.equals(AclEntry.HOST) && !pperm.equals(AclEntry.MINI_HOST) && !pperm.equals(AclEntry.VIEW) && !pperm.equals(AclEntry.DENIED)) {
                principals.put(key + "-" + pperm, prow);
                continue;
            }
            // an inherited entry never replaces one already recorded; a direct (depth 0) entry does
            if (principals.containsKey(key + "-" + pperm)) {
                if (!depth.equals("0")) {
                    continue;
                }
                // A repeated direct entry replaces the earlier one of the same permission. The
                // branches below then re-put it and clear conflicting permissions again.
                principals.remove(key + "-" + pperm);
            }
            // VIEW, direct: clears HOST, MINI_HOST and DENIED for this identity and stores the
            // view.
            if (pperm.equals(AclEntry.VIEW)) {
                if (depth.equals("0")) {
                    if (principals.containsKey(key + "-" + AclEntry.HOST)) {
                        principals.remove(key + "-" + AclEntry.HOST);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                        principals.remove(key + "-" + AclEntry.MINI_HOST);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.DENIED)) {
                        principals.remove(key + "-" + AclEntry.DENIED);
                    }
                    principals.put(key + "-" + pperm, prow);
                } else if (!principals.containsKey(key + "-" + AclEntry.DENIED) && !principals.containsKey(key + "-" + AclEntry.HOST) && !principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                    principals.put(key + "-" + pperm, prow);
                }
            } else if (pperm.equals(AclEntry.DENIED)) {
                // Direct DENIED overrides every recorded grant for this identity, whether direct
                // or inherited.
                if (depth.equals("0")) {
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.HOST)) {
                        principals.remove(key + "-" + AclEntry.HOST);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                        principals.remove(key + "-" + AclEntry.MINI_HOST);
                    }
                    principals.put(key + "-" + pperm, prow);
                    // The key is remembered only when the caller wants denials removed or wants
                    // only denials; otherwise denials stay in the output like any other entry.
                    if (removeDeniedFromResults || deniedOnly) {
                        pDenied.add(key + "-" + pperm);
                    }
                } else {
                    // Inherited DENIED gives up as soon as it meets a direct grant. The first
                    // direct VIEW, HOST or MINI_HOST found skips this row entirely, leaving any
                    // inherited grants checked earlier already removed.
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.HOST)) {
                        if (principals.get(key + "-" + AclEntry.HOST).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.HOST);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                        if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.MINI_HOST);
                    }
                    // Reached only when no direct grant blocked it: all inherited grants for this
                    // identity are gone and the inherited denial is stored.
                    principals.put(key + "-" + pperm, prow);
                    if (removeDeniedFromResults || deniedOnly) {
                        pDenied.add(key + "-" + pperm);
                    }
                }
            } else if (pperm.equals(AclEntry.HOST)) {
                // Direct HOST clears VIEW, DENIED and MINI_HOST for this identity before storing
                // itself.
                if (depth.equals("0")) {
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.DENIED)) {
                        principals.remove(key + "-" + AclEntry.DENIED);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                        principals.remove(key + "-" + AclEntry.MINI_HOST);
                    }
                    principals.put(key + "-" + pperm, prow);
                } else {
                    // Inherited HOST yields to a direct VIEW or a direct MINI_HOST and replaces
                    // inherited ones.
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.MINI_HOST)) {
                        if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.MINI_HOST);
                    }
                    // An existing DENIED, direct or inherited, keeps an inherited HOST out. Note
                    // that the inherited VIEW or MINI_HOST removed just above stays removed in
                    // that case.
                    if (!principals.containsKey(key + "-" + AclEntry.DENIED)) {
                        principals.put(key + "-" + pperm, prow);
                    }
                }
            } else if (pperm.equals(AclEntry.MINI_HOST)) {
                // Direct MINI_HOST clears VIEW, DENIED and HOST for this identity before storing
                // itself.
                if (depth.equals("0")) {
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.DENIED)) {
                        principals.remove(key + "-" + AclEntry.DENIED);
                    }
                    if (principals.containsKey(key + "-" + AclEntry.HOST)) {
                        principals.remove(key + "-" + AclEntry.HOST);
                    }
                    principals.put(key + "-" + pperm, prow);
                } else {
                    // Inherited MINI_HOST yields only to a direct VIEW; an inherited VIEW is
                    // removed.
                    if (principals.containsKey(key + "-" + AclEntry.VIEW)) {
                        if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0")) {
                            continue;
                        }
                        principals.remove(key + "-" + AclEntry.VIEW);
                    }
                    // Any recorded HOST or DENIED keeps an inherited MINI_HOST out, so inherited
                    // host rights rank above inherited mini-host rights.
                    if (!principals.containsKey(key + "-" + AclEntry.HOST) && !principals.containsKey(key + "-" + AclEntry.DENIED)) {
                        principals.put(key + "-" + pperm, prow);
                    }
                }
            }
        }
        // Drops every remembered denial after all rows are processed, so a denied identity
        // vanishes from the result instead of appearing as a denied entry.
        if (removeDeniedFromResults && !pDenied.isEmpty()) {
            Iterator<String> dItr = pDenied.iterator();
            while (dItr.hasNext()) {
                principals.remove(dItr.next());
            }
        }
        // Returns only the denial rows still present, in the order they were recorded. With no
        // denials at all, an empty list is returned.
        if (deniedOnly) {
            if (pDenied.isEmpty()) {
                return new ArrayList<>();
            }
            List<Row> denied = new ArrayList<>(pDenied.size());
            Iterator<String> dItr = pDenied.iterator();
            while (dItr.hasNext()) {
                // Null when the denial was later displaced by a direct grant, or removed by
                // removeDeniedFromResults; such keys are skipped.
                Row dRow = principals.get(dItr.next());
                if (dRow != null) {
                    denied.add(dRow);
                }
            }
            return denied;
        }
        // Returns every surviving entry, including permissions outside the four handled kinds.
        return new ArrayList<>(principals.values());
    }

    /**
     * Action report-event-summary: event summary rows reduced to one effective ACL entry per
     * principal id and permission. Denials are kept in the output.
     */
    private static class ReportEventSummary extends ActionHandler {
        ReportEventSummary() {
        }

        public String getName() {
            return "report-event-summary";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-event-summary", "row", Reports.removeConflictingRedundantPermissions(ReportingDAL.getReportEventSummary(ctx, req, sco), Principal.ID, false, false));
        }
    }

    /**
     * Action report-event-summary-users: user rows for an event, reduced per login rather than per
     * principal id, and returned either without denials, with them, or as denials only.
     */
    private static class ReportEventSummaryUsers extends ActionHandler {
        ReportEventSummaryUsers() {
        }

        public String getName() {
            return "report-event-summary-users";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            Rows rows = ReportingDAL.getReportEventSummaryUsers(ctx, req, sco);
            boolean removeDeniedFromResults = false;
            // A missing remove-denied-from-results surfaces as StatusException.Invalid and means
            // false. Any value other than a case-insensitive "true" also means false.
            try {
                removeDeniedFromResults = req.getString("remove-denied-from-results").equalsIgnoreCase("true");
            } catch (StatusException.Invalid e) {
                removeDeniedFromResults = false;
            }
            String forParticipants = "";
            // A missing for-participants falls back to the empty string, which selects the normal
            // summary branch below.
            try {
                forParticipants = req.getString("for-participants");
            } catch (StatusException.Invalid e) {
                forParticipants = "";
            }
            // The denied-only list is added under its own element name, report-event-denied-users,
            // so callers can tell the two shapes apart.
            if (forParticipants.equals("denied")) {
                resp.add("report-event-denied-users", "row", Reports.removeConflictingRedundantPermissions(rows, Principal.LOGIN, false, true));
            } else {
                resp.add("report-event-summary-users", "row", Reports.removeConflictingRedundantPermissions(rows, Principal.LOGIN, removeDeniedFromResults, false));
            }
        }
    }

    /**
     * Action report-event-notifications-success: CSV of notification results for an event,
     * addressed by an ACL id and grouped under the NOTIFICATION module.
     */
    private static class ReportEventNotificationsSuccess extends ActionHandler {
        ReportEventNotificationsSuccess() {
        }

        public String getName() {
            return "report-event-notifications-success";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The ACL id from the request is both the permission target and the DAL argument, so
            // no sco-id is needed.
            Id targetAclId = req.getId(Action.ACL_ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, targetAclId);
            List<Row> csvHeaders = new ArrayList<>();
            resp.add("csv", "row", ReportingDAL.getEventEmailCSVReport(ctx, targetAclId, csvHeaders));
            // The header list is checked after the DAL call has run. An empty list means no
            // "csv-headers" element is sent, and the headers are added after the rows.
            if (csvHeaders.size() > 0) {
                resp.add("csv-headers", "header", Rows.getRows(csvHeaders));
            }
        }
    }

    /**
     * Action report-opted-out-users: CSV of opted-out users for an account given in the request,
     * under the NOTIFICATION module.
     */
    private static class ReportOptedOutUsers extends ActionHandler {
        ReportOptedOutUsers() {
        }

        public String getName() {
            return "report-opted-out-users";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = req.getId(Account.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, accountId);
            List<Row> csvHeaders = new ArrayList<>();
            String lang = ctx.getLanguage();
            // Headers are built only when the context has a language. Without one, the response
            // carries rows and no "csv-headers" element.
            if (lang != null) {
                Row userIdHeader = Row.emptyRow();
                userIdHeader.set("header", (String) LocalizedMessages.getMessage(lang, "csv-User-Id-header", false));
                csvHeaders.add(userIdHeader);
                Row loginHeader = Row.emptyRow();
                loginHeader.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Login-header", false));
                csvHeaders.add(loginHeader);
                Row nameHeader = Row.emptyRow();
                nameHeader.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Name-header", false));
                csvHeaders.add(nameHeader);
                Row emailHeader = Row.emptyRow();
                emailHeader.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Email-header", false));
                csvHeaders.add(emailHeader);
                Row typeHeader = Row.emptyRow();
                typeHeader.set("header", (String) LocalizedMessages.getMessage(lang, "csv-Type-header", false));
                csvHeaders.add(typeHeader);
                // The account's timezone offset text is appended to the opted-out-date header
                // label, so readers can tell which zone the dates are in. The other five headers
                // are plain localized labels, in this fixed order.
                String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());
                Row OptedOutDateHeader = Row.emptyRow();
                OptedOutDateHeader.set("header", ((String) LocalizedMessages.getMessage(lang, "csv-OptedOutDate-header", false)) + timeZoneOffsetString);
                csvHeaders.add(OptedOutDateHeader);
                resp.add("csv-headers", "header", Rows.getRows(csvHeaders));
            }
            resp.add("csv", "row", ReportingDAL.getOptedOutUsersReport(ctx, accountId));
        }
    }

    /**
     * Action report-account-events: events of the caller's account. The permission is checked
     * against the context's account, not anything in the request.
     */
    private static class ReportAccountEvents extends ActionHandler {
        ReportAccountEvents() {
        }

        public String getName() {
            return "report-account-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-account-events", "event", ReportingDAL.getReportAccountEvents(ctx, req));
        }
    }

    /**
     * Action report-event-polls-info: poll rows for an event sco, added as "poll" elements.
     */
    private static class ReportEventPollsInfo extends ActionHandler {
        ReportEventPollsInfo() {
        }

        public String getName() {
            return "report-event-polls-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            resp.add("report-event-polls-info", "poll", ReportingDAL.getReportEventPollsInfo(ctx, req.getId(Sco.ID)));
        }
    }

    /**
     * Action report-event-poll-responses-info: poll response rows for an event sco, added as
     * "response" elements.
     */
    private static class ReportEventPollResponsesInfo extends ActionHandler {
        ReportEventPollResponsesInfo() {
        }

        public String getName() {
            return "report-event-poll-responses-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            resp.add("report-event-poll-responses-info", "response", ReportingDAL.getReportEventPollResponsesInfo(ctx, req.getId(Sco.ID)));
        }
    }

    /**
     * Action report-asset-interaction-info: interaction rows for a sco, optionally limited to the
     * assets of one seminar session, or with localized interaction types.
     */
    private static class ReportAssetInteractionInfo extends ActionHandler {
        ReportAssetInteractionInfo() {
        }

        public String getName() {
            return "report-asset-interaction-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Row scoInfo = ctx.fetch(new Sco(req));
            // Link scos are detected here and passed to the DAL as a flag, which decides how the
            // interactions are looked up.
            boolean isLink = scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_LINK);
            Set<Long> assetIds = new HashSet<>();
            Id seminarSessionId = req.contains("seminar-session-id") ? req.getId("seminar-session-id") : null;
            // The asset window here is exactly the session's begin to end, with none of the
            // ten-minute lead used by report-meeting-attendance.
            if (seminarSessionId != null) {
                Row session = ctx.fetch(new Sco(seminarSessionId));
                Date sessionBeginDate = session.getDate(Sco.DATE_BEGIN);
                // The asset ids are collected into a Set of Long so that membership tests on each
                // result row's asset-id are cheap.
                Rows assetIdRows = ScoDAL.getSeminarSessionAssetIds(ctx, req.getId(Sco.ID), sessionBeginDate, session.getDate(Sco.DATE_END));
                Iterator<Row> assetIterator = assetIdRows.iterator();
                while (assetIterator.hasNext()) {
                    assetIds.add(Long.valueOf(assetIterator.next().getLong(Transcript.ASSET_ID)));
                }
            }
            Rows resultRows = ReportingDAL.getReportAssetInteractions(ctx, req, scoInfo, isLink);
            // Localization applies only when no seminar session is given. Session filtering takes
            // precedence, and the session branch returns rows with their raw interaction-type
            // values.
            boolean localize = req.contains("localize") && req.getBoolean("localize");
            if (seminarSessionId != null) {
                // keep only interactions on assets from the selected seminar session
                List<Row> customizedRows = new ArrayList<>();
                Iterator<Row> iter = resultRows.iterator();
                while (iter.hasNext()) {
                    Row dataRow = iter.next();
                    if (assetIds.contains(Long.valueOf(dataRow.getLong("asset-id")))) {
                        customizedRows.add(dataRow);
                    }
                }
                resp.add("report-asset-interactions", "interaction", customizedRows);
            } else if (localize) {
                List<Row> customizedRows = new ArrayList<>();
                Iterator<Row> iter = resultRows.iterator();
                while (iter.hasNext()) {
                    Row dataRow = iter.next();
                    dataRow.set("interaction-type", AssetInteraction.getLocalizedTypeString(ctx, dataRow.getString("interaction-type")));
                    customizedRows.add(dataRow);
                }
                resp.add("report-asset-interactions", "interaction", customizedRows);
            } else {
                resp.add("report-asset-interactions", "interaction", resultRows);
            }
        }
    }

    /**
     * Action report-asset-response-info: asset responses, with permission checked on the sco-id of
     * the ScoAsset parameter.
     */
    private static class ReportAssetResponseInfo extends ActionHandler {
        ReportAssetResponseInfo() {
        }

        public String getName() {
            return "report-asset-response-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(ScoAsset.SCO_ID));
            resp.add("report-asset-responses", "response", ReportingDAL.getReportAssetResponses(ctx, req));
        }
    }

    /**
     * Action report-asset-interaction-reponses-info, named exactly as returned, including its
     * spelling: interaction responses with permission on the ScoAsset sco id.
     */
    private static class ReportAssetInteractionResponseInfo extends ActionHandler {
        ReportAssetInteractionResponseInfo() {
        }

        public String getName() {
            return "report-asset-interaction-reponses-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(ScoAsset.SCO_ID));
            resp.add("report-asset-interaction-reponses-info", "response", ReportingDAL.getReportAssetInteractionResponsesInfo(ctx, req));
        }
    }

    /**
     * Action report-asset-version: asset version rows for a sco, following a link to its source.
     */
    private static class ReportAssetVersion extends ActionHandler {
        ReportAssetVersion() {
        }

        public String getName() {
            return "report-asset-version";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            Row scoInfo = ctx.fetch(sco);
            // Permission is checked on the sco the caller named. For a link, the versions of the
            // link's source sco are reported without a separate check on that source.
            if (Sco.TYPE_LINK.equals(scoInfo.getString(Sco.TYPE))) {
                sco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
            }
            resp.add("report-asset-version", "asset", ReportingDAL.getReportAssetVersion(ctx, sco));
        }
    }

    /**
     * Action report-quiz-interactions: quiz interactions for a sco, with access through the
     * transcript fallback helper when a transcript-id is given.
     */
    private static class ReportQuizInteractions extends ActionHandler {
        ReportQuizInteractions() {
        }

        public String getName() {
            return "report-quiz-interactions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            Reports.checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);
            resp.add("report-quiz-interactions", "row", ReportingDAL.getReportQuizInteractions(ctx, req, sco));
        }
    }

    /**
     * Action report-quiz-interactions-by-user: quiz interactions that a user may view for their
     * own attempts even without report rights on the sco.
     */
    private static class ReportQuizInteractionsByUser extends ActionHandler {
        ReportQuizInteractionsByUser() {
        }

        public String getName() {
            return "report-quiz-interactions-by-user";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // With optional set to true, an anonymous caller gets an empty response instead of an
            // access error.
            if (req.contains("optional") && req.getBoolean("optional") && !ctx.isLoggedIn()) {
                return;
            }
            Id user;
            // The target user defaults to the logged-in user when the request names none.
            if (req.contains(User.ID)) {
                user = req.getId(User.ID);
            } else {
                user = ctx.getUser();
            }
            Sco sco = new Sco(req);
            // The fallback is used only for NoAccess errors. Other failures from the check
            // propagate unchanged.
            try {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            } catch (StatusException.NoAccess na) {
                // users may still see their own results
                if (String.valueOf(user.getDatabaseId()).equals(String.valueOf(ctx.getUser().getDatabaseId()))) {
                    // The ids are compared as database-id strings. When they match, REGISTER
                    // permission on the sco is required instead of VIEW_REPORT, and a failure
                    // there propagates as its own error.
                    ctx.checkPermissions(Context.Perm.REGISTER, sco);
                } else {
                    throw na;
                }
            }
            resp.add("report-quiz-interactions-by-user", "row", ReportingDAL.getReportQuizInteractions(ctx, req, sco));
        }
    }

    /**
     * Action report-dashboard-most-viewed-scos: most viewed content under a sco over the
     * THIRTY_DAYS period.
     */
    private static class ReportDashboardMostViewedScos extends ActionHandler {
        ReportDashboardMostViewedScos() {
        }

        public String getName() {
            return "report-dashboard-most-viewed-scos";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-viewed-scos", "row", ReportingDAL.getReportDashboardMostViewdScos(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-effective-scos: most effective content under a sco over the
     * same period.
     */
    private static class ReportDashboardMostEffectiveScos extends ActionHandler {
        ReportDashboardMostEffectiveScos() {
        }

        public String getName() {
            return "report-dashboard-most-effective-scos";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-effective-scos", "row", ReportingDAL.getReportDashboardMostEffectiveScos(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-recently-viewed-scos: recently viewed content under a sco over
     * the same period.
     */
    private static class ReportDashboardMostRecentlyViewedScos extends ActionHandler {
        ReportDashboardMostRecentlyViewedScos() {
        }

        public String getName() {
            return "report-dashboard-most-recently-viewed-scos";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-recently-viewed-scos", "row", ReportingDAL.getReportDashboardMostRecentlyViewedScos(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-aging-scos: aging content under a sco; this query takes no period
     * argument.
     */
    private static class ReportDashboardAgingScos extends ActionHandler {
        ReportDashboardAgingScos() {
        }

        public String getName() {
            return "report-dashboard-aging-scos";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-aging-scos", "row", ReportingDAL.getReportDashboardAgingScos(ctx, sco));
        }
    }

    /**
     * Action report-dashboard-most-active-meetings: most active meeting rooms under a sco over the
     * THIRTY_DAYS period.
     */
    private static class ReportDashboardMostActiveMeetings extends ActionHandler {
        ReportDashboardMostActiveMeetings() {
        }

        public String getName() {
            return "report-dashboard-most-active-meetings";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-active-meetings", "row", ReportingDAL.getReportDashboardMostActiveMeetingRooms(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-participant-meetings: meetings ranked by participants over the
     * same period.
     */
    private static class ReportDashboardMostParticipantMeetings extends ActionHandler {
        ReportDashboardMostParticipantMeetings() {
        }

        public String getName() {
            return "report-dashboard-most-participant-meetings";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-participant-meetings", "row", ReportingDAL.getReportDashboardMostParticipantMeetings(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-viewed-archives: most viewed archives under a sco over the same
     * period.
     */
    private static class ReportDashboardMostViewedArchives extends ActionHandler {
        ReportDashboardMostViewedArchives() {
        }

        public String getName() {
            return "report-dashboard-most-viewed-archives";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-viewed-archives", "row", ReportingDAL.getReportDashboardMostViewedArchives(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-active-seminars: most active seminars of the caller's account.
     */
    private static class ReportDashboardMostActiveSeminars extends ActionHandler {
        ReportDashboardMostActiveSeminars() {
        }

        public String getName() {
            return "report-dashboard-most-active-seminars";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The permission target is the root of the account's seminar tree, not a sco from the
            // request. The DAL query itself takes no sco, so the check is what ties the result to
            // the caller's rights.
            Row seminarTree = ScoManager.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            Sco sco = new Sco(seminarTree.getId(Tree.ID));
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-active-seminars", "row", ReportingDAL.getReportDashboardMostActiveSeminars(ctx, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-participant-seminars: same seminar-tree permission check as the
     * most-active variant, with a participant-ranked query.
     */
    private static class ReportDashboardMostParticipantSeminars extends ActionHandler {
        ReportDashboardMostParticipantSeminars() {
        }

        public String getName() {
            return "report-dashboard-most-participant-seminars";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row seminarTree = ScoManager.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            Sco sco = new Sco(seminarTree.getId(Tree.ID));
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-participant-seminars", "row", ReportingDAL.getReportDashboardMostParticipantSeminars(ctx, THIRTY_DAYS));
        }
    }

    /**
     * Action report-dashboard-most-viewed-seminar-archives: uses the same DAL query as
     * report-dashboard-most-viewed-archives on the request's sco, under a different element name.
     */
    private static class ReportDashboardMostViewedSeminarArchives extends ActionHandler {
        ReportDashboardMostViewedSeminarArchives() {
        }

        public String getName() {
            return "report-dashboard-most-viewed-seminar-archives";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-most-viewed-seminar-archives", "row", ReportingDAL.getReportDashboardMostViewedArchives(ctx, sco, THIRTY_DAYS));
        }
    }

    /**
     * Counts approved participants per event for a comma-separated list of sco ids. Rows are
     * grouped by sco-id, and each group is reduced with removeConflictingRedundantPermissions
     * keyed by principal id with denials removed. Events that return no rows are absent from the
     * map, not mapped to zero.
     */
    private static Map<String, Integer> getNumApprovedForEvents(Context ctx, String scoIds) throws Exception {
        Rows allrows = ReportingDAL.getApprovedParticipantsForEvents(ctx, scoIds);
        // Insertion-ordered grouping keeps each event's rows in the order the DAL returned them,
        // which matters because the reduction lets earlier rows decide whether later inherited
        // ones are kept.
        LinkedHashMap<String, List<Row>> evMap = new LinkedHashMap<>();
        Iterator<Row> arItr = allrows.iterator();
        while (arItr.hasNext()) {
            Row aRow = arItr.next();
            String scoId = aRow.getString(Sco.ID);
            if (evMap.containsKey(scoId)) {
                evMap.get(scoId).add(aRow);
            } else {
                List<Row> lrows = new ArrayList<>();
                lrows.add(aRow);
                evMap.put(scoId, lrows);
            }
        }
        Map<String, Integer> evNumApprvd = new HashMap<>();
        Iterator<String> sItr = evMap.keySet().iterator();
        while (sItr.hasNext()) {
            String scoId = sItr.next();
            List<Row> prows = evMap.get(scoId);
            // The count is the number of surviving principal-and-permission entries. For example,
            // a principal with an inherited view and a direct denial counts 0, since the denial
            // replaces the view and is then removed.
            int numApproved = removeConflictingRedundantPermissions(Rows.getRows(prows), Principal.ID, true, false).size();
            evNumApprvd.put(scoId, new Integer(numApproved));
        }
        return evNumApprvd;
    }

    /**
     * Action report-dashboard-most-active-events: active events under a sco, each enriched with an
     * attended count and, where available, an approved count.
     */
    private static class ReportDashboardMostActiveEvents extends ActionHandler {
        ReportDashboardMostActiveEvents() {
        }

        public String getName() {
            return "report-dashboard-most-active-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // Collects the event ids as a comma-separated list, such as "101,102", for a single
            // approval query after the loop.
            StringBuffer bufIds = new StringBuffer();
            // The literal 6 is passed straight to the DAL; this class gives it no further meaning.
            Rows prows = ReportingDAL.getReportDashboardMostActiveEvents(ctx, sco, 6);
            Iterator<Row> rItr = prows.iterator();
            while (rItr.hasNext()) {
                Row arow = rItr.next();
                String sid = arow.getString(Sco.ID);
                if (bufIds.length() != 0) {
                    bufIds.append(",");
                }
                bufIds.append(sid);
                Sco eventSco = new Sco();
                eventSco.set("sco-id", sid);
                Rows reportEventAttended = ReportingDAL.getReportEventAttendedCount(ctx, req, eventSco);
                // Takes num-attended from the first row of each per-event count query and writes
                // it back onto the event row as a long.
                Long numAttended = reportEventAttended.iterator().next().getLong("num-attended");
                arow.set("num-attended", numAttended.longValue());
            }
            // The approval query runs only when there are events, so an empty id list is never
            // sent to it.
            if (prows.rowCount() != 0) {
                Map<String, Integer> mNumApprvd = getNumApprovedForEvents(ctx, bufIds.toString());
                Iterator<Row> erItr = prows.iterator();
                while (erItr.hasNext()) {
                    Row arow = erItr.next();
                    String sKey = arow.getString(Sco.ID);
                    // Events missing from the approval map get no num-approved field at all,
                    // rather than a zero.
                    if (mNumApprvd.containsKey(sKey)) {
                        long numApprvd = mNumApprvd.get(sKey).longValue();
                        arow.set("num-approved", numApprvd);
                    }
                }
            }
            resp.add("report-dashboard-most-active-events", "row", prows);
        }
    }

    /**
     * Action report-dashboard-authors-quota: account-level quota usage. Permission is on the
     * context's account, and the query takes only the context.
     */
    private static class ReportDashboardAuthorsQuota extends ActionHandler {
        ReportDashboardAuthorsQuota() {
        }

        public String getName() {
            return "report-dashboard-authors-quota";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-dashboard-authors-quota", "row", ReportingDAL.getReportDashboardAuthorsQuota(ctx));
        }
    }

    /**
     * Action report-dashboard-meeting-admin-quota: meeting administrator quota for the caller's
     * account, with the same account-level permission check.
     */
    private static class ReportDashboardMeetingAdministratorQuota extends ActionHandler {
        ReportDashboardMeetingAdministratorQuota() {
        }

        public String getName() {
            return "report-dashboard-meeting-admin-quota";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-dashboard-meeting-admin-quota", "row", ReportingDAL.getReportDashboardMeetingAdminQuota(ctx));
        }
    }

    /**
     * Action report-dashboard-diskspace-quota: disk space quota for the caller's account, with the
     * same account-level check.
     */
    private static class ReportDashboardDiskSpaceQuota extends ActionHandler {
        ReportDashboardDiskSpaceQuota() {
        }

        public String getName() {
            return "report-dashboard-diskspace-quota";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-dashboard-diskspace-quota", "row", ReportingDAL.getReportDashboardDiskspaceQuota(ctx));
        }
    }

    /**
     * Action report-dashboard-bandwidth-quota: bandwidth quota for the caller's account, with the
     * same account-level check.
     */
    private static class ReportDashboardBandwidthQuota extends ActionHandler {
        ReportDashboardBandwidthQuota() {
        }

        public String getName() {
            return "report-dashboard-bandwidth-quota";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-dashboard-bandwidth-quota", "row", ReportingDAL.getReportDashboardBandwidthQuota(ctx));
        }
    }

    /**
     * Action report-filters: checks access, then decodes the filter cookie, resolves group names,
     * applies the filters to the request and optionally echoes them in the response.
     */
    private static class ReportFilters extends ActionHandler {
        ReportFilters() {
        }

        public String getName() {
            return "report-filters";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId;
            try {
                // VIEW_PRINCIPAL on the account is the first route. Only a Denied error leads to
                // the sco-based fallback; any other NoAccess subtype or other exception
                // propagates.
                ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, ctx.getAccount());
            } catch (StatusException.NoAccess.Denied na) {
                try {
                    // The sco comes first from sco-id. When sco-id is missing or invalid, it is
                    // recovered from the request's "next" value.
                    scoId = req.getId(Sco.ID);
                } catch (StatusException.Invalid inv) {
                    // fall back to the sco-id parameter of the "next" URL
                    try {
                        String reqNext = req.getString("next");
                        String scoStr = null;
                        // The offset of 7 is the length of "sco-id=". For example, next
                        // "/x?sco-id=123&tab=2" yields "123", and a trailing "sco-id=45" with no
                        // "&" yields "45".
                        int scoIdx = reqNext.indexOf("sco-id=");
                        if (scoIdx == -1) {
                            scoId = null;
                        } else {
                            int ampIdx = reqNext.indexOf("&", scoIdx);
                            if (ampIdx == -1) {
                                scoStr = reqNext.substring(scoIdx + 7);
                            } else {
                                scoStr = reqNext.substring(scoIdx + 7, ampIdx);
                            }
                            try {
                                final long scoLong = Long.parseLong(scoStr);
                                // A minimal Id that carries only the database id is enough for the
                                // permission check below.
                                scoId = new Id() {
                                    public long getDatabaseId() {
                                        return scoLong;
                                    }
                                };
                            } catch (NumberFormatException nfe) {
                                // A non-numeric value, for example "sco-id=abc", gives no sco,
                                // which leads to the Denied error below.
                                scoId = null;
                            }
                        }
                    } catch (StatusException.Invalid.Missing im) {
                        scoId = null;
                    }
                }
                if (scoId == null) {
                    Reports.logger.info("report-filters no-access because of no sco-id in request");
                    throw new StatusException.NoAccess.Denied();
                }
                // With a sco found, VIEW_REPORT on it replaces the account-level right for this
                // request.
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, scoId);
            }
            boolean addToResponse = !req.contains("no-response");
            // Without an incoming filter cookie, the response carries an empty report-filters row,
            // or nothing when no-response is set, and no filters are applied.
            if (ctx.getFilterFromCookie() == null) {
                if (addToResponse) {
                    resp.add("report-filters", Row.emptyRow());
                    return;
                }
                return;
            }
            String cookie = null;
            // An outgoing cookie already set in this context takes priority over the incoming one,
            // so filters just changed by set-report-filters are the ones decoded.
            if (ctx.getFilterToCookie() != null) {
                cookie = ctx.getFilterToCookie();
            } else {
                cookie = ctx.getFilterFromCookie();
            }
            FilterCookie cookieReader = new FilterCookie(cookie);
            String groupIdString = cookieReader.getGroups();
            if (!groupIdString.equals("")) {
                // Group ids are stored with a leading "-" and "-" between ids. For example,
                // "-12-34-" drops the first character and splits into "12" and "34"; the trailing
                // empty piece is discarded by String.split.
                String[] groupIds = groupIdString.substring(1).split("-");
                Rows groupNames = PrincipalDAL.getPrincipalsForAccount(ctx, groupIds);
                // Names are placed in the order PrincipalDAL returns them, which need not match
                // the order of the ids in the cookie.
                String[] groupsArray = new String[groupNames.rowCount()];
                int i = 0;
                Iterator<Row> rowIter = groupNames.iterator();
                while (rowIter.hasNext()) {
                    Row row = rowIter.next();
                    groupsArray[i] = row.getString("name");
                    i++;
                }
                cookieReader.setGroupNames(groupsArray);
            }
            // exclude-filter is passed to the cookie reader as given, before the filters are
            // applied to the request.
            if (req.contains("exclude-filter")) {
                cookieReader.setExcludeFilters(req.getString("exclude-filter"));
            }
            // When this action runs inside another request, the filters go onto the parent request
            // so the enclosing action sees them.
            if (req.getParentRequest() != null) {
                req = cookieReader.addFilterToRequest(req.getParentRequest(), ctx);
            } else {
                req = cookieReader.addFilterToRequest(req, ctx);
            }
            // The response gets the decoded filter row plus group name and id rows, unless
            // no-response is present.
            if (addToResponse) {
                resp.add("report-filters", cookieReader.getFilterRow(ctx));
                resp.add("report-filter-group-names", "row", cookieReader.getGroupNameRows());
                resp.add("report-filter-group-ids", "row", cookieReader.getGroupIdRows());
            }
        }
    }

    /**
     * Action set-report-filters: builds a new filter cookie from the incoming one and the
     * request's date, subordinate and group choices, and stores it as the outgoing cookie in the
     * context.
     */
    private static class SetReportFilters extends ActionHandler {
        SetReportFilters() {
        }

        public String getName() {
            return "set-report-filters";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            FilterCookie cookieReader = new FilterCookie(ctx.getFilterFromCookie());
            FilterCookie newFilterCookie = new FilterCookie();
            // -1 marks an unset date in the cookie reader. The old begin date carries over only
            // when one exists and the request has no select-begin-date; a request with
            // select-begin-date false therefore clears it.
            if (!(cookieReader.getBeginDate() == -1 || req.contains("select-begin-date"))) {
                newFilterCookie.setDateBegin(cookieReader.getBeginDate());
            }
            // Same carry-over rule for the end date, keyed on select-end-date.
            if (!(cookieReader.getEndDate() == -1 || req.contains("select-end-date"))) {
                newFilterCookie.setDateEnd(cookieReader.getEndDate());
            }
            boolean directSubordinates = cookieReader.isDirectSubordinates();
            boolean allSubordinates = cookieReader.isAllSubordinates();
            String filterGroups = cookieReader.getGroups();
            // Decodes the stored group string in the same format as report-filters. For example,
            // "-12-34-" becomes the list [12, 34], and a null or empty string gives an empty list.
            String[] filterGroupsArray = (filterGroups == null || filterGroups.equals("")) ? new String[0] : filterGroups.substring(1).split("-");
            List<String> filterGroupsList = new ArrayList<>();
            for (int i = 0; i < filterGroupsArray.length; i++) {
                filterGroupsList.add(filterGroupsArray[i]);
            }
            // The range check runs only when both dates are supplied and both select flags are the
            // text "true". A begin date after the end date then raises a Range error naming
            // end-date against begin-date, before anything is written.
            if (req.contains("begin-date") && req.contains("select-begin-date")) {
                if (req.getString("select-begin-date").equals("true")) {
                    if (req.contains("end-date") && req.contains("select-end-date")) {
                        if (req.getString("select-end-date").equals("true") && req.getDate("begin-date").after(req.getDate("end-date"))) {
                            throw new StatusException.Invalid.Range("end-date", 2, "begin-date", null);
                        }
                    }
                }
            }
            // A selected date from the request replaces any carried-over value, stored as epoch
            // milliseconds.
            if (req.contains("begin-date") && req.contains("select-begin-date") && req.getBoolean("select-begin-date")) {
                newFilterCookie.setDateBegin(req.getDate("begin-date").getTime());
            }
            if (req.contains("end-date") && req.contains("select-end-date") && req.getBoolean("select-end-date")) {
                newFilterCookie.setDateEnd(req.getDate("end-date").getTime());
            }
            // Subordinate flags keep their cookie values unless the request overrides them.
            if (req.contains("direct-subordinates")) {
                directSubordinates = req.getBoolean("direct-subordinates");
            }
            if (req.contains("all-subordinates")) {
                allSubordinates = req.getBoolean("all-subordinates");
            }
            newFilterCookie.setDirectSubordinates(directSubordinates);
            newFilterCookie.setAllSubordinates(allSubordinates);
            boolean changeGroups = false;
            // Each request row carrying group-selected toggles one group. False removes it if
            // present, true appends it if missing, and repeated rows for the same group are
            // applied in order.
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = i.next();
                if (row.contains("group-selected")) {
                    changeGroups = true;
                    if (!row.getBoolean("group-selected") && filterGroupsList.contains(row.getString("group"))) {
                        filterGroupsList.remove(row.getString("group"));
                    }
                    if (row.getBoolean("group-selected") && !filterGroupsList.contains(row.getString("group"))) {
                        filterGroupsList.add(row.getString("group"));
                    }
                }
            }
            // When no row touched groups, the original string is copied unchanged, including its
            // exact formatting.
            if (!changeGroups) {
                newFilterCookie.setGroups(filterGroups);
            } else {
                // Re-encodes the list with a leading and trailing "-". For example, [12, 56]
                // becomes "-12-56-", and an empty list becomes the empty string.
                StringBuilder groupString = new StringBuilder();
                if (filterGroupsList.size() > 0) {
                    groupString.append("-");
                }
                Iterator<String> fIter = filterGroupsList.iterator();
                while (fIter.hasNext()) {
                    groupString.append(fIter.next() + "-");
                }
                newFilterCookie.setGroups(groupString.toString());
            }
            // Only the outgoing cookie is set; report-filters later in the same context will
            // prefer it over the incoming one.
            ctx.setFilterToCookie(newFilterCookie.toString());
        }
    }

    /**
     * Action report-sco-resume: the logged-in user's resume row for a sco, sent only when that
     * attempt is still incomplete.
     */
    private static class ScoResumeReport extends ActionHandler {
        ScoResumeReport() {
        }

        public String getName() {
            return "report-sco-resume";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 4;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Anonymous callers are refused before any query runs.
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess();
            }
            try {
                Row row = ReportingDAL.getReportScoResume(ctx, req.getId(Sco.ID));
                // Any other transcript status, or NoData when there is no attempt, leaves the
                // response empty without an error.
                if (Transcript.STATUS_INCOMPLETE.equals(row.getString(Transcript.STATUS))) {
                    resp.add("report-sco-resume", row);
                }
            } catch (StatusException.NoData e) {
            }
        }
    }

    /**
     * Action reset-report-filters: clears the report filters by replacing the outgoing cookie
     * value.
     */
    private static class ResetReportFilters extends ActionHandler {
        ResetReportFilters() {
        }

        public String getName() {
            return "reset-report-filters";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // An empty value is set rather than nothing, so the outgoing cookie exists and
            // report-filters will decode it in preference to the incoming cookie.
            ctx.setFilterToCookie("");
        }
    }

    /**
     * Action report-bulk-users: bulk user listing for the account, optionally widened with the
     * account's custom fields as extra named columns.
     */
    private static class ReportBulkUsers extends ActionHandler {
        ReportBulkUsers() {
        }

        public String getName() {
            return "report-bulk-users";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String tempColumnName = "CustomField";
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // Without custom-fields exactly "true", the plain bulk query is used.
            if (!req.contains("custom-fields") || !req.getString("custom-fields").equals("true")) {
                resp.add("report-bulk-users", "row", ReportingDAL.getReportBulkUsers(ctx, req));
                return;
            }
            // Custom fields are read in the order AccountDAL returns them and capped at
            // ConfigProperty.reportMaxCustomFields. For example, with a cap of 3, only the first
            // three fields become columns.
            Rows customFieldRows = AccountDAL.getCustomFields(ctx);
            Map<String, String> customFields = new Hashtable<>();
            List<String> orderedListOfFieldIds = new ArrayList<>();
            Iterator<Row> iter = customFieldRows.iterator();
            int i = 0;
            while (iter.hasNext() && i < ConfigProperty.reportMaxCustomFields) {
                Row nextField = iter.next();
                // Uniqueness is checked against names already accepted in this loop, before spaces
                // and hyphens are replaced.
                String fieldName = getCustomFieldName(nextField.getString(Field.NAME), customFields.values());
                // Spaces and hyphens become underscores, so "Cost Center" and "Cost-Center" both
                // become "Cost_Center".
                fieldName = fieldName.replaceAll(" ", "_");
                fieldName = fieldName.replaceAll("-", "_");
                // Fields are keyed by database id as a string. The parallel list keeps the read
                // order, which the Hashtable itself does not keep.
                customFields.put(String.valueOf(nextField.getId(Field.ID).getDatabaseId()), fieldName);
                orderedListOfFieldIds.add(String.valueOf(nextField.getId(Field.ID).getDatabaseId()));
                i++;
            }
            // If the account has no custom fields, the plain query below runs instead.
            if (customFields.size() > 0) {
                // The literal "CustomField" is the temporary column name given to the DAL. The
                // result is cast to DBRows so its columns can be renamed afterwards.
                DBRows rows = (DBRows) ReportingDAL.getReportBulkUsers(ctx, req, customFields, orderedListOfFieldIds, "CustomField");
                int numberOfBaseColumns = 5;
                // Five base columns come first, then one per custom field. With two fields the
                // array has seven names.
                String[] realColumnNames = new String[(customFields.size() + 5)];
                realColumnNames[0] = "principal-id";
                realColumnNames[1] = "login";
                realColumnNames[2] = "name";
                realColumnNames[3] = "email";
                realColumnNames[4] = "type";
                int counter3 = 5;
                // Custom column names are filled in the iteration order of the Hashtable's key
                // set.
                Iterator<String> cIter = customFields.keySet().iterator();
                while (cIter.hasNext()) {
                    String nextFieldId = cIter.next();
                    realColumnNames[counter3] = customFields.get(nextFieldId);
                    counter3++;
                }
                // Renaming happens on the returned rows before they are added, so clients see
                // field names in place of the temporary columns.
                rows.setColumnNames(realColumnNames);
                resp.add("report-bulk-users", "row", rows);
                return;
            }
            resp.add("report-bulk-users", "row", ReportingDAL.getReportBulkUsers(ctx, req));
        }
    }

    /**
     * Returns baseName, or baseName with the first free numeric suffix when the name is taken.
     * Example: with {"Dept"} taken, the loop does not run and "Dept_1" is returned; with {"Dept",
     * "Dept_1", "Region"} taken, "Dept_2" is returned.
     */
    private static String getCustomFieldName(String baseName, Collection<String> existingNames) {
        if (existingNames.contains(baseName)) {
            // Suffixes from 1 up to one less than the number of existing names are tried in order.
            for (int counter = 1; counter < existingNames.size(); counter++) {
                if (!existingNames.contains(baseName + "_" + counter)) {
                    return baseName + "_" + counter;
                }
            }
            // When every suffix in the loop is taken, the name count is used. For example, with
            // {"Dept", "Dept_1"}, suffix 1 is taken and "Dept_2" is returned.
            return baseName + "_" + existingNames.size();
        }
        return baseName;
    }

    /**
     * Action report-bulk-objects: bulk object listing, with VIEW_REPORT required on the context's
     * account.
     */
    private static class ReportBulkObjects extends ActionHandler {
        ReportBulkObjects() {
        }

        public String getName() {
            return "report-bulk-objects";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-bulk-objects", "row", ReportingDAL.getReportBulkObjects(ctx, req));
        }
    }

    /**
     * Action report-bulk-consolidated-transactions: bulk transaction listing, with the same
     * account-level check.
     */
    private static class ReportBulkConsolidatedTransactions extends ActionHandler {
        ReportBulkConsolidatedTransactions() {
        }

        public String getName() {
            return "report-bulk-consolidated-transactions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-bulk-consolidated-transactions", "row", ReportingDAL.getReportBulkConsolidatedTransactions(ctx, req));
        }
    }

    /**
     * Action report-bulk-slide-views: bulk slide view listing, with the same account-level check.
     */
    private static class ReportBulkSlideViews extends ActionHandler {
        ReportBulkSlideViews() {
        }

        public String getName() {
            return "report-bulk-slide-views";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-bulk-slide-views", "row", ReportingDAL.getReportBulkSlideViews(ctx, req));
        }
    }

    /**
     * Action report-bulk-questions: bulk question listing, with the same account-level check.
     */
    private static class ReportBulkQuestions extends ActionHandler {
        ReportBulkQuestions() {
        }

        public String getName() {
            return "report-bulk-questions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-bulk-questions", "row", ReportingDAL.getReportBulkQuestions(ctx, req));
        }
    }

    /**
     * Grants report access either through VIEW_REPORT on the sco, or, failing that, through
     * VIEW_REPORT on the owner of a given transcript that belongs to the same sco. Without a
     * transcript id, a NoAccess on the sco becomes Denied.
     */
    public static void checkTranscriptReportsPermission(Context ctx, Id scoId, Id transcriptId) throws Exception {
        try {
            // Only NoAccess triggers the fallback. Any other exception from the check propagates
            // unchanged.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, scoId);
        } catch (StatusException.NoAccess e) {
            // without rights on the sco, rights on the transcript owner are enough for that transcript
            if (transcriptId != null) {
                // Fetching the transcript fails with the fetch's own error when the id does not
                // exist, before any owner check.
                Row transcriptInfo = ctx.fetch(new Transcript(transcriptId));
                // The caller must be allowed to view reports about the transcript's principal; a
                // refusal here propagates as it is.
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, transcriptInfo.getId(Transcript.PRINCIPAL_ID));
                // Ties the transcript to the requested sco by database id. For example, a
                // transcript of sco 200 cannot open reports on sco 100, even when its owner is
                // visible.
                if (scoId.getDatabaseId() != transcriptInfo.getId(Transcript.SCO_ID).getDatabaseId()) {
                    throw new StatusException.NoAccess.Denied();
                }
                return;
            }
            // Without a transcript id, the original NoAccess is replaced by a Denied error.
            throw new StatusException.NoAccess.Denied();
        }
    }

    /**
     * Action report-meeting-servers: active meeting server data, requiring SYSTEM permission on
     * the caller's account.
     */
    private static class ReportMeetingServers extends ActionHandler {
        ReportMeetingServers() {
        }

        public String getName() {
            return "report-meeting-servers";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 2;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.SYSTEM, ctx.getAccount());
            Rows rows = ReportingDAL.getReportMeetingServers(ctx, req);
            // Output is "active-meetings" with "meeting" elements unless mode is
            // case-insensitively "csv", in which case the same rows go out as csv rows.
            if (!req.contains("mode") || !"csv".equalsIgnoreCase(req.getString("mode"))) {
                resp.add("active-meetings", "meeting", rows);
            } else {
                resp.add("csv", "row", rows);
            }
        }
    }

    /**
     * Action report-campaign-leads-count: lead counts per campaign, built by LeadsReport from the
     * context and request after a VIEW_REPORT check on sco-id.
     */
    private static class CampaignLeadsCount extends ActionHandler {
        CampaignLeadsCount() {
        }

        public String getName() {
            return "report-campaign-leads-count";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            LeadsReport leadsReport = new LeadsReport(ctx, req);
            Rows leadCampaignReport = leadsReport.GetLeadsByCampaignReport();
            resp.add("report-campaign-leads-count", leadCampaignReport);
        }
    }

    /**
     * Action report-qualified-leads-count: a single lead-count row from LeadsReport, after the
     * same sco permission check.
     */
    private static class QualifiedLeadsCount extends ActionHandler {
        QualifiedLeadsCount() {
        }

        public String getName() {
            return "report-qualified-leads-count";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            LeadsReport leadsReport = new LeadsReport(ctx, req);
            Row leadsCount = leadsReport.GetLeadsCount();
            resp.add("report-qualified-leads-count", leadsCount);
        }
    }

    /**
     * Action report-active-participants: count of current meeting participants for a sco.
     */
    private static class ReportActiveParticipants extends ActionHandler {
        ReportActiveParticipants() {
        }

        public String getName() {
            return "report-active-participants";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1;
        }

        public String getModuleId() {
            return "REPORT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco scoId = new Sco(req.getId(Sco.ID));
            // Only VIEW permission on the sco is required here, not VIEW_REPORT as in the other
            // report actions.
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            try {
                // Any exception from the count query is swallowed, so a failure leaves the
                // response without the report-active-participants element instead of returning an
                // error.
                resp.add("report-active-participants", TranscriptDAL.getNumberOfMeetingParticipants(ctx, Long.valueOf(scoId.getLong(Sco.ID))).getRow());
            } catch (Exception e) {
            }
        }
    }
}
