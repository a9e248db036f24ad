package com.lanvadex.breeze.sync.model;

/**
 * A PrincipalID for a group.
 */
public class GroupID extends PrincipalID {
	public GroupID(String id) {
		super(id);
	}
	
	/**
	 * The type is fixed by the class rather than stored.
	 */
	public PrincipalType getType() {
		return PrincipalType.GROUP;
	}
}
