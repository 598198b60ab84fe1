/*
 * Holds a backend base URL and an authentication scheme, joins a path onto the URL, and opens a
 * new ServiceConnection with that scheme on each call.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.AuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;

import java.util.Map;

public class Mapping {

	protected String url;
	protected AuthenticationScheme authScheme;

	public Mapping() {

	}

	public void setURL(String url) {
		this.url = url;

	}

	public void setAuthScheme(AuthenticationScheme authScheme) {
		this.authScheme = authScheme;

	}

	/**
	 * Throws for any input, so instanceData is never read.
	 */
	public Mapping(Map<String, Object> instanceData) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Plain concatenation with no separator, so a URL ending in /pdk/ plus x.zip gives
	 * .../pdk/x.zip.
	 */
	public String getTargetURL(String path) {
		return this.url + path;
	}

	public ServiceConnection getServiceConnection() {
		return new ServiceConnection(authScheme);
	}
}
