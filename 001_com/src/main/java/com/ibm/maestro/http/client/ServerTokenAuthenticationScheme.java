/*
 * Authenticates outgoing requests as the server itself: a freshly signed inlet token is set in the
 * X-IWD-Authorization header on each call, replacing any earlier value.
 */
package com.ibm.maestro.http.client;

import com.ibm.maestro.util.TrustFrameworkUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpUriRequest;

import zero.core.logging.LogHelper;

//Credentials should consist of a security token in the X-IWD-Authorization header

public class ServerTokenAuthenticationScheme implements AuthenticationScheme {
	
	/**
	 * Shared instance; it holds no per-request state, so one object serves every request.
	 */
	public static ServerTokenAuthenticationScheme instance = new ServerTokenAuthenticationScheme();
	private final static String CLASS_NAME = ServerTokenAuthenticationScheme.class
			.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected ServerTokenAuthenticationScheme(){
		
	}
	@Override
	public void handle(HttpUriRequest request) {
		final String methodName = "handle";
		// A signing failure is logged and the request is left without this header; no exception
		// reaches the caller.
		try {
			String token = TrustFrameworkUtils.instance.signInletTokenForAuthentication();
			request.setHeader("X-IWD-Authorization", token);
		} catch (IOException ex) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Failed to authentication with Inlet Token", ex);
		}
	}

}
