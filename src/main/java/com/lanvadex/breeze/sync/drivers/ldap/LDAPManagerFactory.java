/*
 * Builds a configured LDAPManager from an LDAPSettings object in one static call. It sets the URL,
 * the auth type and a masked authentication model. It then fills one entry config for users and
 * one for groups from the attribute mappings, and adds one branch manager per configured user or
 * group branch. populateBranchManager gives each branch its DN, parsed filter, recursion flag and
 * the shared query timeout, and getAuthType turns the auth type string into an AuthType. A filter
 * that fails to parse aborts the whole build with FilterParserException.
 */
package com.lanvadex.breeze.sync.drivers.ldap;

import com.lanvadex.ldap.client.authentication.AuthenticationModel;
import com.lanvadex.ldap.client.authentication.AuthenticationModelFactory;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.manager.LDAPBranchManager;
import com.lanvadex.ldap.client.manager.LDAPGroupBranchManager;
import com.lanvadex.ldap.client.manager.LDAPManager;
import com.lanvadex.ldap.client.manager.LDAPUserBranchManager;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a new LDAPManager using the various settings
 * provided by an LDAPSettings instance.
 */
public class LDAPManagerFactory {

    private static final Logger logger = LogManager.getLogger(LDAPManagerFactory.class);

    /**
     * Factory method which creates and initialize a new LDAP Manager
     * instance.
     * 
     * @param settings LDAP Settings needed to configure the Manager.
     * 
     * @return A fully initialized Manager instance.
     * 
     * @throws Filter.FilterParserException Thrown when a branch filter cannot be parsed.
     */
    public static LDAPManager getLDAPManager(LDAPSettings settings) throws Filter.FilterParserException {

        LDAPManager manager = new LDAPManager();
        
        // Clears any branches the new manager may start with, so only the branches added below are
        // searched.
        manager.removeAllBranches();

        // Setup the URL
        manager.setLdapURL(settings.getUrl());
        
        // Set the authType
        AuthType authType = getAuthType(settings.getAuthType());
        manager.setAuthType(authType);

        // Set the auth model
        AuthenticationModel authenticationModel = AuthenticationModelFactory.createMaskedAuthenticationModel(settings.getUrl(), "",
                "", authType);
        // The authentication model is built from the URL and auth type only; the admin username
        // and password held in the settings are not passed to it here.
        manager.setAuthenticationModel(authenticationModel);

        // User LDAP entry config
        LDAPEntryConfig userConfig = new LDAPEntryConfig();
        // The username, name and email keys for users all map to the same login attribute.
        userConfig.put(LDAPUser.USERNAME_KEY, settings.getUserLoginMapping());
        userConfig.put(LDAPUser.NAME_KEY, settings.getUserLoginMapping());
        userConfig.put(LDAPUser.EMAIL_KEY, settings.getUserLoginMapping());

	String syncSettingsMappingKey = null;
	Iterator<String> mappingKeysIter = null;
	        
	// Sync mappings are copied first and info mappings second into the same config, so when both
	// maps hold a key the info mapping wins; a mapping key equal to one of the three keys above
	// would replace that entry too.
	Map<String, String> mappings = settings.getUserSyncMappings();
	mappingKeysIter = mappings.keySet().iterator();
	while(mappingKeysIter.hasNext()) {
	    syncSettingsMappingKey = mappingKeysIter.next();
	    userConfig.put(syncSettingsMappingKey, mappings.get(syncSettingsMappingKey));
	}

	mappings = settings.getUserInfoMappings();
	mappingKeysIter = mappings.keySet().iterator();                
	while(mappingKeysIter.hasNext()) {
	    syncSettingsMappingKey = mappingKeysIter.next();
	    userConfig.put(syncSettingsMappingKey, mappings.get(syncSettingsMappingKey));
	}

        manager.setUserEntryConfig(userConfig);

        // Group LDAP entry config
        LDAPEntryConfig groupConfig = new LDAPEntryConfig();
        // Group username, name and email all map to the group name attribute; membership uses its
        // own attribute.
        groupConfig.put(LDAPGroup.USERNAME_KEY, settings.getGroupNameMapping());
        groupConfig.put(LDAPGroup.NAME_KEY, settings.getGroupNameMapping());
        groupConfig.put(LDAPGroup.EMAIL_KEY, settings.getGroupNameMapping());
        groupConfig.put(LDAPGroup.MEMBER_KEY, settings.getGroupMembershipMapping());

        manager.setGroupEntryConfig(groupConfig);


      // Load in our branch configs. 

        // User Branches
        Iterator<LDAPSettings.LDAPBranchSettings> userBranchIter = settings.getUserBranches().iterator();
        // Each user branch gets its own branch manager, and all of them share the global query
        // timeout.
        while (userBranchIter.hasNext()) {

            LDAPSettings.LDAPBranchSettings ubs = userBranchIter.next();

            LDAPUserBranchManager um = new LDAPUserBranchManager();
            populateBranchManager(um, ubs, settings.getQueryTimeout());

            manager.addUserBranchManager(um);
        }

        // Group Branches
        Iterator<LDAPSettings.LDAPBranchSettings> groupBranchIter = settings.getGroupBranches().iterator();
        // Group branches are handled the same way, with group branch managers.
        while (groupBranchIter.hasNext()) {

            LDAPSettings.LDAPBranchSettings gbs = groupBranchIter.next();
            LDAPGroupBranchManager gm = new LDAPGroupBranchManager();
            populateBranchManager(gm, gbs, settings.getQueryTimeout());

            manager.addGroupBranchManager(gm);
        }

        return manager;
    }

    /**
     * Sets the DN, filter, recursive search flag and connection timeout.
     * 
     * @param manager
     * @param settings
     */
    private static void populateBranchManager(LDAPBranchManager manager, LDAPSettings.LDAPBranchSettings settings, int queryTimeout)
            throws Filter.FilterParserException {
        manager.setDN(settings.getDn());

        Filter f;
        // A null or empty filter string yields a default Filter; anything else is parsed and may
        // throw FilterParserException, which propagates out of getLDAPManager.
        if (settings.getFilter() != null && settings.getFilter().length() > 0) {
            f = new Filter(settings.getFilter());
        }
        else {
            f = new Filter();
        }

        manager.setFilter(f);
        manager.setSearchRecursive(settings.isSearchRecursive());
	// The settings' query timeout becomes each branch's connection timeout.
	manager.setLdapConnectionTimeout(queryTimeout); 
    }

    /**
     * Resolves the Auth Type, i.e. NONE, SIMPLE, or DIGEST_MD5; defaults to SIMPLE.
     * 
     * @param authTypeStr
     * @return
     */
    private static AuthType getAuthType(String authTypeStr) {
        // The string is compared case-insensitively against the string form of each AuthType
        // constant. Null or the simple value gives AUTH_SIMPLE, the digest and none values give
        // their own constants, and any other string throws RuntimeException.
        if ((authTypeStr != null) && (!authTypeStr.equalsIgnoreCase("" + AuthType.AUTH_SIMPLE))) {
            if (authTypeStr.equalsIgnoreCase("" + AuthType.AUTH_DIGEST_MD5)) {
                return AuthType.AUTH_DIGEST_MD5;
            }
            else if (authTypeStr.equalsIgnoreCase("" + AuthType.AUTH_NONE)) {
                return AuthType.AUTH_NONE;
            }
            else {
                throw new RuntimeException("Auth Type missing");
            }
        }
        else {
            return AuthType.AUTH_SIMPLE;
        }
    }
}
