/*
 * Represents a user principal whose attributes arrive as a string map, read for first and last
 * name under the "first-name" and "last-name" keys. A new password is held apart from that map and
 * set separately. getPrincipalID wraps the inherited ID in a UserID.
 */
package com.lanvadex.breeze.sync.model;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TargetUser extends TargetPrincipal
{
	private static final Logger logger = LogManager.getLogger(TargetUser.class);

	private static final String FIELD_FIRSTNAME = "first-name";
	private static final String FIELD_LASTNAME = "last-name";

	private String newPassword = null;
	private Map<String, String> allFields;


	public TargetUser(String id, boolean isExternal, Map<String, String> fields)
	{
		super(id, isExternal);
		allFields = fields;
	}


	public String getFirstname()
	{
		if (getAllFields() == null)
			return null;
		return getAllFields().get(FIELD_FIRSTNAME);
	}


	public String getLastname()
	{
		if (getAllFields() == null)
			return null;
		return getAllFields().get(FIELD_LASTNAME);
	}


	/**
	 * Returns the map given to the constructor by reference, or the shared empty map when it was
	 * null, so later changes to the caller's map show through here.
	 */
	public Map<String, String> getAllFields()
	{
		return emptyIfNull(allFields);
	}


	public PrincipalID getPrincipalID()
	{
		return new UserID(getID());
	}


	public String toString()
	{
		StringBuilder b = new StringBuilder(super.toString());
		b.append("\n AllFields:");
		Map<String, String> m = getAllFields();
		if (m == null)
		{
			b.append(" null");
		}
		else
		{
			// Prints each field on its own indented line in the map's iteration order, before the
			// name lines that read the same map again.
			for (Iterator<String> iter = m.keySet().iterator();  iter.hasNext(); )
			{
				String k = iter.next();
				b.append("\n    " + k + ": " + m.get(k));
			}
		}
		b.append("\n Firstname: " + getFirstname());
		b.append("\n Lastname: " + getLastname());
		return b.toString();
	}


	public String getNewPassword()
	{
		return newPassword;
	}


	public void setNewPassword(String password)
	{
		this.newPassword = password;
	}
}
