// Stand-in for a caller of a server's REST API that holds the deployment's ADMIN key (the kernel
// services side): prints an X-IWD-Authorization header, made with the project's RSAUtils the way
// ClientTokenHandler makes it, over an admin token signed with the ADMIN key of the server's
// SecurityServices stanza (usr/servers/<server>/overrides.cfg, as MakeAgentToken writes it). The
// header's date is checked by the server, so use it within ten minutes. With a deployment id, the
// header carries an agent token of that deployment (as MakeAgentToken makes it) instead, as the
// console's requests to an agent carry one. With a keysNtokens file (as GenerateKeysAndTokens
// writes it) instead, the header is the one the web console's trust framework sends: the
// console's token IT_TOKEN signed with its key IT_PRIVATE_KEY.
// Usage: SignedHeader <usr dir> <server> [<deployment id>] | SignedHeader <keysNtokens file>
//        e.g. curl -k -H "X-IWD-Authorization: $(...)" ...
package stubs.rest;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;

import stubs.launcher.Launcher;
import stubs.launcher.MakeAgentToken;

public class SignedHeader {

  public static void main(String[] args) throws Exception {
    if (args.length == 1) {
      Properties keys = new Properties();
      try (FileInputStream in = new FileInputStream(args[0])) {
        keys.load(in);
      }
      System.out.println(new RSAUtils().constructProxyAuthHeader(new JSONObject(), Arrays.asList(keys.getProperty("IT_TOKEN")),
          keys.getProperty("IT_PRIVATE_KEY")));
      return;
    }
    if (args.length != 2 && args.length != 3) {
      System.err.println("usage: SignedHeader <usr dir> <server> [<deployment id>] | SignedHeader <keysNtokens file>");
      System.exit(1);
    }
    System.out.println(header(new File(args[0]), args[1], args.length > 2 ? args[2] : null));
  }

  public static String header(File usr, String server) throws Exception {
    return header(usr, server, null);
  }

  public static String header(File usr, String server, String deployment) throws Exception {
    Map<String, Map<String, String>> stanzas = new LinkedHashMap<String, Map<String, String>>();
    Launcher.readStanzas(new File(usr, "servers/" + server + "/server.cfg"), stanzas);
    Launcher.readStanzas(new File(usr, "servers/" + server + "/overrides.cfg"), stanzas);
    String privateKey = stanzas.get("SecurityServices").get("ADMIN_PRIVATE_KEY");
    RSAUtils rsa = new RSAUtils();
    JSONObject attrs = new JSONObject();
    attrs.put("privateKey", privateKey);
    attrs.put("type", "admin");
    attrs.put("userID", "u-0");
    attrs.put("userName", "cbadmin");
    JSONObject roles = new JSONObject();
    roles.put("roles", new JSONArray(Arrays.asList("1")));
    attrs.put("authorizationAttributes", roles);
    attrs.put("issuerProcessTypeID", "ADMIN");
    attrs.put("issuerPublicKey", "ADMIN");
    attrs.put("ownerProcessTypeID", "ADMIN");
    attrs.put("ownerPublicKey", "ADMIN");
    String token = deployment != null ? MakeAgentToken.agentToken(privateKey, deployment, "600000") : rsa.createToken(attrs).toString();
    return rsa.constructProxyAuthHeader(new JSONObject(), Arrays.asList(token), privateKey);
  }
}
