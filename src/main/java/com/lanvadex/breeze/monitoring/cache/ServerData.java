/*
 * Serializable pairing of a string-to-string map with a timestamp. The map reference is stored and
 * returned as given, so changes through either reference are shared.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerData implements Serializable
{
	private static final Logger logger = LogManager.getLogger(ServerData.class);
	private Map<String, String> map;
	/**
	 * Holds whatever timestamp the caller supplies; nothing here reads the clock.
	 */
	private long updateTime;
	
	public ServerData()
	{}
	
	public ServerData(Map<String, String> m, long time)
	{
		this.map = m;
		this.updateTime = time;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	
}
