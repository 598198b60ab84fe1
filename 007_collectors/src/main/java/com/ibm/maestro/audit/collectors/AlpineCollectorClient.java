/*
 * Provides the audit event collector used in Alpine mode, built on AbstractEventCollector. The
 * component framework calls activate with its ComponentContext and configuration map. When a
 * context is present, the map is kept in a static field and passed to the inherited init.
 * setArchiverClient ignores its argument and installs a RESTArchiverClient as the inherited
 * archiverclient. Because compContext and config are static, each activation replaces the values
 * seen by every instance.
 */
package com.ibm.maestro.audit.collectors;

import com.ibm.maestro.audit.collector.AbstractEventCollector;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Collector Client for Audit Service, Alpine mode.
 * 
 * Uses a RESTArchiverClient as its archiver client.
 */
public class AlpineCollectorClient extends AbstractEventCollector 

{
	private static final String CLASS_NAME = AlpineCollectorClient.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages");
    /**
     * Static, so all instances share it; every call to activate overwrites it, including with
     * null.
     */
    private static ComponentContext compContext = null;
    private static Map<?,?> config = null; 
    
    static final long serialVersionUID = 6448034817533216932L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void activate(ComponentContext context, final BundleContext bundleCtx, final Map<?,?> config) throws Exception
    { 
    	final String METHOD = "activate";
    	if (logger.isLoggable(Level.FINEST)) {logger.logp(Level.FINEST, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_SETTING_CONTEXT",context));}
    	
    	// This is assigned before the null check, so a null context also clears the previously
    	// saved one.
    	compContext = context; 
    	

        if (context != null)
        {
            // The class name is needed because the parameter of the same name shadows the static
            // field; the map is stored only when a context is given.
            AlpineCollectorClient.config = config;
            if (logger.isLoggable(Level.FINE)) 
            {
        		logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_SETTING_CONTEXT",context.toString()));
        		logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_CONTEXT_PROPERTIES",AlpineCollectorClient.config.toString()));
        	}
            
            // Hands the stored configuration to the inherited init; when context is null this step
            // is skipped and no initialization happens.
            this.init(AlpineCollectorClient.config);      
            
        } else {
        	if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_CONTEXT_NOT_DEFINED"));
        }

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void deactivate(ComponentContext context) throws Exception
    {
		final String METHOD = "deactivate";
		// Only traces entry; the static context and configuration are left in place.
		if (logger.isLoggable(Level.FINEST)) {logger.entering(CLASS_NAME, METHOD);}
    	
    	
    }
    

/**
 * Constructor.
 *
 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineCollectorClient() 
    {
        final String METHOD = "AlpineCollectorClient";
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_INITIALIZATION"));
    }

    
    /**
     * Constructor with properties.
     * 
     * @param pp Properties passed to the parent collector
     * @throws AuditEventException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineCollectorClient(final Properties pp) throws AuditEventException 
    {
        // The superclass constructor runs first with the given properties; this constructor adds
        // only the trace message.
        super(pp);
        final String METHOD = "AlpineCollectorClient";
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_CONTEXT_PROPERTIES",pp.toString()));
    }
    
	/**
	 * Sets the archiver client to a new RESTArchiverClient; the map is not used.
	 * 
	 * @param pp
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setArchiverClient(final Map<?,?> pp) 
	{
        // Replaces any existing archiver client on each call; the argument is never read.
        archiverclient = new RESTArchiverClient();
		
	}
    

}
