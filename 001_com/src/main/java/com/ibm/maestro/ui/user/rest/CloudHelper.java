/*
 * Contract for building a cloud configuration entry from request parameters and a user profile.
 */
package com.ibm.maestro.ui.user.rest;

import java.util.Map;

public interface CloudHelper {

	public Map<String, Object> genCloudEntry(Map<String, Object> param, Map<String, Object> profile);
	
}
