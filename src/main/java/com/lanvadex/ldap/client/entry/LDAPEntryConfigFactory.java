/*
 * Builds LDAPEntryConfig maps that tie the user or group keys to directory attribute names, plus a
 * preset that uses Active Directory attribute names.
 */
package com.lanvadex.ldap.client.entry;

public class LDAPEntryConfigFactory
{
	protected static final String AD_USER_USERNAME = "sAMAccountName";
	protected static final String AD_USER_NAME = "cn";
	protected static final String AD_USER_EMAIL = "mail";
	protected static final String AD_GROUP_USERNAME = "sAMAccountName";
	protected static final String AD_GROUP_NAME = "cn";

	/**
	 * Each argument becomes the attribute read for its key; the username attribute is the one
	 * AdminBasedAuthenticationModel matches when it searches.
	 */
	public static LDAPEntryConfig createUserEntryConfig(String usernameAttr, String nameAttr, String emailAttr)
	{
		LDAPEntryConfig userConf = new LDAPEntryConfig();
		userConf.put(LDAPUser.USERNAME_KEY, usernameAttr);
		userConf.put(LDAPUser.NAME_KEY, nameAttr);
		userConf.put(LDAPUser.EMAIL_KEY, emailAttr);
		return userConf;
	}

	public static LDAPEntryConfig createGroupEntryConfig(String usernameAttr, String nameAttr)
	{
		LDAPEntryConfig groupConf = new LDAPEntryConfig();
		groupConf.put(LDAPGroup.USERNAME_KEY, usernameAttr);
		groupConf.put(LDAPGroup.NAME_KEY, nameAttr);
		return groupConf;
	}

	/**
	 * Maps username to sAMAccountName, name to cn and email to mail.
	 */
	public static LDAPEntryConfig getDefaultActiveDirectoryUserConfig()
	{
		return createUserEntryConfig(AD_USER_USERNAME, AD_USER_NAME, AD_USER_EMAIL);
	}
}
