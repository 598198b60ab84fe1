/*
 * Serves the PDK from the storehouse through a two-step exchange. A request whose path does not
 * end with the remembered file name lists the storehouse pdk directory. The list is sorted with
 * VersionComparator, and the last entry is stored and answered with a 302 redirect. A request
 * whose path ends with that name is forwarded, and its body is streamed back as a zip. The mapping
 * and the remembered name are instance state: the mapping is built once in the constructor, and
 * the name is set only by the listing branch.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.VersionComparator;
import com.ibm.maestro.util.wrapper.ConfigUtils;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class PDKRedirectProxy extends AbstractProxy {
	/**
	 * The mapping is built once with the storehouse pdk URL and the shared server-token auth
	 * scheme; getMapping returns this same object.
	 */
	public PDKRedirectProxy() {

		mapping = new Mapping();
		mapping.setURL(ConfigUtils.STOREHOUSE_URL + "/storehouse/admin/files/pdk/");
		mapping.setAuthScheme(ServerTokenAuthenticationScheme.instance);
	}

	/**
	 * Field initializers run before the constructor body, so this null does not undo the
	 * assignment made in the constructor.
	 */
	private Mapping mapping = null;

	/**
	 * Null until the first successful non-empty listing, so the first request always takes the
	 * listing branch.
	 */
	private String dependsFileName = null;
	@SuppressWarnings("hiding")
	private static final String CLASS_NAME = PDKRedirectProxy.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	@Override
	public void onGET() {
		final String METHOD = "onGET";

		String serverName = (String) GlobalContext.zget("/request/serverName");
		String serverPort = GlobalContext.zget("/request/serverPort").toString();
		String path = (String) GlobalContext.zget("/event/pathInfo");

		if (path == null)
			path = "";

		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "serverName:{0}, serverPort:{1}, path:{2}, dependsFileName: {3}", new Object[] { serverName, serverPort, path, dependsFileName });

		ServiceConnection connection = getMapping().getServiceConnection();

		try {
			// A suffix match, so any path ending with the remembered name is forwarded, not just
			// an exact match.
			if (dependsFileName != null && path.endsWith(dependsFileName)) {
				// forward request if requesting plugins.

				String targetURL = getMapping().getTargetURL(path);
				int status = connection.requestService(targetURL, Connection.Operation.GET);

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "Target URL is : {0}", new Object[] { targetURL });
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "status is : {0}", new Object[] { status });
				}

				GlobalContext.zput("/request/status", (Integer) status);

				Map<String, List<String>> headerMap = connection.getResponseHeaders();
				// Calls the AbstractProxy version directly, so an override of
				// prepareResponseHeaders in a subclass is not used on this path.
				super.prepareResponseHeaders(targetURL, status, headerMap);

				for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
					String key = entry.getKey();
					List<String> value = entry.getValue();
					GlobalContext.zput("/request/headers/out/" + key, value);
				}
				// Written after the copy loop, so it replaces any Content-Type copied from
				// upstream.
				GlobalContext.zput("/request/headers/out/Content-Type", "application/zip");
				OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
				connection.writeTo(os);

			} else {
				// send request to get the dependsFileName, and then return 302

				int status = connection.requestService(getMapping().getTargetURL(""), Connection.Operation.GET);
				// Only a 200 is read as a listing; any other upstream status is passed through
				// below.
				if (status == 200) {
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) connection.getDecodeResult();
					if (list.size() != 0) {
						// The list is sorted in place, and the last element after sorting becomes
						// the redirect target. An empty list answers 404.
						Collections.sort(list, new VersionComparator());
						dependsFileName = list.get(list.size() - 1);
						GlobalContext.zput("/request/status", (Integer) 302);
						String string = "https://" + serverName + ":" + serverPort + "/" + getRedirectPrefix() + "/" + dependsFileName;
						GlobalContext.zput("/request/headers/out/Location", string);
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, CLASS_NAME, METHOD, "redirecting to " + string);
					} else {
						GlobalContext.zput("/request/status", (Integer) 404);
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, CLASS_NAME, METHOD, "plugin not found ");
					}

				} else {
					GlobalContext.zput("/request/status", (Integer) status);
				}
			}
		} catch (Exception e) {
			// Any exception in either branch, including a failed cast of the listing, ends as a
			// 500 with no body written here.
			logger.log(Level.WARNING, "onGET", e);
			GlobalContext.zput("/request/status", (Integer) 500);
		} finally {
			connection.close();
		}

	}

	/**
	 * Overridable path segment placed between host and file name in the redirect URL.
	 */
	protected String getRedirectPrefix() {
		return "pdk";
	}

	@Override
	protected Mapping getMapping() {
		return mapping;
	}
}
