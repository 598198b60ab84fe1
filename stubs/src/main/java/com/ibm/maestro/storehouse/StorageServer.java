/*
 * Stand-in for the storehouse's in-process API (the "StorageServer" OSGi service) and the
 * file-backed document store behind the storehouse HTTP stand-in (server.StorehouseHttpServer).
 * Each resource is a file under the data directory; a collection is a directory (path ending in
 * "/"); metadata lives in <dir>/.meta/<path>.json; the ETag is a digest of the content. Access
 * checks (hasAccess) are decided by 021's Authorizer service.
 */
package com.ibm.maestro.storehouse;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.authz.Authorizer;
import com.ibm.purescale.security.internal.UserServiceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;

public class StorageServer {

	/** metadata key holding a resource's content type */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCESS_RIGHTS = "AccessRights";
	private static final String META_DIR = ".meta";
	private static final String INDEX_DIR = ".index";

	private File root;
	private UserServiceHelper userHelper;
	private Authorizer authorizer;

	public StorageServer() {
	}

	public StorageServer(File root) {
		setRoot(root);
	}

	/** Declarative Services activation: the configuration's "dir" is the data directory. */
	protected void activate(Map<String, Object> properties) {
		setRoot(new File((String) properties.get("dir")));
	}

	private void setRoot(File dir) {
		root = dir.getAbsoluteFile();
		root.mkdirs();
	}

	public File getRoot() {
		return root;
	}

	/** Declarative Services binding: the Authorizer that decides access checks. */
	public void setAuthorizer(Authorizer authorizer) {
		this.authorizer = authorizer;
	}

	protected void unsetAuthorizer(Authorizer authorizer) {
		if (this.authorizer == authorizer)
			this.authorizer = null;
	}

	/** The user service's name/id converter, used for access checks. */
	public void setUserHelper(UserServiceHelper helper) {
		userHelper = helper;
	}

	/** The relative path of a resource: no leading "/", no "." or ".." segment, no hidden root entry. */
	public static String normalize(String path) {
		String p = path;
		while (p.startsWith("/"))
			p = p.substring(1);
		for (String seg : p.split("/")) {
			if (seg.equals("..") || seg.equals("."))
				throw new SecurityException("Invalid storehouse path: " + path);
		}
		if (p.startsWith(META_DIR) || p.startsWith(INDEX_DIR))
			throw new SecurityException("Invalid storehouse path: " + path);
		return p;
	}

	private File file(String path) {
		return new File(root, normalize(path));
	}

	private File metaFile(String path) {
		String p = normalize(path);
		if (p.endsWith("/") || p.length() == 0)
			p = p + ".collection";
		return new File(new File(root, META_DIR), p + ".json");
	}

	public synchronized boolean exists(String path) {
		File f = file(path);
		return (path.length() == 0 || path.endsWith("/")) ? f.isDirectory() : f.isFile();
	}

	public synchronized byte[] read(String path) throws IOException {
		File f = file(path);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	public synchronized ResourceDetails get(String path) throws IOException {
		byte[] data = read(path);
		if (data == null)
			return null;
		JSONObject meta = getMetadata(path);
		return new ResourceDetails(new ByteArrayInputStream(data), (String) meta.get(CONTENT_TYPE), meta);
	}

	/** The ETag of a resource (quoted digest of its content), or null when it does not exist. */
	public synchronized String etag(String path) throws IOException {
		byte[] data = read(path);
		return data == null ? null : etag(data);
	}

	private static String etag(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				sb.append(String.format("%02x", b));
			return sb.append('"').toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean etagMatches(String header, String current) {
		if (current == null)
			return false;
		for (String t : header.split(",")) {
			t = t.trim();
			if (t.equals("*") || t.equals(current) || ('"' + t + '"').equals(current))
				return true;
		}
		return false;
	}

	public synchronized boolean put(String path, ResourceDetails details, boolean replace) throws IOException {
		if (!replace && exists(path))
			return false;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		copy(details.in, bytes);
		write(path, bytes.toByteArray(), details.contentType);
		if (details.metadata != null)
			putMetadata(path, details.metadata, false);
		return true;
	}

	/**
	 * Writes a resource when the If-Match / If-None-Match conditions (either may be null) hold.
	 * @return the new ETag, or null when a condition failed (HTTP 412)
	 */
	public synchronized String put(String path, byte[] data, String contentType, String ifMatch, String ifNoneMatch)
			throws IOException {
		String current = etag(path);
		if (ifMatch != null && !etagMatches(ifMatch, current))
			return null;
		if (ifNoneMatch != null && etagMatches(ifNoneMatch, current))
			return null;
		write(path, data, contentType);
		return etag(data);
	}

	private void write(String path, byte[] data, String contentType) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		Files.write(tmp.toPath(), data);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (contentType != null) {
			JSONObject meta = new JSONObject();
			meta.put(CONTENT_TYPE, contentType);
			putMetadata(path, meta, false);
		}
	}

	public synchronized JSONObject getMetadata(String path) throws IOException {
		File m = metaFile(path);
		if (!m.isFile())
			return new JSONObject();
		InputStream in = new FileInputStream(m);
		try {
			return JSONObject.parse(in);
		} finally {
			in.close();
		}
	}

	/** Merges (or, with replace, replaces) the metadata of an existing resource or collection. */
	@SuppressWarnings("unchecked")
	public synchronized boolean putMetadata(String path, JSONObject metadata, boolean replace) throws IOException {
		if (!exists(path))
			return false;
		JSONObject meta = replace ? new JSONObject() : getMetadata(path);
		if (replace && getMetadata(path).get(CONTENT_TYPE) != null)
			meta.put(CONTENT_TYPE, getMetadata(path).get(CONTENT_TYPE));
		for (Object e : metadata.entrySet()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
			Object old = meta.get(entry.getKey());
			if (old instanceof Map && entry.getValue() instanceof Map)
				((Map<String, Object>) old).putAll((Map<String, Object>) entry.getValue());
			else
				meta.put(entry.getKey(), entry.getValue());
		}
		File m = metaFile(path);
		m.getParentFile().mkdirs();
		Files.write(m.toPath(), meta.serialize().getBytes("UTF-8"));
		return true;
	}

	/**
	 * Lists a collection.
	 * @param path the collection
	 * @param recursive every resource below it (relative paths), else its direct members
	 *        (collections end in "/")
	 * @param cursor only entries after this one, or null
	 * @param prefixWithPath entries carry the collection's path in front
	 * @param count at most this many entries; below 1 means all
	 */
	public synchronized List<String> list(String path, boolean recursive, String cursor, boolean prefixWithPath,
			int count) throws IOException {
		File dir = file(path);
		if (!dir.isDirectory())
			throw new IOException("Collection not found: " + path);
		List<String> names = new ArrayList<String>();
		collect(dir, "", recursive, names);
		Collections.sort(names);
		List<String> result = new ArrayList<String>();
		String prefix = normalize(path);
		if (prefix.length() > 0 && !prefix.endsWith("/"))
			prefix += "/";
		for (String n : names) {
			if (cursor != null && n.compareTo(cursor) <= 0)
				continue;
			if (count > 0 && result.size() >= count)
				break;
			result.add(prefixWithPath ? prefix + n : n);
		}
		return result;
	}

	private void collect(File dir, String rel, boolean recursive, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory()) {
				if (recursive)
					collect(f, rel + f.getName() + "/", true, names);
				else
					names.add(rel + f.getName() + "/");
			} else {
				names.add(rel + f.getName());
			}
		}
	}

	/** Deletes a resource, or a collection with everything in it; false when it does not exist. */
	public synchronized boolean delete(String path) throws IOException {
		File f = file(path);
		if (!f.exists())
			return false;
		deleteTree(f);
		deleteTree(metaFile(path));
		if (f.isDirectory() || path.endsWith("/"))
			deleteTree(new File(new File(root, META_DIR), normalize(path)));
		return true;
	}

	private static void deleteTree(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		if (f.exists() && !f.delete())
			throw new IOException("Cannot delete " + f);
	}

	/** Copies a resource (content and metadata); false when the source does not exist. */
	public synchronized boolean clone(String source, String target) throws IOException {
		byte[] data = read(source);
		if (data == null)
			return false;
		JSONObject meta = getMetadata(source);
		write(target, data, (String) meta.get(CONTENT_TYPE));
		putMetadata(target, meta, true);
		return true;
	}

	/** Creates a new uniquely named collection inside a collection and returns its name. */
	public synchronized String createNamespace(String path) {
		String name = UUID.randomUUID().toString();
		new File(file(path), name).mkdirs();
		return name;
	}

	/**
	 * Whether the current caller holds one of the permissions in the resource's "AccessRights"
	 * metadata (a map of user or group name or id to a permission string such as "R" or "F"): the
	 * caller's names and ids are handed with the rights to the Authorizer service, which decides.
	 */
	public boolean hasAccess(String path, char[] perms) {
		JSONObject rights;
		try {
			rights = (JSONObject) getMetadata(path).get(ACCESS_RIGHTS);
		} catch (IOException e) {
			return false;
		}
		List<String> identities = new ArrayList<String>();
		identities.add("_group_:Everyone");
		Subject subject = SecurityContextHelper.getCurrentSubject();
		if (subject != null) {
			for (Principal p : subject.getPrincipals()) {
				identities.add(p.getName());
				identities.add("_group_:" + p.getName());
			}
		}
		identities.addAll(toIDs(identities));
		return authorizer.hasAccess(path, rights, identities, perms);
	}

	private List<String> toIDs(List<String> names) {
		if (userHelper == null)
			return Collections.emptyList();
		return userHelper.getIDs(new ArrayList<String>(names));
	}

	static void copy(InputStream in, java.io.OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}
}
