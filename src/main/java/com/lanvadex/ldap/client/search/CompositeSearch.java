package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.comparator.LDAPEntryComparator;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This contains a list of basesearches
 * When listEntries is called, this query looks at the entry iterator
 * of the base search (or in a sorted search, look at the first entry) 
 * and iterate through the entries
 *
 */

public class CompositeSearch implements Search {

	private static final Logger logger = LogManager.getLogger(CompositeSearch.class);

	//list of searches related to this composite search
	protected List children = null;
	
	// the desired page size (in entries) for the search
    protected int pageSize = 0;
    
    // if search has done or not
    private boolean searchDone = false;
    
	// comparator to order the list of entries.
	// If null, the entries are not sorted. the entries 
	// are returned in the order they were added to this search.
	protected LDAPEntryComparator comparator = null;	
	
	/**
	 * Default constructor
	 */
	public CompositeSearch() {
		children = new ArrayList();
		comparator = null;
	}
	
	/**
	 * set the comparator for sorting
	 */
	public void setComparator(LDAPEntryComparator comparator) {
		this.comparator = comparator;
	}
	
	/**
	 * Add a sub search to this composite search object
	 * @param search Search to add to this composite search
	 */
	public void addSubsearch(Search search) {
		                                                    
        // add the pagesize the subsearch
        search.setPageSize(pageSize);
		// Children get the page size in effect when they are added. A later setPageSize call does
		// not reach children added before it.
		children.add(search);
	}	
	
	/**
	 * List entries associated to this search
	 * added to the result set.
	 */
	public LDAPEntryIterator listEntries() throws SearchException {
		// Closes connections left by any earlier listing before the children open new ones.
		this.closeSearchConnections();
		if (comparator != null) {
			return listSortedEntries();
		} else {
			return listUnsortedEntries();
		}
	}
	
	/**
	 * List entries merged from all sub searches in the order
	 * given by the comparator.
	 * 
	 */
	protected LDAPEntryIterator listSortedEntries() throws SearchException {
		// Each slot holds the next unread entry of one child. A null slot marks a child that is
		// exhausted, null or empty.
		final LDAPEntry topEntries[] = new LDAPEntry[children.size()];
		final Object results[] = new Object [children.size()];
		
		for (int i = 0; i < children.size(); i++) {
			Search s = (Search)children.get(i);
			if (s != null) {
				results[i] = s.listEntries();
				
				if (((LDAPEntryIterator)results[i]).hasNext()) {
					topEntries[i] = ((LDAPEntryIterator)results[i]).next();
				} else { 
					topEntries[i] = null;
				}
			}
		}
				
		return new LDAPEntryIterator() {
			 
			public boolean hasNext() throws SearchException {
				boolean flag = false;
				for (int i = 0; i < topEntries.length && !flag; i++) {
					flag = (topEntries[i] != null);
				}
				return flag;
			}

			public LDAPEntry next() throws SearchException  {
				int index = 0;
				if (!hasNext()) { 
                    // Reading past the end closes all child connections before throwing.
                    closeSearchConnections();
					throw new SearchException("No more entries exist in this result set"); // NOI18N
				}
				
				// Finds the first filled slot, then picks the smallest head; on ties the lower
				// index wins. Example: heads [null, b, a] give index 2.
				for (index = 0; index < topEntries.length && topEntries[index] == null; index++);
				for (int i = index+1; i < topEntries.length; i++) {
					if (topEntries[i] != null && comparator.compare(topEntries[i], topEntries[index]) < 0) {
						index = i;
					}
				}
				
				LDAPEntry res = topEntries[index];
				// Refills the slot from the same child, or marks it empty, so the merge stays
				// ordered.
				topEntries[index] = (((LDAPEntryIterator)results[index]).hasNext()) ? ((LDAPEntryIterator)results[index]).next() : null;
				return res;
			}
			
			// other functions not used (hides the implementation)
			public boolean isNewPage() { return false; }
			public void setNewPage(boolean setting) { }
		};
	}
	
	/**
	 * List entries in the order they were 
	 * added to the result set
	 */
	protected LDAPEntryIterator listUnsortedEntries() throws SearchException {
		// Only non-empty iterators are pushed. Because this is a stack, the child added last is
		// read first.
		final Stack results = new Stack(); 
		
		Search s = null;
		LDAPEntryIterator entries = null;
		for (Iterator it = children.iterator(); it.hasNext(); ) {
			s = (Search)it.next();
			entries = s.listEntries();
            if (entries.hasNext()) {
                results.push(entries);
            }
		}

		return new LDAPEntryIterator() {
			
			public boolean hasNext() throws SearchException {
				// An iterator is dropped here once it has no more entries, so an error it meets
				// while looking for more reaches the caller of hasNext, not of next.
				while (!results.empty() && !((LDAPEntryIterator)results.peek()).hasNext()) {
					results.pop();
				}
				return (!results.empty());
			}
			
			public LDAPEntry next() throws SearchException {
				if (!hasNext()) { 
                    closeSearchConnections();
					throw new SearchException("No more entries exist in this result set"); // NOI18N
				}
                return ((LDAPEntryIterator)results.peek()).next();
			}

			// next 2 pieces of code deal with the newpage flag for paging abandon purposes
			public boolean isNewPage() {
				if (results.empty()) {
					return false;
				}
				// peek
				LDAPEntryIterator it = (LDAPEntryIterator)results.pop();
				// Pop then push acts as a peek at the iterator currently being read.
				boolean newPage = it.isNewPage();
				results.push(it);
				return newPage;
			}
			
			public void setNewPage(boolean setting) {
				if (results.empty()) {
					return;
				}
				// peek
				LDAPEntryIterator it = (LDAPEntryIterator)results.pop();
				it.setNewPage(setting);
				results.push(it);
			}
		};
		
	}
	
	/**
	 * return a narrowed object, with the given filter
	 */
	public Search narrow(Filter filter)  throws SearchException {
		
		// if it has 1 child, narrow that child
		if (children.size() == 1) {
			Search s = (Search)(children.get(0));
			// A single child is narrowed and returned by itself, so the result is not this
			// composite and does not carry the comparator.
			return s.narrow(filter);
		}
		
		// narrow all children
		List newChildren = new ArrayList();
		Iterator it =  children.iterator();
		while (it.hasNext()) {
			Search s = (Search)it.next();
			newChildren.add(s.narrow(filter));
		}
			
		// The children are replaced by their narrowed results, and this composite is returned.
		children = newChildren;
		return this;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Clean up any connections used for processing this search object
	 */
	public void closeSearchConnections() throws SearchException {
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Search s = (Search)it.next();
			s.closeSearchConnections();
		}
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
	 * Create a copy of this search
	 * @throws SearchException
	 */
	public Search createCopy() throws SearchException {
		// Only the comparator and copied children carry over. pageSize and searchDone keep their
		// defaults.
		CompositeSearch clone = new CompositeSearch();
		clone.comparator = this.comparator;
		
		Iterator it = children.iterator();
		while (it.hasNext()) {
			clone.children.add(((Search)it.next()).createCopy());
		}
		
		return clone;
	}	
	
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Composite Search\n"); // NOI18N
		str.append("---------------------------\n"); // NOI18N
			
		Iterator it = children.iterator();
		while (it.hasNext()) {
			str.append(it.next());
		}
		
		str.append("----------------------------\n"); // NOI18N
		return str.toString();
	}
}
