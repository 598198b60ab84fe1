package com.ibm.maestro.common.http;

import com.ibm.json.java.JSONArtifact;

/**
 * Because JsonResource retries after each 412, update may run several times per setEntity call. It
 * may receive null, either before any entity is cached or after a 404.
 */
public interface ContentUpdater {

	/**
	 * JsonResource will call the update method on every attempt to modify the entity;
	 * the update method may be called up to the maximum number of repeats configured
	 * on the JsonResource.
	 * 
	 * @param  entity The JSON entity from the most recent get/put on the resource or
	 *         the result of a previous invocation, if the resource was not modified
	 *         by another thread.
	 * 
	 * @return The updated entity.  Returning the same object passed in the parameter,
	 *         or a clone of it, is allowed.  The method must return 'null' if the 
	 *         implementation does not want to perform the update.
	 * 
	 * @throws HttpException If the updater cannot perform the updates due to an error.
	 */ 
	public JSONArtifact update(JSONArtifact entity) throws HttpException;

}
