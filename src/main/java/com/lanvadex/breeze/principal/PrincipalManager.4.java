package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.User;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

	/*
	 * Determines the expiration date for the password.
	 * If the request includes an expiration date, the earlier of that date and
	 * the date derived from the password rules is used.
     */
    private static java.util.Date getPasswordExpirationDate(Context ctx, ActionRequest req, Row rules)
    	throws StatusException.Invalid, Exception
    {
        java.util.Date dateExpires = null;
        if (req.contains(User.PASSWORD_EXPIRES))
            dateExpires = req.getDate(User.PASSWORD_EXPIRES);
        if (!rules.isNull(FieldName.AF_PWD_DAYS_TO_EXPIRE))
        {
	        long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
	        GregorianCalendar gc = new GregorianCalendar();
	        gc.setTime(ctx.getDate());
	        gc.add(GregorianCalendar.DAY_OF_MONTH, (int)daysToExpire);
	        if (dateExpires == null || gc.before(dateExpires))
	            dateExpires = gc.getTime();
        }
        return dateExpires;
    }
    
    /*
     * copies the existing password to history
     */
    private static void copyCurrentPasswordToHistory(Row rules, Context ctx, Id accountId) throws StatusException.Invalid, Exception
    {
    	if(rules != null && rules.contains(FieldName.AF_PWD_NUMBER_TRACKED))
	    {
	    	String pwdNum = rules.getString(FieldName.AF_PWD_NUMBER_TRACKED);
	        if(pwdNum != null)
	        {
	        	PrincipalDAL.copyCurrentPasswordToHistory(ctx, accountId);
	        }
	    }
    }
    
    /*
     * Check if the user is tampering with the security attributes of another user. 
     * If so, we suspend the user trying to tamper and log their session out.
     */
    private static class CheckIfAttackSuspected extends ActionHandler
	{
		public String getName()
		{
			return "check-if-attack-suspected";
		}
		
		public int getUpdate()
		{
			return 2;
		}
		
		public long getAccess()
		{
			return 5L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			User user = new User(req);
			/*
			 * The logged-in user differs from the user whose attributes are being changed.
			 */
			if (ctx.isLoggedIn() && ctx.getUser() != null && ctx.getUser().getDatabaseId() != user.getId(User.ID).getDatabaseId())
			{
				//lock out the tampering user
				lockMaliciousUser(ctx);
				throw new StatusException.NoAccess.NoLogin();
			}
		}
	}
	
	private static void lockMaliciousUser(Context ctx) throws Exception
	{
		//lock the principal
		AclField field = new AclField(ctx.getUser(), FieldName.AF_USER_SUSPENDED);
		field.set(AclField.VALUE, true);
		ctx.update(field);
		LoginSuspensionHelper loginSuspensionHelper = new LoginSuspensionHelper(ctx, ctx.getUser());
		loginSuspensionHelper.lockMaliciousUser(ctx);
	}

	/*
	 * Change password has a threshold. Every time change password attempt is made,
	 * the attempt is counted. After a configured number of attempts, the session is terminated.
	 */
	private static class TrackChangePasswordAttempts extends ActionHandler
	{
		public String getName()
		{
			return "track-change-password-attempts";
		}
		
		public int getUpdate()
		{
			return 0;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Context changePasswordAtteptsCtx = new Context("change-password-attempts-ctx"); 
		
			try
			{
				//update the count in the user record
				User currentUser = new User(req.getId(User.ID));
				Row userRow = ctx.fetch(currentUser);
				
				userRow.set(User.CHANGE_PASSWORD_ATTEMPTS, userRow.getLong(User.CHANGE_PASSWORD_ATTEMPTS) + 1L);
				changePasswordAtteptsCtx.update(new User(userRow));
				
				if(userRow.getLong(User.CHANGE_PASSWORD_ATTEMPTS) >= ConfigProperty.changePasswordAttemptsBeforeSessionTermination)
				{
					//reset counter
					userRow.set(User.CHANGE_PASSWORD_ATTEMPTS, 0L);
					changePasswordAtteptsCtx.update(new User(userRow));
					
					throw new StatusException.NoAccess.NoLogin();
				}
			}
			catch (Exception e)
			{
				logger.error("Exception thrown at an attempt to change password", e);
				throw e;
			}
			finally
			{
				if(changePasswordAtteptsCtx != null) 
				{
					changePasswordAtteptsCtx.close();
				}
			}
		}
	}
	
	private static void removeSuspensionOnPasswordReset(Context ctx, Id userId) throws Exception
	{
		//Get the account id of the user. This will be used while fetching user by login
		Row principal = ctx.fetch(new Principal(userId));
		String login = principal.getString(Principal.LOGIN);
		Id accountId = null;
		try{ 
			accountId = principal.getId(Principal.ACCOUNT_ID);
			if( accountId == null)
			{
				accountId = ctx.getAccount();
			}
		} catch(StatusException.Invalid ie) { 
			accountId = ctx.getAccount();
		}
				
		Row row = PrincipalDAL.getUserByLoginNoPass(ctx, login, accountId);
		User user = new User(row.getId(User.ID));
		user.set(User.LOGIN_ATTEMPTS, 0L);
		user.setNull(User.LOGIN_ATTEMPT_TIMEOUT);		
		user.setNull(User.UNLOCK_DATE); 
		
		// clear the suspension flag if it is set
		if(isUserSuspended(ctx , row.getId(User.ID)))
		{
			AclField field = new AclField(row.getId(User.ID), FieldName.AF_USER_SUSPENDED);
			field.set(AclField.VALUE, false);
			ctx.update(field);
		}
				
		ctx.update(user);
	}

	private static class PrincipalInfo extends ActionHandler
	{
		public String getName()
		{
			return "principal-info";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{	
			Principal principal = new Principal(req);

			if (req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager(false))
			{
				logger.info("Allowing training manager " + ctx.getUserDesc() + " to view principal " + principal);
			}
			else
			{
				try {
					ctx.checkPermissions(4L, principal);
					if (ctx.isLimitedAdmin() && ctx.getUser().getDatabaseId() != principal.getId(Principal.ID).getDatabaseId()) {
						ctx.checkPermissions(68719476736L, ctx.getAccount());
					}
				} catch (Exception e) {
					try {
						ctx.checkPermissions(72057594037927936L, principal);
					} catch (Exception ee) {
						// not limited admin at all so throw the exception back
						if (!ctx.isLimitedAdmin()) {
							throw e;
						}
						// if it is lim-admin and here we still check for view-user-data, then first exception is fine
						ctx.checkPermissions(68719476736L, ctx.getAccount());
					}
				}
			}
			
			Row principalInfo = ctx.fetch(principal);
			Principal p = new Principal(ctx, principalInfo);
			p.contains("");
			resp.add("principal", p);
			if (!principalInfo.getBoolean(Principal.HAS_CHILDREN))
				resp.add("contact", PrincipalDAL.getContactInfo(ctx, principalInfo.getId(Principal.ID)));
			if (!principalInfo.getBoolean(Principal.HAS_CHILDREN))
			{
				req.set("sort0-display-seq", "asc");
				Preferences preferences = new Preferences(req.getId(Principal.ID));
				resp.add("preferences", ctx.fetch(preferences));
			}
			Row aclInfo = ctx.fetch(new Acl(principal.getId(Principal.ID)));
			Principal manager = new Principal(aclInfo.getId(Acl.PARENT_ID));
			try
			{
				Row m = ctx.fetch(manager);
				m.contains("");
				resp.add("manager", new Principal(ctx, m));
			}
			catch (StatusException.NoData nd) {}
		    if (FeatureManager.isDisabled(principalInfo.getId(Principal.ACCOUNT_ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
				try {
					Row principalTos = ctx.fetch(new PrincipalTOS(principal.getId(Principal.ID)));			
					resp.add("principal-tos", new PrincipalTOS(principalTos));			
				} catch (StatusException.NoData nd) {}	
		    }
		}
	}

	private static class PrincipalUpdate extends ActionHandler
	{
		public String getName()
		{
			return "principal-update";
		}
		
		public int getUpdate()
		{
			return 2;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Id everyoneGroupId = null;
			
			if (ctx.getAccountType() != 1L) {
				Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());			
				everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
			}

			// get the appropriate account, which is required to determine whether this is an e-commerce account
			Id accountId = req.contains(Principal.ACCOUNT_ID)?  req.getId(Principal.ACCOUNT_ID) : ctx.getAccount();
			
			// e-commerce fields are dropped for accounts that are not e-commerce accounts
			boolean isEcommerceAccount = AccountDAL.isEcommerceAccount(ctx, accountId);
			
			if (req.contains(Principal.IS_ECOMMERCE) && !isEcommerceAccount) {
				req.remove(Principal.IS_ECOMMERCE);
			}
			if (req.contains(Principal.ADOBE_ID) && !isEcommerceAccount) {
				req.remove(Principal.ADOBE_ID);
			}
			
			boolean newUser = false;
			
			Row principalInfo = null; 
			
			try {
				Principal principal = new Principal(req.getId(Principal.ID));
				principalInfo = ctx.fetch(principal);
			} catch (Exception e) {
				// new user, ignore exception
				newUser = true;
				logger.info("Is new user: " + e.getMessage());
			}
			
			boolean ecommerceRestrictedParams = reqContainsRestricedParamsForEcommerce(req);
			boolean adobeIdRestrictedParams = reqContainsRestricedParamsForAdobeId(req);
			
			// determines whether we should enforce "disable-only" mode for e-commerce accounts
			boolean isEcommerce = !newUser && principalInfo.getString(Principal.IS_ECOMMERCE)!=null && principalInfo.getBoolean(Principal.IS_ECOMMERCE);
			boolean hasAdobeId = !newUser && principalInfo.getString(Principal.ADOBE_ID)!=null && principalInfo.getBoolean(Principal.ADOBE_ID);
			boolean disable = req.contains("disabled");
			
			// determine whether the principal is a member of group marked as part of e-commerce provisioning
			boolean memberOfEcommerceProvisioningGroups = !newUser && PrincipalDAL.isMemberOfEcommerceProvisioningGroups(ctx, req.getId(Principal.ID));
			
			// only e-commerce power users may change restricted fields in e-commerce accounts
			if(isEcommerceAccount && !ctx.isEcommercePowerUser()) {
				
				if (disable && (isEcommerce || memberOfEcommerceProvisioningGroups)) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
				
				if (ecommerceRestrictedParams) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
				
				if (!newUser && adobeIdRestrictedParams && hasAdobeId) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
			}
			
			boolean success = true;
            
            if ( !req.contains(Principal.ID)) 
            {
                if (req.contains(Principal.LOGIN) && req.contains(Principal.ACCOUNT_ID))
                {
                    try
                    {
                        // retrieve the proper principal id based on login and account id, if missing
                    	String principalIdStr = getPrincipalIDByLogin(ctx, req.getString(Principal.ACCOUNT_ID), req.getString(Principal.LOGIN));
                    	if (!principalIdStr.isEmpty())
                    	{
                    		req.set(Principal.ID, principalIdStr);
                    	}
                    }
                    catch (Exception e)
                    {
                        logger.error("Problem when trying to retrieve user based on the LOGIN info: " + e.getMessage());
                    }
                }
            }
			
			//we need to do a permission check here
			try
			{
				ctx.checkPermissions(8L, ctx.getAccount());
				/*
				 * The principal type check only applies to an existing principal.
				 */
				if (!newUser)
				{
					Principal prin = new Principal(req);
					principalInfo = ctx.fetch(prin);
					long type = principalInfo.getLong(Principal.TYPE);
					if (type == 2L || type == 7L || type == 19L)
					{
						throw new StatusException.NoAccess.Denied();
					}
				}
				
				if (ctx.isLimitedAdmin()) {
					throw new StatusException.NoAccess.Denied();
				}
			}
			catch (Exception e)
			{
				if (req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager(false))
				{
					if (newUser)
					{
						logger.info("Allowing training manager " + ctx.getUserDesc() + " to create " + new Principal(req));
					}
					else if (!newUser && req.contains(Principal.ID) && isTrainingGroup(ctx, req.getString(Principal.ID)))
					{
						logger.info("Allowing training manager " + ctx.getUserDesc() + " to update " + new Principal(req));
					}
					else
					{
						ctx.checkPermissions(8L, ctx.getAccount());			
					}
				}
				else if (ctx.isLimitedAdmin()) {
					// if this is not a new user, then check whether admin is trying to update a principal he is an admin of	
					if (newUser) {
						try {
							ctx.checkPermissions(137438953472L, ctx.getAccount());
						} catch (Exception e1) {
							ctx.checkPermissions(274877906944L, ctx.getAccount());
						}
					} else {
						ctx.checkPermissions(8796093022208L, ctx.getAccount());
						Principal prin = new Principal(req);
						principalInfo = ctx.fetch(prin);
						long type = principalInfo.getLong(Principal.TYPE);
						if (type == 2L || type == 7L || type == 19L)
						{
							throw e; // now we know that the exception was not misinterpreted
						}
					}					
				}
				else
				{
					throw e;
				}
			}
			try
			{
				ctx.beginTrans();

				updatePrincipal(ctx, req, resp, ctx.getAccount(), everyoneGroupId);

				ctx.commitTrans();
			}
			catch (Exception e)
			{
				ctx.failTrans();
				PrincipalManager.logger.error("Error updating principal. id=" + req.getId(Principal.ID).getDatabaseId(), e);
				throw e;
			}
		}
	}
	
	private static boolean reqContainsRestricedParamsForEcommerce(ActionRequest req) {
		
		if (req.contains(Principal.ADOBE_ID))
			return true;
		
		if (req.contains(Principal.IS_ECOMMERCE))
			return true;
		
		return false;
	}
	
	private static boolean reqContainsRestricedParamsForAdobeId(ActionRequest req) {
		
		if (req.contains(FieldName.AF_EMAIL))
			return true;
		
		if (req.contains(FieldName.AF_FIRST_NAME))
			return true;
	
		if (req.contains(FieldName.AF_LAST_NAME))
			return true;
		
		return false;
	}

	private static class LimitedAdministratorPermissionsInfo extends ActionHandler
	{
		public String getName()
		{
			return "limited-administrator-permissions-info";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			// be an admin to proceed further 
			if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {

				if (req.contains("training") && req.getBoolean("training")) 
				{
					// training requests from non-admins return without permissions
					return;
				} 
				else 
				{
					logger.error("A valid administrator is required for this call.");
					throw new StatusException.NoAccess.Denied();					
				}
			}

			// store all the returned permissions into a Row object
			Row perms = PrincipalDAL.getLimitedAdminPermissions(ctx);
			List<Row> rows = new ArrayList<Row>();

			long bits = perms.getLong("permissions-granted");

			// define the mappings from the defined ACL bits to named tokens, if they exist
			Map<Long, String> map = new HashMap<Long, String>();

			map.put(new Long(8), "edit-account-info");					
			map.put(new Long(1L << 10), "view-disk-usage-and-reports");
			map.put(new Long(1L << 16), "reset-password");
			map.put(new Long(1L << 21), "bit-override-bit");
			map.put(new Long(1L << 36), "view-user-data");					
			map.put(new Long(1L << 37), "add-users-groups-webui");
			map.put(new Long(1L << 38), "add-users-groups-csv");
			map.put(new Long(1L << 39), "set-content-meeting-permissions");
			map.put(new Long(1L << 40), "user-profile-fields");					
			map.put(new Long(1L << 41), "change-login-pw-policy");					
			map.put(new Long(1L << 42), "delete-users-groups");
			map.put(new Long(1L << 43), "modify-current-users-groups");					
			map.put(new Long(1L << 44), "customization");					
			map.put(new Long(1L << 45), "compliance");
			map.put(new Long(1L << 46), "chargebacks");
			map.put(new Long(1L << 47), "view-system-usage-reports");
			map.put(new Long(1L << 48), "quota-threshold-notifications");

			// include, in the output object, the name and its status for visible options only
			for (int startBit = 1; startBit <= 62; startBit++) {
				boolean enabled = false;
				long bitDec = 1L << startBit;
				if ((bits & bitDec) > 0) {
					enabled = true;
				}
				Row row = Row.emptyRow();

				Long key = new Long(1L << startBit);
				if (map.get(key) != null) {
					row.set("name", map.get(new Long(bitDec)));
					row.set("enabled", enabled);
					rows.add(row);
				}
			}

			// if principal info has not been included yet, do it now
			if (!resp.contains("principal") && req.contains("principal-id")) {
				Principal principal = new Principal(req);
				Row principalInfo = ctx.fetch(principal);
				Principal p = new Principal(ctx, principalInfo);
				resp.add("principal", p);
			}

			resp.add("permissions", "permission", Rows.getRows(rows));
		}
	}

}
