package com.ibm.maestro.util;

/**
 * Holds the trust framework of this console: the deployment inlet signs with the agent's keys and
 * token; any other inlet with the keys and token of its key file.
 */
public class TrustFrameworkUtils {

	public static AbstractTrustFramework instance = DeploymentInletHelper.instance.isInDeploymentInlet()
			? new DeploymentInletTrustFramework() : new SystemConsoleTrustframework();
}
