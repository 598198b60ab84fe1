/*
 * Callback contract taking a service request, its response and a RestClient.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

import org.apache.wink.client.RestClient;

public interface PostProvisioner {
	public void provisioned(JSONObject serviceRequest, JSONObject serviceResponse, RestClient restClient);
}
