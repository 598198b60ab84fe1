/*
 * Stand-in for the zero web runtime's JSSE provider lookup: answers the JVM's provider of the
 * TLS SSLContext.
 */
package zero.network.internal.ssl;

import java.security.Provider;

import javax.net.ssl.SSLContext;

public class JSSEProviderFactory {

	public static Provider getInstance() throws Exception {
		return SSLContext.getInstance("TLS").getProvider();
	}
}
