/*
 * Stand-in for the kernel services' REST front (plain), answering on this machine's loopback the
 * reads the web console makes, from the documents the storehouse stand-in keeps in the same data
 * directory; links point at the storehouse on <storehouse URL> (default http://127.0.0.1:9444).
 *   GET /services/deployments/       [{"id", ...links}] of user/deployments/<id>/deployment.json
 *   GET /services/deployments/<id>   {"id", "deployment", "topology", "appmodel"}: the storehouse
 *                                    URLs of that deployment's documents; 404 when it has none
 *   GET /services/plugins/           [{"name", "artifacts"}] of the collections admin/plugins/<id>/<version>/
 *                                    (name "<id>/<version>"), each with an "ETag" (of its files);
 *                                    the list's ETag header, 304 when If-None-Match names it
 *   GET /services/patterntypes/<pt>/<version>/plugins   the document admin/patterntypes/<pt>/<version>/plugins.json
 *                                    ({"<plugin id>": "<plugin version>"}); 404 without it
 *   POST /services/applications/     {"app_name", "app_type", ...}: a new application, its model
 *                                    user/applications/<id>/appmodel.json ({}) with those values as
 *                                    metadata; 201 {"app_id", "app_storehouse_base_url"}
 *   GET /services/applications/      {"applications": [{"app_id", ...metadata}]}
 *   GET /services/applications/<id>  {"app_id", "app_storehouse_base_url", ...metadata}; 404
 *   POST /services/applications/<id>/deployments   {"model", ...options}: stores the deployment
 *                                    user/deployments/<d>/deployment.json (the options without the
 *                                    model, "id", "app_id", "status": "LAUNCHING") and appmodel.json
 *                                    (the model); 202 {"deployment_url"}
 *   POST /admin/users/ {"userid", "password"}: 201, 409 when known; DELETE /admin/users/<id>: 200, 404
 *   POST /admin/groups/ {"name", "description", "members"}: 201 + Location, 409 when known;
 *   DELETE /admin/groups/<g>; POST, HEAD, DELETE /admin/groups/<g>/members/<user>: 200, 404
 *   (users and groups are the documents admin/users/<id>.json and admin/groups/<g>.json)
 * Start: java -cp ... com.ibm.maestro.standin.kernel.KernelServicesServer <data dir> <port> [<storehouse URL>]
 */
package com.ibm.maestro.standin.kernel;

import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.message;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.readAll;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.send;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class KernelServicesServer {

	private final StorageServer store;
	private final String storehouse;
	private HttpServer server;

	public KernelServicesServer(StorageServer store, String storehouseURL) {
		this.store = store;
		this.storehouse = storehouseURL.replaceAll("/+$", "") + "/storehouse/";
	}

	/** Starts listening on 127.0.0.1:port (0 picks a free port); returns the port. */
	public int start(int port) throws IOException {
		server = StorehouseHttpServer.listen(port, this::serve);
		return server.getAddress().getPort();
	}

	/** Answers the kernel services' paths on that server. */
	public void serve(HttpServer on) {
		on.createContext("/services/", this::handle);
		on.createContext("/admin/", this::admin);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring("/services/".length());
			String method = x.getRequestMethod();
			if (path.startsWith("applications")) {
				applications(x, method, path.replaceAll("^applications/?", ""));
			} else if (!"GET".equals(method)) {
				send(x, 405, message("Only GET is answered"));
			} else if (path.matches("patterntypes/[^/]+/[^/]+/plugins")) {
				String doc = "admin/" + path + ".json";
				if (store.exists(doc)) send(x, 200, JSONObject.parse(new String(store.read(doc), "UTF-8")));
				else send(x, 404, message("No pattern type " + path));
			} else if (path.equals("deployments/") || path.equals("deployments")) {
				JSONArray list = new JSONArray();
				if (store.exists("user/deployments/")) {
					for (String name : store.list("user/deployments/", false, null, false, 0)) {
						JSONObject d = deployment(name.replaceAll("/$", ""));
						if (d != null) list.add(d);
					}
				}
				send(x, 200, list);
			} else if (path.startsWith("deployments/") && path.indexOf('/', "deployments/".length()) < 0) {
				JSONObject d = deployment(path.substring("deployments/".length()));
				if (d == null) send(x, 404, message("No deployment " + path));
				else send(x, 200, d);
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
				x.getResponseHeaders().set("ETag", etag);
				if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
					x.sendResponseHeaders(304, -1);
					return;
				}
				send(x, 200, list);
			} else {
				send(x, 404, message("Not answered by this stand-in: " + path));
			}
		} finally {
			x.close();
		}
	}

	private void applications(HttpExchange x, String method, String rest) throws IOException {
		String[] parts = rest.split("/");
		if (rest.isEmpty() && "POST".equals(method)) {
			JSONObject body = JSONObject.parse(new String(readAll(x.getRequestBody()), "UTF-8"));
			String id = "a-" + UUID.randomUUID();
			String doc = "user/applications/" + id + "/appmodel.json";
			store.put(doc, "{}".getBytes("UTF-8"), "application/json", null, null);
			JSONObject meta = new JSONObject();
			for (Object k : body.keySet()) {
				if (body.get(k) != null) meta.put(k, body.get(k));
			}
			store.putMetadata(doc, meta, false);
			send(x, 201, application(id));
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
			send(x, 200, r);
		} else if (application(parts[0]) == null) {
			send(x, 404, message("No application " + parts[0]));
		} else if (parts.length == 1 && "GET".equals(method)) {
			send(x, 200, application(parts[0]));
		} else if (parts.length == 2 && parts[1].equals("deployments") && "POST".equals(method)) {
			JSONObject options = JSONObject.parse(new String(readAll(x.getRequestBody()), "UTF-8"));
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
			send(x, 202, r);
		} else {
			send(x, 405, message("Not answered by this stand-in: " + method + " applications/" + rest));
		}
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

	private void admin(HttpExchange x) throws IOException {
		try {
			String[] p = x.getRequestURI().getPath().substring("/admin/".length()).split("/");
			String method = x.getRequestMethod();
			String kind = p[0];
			if (!kind.equals("users") && !kind.equals("groups")) {
				send(x, 404, message("Not answered by this stand-in: " + x.getRequestURI()));
			} else if (p.length == 1 && "POST".equals(method)) {
				JSONObject body = JSONObject.parse(new String(readAll(x.getRequestBody()), "UTF-8"));
				String id = (String) body.get(kind.equals("users") ? "userid" : "name");
				String doc = "admin/" + kind + "/" + id + ".json";
				if (store.exists(doc)) {
					send(x, 409, message(id + " exists"));
				} else {
					if (kind.equals("users")) body.remove("password");
					else if (body.get("members") == null) body.put("members", new JSONArray());
					store.put(doc, body.serialize().getBytes("UTF-8"), "application/json", null, null);
					x.getResponseHeaders().set("Location", "/admin/" + kind + "/" + id);
					send(x, 201, body);
				}
			} else if (p.length < 2 || !store.exists("admin/" + kind + "/" + p[1] + ".json")) {
				send(x, 404, message("Not found: " + x.getRequestURI()));
			} else if (p.length == 2 && "DELETE".equals(method)) {
				store.delete("admin/" + kind + "/" + p[1] + ".json");
				send(x, 200, message("deleted"));
			} else if (p.length == 4 && kind.equals("groups") && p[2].equals("members")) {
				String doc = "admin/groups/" + p[1] + ".json";
				JSONObject group = JSONObject.parse(new String(store.read(doc), "UTF-8"));
				JSONArray members = (JSONArray) group.get("members");
				boolean member = members.contains(p[3]);
				if ("POST".equals(method)) {
					if (!member) members.add(p[3]);
				} else if ("DELETE".equals(method) && member) {
					members.remove(p[3]);
				} else if (!member) {
					send(x, 404, message(p[3] + " is not in " + p[1]));
					return;
				}
				store.put(doc, group.serialize().getBytes("UTF-8"), "application/json", null, null);
				if ("HEAD".equals(method)) x.sendResponseHeaders(200, -1);
				else send(x, 200, message("ok"));
			} else {
				send(x, 405, message("Not answered by this stand-in: " + method + " " + x.getRequestURI()));
			}
		} finally {
			x.close();
		}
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

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: KernelServicesServer <data dir> <port> [<storehouse URL>]");
			System.exit(1);
		}
		StorageServer store = new StorageServer(new File(args[0]));
		KernelServicesServer ks = new KernelServicesServer(store, args.length > 2 ? args[2] : "http://127.0.0.1:9444");
		System.out.println("kernel services on http://127.0.0.1:" + ks.start(Integer.parseInt(args[1])) + "/services/");
	}
}
