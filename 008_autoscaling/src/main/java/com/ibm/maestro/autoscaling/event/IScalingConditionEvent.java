package com.ibm.maestro.autoscaling.event;

/** 
 * Events notification for auto-scaling condition meet or not
 */
public interface IScalingConditionEvent {
	public static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
			+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";
	
	/** 
	 * Called when the scale out condition is satisfied and it's waiting for the orchestration taken to scale out the triggered roles 
	 */
	public void scaleOutConditionSatisfied();
	
	/** 
	 * Called when the scale in condition is satisfied and it's waiting for the orchestration taken to scale in the triggered roles
	 */
	public void scaleInConditionSatisfied();
}
