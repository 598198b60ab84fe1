/*
 * Starts a secured agent server with two executors, a work-stage manager and a component factory
 * whose every call answers null. It then starts the agent and its REST resources and seeds the
 * server's logs directory with three files. The tests read these files back through GET /log/...,
 * and every request carries an X-IWD-Authorization header signed for an admin token. Teardown
 * releases the client, the server, the agent and the executors in the reverse of their start
 * order.
 */
package com.ibm.maestro.agent.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.security.deployer.SecuredServer;
import com.ibm.ws.threading.WorkStageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.component.ComponentFactory;

import stubs.platform.DefaultExecutor;
import stubs.platform.DefaultScheduledExecutor;

/**
 * A5: the agent's log files through GET /log/..., as the console's VMLogHandler and LogProxy ask
 * for them, on an agent server whose deployment is not reachable yet.
 */
public class SimpleLogTest {

	private static SecuredServer server;
	private static HttpClient http;
	private static String header;
	private static Object agent;
	/**
	 * One array serves both ends: both executors are registered before the agent starts and shut
	 * down after it is deactivated.
	 */
	private static ExecutorService[] executors = { new DefaultExecutor(), new DefaultScheduledExecutor() };

	@BeforeClass
	public static void start() throws Exception {
		server = new SecuredServer("agent");
		for (ExecutorService e : executors)
			server.components.register(e);
		server.components.register(new WorkStageManager());
		// The dynamic proxy fills the ComponentFactory dependency, and its handler returns null
		// for every method, so nothing the agent asks it to create comes into being.
		server.components.register(java.lang.reflect.Proxy.newProxyInstance(SimpleLogTest.class.getClassLoader(),
				new Class[] { ComponentFactory.class }, (p, m, a) -> null));
		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put("agentToken", server.token("agent", SecuredServer.DEPLOYMENT, SecuredServer.DEPLOYMENT));
		cfg.put("deploymentURL", "http://127.0.0.1:9/storehouse/user/deployments/" + SecuredServer.DEPLOYMENT);
		cfg.put("activenode.timeout", "60000");
		cfg.put("tmpdir", "tmp");
		cfg.put("scriptdir", "scripts");
		cfg.put("statedir", "state");
		cfg.put("python.cmd", "python3");
		cfg.put("pythonworkarea", "pyworkarea");
		// Agent.xml starts before the REST resources that serve /log, and the HTTP server starts
		// only after both.
		agent = server.components.start("Agent.xml", cfg);
		server.components.start("com.ibm.maestro.agent.resources.RESTResources.xml", null);
		server.start();
		http = server.httpClients.createClient();
		// The header is built once and reused by every request: one admin token, signed with the
		// server's first own key.
		header = server.header(Arrays.asList(server.token("admin", "u-0", null, "1")), server.ownKeys[0]);

		File logs = new File(server.location.getServerResource("logs/").toExternalURI());
		write(new File(logs, "vm-1.11.WAS/install/old.log"), "old");
		// Backdating old.log by a minute leaves trace.log as the newest file under vm-1.11.WAS,
		// and that is the file the role request is expected to return.
		new File(logs, "vm-1.11.WAS/install/old.log").setLastModified(System.currentTimeMillis() - 60000);
		// é takes two bytes in UTF-8, so these 19 characters are 21 bytes on disk.
		write(new File(logs, "vm-1.11.WAS/trace.log"), "r\u00e9sum\u00e9 of the role\n");
		write(new File(logs, "vm-1.11/agent.log"), "node log\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The client's connection manager is shut down before the server stops.
		http.getConnectionManager().shutdown();
		server.stop();
		SecuredServer.call(agent, "deactivate", (Object) null);
		for (ExecutorService e : executors)
			e.shutdownNow();
		// Clearing RestClientx's default subject resets that static state, so it does not carry
		// into later tests in the same JVM.
		RestClientx.setDefaultSubject(null);
	}

	@Test
	public void roleLogFromAnOffsetAndFilesByFilter() throws Exception {
		// VMLogHandler: the role's newest log, from an offset that falls inside a two-byte character
		HttpResponse r = get("/log/deployments/" + SecuredServer.DEPLOYMENT + "/servers/vm-1.11/roles/WAS");
		assertEquals(200, r.getStatusLine().getStatusCode());
		assertEquals("r\u00e9sum\u00e9 of the role\n", EntityUtils.toString(r.getEntity(), "UTF-8"));
		// Log-Length matches the body's bytes: 1 + 2 + 3 + 2 + 12 + 1 for r, é, sum, é, " of the
		// role" and the newline.
		assertEquals("21", r.getFirstHeader("Log-Length").getValue());
		// Offset 2 lands on the second byte of the first é. The expected body starts at the
		// following s, which leaves 21 - 3 = 18 bytes.
		r = get("/log/deployments/" + SecuredServer.DEPLOYMENT + "/servers/vm-1.11/roles/WAS/2");
		assertEquals("sum\u00e9 of the role\n", EntityUtils.toString(r.getEntity(), "UTF-8"));
		assertEquals("18", r.getFirstHeader("Log-Length").getValue());
		// LogProxy: the files a filter selects, and one file by its path
		r = get("/log/files?filter=role:WAS,file:*.log");
		JSONArray files = JSONArray.parse(EntityUtils.toString(r.getEntity()));
		assertTrue(files.containsAll(Arrays.asList("vm-1.11.WAS/install/old.log", "vm-1.11.WAS/trace.log")));
		assertEquals(2, files.size());
		r = get("/log/files/vm-1.11/agent.log");
		assertEquals("node log\n", EntityUtils.toString(r.getEntity()));
		// LogProxy's ALL-LOGS: the files a filter selects, in one zip archive
		ZipInputStream zip = new ZipInputStream(get("/log/archive?filter=vm:vm-1.11,file:*.log").getEntity().getContent());
		Map<String, String> entries = new HashMap<String, String>();
		// Each entry is read to its end before the next getNextEntry call moves past it.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(3, entries.size());
		assertEquals("node log\n", entries.get("vm-1.11/agent.log"));
		assertEquals("old", entries.get("vm-1.11.WAS/install/old.log"));
	}

	@Test
	public void noMatchingLogIs404() throws Exception {
		HttpResponse r = get("/log/deployments/" + SecuredServer.DEPLOYMENT + "/servers/vm-2.12/roles/DB2");
		assertEquals(404, r.getStatusLine().getStatusCode());
		// The 404 body names the filter the path was turned into, with the vm term before the role
		// term.
		assertTrue(EntityUtils.toString(r.getEntity()).contains("vm:vm-2.12, role:DB2"));
		// A path that climbs out of the logs directory is also answered 404.
		r = get("/log/files/../../server.cfg");
		assertEquals(404, r.getStatusLine().getStatusCode());
		// Consuming the unread body frees the pooled connection for any later request.
		EntityUtils.consume(r.getEntity());
	}

	private static HttpResponse get(String path) throws Exception {
		HttpGet get = new HttpGet(server.url(path));
		// Every request goes through here, so all of them carry the same admin header.
		get.setHeader("X-IWD-Authorization", header);
		return http.execute(get);
	}

	private static void write(File f, String text) throws Exception {
		// The parent directories are created first, because each seeded file sits in a
		// subdirectory that may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
