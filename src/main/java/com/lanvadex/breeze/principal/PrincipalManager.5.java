package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sync.SyncService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

	// ###########################################
	// ACTIONS
	// ###########################################

	private static class LimitedAdministratorPermissionsUpdate extends ActionHandler {
		public String getName() { return "limited-administrator-permissions-update"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(17179869184L, ctx.getAccount());
			
			Row perms = PrincipalDAL.getLimitedAdminPermissions(ctx);
			long bits = perms.getLong("permissions-granted");
			
			Map<String, Long> map = new HashMap<String, Long>();
			map.put("edit-account-info", new Long(8L));
			map.put("view-disk-usage-and-reports", new Long(1024L));
			map.put("reset-password", new Long(65536L));
			map.put("bit-override-bit", new Long(2097152L));
			
			map.put("view-user-data", new Long(68719476736L));
			map.put("add-users-groups-webui", new Long(137438953472L));
			map.put("add-users-groups-csv", new Long(274877906944L));
			map.put("set-content-meeting-permissions", new Long(549755813888L));
			map.put("user-profile-fields", new Long(1099511627776L));
			
			map.put("change-login-pw-policy", new Long(2199023255552L));
			map.put("delete-users-groups", new Long(4398046511104L));
			map.put("modify-current-users-groups", new Long(8796093022208L));
			map.put("customization", new Long(17592186044416L));
			map.put("compliance", new Long(35184372088832L));
			
			map.put("chargebacks", new Long(70368744177664L));
			map.put("view-system-usage-reports", new Long(140737488355328L));
			map.put("quota-threshold-notifications", new Long(281474976710656L));
			
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				if(req.contains(key)){
					if(req.getBoolean(key)){
						bits |= map.get(key);
					} else {
						bits = (bits & map.get(key)) > 0 ? bits - map.get(key) : bits;
					}
				}
			}
			
			// Granting user/group management requires the view-user-data permission.
			if((req.contains("modify-current-users-groups") || req.contains("add-users-groups-webui") 
					|| req.contains("add-users-groups-csv") || req.contains("reset-password") 
					|| req.contains("delete-users-groups")) && ((req.getBoolean("modify-current-users-groups") 
						|| req.getBoolean("add-users-groups-webui") || req.getBoolean("add-users-groups-csv") 
						|| req.getBoolean("reset-password") || req.getBoolean("delete-users-groups")) 
						&& ((!req.contains("view-user-data") && (bits & map.get("view-user-data")) == 0) 
								|| (req.contains("view-user-data") && !req.getBoolean("view-user-data"))))){
				throw new StatusException.Invalid.Missing("view-user-data", 0);
			}
			
			if(req.contains("add-users-groups-webui") && req.getBoolean("add-users-groups-webui")){
				if((!req.contains("reset-password") && (bits & map.get("reset-password")) == 0) 
						|| (req.contains("reset-password") && !req.getBoolean("reset-password"))){
					throw new StatusException.Invalid.Missing("reset-password", 0);
				}
			}
			if (req.contains("reset-to-default") && req.getBoolean("reset-to-default")) {
				bits = 9552211183526L;
			}
			
			boolean success = true;
			try {
				ctx.beginTrans();
				PrincipalManager.updateLimitedAdministratorPermissions(ctx, bits);
			} catch (Exception e) {
				success = false;
				throw e;
			} finally {
				if (success) {
					ctx.commitTrans();
				} else {
					ctx.failTrans();
				}
			}
			ctx.clearPermissionCache();
			if (req.contains(Principal.ID)) {
				Principal principal = new Principal(req);
				Row principalInfo = ctx.fetch(principal);
				Principal p = new Principal(ctx, principalInfo);
				resp.add("principal", p);
			}
		}
	}

	private static class ScoPrincipalUpdate extends ActionHandler {
		public String getName() { return "sco-principal-update"; }

		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }

		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id sco = req.getId(Sco.ID);
			String name = req.getString(Sco.NAME);

			ctx.checkPermissions(8L, sco);

			ScoShortcut shortcut = new ScoShortcut();
			shortcut.set(ScoShortcut.SCO_ID, sco);
			shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

			//Where is it?
			try {
				Row mysco = ctx.fetch(shortcut);// Get mysco shortcut
				Principal existingPrincipal = new Principal(mysco.getId(ScoShortcut.ACL_ID));

				Principal principalInfo = new Principal(ctx, ctx.fetch(existingPrincipal));

				// If principal exist with same name, no need for update.
				if (principalInfo.getString(Principal.NAME).equals(name)) {
					logger.info("Event group already exists for the event with name : " + name);
					Row principalInfoRow = Row.emptyRow();
					principalInfoRow.set(Principal.TYPE, principalInfo.getString(Principal.TYPE));
					principalInfoRow.set(Principal.NAME, principalInfo.getString(Principal.NAME));
					resp.add("principal", principalInfoRow);
					return;
				}
				// The principal exists but with a different name so update
				// principal name.
				if (!(principalInfo.getString(Principal.NAME).equals(name))
						&& req.contains(Principal.TYPE)
						&& Principal.TYPE_EVENT_GROUP.equalsIgnoreCase(req.getString(Principal.TYPE))) {

					// Update the existing principal name to the new
					// name.
					Principal renamedPrincipal = new Principal(principalInfo.getId(Principal.ID));
					renamedPrincipal.set(Principal.NAME, name);
					ctx.update(renamedPrincipal);
				}
			} catch (StatusException.NoData e) {
				Principal principal = null;
				try {
					//If the sco is not an event, do not create an event group
					Sco eventSco = new Sco();
					eventSco.set(Sco.ID,sco);

					Row scoInfo = ctx.fetch(eventSco);
					if(!scoInfo.getString(Sco.TYPE).equals(com.lanvadex.breeze.model.Sco.TYPE_EVENT)){
						throw new StatusException.Invalid.InvalidType(Sco.ID);
					}
					
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
					
				} catch (StatusException.Invalid.Duplicate e2) {
					
					// Append the sco id to the name, truncating the name so
					// that the result stays within the column width.

					if (name.length() + req.getString(Sco.ID).length() + 3 >= 60) {
						name = name.substring(0, 59 - (req.getString(Sco.ID).length() + 3)) + " [" + req.getString(Sco.ID) + "]";
					} else {
						name = req.getString(Sco.NAME) + " [" + req.getString(Sco.ID) + "]";
					}
					req.set(Principal.NAME, name);
					req.set(Principal.LOGIN, name);
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				}
				
				if (!principal.getString(Principal.TYPE).equals(Principal.TYPE_EVENT_GROUP))
				{
					throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
				}

				// Now we have the principal!
				// It's not necessarily the right principal, but it's the one
				// we are going to use.
				shortcut.set(ScoShortcut.ACL_ID, principal.getId(Principal.ID));

				ctx.update(shortcut);
			}
		}
	}

	private static class GuestTypeUpdate extends ActionHandler {
		public String getName() { return "guest-type-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
				Row row = (Row) iter.next();

				Id principalId = row.getId(Principal.ID);
				if (principalId.getDatabaseId() == ctx.getUser().getDatabaseId()) {
					logger.error("PrincipalManager User account " + ctx.getUser().getDatabaseId() + " tried to convert itself to a guest account.");
					throw new StatusException.Invalid.Format(Principal.ID, 4);
				}

				Principal principal = new Principal(ctx, ctx.fetch(new Principal(principalId)));

				try {
					ctx.checkPermissions(8L, principal.getId(Principal.ACCOUNT_ID));
					
				} catch (Exception e) {
					if (ctx.isLimitedAdmin()) {
						ctx.checkPermissions(8796093022208L, ctx.getAccount());
					} else {
						throw e;
					}
				}

				// Verify that the user is not a primary ID.
				if (principal.getBoolean(Principal.IS_PRIMARY)) {
					throw new StatusException.Invalid.IllegalOperation(
							Principal.IS_PRIMARY, 6);
				}

				// Prevent updating from type principal/guest to a system type like everyone or user-account.
				String currentType = principal.getString(Principal.TYPE);
				String targetType  = row.getString("type");
				
				if ("user".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_USER)) {
						// No need to update, already a user.
						return;
					}
					else if (!currentType.equals(Principal.TYPE_GUEST)) {
						throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
					}
					PrincipalDAL.updatePrincipalType(ctx, principalId, Principal.TYPE_USER);

					// Fill in the first-name and last-name fields
					if (!principal.contains(FieldName.AF_FIRST_NAME) ||
							!principal.contains(FieldName.AF_LAST_NAME))
					{
						Principal updatedGuest = new Principal(principalId);
						String name = principal.getString(Principal.NAME);
						int split = name.indexOf(" ");
						if (split == -1) {
							// A name without a space cannot be split, so it all goes into the first name.
							logger.error("PrincipalManager Guest name migration error for principal " + principalId.getDatabaseId() + " with name " + name);
							updatedGuest.set(FieldName.AF_FIRST_NAME, name);
						} else {
							updatedGuest.set(FieldName.AF_FIRST_NAME, name.substring(0, split).trim());
							updatedGuest.set(FieldName.AF_LAST_NAME, name.substring(split+1).trim());
						}
						ctx.update(updatedGuest);
					}
				}
				else if ("guest".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_GUEST)) {
						// No need to update, already a guest.
						return;
					}
					else if (!currentType.equals(Principal.TYPE_USER)) {
						throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
					}
					PrincipalDAL.updatePrincipalType(ctx, principalId, Principal.TYPE_GUEST);
				}

				try {
					Id accountId = principal.getId(Principal.ACCOUNT_ID);
					Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, accountId);

					// Update the principal's membership in the account's "everyone" group.
					GroupMember gm = new GroupMember();
					gm.set(GroupMember.PRINCIPAL_ID, principal);
					gm.set(GroupMember.GROUP_ID, everyoneGroupInfo.getId(Principal.ID));
					ctx.update(gm);
				}
				catch (StatusException.NoData e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private static class GuestUpdate extends ActionHandler {
		public String getName() { return "guest-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			updateGuestUser(ctx, req, resp);
		}
	}

	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
	{
		updateGuestUser(ctx, req, resp, false);
	}

	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp, boolean isPasswordBypass)
			throws Exception
	{
		Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
		Id account = scoInfo.getId(Sco.ACCOUNT_ID);

		if (req.contains(AccessKey.ACCESS_KEY)) {
			AccessKeyManager.checkAccessKey(ctx, scoInfo.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
		} else {
			ctx.checkPermissions(16777216L, scoInfo.getId(Sco.ID));
		}

		// Without a password from the user, generate one.
		if (isPasswordBypass) {
			String password = generatePassword(ctx, req, resp);
			req.set(User.PASSWORD, password);
			req.set("password-verify", password);
		}

		if (req.contains("optional") && req.getBoolean("optional") && !req.contains(User.PASSWORD)) {
			return;
		}
		if (req.contains("password-verify") && !req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
			throw new StatusException.Invalid.Format(User.PASSWORD, 0);
		}

		Principal principalTypeGuest = new Principal(req);
		principalTypeGuest.set(Principal.ACCOUNT_ID, account);

		try {
			// An existing user with this login and password.
			Id user = PrincipalDAL.getUsersByLogin(ctx, principalTypeGuest, new User(req)).getRow().getId(User.ID);
			resp.add("principal", ctx.fetch(new Principal(user)));
		} catch (StatusException.NoData e) {
			Id userId = null;
			Row rules = PrincipalDAL.getPasswordRules(ctx, account);
			validatePassword(ctx, req, rules);

			// An existing user with this login but no password gets the given password.
			try {
				User u = new User();
				u.setNull(User.PASSWORD);
				userId = PrincipalDAL.getUsersByLogin(ctx, principalTypeGuest, u).getRow().getId(User.ID);
				req.set(Principal.ID, userId);
				User user = new User();
				user.set(User.ID, userId);
				user.set(User.PASSWORD, req.getString(User.PASSWORD));
				ctx.update(user);
			} catch (StatusException.NoData data) {
			}

			if (userId == null) {
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, account);
				ctx.update(acl);
				userId = acl.getId(Acl.ID);
				req.set(Principal.ID, userId);
			}

			req.set(Principal.HAS_CHILDREN, false);
			String type = getUserTypeByPolicy(EventManager.getEventNewRegistrantsPolicy(ctx, scoInfo));
			req.set(Principal.TYPE, type);
			if (!req.contains(FieldName.AF_EMAIL)) {
				req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
			}
			Principal updatedPrincipal = updatePrincipal(ctx, req, resp, account, null);

			if (!ctx.isLoggedIn()) {
				if (isPasswordBypass) {
					loginUser(ctx, updatedPrincipal.getId(Principal.ID), false);
				} else {
					ctx.dispatch("login", req, resp);
				}
			}
		}
	}

	public static String getUserTypeByPolicy(String eventNewRegistrantsPolicy)
	{
		if ("full-user".equals(eventNewRegistrantsPolicy)) {
			return Principal.TYPE_USER;
		}
		return Principal.TYPE_GUEST;
	}

	private static class TrainingGuestUpdate extends ActionHandler {
		public String getName() { return "training-guest-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Account account = new Account(req);
			Row accountInfo = ctx.fetch(account);
			Account accountInfoWithAclFields = new Account(ctx, accountInfo);

			String selfRegisterEnabled = null;
			try {
				selfRegisterEnabled = accountInfoWithAclFields.getString(FieldName.AF_SELF_REG_ENABLED);
			} catch (StatusException e) {
				// Field not set; self registration stays disabled.
			}

			if (selfRegisterEnabled != null && !selfRegisterEnabled.equals("false")) {
				if (req.contains(FieldName.AF_EMAIL) && !req.contains(Principal.LOGIN)) {
					req.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
				}
				if (req.contains("optional") && req.getBoolean("optional") && !req.contains(User.PASSWORD)) {
					return;
				}
				if (!req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
					throw new StatusException.Invalid.Format(User.PASSWORD, 0);
				}

				Principal p = new Principal(req);
				p.set(Principal.ACCOUNT_ID, account);

				try {
					Id user = PrincipalDAL.getUsersByLogin(ctx, p, new User(req)).getRow().getId(User.ID);
					resp.add("principal", ctx.fetch(new Principal(user)));
				} catch (StatusException.NoData e) {
					Id userId = null;
					try {
						User u = new User();
						u.setNull(User.PASSWORD);
						userId = PrincipalDAL.getUsersByLogin(ctx, p, u).getRow().getId(User.ID);
						req.set(Principal.ID, userId);
						User user = new User();
						user.set(User.ID, userId);
						user.set(User.PASSWORD, req.getString(User.PASSWORD));
						ctx.update(user);
					} catch (StatusException.NoData data) {
					}

					if (userId == null) {
						Acl acl = new Acl();
						acl.set(Acl.PARENT_ID, account);
						ctx.update(acl);
						userId = acl.getId(Acl.ID);
						req.set(Principal.ID, userId);
					}

					req.set(Principal.HAS_CHILDREN, false);

					// The account's self-registration policy decides between user and guest.
					String guestPolicy = accountInfoWithAclFields.getString(FieldName.AF_SELF_GUEST_POLICY);
					String type;
					if (guestPolicy != null && !guestPolicy.equals("guest")) {
						type = Principal.TYPE_USER;
					} else {
						type = Principal.TYPE_GUEST;
					}
					req.set(Principal.TYPE, type);
					if (!req.contains(FieldName.AF_EMAIL)) {
						req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
					}

					Row rules = PrincipalDAL.getPasswordRules(ctx, account);
					validatePassword(ctx, req, rules);
					updatePrincipal(ctx, req, resp, account, null);
				}
				return;
			}
			throw new StatusException.NoAccess();
		}
	}

	private static class UserManagerUpdate extends ActionHandler {
		public String getName() { return "user-manager-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Set managedFields = null;

			Principal manager = new Principal();
			manager.set(Principal.ID, req.getString("manager-id"));

			try {
				// If the manager is an external user, we need to check if the
				// x-manager field is managed by sync, and if so, check
				// if we have permission to change the user's profile.
				Row managerInfo = ctx.fetch(manager);
				if (managerInfo.getString("type").startsWith("external-")) {
					managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
					if (managedFields.contains("x-manager")) {
						checkExternalUserModPerm(ctx, ctx.getAccount());
					}
				}
			}
			catch (StatusException.NoData e) {
			}

			Principal user = new Principal();
			user.set(Principal.ID, req.getId(Principal.ID));
			Row userInfo = ctx.fetch(user);

			// If this is an external user, check to see if its manager is
			// supposed to be set from sync, if so, check if we have
			// permission to actually change it.
			if (userInfo.getString("type").startsWith("external-")) {
				if (managedFields == null) {
					managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
				}
				if (managedFields.contains("x-manager")) {
					checkExternalUserModPerm(ctx, ctx.getAccount());
				}
			}

			Acl acl = new Acl(req.getId(Principal.ID));
			Principal principal = new Principal(req.getId("manager-id"));

			try {
				ctx.checkPermissions(8L, acl);
			} catch (Exception e) {
				if (ctx.isLimitedAdmin()) {
					ctx.checkPermissions(8796093022208L, ctx.getAccount());
				} else {
					throw e;
				}
			}
			
			// Make sure that the manager is not a child of the user
			// to avoid loops.
			if (AclManager.isChildAcl(ctx, acl, principal)) {
				throw new StatusException.Invalid.IllegalParent(Principal.ID, 4);
			}
			acl.set(Acl.PARENT_ID, principal);
			ctx.update(acl);
		}
	}
	
} //Principal Manager
