/*
 * Static data-access helpers for scos and the tables around them: assets, asset links and
 * interactions, transcripts, principals and ACL entries, trees, notifications, seminars, webinar
 * licenses and identity tickets. Most methods prepare a Statement on the caller's Context, bind
 * values by position in the order their placeholders appear in the built SQL text, and return a
 * Row, Rows, a scalar or nothing. A few methods feed others: getMaxVersion supplies versions to
 * createAsset, copyAssets and getScoAssets, getExpandedContents feeds the seminar-session search,
 * and getContents retries itself in a second mode. The class keeps no state beyond its logger, so
 * the Context's account, user and session decide whose data a call sees. Several queries write
 * ids, field numbers or offsets straight into the SQL text instead of binding them, and the
 * lead-query builders return fragments that callers must join in a fixed order.
 */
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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.AclEntry;
import java.util.NoSuchElementException;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Asset;
import java.util.LinkedList;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import java.util.Date;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.AclQuota;
import java.util.Collections;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.breeze.model.EmailAliasGroup;
import java.text.SimpleDateFormat;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;

public class ScoDAL {
	/**
	 * Used for debug, info, warn and error messages, such as the retry notice in getContents, the
	 * purge failure in purgeSco and the no-data notes in the webinar and seminar lookups.
	 */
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

		// pps_acl_rollup pairs the sco (acl_id) with each ancestor (parent_acl_id), so joining the
		// ancestors to pps_scos gives one row per ancestor with its name, type, icon and depth.
		Statement ps = ctx
				.prepareStatement("SELECT sco_id, name, type, icon, depth "
						+ "FROM pps_scos s, pps_acl_rollup p " + "WHERE p.acl_id = ? "
						+ "    AND p.parent_acl_id = s.sco_id " + "ORDER BY depth DESC");

		ps.setId(1, sco);
		return ps.getRows();
	}

	/**
	 * Same ancestor walk as getScoNav, except that the ancestor whose id equals sharedFolder is
	 * reported under the literal name '{user-webinars}' instead of its stored name; every other
	 * ancestor keeps s.name.
	 */
	public static Rows getEvilScoNav(Context ctx, Id sco, Id sharedFolder) throws Exception {

		Statement ps = ctx.prepareStatement(
				"SELECT sco_id, case when s.sco_id = ? then '{user-webinars}' else s.name end as name, type, icon, depth "
						+ "FROM pps_scos s, pps_acl_rollup p " + "WHERE p.acl_id = ? "
						+ "    AND p.parent_acl_id = s.sco_id " + "ORDER BY depth DESC");

		// The CASE placeholder comes before the WHERE placeholder in the text, so sharedFolder
		// must be bound first and the sco second.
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
		// The scheme is picked once from the account's ssl-only feature and written into the SQL
		// as a string literal joined to a.domain_name with the || operator, so the domain_name
		// column comes back carrying the scheme.
		String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "'https://'||" : "'http://'||";

		// A null scoId lists the account's tree roots with enabled root scos; a given scoId
		// instead lists the shortcut rows that point at that sco together with the tree above it
		// and the account domain.
		if (scoId == null) {
			// The UNION branch, which adds shortcuts held by the user or by the account, is only
			// written for a logged-in context; that is why parameters 2 and 3 are bound under the
			// same test below, and anonymous callers get tree rows alone.
			Statement ps = ctx.prepareStatement("SELECT t.tree_id, t.tree_id as sco_id, t.type, " + prefix
					+ "a.domain_name as domain_name FROM pps_trees t, "
					+ "pps_scos s, pps_accounts a WHERE s.sco_id = t.tree_id AND s.disabled IS NULL "
					+ " AND t.account_id = a.account_id  AND a.account_id = ? "
					+ (ctx.isLoggedIn() ? "UNION SELECT t.tree_id, s.sco_id, u.type, " + prefix
							+ "a.domain_name as domain_name FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, pps_accounts a, pps_acl_rollup r "
							+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id "
							+ "AND t.account_id = s.account_id AND s.disabled IS NULL AND u.acl_id IN (?, ?) AND s.account_id = a.account_id "
							: "") + "ORDER BY t.type ASC");
			// Parameter 1 is the account in both forms; when logged in, 2 is the user and 3 the
			// account again, filling u.acl_id IN (?, ?).
			ps.setId(1, ctx.getAccount());
			if (ctx.isLoggedIn()) {
				ps.setId(2, ctx.getUser());
				ps.setId(3, ctx.getAccount());
			}
			return ps.getRows();
		} else {
			// DISTINCT removes repeated rows that the five-table join can yield for the same tree,
			// sco, shortcut type and holder.
			Statement ps = ctx.prepareStatement("SELECT distinct t.tree_id, s.sco_id, u.type, u.acl_id, " + prefix
					+ "a.domain_name as domain_name FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, pps_accounts a, pps_acl_rollup r "
					+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id "
					+ "AND s.disabled IS NULL AND u.sco_id = ? AND t.account_id = a.account_id ");
			ps.setId(1, scoId);
			return ps.getRows();
		}
	}

	public static Row getScoOwnerByShortcut(Context ctx, Id scoId) throws Exception {

		// Walks up from the sco through pps_acl_rollup to an ancestor that is a shortcut of one of
		// the five listed types, and returns the enabled principal that shortcut belongs to, in
		// the same account as the shortcut's enabled sco. TOP 1 has no ORDER BY, so with several
		// matching shortcuts the query itself does not fix which principal comes back.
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
		// Returns type -1 scos the principal reaches either through a shortcut row or as a named
		// webinar license allocated to them; the same principal id fills both IN subqueries. With
		// excludeTemplates, names matching '{%}', that is starting with { and ending with }, are
		// dropped.
		Statement ownerShortcutsStatement = ctx.prepareStatement(" SELECT s.sco_id,s.NAME FROM pps_scos s WHERE s.type = -1  AND "
				+ "(sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) OR  "
				+ "sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?))"
				+ (excludeTemplates ? " \t AND s.[NAME] NOT LIKE '{%}' " : ""));

		ownerShortcutsStatement.setId(1, principalId);
		ownerShortcutsStatement.setId(2, principalId);

		return ownerShortcutsStatement.getRows();
	}

	public static Rows getAccountByScoUrl(Context ctx, String url) throws Exception {
		// url_path is not limited to enabled scos or to one account, so every account that owns a
		// sco with that path appears in the result.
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

		// getSelectStar on a fresh Sco supplies the model's column list, so the row carries the
		// fields the Sco model reads; no disabled test is applied, and a missing sco makes getRow
		// throw StatusException.NoData, which other methods here catch.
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
		// The correlated subquery keeps the shortcut only while the sco it points at is enabled;
		// the type arrives as a String and is bound through setLong.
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
		// Matches a shortcut of the given type on this sco whose target is enabled, and
		// additionally requires the sco to have an owner by the same rule as
		// getScoOwnerByShortcut: the inner TOP 1 query must find a principal or its IS NOT NULL
		// test fails.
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

		// After wrapWithExists the query yields one row whose boolean is read under the
		// lower-cased EXISTS result name; parameter 3 repeats the sco id for the owner lookup's
		// R.ACL_ID.
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, scoId);
		ps.setLong(2, type);
		ps.setId(3, scoId);

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, boolean includeAborted,
			Filter filter) throws Exception {
		// Picks one action of type 1 or 3 aimed at targetAclId. The template condition and its
		// placeholder appear only for a non-null templateId, and status 'A' is skipped unless
		// includeAborted. The ORDER BY action_id desc, which makes TOP 1 the newest action, is
		// left out when the filter carries SQL of its own.
		Statement ps = ctx.prepareStatement("SELECT TOP 1  " + new Action().getSelectStar() + " FROM pps_actions a "
				+ "WHERE target_acl_id = ? " + "      AND action_type_id in (1,3) "
				+ (templateId == null ? "" : "      AND template_id = ? ") + (includeAborted ? "" : "      AND status <> 'A'")
				+ (filter != null && filter.getSQL().length() != 0 ? "" : "ORDER BY action_id desc "), filter);

		ps.setId(1, targetAclId);
		// Parameter 2 exists only when the template condition was written into the text.
		if (templateId != null)
			ps.setLong(2, templateId);
		return ps.getRow();
	}

	public static Rows getNotificationList(Context ctx, Id targetAclId, Filter filter) throws Exception {
		// Single-id form: wraps the id in a one-element list so the list overload builds 'IN (?)'.
		List<Id> list = new ArrayList<Id>();
		list.add(targetAclId);
		return getNotificationList(ctx, list, filter);
	}


	public static boolean scoHasPreviousValidContent(Context ctx, Id scoId) throws Exception {
		// True when any asset linked to the sco, in any version and without a deleted test, has a
		// byte count above zero; the WHERE test on a.BYTE_COUNT drops links whose asset row is
		// missing.
		String sql = "SELECT TOP 1 a.ASSET_ID FROM PPS_SCO_ASSETS sa LEFT JOIN PPS_ASSETS a ON a.ASSET_ID = sa.ASSET_ID WHERE a.BYTE_COUNT > 0 AND sa.SCO_ID = ?";

		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, scoId);

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static Rows getNotificationList(Context ctx, List<Id> targetAclIds, Filter filter) throws Exception {
		// Each action row also gets NOTIFICATION_SENT, the text 'true' only when the action's
		// date_completed is before the current UTC time and 'false' otherwise, the display name
		// and path of its rich email template found through the template acl field while that
		// template is enabled, and five acl field columns produced by
		// Dictionary.getFieldEnum().getSelect.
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
		// One placeholder per target id: three ids give 'IN (?,?,?)'.
		query.append("target_acl_id IN (");
		for (int i = 0; i < targetAclIds.size(); i++)
			query.append(i == 0 ? "?" : ",?");
		query.append(") AND ");
		// The select is closed as derived table t followed by 'WHERE 1 = 1', so the computed
		// columns such as NOTIFICATION_SENT can be tested by name after it.
		query.append("action_type_id in(1,3)) t WHERE 1 = 1");

		Statement ps = ctx.prepareStatement(query.toString(), filter);
		// Parameters 1 and 2 are the template field id for the two cq_template subqueries, which
		// come before the IN list in the text; the target ids therefore start at index 3 and
		// follow the list's iteration order.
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
		// maxVersion selects links at the highest version recorded in pps_sco_assets for the sco,
		// computed by getMaxVersion; otherwise links at the version the sco row itself points to
		// (s.version). The two differ when a newer link version exists than the one the sco
		// currently uses.
		ps = ctx.prepareStatement(maxVersion
				? "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a "
						+ " WHERE a.asset_id = sa.asset_id " + "     AND sa.sco_id = ? " + "     AND sa.version = ? "
				: "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a, pps_scos s "
						+ " WHERE a.asset_id = sa.asset_id " + "     AND sa.sco_id = ? " + "     AND sa.sco_id = s.sco_id "
						+ "     AND sa.version = s.version");

		ps.setId(1, sco);
		// Only the max-version text has a second placeholder.
		if (maxVersion)
			ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRows();
	}

	public static Rows getScoAssetsAllVersions(Context ctx, Id sco) throws Exception {
		// Returns links of every version of the sco, skipping rows flagged deleted; ISNULL makes a
		// missing flag count as not deleted.
		Statement ps = ctx.prepareStatement(
				"SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end  FROM pps_sco_assets sa, pps_assets a, pps_scos s  WHERE a.asset_id = sa.asset_id      AND sa.sco_id = ?      AND sa.sco_id = s.sco_id      AND ISNULL(sa.deleted, 0) = 0");

		ps.setId(1, sco);
		return ps.getRows();
	}

	public static Row getScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		// Returns a row only when the asset is linked to this sco in some version; DISTINCT
		// collapses the rows for several versions that share the same asset.
		Statement ps = ctx.prepareStatement(
				"SELECT DISTINCT  sa.sco_id, sa.asset_id, a.physical_path, a.date_created, a.byte_count, a.file_count"
						+ " FROM pps_sco_assets sa, pps_assets a  WHERE sa.asset_id = a.asset_id     AND a.asset_id = ?"
						+ "     AND sa.sco_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, scoId);
		return ps.getRow();
	}

	public static Map<String, Row> getAssetEntries(Context ctx, Id sco, String type) throws Exception {
		// Loads the entry files of the sco's current-version asset of the given type; the three
		// mime columns are selected as empty strings and filled in Java below.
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
		// The map is keyed by mime type and holds the row itself, so a later row with the same
		// mime type replaces the earlier one under that key; on an empty result the map is
		// returned empty.
		while (i.hasNext()) {
			Row row = i.next();
			String filename = row.getString(AssetEntry.FILENAME);

			// skip the flv player entry when viewing mp3/mp4 content as html
			if (filename.equalsIgnoreCase("/common/players/flvplayer.swf") && SwfFileParser.isViewInHtml() && (SwfFileParser.isIconMp3Mp4())) {
				continue;
			}
			// Files ending in .asc get the fixed type text/x-flashcom-source; every other filename
			// is resolved through ShellUtil.getMimeType.
			String mimeType = filename.toLowerCase().endsWith(".asc") ? "text/x-flashcom-source"
					: ShellUtil.getMimeType(filename);
			// grab the first entry, whatever it is
			row.set(AssetEntry.MIMETYPE, mimeType);
			// Rows skipped by the flv-player test above never get here, so 'default.entry' is the
			// first row that survives that filter.
			if (entryMap.isEmpty()) {
				entryMap.put("default.entry", row);
			}

			// When hybrid content is viewed as HTML, an html5 entry named multiscreen.html is
			// renamed to index.html before the row is stored and before its html5 mime type is
			// worked out.
			if ("multiscreen.html".equalsIgnoreCase(row.getString(AssetEntry.FILENAME_HTML5))
					&& SwfFileParser.isViewInHtml()
					&& (SwfFileParser.isIconCaptivateHybrid())) {
				row.set(AssetEntry.FILENAME_HTML5, "index.html");
			}
			// The html5 and swf mime types are set after this put; the map holds the same row
			// object, so those values are still seen through it.
			entryMap.put(mimeType, row);
			String filename_html5 = row.getString(AssetEntry.FILENAME_HTML5);
			String mimeType_html5 = ("") ;
			// A null or empty html5 filename leaves its mime type as the empty string; the swf
			// filename below follows the same rule.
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
		// Selects the asset of the given type at the sco's current version; the join to pps_scos
		// serves both the version match and the account_id column.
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
		// s.version = sa.version is tested against the source sco found by the subquery, so the
		// asset comes from the version the source currently uses.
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
		// Two nested lookups step from the given sco to its source and from there to that source's
		// source; a NULL at either step leaves sa.sco_id compared to NULL, so no row matches.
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
		// Asset type 3 at the highest version recorded for the sco, taken from getMaxVersion with
		// no asset-type limit, rather than at s.version.
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, "
				+ "s.account_id  FROM pps_assets a, pps_sco_assets sa, pps_scos s  WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? "
				+ "AND sa.asset_type = 3 AND s.sco_id = sa.sco_id  AND sa.version = ? ");

		ps.setId(1, sco);
		ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRow();
	}

	public static void updateScoAsset(Context ctx, Id sco, String type, long bytes, long files) throws Exception {
		// Updates the counts of the asset linked at the sco's current version with the given type;
		// the scalar subquery must return at most one row for SQL Server to run the UPDATE.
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
		// Defaults for the extra switches: no source-name or edit columns, and duration in
		// seconds.
		return getContents(ctx, sco, folderFilter, filter, counters, false, false, true);

	}

	// Lists the SCOs of a folder (or of the folders in folderFilter) with duration, optional
	// source and edit columns and a seminar flag. If the seconds variant fails, the minutes
	// variant is tried instead.
	public static Rows getContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName, boolean edited, boolean secondsFlag) throws Exception {
		// The two modes differ in the fallback datediff used when no duration is stored and in the
		// expression that reads the stored recording-duration value as a time of day and turns it
		// into a number.
		String datediffsql = null;
		String datepartsql = null;
		
		if (secondsFlag){
			// duration in seconds
			datediffsql = "select datediff(second, s.date_begin, s.date_end)";
			// Seconds: a stored value of 01:02:30 gives 3600 + 120 + 30 = 3750.
			datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value FROM pps_acl_fields WHERE ";
		} else{
			// duration in minutes
			datediffsql = "select datediff(minute, s.date_begin, s.date_end)";
			// Minutes: the same 01:02:30 gives 60 + 2 + 30/60, and the integer division drops the
			// seconds, so 62.
			datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60 + datepart(mi, convert(datetime, value)) + datepart(ss, convert(datetime, value))/60) as value FROM pps_acl_fields WHERE ";
			logger.debug("ScoDAL::getContents: using minutes flag " + datepartsql);
		}
		// The statement runs inside try so that a failure in the seconds form can fall back to the
		// minutes form in the catch.
		try{
			// The select is wrapped in derived table wrapper so that computed columns such as
			// duration, is_folder and is_seminar can be referred to by name in conditions after
			// 'WHERE 1=1'.
			Statement ps = ctx.prepareStatement(
					"SELECT * FROM (" 
					
					+ "SELECT " 
					
					+ "sco_id, source_sco_id, name, "
					+ "folder_id, description, type, "
					+ "icon, display_seq, url_path, "
					+ "date_begin, date_end, date_created, date_modified, "
					
					// recorded duration if stored, otherwise the difference between begin and end
					+ "cast(isnull((select top 1 ssn.* from(" + datepartsql 													
										+ "acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = "
										+ FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + " AND s.disabled IS NULL) ssn), ("+datediffsql+")" 
										+ " ) as bigint) as duration, "
					
					+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, ": "")
					+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, ": "")
					
					+ ((sourceName) ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, ": "")

					// maps the icon of the source SCO to a type name
					+ ((sourceName) ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
						+ " WHEN 1 THEN 'course' "
						+ "WHEN 4 THEN 'flv' "
						+ "WHEN 5 THEN 'swf' "
						+ "WHEN 6 THEN 'image' "
						+ "WHEN 7 THEN 'session' "
						+ "WHEN 8 THEN 'archive' "
						+ "WHEN 9 THEN 'attachment' "
						+ "WHEN 19 THEN 'virtual-classroom' "
						+ "WHEN 20 THEN 'transcript' "
						+ "WHEN 1000 THEN 'presentation' "
						+ "WHEN 1011 THEN 'meeting-template' "
						+ "WHEN 1020 THEN 'captivate' "
						+ "WHEN 1021 THEN 'authorware' "
						+ "WHEN 1022 THEN 'html' "
						+ "WHEN 1023 THEN 'producer' "
						+ "WHEN 1024 THEN 'mp3' "
						+ "WHEN 1025 THEN 'pdf' "
						+ "WHEN 1026 THEN 'pdf2swf' "
						+ "WHEN 1027 THEN 'f4v' "
						+ "WHEN 1028 THEN 'mp4' "
						+ "WHEN 1029 THEN 'scorm' "
						+ "WHEN 1030 THEN 'captivate-html5' "
						+ "WHEN 1031 THEN 'captivate-html5s' "
						+ "WHEN 1032 THEN 'presentation-html' "
						+ "WHEN 1033 THEN 'producer-html' "
						+ "WHEN 1035 THEN 'captivate-hybrid' "
						+ "WHEN 1036 THEN 'presentation-hybrid' "
						+ "WHEN 1037 THEN 'producer-hybrid' "
						+ "WHEN 1038 THEN 'pod-hybrid' "
						+ "WHEN 1039 THEN 'pod-html' "
						+ "WHEN 1040 THEN 'pod-swf' "
						+ "ELSE 'no-source-icon' END as source_sco_icon, " : "")

					+ "(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"					

					+ "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" 

					+ (counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "")

					// Determine whether an SCO is a seminar event
					+ " , CASE "
					+ "WHEN s.ICON = 3 AND s.TYPE = 3 AND EXISTS " 
					+ " ("
					+ "select b.sco_id " 
					+ " from pps_scos b WITH (NOLOCK) " 
					+ " where b.folder_id in (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
					+ "\t(select tree_id from pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' AND t.account_id=?) " 
					+ " ) and s.SCO_ID = b.sco_id"
					+ ") " 	
					+ " THEN 'true' ELSE 'false' " 
					+ " END AS is_seminar "
					
					+" FROM pps_scos s WHERE " + (((folderFilter != null) && (0 != folderFilter.length())) ?
					" folder_id IN (" + folderFilter + ") " :
					" folder_id = ? ")
					+ "AND disabled IS NULL" + ") wrapper" + " WHERE 1=1 "

				, filter);
			// Placeholders in text order: the account inside the is_seminar test comes first, then
			// folder_id = ? only when no folderFilter was given; folderFilter ids are written into
			// the text as is and not bound.
			int index = 0;			
			ps.setId(++index, ctx.getAccount()); // account of the seminar tree

			if( folderFilter == null || 0 == folderFilter.length() ) {
				ps.setId(++index, sco);
			}
			Rows rows = ps.getRows();
			rows.rowCount();

			return rows;
		}catch (Exception e){
			// Only the seconds form retries; the retry passes secondsFlag false and also false for
			// sourceName and edited, so those columns are absent from the fallback result, and an
			// error in the minutes form is rethrown.
			if (secondsFlag){
				logger.error("ScoDAL::GetContents:Using datediff with seconds option, getContents error:  " 
								+ e.getMessage() + " . Retry minutes option");
				return getContents(ctx, sco, folderFilter, filter, counters, false, false, false);		
			}else{
				throw e;
			}
		}
		
	}

	// Paged variant of the folder listing; the page is taken from the filter's start and rows.
	public static Rows getFolderContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName, boolean edited) throws Exception {
		// Numbers the listing with row_number over the filter's ORDER BY and returns one page, so
		// the filter is dereferenced and must not be null. Duration is the stored value or,
		// failing that, date_end minus date_begin formatted with style 108 as hh:mm:ss text; there
		// is no is_seminar column and no retry.
		Statement ps = ctx.prepareStatement(
			"WITH scos AS ( "
			+ "SELECT row_number() over ("+ filter.getOrderBySQL() + ") as row_id, * FROM ("
			+ "SELECT * FROM (" 
			
			+ "SELECT " 
			+ "sco_id, source_sco_id, name, "
			+ "folder_id, description, type, "
			+ "icon, display_seq, url_path, "
			+ "date_begin, date_end, date_created, date_modified, "
			
			+ "isnull((select top 1 ssn.* from(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = "
									+ FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + " AND s.disabled IS NULL) ssn)"+"," +"(select convert(varchar(10), (s.date_end - s.date_begin), 108))" + ") as duration, " 

			+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, ": "")
			+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, ": "")
			
			+ ((sourceName) ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, ": "")
			
			// maps the icon of the source SCO to a type name
			+ ((sourceName) ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
				+ " WHEN 1 THEN 'course' "
				+ "WHEN 4 THEN 'flv' "
				+ "WHEN 5 THEN 'swf' "
				+ "WHEN 6 THEN 'image' "
				+ "WHEN 7 THEN 'session' "
				+ "WHEN 8 THEN 'archive' "
				+ "WHEN 9 THEN 'attachment' "
				+ "WHEN 19 THEN 'virtual-classroom' "
				+ "WHEN 20 THEN 'transcript' "
				+ "WHEN 1000 THEN 'presentation' "
				+ "WHEN 1011 THEN 'meeting-template' "
				+ "WHEN 1020 THEN 'captivate' "
				+ "WHEN 1021 THEN 'authorware' "
				+ "WHEN 1022 THEN 'html' "
				+ "WHEN 1023 THEN 'producer' "
				+ "WHEN 1024 THEN 'mp3' "
				+ "WHEN 1025 THEN 'pdf' "
				+ "WHEN 1026 THEN 'pdf2swf' "
				+ "WHEN 1027 THEN 'f4v' "
				+ "WHEN 1028 THEN 'mp4' "
				+ "WHEN 1029 THEN 'scorm' "
				+ "WHEN 1030 THEN 'captivate-html5' "
				+ "WHEN 1031 THEN 'captivate-html5s' "
				+ "WHEN 1032 THEN 'presentation-html' "
				+ "WHEN 1033 THEN 'producer-html' "
				+ "WHEN 1035 THEN 'captivate-hybrid' "
				+ "WHEN 1036 THEN 'presentation-hybrid' "
				+ "WHEN 1037 THEN 'producer-hybrid' "
				+ "WHEN 1038 THEN 'pod-hybrid' "
				+ "WHEN 1039 THEN 'pod-html' "
				+ "WHEN 1040 THEN 'pod-swf' "
				+ "ELSE 'no-source-icon' END as source_sco_icon, " : "")

			+ "(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"					

			+ "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" 

			+ (counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "")
			
			+ " FROM pps_scos s WHERE " + (((folderFilter != null) && (0 != folderFilter.length())) ?
			" folder_id IN (" + folderFilter + ") " :
			" folder_id = ? ")

			+ "AND disabled IS NULL) wrapper" + " WHERE 1=1 ) wrapper2) " 
			+ "SELECT * FROM scos WHERE row_id BETWEEN ? AND ? ORDER BY row_id ASC"

			);

		// Page bounds are 1-based and inclusive: start 20 with rows 10 binds 21 and 30, so row_id
		// 21 to 30 come back in row_id order.
		int idx = 1;
		if( folderFilter == null || 0 == folderFilter.length() )
			ps.setId(idx++, sco);
		ps.setLong(idx++, filter.getStart()+1);
		ps.setLong(idx, filter.getStart()+filter.getRows());
		return ps.getRows();
	}

	public static Rows getSizes(Context ctx, Id account, Filter filter) throws Exception {
		/*
		 * Handling pagination only make sense if an order by has been specified
		 * Otherwise we end up with unpredictable results
		 */
		boolean usePaging = false;
		// usePaging needs both a non-empty ORDER BY from the filter and a page size other than
		// Filter.MAX_ROWS.
		if ((filter.getOrderBySQL() != null) && !(filter.getOrderBySQL().equals(""))
				&& (filter.getRows() != Filter.MAX_ROWS)) {	
			usePaging = true;
		}
		// Lists the account's enabled type-0 scos with the summed bytes of their assets, a
		// ref_count and the tree type. ref_count adds enabled scos whose source is this one to
		// distinct other enabled scos that share any of its assets. When paging, the bounds are
		// written into the text as numbers: start 40 and rows 20 give BETWEEN 41 AND 60.
		Statement ps = ctx.prepareStatement(
				(usePaging ? "WITH sizes AS ( SELECT row_number() over (" + filter.getOrderBySQL()
						+ ") as row_id, * FROM (" : "") + "SELECT s.sco_id, "

						+ "s.name, " + "s.type, " + "s.icon,"

						// byte_count
						+ "(SELECT SUM(a.byte_count) FROM pps_assets a " + "WHERE a.asset_id IN "
						+ " (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) AS byte_count,"

						// ref_count
						+ "(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id "
						+ "AND disabled is NULL)" + "+ (SELECT COUNT(DISTINCT sa.sco_id)"
						+ " FROM pps_sco_assets sa, pps_scos scos "
						+ "   WHERE sa.sco_id <> s.sco_id AND sa.sco_id = scos.sco_id and scos.disabled is NULL"
						+ " AND sa.asset_id IN "
						+ "    (SELECT asset_id FROM pps_sco_assets WHERE sco_id = s.sco_id)) as ref_count, "

						// tree_type
						+ "(SELECT t.type FROM pps_trees t, pps_acl_rollup ar WHERE ar.acl_id = s.sco_id "
						+ "    AND ar.parent_acl_id = t.tree_id) AS tree_type "

						+ " FROM pps_scos s" + " WHERE s.disabled IS NULL AND s.type = 0 "

						+ "AND s.account_id = ?" + (usePaging ? ") wrapper WHERE 1=1  "
						+ "{where_sql}  ) SELECT * FROM sizes WHERE row_id BETWEEN " + Integer.toString(filter.getStart() + 1)
						+ " AND " + Integer.toString(filter.getStart() + filter.getRows()) + " ORDER BY row_id ASC "
						: ""),
				filter);

		// Only the account is bound; with paging the bounds are literals in the text.
		ps.setId(1, account);
		if (usePaging) {
			// The filter start is set back to 0 once the page bounds have been written into the
			// SQL.
			filter.setStart(0);
		}
		return ps.getRows();
	}

	public static Rows getScoChildren(Context ctx, Id parent, boolean purge) throws Exception {
		// A parent that has the meeting type and meeting icon and sits under a seminar tree counts
		// as a seminar; its children then also include scos whose source is the parent. The parent
		// row is read first with NOLOCK, and a missing parent makes getRow throw.
		boolean isScoSeminar = false;
		// check parent sco
		Statement pSco = ctx.prepareStatement("SELECT * " + "FROM pps_scos WITH (NOLOCK) " + "WHERE sco_id = ?");
		pSco.setId(1, parent);
		Row pRow = pSco.getRow();
		if( pRow.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) &&
				pRow.getString(Sco.ICON).equals(Sco.ICON_MEETING) &&
				isSeminar(ctx, parent) ) {	
			isScoSeminar = true;
		}

		// TOP keeps the result two rows under ConfigProperty.dbMaxRows: with 1000 it reads at most
		// 998 rows. The parent itself is excluded, and purge also returns disabled children.
		Statement ps = ctx.prepareStatement("SELECT TOP " + (ConfigProperty.dbMaxRows - 2) + " " + new Sco().getSelectStar() + " FROM pps_scos " + "WHERE "
		+ "(folder_id = ?" + (isScoSeminar ? " OR source_sco_id = ?" : "") + ") " + "AND sco_id <> ? "
				+ (purge ? "" : "AND disabled IS NULL"));

		// Binding follows the text: folder, the optional source test, then the parent again for
		// sco_id <> ?.
		int ii = 0;
		ps.setId(++ii, parent);
		if( isScoSeminar )
			ps.setId(++ii, parent);
		ps.setId(++ii, parent);
		
		return ps.getRows();
	}

	private static Row getAdminUser(Context ctx, Id accountId) throws Exception {
		// Returns the earliest-created enabled principal of type 0 in the account, by
		// RecordCreated; the attendance reports use it as the owner of default templates that have
		// none.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 principal_id, name FROM pps_principals " +
				"WHERE account_id = ? AND type = 0 and DISABLED IS NULL ORDER BY RecordCreated ASC");
		ps.setId(1, accountId);
		return ps.getRow();
	}

	// looks up the principal with the same login in account -11
	public static Row getTrackingUser(Context ctx, Principal principal) throws Exception {
		// Matches on login alone inside account -11; the principal's own account does not take
		// part in the query.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 principal_id, " + "account_id, " + "name, " + "type, "
				+ "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled FROM pps_principals p WHERE p.account_id = -11 " + "AND p.login = ?");
		ps.setString(1, principal.getString(Principal.LOGIN));

		return ps.getRow();
	}

	public static Rows getPhysicalAssets(Context ctx, Id sco, boolean purge) throws Exception {
		// Distinct assets linked at the sco's current version. Without purge, assets with
		// byte_count 0 are left out unless the link is of the FCS meeting type, bound as parameter
		// 2; with purge every linked asset is returned.
		Statement ps = ctx.prepareStatement(

				"SELECT distinct sa.asset_id " + " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
						+ " WHERE sa.sco_id=?" + "   AND sa.sco_id = s.sco_id" + "   AND sa.version = s.version"
						+ "   AND sa.asset_id = a.asset_id " + (purge ? "" : "  AND (a.byte_count > 0 OR sa.asset_type=?) ")

		);

		ps.setId(1, sco);
		if (!purge) {
			ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		}
		return ps.getRows();
	}

	public static boolean hasReference(Context ctx, Id scoId, Id assetId, String type) throws Exception {
		// Builds a CASE WHEN EXISTS query asking whether some other enabled sco, at its current
		// version, links an asset with the same physical path as assetId. An asset whose path is
		// 'SESSION' fails the outer WHERE, so the query returns no row for it.
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(" CASE WHEN EXISTS(").append("  SELECT sa2.sco_id ")
				.append("  FROM pps_sco_assets sa2, pps_scos s2, pps_assets a2 ")
				.append("  WHERE sa2.asset_id = a2.asset_id " + "    AND sa2.sco_id = s2.sco_id ")
				.append("    AND sa2.version = s2.version ");
		// With scoId null, the other link is any link of a different asset id or, given a type,
		// any link that differs in asset id or in asset type; with scoId set, it is any link held
		// by a different sco.
		if (scoId == null) {
			if (type == null) {
				query.append("    AND a2.asset_id <> ? "); // referenced in other SCOs
			} else {
				query.append("    AND (a2.asset_id <> ? OR sa2.asset_type <> ?) "); // referenced in other SCOs
			}
		} else {
			query.append("    AND s2.sco_id <> ? ");
		}
		query.append("    AND a2.physical_path=a.physical_path" + "    AND s2.disabled IS NULL) ")
				.append(" THEN 1 ELSE 0 END AS has_ref " + " FROM pps_assets a " + " WHERE a.physical_path!='SESSION' "
						+ "AND a.asset_id=? ");

		Statement ps = ctx.prepareStatement(query.toString());

		// Binding mirrors the branches above: assetId and the optional type, or scoId, followed by
		// assetId for the outer a.asset_id test.
		int index = 0;
		if (scoId == null) {
			ps.setId(++index, assetId);
			if (type != null) {
				ps.setLong(++index, type);
			}
		} else {
			ps.setId(++index, scoId);
		}

		ps.setId(++index, assetId);

		Row row = ps.getRow();
		// has_ref is read under the hyphenated key 'has-ref', as other underscore columns are read
		// elsewhere in this file.
		return row.getBoolean("has-ref");
	}

	public static Rows getPrevAssets(Context ctx, Sco sco, boolean forceDelete) throws Exception {
		// Assets linked at versions older than the sco's current one and not flagged deleted;
		// without forceDelete assets with byte_count 0 are skipped. The Sco model object is bound
		// where an Id is expected.
		Statement ps = ctx.prepareStatement(

				"SELECT distinct sa.asset_id, sa.asset_type " + " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
						+ " WHERE sa.sco_id=?" + "   AND sa.sco_id = s.sco_id" + "   AND sa.version < s.version"
						+ "   AND sa.asset_id = a.asset_id" + "   AND ISNULL(sa.deleted,0) <> 1"
						+ (forceDelete ? "" : "  AND a.byte_count > 0 ")

		);
		ps.setId(1, sco);
		return ps.getRows();
	}

	public static void setDeleteScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		// Soft delete: sets deleted = 1 on every version's link between the sco and the asset, the
		// flag that getPrevAssets and getScoAssetsAllVersions skip.
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets " + "SET deleted = ? " + "WHERE sco_id = ? "
		+ " AND asset_id = ? ");
		ps.setLong(1, 1L); // true
		ps.setId(2, scoId);
		ps.setId(3, assetId);
		ps.executeUpdates();
	}
	
	public static Transcript getTranscriptBySco(Context ctx, Id sco, Id assetId, boolean useCurrent) throws Exception {
    	// Newest open transcript (date_closed null) of this sco for the context's session, from
    	// the current or the historical table. A null assetId must match transcripts without an
    	// asset, which needs IS NULL instead of a placeholder, so parameter 3 exists only for a
    	// non-null asset.
    	Statement ps = ctx.prepareStatement(
       		"SELECT TOP 1 " + ((useCurrent) ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
            + ((useCurrent) ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
       		+ "WHERE sco_id = ? AND session_id = ? "
            + ((assetId == null) ? "AND asset_id IS NULL " : "AND asset_id = ? ")
       		+ "AND date_closed IS NULL ORDER BY date_created DESC");
    	
   		ps.setId(1, sco);
   		ps.setId(2, ctx.getSession());
   		if (assetId != null)
   			ps.setId(3, assetId);

    	// The row is wrapped in a Transcript even when it was read from the current-transcript
    	// table with CurrentTranscript columns.
    	return new Transcript(ps.getRow());
    }
	
	public static Transcript getTranscriptByScoAndPrincipal(Context ctx, Id sco, Id principal, boolean useCurrent) throws Exception {
    	// Reads Transcript columns from either table and has no date_closed test, so the newest
    	// transcript is returned even when it is closed.
    	Statement ps = ctx.prepareStatement(
        	"SELECT TOP 1 " + new Transcript().getSelectStar() + " "
            + ((useCurrent) ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    		+ "WHERE sco_id = ? AND principal_id = ? "
        	+ "ORDER BY date_created DESC");
    	
    	ps.setId(1, sco);
    	ps.setId(2, principal);

    	return new Transcript(ps.getRow());
    }

	// Data access methods for scos: transcripts, resume data, and the principals
	// and notification recipients of a sco, building their SQL and binding parameters.
    public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws Exception
    {
        String stmt = null;
        // Review mode looks for the user's newest transcript in status C or P; otherwise the
        // session's newest in status N or Q. Parameter 2 switches between the user id and the
        // session id to match.
        if (scoReview)
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + ((useCurrent) ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                 + " WHERE t.sco_id = ? "
                 + "    AND t.principal_id = ? "
                 + "    AND t.status IN ('C', 'P') "
                 + " ORDER BY t.date_created desc ";
        }
        else
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + ((useCurrent) ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                 + " WHERE sco_id = ? "
                 + "    AND status IN ('N', 'Q') "
                 + "    AND session_id = ? "
                 + " ORDER BY date_created desc ";
        }

        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1, sco);
        ps.setId(2, (scoReview) ? ctx.getUser() : ctx.getSession());

        return new Transcript(ps.getRow());
    }


    public static Row getEvilCurriculumTranscriptFromSession(Context ctx, Id sco, boolean scoReview) throws Exception
    {
        // Same choice as getTranscriptFromSession, but always against pps_transcripts, with review
        // mode also accepting status 'I', and the raw Row is returned.
        String stmt = null;
        if (scoReview)
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + " FROM pps_transcripts t "
                 + " WHERE t.sco_id = ? "
                 + "    AND t.principal_id = ? "
                 + "    AND t.status IN ('C', 'P', 'I') "
                 + " ORDER BY t.date_created desc ";
        }
        else
        {
            stmt =
                "SELECT top 1 " + (new Transcript()).getSelectStar() + " "
                 + " FROM pps_transcripts "
                 + " WHERE sco_id = ? "
                 + "    AND status IN ('N', 'Q') "
                 + "    AND session_id = ? "
                 + " ORDER BY date_created desc ";
        }

        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1, sco);
        ps.setId(2, (scoReview) ? ctx.getUser() : ctx.getSession());

        return ps.getRow();
    }


    public static void copyResumeInfo(Context ctx, String ticket) throws Exception
    {
        // Needs a logged-in context; an anonymous call returns without reading or writing
        // anything.
        if (!ctx.isLoggedIn()) return;

        // Finds the two newest transcripts with the same sco and principal as the ticket's
        // transcript; the first row is treated as the current attempt and the second as the
        // previous one.
        Statement ps =
            ctx.prepareStatement(
                "SELECT top 2 t.transcript_id, t.status, t.score, t.max_score, t.time_aicc "
                 + " FROM pps_transcripts t, pps_transcripts t2 "
                 + " WHERE t2.ticket = ? "
                 + "    AND t.sco_id = t2.sco_id "
                 + "    AND t.principal_id = t2.principal_id "
                 + " ORDER BY t.date_created desc ");
        // Tickets are bound with setSensitiveString in every statement of this method.
        ps.setSensitiveString(1, ticket);
        try
        {
            Iterator<Row> iter = ps.getRows().iterator();
            // With fewer than two rows, next() throws NoSuchElementException, caught at the end of
            // the method, and nothing is copied.
            Row currentTranscript = iter.next();
            Row lastTranscript = iter.next();

            // Only a previous attempt in the incomplete status is resumed; any other status leaves
            // both transcripts as they are.
            if (Transcript.STATUS_INCOMPLETE.equals(lastTranscript.getString(Transcript.STATUS)))
            {
                // copy interaction data from last transcript to current transcript
                ps =
                    ctx.prepareStatement(
                        "INSERT INTO pps_transcript_details(transcript_id, interaction_id, score, response, date_created, date_modified)"
                         + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                         + "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
                         + "FROM pps_transcript_details t, pps_asset_interactions i "
                         + "WHERE "
                         + "    t.transcript_id = ? "
                         + "    AND t.interaction_id = i.interaction_id "
                         + "    AND (SELECT count(*) "
                         + "         FROM pps_transcripts t2, pps_transcript_details td "
                         + "         WHERE t2.ticket=? "
                         + "             AND t2.transcript_id = td.transcript_id "
                         + "             AND td.interaction_id = t.interaction_id) = 0 ");
                // Parameter 1 resolves the target transcript from the ticket, 2 is the previous
                // transcript, and 3 repeats the ticket for the check that the target has no detail
                // for that interaction yet, so a second run inserts nothing new.
                ps.setSensitiveString(1, ticket);
                ps.setId(2, lastTranscript.getId(Transcript.ID));
                ps.setSensitiveString(3, ticket);
                ps.executeUpdates();

                // copy state data from last transcript to current transcript
                ps =
                    ctx.prepareStatement(
                        "INSERT INTO pps_resume_data (transcript_id, interaction_id, response, date_created)"
                         + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                         + "    rd.interaction_id, rd.response, current_timestamp "
                         + "FROM pps_resume_data rd, pps_asset_interactions i "
                         + "WHERE "
                         + "    rd.transcript_id = ? "
                         + "    AND i.interaction_type = 12 "
                         + "    AND rd.interaction_id = i.interaction_id "
                         + "    AND (SELECT count(*) "
                         + "         FROM pps_transcripts t2, pps_resume_data rd1 "
                         + "         WHERE t2.ticket=? "
                         + "             AND t2.transcript_id = rd1.transcript_id "
                         + "             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                // Resume data is copied with the same not-already-present check, but only for
                // interactions of type 12.
                ps.setSensitiveString(1, ticket);
                ps.setId(2, lastTranscript.getId(Transcript.ID));
                ps.setSensitiveString(3, ticket);
                ps.executeUpdates();

                // save important state from the last transcript
                Transcript currentTrans = new Transcript(currentTranscript.getId(Transcript.ID));
                // Status, score, max score and AICC time move to the current transcript through
                // ctx.update on a Transcript that holds only these fields and the id.
                currentTrans.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
                currentTrans.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
                currentTrans.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
                currentTrans.set(Transcript.TIME_AICC, lastTranscript.getString(Transcript.TIME_AICC));
                ctx.update(currentTrans);

                // mark last transcript as resumed
                Transcript resumedTrans = new Transcript(lastTranscript.getId(Transcript.ID));
                // The previous attempt is then marked resumed, so a later call will not see it as
                // incomplete.
                resumedTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                ctx.update(resumedTrans);

                // repeat the same copy for the transcripts of the linked ticket
                try
                {
                    // The linked ticket is the same ticket with 'l-' in front; its transcripts go
                    // through the identical copy, and its own NoSuchElementException is caught
                    // here so a missing pair for the link does not reach the outer catch.
                    String linkTicket = "l-" + ticket;
                    ps =
                        ctx.prepareStatement(
                            "SELECT top 2 t.transcript_id, t.status, t.score, t.max_score, t.time_aicc "
                             + " FROM pps_transcripts t, pps_transcripts t2 "
                             + " WHERE t2.ticket = ? "
                             + "    AND t.sco_id = t2.sco_id "
                             + "    AND t.principal_id = t2.principal_id "
                             + " ORDER BY t.date_created desc ");

                    ps.setSensitiveString(1, linkTicket);
                    Iterator<Row> linkIter = ps.getRows().iterator();
                    Row currentLinkTranscript = linkIter.next();
                    Row lastLinkTranscript = linkIter.next();

                    if (Transcript.STATUS_INCOMPLETE.equals(lastLinkTranscript.getString(Transcript.STATUS)))
                    {
                        // copy interaction data from last transcript to current transcript
                        ps =
                            ctx.prepareStatement(
                                "INSERT INTO pps_transcript_details(transcript_id, interaction_id, score, response, date_created, date_modified)"
                                 + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                 + "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
                                 + "FROM pps_transcript_details t, pps_asset_interactions i "
                                 + "WHERE "
                                 + "    t.transcript_id = ? "
                                 + "    AND t.interaction_id = i.interaction_id "
                                 + "    AND (SELECT count(*) "
                                 + "         FROM pps_transcripts t2, pps_transcript_details td "
                                 + "         WHERE t2.ticket=? "
                                 + "             AND t2.transcript_id = td.transcript_id "
                                 + "             AND td.interaction_id = t.interaction_id) = 0 ");
                        ps.setSensitiveString(1, linkTicket);
                        ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
                        ps.setSensitiveString(3, linkTicket);
                        ps.executeUpdates();

                        // copy state data from last transcript to current transcript
                        ps =
                            ctx.prepareStatement(
                                "INSERT INTO pps_resume_data (transcript_id, interaction_id, response, date_created)"
                                 + "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                 + "    rd.interaction_id, rd.response, current_timestamp "
                                 + "FROM pps_resume_data rd, pps_asset_interactions i "
                                 + "WHERE "
                                 + "    rd.transcript_id = ? "
                                 + "    AND i.interaction_type = 12 "
                                 + "    AND rd.interaction_id = i.interaction_id "
                                 + "    AND (SELECT count(*) "
                                 + "         FROM pps_transcripts t2, pps_resume_data rd1 "
                                 + "         WHERE t2.ticket=? "
                                 + "             AND t2.transcript_id = rd1.transcript_id "
                                 + "             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                        ps.setSensitiveString(1, linkTicket);
                        ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
                        ps.setSensitiveString(3, linkTicket);
                        ps.executeUpdates();

                        // save important state from the last transcript
                        Transcript currentLinkTrans = new Transcript(currentLinkTranscript.getId(Transcript.ID));
                        currentLinkTrans.set(Transcript.STATUS, lastLinkTranscript.getString(Transcript.STATUS));
                        currentLinkTrans.set(Transcript.SCORE, lastLinkTranscript.getString(Transcript.SCORE));
                        currentLinkTrans.set(Transcript.MAX_SCORE, lastLinkTranscript.getString(Transcript.MAX_SCORE));
                        currentLinkTrans.set(Transcript.TIME_AICC, lastLinkTranscript.getString(Transcript.TIME_AICC));
                        ctx.update(currentLinkTrans);

                        // mark last transcript as resumed
                        Transcript resumedLinkTrans = new Transcript(lastLinkTranscript.getId(Transcript.ID));
                        resumedLinkTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                        ctx.update(resumedLinkTrans);
                    }
                }
                catch (NoSuchElementException e)
                {
                    // fewer than two transcripts for the linked ticket
                }
            }
        }
        catch (NoSuchElementException e)
        {
            // fewer than two transcripts for the ticket
        }
    }

    /**
     * Lists leaf, enabled principals in the sco's account that hold an ACL entry on the sco
     * through any group of their membership rollup, with their email. For event scos a row passes
     * only when the opt-out field is 'false' or missing, the permission is invited or denied, or
     * the entry is direct (g.depth = 0); other sco types pass through s.type <> ?.
     */
    @Deprecated
    public static Rows listPrincipals(
        final Context ctx,
        final Id sco,
        final String[] permissions,
        boolean excludeHiddenPrincipals,
        final String login)

    throws Exception
    {
        String questions = "";
        // One placeholder per permission: a three-element array gives '?,?,?'; a null array adds
        // no permission test.
        if (permissions != null)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                questions += (i == 0 ? "?" : ",?");
            }
        }
        String whereConditionLogin = login == null ? "" : " AND p.login=? ";
        Statement ps = ctx.prepareStatement(
            "SELECT distinct p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
             + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id")  + " "
             + "FROM pps_group_member_rollup g "
             + "JOIN pps_principals p ON g.principal_id = p.principal_id "
             + "JOIN pps_acl_entries AS a ON g.group_id = a.principal_id "
             + "JOIN pps_scos s ON s.sco_id = a.acl_id "
             + "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? "
             + "WHERE p.has_children = 0 AND p.disabled IS NULL "
             + whereConditionLogin
             + "AND a.acl_id = ? "
             + "AND p.account_id = s.account_id "
             + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
             + (excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "")
             + ((permissions == null) ? "" :
             "AND a.permission_id in (" + questions + ")"));

            // Binding follows text order: opt-out field id, optional login, sco, event type, the
            // string 'false', invited, denied, then each permission.
            int counter = 0;
            ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
            if (login != null)
            {
                ps.setString(++counter, login); //login
            }
            ps.setId(++counter, sco);
            ps.setLong(++counter, Sco.TYPE_EVENT);
            ps.setString(++counter, Boolean.FALSE.toString());
            ps.setLong(++counter, AclEntry.INVITED);
            ps.setLong(++counter, AclEntry.DENIED);

            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    ps.setLong(++counter, permissions[i]);
                }
            }

            Rows rows = ps.getRows();
            // setMaxRows raises this result's cap to fifty times ConfigProperty.dbMaxRows.
            rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
            return rows;
    }

    /**
     * Same query as the deprecated overload, shaped by resultType: COUNT returns one count column
     * named after the COUNT result type, EXISTS wraps the query in CASE WHEN EXISTS(...) and
     * returns a bit under the lower-cased EXISTS name, and LIST returns the principal columns with
     * email.
     */
    public static Rows listPrincipals(
            final Context ctx,
            final Id sco,
            final String[] permissions,
            boolean excludeHiddenPrincipals,
            final String login,
            DBRows.ResultType resultType)

        throws Exception
        {
            String questions = "";
            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    questions += (i == 0 ? "?" : ",?");
                }
            }
            String whereConditionLogin = login == null ? "" : " AND p.login=? ";
            StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");

            if (DBRows.ResultType.COUNT.equals(resultType))
            {
                sqlCommandTextBuilder.append("COUNT(p.principal_id) as '" + DBRows.ResultType.COUNT.toString() + "'");
            }
            else if (DBRows.ResultType.EXISTS.equals(resultType))
            {
                sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
            }
            else if (DBRows.ResultType.LIST.equals(resultType))
            {
                sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                        + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
            }

            sqlCommandTextBuilder.append(" ");
            sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
            sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
            sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a ON g.group_id = a.principal_id ");
            sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
            sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");
            sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
            sqlCommandTextBuilder.append(whereConditionLogin);
            sqlCommandTextBuilder.append("AND a.acl_id = ? ");
            sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
            sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
            sqlCommandTextBuilder.append(excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "");
            sqlCommandTextBuilder.append((permissions == null) ? "" : "AND a.permission_id in (" + questions + ")");

            // Closes the CASE WHEN EXISTS opened above; the closing text is written only in that
            // mode.
            if(DBRows.ResultType.EXISTS.equals(resultType))
            {
                sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END as '" + DBRows.ResultType.EXISTS.toString().toLowerCase() + "'");
            }

            Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());

                int counter = 0;
                ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
                if (login != null)
                {
                    ps.setString(++counter, login); //login
                }
                ps.setId(++counter, sco);
                ps.setLong(++counter, Sco.TYPE_EVENT);
                ps.setString(++counter, Boolean.FALSE.toString());
                ps.setLong(++counter, AclEntry.INVITED);
                ps.setLong(++counter, AclEntry.DENIED);

                if (permissions != null)
                {
                    for (int i = 0; i < permissions.length; i++)
                    {
                        ps.setLong(++counter, permissions[i]);
                    }
                }

                Rows rows = ps.getRows();
                rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
                return rows;
        }

    public static Rows listNotificationEmails(
            final Context ctx,
            Id accountId,
            final Id sco,
            Id sourceScoId,
            int listMode,
            String templateId,
            Row action)
        throws Exception
    {
        // listMode is a bit mask of these flags, and several may be set at once, as the FAILED
        // plus NOT_TAKEN branch below shows.
        final int LIST_ENROLLED = 1;
        final int LIST_TAKEN = 2;
        final int LIST_FAILED = 8;
        final int LIST_NOT_TAKEN = 16;
        final int LIST_SPECIFIC_ENROLLEES = 32;
        final int LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS = 64;

        if (listMode == -1)
        {
            if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP))
            {
                listMode = LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS;
            }
            else if (templateId.equals(Action.EVENT_THANK_YOU))
            {
                listMode = LIST_TAKEN;
            }
            else if (templateId.equals(Action.EVENT_REMINDER) || templateId.equals(Action.EVENT_UPDATE) || templateId.equals(Action.EVENT_INVITE))
            {
                listMode = LIST_ENROLLED;
            }
            else
            {
                return Rows.getRows(new ArrayList<Row>());
            }
        }

        // Specific enrollees are not resolved here; an empty Rows is returned.
        if (listMode == LIST_SPECIFIC_ENROLLEES)
        {
            return Rows.getRows(new ArrayList<Row>());
        }

        // Base query: leaf, enabled principals of the account holding one of five permissions on
        // the sco, with the same opt-out rule as listPrincipals; a table hint forces the acl
        // entries index.
        StringBuffer stringBuffer = new StringBuffer(
            "SELECT distinct p.login, p.principal_id, "
            + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id") + " "
            + "FROM pps_group_member_rollup g "
            + "JOIN pps_principals p ON g.principal_id = p.principal_id "
            + "JOIN pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON g.group_id = a.principal_id "
            + "JOIN pps_scos s ON s.sco_id = a.acl_id "
            + "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? "
            + "WHERE p.has_children = 0 AND p.disabled IS NULL "
            + "AND a.acl_id = ? "
            + "AND p.account_id = s.account_id "
            + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
            + "AND a.permission_id IN (?,?,?,?,?) "
            + "AND s.account_id = ? "
            );

        // Transcript conditions apply only when the ENROLLED bit is clear, and the first matching
        // branch wins. numExtra counts the sco placeholders each adds: mode 24 (FAILED plus
        // NOT_TAKEN) adds one, FAILED alone adds two, so both are filled with the same id below.
        int numExtra = 0;
        if ((listMode & LIST_ENROLLED) != LIST_ENROLLED)
        {
            if (((listMode & LIST_FAILED) == LIST_FAILED) &&
                ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN))
            {
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
            else if ((listMode & LIST_FAILED) == LIST_FAILED)
            {
                stringBuffer.append(
                     " AND p.principal_id IN "
                     + " (SELECT principal_id"
                     + "   FROM pps_transcripts t"
                     + "   WHERE t.sco_id = ? AND"
                     + "         t.status = 'F') "
                     + " AND p.principal_id NOT IN "
                     + " (SELECT principal_id"
                     + "   FROM pps_transcripts t"
                     + "   WHERE t.sco_id = ? AND"
                     + "         t.status IN ('P', 'C') AND"
                     + "         t.principal_id IS NOT NULL) ");
                numExtra = 2;
            }
            else if ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN)
            {
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
            else if ((listMode & LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS) == LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS)
            {
                stringBuffer.append(
                    " AND p.principal_id NOT IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C', 'I') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
            else if ((listMode & LIST_TAKEN) == LIST_TAKEN)
            {
                stringBuffer.append(
                    " AND p.principal_id IN "
                    + " (SELECT principal_id"
                    + "   FROM pps_transcripts t"
                    + "   WHERE t.sco_id = ? AND"
                    + "         t.status IN ('P', 'F', 'C') AND"
                    + "         t.principal_id IS NOT NULL) ");
                numExtra = 1;
            }
        }

        // Unless the action is being retried, principals already marked 'C' for this action are
        // skipped, which adds the action id as the last parameter.
        boolean isRetry = Action.STATUS_RETRY.equals(action.getString(Action.STATUS));
        if (!isRetry)
        {
            stringBuffer.append(
                 " AND p.principal_id NOT IN "
                 + " (SELECT principal_id"
                 + "   FROM pps_action_principal_status"
                 + "   WHERE action_id = ? AND status = 'C') ");
        }

        Statement ps = ctx.prepareStatement(stringBuffer.toString());

        // Eleven values precede the account: opt-out field, sco, event type, 'false', invited and
        // denied for the opt-out test, then the five permission ids of the IN list.
        int index = 0;
        ps.setLong(++index, FieldName.AF_EVENT_INVITATIONS_OPT_OUT); //opted_out_invitations
        ps.setId(++index, sco);
        ps.setLong(++index, Sco.TYPE_EVENT);
        ps.setString(++index, Boolean.FALSE.toString());
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.DENIED);
        ps.setLong(++index, AclEntry.VIEW);
        ps.setLong(++index, AclEntry.MINI_HOST);
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.HOST);
        ps.setLong(++index, AclEntry.EVIL_HOST);

        ps.setId(++index, accountId);

        for (int i = 0; i < numExtra; i++)
        {
            // Transcripts are checked against sourceScoId when one is given, otherwise against the
            // sco itself.
            ps.setId(++index, (sourceScoId == null) ? sco : sourceScoId);
        }

        if (!isRetry)
        {
            ps.setId(++index, action.getId(Action.ID));
        }

        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
        return rows;
    }
	
	public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, int group, 
			String[] permissions, String login, DBRows.ResultType resultType) throws Exception {
		// group -1 lists everyone through listPrincipals with hidden principals excluded; 1 keeps
		// principals who attended the sco's source and 2 those who did not.
		int SCO_TAKEN = 1;
		int SCO_NOT_TAKEN = 2;
		if (group == -1) {
			return listPrincipals(ctx, scoId, permissions, true, login, resultType);
		}

		// Null or empty permissions default to the view, mini-host, invited, host and evil-host
		// permissions.
		if (null == permissions || 0 == permissions.length){
			permissions = new String[] {AclEntry.VIEW, AclEntry.MINI_HOST, 
					AclEntry.INVITED , AclEntry.HOST, AclEntry.EVIL_HOST};
		}

		// n permissions give n - 1 copies of '?,' and a final '?': three give '?,?,?'.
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
		
		// Binding order: opt-out field, optional login, sco, event type, 'false', invited, denied,
		// then each permission; the transcript conditions add no placeholders.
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
		
		rows.setMaxRows(ConfigProperty.dbMaxRows * 50); // large number
		rows.rowCount(); // applies the max rows limitation to the rowcount
		
		return rows;
	}
	
	public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
		// A ticket containing 'c-' anywhere is looked up in pps_current_transcripts with
		// CurrentTranscript columns, any other in pps_transcripts; NOLOCK reads without waiting on
		// locks.
		boolean useCurrentTranscript = ticket.contains("c-");

		Statement ps = ctx.prepareStatement("SELECT " + (useCurrentTranscript ?  new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " +
				(useCurrentTranscript ?  " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") +
				" WHERE t.ticket = ?");
		ps.setSensitiveString(1, ticket);
		return ps.getRow();
	}
	
	public static boolean isTranscriptBySessionScoAndPrincipal(Context ctx, Id sessionId, Id scoId, Id principalId, boolean useCurrentTranscript) throws Exception {
	  // Existence test for a transcript that matches session, sco and principal together, in the
	  // table chosen by useCurrentTranscript.
	  String sqlSelectText =  "SELECT " + (useCurrentTranscript ?  new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " + 
  	  (useCurrentTranscript ?  " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") + 
  	  " WHERE t.session_id = ? AND t.sco_id = ? AND t.principal_id = ?";
	  String sqlText = SQLServerUtilityQueries.wrapWithExists(sqlSelectText);
	  Statement ps = ctx.prepareStatement(sqlText);
	  ps.setId(1, sessionId);
	  ps.setId(2, scoId);
	  ps.setId(3, principalId);
	  return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	/**
	 * get attendance details for specific enrolled user in active event
	 * @param ctx
	 * @param ticket
	 * @return resultSet
	 * @throws Exception
	 */
	public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws Exception {
		// Same table choice by 'c-' as getTranscriptByTicket, but always with Transcript columns
		// and an additional sco match.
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
		// The new link gets the next version after the SCO's highest.
		return createAsset(ctx, sco, type, asset, getMaxVersion(ctx, sco, null) + 1);
	}

	public static Asset createAsset(Context ctx, Id sco, String type, Asset asset, long version)
			throws Exception {
		// The asset must be stored first to have an id to reference.
		ctx.update(asset);
		ScoAsset scoAsset = new ScoAsset();
		scoAsset.set(ScoAsset.SCO_ID, sco);
		scoAsset.set(ScoAsset.ASSET_ID, asset);
		scoAsset.set(ScoAsset.TYPE, type);
		scoAsset.set(ScoAsset.VERSION, version);
		ctx.update(scoAsset);
		return asset;
	}

	public static void copyAssets(Context ctx, Sco src, Sco dest) throws Exception {
		// The destination gets a version one above its highest: with a max of 2 the copies land as
		// version 3. src's links at src's current version are copied in one INSERT ... SELECT, and
		// dest's version column is then moved to the new number so those copies become current.
		long newCopyVersion = getMaxVersion(ctx, dest.getId(Sco.ID), null) + 1;
		Statement ps = ctx.prepareStatement("INSERT INTO pps_sco_assets (asset_type, asset_id, sco_id, version) "
													+ "SELECT src.asset_type, src.asset_id, ?, CAST(? AS INT) "
													+ " FROM pps_sco_assets src, pps_scos s  "
														+ "WHERE src.sco_id = ?     AND src.sco_id = s.sco_id     AND src.version = s.version ");
		ps.setId(1, dest.getId(Sco.ID));
		ps.setLong(2,newCopyVersion);
		ps.setId(3, src.getId(Sco.ID));
		ps.executeUpdates();

		// A Sco built from the id alone carries only the new version to ctx.update.
		Sco updatedDestSco = new Sco(dest.getId(Sco.ID));
		updatedDestSco.set(Sco.VERSION, newCopyVersion);
		ctx.update(updatedDestSco);
	}
	
	public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink)
			throws Exception {
		Statement ps ;
		// Without checkForLink it looks for an enabled child of parent whose current-version asset
		// has this physical path; with it, for a child whose source sco's current-version asset
		// has it. The asset id is returned, and no match makes getRow throw.
		if(!checkForLink){
		ps = ctx.prepareStatement("SELECT TOP 1 a.asset_id FROM pps_scos s, pps_sco_assets sa, pps_assets a "
				+ "WHERE s.disabled IS NULL AND s.folder_id = ? AND sa.sco_id = s.sco_id AND sa.version = s.version "
						+ " AND a.asset_id = sa.asset_id AND a.physical_path = ? ");
		}else{
			ps = ctx.prepareStatement("SELECT TOP 1 a.* FROM pps_scos s,pps_scos ss, pps_sco_assets sa, pps_assets a "
					+ "WHERE s.disabled IS NULL AND s.folder_id =? AND ss.sco_id=s.source_sco_id AND sa.sco_id = s.source_sco_id AND sa.version = ss.version "
							+ "AND a.asset_id = sa.asset_id AND a.physical_path = ? ");
		}
		ps.setId(1, parent);
		ps.setString(2, path);
		return ps.getRow().getId(Asset.ID);
	}
	
	public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse)
			throws Exception {
		Statement ps ;
		// Not a course: sco must be a child of parent, and the id of its source is returned if
		// that source is enabled. Course: the enabled child of parent whose source is sco is
		// returned.
		if(!isScoCourse){
		ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id FROM pps_scos s "
				+ "WHERE s.disabled IS NULL AND s.sco_id = "
						+ "(select source_sco_id from pps_scos where folder_id=? and sco_id=?)");
		}else{
			ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id FROM pps_scos s "
					+ "WHERE s.disabled IS NULL AND s.folder_id = ? AND s.source_sco_id = ?");
		}
		ps.setId(1, parent);
		ps.setId(2, sco);
		return ps.getRow().getId(Sco.ID);
	}
	
	public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
		// The id is read only to force the row; StatusException.NoData means no such child and
		// becomes false, while a disabled child still counts.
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
		// True when an enabled sco with no source holds the asset at its current version and lies
		// under one of the account's trees of types 0, 1, 3, 8 or 12.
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
		
		// Every enabled descendant of sco through pps_acl_rollup with its depth, the type, name
		// and icon of its source sco C, the icon of C's own source, and a duration in minutes.
		Statement ps = ctx.prepareStatement(
		"select * from ( " + 
		"SELECT A.DEPTH, B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, B.ICON, B.LANG, B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.DISPLAY_SEQ, C.TYPE AS SOURCE_SCO_TYPE, C.NAME AS SEMINAR_NAME, C.ICON AS SOURCE_SCO_ICON, (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=C.SOURCE_SCO_ID) AS CONTENT_SOURCE_SCO_ICON, (select datediff(minute, B.date_begin, B.date_end)) AS duration" + 
		" FROM pps_acl_rollup A, PPS_SCOS B left outer join PPS_SCOS C on C.SCO_ID = B.SOURCE_SCO_ID " + 
		"WHERE A.PARENT_ACL_ID = ? " + 				
		"AND A.ACL_ID = B.SCO_ID " + 
		"AND B.DISABLED IS NULL ) wrapper where 1=1 " ,
		filter);
		ps.setId(1, sco);
		
		// Rows at depth 1 or less are pushed to the front, so they end up in reverse read order;
		// deeper rows go right after their parent folder, or at the end when the parent is not
		// placed yet. Reading F (depth 1), x in F (depth 2), then G (depth 1) gives [G, F, x].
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
					// getParentIdx returns dest.size() when the parent is absent, which selects
					// addLast below.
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
	
	/**
	 * For each enabled type-3 descendant, the inner query sums bit 8 of granted and denied
	 * permissions the user holds through the group rollup, grouped by ACL depth and group depth;
	 * row_number keeps the lowest ACL depth and, within it, the lowest group depth, and only scos
	 * whose kept group has GRANTED above zero are returned.
	 */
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
		// The mask 8 is bound twice, once for the granted test and once for the denied test.
		ps.setLong(3, 8L);
		ps.setLong(4, 8L);
		return ps.getRows();
	}

	/**
	 * Linear scan by database id: returns the position of the first row with the parent's id, or
	 * dest.size() when none matches.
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
		// The default keeps only type-15 links.
		return getScoLinks(ctx, sourceSco, true);
	}
	
	public static Rows getScoLinks(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
		return Rows.getRows(getScoLinksList(ctx, sourceSco, typeLinkOnly));
	}

	private static List<Row> getScoLinksList(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
		// Finds enabled scos whose source is sourceSco, with their folder. A link whose folder is
		// sourceSco itself is followed: its own links take its place in the result, while every
		// other link is returned as found; the recursion ends when no such in-folder link remains.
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
			if(row.getId("folder-id").getDatabaseId() == sourceSco.getDatabaseId()) { // link is in the same folder so check for chained links
				linkedScos.addAll(getScoLinksList(ctx, row.getId(Sco.ID), typeLinkOnly)); 
			} else { // dest found
				linkedScos.add(row);
			}
		}
		return linkedScos;
	}
	
	public static Row getScoAndLinkInfo(Context ctx, Id sco) throws Exception {
		// LINK_COUNT counts enabled scos whose source is this sco; a disabled sco gives no row.
		Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.SOURCE_SCO_ID, A.NAME, A.TYPE, A.ICON, (SELECT COUNT(*) FROM PPS_SCOS WHERE SOURCE_SCO_ID=A.SCO_ID AND DISABLED IS NULL) AS LINK_COUNT FROM PPS_SCOS A WHERE A.SCO_ID = ? AND A.DISABLED IS NULL");
		ps.setId(1, sco);
		return ps.getRow();
	}

	/**
	 * Static data-access methods for SCOs, their assets, asset interactions,
	 * responses, ACL fields, principals, transcripts and trees.
	 */

	/**
	 * Check if there is an event matching the source SCO's name and folder.
	 */
	public static boolean isDuplicateName(Context ctx, Sco src)
			throws Exception {

		// A same-named sco in the folder counts when it is enabled or, even if disabled, when it
		// has the event type.
		String sql = "SELECT sco_id "
				+ "FROM pps_scos "
				+ "WHERE "
				+ "name = ? "
				+ "    AND (TYPE = ? OR DISABLED IS NULL) "
				+ "    AND folder_id = ? ";

		Statement ps = ctx
				.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));

		ps.setString(1, src.getString(Sco.NAME));
		ps.setLong(2, Sco.TYPE_EVENT);
		ps.setId(3, src.getId(Sco.FOLDER_ID));

		return ps.getRow().getBoolean(
				DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static long getMaxAssetDisplaySequence(Context ctx, Id assetId)
			throws Exception {

		// ISNULL makes an asset with no interactions return 0 instead of NULL.
		Statement ps = ctx
				.prepareStatement("SELECT "
						+ "  ISNULL(max(display_seq),0) as max_display_seq "
						+ "FROM pps_asset_interactions WITH (NOLOCK) "
						+ "WHERE asset_id = ? ");

		ps.setId(1, assetId);

		return ps.getRow().getLong("max-display-seq");
	}

	public static Id getAccount(Context ctx, Id sco) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT account_id FROM pps_scos WHERE sco_id = ?");

		ps.setId(1, sco);

		return ps.getRow().getId("account-id");
	}

	public static String getAssetAccount(Context ctx, Id asset)
			throws Exception {

		// An asset can be linked to several scos; the account of the lowest sco id linking it is
		// returned.
		Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos "
				+ " WHERE sco_id = "
				+ "(SELECT MIN(sco_id) FROM pps_sco_assets WHERE asset_id = ?)");

		ps.setId(1, asset);

		return ps.getRow().getString("account-id");
	}

	public static Rows getAssetInteractions(Context ctx, Id assetId,  Filter filter)
			throws Exception
	{
		
		// 0 means no TOP limit.
		return getAssetInteractions(ctx, assetId, filter, 0);
	}
	
	public static boolean hasAssetInteractions(Context ctx, Id assetId)
			throws Exception
	{
		// TOP 1 is enough to tell whether any interaction exists.
		return getAssetInteractions(ctx, assetId, null, 1).rowCount() > 0;
	}
	
	private static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter,
			int topRows)
			throws Exception
	{
		// TOP n is written only for a positive topRows.
		Statement ps = ctx.prepareStatement("SELECT "
				+ (topRows > 0 ? String.format("TOP %d ", topRows) : "")
				+ new AssetInteraction().getSelectStar()
				+ " FROM pps_asset_interactions WHERE asset_id = ? " , filter);

		ps.setId(1, assetId);

		return ps.getRows();
	}

	public static Rows getAssetResponses(Context ctx, Id assetId, Filter filter)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetResponse().getSelectStar()
						+ " FROM     pps_asset_responses r "
						+ "WHERE interaction_id IN         (SELECT interaction_id "
						+ "         FROM pps_asset_interactions         "
						+ " WHERE asset_id = ?) ",
						filter);

		ps.setId(1, assetId);

		return ps.getRows();
	}

	public static Row getAssetInteraction(Context ctx, Id assetId, String name,
			String type) throws Exception {

		// Tries name and interaction type first; if nothing matches, StatusException.NoData
		// triggers a second lookup by name alone, whose own NoData is not caught.
		try {
			Statement ps = ctx
					.prepareStatement("SELECT "
							+ new AssetInteraction().getSelectStar()
							+ " FROM pps_asset_interactions WHERE asset_id = ? "
							+ "    AND name = ? "
							+ "    AND interaction_type = ? ");

			ps.setId(1, assetId);
			ps.setString(2, name);
			ps.setLong(3, type);

			return ps.getRow();

		} catch (StatusException.NoData e) {
			// fall back to a lookup by name alone
			Statement ps = ctx
					.prepareStatement("SELECT "
							+ new AssetInteraction().getSelectStar()
							+ " FROM pps_asset_interactions WHERE asset_id = ? "
							+ "    AND name = ? ");

			ps.setId(1, assetId);
			ps.setString(2, name);

			return ps.getRow();
		}
	}

	public static Row getAssetInteraction(Context ctx, Id assetId,
			Id interactionId) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetInteraction().getSelectStar()
						+ " FROM pps_asset_interactions WHERE asset_id = ? "
						+ "    AND interaction_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, interactionId);

		return ps.getRow();
	}

	public static Row getAssetInteraction(Context ctx, Id interactionId,
			boolean localize) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetInteraction().getSelectStar()
						+ " FROM pps_asset_interactions WHERE interaction_id = ? ");
		ps.setId(1, interactionId);
		// localize chooses between the localized getRow and reading through getUnlocalizedRows.
		if (localize) {
			return ps.getRow();
		} else {
			return ps.getUnlocalizedRows().getRow();
		}
	}

	public static Rows getAssetInteractions(Context ctx, Id assetId)
			throws Exception {

		// Unlike the filtered overload, this one selects all columns and orders by display
		// sequence.
		Statement assetInteraction = ctx
				.prepareStatement("SELECT * FROM PPS_ASSET_INTERACTIONS WHERE ASSET_ID = ? ORDER BY DISPLAY_SEQ");
		assetInteraction.setId(1, assetId);
		return assetInteraction.getRows();
	}

	public static boolean reachedMaxRetries(Context ctx, Row sco)
			throws Exception {

		// No limit set means the limit is never reached.
		if (sco.isNull(Sco.MAX_RETRIES))
			return false;

		Statement ps = ctx
				.prepareStatement("SELECT count(*) as total "
						+ "FROM pps_transcripts t "
						+ "WHERE t.sco_id = ? "
						+ "    AND t.principal_id = ? "
						+ "    AND t.status IN ('C', 'P', 'F') ");

		ps.setId(1, sco.getId(Sco.ID));
		ps.setId(2, ctx.getUser());

		// Counts the user's transcripts in status C, P or F; with MAX_RETRIES 3 the third such
		// attempt makes this true.
		return ps.getRow().getLong("total") >= sco
				.getLong(Sco.MAX_RETRIES);
	}

	/**
	 * Set display sequence for a Sco.
	 */
	public static void updateDisplaySeq(Context ctx, Id sco) throws Exception {

		// Renumbers the interactions of the sco's current-version assets: each gets one plus the
		// number of interactions in the same asset, not of the three excluded types, with a lower
		// display_seq. For 2 (normal), 5 (slide view) and 9 (normal) the results are 1, 2 and 2,
		// since the slide view is not counted for the one after it.
		Statement ps = ctx
				.prepareStatement("UPDATE pps_asset_interactions SET "
						+ "display_seq =     (SELECT count(*)      FROM pps_asset_interactions a      "
						+ "WHERE a.asset_id = pps_asset_interactions.asset_id         "
						+ "AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT))          "
						+ "AND a.display_seq < pps_asset_interactions.display_seq)" + "+1 "
						+ "WHERE interaction_id IN     (SELECT i.interaction_id     "
						+ "FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s      "
						+ "WHERE i.asset_id = a.asset_id          "
						+ "AND a.sco_id = ? "
						+ "        AND a.sco_id = s.sco_id          "
						+ "AND a.version = s.version)   ");

		ps.setLong(1, AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(2, AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(3, AssetInteraction.TYPE_CORE);
		ps.setId(4, sco);

		ps.executeUpdates();
	}

	public static void deleteAssetInteractionBySource(Context ctx, Id assetId,
			Id sourceInteractionId) throws Exception {

		Statement ps = ctx
				.prepareStatement("DELETE FROM pps_asset_interactions WHERE asset_id = ? "
						+ "    AND source_interaction_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, sourceInteractionId);

		ps.executeUpdate();
	}

	public static boolean hasInteractionSource(Context ctx, Id assetId,
			Id sourceInteractionId) throws Exception {

		String sql = "SELECT asset_id FROM pps_asset_interactions WHERE asset_id = ? AND source_interaction_id = ? ";

		Statement ps = ctx
				.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));

		ps.setId(1, assetId);
		ps.setId(2, sourceInteractionId);

		return ps.getRow().getBoolean(
				DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static void deleteAssetResponses(Context ctx, Id interactionId,
			long maxDisplaySeq) throws Exception {

		// Responses up to maxDisplaySeq stay and higher ones go: with 3, responses at 4 and above
		// are deleted.
		Statement ps = ctx
				.prepareStatement("DELETE FROM pps_asset_responses WHERE interaction_id = ? "
						+ "    AND display_seq > ? ");

		ps.setId(1, interactionId);
		ps.setLong(2, maxDisplaySeq);

		ps.executeUpdates();
	}

	public static void duplicateAssetResponses(Context ctx, Id srcId,
			String destId) throws Exception {

		// Copies every response of srcId under destId, keeping response, description and display
		// sequence; the INSERT lists no target columns, so it depends on the table's column order.
		Statement ps = ctx
				.prepareStatement("INSERT INTO PPS_ASSET_RESPONSES "
						+ " SELECT ?"
						+ "  AS INTERACTION_ID, RESPONSE, DESCRIPTION, DISPLAY_SEQ "
						+ "FROM PPS_ASSET_RESPONSES  "
						+ " WHERE INTERACTION_ID = ? ");

		ps.setLong(1, destId);
		ps.setId(2, srcId);
		ps.executeUpdates();
	}

	public static long getMaxVersion(Context ctx, Id sco, String assetType)
			throws Exception {

		// max over no rows is NULL, mapped to 0, so a sco without links gets 0 and createAsset
		// then writes version 1; assetType narrows the max to one link type.
		Statement ps = ctx
				.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? "
						+ (assetType == null ? "" : "AND ASSET_TYPE = ?"));

		ps.setId(1, sco);
		if (assetType != null) {
			ps.setLong(2, assetType);
		}

		Row row = ps.getRow();
		return row.isNull(ScoAsset.VERSION) ? 0 : row
				.getLong(ScoAsset.VERSION);
	}

	// Get the enabled Sco with the given URL path in the given account
	public static Row getScoByAccountAndURL(Context ctx, String account,
			String url) throws Exception {

		// Both values are bound as strings, the account included.
		Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar()
				+ " FROM pps_scos WHERE url_path = ? "
				+ "    AND disabled IS NULL "
				+ "    AND account_id = ? ");

		ps.setString(1, url);
		ps.setString(2, account);

		return ps.getRow();
	}

	public static Row getScoOwnerInfo(Context ctx, Id sco) throws Exception {
		
		// Joins the sco's ACL owner to pps_principals and adds the owner's field-1 value under the
		// alias email.
		Statement ps = ctx.prepareStatement("SELECT " + new Principal().getSelectStar() + ", "
				+ " (SELECT value FROM pps_acl_fields WHERE " + "field_id=1"
				+ " AND acl_id=p.principal_id) AS email"
				+ " FROM pps_acls a, pps_principals p"
				+ " WHERE a.acl_id=?    "
				+ " AND a.owner_principal_id = p.principal_id ");

		ps.setId(1, sco);
		return ps.getRow();
	}

	public static String getScoOwnerEmail(Context ctx, Id sco)
			throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT af.value AS email "
						+ "FROM pps_acls a, pps_acl_fields af "
						+ "WHERE a.acl_id = ? "
						+ "AND field_id = 1"
						+ " AND af.acl_id = a.owner_principal_id ");

		ps.setId(1, sco);
		return ps.getRow().getString(FieldName.AF_EMAIL);
	}
	
	public static Row getScoByDomainAndURL(Context ctx, String url)
			throws Exception {
		
		// The account is found from the request host matched to an enabled account's domain_name,
		// so the same url path resolves differently per host.
		Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar()
				+ " FROM pps_scos s "
				+ "WHERE s.url_path = ? "
				+ "    AND s.disabled IS NULL "
				+ "    AND s.account_id IN "
				+ "      (SELECT account_id "
				+ "       FROM pps_accounts "
				+ "       WHERE domain_name = ? "
				+ "            AND disabled IS NULL)");

		ps.setString(1, url);
		ps.setString(2, ctx.getHost());

		return ps.getRow();
	}

	// Is this SCO training content?
	public static boolean isTraining(Context ctx, Row sco) throws Exception {

		// Course, curriculum and virtual classroom icons are training outright; links and folders
		// count when their tree is a user-course, shared-templates or course tree; everything else
		// is not training.
		String icon = sco.getString(Sco.ICON);
		String type = sco.getString(Sco.TYPE);

		if (Sco.ICON_COURSE.equals(icon)
				|| Sco.ICON_CURRICULUM.equals(icon)
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(icon)) {
			return true;
		}

		// If the icon is not one of the 3 core training icons, check
		// whether a link or folder is in a training tree.
		if ((Sco.TYPE_LINK.equals(type) || Sco.TYPE_FOLDER
				.equals(type)) == false) {
			return false;
		}
		
		// The rollup join returns the tree above the sco; NoData from getRow is not caught here.
		Statement ps = ctx
				.prepareStatement("SELECT t.tree_id, t.type FROM pps_trees t, pps_acl_rollup r "
						+ "WHERE t.tree_id = r.parent_acl_id "
						+ "    AND r.acl_id = ? ");
		ps.setId(1, sco.getId(Sco.ID));
		String treeType = ps.getRow().getString(Tree.TYPE);

		return Tree.TYPE_USER_COURSE.equals(treeType)
				|| Tree.TYPE_SHARED_TEMPLATES.equals(treeType)
				|| Tree.TYPE_COURSE.equals(treeType);
	}

	/*
	 * Checks if the source content can be trained or not Source content of
	 * on-demand should be course
	 */
	public static boolean isSourceIconEligibleForTraining(Context ctx,
			Row scoInfo, String icon, String type) throws StatusException,
			StatusException.Invalid, Exception {

		// True only for a sco with the event icon and event type whose source has a course,
		// curriculum or virtual classroom icon; no source id, or a source that no longer exists,
		// gives false.
		boolean isTypeEventOnDemandTraining = false;

		Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
		// A Sco built from a null source id carries no id, which skips the lookup.
		if (sourceSco.getId(Sco.ID) != null)
		{
			try {
				// Find out the source content of the on-demand event
				Row sourceScoRow = ctx.fetch(sourceSco);
				String sourceIcon = sourceScoRow.getString(Sco.ICON);
				
				isTypeEventOnDemandTraining = Sco.ICON_EVENT.equals(icon)
						&& Sco.TYPE_EVENT.equals(type)
						&& isIconEligibleForTraining(sourceIcon);
			} catch (StatusException.NoData data) {
				// isTypeEventOnDemandTraining stays false
			}
		}
		return isTypeEventOnDemandTraining;
	}

	/*
	 * Checks if the source content is eligible for training
	 */
	private static boolean isIconEligibleForTraining(String icon) {
		return Sco.ICON_COURSE.equals(icon)
				|| Sco.ICON_CURRICULUM.equals(icon)
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(icon);
	}

	public static boolean isVirtualClassroomCourse(Context ctx, Id scoId)
			throws Exception {

		try {

			// Looks at the folder of a type-15, icon-1 sco and reports whether that folder has the
			// virtual classroom icon; any other sco gives no row and so false.
			Statement ps = ctx
					.prepareStatement("SELECT PARENT.ICON FROM PPS_SCOS PARENT, PPS_SCOS CHILD "
							+ "WHERE PARENT.SCO_ID = CHILD.FOLDER_ID "
							+ " AND CHILD.TYPE=15"
							+ " AND CHILD.ICON=1"
							+ " " + " AND CHILD.SCO_ID= ? ");

			ps.setId(1, scoId);
			String parentIcon = ps.getRow().getString(Sco.ICON);
			return Sco.ICON_VIRTUAL_CLASSROOM.equals(parentIcon);
		} catch (StatusException.NoData e) {
			return false;
		}
	}

	public static String getPasscodeValue(Context ctx, Id scoId)
			throws Exception {
		// The field id is parsed from the FieldName constant and written into the SQL text; a
		// missing row or a null value gives null.
		long field_id = Row.parseLong(FieldName.AF_MEETING_PASSCODE,
				"field-id");
		try {
			Statement ps = ctx
					.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID="
							+ field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			if (row.isNull("value"))
				return null;
			return row.getString("value");
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	public static String getScoConnectVersion(Context ctx, Id scoId)
			throws Exception {
		// Same lookup for the version field; a missing row or a null value gives the default "7".
		long field_id = Row.parseLong(FieldName.AF_CONNECT_VERSION,
				"field-id");
		try {
			Statement ps = ctx
					.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID="
							+ field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			if (row.isNull("value"))
				return "7";
			return row.getString("value");
		} catch (StatusException.NoData e) {
			return "7";
		}
	}

	public static void invalidateConflictingTrans(Context ctx, Row tr)
			throws Exception {

		// Needs a logged-in user; for an anonymous context nothing changes.
		if (!ctx.isLoggedIn())
			return;

		// First every other in-progress ('I') transcript of this user on the sco is set to 'R';
		// the sco id is read from tr with the Sco.ID key.
		Statement ps = ctx
				.prepareStatement("UPDATE pps_transcripts SET status = 'R' WHERE sco_id = ? "
						+ "    AND principal_id = ? "
						+ "    AND transcript_id <> ? "
						+ "    AND status = 'I' ");

		ps.setId(1, tr.getId(Sco.ID));
		ps.setId(2, ctx.getUser());
		ps.setId(3, tr.getId(Transcript.ID));

		ps.executeUpdates();

		// Invalidate 'F', 'N' and 'Q' records created after this transcript.

		ps = ctx.prepareStatement("UPDATE pps_transcripts SET status = 'R' WHERE sco_id = ? "
				+ "    AND principal_id = ? "
				+ "    AND date_created > "
				+ "         (SELECT date_created FROM pps_transcripts WHERE transcript_id=?) "
				+ "    AND status IN ('F', 'N', 'Q') ");

		ps.setId(1, tr.getId(Sco.ID));
		ps.setId(2, ctx.getUser());
		ps.setId(3, tr.getId(Transcript.ID));

		ps.executeUpdates();
	}

	public static long getNotificationCount(Context ctx, Id sco,
			String templateId, String permissionId, Filter filter)
			throws Exception {

		// Counts distinct leaf principals holding the permission on the sco who have no status C,
		// O or E on any action with this template aimed at the sco.
		Statement ps = ctx
				.prepareStatement("SELECT count(distinct p.principal_id) AS total FROM pps_group_member_rollup gr, "
						+ "    pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
						+ "WHERE e.acl_id = ? "
						+ "    AND e.permission_id = ? "
						+ "    AND e.principal_id = gr.group_id "
						+ "    AND gr.principal_id = p.principal_id "
						+ "    AND p.has_children=0 "
						+ "    AND p.principal_id NOT IN "
						+ "    (SELECT principal_id "
						+ "     FROM pps_action_principal_status ps, pps_actions a "
						+ "     WHERE ps.action_id = a.action_id "
						+ "         AND a.target_acl_id = ? "
						+ "         AND a.template_id = ? "
						+ "         AND (ps.status='C' OR ps.status='O' OR ps.status='E') "
						+ "\t  ) ", filter);

		ps.setId(1, sco);
		ps.setLong(2, permissionId);
		ps.setId(3, sco);
		ps.setLong(4, templateId);

		return ps.getRow().getLong("total");
	}

	public static Rows getScoPrincipalImportCSV(Context ctx, Id sco,
			Filter filter) throws Exception {

		// First name is field 2 or, when missing, the principal's name; last name is field 3 or
		// the empty string; only leaf, enabled principals in the sco's account are listed.
		Statement ps = ctx
				.prepareStatement("SELECT     "
						+ "CASE WHEN acl1.value is NULL THEN acl1.name ELSE acl1.value END AS first_name, "
						+ "    CASE WHEN acl2.value is NULL THEN '' ELSE acl2.value END AS last_name, "
						+ "    acl1.login "
						+ "FROM (SELECT * FROM "
						+ "        (SELECT DISTINCT p.name, p.login, p.principal_id "
						+ "          FROM pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r, pps_scos s "
						+ "         WHERE e.acl_id = ? "
						+ "         AND e.principal_id = r.group_id "
						+ "          AND r.principal_id = p.principal_id "
						+ "          AND p.disabled IS NULL "
						+ "          AND p.has_children = 0 "
						+ "         AND e.acl_id = s.sco_id "
						+ "         AND p.account_id=s.account_id ) x "
						+ "     LEFT OUTER JOIN pps_acl_fields acl1 "
						+ "     ON acl1.ACL_ID = x.PRINCIPAL_ID "
						+ "     AND acl1.FIELD_ID = 2) acl1 "
						+ "     LEFT OUTER JOIN pps_acl_fields acl2 "
						+ "     ON acl2.ACL_ID = acl1.ACL_ID "
						+ "     AND acl2.FIELD_ID = 3 ", filter);

		ps.setId(1, sco);

		return ps.getRows();
	}

	public static Row getTreeByType(Context ctx, String type, Id account)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT " + new Tree().getSelectStar() + " FROM pps_trees WHERE account_id = ? "
						+ "AND type = ? ");

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static String getOwnerName(Context ctx, Id sco) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT p.name FROM pps_principals "
						+ "p, pps_acls a WHERE a.acl_id=? "
						+ "AND a.owner_principal_id = p.principal_id ");

		ps.setId(1, sco);

		return ps.getRow().getString(Principal.NAME);
	}

	/**
	 * Static data access methods for SCOs: survey checks, purging SCO and asset records,
	 * lookups of SCOs, transcripts and email templates.
	 */

	/**
	 * Puts the SCO's access key into the mapping when the SCO has survey questions
	 * that were not yet answered in the current session.
	 */
	public static void checkSurvey(Context ctx, Row sco, Row mapping) throws Exception
	{
        // For meetings, holders of host or presenter permission return at once; checkPermissions
        // signals a missing permission by throwing NoAccess, so host is tried first and presenter
        // second.
        Id scoId = sco.getId(Sco.ID);
        if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)))
        {
        	try {
        		ctx.checkPermissions(Context.Perm.HOST, scoId);
        		return; //No further checks required for holders of this permission.
        	}
        	catch (StatusException.NoAccess ex){
        		//Otherwise check for the second permission
        		try {
        			ctx.checkPermissions(Context.Perm.PRESENTER, scoId);
        			return;//No further checks required for holders of this permission.
        		}
        		catch (StatusException.NoAccess ex2){}
        	}
        }        	
		
		// num_questions counts interactions of types 1 to 4 named with a '0.' prefix in the
		// current-version assets; answered_survey counts details recorded for this sco in the
		// current session.
		Statement ps = ctx.prepareStatement(""
			+"SELECT "
			+"   (SELECT count(a.interaction_id)  "
			+"    FROM pps_asset_interactions a, pps_sco_assets sa, pps_scos s "
			+"    WHERE s.sco_id = ? "
			+"       AND s.sco_id = sa.sco_id "
			+"       AND s.version = sa.version "
			+"       AND sa.asset_id = a.asset_id "
			+"       AND a.interaction_type IN (1,2,3,4) "
			+"       AND a.name like '0.%') as num_questions, "
			+"   (SELECT count(td.interaction_id)  "  
			+"    FROM pps_transcript_details td, pps_transcripts t "
			+"    WHERE t.sco_id = ? "
			+"       AND t.session_id = ? "
			+"       AND t.transcript_id = td.transcript_id) as answered_survey "
		);
		
		ps.setId(1, scoId);
		ps.setId(2, scoId);
		ps.setId(3, ctx.getSession());

		Row row = ps.getRow();
		// No unexpired access key leaves the mapping unchanged.
		if (row.getLong("num-questions") > 0 && row.getLong("answered-survey") == 0){

			ps = ctx.prepareStatement(""
				+"SELECT TOP 1 access_key "
				+"FROM pps_access_keys "
				+"WHERE acl_id = ? "
				+"    AND date_expired IS NULL ");
			ps.setId(1, scoId);
			try {
				mapping.set(AccessKey.ACCESS_KEY, ps.getRow().getString(AccessKey.ACCESS_KEY));
			}catch (StatusException.NoData ex){}
		}
	}
	
	public static void purgeScoAsset(Context ctx, Id assetId) throws Exception
	{
		Statement ps = null;

		// Deletes in dependency order: rows tied to the asset's transcripts first, then resume
		// data of its interactions, then the transcripts, current transcripts, responses,
		// interactions, entries, annotations, hosts, links, and finally the asset row.
		ps = ctx.prepareStatement(""
			+"DELETE tt FROM pps_telephony_tokens tt "
			+"   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id "
			+"   WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE auqr FROM pps_asset_user_question_responses auqr "
			+"   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE auq FROM pps_asset_user_questions auq "
			+"   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE rd FROM pps_resume_data rd "
			+"   JOIN pps_asset_interactions ai ON rd.interaction_id=ai.interaction_id"
			+" WHERE ai.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE td FROM pps_transcript_details td "
			+"   JOIN pps_transcripts t ON td.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE udc FROM pps_user_download_content udc "
			+"   JOIN pps_transcripts t ON udc.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE cst FROM pps_cloud_stor_request cst "
			+"   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		// Transcripts go only after every table joined to them above has been cleared.
		ps = ctx.prepareStatement(""
			+"DELETE t FROM pps_transcripts t"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
			+"    (SELECT transcript_id FROM pps_current_transcripts WHERE asset_id=?) ");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_current_transcripts WHERE asset_id=? ");
		ps.setId(1, assetId);
		ps.executeUpdates();

		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_responses WHERE interaction_id in (SELECT interaction_id FROM pps_asset_interactions WHERE asset_id = ?)");
		ps.setId(1, assetId);
		ps.executeUpdates();

		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_interactions WHERE asset_id = ? ");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_entries"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_annotations"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
	      	+"DELETE FROM pps_asset_hosts"
	      	+" WHERE asset_id = ? ");
      	ps.setId(1, assetId);
      	ps.executeUpdates();	
      	
		ps = ctx.prepareStatement(""
  	      	+"DELETE FROM pps_asset_hosts"
  	      	+" WHERE asset_id = ? ");
        ps.setId(1, assetId);
        ps.executeUpdates();
		
        // The link rows go before the asset row they point to.
        ps = ctx.prepareStatement(""
			+"DELETE FROM pps_sco_assets"
	    	+" WHERE asset_id=?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_assets"
			+" WHERE asset_id=? ");
		ps.setId(1, assetId);
		ps.executeUpdates();
	}

	/**
	 * Delete all datarows that have a relationship with this SCO
	 */
	public static void purgeSco(Context ctx, Id sco) throws Exception
	{
		// Deletes every row tied to the sco, clearing dependent rows before the rows they
		// reference and ending with the pps_scos row; a failure is logged with the sco id and
		// rethrown.
		try
		{		
			Statement ps = null;
	
			ps = ctx.prepareStatement(""
				+"DELETE tt FROM pps_telephony_tokens tt "
				+"   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id "
				+"   WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE auqr FROM pps_asset_user_question_responses auqr "
				+"   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE auq FROM pps_asset_user_questions auq "
				+"   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE rd FROM pps_resume_data rd "
				+"   JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_transcript_details WHERE transcript_id IN "
				+"    (SELECT transcript_id FROM pps_transcripts WHERE sco_id=?) ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE udc FROM pps_user_download_content udc "
				+"   JOIN pps_transcripts t ON t.transcript_id = udc.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE cst FROM pps_cloud_stor_request cst "
				+"   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_transcripts WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
				+"    (SELECT transcript_id FROM pps_current_transcripts WHERE sco_id=?) ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_current_transcripts WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			
			// The sco id is used as a license id, an event id, the target of actions and as
			// current, target or curriculum id in learning paths, so rows naming it in any of
			// these roles are removed too.
			ps = ctx.prepareStatement(""
							+"DELETE FROM pps_named_webinar_license_allocation"
							+" WHERE license_id = ?");
			ps.setId(1, sco);
	      	ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
			+"DELETE FROM pps_training_license_activity"
			+" WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_social_tracking"
				+" WHERE event_id in (SELECT sco_id FROM pps_scos WHERE sco_id = ?)");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE aps FROM pps_action_principal_status aps "
				+"   JOIN pps_actions a ON a.action_id = aps.action_id "
				+"   WHERE a.target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE ed FROM pps_email_details ed "
				+"   JOIN pps_actions a ON a.action_id = ed.action_id "
				+"   WHERE a.target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_receipts"
				+" WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_actions"
				+" WHERE target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_interactions"
				+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_lead_criteria"
				+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_event_details"
				+" WHERE event_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
	
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_asset_user_question_responses WHERE question_id in (SELECT question_id FROM pps_asset_user_questions WHERE sco_id = ?)");
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
			    +"DELETE FROM pps_asset_user_questions WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_permission_activities"
					+" WHERE sco_id=?");
				ps.setId(1, sco);
				ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_learning_path"
					+" WHERE current_sco_id=? or target_sco_id=? or curriculum_id=? ");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.setId(3, sco);		
		
			ps.executeUpdates();
		
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_sco_shortcuts"
					+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_assets"
	    		+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_locks"
			    +" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Other scos that used this one as source are kept but detached by setting
			// source_sco_id to NULL.
			ps = ctx.prepareStatement(""
                    +"UPDATE pps_scos SET source_sco_id"
                    				    +"=NULL"
                    +" WHERE source_sco_id=? ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_sco_active_hosts"
					+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_namedvc_rooms"
					+" WHERE license_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
		    ps = ctx.prepareStatement(""
			    +"DELETE FROM pps_aws_instances"
			    +" WHERE seminar_session_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// Error records go before the conversion jobs they belong to; both match the sco as
			// sco_id or as source_sco_id.
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_encoder_job_error_records"
				    +" WHERE job_id in ("
				    +"SELECT job_id FROM pps_recording_conversion_jobs"
					+" WHERE sco_id=?"
					+" OR source_sco_id=?)");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_recording_conversion_jobs"
				+" WHERE sco_id=?"
				+" OR source_sco_id=?");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();
						
			// The sco row itself is deleted last.
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_scos"
					+" WHERE sco_id=?");
				ps.setId(1, sco);
				ps.executeUpdates();
		}
		catch (Exception ex)
		{			
			logger.error("Cannot purge SCO "+sco.getDatabaseId(), ex);
			throw ex;
		}
	}

	/**
	 * Gets a custom SCO by url path. The DAL does a select on the table and returns what might be a Row.
	 * 
	 * @param urlPath url for the SCO.
	 * @param account Account the SCO is in
	 * @return Row from the table.
	 * @throws Exception in case of an error
	 */
	public static Row getCustomSco(Context ctx, String urlPath, Id account) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT "
	      		+"ACCOUNT_ID, "
	      		+"DATE_BEGIN, "
	      		+"DATE_CREATED, "
	      		+"DATE_END, "
	      		+"DATE_MODIFIED, "
	      		+"DESCRIPTION, "
	      		+"DISABLED, "
	      		+"DISPLAY_SEQ, "
	      		+"FOLDER_ID, "
	      		+"ICON, "
	      		+"LANG, "
	      		+"MAX_RETRIES, "
	      		+"NAME, "
	      		+"SCO_ID, "
	      		+"SOURCE_SCO_ID, "
	      		+"TYPE, "
	      		+"URL_PATH, "
	      		+"VERSION"
	      		+" FROM PPS_SCOS"
	      		+" WHERE DISABLED IS NULL"
	      		+" AND URL_PATH = ?"
	      		+" AND ACCOUNT_ID = ?");
	
	      	ps.setString(1, urlPath);
	      	ps.setId(2, account);
	      	return ps.getRow();
	}
	
	/**
	 * Returns the recordings and transcripts that have the given SCO as source SCO.
	 * @return recordings of the scoid
	 */
	public static Rows getRecordingsAndTranscripts(Context ctx, Id scoId, Id accountId) throws Exception
	{
		// Keeps only enabled scos sourced from scoId whose folder is an enabled tree root of type
		// 13 or 14 in the account.
		Statement ps = ctx.prepareStatement(""
				+"SELECT SCO_ID FROM PPS_SCOS"
				+" WHERE SOURCE_SCO_ID"+
				    " = ?"
				+" AND DISABLED IS NULL"
				+" AND FOLDER_ID IN ("
					+"SELECT T.TREE_ID"
					+" FROM PPS_SCOS S, PPS_TREES T "
					+"WHERE T.TYPE IN(13, 14)"
					+" AND T.ACCOUNT_ID = ?"
					+" AND T.TREE_ID = S.SCO_ID"
					+" AND S.DISABLED IS NULL)");
		ps.setId(1,  scoId);
		ps.setId(2,  accountId);
		return ps.getRows();
	}
	
	public static Row getFirstMeetingHost(Context ctx, Id scoId, Row transcript, boolean useCurrentTranscript) throws Exception
	{
		// permission id of meeting hosts
		int hostPermission = 10;
		// x gives each host's first transcript time for the asset and sco, y the earliest such
		// time overall, and the join keeps the principal whose first time equals it, the first
		// host to arrive.
		Statement ps = ctx.prepareStatement(""
				+"SELECT x.principal_id FROM ( "
				+"\tSELECT t.principal_id, min(t.date_created) as date_created "
				+ (useCurrentTranscript?"\tFROM pps_current_transcripts t ":
					"\tFROM pps_transcripts t ")
				+"\tWHERE t.asset_id = ?"
				+"    AND   t.sco_id = ?"
				+"    AND   t.permission_id =  "+hostPermission
				+"\tGROUP BY t.principal_id ) x, ( "
				+"\tSELECT min(t.date_created) as date_created "
				+ (useCurrentTranscript?"\tFROM pps_current_transcripts t ":
					"\tFROM pps_transcripts t ")
				+"\tWHERE t.permission_id = "+hostPermission
				+"\tAND   t.asset_id = ?"
				+"    AND   t.sco_id = ? ) y "
				+"WHERE x.date_created = y.date_created");

		// Asset and sco are each bound twice, once per derived table.
		ps.setId(1, transcript.getId(Transcript.ASSET_ID));
		ps.setId(2, scoId);
		ps.setId(3, transcript.getId(Transcript.ASSET_ID));
		ps.setId(4, scoId);

		return ps.getRow();
	}
	
	public static void deleteShortcuts(Context ctx, Id scoId) throws Exception
	{
		// Soft-deletes type-21 scos whose source is this sco by stamping disabled with the current
		// UTC time; ones already disabled keep their date.
		Statement ps = ctx.prepareStatement(""
			          +"UPDATE A SET A.DISABLED=GETUTCDATE() "
			          +"FROM PPS_SCOS A, PPS_SCOS B "
			          +"WHERE A.TYPE=21"
			          +" AND A.SOURCE_SCO_ID=B.SCO_ID"
			          +" AND B.SCO_ID=?"
		              +" AND A.DISABLED IS NULL");
         ps.setId(1, scoId);
         ps.executeUpdates();
	}
	
	public static void deleteTelephonyTokens(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(""
		          +"DELETE FROM PPS_TELEPHONY_TOKENS" 
	        		+" WHERE SCO_ID = ?");
		ps.setId(1, scoId);
		ps.executeUpdates();
	}
	
	/**
     * Locates a converted SCO for the source SCO and icon
     * @param sourceSco the source SCO
     * @param icon the icon of the converted SCO
     * @return existing converted SCO; NoData if not found
     */
	public static Row getConvertedSco(Context ctx, Row sourceSco, String icon) throws Exception
	{
		// Enabled sco whose source is the given sco and whose icon matches; getRow throws NoData
		// when there is none.
		Statement st = ctx.prepareStatement("Select * from pps_scos"
				 +" where source_sco_id=? and icon=? and disabled is null");
		    st.setId(1, sourceSco.getId(Sco.ID));
		    st.setLong(2, icon);
		    return st.getRow();
	}
	
	/**
	 * Selects the rich email template name based on template or event type.
	 * 
	 * @param templateId template or event type 
	 * @return default email template for event type
	 * @throws Exception if there is error selecting event template
	 */
    public static String getDefaultRichEmailTemplateName(String templateId)throws Exception
    {
        // Update and custom both map to 'update', and unknown ids give null, which makes
        // getDefaultRichEmailTemplate accept any shared template.
        String templateName;
         if (Action.EVENT_INVITE.equals(templateId)) {templateName = "invite";}
         else if(Action.PERMISSION_APPROVED.equals(templateId)){templateName = "approved";}
         else if(Action.PERMISSION_PENDING.equals(templateId)){templateName = "approval-pending";}
         else if(Action.PERMISSION_DENIED.equals(templateId)){templateName = "denied";}
         else if (Action.EVENT_REMINDER.equals(templateId)){templateName = "remind-participant";}
         else if (Action.EVENT_THANK_YOU.equals(templateId)){templateName = "thankyou";}
         else if (Action.EVENT_UPDATE.equals(templateId)){templateName = "update";}
         else if (Action.EVENT_ABSENTEE_FOLLOW_UP.equals(templateId)){templateName = "absentee";}
         else if (Action.SCO_VIEW.equals(templateId)){templateName = "attend-notification";}
         else if (Action.EVENT_CUSTOM.equals(templateId)){templateName = "update";}
         else{templateName = null;}
         return templateName;
    }
    
    /**
     * Gets the shared rich email template with the given name, or else
     * the first available shared rich email template.
     * 
     * @param templateName invite template name
     * @param ctx data access context
     * @return default event invite email template
     * @throws Exception if there is an error getting rich email template
     */
    public static Row getDefaultRichEmailTemplate(String templateName, Context ctx) throws Exception
    {
        // Looks for a shared, enabled type-M template of the account, by name when one is given;
        // if none matches, retries without the name, and a NoData from that second query
        // propagates.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates"
                                    +" WHERE account_id=?"
                                       +" AND template_type='M'"
                                       +" AND disabled IS NULL"
                                       +" AND is_shared = 1 "
                                       + (templateName!=null?"AND name=?":""));
        ps.setId(1, ctx.getAccount());
        if (templateName != null)
        {
            ps.setString(2, templateName);
        }
        
        try
        {
            return ps.getRow();
        }
        catch (StatusException.NoData ex)
        { 
            // if there is no event invite template that is shared, then grab
            // any rich email template
            ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates"
                                        +" WHERE account_id=?"
                                           +" AND template_type='M'"
                                           +" AND disabled IS NULL"
                                           +" AND is_shared = 1 ");
            ps.setId(1, ctx.getAccount());
            
            return ps.getRow();
        }
    }
    /**
     * Fetches the latest version of SCO-ContentSource from a content repository
     * 
     * @param scoId SCO for which new version needs to be fetched
     * @param parentId folder searched for the new version
     * @param version current version of SCO-ContentSource
     * @return sourceSCOId new version of SCO 
     * @throws Exception in case of an error
     */
    public static Id getLatestAssetScoId(Context ctx, Id scoId, Id parentId, long version) throws Exception
    {
        // Finds a sco in parentId with a positive source id that links one of the assets scoId
        // links at the given version; TOP 1 has no ORDER BY, so with several matches the query
        // does not fix which one.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_scos"+
                " WHERE folder_id = ?"+
                " AND source_sco_id > 0 AND sco_id"+ 
                " IN (SELECT sco_id FROM pps_sco_assets"+
                             " WHERE asset_id"+
                             " IN (SELECT asset_id FROM pps_sco_assets WHERE sco_id = ?"+
                             " AND version = ?))");
        
        ps.setId(1, parentId);
        ps.setId(2, scoId);
        ps.setLong(3, version);
       
        return ps.getRow().getId(Sco.ID);
    }
	
	public static Rows getDetailedMeetingAttendance(Context ctx, Id accountId, Id scoId, Id principalId
			, Date beginDate, Date endDate, String customFieldId, Filter filter) throws Exception
	{
		Statement ps;		
		
		// The report is built in stages: the account's base URL, the meeting's audio profile if
		// its provider is integrated, the user's matching profile, two provider flags, the owner's
		// customer id and a unique meeting id; these decide which columns, joins and placeholders
		// the main query has.
		Account sco = new Account(accountId);
		Row accountInfo = ctx.fetch(sco);
		
		// The scheme follows the context account's ssl setting, while the domain comes from
		// accountId's account.
		String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
		String baseURL = prefix + accountInfo.getString(Account.DOMAIN_NAME);
				
		/******************* get audio profile */
		ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields af, pps_field_names fn " +
				"WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?");
		// The telephony profile field is found by its xml name; no row leaves the profile null.
		ps.setId(1, scoId);
		ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
		
		String value = null;
        try {
            Row row = ps.getRow();
            value = row == null ? null : row.getString(AclField.VALUE);
        } catch (StatusException.NoData e) {
            // we're ok
        }
		// The text value is turned into an Id by setting it on an empty row and reading it back as
		// an Id.
		Id mtgProfileId = value == null ?
            null : Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
		
		// check type of telephony provider, it should be an integrated one
		ps = ctx.prepareStatement("SELECT tp.provider_type " +
				"FROM pps_tele_providers tp, pps_tele_user_profiles tup " +
				"WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?");
		// Both a no-data result and a provider type other than integrated clear mtgProfileId, so
		// every later stage sees null.
		ps.setId(1, mtgProfileId);
		
		try {
		    Row row = ps.getRow();
		    
            String type = row.getString(TeleProvider.PROVIDER_TYPE);
            
            if(! TeleProvider.TYPE_INTEGRATED.equals(type)){
                if (logger.isDebugEnabled()) {
                    logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: " + mtgProfileId);
                }
                mtgProfileId = null;
            }
		} catch (StatusException.NoData e) {
		    // not a problem
			mtgProfileId = null;
		}
		
        /************************* get user profile *****************/
        
		Id usrProfileId = null;
        // A user profile is looked up only for a single principal and a kept meeting profile, and
        // it must be the same profile id.
        if(principalId != null && mtgProfileId != null){
            ps = ctx.prepareStatement("SELECT a.profile_id " +
                    "FROM pps_tele_user_profiles a " +
                    "WHERE a.principal_id = ? " +
                    "AND a.profile_id = ?");
            ps.setId(1, principalId);
            ps.setId(2, mtgProfileId);
        
            try {
                Row row = ps.getRow();
                usrProfileId = row == null ? null : row.getId(TeleUserProfile.PROFILE_ID);
            } catch (StatusException.NoData e) {
                // ignore
            }
        }
		
		/*********** check if the provider is Premiere *********/
		boolean isPremiere = false;
		// The provider flags are tested only when a meeting profile survived; each asks whether
		// the profile has a field of a provider whose field names match a LIKE pattern.
		if(mtgProfileId != null){
		    ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( " +
		    		"SELECT paf.FIELD_ID FROM dbo.PPS_ACL_FIELDS paf " +
		    		"JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID " +
		    		"JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID " +
	                "WHERE paf.ACL_ID = ? AND tpf.name LIKE '%x-tel-premiere-%' AND tup.profile_id = ?) " +
		    		"THEN 1 ELSE 0 END AS premiere");
		    ps.setId(1, mtgProfileId);
		    ps.setId(2, mtgProfileId);
	        
            try {
                Row row = ps.getRow();
                isPremiere = row.getLong("premiere") > 0;
            } catch (StatusException.NoData e) {
                // ignore
            }
		}
		
		/******************* check if the provider is MeetingOne *******/
        boolean isMeetingOne = false;
        if(mtgProfileId != null){
            ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( " +
                    "SELECT paf.FIELD_ID FROM dbo.PPS_ACL_FIELDS paf " +
                    "JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID " +
                    "JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID " +
                    "WHERE paf.ACL_ID = ? AND tpf.name LIKE '%MeetingOne%' AND tup.profile_id = ?) " +
                    "THEN 1 ELSE 0 END AS meetingone");
            ps.setId(1, mtgProfileId);
            ps.setId(2, mtgProfileId);
            
            try {
                Row row = ps.getRow();
                isMeetingOne = row.getLong("meetingone") > 0;
            } catch (StatusException.NoData e) {
                // ignore
            }
        }
		
		/******************* get customer ID ************/
		String customerId = null;
		// The owner comes from the sco's ACL. A default template without owner borrows the
		// account's first admin, and getCustomerId then reads the custom field or the standard
		// customer field. If that raises NoData, a default template retries with the admin's id;
		// other scos end with no customer id.
		Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
		Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
		try {
		    if (ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
		        Row adminUser = getAdminUser(ctx, accountId);
		        if (adminUser != null) {
		            logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
		                    + " as the owner of Default template with scoId = " + scoId.toString());
		            ownerUserId = adminUser.getId(Principal.ID);
		        } else { 
		            logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = " + scoId.toString());
		        }
		    }
		    
    		if( ownerUserId != null){
    		    customerId = getCustomerId(ctx, ownerUserId, customFieldId);
    		}
		} catch (StatusException.NoData e) {
            if (isDefaultTemplate(ctx, scoId)) {
                
                Id adminUserId = null;
                Row adminUser = getAdminUser(ctx, accountId);
                if (adminUser != null) {
                    logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
                            + " as the owner of Default template with scoId = " + scoId.toString());
                    adminUserId = adminUser.getId(Principal.ID);
                } else { 
                    logger.warn("No admin user could be found to assign as the owner of Default template with scoId = " + scoId.toString());
                }
                
                if (adminUserId != null) {
                    try {
                        customerId = getCustomerId(ctx, adminUserId, customFieldId);
                    } catch (StatusException.NoData e1) {
                        logger.warn("No customerId found for meetibg with scoId = " + scoId);
                    }
                }
            } 
		}
		
		
		/******************* build uniqueMtgId ************/
        String uniqueMtgId = null;
        // Joins account, owner and sco database ids: 7, 42 and 1001 give '7-42-1001'. This id and
        // customerId are written as string literals into the select list, the latter with quotes
        // doubled so a'b becomes a''b.
        if (ownerUserId != null) {
            uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-" + scoId.getDatabaseId();
        }
        
		
		/************************* main query ********************/
		ps = ctx.prepareStatement(
		        "SELECT * FROM " +
		        "(" +
				"SELECT   " + 
				 " tr.transcript_id," + 
			    "    tr.sco_id ," + 
			    "    tr.principal_id," +
			    "   principals.login as attendee_login, " + 
			    "   session_name as attendee_name, " + 
			    "   ip_address as attendee_ip_address, " +
			    "   scos.sco_name, '" + baseURL + "'   + scos.url_path as meeting_url, " +
			    "   tr.answered_survey" + (mtgProfileId == null ? " " :
			        (
			            (isPremiere ? ",  mtgclientid.host_client_id ," +
			            "  userclientid.user_client_id AS attendee_client_id "
			                    : " ") + ", " +
			            " confnum.conference_number ," +
			            "  partcode.participant_code "
			        )
			    ) + 
			    ",\ttr.cost_center " +
			    (uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ") +
			    // the customer id is inlined as a string literal, so quotes are doubled
			    (customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ") +
			    ", tr.date_created , tr.date_closed as date_end, session_date_created, session_date_end " +
                "FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, " +
                "account_id, url_path FROM pps_scos) scos, " +

                "     (SELECT transcript_id, session_id, sco_id, date_created, " +
                "         date_closed, session_date_created, session_date_end, status, " +
                "         (SELECT count(distinct transcript_id) " +
                "         FROM pps_transcript_details  " +
                "         WHERE transcript_id=meeting_sessions.transcript_id) AS answered_survey, " +
                "          (SELECT value FROM pps_acl_multi_fields " +
                "WHERE meeting_sessions.data_field_id IS NOT NULL " +
                "\t\t\tAND field_id = 131 AND df_id = meeting_sessions.data_field_id) AS cost_center " +
                "\t\t\t, principal_id, session_name, ip_address " +
                "      FROM (SELECT distinct tr1.sco_id, a.asset_id, tr1.transcript_id, tr1.status, data_field_id, name AS session_name, ip_address, " +
				"\t\t\t\t(SELECT MIN(date_created) FROM pps_transcripts WHERE tr1.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as session_date_created, " +
				"\t\t\t\t(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C', 'I') AND NOT a.date_end is NULL) as session_date_end, " + 
				"\t\t\t\tus.session_id, us.user_id as principal_id, tr1.date_created, tr1.date_closed, " + 
				"\t\t\t\t(SELECT MAX(version) FROM pps_sco_assets sa WHERE tr1.sco_id = sa.sco_id AND tr1.asset_id = sa.asset_id) AS version " +
				"\t\t\tFROM pps_transcripts tr1, pps_user_sessions us, pps_assets a " +
				"\t\t\tWHERE  " + 
				(scoId == null ? "" : " tr1.sco_id = ? AND ") + 
				"\t\t\t\ttr1.status IN ('P', 'F', 'C', 'I') AND " + 
				"\t\t\t\ttr1.session_id = us.session_id AND " + 
				"\t\t\t\ttr1.asset_id = a.asset_id) meeting_sessions " +
                ") tr " +
                "      left outer join " + 
                "     (SELECT pr.account_id, pr.principal_id, pr.login, " + 
                "             pr.name AS participant_name " + 
                "     FROM pps_principals pr) principals  " + 
                "      on (tr.principal_id = principals.principal_id) " +

                (isPremiere ?
                        (
                            usrProfileId == null ?
                                    (mtgProfileId == null ? " " : 

                                        " left outer join " +
                                        "    (SELECT value AS user_client_id, atr.transcript_id" + 
                                        "      FROM pps_acl_fields f, pps_tele_user_profiles atup, pps_transcripts atr " +
                                        "     WHERE atup.principal_id = atr.principal_id " +
                                        "\t  AND f.acl_id = atup.profile_id " +
                                        "     AND atup.profile_id = ? " +
                                        "     AND field_id in " + 
                                        "           (SELECT field_id " +
                                        "            FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +  
                                        "            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' " +
                                        "\t\t\t AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" +
                                        "\t UNION " +
	                                    "      (SELECT null AS user_client_id, atr.transcript_id " +
	                                    "      FROM pps_transcripts atr " +
	                                    "      WHERE atr.principal_id NOT IN (" +
                                        "\t\t\tselect atup.principal_id" +
                                        "            FROM pps_tele_user_profiles atup" +
                                        "            WHERE atup.profile_id = ? " +
	                                    ") " +
	                                    "     )" +
                                        "     )userclientid on tr.transcript_id = userclientid.transcript_id "
                                    )
                                : ", (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " +
                                            "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " + 
                                            "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " + 
                                            "           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid "
                        )
                    : " ") +

                (mtgProfileId == null ? " " : 
                    (isPremiere ? 
                            ", " +
                            "   (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
    				        "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
    				        "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " + 
    				        "           tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid "
                            : " ") +
                	"     OUTER APPLY " +
                	"     (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
                	"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " + 
                	(isMeetingOne ? 
                	              "       WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor0}' " :
                	              "       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name " + 
                	              "       not like '%-conference-number-%' ") +
            	"\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id " +
            	"           = f.acl_id)) confnum " +
                
            	"    OUTER APPLY " + 
                (isMeetingOne ?
            	"\t  (SELECT TOP 1 COALESCE(( " +
            	"\t\t\tSELECT value  " +
            	"\t\t\tFROM pps_acl_fields f " +
            	"\t\t\tWHERE  acl_id = ? AND  " +
            	"\t\t\tfield_id in (SELECT field_id  " +
            	"\t\t\t\t\t\t\tFROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
            	"\t\t\t\t\t\t\tWHERE tpf.name = '{MeetingOneAdobeConnectAdaptor3}' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) " +
            	"\t\t, '') AS participant_code) partcode " :
            		"     (SELECT TOP 1 value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
                	"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
    				"       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' " + 
    				"\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) partcode ")
                ) +
            "WHERE       tr.sco_id = scos.sco_id2 " +
            
            (principalId == null ? "" : " AND principals.principal_id = ? ")  +
                        
            (beginDate == null ? "" : 
                "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")  +

            (endDate == null ? "" : 
                "AND tr.date_created < ? ")  +

            "AND scos.account_id = ?) t " +
            "WHERE 1 = 1", filter);
		
		// Placeholders in text order: the sco inside meeting_sessions; with isPremiere, the user
		// profile once or the meeting profile twice; with a meeting profile, the host client id
		// subquery (isPremiere only), conference number and participant code; then principal,
		// begin, end and account. isMeetingOne switches conference number and participant code to
		// two exactly named provider fields, with an empty-string fallback for the code.
		int paramIndex = 0;
		if (scoId != null) {paramIndex++; ps.setId(paramIndex, scoId);}
		if(isPremiere){
		    if( usrProfileId != null) {paramIndex++; ps.setId(paramIndex, usrProfileId);}
		    else if(mtgProfileId != null) {
		        paramIndex++; ps.setId(paramIndex, mtgProfileId);
		        paramIndex++; ps.setId(paramIndex, mtgProfileId);
		    }
		}
		if (mtgProfileId != null) {
		    if(isPremiere) {paramIndex++; ps.setId(paramIndex, mtgProfileId);}
		    paramIndex++; ps.setId(paramIndex, mtgProfileId);
		    paramIndex++; ps.setId(paramIndex, mtgProfileId);
		}
		if (principalId != null) {paramIndex++; ps.setId(paramIndex, principalId);}
		if (beginDate != null) {paramIndex++; ps.setDate(paramIndex, beginDate);}
		if (endDate != null) {paramIndex++; ps.setDate(paramIndex, endDate);}
		paramIndex++; ps.setId(paramIndex, accountId);
		
		return ps.getRows();
	}


  public static Rows getDetailedMeetingAttendanceNosync(Context ctx, Id accountId, Id scoId,
    Id principalId, Date beginDate, Date endDate, String customFieldId, Filter f)
    throws java.lang.Exception
  {

    // Get meeting base URL
      Account account = new Account(accountId);
      // Same preparation as getDetailedMeetingAttendance, except that the user profile may be any
      // profile of the meeting profile's provider and only the isPremiere flag is tested. The main
      // query joins transcripts to user sessions directly, keeps only meeting scos with status 'I'
      // or 'C', and has no session date columns.
      Row accountInfo = ctx.fetch(account);

      String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
      String baseURL = prefix + accountInfo.getString(Account.DOMAIN_NAME);

      // Pre-query for an audio profile ID, if one exist
      // (a SCO can have more than one audio profile,
      //  the select-query returns one)
      Statement ps = ctx.prepareStatement(
          "SELECT value FROM pps_acl_fields af, pps_field_names fn "
        + "WHERE af.acl_id = ? "
        + "AND af.field_id = fn.field_id AND fn.xml_name = ?");
      ps.setId(1, scoId);
      ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
      String value = null;
      try
      {
        Row row = ps.getRow();
        value = row == null ? null : row.getString(AclField.VALUE);
      }
      catch(StatusException.NoData nd)
      {
        ; // Do nothing
      }
      Id mtgProfileId = (value == null) ? null :
        Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);


      // Pre-query to verify that the audio profile is from an integrated provider;
      // otherwise the profile ID is dropped.
      ps = ctx.prepareStatement(
          "SELECT tp.provider_type "
        + "FROM pps_tele_providers tp, pps_tele_user_profiles tup "
        + "WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?"
        );
      ps.setId(1, mtgProfileId);
      Id usrProfileId = null; // The profile ID for the audio profile associated with the user
      try
      {

        Row row = ps.getRow();

        String type = row.getString(TeleProvider.PROVIDER_TYPE);
        if (TeleProvider.TYPE_INTEGRATED.equals(type) == false)
        {
          if(logger.isDebugEnabled())
            logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: " + mtgProfileId);

          mtgProfileId = null;
        }

      }
      catch(StatusException.NoData nd)
      {
        mtgProfileId = null;
      }

      // The user's profile is any profile whose provider matches the meeting profile's provider,
      // not necessarily the same profile id.
      if(principalId != null && mtgProfileId != null)
      {
          ps = ctx.prepareStatement(
              "SELECT a.profile_id FROM pps_tele_user_profiles a, pps_tele_user_profiles b "
              + "WHERE a.principal_id = ? AND a.provider_id = b.provider_id AND b.profile_id = ?");
          ps.setId(1, principalId);
          ps.setId(2, mtgProfileId);
          try
          {
              Row row = ps.getRow();
              usrProfileId = row == null ? null : row.getId(TeleUserProfile.PROFILE_ID);
          }
          catch(StatusException.NoData nd)
          {
              ; // Do nothing
          }
      }

      // Is the Meeting configured to use Premiere Telephony?
      boolean isPremiere = false;

      if(mtgProfileId != null)
      {
          // A count above zero means the profile has at least one field of a provider whose field
          // names match the pattern.
          ps = ctx.prepareStatement(
                  "SELECT count(value) AS premiere FROM pps_acl_fields WHERE acl_id = ? "
                  + "AND field_id IN (SELECT field_id FROM pps_tele_provider_fields "
                  + "tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-premiere-%' "
                  + "AND tpf.provider_id = tuf.provider_id"
                  + " and tuf.profile_id = ?)");
          ps.setId(1, mtgProfileId);
          ps.setId(2, mtgProfileId);
          try
          {
              Row row = ps.getRow();
              isPremiere = (row.getLong("premiere") > 0 ? true : false);
          }
          catch(StatusException.NoData nd)
          {
              ;// Do nothing
          }
      }

      String customerId = null;
    // Get the owner of the SCO;
    Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
    Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);

      try {
          if(ownerUserId==null && isDefaultTemplate(ctx,scoId))
          {
              Row adminUser=getAdminUser(ctx,accountId);
              if(adminUser!=null)
              {
                  logger.info("Assigning admin user = "+adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
                  ownerUserId=adminUser.getId(Principal.ID);
              }
              else
              {
                  logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "+scoId.toString());
              }
          }
          if(ownerUserId!=null) {
              customerId = getCustomerId(ctx, ownerUserId, customFieldId);
          }
      }
      catch (StatusException.NoData e){
          if(isDefaultTemplate(ctx,scoId))
          {
              Id adminUserId=null;
              Row adminUser=getAdminUser(ctx,accountId);
              if(adminUser!=null)
              {
                  logger.info("Assigning admin user = "+adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
                  adminUserId=adminUser.getId(Principal.ID);
              }
              else
              {
                  logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "+scoId.toString());
              }
              if(adminUserId!=null)
              {
                  try {
                      customerId = getCustomerId(ctx, adminUserId, customFieldId);
                  }
                  catch (StatusException.NoData ex)
                  {
                      logger.warn("No customerId found for meetibg with scoId = "+scoId);
                  }

              }
          }
      }



      // Construct a unique identifier for the meeting
      String uniqueMtgId = null;
      if (ownerUserId != null) {
          uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-"
                  + scoId.getDatabaseId();
      }
            
      // Prepare to query for details of attendees       
      ps = ctx.prepareStatement(
          "SELECT * FROM ("
        + "SELECT    tr.transcript_id,    tr.sco_id ,    sessions.user_id as principal_id,   principals.login as attendee_login,"
        + "    sessions.session_name as attendee_name,    sessions.ip_address as attendee_ip_address,    scos.sco_name, '"+baseURL+"'   + scos.url_path as meeting_url,    tr.answered_survey"
        + (
            (mtgProfileId == null) ? " " : // Preseve the SQL if there's no profile for the meeting
            (
                (isPremiere ? ",  mtgclientid.host_client_id ,  userclientid.user_client_id AS attendee_client_id " :  " ") +
                ",  confnum.conference_number ,  partcode.participant_code "
            )


          )
        + ",\ttr.cost_center " + (uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ")
          // Unique customer identifier field - should only be added of there is a
          // value to require it
        + (customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ")
        + ", tr.date_created , tr.date_closed as date_end "
        + "FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path FROM pps_scos) scos,  "
        + "    (SELECT transcript_id, session_id, sco_id, date_created,"
        + "          date_closed, status,          (SELECT count(distinct transcript_id)          FROM pps_transcript_details " 
        + "           WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey, "
        + "          (SELECT value FROM pps_acl_multi_fields WHERE pps_transcripts.data_field_id IS NOT NULL "
        + "\t\t\tAND field_id = 131"
        + " AND df_id = pps_transcripts.data_field_id) AS cost_center"
        + "       FROM pps_transcripts) tr"

        + (
            (mtgProfileId == null) ? " " : // Preseve the SQL if there's no profile for the meeting
            (
                (isPremiere ? ",    (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                        "          (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                        "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id =  " +
                        "          tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid " : " ") + "," +

                    "    (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                    "          WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name  " +
                    "           not like '%-conference-number-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id  " +
                    "           = f.acl_id)) confnum, " +

                    "    (SELECT value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                    "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' AND tpf.provider_id = " +
                    "          tuf.provider_id and tuf.profile_id = f.acl_id)) partcode"
            )

          )
        // If meeting is a Premiere meeting and we have attendee audio profile
        // we 'll optimize the user client ID search
        + (isPremiere ?
          (usrProfileId == null ?
           (mtgProfileId == null ? " " :
            ", (SELECT value AS user_client_id, atr.transcript_id FROM pps_acl_fields f, pps_tele_user_profiles atup, " +
                    "           pps_tele_user_profiles btup, pps_transcripts atr WHERE atup.principal_id = atr.principal_id AND f.acl_id = atup.profile_id " +
                    "           AND atup.provider_id = btup.provider_id AND btup.profile_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' " +
                    "\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" +
                    "\t\t\tUNION SELECT null AS user_client_id, atr.transcript_id FROM " +
                    "\t\t\tpps_transcripts atr WHERE atr.principal_id NOT IN (" +
                    "\t\t\tselect atup.principal_id FROM pps_tele_user_profiles atup, pps_tele_user_profiles btup WHERE " +
                    "\t\t\tbtup.profile_id = ? AND atup.provider_id = btup.provider_id)) userclientid ") :
            // We can optimise this too, if we already have the usrProfileId
            (",    (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " +
            "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
            "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " +
            "           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid ")
          ) : " " 
        )          
        + ",     (SELECT session_id, user_id, name AS session_name, ip_address       FROM pps_user_sessions) sessions "
        + "       left outer join "
        + "      (SELECT pr.account_id, pr.principal_id, pr.login, " 
        + "             pr.name AS participant_name      FROM pps_principals pr) principals   "
        + "      on (sessions.user_id = principals.principal_id) WHERE tr.session_id = sessions.session_id" 
        + "       AND tr.sco_id = scos.sco_id2       AND scos.type = ?       AND tr.status IN ('I', 'C') " 

        + ((usrProfileId == null && mtgProfileId != null && isPremiere) ? " AND tr.transcript_id = userclientid.transcript_id  " : "") 

        + (principalId == null ? "" : " AND principals.principal_id = ? ") + (scoId == null ? ""
        : " AND tr.sco_id = ? ") + (beginDate == null ? ""
        : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") + (endDate == null ? ""
        : "AND tr.date_created < ? ") + "AND scos.account_id = ?) t WHERE 1 = 1", f);

      // Placeholders: with a meeting profile, host client id (isPremiere only), conference number
      // and participant code come first; then the user client id subquery, one or two values; then
      // scos.type, principal, sco, begin, end and account.
      int paramIndex = 0;
      
      // Handle parameters
      if(mtgProfileId != null)
      {
          // Host client ID lookup uses the meeting profile
          if (isPremiere) {
              paramIndex += 1;
              ps.setId(paramIndex, mtgProfileId);
          }

          // Conference number lookup uses the meeting profile
          paramIndex += 1;
          ps.setId(paramIndex, mtgProfileId);

          // Participant code lookup uses the meeting profile
          paramIndex += 1;
          ps.setId(paramIndex, mtgProfileId);
      }

      if (isPremiere) {
          // User client ID lookup by the user's profile
          if(usrProfileId != null)
          {
              paramIndex += 1;
              ps.setId(paramIndex, usrProfileId);
          }
          else if(mtgProfileId != null)
          {
              // Otherwise every attendee's profile is matched against the meeting profile's provider
              paramIndex += 1;
              ps.setId(paramIndex, mtgProfileId);
              paramIndex += 1;
              ps.setId(paramIndex, mtgProfileId);
          }
      }
    
      // SCO type is always Sco.TYPE_MEETING
      paramIndex += 1;
      ps.setLong(paramIndex, Sco.TYPE_MEETING);
      // Principal filter, if the request is for a single user
      if (principalId != null) 
      {
          paramIndex += 1;
          ps.setId(paramIndex, principalId);
      }

      if (scoId != null) {
          paramIndex += 1;
        ps.setId(paramIndex, scoId);
      }

      if (beginDate != null) {
          paramIndex += 1;
        ps.setDate(paramIndex, beginDate);
      }

      if (endDate != null) 
      {
          paramIndex += 1;
        ps.setDate(paramIndex, endDate);
      }
      
      paramIndex += 1;
      ps.setId(paramIndex, accountId);

    return ps.getRows();
  }
  /**
   * Reads the sco; its source id, or its own id when it has no source, is compared as text with
   * -8888, -8887 and -8886, and any other value is not a default template.
   */
  public static boolean isDefaultTemplate(Context ctx,  Id sco) throws Exception {
      Row scoInfo=ctx.fetch(new Sco(sco));
      boolean isDefaultTemplate=false;


      if(scoInfo!=null && scoInfo.contains(Sco.SOURCE_ID))
      {
          //for standards defaults templates, source_sco_id is null, and should fall back to sco_id
          String scoId="";
          if(scoInfo.getString(Sco.SOURCE_ID)!=null)
          {
              scoId=scoInfo.getString(Sco.SOURCE_ID);
          }
          else
          {
              scoId=scoInfo.getString(Sco.ID);
          }


          if(scoId.equals("-8888") || scoId.equals("-8887") || scoId.equals("-8886"))
          {
              isDefaultTemplate=true;
          }
      }
      return isDefaultTemplate;
  }
    private static String getCustomerId(Context ctx, Id userId, String customFieldId) throws Exception {
        // Uses the custom field if one is given, otherwise the standard customer ID field
        Row row = null;
        String customerId = null;
        // ctx.fetch can raise NoData for a missing field, which the attendance methods catch
        // around this call.
        if (customFieldId != null) {
            row = ctx.fetch(new AclField(userId, customFieldId));
        }
        else {
            row = ctx.fetch(new AclField(userId, FieldName.AF_CUSTOMER_ID));
        }

        if (row != null) {
            customerId = row.getString(AclField.VALUE);
        }
        return customerId;
    }


  public static boolean isSeminar(Context ctx,Id sco) throws Exception
  {
      // Checks whether the nearest matching parent tree of the SCO is a seminar
      String sql="SELECT top 1 tree_id, type FROM pps_trees WITH (NOLOCK) WHERE tree_id IN "
              + "    (SELECT parent_acl_id "
              + "     FROM pps_acl_rollup WITH (NOLOCK) "
              + "     WHERE acl_id = ?) ";
      // A missing tree row gives false, and only the seminar tree type gives true.
      Statement ps = ctx.prepareStatement(sql);
      ps.setId(1, sco);
      try
      {
          String type=ps.getRow().getString(Tree.TYPE);
          if(Tree.TYPE_SEMINAR.equals(type))
              return  true;

      }
      catch (StatusException.NoData e)
      {
          return false;
      }
      return false;
  }
  //Used to fetch seminar load referenced in the acl_fields table
  public static Map<Long,Long> getExpectedSeminarLoadBySession(Context ctx,Rows sessionRows)throws Exception
  {

      //create dictionary of <ID,0> and return
      Map<Long,Long> result=new HashMap<>();
      // Empty input returns an empty map without a query. Every session id is first put with load
      // 0, so ids without a load field still appear; loads found later overwrite those entries.
      if(sessionRows.rowCount()==0) return result;
      Iterator<Row> it=sessionRows.iterator();
      Row sessionRow=null;
      Id sourceScoId=null;
      while(it.hasNext())
      {
          sessionRow=it.next();
          sourceScoId=sessionRow.getId(Sco.ID);
          result.put(sourceScoId.getDatabaseId(),(long)0);
      }

      // The ids are written into the SQL as a comma list rather than bound.
      String sessionIds= DBUtilityQueries.columnToCsvString(sessionRows.iterator(),Sco.ID);

      StringBuilder cmdText= new StringBuilder();
      // ISNULL(CAST(value AS int), 0) turns a missing value into 0; the field id comes from
      // pps_field_names by xml name, with the FieldName constant given to ISNULL as parameter 1.
      cmdText.append("SELECT acl_id, ISNULL(CAST(af.value AS int), 0) AS seminar_load FROM pps_acl_fields af WITH (NOLOCK) ");
      cmdText.append("OUTER APPLY (SELECT ISNULL(field_id, ?) AS field_id FROM pps_field_names WITH (NOLOCK) WHERE xml_name=?) t_field " );
      cmdText.append("WHERE acl_id IN (" + sessionIds + ") ");
      cmdText.append("AND af.field_id = t_field.field_id ");


      Statement ps = ctx.prepareStatement(cmdText.toString());
      ps.setLong(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
      ps.setString(2, FieldName.AF_SEMINAR_EXPECTED_LOAD);

      Rows loadRows=ps.getRows();
      it=loadRows.iterator();

      Row row=null;
      while(it.hasNext())
      {
          row=it.next();
          // Keys are the acl id as a long, matching the database ids used when seeding.
          result.put(row.getLong(Acl.ID),row.getLong("seminar-load"));
      }
      return result;
  }

  public static long getExpectedSeminarLoadForEventSession(Context context ,Id scoId) throws Exception
  {
      // Wraps one Sco in a Rows and reads its load back; the entry exists because of the seeding,
      // so unboxing gives 0 when no load is stored.
      Map<Long, Long> expectedSeminarLoadForEventSession =  getExpectedSeminarLoadBySession(context,DBRows.getRows(Collections.singletonList(new Sco(scoId))));
      long result = expectedSeminarLoadForEventSession.get(scoId.getDatabaseId());
      if (result == 0)
      {
          logger.info("no load associated with session found. Could be new session creation");
      }
      return result;

  }

  //Gets the combined seminar load of all events/seminar sessions overlapping the given dates whose load exceeds minload.
  public static long getClusterSeminarLoad(Context ctx,Date startdate,Date enddate,int minload) throws java.lang.Exception {
      // Sums expected loads above minload of enabled event and seminar-session scos overlapping
      // the range. The four date tests cover a sco inside the range, one spanning its start, one
      // spanning its end, and one covering it whole; placeholders 3 to 10 carry the matching start
      // or end date.
      long result=0;
      String fieldsql="select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
      Statement ps1=ctx.prepareStatement(fieldsql);
      ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
      long field_id=0;

      // A failed field lookup is rethrown unchanged.
      try{
          Row row=ps1.getRow();
          field_id=row.getLong("field-id");

      }
      catch (Exception e)
      {
          throw e;
      }

      String datecombinations=" ( date_begin >= ? and date_end <= ?)  or (date_begin <= ? and date_end >= ? )  "
              + "or (date_begin <= ? and date_end >= ? ) "
              + " or (date_begin <= ? and date_end >= ? ) ";
      String sql="select sum( cast(pps_acl_fields.value as int)) as totalseminarload from pps_acl_fields WITH (NOLOCK) where acl_id in  ( SELECT sco_id from pps_scos s WITH (NOLOCK) where (s.type=? or s.type=?) "
              +" and  ( " + datecombinations + " )  and disabled is NULL  ) and field_id=? and value is not null  and cast(pps_acl_fields.value as int)>? ";
      Statement ps=ctx.prepareStatement(sql);

      ps.setLong(1,  Sco.TYPE_SEMINAR_SESSION);
      ps.setLong(2, Sco.TYPE_EVENT);
      ps.setDate(3,startdate);
      ps.setDate(4,enddate);
      ps.setDate(5,startdate);
      ps.setDate(6, startdate);
      ps.setDate(7,enddate);
      ps.setDate(8, enddate);
      ps.setDate(9, startdate);
      ps.setDate(10, enddate);
      ps.setLong(11, field_id);
      ps.setLong(12, minload);


      // Any failure reading the sum gives 0.
      try
      {
          Row row=ps.getRow();
          result=row.getLong("totalseminarload");
      }
      catch(Exception e)
      {
          result=0;

      }

      return  result;
  }
//Gets the combined seminar quota for all events/seminar sessions overlapping the given dates
  public static long getClusterSeminarQuota(Context ctx,Date startdate,Date enddate) throws java.lang.Exception {
      // Sums the concurrent-user-per-meeting limits of the license folders of seminars with an
      // enabled overlapping session or event. The derived table has one row per seminar, so a
      // folder's limit is added once for each of its seminars that matched.
      long result=0;
      long  quotaLoad=0;
      String datecombinations=" ( date_begin >= ? and date_end <= ?)  or (date_begin <= ? and date_end >= ? )  "
              + "or (date_begin <= ? and date_end >= ? ) "
              + " or (date_begin <= ? and date_end >= ? ) ";


      String sql=" select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK) quotas, "
              + " (select folder_id from pps_scos a WITH (NOLOCK) where a.sco_id in  "
              + " (SELECT source_sco_id "
              + "  from pps_scos s WITH (NOLOCK) "
              + "  where (s.type=? or s.type=? ) "
              + "  and  ( " + datecombinations +
              "     ) "
              + "     and s.disabled is NULL "
              + "     ) "
              + "   ) seminars "
              + "   where quotas.acl_id = seminars.folder_id "
              + "   and quota_id = " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING;
      Statement ps=ctx.prepareStatement(sql);

      ps.setLong(1,  Sco.TYPE_SEMINAR_SESSION);
      ps.setLong(2, Sco.TYPE_EVENT);
      ps.setDate(3,startdate);
      ps.setDate(4,enddate);
      ps.setDate(5,startdate);
      ps.setDate(6, startdate);
      ps.setDate(7,enddate);
      ps.setDate(8, enddate);
      ps.setDate(9, startdate);
      ps.setDate(10, enddate);

      // On failure quotaLoad is reset and 0 is returned.
      try
      {
          Row row=ps.getRow();
          quotaLoad=row.getLong("totalquotaload");
          result=result+quotaLoad;
      }
      catch(Exception e)
      {
          quotaLoad=0;
          e.getMessage();

      }

      return  result;
  }


    public static Rows getAllSeminarsInTimeframe(Context ctx, long accountid,
            Date startdate, Date enddate) throws Exception {
        // Lists enabled scos two levels below a seminars tree root that overlap the range, each
        // joined with its expected load and its folder's quota. accountid above zero limits the
        // tree to that account; otherwise all accounts are scanned and the date placeholders start
        // at 1.
        Rows result = null;
        String fields = " a.sco_id as semid, a.account_id as accountid, a.folder_id as licenseid" + ", a.name, a.url_path"
                        + ", a.date_begin, a.date_end, b.value as expectedload" +
                        ", c.limit as quota ";
        String datecombinations = " ( a.date_begin >= ? and a."
                + "date_end <= ?) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) "
                + " or (a.date_begin <= ? and a.date_end"
                + " >= ? ) ";

        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);

        // The expected-load field id is looked up by xml name and written into the text; a failed
        // lookup is rethrown.
        long field_id = 0;
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {
            throw e;
        }

        if (accountid > 0) {
            String sql = "select "
                    + fields
                    + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), " +
                    "pps_acl_quotas c WITH (NOLOCK)" +
                            " where folder_id in "
                    + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
                    + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='"
                    + "{tree-type-seminars}"
                    + "' and s."
                    + "sco_id"
                    + " = t."
                    + "tree_id"
                    + " and "
                    + "account_id"
                    + "=?"
                    + " ) "
                    + " ) "
                    + " and ( "
                    + datecombinations
                    + " ) "
                    + " and disabled is NULL " +
                            " and (b.acl_id=a.sco_id and b.field_id = " + field_id + ")" +
                       " and (c.acl_id = a.folder_id and c.quota_id= " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING + ")";

            Statement ps = ctx.prepareStatement(sql);
            ps.setLong(1, accountid);
            ps.setDate(2, startdate);
            ps.setDate(3, enddate);
            ps.setDate(4, startdate);
            ps.setDate(5, startdate);
            ps.setDate(6, enddate);
            ps.setDate(7, enddate);
            ps.setDate(8, startdate);
            ps.setDate(9, enddate);
            result = ps.getRows();
        } else {
            String sql = "select "
                    + fields
                    + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), " +
                    "pps_acl_quotas c WITH (NOLOCK)" +
                            " where folder_id in "
                    + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
                    + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='"
                    + "{tree-type-seminars}"
                    + "' and s."
                    + "sco_id = t.tree_id"
                    + " )"
                    + " ) "
                    + " and ( "
                    + datecombinations
                    + " ) "
                    + " and disabled is NULL " +
                            " and (b.acl_id=a.sco_id and b.field_id = " + field_id + ")" +
                       " and (c.acl_id = a.folder_id and c.quota_id=19)";
            Statement ps = ctx.prepareStatement(sql);
            ps.setDate(1, startdate);
            ps.setDate(2, enddate);
            ps.setDate(3, startdate);
            ps.setDate(4, startdate);
            ps.setDate(5, enddate);
            ps.setDate(6, enddate);
            ps.setDate(7, startdate);
            ps.setDate(8, enddate);
            result = ps.getRows();
        }
        return result;
    }

    /**
     * Each account's opening tag is followed by its licenses, each license's opening tag by its
     * seminars and '</semlicense>', and then '</account>'; map iteration order decides the order
     * of accounts.
     */
    private static String prepareAllSeminarXML(Map<String, String> accountMap,
            Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> seminarsMap) {
        StringBuilder builder = new StringBuilder();

        Iterator<String> iter = accountMap.keySet().iterator();
        while (iter.hasNext()) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml + "\n");
            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i=0; i<licids.size(); i++) {
                    String licxml = licMap.get(licids.get(i));
                    builder.append(licxml + "\n");
                    List<String> seminars = seminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j=0; j<seminars.size(); j++) {
                            builder.append(seminars.get(j));
                        }
                    }
                    builder.append("</semlicense>\n");
                }
            }
            builder.append("</account>\n");
        }
        return builder.toString();
    }

    public static String getAllAccountSeminarsInTimeframe(Context ctx,
            long accountid, Date startdate, Date enddate) throws Exception {
        // Gathers the account, its seminar licenses, loads and seminars in four queries, turns
        // each into XML fragments keyed by id strings, and joins them with prepareAllSeminarXML.
        String result = null;

        Map<String, String> accountMap = new HashMap<String, String>();

        // Dates are formatted in the context's timezone with this pattern; a null date becomes the
        // empty string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
        simpleDateFormat.setTimeZone(ctx.getTimezone());

        /* Get Accounts information */
        String sql = "select "
            + "account_id as accountid" + ", "
            + "name, domain_name as domainname" +
            " from pps_accounts WITH (NOLOCK) where "
                + "account_id=?";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        Row accountRow = ps.getRow();
        long account_id = accountRow.getLong("accountid");
        // Account and license names go through escapeSeminarName; the domain is written as read.
        String accountxml = "<account " + " actid=\"" + accountRow.getLong("accountid") +
                            "\" " + " name=\"" + escapeSeminarName(accountRow.getString("name")) +
                            "\"" + " domain=\"" + accountRow.getString("domainname") +
                            "\" "  + " >";
        accountMap.put("" + account_id, accountxml);

        Map<String, String> licenseMap = new HashMap<String, String>();
        Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();

        /* Get Licence Information */
        sql = "select s.sco_id as licid"
            + ", s.account_id as acctid"
            + ", s.name, q."
            + "date_begin, q.date_end, q."
            + "limit"
            + " from pps_scos s WITH (NOLOCK), pps_acl_quotas q WITH (NOLOCK) where "
            + "sco_id"
            + " in "
            + " ( select "
            + "sco_id"
            + " from pps_scos WITH (NOLOCK) where folder_id in "
            + " (select "
            + "sco_id"
            + " from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s."
            + "sco_id = t.tree_id and t.name = '{tree-type-seminars}' and "
            + "s.account_id=?" + " )) and s.sco_id=q."
            + "acl_id and q.quota_id="
            + "19 and disabled IS NULL";

        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        // Each license becomes an XML fragment and its id is appended to its account's list.
        Rows licensrows = ps.getRows();
        Iterator<Row> iter = licensrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");
            Date sDate    = row.getDate("date-begin",ctx.getTimezone());
            String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
            Date eDate    = row.getDate("date-end",ctx.getTimezone());
            String endate =  eDate != null ? simpleDateFormat.format(eDate) : "";
            long limit = row.getLong("limit");

            String licxml = "<semlicense "
                            +" licid=\"" + licid
                            + "\" accountid=\"" + acctid
                            + "\" name=\"" + escapeSeminarName(licname)
                            + "\" startdate=\"" + (stdate != null ? stdate : "")
                            + "\" enddate=\"" + (endate != null ? endate : "")
                            + "\" limit=\"" + limit + "\" >";
            licenseMap.put("" + licid, licxml);

            List<String> licensids = accountlicMap.get("" + acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add("" + licid);
                accountlicMap.put("" + acctid, licensids);
            } else {
                licensids.add("" + licid);
            }

        }

        // If the field lookup fails, 311 is used as the field id.
        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        long field_id = 0;
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {
            field_id = 311;
        }

        /* Expected Load from pps_acl_fields*/
        Map<String, String> semLoadMap = new HashMap<String, String>();
        // Loads are read only for seminars lying fully inside the range, while the seminar query
        // below also takes any that overlap it; an overlapping seminar without a load row gets no
        // expected-load attribute.
        sql = " select acl_id as semid, value from pps_acl_fields"
        + " where acl_id in "
        + " (  select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s."
        + "sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id"
        + "=?" + " )) "
        + " and date_begin >=? and date_end <=? )"
        + " and field_id=? ";
        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        ps.setDate(2, startdate);
        ps.setDate(3, enddate);
        ps.setLong(4,field_id);
        Rows aclrows = ps.getRows();
        iter = aclrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            String val = row.getString("value");
            semLoadMap.put("" + semid, val);
        }

        Map<String, List<String>> seminarsMap = new HashMap<String, List<String>>();
        sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end "
        + " from pps_scos WITH (NOLOCK) where folder_id in  "
        + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
        + " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  )) "
        + " and (( date_begin >= ? "
        + " and date_end <= ? ) "
        + " or ( date_begin <=? and date_end >= ? ))"
        + "and disabled IS NULL";
        ps = ctx.prepareStatement(sql);
        ps.setLong(1, accountid);
        ps.setDate(2, startdate);
        ps.setDate(3, enddate);
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        Rows semrows = ps.getRows();
        iter = semrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            long account = row.getLong("account-id");
            String seminarname = row.getString("name");
            long semlicid = row.getLong("semlicid");
            Date sDate    = row.getDate("date-begin",ctx.getTimezone());
            String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
            Date eDate    = row.getDate("date-end",ctx.getTimezone());
            String endate =  eDate != null ? simpleDateFormat.format(eDate) : "";
            String seminarxml = "<seminar "
                                + " semid=\"" + semid
                                + "\" accountid=\"" + account
                                + "\" name=\"" + escapeSeminarName(seminarname)
                                + "\" startdate=\"" + stdate
                                + "\" enddate=\"" + endate
                                + "\"";
            // expected-load is added only when a load row was found.
            String load = semLoadMap.get("" + semid);
            if (load != null) {
                seminarxml = seminarxml + " expected-load=\"" + load + "\"";
            }
            seminarxml = seminarxml + " />";
            // Seminars are grouped under their license folder id.
            List<String> semxmls = seminarsMap.get(String.valueOf(semlicid));
            if (semxmls == null) {
                semxmls = new ArrayList<String>();
                semxmls.add(seminarxml);
                seminarsMap.put("" + semlicid, semxmls);
            }
            else {
                semxmls.add(seminarxml);
            }
        }

        result = prepareAllSeminarXML(accountMap, accountlicMap, licenseMap, seminarsMap);
        return result;
    }

    /**
     * Replaces the five characters ', ", <, > and & with XML entities and copies everything else
     * unchanged. A null name returns null.
     */
    private static String escapeSeminarName(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; ++strIdx) {
            char ch = str.charAt(strIdx);
            if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '&') {
                sb.append("&amp;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static boolean isTrackingEnabled(Context ctx, Id scoId)
    throws Exception {
        // True when the sco's current-version type-0 asset has an interaction of type 14.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * "
                + "FROM pps_scos sco, pps_sco_assets sa,"
                + "pps_asset_interactions ai "
                + "WHERE sco.sco_id=? "
                + "AND sco.sco_id = sa.sco_id"
                + " AND sco.version = sa.version"
                + " AND ai.asset_id = sa.asset_id"
                + " AND sa.asset_type = "
                + "0"
                + " AND ai.interaction_type="
                + "14 ");
        ps.setId(1, scoId);
        try {
            Row row = ps.getRow();
            row.getId(Sco.ID);
            return true;
        } catch (StatusException.NoData e) {
            return false;
        }
    }


    public static String getCampaignId(Context ctx, Id sco)
        throws Exception {

        // Newest response the current user gave to that type-14 interaction on the sco; the empty
        // string when there is none.
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 td.response " +
                "FROM pps_scos sco, pps_sco_assets sa, " +
                "pps_asset_interactions ai, " +
                "pps_transcript_details td, pps_transcripts t " +
                "WHERE sco.sco_id = sa.sco_id " +
                "AND sco.version = sa.version " +
                "AND sa.asset_id = ai.asset_id " +
                "AND sa.asset_type = 0 " +
                "AND ai.interaction_type=14 " +
                "AND ai.interaction_id =  td.interaction_id " +
                "AND td.transcript_id = t.transcript_id " +
                "AND t.principal_id = ? " +
                "AND sco.sco_id = ? " +
                "ORDER BY td.date_created DESC");
        ps.setId(1, ctx.getUser());
        ps.setId(2, sco);
        try {
            Row row = ps.getRow();
            return row.getString("response");
        } catch (StatusException.NoData e) {
            return "";
        }
    }

    public static Rows getEmailAliases(Context ctx, List<Row> emailAliasGroupList, Filter filter)
            throws Exception {
        // Each group adds ' ?,' and the last comma becomes ')': two groups give 'IN(  ?, ?)'.
        StringBuffer queryString = new StringBuffer(
                "SELECT alias.* FROM pps_email_aliases alias, " +
                "pps_email_alias_groups grp WHERE alias." +
                "disabled IS NULL AND " +
                "alias.group_id = grp.group_id" +
                " AND grp.group_id IN( ");
        for(int i = 0; i < emailAliasGroupList.size(); i++ ) {
            queryString.append(" ?,");
        }
        queryString.setCharAt(queryString.length() - 1, ')');

        Statement ps = ctx.prepareStatement(queryString.toString(),filter);
        for(int i = 0; i < emailAliasGroupList.size(); i++ ) {
            Row emailAliasGroupInfo = emailAliasGroupList.get(i);
            ps.setId(i+1, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
        }

        return ps.getRows();
    }

    public static Row getEmailDetail(Context ctx, Id actionId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT d.*, a.* " +
                "FROM pps_email_details d, pps_email_aliases a " +
                "WHERE d.email_alias_id = a.email_alias_id" +
                " AND a.disabled IS NULL AND d.action_id = ?");
        ps.setId(1, actionId);
        return ps.getRow();
    }

    public static Rows getRegistrationQuestionResponses(Context ctx, Id scoId) throws Exception {
        // Counts how often each response was given to true/false, choice and checkbox interactions
        // of the sco's assets across transcripts in status P, F, C or I; the sco id is bound first
        // for the assets and last for the transcripts.
        Statement ps = ctx.prepareStatement("SELECT interaction_id, response, " +
                " COUNT(response) as num_selected" +
                " FROM " +
                "(SELECT ai.interaction_id, " +
                "ti.response, ai.interaction_type " +
                "FROM " +
                " pps_transcripts tr, pps_transcript_details ti, " +
                "pps_asset_interactions ai, pps_sco_assets sa " +
                "WHERE sa.sco_id = ? " +
                "AND sa.asset_id = ai.asset_id " +
                "AND ai.interaction_type IN (? ,?, ?) " +
                "AND tr.sco_id= ? " +
                "AND tr.status IN ('P', 'F', 'C', 'I') " +
                "AND tr.transcript_id = ti.transcript_id " +
                "AND ti.interaction_id = ai.interaction_id " +
        ") t " +
        " GROUP BY interaction_id, response ");
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_TRUE_FALSE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHECKBOX);
        ps.setId(++paramIndex, scoId);
        return ps.getRows();
    }

    public static Id getOriginalMeeting(Context ctx, Id folderId)
        throws Exception {
        Id meetingid = null;
        // Scans the session's transcripts not in status 'C' and returns the first sco whose source
        // id equals folderId's database id, or null.
        Statement ps = ctx.prepareStatement(
                "select ps.sco_id as scoid, ps.source_sco_id as sourceid " +
                "from pps_scos ps WITH (NOLOCK), pps_transcripts pst WITH (NOLOCK) " +
                " where ps.sco_id= pst.sco_id and " +
                "pst.status!='C" +
                "' and pst.session_id=?");
        ps.setId(1, ctx.getSession());
        Rows rows = ps.getRows();
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Id scoid = row.getId("scoid");
            long sourceid = row.getLong("sourceid");
            if (sourceid == folderId.getDatabaseId()) {
                meetingid = scoid;
                break;
            }
        }
        return meetingid;

    }

    public static Row getEmailAlias(Context ctx, Id groupId, String name, String email)
                throws Exception {

        Statement ps = ctx.prepareStatement("SELECT * FROM " +
                "PPS_EMAIL_ALIASES WHERE group_id = ?  AND " +
                "name = ? AND email = ?");

        int index = 1;
        ps.setId(index++, groupId);
        ps.setString(index++,name);
        ps.setString(index++, email);

        return ps.getRow();
    }

    public static boolean hasReviewTranscript(Context ctx,
            Id sco) throws Exception{
        // Tests for a transcript of the current user on the sco in status 'R'.
        String sql = "select transcript_id" +
            " from pps_transcripts WITH (NOLOCK) where " +
            "sco_id = ? and " +
            "principal_id = ? and " +
            "status = '"
            + "R" + "'";
        Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
        ps.setId(1,sco);
        ps.setId(2,ctx.getUser());
        return ps.getRow().getBoolean(
                DBRows.ResultType.EXISTS.toString().toLowerCase());
    }

    public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
        // Looks up the banner sco by fixed name in the same account as sco; one whose disabled
        // date is still in the future counts.
        Statement ps = ctx.prepareStatement(
            "SELECT TOP 1 s1.* " +
                "FROM pps_scos s1 " +
                "WHERE s1.account_id in " +
                "(SELECT s2.account_id " +
                "FROM pps_scos s2 " +
                "WHERE s2.sco_id=?) " +
                "AND s1.name = '{custom-webapp-banner}' " +
                "AND (s1.disabled is null " +
                "OR s1.disabled > GETUTCDATE())");
        ps.setId(1, sco);
        return ps.getRow();
    }

    public static Rows getAllPossiblePollResponses(Context ctx, ActionRequest req,
            Row eventSco) throws Exception {
        // Responses of choice, multiple-answer and open-ended interactions attached to the event
        // through pps_sco_interactions, with a Filter built from the request.
        Statement ps = ctx.prepareStatement( "SELECT ai.INTERACTION_ID, " +
            " R.RESPONSE, R.DESCRIPTION" +
            " FROM PPS_ASSET_INTERACTIONS AS ai , "
            + "PPS_SCO_INTERACTIONS as s, PPS_ASSET_RESPONSES AS r" +
            " WHERE  s.sco_id = ? and " +
            "s.INTERACTION_ID = ai.INTERACTION_ID and " +
            "ai.interaction_id = r.interaction_id"
            + " and ai.interaction_type" +
            " in (?,?,?) " , new Filter(req));
        int paramIndex = 0;
        ps.setId (++paramIndex, eventSco.getId(Sco.ID));
        ps.setLong (++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong (++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong (++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }
	/**
	 * Method to get the poll questions (choice, multiple answer and open
	 * ended) of an event.
	 */
	public static Rows getPollCount(Context ctx, ActionRequest req,
			Row eventSco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s WHERE s.SCO_ID = ? AND s.INTERACTION_ID = ai.INTERACTION_ID AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc",
				new Filter(req));
		int paramIndex = 0;
		ps.setId(++paramIndex, eventSco.getId(Sco.ID));
		ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
		return ps.getRows();
	}

	/**
	 * Method to get the registration questions of an event.
	 */
	public static Rows getRegistartionQuestionCount(Context ctx,
			ActionRequest req, Row eventSco) throws Exception {
		// The derived table sa takes the max version per sco and asset but rows are not limited to
		// it, so interactions of every asset linked to the sco are listed.
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID,ai.ASSET_ID, ai.NAME, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCOS as s, (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa WHERE  s.SCO_ID = ? AND sa.SCO_ID = s.SCO_ID  AND ai.ASSET_ID = sa.ASSET_ID order by ai.DISPLAY_SEQ asc",
				new Filter(req));
		int paramIndex = 0;
		ps.setId(++paramIndex, eventSco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Get the number of times the sco/folder has been viewed.
	 * 
	 * Views are captured via transcript records.
	 */
	public static Row getReportScoViews(Context ctx, ActionRequest req, Sco sco)
			throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT * from ( "
						+ "    SELECT "
						+ "         scos.sco_id, "
						+ "         scos.name AS name, "
						+ "         scos.type AS type, "
						+ "         CASE type WHEN -1 THEN 1 ELSE 0 END AS is_folder, "
						+ "           (SELECT count(*) "
						+ "          FROM pps_transcripts "
						+ "          WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I')) AS views, "
						+ "        (SELECT max(date_created) "
						+ "          FROM pps_transcripts "
						+ "          WHERE sco_id = scos.sco_id) AS last_viewed_date "
						+ "    FROM "
						+ "         pps_scos scos "
						+ "    WHERE "
						+ "         scos.sco_id = ? "
						+ "         AND scos.disabled IS NULL "
						+ ") t where 1 = 1 ", new Filter(req));
		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRow();
	}

	/**
	 * Get the number of views of the sco/folder per principal and creation
	 * date.
	 * 
	 * Views are captured via transcript records.
	 */
	public static Rows getReportScoViewsOnly(Context ctx, ActionRequest req,
			Sco sco) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT * "
						+ "FROM ( "
						+ "  SELECT principal_id, date_created, count(*) AS views "
						+ "    FROM pps_transcripts " + "    WHERE sco_id = ? "
						+ "    AND status IN ('P', 'F', 'C', 'I') "
						+ "   GROUP BY date_created, principal_id "
						+ ") t WHERE 1 = 1 ", new Filter(req));
		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Gets a list of SCO ids that have a profile of the given class
	 */
	public static Rows getScoProfileRowsForMigration(Context ctx,
			String className) throws Exception {
		// className is matched anywhere in the stored value by wrapping it in % wildcards.
		Statement ps = ctx
				.prepareStatement(" SELECT S.SCO_ID FROM PPS_ACL_FIELDS F, PPS_SCOS S "
						+ " WHERE F.ACL_ID = S.SCO_ID "
						+ "AND F.FIELD_ID = 75"
						+ " AND S.DISABLED IS NULL"
						+ "    AND F.VALUE LIKE ?");
		ps.setString(1, "%" + className + "%");
		return ps.getRows();
	}

	public static StringBuilder getUsersInEvent(Row scoInfo, boolean idsOnly)
			throws Exception {
		// Wraps EventDAL's user-list query as a derived table and selects only PRINCIPAL_ID.
		StringBuilder leadQuery = new StringBuilder();
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "
				+ EventDAL.getListOfUsersQuery(scoInfo.getString(Sco.ID), true,
						idsOnly) + ") as PRINCIPAL_INFO ");
		return leadQuery;
	}

	public static StringBuilder getQuestionStartQuery() throws Exception {
		// Opens 'CASE WHEN (' and leaves it unclosed; the caller appends the condition and then
		// getQuestionEndPartQuery, which supplies ') THEN 1 ...' and the rest of the query.
		StringBuilder leadQuery = new StringBuilder();
		leadQuery
				.append("SELECT PRINCIPAL_ID FROM ( SELECT  ALL_RESPONSES.PRINCIPAL_ID, CASE WHEN ( ");
		return leadQuery;
	}

	public static StringBuilder getQuestionEndPartQuery(Row scoInfo,
			List<Long> interactionIds) throws Exception {
		// Keeps each principal's latest response per interaction (responseVersion 1), matching
		// interactions through source_interaction_id or directly when there is none, over the sco
		// and its source. Principals whose CASE yields 1 are leads. The sco id and interaction ids
		// are written in: [10, 11] gives 'IN (10, 11)'.
		StringBuilder leadQuery = new StringBuilder();
		leadQuery
				.append(") THEN 1 ELSE 0 END as IS_LEAD FROM ( SELECT t.PRINCIPAL_ID, ai.INTERACTION_ID, ai.INTERACTION_TYPE, td.RESPONSE , ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID, td.INTERACTION_ID order by td.DATE_CREATED desc) as responseVersion FROM  PPS_TRANSCRIPTS AS t , PPS_SCOS as s, PPS_TRANSCRIPT_DETAILS as td , PPS_ASSET_INTERACTIONS ai, PPS_SCO_ASSETS as sa  WHERE s.SCO_ID = "
						+ scoInfo.getString(Sco.ID)
						+ " AND t.SCO_ID  in (s.SOURCE_SCO_ID, s.SCO_ID) AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID  AND sa.sco_id in (s.SOURCE_SCO_ID, s.SCO_ID) AND ai.asset_id = sa.asset_id AND ( ai.source_INTERACTION_ID = td.INTERACTION_ID OR ( td.INTERACTION_ID = ai.INTERACTION_ID AND ai.source_INTERACTION_ID IS NULL)) ");

		// An empty list adds no interaction filter.
		if (!interactionIds.isEmpty()) {
			leadQuery.append("AND ai.INTERACTION_ID IN (");
			int interactionIdIndex = 0;
			for (Long interactionId : interactionIds) {
				leadQuery.append(interactionId);
				if (++interactionIdIndex < interactionIds.size()) {
					leadQuery.append(", ");
				}
			}
			leadQuery.append(")");
		}

		leadQuery
				.append(") as ALL_RESPONSES  WHERE (ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null) GROUP BY ALL_RESPONSES.PRINCIPAL_ID ) questions_lead_table where questions_lead_table.is_lead =1 ");
		return leadQuery;
	}

	public static Row getLeadsCount(Context ctx, String leadQuery)
			throws Exception {
		// Counts the rows of whatever lead query text is passed in, run with no parameters and a
		// null filter.
		StringBuilder leadCountQuery = new StringBuilder();
		leadCountQuery.append("select count(*) as leadcount from ( " + leadQuery
				+ " ) as qualifiedLeadsList");
		Statement ps = ctx.prepareStatement(leadCountQuery.toString(), null);
		return ps.getRow();
	}

	public static Rows getLeadsCampaign(Context ctx, Row scoInfo,
			String leadQuery) throws Exception {
		StringBuilder leadCampaignQuery = new StringBuilder();
		// The left join keeps leads with no campaign response; they group under a null
		// campaign_id.
		leadCampaignQuery.append("select campaign_id, count(*) as leadcount from ( "
				+ leadQuery
				+ " ) as leadReport left join ( "
				+ getCampaignQuery(scoInfo)
				+ " )  as campaignReport on leadReport.principal_id = campaignReport.principal_id group by campaign_id");
		Statement ps = ctx
				.prepareStatement(leadCampaignQuery.toString(), null);
		return ps.getRows();
	}

	public static Rows findLeads(Context ctx, String leadQuery)
			throws Exception {
		Statement ps = ctx.prepareStatement(leadQuery, null);
		return ps.getRows();
	}

	public static StringBuilder getCampaignQuery(Row scoInfo) throws Exception {
		StringBuilder query = new StringBuilder();
		// Latest type-14 response per principal on the sco's current-version type-0 asset,
		// returned as campaign_id.
		query.append("select principal_id, response as campaign_id from ( "
				+ "SELECT td.response, t.principal_id, ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID  order by td.DATE_CREATED desc) as responseVersion "
				+ "FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai,pps_transcript_details td, pps_transcripts t "
				+ "WHERE sco.sco_id = sa.sco_id AND sco.version = sa.version AND sa.asset_id = ai.asset_id "
				+ "AND sa.asset_type = 0 AND ai.interaction_type=14"
				+ " AND ai.interaction_id =  td.interaction_id "
				+ "AND td.transcript_id = t.transcript_id "
				+ "AND t.SCO_ID = sco.SCO_ID "
				+ "AND sco.sco_id = "
				+ scoInfo.getString(Sco.ID)
				+ " "
				+ ") as ALL_RESPONSES  WHERE (ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null)");
		return query;
	}

	public static StringBuilder getDurationQuery(Row scoInfo, int minDuration)
			throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		// minDuration is in minutes and compared to a duration in seconds: 5 becomes 'duration >
		// 300'.
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "
				+ EventDAL.getDurationQuery(scoInfo.getString(Sco.ID))
				+ ") as PRINCIPAL_DURATION WHERE PRINCIPAL_DURATION.duration > "
				+ minDuration * 60 + " ");
		return leadQuery;
	}

	/**
	 * get list of Live Meetings in Sco-Shortcut with additional Fields:
	 * duration, name, participants, expected load
	 * 
	 * @param ctx
	 * @param seminarId
	 * @param filter
	 * @throws Exception
	 */
	public static Rows getSeminarSessions(Context ctx, Id seminarId,
			Filter filter) throws Exception {

		// The load field id falls back to 311 if the lookup fails.
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311L;
		}

		// For each enabled sco sourced from seminarId: duration in minutes, source name, expected
		// load and participant counts. Users count distinct user ids, guests count distinct
		// sessions without a user, and participants adds the two.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT s.*");
		sql.append(", (select DATEDIFF(minute, s.date_begin, s.date_end)) AS duration ");
		sql.append(", t_source_name.seminar_name ");
		sql.append(", t_expected_load.expectedload ");
		sql.append(", t_participants_guests.participants as guests ");
		sql.append(", t_participants_users.participants AS users ");
		sql.append(", t_participants_guests.participants + t_participants_users.participants AS participants ");

		sql.append("FROM pps_Scos s WITH (NOLOCK) ");

		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 value AS expectedload FROM pps_acl_fields af WITH (NOLOCK) WHERE s.sco_id = af.acl_id AND field_id = ?");
		sql.append(") t_expected_load ");

		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 name AS seminar_name FROM pps_scos s_src WITH (NOLOCK) WHERE s.source_sco_id = s_src.sco_id");
		sql.append(") t_source_name ");

		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.user_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NOT NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) > s.date_begin ");
		sql.append(") t_participants_users ");

		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.session_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) >= s.date_begin ");
		sql.append(") t_participants_guests ");

		sql.append("WHERE s.source_sco_id = ? AND s.[disabled] IS NULL ");

		Statement ps = ctx.prepareStatement(sql.toString(), filter);
		ps.setLong(1, field_id);
		ps.setId(2, seminarId);

		return ps.getRows();
	}

	/**
	 * count the seminar sessions of each seminar in a seminar license folder,
	 * returned as a list of scoid,count rows
	 * 
	 * @param ctx
	 * @param seminarLicenseId
	 * @throws Exception
	 */
	public static LinkedList<Row> getSeminarSessionCounts(Context ctx,
			Id seminarLicenseId) throws Exception {
		// The left join gives a seminar without sessions one row with a null session, counted as
		// 0, while each row of a seminar with sessions adds 1: sessions a and b give 2.
		LinkedList<Row> dest = new LinkedList<Row>();

		String sql = "SELECT A.SCO_ID AS SEMINARID, P.SCO_ID AS SESSIONID, P.NAME, P.TYPE FROM PPS_SCOS A WITH (NOLOCK)   "
				+ "LEFT OUTER JOIN PPS_SCOS P WITH (NOLOCK) ON  A.SCO_ID=P.FOLDER_ID  "
				+ "WHERE A.FOLDER_ID=? AND   (P.TYPE= ? OR P.TYPE IS NULL)  AND P.DISABLED IS NULL ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, seminarLicenseId);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);

		Rows rows = ps.getRows();

		Iterator<Row> iter = rows.iterator();
		Row row = null;
		String sessionId = null;
		long seminarId = 0;
		Map<String, Long> sessionCounts = new HashMap<String, Long>();

		while (iter.hasNext()) {
			row = iter.next();
			sessionId = row.getString("sessionid");
			seminarId = row.getLong("seminarid");
			// check if the mapping already exists, else create a new one
			Long count = sessionCounts.get("" + seminarId);
			if (count == null) {
				if (sessionId == null) {
					count = new Long(0);
				} else {
					count = new Long(1);
				}
			} else {
				count = new Long(count.longValue() + 1);
			}
			sessionCounts.put("" + seminarId, count);
		}

		// Rows carry scoid and count as strings, in the map's iteration order.
		Iterator countIter = sessionCounts.keySet().iterator();
		String key;
		Long value;
		while (countIter.hasNext()) {
			key = (String) countIter.next();
			value = sessionCounts.get(key);
			if (value != null) {
				row = Row.emptyRow();
				row.set("scoid", "" + key);
				row.set("count", "" + value);
				dest.add(row);
			}
		}
		return dest;
	}

	/**
	 * find all seminar sessions of a specific Seminar License that overlap
	 * the given timeframe
	 * 
	 * @param ctx
	 * @param seminarLicId
	 * @throws Exception
	 */
	public static Rows findAllSeminarSessionsInLicenseWithinTimeframe(
			Context ctx, Id seminarLicId, Date startdate, Date enddate,
			boolean excludeCanceledEvents) throws Exception {
		Rows result = null;

		// Seminar rooms are the meeting-type descendants of the license found through
		// getExpandedContents; none means an empty result without a second query.
		ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
		aReq.set("filter-type", Sco.TYPE_MEETING);
		Filter filter = new Filter(aReq);
		Rows rows = getExpandedContents(ctx, seminarLicId, filter, false);
		if (rows.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}
		// Room ids go into the SQL as a comma list.
		String seminarRooms = DBUtilityQueries.columnToCsvString(
				rows.iterator(), Sco.ID);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(" sco.SCO_ID, sco.ACCOUNT_ID, sco.FOLDER_ID,");
		sql.append(" sco.NAME, sco.URL_PATH, sco.SOURCE_SCO_ID, ");
		sql.append(" sco.DATE_BEGIN, sco.DATE_END ");
		sql.append(" FROM PPS_SCOS sco WITH (NOLOCK)");

		// With excludeCanceledEvents, scos with no event detail row or a not-cancelled status are
		// kept.
		if (excludeCanceledEvents) {
			sql.append(" LEFT JOIN PPS_EVENT_DETAILS ed WITH (NOLOCK) ON sco.SCO_ID = ed.EVENT_ID ");
		}

		sql.append(" WHERE sco.SOURCE_SCO_ID IN (" + seminarRooms + ") ");
		// Strict overlap: a session that begins exactly at enddate or ends exactly at startdate is
		// left out; enddate binds first.
		sql.append(" AND (sco.DATE_BEGIN < ? and sco.DATE_END > ? ) ");
		sql.append(" AND (sco.TYPE = ? OR sco.TYPE=?) ");
		sql.append(" AND DISABLED is NULL ");

		if (excludeCanceledEvents) {
			sql.append(" AND (ed.EVENT_ID IS NULL OR ed.EVENT_STATUS = ?) ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		ps.setDate(1, enddate);
		ps.setDate(2, startdate);
		ps.setLong(3, Sco.TYPE_EVENT);
		ps.setLong(4, Sco.TYPE_SEMINAR_SESSION);
		if (excludeCanceledEvents) {
			ps.setLong(5, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}
		result = ps.getRows();

		return result;
	}

	/**
	 * get the total load of all Seminar Sessions in a specific timeframe
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public static long getTotalSeminarSessionsLoad(Context ctx,
			Date startdate, Date enddate, int loadvalue) throws Exception {
		// Same sum as getClusterSeminarLoad, with 311 as the field id when lookup fails and
		// loadvalue as the threshold; any failure reading the sum leaves 0.
		long result = 0;

		// get load-field-id
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311L;
		}

		String sql = "select sum( cast(paf.value as int)) as totalseminarload from pps_acl_fields paf WITH (NOLOCK) where paf.acl_id in  ( " +
				"select sco_id from pps_scos p WITH (NOLOCK) where (p.type=? or p.type= ?) and (p.disabled is null) " +
				"\tand ( ( p.date_begin >= ? and p.date_end <=  ? ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) " +
				"\t\t\t or (p.date_begin <= ? and p.date_end >= ?  )  " +
				") " +
				"and paf.field_id=? and (paf.value is not null) and (cast(paf.value as int)>?)) ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		ps.setLong(11, field_id);
		ps.setLong(12, loadvalue);

		Row row = null;
		try {
			row = ps.getRow();
			long seminarLoad = row.getLong("totalseminarload");
			result = result + seminarLoad;
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}


    public static long getSeminarSessionsLoad(Context ctx, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        // Sums quota-19 limits above ConfigProperty.quotaValueSemLicenseViolationThreshold for
        // enabled license folders of seminars with overlapping sessions; the IN list counts each
        // folder once.
        long result = 0;

        String sql = "select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK) " +
         " where acl_id in ( " +
         " select folder_id from pps_scos WITH (NOLOCK) " +
         " where sco_id in ( " +
         " select source_sco_id from pps_scos WITH (NOLOCK) " +
         " where ((type= ? or type = ?) and ( " +
         " ( date_begin >= ? and date_end <= ?) " +
         " or (date_begin <= ? and date_end >= ? ) " +
         " or (date_begin <= ? and date_end >= ? ) " +
         " or (date_begin <= ? and date_end >= ? ) ) " +
         " and disabled is null ) " +
         " ) and disabled is null ) " +
         " and quota_id = 19 and limit > ? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, Sco.TYPE_EVENT);
        ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
        ps.setDate(3, startdate);
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        ps.setDate(6, startdate);
        ps.setDate(7, enddate);
        ps.setDate(8, enddate);
        ps.setDate(9, startdate);
        ps.setDate(10, enddate);
        ps.setLong(11, ConfigProperty.quotaValueSemLicenseViolationThreshold);

        try
        {
            Row row = ps.getRow();
            long quotaLoad = row.getLong("totalquotaload");
            result = result + quotaLoad;
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        return result;
    }

    public static Row getAssociatedSeminarSessionForSeminar(Context ctx, Id seminarId, Date startDate, long seminarLaunchBuffer) throws Exception
    {
        Row result = null;

        try
        {

            // seminarLaunchBuffer is in seconds: 600 moves the compared start 10 minutes later. A
            // session matches when it begins no later than start plus buffer and ends no earlier
            // than start; any error, no match included, returns null.
            Date buffedStartDate = new Date(startDate.getTime() + (seminarLaunchBuffer * 1000));

            String sql = "select a.sco_id , a.account_id , a.folder_id, a.name, " +
                    "a.url_path, a.date_begin, a.date_end from pps_scos a WITH (NOLOCK) " +
                    "where a.source_sco_id = ? " +
                    " and (a.type = ? or a.type=?) " +
                    " and ( a.date_begin <= ? and ? <= a.date_end ) " +
                    " and disabled is NULL ";

            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, buffedStartDate);
            ps.setDate(5, startDate);

            result = ps.getRow();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public static Row getAccountDetails(Context ctx, long accountid) throws Exception
    {

        String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);

        return ps.getRow();
    }

    public static Rows getLicenseForAccount(Context ctx, long accountid) throws Exception
    {

        // Licenses are the enabled scos directly under the account's seminars tree root with a
        // concurrent-user or named-webinar quota; a license with both quotas appears twice, and
        // rows are ordered by license id.
        String sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin, q.date_end, q.limit, q.quota_id " +
                     "from pps_scos s WITH (NOLOCK) , pps_acl_quotas q WITH (NOLOCK) " +
                     "where sco_id in " +
                     " ( select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
                     " (select sco_id from pps_scos s WITH (NOLOCK) , pps_trees t WITH (NOLOCK) " +
                     " where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )) " +
                     "and s.sco_id=q.acl_id and (q.quota_id=? or q.quota_id=?) and disabled IS NULL order by licid asc";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);
        ps.setLong(2, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        ps.setLong(3, AclQuota.TYPE_NAMED_WEBINAR);

        return ps.getRows();
    }

    public static Rows findAllSeminarsWithinTimeFrame(Context ctx, long accountid) throws Exception
    {

        // Lists the account's enabled seminars under its licenses without any date test.
        String sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end " +
                     " from pps_scos WITH (NOLOCK) where folder_id in " +
                     "  (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
                     " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) " +
                     "where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  ))" +
                     "and disabled IS NULL";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);

        return ps.getRows();
    }

    public static Rows findAllSessionsWithinTimeFrame(Context ctx, long accountid, Date startDate, Date endDate, int loadvalue, boolean excludeCanceledEvents) throws Exception
    {

        // Lists enabled events and seminar sessions overlapping the range with their expected
        // load; accountid above zero adds an account test and shifts every later placeholder by
        // one, which is why binding has two branches.
        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";

        Statement ps1 = ctx.prepareStatement(fieldsql);

        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);

        long field_id = 0;

        try
        {
            Row row = ps1.getRow();

            field_id = row.getLong("field-id");
        }
        catch (Exception e)
        {
            field_id = 311L;
        }

        StringBuilder query = new StringBuilder();

        query.append("SELECT p.sco_id as sessionid, p.account_id, p.SOURCE_SCO_ID as semid, p.name, p.url_path, p.date_begin, " +
            " p.date_end, p.type as session_type, p.date_modified, cast(paf.value as int) as expload " +
            " from pps_scos p WITH (NOLOCK) ");

        // for canceled events, ignore them.
        if (excludeCanceledEvents) {
            query.append("LEFT JOIN pps_event_details ed on p.sco_id = ed.event_id");
        }

        query.append(", pps_acl_fields paf WITH (NOLOCK) where ( ");

        if (accountid > 0)
        {
            query.append(" p.account_id=? and ");
        }

        // Overlap: a sco inside the range, or one that starts by enddate and ends at or after
        // startdate.
        query.append(
            " (( date_begin >= ?  and date_end <= ? ) " +
            " or ( date_begin <= ? and date_end >= ? )) " +
            " and (type =? or type=? ) " +
            " and disabled IS NULL ) " +
            " and (paf.acl_id = p.sco_id  and field_id=? and value is not null ");

        // loadvalue is written into the text, not bound, so it adds no placeholder.
        if (loadvalue > 0)
        {
            query.append(" and cast(paf.value as int) > " + loadvalue);
        }

        if (excludeCanceledEvents)
        {
            query.append(" and (ed.EVENT_ID IS NULL or ed.EVENT_STATUS = ?)");
        }

        query.append(" ) ");

        Statement ps = ctx.prepareStatement(query.toString());

        if (accountid > 0)
        {
            ps.setLong(1, accountid);
            ps.setDate(2, startDate);
            ps.setDate(3, endDate);
            ps.setDate(4, endDate);
            ps.setDate(5, startDate);
            ps.setLong(6, Sco.TYPE_EVENT);
            ps.setLong(7, Sco.TYPE_SEMINAR_SESSION);
            ps.setLong(8, field_id);

            if (excludeCanceledEvents)
            {
                ps.setLong(9, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
        }
        else
        {
            ps.setDate(1, startDate);
            ps.setDate(2, endDate);
            ps.setDate(3, endDate);
            ps.setDate(4, startDate);
            ps.setLong(5, Sco.TYPE_EVENT);
            ps.setLong(6, Sco.TYPE_SEMINAR_SESSION);
            ps.setLong(7, field_id);

            if (excludeCanceledEvents)
            {
                ps.setLong(8, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
        }

        return ps.getRows();
    }

    /**
     * Counts the participants of a concluded seminar session from its pps_transcripts records.
     *
     * Note: DISTINCT ISNULL(pts.principal_id, -pts.session_id) is to count by login id, and anonymous by session id
     */
    public static long getConcludedSeminarSessionParticipants(Context ctx, Id seminarId, Date sessionBegin, Date sessionEnd) throws Exception
    {
        long participants = 0;

        StringBuffer sqlStrBfr = new StringBuffer("select count(DISTINCT ISNULL(pts.principal_id, -pts.session_id)) as participants ");
        sqlStrBfr.append("from pps_transcripts pts WITH (NOLOCK) ");
        sqlStrBfr.append("where pts.sco_id = ? ");
        sqlStrBfr.append("  and pts.asset_id is not NULL ");                                   // views only
        sqlStrBfr.append("  and pts.status in ('C', 'P', 'F', 'I') ");
        sqlStrBfr.append("  and pts.date_created <= ? ");                                      // started before session closed
        sqlStrBfr.append("  and ISNULL(pts.date_closed, DATEADD(SECOND, ?, pts.date_created)) >= ? ");          // ended after session started

        Statement ps = ctx.prepareStatement(sqlStrBfr.toString());
        ps.setId(1, seminarId);
        ps.setDate(2, sessionEnd);

        // date closed may be missing, so make up the duration as the diff if needed
        long duration = (sessionEnd.getTime() - sessionBegin.getTime())/1000;
        // The session length in seconds stands in for an open transcript's end: 10:00 to 11:00
        // gives 3600, so an unclosed transcript counts as lasting until date_created plus one
        // hour.
        ps.setLong(3, duration);
        ps.setDate(4, sessionBegin);

        Row row = ps.getRow();
        participants = row.getLong("participants");

        if (participants == 0)
        {
            logger.info("No transcript records were found for seminar " + seminarId.getDatabaseId() + " between " + sessionBegin + " and " + sessionEnd);
        }

        return participants;
    }

    public static Rows getSeminarSessionAssetIds(Context ctx, Id seminarId, Date sessionBegin, Date sessionEnd) throws Exception
    {
        // BETWEEN includes both bounds; only completed ('C') transcripts are used.
        String sql = "select distinct asset_id from pps_transcripts pts WITH (NOLOCK) where " +
                "pts.sco_id=? and (pts.date_created between ? and ?) and pts.status='C' ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, seminarId);
        ps.setDate(2, sessionBegin);
        ps.setDate(3, sessionEnd);

        return ps.getRows();
    }

    public static Row getNextSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        // Earliest enabled event or session of the seminar starting at or after startTime; errors,
        // no match included, are logged and give null.
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK) where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) " +
                " and p.disabled IS NULL and p.date_begin>= ? order by p.date_begin asc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getNextSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }
    /** 
     * Get next upcoming seminar session with size of 600 or more participants.
     */
    public static Row getNextUpcomingLargeSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        // Same as getNextSeminarEventSession, but the session must also have an acl field whose
        // integer value is 600 or more.
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK), pps_acl_fields paf WITH (NOLOCK) "
            + "where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) "
                + " and p.disabled IS NULL and p.date_begin>= ? and (p.sco_id=paf.acl_id and cast(paf.value as int) >=600) order by p.date_begin asc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getNextSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }

    public static Row getPreviousSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        // Latest-starting enabled session of the seminar that has ended by startTime, or null.
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK) where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) " +
                " and p.disabled IS NULL and p.date_end <= ? order by p.date_begin desc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getPreviousSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }

    /**
     * Get the first upcoming seminar event session under a seminar license whose
     * begin date is at or after the current server time shifted by minOffset minutes.
     */
    public static Row getNextSeminarLicenseEventSession(Context ctx, Id licenseId, int minOffset) throws Exception
    {
        Row row = null;
        // Seminars are type-3, icon-3 scos in the license folder; minOffset is written in, so 15
        // looks only at sessions starting 15 minutes or more after now in UTC. Errors give null.
        String sql = "select top 1 * from PPS_SCOS WITH (NOLOCK) where SOURCE_SCO_ID in ( " +
                "select sco_id from PPS_SCOS S WITH (NOLOCK) where FOLDER_ID = ? and S.DISABLED IS NULL AND S.TYPE = 3 AND S.ICON = 3) " +
                "and (TYPE = ? or TYPE = ?) " +
                "and DISABLED IS NULL " +
                "and DATE_BEGIN >= DATEADD(mi, " + minOffset + ", GETUTCDATE()) " +    //where date_begin is in the future applying a minute offset
                "order by DATE_BEGIN ASC";            // get the first of these sessions

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, licenseId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);

        try
        {
            row = ps.getRow();
        }
        catch (Exception e){
        }

        return row;
    }

    public static long getSeminarSessionExtensionCount(Context ctx, Id sessionId) throws Exception
    {
        long result = 0;

        // Falls back to field id 331 if the lookup fails; a missing value gives 0.
        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";

        Statement ps1 = ctx.prepareStatement(fieldsql);

        ps1.setString(1, FieldName.AF_SEMINAR_EXTENSION_COUNT);

        long field_id = 0;

        try
        {
            Row row = ps1.getRow();

            field_id = row.getLong("field-id");
        }
        catch (Exception e)
        {
            field_id = 331L;
        }

        String sql = "select cast(pps_acl_fields.value as int) as count from pps_acl_fields where acl_id =? and field_id=? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, sessionId);
        ps.setLong(2, field_id);
        try
        {
            Row row = ps.getRow();

            result = row.getLong("count");
        }
        catch(Exception e)
        {

        }
        return result;
    }

    public static boolean isUserMeetingHostUnderLicense(Context ctx, Id licenseId){

        boolean ret = false;

        try{

            // True when the user, through any group, holds a host entry on a sco directly in the
            // license folder; no row raises from getRow and, like any other error, maps to false.
            String sql = " select TOP 1 * from pps_acl_entries pae WITH (NOLOCK) "
                    + " where pae.acl_id in ( select sco_id from pps_scos WITH (NOLOCK) where folder_id=  ?) "
                    + " and pae.principal_id in  (select GROUP_ID from pps_group_member_rollup pgmr WITH (NOLOCK) where pgmr.principal_id=?) "
                    + " and pae.permission_id=? ";

            Statement ps = ctx.prepareStatement(sql);

            ps.setId(1, licenseId);
            ps.setId(2, ctx.getUser());
            ps.setLong(3, AclEntry.HOST);

            ps.getRow();

            ret=true;

        }catch(Exception e){

            logger.info("Seminars not found with host permission for user message: " + e.getMessage());
        }

        return ret;
    }

    public static Boolean hasUserCreatedMeetings(Context ctx, Boolean includeDeleted) throws Exception{
        
    	// Meetings owned by the user through pps_acls with the meeting icon; includeDeleted also
    	// counts disabled ones.
    	String sql = " SELECT TOP 1 a.sco_id, a.name, a.url_path FROM pps_scos a INNER JOIN pps_acls b ON a.sco_id=b.acl_id " +
                         		 "WHERE b.owner_principal_id=? AND a.icon = ? "  +
                        		 (includeDeleted ? "" : " AND disabled is NULL");
		
        Statement ps = ctx.prepareStatement(sql);								
        ps.setId(1, ctx.getUser());
        ps.setLong(2, Sco.ICON_MEETING);
        
        return (ps.getRows().rowCount() > 0);
    }
    
    public static void updateScoURL(Context ctx, Id id, String urlPath) throws Exception {

    	String sql = " UPDATE pps_scos SET url_path=? WHERE sco_id=?";
        Statement ps = ctx.prepareStatement(sql);
		
		ps.setString(1, urlPath);
        ps.setId(2, id);
        
        ps.executeUpdate();
    }
    
    public static boolean hasRoomRecordings(Context ctx, Id roomScoId) throws Exception {
    	
    	// TOP 1 is enough to answer whether any recording exists.
    	Rows roomRecordings = getRoomRecordings(ctx, roomScoId, true);
    	
    	return (roomRecordings.rowCount() > 0);    	
    }
    
    public static Rows getRoomRecordings(Context ctx, Id roomScoId)  throws Exception {
    	return getRoomRecordings(ctx, roomScoId, false);
    }
    
    private static Rows getRoomRecordings(Context ctx, Id roomScoId, boolean getAnySco)  throws Exception {
    	// %s is filled with 'TOP 1' or nothing; recordings are enabled children of the room with
    	// either archive icon.
    	String sqlPattern = "SELECT %s SCO_ID FROM PPS_SCOS WHERE FOLDER_ID=? AND ICON IN (?, ?) AND DISABLED IS NULL";
    	String sqlTop = getAnySco ? "TOP 1" : "";
    	String sql = String.format(sqlPattern, sqlTop);    		
        Statement ps = ctx.prepareStatement(sql);
        
        ps.setId(1, roomScoId);
        ps.setLong(2, Sco.ICON_ARCHIVE);
        ps.setLong(3, Sco.ICON_MP4_ARCHIVE);
        
        return ps.getRows(); 
    }

    /**
     * Returns the tree type of specified sco, null if sco does not belong to any of the typed owning trees
     */
	public static String getTreeTypeOfSco(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT top 1 * FROM pps_trees WITH (NOLOCK) WHERE tree_id IN " +
			"    (SELECT parent_acl_id " +
			"     FROM pps_acl_rollup WITH (NOLOCK) " +
			"     WHERE acl_id = ?) ");

		ps.setId(1, sco);

		try {
			return ps.getRow().getString(Tree.TYPE);
		}
		catch (StatusException.NoData e) {
			return null;
		}
	}

	public static Row getScoByNameAndFolder(Context ctx, String name, Id folderSco) throws Exception
	{
		String sql = "SELECT * FROM PPS_SCOS  WHERE FOLDER_ID = ?  AND NAME = ? AND DISABLED IS NULL";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, folderSco);
		ps.setString(2, name);

		return ps.getRow();
	}

	public static Row getNamedVCLicenseSco(Context ctx, Id account) throws Exception
	{
		// The license sco is found in the account's course tree root by type and icon; a missing
		// tree makes getTreeByType throw.
		Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
		String sql = "SELECT * FROM PPS_SCOS WITH (NOLOCK) WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=?";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, account);
		ps.setId(2, tree.getId(Tree.ID));
		ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
		ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);

		return ps.getRow();
	}

	public static Row getNamedVCLicenseQuota(Context ctx, Id account) throws Exception
	{
		Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
		// Reads the quota row of that license sco; only an enabled license counts.
		String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) WHERE ACL_ID IN (SELECT SCO_ID FROM PPS_SCOS WITH (NOLOCK) WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=? AND DISABLED IS NULL)";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, account);
		ps.setId(2, tree.getId(Tree.ID));
		ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
		ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);

		return ps.getRow();
	}

	public static boolean isNamedVirtualClassroom(Context ctx, Id roomId)
	{
		// Starts true and turns false on any exception, including the NoData that getRow raises
		// for an unknown room.
		boolean result = true;

		try
		{
			String sql = "SELECT * FROM PPS_NAMEDVC_ROOMS WITH (NOLOCK) WHERE ROOM_ID = ? ";
			Statement ps = ctx.prepareStatement(sql);

			ps.setId(1, roomId);

			ps.getRow();
		}
		catch (Exception e)
		{
			result = false;
		}

		return result;
	}

	public static Row getNamedVirtualClassroomInfo(Context ctx, Id roomId)
	{
		// null when the room has no row or the query fails.
		Row result = null;

		try {
			String sql = "SELECT * FROM PPS_NAMEDVC_ROOMS WITH (NOLOCK) WHERE ROOM_ID = ? ";

			Statement ps = ctx.prepareStatement(sql);

			ps.setId(1, roomId);

			result = ps.getRow();
		}
		catch (Exception e)
		{

		}


		return result;
	}


	/** Return the required transcript by ID
	 * @param ctx
	 * @param transcriptId
	 * @param useCurrent return info about current meeting given no endDate
	 * @return the transcript row
	 * @throws Exception
	 */
	public static Transcript getTranscriptById(Context ctx, Id transcriptId, boolean useCurrent) throws Exception {
		// date_closed IS NULL means a closed transcript gives no row.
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
		// Any failure, no owner included, is logged at debug level and turns into null.
		Id result = null;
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
		// disabled comes from the allocation or, when that is null, from the allocation's group
		// principal; quota is the license's quota limit.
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
		// Needs an allocation, an existing group principal (ctx.fetch throws otherwise) and no
		// disabled date; any failure leaves null.
		Id result = null;
		try {
			//Find the webinar license allocated
			Row row = getNamedWebinarLicenseAllocation(ctx, principalId);
			//Validate the group exists
			ctx.fetch(new Principal(row.getId(NamedWebinarLicenseAllocation.GROUP_ID)));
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
			// Returns the updated row count; 0 means no allocation for that principal and license.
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
		// Sets the load field of enabled sessions whose source is an enabled sco in the license
		// folder; sessions without a load row get none.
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
		// True when a named-webinar quota row exists for the sco; any exception, NoData included,
		// gives false.
		boolean result = true;
		try {
			String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) WHERE ACL_ID = ? and QUOTA_ID=?";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, scoId);
			ps.setLong(2, AclQuota.TYPE_NAMED_WEBINAR);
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
		// license_quota is 0 when the license sco or the allocation's group principal is disabled,
		// and the quota limit otherwise.
		String sql = "select p.principal_id, s.account_id, s.sco_id, " +
				"s.folder_id, s.name, s.type, s.icon, s.url_path, " +
				"(case when s.disabled is not null then 0 when (select p1.disabled from pps_principals p1 where w.group_id = p1.principal_id ) is not null then 0 else q.limit end) as license_quota " +
				"from pps_named_webinar_license_allocation w WITH (NOLOCK) " +
				"left join pps_principals p on w.principal_id = p.principal_id " +
				"left join pps_scos s on w.license_id = s.sco_id " +
				"left join pps_acl_quotas q on w.license_id = q.acl_id " +
				"where p.account_id = ? ";
		Statement ps = ctx.prepareStatement(sql, new Filter(req));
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
		// Finds the account's license scos with a disabled allocation and disables them in chunks
		// of at most ConfigProperty.maxPsParameterCount ids per UPDATE, returning the total
		// updated count.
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
		// With a limit of 2000 and 4500 ids the UPDATEs take 2000, 2000 and 500.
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
			// scoIdsChunk is a view onto the list, so it is read fully here before the clear below
			// removes those elements.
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
			// Any exception, no row included, means not a webinar user.
			String sql = "select * from pps_named_webinar_license_allocation WITH (NOLOCK) where principal_id = ? and disabled is null ";
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, principalId);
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
		// minOffset is written in: only sessions and events starting at least one minute after now
		// in UTC are disabled, and running ones stay.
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
		// True when some ancestor of the sco in the rollup is a license that has an allocation.
		final String sql = "SELECT * FROM PPS_NAMED_WEBINAR_LICENSE_ALLOCATION as a left join PPS_ACL_ROLLUP as r on a.LICENSE_ID = r.PARENT_ACL_ID where r.ACL_ID = ? ";

		final Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, scoId);
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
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

		// An empty list returns an empty Rows without a query, so no empty IN list is sent.
		if (scoIdList.isEmpty()) {
			return Rows.getRows(Collections.<Row>emptyList());
		}

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT * ");
		stringBuilder.append("FROM PPS_SCOS s WITH (NOLOCK)");
		stringBuilder.append("WHERE s.DISABLED is NULL AND s.DATE_BEGIN > getutcdate() " +
				"AND s.SOURCE_SCO_ID IN (");
		// One placeholder per id; unlike getPresentAndFutureEventsByScos, the list is not split
		// into chunks.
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

		if (scoIdList.isEmpty()) {
			return Rows.getRows(Collections.<Row>emptyList());
		}
		// Works on a copy, so the caller's list is not emptied by the chunk removal.
		final List<Id> scoInternalList = new ArrayList<>(scoIdList);

		final int maxChunkSize = ConfigProperty.maxPsParameterCount;
		final List<Row> resultList = new ArrayList<>();
		// Each chunk runs its own query; DATE_END after now keeps running and future events.
		while (!scoInternalList.isEmpty()) {
			int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
			final List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT * ");
			stringBuilder.append("FROM PPS_SCOS s WITH (NOLOCK)");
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
		// The merged rows are sorted by begin date, since the chunks come back separately.
		final Rows scoRows = DBRows.getRows(resultList);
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
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	/**
	 * Checks if selected account ID has the named VC license option enabled
	 * @param ctx
	 * @param accountId
	 * @return boolean
	 */
	public static boolean isNamedVCLicenseEnabled(final Context ctx, final Id accountId)
			throws Exception {
		// Reads the account's acl field; a missing field means the option is off.
		AclField field = new AclField(accountId);
		field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);

		boolean namedVCLicenseOptionValue = false;
		try {
			namedVCLicenseOptionValue = ctx.fetch(field).getBoolean(AclField.VALUE);
		} catch (final StatusException.NoData e) {
			namedVCLicenseOptionValue = false;
		}
		return namedVCLicenseOptionValue;
	}

	public static Row getIdentityTicketByTranscript(Context ctx, Id transcriptId) throws Exception {
		// Newest not-attempted ('N') ticket created within the last oneTimeTokenValidityInMinutes
		// minutes: with 30 the window is the last half hour, written in as a negative DATEADD
		// offset.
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
		// INSERT ... SELECT ... WHERE NOT EXISTS makes the insert conditional in one statement: if
		// a valid unattempted ticket exists, nothing is inserted. The transcript id is bound
		// twice, for the new row and for the check.
		final StringBuilder insText = new StringBuilder();
		insText.append("INSERT INTO pps_identity_tickets (transcript_id, token, status, date_created) ");
		insText.append("SELECT TOP 1 ?, ?, ?, ? ");
		insText.append("WHERE NOT EXISTS(SELECT 1 FROM pps_identity_tickets it WHERE it.transcript_id = ? AND status = 'N' ");
		insText.append(" AND date_created >= DATEADD(mi, " + (-ConfigProperty.oneTimeTokenValidityInMinutes.intValue()) + ", GETUTCDATE()) ");
		insText.append(")");
		final Statement ps = ctx.prepareStatement(insText.toString());
		int index = 1;
		ps.setId(index++, transcriptId);
		ps.setSensitiveString(index++, token);
		ps.setString(index++, IdentityTicket.STATUS_NOT_ATTEMPTED);
		ps.setDate(index++, ctx.getDate());
		ps.setId(index++, transcriptId);
		ps.executeUpdate();		
	}

	public static Row getTranscriptByIdentityTicket(Context ctx, Id roomId,  String token) throws Exception {
		final StringBuilder cmdText = new StringBuilder();

		// The token must belong to a valid unattempted ticket, and the transcript must be on the
		// room itself or on a content sco whose source is the room; among several, the oldest
		// ticket wins.
		cmdText.append("SELECT TOP 1 t.* FROM pps_transcripts t ");
		cmdText.append("   JOIN pps_identity_tickets it ON it.transcript_id = t.transcript_id ");
		cmdText.append("   JOIN pps_scos s ON t.sco_id = s.sco_id ");
		cmdText.append("WHERE it.token = ? ");
		cmdText.append("   AND it.[status] = 'N' ");
		cmdText.append("   AND it.date_created >= DATEADD(mi, " + (-ConfigProperty.oneTimeTokenValidityInMinutes.intValue())  + ", GETUTCDATE()) ");
		cmdText.append("   AND (t.sco_id = ? OR (s.source_sco_id = ? AND s.[type] = ?)) ");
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
		final Statement ps = ctx.prepareStatement("DELETE FROM pps_identity_tickets WHERE date_created <= ? AND [status] = ?");
		ps.setDate(1, dateThreshold);
		ps.setLong(2, IdentityTicket.STATUS_COMPLETED);
		return ps.executeUpdates();
	}
}
