package com.ibm.maestro.monitor.collector;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.util.DeploymentUtil;
import com.ibm.maestro.monitor.util.JSONUtil;

/**
 * Collector register helper, help to generate configuration for some collector
 */
public class CollectorRegisterHelper {

	public CollectorRegisterHelper() {
	}

	/**
	 * check if we need register WCA collector.
	 * 
	 * @return true for WCA, otherwise false
	 */
	@Deprecated
	public static boolean needRegisterWCACollector() {

		// The match ignores case; a null provider type gives false.
		if ("WCA".equalsIgnoreCase(MonitorAgent.instance().getIaaSProviderType())) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("boxing")
	@Deprecated
	public static JSONObject getWCACollectorRegisterConfig() {

		String resource = "collector/WCACollector.json";

		JSONObject collectorInfo = (JSONObject) JSONUtil.readJSONFromResource(resource);

		JSONObject config = new JSONObject();
		// put iaas config
		JSONObject iaasConfig = MonitorAgent.instance().getIaaSProviderConfig();
		if (iaasConfig != null) {
			config.put("iaas-config", iaasConfig);
		} else {
			// Returns null when no IaaS provider config exists, so callers must check before
			// registering.
			return null;
		}

		// put deployment name
		Deployment deploymentDoc = DeploymentUtil.getDeployment();
		String deploymentService = deploymentDoc.getDeploymentService();
		config.put("deployment", deploymentService);

		collectorInfo.put("config", config);
		// Here the node is the location service's server name, not the agent service name used for
		// default collectors.
		collectorInfo.put("node", MonitorAgent.instance().getLocationSvc().getServerName());

		return collectorInfo;
	}
}
