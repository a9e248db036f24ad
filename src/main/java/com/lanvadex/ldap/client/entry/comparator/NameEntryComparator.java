/*
 * Orders two entries by name without regard to case, reading the name from users or groups. Any
 * other entry type counts as an empty name.
 */
package com.lanvadex.ldap.client.entry.comparator;

import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NameEntryComparator implements LDAPEntryComparator {
	
	private static final Logger logger = LogManager.getLogger(NameEntryComparator.class);
	
	public NameEntryComparator(){
	}

	public int compare(LDAPEntry lhs, LDAPEntry rhs) {
		// Null entries throw rather than being sorted to one end.
		if(lhs == null || rhs == null) {
			throw new RuntimeException("Error comparing entries. One of the entries is null");
		}
		
		String lhsUsername = "";
		
		if(lhs instanceof LDAPUser) {
			lhsUsername = ((LDAPUser)lhs).getName();
		}
		// The group check runs after the user check, so its name wins if an entry is both.
		if(lhs instanceof LDAPGroup) {
			lhsUsername = ((LDAPGroup)lhs).getName();
		}
		
		String rhsUsername = "";
		if(rhs instanceof LDAPUser) {
			rhsUsername = ((LDAPUser)rhs).getName();
		}
		if(rhs instanceof LDAPGroup) {
			rhsUsername = ((LDAPGroup)rhs).getName();
		}

		// Case is ignored, so "Alice" against "alice" gives 0, and an entry of neither type ("")
		// sorts before "bob".
		return lhsUsername.compareToIgnoreCase(rhsUsername);

	}

}
