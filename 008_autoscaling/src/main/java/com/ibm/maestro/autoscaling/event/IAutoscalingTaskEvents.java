/*
 * Joins the scaling-condition and role-status callbacks into one interface, so a single handler
 * receives both kinds of auto-scaling notification.
 */
package com.ibm.maestro.autoscaling.event;

public interface IAutoscalingTaskEvents extends IScalingConditionEvent, IRoleStatusEvents {
	public static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
	+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
	+ "US Government Users Restricted Rights - Use, duplication or disclosure "
	+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

}
