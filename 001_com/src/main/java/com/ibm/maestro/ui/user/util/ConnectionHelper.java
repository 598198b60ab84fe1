/*
 * Hands out service connections through one shared instance: a caller with a current token gets a
 * default connection, and one without gets a connection using the server token authentication
 * scheme.
 */
package com.ibm.maestro.ui.user.util;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.TokenUtil;

public class ConnectionHelper {

	public static ConnectionHelper instance = new ConnectionHelper();

	private ConnectionHelper() {
	}

	public ServiceConnection getConnection() {
		// without a current token, use the server token scheme
		if (TokenUtil.getCurrentToken() == null) {
			return getAdminConnection();
		}
		return new ServiceConnection();
	}

	public ServiceConnection getAdminConnection() {
		// Also called directly where the server token scheme is wanted even when a current token
		// exists.
		return new ServiceConnection(ServerTokenAuthenticationScheme.instance);
	}
}
