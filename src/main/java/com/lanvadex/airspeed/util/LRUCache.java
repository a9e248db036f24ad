/*
 * Access-ordered map that caps its size at maxEntries by dropping the least recently used entry
 * after each insert.
 */
package com.lanvadex.airspeed.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LRUCache extends LinkedHashMap
{
    private static final Logger logger = LogManager.getLogger(LRUCache.class);

	private static final long serialVersionUID = 1L;
	
	private static final float LOAD_FACTOR = 0.75f;
	private long m_maxEntries;
	
	public LRUCache(long maxEntries) 
	{
	    // access-ordered map sized so that maxEntries fit without rehashing
	    super((int) Math.ceil(maxEntries / LOAD_FACTOR) + 1, LOAD_FACTOR, true);
	    m_maxEntries = maxEntries;
	}
	
	/**
	 * Called by LinkedHashMap after each put; returning true evicts the eldest entry, which is the
	 * least recently accessed.
	 */
	protected boolean removeEldestEntry(Map.Entry eldest) 
	{
	    boolean isPrune = ((size() > m_maxEntries)==true);	    
	    if (logger.isDebugEnabled())
	    {
	    	logger.debug("removeEldest, size=" + size() + ", isPrune=" + isPrune);
	    }
	    return ((size() > m_maxEntries)==true);
	}

}
