/*
 * Stores a deployment document with one instance, Web.1, in a StorageServer inside the temporary
 * folder. It serves that document through a DeploymentServiceServer on a free port, and points a
 * WCA collector at the deployment's URL. The AgentService proxy answers isMaster from a flag the
 * test can flip, and the CommonService proxy supplies a REST client. The test expects one array
 * entry per node, with CPU at content[1] and STORAGE at content[2]. Once the flag is false, it
 * expects empty metrics and refused creates.
 */
package com.ibm.maestro.monitor.collector.wca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.storehouse.StorageServer;
import java.lang.reflect.Proxy;
import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M9: the WCA collector reads the nodes' load from the deployment service's describenodes. */
public class CollectorServiceImplTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsNodeMetricsFromDescribenodes() throws Exception {
        StorageServer store = new StorageServer(dir.newFolder());
        store.put("user/deployments/d-1/deployment.json",
                "{\"instances\":{\"Web.1\":{\"id\":\"Web.1\",\"private-ip\":\"127.0.0.1\"}}}".getBytes(), "application/json", null, null);
        DeploymentServiceServer ks = new DeploymentServiceServer(store);
        int port = ks.start(0);
        try {
            // A one-element array lets the lambda read a value the test changes later, since
            // captured locals must be effectively final.
            final boolean[] master = { true };
            CollectorServiceImpl collector = new CollectorServiceImpl();
            collector.setAgentService((AgentService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { AgentService.class }, (p, m, a) -> "isMaster".equals(m.getName()) ? master[0] : null));
            collector.setCommonService((CommonService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CommonService.class },
                    (p, m, a) -> "getRestClient".equals(m.getName()) ? new RestClientx(new GettableHttpClientConfig(HttpClients.createDefault())) : null));
            JSONObject config = new JSONObject();
            config.put("deployment", "http://127.0.0.1:" + port + "/services/deployments/d-1");
            config.put("iaas-config", new JSONObject());
            String id = collector.create(config);
            assertNotNull(id);
            assertEquals("WCA", collector.getMetadata(id).get("collector"));

            JSONObject metrics = collector.getMetrics(id);
            assertEquals("array", metrics.get("type"));
            // Entry 0 is the single stored instance, so server_name is its id, Web.1.
            JSONObject node = (JSONObject) ((JSONArray) metrics.get("array")).get(0);
            assertEquals("Web.1", node.get("server_name"));
            assertEquals("WCA", node.get("collector"));
            JSONObject cpu = (JSONObject) ((JSONObject) ((JSONArray) node.get("content")).get(1)).get("CPU");
            double busy = ((Number) cpu.get("busy_cpu")).doubleValue();
            assertTrue(busy >= 0 && busy <= 100);
            assertTrue(((Number) ((JSONObject) ((JSONObject) ((JSONArray) node.get("content")).get(2)).get("STORAGE")).get("storage_reserved")).longValue() > 0);

            // only the master collects
            master[0] = false;
            // The same id that collected above now gives an empty object once isMaster answers
            // false.
            assertTrue(collector.getMetrics(id).isEmpty());
            // This create uses an empty config while the flag is false.
            assertNull(collector.create(new JSONObject()));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            ks.stop();
        }
    }
}
