/*
 * Describes recording conversion job records in PPS_RECORDING_CONVERSION_JOBS. Each record links
 * the job to its target and source ids, an account and a principal, along with debit and credit
 * minute values. It also keeps the recording service host and address, the job id, status,
 * progress, parameters and error details reported by an encoder service, and retry bookkeeping.
 * JOB_STATUS is a single-character field backed by a six-state enum. The ES_JOB_STATUS_* strings
 * are separate plain constants for encoder-side states. The constructors wrap a row or set JOB_ID,
 * and validate never adds an error.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * Data model for recording conversion jobs requests 
 *
 */
public class RecordingConversionJob extends Info {

    private static final Fields fields = new Fields("PPS_RECORDING_CONVERSION_JOBS");

    public static final String JOB_ID = fields.primaryKey("job-id");
    public static final String SCO_ID = fields.addId("sco-id"); 
    public static final String SOURCE_SCO_ID = fields.addId("source-sco-id"); 
    public static final String ACCOUNT_ID = fields.addId("account-id"); 
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    /**
     * DEBIT_MINUTE, CREDIT_MINUTE and RETRY_NUMBER are registered with addId rather than addLong,
     * so they carry the same field kind as the other id fields.
     */
    public static final String DEBIT_MINUTE = fields.addId("debit-minute"); 
    public static final String CREDIT_MINUTE = fields.addId("credit-minute"); 
    public static final String JOB_STATUS = fields.addChar("job-status");
    public static final String REC_SERVICE_HOST_NAME = fields.addString("rec-service-host-name", 0, 254);
    public static final String REC_SERVICE_IP_ADDRESS = fields.addString("rec-service-ip-address", 0, 64);
    public static final String ENCODER_SERVICE_JOB_ID = fields.addString("encoder-service-job-id", 0, 1024);
    /**
     * This is free text, bounded to 64 by addString, and it is kept apart from JOB_STATUS; the two
     * are not linked by any code in this class.
     */
    public static final String ENCODER_SERVICE_JOB_STATUS = fields.addString("encoder-service-job-status", 0, 64);
    public static final String ENCODER_SERVICE_JOB_PROGRESS = fields.addLong("encoder-service-job-progress");
    public static final String ENCODER_SERVICE_JOB_PARAMS = fields.addString("encoder-service-job-params", 0, 4096);
    public static final String ENCODER_SERVICE_ERROR_CODE = fields.addString("encoder-service-error-code", 0, 64);
    public static final String ENCODER_SERVICE_ERROR_MESSAGE = fields.addString("encoder-service-error-message", 0, 4096);
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();
    /**
     * DATE_RETRY and RETRY_NUMBER are plain fields, and this class neither increments the count
     * nor schedules anything from the date.
     */
    public static final String DATE_RETRY = fields.addDate("date-retry");
    public static final String RETRY_NUMBER = fields.addId("retry-number");
    public static final String DISABLED = fields.addDisabled();
    
    /**
     * Each code is a status letter widened to long. For example, (long) 'Q' is 81 and (long) 'C'
     * is 67, which lets the enum sit on the character field JOB_STATUS.
     */
    public static final Enum ENUM_JOB_STATUS = fields.addEnum(JOB_ID, JOB_STATUS);    
    public static final String STATUS_QUEUE = ENUM_JOB_STATUS.add((long) 'Q', "job-queued");
    public static final String STATUS_PENDING = ENUM_JOB_STATUS.add((long) 'P', "job-pending");
    public static final String STATUS_CANCELLED = ENUM_JOB_STATUS.add((long) 'X', "job-cancelled");
    public static final String STATUS_ERROR = ENUM_JOB_STATUS.add((long) 'E', "job-error");
    public static final String STATUS_DOWNLOADING = ENUM_JOB_STATUS.add((long) 'D', "job-downloading");
    public static final String STATUS_COMPLETED = ENUM_JOB_STATUS.add((long) 'C', "job-completed");
    
    /**
     * These four strings are not passed to fields or to ENUM_JOB_STATUS, so they add no field and
     * no enum value; they exist only as Java constants.
     */
    public static final String ES_JOB_STATUS_QUEUED = "QUEUED";
    public static final String ES_JOB_STATUS_WORKING = "WORKING";
    public static final String ES_JOB_STATUS_ERROR = "ERROR";    
    public static final String ES_JOB_STATUS_COMPLETE = "COMPLETE";
    
    @Override
    protected Fields getFields() {
        return fields;
    }	
    
    public RecordingConversionJob() { }
    public RecordingConversionJob(Context ctx, Row row) { super(ctx, row); }
    public RecordingConversionJob(Row row) { super(row); }
    
    public RecordingConversionJob(Id id) throws StatusException {
        set(JOB_ID,id);
    }

    /**
     * No checks are made on status values, retry counts or required ids here, so any combination
     * is accepted at this layer.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }
}
