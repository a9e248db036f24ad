/*
 * Reads and writes transcript data through statements prepared on the caller's Context. One method
 * inserts a per-minute count row into pps_transcript_counts, and the others read open transcript
 * assets for a host, an account's highest recorded count, a meeting's participants and the latest
 * close date of an asset. Each method binds its parameters by 1-based position in placeholder
 * order and returns the raw Row or Rows, and no state is kept between calls.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import java.sql.SQLException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranscriptDAL {
	private static final Logger logger = LogManager.getLogger(TranscriptDAL.class);
	
	public static boolean updateTranscriptCount(Context cxt, String acl, Date currentMinute,
			long count, long mobileCount, Date createdDate, long icon) throws Exception
	{
		// A zero count writes nothing and still reports success.
		if( count != 0 )
		{
			// The minutes column is the minute difference from createdDate to currentMinute, so
			// 10:00 to 10:45 stores 45.
			Statement pstmt = cxt.prepareStatement("INSERT INTO pps_transcript_counts (acl_id, date_created, transcript_count, transcript_mobile_count, minutes, icon)"
					+ " SELECT ?, DATECONSTANT(?), CAST(? AS INT), CAST(? AS INT), datediff(mi,?,?), ? ");
			
			pstmt.setString(1, acl);
			// currentMinute is bound twice, as date_created here and as the end of the datediff at
			// position 6.
			pstmt.setDate( 2, currentMinute );
			pstmt.setLong(3, count);
			pstmt.setLong(4, mobileCount);
			pstmt.setDate(5, createdDate);
			pstmt.setDate(6, currentMinute);
			pstmt.setLong(7,icon);

			try
			{
				// Only SQLException is caught and turned into a logged warning and false; any
				// other exception still propagates.
				pstmt.executeUpdate();
			} catch(SQLException sqle)
			{
				// Only log SQL errors encountered in inserting into PPS_TRANSCRIPT_COUNTS
				logger.warn("TranscriptDAL.updateTranscriptCount(), exception caught inserting new row into PPS_TRANSCRIPT_COUNTS:", sqle);
				return false;
			}
		}
		return true;
	}
	
	public static Rows getOpenTranscripts(Context ctx, Id hostId)
			throws Exception {
		// Returns sco and asset id pairs for the given host, using the literal status, icon and
		// asset type filters in the query and keeping only scos with no end date.
		Statement stmt = ctx
				.prepareStatement("SELECT s.sco_id, a.asset_id FROM pps_scos s, pps_sco_assets a, pps_asset_hosts h "
						+ "WHERE s.sco_id = a.sco_id "
						+ "    AND h.status = 'W' "
						+ "    AND a.asset_id = h.asset_id "
						+ "    AND s.icon = 20 "
						+ "    AND a.asset_type = -1 "
						+ "    AND s.date_end IS NULL "
						+ "    AND h.host_id = ? ");
		stmt.setId(1, hostId);
		return stmt.getRows();
	}
	
	public static Row getMaxUsersForAccount(Context ctx, Id accountId, long reportLength) throws Exception {
		
		// Grouping by transcript_count and taking the top row by descending count gives the
		// highest count as max_users and its row count as max_participants_freq, so counts 3, 5, 5
		// yield 5 and 2.
		Statement stmt = ctx.prepareStatement("SELECT top 1 transcript_count AS max_users, "
				+ "count(*) AS max_participants_freq "
				+ "FROM pps_transcript_counts "
				+ "WHERE acl_id = ? "
				+ "AND date_created > cast(current_timestamp -? as timestamp)" // report only on data received in the last X days
				+ "GROUP BY transcript_count "
				+ " ORDER BY transcript_count desc ");
		
		stmt.setId(1, accountId);
		
		stmt.setLong(2, reportLength);
		
		return stmt.getRow();
	}

	public static Rows getMeetingParticipantDetails(Context ctx,
			Long meetingScoId) throws Exception {

		// Joins each transcript to its user session on session_id to add the IP address and name,
		// reading with NOLOCK.
		String sql = "select ts.transcript_id, ts.principal_id, ts.bytes_up, "
				+ "ts.bytes_down,ts.status, ts.date_created, ts.date_closed, us.ip_address, us.name from pps_transcripts ts WITH (NOLOCK), "
				+ "pps_user_sessions us WITH (NOLOCK) where ts.sco_id=? and ts.session_id=us.session_id";

		Statement stmt = ctx.prepareStatement(sql);
		stmt.setLong(1, meetingScoId);

		return stmt.getRows();
	}

	public static Rows getNumberOfMeetingParticipants(Context ctx,
			Long MeetingScoId) throws Exception {

		// Counts only transcripts with status 'I' for the meeting, returned as one row with a
		// noofparticipant column.
		String sql = "select count(Transcript_Id) as noofparticipant from pps_transcripts WITH (NOLOCK) where sco_id=? and status = 'I'";

		Statement stmt = ctx.prepareStatement(sql);
		stmt.setLong(1, MeetingScoId);
		return stmt.getRows();
	}
	
	/**
	 * 
	 * @param cxt
	 * @param assetId
	 * @return the max date closed
	 * @throws Exception
	 */
	public static Row getMaxDateClosedByAssetId(Context cxt, Id assetId) throws Exception{
		StringBuilder cmdText=new StringBuilder();
		cmdText.append("SELECT MAX(date_closed) AS date_closed FROM pps_transcripts t WITH(NOLOCK) ");
		// Rows with no close date or another status are ignored, and if none remain MAX yields
		// NULL.
		cmdText.append("WHERE t.asset_id = ? AND t.date_closed IS NOT NULL AND t.[status] IN ('C', 'I', 'P', 'F')");

		Statement stmt=cxt.prepareStatement(cmdText.toString());
		stmt.setId(1, assetId);
		
		return stmt.getRow();
	}
}
