/*
 * Cache key pairing a name with a numeric host id. equals, hashCode and toString all use both
 * fields, and toString gives "<name>-<hostId>".
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfigKey implements Key
{
	private static final Logger logger = LogManager.getLogger(ServerConfigKey.class);

	private String name;
	private long hostId;

	public ServerConfigKey()
	{}
	
	public ServerConfigKey(String n, long id)
	{
		this.name = n;
		this.hostId = id;
	}
	

	public String getName()
	{
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getHostId() {
		return hostId;
	}

	public void setHostId(long hostId) {
		this.hostId = hostId;
	}

	
	/**
	 * Keys are equal when the names match by String.equals and the host ids are the same number.
	 * For example, ("serverconfig",7) equals ("serverconfig",7) but not ("serverconfig",8).
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof ServerConfigKey))
		{
			return false;
		}
		ServerConfigKey k = (ServerConfigKey) o;
		if (this.name.equals(k.getName()) && this.hostId == k.getHostId())
		{
			return true;
		}		
		return false;
	}

	/**
	 * Hashes the toString form, so equal keys share a hash.
	 */
	@Override
	public int hashCode() {
		return (name+"-"+hostId).hashCode();
	}

	@Override
	public String toString() {
		return name+"-"+hostId;
	}

}
