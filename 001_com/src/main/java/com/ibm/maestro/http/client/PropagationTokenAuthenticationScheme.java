package com.ibm.maestro.http.client;

import com.ibm.maestro.util.TokenUtil;
import com.ibm.maestro.util.TrustFrameworkUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpUriRequest;

import zero.core.logging.LogHelper;

/**
 * PropagationTokenAuthenticationScheme uses propagation token for authentication
 * between deployment inlets in the same cluster
 *
 */
public class PropagationTokenAuthenticationScheme implements
		AuthenticationScheme {

	/**
	 * Shared instance; the constructor is protected so subclasses can change token lookup.
	 */
	public static PropagationTokenAuthenticationScheme instance = new PropagationTokenAuthenticationScheme();
	private final static String CLASS_NAME = PropagationTokenAuthenticationScheme.class
	.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected PropagationTokenAuthenticationScheme(){
		
	}
	
	/**
	 * get the token from TokenUtils class 
	 * this could be overridden to support different request processing.
	 * @return
	 */
	protected String getToken(){
		return TokenUtil.getCurrentToken();
	}
	
	/**
	 * Get the signer key that will be used when signing the token 
	 * This could be overridden to support different request processing.
	 * @return
	 */
	protected String getSingerKey(){
		return TokenUtil.getCurrentToken();
	}
	

	@Override
	public void handle(HttpUriRequest request) {
		final String methodName = "handle";

		// Subclasses may override getToken to change where the token comes from.
		String endorsementString = getToken();

		// Without a current token the request is sent with no authorization header; this is only
		// logged.
		if (endorsementString == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "No propagation token for request " + request.getURI());
			return;
		}

		try {
			// The incoming token is not forwarded as it is; a newly signed token derived from it
			// is sent.
			String token = TrustFrameworkUtils.instance.signPropagationToken(endorsementString);
			// generate a new token base on the old one and set it to the request
			request.setHeader("X-IWD-Authorization", token);
		} catch (IOException ex) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Failed to sign with token for proporgation", ex);
		}
	}
}
