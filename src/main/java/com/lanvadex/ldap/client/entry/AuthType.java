package com.lanvadex.ldap.client.entry;

/*
 * A class which represents different authentication types in the LDAPConnection class
 */
public class AuthType
{
	/**
	 * toString returns this text, and it is placed in the JNDI environment as the authentication
	 * mechanism.
	 */
	String type = null;
	protected AuthType(String type)
	{
		this.type = type;
	}

	public String toString()
	{
		return type;
	}

	/**
	 * Simple authetication
	 */
	public static final AuthType AUTH_SIMPLE = new AuthType("simple");

	public static final AuthType AUTH_NONE = new AuthType("none");

	public static final AuthType AUTH_DIGEST_MD5 = new AuthType("DIGEST-MD5");
}
