package com.lanvadex.breeze.sync.drivers.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the flat "directory-service-" settings (PPS_CONFIG section "main") into LDAPSettings.
 * User field mappings are "directory-service-mapping-user-FIELD" (FIELD being a principal field
 * such as login, first-name, last-name, email or a custom field id); branches are numbered
 * entries "directory-service-mapping-user-branch-dnN", "-filterN" and "-subtree-searchN" (the
 * same for groups), matched by their suffix N.
 */
public class LDAPSettingsMap {
    private static final String PREFIX = "directory-service-";
    private static final String URL = PREFIX + "url";
    private static final String USERNAME = PREFIX + "username";
    private static final String PASSWORD = PREFIX + "password";
    private static final String AUTH_TYPE = PREFIX + "auth-type";
    private static final String QUERY_TIMEOUT = PREFIX + "query-timeout";
    private static final String QUERY_PAGE_SIZE = PREFIX + "query-page-size";
    private static final String USER_MAPPING = PREFIX + "mapping-user-";
    private static final String INFO_MAPPING = PREFIX + "mapping-info-";
    private static final String GROUP_NAME = PREFIX + "mapping-group-name";
    private static final String GROUP_MEMBERSHIP = PREFIX + "mapping-group-membership";
    private static final String USER_BRANCH = USER_MAPPING + "branch-";
    private static final String GROUP_BRANCH = PREFIX + "mapping-group-branch-";
    private static final String BRANCH_DN = "dn";
    private static final String BRANCH_FILTER = "filter";
    private static final String BRANCH_SUBTREE = "subtree-search";

    /**
     * Keys and values are cast to String, so every key must be a String and every value a String
     * or null.
     */
    private Map settings;

    public LDAPSettingsMap(Map settings) {
        this.settings = settings;
    }

    public LDAPSettings getLDAPSettings() {
        LDAPSettings s = new LDAPSettings();
        s.setUrl(get(URL));
        s.setAdminUsername(get(USERNAME));
        s.setAdminPassword(get(PASSWORD));
        s.setAuthType(get(AUTH_TYPE));
        s.setQueryTimeout(getInt(QUERY_TIMEOUT));
        s.setQueryPageSize(getInt(QUERY_PAGE_SIZE));

        Map<String, String> syncMappings = new HashMap<String, String>();
        Map<String, String> infoMappings = new HashMap<String, String>();
        for (Iterator i = settings.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            // Branch entries share the mapping-user- prefix and are skipped so they do not become
            // field mappings. For example, "directory-service-mapping-user-email" is stored under
            // "email".
            if (key.startsWith(USER_MAPPING) && !key.startsWith(USER_BRANCH)) {
                syncMappings.put(key.substring(USER_MAPPING.length()), get(key));
            } else if (key.startsWith(INFO_MAPPING)) {
                infoMappings.put(key.substring(INFO_MAPPING.length()), get(key));
            }
        }
        s.setUserSyncMappings(syncMappings);
        s.setUserInfoMappings(infoMappings);
        // These three are read from the same map, so a missing one is null.
        s.setUserLoginMapping(syncMappings.get("login"));
        s.setUserFirstnameMapping(syncMappings.get("first-name"));
        s.setUserLastnameMapping(syncMappings.get("last-name"));
        s.setGroupNameMapping(get(GROUP_NAME));
        s.setGroupMembershipMapping(get(GROUP_MEMBERSHIP));
        s.setUserBranches(getBranches(USER_BRANCH));
        s.setGroupBranches(getBranches(GROUP_BRANCH));
        return s;
    }

    /**
     * One branch for each "...branch-dnN" entry, in the order of N.
     */
    private List<LDAPSettings.LDAPBranchSettings> getBranches(String prefix) {
        // The TreeMap orders branches by suffix as text, not as a number. For example, suffixes
        // "1", "10" and "2" come out in that order.
        TreeMap<String, LDAPSettings.LDAPBranchSettings> branches = new TreeMap<String, LDAPSettings.LDAPBranchSettings>();
        for (Iterator i = settings.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            // Only dn entries create a branch. A filter or subtree-search entry without a matching
            // dn is ignored.
            if (key.startsWith(prefix + BRANCH_DN)) {
                // An entry "...branch-dn" with no number gives the suffix "", which pairs it with
                // "...branch-filter" and "...branch-subtree-search".
                String suffix = key.substring((prefix + BRANCH_DN).length());
                LDAPSettings.LDAPBranchSettings b = new LDAPSettings.LDAPBranchSettings();
                b.setDn(get(key));
                b.setFilter(get(prefix + BRANCH_FILTER + suffix));
                // Boolean.valueOf is true only for "true" in any case, so a missing or other value
                // means a non-recursive search.
                b.setSearchRecursive(Boolean.valueOf(get(prefix + BRANCH_SUBTREE + suffix)));
                branches.put(suffix, b);
            }
        }
        return new ArrayList<LDAPSettings.LDAPBranchSettings>(branches.values());
    }

    private String get(String key) {
        return (String) settings.get(key);
    }

    private int getInt(String key) {
        String value = get(key);
        // An unset or blank value gives 0. Any other text that is not an integer throws
        // NumberFormatException.
        return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
    }
}
