/*
 * Stand-in for the storehouse's resource record (in-process storehouse API): one stored
 * resource as a stream with its content type and metadata.
 */
package com.ibm.maestro.storehouse;

import com.ibm.json.java.JSONObject;

import java.io.InputStream;

public class ResourceDetails {
	/** the resource content */
	public InputStream in;
	/** the resource's content type */
	public String contentType;
	/** the resource's metadata, or null */
	public JSONObject metadata;

	public ResourceDetails(InputStream in, String contentType, JSONObject metadata) {
		this.in = in;
		this.contentType = contentType;
		this.metadata = metadata;
	}
}
