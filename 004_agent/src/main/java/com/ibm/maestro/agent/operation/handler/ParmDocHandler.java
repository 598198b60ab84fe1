/*
 * Once an operation has finished without failure, copies each of its artifacts into a sibling
 * "artifacts/" location on the storehouse and marks each copy as part of the parent collection. It
 * then rewrites the agent's parameter document through a ContentUpdater, filling in values from
 * the operation's own parameters and from its "depends" entries. Where a supplied value is an
 * original artifact URL, the URL of its copy is written instead. The rest client is closed in a
 * finally block, whether the work succeeds or throws.
 */
package com.ibm.maestro.agent.operation.handler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

public class ParmDocHandler extends ResultHandler {
	private static final String CLASS_NAME = ParmDocHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
	
	static final long serialVersionUID = -7738423499642583610L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ParmDocHandler(JSONObject operation) {
		super(operation);
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void handleResult() throws HttpException {
		final AgentImpl agent = AgentImpl.instance();
		final JsonResource parm = agent.getParmDocument();
		final RestClientx restClient = agent.getCommonService().getRestClient();
		final JSONObject operation = getOperation();
		JSONObject operationResult = (JSONObject) operation.get("result");
		// update parameter.doc only when the operation success
		@SuppressWarnings("unchecked")
		Iterator<Entry<String,String>> itr = operationResult.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String,String> result = itr.next();
			// A single FAIL or ERROR value among the result entries ends the method before
			// anything is cloned or written.
			if( result.getValue().equals("FAIL")||result.getValue().equals("ERROR")) {
				logger.logp(Level.FINE, CLASS_NAME, "handleResult", "operation fail, don't update parameter.doc");
				return;
			}
		}
		try {
			final JSONObject artifactMappings = new JSONObject();
			// get all artifacts
			@SuppressWarnings("unchecked")
			JSONArray artifacts = (JSONArray) getOperation().get("artifacts");
			if (artifacts != null) {
				// clone the artifacts
				for (String artifact : (Iterable<String>) artifacts) {
					String operation_url = artifact.substring(0, artifact.indexOf("operation_artifacts"));
					String filename = artifact.substring(artifact.lastIndexOf("/") + 1);
					URI uri = URI.create(operation_url + "artifacts/" + filename);
					Resource res = restClient.resource(uri);
					JSONObject cloneRes = new JSONObject();
					cloneRes.put("source", artifact);
					// clone
					ClientResponse res1 = res.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).header("StorehouseCommand", "clone").put(cloneRes);
					// A non-200 reply throws at once. Later artifacts are skipped and the document
					// is left unchanged, but copies already made stay in place.
					if (res1.getStatusCode() != 200) {
						throw new HttpException(res1.getStatusCode(), "Clone failed: from " + artifact + " to " + uri);
					}
					// set metadata
					URI meta = URI.create(uri + "?meta");
					JSONObject entity = new JSONObject();
					// The metadata is posted to the copy's "?meta" URI so that it points to its
					// parent collection.
					entity.put("Collection", "../");
					res1 = restClient.resource(meta).contentType(MediaType.APPLICATION_JSON).post(entity);
					if (res1.getStatusCode() != 200) {
						throw new HttpException(res1.getStatusCode(), "Update metadata failed:" + uri);
					}
					// add to the mappings
					artifactMappings.put(artifact, uri.toString());
				}
			}
			// The current parameter document is fetched before setEntity applies the updater
			// below.
			parm.getEntity(restClient);
			parm.setEntity(restClient, new ContentUpdater() {

				// parm : parameter.doc

				static final long serialVersionUID = 3750924334818339488L;

				@Override
				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					// update the parm based on the operation
					@SuppressWarnings("unchecked")
					JSONObject parms = (JSONObject) entity;
					String roleName = (String) operation.get("role");

					JSONObject roleParams = (JSONObject) operation.get("parameters");
					// set values
					for (Entry<String, Object> roleParam : (Set<Entry<String, Object>>) roleParams.entrySet()) {
						for (Entry<String, JSONObject> param : (Set<Entry<String, JSONObject>>) parms.entrySet()) {
							JSONObject parmObj = param.getValue();
							String key = (String) parmObj.get("id");
							// An entry matches only when its id equals the parameter name, its
							// role equals the operation's role, and it has no deps_role.
							// Dependency entries are handled in the second pass.
							if (!roleParam.getKey().equals(key) || !parmObj.get("role").equals(roleName) || parmObj.get("deps_role") != null)
								continue;
							// set the new value
							String artifactUrl = (String) artifactMappings.get(roleParam.getValue());
							// artifactMappings is keyed by the original artifact URL. A value
							// equal to one of those URLs becomes the copy's URL, and any other
							// value is stored unchanged.
							parmObj.put("value", artifactUrl == null ? roleParam.getValue() : artifactUrl);
							// Only the first matching entry in the document receives the value.
							break;
						}
					}

					// set depends roles and parameters
					if (operation.get("depends") != null) {
						JSONArray dependsRoles = (JSONArray) operation.get("depends");
						for (Object dependsRoleElement : dependsRoles) {
							String dependsRole = (String) ((JSONObject) dependsRoleElement).get("role");
							if (dependsRole == null) {
								// A depends entry without "role" is identified by its "service"
								// instead.
								dependsRole = (String) ((JSONObject) dependsRoleElement).get("service");
							}
							String dependsKey = (String) ((JSONObject) dependsRoleElement).get("deps_key");
							JSONObject dependsRoleParams = (JSONObject) ((JSONObject) dependsRoleElement).get("parameters");
							for (Entry<String, Object> dependsRoleParam : (Set<Entry<String, Object>>) dependsRoleParams.entrySet()) {
								for (Entry<String, JSONObject> param : (Set<Entry<String, JSONObject>>) parms.entrySet()) {
									JSONObject parmObj = param.getValue();
									String key = (String) parmObj.get("id");
									String depRole = (String) parmObj.get("deps_role");
									if (depRole == null) {
										// The document entry's dependency role likewise falls back
										// to its "service" field.
										depRole = (String) parmObj.get("service");
									}
									// A null deps_key on the depends entry matches entries with
									// any deps_key. Otherwise the keys must be equal.
									if (!dependsRoleParam.getKey().equals(key) || !parmObj.get("role").equals(roleName) || !depRole.equals(dependsRole) || (dependsKey != null && !dependsKey.equals(parmObj.get("deps_key"))))
										continue;
									// set the new value
									String artifactUrl = (String) artifactMappings.get(dependsRoleParam.getValue());
									parmObj.put("value", artifactUrl == null ? dependsRoleParam.getValue() : artifactUrl);
									break;
								}
							}
						}
						// Both return paths hand back the same mutated document.
						return parms;
					}
					return parms;
				}
			});
		} finally {
			// Closing in finally releases the client on success, on a clone or metadata error, and
			// on an exception from the update.
			if (restClient != null) {
				restClient.close();
			}
		}
	}

}
