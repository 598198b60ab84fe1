/*
 * Fetches a registry as JSON from a URL, given a map of named JSON parameters.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;

import java.util.Map;

public interface RegistryProvider {
	public JSONArtifact getRegistry(String registryUrl, Map<String, JSONObject> parms) throws HttpException;
}
