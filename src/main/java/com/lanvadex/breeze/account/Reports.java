/*
 * Defines a set of report actions. Each is a private nested ActionHandler with a fixed action
 * name, the module "REPORT", and fixed update and access values. Its execute method checks a
 * feature gate or permission, reads request parameters, calls a data-access query and adds the
 * result to the response under a named key. The handlers named "report-dw-query-*" read their
 * "start" and "end" dates straight from the request, and several of them answer Denied when the
 * reporting-disabled configuration property is the string "true". The "report-account-usage"
 * handler sits in front of those handlers. It checks analytic-report permission, clamps the date
 * window and split period, writes the normalized values back into the request, and then dispatches
 * on the "report-type" parameter through the context. TimeUnit turns the "time-unit" parameter
 * into the enum that the seminar-license queries take.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Sco;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves only as a holder whose static initializer builds each nested handler; no handler has
 * fields, so nothing is carried from one request to the next.
 */
public class Reports extends ActionDispatcher {
	/**
	 * Used only by report-learners-quota-for-account, to note that it fell back to the context
	 * account.
	 */
	private final static Logger logger = LogManager.getLogger(Reports.class);

    // These are loaders only, do not create instances.
    public Reports() {}

    static {
        // Runs once, when the class is initialized. Each handler is built and dropped at once, so
        // whatever makes it reachable by its action name happens inside ActionHandler
        // construction. A new handler class has to be added to this list to be constructed by this
        // class.
        new ReportMeetingConcurrentUsers();
        new ReportQuotas();
        new ReportLearnersQuota();
        new ReportLearnersQuotaForAccount();
        new ReportBurstPackQuota();
        new ReportActiveMeetings();
        new ReportActiveMeetingOwners();
        new ReportActiveMeetingPresenters();
        new ReportAccountOverageMeetingMinutes();
        new ReportMeetingMinutes();
        new ReportActiveHost();
        new ReportParticipantsDistributionSlab();
        new ReportPeakConcurrentParticipants();
        new ReportRejectCount();
        new ReportAverageMeetingMinutes();
        new ReportAccountUsageSeminarActiveHosts();
        new ReportSeminarLicensePeakConcurrentParticipants();
        new ReportSeminarLicenseUsageCount();
        new ReportTrainingsTaken();
        new ReportNewTrainings();
        // Built last; the action names it dispatches to are those returned by getName of the
        // handlers constructed above.
        new AccountUsageReports(); 
    }
    
    /**
     * Period granularity for the seminar-license queries. toString and valueOfCustom are inverses:
     * WEEKLY prints as "weekly", and "weekly" or "Weekly" parse back to WEEKLY because the input
     * is upper-cased first.
     */
    public enum TimeUnit {
        WEEKLY, MONTHLY;
        public String toString() {
            // Lower-cases the constant name and turns underscores into hyphens, so a constant
            // named A_B would print as "a-b".
            return super.toString().toLowerCase().replace('_', '-');
        }
        public static TimeUnit valueOfCustom(String customName) {
            // Reverses toString. A name matching no constant makes valueOf throw
            // IllegalArgumentException, and a null name throws NullPointerException before valueOf
            // is reached.
            return TimeUnit.valueOf(customName.toUpperCase().replace('-', '_'));
        }
    }

    private static class ReportMeetingConcurrentUsers extends ActionHandler {

        @Override public String getName() { return "report-meeting-concurrent-users"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Falls back to the caller's own account when no account id is sent; the permission
            // check below runs on whichever account was chosen.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            Account account = new Account(accountId);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);

            // The report length defaults to 30 when "length" is absent and is passed to the
            // transcript query unchanged, with no range check here.
            long reportLength = req.contains("length") ? req.getLong("length") : 30;

            // A NoData status from the query is swallowed, so an account without transcript data
            // gets a successful response with no "report-meeting-concurrent-users" entry instead
            // of an error.
            try {
                Row maxUsers = TranscriptDAL.getMaxUsersForAccount(ctx, account.getId(Account.ID), reportLength);
                resp.add("report-meeting-concurrent-users", maxUsers);
            } catch (StatusException.NoData e) {
                // do nothing
            }
            return;
        }
    }

    private static class ReportQuotas extends ActionHandler {

        @Override public String getName() { return "report-quotas"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Accepts an ACL id so the caller can target another principal; without one, the
            // context account is used.
            Id aclId = req.contains(Acl.ID) ? req.getId(Acl.ID) : ctx.getAccount();
            // If VIEW_REPORT is refused on the target, a limited admin gets a second path. Only
            // plain VIEW on their own context account is then checked, and when that passes, the
            // quota report for the requested aclId is still produced. Any other caller gets the
            // original exception rethrown unchanged.
            try {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, aclId);
            } catch (Exception e) {
                // Test subtenant admins
                if (!ctx.isLimitedAdmin()) {
                    throw e;
                }
                ctx.checkPermissions(Context.Perm.VIEW, ctx.getAccount());
            }
            // The whole request is passed to the query, so any further filters it uses come from
            // request parameters, not from this handler.
            resp.add("report-quotas", "quota",
                     AccountDAL.getAccountQuotaReport(ctx, req, aclId));

        }
    }

    private static class ReportLearnersQuota extends ActionHandler {

        @Override public String getName() { return "report-learners-quota"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Always checks and reports on the context account; the request cannot name another
            // account here.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-learners-quota", "row",
                     AccountDAL.getAccountLearnersQuota(ctx));
        }
    }


    private static class ReportLearnersQuotaForAccount extends ActionHandler {

        @Override public String getName() { return "report-learners-quota-for-account"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 2L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
        	  // Same report as report-learners-quota, but the target account may come from the
        	  // request, with the context account as fallback.
        	  Id reqAccountId = null;
        	  if (!req.contains(Account.ID)) { 
        		  logger.info("Account id for report-learners-quota-for-account API wasn't supplied. Using account id from Context.");
        		  reqAccountId = ctx.getAccount();   
        	  }else{
        		  reqAccountId = req.getId(Account.ID);
        	  }
        	
            // Permission is checked on the chosen account, not the caller's, and the result goes
            // under the same "report-learners-quota" key, so clients can read both actions alike.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, reqAccountId);
            resp.add("report-learners-quota", "row",
                     AccountDAL.getAccountLearnersQuota(ctx, reqAccountId));
        }
    }

    private static class ReportBurstPackQuota extends ActionHandler {

        @Override public String getName() { return "report-burst-pack-quota"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Like report-learners-quota, this is bound to the context account regardless of
            // request parameters.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            resp.add("report-burst-pack-quota", "row",
                     AccountDAL.getAccountBurstPackQuota(ctx));
        }
    }

    private static class ReportActiveMeetings extends ActionHandler {

        @Override public String getName() { return "report-active-meetings"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            Account account = new Account(accountId);

            // When a sco id is sent, the Sco is built from the whole request and both the
            // permission target and the query are narrowed to it; otherwise null is passed and the
            // check falls on the account.
            Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
            // Requires plain VIEW, whereas report-active-meeting-presenters requires VIEW_REPORT
            // for the same choice of target.
            ctx.checkPermissions(Context.Perm.VIEW, sco == null ? account : sco);

            resp.add("report-active-meetings", "sco",
                     AccountDAL.getAccountActiveMeetings(ctx, accountId, sco, req));
        }
    }

    private static class ReportActiveMeetingOwners extends ActionHandler {

        @Override public String getName() { return "report-active-meeting-owners"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Ignores any account id in the request and always reports on the context account.
            Account account = new Account(ctx.getAccount());
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);

            resp.add("report-active-meeting-owners", "sco",
                     AccountDAL.getAccountActiveMeetingsOwners(ctx, account.getId(Account.ID)));
        }
    }

    private static class ReportActiveMeetingPresenters extends ActionHandler {

        @Override public String getName() { return "report-active-meeting-presenters"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            Account account = new Account(accountId);

            Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
            // A sco id, if present, replaces the account as the permission target and is also
            // passed to the query alongside the account id.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? account : sco);

            resp.add("report-active-meeting-presenters", "sco",
                     AccountDAL.getAccountActiveMeetingPresenters(ctx, account.getId(Account.ID), sco));
        }
    }

    private static class ReportAccountOverageMeetingMinutes extends ActionHandler {

        @Override public String getName() { return "report-account-overage-meeting-minutes"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 2L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            // Permission is checked on the context account, while the query receives the full
            // request and reads its own parameters from it.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

            resp.add("report-account-overage-meeting-minutes", "account",
                     AccountDAL.getAccountOverageMeetingMinutesUsed(ctx, req));
        }
    }

    private static class ReportMeetingMinutes extends ActionHandler {

        @Override public String getName() { return "report-meeting-minutes"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 2L; }
        @Override public String getModuleId() { return "REPORT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

            // Built the same way as the overage report: permission on the context account, then
            // the full request goes to the query.
            Rows minutesUsed = AccountDAL.getAccountMeetingMinutesUsed(ctx, req);
            resp.add("report-meeting-minutes", "row", minutesUsed);
        }
    }

    private static class ReportActiveHost extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-active-meeting-host-counts";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The gate is an exact, case-sensitive string comparison, so only the value "true"
            // turns this handler off.
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }
            // Every parameter is read with no default, so each must be present and readable. When
            // this handler is reached through report-account-usage, "start", "end" and
            // "split-period" have already been normalized and set, with -1 as the split period if
            // none was sent.
            Id accountId = req.getId("account-id");
            Date startDate = req.getDate("start");
            Date endDate = req.getDate("end");
            long splitPeriod = req.getLong("split-period");

            // The response key is taken from getName, so it always matches the action name.
            Rows rows = AccountDAL.getActiveHostList(ctx, accountId, startDate, endDate, splitPeriod);
            resp.add(getName(), "row", rows);

        }
    }
      
    private static class ReportParticipantsDistributionSlab extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-participant-distribution-slab";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }

            Id accountId = req.getId("account-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");

            // Runs the slab query twice over the same window: first for the requested account,
            // then with a null account id. The two results go under separate "account" and
            // "hosted" keys.
            Rows rows = AccountDAL.getParticipantDistributionSlabs(ctx, accountId, begin, end);
            resp.add("report-dw-query-account-participant-distribution-slab", "row", rows);

            rows = AccountDAL.getParticipantDistributionSlabs(ctx, null, begin, end);
            resp.add("report-dw-query-hosted-participant-distribution-slab", "row", rows);
        }
    }
    
    private static class ReportPeakConcurrentParticipants extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-peak-concurrent-participants";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }

            Id accountId = req.getId("account-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");
            long splitPeriod = req.getLong("split-period");

            // Two series are computed over the same window and split period, and each is added
            // under its own key.
            Rows rows = AccountDAL.getMeetingPeakConcurrentParticipants(ctx, accountId, begin, end, splitPeriod);
            resp.add("report-dw-duery-peak-concurrent-participants", "row", rows);
            
            Rows hostedRows = AccountDAL.getMeetingPeakConcurrentParticipantsHostedTrend(ctx, accountId, begin, end, splitPeriod);
            resp.add("report-dw-duery-peak-concurrent-participants-hosted-trend", "row", hostedRows);
        }
    }
    
    private static class ReportRejectCount extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-reject-count";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        	if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
        		throw new StatusException.NoAccess.Denied();
        	}

            Id accountId = req.getId("account-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");
            long splitPeriod = req.getLong("split-period");
            
            // The rows are added under the action's own name; the window has no checks here beyond
            // what the caller set.
            Rows rows = AccountDAL.getRejectCount(ctx, accountId, begin, end, splitPeriod);
            resp.add("report-dw-query-reject-count", "row", rows);
        	
		}
    }
    
    
    private static class ReportAverageMeetingMinutes extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-average-meeting-minutes";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }

            Id accountId = req.getId(Account.ID);
            // The hosted-trend flag is optional and defaults to false; when sent, it is read as a
            // boolean.
            Boolean needHostedTrend = false;
            if (req.contains("hosted-trend")) {
                needHostedTrend = req.getBoolean("hosted-trend");
            }
            long splitPeriod = req.getLong("split-period");
            Date startDate = req.getDate("start");
            Date curDate = new Date();
            Date endDate = null;
            // "end" is optional. If reading it throws a StatusException, the current time is used,
            // and a later end is capped at now. For example, an end a week ahead becomes now, and
            // then a start after now fails the check below.
            try {
                endDate = req.getDate("end");
                endDate = endDate.after(curDate) ? curDate : endDate;
            } catch (StatusException e) {
                endDate = curDate;
            }

            // An inverted window is answered with NotSupported rather than an empty result.
            if (startDate.after(endDate)) {
                throw new StatusException.NotSupported();
            }

            Rows rows = AccountDAL.getAverageMeetingMiutes(ctx, accountId, startDate, endDate, splitPeriod, needHostedTrend);
            resp.add("report-dw-query-average-meeting-minutes", "row", rows);
        }
    }

    private static class ReportAccountUsageSeminarActiveHosts extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-seminar-active-hosts";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }

            Id accountId = req.getId(Account.ID);
            long splitPeriod = req.getLong("split-period");

            // The seminar license id is optional; null is passed to the query when it is absent.
            Id seminarLicenseId;
            if (req.contains("seminar-license-id")) {
                seminarLicenseId = req.getId("seminar-license-id");
            } else {
                seminarLicenseId = null;
            }
            Date startDate = req.getDate("start");
            Date curDate = new Date();
            Date endDate = null;
            try {
                endDate = req.getDate("end");
                endDate = endDate.after(curDate) ? curDate : endDate;
            } catch (StatusException e) {
                endDate = curDate;
            }

            // Same window rule as the average-minutes report: end is capped at now, and a start
            // after the end is rejected.
            if (startDate.after(endDate)) {
                throw new StatusException.NotSupported();
            }
            Rows rows = AccountDAL.getSeminarActiveHosts(ctx, accountId, seminarLicenseId, startDate, endDate, splitPeriod);
            resp.add("report-dw-query-seminar-active-hosts", "row", rows);
        }
    }

    private static class ReportSeminarLicensePeakConcurrentParticipants extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-seminar-license-peak-concurrent-participants";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
            // No feature gate and no window clamping here. "time-unit" is parsed twice, once per
            // query, and an unknown value throws from valueOfCustom before anything is added to
            // the response.
            Id seminarLicense = req.getId("seminar-license-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");

            // and get peak concurrent participant counts
            Rows rows = AccountDAL.getSeminarLicensePeakConcurrentParticipants(ctx, seminarLicense, begin, end,
               TimeUnit.valueOfCustom(req.getString("time-unit")));
            resp.add(getName(), "row", rows);

            // The hosted-trend query takes no license id, only the window and unit, and its rows
            // go under the action name plus "-hosted-trend".
            Rows hostedRows = AccountDAL.getSeminarLicensePeakConcurrentParticipantsHostedTrend(ctx, begin, end,
                    TimeUnit.valueOfCustom(req.getString("time-unit")));
            resp.add(getName() + "-hosted-trend", "row", hostedRows);
        }
    }

    private static class ReportSeminarLicenseUsageCount extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-seminar-license-usage-count";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 2L;
        }
        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
            // Same shape as the peak-participants report: a per-license series, then a
            // hosted-trend series over the same window.
            Id seminarLicense = req.getId("seminar-license-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");

            //and get the number of seminar licenses used during the time period begin > timestamp < end
            Rows rows = AccountDAL.getSeminarLicenseUsageCount(ctx, seminarLicense, begin, end,
               TimeUnit.valueOfCustom(req.getString("time-unit")));
            resp.add(getName(), "row", rows);

            Rows hostedRows = AccountDAL.getSeminarLicenseUsageCountHostedTrend(ctx, begin, end,
                    TimeUnit.valueOfCustom(req.getString("time-unit")));
            resp.add(getName() + "-hosted-trend", "row", hostedRows);
        }
    }

    private static class ReportTrainingsTaken extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-trainings-taken";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }

            // Reads all four parameters with no defaults after the gate; the window is used as
            // given.
            Id accountId = req.getId("account-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");
            long splitPeriod = req.getLong("split-period");
            Rows rows = AccountDAL.getTrainingsTaken(ctx, accountId, begin, end, splitPeriod);
            resp.add("report-dw-query-trainings-taken", "row", rows);
        }
    }
    private static class ReportNewTrainings extends ActionHandler {
        @Override
        public String getName() {
            return "report-dw-query-new-trainings";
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
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }
            // Same parameter contract as report-dw-query-trainings-taken, with a different query
            // and response key.
            Id accountId = req.getId("account-id");
            Date begin = req.getDate("start");
            Date end = req.getDate("end");
            long splitPeriod = req.getLong("split-period");

            Rows rows = AccountDAL.getNewTrainings(ctx, accountId, begin, end, splitPeriod);
            resp.add("report-dw-query-new-trainings", "row", rows);
            }
    }
    
    private static class AccountUsageReports extends ActionHandler {
        @Override
        public String getName() {
            return "report-account-usage";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 2L;
        }
        @Override
        public String getModuleId() {
            return "REPORT";
        }

        /**
         * Validates and normalizes a usage-report request, then forwards it. Permission comes
         * first, then the optional seminar window, then the split period, then per-type license
         * checks. The request object itself carries the normalized "start", "end" and
         * "split-period" into the dispatched handler.
         */
        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            // The account id is required here; there is no fallback to the context account.
            Id accountId = req.getId(Account.ID);
            Account account = new Account(accountId);
            /* in order to check the domain access for the admin */
            account = new Account(ctx.fetch(account));

            // Checked on the fetched account, so the check sees the stored row rather than a row
            // holding only the id.
            ctx.checkPermissions(Context.Perm.VIEW_ANALYTIC_REPORT, account);

            // With a seminar license id, the window defaults to the license's own begin and end
            // dates, and request values override those defaults before clamping.
            if (req.contains("seminar-license-id")) {
                Id seminarLicense = req.getId("seminar-license-id");
                /* get seminar details to check the begin and end dates. */
                Row seminarLicenseInfo = new Sco(seminarLicense);
                // Replaces the id-only row with the stored one, which supplies DATE_BEGIN,
                // DATE_END and DATE_CREATED.
                seminarLicenseInfo = ctx.fetch(seminarLicenseInfo);

                Date begin = seminarLicenseInfo.getDate(Sco.DATE_BEGIN);
                if (req.contains("start")) {
                    begin = req.getDate("start");
                }
                Date end = seminarLicenseInfo.getDate(Sco.DATE_END);
                if (req.contains("end")) {
                    end = req.getDate("end");
                }

                //validate input date with seminar start(with some buffer) and end date.
                begin = begin.before(seminarLicenseInfo.getDate(Sco.DATE_BEGIN)) ?
                        DateUtils.truncate(seminarLicenseInfo.getDate(Sco.DATE_CREATED), Calendar.DATE) : begin;
                // The line above moves any begin earlier than the seminar's begin to midnight of
                // the seminar's creation day; for example, a creation at 14:30 gives 00:00 that
                // day. End is capped at the seminar's end here and at the current time below.
                end = end.after(seminarLicenseInfo.getDate(Sco.DATE_END)) ?
                        seminarLicenseInfo.getDate(Sco.DATE_END) : end;

                Date curDate = new Date();
                end = end.after(curDate) ? curDate : end;

                // Writing back into the request is how the clamped window reaches the dispatched
                // handler, which reads "start" and "end" itself.
                req.set("start", begin);
                req.set("end", end);
            }

            // Defaults to -1 when absent. A value that is sent must be positive, so 0 or -3 is
            // rejected with NotSupported.
            long splitPeriod = -1;
            if (req.contains("split-period")) {
                splitPeriod = req.getLong("split-period");
                if (splitPeriod <= 0) {
                    throw new StatusException.NotSupported();
                }
            }
            // Always set, so downstream handlers that call getLong("split-period") find a value
            // even when the caller sent none.
            req.set("split-period", splitPeriod);

            // "report-type" is compared case-insensitively against each action name in turn; the
            // first match decides the branch.
            if (req.getString("report-type").equalsIgnoreCase("report-dw-query-reject-count") ||
                req.getString("report-type").equalsIgnoreCase("report-dw-query-peak-concurrent-participants")) {
                // These two reports apply only to accounts whose meeting license type is
                // "concurrent-attendee"; any other type is NotSupported.
                Row row = AccountDAL.getAccountMeetingLicenseType(ctx, accountId);
                if (!"concurrent-attendee".equalsIgnoreCase(row.getString(AclField.VALUE))) {
                    throw new StatusException.NotSupported();
                }

                //if quota details are not found, or if the end date is before the current date.
                Row licenseDetails = ACLDAL.getQuotaDetailsForConcurrentMeetingParticipants(ctx, accountId);
                // A concurrent-participant quota whose end date is already past makes these
                // reports NotSupported.
                if (licenseDetails.getDate(AclQuota.DATE_END).before(new Date())) {
                    throw new StatusException.NotSupported();
                }

                Date startDate;
                try {
                    // Start is raised to the quota's begin date if earlier, and the quota begin is
                    // used when "start" cannot be read.
                    Date reqStartDate = req.getDate("start");
                    startDate = reqStartDate.before(
                            licenseDetails.getDate(AclQuota.DATE_BEGIN))
                            ? licenseDetails.getDate(AclQuota.DATE_BEGIN) : reqStartDate;
                } catch (StatusException e) {
                    startDate = licenseDetails.getDate(AclQuota.DATE_BEGIN);
                }

                Date endDate = null;
                try {
                    endDate = req.getDate("end");
                    Date curDate = new Date();
                    endDate = endDate.after(curDate) ? curDate : endDate;
                } catch (StatusException e) {
                    endDate = new Date();
                }
                // End is capped first at now, then at the account's expiry date. For example: the
                // quota began 30 days ago and the request asks for 60 days ago, so start becomes
                // 30 days ago. If the account expired 40 days ago, end becomes 40 days ago, which
                // is before start, so the check below throws.
                Date expiryDate = account.getDate(Account.DATE_EXPIRED);
                endDate = endDate.after(expiryDate) ?  expiryDate : endDate;

                // Unlike the other branches, an empty window here is answered with NoData rather
                // than NotSupported.
                if (startDate.after(endDate)) {
                    throw new StatusException.NoData();
                }

                req.set("start", startDate);
                req.set("end", endDate);

                // Re-tests the type to pick which of the two concurrent-attendee reports to run
                // with the clamped window.
                if (req.getString("report-type").equalsIgnoreCase("report-dw-query-reject-count")) {
                    ctx.dispatch("report-dw-query-reject-count", req, resp);
                } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-peak-concurrent-participants")) {
                    ctx.dispatch("report-dw-query-peak-concurrent-participants", req, resp);
                }
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-average-meeting-minutes")) {
                ctx.dispatch("report-dw-query-average-meeting-minutes", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-active-meeting-host-counts")) {
                // Active-host counts need a "named-organizer" license type; compareToIgnoreCase
                // returning non-zero means any other type.
                Row row = AccountDAL.getAccountMeetingLicenseType(ctx, accountId);
                if ("named-organizer".compareToIgnoreCase(row.getString(AclField.VALUE)) != 0) {
                    throw new StatusException.NotSupported();
                }
                Date startDate;
                try {
                    startDate = req.getDate("start");
                } catch (StatusException e) {
                    // Without a readable "start", the window begins at the account's creation
                    // date.
                    startDate = account.getDate(Account.DATE_CREATED);
                }
                Date curDate = new Date();
                Date endDate = null;
                try {
                    endDate = req.getDate("end");
                    endDate = endDate.after(curDate) ? curDate : endDate;
                } catch (StatusException e) {
                    endDate = curDate;
                }

                // After end is capped at now, a start in the future fails here with NotSupported.
                if (startDate.after(endDate)) {
                    throw new StatusException.NotSupported();
                }

                req.set("start", startDate);
                req.set("end", endDate);

                ctx.dispatch("report-dw-query-active-meeting-host-counts", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-seminar-active-hosts")) {
                //if no seminar licenses are present, this is a invalid request
                if (0 == AccountDAL.getSeminarLicensesInAccount(ctx, accountId).getLong("count")) {
                    throw new StatusException.NotSupported();
                }
                // Reached only when the account holds at least one seminar license. The window is
                // the one sent, or the one clamped above if a seminar license id was given.
                ctx.dispatch("report-dw-query-seminar-active-hosts", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-seminar-license-peak-concurrent-participants")) {
                // This handler and the usage-count one require "seminar-license-id", so their
                // window always went through the seminar clamping above.
                ctx.dispatch("report-dw-query-seminar-license-peak-concurrent-participants", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-seminar-license-usage-count")) {
                ctx.dispatch("report-dw-query-seminar-license-usage-count", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-participant-distribution-slab")) {
                // No license checks for the remaining types; their handlers read "start" and "end"
                // as sent, or as clamped above when a seminar license id was given.
                ctx.dispatch("report-dw-query-participant-distribution-slab", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-new-trainings")) {
                ctx.dispatch("report-dw-query-new-trainings", req, resp);
            } else if (req.getString("report-type").equalsIgnoreCase("report-dw-query-trainings-taken")) {
                ctx.dispatch("report-dw-query-trainings-taken", req, resp);
            } else {
                // Any other report type, compared case-insensitively, is answered with
                // NotSupported.
                throw new StatusException.NotSupported();
            }
        }
    }
}
