package com.ibm.maestro.audit.collector;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;

import java.util.Map;
import java.util.Properties;

/**
 * Base for archiver clients. The record overload of postEvent is fixed here, so subclasses
 * implement only the String overload and getUtilization.
 */
public abstract class AbstractArchiverClient implements IArchiverClient {
	public static final int		MAX_EVENT_LOG_SIZE		= 2500000;
	public static final int		LOG_FULL_THRESHOLD		= 90;
	static final long			serialVersionUID		= -4605483848264509063L;

	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AbstractArchiverClient() {
		super();
	}

	/**
	 * @param pp
	 * @throws AuditEventException
	 */
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AbstractArchiverClient(Properties pp) throws AuditEventException {
	}

	@Override
	@com.ibm.ws.ras.internal.annotation.InjectedTrace(value = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean postEvent(String eventID, AbstractEventRecord event) throws AuditEventException {
		// The record is turned into CSV text with false as the second argument, while the
		// collector's log dumps pass true.
		return postEvent(eventID, event.serialize("csv", false));
	}

	/**
	 * Post an event to the audit collector server.
	 * 
	 * @param eventID
	 * @param eventData
	 * @throws AuditEventException
	 */
	@Override
	public abstract boolean postEvent(String eventID, String eventData) throws AuditEventException;

	/**
	 * Report the utilization of the client's log storage.
	 * 
	 * @return the utilization values, keyed by name
	 * @throws AuditEventException
	 */
	public abstract Map<String, Object> getUtilization() throws AuditEventException;
}
