/*
 * Checks an operation request map against plugin metadata and fills it in before it is sent on.
 * handleOperationData drives the path: it finds the request's VM role, picks that role type's
 * operation metadata, writes the global flag and the script/method pair into the request, then
 * validates the parameters against either the operation's attribute list or the configuration
 * metadata. All validation errors are joined into one InletClientException, thrown before any file
 * parameter is touched. Otherwise each file-typed parameter value is replaced in place by an
 * artifact URL, and the URLs are gathered under "artifacts". For configuration requests, each
 * entry of the "depends" list is treated as a further request with its own "parameters".
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.metadata.MetadataHelper;
import com.ibm.maestro.appmodel.model.ValidationVisitor;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.exception.InletClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationHelper {

	
	private static final MessageFormatter validateMsgFormatter =  new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");
	/**
	 * Message formatter 
	 */
	private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;
	
	
	private static final String CONFIGURATION = "configuration";
	private static final String TYPE = "type";
	private static final String ROLE = "role";
	private static final String NAME = "name";
	private static final String SCRIPT = "script";
	private static final String METHOD = "method";
	private static final String GLOBAL = "global";
	private static final String REQUIRED = "required";
	private static final String ATTRIBUTES = "attributes";
	private static final String ARTIFACTS = "artifacts";
	private static final String PARAMETERS = "parameters";
	private static final String DEPENDS = "depends";
	
	private static final String SERVICE = "service";
	private static final String ROLP_TYPE = "role_type";
	
	
	/*
	 * Validates the operation parameters against the plugin metadata, adds
	 * script, method and global flags, and turns file parameters into artifact urls.
	 */
	public static void handleOperationData(String deploymentId, Map<String, Object> params) {
		String type = (String) params.get(TYPE);
		Set<String> plugins = DeploymentManager.getPlugins(deploymentId);
		Map<String, Object> allMetadata = MetadataHelper.instance.getOperationMetadata(plugins);
		// Returns with the request unvalidated and unchanged when none of the deployment's plugins
		// yields operation metadata.
		if (null == allMetadata || allMetadata.isEmpty()) {
			return;
		}
		
		// An unmatched role gives an empty map, so roleType is null and the lookup below finds a
		// list only if the metadata map holds a null key.
		Map<String, String> matchedRole = getMatchedRole(params, deploymentId);
		String roleType = matchedRole.get(TYPE);
		
		List<Map<String, Object>> metadata = (List<Map<String, Object>>)allMetadata.get(roleType);
		if(null == metadata || metadata.isEmpty()){
			return;
		}
	
		// The operation id comes from the same "type" key as above, so a configuration request
		// looks up the operation whose id is "configuration".
		String operationId = (String) params.get(TYPE);
		// When no operation matches, this is an empty map: no script is added, the attribute list
		// is null and every supplied parameter is reported as lacking metadata.
		Map<String, Object> operationMetadata = getOperationMetadataById(metadata, operationId);
		// add script, method, global here.
		addOperationParams(operationMetadata, matchedRole, params, (CONFIGURATION.equals(type)));
		
		List<Map<String, Object>> attributeMetadataList = null;
		Map<String, Object> configurationMetadata = null;
		List<String> validationResult = null;
		if (CONFIGURATION.equals(type)) {
			// Configuration requests are checked against the tweakable metadata, a map keyed by
			// attribute id, instead of the operation's attribute list.
			configurationMetadata = MetadataHelper.instance.getTweakableMetadata(plugins);
			validationResult = checkConfiguration(configurationMetadata, params);
		}
		else{
			attributeMetadataList = (List<Map<String, Object>>) operationMetadata.get(ATTRIBUTES);
			validationResult = checkParameters(attributeMetadataList, params, false);
		}
		
		// Messages are concatenated with no separator, so each formatted message must carry its
		// own punctuation.
		if (validationResult != null && validationResult.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String error : validationResult) {
				builder.append(error);
			}
			throw new InletClientException(builder.toString());
		}
		// Only one of the two metadata arguments is non-null here; the configuration flag tells
		// prepareFileParameters which one to use.
		prepareFileParameters(deploymentId, configurationMetadata, attributeMetadataList, params, (CONFIGURATION.equals(type)));
	}

	
	/**
	 * Returns the deployment's role whose "name" equals the request's "role", or an empty map when
	 * there are no roles, no role in the request or no match; it never returns null.
	 */
	static Map<String, String> getMatchedRole(Map<String, Object> params, String deploymentId) {
		List<Map<String, String>> vmRoles = DeploymentManager.getVMRoles(deploymentId);
		Map<String, String> matchedRole = new HashMap<String, String>();
		
		if (null == vmRoles) {
			return matchedRole;
		}
		
		String role = (String) params.get(ROLE);
		if (null == role) {
			return matchedRole;
		}
		
		// get the matched role.
		for (Map<String, String> vmRole : vmRoles) {
			if (role.equals(vmRole.get(NAME))) {
				return vmRole;
			}
		}
		return matchedRole;
	}

	private static List<String> checkParameters(List<Map<String, Object>> attributeMetadataList,
			Map<String, Object> params, boolean isConfig) {
		List<String> errors = new ArrayList<String>();
		
		Map<String, Object> parameters = (Map<String, Object>) params.get(PARAMETERS);	
		if (null == parameters) {
			// A missing parameters map is read as empty, so required attributes are still reported
			// as missing.
			parameters = new HashMap<String, Object>();
		}
		String requiredKey  = null;
		// The required check runs first and stops at the first missing attribute, so a request
		// gets at most one such error and no type errors on that pass.
		requiredKey = validateRequiredAttribute(attributeMetadataList, parameters);
	
		if (null != requiredKey) {
			errors.add(validateMsgFormatter.getMessage("MissingRequiredAttribute",
					new Object[]{"", PARAMETERS, requiredKey}));
			return errors;
		}
		// Each supplied key yields at most one error: either it has no metadata or its value does
		// not fit the declared type.
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> metadata = getAttributeMetadataById(attributeMetadataList, key);
			Object value = entry.getValue();
			checkMetadataAndAttribute(metadata, key, value, errors);
		}
		return errors;
	}
	
	// same as checkParameters, but looks the attributes up in the configuration metadata map.
	private static List<String> checkConfigurationParameters(Map<String,Object> allMetadata, 
			Map<String, Object> params, boolean isConfig){
		List<String> errors = new ArrayList<String>();
		
		Map<String, Object> parameters = (Map<String, Object>) params.get(PARAMETERS);	
		if (null == parameters) {
			parameters = new HashMap<String, Object>();
		}
		String requiredKey  = null;
		// This check walks only the keys the caller supplied, so a required configuration
		// attribute is reported only when present with a null or "" value.
		requiredKey = validateRequiredConfigAttribute(allMetadata, parameters);
	
		if (null != requiredKey) {
			errors.add(validateMsgFormatter.getMessage("MissingRequiredAttribute",
					new Object[]{"", PARAMETERS, requiredKey}));
			return errors;
		}
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> metadata = getConfigurationAttributeMetadata(allMetadata, key);
			Object value = entry.getValue();
			checkMetadataAndAttribute(metadata, key, value, errors);
		}
		return errors;
	}
	
	/**
	 * Appends to the caller's error list rather than returning a result, so errors from the root
	 * request and every depends entry share one list.
	 */
	private static void checkMetadataAndAttribute(Map<String, Object> metadata,
			String key, Object value, List<String> errors){
		
		if (metadata == null) {
			errors.add(msgFormatter.getMessage("NO_METADATA_DEFINED",
					new Object[] { key }));
			return;
		}
		String type = getType(metadata);
		// Returns false when the value does not fit the metadata's declared type; the message then
		// shows the value, key and type.
		boolean validationResult = ValidationVisitor.validateDataType(type,
				value, null);
		if (validationResult == false) {
			errors.add(msgFormatter.getMessage(
					"OPERATION_PARAMTER_VALUE_NOT_METACH_TYPE", new Object[] {
							value, key, type }));
		}
	}

	private static List<String> checkConfiguration(Map<String,Object> allMetadata, Map<String,Object> params) {
		List<String> result = new ArrayList<String>();
	
		List<String> resultsTmp = null;
		// The root request's missing-required error stops only its own checks; each depends entry
		// below is still validated and its errors appended.
		resultsTmp = checkConfigurationParameters(allMetadata, params, true);
		if (null != resultsTmp && resultsTmp.size() > 0) {
			result.addAll(resultsTmp);
		}

		List<Map<String, Object>> depends = getDepends(params);
	
		if (null != depends) {
			for (Map<String, Object> depend : depends) {
				resultsTmp = checkConfigurationParameters(allMetadata, depend, true);
				if (null != resultsTmp
						&& resultsTmp.size() > 0) {
					result.addAll(resultsTmp);
				}
			}
		}
	
		
		return result;
	}



	private static String getType(Map<String, Object> metadata) {
		return (String) metadata.get(TYPE);
	}

	
	private static List<Map<String, Object>> getDepends(Map<String, Object> params) {

		return (List<Map<String, Object>>) params.get(DEPENDS);
	}

	/**
	 * Get metadata by id
	 * 
	 * @param metadatas
	 * @param metadataId
	 */
	private static Map<String, Object> getMetadata(
			List<Map<String, Object>> metadatas, String metadataId) {
		// Returns the first map whose "id" equals metadataId, skipping entries without an id, or
		// null when none matches.
		Map<String, Object> result = null;
		for (Map<String, Object> meta : metadatas) {
			String id = (String) meta.get("id");
			if (null == id || !id.equals(metadataId))
				continue;
			result = meta;
			break;
		}
		return result;
	}

	/**
	 * Gives the "attributes" list of the first operation with a matching id; null when no
	 * operation matches or that operation has no attributes.
	 */
	private static List<Map<String, Object>> getOperationAttributeListById(List<Map<String, Object>> operations, String operationId){
		List<Map<String, Object>> result = null;
		for(Map<String, Object> operation : operations){
			String id = (String)operation.get("id");
			if(null == id || !id.equals(operationId))
				continue;
			result = (List<Map<String, Object>>) (operation.get(ATTRIBUTES));
			break;
		}
		return result;
	}
	
	/**
	 * Unlike the other lookups, a miss returns an empty map rather than null, so callers can read
	 * keys without a null check.
	 */
	private static Map<String, Object> getOperationMetadataById(List<Map<String, Object>> operations, String operationId){
		    Map<String, Object> result = new HashMap<String, Object>();
		    for(Map<String, Object> operation : operations){
		    	String id = (String)operation.get("id");
		    	if(null == id || !id.equals(operationId))
		    		continue;
		    	result = operation;
		    	break;
		    }
		    return result;
	}
	
	/**
	 * Get attribute metadata by id
	 * @param methodAttributes
	 * @param attributeId
	 * @return
	 */
	private static Map<String, Object> getAttributeMetadataById(
			List<Map<String, Object>> methodAttributes, String attributeId) {
		
		// A null attribute list means the operation declares no attributes, so every lookup
		// misses.
		if (null == methodAttributes) {
			return null;
		}
		Map<String, Object> result = null;
		for (Map<String, Object> methodAttribute : methodAttributes) {
			String id = (String) methodAttribute.get("id");
			if (null == id || !id.equals(attributeId))
				continue;
			result = methodAttribute;
			break;
		}
		return result;
	}

	/**
	 * Get operation attributes metadata by operation id
	 * 
	 * @param allOperationMetadata
	 * @param operationId
	 * @return
	 */
	private static List<Map<String, Object>> getOperationAttributesMetadata(List<Map<String, Object>> allOperationMetadata,
			String operationId) {
		if (null == allOperationMetadata) {
			return null;
		}
		// Get method attributes metadata
		List<Map<String, Object>> methodAttributes =  getOperationAttributeListById(allOperationMetadata, operationId);
		return methodAttributes;
	}

	/**
	 * Get the metadata of one parameter of an operation.
	 * 
	 * @param allOperations
	 * @param operationId
	 * @param parameterId
	 * @return
	 */
	public static Map<String, Object> getOperationMetadata(
			List<Map<String, Object>> allOperations,
			String operationId, String parameterId) {
		// Get method attributes metadata
		List<Map<String, Object>> methodAttributes = getOperationAttributesMetadata(
				allOperations, operationId);
		// Null when the operation list is null, the operation is not found, or it does not declare
		// the parameter.
		return getAttributeMetadataById(methodAttributes, parameterId);
	}
	
	/**
	 * Fill in created operation with role data.
	 * 
	 * @param operation
	 * @param matchedRole
	 * @param params
	 * @param isConfiguration
	 */
	private static void addOperationParams(Map<String, Object> operation,
			Map<String, String> matchedRole, Map<String, Object> params, boolean isConfiguration) {
	
		// Add global flag
		params.put(GLOBAL, "true".equals(matchedRole.get(GLOBAL)));

		// The global flag was already stored as a Boolean, true only when the role's value is the
		// string "true", so it is set even when the operation has no script.
		String script = (String) operation.get(SCRIPT);
		if (null == script) {
			return;
		}
		// Splits on single spaces: "run.py restart" gives script "run.py" and method "restart";
		// words past the second are dropped, and a script with no space sets no method.
		String[] scriptParts = script.split(" ");
		params.put(SCRIPT, scriptParts[0]);
		if (scriptParts.length > 1) {
			params.put(METHOD, scriptParts[1]);
		}
		// Only configuration requests copy the script and method into each depends entry, which
		// later steps handle as a separate request.
		if (isConfiguration == false) {
			return;
		}
		List<Map<String, Object>> depends = getDepends(params);
		if(null == depends){
			return;
		}
		for (Map<String, Object> depend : depends) {
			depend.put(SCRIPT, scriptParts[0]);
			if (scriptParts.length > 1) {
				depend.put(METHOD, scriptParts[1]);
			}
		}

	}
	
	/**
	 * Flattens the values of the configuration metadata map into a list, dropping their keys; each
	 * value must be a map or the cast fails.
	 */
	private static List<Map<String, Object>> getConfigurationAttributesMetadata(Map<String, Object> configMetadata){
		if(null == configMetadata){
			return null;
		}
		
		ArrayList<Map<String, Object>> attributesMetadataList = new ArrayList<Map<String, Object>>();
		for(Map.Entry<String, Object> entry : configMetadata.entrySet()){
			attributesMetadataList.add((Map<String, Object>)entry.getValue());
		}
		return attributesMetadataList;
	}
	
	private static String validateRequiredConfigAttribute(
			Map<String, Object> metadata, Map<String, Object> params) {
		String id = null;
		Map<String, Object> metadataEntry = null;
		for (Map.Entry<String, Object> paramEntry : params.entrySet()) {
			id = paramEntry.getKey();
			Object value = paramEntry.getValue();
			// Keys with no metadata are skipped here; checkMetadataAndAttribute reports them
			// afterwards.
			metadataEntry = (Map<String, Object>)metadata.get(id);
			if (metadataEntry == null) {
				// reported later as a parameter without metadata
				continue;
			}
			Boolean required = (Boolean) metadataEntry.get(REQUIRED);
			// The iteration order of the caller's map decides which key is reported when several
			// required values are empty.
			if (Boolean.TRUE.equals(required)
					&& (null == value || "".equals(value))) {
				return id;// return the attribute name directly, no metadata
				// name;
			}
		}
		return null;
	}

	private static String validateRequiredAttribute(
			List<Map<String, Object>> metadataList, Map<String, Object> params) {
		String id = null;
		if (null != metadataList) {
			// Walks the metadata in declared order, so with "host" and "port" both required and
			// neither supplied, "host" is returned; an absent key reads as null and counts as
			// missing.
			for (Map<String, Object> entry : metadataList) {
				Boolean required = (Boolean) entry.get(REQUIRED);
				id = (String) entry.get("id");
				Object value = params.get(id);
				if (Boolean.TRUE.equals(required)
						&& (null == value || "".equals(value))) {
					return id;// return the attribute name directly, no metadata
								// name;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Get configuration metadata by id
	 * @param configMetadata
	 * @param configId
	 * @return
	 */
	public static Map<String, Object> getConfigurationAttributeMetadata(
			Map<String, Object> configMetadata, String configId) {
		// A direct key lookup in the map of attribute metadata keyed by id; null for a null map or
		// an unknown id.
		if(null == configMetadata){
			return null;
		}
		Object meta = configMetadata.get(configId);
		return (Map<String, Object>)meta;
	}

	// loop all of the parameters, change them to url if they are files, create artifacts array.
	private static void prepareFileParameters(String deploymentId, Map<String, Object> configurationMetadata,
			List<Map<String, Object>> attributeMetadataList,
			Map<String, Object> params, boolean isConfiguration) {
		// go through "Parameters" object, check which are files, and hang them from the params (i.e. root object) as "artifacts" array.
		ArrayList<String> artifacts = new ArrayList<String>();
		// set the artifacts;
		artifacts.addAll(getFileParameters(deploymentId, configurationMetadata, attributeMetadataList, params, isConfiguration));
		// Depends entries are scanned after the root request, so root URLs come first in
		// "artifacts", which is set even when empty and replaces any earlier value.
		List<Map<String, Object>> dependsList = (List<Map<String, Object>>)params.get(DEPENDS);
		
		if(dependsList != null){
			for (Map<String, Object> dependsRole: dependsList){
				artifacts.addAll(getFileParameters(deploymentId, configurationMetadata, attributeMetadataList, dependsRole, isConfiguration));
			}
		}
		// setup artifacts;
		params.put("artifacts", artifacts);
	}

	private static List<String> getFileParameters(String deploymentId, Map<String, Object> configurationMetadata,
			List<Map<String, Object>> attributeMetadataList, Map<String, Object> params, boolean isConfiguration) {
		Map<String, Object> meta = null;
		boolean isFile = false;
		
		ArrayList<String> fileNames = new ArrayList<String>();
		// Values are read as strings, since a file parameter's value is passed to getArtifactUrl
		// and then replaced by the URL it returns.
		Map<String, String> parameters = (Map<String, String>)params.get(PARAMETERS);
		String baseUrl = null;
		if (parameters != null) {// check the parameters.
			for(Map.Entry<String, String> param: parameters.entrySet()){
				isFile = false;
				if (isConfiguration) {
					meta = getConfigurationAttributeMetadata(configurationMetadata, param.getKey());
					isFile = isFile(meta);
				}
				else {
					meta = getAttributeMetadataById(attributeMetadataList, param.getKey());
					isFile = isFile(meta);
				}
				if (isFile) {// change the value to url, put it in the artifacts
					// The deployment URL is fetched at most once per call, and only if at least
					// one parameter is a file.
					if(baseUrl == null){
						baseUrl = OperationManager.getDeploymentUrl(deploymentId);
					}
					// setValue writes the URL back into the request's own parameters map, so
					// callers see URLs where file names were.
					param.setValue(OperationManager.getArtifactUrl(baseUrl,param.getValue()));
					fileNames.add(param.getValue());
				}
			}
		}
		return fileNames;
	}
	
	/**
	 * Only metadata whose type is exactly "file" counts; a parameter without metadata is never
	 * treated as a file.
	 */
	private static boolean isFile(Map<String, Object> metadata){
		if (metadata == null) {
			return false;
		}
		return "file".equals((String)metadata.get(TYPE));
	}
}
