package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.Operator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class inherits base parameters needed for an LDAP search.
 * This is used in searches where LDAPEntries are returned (filter-based searches),
 * and provides methods that narrows the search based on another filter and lists the entries
 * that are part of the result set for this search.
 *
 */
public abstract class BaseEntrySearch extends BaseSearch {

	private static final Logger logger = LogManager.getLogger(BaseEntrySearch.class);

	// constants
	public static final long NO_LIMIT = 0;

	// the search filter for the searching the ldap entries
	protected Filter filter = null;
	
	// the base DN from where search will start
	protected String baseDN = "";
	
	// contains search config -- the keys represent the fields that should be retrieved from the entry
	// based on the search filter and baseDN,
	protected LDAPEntryConfig entryConfig = null;
	
	// if search shall be recursive from this
	protected boolean isSearchRecursive = true;
	
	// sizelimit during search
	protected long resultSizeLimit = NO_LIMIT;
	
	// LDAP connection timeout
	protected long ldapConnectionTimeout = NO_LIMIT;
	
	/**
	 * Create a search with the base parameters of the given search
	 */	
	public BaseEntrySearch(BaseSearch search) {
		// Only the connection settings copied by BaseSearch are taken. Filter, base DN, config and
		// limits keep their defaults.
		super(search);
	}
	
	/**
	 * Copy constructor
	 * @param search
	 */
	public BaseEntrySearch(BaseEntrySearch search) {
		super(search);
		// The filter is copied so that narrowing the copy does not change this search's filter.
		// The other fields, including entryConfig, are shared with the source.
		filter = (search.filter == null) ? null : (Filter)(search.filter.createCopy());
		baseDN = search.baseDN;
		entryConfig = search.entryConfig;
		isSearchRecursive = search.isSearchRecursive;
		resultSizeLimit = search.resultSizeLimit;
		ldapConnectionTimeout = search.ldapConnectionTimeout;
	}

	/**
	 * Allow max result size limit to be set
	 * @param resultSizeLimit the result size limit
	 */
	public void setResultSizeLimit(long resultSizeLimit) {
		// NO_LIMIT (0) means the result size is not limited.
		this.resultSizeLimit = resultSizeLimit;
	}

	/**
	 * Allow maxconnection timeout value to be set
	 * @param ldapConnectionTimeout the ldap connection timeout in milliseconds
	 */
	public void setLdapConnectionTimeout(long ldapConnectionTimeout) {
		// NO_LIMIT (0) here means no timeout value has been set.
		this.ldapConnectionTimeout = ldapConnectionTimeout; 
	}


	/**
	 * Set the filter for the query.
	 * @param filter Filter which represents the search filter
	 */
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	/**
	 * Set the base DN of the search
	 * @param baseDN String representing the base DN
	 */
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	
	/**
	 * Get the base DN for the search
	 * @return the base DN
	 */
	public String getBaseDN() {
		return baseDN;
	}
	
	/**
	 * Set the keys retrieved from the search.
	 * @param entryConfig LDAPEntryConfig represents the keys retrieved from the search
	 */
	public void setEntryConfig(LDAPEntryConfig entryConfig) {
		this.entryConfig = entryConfig;
	}
	
	/**
	 * Set whether or not the search is recursive
	 * @param isSearchRecursive Set to true if search will be recursive
	 */
	public void setSearchRecursive(boolean isSearchRecursive) {
		this.isSearchRecursive = isSearchRecursive;	
	}
	
	/**
	 * narrow this search by the given filter
	 */
	public Search narrow(Filter filter)  throws SearchException { 
		Filter newFilter = new Filter();
		// if filter is empty, return an empty search
		if (filter == null || filter.isEmpty()) {
			// A null or empty filter gives a search with no results, so narrowing never widens to
			// every entry under the base DN.
			return new EmptySearch();
		}
		
		// append the filter parameters 
		if (this.filter == null) {
			newFilter = filter;	
			
		} else {
			// Joining with AND keeps the existing restriction, so narrowing can only shrink the
			// result set.
			newFilter = this.filter.appendFilter(filter, Operator.AND);
		}
		
		// Narrows in place and returns this search. Callers that need the original unchanged must
		// call createCopy first.
		this.filter = newFilter;
		return this;
	}

	/**
	 * Get the entries based on the search parameters
	 */
	public abstract LDAPEntryIterator listEntries()  throws SearchException;

	/**
	 * Create a copy of this search
	 */
	public abstract Search createCopy() throws SearchException;	
	
	/**
	 * append all information relevant to base dn search
	 */	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("DN:" + baseDN + "\n"); // NOI18N
		str.append("config:" + entryConfig + "\n"); // NOI18N
		str.append("is recursive:" + isSearchRecursive + "\n"); // NOI18N
		str.append(filter + "\n"); // NOI18N
		return str.toString();
	}
}
