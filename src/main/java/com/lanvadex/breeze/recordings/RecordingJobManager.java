/*
 * Serves the recording-conversion actions that turn an archived recording into an MP4 through an
 * encoder service. Each inner handler reads request parameters, calls a static method of this
 * class and adds the result rows to the response. The static methods check permissions through the
 * Context, then read and write through RecordingJobDAL, ScoDAL and ctx.fetch/update.
 * scheduleRecordingJob debits quota minutes, creates an MP4 placeholder SCO, grants the account's
 * proxy viewer view rights and stores an encoder parameter string on a new job.
 * get-next-queued-job hands jobs out, update-recording-job-status and register-recording move them
 * through their states, and completion redeploys the asset and revokes the proxy's rights.
 * Cancelling a job, or an ERROR report, credits the debited minutes back.
 */
package com.lanvadex.breeze.recordings;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.RecordingJobDAL;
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
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.EncoderError;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.User;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The static methods hold the logic and can be called directly; the inner handler classes only
 * translate a request into one of those calls.
 */
public class RecordingJobManager extends ActionDispatcher {
    /**
     * Constructs one instance of each of the fourteen inner handler classes, with this dispatcher
     * as the enclosing instance; this class keeps no reference to them.
     */
    public RecordingJobManager() {
        this.new GetMP4EncoderClusterQueue();
        this.new GetMP4EncoderQueue();
        this.new GetNextQueuedJob();
        this.new ListRecordingJobs();
        this.new ScheduleRecordingJob();
        this.new GetRecordingJob();
        this.new GetRecordingJobByEncoderServiceJobId();
        this.new CancelRecordingJob();
        this.new UpdateRecordingJobStatus();
        this.new RegisterRecording();
        this.new ListRecordings();
        this.new ListMyRecordings();
        this.new ListGeneratedRecordings();
        this.new SendNotificationToRecordingOwners();
    }

    public static Logger logger = LogManager.getLogger(RecordingJobManager.class);

    /**
     * Fallback encoder width, used when neither the account's ACL field nor the rec-services
     * config row supplies one. updateAssetEntryHeightAndWidth parses it with Long.parseLong, so it
     * must stay a decimal integer string. These fields are public and not final, so assigning one
     * changes every job scheduled afterwards.
     */
    public static String DEFAULT_WIDTH = "1024";
    public static String DEFAULT_HEIGHT = "768";
    /**
     * Overall bitrate fallback, sent as the bandwidth parameter of the encoder string when neither
     * an account field nor a config row is found.
     */
    public static String DEFAULT_OVERALL_BITRATE = "1024000";

    /**
     * Only logs; all setup that touches stored data happens in startup.
     */
    protected void init() throws Exception {
        logger.info("Initializing RecordingJobManager...");
    }

    /**
     * Runs under the dispatcher's lock. It makes sure the proxy participant password row is stored
     * encrypted, then overwrites the keys-path and content-path config rows with ConfigProperty's
     * values on every start. The password row's fetch is not guarded, so a missing row makes
     * startup throw.
     */
    public synchronized void startup(Context ctx) throws Exception {
        logger.info("Starting the RecordingJobManager...");

        logger.info(" verifying that the password for Proxy Participant is encrypted...");

        Config cfgPassword;

        Config cfgProxyPassword = new Config();
        cfgProxyPassword.set(Config.SECTION, "rec-services");
        cfgProxyPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
        Row cfgPasswordRow = ctx.fetch(cfgProxyPassword);

        // check and encrypt password
        String encryptedPassword = cfgPasswordRow.getString(Config.VALUE);
        // A value without the #V1# prefix is treated as plain text. It is encrypted with a freshly
        // generated init vector and given the prefix, and value and vector are written back
        // together, because the decrypting code in addEncoderServiceProxyParticipant and
        // getEncoderServiceJobParams reads both from this same row. A value that already has the
        // prefix is left alone, so repeated startups never encrypt twice.
        if (!encryptedPassword.startsWith("#V1#")) {
            logger.info(" password is not encrypted.  Encrypting password for 'config-encoder-service-proxy-participant-password'.");
            String initVector = CryptoUtil.getRandomInitVector();

            encryptedPassword = "#V1#" + CryptoUtil.encryptAESString(encryptedPassword, initVector);

            cfgProxyPassword.set(Config.VALUE, encryptedPassword);
            cfgProxyPassword.set(Config.INIT_VECTOR, initVector);

            ctx.update(cfgProxyPassword);
        }

        // The cfgPassword variable is reused for two unrelated rows. Each is a fresh Config keyed
        // by section and name, and ctx.update stores ConfigProperty's current value for it.
        cfgPassword = new Config();
        cfgPassword.set(Config.SECTION, "rec-services");
        cfgPassword.set(Config.NAME, "config-cps-keys-path");
        cfgPassword.set(Config.VALUE, ConfigProperty.keysPath);
        ctx.update(cfgPassword);

        cfgPassword = new Config();
        cfgPassword.set(Config.SECTION, "rec-services");
        cfgPassword.set(Config.NAME, "config-cps-content-path");
        cfgPassword.set(Config.VALUE, ConfigProperty.contentPath);
        ctx.update(cfgPassword);

        // Logs the whole Config object of the content-path row, not just the path string.
        logger.info(" config-cps-content-path=" + cfgPassword);
    }

    /**
     * Handler 'get-mp4-encoder-cluster-queue' class
     */
    public class GetMP4EncoderClusterQueue extends ActionHandler {
        public String getName() { return "get-mp4-encoder-cluster-queue"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        /**
         * filter-job-id is mandatory only when the caller also sends requires-filter-job-id=yes;
         * any other value, or no flag at all, lets an unfiltered request through. The Filter is
         * built from the whole request, and the rows are returned under mp4-encoder-queue with one
         * recording-job element each.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Check if Filter.JOB_ID is required.
            if (req.contains("requires-filter-job-id") && req.getString("requires-filter-job-id").equals("yes")) {
                if (!req.contains("filter-job-id")) {
                    throw new StatusException.Invalid.Missing("filter-job-id", 4);
                }
            }
            Filter filter = new Filter(req);

            Rows rows = getMp4EncoderClusterQueue(ctx, filter);
            resp.add("mp4-encoder-queue", "recording-job", rows);
        }
    }

    /**
     * Handler 'get-mp4-encoder-queue' class
     */
    public class GetMP4EncoderQueue extends ActionHandler {
        public String getName() { return "get-mp4-encoder-queue"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        /**
         * Same requirement check as the cluster variant, but the queue is limited to the caller's
         * own account, and that account must also have both recording-service feature rows.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Check if Filter.JOB_ID is required.
            if (req.contains("requires-filter-job-id") && req.getString("requires-filter-job-id").equals("yes")) {
                if (!req.contains("filter-job-id")) {
                    throw new StatusException.Invalid.Missing("filter-job-id", 4);
                }
            }

            Id accountId = ctx.getAccount();
            Filter filter = new Filter(req);

            Rows rows = getMp4EncoderQueue(ctx, accountId, filter);
            resp.add("mp4-encoder-queue", "recording-job", rows);
        }
    }

    /**
     * Handler 'get-next-queued-job' class
     */
    public class GetNextQueuedJob extends ActionHandler {
        public String getName() { return "get-next-queued-job"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        /**
         * Host name and address are passed unchanged to RecordingJobDAL.getNextQueuedJob, together
         * with the job timeout from ConfigProperty; the returned row is sent as a single
         * recording-job element.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String recordingServiceHostName = req.getString("rec-service-host-name");
            String recordingServiceHostIpAddress = req.getString("rec-service-ip-address");

            Row row = getNextQueuedJob(ctx, recordingServiceHostName, recordingServiceHostIpAddress);
            resp.add("recording-job", row);
        }
    }

    /**
     * Handler 'list-recording-jobs' class
     */
    public class ListRecordingJobs extends ActionHandler {
        public String getName() { return "list-recording-jobs"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * Jobs are listed per folder. A folder-id parameter takes precedence; otherwise sco-id is
         * required and the folder is taken from that SCO's row, so a recording stored in folder 42
         * lists folder 42's jobs.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id folderId = null;
            Row scoRow = null;

            if (req.contains(Sco.FOLDER_ID)) {
                folderId = req.getId(Sco.FOLDER_ID);
                scoRow = ctx.fetch(new Sco(folderId));
            } else {
                Id scoId = req.getId(Sco.ID);
                scoRow = ctx.fetch(new Sco(scoId));
                folderId = scoRow.getId(Sco.FOLDER_ID);
            }

            // Sorting by byte count or reference count is not supported here
            if (req.contains("sort-byte-count") && req.getString("sort-byte-count").length() > 0) {
                // Both sort keys are removed before the Filter is built, so a client that asks to
                // sort by them gets the default order instead of an error.
                req.remove("sort-byte-count");
            }
            if (req.contains("sort-ref-count") && req.getString("sort-ref-count").length() > 0) {
                req.remove("sort-ref-count");
            }

            Filter filter = null;
            // With ignore-filters=true the filter stays null and is handed to listRecordingJobs as
            // null, so none of the request's filter or sort keys are turned into a Filter.
            boolean ignoreFilters = req.contains("ignore-filters")?req.getBoolean("ignore-filters"):false;
            if (!ignoreFilters) {
                filter = new Filter(req);
            }

            Rows rows = listRecordingJobs(ctx, folderId, filter);
            resp.add("recording-jobs", "recording-job", rows);
        }
    }

    /**
     * Handler 'schedule-recording-job' class
     */
    public class ScheduleRecordingJob extends ActionHandler {
        public String getName() { return "schedule-recording-job"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * Only modify permission on the source recording is checked up front. The feature, age,
         * running-job, icon, duration and disk-size checks all run inside scheduleRecordingJob
         * before its first write.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sourceScoId = req.getId(RecordingConversionJob.SOURCE_SCO_ID);

            Row row = scheduleRecordingJob(ctx, sourceScoId);
            resp.add("recording-job", row);
        }
    }

    /**
     * Handler 'get-recording-job' class
     */
    public class GetRecordingJob extends ActionHandler {
        public String getName() { return "get-recording-job"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // A missing job-id is rejected before the lookup. A job that does not exist and one
            // the caller may not view both come back from getRecordingJob as access denied.
            if (!req.contains(RecordingConversionJob.JOB_ID)) {
                throw new StatusException.Invalid.Missing(RecordingConversionJob.JOB_ID, 4);
            }

            Id jobId = req.getId(RecordingConversionJob.JOB_ID);
            resp.add("recording-job", getRecordingJob(ctx, jobId));
        }
    }

    /**
     * Handler 'get-recording-job-by-encoder-service-job-id' class
     */
    public class GetRecordingJobByEncoderServiceJobId extends ActionHandler {
        public String getName() { return "get-recording-job-by-encoder-service-job-id"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Same shape as get-recording-job, but the key is the id the encoder service assigned
            // to the job.
            if (!req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_ID)) {
                throw new StatusException.Invalid.Missing(RecordingConversionJob.ENCODER_SERVICE_JOB_ID, 4);
            }
            String encoderServiceJobId = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
            resp.add("recording-job", getRecordingJobByEncoderServiceJobId(ctx, encoderServiceJobId));
        }
    }

    /**
     * Handler 'cancel-recording-job' class
     */
    public class CancelRecordingJob extends ActionHandler {
        public String getName() { return "cancel-recording-job"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * Only the presence of sco-id is checked. The loop then walks every row of the request, so
         * one request can cancel several jobs. They are cancelled in order, and an exception on
         * one row stops the loop with the earlier cancellations already done.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(RecordingConversionJob.SCO_ID)) {
                throw new StatusException.Invalid.Missing(RecordingConversionJob.SCO_ID, 4);
            }

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                // Each request row is wrapped as a RecordingConversionJob only so that its sco-id
                // can be read.
                RecordingConversionJob job = new RecordingConversionJob(ctx, i.next());
                Id scoId = job.getId(RecordingConversionJob.SCO_ID);

                cancelRecordingJob(ctx, scoId);
            }
        }
    }

    /**
     * Handler 'update-recording-job-status' class
     */
    public class UpdateRecordingJobStatus extends ActionHandler {
        public String getName() { return "update-recording-job-status"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(RecordingConversionJob.JOB_ID)) {
                throw new StatusException.Invalid.Missing(RecordingConversionJob.JOB_ID, 4);
            }

            Id jobId = req.getId(RecordingConversionJob.JOB_ID);

            // When the caller omits the host details, the name and address of the machine running
            // this server are recorded instead.
            String hostName = (req.contains("rec-service-host-name")) ? req.getString("rec-service-host-name") : InetAddress.getLocalHost().getHostName();

            String hostIpAddress = (req.contains("rec-service-ip-address")) ? req.getString("rec-service-ip-address") : InetAddress.getLocalHost().getHostAddress();

            // A job-status equal to the completed value takes the completion path, which ignores
            // every encoder-service field. Any other request must carry
            // encoder-service-job-status; the optional id, message, code and progress stay null
            // when they are absent.
            if (req.contains(RecordingConversionJob.JOB_STATUS) && req.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_COMPLETED)) {
                updateRecordingJobStatusAsComplete(ctx, jobId, req.getString(RecordingConversionJob.JOB_STATUS), hostName, hostIpAddress);
            } else {
                if (!req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS)) {
                    throw new StatusException.Invalid.Missing(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, 0);
                }

                String encoderServiceJobStatus = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS);

                String encoderServiceJobId = null;
                if (req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_ID)) {
                    encoderServiceJobId = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
                }

                String encoderServiceErrorMessage = null;
                if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE)) {
                    encoderServiceErrorMessage = req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE);
                }

                String encoderServiceErrorCode = null;
                if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE)) {
                    encoderServiceErrorCode = req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE);
                }

                Long encoderServiceJobProgress = null;
                if (req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS)) {
                    encoderServiceJobProgress = req.getLong(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS);
                }

                // An error code goes to checkEncoderErrors first. When it reports the code as
                // handled (a report for another encoder job, a retry already pending, or a retry
                // just scheduled), the handler returns without changing the job status. Otherwise
                // the status update below runs, including the ERROR credit.
                if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE) && checkEncoderErrors(ctx, req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE), jobId, encoderServiceJobId)) {
                    return;
                }

                updateRecordingJobStatus(ctx, jobId, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, hostName, hostIpAddress, encoderServiceErrorMessage, encoderServiceErrorCode);
            }
        }
    }

    /**
     * Handler 'register-recording' class
     */
    public class RegisterRecording extends ActionHandler {
        public String getName() { return "register-recording"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }

        /**
         * The upload reuses this request and response. Sco.ID is overwritten with the job's MP4
         * placeholder SCO, so sco-upload stores the file on that placeholder, and getRecordingJob
         * first requires view rights on it. The job then moves to downloading if the upload status
         * is OK and to error otherwise. The host name and address are copied from the request as
         * they were sent.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id jobId = req.getId(RecordingConversionJob.JOB_ID);

            logger.info("Uploading the MP4 recording...");

            Row recordingJobRow = getRecordingJob(ctx, jobId);
            req.set(Sco.ID, recordingJobRow.getId(Sco.ID));
            ctx.dispatch("sco-upload", req, resp);

            RecordingConversionJob job = new RecordingConversionJob(jobId);
            job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, req.getString("rec-service-host-name"));
            job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, req.getString("rec-service-ip-address"));

            if (resp.getStatus().equals(ActionResponse.OK)) {
                logger.info("Marking job as downloading...");
                job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_DOWNLOADING);
            } else {
                logger.info("Marking job with error.");
                job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_ERROR);
            }

            ctx.update(job);
        }
    }

    /**
     * Handler 'list-recordings' class
     */
    public class ListRecordings extends ActionHandler {
        public String getName() { return "list-recordings"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * folder-id is required. With seminar-session-id the list is narrowed to recordings that
         * begin no earlier than the session's begin minus the launch buffer and, if a later
         * session exists, end no later than that session's begin. For example, a begin of 10:00
         * with a buffer of 900 gives a lower bound of 09:45.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id folderId = req.getId(Sco.FOLDER_ID);

            Id seminarSessionId = req.contains("seminar-session-id")?req.getId("seminar-session-id"):null;
            if (seminarSessionId != null) {
                Row session = ctx.fetch(new Sco(seminarSessionId));
                Date sessionbegindate = session.getDate(Sco.DATE_BEGIN);
                // The buffer is in seconds; multiplying by 1000 turns it into milliseconds so it
                // can be subtracted from Date.getTime.
                Date prebegindate = new Date(sessionbegindate.getTime() - ConfigProperty.seminarLaunchBuffer*1000l);
                req.set("filter-gte-date-begin", prebegindate);

                // The next session is looked up in the same folder, starting from this session's
                // end date; when there is none, no upper bound is added.
                Row nextsession = ScoDAL.getNextSeminarEventSession(ctx, session.getId(Sco.FOLDER_ID), session.getDate(Sco.DATE_END));
                if (nextsession != null) {
                    req.set("filter-lte-date-end", nextsession.getDate(Sco.DATE_BEGIN));
                }
            }

            Filter filter = new Filter(req);

            Rows rows = listRecordings(ctx, folderId, filter);
            resp.add("recordings", "sco", rows);
        }
    }

    /**
     * Handler 'list-my-recordings' class
     */
    public class ListMyRecordings extends ActionHandler {
        public String getName() { return "list-my-recordings"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * Lists the recordings of the current user in the current account. The raw request is
         * passed to the DAL together with the owned flag, which is null when the request has no
         * owned key.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id principalId = ctx.getUser();
            Id accountId = ctx.getAccount();

            Map<String, String[]> map = req.getMap();
            boolean hasSort = false;
            // Any key that starts with sort- counts as a sort, whatever its value. Only when none
            // is present is sort-sco-id=desc added, so higher SCO ids come first by default.
            for (String key : map.keySet()) {
                if (key.startsWith("sort-")) {
                    hasSort = true;
                }
            }

            if (!hasSort) {
                // no sort set, need to sort by sco-id desc by default
                req.set("sort-sco-id", "desc");
            }

            Boolean ownedRecordings = (req.contains("owned")?req.getBoolean("owned") :null);
            Rows rows = RecordingJobDAL.listMyRecordings(ctx, accountId, principalId, req, ownedRecordings);
            long rowCount = 0;
            // The total is derived from the first returned row's two position counters. A row with
            // row-id 11 and row-id-desc 40 gives 11 + 40 - 1 = 50 matching rows in all, while
            // filtered-row-count is the number of rows actually returned. With no rows the total
            // stays 0.
            Iterator<Row> i = rows.iterator();
            if (i.hasNext()) {
                Row row = i.next();
                long rowNumAsc = row.getLong("row-id");
                long rowNumDesc = row.getLong("row-id-desc");
                rowCount = rowNumAsc + rowNumDesc - 1;
            }
            Row countRow = Row.emptyOrderRow();
            countRow.set("filtered-row-count", rows.rowCount());
            countRow.set("total-row-count", rowCount);
            resp.add("row-count", countRow);
            resp.add("my-recordings", "sco", rows);
        }
    }

    /**
     * Handler 'list-generated-recordings' class
     */
    public class ListGeneratedRecordings extends ActionHandler {
        public String getName() { return "list-generated-recordings"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * source-sco-id is required. A source that is not an FLV recording yields an empty list
         * rather than an error.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sourceScoId = req.getId(RecordingConversionJob.SOURCE_SCO_ID);
            Filter filter = new Filter(req);

            Rows rows = listGeneratedRecordings(ctx, sourceScoId, filter);
            resp.add("generated-recordings", "sco", rows);
        }
    }

    /**
     * Handler 'send-notification-to-recording-owners' class
     */
    public class SendNotificationToRecordingOwners extends ActionHandler {
        public String getName() { return "send-notification-to-recording-owners"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }

        /**
         * Beyond this presence check, sendNotificationToRecordingOwners also requires that the
         * built Filter's WHERE text mentions JOB_ID, and that subject and body are not empty.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Filter.JOB_ID is required.
            if (!req.contains("filter-job-id")) {
                throw new StatusException.Invalid.Missing("filter-job-id", 4);
            }

            String subject = req.getString("email-subject");
            String body = req.getString("email-body");

            Id accountId = ctx.getAccount();
            Filter filter = new Filter(req);

            sendNotificationToRecordingOwners(ctx, accountId, filter, subject, body);
        }
    }

    /** Returns the MP4 encoder queue of the whole cluster.
     * @param ctx
     * @param filter
     * @return Rows that contain recording jobs
     */
    public static Rows getMp4EncoderClusterQueue(Context ctx, Filter filter) throws Exception {
        // Permission is checked against the caller's current account, while the DAL call takes no
        // account id, so the queue is not limited to that account.
        ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
        return RecordingJobDAL.getMp4EncoderClusterQueue(ctx, filter);
    }


    /**
     * Get the MP4 encoder queue of an account.
     * @param ctx
     * @param accountId
     * @param filter
     * @return Rows that contain recording jobs
     * @throws Exception
     */
    public static Rows getMp4EncoderQueue(Context ctx, Id accountId, Filter filter) throws Exception {
        // Requires modify permission on the account and both feature rows before the account's
        // queue is read.
        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
        checkRecordingServiceFeatureIsEnabled(ctx);

        return RecordingJobDAL.getMp4EncoderQueue(ctx, accountId, filter);
    }

    /** Returns the next queued recording job.
     * @param ctx
     * @param recServiceHostName
     * @param recServiceHostIpAddress
     * @return recording conversion job
     */
    public static Row getNextQueuedJob(Context ctx, String recServiceHostName, String recServiceHostIpAddress) throws Exception {
        // Only modify permission on the caller's own account is needed. The job timeout from
        // ConfigProperty goes to the DAL together with the requesting host's name and address.
        ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
        return RecordingJobDAL.getNextQueuedJob(ctx, recServiceHostName, recServiceHostIpAddress, ConfigProperty.jobTimeoutConfig);
    }

    /** Returns the recording jobs of the given folder.
     *
     * @param ctx
     * @param folderId
     * @param filter
     * @return Rows that contain information about recording jobs
     * @throws Exception
     */
    public static Rows listRecordingJobs(Context ctx, Id folderId, Filter filter) throws Exception {
        ctx.checkPermissions(Context.Perm.VIEW, folderId);

        return RecordingJobDAL.listRecordingJobs(ctx, folderId, filter);
    }

    /** Returns the recording job with the given id.  A missing job is reported as access denied.
     *
     * @param ctx
     * @param jobId
     * @return recordingConversionJob
     * @throws Exception
     */
    public static Row getRecordingJob(Context ctx, Id jobId) throws Exception {
        // The permission check runs after the lookup, on the job's SCO_ID, which is the MP4
        // placeholder and not the source recording. Because a missing job is mapped to Denied, a
        // caller cannot tell a job that does not exist from one it may not view.
        Row jobRow = null;
        try {
            jobRow = RecordingJobDAL.getRecordingJob(ctx, jobId);
        } catch (StatusException.NoData e) {
            throw new StatusException.NoAccess.Denied();
        }
        ctx.checkPermissions(Context.Perm.VIEW, jobRow.getId(RecordingConversionJob.SCO_ID));

        return jobRow;
    }

    /**
     *
     * @param ctx
     * @param encoderServiceJobId
     * @return recordingConversionJob
     * @throws Exception
     */
    public static Row getRecordingJobByEncoderServiceJobId(Context ctx, String encoderServiceJobId) throws Exception {
        // Same lookup-then-check pattern as getRecordingJob, keyed by the encoder service's job
        // id. A missing job also comes back as access denied.
        Row jobRow = null;
        try {
            jobRow = RecordingJobDAL.getRecordingJobByEncoderServiceJobId(ctx, encoderServiceJobId);
        } catch (StatusException.NoData e) {
            throw new StatusException.NoAccess.Denied();
        }
        ctx.checkPermissions(Context.Perm.VIEW, jobRow.getId(RecordingConversionJob.SCO_ID));

        return jobRow;
    }

    /** Schedules a new recording job to be processed.  The recording service feature must be enabled for
     *  the requesting account in order to perform this action.
     * @param ctx
     * @param flvRecordingId
     * @throws Exception
     */
    public static Row scheduleRecordingJob(Context ctx, Id flvRecordingId) throws Exception {
        // All checks run before anything is written: permission, feature rows, the AS3 check,
        // running jobs, then icon, duration and disk size. The first write is the quota debit,
        // followed by the placeholder SCO, the proxy participant and finally the job row. Nothing
        // in this method undoes the earlier writes if a later step throws.
        ctx.checkPermissions(Context.Perm.MODIFY, flvRecordingId);
        checkRecordingServiceFeatureIsEnabled(ctx);
        checkIfRecordingIsTooOld(ctx, flvRecordingId);
        checkForRecordingJobsInProgress(ctx, flvRecordingId);

        Row flvSourceRow = ctx.fetch(new Sco().set(Sco.ID, flvRecordingId));

        // If this recording is not an FLV recording, do not schedule a job.
        if (!flvSourceRow.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
            throw new StatusException.Invalid.IllegalOperation(RecordingConversionJob.SOURCE_SCO_ID, 4);
        }

        // The recording is an FLV recording; compute the minute count of the source FLV recording.

        Date begindate = flvSourceRow.getDate(Sco.DATE_BEGIN);
        Date enddate = flvSourceRow.getDate(Sco.DATE_END);
        long mm = 0;
        long editedmm = RecordingJobDAL.getEditedRecordingDuration(ctx, flvRecordingId);
        // An edited duration comes back in seconds, and a negative value means there is none. For
        // example, 150 s gives 2 minutes, and 30 s gives 0, which is raised to 1. Without an edit,
        // a recording from 10:00:00 to 10:45:30 gives 2730000 ms / 60000 = 45 minutes. Integer
        // division always rounds down.
        if (editedmm >= 0) {
            mm = editedmm / 60;  // Just make sure this converts back to minutes
            if (mm == 0) {
                mm = 1;  // Minimum charge of one minute
            }
        } else {
            if (begindate != null && enddate != null) {
                mm = (enddate.getTime() - begindate.getTime()) / 60000;  // Just make sure this converts back to minutes
                if (mm == 0) {
                    mm = 1;  // Minimum charge of one minute
                }
            }
        }

        // Every zero computed above is raised to 1, so mm is zero here only when there is no
        // edited duration and the begin or end date is missing.
        if (mm == 0) {
            throw new StatusException.RecordingDurationZero();
        }

        // There is a scenario where a link recording is actually empty
        Row assetRow = ScoDAL.getScoInfo(ctx, flvRecordingId);
        String typeSco = assetRow.getString(Sco.TYPE);
        // A link SCO is checked through the SCO named in its source id; any other type is checked
        // directly. Either way, an output asset without a non-zero byte count throws
        // RecordingDurationZero.
        if (typeSco.equals("link")) {
            Id sourceScoId = assetRow.getId(Sco.SOURCE_ID);
            checkIfRecordingHasNoDiskSize(ctx, sourceScoId);
        } else {
            checkIfRecordingHasNoDiskSize(ctx, flvRecordingId);
        }

        // Debit the account's quota by the minute count.
        Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);
        // The debit is in whole minutes and is charged to the recording's owning account, which
        // can differ from ctx.getAccount. The same count is stored on the job as DEBIT_MINUTE,
        // which the cancel and error paths later negate to credit it back.
        QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, mm);

        // Create a new ACL record and SCO record for this new MP4 recording
        Row mp4Row = createMp4RecordingPlaceholder(ctx, flvRecordingId);

        // Add the proxy participant that the encoder service will use to log in.
        addEncoderServiceProxyParticipant(ctx, flvSourceRow);

        // Width, height and bitrate are each resolved the same way. The ACL field of the caller's
        // account (not the recording's) is tried first; on any exception the rec-services config
        // row is used; and the default constant is kept only when that row is missing (NoData).
        // Any other exception from the config fetch propagates and aborts scheduling after the
        // debit and placeholder writes.
        String width = DEFAULT_WIDTH;
        try {
            Row widthRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH);
            width = widthRow.getString(AclField.VALUE);
        } catch (Exception ex) {
            try {
                Config cfgWidth = new Config();
                cfgWidth.set(Config.SECTION, "rec-services");
                cfgWidth.set(Config.NAME, "config-encoder-service-recording-width");
                Row cfgWidthRow = ctx.fetch(cfgWidth);
                width = cfgWidthRow.getString(Config.VALUE);
            } catch (StatusException.NoData ex2) {
                logger.info("Could not set width for the Encoder Service parameters from 'config-encoder-service-recording-width'.  Defaulting to 125000bps overall (1MBps nominal).");
            }
        }

        String height = DEFAULT_HEIGHT;
        try {
            Row heightRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT);
            height = heightRow.getString(AclField.VALUE);
        } catch (Exception ex) {
            try {
                Config cfgHeight = new Config();
                cfgHeight.set(Config.SECTION, "rec-services");
                cfgHeight.set(Config.NAME, "config-encoder-service-recording-height");
                Row cfgHeightRow = ctx.fetch(cfgHeight);
                height = cfgHeightRow.getString(Config.VALUE);
            } catch (StatusException.NoData ex2) {
                logger.info("Could not set height for the Encoder Service parameters from 'config-encoder-service-recording-height'.  Defaulting to 125000bps overall (1MBps nominal).");
            }
        }

        String bitrate = DEFAULT_OVERALL_BITRATE;
        try {
            Row bitrateRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE);
            bitrate = bitrateRow.getString(AclField.VALUE);
        } catch (Exception ex) {
            try {
                Config cfgBitrate = new Config();
                cfgBitrate.set(Config.SECTION, "rec-services");
                cfgBitrate.set(Config.NAME, "config-encoder-service-recording-bitrate");
                Row cfgBitrateRow = ctx.fetch(cfgBitrate);
                bitrate = cfgBitrateRow.getString(Config.VALUE);
            } catch (StatusException.NoData ex2) {
                logger.info("Could not set bitrate for the Encoder Service parameters from 'config-encoder-service-bit-rate'.  Defaulting to 125000bps overall (1MBps nominal).");
            }
        }

        // Duration is sent in milliseconds: an edited duration of 150 s becomes 150000, otherwise
        // the value is end minus begin. Any exception leaves the string at 0.
        String duration = "0";
        try {
            if (editedmm >= 0) { // Edited duration is in seconds
                duration = Long.toString(editedmm * 1000);
            } else {
                duration = Long.toString(enddate.getTime() - begindate.getTime());
            }
        } catch (Exception ex) {
            logger.info("Could not set duration for the Encoder Service parameters.  Defaulting to 0");
        }

        // Build parameters for Encoder Service
        String encoderServiceParams = getEncoderServiceJobParams(ctx, flvSourceRow, width, height, bitrate, duration);

        // Create the actual recording job.
        RecordingConversionJob job = new RecordingConversionJob();
        // The parameter string built just above embeds the proxy login and password, so the proxy
        // participant must already exist, which addEncoderServiceProxyParticipant ensures. SCO_ID
        // and ACCOUNT_ID come from the placeholder row, so the job points at the MP4 SCO while
        // SOURCE_SCO_ID keeps the FLV. The requesting user becomes the job's principal, and mm its
        // debit.
        job.set(RecordingConversionJob.SOURCE_SCO_ID, flvRecordingId);
        job.set(RecordingConversionJob.SCO_ID, mp4Row.getId(RecordingConversionJob.SCO_ID));
        job.set(RecordingConversionJob.ACCOUNT_ID, mp4Row.getId(RecordingConversionJob.ACCOUNT_ID));
        job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS, encoderServiceParams);
        job.set(RecordingConversionJob.PRINCIPAL_ID, ctx.getUser());
        job.set(RecordingConversionJob.DEBIT_MINUTE, mm);

        return RecordingJobDAL.scheduleRecordingJob(ctx, job);
    }

    /** Cancels an existing recording job.  Only jobs in 'queue' or 'error' statuses are allowed to be cancelled.
     * @param ctx
     * @param scoId
     * @throws Exception
     */
    public static void cancelRecordingJob(Context ctx, Id scoId) throws Exception {
        // Permission is checked on the MP4 SCO id that identifies the job.
        ctx.checkPermissions(Context.Perm.MODIFY, scoId);

        Row scoRow = RecordingJobDAL.getRecordingJobByScoId(ctx, scoId);

        // Only jobs with queued or error status can be cancelled

        if ((scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_QUEUE)) || (scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_ERROR))) {
            // Only queued and error jobs may be cancelled. The flag passed to the DAL is true for
            // a queued job and false for one in error. Any other status throws before any credit
            // or deletion happens.
            RecordingJobDAL.cancelRecordingJob(ctx, scoId, !scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_ERROR));
        } else {
            throw new StatusException.Invalid.IllegalOperation(RecordingConversionJob.SCO_ID, 4);
        }

        long curCreditAmt = scoRow.getLong(RecordingConversionJob.CREDIT_MINUTE);
        long debitAmt = scoRow.getLong(RecordingConversionJob.DEBIT_MINUTE);

        // A negative CREDIT_MINUTE skips the refund; otherwise the credit is the negated debit.
        // For example, DEBIT_MINUTE 12 with CREDIT_MINUTE 0 passes -12 to
        // updateMP4ConversionPackUsage, mirroring the +12 charged at scheduling.
        Long creditAmt = (curCreditAmt < 0) ? null : new Long(0 - debitAmt);

        // Credit the debited minutes back to the account
        if (creditAmt != null) {
            Id recordingScoId = scoRow.getId(RecordingConversionJob.SCO_ID);
            Sco recordingSco = new Sco(recordingScoId);
            // The account is read from the MP4 SCO, which copied its account id from the FLV that
            // was debited.
            Row recordingRow = ctx.fetch(recordingSco);

            Id accountId = recordingRow.getId(Sco.ACCOUNT_ID);

            QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, creditAmt);
        }

        // Delete the corresponding sco record by dispatching sco-delete.

        Map<String, String[]> map = new HashMap<String, String[]>();
        // A fresh, empty request is built so that sco-delete sees only the MP4 SCO id. Its
        // response status is not inspected, so a failed delete does not undo the cancel or the
        // credit.
        ActionRequest req = new ActionRequest(map, ctx);
        ActionResponse resp = new ActionResponse();

        req.set(Sco.ID, scoId);

        ctx.dispatch("sco-delete", req, resp);
    }

    /** Marks a recording job as completed.  If the MP4 asset entry exists, the asset is redeployed, its size
     *  is stored and it is deployed again.  The proxy viewer's permissions are removed afterwards.
     * @param ctx
     * @param jobId
     * @param jobStatus
     * @param hostName
     * @param hostIpAddress
     * @return size of the physical file.
     */
    private static long updateRecordingJobStatusAsComplete(Context ctx, Id jobId, String jobStatus, String hostName, String hostIpAddress) throws Exception {
        // byteCount stays -1 when the output asset has no video/mp4 entry; the handler ignores the
        // return value. The steps run in order: permission and transition check, status write,
        // redeploy, size and dimension writes, deploy, proxy permission removal, duration field.
        // Every failure except the proxy removal is logged and rethrown, and writes already made
        // are not rolled back here.
        long byteCount = -1;

        logger.info("XXX RecordingJobManager.updateRecordingJobStatusAsComplete()...");

        try {
            // The job is read here for its SCO id and again below for its current status. Both
            // reads go through getRecordingJob's view check, and the explicit modify check
            // follows.
            Row mp4Row = getRecordingJob(ctx, jobId);     // The sco id, asset_id, etc are stored here.

            ctx.checkPermissions(Context.Perm.MODIFY, mp4Row.getId(RecordingConversionJob.SCO_ID));

            RecordingConversionJob job = new RecordingConversionJob();
            job.set(RecordingConversionJob.JOB_ID, jobId);
            job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_COMPLETED);
            job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, hostName);
            job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, hostIpAddress);
            job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS, "100");
            logger.info("{job=" + job.toString() + "}");

            Row currentJob = getRecordingJob(ctx, jobId);
            // The handler calls this only when jobStatus is the completed value, so this asks
            // whether the stored status may move to completed. An illegal move throws before
            // anything is written.
            if (!RecordingJobValidationUtil.validateStatusTransition(currentJob.getString(RecordingConversionJob.JOB_STATUS), jobStatus)) {
                logger.info("Illegal status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.JOB_STATUS) + " New state: " + jobStatus);
                throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.JOB_STATUS, 3);
            }

            // Update the job status.
            ctx.update(job);

            // Get the corresponding asset entries for the generated mp4 recording
            Row assetRow = ScoDAL.getAsset(ctx, mp4Row.getId(RecordingConversionJob.SCO_ID), ScoAsset.TYPE_OUTPUT);
            logger.info(" assetRow=" + assetRow.toString());

            // Entries are keyed by mime type. Without a video/mp4 key the job is still marked
            // complete, and only the proxy and duration steps run.
            Map assetEntryMap = ScoDAL.getAssetEntries(ctx, mp4Row.getId(RecordingConversionJob.SCO_ID), ScoAsset.TYPE_OUTPUT);
            logger.info(" assetEntryMap=" + assetEntryMap.toString());

            // Redeploy only if there is an mp4 asset entry
            if (assetEntryMap.containsKey("video/mp4")) {
                Map<String, String[]> redeployMap = new HashMap<String, String[]>();
                ActionRequest redeployReq = new ActionRequest(redeployMap, ctx);
                ActionResponse redeployResp = new ActionResponse();

                redeployReq.set(Asset.ID, assetRow.getId(Asset.ID));

                // asset-redeploy must return OK before the file size is read; any other status
                // throws, leaving the job already marked complete.
                ctx.dispatch("asset-redeploy", redeployReq, redeployResp);

                if (!redeployResp.getStatus().equals(ActionResponse.OK)) {
                    logger.info("Error! Could not execute 'asset-redeploy'.  Status codefrom asset-redeploy=" + redeployResp.getStatus());
                    logger.info(redeployResp.getResultMap().toString());
                    throw new Exception("Error! Could not execute 'asset-redeploy'.  Status codefrom asset-redeploy=" + redeployResp.getStatus());
                }

                // Get the physical file so that we can determine its size
                Row entry = (Row) assetEntryMap.get("video/mp4");
                logger.info(" assetEntry for mime type='video/mp4'=" + entry.toString());

                String fileName = entry.getString(AssetEntry.FILENAME);
                // The path is a plain concatenation of content root, the asset's physical path and
                // the file name, so the first two must end with a separator. File.length returns 0
                // for a missing file, and that 0 would then be stored as the byte count.
                File mp4File = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH) + fileName);
                logger.info(" mp4File=" + mp4File.toString());

                byteCount = mp4File.length();

                // Update the asset row with the new file size.
                Asset updateAsset = new Asset();
                updateAsset.set(Asset.ID, assetRow.getId(Asset.ID));
                updateAsset.set(Asset.BYTE_COUNT, byteCount);
                ctx.update(updateAsset);

                // For completed recording, also store its height and width in AssetEntry table.
                updateAssetEntryHeightAndWidth(ctx, jobId, mp4Row.getId(RecordingConversionJob.SCO_ID), assetRow.getId(Asset.ID));

                // Deploy the new recording
                Map<String, String[]> deployMap = new HashMap<String, String[]>();
                ActionRequest deployReq = new ActionRequest(deployMap, ctx);
                ActionResponse deployResp = new ActionResponse();
                // The width and height stored just before this come from the job's parameter
                // string. The deploy targets this server, using the host name, ticket and
                // full-deploy setting from ConfigProperty with archive off; a non-OK status throws
                // with the job id in the message.
                deployReq.set("asset-id", updateAsset.getId(ScoAsset.ASSET_ID));
                deployReq.set("server", ConfigProperty.hostName);
                deployReq.set("server-ticket", ConfigProperty.hostTicket);
                deployReq.set("full-deploy", ConfigProperty.fullDeploy);
                deployReq.set("archive", false);
                logger.info("RecordingJobManager.updateRecordingJobStatusAsComplete():: calling asset-deploy with full-deploy option = " + ConfigProperty.fullDeploy);
                ctx.dispatch("asset-deploy", deployReq, deployResp);

                if (!deployResp.getStatus().equals(ActionResponse.OK)) {
                    logger.info("Error! Could not execute 'asset-deploy' for job-id=" + jobId.getDatabaseId() +
                            ".  Status codefrom asset-deploy=" + deployResp.getStatus());
                    logger.info(deployResp.getResultMap().toString());
                    throw new Exception("Error! Could not execute 'asset-deploy' for job-id=" + jobId.getDatabaseId() +
                            ".  Status codefrom asset-deploy=" + deployResp.getStatus());
                }
            } else {
                logger.info("No entry found for mime type='video/mp4'");
            }

            // Now, remove the proxy viewers permissions to view the FLV Recording.
            Row scoRow = ctx.fetch(new Sco(mp4Row.getId(RecordingConversionJob.SCO_ID)));
            logger.info("Removing proxy viewer's permissions from the source FLV recording, sco-id=" + scoRow.getId(Sco.SOURCE_ID));
            try {
                Row proxyViewer = RecordingJobDAL.getProxyParticipantByAccount(ctx, scoRow.getId(Sco.ACCOUNT_ID));
                AclEntry aclEntry = new AclEntry();
                aclEntry.set(AclEntry.ID, scoRow.getId(Sco.SOURCE_ID));
                aclEntry.set(AclEntry.PRINCIPAL_ID, proxyViewer.getId(Principal.ID));
                ctx.delete(aclEntry);

                // Also remove the permissions of the proxy viewer for this MP4 recording.
                aclEntry = new AclEntry();
                aclEntry.set(AclEntry.ID, scoRow.getId(Sco.ID));
                aclEntry.set(AclEntry.PRINCIPAL_ID, proxyViewer.getId(Principal.ID));
                ctx.delete(aclEntry);
            } catch (Exception ex) {
                logger.info("Could not remove the proxy viewer's permissions from the MP4 recording and source FLV recording.", ex);
            }

            // Store the edited duration of the source recording on the MP4 recording.
            Long edDur = RecordingJobDAL.getEditedRecordingDuration(ctx, scoRow.getId(Sco.SOURCE_ID));
            if (edDur > -1) {
                AclField mp4Duration = new AclField();
                mp4Duration.set(AclField.ID, scoRow.getId(Sco.ID));
                mp4Duration.set(AclField.FIELD_ID, FieldName.AF_DURATION);
                mp4Duration.set(AclField.VALUE, formatSecondsAsTimeString(edDur));
                ctx.update(mp4Duration);
            } else {
                logger.info("No edited duration found for the source recording. Do not set the AF_DURATION field for this MP4 recording.");
            }

        } catch (Exception ex) {
            logger.info("Error! RecordingJobManager.updateRecordingJobStatusAsComplete() could not mark job as complete.", ex);
            throw ex;
        } finally {
            logger.info("XXX RecordingJobManager.updateRecordingJobStatusAsComplete() finished");
        }

        return byteCount;
    }

    /** Throws if the FLV recording already has recording jobs in progress.
     * @param ctx
     * @param flvRecordingId
     * @throws Exception
     */
    public static void checkForRecordingJobsInProgress(Context ctx, Id flvRecordingId) throws Exception {
        // An empty request produces a Filter with no conditions, so the DAL's own selection
        // decides which jobs count as in progress. Any returned row blocks scheduling.
        Map<String, String[]> filterMap = new HashMap<String, String[]>();
        ActionRequest filterReq = new ActionRequest(filterMap, ctx);
        Filter filter = new Filter(filterReq);

        Rows recordingJobs = RecordingJobDAL.listRecordingJobsBySourceScoId(ctx, flvRecordingId, filter);
        if (recordingJobs.rowCount() > 0) {
            logger.info("There are recording jobs that have a status of 'queued', 'pending', or 'downloading' for  FLV recording, sco-id=" + flvRecordingId);
            throw new StatusException.Invalid.RecordingJobInProgress(Sco.SOURCE_ID, 4);
        }
    }

    /** Throws if the recording's flash output was not built for AS3.
     * @param ctx
     * @param flvRecordingId
     * @throws Exception
     */
    public static void checkIfRecordingIsTooOld(Context ctx, Id flvRecordingId) throws Exception {
        // A recording without a shockwave-flash output entry passes. One with such an entry passes
        // only if that entry's file name contains AS3; any other name throws RecordingTooOld.
        Map<String, Row> entries = ScoDAL.getAssetEntries(ctx, flvRecordingId, ScoAsset.TYPE_OUTPUT);
        if (entries.containsKey("application/x-shockwave-flash")) {
            String filename = entries.get("application/x-shockwave-flash").getString(AssetEntry.FILENAME);
            if (!filename.contains("AS3")) {
                throw new StatusException.RecordingTooOld();
            }
        }
    }

    /** Throws if the recording's output asset has no byte count.
     * @param ctx
     * @param flvRecordingId
     * @throws Exception
     */
    public static void checkIfRecordingHasNoDiskSize(Context ctx, Id flvRecordingId) throws Exception {
        // Passes only when the output asset carries a byte count and that count is non-zero. An
        // absent field or a 0 throws RecordingDurationZero, the same error used for a zero-minute
        // recording.
        Row assetRow = ScoDAL.getAsset(ctx, flvRecordingId, ScoAsset.TYPE_OUTPUT);
        if (assetRow.contains(Asset.BYTE_COUNT) && assetRow.getLong(Asset.BYTE_COUNT) != 0L) {
            return;
        }
        throw new StatusException.RecordingDurationZero();
    }

    /** Stores the height and width of a completed recording in its asset entry.  The values are read from the
     *  job's encoder service parameters; defaults are used if they cannot be read.
     * @param ctx
     * @param jobId
     * @param scoId
     * @param assetId
     * @throws Exception
     */
    public static void updateAssetEntryHeightAndWidth(Context ctx, Id jobId, Id scoId, Id assetId) throws Exception {
        // The defaults are parsed first, so any failure falls back to 1024 by 768. The parameter
        // string is split on & and each piece on =; a piece named width or height sets that value,
        // and a later one overrides an earlier one. For example,
        // ...&width=1280&height=720&bandwidth=... yields 1280 and 720. A width or height piece
        // without = or with a non-number throws, and the catch resets both values to the defaults
        // even if one was already read.
        Long width = Long.parseLong(DEFAULT_WIDTH);
        Long height = Long.parseLong(DEFAULT_HEIGHT);
        try {
            Row jobInfo = getRecordingJob(ctx, jobId);
            String params = jobInfo.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS);
            String[] splitParams = params.split("&");
            if (splitParams != null) {
                for (String splitParam : splitParams) {
                    String[] nvPair = splitParam.split("=");
                    if (nvPair[0].equals("height")) {
                        height = Long.parseLong(nvPair[1]);
                    }
                    if (nvPair[0].equals("width")) {
                        width = Long.parseLong(nvPair[1]);
                    }
                }
            } else {
                try {
                    Config cfgWidth = new Config();
                    cfgWidth.set(Config.SECTION, "rec-services");
                    cfgWidth.set(Config.NAME, "config-encoder-service-recording-width");
                    Row cfgWidthRow = ctx.fetch(cfgWidth);
                    width = Long.parseLong(cfgWidthRow.getString(Config.VALUE));
                } catch (StatusException.NoData ex) {
                    logger.info("Could not set width for the Encoder Service parameters from 'config-encoder-service-recording-width'.  Defaulting to 125000bps overall (1MBps nominal).");
                }
                try {
                    Config cfgHeight = new Config();
                    cfgHeight.set(Config.SECTION, "rec-services");
                    cfgHeight.set(Config.NAME, "config-encoder-service-recording-height");
                    Row cfgHeightRow = ctx.fetch(cfgHeight);
                    height = Long.parseLong(cfgHeightRow.getString(Config.VALUE));
                } catch (StatusException.NoData ex) {
                    logger.info("Could not set height for the Encoder Service parameters from 'config-encoder-service-recording-height'.  Defaulting to 125000bps overall (1MBps nominal).");
                }
            }
        } catch (Exception ex) {
            height = Long.parseLong(DEFAULT_HEIGHT);
            width = Long.parseLong(DEFAULT_WIDTH);
            logger.info("Exception while trying to update completed recording job's height and width.", ex);
            logger.info("Could not set height and width for completed recording with job-id=" + jobId.getDatabaseId() +
                    ".  Using default values for height=" + DEFAULT_HEIGHT + ",width=" + DEFAULT_WIDTH + ".");
        }
        // Runs in every case, with the parsed values or the defaults.
        RecordingJobDAL.updateAssetEntryHeightAndWidth(ctx, scoId, assetId, height, width);
    }

    /** Updates an existing job status from the status reported by the encoder service.
     *
     * @param ctx
     * @param jobId
     * @param encoderServiceJobId
     * @param encoderServiceJobStatus
     * @param encoderServiceJobProgress
     * @param hostName
     * @param hostIpAddress
     * @param encoderServiceJobErrorMessage
     * @param encoderServiceJobErrorCode
     * @throws Exception
     */
    public static void updateRecordingJobStatus(Context ctx, Id jobId, String encoderServiceJobId, String encoderServiceJobStatus,
        Long encoderServiceJobProgress,
        String hostName,
        String hostIpAddress,
        String encoderServiceJobErrorMessage,
        String encoderServiceJobErrorCode) throws Exception {
        // Requires view rights (through getRecordingJob) and modify rights on the MP4 SCO. Encoder
        // statuses map to job statuses: QUEUED and WORKING go to pending, COMPLETE to downloading
        // and ERROR to error. Any other value returns without a write and without an error.
        Row mp4Row = getRecordingJob(ctx, jobId);     // The sco id, asset_id, etc are stored here.

        ctx.checkPermissions(Context.Perm.MODIFY, mp4Row.getId(RecordingConversionJob.SCO_ID));

        if (encoderServiceJobStatus.equals("QUEUED")) {
            validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_PENDING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
        } else if (encoderServiceJobStatus.equals("WORKING")) {
            validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_PENDING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
        } else if (encoderServiceJobStatus.equals("COMPLETE")) {
            validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_DOWNLOADING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
        } else if (encoderServiceJobStatus.equals("ERROR")) {
            // A missing error code is stored as -999, so an error row always carries a code.
            if (encoderServiceJobErrorCode == null) {
                encoderServiceJobErrorCode = "-999";
            }
            long curCreditAmt = mp4Row.getLong(RecordingConversionJob.CREDIT_MINUTE);
            long debitAmt = mp4Row.getLong(RecordingConversionJob.DEBIT_MINUTE);

            // The refund follows the cancel rule: a negative CREDIT_MINUTE means none, otherwise
            // it is the negated debit, for example -12 for 12 debited minutes. It goes into the
            // status write, and quota is credited only after that, so an illegal transition throws
            // before any minutes are returned.
            Long creditamt = (curCreditAmt < 0) ? null : new Long(0 - debitAmt);
            validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_ERROR, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, creditamt, hostName, hostIpAddress, encoderServiceJobErrorMessage, encoderServiceJobErrorCode);

            // Credit
            Id recordingScoId = mp4Row.getId(RecordingConversionJob.SCO_ID);
            Sco recordingSco = new Sco(recordingScoId);
            Row scoRow = ctx.fetch(recordingSco);

            Id accountId = scoRow.getId(Sco.ACCOUNT_ID);

            if (creditamt != null) {
                QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, creditamt);
            }
        }
    }

    public void registerRecording(Context ctx) throws Exception {}

    /** Creates a new concrete MP4 recording, which is essentially just a placeholder during recording conversion.  A new
     * sco record and acl record will be generated for the MP4 recording.
     * @param ctx
     * @param flvRecordingId
     * @return Row
     * @throws Exception
     */
    private static Row createMp4RecordingPlaceholder(Context ctx, Id flvRecordingId) throws Exception {
        // Fetch information about the flv recording so that we can load the corresponding mp4 ACL record
        Row sourceAclRow = ctx.fetch(new Acl(flvRecordingId));
        // The ACL row supplies only the parent id; the SCO row supplies everything copied onto the
        // placeholder.
        Row sourceFlvRecordingRow = ctx.fetch(new Sco(flvRecordingId));

        // Create a new ACL record.
        Acl mp4Acl = new Acl();
        // The id from ctx.getNextId is reused as the SCO id below, so ACL and SCO share one id.
        // The placeholder sits under the FLV's parent and is owned by the current user, not by the
        // FLV's owner.
        mp4Acl.set(Acl.ID, ctx.getNextId());
        mp4Acl.set(Acl.PARENT_ID, sourceAclRow.getId(Acl.PARENT_ID));
        mp4Acl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
        ctx.update(mp4Acl);

        // Now, create a new sco record.
        Sco mp4Sco = new Sco();
        mp4Sco.set(Sco.ID, mp4Acl.getId(Acl.ID));
        String nextMp4Name = RecordingJobDAL.getNextMp4Name(ctx, sourceFlvRecordingRow.getId(Sco.FOLDER_ID), sourceFlvRecordingRow.getString(Sco.NAME));
        mp4Sco.set(Sco.NAME, nextMp4Name);
        mp4Sco.set(Sco.DESCRIPTION, sourceFlvRecordingRow.getString(Sco.DESCRIPTION));
        mp4Sco.set(Sco.ACCOUNT_ID, sourceFlvRecordingRow.getId(Sco.ACCOUNT_ID));
        mp4Sco.set(Sco.FOLDER_ID, sourceFlvRecordingRow.getId(Sco.FOLDER_ID));
        // With the MP4 icon, scheduleRecordingJob will reject this SCO as a source. SOURCE_ID
        // links back to the FLV and is what completion follows to revoke the proxy's access.
        mp4Sco.set(Sco.ICON, Sco.ICON_MP4_ARCHIVE);
        mp4Sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
        mp4Sco.set(Sco.LANG, sourceFlvRecordingRow.getString(Sco.LANG));
        mp4Sco.set(Sco.SOURCE_ID, sourceFlvRecordingRow.getId(Sco.ID));
        mp4Sco.set(Sco.DATE_BEGIN, sourceFlvRecordingRow.getDate(Sco.DATE_BEGIN));
        mp4Sco.set(Sco.DATE_END, sourceFlvRecordingRow.getDate(Sco.DATE_END));
        mp4Sco.set(Sco.DISABLED, false);
        mp4Sco.setURL();
        ctx.update(mp4Sco);

        // Duplicate all permissions from the FLV source recording record to this MP4 recording.
        RecordingJobDAL.copyPermissions(ctx, flvRecordingId, mp4Sco.getId(Sco.ID));

        // Store the edited duration of the source recording on the MP4 recording.
        Long edDur = RecordingJobDAL.getEditedRecordingDuration(ctx, sourceFlvRecordingRow.getId(Sco.ID));
        // The edited duration in seconds becomes an hh:mm:ss string; for example, 3725 becomes
        // 01:02:05.
        if (edDur > -1) {
            AclField mp4Duration = new AclField();
            mp4Duration.set(AclField.ID, mp4Acl.getId(Acl.ID));
            mp4Duration.set(AclField.FIELD_ID, FieldName.AF_DURATION);
            mp4Duration.set(AclField.VALUE, formatSecondsAsTimeString(edDur));
            ctx.update(mp4Duration);
        } else {
            logger.info("No edited duration found for the source recording. Do not set the AF_DURATION field for this MP4 recording.");
        }

        // The stored row is fetched back, and scheduleRecordingJob reads SCO_ID and ACCOUNT_ID
        // from it.
        return ctx.fetch(new Sco(mp4Sco.getId(Sco.ID)));
    }

    public static Rows listRecordings(Context ctx, Id folderId, Filter filter) throws Exception {
        // View permission on the folder is the only check. The Filter from the handler may carry
        // the date bounds of a seminar session.
        ctx.checkPermissions(Context.Perm.VIEW, folderId);
        return RecordingJobDAL.listRecordings(ctx, folderId, filter);
    }

    /** Returns the recordings generated from the given FLV recording.  If the source is not an FLV
     * recording, an empty list is returned.
     *
     * @param ctx
     * @param sourceScoId
     * @param filter
     * @return Rows that contain information about generated recordings
     * @throws Exception
     */
    public static Rows listGeneratedRecordings(Context ctx, Id sourceScoId, Filter filter) throws Exception {
        ctx.checkPermissions(Context.Perm.VIEW, sourceScoId);

        // Generated recordings only exist for FLV recordings.
        Row sourceScoInfo = ctx.fetch(new Sco(sourceScoId));
        // Only the archive icon counts as an FLV recording. Because the permission check comes
        // first, a SCO the caller cannot view still gives access denied instead of an empty list.
        if (!sourceScoInfo.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
            return Rows.getRows(new ArrayList<Row>());
        }

        return RecordingJobDAL.listGeneratedRecordings(ctx, sourceScoId, filter);
    }

    /** Utility method that adds a special proxy viewer for the current account.  If the principal
     * already exists, it is returned, otherwise it is added anew.  The proxy viewer's password is set and
     * the requested flash recording is added to the proxy viewers ACL so the MP4 generation service can view
     * the recording.  Permissions are removed from this user when the job is marked as complete.
     * @param ctx
     * @param flvSourceRow
     * @return Row
     * @throws Exception
     */
    public static Row addEncoderServiceProxyParticipant(Context ctx, Row flvSourceRow) throws Exception {
        // The login is built from the account id, so each account has a single proxy login. When
        // the lookup throws NoData, a hidden principal of proxy-viewer type is created under an
        // ACL whose parent is the account, given the account's language and time zone, and read
        // back. Every call then resets the proxy's password from config and grants it view on the
        // FLV SCO.
        Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);

        Row proxyParticipant = null;

        // Get the account information as well as whether the proxy viewer exists.
        Account account = new Account(accountId);
        Row accountInfo = ctx.fetch(account);
        String login = "proxy-viewer@" + accountInfo.getString(Account.ID) + ".com";

        try {
            proxyParticipant = getProxyParticipantByAccount(ctx, accountId);
        } catch (StatusException.NoData ex) {
            logger.info("Creating the ProxyParticipant for recordring conversions.");
            // Add the proxy viewer and its corresponding permission.
            Acl acl = new Acl();
            // Acl.ID is not set before the update. The principal below takes the id the ACL object
            // holds after ctx.update, so principal and ACL share that id.
            acl.set(Acl.PARENT_ID, accountId);
            ctx.update(acl);

            Principal proxy = new Principal();
            proxy.set(Principal.ID, acl.getId(Acl.ID));
            proxy.set(Principal.ACCOUNT_ID, accountId);
            proxy.set(Principal.TYPE, Principal.TYPE_PROXY_VIEWER);
            proxy.set(Principal.HAS_CHILDREN, "false");
            proxy.set(Principal.NAME, login);
            proxy.set(Principal.LOGIN, login);
            proxy.set(Principal.EXT_LOGIN, login);
            proxy.set(Principal.IS_HIDDEN, true);
            ctx.update(proxy);

            Preferences accountPreferences = new Preferences();
            accountPreferences.set(Preferences.ID, accountId);
            Row accountPreferencesRow = ctx.fetch(accountPreferences);

            Preferences viewerPreferences = new Preferences();
            viewerPreferences.set(Preferences.ID, proxy.getId(Principal.ID));
            viewerPreferences.set(Preferences.LANG, accountPreferencesRow.getString(Preferences.LANG));
            viewerPreferences.set(Preferences.TIME_ZONE_ID, accountPreferencesRow.getString(Preferences.TIME_ZONE_ID));

            ctx.update(viewerPreferences);

            proxyParticipant = getProxyParticipantByAccount(ctx, accountId);   // Now read back from database to verify that it actually exists.
        }

        // The stored password may be encrypted; decrypt it in that case
        Config cfgPassword = new Config();
        cfgPassword.set(Config.SECTION, "rec-services");
        cfgPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
        Row cfgPasswordRow = ctx.fetch(cfgPassword);
        String password = cfgPasswordRow.getString(Config.VALUE);

        // Encrypted values carry the #V1# prefix written by startup and are decrypted with the
        // init vector stored in the same row; a value without the prefix is used as it is.
        if (password.startsWith("#V1#")) {
            String initVector = cfgPasswordRow.getString(Config.INIT_VECTOR);
            password = CryptoUtil.decryptAESString(password, initVector);
        }

        // Update the password for the proxy viewer here
        User user = new User();
        user.set(User.ID, proxyParticipant.getId(Principal.ID));

        // A new salt is drawn on every call, so the stored hash changes each time even though the
        // password does not. The same plaintext is what getEncoderServiceJobParams later writes
        // into the job string.
        String salt = User.getPasswordSalt();
        user.set(User.PASSWORD_SALT, salt);
        String hashed = User.hashPassword(password, salt);
        user.set(User.PASSWORD, hashed);
        ctx.update(user);

        // Set the ACL entry so the proxy viewer can view the recording to be processed.
        AclEntry aclEntry = new AclEntry();
        aclEntry.set(AclEntry.PRINCIPAL_ID, proxyParticipant.getId(Principal.ID));
        aclEntry.set(AclEntry.ID, flvSourceRow.getId(Sco.ID));
        aclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
        // Grants the proxy view on the FLV SCO; updateRecordingJobStatusAsComplete deletes this
        // entry.
        ctx.update(aclEntry);

        return proxyParticipant;
    }

    /** Returns database information about the proxy viewer.
     *
     * @param ctx
     * @param accountId
     * @return Row
     * @throws Exception
     */
    public static Row getProxyParticipantByAccount(Context ctx, Id accountId) throws Exception {
        // A NoData exception from the DAL passes through unchanged;
        // addEncoderServiceProxyParticipant uses it to decide whether to create the proxy.
        return RecordingJobDAL.getProxyParticipantByAccount(ctx, accountId);
    }

    /** Returns a string that corresponds to a query string to be passed to the Encoder Service.  The query string
     * includes information about the proxy participant to be used for logging into the Connect server, the URL of the
     * FLV media that is used during the recording conversion, and information about the height/width, bitrate and
     * duration of the MP4 media that is being generated.
     * @param ctx
     * @param flvSourceRow
     * @return String
     * @throws Exception
     */
    public static String getEncoderServiceJobParams(Context ctx, Row flvSourceRow, String width, String height, String overallBitrate, String duration) throws Exception {
        // The proxy must already exist; the DAL lookup is not guarded here.
        Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);

        // Request the proxy viewer of the account; also retrieve the account information
        // for the domain name.
        Row proxyViewer = RecordingJobDAL.getProxyParticipantByAccount(ctx, accountId);

        Config cfgPassword = new Config();
        cfgPassword.set(Config.SECTION, "rec-services");
        cfgPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
        Row cfgPasswordRow = ctx.fetch(cfgPassword);
        String password = cfgPasswordRow.getString(Config.VALUE);
        if (password.startsWith("#V1#")) {
            password = CryptoUtil.decryptAESString(password, cfgPasswordRow.getString(Config.INIT_VECTOR));
        }

        Row accountInfo = ctx.fetch(new Account().set(Account.ID, accountId));
        String accountProtocol = ConfigProperty.adminProtocol.equalsIgnoreCase("https://")?"https":"http";
        String accountDomainName = accountInfo.getString(Account.DOMAIN_NAME);

        String flvUrlPath = flvSourceRow.getString(Sco.URL);
        // The FLV URL is the account's domain plus the SCO's URL path; for example, domain DOMAIN
        // with path /p123/ gives https%3A//DOMAIN/p123/.
        String flvRecordingUrl = accountProtocol + "%3A//" + accountDomainName + flvUrlPath;

        // Now, build the parameter string to be passed to the encoder service.
        StringBuilder serviceParams = new StringBuilder();
        serviceParams.append("ac://");
        serviceParams.append(accountProtocol + "%3A//");
        serviceParams.append(accountDomainName);
        serviceParams.append("/common/meetingAS3/shell/shell.swf");
        serviceParams.append("?login=" + proxyViewer.getString(Principal.LOGIN));
        serviceParams.append("&password=" + password);
        serviceParams.append("&connect_recording_url=" + flvRecordingUrl);
        serviceParams.append("&pbMode=zappa");
        serviceParams.append("&makeMP4=true");

        serviceParams.append("&width=" + width);
        serviceParams.append("&height=" + height);
        serviceParams.append("&bandwidth=" + overallBitrate);
        serviceParams.append("&duration=" + duration);

        serviceParams.append("&clustername=" + ConfigProperty.adminHost);
        return serviceParams.toString();
    }

    /** Checks the account's RecordingServiceDisabled and Mp4EncoderDisabled feature entries.  Access is denied
     * if either entry cannot be found.
     * @param ctx
     * @throws Exception
     */
    private static void checkRecordingServiceFeatureIsEnabled(Context ctx) throws Exception {
        // Each fetch only tests that the account has a row for that feature id; the fetched rows
        // are not examined.
        try {
            AccountFeature recordingServiceDisabled = new AccountFeature();
            recordingServiceDisabled.set(AccountFeature.ID, ctx.getAccount());
            recordingServiceDisabled.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_RECORDING_SERVICE_DISABLED);
            ctx.fetch(recordingServiceDisabled);
        } catch (StatusException.NoData ex){
            throw new StatusException.NoAccess.Denied();
        }

        try {
            AccountFeature recordingServiceDisabled = new AccountFeature();
            recordingServiceDisabled.set(AccountFeature.ID, ctx.getAccount());
            recordingServiceDisabled.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_MP4_ENCODER_DISABLED);
            ctx.fetch(recordingServiceDisabled);
        } catch (StatusException.NoData ex){
            throw new StatusException.NoAccess.Denied();
        }
    }

    /** Sends an email notification to the owners of the recording jobs matched by the filter.
     * @param ctx
     * @param accountId
     * @param filter
     * @param subject
     * @param emailBody
     * @throws Exception
     */
    public static void sendNotificationToRecordingOwners(
        Context ctx,
        Id accountId,
        Filter filter,
        String subject,
        String emailBody) throws Exception {

        // Validation runs in order: non-empty subject and body, a filter whose WHERE text contains
        // JOB_ID, modify permission on the account, then at least one matching job. An id that
        // matches nothing therefore gives NoSuchItem instead of an empty send.
        if (subject == null || subject.equals("")) {
            throw new StatusException.Invalid.Format(FieldName.AF_AD_EMAIL_SUBJECT, 0);
        }
        if (emailBody == null || emailBody.equals("")) {
            throw new StatusException.Invalid.Format("email-body", 0);
        }

        // This is a text test on the generated SQL, so any filter whose WHERE clause mentions
        // JOB_ID passes.
        if (!filter.getWhereSQL().contains("JOB_ID")) {
            throw new StatusException.Invalid.Missing("filter-job-id", 4);
        }

        // Check permission
        ctx.checkPermissions(Context.Perm.MODIFY, accountId);

        // Reads the account queue straight from the DAL, so the feature-row check in
        // getMp4EncoderQueue is not applied here.
        Rows rows = RecordingJobDAL.getMp4EncoderQueue(ctx, accountId, filter);

        if (rows.rowCount() == 0) {
            throw new StatusException.Invalid.NoSuchItem("filter-job-id", 4);
        }

        // list the emails of the rows to send the email
        Iterator<Row> iter = rows.iterator();

        // The HashSet drops duplicates, and rows with a null email are skipped, so an owner with
        // several jobs is mailed once. HashSet order is unspecified, so the recipient order in the
        // CSV can vary.
        Set<String> recipientEmails = new HashSet<String>();
        Row row;

        while(iter.hasNext()) {
            row = iter.next();
            if(!row.isNull(FieldName.AF_EMAIL)) {
                recipientEmails.add(row.getString(FieldName.AF_EMAIL));
            }
        }

        String emailList = TextUtil.toCsvString(recipientEmails);

        // Get the administrator's principal id and their email address

        Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
        // The sender address is the current user's email, read from a full Principal row.
        String emailFrom = principalInfo.getString(FieldName.AF_EMAIL);

        String lang = ctx.getLanguage();
        // The encoding and template are localized to the request language. The template's
        // placeholders are filled from details, the result is trimmed, and the whole text goes to
        // Mail.sendMail.
        String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
        String emailTemplate = (String) LocalizedMessages.getMessage(lang, "default-email-template");

        // Generate the substitution map
        Map<String, String> details = new HashMap<String, String>();

        details.put(FieldName.AF_AD_USER_EMAIL, emailFrom);
        details.put(FieldName.AF_AD_EMAIL_TO, emailList);
        details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
        details.put("email-body", emailBody);

        emailTemplate = TemplateUtil.formatDetails(emailTemplate, details);   // Create the email text
        emailTemplate = emailTemplate.trim();

        // Send the email
        Mail.sendMail(emailTemplate, encoding, false, false, null);
    }

    private static void validateTransitionAndChangeStatus(Context ctx, Id jobId, String jobStatus,
        String encoderServiceJobId,
        String encoderServiceJobStatus,
        Long encoderServiceJobProgress,
        Long credit, String hostName, String hostIpAddress,
        String encoderServiceJobErrorMessage,
        String encoderServiceJobErrorCode) throws Exception {

        // Reads the job fresh, checks the job-status move, then checks the encoder-status move.
        // Once the stored encoder status is COMPLETE, any later report is rewritten to COMPLETE
        // and its check is skipped. For example, a WORKING report arriving after COMPLETE keeps
        // COMPLETE, while the job status still changes if the move is allowed.
        Row currentJob = getRecordingJob(ctx, jobId);
        if (!RecordingJobValidationUtil.validateStatusTransition(currentJob.getString(RecordingConversionJob.JOB_STATUS), jobStatus)) {
            logger.warn("Illegal status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.JOB_STATUS) + " New state: " + jobStatus);
            throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.JOB_STATUS, 3);
        }

        // Once the encoder service has reported COMPLETE, keep that status.
        if (currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS) != null && currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS).equals("COMPLETE")) {
            encoderServiceJobStatus = "COMPLETE";
        } else if (!RecordingJobValidationUtil.validateEncoderServiceStatusTransition(currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS), encoderServiceJobStatus)) {
            logger.warn("Illegal encoder service status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS) + " New state: " + encoderServiceJobStatus);
            throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, 0);
        }

        RecordingJobDAL.updateRecordingJobStatus(ctx, jobId, jobStatus, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, credit, hostName, hostIpAddress, encoderServiceJobErrorMessage, encoderServiceJobErrorCode);
    }

    /** Handle various Encoder Service error codes
     * @param ctx
     * @param error
     * @param jobId
     * @param encoderId
     * @return true if the code has already been handled and no further action by the caller is necessary. false otherwise
     * @throws Exception
     */
    private static Boolean checkEncoderErrors(Context ctx, String error, Id jobId, String encoderId) throws Exception {

        // The error code string really is a number, convert
        Long errorCode = null;
        // A code that is not a number returns false, so the caller goes on with the normal status
        // update and stores the code as sent.
        try {
            errorCode = Long.parseLong(error);
        } catch (NumberFormatException e) {
            logger.warn("In RecordingJobManager, UpdateRecordingJobStatus handler: " + "Encoder service error code recieved that isn't a number. This should never happen.", e);
            return false;
        }

        // A positive code whose encoder job id differs from the one stored on the job is ignored
        // by returning true, so a report for another encoder job leaves this one untouched. A zero
        // or negative code, or a missing id on either side, skips this test.
        Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));

        // Ignore errors reported for a different encoder service job
        if (errorCode > 0 && encoderId != null && jobRow.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID) != null &&
                !jobRow.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID).equals(encoderId)) {
            return true;
        }
        // A job already scheduled for retry needs no further handling.
        if (isJobScheduledForRetry(jobRow)) {
            return true;
        }
        // While a retry date is set, every further error report is absorbed. Otherwise an error
        // record is written first, and the code is then looked up in EncoderError; a retry is
        // scheduled when the error allows retries and the job has used fewer. For example, an
        // error allowing 3 with job RETRY_NUMBER 2 schedules retry 3 and returns true; at 3 it
        // returns false and the caller marks the job as error. An unknown code (NoData) also
        // returns false.
        try {
            // Record the error code, then schedule a retry if the error allows more retries.
            Row errorRow = null;
            createErrorRecord(ctx, jobId, encoderId, errorCode);

            errorRow = ctx.fetch(EncoderError.class, errorCode);
            if (errorRow.getLong(EncoderError.RETRY_NUMBER) > 0 && jobRow.getLong(RecordingConversionJob.RETRY_NUMBER) < errorRow.getLong(EncoderError.RETRY_NUMBER)) {
                updateRecordingJobWithRetryData(ctx, errorRow.getLong(EncoderError.RETRY_WAIT_MINUTES), jobId, jobRow.getLong(RecordingConversionJob.RETRY_NUMBER) + 1L);
                return true;
            }
        } catch (StatusException.NoData e) {
            logger.warn("In RecordingJobManager, UpdateRecordingJobStatus handler: " + "Encoder service error code recieved that doesn't exist in local database. Marking job status as error.", e);
        }
        return false;
    }

    /** Returns whether the job has a retry date set.
     * @param jobRow
     * @return true if a retry date is set
     */
    private static Boolean isJobScheduledForRetry(Row jobRow) {
        try {
            // An unset date, or a row that rejects the date field as invalid, counts as not
            // scheduled.
            if (jobRow.getDate(RecordingConversionJob.DATE_RETRY) == null) {
                return false;
            }
        } catch (StatusException.Invalid e) {
            return false;
        }
        return true;
    }

    private static void createErrorRecord(Context ctx, Id jobId, String encoderId, Long errorId) throws Exception {
        // Stores one row per reported error, keyed by job, numeric code and encoder job id, which
        // may be null.
        EncoderJobErrorRecord errorRecord = new EncoderJobErrorRecord();
        errorRecord.set(EncoderJobErrorRecord.JOB_ID, jobId);
        errorRecord.set(EncoderJobErrorRecord.ERROR_ID, errorId.longValue());
        errorRecord.set(EncoderJobErrorRecord.ENCODER_SERVICE_JOB_ID, encoderId);
        RecordingJobDAL.createJobEncoderErrorRecord(ctx, errorRecord);
    }

    private static void updateRecordingJobWithRetryData(Context ctx, Long waitMinutes, Id jobId, Long retryNumber) throws Exception {
        // The retry date is now plus waitMinutes in the default calendar; for example, 10 gives
        // ten minutes from now. intValue truncates a wait beyond the int range.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, waitMinutes.intValue());
        RecordingJobDAL.updateJobRetryValues(ctx, jobId, c.getTime(), retryNumber);
    }

    /**
     * Tries the owner found through a shortcut first, then falls back to the SCO's owner info;
     * returns null when neither lookup finds a principal.
     */
    public static Row findRecordingOwnerPrincipal(Context ctx, Id scoId) throws Exception {
        Row result = null;

        try {
            result = ScoDAL.getScoOwnerByShortcut(ctx, scoId);
        } catch (StatusException.NoData notLocal) {
            try {
                result = ScoDAL.getScoOwnerInfo(ctx, scoId);
            } catch (StatusException.NoData data) {
                // Nothing to do. Principal does not exist.
            }
        }
        return result;
    }

    private static String formatSecondsAsTimeString(Long seconds) {
        // Hours are not wrapped at 24, and each part gets a leading zero only when it is below 10:
        // 3725 gives 01:02:05, and 360000 gives 100:00:00. Callers pass only values above -1.
        long sec = seconds % 60;
        long min = seconds / 60;
        long hour = min / 60;
        min = min % 60;
        return (hour < 10 ? "0" : "") + hour + (min < 10 ? ":0" : ":") + min + (sec < 10 ? ":0" : ":") + sec;
    }

    /**
     * Prints the CSV form of a set built from ten adds in which one value repeats, so nine entries
     * appear, in HashSet order.
     */
    public static final void main(String[] args) {
        Set<String> recipientEmails = new HashSet<String>();
        recipientEmails.add("test.user1@mail.example");
        recipientEmails.add("test.user2@mail.example");
        recipientEmails.add("test.user2@mail.example");
        recipientEmails.add("test.user3@mail.example");
        recipientEmails.add("test.user4@mail.example");
        recipientEmails.add("test.user5@mail.example");
        recipientEmails.add("test.user6@mail.example");
        recipientEmails.add("test.user7@mail.example");
        recipientEmails.add("test.user8@mail.example");
        recipientEmails.add("test.user9@mail.example");

        String emailList = TextUtil.toCsvString(recipientEmails);
        System.out.println(emailList);
    }
}
