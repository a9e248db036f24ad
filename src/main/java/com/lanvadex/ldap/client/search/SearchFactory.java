/*
 * Builds and configures search objects through static methods, with the shorter overloads filling
 * in defaults. A base search holds the server URL, bind DN, password and auth type; an entry
 * search built from it adds base DN, filter, entry configuration, recursion and limits. User and
 * group searches wrap an entry search, and a DN search combines a DN list, user and group
 * configurations and two searches over all users and all groups. Each call returns a new object,
 * and the factory keeps no state.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
    Is a factory class to create different kind of <code>BaseSearch</code>
    objects, i.e. <code>BaseSearch</code>, <code>BaseEntrySearch</code>,
    <code>GroupSearch</code> and <code>UserSearch</code>.
    
 */

public class SearchFactory
{
    private static final Logger logger = LogManager.getLogger(SearchFactory.class);
    
    /**
        Creates an instance of <code>BaseSearch</code> using simple bind.

    */
    public static BaseSearch createBaseSearch(String ldapURL, String userDN,
                                              String password)
    {
        return createBaseSearch(ldapURL, userDN, password,
                                AuthType.AUTH_SIMPLE);
    }

    /**
        Creates an instance of <code>BaseSearch</code>.

    */
    public static BaseSearch createBaseSearch(String ldapURL, String userDN,
                                              String password, AuthType authType)
    {
        BaseSearch search = new BaseSearchImpl();
        search.setLdapURL(ldapURL);
        search.setUserDN(userDN);
        search.setPassword(password);
        // A null auth type falls back to simple bind, the same as the three-argument overload.
        search.setAuthType(authType != null ? authType :
                           AuthType.AUTH_SIMPLE);
        return search;
    }

    /**
        Creates an instance of <code>BaseEntrySearch</code> with zero
        result size and connection timeout limit.

    */
    public static BaseEntrySearch createBaseEntrySearch(BaseSearch baseSearch,
        Filter filter, String baseDN, LDAPEntryConfig entryConfig,
        boolean isSearchRecursive)
    {
        // Zero limits mean the user and group searches send no count limit and no time limit.
        return createBaseEntrySearch(baseSearch, filter, baseDN, entryConfig,
                                     isSearchRecursive, 0l, 0l);
    }

    /**
        Creates an instance of <code>BaseEntrySearch</code>.
     */
    public static BaseEntrySearch createBaseEntrySearch(BaseSearch baseSearch,
        Filter filter, String baseDN, LDAPEntryConfig entryConfig,
        boolean isSearchRecursive, long resultSizeLimit,
        long ldapConnectionTimeout)
    {
        BaseEntrySearch search = new BaseEntrySearchImpl(baseSearch);
        search.setBaseDN(baseDN);
        search.setFilter(filter);
        search.setEntryConfig(entryConfig);
        search.setSearchRecursive(isSearchRecursive);
        // Limits are stored as given; the searches later turn a positive size limit into limit
        // plus one and a timeout in seconds into milliseconds.
        search.setResultSizeLimit(resultSizeLimit);
        search.setLdapConnectionTimeout(ldapConnectionTimeout);

        return search;
    }

    /**
        Creates an instance of <code>UserSearch</code>.
     */
    public static Search createUserSearch(BaseEntrySearch baseSearch)
    {
        return new UserSearch(baseSearch);
    }

    /**
        Creates an instance of <code>GroupSearch</code>.
     */
    public static Search createGroupSearch(BaseEntrySearch baseSearch)
    {
        return new GroupSearch(baseSearch);
    }
    
    /**
     * Creates an instance of <code>DNSearch</code>
     */
    public static Search createDNSearch(BaseSearch baseSearch,
                                        Collection dnList, LDAPEntryConfig userConfig,
                                        LDAPEntryConfig groupConfig, Search allUserSearch,
                                        Search allGroupSearch) {
        // Only setters are called here; the DN list and both searches are handed over as given,
        // and nothing is searched yet.
        DNSearch search = new DNSearch(baseSearch);
        search.setDNList(dnList);
        search.setUserConfig(userConfig);
        search.setGroupConfig(groupConfig);
        search.setAllGroupSearch(allGroupSearch);
        search.setAllUserSearch(allUserSearch);

        return search;
    }
}
