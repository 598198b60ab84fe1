package com.ibm.maestro.ui.user.util;

/**
 * A cached value and the absolute time, in milliseconds, at which it expires.
 */
public class CacheEntry<T> {

	private final T value;
	private final long timeout;

	public CacheEntry(T value, long timeout) {
		this.value = value;
		this.timeout = timeout;
	}

	public T getValue() {
		return value;
	}

	public long getTimeout() {
		return timeout;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > timeout;
	}
}
