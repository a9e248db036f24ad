/*
 * Runs parameterized SQL for account data through the caller's Context: each static method builds
 * its SQL text, gets a Statement from ctx.prepareStatement, binds values by one-based position
 * with setId, setLong, setString or setDate, and returns Rows, a single Row, or runs an update.
 * Topics are account fields, features, hosts, SIP devices, product notifications, quotas and live
 * meetings, plus T-SQL reports that build a recursive calendar of time slots and left join
 * per-slot figures onto it. The only shared state is a logger; the Context supplies the current
 * account, user, date and new ids. Values must be bound in the exact order of the ? marks in the
 * built text.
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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.Reports;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Every member is static and takes the Context to run against, so the class is never instantiated
 * and keeps no per-call state between methods.
 */
public class AccountDAL {
	/**
	 * Written to only by updateAccountNotificationFeature, and only when debug logging is on.
	 */
	private static final Logger logger = LogManager.getLogger(AccountDAL.class);
	
	/**
	 * Soft-deletes one field definition of an account and then closes the gap it leaves in the
	 * display order. The two updates run as separate statements in this order: the first stamps
	 * disabled with the current time, and the second renumbers only rows whose disabled is still
	 * NULL, so the stamped field drops out of the count. A null accountId means the Context's
	 * current account.
	 */
	public static void deleteAccountField(Context ctx, Id field, String objectType, Id accountId) throws Exception {
	    Statement ps =
	            ctx.prepareStatement("" +
	                    "UPDATE pps_fields " +
	                    "SET disabled = CURRENT_TIMESTAMP " +
	                    "WHERE account_id = ? " +
	                    "    AND field_id = ? " +
	                    "    AND object_type = ? ");
	    // The same null fallback is applied again in the second statement, so both updates act on
	    // one account. Rows are matched on account, field id and object type together, so the same
	    // field id under another object type is left alone.
	    ps.setId(1, accountId == null ? ctx.getAccount() : accountId);
	    ps.setId(2, field);
	    ps.setLong(3, objectType);
	    // Must run before the renumbering, which ignores rows whose disabled is set.
	    ps.executeUpdates();

	    // Renumbers the surviving rows to 1..n by rank: each gets one plus the number of enabled
	    // rows of the same account and object type with a smaller display_seq. Example: enabled
	    // sequences 1, 3 and 4 after disabling 2 become 1, 2 and 3, because 3 has one smaller row
	    // and 4 has two. Rows that shared a display_seq before still share one after.
	    ps = ctx.prepareStatement("" +
	            "UPDATE pps_fields " +
	            "SET display_seq = 1 + " +
	            "   (SELECT count(*) " +
	            "    FROM pps_fields a " +
	            "    WHERE a.account_id = pps_fields.account_id AND " +
	            "        a.display_seq < pps_fields.display_seq AND " +
	            "        object_type = pps_fields.object_type AND " +
	            "        disabled IS NULL) " +
	            "WHERE account_id = ? AND " +
	            "    disabled IS NULL " +
	            "    AND object_type = ? ");
	    ps.setId(1, accountId == null ? ctx.getAccount() : accountId);
	    ps.setLong(2, objectType);
	    ps.executeUpdates();
	}
	
	/**
	 * Returns the enabled field definitions of an account, optionally narrowed to a
	 * comma-separated list of field ids, and hands the Filter to prepareStatement together with
	 * the {where_sql} and {order_by_sql} markers in the text.
	 */
	public static Rows getAccountFields(Context ctx, Id account, String idFilter, Filter filter) throws Exception {
	    // A null idFilter gives no ids and no IN clause. Any other string is split on commas, so
	    // an empty string still yields one empty element and therefore one placeholder.
	    String[] fieldIds = idFilter == null ? new String[0] : idFilter.split(",");
	    StringBuilder placeholders = new StringBuilder();
	    // One placeholder per id, commas between them: the input "12, 15" gives "?,?".
	    for (int i = 0; i < fieldIds.length; i++) {
	        placeholders.append(i == 0 ? "?" : ",?");
	    }
	    Statement ps = ctx.prepareStatement("SELECT " + new Field().getSelectStar() +
	        " FROM pps_fields a WHERE account_id = ? " +
	        "     AND a.disabled IS NULL " +
	        (idFilter == null ? "" : "AND a.field_id IN (" + placeholders + ")") +
	        " {where_sql} " +
	        " {order_by_sql} " , filter);
	    // Position 1 is always the account; ids follow from position 2 in the order they were
	    // listed, each trimmed so " 15" is bound as "15".
	    int paramIndex = 0;
	    ps.setId(++paramIndex, account);
	    for (String fieldId : fieldIds) {
	        ps.setLong(++paramIndex, fieldId.trim());
	    }
	    return ps.getRows();
	}
        
        /**
         * Counts the enabled field definitions of an account, across all object types when
         * objectType is empty, or for that one type otherwise. objectType must not be null,
         * because isEmpty is called on it both while building the text and while binding.
         */
        public static long getNumAccountFields(Context ctx, Id account, String objectType) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT count(*) AS total " +
                                            " FROM pps_fields a WHERE account_id = ? " +
                                            "     AND a.disabled IS NULL " +
                                            (!objectType.isEmpty() ? "     AND a.object_type = ? " : ""));
	    int paramIndex = 0;
	    ps.setId(++paramIndex, account);
            if (!objectType.isEmpty()){
                ps.setLong(++paramIndex, objectType);
	    }
	    // An aggregate without GROUP BY returns exactly one row, read back through its alias
	    // total.
	    return ps.getRow().getLong("total");
	}
	
	/**
	 * Finds the account above the ACL an access key points to: the key's row is read with
	 * ctx.fetch, its ACL id is looked up in pps_acl_rollup, and of the ancestors that are also
	 * account rows the one with the smallest depth wins. Only that account's id is returned, read
	 * as Account.ID.
	 */
	public static Id getAccountFromAccessKey(Context ctx, String accessKey) throws Exception {
	    AccessKey key = new AccessKey(accessKey);
	    Row keyInfo = ctx.fetch(key);
	
	    Statement ps = ctx.prepareStatement("SELECT top 1 account_id " +
	            "FROM pps_accounts a, pps_acl_rollup r " +
	            "WHERE r.acl_id = ? " +
	            "   AND a.account_id = r.parent_acl_id " +
	            "ORDER BY depth");
	    ps.setId(1, keyInfo.getId(AccessKey.ACL_ID));
	    return ps.getRow().getId(Account.ID);
        }
	
	/**
	 * Lists the trees of an account joined with their sco rows and the account's domain name;
	 * tree_id is also returned under the alias sco_id. With a null type, only trees whose sco is
	 * not disabled come back, across all types; with a type given, the disabled test is replaced
	 * by the type test, so disabled trees of that type are included.
	 */
	public static Rows listAccountTrees(Context ctx, Id accountId, String type) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT t.account_id, t.tree_id, t.tree_id as sco_id, " +
	        "t.type, a.domain_name as domain_name, s.disabled " +
	        "FROM pps_trees t, pps_scos s, pps_accounts a WHERE " +
	        "s.sco_id = t.tree_id AND t.account_id = ? AND t.account_id = a.account_id " +
	        (type == null ? " AND s.disabled IS NULL " : " AND t.type = ? ") +
	        "ORDER BY t.type ASC");
	    ps.setId(1, accountId);
	    // The second placeholder exists only when a type was given, so it is bound under the same
	    // condition that added it.
	    if (type != null) {
	        ps.setLong(2, type);
	    }
	    return ps.getRows();
	}
	
	/**
	 * Returns every feature row of the account, without any test on its begin and end dates.
	 */
	public static Rows getFeatures(Context ctx, Id account) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = ? ");
	    ps.setId(1, account);
	    return ps.getRows();
	}
	
	/**
	 * Returns the feature rows of the account whose ids are in the set. The set must hold at least
	 * one id: one "?," is appended per element and the last character, taken to be that trailing
	 * comma, becomes the closing parenthesis, so three ids give "IN (?,?,?)".
	 */
	public static Rows getSpecifiedFeatures(Context ctx, Id account, Set<String> features) throws Exception {
	    StringBuilder query = new StringBuilder("SELECT * FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = ? AND FEATURE_ID IN (");
	    for (int i = 0; i < features.size(); i++) {
	        query.append("?,");
	    }
	    query.setCharAt(query.length() - 1, ')');
	
	    Statement ps = ctx.prepareStatement(query.toString());
	    ps.setId(1, account);
	    // Feature ids fill positions from 2, after the account. Their iteration order does not
	    // matter for an IN list; only their count has to match the placeholders.
	    int index = 2;
	
	    for (Iterator<String> iter = features.iterator(); iter.hasNext();) {
	        ps.setLong(index++, iter.next());
	    }
	
	    return ps.getRows();
	}
	
	/**
	 * Returns the rows of a single feature of the account, with no date test.
	 */
	public static Rows getSpecificFeature(Context ctx, Id account, String feature) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = ? AND FEATURE_ID = ?");
	    ps.setId(1, account);
	    ps.setLong(2, feature);
	    return ps.getRows();
	}
	
	/**
	 * Lists every known field name, with field_id aliased to field_name and xml_name aliased to
	 * value, so each row is a name/value pair; it is not tied to any account.
	 */
	public static Rows getFields(Context ctx) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT field_id AS field_name, xml_name AS value FROM pps_field_names");
	    return ps.getRows();
	}
	
	/**
	 * Looks up field-name rows by exact xml_name, bound as a string.
	 */
	public static Rows getFieldByXmlName(Context ctx, String xmlName) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM PPS_FIELD_NAMES WHERE XML_NAME = ?");
	    ps.setString(1, xmlName);
	    return ps.getRows();
	}
	
	/**
	 * Lists id and name of the current account's custom principal fields: object type principal,
	 * is_primary 0 and not disabled, in display order. The account always comes from the Context
	 * here, never from a parameter.
	 */
	public static Rows getCustomFields(Context ctx) throws Exception {
	    Statement ps = ctx
	            .prepareStatement("SELECT field_id, name from pps_fields WHERE account_id = ? AND object_type = ? AND is_primary = 0 "
	                    + "AND disabled IS NULL ORDER BY display_seq ASC");
	    ps.setId(1, ctx.getAccount());
	    ps.setLong(2, Field.OBJECT_TYPE_PRINCIPAL);
	    return ps.getRows();
	}
	
	/**
	 * Returns the enabled multi-value ACL field rows; every other condition comes from the Filter.
	 * field_id is selected twice, the second time under the alias field_id_int.
	 */
	public static Rows getAclMultiFieldList(Context ctx, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT df_id, acl_id, field_id, "
				+ "value, description, disabled, field_id as field_id_int FROM pps_acl_multi_fields f "
				+ "WHERE disabled is null ", filter);

		return ps.getRows();
	}

	/**
	 * Same columns as getAclMultiFieldList but without the disabled test, so disabled rows come
	 * back too; WHERE 1 = 1 keeps the statement valid although it adds no condition of its own.
	 */
	public static Rows getAclMultiFieldListDisabledUnchecked(Context ctx,
			Filter filter) throws Exception {
		Statement ps = ctx
				.prepareStatement(
						"SELECT df_id, acl_id, field_id, value, description, "
								+ "disabled, field_id as field_id_int FROM pps_acl_multi_fields f WHERE 1 = 1 ",
						filter);

		return ps.getRows();
	}

	/**
	 * Tells whether an enabled multi-value field holding exactly this value exists on the given
	 * ACL. The account parameter is bound to acl_id and the value to position 2, the Filter is
	 * passed along, and any count above zero gives true.
	 */
	public static boolean isExistingAclMultiField(Context ctx, Id account, Filter filter, String value) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT count(df_id) as hits FROM "
			+ "pps_acl_multi_fields f WHERE acl_id = ? and value = ? and disabled is null ", filter);
		ps.setId(1, account);
		ps.setString(2, value);
		long count = ps.getRow().getLong("hits");
		return (count > 0) ? true : false;
	}
	
	/**
	 * Lists hosts in either the builder zone from configuration or the zone recorded for the
	 * account, limited to the listed status codes and TYPE values and to rows whose date_expired
	 * is still ahead. accountId arrives as a String and is bound with setLong at position 2,
	 * inside the zone subquery.
	 */
	public static Rows getAccountHosts(Context ctx, String accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT " + new Host().getSelectStar() +
				" FROM pps_enum_data_hosts WHERE zone_id IN (?, " +
				"    (SELECT zone_id FROM pps_accounts " +
				"    WHERE account_id = ?)) " +
				"  AND status IN ('A', 'M', 'T') " +
				"  AND date_expired > CURRENT_TIMESTAMP " +
				"  AND TYPE IN (0, 1) ");
	    ps.setLong(1, ConfigProperty.builderZone);
	    ps.setLong(2, accountId);
	    return ps.getRows();
	}
        
        /**
         * Returns the enabled account with this domain name plus three columns from correlated
         * subqueries: the values of two ACL fields, under the aliases PRICING_MODEL_TRAINING and
         * PRICING_MODEL_MEETING, and the LANG preference, each matched on ACL_ID = ACCOUNT_ID. A
         * missing field or preference row leaves its column NULL instead of dropping the account.
         */
        public static Row getAccountByDomainName(Context ctx, String domainName) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, NAME, TYPE, DATE_CREATED, " +
                        "DATE_MODIFIED, DISABLED, STATUS, SERIAL_KEY, SCHEMA_VERSION, " +
                        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID " +
                        "AND FIELD_ID = 102) AS PRICING_MODEL_TRAINING," +
	                "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID " +
                        "AND FIELD_ID = 103) AS PRICING_MODEL_MEETING, " +
                	"(SELECT LANG FROM PPS_ACL_PREFERENCES WHERE ACL_ID = ACCOUNT_ID) AS LANG " +
	            "FROM PPS_ACCOUNTS " +
	            "WHERE DOMAIN_NAME = ? AND DISABLED IS NULL");
	    ps.setString(1, domainName);
	    return ps.getRow();
	}
        
        /**
         * Reports whether an enabled account with this id has the given type. A match is shown by
         * getRow returning; a StatusException.NoData from it is mapped to false, so a disabled,
         * missing or differently typed account all give false. Any other exception propagates.
         */
        public static boolean isAccountSpecificType(Context ctx, Id accountId, String type) throws Exception {
	    try {
                Statement ps = ctx.prepareStatement("SELECT * FROM PPS_ACCOUNTS " +
	            "WHERE ACCOUNT_ID = ? AND TYPE = ? AND DISABLED IS NULL");
	        ps.setId(1, accountId);
                ps.setLong(2, type);
                // The returned row is not read; only whether getRow finds one matters.
                ps.getRow();
                return true;
            } catch (StatusException.NoData ndata) {
                return false;
            }
	}
        
	/**
	 * Reads the current values of several ACL fields of one ACL as a single row, one scalar
	 * subquery per requested name, each column named after its field. Example: for names x and y
	 * the text is SELECT (...FIELD_ID=id of x) as 'x', (...FIELD_ID=id of y) as 'y' FROM PPS_ACLS
	 * A WHERE A.ACL_ID=?. A field without a value gives NULL in its column.
	 */
	public static Row getCustomizedFields(Context ctx, Id accountId, List<String> aclFields) throws Exception {
	    StringBuilder sql = new StringBuilder("SELECT ");
	    // Every requested name must be a key of this map, otherwise get returns null and longValue
	    // throws before any SQL runs. Field ids and names are written into the text itself; only
	    // the ACL id is a placeholder.
	    Map<String, Long> aclFieldIdLookup = FieldName.ENUM_FIELDS.getMap();
	    for (String aclField : aclFields){
	        sql.append("(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACL_ID AND FIELD_ID=");
	        sql.append(aclFieldIdLookup.get(aclField).longValue());
	        sql.append(") as '");
	        sql.append(aclField);
	        sql.append("', ");
	    }
	    // Cuts the ", " after the last column; it takes at least one field name for those two
	    // characters to be that separator.
	    sql.replace(sql.length()-2, sql.length(), ""); //get rid of last comma and space
	    sql.append(" FROM PPS_ACLS A WHERE A.ACL_ID=?");
	
	    Statement ps = ctx.prepareStatement(sql.toString());
	    ps.setId(1, accountId);
	    return ps.getRow();
	}
        
        /**
         * Lists the enabled SIP devices of an account, including the stored user name and password
         * columns.
         */
        public static Rows getSipDevices(Context ctx, Id accountId) throws Exception{
            Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, "+
                                                "USER_NAME, PASSWORD, RESOLUTION FROM pps_sip_devices "+
                                                "WHERE ACCOUNT_ID = ? AND DISABLED IS NULL");
            int index = 1;
            ps.setId(index, accountId);
            return ps.getRows();
	}
        
        /**
         * Fetches one enabled SIP device of the account by exact name; index advances so the
         * account is bound at 1 and the name at 2.
         */
        public static Row getSipDeviceByName(Context ctx, Id accountId, String deviceName) throws Exception{
            Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, "+
                                                "USER_NAME, PASSWORD, RESOLUTION FROM pps_sip_devices "+
                                                "WHERE ACCOUNT_ID = ? AND DISABLED IS NULL AND DEVICE_NAME = ?");
            int index = 1;
            ps.setId(index++, accountId);
            ps.setString(index++, deviceName);
            return ps.getRow();
	}
	
	/**
	 * Turns getDisabledFeatures into a set of feature ids, so a feature with several matching rows
	 * appears once. Each id is read under the key "feature-id" from rows whose selected column is
	 * feature_id.
	 */
	public static HashSet<String> getDisabledFeatureSet(Context ctx, Id accountId) throws Exception {
	    HashSet<String> disabledFeatureSet = new HashSet<String>();
	    Rows rows = getDisabledFeatures(ctx, accountId);
	    String disabledFeatureId = null;
	    for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
	        Row row = iter.next();
	        disabledFeatureId = row.getString("feature-id");
	        disabledFeatureSet.add(disabledFeatureId);
	    }
	
	    return disabledFeatureSet;
	}
	
	/**
	 * Returns the features switched off for the account right now: rows whose date_begin has
	 * passed and whose date_end is unset or still ahead. updateAccountNotificationFeature writes
	 * rows in this shape when it turns suppression on.
	 */
	public static Rows getDisabledFeatures(Context ctx, Id accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT feature_id FROM pps_account_features WHERE account_id = ? " +
	            "     AND date_begin < current_timestamp " +
	            "    AND (date_end IS NULL OR date_end > current_timestamp) ");
	    ps.setId(1, accountId);
	    return ps.getRows();
	}
	
	/**
	 * Like the two-argument form, but each requested feature that has no row at all for the
	 * account is also returned, so a requested feature without a row counts as off. For every
	 * requested id a "UNION SELECT ? WHERE NOT EXISTS" branch is appended, and UNION removes
	 * duplicates against the dated rows.
	 */
	public static Rows getDisabledFeatures(Context ctx, Id accountId, List<String> features) throws Exception {
	    StringBuilder sql = new StringBuilder("SELECT feature_id FROM pps_account_features WHERE account_id = ? " +
	            "     AND date_begin < current_timestamp " +
	            "    AND (date_end IS NULL OR date_end > current_timestamp) ");
	    // For the two fixed database ids tested here, on a non-enterprise install, the extra
	    // branches are skipped and only the dated rows are returned.
	    boolean isHostedSystemAccount = !AccountManager.isEnterprise() &&
	            (accountId.getDatabaseId() == Long.parseLong("7") || accountId.getDatabaseId() == Long.parseLong("1"));
	    if(!isHostedSystemAccount) {
	        for (int j = 0 ; j < features.size() ; j++) {
	            sql.append(" UNION SELECT ?");
	            sql.append(" WHERE NOT EXISTS (SELECT * FROM pps_account_features");
	            sql.append(" \tWHERE feature_id = ? ");
	            sql.append("\tAND account_id = ?)");
	        }
	    }
	    Statement ps = ctx.prepareStatement(sql.toString());
	    ps.setId(1, accountId);
	    // Binding mirrors the text: three placeholders per feature, in the order feature id,
	    // feature id, account. With two features the account sits at 1, the first feature fills 2
	    // to 4 and the second 5 to 7.
	    if(!isHostedSystemAccount) {
	        int i = 2;
	        for (String feature: features) {
	            ps.setLong(i++, feature);
	            ps.setLong(i++, feature);
	            ps.setId(i++, accountId);
	        }
	    }
	    return ps.getRows();
	}
	
	/**
	 * Turns email suppression for an account off or on through its AccountFeature row: enable
	 * deletes the suppression row, while disable writes it with DATE_BEGIN from the Context's date
	 * and DATE_END set to AclQuota.QUOTA_END_DATE, the shape getDisabledFeatures reports as in
	 * effect.
	 */
	public static void updateAccountNotificationFeature(Context ctx, Id accountId, boolean enable) throws Exception {
	    Account account = new Account(accountId);
	    AccountFeature feature = new AccountFeature(account, AccountFeature.FEATURE_EMAIL_SUPPRESSED);
	
	    // The check keeps the message from being built when debug output is off.
	    if (logger.isDebugEnabled()) {
	        String log = "The following feature is going to be " + (enable ? "enabled: " : "disabled: ") + " acl-id = " + account.getString(Account.ID) + ", feature-id = " + AccountFeature.FEATURE_EMAIL_SUPPRESSED;
	        logger.debug(log);
	    }
	
	    if (enable) {
	        ctx.delete(feature);
	    } else {
	        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
	        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
	        ctx.update(feature);
	    }
	}
	
	/**
	 * Gets the ACL fields of the given ACL whose xml name starts with the given prefix.
	 *
	 * @param fieldPrefix prefix of the xml name
	 */
	public static Rows getAclFieldsByFieldNamePrefix(Context ctx, long aclId, String fieldPrefix)
		    throws Exception {
		// The prefix gets a % appended and is matched with LIKE against xml_name, so a % or _
		// inside the prefix also acts as a wildcard. The matching field ids then select this ACL's
		// rows from pps_acl_fields; aclId is a plain long here, not an Id.
		Statement ps = ctx.prepareStatement("SELECT * FROM pps_acl_fields WHERE acl_id = ? "
		        + "AND field_id IN (SELECT field_id FROM pps_field_names WHERE xml_name LIKE ?)");
		ps.setLong(1, aclId);
		ps.setString(2, fieldPrefix + "%");
		return ps.getRows();
	}
	
	/**
	 * Removes every per-user status row of one product notification; purgeUserProductNotifStatus
	 * runs the same statement.
	 */
	public static void deleteAccountUserProductNotificationStatus(Context ctx, Id notifId) throws Exception {
	    Statement ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE notification_id = ?");
	    ps.setId(1, notifId);
	    ps.executeUpdates();
	}
	
	/**
	 * Returns only the ids of the account's product notifications.
	 */
	public static Rows listAccountProductNotifications(Context ctx, Id accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT notification_id FROM pps_product_notifications WHERE account_id = ?");
	    ps.setId(1, accountId);
	    return ps.getRows();
	}
	
	/**
	 * Deletes the account's product notifications themselves; rows in
	 * pps_user_product_notifications are not touched by this statement.
	 */
	public static void deleteAccountProductNotifications(Context ctx, Id accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("DELETE FROM pps_product_notifications WHERE account_id = ?");
	    ps.setId(1, accountId);
	    ps.executeUpdates();
	}
	
	/**
	 * Returns the oldest version of a notification type for the account, but only once the account
	 * holds as many versions as the configured cap; below the cap it returns null. The cap is
	 * maxAccountProductNotifications, or maxSystemMaintenanceNotifications when the type equals
	 * the maintenance type ignoring case. Example: with a cap of 3, two stored versions give null
	 * and three give the row with the lowest notification_version.
	 */
	public static Row getProductNotificationByAccountAndType(Context ctx, long accountId, String type) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version ASC");
	
	    ps.setLong(1, accountId);
	    ps.setLong(2, type);
	
	    Rows rows = ps.getRows();
	    int maxNotifs = ConfigProperty.maxAccountProductNotifications;
	    if (ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)) {
	        maxNotifs = ConfigProperty.maxSystemMaintenanceNotifications;
	    }
	
	    if (rows.rowCount() < maxNotifs) {
	        return null;
	    }
	
	    // Rows are sorted by notification_version ascending, so the first is the oldest.
	    return rows.iterator().next();
	}
	
	/**
	 * Returns all versions of one notification type for the account, newest version first.
	 */
	public static Rows getProductNotificationsByAccountAndType(Context ctx, long accountId, String type) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version DESC");
	
	    ps.setLong(1, accountId);
	    ps.setLong(2, type);
	
	    return ps.getRows();
	}
	
	/**
	 * Returns notification rows of one type whose start and end dates bracket the current time,
	 * newest version first. With defaultNotifOn, rows missing either date qualify as well; both
	 * tests sit inside one parenthesised OR, so the account and type conditions still apply to
	 * each.
	 */
	public static Rows getActiveProductNotificationsByAccountAndType(Context ctx, long accountId, String type, boolean defaultNotifOn) throws Exception {
	    Statement ps =
	        ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? AND ( "
	                + (defaultNotifOn ? "(START_DATE IS NULL OR END_DATE IS NULL) OR " : "")
	                + " (start_date < CURRENT_TIMESTAMP AND end_date > CURRENT_TIMESTAMP) ) ORDER BY NOTIFICATION_VERSION DESC");
	
	    ps.setLong(1, accountId);
	    ps.setLong(2, type);
	
	    return ps.getRows();
	}
	
	/**
	 * Lists every product notification of every account with its account's name; nothing is bound.
	 */
	public static Rows getAllProductNotifications(Context ctx) throws Exception {
	    Statement ps =
	        ctx.prepareStatement("SELECT a.account_id, a.name AS account_name, p.notification_id, p.notification_type, p.notification_version, "
	                + "p.start_date, p.end_date, p.notification_message FROM pps_product_notifications p, pps_accounts a WHERE a.account_id = p.account_id");
	
	    return ps.getRows();
	}
	
	/**
	 * Reads the account's two custom help links, each from a fixed ACL field id through a scalar
	 * subquery, as login_help_link and webapp_help_link; a link that is not set comes back NULL.
	 */
	public static Rows listCustomHelpLinks(Context ctx, Id accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT (SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=262) AS login_help_link, " +
	        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=263) AS webapp_help_link " +
	        "FROM PPS_ACCOUNTS A WHERE ACCOUNT_ID=?");
	    ps.setId(1, accountId);
	    return ps.getRows();
	}
	
	/**
	 * Stores one of the two help-link fields for an account after checking its arguments. fieldId
	 * must equal AF_ACCOUNT_LOGIN_HELP_LINK or AF_ACCOUNT_WEBAPP_HELP_LINK, otherwise NoSuchItem
	 * is thrown.
	 */
	public static void updateCustomHelpLink(Context ctx, Id accountId, String fieldId, String helpLink) throws Exception {
	    if (!fieldId.equals(FieldName.AF_ACCOUNT_LOGIN_HELP_LINK)
	            && !fieldId.equals(FieldName.AF_ACCOUNT_WEBAPP_HELP_LINK)) {
	        throw new StatusException.Invalid.NoSuchItem(AclField.FIELD_ID, 0);
	    }
	    if (helpLink == null || (!helpLink.equals("") && (!helpLink.toLowerCase().startsWith("http://") && (!helpLink.toLowerCase().startsWith("https://"))))) {
	        throw new StatusException.Invalid.NotAllowed(fieldId, 0);
	    }
	    // The value is written through an AclField keyed by the account id and field id and saved
	    // with ctx.update.
	    AclField field = new AclField();
	    field.set(AclField.ID, accountId);
	    field.set(AclField.FIELD_ID, fieldId);
	    field.set(AclField.VALUE, helpLink);
	    ctx.update(field);
	}
	
	/**
	 * Runs the same per-user status delete for one notification as
	 * deleteAccountUserProductNotificationStatus.
	 */
	public static void purgeUserProductNotifStatus(Context ctx, Id productNotifId) throws Exception {
	    Statement ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE notification_id = ?");
	    ps.setId(1, productNotifId);
	    ps.executeUpdates();
	}
	
	/**
	 * This function gets all versions of a given notification type for a given
	 * account and returns the next version number
	 */
	public static long getNextProductNotificationVersion(Context ctx, Id accountId, String notifType)
	        throws Exception {
	    Statement ps =
	            ctx.prepareStatement("SELECT MAX(notification_version) AS notification_version FROM pps_product_notifications WHERE account_id = ? AND notification_type = ?");
	    ps.setId(1, accountId);
	    ps.setLong(2, notifType);
	    Row row = ps.getRow();
	    // MAX over the account's versions of this type, plus one: stored versions 1, 2 and 4 give
	    // 5, since gaps are never filled.
	    return row.getLong(ProductNotification.VERSION) + 1;
	}
	
	/**
	 * Returns up to 100 quota rows held by the account, by its principals of the listed types that
	 * are not disabled, and by its trees of type 4, wrapped in an outer query that ends in WHERE
	 * 1=1 and is prepared with a Filter built from the request. A quota is kept while its date_end
	 * is less than 2592000 seconds, that is 30 days of 86400 seconds, in the past, or at any age
	 * when its enum quota type is 0.
	 */
	public static Rows getAccountQuotaReport(Context ctx, ActionRequest req, Id accountId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT TOP 100 q.acl_id, q.quota_id, q.date_begin, q.date_end, q.used, q.limit, q.soft_limit " +
	    " FROM pps_acl_quotas q, pps_enum_quotas eq, " +
	    "((SELECT principal_id AS id " +
	    "  FROM pps_principals " +
	    "  WHERE account_id=? " +
	    "      AND type IN (2,5,6,8,12,14,18,26,27,28,29,30) " +
	    "      AND disabled is null) UNION SELECT ? UNION SELECT tree_id FROM pps_trees WHERE account_id=? AND type=4) t " +
	    "WHERE q.acl_id = t.id AND q.quota_id = eq.quota_id  AND (dateadd(second, 2592000, q.date_end) > CURRENT_TIMESTAMP OR eq.type=0)) X WHERE 1=1 ", new Filter(req));
	    // All three placeholders take the same account id: inside the principal query, as the lone
	    // value of the middle UNION branch, and inside the tree query.
	    ps.setId(1, accountId);
	    ps.setId(2, accountId);
	    ps.setId(3, accountId);
	    return ps.getRows();
	}
	
	/**
	 * Uses the Context's current account.
	 */
	public static Rows getAccountLearnersQuota(Context ctx) throws Exception {
	    return getAccountLearnersQuota(ctx, ctx.getAccount());
	}
	
	/**
	 * Returns used and limit of the member-count quota held by the account's learners principal,
	 * while that quota has not ended, with the constant name column '{learners-quota}'.
	 */
	public static Rows getAccountLearnersQuota(Context ctx, Id accountId) throws Exception {
	    Statement ps = ctx
	            .prepareStatement("SELECT q.used, q.limit, '{learners-quota}' AS name " +
	                    "  FROM pps_acl_quotas q, pps_principals p " +
	                    " WHERE q.acl_id = p.principal_id AND  " +
	                    "q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP " +
	                    "AND p.account_id = ? AND p.type = ?");
	    ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
	    ps.setId(2, accountId);
	    ps.setLong(3, Principal.TYPE_LEARNERS);
	    return ps.getRows();
	}
	
	/**
	 * Returns used and limit of the current account's live-overage quota while it has not ended,
	 * labelled '{burst-pack-quota}'; the account comes from the Context.
	 */
	public static Rows getAccountBurstPackQuota(Context ctx) throws Exception {
	    Statement ps = ctx
	        .prepareStatement("SELECT q.used, q.limit, '{burst-pack-quota}' AS name " +
	                "  FROM pps_acl_quotas q " +
	                " WHERE q.acl_id = ? AND  " +
	                "q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP");
	    ps.setId(1, ctx.getAccount());
	    ps.setLong(2, AclQuota.TYPE_LIVE_OVERAGE);
	    return ps.getRows();
	}
	
	/**
	 * Same shape for the current account's MP4-conversion-pack quota, labelled
	 * '{mp4-conversion-pack-quota}'.
	 */
	public static Rows getAccountMP4ConversionPackQuota(Context ctx) throws Exception {
	    Statement ps = ctx
	        .prepareStatement("SELECT q.used, q.limit, '{mp4-conversion-pack-quota}' AS name " +
	                "  FROM pps_acl_quotas q " +
	                " WHERE q.acl_id = ? AND  " +
	                "q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP");
	    ps.setId(1, ctx.getAccount());
	    ps.setLong(2, AclQuota.TYPE_MP4_CONVERSION_PACKS);
	    return ps.getRows();
	}
	
	/**
	 * Lists the account's live meetings with start time, running length and latest participant
	 * count, optionally for one sco only. The CTE picks distinct meeting scos of the account that
	 * are not disabled and have an active-host row with status 'A'; the APPLY steps add
	 * per-meeting data, and the request's Filter is passed along with the {where_sql} and
	 * {order_by_sql} markers.
	 */
	public static Rows getAccountActiveMeetings(Context ctx, Id accountId, Sco sco, ActionRequest req) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("WITH sco (sco_id, name, url_path) AS ("); //active meetings of the account
		sb.append("   SELECT DISTINCT s.sco_id, s.name, s.url_path "); 
		sb.append("      FROM pps_scos s ");  
		sb.append("         JOIN pps_sco_active_hosts sah ON s.sco_id = sah.sco_id ");
		sb.append("      WHERE s.account_id = ? ");
		// The sco condition and its placeholder are added together, and the binding below repeats
		// the same null test, so the type positions move up by one when a sco is given.
		if(sco != null)
			sb.append("         AND s.sco_id = ? ");
		sb.append("\t        AND s.[type] = ? ");
		sb.append("\t        AND s.[disabled] IS NULL ");
		sb.append("         AND sah.[status] = 'A')");
		sb.append("SELECT sco.*, ap.active_participants, asset.date_begin, asset.length_minutes, asset.asset_id "); //start time, asset id and participants count
		sb.append("FROM sco "); 
		// The first CROSS APPLY takes the sco's newest asset of the meeting-asset type by highest
		// asset_id; a sco without one is dropped.
		sb.append("   CROSS APPLY (SELECT TOP 1 asset_id FROM pps_sco_assets sa WHERE sa.sco_id = sco.sco_id "); //latest meeting asset of each sco
		sb.append("                   AND sa.asset_type = ? ORDER BY asset_id DESC) sa ");
		// The second CROSS APPLY keeps that asset only while its date_end is NULL, so a sco whose
		// newest asset has closed is dropped. Subtracting datetimes and casting to FLOAT gives
		// days, and multiplying by 24*60 gives minutes rounded to one decimal: an asset open 1.5
		// hours is 0.0625 days, shown as 90.0.
		sb.append("   CROSS APPLY (SELECT TOP 1 asset_id, date_created AS date_begin, ");
		sb.append("                   ROUND(CAST(CURRENT_TIMESTAMP - a.date_created AS FLOAT) * 24 * 60, 1) AS length_minutes ");
		sb.append("                   FROM pps_assets a WHERE a.asset_id = sa.asset_id AND a.date_end IS NULL) asset ");
		// OUTER APPLY keeps the meeting even without counts: active_participants is the newest
		// transcript_count recorded for the sco after the asset began, or NULL when there is none.
		sb.append("   OUTER APPLY (SELECT TOP 1 transcript_count AS active_participants FROM pps_transcript_counts tc ");
	    sb.append("                   WHERE (tc.acl_id = sco.sco_id) AND (tc.date_created > asset.date_begin) ");
	    sb.append("                   ORDER BY date_created DESC ) AS ap ");
	    sb.append("WHERE 1=1 ");
	    sb.append(" {where_sql}  ");
	    sb.append("ORDER BY sco.name ");
	    sb.append(" {order_by_sql} ");

	    Statement ps = ctx.prepareStatement(sb.toString(), new Filter(req));
	    int paramIndex = 0;
	    // Binding order is account, optional sco id, then the numeric meeting sco type and the
	    // numeric meeting asset type, both looked up in their enum maps.
	    ps.setId(++paramIndex, accountId);

	    if(sco != null)
	    	ps.setId(++paramIndex, sco.getId(Sco.ID));

	    ps.setLong(++paramIndex, Sco.ENUM_TYPE.getMap().get(Sco.TYPE_MEETING).longValue());
	    ps.setLong(++paramIndex, ScoAsset.ENUM_TYPE.getMap().get(ScoAsset.TYPE_FCS_MEETING).longValue());
	    return ps.getRows();
	}
	
	/**
     * Get the owners of active meetings attached to an account, together with their meeting ids.
     */
    public static Rows getAccountActiveMeetingsOwners(Context ctx, Id accountId) throws Exception {
	    // An asset counts as live when its date_end is NULL and its sco has an active-host row
	    // with status 'A'; the owner is the principal named in the sco's ACL row. There is no
	    // DISTINCT, so a sco appears once per matching asset and active-host pair.
	    Statement ps = ctx.prepareStatement("SELECT sa.sco_id, p.name FROM pps_scos scos, " +
	    							"     pps_principals p, pps_sco_active_hosts ah, "+
	                                 	"     pps_sco_assets sa, pps_assets a, pps_acls acls WHERE ah.status = 'A' " +
		                            "      AND ah.sco_id = sa.sco_id " +
		                                "      AND sa.asset_id = a.asset_id " +
		                                "      AND a.date_end IS NULL " +
		                                "      AND sa.sco_id = acls.acl_id " +
		                                "      AND acls.owner_principal_id = p.principal_id " +
		                                "      AND scos.sco_id = sa.sco_id " +
		                                "      AND scos.account_id = ? ");
	    int paramIndex = 0;
	    ps.setId(++paramIndex, accountId);
	    return ps.getRows();
	}
	
    /**
     * Get presenters and their meeting ids associated with active meetings attached to an account.
     * If sco is specified, its presenters are extracted.
     */
	public static Rows getAccountActiveMeetingPresenters(Context ctx, Id accountId, Sco sco) throws Exception {
	    // Presenters are open transcripts (date_closed NULL) on live assets whose permission is
	    // HOST, EVIL_HOST or MINI_HOST; the name comes from the transcript's user-session row.
	    // Values are bound in text order: the three permission ids, the sco id only when a sco was
	    // given, then the account, so the account lands at 4 or 5.
	    Statement ps = ctx.prepareStatement("SELECT tr.sco_id, u.name, tr.date_created " +
	                                "FROM pps_transcripts tr, pps_scos scos, " +
	                                "     pps_user_sessions u, pps_sco_active_hosts ah, "+
	                                 "     pps_sco_assets sa, pps_assets a " +
	                                 "WHERE ah.status = 'A' " +
	                                 "      AND ah.sco_id = sa.sco_id " +
	                                 "      AND sa.asset_id = a.asset_id " +
	                                 "      AND a.date_end IS NULL " +
	                                 "      AND sa.asset_id = tr.asset_id " +
	                                 "      AND tr.sco_id = scos.sco_id " +
	                                 "      AND tr.session_id = u.session_id " +
	                                 "      AND tr.permission_id IN (?,?,?) " +
	                                (sco == null ? "" : "      AND tr.sco_id = ? ") +
	                                 "      AND scos.account_id = ? " +
	                                 "      AND tr.date_closed IS NULL ");
	    int paramIndex = 0;
	    ps.setLong(++paramIndex, AclEntry.HOST);
	    ps.setLong(++paramIndex, AclEntry.EVIL_HOST);
	    ps.setLong(++paramIndex, AclEntry.MINI_HOST);
	    if(sco != null) {
	        ps.setId(++paramIndex, sco.getId(Sco.ID));
	    }
	    ps.setId(++paramIndex, accountId);
	    return ps.getRows();
	}
	
	/**
	 * Sums, per account, the minutes spent above a soft limit of participants: each
	 * transcript-count row with transcript_count at or above the request's soft-limit adds
	 * (transcript_count - soft-limit) * minutes. Example: with soft limit 10, a row of 13
	 * participants for 20 minutes adds 60, and a row of exactly 10 adds 0. Covered accounts are
	 * the current one and those whose parent ACL is the current one.
	 */
	public static Rows getAccountOverageMeetingMinutesUsed(Context ctx, ActionRequest req) throws Exception {
	    Filter filter = new Filter(req);
	    Statement ps = ctx.prepareStatement("SELECT c.acl_id AS account_id, ac.name, "
	        + "       SUM((c.transcript_count-?)*c.minutes) AS minutes "
	        + "FROM pps_transcript_counts c, "
	        + "    (SELECT account_id, name FROM pps_accounts) ac, "
	        + "    (SELECT parent_acl_id, acl_id FROM pps_acls) a "
	        + "WHERE (a.parent_acl_id = ? OR a.acl_id = ?) "
	        + "    AND a.acl_id = ac.account_id "
	        + "    AND ac.account_id = c.acl_id "
	        + "    AND c.transcript_count >= ? "
	        + " {where_sql} "
	        + " GROUP BY c.acl_id, ac.name"
	        + " {order_by_sql} ", filter);
	    // The soft limit is bound twice, at 1 for the subtraction and at 4 for the threshold; the
	    // current account fills 2 and 3.
	    ps.setLong(1, req.getLong("soft-limit"));
	    ps.setId(2, ctx.getAccount());
	    ps.setId(3, ctx.getAccount());
	    ps.setLong(4, req.getLong("soft-limit"));
	    return ps.getRows();
	}
	
	/**
	 * Returns raw transcript-count rows for the current account and its child accounts, per
	 * account or per meeting sco depending on the request's type value. Any other value raises
	 * IllegalOperation, and a null type fails when equals is called on it.
	 */
	public static Rows getAccountMeetingMinutesUsed(Context ctx, ActionRequest req) throws Exception {
	    if (req.getString("type").equals("account")) {
	        Statement ps = ctx.prepareStatement("SELECT a.account_id, a.name, date_created, transcript_count, minutes "
	        + "FROM pps_transcript_counts c, "
	        + "   (SELECT account_id, name FROM pps_accounts) a "
	        + "WHERE a.account_id IN "
	        + "    (SELECT acl_id "
	        + "     FROM pps_acls "
	        + "     WHERE parent_acl_id = ? OR acl_id = ?) "
	        + "    AND a.account_id = c.acl_id ", new Filter(req));
	        ps.setId(1, ctx.getAccount());
	        ps.setId(2, ctx.getAccount());
	        return ps.getRows();
	    } else if (req.getString("type").equals("meeting")) {
	        // In the meeting case counts are joined on sco_id, and a sco is in scope when its
	        // account is the current account or one of its children.
	        Statement ps = ctx.prepareStatement("SELECT s.account_id, acl_id, name, date_created, transcript_count, minutes "
	        + "FROM pps_transcript_counts c, "
	        + "   (SELECT sco_id, account_id, name FROM pps_scos) s "
	        + "WHERE s.account_id IN "
	        + "    (SELECT acl_id "
	        + "     FROM pps_acls "
	        + "     WHERE parent_acl_id = ? OR acl_id = ?) "
	        + "    AND s.sco_id = c.acl_id ", new Filter(req));
	        ps.setId(1, ctx.getAccount());
	        ps.setId(2, ctx.getAccount());
	        return ps.getRows();
	    }
	    throw new StatusException.Invalid.IllegalOperation("type", 0);
	}
	
	/**
	 * Returns id, name and date_expired of one account, whether or not it is disabled.
	 */
	public static Row getAccountExpiration(Context ctx, Id account) throws Exception {
	    Statement ps = ctx.prepareStatement("Select account_id, name, date_expired from pps_accounts where account_id=? ");
	    ps.setId(1, account);
	    return ps.getRow();
	}
	
	/**
	 * Returns all columns of the account reached from the target through pps_acl_rollup with the
	 * smallest depth, plus that depth.
	 */
	public static Row getActionTargetAccount(Context ctx, Id target) throws Exception {
	    Statement ps = ctx.prepareStatement("select top 1 accounts.*, rollups.depth from pps_acl_rollup rollups, pps_accounts accounts where rollups.acl_id=? and rollups.parent_acl_id=accounts.account_id order by rollups.depth asc");
	    ps.setId(1, target);
	    return ps.getRow();
	}
	
	/**
	 * Returns status, expiry, disable date and whole days left for the fixed account id bound at
	 * position 2. disable_date adds gracePeriod to date_expired; in T-SQL adding an integer to a
	 * datetime adds days, so a grace period of 30 lands 30 days after expiry. days_left is expiry
	 * minus now cast to INT, and a row whose date_expired equals the literal in the query is
	 * excluded.
	 */
	public static Row getLicenseTimeLeft(Context ctx, long gracePeriod) throws Exception {
	    Statement ps = ctx
	            .prepareStatement("SELECT status, date_expired, (date_expired + ?) AS disable_date, "
	    	    			  + "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left FROM pps_accounts "
	    	    			  + "WHERE account_id = ? "
	    	    			  + "    AND date_expired <> '3000-1-1' ");
	    ps.setLong(1, gracePeriod);
	    ps.setString(2, "7");
	
	    return ps.getRow();
	}
	
	/**
	 * Reads full account rows for a caller-built list of ids. listParams must already hold the
	 * placeholder list, one ? per element of ids separated by commas, since each element's id
	 * attribute is bound in list order. The WITH (NOLOCK) hint reads without shared locks, so
	 * uncommitted data can be seen.
	 */
	public static Rows getAccountInfo(Context ctx,  List<Element> ids, StringBuilder listParams) throws Exception {

	    String sql = "select * from PPS_ACCOUNTS WITH (NOLOCK) where account_id in (" + listParams + ")";
	
	    Statement ps = ctx.prepareStatement(sql);
	
	    int i = 1;
	    for (Element id : ids) {
	        ps.setLong(i++, id.getAttributeValue("id"));
	    }
	
	    return ps.getRows();
	}
	
	/**
	 * Sets domain_name of each listed account from the url attribute of its element, reusing one
	 * prepared update and rebinding both positions per element. On any Throwable, ctx.failTrans is
	 * called and the error is rethrown wrapped in an Exception, so the remaining elements are not
	 * processed.
	 */
	public static void updateAccountURLs(Context ctx, List<Element> acctList) throws Exception {

	    Statement ps = ctx.prepareStatement("update PPS_ACCOUNTS set domain_name = ? where account_id = ? ");

	    for (Element acct : acctList) {
	        String id = acct.getAttributeValue("id");
	        String url = acct.getAttributeValue("url");
	        try {
	            ps.setString(1, url);
	            ps.setLong(2, id);
	
	            ps.executeUpdate();
	        } catch (Throwable t) {
	            ctx.failTrans();
	            throw new Exception(t);
	        }
	    }
	}
	
	/**
	 * Returns ids of enabled accounts whose domain name is any of the given names. The set must be
	 * non-empty: one "? , " is appended per name and the last two characters, the comma and its
	 * trailing space, are cut, so two names give "in ( ? , ? " before the closing parenthesis.
	 */
	public static Rows getAccountsInDomains(Context ctx, Set<String> possibleDomainNamesWithSamePrefix) throws Exception  {

	    StringBuilder statement = new StringBuilder("Select account_id from pps_accounts where domain_name in ( ");
	    for (int i = 0; i < possibleDomainNamesWithSamePrefix.size(); i++) {
	        statement.append("? , ");
	    }
	
	    statement.delete(statement.length() - 2, statement.length());
	    statement.append(") and disabled is null ");
	
	    int index = 1;
	
	    Statement ps = ctx.prepareStatement(statement.toString());
	    // Names are bound from 1 in the set's iteration order; for an IN list only the count has
	    // to match.
	    for (String domainWithSamePrefix : possibleDomainNamesWithSamePrefix) {
	        ps.setString(index++, domainWithSamePrefix);
	    }
	
	    return ps.getRows();
	}
	
	/**
	 * Appends an account history row whose id comes from ctx.getNextId, timestamp from ctx.getDate
	 * and principal from ctx.getUser, so the entry records the Context's user as the one who made
	 * the change.
	 */
	public static void createAccountHistoryEntry(Context ctx, Id accountId, String changeList) throws Exception {
	    Statement ps = ctx.prepareStatement("Insert into pps_account_history (history_id, account_id, change_list, date_modified, principal_id) values (?, ?, ?, ?, ?)");
	    ps.setId(1, ctx.getNextId());
	    ps.setId(2, accountId);
	    ps.setString(3, changeList);
	    ps.setDate(4, ctx.getDate());
	    ps.setId(5, ctx.getUser());
	    ps.executeUpdate();
	}
	
	/**
	 * Reads the value of the account's AF_PRICING_MODEL_MEETING field as a single row.
	 */
	public static Row getAccountMeetingLicenseType(Context ctx, Id accountId) throws Exception {
	    Statement ps =
	            ctx.prepareStatement("SELECT acl.value FROM PPS_ACL_FIELDS AS acl " + "WHERE acl.FIELD_ID = ? and acl.ACL_ID = ?");
	    ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);
	    ps.setId(2, accountId);
	    return ps.getRow();
	}

	/**
	 * Counts distinct active meeting hosts of an account per slot between two dates, returning a
	 * row for every slot with 0 where nobody hosted. Both branches copy the first placeholders
	 * into T-SQL variables so each value is bound once, build the slot calendar with a recursive
	 * CTE, and left join the counts onto it. OPTION (MAXRECURSION 0) lifts the default limit of
	 * 100 recursion levels, which a long daily range would exceed.
	 */
	public static Rows getActiveHostList(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception {
		Statement ps = null;
		
		// a split period of -1 counts unique hosts per month,
		// otherwise the period is split into equal subperiods of splitPeriod days
		// and unique principals are counted in each of them
		if (splitPeriod == -1L){
			// Month slots step one month from begin; the extra OR keeps a step that passes endDate
			// but lies in the same month, so the end month always has a slot. Example: begin on
			// the 20th and end on the 10th two months later gives three slots. Slots and login
			// dates match on mm-yyyy, the last seven characters of CONVERT style 105 (dd-mm-yyyy),
			// which is also the period label. Hosts are made distinct per month first, so ten
			// sessions by one principal count once.
			ps = ctx.prepareStatement("declare @beginDate as datetime, @endDate as datetime; "
					+ "set @beginDate = ?; "			
					+ "set @endDate = ?; "
					+ "declare @accountId as bigint; "
					+ "set @accountId = ?; "				
					+ "WITH required_period AS ( "
					+ "SELECT @beginDate AS DateValue "	
					+ "UNION ALL "	
					+ "SELECT        dateadd(mm,1, DateValue) "	
					+ "FROM            required_period "	
					+ "WHERE        dateadd(mm,1, DateValue) <= @endDate "	
					+ "or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) "	
					+ ") "
					+ "select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(value,0) as count "
					+ "from required_period left join "
					+ "( "
					+ "select login_date, count(*) as value from "
					+ "( "
					+ "select distinct principal_id,RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as login_date from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_MEETING_HOSTS")
					+ " WHERE date >= @beginDate and date <= @endDate and account_id = @accountId "
					+ ") as active_period_report group by login_date "
					+ ") as active_period_counts on RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) = active_period_counts.login_date order by DateValue "
					+ "OPTION (MAXRECURSION 0) "
					);
	
		    // Positions follow the set statements: begin, end, account.
		    int paramCnt = 0;
		    ps.setDate(++paramCnt, beginPeriod);
		    ps.setDate(++paramCnt, endPeriod);
		    ps.setId(++paramCnt, accountId);
		}
		else {
			// Split slots start at begin and step splitPeriod days while they stay on or before
			// end. Each login date maps to begin + (days since begin / splitPeriod) * splitPeriod
			// with integer division: with splitPeriod 7, a date 10 days after begin falls in the
			// slot 7 days after begin. splitPeriod must be positive, as it is both the step and
			// the divisor.
			ps = ctx.prepareStatement("declare @beginDate as datetime, @endDate as datetime; "
				+ "set @beginDate = ?; "			
				+ "set @endDate = ?; "
				+ "declare @accountId as bigint; "
				+ "set @accountId = ?; "
				+ "declare @splitPeriod as bigint; "
				+ "set @splitPeriod = ?; "
				+ "WITH required_period AS ( "
				+ "SELECT @beginDate AS DateValue "	
				+ "UNION ALL "	
				+ "SELECT        dateadd(day,@splitPeriod, DateValue) "	
				+ "FROM            required_period "	
				+ "WHERE        dateadd(day,@splitPeriod, DateValue) <= @endDate "	
				+ ") "
				+ "select DateValue as period, COALESCE(value,0) as count "
				+ "from required_period left join "
				+ "( "
				+ "select login_date, count(*) as value from "
				+ "( "
				+ "select distinct principal_id,DATEADD(day, DATEDIFF(dd, @beginDate, date) / @splitPeriod  * @splitPeriod  , @beginDate )  as login_date from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_MEETING_HOSTS")
				+ " WHERE date >= @beginDate and date <= @endDate and account_id = @accountId "
				+ ") as active_period_report group by login_date "
				+ ") as active_period_counts on required_period.datevalue = active_period_counts.login_date order by DateValue "
				+ "OPTION (MAXRECURSION 0) "
				);
	
	    // The split length is the fourth placeholder, after begin, end and account.
	    int paramCnt = 0;
	    ps.setDate(++paramCnt, beginPeriod);
	    ps.setDate(++paramCnt, endPeriod);
	    ps.setId(++paramCnt, accountId);
	    ps.setLong(++paramCnt, splitPeriod);
	    
		}
		return ps.getRows();
	}

	/**
	 * Averages the minutes of finished meeting scos per slot, from both the live and the deleted
	 * sco detail tables, for one account and, with needHostedTrend, for all accounts as an extra
	 * cluster column. needHostedTrend must not be null, since it is unboxed while the text is
	 * built. A version's minutes are DATEDIFF in minutes from version_start_date to
	 * version_end_date, counted only when the end is set and both lie inside the range.
	 */
	public static Rows getAverageMeetingMiutes(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod, Boolean needHostedTrend) throws Exception {
		Statement ps = ctx.prepareStatement("declare @beginDate as datetime, @endDate as datetime; \n" 
				+ "set @beginDate = ?; \n"			
				+ "set @endDate = ?; \n"
				+ "declare @scoIntType as int; \n"
				+ "set @scoIntType = ? \n"
				+ "declare @accountId as bigint; \n"
				+ "set @accountId = ?; \n"
				+ (splitPeriod != -1L ? 
						"declare @splitPeriod as bigint; \n" + "set @splitPeriod = ?; \n" : "")
				+ "WITH required_period AS \n"
				+ "( \n"
				+ (splitPeriod != -1L ? "\tSELECT @beginDate as PeriodDateValue, @beginDate AS DateValue \n" : "\tSELECT RIGHT(CONVERT(VARCHAR(10), @beginDate, 105), 7) as PeriodDateValue \n"
				+ "\t\t\t, @beginDate AS DateValue \n") 
				+ "\t UNION ALL \n"	
				+ (splitPeriod != -1L ? "\tSELECT dateadd(day,@splitPeriod, PeriodDateValue), dateadd(day,@splitPeriod, DateValue) \n" : "\tSELECT RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) \n"
				+ "\t\t\t, dateadd(mm,1, DateValue) \n") 
				+ "\tFROM            required_period \n" 
				+ (splitPeriod != -1L ? "\tWHERE        dateadd(day,@splitPeriod, DateValue) <= @endDate \n" : "\tWHERE        dateadd(mm,1, DateValue) <= @endDate \n"
				+"\t or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) \n") 
				+ ") \n"
				+ "select  PeriodDateValue as period \n" 
				+ (needHostedTrend ?
				"        , sum(COALESCE(cluster_avg_mins,0)) as cluster_avg_mins \n" : "") 
				+ "        , sum(COALESCE(account_avg_mins,0)) as account_avg_mins \n"
				+ "from required_period left join \n"
				+ "( \n"
				+ "  select "
				+ (needHostedTrend ? "cluster_sco_details." : "") + "period as period \n"
				+ (needHostedTrend ? "            , cluster_sco_details.avg_mins as cluster_avg_mins \n"
				: "") + "            , account_filtered_sco_details.avg_mins as account_avg_mins \n"
				+ "  from \n"
				+ (needHostedTrend ? 
				// Select from REPORTING_DIM_SCO_DETAILS and REPORTING_DIM_DELETED_SCO_DETAILS for cluster
				"  ( \n"
				+ "    select period, avg(datediff(mi, version_start_date,version_end_date) ) as avg_mins \n"
				+ "    from \n"
				+ "      ( \n"
				+  (splitPeriod != -1L ? "      \tselect DATEADD(day, DATEDIFF(dd, @beginDate, version_start_date) / @splitPeriod  * @splitPeriod  , @beginDate ) as period, version_start_date, version_end_date \n" : "      \tselect RIGHT(CONVERT(VARCHAR(10), version_start_date, 105), 7) as period,  version_start_date,version_end_date \n")
				+ "      \tfrom " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " \n"
				+ "      \twhere \n"
				+ "      \tsco_int_type = @scoIntType and \n"
				+ "      \tversion_start_date >= @beginDate and \n"
				+ "      \tversion_end_date is not null and \n"
				+ "      \tversion_end_date <= @endDate \n"
				+ "      ) as a group by period \n"
				+ "    union all \n"			
				+ "    select period, avg(datediff(mi, version_start_date,version_end_date) ) as avg_mins \n"			
				+ "    from \n"			
				+ "      ( \n"	
				+  (splitPeriod != -1L ? "      \tselect DATEADD(day, DATEDIFF(dd, @beginDate, version_start_date) / @splitPeriod  * @splitPeriod  , @beginDate ) as period, version_start_date, version_end_date \n" : "      \tselect RIGHT(CONVERT(VARCHAR(10), version_start_date, 105), 7) as period,  version_start_date,version_end_date \n")			
				+ "      \tfrom " + Report.getTableNameForEnvironment("REPORTING_DIM_DELETED_SCO_DETAILS") + " \n"			
				+ "      \twhere \n"			
				+ "      \tsco_int_type = @scoIntType and \n"			
				+ "      \tversion_start_date >= @beginDate and \n"			
				+ "      \tversion_end_date is not null and \n"			
				+ "      \tversion_end_date <= @endDate \n"			
				+ "      ) as a2 group by period \n"			
				+ "  ) as cluster_sco_details \n"			
				+ "  left join \n"			
				//filter by account id and deleted sco details
				: "")
				+ "  ( \n"			
				+ "    select period, avg(datediff(mi, version_start_date,version_end_date) ) as avg_mins \n"
				+ "    from \n"
				+ "     ( \n"
				+ (splitPeriod != -1L ? "      \tselect DATEADD(day, DATEDIFF(dd, @beginDate, version_start_date) / @splitPeriod  * @splitPeriod  , @beginDate ) as period, version_start_date, version_end_date \n" : "      \tselect RIGHT(CONVERT(VARCHAR(10), version_start_date, 105), 7) as period,  version_start_date,version_end_date \n")
				+ "       from " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " \n"			
				+ "      \twhere \n"	
				+ "       account_id = @accountId and \n"
				+ "      \tsco_int_type = @scoIntType and \n"			
				+ "      \tversion_start_date >= @beginDate and \n"			
				+ "      \tversion_end_date is not null and \n"			
				+ "      \tversion_end_date <= @endDate \n"
				+ "      ) as b group by period \n"	
				+ "    union all \n"			
				+ "    select period, avg(datediff(mi, version_start_date,version_end_date) ) as avg_mins \n"
				+ "    from \n"
				+ "     ( \n"
				+ (splitPeriod != -1L ? "      \tselect DATEADD(day, DATEDIFF(dd, @beginDate, version_start_date) / @splitPeriod  * @splitPeriod  , @beginDate ) as period, version_start_date, version_end_date \n" : "      \tselect RIGHT(CONVERT(VARCHAR(10), version_start_date, 105), 7) as period,  version_start_date,version_end_date \n")
				+ "       from " + Report.getTableNameForEnvironment("REPORTING_DIM_DELETED_SCO_DETAILS") + " \n"			
				+ "      \twhere \n"	
				+ "       account_id = @accountId and \n"
				+ "      \tsco_int_type = @scoIntType and \n"			
				+ "      \tversion_start_date >= @beginDate and \n"			
				+ "      \tversion_end_date is not null and \n"			
				+ "      \tversion_end_date <= @endDate \n"
				+ "      ) as b2 group by period \n"	
				+ "  ) as account_filtered_sco_details \n"			
				+ (needHostedTrend ? 
				"  on cluster_sco_details.period = account_filtered_sco_details.period \n" : "")
				+ ") as average_meeting_minutes \n" 
				+ "on PeriodDateValue = average_meeting_minutes.period \n" 
				+ "group by PeriodDateValue \n" 
				+ "OPTION (MAXRECURSION 0) ");

		// Binding follows the declare order: begin, end, the meeting sco type, account, and the
		// split length only when @splitPeriod was declared. PeriodDateValue is the mm-yyyy label
		// in monthly mode and the slot date otherwise, while DateValue drives the recursion. Each
		// side unions one average per period from the live table and one from the deleted table,
		// and the outer query sums every row landing on a period, with COALESCE turning empty
		// slots into 0.
		int paramCnt = 0;
		ps.setDate(++paramCnt, beginPeriod);
		ps.setDate(++paramCnt, endPeriod);
		ps.setLong(++paramCnt, Sco.TYPE_MEETING);
		ps.setId(++paramCnt, accountId);

		if (splitPeriod != -1L) {
			ps.setLong(++paramCnt, splitPeriod);
		}
		return ps.getRows();
	}
	
	/**
	 * Counts the concurrent-user-per-meeting quota rows held by the account's scos whose folder is
	 * a seminar-type tree, returned as one row with column count.
	 */
	public static Row getSeminarLicensesInAccount(Context ctx, Id accountId) throws Exception{
		Statement ps = ctx.prepareStatement("select count(*) as count from pps_acl_quotas "
				+ "\twhere  quota_id = ? "
				+ "\tand\tacl_id in "
				+ "(SELECT seminarLicense.sco_id "
				+				"\t\t\t\t\tFROM   pps_scos seminarLicense "
				+					"\t\t\t\t\t\tINNER JOIN pps_trees seminarTree "
				+					"\t\t\t\t\t\tON seminarLicense.folder_id = seminarTree.tree_id "
				+					"\t\t\t\t\t\t\tAND seminarTree.type = ? "
				+					"\t\t\t\t\t\t\tAND seminarLicense.account_id = ?)");
		ps.setLong(1, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		ps.setLong(2, Tree.TYPE_SEMINAR);
		ps.setId(3, accountId);
		return ps.getRow();
	}

	/**
	 * Counts distinct seminar hosts per slot, by seminar license when seminarLicenseId is given or
	 * by account when it is null. No T-SQL variables are used, so a value that appears several
	 * times in the text is bound at each placeholder; calendar and mm-yyyy matching work as in
	 * getActiveHostList.
	 */
	public static Rows getSeminarActiveHosts(Context ctx, Id accountId, Id seminarLicenseId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception{
		int paramIndex = 0;
		Statement ps;
		if (splitPeriod == -1L) {
			ps = ctx.prepareStatement(
					"WITH required_period AS "
					+ "  ( "
					+ "  \t SELECT ? AS DateValue "
					+ " \t  UNION ALL "
					+ "  \t SELECT        dateadd(mm,1, DateValue) "
					+ "   \t FROM            required_period "
					+ "   \t WHERE        dateadd(mm,1, DateValue) <= ? "
					+ "  \t  or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ? , 105), 7) "
					+ "   ) "
					+ "  select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(activeHosts,0) as count "
					+ "  from required_period left join "
					+ "   \t( "
					+ "\t\tselect count(distinct principal_id) as activeHosts, RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as month " 
					+ " \t\tfrom " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_SEMINAR_HOSTS") + (seminarLicenseId == null ? " where account_id= ?" : "\t\twhere seminar_license= ? ")
					+ "\t\t\t\tand date between ? and ? "
					+ "\t\tgroup by RIGHT(CONVERT(VARCHAR(10), date, 105), 7) "
					+ "\t) as active_period_counts "
					+ "on active_period_counts.month = RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) "
					+ "order by DateValue "
					+ "    OPTION (MAXRECURSION 0) ") 
					;

			// Monthly order: begin, end for the recursion test, end again for the same-month test,
			// the account or license id, then begin and end for the date range, six values in all.
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
			paramIndex++;
			ps.setId(paramIndex, seminarLicenseId == null ? accountId : seminarLicenseId);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
		}else{
			// In the split form hosts are first made distinct per bucket, where a bucket starts at
			// begin + (days since begin / splitPeriod) * splitPeriod, and then counted.
			ps = ctx.prepareStatement(
					"WITH required_period AS  "
					+ "(   "
					+ "\tSELECT ? AS DateValue   "
					+ "\tUNION ALL   "
					+ "\tSELECT        dateadd(day,?, DateValue)   "
					+ "\tFROM            required_period    "
					+ "\tWHERE        dateadd(day,?, DateValue) <= ?   "
					+ ")   "
					+ "select DateValue as period, COALESCE(activeHosts,0) as count   "
					+ "from required_period left join    "
					+ "\t\t(   "
					+ "\t\t\tselect count(distinct principal_id) as activeHosts, week  "
					+ "\t\t\tfrom "
					+ "\t\t\t("
					+ "\t\t\t\tselect distinct principal_id, DATEADD(day, DATEDIFF(dd, ?, date) / ?  * ? , ? )  as week "
					+ "\t\t\t\tfrom " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_SEMINAR_HOSTS") + (seminarLicenseId == null ? " where account_id= ?" : "\t\twhere seminar_license= ? ")
					+ "\t\t\t\t\tand date between ? and ? "
					+ "\t\t\t) active_period_report "
					+ "\t\t\tgroup by active_period_report.week "
					+ "\t\t) as active_period_counts "
					+ "on active_period_counts.week = required_period.datevalue order by DateValue "  
					+ "    OPTION (MAXRECURSION 0) ") 
					;

			// Eleven values in text order: begin; splitPeriod twice for the recursion step and
			// test; end; begin, splitPeriod, splitPeriod, begin for the bucket expression; the
			// account or license id; begin and end for the range.
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setId(paramIndex, seminarLicenseId == null ? accountId : seminarLicenseId);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
		}
	    return ps.getRows();
	}
		
	// Meetings are counted in slabs of up to 5, 10, 25, 50 and more than 50 participants
	public static Rows getParticipantDistributionSlabs(Context ctx, Id accountId, Date beginPeriod, Date endPeriod)
			throws Exception {
		int paramIndex = 0;
		// A meeting goes to the smallest slab at or above its participants_count, with 100
		// standing for more than 50: 30 participants count under 50 and 51 under 100. The slabs
		// CTE lists all five values, so a slab with no meetings still returns 0 through the left
		// join. A null accountId drops the account condition together with its placeholder, so
		// every account in the view is counted.
		Statement ps = ctx.prepareStatement(
										"with slabs as " + " \t( "
														+ "\tselect cast(5 as int) as slab "
														+ "\tunion "
														+ "\tselect cast(10 as int) as slab "
														+ "\tunion "
														+ "\tselect cast (25 as int) as slab " + "\tunion "
														+ "\tselect cast(50 as int) as slab " + "\tunion  "
														+ "\tselect cast( 100 as int) as slab " + "\t) "
														+ "select slab, coalesce(n_meetings, 0) as meetings_in_slab from slabs "
														+ "\tleft join " + "\t( "
														+ "\t\tselect count_slab, count(*) as n_meetings   from  "
														+ "\t\t\t(select CASE  WHEN count_table.participants_count <= 5 THEN 5 "
														+ "\t\t\t WHEN count_table.participants_count <= 10 THEN 10 "
														+ "\t\t\t WHEN count_table.participants_count <= 25 THEN 25 "
														+ "\t\t\t WHEN count_table.participants_count <= 50 THEN 50 "
														+ "\t\t\t ELSE 100 end as count_slab  "
														+ "\t\t\t\tfrom "
														+ Report.getTableNameForEnvironment("REPORTING_VIEW_PEAK_PARTICIPANTS_ASSETS")
														+ " as count_table    "
														+ "\t\t\t where "
														+ (accountId != null ? "count_table.account_id= ?  and "
																: "")
														+ "          \t\t\t  count_table.date between ? and ? "
														+ "\t\t\t) as intervals "
														+ "\t\tgroup by intervals.count_slab "
														+ "\t) as counts "
														+ "\ton counts.count_slab = slab "
														+ "\torder by slab option(maxrecursion 0) ");

		// provide account id param, if we need information about one account
		if (accountId != null) {
			paramIndex++;
			ps.setId(paramIndex, accountId);
		}

		// The date range is bound at 2 and 3 when an account was given, otherwise at 1 and 2.
		paramIndex++;
		ps.setDate(paramIndex, beginPeriod);
		paramIndex++;
		ps.setDate(paramIndex, endPeriod);
		return ps.getRows();
	}

	/**
	 * Sums rejected-user counts per slot for one account between two dates, with a zero row for
	 * slots without data. Calendar and slot matching follow getActiveHostList, but without T-SQL
	 * variables, so repeated values are bound at each placeholder.
	 */
	public static Rows getRejectCount(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod)
			throws Exception {
		int paramIndex = 0;
		Statement ps;

		if (splitPeriod == -1L){
			// The end date in the same-month test is cast to DateTime so CONVERT applies date
			// style 105 to the bound value.
			ps = ctx.prepareStatement("with period_table as "
				+"\t(select ? as date "
					+ "\t\tunion all "
					+ "\t\tselect dateadd(mm,1,date) "
					+ "\t\t\tfrom period_table "
					+ "\t\t\twhere dateadd(mm,1,date) < = ? "
					+ "\t              or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, date), 105), 7) = RIGHT(CONVERT(VARCHAR(10), cast(? as DateTime), 105), 7)  " 
					+ "\t) "
					+ "select RIGHT(CONVERT(VARCHAR(10), period_table.date, 105), 7) as period, COALESCE(reject_count,0) as reject_count  "
					+ "\t\t from period_table "
					+ "\t\t\tleft join  "
					+ "\t\t\t( "
					+ "\t\t\t\tselect month, sum(reject_count) as reject_count "
					+ "\t\t\t\tfrom "
					+ "\t\t\t\t( "
					+ "\t\t\t\t\tselect RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as month, reject_count  "
					+ "\t\t\t\t\tfrom " + Report.getTableNameForEnvironment("REPORTING_VIEW_REJECTED_USERS_COUNT") 
					+ "\t\t\t\t\twhere account_id= ? "
					+ "\t\t\t\t\tand date between ? and ? "
					+ "\t\t\t\t) as count_table "
					+ "\t\t\t\tgroup by count_table.month "
					+ "\t\t\t) as monthly_counts "
					+ "\t\t\t on RIGHT(CONVERT(VARCHAR(10), period_table.date, 105), 7) = monthly_counts.month "
					+ "\t\t\torder by date "
					+ "\t\t\tOPTION (MAXRECURSION 0) ");

		    // Monthly order: begin, end, end for the same-month test, account, then begin and end
		    // for the range.
		    paramIndex++;
		    ps.setDate(paramIndex, beginPeriod);
		    paramIndex++;
			ps.setDate(paramIndex, endPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
		    paramIndex++;
		    ps.setId(paramIndex, accountId);
		    paramIndex++;
		    ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
		}else{
			// Each reject row is summed into the slot starting at begin + (days since begin /
			// splitPeriod) * splitPeriod; with splitPeriod 7, a row 10 days after begin adds to
			// the slot 7 days after begin.
			ps = ctx.prepareStatement("with period_table as "
					+"\t(select ? as date "
						+ "\t\tunion all "
						+ "\t\tselect dateadd(day,?,date) "
						+ "\t\t\tfrom period_table "
						+ "\t\t\twhere dateadd(day,?,date) < = ? "
						+ "\t) "
						+ "select period_table.date as period, COALESCE(reject_count,0) as reject_count "
						+ "\t\t from period_table "
						+ "\t\t\tleft join "
						+ "\t\t\t( "
						+ "\t\t\t\tselect week_start, sum(reject_count) as reject_count "
						+ "\t\t\t\tfrom "
						+ "\t\t\t\t( "
						+ "\t\t\t\t\tselect DATEADD(day, DATEDIFF(dd, ?, date) / ?  * ?  , ? ) as week_start, reject_count  "
						+ "\t\t\t\t\tfrom " + Report.getTableNameForEnvironment("REPORTING_VIEW_REJECTED_USERS_COUNT") 
						+ "\t\t\t\t\twhere account_id=? "
						+ "\t\t\t\t\tand date between ? and ? "
						+ "\t\t\t\t) as count_table "
						+ "\t\t\t\tgroup by count_table.week_start "
						+ "\t\t\t) as weekly_counts  "
						+ "\t\t\ton  period_table.date = weekly_counts.week_start"
						+ "\t\t\torder by date "
						+ "\t\t\tOPTION (MAXRECURSION 0) ");

			// Eleven values: begin; splitPeriod twice for the step and test; end; begin,
			// splitPeriod, splitPeriod, begin for the slot start; account; begin and end for the
			// range.
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setId(paramIndex, accountId);
			paramIndex++;
			ps.setDate(paramIndex, beginPeriod);
			paramIndex++;
			ps.setDate(paramIndex, endPeriod);
		}

		return ps.getRows();

	}

	public static Rows getQuotasForAccountswithMeetingConcurrentAttendeeModel(
			Context ctx) throws Exception {
		// Returns only the ids of accounts whose meeting pricing-model field holds
		// 'concurrent-attendee'; that value is a literal in the text and only the field id is
		// bound.
		Statement ps = ctx.prepareStatement("SELECT a.ACCOUNT_ID FROM PPS_ACL_FIELDS AS acl "
					+ "INNER JOIN PPS_ACCOUNTS AS a ON acl.ACL_ID = a.ACCOUNT_ID " 
					+ "WHERE (acl.FIELD_ID = ?) AND (acl.VALUE = 'concurrent-attendee')");
		ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);
		return (ps.getRows());
	}

	//This method will get all the accounts with pricing model as concurrent meeting 
	public static Rows getQuotaForAllConcurrentMeetingAccounts(Context ctx, Id accountId) throws Exception{
		// Returns name, id and LIMIT for each live-user quota row of such an account, so an
		// account with several quota rows appears several times.
		Statement ps = ctx.prepareStatement("SELECT        a.name, a.account_id, aq.LIMIT " 
										+ "\t\t\t\tFROM            PPS_ACCOUNTS AS a " 
										+ "\t\t\t\t\t\t\t\tINNER JOIN PPS_ACL_FIELDS AS acl " 
										+ "\t\t\t\t\t\t\t\tON acl.ACL_ID = a.ACCOUNT_ID"
										+ "\t\t\t\t\t\t\t\tINNER JOIN  PPS_ACL_QUOTAS as aq " 
										+ "\t\t\t\t\t\t\t\tON aq.acl_id=acl.acl_id " 
										+ "\t\t\t\tWHERE"
										+ "\t\t\t(acl.FIELD_ID = ?) " 
										+ "\t\t\t\t\t\t\t\tAND (acl.VALUE = 'concurrent-attendee') " 
										+ "\t\t\t\t\t\t\t\tAND QUOTA_ID=?");
		ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);
		ps.setLong(2, AclQuota.TYPE_LIVE_USER);
		return (ps.getRows());
	}
	// This method gets the count of the active accounts with meeting pricing model as concurrent
	public static Row getNoOfConcurrentMeetingAccounts(Context ctx) throws Exception{
		// The field id, the value and the quota type are all written into the text, the quota type
		// concatenated from AclQuota.TYPE_LIVE_USER, and a.type = 0 narrows the accounts; nothing
		// is bound. Joined quota rows are counted, so an account with two live-user quota rows
		// adds 2.
		Statement ps = ctx.prepareStatement("select count(*) as count " 
										+ "\tfrom\tPPS_ACCOUNTS AS a" 
										+ "\tINNER JOIN PPS_ACL_FIELDS AS acl" 
										+ "\tON acl.ACL_ID = a.ACCOUNT_ID  " 
										+ "\tINNER JOIN  PPS_ACL_QUOTAS as aq  " 
										+ "\tON aq.acl_id=acl.acl_id  " 
										+ "\t\tWHERE    acl.FIELD_ID = 103 " 
										+ "   AND (acl.VALUE = 'concurrent-attendee') " 
										+ "   AND QUOTA_ID="+AclQuota.TYPE_LIVE_USER+" " 
										+ "  AND a.type = 0");

		return (ps.getRow());

	}
	
	/**
	 * Reports per slot the highest concurrent participant count of the account's meetings beside
	 * the quota limit in force. req_period pairs each slot with the account's quota rows that
	 * cover it and keeps only those pairs, so a slot with no covering quota row is left out
	 * instead of shown as zero. Usage rows are left joined by slot and grouped: count is the
	 * largest max_transcript_count, 0 with none, and limit the largest quota limit.
	 */
	public static Rows getMeetingPeakConcurrentParticipants(Context ctx, Id accountId, Date begin, Date end, long splitPeriod) throws Exception{
		int paramIndex = 0;
		Statement ps;
		if (splitPeriod == -1L) {
			// Monthly coverage truncates dates to the first of their month with DATEADD(MONTH,
			// DATEDIFF(MONTH, 0, x), 0), so a quota covers a month slot when that month lies
			// between the quota's begin and end months.
			ps = ctx.prepareStatement(
					"WITH required_period AS   "
					+ "(        SELECT ? AS DateValue    " 
					+ "\t     UNION ALL        " 
					+ "SELECT     dateadd(mm,1, DateValue)            " 
					+ "FROM            required_period         " 
					+ "WHERE        dateadd(mm,1, DateValue) <= ?           "
					+ "or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ? , 105), 7)   "
					+ ")   " 
					+ "select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(max(max_transcript_count),0) as count," 
					+ " max(req_period.limit) as limit   "
					+ "from   "
					+ "\t(   "
					+ "\tselect DateValue,aq.LIMIT as limit   " 
					+ "\tFROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq " 
					+ "\t\t\t\t\t\t\twhere ("
					+ "DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) between  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0) and DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0)  "
					+ "\t\t\t\t\t\t\t\t\tOR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0)   " 
					+ "\t\t\t\t\t\t\t\t\tOR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0))    " 
					+ "\t\t\t\t\t\t\t\tAND account_id = ? "
					+ "\t) req_period   "
					+ "\tleft join    "
					+ "\t(    "
					+ "\t\tselect * from " 
					+ Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
					+ "\t\twhere  account_id = ? "
					+ "\t\t\tand date between ? and ?  "
					+ "\t) as active_period_counts   "
					+ "on RIGHT(CONVERT(VARCHAR(10), req_period.datevalue, 105), 7) = RIGHT(CONVERT(VARCHAR(10), active_period_counts.date, 105), 7)  "
					+ "\tgroup by DateValue "
					+ "\torder by DateValue   " + "OPTION (MAXRECURSION 0)   ");
			// Seven values: begin, end, end for the same-month test, the account twice for the
			// quota and usage views, then begin and end for the usage range.
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setDate(paramIndex, end);
			paramIndex++;
			ps.setDate(paramIndex, end);
			paramIndex++;
			ps.setId(paramIndex, accountId);
			paramIndex++;
			ps.setId(paramIndex, accountId);
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setDate(paramIndex, end);
		} else {
			// In split mode a quota covers a slot when the slot date lies inside the quota, or the
			// quota begins or ends within splitPeriod days after the slot date.
			ps = ctx.prepareStatement(
					"WITH required_period AS   "
					+ "(        SELECT ? AS DateValue    " 
					+ "\t     UNION ALL        " 
					+ "SELECT     dateadd(day,?, DateValue)            " 
					+ "FROM            required_period         " 
					+ "WHERE        dateadd(day,?, DateValue) <= ?    " 
					+ ")   " 
					+ "select DateValue as period, COALESCE(max(max_transcript_count),0) as count," 
					+ " max(req_period.limit) as limit   "
					+ "from   "
					+ "\t(   "
					+ "\tselect DateValue,aq.LIMIT as limit   " 
					+ "\tFROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq " 
					+ "\t\t\t\t\t\t\twhere (DateValue between aq.date_begin and aq.date_end  "
					+ "\t\t\t\t\t\t\t\t\t\tOR aq.date_end between DateValue AND  dateadd(day, ?, DateValue)  "
					+ "\t\t\t\t\t\t\t\t\t\tOR aq.date_begin between DateValue AND  dateadd(day, ?, DateValue))    "
					+ "\t\t\t\t\t\t\t\tAND account_id = ? "
					+ "\t) req_period   " 
					+ "\tleft join    "
					+ "\t(    "
					+ "\t\tselect * from " 
					+ Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
					+ "\t\twhere  account_id = ? "
					+ "\t\t\tand date between ? and ? "
					+ "\t \t) as active_period_counts   "
					+ "on req_period.datevalue = DATEADD(day, DATEDIFF(dd, ?, active_period_counts.date ) / ?  * ?  , ?)  " 
					+ "\tgroup by DateValue "
					+ "\torder by DateValue   " + "OPTION (MAXRECURSION 0)  ");

			// Fourteen values in text order: begin; splitPeriod twice; end; splitPeriod twice for
			// the two overlap windows; account twice; begin and end for the usage range; begin,
			// splitPeriod, splitPeriod, begin for the bucket of each usage date.
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, end);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setId(paramIndex, accountId);
			paramIndex++;
			ps.setId(paramIndex, accountId);
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setDate(paramIndex, end);
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			paramIndex++;
			ps.setDate(paramIndex, begin);
		}
		return (ps.getRows());

	}
	
	/**
	 * Cluster-wide form of getMeetingPeakConcurrentParticipants: the peak and limit are computed
	 * per account and slot as there, then count * 100 / limit is averaged over accounts per slot
	 * and returned as text. NULLIF turns a zero limit into NULL, so that account's ratio is NULL
	 * and AVG leaves it out. Example: peaks of 30 of 50 and 10 of 20 average (60 + 50) / 2 = 55.
	 */
	public static Rows getMeetingPeakConcurrentParticipantsHostedTrend(Context ctx, Id accountId, Date begin, Date end, long splitPeriod) throws Exception{
		int paramIndex = 0;
		Statement ps;
		if (splitPeriod == -1L){
		ps = ctx.prepareStatement(
				"WITH required_period AS  "
				+ "(        SELECT ? AS DateValue    " 
				+ "\t     UNION ALL        " 
				+ "SELECT     dateadd(mm,1, DateValue)            " 
				+ "FROM            required_period         " 
				+ "WHERE        dateadd(mm,1, DateValue) <= ?            "
				+ "or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)   "
				+ ")   " 
				+ "select period, cast (avg(count*1.0/ limit *100.0) as nvarchar) as hosted_trend from " 
				// select from REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA
				+ "\t( \tselect req_period.account_id, RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(max(max_transcript_count),0) as count,"
				+ " NULLIF(max(req_period.limit), 0) as limit   "
				+ "\tfrom   "
				+ "\t\t(   "
				+ "\t\tselect account_id, DateValue,aq.LIMIT as limit   " 
				+ "\t\tFROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq " 
				+ "\t\t\t\t\t\t\t\twhere (DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) between  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0) and DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0)  "
				+ "\t\t\t\t\t\t\t\t\t\tOR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0)   "
				+ "\t\t\t\t\t\t\t\t\t\tOR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0))   " 
				+ "\t\t \t\t) req_period   " 
				+ "\t\tleft join    " 
				+ "\t\t(    "
				+ "\t\tselect * from " 
				+ Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
				+ "\t\t\twhere  date between ? and ? "
				+ "\t\t \t\t) as active_period_counts   "
				+ "\ton RIGHT(CONVERT(VARCHAR(10), req_period.datevalue, 105), 7) = RIGHT(CONVERT(VARCHAR(10), active_period_counts.date, 105), 7)  " 
				+ "\t\tand req_period.account_id = active_period_counts.account_id "
				+ "\tgroup by DateValue, req_period.account_id "
				+ "\t) as a group by a.period order by a.period " 
				+ "  OPTION (MAXRECURSION 0)  ");
		// Five values: begin, end, end for the same-month test, then begin and end for the usage
		// range; there is no account condition.
		paramIndex++;
		ps.setDate(paramIndex, begin);
		paramIndex++;
		ps.setDate(paramIndex, end);
		paramIndex++;
		ps.setDate(paramIndex, end);
		paramIndex++;
		ps.setDate(paramIndex, begin);
		paramIndex++;
		ps.setDate(paramIndex, end);
	}else{
		ps = ctx.prepareStatement(
				"WITH required_period AS   "
				+ "(        SELECT ? AS DateValue    " 
				+ "\t     UNION ALL        " 
				+ "SELECT     dateadd(day,?, DateValue)            " 
				+ "FROM            required_period         " 
				+ "WHERE        dateadd(day,?, DateValue) <= ?    "  
				+ ")    " 
				+ "select period, cast (avg(count*1.0/ limit *100.0) as nvarchar) as hosted_trend from " 
				// select from REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA
				+ "\t( select req_period.account_id, DateValue as period, COALESCE(max(max_transcript_count),0) as count,"
				+ " NULLIF(max(req_period.limit), 0) as limit  "
				+ "from   " 
				+ "\t(   "
				+ "\tselect account_id, DateValue,aq.LIMIT as limit   "
				+ "\tFROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq " 
				+ "\t\t\t\t\t\t\twhere (DateValue between aq.date_begin and aq.date_end  "  
				+ "\t\t\t\t\t\t\t\t\t\tOR aq.date_end between DateValue AND  dateadd(day, ?, DateValue)  "
				+ "\t\t\t\t\t\t\t\t\t\tOR aq.date_begin between DateValue AND  dateadd(day, ?, DateValue))  " 
				+ "\t) req_period   " 
				+ "\tleft join    " 
				+ "\t(    "
				+ "\t\tselect * from " 
				+ Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
				+ "\t\twhere  date between ? and ? "
				+ "\t \t) as active_period_counts   "
				+ "\ton req_period.datevalue = DATEADD(day, DATEDIFF(dd, ?, active_period_counts.date ) / ?  * ?  , ?)  " 
				+ "\t\tand req_period.account_id = active_period_counts.account_id "
				+ "\tgroup by DateValue, req_period.account_id " 
				+ ") as a group by a.period order by a.period " 
				+ "  OPTION (MAXRECURSION 0)  ");
		// Twelve values: begin; splitPeriod twice; end; splitPeriod twice for the overlap windows;
		// begin and end for the usage range; begin, splitPeriod, splitPeriod, begin for the usage
		// bucket.
		paramIndex++;
		ps.setDate(paramIndex, begin);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setDate(paramIndex, end);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setDate(paramIndex, begin);
		paramIndex++;
		ps.setDate(paramIndex, end);
		paramIndex++;
		ps.setDate(paramIndex, begin);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setLong(paramIndex, splitPeriod);
		paramIndex++;
		ps.setDate(paramIndex, begin);
	}
		return (ps.getRows());

	}
	
	
	/**
	 * Retrieve peak percentage of participants from the seminar license concurrent user quota and concurrent usage views
	 * @return list of {time_point, limit, peak_percentage}
	 */
	public static Rows getSeminarLicensePeakConcurrentParticipants(Context ctx, Id seminarLicenseId, Date begin, Date end, Reports.TimeUnit timeUnit) throws Exception {
		Statement ps = null;
		int paramIndex = 0;		
		
		// MONTHLY builds month slots labelled mm-yyyy; every other time unit uses fixed 7-day
		// slots from begin. The anchor row of time_slot carries WHERE begin <= end, so a reversed
		// range gives no slots and an empty result. A slot appears only when a quota row of the
		// license covers it; limit is the largest such limit and peak_percentage the highest usage
		// * 100 / limit, 0.0 without usage or with a zero limit, as text. Example: 45 of 60 gives
		// 75.0.
		switch(timeUnit) {
		case MONTHLY:
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(mm, 1, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(mm, 1, time_point) <= Cast(? AS DATETIME) " +
					"                OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), Cast(? AS DATETIME), 105), 7)) " +
					
					//join quota view with time slots table
					"SELECT RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) AS time_point, " + 
					"      limit, " + 
					"      Cast (MAX(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0.0)) AS NVARCHAR) AS peak_percentage " + 
					" FROM   (SELECT Max(limit) AS limit, " + 
					"              time_point " +
					"        FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota " +
					"       WHERE  ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, quota.date_begin), 0) AND Dateadd(month, Datediff(month, 0, quota.date_end), 0) " + 
					"                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_begin), 0) " + 
					"                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_end), 0) ) "+
					"              AND quota.license_id = ? " +
					"       GROUP  BY time_point) quota_slots "+
					
					//join quota_slots view with view with usage counts from seminar license
	                "              LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "+
	                "             ON usage.license_id = ? "+
		            "                AND RIGHT(CONVERT(VARCHAR(10), usage.time_slot, 105), 7) = RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) "+
	    			"                AND usage.time_slot BETWEEN ? AND ? GROUP  BY quota_slots.time_point, " +
	    					"         limit OPTION (maxrecursion 0)");
	        	
				// Nine values: begin, begin and end for the anchor test; end twice for the
				// recursion and same-month tests; the license id for the quota view and for the
				// usage join; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);				
				break;
		default:
			// Outside MONTHLY the slot length is fixed at 7 days rather than taken from a
			// parameter.
			long period = 7L;
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(day, ?, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(day, ?, time_point) <= ?) " + 
					
					//join quota view with time slots table
					"SELECT quota_slots.time_point, " + 
					"      limit, " + 
					"      Cast (MAX(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0.0)) AS NVARCHAR) AS peak_percentage " + 
					" FROM   (SELECT Max(limit) AS limit, " + 
					"              time_point " +
					"        FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota " +
					"       WHERE  ( time_slot.time_point BETWEEN quota.date_begin AND quota.date_end " + 
					"                 OR quota.date_end BETWEEN time_point AND Dateadd(day, ?, time_point) " + 
					"                 OR quota.date_begin BETWEEN time_point AND Dateadd(day, ?, time_point) ) "+
					"              AND quota.license_id = ? " +
					"       GROUP  BY time_point) quota_slots "+
					
					//join quota_slots view with view with usage counts from seminar license
	                "              LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "+
	                "             ON usage.license_id = ? " +
	                "                AND Dateadd(day, Datediff(dd, ?, usage.time_slot) / ? * ?, ?) = quota_slots.time_point " +
	                "                AND usage.time_slot BETWEEN ? AND ? GROUP  BY quota_slots.time_point, " +
	    			"         limit OPTION (maxrecursion 0)  ");
				
				// Sixteen values in text order: begin, begin, end; 7, 7, end for the recursion; 7,
				// 7 for the overlap windows; the license id twice; begin, 7, 7, begin for the
				// usage bucket; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
			    ps.setLong(paramIndex, period);
			    
			    paramIndex++;
			    ps.setLong(paramIndex, period);
			    
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
			    ps.setId(paramIndex, seminarLicenseId);
			    
			    paramIndex++;
			    ps.setDate(paramIndex, begin);
				
			    paramIndex++;
			    ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);			
			break;
		}
		return (ps.getRows());
	}

	/**
	 * Retrieve usage frequency from the seminar license usage frequency view
	 * @return list of {time_point, session_count}
	 */
	public static Rows getSeminarLicenseUsageCount(Context ctx, Id seminarLicenseId, Date begin, Date end, Reports.TimeUnit timeUnit) throws Exception {
		Statement ps = null;
		int paramIndex = 0;		
		
		// Sums session counts per slot for one seminar license. The license span runs from the
		// earliest date_begin to the latest date_end of its quota rows, and only slots overlapping
		// that span are returned; usage rows are left joined, so a covered slot without sessions
		// shows 0. Slot rules and the begin <= end guard match
		// getSeminarLicensePeakConcurrentParticipants.
		switch(timeUnit) {
		case MONTHLY:
			ps = ctx.prepareStatement(
					
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(mm, 1, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(mm, 1, time_point) <= ? " + 
					"                OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) " +
					
					// Join license and time slots tables by time slots, check if license interval is placed in time point interval
					"SELECT Sum(COALESCE(session_count, 0))                               AS session_count, " + 
					"      RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) AS time_point "+
					"FROM   (SELECT license.license_id AS license_id, " + 
					"              time_slot.time_point " +
					"       FROM   (SELECT Min(date_begin) AS license_start_date, " + 
					"                      Max(date_end)   AS license_end_date, " + 
					"                      license_id " +
					"               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + 
					"                GROUP  BY license_id) license " + 
					"              INNER JOIN time_slot " + 							
					"                      ON ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, license.license_start_date), 0) AND " + 
					"                                                                                     Dateadd(month, Datediff(month, 0, license.license_end_date), 0) " + 
					"                            OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_start_date), 0) " + 
					"                            OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_end_date), 0) ) " +
					"       WHERE  license.license_id = ?) license_slots " +
					
					//join license_slots view with view with usage counts from seminar license
					"      LEFT JOIN "+ Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "+
		            "             ON RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) = RIGHT(CONVERT(VARCHAR(10), frequency_table.time_slot, 105), 7) "+
		            "                AND frequency_table.license_id = ? " +
				    "                AND frequency_table.time_slot BETWEEN ? AND ? GROUP  BY license_slots.time_point OPTION (maxrecursion 0)  "); 
	        				
				// Nine values: begin, begin, end; end, end; the license id for the span and for
				// the usage join; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);				
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);
				break;
		default:
			long period = 7L;
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(day, ?, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(day, ?, time_point) <= ?) " + 
					
					// Join license and time slots tables by time slots, check if license interval is placed in time point interval
					"SELECT Sum(COALESCE(session_count, 0)) AS session_count, " + 
					"      license_slots.time_point        AS time_point "+
					"FROM   (SELECT license.license_id AS license_id, " + 
					"              time_slot.time_point " +
					"       FROM   (SELECT Min(date_begin) AS license_start_date, " + 
					"                      Max(date_end)   AS license_end_date, " + 
					"                      license_id " +
					"               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + 
					"                GROUP  BY license_id) license " + 
					"              INNER JOIN time_slot " + 							
					"                      ON ( time_slot.time_point BETWEEN license.license_start_date AND license.license_end_date " + 
					"                            OR license.license_end_date BETWEEN time_point AND Dateadd(day, ?, time_point) " + 
					"                            OR license.license_start_date BETWEEN time_point AND Dateadd(day, ?, time_point) ) " +
					"       WHERE  license.license_id = ?) license_slots " +
					
					//join license_slots view with view with usage counts from seminar license
					"      LEFT JOIN "+ Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "+
		            "             ON license_slots.time_point = Dateadd(day, Datediff(dd, ?, frequency_table.time_slot) / ? * ?, ?) " +
		            "                AND frequency_table.license_id = ? " +
				    "                AND frequency_table.time_slot BETWEEN ? AND ? GROUP  BY license_slots.time_point OPTION (maxrecursion 0)"); 
				
				// Sixteen values: begin, begin, end; 7, 7, end; 7, 7 for the overlap windows; the
				// license id for the span; begin, 7, 7, begin for the usage bucket; the license id
				// for the usage join; begin and end. The license id sits at 9 and 14 here, while
				// the peak query binds it at 9 and 10.
				paramIndex++;
				ps.setDate(paramIndex, begin);

				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
			    ps.setLong(paramIndex, period);
			    
			    paramIndex++;
			    ps.setLong(paramIndex, period);
			    
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setId(paramIndex, seminarLicenseId);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);			
			break;
		}		
		return (ps.getRows());
	}
	
	/**
	 * Retrieve peak percentage of participants from the seminar license concurrent user quota
	 * and concurrent usage views and average it per time slot over all licenses
	 * @return list of {time_point, avg_peak_percentage}
	 */
	public static Rows getSeminarLicensePeakConcurrentParticipantsHostedTrend(Context ctx, Date begin, Date end, Reports.TimeUnit timeUnit) throws Exception {	
		Statement ps = null;
		int paramIndex = 0;		
		
		// Computes per slot and license, across all licenses, the same peak percentage as
		// getSeminarLicensePeakConcurrentParticipants and then averages it over the licenses
		// covering that slot, returning the average as text. Example: licenses peaking at 75 and
		// 25 percent in one slot give 50.
		switch(timeUnit) {
		case MONTHLY:
			//time slots table for seminar license
			ps = ctx.prepareStatement(
				"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
				"        SELECT Dateadd(mm, 1, time_point)         FROM   time_slot " +
				"        WHERE  Dateadd(mm, 1, time_point) <= ? " + 
				"                OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) " +
				
				//join quota view with time slots table
				"SELECT Cast(Avg(Cast(peak_percentage AS FLOAT)) AS NVARCHAR) AS avg_peak_percentage, " +
				"      RIGHT(CONVERT(VARCHAR(10), hosted_tbl.time_point, 105), 7) AS time_point FROM   (SELECT quota_slots.time_point, " + 
				"              Max(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0)) AS peak_percentage, " + 
				"              quota_slots.license_id " +
				"       FROM   (SELECT Max(limit) AS limit, " + 
				"                      time_point, " + 
				"                      license_id " +
				"               FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota " +
				"               WHERE  ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, quota.date_begin), 0) AND Dateadd(month, Datediff(month, 0, quota.date_end), 0) " +
				"                         OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_begin), 0) " + 
				"                         OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_end), 0) ) " +
				"               GROUP  BY time_point, " + 
				"                         license_id) quota_slots " +
				"              LEFT JOIN "+ Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "+
				"                     ON RIGHT(CONVERT(VARCHAR(10), usage.time_slot, 105), 7) = RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) "+
				"                        AND quota_slots.license_id = usage.license_id" +
				"\t\t\t\t\t\t AND usage.time_slot BETWEEN ? AND ?" +
				"\t\t\t   GROUP  BY quota_slots.time_point, " + 
				"                 quota_slots.license_id) hosted_tbl GROUP  BY time_point OPTION (maxrecursion 0)  ");
			
			// Seven values: begin, begin, end; end, end; begin and end for the usage range; no
			// license id is bound.
			paramIndex++;
			ps.setDate(paramIndex, begin);
			
			paramIndex++;
			ps.setDate(paramIndex, begin);
			
			paramIndex++;
			ps.setDate(paramIndex, end);
			
			paramIndex++;
			ps.setDate(paramIndex, end);
			
			paramIndex++;
			ps.setDate(paramIndex, end);
			
			paramIndex++;
			ps.setDate(paramIndex, begin);
			paramIndex++;
			ps.setDate(paramIndex, end);
			break;
		default:
			long period = 7L;
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(day, ?, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(day, ?, time_point) <= ?) " + 
					
					//join quota view with time slots table
					"SELECT Cast(Avg(Cast(peak_percentage AS FLOAT)) AS NVARCHAR) AS avg_peak_percentage, " + 
					"      time_point FROM   (SELECT quota_slots.time_point, " + 
					"              Max(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0)) AS peak_percentage, " + 					
					"              quota_slots.license_id " +
					"       FROM   (SELECT Max(limit) AS limit, " + 
					"                      time_point, " + 
					"                      license_id " +
					"               FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota " +
					"               WHERE  ( time_slot.time_point BETWEEN quota.date_begin AND quota.date_end " + 
					"                         OR quota.date_end BETWEEN time_point AND Dateadd(day, ?, time_point) " + 
					"                         OR quota.date_begin BETWEEN time_point AND Dateadd(day, ?, time_point) ) " +
					"               GROUP  BY time_point, " + 
					"                         license_id) quota_slots " +
					
					//join quota_slots view with view with usage counts from seminar license
	                "              LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "+
		            "                     ON Dateadd(day, Datediff(dd, ?, usage.time_slot) / ? * ?, ?) = quota_slots.time_point " +
		            "                        AND quota_slots.license_id = usage.license_id " +
					"                        AND usage.time_slot BETWEEN ? AND ? " +
					"       GROUP  BY quota_slots.time_point, " + 
					"                 quota_slots.license_id) hosted_tbl GROUP  BY time_point OPTION (maxrecursion 0)");
				
				// Fourteen values: begin, begin, end; 7, 7, end; 7, 7 for the overlap windows;
				// begin, 7, 7, begin for the usage bucket; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);
			break;
		}
		return (ps.getRows());
	}
	
	/**
	 * Retrieve usage frequency from the seminar license usage frequency view and average it per time slot over all licenses
	 * @return list of {time_point,	average_usage_frequency}
	 */
	public static Rows getSeminarLicenseUsageCountHostedTrend(Context ctx, Date begin, Date end, Reports.TimeUnit timeUnit) throws Exception{
		Statement ps = null;
		int paramIndex = 0;		
		
		// Sums each license's sessions per slot, matching usage rows on both license and account,
		// then averages those sums over the licenses covering the slot; a license without sessions
		// in a slot adds 0 to the average through COALESCE. Example: licenses with 4, 0 and 2
		// sessions give 2.
		switch(timeUnit) {
		case MONTHLY:
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(mm, 1, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(mm, 1, time_point) <= ? "+ 
					"                OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) " +
										
					//join license with time slots table
					"SELECT CAST(Avg(CONVERT(FLOAT, sum_session_count)) AS nvarchar)          AS average_usage_frequency, " + 
					"      RIGHT(CONVERT(VARCHAR(10), time_point, 105), 7) AS time_point " +
					"FROM   (SELECT Sum(COALESCE(session_count, 0)) AS sum_session_count, " + 
					"               license_slots.time_point        AS time_point, " + 
					"               license_slots.license_id        " +
					"FROM   ( (SELECT license.license_id AS license_id, " + 
					"                       license.account_id, " + 
					"                       time_slot.time_point " +
					"                FROM   (SELECT Min(date_begin) AS license_start_date, " + 
					"                               Max(date_end)   AS license_end_date, " + 
					"                               license_id, " + 
					"                               account_id " +
					"               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + 
					"                        GROUP  BY license_id, " + 
					"                                 account_id) license " + 
					"                      INNER JOIN time_slot " + 											
					"                              ON ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, license.license_start_date), 0) AND " + 
					"                                                                                             Dateadd(month, Datediff(month, 0, license.license_end_date), 0) " + 
					"                                    OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_start_date), 0) " + 
					"                                    OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_end_date), 0) )) license_slots " +
					
					//join license_slots view with view with usage counts from seminar license
					"      LEFT JOIN "+ Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "+
		            "                       ON RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) = RIGHT(CONVERT(VARCHAR(10), frequency_table.time_slot, 105), 7) "+
		     		"                          AND frequency_table.time_slot BETWEEN ? AND ? " +
		     		"                          AND frequency_table.account_id = license_slots.account_id " + 
		     		"                          AND frequency_table.license_id = license_slots.license_id)" +
		     		"        GROUP  BY license_slots.time_point, " + 
		     		"                 license_slots.license_id) hosted_tbl GROUP  BY time_point OPTION (maxrecursion 0)  ");

			
				// Seven values: begin, begin, end; end, end; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);				
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				break;
		default:
			long period = 7L;
			ps = ctx.prepareStatement(
					//time slots table for seminar license
					"WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL " +
					"        SELECT Dateadd(day, ?, time_point)         FROM   time_slot " +
					"        WHERE  Dateadd(day, ?, time_point) <= ?) " + 
										
					//join license with time slots table
					"SELECT CAST(Avg(CONVERT(FLOAT, sum_session_count)) AS nvarchar) AS average_usage_frequency, " + 
					"      time_point FROM   (SELECT Sum(COALESCE(session_count, 0)) AS sum_session_count, " + 
					"               license_slots.time_point        AS time_point, " + 
					"               license_slots.license_id        " +
					"FROM   ( (SELECT license.license_id AS license_id, " + 
					"                       license.account_id, " +
					"                       time_slot.time_point " +
					"                FROM   (SELECT Min(date_begin) AS license_start_date, " + 
					"                               Max(date_end)   AS license_end_date, " + 
					"                               license_id, " + 
					"                               account_id " +
					"               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + 
					"                        GROUP  BY license_id, " + 
					"                                 account_id) license " + 
					"                      INNER JOIN time_slot " + 											
					"                              ON ( time_slot.time_point BETWEEN license.license_start_date AND license.license_end_date " + 
					"                                    OR license.license_end_date BETWEEN time_point AND Dateadd(day, ?, time_point) " + 
					"                                    OR license.license_start_date BETWEEN time_point AND Dateadd(day, ?, time_point) )) license_slots " +
					
					//join license_slots view with view with usage counts from seminar license
					"      LEFT JOIN "+ Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "+
		            "                       ON license_slots.time_point = Dateadd(day, Datediff(dd, ?, frequency_table.time_slot) / ? * ?, ?) " +
		     		"                          AND frequency_table.time_slot BETWEEN ? AND ? " +
		     		"                          AND frequency_table.account_id = license_slots.account_id " + 
		     		"                          AND frequency_table.license_id = license_slots.license_id)" +
		     		"        GROUP  BY license_slots.time_point, " + 
		     		"                 license_slots.license_id) hosted_tbl GROUP  BY time_point OPTION (maxrecursion 0)");
				
				// Fourteen values: begin, begin, end; 7, 7, end; 7, 7 for the overlap windows;
				// begin, 7, 7, begin for the usage bucket; begin and end for the usage range.
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, end);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setLong(paramIndex, period);
				
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, begin);
				paramIndex++;
				ps.setDate(paramIndex, end);
				
			break;
		}		
		return (ps.getRows());
	}
	/**
	 * Counts trainings created per slot for one account, with a zero row for empty slots. T-SQL
	 * variables are declared first, so only begin, end, account and, outside monthly mode,
	 * splitPeriod are bound; monthly slots carry mm-yyyy labels and split slots their start date,
	 * as in getActiveHostList. The outer GROUP BY leaves one row per slot.
	 */
	public static Rows getNewTrainings(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception{
		Statement ps = ctx.prepareStatement("declare @beginDate as datetime, @endDate as datetime, @accountId as bigint; \n"
				+ "set @beginDate = ?; \n"			
				+ "set @endDate = ?; \n"
				+ "set @accountId = ?; \n"
				+ (splitPeriod != -1L ? "declare @splitPeriod as bigint; \n" + "set @splitPeriod = ?; \n" : "")
				+ "WITH required_period AS ( "
				+ "\tSELECT @beginDate AS DateValue "	
				+ "\tUNION ALL   "	
				+ (splitPeriod == -1L ? "SELECT     dateadd(mm,1, DateValue)" : "SELECT     dateadd(day,@splitPeriod, DateValue) ")
				+ "\t\tFROM            required_period "
				+ (splitPeriod == -1L ? "WHERE        dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) " 
						: "WHERE        dateadd(day,@splitPeriod, DateValue) <=  @endDate ")
				+ ") "
				+ "select " 
				+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) " : "DateValue ")
				+ " as period, COALESCE(trainings.new_trainings ,0) as count "
				+ "FROM  required_period "
		    	+ "\t\tleft join "
		    	+ "\t\t( "
		    	+ "\t\t\tselect " 
		    	+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " : "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
		    	+ " as slot, count(*) as new_trainings "
		    	+ "           from   " + Report.getTableNameForEnvironment("REPORTING_VIEW_TRAININGS")
		    	+ "\t\t\twhere account_id=@accountId "  
		    	+ "\t\t\t\tand date_created between @beginDate and @endDate "
		    	+ "\t\t\tgroup by " + (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " : "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
		    	+ "\t\t) as trainings \t\ton "  
		    	+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) " : "required_period.datevalue ") 
		    	+ " = trainings.slot "
		    	+ "group by DateValue, trainings.new_trainings "
		    	+ "order by DateValue "
		    	+ " OPTION (MAXRECURSION 0) ");

		int paramIndex = 0;
		paramIndex++;
		ps.setDate(paramIndex, beginPeriod);
		paramIndex++;
		ps.setDate(paramIndex, endPeriod);
		paramIndex++;
		ps.setId(paramIndex, accountId);
		// The split length is bound only when the text declared @splitPeriod, keeping the
		// positions aligned.
		if (splitPeriod != -1L){
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			
		}
		
		return ps.getRows();
	}
	
	/**
	 * Counts trainings taken per slot for one account. Within a slot, ROW_NUMBER numbers the rows
	 * of each sco and principal pair and only the first is kept when the principal is known, so
	 * one learner taking the same training three times in a slot counts once; rows with a NULL
	 * principal all pass, since rn = rn is true for them.
	 */
	public static Rows getTrainingsTaken(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception{
		Statement ps = ctx.prepareStatement("declare @beginDate as datetime, @endDate as datetime, @accountId as bigint; \n"
				+ "set @beginDate = ?; \n"			
				+ "set @endDate = ?; \n"
				+ "set @accountId = ?; \n"
				+ (splitPeriod != -1L ? "declare @splitPeriod as bigint; \n" + "set @splitPeriod = ?; \n" : "")
				+ "WITH required_period AS ( "
				+ "\tSELECT @beginDate AS DateValue "	
				+ "\tUNION ALL   "	
				+ (splitPeriod == -1L ? "SELECT     dateadd(mm,1, DateValue)" : "SELECT     dateadd(day,@splitPeriod, DateValue) ")
				+ "\t\tFROM            required_period "
				+ (splitPeriod == -1L ? "WHERE        dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) " 
				: "WHERE        dateadd(day,@splitPeriod, DateValue) <=  @endDate ")
				+ ") "
				+ "select " 
				+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) " : "DateValue ")
				+ " as period, COALESCE(trainings.trainings_taken ,0) as count "
				+ "FROM  required_period "
		    	+ "\t\tleft join "
		    	+ "\t\t( "
		    	+ "\t\tselect slottedDistinctView.slot, count(*) as trainings_taken "
		    	+ "\t\tfrom( "
		    	+ "\t\t\tselect slot, principal_id, rn = row_number() OVER(PARTITION by slot, sco_id, principal_id order by slot ) "
		    	+ "\t\t\tfrom ("
		    	+ "\t\t\t\tselect " 
		    	+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " : "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
		    	+ " as slot, principal_id, sco_id                "
		    	+ "FROM   " + Report.getTableNameForEnvironment("REPORTING_VIEW_TRAININGS_TAKEN")
		    	+ "\t\t\t\twhere account_id=@accountId "  
		    	+ "\t\t\t\t\tand date_created between @beginDate and @endDate "
		    	+ "\t\t\t\t) as a "
		    	+ "\t\t\t ) as slottedDistinctView "
		    	+ "\t\t\twhere rn=case when principal_id is not null then 1 else rn end "
		    	+ "\t\t\tgroup by slottedDistinctView.slot "
		    	+ "\t\t) as trainings "
		    	+ "\t\ton "
		    	+ (splitPeriod == -1L ? "RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) " : "required_period.datevalue ") 
		    	+ " = trainings.slot "
		    	+ " group by DateValue, trainings.trainings_taken "
		    	+ " order by DateValue "
		    	+ "  OPTION (MAXRECURSION 0) ");
		// Binding matches getNewTrainings: begin, end, account, then splitPeriod only when it was
		// declared.
		int paramIndex = 0;
		paramIndex++;
		ps.setDate(paramIndex, beginPeriod);
		paramIndex++;
		ps.setDate(paramIndex, endPeriod);
		paramIndex++;
		ps.setId(paramIndex, accountId);
		if (splitPeriod != -1L){
			paramIndex++;
			ps.setLong(paramIndex, splitPeriod);
			
		}
		return ps.getRows();
	}
	
	public static void clearAccountPasswordHistory(Context ctx, Id accountId) throws Exception {
		// Deletes the password history of every principal of the account, matched through
		// PPS_PRINCIPALS.ACCOUNT_ID.
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_PASSWORD_HISTORY "
				+ "WHERE EXISTS (SELECT * FROM PPS_PRINCIPALS WHERE "
				+"PPS_PRINCIPALS.PRINCIPAL_ID = PPS_PASSWORD_HISTORY.USER_ID "
				+"AND PPS_PRINCIPALS.ACCOUNT_ID = ?)");
		ps.setId(1, accountId);
		ps.executeUpdates();
	}

/**
  * Gets the X-Frame-Options fields of the account, including the allow-from URIs.
  */
   public static Rows getAccountXFramesInfo(Context ctx, Id accountId) throws Exception  {
    	// The five X-Frame-Options field ids are bound after the account, in the same order the
    	// delete below uses; a field without a row is simply absent from the result.
    	Statement ps = ctx.prepareStatement("SELECT FIELD_ID, VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND "
    			+ "FIELD_ID in (?, ?, ?, ?, ?)");
    	ps.setId(1, accountId);
    	ps.setLong(2, FieldName.AF_XFRAMES_OPTIONS);
    	ps.setLong(3, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
    	ps.setLong(4, FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
    	ps.setLong(5, FieldName.AF_XFRAMES_OPTIONS_CQ);
    	ps.setLong(6, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
    	return ps.getRows();
    }
   
   /**
    * Removes the same five X-Frame-Options fields of the account, after which
    * getAccountXFramesInfo returns no rows for it.
    */
   public static void deleteAccountXFramesFeature(Context ctx, Id accountId) throws Exception {
	   Statement ps = ctx.prepareStatement("DELETE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND "
	   		+"FIELD_ID in (?, ?, ?, ?, ?)");
	   ps.setId(1, accountId);
	   ps.setLong(2, FieldName.AF_XFRAMES_OPTIONS);
	   ps.setLong(3, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
	   ps.setLong(4, FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
	   ps.setLong(5, FieldName.AF_XFRAMES_OPTIONS_CQ);
	   ps.setLong(6, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
	  
	   ps.executeUpdates();
   }
   
	/**
	 * True when the account row has a non-null ECOMMERCE_CONTRACT_ID; any value, even an empty
	 * string, counts.
	 */
	public static boolean isEcommerceAccount(Context ctx,Id accountId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT a.ECOMMERCE_CONTRACT_ID FROM PPS_ACCOUNTS a WHERE a.ACCOUNT_ID = ? ");
		ps.setId(1, accountId);
		Row row= ps.getRow();
		String contractId= row.getString(Account.ECOMMERCE_CONTRACT_ID);
		if(contractId!=null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the enabled trial history row for this email and product created within the
	 * configured number of months, compared with UTC now: with 6 months, a row created 5 months
	 * ago passes, because adding 6 months lands in the future. When nothing matches, the NoData
	 * from getRow becomes Row.emptyRow() instead of an exception.
	 */
	public static Row getEnabledTrialAccountHistory(Context ctx, String email, String product) throws Exception {
		try {
			Statement ps = ctx.prepareStatement("SELECT att.* FROM PPS_TRIAL_ACCOUNT_HISTORY att "
			+ "WHERE att.EMAIL = ? AND DATEADD(MM, ?, att.DATE_CREATED) >= GETUTCDATE() AND att.DISABLED IS NULL AND att.PRODUCT = ? " ); 
			ps.setString(1, email);
			ps.setLong(2, ConfigProperty.numberOfMonthsToTrackTrialsAccounts);
			ps.setLong(3, product);
			return ps.getRow();
    	    }	catch (StatusException.NoData ndata)
    	    {
    	    	return Row.emptyRow();
        }  
    }
	
	/**
	 * Returns every enabled trial history row for the email and product, without the age limit of
	 * getEnabledTrialAccountHistory. A StatusException.NoData raised by the query becomes a null
	 * result here, where the method above returns an empty row.
	 */
	public static Rows getAccoutTrialTrack(Context ctx, String email, String product) throws Exception {
		try {
			Statement ps = ctx.prepareStatement("SELECT att.* FROM PPS_TRIAL_ACCOUNT_HISTORY att "
			+ "WHERE att.EMAIL = ? AND att.DISABLED IS NULL AND att.PRODUCT = ?" ); 
			  ps.setString(1, email);
			  ps.setLong(2, product);
			   
			  return ps.getRows();
    	    }	catch (StatusException.NoData ndata)
    	    {
    	    	return null;
        }
    }
}
