/*
 * Stand-in for the zero web runtime's global context: values addressed by URI in the zones
 * /config (settings loaded at start), /app, /tmp and /storage (shared by all requests), /request
 * and /event (the current thread's request and event) and /user (the session of the current
 * request). "path#key" addresses an entry of the map stored at path. zpost appends to the list
 * stored at a path; zpost("/user#invalidate", ...) ends the current session.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalContext {

	private static final Map<String, Object> CONFIG = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final Map<String, Object> APP = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final Map<String, Object> TMP = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final Map<String, Object> STORAGE = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<String, Map<String, Object>>();

	/** The request, event and user zones of the current thread. */
	private static class Local {
		Map<String, Object> request = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Object> event = new HashMap<String, Object>();
		String sessionId;
	}

	private static final ThreadLocal<Local> LOCAL = new ThreadLocal<Local>() {
		@Override
		protected Local initialValue() {
			return new Local();
		}
	};

	public static Object zget(String uri) {
		return zget(uri, null);
	}

	public static Object zget(String uri, Object defaultValue) {
		int hash = uri.indexOf('#');
		String path = hash < 0 ? uri : uri.substring(0, hash);
		Map<String, Object> zone = zone(path, false);
		Object value = zone == null ? null : zone.get(key(path));
		if (hash >= 0) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(uri.substring(hash + 1)) : null;
		}
		return value == null ? defaultValue : value;
	}

	@SuppressWarnings("unchecked")
	public static void zput(String uri, Object value) {
		int hash = uri.indexOf('#');
		String path = hash < 0 ? uri : uri.substring(0, hash);
		Map<String, Object> zone = zone(path, true);
		String key = key(path);
		if (hash >= 0) {
			Map<String, Object> map = (Map<String, Object>) zone.get(key);
			if (map == null) {
				map = new HashMap<String, Object>();
				zone.put(key, map);
			}
			map.put(uri.substring(hash + 1), value);
		} else if (value == null) {
			zone.remove(key);
		} else {
			zone.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public static void zpost(String uri, Object value) {
		if (uri.startsWith("/user#invalidate")) {
			Local local = LOCAL.get();
			if (local.sessionId != null) {
				SESSIONS.remove(local.sessionId);
				local.sessionId = null;
			}
			return;
		}
		Map<String, Object> zone = zone(uri, true);
		List<Object> list = (List<Object>) zone.get(key(uri));
		if (list == null) {
			list = new ArrayList<Object>();
			zone.put(key(uri), list);
		}
		list.add(value);
	}

	private static String key(String path) {
		int slash = path.indexOf('/', 1);
		return slash < 0 ? "" : path.substring(slash + 1);
	}

	private static Map<String, Object> zone(String path, boolean create) {
		int slash = path.indexOf('/', 1);
		String zone = slash < 0 ? path.substring(1) : path.substring(1, slash);
		if ("config".equals(zone)) return CONFIG;
		if ("app".equals(zone)) return APP;
		if ("tmp".equals(zone)) return TMP;
		if ("storage".equals(zone)) return STORAGE;
		if ("request".equals(zone)) return LOCAL.get().request;
		if ("event".equals(zone)) return LOCAL.get().event;
		if ("user".equals(zone)) return userZone(create);
		throw new IllegalArgumentException("Unknown zone: " + path);
	}

	private static Map<String, Object> userZone(boolean create) {
		Local local = LOCAL.get();
		Map<String, Object> user = local.sessionId == null ? null : SESSIONS.get(local.sessionId);
		if (user == null && create) {
			local.sessionId = UUID.randomUUID().toString();
			user = new ConcurrentHashMap<String, Object>();
			SESSIONS.put(local.sessionId, user);
		}
		return user;
	}

	// ---- used by the stand-in's HTTP front and event engine ----

	/** Starts a fresh request zone on this thread, joined to the session of that id if it exists. */
	public static void beginRequest(String sessionId) {
		Local local = new Local();
		local.sessionId = sessionId != null && SESSIONS.containsKey(sessionId) ? sessionId : null;
		LOCAL.set(local);
	}

	/** The id of the current session, or null when the request has none. */
	public static String getSessionId() {
		return LOCAL.get().sessionId;
	}

	/** All entries of the request zone whose key starts with the prefix, keyed by the rest. */
	public static Map<String, Object> requestEntries(String prefix) {
		Map<String, Object> result = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, Object> e : LOCAL.get().request.entrySet()) {
			if (e.getKey().regionMatches(true, 0, prefix, 0, prefix.length())) {
				result.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return result;
	}

	/** Ends every session whose user zone the test accepts; answers how many ended. */
	public static int invalidateSessions(java.util.function.Predicate<Map<String, Object>> test) {
		int n = 0;
		for (Map.Entry<String, Map<String, Object>> e : SESSIONS.entrySet()) {
			if (test.test(e.getValue()) && SESSIONS.remove(e.getKey()) != null) n++;
		}
		return n;
	}

	/** Replaces the event zone of this thread, returning the one it held. */
	public static Map<String, Object> swapEvent(Map<String, Object> event) {
		Local local = LOCAL.get();
		Map<String, Object> old = local.event;
		local.event = event;
		return old;
	}
}
