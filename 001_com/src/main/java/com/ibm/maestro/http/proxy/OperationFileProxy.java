/*
 * Downloads an operation's output file from the server VM of a named instance, over port 9999 with
 * an agent token. getMapping builds the URL from the encoded operation id and file name. It also
 * sets the attachment response headers before handle sends the request.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.wrapper.DeploymentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;

public class OperationFileProxy extends AbstractProxy {

	@Override
	protected Mapping getMapping() {
		Mapping mapping = new Mapping();

		String instanceName = (String) GlobalContext.zget("/event/instanceName");
		String deploymentId = (String) GlobalContext.zget("/event/deploymentId");
		String operationId = (String) GlobalContext.zget("/event/operationId");
		String fileName = (String) GlobalContext.zget("/event/fileName");

		String serverIP = DeploymentManager.getServerIP(deploymentId, instanceName);
		String logAgentURI = "https://" + IPUtil.encodeIPInURL(serverIP) + ":9999/operations/" + encodeSegment(operationId) + "/files/" + encodeSegment(fileName);
		mapping.setURL(logAgentURI);

		GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, "application/octet-stream");

		GlobalContext.zput("/request/headers/out/Expires", "0");
		GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CACHE_CONTROL, "private");
		GlobalContext.zput("/request/headers/out/Pragma", "cache");
		GlobalContext.zput("/request/headers/out/Content-Disposition", "attachment; filename=\"" + fileName + "\"");

		AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
		mapping.setAuthScheme(authentication);

		return mapping;
	}

	/**
	 * Rejects . and .. so neither can act as a path step, then percent-encodes with UTF-8 so that
	 * / becomes %2F and a space becomes %20 rather than +; for example "my file.txt" gives
	 * "my%20file.txt". A null value is encoded as the text null.
	 */
	private static String encodeSegment(String value) {
		String segment = String.valueOf(value);
		if (".".equals(segment) || "..".equals(segment)) {
			throw new IllegalArgumentException(segment);
		}
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
