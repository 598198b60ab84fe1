/*
 * Resolves localized message text by passing a bundle name, class loader and key to the shared
 * common service, which picks the text for the current request's locale; get is bind with no
 * message arguments.
 */
package com.ibm.maestro.common.http;

import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class HttpNLS {

	static final long serialVersionUID = 6067240389997912520L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public HttpNLS() {
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String get(String msgBundle, ClassLoader loader, String key) {
		return bind(msgBundle, loader, key);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String bind(String msgBundle, ClassLoader loader, String key, Object... objs) {
		// The service singleton is fetched on every call, so each lookup uses the request context
		// the service holds at that moment; objs go through unchanged as message arguments.
		CommonServiceImpl csi = CommonServiceImpl.instance();
		return csi.getMessageForRequestLocale(msgBundle, loader, key, objs);
	}

}
