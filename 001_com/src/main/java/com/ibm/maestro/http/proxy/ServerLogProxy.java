/*
 * Forwards requests to the server-log endpoint made by appending "/internal/serverlogs" to the
 * given base URL, authenticating with propagation tokens.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.PropagationTokenAuthenticationScheme;

public abstract class ServerLogProxy extends AbstractProxy {
	
	public ServerLogProxy(String serverURL) {
		mapping = new Mapping();
		mapping.setURL(serverURL + "/internal/serverlogs");
		mapping.setAuthScheme(PropagationTokenAuthenticationScheme.instance);

	}
	
	private Mapping mapping = null;

	@Override
	protected Mapping getMapping() {
		return mapping;
	}
	
}
