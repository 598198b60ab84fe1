package com.ibm.maestro.autoscaling.action;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

/**
 * This is simply a helper class that provides the IAAS cloud-specific VM
 * operations needed by this system;
 * 
 */
public class VirtuosoIaaS implements IScalingIaaS {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Co., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Example Software Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Co.";

	private static final String CLASS_NAME = VirtuosoIaaS.class.getName();

	/** The logger for this class. */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.autoscaling.i18n.CWZMOMessages");

	/**
	 * @see com.ibm.maestro.autoscaling.action.IScalingIaaS#scaleOutVM(java.lang.String)
	 */
	@Override
	public String scaleOutVM(String vmTemplateName) {
		// This is not an error
		logger.logp(Level.INFO, CLASS_NAME, "scaleOutVM", "CWZMO1040I",
				vmTemplateName);
	
	    // Get a copy of the deployment to check whether maintenance mode is set.
		Deployment deployment = DeploymentUtil.getDeployment();
		// Without a deployment nothing is launched and null is returned.
		if (deployment == null) return null;
		
		// Scale out is refused while in maintenance mode during an update. This returns null, the
		// same as a failure.
		if (deployment.isMaintenanceMode() && ENV.isUpdate()) {
			return null;
		}

		String node = null;
		try {
			// recall the system can run in one of two modes -
			// (fully) faked for testing, and experimental mode where real
			// servers are being scaled
			if (ENV.getMode() == 0) {
				// If this throws an exception, node stays null
				node = AutoscalingAgent.instance().getAgentService()
						.launchVM(vmTemplateName);
			}

			// No VM is launched in this mode. The name is the template plus ".x" and a number from
			// 0 to 99, e.g. "web" becomes "web.x42".
			if (ENV.getMode() == 1) {
				//  A random number is appended to the template (for uniqueness).
				node = vmTemplateName + ".x"
						+ new Random().nextInt(100);
			}
		} catch (HttpException e) {
			// node stays null, so the caller sees the same result as a refused scale out.
			FFDCFilter.processException(e,
					"com.ibm.maestro.autoscaling.action.VirtuosoIaaS", "69",
					this, new Object[] { vmTemplateName });
			logger.logp(Level.SEVERE, CLASS_NAME, "scaleOutVM", I18NUtils
					.format("CWZMO1041E", vmTemplateName, e));
		}
		// Null when the mode is neither 0 nor 1, when launchVM throws, or when scale out was
		// refused above.
		return node;
	}

	/**
	 * @see com.ibm.maestro.autoscaling.action.IScalingIaaS#scaleInVM(java.lang.String)
	 */
	public Boolean scaleInVM(String vmRef) {

		// Starts false, so every early return and unhandled path reports failure.
		Boolean brc = false;

		Deployment deployment = DeploymentUtil.getDeployment();
		
		// A trivial base implementation
		if (vmRef == null || deployment == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "scaleInVM",
					"CWZMO1046E", vmRef);
			return brc;
		}
		
		// Refused in maintenance mode during an update, without a log entry.
		if ( deployment.isMaintenanceMode() && ENV.isUpdate() ) {
			return brc;
		} 

		RestClientx restClient = null;
		logger.logp(Level.INFO, CLASS_NAME, "scaleInVM", "CWZMO1042I",
				vmRef);
		try {
			// recall the system can operate in one of three modes
			if (ENV.getMode() == 0) {
				logger.logp(Level.INFO, CLASS_NAME, "scaleInVM",
						"CWZMO1043I", vmRef);
				// dig the corresponding entry out of the deployment
				Instance instance = deployment.getInstance(vmRef);
				// Might be null
				String ip = (String) instance.getInstance().get("private-ip");
				// Bracket an IPv6 address that hasn't yet been bracketed
				if (ip != null && ip.indexOf(":") != -1 && ip.indexOf("[") == -1) {
					// Brackets IPv6 so the port suffix parses in the URI, e.g. fe80::1 becomes
					// [fe80::1].
					ip = "[" + ip + "]";
				}

				// Without an IP no destroy request is sent.
				if (ip == null) {
					logger.logp(Level.SEVERE, CLASS_NAME, "scaleInVM",
							"CWZMO1046E", vmRef);
					return brc;
				}

				restClient = AgentImpl.instance().getCommonService().getRestClient();
				// Only the IP varies; port and path are fixed.
				String api = "https://" + ip + ":9999/node/command/";
				URI uri;

				uri = new URI(api);

				Resource resource = restClient.resource(uri);

				JSONObject arg = new JSONObject();
				arg.put("operation", "destroy");
				arg.put("timeout", -1);

				ClientResponse response = resource.contentType(
						"application/json").post(arg);

				// Only status 200 counts as success.
				if (response.getStatusCode() != 200) {
					logger.logp(Level.SEVERE, CLASS_NAME, "scaleInVM", 
							I18NUtils.format("CWZMO1046E", vmRef),
							response.getStatusCode());
					brc = false;
				} else {
					brc = true;
				}
			} else if (ENV.getMode() == 1) {
				// find and delete the matching instance
				List<Instance> instances = deployment.getInstances();
				if ( instances != null ) {
					for ( Instance instance : instances ) {
						String vm = instance.getInstanceId();
						// The match is case-insensitive. Only the first matching instance is
						// removed, and the loop breaks right after the removal so the iterator
						// never advances over the modified list.
						if ( vmRef.equalsIgnoreCase(vm) ) {
							// This shifts the instances array over
							instances.remove(instance);
							// The shortened list is set back before the deployment is pushed.
							deployment.setInstances(instances);
							
							// Post each update separately
							deployment = DeploymentUtil.updateDeployment(deployment);
							// Mark the scale in as successful
							brc =  true; 
							logger.logp(Level.INFO, CLASS_NAME, "scaleInVM",
									"CWZMO1043I", vmRef);
							// break out
						    break;						
						}
					}
				}
				// A null list or no matching instance is logged as a failure.
				if ( !brc ) {
					logger.logp(Level.SEVERE, CLASS_NAME, "scaleInVM", "CWZMO1046E",
				       vmRef);
				}
			} else {
				// Any other mode is logged, and false is returned.
				logger.logp(Level.INFO, CLASS_NAME, "scaleInVM",
						I18NUtils.format("CWZMO1045E", vmRef,
								ENV.getMode()));
			}
		} catch (URISyntaxException e) {
			// Thrown when the URI built from the IP is malformed; false is returned.
			FFDCFilter.processException(e,
					"com.ibm.maestro.autoscaling.action.VirtuosoIaaS", "172",
					this, new Object[] { vmRef });
			logger.logp(Level.SEVERE, CLASS_NAME, "scaleInVM", I18NUtils
					.format("CWZMO1046E", vmRef), e);
		} finally {
			// A client is only opened in mode 0. The finally also runs on the early return when no
			// IP is found.
			if (restClient != null) {
				restClient.close();
			}
		}
		return brc;
	}
}
