/*
 * Decides for each request whether its connection goes through a proxy. The https scheme picks the
 * HTTPS proxy and any other scheme the HTTP proxy; when that proxy is null the route is direct.
 * Both routes keep a local address set in the request parameters and are marked secure only for
 * https.
 */
package com.ibm.maestro.http.client;

import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * Maestro's implementation of Apache's HttpRoutePlanner for handling
 * HTTP and HTTPS proxies.
 *
 */
public class MaestroProxyRoutePlanner implements HttpRoutePlanner {
	
	private HttpHost httpProxy;
	private HttpHost httpsProxy;
	
	public MaestroProxyRoutePlanner(HttpHost httpProxy, HttpHost httpsProxy){
		this.httpProxy = httpProxy;
		this.httpsProxy = httpsProxy;
	}
	
	@Override
	public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
	    final String scheme = target.getSchemeName();
        final InetAddress local = ConnRouteParams.getLocalAddress(request.getParams());
        boolean secure = "https".equals(scheme);
        // With only an HTTP proxy configured, an https target gets a null proxy here and goes
        // direct.
        HttpHost proxy = (secure)?httpsProxy:httpProxy;
        if(proxy != null){
        	 return new HttpRoute(target, local, proxy, secure);
        } else{
        	 return new HttpRoute(target, local, secure);
        }	       
    }

}
