package com.ibm.purescale.audit.collector;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;

import java.util.Map;
import java.util.Properties;

/**
 * AbstractArchiverClient class defines the abstract archiver client.
 * 
 */
@SuppressWarnings("unused")
public abstract class AbstractArchiverClient implements IArchiverClient
{

	public AbstractArchiverClient() {}

   /**
    * The properties are not read at this level.
    */
   public AbstractArchiverClient(Properties pp) throws AuditEventException 
   {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.purescale.audit.collector.IArchiverClient#postEvent(java.lang
	 * .String, com.ibm.purescale.audit.event.AbstractEventRecord)
	 */
	public boolean postEvent(String eventID, AbstractEventRecord event) throws AuditEventException {
      // Serializes the record as "csv" with false as the second argument, so subclasses only
      // implement the String overload. A null event throws NullPointerException here.
      return postEvent(eventID, event.serialize("csv", false));
	}

   /**
    * Post an event
    * 
    * @param eventID   ID of the event 
    * @param data      serialized event in a format supported by the archiver client. 
    * @return          true if successful, false if failed 
    * @throws AuditEventException
    */
   public abstract boolean postEvent(String eventID, String data) throws AuditEventException;


	
	public abstract Map<String, Object> getUtilization() throws AuditEventException;
}
