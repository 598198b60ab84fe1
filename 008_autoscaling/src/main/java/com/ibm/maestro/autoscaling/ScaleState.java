package com.ibm.maestro.autoscaling;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This encapsulates the scale state of a role. It produces KPI data packets
 * that are posted to the metric service as the role state (scaling and
 * availability) changes.
 * <p>
 * Each packet has a metadata and a content section, the node name, the role,
 * the private IP of this instance and a time stamp.
 * <p>
 * The state has two components, the lifecycle and the availability:
 * <p>
 * The lifecycle state. Possible values include: UNKNOWN ENABLED CONFIGURING
 * ERROR PAUSED MAINTENANCE SCALEIN_PENDING SCALEIN_ACTIVE SCALEOUT_PENDING
 * SCALEOUT_ACTIVE
 * <p>
 * The availability, derived from the lifecycle state.
 * Possible values: NORMAL WARNING CRITICAL UNKNOWN
 */
@SuppressWarnings("restriction")
public class ScaleState {

	private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Co., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Example Software Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Co.";
	/** The class name used for logging. */
	private static final String CLASS_NAME = ScaleState.class.getName();
	/** The logger for this class. */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.autoscaling.i18n.CWZMOMessages");

	/**
	 * Stays null if the metric service is unavailable at construction. Packets are then still
	 * built but never posted.
	 */
	private IMetricService metrics = null;
	private String _nodeName = null;

	private String _privateIP = null;

	private String _roleType = null;

	/**
	 * Starts as UNKNOWN until the first updateState call. Volatile, so a read in another thread
	 * sees the latest write.
	 */
	private volatile String _state = "UNKNOWN";
	private volatile String _availability = "UNKNOWN";
	/**
	 * The parameterized constructor.
	 * 
	 * @param roleType
	 */
	public ScaleState(String roleType) {
		_roleType = roleType;

		AgentService agentSvc = AutoscalingAgent.instance().getAgentService();
		if (agentSvc != null) {
			// Get the node name and the IP
			JSONObject nodeInfo = agentSvc.getNodeInfo();
			// Node info must hold "name" and an "instance" object with "private-ip". Both values
			// are read once here and reused in every packet.
			_nodeName = nodeInfo.get("name").toString();
			_privateIP = ((JSONObject) nodeInfo.get("instance"))
					.get("private-ip").toString();
		} else {
			// Without an agent service, fixed values are used so that packets still carry a node
			// name and IP.
			_nodeName = "application-was.1313596124554";
			_privateIP = "10.1.1.1";
		}
		metrics = AutoscalingAgent.instance().getMetricService();
		if (metrics == null) {
			logger.logp(Level.INFO, CLASS_NAME, "ctor",
					"CWZMO1047E");
		}
	}

	/**
	 * @return the availability
	 */
	protected String getAvailability() {
		return _availability;
	}

	/**
	 * @return the state
	 */
	protected String getState() {
		return _state;
	}

	/**
	 * Mutate the state.
	 * <p>
	 * The goal is three-fold for this function -
	 * 1.	Set the lifecycle state to the passed in value
	 * 2.   Update the  availability to the respective value corresponding to the lifecycle state
	 * 3.	Finally send data to the monitoring service
	 * 
	 * @param state
	 */
	public void updateState(String state) {
		// The log runs before the assignment below, so it records the old state next to the new
		// one.
		logger.logp(Level.INFO, CLASS_NAME, "updateState",
				I18NUtils.format("CWZMO1055I", _roleType, _state, state  ));

		/*
		 * List of lifecycle states is - UNDEFINED INITIATING CONFIGURING
		 * ENABLED PAUSED SCALEIN_PENDING SCALEOUT_PENDING SCALEIN_ACTIVE
		 * SCALEOUT_ACTIVE FAILED MAINTENANCE ERROR UNKNOWN
		 * 
		 * The conversion of lifecycle to availability is -
		 * INITIATING = UNKNOWN CONFIGURING = UNKNOWN ENABLED = NORMAL PAUSED =
		 * CRITICAL SCALEIN_PENDING = NORMAL SCALEOUT_PENDING = WARNING
		 * SCALEIN_ACTIVE = NORMAL SCALEOUT_ACTIVE = WARNING FAILED = UNKNOWN
		 * MAINTENANCE = CRITICAL ERROR = CRITICAL UNKNOWN = UNKNOWN
		 */

		// Set the actual state to the given state
		_state = state;

		// Calculate the availability and update it
		if ("ENABLED".equals(state)
				|| "SCALEIN_PENDING".equals(state)
				|| "SCALEIN_ACTIVE".equals(state)) {
			// _state must already be set here, because updateAvailability posts a packet and
			// createContent reads _state.
			updateAvailability("NORMAL");
		} else if ("SCALEOUT_PENDING".equals(state)
				|| "SCALEOUT_ACTIVE".equals(state)) {
			updateAvailability("WARNING");
		} else if ("PAUSED".equals(state) || "MAINTENANCE".equals(state)
				|| "ERROR".equals(state)) {
			updateAvailability("CRITICAL");
		} else {
			// Anything not matched above maps to UNKNOWN, including CONFIGURING, INITIATING,
			// FAILED, UNKNOWN and null. A post is sent on every call, even when nothing changed.
			updateAvailability("UNKNOWN");
		}

	}

	/**
	 * Mutate the availability and post the new value.
	 * 
	 * @param availability
	 */
	protected void updateAvailability(String availability) {
	    // This is to capture the history of state transitions
	    logger.logp(Level.INFO, CLASS_NAME, "updateAvailability",
                I18NUtils.format("CWZMO1056I", _roleType, _availability, availability  ));

		// Assigned before postUpdate because createContent reads _availability. The log above
		// captures the previous value.
		_availability = availability;
		// Post to monitoring
		postUpdate();
	}
	
	/**
	 * This posts the scaling lifecycle state data through the metric service.
	 * 
	 * @return the posted data
	 */
	protected JSONObject postUpdate() {

		JSONObject post = new JSONObject();
		post.put("server_name", _nodeName);
		post.put("role_name", _roleType);
		post.put("private_ip", _privateIP);
		// A long value, not an int.
		post.put("version", 2l);
		JSONArray categoryArray = new JSONArray();
		categoryArray.add("SCALING");
		post.put("category", categoryArray);

		// metadata
		post.put("metadata", createMetadata());

		// content
		post.put("content", createContent());

		// Hand the data to the metrics service to be posted
		if (metrics != null) {
			// When metrics is null the packet is built and returned but not sent.
			metrics.postMetrics(post);
		}
		return post;
	}

	/**
	 * This creates the JSON structure for metadata
	 * 
	 * @return the metadata array
	 */
	private JSONArray createMetadata() {
		JSONArray metricsArray = new JSONArray();
		// timestamp
		JSONObject metaTime = new JSONObject();
		// Attribute names here must match the keys written in createContent: time_stamp, state and
		// availability.
		metaTime.put("attribute_name", "time_stamp");
		metaTime.put("metric_name", "time_stamp");
		metaTime.put("metric_type", "COUNTER");
		metricsArray.add(metaTime);
		// state
		JSONObject metaState = new JSONObject();
		metaState.put("attribute_name", "state");
		metaState.put("metric_name", "state");
		metaState.put("metric_type", "STRING");
		metricsArray.add(metaState);
		// availability
		JSONObject metaAvail = new JSONObject();
		metaAvail.put("attribute_name", "availability");
		metaAvail.put("metric_name", "availability");
		metaAvail.put("metric_type", "STRING");
		metricsArray.add(metaAvail);
		// merge metadata array to metrics
		JSONObject metrics = new JSONObject();
		// This local shadows the metrics field; the field is not touched here.
		metrics.put("metrics", metricsArray);
		// merge metrics
		JSONObject category = new JSONObject();
		// The SCALING key matches the category array in postUpdate and the content key.
		category.put("SCALING", metrics);

		JSONArray metaArray = new JSONArray();
		metaArray.add(category);
		return metaArray;
	}

	/**
	 * This creates the content array for the Json message being passed to the metric POST
	 * 
	 * @return the content array
	 */
	private JSONArray createContent() {

		// timestamp state availability
		JSONObject metrics = new JSONObject();
		// Milliseconds since the epoch, taken when the packet is built rather than when the state
		// changed.
		long timestamp = System.currentTimeMillis();
		metrics.put("time_stamp", timestamp);
		metrics.put("state", _state);
		metrics.put("availability", _availability);

		JSONObject category = new JSONObject();
		category.put("SCALING", metrics);

		JSONArray contentArray = new JSONArray();
		contentArray.add(category);
		return contentArray;
	}

	/**
	 * updateDeploymentDoc Sync access to enable mutating the doc.
	 * 
	 * @param content
	 * @return true when the document was written with every role named in content
	 */
	public static synchronized boolean updateDeploymentDoc(final JSONObject content) {

		// Static synchronized, so deployment updates from all ScaleState users in this class
		// loader run one at a time. Without an agent service nothing is done.
		AgentService agentSrv = AutoscalingAgent.instance().getAgentService();
		if (agentSrv == null) {
			return false;
		}

		CommonService commonService = AutoscalingAgent.instance()
				.getCommonService();
		RestClientx restClient = null;

		try {
			restClient = commonService.getRestClient();

			JsonResource resource = agentSrv.getDeploymentObj().getDeploymentResource();
			final Deployment deployment = new Deployment(resource, restClient);
			final boolean[] missing = { false };

			// Applies the requested deployment and role states to the deployment document
			ContentUpdater contentUpdater = new ContentUpdater() {
				static final long serialVersionUID = -7717912541545011421L;

				@Override
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					missing[0] = false;

					// "deployment" must be a String if present. When it is absent, the deployment
					// state is left unchanged.
					if (content.get("deployment") != null) {
						String deploymentState = (String) content
								.get("deployment");
						deployment.put(Deployment.DeploymentConstants.AUTOSCALING_STATE,
								deploymentState);
					}

					// Update the roles one by one
					if (content.get("roles") != null) {
						// "roles" must be a JSONArray of JSONObjects with String "role" and
						// "state" entries.
						JSONArray roleArray = (JSONArray) content
								.get("roles");

						for (int i = 0; i < roleArray.size(); i++) {
							JSONObject roleStateObject = (JSONObject) roleArray.get(i);

							String roleName = (String) roleStateObject.get("role");
							String state = (String) roleStateObject.get("state");

							Role role = deployment.getRole(roleName);

							// Roles not in the deployment are skipped; the caller learns of them.
							if (role != null) {
								role.put(Role.RoleConstants.AUTOSCALING_STATE,
										state);
							} else {
								missing[0] = true;
							}
						}
					}
					// The entity argument is ignored; the locally modified deployment is returned
					// instead.
					return deployment.getDeployment();
				}

			};
			// Have the deployment update the deployment document
			return deployment.updateDeploymentDoc(restClient, contentUpdater) && !missing[0];

		} catch (HttpException e) {
			// The HttpException is recorded and swallowed; the caller gets false.
			FFDCFilter
					.processException(e,
							"com.ibm.maestro.autoscaling.ScaleState",
							"281",
							null,
							new Object[] { content });
			return false;
		} finally {
			// Closed on both the success and the failure path.
			if (restClient != null) {
				restClient.close();
			}
		}

	}
}
