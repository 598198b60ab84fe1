/*
 * Proxies every request to the storehouse eclipse admin path with the server token scheme, using
 * one Mapping made in the constructor.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.util.wrapper.ConfigUtils;

public class EclipsePluginProxy extends AbstractProxy {
	public EclipsePluginProxy() {

		mapping = new Mapping();
		mapping.setURL(ConfigUtils.STOREHOUSE_URL + "/storehouse/admin/eclipse");
		mapping.setAuthScheme(ServerTokenAuthenticationScheme.instance);
	}

	/**
	 * Field initializers run before the constructor body, so this null is applied first and the
	 * constructor's mapping stays set.
	 */
	private Mapping mapping = null;

	@Override
	protected Mapping getMapping() {
		return mapping;
	}
}
