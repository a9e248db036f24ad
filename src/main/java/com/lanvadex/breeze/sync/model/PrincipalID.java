package com.lanvadex.breeze.sync.model;

/**
 * A target-blind user/group identifier.  
 */
public abstract class PrincipalID {
	/**
	 * Package-visible and nullable. The class does not define equals or hashCode, so two IDs with
	 * the same text are not equal.
	 */
	String id;
	
	public PrincipalID(String id) {
		this.id = id;
	}

	public String getID() {
		return this.id;
	}
	
	/**
	 * @return The PrincipalType associated with this identifier.
	 */
	public abstract PrincipalType getType();
	
	/**
	 * The output spans two lines, e.g. "GroupID:\n ID: g1".
	 */
	public String toString() {
		return getShortClassName() + ":\n" +
				" ID: " + getID();
	}
	
	protected String getShortClassName() {
		return getClass().getName()
			.substring(getClass().getPackage().getName().length()+1);
	}
}
