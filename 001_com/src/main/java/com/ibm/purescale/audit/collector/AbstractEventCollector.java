package com.ibm.purescale.audit.collector;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.event.AuditEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.i18n.AuditMessageConstants;
import com.ibm.purescale.audit.utils.AbstractDataHandler;
import com.ibm.purescale.audit.utils.AuditDataFileHandler;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Event collector class is responsible for collecting audit event and store it
 * according to associated archiver properties
 * 
 */
public abstract class AbstractEventCollector {
	/**
	 * When true, postAndCleanupData treats every post as stored without calling the archiver
	 * client, so the client may stay unset.
	 */
	private boolean isTest = false;
	// LOGGER
	private static final String CLASS_NAME = AbstractEventCollector.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.audit.i18n.auditmessages");

	// KEY WORDS
	public static final String KEY_HANDLER_TYPE = "collector.handler";
	// Process RECOVERED DATA

	public static final int NO_FILES_TO_BE_RECOVERED = 0;
	/**
	 * Return codes of checkAndProcessRemainedFiles; they match the values in EventCollectorHelper.
	 */
	public static final int ALL_DATA_RECOVERED = 1;
	public static final int SOME_FAILED_TO_RECOVER = 2;

	/*
	 * Archiver client, data handler instance
	 */
	protected IArchiverClient archiverclient;

	/**
	 * Holds each event until it is posted. Records left here are replayed by
	 * checkAndProcessRemainedFiles. The field stays null until init succeeds, and methods that use
	 * it fail until then.
	 */
	protected AbstractDataHandler temporarydatahandler;

	// CONSTRUCTOR

	protected AbstractEventCollector() {
		// DEFAULT CONSTRUCTOR
		final String METHOD = "AbstractEventCollector";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "COLLECTOR_INITIALIZATION");
		}
	}

	public AbstractEventCollector(Properties pp) throws AuditEventException {
		final String METHOD = "AbstractEventCollector";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Initialize: " + pp);
		}
		// Properties is a Map, so it goes straight to init.
		init(pp);
	}

	public abstract void setArchiverClient(Map<?, ?> pp);

	public void init(Map<?, ?> pp) throws AuditEventException {
		final String METHOD = "init";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "COLLECTOR_INITIALIZATION_PARAMETERS", pp);
		}

		// With no properties, neither the data handler nor the archiver client is set.
		if (pp == null) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "COLLECTOR_INITIALIZATION_INVALID");
			return;
		}

		/*
		 * Initialize the class, check whether we have data handler
		 */
		String handlertype = (String) pp.get(KEY_HANDLER_TYPE);
		if (EventCollectorHelper.isNullParameter(handlertype)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD,
						AuditMessageConstants.getNLSMessage("COLLECTOR_PARAMETER_NOT_DEFINED", KEY_HANDLER_TYPE));
			}
			// A missing or blank handler type also leaves both unset.
			return;
		}

		/*
		 * If it is file handler is default value use default handler If
		 * handler Property is set, initialize handler with property
		 */
		if (handlertype.equals(AuditDataFileHandler.class.getName())) {
			temporarydatahandler = new AuditDataFileHandler(pp);
		} else {
			try {
				// Any other class name is loaded by reflection and must have a public constructor
				// taking Properties. pp is passed as that argument.
				Class<?> cls = Class.forName(handlertype);
				Class<?> partypes[] = new Class[1];
				partypes[0] = Properties.class;
				Constructor<?> cons = cls.getConstructor(partypes);
				Object paramlist[] = new Object[1];
				paramlist[0] = pp;
				temporarydatahandler = (AbstractDataHandler) cons.newInstance(paramlist);

			} catch (Exception e) {
				/*
				 * Let's dump the info about the exception and let it go
				 */
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, e.getLocalizedMessage(), e);
				}
				// On any reflection or cast failure the exception is only logged, and
				// setArchiverClient is not called.
				return;
			}
		}

		/*
		 * Initialize archiver client
		 */

		setArchiverClient(pp);
	}

	public String startEvent(String requestor, Map eventData) throws AuditEventException {
		return startEvent(requestor, eventData, null);
	}

	public String startEvent(String requestor, Map eventData, String eventID) throws AuditEventException {
		// A null or blank ID becomes a random UUID. An ID already in use gets "_" plus a UUID
		// appended. Callers must keep the returned ID, not the one they passed.
		eventID = EventCollectorHelper.generateEventID(eventID);
		/*
		 * Get a new audit event record, and store it information inside, when
		 * additional data is added, or event is recorded, retrieve information
		 * from the map
		 */
		AbstractEventRecord event = new AuditEventRecord(requestor, eventData, eventID);
		// The record reaches the data handler before it is registered in memory, so recovery can
		// find it even if the process stops later.
		storeEventInformation(eventID, event);
		return eventID;
	}

	public String startEvent(String requestor, HttpServletRequest httprequest) throws AuditEventException {
		return startEvent(requestor, httprequest, null);
	}

	public String startEvent(String requestor, HttpServletRequest httprequest, String eventID) throws AuditEventException {
		eventID = EventCollectorHelper.generateEventID(eventID);
		/*
		 * Get a new audit event record, and store it information inside, when
		 * additional data is added, or event is recorded, retrieve information
		 * from the map
		 */
		AbstractEventRecord event = new AuditEventRecord(requestor, httprequest, eventID);

		storeEventInformation(eventID, event);
		return eventID;
	}

	protected void storeEventInformation(String eventID, AbstractEventRecord event) throws AuditEventException {
		/*
		 * Add to the temporary data handler
		 */
		temporarydatahandler.createRecord(eventID, event);
		/*
		 * Store in the collector map
		 */
		EventCollectorHelper.storeEventInformation(eventID, event);
	}

	/**
	 * The in-memory event is updated first, so an unknown ID throws before the data handler is
	 * touched.
	 */
	public void addEventData(String eventID, Map additionalData) throws AuditEventException {

		/*
		 * Retrieve currentEvent from the currentEventList Add more data to the
		 * map
		 */

		EventCollectorHelper.addEventData(eventID, additionalData);
		/*
		 * Update data in the data handler
		 */
		temporarydatahandler.modifyRecord(eventID, additionalData);
	}

	public boolean recordEvent(String eventID) throws AuditEventException {
		EventCollectorHelper.getEvent(eventID);
		boolean result = false;
		/*
		 * If post failed, keep the record in the data handler
		 */
		AbstractEventRecord event = EventCollectorHelper.getEvent(eventID);
		// On a false result the event stays both in memory and in the handler, so recordEvent can
		// be called again for the same ID.
		result = postAndCleanupData(eventID, event);
		if (result) {
			EventCollectorHelper.removeEventFromListByID(eventID);
		}

		return result;
	}

	/**
	 * Posts every record still held by the data handler and reports whether
	 * all of them were recovered.
	 */
	public int checkAndProcessRemainedFiles() throws AuditEventException {
		final String METHOD = "checkAndProcessRemainedFiles";
		int ret = NO_FILES_TO_BE_RECOVERED;
		// A null or empty list both give NO_FILES_TO_BE_RECOVERED.
		String[] remainedEvents = temporarydatahandler.listRecord();

		if ((remainedEvents != null) && (remainedEvents.length > 0)) {
			ret = ALL_DATA_RECOVERED;
			for (int i = 0; i < remainedEvents.length; i++) {
				try {
					AbstractEventRecord event = temporarydatahandler.getEventRecord(remainedEvents[i]);
					// These events are read back from the handler and are not in the in-memory
					// list, so only the handler record is cleaned up.
					event.setRecoveryProcess(true);
					if (!postAndCleanupData(remainedEvents[i], event)) {
						ret = SOME_FAILED_TO_RECOVER;
					}
				} catch (Exception e) {
					// An exception from one record does not stop the loop; the remaining records
					// are still posted.
					ret = SOME_FAILED_TO_RECOVER;
					if (logger.isLoggable(Level.SEVERE)) {
						logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "FAILED_TO_RECOVER_EVENT_FROM_FILE", new AuditEventException(AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_ID", remainedEvents[i]), e));
					}
				}
			}
		}
		return ret;
	}

	private boolean postAndCleanupData(String eventID, AbstractEventRecord event) throws AuditEventException {
		final String METHOD = "postAndCleanupData";
		boolean result = false;
		// In test mode the archiver client is never called.
		result = isTest ? true : archiverclient.postEvent(eventID, event);
		if (result) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, eventID + " has been stored.");
			}
			if (logger.isLoggable(Level.FINEST)) {
				// The full dump is built only when FINEST is enabled.
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_DATA_DUMP", new Object[] { eventID, event.serialize("csv", true) }));
			}
			// The handler record is removed only after a successful post. On failure it stays so
			// checkAndProcessRemainedFiles can replay it.
			temporarydatahandler.removeRecord(eventID);
		} else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Storing event (" + eventID + ") failed.");
			}
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_DATA_DUMP", new Object[] { eventID, event.serialize("csv", true) }));
			}
		}
		return result;
	}

	/**
	 * @return the temporarydatahandler
	 */
	public AbstractDataHandler getTemporarydatahandler() {
		return temporarydatahandler;
	}

	/**
	 * @return the archiverclient
	 */
	public IArchiverClient getArchiverclient() {
		return archiverclient;
	}

	/**
	 * @return the isTest
	 */
   public boolean isTest() {
      return isTest;
   }

	/**
	 * @param isTest
	 *           the isTest to set
	 */
	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}
}
