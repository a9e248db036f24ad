/*
 * Concrete BaseEntrySearch that only carries search parameters: the constructor copies a
 * BaseSearch's URL, bind DN, password and auth type, and each search operation throws
 * SearchException.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

/**
 * Implementation of BaseEntrySearch
 * 
 */

 class BaseEntrySearchImpl extends BaseEntrySearch {

	public BaseEntrySearchImpl(BaseSearch search) {
		super(search);
	}

	/**
	 * Overrides the inherited filter-appending narrow, so even a non-empty filter raises an error
	 * here.
	 */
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
