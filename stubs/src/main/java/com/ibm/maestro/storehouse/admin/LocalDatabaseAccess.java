/*
 * Stand-in for the storehouse's local index access (the "LocalDatabaseAccess" OSGi service).
 * The storehouse's secondary indexes over users and groups are computed from the documents the
 * storehouse stand-in holds under its data directory: admin/users/<uuid>/userdata.json
 * ("userid", "groups", "roles", "profileData") and admin/groups/<gid>/groupdata.json ("name",
 * "roles").
 */
package com.ibm.maestro.storehouse.admin;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LocalDatabaseAccess {

	/** the most entries one call returns */
	public static final int PAGE_SIZE = 500;

	private File root;

	public LocalDatabaseAccess() {
	}

	public LocalDatabaseAccess(File root) {
		this.root = root.getAbsoluteFile();
	}

	/** Declarative Services activation: the configuration's "dir" is the storehouse data directory. */
	protected void activate(Map<String, Object> properties) {
		root = new File((String) properties.get("dir")).getAbsoluteFile();
	}

	/**
	 * Reads one row of an index: the columns after the cursor, at most count (below 1 or above
	 * 500 means 500), or null when the row does not exist.
	 */
	public SortedMap<String, String> get(String indexName, String key, String cursor, int count) throws IOException {
		SortedMap<String, String> row = row(indexName, key);
		if (row == null || row.isEmpty())
			return null;
		SortedMap<String, String> page = new TreeMap<String, String>();
		int max = (count < 1 || count > PAGE_SIZE) ? PAGE_SIZE : count;
		for (Map.Entry<String, String> e : row.entrySet()) {
			if (cursor != null && cursor.length() > 0 && e.getKey().compareTo(cursor) <= 0)
				continue;
			if (page.size() >= max)
				break;
			page.put(e.getKey(), e.getValue());
		}
		return page;
	}

	private SortedMap<String, String> row(String indexName, String key) throws IOException {
		int slash = key.indexOf('/');
		if (slash < 0)
			return null;
		String kind = key.substring(0, slash);
		String value = key.substring(slash + 1);
		SortedMap<String, String> row = new TreeMap<String, String>();
		List<JSONObject> users = documents("admin/users", "userdata.json");
		List<JSONObject> groups = documents("admin/groups", "groupdata.json");
		if ("IUserGroupRole".equals(indexName)) {
			if (kind.equals("user")) {
				for (JSONObject u : users)
					if (value.equals(u.get("userid")))
						row.put((String) u.get("uuid"), "");
			} else if (kind.equals("group")) {
				for (JSONObject g : groups)
					if (value.equals(g.get("name")))
						row.put((String) g.get("gid"), "");
			}
		} else if ("ISecurityMembership".equals(indexName)) {
			if (kind.equals("groupusermembers")) {
				for (JSONObject u : users) {
					String userid = (String) u.get("userid");
					if (value.equals("Everyone"))
						row.put(userid, (String) u.get("uuid"));
					else if (value.equals("EveryoneByName"))
						row.put(profile(u, "name") + "/" + userid, (String) u.get("uuid"));
					else if (value.equals("EveryoneByStatus"))
						row.put(profile(u, "status") + "/" + userid, (String) u.get("uuid"));
					else if (contains(u.get("groups"), value))
						row.put(userid, (String) u.get("uuid"));
				}
			} else if (kind.equals("groupgroupmembers") && value.equals("EveryGroup")) {
				for (JSONObject g : groups)
					row.put((String) g.get("name"), (String) g.get("gid"));
			} else if (kind.equals("roleusermembers")) {
				for (JSONObject u : users)
					if (contains(u.get("roles"), value))
						row.put((String) u.get("userid"), (String) u.get("uuid"));
			} else if (kind.equals("rolegroupmembers")) {
				for (JSONObject g : groups)
					if (contains(g.get("roles"), value))
						row.put((String) g.get("name"), (String) g.get("gid"));
			}
		}
		return row;
	}

	private static boolean contains(Object list, String value) {
		return list instanceof Collection && ((Collection<?>) list).contains(value);
	}

	private static String profile(JSONObject user, String attr) {
		Object v = user.get(attr);
		if (v == null && user.get("profileData") instanceof Map)
			v = ((Map<?, ?>) user.get("profileData")).get(attr);
		return v == null ? "" : v.toString();
	}

	/** The documents <collection>/<id>/<file>, each with "uuid" (users) or "gid" (groups) set to its id when missing. */
	private List<JSONObject> documents(String collection, String fileName) throws IOException {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		File[] dirs = new File(root, collection).listFiles();
		if (dirs == null)
			return docs;
		for (File d : dirs) {
			File f = new File(d, fileName);
			if (!f.isFile())
				continue;
			InputStream in = new FileInputStream(f);
			try {
				JSONObject doc = JSONObject.parse(in);
				String idKey = fileName.startsWith("user") ? "uuid" : "gid";
				if (doc.get(idKey) == null)
					doc.put(idKey, d.getName());
				docs.add(doc);
			} finally {
				in.close();
			}
		}
		return docs;
	}
}
