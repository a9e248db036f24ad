/*
 * Base exception for connection failures; constructing one closes the connection handed to it, so
 * code that throws it need not close that connection itself.
 */
package com.lanvadex.ldap.client.connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionRelatedException extends Exception
{
	private static final Logger logger = LogManager.getLogger(ConnectionRelatedException.class);
	static final long serialVersionUID = 1L;

	public ConnectionRelatedException( String msg, Throwable cause, LDAPConnection conn )
	{
		super(msg, cause);
		if (conn!=null)
			conn.close();
	}
}
