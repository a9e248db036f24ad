package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.acl.PermissionManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.DocumentHandler;

// Action handlers for meeting disclaimers, author permissions, ACL multi-fields,
// and related meeting-host checks.
public class AccountManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(AccountManager.class);

    private static class MeetingDisclaimerUpdate extends ActionHandler
    {
        public String getName() { return "meeting-disclaimer-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId =  req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            //Allow for LIMITED_ADMIN here as well since they can also set the DEFAULT compliance settings by default.
            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                // only a limited admin asking for the compliance feature gets a second check
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(35184372088832L, accountId);
                } else {
                    throw e;
                }
            }

            boolean enableDisclaimer = false;

            // check if disclaimer enable override is set in the request
            if (req.contains("feature-id=fid-meeting-disclaimer,enable")) {
                enableDisclaimer = req.getBoolean("feature-id=fid-meeting-disclaimer,enable");
            } else { // if not, then check whether the disclaimer feature is enabled or not
                AccountFeature disclaimerFeature = new AccountFeature(accountId, AccountFeature.FEATURE_ARCHIVE_DISCLAIMER);
                try {
                    ctx.fetch(disclaimerFeature);
                } catch(StatusException.NoData nde) { // will be disabled if no data
                    enableDisclaimer = true;
                }
            }

            int partCount = 6;
            String[] disclaimer = new String[partCount];

            // the disclaimer is stored split into parts
            AclField field = new AclField();
            field.set(AclField.ID, accountId);

            String disclaimerString = req.contains("disclaimer") ? req.getString("disclaimer") : null;

            if(disclaimerString != null && disclaimerString.length() > 1500)
            {
                throw new StatusException.Invalid.Range("disclaimer", 0, (enableDisclaimer ? 1 : 0), 1500);
            }

            if(enableDisclaimer && disclaimerString != null && disclaimerString.length() == 0)
            {
                throw new StatusException.Invalid.Range("disclaimer", 0, 1, 1500);
            }

            // validate disclaimer string for any script tags
            if(disclaimerString != null && (disclaimerString.contains("</script>") || disclaimerString.contains("<script")))
            {
                throw new StatusException.Invalid.Format("disclaimer", 0);
            }


            if(disclaimerString != null)
            {
                // add disclaimer to parts
                int partNumber = 0;
                while(disclaimerString.length() > 250)
                {
                    disclaimer[partNumber] = disclaimerString.substring(0, 250);
                    disclaimerString = disclaimerString.substring(250);
                    partNumber++;
                }
                disclaimer[partNumber] = disclaimerString;

                // update parts in db
                for (int partCounter=0; partCounter<partCount; partCounter++){
                    field.set(AclField.FIELD_ID, "recording-disclaimer-message-on-part" + (partCounter+1));

                    // remove from db if part is null
                    if(disclaimer[partCounter] != null) {
                        field.set(AclField.VALUE, disclaimer[partCounter]);
                        ctx.update(field);
                    } else {
                        ctx.delete(field);
                    }
                }
            }
        }
    }

    private static class AccountAuthorPermissionsUpdate extends ActionHandler
    {
        public String getName() { return "account-author-permissions-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(35184372088832L, accountId);
                } else {
                    throw e;
                }
            }

            Id[] principalsToIgnore = null;

            try{

                Row authosrGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                principalsToIgnore = new Id[1];
                principalsToIgnore[0] = authosrGroup.getId(Principal.ID);
            } catch(StatusException ex){
                // do nothing
            }

            // remove current author permissions
            PermissionManager.deletePermissionsByPermissionId(ctx, AclEntry.AUTHOR, accountId, principalsToIgnore);

            // update LA perms if required
            Row limitedAdminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId);
            long limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
            if((limitedAdminPermissions & 0x80000L ) > 0 ){
                PrincipalManager.updateLimitedAdministratorPermissions(ctx, limitedAdminPermissions - 0x80000L);
            }

            // update admin perms if required
            Row adminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, accountId);
            entry.set(AclEntry.PRINCIPAL_ID, adminsGroup.getId(Principal.ID));
            try {
                Row entryInfo = ctx.fetch(entry);
                if(entryInfo.getString(AclEntry.PERMISSION).equals(AclEntry.ADMIN_AUTHOR)){
                    entry.set(AclEntry.PERMISSION, AclEntry.ADMIN);
                    ctx.update(entry);
                }
            } catch (StatusException.NoData d) {
                //data doesn't exist.
            }

            if (req.contains("set-permissions") && req.getBoolean("set-permissions")) {

                String[] principals = (String[]) req.getMap().get(Principal.ID);
                if(principals != null){

                    for(String principalId : principals){

                        AclEntry newEntry = new AclEntry();
                        newEntry.set(AclEntry.ID, accountId);
                        newEntry.set(AclEntry.PRINCIPAL_ID, principalId);
                        try{
                            Row permissionInfo = ctx.fetch(newEntry);
                            //set permissions to admin+author in case of Administrators group
                            if(principalId.equals(adminsGroup.getString(Principal.ID)) && permissionInfo.getString(AclEntry.PERMISSION).equals(AclEntry.ADMIN)){
                                newEntry.set(AclEntry.PERMISSION, AclEntry.ADMIN_AUTHOR);
                                ctx.update(newEntry);
                            }else if(principalId.equals(limitedAdminsGroup.getString(Principal.ID))){
                                limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
                                limitedAdminPermissions |= 0x80000L;
                                PrincipalManager.updateLimitedAdministratorPermissions(ctx, limitedAdminPermissions);
                            }else{
                                throw new StatusException.InternalError(new Exception("AccountManager: Unable to set author permissions for selected groups"));
                            }
                        } catch(StatusException.NoData d){
                        //incase of entry deosn't exist then add
                        newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                        ctx.update(newEntry);
                        }
                    }
                }
            } else {

                Rows rows = AccountDAL.getDisabledFeatures(ctx, accountId);

                Set<String> disabledFeatures = new HashSet<String>();
                Iterator<Row> iter = rows.iterator();
                while(iter.hasNext()) {
                    Row row =  iter.next();
                    disabledFeatures.add(row.getString("feature-id"));
                }

                Row authorsGroup;
                if(!disabledFeatures.contains(AccountFeature.FEATURE_PRESENTATION)) {
                    authorsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, authorsGroup.getId(Principal.ID));
                    ctx.update(newEntry);
                }

                Row courseManagersGroup, namedVCManagersGroup;
                if(!disabledFeatures.contains(AccountFeature.FEATURE_TRAINING)) {
                    courseManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, courseManagersGroup.getId(Principal.ID));
                    ctx.update(newEntry);

                    try{
                        namedVCManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, accountId);
                        newEntry = new AclEntry();
                        newEntry.set(AclEntry.ID, accountId);
                        newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                        newEntry.set(AclEntry.PRINCIPAL_ID, namedVCManagersGroup.getId(Principal.ID));
                        ctx.update(newEntry);
                    } catch(StatusException.NoData nd) {
                        // not all accounts have named-vc-admin group.
                    }
                }

                Row meetingManagersGroup;
                if (!disabledFeatures.contains(AccountFeature.FEATURE_MEETINGS)) {
                    meetingManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, meetingManagersGroup.getId(Principal.ID));
                    ctx.update(newEntry);
                }

            }
            // clear cached permissions
            ctx.clearPermissionCache();
        }
    }

    private static class AccountAuthorPermissionsInfo extends ActionHandler
    {
        public String getName() { return "account-author-permissions-info"; }
        public int    getUpdate() { return 1; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(35184372088832L, accountId);
                } else {
                    throw e;
                }
            }

            Rows rows = AccountDAL.getDisabledFeatures(ctx, accountId);

            Set<String> disabledFeatures = new HashSet<String>();
            Iterator<Row> iter = rows.iterator();
            while(iter.hasNext()) {
                Row row = iter.next();
                disabledFeatures.add(row.getString("feature-id"));
            }

            rows = ACLDAL.getPrincipalWithAuthorPermissions(ctx, accountId);

            final Set<String> authorPrincipals = new HashSet<String>();
            Iterator<Row> iter1 = rows.iterator();
            while(iter1.hasNext()) {
                Row row = iter1.next();
                authorPrincipals.add(row.getString("principal-id"));
            }
            long limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
            if((limitedAdminPermissions & 0x80000L ) > 0 ){
                Row limitedAdminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId);
                authorPrincipals.add(limitedAdminsGroup.getString(Principal.ID));
            }

            resp.add("permissions", new ActionResponse.Response() {

                public void parse(DocumentHandler dh, String name) throws Exception
                {
                    dh.startElement("permissions", ActionResponse.Atts.NONE);
                    for(String authorPrincipal : authorPrincipals){
                        dh.startElement("principal", new ActionResponse.Atts(new String[] {Principal.ID}, new String[] {authorPrincipal}));
                        dh.endElement("principal");
                    }
                    dh.endElement("permissions");
                }
            });

            boolean setPermissions = false;
            int expectedAuthors = 0;

            if(!disabledFeatures.contains(AccountFeature.FEATURE_PRESENTATION)) {
                expectedAuthors++;
                Row authosrGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                if(!authorPrincipals.contains(authosrGroup.getString(Principal.ID))){
                    setPermissions = true;
                }
            }

            if(!disabledFeatures.contains(AccountFeature.FEATURE_TRAINING)) {
                expectedAuthors++;
                Row courseManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, accountId);
                Row namedVCManagersGroup = null;
                try {
                    namedVCManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, accountId);
                } catch(StatusException.NoData nd) {
                    // not all accounts have named-vc-admin group.
                }
                if(namedVCManagersGroup != null) {
                    if(!authorPrincipals.contains(courseManagersGroup.getString(Principal.ID)) || !authorPrincipals.contains(namedVCManagersGroup.getString(Principal.ID))) {
                        setPermissions = true;
                    }
                } else  if(!authorPrincipals.contains(courseManagersGroup.getString(Principal.ID))) {
                    setPermissions = true;
                }
            }

            if(!disabledFeatures.contains(AccountFeature.FEATURE_MEETINGS)) {
                expectedAuthors++;
                Row meetingManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
                if(!authorPrincipals.contains(meetingManagersGroup.getString(Principal.ID))){
                    setPermissions = true;
                }
            }

            // for any mismatch in count, desired results are achieved when we update the array - since same kind of call will be made to set author permissions api
            if(!setPermissions && authorPrincipals.size() != expectedAuthors) {
                setPermissions = true;
            }

            final String setPermissionString = String.valueOf(setPermissions);

            resp.add("set-permissions", new ActionResponse.Response() {

                public void parse(DocumentHandler dh, String name) throws Exception
                {
                    dh.startElement("set-permissions", ActionResponse.Atts.NONE);
                    dh.characters(setPermissionString.toCharArray(), 0, setPermissionString.length());
                    dh.endElement("set-permissions");
                }
            });

        }
    }

    public static Rows listAccountTrees(Context ctx, Id accountId) throws Exception {
        return AccountDAL.listAccountTrees(ctx, accountId, null);
    }

    public static Row getAccountTree(Context ctx, Id accountId, String type) throws Exception {
        return AccountDAL.listAccountTrees(ctx, accountId, type).getRow();
    }

    private static class AclMultiFieldUpdate extends ActionHandler
    {
        public String getName() { return "acl-multi-field-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains("account-id") ? req.getId("account-id") : ctx.getAccount();
            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(70368744177664L, accountId);
                } else if (!isMeetingHost(ctx, accountId, ctx.getUser())) {
                    throw e;
                }
            }
            if (!req.contains(AclMultiField.ACL_ID)) { //default acl-id
                req.set(AclMultiField.ACL_ID, ctx.getAccount().getDatabaseId());
            } else {
                long testAclMultFieldId = req.getLong(AclMultiField.ACL_ID);
            }

            String testFieldId = req.getString(AclMultiField.FIELD_ID);
            String testValue = req.getString(AclMultiField.VALUE);

            //create a record
            AclMultiField field = new AclMultiField(req);

            //now decide if we we have and ID (update) or not (insert)
            if (req.contains(AclMultiField.ID)) { //update
                field.set(AclMultiField.ID, req.getString(AclMultiField.ID));
            } else {
                //Validation against DUPLICATE
                ActionRequest r1 = new ActionRequest(new HashMap(), ctx);
                r1.set("filter-field-id",
                    req.getString(AclMultiField.FIELD_ID));
                if (AccountDAL.isExistingAclMultiField(
                        ctx, accountId, new Filter(r1), req.getString(AclMultiField.VALUE))) {
                    throw new StatusException.Invalid.Duplicate("value", 1);
                }

                field.set(AclMultiField.ID, ctx.getNextId());
            }
            ctx.update(field);
            resp.add("acl-multi-field", field);
        }
    }

    private static class AclMultiFieldDelete extends ActionHandler
    {
        public String getName() { return "acl-multi-field-delete"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(8L, ctx.getAccount());

            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = (Row) i.next();

                if (!row.contains(AclMultiField.ID)) {
                   break;
                }

                AclMultiField field = new AclMultiField();

                field.set(AclMultiField.ID, row.getId(AclMultiField.ID));

                if (!req.contains(AclMultiField.ACL_ID)) {
                    // Should still be safe if we use our current account. Trying
                    // to delete a multifield value from a different account would
                    // just be rejected due to not finding the field value.
                    field.set(AclMultiField.ACL_ID, ctx.getAccount());
                } else {
                    field.set(AclMultiField.ACL_ID, req.getId(AclMultiField.ACL_ID));
                }

                field.set(AclMultiField.FIELD_ID, row.getId(AclMultiField.FIELD_ID));
                field.set(AclMultiField.DISABLED, true);
                ctx.update(field);
            }
       }
    }

    public static boolean isMeetingHost(Context ctx, Id accountId, Id user) {
        boolean isHost = false;

        try {
            Row group = PrincipalManager.getGroupByType(ctx, "6", accountId);
            isHost = PrincipalManager.isMemberOf(ctx, user, group.getId(Principal.ID));
        } catch (Exception e ) {
            logger.warn("isMeetingHost threw exception. Defaulting to false.");
        }

        return isHost;
    }

    private static class AclMultiFieldList extends ActionHandler
    {
        public String getName() { return "acl-multi-field-list"; }
        public int    getUpdate() { return 1; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ctx.isLoginRequired() && !ctx.isLoggedIn()) {
                logger.error("A valid user session is required for this call.");
                throw new StatusException.NoAccess.NoLogin();
            }

            // if account-id is specified, or else defaulted to current
            // account-id passed as filter also.
            Id accountId = req.contains("account-id") ? req.getId("account-id") : ctx.getAccount();
            req.set("filter-acl-id", accountId);
            if (req.contains("field-id-required") && req.getString("field-id-required").length()>0)
            {
                String field = req.getString("field-id-required");
                Rows rows = null;

                for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                    Row row1 = (Row) i.next();
                    String name = row1.getString(AclField.FIELD_ID);
                    if (name!=null && name.equals(field)) {
                        ActionRequest ar = new ActionRequest(new HashMap(), ctx);
                        String value = row1.getString(AclField.VALUE);
                        ar.set("filter-df-id", value);
                        ar.set("filter-field-id", name);
                        rows = (value.equals("") ? null : AccountDAL.getAclMultiFieldList(ctx, new Filter(ar)));
                        if (rows!=null && rows.rowCount()==1) {
                            resp.add("acl-multi-field-list", rows);
                            return;
                        } else {
                            if (req.contains("filter-field-id")) {
                                req.remove("filter-field-id");
                            }
                            throw new StatusException.Invalid.NoSuchItem(name, 4);
                        }
                    }
                }
            }

            Rows rows = AccountDAL.getAclMultiFieldList(ctx, new Filter(req));
            resp.add("acl-multi-field-list", "acl-multi-field", rows);
        }
    }
}
