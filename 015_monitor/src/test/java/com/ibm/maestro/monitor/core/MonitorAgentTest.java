package com.ibm.maestro.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.monitor.leader.HealthLinkUpdater;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.collector.itmosagent.ITMOSCollector;
import com.ibm.maestro.monitor.collector.itmosagent.request.DataFetcher;
import com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.standin.itm.OSAgentServer;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import com.ibm.ws.jetty.deploy.ApplicationServlet;
import java.net.InetSocketAddress;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * M1-M5 on one agent: MonitorAgent activated as its descriptor wires it (agent service, common
 * service, collectors bound before activate), the ITM OS agent stand-in and the storehouse
 * stand-in (holding deployment.json) on loopback, its REST API served by Wink in Jetty at /monitor; monitor ENV local mode reads the deployment
 * model from test/Deployment.json.
 */
public class MonitorAgentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<RosterListener> rosterListeners = new ArrayList<RosterListener>();
    private final List<Object> registered = Collections.synchronizedList(new ArrayList<Object>());
    private final Map<ServiceReference, Object> services = new java.util.HashMap<ServiceReference, Object>();

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> m.getDeclaringClass() != Object.class ? h.invoke(p, m, a)
                : "equals".equals(m.getName()) ? p == a[0] : "hashCode".equals(m.getName()) ? (Object) System.identityHashCode(p) : type.getSimpleName());
    }

    private static RestClientx client() {
        return new RestClientx(new GettableHttpClientConfig(HttpClients.createDefault()));
    }

    private ServiceReference collector(final String name, ICollectorService service) {
        ServiceReference ref = proxy(ServiceReference.class, (p, m, a) -> "getProperty".equals(m.getName()) && "component.name".equals(a[0]) ? name : null);
        services.put(ref, service);
        return ref;
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (int i = 0; i < 300 && (v == null || Boolean.FALSE.equals(v)); i++) {
            Thread.sleep(100);
            v = value.get();
        }
        return v;
    }

    private static RosterEntry running(String name) {
        RosterEntry e = new RosterEntry(name);
        e.setData("status", "RUNNING");
        return e;
    }

    /** The roster tells every listener, nodes first as the RosterWatcher does: the nodes RUNNING, then the master role on master and the roles. */
    private void roster(String master, String role, String node) {
        List<RosterEntry> roles = new ArrayList<RosterEntry>();
        RosterEntry m = running("master");
        m.setData("node", master);
        roles.add(m);
        if (role != null) {
            roles.add(running(role));
        }
        List<RosterListener> listeners = new ArrayList<RosterListener>(rosterListeners);
        if (node != null) {
            for (RosterListener l : listeners) {
                l.nodesChanged(Collections.singletonMap(node, running(node)), null, null, null, null);
            }
        }
        for (RosterListener l : listeners) {
            l.rolesChanged(roles, null, null, null, null);
        }
    }

    @Test
    public void monitoringOnTheMasterAgent() throws Exception {
        // the monitor's work directory (monitor/) is this test's own (each test class runs in its own JVM)
        System.setProperty("alpine.server.dir", tmp.newFolder().getPath() + File.separator);
        OSAgentServer itm = new OSAgentServer(0);
        System.setProperty(DataFetcher.URL_PROPERTY, "http://127.0.0.1:" + itm.start());
        StorageServer store = new StorageServer(tmp.newFolder());
        byte[] doc = getClass().getClassLoader().getResourceAsStream("test/Deployment.json").readAllBytes();
        store.put("user/deployments/d-1/deployment.json", doc, "application/json", null, null);
        store.put("user/deployments/d-1/topology.json", getClass().getClassLoader().getResourceAsStream("test/Topology.json").readAllBytes(), "application/json", null, null);
        store.put("admin/registry/cg-1/ITM/1.0/registry.json", "{\"deployment-id\":\"d-itm\",\"parms\":{\"health_url\":\"http://127.0.0.1/itm\"}}".getBytes(), "application/json", null, null);
        StorehouseHttpServer storehouse = new StorehouseHttpServer(store);
        String storehouseURL = "http://127.0.0.1:" + storehouse.start(0) + "/storehouse/";
        final URI docURI = new URI(storehouseURL + "user/deployments/d-1/deployment.json");
        // the kernel's deployment service answers the shared service registry (the local deployment document names no port)
        DeploymentServiceServer ks = new DeploymentServiceServer(store, storehouseURL);
        java.lang.reflect.Field registryBase = HealthLinkUpdater.class.getDeclaredField("registryBaseURL");
        registryBase.setAccessible(true);
        registryBase.set(null, "http://127.0.0.1:" + ks.start(0) + "/services/registry/");
        ENV.setMode(ENV.LOCAL_DEBUG);
        MonitorAgent ma = new MonitorAgent();
        Server web = null;
        try {
            ma.setAgentService(proxy(AgentService.class, (p, m, a) -> {
                switch (m.getName()) {
                case "getName":
                    return "Web.1";
                case "isMaster":
                    return true;
                case "getBulletinBoard":
                    return new stubs.platform.InProcessBulletinBoardFactory("Web.1").findBulletinBoard("monitortest");
                case "getNodeInfo":
                    return JSONObject.parse("{\"name\":\"Web.1\",\"deployment.id\":\"d-1\",\"instance\":{\"private-ip\":\"127.0.0.1\"}}");
                case "addRosterListener":
                    return rosterListeners.add((RosterListener) a[0]);
                case "getDeploymentObj":
                    return new Deployment(new JsonResource(docURI), client());
                default:
                    return null;
                }
            }));
            ma.setCommonService(proxy(CommonService.class, (p, m, a) -> "getRestClient".equals(m.getName()) ? client() : null));
            ma.bindCollector(collector("com.ibm.maestro.monitor.collector.itmosagent", new ITMOSCollector()));
            ma.bindCollector(collector("com.ibm.maestro.monitor.collector.script", new ScriptCollectorServiceImpl()));
            final BundleContext bc = proxy(BundleContext.class, (p, m, a) -> {
                if ("registerService".equals(m.getName())) {
                    registered.add(a[1]);
                    return proxy(ServiceRegistration.class, (p2, m2, a2) -> null);
                }
                return "getService".equals(m.getName()) ? services.get(a[0]) : "ungetService".equals(m.getName()) ? (Object) services.containsKey(a[0]) : null;
            });
            ma.activate(proxy(ComponentContext.class, (p, m, a) -> "getBundleContext".equals(m.getName()) ? bc
                    : "getProperties".equals(m.getName()) ? new Hashtable<String, Object>() : null));

            // M1: metric service registered; the default ITM OS collector runs for this node
            final IMetricService metrics = ma.getMetricService();
            assertTrue(registered.contains(metrics));
            JSONObject defaultReg = ma.getCollectorManager().getWorkerRegistrations().iterator().next();
            assertEquals("Web.1", defaultReg.get("node"));
            assertEquals("lz", ((JSONObject) defaultReg.get("config")).get("platform"));
            // one report, as on a reboot: the node is RUNNING before this agent becomes master, and
            // the master takes that state in when it starts collecting (no later report comes)
            roster("Web.1", "Web.1.WAS", "Web.1");
            assertTrue(ma.isMasterAgent());

            // M3: the posted OS metrics reach the master's caches; M4: and its REST API
            JSONObject cpu = waitFor(() -> metrics.getServerRealtime("Web.1", "CPU"));
            assertNotNull(((JSONObject) cpu.get("CPU")).get("busy_cpu"));
            web = new Server(new InetSocketAddress("127.0.0.1", 0));
            new ServletContextHandler(web, "/monitor").addServlet(new ServletHolder(new ApplicationServlet(new RESTResources())), "/*");
            web.start();
            String monitor = "http://127.0.0.1:" + web.getConnectors()[0].getLocalPort() + "/monitor";
            assertEquals("true", JSONObject.parse(get(monitor + "/status", 200)).get("master_node"));
            for (String cat : Arrays.asList("CPU", "MEMORY", "DISK", "NETWORK")) {
                assertTrue(cat, JSONObject.parse(get(monitor + "/deployments/d-1/servers/Web.1/metrics/" + cat, 200)).containsKey(cat));
            }
            JSONObject deployment = JSONObject.parse(get(monitor + "/deployments/d-1", 200));
            assertEquals("a-1", ((JSONObject) deployment.get("appliance")).get("appliance_id"));
            assertEquals("Web.1", ((JSONObject) ((com.ibm.json.java.JSONArray) deployment.get("SERVERS")).get(0)).get("server_name"));

            // M2: a script collector registered by a file in collectors/register; its role metrics are served
            File script = tmp.newFile("app.sh");
            Files.writeString(script.toPath(), "#!/bin/sh\necho '{\"category\":[\"APP\"],\"content\":[{\"APP\":{\"users\":3}}]}'\n");
            script.setExecutable(true);
            File meta = tmp.newFile("app.json");
            Files.writeString(meta.toPath(), "{\"update_interval\":15,\"category\":[\"APP\"],\"metadata\":[{\"APP\":{\"metrics\":[{\"attribute_name\":\"users\",\"metric_name\":\"users\",\"metric_type\":\"COUNTER\"}]}}]}");
            File register = new File(MonitorAgent.getMonitorDir(), "collectors" + File.separator + "register");
            register.mkdirs();
            Files.writeString(new File(register, "app" + System.nanoTime() + ".json").toPath(),
                    "{\"collector\":\"com.ibm.maestro.monitor.collector.script\",\"node\":\"Web.1\",\"role\":\"Web.1.WAS\","
                            + "\"config\":{\"metafile\":\"" + meta + "\",\"executable\":\"" + script + "\"}}");
            JSONObject app = waitFor(() -> metrics.getRoleRealtime("Web.1.WAS", "APP"));
            assertNotNull(app);
            assertTrue(JSONObject.parse(get(monitor + "/deployments/d-1/roles/Web.1.WAS/metrics/APP", 200)).containsKey("APP"));

            // M5: HEALTH written into deployment.json; a connection update file is processed
            final File stored = new File(store.getRoot(), "user/deployments/d-1/deployment.json");
            assertNotNull(waitFor(() -> parse(stored).get("health")));
            File update = new File(MonitorAgent.getMonitorDir(), "connection" + File.separator + "update");
            update.mkdirs();
            // connect: the health link of the registry lands on the servers
            Files.writeString(new File(update, "connect.json").toPath(), "{\"service\":\"ITM\",\"operation\":\"connect\"}");
            final JSONObject none = new JSONObject();
            assertEquals("http://127.0.0.1/itm", waitFor(() -> ((JSONObject) ((JSONObject) parse(stored).getOrDefault("instances", none)).getOrDefault("Web.1", none)).get("health-url")));
            Files.writeString(new File(update, "itm.json").toPath(), "{\"service\":\"ITM\",\"operation\":\"disconnect\"}");
            waitFor(() -> Boolean.FALSE.equals(parse(stored).get("itm_connect")));
            assertEquals(Boolean.FALSE, parse(stored).get("itm_connect"));

            // M4: another agent is master now, so this one answers 503
            roster("Web.2", null, null);
            assertFalse(ma.isMasterAgent());
            get(monitor + "/deployments/d-1/servers/Web.1/metrics/CPU", 503);
        } finally {
            if (web != null) {
                web.stop();
            }
            ma.deactivate(null);
            ENV.setMode(ENV.CLOUD);
            storehouse.stop();
            ks.stop();
            itm.stop();
            System.clearProperty(DataFetcher.URL_PROPERTY);
        }
    }

    /** GET through the monitor's JAX-RS application; the expected status, and the body. */
    private static String get(String url, int status) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(url, status, c.getResponseCode());
        return status == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : null;
    }

    private static JSONObject parse(File f) {
        try {
            return JSONObject.parse(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
