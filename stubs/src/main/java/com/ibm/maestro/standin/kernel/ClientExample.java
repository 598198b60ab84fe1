/*
 * Example (not a stand-in): drives the console's client library against the kernelservices
 * server (its REST front on <kernel services URL>, default https://127.0.0.1:9443, behind the
 * request security) and the storehouse on the same host, port 9444, as the console's
 * trust framework signs the requests: the console's key file (IT_TOKEN, IT_PRIVATE_KEY, as
 * GenerateKeysAndTokens writes them) is <key file>, and the console's own token is the current
 * token (as MaestroTokenService sets it). It stores a pattern type "webapp" 1.0 with one plug-in
 * providing the component type "WAR" in the storehouse's data directory, then creates, saves and
 * lists an application, deploys it, reads the deployment, creates user "alice" (password
 * "secret", kept; one of an earlier run is removed first), puts her in a new group "devs", takes
 * her out and in again and removes the group.
 * The JVM's trust store must trust the server's certificate (-Djavax.net.ssl.trustStore=...).
 * Run: java -cp ... com.ibm.maestro.standin.kernel.ClientExample <data dir> <key file> [<kernel services URL>]
 */
package com.ibm.maestro.standin.kernel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.ui.user.rest.GroupManager;
import com.ibm.maestro.ui.user.rest.UserRegistryManager;
import com.ibm.maestro.util.TokenUtil;
import com.ibm.maestro.util.TrustFrameworkUtils;
import com.ibm.maestro.util.wrapper.AppModelManager;
import com.ibm.maestro.util.wrapper.DeploymentManager;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.json.Json;

public class ClientExample {

	public static void main(String[] args) throws Exception {
		StorageServer store = new StorageServer(new File(args[0]));
		put(store, "admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}");
		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web application\"}]");

		Main.loadConfig(Main.class.getClassLoader().getResourceAsStream("config/zero.config"));
		Main.loadConfig(new ByteArrayInputStream(("/config/kernelservice/url = \"" + (args.length > 2 ? args[2] : "https://127.0.0.1:9443") + "\"\n"
				+ "/config/security/trustFramework/keyFile = \"" + new File(args[1]).getAbsolutePath().replace("\\", "/") + "\"").getBytes(StandardCharsets.UTF_8)));
		int rc = 0;
		try {
			run();
		} catch (Throwable t) {
			t.printStackTrace();
			rc = 1;
		}
		System.exit(rc);
	}

	@SuppressWarnings("unchecked")
	public static void run() throws Exception {
		GlobalContext.beginRequest(null);
		GlobalContext.zput("/request/subject/remoteUser", "admin");
		TokenUtil.setCurrentToken(TrustFrameworkUtils.instance.getOwningProcessToken());

		Map<String, Object> app = AppModelManager.create("shop", "application", "webapp", "1.0");
		String appId = (String) app.get("app_id");
		System.out.println("created " + appId + " " + app.get("app_name"));
		AppModelManager.save(appId, (Map<String, Object>) Json.decode("{\"model\": {\"name\": \"shop\", \"patterntype\": \"webapp\","
				+ " \"version\": \"1.0\", \"nodes\": [{\"id\": \"web\", \"type\": \"WAR\"}], \"links\": []}}"), null);
		for (Map<String, Object> a : AppModelManager.getList()) System.out.println("listed " + a.get("app_id") + " " + a.get("app_name"));

		Map<String, Object> deployment = DeploymentManager.create(appId);
		String deploymentId = (String) deployment.get("deployment_id");
		System.out.println("deployed " + deploymentId + " " + deployment.get("status"));
		System.out.println("deployment " + DeploymentManager.get(deploymentId));

		try {
			UserRegistryManager.removeUser("alice");
		} catch (MaestroResourceNotFoundException e) {
			// none from an earlier run
		}
		UserRegistryManager.createUserRegistry("alice", "secret");
		System.out.println("group " + GroupManager.createGroup("devs", "Developers", Arrays.asList("alice")));
		System.out.println("alice in devs: " + GroupManager.isMemberInGroup("devs", "alice"));
		GroupManager.removeMember("devs", "alice");
		System.out.println("alice in devs: " + GroupManager.isMemberInGroup("devs", "alice"));
		GroupManager.addMember("devs", "alice");
		System.out.println("alice in devs: " + GroupManager.isMemberInGroup("devs", "alice"));
		System.out.println("group devs removed: " + GroupManager.removeGroup("devs"));
		System.out.println("done: user alice, password secret");
	}

	private static void put(StorageServer store, String path, String json) throws Exception {
		store.put(path, json.getBytes(StandardCharsets.UTF_8), "application/json", null, null);
	}
}
