/*
 * Holds the identifier and external flag shared by synchronization target principals. Subclasses
 * supply a typed PrincipalID, and toString prints a multi-line summary headed by the runtime class
 * name.
 */
package com.lanvadex.breeze.sync.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TargetPrincipal
{
	private static final Logger logger = LogManager.getLogger(TargetPrincipal.class);

	private String id;

	private boolean isExternal;


	protected TargetPrincipal(String id, boolean isExternal)
	{
		this.id = id;
		this.isExternal = isExternal;
	}


	public String getID()
	{
		return id;
	}


	public abstract PrincipalID getPrincipalID();


	public boolean isExternal()
	{
		return isExternal;
	}


	public String toString()
	{
		return getShortClassName() + ":\n ID: " + getID() + "\n isExternal: " + isExternal();
	}


	protected String getShortClassName()
	{
		// Strips the package prefix and its dot, so com.lanvadex.breeze.sync.model.TargetUser
		// gives "TargetUser".
		return getClass().getName().substring(getClass().getPackage().getName().length() + 1);
	}


	private static final Map<String, String> emptyMap = new HashMap<String, String>(0);
	/**
	 * Lets subclasses read an optional field map without null checks: a null argument yields one
	 * shared empty map, and any other map is returned as the same instance.
	 */
	protected static Map<String, String> emptyIfNull(Map<String, String> input)
	{
		return input == null ? emptyMap : input;
	}
}
