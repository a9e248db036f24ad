package com.adobe.connectpro.components.cache;

/**
 * Lookup counts of a cache: a hit found a value, a miss did not.
 */
public interface CacheStatistics {
	/**
	 * In MapCache only get is counted; containsKey changes neither count.
	 */
	long getCacheHits();

	long getCacheMisses();
}
