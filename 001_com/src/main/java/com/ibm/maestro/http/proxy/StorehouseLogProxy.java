/*
 * Server-log proxy whose base URL is the configured storehouse URL.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.util.wrapper.ConfigUtils;

public class StorehouseLogProxy extends ServerLogProxy {

	public StorehouseLogProxy() {
		super(ConfigUtils.STOREHOUSE_URL);
	}
	
}
