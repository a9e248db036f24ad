/*
 * Cache key for one meeting on one host. Equality and hash both come from the meeting id and host
 * id pair, and toString gives the same "meeting-<id>-<host>" string that the hash is computed
 * from.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingKey implements Key
{
	private static final Logger logger = LogManager.getLogger(MeetingKey.class);
	private String meetingId;
	private String hostId;

	public MeetingKey()
	{}
	
	public MeetingKey(String mId, String hId)
	{
		this.meetingId = mId;
		this.hostId = hId;
	}
	
	public String getId() {
		return meetingId;
	}

	public void setId(String id) {
		this.meetingId = id;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hId) {
		this.hostId = hId;
	}

	
	/**
	 * Two keys are equal only when both the meeting id and the host id match by String.equals. For
	 * example, ("m1","h1") equals ("m1","h1") but not ("m1","h2").
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof MeetingKey))
		{
			return false;
		}
		MeetingKey k = (MeetingKey) o;
		if (this.meetingId.equals(k.getId()) && this.hostId.equals(k.getHostId()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Hashes the toString form, so equal keys always produce equal hashes.
	 */
	@Override
	public int hashCode() {
		return ("meeting-"+meetingId+"-"+hostId).hashCode();
	}

	@Override
	public String toString() {
		return "meeting-"+meetingId+"-"+hostId;
	} 

}
