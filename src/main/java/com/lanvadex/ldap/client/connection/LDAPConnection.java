package com.lanvadex.ldap.client.connection;

import com.lanvadex.ldap.client.entry.AuthType;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An LDAPConection object represents a connection to an LDAP server.
 * <p>
 * A little error handling is present. All exceptions thrown will be LDAPConnectionExceptions. The underlying <code>javax.naming.NamingException</code> can be obtained using <code>getCause()</code>.
 */
public class LDAPConnection
{
	private static final Logger logger = LogManager.getLogger(LDAPConnection.class);

	protected static LDAPConnection[] connectionPool;

	protected Hashtable env = new Hashtable(10);

	protected LdapContext ctx = null;

	/**
	 * Create an anonymous LDAPConnection with a specified URL.
	 * 
	 * @param ldapURL LDAP URL including host domain and port. E.g: ldap://host:389
	 * @throws LDAPConnectionException
	 */
	public LDAPConnection(String ldapURL) throws LDAPConnectionException
	{
		this(ldapURL, null, null, AuthType.AUTH_SIMPLE);
	}

	/**
	 * Create an anonymous LDAPConnection with a specified URL. Without a user DN the authentication type is not used.
	 * 
	 * @param ldapURL LDAP URL including host domain and port. E.g: ldap://host:389
	 * @param authType the authentication type
	 * @throws LDAPConnectionException
	 */
	public LDAPConnection(String ldapURL, AuthType authType) throws LDAPConnectionException
	{
		this(ldapURL, null, null, authType);
	}

	/**
	 * Create a simple authentication enabled LDAPConnection with a specified host domain and port, user DN and password.
	 * 
	 * @param ldapURL LDAP URL including host domain and port. E.g: ldap://host:389
	 * @param userDN User's Distinguished Name
	 * @param password User's password
	 * @throws LDAPConnectionException
	 */
	public LDAPConnection(String ldapURL, String userDN, String password) throws LDAPConnectionException
	{
		this(ldapURL, userDN, password, AuthType.AUTH_SIMPLE);
	}

	/**
	 * Create an LDAPConnection with a specified host domain and port, user DN and password. An authentication type may be passed as a parameter.
	 * 
	 * @param ldapURL LDAP URL including host domain and port. E.g: ldap://host:389
	 * @param userDN User's Distinguished Name
	 * @param password User's password
	 * @param authType the authentication type, used when a user DN is given
	 * @throws LDAPConnectionException
	 */
	public LDAPConnection(String ldapURL, String userDN, String password, AuthType authType) throws LDAPConnectionException
	{
		// Selects the JDK's JNDI LDAP provider explicitly.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapURL);
		// With pooling off, each object opens its own connection, and close() ends it instead of
		// returning it to a pool.
		env.put("com.sun.jndi.ldap.connect.pool", "false");
		// Referrals from the server are followed automatically rather than raising
		// ReferralException.
		env.put(Context.REFERRAL, "follow");
		// Without a DN the connection is anonymous and authType is ignored.
		if ( userDN != null && userDN.length() != 0 )
			setAuthenticationCredentials( userDN, password, authType );
		else
			env.put(Context.SECURITY_AUTHENTICATION, "none");
	}

	/**
	 * Bind to the LDAP server specified by the connection
	 * 
	 * @throws LDAPConnectionException
	 */
	public void bind() throws LDAPConnectionException
	{
		try
		{
			// Creating the context opens the connection and binds with the credentials in env; bad
			// credentials surface here as a NamingException.
			ctx = new InitialLdapContext(env, null);
		}
		catch (NamingException nex)
		{
			throw new LDAPConnectionException("Error initializing LDAP connection", nex);
		}
	}

	/**
	 * Gets the LDAP context associated with the LDAP connection
	 * 
	 * @return the LDAP context, or null if the connection is not bound
	 */
	public LdapContext getContext()
	{
		return ctx;
	}

	/**
	 * Closes the LDAP connection
	 */
	public void close()
	{
		// Can be called before bind() or more than once; clearing ctx makes any later call do
		// nothing.
		try
		{
			if (ctx != null)
			{
				ctx.close();
				ctx = null;
			}
		}
		catch (NamingException nex)
		{
			// Failures while closing are only logged, so callers in finally blocks are not
			// interrupted.
			logger.error(nex.getMessage(), nex);
		}
	}

	/**
	 * For internal use. Sets security credentials for connection
	 */
	private void setAuthenticationCredentials(String userDN,
			String password,
			AuthType authType)
	{
		// The AuthType text, such as "simple" or "DIGEST-MD5", is the mechanism name JNDI reads.
		env.put(Context.SECURITY_AUTHENTICATION, "" + authType);
		env.put(Context.SECURITY_PRINCIPAL, userDN);
		env.put(Context.SECURITY_CREDENTIALS, password);
	}

	/**
	 * For internal use. Removes security credentials from the connection
	 */
	private void removeAuthentication()
	{
		env.put(Context.SECURITY_AUTHENTICATION, "" + AuthType.AUTH_NONE);
		env.remove(Context.SECURITY_PRINCIPAL);
		env.remove(Context.SECURITY_CREDENTIALS);
	}
}
