package com.ibm.maestro.audit.collector;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.event.AuditEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.maestro.audit.utils.AbstractDataHandler;
import com.ibm.maestro.audit.utils.AuditDataFileHandler;
import com.ibm.ws.ffdc.FFDCFilter;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Each started event is kept in two places: the temporary data handler, which holds it until a
 * post succeeds, and the shared in-memory list in EventCollectorHelper. Subclasses supply the
 * archiver client through setArchiverClient.
 */
public abstract class AbstractEventCollector {
	private boolean						isTest						= false;
	private static final String			CLASS_NAME					= AbstractEventCollector.class.getCanonicalName();
	private static final Logger			logger						= Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages"); //$NON-NLS-1$
	public static final String			KEY_HANDLER_TYPE			= "collector.handler"; //$NON-NLS-1$
	/**
	 * Return codes of checkAndProcessRemainedFiles. EventCollectorHelper declares the same three
	 * values.
	 */
	public static final int				NO_FILES_TO_BE_RECOVERED	= 0;
	public static final int				ALL_DATA_RECOVERED			= 1;
	public static final int				SOME_FAILED_TO_RECOVER		= 2;
	protected IArchiverClient			archiverclient;
	protected AbstractDataHandler		temporarydatahandler;
	static final long					serialVersionUID			= 5820846565230599032L;

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected AbstractEventCollector() {
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "AbstractEventCollector", "COLLECTOR_INITIALIZATION"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AbstractEventCollector(Properties pp) throws AuditEventException {
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "AbstractEventCollector", "Initialize: " + pp); //$NON-NLS-1$
		// init runs inside this constructor, so a subclass's setArchiverClient runs before that
		// subclass's own field initializers.
		init(pp);
	}

	/**
	 * Called as the last step of init with the same map, and only after the temporary data handler
	 * has been built.
	 */
	public abstract void setArchiverClient(Map<?, ?> params);

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void init(Map<?, ?> pp) throws AuditEventException {
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "init", "COLLECTOR_INITIALIZATION_PARAMETERS", pp); //$NON-NLS-1$ //$NON-NLS-2$
		//Control over parameters
		if (pp == null) {
			// A null map, a blank handler name or a handler that cannot be built all end init
			// without an exception, and temporarydatahandler and archiverclient keep their earlier
			// values.
			logger.logp(Level.FINEST, CLASS_NAME, "init", "COLLECTOR_INITIALIZATION_INVALID"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		String handlertype = (String) pp.get(KEY_HANDLER_TYPE);
		if (EventCollectorHelper.isNullParameter(handlertype)) {
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "init",
						AuditMessageConstants.getNLSMessage("COLLECTOR_PARAMETER_NOT_DEFINED", KEY_HANDLER_TYPE)); //$NON-NLS-1$
			return;
		}

		// The file handler is built directly. Any other name must be a class with a public
		// constructor taking Properties, because getConstructor finds only public constructors.
		if (handlertype.equals(AuditDataFileHandler.class.getName()))
			temporarydatahandler = new AuditDataFileHandler(pp);

		else {
			try {
				// other handler classes are built through their Properties constructor
				Class<?> clazz = Class.forName(handlertype);
				Class<?>[] paramTypes = { Properties.class };
				Constructor<?> cons = clazz.getConstructor(paramTypes);
				Object[] arglist = { pp };
				// newInstance needs pp to be a Properties instance at run time. Any other Map
				// causes an IllegalArgumentException, which the catch below handles.
				this.temporarydatahandler = (AbstractDataHandler) cons.newInstance(arglist);
			} catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.audit.collector.AbstractEventCollector", "80", this, new Object[] { pp }); //$NON-NLS-1$ //$NON-NLS-2$
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, "init", e.getLocalizedMessage(), e);
				// The exception shall not stop the application
				return;
			}
		}

		// Set up the archiver client
		setArchiverClient(pp);
	}

	/**
	 * Start an event, return the eventID
	 * 
	 * @param requestor
	 * @param eventData
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String startEvent(String requestor, Map eventData) throws AuditEventException {
		return startEvent(requestor, eventData, null);
	}

	/**
	 * Start an event. In this case, requestor identifies the caller's source.
	 * 
	 * @param requestor
	 * @param eventData
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String startEvent(String requestor, Map eventData, String eventID) throws AuditEventException {
		// 1. Assign a event ID if event ID is null or existing
		eventID = EventCollectorHelper.generateEventID(eventID);

		AbstractEventRecord event = new AuditEventRecord(requestor, eventData, eventID);
		storeEventInformation(eventID, event);
		// The returned ID can differ from the one passed in, because a blank ID is replaced and an
		// ID in use gets a suffix. Callers must use the returned value in later calls.
		return eventID;
	}

	/**
	 * Start an event, return the eventID
	 * 
	 * @param requestor
	 * @param httprequest
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String startEvent(String requestor, HttpServletRequest httprequest) throws AuditEventException {
		return startEvent(requestor, httprequest, null);
	}

	/**
	 * Start an event. In this case, requestor identifies the caller's source.
	 * 
	 * @param requestor
	 * @param httprequest
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String startEvent(String requestor, HttpServletRequest httprequest, String eventID) throws AuditEventException {
		// 1. Assign a event ID if event ID is null or existing
		eventID = EventCollectorHelper.generateEventID(eventID);

		// This follows the same ID rules as the Map overload. Only the source of the record data
		// differs.
		AbstractEventRecord event = new AuditEventRecord(requestor, httprequest, eventID);
		storeEventInformation(eventID, event);
		return eventID;
	}

	/**
	 * Store an event.
	 * 
	 * 1. Store into the temporary location. 2. Store into the currentEventList
	 * 
	 * @param eventID
	 * @param event
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void storeEventInformation(String eventID, AbstractEventRecord event) throws AuditEventException {
		// The record is written to the handler before the in-memory list, so if the handler fails,
		// the list is left untouched.
		temporarydatahandler.createRecord(eventID, event);

		EventCollectorHelper.storeEventInformation(eventID, event);
	}

	/**
	 * Add additional data into the current event
	 * 
	 * @param eventID
	 * @param additionalData
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void addEventData(String eventID, Map additionalData) throws AuditEventException {
		// 1. add data into the AuditEventRecord
		EventCollectorHelper.addEventData(eventID, additionalData);
		// The in-memory record is updated first. An unknown ID throws there, before the handler is
		// touched.
		temporarydatahandler.modifyRecord(eventID, additionalData);
	}

	/**
	 * Post the event and drop it from the current event list once it is stored.
	 * 
	 * @param eventID
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean recordEvent(String eventID) throws AuditEventException {
		// This throws AuditEventException for an ID that is not in the in-memory list, including
		// one that was already recorded successfully.
		EventCollectorHelper.getEvent(eventID);
		boolean result = false;
		AbstractEventRecord event = null;
		event = EventCollectorHelper.getEvent(eventID);

		result = postAndCleanupData(eventID, event);

		// On failure the event stays in the list and in temporary storage, so recordEvent can be
		// called again with the same ID.
		if (result == true)
			EventCollectorHelper.removeEventFromListByID(eventID);
		return result;
	}

	/**
	 * Scan the temporary files for any event record file still remain in the folder.
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int checkAndProcessRemainedFiles() throws AuditEventException {
		// Records left in temporary storage are posted straight from the handler. They do not need
		// to be in the in-memory list and are never added to it.
		int ret = NO_FILES_TO_BE_RECOVERED;

		String[] remainedEvents = temporarydatahandler.listRecord();
		if (remainedEvents != null && remainedEvents.length > 0) {
			// ALL_DATA_RECOVERED stays unless a record throws or its post returns false. A record
			// whose post fails stays in storage.
			ret = ALL_DATA_RECOVERED;
			for (int i = 0; i < remainedEvents.length; i++) {
				// recover each remaining record and post it
				try {
					AbstractEventRecord event = temporarydatahandler.getEventRecord(remainedEvents[i]);
					event.setRecoveryProcess(true);
					if (!postAndCleanupData(remainedEvents[i], event))
						ret = SOME_FAILED_TO_RECOVER;
				} catch (Exception e) {
					// A record that fails is reported and skipped, so the remaining records are
					// still tried.
					FFDCFilter.processException(e, "com.ibm.maestro.audit.collector.AbstractEventCollector", "154", this, new Object[] {}); //$NON-NLS-1$ //$NON-NLS-2$
					ret = SOME_FAILED_TO_RECOVER;
					if (logger.isLoggable(Level.SEVERE))
						logger.logp(Level.SEVERE, CLASS_NAME, "checkAndProcessRemainedFiles", "FAILED_TO_RECOVER_EVENT_FROM_FILE", //$NON-NLS-1$ //$NON-NLS-2$
								new AuditEventException(AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_ID", remainedEvents[i]), //$NON-NLS-1$
										e));
				}
			}
		} else
			ret = NO_FILES_TO_BE_RECOVERED;

		return ret;
	}

	/**
	 * @param eventID
	 * @param event
	 * @return boolean
	 * @throws AuditEventException 
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean postAndCleanupData(String eventID, AbstractEventRecord event) throws AuditEventException {
		// post data to the archiver; in test mode the post is skipped
		boolean result = isTest ? true : archiverclient.postEvent(eventID, event);

		// Only a successful post removes the temporary record. When postEvent returns false or
		// throws, the record stays in temporary storage.
		if (result) {
			// 1. if succeed, log it
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "postAndCleanupData", eventID + " has been stored."); //$NON-NLS-1$ //$NON-NLS-2$
			// The guard keeps serialize from running unless FINEST is enabled.
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, "postAndCleanupData", AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_DATA_DUMP", //$NON-NLS-1$ //$NON-NLS-2$
						new Object[] { eventID, event.serialize("csv", true) })); //$NON-NLS-1$
			// 2. Remove the event record from the place it stores temporarily
			temporarydatahandler.removeRecord(eventID);
		} else {
			// if failed, log it and leave the information in the temporary storage
			if (logger.isLoggable(Level.SEVERE))
				logger.logp(Level.SEVERE, CLASS_NAME, "postAndCleanupData", "Storing event (" + eventID + ") failed."); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			if (logger.isLoggable(Level.SEVERE))
				logger.logp(Level.SEVERE, CLASS_NAME, "postAndCleanupData", AuditMessageConstants.getNLSMessage("COLLECTOR_EVENT_DATA_DUMP", //$NON-NLS-1$ //$NON-NLS-2$
						new Object[] { eventID, event.serialize("csv", true) })); //$NON-NLS-1$
		}
		return result;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AbstractDataHandler getTemporarydatahandler() {
		return temporarydatahandler;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IArchiverClient getArchiverclient() {
		return archiverclient;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isTest() {
		return isTest;
	}

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setTest(boolean isTest) {
		// In test mode nothing reaches the archiver client, but records are still removed from
		// temporary storage as if they had been posted.
		this.isTest = isTest;
	}
}
