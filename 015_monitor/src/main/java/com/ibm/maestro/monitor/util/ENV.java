/*
 * Holds process-wide static settings: the run mode that DeploymentUtil.getDeployment switches on,
 * a data value and a role status, each with a getter and setter. It also checks whether the agent
 * is updating a deployment.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.maestro.agent.AgentImpl;

public class ENV {
	public static final int CLOUD = 0;
	public static final int LOCAL_DEBUG = 1;	

	public static final float SCALE_IN_DATA = 1f;
	public static final float SCALE_NORMAL = 50f;
	public static final float SCALE_OUT_DATA = 99f;

	public static final String SCALE_OUT_STATUS = "RUNNING";
	public static final String SCALE_IN_STATUS = "TERMINATED";

	/**
	 * Defaults are CLOUD mode, with data and role status set to the scale-out pair.
	 */
	private static int mode = ENV.CLOUD;
	private static float data = ENV.SCALE_OUT_DATA;
	private static String roleStatus = ENV.SCALE_OUT_STATUS;

	public static int getMode() {
		return mode;
	}
	
	/**
	 * Accepts any int, but getDeployment acts only on CLOUD and LOCAL_DEBUG.
	 */
	public static void setMode(int env) {
		mode = env;
	}

	public static float getData() {
		return data;
	}
	
	public static void setData(float d) {
		data = d;
	}

	public static String getRoleStatus() {
		return roleStatus;
	}
	
	public static void setRoleStatus(String status) {
		roleStatus = status;
	}

	/**
	 * True while the agent applies an update to the deployment; false without an agent.
	 */
	public static boolean isUpdate() {
		AgentImpl agent = AgentImpl.instance();
		return agent != null && agent.isUpdate();
	}
	

}
