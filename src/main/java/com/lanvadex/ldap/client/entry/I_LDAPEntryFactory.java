/*
 * Creates user and group entries from an LDAPEntryConfig; LDAPEntryFactory holds a replaceable
 * default implementation.
 */
package com.lanvadex.ldap.client.entry;

public interface I_LDAPEntryFactory
{
	public abstract LDAPUser getUserInstance(LDAPEntryConfig config) throws LDAPEntryException;

	public abstract LDAPGroup getGroupInstance(LDAPEntryConfig config) throws LDAPEntryException;
}
