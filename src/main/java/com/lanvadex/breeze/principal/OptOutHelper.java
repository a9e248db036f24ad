/*
 * Decides whether a principal's event-invitation opt-out blocks automatic role changes, and sends
 * the opt-out or opt-in confirmation email. isOptedOutFromEvent first reads the principal's
 * opt-out AclField through hasOptOutPreference, then the principal's AclEntry for the event, and
 * canAutoChangePrincipalRoleForEvent builds on that result. sendOptOutConfirmationEmail stands
 * apart: it fetches addresses and config values through the same Context, fills a map of template
 * fields and hands it to BatchManager.sendEMail.
 */
package com.lanvadex.breeze.principal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.util.HashMap;
import java.util.Map;

public class OptOutHelper
{

	public static boolean isOptedOutFromEvent(Context ctx, Id eventId, Id principalId) throws Exception
	{
		// Without the preference the ACL entry is never read, so a principal who has not opted out
		// is never reported as opted out, whatever their permission.
		if(!hasOptOutPreference(ctx, principalId))
			return false;
		
		try
		{
			AclEntry aclEntryToFetch = new AclEntry(eventId, principalId);
			Row aclEntry = ctx.fetch(aclEntryToFetch);
			String currentPerm = aclEntry.getString(AclEntry.PERMISSION);

			// Any stored permission other than INVITED makes the result false even when the
			// preference is set.
			if(!AclEntry.INVITED.equals(currentPerm))
				return false;
		}
		catch(StatusException.NoData noData)
		{
			// An opted-out principal with no ACL entry on the event also counts as opted out.
			return true;
		}

		return true;
	}
	
	private static boolean hasOptOutPreference(Context ctx, Id principalId) throws Exception
	{
		try
		{
			AclField optOutStatusField = new AclField(principalId, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
			Row optOutStatus = ctx.fetch(optOutStatusField);

			// Returns the stored flag; a missing field is caught below and reads as false.
			return optOutStatus.getBoolean(AclField.VALUE);
		}
		catch(StatusException.NoData noData)
		{
			return false;
		}
	}

	public static boolean canAutoChangePrincipalRoleForEvent(Context ctx, Id eventId, Id principalId, String targetedPermission) throws Exception
	{
		boolean isInOptOutSate = isOptedOutFromEvent(ctx, eventId, principalId);
		
		if(isInOptOutSate)
		{
			// An opted-out principal may only be moved to "remove" or INVITED; for example,
			// "remove" gives true, while any other target gives false.
			if("remove".equals(targetedPermission) || AclEntry.INVITED.equals(targetedPermission))
				return true;
			
			return false;
		}
		
		return true;
	}
	
	protected static void sendOptOutConfirmationEmail(Context ctx, ActionRequest req, Row accountInfo, Row principalInfo,String optOutKey, boolean requestedOptOut) throws Exception
	{
		// Fetches in this method are not caught, so a missing email field or config row ends it
		// with the fetch's exception before any mail is queued.
		Row emailField = ctx.fetch(new AclField(principalInfo.getId(Principal.ID) , FieldName.AF_EMAIL));

		String supportUrl; 
		String supportContact;
		// enterprise
		boolean isEnterprise = accountInfo.getId(Account.ID).getDatabaseId() == Long.parseLong("7");
		// The account's database id selects the branch: the matching account gets a support URL on
		// its own domain and a contact built from two main-section config values, while others get
		// a fixed URL and the system email.
		if (isEnterprise)
		{
			supportUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME) + "/system/help/support?set-lang=" + ctx.getLanguage();
			
			Row nRow = Row.emptyRow();
    		nRow.set("name", "config-support-admin-name");
			nRow.set("section", "main");
			Config nConfig = new Config(nRow);
			Row nRes = ctx.fetch(nConfig);
    		
    		Row sRow = Row.emptyRow();
    		sRow.set("name", "config-support-email-address");
			sRow.set("section", "main");
			Config sConfig = new Config(sRow);
			Row sRes = ctx.fetch(sConfig);
    		
			// Forms a quoted display name followed by the address; for example, name N and address
			// A give "N"<A>, with no space between them.
			supportContact = "\"" + nRes.getString(Config.VALUE) + "\"" + "<" + sRes.getString(Config.VALUE) + ">";
		}
		else
		{
			supportUrl = "http://www.adobe.com/go/ct_support_center_" + ctx.getLanguage();
			supportContact = ConfigProperty.systemEmail;
		}

		Map<String,String> detailsMap = new HashMap<String,String>();
		
		// The flag only chooses the template; every other field is the same for opt-out and
		// opt-in.
		if(requestedOptOut)
			detailsMap.put(FieldName.AF_AD_EMAIL_TEMPLATE,Action.EVENT_INVITATION_OPT_OUT);
		else
			detailsMap.put(FieldName.AF_AD_EMAIL_TEMPLATE,Action.EVENT_INVITATION_OPT_IN);
		
		detailsMap.put(FieldName.AF_AD_EMAIL_TO,emailField.getString(AclField.VALUE));
		detailsMap.put(FieldName.AF_AD_USER_FULL_NAME,principalInfo.getString(Principal.NAME));
		detailsMap.put(FieldName.AF_AD_USER_LOGIN,principalInfo.getString(Principal.LOGIN));
		detailsMap.put(FieldName.AF_AD_FROM_NAME,"Adobe Connect Notifications");
    	detailsMap.put(FieldName.AF_AD_REPLY_TO,Mail.getNoreplyEmailAddress());
    	detailsMap.put(FieldName.AF_AD_ACCOUNT_NAME,accountInfo.getString(Account.NAME));
    	detailsMap.put(FieldName.AF_AD_SUPPORT_URL,supportUrl);
    	detailsMap.put(FieldName.AF_AD_SUPPORT_CONTACT,supportContact);
    	detailsMap.put(FieldName.AF_AD_BASE_URL,ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME));
    	detailsMap.put(FieldName.AF_AD_ACCOUNT_ID,String.valueOf(accountInfo.getId(Account.ID).getDatabaseId()));
		detailsMap.put(FieldName.AF_AD_USER_LOGIN,CQManager.customUrlEncode(principalInfo.getString(Principal.LOGIN)));
		detailsMap.put(FieldName.AF_AD_OPT_OUT_KEY, optOutKey);
		
		// The same account check decides the user-email field: the system email, or the account's
		// own email AclField fetched here.
		if(isEnterprise)
			detailsMap.put(FieldName.AF_AD_USER_EMAIL,ConfigProperty.systemEmail);
		else
		{
			Row accountEmailField = ctx.fetch(new AclField(accountInfo.getId(Account.ID) , FieldName.AF_EMAIL));
			detailsMap.put(FieldName.AF_AD_USER_EMAIL,accountEmailField.getString(AclField.VALUE));
		}
		
		// The map carries all the template data, and the principal id is passed alongside it.
		BatchManager.sendEMail(ctx,null, principalInfo.getId(Principal.ID), detailsMap, null, null);
	}
}
