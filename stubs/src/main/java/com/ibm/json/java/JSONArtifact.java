/*
 * Stand-in for the JSON4J library (com.ibm.json.java), written from the callers in this
 * repository. Parsing and writing are handed to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/** A JSONObject or a JSONArray. */
public interface JSONArtifact {

	String serialize() throws IOException;

	String serialize(boolean verbose) throws IOException;

	void serialize(OutputStream os) throws IOException;

	void serialize(OutputStream os, boolean verbose) throws IOException;

	void serialize(Writer writer) throws IOException;

	void serialize(Writer writer, boolean verbose) throws IOException;
}
