/*
 * Thrown by LDAPManager.getLDAPInfo when reading server info fails. It carries the cause and the
 * connection on to ConnectionRelatedException, and that connection is null if creating it failed.
 */
package com.lanvadex.ldap.client.manager;

import com.lanvadex.ldap.client.connection.ConnectionRelatedException;
import com.lanvadex.ldap.client.connection.LDAPConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPManagerException extends ConnectionRelatedException {

	private static final Logger logger = LogManager.getLogger(LDAPManagerException.class);

	
	static final long serialVersionUID = 1;
	
	public LDAPManagerException(String message, Throwable e, LDAPConnection conn) {
		super(message, e, conn);
	}

}
