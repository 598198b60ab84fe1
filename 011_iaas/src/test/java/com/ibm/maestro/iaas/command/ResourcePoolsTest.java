/*
 * Exercises StartInstances against the WCA environment that WCADeploymentTest starts and stops
 * around the class. startInstances stores a one-template topology built on the shared address and
 * storage templates, builds the deployment and topology from its storehouse URI, copies the cloud
 * provider config with a chosen address creation timeout, and calls newDeployment. Tests then call
 * generateImages, createResources and resourcesAvailable in that order. Fixed pools too small for
 * the instance count are refused while startInstances runs, and ids consumed by createResources no
 * longer appear in the stored deployment document.
 */
package com.ibm.maestro.iaas.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.wca.WCADeploymentTest;

import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed address and volume pools of a new deployment, and the resource creation timeout. */
public class ResourcePoolsTest {

    @BeforeClass
    public static void start() throws Exception {
        WCADeploymentTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        WCADeploymentTest.stop();
    }

    /**
     * pub is a fixed pool of two address ids, dyn an automatic one, and disk a fixed pool of one
     * volume id.
     */
    private static final String TEMPLATES = "\"ipaddr-templates\": [{\"name\": \"pub\", \"parms\": {\"type\": \"fixed\", \"ids\": [\"ip-1\", \"ip-2\"]}},"
        + " {\"name\": \"dyn\", \"parms\": {\"type\": \"auto\"}}],"
        + " \"storage-templates\": [{\"name\": \"disk\", \"parms\": {\"type\": \"fixed\", \"ids\": [\"vol-1\"], \"size\": 10}}]";

    private static StartInstances startInstances(String id, String vm, long addressTimeout, RestClientx client) throws Exception {
        String topology = "{" + TEMPLATES + ", \"vm-templates\": [{\"name\": \"web\", \"image\": {\"image-id\": \"img-1\", \"memory\": 512, \"cpu\": 1}, "
            + vm + "}]}";
        WCADeploymentTest.deployment(id, topology);
        URI dep = new URI(WCADeploymentTest.ks.storehouseUrl + "user/deployments/" + id + "/deployment.json");
        Deployment deployment = new Deployment(new JsonResource(dep), client);
        StartInstances start = new StartInstances(deployment, new Topology(dep, JSONObject.parse(topology)),
            WCADeploymentTest.factory.getIaaS(), new HashMap<String, Object>());
        IaaSConfig config = new IaaSConfig();
        IaaSConfig.ProviderConfig provider = new IaaSConfig.ProviderConfig();
        provider.getProviderConfig().putAll((JSONObject) WCADeploymentTest.factory.getCloudProviderConfig().get("config"));
        // Only the address creation timeout differs between callers; the rest comes from the
        // factory's cloud provider config.
        provider.put(IaaSConfig.ProviderConfig.ProviderConfigConstants.ADDRESS_CREATE_TIMEOUT, Long.valueOf(addressTimeout));
        config.setProviderConfig(provider);
        start.newDeployment(client, dep, config, "u-0", new JSONObject());
        return start;
    }

    /**
     * Returns the message key of the IaaSException that startInstances is expected to raise;
     * fail's AssertionError is not caught here, so a start that succeeds fails the test.
     */
    private static String refused(String id, String vm, RestClientx client) throws Exception {
        try {
            startInstances(id, vm, 60000, client);
            fail("the pool was not checked");
            return null;
        } catch (IaaSException e) {
            return e.getMessageKey();
        }
    }

    @Test
    public void fixedPoolsMustHoldAnIdForEveryInstance() throws Exception {
        RestClientx client = WCADeploymentTest.ks.commonService.getRestClient(WCADeploymentTest.ks.userService.getServerSubject());
        try {
            // Scaling up to 3 needs three addresses, but pub holds two.
            assertEquals("NOT_ENOUGH_ADDRESS_IDS", refused("d-p1", "\"ipaddr\": [{\"ipaddr-ref\": \"pub\"}], \"scaling\": {\"min\": 1, \"max\": 3}", client));
            // Scaling up to 2 needs two volumes, but disk holds one.
            assertEquals("NOT_ENOUGH_VOLUME_IDS", refused("d-p2", "\"storage\": [{\"storage-ref\": \"disk\", \"mount-point\": \"/data\"}],"
                + " \"scaling\": {\"min\": 1, \"max\": 2}", client));

            // With no scaling section, the ids in each pool suffice.
            StartInstances start = startInstances("d-p3", "\"ipaddr\": [{\"ipaddr-ref\": \"pub\"}], \"storage\": [{\"storage-ref\": \"disk\","
                + " \"mount-point\": \"/data\"}]", 60000, client);
            start.generateImages(client);
            start.createResources(client);
            JSONObject doc = JSONObject.parse(new String(WCADeploymentTest.ks.store.read("user/deployments/d-p3/deployment.json"), "UTF-8"));
            // After createResources ip-1 has been used, so only ip-2 remains, and the single
            // volume id is gone.
            assertEquals("[\"ip-2\"]", ((JSONArray) ((JSONObject) doc.get("ipaddrs")).get("pub")).toString());
            assertEquals("[]", ((JSONArray) ((JSONObject) doc.get("volumes")).get("disk")).toString());
        } finally {
            // The client is closed even when an assertion fails.
            client.close();
        }
    }

    @Test
    public void resourcesNotAvailableWithinTheTimeoutFailTheDeployment() throws Exception {
        RestClientx client = WCADeploymentTest.ks.commonService.getRestClient(WCADeploymentTest.ks.userService.getServerSubject());
        try {
            // an address the appliance locks for the deployment is attached, not yet available
            StartInstances waiting = startInstances("d-t1", "\"ipaddr\": [{\"ipaddr-ref\": \"dyn\"}]", 60000, client);
            waiting.generateImages(client);
            waiting.createResources(client);
            // Within the 60000 timeout, an address that is not yet available makes
            // resourcesAvailable answer false instead of throwing.
            assertFalse(waiting.resourcesAvailable(client));

            // With a timeout of 0, the same wait throws TimeoutException.
            StartInstances late = startInstances("d-t2", "\"ipaddr\": [{\"ipaddr-ref\": \"dyn\"}]", 0, client);
            late.generateImages(client);
            late.createResources(client);
            try {
                late.resourcesAvailable(client);
                fail("no timeout");
            } catch (TimeoutException expected) {
            }
        } finally {
            client.close();
        }
    }
}
