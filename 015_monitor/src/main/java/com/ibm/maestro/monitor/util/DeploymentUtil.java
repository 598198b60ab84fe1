/*
 * Supplies the deployment document, and a few values derived from it, to the monitor.
 * getDeployment picks the source by ENV mode: in cloud mode the document comes from the running
 * agent, and in local debug mode it is parsed from a test JSON file. In any other mode, or on
 * failure, it is null. The other helpers count roles in a topology, convert ISO 8601 timestamps,
 * and read the runtime environment and platform. Those last two values are cached in static fields
 * after the first non-null read.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Topology;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUtil {

	private static final String CLASS_NAME = DeploymentUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
	/**
	 * Cached by getRuntimeEnv. Once it is set, later calls ignore their deploymentDoc argument.
	 */
	private static String runtimeEnv = null;
	/**
	 * Cached by getPlatform in the same way as runtimeEnv.
	 */
	private static String platform = null;
	
	private static Deployment getDeploymentFromCloud() {
		
		return  AgentImpl.instance().getDeploymentDocument();
	}
	
	private static Deployment getDeploymentFromLocal() {
		JSONObject json = null;
		InputStream resource = null;
		try {
			// The classpath copy is tried first. The fallback path is resolved against the process
			// working directory.
			resource = DeploymentUtil.class.getClassLoader().getResourceAsStream("test/Deployment.json");
			if(resource == null) {
				resource = new FileInputStream("resources/test/Deployment.json");
			}
			// Any failure, such as a missing file or malformed JSON, is caught below and yields
			// null rather than an empty Deployment.
			json =  JSONObject.parse(resource);
		} catch (Exception e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.DeploymentUtil", "68", null,
		   			   new Object[] { });
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed on every path. A failure to close is ignored, because by then
			// the JSON has been read or the method is already returning null.
			if(resource != null) {
				try {
					resource.close();
				} catch (IOException ignored) {
				}
			}
		}
		Deployment deployment = new Deployment(json);
		return deployment;
	}
	
	public static Deployment getDeployment() {
		Deployment deployment = null;
		try {
			// The two checks are independent. If the mode matches neither, deployment stays null.
			if(ENV.getMode()==ENV.CLOUD) {
				deployment = getDeploymentFromCloud();
			}
			if(ENV.getMode()==ENV.LOCAL_DEBUG) {
				deployment = getDeploymentFromLocal(); 
			}
		} catch (Exception e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.DeploymentUtil", "86", null,
		   			   new Object[] { });
			logger.logp(Level.SEVERE, CLASS_NAME, "getDeployment", "CWZMO0998E", e);
		}
		return deployment;
	}
	
	// Sums the roles of all VM templates, multiplied by the minimum scale where scaling is set
	public static int calculateRoleCount(Topology theTopology ) {
		int rolecount = 0;
		
		JSONObject topology = theTopology.getTopology();
		JSONArray vmTemplates = (JSONArray) topology.get("vm-templates");
		// Example: a template with 2 roles and scaling min 3 adds 6, and a template with 1 role
		// and no scaling adds 1, giving 7.
		for (int i = 0; i < vmTemplates.size(); i++) {
			JSONObject vmTemplate = (JSONObject) vmTemplates.get(i);
			JSONArray roles = (JSONArray) vmTemplate.get("roles");
			Number rolesnum = new Integer(roles.size());
			if(vmTemplate.containsKey("scaling")){
				JSONObject scaling = (JSONObject) vmTemplate.get("scaling");
				// When a scaling object is present, its min must be a number, since intValue is
				// taken from it directly.
				Number minscale = (Number) scaling.get("min");
				Number minroles = new Integer(minscale.intValue()*rolesnum.intValue());
				rolecount += minroles.intValue();
			}
			else{
				rolecount += rolesnum.intValue();
			}
			
				
				
		}
		return rolecount;
	}
	
	public static long convertTimestampToMillisec(String date) {
		long timestamp = 0;
		try {
			// On a parse failure the error is only recorded through FFDC and 0 is returned, so
			// callers cannot tell a bad string from the epoch.
			timestamp = (DateUtils.parseIso8601Date(date)).getTime();
		} catch (ParseException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.DeploymentUtil", "136", null,
		   			   new Object[] { date });
		}
		return timestamp;
	}

	public static String getRuntimeEnv(Deployment deploymentDoc) {
		// A null value read from the provider config is not cached, so the lookup repeats on the
		// next call.
		if(runtimeEnv == null) {
			IaaSConfig iaasConfig = deploymentDoc.getIaaSConfig();
			IaaSConfig.ProviderConfig providerConfig = iaasConfig.getProviderConfig();
			runtimeEnv = (String) providerConfig.get(IaaSConfig.ProviderConfig.ProviderConfigConstants.RUNTIME_ENV);
		}
		return runtimeEnv;
	}
	
	public static String getPlatform(Deployment deploymentDoc) {
		// The first non-null platform read from the virtual system section is kept for all later
		// calls, whatever document they pass.
		if(platform == null) {
			IaaSConfig iaasConfig = deploymentDoc.getIaaSConfig();
			IaaSConfig.ProviderConfig providerConfig = iaasConfig.getProviderConfig();
			IaaSConfig.VirtualSystem vs = providerConfig.getVirtualSystem();
			platform = (String) vs.get(IaaSConfig.VirtualSystem.VirtualSystemConstants.PLATFORM);
		}
		return platform;
	}
}
