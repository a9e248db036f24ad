package com.lanvadex.ldap.client.entry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * A class which stores information about how to populate an LDAP entry. The keys for this Map are defined by the specific types of LDAP entries
 * defined in the LDAPEntryFactory. The Strings for the values for each key represent attributes in the Directory which will be used to retrieve
 * values for the corresponding entries.
 */
public class LDAPEntryConfig extends HashMap
{
	private static final Logger logger = LogManager.getLogger(LDAPEntryConfig.class);

	static final long serialVersionUID = 1L;

	/**
	 * Holds the result of getReturnAttributes; put sets isDirty, which marks it for rebuilding.
	 */
	private String[] keys = null;
	private boolean isDirty = true;

	public LDAPEntryConfig()
	{}

	/**
	 * Get the value of a certain key. This will be a String representation of the key which will be used as an Attribute ID.
	 * 
	 * @param key The key for which this value will be retrieved.
	 * @return The associated value for this key.
	 */
	public String getValue(Object key)
	{
		// Concatenation turns any value into a String; a key that is missing yields "null".
		return "" + get(key);
	}

	public Object put(Object key, Object obj)
	{
		Object retObj = super.put(key, obj);
		isDirty = true;
		return retObj;
	}

	/**
	 * from the raw Map, creates a String[] of appropriate attribute IDs.
	 * 
	 * @return a String[] of attribute Ids to retrieve
	 */
	public String[] getReturnAttributes()
	{
		if (keys != null && !isDirty)
			return keys;

		Collection attrIdList = values();
		// One slot per mapped value, so an attribute mapped by two keys appears twice; every value
		// must be a String for the cast below.
		keys = new String[attrIdList.size()];

		Iterator it = attrIdList.iterator();
		for (int i = 0; i < keys.length && it.hasNext(); i++)
			keys[i] = (String) it.next();

		isDirty = true;
		return keys;
	}
}
