/*
 * Proxies monitoring requests to the deployment's leader VM at port 9999 under
 * /monitor/deployments/<deploymentId>, using an agent token for the deployment; handle then
 * appends the encoded path info and the query string.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.wrapper.DeploymentManager;

import zero.core.context.GlobalContext;

public class MonitorProxy extends AbstractProxy {

	@Override
	protected Mapping getMapping() {
		Mapping mapping = new Mapping();

		String deploymentId = (String) GlobalContext.zget("/event/deploymentId");

		String leaderIP = DeploymentManager.getLeaderIP(deploymentId);
		String logAgentURI = "https://" + IPUtil.encodeIPInURL(leaderIP) + ":9999/monitor/deployments/" + deploymentId;
		mapping.setURL(logAgentURI);

		AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
		mapping.setAuthScheme(authentication);

		return mapping;
	}

}
