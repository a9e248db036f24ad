/*
 * Serves the account customization actions: the static block creates one instance of each of ten
 * nested ActionHandler classes, and each class names its action and module. The update handlers
 * for the login page, web application and meeting room check modify permission first. They then
 * write color fields by dispatching one acl-field-update per field, and store an image by
 * dispatching sco-custom-update followed by sco-upload. The reset handlers undo the same area
 * through acl-field-delete and sco-delete. The three field lists and three image triples bind each
 * area to its fields and image, and every sub-action writes into the caller's ActionResponse.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.principal.PrincipalManager;

import flex.messaging.io.ArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of actions that are used to customize the user interface.
 *
 */

public class CustomizationManager extends ActionDispatcher {

    
    /**
     * Used only by the help link lookup, to record a domain name that matched no account before
     * that handler returns without links.
     */
    private static final Logger logger = LogManager
            .getLogger(CustomizationManager.class);
    
    /**
     * Login page color fields. The same list drives reading in account-customization-info, writing
     * in login-customization-update and deletion in login-customization-reset, so a field added
     * here takes part in all three.
     */
    private static final List<String> LOGIN_CUSTOMIZATION_LIST = Arrays.asList(
        FieldName.AF_LOGIN_GUEST_ENTRY_TEXT_COLOR,
        FieldName.AF_LOGIN_TEXT_COLOR,
        FieldName.AF_BACKGROUND_COLOR
        );

    /**
     * Web application banner and header color fields, used in the same three places as the login
     * list but by the webapp handlers.
     */
    private static final List<String> WEBAPP_CUSTOMIZATION_LIST = Arrays.asList(
        FieldName.AF_BANNER_COLOR,
        FieldName.AF_HEADER_COLOR,
        FieldName.AF_BANNER_TOP_LINK_COLOR,
        FieldName.AF_BANNER_NAV_TEXT_COLOR,
        FieldName.AF_BANNER_NAV_SEL_COLOR
        );
    
    /**
     * Meeting room color fields, used by the meeting handlers in the same way as the other two
     * lists.
     */
    private static final List<String> MEETING_CUSTOMIZATION_LIST = Arrays.asList(
    		FieldName.AF_MEETING_BGCOLOR_COLOR,
            FieldName.AF_MEETING_APPBAR_COLOR,
            FieldName.AF_MEETING_FOCUS_COLOR,
            FieldName.AF_MEETING_MENU_HIGHLIGHT1_COLOR,
            FieldName.AF_MEETING_APPBAR_TEXT_COLOR
 );

    
    /**
     * Each area has a triple: the identifier goes as customization-type to sco-custom-update in
     * both upload and reset, while the data type and file name are used only by the sco-upload
     * request.
     */
    private static final String loginImageIdentifier = "loginPage";
    private static final String loginImageDataType = "login-logo";
    private static final String loginImageFileName = "login.img";

    private static final String webappImageIdentifier = "webappBanner";
    private static final String webappImageDataType = "banner-logo";
    private static final String webappImageFileName = "banner.img";
    
    private static final String meetingImageIdentifier ="customMeeting";
    private static final String meetingImageDataType = "meeting-logo";
    private static final String meetingImageFileName = "breeze_live.img";

    static {
        // The created handlers are not kept in fields; constructing them once when the class is
        // initialized is all this block does.
        new AccountCustomizationInfo();
        new LoginCustomizationUpdate();
        new ResetLoginCustomization();
        new WebappCustomizationUpdate();
        new ResetWebappCustomization();
        new MeetingCustomizationUpdate();
        new ResetMeetingCustomization();
        new OnPremiseSupportInfo();
        new AccountCustomHelpLinkList();
        new AccountCustomHelpLinkUpdate();
    }

    /**
     * Action handler for <code>account-customization-info</code> that describes the customization elements
     * of a given account.
     * 
     */

    private static class AccountCustomizationInfo extends ActionHandler {

        @Override
        public String getName() {
            return "account-customization-info";
        }

        @Override
        public int getUpdate() {
            // The handlers here that only read return 1, and those that change data return 0.
            return 1;
        }

        @Override
        public long getAccess() {
            // This handler and the six area update and reset handlers return 2; the help link
            // handlers return 1 and the support info handler returns 0.
            return 2L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {

            // View permission on the requested account is tried first. If it throws, a limited
            // admin is instead checked for CUSTOMIZATION on the caller's own account, and anyone
            // else gets the first exception rethrown.
            try {
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Account.ID));
            }
            catch (Exception e) {
                if(ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
                } else {
                    throw e;
                }
            }

            // Wrapping the request gives the account id that the field lookup below uses.
            Account account = new Account(req);

            // Make the list of customization elements available.
            List<String> aclFields = new LinkedList<String>();
            // Combines all three lists in login, webapp, meeting order, thirteen field ids in all
            // (3 + 5 + 5), so one lookup covers every area.
            aclFields.addAll(LOGIN_CUSTOMIZATION_LIST);
            aclFields.addAll(WEBAPP_CUSTOMIZATION_LIST);
            aclFields.addAll(MEETING_CUSTOMIZATION_LIST);

            Row customizedFields = AccountDAL
                .getCustomizedFields(ctx, account.getId(Account.ID), aclFields);
            // The single row of stored values is returned under the action's own name.
            resp.add("account-customization-info", customizedFields);
        }
    }
    
    /**
     * Action handler for <code>login-customization-update</code> to update the customization
     * elements of the login page of a given account.
     * 
     */

    private static class LoginCustomizationUpdate extends ActionHandler {
        
        @Override
        public String getName() {
            return "login-customization-update";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            // Permission is checked before anything is written, so a failed check leaves both the
            // fields and the image untouched.
            checkModifyPermissions(ctx, accountId);
            updateCustomization(ctx, req, resp, LOGIN_CUSTOMIZATION_LIST);            

            // The image step follows the field updates and writes into the same response they
            // used.
            uploadImage(ctx, req, resp, loginImageIdentifier, loginImageDataType, loginImageFileName);
        }
    }
    
    /**
     * Action handler for <code>login-customization-reset</code> to reset the customization
     * elements of the login page of given account.
     * 
     */
    
    private static class ResetLoginCustomization extends ActionHandler {
        
        @Override
        public String getName() {
            return "login-customization-reset";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            checkModifyPermissions(ctx, accountId);

            // The account id is read here as a plain string, while the permission check above used
            // the parsed Id. Fields are cleared before the image SCO is deleted.
            resetCustomizedFields(ctx, req.getString(Account.ID), resp, LOGIN_CUSTOMIZATION_LIST);
            resetCustomizedImage(ctx, req.getString(Account.ID), resp, loginImageIdentifier);
        }
    }

    /**
     * Action handler for <code>webapp-customization-update</code> to update the customization
     * elements of the main part of the web application like the navigation bar for a
     * given account.
     * 
     */

    private static class WebappCustomizationUpdate extends ActionHandler {
        
        @Override
        public String getName() {
            return "webapp-customization-update";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            checkModifyPermissions(ctx, accountId);
            updateCustomization(ctx, req, resp, WEBAPP_CUSTOMIZATION_LIST);

            uploadImage(ctx, req, resp, webappImageIdentifier, webappImageDataType, webappImageFileName);
        }
    }

    /**
     * Action handler for <code>webapp-customization-reset</code> to reset the customization
     * elements of the main part of the web application like the navigation bar for a
     * given account.
     * 
     */

    private static class ResetWebappCustomization extends ActionHandler {
        
        @Override
        public String getName() {
            return "webapp-customization-reset";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            checkModifyPermissions(ctx, accountId);

            resetCustomizedFields(ctx, req.getString(Account.ID), resp, WEBAPP_CUSTOMIZATION_LIST);
            // Same order as the login reset: the webapp fields are cleared first, then the banner
            // image SCO is deleted.
            resetCustomizedImage(ctx, req.getString(Account.ID), resp, webappImageIdentifier);
        }
    }
    
    /**
     * Action handler for <code>meeting-customization-update</code> to update the customization
     * elements of the Meeting Room like the hightlight color, focus color etc ...  for a
     * given account.
     * 
     */

    private static class MeetingCustomizationUpdate extends ActionHandler {
        
        @Override
        public String getName() {
            return "meeting-customization-update";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            checkModifyPermissions(ctx, accountId);
            updateCustomization(ctx, req, resp, MEETING_CUSTOMIZATION_LIST);

            uploadImage(ctx, req, resp, meetingImageIdentifier, meetingImageDataType, meetingImageFileName);
        }
    }

    /**
     * Action handler for <code>meeting-customization-reset</code> to reset the customization
     * elements of the Meeting Room for a given account.
     * 
     */

    private static class ResetMeetingCustomization extends ActionHandler {
        
        @Override
        public String getName() {
            return "meeting-customization-reset";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 2L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Id accountId = req.getId(Account.ID);

            checkModifyPermissions(ctx, accountId);

            resetCustomizedFields(ctx, req.getString(Account.ID), resp, MEETING_CUSTOMIZATION_LIST);
            resetCustomizedImage(ctx, req.getString(Account.ID), resp, meetingImageIdentifier);
        }
    }

    /**
     * Action handler for <code>on-premise-support-info</code> that lists the support
     * contact configuration of an enterprise installation.
     * 
     */
    private static class OnPremiseSupportInfo extends ActionHandler {
    	
		@Override
		public String getName() {
			return "on-premise-support-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			// Unlike every other handler here, this one returns 0, and the action reads no request
			// parameters.
			return 0;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			// the current account
            Id accountId = ctx.getAccount();
			
			// On a non-enterprise installation the action returns without adding anything to the
			// response.
			if(AccountManager.isEnterprise() == false) {
				return;
			}
			
			// Rows are added in a fixed order: admin name, email address, phone number, comments.
			// The response lists them in that order.
			List<Row> list = new ArrayList();
			
			// Each setting is looked up by name in the main section through a Config built from a
			// fresh row. The fetched row, not the query row, is what gets listed.
			Row nameRow = Row.emptyRow();
			nameRow.set("name", "config-support-admin-name");
			nameRow.set("section", "main");
			Config nameConfig = new Config(nameRow);
			
			Row nameRes = ctx.fetch(nameConfig);
			list.add(nameRes);
			
			Row mailRow = Row.emptyRow();
			mailRow.set("name", "config-support-email-address");
			mailRow.set("section", "main");
			Config mailConfig = new Config(mailRow);
			
			Row mailRes = ctx.fetch(mailConfig);
			list.add(mailRes);
			
			// Despite the variable names, this row fetches the phone number setting.
			Row urlRow = Row.emptyRow();
			urlRow.set("name", "config-support-phone-number");
			urlRow.set("section", "main");
			Config urlConfig = new Config(urlRow);
			
			Row urlRes = ctx.fetch(urlConfig);
			list.add(urlRes);
			
			Row commentsRow = Row.emptyRow();
			commentsRow.set("name", "config-support-comments");
			commentsRow.set("section", "main");
			Config commentsConfig = new Config(commentsRow);
			
			Row commentsRes = ctx.fetch(commentsConfig);
			list.add(commentsRes);
			
	    	//Read the account's support contact details.
			String supportContactEmail = null;
			String supportContactAdminName = null;
			
		    // When the account has its own support contact map, its email and admin name replace
		    // the fetched values. A key missing from the map sets that value to null, and phone
		    // and comments keep the configured values.
		    Map<String,String> supportContactDetails = PrincipalManager.supportContactDetails(ctx,accountId);
		    if(supportContactDetails != null) {
		    	supportContactEmail = supportContactDetails.get("support-contact-email");
		    	supportContactAdminName = supportContactDetails.get("support-contact-admin-name");
		    	
			    //replacing the configured values with the account's support contact
		    	mailRes.set("value", supportContactEmail);
		    	nameRes.set("value", supportContactAdminName);
		    }
			
	    	// All four rows go out as item elements under support-info.
	    	resp.add("support-info", "item", list);
			
		}
	}
    
    /**
     * Action handler to get account-custom-help-links
     * 
     */

    private static class AccountCustomHelpLinkList extends ActionHandler {
        
        @Override
        public String getName() {
            return "account-custom-help-links";
        }
        
        @Override
        public int getUpdate() {
            return 1;
        }
        
        @Override
        public long getAccess() {
            return 1L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // The account is resolved in order: the logged-in caller's account, then account-id
            // from the request, then the domain parameter below.
            Id accountId = null;
            if(ctx.isLoggedIn()) {
            	accountId = ctx.getAccount();
            } else if(req.contains(Account.ID)) {
            	accountId = req.getId(Account.ID);
            }
            
            // None - try to get the accountId from the domain name
            if(accountId == null) {
            	try {
                	String domainName = req.contains("domain") ? req.getString("domain") : null;
                	if(domainName != null) {
                		// Keeps only the text after the last slash, so 'portal/acme' gives 'acme'.
                		// With no slash, lastIndexOf returns -1 and the whole string is kept.
                		domainName = domainName.substring(domainName.lastIndexOf("/") + 1);
                        Row accountInfo =AccountDAL.getAccountByDomainName(ctx, domainName);
                		accountId = accountInfo.getId(Account.ID);
                	}
            	} catch(StatusException.NoData e) {
            		logger.info(e.getMessage(), e);
            	}
            }
            
            // get custom help links for the given account
            if(accountId != null) {
            	// When no account could be resolved, this block is skipped and the response gets
            	// no custom-help-links element at all.
            	Rows rows = AccountDAL.listCustomHelpLinks(ctx, accountId);
            	resp.add("custom-help-links", "links", rows);
            }
        }
    }
    
    /**
     * Action handler for <code>account-custom-help-link-update</code> to update the custom help link
     * for a given account.
     * 
     */

    private static class AccountCustomHelpLinkUpdate extends ActionHandler {
        
        @Override
        public String getName() {
            return "account-custom-help-link-update";
        }
        
        @Override
        public int getUpdate() {
            return 0;
        }
        
        @Override
        public long getAccess() {
            return 1L;
        }
        
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
        	
            Id accountId = req.getId(Account.ID);
            String fieldId = req.getString(AclField.FIELD_ID);
            // The link value is read with getStringValue, unlike the account and field ids.
            String helpLink = req.getStringValue(AclField.VALUE);

            // The request values are read before the permission check, but nothing is written
            // until the check passes.
            checkModifyPermissions(ctx, accountId);
            
            // Unlike the color fields, the help link is stored through AccountDAL directly rather
            // than through a dispatched acl-field-update.
            AccountDAL.updateCustomHelpLink(ctx, accountId, fieldId, helpLink);
        }
    }

    /**
     * Utility method to check for users modify permissions.
     * 
     */
    private static void checkModifyPermissions(Context ctx, Id accountId)
            throws Exception {
        // Modify permission on the target account comes first. If it throws, a limited admin
        // passes with CUSTOMIZATION on their own account instead, which is not necessarily
        // accountId, and anyone else gets the original exception.
        try {
            ctx.checkPermissions(Context.Perm.MODIFY, accountId);
        }
        catch (Exception e) {
            if(ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
            } else {
                throw e;
            }
        }
    }

    /**
     * Updates the customization elements.
     * 
     */
    private static void updateCustomization(
            Context ctx, ActionRequest req, ActionResponse resp, List<String> customizationFieldArray)
            throws Exception {
        // Maps each field in the list to the request value of the same name. Because a HashMap is
        // used, the later updates run in hash order, not list order.
        HashMap<String,String> customizationMap = new HashMap<String,String>();
        
        for (String customField : customizationFieldArray) {
            customizationMap.put(customField, req.getString(customField));
        }

        // The account id is passed as a string and becomes the ACL id of every field update.
        dispatchACLFieldUpdates(ctx, req.getString(Account.ID), resp, customizationMap);
    }

    
    /**
     * Set the elements of the map as ACL fields of the account by dispatching an
     * <code>acl-field-update</code> request for each entry.
     * 
     */
    private static void dispatchACLFieldUpdates(
            Context ctx, String accountId, ActionResponse resp, HashMap<String,String> aclFieldsToUpdate)
            throws Exception {

        // One acl-field-update is dispatched per entry; if a dispatch throws, the remaining fields
        // are not updated.
        for (String aclFieldId : aclFieldsToUpdate.keySet()) {

            String aclFieldValue = aclFieldsToUpdate.get(aclFieldId);

            // The request map is created from scratch for every ACL field that is being updated.
            HashMap<String,String[]> aclFieldUpdateMap = new HashMap<String,String[]>();

            // The sub-request targets the account as the ACL, marks the field hidden and optional,
            // and carries one field id and value. Each value is wrapped in a one-element array to
            // fit the String[] map the request is built from.
            aclFieldUpdateMap.put(Acl.ID, new String[] { accountId });
            aclFieldUpdateMap.put("object-type", new String[] { "object-type-hidden" } );
            aclFieldUpdateMap.put("optional", new String[] { "true" });
            aclFieldUpdateMap.put(AclField.FIELD_ID, new String[] { aclFieldId } );
            aclFieldUpdateMap.put(AclField.VALUE, new String[] { aclFieldValue } );
            
            ActionRequest aclFieldUpdatRequest = new ActionRequest(aclFieldUpdateMap, ctx);
            // Every sub-action writes into the caller's response, so that response collects the
            // results of all field updates.
            ctx.dispatch("acl-field-update", aclFieldUpdatRequest, resp);
        }

    }

    /**
     * Upload customization image. 
     * 
     */
    
    private static void uploadImage(
            Context ctx, ActionRequest req, ActionResponse resp, String imageCustomizationIdentifier,
            String dataTypeId, String imageFileName)
            throws Exception {
        
        String scoId;
        String folderId;
        
        HashMap<String,String[]> map = new HashMap<String,String[]>();
        
        // Asks sco-custom-update for the image SCO of this customization area, with the request's
        // account id sent both as set-account-id and as the account id.
        map.put("customization-type", new String[] { imageCustomizationIdentifier });
        map.put("set-account-id", new String[] { req.getString(Account.ID) });
        map.put(Account.ID, new String[] { req.getString(Account.ID) });

        ActionRequest scoCustomUpdaterRequest = new ActionRequest(map, ctx);
        ctx.dispatch("sco-custom-update", scoCustomUpdaterRequest, resp);
        
        // Proceeds when the lookup succeeded or ended with subcode duplicate. When the status is
        // OK, the subcode is not read.
        if(resp.getStatus().equals(ActionResponse.OK) || resp.getStatus().getSubcode().equals("duplicate")) {
            // The SCO details come from the sco entry of the response's result map. If that entry
            // is absent, nothing is uploaded and the method returns without error.
            HashMap<String,String> sco = (HashMap<String,String>)resp.getResultMap().get("sco");
            if(sco != null) {
                scoId = sco.get(Sco.ID);
                folderId = sco.get(Sco.FOLDER_ID);
                
                HashMap<String,String[]> scoUploadMap = new HashMap<String,String[]>();
            
                scoUploadMap.put("optional", new String[] { "true" });
                scoUploadMap.put("data-type-id", new String[] { dataTypeId });
                scoUploadMap.put("sco-id", new String[] { scoId });
                scoUploadMap.put("folder-id", new String[] { folderId });
                // The uploaded temp file is passed both as "file" and as "tempfile". If the
                // request has no tempfile, neither is passed and the optional upload is skipped.
                if (req.contains("tempfile")) {
                    scoUploadMap.put("file", req.getMap().get("tempfile"));
                    scoUploadMap.put("tempfile", req.getMap().get("tempfile"));
                }
                // The target file name is fixed per area, such as login.img for the login logo, so
                // each upload goes to the same name in that SCO.
                scoUploadMap.put("target-file", new String[] { imageFileName });
                
                ActionRequest scoUploadRequest = new ActionRequest(scoUploadMap,ctx);
                ctx.dispatch("sco-upload", scoUploadRequest, resp);
            }
        }
        
    }

    /**
     * Reset the given list's customization elements
     * 
     */

    private static void resetCustomizedFields(Context ctx, String accountId, ActionResponse resp, List<String> fields) throws Exception{
        // Clears each field of the list in list order with one acl-field-delete sub-request; only
        // the ACL id and field id are sent.
        for (String aclFieldId: fields) {

            HashMap<String,String[]> aclFieldDeleteMap = new HashMap<String,String[]>();

            aclFieldDeleteMap.put(Acl.ID, new String[] { accountId });
            aclFieldDeleteMap.put(AclField.FIELD_ID, new String[] { aclFieldId } );
                
            ActionRequest aclFieldDeleteRequest = new ActionRequest(aclFieldDeleteMap, ctx);
            ctx.dispatch("acl-field-delete", aclFieldDeleteRequest, resp);
        }
    }
    
    /**
     * Looks up the area's image SCO exactly as uploadImage does, then deletes that SCO by id.
     */
    private static void resetCustomizedImage(Context ctx, String accountId, ActionResponse resp, String imageCustomizationIdentifier) throws Exception{

        String scoId;
        HashMap<String,String[]> map = new HashMap<String,String[]>();
        
        map.put("customization-type", new String[] { imageCustomizationIdentifier });
        map.put("set-account-id", new String[] { accountId });
        map.put(Account.ID, new String[] { accountId });


        ActionRequest scoCustomUpdaterRequest = new ActionRequest(map, ctx);
        ctx.dispatch("sco-custom-update", scoCustomUpdaterRequest, resp);

        // When the lookup status is neither OK nor subcode duplicate, or the response has no sco
        // entry, no delete is sent and the fields cleared earlier stay cleared.
        if(resp.getStatus().equals(ActionResponse.OK) || resp.getStatus().getSubcode().equals("duplicate")) {
            HashMap<String,String> sco = (HashMap<String,String>)resp.getResultMap().get("sco");
            if(sco != null) {
                scoId = sco.get(Sco.ID);

                HashMap<String,String[]> scoDeleteMap = new HashMap<String,String[]>();
                
                scoDeleteMap.put("sco-id", new String[] { scoId });
                
                ActionRequest scoDeleteRequest = new ActionRequest(scoDeleteMap, ctx);
                ctx.dispatch("sco-delete", scoDeleteRequest, resp);
            }
        }
    }
}
