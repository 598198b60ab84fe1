package com.ibm.maestro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.standin.itm.OSAgentServer;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.websphere.httpcomponents.HttpClientService;

import stubs.launcher.Launcher;
import stubs.rest.SignedHeader;

/**
 * A1, A3, M3, M4, S3 with two agents of d-1 on this machine, each started by a launcher (the
 * second in a process of its own, as the README starts it): node agent (127.0.0.1) and node
 * agent.1 (127.0.0.2, https 9999, as scale-out adds it) share the bulletin board and agree on one
 * master; the other answers the master's requests with 301 to the master; its metrics reach the
 * master; a scaleIn operation file makes the master post destroy to agent.1, whose role ends
 * TERMINATED and whose node leaves deployment.json.
 */
public class AgentPairIT {

  /**
   * Holds the storehouse data, the usr tree, the bulletin board directory, the packed part and the
   * child's log, and is deleted after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void twoAgentsAgreeOnOneMasterAndScaleIn() throws Exception {
    // assumeTrue skips the test, rather than failing it, when the packaged bundle or the second
    // loopback address is absent.
    assumeTrue("runs on the packaged bundle (failsafe)", System.getProperty("bundle") != null);
    assumeTrue("127.0.0.2 is an address of this machine's loopback interface (ip addr add 127.0.0.2/8 dev lo)",
        NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.2")) != null);
    StorageServer store = new StorageServer(tmp.newFolder("storehouse"));
    StorehouseHttpServer storehouse = new StorehouseHttpServer(store);
    DeploymentServiceServer deploymentService = new DeploymentServiceServer(store);
    OSAgentServer itm = new OSAgentServer(0);
    int shPort = storehouse.start(0), dsPort = deploymentService.start(0);
    // Set before either launcher starts, so the in-process agent reads it; the child gets the same
    // value as a -D option.
    System.setProperty("itmosagent.url", "http://127.0.0.1:" + itm.start());
    Launcher master = null;
    Process second = null;
    try {
      AgentSample.tokenService(storehouse, store, tmp.getRoot());
      AgentSample.deployment(store, tmp.getRoot(), shPort, dsPort);
      JSONObject d = deployment(store);
      JSONObject node1 = new JSONObject();
      node1.put("id", "agent.1");
      node1.put("vm-template", "agent");
      node1.put("private-ip", "127.0.0.2");
      ((JSONObject) d.get("instances")).put("agent.1", node1);
      store.put("user/deployments/d-1/deployment.json", d.serialize().getBytes(StandardCharsets.UTF_8), "application/json", null, null);

      File usr = tmp.newFolder("usr");
      String sec = AgentSample.security(usr);
      Map<String, Map<String, String>> cfg = AgentSample.stanzas();
      cfg.get("Agent").put("deploymentURL", "http://127.0.0.1:" + shPort + "/storehouse/user/deployments/d-1");
      cfg.get("StoreHouseHelper").put("securityserver.url", "http://127.0.0.1:" + shPort + "/storehouse/");
      cfg.get("BulletinBoardFactory").put("dir", tmp.newFolder("bboard").getPath());
      // Binding port 0 yields a free port number, which is released at once so the first agent's
      // web container can take it.
      ServerSocket free = new ServerSocket(0);
      int port = free.getLocalPort();
      free.close();
      cfg.get("WebContainer").put("https.port", String.valueOf(port));
      File server = AgentSample.server(usr, "agent", cfg);
      // Writes the token into agent's overrides.cfg and the deployment's ADMIN public key into
      // virtualid.json.
      AgentSample.token(usr, "agent", store);
      // cfg is shared, so these changes come after agent's server.cfg was written and only reach
      // agent.1's tree.
      cfg.get("WebContainer").put("https.port", "9999");
      cfg.get("WebContainer").put("host", "127.0.0.2");
      File server1 = AgentSample.server(usr, "agent.1", cfg);
      // agent.1 reuses the first node's token and keys instead of getting one of its own.
      Files.copy(new File(server, "overrides.cfg").toPath(), new File(server1, "overrides.cfg").toPath());

      // Points the in-process launcher at the first server tree; the child is given server1
      // through its own -D option.
      System.setProperty("alpine.server.dir", server.getPath() + "/");
      master = AgentSample.launcher(usr, "agent");
      master.start();
      // Waiting for the first role to run before starting agent.1 makes the first node the
      // expected master.
      assertEquals("RUNNING", waitFor(() -> status(store, "roles", "agent.sample"), "RUNNING"));
      second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dusr.dir=" + usr,
          "-Dbundle=" + System.getProperty("bundle"), "-Dbundles.dir=" + System.getProperty("bundles.dir", "target/bundles"),
          "-Dalpine.server.dir=" + server1 + "/", "-Ditmosagent.url=" + System.getProperty("itmosagent.url"),
          "-cp", new File("target/felix").getAbsolutePath() + "/*:" + System.getProperty("bundle"), Launcher.class.getName(), "agent.1")
          .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "agent.1.log")).start();
      // Role keys are the node id plus ".sample", so agent.1's role is agent.1.sample.
      assertEquals("RUNNING", waitFor(() -> status(store, "roles", "agent.1.sample"), "RUNNING"));
      assertEquals("agent", ((JSONObject) ((JSONObject) deployment(store).get("roles")).get("master")).get("node"));

      KeyStore trust = KeyStore.getInstance("JKS");
      trust.load(new FileInputStream(sec + "KSTrustStore.jks"), "pureScale".toCharArray());
      HttpClient http = new HttpClientService(trust).createClient();
      // Without this the client would follow the 301, and the status and Location could not be
      // checked.
      HttpClientParams.setRedirecting(http.getParams(), false);
      for (String path : new String[] { "/deployment/status", "/monitor/deployments/d-1/roles" }) {
        HttpResponse r = get(http, usr, "https://127.0.0.2:9999" + path);
        assertEquals(path, 301, r.getStatusLine().getStatusCode());
        // The Location keeps the request's path and port 9999 but names the master's address.
        assertEquals("https://127.0.0.1:9999" + path, r.getFirstHeader("Location").getValue());
        EntityUtils.consume(r.getEntity());
      }
      // With expected null, waitFor returns the first non-null body; here that is the first
      // servers list naming agent.1.
      String servers = (String) waitFor(() -> {
        String s = EntityUtils.toString(get(http, usr, "https://127.0.0.1:" + port + "/monitor/deployments/d-1/servers").getEntity());
        return s.contains("\"agent.1\"") ? s : null;
      }, null);
      assertTrue(servers, servers.contains("\"server_name\":\"agent\""));
      // Only a 200 response whose body contains busy_cpu counts; otherwise null keeps polling.
      String cpu = (String) waitFor(() -> {
        HttpResponse r = get(http, usr, "https://127.0.0.1:" + port + "/monitor/deployments/d-1/servers/agent.1/metrics/CPU");
        String s = EntityUtils.toString(r.getEntity());
        return r.getStatusLine().getStatusCode() == 200 && s.contains("busy_cpu") ? s : null;
      }, null);
      // cpu is still null here only when 120 seconds passed without matching metrics.
      assertTrue(cpu, cpu != null);

      // Dropping the operation file under the master's server tree starts the scale-in, with no
      // REST call.
      File update = new File(server, "monitor/autoscaling/update");
      update.mkdirs();
      Files.write(new File(update, "in.json").toPath(),
          "{\"operation\":\"scaleIn\",\"parameters\":{\"vmTemplate\":\"agent\",\"roleType\":\"sample\"}}".getBytes(StandardCharsets.UTF_8));
      // The lambda yields "gone" only once agent.1 has left instances.
      assertEquals("gone", waitFor(() -> ((JSONObject) deployment(store).get("instances")).containsKey("agent.1") ? null : "gone", null));
      assertEquals("TERMINATED", status(store, "roles", "agent.1.sample"));
    } finally {
      if (second != null) {
        second.destroy();
        second.waitFor();
      }
      if (master != null) {
        master.stop();
      }
      storehouse.stop();
      deploymentService.stop();
      itm.stop();
    }
  }

  private static JSONObject deployment(StorageServer store) throws Exception {
    return JSONObject.parse(new String(store.read("user/deployments/d-1/deployment.json"), StandardCharsets.UTF_8));
  }

  /**
   * Returns null when the named entry is absent. A missing section throws, which waitFor treats as
   * null.
   */
  private static Object status(StorageServer store, String section, String name) throws Exception {
    JSONObject entry = (JSONObject) ((JSONObject) deployment(store).get(section)).get(name);
    return entry == null ? null : entry.get("status");
  }

  /**
   * Every request carries a header signed for server "agent" from the usr tree.
   */
  private static HttpResponse get(HttpClient http, File usr, String url) throws Exception {
    HttpGet get = new HttpGet(url);
    get.setHeader("X-IWD-Authorization", SignedHeader.header(usr, "agent"));
    return http.execute(get);
  }

  /** The value once it is there (and equals the expected one, when given), within 120 seconds. */
  private static Object waitFor(Callable<Object> value, Object expected) throws Exception {
    Object v = null;
    // Each failed attempt sleeps 500 ms, so 120000 ms allows at most about 240 calls.
    for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(500)) {
      try {
        // A throwing call, such as a refused connection or an unparsable document, counts as no
        // value yet.
        v = value.call();
      } catch (Exception e) {
        v = null;
      }
      if (v != null && (expected == null || expected.equals(v))) {
        return v;
      }
    }
    // On timeout this returns the last value seen, null or not the expected one, so the caller's
    // assertion shows it.
    return v;
  }
}
