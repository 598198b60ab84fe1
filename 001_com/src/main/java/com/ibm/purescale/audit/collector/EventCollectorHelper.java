/*
 * Keeps a single static map of in-progress audit event records keyed by event ID, shared by every
 * caller in the JVM. An ID is first produced by generateEventID and then registered with
 * storeEventInformation. After that, addEventData and getEvent look the record up and throw
 * AuditEventException when it is absent, and removeEventFromListByID drops it once it is finished.
 * Each map access synchronizes on the map itself.
 */
package com.ibm.purescale.audit.collector;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.i18n.AuditMessageConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCollectorHelper {

	private static final String CLASS_NAME = EventCollectorHelper.class.getCanonicalName();
	// LOGGER
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.audit.i18n.auditmessages");
	/*
	 * Store all current event information in the list
	 */
	private static Map<String, AbstractEventRecord> currentEventList = new HashMap<String, AbstractEventRecord>();

	// Process RECOVERED DATA

	public static final int NO_FILES_TO_BE_RECOVERED = 0;

	public static final int ALL_DATA_RECOVERED = 1;

	public static final int SOME_FAILED_TO_RECOVER = 2;

	protected static final String NULL_STRING = "";

	/**
	 * Rejects a duplicate ID instead of overwriting it. The existence check and the put share one
	 * synchronized block, so two threads cannot both register the same ID, even if both passed
	 * generateEventID with it.
	 */
	protected static void storeEventInformation(String eventID, AbstractEventRecord event) throws AuditEventException {
		final String METHOD = "storeEventInformation";
		synchronized (currentEventList) {
			// eventIDExists locks the same map again; Java monitors are reentrant, so this nested
			// lock does not block.
			if (eventIDExists(eventID)) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.logp(Level.SEVERE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("EVENT_ID_CONFLICT", eventID));
				}
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_ID_CONFLICT", eventID));
			}
			currentEventList.put(eventID, event);
		}
	}

	public static void addEventData(String eventID, Map additionalData) throws AuditEventException {
		final String METHOD = "addEventData";
		synchronized (currentEventList) {
			AbstractEventRecord event = currentEventList.get(eventID);
			if (event == null) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.logp(Level.SEVERE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID));
				}
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID));
			}
			// The record is changed while the map lock is held, so it cannot interleave with
			// another thread's lookup or removal of the same ID.
			event.addEventData(additionalData);
		}
	}

	/**
	 * @param eventID
	 * @return the current event with this ID
	 * @throws AuditEventException if no such event exists
	 */
	public static AbstractEventRecord getEvent(String eventID) throws AuditEventException {
		final String METHOD = "getEvent";
		AbstractEventRecord event;
		synchronized (currentEventList) {
			event = currentEventList.get(eventID);
			if (event == null) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.logp(Level.SEVERE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID));
				}
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID));
			}
		}
		return event;
	}

	/**
	 * @param eventID
	 * @return the removed event, or null if none was found
	 */
	public static AbstractEventRecord removeEventFromListByID(String eventID) {
		AbstractEventRecord record;
		synchronized (currentEventList) {
			// Unlike getEvent, an unknown ID is not an error: Map.remove returns null and nothing
			// is logged or thrown.
			record = currentEventList.remove(eventID);
		}
		return record;
	}

	/**
	 * Returns a new ID if none is given, or a unique suffixed ID if the given
	 * one is already in use.
	 */
	public static String generateEventID(String eventID) {
		// For example, null, "" or "   " yields a fresh random UUID. "evt1" that is already stored
		// becomes "evt1_" plus a random UUID. An unused "evt1" is returned unchanged.
		if (isNullParameter(eventID)) {
			eventID = UUID.randomUUID().toString();
		} else if (eventIDExists(eventID)) {
			eventID = eventID + "_" + UUID.randomUUID().toString();
		}
		return eventID;
	}

	private static boolean eventIDExists(String eventID) {
		synchronized (currentEventList) {
			AbstractEventRecord event = currentEventList.get(eventID);
			return event != null;
		}
	}

	/*
	 * Simple utility to test null and empty string
	 */
	public static boolean isNullParameter(String value) {
		// Trimming first means a whitespace-only string also counts as empty.
		return ((value == null) || (value.trim().equals(NULL_STRING)));
	}
}
