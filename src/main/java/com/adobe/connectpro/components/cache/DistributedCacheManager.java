package com.adobe.connectpro.components.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches meant to be shared by the servers of a cluster. Without a shared cache service
 * (usingTerracotta false) each server keeps them in its own process, and callers fall back to
 * their database lookups.
 */
public class DistributedCacheManager {
	private static final Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
	private static volatile boolean usingTerracotta = false;

	public static boolean isUsingTerracotta() {
		return usingTerracotta;
	}

	public static void setUsingTerracotta(boolean using) {
		usingTerracotta = using;
	}

	public static Cache getCache(String name) {
		// These are separate from the LocalCacheManager caches of the same name, though both are
		// MapCache.
		return caches.computeIfAbsent(name, LocalCacheManager.MapCache::new);
	}

	/**
	 * A snapshot copy, so callers can iterate while new caches are added.
	 */
	public static Collection<Cache> getCaches() {
		return new ArrayList<Cache>(caches.values());
	}
}
