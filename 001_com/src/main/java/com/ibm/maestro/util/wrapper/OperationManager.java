/*
 * Sends operation requests and commands to a deployment's leader agent over HTTPS on port 9999,
 * and reads operation results from an actions.json file stored in the same directory as the
 * deployment's topology. Each call to the leader builds its own agent-token authenticated
 * ServiceConnection, posts a JSON body, closes the connection in a finally block and turns any
 * unexpected HTTP status into MaestroDefaultException. On the read side, the per-role result map
 * is flattened into one list, and each entry is tagged with an upper-case running_status.
 * deleteOperation without a role relies on that flattened form to pick cancel or delete. Artifacts
 * are uploaded under operation_artifacts/ inside a random UUID directory.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Manager for operation
 * 
 */
public class OperationManager {
	private static final String COMMAND = "command";
	
	private static final String CANCEL_COMMAND = "cancel";

	private static final String DELETE_COMMAND = "delete";

	private static final String OPERATION_ID = "operationId";

	private static final String PREFIX_FILE = "file://";

	private static final String ARTIFACT_PATH = "operation_artifacts/";
	
	private static final String OPERATION_PATH = "operations/";
	
	private static final String FILE_PATH = "/files/";
	
	private static final String INSTANCE_PATH = "/instances/";

	private static final String ACTIVE = "active";

	private static final String PENDING = "pending";

	private static final String COMPLETED = "completed";
	
	private static final String RESULT = "result";
	
	private static final String RETURN_VALUE = "return_value";

	private static final String RUNNING_STATUS = "running_status";

	private static final String ROLE = "role";

	private static final String CLASS_NAME = OperationManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.util.i18n.messages.appmessages");
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");
	private static final MessageFormatter msgFormatter_util = UtilMessages.utilMessageFormatter;
		
	/**
	 * Submit operation
	 * @param deploymentId
	 * @param params
	 * @return
	 */
	public static Map<String, Object> submitOperation(String deploymentId, Map<String, Object> params) {
		final String METHOD = "submitOperation";
		
		// params goes to OperationHelper before the connection is built, and the same map is then
		// logged and posted as the request body.
		OperationHelper.handleOperationData(deploymentId, params);
		
		AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
		ServiceConnection service = new ServiceConnection(authentication);
		String url = getOperationsURL(DeploymentManager.getLeaderIP(deploymentId));
		
		try{
			service.setContentType("application/json");
			LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD, "Operation.parameters", new Object[] {params});
			service.setRequestBody(params);
			int responseStatus = service.requestService(url, Connection.Operation.POST);
			switch(responseStatus) {
				// Only 201 Created counts as success and returns the decoded response body. Any
				// other status, including 200, raises MaestroDefaultException carrying the
				// response text.
				case HttpURLConnection.HTTP_CREATED:
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map)service.getDecodeResult();
					return result;
											
				default:
					throw new MaestroDefaultException(responseStatus,service.getResultString());
			}
		}finally{
			// Runs on both the success and the exception path, so the connection is released
			// either way.
			service.close();
		}
	}
	
	/**
	 * Always sends the delete command, whatever state the operation is in. The caller must supply
	 * the role that forms part of the command URL.
	 */
	public static Map<String, Object> deleteOperation(String deploymentId, String operationId, String role) {
		Map<String, String> commandOptions = new HashMap<String, String>();
		commandOptions.put(COMMAND, DELETE_COMMAND);
		return submitCommand(deploymentId, operationId, role, commandOptions);
	}
	
	public static Map<String, Object> deleteOperation(String deploymentId, String operationId) {
		// Finds the operation through the full flattened result list, which supplies both its role
		// and its running_status.
		Map<String, Object> operationResult = getResult(deploymentId, operationId);
		if (operationResult == null) {
			throw new MaestroDefaultException(HttpURLConnection.HTTP_NOT_FOUND, "Operation not found: " + operationId);
		}
		
		Map<String, String> commandOptions = new HashMap<String, String>();
		String status = (String) operationResult.get(RUNNING_STATUS);
		// running_status was set to upper case by addOperationList or addOperation, and the
		// case-insensitive match still finds it. COMPLETED sends delete, while PENDING or ACTIVE
		// sends cancel.
		commandOptions.put(COMMAND, COMPLETED.equalsIgnoreCase(status) ? DELETE_COMMAND : CANCEL_COMMAND);
		
		return submitCommand(deploymentId, operationId, (String) operationResult.get(ROLE), commandOptions);
	}
	
	public static Map<String, Object> submitCommand(String deploymentId, String operationId, String role, Map commandOptions) {
		final String METHOD = "submitCommand";
		AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
		ServiceConnection service = new ServiceConnection(authentication);
		String url = getOperationCommandURL(DeploymentManager.getLeaderIP(deploymentId), role, operationId);
		
		service.setContentType("application/json");
		service.setRequestBody(commandOptions);
		try{
			int responseStatus = service.requestService(url, Connection.Operation.POST);
			switch(responseStatus) {
				case HttpURLConnection.HTTP_OK:
					// Success is 200 OK only. The caller's own command map is changed and
					// returned, so {command: delete} comes back as {command: delete, result:
					// success}.
					Map<String, Object> result = commandOptions;
					result.put(RESULT, "success");
					return result;
											
				default:
					throw new MaestroDefaultException(responseStatus,service.getResultString());
			}
		}finally{
			service.close();
		}
	}
	
	private static String getOperationsURL(String leadAgentIp){
		return "https://"+IPUtil.encodeIPInURL(leadAgentIp)+":9999/operations/";
	}
	
	private static String getOperationURL(String leadAgentIp, String operationId){
		return "https://"+IPUtil.encodeIPInURL(leadAgentIp)+":9999/operations/"+operationId;
	}
	
	private static String getOperationCommandURL(String leadAgentIp, String role, String operationId){
		return "https://"+IPUtil.encodeIPInURL(leadAgentIp)+":9999/operations/"+role+"/"+operationId;
	}
	
	/**
	 * Get the original result
	 * @param deploymentId
	 * @return
	 */
	public static Map<String, Object> getOriginalResults(String deploymentId) {
		final String METHOD = "getOriginalResults";		
		try {
			// Returns the raw actions.json content, keyed by role name.
			return (Map)StorehouseManager.getDecodeResult(getResultUrl(deploymentId));
		//if ACTIONS.JSON doesn't exist just create a empty result
		}catch(MaestroResourceNotFoundException ex) {
			Map<String, Object> originalResults = new HashMap<String, Object>();
			return originalResults;
		}
		
	}
		
	/**
	 * Transfer from original result to nice format
	 * Support for all roles or a specific role
	 * @param originalMap
	 * @param roleName
	 * @return
	 */
	public static List<Map<String, Object>> convertResults(Map<String, Object> originalMap, String roleName){
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		// With a role name, only the key that matches it exactly is converted, and the loop stops
		// at the first match. A role that is absent gives an empty list. A null role converts
		// every role in key iteration order.
		if(roleName != null){
			Iterator<String> iterator = originalMap.keySet().iterator();
			while(iterator.hasNext()){
				String role = iterator.next();
				if(role.equals(roleName)){
					handleOperationResult(originalMap, resultList, role);
					break;
				}
			}
		}else{
			for(String role: originalMap.keySet()){
				handleOperationResult(originalMap, resultList, role);
			}
		}
		return resultList;
	}
	
	/**
	 * Converts the results of all roles
	 * @param originalResults
	 * @return
	 */
	private static List<Map<String, Object>> convertResults(Map<String, Object> originalResults){
		return convertResults(originalResults, null);
	}

	private static void handleOperationResult(Map<String, Object> originalMap,
			List<Map<String, Object>> resultList, String role) {
		@SuppressWarnings("unchecked")
		Map<String, Object> allOperationsMap = (Map)originalMap.get(role);
		////COMPLETED
		addOperationList(resultList, allOperationsMap, COMPLETED);
		////PENDING
		addOperationList(resultList, allOperationsMap, PENDING);
		////ACTIVE
		addOperation(resultList, allOperationsMap, ACTIVE);
	}

	@SuppressWarnings("unchecked")
	private static void addOperationList(List<Map<String, Object>> resultList,
			Map<String, Object> allOperationsMap, String statusValue) {

		final String METHOD = "addOperationList";

		// Entries in the list are changed in place and then appended to resultList, so the maps
		// that actions.json was decoded into end up in the output.
		List<Map<String, Object>> operationList = (List<Map<String, Object>>)allOperationsMap.get(statusValue);
		// Operation: these status may be null such as "pending"
		// there is no {"active" : "", "pending" : [], "completed" : []} format
		// {"pending" : []} is equal to {"pending" : null}
		if ( operationList == null ) return;
		for(Map<String, Object> operation: operationList){
			Object result = operation.get(RESULT);
			if ( result != null ) {
				try {
					// The structured result is replaced by its JSON text. If encoding fails, the
					// original object stays and only a warning is logged.
					String serializedResult = Json.encode(result);
					operation.put(RESULT, serializedResult);
				} catch (Exception e) {
					LogHelper.log(
							logger, Level.WARNING, CLASS_NAME, METHOD,
							msgFormatter_util.getLogMessage("OPERATIONMGR_ADDOPRATIONLIST_FAILED",
									new Object[] { result }));
				}
			}
			
			Object returnValue = operation.get(RETURN_VALUE);
			String operationId = (String) operation.get(OPERATION_ID);
			if ( returnValue != null ) {
				try {
					// Only map return values are rewritten. A key that is not a String stops the
					// scan of all remaining keys.
					if ( returnValue instanceof Map ) {
						for ( Object key : ((Map)returnValue).keySet() ) {
							if ( (key instanceof String) == false ) {
								break;
							}
							Object value = ((Map)returnValue).get(key);
							if ( ( value instanceof String ) && ( ((String)value).startsWith(PREFIX_FILE) ) ) {
								String instanceName = (String)key;
								// The instance name drops everything from the last dot onward, so
								// "Web.1" becomes "Web".
								if( instanceName.lastIndexOf(".") != -1 ) instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));								
								value = PREFIX_FILE + OPERATION_PATH + operationId + INSTANCE_PATH + instanceName + FILE_PATH + (((String)value).substring(PREFIX_FILE.length()));
								((Map)returnValue).put(key, value);
							}
						}
					}
					operation.put(RETURN_VALUE, returnValue);
				} catch (Exception e) {
					LogHelper.log(
							logger, Level.WARNING, CLASS_NAME, METHOD,
							msgFormatter_util.getLogMessage("OPERATIONMGR_ADDOPRATIONLIST_FAILEDDETAIL",
									new Object[] { result }),e);
				}
			}
			
			// Tags each entry with its bucket name in upper case, for example "pending" becomes
			// "PENDING". deleteOperation later reads this tag.
			operation.put(RUNNING_STATUS, statusValue.toUpperCase());
		}
		resultList.addAll(operationList);
	}

	@SuppressWarnings("unchecked")
	private static void addOperation(List<Map<String, Object>> resultList,
			Map<String, Object> allOperationsMap, String statusValue) {
		// The active entry is a single operation map, not a list, so it is added as one element.
		Map<String, Object> operation = (Map<String, Object>)allOperationsMap.get(statusValue);
		
		// Operation: these status may be null such as "pending"
		// there is no {"active" : "", "pending" : [], "completed" : []} format
		// {"pending" : []} is equal to {"pending" : null}
		if ( operation == null ) return;		
		operation.put(RUNNING_STATUS, statusValue.toUpperCase());
		resultList.add(operation);
	}
	
	/**
	 * Get results of operations
	 * @param deploymentId
	 * @return
	 */
	public static List<Map<String, Object>> getResults(String deploymentId){
		return convertResults(getOriginalResults(deploymentId));
	}
	
	/**
	 * Get results of specific role operation
	 * @param deploymentId
	 * @param roleName
	 * @return
	 */
	public static List<Map<String, Object>> getResults(String deploymentId, String roleName){
		return convertResults(getOriginalResults(deploymentId), roleName);
	}
	
	/***
	 * Get one operation
	 * @param deploymentId
	 * @param operationId
	 * @return
	 */
	public static Map<String, Object> getResult(String deploymentId, String operationId) {
		// Loads and converts the results of all roles on every call, then returns the first entry
		// whose operationId matches, or null. operationId must not be null.
		List<Map<String, Object>> results = getResults(deploymentId);
		for(Map<String, Object> result: results){
			if(operationId.equals(result.get(OPERATION_ID))){
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Upload artifact
	 * @param deploymentId
	 * @param fileName
	 * @param artifact
	 * @return
	 * @throws MaestroResourceNotFoundException
	 * @throws URISyntaxException 
	 */
	public static String uploadArtifact(String deploymentId, String fileName, InputStream artifact) throws MaestroResourceNotFoundException, URISyntaxException{
		final String METHOD = "uploadArtifact";
		//real file name
		String encodeName = InletEncoder.encodePath(fileName);
		//uuid/file-name.ext
		String relativePath = UUID.randomUUID().toString()+"/"+encodeName;
		String uploadPath = getArtifactUrl(getDeploymentUrl(deploymentId), relativePath);
		boolean result = StorehouseManager.update(uploadPath, artifact, "application/octet-stream");
		if(!result){
			// A false return from the storehouse update becomes an InletClientException with a
			// localized message.
			throw new InletClientException(msgFormatter.getMessage("Artifact.uploadFailed"));
		}
		Map<String, Object> updateMetadata = new HashMap<String, Object>();
		String collection = "../..";
		updateMetadata.put("Collection", collection);
		// The Collection metadata is written only after the content upload has succeeded.
		StorehouseManager.updateMetadata(uploadPath, updateMetadata);
		return relativePath;
	}
	
	private static String getResultUrl(String deploymentId) {
		// actions.json sits in the same directory as the deployment's topology document.
		return getDeploymentUrl(deploymentId)+"actions.json";
	}
	
	/**
	 * Get deployment url
	 * @param deploymentId
	 * @return
	 */
	static String getDeploymentUrl(String deploymentId){
		Map<String, Object> deployment = DeploymentManager.get(deploymentId);
		String topologyURL = (String)deployment.get("topology");
		if(topologyURL.lastIndexOf("/")>=0){
			return topologyURL.substring(0, topologyURL.lastIndexOf("/")+1);
		}else{
			return topologyURL;
		}
	}
	
	/**
	 * Get artifact url
	 * @param baseUrl: deploymentUrl
	 * @param path: artifact storage path
	 * @return
	 */
	static String getArtifactUrl(String baseUrl, String path){
		// baseUrl is expected to end with a slash, as getDeploymentUrl produces when the topology
		// URL contains one.
		return baseUrl + ARTIFACT_PATH + path;
	}
}
