/*
 * Authenticates a user by searching the directory for entries whose username attribute matches,
 * then binding with the given password as each found DN until one bind succeeds, and returning
 * that DN. The factory fills the four fields through the setters. authenticate dereferences
 * allUserSearch and entryConfig, so both must be set before it is called.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchException;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.SingleClause;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AdminBasedAuthenticationModel implements AuthenticationModel
{
	private static final Logger logger = LogManager.getLogger(AdminBasedAuthenticationModel.class);

	protected Search allUserSearch = null;
	protected LDAPEntryConfig entryConfig = null;
	protected AuthType authType = AuthType.AUTH_SIMPLE;
	protected String ldapURL = "";

	public void setSearch(Search search)
	{
		this.allUserSearch = search;
	}

	public void setEntryConfig(LDAPEntryConfig entryConfig)
	{
		this.entryConfig = entryConfig;
	}

	public void setAuthType(AuthType authType)
	{
		this.authType = authType;
	}

	public void setLdapURL(String ldapURL)
	{
		this.ldapURL = ldapURL;
	}

	public String authenticate(String username, String password) throws AuthenticationException
	{
		String res = null;
		LDAPConnection conn = null;
		// A null or empty password is refused before any search or bind is attempted.
		if (password == null || password.length() == 0)
			throw new AuthenticationException("Unable to authenticate user "+username);
		try
		{
			Filter usernameFilter = new Filter();
			// The attribute name is whatever entryConfig maps to LDAPUser.USERNAME_KEY, and the
			// username is escaped first; with the Active Directory defaults, the username bob(x)
			// gives the clause sAMAccountName=bob\28x\29.
			usernameFilter.addClause( new SingleClause( entryConfig.getValue(LDAPUser.USERNAME_KEY) + "=" + escapeFilterValue(username) ) );

			// Narrowing is applied to a copy rather than to the shared allUserSearch.
			Search s = allUserSearch.createCopy().narrow(usernameFilter);

			boolean flag = false;
			res = "";

			LDAPEntryIterator itr = s.listEntries();
			// Each matching entry is tried in turn; a failed bind is logged and the next entry is
			// tried, and the loop ends at the first success.
			while (itr.hasNext() && !flag)
			{
				LDAPUser user = (LDAPUser) itr.next();
				try
				{

					conn = new LDAPConnection( ldapURL, user.getDn(), password, authType);
					conn.bind();
					res = user.getDn();
					flag = true;
				}
				catch (LDAPConnectionException lcex)
				{
					logger.error(lcex.getMessage(), lcex);
					flag = false;
				}
				finally
				{
					conn.close();
				}
			}
			// Reached with flag false both when no entry matched and when every bind failed;
			// either case is reported as the user not being found.
			if (!flag)
				throw new AuthenticationException("User "+username+" not found");
			return res;
		}
		catch (SearchException se)
		{
			if (conn != null)
				conn.close();
			throw new AuthenticationException("Unable to authenticate user "+username);
		}
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value)
	{
		// Replaces backslash, asterisk, parentheses and NUL with a backslash and two hex digits,
		// so a username cannot add wildcards or clauses to the filter; for example, a*b becomes
		// a\2ab.
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Admin Based Authentication:\n");
		sb.append("\tLDAPEntry config:"+entryConfig+"\n");
		sb.append("\tUser search: "+allUserSearch+"\n");
		sb.append("\tAuth Type: "+authType+"\n");
		sb.append("\tLDAP URL"+ldapURL+"\n");
		return sb.toString();
	}
}
