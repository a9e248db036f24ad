package com.adobe.connectpro.components.cache;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * A named cache of values by key.
 */
public interface Cache {
	String getName();

	Object get(Key key);

	/**
	 * MapCache treats a null value as removal of the key.
	 */
	void put(Key key, Object value);

	boolean containsKey(Key key);

	int size();

	void clear();

	/**
	 * Approximate bytes held by the cached values.
	 */
	long memoryUsed();
}
