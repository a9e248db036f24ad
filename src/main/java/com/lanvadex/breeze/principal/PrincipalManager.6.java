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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.saml.SAMLManager;
import com.lanvadex.breeze.sync.SyncService;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    public static Principal updatePrincipal(Context ctx, ActionRequest req, ActionResponse resp,
                                            Id accountId) throws Exception {
        return updatePrincipal(ctx, req, resp, accountId, null);
    }

    public static Principal updatePrincipal(Context ctx, ActionRequest req, ActionResponse resp,
                                            Id accountId, Id everyoneGroupId) throws Exception {

        boolean principalCreated = false;
        Principal principalInfo = null;

        if (!req.contains(Principal.ID)) {
            principalInfo = new Principal(req);
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, accountId);

            if (req.contains("training")) {
                if (req.getBoolean("training")) {
                    acl.set(
                            Acl.OWNER_PRINCIPAL_ID,
                            PrincipalDAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"));
                }
            }

            ctx.update(acl);
            req.set(Principal.ID, acl.getId(Acl.ID));
            principalCreated = true;
        } else {
            Principal existingPrincipal = new Principal(req.getId(Principal.ID));

            String type = null;
            try {
                // Loading the stored principal lets later checks compare request values against
                // saved ones, so resending an unchanged synced field needs no extra permission.
                principalInfo = new Principal(ctx, ctx.fetch(existingPrincipal));
                type = principalInfo.getString(Principal.TYPE);
                // Only externally synced principals ("external-" types) are limited here; other
                // types skip these checks.
                if (type != null && type.startsWith("external-")) {
                    SyncService syncService  = SyncService.getSyncService(ctx);
                    Set<String> fields = syncService.getUserSyncFields();
                    Iterator<String> fIter = fields.iterator();
                    while (fIter.hasNext()) {
                        String nextManagedField = fIter.next();
                        String fieldNameInRequest = nextManagedField;
                        // A synced field can arrive either under its own name or as a custom field
                        // entry "field-id=<name>,value"; the custom form wins when both are
                        // present.
                        String customFieldNameInRequest = "field-id=" + nextManagedField + ",value";
                        if (req.contains(customFieldNameInRequest)) {
                            fieldNameInRequest = customFieldNameInRequest;
                        }
                        if (req.contains(fieldNameInRequest) && req.getString(fieldNameInRequest) != null) {
                            //A managed field counts as edited only when the saved principal lacks it or the
                            // request value differs from the saved one.

                            if (!principalInfo.contains(nextManagedField) ||
                                    !req.getString(fieldNameInRequest).equals(principalInfo.getString(nextManagedField))) {
                                //Changes to the managed login, and to the managed email when no login is sent,
                                // need no extra permission.
                                if(!Principal.LOGIN.equals(nextManagedField) &&
                                        (!FieldName.AF_EMAIL.equals(nextManagedField) || req.contains(Principal.LOGIN))
                                    ) {
                                    // One changed managed field is enough to require the
                                    // permission, so the loop stops after the first check.
                                    checkExternalUserModPerm(ctx, ctx.getAccount());
                                    break;
                                }
                            }
                        }
                    }

                    //check if the send request is trying to update the group name.
                    if (type.equals("external-group") && req.contains(Principal.NAME) && req.getString(Principal
                            .NAME) != null && !req.getString(Principal.NAME).equals("")) {
                        // Group name and description are only checked when a non-empty value is
                        // sent; an empty or missing value never triggers the permission check.
                        if (!principalInfo.contains(Principal.NAME) || !req.getString(Principal.NAME).equals
                                (principalInfo.getString(Principal.NAME))) {
                            checkExternalUserModPerm(ctx, ctx.getAccount());
                        }
                    }

                    //check if the send request is trying to update the group description.
                    if (type.equals("external-group") && req.contains(Principal.DESCRIPTION) && req.getString(Principal
                            .DESCRIPTION) != null && !req.getString(Principal.DESCRIPTION).equals("")) {
                        if (!principalInfo.contains(Principal.DESCRIPTION) || !req.getString(Principal.DESCRIPTION)
                                .equals(principalInfo.getString(Principal.DESCRIPTION))) {
                            checkExternalUserModPerm(ctx, ctx.getAccount());
                        }
                    }
                }
            } catch (StatusException.NoData ex) {
                // An id that fetches no data is treated like a new principal built from the
                // request, but an external type in the request still needs the external
                // modification permission.
                principalInfo = new Principal(req);
                if (req.contains(Principal.TYPE) && req.getString(Principal.TYPE).startsWith("external-")) {
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }
            }
        }

        Principal principal = new Principal(req);

        // Event group names that are too long are shortened and tagged with the sco id
        if (req.contains("type") && req.getString("type").equals(Principal.TYPE_EVENT_GROUP)) {
            String name = principal.getString(Principal.NAME);
            // Event-group names are capped below 60 characters including the " [" + sco id + "]"
            // suffix (3 extra characters). Example: sco id "12345" (5 chars) with a 55-char name
            // gives 55+5+3=63 >= 60, so the name is cut to 59-8=51 chars and becomes 51+8=59
            // chars. Needs both a name and Sco.ID in the request, or this throws on null.
            if (name.length() + req.getString(Sco.ID).length() + 3 >= 60) {
                name = name.substring(0, 59 - (req.getString(Sco.ID).length() + 3));
                name += " [" + req.getString(Sco.ID) + "]";
            }
            principal.set(Principal.NAME, name);
        }

        principal.set(Principal.ACCOUNT_ID, accountId);

        // A principal counts as primary if either the saved record or the request says so; a type
        // in primaryTypesList forces it.
        boolean isPrimary = (principalInfo.contains(Principal.IS_PRIMARY) &&
                             principalInfo.getBoolean(Principal.IS_PRIMARY)) ||
                            (req.contains(Principal.IS_PRIMARY) &&
                             req.getBoolean(Principal.IS_PRIMARY));

        if (req.contains(Principal.TYPE) && Principal.primaryTypesList.contains(req.getString(Principal.TYPE))) {
            isPrimary = true;
        }

        if (req.contains(Principal.TYPE) && isPrimary) {
            try {
                // Only one primary group per type may exist in an account. Finding another
                // principal already primary for this type rejects the update; finding no group at
                // all is allowed.
                Row guests = PrincipalDAL.getGroupByType(ctx, req.getString(Principal.TYPE), principalInfo.getId(Principal.ACCOUNT_ID));
                isPrimary = guests.getBoolean(Principal.IS_PRIMARY);
                if (isPrimary && !guests.getString(Principal.ID).equals(principalInfo.getString(Principal.ID))) {
                    throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
                }

            } catch (StatusException.NoData noData) {}
        }

        // Groups return early: they skip the name-from-first/last logic, login handling, user
        // record, everyone-group membership and report permissions below.
        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) { // If this principal is a group
            if (req.contains(Principal.NAME)) {
                // A group's login always mirrors its name when a name is sent.
                principal.set(Principal.LOGIN, principal.getString(Principal.NAME));
            }

            // Keeps the stored type on the update when the request omits it, so the update does
            // not drop it.
            if (!principal.contains(Principal.TYPE) && principalInfo.contains(Principal.TYPE)) {
                principal.set(Principal.TYPE, principalInfo.getString(Principal.TYPE));
            }

            ctx.update(principal);

            if (req.contains("training")) {
                if (req.getBoolean("training")) {
                    AclEntry group = new AclEntry();
                    group.set(
                            AclEntry.PRINCIPAL_ID,
                            PrincipalDAL.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, ctx.getAccount(), null).getString(Principal.ID));
                    group.set(AclEntry.ID, principal);
                    group.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                    ctx.update(group);

                    // The named VC admins group may not exist in the account; its absence is
                    // ignored, unlike the course admins group above, whose absence propagates.
                    try {
                        group = new AclEntry();
                        group.set(
                                AclEntry.PRINCIPAL_ID,
                                PrincipalDAL.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, ctx.getAccount(), null).getString(Principal.ID));
                        group.set(AclEntry.ID, principal);
                        group.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                        ctx.update(group);
                    } catch (StatusException.NoData noData) { // This is OK
                    }
                }
            }

            resp.add("principal", principal);
            return principal;
        } else if (
            req.contains(FieldName.AF_FIRST_NAME)
            && req.contains(FieldName.AF_LAST_NAME)
            ) {
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    req.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)
                ));
        } else if (req.contains(FieldName.AF_FIRST_NAME)) {
            // With only one name part in the request, the other part comes from the saved
            // principal so the full name stays complete.
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    req.getString(FieldName.AF_FIRST_NAME),
                    principalInfo.getString(FieldName.AF_LAST_NAME)
                ));
        } else if (req.contains(FieldName.AF_LAST_NAME)) {
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    principalInfo.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)
                ));
        }

        // When the account keeps login and email the same, the email field
        // supplies the login (falling back to the login when no email is given).
        if (req.contains(FieldName.AF_EMAIL) || req.contains(Principal.LOGIN)) {
            AclField aclField = new AclField();
            aclField.set(
                AclField.FIELD_ID,
                FieldName.AF_LOGIN_SAME_AS_EMAIL
                );
            aclField.set(AclField.ID, accountId);

            try {
                Row loginSameAsEmail = ctx.fetch(aclField);
                // Any value other than "yes" leaves the login as sent. A missing setting falls
                // back to using the email as login whenever an email is sent.
                if (loginSameAsEmail.getString(AclField.VALUE).equals("yes")) {
                    String tempEmail = req.getStringValue(FieldName.AF_EMAIL);
                    // An empty or missing email is filled from the login so login and email still
                    // match.
                    if (!req.contains(FieldName.AF_EMAIL) || "".equals(tempEmail)) {
                        req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
                    }
                    principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
                }
            } catch (StatusException.NoData emailSameLoginField) {
                if (req.contains(FieldName.AF_EMAIL)) {
                    principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
                }
            }

            // Default the external login to the login
            if (!req.contains(Principal.EXT_LOGIN) && req.contains(Principal.LOGIN)) {
                principal.set(Principal.EXT_LOGIN, req.getString(Principal.LOGIN));
            }
        }

        // An existing user only gets the principal fields updated; a new user
        // also gets password, preferences and the optional welcome email.
        try {
            // The existence of a User row decides between update and create; NoData here means
            // this is a new user.
            ctx.fetch(new User((Id) principal));
            ctx.update(principal);
            if(principal.contains(Principal.LOGIN)){
                // Shortcut names follow the login, so they are refreshed whenever a login is part
                // of the update.
                PrincipalDAL.updateShortcutNames(ctx,principal.getId(Principal.ID),principal.getString(Principal.LOGIN));
            }
        } catch (StatusException.NoData noData) {
            ctx.update(principal);

            String password = req.contains(User.PASSWORD) ? req.getString(User.PASSWORD) : null;

            if (ConfigProperty.enablePasswordPurging) {
                Map<String, String> ssoDetail = SAMLManager.ssoDetailForAccount(ctx,req);

                if (ssoDetail != null) {
                    String ssoDomainName = ssoDetail.get("oktadomain");

                    // The SSO domain setting may be a full email address or a bare domain; an
                    // address is reduced to its domain.
                    if(SAMLManager.getDomainFromEmailAdress(ssoDomainName) != null){
                        ssoDomainName = SAMLManager.getDomainFromEmailAdress(ssoDomainName);
                    }

                    if (req.contains(FieldName.AF_EMAIL)) {
                        String newUserEmail = req.getString(FieldName.AF_EMAIL);
                        String domain = SAMLManager.getDomainFromEmailAdress(newUserEmail);

                        // New users whose email domain matches the account's SSO domain get no
                        // password; the request password is removed so User creation does not
                        // store it. This assumes the email yields a domain, otherwise it throws.
                        if (domain.equalsIgnoreCase(ssoDomainName)) {
                            password = null;
                            if (req.contains(User.PASSWORD)) {
                                req.remove(User.PASSWORD);
                                logger.info("Removing/Ignoring password for new SSO User.");
                            }
                        }
                    }
                }
            }

            Row rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));

            // Values starting with "#V1#" skip the verify match and the rules check; only other
            // values are validated.
            if (null != password && !password.startsWith("#V1#")) {
                if (req.contains("password-verify")) {
                    String password2 = req.getString("password-verify");
                    if (!password.equals(password2)) {
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                    }
                }

                validatePassword(ctx, req, rules);
            }

            User user = new User(req);
            user.set(User.ID, principal.getId(Principal.ID));

            // Expiration is computed from the account's password rules before the User row is
            // written.
            Date dateExpiration = getPasswordExpirationDate(ctx, req, rules);
            user.set(User.PASSWORD_EXPIRES, dateExpiration);

            ctx.update(user);

            boolean copyPassToHistory = (req.contains("copy-pass-to-history")) ? req.getBoolean("copy-pass-to-history") : false;

            if (copyPassToHistory) {
                copyCurrentPasswordToHistory(rules, ctx, user.getId(User.ID));
            }

            // The plain password is put back on the request after the User row is saved, so later
            // steps reading the request still see it.
            if (null != password) {
                req.set(User.PASSWORD, password);
            }

            Row accountPreferences = ctx.fetch(new Preferences(accountId));
            // A new user starts with a copy of the account's preferences, stored under the user's
            // own id.
            Preferences userPreferences = new Preferences(accountPreferences);

            userPreferences.set(Preferences.ID, principal.getId(Principal.ID));
            ctx.update(userPreferences);

            if (req.contains("send-email") && req.getBoolean("send-email")) {
                Map<String, String> details = new HashMap<String, String>();

                boolean flag = false;

                // The welcome email goes to the "ldap-user-mail-id" address from system addresses
                // when given; otherwise to the user's own non-empty email with the creator's
                // details. With neither, no email is sent.
                if (req.contains("ldap-user-mail-id")) {
                    flag = true;
                    details.put(
                        FieldName.AF_AD_USER_CREATOR,
                        ConfigProperty.systemEmail
                        );
                    details.put(
                        FieldName.AF_AD_USER_EMAIL,
                        ConfigProperty.systemEmail
                        );
                    details.put(
                        FieldName.AF_AD_EMAIL_TO,
                        req.getString("ldap-user-mail-id")
                        );

                    if (req.getString("ldap-user-password") != null) {
                        details.put(
                            FieldName.AF_AD_USER_PASSWORD,
                            req.getString("ldap-user-password")
                            );
                    }
                } else if (
                    !principal.isNull(FieldName.AF_EMAIL)
                    && principal.getString(FieldName.AF_EMAIL).length() != 0
                    ) {
                    flag = true;
                    Row creatorPrincipal =
                        new Principal(
                            ctx,
                            ctx.fetch(new Principal(ctx.getUser()))
                        );
                    details.put(
                        FieldName.AF_AD_USER_CREATOR,
                        creatorPrincipal.getString(Principal.LOGIN)
                        );
                    details.put(
                        FieldName.AF_AD_USER_EMAIL,
                        creatorPrincipal.getString(FieldName.AF_EMAIL)
                        );
                    details.put(
                        FieldName.AF_AD_USER_CREATOR_FULL_NAME,
                        creatorPrincipal.getString(Principal.NAME)
                        );

                    details.put(
                        FieldName.AF_AD_EMAIL_TO,
                        principal.getString(FieldName.AF_EMAIL)
                        );
                    details.put(
                        FieldName.AF_AD_USER_PASSWORD,
                        password
                        );
                }

                if (flag) {
                    details.put(
                        FieldName.AF_AD_EMAIL_TEMPLATE,
                        Action.USER_CREATE
                        );
                    details.put(
                        FieldName.AF_AD_RICH_TEXT_EMAIL,
                        "true"
                        );
                    details.put(
                        FieldName.AF_AD_RICH_TEXT_ASSETS,
                        ConfigProperty.webCommonPath
                    + "images/EmailAssets/"
                        );

                    Row account = ctx.fetch(new Account(accountId));

                    details.put(
                        FieldName.AF_AD_ACCOUNT_NAME,
                        account.getString(Account.NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_FULL_NAME,
                        principal.getString(Principal.NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_FIRST_NAME,
                        principal.getString(FieldName.AF_FIRST_NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_LOGIN,
                        principal.getString(Principal.LOGIN)
                        );
                    details.put(
                        FieldName.AF_AD_ACCOUNT_URL,
                        account.getString(Account.DOMAIN_NAME)
                        );

                    if (req.contains(GroupMember.GROUP_ID)) {
                        Row groupInfo;
                        // The admin flag is set when any group row in the request is of type
                        // admins; the search stops at the first one.
                        for (Row row : req.getRows()) {
                            GroupMember group = new GroupMember(row);
                            groupInfo =
                                ctx.fetch(
                                    new Principal(group.getId(GroupMember.GROUP_ID)));

                            if (groupInfo
                                    .getString(Principal.TYPE)
                                    .equals(Principal.TYPE_ADMINS)
                                ) {
                                details.put(
                                    FieldName.AF_AD_USER_IS_ADMINISTRATOR,
                                    "true"
                                    );
                                break;
                            }
                        }
                    }

                    BatchManager.sendEMail(
                        ctx,
                        null,
                        principal.getId(Principal.ID),
                        details,
                        null,
                        null
                    );
                }
            }
        }

        // Every non-group principal joins the account's everyone group. A missing group is only
        // logged so creation still succeeds.
        try {
            if (everyoneGroupId == null) {
                Row everyoneGroupInfo =
                    PrincipalDAL.getGroupByType(
                        ctx,
                        Principal.TYPE_EVERYONE,
                        accountId
                        );
                everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
            }

            GroupMember gm = new GroupMember();
            gm.set(GroupMember.PRINCIPAL_ID, principal);
            gm.set(GroupMember.GROUP_ID, everyoneGroupId);
            ctx.update(gm);
        } catch (StatusException.NoData everyoneGroupNotFound) {
            logger.error(everyoneGroupNotFound.getMessage(), everyoneGroupNotFound);
        }

        // Each user gets report permission on their own principal.
        AclEntry reportPermissions = new AclEntry();
        reportPermissions.set(AclEntry.PRINCIPAL_ID, principal);
        reportPermissions.set(AclEntry.ID, principal);
        reportPermissions.set(AclEntry.PERMISSION, AclEntry.USER_REPORTS);
        ctx.update(reportPermissions);

        // Only new principals are added to the response; updated ones are only returned.
        if (principalCreated) {
            resp.add("principal", principal);
        }

        return principal;
    }

    private static boolean checkEcommerceProvisionGroup(String group){
        if (group != null && ((group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25))
                || (group.equals(Principal.TYPE_NAMED_VC_ADMINS))
                || (group.equals(Principal.TYPE_LIVE_ADMINS)))){
            return true;
        }
        return false;
    }

    /**
     * Moves each listed principal under the manager given by "manager-id" by setting its ACL
     * parent.
     */
    private static class TeamMembershipUpdate extends ActionHandler {

        public String getName() {
            return "team-membership-update";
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
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            Row principal;
            Set fields = null;
            // An unknown manager id is ignored here; the update rows may still fail later when the
            // parent is set.
            try {
                principal = ctx.fetch(manager);
                // If the manager is synced and the manager field is among the sync fields,
                // changing it needs the external modification permission.
                if (principal.getString("type").startsWith("external-")) {
                     SyncService syncService = SyncService.getSyncService(ctx);
                     fields = syncService.getUserSyncFields();
                     if (fields.contains("x-manager")) {
                         checkExternalUserModPerm(ctx,ctx.getAccount());
                     }
                }
            } catch (StatusException.NoData ex) {
            }
            for (Row row : req.getRows()) {
                Principal nextPrincipal = new Principal();
                nextPrincipal.set(Principal.ID, row.getId(Principal.ID));
                principal = ctx.fetch(nextPrincipal);
                if (principal.getString("type").startsWith("external-")) {
                    // The sync field set is loaded at most once for the whole loop.
                    if (fields == null) {
                        SyncService syncService  = SyncService.getSyncService(ctx);
                        fields = syncService.getUserSyncFields();
                    }
                    if (fields.contains("x-manager")) {
                        checkExternalUserModPerm(ctx,ctx.getAccount());
                    }
                }
                Acl acl = new Acl(row.getId(Principal.ID));
                try {
                    // Without the direct permission on the principal's ACL, a limited admin may
                    // still pass with the account-level permission; anyone else gets the original
                    // error.
                    ctx.checkPermissions(
                        8L,
                        acl
                        );
                } catch (Exception ex) {
                    if (ctx.isLimitedAdmin()) {
                        ctx.checkPermissions(
                            8796093022208L,
                            ctx.getAccount()
                        );
                    } else {
                        throw ex;
                    }
                }
                // Rejects making a principal report to one of its own descendants, which would
                // form a cycle in the ACL tree.
                if (AclManager.isChildAcl(
                        ctx,
                        acl.getId(Acl.ID),
                        manager
                        )) {
                    throw new StatusException.Invalid.IllegalParent(
                        Principal.ID,
                        4
                        );
                }
                acl.set(Acl.PARENT_ID, manager);
                ctx.update(acl);
            }
        }
    }
}
