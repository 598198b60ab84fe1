/*
 * Stand-in for the kernel's deployment service (plain): it starts, stops and deletes no machine.
 * It holds, per deployment, the nodes of the deployment.json that the storehouse stand-in keeps
 * at <deployments collection><id>/deployment.json (default "user/deployments/", system property
 * deployment.collection), and answers the agent's calls from them. A node without a private-ip
 * is this machine (127.0.0.1); a launched node gets its own free loopback address 127.0.0.x.
 * Base URL (the "services"/"deployment" value in deployment.json):
 *   http://127.0.0.1:<port>/services/deployments/<id>
 *   POST ""                 {"vmName","launchedBy"}: adds a node of that vm-template -> 201 {"nodeName"}
 *   GET|POST describenodes  [ids] (none: all) -> [{"id","status","private-ip",...}]
 *   POST monitor            -> {"result": "true"} while a node is still coming up
 *   POST stop[/<id>], delete/<id>, terminate, command {"operation":"stop"}
 *   POST attachaddress {"id","nodeId"}, GET <address>/ipaddress, POST <address>/detachaddress
 *   POST unmountvolume, detachvolume
 * describenodes gives each node this machine's load, read from /proc (cpuPercentage, memoryPercentage,
 * memory, storagereserved). The shared service registry, http://127.0.0.1:<port>/services/registry/:
 *   GET <name>/<version>    -> the registry's parms as the caller's deployment (the one with a node at
 *                              the caller's address) gets them from 011's RegistryServiceImpl over the
 *                              storehouse at <storehouse url> (documents under admin/registry)
 * Start: java -cp ... com.ibm.maestro.kernel.deployment.DeploymentServiceServer <storehouse dir> <port> [<storehouse url>]
 */
package com.ibm.maestro.kernel.deployment;

import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.message;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.readAll;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.send;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.iaas.internal.RegistryServiceImpl;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.HttpClients;
import org.osgi.service.component.ComponentContext;

public class DeploymentServiceServer {

	private static final Logger logger = Logger.getLogger(DeploymentServiceServer.class.getName());
	public static final String CONTEXT = "/services/deployments/";
	public static final String REGISTRY = "/services/registry/";

	private final StorageServer store;
	private final String collection = System.getProperty("deployment.collection", "user/deployments/");
	/** deployment id -> node id -> node */
	private final Map<String, Map<String, JSONObject>> deployments = new HashMap<String, Map<String, JSONObject>>();
	/** address id -> node id */
	private final Map<String, String> attached = new HashMap<String, String>();
	private final Map<String, String> addressIPs = new HashMap<String, String>();
	private long nextVmId = 1;
	/** /proc/stat CPU total and idle ticks at the last describenodes */
	private long[] lastCpu = { 0, 0 };
	private HttpServer server;

	private final String storehouseUrl;

	public DeploymentServiceServer(StorageServer store) {
		this(store, null);
	}

	/** storehouseUrl: the storehouse over the same data, which the registry route reads through. */
	public DeploymentServiceServer(StorageServer store, String storehouseUrl) {
		this.store = store;
		this.storehouseUrl = storehouseUrl;
	}

	/** Starts listening on 127.0.0.1:port (0 picks a free port); returns the port. */
	public int start(int port) throws IOException {
		server = StorehouseHttpServer.listen(port, on -> {
			on.createContext(REGISTRY, this::answer);
			on.createContext(CONTEXT, this::answer);
		});
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			if (path.startsWith(REGISTRY)) {
				String[] name = path.substring(REGISTRY.length()).split("/");
				registry(x, name[0], name.length > 1 ? name[1] : null);
				return;
			}
			path = path.substring(CONTEXT.length());
			int slash = path.indexOf('/');
			String id = slash < 0 ? path : path.substring(0, slash);
			String rest = slash < 0 ? "" : path.substring(slash + 1);
			synchronized (this) {
				handle(x, id, rest.split("/"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, x.getRequestMethod() + " " + x.getRequestURI(), e);
			send(x, 500, message(String.valueOf(e)));
		} finally {
			x.close();
		}
	}

	private String docPath(String id) {
		return collection + id + "/deployment.json";
	}

	private void handle(HttpExchange x, String id, String[] cmd) throws IOException {
		JSONObject deployment = read(docPath(id));
		if (deployment == null) {
			send(x, 404, message("Deployment not found: " + id));
			return;
		}
		Map<String, JSONObject> nodes = nodes(id, deployment);
		byte[] body = readAll(x.getRequestBody());
		String op = cmd[0];
		if (op.length() == 0 && x.getRequestMethod().equals("POST")) {
			launch(x, id, JSONObject.parse(new String(body, "UTF-8")), nodes);
		} else if (op.equals("describenodes")) {
			JSONArray ids = body.length == 0 ? new JSONArray() : JSONArray.parse(new String(body, "UTF-8"));
			if (ids.isEmpty())
				ids.addAll(nodes.keySet());
			JSONArray answer = new JSONArray();
			JSONObject load = load();
			for (Object nodeId : ids) {
				JSONObject node = nodes.get(nodeId);
				if (node == null) {
					node = new JSONObject();
					node.put("id", nodeId);
					node.put("status", "UNKNOWN");
				} else {
					Object memory = node.get("memory");
					node.putAll(load);
					if (memory != null)
						node.put("memory", memory);
				}
				answer.add(node);
			}
			send(x, 200, answer);
		} else if (op.equals("monitor")) {
			boolean comingUp = false;
			for (JSONObject node : nodes.values())
				comingUp |= "LAUNCHING".equals(node.get("status")) || "STARTING".equals(node.get("status"));
			JSONObject r = new JSONObject();
			r.put("result", String.valueOf(comingUp));
			send(x, 200, r);
		} else if (op.equals("stop") || op.equals("delete")) {
			String nodeId = cmd.length > 1 ? cmd[1] : null;
			if (nodeId == null && body.length > 0)
				nodeId = (String) JSONObject.parse(new String(body, "UTF-8")).get("node");
			JSONObject node = nodeId == null ? null : nodes.get(nodeId);
			if (node == null) {
				send(x, 404, message("Node not found: " + nodeId));
			} else if (op.equals("stop")) {
				node.put("status", "STOPPED");
				send(x, 200, message("stopped " + nodeId));
			} else {
				nodes.remove(nodeId);
				removeInstance(id, nodeId);
				x.sendResponseHeaders(204, -1);
			}
		} else if (op.equals("terminate") || op.equals("command")) {
			String status = op.equals("terminate") ? "TERMINATED" : "STOPPED";
			for (JSONObject node : nodes.values())
				node.put("status", status);
			send(x, op.equals("terminate") ? 202 : 200, message(status));
		} else if (op.equals("attachaddress")) {
			JSONObject a = JSONObject.parse(new String(body, "UTF-8"));
			if (nodes.get(a.get("nodeId")) == null) {
				send(x, 404, message("Node not found: " + a.get("nodeId")));
			} else {
				attached.put((String) a.get("id"), (String) a.get("nodeId"));
				x.sendResponseHeaders(204, -1);
			}
		} else if (cmd.length > 1 && cmd[1].equals("ipaddress")) {
			if (attached.get(op) == null) {
				send(x, 404, message("Address not attached: " + op));
			} else {
				byte[] ip = addressIP(op, deployment, nodes).getBytes("UTF-8");
				x.getResponseHeaders().set("Content-Type", "text/plain");
				x.sendResponseHeaders(200, ip.length);
				x.getResponseBody().write(ip);
			}
		} else if (cmd.length > 1 && cmd[1].equals("detachaddress")) {
			attached.remove(op);
			x.sendResponseHeaders(204, -1);
		} else if (op.equals("unmountvolume") || op.equals("detachvolume")) {
			x.sendResponseHeaders(204, -1);
		} else {
			send(x, 404, message("Unknown request: " + String.join("/", cmd)));
		}
	}

	/** Answers the registry of a shared service through 011's RegistryServiceImpl, for the caller's deployment and its cloud group. */
	private void registry(HttpExchange x, String name, String version) throws Exception {
		String caller = x.getRemoteAddress().getAddress().getHostAddress();
		String deploymentId = null;
		for (String entry : store.list(collection, false, null, false, 0)) {
			String id = entry.substring(0, entry.length() - 1);
			JSONObject deployment = entry.endsWith("/") && deploymentId == null ? read(docPath(id)) : null;
			if (deployment != null && deployment.get("instances") instanceof Map)
				for (Object o : ((Map<?, ?>) deployment.get("instances")).values()) {
					Object ip = ((Map<?, ?>) o).get("private-ip");
					if (caller.equals(ip == null ? "127.0.0.1" : ip))
						deploymentId = id;
				}
		}
		JSONObject topology = deploymentId == null ? null : read(collection + deploymentId + "/topology.json");
		if (storehouseUrl == null || topology == null || !(topology.get("meta-data") instanceof Map)) {
			send(x, 404, message("No registry for " + caller + " (no storehouse, deployment or topology)"));
			return;
		}
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("storehouse.url", storehouseUrl);
		final ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (p, m, a) -> "getProperties".equals(m.getName()) ? props : null);
		RegistryServiceImpl registry = new RegistryServiceImpl() {
			{
				activate(context);
			}
		};
		RestClientx client = new RestClientx(new GettableHttpClientConfig(HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(100).build()));
		try {
			JSONArtifact parms = registry.getRegistry(client, name, (String) ((Map<?, ?>) topology.get("meta-data")).get("cloud_group"),
					version, deploymentId);
			if (parms == null)
				send(x, 404, message("No registry " + name + "/" + version + " for deployment " + deploymentId));
			else
				send(x, 200, parms);
		} finally {
			client.close();
		}
	}

	/** The nodes held for a deployment, taking in every instance of its deployment.json not held yet. */
	private Map<String, JSONObject> nodes(String id, JSONObject deployment) {
		Map<String, JSONObject> nodes = deployments.get(id);
		if (nodes == null) {
			nodes = new LinkedHashMap<String, JSONObject>();
			deployments.put(id, nodes);
		}
		Map<?, ?> instances = (Map<?, ?>) deployment.get("instances");
		if (instances != null) {
			for (Object o : instances.values()) {
				Map<?, ?> instance = (Map<?, ?>) o;
				String nodeId = (String) instance.get("id");
				if (!nodes.containsKey(nodeId)) {
					String ip = (String) instance.get("private-ip");
					nodes.put(nodeId, node(nodeId, ip == null ? "127.0.0.1" : ip, instance.get("memory")));
				}
			}
		}
		return nodes;
	}

	private JSONObject node(String nodeId, String ip, Object memory) {
		JSONObject node = new JSONObject();
		node.put("id", nodeId);
		node.put("status", "RUNNING");
		node.put("private-ip", ip);
		node.put("public-ip", ip);
		node.put("public-hostname", ip);
		node.put("start-time", System.currentTimeMillis());
		node.put("vmId", nextVmId++);
		node.put("hypervisorHostname", "localhost");
		node.put("hypervisorUUId", UUID.nameUUIDFromBytes("localhost".getBytes()).toString());
		node.put("uuid", UUID.randomUUID().toString());
		if (memory != null)
			node.put("memory", memory);
		return node;
	}

	/** Load figures of this machine, the only one the nodes run on, read from /proc as the ITM OS
	 * agent stand-in reads them: CPU busy since the last describenodes, memory in MB and in use,
	 * and the storage of the root file system in MB. */
	private JSONObject load() throws IOException {
		String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < f.length; i++)
			total += Long.parseLong(f[i]);
		long idle = Long.parseLong(f[4]) + Long.parseLong(f[5]);
		long dt = total - lastCpu[0], di = idle - lastCpu[1];
		lastCpu = new long[] { total, idle };
		Map<String, Long> kb = new HashMap<String, Long>();
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String[] m = line.split("[:\\s]+");
			kb.put(m[0], Long.parseLong(m[1]));
		}
		long memTotal = kb.get("MemTotal");
		JSONObject load = new JSONObject();
		load.put("memory", memTotal / 1024);
		load.put("memoryPercentage", 100.0 * (memTotal - kb.getOrDefault("MemAvailable", kb.get("MemFree"))) / memTotal);
		load.put("cpuPercentage", dt <= 0 ? 0.0 : 100.0 * (dt - di) / dt);
		load.put("storagereserved", new File("/").getTotalSpace() / (1024 * 1024));
		return load;
	}

	@SuppressWarnings("unchecked")
	private void launch(HttpExchange x, String id, JSONObject request, Map<String, JSONObject> nodes) throws IOException {
		String vmName = (String) request.get("vmName");
		JSONObject topology = read(collection + id + "/topology.json");
		boolean known = false;
		if (topology != null && topology.get("vm-templates") instanceof JSONArray)
			for (Object t : (JSONArray) topology.get("vm-templates"))
				known |= vmName != null && vmName.equals(((Map<?, ?>) t).get("name"));
		if (!known) {
			send(x, 404, message("No vm-template " + vmName + " in deployment " + id));
			return;
		}
		int n = 1;
		while (nodes.containsKey(vmName + "." + n))
			n++;
		String nodeId = vmName + "." + n;
		JSONObject node = node(nodeId, freeLoopback(nodes), null);
		nodes.put(nodeId, node);
		JSONObject instance = new JSONObject();
		instance.put("id", nodeId);
		instance.put("status", node.get("status"));
		instance.put("private-ip", node.get("private-ip"));
		instance.put("public-ip", node.get("public-ip"));
		instance.put("launchedBy", request.get("launchedBy"));
		updateDeployment(id, nodeId, instance);
		JSONObject r = new JSONObject();
		r.put("nodeName", nodeId);
		send(x, 201, r);
	}

	private String freeLoopback(Map<String, JSONObject> nodes) {
		for (int i = 2; i < 255; i++) {
			String ip = "127.0.0." + i;
			boolean used = addressIPs.containsValue(ip);
			for (JSONObject node : nodes.values())
				used |= ip.equals(node.get("private-ip"));
			if (!used)
				return ip;
		}
		throw new IllegalStateException("No free loopback address");
	}

	/** The IP of an address: its "ip" in the deployment's instances, else a free loopback address. */
	private String addressIP(String addressId, JSONObject deployment, Map<String, JSONObject> nodes) {
		String ip = addressIPs.get(addressId);
		if (ip != null)
			return ip;
		Map<?, ?> instances = (Map<?, ?>) deployment.get("instances");
		if (instances != null)
			for (Object o : instances.values())
				if (((Map<?, ?>) o).get("ipaddrs") instanceof JSONArray)
					for (Object a : (JSONArray) ((Map<?, ?>) o).get("ipaddrs"))
						if (addressId.equals(((Map<?, ?>) a).get("id")))
							ip = (String) ((Map<?, ?>) a).get("ip");
		if (ip == null)
			ip = freeLoopback(nodes);
		addressIPs.put(addressId, ip);
		return ip;
	}

	private void removeInstance(String id, String nodeId) throws IOException {
		updateDeployment(id, nodeId, null);
	}

	/** Puts (or, with null, removes) an instance of deployment.json with an ETag-checked write. */
	@SuppressWarnings("unchecked")
	private void updateDeployment(String id, String nodeId, JSONObject instance) throws IOException {
		String path = docPath(id);
		for (int attempt = 0; attempt < 15; attempt++) {
			String etag = store.etag(path);
			JSONObject deployment = read(path);
			JSONObject instances = (JSONObject) deployment.get("instances");
			if (instances == null) {
				instances = new JSONObject();
				deployment.put("instances", instances);
			}
			if (instance == null)
				instances.remove(nodeId);
			else
				instances.put(nodeId, instance);
			if (store.put(path, deployment.serialize().getBytes("UTF-8"), "application/json", etag, null) != null)
				return;
		}
		throw new IOException("deployment.json kept changing: " + path);
	}

	private JSONObject read(String path) throws IOException {
		byte[] data = store.read(path);
		return data == null ? null : JSONObject.parse(new String(data, "UTF-8"));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DeploymentServiceServer <storehouse data dir> <port> [<storehouse url>]");
			System.exit(1);
		}
		int port = new DeploymentServiceServer(new StorageServer(new File(args[0])), args.length > 2 ? args[2] : null).start(Integer.parseInt(args[1]));
		System.out.println("deployment service on http://127.0.0.1:" + port + CONTEXT + "<deployment id>");
	}
}
