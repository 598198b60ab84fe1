/*
 * Stand-in for the zero web runtime's event engine. Handlers come from the handler table
 * (/config/handlers, a list of HandlerInfo maps). fire runs, in table order, every handler that
 * takes the event and whose condition matches, calling its on<Event> method with the event zone
 * set to the event data plus _name and the condition's named groups. dispatchRequest runs one
 * HTTP request through the events requestBegin, validateToken, resolveHandlers, the method
 * (GET, POST, ...), render (when /request/view is set: the render handlers whose condition holds,
 * else the view engine's template) and log.
 */
package zero.core.events;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.views.ViewEngine;

public class EventEngine {

	private static final Logger logger = Logger.getLogger(EventEngine.class.getName());
	private static final Pattern NAMED_GROUP = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");
	private static final Map<String, Object> INSTANCES = new HashMap<String, Object>();

	/** Fires the event; answers the event zone as the handlers left it. */
	public static Map<String, Object> fire(String event, Map<String, Object> eventData) {
		Map<String, Object> zone = new HashMap<String, Object>();
		if (eventData != null) zone.putAll(eventData);
		zone.put("_name", event);
		Map<String, Object> old = GlobalContext.swapEvent(zone);
		try {
			for (HandlerData hd : match(event)) {
				zone.putAll(hd.eventData);
				try {
					invoke(hd.info, event);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			GlobalContext.swapEvent(old);
		}
		return zone;
	}

	/** Runs the current request (its request zone already filled) through its events. */
	@SuppressWarnings("unchecked")
	public static void dispatchRequest() {
		String method = (String) GlobalContext.zget("/request/method");
		try {
			fire("requestBegin", null);
			fire("validateToken", null);
			Map<String, Object> resolved = fire("resolveHandlers", null);
			List<HandlerData> handlers = (List<HandlerData>) resolved.get("resolvedHandlers");
			if (handlers == null || handlers.isEmpty()) handlers = match(method);
			if (handlers.isEmpty()) {
				GlobalContext.zput(GlobalContextURIs.Request.STATUS, 404);
			}
			for (HandlerData hd : handlers) {
				Map<String, Object> zone = new HashMap<String, Object>();
				if (hd.eventData != null) zone.putAll(hd.eventData);
				zone.put("_name", method);
				Map<String, Object> old = GlobalContext.swapEvent(zone);
				try {
					invoke(hd.info, method);
				} finally {
					GlobalContext.swapEvent(old);
				}
			}
		} catch (Throwable t) {
			Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
			logger.log(Level.WARNING, "Handler failed for " + GlobalContext.zget("/request/uri"), cause);
			GlobalContext.zput(GlobalContextURIs.Request.STATUS, 500);
			GlobalContext.zput("/request/error/message", cause.getMessage());
			GlobalContext.zput("/request/view", "error");
		}
		if (GlobalContext.zget("/request/view") != null && GlobalContext.zget("/request/viewRendered") == null) {
			try {
				if (match("render").isEmpty()) ViewEngine.render();
				else fire("render", null);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "View failed", e);
			}
		}
		try {
			fire("log", null);
		} catch (Throwable t) {
			logger.log(Level.WARNING, "log event failed", t);
		}
	}

	/** The handlers of the table that take the event and whose condition holds now. */
	@SuppressWarnings("unchecked")
	static List<HandlerData> match(String event) {
		List<HandlerData> result = new ArrayList<HandlerData>();
		List<Map<String, Object>> table = (List<Map<String, Object>>) GlobalContext.zget("/config/handlers");
		if (table == null || event == null) return result;
		for (Map<String, Object> entry : table) {
			Object events = entry.get("events");
			boolean takes = events instanceof Collection ? ((Collection<?>) events).contains(event) : event.equals(events);
			if (!takes) continue;
			HandlerInfo info = new HandlerInfo();
			info.events = events;
			info.handler = (String) entry.get("handler");
			info.conditions = (String) entry.get("conditions");
			info.instanceData = (Map<String, Object>) entry.get("instanceData");
			Map<String, Object> groups = new HashMap<String, Object>();
			if (info.conditions != null) {
				int op = info.conditions.indexOf("=~");
				Object value = GlobalContext.zget(info.conditions.substring(0, op).trim());
				Matcher m = Pattern.compile(info.conditions.substring(op + 2).trim()).matcher(String.valueOf(value));
				if (value == null || !m.matches()) continue;
				Matcher names = NAMED_GROUP.matcher(m.pattern().pattern());
				while (names.find()) groups.put(names.group(1), m.group(names.group(1)));
			}
			result.add(new HandlerData(info, groups));
		}
		return result;
	}

	private static void invoke(HandlerInfo info, String event) throws Exception {
		String name = info.handler.endsWith(".class") ? info.handler.substring(0, info.handler.length() - 6) : info.handler;
		Object handler = instance(name, info.instanceData);
		Method m = handler.getClass().getMethod("on" + Character.toUpperCase(event.charAt(0)) + event.substring(1));
		try {
			m.invoke(handler);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
			throw e;
		}
	}

	/** Handlers without instance data are made once; others for each use, from their data. */
	@SuppressWarnings("rawtypes")
	private static Object instance(String name, Map instanceData) throws Exception {
		Class<?> c = Class.forName(name);
		if (instanceData != null) {
			try {
				Constructor<?> k = c.getConstructor(Map.class);
				return k.newInstance(instanceData);
			} catch (NoSuchMethodException e) {
				// no constructor for instance data
			}
		}
		synchronized (INSTANCES) {
			Object o = INSTANCES.get(name);
			if (o == null) {
				o = c.getDeclaredConstructor().newInstance();
				INSTANCES.put(name, o);
			}
			return o;
		}
	}
}
