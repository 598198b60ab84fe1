package com.ibm.maestro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;

import stubs.launcher.Launcher;
import stubs.launcher.MakeAgentToken;

/**
 * A1: the agent server started by the launcher from a temporary usr/ tree (the sample server's
 * stanzas for the platform stand-ins, the common services and the agent, and the sample
 * deployment d-1 in storehouse and deployment service stand-ins on ephemeral loopback ports)
 * installs the sample part, runs the role's scripts through invoker.py and writes the node and
 * its role as RUNNING into deployment.json; stopping the server deactivates the agent, and a
 * restart reboots from parts.json.
 */
public class AgentServerIT {

  private static final List<String> STANZAS = Arrays.asList("GlobalContext", "AlpineLocation", "WorkStageManager",
      "ExecutorService", "ScheduledExecutorService", "HttpClientService", "BulletinBoardFactory", "com.ibm.ws.bbson",
      "CommonService", "SecurityContextHelper", "EventContextHelper", "Agent");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void agentInstallsPartRunsRoleAndReportsRunning() throws Exception {
    assumeTrue("runs on the packaged bundle (failsafe)", System.getProperty("bundle") != null);
    File data = tmp.newFolder("storehouse");
    StorageServer store = new StorageServer(data);
    StorehouseHttpServer storehouse = new StorehouseHttpServer(store);
    DeploymentServiceServer deploymentService = new DeploymentServiceServer(store);
    int shPort = storehouse.start(0);
    int dsPort = deploymentService.start(0);
    Launcher launcher = null;
    try {
      AgentSample.deployment(store, tmp.getRoot(), shPort, dsPort);
      File usr = tmp.newFolder("usr");
      Map<String, Map<String, String>> cfg = AgentSample.stanzas();
      cfg.keySet().retainAll(STANZAS);
      cfg.get("HttpClientService").clear(); // this tree has no key stores (no https here)
      cfg.get("Agent").put("deploymentURL", "http://127.0.0.1:" + shPort + "/storehouse/user/deployments/d-1");
      File server = AgentSample.server(usr, "agent", cfg);
      MakeAgentToken.main(new String[] { usr.getPath(), "agent", "d-1" });

      launcher = AgentSample.launcher(usr, "agent");
      launcher.start();

      JSONObject deployment = null;
      long deadline = System.currentTimeMillis() + 90000;
      while (System.currentTimeMillis() < deadline) {
        deployment = JSONObject.parse(new String(store.read("user/deployments/d-1/deployment.json"), StandardCharsets.UTF_8));
        JSONObject roles = (JSONObject) deployment.get("roles");
        if (roles != null && roles.get("agent.sample") != null
            && "RUNNING".equals(((JSONObject) roles.get("agent.sample")).get("status"))) {
          break;
        }
        Thread.sleep(500);
      }
      JSONObject node = (JSONObject) ((JSONObject) deployment.get("instances")).get("agent");
      assertEquals(deployment.toString(), "RUNNING", node.get("status"));
      assertEquals(deployment.toString(), "RUNNING", ((JSONObject) ((JSONObject) deployment.get("roles")).get("agent.sample")).get("status"));
      assertEquals("127.0.0.1", node.get("private-ip"));
      // the part's installer put the role scripts in place, and they ran in order
      assertEquals(Arrays.asList("install", "configure", "start"),
          Files.readAllLines(new File(server, "tmp/sample-role.log").toPath()));
      assertTrue(new File(server, "state/parts.json").isFile());
      // the role's tmp dir, handed to its scripts as the role's tmpdir, exists
      assertTrue(new File(server, "tmp/agent.sample").isDirectory());

      launcher.stop();
      assertEquals(Bundle.RESOLVED, launcher.getFramework().getState());

      // a restart is a reboot: the parts are not installed again and the role is not
      // reinstalled, it is configured and started again
      launcher = AgentSample.launcher(usr, "agent");
      launcher.start();
      File roleLog = new File(server, "tmp/sample-role.log");
      deadline = System.currentTimeMillis() + 90000;
      while (System.currentTimeMillis() < deadline && Files.readAllLines(roleLog.toPath()).size() < 5) {
        Thread.sleep(500);
      }
      assertEquals(Arrays.asList("install", "configure", "start", "configure", "start"),
          Files.readAllLines(roleLog.toPath()));
      launcher.stop();
      launcher = null;
    } finally {
      if (launcher != null) {
        launcher.stop();
      }
      storehouse.stop();
      deploymentService.stop();
    }
  }
}
