/*
 * Handles LDAP-backed sign-in for the Connect server through five request handlers: plain password
 * login, a two-step trusted login using a challenge and a shared secret, an LDAP bind test, and a
 * user-account lookup. Password login and both trusted-login steps search the configured LDAP
 * servers in turn. On a match, they find or create the Connect user in one database transaction
 * with processUserDb, which can also add the user to configured groups, and then log the user in
 * through PrincipalManager. The handlers share the static configReader and auth fields. Each
 * handler except UserAccounts reloads them on every call. The two trusted-login steps pass the
 * challenge through the session row, so the initiate step must run first in the same session.
 */
package com.lanvadex.breeze.ldap.auth;

import com.adobe.connect.dal.LDAPDAL;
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
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.breeze.sync.SyncTarget;
import com.lanvadex.breeze.sync.drivers.breeze.BreezeTarget;
import com.lanvadex.breeze.sync.model.TargetUser;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/*
 * A proxy for the default login-manager implementation.  The login
 * action will check LDAP first and allow a successful login if
 * credentials are found in the directory.  If LDAP credentials are
 * not found, then the call is passed through to the default login
 * logic, which checks the Connect application user accounts.
 * 
 */
public class LDAPLoginManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(LDAPLoginManager.class);
    private static final String LOG_PREFIX = "LDAPLoginManager: ";
    /**
     * Used both to build the challenge and to check the trusted-login response, so both sides of
     * that exchange must hash with the same algorithm.
     */
    private static final String DIGEST_ALGORITHM = "SHA-256";
    /**
     * Name of the request parameter that holds the LDAP attribute searched for the user's login in
     * both trusted-login steps.
     */
    private static final String MAPPING_ATTRIBUTE = "mapping-attribute";
    // LDAP attribute description: descr or numericoid, followed by options
    private static final Pattern ATTRIBUTE_DESCRIPTION =
            Pattern.compile("([A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)+)(;[A-Za-z0-9-]+)*");

    private static boolean isAttributeDescription(String name) {
        return name != null && ATTRIBUTE_DESCRIPTION.matcher(name).matches();
    }

    /**
     * Shared across all handlers and reassigned by startup, Login, InitiateTrustedLogin and
     * TrustedLogin; UserAccounts reads it without rebuilding it.
     */
    public static Authenticator auth;
    /**
     * Set by startup and replaced by every handler except UserAccounts, which depends on a value
     * already being present.
     */
    public static LDAPConfigReader configReader;

    /**
     * Fixed Id with database id 7, passed as the account Id to PrincipalManager.updatePrincipal
     * whenever a user or group is created here.
     */
    private static final Id ENTERPRISE_ACCOUNT_ID =
            new Id() {
                public long getDatabaseId() {
                    return 7L;
                }
            };

    static {
        // Each handler is constructed once when this class loads and the reference is not kept;
        // the handlers are found by the names their getName methods return.
        new TestConnection();
        new InitiateTrustedLogin();
        new TrustedLogin();
        new Login();
        new UserAccounts();
    }

    /**
     * Loads the LDAP settings and builds the authenticator once at startup, giving UserAccounts
     * the values it needs when no other handler has run yet.
     */
    @Override
    public void startup(Context ctx) throws Exception {
        configReader = LDAPConfigReader.getConfigSettings(ctx);
        auth = new LDAPAuthenticator(configReader);
    }

    /**
     * Checks only that a bind to the first configured LDAP server succeeds; no search is run and
     * the result is success or a StatusException.
     */
    private static class TestConnection extends ActionHandler {

        public String getName() {
            return "test-ldap-connection";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        @SuppressWarnings("unchecked")
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            long startTime = System.currentTimeMillis();
            // The second argument asks for a fresh read, unlike the other handlers, so edited
            // settings can be tested without relying on an earlier read.
            configReader = LDAPConfigReader.getConfigSettings(ctx, true);

            String timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
            logger.info(LOG_PREFIX + " " + timeTaken + "ms login configuration read");
            List<LDAPConfigReader.LDAPServerInfo> list = configReader.getServerList();
            // With no servers configured there is nothing to bind to, which is reported as NoLogin
            // rather than as a connection failure.
            if (list == null || list.isEmpty()) {
                throw new StatusException.NoAccess.NoLogin();
            }

            Iterator<LDAPConfigReader.LDAPServerInfo> iter = list.iterator();
            // Only the first server in the list is tested; later servers are ignored.
            LDAPConfigReader.LDAPServerInfo ldp = iter.next();

            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.security.authentication", "simple");
            env.put("java.naming.provider.url", ldp.m_ldapURL);

            // Anonymous binding replaces "simple" with "none" and sends no agent name or password;
            // otherwise the agent credentials are used for the bind.
            if (ldp.m_doAnonymousBinding) {
                env.put("java.naming.security.authentication", "none");
            } else {
                env.put("java.naming.security.principal", ldp.m_agentName);
                env.put("java.naming.security.credentials", ldp.m_agentPassword);
            }
            //Initializing LDAP context:
            DirContext context = null;

            try {
                // Creating the InitialDirContext performs the bind, so this line is the whole
                // test. Bad credentials become NoLogin, and any other failure, such as an
                // unreachable URL, becomes NoConnection.
                context = new InitialDirContext(env);
            } catch (AuthenticationException ae) {
                logger.error(ae);
                throw new StatusException.NoAccess.NoLogin();
            } catch (Exception e) {
                logger.error("Exception thrown", e);
                throw new StatusException.NoAccess.NoConnection();
            } finally {
                // The context is closed on success as well, since the test needs nothing from it
                // after the bind.
                closeContext(context);
            }
            timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
            logger.info(LOG_PREFIX + " " + timeTaken + "ms test connection executed");
        }

        /**
         * Tolerates a null context from a failed bind and only logs close errors, so a close
         * problem never replaces the outcome of the test.
         */
        private final void closeContext(DirContext ctx) {
            if (ctx == null) {
                return;
            }

            try {
                ctx.close();
            } catch (Exception ex) {
                logger.error(LOG_PREFIX + " problems closing directory context.", ex);
            }
        }
    }

    /**
     * First trusted-login step: it confirms the login exists in some LDAP server, then stores a
     * SHA-256 challenge in the session and returns it in a challenge element for TrustedLogin to
     * verify.
     */
    private static class InitiateTrustedLogin extends ActionHandler {

        public String getName() {
            return "initiate-trusted-login-ldap";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @SuppressWarnings("unchecked")
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            long startTime = System.currentTimeMillis();
            String mappingAttribute = null;

            configReader = LDAPConfigReader.getConfigSettings(ctx);
            String timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
            logger.info(LOG_PREFIX + " " + timeTaken + "ms login configuration read");
            logger.info(LOG_PREFIX + " LDAP Action: login");

            // if ldap is not enabled return error
            if (!configReader.isLDAPAuthEnabled()) {
                logger.info(LOG_PREFIX + " LDAP authentication is disabled.");
                throw new StatusException.NoAccess.NotAvailable();

            }

            // Without a shared secret, the later response check in TrustedLogin has nothing to
            // hash with, so the whole flow is refused up front.
            if (ConfigProperty.sharedSecretForTrustedLogin == null) {
                throw new StatusException.NoAccess.NotAvailable();
            }

            if (!req.contains(Principal.LOGIN)) {
                logger.info(LOG_PREFIX + " Request doesn't contain " + Principal.LOGIN);
                throw new StatusException.Invalid.Missing(Principal.LOGIN, 0);
            }

            if (!req.contains(MAPPING_ATTRIBUTE)) {
                logger.info(LOG_PREFIX + " Request doesn't contain " + MAPPING_ATTRIBUTE);
                throw new StatusException.Invalid.Missing(MAPPING_ATTRIBUTE, 0);
            }

            if (req.contains(MAPPING_ATTRIBUTE)) {
                /** We do not consider duplicate mapping attribute in the ActionRequest **/
                mappingAttribute = req.getString(MAPPING_ATTRIBUTE);
                req.remove(MAPPING_ATTRIBUTE);
            }

            // Rejects anything that is not a bare attribute description before it is joined into
            // the search filter.
            if (!isAttributeDescription(mappingAttribute)) {
                logger.info(LOG_PREFIX + " Invalid " + MAPPING_ATTRIBUTE);
                throw new StatusException.NoAccess.NoLogin();
            }

            String principalLogin = req.getString(Principal.LOGIN);
            auth = new LDAPAuthenticator(configReader);
            boolean matchFound = false;
            List<LDAPConfigReader.LDAPServerInfo> serverList = configReader.getServerList();
            Iterator<LDAPConfigReader.LDAPServerInfo> svItr = serverList.iterator();
            String connectLogin = null;
            DirContext ldapCtx = null;
            // Kept local because SimpleDateFormat instances are not thread-safe; the formatted
            // time only serves to make each challenge different.
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            try {

                while (svItr.hasNext()) {

                    LDAPConfigReader.LDAPServerInfo ldp = svItr.next();
                    logger.info(LOG_PREFIX + " Attempting authentication on LDAP server " + ldp.m_descName);
                    // Each server gets its own environment and context; servers are tried in list
                    // order until one yields an allowed login.
                    Hashtable<String, String> env = LDAPUtil.setupEnvironment(ldp);
                    Map<String, String> user_attrs = new HashMap<String, String>();
                    Map<String, String> userSyncMappings = configReader.getUserSyncMappings();
                    Iterator<String> iter = userSyncMappings.keySet().iterator();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Core fields are left out, so the map holds only custom field names
                        // mapped to their LDAP attribute names, and those attribute names are
                        // requested from the search.
                        if (!LDAPUtil.coreFields.contains(key)) {
                            user_attrs.put(key, userSyncMappings.get(key));
                        }
                    }
                    //Initializing LDAP context:
                    ldapCtx = new InitialDirContext(env);
                    // For mapping attribute "uid" and login user1, the filter is "uid=user1"; the
                    // login is escaped, and the attribute was validated earlier.
                    String t_searchFilter = mappingAttribute + "=" + LDAPUtil.escapeQuery(principalLogin);
                    logger.info(LOG_PREFIX + " search Filter (new) : " + t_searchFilter);
                    //Now initializing search parameters:
                    SearchControls searchControl = new SearchControls();
                    searchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    ArrayList<String> searchAttributes = new ArrayList<String>(user_attrs.values());

                    Collections.addAll(searchAttributes, ldp.m_bzLoginAttr);
                    searchControl.setReturningAttributes(searchAttributes.toArray(new String[searchAttributes.size()]));
                    // Only the first matching entry is returned, so duplicate directory entries
                    // for one login do not cause an error.
                    searchControl.setCountLimit(1);

                    // Returns the Connect login read from the server's login attribute, or null
                    // when no allowed entry matches, in which case the next server is tried.
                    connectLogin = LDAPUtil.getAllowedLogin(ldapCtx, t_searchFilter, ldp, searchControl, user_attrs, true);

                    if (connectLogin != null) {
                        // For login user1, the text hashed is "user1|" followed by the current
                        // time in the pattern above, so each call yields a new challenge.
                        String s_timeStamp = DATE_FORMAT.format(new Date());
                        String s_messageString = principalLogin + "|" + s_timeStamp;
                        String s_challenge = null;

                        try {
                            s_challenge = TextUtil.generateMessageDigest(s_messageString, DIGEST_ALGORITHM);
                        } catch (NoSuchAlgorithmException nsae) {
                            throw new StatusException.InternalError(nsae);
                        }
                        // Store the challenge in the database
                        logger.info("InitiateTrustedLogin:: Trying to store the challenge in the database");
                        // The challenge is written to the current session row, so TrustedLogin
                        // must be called in the same session to find it.
                        Session session = new Session(ctx.getSession());
                        session.set(Session.CHALLENGE, s_challenge);
                        ctx.update(session);

                        // Send the challenge to the slave app.
                        Element challengeElement = new Element("challenge");
                        challengeElement.addContent(s_challenge);
                        resp.add(challengeElement);

                        // Let's get out of here. No need to search further.
                        LDAPUtil.closeContext(ldapCtx);
                        matchFound = true;
                        // The first matching server wins; later servers are neither searched nor
                        // given a challenge.
                        break;
                    }
                }

            } catch (NamingException e) {
                // this is an LDAP exception
                throw new StatusException.NoAccess();
            } finally {
                LDAPUtil.closeContext(ldapCtx);
            }

            // No server matched the login, so no challenge was stored and the caller gets NoLogin.
            if (!matchFound) {
                throw new StatusException.NoAccess.NoLogin();
            }
        }
    }

    /*
     * Check for username and hash sent by the user to login and compare with what is calculated here
     * return the user session if the values match
     */
    private static class TrustedLogin extends ActionHandler {

        /**
         * Request parameter carrying the caller's hash, which must equal SHA-256 of
         * login|challenge|shared secret computed below.
         */
        private static final String RESPONSE = "response";

        public String getName() {
            return "trusted-login-ldap";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @SuppressWarnings("unchecked")
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Checked before any LDAP work, since the response cannot be verified without the
            // secret.
            if (ConfigProperty.sharedSecretForTrustedLogin == null) {
                throw new StatusException.NoAccess.NotAvailable();
            }

            long startTime = System.currentTimeMillis();

            configReader = LDAPConfigReader.getConfigSettings(ctx);
            String timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
            logger.info(LOG_PREFIX + " " + timeTaken + "ms login configuration read");

            // if ldap is not enabled return error
            if (!configReader.isLDAPAuthEnabled()) {
                logger.info(LOG_PREFIX + " LDAP authentication is disabled.");
                throw new StatusException.NoAccess.NotAvailable();
            }

            // Read without a presence check here; it is both the LDAP search value and the first
            // part of the hashed message.
            String principalLogin = req.getString(Principal.LOGIN);
            String mappingAttribute = null;

            if (!req.contains(RESPONSE)) {
                logger.info("Request doesn't contain " + RESPONSE);
                throw new StatusException.Invalid.Missing(RESPONSE, 0);
            }

            if (!req.contains(MAPPING_ATTRIBUTE)) {
                logger.info(LOG_PREFIX + " Request doesn't contain " + MAPPING_ATTRIBUTE);
                throw new StatusException.Invalid.Missing(MAPPING_ATTRIBUTE, 0);
            }

            if (req.contains(MAPPING_ATTRIBUTE)) {
                mappingAttribute = req.getString(MAPPING_ATTRIBUTE);
                req.remove(MAPPING_ATTRIBUTE);
            }

            if (!isAttributeDescription(mappingAttribute)) {
                logger.info(LOG_PREFIX + " Invalid " + MAPPING_ATTRIBUTE);
                throw new StatusException.NoAccess.NoLogin();
            }

            // Rebuilt from the freshly read configuration so the static authenticator matches the
            // settings used for this request.
            auth = new LDAPAuthenticator(configReader);

            String connectLogin = null;
            UserInfo userInfo = null; // get user information from the first instance
            boolean matchFound = false;
            List<LDAPConfigReader.LDAPServerInfo> serverList = configReader.getServerList();
            Iterator<LDAPConfigReader.LDAPServerInfo> svItr = serverList.iterator();
            DirContext ldapCtx = null;

            try {
                // Stops at the first server whose second search returns an entry; userInfo then
                // holds that server's groups, user type and creation flags.
                while (svItr.hasNext() && !matchFound) {
                    LDAPConfigReader.LDAPServerInfo ldp = svItr.next();
                    logger.info(LOG_PREFIX + " Attempting authentication on LDAP server " + ldp.m_descName);
                    Hashtable<String,String> env = LDAPUtil.setupEnvironment(ldp);
                    Map<String, String> t_user_attrs = new HashMap<String, String>();
                    Map<String, String> userSyncMappings = configReader.getUserSyncMappings();
                    Iterator<String> iter = userSyncMappings.keySet().iterator();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (!LDAPUtil.coreFields.contains(key)) {
                            t_user_attrs.put(key, userSyncMappings.get(key));
                        }
                    }
                    //Initializing LDAP context:
                    ldapCtx = new InitialDirContext(env);
                    String t_searchFilter = mappingAttribute + "=" + LDAPUtil.escapeQuery(principalLogin);
                    logger.info(LOG_PREFIX + " search Filter (new) : " + t_searchFilter);
                    //Now initializing search parameters:
                    SearchControls searchControl = new SearchControls();
                    searchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    ArrayList<String> searchAttributes = new ArrayList<String>(t_user_attrs.values());

                    Collections.addAll(searchAttributes, ldp.m_bzLoginAttr);
                    searchControl.setReturningAttributes(searchAttributes.toArray(new String[searchAttributes.size()]));
                    searchControl.setCountLimit(1);
                    //Now search for the user with searchFilter and return his connect login
                    connectLogin = LDAPUtil.getAllowedLogin(ldapCtx, t_searchFilter, ldp, searchControl, t_user_attrs, true);
                    //Now get the user attrs
                    t_searchFilter = ldp.m_bzLoginAttr + "=" + LDAPUtil.escapeQuery(connectLogin);
                    // The second search looks the user up again by the Connect login attribute and
                    // fetches the first name, last name and email attributes along with the custom
                    // field attributes.
                    searchAttributes = new ArrayList<String>(t_user_attrs.values());
                    Collections.addAll(searchAttributes, ldp.m_fnameAttr, ldp.m_lnameAttr, ldp.m_emailAttr);
                    searchControl.setReturningAttributes(searchAttributes.toArray(new String[searchAttributes.size()]));
                    Map<String, String> user_attrs = new HashMap<String, String>();
                    // With false, the call fills user_attrs and returns a non-null value when the
                    // entry is found; the code then reads the name and email under the keys first,
                    // last and email.
                    String fullUserDN = LDAPUtil.getAllowedLogin(ldapCtx, t_searchFilter, ldp, searchControl, user_attrs, false);
                    if (fullUserDN != null) {
                        logger.info(LOG_PREFIX + " AUTH SUCCESS: last, first / email = " + user_attrs.get("last") + ", " + user_attrs.get("first") + " / " + user_attrs.get("email"));
                        userInfo = new UserInfo(user_attrs.get("first"), user_attrs.get("last"), user_attrs.get("email"), connectLogin, user_attrs, ldp.m_initialGroups,
                            ldp.m_blnEnroleOnce, ldp.m_userType, true, configReader.isFallbackEnabled(), false, null, ldp.m_createAccount);
                        matchFound = true;
                        LDAPUtil.closeContext(ldapCtx);
                        break;// all the user info has been retrieved
                    }
                }
            } catch (NamingException e) {
                // this is an LDAP exception
                throw new StatusException.NoAccess();
            } finally {
                LDAPUtil.closeContext(ldapCtx);
            }

            // The hash check runs only after an LDAP match, so an unknown login is refused without
            // reading the session.
            if (!matchFound) {
                throw new StatusException.NoAccess.NoLogin();
            } else {
                // Reads back the challenge that InitiateTrustedLogin stored in this session's row.
                Session session = new Session(ctx.getSession());
                Row sessionInfo = ctx.fetch(session);
                String response = req.getString(RESPONSE);
                logger.info("Trying to get the challenge from the table PPS_USER_SESSIONS");
                String s_challenge = sessionInfo.getString(Session.CHALLENGE);
                logger.error("TrustedLogin :: Calculating the response now!!");
                String s_messageString = null;
                    
                // Example: for login user1, challenge c and secret s, the hashed text is
                // "user1|c|s". Only the masked form is logged.
                s_messageString = principalLogin + "|" + s_challenge + "|" + ConfigProperty.sharedSecretForTrustedLogin;
                    
                logger.error("Message to be hashed: " + principalLogin + "|" + s_challenge + "|********");
                String s_calcResp = TextUtil.generateMessageDigest(s_messageString, DIGEST_ALGORITHM);
                logger.error("Response to be sent: ********");
				// Any difference from the caller's hash, including a stale challenge from another
				// session, ends the login with NoLogin.
				if(!s_calcResp.equals(response)) 
					throw new StatusException.NoAccess.NoLogin();
                else 
                {   
					Id userId = null;
					try 
					{
						// When the account is marked for creation, the direct lookup is skipped
						// and processUserDb handles both finding and creating the user, including
						// group membership.
						if( userInfo.m_accountShouldBeCreated )
							throw new StatusException.NoData();
						userId = PrincipalManager.getUserByLoginNoPass(ctx, connectLogin, null).getId(User.ID);
						logger.info("Response:: User from DAL.getUsersByLogin " + userId);
					} 
					catch (StatusException.NoData e) 
					{
                            
						// Reached when the user is missing or marked for creation; a null return
						// means the user could not be found or created and leads to NoLogin below.
						userId = processUserDb(ctx, req, resp, userInfo);
					}
					if (userId != null) 
					{
						// The caller gets the Connect login in a connect-login element so it knows
						// which account the session now belongs to.
						PrincipalManager.loginUser(ctx, userId);
						
						Element connectLoginElement = new Element("connect-login");
						connectLoginElement.addContent(connectLogin);
						resp.add(connectLoginElement);
						timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
						logger.info(LOG_PREFIX + " " + timeTaken + "ms login executed");
				
					} else {
						throw new StatusException.NoAccess.NoLogin();
					}
                    
                }
            }
        }
    }

    /**
     * The login action will be called directly by the servlets, but
     * this proxy implementation checks LDAP first for valid login
     * credentials.
     */
    private static class Login extends ActionHandler {

        public String getName() {
            return "login";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        /**
         * Proxies the built-in login: LDAP is tried first, and the original handler runs when LDAP
         * is disabled or when LDAP rejects the user and fallback is allowed.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            long startTime = System.currentTimeMillis();

            configReader = LDAPConfigReader.getConfigSettings(ctx);
            String timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
            logger.info(LOG_PREFIX + " " + timeTaken + "ms login configuration read");

            // With LDAP turned off, the request is handed to the default login logic unchanged.
            if (!configReader.isLDAPAuthEnabled()) {
                logger.info(LOG_PREFIX + " LDAP authentication is disabled.");
                executeOriginal(ctx, req, resp);
                return;
            }
            logger.info(LOG_PREFIX + " LDAP Action: login");

            // Handles external-auth values case-insensitively. "use" logs in the externally
            // authenticated user when no login is given, "check" only verifies the external state,
            // "ignore" and unknown values continue to the LDAP login.
            if (req.contains("external-auth")) {
                String extAuth = req.contains("external-auth") ? req.getString("external-auth")
                        : "ignore";
                if (extAuth.equalsIgnoreCase("use")) {
                    if (!req.contains(Principal.LOGIN)) {
                        useExternalAuth(ctx);
                        return; // bail here; we're done
                    } else {
                        logger.info(LOG_PREFIX + " External-auth 'use' directive ignored in favor of supplied login");
                        // An explicit login overrides "use"; the parameter is rewritten to ignore
                        // so later handling, including a fallback to the original login, does not
                        // act on it again.
                        req.set("external-auth", "ignore");
                    }
                } else if (extAuth.equalsIgnoreCase("check")) {
                    // Only verifies that external authentication is in the accepted state; no user
                    // is logged in and nothing is added to the response.
                    checkExternalAuth(ctx);
                    return; // bail here; we're done
                } else if (!extAuth.equalsIgnoreCase("ignore")) {
                    // Unknown values are logged and otherwise treated like ignore.
                    logger.info(LOG_PREFIX + " Unrecognized value for external-auth parameter: '" + extAuth + "'");
                }
            }

            // Both login and password are required, and either one missing gives NoLogin before
            // any LDAP call.
            if (!req.contains(Principal.LOGIN)) {
                logger.info(LOG_PREFIX + " Request doesn't contain " + Principal.LOGIN);
                throw new StatusException.NoAccess.NoLogin();
            }
            if (!req.contains(User.PASSWORD)) {
                logger.info(LOG_PREFIX + " Request doesn't contain " + User.PASSWORD);
                throw new StatusException.NoAccess.NoLogin();
            }
            logger.info(LOG_PREFIX + " Trying to login in " + req.getString(Principal.LOGIN) + "/********");

            auth = new LDAPAuthenticator(configReader);
            // The authenticator decides success, the Connect login, groups and whether fallback is
            // allowed; the rest of this method acts only on the returned UserInfo.
            UserInfo userInfo = auth.authenticate(req.getString(Principal.LOGIN), req.getString(User.PASSWORD));
            if (userInfo.m_successfulLogin) {
                logger.info(LOG_PREFIX + " Login: " + userInfo.toString());

                // process user in db
                Id userId = processUserDb(ctx, req, resp, userInfo);
                // processUserDb returns null when the user cannot be found or created, and that
                // case is reported as NoLogin.
                if (userId != null) {
                    PrincipalManager.loginUser(ctx, userId);
                    // processUserDb sets this flag only when it creates the account, so custom
                    // fields from LDAP are written once, right after creation.
                    if (userInfo.m_firstTimeLogin) {
                        BreezeTarget target = new BreezeTarget(ctx);
                        TargetUser tu = new TargetUser(userInfo.m_login, true, userInfo.m_customFields);
                        target.updateFields(userInfo.m_login, tu.getAllFields());
                    }
                    timeTaken = String.valueOf(System.currentTimeMillis() - startTime);
                    logger.info(LOG_PREFIX + " " + timeTaken + "ms login executed");
                } else {
                    throw new StatusException.NoAccess.NoLogin();
                }
            } else {
                logger.info(LOG_PREFIX + " Login failure: " + req.getString(Principal.LOGIN));
                // Fallback reuses the same request, so the default logic checks the login and
                // password against Connect's own accounts; without fallback the caller gets
                // NoData.
                if (userInfo.m_fallBack) {
                    logger.info(LOG_PREFIX + " Attempting fall back to Connect user DB...");
                    executeOriginal(ctx, req, resp);
                } else {
                    throw new StatusException.NoData();
                }
            }
            return;
        }
    }

    /**
     * Finds the Connect user by login, or creates the user when allowed, and applies group
     * membership, all in one transaction. Every exception is caught by the outer handler, which
     * marks the transaction failed. The method therefore never throws; it returns the userId set
     * before any failure, or null when no user was found or created.
     */
    private static Id processUserDb(Context ctx, ActionRequest req, ActionResponse resp, UserInfo userInfo) throws Exception {
        List<Row> updates = new ArrayList<Row>();
        Set<String> updateTypes = new HashSet<String>();

        Id userId = null;
        boolean success = true;
        try {
            logger.info(LOG_PREFIX + " Trying to find user in DB...");
            // The transaction covers the lookup, the creation and the group-member inserts; the
            // folder updates collected in updates are applied only after commit.
            ctx.beginTrans();

            // Throws NoData when no user has this login, which moves control to the creation
            // branch.
            userId = LDAPDAL.getUsersByLogin(ctx, userInfo.m_login).getRow().getId(User.ID);
            logger.info(LOG_PREFIX + " user already exists (" + userId.getDatabaseId() + ")");

            // For an existing user, groups are re-applied on every login only when enroll-once is
            // off; with enroll-once on they are applied only when the account is created.
            if (userInfo.m_accountShouldBeCreated && !userInfo.m_blnEnroleOnce && userInfo.m_initialGroups != null) { // apply group membership every time
                logger.info(LOG_PREFIX + " Re-applying group membership for user (" + userId.getDatabaseId() + ")");
                Principal principal = new Principal(userId);
                processUserMembership(ctx, principal, userInfo, updates, updateTypes);
            }
        } catch (StatusException.NoData e) {
            logger.info(LOG_PREFIX + " User not found in DB.");

            // Creation happens only when the LDAP server's settings allow it; otherwise NoData is
            // thrown, the transaction fails, and null is returned.
            if (userInfo.m_accountShouldBeCreated) {
                logger.info(LOG_PREFIX + " Create new user (" + userInfo.m_firstName + ", " + userInfo.m_lastName + ")");
                Principal principal;
                try {
                    // Check the mandatory fields so that user creation fails gracefully
                    // when they are not set.
                    Map<String, String[]> params = new HashMap<String, String[]>();
                    // Asks the custom-fields action for required fields only, so the user can be
                    // refused before a partial account is created.
                    params.put("filter-is-required", new String[]{"true"});
                    Rows requiredFields = (Rows) SyncServiceSupport.invokeAction(ctx, "custom-fields", params, "custom-fields");
                    Iterator<Row> iter = requiredFields.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String name = r.getString("field-id");
                        String displayName = r.getString("name");
                        // check if it is not a core field
                        if ((!"x-manager".equalsIgnoreCase(name)) && (!LDAPUtil.coreFields.contains(name))) {
                            // Manager and core fields are not checked. A required custom field
                            // counts as missing when it is absent, null or empty in the
                            // LDAP-supplied custom fields.
                            if (!userInfo.m_customFields.containsKey(name) || userInfo.m_customFields.get(name) == null || userInfo.m_customFields.get(name).equals("")) {
                                throw new SyncTarget.SyncTargetException("Principal cannot be created without required field: Field = " + displayName);
                            }
                        }
                    }
                    // The current request is reused as input for updatePrincipal, so the user
                    // fields are set on it directly.
                    req.set(FieldName.AF_FIRST_NAME, userInfo.m_firstName);
                    req.set(FieldName.AF_LAST_NAME, userInfo.m_lastName);
                    req.set(Principal.HAS_CHILDREN, "false");
                    req.set(Principal.TYPE, userInfo.m_userType);
                    // The LDAP password is taken out of the request so updatePrincipal does not
                    // receive it for the new account.
                    if (req.contains(User.PASSWORD)) {
                        req.remove(User.PASSWORD);
                    }
                    // An email without "@" is left out rather than rejected, and the user is still
                    // created.
                    if (userInfo.m_email != null && userInfo.m_email.indexOf("@") != -1) {
                        req.set(FieldName.AF_EMAIL, userInfo.m_email);
                    }

                    // Creates the user under the fixed account Id and returns the new principal,
                    // whose id is returned by this method.
                    principal = PrincipalManager.updatePrincipal(ctx, req, resp, ENTERPRISE_ACCOUNT_ID);
                    userId = principal.getId(Principal.ID);
                    logger.info(LOG_PREFIX + " New user created (" + userId.getDatabaseId() + ")");
                    // Signals the Login handler to write the custom fields for the new account
                    // after login.
                    userInfo.m_firstTimeLogin = true;
                    if (userInfo.m_initialGroups != null) {
                        processUserMembership(ctx, principal, userInfo, updates, updateTypes);
                    }
                }

                catch (SyncTarget.SyncTargetException ste) {
                    // Both catch blocks mark the transaction as failed; the exception they throw
                    // is then caught by the outer catch below.
                    success = false;
                    logger.error(LOG_PREFIX + " Exception while trying to create user account");
                    logger.error(ste);
                    throw ste;
                } catch (Exception xe) {
                    success = false;
                    logger.error(LOG_PREFIX + " Exception while trying to create user account");
                    logger.error(xe);
                    throw new StatusException.NoAccess.Denied();
                }

            } else {
                logger.info(LOG_PREFIX + " According to the configuration, login not allowed");
                success = false;
                throw new StatusException.NoData();
            }
        } catch (Exception e) {
            // Catches failures from the lookup, creation and membership steps alike, so callers
            // see only the returned userId.
            success = false;
            logger.error(LOG_PREFIX + " Exception while trying to update user account");
            logger.error(e);
        } finally {
            // Rows collected by createUserFolder are applied only after a successful commit, one
            // at a time, in the order collected.
            if (success) {
                ctx.commitTrans();
                for (Iterator<Row> iter = updates.iterator(); iter.hasNext();) {
                    ctx.update(iter.next());
                }
            } else {
                ctx.failTrans();
            }
        }

        // Null means no user was found and none was created; a non-null value may still come from
        // a failed membership update.
        return userId;
    }

    /**
     * Answers an account lookup: when LDAP accepts the login and password, it returns the Connect
     * users with that login; otherwise it returns an empty users list, never an error.
     */
    private static class UserAccounts extends ActionHandler {

        public String getName() {
            return "user-accounts";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info(LOG_PREFIX + " LDAP Action: user-accounts");
            // Uses the shared configReader without reloading it, so startup or another handler
            // must have set it first.
            if (!configReader.isLDAPAuthEnabled()) {
                logger.info(LOG_PREFIX + " LDAP authentication is disabled.");
                executeOriginal(ctx, req, resp);
                return;
            }
            // Uses the shared authenticator as last built by startup or another handler.
            UserInfo userInfo = auth.authenticate(req.getString(Principal.LOGIN), req.getString(User.PASSWORD));
            if (userInfo.m_successfulLogin) {
                logger.info(LOG_PREFIX + " User '" + userInfo.m_login + "' credentials found in LDAP directory, looking up Connect account info.");
                Rows rs = LDAPDAL.getUsersByLogin(ctx, userInfo.m_login);
                resp.add("users", "user", rs);
            } else {
                logger.info(LOG_PREFIX + " User '" + userInfo.m_login + "' credentials not found in LDAP directory. Returning empty account list.");
                // An empty Rows set keeps the same users/user response shape as the success case.
                Rows rs = Rows.getRows(new ArrayList<Row>());
                resp.add("users", "user", rs);
            }
        }
    }

    /**
     * Adds the user to each configured initial group the user is not already in, creating missing
     * groups through getGroup. Group names are compared case-insensitively against both primary
     * groups and the user's current groups.
     */
    private static void processUserMembership(Context ctx, Principal principal, UserInfo userInfo, List<Row> updates, Set<String> updateTypes) throws Exception {
        Rows rows;
        Row row;
        String name;
        int len, end;
        Iterator<Row> i, j;

        Map<String, Row> primary_groups = new HashMap<String, Row>();
        List<String> user_groups = new ArrayList<String>();

        // Only names of the form {key} are mapped here: "{a}" qualifies, while "{}" (too short)
        // and "{a}b" (brace not last) do not. Other primary groups are found later by plain name
        // lookup.
        rows = LDAPDAL.getPrimaryGroupsByAccount(ctx);
        for (i = rows.iterator(); i.hasNext();) {
            row = i.next();
            if ((name = row.getString(Principal.NAME)) != null) {
                // names of the form {key} are localized; map every translation to the group
                if ((len = name.length()) > 2 && name.charAt(0) == '{' && (end = name.indexOf('}')) > 0 && end == len - 1) {
                    // Every language's translation of the key maps to the same row, so a
                    // configured group name matches in any language.
                    Iterator<String> languages = LocalizedMessages.getAllLanguages();
                    while (languages.hasNext()) {
                        String lang = languages.next();
                        Object o = LocalizedMessages.getMessage(lang, name.substring(1, end), false);
                        String xlat = (o instanceof String) ? (String) o : TextUtil.elementToString((Element) o);
                        // When no translation exists and the name contains the configured remap
                        // source, the name with that source replaced by the configured destination
                        // is used instead.
                        if (xlat == null && null != ConfigProperty.remapSource && name.indexOf(ConfigProperty.remapSource) >= 0) {
                            xlat = name.replaceAll(ConfigProperty.remapSource, ConfigProperty.remapDest);
                        }
                        if (xlat != null && xlat.length() > 0) {
                            // Keys are lowercased so the lookup in getGroup, which also
                            // lowercases, ignores case; empty translations are never added.
                            primary_groups.put(xlat.toLowerCase(), row);
                        }
                    }
                }
            }
        }

        // The user's current group names are lowercased for the membership check below.
        rows = LDAPDAL.getPrincipalGroups(ctx, principal.getId(Principal.ID));
        for (j = rows.iterator(); j.hasNext();) {
            row = j.next();
            user_groups.add(row.getString(Principal.NAME).toLowerCase());
        }

        Row group;
        String group_name;
        for (Iterator<String> groups = userInfo.m_initialGroups.iterator(); groups.hasNext();) {
            group_name = groups.next();

            // Existing memberships are skipped, so re-applying groups on each login adds no
            // duplicate rows.
            if (user_groups.contains(group_name.toLowerCase())) {
                logger.info("User already belongs to group [" + group_name + "]");
                continue;
            }

            // A null group means lookup and creation both failed; that group is skipped and the
            // remaining groups are still processed.
            if ((group = getGroup(ctx, primary_groups, group_name)) == null) {
                // this group couldn't be retrieved.. move on to the next
                continue;
            }

            // The group-member row is written inside the caller's transaction, and any folder rows
            // are queued in updates.
            updateGroupMembership(ctx, principal, group, updates, updateTypes);
            logger.info("Successfully updated membership for group [" + group_name + "]");
        }
    }

    /**
     * Inserts the group-member row, then lets PrincipalManager.createUserFolder queue folder rows
     * for this group and user in updates and updateTypes.
     */
    private static void updateGroupMembership(Context ctx, Principal principal, Row group, List<Row> updates, Set<String> updateTypes) throws StatusException, Exception {
        // need to add principal to this group

        GroupMember gm = new GroupMember();
        gm.set(GroupMember.PRINCIPAL_ID, principal.getId(Principal.ID));
        gm.set(GroupMember.GROUP_ID, group.getId(Principal.ID));
        ctx.update(gm);
        logger.info("group type [" + group.getString(Principal.TYPE) + "]");
        // The principal is fetched again by the id just written so createUserFolder gets a full
        // principal row rather than the bare Principal.
        PrincipalManager.createUserFolder(ctx, group, ctx.fetch(new Principal(gm.getId(GroupMember.PRINCIPAL_ID))), updates, updateTypes);
    }

    /**
     * Finds a group by case-insensitive primary-group name, then by exact name, and creates an
     * ordinary group when none exists. It returns null on any other failure.
     */
    private static Row getGroup(Context ctx, Map<String, Row> primary_groups, String groupName) {
        Row group = null;
        try {
            // Primary groups are matched only through the translated names built in
            // processUserMembership.
            Row primary_group = primary_groups.get(groupName.toLowerCase());
            if (primary_group != null) {
                logger.info("found primary group [" + primary_group.getString(Principal.ID) + "]");
                // if group is a primary group..
                return primary_group;
            }
            // otherwise user_group is ordinary..
            group = LDAPDAL.getGroupByName(ctx, groupName);
            // getGroupByName throws NoData for an unknown name, which leads to creating the group
            // below.
            logger.info("found ordinary group [" + group.getString(Principal.ID) + "]");
        } catch (StatusException.NoData e) {
            // The new group has children enabled and group type, is created under the fixed
            // account Id, and is read back by name to get its row.
            try {
                logger.info(LOG_PREFIX + " Creating new user group.");
                Map<String, String[]> params = new HashMap<String, String[]>();
                params.put(Principal.HAS_CHILDREN, new String[]{"true"});
                params.put(Principal.TYPE, new String[]{Principal.TYPE_GROUP});
                params.put(Principal.NAME, new String[]{groupName});

                // A separate request and response are built so the new group's fields do not mix
                // with the caller's user request.
                ActionRequest req1 = new ActionRequest(params, ctx);
                ActionResponse resp1 = new ActionResponse();
                PrincipalManager.updatePrincipal(ctx, req1, resp1, ENTERPRISE_ACCOUNT_ID);
                group = LDAPDAL.getGroupByName(ctx, groupName);
            } catch (Exception ex) {
                logger.error("Exception thrown", ex);
            }
        } catch (Exception e) {
            // Other lookup failures are logged and give null, so the caller skips the group.
            logger.error("Exception thrown", e);
        }
        return group;
    }

    /**
     * Returns normally only for external-auth state 2; a missing info object or any other state
     * gives NoLogin.
     */
    private static final void checkExternalAuth(Context ctx) throws Exception {
        ExternalAuthenticationInfo authInfo = ctx.getExtAuthInfo();
        // state 2: external authentication accepted
        if (null == authInfo || authInfo.getState() != 2) {
            throw new StatusException.NoAccess.NoLogin();
        } else {
            return;
        }
    }

    /**
     * Requires accepted external authentication, logs in the user mapped to the external method
     * and user name, then marks the exchange as completed.
     */
    private static final void useExternalAuth(Context ctx) throws Exception {
        logger.info(LOG_PREFIX + " Using external authentication");
        checkExternalAuth(ctx);
        ExternalAuthenticationInfo authInfo = ctx.getExtAuthInfo();
        // Uses the same authInfo object that checkExternalAuth has just accepted.
        Id userID = LDAPDAL.getUserByExtLogin(ctx, authInfo.getMethod(), authInfo.getUser());
        PrincipalManager.loginUser(ctx, userID);
        // state 3: external authentication completed
        authInfo.setState(3);
    }

}
