package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

/**
 * A configured directory query whose results are obtained through listEntries.
 */
public interface Search
{
    /**
     * Returns entries matching this Search.
     */
    LDAPEntryIterator listEntries() throws SearchException;
    /**
     *Narrow the serach based on filter
     */
    Search narrow(Filter narrowingFilter) throws SearchException;
    /**
     *Close the connection opened in listEntries
     */
    void closeSearchConnections() throws SearchException;
    
    /**
     *Find out whether this ldap search was done or not.
     * there maybe more than 1 search created for a serach requests,
     * but we need know whethe the backend search has been done already. 
     * This flag will be set when the search on backend first time done.
	 */
    public void searchDone(boolean done); 
    /**
     * Returns the flag set through searchDone, which marks whether the backend search has already
     * run.
     */
    public boolean isSearchDone();
    
    /*
     * Create a copy of this subsearch
     */
    public Search createCopy() throws SearchException;
    
    /**
     * A size of zero disables paged results in the implementations.
     */
    public void setPageSize(int size);
    
}
