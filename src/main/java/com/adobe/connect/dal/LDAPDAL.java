/*
 * Looks up principals and logins for LDAP handling and manages a scratch table, ldaptempdn, that
 * maps DN strings to user ids. Two methods pass straight to PrincipalDAL, and the rest query
 * PPS_PRINCIPALS, PPS_USERS and PPS_ACCOUNTS, scoping group reads to ctx.getAccount().
 * lookupDNinDB reads the table that createDNTempTable drops and recreates empty.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPDAL extends PrincipalDAL {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = LogManager.getLogger(LDAPDAL.class);
	
	/**
	 * Get the user's groups.
	 * @param ctx
	 * @param principal
	 * @return principals
	 * @throws Exception
	 */
	public static Rows getPrincipalGroups(Context ctx, Id principal) throws Exception {
		return PrincipalDAL.getPrincipalGroups(ctx, principal);
	}
	
	/**
	 * Get a user ID given the external login method and user.
	 * @param ctx
	 * @param ext
	 * @param user
	 * @return userid
	 * @throws Exception
	 */
	public static Id getUserByExtLogin(Context ctx, String ext, String user) throws Exception {
		return PrincipalDAL.getUserByExtLogin(ctx, ext, user);
	}

	public static Rows getUsersByLogin(Context ctx, String login)
			throws Exception {
		// This yields one row per account holding the login, so a login used in several accounts
		// gives several rows. Disabled principals and accounts are excluded, but expired accounts
		// are not; DATE_EXPIRED is returned for the caller to judge.
		Statement ps = ctx.prepareStatement("" + 
							"SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED " +
							"FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A " + 
							"WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID " +
							"AND P.DISABLED IS NULL AND A.DISABLED IS NULL " +
							"AND P.LOGIN=?");
		ps.setString(1, login);
		return ps.getRows();
	}

	public static Row getGroupByName(Context ctx, String principalName) throws Exception {
		// The name must match exactly within the current account, and disabled principals are
		// skipped.
		Statement ps = ctx.prepareStatement("SELECT principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login FROM pps_principals WHERE account_id = ? AND name = ? AND disabled IS NULL");
		ps.setId(1, ctx.getAccount());
		ps.setString(2, principalName);
		return ps.getRow();
	}

	public static Rows getPrimaryGroupsByAccount(Context ctx) throws Exception {
		// Only primary principals of the current account that are not disabled are selected.
		Statement ps = ctx.prepareStatement("SELECT principal_id, account_id, name, type FROM pps_principals WHERE account_id = ? AND is_primary = 1 AND disabled IS NULL");
		ps.setId(1, ctx.getAccount());
		return ps.getUnlocalizedRows();
	}

	public static Row lookupDNinDB(Context ctx, String dn) throws Exception {
		Statement ps = ctx.prepareStatement("select userid from ldaptempdn where dn = ?");
		ps.setString(1, dn);
		return ps.getRow();
	}

	/**
	 * Drops any existing ldaptempdn and recreates it with two varchar(254) columns, in one
	 * transaction. The sysobjects check and "go" separators are SQL Server style.
	 */
	public static void createDNTempTable(Context ctx) throws Exception {
		ctx.beginTrans();
		boolean logSQL = false;
		ctx.runScript("if exists (select * from sysobjects where name = 'ldaptempdn') drop table ldaptempdn; \ngo", Row.emptyRow(), logSQL);
		ctx.runScript("create table ldaptempdn(dn varchar(254), userid varchar(254));" +
    		" \ngo", Row.emptyRow(), logSQL);

		ctx.commitTrans();
	}

}
