package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static SQL Server queries for SCOs, named webinar license allocations, transcripts and identity
 * tickets. Several lookups catch every exception and return null or false instead of throwing.
 * WITH (NOLOCK) reads do not wait on locks and may see uncommitted rows.
 */
public class ScoDAL {
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);

	/** Return the required transcript by ID
	 * @param ctx
	 * @param transcriptId
	 * @param useCurrent return info about current meeting given no endDate
	 * @return the transcript row
	 * @throws Exception
	 */
	public static Transcript getTranscriptById(Context ctx, Id transcriptId, boolean useCurrent) throws Exception {
		// TOP 1 with ORDER BY date_created DESC picks the newest open row. useCurrent switches
		// both the selected columns and the table.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 " + 
				(useCurrent ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) +
				" " + (useCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ") +
				"WHERE transcript_id = ? AND date_closed IS NULL ORDER BY date_created DESC");		
		ps.setId(1, transcriptId);
		return new Transcript(ps.getRow());
	}

	/**
	 * Get the owner principal id of the SCO, found through its shortcut
	 * @param ctx
	 * @param sco
	 * @param accountId
	 * @return Id null if no owner is found
	 */
	public static Id getMyScoOwnerPrincipalId(Context ctx, Id sco, Id accountId) {
		Id result = null;
		// Any exception from the lookup is logged at debug level and yields null.
		try {
			Row principal = getScoOwnerByShortcut(ctx, sco);
			result = principal.getId(Principal.ID);
		} catch (Exception e) {
			logger.debug("Not my virtual classroom/meeting " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param principalId
	 * @return null if no row found
	 */
	public static Row getNamedWebinarLicenseAllocation(Context ctx, Id principalId) {
		Row result = null;
		try {
			String sql = "select * from PPS_NAMED_WEBINAR_LICENSE_ALLOCATION WITH (NOLOCK) where PRINCIPAL_ID=?";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, principalId);
			result = ps.getRow();
		} catch (Exception e) {
			logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the named webinar license allocated to a webinar user, with its disabled state and quota
	 *
	 * @param ctx
	 * @param accountId
	 * @param principalId
	 * @return
	 */
	public static Row getUserWebinarLicenseAllocation(Context ctx, Id accountId, Id principalId) throws Exception {
		String sql = "SELECT s.sco_id," +
				"(CASE WHEN w.disabled IS NOT NULL THEN w.disabled " +
				"\t   ELSE(SELECT g.disabled FROM pps_principals g WHERE g.principal_id = w.group_id)" +
				"\t   END) disabled, s.name, q.limit as quota " +
				"FROM pps_named_webinar_license_allocation w " +
				"LEFT JOIN pps_acl_quotas q" +
				"\tON q.acl_id = w.license_id LEFT JOIN pps_scos s ON s.sco_id = w.license_id " +
				"WHERE s.account_id = ? AND w.principal_id = ? ";
		final Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, accountId);
		ps.setId(2, principalId);
		return ps.getRow();
	}
	
	/**
	 * Get the group id of the webinar license allocation
	 * @param ctx
	 * @param licenseId
	 * @return null if no row found
	 */
	public static Id getNamedWebinarLicenseGroupId(Context ctx, Id licenseId) {
		Id result = null;
		try {
			String sql = "select * from PPS_NAMED_WEBINAR_LICENSE_ALLOCATION WITH (NOLOCK) where LICENSE_ID=?";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, licenseId);
			// Any exception, including a missing row, is logged at debug level and yields null.
			result = ps.getRow().getId(NamedWebinarLicenseAllocation.GROUP_ID);
		} catch (Exception e) {
			logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Get the webinar license id which is allocated to me 
	 * @param ctx
	 * @param principalId
	 * @return null if no row found
	 */
	
	public static Id getMyWebinarLicenseId(Context ctx, Id principalId) {
		Id result = null;
		try {
			//Find the webinar license allocated
			Row row = getNamedWebinarLicenseAllocation(ctx, principalId);
			//Validate the group exists
			ctx.fetch(new Principal(row.getId(NamedWebinarLicenseAllocation.GROUP_ID)));
			// A license id is returned only for an allocation whose DISABLED is null; any
			// exception along the way yields null.
			if (row != null && row.getString(NamedWebinarLicenseAllocation.DISABLED) == null) {
				//Take the license of the allocation
				result = row.getId(NamedWebinarLicenseAllocation.LICENSE_ID);
			}
		} catch (Exception e) {
			logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
		}
		return result;
	}	
	
	/**
	 * Re-enables a named webinar license allocation and sets its group
	 * @param ctx
	 * @param principalId
	 * @param licenseId
	 * @param groupId
	 * @throws Exception
	 */
	public static int undeleteNamedWebinarLicenseAllocation(Context ctx, Id principalId, Id licenseId, Id groupId) throws Exception {
			// Only re-enables an existing allocation for this principal and license pair and never
			// inserts one; returns 0 when no such row exists.
			String sql = "update PPS_NAMED_WEBINAR_LICENSE_ALLOCATION set group_id=?, disabled=null where principal_id=? and license_id=? ";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, groupId);
			ps.setId(2, principalId);
			ps.setId(3, licenseId);
			return ps.executeUpdates();
	}	
	
	
	/**
	 * Updates the expected load of the enabled sessions of the seminars in the license folder
	 * @param ctx
	 * @param licenseId
	 * @param load
	 * @throws Exception
	 */
	public static int updateSeminarSessionEventLoad(Context ctx,Id licenseId, long load) throws Exception {
		// Sets the expected load field on enabled SCOs whose source is an enabled SCO directly
		// inside the license folder. Returns the number of field rows changed.
		String sql = "update PPS_ACL_FIELDS set value = ? where FIELD_ID = ?  and ACL_ID in (select sco_id from PPS_SCOS where disabled is null and SOURCE_SCO_ID in  (select sco_id from pps_scos where folder_id = ? and DISABLED is null))";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, load);
		ps.setLong(2, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		ps.setId(3, licenseId);
		return ps.executeUpdates();
	}
	
	
	/**
	 * Checks if the SCO is a named webinar license.
	 * @param ctx
	 * @param scoId
	 * @return boolean
	 */
	public static boolean isNamedWebinarLicense(Context ctx, Id scoId) {
		boolean result = true;
		try {
			String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) WHERE ACL_ID = ? and QUOTA_ID=?";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, scoId);
			ps.setLong(2, AclQuota.TYPE_NAMED_WEBINAR);
			// Any exception, including a lookup that yields no row, makes the result false.
			ps.getRow().getId(AclQuota.ID);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}	
	

	/**
	 * Gets named webinar users of the context's account.
	 *
	 * @param ctx
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static Rows getNamedWebinarUsers(Context ctx, ActionRequest req) throws Exception {
		String sql = "select p.principal_id, s.account_id, s.sco_id, " +
				"s.folder_id, s.name, s.type, s.icon, s.url_path, " +
				"(case when s.disabled is not null then 0 when (select p1.disabled from pps_principals p1 where w.group_id = p1.principal_id ) is not null then 0 else q.limit end) as license_quota " +
				"from pps_named_webinar_license_allocation w WITH (NOLOCK) " +
				"left join pps_principals p on w.principal_id = p.principal_id " +
				"left join pps_scos s on w.license_id = s.sco_id " +
				"left join pps_acl_quotas q on w.license_id = q.acl_id " +
				"where p.account_id = ? ";
		Statement ps = ctx.prepareStatement(sql, new Filter(req));
		// Always restricted to the context's account; the request only feeds the Filter.
		ps.setId(1, ctx.getAccount());
		return ps.getRows();
	}

	/**
	 * Disable the webinar license SCOs of the account whose allocations are disabled
	 * 
	 * @param ctx
	 * @param accountId
	 * @return
	 * @throws Exception
	 */
	public static int disableWebinarLicenseScos(Context ctx, Id accountId) throws Exception {
		final String selectSql = "SELECT sco_id FROM pps_scos s JOIN pps_named_webinar_license_allocation w ON s.sco_id = w.license_id WHERE s.account_id=? AND w.disabled is not null";
		Statement psScoIds = ctx.prepareStatement(selectSql);
		psScoIds.setId(1, accountId);
		final Rows scoIdRows = psScoIds.getRows();
		if (scoIdRows.rowCount() == 0) {
			return 0;
		}
		final List<Id> scoInternalList = new ArrayList<Id>();
		final int maxChunkSize = ConfigProperty.maxPsParameterCount;

		final Iterator<Row> iterator = scoIdRows.iterator();
		while (iterator.hasNext()) {
			scoInternalList.add(iterator.next().getId(Sco.ID));
		}
		int result = 0;
		// Splits the ids into statements of at most maxPsParameterCount placeholders each. For
		// example, with 2500 ids and a limit of 1000 this runs three UPDATEs of 1000, 1000 and 500
		// ids, and the returned total is the sum of their counts.
		while (!scoInternalList.isEmpty()) {
			int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
			final List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("UPDATE pps_scos SET disabled = GETUTCDATE() WHERE sco_id IN (");
			for (int i = 0; i < scoIdsChunk.size(); i++) {
				stringBuilder.append(i == 0 ? "?" : ",?");
			}
			stringBuilder.append(") ");
			final Statement ps = ctx.prepareStatement(stringBuilder.toString());
			int index = 1;
			for (final Id scoId: scoIdsChunk) {
				ps.setId(index++, scoId);
			}
			int updatedScosCount = ps.executeUpdates();
			result += updatedScosCount;
			// Drop the processed chunk so the next one starts after it
			scoInternalList.subList(0, chunkSize).clear();
		}

		return result;
	}

	/**
	 * Get named webinar license list for folder
	 * @param ctx
	 * @param scoId
	 * @return
	 */
	public static Rows getNamedWebinarLicenses(Context ctx, Id scoId) {
		Rows result = null;
		try {
			// Returns null rather than empty Rows on any exception, so callers must check for
			// null.
			String sql = "select * from pps_scos s WITH (NOLOCK) where s.folder_id=?  and s.disabled is null and s.sco_id in  ( select acl_id from pps_acl_quotas WITH (NOLOCK) where quota_id=? ) ";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, scoId);
			ps.setLong(2, AclQuota.TYPE_NAMED_WEBINAR);
			result = ps.getRows();
		} catch (Exception e) {
			logger.debug("No webinar licenses found " + e.getMessage());
		}
		return result;
	}

	/**
	 * Checks if a principal has an enabled named webinar license allocation
	 * @param ctx
	 * @param principalId
	 * @return
	 */
	public static boolean isWebinarUser(Context ctx, Id principalId)
	{
		try
		{
			String sql = "select * from pps_named_webinar_license_allocation WITH (NOLOCK) where principal_id = ? and disabled is null ";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, principalId);
			// Returns true whenever getRow completes; any exception returns false.
			ps.getRow();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}


	/**
	 * Disables all the future events that belong to a seminar 
	 * @param ctx
	 * @param seminarId The source of the seminar of the event
	 * @throws Exception
	 */
	public static int disableFutureSeminarEventSessionsForSeminar(Context ctx, Id seminarId) throws Exception {
		int minOffset = 1;
		// The one-minute offset leaves sessions that have started or begin within the next minute
		// enabled. For example, at 10:00:00 a session beginning at 10:00:30 is kept and one at
		// 10:01:00 is disabled.
		String sql = "UPDATE PPS_SCOS set disabled=GETUTCDATE()  where (TYPE = ? or TYPE = ?)  and DISABLED is null  and DATE_BEGIN >= DATEADD(mi, " + minOffset + ", GETUTCDATE()) and SOURCE_SCO_ID = ?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_SEMINAR_SESSION);
		ps.setLong(2, Sco.TYPE_EVENT);
		ps.setId(3, seminarId);
		return ps.executeUpdates();
	}

	/**
	 * Checks if selected seminar/ event session/event  has a webinar license allocated
	 * @param ctx
	 * @param scoId (seminar/event/webinar license)
	 * @return
	 */
	public static boolean isNamedWebinarChild(Context ctx, Id scoId) throws Exception {
		// The condition on r.ACL_ID drops allocations without a rollup row, so this is true only
		// when a license allocation is a parent ACL of scoId.
		final String sql = "SELECT * FROM PPS_NAMED_WEBINAR_LICENSE_ALLOCATION as a left join PPS_ACL_ROLLUP as r on a.LICENSE_ID = r.PARENT_ACL_ID where r.ACL_ID = ? ";

		final Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, scoId);
		// wrapWithExists yields a single row; its flag is read from the lower-cased EXISTS column
		// name.
		final boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}


	/**
	 * Deletes all sco shortcuts of a given type for a source sco.
	 * @param ctx
	 * @param aclId
	 * @param type
	 * @throws java.lang.Exception
	 */
	public static void deleteScoShortcutByType(Context ctx, Id aclId, long type) throws Exception {

		Statement ps = ctx.prepareStatement("DELETE FROM PPS_SCO_SHORTCUTS WHERE acl_id = ? AND type = ? ");
		ps.setId(1, aclId);
		ps.setLong(2, type);
		ps.executeUpdates();
	}


	/**
	 * Finds all enabled future events whose source is one of the given SCOs.
	 *
	 * @param ctx
	 * @param scoIdList
	 * @return
	 * @throws Exception
	 */
	public static Rows getFutureEventsByScos(final Context ctx, final List<Id> scoIdList) throws Exception {

		// An empty list returns an empty result without querying, because "IN ()" with no
		// placeholders is not valid SQL.
		if (scoIdList.isEmpty()) {
			return Rows.getRows(Collections.<Row>emptyList());
		}

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT * ");
		stringBuilder.append("FROM PPS_SCOS s WITH (NOLOCK)");
		stringBuilder.append("WHERE s.DISABLED is NULL AND s.DATE_BEGIN > getutcdate() " +
				"AND s.SOURCE_SCO_ID IN (");
		for (int i = 0; i < scoIdList.size(); i++) {
			stringBuilder.append(i == 0 ? "?" : ",?");
		}
		stringBuilder.append(")");

		final Statement ps = ctx.prepareStatement(stringBuilder.toString());
		int index = 1;
		for (final Id scoId: scoIdList) {
			ps.setId(index++, scoId);
		}

		return ps.getRows();
	}

	public static Rows getPresentAndFutureEventsByScos(final Context ctx, final List<Id> scoIdList) throws Exception {

		// An empty list returns an empty result without querying, because "IN ()" with no
		// placeholders is not valid SQL.
		if (scoIdList.isEmpty()) {
			return Rows.getRows(Collections.<Row>emptyList());
		}
		// Copies the argument because the chunk loop clears the front of this list; clearing a
		// subList of the caller's list would empty it.
		final List<Id> scoInternalList = new ArrayList<>(scoIdList);

		final int maxChunkSize = ConfigProperty.maxPsParameterCount;
		final List<Row> resultList = new ArrayList<>();
		while (!scoInternalList.isEmpty()) {
			int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
			final List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT * ");
			stringBuilder.append("FROM PPS_SCOS s WITH (NOLOCK)");
			// Uses DATE_END rather than DATE_BEGIN, so sessions already in progress are kept as
			// well as future ones.
			stringBuilder.append("WHERE s.DISABLED is NULL AND s.DATE_END > getutcdate() " +
					"AND s.SOURCE_SCO_ID IN (");
			for (int i = 0; i < scoIdsChunk.size(); i++) {
				stringBuilder.append(i == 0 ? "?" : ",?");
			}
			stringBuilder.append(") ");

			final Statement ps = ctx.prepareStatement(stringBuilder.toString());
			int index = 1;
			for (final Id scoId: scoIdsChunk) {
				ps.setId(index++, scoId);
			}

			final List<Row> resultListChunk = ps.getRows().toList();
			resultList.addAll(resultListChunk);
			// Drop the processed chunk so the next one starts after it
			scoInternalList.subList(0, chunkSize).clear();
		}
		final Rows scoRows = DBRows.getRows(resultList);
		// Each chunk's rows come back in their own order, so the merged rows are sorted by begin
		// date only after every chunk has been read.
		final Rows result = scoRows.sort(Sco.comparatorByDateBegin());
		logger.info("Loaded " + resultList.size() + " SCOs");
		return result;
	}

	/**
	 * Checks if selected SCO is a customization content contribution
	 * @param ctx
	 * @param scoId
	 * @return boolean
	 */
	public static boolean isCustomizationSCO(Context ctx, Id scoId)
			throws Exception
	{
		String sql = "select sco_id from pps_scos WITH (NOLOCK) where sco_id = ? and type = ? and icon=?";
		sql = SQLServerUtilityQueries.wrapWithExists(sql);
		final Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		ps.setLong(2, Sco.TYPE_CONTENT);
		ps.setLong(3, Sco.ICON_LOGOS);
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	/**
	 * Checks if selected account ID has the named VC license option enabled
	 * @param ctx
	 * @param accountId
	 * @return boolean
	 */
	public static boolean isNamedVCLicenseEnabled(final Context ctx, final Id accountId)
			throws Exception {
		AclField field = new AclField(accountId);
		field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);

		boolean namedVCLicenseOptionValue = false;
		try {
			// A missing field row counts as disabled. Other exceptions propagate.
			namedVCLicenseOptionValue = ctx.fetch(field).getBoolean(AclField.VALUE);
		} catch (final StatusException.NoData e) {
			namedVCLicenseOptionValue = false;
		}
		return namedVCLicenseOptionValue;
	}

	public static Row getIdentityTicketByTranscript(Context ctx, Id transcriptId) throws Exception {
		final Statement ps = ctx.prepareStatement("SELECT TOP 1 " + new IdentityTicket().getSelectStar() +
				"  FROM PPS_IDENTITY_TICKETS t  WHERE t.transcript_id = ? AND t.status = 'N' AND date_created >= DATEADD(mi, " +
				(-ConfigProperty.oneTimeTokenValidityInMinutes.intValue()) + ", GETUTCDATE())  ORDER BY date_created DESC");
		ps.setId(1, transcriptId);
		return ps.getRow();
	}


	/**
	 * Adds an identity ticket for the transcript unless a still valid,
	 * not attempted ticket already exists for it
	 */
	public static void addIdentityTicket(final Context ctx, final Id transcriptId, final String token)
			throws Exception {
		final StringBuilder insText = new StringBuilder();
		insText.append("INSERT INTO pps_identity_tickets (transcript_id, token, status, date_created) ");
		// INSERT ... SELECT with WHERE NOT EXISTS puts the check and the insert in one statement.
		// When a not-attempted ticket newer than the validity window exists, nothing is inserted.
		insText.append("SELECT TOP 1 ?, ?, ?, ? ");
		insText.append("WHERE NOT EXISTS(SELECT 1 FROM pps_identity_tickets it WHERE it.transcript_id = ? AND status = 'N' ");
		insText.append(" AND date_created >= DATEADD(mi, " + (-ConfigProperty.oneTimeTokenValidityInMinutes.intValue()) + ", GETUTCDATE()) ");
		insText.append(")");
		final Statement ps = ctx.prepareStatement(insText.toString());
		int index = 1;
		// Placeholders are bound in text order, so transcriptId is bound twice: first as the
		// inserted value, then as the fifth placeholder inside NOT EXISTS.
		ps.setId(index++, transcriptId);
		ps.setSensitiveString(index++, token);
		ps.setString(index++, IdentityTicket.STATUS_NOT_ATTEMPTED);
		ps.setDate(index++, ctx.getDate());
		ps.setId(index++, transcriptId);
		ps.executeUpdate();		
	}

	public static Row getTranscriptByIdentityTicket(Context ctx, Id roomId,  String token) throws Exception {
		final StringBuilder cmdText = new StringBuilder();

		cmdText.append("SELECT TOP 1 t.* FROM pps_transcripts t ");
		cmdText.append("   JOIN pps_identity_tickets it ON it.transcript_id = t.transcript_id ");
		cmdText.append("   JOIN pps_scos s ON t.sco_id = s.sco_id ");
		cmdText.append("WHERE it.token = ? ");
		cmdText.append("   AND it.[status] = 'N' ");
		cmdText.append("   AND it.date_created >= DATEADD(mi, " + (-ConfigProperty.oneTimeTokenValidityInMinutes.intValue())  + ", GETUTCDATE()) ");
		// Matches a transcript of the room itself or of a content SCO whose source is the room, so
		// roomId fills two placeholders.
		cmdText.append("   AND (t.sco_id = ? OR (s.source_sco_id = ? AND s.[type] = ?)) ");
		// Ascending order, so the oldest matching ticket wins.
		cmdText.append("ORDER BY it.date_created ");
		final Statement ps = ctx.prepareStatement(cmdText.toString());
		ps.setSensitiveString(1, token);
		ps.setId(2, roomId);
		ps.setId(3, roomId);
		ps.setLong(4, Sco.TYPE_CONTENT);	
		return ps.getRow();
	}
	
	/**
	 * Deletes all completed identity tickets that are created before the time specified.
	 * This does not delete tickets that are not attempted even for older date.
	 *
	 * @param ctx The context for running the query
	 * @param dateThreshold The minimum date for maintaining tickets
	 * @return number of tickets deleted
	 * @throws Exception
	 */
	public static int deleteExpiredIdentityTickets(final Context ctx, final Date dateThreshold) throws Exception {
		// The bound is inclusive, and only completed tickets are removed, whatever their age.
		final Statement ps = ctx.prepareStatement("DELETE FROM pps_identity_tickets WHERE date_created <= ? AND [status] = ?");
		ps.setDate(1, dateThreshold);
		ps.setLong(2, IdentityTicket.STATUS_COMPLETED);
		int ticketsDeleted = ps.executeUpdates();
		return ticketsDeleted;
	}



}
