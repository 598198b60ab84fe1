package com.ibm.maestro.audit.collectors;

import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.purescale.security.UserService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

/**
 * Supporting Class (SC) for the Audit collector. 
 * Holds the bound services and component configuration used by the collector. 
 */
public class AuditCollectorSC 
{
	  	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	  	public AuditCollectorSC()
	    {
	    }

	private static final String CLASS_NAME = AuditCollectorSC.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages");

    
	/**
	 * Static handle to the active instance, set in activate and cleared in deactivate.
	 * isStorehouseProfile reads its global context through this object rather than through this
	 * handle.
	 */
	public static volatile AuditCollectorSC _instance= null;
	
	
	/**
	 * Static Constants
	 */
    private final static String SECURITYSERVER_URL_CONFIG_NAME = "securityserver.url"; //$NON-NLS-1$
	/**
	 * Last-resort URL, returned only when the config, the deployment URL, the profile service and
	 * the kernel services all give nothing.
	 */
	private static final String defaultStorehouseURL = new String("https://localhost:9444/storehouse/");
	
	/**
	 * Supporting classes: Common Service,  GlobalContext
	 */
	private CommonService commonService;
	private GlobalContext globalContext;
	
	/**
	 * Component configuration properties
	 */
	private Dictionary<?, ?> config;
	private ComponentContext context;
	private UserService userService;
	static final long serialVersionUID = -3621898402388745980L;
	
    //activate the service
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void activate(final ComponentContext ctx) throws Exception
    {       
		// Published before the properties are read, so the handle is set even if reading them
		// fails.
		_instance = this; 
		
		if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "activate"); //$NON-NLS-1$
    	
    	this.context = ctx;
    	config = ctx.getProperties();
    	
		if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST,CLASS_NAME,"activate", AuditMessageConstants.getNLSMessage("RESTCLIENT_ACTIVATE_CONFIG",config)); //$NON-NLS-1$
    }
    
    
    //deactivate the services
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void deactivate(final ComponentContext ctx)
    {
    	_instance=null;
		if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "deactivate"); //$NON-NLS-1$
    }

    
    /**
     * Bind and Unbind methods
     */

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setUserService(UserService us){
		if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE,CLASS_NAME, "setUserService",  "Set UserService: "+us ); //$NON-NLS-1$
		this.userService = us;
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unsetUserService(UserService us){
    	// Compared by identity, so only the instance being unbound is cleared and a replacement
    	// bound earlier stays.
    	if (this.userService == us ){
    		this.userService = null;
    		if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE,CLASS_NAME, "unsetUserService",  "Unset UserService: "+this.userService ); //$NON-NLS-1$
    	}
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UserService getUserService() {
		return this.userService;
	}     
    
  
    //set Maestro common service
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setCommonService(final CommonService commonService)
    {
    	if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "setCommonService"); //$NON-NLS-1$
        this.commonService = commonService;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unsetCommonService(final CommonService commonService)
    {
    	if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "unsetCommonService"); //$NON-NLS-1$
        // Same identity rule as unsetUserService.
        if (commonService == this.commonService )
        {
            this.commonService = null;
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public CommonService getCommonService()
    {
    	if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "getCommonService"); //$NON-NLS-1$
        return this.commonService;
    }   

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setGlobalContext(final GlobalContext gc)
    {
    	if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "setGlobalContext"); //$NON-NLS-1$
    	this.globalContext = gc;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unsetGlobalContext(GlobalContext gc)
    {
    	if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "unsetGlobalContext"); //$NON-NLS-1$
    	if (this.globalContext == gc)
    		this.globalContext = null;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public GlobalContext getGlobalContext()
    {
        return this.globalContext;
    }   
    
    
    /**
     * Other Methods
     */
 
    /**
     * 
     * @return Storehouse URL
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getStoreHouseURL()
	{
		// Lookup order: config key securityserver.url, then the agent deployment URL, then the
		// profile service, then the kernel services, then the default.
		String storeHouseURL = defaultStorehouseURL; // default
		
		if (config != null)
		{
			// When config exists this replaces the default, even with null; the later steps refill
			// a null or empty value.
			storeHouseURL = (String) config.get(SECURITYSERVER_URL_CONFIG_NAME); 	
			if (logger.isLoggable(Level.FINER)) 	
				logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL_CONFIG",storeHouseURL)); //$NON-NLS-1$

		}
		if ( storeHouseURL == null || storeHouseURL.length() == 0 ) // not in config, derive from the agent deployment URL
		{	
			
			if (globalContext != null)
			{
				storeHouseURL = (String) globalContext.get("/config/Agent#deploymentURL");
				if (storeHouseURL != null && ! storeHouseURL.isEmpty())
				{
					int i = storeHouseURL.indexOf("/storehouse/");
					storeHouseURL = (i < 0) ? null : storeHouseURL.substring(0,i+"/storehouse/".length());
					logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL_CONTEXT",storeHouseURL)); //$NON-NLS-1$
				}
			}
		}
		if ( storeHouseURL == null || storeHouseURL.length() == 0 ) // still not found, check profile and kernel services
		{	
			// With no global context, the remaining lookups are skipped and the default is used.
			if (globalContext != null)
			{
				storeHouseURL = (String) globalContext.get("/config/com.ibm.maestro.profile.service#storehouse.url");
				if (logger.isLoggable(Level.FINER))  
					logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL_PROFILE",storeHouseURL)); //$NON-NLS-1$

				if ( storeHouseURL == null || storeHouseURL.length() == 0 ){
					if (logger.isLoggable(Level.FINER))  logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", "RESTCLIENT_STOREHOUSE_URL_NOTGET"); //$NON-NLS-1$

					storeHouseURL = (String) globalContext.get("/config/com.ibm.maestro.kernel.services#storehouseURL");
					if (logger.isLoggable(Level.FINER))  logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL_KERNEL_SERVICE", storeHouseURL)); //$NON-NLS-1$

					if ( storeHouseURL == null || storeHouseURL.length() == 0 )
					{
						 
						// Falling back to the default is expected only for the StoreHouse and Technical Services profiles
						if ( this.isStorehouseProfile() )
						{
							if (logger.isLoggable(Level.FINER))  logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL_KERNEL_DEFAULT",defaultStorehouseURL)); //$NON-NLS-1$
						}else{
							logger.logp(Level.WARNING, CLASS_NAME, "getStoreHouseURL",   AuditMessageConstants.getNLSMessage("CANNOT_GET_STOREHOUSEURL",  new Object[] { defaultStorehouseURL } )); //$NON-NLS-1$
						}
						storeHouseURL = defaultStorehouseURL; //default StoreHouse URL
					}			
				}
			}
			else
				storeHouseURL = defaultStorehouseURL;
		}

		if (logger.isLoggable(Level.FINER)) logger.logp(Level.FINER,CLASS_NAME, "getStoreHouseURL", AuditMessageConstants.getNLSMessage("RESTCLIENT_STOREHOUSE_URL",storeHouseURL)); //$NON-NLS-1$
	
		return storeHouseURL;
	}
	



    /**
     * isStorehouseProfile -- checks whether the profile is the StoreHouse or Technical Services profile.
     * Looks at value /config/SecurityServices#OWNER_TYPE_ID in the globalContext:
     * 
     * 		SH	StoreHouse
     * 		TS	Technical Services
     *
     * @return true or false
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean isStorehouseProfile()
    {
    	final String METHOD = "isStorehouseProfile";
    	boolean result = false;
    	String ownerTypeID; 
    	// Uses this instance's global context, which the caller has already checked is not null.
    	GlobalContext gc  = this.getGlobalContext();

    	ownerTypeID = (String) gc.get("/config/SecurityServices#OWNER_TYPE_ID");
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("COLLECTOR_OWNER_TYPE_ID",ownerTypeID));
    	
    	// The literals come first, so a missing owner type gives false rather than an exception.
    	if ( "SH".equals(ownerTypeID)  || "TS".equals(ownerTypeID) )
    		result=true;
    	
    	if (logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("RESTCLIENT_IS_STOREHOUSE_PROFILE_RESULT",result)); //$NON-NLS-1$

    	return result;
    }
	
}
