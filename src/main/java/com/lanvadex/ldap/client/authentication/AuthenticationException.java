/*
 * Signals a failed authentication; each constructor passes its message, optional cause and
 * optional connection up to ConnectionRelatedException, which closes a non-null connection.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.ConnectionRelatedException;
import com.lanvadex.ldap.client.connection.LDAPConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationException extends ConnectionRelatedException
{
	private static final Logger logger = LogManager.getLogger(AuthenticationException.class);
	static final long serialVersionUID = 1L;

	/**
	 * Used when there is neither a cause nor a connection to close.
	 */
	public AuthenticationException( String msg)
	{
		super( msg , (Throwable)null, (LDAPConnection)null );
	}

	public AuthenticationException( String msg, LDAPConnection conn )
	{
		super( msg, (Throwable)null, conn );
	}

	public AuthenticationException( String msg, Throwable cause, LDAPConnection conn )
	{
		super( msg, cause, conn );
	}
}
