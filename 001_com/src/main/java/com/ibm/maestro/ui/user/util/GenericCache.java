/*
 * Keyed store whose values are each wrapped with a time value in a CacheEntry; subclasses fill it
 * through putEntry, and storage is a size-capped, access-ordered LRU map.
 */
package com.ibm.maestro.ui.user.util;

import java.util.Collections;
import java.util.Map;

public class GenericCache<T> {


	//by default a max number of 1000 entries in the cache map
	private static final int MAX_ENTRIES = 1000;  

	/**
	 * The synchronized wrapper matters because, in access order, even a get reorders the map; past
	 * 1000 entries the least recently used entry is dropped.
	 */
	protected Map<String, CacheEntry<T>> cache = Collections.synchronizedMap(new SimpleLRUCache<String, CacheEntry<T>>(MAX_ENTRIES));

	protected void putEntry(String key, T value, long timeout){
		CacheEntry<T> entry = new CacheEntry<T>(value, timeout);
		cache.put(key, entry);
	}

	public void removeEntry(String key){
		cache.remove(key);
	}

	public CacheEntry<T> getEntry(String key){
		return cache.get(key);
	}

	protected T getEntryValue(String key){
		T val = null;
		CacheEntry<T> entry = cache.get(key);
		if(entry != null){
			// Null comes back both for a missing key and for a stored null value; the stored time
			// value is not consulted here.
			val = entry.getValue();
		}
		return val;
	}

}
