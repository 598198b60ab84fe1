/*
 * Stand-in for the JSON4J library (com.ibm.json.java), written from the callers in this
 * repository: a JSON array is an ArrayList of JSON values.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

public class JSONArray extends ArrayList implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	public JSONArray(Collection col) {
		super(col);
	}

	public static JSONArray parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static JSONArray parse(InputStream is) throws IOException {
		return parse(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8));
	}

	public static JSONArray parse(Reader reader) throws IOException {
		Object value = JSON.read(reader, false);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new IOException("JSON text is not an array");
	}

	public String toString() {
		return toString(false);
	}
}
