/*
 * Stand-in for the JSON4J library (com.ibm.json.java), written from the callers in this
 * repository: a JSON object is a HashMap of String to JSON values.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class JSONObject extends HashMap implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	public JSONObject(Map map) {
		super(map);
	}

	public static JSONObject parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static JSONObject parse(InputStream is) throws IOException {
		return parse(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return object(JSON.read(reader, false));
	}

	static JSONObject object(Object value) throws IOException {
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new IOException("JSON text is not an object");
	}

	public String toString() {
		return toString(false);
	}
}
