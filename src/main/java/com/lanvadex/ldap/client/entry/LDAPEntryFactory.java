package com.lanvadex.ldap.client.entry;

/**
 * This class is a factory for instantiating LDAP Entries for users and groups. By default, getUserInstance returns a new LDAPUser and
 * getGroupInstance a new LDAPGroup. By setting a different default entry factory you can create entries of your own types, for example
 * entries that retrieve additional fields from the directory.
 */
public class LDAPEntryFactory implements I_LDAPEntryFactory
{
	/**
	 * Static, so setDefaultFactory changes the factory for every caller that fetches it
	 * afterwards.
	 */
	protected static I_LDAPEntryFactory factory = new LDAPEntryFactory();

	/**
	 * Sets a custom entry factory as the default
	 */
	public static void setDefaultFactory(I_LDAPEntryFactory defaultFactory)
	{
		// The argument is stored as given, including null.
		factory = defaultFactory;
	}

	public static I_LDAPEntryFactory getDefaultFactory()
	{
		return factory;
	}

	public LDAPUser getUserInstance(LDAPEntryConfig config) throws LDAPEntryException
	{
		return new LDAPUser(config);
	}

	public LDAPGroup getGroupInstance(LDAPEntryConfig config) throws LDAPEntryException
	{
		return new LDAPGroup(config);
	}
}
