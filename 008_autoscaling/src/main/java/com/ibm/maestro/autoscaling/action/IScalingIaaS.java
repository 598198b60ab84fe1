package com.ibm.maestro.autoscaling.action;

/**
 * This is a point where the autoscaling engine scales virtual machines
 * through the IaaS. This contains two methods, scaling out a VM (adding it)
 * and scaling in a VM (removing it).
 */
public interface IScalingIaaS {
	/**
	 * In VirtuosoIaaS, scaleOutVM returns null when no VM is launched, and scaleInVM returns false
	 * on every failure. Callers must check both results.
	 */
	static final String COPYRIGHT = "(C) COPYRIGHT Example Software Co., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Example Software Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Co.";

	/**
	 * A call-back to the agent - to launch a new virtual machine with size
	 * (e.g. large VM) unspecified.
	 * 
	 * @param vmTemplateName
	 *            the name of the template to use.
	 * @return the new instance name
	 */
	public String scaleOutVM(String vmTemplateName);

	/**
	 * A call-back to the agent -- to shut down a virtual machine.
	 * 
	 * @param vmName
	 *            An identifier for the vm (the host name, unique).
	 * @return whether the virtual machine was shut down
	 */
	public Boolean scaleInVM(String vmName);
}
