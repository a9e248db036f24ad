/*
 * Cache key for the collection of meetings on one host, compared only by host id.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingsKey implements Key
{
	private static final Logger logger = LogManager.getLogger(MeetingsKey.class);

	private String hostId;

	public MeetingsKey()
	{}
	
	public MeetingsKey(String id)
	{
		this.hostId = id;
	}
	

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hId) {
		this.hostId = hId;
	}

	
	/**
	 * Keys are equal when their host ids match by String.equals; no meeting id is involved in this
	 * key.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof MeetingsKey))
		{
			return false;
		}
		MeetingsKey k = (MeetingsKey) o;
		if (this.hostId.equals(k.getHostId()))
		{
			return true;
		}
		return false;
	}

	/**
	 * The "meetings-" prefix keeps this string distinct from MeetingKey's "meeting-..." form. The
	 * hash comes from the same string that toString returns.
	 */
	@Override
	public int hashCode() {
		return ("meetings-"+hostId).hashCode();
	}

	@Override
	public String toString() {
		return "meetings-"+hostId;
	}

}
