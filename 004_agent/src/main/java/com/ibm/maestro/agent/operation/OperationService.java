/*
 * Creates operations, hands them out one at a time per role through the master roster entry, and
 * feeds results reported by roster entries back into the operation document. createOperation
 * assigns an id, keeps the caller's user token, inserts the operation and schedules postOperation
 * five seconds later. postOperation activates the next pending operation for the role and
 * publishes it under the master entry's "operations" data. checkOperationResult forwards newly
 * finished results. When an operation completes, it runs the returned handlers, removes the
 * operation from master data and schedules the next post.
 */
package com.ibm.maestro.agent.operation;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.operation.handler.ResultHandler;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OperationService {
	public static final String OPERATION_PEFIX = "o-";
	private static final String CLASS_NAME = OperationService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
	private OperationDocService docService;
	/**
	 * Keyed by roster entry name; holds the operation ids whose results were already forwarded, so
	 * each result is sent once.
	 */
	private Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
	/**
	 * Static, so tokens are shared by every instance. The synchronized accessors lock only the
	 * instance, though. A token stays here from createOperation until the operation is first
	 * posted.
	 */
	private static final Map<String, String> userTokens = new HashMap<String, String>();
	
	public OperationService() {
		docService = new OperationDocService();
	}
	
	public Operation createOperation(final Operation operation) throws HttpException {
		String operationId = OPERATION_PEFIX + UUID.randomUUID().toString();
		operation.setOperationId(operationId);
		setUserToken(operationId, operation.getUserToken());
		docService.insertOperation(operation);
		AgentImpl.instance().getSchduledExecutorService().schedule(new Callable<Void>(){
			@Override
			public Void call() throws Exception {
				// Here this is the anonymous Callable, so the lock belongs to each scheduled task
				// and not to the service.
				synchronized(this){
					postOperation(operation.getRole());
				} 
				return null;
			}    		
    	}, 5, TimeUnit.SECONDS);
		return operation;
	}
	
	/**
	 * Does nothing when the role has no candidate. Otherwise it publishes the operation to the
	 * master entry before activating it in the document, then posts the local roster. The master
	 * version is bumped only when the operations map already existed; a new map goes through
	 * setData.
	 */
	private void postOperation(String role) throws HttpException {
		JSONObject operationItem =  docService.getOperationCandidate(role);
		logger.logp(Level.FINE, CLASS_NAME, "postOperation", "Post operation of role: " + role + ", item: " + operationItem);
		if (operationItem == null) {
			return;
		}
		RosterEntry master = getMaster();
		JSONObject operationMap = (JSONObject)master.getData("operations");
		if (operationMap == null) {
			operationMap = new JSONObject();
			master.setData("operations", operationMap);
		} else {
			master.updateVersion();
		}
		String operationId = (String)operationItem.get("operationId");
		// getUserToken removes the token, so only the first post of an operation id carries it.
		operationItem.put("user_token", getUserToken(operationId));
		operationMap.put(operationId, operationItem);
		docService.activateOperation(role, (String)operationItem.get("operationId"), operationItem);
		AgentImpl.instance().getLocalRoster().updatePost();
	}


	public void checkOperationResult(List<RosterEntry> rosters) {
		for (RosterEntry entry: rosters) {
			if (entry.getData("operation_results") == null) {
				continue;
			}
			logger.logp(Level.FINE, CLASS_NAME, "checkOperationResult", entry.toString());
			// For a roster name such as "web.3.server", index is 3 and lIndex is 5, giving
			// templateName "web" and roleName "web.server". A name without a dot makes substring
			// throw.
			String role = entry.getName();
			int index = role.indexOf(".");
			int lIndex = role.lastIndexOf(".");
			String templateName = role.substring(0, index);
			String roleName = templateName + "." + role.substring(lIndex+1);
			boolean startNewOp = false;
			JSONObject results = (JSONObject) entry.getData("operation_results");
			if (!resultMap.containsKey(role)) {
				resultMap.put(role, new ArrayList<String>());
			}
			List<String> roleResults = resultMap.get(role);
			List<String> newRoleResults = new ArrayList<String>();
			for (Map.Entry<String, JSONObject> resultEntry : ((Map<String, JSONObject>) results).entrySet()) {
				String operationId = resultEntry.getKey();
				newRoleResults.add(operationId);
				// Ids already forwarded are skipped. An empty result means the entry has not
				// finished yet; it is not recorded, so it is read again on the next call.
				if (roleResults.contains(operationId)) {
					continue;
				}
				String operationResult = (String)resultEntry.getValue().get("result");
				if (operationResult.equals("")) {
					continue;
				}
				roleResults.add(operationId);
				JSONObject resultItem = new JSONObject();
				JSONObject result = new JSONObject();
				// Results are keyed by the full roster name, which matches the role ids set to
				// "PENDING" by insertOperation.
				result.put(role, operationResult);
				resultItem.put("result", result);
				if (resultEntry.getValue().get("return_value") != null) {
					JSONObject returnValue = new JSONObject();
					returnValue.put(role, resultEntry.getValue().get("return_value"));
					resultItem.put("return_value", returnValue);
				}
				// Failures are caught per result so the other results and entries are still
				// processed; a result whose update failed is not recorded as seen, so it is tried
				// again next time.
				OperationDocService.UpdateResult updateResult = null;
				try {
					// A global result targets the bare role, such as "server"; otherwise the
					// template-qualified "web.server" is used, matching the keys insertOperation
					// writes.
					if (Boolean.TRUE.equals(resultEntry.getValue().get("global"))) {
						roleName = role.substring(lIndex+1);
					} else {
						roleName = templateName + "." + role.substring(lIndex+1);
					}
					updateResult = docService.updateOperation(roleName, operationId, resultItem);
					if (updateResult.isCompleted) {
						startNewOp = true;
						for (ResultHandler handler : updateResult.handlers) {
							handler.handleResult();
						}
						logger.logp(Level.FINE, CLASS_NAME, "checkOperationResult", "delete operation:" + operationId);
						// The completed operation is removed from the master entry's operations,
						// and its version is bumped so the change is published.
						JSONObject operationMap = (JSONObject)getMaster().getData("operations");
						getMaster().updateVersion();
						operationMap.remove(operationId);
					}
				} catch (final Exception e) {
					FFDCFilter.processException(e, CLASS_NAME, "144", this, new Object[] {rosters});
					logger.logp(Level.SEVERE, CLASS_NAME, "checkOperationResult", "update operation result error", e);
					if (updateResult == null) {
						roleResults.remove(operationId);
					}
				}
			}
			// Ids no longer reported by the entry are pruned, so resultMap tracks only results the
			// entry still holds.
			List<String> removedResults = new ArrayList<String>();
			for (String roleResult : roleResults) {
				if (!newRoleResults.contains(roleResult)) {
					removedResults.add(roleResult);
				}
			}
			roleResults.removeAll(removedResults);
			// Captures the roleName of the last processed result as a final value for the
			// scheduled callable.
			final String targetRoleName = roleName;
			if (startNewOp) {
				AgentImpl.instance().getSchduledExecutorService().schedule(new Callable<Void>(){
					@Override
					public Void call() throws Exception {
						synchronized(this){
							postOperation(targetRoleName);
						} 
						return null;
					}    		
		    	}, 5, TimeUnit.SECONDS);
			}
		}
	}

	public void deleteOperation(String role, String operationId) throws HttpException {
		docService.deleteOperation(role, operationId);
	}
	
	public void cancelOperation(String role, String operationId) throws HttpException {
		docService.cancelOperation(role, operationId);
	}
	
	private RosterEntry getMaster() throws HttpException {
		// The master roster entry carries the "operations" map that postOperation publishes to.
		return AgentImpl.instance().getLocalRoster().getEntry("master");
	}
	
	private synchronized void setUserToken(String operationId, String token) {
		userTokens.put(operationId, token);
	}

	private synchronized String getUserToken(String operationId) throws HttpException {
		String token = userTokens.remove(operationId);
		if (token == null) {
			logger.logp(Level.FINE, CLASS_NAME, "getUserToken", "No user token available for this operation: " + operationId);
		}
		return token;
	}
		
}
