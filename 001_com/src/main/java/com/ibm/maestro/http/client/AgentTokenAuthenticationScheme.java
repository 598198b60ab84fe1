/*
 * Adds an X-IWD-Authorization header to outgoing HTTP requests, choosing the token by where the
 * code runs. Inside a deployment inlet it repeats the inherited propagation flow: the token from
 * getToken is signed and set as the header. Elsewhere it asks for an agent token for the
 * deployment given at construction. That token is cached in the global context, keyed by remote
 * user and deployment id, so later requests within three minutes reuse it.
 */
package com.ibm.maestro.http.client;

import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.TokenEntry;
import com.ibm.maestro.util.TrustFrameworkUtils;
import com.ibm.maestro.util.i18n.UtilMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpUriRequest;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class AgentTokenAuthenticationScheme extends PropagationTokenAuthenticationScheme{
    
	private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;
	private final static String CLASS_NAME = AgentTokenAuthenticationScheme.class
			.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Deployment whose agent token is requested; it is also the last segment of the cache path.
	 */
	private final String deploymentId;
	
	/**
	 * Cache lifetime of an agent token: 1000 * 60 * 3 = 180000 ms, added to the current time when
	 * an entry is stored.
	 */
	private final static long EXPIRATION = 1000 * 60 * 3; //3 min
	
	/**
	 * Constructor
	 * 
	 * @param deploymentId the deploymentId
	 */
	public AgentTokenAuthenticationScheme(String deploymentId) {
		this.deploymentId = deploymentId;
	}
	
	/**
	 * Process the HTTP request
	 * 
	 * @param request the HttpRequest for inspection or modification
	 */
	@Override
	public void handle(HttpUriRequest request) {
		final String methodName = "handle";
		
		if (DeploymentInletHelper.instance.isInDeploymentInlet()){
			/*
			 * We are in the deployment inlet
			 */
			String endorsementString = getToken();

			if (endorsementString == null) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "No propagation token for request " + request.getURI());
				return;
			}
			
			try {
				String token = TrustFrameworkUtils.instance.signPropagationToken(endorsementString);
				// generate a new token base on the old one and set it to the request
				request.setHeader("X-IWD-Authorization", token);
			} catch (Exception ex) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Failed to sign with token for proporgation", ex);
			}

		} else{
			/*
			 * We are in the agent inlet
			 */
			try{
				// Failures here, unlike the inlet branch, are caught as any Exception and logged
				// with the deployment id.
				String header = getAgentToken(deploymentId);
				request.setHeader("X-IWD-Authorization", header );
			} catch (Exception ex){
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Failed to get agent token: "+ deploymentId, ex);
			}
		}
	}
	
	private String getGCPathOfAgentToken(String user, String deploymentId ){
		return "/user/agenttoken/"+user+"/"+deploymentId;
	}
	
	private String getAgentToken(String deploymentId){
		// Without a remote user there is no cache key, so nothing is fetched and null is returned.
		String user = (String) GlobalContext.zget("/request/subject/remoteUser", null);
		
		String tokenStr = null;
		
		//retrieve agent token from cache
		if (user != null){
			String gcPath = getGCPathOfAgentToken(user, deploymentId);
			TokenEntry tokenEntry = (TokenEntry) GlobalContext.zget(gcPath);
			// A missing or expired entry triggers a new request; a null answer is not cached, so
			// the next call asks again.
			if (tokenEntry == null || tokenEntry.isExpried()){
				tokenStr = DeploymentInletHelper.instance.requestAgentTokenHeader(deploymentId);
				if (tokenStr != null){
					tokenEntry = new TokenEntry(tokenStr, System.currentTimeMillis() + EXPIRATION);
					GlobalContext.zput(gcPath, tokenEntry);
				}
			} else{
				tokenStr = tokenEntry.getToken();
			}
		}
		return tokenStr;
	}
}
