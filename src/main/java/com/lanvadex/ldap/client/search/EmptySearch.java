package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The is a search with an empty result set.
 * This search is needed when a particular search filter cannot be formulated
 * in a given LDAP search narrowing operation, so as to avoid allowing all
 * entries to be retrieved from the server.
 *
 */
public class EmptySearch implements Search {

	private static final Logger logger = LogManager.getLogger(EmptySearch.class);

	// the desired page size (in entries) for the search
    protected int pageSize = 0;
    
    // if search has done or not
    private boolean searchDone = false;
    
	/**
	 * Default constructor
	 */
	public EmptySearch() {
	}
	
	/**
	 * Empty search will return empty results
	 */
	public LDAPEntryIterator listEntries() throws SearchException {
		// Always an empty iterator, so callers that narrow to nothing get no entries rather than
		// everything.
		return new LDAPEntryIterator() {
			
			public boolean hasNext() throws SearchException {
				return false;
			}
			
			public LDAPEntry next() throws SearchException {
				// Always throws, just as other iterators do when read past the end.
				throw new SearchException("No more entries exist in this result set"); //NOI18N
			}
			
			// not used
			public boolean isNewPage() { return false; }
			public void setNewPage(boolean setting) {}
		};
	}
	
	
	/**
	 * Empty search ignores filters
	 */
	public Search narrow(Filter filter) throws SearchException {
		// Narrowing cannot add entries, so the same empty search is returned.
		return this;
	}
	
	/**
	 * Empty search only stores the page size
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	/**
	 * Nothing to close for emptysearches
	 */
	public void closeSearchConnections() throws SearchException {
		// do nothing
	}
	
	
	/**
	 * Set whether or not the first page of changes has started to apply to local cache
	 * Note that CompositeSearch does not need this parameter
	 * @param done Value to set the done variable
	 */
	public void searchDone(boolean done) {
		this.searchDone = done;
	}

	/**
	 * If the search is done retrieving all entries
	 * @return True if this search has been processed
	 */
	public boolean isSearchDone() {
		return searchDone;
	}

	/**
	 * Create a copy of this search; the empty search returns itself
	 * @throws SearchException
	 */
	public Search createCopy() throws SearchException {
		// Returns the same instance. pageSize and searchDone changes are therefore seen by every
		// holder of it.
		return this;
	}	
}
