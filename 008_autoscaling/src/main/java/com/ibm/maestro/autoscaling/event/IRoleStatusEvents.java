package com.ibm.maestro.autoscaling.event;

/**
 * Events notification for any status change of auto-scaling managed roles.
 */
public interface IRoleStatusEvents {
	public static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
	+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
	+ "US Government Users Restricted Rights - Use, duplication or disclosure "
	+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	/**
	 * RoleStatusListener compares these values to role status ignoring case, so "running" also
	 * matches.
	 */
	public static final String RUNNING = "RUNNING";
	public static final String TERMINATED = "TERMINATED";
	
	/**
	 * Called when all roles get running
	 */
	public void rolesRunning();

	/**
	 * Called when all roles get terminated
	 */
	public void rolesTerminated();
}
