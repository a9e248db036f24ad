/*
 * Contract for ordering two directory entries, returning a negative, zero or positive int.
 */
package com.lanvadex.ldap.client.entry.comparator;

import com.lanvadex.ldap.client.entry.LDAPEntry;

public interface LDAPEntryComparator {
	
	public int compare(LDAPEntry lhs, LDAPEntry rhs);
}
