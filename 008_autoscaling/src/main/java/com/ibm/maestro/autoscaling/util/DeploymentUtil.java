/*
 * Supplies the current Deployment model, choosing its source by ENV.getMode(). Mode 0 asks the
 * agent singleton for its deployment document. Mode 1 parses Deployment.json from the classpath
 * or, failing that, from the resources directory, and caches the result in a static field. In mode
 * 1, updateDeployment replaces that cached model, so later getDeployment calls return the
 * replacement. In any other mode updateDeployment throws, and getDeployment returns null for modes
 * other than 0 and 1.
 */
package com.ibm.maestro.autoscaling.util;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class DeploymentUtil {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved. " +
    "Licensed Materials - Property of EXAMPLESOFT. US Government Users Restricted Rights - " +
    "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Ltd."; 
	
	//RAS 
	private static final String CLASS_NAME = DeploymentUtil.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
	
	/**
	 * Cached local model. It is volatile so that a value set by one thread is visible to others.
	 */
	private  static volatile  Deployment debugDeployment = null;  //model for local debug
	
	@SuppressWarnings("unused")
	private static Deployment getDeploymentFromCloud(){
		Deployment deployment = AgentImpl.instance().getDeploymentDocument();
		return deployment;
	}
	
	@SuppressWarnings("unused")
	private static Deployment getDeploymentFromLocal(){
		// The file is parsed only on first use. If reading or parsing fails, json stays null and
		// nothing is cached, so this call returns null and the next call tries again.
		if(debugDeployment == null){
			JSONObject json = null;
			InputStream is = null;
			try {
	            is = DeploymentUtil.class.getClassLoader().getResourceAsStream("autoscaling/Deployment.json");
	            if (is == null) {
	                is = new FileInputStream("resources/autoscaling/Deployment.json");
	            }
	            json = JSONObject.parse(is);
	           } catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.util.DeploymentUtil", "58", null, new Object[] {  });
	        	e.printStackTrace();
	        } finally {
	        	if (is != null) {
	        		try {
	        			is.close();
	        		} catch (IOException ignored) {
	        		}
	        	}
	        }
			if (json != null) {
				debugDeployment = new Deployment(json);
			}
		}
		return debugDeployment;
	}
	
	public static Deployment getDeployment(){
		Deployment deployment = null;
		// mode 0: cloud, mode 1: local
		if (ENV.getMode() == 0) {
			deployment = getDeploymentFromCloud();
		}else if (ENV.getMode() == 1) {
			deployment = getDeploymentFromLocal();
		}
		return deployment;
	}
	
	/**
	 * In mode 1 the given document, even null, becomes the cached model. A null therefore clears
	 * the cache, and the next getDeployment reloads the file.
	 */
	public static Deployment updateDeployment(Deployment updatedDoc){
		if (ENV.getMode() == 1) {
			DeploymentUtil.debugDeployment = updatedDoc;
			return debugDeployment;
		}else{
			throw new UnsupportedOperationException("DeploymentUtil.updateDeployment() is not supported for runtime usage");
		}
	}
}
