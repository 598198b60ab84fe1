/*
 * Defines deployment JSON key names and a per-thread holder for one deployment's JSON object.
 */
package com.ibm.maestro.iaas.sharedinfo;

import com.ibm.json.java.JSONObject;

public class DeploymentInfo {
	static final long serialVersionUID = 81761890314296168L;
	public static final String DEPLOYMENTID = "deployment_id";
	public static final String CLOUDGROUP = "cloud_group";
	public static final String DEPLOYMENTNOTFOUND = "DeploymentNotFound";
	final public static ThreadLocal<JSONObject> tlDeploy = new ThreadLocal<JSONObject>() {
		static final long serialVersionUID = -372892711800162066L;

		@Override
		protected JSONObject initialValue() {
			// Each thread reads null until it calls set, so callers must check for null.
			return null;
		}
	};

}
