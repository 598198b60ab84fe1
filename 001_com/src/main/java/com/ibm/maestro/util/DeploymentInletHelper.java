/*
 * Talks to the token service for a deployment and reads deployment settings from the global
 * context. Each of the three request methods builds a URL from the token service base, the
 * deployment ID and an endpoint path, and sends it over a ServiceConnection. On status 200 it
 * returns one string from the decoded JSON; on any other status it throws MaestroDefaultException
 * carrying that status. The connection is closed in every case. The other getters read
 * configuration with empty-string defaults, and getDeploymentConfig builds a per-application-type
 * settings map once and keeps it in the global context.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.DeploymentManager;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class DeploymentInletHelper {
	
	private boolean inDeploymentInlet;
	
	private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;
	
	/**
	 * Created during class initialization, so the registry type is read only once and a later
	 * change to that setting is not seen.
	 */
	public static DeploymentInletHelper instance = new DeploymentInletHelper();

	private static final String CLASS_NAME = DeploymentInletHelper.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private static final String TOKEN = "token";
	private static final String RST = "RequestSecurityToken";
	private static final String RSTR = "RequestSecurityTokenResponse";
	private static final String HEADER = "header";
	private static final String CLAIMS = "claims";
	private static final String TOKEN_TYPE_SESSION = "sessionToken";
	private static final String OWNER_SIGNER_KEY = "ownerSignerKey";
	
	protected DeploymentInletHelper() {
		String registryType = (String) GlobalContext.zget("/config/security/userservice/registryType");
		// True only when the configured registry type is exactly deployment_inlet; a missing
		// setting gives false.
		inDeploymentInlet = "deployment_inlet".equals(registryType);
	}
	
	
	public String requestSecretToken(String deploymentId) {
		final String METHOD_NAME = "requestSecretToken";
		// Uses the default authentication scheme of ServiceConnection, unlike
		// requestDeploymentInletToken.
		ServiceConnection connection = new ServiceConnection();
		String url = ConfigUtils.TOKEN_SERVICE_URL + deploymentId + "/secrettoken";
		try {
			int responseStatus = connection.requestService(url, Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				// The decoded body is expected to be a JSON object; its token field is returned.
				Map<String, Object> result = (Map<String, Object>) connection.getDecodeResult();
				return (String) result.get(TOKEN);
			default:
				String errorMsg = msgFormatter.getMessage("DEPLOYMENTINLETHELPER_REQUESTSECRETTOKEN_INVALIDREQUEST");
				throw new MaestroDefaultException(responseStatus,errorMsg);
			}
		} finally {
			// Runs on success, on a non-200 status, and on any exception thrown by the request.
			connection.close();
		}
	}
	
	public String requestDeploymentInletToken(String sessionToken) {
		final String METHOD_NAME = "requestDeploymentInletToken";
		// An unset deployment ID is the empty string, which leaves the URL without an ID segment.
		String deployemtnID = getDeploymentID();
		ServiceConnection connection = new ServiceConnection(
				ServerTokenAuthenticationScheme.instance);
		String url = ConfigUtils.TOKEN_SERVICE_URL + deployemtnID + "/requestdeploymentinlettoken";
		try {
			// The body sent is {RequestSecurityToken: {claims: sessionToken, sessionToken: the
			// given token}}.
			Map<String, Object> request = new HashMap<String, Object>();
			Map<String, Object> requestSecurityToken = new HashMap<String, Object>();
			requestSecurityToken.put(CLAIMS, TOKEN_TYPE_SESSION);
			requestSecurityToken.put(TOKEN_TYPE_SESSION, sessionToken);
			request.put(RST, requestSecurityToken);
			connection.setContentType("application/json");
			connection.setRequestBody(request);
			int responseStatus = connection.requestService(url, Connection.Operation.POST);
			switch (responseStatus) {
			case 200:
				Map<String, Object> result = (Map<String, Object>) connection.getDecodeResult();
				// Reads RequestSecurityTokenResponse.token from the response.
				return (String) JsonUtil.getByPath(result, RSTR, TOKEN);
			default:
				throw new MaestroDefaultException(responseStatus,"Invalid request for Deployment Inlet Token");
			}
		} finally {
			connection.close();
		}
	}
	
	public String requestAgentTokenHeader(String deploymentID) {
		// Opens a default connection, which the overload below closes.
		ServiceConnection conn = new ServiceConnection();
		return requestAgentTokenHeader(conn,deploymentID);
	}
	
	/**
	 * Closes the passed connection when done, so the caller must not reuse it.
	 */
	public String requestAgentTokenHeader(ServiceConnection connection, String deploymentID) {
		final String METHOD_NAME = "requestAgentTokenHeader";
		String url = ConfigUtils.TOKEN_SERVICE_URL + deploymentID + "/agentToken?constructheader=true";
		try {
			int responseStatus = connection.requestService(url, Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				Map<String, Object> result = (Map<String, Object>) connection.getDecodeResult();
				// Reads RequestSecurityTokenResponse.header from the response.
				return (String) JsonUtil.getByPath(result, RSTR, HEADER);
			default:
				throw new MaestroDefaultException(responseStatus,"Invalid request for Deployment Inlet Token");
			}
		} finally {
			connection.close();
		}
	}
	
	
	public boolean isInDeploymentInlet() {
		return this.inDeploymentInlet;
	}

	public String getDeploymentID() {
		// This getter and the key and token getters below return the empty string when their
		// setting is missing.
		return (String) GlobalContext.zget("/config/deploymentID", "");
	}
	
	public String getCurrentDeploymentBaseURL() {
		return ConfigUtils.STOREHOUSE_URL + "/storehouse/user/deployments/" + getDeploymentID();
	}
	
	public String getAgentPublicKey(){
		return (String) GlobalContext.zget("/config/agentPublicKey", "");
	}
	
	public String getAgentPrivateKey(){
		return (String) GlobalContext.zget("/config/agentPrivateKey", "");
	}
	
	public String getAgentToken(){
		return (String) GlobalContext.zget("/config/agentToken", "");
	}
	
	public Map<String, Object> getDeploymentConfig() {
		// The built map is cached under /tmp/deploymentConfig, so only the first call looks up the
		// application type and later calls return the same map object.
		Map<String, Object> config = (Map<String, Object>) GlobalContext.zget("/tmp/deploymentConfig", null);
		if (config == null) {
			String applicationType = DeploymentManager.getAppType(getDeploymentID());
			if (applicationType != null) {
				// An unknown application type or missing per-type settings fall back to an empty
				// map.
				config = (Map<String, Object>) GlobalContext.zget("/config/purescale/deployment_inlet/applicationType/" + applicationType, null);
			}
			if (config == null) {
				config = new HashMap<String, Object>();
			}
			// A configured initialTab is kept; only a missing one gets the default.
			if (!config.containsKey("initialTab")) {
				// Set a default initial tab if there isn't one already configured
				config.put("initialTab", "/dashboard/vmmonitoring/");
			}				 
			GlobalContext.zput("/tmp/deploymentConfig", config);
		}
		return config;
	}
	
}
