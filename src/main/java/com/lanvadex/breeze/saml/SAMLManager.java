/*
 * Serves account-level single sign-on settings through five named actions, each a nested
 * ActionHandler created when the class loads, plus static helpers shared by the handlers and other
 * callers. On the read path, accountLevelSAMLFeatureValue and ssoDetailForAccount check the global
 * oktaAuthenticationEnabled flag, the account's SAML ACL field and the stored IdP row, and return
 * a flag or a map of detail strings that handlers put into response rows. On the write path,
 * sso-setting-update validates the request, takes the login URL, certificate and entity ID from an
 * uploaded metadata file, and stores a SAMLIDPProvider. checkloginRestrictedToSSOUser resolves an
 * account, fetches its SSO detail and compares the login's email domain with the configured SSO
 * domain.
 */
package com.lanvadex.breeze.saml;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.SAMLIDPDAL;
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.model.SAMLIDPTemplates;
import com.lanvadex.breeze.saml.samltemplateinterface.GetSAMLFactory;
import com.lanvadex.okta.client.SamlMetaFileHandler;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(SAMLManager.class);

    /**
     * Values for getAccess: SSOInfo and SSOInfoTemplate use BOTH, SSOSetting uses ONLY_API, and
     * SSOList and SSOTemplateUptate use DENIED.
     */
    public static final int SAMLMANAGER_ACCESS_BOTH = 0;
    public static final int SAMLMANAGER_ACCESS_ONLY_API = 1;
    public static final int SAMLMANAGER_ACCESS_DENIED = 2;

    // Instantiate the action handlers of this dispatcher
    static {
        // Runs once at class initialization; the instances are kept in no field, so whatever they
        // add to this dispatcher comes from the ActionHandler constructor.
        new SSOInfo();
        new SSOSetting();
        new SSOList();
        new SSOInfoTemplate();
        new SSOTemplateUptate();
    }

    /**
     * Read-only action that reports the sign-in URL and SSO domain for the requested account, or
     * an empty row when ssoDetailForAccount yields null because the feature is off, no IdP row
     * exists, the IdP is disabled or a lookup failed.
     */
    private static class SSOInfo extends ActionHandler {

        @Override
        public String getName() {
            return "sso-setting-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return SAMLMANAGER_ACCESS_BOTH;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Map<String, String> ssoDetail = ssoDetailForAccount(ctx, req);
            if (ssoDetail == null) {
                resp.add("sso-setting-info", Row.emptyRow());
            } else {
                Row samlProviders = Row.emptyRow();
                // If the detail map was built but the redirect URL step failed, Map.get returns
                // null here and the row carries a null oktaloginurl.
                samlProviders.set("oktaloginurl", ssoDetail.get("oktaloginurl"));
                samlProviders.set("oktadomain", ssoDetail.get("oktadomain"));
                resp.add("sso-setting-info", samlProviders);
            }
        }
    } // end of sub class of SSOInfo

    /**
     * Creates, updates, enables or disables the account's SAML IdP configuration; enabling also
     * makes the email field required and turns on login-same-as-email.
     */
    private static class SSOSetting extends ActionHandler {

        /**
         * Case-insensitive, and find() only needs a match that ends at the end of the input, so
         * "login.example.org" passes while "localhost" and "host.c0m" fail because the text must
         * end with a dot and 2 to 6 letters.
         */
        private static final Pattern VALID_DOMAIN_NAME_REGEX = Pattern.compile("[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE);

        @Override
        public String getName() {
            return "sso-setting-update";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return SAMLMANAGER_ACCESS_ONLY_API;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Returns true or throws Invalid.Format; it never returns false, so the caller's if only
         * guards the assignment.
         */
        private boolean validateOktaDomainName(String oktaDomain) throws Exception {
            Matcher matcher = VALID_DOMAIN_NAME_REGEX.matcher(oktaDomain);
            if (!matcher.find()) {
                throw new StatusException.Invalid.Format("okta-domain-value", 0);
            }
            return true;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Permission checks come before any read or write: MODIFY on the target account, and
            // limited admins also need CHANGE_LOGIN_PW_POLICY on their own context account.
            Id accountId = req.getId(SAMLIDPProvider.ACCOUNT_ID);
            ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            if (ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, ctx.getAccount());
            }
            // The request carries a disable flag, so SSO counts as enabled unless okta-disable is
            // true, and the domain is read and validated only when enabling.
            boolean isOktaEnableChecked = !req.getBoolean("okta-disable");
            String oktaDomainValue = null;
            if (isOktaEnableChecked && req.contains("okta-domain-value")) {
                if (validateOktaDomainName(req.getString("okta-domain-value")))
                    oktaDomainValue = req.getString("okta-domain-value");
            }
            // Kept as a Boolean so that null means the parameter was absent, in which case the
            // field is not set on the provider below.
            Boolean onDemandUserProvising = null;
            if (req.contains("on-demand-user-provisioning")) {
                onDemandUserProvising = req.getBoolean("on-demand-user-provisioning");
            }

            Row samlIDRow = null;
            // A failed lookup is swallowed and handled like a missing IdP row, which then makes
            // the domain and the metadata file mandatory when enabling.
            try {
                samlIDRow = SAMLIDPDAL.getIDPDetails(ctx, accountId.getDatabaseId());
            } catch (Exception e) {
                // ignore
            }

            // First-time enable: with no stored row, both the domain and an uploaded metadata file
            // are required, and provisioning becomes true when not supplied.
            if (samlIDRow == null && isOktaEnableChecked) {
                if (oktaDomainValue == null) {
                    throw new StatusException.Invalid.Missing("okta-domain-value", 0);
                }

                if (!req.contains("tempfile")) {
                    throw new StatusException.Invalid.Missing("tempfile", 8);
                }

                // For new Enable Common SSO account, default onDemand feature is always ON.
                onDemandUserProvising = onDemandUserProvising == null ? true : onDemandUserProvising;
            }

            SamlMetaFileHandler samlMetaFileHandler = null;

            // Apart from the account ID and DISABLED, only fields present in the request are set,
            // so what ctx.update receives depends on which parameters arrived.
            SAMLIDPProvider samlProvider = new SAMLIDPProvider();
            samlProvider.set(SAMLIDPProvider.ACCOUNT_ID, accountId);
            if (req.contains("idp-type")) {
                samlProvider.set(SAMLIDPProvider.SAML_TEMPLATE_ID, req.getString("idp-type"));
            }
            if (req.contains("tempfile")) {
                String filename = req.getString("tempfile");

                // Make sure uploaded file is in the content path
                if (!ConfigProperty.inContentPath(filename)) {
                    logger.warn("sso-setting-update called with invalid filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue("filename", 0);
                }

                // The IdP login URL, certificate and entity ID all come from the uploaded
                // metadata, not from request parameters.
                samlMetaFileHandler = new SamlMetaFileHandler(filename);
                samlProvider.set(SAMLIDPProvider.LOGIN_URL, samlMetaFileHandler.getIDPLoginURL());
                samlProvider.set(SAMLIDPProvider.IDP_CERTIFICATE, samlMetaFileHandler.getCertificate());
                samlProvider.set(SAMLIDPProvider.ENTITY_ID, samlMetaFileHandler.getEntityID());
            }
            if (oktaDomainValue != null) {
                // Set only when enabling with a valid domain, so a disable request never carries
                // SSO_DOMAIN.
                samlProvider.set(SAMLIDPProvider.SSO_DOMAIN, oktaDomainValue);
            }
            if (onDemandUserProvising != null) {
                samlProvider.set(SAMLIDPProvider.ON_DEMAND_USER_PROVISIONING, onDemandUserProvising.booleanValue());
            }

            // Disabling with no stored row writes nothing, yet the unsaved provider is still added
            // to the response.
            if (!isOktaEnableChecked) {
                if (samlIDRow != null) {
                    samlProvider.set(SAMLIDPProvider.DISABLED, true);
                    ctx.update(samlProvider);
                }
            } else {
                // Enabling saves in this order: the provider, then the email field as required,
                // then the login-same-as-email ACL setting.
                samlProvider.set(SAMLIDPProvider.DISABLED, false);
                ctx.update(samlProvider);

                // Setting up Email address filed default required.
                Field field = new Field();
                field.set(Field.ID, FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_EMAIL).toString());
                // This account ID comes from the Account.ID parameter, not from
                // SAMLIDPProvider.ACCOUNT_ID used above.
                field.set(Field.ACCOUNT_ID, req.getId(Account.ID));
                field.set(Field.IS_REQUIRED, true);
                ctx.update(field);

                // Setting up Login same as Email as default.
                Map<String, String[]> parameters = new HashMap<>();
                // The new request starts from an empty parameter map and carries only the three
                // ACL values; its response is discarded, but an exception from the dispatched
                // action still propagates out of execute.
                ActionRequest req2 = new ActionRequest(parameters, ctx);
                req2.set(AclField.ID, accountId.getDatabaseId());
                req2.set(AclField.FIELD_ID, FieldName.AF_LOGIN_SAME_AS_EMAIL);
                req2.set(AclField.VALUE, "yes");
                ctx.dispatch("acl-field-update", req2, new ActionResponse());
            }
            resp.add("sso-setting-update", samlProvider);
        }
    }

    /**
     * Lists the IdP entries returned by SAMLIDPDAL.getIDPList, nesting each row as "sso-list"
     * under "sso-lists", or sends an empty "sso-lists" row when the DAL returns null.
     */
    private static class SSOList extends ActionHandler {

        @Override
        public String getName() {
            return "sso-setting-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return SAMLMANAGER_ACCESS_DENIED;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows idpLists = SAMLIDPDAL.getIDPList(ctx);
            if (idpLists == null) {
                resp.add("sso-lists", Row.emptyRow());
            } else {
                resp.add("sso-lists", "sso-list", idpLists);
            }
        }
    }

    /**
     * True only when the global oktaAuthenticationEnabled flag is set and the account's
     * AF_SAML_FEATURE_ACCOUNT_LEVEL ACL value reads true; a DAL error, or a null row that makes
     * getBoolean throw, is logged and yields false.
     */
    public static boolean accountLevelSAMLFeatureValue(Context ctx, ActionRequest req) throws StatusException.Invalid {
        Id accountId = req.getId(SAMLIDPProvider.ACCOUNT_ID);
        boolean accountLevelSAMLValue = false;
        if (ConfigProperty.oktaAuthenticationEnabled) {
            Row accountLevelSAMLFeature = null;
            try {
                accountLevelSAMLFeature = ACLDAL.getAclFieldValueById(ctx, accountId,
                        FieldName.AF_SAML_FEATURE_ACCOUNT_LEVEL);
                accountLevelSAMLValue = accountLevelSAMLFeature.getBoolean("value");
            } catch (Exception e) {
                logger.error("Account Level SAML is not configured for this accont.");
            }
        }
        return accountLevelSAMLValue;
    }

    /**
     * Returns null unless the global flag is on, the account-level SAML ACL value is true, an IdP
     * row exists and that row is not disabled; otherwise the map holds disable "false",
     * oktadomain, idptype and oktaloginurl.
     */
    public static Map<String, String> ssoDetailForAccount(Context ctx, ActionRequest req)
            throws StatusException.Invalid {
        Id accountId = null;
        Map<String, String> ssoDetail = null;
        accountId = req.getId(SAMLIDPProvider.ACCOUNT_ID);
        if (ConfigProperty.oktaAuthenticationEnabled) {
            Row accountLevelSAMLFeature = null;
            boolean accountLevelSAMLValue = false;
            try {
                accountLevelSAMLFeature = ACLDAL.getAclFieldValueById(ctx, accountId,
                        FieldName.AF_SAML_FEATURE_ACCOUNT_LEVEL);
                accountLevelSAMLValue = accountLevelSAMLFeature.getBoolean("value");
            } catch (Exception e) {
                logger.error("Account Level SAML is not configured for this accont.");
            }
            if (accountLevelSAMLValue) {
                // check SAMLIDP Details
                Row IDPDetailRow = null;
                // Any failure from here on is swallowed; if it happens after the map is created,
                // the map is returned without oktaloginurl.
                try {
                    IDPDetailRow = SAMLIDPDAL.getIDPDetails(ctx, accountId.getDatabaseId());
                    // DISABLED is stored as a date, so any non-null value means disabled, and a
                    // disabled IdP leaves ssoDetail null.
                    boolean isDisabled = (IDPDetailRow.getDate(SAMLIDPProvider.DISABLED) != null);
                    // This stored login-url is replaced below by the template's SP redirect URL
                    // before it goes into the map.
                    String loginUrl = IDPDetailRow.getString("login-url");
                    String domainName = IDPDetailRow.getString("sso-domain");
                    if (!isDisabled) {
                        ssoDetail = new HashMap<String, String>();
                        ssoDetail.put("disable", "false");
                        ssoDetail.put("oktadomain", domainName);
                        ssoDetail.put("idptype", IDPDetailRow.getString("id"));

                        URL aURL = new URL(ctx.getProto());
                        String proto = aURL.getProtocol();
                        Row hostRow = ctx.fetch(Account.class, Long.valueOf(accountId.getDatabaseId()));
                        String hostName = hostRow.getString("domain-name");

                        // The template implementation is chosen by the row's saml-name, and
                        // getSPRedirectURL receives the whole IdP row along with the scheme and
                        // host.
                        loginUrl = GetSAMLFactory.getPlan(IDPDetailRow.getString("saml-name")).getSPRedirectURL(
                                IDPDetailRow, proto, hostName);
                        ssoDetail.put("oktaloginurl", loginUrl);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return ssoDetail;
    }

    /**
     * Lists the account's SAML templates only when accountLevelSAMLFeatureValue is true; otherwise
     * it answers with an empty row under "sso-setting-templates", which is a different key from
     * the "sso-templates" used when the feature is on.
     */
    private static class SSOInfoTemplate extends ActionHandler {

        @Override
        public String getName() {
            return "sso-setting-template";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return SAMLMANAGER_ACCESS_BOTH;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = req.getId(SAMLIDPProvider.ACCOUNT_ID);
            boolean accountLevelSAMLValue = accountLevelSAMLFeatureValue(ctx, req);
            if (accountLevelSAMLValue) {
                Rows templateLists = SAMLIDPDAL.getTemplatesDetails(ctx, accountId.getDatabaseId());
                if (templateLists == null) {
                    resp.add("sso-templates", Row.emptyRow());
                } else {
                    resp.add("sso-templates", "sso-template", templateLists);
                }
            } else {
                resp.add("sso-setting-templates", Row.emptyRow());
            }

        }
    }

    /**
     * With enable true it writes a template whose ID is the request's account-id, with its URL and
     * saml name, marked enabled; otherwise it only marks the template named by template-id as
     * disabled.
     */
    private static class SSOTemplateUptate extends ActionHandler {

        @Override
        public String getName() {
            return "sso-template-update";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return SAMLMANAGER_ACCESS_DENIED;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.getBoolean("enable")) {
                String accoundID = req.getString("account-id");
                String template = req.getString("template");
                String name = req.getString("name");
                SAMLIDPTemplates samlIDPProviders = new SAMLIDPTemplates();
                samlIDPProviders.set(SAMLIDPTemplates.ID, accoundID);
                samlIDPProviders.set(SAMLIDPTemplates.TEMPLATE_URL, template);
                samlIDPProviders.set(SAMLIDPTemplates.SAML_NAME, name);
                samlIDPProviders.set(SAMLIDPTemplates.DISABLED, false);
                ctx.update(samlIDPProviders);
            } else {
                String typeID = req.getString("template-id");
                SAMLIDPTemplates samlIDPProviders = new SAMLIDPTemplates();
                samlIDPProviders.set(SAMLIDPTemplates.TEMPLATE_ID, typeID);
                samlIDPProviders.set(SAMLIDPTemplates.DISABLED, true);
                ctx.update(samlIDPProviders);
            }
        }
    }

    public static String getDomainFromEmailAdress(String emailAddress) {
        int index = emailAddress.indexOf("@");
        if (index != -1 && (index + 1) < emailAddress.length()) {
            return emailAddress.substring(index + 1);
        }

        return null;
    }

    /**
     * True only when the global flag is on, ssoRestrictingLevel is above targetSSORestrictingLevel
     * and at most 2, an enabled SSO setup is found, and the login's email domain equals its SSO
     * domain ignoring case; for example, level 2 with target 1 runs the check, while level 1 with
     * target 1, or level 3, returns false at once.
     */
    public static boolean checkloginRestrictedToSSOUser(Context ctx, ActionRequest req, int targetSSORestrictingLevel)
            throws StatusException.Invalid {
        if (ConfigProperty.oktaAuthenticationEnabled) {
            if (ConfigProperty.ssoRestrictingLevel > targetSSORestrictingLevel
                    && ConfigProperty.ssoRestrictingLevel <= 2) {
                Map<String, String> ssoDetail = null;
                // use Account parameter passed in request
                // Account.ID parameter is not present while using admin Host
                if (req.contains(Account.ID)) {
                    ssoDetail = ssoDetailForAccount(ctx, req);
                } else if (ConfigProperty.adminHost.equalsIgnoreCase(ctx.getHost())) {
                    // domain specified in request
                    if (req.contains(Account.DOMAIN_NAME)) {
                        try {
                            // A failed lookup or an unknown domain leaves ssoDetail null, so the
                            // method falls through to false.
                            Row accountDomainDetail = AccountDAL.getAccountByDomainName(ctx,
                                    req.getString(Account.DOMAIN_NAME));
                            if (accountDomainDetail != null) {
                                req.set(Account.ID, accountDomainDetail.getId(Account.ID));
                                ssoDetail = ssoDetailForAccount(ctx, req);
                            }
                        } catch (Exception e) {
                            // ignore empty return
                        }
                    }
                } else {
                    // account of the current context
                    try {
                        if (ctx.getAccount() != null) {
                            req.set(Account.ID, ctx.getAccount());
                            ssoDetail = ssoDetailForAccount(ctx, req);
                        }
                    } catch (Exception e) {
                        // ignore empty return
                    }
                }
                // ssoDetailForAccount only returns a map whose disable entry is "false", so in
                // effect this tests for a non-null map.
                if (ssoDetail != null && ssoDetail.get("disable").equals("false")) {
                    // A login with no usable part after "@" gives a null domain and therefore
                    // false.
                    String domainFromEmailAdress = getDomainFromEmailAdress(req.getString("login"));
                    String oktaDomain = ssoDetail.get("oktadomain");
                    if (domainFromEmailAdress != null && domainFromEmailAdress.equalsIgnoreCase(oktaDomain)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }
}
