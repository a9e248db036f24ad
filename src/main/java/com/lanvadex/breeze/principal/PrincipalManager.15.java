package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatches principal actions, among them the two-step opt-out from event invitations: the first
 * request emails a one-time key and the second applies the change once that key is presented.
 */
public class PrincipalManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

	private static class RequestOptOutStatusChange extends ActionHandler
	{
		@Override
		public String getName() {
			return "request-opt-out-status-change";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 5L;
		}
		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// Account ids come straight from the request, so every lookup in this action is
			// limited to the given account.
			Id accountId = req.getId(Account.ID);
			
			//Get the account info
			Row accountInfo = ctx.fetch(new Account(accountId));
			// A disabled account is reported as a missing account rather than as disabled, so
			// callers cannot tell the two cases apart.
			if(!accountInfo.isNull(Account.DISABLED))
				throw new StatusException.Invalid.NoSuchItem(Account.ID, 4);
			
			//Get the principal info
			String login = req.getString(Principal.LOGIN);
			Row principalInfo = PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);

			Id principalId = principalInfo.getId(Principal.ID);

			boolean requestedOptOut = req.getBoolean("opt-out");
			
			//Generate a random token
			String optOutKey = SecureHashUtil.getRandomString(30);
			//Update principal with the token and send confirmation email
			PrincipalDAL.updateUserOptOutKey(ctx, principalId, optOutKey);
			
			// The key must be stored before the email goes out, because the confirming request
			// checks its key against the stored value.
			OptOutHelper.sendOptOutConfirmationEmail(ctx, req, accountInfo, principalInfo, optOutKey, requestedOptOut);
			
			//Return the account name and the login in the response - send the email address and
			//the user's choice of requested opt-out for display purposes in the html page
			Row responseInfo = Row.emptyRow();
			responseInfo.set("account-name", accountInfo.getString(Account.NAME));
			responseInfo.set(Principal.LOGIN, login);
			responseInfo.set("requested-opt-out", requestedOptOut);
			resp.add(getName(), responseInfo);
		}
	}

	private static class OptOutStatusChange extends ActionHandler
	{
		@Override
		public String getName() {
			return "opt-out-status-change";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = req.getId(Account.ID);

			//Get the account info
			Row accountInfo = ctx.fetch(new Account(accountId));
			if (!accountInfo.isNull(Account.DISABLED))
				throw new StatusException.Invalid.NoSuchItem(Account.ID, 4);

			//Get the principal info
			String login = req.getString(Principal.LOGIN);
			Row principalInfo = PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);

			Id principalId = principalInfo.getId(Principal.ID);

			boolean requestedOptOut = req.getBoolean("opt-out");

			//First validate the optout key
			PrincipalDAL.validateOptOutKey(ctx, req.getString(User.OPT_OUT_KEY), principalId);
			
			//Update the acl-field
			AclField optOutStatusField = new AclField(principalId, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
			optOutStatusField.set(AclField.VALUE, requestedOptOut);
			ctx.update(optOutStatusField);
			
			//Return the account name, the new opt-out status and the account url in the response
			Row responseInfo = Row.emptyRow();
			responseInfo.set("account-name", accountInfo.getString(Account.NAME));
			responseInfo.set("opt-out-status", requestedOptOut);
			// The URL is the configured admin protocol followed directly by the account domain,
			// with no separator added here.
			responseInfo.set("account-url", ConfigProperty.adminProtocol + ctx.getAccountDomain(accountId));
			resp.add(getName(), responseInfo);
		}
	}

	/**
	 * To check if a principal is a member of a group of certain type or not
	 * Passing group type will make it up to the function to fetch appropiate ID
	 * 
	 */
	public static boolean isPrincipalMemberOfGroupType(Context ctx, Id principalId, Id accountId, String groupType) throws Exception {

		// Every exception, including a missing group of this type, gives false, so a lookup error
		// reads the same as not being a member.
		boolean result = true;
		try {
			Row group = PrincipalDAL.getGroupByType(ctx, groupType, accountId);
			result = PrincipalDAL.isMemberOf(ctx, principalId, group.getId(Principal.ID));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Checks if the principal belongs to any of the named webinar admin groups,
	 * skipping the group given by excludeId. Any error is treated as not a member.
	 */

	public static boolean isPrincipalMemberOfWebinarGroups(Context ctx, Id principalId, Id accountId, Id excludeId) {

		boolean result = false;
		try {
			Rows groupParents = PrincipalDAL.getPrincipalGroups(ctx, principalId);

			Iterator j = groupParents.iterator();
			while (j.hasNext()) {
				Row parent = (Row) j.next();
				Id groupId = parent.getId(Principal.ID);

				// Groups are compared by database id, so the excluded group is skipped even when a
				// different Id object refers to it.
				if (excludeId != null && groupId.getDatabaseId() == excludeId.getDatabaseId()) {
					continue;
				}

				String parentType = parent.getString(Principal.TYPE);

				// Only the four named webinar admin sizes count; any other group type is passed
				// over.
				if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
					result = true;
					// The first match ends the scan, and any exception part way through returns
					// whatever was found so far, which is false.
					return result;
				}

			}
		} catch (Exception e) {
			
		}
		return result;
	}

	/**
	 * Returns the row of the first named webinar admin group the principal belongs to,
	 * skipping the group given by excludeId, or null if there is none.
	 */
	public static Row getWebinarGroupNameByPrincipal(Context ctx, Id principalId, Id accountId, Id excludeId) {

		Row result = null;
		try {
			Rows groupParents = PrincipalDAL.getPrincipalGroups(ctx, principalId);

			Iterator j = groupParents.iterator();
			while (j.hasNext()) {
				Row parent = (Row) j.next();
				Id groupId = parent.getId(Principal.ID);

				if (excludeId != null && groupId.getDatabaseId() == excludeId.getDatabaseId()) {
					continue;
				}

				String parentType = parent.getString(Principal.TYPE);

				if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
					parent.getString(Principal.NAME);
					// The first matching group row is returned whole, so callers read the name and
					// other columns from it themselves.
					result = parent;
				
					return result;
				}

			}
		} catch (Exception e) {
			
		}
		return result;
	}


	/***
	 * Checks if principal is a member of a meeting host group.
	 */
	public static boolean isPrincipalMemberOfMeetingHostGroup(Context ctx, Id aclId,  Id principalId) {
		return PrincipalDAL.isPrincipalMemberOfMeetingHostGroup(ctx, aclId, principalId);
	}

	/***
	 * Returns the support contact email and admin name, or null if there is none.
	 */
	public static Map<String, String> supportContactDetails(Context ctx, Id accountId) throws Exception {
		
		// The map stays null unless a matching principal is found, so callers must handle null
		// both when the contact field is missing and when no principal matches the stored email.
		Map<String, String> supportContactDetails = null;
		Id supportContactPrincipalId = null;
		
		Id adminGroupId = null;
		Id limitedAdminGroupId = null;
		Row supportContactEmailIdRow = null;
		Iterator it = null;
		String supportContactEmail = null;
		String supportContactAdminName = null;
		try {
			//Single row if the entry exists in the acl-field table 
			//Else the fetch should throw a NoData exception
			supportContactEmailIdRow = ctx.fetch(new AclField(accountId, FieldName.AF_AD_ACCOUNT_CONTACT));
			supportContactEmail = supportContactEmailIdRow.getString(AclField.VALUE);
			//Call supportContacts
			it = supportContacts(ctx, accountId, adminGroupId, limitedAdminGroupId, supportContactEmail).iterator();
			// Only the first returned principal is used, so if several match, the rest are
			// ignored.
			if(it.hasNext()) {
				Row principalIdRow = (Row) it.next();
				supportContactPrincipalId = principalIdRow.getId(Principal.ID);
			}
			
			//Get the first name of the admin attached to support-contact-principal-id
			if(supportContactPrincipalId != null) {
				// A missing first name throws NoData, which is caught below and also results in
				// null, even though the contact email was found.
				supportContactAdminName = ctx.fetch(new AclField(supportContactPrincipalId, FieldName.AF_FIRST_NAME)).getString(AclField.VALUE);
				
				supportContactDetails = new HashMap<String, String>();
				supportContactDetails.put("support-contact-email", supportContactEmail);
				supportContactDetails.put("support-contact-admin-name", supportContactAdminName);
			}
			
		} catch (StatusException.NoData e1) {
			//Suppress the exception for the fetch of row when there is no record in acl-field table for support-contact-email
			logger.info("No record exists for the support-contact-email ");
		}
		
		return supportContactDetails;
	}
}
