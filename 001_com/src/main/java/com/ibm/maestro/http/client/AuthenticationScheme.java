package com.ibm.maestro.http.client;

import com.ibm.maestro.util.TrustConstants;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * AuthenticationScheme encapsulates the mechanics of 
 * generating authentication information for an HTTP request.
 *
 */
public interface AuthenticationScheme extends TrustConstants {
	
	/**
	 * Process the HTTP request - allowing authentication information 
	 * to be added as appropriate.
	 * 
	 * @param request the HttpRequest for inspection or modification
	 */
	void handle(HttpUriRequest request);
}
