/*
 * Keeps an in-memory registry of events that have been started but not yet recorded, keyed by
 * event ID, together with helpers that choose IDs and detect blank strings. Every read and write
 * of the shared static map happens while holding that map's lock, so threads see one consistent
 * set of entries. An event enters through storeEventInformation, is found by addEventData and
 * getEvent, and leaves through removeEventFromListByID.
 */
package com.ibm.maestro.audit.collector;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCollectorHelper {

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public EventCollectorHelper() {
	}

	private static final String		CLASS_NAME					= EventCollectorHelper.class.getCanonicalName();
	private static final Logger		_logger						= Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages"); //$NON-NLS-1$
	/**
	 * Static, so one map is shared by all callers of this class; HashMap has no locking of its
	 * own, which is why each access below is wrapped in synchronized on this map.
	 */
	private static Map<String, AbstractEventRecord>	currentEventList		= new HashMap<String, AbstractEventRecord>();
	public static final int			NO_FILES_TO_BE_RECOVERED	= 0;
	public static final int			ALL_DATA_RECOVERED			= 1;
	public static final int			SOME_FAILED_TO_RECOVER		= 2;
	protected static final String	NULL_STRING					= ""; //$NON-NLS-1$
	static final long				serialVersionUID			= 2221321637830611837L;

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected static void storeEventInformation(String eventID, AbstractEventRecord event) throws AuditEventException {
		// add to the current event list
		synchronized (currentEventList) {
			// eventIDExists takes the same lock again; Java monitors are reentrant, so the nested
			// lock does not block. A duplicate ID throws and leaves the existing entry unchanged.
			if (eventIDExists(eventID)) {
				if (_logger.isLoggable(Level.SEVERE))
					_logger.logp(Level.SEVERE, CLASS_NAME, "storeEventInformation", AuditMessageConstants.getNLSMessage("EVENT_ID_CONFLICT", eventID)); //$NON-NLS-1$ //$NON-NLS-2$
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_ID_CONFLICT", eventID)); //$NON-NLS-1$
			}

			currentEventList.put(eventID, event);
		}
	}

	/**
	 * Add additional data into the current event
	 * 
	 * @param eventID
	 * @param additionalData
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void addEventData(String eventID, Map additionalData) throws AuditEventException {
		// 1. add data into the AuditEventRecord
		synchronized (currentEventList) {
			AbstractEventRecord event = currentEventList.get(eventID);
			if (event == null) {
				if (_logger.isLoggable(Level.SEVERE))
					_logger.logp(Level.SEVERE, CLASS_NAME, "addEventData", AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID)); //$NON-NLS-1$ //$NON-NLS-2$
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID)); //$NON-NLS-1$
			}
			// The record is changed in place, so the map still holds the same object and later
			// getEvent calls see the added data.
			event.addEventData(additionalData);
		}
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static AbstractEventRecord getEvent(String eventID) throws AuditEventException {
		AbstractEventRecord event = null;
		synchronized (currentEventList) {
			event = currentEventList.get(eventID);
			// A missing ID throws rather than returning null, so callers such as recordEvent never
			// receive a null record.
			if (event == null) {
				if (_logger.isLoggable(Level.SEVERE))
					_logger.logp(Level.SEVERE, CLASS_NAME, "getEvent", AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID)); //$NON-NLS-1$ //$NON-NLS-2$
				throw new AuditEventException(AuditMessageConstants.getNLSMessage("EVENT_NOT_FOUND", eventID)); //$NON-NLS-1$
			}
		}
		return event;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static AbstractEventRecord removeEventFromListByID(String eventID) {
		synchronized (currentEventList) {
			// Returns the removed record, or null when the ID was not in the map; an unknown ID
			// does not throw.
			return currentEventList.remove(eventID);
		}
	}

	/**
	 * If no event ID is specified, generate one. If the event ID is already in use, generate a new one instead of aborting.
	 * 
	 * @param eventID
	 * @return the event ID to use
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String generateEventID(String eventID) {
		// Example: null or "  " becomes a fresh random UUID; "job1" already in the map becomes
		// "job1_" followed by a random UUID; an unused "job1" is returned unchanged.
		if (isNullParameter(eventID))
			eventID = UUID.randomUUID().toString();
		else if (eventIDExists(eventID))
			eventID = eventID + "_" + UUID.randomUUID().toString(); //$NON-NLS-1$
		return eventID;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static boolean eventIDExists(String eventID) {
		synchronized (currentEventList) {
			return currentEventList.get(eventID) != null;
		}
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static boolean isNullParameter(String str) {
		// The trim makes whitespace-only input count as null, so " " returns true.
		return str == null || str.trim().equals(NULL_STRING);
	}
}
