package com.ibm.maestro.audit.collectors;

import com.ibm.maestro.audit.collector.AbstractArchiverClient;
import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Map;

/**
 * Archiver Client for Audit Service, that should postEvents to a JDBC connection
 */
public class JDBCArchiverClient extends AbstractArchiverClient {

    static final long serialVersionUID = -9169170102737570711L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JDBCArchiverClient() 
    {
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JDBCArchiverClient(final Map<?,?> pp) throws AuditEventException
    {
        
    }
    
    /**
     * Serialize the record to CSV and post it to the archiver 
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean postEvent(String eventID, AbstractEventRecord event) throws AuditEventException {
        // Converts the record to CSV and delegates to the string overload, so both overloads give
        // the same result.
        return this.postEvent(eventID,event.serialize("csv",false));
    }
    
    
    /**
     * Post the event in CSV representation; currently does nothing and always reports success.
     *
     * @param eventID event identifier 
     * @param eventcsv event record in csv format
     */
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean postEvent(final String eventID, final String eventcsv) throws AuditEventException
	{
	    // Nothing is written. Every event is reported as posted, so callers never see a failure
	    // from this client.
	    return (true);
	}
	
	
    /**
     * Get Utilization statistics
     *
     * @return utilization statistics; currently always null
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, Object> getUtilization() throws AuditEventException
    {
        // Returns null, not an empty map; callers must handle null.
        return null;
    }



}
