package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.jclark.xsl.sax.Indenter;
import com.jclark.xsl.sax.XMLOutputHandler;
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
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.model.UserProductNotification;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Registers the principal actions: LDAP check, product notification read and update,
 * terms-of-service update and the first-time landing URL.
 */
public class PrincipalManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    /**
     * Appends the principal's values for the fields of the chosen telephony adaptor to telephonyFields.
     */
    private static void getTelephonyFieldValues(Context ctx, Id principalId,
            String telephonyAdaptor, Element telephonyFields) throws Exception {
        Row params = Row.emptyRow();
        params.set(FieldName.AF_TELEPHONY_ADAPTOR, telephonyAdaptor);
        params.set("object-type", "object-type-principal,object-type-read-only,object-type-hidden");
        ActionRequest actionReq = new ActionRequest(params, ctx);
        ActionResponse principalUpdateResp = new ActionResponse();
        ctx.dispatch("telephony-custom-fields", actionReq, principalUpdateResp);
        if (ActionResponse.OK != principalUpdateResp.getStatus()) {
        }

        /*
         * Serialize the response and read it back as a JDOM document
         */
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        Indenter dh = new Indenter(new XMLOutputHandler(byteArrayStream), null);
        principalUpdateResp.parse(dh, true, true);
        // The response is written out as XML and parsed back so its tree can be walked with JDOM.
        // new String() uses the platform default charset for the bytes.
        Document doc = SAXParserFactory.getSAXBuilder(false).build(new StringReader(new String(byteArrayStream.toByteArray())));
        Element element = doc.getRootElement();
        // Expects exactly this nesting in the response; if either child is absent, getChild
        // returns null and the next call throws.
        Element adaptor = element.getChild("telephony-fields").getChild("telephony-adaptor");
        List types = adaptor.getChildren("object-type");
        String adaptorId = adaptor.getAttributeValue("adaptor-id");

        Element fieldValues = new Element("telephony-adaptor");
        fieldValues.setAttribute("class-name", telephonyAdaptor);
        fieldValues.setAttribute("adaptor-id", adaptorId);
        for (int j = 0; j < types.size(); j++) {
            element = (Element)types.get(j);
            List children = element.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Element child = (Element)children.get(i);
                String field = child.getAttributeValue(AclField.FIELD_ID);
                Row aclField2 = null;
                try {
                    // NoData means the principal has no stored value for this field; the field is
                    // still emitted, just without text.
                    aclField2 = ctx.fetch(new AclField(principalId, field));
                } catch (StatusException.NoData noData) {
                    ;
                }
                // Cloned because a JDOM element can have only one parent, and the original still
                // belongs to the parsed document.
                Element fieldValue = (Element)child.clone();
                if (aclField2 != null) {
                    fieldValue.addContent(aclField2.getString(AclField.VALUE));
                }

                fieldValues.addContent(fieldValue);
            }
        }
        telephonyFields.addContent(fieldValues);
    }

    /**
     * Fails with NotAvailable when LDAP authentication is enabled and applies to the requested user.
     */
    private static class LdapAuthenticationEnabled extends ActionHandler {

        public String getName() {
            return "ldap-authentication-enabled";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        /**
         * Sets "ldap-auth" on the request before the user lookup, so the flag reflects the
         * configuration even when the check below changes isEnabled.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            LDAPConfigReader configReader = LDAPConfigReader.getConfigSettings(ctx);
            boolean isEnabled = configReader.isLDAPAuthEnabled();
            req.set("ldap-auth", isEnabled);

            // Only external users are subject to the LDAP restriction. If the user or principal
            // cannot be resolved, isEnabled keeps the configured value.
            try {
                User user = new User(req);
                Principal principal = new Principal(user.getId(User.ID));
                Row principalInfo = ctx.fetch(principal);
                if (!Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
                    isEnabled = false;
                }
            } catch (Exception e) {
                //nothing to do
            }

            if (isEnabled) {
                throw new StatusException.NoAccess.NotAvailable();
            }

        }
    }

    /**
     * Builds one entry per product notification of the given type, with its status for this
     * principal.
     */
    public static List<UserProductNotification> getUserProductNotification(Context ctx, Id principalId,
            Id accountId, String notifType)
            throws Exception {
        // Only principalId is checked; a null accountId fails on the next line.
        if (principalId == null) {
            throw new StatusException.Invalid.Format(Principal.ID, 4);
        }
        List<UserProductNotification> userProductNotifList = new ArrayList<>();
        List<ProductNotification> productNotifList = AccountManager.getProductNotificationByType(ctx, accountId.getDatabaseId(), notifType);
        for (ProductNotification productNotif: productNotifList) {
            // A null entry ends the scan and returns whatever has been collected so far.
            if (productNotif == null) {
                return userProductNotifList;
            }
            ActionRequest userProdNotifReq = new ActionRequest(new HashMap(), ctx);
            userProdNotifReq.set(UserProductNotification.ID, principalId);
            userProdNotifReq.set(UserProductNotification.NOTIFICATION_ID, productNotif.getId(ProductNotification.ID));
            ActionResponse resp = new ActionResponse();
            ctx.dispatch("user-product-notification-info", userProdNotifReq, resp);
            Map info = resp.getResultMap();
            // A notification is included only when the info call returns exactly one result key
            // with at least one row. Otherwise it is left out of the list.
            if (info.size() == 1 && ((Object[])info.get("user-product-notifications")).length > 0) {
                Map productNotifMap = (Map)((Object[])info.get("user-product-notifications"))[0];
                UserProductNotification userNotif = null;
                if (productNotifMap != null) {
                    userNotif = new UserProductNotification(principalId, productNotif.getId(ProductNotification.ID));
                    // The stored version comes back as a string; a non-numeric value throws
                    // NumberFormatException.
                    long userVersion = Long.parseLong((String)productNotifMap.get(UserProductNotification.VERSION));
                    long accountVersion = productNotif.getLong(ProductNotification.VERSION);
                    // A newer account-side version reactivates the notification, even if the user
                    // had dismissed an older one. Example: account version 3 and user version 2
                    // give STATUS_ACTIVE.
                    if (accountVersion > userVersion) {
                        userNotif.set(UserProductNotification.STATUS,
                                UserProductNotification.STATUS_ACTIVE);
                    } else {
                        userNotif.set(UserProductNotification.STATUS,
                                (String)productNotifMap.get(UserProductNotification.STATUS));
                    }
                }
                userProductNotifList.add(userNotif);
            }
        }
        return userProductNotifList;
    }

    /**
     * Lists the principal's product-notification rows, narrowed to one notification when
     * notification-id is given.
     */
    private static class UserProductNotificationInfo extends ActionHandler {

        public String getName() {
            return "user-product-notification-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            ctx.checkPermissions(4L, principal);

            UserProductNotification userNotif = new UserProductNotification();
            userNotif.set(UserProductNotification.ID, principal.getId(Principal.ID));

            if (req.contains(UserProductNotification.NOTIFICATION_ID)) {
                Id notificationId = req.getId(UserProductNotification.NOTIFICATION_ID);
                userNotif.set(UserProductNotification.NOTIFICATION_ID, notificationId);
            }

            Rows rows = ctx.fetchRows(userNotif);
            resp.add("user-product-notifications", "user-product-notification", rows);
        }
    }

    private static class UserProductNotificationUpdate extends ActionHandler {

        public String getName() {
            return "user-product-notification-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        /**
         * Sets a user's status for one product notification and returns the stored row.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            ctx.checkPermissions(65536L, principal);

            if (!req.contains(UserProductNotification.NOTIFICATION_ID)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.NOTIFICATION_ID, 4);
            }
            if (!req.contains(UserProductNotification.STATUS)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.STATUS, 0);
            }

            UserProductNotification userNotif = new UserProductNotification(req);
            ProductNotification productNotif = new ProductNotification(userNotif.getId(UserProductNotification.NOTIFICATION_ID));

            Row notifInfo = null;
            try {
                notifInfo = ctx.fetch(productNotif);
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            // Stamps the current notification version on the user row. With equal versions,
            // getUserProductNotification then keeps this stored status.
            userNotif.set(UserProductNotification.VERSION, notifInfo.getLong(ProductNotification.VERSION));

            // The status is compared ignoring case. Statuses other than notified and active leave
            // DATE_NOTIFIED unchanged.
            if (UserProductNotification.STATUS_NOTIFIED.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                userNotif.set(UserProductNotification.DATE_NOTIFIED, calendar.getTime());
            } else if (UserProductNotification.STATUS_ACTIVE.equalsIgnoreCase(
                    userNotif.getString(UserProductNotification.STATUS))) {
                userNotif.setNull(UserProductNotification.DATE_NOTIFIED);
            }
            // The failure is logged and rethrown unchanged, so the caller still sees the original
            // status.
            try {
                ctx.update(userNotif);
            } catch (Exception e) {
                logger.error("update user product notification failed: " + e.getMessage());
                throw e;
            }

            // Re-fetched so the response shows the row as stored, including the date set above.
            Row row = ctx.fetch(userNotif);
            resp.add("user-product-notification", row);
        }
    }

    public static Row getContactInfo(Context ctx, Id principalId) throws Exception {
        return PrincipalDAL.getContactInfo(ctx, principalId);
    }

    private static class PrincipalTOSUpdate extends ActionHandler {

        public String getName() {
            return "principal-tos-update";
        }

        @Override
        public int getUpdate() {
            return 1;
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

            Row principalInfo = ctx.fetch(new Principal(req));
            Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
            if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
                return;
            }
            ctx.checkPermissions(65536L, principalInfo.getId(Principal.ID));
            boolean isAccept = req.getBoolean("is-accept");

            PrincipalTOS principalTOS = new PrincipalTOS(principalInfo.getId(Principal.ID));
            Principal principal = new Principal(principalInfo.getId(Principal.ID));

            if (isAccept) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, calendar.getTime());
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, calendar.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);

                // The account-level acceptance is recorded only for account administrators, and
                // only while the account is not yet accepted.
                if (ctx.isMemberOfGroup(Principal.TYPE_ADMINS,
                        principalInfo.getId(Principal.ACCOUNT_ID))
                        && !Account.TOS_STATUS_ACCEPTED.equals(accountInfo.getString(Account.TOS_STATUS))) {
                    AccountTOS accountTOS = new AccountTOS(principalInfo.getId(Principal.ACCOUNT_ID));

                    try {
                        // An existing account TOS row keeps its original creation date. NoData
                        // means a new row is written, so it gets one.
                        ctx.fetch(accountTOS);
                    } catch (StatusException.NoData noData) {
                        accountTOS.set(AccountTOS.DATE_CREATED, calendar.getTime());
                    }
                    accountTOS.set(AccountTOS.DATE_ACCEPTED, calendar.getTime());
                    accountTOS.set(AccountTOS.PRINCIPAL_ID, principalInfo.getId(Principal.ID));
                    accountTOS.set(AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);

                    Account account = new Account(accountInfo.getId(Account.ID));
                    account.set(Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED);
                    ctx.update(account);
                    // The account status is written before the account TOS row.
                    ctx.update(accountTOS);
                }
            } else {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, cal.getTime());
                // Updating Date of acceptance as 1st Jan, 3000 for rejecting the TOS.
                cal.set(3000,0,1,0,0,0);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_NOT_ACCEPTED);
                // The session is invalidated before the TOS and principal rows are written; the
                // updates below still run on this context.
                ctx.invalidateSession();
            }

            // Both rows are written on accept and on reject; only the account rows are limited to
            // the admin branch.
            ctx.update(principalTOS);
            ctx.update(principal);
        }
    }

    private static class FirstTimeUserURL extends ActionHandler {

        @Override
        public String getName() {
            return "first-time-user-url";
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
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.getUser();
            Row redirectURL = Row.emptyRow();
            // The response carries only the URL field, wrapped under "url".
            redirectURL.set(Sco.URL, generateFirstTimeUrl(ctx));
            resp.add("url", redirectURL);
        }


        // Picks the landing page from the user's primary group memberships; meeting hosts
        // without any meeting get a first meeting created and are sent to it.
        private String generateFirstTimeUrl(Context ctx) throws Exception{
            ArrayList<String> membershipList;
            String returnUrl;
            HashMap<String, Id> scoShortcutsMap;
            membershipList = getPrimaryGroupMembershipsForFirstTimeUserLogin(ctx);
            scoShortcutsMap = ScoManager.getScoShortcutsMap(ctx);
            returnUrl = "/admin";

            // Meeting hosts take precedence over every other membership, however many groups the
            // user is in.
            if(membershipList.contains(Principal.TYPE_LIVE_ADMINS)){
                // Each shortcut is looked up in the map; a missing shortcut type gives a null
                // lookup and the call on it throws.
                returnUrl+="/meeting?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_MEETING).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_MEETING).getDatabaseId();
                if(!ScoDAL.hasUserCreatedMeetings(ctx,false)){
                    Principal principal = new Principal(ctx.getUser());
                    Row principalInfo = ctx.fetch(principal);
                    String name = principalInfo.getString(Principal.NAME);
                    // A null login becomes an empty string, so the meeting is created with an
                    // empty URL path instead of failing here.
                    String url_path = principalInfo.getString(Principal.LOGIN)!=null ? principalInfo.getString(Principal.LOGIN) : "";
                    if(!url_path.isEmpty() ){
                        // The split limit of 2 keeps only the part before the first "@", so a
                        // login without "@" is kept whole.
                        url_path = url_path.split("@", 2)[0];
                        url_path = url_path.replaceAll("^([^a-zA-Z]*)","");
                        url_path = url_path.replaceAll("[^\\da-zA-Z]","");
                    }
                    // The meeting is named after the principal's display name and filed under the
                    // user's my-meetings shortcut folder.
                    Map meetingSco = ScoManager.createUserMeetingInFolder(ctx,
                            name + "'s Meeting", url_path, scoShortcutsMap.get(Tree.TYPE_MY_MEETING),true);
                    // The new meeting opens directly in edit mode instead of the launcher,
                    // replacing the /admin/meeting URL built above.
                    returnUrl = meetingSco.get(Sco.URL)+"?launcher=false&editMode=true";
                }
            } else if (membershipList.size() == 1){
                if(membershipList.contains(Principal.TYPE_COURSE_ADMINS) || membershipList.contains(Principal.TYPE_NAMED_VC_ADMINS)){
                    returnUrl+="/course?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_COURSES).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_COURSES).getDatabaseId();
                } else if(membershipList.contains(Principal.TYPE_SEMINAR_ADMINS) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)){
                    returnUrl+="/seminar?sco-id="+scoShortcutsMap.get(Tree.TYPE_SEMINAR).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_SEMINAR).getDatabaseId()+"&user-webinar-selected=false";
                }
                else if(membershipList.contains(Principal.TYPE_EVENT_ADMINS)){
                    returnUrl+="/event/folder?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_EVENTS).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_EVENTS).getDatabaseId();
                }
                else if(membershipList.contains(Principal.TYPE_AUTHORS)){
                    returnUrl+="/content?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_CONTENT).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_CONTENT).getDatabaseId();
                }
                else{
                    returnUrl+="/home";
                }
            } else {
                returnUrl+="/home";
            }
            return returnUrl;
        }
    }

    /**
     * Collects which of the tracked primary groups the current user belongs to. Callers use
     * contains() and size(), so the order of the checks has no effect on the result.
     */
    private static ArrayList<String> getPrimaryGroupMembershipsForFirstTimeUserLogin(Context ctx) {
        ArrayList<String> membershipList = new ArrayList<String>();
        if (ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS)) {
            membershipList.add(Principal.TYPE_LIVE_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS)) {
            membershipList.add(Principal.TYPE_SEMINAR_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_EVENT_ADMINS)) {
            membershipList.add(Principal.TYPE_EVENT_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS)) {
            membershipList.add(Principal.TYPE_COURSE_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS)) {
            membershipList.add(Principal.TYPE_NAMED_VC_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_AUTHORS)) {
            membershipList.add(Principal.TYPE_AUTHORS);
        }
        return membershipList;
    }


}
