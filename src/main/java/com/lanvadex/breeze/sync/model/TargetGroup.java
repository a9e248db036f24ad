package com.lanvadex.breeze.sync.model;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a group in the target system with a unique ID
 * and a set of member IDs.
 */
public class TargetGroup extends TargetPrincipal {
	private static final Logger logger = LogManager.getLogger(TargetGroup.class);
	/**
	 * Stored by reference and may be null. toString prints " null" in that case.
	 */
	Set<String> memberIDs;

	public TargetGroup(String id, boolean isExternal, Set<String> memberIDs) {
		super(id, isExternal);
		this.memberIDs = memberIDs;
	}
	
	public Set<String> getMemberIDs() {
		return memberIDs;
	}
	
	/**
	 * Returns a GroupID for this TargetGroup.
	 */
	public PrincipalID getPrincipalID() {
		// A new GroupID is created on each call. Because equals is not overridden, results from
		// two calls are not equal.
		return new GroupID(getID());
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder(super.toString());
		b.append("\n Members:");

		Set<String> s = getMemberIDs();
		if (s == null) {
			b.append(" null"); 
		} else {
			// The members are numbered from 0 in the set's iteration order, which for a hash-based
			// set is not stable.
			Object m[] = getMemberIDs().toArray();
			for (int i = 0; i < m.length; i++) {
				b.append("\n    Member " + i + ": " + m[i]); 
			}
		}
		
		return b.toString();
	}
}
