/*
 * Static SQL helpers that keep the server's persistent state: user web sessions keyed by cookie,
 * permission checks for a session or ticket against transcripts and inherited ACL entries, ticket
 * and transcript lookups, host registration, per-host allocation of unique ids, ACL and
 * group-membership rollup tables, and config rows. Most methods take a Context and run one or a
 * few statements on it; a few take an explicit DBConnection. The permission checks share two
 * caller-supplied maps that cache query rows per ACL id. registerHost stores the host id in a
 * static field, and getNextLong reads it to find this host's range in pps_sequences, so
 * registration normally precedes id allocation.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBStatement;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, so m_hostId and the sequence counters below are process-wide state that
 * all threads and callers share.
 */
public class CoreDAL {

	private static final Logger logger = LogManager.getLogger(CoreDAL.class);
	/**
	 * Set by registerHost from pps_enum_data_hosts and cleared by resetSequences; getNextLong uses
	 * it to select this host's pps_sequences row, and adopts the smallest host_id when it is still
	 * null.
	 */
	private static Id m_hostId;

	/**
	 * Inserts a session row for the cookie only when no unexpired row with that cookie exists,
	 * then reads the row back through getUserSession, so repeated calls with one live cookie reuse
	 * the existing session instead of adding a second.
	 */
	@SuppressWarnings("resource")
	public static Row createUserSession(Context ctx, DBConnection con, String cookie, String ipAddress, String host, Integer sessionTimeout, Integer deviceType) throws Exception {
		// Only the text before the first '.' is stored and matched, e.g. "abc.def" becomes "abc";
		// getUserSession trims the same way, so both methods agree on the key.
		if (cookie.indexOf('.') >= 0)
			cookie = cookie.substring(0, cookie.indexOf('.'));

		// The disabled column holds the expiry time, now plus sessionTimeout seconds; the NOT
		// EXISTS guard makes the insert add nothing while a session with this cookie is still
		// unexpired.
		DBStatement ps = con.prepareStatement(
				"INSERT INTO pps_user_sessions " +
				"(session_id, session_cookie, ip_address, date_created, disabled, is_mobile) " +
				"SELECT ?, CAST(? AS NVARCHAR(2048)), CAST(? AS NVARCHAR(2048)), current_timestamp, " +
				"DATEADD(s, CAST(? AS INTEGER), current_timestamp), ? " +
				"WHERE NOT EXISTS(SELECT 1 AS session_id FROM pps_user_sessions us WHERE us.session_cookie = ? AND us.disabled > current_timestamp)", null, ctx.getDBStatsCollector());

		Id sessionId = ctx.getNextId();

		// The stored session id is the context's next id plus 10000000, e.g. a database id of 42
		// is stored as 10000042.
		ps.setLong(1, sessionId.getDatabaseId() + 10000000);
		ps.setSensitiveString(2, cookie);
		ps.setString(3, ipAddress);
		ps.setLong(4, sessionTimeout);
		ps.setLong(5, deviceType);
		ps.setSensitiveString(6, cookie);
		ps.executeOneUpdate();

		// Reads back with ignoreExpiry false, so a sessionTimeout of zero or less leaves no time
		// and the call ends in SessionExpired.
		return getUserSession(ctx, con, cookie, host, false);
	}

	/**
	 * Joins the session to its enabled principal and that principal's account, and adds the user's
	 * time zone, a zone id and a language; the language is the user's own preference, or else the
	 * preference of the account found for the host domain.
	 */
	public static Row getUserSession(Context ctx, DBConnection con, String cookie, String host, boolean ignoreExpiry) throws Exception {
		if (cookie.indexOf('.') >= 0)
			cookie = cookie.substring(0, cookie.indexOf('.'));

		// time_left turns the day difference between expiry and now into seconds, e.g. half a day
		// left gives 0.5*24*60*60 = 43200. With a host, tree_account_id is the lowest enabled
		// account whose domain equals the lowercased host, and when the user's account has no
		// zone_id the zone falls back to the lowest zone of enabled accounts whose domain matches
		// the host pattern. Without a host both parts become NULL and need no placeholders.
		Statement ps = con.prepareStatement(
				"SELECT    x.*, " +
				"   (CASE WHEN t_user_lang.lang IS NOT NULL THEN t_user_lang.lang ELSE t_account_lang.lang END) AS lang " +
				"FROM (SELECT p.principal_id, p.type, a.type AS account_type, a.domain_name, s.session_id, s.user_id, "+
				"       p.login, p.name, p.account_id, s.date_created, s.ip_address, s.is_mobile, " +
				" CAST(CAST(s.disabled - CURRENT_TIMESTAMP AS FLOAT)*24*60*60 AS INT) AS time_left, " +
	      ((host == null || host.length() == 0) ? "NULL as tree_account_id," :
	      "       (SELECT min(a.account_id) FROM pps_accounts a " +
	      "          WHERE a.domain_name = lower(?) AND " +
	      "                a.disabled IS NULL) as tree_account_id, ") +
	      "       (SELECT t.java_id FROM pps_acl_preferences a, pps_enum_time_zones t " +
	      "          WHERE a.acl_id = s.user_id AND " +
	      "                a.time_zone_id = t.time_zone_id) as java_id, " +
	      "       (SELECT a.time_zone_id FROM pps_acl_preferences a " +
	      "          WHERE a.acl_id = s.user_id) as time_zone_id, " +
	      " CASE (SELECT COUNT(zone_id) FROM pps_accounts a WHERE a.account_id = p.account_id) " +
	      "  WHEN 0 THEN" +((host == null || host.length() == 0) ? " NULL " :
	      "     (SELECT MIN(zone_id) FROM pps_accounts a WHERE a.domain_name LIKE ? AND a.disabled IS NULL)") +
	      "   ELSE (SELECT zone_id FROM pps_accounts a WHERE a.account_id = p.account_id) END AS zone_id " +
			  "  FROM pps_user_sessions s " +
			  " LEFT OUTER JOIN pps_principals p ON p.principal_id = s.user_id" +
			  " AND p.disabled IS NULL " +
			  "  LEFT OUTER JOIN pps_accounts a ON p.account_id = a.account_id " +
			  " WHERE session_cookie = ? ) x " +
			  "OUTER APPLY (SELECT top 1 lang FROM pps_acl_preferences ap WHERE ap.acl_id = x.user_id) AS t_user_lang " +
			  " OUTER APPLY (SELECT top 1 lang FROM pps_acl_preferences ap WHERE ap.acl_id = tree_account_id) AS t_account_lang ", null, ctx.getDBStatsCollector());

	    // Placeholders follow their order in the SQL: with a host, the exact domain and the LIKE
	    // pattern come first and the cookie is third; without one the cookie is the only
	    // parameter, at index 1.
	    int index = 1;
	    if ((host != null && host.length() != 0)) {
	      ps.setString(index++, host);
	      // The pattern is the host with its zone part removed by ConfigProperty.removeZone,
	      // followed by '%', so it matches any domain that starts with that remainder.
	      ps.setString(index++, ConfigProperty.removeZone(host) + "%");
	    }
	    ps.setSensitiveString(index++, cookie);
	    Row rs = ps.getRow();

		// The time_left column is read under its hyphenated name, the form every Row accessor in
		// this class uses for underscore columns.
		long timeLeft = rs.getLong("time-left");

		// ignoreExpiry lets a caller read a session past its expiry; otherwise zero or negative
		// seconds left counts as expired.
		if(!ignoreExpiry && timeLeft<=0){
			throw new StatusException.NoAccess.SessionExpired();
		}

		return rs;
	}

	/**
	 * Gets the domain cached on the account table for the specified
	 * account.
	 *
	 * @param accountID The account.
	 *
	 * @return The domain or <code>null</code> if one can't be found.
	 */
	public static String getAccountDomain(Context ctx, Id accountID) throws Exception {
	  // A missing account surfaces from getRow as NoData, which is caught so the method returns
	  // null rather than throwing.
	  try {
	    Statement ps = ctx.prepareStatement("SELECT domain_name FROM pps_accounts WHERE account_id = ?");
	    ps.setId(1, accountID);

	    Row row = ps.getRow();

	    // A row whose domain_name is NULL also yields null, so a caller cannot tell an unset
	    // domain from an unknown account.
	    return row.isNull("domain-name") ? null : row.getString("domain-name");
	  } catch (StatusException.NoData e) {
	  }

	  return null;
	}

	/**
	 * Gets the name of the specified account.
	 *
	 * @param accountID The account.
	 *
	 * @return The name or <code>null</code> if one can't be found.
	 */
	public static String getAccountName(Context ctx, Id accountID) throws Exception {
	  // Same pattern as getAccountDomain: both an unknown account and a NULL name give null, while
	  // other database errors still propagate.
	  try {
	    Statement ps = ctx.prepareStatement("SELECT name FROM pps_accounts WHERE account_id = ?");
	    ps.setId(1, accountID);

	    Row row = ps.getRow();

	    return row.isNull("name") ? null : row.getString("name");
	  } catch (StatusException.NoData e) {
	  }

	  return null;
	}

	/**
	 * Moves one session's expiry to now plus sessionTimeout seconds on the given connection rather
	 * than on the context; a timeout of 0 sets the expiry to now, after which getUserSession
	 * treats the session as expired.
	 */
	public static void extendSessionExpirationDate(Context ctx, DBConnection con, Id sessionId, Integer sessionTimeout) throws Exception {

		DBStatement ps = con.prepareStatement(
				"UPDATE pps_user_sessions " +
				"SET disabled = DATEADD(ss, ?, CURRENT_TIMESTAMP) " +
				"WHERE session_id = ?", null, ctx.getDBStatsCollector());

		ps.setLong(1, sessionTimeout);
		ps.setId(2, sessionId);

		ps.executeUpdate();
	}

	/**
	 * Extends a http session expiration date by setting its disabled date to
	 * now() + session time out.
	 *
	 * @param sessionCookie
	 *            the http session cookie
	 *
	 * @throws Exception
	 *             an exception thrown by the database
	 */
	public static void extendSessionExpirationDate(Context ctx, String sessionCookie) throws Exception {

		// This overload matches on the cookie and takes the timeout from the context; the number
		// is placed into the SQL text in the UNITS SECOND form instead of being bound as a
		// parameter.
		Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET disabled = (current_timestamp + "
				+ ctx.getSessionTimeout() + " UNITS SECOND) WHERE session_cookie = ?");

		ps.setSensitiveString(1, sessionCookie);
		ps.executeUpdate();
	}

	public static void updateSessionMobileStatus(Context ctx, Id sessionId, boolean isMobile) throws Exception {
		// The flag is stored as 1 or 0 in the same is_mobile column that createUserSession fills
		// from deviceType.
		int is_mobile = isMobile ? 1 : 0;
		Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET is_mobile = ? WHERE session_id = ?");
		ps.setLong(1, is_mobile);
		ps.setId(2, sessionId);
		ps.executeUpdate();
	}

	/**
	 * A null user is handled by checkGuestPermissions. For a known user the bit is allowed when a
	 * transcript of the session or ticket on this ACL or its parent grants it, or when ACL entries
	 * inherited by the user or the groups -12 and -10 grant it before a counting deny, or, for
	 * SEE_IN_LIST and VIEW only, when the SCO has special recording permission. The two maps are
	 * owned by the caller and are filled here as caches.
	 */
	public static boolean checkPermissions(Context ctx, Id sess, Id user, Id acl, String ticket, long bit,
			Map<String, Rows> sessionPermMap, Map<String, Rows> grantedPermMap) throws Exception {

		if (user != null) {

			Id account = ctx.getAccount();
			// Cache keys are only the ACL id as a decimal string, e.g. "1234"; the cached rows
			// hold whole masks and the bit is tested afterwards, so one map entry serves every bit
			// but must never be shared across sessions or tickets.
			String key = String.valueOf(acl.getDatabaseId());
			Rows rows = null;

			//check if cached session permissions available
			if (sessionPermMap.containsKey(key)) {
				rows = sessionPermMap.get(key);
			} else {

				// The first SELECT takes masks from pps_permissions for permission ids the account
				// has not redefined, the second takes the account's own masks from
				// pps_account_permissions; both match a transcript on the ACL itself or its direct
				// parent. The %s marks the transcript table.
				StringBuilder psTextPattern = new StringBuilder();
				psTextPattern.append("SELECT p.permissions_granted AS granted ");
				psTextPattern.append("FROM pps_permissions p WITH(NOLOCK) ");
				psTextPattern.append("JOIN %s t WITH(NOLOCK) ON  t.permission_id = p.permission_id ");
				psTextPattern.append("JOIN pps_acls a WITH(NOLOCK) ON t.sco_id IN (a.acl_id, a.parent_acl_id) ");
				psTextPattern.append("WHERE ");
				psTextPattern.append("a.acl_id=? ");
				psTextPattern.append("AND p.permission_id not in (SELECT ap.permission_id FROM pps_account_permissions ap WITH(NOLOCK) WHERE ap.account_id=?) ");
				// This choice decides whether parameters 3 and 6 (and 9 and 12) are bound as the
				// ticket string or as the session id.
				psTextPattern.append(sess == null ? "AND t.ticket=? " : "AND t.session_id=? ");
				// When promoted hosts have limited access, only transcripts that are still open
				// count.
				psTextPattern.append(ConfigProperty.limitAccessForPromotedHosts ? "AND t.date_closed IS NULL " : "");
				psTextPattern.append("UNION ");
				psTextPattern.append("SELECT ap.permissions_granted AS granted ");
				psTextPattern.append("FROM pps_account_permissions ap WITH(NOLOCK) ");
				psTextPattern.append("JOIN %s t WITH(NOLOCK) ON t.permission_id = ap.permission_id ");
				psTextPattern.append("JOIN pps_acls a WITH(NOLOCK) ON t.sco_id IN (a.acl_id, a.parent_acl_id) ");
				psTextPattern.append("WHERE ");
				psTextPattern.append("a.acl_id=? ");
				psTextPattern.append("AND ap.account_id=? ");
				psTextPattern.append(sess == null ? "AND t.ticket=? " : "AND t.session_id =? ");
				psTextPattern.append(ConfigProperty.limitAccessForPromotedHosts ? "AND t.date_closed IS NULL " : "");

				// Parallel distributed transcripts feature.
		    String psText = null;
		    // The pattern has two %s markers and both receive the same table name.
		    psText = String.format(psTextPattern.toString(), "pps_transcripts", "pps_transcripts");

		    // Both transcript tables are combined when the current tables are enabled. The second
		    // copy adds parameters 7 to 12, which are bound after the first six.
		    if (ConfigProperty.currentTranscriptTablesEnabled) {
		      psText += "UNION ";
		      psText += String.format(psTextPattern.toString(), "pps_current_transcripts", "pps_current_transcripts");
	      }

		    // DISTINCT over the whole union leaves each granted mask once, however many
		    // transcripts produced it.
		    psText = String.format("SELECT DISTINCT granted FROM (%s) tmp", psText);
		    Statement ps = ctx.prepareStatement(psText);

				// Binding follows the SQL: ACL, account, then session or ticket for each SELECT,
				// which is 6 parameters, or 12 when the current transcript tables are added.
				ps.setId(1, acl);
				ps.setId(2, account);

				if (sess == null) {
					ps.setSensitiveString(3, ticket);
				} else {
					ps.setId(3, sess);
				}

				ps.setId(4, acl);
				ps.setId(5, account);

				if (sess == null) {
					ps.setSensitiveString(6, ticket);
				} else {
					ps.setId(6, sess);
				}

				if (ConfigProperty.currentTranscriptTablesEnabled) {
					ps.setId(7, acl);
					ps.setId(8, account);

					if (sess == null) {
						ps.setSensitiveString(9, ticket);
					} else {
						ps.setId(9, sess);
					}

					ps.setId(10, acl);
					ps.setId(11, account);

					if (sess == null) {
						ps.setSensitiveString(12, ticket);
					} else {
						ps.setId(12, sess);
					}
				}

				rows = ps.getRows();

				//cache permission rows for session
				sessionPermMap.put(key, rows);
			}

			// Any transcript row carrying the bit grants immediately; denies are not considered at
			// this stage.
			Iterator<Row> iter = rows.iterator();

			while (iter.hasNext()) {
				Row row = iter.next();

				if ((row.getLong("granted") & bit) != 0) {
					return true;
				}
			}

			if (grantedPermMap.containsKey(key)) {
				rows = grantedPermMap.get(key);
			} else {
				// Selects entries on this ACL and every ancestor from the ACL rollup (depth 0 is
				// the ACL itself) for enabled principals that are groups containing the user, -12
				// or -10 in the member rollup. The second SELECT uses account-specific masks. Rows
				// are ordered by ACL depth, then group depth, so the nearest ACL and the closest
				// membership come first.
				Statement ps = ctx.prepareStatement("SELECT x.granted as granted, x.denied as denied, x.principal_id as principal_id from ( "
						+ "SELECT z.permissions_granted AS granted, " + "       z.permissions_denied AS denied, "
						+ "        a.depth as acl_depth, " + "       p.depth as group_depth, "
						+ "       e.principal_id as principal_id "
						+ "FROM PPS_ACL_ENTRIES e WITH (INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK) "
						+ "\tJOIN PPS_ACL_ROLLUP a WITH(NOLOCK) ON e.acl_id = a.parent_acl_id "
						+ "   JOIN PPS_GROUP_MEMBER_ROLLUP p WITH(NOLOCK) ON e.principal_id = p.group_id "
						+ "   JOIN PPS_PERMISSIONS z WITH(NOLOCK) ON e.permission_id = z.permission_id "
						+ "   JOIN PPS_PRINCIPALS pr WITH(NOLOCK) ON e.principal_id = pr.principal_id "
						+ "WHERE" + "    a.acl_id = ? "
						+ "   AND (p.principal_id IN (?, -12, -10)) "
						+ "   AND pr.disabled is null "
						+ "   AND z.permission_id NOT IN (SELECT ap.permission_id FROM pps_account_permissions ap WHERE ap.account_id = ?) "
						+ "UNION "
						+ "SELECT z.permissions_granted AS granted, "
						+ "       z.permissions_denied AS denied, "
						+ "       a.depth as acl_depth, "
						+ "       p.depth as group_depth, "
						+ "       e.principal_id as principal_id "
						+ "FROM PPS_ACL_ENTRIES e WITH (INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK) "
						+ "\tJOIN PPS_ACL_ROLLUP a WITH(NOLOCK) ON e.acl_id = a.parent_acl_id "
						+ "   JOIN PPS_GROUP_MEMBER_ROLLUP p WITH(NOLOCK) ON e.principal_id = p.group_id "
						+ "   JOIN PPS_ACCOUNT_PERMISSIONS z WITH(NOLOCK) ON e.permission_id = z.permission_id "
						+ "   JOIN PPS_PRINCIPALS pr WITH(NOLOCK) ON e.principal_id = pr.principal_id "
						+ "WHERE a.acl_id = ? "
						+ "    AND (p.principal_id IN (?, -12, -10)) "
						+ "    AND pr.disabled is null "
						+ "    AND z.account_id = ? "
						+ ") x "
						+ "ORDER BY x.acl_depth, x.group_depth ");

				ps.setId(1, acl);
				ps.setId(2, user);
				ps.setId(3, account);
				ps.setId(4, acl);
				ps.setId(5, user);
				ps.setId(6, account);

				rows = ps.getRows();

				//cache permission rows for session
				grantedPermMap.put(key, rows);
			}

			//For meetings, virtual classrooms and seminar sessions a PUBLIC deny does not stop the
			//META (join) permission check below.
			boolean isVCOrMeeting = false;
			boolean isSeminarSession = false;
			// The SCO is fetched under the ACL id; a meeting needs both the meeting icon and
			// meeting type, while the virtual classroom icon alone is enough.
			try {
				Row rSco = ctx.fetch(new Sco(acl));
				String type = rSco.getString(Sco.TYPE);
	
				if (Sco.ICON_VIRTUAL_CLASSROOM.equals(rSco.getString(Sco.ICON))
						|| (Sco.ICON_MEETING.equals(rSco.getString(Sco.ICON)) 
								&& Sco.TYPE_MEETING.equals(rSco.getString(Sco.TYPE)))) {
					isVCOrMeeting = true;
	
				} else if (Sco.TYPE_SEMINAR_SESSION.equals(type)) {
					isSeminarSession = true;
				}
				
			} catch (StatusException.NoData snexc) {
				//load parent sco & check type.
				try {
					
					// Without a SCO row for this id, acl is read as a Row to fetch its parent SCO,
					// and seminar status comes from ScoDAL.isSeminar; any exception here or in the
					// outer fetch is swallowed and leaves both flags false.
					@SuppressWarnings("unused")
					Row rSco = ctx.fetch(new Sco(((Row) acl).getId(Acl.PARENT_ID)));
					if(ScoDAL.isSeminar(ctx, acl)){
						isSeminarSession = true;
					}
					
				} catch (Exception e) {

				}
				
			} catch (Exception e) {

			}

			//check if permission was granted or denied earlier
			Iterator<Row> iter1 = rows.iterator();

			while (iter1.hasNext()) {
				Row row = iter1.next();
				// Rows are walked nearest first. A deny of the bit stops the walk, except that on
				// a meeting, virtual classroom or seminar session a deny by the PUBLIC principal
				// is passed over. Example on a meeting with rows [PUBLIC denies VIEW, group grants
				// VIEW]: the first row is skipped and the second returns true; on an ordinary
				// folder the first row stops the walk.
				if (((row.getLong("denied") & bit) != 0) &&
						((!isVCOrMeeting && !isSeminarSession) ||
								(row.getId(Principal.ID).getDatabaseId() != Principal.ENUM_IDS.getMap().get(Principal.ID_PUBLIC)))) {
					break;
				}
				
				// The deny test comes first, so a row that both denies and grants the bit stops
				// the walk without granting.
				if ((row.getLong("granted") & bit) != 0) {
					return true;
				}
			}

			// This continues from the row after the deny. It returns true only when a grant of the
			// bit is followed, on the same or a later row, by the OVERRIDE_DENY grant.
			boolean foundGranted = false;
			while (iter1.hasNext()) //only go here if PUBLIC was denied & checking META GoToMeeting permission
			{
				Row row = iter1.next();
				// Example after a deny: rows [grants bit, grants OVERRIDE_DENY] return true, while
				// [grants OVERRIDE_DENY, grants bit] return false unless a later row grants
				// OVERRIDE_DENY again.
				if ((row.getLong("granted") & bit) != 0) {
					foundGranted = true;
				}

				if ((row.getLong("granted") & Context.Perm.OVERRIDE_DENY) != 0
						&& foundGranted) {
					return true;
				}
			}

			//check for special recording permission
			if (bit == Context.Perm.SEE_IN_LIST || bit == Context.Perm.VIEW) {
				Row sco = null;
				try {
					sco = ctx.fetch(new Sco(acl));
				} catch (Exception e) {
					return false;
				}

				if (ScoManager.hasSpecialRecordingPermission(ctx, sco)) {
					return true;
				} 
			}
			return false;

		} else {
			return checkGuestPermissions(ctx, sess, acl, ticket, bit, sessionPermMap, grantedPermMap);
		}
	}

	/**
	 * Splits the list into chunks of at most maxPsParameterCount rows and concatenates the
	 * permitted rows of each chunk, e.g. 2500 rows with a limit of 1000 run as 1000, 1000 and 500.
	 * Each chunk's queries bind 2×chunk+4 parameters.
	 */
	public static Rows checkPermissionsOnSCOList(Context ctx, Id sess, Id user, Rows scoList, String ticket, long bit)
			throws Exception {

		// Maximum number of scos checked per query
	    int maxChunkSize = ConfigProperty.maxPsParameterCount;
	    List<Row> resultList = new ArrayList<Row>();

		List<Row> scoInternalList = scoList.toList();
		// Process in chunks
		while (!scoInternalList.isEmpty()) {
			// The loop ends only because the finally block below removes each processed prefix, so
			// a chunk whose result cannot be copied is logged and dropped while the loop still
			// advances.
			int chunkSize = Math.min(maxChunkSize, scoInternalList.size());
			List<Row> scoListChunk = scoInternalList.subList(0, chunkSize);
			Rows scoRowsChunk = DBRows.getRows(scoListChunk);
			Rows resultRowsChunk = checkPermissionsOnSCOListInternal(ctx, sess, user, scoRowsChunk, ticket, bit);
			try {
				List<Row> resultListChunk = resultRowsChunk.toList();
				resultList.addAll(resultListChunk);
			} catch (Exception ex) {
				logger.info(ex.getMessage(), ex);
			} finally {
				// remove the records processed
				scoInternalList.subList(0, chunkSize).clear();
			}
		}

		return DBRows.getRows(resultList);
	}

	/**
	 * Batch form of checkPermissions for one chunk: meeting and seminar flags come from the given
	 * rows rather than from a fetch, permitted ACL ids gather first from transcripts and then from
	 * ordered ACL entries, and finally the given Rows are filtered in place and returned.
	 */
	private static Rows checkPermissionsOnSCOListInternal(Context ctx, Id sess, Id user, Rows scoList, String ticket, long bit)
			throws Exception {
		Id account = ctx.getAccount();

		List<Long> permittedAclIds = new ArrayList<Long>();
		Map<Long, Boolean> mapIsVCOrMeeting = new HashMap<Long, Boolean>();
		Map<Long, Boolean> mapIsSeminarSession = new HashMap<Long, Boolean>();

		Iterator<Row> iter = scoList.iterator();
		while (iter.hasNext()) {
			Row rSco = iter.next();
			Long aclId = rSco.getId(Sco.ID).getDatabaseId();
			if (Sco.ICON_VIRTUAL_CLASSROOM.equals(rSco.getString(Sco.ICON))
					|| (Sco.ICON_MEETING.equals(rSco.getString(Sco.ICON)) && Sco.TYPE_MEETING
							.equals(rSco.getString(Sco.TYPE)))) {
				mapIsVCOrMeeting.put(aclId, new Boolean(true));
			} else {
				mapIsVCOrMeeting.put(aclId, new Boolean(false));
			}

			String type = rSco.getString(Sco.TYPE);
			if (Sco.TYPE_SEMINAR_SESSION.equals(type)) {
				mapIsSeminarSession.put(aclId, new Boolean(true));
			} else {
				mapIsSeminarSession.put(aclId, new Boolean(false));
			}

		}

		Rows rows = null;

		// handle the parallel distributed transcripts feature
		String trSelStmt = "(Select permission_id, sco_id, ticket, session_id from " + "pps_transcripts WITH (NOLOCK)) t";
		// A null ticket searches both transcript tables, a ticket containing "c-" searches only
		// pps_current_transcripts, and any other ticket only pps_transcripts.
		if (ticket == null) {
			trSelStmt = "(Select permission_id, sco_id, ticket, session_id from "
					+ "pps_transcripts WITH (NOLOCK)"
					+ " Union Select permission_id, sco_id, ticket, session_id from "
					+ "pps_current_transcripts WITH (NOLOCK)) t";
		} else if (ticket.contains("c-")) {
			// if the ticket is for current transcript
			trSelStmt = "(Select permission_id, sco_id, ticket, session_id from " + "pps_current_transcripts WITH (NOLOCK)) t";
		}
		/**
		 * 1. Collect the acls granted through the transcripts of the session
		 * or ticket.
		 */

		StringBuilder query = new StringBuilder("SELECT a.acl_id, p.permissions_granted AS granted "
				+ "FROM "
				+ trSelStmt
				+ ", "
				+ "pps_permissions p WITH (NOLOCK), "
				+ "pps_acls a WITH (NOLOCK) "
				+ "WHERE t.permission_id = p.permission_id "
				+ "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) ");

		// Adds one placeholder per SCO, e.g. three rows give "a.acl_id IN (?,?,?)".
		if (scoList.rowCount() > 0) {
			query.append("AND a.acl_id IN (");
			for (int i = 0; i < scoList.rowCount(); i++) {
				query.append(i == 0 ? "?" : ",?");
			}
			query.append(") ");
		}
		query.append("     AND p.permission_id not in ("
					+"          SELECT ap.permission_id FROM pps_account_permissions ap WITH (NOLOCK) "
				    +"          WHERE ap.account_id = ?) " + (sess == null ? "     AND t.ticket = ? "
				: "     AND t.session_id = ? ")
					+ "UNION "
					+ "SELECT a.acl_id, p.permissions_granted AS granted "
					+ "FROM " + trSelStmt + ","
					+ "pps_account_permissions p WITH (NOLOCK), "
					+ "pps_acls a WITH (NOLOCK) "
					+ "WHERE t.permission_id = p.permission_id "
					+ "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) ");

		if (scoList.rowCount() > 0) {
			query.append("AND a.acl_id IN (");
			for (int i = 0; i < scoList.rowCount(); i++) {
				query.append(i == 0 ? "?" : ",?");
			}
			query.append(") ");
		}
		query.append("     AND p.account_id = ? " + (sess == null ? "     AND t.ticket = ? "
				: "     AND t.session_id = ? ORDER BY a.acl_id"));

		Statement ps = ctx.prepareStatement(query.toString());

		// Binding uses ++index from 0: SCO ids, account, session or ticket, then the same again;
		// with three SCOs, ids go to 1–3, account to 4, session or ticket to 5, ids to 6–8,
		// account to 9, session or ticket to 10.
		int index = 0;
		Iterator<Row> iter1 = scoList.iterator();
		while (iter1.hasNext()) {
			Id aclId = iter1.next().getId(Sco.ID);
			ps.setId(++index, aclId);
		}
		ps.setId(++index, account);

		if (sess == null) {
			ps.setSensitiveString(++index, ticket);
		} else {
			ps.setId(++index, sess);
		}

		Iterator<Row> iter2 = scoList.iterator();
		while (iter2.hasNext()) {
			Id aclId = iter2.next().getId(Sco.ID);
			ps.setId(++index, aclId);
		}
		ps.setId(++index, account);

		if (sess == null) {
			ps.setSensitiveString(++index, ticket);
		} else {
			ps.setId(++index, sess);
		}

		rows = ps.getRows();

		Iterator<Row> iter3 = rows.iterator();

		// Each ACL id with a transcript granting the bit is added once; the list is searched
		// linearly before each add.
		while (iter3.hasNext()) {
			Row row = iter3.next();
			if ((row.getLong("granted") & bit) != 0) {
				if (!permittedAclIds.contains(row.getId(Acl.ID).getDatabaseId())) {
					permittedAclIds.add(row.getId(Acl.ID).getDatabaseId());
				}
			}
		}

		/**
		 * 2. Then check the acl entries of the group memberships for the
		 * same bit.
		 */		

		// check if permission was granted or denied earlier
		// Iterate loop over the acl-list
		// if it is legacy meeting and PUBLIC has been denied then also allow META
		// GoToMeeting. If it is seatd virtualclassroom than check with seminar
		// virtual class room meeting or not.

		query = new StringBuilder("SELECT acl_id, x.granted as granted, x.denied as denied, x.principal_id as principal_id from "
							+ "( "
							+ "SELECT a.acl_id, z.permissions_granted AS granted, "
							+ "       z.permissions_denied AS denied, "
							+ "        a.depth as acl_depth, "
							+ "       p.depth as group_depth, "
							+ "       e.principal_id as principal_id "
							+ "FROM" 
							+ " pps_acl_rollup a, pps_group_member_rollup p WITH (NOLOCK), pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z "
							+ "WHERE ");

		if (scoList.rowCount() > 0) {
			query.append("a.acl_id IN (");
			for (int i = 0; i < scoList.rowCount(); i++) {
				query.append(i == 0 ? "?" : ",?");
			}
			query.append(") ");
		}
		query.append("    AND (p.principal_id IN (?, -12, -10)) "
							+ "    AND e.acl_id = a.parent_acl_id "
							+ "    AND e.principal_id = p.group_id "
							+ "    AND e.permission_id = z.permission_id "
							+ "    AND z.permission_id not in ( "
							+ "    SELECT ap.permission_id from pps_account_permissions ap "
							+ "    WHERE ap.account_id = ?) "
							+ "UNION "
							+ "SELECT a.acl_id, z.permissions_granted AS granted, "
							+ "       z.permissions_denied AS denied, "
							+ "       a.depth as acl_depth, "
							+ "       p.depth as group_depth, "
							+ "       e.principal_id as principal_id "
							+ "FROM  " 
							+ " pps_acl_rollup a, pps_group_member_rollup p WITH (NOLOCK), pps_acl_entries AS e WITH(INDEX(PK2_PPS_ACL_ENTRIES)), pps_account_permissions z "
							+ "WHERE ");

		if (scoList.rowCount() > 0) {
			query.append("a.acl_id IN (");
			for (int i = 0; i < scoList.rowCount(); i++) {
				query.append(i == 0 ? "?" : ",?");
			}
			query.append(") ");
		}

		query.append("    AND (p.principal_id IN (?, -12, -10)) "
							+ "    AND e.acl_id = a.parent_acl_id "
							+ "    AND e.principal_id = p.group_id "
							+ "    AND e.permission_id = z.permission_id "
							+ "    AND z.account_id = ? "
							+ ") x "
							+ "ORDER BY acl_id, x.acl_depth, x.group_depth ");

		// Parameters here are SCO ids, user and account, twice; with two SCOs, ids take 1–2, user
		// 3, account 4, ids 5–6, user 7, account 8.
		ps = ctx.prepareStatement(query.toString());
		index = 0;

		Iterator<Row> iter4 = scoList.iterator();
		while (iter4.hasNext()) {
			Id aclId = iter4.next().getId(Sco.ID);
			ps.setId(++index, aclId);
		}

		ps.setId(++index, user);
		ps.setId(++index, account);

		Iterator<Row> iter5 = scoList.iterator();
		while (iter5.hasNext()) {
			Id aclId = iter5.next().getId(Sco.ID);
			ps.setId(++index, aclId);
		}

		ps.setId(++index, user);
		ps.setId(++index, account);

		rows = ps.getRows();
		Iterator<Row> iter6 = rows.iterator();
		// A group of rows belongs to one ACL; when the ACL changes the flags reset and isSkip
		// becomes true if transcripts already permitted it. The first group starts with isSkip
		// false, and the contains checks keep duplicates out of the list.
		Id currAcl = null;
		
		boolean isDenied = false;
		boolean isSkip = false;
		boolean foundGranted = false;
		while (iter6.hasNext()) {
			Row row = iter6.next();
			Id currRowAcl = row.getId(Acl.ID);
			
			if (currAcl == null) {
				currAcl = currRowAcl;
			} else {
				if (currAcl.getDatabaseId() != currRowAcl.getDatabaseId()) {
					// it this is a new Acl Id, reset all to initials
					currAcl = currRowAcl;
					foundGranted = false;
					isDenied = false;
					if (permittedAclIds.contains(currAcl.getDatabaseId())) {
						isSkip = true;
					} else {
						isSkip = false;
					}
				}
			}
			if (!isSkip) {
				// As in checkPermissions, a deny counts unless the ACL is a meeting, virtual
				// classroom or seminar session and the denying row is PUBLIC; row ACL ids come
				// from the IN list, so both flag maps have an entry.
				if ((row.getLong("denied") & bit) != 0) {
					boolean isVCOrMeeting = mapIsVCOrMeeting.get(currAcl.getDatabaseId()).booleanValue();
					boolean isSeminarSession = mapIsSeminarSession.get(currAcl.getDatabaseId()).booleanValue();
					
					if (isVCOrMeeting || isSeminarSession) {
						if (row.getId(Principal.ID).getDatabaseId() != Principal.ENUM_IDS.getMap().get(
								Principal.ID_PUBLIC)) {
							isDenied = true;
						}
					} else {
						isDenied = true;
					}
				}
				// Once a deny has counted, later rows of the ACL can only permit it through the
				// override rule; here the denying row's own grant of the bit already counts toward
				// foundGranted.
				if (!isDenied) {
					// if not Denied, check for grants
					 if ((row.getLong("granted") & bit) != 0) {
						// if granted add to set of permitted items						
						 if (!permittedAclIds.contains(currAcl.getDatabaseId())) {
							 permittedAclIds.add(currAcl.getDatabaseId());
						 }
						 // Setting isSkip stops evaluation of the remaining rows of this ACL once
						 // it is permitted.
						 isSkip = true;
					 }
				} else {
					if ((row.getLong("granted") & bit) != 0) {
						foundGranted = true;
					}

					/*
					 * if all is denied on-child but META (Join)
					 * permission on this acl is grant then continue.
					 */
					if ((row.getLong("granted") & Context.Perm.OVERRIDE_DENY) != 0
							&& foundGranted) {
						if (!permittedAclIds.contains(currAcl.getDatabaseId())) {
							 permittedAclIds.add(currAcl.getDatabaseId());
						 }
						isSkip = true;						
					}				
				}
			}
		}
		/*
		 * Iterate over the ACL List passed; an ACL Id that was not granted is
		 * kept only if it has the special recording permission, otherwise it is
		 * removed.
		 */
		iter6 = scoList.iterator();
		// Permitted rows stay. Others stay only for SEE_IN_LIST or VIEW when the SCO has special
		// recording permission; a failed fetch leaves sco null, so the finally block does not
		// remove the row a second time.
		while (iter6.hasNext()) {
			Row r = iter6.next();
			if (!permittedAclIds.contains(r.getId(Sco.ID).getDatabaseId())) {
				//If not present in the granted list then check the
				//special Recording permission 
				if (bit == Context.Perm.SEE_IN_LIST || bit == Context.Perm.VIEW) {
					Row sco = null;
					try {
						sco = ctx.fetch(new Sco(r.getId(Sco.ID)));
					} catch (Exception e) {
						iter6.remove();
					} finally {
						if (sco != null && !ScoManager.hasSpecialRecordingPermission(ctx, sco)) {
							iter6.remove();
						} 
				}
	
			} else {
				iter6.remove();
			}

		}
	}
	// The result is the same Rows object that was passed in, after the removals.
	return scoList;
	}

	/**
	 * Guest version of checkPermissions: transcripts are matched through pps_permissions only,
	 * with no account exclusions, and entries are taken only for groups that contain principal
	 * -10, with no PUBLIC exception for meetings. It shares the maps' ACL-id keys, so each map
	 * holds whichever query first ran for an ACL.
	 */
	public static boolean checkGuestPermissions(Context ctx, Id sess, Id acl, String ticket, long bit,
			Map<String, Rows> sessionPermMap, Map<String, Rows> grantedPermMap) throws Exception {

		String key = String.valueOf(acl.getDatabaseId());
		Rows rows = null;
		if (sessionPermMap.containsKey(key)) {
			rows = sessionPermMap.get(key);
		} else {

			String psTextPattern = "SELECT DISTINCT p.permissions_granted AS granted "
					+ "FROM pps_permissions p WITH (NOLOCK) "
					+ "JOIN %s t WITH (NOLOCK) ON  t.permission_id = p.permission_id "
					+ "JOIN pps_acls a WITH (NOLOCK) ON t.sco_id IN (a.acl_id, a.parent_acl_id) "
					+ "WHERE a.acl_id=? " + (sess == null ? "AND t.ticket=? " : " AND t.session_id=? ");

			// Parallel distributed transcripts feature.
	    String psText = null;
	    // The transcript table fills the single %s; a second copy over pps_current_transcripts is
	    // joined with UNION when those tables are enabled.
	    psText = String.format(psTextPattern, "pps_transcripts");

	    if (ConfigProperty.currentTranscriptTablesEnabled) {
	      psText += "UNION ";
	      psText += String.format(psTextPattern, "pps_current_transcripts");
      }

			Statement ps = ctx.prepareStatement(psText);

			ps.setId(1, acl);

			if (sess == null) {
				ps.setSensitiveString(2, ticket);
			} else {
				ps.setId(2, sess);
			}

			rows = ps.getRows();

			sessionPermMap.put(key, rows);
		}

		Iterator<Row> iter = rows.iterator();

		while (iter.hasNext()) {
			Row row = iter.next();
			if ((row.getLong("granted") & bit) != 0) {
				return true;
			}
		}

		if (grantedPermMap.containsKey(key)) {
			rows = grantedPermMap.get(key);
		} else {
			// Entries on the ACL and its ancestors for groups containing principal -10, ordered
			// nearest ACL first and then closest group.
			Statement ps = ctx.prepareStatement("SELECT z.permissions_granted AS granted, "
					+ "       z.permissions_denied AS denied "
					+ "FROM PPS_ACL_ROLLUP AS a WITH (NOLOCK) "
					+ "    INNER JOIN PPS_ACL_ENTRIES AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK) ON a.PARENT_ACL_ID = e.ACL_ID "
					+ "    INNER JOIN PPS_GROUP_MEMBER_ROLLUP AS p WITH (NOLOCK) ON e.PRINCIPAL_ID = p.GROUP_ID "
					+ "    INNER JOIN PPS_PERMISSIONS AS z WITH (NOLOCK) ON e.PERMISSION_ID = z.PERMISSION_ID "
					+ "WHERE a.acl_id = ? " + "    AND p.principal_id=-10 " + "    AND e.acl_id = a.parent_acl_id "
					+ "    AND e.principal_id = p.group_id " + "    AND e.permission_id = z.permission_id "
					+ "ORDER BY a.depth, p.depth ");

			ps.setId(1, acl);
			rows = ps.getRows();
			grantedPermMap.put(key, rows);
		}

		// The first deny of the bit stops the search unless a grant comes first. After that, only
		// a grant of the bit combined with the OVERRIDE_DENY grant allows access.
		Iterator<Row> iter1 = rows.iterator();

		while (iter1.hasNext()) {
			Row row = iter1.next();
			if ((row.getLong("denied") & bit) != 0) {
				break;
			}
			if ((row.getLong("granted") & bit) != 0) {
				return true;
			}
		}

		boolean foundGranted = false;
		while (iter1.hasNext()) //only go here if PUBLIC was denied & checking META GoToMeeting permission
		{
			Row row = iter1.next();
			if ((row.getLong("granted") & bit) != 0) {
				foundGranted = true;
			}

			if ((row.getLong("granted") & Context.Perm.OVERRIDE_DENY) != 0
					&& foundGranted) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only NoData means no session; other database errors propagate instead of returning false.
	 */
	public static boolean hasActiveSession(Context ctx, String cookie) throws Exception {
		boolean result = false;

		try {
			getActiveUserFromSession(ctx, cookie);
			result = true;
		} catch (StatusException.NoData nde) {
			logger.info("No active session found");
		}

		return result;
	}

	/**
	 * Returns the user of the unexpired session for the cookie; a missing or expired session
	 * surfaces from getRow as NoData, which hasActiveSession relies on.
	 */
	public static Id getActiveUserFromSession(Context ctx, String cookie) throws Exception {
		String cmdText = "SELECT user_id " + "FROM pps_user_sessions "
				+ "WHERE session_cookie = ? AND disabled > GETUTCDATE()";

		Statement ps = ctx.prepareStatement(cmdText);
		ps.setSensitiveString(1, cookie);
		Row userInfo = ps.getRow();
		return userInfo.getId(User.ID);
	}

	/**
	 * Returns which of the given session ids have passed their expiry. The ids are written into
	 * the SQL as text separated by ", ", and the last two characters are cut, e.g. {5, 9} gives
	 * "in (5, 9)" in HashSet order; an empty set returns an empty result without a query.
	 */
	public static Set<Long> getClosedSessionSet(Context ctx, Set sessions) throws Exception {
		Set<Long> sessionIds = new HashSet<Long>();
		if (sessions.size() > 0) {
			Iterator iterator = sessions.iterator();
			StringBuilder statement = new StringBuilder("SELECT session_id FROM pps_user_sessions WHERE session_id in (");
			while (iterator.hasNext()) {
				statement.append(iterator.next() + ", ");
			}
			statement = statement.delete(statement.length() - 2, statement.length());
			statement.append(") AND disabled < CURRENT_TIMESTAMP");
			Statement ps = ctx.prepareStatement(statement.toString());
			Rows rows = ps.getRows();
			Iterator<Row> iteratorRow = rows.iterator();

			while (iteratorRow.hasNext()) {
				Row row = iteratorRow.next();
				sessionIds.add(row.getLong("session-id"));
			}
		}
		return sessionIds;
	}

	/**
	 * Retrieves the session Row containing a user session corresponding to a
	 * valid ticket.
	 *
	 * @param ticketValue
	 *            the ticket
	 *
	 * @return Row containing session details.
	 *
	 * @throws StatusException.NoData
	 *             if no session is found.
	 * @throws StatusException.NoAccess.TicketExpired
	 *             if the ticket is expired.
	 * @throws Exception
	 *             database exceptions.
	 */
	public static Row getSessionByTicket(Context ctx, String ticketValue, int reconnectPeriod) throws Exception {
		// ticket_expired is the number of seconds since the transcript was closed and is NULL
		// while it is open; a ticket containing "c-" is looked up in pps_current_transcripts.
		Statement ps = ctx
				.prepareStatement("SELECT transcript_id, session_id, "
						+ " CAST(CAST(CURRENT_TIMESTAMP - date_closed AS FLOAT)*24*60*60 AS INT) AS ticket_expired"
						+ (ticketValue.contains("c-") ? " FROM pps_current_transcripts" : " FROM pps_transcripts")
						+ " WHERE ticket = ?");

		ps.setSensitiveString(1, ticketValue);

		Row ticket = ps.getRow();

		// A closed ticket is expired when reconnectPeriod is zero or less; otherwise it is
		// reopened while it was closed less than reconnectPeriod seconds ago. Example: period 60,
		// closed 45 s ago, so date_closed is cleared; closed 60 s ago, so TicketExpired.
		if (!ticket.isNull("ticket-expired")) {
			if (reconnectPeriod <= 0) {
				logger.info("DAL.getSessionByTicket(), " + "expired ticket: "
						+ TextUtil.obfuscateSensitiveData(ticketValue) + ", " + "no reconnect");
				throw new StatusException.NoAccess.TicketExpired();
			} else {
				long expired = ticket.getLong("ticket-expired");
				if (expired >= reconnectPeriod) {
					logger.info("DAL.getSessionByTicket(), " + "expired ticket: "
							+ TextUtil.obfuscateSensitiveData(ticketValue) + ", " + "expired=" + expired + ", "
							+ "reconnectPeriod=" + reconnectPeriod);
					throw new StatusException.NoAccess.TicketExpired();
				} else {
					logger.debug("DAL.getSessionByTicket(), revalidating ticket: "
							+ TextUtil.obfuscateSensitiveData(ticketValue));
					clearTicketClosedDate(ctx, ticket.getId("transcript-id"), ticketValue.contains("c-"));
				}
			}
		}

		// The result holds only the session_cookie of the transcript's session.
		Id session_id = ticket.getId("session-id");

		ps = ctx.prepareStatement("SELECT session_cookie FROM pps_user_sessions " + "WHERE session_id = ?");

		ps.setId(1, session_id);

		return ps.getRow();
	}

	/**
	 * Same ticket and reconnect handling as getSessionByTicket, then the cookie's session user
	 * must equal the transcript's principal, or both must be null. Example: user 5 and principal 5
	 * return the cookie row of the ticket's session; user 5 and principal 7 throw NoData, the same
	 * exception as a missing row.
	 */
	public static Row getStrictSessionByTicket(Context ctx, String ticketValue, String sessionCookie, int reconnectPeriod) throws Exception {
		boolean userMatch = false;
		Statement ps = ctx.prepareStatement("SELECT transcript_id, session_id, principal_id, " +
				" CAST(CAST(CURRENT_TIMESTAMP - date_closed AS FLOAT)*24*60*60 AS INT) AS ticket_expired" +
				(ticketValue.contains("c-") ? " FROM pps_current_transcripts" : " FROM pps_transcripts") +
				" WHERE ticket = ?");
		ps.setSensitiveString(1, ticketValue);

		Row ticket = ps.getRow();

		if (!ticket.isNull("ticket-expired")) {
			if (reconnectPeriod <= 0) {
				logger.info("DAL.getSessionByTicket(), " + "expired ticket: "
						+ TextUtil.obfuscateSensitiveData(ticketValue) + ", " + "no reconnect");
				throw new StatusException.NoAccess.TicketExpired();
			} else {
				long expired = ticket.getLong("ticket-expired");
				if (expired >= reconnectPeriod) {
					logger.info("DAL.getSessionByTicket(), " + "expired ticket: "
							+ TextUtil.obfuscateSensitiveData(ticketValue) + ", " + "expired=" + expired + ", "
							+ "reconnectPeriod=" + reconnectPeriod);
					throw new StatusException.NoAccess.TicketExpired();
				} else {
					logger.debug("DAL.getSessionByTicket(), revalidating ticket: "
							+ TextUtil.obfuscateSensitiveData(ticketValue));
					clearTicketClosedDate(ctx, ticket.getId("transcript-id"), ticketValue.contains("c-"));
				}
			}
		}

		ps = ctx.prepareStatement("SELECT top 1 user_id FROM pps_user_sessions WHERE session_cookie = ?");
		ps.setSensitiveString(1, sessionCookie);
		Row userInfo = ps.getRow();

		Id session_id = ticket.getId("session-id");
		Id principal_id = ticket.getId("principal-id");
		Id user_id = userInfo.getId("user-id");

		if ((user_id == null && principal_id == null) || (user_id != null && principal_id != null && user_id
				.getDatabaseId() == principal_id.getDatabaseId())) {
			userMatch = true;
		}

		if (userMatch) {
			ps = ctx.prepareStatement("SELECT session_cookie FROM pps_user_sessions WHERE session_id = ?");
			ps.setId(1, session_id);
			return ps.getRow();
		} else
			throw new StatusException.NoData();
	}

	public static boolean hasTranscriptByTicketAndScoId(Context ctx, String ticket, String scoId, int maxAge)
			throws Exception {
		boolean found = false;
		// A maxAge of zero or less disables the age filter; otherwise only transcripts created in
		// the last maxAge seconds count, with the number written into the SQL text.
		boolean filterOnAge = (maxAge > 0);

		String cmdText = "SELECT t.transcript_id " +
				(ticket.contains("c-") ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ") +
				" WHERE t.ticket = ? AND t.sco_id = ?" +
				(filterOnAge ? " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)" : "");

		// wrap cmd with exists
		String cmdExistsText = SQLServerUtilityQueries.wrapWithExists(cmdText);
		Statement ps = ctx.prepareStatement(cmdExistsText);
		ps.setSensitiveString(1, ticket);
		ps.setString(2, scoId);
		// The wrapped query returns one boolean column named by the lowercased EXISTS result type.
		found = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

		return found;
	}

	/**
	 * True when the cookie's session has an open transcript, in either table, on a meeting SCO or
	 * on a content SCO with the archive icon, optionally created within maxAge seconds. Any
	 * exception, including a missing session or transcript, yields false.
	 */
	public static boolean hasOpenMeetingTicket(Context ctx, String cookie, int maxAge) throws Exception {
		boolean found = false;
		boolean filterOnAge = (maxAge > 0);

		try {

			Statement ps = ctx.prepareStatement("SELECT session_id FROM pps_user_sessions WHERE session_cookie = ?");
			ps.setSensitiveString(1, cookie);
			Row session = ps.getRow();
			Id session_id = session.getId("session-id");

			String trSelStmt = "(Select transcript_id, sco_id, ticket, session_id, date_closed, date_created from "
					+ "pps_transcripts Union Select transcript_id, sco_id, ticket, session_id, date_closed, date_created from "
					+ "pps_current_transcripts) t";

			ps = ctx.prepareStatement("SELECT TOP 1 t.transcript_id, s.sco_id, t.ticket, t.date_created FROM "
					+ trSelStmt
					+ ", pps_scos s "
					+ "WHERE t.session_id = ? "
					+ "AND t.date_closed IS NULL "
					+ "AND t.sco_id = s.sco_id AND (s.type = ? OR (s.type = ? AND s.icon = ?))"
					+ (filterOnAge ? " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)" : ""));

			ps.setId(1, session_id);
			ps.setLong(2, Sco.TYPE_MEETING);
			ps.setLong(3, Sco.TYPE_CONTENT);
			ps.setLong(4, Sco.ICON_ARCHIVE);

			@SuppressWarnings("unused")
			Row ticket = ps.getRow();
			found = true;
		} catch (Exception e) {
			found = false;
		}
		return found;
	}

	/**
	 * Reopens a transcript by clearing date_closed; useCurrent chooses pps_current_transcripts,
	 * matching the "c-" test callers apply to the ticket.
	 */
	public static void clearTicketClosedDate(Context ctx, Id ticketId, boolean useCurrent) throws Exception {
		Statement ps = ctx
				.prepareStatement((useCurrent ? "UPDATE pps_current_transcripts " : "UPDATE pps_transcripts ")
						+ "SET date_closed=NULL " + "WHERE transcript_id = ? ");

		ps.setId(1, ticketId);
		ps.executeUpdates();
	}

	/**
	 * Retrieves the sco id, account id and asset id related to a ticket.
	 *
	 * @param ticket
	 *            The ticket ID.
	 *
	 * @throws StatusException.NoData
	 *             if no ticket is found.
	 * @throws Exception
	 *             database exceptions.
	 */
	public static Row getScoInfoByTicket(Context ctx, String ticket) throws Exception {
		// The table is chosen by the "c-" test, and the ticket is joined to its SCO to return the
		// SCO, account and transcript asset ids.
		Statement ps = ctx.prepareStatement("SELECT s.sco_id, s.account_id, t.asset_id " +
				" FROM pps_scos s, " +
				(ticket.contains("c-") ? "pps_current_transcripts t " : "pps_transcripts t ") +
				"WITH (NOLOCK) " +
				" WHERE t.ticket = ? AND t.sco_id = s.sco_id ");

		ps.setSensitiveString(1, ticket);
		return ps.getRow();
	}

	public static Row getScoInfoById(Context ctx, String scoId) throws Exception {
		// Returns the highest-version asset among the SCO's assets with asset_type 3.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id, s.account_id, sa.asset_id " +
				" FROM pps_scos s, pps_sco_assets sa " +
				" WHERE s.sco_id = ? " +
				" AND s.sco_id = sa.sco_id " +
				" AND sa.asset_type=3 " +
				" ORDER BY sa.version desc ");

		ps.setString(1, scoId);
		return ps.getRow();
	}

	public static String getScoVersion(Context ctx, String scoId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT version " +
				" FROM pps_scos " +
				" WHERE sco_id = ?");

		ps.setString(1, scoId);
		Row r = ps.getRow();

		return r.getString("version");
	}

	/**
	 * Registers with no pool and the generic designated function.
	 */
	public static synchronized void registerHost(Context ctx) throws Exception {
		registerHost(ctx, null, Host.DESIGNATED_FUNCTION_GENERIC);
	}

  /**
   * Synchronized on the class. Looks up the host row by configured name, optionally applies
   * test-server settings, then updates the row with license, zone, status code, expiry of now plus
   * the health-check interval, a fresh ticket and the RTMP sequence, commits, and publishes the
   * host id and ticket in ConfigProperty. A missing row is inserted and registration repeats.
   */
  public static synchronized void registerHost(Context ctx, Long poolId, String designatedFunction)
    throws Exception {
    while (true) {
      try {
        ctx.beginTrans();
        
        Statement ps = ctx.prepareStatement(
        		  "SELECT host_id, external_name, status, zone_id "
        		+ "FROM pps_enum_data_hosts "
        		+ "WHERE name=? ");
        
        ps.setString(1, ConfigProperty.hostName);
        
        Row row = ps.getRow();
        m_hostId = row.getId("host-id");
        String externalName = row.getString("external-name");
        String status = row.getString("status");

        // Runs at most once per process because testServer is set first. Admin host and builder
        // zone come from properties, else from config rows, and lookup errors are swallowed.
        // Example: host row zone 2 and builder zone config "5" set builderZone to 5 and
        // BUILDER_ZONE to "5"; a non-numeric zone fails Long.parseLong and is logged by the outer
        // catch.
        if(!ConfigProperty.testServer && "test".equalsIgnoreCase(status)){
              try{
                ConfigProperty.testServer = true;
                // We check if the there is a test admin host in the properties first
                String testServerAdminHost = ConfigProperty.getPropertyMap().get("TEST_SERVER_ADMIN_HOST");
                if(testServerAdminHost == null){
                  // We check if there is a test admin host set in the DB
                  try{
                    logger.debug("Getting test admin host from DB");
                    Config cfg  = new Config();
                    cfg.set(Config.SECTION, "main");
                    cfg.set(Config.NAME, "config-test-server-admin-host");
                    Row r = ctx.fetch(cfg);
                    if(r.getString(Config.VALUE) != null && r.getString(Config.VALUE).trim().length() > 0)
                      testServerAdminHost = r.getString(Config.VALUE).trim();
                  }catch(Throwable t){}
                } 
                //If the test admin is set then we use it, if not we use the admin host
                ConfigProperty.adminHost = (testServerAdminHost != null && testServerAdminHost.trim().length() > 0)?testServerAdminHost:ConfigProperty.adminHost;
                
                long theZone = row.getLong(Host.ZONE_ID);
                String cfgZone = ConfigProperty.getPropertyMap().get("TEST_SERVER_BUILDER_ZONE");
                if(cfgZone == null){
                  try{
                    logger.debug("Getting test builder zone from DB");
                    Config cfg  = new Config();
                    cfg.set(Config.SECTION, "main");
                    cfg.set(Config.NAME, "config-test-server-builder-zone");
                    Row r = ctx.fetch(cfg);
                    if(r.getString(Config.VALUE) != null && r.getString(Config.VALUE).trim().length() > 0)
                      cfgZone = r.getString(Config.VALUE).trim();
                  }catch(Throwable t){}
                }
                if(cfgZone != null && cfgZone.trim().length() > 0)
                  theZone = Long.parseLong(cfgZone);
                
                if(theZone != ConfigProperty.builderZone){
                  ConfigProperty.builderZone = theZone;
                  ConfigProperty.getPropertyMap().put("BUILDER_ZONE", String.valueOf(ConfigProperty.builderZone));
                }
                if(logger.isDebugEnabled()){
                  StringBuilder sb = new StringBuilder("Starting TEST server with the following settings:");
                  sb.append("{admin host: " + ConfigProperty.adminHost +", ");
                  sb.append("zone: " + ConfigProperty.builderZone + "}");
                  logger.debug(sb.toString());
                }
              }catch(Throwable t){
                logger.info("TEST SERVER was not configured correctly. Check config-test-server-admin-host and config-test-server-builder-zone.");
                if(logger.isDebugEnabled())
                  logger.debug("ERROR", t);
              }
            }
        
        //check external host 
        if(ConfigProperty.externalhostName == null){
          // Filled only when not already set, from the row's external name or else the lowercased
          // host name.
          ConfigProperty.externalhostName = externalName == null ? ConfigProperty.hostName.toLowerCase() : externalName;
        }

        ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts "
                + "SET license = ?, "
                + "    zone_id = ?, "
                + "    type = 0, "
                + "    status=?, "
                + "    date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND, "
                + "   external_name = ?, " 
                + "    ticket = ?, "
                + "    rtmp_sequence = ? "
                + (designatedFunction != null
                        && !designatedFunction.equals(Host.DESIGNATED_FUNCTION_GENERIC)
                    ? " , designated_function = ? "
                    : "")
                + (poolId != null ? " , pool_id = " + poolId : "")
                + "    WHERE host_id = ?");
        
        ps.setString(1, ConfigProperty.serialKey);
        ps.setLong(2, ConfigProperty.builderZone);
        // The mapping is case-sensitive: "maintenance" gives "M", "test" gives "T", and any other
        // value, including "Test", gives "A".
        ps.setString(3, "maintenance".equals(status) ? "M" : "test".equals(status) ? "T" : "A");
        ps.setLong(4, ConfigProperty.healthCheckInterval);
        ps.setString(5, ConfigProperty.externalhostName);
        // Each registration issues a new "fcs-" ticket with 20 random characters, published as
        // hostTicket after the commit.
        String ticket = "fcs-" + SecureHashUtil.getRandomString(20);
        ps.setSensitiveString(6, ticket);
        if (ConfigProperty.disableFCS) {
          ps.setString(7, null);
        } else {
          // The RTMP sequence has "/external-host" replaced by "/" plus the external name; it is
          // NULL when FCS is disabled.
          ps.setString(7, TextUtil.replace(ConfigProperty.rtmpSequence,
                                           "/external-host",
                                           "/" + ConfigProperty.externalhostName));
        }
        // A non-generic function adds a placeholder, so the function id takes 8 and the host id 9;
        // otherwise the host id is 8. The pool id is written into the SQL text and is not bound.
        if(designatedFunction != null && !designatedFunction.equals(Host.DESIGNATED_FUNCTION_GENERIC)){
          ps.setLong(8, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction).longValue());
          ps.setId(9, m_hostId);
        }else
          ps.setId(8, m_hostId);
        ps.executeUpdate();
        ctx.commitTrans();
        ConfigProperty.hostId = m_hostId;
        ConfigProperty.hostTicket = ticket;

        return;
      } catch (StatusException.NoData e) {
        // The failed lookup's transaction is rolled back and a new one is opened for the insert.
        ctx.failTrans();
        ctx.beginTrans();

        // The new id is MAX(host_id)+1, or 1 when the table is empty, e.g. existing ids 1, 2 and 4
        // give 5; pool is 0 when none is given, and status is "T" or "A" from testServer.
        Statement ps = ctx.prepareStatement(
            "INSERT INTO pps_enum_data_hosts "
                + "(host_id, name, license, type, status, load_factor, "
                + "connections, zone_id, pool_id, designated_function, date_expired) "
                + "SELECT  "
                + "CASE WHEN COUNT(host_id) = 0 THEN 1 ELSE MAX(host_id)+1 END, "
                + " CAST(? AS NVARCHAR(2048)), CAST(? AS NVARCHAR(2048)), 0, ?, 0, 0, CAST(? AS INT), "
                + "  "
                + (poolId == null ? "0" : poolId)
                + ",  "
                + " ? "
                + ",  CURRENT_TIMESTAMP + ? UNITS SECOND FROM pps_enum_data_hosts");

        ps.setString(1, ConfigProperty.hostName);
        ps.setString(2, ConfigProperty.serialKey);
        ps.setString(3, ConfigProperty.testServer ? "T" : "A");
        ps.setLong(4, ConfigProperty.builderZone);
        if (designatedFunction != null) {
          ps.setLong(5, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction).longValue());
        } else {
          ps.setLong(5, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_GENERIC).longValue());
        }
        ps.setLong(6, ConfigProperty.healthCheckInterval);

        ps.executeUpdate();
        ctx.commitTrans();
        logger.info("registerHost: try again...");
        // After this nested registration returns, the while loop runs again with this call's own
        // pool and function and now finds the inserted row.
        registerHost(ctx);
      }
    }
  }

	/**
	 * The local block of ids is [m_currentSequence, m_maxSequence); both 0 means the block is
	 * empty.
	 */
	private static long m_currentSequence = 0;
	private static long m_maxSequence = 0;
	/**
	 * At most this many ids are claimed from the host's database range per refill.
	 */
	private static long m_smallIncrement = 100;
	/**
	 * Size of a fresh range taken above the highest end_value of all hosts when this host's range
	 * is used up.
	 */
	private static long m_largeIncrement = 10000;

	/**
	 * Retrieves the next long in a sequence of unique IDs for the host. When
	 * sequence runs out it grabs a new batch.
	 *
	 * @return A sequence number that will be unique in the database.
	 * @throws Exception
	 *             database exceptions.
	 */
	public static synchronized long getNextLong() throws Exception {
		// Fast path: hand out the next id of the local block without touching the database.
		if (m_currentSequence < m_maxSequence)
			return m_currentSequence++;

		Context ctx = new Context("sequencer");

		try {
			Statement ps = ctx
					.prepareStatement("SELECT start_value, end_value FROM pps_sequences WHERE host_id = ?");

			ps.setId(1, m_hostId);

			Row row = ps.getRow();

			m_currentSequence = row.getLong("start-value");
			m_maxSequence = row.getLong("end-value");

			if (m_currentSequence < m_maxSequence) {
				// Claims up to 100 ids and advances start_value past them. Example: start 5000,
				// end 15000 gives the block 5000–5099, start_value 5100, and returns 5000; start
				// 14950 keeps the block at 14950–14999 and sets start_value to 15000.
				if ((m_currentSequence + m_smallIncrement) < m_maxSequence) {
					m_maxSequence = m_currentSequence + m_smallIncrement;
				}

				ps = ctx.prepareStatement("UPDATE pps_sequences SET start_value = ? WHERE host_id = ?");
				ps.setLong(1, m_maxSequence);
				ps.setId(2, m_hostId);

				ps.executeUpdate();
				return m_currentSequence++;
			} else {
				// The range is used up (start at or above end), so it is moved to [global max end,
				// global max end + 10000) and the allocation is retried.
				ps = ctx
						.prepareStatement("UPDATE pps_sequences SET "
								+ "start_value = (SELECT MAX(end_value) FROM pps_sequences), "
								+ "end_value = (SELECT MAX(end_value) FROM pps_sequences)+? "
								+ "WHERE host_id = ?");

				ps.setLong(1, m_largeIncrement);
				ps.setId(2, m_hostId);

				ps.executeUpdate();
				return getNextLong();
			}
		} catch (StatusException.NoData e) {
			// With a known host a new row is created whose range starts at the global maximum
			// end_value; with no host id yet, the lowest host_id is adopted and the retry performs
			// the lookup again.
			if (null != m_hostId) {
				Statement ps = ctx.prepareStatement("INSERT INTO pps_sequences (host_id, name, start_value, end_value) "
						+ "SELECT CAST(? AS INT), 'ACL', seq, seq+? FROM (SELECT MAX(end_value) AS seq FROM pps_sequences) a");

				ps.setId(1, m_hostId);
				ps.setLong(2, m_largeIncrement);

				ps.executeUpdate();
			} else {
				Statement ps = ctx.prepareStatement("SELECT MIN(host_id) as host_id FROM pps_enum_data_hosts");
				m_hostId = ps.getRow().getId("host-id");
			}

			return getNextLong();
		} finally {
			ctx.close(); // destroy the context
		}
	}

	/**
	 * Retrieves the next Id in a sequence of unique Ids for the host.
	 *
	 * @return An Id that will be unique in the database.
	 * @throws Exception
	 *             database exceptions.
	 */
	public static Id getNextId() throws Exception {
		// The id is captured as a final local, so the returned Id always reports the same value.
		final long id = getNextLong();

		return new Id() {
			public long getDatabaseId() {
				return id;
			}
		};
	}

	/**
	 * Resets the cached sequence and registers the host again.
	 */
	public static void resetSequences() {
		m_maxSequence = 0;
		m_currentSequence = 0;
		m_hostId = null;

		Context ctx = new Context("sequencer");

		try {
			registerHost(ctx);
		} catch (Exception e) {
			logger.error("Couldn't register host during resetSequences");
		} finally {
			try {
				ctx.close(); // destroy the context
			} catch (Exception e) {
				logger.error("Exception thrown", e);
			}
		}
	}

	/**
	 * "A" and "T" push expiry to 20 seconds from now, "X" expires the host at once, and other
	 * codes change only the status. Rows currently in maintenance status "M" are never changed
	 * here.
	 */
	public static void updateFcsHostStatus(Context ctx, String status) throws Exception {

		Statement ps = ctx.prepareStatement(
				"UPDATE pps_enum_data_hosts " 
				+ "SET status = ? " 
				+ (!status.equals("A") && !status.equals("T") ? "" 
				: " , date_expired = (CURRENT_TIMESTAMP + 20 UNITS SECOND) ")
				+ (status.equals("X") ? " , date_expired = CURRENT_TIMESTAMP " : "")
				+ "WHERE name = ? " + "    AND status <> 'M' ");

		ps.setString(1, status);
		ps.setString(2, ConfigProperty.hostName);
		ps.executeUpdates();
	}

	public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
		// Each ticket lookup below chooses its transcript table by whether the ticket contains
		// "c-".
		Statement ps = ctx.prepareStatement("SELECT * " +
				(ticket.contains("c-") ? " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
				" WHERE t.ticket = ?");
		ps.setSensitiveString(1, ticket);
		return ps.getRow();
	}

	public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, String scoId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * " +
				(ticket.contains("c-") ? " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
				" WHERE t.ticket = ? AND t.sco_id = ?");
		ps.setSensitiveString(1, ticket);
		ps.setString(2, scoId);
		return ps.getRow();
	}

	public static Row getCourseLinkByTicketAndSourceScoId(Context ctx, String ticket, String sourceScoId) throws Exception {
		// Returns the SCO in the ticket's SCO folder whose source is sourceScoId, limited to fixed
		// type and icon codes.
		Statement ps = ctx.prepareStatement("SELECT S.* FROM " +
				(ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS T," : "PPS_TRANSCRIPTS T,") +
				" PPS_SCOS S WHERE T.TICKET=? AND T.SCO_ID=S.FOLDER_ID AND S.TYPE=15 AND S.ICON=1 AND S.SOURCE_SCO_ID=?");
		ps.setSensitiveString(1, ticket);
		ps.setString(2, sourceScoId);
		return ps.getRow();
	}

	/*
	 * Returns asset info for the session ticket
	 *
	 * return row is populated with: asset.asset_id, asset.physical_path
	 */
	public static Row getAssetInfoByTicket(Context ctx, String ticket) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path " +
				"FROM " + (ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS t," : "PPS_TRANSCRIPTS t,") + " pps_assets a " +
				"WHERE t.ticket = ? " +
				"    AND t.asset_id = a.asset_id ");

		ps.setSensitiveString(1, ticket);

		return ps.getRow();
	}

	/**
	 * A NULL value gives 0; a missing row still reaches the caller as NoData.
	 */
	public static long getWebSessionTimeoutByAccount(Context ctx, Id acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?");
		ps.setId(1, acl);
		ps.setLong(2, FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);

		try {
			Row row = ps.getRow();
			return row.isNull("value") ? 0 : row.getLong("value");
		} catch (StatusException.NoData e) {
			throw e;
		}

	}

	/**
	 * Same lookup as the web timeout, for the app timeout field; NULL gives 0 and a missing row
	 * throws NoData.
	 */
	public static long getConnectAppSessionTimeoutByAccount(Context ctx, Id acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?");
		ps.setId(1, acl);
		ps.setLong(2, FieldName.AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES);

		try {
			Row row = ps.getRow();
			return row.isNull("value") ? 0 : row.getLong("value");
		} catch (StatusException.NoData e) {
			throw e;
		}
	}

	/**
	 * Only the exact text "true" counts; any exception, including a missing row, gives false.
	 */
	public static boolean isIDPAuthenticated(Context ctx, Id acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?");
		ps.setId(1, acl);
		ps.setLong(2, FieldName.AF_IDP_AUTHENTICATED_USER);
		try {
			if (ps.getRow().getString("value").equals("true"))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when any active-host row for the SCO has ready or failed status; both statuses are
	 * written into the SQL as literals.
	 */
	public static boolean meetingShutdown(Context ctx, String scoId) throws Exception {
		String sql = "SELECT host_id AS total FROM pps_sco_active_hosts sh WHERE sh.sco_id = ? "
				+
				"    AND sh.status IN ('" + ScoActiveHost.STATUS_READY + "', '" + ScoActiveHost.STATUS_FAILED + "') ";
		// wrap cmd with exists
		String cmdExistsText = SQLServerUtilityQueries.wrapWithExists(sql);
		Statement ps = ctx.prepareStatement(cmdExistsText);
		ps.setString(1, scoId);

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	/**
	 * dbRollups chooses the rollup strategy: "java" returns false so the caller runs its own SQL,
	 * "no" returns true so rollups are skipped, and any other value is a statement template whose
	 * {cmd} is replaced, e.g. by "setparent", with the two ids bound as parameters 1 and 2.
	 */
	private static boolean handleDBRollups(Context ctx, String cmd, Id p1, Id p2) throws Exception {
		if ("java".equals(ConfigProperty.dbRollups))
			return false;

		if ("no".equals(ConfigProperty.dbRollups))
			return true;

		Statement ps = ctx.prepareStatement(ConfigProperty.dbRollups.replaceAll("\\{cmd\\}", cmd));
		ps.setId(1, p1);
		ps.setId(2, p2);
		ps.executeUpdates();

		return true;
	}

	/**
	 * Updates the rollup table for a change in the parent becoming parentId of
	 * aclId.
	 *
	 * This will either insert or update rows such that (1) for each row of
	 * rollup with acl_id = `acl`, add a row wih acl_id = `acl` and parent is the
	 * row's parent and depth is 1 greater then (2) for each row of rollup with
	 * parent_acl_id = `acl`, add a row with parnet_acl_id = `aclParent` and depth
	 * is 1 greater than an existing row with different parent but same acl_id.
	 *
	 * @param ctx
	 * @param aclId
	 * @param parentId
	 * @throws Exception
	 */
	public static void setParent(Context ctx, Id aclId, Id parentId) throws Exception {
		if (handleDBRollups(ctx, "setparent", aclId, parentId))
			return;

		Statement ps = ctx
				.prepareStatement("SELECT count(acl_id) AS total "
						+ "FROM pps_acl_rollup WHERE parent_acl_id = ? ");
		ps.setId(1, aclId);
		Row row = ps.getRow();
		long total = row.getLong("total");

		// Counts the rows whose ancestor is aclId, the ACL itself included; e.g. with
		// dbTransMaxUpdates 1000, 1001 rows raise a Range error before anything is deleted.
		if (total > ConfigProperty.dbTransMaxUpdates)
			throw new StatusException.Invalid.Range("acl-parent", 4, 0, ConfigProperty.dbTransMaxUpdates - 1);

		// delete all but reflect relationship
		ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id = ? AND depth <> 0 ");
		ps.setId(1, aclId);

		long totalParentsDeleted = ps.executeUpdates();

		// delete all children that have this as parent(2)
		ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id IN "
				+ "         (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id = ?) "
				+ "   AND depth > "
				+ "        (SELECT depth "
				+ "         FROM pps_acl_rollup r "
				+ "         WHERE r.acl_id = pps_acl_rollup.acl_id "
				+ "             AND r.parent_acl_id = ?) ");

		ps.setId(1, aclId);
		ps.setId(2, aclId);
		totalParentsDeleted += ps.executeUpdates();

		// Nothing deleted means aclId had no ancestors to replace, so it is linked as a new node:
		// the parent's ancestors at depth+1, then itself at 0 and the parent at 1. Example: parent
		// P with ancestor R at depth 1 gives rows (X,R,2), (X,X,0) and (X,P,1).
		if (totalParentsDeleted == 0) {
			// insert (1) for parent, all grandparents and self = 0
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup "
					+ "   (acl_id, parent_acl_id, depth) "
					+ "SELECT ? acl_id, parent_acl_id, depth + 1 "
					+ "FROM pps_acl_rollup "
					+ "WHERE acl_id = ? "
					+ "    AND depth <> 0 ");
			ps.setId(1, aclId);
			ps.setId(2, parentId);
			ps.executeUpdates();

			// insert self ancester
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) "
					+ "VALUES (?, ?, 0)");
			ps.setId(1, aclId);
			ps.setId(2, aclId);
			ps.executeUpdate();

			// insert parent ancester
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) "
					+ "VALUES (?, ?, 1)");
			ps.setId(1, aclId);
			ps.setId(2, parentId);
			ps.executeUpdate();
		} else {
			// insert rollups from parent/child who doesn't already have a
			// relationship(1)
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup "
					+ "   (acl_id, parent_acl_id, depth) "
					+ "SELECT chld.acl_id, parent.parent_acl_id, parent.depth + chld.depth + 1 "
					+ "FROM pps_acl_rollup chld, pps_acl_rollup parent "
					+ "WHERE chld.parent_acl_id = ? "
					+ "    AND parent.acl_id = ? "
					+ "    AND chld.depth <> 0 "
					+ "    AND parent.depth <> 0 ");
			ps.setId(1, aclId);
			ps.setId(2, parentId);
			ps.executeUpdates();

			// insert the parent's parent-table of the speciffeid acl that was
			// deleted
			// this way the parent info gets filled along with the parents
			// ancesters
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup "
					+ "    (acl_id, parent_acl_id, depth) "
					+ "SELECT ?, parent_acl_id, depth + 1 "
					+ "FROM pps_acl_rollup "
					+ "WHERE acl_id = ? "
					+ "    AND depth <> 0 ");
			ps.setId(1, aclId);
			ps.setId(2, parentId);
			ps.executeUpdates();

			// insert parent ancester
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) "
					+ "VALUES (?, ?, 1) ");
			ps.setId(1, aclId);
			ps.setId(2, parentId);
			ps.executeUpdate();

			// insert child's parents
			ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup "
					+ "    (acl_id, parent_acl_id, depth) "
					+ "SELECT acl_id, ?, depth + 1 "
					+ "FROM pps_acl_rollup "
					+ "WHERE parent_acl_id = ? "
					+ "    AND depth <> 0 ");
			// Finally every descendant gets the new parent one level beyond its depth under aclId,
			// e.g. C at depth 1 gives (C,P,2).
			ps.setId(1, parentId);
			ps.setId(2, aclId);
			ps.executeUpdates();
		}
	}

	/**
	 * Rows in pps_group_member_rollup carry a comma-terminated path of group ids in parents. The
	 * direct row has depth 1, or depth 0 for a group's row for itself, and duplicate rows are
	 * ignored.
	 */
	public static void addGroupMembership(Context ctx, Id groupId, Id principalId) throws Exception {
		if (handleDBRollups(ctx, "addgroup", groupId, principalId))
			return;

		Statement ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup "
				+ "(group_id, principal_id, parents, depth) "
				+ "VALUES (?, ?, ?, ?) ");

		ps.setId(1, groupId);
		ps.setId(2, principalId);
		ps.setString(3, Long.toString(groupId.getDatabaseId()) + ',');
		ps.setLong(4, groupId.getDatabaseId() == principalId.getDatabaseId() ? 0 : 1);

		try {
			ps.executeUpdate();
		} // ignore dups
		catch (StatusException.Invalid.Duplicate e) {
		}

		// A group's self row has no ancestors to propagate.
		if (groupId.getDatabaseId() == principalId.getDatabaseId())
			return;

		// insert (1).
		ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup "
				+ "(group_id, principal_id, parents, depth) "
				+ "SELECT group_id, ?, FN_CONCAT(?, parents), depth + 1 "
				+ "FROM pps_group_member_rollup "
				+ "WHERE principal_id = ? "
				+ "    AND group_id <> principal_id ");
		ps.setId(1, principalId);
		ps.setString(2, Long.toString(groupId.getDatabaseId()) + ',');
		ps.setId(3, groupId);

		try {
			ps.executeUpdates();
		} // ignore dups
		catch (StatusException.NoData | StatusException.Invalid.Duplicate e) {
		}

		// insert (2)
		ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup "
				+ "(group_id, principal_id, parents, depth) "
				+ "SELECT par.group_id, chld.principal_id, "
				+ "    chld.parents || par.parents, "
				+ "   chld.depth + par.depth "
				+ "FROM pps_group_member_rollup par, pps_group_member_rollup chld "
				+ "WHERE par.principal_id = ? and par.parents like ? "
				+ "    AND chld.group_id = ? "
				+ "    AND chld.group_id <> chld.principal_id "
				+ "    AND par.group_id <> par.principal_id ");
		ps.setId(1, principalId);
		ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
		ps.setId(3, principalId);

		try {
			ps.executeUpdates();
		} // ignore dups
		catch (StatusException.NoData | StatusException.Invalid.Duplicate e) {
		}
	}

	/**
	 * Runs step (2) before step (1) because step (2) finds the member paths to delete through the
	 * principal's rows whose paths start with groupId, which step (1) removes.
	 */
	public static void deleteGroupMembership(Context ctx, Id groupId, Id principalId) throws Exception {
		if (handleDBRollups(ctx, "delgroup", groupId, principalId))
			return;

		// delete (2)
		Statement ps = ctx.prepareStatement("DELETE FROM gmr FROM pps_group_member_rollup gmr, pps_principals p "
				+ "WHERE "
				+ "   p.principal_id= ? "
				+ "   AND p.has_children=1 "
				+ "   AND (gmr.parents IN "
				+ "       (SELECT chld.parents + par.parents "
				+ "         FROM pps_group_member_rollup chld, pps_group_member_rollup par"
				+ "        WHERE chld.group_id = ? "
				+ "           AND par.principal_id = ? "
				+ "           AND par.parents like ?)) ");
		ps.setId(1, principalId);
		ps.setId(2, principalId);
		ps.setId(3, principalId);
		ps.setString(4, Long.toString(groupId.getDatabaseId()) + ",%");
		ps.executeUpdates();

		// delete (1)
		ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup "
				+ "WHERE principal_id = ? and parents like ? ");
		ps.setId(1, principalId);
		ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
		ps.executeUpdates();
	}

	public static Rows listConfigs(Context ctx) throws Exception {
		// INIT_VECTOR is returned alongside VALUE for each config row.
		Statement ps = ctx.prepareStatement("SELECT SECTION, NAME, VALUE, INIT_VECTOR FROM PPS_CONFIG");

		return ps.getRows();
	}

	public static void updateConfig(Context ctx, String name, String value) throws Exception {
		// Rows are matched by name alone, so a name used in several sections is updated in all of
		// them.
		Statement ps = ctx.prepareStatement("UPDATE PPS_CONFIG SET VALUE = ? WHERE NAME = ? ");
		ps.setString(1, value);
		ps.setString(2, name);

		ps.executeUpdate();
	}

	public static void updateConfig(Context ctx, String name, String value, String initVector) throws Exception {
		// Same as the two-value form, but also stores the initialization vector that listConfigs
		// returns.
		Statement ps = ctx.prepareStatement("UPDATE PPS_CONFIG SET VALUE = ?, INIT_VECTOR = ? WHERE NAME = ? ");
		ps.setString(1, value);
		ps.setString(2, initVector);
		ps.setString(3, name);

		ps.executeUpdate();
	}

	public static Row getConfigByName(Context ctx, String name) throws Exception {
		Statement ps = ctx
				.prepareStatement("select pc.section, pc.name, pc.value, pc.init_vector from PPS_CONFIG pc where pc.name=?");
		ps.setString(1, name);

		return ps.getRow();
	}

	public static Rows listConfigsBySection(Context ctx, String section) throws Exception {

		Statement ps = ctx.prepareStatement("select pc.section, pc.name, pc.value from PPS_CONFIG pc where pc.section=?");
		ps.setString(1, section);

		return ps.getRows();
	}

	public static Row getLicenseTimeLeft(Context ctx) throws Exception {
		// Date subtraction yields days, so days_left is a whole number of days; one fixed expiry
		// value and disabled accounts are excluded.
		Statement ps = ctx.prepareStatement("SELECT date_expired, status, "
														+ "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left "
														+ "FROM pps_accounts WHERE account_id = 7 "
														+ "    AND date_expired <> '3000-1-1' "
														+ "    AND disabled IS NULL ");
		return ps.getRow();
	}

	public static Row getSessionByCookie(Context ctx, String cookie) throws Exception {
		// Reads from pps_transcripts only and takes one transcript with status 'I' for the
		// cookie's session; the left joins leave the account ids NULL when the session has no user
		// or the transcript no SCO.
		Statement ps = ctx.prepareStatement("select TOP 1 "
                                                      + "t.transcript_id, "
                                                      + "us.session_id, "
                                                      + "p.account_id AS user_account_id, "
                                                      + "s.account_id AS sco_account_id "
                                                      + "from pps_transcripts t "
                                                      + "join pps_user_sessions us on t.session_id = us.session_id "
                                                      + "left join pps_principals p on p.principal_id = us.user_id "
                                                      + "left join pps_scos s on t.sco_id = s.sco_id "
                                                      + "where us.session_cookie=? "
                                                      + "AND t.status = 'I'");
		ps.setString(1, cookie);

		return ps.getRow();
	}
}
