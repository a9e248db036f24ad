/*
 * Wraps a lower-level cause; it passes no connection, so nothing is closed.
 */
package com.lanvadex.ldap.client.connection;

public class LDAPConnectionException extends ConnectionRelatedException
{
	static final long serialVersionUID = 1L;

	public LDAPConnectionException( String msg, Throwable cause )
	{
		super( msg, cause, null );
	}
}
