package com.ibm.maestro.iaas.wca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.utils.GenerateKeysAndTokens;
import com.ibm.maestro.standin.StandInServer;
import com.ibm.maestro.standin.sts.TokenServiceHandler;
import com.ibm.maestro.standin.wca.ApplianceServlet;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.launcher.Launcher;

/**
 * The kernelservices server started by the launcher from the sample server.cfg (URLs pointed at
 * the storehouse, token service and appliance stand-ins on ephemeral loopback ports, keys and
 * tokens made by GenerateKeysAndTokens): its components join, and the deployer example's stanza
 * (action=monitor) deploys the sample d-7 through IaaSFactory and the WCA provider until both
 * instances run, its service-registry section writes its registry document, and a machine that
 * goes away is replaced in the same virtual system.
 */
public class KernelServicesServerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverStartsAndDeploysTheSample() throws Exception {
        File usr = tmp.newFolder("usr");
        File security = new File(usr, "resources/security");
        new File(usr, "servers/kernelservices").mkdirs();
        new File(usr, "servers/storehouse").mkdirs();
        new GenerateKeysAndTokens(security.getPath(), null, null).start();

        File data = tmp.newFolder("storehouse");
        StorageServer store = new StorageServer(data);
        StorehouseHttpServer storehouse = new StorehouseHttpServer(store);
        int port = storehouse.start(0);
        storehouse.addContext(TokenServiceHandler.CONTEXT, TokenServiceHandler.create(new File(security, GenerateKeysAndTokens.propFileName), store));
        Server appliance = StandInServer.start(0, Collections.<String, HttpServlet>singletonMap("/", new ApplianceServlet()));
        Launcher launcher = null;
        try {
            for (String doc : new String[] { "admin/clouds/cloud1.json", "user/deployments/d-7/deployment.json", "user/deployments/d-7/topology.json" }) {
                String text = new String(Files.readAllBytes(new File("usr/samples/kernelservices", doc).toPath()), StandardCharsets.UTF_8);
                store.put(doc, text.replace("127.0.0.1:9446", "127.0.0.1:" + StandInServer.port(appliance)).getBytes(StandardCharsets.UTF_8),
                    "application/json", null, null);
            }
            Map<String, Map<String, String>> cfg = Launcher.readStanzas(new File("usr/servers/kernelservices/server.cfg"),
                new LinkedHashMap<String, Map<String, String>>());
            Writer w = new FileWriter(new File(usr, "servers/kernelservices/server.cfg"));
            cfg.remove("TokenService"); // the storehouse and token service above stand in for it
            for (Map.Entry<String, Map<String, String>> s : cfg.entrySet()) {
                w.write(s.getKey() + " {\n");
                for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                    String value = e.getValue().replace("127.0.0.1:9444", "127.0.0.1:" + port).replace("target/storehouse", data.getPath())
                        .replace("target/audit-tmp", tmp.getRoot() + "/audit-tmp");
                    w.write("\t" + e.getKey() + "=" + value + "\n");
                }
                w.write("}\n");
            }
            w.write("DeployerExample {\n\tdeployment=d-7\n\taction=monitor\n\tpoll.millis=200\n}\n");
            w.close();

            // as the run script starts it: the bundle's embedded libraries are not on the class path
            Thread.currentThread().setContextClassLoader(null);
            launcher = new Launcher(usr, "kernelservices", new File(System.getProperty("bundles.dir", "target/bundles")),
                new File(System.getProperty("bundle")));
            launcher.start();

            String registry = "admin/registry/cloud1/ITM/1.0/registry.json";
            JSONObject instances = running(store, registry, null, null);
            assertEquals(String.valueOf(instances), 2, instances.size());
            for (Object i : instances.values()) {
                assertEquals(String.valueOf(instances), "RUNNING", ((JSONObject) i).get("status"));
            }
            assertEquals("d-7", JSONObject.parse(new String(store.read(registry), StandardCharsets.UTF_8)).get("deployment-id"));
            String wca = "http://127.0.0.1:" + StandInServer.port(appliance) + "/resources/virtualSystems";
            JSONArray systems = JSONArray.parse(new URL(wca).openStream());
            assertEquals("d-7", ((JSONObject) systems.get(0)).get("name"));

            // a machine that goes away is replaced in the same virtual system
            String vms = wca + "/" + ((JSONObject) systems.get(0)).get("id") + "/virtualMachines";
            String gone = String.valueOf(((JSONObject) JSONArray.parse(new URL(vms).openStream()).get(0)).get("id"));
            HttpURLConnection del = (HttpURLConnection) new URL(vms + "/" + gone).openConnection();
            del.setRequestMethod("DELETE");
            assertEquals(204, del.getResponseCode());
            instances = running(store, registry, vms, gone);
            assertEquals(String.valueOf(instances), 2, instances.size());
            JSONArray machines = JSONArray.parse(new URL(vms).openStream());
            assertEquals(String.valueOf(machines), 2, machines.size());
            assertFalse(String.valueOf(machines), ids(machines).contains(gone));
            assertEquals(1, JSONArray.parse(new URL(wca).openStream()).size());
        } finally {
            if (launcher != null) {
                launcher.stop();
            }
            appliance.stop();
            storehouse.stop();
        }
    }

    /** d-7's instances once two are RUNNING, its registry document is written and the appliance's vms no longer hold gone. */
    private static JSONObject running(StorageServer store, String registry, String vms, String gone) throws Exception {
        JSONObject instances = null;
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            instances = (JSONObject) JSONObject.parse(new String(store.read("user/deployments/d-7/deployment.json"), StandardCharsets.UTF_8))
                .get("instances");
            int running = 0;
            for (Object i : instances == null ? Collections.emptySet() : instances.values()) {
                if ("RUNNING".equals(((JSONObject) i).get("status"))) running++;
            }
            JSONArray machines = vms == null ? null : JSONArray.parse(new URL(vms).openStream());
            if (running == 2 && store.exists(registry) && (vms == null || machines.size() == 2 && !ids(machines).contains(gone))) break;
            Thread.sleep(500);
        }
        return instances;
    }

    private static List<String> ids(JSONArray machines) {
        List<String> ids = new ArrayList<String>();
        for (Object m : machines) {
            ids.add(String.valueOf(((JSONObject) m).get("id")));
        }
        return ids;
    }
}
