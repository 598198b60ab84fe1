/*
 * Stand-in for the kernel services' REST front: a JAX-RS Application (component
 * "KernelServicesServer", context root "/") that the web-container stand-in deploys on the
 * kernelservices server's https port behind 002's SecurityDeployer, answering the requests the
 * web console's client library makes. Documents are read and written through the storehouse's
 * in-process API (StorageServer service), users and groups through the project's UserService;
 * links point at the storehouse on "storehouse.url" (default http://127.0.0.1:9444).
 *   GET /services/deployments/       [{"id", ...links}] of user/deployments/<id>/deployment.json
 *   GET /services/deployments/<id>   {"id", "deployment", "topology", "appmodel"}: the storehouse
 *                                    URLs of that deployment's documents; 404 when it has none
 *   GET /services/plugins/           [{"name", "artifacts"}] of the collections admin/plugins/<id>/<version>/
 *                                    (name "<id>/<version>"), each with an "ETag" (of its files);
 *                                    the list's ETag header, 304 when If-None-Match names it
 *   GET /services/patterntypes/<pt>/<version>/plugins   the document admin/patterntypes/<pt>/<version>/plugins.json
 *                                    ({"<plugin id>": "<plugin version>"}); 404 without it
 *   GET /services/patterntypes/<pt>/<version>   the pattern type: its document patterntype.json
 *                                    there (name, categories, ...; optional) with "shortname",
 *                                    "version", "url" (its storehouse collection) and "plugins"
 *                                    (plugins.json); 404 without plugins.json
 *   GET /internal/serverlogs/[<file>] the server's own log files (names, or one as text) in the
 *                                    directory "logs" configures, where activate has the server's
 *                                    log records written to kernelservices.log; 404 without it
 *   POST /services/applications/     {"app_name", "app_type", ...}: a new application, its model
 *                                    user/applications/<id>/appmodel.json ({}) with those values as
 *                                    metadata; 201 {"app_id", "app_storehouse_base_url"}
 *   GET /services/applications/      {"applications": [{"app_id", ...metadata}]}
 *   GET /services/applications/<id>  {"app_id", "app_storehouse_base_url", ...metadata}; 404
 *   POST /services/applications/<id>/deployments   {"model", ...options}: stores the deployment
 *                                    user/deployments/<d>/deployment.json (the options without the
 *                                    model, "id", "app_id", "status": "LAUNCHING") and appmodel.json
 *                                    (the model); 202 {"deployment_url"}
 *   POST /admin/users/ {"userid", "password"}: UserService.createUser; 201, 409 when known;
 *   DELETE /admin/users/<userid>: UserService.removeUser; 200, 404
 *   POST /admin/groups/ {"name", "description", "members"}: UserService.createGroup and
 *   addGroupMemberByName; 201 + Location, 409 when known; DELETE /admin/groups/<g>: deleteGroup;
 *   POST, HEAD, DELETE /admin/groups/<g>/members/<userid>: addGroupMemberByName,
 *   doesUserContainGroupByName, deleteGroupMember; 200, 404
 * serve(HttpServer) answers the same paths, without the request security, on a loopback server
 * of the caller (the console's tests).
 */
package com.ibm.maestro.standin.kernel;

import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.message;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.readAll;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.send;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.osgi.service.component.ComponentContext;

public class KernelServicesServer extends Application {

	private StorageServer store;
	private UserService users;
	private String storehouse;
	private File logs;

	/** The component: the storehouse API and the user service are bound, storehouse.url configured. */
	public KernelServicesServer() {
	}

	public KernelServicesServer(StorageServer store, String storehouseURL, UserService users) {
		this.store = store;
		this.users = users;
		this.storehouse = storehouseURL.replaceAll("/+$", "") + "/storehouse/";
	}

	protected void setStorageServer(StorageServer store) {
		this.store = store;
	}

	protected void unsetStorageServer(StorageServer store) {
	}

	protected void setUserService(UserService users) {
		this.users = users;
	}

	protected void unsetUserService(UserService users) {
	}

	protected void activate(ComponentContext context) {
		Object url = context.getProperties().get("storehouse.url");
		storehouse = (url == null ? "http://127.0.0.1:9444" : url.toString()).replaceAll("/+$", "") + "/storehouse/";
		Object dir = context.getProperties().get("logs");
		if (dir != null) {
			logs = new File(dir.toString());
			logs.mkdirs();
			try {
				FileHandler file = new FileHandler(new File(logs, "kernelservices.log").getPath(), true);
				file.setFormatter(new SimpleFormatter());
				Logger.getLogger("").addHandler(file);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public Set<Object> getSingletons() {
		return Collections.<Object> singleton(new Routes());
	}

	/** The JAX-RS front: every method of every path is answered by answer(). */
	@Path("{path: (?:services|admin|internal/serverlogs)(/.*)?}")
	public class Routes {
		@GET
		public Response get(@Context HttpServletRequest req) {
			return response(req, null);
		}

		@HEAD
		public Response head(@Context HttpServletRequest req) {
			return response(req, null);
		}

		@DELETE
		public Response delete(@Context HttpServletRequest req) {
			return response(req, null);
		}

		@POST
		public Response post(@Context HttpServletRequest req, String body) {
			return response(req, body.getBytes(StandardCharsets.UTF_8));
		}

		@PUT
		public Response put(@Context HttpServletRequest req, String body) {
			return response(req, body.getBytes(StandardCharsets.UTF_8));
		}

		private Response response(HttpServletRequest req, byte[] body) {
			String path = req.getRequestURI().substring(req.getContextPath().length());
			if (path.startsWith("/internal/serverlogs")) {
				String name = path.replaceAll("^/internal/serverlogs/?", "");
				String[] names = logs == null ? null : logs.list((d, n) -> !n.endsWith(".lck"));
				if (names == null || !(name.isEmpty() || Arrays.asList(names).contains(name))) return Response.status(404).build();
				if (!name.isEmpty()) return Response.ok(new File(logs, name), "text/plain").build();
				Arrays.sort(names);
				JSONArray list = new JSONArray();
				list.addAll(Arrays.asList(names));
				return Response.ok(list, "application/json").build();
			}
			Reply r = answer(req.getMethod(), path, req.getQueryString(), body, req.getHeader("If-None-Match"));
			Response.ResponseBuilder b = Response.status(r.status);
			for (Map.Entry<String, String> h : r.headers.entrySet()) b.header(h.getKey(), h.getValue());
			if (r.entity != null && !"HEAD".equals(req.getMethod())) b.entity(r.entity).type("application/json");
			return b.build();
		}
	}

	/** Answers the kernel services' paths on that server (no request security). */
	public void serve(HttpServer on) {
		on.createContext("/services/", this::exchange);
		on.createContext("/admin/", this::exchange);
		on.createContext("/internal/serverlogs", x -> {
			try {
				StorehouseHttpServer.serverLogs(x, logs, x.getRequestURI().getPath().replaceAll("^/internal/serverlogs/?", ""));
			} finally {
				x.close();
			}
		});
	}

	private void exchange(HttpExchange x) throws IOException {
		try {
			String method = x.getRequestMethod();
			Reply r = answer(method, x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(), "POST".equals(method) || "PUT".equals(method) ? readAll(x.getRequestBody()) : null,
					x.getRequestHeaders().getFirst("If-None-Match"));
			for (Map.Entry<String, String> h : r.headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
			if (r.entity == null || "HEAD".equals(method)) x.sendResponseHeaders(r.status, -1);
			else send(x, r.status, r.entity);
		} finally {
			x.close();
		}
	}

	/** One answer: its status, headers and JSON entity (none with 304 and HEAD). */
	static class Reply {
		final int status;
		final JSONArtifact entity;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, JSONArtifact entity) {
			this.status = status;
			this.entity = entity;
		}
	}

	/** The answer to a request for the path (starting with /services/ or /admin/) and its query (or null). */
	Reply answer(String method, String path, String query, byte[] body, String ifNoneMatch) {
		try {
			if (path.startsWith("/admin/")) return admin(method, path.substring("/admin/".length()).split("/"), body);
			return services(method, path.substring("/services/".length()), query, body, ifNoneMatch);
		} catch (UserServiceException e) {
			return new Reply(e.getStatus() > 0 ? e.getStatus() : 500, message(String.valueOf(e.getMessage())));
		} catch (Exception e) {
			return new Reply(500, message(String.valueOf(e)));
		}
	}

	private Reply services(String method, String path, String query, byte[] body, String ifNoneMatch) throws IOException {
		if (path.startsWith("applications")) {
			return applications(method, path.replaceAll("^applications/?", ""), body);
		} else if (!"GET".equals(method)) {
			return new Reply(405, message("Only GET is answered"));
		} else if (path.matches("patterntypes/[^/]+/[^/]+/?")) {
			String dir = "admin/" + path.replaceAll("/$", "") + "/";
			if (!store.exists(dir + "plugins.json")) return new Reply(404, message("No pattern type " + path));
			JSONObject r = store.exists(dir + "patterntype.json") ? JSONObject.parse(new String(store.read(dir + "patterntype.json"), "UTF-8")) : new JSONObject();
			String[] p = path.split("/");
			r.put("shortname", p[1]);
			r.put("version", p[2]);
			r.put("url", storehouse + dir);
			r.put("plugins", JSONObject.parse(new String(store.read(dir + "plugins.json"), "UTF-8")));
			return new Reply(200, r);
		} else if (path.matches("patterntypes/[^/]+/[^/]+/plugins")) {
			String doc = "admin/" + path + ".json";
			if (store.exists(doc)) return new Reply(200, JSONObject.parse(new String(store.read(doc), "UTF-8")));
			return new Reply(404, message("No pattern type " + path));
		} else if (path.equals("deployments/") || path.equals("deployments")) {
			JSONArray list = new JSONArray();
			if (store.exists("user/deployments/")) {
				for (String name : store.list("user/deployments/", false, null, false, 0)) {
					JSONObject d = deployment(name.replaceAll("/$", ""));
					if (d != null) list.add(d);
				}
			}
			return new Reply(200, list);
		} else if (path.startsWith("deployments/") && path.indexOf('/', "deployments/".length()) < 0) {
			JSONObject d = deployment(path.substring("deployments/".length()));
			if (d == null) return new Reply(404, message("No deployment " + path));
			return new Reply(200, d);
		} else if (path.equals("plugins/") || path.equals("plugins")) {
			JSONArray list = new JSONArray();
			if (store.exists("admin/plugins/")) {
				for (String id : store.list("admin/plugins/", false, null, false, 0)) {
					if (!id.endsWith("/")) continue;
					for (String version : store.list("admin/plugins/" + id, false, null, false, 0)) {
						if (!version.endsWith("/")) continue;
						JSONObject p = new JSONObject();
						p.put("name", id + version.substring(0, version.length() - 1));
						p.put("artifacts", storehouse + "admin/plugins/" + id + version);
						StringBuilder tags = new StringBuilder();
						for (String f : store.list("admin/plugins/" + id + version, true, null, true, 0)) tags.append(store.etag(f));
						p.put("ETag", Integer.toHexString(tags.toString().hashCode()));
						list.add(p);
					}
				}
			}
			String etag = "\"" + Integer.toHexString(list.serialize().hashCode()) + "\"";
			Reply r = etag.equals(ifNoneMatch) ? new Reply(304, null) : new Reply(200, list);
			r.headers.put("ETag", etag);
			return r;
		}
		return new Reply(404, message("Not answered by this stand-in: " + path));
	}

	private Reply applications(String method, String rest, byte[] body) throws IOException {
		String[] parts = rest.split("/");
		if (rest.isEmpty() && "POST".equals(method)) {
			JSONObject json = JSONObject.parse(new String(body, "UTF-8"));
			String id = "a-" + UUID.randomUUID();
			String doc = "user/applications/" + id + "/appmodel.json";
			store.put(doc, "{}".getBytes("UTF-8"), "application/json", null, null);
			JSONObject meta = new JSONObject();
			for (Object k : json.keySet()) {
				if (json.get(k) != null) meta.put(k, json.get(k));
			}
			store.putMetadata(doc, meta, false);
			return new Reply(201, application(id));
		} else if (rest.isEmpty() && "GET".equals(method)) {
			JSONArray list = new JSONArray();
			if (store.exists("user/applications/")) {
				for (String name : store.list("user/applications/", false, null, false, 0)) {
					JSONObject a = application(name.replaceAll("/$", ""));
					if (a != null) list.add(a);
				}
			}
			JSONObject r = new JSONObject();
			r.put("applications", list);
			return new Reply(200, r);
		} else if (application(parts[0]) == null) {
			return new Reply(404, message("No application " + parts[0]));
		} else if (parts.length == 1 && "GET".equals(method)) {
			return new Reply(200, application(parts[0]));
		} else if (parts.length == 2 && parts[1].equals("deployments") && "POST".equals(method)) {
			JSONObject options = JSONObject.parse(new String(body, "UTF-8"));
			String id = "d-" + UUID.randomUUID();
			String base = "user/deployments/" + id + "/";
			Object model = options.remove("model");
			store.put(base + "appmodel.json", ((JSONObject) model).serialize().getBytes("UTF-8"), "application/json", null, null);
			options.put("id", id);
			options.put("app_id", parts[0]);
			options.put("status", "LAUNCHING");
			store.put(base + "deployment.json", options.serialize().getBytes("UTF-8"), "application/json", null, null);
			JSONObject r = new JSONObject();
			r.put("deployment_url", "/services/deployments/" + id);
			return new Reply(202, r);
		}
		return new Reply(405, message("Not answered by this stand-in: " + method + " applications/" + rest));
	}

	/** The application's metadata with its id and storehouse folder, or null when it has none. */
	private JSONObject application(String id) throws IOException {
		String doc = "user/applications/" + id + "/appmodel.json";
		if (!store.exists(doc)) return null;
		JSONObject a = store.getMetadata(doc);
		a.put("app_id", id);
		a.put("app_storehouse_base_url", storehouse + "user/applications/" + id + "/");
		return a;
	}

	private Reply admin(String method, String[] p, byte[] body) throws Exception {
		String kind = p[0];
		if (!kind.equals("users") && !kind.equals("groups")) {
			return new Reply(404, message("Not answered by this stand-in: /admin/" + kind));
		} else if (p.length == 1 && "POST".equals(method)) {
			JSONObject json = JSONObject.parse(new String(body, "UTF-8"));
			String id = (String) json.get(kind.equals("users") ? "userid" : "name");
			if (kind.equals("users") ? users.doesUserExistByName(id) : users.checkGroupNameExists(id)) {
				return new Reply(409, message(id + " exists"));
			}
			JSONObject created;
			if (kind.equals("users")) {
				created = users.createUser(id, (String) json.get("password"), (String) json.get("type"));
			} else {
				created = new JSONObject();
				created.put("name", id);
				created.put("description", json.get("description"));
				String gid = users.createGroup(created);
				created.put("gid", gid);
				if (json.get("members") != null) {
					for (Object member : (JSONArray) json.get("members")) users.addGroupMemberByName(id, (String) member);
				}
			}
			Reply r = new Reply(201, created);
			r.headers.put("Location", "/admin/" + kind + "/" + id);
			return r;
		} else if (p.length < 2 || !(kind.equals("users") ? users.doesUserExistByName(p[1]) : users.checkGroupNameExists(p[1]))) {
			return new Reply(404, message("Not found: /admin/" + String.join("/", p)));
		} else if (p.length == 2 && "DELETE".equals(method)) {
			if (kind.equals("users")) users.removeUser(users.getUniqueID(p[1]));
			else users.deleteGroup(users.getGroupID(p[1]));
			return new Reply(200, message("deleted"));
		} else if (p.length == 4 && kind.equals("groups") && p[2].equals("members")) {
			if (!users.doesUserExistByName(p[3])) return new Reply(404, message("No user " + p[3]));
			String uuid = users.getUniqueID(p[3]);
			boolean member = users.doesUserContainGroupByName(uuid, p[1]);
			if ("POST".equals(method)) {
				if (!member) users.addGroupMemberByName(p[1], p[3]);
			} else if ("DELETE".equals(method) && member) {
				users.deleteGroupMember(p[1], uuid);
			} else if (!member) {
				return new Reply(404, message(p[3] + " is not in " + p[1]));
			}
			return new Reply(200, message("ok"));
		}
		return new Reply(405, message("Not answered by this stand-in: " + method + " /admin/" + String.join("/", p)));
	}

	/** The query's parameters, decoded; a name without "=" has the value "". */
	static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String p : query == null ? new String[0] : query.split("&")) {
			String[] kv = p.split("=", 2);
			if (!p.isEmpty()) params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private JSONObject deployment(String id) {
		String base = "user/deployments/" + id + "/";
		if (!store.exists(base + "deployment.json")) return null;
		JSONObject d = new JSONObject();
		d.put("id", id);
		d.put("deployment", storehouse + base + "deployment.json");
		d.put("topology", storehouse + base + "topology.json");
		d.put("appmodel", storehouse + base + "appmodel.json");
		return d;
	}
}
