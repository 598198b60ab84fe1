package com.ibm.maestro.iaas.wca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.ca.utils.SecurityConfigurator;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.utils.GenerateKeysAndTokens;
import com.ibm.maestro.standin.StandInServer;
import com.ibm.maestro.standin.wca.ApplianceServlet;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.websphere.httpcomponents.HttpClientService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.launcher.Launcher;

/**
 * The kernelservices server started by the launcher from the sample server.cfg (its storehouse
 * and token service (TokenService) on a free loopback port over http, its https port at a free
 * one, URLs pointed at them and at the appliance stand-in on an ephemeral port, keys and tokens
 * made by GenerateKeysAndTokens, key stores by SecurityConfigurator, the loopback certificate by
 * keytool, the console sample's cbadmin and d-2 in its storehouse): its components join, and the
 * deployer example's stanza (action=monitor) deploys the sample d-7 through IaaSFactory and the
 * WCA provider until both instances run, its service-registry section writes its registry
 * document, and a machine that goes away is replaced in the same virtual system; its REST front
 * takes requests through the token login only, and the requests that change something are
 * audited into the storehouse's archiver.
 */
public class KernelServicesServerIT {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static StorageServer store;
    private static Server appliance;
    private static Launcher launcher;
    private static File security;
    private static int port, shPort;

    @BeforeClass
    public static void start() throws Exception {
        File usr = tmp.newFolder("usr");
        security = new File(usr, "resources/security");
        new File(usr, "servers/kernelservices").mkdirs();
        new File(usr, "servers/storehouse").mkdirs();
        new GenerateKeysAndTokens(security.getPath(), null, null).start();
        File rules = new File(security, "authorization");
        rules.mkdirs();
        for (File f : new File("usr/resources/security/authorization").listFiles()) {
            Files.copy(f.toPath(), new File(rules, f.getName()).toPath());
        }
        String sec = security.getPath() + "/";
        new SecurityConfigurator(null, "IBMJCE", "JKS", "xtp", "capsalias", sec + "CAKeyStore.jks", sec + "CATrustStore.jks",
            sec + "KSKeyStore.jks", sec + "KSTrustStore.jks", sec + "SHKeyStore.jks", sec + "SHTrustStore.jks", "pureScale", "pureScale", null)
            .createKeyAndTrustStores();
        // the loopback https certificate, as run-kernelservices.sh makes it
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
            sec + "loopback.jks", "-storetype", "JKS", "-storepass", "pureScale", "-keypass", "pureScale", "-alias", "loopback", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor());

        File data = tmp.newFolder("storehouse");
        store = new StorageServer(data);
        for (String doc : new String[] { "admin/users/u-0/userdata.json", "admin/users/u-0/usercrypto.json", "user/deployments/d-2/virtualid.json",
            "user/deployments/d-2/virtualidprivate.json", "user/deployments/d-2/collection.json", ".meta/user/deployments/d-2/collection.json.json" }) {
            new File(data, doc).getParentFile().mkdirs();
            Files.copy(new File("usr/samples/console", doc).toPath(), new File(data, doc).toPath());
        }
        appliance = StandInServer.start(0, Collections.<String, HttpServlet>singletonMap("/", new ApplianceServlet()));
        for (String doc : new String[] { "admin/clouds/cloud1.json", "user/deployments/d-7/deployment.json", "user/deployments/d-7/topology.json" }) {
            String text = new String(Files.readAllBytes(new File("usr/samples/kernelservices", doc).toPath()), StandardCharsets.UTF_8);
            store.put(doc, text.replace("127.0.0.1:9446", "127.0.0.1:" + StandInServer.port(appliance)).getBytes(StandardCharsets.UTF_8),
                "application/json", null, null);
        }
        ServerSocket free = new ServerSocket(0), free2 = new ServerSocket(0);
        port = free.getLocalPort();
        shPort = free2.getLocalPort();
        free.close();
        free2.close();
        Map<String, Map<String, String>> cfg = Launcher.readStanzas(new File("usr/servers/kernelservices/server.cfg"),
            new LinkedHashMap<String, Map<String, String>>());
        cfg.get("WebContainer").put("https.port", String.valueOf(port));
        Writer w = new FileWriter(new File(usr, "servers/kernelservices/server.cfg"));
        cfg.get("TokenService").put("port", String.valueOf(shPort));
        cfg.get("TokenService").put("keys", new File(security, GenerateKeysAndTokens.propFileName).getPath());
        cfg.get("TokenService").remove("keystore"); // http, as the URLs below
        for (Map.Entry<String, Map<String, String>> s : cfg.entrySet()) {
            w.write(s.getKey() + " {\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                String value = e.getValue().replace("https://127.0.0.1:9444", "http://127.0.0.1:" + shPort).replace("target/storehouse", data.getPath())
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
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            if (launcher != null) {
                launcher.stop();
            }
        } finally {
            appliance.stop();
        }
    }

    @Test
    public void serverDeploysTheSample() throws Exception {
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
    }

    /**
     * K1, K2: a request without a header is refused (403), one signed with another key than the
     * console's is not authenticated (401); the console's token signed with its key (as the
     * console's trust framework sends it) reaches the REST front, whose users are the documents the
     * user registries sign in from; the three POSTs are audited, each with its own outcome; the user
     * managers' reads and updates of users, groups and roles are answered (unknown user: 404), and
     * the user's groups and the group's members agree.
     */
    @Test
    public void requestsPassTheTokenLogin() throws Exception {
        HttpClient http = loopbackClient();
        Properties console = new Properties();
        console.load(new FileInputStream(new File(security, GenerateKeysAndTokens.propFileName)));
        String token = console.getProperty("IT_TOKEN");
        RSAUtils rsa = new RSAUtils();
        try {
            String url = "https://127.0.0.1:" + port + "/services/deployments/";
            long deadline = System.currentTimeMillis() + 60000;
            int status = 0;
            while (status != 403 && System.currentTimeMillis() < deadline) {
                try {
                    status = status(http, new HttpGet(url), null);
                } catch (java.io.IOException e) {
                    Thread.sleep(500); // not listening yet
                }
            }
            assertEquals(403, status);
            assertEquals(401, status(http, new HttpGet(url), rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(token), rsa.generateKeyPairs()[0])));
            String header = rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(token), console.getProperty("IT_PRIVATE_KEY"));
            HttpGet list = new HttpGet(url);
            list.setHeader("X-IWD-Authorization", header);
            HttpResponse r = http.execute(list);
            assertEquals(200, r.getStatusLine().getStatusCode());
            assertEquals("d-7", ((JSONObject) JSONArray.parse(EntityUtils.toString(r.getEntity())).get(0)).get("id"));

            HttpPost user = new HttpPost("https://127.0.0.1:" + port + "/admin/users/");
            user.setEntity(new StringEntity("{\"userid\": \"alice\", \"password\": \"secret\"}", "application/json", "UTF-8"));
            assertEquals(201, status(http, user, header));
            assertEquals(409, status(http, user, header));
            HttpPost group = new HttpPost("https://127.0.0.1:" + port + "/admin/groups/");
            group.setEntity(new StringEntity("{\"name\": \"devs\", \"members\": [\"alice\"]}", "application/json", "UTF-8"));
            assertEquals(201, status(http, group, header));
            // the user is the document the user registries sign in from, her password kept with her group
            JSONObject alice = null;
            for (String uuid : store.list("admin/users/", false, null, false, 0)) {
                String doc = "admin/users/" + uuid + "userdata.json";
                JSONObject data = store.exists(doc) ? JSONObject.parse(new String(store.read(doc), StandardCharsets.UTF_8)) : null;
                if (data != null && "alice".equals(data.get("userid"))) alice = data;
            }
            assertTrue(String.valueOf(alice), ((JSONArray) alice.get("groups")).contains("devs"));
            assertTrue(String.valueOf(alice), alice.get("password") != null);

            // her deployment inlet token of d-8, signed with d-8's AGENT key as a deployment's console
            // propagates it, may read the server's logs but change nothing
            String[] admin = rsa.generateKeyPairs(), agent = rsa.generateKeyPairs();
            store.put("user/deployments/d-8/virtualid.json", ("{\"ADMIN\": \"" + admin[1] + "\", \"AGENT\": \"" + agent[1] + "\"}").getBytes(), "application/json", null, null);
            JSONObject attrs = new JSONObject();
            for (String[] a : new String[][] { { "privateKey", admin[0] }, { "type", "deployment" }, { "AT", String.valueOf(System.currentTimeMillis()) },
                { "expirationTime", "600000" }, { "userID", (String) alice.get("uuid") }, { "userName", "alice" }, { "deploymentID", "d-8" },
                { "issuerProcessTypeID", "ADMIN" }, { "issuerPublicKey", "ADMIN" }, { "ownerProcessTypeID", "AGENT" }, { "ownerPublicKey", "AGENT" } }) {
                attrs.put(a[0], a[1]);
            }
            String inlet = rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(rsa.createToken(attrs).toString()), agent[0]);
            assertEquals(200, status(http, new HttpGet("https://127.0.0.1:" + port + "/internal/serverlogs/"), inlet));
            assertEquals(401, status(http, user, inlet));

            // K6: each secured request that is not a read (GET, HEAD) is recorded in the storehouse's audit archiver
            List<String> archived = Collections.emptyList();
            for (long end = System.currentTimeMillis() + 10000; archived.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(200)) {
                archived = store.exists("audit/archiver/") ? store.list("audit/archiver/", false, null, false, 0) : archived;
            }
            assertEquals(3, archived.size());
            String record = (String) JSONObject.parse(new String(store.read("audit/archiver/" + archived.get(0)), StandardCharsets.UTF_8)).get("record");
            assertTrue(record, record.contains(",POST,1,/admin/users/,cbadmin,"));
            // its own outcome, not the refusals' before it on the server's pooled threads
            assertTrue(record, record.contains("event_outcome=success") && !record.contains("event_response_status"));

            // K2: the user managers' reads and updates, each answered by the UserService
            String ks = "https://127.0.0.1:" + port + "/admin/", uuid = (String) alice.get("uuid");
            assertTrue(String.valueOf(send(http, ks + "users;limit=0", "GET", null, header, 200)).contains("cbadmin"));
            assertEquals("alice", ((JSONObject) send(http, ks + "users/" + uuid, "GET", null, header, 200)).get("userid"));
            assertEquals(uuid, ((JSONObject) send(http, ks + "users/name/alice", "GET", null, header, 200)).get("uuid"));
            assertEquals(404, status(http, new HttpGet(ks + "users/nobody"), header));
            send(http, ks + "users/" + uuid, "PUT", "{\"email\": \"alice@example.com\"}", header, 200);
            assertEquals("alice@example.com", ((JSONObject) send(http, ks + "users/" + uuid, "GET", null, header, 200)).get("email"));
            send(http, ks + "users/" + uuid + "/roles", "PUT", "{\"roles\": [\"6\"]}", header, 200);
            assertTrue(String.valueOf(send(http, ks + "users/" + uuid + "/roles;complete=true", "GET", null, header, 200)).contains("6"));
            send(http, ks + "users/" + uuid + "/roles?roles=6", "DELETE", null, header, 200);
            assertFalse(String.valueOf(send(http, ks + "users/" + uuid + "/roles", "GET", null, header, 200)).contains("6"));
            assertEquals(200, status(http, new HttpGet(ks + "users/registrytype"), header));
            // her groups and the group's members agree, also once the group is gone
            assertEquals(uuid, ((JSONObject) ((JSONObject) send(http, ks + "groups/devs/members/", "GET", null, header, 200)).get("members")).get("alice"));
            assertTrue(((JSONObject) ((JSONObject) send(http, ks + "users/alice/groups/", "GET", null, header, 200)).get("groups")).containsKey("devs"));
            send(http, ks + "groups/devs", "DELETE", null, header, 200);
            assertFalse(((JSONObject) ((JSONObject) send(http, ks + "users/alice/groups/", "GET", null, header, 200)).get("groups")).containsKey("devs"));

            // a deployment's console: its own requests (d-8's agent token) may read /services, and its
            // user's inlet token with a role that may create one (CLOUD_USER) creates an application
            String agentToken = stubs.launcher.MakeAgentToken.agentToken(admin[0], "d-8", "600000");
            assertEquals(200, status(http, new HttpGet(url), rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(agentToken), admin[0])));
            attrs.put("authorizationAttributes", JSONObject.parse("{\"roles\": [\"2\"]}"));
            HttpPost app = new HttpPost("https://127.0.0.1:" + port + "/services/applications/");
            app.setEntity(new StringEntity("{\"app_name\": \"shop\"}", "application/json", "UTF-8"));
            assertEquals(201, status(http, app, rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(rsa.createToken(attrs).toString()), agent[0])));
        } finally {
            http.getConnectionManager().shutdown();
        }
    }

    /**
     * K5, sign-in: d-2's secret token (the console sample's deployment, whose ACL names its owner
     * cbadmin, and R for its agent) is refused to a user the ACL leaves out, the server's Authorizer
     * deciding; granted R, her secret token is traded for d-2's inlet token as the console's sign-in
     * trades it (with a header of d-2's agent token, from the token service), and the inlet token is
     * hers, in the Everyone group; a token that is no secret token of d-2 is refused. The trust
     * service answers each.
     */
    @Test
    public void secretTokensFollowTheDeploymentACL() throws Exception {
        HttpClient http = new HttpClientService().createClient();
        Properties console = new Properties();
        console.load(new FileInputStream(new File(security, GenerateKeysAndTokens.propFileName)));
        String ts = "http://127.0.0.1:" + shPort + "/sts/";
        try {
            HttpPost bob = new HttpPost(ts + "tokens/users/bob");
            bob.setEntity(new StringEntity("{\"password\": \"bob-pw\"}", "application/json", "UTF-8"));
            int status = 0;
            for (long end = System.currentTimeMillis() + 60000; status != 200 && System.currentTimeMillis() < end; Thread.sleep(200)) {
                try {
                    status = status(http, bob, null);
                } catch (java.io.IOException e) {
                    // not listening yet
                }
            }
            assertEquals(200, status);
            assertEquals(403, status(http, basic(new HttpGet(ts + "ts/d-2/secrettoken"), "bob:bob-pw"), null));
            assertEquals(200, status(http, basic(new HttpGet(ts + "ts/d-2/secrettoken"), "cbadmin:passw0rd"), null));
            HttpResponse r = http.execute(basic(new HttpGet(ts + "ts/d-2/agentToken?constructheader=true"), "cbadmin:passw0rd"));
            assertEquals(200, r.getStatusLine().getStatusCode());
            String header = (String) ((JSONObject) JSONObject.parse(EntityUtils.toString(r.getEntity())).get("RequestSecurityTokenResponse")).get("header");

            JSONObject acl = new JSONObject(), rights = new JSONObject();
            rights.put("bob", "R");
            acl.put("AccessRights", rights);
            store.putMetadata("user/deployments/d-2/collection.json", acl, false);
            r = http.execute(basic(new HttpGet(ts + "ts/d-2/secrettoken"), "bob:bob-pw"));
            assertEquals(200, r.getStatusLine().getStatusCode());
            String secret = (String) JSONObject.parse(EntityUtils.toString(r.getEntity())).get("token");
            HttpPost inlet = new HttpPost(ts + "ts/d-2/requestdeploymentinlettoken");
            inlet.setEntity(new StringEntity("{\"RequestSecurityToken\": {\"claims\": \"sessionToken\", \"sessionToken\": \"" + console.getProperty("IT_TOKEN") + "\"}}",
                "application/json", "UTF-8"));
            assertEquals(400, status(http, inlet, header));
            inlet.setEntity(new StringEntity("{\"RequestSecurityToken\": {\"claims\": \"sessionToken\", \"sessionToken\": \"" + secret + "\"}}",
                "application/json", "UTF-8"));
            inlet.setHeader("X-IWD-Authorization", header);
            r = http.execute(inlet);
            assertEquals(200, r.getStatusLine().getStatusCode());
            JSONObject rstr = (JSONObject) JSONObject.parse(EntityUtils.toString(r.getEntity())).get("RequestSecurityTokenResponse");
            RSAToken bobs = new RSAToken((String) rstr.get("token"));
            assertEquals("bob", bobs.getName());
            assertTrue(bobs.getGroups().contains("g-0"));
        } finally {
            http.getConnectionManager().shutdown();
        }
    }

    /**
     * The client library's routes: documents kept under the route's own path (a component
     * created, read, listed by type, deleted, then 404; the audit settings saved and read); the
     * component, an application and its deployment created each get their ACL (the
     * creator u-0 at F in their collection.json, and in the application's metadata); a
     * pattern type's license status set and its versions listed by short name and status; a plug-in's
     * metadata, artifact and config overrides stored where the plug-in list reads it (its config read from
     * there), then the plug-in deleted; d-9 (d-7's
     * machines without its registry) is stopped, started (one machine stopped and replaced) and
     * stopped again through the REST front by the deployer (011's StopInstances, StartInstances,
     * MonitorInstances), its updatable flag and document follow, then it is removed; the trust
     * service makes an SSH key pair; the shared-service registry answers d-7's registry document; the
     * storehouse keeps a backup request as its status and answers the trace update 200; an unknown
     * deployment is 404.
     */
    @Test
    public void clientLibraryRoutes() throws Exception {
        HttpClient http = loopbackClient();
        Properties console = new Properties();
        console.load(new FileInputStream(new File(security, GenerateKeysAndTokens.propFileName)));
        String ks = "https://127.0.0.1:" + port + "/", header = new RSAUtils().constructProxyAuthHeader(new JSONObject(),
            Arrays.asList(console.getProperty("IT_TOKEN")), console.getProperty("IT_PRIVATE_KEY"));
        store.put("admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}".getBytes(), "application/json", null, null);
        JSONObject topology = JSONObject.parse(new String(store.read("user/deployments/d-7/topology.json"), StandardCharsets.UTF_8));
        topology.remove("service-registry");
        store.put("user/deployments/d-9/topology.json", topology.serialize().getBytes(StandardCharsets.UTF_8), "application/json", null, null);
        store.put("user/deployments/d-9/deployment.json", "{}".getBytes(), "application/json", null, null);
        try {
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
                try {
                    if (status(http, new HttpGet(ks + "services/ifixes/"), header) == 200) break;
                } catch (java.io.IOException e) {
                    // not listening yet
                }
            }
            JSONObject c = (JSONObject) send(http, ks + "services/components/", "POST", "{\"name\": \"db\", \"type\": \"WAR\"}", header, 201);
            String id = (String) c.get("component_id");
            assertEquals("db", ((JSONObject) send(http, ks + "services/components/" + id, "GET", null, header, 200)).get("name"));
            String doc = "services/components/" + id + "/appmodel.json";
            assertEquals(c.get("component_url") + "appmodel.json", "http://127.0.0.1:" + shPort + "/storehouse/" + doc);
            assertEquals("WAR", JSONObject.parse(new String(store.read(doc), StandardCharsets.UTF_8)).get("type"));
            JSONObject app = (JSONObject) send(http, ks + "services/applications/", "POST", "{\"app_name\": \"shop\"}", header, 201);
            assertEquals("F", ((JSONObject) app.get("AccessRights")).get("u-0"));
            String deployment = (String) ((JSONObject) send(http, ks + "services/applications/" + app.get("app_id") + "/deployments", "POST", "{\"model\": {}}",
                header, 202)).get("deployment_url");
            for (String created : new String[] { "services/components/" + id, "user/applications/" + app.get("app_id"), deployment.replace("/services/", "user/") }) {
                JSONObject meta = (JSONObject) send(http, "http://127.0.0.1:" + shPort + "/storehouse/" + created + "/collection.json?meta", "GET", null, header, 200);
                assertEquals(created, "F", ((JSONObject) meta.get("AccessRights")).get("u-0"));
            }
            store.delete(deployment.replace("/services/", "user/") + "/"); // the deployment list of requestsPassTheTokenLogin starts with d-7
            JSONArray urls = (JSONArray) ((JSONObject) send(http, ks + "services/components/?type=WAR", "GET", null, header, 200)).get("components");
            assertEquals(Arrays.asList(c.get("component_url")), urls);
            assertEquals(0, ((JSONArray) ((JSONObject) send(http, ks + "services/components/?type=EAR", "GET", null, header, 200)).get("components")).size());
            send(http, ks + "services/components/" + id, "DELETE", null, header, 200);
            send(http, ks + "services/components/" + id, "GET", null, header, 404);
            send(http, ks + "admin/audit", "PUT", "{\"enabled\": true}", header, 200);
            assertEquals(true, ((JSONObject) send(http, ks + "admin/audit", "GET", null, header, 200)).get("enabled"));

            // without a stored status a pattern type is "avail"
            assertEquals("avail", ((JSONObject) ((JSONArray) send(http, ks + "services/patterntypes/webapp?status=avail", "GET", null, header, 200)).get(0)).get("status"));
            send(http, ks + "services/patterntypes/webapp/1.0/", "POST", "{\"status\": \"avail\"}", header, 200);
            JSONArray versions = (JSONArray) send(http, ks + "services/patterntypes/webapp?status=avail", "GET", null, header, 200);
            assertEquals("1.0", ((JSONObject) versions.get(0)).get("version"));
            send(http, ks + "services/patterntypes/webapp/2.0/", "POST", "{\"status\": \"avail\"}", header, 404);

            // a plug-in's metadata, artifacts and delete act on admin/plugins/<id>/<version>/, where the list reads it
            store.put("admin/plugins/web/1.0/appmodel/metadata.json", "[]".getBytes(), "application/json", null, null);
            send(http, ks + "services/plugins/web/1.0/metadata", "PUT", "[{\"id\": \"WAR\"}]", header, 200);
            assertEquals("WAR", ((JSONObject) JSONArray.parse(new String(store.read("admin/plugins/web/1.0/appmodel/metadata.json"), StandardCharsets.UTF_8)).get(0)).get("id"));
            send(http, ks + "services/plugins/web/1.0/artifacts/parts/web.tgz", "PUT", "{}", header, 200);
            assertTrue(store.exists("admin/plugins/web/1.0/parts/web.tgz"));
            store.put("admin/plugins/web/1.0/config.json", "{\"parms\": {\"port\": 80}}".getBytes(), "application/json", null, null);
            String config = ks + "services/plugins/web/1.0/config";
            assertEquals(80L, ((JSONObject) ((JSONObject) send(http, config, "GET", null, header, 200)).get("parms")).get("port"));
            send(http, config + "_overrides", "PUT", "{\"parms\": {\"port\": 8080}}", header, 200);
            assertEquals(8080L, ((JSONObject) ((JSONObject) send(http, config, "GET", null, header, 200)).get("parms")).get("port"));
            assertEquals(8080L, ((JSONObject) store.getMetadata("admin/plugins/web/1.0/config_overrides.json").get("parms")).get("port"));
            send(http, ks + "services/plugins/web/1.0", "DELETE", null, header, 200);
            assertEquals(0, ((JSONArray) send(http, ks + "services/plugins/", "GET", null, header, 200)).size());
            send(http, ks + "services/plugins/web/1.0", "DELETE", null, header, 404);
            send(http, ks + "services/plugins/web/1.0/metadata", "PUT", "[]", header, 404);
            send(http, config + "_overrides", "PUT", "{}", header, 404);

            String d9 = ks + "services/deployments/d-9";
            for (String operation : new String[] { "stop", "start", "stop" }) {
                send(http, d9 + "/command", "POST", "{\"operation\": \"" + operation + "\", \"timeout\": \"300\"}", header, 200);
                String actual = (String) ((JSONObject) send(http, d9 + "?type=data", "GET", null, header, 200)).get("actual");
                assertEquals(operation.equals("stop") ? "TERMINATED" : "LAUNCHING", actual);
                send(http, d9 + "/updatable", "GET", null, header, operation.equals("stop") ? 409 : 200);
                if (operation.equals("start")) {
                    send(http, d9, "DELETE", null, header, 409);
                    JSONObject instances = (JSONObject) ((JSONObject) send(http, d9 + "?type=data", "GET", null, header, 200)).get("instances");
                    assertEquals(String.valueOf(instances), 2, instances.size());
                    String node = (String) instances.keySet().iterator().next();
                    send(http, d9 + "/stopVM/" + node, "POST", "", header, 200);
                    instances = (JSONObject) ((JSONObject) send(http, d9 + "?type=data", "GET", null, header, 200)).get("instances");
                    assertEquals(String.valueOf(instances), "TERMINATED", ((JSONObject) instances.get(node)).get("status"));
                    send(http, d9 + "/startVM/" + node, "POST", "", header, 200);
                    send(http, d9 + "/startVM/web.0", "POST", "", header, 404);
                }
            }
            send(http, d9 + "/command", "POST", "{\"operation\": \"stop\"}", header, 409);
            send(http, d9, "DELETE", null, header, 200);
            send(http, d9 + "/command", "POST", "{\"operation\": \"stop\"}", header, 404);
            send(http, ks + "services/deployments/d-0/updatable", "GET", null, header, 404);
            String ssh = (String) ((JSONObject) send(http, ks + "services/deployments/generateSSHKeys", "GET", null, header, 200)).get("publicKey");
            assertTrue(ssh, ssh.startsWith("ssh-rsa AAAAB3NzaC1yc2E"));

            running(store, "admin/registry/cloud1/ITM/1.0/registry.json", null, null);
            assertEquals("d-7", ((JSONObject) send(http, ks + "services/sharedservices/registry?cloudgroup=cloud1&servicename=ITM&serviceversion=1.0", "GET",
                null, header, 200)).get("deployment-id"));
            send(http, ks + "services/sharedservices/registry?cloudgroup=cloud2&servicename=ITM&serviceversion=1.0", "GET", null, header, 404);
            assertEquals(0, ((JSONArray) send(http, ks + "services/sharedservices/d-7", "GET", null, header, 200)).size());

            String sh = "http://127.0.0.1:" + shPort + "/";
            send(http, sh + "shadmin/c2f", "POST", "{\"fsImplRoot\": \"/backup\"}", header, 202);
            assertEquals("/backup", ((JSONObject) send(http, sh + "shadmin/c2f", "GET", null, header, 200)).get("fsImplRoot"));
            send(http, sh + "storehouse/trace", "POST", "{\"tracespecification\": \"com.ibm.maestro=fine\"}", header, 200);
        } finally {
            http.getConnectionManager().shutdown();
        }
    }

    /** A client trusting the server's loopback certificate. */
    private static HttpClient loopbackClient() throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(new FileInputStream(new File(security, "loopback.jks")), "pureScale".toCharArray());
        return new HttpClientService(trust).createClient();
    }

    /** Sends the request (the JSON body, if any) with the header, checks its status and returns the JSON answer. */
    private static Object send(HttpClient http, String url, String method, String body, String header, int expected) throws Exception {
        HttpRequestBase request = "GET".equals(method) ? new HttpGet(url) : "DELETE".equals(method) ? new org.apache.http.client.methods.HttpDelete(url)
            : "PUT".equals(method) ? new org.apache.http.client.methods.HttpPut(url) : new HttpPost(url);
        if (body != null) ((org.apache.http.client.methods.HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, "application/json", "UTF-8"));
        request.setHeader("X-IWD-Authorization", header);
        HttpResponse r = http.execute(request);
        String text = EntityUtils.toString(r.getEntity());
        assertEquals(method + " " + url + ": " + text, expected, r.getStatusLine().getStatusCode());
        return com.ibm.json.java.JSON.parse(text);
    }

    private static HttpRequestBase basic(HttpRequestBase request, String credentials) {
        request.setHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    /** K4: the server's certificate authority signs a certificate that verifies against the CA of SecurityConfigurator's stores. */
    @Test
    public void certificateAuthoritySigns() throws Exception {
        // a signed-in user asks the token service for d-7's agent certificate: the trust service's certificate authority signs it
        URL url = new URL("http://127.0.0.1:" + shPort + "/sts/ts/agentcertsig/d-7");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("cbadmin:passw0rd".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, c.getResponseCode());
        String cert = (String) JSONObject.parse(c.getInputStream()).get("agentCert");
        X509Certificate signed = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(cert)));
        assertEquals("CN=d-7", signed.getSubjectX500Principal().getName());
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(new FileInputStream(new File(security, "CATrustStore.jks")), "pureScale".toCharArray());
        signed.verify(trust.getCertificate("capsalias").getPublicKey());
        // the root CA certificate route answers that CA's certificate (base64 DER)
        c = (HttpURLConnection) new URL("http://127.0.0.1:" + shPort + "/sts/ts/rootcacertificate").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals(java.util.Base64.getEncoder().encodeToString(trust.getCertificate("capsalias").getEncoded()),
            new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static int status(HttpClient http, HttpRequestBase request, String header) throws Exception {
        if (header != null) request.setHeader("X-IWD-Authorization", header);
        HttpResponse r = http.execute(request);
        EntityUtils.consume(r.getEntity());
        return r.getStatusLine().getStatusCode();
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
