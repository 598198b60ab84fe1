/*
 * Defines the storage contract for audit event records by event ID: a subclass creates, removes,
 * modifies, lists and reads them, reporting failures as AuditEventException.
 */
package com.ibm.maestro.audit.utils;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;

import java.util.Map;

public abstract class AbstractDataHandler {
	
	
	/**
	 * The base class does nothing with the config map; subclasses read their own settings from it.
	 */
	public AbstractDataHandler(Map config){ 	}

	public abstract void createRecord(String eventID, AbstractEventRecord aevt) throws AuditEventException;
	public abstract void removeRecord(String eventID)throws AuditEventException;
	public abstract void modifyRecord(String eventID, Map properties)throws AuditEventException;
	public abstract String[] listRecord()throws AuditEventException;
	public abstract AbstractEventRecord getEventRecord(String eventID)throws AuditEventException;

}
