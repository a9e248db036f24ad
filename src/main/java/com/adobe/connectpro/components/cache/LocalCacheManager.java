package com.adobe.connectpro.components.cache;

import com.adobe.connectpro.components.cache.key.Key;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The caches of this server process, made on first use by name.
 */
public class LocalCacheManager {
	private static final Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	public static Cache getCache(String name) {
		// computeIfAbsent makes one cache per name even when threads ask at once, so every caller
		// shares its values and counts.
		return caches.computeIfAbsent(name, MapCache::new);
	}

	public static Collection<Cache> getCaches() {
		// A snapshot copy; caches made after this call are not in it.
		return new ArrayList<Cache>(caches.values());
	}

	/**
	 * A cache held in a map of this process, counting its hits and misses.
	 */
	static class MapCache implements Cache, CacheStatistics {
		private static final Logger logger = LogManager.getLogger(MapCache.class);
		private final String name;
		private final Map<Key, Object> map = new ConcurrentHashMap<Key, Object>();
		private final AtomicLong hits = new AtomicLong();
		private final AtomicLong misses = new AtomicLong();

		MapCache(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Object get(Key key) {
			Object value = map.get(key);
			(value == null ? misses : hits).incrementAndGet();
			return value;
		}

		public void put(Key key, Object value) {
			// ConcurrentHashMap rejects null values, so null clears the entry instead.
			if (value == null)
				map.remove(key);
			else
				map.put(key, value);
		}

		public boolean containsKey(Key key) {
			return map.containsKey(key);
		}

		public int size() {
			return map.size();
		}

		public void clear() {
			map.clear();
		}

		/**
		 * The serialized size of the values; values that do not serialize count nothing.
		 */
		public long memoryUsed() {
			// Each call serializes every value in full, so its cost grows with the cache.
			long total = 0;
			for (Object value : map.values()) {
				if (!(value instanceof Serializable))
					continue;
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bytes);
					out.writeObject(value);
					out.close();
					// Includes the 4-byte stream header written for each value.
					total += bytes.size();
				} catch (Exception e) {
					logger.debug("cannot size a value of cache " + name + ": " + e.getMessage());
				}
			}
			return total;
		}

		public long getCacheHits() {
			return hits.get();
		}

		public long getCacheMisses() {
			return misses.get();
		}
	}
}
