/*
 * Tracks training license activity rows: looking one up by transcript, releasing assigned licenses
 * and deleting stale reserved ones. Status is stored as a single character taken from the
 * TrainingLicenseActivity STATUS_TYPE enum value. A row counts as stale when its user session's
 * DISABLED time has passed, or when it started more than concurrentTrainingCountInterval
 * milliseconds ago.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ChunkedExecutor;
import com.lanvadex.breeze.model.TrainingLicenseActivity;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrainingLicenseActivityDAL {

	private static final Logger logger = LogManager.getLogger(TrainingLicenseActivity.class);

	public static Row getTraningLicense(Context ctx, Id transcriptId, String status) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_training_license_activity WHERE transcript_id = ? AND status = ? ORDER BY start_date desc");
		ps.setId(1, transcriptId);
		// The status name is mapped to its enum value, and that number is cast to a char to match
		// the one-character STATUS column.
		ps.setString(2, Character.toString(((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(status))));
		return ps.getRow();
	}

	/**
	 * Counts stale assigned licenses per account. It uses the same condition as
	 * updateTraningLicensesForRelease, so it must run before that update, because the update moves
	 * those rows out of the assigned status.
	 */
	public static Rows getTraningLicensesCountForRelease(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT tla.ACCOUNT_ID, COUNT(tla.ID) as number_for_close" +
				" FROM pps_training_license_activity tla" +
				" JOIN PPS_USER_SESSIONS us ON tla.SESSION_ID = us.SESSION_ID" +
				" WHERE tla.STATUS = ? AND " +
				" (us.DISABLED < GETUTCDATE() OR DATEADD(MILLISECOND, ?, tla.START_DATE) < GETUTCDATE()) "
				+ "GROUP BY tla.ACCOUNT_ID ");

		ps.setString(1, Character.toString(((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_ASSIGNED))));
		ps.setLong(2, ConfigProperty.concurrentTrainingCountInterval);

		return ps.getRows();
	}

	/**
	 * Switches every stale assigned license to released, sets END_DATE to the current UTC time and
	 * returns the number of rows changed.
	 */
	public static int updateTraningLicensesForRelease(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE la SET la.STATUS = ?, la.END_DATE = GETUTCDATE()" +
				" FROM PPS_TRAINING_LICENSE_ACTIVITY la" +
				" JOIN PPS_USER_SESSIONS s ON la.SESSION_ID = s.SESSION_ID" +
				" WHERE la.STATUS = ? AND (s.DISABLED < GETUTCDATE()" +
				" OR DATEADD(MILLISECOND, ?, la.START_DATE) < GETUTCDATE())");

		ps.setString(1, Character.toString(((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RELEASED))));
		ps.setString(2, Character.toString(((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_ASSIGNED))));
		ps.setLong(3, ConfigProperty.concurrentTrainingCountInterval);

		return ps.executeUpdates();
	}

	/**
	 * Finds stale reserved licenses using NOLOCK reads and deletes them by id in chunks of 1000,
	 * so no DELETE statement carries more than 1000 ids in its IN list.
	 */
	public static void cleanUpReservedTraingingLicenses(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT tla.ID" +
				" FROM PPS_TRAINING_LICENSE_ACTIVITY tla WITH(NOLOCK)" +
				" JOIN PPS_USER_SESSIONS us WITH(NOLOCK) ON tla.SESSION_ID = us.SESSION_ID" +
				" WHERE tla.STATUS = ? AND" +
				" (us.DISABLED < GETUTCDATE() OR DATEADD(MILLISECOND, ?, tla.START_DATE) < GETUTCDATE()) ");

		ps.setString(1, Character.toString(((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RESERVED))));
		ps.setLong(2, ConfigProperty.concurrentTrainingCountInterval);

		Rows reservedLicensesRows = ps.getRows();

		new ChunkedExecutor<Row>(reservedLicensesRows.iterator(), 1000) {

			@Override
			public boolean execute(List<Row> chunk) throws Exception {

				boolean continueExecute = true;
				int deleteCount = 0;
				try {
					Iterator<Row> iterator = chunk.iterator();
					String csvtTrainingLicenseActivityIds = DBUtilityQueries.columnToCsvString(iterator, "id");
					// The ids of the chunk are joined into a comma-separated list and put directly
					// into the IN clause.
					Statement ps = ctx.prepareStatement("DELETE FROM PPS_TRAINING_LICENSE_ACTIVITY WHERE ID IN (" + csvtTrainingLicenseActivityIds + ")");
					deleteCount = ps.executeUpdates();
					logger.info(String.format("Reserved training licenses deleted %d", deleteCount));

				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
					// A failure is logged, and false is returned as continueExecute, which tells
					// the executor whether to go on to the next chunk.
					continueExecute = false;
				}

				return continueExecute;
			}

		};
	}
}
