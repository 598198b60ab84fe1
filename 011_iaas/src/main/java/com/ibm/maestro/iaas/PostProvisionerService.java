/*
 * Finds a PostProvisioner by type and resolves full type names.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

public interface PostProvisionerService {
	PostProvisioner getPostProvisioner(String type); 
	public String getFullTypeName(String type, JSONObject parms);
}
