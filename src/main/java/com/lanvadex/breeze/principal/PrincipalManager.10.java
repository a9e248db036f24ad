package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountPermission;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.PasswordHistory;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

	/**
	 * Creating shortcuts for the user if the user does not already
	 * have a shortcut.
	 *
	 * @param ctx
	 * @param principalInfo
	 * @param tree
	 * @param type
	 * @throws Exception
	 */

	private static void createShortcut(Context ctx,
									   Row principalInfo,
									   Tree tree,
									   String type,
									   List<Row> updates ,
									   Set<String> updateTypes) throws Exception {

		tree.set(Tree.TYPE,type);

		Row treeInfo = null;

		try {
			treeInfo = ctx.fetch(tree);
		}
		catch (StatusException.NoData e) {
			logger.error(e.getMessage(), e);
			return;
		}



		// check to see if the user shortcut exsists
		Rows userShortcuts = PrincipalDAL.getUserShortcut(ctx, new Principal(principalInfo.getId(Principal.ID)),
				treeInfo.getId(Tree.ID));
		if (userShortcuts.rowCount() == 0) {

			// create new shortcut
			Id account = treeInfo.getId(Tree.ACCOUNT_ID);
			Id treeId = treeInfo.getId(Tree.ID);
			if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_CONTENT)) {
				createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID),
						principalInfo.getString(Principal.LOGIN), Tree.TYPE_MY_CONTENT,updates,updateTypes);

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_COURSE)) {

				Id trainingFolder=  createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID),
						principalInfo.getString(Principal.LOGIN), Tree.TYPE_MY_COURSES,updates,updateTypes);

				if(trainingFolder!=null)
				{
					createShortcut(ctx, account, trainingFolder, principalInfo.getId(Principal.ID), "{tree-type-my-training-templates}",
							Tree.TYPE_MY_TRAINING_TEMPLATES,updates,updateTypes);
				}

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_MEETING)) {

				Id folder =  createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID), principalInfo.getString(Principal.LOGIN),
						Tree.TYPE_MY_MEETING,updates,updateTypes);

				if(folder!= null)
				{
					createShortcut(ctx,account,folder,principalInfo.getId(Principal.ID), "{tree-type-my-meeting-templates}",
							Tree.TYPE_MY_MEETING_TEMPLATES,updates,updateTypes);
				}

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_EVENT)) {
				createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID), principalInfo.getString(Principal.LOGIN),
						Tree.TYPE_MY_EVENTS,updates,updateTypes);
			}
		}

	}

	/**
	 * Returns the folder name, suffixed with " (n)" and incremented until no
	 * folder of that name already has a shortcut of the given type.
	 */
	private static String getScoFolderName(Context ctx,String folderName,Id parentFolder,String shortcutType,int iteration) throws Exception
	{
		String finalName = folderName;
		if(iteration > 1)
		{
			finalName += " ("+iteration+")";
		}

		logger.debug("incrementedFolderName - name: "+folderName+" iteration: "+iteration);
		boolean shortcutExsists = false;

		try
		{
			Row folder = ScoDAL.getScoByNameAndFolder(ctx, finalName, parentFolder);
			shortcutExsists = ScoDAL.scoHasShortcutOfType(ctx,folder.getId(Sco.ID),shortcutType);
		}
		catch(StatusException.NoData e)
		{
			shortcutExsists = false;
			logger.info("Shortcut for folder "+folderName+" doesn't exist");
		}catch(Exception e)
		{
			logger.error( "Error trying to get folder name: "+finalName);
			throw e;
		}

		String scoFolderName;

		if(shortcutExsists)
		{
			iteration++;
			scoFolderName =  getScoFolderName(ctx, folderName, parentFolder, shortcutType, iteration);
		}
		else
		{
			scoFolderName =  finalName;
		}
		return scoFolderName;

	}

	private static Id createShortcut(Context ctx,
								  Id account,
								  Id parentFolder,
								  Id principal,
								  String name,
								  String shortcutType ,
								  List<Row> updates ,
								  Set<String> updateTypes ) throws Exception {

		if(updateTypes.contains(String.valueOf(principal.getDatabaseId())+"-"+shortcutType))
		{
			return null;
		}

		Sco folder = new Sco();
		folder.set(Sco.ACCOUNT_ID, account);
		folder.set(Sco.FOLDER_ID, parentFolder);
		folder.set(Sco.TYPE, Sco.TYPE_FOLDER);
		folder.set(Sco.ICON, Sco.ICON_FOLDER);

		String folderName = name;




		try {
			//check to see the name of the shortcut exists
			folderName = getScoFolderName(ctx,name,parentFolder,shortcutType, 1);

			// Get user folder
			Row userFolder = ScoDAL.getScoByNameAndFolder(ctx, folderName, parentFolder);
			folder.set(Sco.ID, userFolder.getId(Sco.ID));
		}
		// not found - create
		catch (StatusException.NoData e) {
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, parentFolder);
			acl.set(Acl.ID, ctx.getNextId());
			updates.add( acl);
			folder.set(Sco.NAME, folderName);
			folder.set(Sco.ID, acl);
		}

		long id = folder.getId(Sco.ID).getDatabaseId();
		folder.set(Sco.URL, "/f" + String.valueOf(id) + "/");
		updates.add(folder);

		ScoShortcut shortcut = new ScoShortcut();
		shortcut.set(ScoShortcut.ACL_ID, principal);
		shortcut.set(ScoShortcut.SCO_ID, folder);
		shortcut.set(ScoShortcut.TYPE, shortcutType);
		updates.add(shortcut);

		AclEntry aclEntry = new AclEntry();
		aclEntry.set(AclEntry.PRINCIPAL_ID, principal);
		aclEntry.set(AclEntry.ID, folder.getId(Sco.ID));
		aclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
		updates.add(aclEntry);

		AclEntry customPermissions = new AclEntry();
		customPermissions.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
		customPermissions.set(AclEntry.ID, folder.getId(Sco.ID));
		customPermissions.set(AclEntry.PERMISSION, AclEntry.DENIED);
		updates.add(customPermissions);

		updateTypes.add(String.valueOf(principal.getDatabaseId())+"-"+shortcutType);

		return folder.getId(Sco.ID);
	}


	/**
	 * Activates the account of the user given by the request's login.
	 */
	static private class ActivateAccount extends ActionHandler  {
		public String getName() {
			return "activate-account";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 2L;
		}
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
			Id user = PrincipalDAL.getUsersByLogin(ctx, new Principal(req),
                	new User(req)).getRow().getId(User.ID);

			String actStat = req.getString(Account.STATUS);
			// Activate the account
			if (AccountUtils.isActiveAccount(actStat)) {
            	Session session = new Session();
	        	session.set(Session.ID, ctx.getSession());
	        	session.set(Session.USER_ID, user);
	        	ctx.update(session);
				// Activate the account
	        	Row principalInfo = ctx.fetch(new Principal(user));
				Account account = new Account(req);
				account.set(Account.ID,principalInfo.getId(Principal.ACCOUNT_ID));
				ctx.invalidateContext();

				ctx.checkPermissions(8L, account);
				ctx.update(account);
	        }
	    }
	}


	/**
	 * Get email information for each principal in a group.
     *
     * @param ctx Context
     * @param group Id of the group
     * @return rows with information for email notifications
	 */
	public static Rows getGroupEmailInfo(Context ctx, Id group) throws Exception{
		return PrincipalDAL.getGroupEmailInfo(ctx, group);
	}

	public static boolean hasResetPasswordPrivileges(Context ctx) throws Exception {
		long limitedAdminPermissions = getLimitedAdminPermissions(ctx);
		if ((limitedAdminPermissions & 0x10000L) > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public static Rows supportContacts(Context ctx, Id accountId, Id adminGroupId, Id limitedAdminGroupId, String supportContactEmail) throws Exception
	{
		// Find out if limited ADMINS are allowed to reset password
		boolean limitedAdminIncluded = hasResetPasswordPrivileges(ctx);

		// Get Group IDs.
		adminGroupId = getGroupByType(ctx, Principal.TYPE_ADMINS, accountId).getId(Principal.ID);
		if (limitedAdminIncluded)
			limitedAdminGroupId = getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId).getId(Principal.ID);

		return PrincipalDAL.supportContacts(ctx, accountId, adminGroupId, limitedAdminGroupId, supportContactEmail);
	}

	/**
	 *
	 * Validates a password
	 *
	 * @param ctx			Context
	 * @param req			ActionRequest
	 * @param rules 		Rules for password validation row
	 * @throws Exception 	StatusException
	 */
	private static void validatePassword(Context ctx, ActionRequest req, Row rules) throws Exception {

		if (req.getString(User.PASSWORD).startsWith("#V1#")) {
            throw new StatusException.Invalid.Format(User.PASSWORD, 0);
        }


		String minLength = rules.getString(FieldName.AF_PWD_MIN_LENGTH) != null ? rules.getString(FieldName.AF_PWD_MIN_LENGTH) : "4";
		String maxLength =  rules.getString(FieldName.AF_PWD_MAX_LENGTH) != null ? rules.getString(FieldName.AF_PWD_MAX_LENGTH) : "32";

		String pwd = req.getString(User.PASSWORD);

        if (pwd.length() < Long.parseLong(minLength)) {
			logger.info("XXX - minimum length error.  Pwd must be > than " + minLength);
			throw new StatusException.Invalid.Range(User.PASSWORD, 0, minLength, maxLength);
        } else if (pwd.length() > Long.parseLong(maxLength)) {
			logger.info("XXX - maximum length error.  Pwd must be < than " + maxLength);
			throw new StatusException.Invalid.Range(User.PASSWORD, 0, minLength, maxLength);
        }

        String pwdRequiresDigit = rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT);
        if ((pwdRequiresDigit != null) && (pwdRequiresDigit.equals("yes") && !TextUtil.hasDigits(pwd))) {
        	logger.info("XXX - must contain a digit.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_DIGIT,
                    rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
        }


        if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) != null)
        {
        	if(!TextUtil.hasChar(pwd,rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR)))
    		{
        		logger.info("XXX - must contain a special char.");
                throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR,
                        rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
    		}
        }


        String pwdRequiresCapLetter = rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER);
        if ((pwdRequiresCapLetter != null) && (pwdRequiresCapLetter.equals("yes") && !TextUtil.hasCapitalLetters(pwd))) {
        	logger.info("XXX - must contain a capital letter.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_CAP_LETTER,
                    rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
        }

        if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS ) != null &&
        		rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS).equals("yes") &&
        		!StringUtils.containsAny(pwd, "~!@#$%^&*()_+[]{};\':\",./<>?`-"))
        {
        	logger.info("XXX - must contain a special character.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS,
                    rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS));
        }


        String passwordNumber = rules.getString(FieldName.AF_PWD_NUMBER_TRACKED);
        if (passwordNumber != null) {

        	Id userId = null;
			if (req.contains(User.ID)){
				userId = req.getId(User.ID);
			}else if (req.contains(User.PASSWORD_KEY)){
				Row user = PrincipalDAL.getUsersByPasswordKeyNoAccountId(ctx, req.getString(User.PASSWORD_KEY)).getRow();
				userId = user.getId(User.ID);
			}

			if (userId != null){
				Rows pwdHistories = PrincipalDAL.getPasswordHistoryEntries(ctx, userId, Long.parseLong(passwordNumber) - 1);

				//check current password
				User currentUser = new User(userId);
				currentUser.set(User.PASSWORD, pwd);

				Principal principal = new Principal(userId);
				Row principalInfo = ctx.fetch(principal);
				principal.set(Principal.ACCOUNT_ID, principalInfo.getId(Principal.ACCOUNT_ID));
				principal.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));

				 if (PrincipalDAL.getUsersByLogin(ctx, principal, currentUser).rowCount() > 0) {
					 throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_NUMBER_TRACKED,
                            rules.getString(FieldName.AF_PWD_NUMBER_TRACKED));
				 }

				//check previous passwords
				for (Iterator<Row> pwdIter = pwdHistories.iterator(); pwdIter.hasNext();) {
					Row row = pwdIter.next();
					if (User.comparePasswords(row.getString(PasswordHistory.PASSWORD), pwd, row.getString(PasswordHistory.PASSWORD_SALT))) {
						throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_NUMBER_TRACKED,
	                            rules.getString(FieldName.AF_PWD_NUMBER_TRACKED));
					}
				}

			}
        }
	}

	static private class UpdatePrincipalType extends ActionHandler {
		
		public String getName() {
			return "update-principal-type";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(8L, principal);
			if (!req.contains(Principal.ID)) {
				throw new StatusException.NoData();
			}

			Id principalId = req.getId("principal-id");
			PrincipalDAL.updatePrincipalType(ctx, principalId, req.getString("type"));
			resp.add(getName(), principal);
		}
	}

	static private class EnablePrincipal extends ActionHandler {
		
		public String getName() {
			return "enable-principal";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(8L, principal);
			if (!req.contains(Principal.ID)) {
				throw new StatusException.NoData();
			}
			Id principalId = req.getId("principal-id");
			PrincipalDAL.enablePrincipal(ctx, principalId);
			resp.add(getName(), principal);
		}
	}

	public static Row getGroupByType(Context ctx, String type, Id account) throws Exception{
		return PrincipalDAL.getGroupByType(ctx, type, account);
	}

	public static Rows getGroupsByType(Context ctx, String type, Id account) throws Exception{
		return PrincipalDAL.getGroupsByType(ctx, type, account);
	}

	/**
	 * Get Limited Administrator permissions.
	 * 
	 * @param ctx
	 *            Context
	 * @return Limited Admin permissions
	 */
	public static long getLimitedAdminPermissions(Context ctx) throws Exception {
		Row permissions = PrincipalDAL.getLimitedAdminPermissions(ctx);
		return permissions.getLong("permissions-granted");
	}

	/**
	 * Update Limited Administrator permissions.
	 * 
	 * @param ctx
	 *            Context
	 */
	public static void updateLimitedAdministratorPermissions(Context ctx, long bits) throws Exception {
		AccountPermission ap = new AccountPermission();

		ap.set(AccountPermission.ACCOUNT_ID, ctx.getAccount());
		ap.set(AccountPermission.PERMISSION_ID, "23");
		ap.set(AccountPermission.GRANTED, bits);
		ap.set(AccountPermission.DENIED, 0L);
		ap.set(AccountPermission.NAME, "Limited Administrator");

		ctx.update(ap);
		ctx.clearPermissionCache();
	}

	public static boolean isMemberOf(Context ctx, Id principal, Id group) throws Exception {
		return PrincipalDAL.isMemberOf(ctx, principal, group);
	}

	private static class SetAllPrincipalsToInternal extends ActionHandler {
		
		public String getName() {
			return "set-principals-to-internal";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {

			new Principal(req);

            checkExternalUserModPerm(ctx, ctx.getAccount());

			PrincipalDAL.changeExternalGroupsToInternal(ctx);
			PrincipalDAL.changeExternalUsersToInternal(ctx);
		}
	}
	
}
