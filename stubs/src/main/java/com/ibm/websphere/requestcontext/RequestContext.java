/*
 * Stand-in for the platform's request-context service (com.ibm.websphere.requestcontext): a zone
 * handler attaches to the current thread's request and gets the id it answers to; a handler
 * attached later for the same zone on that thread replaces (and deactivates) the earlier one.
 */
package com.ibm.websphere.requestcontext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RequestContext {

	/** Answered by a zone handler when a path names no value. */
	public static final Object NO_VALUE = new Object() {
		public String toString() {
			return "NO_VALUE";
		}
	};

	private final AtomicLong ids = new AtomicLong();

	private final ThreadLocal<Map<String, Object[]>> zones = new ThreadLocal<Map<String, Object[]>>() {
		protected Map<String, Object[]> initialValue() {
			return new HashMap<String, Object[]>();
		}
	};

	public Long attach(RequestZoneHandler handler) {
		Long id = Long.valueOf(ids.incrementAndGet());
		Object[] old = zones.get().put(handler.getZoneName(), new Object[] { handler, id });
		if (old != null)
			((RequestZoneHandler) old[0]).deactivate((Long) old[1]);
		return id;
	}
}
