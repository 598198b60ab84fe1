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
 *   GET /services/patterntypes/<pt>/<version>/plugins[?status=]   the document admin/patterntypes/<pt>/<version>/plugins.json
 *                                    ({"<plugin id>": "<plugin version>"}), those whose plug-in collection's
 *                                    metadata "status" (none: "avail") is asked; 404 without it
 *   GET /services/patterntypes/<pt>/<version>   the pattern type: its document patterntype.json
 *                                    there (name, categories, ...; optional) with "shortname",
 *                                    "version", "url" (its storehouse collection) and "plugins"
 *                                    (plugins.json), "status" (none: "avail"); 404 without
 *                                    plugins.json; DELETE removes the collection; POST
 *                                    .../<version>/ (license status) merges the options into
 *                                    patterntype.json, 200 and the pattern type
 *   GET /services/patterntypes/[<pt>][?status=]   [those pattern types] of every (that) short name
 *   GET /services/patterntypes/<pt>/<version>/applications|deployments|components[?appType=]
 *                                    ["/services/<kind>/<id>"] of the applications (metadata
 *                                    patterntype, version, app_type), deployments of those, components
 *   DELETE /services/plugins/<id>/<version>, PUT .../metadata (appmodel/metadata.json), PUT
 *                                    .../artifacts/<path>, GET .../config (its config_overrides.json, else
 *                                    config.json; 404 without either), PUT .../config_overrides
 *                                    (config_overrides.json, its fields also its metadata, which the list
 *                                    reads): on the collection admin/plugins/<id>/<version>/ the list
 *                                    reads; 404 without it
 *   /services/components/..., appbindings/, ifixes/, trace, sharedservices, plugins/<id>/<version>/
 *   config?meta, POST plugins/ and patterntypes/,
 *   /admin/registries[/<type>/name/<n>], /admin/audit: documents() keeps them in the storehouse
 *                                    under the route's own path, <route>/appmodel.json (see there)
 *   GET /internal/serverlogs/[<file>] the server's own log files (names, or one as text) in the
 *                                    directory "logs" configures, where activate has the server's
 *                                    log records written to kernelservices.log; 404 without it
 *   POST /services/applications/     {"app_name", "app_type", ...}: a new application, its model
 *                                    user/applications/<id>/appmodel.json ({}) with those values as
 *                                    metadata; 201 {"app_id", "app_storehouse_base_url"}
 *                                    ("app_id": a clone, whose model is the source's copied; 404);
 *                                    each application, deployment and component created gets its ACL
 *                                    (acl(): collection.json, the creator at F; an application's
 *                                    appmodel.json metadata carries the same "AccessRights")
 *   GET /services/applications/[?type=]   {"applications": [{"app_id", ...metadata}]} (of that app_type)
 *   GET /services/applications/<id>  {"app_id", "app_storehouse_base_url", ...metadata}; 404;
 *                                    DELETE removes it, 200 {"success": "true"}
 *   POST /services/applications/<id>/deployments   {"model", ...options}: stores the deployment
 *                                    user/deployments/<d>/deployment.json (the options without the
 *                                    model, "id", "app_id", "status": "LAUNCHING") and appmodel.json
 *                                    (the model); 202 {"deployment_url"}
 *   /admin/users, /admin/groups, /admin/profiles: each handed to the UserService; a user is named
 *   by user name or uuid, a group by name or gid (also as name/<n>); 404 for an unknown one:
 *   POST /admin/users/ {"userid", "password"}: createUser; 201, 409 when known;
 *   GET /admin/users[;limit=0][;sortBy=]: getUsers; GET, PUT, DELETE /admin/users/<u>: getUserInfo,
 *   updateUser, removeUser; POST /admin/users/<u>/token {"password"}[?validate=true]: authenticate
 *   (403 refused); GET /admin/users/name/<u>/token: createUserRSAToken ({"token"});
 *   POST /admin/users/<u>/password/ [{"password"}]: changePassword, else resetPassword;
 *   GET /admin/users/registrytype: getUserRegistryType (text); HEAD /admin/users/userregistry/<id>:
 *   isUserIDExistInRegistry; GET /admin/users/<u>/groups/: listGroupsForUser ({"groups"});
 *   GET, PUT, DELETE /admin/users/<u>/roles[;complete=true] and /admin/groups/<g>/roles
 *   ({"roles"} / ?roles=a,b): the role methods; GET /admin/users/roles/<role>: {"users": {name: uuid}}
 *   POST /admin/groups/ {"name", "description", "members"}: createGroup and addGroupMemberByName;
 *   201 + Location, 409 when known; GET /admin/groups/: {"groups": listGroups}; GET, PUT, DELETE
 *   /admin/groups/<g>: getGroupInfo, updateGroup, deleteGroup; GET /admin/groups/<g>/members/:
 *   {"members": {name: uuid}}; POST, HEAD, DELETE /admin/groups/<g>/members/<u>: addGroupMember,
 *   doesUserContainGroupByName, deleteGroupMember; 200, 404
 *   /admin/profiles/[<u>] (without <u>, the caller's): GET readProfile, HEAD, PUT {"user": {"ID"}}
 *   writeProfile, POST createUser and writeProfile (201 {"path"}), DELETE [?removeuser=true]
 *   removeProfile (and removeUser)
 *   POST /services/deployments/<id>/command {"operation": "start"|"stop"}: handed on to the bound
 *                                    deployer example (011's StartInstances, StopInstances); 200 when
 *                                    done, 409 stop of a TERMINATED one, 400 other operations (also
 *                                    /update: no upgrade here), 503 without the deployer
 *   POST /services/deployments/<id>/stopVM|startVM/<instance>   one instance destroyed by the
 *                                    deployer (StopInstances.destroyNodes), or replaced (MonitorInstances);
 *                                    404 for an instance the deployment does not hold
 *   GET /services/deployments/generateSSHKeys  {"publicKey" (OpenSSH), "privateKey" (PEM)}: a key
 *                                    pair the bound TrustService makes (getAgentCertificateAndSignature)
 *   GET /services/deployments/<id>/updatable   200 unless its deployment.json is TERMINATED ("actual"), 409
 *   GET /services/deployments/<id>?type=data   its deployment.json with "id"
 *   DELETE /services/deployments/<id>          its collection once TERMINATED; 409 before
 *   GET /services/sharedservices/registry?cloudgroup=&servicename=&serviceversion=   the registry
 *                                    document 011's RegistryServiceImpl keeps (admin/registry/<cloud
 *                                    group>/<name>/<version>/registry.json); 404 without it
 *   GET /services/sharedservices/<id>  the shared services the deployment refers to (its
 *                                    registryReference.json, which RegistryServiceImpl keeps):
 *                                    [{"servicename", "serviceversion", "cloud_group", "deployment_id"}]
 *   each deployment route answers 404 for a deployment without deployment.json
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
import com.ibm.maestro.standin.deployer.DeployerExample;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.purescale.security.TrustService;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.security.auth.Subject;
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
	private volatile DeployerExample deployer;
	private volatile TrustService trust;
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

	protected void setDeployer(DeployerExample deployer) {
		this.deployer = deployer;
	}

	protected void unsetDeployer(DeployerExample deployer) {
		this.deployer = null;
	}

	protected void setTrustService(TrustService trust) {
		this.trust = trust;
	}

	protected void unsetTrustService(TrustService trust) {
		this.trust = null;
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
			if (r.entity != null && !"HEAD".equals(req.getMethod())) b.entity(r.entity).type(r.entity instanceof String ? "text/plain" : "application/json");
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
			else if (r.entity instanceof JSONArtifact) send(x, r.status, (JSONArtifact) r.entity);
			else {
				byte[] text = ((String) r.entity).getBytes(StandardCharsets.UTF_8);
				x.sendResponseHeaders(r.status, text.length);
				x.getResponseBody().write(text);
			}
		} finally {
			x.close();
		}
	}

	/** One answer: its status, headers and JSON entity, or a String as text (none with 304 and HEAD). */
	static class Reply {
		final int status;
		final Object entity;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, Object entity) {
			this.status = status;
			this.entity = entity;
		}
	}

	/** The answer to a request for the path (starting with /services/ or /admin/) and its query (or null). */
	Reply answer(String method, String path, String query, byte[] body, String ifNoneMatch) {
		try {
			if (path.matches("/admin/(registries|audit)(/.*)?")) return documents(method, path.substring(1), query, body);
			if (path.startsWith("/admin/")) return admin(method, path.substring("/admin/".length()), query, body);
			return services(method, path.substring("/services/".length()), query, body, ifNoneMatch);
		} catch (UserServiceException e) {
			return new Reply(e.getStatus() > 0 ? e.getStatus() : 500, message(String.valueOf(e.getMessage())));
		} catch (Exception e) {
			return new Reply(500, message(String.valueOf(e)));
		}
	}

	private Reply services(String method, String path, String query, byte[] body, String ifNoneMatch) throws Exception {
		if (path.startsWith("applications")) {
			return applications(method, path.replaceAll("^applications/?", ""), query, body);
		} else if (path.matches("plugins/[^/]+/[^/]+/?") && "DELETE".equals(method) || path.matches("plugins/[^/]+/[^/]+/(metadata|artifacts/.+|config_overrides)") && "PUT".equals(method)
				|| path.matches("plugins/[^/]+/[^/]+/config") && "GET".equals(method) && !"meta".equals(query)) {
			return plugin(method, path.split("/", 4), body);
		} else if (path.matches("(components|appbindings|ifixes|trace)(/.*)?|sharedservices/?|plugins/.+") || path.matches("plugins/?") && "POST".equals(method)) {
			return documents(method, "services/" + path, query, body);
		} else if (path.startsWith("patterntypes")) {
			return patterntypes(method, path.replaceAll("^patterntypes/?", ""), query, body);
		} else if (path.matches("deployments/[^/]+/.+|deployments/generateSSHKeys") || path.matches("deployments/[^/]+") && ("DELETE".equals(method) || params(query).containsKey("type"))) {
			return deployment(method, path.substring("deployments/".length()).split("/"), body);
		} else if (path.matches("sharedservices/.+") && "GET".equals(method)) {
			return sharedServices(path.substring("sharedservices/".length()), params(query));
		} else if (!"GET".equals(method)) {
			return new Reply(405, message("Only GET is answered"));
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

	private Reply applications(String method, String rest, String query, byte[] body) throws IOException {
		String[] parts = rest.split("/");
		if (rest.isEmpty() && "POST".equals(method)) {
			JSONObject json = JSONObject.parse(new String(body, "UTF-8"));
			String id = "a-" + UUID.randomUUID();
			String doc = "user/applications/" + id + "/appmodel.json", source = (String) json.get("app_id");
			if (source != null && application(source) == null) return new Reply(404, message("No application " + source));
			store.put(doc, source == null ? "{}".getBytes("UTF-8") : store.read("user/applications/" + source + "/appmodel.json"), "application/json", null, null);
			JSONObject meta = new JSONObject();
			for (Object k : json.keySet()) {
				if (json.get(k) != null) meta.put(k, json.get(k));
			}
			meta.putAll(acl("user/applications/" + id + "/"));
			store.putMetadata(doc, meta, false);
			return new Reply(201, application(id));
		} else if (rest.isEmpty() && "GET".equals(method)) {
			JSONArray list = new JSONArray();
			if (store.exists("user/applications/")) {
				String type = params(query).get("type");
				for (String name : store.list("user/applications/", false, null, false, 0)) {
					JSONObject a = application(name.replaceAll("/$", ""));
					if (a != null && (type == null || type.equals(a.get("app_type")))) list.add(a);
				}
			}
			JSONObject r = new JSONObject();
			r.put("applications", list);
			return new Reply(200, r);
		} else if (application(parts[0]) == null) {
			return new Reply(404, message("No application " + parts[0]));
		} else if (parts.length == 1 && "GET".equals(method)) {
			return new Reply(200, application(parts[0]));
		} else if (parts.length == 1 && "DELETE".equals(method)) {
			store.delete("user/applications/" + parts[0] + "/");
			JSONObject r = new JSONObject();
			r.put("success", "true");
			return new Reply(200, r);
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
			acl(base);
			JSONObject r = new JSONObject();
			r.put("deployment_url", "/services/deployments/" + id);
			return new Reply(202, r);
		}
		return new Reply(405, message("Not answered by this stand-in: " + method + " applications/" + rest));
	}

	/**
	 * The pattern types: admin/patterntypes/<pt>/<version>/ holds plugins.json and patterntype.json
	 * (optional); an archive posted to the collection is kept as a document (documents()).
	 */
	private Reply patterntypes(String method, String rest, String query, byte[] body) throws IOException {
		String[] p = rest.split("/");
		Map<String, String> q = params(query);
		if (rest.isEmpty() && "POST".equals(method)) return documents(method, "services/patterntypes/", query, body);
		if (p.length == 1 && "GET".equals(method)) {
			// all of them, or the versions of one short name; filtered by status
			JSONArray list = new JSONArray();
			for (String pt : rest.isEmpty() ? folders("admin/patterntypes/") : Collections.singletonList(p[0] + "/")) {
				for (String v : folders("admin/patterntypes/" + pt)) {
					JSONObject t = patterntype(pt + v);
					if (t != null && (q.get("status") == null || q.get("status").equals(t.get("status")))) list.add(t);
				}
			}
			return new Reply(200, list);
		}
		String dir = p.length < 2 ? null : "admin/patterntypes/" + p[0] + "/" + p[1] + "/";
		JSONObject t = dir == null ? null : patterntype(p[0] + "/" + p[1] + "/");
		if (t == null) return new Reply(404, message("No pattern type " + rest));
		if (p.length == 2 && "GET".equals(method)) return new Reply(200, t);
		if (p.length == 2 && "DELETE".equals(method)) {
			store.delete(dir);
			return new Reply(200, message("deleted"));
		} else if (p.length == 2 && "POST".equals(method)) {
			// the license status (LicenseAgreement): the options kept in patterntype.json
			JSONObject doc = stored(dir + "patterntype.json");
			doc.putAll(JSONObject.parse(new String(body, "UTF-8")));
			store.put(dir + "patterntype.json", doc.serialize().getBytes("UTF-8"), "application/json", null, null);
			return new Reply(200, patterntype(p[0] + "/" + p[1] + "/"));
		} else if (p.length != 3 || !"GET".equals(method)) {
			return new Reply(405, message("Not answered by this stand-in: " + method + " patterntypes/" + rest));
		} else if (p[2].equals("plugins")) {
			// {"<plugin id>": "<version>"} of plugins.json, those whose status (the plug-in collection's metadata; none: "avail") is asked
			JSONObject plugins = new JSONObject();
			for (Object e : ((JSONObject) t.get("plugins")).entrySet()) {
				Map.Entry<?, ?> plugin = (Map.Entry<?, ?>) e;
				String c = "admin/plugins/" + plugin.getKey() + "/" + plugin.getValue() + "/";
				Object status = store.exists(c) ? store.getMetadata(c).get("status") : null;
				if (status == null) status = "avail";
				if (q.get("status") == null || q.get("status").equals(status)) plugins.put(plugin.getKey(), plugin.getValue());
			}
			return new Reply(200, plugins);
		} else if (!p[2].matches("applications|deployments|components")) {
			return new Reply(404, message("Not answered by this stand-in: patterntypes/" + rest));
		}
		// the applications, deployments (of those applications) and components of this pattern type
		JSONArray list = new JSONArray();
		String kind = p[2].equals("applications") ? "user/applications/" : p[2].equals("deployments") ? "user/deployments/" : "services/components/";
		for (String id : folders(kind)) {
			JSONObject m = kind.startsWith("services") ? store.getMetadata(kind + id + DOC) : null;
			if (kind.equals("user/deployments/") && store.exists(kind + id + "deployment.json")) {
				Object app = JSONObject.parse(new String(store.read(kind + id + "deployment.json"), "UTF-8")).get("app_id");
				m = app == null ? null : application(app.toString());
			} else if (kind.equals("user/applications/")) {
				m = application(id.replaceAll("/$", ""));
			}
			if (m != null && p[0].equals(m.get("patterntype")) && p[1].equals(m.get("version"))
					&& (q.get("appType") == null || q.get("appType").equals(m.get("app_type")))) {
				list.add("/" + kind.replaceAll("^user/", "services/") + id.replaceAll("/$", ""));
			}
		}
		return new Reply(200, list);
	}

	/** The folders in a storehouse collection (none when it does not exist). */
	private java.util.List<String> folders(String dir) throws IOException {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (String name : store.exists(dir) ? store.list(dir, false, null, false, 0) : names) {
			if (name.endsWith("/")) names.add(name);
		}
		return names;
	}

	/** The pattern type "<pt>/<version>/": patterntype.json with "shortname", "version", "url" and "plugins"; null without plugins.json. */
	private JSONObject patterntype(String path) throws IOException {
		String dir = "admin/patterntypes/" + path;
		if (!store.exists(dir + "plugins.json")) return null;
		JSONObject r = stored(dir + "patterntype.json");
		String[] p = path.split("/");
		r.put("shortname", p[0]);
		r.put("version", p[1]);
		r.put("url", storehouse + dir);
		if (r.get("status") == null) r.put("status", "avail");
		r.put("plugins", JSONObject.parse(new String(store.read(dir + "plugins.json"), "UTF-8")));
		return r;
	}

	/** The JSON object stored as the document, {} when there is none. */
	private JSONObject stored(String doc) throws IOException {
		return store.exists(doc) ? JSONObject.parse(new String(store.read(doc), "UTF-8")) : new JSONObject();
	}

	/** A plug-in's DELETE, PUT metadata, PUT artifacts/<path>, GET config and PUT config_overrides (p: "plugins", id, version[, what]) on its collection admin/plugins/<id>/<version>/. */
	private Reply plugin(String method, String[] p, byte[] body) throws IOException {
		String dir = "admin/plugins/" + p[1] + "/" + p[2] + "/", overrides = dir + "config_overrides.json";
		if (!store.exists(dir)) return new Reply(404, message("No plug-in " + p[1] + "/" + p[2]));
		if ("DELETE".equals(method)) {
			store.delete(dir);
			return new Reply(200, message("deleted"));
		} else if ("GET".equals(method)) {
			String doc = store.exists(overrides) ? overrides : dir + "config.json";
			return store.exists(doc) ? new Reply(200, stored(doc)) : new Reply(404, message("No config of plug-in " + p[1] + "/" + p[2]));
		} else if (p[3].equals("config_overrides")) {
			// the plug-in list reads the config from config_overrides.json's metadata (PluginManager.getPluginMetadata)
			JSONObject fields = JSONObject.parse(new String(body, "UTF-8"));
			store.put(overrides, body, "application/json", null, null);
			store.putMetadata(overrides, fields, true);
			return new Reply(200, message("stored"));
		}
		boolean metadata = p[3].equals("metadata");
		store.put(dir + (metadata ? "appmodel/metadata.json" : p[3].substring("artifacts/".length())), body, metadata ? "application/json" : "application/octet-stream", null, null);
		return new Reply(200, message("stored"));
	}

	/** The document of a route: <route>/appmodel.json in the storehouse (the name ComponentManager reads a component from). */
	private static final String DOC = "appmodel.json";

	/**
	 * The routes whose answer is what was stored there, each a document <route>/appmodel.json whose
	 * metadata holds its (JSON object's) fields: POST to a collection (<c>/) keeps a new one,
	 * <c><x>-<uuid>/, 201 {"<kind>_id", "<kind>_url"} (kind: the collection's name without "s"),
	 * which its reads carry; PUT and other POSTs store it, 200 and the document; GET reads it
	 * (route?meta: the document route/meta) or lists a collection's (<c>/ or a plural) documents whose
	 * fields match the query ({"components": [their URLs]} for components); DELETE removes it; 404 when there is none.
	 */
	private Reply documents(String method, String route, String query, byte[] body) throws IOException {
		if ("meta".equals(query)) return documents(method, route + "/meta", null, body);
		String dir = route.replaceAll("/+$", "") + "/", doc = dir + DOC;
		String kind = dir.replaceAll(".*/([^/]+?)s?/$", "$1");
		JSONArtifact json;
		try {
			json = body == null ? null : com.ibm.json.java.JSON.parse(new String(body, "UTF-8"));
		} catch (IOException e) {
			json = null; // an archive or a file
		}
		if ("POST".equals(method) && route.equals("services/appbindings/")) {
			// a scan (AppBindingManager): the bindings kept for the node's type
			return documents("GET", route, "type=" + URLEncoder.encode(String.valueOf(((JSONObject) json).get("type")), "UTF-8"), null);
		} else if ("POST".equals(method) && route.endsWith("/")) {
			String id = kind.charAt(0) + "-" + UUID.randomUUID();
			JSONObject created = new JSONObject();
			created.put(kind + "_id", id);
			created.put(kind + "_url", storehouse + dir + id + "/");
			keep(dir + id + "/" + DOC, body, json, created);
			if (kind.equals("component")) acl(dir + id + "/");
			return new Reply(201, created);
		} else if ("POST".equals(method) || "PUT".equals(method)) {
			keep(doc, body, json, null);
			return new Reply(200, read(doc));
		} else if ("DELETE".equals(method)) {
			return store.delete(dir) ? new Reply(200, message("deleted")) : new Reply(404, message("Not found: " + route));
		} else if (store.exists(doc)) {
			return new Reply(200, read(doc));
		} else if (!store.exists(dir) && !route.matches(".*(/|s)")) {
			return new Reply(404, message("Not found: " + route));
		}
		JSONArray list = new JSONArray(), urls = new JSONArray();
		for (String name : folders(dir)) {
			JSONArtifact item = store.exists(dir + name + DOC) ? read(dir + name + DOC) : null;
			boolean match = item instanceof JSONObject;
			for (Map.Entry<String, String> e : params(query).entrySet()) {
				match = match && e.getValue().equals(String.valueOf(((JSONObject) item).get(e.getKey())));
			}
			if (match) {
				list.add(item);
				urls.add(storehouse + dir + name);
			}
		}
		if (!kind.equals("component")) return new Reply(200, list);
		JSONObject components = new JSONObject();
		components.put("components", urls);
		return new Reply(200, components);
	}

	/** Stores a route's document, its fields (and those given) merged into its metadata. */
	private void keep(String doc, byte[] body, JSONArtifact json, JSONObject fields) throws IOException {
		store.put(doc, body, json == null ? "application/octet-stream" : "application/json", null, null);
		JSONObject meta = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
		if (fields != null) meta.putAll(fields);
		store.putMetadata(doc, meta, false);
	}

	/** A route's document, with its metadata's fields when it is a JSON object; null when it is a file. */
	private JSONArtifact read(String doc) throws IOException {
		JSONArtifact json;
		try {
			json = com.ibm.json.java.JSON.parse(new String(store.read(doc), "UTF-8"));
		} catch (IOException e) {
			return null;
		}
		if (json instanceof JSONObject) {
			JSONObject meta = store.getMetadata(doc);
			meta.remove(StorageServer.CONTENT_TYPE);
			((JSONObject) json).putAll(meta);
		}
		return json;
	}

	/**
	 * A new collection's ACL: its collection.json, whose metadata (as the storehouse's ?meta routes
	 * read and merge it) gives the creator (the caller's user id; none without request security) F;
	 * returns that metadata, {"AccessRights": {...}}.
	 */
	private JSONObject acl(String dir) throws IOException {
		store.put(dir + "collection.json", "{}".getBytes("UTF-8"), "application/json", null, null);
		JSONObject meta = new JSONObject(), rights = new JSONObject();
		Subject caller = SecurityContextHelper.getCurrentSubject();
		if (caller != null) rights.put(caller.getPrincipals().iterator().next().getName(), "F");
		meta.put(StorageServer.ACCESS_RIGHTS, rights);
		store.putMetadata(dir + "collection.json", meta, false);
		return meta;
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

	/**
	 * The user, group, role and profile routes, each handed to the UserService: a user is named by
	 * user name or uuid, a group by name or gid ("name/<n>" as "<n>"); the matrix parameters of
	 * the path's segments (";limit=0", ";sortBy=", ";complete=true") are read apart.
	 */
	private Reply admin(String method, String path, String query, byte[] body) throws Exception {
		Map<String, String> matrix = new LinkedHashMap<String, String>();
		for (String m : path.split("/|;")) {
			if (m.contains("=")) matrix.put(m.substring(0, m.indexOf('=')), m.substring(m.indexOf('=') + 1));
		}
		String[] p = path.replaceAll(";[^/]*", "").replaceFirst("^(users|groups)/name/", "$1/").split("/");
		for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
		String kind = p[0], what = p.length > 2 ? p[2] : "";
		JSONObject json = body == null || body.length == 0 ? new JSONObject() : JSONObject.parse(new String(body, "UTF-8"));
		JSONObject out = new JSONObject();
		if (kind.equals("profiles")) {
			return profiles(method, p, params(query), json);
		} else if (!kind.equals("users") && !kind.equals("groups")) {
			return new Reply(404, message("Not answered by this stand-in: /admin/" + kind));
		} else if (p.length == 1 && "POST".equals(method)) {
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
		} else if (p.length == 1 && "GET".equals(method)) {
			if (kind.equals("users")) return new Reply(200, users.getUsers(true, null, -1, matrix.get("sortBy")));
			out.put("groups", new JSONObject(users.listGroups(null, -1)));
			return new Reply(200, out);
		} else if (kind.equals("users") && p.length == 2 && p[1].equals("registrytype")) {
			return new Reply(200, users.getUserRegistryType());
		} else if (kind.equals("users") && p.length == 3 && p[1].equals("userregistry")) {
			return new Reply(users.isUserIDExistInRegistry(p[2]) ? 200 : 404, null);
		} else if (kind.equals("users") && p.length == 3 && p[1].equals("roles")) {
			out.put("users", byName(users.getRoleUserMembers(p[2], null, null)));
			return new Reply(200, out);
		}
		// the user's uuid, the group's name
		String id = p.length < 2 ? null : kind.equals("users") ? uuid(p[1]) : group(p[1]);
		String gid = id == null || kind.equals("users") ? null : users.getGroupID(id);
		if (id == null) {
			return new Reply(404, message("Not found: /admin/" + path));
		} else if (p.length == 2 && "DELETE".equals(method)) {
			if (kind.equals("users")) users.removeUser(id);
			else users.deleteGroup(gid);
			return new Reply(200, message("deleted"));
		} else if (p.length == 4 && kind.equals("groups") && p[2].equals("members")) {
			String uuid = uuid(p[3]);
			if (uuid == null) return new Reply(404, message("No user " + p[3]));
			boolean member = users.doesUserContainGroupByName(uuid, id);
			if ("POST".equals(method)) {
				if (!member) users.addGroupMember(id, uuid);
			} else if ("DELETE".equals(method) && member) {
				users.deleteGroupMember(id, uuid);
			} else if (!member) {
				return new Reply(404, message(p[3] + " is not in " + id));
			}
			return new Reply(200, message("ok"));
		} else if (what.equals("roles")) {
			boolean user = kind.equals("users");
			@SuppressWarnings("unchecked")
			Set<String> change = new HashSet<String>(json.containsKey("roles") ? (JSONArray) json.get("roles")
					: Arrays.asList(String.valueOf(params(query).get("roles")).split(",")));
			Set<String> roles = "PUT".equals(method) ? (user ? users.addUserRoles(id, change) : users.addGroupRoles(gid, change))
					: "DELETE".equals(method) ? (user ? users.removeUserRoles(id, change) : users.removeGroupRoles(gid, change))
					: user ? ("true".equals(matrix.get("complete")) ? users.getUserRolesComplete(id) : users.getUserRoles(id)) : users.getGroupRoles(gid);
			JSONArray list = new JSONArray();
			list.addAll(roles);
			out.put("roles", list);
		} else if (kind.equals("users") && p.length == 2) {
			if ("PUT".equals(method)) out = users.updateUser(id, json);
			else out = users.getUserInfo(id);
		} else if (kind.equals("users") && what.equals("token") && "POST".equals(method)) {
			try {
				out = users.authenticate(users.getUserID(id), (String) json.get("password"));
			} catch (Exception e) {
				return new Reply(403, message(String.valueOf(e.getMessage())));
			}
			if ("true".equals(params(query).get("validate"))) out.put("validated", "true");
		} else if (kind.equals("users") && what.equals("token")) {
			out.put("token", users.createUserRSAToken(id));
		} else if (kind.equals("users") && what.equals("password") && "POST".equals(method)) {
			if (json.get("password") == null) out.put("password", users.resetPassword(id));
			else out.put("result", users.changePassword(id, (String) json.get("password")));
		} else if (kind.equals("users") && what.equals("groups")) {
			out.put("groups", new JSONObject(users.listGroupsForUser(id)));
		} else if (kind.equals("groups") && p.length == 2) {
			if ("PUT".equals(method)) out.put("result", users.updateGroup(gid, json));
			else out = users.getGroupInfo(gid);
		} else if (kind.equals("groups") && what.equals("members")) {
			out.put("members", byName(users.listGroupMembers(gid, null, -1)));
		} else {
			return new Reply(405, message("Not answered by this stand-in: " + method + " /admin/" + path));
		}
		return out == null ? new Reply(404, message("Not found: /admin/" + path)) : new Reply(200, out);
	}

	/** /admin/profiles/[<user>] (without one, the caller's; POST and PUT name it in "user"."ID"): the UserService's profiles. */
	private Reply profiles(String method, String[] p, Map<String, String> query, JSONObject json) throws Exception {
		JSONObject user = (JSONObject) json.get("user");
		String name = user == null ? null : (String) user.get("ID");
		String password = user == null ? null : (String) user.remove("password");
		if ("POST".equals(method)) {
			if (users.doesUserExistByName(name)) return new Reply(409, message(name + " exists"));
			String uuid = (String) users.createUser(name, password, null).get("uuid");
			users.writeProfile(uuid, json, null);
			JSONObject r = new JSONObject();
			r.put("path", "/admin/profiles/" + uuid);
			return new Reply(201, r);
		}
		Subject caller = SecurityContextHelper.getCurrentSubject();
		String uuid = p.length > 1 ? uuid(p[1]) : name != null ? uuid(name)
				: caller == null ? null : caller.getPrivateCredentials(MaestroCredential.class).iterator().next().getAccessId();
		if (uuid == null) return new Reply(404, message("No user " + (p.length > 1 ? p[1] : name)));
		if ("PUT".equals(method)) return new Reply(200, users.writeProfile(uuid, json, null));
		JSONObject r = "DELETE".equals(method) ? users.removeProfile(uuid) : users.readProfile(uuid);
		if ("DELETE".equals(method) && "true".equals(query.get("removeuser"))) users.removeUser(uuid);
		return new Reply(200, r == null ? new JSONObject() : r);
	}

	/** The uuid of the user named by user name or uuid, or null when there is none. */
	private String uuid(String user) throws UserServiceException {
		return users.doesUserExistByName(user) ? users.getUniqueID(user) : users.doesUserExist(user) ? user : null;
	}

	/** The name of the group named by name or gid, or null when there is none. */
	private String group(String group) {
		try {
			return users.checkGroupNameExists(group) ? group : users.getGroupName(group);
		} catch (UserServiceException e) {
			return null;
		}
	}

	/** {name: id}, as the client library reads lists of users, of a map {id: name} the UserService answers. */
	private static JSONObject byName(Map<?, ?> byId) {
		JSONObject r = new JSONObject();
		for (Map.Entry<?, ?> e : byId.entrySet()) r.put(e.getValue(), e.getKey());
		return r;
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

	/** A deployment's routes: its document, removal, updatable flag and start/stop commands (handed on to the deployer). */
	private Reply deployment(String method, String[] p, byte[] body) throws Exception {
		if (p[0].equals("generateSSHKeys") && "GET".equals(method)) return sshKeys();
		String doc = "user/deployments/" + p[0] + "/deployment.json";
		if (!store.exists(doc)) return new Reply(404, message("No deployment " + p[0]));
		JSONObject d = JSONObject.parse(new String(store.read(doc), "UTF-8"));
		boolean stopped = "TERMINATED".equals(d.get("actual"));
		DeployerExample deployer = this.deployer;
		if (p.length == 1 && "GET".equals(method)) {
			d.put("id", p[0]);
			return new Reply(200, d);
		} else if (p.length == 1 && "DELETE".equals(method)) {
			if (!stopped) return new Reply(409, message(p[0] + " is not stopped"));
			store.delete("user/deployments/" + p[0] + "/");
			return new Reply(200, message("deleted"));
		} else if (p.length == 2 && p[1].equals("updatable") && "GET".equals(method)) {
			return new Reply(stopped ? 409 : 200, message(p[0] + " is " + d.get("actual")));
		} else if (p.length == 2 && p[1].matches("command|update") && "POST".equals(method)) {
			String operation = (String) JSONObject.parse(new String(body, "UTF-8")).get("operation");
			if (!"start".equals(operation) && !"stop".equals(operation)) return new Reply(400, message("Not answered: " + operation));
			if (deployer == null) return new Reply(503, message("No deployer"));
			if ("stop".equals(operation) && stopped) return new Reply(409, message(p[0] + " is TERMINATED"));
			d = ("start".equals(operation) ? deployer.start(p[0]) : deployer.stop(p[0])).getDeployment();
			return new Reply(200, message(operation + " of " + p[0] + ": " + d.get("actual")));
		} else if (p.length == 3 && p[1].matches("startVM|stopVM") && "POST".equals(method)) {
			if (!(d.get("instances") instanceof Map) || !((Map<?, ?>) d.get("instances")).containsKey(p[2])) return new Reply(404, message("No instance " + p[2]));
			if (deployer == null) return new Reply(503, message("No deployer"));
			if (p[1].equals("stopVM")) deployer.stopNode(p[0], p[2]);
			else deployer.monitor(p[0]);
			return new Reply(200, message(p[1] + " " + p[2] + " done"));
		}
		return new Reply(405, message("Not answered by this stand-in: " + method + " deployments/" + String.join("/", p)));
	}

	/** An SSH key pair made by the trust service as it makes an agent's key (its certificate left out): {"publicKey" (OpenSSH), "privateKey" (PEM)}. */
	private Reply sshKeys() throws Exception {
		TrustService trust = this.trust;
		if (trust == null) return new Reply(503, message("No trust service"));
		Response r = trust.getAgentCertificateAndSignature("ssh");
		JSONObject made = (JSONObject) r.getEntity();
		if (r.getStatus() != 200) return new Reply(r.getStatus(), made);
		RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode((String) made.get("agentCert")))).getPublicKey();
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blob);
		for (byte[] b : new byte[][] { "ssh-rsa".getBytes("UTF-8"), key.getPublicExponent().toByteArray(), key.getModulus().toByteArray() }) {
			out.writeInt(b.length);
			out.write(b);
		}
		JSONObject keys = new JSONObject();
		keys.put("publicKey", "ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray()));
		keys.put("privateKey", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' })
				.encodeToString(Base64.getDecoder().decode((String) made.get("privateKey"))) + "\n-----END PRIVATE KEY-----\n");
		return new Reply(200, keys);
	}

	/** The registry document of a shared service in a cloud group, or the services a deployment refers to. */
	private Reply sharedServices(String rest, Map<String, String> q) throws IOException {
		if (rest.equals("registry")) {
			String doc = "admin/registry/" + q.get("cloudgroup") + "/" + q.get("servicename") + "/" + q.get("serviceversion") + "/registry.json";
			if (!store.exists(doc)) return new Reply(404, message("No registry " + doc));
			return new Reply(200, JSONObject.parse(new String(store.read(doc), "UTF-8")));
		}
		if (deployment(rest) == null) return new Reply(404, message("No deployment " + rest));
		String refs = "user/deployments/" + rest + "/registryReference.json";
		JSONArray list = new JSONArray();
		for (Object o : store.exists(refs) ? JSONArray.parse(new String(store.read(refs), "UTF-8")) : new JSONArray()) {
			JSONObject ref = (JSONObject) o, s = new JSONObject();
			s.put("servicename", ref.get("sharedServiceName"));
			s.put("serviceversion", ref.get("sharedServiceVersion"));
			s.put("cloud_group", ref.get("cloudGroup"));
			String registry = "admin/registry/" + ref.get("cloudGroup") + "/" + ref.get("sharedServiceName") + "/" + ref.get("sharedServiceVersion") + "/registry.json";
			if (store.exists(registry)) s.put("deployment_id", JSONObject.parse(new String(store.read(registry), "UTF-8")).get("deployment-id"));
			list.add(s);
		}
		return new Reply(200, list);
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
