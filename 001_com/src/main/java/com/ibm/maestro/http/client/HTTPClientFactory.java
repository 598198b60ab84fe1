/*
 * Builds HttpClient instances that share one thread-safe connection manager and one parameter set,
 * both configured once in the constructor. Timeouts and optional HTTP and HTTPS proxies are read
 * from the global context; any proxies become a route planner set on every client. Callers get
 * clients from the shared instance, stop shuts its pooled connections down, and reset replaces it
 * with a freshly built factory.
 */
package com.ibm.maestro.http.client;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import zero.core.context.GlobalContext;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;

/**
 * Helper methods wrapping HTTP based communication
 * 
 */
public class HTTPClientFactory {

	/**
	 * Shared factory; reset swaps in a new one, while clients created earlier keep the connection
	 * manager they were built with.
	 */
	public static HTTPClientFactory instance = new HTTPClientFactory();

	private HttpRoutePlanner proxyPlanner = null;
	private HttpParams params = new BasicHttpParams();
	private ClientConnectionManager connectionManager = null;
	
	/**
	 * Milliseconds to wait for a connection from the pool, default 10000.
	 */
	long CONNMANAGER_TIMEOUT = 
			(Long) GlobalContext.zget("/config/httpclient/connManager/timeout",10000L); 
	
	/**
	 * Milliseconds allowed to establish a connection, default 20000; cast to int when applied.
	 */
	long CONNECTION_TIMEOUT = 
			(Long) GlobalContext.zget("/config/httpclient/connection/timeout",20000L); 
	
	/**
	 * Keep-alive in milliseconds used when a response states none, default 4000.
	 */
	long KEEP_ALIVE_TIMEOUT = 
			(Long) GlobalContext.zget("/config/httpclient/keepAlive/timeout", 4000L);

	/**
	 * Field initializers run before this body, so the configured timeouts are already set when the
	 * params use them. Any failure creating the SSL context is rethrown as an Error.
	 */
	protected HTTPClientFactory() {

		SSLContext sslcontext = null;
		try {
			Object p = JSSEProviderFactory.getInstance();
			
			// The IBM JSSE2 provider is given the SSL_TLS protocol name; any other provider gets
			// TLS.
			if(p instanceof IBMJSSE2Provider){
				sslcontext = SSLContext.getInstance("SSL_TLS");
			} else {
			    sslcontext = SSLContext.getInstance("TLS");
			}
			
			
			// Null arguments make the context use the default key managers, trust managers and
			// random source.
			sslcontext.init(null, null, null);
		} catch (Exception ex) {
			throw new Error(ex);
		}
		SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		// Pool limits of 100 total and 100 per route, so a single host can take the whole pool.
		int maxTotalConns = 100;
		int connectionsPerRoute = 100;
		
		ConnManagerParams.setMaxTotalConnections(params, maxTotalConns);
		ConnManagerParams.setTimeout(params, CONNMANAGER_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(connectionsPerRoute));
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, (int) CONNECTION_TIMEOUT);

		HttpHost httpProxy = getProxy("http");
		HttpHost httpsProxy = getProxy("https");

		// The planner is only built when at least one proxy is configured; otherwise proxyPlanner
		// stays null.
		if (httpProxy != null || httpsProxy != null) {
			proxyPlanner = new MaestroProxyRoutePlanner(httpProxy, httpsProxy);
		}

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", sf, 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	public HttpHost getProxy(String scheme) {
		HttpHost proxy = null;
		String proxyHostPath = "/config/connection/defaults/" + scheme + "/proxyHost";
		String proxyHost = (String) GlobalContext.zget(proxyHostPath, null);

		if (proxyHost != null) {
			String proxyPortPath = "/config/connection/defaults/" + scheme + "/proxyPort";
			// The port defaults to 8080 when only the host is configured.
			long proxyPort = (Long) GlobalContext.zget(proxyPortPath, 8080L);
			proxy = new HttpHost(proxyHost, (int) proxyPort);
		}
		return proxy;
	}

	public HttpClient createHttpClient() {
		DefaultHttpClient httpclient = new DefaultHttpClient(connectionManager, params);
		httpclient.setRoutePlanner(proxyPlanner);
		httpclient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				// Honor 'keep-alive' header
				long result = super.getKeepAliveDuration(response, context);
				// A negative result means the response gave no keep-alive timeout, so
				// KEEP_ALIVE_TIMEOUT applies; with defaults that is 4000 ms.
				return result >= 0 ? result : KEEP_ALIVE_TIMEOUT;
			}
		});
		
		// We are one-and-done with cookies
		httpclient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
		return httpclient;
	}

	/**
	 * After this, clients from this factory cannot get connections; reset builds a new factory
	 * with its own manager.
	 */
	public void stop() {
		connectionManager.shutdown();
	}

	public static void reset() {
		instance = new HTTPClientFactory();
	}

}
