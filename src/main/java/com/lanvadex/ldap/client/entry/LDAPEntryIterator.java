package com.lanvadex.ldap.client.entry;

import com.lanvadex.ldap.client.search.SearchException;

/**
 * This class is an interface for the methods and extensions needed in the implementing classes. It should be implemented be iterators over search
 * results and methods of retrieving by group membership
 */
public interface LDAPEntryIterator
{
	/**
	 * Returns true if there are more entries to be retrieved from the enumeration
	 * 
	 * @return true if more entries are available
	 * @throws SearchException
	 */
	public abstract boolean hasNext() throws SearchException;

	/**
	 * Returns the next LDAPEntry object to be retrieved from the enumeration
	 * 
	 * @return the next LDAPEntry
	 * @throws SearchException
	 */
	public abstract LDAPEntry next() throws SearchException;

	/**
	 * Returns the new-page flag of this iterator.
	 */
	public abstract boolean isNewPage();

	/**
	 * Sets the new-page flag of this iterator.
	 */
	public abstract void setNewPage(boolean newPage);
}
