package com.lanvadex.ldap.client.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The abstract base class for real entries.
 * 
 */

public abstract class LDAPEntry
{
	private static final Logger logger = LogManager.getLogger(LDAPEntry.class);

	protected String dn = "";

	protected LDAPEntryConfig config = null;
	/**
	 * Maps config keys to Collections of values; retrieveData(SearchResult, String) resets it to
	 * an empty map.
	 */
	protected Map extendedAttributes = null;

	/**
	 * Fetches the DN attribute from this entry.
	 * 
	 * @return the DN of this entry.
	 */
	public String getDn()
	{
		return dn;
	}

	/**
	 * Get the value of extended attributes. getExtendedAttributeValue will return the value for this extended attribute as retrieved from the
	 * DirContext. If this entry does not have a value for this attribute, an empty ArrayList is returned.
	 * 
	 * @param attrKey The attribute for which a value is needed.
	 * @return a Java Collection containing one or more values for this attribute
	 * @throws LDAPEntryException if the attribute is not part of this entry configuration
	 */
	public Collection getExtendedAttributeValue(Object attrKey) throws LDAPEntryException
	{
		// A key missing from the config is an error, while a configured key with no value gives an
		// empty list.
		if (!config.containsKey(attrKey))
			throw new LDAPEntryException("Attribute " + attrKey + " does not exist in this entry configuration");

		Object obj = extendedAttributes.get(attrKey);
		if (obj == null)
			return new ArrayList();
		else
			return (Collection) obj;
	}

	/**
	 * This fetches data for the user from the SearchResult object supplied by the the javax.naming.directory package.
	 * 
	 * @param sr The SearchResult object for this user
	 * @param baseDN The base DN appended to the name of the search result
	 * @throws LDAPEntryException
	 */
	public void retrieveData(SearchResult sr, String baseDN) throws LDAPEntryException
	{
		// Values loaded earlier are dropped before the reload.
		extendedAttributes = new HashMap();
		
		// The result name is relative to the search base, so the base is appended; "cn=Ann" with
		// "ou=people,dc=ex" gives "cn=Ann,ou=people,dc=ex".
		String fullDN = sr.getName() + "," + baseDN;
		Attributes attrs = sr.getAttributes();


		retrieveData(attrs, fullDN);

	}

	/**
	 * This method should be implemented to load the data from an Attributes object
	 * 
	 * @param attrs The Attribute object for this user
	 * @param baseDN The full DN of this entry
	 * @throws LDAPEntryException
	 */
	public abstract void retrieveData(Attributes attrs, String baseDN) throws LDAPEntryException;
}
