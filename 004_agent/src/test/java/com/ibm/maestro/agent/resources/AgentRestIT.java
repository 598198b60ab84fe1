package com.ibm.maestro.agent.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentSample;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.websphere.httpcomponents.HttpClientService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.launcher.Launcher;
import stubs.rest.SignedHeader;

/**
 * A2-A4 through the agent's REST API as the agent server runs it: the launcher starts the sample
 * server (its server.cfg, with the web container on an ephemeral https port and the key store
 * SecurityConfigurator makes) against the storehouse and deployment service stand-ins holding
 * the sample deployment d-1; requests carry an X-IWD-Authorization header signed with the
 * deployment's ADMIN key.
 */
public class AgentRestIT {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static StorageServer store;
	private static StorehouseHttpServer storehouse;
	private static DeploymentServiceServer deploymentService;
	private static Launcher launcher;
	private static File usr;
	private static int port;
	private static HttpClient http;
	private static Map<String, String> security;

	@BeforeClass
	public static void start() throws Exception {
		store = new StorageServer(tmp.newFolder("storehouse"));
		storehouse = new StorehouseHttpServer(store);
		deploymentService = new DeploymentServiceServer(store);
		int shPort = storehouse.start(0), dsPort = deploymentService.start(0);
		// the token service answers the deployment's public keys (virtualid.json) to the agent
		AgentSample.tokenService(storehouse, store, tmp.getRoot());
		AgentSample.deployment(store, tmp.getRoot(), shPort, dsPort);
		usr = tmp.newFolder("usr");
		String sec = AgentSample.security(usr);

		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Map<String, Map<String, String>> cfg = AgentSample.stanzas();
		cfg.get("Agent").put("deploymentURL", "http://127.0.0.1:" + shPort + "/storehouse/user/deployments/d-1");
		cfg.get("StoreHouseHelper").put("securityserver.url", "http://127.0.0.1:" + shPort + "/storehouse/");
		cfg.get("WebContainer").put("https.port", String.valueOf(port));
		AgentSample.server(usr, "agent", cfg);
		security = AgentSample.token(usr, "agent", store);

		launcher = AgentSample.launcher(usr, "agent");
		launcher.start();
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(new FileInputStream(sec + "KSTrustStore.jks"), "pureScale".toCharArray());
		http = new HttpClientService(trust).createClient();
		assertEquals("RUNNING", waitFor(() -> {
			HttpResponse r = call(new HttpGet(url("/node/status")), true);
			return r.getStatusLine().getStatusCode() == 200 ? JSONObject.parse(EntityUtils.toString(r.getEntity())).get("agent.sample") : consume(r);
		}, "RUNNING"));
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// A2: POST /node/command stop stops the node (its roles are stopped and terminated)
			HttpPost stop = new HttpPost(url("/node/command"));
			stop.setEntity(new StringEntity("{\"operation\":\"stop\"}", "application/json", "UTF-8"));
			assertEquals(200, status(call(stop, true)));
			assertEquals("TERMINATED", waitFor(() -> json(call(new HttpGet(url("/node/status")), true)).get("agent"), "TERMINATED"));
		} finally {
			http.getConnectionManager().shutdown();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			StreamHandler stopping = new StreamHandler(log, new SimpleFormatter());
			Logger.getLogger("").addHandler(stopping);
			launcher.stop();
			Logger.getLogger("").removeHandler(stopping);
			stopping.flush();
			// the monitor, bound to the agent service, is deactivated (its ITM disconnect run) before the agent shuts down
			String stops = log.toString();
			assertTrue(stops.contains("CWZMO0013I") && stops.indexOf("CWZMO0013I") < stops.indexOf("Shutting down agent."));
			// the autoscaling controller's maintenance mode monitor ended with the server
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().endsWith("$MaintenanceModeMonitor")) {
					t.join(5000);
					assertFalse(t.isAlive());
				}
			storehouse.stop();
			deploymentService.stop();
		}
	}

	@Test
	public void nodeApi() throws Exception {
		assertEquals("agent", EntityUtils.toString(call(new HttpGet(url("/node")), true).getEntity()));
		assertEquals("RUNNING", json(call(new HttpGet(url("/node/status")), true)).get("master"));
		String debug = EntityUtils.toString(call(new HttpGet(url("/node/debug")), true).getEntity());
		assertTrue(debug, JSONArray.parse(debug).toString().contains("agent.sample[status=RUNNING"));
		// the trace specification sets the named package's level (and lets the root handlers pass it); *=info ends it
		assertEquals(200, status(call(post("/node/command", "{\"operation\":\"setTrace\",\"traceString\":\"com.ibm.maestro.agent.resources.*=fine\"}"), true)));
		assertTrue(Logger.getLogger(Node.class.getName()).isLoggable(Level.FINE));
		assertEquals(Level.FINE, Logger.getLogger("").getHandlers()[0].getLevel());
		assertEquals(200, status(call(post("/node/command", "{\"operation\":\"setTrace\",\"traceString\":\"*=info\"}"), true)));
		assertFalse(Logger.getLogger(Node.class.getName()).isLoggable(Level.FINE));
		assertEquals(400, status(call(post("/node/command", "{\"operation\":\"setTrace\"}"), true)));
		// without the signed header the request does not reach the agent
		assertEquals(403, status(call(new HttpGet(url("/node")), false)));
		// signed the way ClientTokenHandler signs an agent's own requests: its agent token, whose
		// deployment key the agent gets from the token service
		HttpGet get = new HttpGet(url("/node"));
		get.setHeader("X-IWD-Authorization", new RSAUtils().constructProxyAuthHeader(new JSONObject(),
				Arrays.asList(security.get("ADMIN_TOKEN")), security.get("ADMIN_PRIVATE_KEY")));
		assertEquals("agent", EntityUtils.toString(http.execute(get).getEntity()));
		// an agent token of another deployment is refused
		get.setHeader("X-IWD-Authorization", SignedHeader.header(usr, "agent", "d-2"));
		assertEquals(401, status(http.execute(get)));
	}

	@Test
	public void deploymentApi() throws Exception {
		assertTrue(EntityUtils.toString(call(new HttpGet(url("/deployment")), true).getEntity()).endsWith("/storehouse/user/deployments/d-1"));
		assertEquals("agent", ((JSONObject) json(call(new HttpGet(url("/deployment/status")), true)).get("master")).get("node"));
		assertEquals("[\"agent\"]", EntityUtils.toString(call(new HttpGet(url("/deployment/templates")), true).getEntity()));
		assertEquals(200, status(call(post("/deployment/command", "{\"operation\":\"maintenance_mode\",\"mode\":true}"), true)));
		assertEquals(Boolean.TRUE, deployment("deployment.json").get("maintenance_mode"));
	}

	@Test
	public void operationRunsTheRolesScript() throws Exception {
		HttpResponse r = call(post("/operations", "{\"role\":\"agent.sample\",\"type\":\"configuration\",\"script\":\"greet.py\",\"global\":false,"
				+ "\"parameters\":{\"greeting\":\"hi there\"}}"), true);
		assertEquals(201, r.getStatusLine().getStatusCode());
		String id = (String) json(r).get("operationId");
		JSONObject done = (JSONObject) waitFor(() -> {
			JSONArray completed = (JSONArray) ((JSONObject) deployment("actions.json").get("agent.sample")).get("completed");
			return completed.isEmpty() ? null : completed.get(0);
		}, null);
		assertEquals("SUCCESS", ((JSONObject) done.get("result")).get("agent.sample"));
		assertEquals("hi there", ((JSONObject) done.get("return_value")).get("agent.sample"));
		// the result handlers update the deployment's parameter document
		assertEquals("hi there", waitFor(() -> ((JSONObject) deployment("parameter.json").get("$$1")).get("value"), "hi there"));
		assertEquals("hi there\n", EntityUtils.toString(call(new HttpGet(url("/operations/" + id + "/files/greeting.txt")), true).getEntity()));
	}

	private static JSONObject deployment(String doc) throws Exception {
		return JSONObject.parse(new String(store.read("user/deployments/d-1/" + doc), StandardCharsets.UTF_8));
	}

	private static String url(String path) {
		return "https://127.0.0.1:" + port + path;
	}

	private static HttpRequestBase post(String path, String body) throws Exception {
		HttpPost post = new HttpPost(url(path));
		post.setEntity(new StringEntity(body, "application/json", "UTF-8"));
		return post;
	}

	private static HttpResponse call(HttpRequestBase request, boolean signed) throws Exception {
		if (signed)
			request.setHeader("X-IWD-Authorization", SignedHeader.header(usr, "agent"));
		return http.execute(request);
	}

	private static JSONObject json(HttpResponse r) throws Exception {
		return JSONObject.parse(EntityUtils.toString(r.getEntity()));
	}

	private static int status(HttpResponse r) throws Exception {
		EntityUtils.consume(r.getEntity());
		return r.getStatusLine().getStatusCode();
	}

	private static Object consume(HttpResponse r) throws Exception {
		EntityUtils.consume(r.getEntity());
		return null;
	}

	/** The value once it is there (and equals the expected one, when given), within 90 seconds. */
	private static Object waitFor(Callable<Object> value, Object expected) throws Exception {
		Object v = null;
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			try {
				v = value.call();
			} catch (Exception e) {
				v = null;
			}
			if (v != null && (expected == null || expected.equals(v)))
				return v;
		}
		return v;
	}
}
