package com.ibm.maestro.util.wrapper;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import zero.json.Json;

/**
 * C5: the client library for the kernel services against the stand-ins (its user and group
 * calls go through the kernelservices server: KernelServicesServerIT).
 */
public class ClientLibraryTest extends ConsoleFixture {

	static StorageServer store;

	@BeforeClass
	public static void setUp() throws Exception {
		store = webappStandIns();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void applicationIsCreatedListedDeployedAndItsDeploymentRead() throws Exception {
		session("admin", 1);
		String appId = (String) AppModelManager.create("shop", "application", "webapp", "1.0").get("app_id");
		put(store, "user/applications/" + appId + "/artifacts/bindings.json", "{}");
		AppModelManager.save(appId, (Map<String, Object>) Json.decode("{\"model\": {\"name\": \"shop\", \"patterntype\": \"webapp\","
				+ " \"version\": \"1.0\", \"nodes\": [{\"id\": \"web\", \"type\": \"WAR\"}], \"links\": []}}"), null);
		List<Map<String, Object>> list = AppModelManager.getList();
		assertEquals(1, list.size());
		assertEquals(appId, list.get(0).get("app_id"));
		assertEquals("shop", list.get(0).get("app_name"));
		// the save keeps the bindings file beside the artifacts, which the model does not name
		assertTrue(store.exists("user/applications/" + appId + "/artifacts/bindings.json"));

		String deploymentId = (String) DeploymentManager.create(appId).get("deployment_id");
		Map<String, Object> deployed = (Map<String, Object>) Json.decode(new String(
				store.read("user/deployments/" + deploymentId + "/appmodel.json"), StandardCharsets.UTF_8));
		assertEquals("web", ((Map<String, Object>) ((List<?>) ((Map<String, Object>) deployed.get("model")).get("nodes")).get(0)).get("id"));
		assertTrue((String) DeploymentManager.get(deploymentId).get("deployment"), ((String) DeploymentManager.get(deploymentId).get("deployment")).endsWith("/deployment.json"));
		try {
			DeploymentManager.get("d-none");
			fail();
		} catch (MaestroResourceNotFoundException e) {
			// answered 404
		}
	}

	@Test
	public void deploymentDetailsLeaveOutTheInstanceOfANodeThatHasNone() throws Exception {
		session("admin", 1);
		put(store, "user/deployments/d-9/deployment.json", "{\"roles\": {\"web.1.WAR\": {\"node\": \"web.1\", \"status\": \"RUNNING\"}}, \"instances\": {}}");
		put(store, "user/deployments/d-9/topology.json", "{\"vm-templates\": [{\"name\": \"web\", \"roles\": [{\"name\": \"WAR\","
				+ " \"external-uri\": [{\"ENDPOINT\": \"http://{SERVER}\"}]}]}]}");
		List<?> roles = (List<?>) DeploymentManager.getDeploymentDetails("d-9").get("roles");
		assertEquals(1, roles.size());
		assertTrue(((List<?>) ((Map<?, ?>) roles.get(0)).get("instances")).isEmpty());
	}
}
