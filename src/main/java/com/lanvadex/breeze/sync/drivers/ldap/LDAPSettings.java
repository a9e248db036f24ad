/*
 * Holds, as a plain mutable bean, the connection, query, attribute-mapping and branch settings
 * from which LDAPManagerFactory builds an LDAP manager. Values are set one at a time through
 * setters and read back unchanged. Maps and lists are stored as given, so changes the caller makes
 * later show through. Free-form directory settings sit in an untyped map that is read by key.
 * toString renders the settings for logging, replacing the admin password and password-like sync
 * mapping values with placeholders.
 */
package com.lanvadex.breeze.sync.drivers.ldap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines a range of settings that will be used to configure
 * a 300LDAP Client Manager.
 */
public class LDAPSettings {

    private static final Logger logger = LogManager.getLogger(LDAPSettings.class);

    /**
     * The factory uses this as the LDAP manager's URL and when building the authentication model.
     */
    private String url;
    private String adminUsername;
    private String adminPassword;
    /**
     * The factory applies this to every branch as its connection timeout.
     */
    private int queryTimeout;
    private int queryPageSize;
    private String authType;
    /**
     * Attribute for the user's login; the factory also maps the user's name and email keys to it.
     */
    private String userLoginMapping;
    private String userFirstnameMapping;
    private String userLastnameMapping;
    private String groupNameMapping;
    private String groupMembershipMapping;
    /**
     * Sync and info maps go into the same user entry config, where info entries overwrite sync
     * entries that have the same key.
     */
    private Map<String,String> syncMappings;
    private Map<String,String> infoMappings;
    private List<LDAPBranchSettings> userBranches;
    private List<LDAPBranchSettings> groupBranches;
    /**
     * Untyped map whose values getDirectorySetting reads back as strings.
     */
    private Map directorySettings;
    

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }
    
    // query-page-size
    public int getQueryPageSize() {
        return queryPageSize;
    }
    
    public void setQueryPageSize(int queryPageSize) {
        this.queryPageSize = queryPageSize;
    }
    

    /**
     * Stores the caller's map itself, so later edits by the caller are seen by the factory and by
     * toString.
     */
    public void setUserSyncMappings(Map<String,String> syncMappings) {
        this.syncMappings = syncMappings;
    }

    public Map<String, String> getUserSyncMappings() {
        return this.syncMappings;
    }
    
    public void setUserInfoMappings(Map<String, String> infoMappings) {
        this.infoMappings = infoMappings;
    }
    
    
    public Map<String, String> getUserInfoMappings() {
        return this.infoMappings;
    }
    

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthType() {
        return this.authType;
    }

    public void setUserLoginMapping(String userLoginMapping) {
        this.userLoginMapping = userLoginMapping;
    }

    public String getUserLoginMapping() {
        return userLoginMapping;
    }

    public void setUserFirstnameMapping(String userFirstnameMapping) {
        this.userFirstnameMapping = userFirstnameMapping;
    }

    public String getUserFirstnameMapping() {
        return userFirstnameMapping;
    }

    public void setUserLastnameMapping(String userLastnameMapping) {
        this.userLastnameMapping = userLastnameMapping;
    }

    public String getUserLastnameMapping() {
        return userLastnameMapping;
    }
    
    
    public void setGroupNameMapping(String groupNameMapping) {
        this.groupNameMapping = groupNameMapping;
    }

    public String getGroupNameMapping() {
        return groupNameMapping;
    }

    public void setGroupMembershipMapping(String groupMembershipMapping) {
        this.groupMembershipMapping = groupMembershipMapping;
    }

    public String getGroupMembershipMapping() {
        return groupMembershipMapping;
    }
    
    /**
     * Returns null when no map was set or the key is absent; a value that is not a String makes
     * the cast throw ClassCastException.
     */
    public String getDirectorySetting(String key) {
        if(directorySettings != null)
            return (String)directorySettings.get(key);
        return null;
    }
    
    public void setDirectorySettings(Map settings){
        directorySettings = settings;
    }
    

    public void setUserBranches(List<LDAPBranchSettings> userBranches) {
        this.userBranches = userBranches;
    }

    public List<LDAPBranchSettings> getUserBranches() {
        return userBranches;
    }

    public void setGroupBranches(List<LDAPBranchSettings> groupBranches) {
        this.groupBranches = groupBranches;
    }

    public List<LDAPBranchSettings> getGroupBranches() {
        return groupBranches;
    }
    
    
    
    public String toString() {

        StringBuilder b = new StringBuilder();
        // The admin password itself is never appended, only a fixed "(hidden)" marker.
        b.append(this.getClass().getName()).append(":")
        .append("\n AdminUsername: ").append(this.getAdminUsername())
        .append("\n AdminPassword: (hidden)").append("\n AuthType: ")
        .append(this.getAuthType());

        List<LDAPBranchSettings> br = this.getGroupBranches();
        // A missing branch list is printed as null rather than skipped; otherwise each branch is
        // numbered from 0 and printed through its own toString.
        if (br == null) {
            b.append("\n Group Branches: null");
        }
        else {
            for (int i = 0; i < br.size(); i++) {
                LDAPBranchSettings bs = br.get(i);
                b.append("\n Group Branch ").append(i).append(": ").append(bs.toString());
            }
        }

        b.append("\n GroupMembershipMapping: ").append(this.getGroupMembershipMapping())
        .append("\n GroupNameMapping: ")
        .append(this.getGroupNameMapping())
        .append("\n QueryTimeout: ")
        .append(this.getQueryTimeout())
        .append("\n Query Page Size: ")
        .append(this.getQueryPageSize())
        .append("\n Url: ")
        .append(this.getUrl());

        br = this.getUserBranches();
        if (br == null) {
            b.append("\n User Branches: null");
        }
        else {
            for (int i = 0; i < br.size(); i++) {
                LDAPBranchSettings bs = br.get(i);
                b.append("\n User Branch ").append(i).append(": ").append(bs.toString());
            }
        }

        b.append("\n UserFirstnameMapping: ")
        .append(this.getUserFirstnameMapping())
        .append("\n UserLastnameMapping: ")
        .append(this.getUserLastnameMapping())
        .append("\n UserLoginMapping: ")
        .append(this.getUserLoginMapping())
        .append("\n UserInfoMappings: ")
        .append(this.getUserInfoMappings());
        

        // A fresh map is built on each call, so masking never alters the stored sync mappings.
        Map passwordHiddenSettings = new HashMap();

        String nextKey;
        // hide password values
        for (Iterator syncSettingsIter = this.getUserSyncMappings().keySet().iterator(); syncSettingsIter.hasNext();) {
            nextKey=(String)syncSettingsIter.next();
            // A value is masked only when its key starts with "x-tel-" and also contains
            // "password", both case-sensitive; for example x-tel-admin-password prints {hidden},
            // while x-tel-host prints its real value.
            if (nextKey.startsWith("x-tel-")) {
                if (nextKey.indexOf("password") != -1) {
                    passwordHiddenSettings.put(nextKey, "{hidden}");
                    // The continue skips the put below, which would otherwise overwrite the
                    // placeholder with the real value.
                    continue;
                }
            }
            passwordHiddenSettings.put(nextKey, this.getUserSyncMappings().get(nextKey));
        }
        b.append("\n UserSyncMappings: ").append(passwordHiddenSettings);
        
                
        // Directory settings are appended in the map's own string form.
        b.append("\n DirectoryMappings: ").append(directorySettings);

        return b.toString();
    }

    /**
     * A simple data class representing a user
     * or group branch.
     */
    public static class LDAPBranchSettings {

        /**
         * Handed to the branch manager's setDN by the factory.
         */
        private String dn;
        /**
         * When this is null or empty, the factory uses a default Filter instead of parsing it.
         */
        private String filter;
        /**
         * Stays false until set.
         */
        private boolean isSearchRecursive;

        public void setDn(String dn) {
            this.dn = dn;
        }

        public String getDn() {
            return dn;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public String getFilter() {
            return filter;
        }

        public void setSearchRecursive(boolean isSearchRecursive) {
            this.isSearchRecursive = isSearchRecursive;
        }

        public boolean isSearchRecursive() {
            return isSearchRecursive;
        }

        /**
         * Multi-line form, nested into the parent settings' toString output.
         */
        public String toString() {

            StringBuilder b = new StringBuilder();
            b.append(this.getClass().getName()).append(":").append("\n DN: ")
            .append(this.getDn()).append("\n Filter: ").append(
                    this.getFilter()).append("\n isSearchRecursive: ").append(
                            this.isSearchRecursive);

            return b.toString();
        }
    }
}
