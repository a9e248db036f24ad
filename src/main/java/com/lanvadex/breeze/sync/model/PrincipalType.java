package com.lanvadex.breeze.sync.model;

/**
 * The type of a principal: User or Group. 
 */
public class PrincipalType {
	/**
	 * These two instances are the only values. Compare them with ==, as SyncLogger.getTypeCode
	 * does.
	 */
	public static final PrincipalType GROUP = new PrincipalType("Group");
	public static final PrincipalType USER = new PrincipalType("User");
	
	private final String name;
	
	//prevent others from instantiating PrincipalType class
	//cannot be subclassed, can only compare PrincipalType values for instance equality
	//user and group are the only two types of principals
	private PrincipalType(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
