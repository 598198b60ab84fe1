/*
 * Picks the "parms" section out of the "registry.json" entry of a deployment's info map and
 * returns it as the registry for a client. One shared instance is created when the class loads and
 * handed out by instance(). The class keeps no per-call state, so that instance can serve every
 * caller. When the section is absent, it logs a warning and returns null instead of throwing.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Return the content of the Section "parms" in registry.json.
 */
public class GenericRegistryProvider implements RegistryProvider 
{
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public GenericRegistryProvider()
	{
	}

	private final static String CLASS_NAME = GenericRegistryProvider.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Created eagerly, so instance() never returns null.
	 */
	private static GenericRegistryProvider _instance = new GenericRegistryProvider();
	static final long serialVersionUID = -6972767113277578851L;

	/**
	 * Get an instance of the GenericRegistryProvider.
	 *
	 * @return Return an instance of this object.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static GenericRegistryProvider instance()
	{
		return _instance;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArtifact getRegistry(String clientVersion, Map<String, JSONObject> deploymentInfo)
			throws HttpException 
	{
		final String METHOD="getRegistry";
		// Precondition: deploymentInfo holds a "registry.json" entry, because the value is
		// dereferenced below without a check.
		JSONObject registry = deploymentInfo.get("registry.json");		
		// The guard avoids building the argument array when FINE logging is off.
		if (logger.isLoggable(Level.FINE)) 
		{				
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "ClientVersion: {0} Registry: {1}", new Object[] { clientVersion, registry});
		}
		
		if (registry.containsKey("parms"))
		{
			// The cast assumes "parms" holds a JSON object, so {"parms":{"a":1}} yields {"a":1}.
			registry =  (JSONObject) registry.get("parms");
		}
		else
		{
			registry = null;
			logger.logp(Level.WARNING, CLASS_NAME, METHOD, "registry does not have a parms object." );
		}

		return registry;
	}	
}
