/*
 * Lazily builds one VirtuosoIaaS on the first getIaaS call and returns that same object to every
 * later caller.
 */
package com.ibm.maestro.autoscaling.action;

/**
 * Singleton factory for the IScalingIaaS implementation.
 * 
 */
public class ScalingIaaSFactory {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Co., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Example Software Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Co.";

	/**
	 * Stays null until getIaaS first runs; after that it holds the VirtuosoIaaS that every call
	 * returns.
	 */
	private static IScalingIaaS theIaaS = null;

	/**
	 * Factory singleton
	 * 
	 * @return the service object
	 */
	public static IScalingIaaS getIaaS() {
		if (theIaaS == null) {
			theIaaS = new VirtuosoIaaS();
		}
		return theIaaS;
	}
}
