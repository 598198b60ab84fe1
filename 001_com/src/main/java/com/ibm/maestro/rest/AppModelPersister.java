/*
 * Contract for persisters: supply the app id, metadata or model, then call create for a new app or
 * update for an existing one.
 */
package com.ibm.maestro.rest;

import java.util.Map;

public interface AppModelPersister {

	public abstract Map<String, Object> create();

	public abstract Map<String, Object> update();

	public abstract void setAppModelId(String string);

	public abstract void setMetadataMap(Map<String, Object> metadataMap);

	public abstract Map<String, Object> getJsonInstance();

	public abstract void setJsonInstance(Map<String, Object> jsonInstance);

}
