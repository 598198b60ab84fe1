/*
 * Reuses the PDK redirect flow for icon files: its own mapping points at the storehouse icon
 * folder, and redirects use the icon prefix.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.util.wrapper.ConfigUtils;

public class ICONRedirectProxy extends PDKRedirectProxy {

	/**
	 * Hides the parent's private field; because the parent's onGET calls getMapping, the icon URL
	 * built here is the one used.
	 */
	private Mapping mapping = null;

	public ICONRedirectProxy() {
		super();
		mapping = new Mapping();
		mapping.setURL(ConfigUtils.STOREHOUSE_URL + "/storehouse/admin/files/icon/");
		mapping.setAuthScheme(ServerTokenAuthenticationScheme.instance);
	}

	@Override
	protected Mapping getMapping() {
		return this.mapping;
	}

	@Override
	protected String getRedirectPrefix() {
		return "icon";
	}

}
