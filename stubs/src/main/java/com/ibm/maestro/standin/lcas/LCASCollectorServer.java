/*
 * Stand-in for the LCAS log collector (plain), answering on this machine's loopback over https the
 * queries the web console's LCASProxy sends, from the log files of one directory. Every request
 * needs Basic credentials (any user and password: the console sends the collector's fixed ones).
 *   POST /services/lcas/query/        {"filters": {"startTime", "endTime", "keyword"}} (all optional;
 *                                     times "MM/dd/yyyy HH:mm:ss" against each file's last change,
 *                                     keyword a text the line holds): runs the query over the files;
 *                                     200 {"queryid", "count"}
 *   GET /services/lcas/query/<id>     {"queryid", "filters", "results": [{"file", "line"}]}; 404
 *   GET /services/lcas/query/<id>?download   the results as a zip, one entry per file
 * Start: java -cp ... com.ibm.maestro.standin.lcas.LCASCollectorServer <log dir> <port> <PKCS12 key store> <password>
 */
package com.ibm.maestro.standin.lcas;

import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.message;
import static com.ibm.maestro.storehouse.server.StorehouseHttpServer.send;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LCASCollectorServer {

	public static final String CONTEXT = "/services/lcas/query/";

	private final File logs;
	private final Map<String, JSONObject> queries = new LinkedHashMap<String, JSONObject>();

	public LCASCollectorServer(File logs) {
		this.logs = logs;
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String id = x.getRequestURI().getPath().substring(CONTEXT.length());
			if (auth == null || !auth.startsWith("Basic ")) {
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"lcas\"");
				send(x, 401, message("Credentials needed"));
			} else if (x.getRequestMethod().equals("POST") && id.isEmpty()) {
				JSONObject body = JSONObject.parse(x.getRequestBody());
				JSONObject filters = body.get("filters") instanceof JSONObject ? (JSONObject) body.get("filters") : new JSONObject();
				JSONObject query = run(filters);
				synchronized (queries) {
					query.put("queryid", String.valueOf(queries.size() + 1));
					queries.put((String) query.get("queryid"), query);
				}
				JSONObject r = new JSONObject();
				r.put("queryid", query.get("queryid"));
				r.put("count", Long.valueOf(((JSONArray) query.get("results")).size()));
				send(x, 200, r);
			} else if (x.getRequestMethod().equals("GET") && queries.containsKey(id)) {
				JSONObject query = queries.get(id);
				if ("download".equals(x.getRequestURI().getQuery())) {
					byte[] zip = zip((JSONArray) query.get("results"));
					x.getResponseHeaders().set("Content-Type", "application/zip");
					x.sendResponseHeaders(200, zip.length);
					x.getResponseBody().write(zip);
				} else {
					send(x, 200, query);
				}
			} else {
				send(x, 404, message("No query " + id));
			}
		} catch (Exception e) {
			send(x, 400, message(String.valueOf(e)));
		} finally {
			x.close();
		}
	}

	/** The lines of the log files that the filters select. */
	private JSONObject run(JSONObject filters) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		long start = filters.get("startTime") == null ? 0 : format.parse((String) filters.get("startTime")).getTime();
		long end = filters.get("endTime") == null ? Long.MAX_VALUE : format.parse((String) filters.get("endTime")).getTime();
		String keyword = (String) filters.get("keyword");
		JSONArray results = new JSONArray();
		String[] names = logs.list((d, n) -> new File(d, n).isFile() && !n.endsWith(".lck"));
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				File f = new File(logs, name);
				if (f.lastModified() < start || f.lastModified() > end) continue;
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
					if (keyword != null && !line.contains(keyword)) continue;
					JSONObject r = new JSONObject();
					r.put("file", name);
					r.put("line", line);
					results.add(r);
				}
			}
		}
		JSONObject query = new JSONObject();
		query.put("filters", filters);
		query.put("results", results);
		return query;
	}

	private static byte[] zip(JSONArray results) throws IOException {
		Map<String, StringBuilder> files = new LinkedHashMap<String, StringBuilder>();
		for (Object o : results) {
			JSONObject r = (JSONObject) o;
			files.computeIfAbsent((String) r.get("file"), k -> new StringBuilder()).append(r.get("line")).append('\n');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, StringBuilder> f : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(f.getKey()));
				zip.write(f.getValue().toString().getBytes(StandardCharsets.ISO_8859_1));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** Starts listening with https on 127.0.0.1:port with the key of that PKCS12 store; returns the port. */
	public int start(int port, File keyStore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(CONTEXT, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: LCASCollectorServer <log dir> <port> <PKCS12 key store> <password>");
			System.exit(1);
		}
		int port = new LCASCollectorServer(new File(args[0])).start(Integer.parseInt(args[1]), new File(args[2]), args[3]);
		System.out.println("LCAS collector on https://127.0.0.1:" + port + CONTEXT + " over " + args[0]);
	}
}
