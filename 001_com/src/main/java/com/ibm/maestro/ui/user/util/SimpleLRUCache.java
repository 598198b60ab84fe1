/*
 * LinkedHashMap kept in access order that drops its least recently used entry once a put takes it
 * past the given size.
 */
package com.ibm.maestro.ui.user.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = -6935740453899243316L;
	private int max_entries;

	public SimpleLRUCache(int size) {
		super(size + 1, 0.75f, true);
		this.max_entries = size;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// With size 1000, the 1001st put makes size() 1001, so the eldest entry is removed.
		return size() > max_entries;
	}

}
