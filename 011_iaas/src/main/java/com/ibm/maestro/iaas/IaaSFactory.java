/*
 * Builds IaaS objects from a cloud provider configuration held in a storehouse REST service, and
 * tracks the IaaSProvider plug-ins and services that an OSGi container binds to it. activate
 * records the storehouse URL and the URI templates that every later lookup depends on.
 * getCloudProviderConfig lists the clouds, fetches the first one's JSON, rewrites its activator
 * paths, and caches the result as a string. getIaaS then picks the registered provider named in
 * that configuration, initializes it and wraps it. The services and the current instance are held
 * in static fields, so they are shared by all instances.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.CommonUtils;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.purescale.security.UserService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.osgi.service.component.ComponentContext;

public class IaaSFactory 
{
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSFactory()
	{
	}

	private final static String CLASS_NAME = IaaSFactory.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.iaas.i18n.iaasmessages");

	/**
	 * Keyed by IaaSProvider.getName(); synchronized because the container adds and removes
	 * providers while getIaaS may be reading the map.
	 */
	private Map<String, IaaSProvider> iaasMap = Collections.synchronizedMap(new HashMap<String, IaaSProvider>());	

    private static CommonService commonService;
    private static UserService userService;
	/**
	 * Only read when logging a missing provider; nothing in this class writes to it.
	 */
	private Map<String, JSONObject> cloudConfig = new ConcurrentHashMap<String, JSONObject>(2);
	private UriBuilder cloudBuilder;
	private UriBuilder topoPackageBuilder;
	private URI storehouseUrl;
	/**
	 * Serialized cloud configuration, null until the first successful getCloudProviderConfig; once
	 * it is set, later calls skip the REST requests.
	 */
	private String providerString;
	private static final String ADMIN_CLOUDS = "admin/clouds";
	
	// Injected GlobalContext, used to read the request's Accept-Language header
	private static GlobalContext globalContext;
	
    private static IaaSFactory _instance = null;
    static final long serialVersionUID = -5367682583369953511L;

    
    /**
     * Activate the component.
     * @param aCompContext
     * @throws URISyntaxException 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void activate(ComponentContext aCompContext) throws URISyntaxException 
	{		
    	// Published before the fields below are set, so instance() returns this object even if URI
    	// parsing then throws.
    	_instance = this;		
		Dictionary<?, ?> props = aCompContext.getProperties();      
        String temp = (String) props.get("storehouse.url");
        // Throws URISyntaxException, and the constructor throws NullPointerException if the
        // "storehouse.url" property is absent.
        storehouseUrl = new URI(temp);
        // Template for a single cloud file under admin/clouds; {cloudName} is filled in by
        // getCloudProviderConfig.
        cloudBuilder = UriBuilder.fromUri(storehouseUrl).
        		segment(ADMIN_CLOUDS,"{cloudName}.json");
        URI topoStoreHouseUrl = CommonUtils.getPortableApplianceURI(storehouseUrl);
        // Template for appliance-relative package paths, used by fixupActivatorURLInternal.
        topoPackageBuilder = UriBuilder.fromUri(topoStoreHouseUrl).
    				segment("{rootRelative}"); 
	}    
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static IaaSFactory instance()
	{
		// Null until a component has been activated; after that it is the most recently activated
		// one.
		return _instance;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public URI getStorehouseUrl()
	{
		return storehouseUrl;
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static GlobalContext getGlobalContext()
	{
		return globalContext;
	}    
        
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setGlobalContext(GlobalContext context)
	{
		globalContext = context;
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetGlobalContext(GlobalContext context) 
	{
		// Clears the reference only if the context being unbound is the one held, so a replacement
		// bound earlier is not lost.
		if (globalContext == context)
		{
			globalContext = null;
		}	
	}

	/**
	 * Answer an IaaS.
	 *
	 * @return the currently configured IaaS implementation.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaS getIaaS() throws IaaSException 
	{
		// Returns a fresh parse of the cached configuration, so the putAll below copies from an
		// object that no other caller shares.
		JSONObject pc = this.getCloudProviderConfig();
		
		//Initialize the IaaSProvider
		IaaSConfig.ProviderConfig config = new IaaSConfig.ProviderConfig();
		config.getProviderConfig().putAll((JSONObject) pc.get("config"));
		IaaSProvider p = getIaasProvider(config);
		// The provider object is shared through iaasMap, so each getIaaS call initializes the same
		// instance again with the current configuration.
		p.init(config);
		
		IaaS iaas = new IaaSImpl(p);
		return iaas;
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private IaaSProvider getIaasProvider(IaaSConfig.ProviderConfig config) throws IaaSException 
	{
		String provider = (String) config.get(IaaSConfig.ProviderConfig.ProviderConfigConstants.PROVIDER);
		IaaSProvider p = iaasMap.get(provider);
		if(p == null)
		{
			if (logger.isLoggable(Level.FINE)) 
			{				
				logger.logp(Level.FINE, CLASS_NAME, "getIaasProvider", "Generating exception: Missing provider: ", new Object[]{cloudConfig, iaasMap.keySet()});
			}	
			// Thrown when no provider registered under the configured name, including a null name,
			// is in the map.
			throw new IaaSException("Missing provider: " + provider);
		}
		return p;
	}
	
	/**
	 * Retrieve configuration information for the current cloud provider.
	 * @return the configuration information for the current cloud provider.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getCloudProviderConfig() throws IaaSException
	{
		JSONObject providerConfig = null;
		// Only the first successful call goes to the storehouse; a failure leaves providerString
		// null, so the next call tries again.
		if (providerString == null)
		{
			if (logger.isLoggable(Level.FINE)) 
			{				
				logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "reading provider config");
			}	
			RestClientx restClient = null;
			String acceptableLanguage = null;
			String cloudName = null;
			try 
			{				
		        //call to storehouse admin/clouds
		        Subject subj = userService.getServerSubject();			
		        restClient = commonService.getRestClient(subj);
		        // Lists the directory of cloud files rather than a single file.
		        Resource resource = restClient.resource(storehouseUrl.toASCIIString()+"/"+ADMIN_CLOUDS+"/");

		        final Resource FinalResource = resource;
		        final Subject FinalSubject = subj;
		        // Runs the listing GET under the server subject through runAs.
		        ClientResponse clientResp = restClient.runAs(FinalSubject, null, FinalResource, new PrivilegedExceptionAction<ClientResponse>() {
		        	static final long serialVersionUID = -4697401316763642588L;
		        	@Override
		            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		        	public ClientResponse run() throws HttpException {
		        		return FinalResource.get();
		        	}
		        });
		        
		        int sc = clientResp.getStatusCode();
		        if (sc != 200)
	            {
	            	throw new HttpException(sc, "could not read cloud provider file from "+ADMIN_CLOUDS+"/");
	            }
		        
		        JSONArray providers = clientResp.getEntity(JSONArray.class);
				//get first file and remove .json to get cloud provider name
				String fileName = (String) providers.get(0);
				// Cuts at the first dot, so "mycloud.json" gives "mycloud" and "a.b.json" gives
				// "a". A name with no dot makes substring throw, and that is wrapped below as
				// well.
				cloudName = fileName.substring(0,(fileName.indexOf(".")));
				
		        if (logger.isLoggable(Level.FINE)) 
		        {				
		        	logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "provider config file being used is "+fileName);
		        }	
		        if (globalContext != null) {
		        	acceptableLanguage = (String) globalContext.get("/request/http/headers/in/Accept-Language");
		        }
				Resource r = restClient.resource(cloudBuilder.build(cloudName));

				// Forwards the caller's Accept-Language header when a request context is
				// available, so a localized configuration can be returned.
				ClientResponse rsp = ((acceptableLanguage == null) ? r.get() : r.acceptLanguage(acceptableLanguage).get());				
				if (rsp.getStatusCode() == Response.Status.OK.getStatusCode()) 
				{
					providerConfig = rsp.getEntity(JSONObject.class); 
					// Rewrites the activator paths before serializing, so the cached string
					// already holds the absolute URLs.
					fixupURLs(providerConfig,"images");						
				}
				
				if (providerConfig == null)
				{
					if (logger.isLoggable(Level.FINE)) 
					{				
						logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "Generating exception: Missing cloud configuration for: " + cloudName);
					}	
					// Reached when the cloud GET returns anything other than 200. The catch below
					// wraps this exception in another IaaSException.
					throw new IaaSException("new message for invalid cloud needed here" + cloudName);
				}
				else
				{
					if (logger.isLoggable(Level.FINE)) 
					{				
						logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "provider config data is " + providerConfig);
					}
				}				
			} catch (Exception e) {
				FFDCFilter.processException(e, CLASS_NAME, "179", this);	//$NON-BABEL$
				if (logger.isLoggable(Level.FINE)) 
				{				
					logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "Generating exception: Caught exception obtaining cloud configuration: ", new Object[]{cloudName, e});
				}	
				throw new IaaSException(e);
			} finally {
				if(null != restClient) 
		        	restClient.close();
			}
			try {
				providerString = providerConfig.serialize();
			} catch (IOException e) {
				FFDCFilter.processException(e, CLASS_NAME, "192", this);	//$NON-BABEL$
				if (logger.isLoggable(Level.FINE)) 
				{				
					logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "Generating exception: Internal error serializing/pasing JSON: " + providerConfig);
				}
				throw new IaaSException("Internal error serializing/pasing JSON: " + providerConfig);
			}
		}
		try {
			// Parsing on every call gives each caller its own JSONObject, so changes made by a
			// caller never reach the cache.
			providerConfig = (JSONObject) JSON.parse(providerString);
		} 
		catch (IOException e) {
			FFDCFilter.processException(e, CLASS_NAME, "206", this);	//$NON-BABEL$
			if (logger.isLoggable(Level.FINE)) 
			{				
				logger.logp(Level.FINE, CLASS_NAME, "getCloudProviderConfig", "Generating exception: Internal error serializing/pasing JSON: " + providerConfig);
			}
			throw new IaaSException("Internal error serializing/pasing JSON: " + providerConfig);
		}
		return providerConfig;
	}
	
	/**
	 * Look for the list (or contained single object) inside the cloud.json 
	 * of the name and fix up those objects with location URls relative 
	 * the appliance, for which we have a different access path.
	 * @param cloudData
	 * @param objName
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void fixupURLs(JSONObject cloudData, String objName)
	{
		// The value may be an array of nodes or a single node. A missing key gives null, which
		// falls to the logging branch and is ignored.
		Object nodeObj = cloudData.get(objName);
		if ( nodeObj  instanceof JSONArray ){
			JSONArray nodes = (JSONArray)(nodeObj);
			if ( nodes != null ) {
				for ( Object node : nodes ) {
					// Each array element is cast to JSONObject; an element of any other type
					// throws ClassCastException.
					fixupActivatorURLInternal((JSONObject) node);
				}
			}
		} else if ( nodeObj instanceof JSONObject ){ 
			JSONObject jsonObj = (JSONObject) nodeObj;
			fixupActivatorURLInternal(jsonObj);
		} else {
			if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, "fixupURLs", objName+" value isn't JSONObject or JSONArray, ignoring"); //$NON-BABEL$
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void fixupActivatorURLInternal(JSONObject node)
	{
		JSONArray nodePackages = (JSONArray) node.get("activators");
		if ( nodePackages != null ) {
			for ( int i=0; i<nodePackages.size(); i++ ) {
				String pkg = (String)nodePackages.get(i);
				// Only paths starting with "/" are rewritten; for example "/pkgs/x.tgz" becomes
				// the appliance URI built with "pkgs/x.tgz". Other entries stay unchanged.
				if ( pkg.startsWith("/") ) {
					pkg = topoPackageBuilder.build(pkg.substring(1)).toString();
					// Replaces the entry in place, so the caller's cloudData is changed.
					nodePackages.set(i,pkg);
				}
			}
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void addProvider(IaaSProvider iaas) 
	{
		// A provider with a name already in the map replaces the earlier entry.
		this.iaasMap.put(iaas.getName(), iaas);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void removeProvider(IaaSProvider iaas) 
	{
		// Removes whatever entry is stored under this name, even if a different instance has
		// replaced it.
		this.iaasMap.remove(iaas.getName());
	}	
	

	/** Called by DS */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setCommonService(CommonService commonService)
	{	
		IaaSFactory.commonService = commonService;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetCommonService(CommonService commonService) 
	{
		// Clears the service without comparing it to the argument. Until a new one is set,
		// getMessageForRequestLocale returns raw message ids and getCloudProviderConfig fails.
		IaaSFactory.commonService = null;
		
	}
	
	/** Called by DS */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setUserService(UserService userService){	
		IaaSFactory.userService = userService;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetUserService(UserService userService) {
		IaaSFactory.userService = null;
		
	}

	/**
	 * Returns an nlsized message for the given message id, for the requester of the service that constructed the IaaSFactory.
	 * @param messageID the message id
	 * @param args optional message arguments
	 * @return return the message.  If commonService is not set, this method will return the raw messageID.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getMessageForRequestLocale(String messageID, Object... args) 
	{
		// Looks the message up in the same iaasmessages bundle that the logger uses, loaded
		// through this class's class loader.
		return (commonService == null ? messageID : 
			commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages", 
				IaaSFactory.class.getClassLoader(), 
				messageID,
				args));
	}
}
