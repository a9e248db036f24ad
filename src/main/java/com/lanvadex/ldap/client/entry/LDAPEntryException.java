package com.lanvadex.ldap.client.entry;

/**
 * An exception to be thrown for all problems with LDAP entries.
 */
public class LDAPEntryException extends Exception
{
	static final long serialVersionUID = 1L;

	/**
	 * For errors with no underlying exception; getCause() returns null.
	 */
	public LDAPEntryException(String msg)
	{
		super(msg);
	}

	/**
	 * A constructor which takes in an error message and a Throwable object, which will be saved as the cause and can be accessed by
	 * getCause().
	 * 
	 * @param msg the error message
	 * @param cause the underlying cause
	 */
	public LDAPEntryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
