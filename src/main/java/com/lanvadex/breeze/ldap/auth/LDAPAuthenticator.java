package com.lanvadex.breeze.ldap.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 *  Implements LDAP authentication. Server settings come from an LDAPConfigReader,
 *  whose server list holds LDAPServerInfo objects - each object corresponding to
 *  one LDAP server connection.
 *  authenticate() tries the servers in list order until one of them
 *  authenticates the user successfully.
 */
public class LDAPAuthenticator implements Authenticator {
    private static final Logger logger = LogManager.getLogger(LDAPAuthenticator.class);
    private static final String LOG_PREFIX = "LDAPAuthenticator: ";
    public LDAPConfigReader settings;

    /*********************************************************************************
     * Authenticates a user against the configured LDAP servers, trying each
     * server in turn until one succeeds.
     *
     * @param login	 The login so that we can perform a search to
     *					 get user first name, last name and email entries.
     *
     * @param password	Password that is provided by user at login time.
     *					  A blank password always fails.
     *
     * @return        Object containing the necessary information for this user
     */
    public UserInfo authenticate(String login, String password) {
        UserInfo userInfo = null;
        if (password == null || password.length() == 0) {
            logger.info(LOG_PREFIX + " Empty password; Do not want. Fail.");
        } else {
            List<LDAPConfigReader.LDAPServerInfo> serverList = this.settings.getServerList();
            Iterator<LDAPConfigReader.LDAPServerInfo> svItr = serverList.iterator();
            while (svItr.hasNext()) {
                LDAPConfigReader.LDAPServerInfo ldp = svItr.next();
                logger.info(LOG_PREFIX + " Attempting authentication on LDAP server " + ldp.m_descName);
                userInfo = this.isValidCredential(login, password, ldp);
                if (userInfo != null && userInfo.m_successfulLogin) {
                    break;
                }
            }
        }
        if (userInfo == null) {
            userInfo = this.failedAuth(login);
        }
        return userInfo;
    }

    /**
     * Builds the unsuccessful result for the given login, carrying whether
     * fall-back authentication is enabled.
     *
     * @return  a new UserInfo instance
     */
    private UserInfo failedAuth(String login) {
        // The login is passed as both the email and login fields, and the fallback flag is copied
        // so callers can decide whether to try another method.
        return new UserInfo("", "", login, login, null, null, true, "", false, this.settings.isFallbackEnabled(), false, null, false);
    }

    /*
     * LDAP Authentication logic.  Each step is commented.
     */
    private UserInfo isValidCredential(String login, String pwd, LDAPConfigReader.LDAPServerInfo ldp) {
        // Set up environment and create the initial context
        Hashtable<String, String> env = LDAPUtil.setupEnvironment(ldp);
        DirContext ctx = null;
        String fullUserDN = null;
        Map<String, String> user_attrs = new HashMap<String, String>();

        Map<String, String> userSyncMappings = this.settings.getUserSyncMappings();
        Iterator<String> iter = userSyncMappings.keySet().iterator();

        // Core fields are left out here because their attributes are added separately from the
        // server's first name, last name and email mappings.
        while (iter.hasNext()) {
            String key = iter.next();

            if (!LDAPUtil.coreFields.contains(key)) {
                user_attrs.put(key, userSyncMappings.get(key));
            }
        }

        try {
            try {
                ctx = new InitialDirContext(env);

                // Step 1:  Make sure at least one entry with value of 'login' exists
                // Initial context OK.  search in subtree context under base DN for anything with
                // attribute <bzLoginAttr> that matches what we have (the login param)
                String searchFilter = ldp.m_bzLoginAttr + "=" + LDAPUtil.escapeQuery(login);
                SearchControls searchControl = new SearchControls();
                // Setup the search controls
                searchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // We create a list of the attributes we are interested in
                ArrayList<String> searchAttributes = new ArrayList<String>(user_attrs.values());

                // The email attribute may be null when no email mapping is configured.
                Collections.addAll(searchAttributes, ldp.m_fnameAttr, ldp.m_lnameAttr, ldp.m_emailAttr);

                searchControl.setReturningAttributes(searchAttributes.toArray(new String[searchAttributes.size()]));
                // Restrict search to 1 (first) entry
                searchControl.setCountLimit(1);

                // Step 2: Get the DN with the login
                fullUserDN = LDAPUtil.getAllowedLogin(ctx, searchFilter, ldp, searchControl, user_attrs);

                if (fullUserDN == null) {
                    // If fullUserDN is null, then LDAP authentication was not successful for this login
                    return null;
                }

            } catch (Exception e) {
                logger.error("Exception thrown", e);
                return null;
            }
        } finally {
            LDAPUtil.closeContext(ctx);
        }

        // Step 3: Now create the credential based on what we got back
        env.put(Context.SECURITY_PRINCIPAL, fullUserDN);
        env.put(Context.SECURITY_CREDENTIALS, pwd);

        String authMthd = env.get(Context.SECURITY_AUTHENTICATION);
        if ("none".equals(authMthd)) {
            // Now that we have the DN and we're going to perform an actual auth,
            // the authentication method must not be 'none'.
            env.remove(Context.SECURITY_AUTHENTICATION);
        }

        UserInfo userInfo = null;
        try {
            // try to get an initial context using this DN and password
            ctx = new InitialDirContext(env);
            // Authentication Successful
            logger.info(LOG_PREFIX + " AUTH SUCCESS: last, first / email = " + user_attrs.get("last") + ", " + user_attrs.get("first") + " / " + user_attrs.get("email"));

            // The name and email come from the attribute map that getAllowedLogin filled during
            // the search.
            userInfo = new UserInfo(user_attrs.get("first"),
                    user_attrs.get("last"),
                    user_attrs.get("email"),
                    login,
                    user_attrs,
                    ldp.m_initialGroups,
                    ldp.m_blnEnroleOnce,
                    ldp.m_userType,
                    true,
                    this.settings.isFallbackEnabled(),
                    false, null,
                    ldp.m_createAccount);
            return userInfo;
        } catch (Exception e) {
            logger.error("Exception thrown", e);
            return null;
        } finally {
            LDAPUtil.closeContext(ctx);
        }
    }

    public LDAPAuthenticator(LDAPConfigReader settings) throws ConfigurationException {
        this.settings = settings;
    }

    public static class AuthenticationException extends Exception {
        public AuthenticationException(String msg) {
            super(msg);
        }

        public AuthenticationException(Throwable t) {
            super(t);
        }
    }

}
