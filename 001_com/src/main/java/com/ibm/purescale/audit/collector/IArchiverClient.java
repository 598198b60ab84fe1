package com.ibm.purescale.audit.collector;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;

/**
 * IArchiverClient interface defines the common interfaces for all archiver
 * client.
 * 
 */
public interface IArchiverClient {
	/**
	 * A false return leaves the record in the collector's data handler for later replay.
	 */
	boolean postEvent(String eventID, AbstractEventRecord event) throws AuditEventException;
	boolean postEvent(String eventID, String event) throws AuditEventException;
}
