package com.lanvadex.ldap.client.manager.serverinfo;

/**
 * 
 * Exception when there is an error in retrieving the LDAP server info
 *
 */
public class LDAPServerInfoException extends Exception {
	
	/**
	 * Fixed serialization version. Changing it stops earlier serialized instances from
	 * deserializing.
	 */
	static final long serialVersionUID = 1;

	public LDAPServerInfoException(String msg, Throwable t) {
		super (msg, t);
	}

}
