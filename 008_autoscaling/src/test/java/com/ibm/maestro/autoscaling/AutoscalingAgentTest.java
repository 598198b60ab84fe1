package com.ibm.maestro.autoscaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.autoscaling.event.IRoleStatusEvents;
import com.ibm.maestro.autoscaling.event.RoleStatusListener;
import com.ibm.maestro.autoscaling.interaction.OperationFileListener;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * S1, S3-S6 in local mode (ENV mode 1) over the shipped local deployment and topology; the
 * deployment document of S1/S4 lives in the storehouse stand-in on loopback.
 */
public class AutoscalingAgentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static StorageServer store;
    private static StorehouseHttpServer storehouse;
    private static URI deploymentURI;
    private static byte[] shipped;

    private AutoscalingAgent agent;
    private final List<JSONObject> posted = Collections.synchronizedList(new ArrayList<JSONObject>());

    @BeforeClass
    public static void startStorehouse() throws Exception {
        // the monitor work directory (monitor/autoscaling/update) is this test's own
        System.setProperty("alpine.server.dir", tmp.newFolder().getPath() + File.separator);
        shipped = AutoscalingAgentTest.class.getClassLoader().getResourceAsStream("autoscaling/Deployment.json").readAllBytes();
        store = new StorageServer(tmp.newFolder());
        storehouse = new StorehouseHttpServer(store);
        deploymentURI = new URI("http://127.0.0.1:" + storehouse.start(0) + StorehouseHttpServer.CONTEXT + "deployments/d1/deployment.json");
    }

    @AfterClass
    public static void stopStorehouse() {
        storehouse.stop();
    }

    @Before
    public void localMode() throws Exception {
        ENV.setMode(ENV.LOCAL_DEBUG);
        ENV.setData(50f);
        ENV.setRoleStatus(ENV.SCALE_OUT_STATUS);
        DeploymentUtil.updateDeployment(new Deployment(JSONObject.parse(new String(shipped, "UTF-8"))));
        store.put("deployments/d1/deployment.json", shipped, "application/json", null, null);
        agent = new AutoscalingAgent();
        agent.setMetricService((IMetricService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMetricService.class }, (p, m, a) -> {
                    if (m.getName().equals("postMetrics")) {
                        posted.add((JSONObject) a[0]);
                    }
                    return null;
                }));
    }

    @After
    public void cloudMode() {
        ASController.shutdown();
        ENV.setMode(ENV.CLOUD);
        ENV.setData(ENV.SCALE_OUT_DATA);
    }

    /** An agent service named node whose deployment document is the storehouse's. */
    private void bindAgent(final String node) {
        agent.setAgentService((AgentService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AgentService.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getName":
                        return node;
                    case "getNodeInfo":
                        return JSONObject.parse("{\"name\":\"" + node + "\",\"instance\":{\"private-ip\":\"127.0.0.1\"}}");
                    case "getDeploymentObj":
                        return new Deployment(new JsonResource(deploymentURI), client());
                    default:
                        return null;
                    }
                }));
        agent.setCommonService((CommonService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CommonService.class },
                (p, m, a) -> m.getName().equals("getRestClient") ? client() : null));
    }

    private static RestClientx client() {
        return new RestClientx(new GettableHttpClientConfig(HttpClients.createDefault()));
    }

    private static List<RosterEntry> masterOn(String node) {
        RosterEntry master = new RosterEntry("master");
        master.setData("node", node);
        return Collections.singletonList(master);
    }

    private static JSONObject operation(String op) throws Exception {
        return JSONObject.parse("{\"operation\":\"" + op + "\"}");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void masterRunsTheControllerAndEnableRestartsIt() throws Exception {
        bindAgent("Web.11111");
        agent.activate(null);
        agent.rolesChanged(masterOn("Web.11111"), null, null, null, null);
        assertTrue(agent.isMasterAgent());
        assertTrue(ASController.isStarted());
        assertEquals(1, ASController.getInstance().getTaskCount());
        // the roles report RUNNING (simulated in local mode) and the template's task starts
        final IAutoscalingTask task = ASController.getInstance().getTask("Web", "WAS");
        waitFor(() -> "started".equals(task.getStatus()));
        assertEquals("started", task.getStatus());
        // maintenance mode pauses the task until it ends
        DeploymentUtil.getDeployment().setMaintenanceMode(true);
        waitFor(() -> "paused".equals(task.getStatus()));
        assertEquals("paused", task.getStatus());
        DeploymentUtil.getDeployment().setMaintenanceMode(false);
        waitFor(() -> "started".equals(task.getStatus()));
        assertEquals("started", task.getStatus());
        // pause and resume come with a parameters object, as the agent's operations carry one
        agent.getOperationHandler().execute(JSONObject.parse("{\"operation\":\"pause\",\"parameters\":{}}"));
        waitFor(() -> "paused".equals(task.getStatus()));
        assertEquals("paused", task.getStatus());
        agent.getOperationHandler().execute(JSONObject.parse("{\"operation\":\"resume\",\"parameters\":{}}"));
        waitFor(() -> "started".equals(task.getStatus()));
        assertEquals("started", task.getStatus());

        assertEquals("True", agent.getOperationHandler().execute(operation("disable")).get("successful"));
        assertFalse(ASController.isStarted());
        assertEquals("True", agent.getOperationHandler().execute(operation("enable")).get("successful"));
        assertTrue(ASController.isStarted());

        // mastership moves away: the controller stops, and enable starts nothing here
        agent.rolesChanged(masterOn("Web.22222"), null, null, null, null);
        assertFalse(agent.isMasterAgent());
        assertFalse(ASController.isStarted());
        agent.getOperationHandler().execute(operation("enable"));
        assertFalse(ASController.isStarted());
        agent.deactivate(null);
    }

    @Test
    public void aMasterAgainProcessesOperationFiles() throws Exception {
        bindAgent("Web.11111");
        agent.activate(null);
        agent.rolesChanged(masterOn("Web.11111"), null, null, null, null);
        agent.rolesChanged(masterOn("Web.22222"), null, null, null, null);
        agent.rolesChanged(masterOn("Web.11111"), null, null, null, null);
        assertTrue(agent.isMasterAgent());
        File update = new File(AutoscalingAgent.getMonitoringWorkDir(), "autoscaling" + File.separator + "update");
        update.mkdirs();
        final File done = new File(update.getParentFile(), "backup" + File.separator + "again.json");
        Files.writeString(new File(update, "again.json").toPath(), "{\"operation\":\"pause\"}");
        waitFor(done::exists);
        assertTrue(done.exists());
        agent.deactivate(null);
    }

    @Test
    public void stateIsPostedAsScalingMetricAndWrittenToTheDeployment() throws Exception {
        bindAgent("Web.11111");
        ScaleObject so = new ScaleObject("Web");
        // the first state, before the master has written the roles into the document, lands on them once it has
        JSONObject noRoles = JSONObject.parse(new String(shipped, "UTF-8"));
        noRoles.remove("roles");
        store.put("deployments/d1/deployment.json", noRoles.serialize().getBytes("UTF-8"), "application/json", null, null);
        so.updateState("ENABLED");
        store.put("deployments/d1/deployment.json", shipped, "application/json", null, null);
        so.writeState();
        assertEquals("ENABLED", ((JSONObject) ((JSONObject) stored().get("roles")).get("Web.22222.WAS")).get("autoscaling_state"));
        so.updateState("SCALEOUT_PENDING");
        JSONObject packet = posted.get(posted.size() - 1);
        assertEquals("SCALING", ((JSONArray) packet.get("category")).get(0));
        JSONObject scaling = (JSONObject) ((JSONObject) ((JSONArray) packet.get("content")).get(0)).get("SCALING");
        assertEquals("SCALEOUT_PENDING", scaling.get("state"));
        assertEquals("WARNING", scaling.get("availability"));
        assertEquals("SCALEOUT_PENDING", ((JSONObject) ((JSONObject) stored().get("roles")).get("Web.22222.WAS")).get("autoscaling_state"));
    }

    private static JSONObject stored() throws Exception {
        return JSONObject.parse(new String(Files.readAllBytes(new File(store.getRoot(), "deployments/d1/deployment.json").toPath()), "UTF-8"));
    }

    @Test
    public void scaleOutAndScaleInByOperationFiles() throws Exception {
        File update = new File(AutoscalingAgent.getMonitoringWorkDir(), "autoscaling" + File.separator + "update");
        update.mkdirs();
        Files.writeString(new File(update, "out.json").toPath(),
                "{\"operation\":\"scaleOut\",\"parameters\":{\"vmTemplate\":\"Web\",\"roleType\":\"WAS\"}}");
        Files.writeString(new File(update, "in.json").toPath(),
                "{\"operation\":\"scaleIn\",\"parameters\":{\"vmTemplate\":\"Web\",\"roleType\":\"WAS\"}}");
        Files.writeString(new File(update, "pause.json").toPath(), "{\"operation\":\"pause\"}");
        new OperationFileListener().processOperation();

        File backup = new File(update.getParentFile(), "backup");
        JSONObject out = (JSONObject) JSONObject.parse(Files.readString(new File(backup, "out.json").toPath())).get("return");
        assertEquals("True", out.get("successful"));
        assertTrue((String) out.get("return_value"), ((String) out.get("return_value")).contains("Web.x"));
        // scale-in picks the node that is not the master and removes it from the deployment
        JSONObject in = (JSONObject) JSONObject.parse(Files.readString(new File(backup, "in.json").toPath())).get("return");
        assertEquals("True", in.get("successful"));
        assertNull(DeploymentUtil.getDeployment().getInstance("Web.22222"));
        assertNotNull(DeploymentUtil.getDeployment().getInstance("Web.11111"));
        // local mode hands the task the nodes left, where its next scale-in looks for one
        final ScaleObject so = ASController.getInstance().getTask("Web", "WAS").getScaleObject();
        waitFor(() -> !so.getAllNodes().contains("Web.22222"));
        assertEquals(Collections.singletonList("Web.11111"), so.getAllNodes());
        // the controller holds the template's task, so pause is accepted
        JSONObject pause = (JSONObject) JSONObject.parse(Files.readString(new File(backup, "pause.json").toPath())).get("return");
        assertEquals("True", pause.get("successful"));
        // one node left at min 1: a further scale-in is refused
        JSONObject again = agent.getOperationHandler().execute(JSONObject.parse(
                "{\"operation\":\"scaleIn\",\"parameters\":{\"vmTemplate\":\"Web\",\"roleType\":\"WAS\"}}"));
        assertEquals("False", again.get("successful"));
    }

    @Test
    public void localModeSimulatesRoleStatusAndAnswersMetricsFromENV() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        IRoleStatusEvents handler = new IRoleStatusEvents() {
            public void rolesRunning() {
                events.add("RUNNING");
            }

            public void rolesTerminated() {
                events.add("TERMINATED");
            }
        };
        ENV.setRoleStatus(ENV.SCALE_IN_STATUS);
        RoleStatusListener.getInstance().subscribeRoleEventHandler(Collections.singletonList("Web.22222.WAS"), handler, "TERMINATED");
        waitFor(() -> !events.isEmpty());
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(handler, "TERMINATED");
        assertEquals(Collections.singletonList("TERMINATED"), events);

        ENV.setData(42f);
        assertEquals(42f, com.ibm.maestro.autoscaling.data.GenericDataProvider.getMetricHistorical("CPU.Used", "Web.22222", 0, 1).floatValue(), 0);
        assertEquals("Web.22222", new ScaleObject("Web").electNodeForScaleIn());
    }
}
