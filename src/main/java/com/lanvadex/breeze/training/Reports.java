/*
 * Registers a set of report actions with the ActionDispatcher framework and answers each one by
 * checking the caller's VIEW_REPORT permission on a SCO, a principal or an account, then adding
 * the ReportingDAL result to the response. Each nested handler gives its action name, update
 * value, access value and module id, and its execute method builds Sco, Principal or Id values
 * from the request. Several actions are aliases: they rewrite request parameters and forward
 * through ctx.dispatch to another handler defined here. The concurrent-learner handlers also check
 * a date range and a granularity, derive a bucket count from them and may add localized CSV header
 * rows.
 */
package com.lanvadex.breeze.training;

import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All fields are static and final, so the handlers share no mutable state; each call works only on
 * the Context, ActionRequest and ActionResponse it receives, and alias handlers change that same
 * request before forwarding it.
 */
public class Reports extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(Reports.class);
    /**
     * Thirty days, as the number of days the dashboard queries subtract from the current time.
     */
    private static final String THIRTY_DAYS = "30";

    // Each handler registers itself when constructed.
    static
    {
        // To add an action, write a nested handler class and construct it here. The three alias
        // handlers forward to report-training-enrollees, report-training-status and
        // report-my-training, which are also registered in this block.
        new ReportScoUserResponses();
        new ReportDashboardUserCourseStatus();
        new ReportDashboardUserCurriculumStatus();
        new ReportTrainingStatus();
        new ReportCurriculumStatus();
        new ReportMyTraining();
        new ReportUserTrainingsTaken();
        new ReportUserTrainingTranscripts();
        new ReportTrainingEnrollees();
        new ReportTrainingTranscripts();
        new ReportCourseTakers();
        new ReportCourseStatus();
        new ReportCourseEnrollees();
        new ReportMyCourses();
        new ReportMyCalendar();
        new ReportConcurrentLearner();
        new ReportDeinedConcurrentLearners();
        new GraphReportConcurrentLearners();
        new PeakCLAndNumberOfDeniedCL();
    }

    /**
     * Lets a caller see SCO user responses if they may view reports on either the SCO or the
     * principal named in the request.
     */
    private static class ReportScoUserResponses extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-sco-user-responses";
        }
        @Override
        public int getUpdate()
        {
            return 1;
        }
        @Override
        public long getAccess()
        {
            // The other handlers in this class return 1L here; this is the only one that returns
            // 4L.
            return 4L;
        }
        @Override
        public String getModuleId()
        {
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            Principal principal = new Principal(req);

            // The SCO is checked first. Only a NoAccess failure falls through to the principal
            // check, and if that check fails too, its exception reaches the caller. Any other
            // exception from the first check is not caught.
            try
            {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco.getId(Sco.ID));
            }
            catch(StatusException.NoAccess e)
            {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal.getId(Principal.ID));
            }

            // The DAL receives both the SCO and the principal, whichever one passed the permission
            // check.
            resp.add("report-sco-user-responses", "row", ReportingDAL.getReportScoUserResponses(ctx, req, sco, principal));
        }
    }
    /**
     * Dashboard view of user course status for one SCO, limited to the window that THIRTY_DAYS
     * gives.
     */
    private static class ReportDashboardUserCourseStatus extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-dashboard-user-course-status";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // The day count goes to the DAL as the string "30", not as a number.
            resp.add("report-dashboard-user-course-status", "row", ReportingDAL.getReportDashboardUserCourseStatus(ctx, sco, THIRTY_DAYS));
        }
    }
    /**
     * Works like the course-status dashboard handler but calls the curriculum query. It uses the
     * same permission check and the same thirty-day window.
     */
    private static class ReportDashboardUserCurriculumStatus extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-dashboard-user-curriculum-status";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-dashboard-user-curriculum-status", "row", ReportingDAL.getReportDashboardUserCurriculumStatus(ctx, sco, THIRTY_DAYS));
        }
    }
    /**
     * Adds a single status row for a SCO. If the DAL reports no data, it still adds a row, so
     * callers always get the element.
     */
    private static class ReportTrainingStatus extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-training-status";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            Row data;
            try
            {
                data = ReportingDAL.getReportTrainingStatus(ctx, sco, req);
            }
            catch(StatusException.NoData e)
            {
                data = Row.emptyRow();
            }
            String rowName = "report-training-status";
            // The report-course-status alias sets row-name so that this same handler answers under
            // that alias's element name.
            if(req.contains("row-name"))
                rowName = req.getString("row-name");
            resp.add(rowName, data);
        }
    }
    /**
     * Like ReportTrainingStatus, but for curricula: NoData becomes an empty row. The element name
     * is fixed, and the request is not passed to the DAL.
     */
    private static class ReportCurriculumStatus extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-curriculum-status";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            Row data;
            try
            {
                data = ReportingDAL.getReportCurriculumStatus(ctx, sco);
            }
            catch(StatusException.NoData e)
            {
                data = Row.emptyRow();
            }
            resp.add("report-curriculum-status", data);
        }
    }
    /**
     * Lists training for a principal. With no principal id in the request, it uses the current
     * user, and the permission check runs against whichever principal was chosen.
     */
    private static class ReportMyTraining extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-my-training";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Principal principal = null;

            // When Principal.ID is present, the principal comes from the request, so a caller can
            // ask for another user's training as long as they pass VIEW_REPORT on that principal.
            if(req.contains(Principal.ID))
            {
                principal = new Principal(req);
            }
            else
            {
                principal = new Principal(ctx.getUser());
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
            String rowsName = "report-my-training";
            String rowName = "row";
            // Callers, and the report-my-courses alias, may rename both the outer rows element and
            // the per-row element; by default these are report-my-training and row.
            if(req.contains("rows-name"))
                rowsName = req.getString("rows-name");
            if(req.contains("row-name"))
                rowName = req.getString("row-name");

            resp.add(rowsName, rowName, ReportingDAL.getReportMyTraining(ctx, principal, req));
        }
    }
    /**
     * Requires a principal in the request and does not fall back to the current user.
     */
    private static class ReportUserTrainingsTaken extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-user-trainings-taken";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Principal principal = new Principal(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
            resp.add("report-user-trainings-taken", "row", ReportingDAL.getReportUserTrainingsTaken(ctx, principal, req));
        }
    }
    /**
     * Returns training transcripts for a principal. A caller who cannot view reports on that
     * principal can still get them if the request names a SCO they may view.
     */
    private static class ReportUserTrainingTranscripts extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-user-training-transcripts";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Principal principal = new Principal(req);


            // The principal is checked first. A NoAccess failure is rethrown unchanged when no SCO
            // id was sent; otherwise the SCO check decides, and its own failure propagates.
            try
            {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
            }
            catch(StatusException.NoAccess e)
            {
                if (!req.contains(Sco.ID))
                    throw e;

                Sco sco = new Sco(req);
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco.getId(Sco.ID));
            }

            Rows rs = ReportingDAL.getReportUserTrainingTranscripts(ctx, principal, req);
            // When the DAL returns no rows, nothing at all is added to the response, so the
            // report-user-training-transcripts element is absent instead of empty.
            if (rs.rowCount() != 0) {
                // Writes Sco.TYPE into slot 13 of the first row's column-name array before the
                // rows are added. The DAL's column order therefore has to keep that position
                // meaningful.
                rs.iterator().next().columns()[13] = Sco.TYPE;
                resp.add("report-user-training-transcripts", "row", rs);
            }
        }
    }
    /**
     * Lists enrollees of a SCO. Its element names can be overridden the same way as in
     * ReportMyTraining, which the report-course-takers alias relies on.
     */
    private static class ReportTrainingEnrollees extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-training-enrollees";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            String rowsName = "report-training-enrollees";
            String rowName = "row";
            if(req.contains("rows-name"))
                rowsName = req.getString("rows-name");
            if(req.contains("row-name"))
                rowName = req.getString("row-name");
            resp.add(rowsName, rowName, ReportingDAL.getReportTrainingEnrollees(ctx, sco, req));
        }
    }
    /**
     * Same shape as ReportTrainingEnrollees, with the transcripts query: SCO permission first,
     * then optional overrides of rows-name and row-name.
     */
    private static class ReportTrainingTranscripts extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-training-transcripts";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            String rowsName = "report-training-transcripts";
            String rowName = "row";
            if(req.contains("rows-name"))
                rowsName = req.getString("rows-name");
            if(req.contains("row-name"))
                rowName = req.getString("row-name");
            resp.add(rowsName, rowName, ReportingDAL.getReportTrainingTranscripts(ctx, sco, req));
        }
    }
    /**
     * An alias with no permission check of its own; the forwarded report-training-enrollees
     * handler checks VIEW_REPORT on the SCO from the same request.
     */
    private static class ReportCourseTakers extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-course-takers";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Both names are overwritten, so any rows-name or row-name the caller sent is ignored
            // and the output always appears as report-quiz-takers with row elements.
            req.set("rows-name", "report-quiz-takers");
            req.set("row-name", "row");
            ctx.dispatch("report-training-enrollees", req, resp);
        }
    }
    /**
     * An alias for report-training-status that only changes the element name of the single row in
     * the response.
     */
    private static class ReportCourseStatus extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-course-status";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Because row-name is set before dispatch, the forwarded handler adds its row as
            // report-course-status instead of report-training-status.
            req.set("row-name", "report-course-status");
            ctx.dispatch("report-training-status", req, resp);
        }
    }
    /**
     * Adds the DAL result under one name with no per-row element name, unlike the list reports
     * around it.
     */
    private static class ReportCourseEnrollees extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-course-enrollees";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            resp.add("report-course-enrollees", ReportingDAL.getReportCourseEnrollees(ctx, sco));
        }
    }
    /**
     * Shows the current user's content courses by reusing report-my-training with fixed element
     * names and a content filter.
     */
    private static class ReportMyCourses extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-my-courses";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            req.set("rows-name", "my-courses");
            req.set("row-name", "course");
            // Sets principal-id to the current user's database id and filter-type to content
            // before forwarding; whatever the caller sent for these, or for the two element names,
            // is replaced.
            req.set("principal-id", String.valueOf(ctx.getUser().getDatabaseId()));
            req.set("filter-type", Sco.TYPE_CONTENT);
            ctx.dispatch("report-my-training", req, resp);
        }
    }
    /**
     * Follows the same pattern as ReportMyTraining: the principal comes from the request or is the
     * current user, with VIEW_REPORT checked on it and optional element-name overrides, but it
     * calls the calendar query.
     */
    private static class ReportMyCalendar extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-my-calendar";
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
            return "REPORT";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Principal principal = null;

            if(req.contains(Principal.ID))
            {
                principal = new Principal(req);
            }
            else
            {
                principal = new Principal(ctx.getUser());
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
            String rowsName = "report-my-calendar";
            String rowName = "row";
            
            if(req.contains("rows-name"))
                rowsName = req.getString("rows-name");
            if(req.contains("row-name"))
                rowName = req.getString("row-name");
            resp.add(rowsName, rowName, ReportingDAL.getReportMyCalendar(ctx, principal, req));
        }
    }
    /**
     * Builds a CSV of concurrent-learner figures for an account over date-begin to date-end,
     * grouped by month, week or day, with localized header rows when a language is known.
     */
    private static class ReportConcurrentLearner extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-concurrent-training-user";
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
            return "REPORT";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // All later work is tied to this account id, which the permission check requires the
            // caller to be allowed to report on.
            Id accountId = req.getId(Account.ID);

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, accountId);

            Date startDate = req.getDate("date-begin");
            Date endDate = req.getDate("date-end");

            // Equal dates are allowed and give a bucket count of zero; only a start after the end
            // is rejected.
            if (startDate.after(endDate))
            {
                throw new StatusException.Invalid.ValueGreaterThanOrEqual(String.valueOf(startDate), 2, String.valueOf(endDate));
            }

            String granuality = req.getString("granularity");
            // The check is exact and case-sensitive, so Month or DAY is rejected even though the
            // equalsIgnoreCase branches below would accept them.
            if (!granuality.equals("month") && !granuality.equals("week") && !granuality.equals("day"))
            {
                throw new StatusException.Invalid.IllegalValue("granuality", 0);
            }

            int maxrecursion = 0;
            final int milisInDay = 1000*60*60*24;

            // The span in whole days is rounded up. For example, 1 Jan 00:00 to 15 Mar 00:00 in a
            // non-leap year is 73 days, and 36 hours gives ceil(1.5) = 2. Computing in double
            // avoids long integer division cutting off part-days.
            int maxDaysRecursion = (int) Math.ceil((endDate.getTime() - startDate.getTime()) / (double) milisInDay);

            if ("month".equalsIgnoreCase(granuality))
            {
                // A month is counted as 28 days. For the 73-day span that gives ceil(2.61) = 3
                // month buckets, week gives ceil(10.43) = 11, and day stays 73.
                maxrecursion = (int)Math.ceil(maxDaysRecursion/28.0);
            }
            else if ("week".equalsIgnoreCase(granuality))
            {
                maxrecursion = (int)Math.ceil(maxDaysRecursion/7.0);
            }
            else if ("day".equalsIgnoreCase(granuality))
            {
                maxrecursion = maxDaysRecursion;
            }

            List<Row> csvHeaders = new ArrayList<>();
            String lang = ctx.getLanguage();
            // Headers are added only when the context has a language. Without one, the response
            // has only the csv rows.
            if (lang != null)
            {
                // date headers carry the time zone offset of the context
                String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());

                Row fromDateHeader = Row.emptyRow();
                fromDateHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-date-start-header", false) + timeZoneOffsetString);
                csvHeaders.add(fromDateHeader);

                Row toDateHeader = Row.emptyRow();
                toDateHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-date-end-header", false) + timeZoneOffsetString);
                csvHeaders.add(toDateHeader);

                Row peakConcurrentLearnersHeader = Row.emptyRow();
                peakConcurrentLearnersHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-peak-concurrent-learners-header", false));
                csvHeaders.add(peakConcurrentLearnersHeader);

                Row usersDeniedHeader = Row.emptyRow();
                usersDeniedHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-users-denied-header", false));
                csvHeaders.add(usersDeniedHeader);

                resp.add("csv-headers", "header", Rows.getRows(csvHeaders));
            }

            // The DAL receives the validated granularity together with the bucket count derived
            // from it, so the two always agree.
            resp.add("csv", "row", ReportingDAL.getReportConcurrentLearner(ctx, startDate, endDate, granuality, maxrecursion, accountId));
        }
    }

    /**
     * Builds a CSV of users denied as concurrent learners for an account between date-begin and
     * date-end. It has no granularity, and its six localized header rows are in the order the
     * columns appear.
     */
    private static class ReportDeinedConcurrentLearners extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "report-concurrent-training-user-denied";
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
            return "REPORT";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id accountId = req.getId(Account.ID);

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, accountId);

            Date startDate = req.getDate("date-begin");
            Date endDate = req.getDate("date-end");

            if (startDate.after(endDate))
            {
                throw new StatusException.Invalid.ValueGreaterThanOrEqual(String.valueOf(startDate), 2, String.valueOf(endDate));
            }

            List<Row> csvHeaders = new ArrayList<>();
            String lang = ctx.getLanguage();
            // As in the other CSV handler, a missing language means no csv-headers element. Only
            // the date-denied header gets the time zone offset.
            if (lang != null)
            {
                Row principalIdHeader = Row.emptyRow();
                principalIdHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-principal-id-header", false));
                csvHeaders.add(principalIdHeader);

                Row loginHeader = Row.emptyRow();
                loginHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-login-header", false));
                csvHeaders.add(loginHeader);

                Row nameHeader = Row.emptyRow();
                nameHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-name-header", false));
                csvHeaders.add(nameHeader);

                Row courseNameHeader = Row.emptyRow();
                courseNameHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-course-name-header", false));
                csvHeaders.add(courseNameHeader);

                Row scoIdHeader = Row.emptyRow();
                scoIdHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-course-sco-id-header", false));
                csvHeaders.add(scoIdHeader);


                // date header carries the time zone offset of the context
                String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());
                Row dateDeniedHeader = Row.emptyRow();
                dateDeniedHeader.set("header", (String)LocalizedMessages.getMessage(lang, "csv-date-denied-header", false) + timeZoneOffsetString);
                csvHeaders.add(dateDeniedHeader);

                resp.add("csv-headers", "header", Rows.getRows(csvHeaders));
            }

            // The date range and the account id are the only filters passed to the denied-users
            // query.
            resp.add("csv", "row", ReportingDAL.getReportForUsersDenied(ctx, startDate, endDate, accountId));
        }
    }

    /**
     * Returns peak concurrent learners per bucket for graphing. It uses the same range,
     * granularity and bucket-count rules as ReportConcurrentLearner but adds no CSV headers.
     */
    private static class GraphReportConcurrentLearners extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "concurrent-training-user-graph";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id accountId = req.getId(Account.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, accountId);

            // This handler reads start-date and end-date, unlike the other range reports here,
            // which read date-begin and date-end.
            Date startDate = req.getDate("start-date");
            Date endDate = req.getDate("end-date");
            if (startDate.after(endDate))
            {
                throw new StatusException.Invalid.ValueGreaterThanOrEqual(String.valueOf(startDate), 2, String.valueOf(endDate));
            }

            String granuality = req.getString("granularity");

            if (!granuality.equals("month") && !granuality.equals("week") && !granuality.equals("day"))
            {
                throw new StatusException.Invalid.IllegalValue("granuality", 0);
            }
            //determine the max recursion for this time period
            int maxrecursion = 0;
            final int milisInDay = 1000*60*60*24;
            int maxDaysRecursion = (int) Math.ceil((endDate.getTime() - startDate.getTime()) / (double) milisInDay);

            if ("month".equalsIgnoreCase(granuality))
            {
                maxrecursion = (int)Math.ceil(maxDaysRecursion/28.0);
            }
            else if ("week".equalsIgnoreCase(granuality))
            {
                maxrecursion = (int)Math.ceil(maxDaysRecursion/7.0);
            }
            else if ("day".equalsIgnoreCase(granuality))
            {
                maxrecursion = maxDaysRecursion;
            }

            resp.add("concurrent-training-user-graph", "row", ReportingDAL.getPeakConcurrentLearnersForGraph(ctx, startDate, endDate, granuality, maxrecursion, accountId));
        }
    }

    /**
     * Returns the peak concurrent learners for an account, over the requested range or, by
     * default, over the last six months.
     */
    private static class PeakCLAndNumberOfDeniedCL extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "peak-concurrent-learners";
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
            // This is the only handler here that reports the TRAINING module instead of REPORT.
            return "TRAINING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Date startDate = null;
            Date endDate = null;
            Id accountId = req.getId(Account.ID);

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, accountId);

            // Both bounds must be present to be used. If only one is sent, it is ignored and the
            // default range applies.
            if (req.contains("date-begin") && req.contains("date-end"))
            {
                startDate = req.getDate("date-begin");
                endDate = req.getDate("date-end");

                if (startDate.after(endDate))
                {
                    throw new StatusException.Invalid.ValueGreaterThanOrEqual(String.valueOf(startDate), 2, String.valueOf(endDate));
                }
            }
            else
            {
                // default range: the last six months up to the current quarter hour
                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance uses the JVM default time zone, so the minute rounded below
                // is read in that zone, not in the context's time zone.
                calendar.setTime(ctx.getDate());

                int unroundedMinutes = calendar.get(Calendar.MINUTE);
                // The integer division truncates before Math.round sees the value, so minutes
                // round down: 52 gives 52/15 = 3, then 45. Seconds and milliseconds from
                // ctx.getDate() are left as they are.
                int roundedMinutes = Math.round(unroundedMinutes/15)*15;

                calendar.set(Calendar.MINUTE, roundedMinutes);
                endDate = calendar.getTime();
                // Going back six months reuses the rounded time. If the target month is shorter,
                // Calendar pins the day, so 31 Aug becomes 28 or 29 Feb.
                calendar.add(Calendar.MONTH, -6);
                startDate = calendar.getTime();
            }

            // Both paths, explicit and default, reach this point with startDate no later than
            // endDate.
            resp.add("peak-concurrent-learners", "row", ReportingDAL.getPeakConcurrentLearner(ctx, startDate, endDate, accountId));
        }
    }
}
