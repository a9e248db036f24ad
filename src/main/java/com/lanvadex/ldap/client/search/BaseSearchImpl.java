/*
 * Concrete BaseSearch that only holds connection settings: fields start at their BaseSearch
 * defaults until the setters fill them, and narrow, listEntries and createCopy each throw
 * SearchException.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

/**
 * Implementation of the base search
 * 
 */
class BaseSearchImpl extends BaseSearch {

	public Search narrow(Filter filter) throws SearchException {
		throw new SearchException( "Operation not allowed"); //NOI18N
	}

	public LDAPEntryIterator listEntries() throws SearchException {
		throw new SearchException( "Operation not allowed"); //NOI18N
	}
	
	public Search createCopy() throws SearchException {
		throw new SearchException( "Operation not allowed"); //NOI18N
	}	
}
