/*
 * Runs a WCAIaaS provider, an IaaSFactory and a DeployerExample against an ApplianceServlet served
 * over HTTP on a loopback port, and checks deployments, licences and the shared service registry
 * through them. Class setup stores a cloud document naming the appliance URL, then wires each
 * component by calling its setters and activate through scr. The kernel services, appliance and
 * factory sit in static fields shared by every test. Tests put documents in the store, act through
 * the deployer, factory or registry, and read the appliance's REST resources back to see what it
 * holds.
 */
package com.ibm.maestro.iaas.wca;

import static com.ibm.purescale.security.KernelServices.context;
import static com.ibm.purescale.security.KernelServices.props;
import static com.ibm.purescale.security.KernelServices.scr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.iaas.IaaS;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.internal.PostProvisionerServiceImpl;
import com.ibm.maestro.iaas.internal.RegistryServiceImpl;
import com.ibm.maestro.standin.StandInServer;
import com.ibm.maestro.standin.deployer.DeployerExample;
import com.ibm.maestro.standin.wca.ApplianceServlet;
import com.ibm.purescale.security.KernelServices;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** K7 and K8: the IaaS services and the WCA provider against the appliance stand-in. */
public class WCADeploymentTest {

    /**
     * Shared by every test; its store, common service and user service are what each component
     * below is given.
     */
    public static KernelServices ks;
    static Server appliance;
    /**
     * Base URL of the appliance with the port chosen at start; vms() and the tests build every
     * resource URL from it.
     */
    static String wcaUrl;
    public static IaaSFactory factory;
    static DeployerExample deployer;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("wca.standin.startMillis", "300");
        ks = new KernelServices();
        // Port 0 lets the server pick a free port, which StandInServer.port reads back for the
        // URL.
        appliance = StandInServer.start(0, Collections.<String, HttpServlet>singletonMap("/", new ApplianceServlet()));
        wcaUrl = "http://127.0.0.1:" + StandInServer.port(appliance);
        // Stored under admin/clouds before any component is wired; it names WCA as provider,
        // points wca.url at the local appliance and gives each address, volume and instance step a
        // 60000 ms timeout.
        JSONObject cloud = JSONObject.parse("{\"config\": {\"provider\": \"WCA\", \"wca.url\": \"" + wcaUrl + "\","
            + " \"virtualSystem\": {\"cloud\": \"/resources/clouds/1\"}, \"addressCreateTimeout\": 60000, \"volumeCreateTimeout\": 60000,"
            + " \"instanceCreateTimeout\": 60000, \"instanceDeleteTimeout\": 60000}}");
        ks.store.put("admin/clouds/cloud1.json", cloud.serialize().getBytes("UTF-8"), "application/json", null, null);

        // Each component gets its references first; the provider is added to the factory and the
        // factory is activated with the storehouse URL, and only then is the factory handed to the
        // deployer.
        WCAIaaS wca = new WCAIaaS();
        factory = new IaaSFactory();
        deployer = new DeployerExample();
        scr(wca, "setCommonService", ks.commonService);
        scr(wca, "setUserService", ks.userService);
        scr(factory, "setGlobalContext", ks.gc);
        scr(factory, "setCommonService", ks.commonService);
        scr(factory, "setUserService", ks.userService);
        scr(factory, "addProvider", wca);
        scr(factory, "activate", context(props("storehouse.url", ks.storehouseUrl)));
        scr(deployer, "setIaaSFactory", factory);
        scr(deployer, "setCommonService", ks.commonService);
        scr(deployer, "setUserService", ks.userService);
        deployer.setPollMillis(100);
    }

    @AfterClass
    public static void stop() throws Exception {
        appliance.stop();
        ks.stop();
    }

    /**
     * Writes an empty deployment.json and the given topology under user/deployments/<id>; tests
     * then pass the same id to the deployer or name it in a registry entry.
     */
    public static void deployment(String id, String topology) throws Exception {
        ks.store.put("user/deployments/" + id + "/deployment.json", "{}".getBytes(), "application/json", null, null);
        ks.store.put("user/deployments/" + id + "/topology.json", topology.getBytes("UTF-8"), "application/json", null, null);
    }

    /**
     * Returns the machines of the first virtual system the appliance lists; when none exists the
     * empty systems array itself is returned, so callers can still take size().
     */
    static JSONArray vms() throws Exception {
        URL u = new URL(wcaUrl + "/resources/virtualSystems");
        JSONArray systems = JSONArray.parse(u.openStream());
        return systems.isEmpty() ? systems
            : JSONArray.parse(new URL(wcaUrl + "/resources/virtualSystems/" + ((JSONObject) systems.get(0)).get("id") + "/virtualMachines").openStream());
    }

    @Test
    public void deploymentGetsItsVmsFromTheApplianceAndIsStoppedAgain() throws Exception {
        // Scaling min 2 is why two instances and two appliance machines are expected right after
        // start.
        deployment("d-7", "{\"vm-templates\": [{\"name\": \"web\", \"image\": {\"image-id\": \"img-1\", \"memory\": 1024, \"cpu\": 1},"
            + " \"scaling\": {\"min\": 2, \"max\": 3}}]}");
        Deployment d = deployer.start("d-7");
        assertEquals(2, d.getInstances().size());
        JSONObject doc = JSONObject.parse(new String(ks.store.read("user/deployments/d-7/deployment.json"), "UTF-8"));
        // Walks iaas-config, provider-config and virtualSystem in the stored deployment.json; an
        // id there shows the virtual system was recorded back in the deployment document.
        assertNotNull(((JSONObject) ((JSONObject) ((JSONObject) doc.get("iaas-config")).get("provider-config")).get("virtualSystem")).get("id"));
        for (Instance i : d.getInstances()) {
            assertEquals(Instance.State.RUNNING, i.getState());
            assertTrue(((String) i.get(Instance.InstanceConstants.PUBLIC_IP)).startsWith("127.0.1."));
        }
        assertEquals(2, vms().size());

        // a machine that goes away is replaced
        JSONObject gone = (JSONObject) vms().get(0);
        // Deletes one machine directly on the appliance, bypassing the deployer; 204 confirms the
        // appliance removed it.
        HttpURLConnection del = (HttpURLConnection) new URL(wcaUrl + "/resources/virtualSystems/"
            + ((JSONObject) JSONArray.parse(new URL(wcaUrl + "/resources/virtualSystems").openStream()).get(0)).get("id")
            + "/virtualMachines/" + gone.get("id")).openConnection();
        del.setRequestMethod("DELETE");
        assertEquals(204, del.getResponseCode());
        // Two monitor passes around a 400 ms sleep let the deployer notice the lost machine and
        // bring the count back to the scaling minimum of 2.
        deployer.monitor("d-7");
        Thread.sleep(400);
        deployer.monitor("d-7");
        assertEquals(2, vms().size());

        // Stopping must leave every instance TERMINATED and remove the virtual system, so the
        // appliance's system list ends empty.
        d = deployer.stop("d-7");
        for (Instance i : d.getInstances()) {
            assertEquals(Instance.State.TERMINATED, i.getState());
        }
        assertTrue(JSONArray.parse(new URL(wcaUrl + "/resources/virtualSystems").openStream()).isEmpty());
    }

    @Test
    public void licenceIsRegisteredAndUnregistered() throws Exception {
        IaaS iaas = factory.getIaaS();
        JSONObject licence = new JSONObject();
        licence.put("productid", "5725-D65");
        licence.put("licensetype", "PVU");
        // The same licence registered twice must return the same positive id; after unregistering
        // it, the appliance's pidConfiguration list is empty.
        int id = iaas.registerLicense(licence);
        assertTrue(id > 0);
        assertEquals(id, iaas.registerLicense(licence));
        iaas.unregisterLicense(id);
        assertTrue(JSONArray.parse(new URL(wcaUrl + "/resources/pidConfiguration").openStream()).isEmpty());
    }

    @Test
    public void sharedServiceRegistryIsPutReadAndDeleted() throws Exception {
        // The registry and its post-provisioner service are wired by hand in the same
        // setter-then-activate order; the post-provisioner is activated with no properties.
        RegistryServiceImpl registry = new RegistryServiceImpl();
        PostProvisionerServiceImpl postProvisioners = new PostProvisionerServiceImpl();
        scr(postProvisioners, "activate", context(null));
        scr(registry, "setCommonService", ks.commonService);
        scr(registry, "setPostProvisionerService", postProvisioners);
        scr(registry, "activate", context(props("storehouse.url", ks.storehouseUrl)));
        // A deployment with no vm-templates is stored so that d-9, named in the registry entry
        // below, exists in the store.
        deployment("d-9", "{\"vm-templates\": []}");
        // The client runs as the server subject and is closed in finally, whether or not an
        // assertion fails.
        RestClientx client = ks.commonService.getRestClient(ks.userService.getServerSubject());
        try {
            JSONObject reg = JSONObject.parse("{\"deployment-id\": \"d-9\", \"parms\": {\"host\": \"10.0.0.5\", \"port\": 50000}}");
            // Entries are keyed by service name, group and version; a read under another
            // deployment id (d-client) still returns the stored parms, and delete removes
            // admin/registry/cg-1/db2/1.0/registry.json.
            registry.putRegistry(client, "db2", "cg-1", "1.0", reg);
            JSONObject parms = (JSONObject) registry.getRegistry(client, "db2", "cg-1", "1.0", "d-client");
            assertEquals("10.0.0.5", parms.get("host"));
            registry.deleteRegistry(client, "db2", "cg-1", "1.0");
            assertFalse(ks.store.exists("admin/registry/cg-1/db2/1.0/registry.json"));
        } finally {
            client.close();
        }
    }
}
