package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {

	private static final Logger logger = LogManager.getLogger(ScoDAL.class);
	
	public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, int group, 
			String[] permissions, String login, DBRows.ResultType resultType) throws Exception {
		int SCO_TAKEN = 1;
		int SCO_NOT_TAKEN = 2;
		// -1 lists principals regardless of attendance; 1 and 2 add the taken or not-taken
		// transcript filter.
		if (group == -1) {
			return listPrincipals(ctx, scoId, permissions, true, login, resultType);
		}

		// A null or empty list falls back to the five default roles, so the IN list below never
		// has zero placeholders.
		if (null == permissions || 0 == permissions.length){
			permissions = new String[] {AclEntry.VIEW, AclEntry.MINI_HOST, 
					AclEntry.INVITED , AclEntry.HOST, AclEntry.EVIL_HOST};
		}

		// Builds one placeholder per permission, for example five permissions give "?,?,?,?,?";
		// the bind loop must set the same number of values.
		StringBuffer permissionIdParams = new StringBuffer("");
		for(int i=0; i<permissions.length-1; i++){
			permissionIdParams.append("?,");
		}
		permissionIdParams.append("?");

		String whereConditionLogin = login == null ? "" : " AND p.login=? "; 
		
		StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
		
		if(DBRows.ResultType.COUNT.equals(resultType)) {
			sqlCommandTextBuilder.append("COUNT(p.principal_id) as '" + DBRows.ResultType.COUNT.toString() +"'");
		} else if(DBRows.ResultType.EXISTS.equals(resultType)) {
			// this construct ensure that there is at least 1 row that matches to perform actual data format
			sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
		} else if(DBRows.ResultType.LIST.equals(resultType)) {
			sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, " +
				"a.permission_id, p.name, "+Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
		}
		sqlCommandTextBuilder.append(" ");
		sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
		sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
		sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a ON g.group_id = a.principal_id ");
		sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
		sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id ");
		sqlCommandTextBuilder.append("AND af.field_id = ? ");

		if(group == SCO_TAKEN || group == SCO_NOT_TAKEN) {
			if(ConfigProperty.legacyScoAttendanceAlgorithm) {
				logger.info("Using old SCO attendance algorythm (LEGACY_SCO_ATTENDANCE_ALGORITHM=true)");
				// Legacy mode counts any qualifying transcript created after the SCO itself; taken
				// or not taken is then decided by whether t2 matched.
				sqlCommandTextBuilder.append("LEFT JOIN pps_transcripts t2 ");
				sqlCommandTextBuilder.append("  ON t2.sco_id = s.source_sco_id ");
				sqlCommandTextBuilder.append("    AND t2.date_created > s.date_created");
				sqlCommandTextBuilder.append("    AND t2.status IN ('P', 'F', 'C', 'I') ");
				sqlCommandTextBuilder.append("    AND t2.principal_id = p.principal_id ");
			}

			sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
			sqlCommandTextBuilder.append(whereConditionLogin);
			sqlCommandTextBuilder.append("AND a.acl_id = ? ");
			sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
			// For event SCOs this drops principals whose invitation opt-out field holds a value
			// other than "false", unless they are invited, denied, or direct members (depth 0).
			sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
			sqlCommandTextBuilder.append("AND a.permission_id IN (" + permissionIdParams + ") ");
			sqlCommandTextBuilder.append("AND p.principal_id > 0 ");
		
			if(ConfigProperty.legacyScoAttendanceAlgorithm) {

				if(group == SCO_NOT_TAKEN) {
					sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NULL ");
				}

				if(group == SCO_TAKEN) {
					sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NOT NULL ");
				}
			} else {
				sqlCommandTextBuilder.append("AND ");
				sqlCommandTextBuilder.append(group == SCO_NOT_TAKEN ? "NOT " : "");
				
				sqlCommandTextBuilder.append("EXISTS (SELECT 1 FROM pps_transcripts t ");
				sqlCommandTextBuilder.append("JOIN pps_user_sessions us ON t.session_id = us.session_id ");
				sqlCommandTextBuilder.append("WHERE s.source_sco_id = t.sco_id ");
				// A transcript counts when its lifetime overlaps the SCO's begin/end window; an
				// open transcript is treated as ending when its user session was disabled.
				sqlCommandTextBuilder.append("   AND t.date_created <= s.date_end AND ISNULL(t.date_closed, us.[disabled]) >= s.date_begin ");
				sqlCommandTextBuilder.append("   AND t.principal_id = p.principal_id ");
				sqlCommandTextBuilder.append("   AND t.[status] IN ('P', 'F', 'C', 'I')) "); 
			}
		}
		
		if(DBRows.ResultType.EXISTS.equals(resultType)) {
			// need to close CASE construct
			sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END");
		}
		
		Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
		
		// Values are bound in the order their placeholders appear in the SQL: the af.field_id
		// join, the optional login, acl_id, the event-type/opt-out clause, then the permission
		// list. Moving a SQL fragment means moving its bind here.
		int counter = 0;
		counter++;
		ps.setLong(counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
		if(login != null) {
			counter++;
			ps.setString(counter, login);
		}
		counter++;
		ps.setId(counter, scoId);
		counter++;
		ps.setLong(counter, Sco.TYPE_EVENT);
		counter++;
		ps.setString(counter, Boolean.FALSE.toString());
		counter++;
		ps.setLong(counter, AclEntry.INVITED);
		counter++;
		ps.setLong(counter, AclEntry.DENIED);
		for(int i=0; i<permissions.length; i++){
			counter++;
			ps.setLong(counter, permissions[i]);
		}
		Rows rows = ps.getRows();
		
		// The cap is fifty times the configured row limit, for example a limit of 1000 allows
		// 50000 rows.
		rows.setMaxRows(ConfigProperty.dbMaxRows * 50); // large number
		rows.rowCount(); // applies the max rows limitation to the rowcount
		
		return rows;
	}
	
	public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
		// Tickets containing "c-" are looked up in the current-transcripts table, all others in
		// the transcripts table.
		boolean useCurrentTranscript = ticket.contains("c-");

		Statement ps = ctx.prepareStatement("SELECT " + (useCurrentTranscript ?  new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " +
				(useCurrentTranscript ?  " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") +
				" WHERE t.ticket = ?");
		ps.setSensitiveString(1, ticket);
		return ps.getRow();
	}
	
	public static boolean isTranscriptBySessionScoAndPrincipal(Context ctx, Id sessionId, Id scoId, Id principalId, boolean useCurrentTranscript) throws Exception {
	  String sqlSelectText =  "SELECT " + (useCurrentTranscript ?  new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " + 
  	  (useCurrentTranscript ?  " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") + 
  	  " WHERE t.session_id = ? AND t.sco_id = ? AND t.principal_id = ?";
	  String sqlText = SQLServerUtilityQueries.wrapWithExists(sqlSelectText);
	  Statement ps = ctx.prepareStatement(sqlText);
	  ps.setId(1, sessionId);
	  ps.setId(2, scoId);
	  ps.setId(3, principalId);
	  // The wrapped query returns a single boolean column named after the EXISTS result type in
	  // lower case.
	  boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	  return result;
	}

	/**
	 * get attendance details for specific enrolled user in active event
	 * @param ctx
	 * @param ticket
	 * @return resultSet
	 * @throws Exception
	 */
	public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws Exception {
		boolean useCurrentTranscript = ticket.contains("c-");
		
		Statement ps = ctx.prepareStatement("SELECT " + new Transcript().getSelectStar() + " " + 
				(useCurrentTranscript ?  " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
				" WHERE t.ticket = ? AND t.sco_id = ?");
		ps.setSensitiveString(1, ticket);
		ps.setId(2, scoId);
		return ps.getRow();
	}
	
	public static Asset createAsset(Context ctx, Id sco, String type, Asset asset)
			throws Exception {
		ctx.update(asset);
		ScoAsset scoAsset = new ScoAsset();
		scoAsset.set(ScoAsset.SCO_ID, sco);
		scoAsset.set(ScoAsset.ASSET_ID, asset);
		scoAsset.set(ScoAsset.TYPE, type);
		// The new link gets the next version after the SCO's highest, so the asset must be stored
		// first to have an id to reference.
		scoAsset.set(ScoAsset.VERSION, getMaxVersion(ctx, sco, null) + 1);
		ctx.update(scoAsset);
		return asset;
	}

	public static void copyAssets(Context ctx, Sco src, Sco dest) throws Exception {
		// Only assets of the source's current version are copied, under a fresh version of the
		// destination; the destination's version is bumped afterwards so the copied set becomes
		// its current one.
		long newCopyVersion = getMaxVersion(ctx, dest.getId(Sco.ID), null) + 1;
		Statement ps = ctx.prepareStatement("INSERT INTO pps_sco_assets (asset_type, asset_id, sco_id, version) "
													+ "SELECT src.asset_type, src.asset_id, ?, CAST(? AS INT) "
													+ " FROM pps_sco_assets src, pps_scos s  "
														+ "WHERE src.sco_id = ?     AND src.sco_id = s.sco_id     AND src.version = s.version ");
		ps.setId(1, dest.getId(Sco.ID));
		ps.setLong(2,newCopyVersion);
		ps.setId(3, src.getId(Sco.ID));
		ps.executeUpdates();

		Sco updatedDestSco = new Sco(dest.getId(Sco.ID));
		updatedDestSco.set(Sco.VERSION, newCopyVersion);
		ctx.update(updatedDestSco);
	}
	
	public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink)
			throws Exception {
		Statement ps ;
		if(!checkForLink){
		ps = ctx.prepareStatement("SELECT TOP 1 a.asset_id FROM pps_scos s, pps_sco_assets sa, pps_assets a "
				+ "WHERE s.disabled IS NULL AND s.folder_id = ? AND sa.sco_id = s.sco_id AND sa.version = s.version "
						+ " AND a.asset_id = sa.asset_id AND a.physical_path = ? ");
		}else{
			// For links the asset is taken from the source SCO at the source's current version,
			// not from the link row itself.
			ps = ctx.prepareStatement("SELECT TOP 1 a.* FROM pps_scos s,pps_scos ss, pps_sco_assets sa, pps_assets a "
					+ "WHERE s.disabled IS NULL AND s.folder_id =? AND ss.sco_id=s.source_sco_id AND sa.sco_id = s.source_sco_id AND sa.version = ss.version "
							+ "AND a.asset_id = sa.asset_id AND a.physical_path = ? ");
		}
		ps.setId(1, parent);
		ps.setString(2, path);
		// An empty result is reported through StatusException.NoData, which this method lets
		// propagate.
		return ps.getRow().getId(Asset.ID);
	}
	
	public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse)
			throws Exception {
		Statement ps ;
		if(!isScoCourse){
		// Here the sco is a link in the folder, and its source is returned only when that source
		// is not disabled.
		ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id FROM pps_scos s "
				+ "WHERE s.disabled IS NULL AND s.sco_id = "
						+ "(select source_sco_id from pps_scos where folder_id=? and sco_id=?)");
		}else{
			// Here the result is an enabled SCO in the folder whose source is the given sco.
			ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id FROM pps_scos s "
					+ "WHERE s.disabled IS NULL AND s.folder_id = ? AND s.source_sco_id = ?");
		}
		ps.setId(1, parent);
		ps.setId(2, sco);
		return ps.getRow().getId(Sco.ID);
	}
	
	/**
	 * Disabled SCOs still count as children; an empty result turns NoData into false.
	 */
	public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
		try {
			Statement ps = ctx.prepareStatement("SELECT s.sco_id FROM pps_scos s "
					+ "WHERE s.folder_id = ? AND s.sco_id = ?" );
			ps.setId(1, parent);
			ps.setId(2, sco);
			ps.getRow().getId(Sco.ID);
			return true;
		} catch (StatusException.NoData e) {
			return false;
		}
	}
	
	public static boolean isPresentInContentLib(Context ctx, Id assetId) throws Exception {
		// Only non-link SCOs whose current version uses the asset, under the account's trees of
		// the listed types, count.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 s.sco_id FROM pps_scos s, pps_acl_rollup r, pps_sco_assets sa "
				+ "WHERE s.sco_id = r.acl_id AND sa.sco_id = s.sco_id  AND sa.version = s.version  "
				+ "AND sa.asset_id = ?  AND s.disabled IS NULL AND s.source_sco_id IS NULL  AND r.parent_acl_id IN ( "
				+ "SELECT tree_id FROM pps_trees WHERE account_id = s.account_id  AND type IN (0, 1, 3, 8, 12) )");
		
		ps.setId(1, assetId);
		try {
			ps.getRow().getId(Sco.ID);
			return true;
		} catch (StatusException.NoData nde) {
			return false;
		}
	}
	
	public static Rows getExpandedContents(Context ctx, Id sco, Filter filter, boolean reorderList) throws Exception{		
		
		Statement ps = ctx.prepareStatement(
		"select * from ( " + 
		"SELECT A.DEPTH, B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, B.ICON, B.LANG, B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.DISPLAY_SEQ, C.TYPE AS SOURCE_SCO_TYPE, C.NAME AS SEMINAR_NAME, C.ICON AS SOURCE_SCO_ICON, (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=C.SOURCE_SCO_ID) AS CONTENT_SOURCE_SCO_ICON, (select datediff(minute, B.date_begin, B.date_end)) AS duration" + 
		" FROM pps_acl_rollup A, PPS_SCOS B left outer join PPS_SCOS C on C.SCO_ID = B.SOURCE_SCO_ID " + 
		"WHERE A.PARENT_ACL_ID = ? " + 				
		"AND A.ACL_ID = B.SCO_ID " + 
		"AND B.DISABLED IS NULL ) wrapper where 1=1 " ,
		filter);
		ps.setId(1, sco);
		
		// Each row is placed right after its parent folder when the parent is already in the list,
		// otherwise at the end; depth 0 or 1 rows go to the front. For A (depth 1), then B and C
		// (depth 2, in A) the result is A, C, B.
		if(reorderList) { // reorder list
			Rows source = ps.getRows();
			// reorder rows so that each row follows its parent folder
			LinkedList<Row> dest = new LinkedList<Row>();
			Iterator<Row> iter = source.iterator();
			while(iter.hasNext()) {
				Row destRow = iter.next();
				// special case for top level or depth = 1
				if(destRow.getLong("depth") <= 1) {
					dest.addFirst(destRow);
				} else { // lookup for parent idx
					int idx = getParentIdx(dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
					if(idx >= dest.size()) {
						dest.addLast(destRow);
					} else {
						dest.add(idx + 1, destRow);
					}
				}
			}
			return Rows.getRows(dest);
		}else {
			return ps.getRows();
		}	
	}
	
	public static Rows getSeminars(Context ctx, Id sco, Filter filter) throws Exception {
		//get a List of all SCOs from which we can final one with the GRANTED > 0 permission
		Statement ps = ctx.prepareStatement(
					"SELECT S.SCO_ID, S.FOLDER_ID, S.NAME, S.TYPE, S.ICON, S.LANG, S.URL_PATH, S.DESCRIPTION, S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED, S.SOURCE_SCO_ID, S.DISPLAY_SEQ, S2.TYPE AS SOURCE_SCO_TYPE, S2.NAME AS SEMINAR_NAME, S2.ICON AS SOURCE_SCO_ICON, (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=S2.SOURCE_SCO_ID) AS CONTENT_SOURCE_SCO_ICON, (select datediff(minute, S.date_begin, S.date_end)) AS duration " +
					"FROM PPS_SCOS S left outer join PPS_SCOS S2 on S2.SCO_ID = S.SOURCE_SCO_ID, " +
					"(SELECT B.SCO_ID, SUM(F.PERMISSIONS_GRANTED & 8) AS GRANTED, SUM(F.PERMISSIONS_DENIED & 8) AS DENIED, row_number() over (partition by B.SCO_ID order by D.DEPTH, G.DEPTH asc) as rownum " +
					"FROM pps_acl_rollup A, PPS_SCOS B, PPS_ACL_ROLLUP D, PPS_ACL_ENTRIES E, PPS_PERMISSIONS F, PPS_GROUP_MEMBER_ROLLUP G " +
								"WHERE A.PARENT_ACL_ID = ? " +
								"AND A.ACL_ID = B.SCO_ID " +
								"AND B.DISABLED IS NULL " +
								"AND B.TYPE = 3 " +
								"AND A.ACL_ID = D.ACL_ID " + 
								"AND D.PARENT_ACL_ID = E.ACL_ID " +
								"AND G.PRINCIPAL_ID = ? " +
								"AND E.PRINCIPAL_ID = G.GROUP_ID " +
								"AND E.PERMISSION_ID = F.PERMISSION_ID " + 
								"AND (F.PERMISSIONS_GRANTED & ? != 0 OR F.PERMISSIONS_DENIED & ? != 0) " +
								"GROUP BY B.SCO_ID, D.DEPTH, G.DEPTH " +
					") main " + 
					"WHERE main.rownum = 1 " +
					"AND main.GRANTED > 0 " + 
					"AND main.SCO_ID = S.SCO_ID ", filter);
		ps.setId(1, sco);
		ps.setId(2, ctx.getUser());
		// Both masks must match the 8 used in the SUM expressions above.
		ps.setLong(3, 8L);
		ps.setLong(4, 8L);
		return ps.getRows();
	}

	/**
	 * Returns the list size when the parent is absent, which callers treat as append at the end.
	 */
	private static int getParentIdx(LinkedList<Row> dest, long parentId) throws Exception {
		Iterator<Row> iter = dest.iterator();
		int idx = 0;
		while(iter.hasNext()) {
			Row destRow = iter.next();
			if(destRow.getId(Sco.ID).getDatabaseId() == parentId) {
				return idx;
			}
			idx++;
		}
		return idx;
	}
	
	public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception {
		return getScoLinks(ctx, sourceSco, true);
	}
	
	/**
	 * With typeLinkOnly only SCOs of type 15 are returned.
	 */
	public static Rows getScoLinks(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
		return Rows.getRows(getScoLinksList(ctx, sourceSco, typeLinkOnly));
	}

	private static List<Row> getScoLinksList(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT A.SCO_ID, A.NAME, A.TYPE, A.ICON, C.SCO_ID AS FOLDER_ID, C.NAME AS FOLDER_NAME, C.TYPE AS FOLDER_TYPE, C.ICON AS FOLDER_ICON "
				+ "FROM PPS_SCOS A, PPS_SCOS C "
				+ "WHERE A.SOURCE_SCO_ID = ? "
				+ "AND A.DISABLED IS NULL AND " + (typeLinkOnly ? "A.TYPE=15 AND " : "")
				+ "A.FOLDER_ID = C.SCO_ID "
			);
		ps.setId(1, sourceSco);
		Rows rows = ps.getRows();
		List<Row> linkedScos = new ArrayList<Row>();
		Row row = null;
		Iterator<Row> iter = rows.iterator();
		while(iter.hasNext()) {
			row = iter.next();
			// A link stored inside the source SCO as its folder is followed to its own links; only
			// links placed elsewhere are returned.
			if(row.getId("folder-id").getDatabaseId() == sourceSco.getDatabaseId()) { // link is in the same folder so check for chained links
				linkedScos.addAll(getScoLinksList(ctx, row.getId(Sco.ID), typeLinkOnly)); 
			} else { // dest found
				linkedScos.add(row);
			}
		}
		return linkedScos;
	}
	
	public static Row getScoAndLinkInfo(Context ctx, Id sco) throws Exception {
		// LINK_COUNT counts the enabled SCOs whose source is this SCO.
		Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.SOURCE_SCO_ID, A.NAME, A.TYPE, A.ICON, (SELECT COUNT(*) FROM PPS_SCOS WHERE SOURCE_SCO_ID=A.SCO_ID AND DISABLED IS NULL) AS LINK_COUNT FROM PPS_SCOS A WHERE A.SCO_ID = ? AND A.DISABLED IS NULL");
		ps.setId(1, sco);
		return ps.getRow();
	}
	
}
