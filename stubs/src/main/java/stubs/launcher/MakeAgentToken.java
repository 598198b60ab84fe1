// Stand-in for the kernel services step that hands a deployment's agent its token: makes the
// deployment's ADMIN key pair and a signed agent token with the project's own RSAUtils (the
// attributes an agent token carries: type agent, deploymentID, issuer and owner ADMIN, creation
// time AT and expirationTime), and writes them into <usr>/servers/<server>/overrides.cfg as the
// SecurityServices stanza (OWNER_KEY_ID=ADMIN, ADMIN_TOKEN, ADMIN_PRIVATE_KEY, ADMIN_PUBLIC_KEY,
// and AGENT_PRIVATE_KEY, AGENT_PUBLIC_KEY: the deployment's AGENT key pair, which signs for its
// console, as the inlet tokens are owned by AGENT) and the Agent stanza's agentToken. Other
// stanzas of overrides.cfg are kept.
// Usage: MakeAgentToken <usr dir> <server> <deployment id> [lifetime in ms, default 7 days]
package stubs.launcher;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;

public class MakeAgentToken {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: MakeAgentToken <usr dir> <server> <deployment id> [lifetime ms]");
      System.exit(1);
    }
    File cfg = new File(args[0], "servers/" + args[1] + "/overrides.cfg");
    Map<String, Map<String, String>> stanzas = Launcher.readStanzas(cfg, new LinkedHashMap<String, Map<String, String>>());

    String[] keys = new RSAUtils().generateKeyPairs();
    String token = agentToken(keys[0], args[2], args.length > 3 ? args[3] : String.valueOf(7L * 24 * 3600 * 1000));

    Map<String, String> security = new LinkedHashMap<String, String>();
    security.put("OWNER_TYPE_ID", "ADMIN");
    security.put("OWNER_KEY_ID", "ADMIN");
    security.put("ADMIN_TOKEN", token);
    security.put("ADMIN_PRIVATE_KEY", keys[0]);
    security.put("ADMIN_PUBLIC_KEY", keys[1]);
    String[] agent = new RSAUtils().generateKeyPairs();
    security.put("AGENT_PRIVATE_KEY", agent[0]);
    security.put("AGENT_PUBLIC_KEY", agent[1]);
    stanzas.put("SecurityServices", security);
    stanzas.computeIfAbsent("Agent", k -> new LinkedHashMap<String, String>()).put("agentToken", token);

    Writer out = new FileWriter(cfg);
    try {
      for (Map.Entry<String, Map<String, String>> s : stanzas.entrySet()) {
        out.write(s.getKey() + " {\n");
        for (Map.Entry<String, String> e : s.getValue().entrySet()) {
          out.write("\t" + e.getKey() + "=" + e.getValue() + "\n");
        }
        out.write("}\n");
      }
    } finally {
      out.close();
    }
    System.out.println("Wrote the agent token of deployment " + args[2] + " to " + cfg);
  }

  /** An agent token of the deployment, signed with the ADMIN private key, good for the lifetime (ms). */
  public static String agentToken(String privateKey, String deployment, String lifetime) throws Exception {
    JSONObject attrs = new JSONObject();
    attrs.put("privateKey", privateKey);
    attrs.put("AT", String.valueOf(System.currentTimeMillis()));
    attrs.put("expirationTime", lifetime);
    attrs.put("type", "agent");
    attrs.put("deploymentID", deployment);
    attrs.put("userID", deployment);
    attrs.put("issuerProcessTypeID", "ADMIN");
    attrs.put("issuerPublicKey", "ADMIN");
    attrs.put("ownerProcessTypeID", "ADMIN");
    attrs.put("ownerPublicKey", "ADMIN");
    JSONObject roles = new JSONObject();
    roles.put("roles", new JSONArray());
    attrs.put("authorizationAttributes", roles);
    return new RSAUtils().createToken(attrs).toString();
  }
}
