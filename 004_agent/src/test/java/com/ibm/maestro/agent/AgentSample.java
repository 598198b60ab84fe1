package com.ibm.maestro.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.ca.utils.SecurityConfigurator;
import com.ibm.maestro.standin.sts.TokenServiceHandler;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;

import stubs.launcher.Launcher;
import stubs.launcher.MakeAgentToken;

/**
 * Test fixture of the agent ITs: the sample deployment d-1 and its part in the storehouse
 * stand-in's store, a usr/ tree for an agent server, and the launcher over the packaged bundle.
 */
public class AgentSample {

  /** Stores usr/samples/d-1 (its URLs pointed at these ports) and the packed sample part. */
  public static void deployment(StorageServer store, File tmp, int shPort, int dsPort) throws Exception {
    File samples = new File("usr/samples");
    for (String doc : new String[] { "deployment.json", "topology.json", "parameter.json" }) {
      String text = new String(Files.readAllBytes(new File(samples, "d-1/" + doc).toPath()), StandardCharsets.UTF_8);
      text = text.replace("127.0.0.1:9080", "127.0.0.1:" + shPort).replace("127.0.0.1:9081", "127.0.0.1:" + dsPort);
      store.put("user/deployments/d-1/" + doc, text.getBytes(StandardCharsets.UTF_8), "application/json", null, null);
    }
    File tgz = new File(tmp, "sample-part.tgz");
    assertEquals(0, new ProcessBuilder("tar", "-C", new File(samples, "sample-part").getPath(), "-czf", tgz.getPath(), ".")
        .inheritIO().start().waitFor());
    store.put("admin/files/sample-part.tgz", Files.readAllBytes(tgz.toPath()), "application/octet-stream", null, null);
  }

  /** The sample agent server's stanzas (usr/servers/agent/server.cfg), to be changed by the test. */
  public static Map<String, Map<String, String>> stanzas() throws Exception {
    return Launcher.readStanzas(new File("usr/servers/agent/server.cfg"), new LinkedHashMap<String, Map<String, String>>());
  }

  /** usr/servers/<name> with the agent's python scripts and these stanzas as its server.cfg. */
  public static File server(File usr, String name, Map<String, Map<String, String>> cfg) throws Exception {
    File server = new File(usr, "servers/" + name);
    new File(server, "python").mkdirs();
    for (File f : new File("usr/servers/agent/python").listFiles()) {
      Files.copy(f.toPath(), new File(server, "python/" + f.getName()).toPath());
    }
    Writer w = new FileWriter(new File(server, "server.cfg"));
    for (Map.Entry<String, Map<String, String>> s : cfg.entrySet()) {
      w.write(s.getKey() + " {\n");
      for (Map.Entry<String, String> e : s.getValue().entrySet()) {
        w.write("\t" + e.getKey() + "=" + e.getValue() + "\n");
      }
      w.write("}\n");
    }
    w.close();
    return server;
  }

  /** The launcher of server <name> over the packaged bundle (failsafe's system properties). */
  public static Launcher launcher(File usr, String name) {
    return new Launcher(usr, name, new File(System.getProperty("bundles.dir", "target/bundles")), new File(System.getProperty("bundle")));
  }

  /** The token service under the storehouse stand-in's /sts/, with keys of its own. */
  public static void tokenService(StorehouseHttpServer storehouse, StorageServer store, File tmp) throws Exception {
    File tsKeys = new File(tmp, "keysNtokens.properties");
    String[] ts = new RSAUtils().generateKeyPairs();
    Files.write(tsKeys.toPath(), ("TS_PRIVATE_KEY=" + ts[0] + "\nTS_PUBLIC_KEY=" + ts[1] + "\n").getBytes(StandardCharsets.UTF_8));
    storehouse.addContext(TokenServiceHandler.CONTEXT, TokenServiceHandler.create(tsKeys, store));
  }

  /** usr/resources/security: the authorization rules and the stores SecurityConfigurator makes; returns its path with "/". */
  public static String security(File usr) throws Exception {
    File rules = new File(usr, "resources/security/authorization");
    rules.mkdirs();
    for (File f : new File("usr/resources/security/authorization").listFiles()) {
      Files.copy(f.toPath(), new File(rules, f.getName()).toPath());
    }
    String sec = new File(usr, "resources/security").getPath() + "/";
    new SecurityConfigurator(null, "IBMJCE", "JKS", "xtp", "capsalias", sec + "CAKeyStore.jks", sec + "CATrustStore.jks",
        sec + "KSKeyStore.jks", sec + "KSTrustStore.jks", sec + "SHKeyStore.jks", sec + "SHTrustStore.jks", "pureScale", "pureScale", null)
        .createKeyAndTrustStores();
    return sec;
  }

  /** The agent token of server <name> (MakeAgentToken), its deployment's public key in virtualid.json; returns its SecurityServices. */
  public static Map<String, String> token(File usr, String name, StorageServer store) throws Exception {
    MakeAgentToken.main(new String[] { usr.getPath(), name, "d-1" });
    Map<String, String> security = Launcher.readStanzas(new File(usr, "servers/" + name + "/overrides.cfg"),
        new LinkedHashMap<String, Map<String, String>>()).get("SecurityServices");
    JSONObject virtualId = new JSONObject();
    virtualId.put("ADMIN", security.get("ADMIN_PUBLIC_KEY"));
    store.put("user/deployments/d-1/virtualid.json", virtualId.serialize().getBytes(StandardCharsets.UTF_8), "application/json", null, null);
    return security;
  }
}
