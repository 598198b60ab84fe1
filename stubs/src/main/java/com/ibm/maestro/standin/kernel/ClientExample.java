/*
 * Example (not a stand-in): drives the console's client library against the kernelservices
 * server (its REST front on <kernel services URL>, default https://127.0.0.1:9443, behind the
 * request security) and the storehouse on the same host, port 9444, as the console's
 * trust framework signs the requests: the console's key file (IT_TOKEN, IT_PRIVATE_KEY, as
 * GenerateKeysAndTokens writes them) is <key file>, and the console's own token is the current
 * token (as MaestroTokenService sets it). It stores a pattern type "webapp" 1.0 with one plug-in
 * providing the component type "WAR" in the storehouse's data directory, then creates, saves and
 * lists an application, scans its stored file shop.war for bindings (the WAR bindings kept in the
 * data directory first), clones it (the copy's model is read, the copy listed as a template and
 * deleted), sets the pattern type's license status and lists it by short name with its
 * applications, deploys the application, reads the deployment, gives it the application's
 * full-rights holders (shareToAllUsers) and reads both ACLs (the creator at F), creates user "alice" (password
 * "secret", kept; one of an earlier run is removed first), puts her in a new group "devs", takes
 * her out and in again, lists the group's members and her groups, and removes the group; then it
 * lists the users, reads alice by name, updates her (an email) and reads her by id, adds a role to
 * her and removes it, and reads the user registry type. Then it creates, reads, shares (alice at R), lists (type WAR)
 * and deletes a component (reading it again gives 404), saves the plug-in's config (its config metadata, which
 * keeps parms.port only, and an ifix are stored in the data directory first) and reads it, saves
 * the trace specification (read back from the data directory), the audit settings and an LDAP
 * registry configuration and reads them, and lists the ifixes. Last it stops the sample
 * deployment d-7 and starts it again (the server's deployer, on the appliance stand-in), printing
 * its state and updatable flag after each, asks whether shared service ITM 1.0 (an application of
 * type service) is in cloud group cloud1 (the registry document d-7's start writes) and which
 * services d-7 refers to, deploys that service (its model saved, d-7's topology stored for the new
 * deployment, which the REST front makes none for) and stops and starts it, each after
 * checkACLOnSharedService, starts a backup and reads its status, and stops d-0, which is unknown (404).
 * The JVM's trust store must trust the server's certificate (-Djavax.net.ssl.trustStore=...).
 * Run: java -cp ... com.ibm.maestro.standin.kernel.ClientExample <data dir> <key file> [<kernel services URL>]
 */
package com.ibm.maestro.standin.kernel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.ui.audit.rest.AuditConfigManager;
import com.ibm.maestro.ui.user.rest.GroupManager;
import com.ibm.maestro.ui.user.rest.RoleManager;
import com.ibm.maestro.ui.user.rest.UserProfileManager;
import com.ibm.maestro.ui.user.rest.UserRegistryManager;
import com.ibm.maestro.util.TokenUtil;
import com.ibm.maestro.util.TrustFrameworkUtils;
import com.ibm.maestro.util.wrapper.AppBindingManager;
import com.ibm.maestro.util.wrapper.AppModelManager;
import com.ibm.maestro.util.wrapper.BackupRestoreManager;
import com.ibm.maestro.util.wrapper.ComponentManager;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.DeploymentManager;
import com.ibm.maestro.util.wrapper.IfixManager;
import com.ibm.maestro.util.wrapper.LicenseAgreement;
import com.ibm.maestro.util.wrapper.PatternTypeManager;
import com.ibm.maestro.util.wrapper.PluginManager;
import com.ibm.maestro.util.wrapper.SharedServiceManager;
import com.ibm.maestro.util.wrapper.StorehouseManager;
import com.ibm.maestro.util.wrapper.TraceSpecManager;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.json.Json;

public class ClientExample {

	public static void main(String[] args) throws Exception {
		StorageServer store = new StorageServer(new File(args[0]));
		put(store, "admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}");
		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web application\"}]");
		put(store, "admin/patterntypes/webapp/1.0/patterntype.json", "{\"name\": \"Web applications\"}");
		put(store, "services/plugins/web/1.0/config/meta/appmodel.json", "[{\"id\": \"parms.port\", \"type\": \"number\"}]");
		put(store, "services/appbindings/b-1/appmodel.json", "{\"type\": \"WAR\", \"bindingtype\": \"jdbc\", \"attributes\": {\"res-ref-name\": \"jdbc/orders\"}}");
		put(store, "services/ifixes/if-1/appmodel.json", "{\"name\": \"IF01\", \"url\": \"/services/ifixes/if-1\"}");

		Main.loadConfig(Main.class.getClassLoader().getResourceAsStream("config/zero.config"));
		Main.loadConfig(new ByteArrayInputStream(("/config/kernelservice/url = \"" + (args.length > 2 ? args[2] : "https://127.0.0.1:9443") + "\"\n"
				+ "/config/security/trustFramework/keyFile = \"" + new File(args[1]).getAbsolutePath().replace("\\", "/") + "\"").getBytes(StandardCharsets.UTF_8)));
		int rc = 0;
		try {
			run(store);
		} catch (Throwable t) {
			t.printStackTrace();
			rc = 1;
		}
		System.exit(rc);
	}

	@SuppressWarnings("unchecked")
	public static void run(StorageServer store) throws Exception {
		GlobalContext.beginRequest(null);
		GlobalContext.zput("/request/subject/remoteUser", "admin");
		TokenUtil.setCurrentToken(TrustFrameworkUtils.instance.getOwningProcessToken());

		Map<String, Object> app = AppModelManager.create("shop", "application", "webapp", "1.0");
		String appId = (String) app.get("app_id");
		System.out.println("created " + appId + " " + app.get("app_name"));
		AppModelManager.save(appId, (Map<String, Object>) Json.decode("{\"model\": {\"name\": \"shop\", \"patterntype\": \"webapp\","
				+ " \"version\": \"1.0\", \"nodes\": [{\"id\": \"web\", \"type\": \"WAR\"}], \"links\": []}}"), null);
		for (Map<String, Object> a : AppModelManager.getList()) System.out.println("listed " + a.get("app_id") + " " + a.get("app_name"));
		store.put("user/applications/" + appId + "/artifacts/shop.war", new byte[1], "application/octet-stream", null, null);
		GlobalContext.zput("/request/input", new ByteArrayInputStream(("{\"type\": \"WAR\", \"appId\": \"" + appId
				+ "\", \"attributes\": {\"file\": \"artifacts/shop.war\"}, \"scannableAttribute\": \"file\"}").getBytes(StandardCharsets.UTF_8)));
		System.out.println("bindings of shop.war " + AppBindingManager.scanComponent());
		String copy = (String) AppModelManager.clone("shop copy", appId, "template").get("app_id");
		System.out.println("cloned " + copy + " nodes " + ((Map<String, Object>) AppModelManager.getAppModel(copy).get("model")).get("nodes"));
		System.out.println("templates " + AppModelManager.getTemplateList().size() + ", clone deleted: " + AppModelManager.delete(copy));
		System.out.println("license " + LicenseAgreement.changeLicenseStatus("webapp", "1.0", Collections.singletonMap("status", "avail")).get("status"));
		for (Map<String, Object> t : PatternTypeManager.getPatterntypesByShortname("webapp")) {
			System.out.println("pattern type " + t.get("name") + " " + t.get("version") + " " + t.get("status") + ", applications "
					+ PatternTypeManager.getApplications("webapp", (String) t.get("version"), null));
		}

		Map<String, Object> deployment = DeploymentManager.create(appId);
		String deploymentId = (String) deployment.get("deployment_id");
		System.out.println("deployed " + deploymentId + " " + deployment.get("status"));
		System.out.println("deployment " + DeploymentManager.get(deploymentId));
		DeploymentManager.shareToAllUsers(appId, deploymentId);
		System.out.println("access rights: application " + AppModelManager.get(appId).get("AccessRights") + ", deployment "
				+ DeploymentManager.getAccessRights(deploymentId).get("AccessRights"));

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
		System.out.println("members of devs: " + GroupManager.getGroupMembersUUID("devs") + ", groups of alice: " + GroupManager.listGroupsForUser("alice"));
		System.out.println("group devs removed: " + GroupManager.removeGroup("devs") + ", groups of alice: " + GroupManager.listGroupsForUser("alice"));

		// users and roles, each answered by the server's UserService
		for (Map<String, Object> u : UserProfileManager.getUserInfoList()) System.out.println("user " + u.get("userid") + " " + u.get("uuid"));
		Map<String, Object> alice = UserProfileManager.getUserInfoByName("alice");
		String uuid = (String) alice.get("uuid");
		alice.put("email", "alice@example.com");
		UserProfileManager.updateUserInfo(alice);
		System.out.println("alice by id: " + UserProfileManager.getUserInfo(uuid));
		RoleManager.addUserRole(uuid, 6);
		System.out.println("roles of alice: " + RoleManager.getUserRoles(uuid));
		RoleManager.removeUserRole(uuid, 6);
		System.out.println("roles of alice: " + RoleManager.getUserRoles(uuid));
		System.out.println("user registry type: " + UserRegistryManager.getUserRegistryType());

		Map<String, Object> component = ComponentManager.create((Map<String, Object>) Json.decode("{\"name\": \"db\", \"type\": \"WAR\", \"patterntype\": \"webapp\", \"version\": \"1.0\"}"));
		String componentId = (String) component.get("component_id");
		System.out.println("component " + componentId + " " + ComponentManager.get(componentId));
		ComponentManager.share(componentId, "alice", "R");
		System.out.println("component access rights " + StorehouseManager.getMetadata(ComponentManager.getStorehouseURL(componentId) + "/collection.json").get("AccessRights"));
		System.out.println("components of type WAR " + ComponentManager.getList(new java.util.HashMap<String, String>(Collections.singletonMap("type", "WAR"))));
		System.out.println("component deleted: " + ComponentManager.delete(componentId));
		try {
			ComponentManager.getMetadata(componentId);
		} catch (MaestroResourceNotFoundException e) {
			System.out.println("component " + componentId + ": 404 " + e.getMessage());
		}

		GlobalContext.zput("/request/params/jsonData", "{\"parms\": {\"port\": 8080, \"other\": 1}}");
		GlobalContext.zput("/request/files", Collections.emptyMap());
		PluginManager.updateConfigWithParts("web/1.0");
		System.out.println("plug-in web/1.0 " + PluginManager.getConfigInfo("web/1.0"));
		TraceSpecManager.setTrace(ConfigUtils.KS_TRACE_URL, Collections.<String, Object> singletonMap("tracespecification", "com.ibm.maestro=fine"));
		System.out.println("trace " + new String(store.read("services/trace/appmodel.json"), StandardCharsets.UTF_8));
		AuditConfigManager.saveAuditConfiguration(Collections.<String, Object> singletonMap("enabled", true));
		System.out.println("audit " + AuditConfigManager.loadAuditConfiguration());
		UserRegistryManager.saveRegistryConfiguration("ldap", "main", Collections.singletonMap("url", "ldap://127.0.0.1:10389"));
		System.out.println("registry ldap main " + UserRegistryManager.loadRegistryConfiguration("ldap", "main"));
		System.out.println("ifixes " + IfixManager.getList().get("items"));

		for (String operation : new String[] { "stop", "start" }) {
			DeploymentManager.operateOnDeployment("d-7", operation);
			Map<String, Object> doc = DeploymentManager.getTranslatedDeploymentDoc("d-7");
			Map<String, Map<String, Object>> instances = (Map<String, Map<String, Object>>) doc.get("instances");
			System.out.println("d-7 " + operation + ": " + doc.get("actual") + ", instances "
					+ (instances == null ? "none" : instances.values().stream().map(i -> i.get("status")).collect(Collectors.toList())) + ", updatable "
					+ DeploymentManager.getDeploymentDetails("d-7").get("updatable"));
		}
		String itm = (String) AppModelManager.create("itm", "service", null, null).get("app_id");
		StorehouseManager.updateMetadata(AppModelManager.getStorehouseURL(itm) + "/appmodel.json", (Map<String, Object>) Json.decode("{\"servicename\": \"ITM\", \"serviceversion\": \"1.0\"}"));
		System.out.println("ITM 1.0 in cloud1: " + SharedServiceManager.isInCloudGroup(itm, "cloud1") + "; d-7 refers to " + SharedServiceManager.getRefrencedServices("d-7"));
		AppModelManager.save(itm, (Map<String, Object>) Json.decode("{\"model\": {\"name\": \"itm\", \"patterntype\": \"webapp\", \"version\": \"1.0\","
				+ " \"nodes\": [{\"id\": \"web\", \"type\": \"WAR\"}], \"links\": []}}"), new java.util.HashMap<String, Object>(Collections.singletonMap("app_type", "service")));
		String service = (String) SharedServiceManager.createSharedServiceDep(itm, new java.util.HashMap<String, Object>(Collections.singletonMap("cloud_group", "cloud1"))).get("deployment_id");
		store.put("user/deployments/" + service + "/topology.json", store.read("user/deployments/d-7/topology.json"), "application/json", null, null);
		for (String operation : new String[] { "stop", "start" }) {
			DeploymentManager.checkACLOnSharedService(service);
			DeploymentManager.operateOnDeployment(service, operation);
			System.out.println("service deployment " + service + " " + operation + ": " + DeploymentManager.getTranslatedDeploymentDoc(service).get("actual"));
		}
		BackupRestoreManager.initiateBackup(new File("target/backup"), null, null, System.currentTimeMillis());
		System.out.println("backup " + BackupRestoreManager.getBackupStatus());
		try {
			DeploymentManager.operateOnDeployment("d-0", "stop");
		} catch (MaestroResourceNotFoundException e) {
			System.out.println("d-0: 404 " + e.getMessage());
		}
		System.out.println("done: user alice, password secret");
	}

	private static void put(StorageServer store, String path, String json) throws Exception {
		store.put(path, json.getBytes(StandardCharsets.UTF_8), "application/json", null, null);
	}
}
