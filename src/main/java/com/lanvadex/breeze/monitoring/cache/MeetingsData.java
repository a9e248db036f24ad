/*
 * Serializable container of MeetingData values keyed by MeetingKey, backed by a synchronized
 * HashMap. Every method delegates directly to that one map.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingsData implements Serializable
{
	private static final Logger logger = LogManager.getLogger(MeetingsData.class);
    /**
     * Collections.synchronizedMap locks individual calls only. Iterating over getMap(), keySet()
     * or values() must be done while synchronized on the map, and those views read and write the
     * backing map.
     */
    private Map<MeetingKey, MeetingData> map = Collections.synchronizedMap(new HashMap<MeetingKey, MeetingData>());
	
	public MeetingsData()
	{}

	public Map<MeetingKey, MeetingData> getMap() {
		return map;
	}

	/**
	 * Widens the map's int size to long.
	 */
	public long getSize()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}

	public MeetingData get(MeetingKey key)
	{
		return map.get(key);
	}

	public void put(MeetingKey key, MeetingData data)
	{
		map.put(key, data);
	}

	public void remove(MeetingKey key)
	{
		map.remove(key);
	}

	public boolean containsKey(MeetingKey key)
	{
		return (map.containsKey(key));
	}

	public boolean containsValue(MeetingData data)
	{
		return (map.containsValue(data));
	}

	public Set<MeetingKey> keySet()
	{
		return map.keySet();
	}

	public Collection<MeetingData> values()
	{
		return map.values();
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
}
