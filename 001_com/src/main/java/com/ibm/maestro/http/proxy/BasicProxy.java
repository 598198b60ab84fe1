/*
 * Passes the instance data to the map-taking Mapping constructor and returns the stored mapping
 * for every request.
 */
package com.ibm.maestro.http.proxy;

import java.util.Map;

public class BasicProxy extends AbstractProxy {

	private Mapping mapping = null;

	public BasicProxy(Map<String, Object> instanceData) {
		this.mapping = new Mapping(instanceData);
	}

	@Override
	protected Mapping getMapping() {
		return mapping;
	}

}
