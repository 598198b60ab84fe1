package com.ibm.maestro.agent.roster;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Stores an entry for a roster.
 * </p>
 * 
 */

public class RosterEntry {

	public static final String NAME = "name";
	public static final String VERSION = "_version";
	public static final String STATE = "state";
	public static final String STATUS = "status";

	private JSONObject data;

	private AtomicLong version = new AtomicLong(0);

	static final long serialVersionUID = -3101484356786945208L;

	/**
	 * Constructs a RosterEntry for the provided user id.
	 * 
	 * @param user
	 *            The ID of the node or the user for this roster entry.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RosterEntry(String user) {
		data = new JSONObject();
		data.put(NAME, user);
		// data holds the counter object itself, so each increment shows in data without another
		// put.
		data.put(VERSION, version);
	}

	/**
	 * Constructs a RosterEntry for the provided user from the JSONObject.
	 * 
	 * @param data
	 *            The data that makes up the Roster entry.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RosterEntry(JSONObject data) {
		this.data = data;
		// put returns the value that was under "_version", which for data read from a post is the
		// sender's version. The counter replaces it and continues from that value, and it starts
		// at 0 if there was none. The caller's JSONObject itself is changed.
		Long ver = (Long) data.put(VERSION, this.version);
		if (ver != null) {
			version.set(ver);
		}
	}

	/**
	 * Returns the ID of the server (node).
	 * 
	 * @return The ID of the server.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return (String) data.get(NAME);
	}

	/**
	 * Returns the node # or ID for the node - which is the preceding part of
	 * the name up to the last period.
	 * 
	 * @return The ID of the node.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getNode() {
		String node = null;
		String name = getName();
		// Example: "host.1.role" gives "host.1". "abc" has no period and ".x" has it at index 0,
		// so both give null.
		int index = name.lastIndexOf('.');
		if (index > 0) {
			node = name.substring(0, index);
		}
		return node;
	}

	/**
	 * Removes the data associated with the key
	 * 
	 * @param key
	 *            The key of the object to be removed.
	 * @return The object that was removed.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object removeData(String key) {
		Object o = data.remove(key);
		if (o != null) {
			// The version moves only when a key was present.
			version.getAndIncrement();
		}
		return o;
	}

	/**
	 * Stores the data for the provided key.
	 * 
	 * @param key
	 *            The key for the data to be stored.
	 * @param value
	 *            The value to be stored for the key.
	 * @return The previous value for the key, if none it returns null.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object setData(String key, Object value) {
		Object o = data.put(key, value);
		// The version moves on every call, even when the value is unchanged.
		version.getAndIncrement();
		return o;
	}

	/**
	 * Provides access to the data for the provided key.
	 * 
	 * @param key
	 *            The key for the data to be fetched.
	 * @return The existing value for the key, if none it returns null.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object getData(String key) {
		return data.get(key);
	}

	/**
	 * Provides access to the Roster Entry as a JSONObject
	 * 
	 * @return JSONObject representation of the RosterEntry.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject asJSONObject() {
		// This is the live map; changes made through it do not move the version.
		return data;
	}

	/**
	 * Provides access to the version for the roster entry.
	 * 
	 * @return The current version.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public long getVersion() {
		return version.get();
	}

	/**
	 * Increments the version for the roster entry.
	 * 
	 * @return The version before the increment.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public long updateVersion() {
		// Example: at version 4 this returns 4 and leaves 5.
		return version.getAndIncrement();
	}

	/**
	 * Write the serialized version of the RosterEntry to the provided
	 * OutputStream.
	 * 
	 * @param os
	 *            The stream to serialize the data to.
	 * @throws IOException
	 * @see {@link JSONObject#serialize(OutputStream)}
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void serialize(OutputStream os) throws IOException {
		data.serialize(os);
	}

	/**
	 * Convert the RosterEntry to a string for presentation.
	 */
	@Override
	public String toString() {

		return new StringBuilder(data.toString()).append(" version =")
				.append(version.toString()).toString();
	}
}
