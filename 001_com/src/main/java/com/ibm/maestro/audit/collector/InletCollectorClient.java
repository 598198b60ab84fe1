package com.ibm.maestro.audit.collector;

import com.ibm.purescale.audit.collector.AbstractEventCollector;
import com.ibm.purescale.audit.exception.AuditEventException;

import java.util.Map;
import java.util.Properties;

/**
 * Event collector client.
 * <p>
 * This class defines the collector used for gathering audit events; collected
 * events are archived through the {@link RESTArchiverClient}.
 */
public class InletCollectorClient extends AbstractEventCollector {

    public InletCollectorClient(Properties parms) throws AuditEventException {
        super(parms);
    }

    @Override
    public void setArchiverClient(Map<?, ?> parms) {
        // The parms map is not read; every call replaces the inherited archiver client with a new
        // RESTArchiverClient.
        archiverclient = new RESTArchiverClient();
    }
}
