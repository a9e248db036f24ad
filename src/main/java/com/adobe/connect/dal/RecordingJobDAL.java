/*
 * Stores, claims and lists recording conversion jobs and the recordings they produce through
 * static methods that each take a Context. Each method either runs SQL through a prepared
 * Statement or reads and writes RecordingConversionJob and EncoderJobErrorRecord records with
 * fetch and update. A caller queues work with scheduleRecordingJob, claims it with
 * getNextQueuedJob and reports progress with updateRecordingJobStatus. A failed attempt is logged
 * with createJobEncoderErrorRecord and given a retry time with updateJobRetryValues, which makes
 * the job claimable again once that time passes, and cancelRecordingJob takes a SCO's jobs out of
 * play. The other queries list jobs and recordings by folder, account, source or principal, choose
 * the next numbered name, and page through jobs through two private helpers that must add WHERE
 * conditions and bind their values in the same order.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and a logger; every database access goes through the Context passed
 * in, so the class keeps no connection of its own.
 */
public class RecordingJobDAL {
	
	/**
	 * Used only by updateAssetEntryHeightAndWidth, which logs its update failures here instead of
	 * rethrowing them.
	 */
	public static Logger logger = LogManager.getLogger(RecordingJobDAL.class);
	
	/**
	 * Claims the oldest eligible job for the recording service named by recServiceHostName and
	 * recServiceIpAddress and returns the job as stored afterwards. timeout is in hours, because
	 * it is compared with DATEDIFF(hour, ...) on DATE_MODIFIED.
	 */
	public static Row getNextQueuedJob(Context ctx, String recServiceHostName, String recServiceIpAddress, Long timeout) throws Exception{
				
		// A job is eligible if it is queued ('Q'), or if it is in 'P' or 'D' and has either been
		// untouched for at least timeout hours or passed its DATE_RETRY. Stale and retried jobs
		// skip the limits. A 'Q' job is taken only while its account has fewer in-flight ('P' or
		// 'D') jobs than config-rs-queue-account-max and all accounts together have fewer than
		// config-rs-queue-cluster-max. Example: with an account limit of 3 and three of the
		// account's jobs in 'P', its queued jobs wait while other accounts' jobs are picked.
		// DATE_CREATED ASC makes the oldest eligible job win.
		String sql = "SELECT TOP 1 " +
				"J.JOB_ID," + 
				"J.SCO_ID," +
				"J.SOURCE_SCO_ID," +
				"J.DATE_CREATED, J.DATE_MODIFIED, S.ACCOUNT_ID, J.JOB_STATUS, S.NAME, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, S.URL_PATH," +
				"J.REC_SERVICE_HOST_NAME, J.REC_SERVICE_IP_ADDRESS " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S " +
				"WHERE S.SCO_ID = J.SCO_ID " +			
				"AND S.DISABLED IS NULL AND J.DISABLED IS NULL AND (J.JOB_STATUS = 'Q' " +
				"OR (J.JOB_STATUS IN ('P', 'D') AND DATEDIFF(hour, J.DATE_MODIFIED, GETUTCDATE()) >= ?) " +
				"OR (J.JOB_STATUS IN ('P', 'D') AND J.DATE_RETRY IS NOT NULL AND J.DATE_RETRY < GETUTCDATE()) " +
				") " +
				"AND (J.JOB_STATUS IN ('P', 'D') " +
				"OR (((SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 WHERE S1.SCO_ID = J1.SCO_ID " +
				"AND S1.DISABLED IS NULL AND J1.ACCOUNT_ID = S.ACCOUNT_ID AND J1.JOB_STATUS IN ('P', 'D') AND J1.DISABLED IS NULL) " +
				"< (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-account-max' AND section = 'rec-services')) " +
				"AND ((SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 WHERE S1.SCO_ID = J1.SCO_ID " +
				"AND S1.DISABLED IS NULL AND J1.JOB_STATUS IN ('P', 'D') AND J1.DISABLED IS NULL) " +
				"< (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-cluster-max' AND section = 'rec-services'))" +
				")) " +
				"ORDER BY J.DATE_CREATED ASC";
		
		Statement ps = ctx.prepareStatement(sql);
		// The only placeholder is the staleness threshold. DATEDIFF counts hour boundaries
		// crossed, so a 'P' job modified at 10:59 counts as one hour old at 11:01, and with
		// timeout 1 it is eligible again.
		ps.setLong(1, timeout);
		Row nextJob = ps.getRow();
		
		// Holds only the fields set below: the job id, the new owner's host name and IP, status
		// pending and a null retry date, plus the cleared encoder fields when the job was already
		// in 'P' or 'D'.
		RecordingConversionJob updateJob = new RecordingConversionJob();
		updateJob.set(RecordingConversionJob.JOB_ID, nextJob.getId(RecordingConversionJob.JOB_ID));
		
		updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		updateJob.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, recServiceHostName);
		updateJob.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, recServiceIpAddress);
		
		updateJob.setNull(RecordingConversionJob.DATE_RETRY);
		
		// a job picked up again in "P" or "D" state gets its encoder service part cleared
		if (nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_PENDING) || 
				nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_DOWNLOADING)) {
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS);
			updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		}		
		
		// The claim takes the job only while it is still eligible as read above, so of two services
		// that read the same job the second gets NoData, as when no job is waiting. The row is then
		// fetched again so that the caller sees the stored state after the update.
		ps = ctx.prepareStatement("UPDATE PPS_RECORDING_CONVERSION_JOBS SET JOB_STATUS = 'P', DATE_RETRY = NULL, DATE_MODIFIED = GETUTCDATE() " +
				"WHERE JOB_ID = ? AND (JOB_STATUS = 'Q' " +
				"OR (JOB_STATUS IN ('P', 'D') AND (DATEDIFF(hour, DATE_MODIFIED, GETUTCDATE()) >= ? OR DATE_RETRY < GETUTCDATE())))");
		ps.setId(1, nextJob.getId(RecordingConversionJob.JOB_ID));
		ps.setLong(2, timeout);
		if (ps.executeUpdates() == 0)
			throw new StatusException.NoData();
		// Runs only after the guarded UPDATE changed the row. A caller that lost the race
		// therefore never writes its host name and IP over the winner's, and the encoder fields
		// are cleared only on a job this caller holds.
		ctx.update(updateJob);
		
		return ctx.fetch(new RecordingConversionJob(nextJob.getId(RecordingConversionJob.JOB_ID)));
		
	}
	
	/**
	 * Lists, across all accounts, the live jobs in 'P' that already carry an encoder job id;
	 * filter is handed to prepareStatement with the SQL. The owner comes from PPS_ACLS joined on
	 * the job's SCO_ID. SOURCE_RECORDING_DURATION is DATE_END minus DATE_BEGIN in milliseconds on
	 * the row aliased SOURCE_SCO, which is the job's own SCO: a begin of 10:00:00 and an end of
	 * 10:30:00 give 1800000.
	 */
	public static Rows getMp4EncoderClusterQueue(Context ctx, Filter filter) throws Exception{
		
		String sql =           "SELECT J.JOB_ID, " + 
				"J.SCO_ID, " +
				"J.ACCOUNT_ID, " +
				"A.OWNER_PRINCIPAL_ID, " +
				"J.JOB_STATUS, " +
				"(SELECT TOP 1 NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
				"(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID " +
				"AND AF.FIELD_ID=1) AS EMAIL, " +
				"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
				"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN," +
				"SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
				"J.ENCODER_SERVICE_JOB_ID, " +
				"J.ENCODER_SERVICE_JOB_STATUS, " +
				"J.ENCODER_SERVICE_JOB_PROGRESS, " +
				"J.ENCODER_SERVICE_JOB_PARAMS, " +
				"J.DATE_CREATED AS DATE_SUBMITTED, " + 
				"J.DATE_MODIFIED, " +
				"J.DISABLED " +
				"" +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
				"WHERE J.SCO_ID = A.ACL_ID AND" +
				" J.SCO_ID = SOURCE_SCO.SCO_ID AND" +
				" J.DISABLED IS NULL AND" +
				" J.JOB_STATUS = 'P' AND " +
				"J.ENCODER_SERVICE_JOB_ID IS NOT NULL";
		Statement ps = ctx.prepareStatement(sql, filter);
		return ps.getRows();
		
	}
	
	
	/**
	 * Per-account variant that lists every live job of accountId except cancelled ('X') ones,
	 * whatever their status. It adds the SCO's name and icon and ENCODER_SERVICE_ERROR_CODE, and
	 * rows whose SCO is disabled drop out.
	 */
	public static Rows getMp4EncoderQueue(Context ctx, Id accountId, Filter filter) throws Exception{
	
		String sql =           "SELECT J.JOB_ID, " + 
				"J.SCO_ID, " +
				"J.ACCOUNT_ID, " +
				"A.OWNER_PRINCIPAL_ID, " +
				"J.JOB_STATUS, " +
				"SOURCE_SCO.NAME AS NAME, " +
				"SOURCE_SCO.ICON AS ICON, " +
				"(SELECT TOP 1 NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
				"(SELECT TOP 1 VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID " +
				"AND AF.FIELD_ID=1) AS EMAIL, " +
				"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
				"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN," +
				"SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
				"J.ENCODER_SERVICE_JOB_ID, " +
				"J.ENCODER_SERVICE_JOB_STATUS, " +
				"J.ENCODER_SERVICE_JOB_PROGRESS, " +
				"J.ENCODER_SERVICE_JOB_PARAMS, " +
				"J.ENCODER_SERVICE_ERROR_CODE, " +
				"J.DATE_CREATED AS DATE_SUBMITTED, " +
				"J.DATE_MODIFIED, " +
				"J.DISABLED " +
				"" +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
				"WHERE J.SCO_ID = A.ACL_ID AND" +
				" J.SCO_ID = SOURCE_SCO.SCO_ID AND" +
				" SOURCE_SCO.DISABLED IS NULL AND" +
				" J.DISABLED IS NULL AND J.JOB_STATUS NOT IN ('X')" +
				" AND J.ACCOUNT_ID = ?";
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, accountId);
		return ps.getRows();
	
	}
	
	/**
	 * Lists jobs whose SCO was made from a source SCO lying in folderId, found through
	 * S.SOURCE_SCO_ID = S2.SCO_ID. The outer SELECT * ... X WHERE 1=1 makes computed columns such
	 * as DURATION (always 0 here) and FILENAME plain columns of X. FILENAME is one asset entry
	 * name of asset type 0 for the SCO's current VERSION, excluding flvplayer.swf; TOP 1 has no
	 * ORDER BY, so which one comes back is not fixed.
	 */
	public static Rows listRecordingJobs(Context ctx, Id folderId, Filter filter) throws Exception{ 
		
		String sql =           "SELECT * FROM (" + 
				"SELECT " +
				"J.JOB_ID, " +
				"J.SCO_ID, " +
				"J.SOURCE_SCO_ID, " +
				"J.ACCOUNT_ID," +
				"J.DATE_CREATED, J.DATE_MODIFIED, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_ERROR_CODE, S.FOLDER_ID, S.NAME, S.URL_PATH," +
				" (SELECT 0) AS DURATION " +
				", (SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND " +
				" SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND " + 
				" +A.ASSET_ID = AE.ASSET_ID AND " + 
				" AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S ," +
				" PPS_SCOS S2 " +
				"WHERE J.SCO_ID = S.SCO_ID AND " +				
				"S.SOURCE_SCO_ID=S2.SCO_ID AND S.DISABLED IS NULL AND S2.FOLDER_ID = ? " +
				") X " +
				"WHERE 1=1";
		
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, folderId);
		return ps.getRows();
	}
	
	/**
	 * Same shape as listRecordingJobs but keyed by the source SCO itself and limited to jobs still
	 * in progress ('Q', 'P' or 'D'). It returns no ENCODER_SERVICE_ERROR_CODE column.
	 */
	public static Rows listRecordingJobsBySourceScoId(Context ctx, Id sourceScoId, Filter filter) throws Exception{ 
		
		String sql =           "SELECT * FROM (" + 
				"SELECT " +
				"J.JOB_ID, " +
				"J.SCO_ID, " +
				"J.SOURCE_SCO_ID, " +
				"J.ACCOUNT_ID," +
				"J.DATE_CREATED, J.DATE_MODIFIED, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, S.FOLDER_ID, S.NAME, S.URL_PATH," +
				" (SELECT 0) AS DURATION " +
				", (SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND " +
				" SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND " + 
				" +A.ASSET_ID = AE.ASSET_ID AND " + 
				" AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S " +
				"WHERE J.SCO_ID = S.SCO_ID AND " +				
				"S.DISABLED IS NULL AND S.SOURCE_SCO_ID = ? AND J.JOB_STATUS IN ('Q','P', 'D')" +
				") X " +
				"WHERE 1=1";
				
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, sourceScoId);
		return ps.getRows();
	}
	
	/**
	 * Loads one job by id through ctx.fetch rather than SQL; scheduleRecordingJob and
	 * getNextQueuedJob return their results through the same kind of fetch.
	 */
	public static Row getRecordingJob(Context ctx, Id jobId) throws Exception{
		
		return ctx.fetch(new RecordingConversionJob(jobId) );
	}
	

	
	/**
	 * Maps an encoder-side job id string back to the job, read as one row with getRow; a job whose
	 * SCO is disabled is not found.
	 */
	public static Row getRecordingJobByEncoderServiceJobId(Context ctx, String encoderServiceJobId) throws Exception{
		
		String sql =""+
				"SELECT " +				
				"J.JOB_ID," + 
				"J.SCO_ID," +
				"J.SOURCE_SCO_ID," +
				"J.DATE_CREATED, J.DATE_MODIFIED, S.ACCOUNT_ID, J.JOB_STATUS, S.NAME, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, S.URL_PATH " +				
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S " +
				"WHERE J.ENCODER_SERVICE_JOB_ID = ? AND  J.SCO_ID = S.SCO_ID " +
				" AND S.DISABLED IS NULL ";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setString(1, encoderServiceJobId);
		return ps.getRow();
		
	}
	
	
	/**
	 * Skips cancelled and disabled jobs. Because cancelRecordingJob always sets DISABLED, a SCO
	 * has no job here after it has been cancelled, even when changeStatus was false.
	 */
	public static Row getRecordingJobByScoId(Context ctx, Id scoId) throws Exception{
		
		String sql = "SELECT * FROM PPS_RECORDING_CONVERSION_JOBS WHERE SCO_ID = ? AND " +
				// exclude canceled jobs
				"JOB_STATUS!='X' AND DISABLED IS NULL";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		return ps.getRow();
		
	}

	
	/**
	 * Queues the given job. An id is drawn from ctx.getNextId only when the record has none,
	 * otherwise the caller's JOB_ID is kept. JOB_STATUS is overwritten with STATUS_QUEUE whatever
	 * the caller set, and the row is fetched back so the caller sees the stored values.
	 */
	public static Row scheduleRecordingJob(Context ctx, RecordingConversionJob job ) throws Exception{
		
		if ( !job.contains(RecordingConversionJob.JOB_ID) ) {
			job.set(RecordingConversionJob.JOB_ID, ctx.getNextId());
		}
		
		job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_QUEUE);
		
		ctx.update(job);
		
		Id jobId = job.getId(RecordingConversionJob.JOB_ID);
		return ctx.fetch(new RecordingConversionJob(jobId) );
	}
	
	
	/**
	 * Disables every job row of scoId at the current UTC time and sets CREDIT_MINUTE to the
	 * negative of DEBIT_MINUTE, so a DEBIT_MINUTE of 12 gives a CREDIT_MINUTE of -12. JOB_STATUS
	 * is also set to 'X' only when changeStatus is true. Disabled rows no longer match
	 * getNextQueuedJob or getRecordingJobByScoId, whatever their status.
	 */
	public static void cancelRecordingJob(Context ctx, Id scoId, boolean changeStatus) throws Exception{
		
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET "+
			(changeStatus ? "JOB_STATUS='X', " : "")+
			"CREDIT_MINUTE = (0-DEBIT_MINUTE), DISABLED=GETUTCDATE() WHERE SCO_ID=?";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		ps.executeUpdate();
	
	}
		
	
 
	
	
	/**
	 * Writes a status report for jobId in one ctx.update. recordingJobStatus and
	 * encoderServiceJobStatus are put on the record as passed, even when null. Every other
	 * argument is set only when it is not null, so passing null keeps that field off the record;
	 * clearing a field is done with setNull, as getNextQueuedJob does.
	 */
	public static void updateRecordingJobStatus(Context ctx, 
												Id jobId , 
												String recordingJobStatus, 
												String encoderServiceJobId, 
												String encoderServiceJobStatus, 
												Long encoderServiceJobProgress, 
												Long credit,
												String hostName,
												String hostIpAddress, 
												String encoderServiceErrorMessage,
												String encoderServiceErrorCode) throws Exception {
		
		RecordingConversionJob job = new RecordingConversionJob( jobId );
		job.set(RecordingConversionJob.JOB_STATUS, recordingJobStatus);
		job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, encoderServiceJobStatus);
		
		if (encoderServiceJobId != null) job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_ID, encoderServiceJobId);
		if (encoderServiceJobProgress != null) job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS, encoderServiceJobProgress.longValue());			
		// CREDIT_MINUTE is the same column that cancelRecordingJob sets to minus DEBIT_MINUTE.
		if (credit != null) job.set(RecordingConversionJob.CREDIT_MINUTE, credit.longValue());
		if (hostName != null) job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, hostName);
		if (hostIpAddress != null) job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, hostIpAddress);
		if (encoderServiceErrorMessage != null) job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE, encoderServiceErrorMessage);
		if (encoderServiceErrorCode != null) job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE, encoderServiceErrorCode);		
		ctx.update(job);
		
	}
	
	public static void registerRecording(Context ctx) throws Exception{
		
	}
	
	/**
	 * Copies every ACL entry of srcAclId onto destAclId with a single INSERT ... SELECT. The first
	 * placeholder is the destination because it sits in the SELECT list ahead of the WHERE.
	 * Entries already on destAclId are kept, and a source with no entries inserts nothing.
	 */
	public static void copyPermissions(Context ctx, Id srcAclId, Id destAclId) throws Exception { 

		
		String sql = "INSERT INTO PPS_ACL_ENTRIES (ACL_ID, PRINCIPAL_ID, PERMISSION_ID) " +
				" SELECT ?, AE.PRINCIPAL_ID, AE.PERMISSION_ID FROM PPS_ACL_ENTRIES AE " +
				" WHERE AE.ACL_ID = ?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1,destAclId);
		ps.setId(2,srcAclId);
		ps.executeUpdates();
		
	}
	
	
	/**
	 * Lists recordings in folderId together with their conversion job. The LEFT OUTER JOIN keeps
	 * SCOs that have no job, with null job columns, and a SCO with several job rows appears once
	 * per job. Rows must have TYPE 0 or 15 and either ICON 8, or ICON 1034 when their source SCO
	 * does not also have ICON 1034. For TYPE 15 rows, recording_edited and
	 * recording_edited_duration are read from the source SCO's fields instead of the row's own.
	 */
	public static Rows listRecordings(Context ctx, Id folderId, Filter filter) throws Exception{
		
		// download_in_progress is 1 while any action with action_type_id 2 and status 'N' or 'I'
		// targets this SCO, otherwise 0. The fragment starts with a comma because it is spliced
		// after FILENAME in the select list.
		StringBuffer sbCheckDownloads = new StringBuffer();
		
		sbCheckDownloads.append(", CASE ")
						.append("  WHEN EXISTS(SELECT 1 FROM pps_actions a WHERE a.target_acl_id = s.sco_id ")
							.append(" AND a.[status] in ( 'N' , 'I') AND a.action_type_id = 2) THEN 1 ")
						.append("  ELSE 0 ")
						.append("  END AS download_in_progress ");
		
		
		// is_folder is 1 only for TYPE -1 or -3. Wrapping the query as X lets conditions added
		// after WHERE 1=1 use the computed aliases.
		String sql = "SELECT * FROM (" + 
				"SELECT  S.SCO_ID, S.SOURCE_SCO_ID, S.NAME,S.FOLDER_ID, S.DESCRIPTION, S.TYPE,  S.ICON, S.DISPLAY_SEQ, S.URL_PATH, S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED,(S.DATE_END - S.DATE_BEGIN) AS DURATION , " +
				"(SELECT TOP 1 VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 115) AS AF_DURATION," +
				"(SELECT VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 307) AS AF_RECORDING_DURATION," +
				"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, " +
				"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, " +
				"J.JOB_ID, J.ACCOUNT_ID, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_ERROR_CODE, J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED,  " +
				"(SELECT TOP 1 value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
				"CASE S.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder, " +
				"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND " +
				" SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND " + 
				" +A.ASSET_ID = AE.ASSET_ID AND " + 
				" AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " + 
				sbCheckDownloads.toString()+
				"FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) " + 
				"WHERE S.FOLDER_ID = ? " +
				"AND S.TYPE IN (0,15) AND " + 
				"(S.ICON = 8 OR (S.ICON = 1034 AND NOT EXISTS (SELECT * FROM PPS_SCOS S2 WHERE S2.SCO_ID = S.SOURCE_SCO_ID AND S2.ICON = 1034) ))  AND S.DISABLED IS NULL) X WHERE 1=1 ";				
		
		Statement ps = ctx.prepareStatement(sql,filter);
		ps.setId(1, folderId);
		return ps.getRows();		
	
    }

	
	
	/**
	 * Lists every live SCO made from sourceScoId with any job row joined on. Unlike
	 * listRecordings, it applies no type or icon condition and returns no FILENAME or download
	 * flag.
	 */
	public static Rows listGeneratedRecordings(Context ctx, Id sourceScoId, Filter filter) throws Exception{
		
		String sql = "SELECT  S.SCO_ID, S.SOURCE_SCO_ID, S.NAME,S.FOLDER_ID, S.DESCRIPTION, S.TYPE,  S.ICON, S.DISPLAY_SEQ, S.URL_PATH, S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED,(S.DATE_END - S.DATE_BEGIN) AS DURATION , " +
				"J.JOB_ID, J.ACCOUNT_ID, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED,  " +
				"(SELECT TOP 1 value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
				"CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) " + 
				"WHERE S.SOURCE_SCO_ID = ? AND S.DISABLED IS NULL";
		
		Statement ps = ctx.prepareStatement(sql,filter);
		ps.setId(1, sourceScoId);
		return ps.getRows();
		
	}
	
	

	/**
	 * Returns a name of the form base(n) for a new item in folderId, where n is one above the
	 * highest numbered suffix already used there. A name longer than 52 characters is cut to 52
	 * and given "...", so the base is at most 55 characters. MAX_NAME_LENGTH only feeds the error
	 * thrown when the found suffix cannot be parsed.
	 */
	public static String getNextMp4Name(Context ctx, Id folderId, String name) throws Exception{
		
		int MAX_NAME_LENGTH = 60;
		
        /* truncate long names and mark them with ... before a (n) suffix is appended */
		if (name.length() > 52)  {
			name = name.substring(0, 52)+"...";
		}

		String mp4NamePattern = name;
		String mp4Name = "";
		// IDX is the text between the last '(' and the final character. For "Talk(12)", REVERSE
		// gives ")21(klaT", CHARINDEX finds '(' at position 4, SUBSTRING from 2 for 2 gives "21",
		// and reversing that gives "12". LIKE base(%) with LEN at most LEN(base)+4 admits only
		// one- or two-character suffixes, so "Talk(7)" and "Talk(12)" count but "Talk(100)" does
		// not. ISNUMERIC drops "Talk(ab)", and CAST AS INT makes 12 beat 7.
		String sql = "SELECT TOP 1 IDX FROM (SELECT REVERSE( SUBSTRING(REVERSE(NAME), 2, CHARINDEX('(', REVERSE(NAME))-2)) AS IDX FROM " + 
				"PPS_SCOS WHERE FOLDER_ID = ? AND NAME LIKE ? AND LEN(NAME) <= LEN(?)+4 AND DISABLED IS NULL ) X WHERE " +
				"ISNUMERIC(IDX) <> 0 ORDER BY CAST(IDX AS INT) DESC";
		
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1,folderId);
		ps.setString(2, mp4NamePattern+"(%)");
		ps.setString(3, mp4NamePattern);
		
		
		try{
		
			
				// getRow sits outside the inner try, so the NoData thrown for a folder with no
				// numbered copy reaches the outer catch and yields base(1). Any failure inside the
				// inner try becomes Invalid.Range instead.
				Row row = ps.getRow();
				
				String lastIndexStr = "0";
				try {
					lastIndexStr = row.getString("idx");
					Long lastIndex = 0l;
					// A null or empty IDX counts as 0 and gives base(1); an IDX of "12" gives
					// base(13).
					if (lastIndexStr != null && !lastIndexStr.equals("") ) {
						lastIndex = Long.parseLong(lastIndexStr);
					} else {
						lastIndex = 0l;
					}
					
					lastIndex++;
					mp4Name = mp4NamePattern + "(" + lastIndex + ")";
							
				
				}catch(Exception e){
					// Reports any parse failure as a range error on Sco.NAME with bounds 0 and
					// MAX_NAME_LENGTH; the original exception is not attached.
					throw new StatusException.Invalid.Range(Sco.NAME,0,0,MAX_NAME_LENGTH);
					
				}
			
		
		}catch (StatusException.NoData e) {
			mp4Name = mp4NamePattern + "(1)";
		}	
		
	       
		return mp4Name;
		
	}
	
	/**
	 * Returns the account's live principal of TYPE 24, read as a single row with getRow.
	 */
	public static Row getProxyParticipantByAccount(Context ctx,Id accountId)throws Exception{
		
		String sql = "SELECT P.* FROM PPS_PRINCIPALS P WHERE P.ACCOUNT_ID = ? AND P.TYPE=24 AND P.DISABLED IS NULL";		
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, accountId);
		return ps.getRow();
		
	}
	
	
	/**
	 * Follows the same pattern as scheduleRecordingJob: RECORD_ID comes from ctx.getNextId only
	 * when the record lacks one, and the stored row is then fetched back.
	 */
	public static Row createJobEncoderErrorRecord(Context ctx, EncoderJobErrorRecord errorRecord )throws Exception{
		
		if ( !errorRecord.contains(EncoderJobErrorRecord.RECORD_ID) ) {
			errorRecord.set(EncoderJobErrorRecord.RECORD_ID, ctx.getNextId());
		}
		
		
		ctx.update(errorRecord);
		
		Id errorRecordId = errorRecord.getId(EncoderJobErrorRecord.RECORD_ID);
		return ctx.fetch(new EncoderJobErrorRecord(errorRecordId) );
	}
	
	
	/**
	 * Schedules a retry by storing DATE_RETRY and RETRY_NUMBER, clearing the encoder job id and
	 * resetting progress to 0, while leaving JOB_STATUS unchanged. A job still in 'P' or 'D'
	 * becomes claimable by getNextQueuedJob once DATE_RETRY is in the past, and that claim sets
	 * DATE_RETRY back to null.
	 */
	public static void updateJobRetryValues(Context ctx, Id jobId , Date retryDate, Long retryNumber) throws Exception{
		
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET DATE_RETRY = ?, RETRY_NUMBER = ?, ENCODER_SERVICE_JOB_ID = NULL, ENCODER_SERVICE_JOB_PROGRESS = 0 WHERE JOB_ID=?";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setDate(1, retryDate);
		ps.setLong(2, retryNumber);
		ps.setId(3, jobId);		
		ps.executeUpdate();
		
	}
	
	/**
	 * Returns seconds taken from the time part of acl_id's recording-duration or edited-duration
	 * field, or -1. The value is converted to datetime and its hours, minutes and seconds are
	 * summed, so "01:02:03" gives 3600+120+3 = 3723 and any date part is ignored. When both fields
	 * exist, ORDER BY field_id ASC picks the one with the lower field id.
	 */
	public static long getEditedRecordingDuration(Context ctx, Id acl_id) throws Exception {
		
		long result = -1;
		String sql = "SELECT TOP 1 field_id, (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value "+
					 " FROM pps_acl_fields WHERE acl_id = ? and ( "+
					 " field_id = "+FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) +
					 " OR field_id = "+FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_EDITED_DURATION) + " ) order by field_id asc ";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, acl_id);
		try{
			// The catch below also swallows a value that fails to convert to datetime, not only a
			// missing row, so both cases return -1.
			Row row = ps.getRow();
			result = row.getLong("value");
			
		}catch(Exception e){	
			// no duration found: keep -1
		}
		

		return result;
		
	}
	
	/**
	 * Sets HEIGHT and WIDTH on every entry of assetId except the flvplayer.swf entry. Any failure
	 * is logged at info level with the asset id and not rethrown, so the caller carries on either
	 * way.
	 */
	public static void updateAssetEntryHeightAndWidth(Context ctx, Id scoId, Id assetId, Long height, Long width) throws Exception{
		
		try{
		
			String sql = "UPDATE AE SET HEIGHT=?, WIDTH=? FROM PPS_ASSET_ENTRIES AE WHERE " +
					"AE.ASSET_ID = ? AND " + 
					"AE.FILENAME != '/common/players/flvplayer.swf'";
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, height);
			ps.setLong(2, width);
			ps.setId(3, assetId);			
			ps.executeUpdate();
			
		}catch(Exception e){
			logger.info("Could not assign height and width to asset-id="+assetId.getDatabaseId(), e);
			
		}
		
	}
	
	
	 /**
	  * Returns one page of jobs, newest first by DATE_CREATED, with pageNumber counting from 0: a
	  * pageSize of 20 and a pageNumber of 2 select ROW_NUMBER 41 to 60. The leading semicolon ends
	  * any earlier statement, as T-SQL requires before WITH.
	  */
	 public static Rows getAllRecordingJobsPage(Context ctx, Integer pageSize, Integer pageNumber, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception{
         
         String sql = ";WITH jobs AS (" +
                         " SELECT *, ROW_NUMBER() OVER(ORDER BY DATE_CREATED desc) AS row_number FROM PPS_RECORDING_CONVERSION_JOBS " + 
                         createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate) + ")" +
                         " SELECT * FROM jobs WHERE row_number BETWEEN ? AND ?";
         
         Statement ps = ctx.prepareStatement(sql);       
         
         int argCount = setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);
         
         // The page bounds follow the optional filter values at the index
         // setParametersForJobsQuery returns. With no filters they take placeholders 1 and 2; with
         // all four filters they take 5 and 6.
         ps.setLong(argCount++, ((pageSize * pageNumber) + 1));
         ps.setLong(argCount++, (pageSize * (pageNumber + 1)));       
         
         return ps.getRows();
         
  }
  
   
  /**
   * Counts the jobs matching the same filters as getAllRecordingJobsPage. The index returned by
   * setParametersForJobsQuery is not needed here, because no placeholder follows the filters.
   */
  public static Long getTotalNumberOfJobs(Context ctx, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception{
          
         String sql = "SELECT COUNT(*) AS total FROM PPS_RECORDING_CONVERSION_JOBS " + createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate);
                          
         Statement ps = ctx.prepareStatement(sql);         
         setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);
         Row row = ps.getRow();
         return row.getLong("total");
   
  }

	  /**
	   * Builds the optional WHERE clause: the first condition present opens with WHERE and later
	   * ones with AND, and the date range is added only when both dates are given. All null gives
	   * an empty string, which matches every job. For example, accountId null and jobStatus "Q"
	   * give "WHERE JOB_STATUS = ? ".
	   */
	  private static String createWhereClauseForJobsQuery(Long accountId, String jobStatus, Date startDate, Date endDate) {
   
			  	Boolean hasWhere = Boolean.FALSE;	  	
			  	String whereSql = "";
			  	if( accountId != null ){
			  		whereSql += "WHERE ACCOUNT_ID = ? ";
			  		hasWhere = Boolean.TRUE;
			  	}
			  	
			  	if( jobStatus != null ){
			  		whereSql += (hasWhere? "AND " : "WHERE ");
			  		whereSql += "JOB_STATUS = ? ";
			  		hasWhere = Boolean.TRUE;
			  	}   	
			  	
			  	if( startDate != null && endDate != null ){
			  		whereSql += (hasWhere? "AND " : "WHERE ");
			  		whereSql += "DATE_CREATED BETWEEN ? AND ? ";
			  		hasWhere = Boolean.TRUE;
			  	}
			  	
			  	return whereSql;
			  }
   
   
			  /**
			   * Binds values in the same order and under the same null checks as
			   * createWhereClauseForJobsQuery, so the two must change together. Returns the next
			   * free placeholder index: 1 with no filters and 5 with all of them. BETWEEN includes
			   * both dates.
			   */
			  private static int setParametersForJobsQuery(Statement ps, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception{
				  
				  int argCount = 1;
				  if( accountId != null ){
			  		ps.setLong(argCount++, accountId);
			  	}
			  	
			  	if( jobStatus != null ){
			  		ps.setString(argCount++, jobStatus);
			  	}   	
			  	
			  	if( startDate != null && endDate != null ){
			  		ps.setDate(argCount++, startDate);
			  		ps.setDate(argCount++, endDate);
			  	}
			  	
			  	return argCount;
			  }
  
  /**
   * Reads the PPS_ENCODER_JOB_ERROR_RECORDS rows of one job, taking the id as a plain Long rather
   * than an Id.
   */
  public static Rows getConversionHistory(Context ctx, Long jobId) throws Exception{
          
	  String sql = "SELECT * FROM PPS_ENCODER_JOB_ERROR_RECORDS WHERE JOB_ID = ?";
                          
         Statement ps = ctx.prepareStatement(sql);         
         ps.setLong(1, jobId);
         
         return ps.getRows();
   
  }
  
  /**
   * Returns every row of PPS_ENCODER_ERRORS unfiltered; interpreting the columns is left to the
   * caller.
   */
  public static Rows getRetryRules(Context ctx)throws Exception{
	  
		String sql = "SELECT * FROM PPS_ENCODER_ERRORS";
		Statement ps = ctx.prepareStatement(sql);
		
		return ps.getRows();
	  
  }
  
    /**
     * Lists recordings in the folders principalId can reach in accountId, plus everything below
     * those folders. The SQL is a CTE prefix followed by one select. In pagination mode
     * SQLServerUtilityQueries adds the row ids and builds the filter; otherwise row_id and
     * row_id_desc are computed here from the request order.
     */
    public static Rows listMyRecordings(Context ctx, Id accountId, Id principalId, ActionRequest req, Boolean ownedRecordings) throws Exception {
        
        // The CTE is recursive. Its anchor selects the account's live folders that are shortcuts
        // of principalId or allocated to it, and the UNION ALL part repeatedly adds every live SCO
        // whose folder_id is already in the set, of any type and at any depth. Its placeholders,
        // in order, are the account id, the folder type and the principal id twice.
        StringBuilder preText = new StringBuilder();
        preText.append("WITH ");
        preText.append("t_my_folders (folder_id) AS ");
        preText.append("(SELECT s.sco_id FROM pps_scos s ");
        preText.append("	WHERE s.account_id = ? AND s.type = ? AND s.[disabled] IS NULL ");
        preText.append("      AND (sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) ");
        preText.append("		   OR ");
        //include folders listed in pps_named_webinar_license_allocation.
        preText.append("           sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?)) ");
        preText.append("UNION ALL ");
        preText.append("SELECT ss.sco_id FROM pps_scos ss ");
        preText.append("	JOIN t_my_folders mf ON mf.folder_id = ss.folder_id ");
        preText.append("WHERE ss.[disabled] IS NULL) ");
        
        StringBuilder cmdText = new StringBuilder();
        
        if(ConfigProperty.dbUseSqlPaginationMode){
        	cmdText.append("	SELECT ");
        }
        else{
	        cmdText.append("SELECT * FROM (");
	        cmdText.append("SELECT");
	        Filter reqFilter = new Filter(req);
	        // Falls back to sco_id DESC when the request gives no order; the same order feeds both
	        // row numbers.
	        String orderBy = !StringUtils.isEmpty(reqFilter.getOrderBySQL()) ? reqFilter.getOrderBySQL() : " ORDER BY sco_id DESC";
	        
	        cmdText.append("        ROW_NUMBER() OVER ("+orderBy+") as row_id, ");
	        // row_id_desc counts from the end: of 10 rows, the one with row_id 1 gets 10 - 1 + 1 =
	        // 10 and the last one gets 1.
	        cmdText.append("        COUNT(*) OVER () - ROW_NUMBER() OVER ("+orderBy+") + 1 as row_id_desc, ");        
	        
        }
        cmdText.append("		recording.sco_id, ");
        cmdText.append("		recording.account_id, ");
        cmdText.append("		recording.name, ");
        cmdText.append("		recording.[description], ");
        cmdText.append("		recording.[type], ");
        cmdText.append("		recording.icon, ");
        cmdText.append("		recording.url_path, ");
        cmdText.append("		recording.date_created, ");
        // Duration in seconds prefers the recording-duration field, converted from its time of
        // day, and falls back to DATEDIFF in seconds between DATE_BEGIN and DATE_END.
        cmdText.append("        ISNULL(t_duration.duration, DATEDIFF(ss, recording.date_begin, recording.date_end)) AS duration, ");
        cmdText.append("		t_filename.[filename], ");
        cmdText.append("		t_folder.parent_sco_id, ");
        cmdText.append("		t_folder.parent_is_folder, ");
        cmdText.append("		t_folder.parent_name, ");
        cmdText.append("		t_folder.parent_url_path, ");
        cmdText.append("		1 AS is_my_recording, ");
        cmdText.append("		(CASE WHEN t_is_public.permission_id IS NOT NULL THEN 1 ELSE 0 END) AS is_public_recording, ");
        cmdText.append("		t_download_in_progress.download_in_progress ");
    	cmdText.append("	FROM pps_scos recording ");
        cmdText.append("	    JOIN t_my_folders mf ON mf.folder_id = recording.folder_id ");
        //flvPlayerExclude
        cmdText.append("		CROSS APPLY (SELECT TOP 1 AE.FILENAME FROM pps_sco_assets sa ");
        cmdText.append("		                    JOIN pps_assets a ON a.asset_id = sa.asset_id ");
        cmdText.append("							JOIN pps_asset_entries ae ON ae.asset_id = a.asset_id ");
        cmdText.append("						WHERE 1=1 AND recording.sco_id = sa.sco_id ");
        cmdText.append(" 							AND recording.version = sa.version ");
        cmdText.append("							AND sa.asset_type = ? ");
        cmdText.append("							AND a.asset_id = ae.asset_id ");
        cmdText.append("							AND ae.filename <> '/common/players/flvplayer.swf' ");
        cmdText.append("							AND ae.filename NOT LIKE '%/shell.swf' ");
        cmdText.append("							AND ae.filename NOT LIKE '%\\shell.swf' ");
        cmdText.append("							) as t_filename ");
        // This is also a CROSS APPLY, so a recording whose folder row is missing is dropped.
        // parent_is_folder is 1 only for folder TYPE -1.
        cmdText.append("		CROSS APPLY (SELECT TOP 1 sco_id as parent_sco_id, [name] as parent_name, ");
        cmdText.append("							CASE folder.[type] WHEN -1 THEN 1 ELSE 0 END AS parent_is_folder, ");
        cmdText.append("							[type] as parent_type, ");
        cmdText.append("							url_path AS parent_url_path ");
        cmdText.append("							FROM pps_scos folder ");
        cmdText.append("						WHERE recording.[disabled] IS NULL ");
        cmdText.append("							AND recording.folder_id = folder.sco_id ");
        cmdText.append("					) t_folder ");
        //Public when principal -10 has see-in-list or view permission on the recording
        cmdText.append("		OUTER APPLY (SELECT TOP 1 ae.permission_id FROM pps_acl_entries ae ");
        cmdText.append("		                JOIN pps_permissions p ON p.permission_id = ae.permission_id ");
        cmdText.append("		                   WHERE recording.sco_id = ae.acl_id ");
        cmdText.append("		                      AND ae.principal_id = -10 ");
        // Each of the two bound permission values is tested as permissions_granted modulo that
        // value. OUTER APPLY keeps recordings without a match, which get is_public_recording 0.
        cmdText.append("                              AND (p.permissions_granted % ? > 0 OR p.permissions_granted % ? > 0) ");
        cmdText.append("                    ) t_is_public ");
        // download_in_progress is 1 while an action of the bound build type with status 'N' or 'I'
        // targets the recording.
        cmdText.append("		OUTER APPLY (SELECT CASE ");
        cmdText.append("		                WHEN EXISTS(SELECT 1 FROM pps_actions a WHERE a.target_acl_id = recording.sco_id ");
        cmdText.append("		                    AND a.[status] in ( 'N' , 'I') AND a.action_type_id = ?) THEN 1 ");
        cmdText.append("                        ELSE 0 ");
        cmdText.append("                        END AS download_in_progress");
        cmdText.append("                    ) AS t_download_in_progress ");
        cmdText.append("        OUTER APPLY (SELECT TOP 1 (DATEPART(hour, value) * 3600 + DATEPART(minute, value) * 60 + DATEPART(second, value)) AS duration ");
        cmdText.append("                        FROM pps_acl_fields af WHERE af.acl_id = recording.sco_id ");
        // The field id is concatenated into the SQL rather than bound, so it adds no placeholder
        // to the binding order.
        cmdText.append("                           AND field_id="+FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_RECORDING_DURATION));
        cmdText.append("		) t_duration ");
        // The two type placeholders take content and link. The three icon placeholders take
        // archive, then mp4 archive twice, so an mp4 archive is listed only when its source SCO is
        // not also one.
        cmdText.append("  			WHERE recording.[type] IN (?, ?) ");
        cmdText.append("				AND recording.[disabled] IS NULL ");
        cmdText.append("				AND (recording.icon = ? OR (recording.icon = ? ");
        cmdText.append("				AND NOT EXISTS (SELECT 1 FROM pps_scos s2 WHERE s2.sco_id = recording.source_sco_id AND s2.icon = ?) ");
        cmdText.append("					) ");
        cmdText.append("				) ");
        cmdText.append("   ) x ");
        cmdText.append("WHERE 1=1 ");
        
        if (Boolean.TRUE.equals(ownedRecordings))
            cmdText.append(" AND is_my_recording = 1 ");
        
        String sql = null;
        Filter filter = null;
        
        // In this mode wrapWithRowId produces both the SQL and the Filter from the request, with
        // sco_id DESC as the default order; the select above has no row_id columns in this mode.
        if(ConfigProperty.dbUseSqlPaginationMode){
	        SQLServerUtilityQueries.SQLCommandDTO dto = new SQLServerUtilityQueries.SQLCommandDTO(req, preText.toString(), cmdText.toString(), "sco_id DESC");
	        SQLServerUtilityQueries.wrapWithRowId(dto);        
	        sql = dto.OutputSQL;
	        filter = dto.Filter;     
        }
        else{
	        filter = new Filter(req);  
	        sql = preText.toString() + cmdText.toString();
	        cmdText.append(" {where_sql} ");
	        cmdText.append(" ORDER BY row_id ASC");
        }

        
        Statement ps = ctx.prepareStatement(sql, filter);
        
        // Binding is positional in order of appearance: the four CTE values, the asset type, the
        // two permission values, the action type, the two SCO types, then the three icons,
        // thirteen in all. A new placeholder needs its bind inserted at the matching position.
        int index = 1;
        ps.setId(index++, accountId);
        ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_FOLDER));
        ps.setId(index++, principalId);
        ps.setId(index++, principalId);
        ps.setLong(index++, ScoAsset.ENUM_TYPE.getEnumValue(ScoAsset.TYPE_OUTPUT));
        ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_SEE_IN_LIST));
        ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_VIEW));
        ps.setLong(index++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
        ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT));
        ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_LINK));
        ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_ARCHIVE));
        ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));
        ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));
        
        return ps.getRows();
    }
	

	
}
