/*
 * Renames the keys of Map and List trees through lookup tables, mapping internal names such as
 * "CreateTime" or "private-ip" to underscore names and, through the reverse tables, back again.
 * The static initializer fills the tables once at class load. Each specific table starts as a copy
 * of its common table and then adds its own entries, so the common tables must be filled first.
 * formatKey picks the tree shape, and the two changeKey overloads recurse into each other to
 * rebuild the tree with renamed keys. The tables are public, mutable fields, so a change by any
 * caller affects every later lookup through that table.
 */
package com.ibm.maestro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyKeyFormatter {
	/**
	 * Forward tables are keyed by the internal name, with the underscore name as the value; all
	 * but commonDictionary start from its seven entries.
	 */
	public static Map<String, String> artifactDictionary;
	public static Map<String, String> componentDictionary;
	public static Map<String, String> deploymentDictionary;
	public static Map<String, String> pluginDictionary;
	public static Map<String, String> commonDictionary;
	public static Map<String, String> applicationDictionary;
	public static Map<String, String> operationDictionary;
	
	/**
	 * Reverse tables map underscore names back to internal names; each one built by an init method
	 * starts from the seven reverseCommonDictionary entries.
	 */
	public static Map<String, String> reverseArtifactDictionary;
	public static Map<String, String> reverseComponentDictionary;
	public static Map<String, String> reverseDeploymentDictionary;
	public static Map<String, String> reversePluginDictionary;
	public static Map<String, String> reverseCommonDictionary;
	public static Map<String, String> reverseApplicationDictionary;
	public static Map<String, String> reverseOperationDictionary;
	public static Map<String, String> reverseSharedServiceDictionary;

	 static {
		 	//common attributes
		 	initCommonDictionary();
		 	
		 	//pattern attributes
		 	initApplicationDictionary();
		 	
		 	//deployments attributes
		 	initDeploymentDictionary();
			
		 	//components attributes
		 	initComponentDictionary();
			
		 	//artifacts attributes
		 	initArtifactDictionary();
			
		 	//plugins attributes
		 	initPluginDictionary();
			
		 	//operation attributes
		 	initOperationDictionary();
			
		 	//reverse common attributes
		 	initReverseCommonDictionary();
		 	
		 	//reverse pattern attributes
		 	initReverseApplicationDictionary();
			
		 	//reverse deployments attributes
		 	initReverseDeploymentDictionary();
			
		 	//reverse components attributes
		 	initReverseComponentDictionary();
			
		 	//reverse artifacts attributes
		 	initReverseArtifactDictionary();
			
		 	//reverse plugins attributes
		 	initReversePluginDictionary();
			
		 	//reverse operation attributes
		 	initReverseOperationDictionary();
	 }
		
    /**
     * Only a Map or List root is rewritten, into new containers; any other value, null included,
     * is returned as is, and the input tree is not modified. The dictionary must be non-null once
     * a map with entries is reached.
     */
    @SuppressWarnings("unchecked")
	public static Object formatKey(Object input, Map<String, String> dictionary) {
    	if (input instanceof Map) {
    		return changeKey((Map<String, Object>)input, dictionary);
    	}
    	else if (input instanceof List) {
    		return changeKey((List<Object>)input, dictionary);
    	}
    	return input;
    }
    
    @SuppressWarnings("unchecked")
	private static List<Object> changeKey(List<Object> inputList, Map<String, String> dictionary) {
    	List<Object> outputList = new ArrayList<Object>();
    	for (Object element : inputList) {
    		Object newElement = element;
    		if (element instanceof Map) {
    			newElement = (Object)changeKey((Map<String, Object>)element, dictionary);
    		}
    		outputList.add(newElement);
    	}
    	return outputList;
    }
    
    @SuppressWarnings("unchecked")
	private static Map<String, Object> changeKey(Map<String, Object> inputMap, Map<String, String> dictionary) {
    	Map<String, Object> outputMap = new HashMap<String, Object>();
    	for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
    		String key = entry.getKey();
    		Object value = entry.getValue();
    		Object newValue = value;
    		if (value instanceof List) {
    			newValue = changeKey((List<Object>)value, dictionary);
    		}
    		else if (value instanceof Map) {
    			newValue = changeKey((Map<String, Object>)value, dictionary);
    		}
    		if (dictionary.get(key) != null) {
    			outputMap.put(dictionary.get(key), newValue);
    		}
    		else {
    			outputMap.put(key, newValue);
    		}
    	}
    	return outputMap;
    }
	
	/**
	 * Must run before the other forward init methods, since they copy this table with putAll; the
	 * static block calls it first.
	 */
	private static void initCommonDictionary() {
		commonDictionary = new HashMap<String, String>();
		commonDictionary.put("AccessRights", "access_rights");
		commonDictionary.put("CreateTime", "create_time");
		commonDictionary.put("Content-MD5", "content_md5");
		commonDictionary.put("LastModifier", "last_modifier");
		commonDictionary.put("Creator", "creator");
		commonDictionary.put("Content-Type", "content_type");
		commonDictionary.put("LastModified", "last_modified");
	}

	/**
	 * Artifacts and components use only the common entries.
	 */
	private static void initArtifactDictionary() {
		artifactDictionary = new HashMap<String, String>();
		artifactDictionary.putAll(commonDictionary);
	}
	
	private static void initComponentDictionary() {
		componentDictionary = new HashMap<String, String>();
		componentDictionary.putAll(commonDictionary);
	}

	/**
	 * "actual" is renamed to "status" rather than to an underscore form, and
	 * reverseDeploymentDictionary maps it back.
	 */
	private static void initDeploymentDictionary() {
		deploymentDictionary = new HashMap<String, String>();
		deploymentDictionary.putAll(commonDictionary);
		deploymentDictionary.put("roleError", "role_error");
		deploymentDictionary.put("actual", "status");
		deploymentDictionary.put("private-ip", "private_ip");
		deploymentDictionary.put("public-ip", "public_ip");
		deploymentDictionary.put("public-dns", "public_dns");
		deploymentDictionary.put("private-dns", "private_dns");
		deploymentDictionary.put("last.update", "last_update");
		deploymentDictionary.put("start-time", "start_time");
		deploymentDictionary.put("public-ip", "public_ip");
		deploymentDictionary.put("external-uri", "external_uri");
		deploymentDictionary.put("health-url", "health_url");
		deploymentDictionary.put("iaas-config", "iaas_config");
		deploymentDictionary.put("user-config", "user_config");
		deploymentDictionary.put("provider-config", "provider_config");
		deploymentDictionary.put("wca.url", "wca_url");
		deploymentDictionary.put("virtualSystem", "virtual_system");
	}
	
	/**
	 * These three keys are all-lowercase run-together names that gain underscores between their
	 * words.
	 */
	private static void initApplicationDictionary() {
		applicationDictionary = new HashMap<String, String>();
		applicationDictionary.putAll(commonDictionary);
		applicationDictionary.put("serviceversion", "service_version");
		applicationDictionary.put("servicetype", "service_type");
		applicationDictionary.put("servicesupportedclients", "service_supported_clients");
	}
	
	private static void initPluginDictionary() {
		pluginDictionary = new HashMap<String, String>();
		pluginDictionary.putAll(commonDictionary);
		pluginDictionary.put("patternTypePackage", "patterntype_package");
	}

	private static void initOperationDictionary() {
		operationDictionary = new HashMap<String, String>();
		operationDictionary.putAll(commonDictionary);
		operationDictionary.put("operationId", "operation_id");
	}
	
	/**
	 * The reverse init methods must run after initReverseCommonDictionary, which is the first
	 * reverse call in the static block.
	 */
	private static void initReverseOperationDictionary() {
		reverseOperationDictionary = new HashMap<String, String>();
		reverseOperationDictionary.putAll(reverseCommonDictionary);
		reverseOperationDictionary.put("operation_id", "operationId");
	}

	private static void initReversePluginDictionary() {
		reversePluginDictionary = new HashMap<String, String>();
		reversePluginDictionary.putAll(reverseCommonDictionary);
		reversePluginDictionary.put("patterntype_package", "patternTypePackage");
	}

	private static void initReverseArtifactDictionary() {
		reverseArtifactDictionary = new HashMap<String, String>();
		reverseArtifactDictionary.putAll(reverseCommonDictionary);
	}
	
	private static void initReverseComponentDictionary() {
		reverseComponentDictionary = new HashMap<String, String>();
		reverseComponentDictionary.putAll(reverseCommonDictionary);
	}

	/**
	 * Mirrors initDeploymentDictionary entry for entry, so a deployment map renamed forward and
	 * then back regains the internal names of its mapped keys, "actual" included.
	 */
	private static void initReverseDeploymentDictionary() {
		reverseDeploymentDictionary = new HashMap<String, String>();
		reverseDeploymentDictionary.putAll(reverseCommonDictionary);
		reverseDeploymentDictionary.put("role_error", "roleError");
		reverseDeploymentDictionary.put("status", "actual");
		reverseDeploymentDictionary.put("private_ip", "private-ip");
		reverseDeploymentDictionary.put("public_ip", "public-ip");
		reverseDeploymentDictionary.put("public_dns", "public-dns");
		reverseDeploymentDictionary.put("private_dns", "private-dns");
		reverseDeploymentDictionary.put("last_update", "last.update");
		reverseDeploymentDictionary.put("start_time", "start-time");
		reverseDeploymentDictionary.put("public_ip", "public-ip");
		reverseDeploymentDictionary.put("external_uri", "external-uri");
		reverseDeploymentDictionary.put("health_url", "health-url");
		reverseDeploymentDictionary.put("iaas_config", "iaas-config");
		reverseDeploymentDictionary.put("user_config", "user-config");
		reverseDeploymentDictionary.put("provider_config", "provider-config");
		reverseDeploymentDictionary.put("wca_url", "wca.url");
		reverseDeploymentDictionary.put("virtual_system", "virtualSystem");
	}
	
	private static void initReverseApplicationDictionary() {
		reverseApplicationDictionary = new HashMap<String, String>();
		reverseApplicationDictionary.putAll(reverseCommonDictionary);
		reverseApplicationDictionary.put("service_version", "serviceversion");
		reverseApplicationDictionary.put("service_type", "servicetype");
		reverseApplicationDictionary.put("service_supported_clients", "servicesupportedclients");
	}

	/**
	 * Exact inverse of initCommonDictionary; for example "content_md5" goes back to "Content-MD5".
	 */
	private static void initReverseCommonDictionary() {
		reverseCommonDictionary = new HashMap<String, String>();
		reverseCommonDictionary.put("access_rights", "AccessRights");
		reverseCommonDictionary.put("create_time", "CreateTime");
		reverseCommonDictionary.put("content_md5", "Content-MD5");
		reverseCommonDictionary.put("last_modifier", "LastModifier");
		reverseCommonDictionary.put("creator", "Creator");
		reverseCommonDictionary.put("content_type", "Content-Type");
		reverseCommonDictionary.put("last_modified", "LastModified");
	}

}
