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

	default String serialize() throws IOException {
		return JSON.write(this, false);
	}

	default String serialize(boolean verbose) throws IOException {
		return JSON.write(this, verbose);
	}

	default void serialize(OutputStream os) throws IOException {
		JSON.write(this, os, false);
	}

	default void serialize(OutputStream os, boolean verbose) throws IOException {
		JSON.write(this, os, verbose);
	}

	default void serialize(Writer writer) throws IOException {
		JSON.write(this, writer, false);
	}

	default void serialize(Writer writer, boolean verbose) throws IOException {
		JSON.write(this, writer, verbose);
	}

	/** The JSON text, written compactly or indented. */
	default String toString(boolean verbose) {
		try {
			return serialize(verbose);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
