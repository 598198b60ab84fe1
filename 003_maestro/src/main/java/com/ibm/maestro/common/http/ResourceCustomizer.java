/*
 * Callback that takes a Wink client Resource, returns a Resource, and may throw any Exception.
 */
package com.ibm.maestro.common.http;

import org.apache.wink.client.Resource;

public interface ResourceCustomizer {

	public Resource preprocess(Resource res) throws Exception;
	
}
