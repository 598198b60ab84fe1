/*
 * Stand-in for the platform's Jetty deployment manager service (com.ibm.ws.jetty.deploy): a Jetty
 * DeploymentManager registered as an OSGi service. The web container (WebContainer) hands it the
 * server's contexts, starts it and adds an App for every JAX-RS Application it deploys;
 * SecurityDeployer extends it to put its security handler in front of each app.
 */
package com.ibm.ws.jetty.deploy;

import org.eclipse.jetty.deploy.DeploymentManager;

public class DeploymentManagerImpl extends DeploymentManager {
}
