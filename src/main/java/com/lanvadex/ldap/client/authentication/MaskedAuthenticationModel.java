/*
 * Authenticates by wrapping the escaped username in a fixed prefix and suffix to form a DN, then
 * binding as that DN with the password; a successful bind returns the DN.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.AuthType;

import javax.naming.ldap.Rdn;

class MaskedAuthenticationModel implements AuthenticationModel
{
	static final long serialVersionUID = 1L;

	protected String ldapUrl = "";
	protected String prefix = "";
	protected String suffix = "";
	protected AuthType authType = AuthType.AUTH_SIMPLE;

	public void setLdapUrl(String ldapUrl)
	{
		this.ldapUrl = ldapUrl;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public void setAuthType(AuthType authType)
	{
		this.authType = authType;
	}

	public String authenticate(String username, String password) throws AuthenticationException
	{
		LDAPConnection conn = null;
		// A null or empty password is refused before any connection is made.
		if (password == null || password.length() == 0)
			throw new AuthenticationException("Error authenticating '" + username + "'");
		try
		{
			// Rdn.escapeValue escapes DN special characters, so with prefix uid= and suffix
			// ,ou=users the username a,b yields uid=a\,b,ou=users rather than an extra RDN.
			String userDN = prefix + Rdn.escapeValue(username) + suffix;

			conn = new LDAPConnection(ldapUrl,
									  userDN,
									  password,
									  authType);
			conn.bind();
			conn.close();
			return userDN;
		}
		catch (LDAPConnectionException lcex)
		{
			// Passing conn here closes it, because ConnectionRelatedException closes any non-null
			// connection it receives.
			throw new AuthenticationException("Error authenticating '" + username + "'",
											  lcex,
											  conn);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Masked Authentication Model:\n");
		sb.append("\tldapURL:" + ldapUrl + "\n");
		sb.append("\tprefix:" + prefix + "\n");
		sb.append("\tsuffix:" + suffix + "\n");
		return sb.toString();
	}
}
