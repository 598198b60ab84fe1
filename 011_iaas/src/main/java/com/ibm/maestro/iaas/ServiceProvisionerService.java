package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

public interface ServiceProvisionerService {
	/**
	 * Lookup uses the short type alone. getFullTypeName also takes parms, so the full name may
	 * depend on them.
	 */
	ServiceProvisioner getServiceProvisioner(String type); 
	public String getFullTypeName(String type, JSONObject parms);
}
