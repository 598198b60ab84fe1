package com.ibm.maestro.audit.collector;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;

/**
 * Implementations return false when a post does not succeed. The collector then keeps the event in
 * temporary storage.
 */
public interface IArchiverClient {
	/**
	 * Post an event record to the audit collector server.
	 * 
	 * @param eventID
	 * @param event
	 * @throws AuditEventException
	 */
	public boolean postEvent(String eventID, AbstractEventRecord event) throws AuditEventException;

	/**
	 * Post serialized event data to the audit collector server.
	 * 
	 * @param eventID
	 * @param eventData
	 * @throws AuditEventException
	 */
	public boolean postEvent(String eventID, String eventData) throws AuditEventException;
}
