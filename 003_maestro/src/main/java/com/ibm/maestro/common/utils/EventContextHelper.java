/*
 * Keeps a map of string data per event context in an EventLocal; the component lifecycle methods
 * only trace activation.
 */
package com.ibm.maestro.common.utils;

import com.ibm.websphere.event.EventLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

public class EventContextHelper {

	/**
	 * logging setup
	 */
	private static final String CLASS_NAME = EventContextHelper.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	private static final EventLocal<Map<String, String>> eventData = EventLocal.createInheritableLocal();
	

	protected void activate(ComponentContext cc) throws Exception {
    	if( logger.isLoggable(Level.FINEST) ){
    		logger.logp(Level.FINEST, CLASS_NAME, "activate", "");
    	}
	}

	protected void deactivate(ComponentContext cc) throws Exception {
	}
	
	/**
	 * Returns the map already stored for the current event context. If there is none, it creates
	 * an empty HashMap, stores it and returns it, so later calls in the same context see that map
	 * and any entries put into it.
	 */
	public static Map<String, String> getEventData() {
		Map<String, String> events = eventData.get();
		if (events == null){
			events = new HashMap<String, String>();
			eventData.set(events);
		}
		return events;
	}

	static final long serialVersionUID = 6446754458257377681L;

}
