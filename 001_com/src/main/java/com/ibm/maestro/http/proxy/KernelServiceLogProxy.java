/*
 * Hands ServerLogProxy the kernel service base URL from ConfigUtils.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.util.wrapper.ConfigUtils;

public class KernelServiceLogProxy extends ServerLogProxy {
	public KernelServiceLogProxy() {
		super(ConfigUtils.KERNELSERVICE_URL);
	}
}
