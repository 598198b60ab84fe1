/*
 * Stand-in for the kernel services' REST front (plain), answering on this machine's loopback the
 * reads the web console makes, from the documents the storehouse stand-in keeps in the same data
 * directory; links point at the storehouse on <storehouse URL> (default http://127.0.0.1:9444).
 *   GET /services/deployments/       [{"id", ...links}] of user/deployments/<id>/deployment.json
 *   GET /services/deployments/<id>   {"id", "deployment", "topology", "appmodel"}: the storehouse
 *                                    URLs of that deployment's documents; 404 when it has none
 *   GET /services/plugins/           [{"name", "artifacts"}] of the collections admin/plugins/<name>/
 * Start: java -cp ... com.ibm.maestro.standin.kernel.KernelServicesServer <data dir> <port> [<storehouse URL>]
 */
package com.ibm.maestro.standin.kernel;

import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.message;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.send;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.StorageServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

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
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring("/services/".length());
			if (!"GET".equals(x.getRequestMethod())) {
				send(x, 405, message("Only GET is answered"));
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
					for (String name : store.list("admin/plugins/", false, null, false, 0)) {
						if (!name.endsWith("/")) continue;
						JSONObject p = new JSONObject();
						p.put("name", name.substring(0, name.length() - 1));
						p.put("artifacts", storehouse + "admin/plugins/" + name);
						list.add(p);
					}
				}
				send(x, 200, list);
			} else {
				send(x, 404, message("Not answered by this stand-in: " + path));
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
