/*
 * Example (not a stand-in): drives the console's client library for the kernel services against
 * the stand-ins on this machine's loopback. It starts the storehouse stand-in on <host>:9444
 * (the port the client derives from the kernel services URL) and the kernel services stand-in on
 * <host>:<port> (host default 127.0.0.1, port default any free one), both over the data directory, stores a pattern type "webapp" 1.0 with one
 * plug-in providing the component type "WAR", then creates, saves and lists an application,
 * deploys it, reads the deployment and manages a user and a group. The console's key file (new
 * key pairs) is written to <data dir>/keysNtokens.properties.
 * Run: java -cp ... com.ibm.maestro.standin.kernel.ClientExample <data dir> [<loopback host> [<kernel services port>]]
 */
package com.ibm.maestro.standin.kernel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.maestro.ui.user.rest.GroupManager;
import com.ibm.maestro.ui.user.rest.UserRegistryManager;
import com.ibm.maestro.util.RSAUtils;
import com.ibm.maestro.util.wrapper.AppModelManager;
import com.ibm.maestro.util.wrapper.DeploymentManager;
import com.sun.net.httpserver.HttpServer;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.json.Json;

public class ClientExample {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		StorageServer store = new StorageServer(new File(args[0]));
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		HttpServer storehouse = HttpServer.create(new InetSocketAddress(host, 9444), 0);
		new StorehouseHttpServer(store).serve(storehouse);
		storehouse.start();
		HttpServer ks = HttpServer.create(new InetSocketAddress(host, args.length > 2 ? Integer.parseInt(args[2]) : 0), 0);
		new KernelServicesServer(store, "http://" + host + ":9444").serve(ks);
		ks.start();
		put(store, "admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}");
		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web application\"}]");

		String[] keys = new RSAUtils().generateKeyPairs(), ksKeys = new RSAUtils().generateKeyPairs();
		Properties tokens = new Properties();
		tokens.setProperty("IT_TOKEN", "console-token");
		tokens.setProperty("IT_PRIVATE_KEY", keys[0]);
		tokens.setProperty("IT_PUBLIC_KEY", keys[1]);
		tokens.setProperty("KS_PUBLIC_KEY", ksKeys[1]);
		File keyFile = new File(args[0], "keysNtokens.properties");
		try (FileOutputStream out = new FileOutputStream(keyFile)) {
			tokens.store(out, null);
		}

		Main.loadConfig(Main.class.getClassLoader().getResourceAsStream("config/zero.config"));
		Main.loadConfig(new ByteArrayInputStream(("/config/kernelservice/url = \"http://" + host + ":" + ks.getAddress().getPort() + "\"\n"
				+ "/config/security/trustFramework/keyFile = \"" + keyFile.getAbsolutePath().replace("\\", "/") + "\"").getBytes(StandardCharsets.UTF_8)));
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
	private static void run() throws Exception {
		GlobalContext.beginRequest(null);
		GlobalContext.zput("/request/subject/remoteUser", "admin");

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

		UserRegistryManager.createUserRegistry("alice", "secret");
		System.out.println("group " + GroupManager.createGroup("devs", "Developers", Arrays.asList("admin")));
		GroupManager.addMember("devs", "alice");
		System.out.println("alice in devs: " + GroupManager.isMemberInGroup("devs", "alice"));
		GroupManager.removeMember("devs", "alice");
		System.out.println("alice in devs: " + GroupManager.isMemberInGroup("devs", "alice"));
		GroupManager.removeGroup("devs");
		UserRegistryManager.removeUser("alice");
		System.out.println("done");
	}

	private static void put(StorageServer store, String path, String json) throws Exception {
		store.put(path, json.getBytes(StandardCharsets.UTF_8), "application/json", null, null);
	}
}
