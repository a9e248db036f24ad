package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);

	/**
	 *
	 * @param Context
	 *            ctx
	 * @param Id
	 *            sco
	 * @return Rows A list of ancestor folders, ordered by descending depth
	 *         (deepest first)
	 */
	public static Rows getScoNav(Context ctx, Id sco) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT sco_id, name, type, icon, depth "
						+ "FROM pps_scos s, pps_acl_rollup p " + "WHERE p.acl_id = ? "
						+ "    AND p.parent_acl_id = s.sco_id " + "ORDER BY depth DESC");

		ps.setId(1, sco);
		return ps.getRows();
	}

	/**
	 * The first placeholder sits in the select list and the second in WHERE, so sharedFolder must
	 * be bound before sco. Only the row for sharedFolder has its name replaced by the
	 * '{user-webinars}' token.
	 */
	public static Rows getEvilScoNav(Context ctx, Id sco, Id sharedFolder) throws Exception {

		Statement ps = ctx.prepareStatement(
				"SELECT sco_id, case when s.sco_id = ? then '{user-webinars}' else s.name end as name, type, icon, depth "
						+ "FROM pps_scos s, pps_acl_rollup p " + "WHERE p.acl_id = ? "
						+ "    AND p.parent_acl_id = s.sco_id " + "ORDER BY depth DESC");

		// Binding order follows placeholder position: the select-list CASE comes first.
		ps.setId(1, sharedFolder);
		ps.setId(2, sco);
		return ps.getRows();
	}

	/**
	 *
	 * @param Context
	 *            ctx
	 * @param Id
	 *            scoId
	 * @return Rows A list of shortcuts; ordered by tree type ascending when
	 *         scoId is null
	 */

	public static Rows getShortcuts(Context ctx, Id scoId) throws Exception {
		// The scheme is joined onto domain_name inside SQL with '||', so each row's domain_name
		// comes back as a full URL prefix.
		String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "'https://'||" : "'http://'||";

		if (scoId == null) {
			// The placeholder count depends on login state: one when anonymous, three when logged
			// in. The binds below must follow the same isLoggedIn test.
			Statement ps = ctx.prepareStatement("SELECT t.tree_id, t.tree_id as sco_id, t.type, " + prefix
					+ "a.domain_name as domain_name FROM pps_trees t, "
					+ "pps_scos s, pps_accounts a WHERE s.sco_id = t.tree_id AND s.disabled IS NULL "
					+ " AND t.account_id = a.account_id  AND a.account_id = ? "
					+ (ctx.isLoggedIn() ? "UNION SELECT t.tree_id, s.sco_id, u.type, " + prefix
							+ "a.domain_name as domain_name FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, pps_accounts a, pps_acl_rollup r "
							+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id "
							+ "AND t.account_id = s.account_id AND s.disabled IS NULL AND u.acl_id IN (?, ?) AND s.account_id = a.account_id "
							: "") + "ORDER BY t.type ASC");
			ps.setId(1, ctx.getAccount());
			if (ctx.isLoggedIn()) {
				// Placeholders 2 and 3 fill "u.acl_id IN (?, ?)", so shortcuts owned by either the
				// user or the account are included.
				ps.setId(2, ctx.getUser());
				ps.setId(3, ctx.getAccount());
			}
			return ps.getRows();
		} else {
			// This branch has no ORDER BY, so row order is not fixed. DISTINCT collapses
			// duplicates produced by the rollup join.
			Statement ps = ctx.prepareStatement("SELECT distinct t.tree_id, s.sco_id, u.type, u.acl_id, " + prefix
					+ "a.domain_name as domain_name FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, pps_accounts a, pps_acl_rollup r "
					+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id "
					+ "AND s.disabled IS NULL AND u.sco_id = ? AND t.account_id = a.account_id ");
			ps.setId(1, scoId);
			return ps.getRows();
		}
	}

	/**
	 * TOP 1 has no ORDER BY, so when several enabled principals own matching shortcuts, the query
	 * does not fix which one is returned. Returns the first matching row, if any.
	 */
	public static Row getScoOwnerByShortcut(Context ctx, Id scoId) throws Exception {

		Statement shortcutStatement = ctx.prepareStatement(
				" SELECT TOP 1 P.PRINCIPAL_ID FROM PPS_PRINCIPALS P, PPS_SCO_SHORTCUTS SC, PPS_SCOS S, PPS_ACL_ROLLUP R  "
						+ "WHERE R.ACL_ID = ? AND R.PARENT_ACL_ID = SC.SCO_ID "
						+ "AND SC.TYPE IN (-1, -2, -3, -5, -8) AND SC.ACL_ID = P.PRINCIPAL_ID "
						+ "AND P.DISABLED IS NULL   AND SC.SCO_ID = S.SCO_ID " + "AND P.ACCOUNT_ID = S.ACCOUNT_ID "
						+ "AND S.DISABLED IS NULL ");

		shortcutStatement.setId(1, scoId);
		return shortcutStatement.getRow();

	}

	public static Rows getScoShortcutsByOwner(Context ctx, Id principalId, boolean excludeTemplates) throws Exception {
		// The NOT LIKE '{%}' test drops names that start with '{' and end with '}'. [NAME] is SQL
		// Server bracket quoting.
		Statement ownerShortcutsStatement = ctx.prepareStatement(" SELECT s.sco_id,s.NAME FROM pps_scos s WHERE s.type = -1  AND "
				+ "(sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) OR  "
				+ "sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?))"
				+ (excludeTemplates ? " \t AND s.[NAME] NOT LIKE '{%}' " : ""));

		// principalId fills both subqueries, so shortcut owners and named webinar license holders
		// are both matched.
		ownerShortcutsStatement.setId(1, principalId);
		ownerShortcutsStatement.setId(2, principalId);

		return ownerShortcutsStatement.getRows();
	}

	public static Rows getAccountByScoUrl(Context ctx, String url) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.account_id, a.name "
				+ "FROM pps_scos s, pps_accounts a " + " WHERE url_path = ? "
				+ "AND s.account_id = a.account_id");
		ps.setString(1, url);
		return ps.getRows();
	}


	/**
	 *
	 * @param Context
	 *            ctx
	 * @param Id
	 *            scoId
	 * @return A row of sco information
	 */
	public static Row getScoInfo(Context ctx, Id scoId) throws Exception {

		Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE sco_id = ? ");
		ps.setId(1, scoId);
		return ps.getRow();
	}

	/**
	 *
	 * @param Context
	 *            ctx
	 * @param Id
	 *            aclId
	 * @param String
	 *            type
	 * @return A row from pps_sco_shortcuts representing a particular shortcut
	 *         if it exists.
	 */
	public static Row getShortcutByType(Context ctx, Id aclId, String type) throws Exception {
		// Shortcuts whose sco is disabled are excluded by the correlated disabled IS NULL test.
		Statement ps = ctx
				.prepareStatement("SELECT " + new ScoShortcut().getSelectStar()
						+ " FROM pps_sco_shortcuts sc WHERE sc.acl_id = ? "
						+ "    AND sc.type = ? "
						+ "    AND (SELECT disabled FROM pps_scos WHERE sco_id = sc.sco_id) IS NULL ");
		ps.setId(1, aclId);
		ps.setLong(2, type);
		return ps.getRow();
	}

	public static boolean scoHasShortcutOfType(Context ctx, Id scoId, String type) throws Exception {
		// Besides the shortcut match, the trailing subquery repeats the owner lookup from
		// getScoOwnerByShortcut. The result is true only when an enabled owner principal is also
		// found.
		String sql = "SELECT " + new ScoShortcut().getSelectStar()
				+ " FROM pps_sco_shortcuts sc WHERE sc.sco_id = ? "
				+ "    AND sc.type = ? "
				+ "    AND (SELECT disabled FROM pps_scos WHERE sco_id = sc.sco_id) IS NULL "
				+ "AND (SELECT TOP 1 P.PRINCIPAL_ID "
				+ "FROM PPS_PRINCIPALS P, PPS_SCO_SHORTCUTS SC, PPS_SCOS S, PPS_ACL_ROLLUP R "
				+ "WHERE R.ACL_ID = ? AND R.PARENT_ACL_ID = SC.SCO_ID "
				+ "AND SC.TYPE IN (-1, -2, -3, -5, -8) AND SC.ACL_ID = P.PRINCIPAL_ID "
				+ "AND P.DISABLED IS NULL AND SC.SCO_ID = S.SCO_ID "
				+ "AND P.ACCOUNT_ID = S.ACCOUNT_ID AND S.DISABLED IS NULL) IS NOT NULL";

		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		// scoId is bound twice: as the shortcut's sco (1) and as the rollup acl_id for the owner
		// lookup (3).
		ps.setId(1, scoId);
		ps.setLong(2, type);
		ps.setId(3, scoId);

		// The EXISTS wrapper yields one row whose column name is the lower-cased EXISTS result
		// type.
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, boolean includeAborted,
			Filter filter) throws Exception {
		// Rows with status 'A' are left out unless includeAborted is set. The ORDER BY is added
		// only when the filter carries no SQL; without it, TOP 1 takes the highest action_id.
		Statement ps = ctx.prepareStatement("SELECT TOP 1  " + new Action().getSelectStar() + " FROM pps_actions a "
				+ "WHERE target_acl_id = ? " + "      AND action_type_id in (1,3) "
				+ (templateId == null ? "" : "      AND template_id = ? ") + (includeAborted ? "" : "      AND status <> 'A'")
				+ (filter != null && filter.getSQL().length() != 0 ? "" : "ORDER BY action_id desc "), filter);

		ps.setId(1, targetAclId);
		// The template placeholder exists only when templateId is non-null, so the bind is skipped
		// in step.
		if (templateId != null)
			ps.setLong(2, templateId);
		return ps.getRow();
	}

	public static Rows getNotificationList(Context ctx, Id targetAclId, Filter filter) throws Exception {
		List<Id> list = new ArrayList<Id>();
		list.add(targetAclId);
		return getNotificationList(ctx, list, filter);
	}


	public static boolean scoHasPreviousValidContent(Context ctx, Id scoId) throws Exception {
		// An asset row with byte_count of 0 does not count. The WHERE on a.BYTE_COUNT also drops
		// unmatched LEFT JOIN rows.
		String sql = "SELECT TOP 1 a.ASSET_ID FROM PPS_SCO_ASSETS sa LEFT JOIN PPS_ASSETS a ON a.ASSET_ID = sa.ASSET_ID WHERE a.BYTE_COUNT > 0 AND sa.SCO_ID = ?";

		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, scoId);

		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	public static Rows getNotificationList(Context ctx, List<Id> targetAclIds, Filter filter) throws Exception {
		// NOTIFICATION_SENT is 'true' only when date_completed is earlier than the current UTC
		// time; a null or future date gives 'false'. The inner select is wrapped as t so its
		// computed columns can be named in conditions after WHERE 1 = 1.
		StringBuilder query = new StringBuilder(
				"SELECT * FROM (SELECT " + new Action().getSelectStar()
						+ ", CASE (SELECT 'true' FROM pps_actions a1 WHERE a1.action_id=a.action_id AND a1.date_completed < getutcdate()) "
						+ "WHEN 'true' THEN 'true' WHEN 'false' THEN 'false' ELSE 'false' END as NOTIFICATION_SENT, "
						+ "(SELECT pps_cq_templates.display_name FROM pps_cq_templates, pps_acl_fields "
						+ "WHERE pps_acl_fields.acl_id = a.action_id AND pps_acl_fields.field_id = ? AND pps_acl_fields.value = pps_cq_templates.template_id "
						+ "AND (pps_cq_templates.disabled IS NULL OR pps_cq_templates.disabled > getutcdate())) cq_template_name, "
						+ "(SELECT pps_cq_templates.path FROM pps_cq_templates, pps_acl_fields "
						+ "WHERE pps_acl_fields.acl_id = a.action_id AND pps_acl_fields.field_id = ? AND pps_acl_fields.value = pps_cq_templates.template_id "
						+ "AND (pps_cq_templates.disabled IS NULL OR pps_cq_templates.disabled > getutcdate())) cq_template_path, "
						+ Dictionary.getFieldEnum().getSelect(FieldName.AF_AD_EMAIL_SUBJECT, "a.action_id") + ", "
						+ Dictionary.getFieldEnum().getSelect(FieldName.AF_AD_RECIPIENT_TYPE, "a.action_id") + ", "
						+ Dictionary.getFieldEnum().getSelect(FieldName.AF_SEQ_NUMBER, "a.action_id") + ", "
						+ Dictionary.getFieldEnum().getSelect(FieldName.AF_RELATIVE_DATE, "a.action_id") + ", "
						+ Dictionary.getFieldEnum().getSelect(FieldName.AF_CQ_EMAIL_TEMPLATE, "a.action_id")
						+ " FROM pps_actions a WHERE ");
		query.append("target_acl_id IN (");
		// One placeholder per id. For three ids this gives "IN (?,?,?)", bound at 3, 4 and 5. An
		// empty list leaves "IN ()", so at least one id is required.
		for (int i = 0; i < targetAclIds.size(); i++)
			query.append(i == 0 ? "?" : ",?");
		query.append(") AND ");
		query.append("action_type_id in(1,3)) t WHERE 1 = 1");

		Statement ps = ctx.prepareStatement(query.toString(), filter);
		// Placeholders 1 and 2 belong to the two template subqueries in the select list, which is
		// why the id binds start at 3.
		ps.setLong(1, FieldName.AF_CQ_EMAIL_TEMPLATE);
		ps.setLong(2, FieldName.AF_CQ_EMAIL_TEMPLATE);

		int index = 3;
		Iterator<Id> iter = targetAclIds.iterator();
		while (iter.hasNext()) {
			ps.setId(index, iter.next());
			index++;
		}
		return ps.getRows();
	}

	public static Rows getScoAssets(Context ctx, Id sco, boolean maxVersion) throws Exception {
		Statement ps = null;
		// With maxVersion the version is looked up separately and bound. Otherwise the join uses
		// the sco's current version.
		ps = ctx.prepareStatement(maxVersion
				? "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a "
						+ " WHERE a.asset_id = sa.asset_id " + "     AND sa.sco_id = ? " + "     AND sa.version = ? "
				: "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a, pps_scos s "
						+ " WHERE a.asset_id = sa.asset_id " + "     AND sa.sco_id = ? " + "     AND sa.sco_id = s.sco_id "
						+ "     AND sa.version = s.version");

		ps.setId(1, sco);
		if (maxVersion)
			ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRows();
	}

	public static Rows getScoAssetsAllVersions(Context ctx, Id sco) throws Exception {
		// All versions are returned except those marked deleted. A null deleted flag counts as not
		// deleted.
		Statement ps = ctx.prepareStatement(
				"SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a, pps_scos s  WHERE a.asset_id = sa.asset_id      AND sa.sco_id = ?      AND sa.sco_id = s.sco_id      AND ISNULL(sa.deleted, 0) = 0");

		ps.setId(1, sco);
		return ps.getRows();
	}

	public static Row getScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT DISTINCT  sa.sco_id, sa.asset_id, a.physical_path, a.date_created, a.byte_count, a.file_count"
						+ " FROM pps_sco_assets sa, pps_assets a  WHERE sa.asset_id = a.asset_id     AND a.asset_id = ?"
						+ "     AND sa.sco_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, scoId);
		return ps.getRow();
	}

	public static Map<String, Row> getAssetEntries(Context ctx, Id sco, String type) throws Exception {
		// The mime_type columns are selected as empty placeholders and filled in per row below.
		Statement ps = ctx.prepareStatement(
				"SELECT ae.filename, ae.filename_html5, ae.filename_swf, ae.width, ae.height, ae.parameters, "
						+ "'' as mime_type, '' as mime_type_html5, '' as mime_type_swf  "
						+ "FROM pps_asset_entries ae, pps_sco_assets sa, pps_scos s " + " WHERE ae.asset_id = sa.asset_id "
						+ "AND sa.sco_id = ? " + "AND sa.asset_type = ? " + " AND sa.sco_id = s.sco_id "
						+ " AND sa.version = s.version ");

		ps.setId(1, sco);
		ps.setLong(2, type);
		Rows rows = ps.getRows();
		Iterator<Row> i = rows.iterator();
		Map<String, Row> entryMap = new HashMap<String, Row>();
		while (i.hasNext()) {
			Row row = i.next();
			String filename = row.getString(AssetEntry.FILENAME);

			// skip the flv player entry when viewing mp3/mp4 content as html
			if (filename.equalsIgnoreCase("/common/players/flvplayer.swf") && SwfFileParser.isViewInHtml() && (SwfFileParser.isIconMp3Mp4())) {
				continue;
			}
			// The .asc suffix gets a fixed type instead of the ShellUtil lookup.
			String mimeType = filename.toLowerCase().endsWith(".asc") ? "text/x-flashcom-source"
					: ShellUtil.getMimeType(filename);
			// grab the first entry, whatever it is
			row.set(AssetEntry.MIMETYPE, mimeType);
			// "default.entry" holds the first row that survives the flvplayer skip.
			if (entryMap.isEmpty()) {
				entryMap.put("default.entry", row);
			}

			if ("multiscreen.html".equalsIgnoreCase(row.getString(AssetEntry.FILENAME_HTML5))
					&& SwfFileParser.isViewInHtml()
					&& (SwfFileParser.isIconCaptivateHybrid())) {
				row.set(AssetEntry.FILENAME_HTML5, "index.html");
			}
			// Keyed by mime type, so a later row with the same type replaces an earlier one. Only
			// the default entry keeps its first row. The row is stored before the html5/swf types
			// are set, and those later sets still reach the stored object.
			entryMap.put(mimeType, row);
			String filename_html5 = row.getString(AssetEntry.FILENAME_HTML5);
			String mimeType_html5 = ("") ;
			// A null or empty html5 file name leaves the type as "".
			if(filename_html5!=null) {
				mimeType_html5 = (!filename_html5.isEmpty()) ? ShellUtil.getMimeType(filename_html5): mimeType_html5;
			}

			row.set(AssetEntry.MIMETYPE_HTML5, mimeType_html5);

			String filename_swf = row.getString(AssetEntry.FILENAME_SWF);
			String mimeType_swf = ("") ;
			if(filename_swf!=null) {
				mimeType_swf = (!filename_swf.isEmpty()) ? ShellUtil.getMimeType(filename_swf): mimeType_swf;
			}
			row.set(AssetEntry.MIMETYPE_SWF, mimeType_swf);
		}
		return entryMap;
	}

	public static Row getAsset(Context ctx, Id sco, String type) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, "
						+ "a.asset_info_bitset, s.account_id  FROM pps_assets a, pps_sco_assets sa, pps_scos s "
						+ " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = ? AND s.sco_id = sa.sco_id "
						+ " AND s.version = sa.version ");

		ps.setId(1, sco);
		ps.setLong(2, type);
		return ps.getRow();
	}




	// For PDF HTML5 request, we need the file from the Source SCO ID, which is attached to the converted SCO
	public static Row getAssetForPDFHtmlRequest(Context ctx, Id sco, String type) throws Exception {
		// Assets come from the sco's SOURCE_SCO_ID, using that source sco's current version. If
		// the source id is null, no row matches.
		Statement ps = ctx
				.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, "
						+ "a.asset_info_bitset, s.account_id  FROM pps_assets a, pps_sco_assets sa, pps_scos s "
						+ " WHERE a.asset_id = sa.asset_id AND sa.sco_id = (select SOURCE_SCO_ID from PPS_SCOS where  SCO_ID = ( ? )) AND sa.asset_type = ? AND s.sco_id = sa.sco_id "
						+ " AND s.version = sa.version ");

		ps.setId(1, sco);
		ps.setLong(2, type);
		return ps.getRow();
	}

	// For PDF HTML5 request, we need the file from the Source SCO ID, which is attached to the converted SCO
	// For recordings the source sco is two levels deep, so the source sco is looked up twice in nested subqueries.
	public static Row getAssetForPDFHtmlRequestRecording(Context ctx, Id sco, String type) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, "
						+ "a.asset_info_bitset, s.account_id  FROM pps_assets a, pps_sco_assets sa, pps_scos s "
						+ " WHERE a.asset_id = sa.asset_id AND sa.sco_id = (select SOURCE_SCO_ID from PPS_SCOS where  SCO_ID = ( select SOURCE_SCO_ID from PPS_SCOS where  SCO_ID = ( ?) ))"
						+ " AND sa.asset_type = ? AND s.sco_id = sa.sco_id "
						+ " AND s.version = sa.version ");

		ps.setId(1, sco);
		ps.setLong(2, type);
		return ps.getRow();
	}

	public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, "
				+ "s.account_id  FROM pps_assets a, pps_sco_assets sa, pps_scos s  WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? "
				+ "AND sa.asset_type = 3 AND s.sco_id = sa.sco_id  AND sa.version = ? ");

		ps.setId(1, sco);
		ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRow();
	}

	public static void updateScoAsset(Context ctx, Id sco, String type, long bytes, long files) throws Exception {
		// The scalar subquery picks the asset of the current version. If it finds none, asset_id =
		// NULL matches nothing and no row is updated. If it finds more than one, SQL Server raises
		// an error.
		Statement ps = ctx.prepareStatement("UPDATE pps_assets SET byte_count = ?, file_count = ? WHERE asset_id = "
				+ "( SELECT sa.asset_id " + "FROM pps_sco_assets sa, pps_scos s " + " WHERE sa.sco_id = ? "
				+ "    AND sa.asset_type = ? " + "    AND sa.sco_id = s.sco_id " + "    AND sa.version = s.version)");

		ps.setLong(1, bytes);
		ps.setLong(2, files);
		ps.setId(3, sco);
		ps.setLong(4, type);
		ps.executeUpdate();
	}

	public static Rows getContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters) throws Exception {
		// Fixed values for the three trailing arguments of the longer overload.
		return getContents(ctx, sco, folderFilter, filter, counters, false, false, true);

	}

}
