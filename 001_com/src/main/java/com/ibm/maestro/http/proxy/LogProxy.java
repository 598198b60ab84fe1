/*
 * Proxies log requests to the log agent on a deployment VM at port 9999, authenticated with an
 * agent token for the deployment. getMapping reads the deployment id, VM id and path info from the
 * event context. It resolves the VM's IP through a static cache and builds a file, listing or
 * archive URL from them. prepareResponseHeaders leaves responses untouched unless the action
 * parameter starts with "download". In that case it drops upstream size and type headers and sets
 * a content type, caching headers and an attachment file name.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.wrapper.DeploymentManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;

public class LogProxy extends AbstractProxy {

	private final static String CLASSNAME = LogProxy.class.getCanonicalName();
	private final static Logger log = Logger.getLogger(CLASSNAME);

	private final static String ALL_LOGS = "/ALL-LOGS";

	/**
	 * Static, so it is shared by every instance and request. It is keyed by VM id alone and
	 * synchronized only for individual get and put calls.
	 */
	private static Map<String, String> roleNameIPPair = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Returns the cached IP when present; otherwise it asks DeploymentManager and stores the
	 * answer. The check and the store are separate calls, so two concurrent misses can both query.
	 * A null IP is stored but reads as a miss, so it is looked up again next time. The deployment
	 * id is used only on a miss.
	 */
	private static String getIPfromRoleName(String deploymentId, String VMID) {
		if (roleNameIPPair.get(VMID) != null)
			return roleNameIPPair.get(VMID);
		String ip = DeploymentManager.getIPfromVMID(deploymentId, VMID);
		roleNameIPPair.put(VMID, ip);
		return ip;
	}

	private String getLogURL(String deploymentId, String VMID, String remainder) {
		final String METHOD = "getLogURL";
		if (log.isLoggable(Level.FINER)) {
			log.entering(CLASSNAME, METHOD, new Object[] { deploymentId, VMID, remainder });
		}

		StringBuilder baseUrl = new StringBuilder("https://");

		baseUrl.append(IPUtil.encodeIPInURL(getIPfromRoleName(deploymentId, VMID)));
		baseUrl.append(":9999/log/");
		if (remainder == null) {
			baseUrl.append("files");
		} else if (remainder.startsWith(ALL_LOGS)) {
			baseUrl.append("archive");
		} else {
			baseUrl.append("files/");
			baseUrl.append(InletEncoder.encodeFilePath(remainder));
		}

		String result = baseUrl.toString();
		log.exiting(CLASSNAME, METHOD, result);
		return result;
	}

	@Override
	protected Mapping getMapping() {

		// Always passes an empty path to the base getTargetURL, because getLogURL has already
		// built the path info into the URL.
		Mapping mapping = new Mapping() {
			@Override
			public String getTargetURL(String path) {
				return super.getTargetURL("");
			}
		};

		String deploymentId = (String) GlobalContext.zget("/event/deploymentId");
		String vmId = (String) GlobalContext.zget("/event/vmId");

		String remainer = (String) GlobalContext.zget("/event/pathInfo");

		// Without a VM id no URL is built and the mapping's URL stays null. The auth scheme is
		// still set from the deployment id.
		String roleLogURI = null;
		if (vmId != null)
			roleLogURI = getLogURL(deploymentId, vmId, remainer);

		String logAgentURI = roleLogURI;
		mapping.setURL(logAgentURI);

		AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
		mapping.setAuthScheme(authentication);

		return mapping;
	}

	@Override
	protected void prepareResponseHeaders(String targetURL, int status, Map<String, List<String>> headerMap) {
		final String METHOD = "prepareResponseHeaders";
		if (log.isLoggable(Level.FINER)) {
			log.entering(CLASSNAME, METHOD, new Object[] { targetURL, status, headerMap });
		}

		super.prepareResponseHeaders(targetURL, status, headerMap);

		String action = (String) GlobalContext.zget("/request/params/action");
		if (log.isLoggable(Level.FINER))
			log.logp(Level.FINER, CLASSNAME, METHOD, "action = " + action);
		// The prefix check is case-sensitive, so "downloadZip" continues here but "DownloadZip"
		// returns with the headers as the base method left them.
		if (action == null || !action.startsWith("download")) {
			log.exiting(CLASSNAME, METHOD);
			return;
		}

		// These upstream headers are removed from the map because the content type is set below
		// and the body may not match the upstream size.
		headerMap.remove("Content-Length");
		headerMap.remove("Content-Type");
		headerMap.remove("Log-Length");

		String remainder = (String) GlobalContext.zget("/event/pathInfo");
		String vmId = (String) GlobalContext.zget("/event/vmId");
		String fileName = null;

		if (log.isLoggable(Level.FINER))
			log.logp(Level.FINER, CLASSNAME, METHOD, "remainder = " + remainder + ", vmId = " + vmId);
		// Matched ignoring case. A VM id gives e.g. "vm1.zip"; without one the name is
		// "allLogs.zip".
		if (action.equalsIgnoreCase("downloadzip")) {
			GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, "application/octet-stream");
			if (vmId != null)
				fileName = vmId + ".zip";
			else
				fileName = "allLogs.zip";
		} else {
			// The path info becomes the file name with slashes replaced, e.g. "/logs/trace.log"
			// becomes "_logs_trace.log". With only a VM id, the VM id is used; with neither, no
			// name is set.
			if (remainder != null && vmId != null)
				fileName = remainder.replaceAll("/", "_");
			else if (vmId != null)
				fileName = vmId;
			GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, "text/plain");
		}

		GlobalContext.zput("/request/headers/out/Expires", "0");
		GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CACHE_CONTROL, "private");
		GlobalContext.zput("/request/headers/out/Pragma", "cache");
		if (log.isLoggable(Level.FINER))
			log.logp(Level.FINER, CLASSNAME, METHOD, "fileName = " + fileName);
		// Without a file name no Content-Disposition header is written, although the content type
		// and caching headers are already set.
		if (fileName != null)
			GlobalContext.zput("/request/headers/out/Content-Disposition", "attachment; filename=\"" + fileName + "\"");

		log.exiting(CLASSNAME, METHOD);
	}

}
