/*
 * Stand-in for the storehouse's admin database access used by the key and token tools: each
 * JSON record is a file <base dir>/<key>.json.
 */
package com.ibm.maestro.storehouse.admin;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class InformixDBAccess {

	private final File base;

	public InformixDBAccess(String basePath) {
		base = new File(basePath).getAbsoluteFile();
	}

	private File file(String key) {
		if (key.contains(".."))
			throw new SecurityException("Invalid key: " + key);
		return new File(base, key + ".json");
	}

	public void putJSON(String key, JSONArtifact value) throws IOException {
		File f = file(key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), value.serialize().getBytes("UTF-8"));
	}

	/** The record stored under the key, or null when there is none. */
	public JSONArtifact getJSON(String key) throws IOException {
		File f = file(key);
		if (!f.isFile())
			return null;
		InputStream in = new FileInputStream(f);
		try {
			return JSON.parse(in);
		} finally {
			in.close();
		}
	}
}
