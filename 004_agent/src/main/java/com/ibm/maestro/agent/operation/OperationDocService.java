/*
 * Keeps a per-role JSON record of operations in the agent's action document, which is read and
 * written over REST. Each role key holds a "pending" array, a "completed" array and an "active"
 * slot. insertOperation appends to pending. getOperationCandidate returns the oldest pending entry
 * when nothing is active. updateOperation moves entries between the three states according to an
 * update type. Every write goes through a ContentUpdater passed to setEntity, and each method
 * closes the REST client it obtained in a finally block; insertOperation and the five-argument
 * updateOperation are synchronized on the instance.
 */
package com.ibm.maestro.agent.operation;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.i18n.AgentExMessages;
import com.ibm.maestro.agent.operation.handler.ArtifactsHandler;
import com.ibm.maestro.agent.operation.handler.ParmDocHandler;
import com.ibm.maestro.agent.operation.handler.ResultHandler;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.Resource;

public class OperationDocService {
	private static final String CLASS_NAME = OperationDocService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

	/**
	 * Selects the branch taken inside the updater switch of updateOperation; only the public
	 * wrappers choose a value.
	 */
	private enum updateType {
		ACTIVATE, UPDATE, CANCEL, DELETE
	}
	
	/**
	 * Filled inside the updater callback. isCompleted becomes true only when an UPDATE moves the
	 * active operation to completed. In that case handlers gets a ParmDocHandler first for
	 * "configuration" operations, then always an ArtifactsHandler; the caller is expected to run
	 * them.
	 */
	public class UpdateResult {
		public boolean isCompleted = false;
		public List<ResultHandler> handlers = new ArrayList<ResultHandler>();
	}
	
	public synchronized void insertOperation(final Operation operation) throws HttpException {
		logger.logp(Level.FINE, CLASS_NAME, "insertOperation", operation.toString());
		AgentImpl agent = AgentImpl.instance();
		final JsonResource operationDocument= agent.getActionDocument();
		RestClientx restClient = agent.getCommonService().getRestClient();
		try {
			String templateName = null;
			String roleName = null;
			String role = operation.getRole();
			// A non-global role is split at its first dot, so "web.server" gives templateName
			// "web" and roleName "server". The role must contain a dot, since indexOf returning -1
			// would make substring(0, -1) throw.
			if (operation.getGlobal() == false) {
				int index = role.indexOf(".");
				roleName = role.substring(index+1);
				templateName = role.substring(0, index);
			} else {
				roleName = role;
			}
			// Maps each matching deployment role id to "PENDING". The UPDATE branch later merges
			// reported states into this map and treats the operation as complete once no value is
			// still pending.
			JSONObject result = new JSONObject();
			Deployment deployment = agent.getDeploymentDocument();
			// Refreshes the deployment so the role ids matched below reflect the current
			// deployment and not a cached copy.
			deployment.refresh(restClient);
			List<Role> roles = deployment.getRoles();
			for (Role r : roles) {
				String entryName = r.getRoleId();
				//Set entry role id match naming rule
				if (operation.getGlobal() == true) {
					// A global operation matches any role id ending in ".server", such as
					// "web.1.server" or "db.1.server". A non-global one also needs the "web."
					// prefix.
					if (entryName.endsWith("." + roleName)) {
						result.put(entryName, "PENDING");
					}
				} else {
					if (entryName.startsWith(templateName + ".") && entryName.endsWith("." + roleName)) {
						result.put(entryName, "PENDING");
					}
				}
			}
			operation.setResult(result);
			// Records whether the document existed before this write; if it did not, collection
			// metadata is posted once after it is created.
			boolean registerCollection = true;
			if (operationDocument.getEntity(restClient) != null) {
				registerCollection = false;
			}
			operationDocument.setEntity(restClient, new ContentUpdater() {
				@Override
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					// The entity is null on the very first write. A role seen for the first time
					// gets a skeleton with empty pending and completed arrays and a null active
					// slot.
					if (entity == null) {
						entity = new JSONObject();
					}
					JSONObject operations = (JSONObject)entity;
					JSONObject roleOperations = ((JSONObject)operations.get(operation.getRole()));
					if (roleOperations == null) {
						roleOperations = new JSONObject();
						operations.put(operation.getRole(), roleOperations);
						roleOperations.put("pending", new JSONArray());
						roleOperations.put("completed", new JSONArray());
						roleOperations.put("active", null);
					}
					JSONArray pendings = ((JSONArray)roleOperations.get("pending"));
					JSONObject opJson = operation.toJSON();
					// The submit time is stamped at write time, in ISO 8601 form, on the JSON copy
					// stored in the document.
					opJson.put("submit_time", DateUtils.formatIso8601Date(new Date()));
					pendings.add(opJson);
					return operations;
				}
			});
			if (registerCollection) {
				// Posts {"Collection": "."} to the document URI with the "?meta" suffix.
				Resource resource = restClient.resource(operationDocument.getUri() + "?meta");
				JSONObject metadata = new JSONObject();
				metadata.put("Collection", ".");
				resource.contentType("application/json").post(metadata);
			}
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}
	}
	
	
	/**
	 * Returns null when the document is absent, the role has no entry, an operation is already
	 * active, or pending is empty, so at most one operation per role is handed out at a time.
	 * Otherwise it returns the first pending entry, which is the oldest because insertOperation
	 * appends.
	 */
	public JSONObject getOperationCandidate(String role) throws HttpException {
		AgentImpl agent = AgentImpl.instance();
		final JsonResource operationDocument= agent.getActionDocument();
		RestClientx restClient = agent.getCommonService().getRestClient();
		JSONObject operation = null;
		try {
			JSONObject operations = (JSONObject)operationDocument.getEntity(restClient);
			if (operations == null) {
				return operation;
			}
			JSONObject roleOperations = (JSONObject)operations.get(role);
			if (roleOperations == null || roleOperations.get("active") != null) {
				return operation;
			}
			JSONArray pendings = (JSONArray) roleOperations.get("pending");
			if (pendings.size() == 0) {
				return operation;
			}
			operation = (JSONObject)pendings.remove(0);
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}
		return operation;
	}
	
	public void activateOperation(String role, final String operationId, final JSONObject operation) throws HttpException {
		updateOperation(role, operationId, updateType.ACTIVATE, operation, null);
	}
	
	public UpdateResult updateOperation(String role, final String operationId, final JSONObject result) throws HttpException {
		return updateOperation(role, operationId, updateType.UPDATE, null, result);
	}
	
	public void cancelOperation(String role, final String operationId) throws HttpException {
		updateOperation(role, operationId, updateType.CANCEL, null, null);
	}
	
	public void deleteOperation(final String role, final String operationId) throws HttpException {
		updateOperation(role, operationId, updateType.DELETE, null, null);
	}
	
	
	/**
	 * All four update types share one read-then-setEntity cycle. The updater casts the entity and
	 * role entry without null checks, so the role must already have been created by
	 * insertOperation.
	 */
	public synchronized UpdateResult updateOperation(final String role, final String operationId, final updateType type, 
			final JSONObject operation, final JSONObject result) throws HttpException {
		logger.logp(Level.FINE, CLASS_NAME, "updateOperation", "updateType:" + type + "||operation:" + operation + "||result:" + result);
		AgentImpl agent = AgentImpl.instance();
		final JsonResource operationDocument= agent.getActionDocument();
		RestClientx restClient = agent.getCommonService().getRestClient();
		final UpdateResult updateResult = new UpdateResult();
		try {
			operationDocument.getEntity(restClient);
			operationDocument.setEntity(restClient, new ContentUpdater() {
				@Override
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					JSONObject operations = (JSONObject)entity;
					JSONObject roleOperations = ((JSONObject)operations.get(role));
					switch(type) {
					// Stamps active_time and puts the operation in the active slot, then drops the
					// pending entry with the same operationId. The break right after remove ends
					// the iteration over the array being modified.
					case ACTIVATE:
						operation.put("active_time", DateUtils.formatIso8601Date(new Date()));
						roleOperations.put("active", operation);
						JSONArray pendingOps = ((JSONArray)roleOperations.get("pending"));
						for (Object pendingOperation : pendingOps) {
							String id = (String) (((JSONObject)pendingOperation).get("operationId"));
							if (id.equals(operationId)) {
								pendingOps.remove(pendingOperation);
								break;
							}
						}
						break;
					// Merges per-role return values and states into the active operation. For
					// example, a result of {"a.1.x":"PENDING","a.2.x":"PENDING"} merged with
					// {"a.1.x":"SUCCESS"} stays active. Once both values are SUCCESS, FAIL or
					// ERROR, the operation moves to completed.
					case UPDATE:
						JSONObject activeOp = (JSONObject)roleOperations.get("active");
						if (result.get("return_value") != null) {
							if (activeOp.get("return_value") == null) {
								JSONObject returnValue = new JSONObject();
								activeOp.put("return_value", returnValue);
							}
							((JSONObject)activeOp.get("return_value")).putAll((Map) result.get("return_value"));
						}
						((JSONObject)activeOp.get("result")).putAll((Map)result.get("result"));
						boolean completed = true;
						// Any value other than the three final states, including "PENDING", keeps
						// the operation active.
						for (Map.Entry<String, String> resultEntry: ((Map<String, String>)activeOp.get("result")).entrySet()) {
							if (!resultEntry.getValue().equals("SUCCESS") && !resultEntry.getValue().equals("FAIL") && !resultEntry.getValue().equals("ERROR")) {
								completed = false;
								break;
							}
						}
						if (completed) {
							JSONArray completedOps = ((JSONArray)roleOperations.get("completed"));
							activeOp.put("complete_time", DateUtils.formatIso8601Date(new Date()));
							completedOps.add(activeOp);
							// Clearing the active slot lets getOperationCandidate return the next
							// pending operation.
							roleOperations.put("active", null);
							updateResult.isCompleted = true;
							if (activeOp.get("type").equals("configuration")) {
								updateResult.handlers.add(new ParmDocHandler(activeOp));
							}
							updateResult.handlers.add(new ArtifactsHandler(activeOp));
						}
						break;
					case CANCEL:
						// Only pending operations can be cancelled. The match is removed after the
						// loop rather than during it, and an unknown id leaves the array
						// unchanged.
						pendingOps = ((JSONArray)roleOperations.get("pending"));
						Object targetOp = null;
						for (Object pendingOperation : pendingOps) {
							String id = (String) (((JSONObject)pendingOperation).get("operationId"));
							if (id.equals(operationId)) {
								((JSONObject)pendingOperation).put("complete_time", DateUtils.formatIso8601Date(new Date()));
								targetOp = pendingOperation;
								break;
							}
						}
						if (targetOp != null) {
							pendingOps.remove(targetOp);
						}
						break;
					case DELETE:
						// Deletes only from the completed array; pending and active entries with
						// that id are left in place.
						JSONArray completedOps = ((JSONArray)roleOperations.get("completed"));
						targetOp = null;
						for (Object completedOperation : completedOps) {
							String id = (String) (((JSONObject)completedOperation).get("operationId"));
							if (id.equals(operationId)) {
								targetOp = completedOperation;
								break;
							}
						}
						if (targetOp != null) {
							completedOps.remove(targetOp);
						}
						break;
					}
					logger.logp(Level.FINE, CLASS_NAME, "updateOperation", operations.toString());
					return operations;
				}
			});
		}  catch (final Exception e) {
			FFDCFilter.processException(e, CLASS_NAME, "270", this, new Object[] {role, operationId, type, operation, result});
			throw new HttpException(500, AgentExMessages.bind(AgentExMessages.EX_UPDATE_ACTIONS_ERROR), e);
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}
		return updateResult;
	}
	
}
