/*
 * Deletes, through REST DELETE calls, every URL listed in the processed operation's "artifacts"
 * array, using the agent's shared REST client. A 404 is treated as already deleted and skipped.
 * Any other non-200 status throws an HttpException, which ends the loop, so later artifacts stay
 * in place. The client is closed in a finally block on every exit.
 */
package com.ibm.maestro.agent.operation.handler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

public class ArtifactsHandler extends ResultHandler {
	
	private static final String CLASS_NAME = ArtifactsHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
	static final long serialVersionUID = 1909903709009631887L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ArtifactsHandler(JSONObject operation) {
		super(operation);
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void handleResult() throws Exception {
		RestClientx restClient = AgentImpl.instance().getCommonService().getRestClient();
		try {
			// get all artifacts
			@SuppressWarnings("unchecked")
			JSONArray artifacts = (JSONArray) getOperation().get("artifacts");
			// With no "artifacts" key nothing is deleted, and the finally block still closes the
			// client.
			if (artifacts != null) {
				for (String artifact : (Iterable<String>) artifacts) {
					// URI.create throws IllegalArgumentException for a malformed entry, which also
					// ends the loop.
					URI uri = URI.create(artifact);
					Resource res = restClient.resource(uri);
					ClientResponse response = res.delete();
					if (response.getStatusCode() == 404) {
						logger.logp(Level.FINE, CLASS_NAME, "handleResult", "Artifact alreayd deleted: " + artifact);
						continue;
					} else if (response.getStatusCode() != 200) {
						throw new HttpException(response.getStatusCode(), "Delete failed:" + artifact);
					}
				}
			}
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}
	}

}
