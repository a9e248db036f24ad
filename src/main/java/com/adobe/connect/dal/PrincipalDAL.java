/*
 * Runs the database work behind principal, user and group handling. Each method is static and
 * takes the caller's Context. Most of them prepare one SQL statement on that Context, bind
 * positional parameters in the same order as the ? marks they appended, and return a Row, Rows, a
 * count or a flag. Login lookups match on login and account in SQL, then compare the password in
 * Java. Password-key, opt-out-key and login-attempt methods keep expiry times in the users table
 * or the user row. purgePrincipal deletes a principal's data table by table in a fixed order.
 * Apart from the two expiry constants and ConfigProperty values read at call time, calls share no
 * state.
 */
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class PrincipalDAL {

	private static final Logger logger = LogManager.getLogger(PrincipalDAL.class);

	/**
	 * Added as seconds to CURRENT_TIMESTAMP when a password key is issued.
	 * isResetPasswordInProgress reuses it to work back from a key's expiry to the moment it was
	 * issued, so both must use the same value.
	 */
	private static final int PASSWORD_KEY_DAYS_ALIVE = 86400; // 24 hours
															// expressed in
															// seconds
	private static final int OPT_OUT_KEY_DAYS_ALIVE = 86400; // 24 hours
															// expressed in
															// seconds

	public static void logout(Context ctx) throws Exception {
		// Only a session whose DISABLED time still lies in the future is closed, and its DISABLED
		// is set to now. A second logout for the same session therefore matches no row and changes
		// nothing.
		Statement ps = ctx.prepareStatement("UPDATE PPS_USER_SESSIONS SET DISABLED = CURRENT_TIMESTAMP WHERE SESSION_ID=? AND DISABLED > CURRENT_TIMESTAMP");
		ps.setId(1, ctx.getSession());
		ps.executeUpdates();
	}

	public static void verifyUserExists(Context ctx, Id userId) throws Exception {
		String sqlExistUserCommandText = SQLServerUtilityQueries.wrapWithExists("SELECT USER_ID FROM PPS_USERS WHERE USER_ID = ?");

		Statement ups = ctx.prepareStatement(sqlExistUserCommandText);
		ups.setId(1, userId);

		// The wrapped query yields one row with a boolean exists column, so this read never
		// depends on whether the user row itself is present.
		boolean userExists = ups.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

		if (!userExists)
			throw new StatusException.Invalid.NoSuchItem(User.ID, 4);
	}

	public static Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception {
		// With domain-restricted login and no explicit account, the account is taken from the
		// request host and written into p. Later steps read Principal.ACCOUNT_ID from p, so it
		// must be set first.
		if (ConfigProperty.isDomainRestrictedLogin && !p.contains(Principal.ACCOUNT_ID)) {
			try {
				Row account = AccountDAL.getAccountByDomainName(ctx, ctx.getHost());
				// Overriding the account
				p.set(Principal.ACCOUNT_ID, account.getId(Account.ID));
			} catch (StatusException.NoData nd) {
				logger.error("Login attempt without account-id!!!");
				// A host that maps to no account is reported as a missing account-id rather than
				// as the lookup's NoData.
				throw new StatusException.Invalid.Missing(Principal.ACCOUNT_ID, 1);
			}
		}

		String password = (u.isNull(User.PASSWORD) ? null : u.getString(User.PASSWORD));
		// The account filter is added only for an account other than "1". For any other value the
		// SQL gains "AND P.ACCOUNT_ID=?" and a second parameter is bound.
		boolean appendAccountId = p.contains(Principal.ACCOUNT_ID) && !p.getString(Principal.ACCOUNT_ID).equalsIgnoreCase("1");
		// Without a password only users whose stored PASSWORD is NULL are returned. With a
		// password every matching login is fetched, and the hash check happens below in Java.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED, U.PASSWORD, U.PASSWORD_SALT FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A "
				+ "WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
				+ (appendAccountId ? "AND P.ACCOUNT_ID=? " : "") 
				+ (password == null ? "AND  U.PASSWORD IS NULL " : " ") + "ORDER BY A.NAME");
		// index counts the ? marks in the order they were appended: login first, then the optional
		// account id.
		int index = 0;
		ps.setString(++index, p.getString(Principal.LOGIN));
		if (appendAccountId)
			ps.setId(++index, p.getId(Principal.ACCOUNT_ID));

		Rows rows = ps.getRows();

		if (password != null) {
			Row user = null;
			ArrayList<Row> filteredRows = new ArrayList<Row>();
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				user = iter.next();
				String dbPwdHash = user.getString(User.PASSWORD);
				String passwordSalt = user.getString(User.PASSWORD_SALT);
				// comparePasswords gets the stored hash, the supplied clear password and that
				// row's salt. Only rows that pass are kept, so a wrong password yields an empty
				// Rows rather than an error.
				if (User.comparePasswords(dbPwdHash, password, passwordSalt))
					filteredRows.add(user);
			}
			// The filtered list replaces the original result. The returned rows still carry the
			// PASSWORD and PASSWORD_SALT columns.
			rows = Rows.getRows(filteredRows);
		}

		return rows;
	}

	public static Rows getUserAccounts(Context ctx, Principal p, User u) throws Exception {
		String password = (u.isNull(User.PASSWORD) ? null : u.getString(User.PASSWORD));

		Id accountId = null;
		// Unlike getUsersByLogin, the host lookup runs even when p already names an account. An
		// unknown host raises InvalidDomain instead of Missing.
		if (ConfigProperty.isDomainRestrictedLogin) {
			try {
				Row account = AccountDAL.getAccountByDomainName(ctx, ctx.getHost());
				accountId = account.getId(Account.ID);
			} catch (StatusException.NoData nd) {
				logger.error("Invalid domain!!!");
				throw new StatusException.NoAccess.InvalidDomain();
			}

		}

		// The password and salt columns are selected only when a password must be checked. The
		// domain-restriction flag adds "AND A.ACCOUNT_ID = ?", and a null password restricts the
		// result to users with no stored password.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED " + (password == null ? " " : ", U.PASSWORD, U.PASSWORD_SALT ")
				+ "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
				+ (ConfigProperty.isDomainRestrictedLogin ? "AND A.ACCOUNT_ID = ? " : " ") + (password == null ? "AND  U.PASSWORD IS NULL " : " ") + "ORDER BY A.NAME");

		int index = 0;
		ps.setString(++index, p.getString(Principal.LOGIN));
		if (ConfigProperty.isDomainRestrictedLogin)
			ps.setId(++index, accountId);

		Rows rows = ps.getRows();

		// If password is specified, keep only the accounts whose password
		// matches.
		if (password != null) {
			Row user = null;
			ArrayList<Row> filteredRows = new ArrayList<Row>();
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				user = iter.next();
				String dbPwdHash = user.getString(User.PASSWORD);
				String passwordSalt = user.getString(User.PASSWORD_SALT);
				// Each matching row costs one extra query, which echoes its four values back so
				// that the returned rows carry only USER_ID, NAME, ACCOUNT_ID and DATE_EXPIRED,
				// with no hash or salt.
				if (User.comparePasswords(dbPwdHash, password, passwordSalt)) {
					// cannot return actual row since we want data/format
					// matching "SELECT USER_ID, A.NAME, A.ACCOUNT_ID,
					// A.DATE_EXPIRED"
					ps = ctx.prepareStatement("SELECT ? AS USER_ID, ? AS NAME, ? AS ACCOUNT_ID, ? AS DATE_EXPIRED ");
					// Ids are bound as their raw database longs, and DATE_EXPIRED is read and
					// re-bound as a string.
					ps.setLong(1, user.getId(User.ID).getDatabaseId());
					ps.setString(2, user.getString(Account.NAME));
					ps.setLong(3, user.getId(Account.ID).getDatabaseId());
					ps.setString(4, user.getString(Account.DATE_EXPIRED));
					Row userRow = ps.getRow();
					filteredRows.add(userRow);
				}
			}
			rows = Rows.getRows(filteredRows);
		}

		return rows;
	}

	/*
	 * Get User info matching both criteria, return one row, and don't check
	 * password.
	 */
	public static Row getUserByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {

		// The account filter is appended only for a non-null accountId. The result is read with
		// getRow, which takes a single row.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
				+ "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
				+ ((accountId != null) ? " AND P.ACCOUNT_ID=?" : ""));

		int index = 0;
		ps.setString(++index, login);
		if (accountId != null)
			ps.setId(++index, accountId);

		return ps.getRow();
	}

	/*
	 * Get first user Info matching the criteria after ordering.
	 */
	public static Row getFirstUserByLoginNoPass(Context ctx, String login) throws Exception {

		// Ordering by USER_ID ascending makes the "first" user the one with the lowest id among
		// all enabled accounts holding this login.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
				+ "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
				+ "ORDER BY USER_ID ASC");

		int index = 0;
		ps.setString(++index, login);

		Rows all = ps.getRows();
		return all.next();
	}

	/*
	 * Get User info matching both criteria, return one row, and checks
	 * domainName.
	 */
	public static Row getUserByLoginNoPassForAccount(Context ctx, String login, String domainName) throws Exception {

		// ISPASSWORDNULL is 1 when the user has no stored password and 0 otherwise. This lets
		// callers learn whether a password is set without reading the hash.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
				+ ",CASE WHEN PASSWORD IS NULL THEN 1 ELSE 0 END AS ISPASSWORDNULL "
				+ " FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? and A.DOMAIN_NAME = ?");
		ps.setString(1, login);
		ps.setString(2, domainName);

		return ps.getRow();
	}

	public static Row getUsersByPasswordKey(Context ctx, String passwordKey, Principal p) throws Exception {

		// When p has no account, null is passed on and bound as the p.account_id parameter.
		Id accountId = (p.contains(Principal.ACCOUNT_ID) ? p.getId(Principal.ACCOUNT_ID) : null);
		return getUsersByPasswordKey(ctx, passwordKey, accountId);

	}

	/**
	 * The query keeps at most one row (TOP 1) and requires both enabled principal and enabled
	 * account.
	 */
	public static Row getUsersByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception {
		// The key must be equal; BINARY_CHECKSUM adds the case, so the match is case-sensitive even
		// under a case-insensitive collation.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 user_id, a.name, a.account_id, a.date_expired FROM pps_principals p JOIN pps_users u ON p.principal_id=u.user_id JOIN pps_accounts a ON a.account_id=p.account_id AND p.disabled IS NULL AND a.disabled IS NULL AND u.password_key = ? AND BINARY_CHECKSUM(u.password_key) = BINARY_CHECKSUM(?) AND p.account_id=?");
		// passwordKey is bound twice, once for the equality test and once for BINARY_CHECKSUM, so
		// parameters 1 and 2 must stay identical.
		int index = 1;
		ps.setString(index, passwordKey);
		index++;
		ps.setString(index, passwordKey);
		index++;
		ps.setId(index, accountId);

		return ps.getRow();
	}

	// note similarity to getUsersByLogin
	public static Rows getUsersByPasswordKeyNoAccountId(Context ctx, String passwordKey) throws Exception {
		// With no account restriction the same key may be matched in several accounts. Results
		// come back ordered by account name, as in the login queries.
		Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
				+ "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL "
				+ "AND U.PASSWORD_KEY = ? AND BINARY_CHECKSUM(U.PASSWORD_KEY) = BINARY_CHECKSUM(?) ORDER BY A.NAME");
		int index = 1;
		ps.setString(1, passwordKey);
		ps.setString(2, passwordKey);

		return ps.getRows();
	}

	// Get the first admin for this account.
	public static String getFirstAdminOnAccount(Context ctx, Id accountId) throws Exception {
		// The email value of the lowest-id enabled direct member of the account's admins group is
		// picked. Only direct membership rows in PPS_GROUP_MEMBERS count, not rolled-up ones.
		Statement ps = ctx.prepareStatement("SELECT TOP 1 f.value FROM PPS_PRINCIPALS p1, " + "\tPPS_GROUP_MEMBERS g, " + "\tPPS_PRINCIPALS p2, " + "\tPPS_ACL_FIELDS f " + "WHERE p1.TYPE = ? AND " + "\tp1.ACCOUNT_ID = ? AND " + "\tp1.PRINCIPAL_ID = g.GROUP_ID AND "
				+ "\tp2.PRINCIPAL_ID = g.PRINCIPAL_ID AND " + "\tp2.DISABLED IS NULL AND " + "\tf.ACL_ID = p2.PRINCIPAL_ID AND " + "\tf.FIELD_ID = ? " + "ORDER BY p2.PRINCIPAL_ID");

		ps.setLong(1, Principal.TYPE_ADMINS);
		ps.setId(2, accountId);
		ps.setLong(3, FieldName.AF_EMAIL);
		Row row = ps.getRow();
		// The single row's AclField.VALUE holds the admin's email address, since FIELD_ID is bound
		// to AF_EMAIL.
		return row.getString(AclField.VALUE);

	}

	public static String getPrincipalIDByLogin(Context ctx, String accountID, String login) throws Exception {
		// accountID arrives as a string and is bound with setString. Only enabled principals
		// match.
		Statement ps = ctx.prepareStatement("SELECT principal_id FROM pps_principals P " + "WHERE P.disabled IS NULL AND P.login=? AND P.account_id=? ");
		int index = 0;
		ps.setString(++index, login);
		ps.setString(++index, accountID);
		Row row = ps.getRow();
		return row.getString(Principal.ID);
	}

	/*
	 * Get People info matching both criteria, return one row, and don't check
	 * password.
	 */
	public static Row getPrincipalByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {

		// Unlike the user lookups, the account id is always required and no join to users or
		// accounts is made, so groups and other principal types can match too.
		Statement ps = ctx.prepareStatement("SELECT p.account_id, p.principal_id, p.name, p.type, p.has_children, p.is_primary, p.is_hidden, p.login, p.description FROM "
				+ "pps_principals p WHERE p.disabled IS NULL AND p.login=? AND p.account_id=? ");

		int index = 0;
		ps.setString(++index, login);
		ps.setId(++index, accountId);

		return ps.getRow();
	}

	public static Rows getPrincipalIdsByEmailAndAccountId(Context ctx, String email, Id accountId) throws Exception {

		// Several principals may share an email within an account, so all matching ids are
		// returned. Disabled principals and principals of disabled accounts are left out.
		Statement ps = ctx.prepareStatement("SELECT principal_id " + " FROM pps_principals p, pps_accounts a, pps_acl_fields af "
				+ " WHERE p.disabled IS NULL AND a.account_id = p.account_id " + " AND a.disabled IS NULL "
				+ " AND p.principal_id = af.acl_id " + " AND af.field_id = ? " + " AND af.value = ? " + "AND p.account_id=?");

		ps.setLong(1, FieldName.AF_EMAIL);
		ps.setString(2, email);
		ps.setId(3, accountId);

		return ps.getRows();

	}

	public static Rows getPrincipalListByField(Context ctx, Id account, String fieldValue, Filter filter) throws Exception {

		// fieldValue is compared with every ACL field value of a principal, whatever the field id.
		// Any principal with some field equal to it is returned, except disabled ones and type 24.
		Statement ps = ctx.prepareStatement("SELECT pr.account_id, pr.principal_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login, pr.description FROM " + "pps_principals pr "
				+ "WHERE pr.principal_id IN ( " + "   SELECT p2.principal_id FROM " + "pps_acl_fields af JOIN pps_principals p2 ON af.acl_id = p2.principal_id "
				+ "       WHERE p2.account_id = ?" + " AND p2.disabled IS NULL" + " AND p2.type <> 24" + " AND af.value = ?" + ") ", filter);

		ps.setId(1, account);
		ps.setString(2, fieldValue);

		return ps.getRows();
	}

	/**
     * Get a set of principals for the given account.
     *
     * @param ctx context for the request
     * @param acl if not null, add is-manager field to the result set.
     * @param group if not null, add is-member field to the result set
     *        indicating whether principals are members of this group.
     * @param principal if not null, add is-member field to the result set
     *        indicating whether groups contain this principal.
     * @param account account that principals belong.
     * @param reqManagerId true to add manager-id field to the result set.
     * @param noGuests true to exclude guests.
     * @param noHidden true to exclude hidden principals.
     * @param noTraining true to exclude training groups.
     * @param hideEventGroups true to exclude event groups.
     * @param isEcommerce true to return only e-commerce principals.
     * @param adobeId if not null, return only principals with this Adobe ID.
     * @param filter specifies where to start the result set and max rows.
     * @return The set of principals for the given account.
     */

	public static Rows getPrincipalList(Context ctx, Id acl, Id group, Id principal, Id account, boolean reqManagerId, boolean noGuests, boolean noHidden, boolean noTraining, boolean hideEventGroups,boolean isEcommerce, String adobeId, Filter filter)
			throws Exception {
		// Paging is done in SQL only when the filter has a non-empty ORDER BY and a row count
		// other than MAX_ROWS. The statement then wraps the query in a CTE numbered by
		// row_number() over that ordering.
		boolean usePaging = false;
		// Paging is used only with a non-empty ORDER BY and a row count other than the MAX_ROWS
		// sentinel; otherwise the Filter applies its own ordering and limits.
		if (filter.getOrderBySQL() != null && !filter.getOrderBySQL().equals("") && filter.getRows() != Filter.MAX_ROWS)
			usePaging = true;
		// Bound as the second value of "type IN (-1000, ?)" when finding the account's primary
		// group, whose owned ACLs mark training groups.
		long trainingType = 8;

		// The filter is switched to where-clause-only before the SQL is built. The paging branch
		// leaves a {where_sql} token inside its wrapper for the filter's conditions.
		filter.setWhereClauseOnly(true);
		// Each optional part of the SQL comes with one or more ? marks, and the bind code below
		// must add values in exactly this textual order. Example: 2 start 20 and 10 rows give
		// "row_id BETWEEN 21 AND 30", and the filter's start is then reset to 0.
		Statement ps = ctx.prepareStatement((usePaging ? "WITH principals AS ( " + "SELECT row_number() over (" + filter.getOrderBySQL() + ") as row_id, *" + " FROM (" : "") + "SELECT * FROM "
				+ "   (SELECT pr.principal_id, pr.account_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login,pr.is_ecommerce, pr.adobe_id, " 
				+ "(SELECT TOP 1 value " + " FROM pps_acl_fields " + " WHERE acl_id = pr.principal_id " + "    AND field_id=?) AS email, "
				+ (ConfigProperty.useEmailAsUID ? "(SELECT TOP 1 value " + " FROM pps_acl_fields " + " WHERE acl_id = pr.principal_id " + "    AND field_id=?) AS display_uid, " : "pr.login as display_uid, ") + "pr.description, "
				+ (!reqManagerId ? "" : "(SELECT TOP 1 parent_acl_id FROM pps_acls WHERE acl_id = pr.principal_id) AS manager_id, ") + (acl == null ? "" : "(CASE pr.principal_id WHEN "
						+ "   (SELECT parent_acl_id FROM pps_acls "
						+ "        WHERE acl_id = ?) " + "   THEN 'true' ELSE 'false' END) "
						+ " AS is_manager, ")
				+ "pr.disabled "

				+ (principal == null && group == null ? "" : ", coalesce(members.is_member, 'false') AS is_member ")

				+ "FROM pps_principals pr "

				+ (principal == null ? "" : "   LEFT OUTER JOIN "
						+ "   (SELECT group_id, 'true' AS is_member "
						+ "   FROM pps_group_members "
						+ "   WHERE principal_id = ?)"
						+ " members " + "       ON (pr.principal_id = members.group_id) ") + (group == null ? "" : "   LEFT OUTER JOIN "
						+ "   (SELECT principal_id, 'true' AS is_member "
						+ "   FROM pps_group_members "
						+ "   WHERE group_id = ?) "
						+ "members " + "       ON (pr.principal_id = members.principal_id) ")

				+ "WHERE pr.account_id = ? ) principals "

				+ "   LEFT OUTER JOIN " + "   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " + "   FROM pps_principals prin "
				+ "  WHERE prin.principal_id in (" + "   SELECT acl_id " + "  FROM pps_acls a "
				+ "  WHERE a.owner_principal_id = (" + "   SELECT principal_id " + "   FROM pps_principals " + "   WHERE account_id = ? "
				+ "  AND type IN (-1000, ?) " + "  AND disabled IS NULL AND is_primary = 1) " + "  )) training "
				+ "ON (principals.principal_id = training.training_group_id) "

				+ "WHERE type <> 24 "
				+ (group == null ? "" : "AND principal_id <> ? ") 
				+ (hideEventGroups ? "AND type <> ? " : " " )
				+ (noGuests ? "AND type NOT IN (?, ?) " : "") 
				+ (noHidden ? "AND type <> ? " : "")
                + (noTraining ? "AND is_training_group is null" : "")
                + (!isEcommerce ? "" : " AND is_ecommerce = ? ")
                + (adobeId == null ? "" : " AND adobe_id = ? ")
                + (usePaging ? ") wrapper WHERE 1=1  {where_sql}  ) SELECT * FROM principals WHERE row_id BETWEEN " + Integer.toString(filter.getStart() + 1) 
                + " AND " + Integer.toString(filter.getStart() + filter.getRows()) + " ORDER BY row_id ASC " : ""), filter);

		// Binding order follows the SQL text: email field id, the display_uid field id when emails
		// serve as ids, the is_manager acl, the principal join, the group join, the account twice
		// and the training type, then the outer WHERE options.
		int paramIndex = 0;
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if (ConfigProperty.useEmailAsUID)
			ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if (acl != null)
			ps.setId(++paramIndex, acl);
		if (principal != null)
			ps.setId(++paramIndex, principal);
		if (group != null)
			ps.setId(++paramIndex, group);
		// The account is bound twice: once for the inner pr.account_id test and once for the
		// primary-group lookup in the training subquery.
		ps.setId(++paramIndex, account);
		ps.setId(++paramIndex, account);

		// pass in training group type
		ps.setLong(++paramIndex, trainingType);

		// The group id is bound again for "principal_id <> ?", which keeps the group itself out of
		// its own member listing.
		if (group != null)
			ps.setId(++paramIndex, group);
		
		if (hideEventGroups)
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);

		// noGuests excludes two types through the "NOT IN (?, ?)" pair: guests and event groups.
		if (noGuests) {
			ps.setLong(++paramIndex, Principal.TYPE_GUEST);
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
		}
		if (noHidden) {
			ps.setLong(++paramIndex, Principal.TYPE_EVERYONE);
		}
		if (isEcommerce) {
			// The ecommerce clause is appended only when the flag is true, so the bound value is
			// always true.
			ps.setBoolean(++paramIndex, isEcommerce);
		}
		if (adobeId != null) {
			ps.setString(++paramIndex, adobeId);
		}
		
		if (usePaging) {
			// The start offset is already built into the SQL window, so the filter's start is
			// zeroed before the rows are fetched.
			filter.setStart(0);
		}
		return ps.getRows();
	}

    /**
     * Get a count of principals for the given account.
     *
     * @param ctx context for the request
     * @param acl if not null, add is-manager field to the result set.
     * @param group if not null, add is-member field to the result set
     *        indicating whether principals are members of this group.
     * @param principal if not null, add is-member field to the result set
     *        indicating whether groups contain this principal.
     * @param account account that principals belong.
     * @param reqManagerId true to add manager-id field to the result set.
     * @param noGuests true to exclude guests.
     * @param noHidden true to exclude hidden principals.
     * @param filter specifies where to start the result set and max rows.
     * @return Count of Principals for the given account.
     */
	public static Row getPrincipalCount(Context ctx, Id acl, Id group, Id principal, Id account, boolean reqManagerId, boolean noGuests, boolean noHidden, boolean noTraining, boolean hideEventGroups,Filter filter) throws Exception {

		// Mirrors getPrincipalList without paging, ecommerce, Adobe-id or display_uid parts. It
		// also adds "principals.disabled IS NULL", so disabled principals are not counted.
		long trainingType = 8;

		Statement ps = ctx.prepareStatement("SELECT count (*) AS count FROM " + "   (SELECT pr.principal_id, pr.account_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login, "
				+ "(SELECT value " + " FROM pps_acl_fields " + " WHERE acl_id = pr.principal_id " + "    AND field_id=?) AS email, " + "pr.description, "
				+ (!reqManagerId ? "" : "(SELECT parent_acl_id FROM pps_acls WHERE acl_id = pr.principal_id) AS manager_id, ") + (acl == null ? "" : "(CASE pr.principal_id WHEN "
						+ "   (SELECT parent_acl_id FROM pps_acls " + "        WHERE acl_id = ?) " + "   THEN 'true' ELSE 'false' END) "
						+ " AS is_manager, ")
				+ "pr.disabled "

				+ (principal == null && group == null ? "" : ", coalesce(members.is_member, 'false') AS is_member ")

				+ "FROM pps_principals pr "

				+ (principal == null ? "" : "   LEFT OUTER JOIN " + "   (SELECT group_id, 'true' AS is_member " + "   FROM pps_group_members " + "   WHERE principal_id = ?)" + " members "
						+ "       ON (pr.principal_id = members.group_id) ")

						+ (group == null ? "" : "   LEFT OUTER JOIN " + "   (SELECT principal_id, 'true' AS is_member " + "   FROM pps_group_members " + "   WHERE group_id = ?) " + "members "
								+ "       ON (pr.principal_id = members.principal_id) ")

								+ "WHERE pr.account_id = ? ) principals "

								+ "   LEFT OUTER JOIN " + "   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " + "   FROM pps_principals prin "
								+ "  WHERE prin.principal_id in (" + "   SELECT acl_id " + "  FROM pps_acls a " + "  WHERE a.owner_principal_id = (" + "   SELECT principal_id "
								+ "   FROM pps_principals " + "   WHERE account_id = ? " + "  AND type IN (-1000, ?) "
								+ "  AND disabled IS NULL AND is_primary = 1) " + "  )) training " + "ON (principals.principal_id = training.training_group_id) "

								+ "WHERE principals.disabled IS NULL " + "AND type <> 24 "
								+ (group == null ? "" : "AND principal_id <> ? ") 
								+ (hideEventGroups ? "AND type <> ? " : " " )
								+ (noGuests ? "AND type NOT IN (?, ?) " : "") 
								+ (noHidden ? "AND type <> ? " : "")
								+ (noTraining ? "AND is_training_group is null" : ""), filter);

		// Parameter order must match the SQL text exactly as in getPrincipalList. Because the
		// display_uid subquery is absent here, no second email field id is bound.
		int paramIndex = 0;
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if (acl != null)
			ps.setId(++paramIndex, acl);
		if (principal != null)
			ps.setId(++paramIndex, principal);
		if (group != null)
			ps.setId(++paramIndex, group);
		ps.setId(++paramIndex, account);
		ps.setId(++paramIndex, account);

		// pass in training group type
		ps.setLong(++paramIndex, trainingType);

		if (group != null)
			ps.setId(++paramIndex, group);

		if (hideEventGroups)
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);

		if (noGuests) {
			ps.setLong(++paramIndex, Principal.TYPE_GUEST);
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);			
		}
		if (noHidden)
			ps.setLong(++paramIndex, Principal.TYPE_EVERYONE);

		return ps.getRow();
	}

	public static Rows getPrincipalTree(Context ctx, Id parentAclId, Id account, Filter filter) throws Exception {

		// Returns enabled principals of type 0 or 11 in the account whose ACL parent is
		// parentAclId. The parent id is exposed as MANAGER_ID.
		Statement ps = ctx.prepareStatement("SELECT " + "PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY, IS_HIDDEN, DESCRIPTION, LOGIN, DISABLED, "
				+ "PARENT_ACL_ID AS MANAGER_ID " + "FROM PPS_PRINCIPALS P, PPS_ACLS A WHERE P.PRINCIPAL_ID = A.ACL_ID " + "AND P.ACCOUNT_ID = ? AND P.DISABLED IS NULL AND P.TYPE IN (0, 11) "
				+ "AND A.PARENT_ACL_ID = ?", filter);

		ps.setId(1, account);
		ps.setId(2, parentAclId);

		return ps.getRows();
	}

	public static Rows getUserNav(Context ctx, Id principalId) throws Exception {
		// Lists the rolled-up ancestors of principalId. Only those at a depth no greater than the
		// depth at which the current user appears among those ancestors are kept, deepest first.
		Statement ps = ctx.prepareStatement("SELECT principal_id, name, depth " 
				+ "FROM pps_principals p, pps_acl_rollup a "
				+ "WHERE a.acl_id = ? " 
				+ "AND a.parent_acl_id = p.principal_id " 
				+ "AND a.depth <= " + "( SELECT DEPTH FROM (" 
				+ "SELECT principal_id, name, depth " 
				+ "FROM pps_principals p, pps_acl_rollup a " 
				+ "WHERE a.acl_id = ? " 
				+ "AND a.parent_acl_id = p.principal_id " 
				+ ") CUR_USER "
				+ "WHERE cur_user.principal_id = ?) " 
				+ "ORDER BY DEPTH DESC");

		// The first two parameters are the same principal, once for the outer query and once for
		// the inner one. The third is the logged-in user taken from ctx.
		ps.setId(1, principalId);
		ps.setId(2, principalId);
		ps.setId(3, ctx.getUser());
		return ps.getRows();
	}

	public static void deletePrincipalPermissions(Context ctx, Id principal) throws Exception {
		Statement ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE principal_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();
	}

	public static void deleteShortcut(Context ctx, Id principalId, String shortType, String groupType) throws Exception {
		// The type is read first because it decides below whose shortcuts are deleted.
		Statement ps = ctx.prepareStatement("select type from pps_principals where principal_id = ?");
		ps.setId(1, principalId);
		long type = ps.getRow().getLong(Principal.TYPE);

		// groupType and shortType are pasted into the SQL as comma-separated lists, so they must
		// already hold valid value lists such as "1,2".
		ps = ctx.prepareStatement("select count(*) as total from pps_group_member_rollup m, pps_principals g where m.group_id = g.principal_id and m.principal_id = ? and g.type in " + "(" + groupType
				+ ") and g.disabled is null");
		ps.setId(1, principalId);
		long count = ps.getRow().getLong("total");

		// A principal still in an enabled group of one of those types keeps its shortcuts, and the
		// method returns without deleting anything.
		if (count != 0)
			return;

		// For types 0, 11 and 13 the principal's own shortcuts are deleted. For any other type the
		// shortcuts of the principal's direct members are deleted instead.
		if (type == 0L || type == 11L || type == 13L) {
			ps = ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id = ? and type in " + "(" + shortType + ") ");
		} else {
			ps = ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id IN (select principal_id from pps_group_members where group_id = ?) " + "and type in (" + shortType + ") ");
		}
		ps.setId(1, principalId);

		ps.executeUpdates();

	}

	public static void updateUserOptOutKey(Context ctx, Id userId, String key) throws Exception {
		// The expiry is written as GETUTCDATE() plus OPT_OUT_KEY_DAYS_ALIVE seconds, so a new key
		// overwrites any earlier one and restarts the window.
		Statement ps = ctx.prepareStatement("UPDATE PPS_USERS SET OPT_OUT_KEY = ?, " + "OPT_OUT_KEY_EXPIRES = GETUTCDATE() + "
				+ OPT_OUT_KEY_DAYS_ALIVE + " UNITS SECOND " + "WHERE USER_ID = ?");
		ps.setString(1, key);
		ps.setId(2, userId); // specific ID

		ps.executeUpdate();
	}

	public static void validateOptOutKey(Context ctx, String optOutKey, Id userId) throws Exception {


		// A null or empty key is rejected before any SQL runs.
		if (optOutKey == null || optOutKey.isEmpty())
			throw new StatusException.Invalid.Missing(User.OPT_OUT_KEY, 0);

		// The key is cleared and OPT_OUT_UPDATED is stamped only when user, key and an unexpired
		// time all match. A wrong or expired key updates no row.
		Statement ps = ctx.prepareStatement("UPDATE PPS_USERS "
		+ "SET OPT_OUT_KEY = NULL, OPT_OUT_UPDATED = GETUTCDATE() "
		+ "WHERE USER_ID = ? AND OPT_OUT_KEY = ? AND OPT_OUT_KEY_EXPIRES > GETUTCDATE()");
		ps.setId(1, userId);
		ps.setString(2, optOutKey);

		ps.executeUpdate();
	}

	/*
	 * @param PrincipalID
	 * @return true if a password key was issued less than
	 * resetPasswordTimeout seconds ago.
	 */
	private static boolean isResetPasswordInProgress(Context ctx, Id principalId) throws Exception {
		// Expiry is issue time plus PASSWORD_KEY_DAYS_ALIVE, so "expiry >= now + (alive -
		// timeout)" holds only for a key issued within the last timeout seconds. Example: with a
		// 300-second timeout, a key issued 100 seconds ago expires in 86300 seconds, which is at
		// least 86100, so the reset is in progress. A NULL expiry falls back to a fixed past date
		// and never matches.
		String sql = "SELECT user_id FROM pps_users WHERE user_id = ? " + "  AND ISNULL(date_key_expires,'2000-1-1') >= CURRENT_TIMESTAMP + " + (PASSWORD_KEY_DAYS_ALIVE - ConfigProperty.resetPasswordTimeout)
				+ " UNITS SECOND ";

		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, principalId);

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static Id updateUserPasswordKeyByPrincipal(Context ctx, Id principalId, String key) throws Exception {
		// First check if a reset-password process is not already in progress.
		if (isResetPasswordInProgress(ctx, principalId)) {
			// Already started, cannot proceed.
			logger.info("A reset password notification has already been sent to this user");
			return null;
		}

		// Any earlier key is replaced, and its expiry is reset to now plus PASSWORD_KEY_DAYS_ALIVE
		// seconds.
		Statement ps = ctx.prepareStatement("UPDATE pps_users SET password_key = ?, " + "       date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND "
				+ "WHERE user_id = ?");

		ps.setString(1, key);
		ps.setId(2, principalId);
		int result = ps.executeUpdates();
		// null means no pps_users row had this id.
		if (result > 0) {
			return principalId;
		} else
			return null;
	}

	public static Id updateUserPasswordKeyByLogin(Context ctx, String login, String key, Id accountId) throws Exception {
		Row principalInfo;
		try {
			// A login unknown in this account gives null rather than an exception.
			principalInfo = getPrincipalByLoginNoPass(ctx, login, accountId);
		} catch (StatusException.NoData ndata) {
			return null;
		}
		Id principalId = principalInfo.getId(Principal.ID);

		// First check if a reset-password process is not already in progress.
		if (isResetPasswordInProgress(ctx, principalId)) {
			// Already started, cannot proceed.
			logger.info("A reset password notification has already been sent to this user");
			return null;
		}

		// The update selects users again by login and account, and only enabled principals in
		// enabled accounts qualify. The id returned is the one found by the earlier lookup.
		Statement ps = ctx
				.prepareStatement("UPDATE pps_users SET password_key = ?, " + "       date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND "
						+ "WHERE user_id IN "
						+ "(SELECT principal_id " + " FROM pps_principals p, pps_accounts a " + " WHERE p.disabled IS NULL" + " AND a.account_id = p.account_id " + " AND a.disabled IS NULL "
				+ " AND p.login = ? and p.account_id=? )");

		ps.setString(1, key);
		ps.setString(2, login);
		ps.setId(3, accountId);

		int result = ps.executeUpdates();
		if (result > 0) {
			return principalId;
		} else
			return null;
	}

	public static int updateUserPasswordFromKey(Context ctx, String clearPassword, String hashedPassword, String passwordSalt, String key, Date dateExpires, Id accountId) throws Exception {

		// When external users may not change their password, a "p.type <> ?" clause is added. It
		// shifts the optional account parameter from position 7 to 8.
		String externalUserFilter = ConfigProperty.externalUserPasswordChange ? "" : "  AND p.type <> ? ";

		// We have to carefully consider the operation we are going to perform
		// depending on the account's schema version.
		// Normalize the password, we have to set the password salt to null
		// and the key to null
		Statement ps = ctx.prepareStatement("UPDATE pps_users SET password = ?, password_key = NULL, password_expires=?, password_salt = ? " + "WHERE password_key = ? AND BINARY_CHECKSUM(password_key) = BINARY_CHECKSUM(?) "
				+ "AND user_id IN (SELECT principal_id " + "FROM pps_principals p, pps_accounts a WHERE p.account_id = a.account_id " + "  AND a.schema_version <= ?" + externalUserFilter
				+ (accountId != null ? " AND a.account_id=? " : "") + ") AND CURRENT_TIMESTAMP < date_key_expires ");
		// Optional parameters start at position 7, after the six fixed ones, and are numbered in
		// the same order as their clauses.
		int idx = 7;
		// Parameters are bound by position, not in call order: 1 password, 2 expiry, 3 salt, 4 and
		// 5 the key, 6 the schema limit, then the optional type and account.
		ps.setDate(2, dateExpires);
		ps.setString(3, null); // set the password salt to null
		ps.setString(4, key);
		ps.setString(5, key);
		ps.setPassword(1, clearPassword);
		ps.setLong(6, Account.SCHEMA_VERSION_410);
		if (!ConfigProperty.externalUserPasswordChange) {
			ps.setLong(idx++, Principal.TYPE_EXTERNAL_USER);
		}
		if (accountId != null) {
			ps.setId(idx++, accountId);
		}
		int count = ps.executeUpdates();

		// The second update applies to accounts with schema_version up to 1000 and stores the
		// caller's hash and salt. Rows from older schemas were already cleared of their key above
		// and are not overwritten.
		ps = ctx.prepareStatement("UPDATE pps_users SET password = ?, password_key = NULL, password_expires=?, password_salt = ? " + "WHERE password_key = ? AND BINARY_CHECKSUM(password_key) = BINARY_CHECKSUM(?) "
				+ "AND user_id IN (SELECT principal_id " + "FROM pps_principals p, pps_accounts a WHERE p.account_id = a.account_id " + "  AND a.schema_version <= ?" + externalUserFilter
				+ (accountId != null ? " AND a.account_id=? " : "") + ") AND CURRENT_TIMESTAMP < date_key_expires ");
		idx = 7;
		ps.setDate(2, dateExpires);
		ps.setString(3, passwordSalt); // set the password salt
		ps.setString(4, key);
		ps.setString(5, key);
		ps.setString(1, hashedPassword);
		ps.setLong(6, 1000L);
		if (!ConfigProperty.externalUserPasswordChange) {
			ps.setLong(idx++, Principal.TYPE_EXTERNAL_USER);
		}
		if (accountId != null) {
			ps.setId(idx++, accountId);
		}
		// The returned count sums both updates. Zero means the key was unknown, expired or
		// excluded by type or account.
		count = count + ps.executeUpdates();

		return count;
	}

	public static Row getPasswordRules(Context ctx, Id accountId) throws Exception {
		// Each column is a scalar subquery for one account ACL field. A rule that has no row comes
		// back as NULL instead of dropping the result row.
		Statement ps = ctx.prepareStatement("SELECT " + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_days_to_expire, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_digit, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_capital_letter, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_special_chars, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_min_length, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_max_length, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_number_tracked, "
				+ "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_special_characters " + "FROM PPS_ACCOUNTS B " + "WHERE B.ACCOUNT_ID = ?");

		// Positions 1 to 8 bind the field ids in the same order as the aliased subqueries. The
		// account id comes last at 9.
		ps.setLong(1, FieldName.AF_PWD_DAYS_TO_EXPIRE);
		ps.setLong(2, FieldName.AF_PWD_REQUIRES_DIGIT);
		ps.setLong(3, FieldName.AF_PWD_REQUIRES_CAP_LETTER);
		ps.setLong(4, FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
		ps.setLong(5, FieldName.AF_PWD_MIN_LENGTH);
		ps.setLong(6, FieldName.AF_PWD_MAX_LENGTH);
		ps.setLong(7, FieldName.AF_PWD_NUMBER_TRACKED);
		ps.setLong(8, FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS);
		ps.setId(9, accountId);

		return ps.getRow();
	}

	public static Row getPasswordRulesByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception {

		// A null or whitespace-only key is rejected before any lookup.
		if ((passwordKey == null) || (passwordKey.trim().length() == 0)) {
			throw new StatusException.Invalid.Missing(User.PASSWORD_KEY, 0);
		}

		// Without an account the key is looked up in all accounts. The first row, ordered by
		// account name, supplies the account whose rules are returned.
		Row user = (accountId != null) ? getUsersByPasswordKey(ctx, passwordKey, accountId) : getUsersByPasswordKeyNoAccountId(ctx, passwordKey).getRow();
		if (accountId == null)
			accountId = user.getId("account-id");
		return getPasswordRules(ctx, accountId);

	}

	@SuppressWarnings("unchecked")
	public static Rows getPasswordHistoryEntries(Context ctx, Id userId, Long passwordCount) throws Exception {
		// passwordCount is written into the TOP clause as text. The newest entries come first.
		Statement ps = ctx.prepareStatement("SELECT TOP " + passwordCount + " * FROM PPS_PASSWORD_HISTORY WHERE USER_ID = ? ORDER BY DATE_CREATED DESC");
		ps.setId(1, userId);
		return ps.getRows();
	}

	public static void copyCurrentPasswordToHistory(Context ctx, Id userId) throws Exception {
		// The INSERT copies the current hash and salt through a SELECT, so nothing is inserted
		// when the user has no stored password.
		Statement ps = ctx.prepareStatement("INSERT INTO PPS_PASSWORD_HISTORY (PASSWORD_HISTORY_ID, USER_ID, PASSWORD, PASSWORD_SALT, DATE_CREATED) SELECT ?, ?, PASSWORD, PASSWORD_SALT, ? "
				+ "FROM PPS_USERS WHERE USER_ID = ? AND PASSWORD IS NOT NULL");
		// A new history id is taken from the context for every call.
		ps.setId(1, ctx.getNextId());
		ps.setId(2, userId);
		ps.setDate(3, new Date());
		ps.setId(4, userId);
		ps.executeUpdates();
	}

	public static Rows getUserMembers(Context ctx, Id groupId) throws Exception {
		// Members are resolved through the rollup table, so members of nested groups are included.
		// Only enabled principals without children are returned, and DISTINCT removes those
		// reached through several paths.
		Statement ps = ctx.prepareStatement("SELECT distinct principals.* " + "FROM pps_principals principals, " + "     pps_group_member_rollup members " + "WHERE members.group_id = ? "
				+ "      AND principals.principal_id = members.principal_id " + "      AND principals.has_children = 0 " + "      AND principals.disabled IS NULL ");
		ps.setId(1, groupId);
		return ps.getRows();
	}

	public static long getUserMembersCount(Context ctx, Id groupId) throws Exception {
		// Counts the same set that getUserMembers returns, without fetching the rows.
		Statement ps = ctx.prepareStatement("SELECT count(distinct principals.principal_id) as count " + "FROM pps_principals principals, " + "     pps_group_member_rollup members "
				+ "WHERE members.group_id = ? " + "      AND principals.principal_id = members.principal_id " + "      AND principals.has_children = 0 " + "      AND principals.disabled IS NULL ");
		ps.setId(1, groupId);
		return ps.getRow().getLong("count");
	}

	public static long getGroupMembersCount(Context ctx, List<Id> groupIds) throws Exception {
		StringBuilder members_query = new StringBuilder();
		members_query.append("WHERE members.group_id IN (");
		// One placeholder per group id. Example: three ids give "IN (?,?,?)", bound in list order
		// below.
		for (int i = 0; i < groupIds.size(); i++) {
			members_query.append(i != 0 ? ",?" : "?");
		}

		members_query.append(")");

		Statement ps = ctx.prepareStatement("SELECT count(distinct principals.principal_id) as count " + "FROM pps_principals principals, " + "     pps_group_member_rollup members "
				+ members_query + "      AND principals.principal_id = members.principal_id " + "      AND principals.has_children = 0 " + "      AND principals.disabled IS NULL ");

		int index = 0;
		for (Iterator<Id> iter = groupIds.iterator(); iter.hasNext();) {
			ps.setId(++index, iter.next());
		}
		return ps.getRow().getLong("count");
	}

	public static Rows getUserShortcut(Context ctx, Id user, Id tree) throws Exception {
		// Returns the user's shortcut SCOs that are enabled and lie anywhere under the given tree
		// root, according to the ACL rollup.
		Statement ps = ctx.prepareStatement("SELECT sc.sco_id " + " FROM pps_sco_shortcuts sc, pps_scos s, pps_acl_rollup r " + "WHERE sc.acl_id = ? " + "AND sc.sco_id = s.sco_id "
				+ "AND s.sco_id = r.acl_id " + "AND r.parent_acl_id = ? " + "AND s.disabled IS NULL");
		ps.setId(1, user);
		ps.setId(2, tree);

		return ps.getRows();
	}

	public static void updateShortcutNames(Context ctx, Id user, String newLogin) throws Exception {

		// Rename the user's tree shortcut SCOs to the new login
		Statement ps = ctx.prepareStatement("UPDATE pps_scos " + " SET name=? " + "WHERE sco_id IN " + "    (SELECT sco_id " + "     FROM pps_sco_shortcuts " + "     WHERE acl_id=?) "
				+ "    AND name NOT LIKE '{%' " + "    AND type=-1 ");
		ps.setString(1, newLogin);
		ps.setId(2, user);

		ps.executeUpdates();
	}

	public static Row getFolderByName(Context ctx, String login, Id folderId) throws Exception {
		// to be used for checking if login folder exists
		Statement ps = ctx.prepareStatement("SELECT s.sco_id " + "FROM pps_scos s " + "WHERE s.name= ? " + "AND s.disabled IS NULL " + "AND s.folder_id = ? ");
		ps.setString(1, login);
		ps.setId(2, folderId);

		return ps.getRow();
	}

	public static Row getGroupByType(Context ctx, String type, Id account) throws Exception {
		// The type string is bound as a long into "type IN (-1000, ?)". Rows of type -1000
		// therefore match whatever type is asked for, and only enabled principals of the account
		// are considered.
		Statement ps = ctx.prepareStatement("SELECT principal_id, " + "account_id, " + "name, " + "type, " + "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled " + "FROM pps_principals " + "WHERE " + "account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ");

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static Row getDisabledGroupByType(Context ctx, String type, Id account) throws Exception {
		// Same match as getGroupByType but without the disabled filter, so a disabled group is
		// found too.
		Statement ps = ctx.prepareStatement("SELECT principal_id, " + "account_id, " + "name, " + "type, " + "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled " + "FROM pps_principals " + "WHERE " + "account_id = ? AND type IN (-1000, ?) ");

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static Rows getGroupsByType(Context ctx, String type, Id account) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT principal_id, " + "account_id, " + "name, " + "type, " + "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled " + "FROM pps_principals " + "WHERE " + "account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ");

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRows();
	}

	/**
	 * Same query as the unfiltered getGroupByType, with the filter handed to prepareStatement.
	 */
	public static Row getGroupByType(Context ctx, String type, Id account, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT principal_id, " + "account_id, " + "name, " + "type, " + "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled " + "FROM pps_principals " + "WHERE " + "account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ", filter);

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static boolean isMemberOf(Context ctx, Id principal, Id group) throws Exception {

		// Membership is checked in the rollup table, so indirect membership through nested groups
		// counts as well.
		String sql = "select principal_id from pps_group_member_rollup where principal_id = ? AND group_id=? ";

		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, principal);
		ps.setId(2, group);

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static Rows getPrincipalGroups(Context ctx, Id principal) throws Exception {
		// get all group acls for this acl
		Statement ps = ctx.prepareStatement("SELECT p.principal_id, p.type, p.account_id, p.has_children, p.name, p.disabled " + "FROM pps_group_member_rollup  g, pps_principals p "
				+ "WHERE g.principal_id = ? " + "    AND p.principal_id = g.group_id ");
		ps.setId(1, principal);
		return ps.getRows();
	}

	public static Rows getGroupPrincipals(Context ctx, Id principal) throws Exception {
		// get all principals for this group
		Statement ps = ctx.prepareStatement("SELECT p.principal_id, p.type, p.account_id, p.has_children " + "FROM pps_group_member_rollup  g, pps_principals p " + "WHERE g.group_id = ? "
				+ "    AND p.principal_id = g.principal_id ");
		ps.setId(1, principal);
		return ps.getRows();
	}

	public static Rows getGroupEmailInfo(Context ctx, Id group) throws Exception {
		// email is the principal's AF_EMAIL value, or NULL when the principal has none. Only
		// enabled members reached through the rollup are listed.
		Statement ps = ctx.prepareStatement("select p.principal_id, p.name, " + "(SELECT af.value " + " FROM pps_acl_fields af, pps_field_names f " + " WHERE af.field_id = f.field_id "
				+ "       AND af.acl_id = p.principal_id " + "       AND af.field_id = ?) AS email " + " from pps_principals p "
				+ " where p.principal_id IN " + " (SELECT principal_id FROM pps_group_member_rollup WHERE group_id = ?) " + " and p.disabled IS NULL");

		ps.setLong(1, FieldName.AF_EMAIL);
		ps.setId(2, group);

		return ps.getRows();
	}

	public static Id getUserByExtLogin(Context ctx, String method, String user) throws Exception {

		// Only the user string is bound. method does not enter the query, and the lookup is across
		// all accounts.
		Statement ps = ctx.prepareStatement("SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE DISABLED IS NULL AND EXT_LOGIN=?");

		ps.setString(1, user);

		return ps.getRow().getId(Principal.ID);
	}

	public static void updatePrincipalType(Context ctx, Id principalId, String type) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_principals SET type = ? WHERE principal_id = ?");
		// The type string is bound as a long.
		ps.setLong(1, type);
		ps.setId(2, principalId);
		ps.executeUpdate();
	}

	public static void enablePrincipal(Context ctx, Id principalId) throws Exception {
		// Clears DISABLED, which every enabled-only query in this class tests for NULL.
		Statement ps = ctx.prepareStatement("UPDATE pps_principals SET disabled = null WHERE principal_id = ?");
		ps.setId(1, principalId);
		ps.executeUpdate();
	}

	public static void changeExternalGroupsToInternal(Context ctx) throws Exception {
		// Every principal of the external group type, in all accounts, becomes a plain group.
		Statement ps = ctx.prepareStatement("UPDATE pps_principals SET type = ? WHERE type = ?");
		ps.setLong(1, Principal.TYPE_GROUP);
		ps.setLong(2, Principal.TYPE_EXTERNAL_GROUP);
		ps.executeUpdates();
	}

	public static void changeExternalUsersToInternal(Context ctx) throws Exception {
		// Every principal of the external user type, in all accounts, becomes a plain user.
		Statement ps = ctx.prepareStatement("UPDATE pps_principals SET type = ? WHERE type = ?");
		ps.setLong(1, Principal.TYPE_USER);
		ps.setLong(2, Principal.TYPE_EXTERNAL_USER);
		ps.executeUpdates();
	}

	// Is Primary
	public static Id getPrimaryPrincipalId(Context ctx, String principalName) throws Exception {

		// The account comes from the context, not from a parameter.
		Id acct = ctx.getAccount();
		Statement ps = ctx.prepareStatement("SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE IS_PRIMARY = 1 AND NAME=? AND ACCOUNT_ID=?");

		ps.setString(1, principalName);
		ps.setId(2, acct);

		return ps.getRow().getId(Principal.ID);
	}

	public static Set<String> getPrimaryGroupsByPrincipalAccount(Context ctx, Id principalId) throws Exception {
		// Collects the ids of all enabled primary principals in the same account as principalId,
		// as strings, with duplicates merged by the set.
		Statement ps = ctx.prepareStatement("SELECT principal_id " + "FROM pps_principals " + "WHERE account_id = " + "    (SELECT account_id " + "     FROM pps_principals "
				+ "    WHERE principal_id = ?) " + "   AND is_primary = 1 " + "    AND disabled IS NULL ");
		ps.setId(1, principalId);
		Rows rows = ps.getRows();
		Set<String> primaryGroupSet = new HashSet<String>();
		for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
			primaryGroupSet.add(iter.next().getString(Principal.ID));
		}
		return primaryGroupSet;
	}

	public static Rows getExistingUsers(Context ctx, Id account, java.util.List<String> logins) throws Exception {

		java.util.List<Row> results = new java.util.ArrayList<Row>();

		// Logins are queried in batches of up to 100. Example: 250 logins give 3 passes of 100,
		// 100 and 50. For 200, the third pass finds end == 0 and stops, and an empty list stops
		// before any query.
		int batchSize = 100;
		int numIters = (logins.size() / batchSize) + 1;

		for (int j = 0; j < numIters; j++) {
			StringBuilder query = new StringBuilder("SELECT " + new Principal().getSelectStar() + " FROM pps_principals WHERE account_id = ? AND " + "   login IN (");

			// end is the number of placeholders for this batch, bounded by the logins left and by
			// batchSize.
			int end = Math.min(logins.size() - (j * batchSize), batchSize);
			if (end == 0)
				break;
			for (int i = 0; i < end; i++) {
				query.append(i > 0 ? ",?" : "?");
			}

			query.append(")" + " AND disabled IS NULL ");

			Statement ps = ctx.prepareStatement(query.toString());

			int index = 0;
			// The account id takes parameter 1. The batch's logins follow from 2 in list order.
			ps.setId(++index, account);

			// end is reused here as the exclusive list index where this batch stops.
			end = Math.min(j * batchSize + batchSize, logins.size());

			for (int i = j * batchSize, isFirst = 1; i < end; i++, isFirst = 0) {
				query.append(isFirst == 1 ? "?" : ",?");
				ps.setString(++index, logins.get(i));
			}

			for (Iterator<Row> iter = ps.getRows().iterator(); iter.hasNext();) {
				results.add(iter.next());
			}
		}

		return Rows.getRows(results);
	}

	public static Row getContactInfo(Context ctx, Id principalId) throws Exception {
		// Reads up to three ACL fields at once: first name, last name and email.
		Statement ps = ctx.prepareStatement("SELECT field_id, value FROM pps_acl_fields WHERE acl_id = ? " + "    AND field_id IN (?,?,?) ");

		ps.setId(1, principalId);
		ps.setLong(2, FieldName.AF_FIRST_NAME);
		ps.setLong(3, FieldName.AF_LAST_NAME);
		ps.setLong(4, FieldName.AF_EMAIL);

		Rows rows = ps.getRows();

		Row result = Row.emptyRow();
		for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
			Row row = iter.next();
			// Each field id, as a string, becomes a key in the result. A field the principal lacks
			// is simply absent.
			result.set(row.getString(AclField.FIELD_ID), row.getString(AclField.VALUE));
		}

		return result;

	}

	// Reparent child ACLs to the account, then delete all data of the principal
	public static void purgePrincipal(Context ctx, Id principal) throws Exception {
		// Child ACLs are moved under the principal's account first. This reads the account from
		// the pps_principals row, which is deleted only at the end.
		Statement ps = ctx.prepareStatement("UPDATE pps_acls SET parent_acl_id=(SELECT account_id FROM pps_principals WHERE principal_id=?) WHERE parent_acl_id=? ");
		ps.setId(1, principal);
		ps.setId(2, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_cq_templates WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_recording_conversion_jobs WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// remove sales contact association to this user.
		ps = ctx.prepareStatement("UPDATE pps_accounts SET sales_contact_id = NULL WHERE sales_contact_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// purge transcripts
		ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN " + "    (SELECT transcript_id FROM pps_transcripts WHERE principal_id=?) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN "
				+ "    (SELECT transcript_id FROM pps_transcripts WHERE session_id IN " + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE rd FROM pps_resume_data rd     JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id     WHERE t.principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement(" DELETE FROM PPS_IDENTITY_TICKETS where TRANSCRIPT_ID in "
				+ " ( SELECT TRANSCRIPT_ID from PPS_TRANSCRIPTS WHERE SESSION_ID IN (SELECT SESSION_ID FROM PPS_USER_SESSIONS WHERE USER_ID=?))");
		ps.setId(1, principal);

		ps.executeUpdates();

		// Only transcripts tied to the principal's sessions are deleted here, after their details,
		// resume data and identity tickets are gone.
		ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE session_id IN " + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		// purge current transcripts
		ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN " + "    (SELECT transcript_id FROM pps_current_transcripts WHERE principal_id=?) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
				+ "    (SELECT transcript_id FROM pps_current_transcripts WHERE session_id IN " + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement(" DELETE FROM PPS_IDENTITY_TICKETS where TRANSCRIPT_ID in "
				+ " ( SELECT TRANSCRIPT_ID from PPS_CURRENT_TRANSCRIPTS WHERE SESSION_ID IN (SELECT SESSION_ID FROM PPS_USER_SESSIONS WHERE USER_ID=?))");
		ps.setId(1, principal);

		ps.executeUpdates();

		// Current transcripts follow the same order: details and identity tickets first, then the
		// transcripts linked to the user's sessions.
		ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts WHERE session_id IN " + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ");
		ps.setId(1, principal);

		ps.executeUpdates();

		// Conference numbers are removed through their profile before the profiles themselves.
		ps = ctx.prepareStatement("DELETE tpcn FROM pps_tele_profile_conf_numbers tpcn     JOIN pps_tele_user_profiles tup ON tup.profile_id = tpcn.profile_id     WHERE tup.principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_tele_user_profiles WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_password_history WHERE user_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_credit_history WHERE approve_principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// purge product movement info
		ps = ctx.prepareStatement("DELETE FROM pps_order_history WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_account_tos WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// Account history keeps its rows, and only the principal reference is set to NULL.
		ps = ctx.prepareStatement("UPDATE pps_account_history SET principal_id = NULL WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_entitlement_history WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_named_webinar_license_allocation WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_cloud_stor_request WHERE user_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_namedvc_rooms WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_hosted_principal_history WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_asset_annotations WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_report_descriptors WHERE owner_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// User seen Terms of Service
		ps = ctx.prepareStatement("DELETE FROM pps_principal_tos WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// remove mobile client rows for the user's sessions
		ps = ctx.prepareStatement("DELETE usmc FROM pps_user_session_mobile_clients usmc JOIN pps_user_sessions us ON us.session_id = usmc.session_id WHERE user_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_user_sessions WHERE user_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts WHERE user_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();

		// remove this principal from all rollup rows
		ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE group_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// remove group members mapping to this principal
		ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE group_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_action_principal_status WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// The user row, the permissions held and finally the principal row itself are removed
		// last, after everything that points to them.
		ps = ctx.prepareStatement("DELETE FROM pps_users WHERE user_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE principal_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_principals WHERE principal_id=?");
		ps.setId(1, principal);

		ps.executeUpdates();
	}

	/**
	 * Get Limited Admins' permissions if set for an Account. Otherwise get
	 * default permissions
	 * 
	 * @param ctx
	 *            context for the request
	 * @return limited admins' permissions
	 **/
	public static Row getLimitedAdminPermissions(Context ctx) throws Exception {
		Statement ps = null;
		Row row = null;

		try {
			// Looks for an account-specific setting for permission 23 first.
			ps = ctx.prepareStatement("SELECT permissions_granted FROM   pps_account_permissions " + "WHERE  permission_id = 23" + " AND    "
					+ "account_id = ? ");
			ps.setId(1, ctx.getAccount());
			row = ps.getRow();
		} catch (StatusException.NoData e) {
			// With no account row, the default from pps_permissions is used. A NoData from this
			// second query reaches the caller.
			ps = ctx.prepareStatement("SELECT permissions_granted FROM pps_permissions " + "WHERE permission_id = 23" + " ");
			row = ps.getRow();
		}

		return row;
	}

	/**
     * Get principals that are owned by the specified principal.
     *
     * @param ctx context for the request
     * @param group principal that owns the returned principals.
     * @param filter specifies where to start the result set and max rows.
     * @return Principals owned by the specified principal.
     */
    public static Rows getPrincipalListCreatedBy(Context ctx, Id group, Filter filter)
            throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT pr.principal_id, pr.account_id, pr.name, pr.type, "
                        + "pr.has_children, pr.is_primary, pr.is_hidden, pr.login "
                        + "FROM pps_principals pr " + "WHERE pr.disabled is null "
                        + "AND pr.principal_id in ( " + "SELECT acl_id " + "FROM pps_acls a "
                        + "WHERE a.owner_principal_id = ? ) " 
                        ,
                filter);

        // The owner id is bound as its raw database long.
        ps.setLong(1, group.getDatabaseId());

        return ps.getRows();
    }

	public static Rows getPrincipalsForAccount(Context ctx, String[] groupIds) throws Exception {

		StringBuilder select = new StringBuilder();
		select.append("SELECT name ");
		select.append("FROM pps_principals ");
		select.append("WHERE principal_id IN( ");
		// One placeholder per group id. Example: two ids give "IN( ?,? )", bound at 1 and 2.
		for (int i = 0; i < groupIds.length; i++) {
			if (i != 0) {
				select.append(",");
			}
			select.append("?");
		}
		select.append(" ) ");
		select.append("AND account_id = ?");

		Statement ps = ctx.prepareStatement(select.toString());
		int paramIndex;
		for (paramIndex = 0; paramIndex < groupIds.length; paramIndex++) {
			ps.setString(paramIndex + 1, groupIds[paramIndex]);
		}
		// After the loop paramIndex equals the array length, so the account id takes the next
		// position. With two ids that is position 3.
		ps.setId(paramIndex + 1, ctx.getAccount());

		return ps.getRows();
	}

	public static Rows supportContacts(Context ctx, Id accountId, Id adminGroupId, Id limitedAdminGroupId, String supportContactEmail) throws Exception {

		int resetPasswordContactsMax = ConfigProperty.resetPasswordContactsMax;
		// With an email given, the query returns at most one principal id whose email equals it.
		// Without one, it returns up to resetPasswordContactsMax distinct emails.
		String selectClause = supportContactEmail != null ? "SELECT TOP 1 p.principal_id " : "SELECT DISTINCT TOP " + resetPasswordContactsMax + " a.value AS email ";
		String statusClause = supportContactEmail != null ? "AND a.value = ? " : "";
		String endingClause = supportContactEmail != null ? " p.principal_id " : " a.value ";

		StringBuilder select = new StringBuilder();
		select.append(selectClause);
		select.append("FROM pps_acl_fields a ");
		select.append("JOIN pps_principals p ON ");
		select.append("a.acl_id = p.principal_id ");
		select.append("AND p.account_id = ? ");
		select.append("AND p.disabled IS NULL ");
		select.append("AND a.field_id = ? ");
		select.append(statusClause);
		select.append("JOIN pps_group_member_rollup g ON ");
		select.append("p.principal_id = g.principal_id ");
		// Membership uses the rollup, so members of nested groups under the admin or the
		// limited-admin group qualify.
		select.append("AND g.group_id IN (? ");
		if (limitedAdminGroupId != null)
			select.append(", ? ");
		select.append(") ");
		select.append("ORDER BY");
		select.append(endingClause);

		Statement ps = ctx.prepareStatement(select.toString());
		int paramIndex = 0;

		// Binding order follows the SQL: account, email field id, the optional email, the admin
		// group and the optional limited-admin group.
		ps.setId(++paramIndex, accountId);
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if (supportContactEmail != null)
			ps.setString(++paramIndex, supportContactEmail);
		ps.setId(++paramIndex, adminGroupId);
		if (limitedAdminGroupId != null)
			ps.setId(++paramIndex, limitedAdminGroupId);

		return ps.getRows();
	}

	public static Rows getPrincipalProfileRowsForMigration(Context ctx, String className) throws Exception {

		// Finds enabled principals whose field 75 contains className anywhere in its value, since
		// it is wrapped in % wildcards.
		Statement ps = ctx.prepareStatement(" SELECT P.PRINCIPAL_ID FROM PPS_ACL_FIELDS F, PPS_PRINCIPALS P " + " WHERE F.ACL_ID = P.PRINCIPAL_ID AND F.FIELD_ID = "
				+ 75 + " AND P.DISABLED IS NULL " + "  AND F.VALUE LIKE ?");
		ps.setString(1, "%" + className + "%");

		return ps.getRows();

	}

	public static Boolean isScoOwnerEventAdmin(Context ctx, Id scoId, Id accountId) throws Exception {
		// Counts the rollup memberships of the ACL's owner in enabled groups of the account that
		// have any of the eight admin types bound below.
		Statement ps = ctx.prepareStatement("select count(*) as membership_count from pps_group_member_rollup " + " where principal_id = (SELECT OWNER_PRINCIPAL_ID FROM PPS_ACLS WHERE ACL_ID = ?) "
				+ "\tand group_id in (SELECT principal_id             "
				+ "\t\tFROM pps_principals " + "\t\t            WHERE account_id = ? " + "\t\t                AND type in (?, ?, ?, ?, ?, ?, ?, ?)                 " + "\t\tAND disabled IS NULL)");

		int paramIndex = 0;
		ps.setId(++paramIndex, scoId);
		ps.setId(++paramIndex, accountId);
		ps.setLong(++paramIndex, Principal.TYPE_EVENT_ADMINS);
		ps.setLong(++paramIndex, Principal.TYPE_EVENT_SUPER_ADMIN);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_VC_ADMINS);
		ps.setLong(++paramIndex, Principal.TYPE_SEMINAR_ADMINS);

		// true when the owner is in at least one such group.
		return ps.getRow().getLong("membership-count") > 0 ? true : false;
	}

	public static Long incrementUserLoginAttempts(Context ctx, Id userId) throws Exception {

		User user = new User(userId);
		Row userRow = ctx.fetch(user);
		// Within the current timeout window the count goes up by one. Once the window has passed
		// or was never set, counting restarts at 1. Example: 3 attempts with the timeout still
		// ahead give 4.
		if (userRow.getDate(User.LOGIN_ATTEMPT_TIMEOUT) != null && userRow.getDate(User.LOGIN_ATTEMPT_TIMEOUT).after(new Date())) {
			userRow.set(User.LOGIN_ATTEMPTS, userRow.getLong(User.LOGIN_ATTEMPTS) + 1);
		} else {
			userRow.set(User.LOGIN_ATTEMPTS, 1L);
		}

		// Each failed attempt moves the window end to now plus loginAttemptsTimeout minutes, so
		// attempts spaced closer than that keep accumulating.
		userRow.set(User.LOGIN_ATTEMPT_TIMEOUT, getFutureDate(ConfigProperty.loginAttemptsTimeout));
		user = new User(userRow);
		ctx.update(user);

		return userRow.getLong(User.LOGIN_ATTEMPTS);
	}

	public static void resetUserLoginAttempts(Context ctx, Id userId) throws Exception {

		User user = new User(userId);
		// Only the attempt count is set. The timeout date is left as it is.
		user.set(User.LOGIN_ATTEMPTS, 0L);
		ctx.update(user);
	}

	/**
	 * Suspend a user after too many incorrect logins.
	 * 
	 * @param ctx
	 *            context for the request
	 * @return the unlock date, or null if the user stays suspended until a
	 *         password reset
	 **/
	public static Date suspendUserForTooManyIncorrectLogins(Context ctx, Id userId) throws Exception {

		User user = new User(userId);
		Row userRow = ctx.fetch(user);

		Id accountId = ctx.getAccount();
		Date unlockDate = null;

		AclField field = new AclField(userId, FieldName.AF_USER_SUSPENDED);
		// For accounts that suspend until a password reset, the suspended flag is set to true and
		// no unlock date or user-row change is made, so null is returned.
		if (PrincipalManager.isSuspendUntilReset(ctx, accountId)) {
			field.set(AclField.VALUE, true);
		} else {
			field.set(AclField.VALUE, false);
			// Otherwise the user unlocks after userLockOutPeriod minutes, and the attempt counter
			// is reset so that counting starts fresh after the lockout.
			unlockDate = getFutureDate(ConfigProperty.userLockOutPeriod);
			userRow.set(User.UNLOCK_DATE, unlockDate);
			userRow.set(User.LOGIN_ATTEMPTS, 0L);
			user = new User(userRow);
			ctx.update(user);
		}
		// The suspended field is written in both branches.
		ctx.update(field);

		return unlockDate;
	}

	public static Date getUnlockDateForUser(Context ctx, Id userId) throws Exception {

		User user = new User(userId);
		Row userRow = ctx.fetch(user);
		return userRow.getDate(User.UNLOCK_DATE);
	}

	/**
	 * Adds minutes to the current local time. Example: 30 gives half an hour from now, and a
	 * negative value gives a past time.
	 */
	private static Date getFutureDate(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c.getTime();
	}

	public static Row getPrincipal(Context ctx, String type, Id accountId) throws Exception {
		// Like getDisabledGroupByType: no disabled filter, and rows of type -1000 match any
		// requested type.
		Statement ps = ctx.prepareStatement("SELECT principal_id, " + "account_id, " + "name, " + "type, " + "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled " + "FROM pps_principals " + "WHERE " + "account_id = ? AND type IN (-1000, ?)  ");

		ps.setId(1, accountId);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static Row getPrincipalById(Context ctx, Id principalId, Id accountId) throws Exception {
		StringBuilder cmdText = new StringBuilder();
		cmdText.append("SELECT * FROM pps_principals WHERE principal_id = ? ");
		// The account check is added only for a non-null accountId, and the bind below follows the
		// same condition.
		if(accountId != null)
			cmdText.append("AND account_id = ? ");
		
		Statement ps = ctx.prepareStatement(cmdText.toString());
		int index = 1;
		ps.setId(index++, principalId);
		if(accountId != null)
		ps.setId(index++, accountId);

		return ps.getRow();
	}

	public static Rows getSeminarAdminsWithoutUserFolder(Context ctx, Id groupId, String type) throws Exception {
		// Returns direct members of the group that have no enabled shortcut SCO of the given type.
		Statement ps = ctx.prepareStatement("select * from pps_group_members as gm where gm.group_id = ? and gm.principal_id not in( "
				+ "select m.principal_id from pps_group_members as m join pps_sco_shortcuts as sh on sh.acl_id = m.principal_id join pps_scos as s on s.sco_id = sh.sco_id where m.group_id = gm.group_id and sh.type = ? and s.disabled is null"
				+ ")");
		ps.setId(1, groupId);
		ps.setLong(2, type);

		return ps.getRows();
	}

    public static boolean isMemberOfEcommerceProvisioningGroups(Context ctx, Id principal) throws Exception {
        // Checks six admin group types one after another and stops at the first one that contains
        // the principal.
        if (isMemberOf(ctx, principal, Principal.TYPE_NAMED_VC_ADMINS) ||
            isMemberOf(ctx, principal, Principal.TYPE_LIVE_ADMINS) ||
            isMemberOf(ctx, principal, Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
            isMemberOf(ctx, principal, Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
            isMemberOf(ctx, principal, Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) ||
            isMemberOf(ctx, principal, Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
       	return true;
       } else {
			return false;
		}
	}

	public static boolean isMemberOf(Context ctx, Id principal, String groupType) {
		try {

			// Resolves the group of this type in the context's account and then tests rollup
			// membership. A missing group or any other exception yields false.
			Id group = getGroupByType(ctx, groupType, ctx.getAccount()).getId(Principal.ID);

			if (!isMemberOf(ctx, principal, group))
				return false;
			else
				return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void deleteEventGroupRelation(Context ctx, Id principal) throws Exception {
		Statement ps = ctx.prepareStatement(" DELETE PPS_SCO_SHORTCUTS " + " WHERE ACL_ID=? AND  TYPE = "
				+ "-9" + " ");
		ps.setId(1, principal);
		ps.executeUpdates();

	}
	
public static boolean isPrincipalMemberOfMeetingHostGroup(Context ctx, Id aclId, Id principalId) {
		
	try{
		// True only when some group that contains the principal, directly or through nesting,
		// holds HOST permission on the ACL. An entry for the principal itself is not matched by
		// this query.
		String sql =" SELECT principal_id FROM pps_acl_entries "
				+ " WHERE permission_id = ? AND acl_id = ? AND principal_id in " 
				+ " (SELECT group_id FROM pps_group_member_rollup WHERE principal_id = ?)" ;
		
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));

		ps.setLong(1, AclEntry.HOST);
		ps.setId(2, aclId);
		ps.setId(3, principalId);
		
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		
	} catch (Exception e) {

		// Any failure, including a missing row, is reported as not a member.
		return false;
	}
	 
}

public static int obfuscateUserSessions(Context ctx, Id principalId, String obfuscatedName) throws Exception {
		
	// Sets the name on all of the user's sessions. The "<>" test skips rows that already carry it,
	// so a repeated call returns 0.
	Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET [name] = ? WHERE [user_id] = ? AND [name] <> ? ");

	ps.setString(1, obfuscatedName);
	ps.setId(2, principalId);
	ps.setString(3, obfuscatedName);

	return ps.executeUpdates();
}

}
