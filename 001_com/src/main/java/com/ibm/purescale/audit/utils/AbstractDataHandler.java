/*
 * Defines the contract for storing audit event records keyed by event ID: create, remove, modify,
 * list and read back, each able to fail with AuditEventException. The constructor accepts a
 * property map but keeps nothing from it.
 */
package com.ibm.purescale.audit.utils;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;

import java.util.Map;

public abstract class AbstractDataHandler {
	
	public AbstractDataHandler (Map properties) {
		
	}
	
	public abstract void createRecord(String eventID, AbstractEventRecord event) throws AuditEventException;
	
	public abstract void removeRecord (String eventID) throws AuditEventException;
	
	public abstract void modifyRecord (String eventID, Map authDetails) throws AuditEventException;
	
	public abstract String[] listRecord() throws AuditEventException;
	
	public abstract AbstractEventRecord getEventRecord (String eventID) throws AuditEventException;
	
}
