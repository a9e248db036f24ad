package com.adobe.connect.dal;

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
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for ACLs: their fields (pps_acl_fields), permission entries (pps_acl_entries,
 * pps_permissions), quotas (pps_acl_quotas, pps_acl_quotas_history, pps_threshold_exceeded),
 * preferences and access keys.
 */
public class ACLDAL {
	private static final Logger logger = LogManager.getLogger(ACLDAL.class);

	/**
	 * exists() reads its answer from the column named by the lowercased ResultType.EXISTS. Every
	 * caller prepares its query through wrapWithExists.
	 */
	private static final String EXISTS = DBRows.ResultType.EXISTS.toString().toLowerCase();

	private static boolean exists(Statement ps) throws Exception {
		return ps.getRow().getBoolean(EXISTS);
	}

	// ------------------------------------------------------------------ fields

	/**
	 * The fields of one acl as name/value rows, the name being the field's xml name.
	 */
	public static Rows getFields(Context ctx, Id acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT n.xml_name AS name, f.value FROM pps_acl_fields f, pps_field_names n "
				+ "WHERE f.acl_id = ? AND f.field_id = n.field_id");
		ps.setId(1, acl);
		return ps.getRows();
	}

	public static Rows getFields(Context ctx, String acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT n.xml_name AS name, f.value FROM pps_acl_fields f, pps_field_names n "
				+ "WHERE f.acl_id = ? AND f.field_id = n.field_id");
		ps.setString(1, acl);
		return ps.getRows();
	}

	public static Row getFieldName(Context ctx, Id fieldId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT field_id, xml_name FROM pps_field_names WHERE field_id = ?");
		ps.setId(1, fieldId);
		return ps.getRow();
	}

	/**
	 * @return the "value" row of one field of an acl; NoData when the acl has no such field
	 */
	public static Row getAclFieldValueById(Context ctx, Id acl, String field) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id = ? AND field_id = ?");
		ps.setId(1, acl);
		ps.setLong(2, Row.parseLong(field, AclField.FIELD_ID));
		return ps.getRow();
	}

	/**
	 * @return the field's value, or null when the acl has no such field
	 */
	public static String getAclFieldValue(Context ctx, Id acl, String field) throws Exception {
		try {
			// getRow throws NoData when no row matches; here that becomes null.
			return getAclFieldValueById(ctx, acl, field).getString(AclField.VALUE);
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	public static String getPasscodeInitVectorValue(Context ctx, Id sco) throws Exception {
		return getAclFieldValue(ctx, sco, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
	}

	/**
	 * Stores the recording passcode encrypted under a new init vector, and that init vector.
	 */
	public static void updateRecPasscodeAndInitVector(Context ctx, Row sco, String recPasscode) throws Exception {
		// A fresh init vector is made on every call. The passcode and its init vector must be
		// stored together, or the stored passcode can no longer be decrypted.
		String initVector = CryptoUtil.getRandomInitVector();
		ctx.update(new AclField(sco.getId(Sco.ID), FieldName.AF_MEETING_PASSCODE).set(AclField.VALUE,
				"#V1#" + CryptoUtil.encryptAESString(recPasscode, initVector)));
		ctx.update(new AclField(sco.getId(Sco.ID), FieldName.AF_MEETING_PASSCODE_INIT_VECTOR).set(AclField.VALUE, initVector));
	}

	/**
	 * The acl holding the field with the given value (training catalog shortcut lookups).
	 */
	public static Row getAclIdByFieldValueTC(Context ctx, String field, String value) throws Exception {
		// TOP 1 without ORDER BY: when several acls hold the value, any one of them may be
		// returned.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 acl_id FROM pps_acl_fields WHERE field_id = ? AND value = ?");
		ps.setLong(1, Row.parseLong(field, AclField.FIELD_ID));
		ps.setString(2, value);
		return ps.getRow();
	}

	/**
	 * The fields of an acl whose xml name contains the given text.
	 */
	public static Rows getAclFieldInfo(Context ctx, Id acl, String likeField) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT f.acl_id, f.field_id, f.value FROM pps_acl_fields f, pps_field_names n "
				+ "WHERE f.acl_id = ? AND f.field_id = n.field_id AND n.xml_name LIKE ?");
		ps.setId(1, acl);
		// The text is wrapped in %, so any % or _ it contains also acts as a wildcard.
		ps.setString(2, "%" + likeField + "%");
		return ps.getRows();
	}

	/**
	 * Every acl holding the given field, with its value.
	 */
	public static Rows fieldList(Context ctx, String field, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT acl_id, value FROM pps_acl_fields WHERE field_id = ?) x WHERE 1=1 ", filter);
		ps.setLong(1, Row.parseLong(field, AclField.FIELD_ID));
		return ps.getRows();
	}

	/**
	 * Every meeting passcode, decrypted with its acl's init vector.
	 */
	public static Rows decryptedFieldList(Context ctx, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT f.acl_id, f.value, "
				+ "(SELECT iv.value FROM pps_acl_fields iv WHERE iv.acl_id = f.acl_id AND iv.field_id = ?) AS init_vector "
				+ "FROM pps_acl_fields f WHERE f.field_id = ?) x WHERE 1=1 ", filter);
		// The first placeholder belongs to the init-vector subquery, the second to the outer
		// passcode filter.
		ps.setLong(1, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
		ps.setLong(2, FieldName.AF_MEETING_PASSCODE);
		List<Row> result = new ArrayList<Row>();
		for (Iterator<Row> i = ps.getRows().iterator(); i.hasNext();) {
			Row row = i.next();
			String value = row.getString(AclField.VALUE);
			// Result columns read back with hyphens in place of underscores, as with "java-id" and
			// "asset-id" elsewhere.
			String initVector = row.getString("init-vector");
			// Values without the prefix, or with no init vector on their acl, are returned as
			// stored.
			if (value != null && initVector != null && value.startsWith("#V1#"))
				value = CryptoUtil.decryptAESString(value, initVector);
			// Each result row carries only the acl id and the value.
			result.add(Row.emptyRow().set(AclField.ID, row.getString(AclField.ID)).set(AclField.VALUE, value));
		}
		return Rows.getRows(result);
	}

	/**
	 * Copies the source's fields the destination does not have yet.
	 */
	public static void copyAclFields(Context ctx, Id src, Id dest) throws Exception {
		// The NOT IN leaves fields the destination already has untouched; updateExistingAclFields
		// overwrites those. Fields only the destination has are kept in both cases.
		Statement ps = ctx.prepareStatement("INSERT INTO pps_acl_fields (acl_id, field_id, value) "
				+ "SELECT ?, s.field_id, s.value FROM pps_acl_fields s WHERE s.acl_id = ? "
				+ "AND s.field_id NOT IN (SELECT d.field_id FROM pps_acl_fields d WHERE d.acl_id = ?)");
		ps.setId(1, dest);
		ps.setId(2, src);
		ps.setId(3, dest);
		ps.executeUpdates();
	}

	/**
	 * Gives the fields the destination already has the source's values.
	 */
	public static void updateExistingAclFields(Context ctx, Id src, Id dest) throws Exception {
		// The IN clause restricts the update to fields the source has, so no destination value is
		// set to null by an empty subquery.
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_fields SET value = "
				+ "(SELECT s.value FROM pps_acl_fields s WHERE s.acl_id = ? AND s.field_id = pps_acl_fields.field_id) "
				+ "WHERE acl_id = ? AND field_id IN (SELECT s.field_id FROM pps_acl_fields s WHERE s.acl_id = ?)");
		ps.setId(1, src);
		ps.setId(2, dest);
		ps.setId(3, src);
		ps.executeUpdates();
	}

	/**
	 * Moves the listed fields of an acl to a (telephony) profile.
	 */
	public static void moveProfileFields(Context ctx, Id acl, Id profile, List<Long> fieldIds) throws Exception {
		// One placeholder per field id. They are bound in list order after the profile and acl
		// ids.
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < fieldIds.size(); i++)
			params.append(i > 0 ? ",?" : "?");
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_fields SET acl_id = ? WHERE acl_id = ? AND field_id IN (" + params + ")");
		int index = 0;
		ps.setId(++index, profile);
		ps.setId(++index, acl);
		for (Long fieldId : fieldIds)
			ps.setLong(++index, fieldId.longValue());
		ps.executeUpdates();
	}

	// ------------------------------------------------------------------ acls

	public static Row getScoOwnerPrincipal(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT acl_id, owner_principal_id FROM pps_acls WHERE acl_id = ? AND owner_principal_id IS NOT NULL");
		ps.setId(1, sco);
		return ps.getRow();
	}

	/**
	 * An enabled user holding the host permission on the sco.
	 */
	public static Row getScoOwnerByPermissions(Context ctx, Id sco) throws Exception {
		// TOP 1 without ORDER BY: with several enabled hosts, any one may be returned.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 p.principal_id FROM pps_acl_entries e, pps_principals p "
				+ "WHERE e.acl_id = ? AND e.permission_id = ? AND e.principal_id = p.principal_id "
				+ "AND p.type = ? AND p.disabled IS NULL");
		ps.setId(1, sco);
		ps.setLong(2, AclEntry.HOST);
		ps.setLong(3, Principal.TYPE_USER);
		return ps.getRow();
	}

	/**
	 * @param limited true to return at most dbMaxRows - 2 children
	 */
	public static Rows getChildren(Context ctx, Id acl, boolean limited) throws Exception {
		// dbMaxRows is written into the SQL, not bound. With dbMaxRows 1000 this selects TOP 998.
		Statement ps = ctx.prepareStatement("SELECT " + (limited ? "TOP " + (ConfigProperty.dbMaxRows - 2) + " " : "")
				+ "acl_id, parent_acl_id FROM pps_acls WHERE parent_acl_id = ?");
		ps.setId(1, acl);
		return ps.getRows();
	}

	public static boolean isChildAcl(Context ctx, Id parent, Id child) throws Exception {
		// Reads pps_acl_rollup rather than parent_acl_id, so any ancestor pair stored there
		// counts, not only the direct parent.
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(
				"SELECT acl_id FROM pps_acl_rollup WHERE acl_id = ? AND parent_acl_id = ?"));
		ps.setId(1, child);
		ps.setId(2, parent);
		return exists(ps);
	}

	/**
	 * Deletes an acl (its children already purged) and every row keyed by it.
	 */
	public static void purgeAcl(Context ctx, Id acl) throws Exception {
		// Rows keyed by the acl are removed before pps_acls itself. Entries where the acl is the
		// principal, and rollup rows where it is the parent, go too.
		String[] deletes = { "DELETE FROM pps_acl_fields WHERE acl_id = ?", "DELETE FROM pps_acl_multi_fields WHERE acl_id = ?",
				"DELETE FROM pps_acl_entries WHERE acl_id = ? OR principal_id = ?", "DELETE FROM pps_acl_quotas WHERE acl_id = ?",
				"DELETE FROM pps_acl_quotas_history WHERE acl_id = ?", "DELETE FROM pps_acl_preferences WHERE acl_id = ?",
				"DELETE FROM pps_access_keys WHERE acl_id = ?", "DELETE FROM pps_acl_rollup WHERE acl_id = ? OR parent_acl_id = ?",
				"DELETE FROM pps_acls WHERE acl_id = ?" };
		for (String sql : deletes) {
			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, acl);
			// Every statement containing " OR " has exactly two placeholders, both bound to the
			// acl. A new statement must follow that form.
			if (sql.indexOf(" OR ") > 0)
				ps.setId(2, acl);
			ps.executeUpdates();
		}
	}

	/**
	 * Whether the acl is a principal, and the types of the sco and of the tree holding it.
	 */
	public static Row getAclInfo(Context ctx, Id acl, int action) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.acl_id, "
				+ "(SELECT p.type FROM pps_principals p WHERE p.principal_id = a.acl_id) AS principal_type, "
				+ "(SELECT s.type FROM pps_scos s WHERE s.sco_id = a.acl_id) AS sco_type, "
				+ "(SELECT TOP 1 t.type FROM pps_trees t, pps_acl_rollup r WHERE r.acl_id = a.acl_id AND r.parent_acl_id = t.tree_id) AS tree_type "
				+ "FROM pps_acls a WHERE a.acl_id = ?");
		ps.setId(1, acl);
		return ps.getRow();
	}

	public static boolean isSeminar(Context ctx, Id acl) throws Exception {
		return ScoDAL.isSeminar(ctx, acl);
	}

	// ------------------------------------------------------------------ preferences and keys

	public static TimeZone getTimeZone(Context ctx, Id acl) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT t.java_id FROM pps_acl_preferences a, pps_enum_time_zones t "
				+ "WHERE a.acl_id = ? AND a.time_zone_id = t.time_zone_id");
		ps.setId(1, acl);
		// getRow throws NoData when the acl has no time zone preference. TimeZone.getTimeZone
		// returns GMT for an id it does not know.
		return TimeZone.getTimeZone(ps.getRow().getString("java-id"));
	}

	public static TimeZone getTimeZoneByTimeZoneId(Context ctx, Id timeZoneId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT java_id FROM pps_enum_time_zones WHERE time_zone_id = ?");
		ps.setId(1, timeZoneId);
		return TimeZone.getTimeZone(ps.getRow().getString("java-id"));
	}

	/**
	 * An access key that has not expired.
	 */
	public static AccessKey getAccessKey(Context ctx, String key) throws Exception {
		// Keys past date_expired never match; a null date_expired means the key does not expire.
		Statement ps = ctx.prepareStatement("SELECT " + new AccessKey().getSelectStar() + " FROM pps_access_keys "
				+ "WHERE access_key = ? AND (date_expired IS NULL OR date_expired > CURRENT_TIMESTAMP)");
		ps.setSensitiveString(1, key);
		return new AccessKey(ps.getRow());
	}

	// ------------------------------------------------------------------ permissions

	private static String principalsWithPermission(boolean notNullPermissionOnly) {
		// principal_id comes first so that type reads as the principal's type name
		return "SELECT p.principal_id, e.acl_id, p.name, p.login, p.type, p.is_primary, p.has_children, "
				+ (ConfigProperty.useEmailAsUID ? "(SELECT TOP 1 f.value FROM pps_acl_fields f WHERE f.acl_id = p.principal_id AND f.field_id = ?)" : "p.login")
				+ " AS display_uid, e.permission_id, "
				+ "(SELECT g.acl_id FROM pps_acls g WHERE g.acl_id = p.principal_id AND g.owner_principal_id IN "
				+ "(SELECT o.principal_id FROM pps_principals o WHERE o.account_id = p.account_id AND o.type = ? AND o.is_primary = 1 AND o.disabled IS NULL)) AS training_group_id "
				+ "FROM pps_principals p LEFT OUTER JOIN pps_acl_entries e ON e.principal_id = p.principal_id AND e.acl_id = ? "
				+ "WHERE p.account_id = ? AND p.disabled IS NULL" + (notNullPermissionOnly ? " AND e.permission_id IS NOT NULL" : "");
	}

	/**
	 * Binding order must match the placeholders of principalsWithPermission. The email field id is
	 * bound only when useEmailAsUID; then the course-admins type, the acl, and the account.
	 */
	private static void bindPrincipalsWithPermission(Context ctx, Statement ps, AclEntry acl) throws Exception {
		int index = 0;
		if (ConfigProperty.useEmailAsUID)
			ps.setLong(++index, FieldName.AF_EMAIL);
		ps.setLong(++index, Principal.TYPE_COURSE_ADMINS);
		ps.setId(++index, acl.getId(AclEntry.ID));
		ps.setId(++index, ctx.getAccount());
	}

	/**
	 * The account's principals with their permission on the acl (null when they have none).
	 */
	public static Rows getPermissions(Context ctx, AclEntry acl, boolean notNullPermissionOnly, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * FROM (" + principalsWithPermission(notNullPermissionOnly) + ") x WHERE 1=1 ", filter);
		bindPrincipalsWithPermission(ctx, ps, acl);
		return ps.getRows();
	}

	public static Row getPermissionsCount(Context ctx, AclEntry acl, Filter filter) throws Exception {
		// Always counts with permissions included or not, regardless of any notNullPermissionOnly
		// used for the matching list.
		Statement ps = ctx.prepareStatement("SELECT COUNT(*) AS count FROM (" + principalsWithPermission(false) + ") x WHERE 1=1 ", filter);
		bindPrincipalsWithPermission(ctx, ps, acl);
		return ps.getRow();
	}

	/**
	 * The permission entries on the folder holding the sco.
	 */
	public static Rows getFolderPermissions(Context ctx, Sco sco, boolean reqHasPasscode) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT p.principal_id, e.acl_id, p.name, p.login, p.type, p.has_children, e.permission_id"
				+ (reqHasPasscode ? ", (CASE WHEN EXISTS (SELECT f.acl_id FROM pps_acl_fields f WHERE f.acl_id = s.sco_id AND f.field_id = ?) "
						+ "THEN 'true' ELSE 'false' END) AS has_passcode" : "")
				+ " FROM pps_scos s, pps_acl_entries e, pps_principals p "
				+ "WHERE s.sco_id = ? AND e.acl_id = s.folder_id AND e.principal_id = p.principal_id");
		int index = 0;
		// The passcode field placeholder exists only when has_passcode is requested, so the sco
		// index shifts with it.
		if (reqHasPasscode)
			ps.setLong(++index, FieldName.AF_MEETING_PASSCODE);
		ps.setId(++index, sco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Whether the principal's own entry on the acl denies the permission bit.
	 */
	public static boolean isExplicitlyDenied(Context ctx, Id acl, String principal, long bit) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT z.permissions_denied AS denied FROM pps_acl_entries e, pps_permissions z "
				+ "WHERE e.acl_id = ? AND e.principal_id = ? AND e.permission_id = z.permission_id");
		ps.setId(1, acl);
		ps.setLong(2, principal);
		try {
			Row row = ps.getRow();
			// permissions_denied is a bit mask: denied 6 with bit 2 gives true. A null mask, or no
			// entry of the principal's own, means not denied; group entries are not consulted.
			return !row.isNull("denied") && (row.getLong("denied") & bit) != 0;
		} catch (StatusException.NoData e) {
			return false;
		}
	}

	/**
	 * Whether anyone (the public-access principal) may view the room.
	 */
	public static boolean isRoomPublic(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(
				"SELECT acl_id FROM pps_acl_entries WHERE acl_id = ? AND principal_id = ? AND permission_id IN (?, ?)"));
		ps.setId(1, sco);
		ps.setLong(2, Principal.ID_PUBLIC);
		ps.setLong(3, AclEntry.VIEW);
		ps.setLong(4, AclEntry.VIEW_HIDDEN);
		return exists(ps);
	}

	public static Rows getPrincipalWithAuthorPermissions(Context ctx, Id account) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT principal_id FROM pps_acl_entries WHERE acl_id = ? AND permission_id = ?");
		ps.setId(1, account);
		ps.setLong(2, AclEntry.AUTHOR);
		return ps.getRows();
	}

	/**
	 * Deletes the entries with the permission on the acl, except those of the given principals.
	 */
	public static void deletePermissionsByPermissionId(Context ctx, String permission, Id acl, Id[] principalsToIgnore) throws Exception {
		StringBuilder sql = new StringBuilder("DELETE FROM pps_acl_entries WHERE acl_id = ? AND permission_id = ?");
		// A null array is treated like an empty one, and each ignored principal adds one
		// placeholder.
		int ignored = principalsToIgnore == null ? 0 : principalsToIgnore.length;
		for (int i = 0; i < ignored; i++)
			sql.append(" AND principal_id <> ?");
		Statement ps = ctx.prepareStatement(sql.toString());
		int index = 0;
		ps.setId(++index, acl);
		ps.setLong(++index, permission);
		for (int i = 0; i < ignored; i++)
			ps.setId(++index, principalsToIgnore[i]);
		ps.executeUpdates();
	}

	/**
	 * The users in the group, directly or through nested groups.
	 */
	public static Rows getGroupMembers(Context ctx, String group) throws Exception {
		// The rollup table covers nested groups. Only enabled users are returned, not the groups
		// themselves.
		Statement ps = ctx.prepareStatement("SELECT m.principal_id FROM pps_group_member_rollup m, pps_principals p "
				+ "WHERE m.group_id = ? AND m.principal_id = p.principal_id AND p.type = ? AND p.disabled IS NULL");
		ps.setLong(1, group);
		ps.setLong(2, Principal.TYPE_USER);
		return ps.getRows();
	}

	public static String getLatestAssetId(Context ctx, String sco) throws Exception {
		// Highest version wins; a sco with no assets gives null.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 asset_id FROM pps_sco_assets WHERE sco_id = ? ORDER BY version DESC");
		ps.setLong(1, sco);
		try {
			return ps.getRow().getString("asset-id");
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	/**
	 * Logs a permission change (invited, enrolled, made-host, ...) of one principal on a sco.
	 */
	public static void recordPermissionActivity(Context ctx, String sco, String asset, String principal, String activityType) throws Exception {
		// INSERT from SELECT: an activityType with no matching description inserts nothing and
		// raises nothing.
		Statement ps = ctx.prepareStatement("INSERT INTO pps_permission_activities (sco_id, asset_id, principal_id, activity_type_id, date_created) "
				+ "SELECT ?, ?, ?, activity_type_id, CURRENT_TIMESTAMP FROM pps_enum_activity_types WHERE description = ?");
		ps.setLong(1, sco);
		ps.setLong(2, asset);
		ps.setLong(3, principal);
		ps.setString(4, activityType);
		ps.executeUpdates();
	}

	public static void recordPermissionActivity(Context ctx, String sco, String asset, Rows principals, String activityType) throws Exception {
		for (Iterator<Row> i = principals.iterator(); i.hasNext();)
			recordPermissionActivity(ctx, sco, asset, i.next().getString(Principal.ID), activityType);
	}

	// ------------------------------------------------------------------ quotas

	public static Row getQuota(Context ctx, Id acl, String type) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT " + new AclQuota().getSelectStar() + " FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?");
		ps.setId(1, acl);
		ps.setLong(2, type);
		return ps.getRow();
	}

	/**
	 * The acl itself or its nearest ancestor holding a quota of the type (content counts against
	 * its account's hard disk quota); the acl when none does.
	 */
	public static Id getQuotaAcl(Context ctx, Id acl, String type) throws Exception {
		// ORDER BY depth picks the nearest acl in the rollup that holds the quota. With none, the
		// acl itself is returned, and callers then look for the quota on it.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 r.parent_acl_id FROM pps_acl_rollup r, pps_acl_quotas q "
				+ "WHERE r.acl_id = ? AND q.acl_id = r.parent_acl_id AND q.quota_id = ? ORDER BY r.depth");
		ps.setId(1, acl);
		ps.setLong(2, type);
		try {
			return ps.getRow().getId("parent-acl-id");
		} catch (StatusException.NoData e) {
			return acl;
		}
	}

	/**
	 * One row of used and limit, both 0 when the acl has no such quota.
	 */
	public static Row getNumberOfUsedSeatsAndLimit(Context ctx, Id acl, String type) throws Exception {
		acl = getQuotaAcl(ctx, acl, type);
		// MAX with ISNULL makes the query always return exactly one row, so a missing quota gives
		// 0 and 0 instead of NoData.
		Statement ps = ctx.prepareStatement("SELECT ISNULL(MAX(used), 0) AS used, ISNULL(MAX(limit), 0) AS limit "
				+ "FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?");
		ps.setId(1, acl);
		ps.setLong(2, type);
		return ps.getRow();
	}

	public static boolean hasLimit(Context ctx, Id acl, String type) throws Exception {
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(
				"SELECT acl_id FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?"));
		ps.setId(1, acl);
		ps.setLong(2, type);
		return exists(ps);
	}

	/**
	 * Adds count to the used amount; a positive count must stay within the limit.
	 * @throws StatusException.NoAccess.NoQuota when the acl has no such quota or the limit would be passed
	 */
	public static void incrementQuota(Context ctx, Id acl, String type, long count) throws Exception {
		acl = getQuotaAcl(ctx, acl, type);
		// The limit test sits in the UPDATE itself, so check and increment are one statement. With
		// used 8, limit 10 and count 3, 11 is over 10, no row changes, and NoQuota is thrown. A
		// zero or negative count skips the limit test.
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = used + ? WHERE acl_id = ? AND quota_id = ?"
				+ (count > 0 ? " AND used + ? <= limit" : ""));
		ps.setLong(1, count);
		ps.setId(2, acl);
		ps.setLong(3, type);
		if (count > 0)
			ps.setLong(4, count);
		// Zero rows also means the quota acl holds no quota of this type; both cases throw the
		// same exception.
		if (ps.executeUpdates() == 0)
			throw new StatusException.NoAccess.NoQuota(type);
	}

	/**
	 * Unlike incrementQuota, this does not walk up to the quota acl, so acl must hold the quota
	 * itself.
	 */
	public static void updateQuota(Context ctx, Id acl, String type, long used) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = ? WHERE acl_id = ? AND quota_id = ?");
		ps.setLong(1, used);
		ps.setId(2, acl);
		ps.setLong(3, type);
		if (ps.executeUpdates() == 0)
			throw new StatusException.NoAccess.NoQuota(type);
	}

	/**
	 * @throws StatusException.NoAccess.NoQuota when amount more does not fit in the limit
	 */
	public static void checkQuotaAvailable(Context ctx, Id acl, String type, long amount) throws Exception {
		acl = getQuotaAcl(ctx, acl, type);
		Statement ps = ctx.prepareStatement("SELECT used, limit FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?");
		ps.setId(1, acl);
		ps.setLong(2, type);
		Row row;
		try {
			row = ps.getRow();
		} catch (StatusException.NoData e) {
			return;
		}
		// With used 8 and limit 10, amount 2 passes and amount 3 throws. An acl with no such quota
		// returns without throwing, so it is treated as unlimited.
		if (row.getLong(AclQuota.USED) + amount > row.getLong(AclQuota.LIMIT))
			throw new StatusException.NoAccess.NoQuota(type);
	}

	/**
	 * Monthly quotas are the pps_enum_quotas rows of type 0.
	 */
	public static boolean isMonthlyQuota(Context ctx, String type) throws Exception {
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(
				"SELECT quota_id FROM pps_enum_quotas WHERE quota_id = ? AND type = 0"));
		ps.setLong(1, type);
		return exists(ps);
	}

	/**
	 * Whether a monthly quota whose month is over (its usage restarting at 0) has room for amount.
	 */
	public static boolean monthlyQuotaCheck(Context ctx, String type, Id acl, long amount) throws Exception {
		if (!isMonthlyQuota(ctx, type))
			return false;
		// Only a quota whose period has ended matches. amount is then compared with the whole
		// limit, since usage restarts. A non-monthly type, or a period still running, gives false.
		Statement ps = ctx.prepareStatement("SELECT limit FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ? AND date_end <= CURRENT_TIMESTAMP");
		ps.setId(1, acl);
		ps.setLong(2, type);
		try {
			return amount <= ps.getRow().getLong(AclQuota.LIMIT);
		} catch (StatusException.NoData e) {
			return false;
		}
	}

	/**
	 * The quota of the license folder holding the seminar.
	 */
	public static Row getSeminarQuota(Context ctx, Id seminar, String type) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT " + new AclQuota().getSelectStar() + " FROM pps_acl_quotas "
				+ "WHERE acl_id = (SELECT parent_acl_id FROM pps_acls WHERE acl_id = ?) AND quota_id = ?");
		ps.setId(1, seminar);
		ps.setLong(2, type);
		return ps.getRow();
	}

	/**
	 * @return the named webinar quota of the seminar's license, or null when the license is not a named webinar license
	 */
	public static Row getNamedWebinarQuota(Context ctx, Id seminar) throws Exception {
		try {
			return getSeminarQuota(ctx, seminar, AclQuota.TYPE_NAMED_WEBINAR);
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	/**
	 * The meeting hosts quota of every account.
	 */
	public static Rows getNamedOrganizerQuotas(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT p.account_id, q.limit FROM pps_acl_quotas q, pps_principals p "
				+ "WHERE q.acl_id = p.principal_id AND q.quota_id = ? AND p.type = ? AND p.disabled IS NULL");
		ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
		ps.setLong(2, Principal.TYPE_LIVE_ADMINS);
		return ps.getRows();
	}

	public static Row getQuotaDetailsForConcurrentMeetingParticipants(Context ctx, Id account) throws Exception {
		return getQuota(ctx, account, AclQuota.TYPE_LIVE_USER);
	}

	public static Row getLatestQuotaHistoryRecord(Context ctx, Id acl, String type) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 history_id, acl_id, quota_id, date_begin, date_end, limit, soft_limit "
				+ "FROM pps_acl_quotas_history WHERE acl_id = ? AND quota_id = ? ORDER BY date_end DESC");
		ps.setId(1, acl);
		ps.setLong(2, type);
		return ps.getRow();
	}

	private static void addUsed(Context ctx, Id account, String type, long amount) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = used + ? WHERE acl_id = ? AND quota_id = ?");
		ps.setLong(1, amount);
		ps.setId(2, account);
		ps.setLong(3, type);
		// No matching row changes nothing and raises nothing, unlike incrementQuota and
		// updateQuota.
		ps.executeUpdate();
	}

	public static void updateBurstPackQuota(Context ctx, Id account, long overage) throws Exception {
		addUsed(ctx, account, AclQuota.TYPE_LIVE_OVERAGE, overage);
	}

	public static void updateMP4ConversionPackQuota(Context ctx, Id account, long overage) throws Exception {
		addUsed(ctx, account, AclQuota.TYPE_MP4_CONVERSION_PACKS, overage);
	}

	/**
	 * With a burst pack the meeting quotas (of the account, or of its two meeting trees) become
	 * unlimited; without one they go back to the soft limit.
	 */
	public static void updateMeetingQuotas(Context ctx, Id account, Id tree1, Id tree2, boolean burstPack, String type) throws Exception {
		// Without a burst pack, ISNULL falls back to the current limit when no soft limit was
		// stored.
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET limit = " + (burstPack ? "?" : "ISNULL(soft_limit, limit)")
				+ " WHERE quota_id = ? AND acl_id IN (?, ?)");
		int index = 0;
		if (burstPack)
			ps.setLong(++index, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		ps.setLong(++index, type);
		// A null tree id binds the account instead, so both placeholders always hold a value.
		ps.setId(++index, tree1 == null ? account : tree1);
		ps.setId(++index, tree2 == null ? account : tree2);
		ps.executeUpdates();
	}

	/**
	 * Sets the used count of the room's license to the number of its rooms running now.
	 */
	public static void updateMeetingSessionQuota(Context ctx, Id room) throws Exception {
		// used becomes the number of distinct rooms in the quota acl's folder with a host in
		// status A or S. The quota updated is the one on the room's parent acl.
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = "
				+ "(SELECT COUNT(DISTINCT h.sco_id) FROM pps_sco_active_hosts h, pps_scos s "
				+ "WHERE h.sco_id = s.sco_id AND s.folder_id = pps_acl_quotas.acl_id AND h.status IN ('A', 'S')) "
				+ "WHERE quota_id = ? AND acl_id = (SELECT parent_acl_id FROM pps_acls WHERE acl_id = ?)");
		ps.setLong(1, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
		ps.setId(2, room);
		ps.executeUpdates();
	}

	/**
	 * Resets the live user usage of accounts that have no meeting running.
	 * @return the number of accounts reset
	 */
	public static int resetIncorrectLiveUserUsage(Context ctx) throws Exception {
		// The batch size is written into the SQL text, so each call resets at most that many
		// accounts. Callers can repeat until 0 is returned.
		Statement ps = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = 0 WHERE quota_id = ? AND acl_id IN "
				+ "(SELECT TOP " + ConfigProperty.resetLiveUserUsageBatchSize + " q.acl_id FROM pps_acl_quotas q WHERE q.quota_id = ? AND q.used <> 0 "
				+ "AND NOT EXISTS (SELECT h.sco_id FROM pps_sco_active_hosts h, pps_scos s "
				+ "WHERE h.sco_id = s.sco_id AND s.account_id = q.acl_id AND h.status IN ('A', 'S')))");
		ps.setLong(1, AclQuota.TYPE_LIVE_USER);
		// quota_id appears in both the outer UPDATE and the subquery, so it is bound twice.
		ps.setLong(2, AclQuota.TYPE_LIVE_USER);
		return ps.executeUpdates();
	}

	// ------------------------------------------------------------------ threshold records

	private static Date day(Date date) {
		// Midnight in GMT, so every time within one GMT day gives the same record_date key.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Adds to the day's record of a quota reaching its threshold (pps_threshold_exceeded), creating it
	 * when missing.
	 */
	private static void addThresholdRecord(Context ctx, Id acl, String type, Id sco, Date date, long used, long limit, long thresholdPct,
			long count) throws Exception {
		// Updates the day's record first and inserts only when none matched. The CASE keeps
		// peak_used at the highest used value seen, which is why used is bound twice.
		Statement ps = ctx.prepareStatement("UPDATE pps_threshold_exceeded SET count = count + ?, "
				+ "peak_used = (CASE WHEN peak_used < ? THEN ? ELSE peak_used END) "
				+ "WHERE acl_id = ? AND quota_id = ? AND record_date = ?" + (sco == null ? " AND sco_id IS NULL" : " AND sco_id = ?"));
		ps.setLong(1, count);
		ps.setLong(2, used);
		ps.setLong(3, used);
		ps.setId(4, acl);
		ps.setLong(5, type);
		ps.setDate(6, day(date));
		if (sco != null)
			ps.setId(7, sco);
		if (ps.executeUpdates() > 0)
			return;
		ps = ctx.prepareStatement("INSERT INTO pps_threshold_exceeded (threshold_record_id, acl_id, quota_id, record_date, sco_id, "
				+ "peak_used, threshold_pct, threshold_absolute, count) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setId(1, ctx.getNextId());
		ps.setId(2, acl);
		ps.setLong(3, type);
		ps.setDate(4, day(date));
		ps.setId(5, sco);
		ps.setLong(6, used);
		ps.setLong(7, thresholdPct);
		// threshold_absolute receives the limit, not the computed threshold.
		ps.setLong(8, limit);
		ps.setLong(9, count);
		ps.executeUpdates();
	}

	/**
	 * Records a training user confirmed at or above the learners threshold.
	 */
	public static void addLearnerEntry(Context ctx, Id account, Date date, long thresholdPct) throws Exception {
		Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
		// getQuota throws NoData when the account has no training user quota. Each call adds
		// exactly 1 to the day's count.
		addThresholdRecord(ctx, account, AclQuota.TYPE_TRAINING_USER, null, date, quota.getLong(AclQuota.USED),
				quota.getLong(AclQuota.LIMIT), thresholdPct, 1);
	}

	/**
	 * Records a room's users at or above the threshold of the quota held by quotaAcl; count goes up
	 * on the join that crosses the threshold.
	 */
	public static void addConcurrentEntry(Context ctx, Id quotaAcl, Id sco, long used, long limit, int thresholdPct, long previous,
			Date date) throws Exception {
		// Rounds up. With limit 25 and 90 percent, 22.5 gives 23. used 23 is recorded; count rises
		// by 1 only when previous was 22 or less, otherwise only peak_used can change.
		long threshold = (long) Math.ceil((limit * thresholdPct) / 100.0);
		if (used < threshold)
			return;
		addThresholdRecord(ctx, quotaAcl, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING, sco, date, used, limit, thresholdPct,
				previous < threshold ? 1 : 0);
	}
}
