/*
 * Static builders that configure and return one of the two authentication models, exposing these
 * package-private classes only through the AuthenticationModel interface.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.search.Search;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationModelFactory
{
	private static final Logger logger = LogManager.getLogger(AuthenticationModelFactory.class);

	public AuthenticationModelFactory()
	{}

	public static AuthenticationModel createMaskedAuthenticationModel(String ldapUrl, String prefix, String suffix)
	{
		return createMaskedAuthenticationModel(ldapUrl, prefix, suffix, AuthType.AUTH_SIMPLE);
	}

	/**
	 * The resulting model builds each bind DN as prefix, escaped username and suffix, with no
	 * directory search.
	 */
	public static AuthenticationModel createMaskedAuthenticationModel(String ldapUrl, String prefix, String suffix, AuthType authType)
	{
		MaskedAuthenticationModel m = new MaskedAuthenticationModel();
		m.setLdapUrl(ldapUrl);
		m.setPrefix(prefix);
		m.setSuffix(suffix);
		m.setAuthType(authType);
		return m;
	}

	/**
	 * The resulting model runs search, matches the username on the attribute that entryConfig
	 * names, and binds as each hit at ldapURL.
	 */
	public static AuthenticationModel createAdminBasedAuthenticationModel(String ldapURL, Search search, LDAPEntryConfig entryConfig, AuthType authType)
	{
		AdminBasedAuthenticationModel m  = new AdminBasedAuthenticationModel();
		m.setLdapURL(ldapURL);
		m.setSearch(search);
		m.setEntryConfig(entryConfig);
		m.setAuthType(authType);
		return m;
	}
}
