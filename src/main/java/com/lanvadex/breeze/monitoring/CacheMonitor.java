/*
 * Reports hit, miss, entry and memory figures for the caches held by LocalCacheManager and
 * DistributedCacheManager, and can clear local caches, both as a standard MBean and as a
 * ConnectMonitor. Each getter walks the manager's current cache list on every call, so figures are
 * read live and nothing is stored. Hit and miss counts come from casting each cache to
 * CacheStatistics, which throws ClassCastException for a cache that does not implement it.
 * getAggregateMap reuses the totalling getters to build one summary row over the local caches.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.CacheStatistics;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.breeze.monitoring.mbean.CacheMonitorMBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheMonitor extends StandardMBean implements CacheMonitorMBean, ConnectMonitor {

	private static final Logger logger = LogManager.getLogger(CacheMonitor.class);

	public CacheMonitor() {
		super(CacheMonitorMBean.class, false);
	}

	/**
	 * Sums hits over every local cache and returns 0 when there are none.
	 */
	public long getHits() {
		long count = 0L;

		for (Cache c : LocalCacheManager.getCaches()) {
			CacheStatistics cs = (CacheStatistics)c;
			count += cs.getCacheHits();
		}

		return count;
	}

	public long getHits(String cache) {
		return ((CacheStatistics)LocalCacheManager.getCache(cache)).getCacheHits();
	}

	public long getMisses() {
		long count = 0L;

		for (Cache c : LocalCacheManager.getCaches()) {
			CacheStatistics cs = (CacheStatistics)c;
			count += cs.getCacheMisses();
		}

		return count;
	}

	public long getMisses(String cache) {
		return ((CacheStatistics)LocalCacheManager.getCache(cache)).getCacheMisses();
	}

	/**
	 * Counts entries in local caches only; distributed caches are summed separately by
	 * getDistributedSize.
	 */
	public long getLocalSize() {
		long count = 0L;

		for (Cache c : LocalCacheManager.getCaches()) {
			count += c.size();
		}

		return count;
	}

	public long getDistributedSize() {
		long count = 0L;

		for (Cache c : DistributedCacheManager.getCaches()) {
			count += c.size();
		}

		return count;
	}

	public long getSize(String cache) {
		return LocalCacheManager.getCache(cache).size();
	}

	public void clear() {
		for (Cache c : LocalCacheManager.getCaches()) {
			c.clear();
		}
	}

	public void clear(String cache) {
		LocalCacheManager.getCache(cache).clear();
	}

	/**
	 * Builds one row per local cache with its name, size, hits and misses, all as strings, so a
	 * caller can render the rows without knowing the types.
	 */
	@Override
	public List<Map<String, String>> getMap() {

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (Cache c : LocalCacheManager.getCaches()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", c.getName());
			map.put("size", String.valueOf(c.size()));

			CacheStatistics cs = (CacheStatistics)c;
			map.put("cachehits", String.valueOf(cs.getCacheHits()));
			map.put("cachemisses", String.valueOf(cs.getCacheMisses()));

			list.add(map);
		}

		return list;
	}

	@Override
	public Map<String, String> getAggregateMap() {
		Map<String, String> map = new HashMap<String, String>();

		long hits = getHits();
		long misses = getMisses();

		map.put("name", "summaryoflocalcaches");
		map.put("cachehits", String.valueOf(hits));
		map.put("cachemisses", String.valueOf(misses));
		map.put("count", String.valueOf(getLocalSize()));

		// With 3 hits and 1 miss the ratio is 3.0/4 = 0.75, which the default locale formats as
		// something like 75%. With no lookups the division is 0/0 and gives NaN, so the key is put
		// only when the sum is positive.
		double ratio = (Float.valueOf(hits)) / (hits+misses);
		if( (hits+misses) > 0 ) {
			map.put("cachehitratio", NumberFormat.getPercentInstance().format(ratio));
		}

		return map;
	}

	/**
	 * Adds memoryUsed only for caches that hold entries, so an empty cache contributes 0 without
	 * being asked.
	 */
	public long getLocalMemoryUsed(){
		long total = 0L;

		for(Cache cache : LocalCacheManager.getCaches()){
			if (cache.size() > 0) {
				total += cache.memoryUsed();
			}
		}

		return total;
	}

	public long getDistributedMemoryUsed(){
		long total = 0L;

		for(Cache cache : DistributedCacheManager.getCaches()){
			if (cache.size() > 0) {
				total += cache.memoryUsed();
			}
		}

		return total;
	}
}
