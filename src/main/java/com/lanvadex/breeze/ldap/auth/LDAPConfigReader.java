/*
 * Builds LDAP authentication settings from the stored configuration. It reads the "main" section
 * into an LDAPSettingsMap, then reads the "directory" section into the same settings object,
 * decrypting any non-empty directory-service-password value on the way. Depending on
 * "authentication-enabled" and the test flag, the result has one of three forms: a reader with no
 * server list, a reader whose single server holds only connection fields, or a reader whose single
 * fully mapped LDAPServerInfo also carries user branches. The enabled and fallback flags are
 * static, so every reader reports the values set by the most recent call. Every failure surfaces
 * as LdapServerConfigException.
 */
package com.lanvadex.breeze.ldap.auth;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.sync.drivers.ldap.LDAPSettings;
import com.lanvadex.breeze.sync.drivers.ldap.LDAPSettingsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPConfigReader {
    private static final Logger logger = LogManager.getLogger(LDAPConfigReader.class);
    private static final String LOG_PREFIX = "LDAPConfigReader: ";
    /**
     * Stays null when LDAP authentication is disabled and no connectivity test was asked for.
     */
    private List<LDAPServerInfo> m_svrList;
    /**
     * Set only on the full read path; it stays null after a connectivity test or when
     * authentication is disabled.
     */
    private Map<String, String> userSyncMappings = null;
    /**
     * Static and written only on the full read path. A connectivity test or a disabled read leaves
     * the value from the previous full read, or false if none has happened.
     */
    private static boolean m_doFallback;
    /**
     * Static and rewritten on each read that gets past the directory fetch.
     */
    private static boolean m_enabled;

    public Map<String, String> getUserSyncMappings() {
        return this.userSyncMappings;
    }

    /**
     * Empty constructor; instances are created by getConfigSettings(),
     * which populates the LDAP server settings into an LDAPServerInfo object
     * and adds it to m_svrList.
     */
    private LDAPConfigReader() {
    }


    public boolean isFallbackEnabled() {
        return m_doFallback;
    }

    public boolean isLDAPAuthEnabled() {
        return m_enabled;
    }

    /******************************************************************
     * Converts an input Rows to a String:String map
     *
     * @param rows  The input rows
     * @return A String:String map, where key is the name and
     * value is the value of each row
     */
    public static Map<String, String> settingRowsToMap(Rows rows) throws Exception {
        // The map is presized to the row count. When a name appears twice, the later row's value
        // overwrites the earlier one.
        Map<String, String> m = new HashMap<String, String>(rows.rowCount());
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
            Row r = iter.next();

            if (r.getString("name").equals("directory-service-password")) {
                // Only non-empty passwords are decrypted, using the row's own init vector. The
                // plaintext is written back into the row, so the map below receives the decrypted
                // value.
                if (r.getString("value") != null && r.getString("value").length() > 0) {
                    String initVector = r.getString(Config.INIT_VECTOR);
                    r.set("value",
                            CryptoUtil.decryptAESString(r.getString("value"),
                                    initVector));
                }
            }

            m.put(r.getString("name"), r.getString("value"));
        }
        return m;
    }

    /**
     * Reads the settings from the configuration and returns them to LDAP
     * authenticator.  If LDAP authentication is not enabled, the returned
     * reader has no server list.
     *
     * @param ctx application context.
     */
    public static LDAPConfigReader getConfigSettings(Context ctx) throws LdapServerConfigException, Exception {
        // Delegates with test_connectivity false, which performs the full read.
        return getConfigSettings(ctx, false);
    }

    /**
     * Reads the settings from the configuration and returns them to LDAP
     * authenticator.
     *
     * @param ctx                application context.
     * @param test_connectivity  When true, only information needed for testing LDAP connectivity is read in, with all other values default.
     * @return the LDAPConfigReader with the configuration values
     * @throws LdapServerConfigException if the configuration has issues
     */
    public static LDAPConfigReader getConfigSettings(Context ctx, boolean test_connectivity) throws LdapServerConfigException, Exception {
        // Created up front so that the disabled path can return it with no server list.
        LDAPConfigReader configReader = new LDAPConfigReader();
        try {
            Config cfg = new Config();
            cfg.set("section", "main");
            Rows rows = ctx.fetchRows(cfg);
            LDAPSettingsMap map = new LDAPSettingsMap(settingRowsToMap(rows));

            LDAPSettings ldapSettings = map.getLDAPSettings();

            //now get the others

            cfg.set("section", "directory");
            // The same Config template, now set to the "directory" section, is fetched again and
            // merged as directory settings.
            rows = ctx.fetchRows(cfg);
            ldapSettings.setDirectorySettings(settingRowsToMap(rows));

            String settings_value = ldapSettings.getDirectorySetting("authentication-enabled");

            // Only the exact string "true" enables authentication; for example, "TRUE" or a
            // missing value leaves it disabled.
            if (settings_value != null && settings_value.equals("true")) {
                LDAPConfigReader.m_enabled = true;
            } else {
                LDAPConfigReader.m_enabled = false;
            }

            // A connectivity test goes on even when authentication is disabled.
            if (LDAPConfigReader.m_enabled || test_connectivity) {
                logger.info(LOG_PREFIX + " LDAP authentication is enabled with following settings:");
                logger.info(LOG_PREFIX + " " + ldapSettings.toString());
            } else {
                // If not enabled and we are not testing, then just return.
                // LDAP is not enabled, so nothing to return.
                return configReader;
            }

            configReader.m_svrList = new LinkedList<LDAPServerInfo>();
            LDAPServerInfo svr = new LDAPServerInfo();
            // There is only ever one server, and it is always named "default".
            svr.m_descName = "default";

            settings_value = ldapSettings.getAuthType();
            if (settings_value == null || settings_value.length() == 0) {
                throw new LdapServerConfigException("LDAP agent authentication type was not specified");
            }
            svr.m_agentAuthType = settings_value;
            // Anonymous binding is chosen case-insensitively, so "none" and "NONE" both turn it
            // on.
            svr.m_doAnonymousBinding = "none".equalsIgnoreCase(svr.m_agentAuthType);

            // Default agentname, agentpassword will be null if not provided
            settings_value = ldapSettings.getAdminUsername();
            // Empty strings are left null here, so they count as missing in the check below.
            if (settings_value != null && settings_value.length() > 0) {
                svr.m_agentName = settings_value;
            }

            settings_value = ldapSettings.getAdminPassword();
            if (settings_value != null && settings_value.length() > 0) {
                svr.m_agentPassword = settings_value;
            }

            // Example: an auth type of "simple" with a username but no password throws this
            // exception.
            if (!svr.m_doAnonymousBinding && (svr.m_agentName == null || svr.m_agentPassword == null)) {
                throw new LdapServerConfigException("You need to have '<agent-login>' and '<agent-password>' " +
                        "element since you disabled anonymous binding");
            }
            settings_value = ldapSettings.getUrl();
            if (settings_value == null || settings_value.length() == 0) {
                throw new LdapServerConfigException("LDAP URL was not specified");
            }
            svr.m_ldapURL = settings_value;

            // In test mode the server carries only the auth type, agent credentials and URL.
            // Mappings, groups and branches keep their defaults, and the fallback flag is left
            // unchanged.
            if (test_connectivity) {
                configReader.m_svrList.add(svr);
                return configReader;
            }

            settings_value = ldapSettings.getDirectorySetting("fallback-enabled");
            if (settings_value != null && settings_value.equals("true")) {
                LDAPConfigReader.m_doFallback = true;
            } else {
                LDAPConfigReader.m_doFallback = false;
            }

            settings_value = ldapSettings.getDirectorySetting("create-user-account");
            // Account creation defaults to on; only the exact value "false" turns it off.
            if (settings_value != null && settings_value.equals("false")) {
                svr.m_createAccount = false;
            } else {
                svr.m_createAccount = true;
            }

            settings_value = ldapSettings.getDirectorySetting("user-account-type");
            // Only "external" selects the external user type; any other value, including a missing
            // one, gives a regular user.
            if (settings_value != null && settings_value.equals("external")) {
                svr.m_userType = Principal.TYPE_EXTERNAL_USER;
            } else {
                svr.m_userType = Principal.TYPE_USER;
            }

            settings_value = ldapSettings.getUserLoginMapping();
            // The login, first-name and last-name mappings are required, and each missing one
            // throws with its own message.
            if (settings_value == null || settings_value.length() == 0) {
                throw new LdapServerConfigException("login-attribute was not specified");
            }
            svr.m_bzLoginAttr = settings_value;

            settings_value = ldapSettings.getUserFirstnameMapping();
            if (settings_value == null || settings_value.length() == 0) {
                throw new LdapServerConfigException("firstname-attribute was not specified");
            }
            svr.m_fnameAttr = settings_value;

            settings_value = ldapSettings.getUserLastnameMapping();
            if (settings_value == null || settings_value.length() == 0) {
                throw new LdapServerConfigException("lastname-attribute was not specified");
            }
            svr.m_lnameAttr = settings_value;

            configReader.userSyncMappings = ldapSettings.getUserSyncMappings();

            settings_value = ldapSettings.getUserSyncMappings().get("email");
            // Email is optional: a blank or absent mapping stores null instead of failing.
            if (settings_value == null || settings_value.length() == 0) {
                svr.m_emailAttr = null;
                logger.info(LOG_PREFIX + " Email attribute is blank, assigning null value to the Ldap-email-attr mapping");
            } else {
                svr.m_emailAttr = settings_value;
            }

            settings_value = ldapSettings.getDirectorySetting("user-groups-on-first-login-only");
            if (settings_value != null && settings_value.equals("true")) {
                svr.m_blnEnroleOnce = true;
            } else {
                svr.m_blnEnroleOnce = false;
            }

            settings_value = ldapSettings.getDirectorySetting("user-groups-enrollment");
            if (settings_value == null || settings_value.length() == 0) {
                svr.m_initialGroups = null;
            } else {
                // Groups are split on commas and trimmed, and StringTokenizer skips empty tokens;
                // for example, "a, ,b" yields [a, b].
                StringTokenizer tokens = new StringTokenizer(settings_value, ",");
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    svr.m_initialGroups.add(token.trim());
                }

            }
            logger.info(LOG_PREFIX + "  Initial groups " + svr.m_initialGroups);

            List<LDAPSettings.LDAPBranchSettings> br = ldapSettings.getUserBranches();
            // Only a null branch list fails; an empty list passes and leaves the server with no
            // user bases.
            if (br == null) {
                throw new LdapServerConfigException("user-base-dn was not specified");
            }

            // Each branch contributes its single filter under its DN. A DN that repeats has its
            // filters appended to the existing list by addUserBase.
            for (int i = 0; i < br.size(); i++) {
                LDAPSettings.LDAPBranchSettings bs = br.get(i);
                List<String> filterList = new ArrayList<String>();
                filterList.add(bs.getFilter());
                svr.addUserBase(bs.getDn(), filterList);
            }


            //add single server
            configReader.m_svrList.add(svr);
            return configReader;

        } catch (Exception e) {
            // Every exception, including the configuration errors thrown above, is logged with its
            // stack trace here and rethrown carrying only the message.
            logger.error(e.getMessage(), e);
            throw new LdapServerConfigException(e.getMessage());
        }
    }

    /**
     * Getter for the server list
     *
     * @return The List of LDAP servers
     */
    public List<LDAPServerInfo> getServerList() {
        // Returns null when the reader was built with authentication disabled and no test
        // requested.
        return m_svrList;
    }

    /**
     * Holds one server's connection, binding and attribute-mapping settings as public fields,
     * which getConfigSettings fills in directly.
     */
    protected static class LDAPServerInfo {
        public String m_agentName;
        public String m_agentPassword;
        public String m_agentAuthType;
        public String m_descName;
        public String m_ldapURL;
        // For instance, sAMAccountNAme or mail, uid...
        public String m_bzLoginAttr;
        public String m_emailAttr;
        public String m_fnameAttr;
        public String m_lnameAttr;
        public boolean m_doAnonymousBinding;
        public String m_userType;
        public boolean m_createAccount = true;
        /**
         * Starts empty and receives trimmed group names from "user-groups-enrollment".
         */
        public List<String> m_initialGroups = new LinkedList<String>();
        // user base DN ==> search filters
        public Map<String, List<String>> m_userBase;

        public boolean m_blnEnroleOnce;

        public LDAPServerInfo() {
        }

        /**
         * The map is created on first use. The first list given for a DN is stored as the same
         * object, and later filters are appended into it; for example, adding [f1] and then [f2]
         * under the same DN leaves [f1, f2].
         */
        public void addUserBase(String userBaseDN, List<String> searchFilters) {
            if (m_userBase == null) m_userBase = new HashMap<String, List<String>>();
            if (m_userBase.get(userBaseDN) == null) {
                m_userBase.put(userBaseDN, searchFilters);
            } else {
                List<String> filters = m_userBase.get(userBaseDN);
                filters.addAll(searchFilters);
            }
        }

        // For debugging
        public final String toString() {
            // Only the descriptive name and the URL are printed, so agent credentials never appear
            // in the output.
            StringBuilder sb = new StringBuilder();
            sb.append("server: ").append(m_descName).append("url: ").
                    append(m_ldapURL).append("\n");
            return sb.toString();
        }

    }


    /**
     * Signals some error in the LDAP server configuration
     */
    public static class LdapServerConfigException extends Exception {
        public LdapServerConfigException(String msg) {
            super(msg);
        }

        /**
         * Keeps the underlying cause along with the message; the wrap in getConfigSettings uses
         * only the message form.
         */
        public LdapServerConfigException(String msg, Throwable t) {
            super(msg, t);
        }
    }

}
