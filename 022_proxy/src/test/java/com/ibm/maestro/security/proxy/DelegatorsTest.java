/*
 * Starts one KernelServices for the whole class and drives its registry, user service, trust
 * service and store. The first test follows a user's lifecycle: creation, id lookups, a password
 * change that must reject the old password, a group created, listed and deleted, keys and an RSA
 * token, then removal. The second test seeds deployment d-1's key pair and an openly readable
 * collection. It then checks that a separately wired TrustServiceDelegator fetches the public key,
 * and that the agent token, the signed header and the inlet token all verify with that key. It
 * ends with a round trip of SSH keys.
 */
package com.ibm.maestro.security.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.purescale.security.KernelServices;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.internal.token.RSAToken;
import org.apache.commons.codec.binary.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** K2: users, groups and keys through the 022 delegators against the token service stand-in. */
public class DelegatorsTest {

    /**
     * The two tests share this instance, so a user created in one test stays visible to the other
     * unless it is removed.
     */
    static KernelServices ks;

    @BeforeClass
    public static void start() throws Exception {
        ks = new KernelServices();
    }

    @AfterClass
    public static void stop() {
        ks.stop();
    }

    @Test
    public void usersGroupsAndKeysGoThroughTheTokenService() throws Exception {
        JSONObject created = ks.registry.createUser("alice", "secret1", "user");
        String uuid = (String) created.get("uuid");
        // validateUser has to return the same uuid that createUser reported.
        assertEquals(uuid, ks.registry.validateUser("alice", "secret1"));
        assertEquals(uuid, ks.registry.getUniqueID("alice"));
        assertEquals("alice", ks.registry.getUserID(uuid));
        assertTrue(ks.registry.doesUserExist("alice"));
        assertTrue(ks.registry.changePassword(uuid, "secret2"));
        assertEquals(uuid, ks.registry.authenticate("alice", "secret2").get("uuid"));
        // Once the password is changed, authenticating with the old one must throw
        // ClientAuthenticationException. If it returns normally, fail() ends the test.
        try {
            ks.registry.authenticate("alice", "secret1");
            fail("old password accepted");
        } catch (org.apache.wink.client.ClientAuthenticationException expected) {
        }

        JSONObject group = new JSONObject();
        group.put("name", "devs");
        JSONArray members = new JSONArray();
        members.add(uuid);
        group.put("members", members);
        String gid = ks.userService.createGroup(group);
        assertEquals(gid, ks.userService.getGroupID("devs"));
        assertEquals("devs", ks.userService.getGroupName(gid));
        assertTrue(ks.userService.checkGroupNameExists("devs"));
        // The map is expected to go from the member's uuid to the user name.
        Map<String, String> listed = ks.userService.listGroupMembers(gid, null, 10);
        assertEquals("alice", listed.get(uuid));
        assertTrue(ks.userService.deleteGroup(gid));
        assertFalse(ks.userService.checkGroupNameExists("devs"));

        assertNotNull(ks.trustService.getUserPublicKey("alice"));
        String shared = ks.trustService.getUserSharedKey("alice", "AES256");
        // A second call with the same algorithm name has to return the same key.
        assertEquals(shared, ks.trustService.getUserSharedKey("alice", "AES256"));
        assertNotNull(ks.userService.createUserRSAToken(uuid));
        assertTrue(ks.registry.removeUser(uuid));
        assertFalse(ks.registry.doesUserExist("alice"));
    }

    /**
     * Stores the JSON text as UTF-8 with an application/json content type, passing null for the
     * last two arguments.
     */
    private static void put(String path, Object json) throws Exception {
        ks.store.put(path, json.toString().getBytes("UTF-8"), "application/json", null, null);
    }

    private static JSONObject get(String path, String user, String password) throws Exception {
        // The token service URL is derived by replacing "storehouse/" with "sts/" in the store URL
        // and then appending path. The Basic header carries the Base64 of "user:password".
        HttpURLConnection c = (HttpURLConnection) new URL(ks.storehouseUrl.replace("storehouse/", "sts/") + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((user + ":" + password).getBytes())));
        // getInputStream throws IOException on an error status, so a refused request fails the
        // test here.
        return JSONObject.parse(c.getInputStream());
    }

    @Test
    public void deploymentTokensAreSignedWithTheDeploymentKeyTheAgentFetches() throws Exception {
        // a deployment as the deployer leaves it: its keys and a collection readable by everyone
        RSAUtils rsa = new RSAUtils();
        // As the puts below use it, index 1 holds the public key and index 0 the private key.
        String[] admin = rsa.generateKeyPairs();
        JSONObject pub = new JSONObject(), priv = new JSONObject(), acl = new JSONObject(), rights = new JSONObject();
        pub.put("ADMIN", admin[1]);
        priv.put("ADMIN", admin[0]);
        put("user/deployments/d-1/virtualid.json", pub);
        put("user/deployments/d-1/virtualidprivate.json", priv);
        put("user/deployments/d-1/collection.json", new JSONObject());
        // The AccessRights metadata gives the Everyone group RW on collection.json.
        rights.put("_group_:Everyone", "RW");
        acl.put("AccessRights", rights);
        ks.store.putMetadata("user/deployments/d-1/collection.json", acl, false);

        // the agent server's trust service fetches the deployment's public key from the token service
        TrustServiceDelegator agentTrust = new TrustServiceDelegator();
        // The delegator is given its location, common service and global context through scr, each
        // by setter name, before it is used.
        KernelServices.scr(agentTrust, "setAlpineLocation", new AlpineLocation("agent", new File(ks.dir, "agent"), new File(ks.dir, "usr/resources")));
        KernelServices.scr(agentTrust, "setCommonService", ks.commonService);
        KernelServices.scr(agentTrust, "setGlobalContext", ks.gc);
        // The server subject is set only around the key fetch, and finally removes it even if the
        // fetch throws.
        com.ibm.maestro.common.utils.SecurityContextHelper.setCurrentSubject(ks.userService.getServerSubject());
        String adminPublic;
        try {
            adminPublic = agentTrust.getDeploymentPublicKey("d-1", "ADMIN");
        } finally {
            com.ibm.maestro.common.utils.SecurityContextHelper.removeCurrentSubject();
        }
        // The delegator must return the exact public key stored in virtualid.json.
        assertEquals(admin[1], adminPublic);

        RSAToken agent = new RSAToken(ks.trustService.getAgentToken("d-1", null, null, null));
        assertEquals("agent", agent.getType());
        // The roles list is expected to be exactly ["12"].
        assertEquals(java.util.Arrays.asList("12"), agent.getRoles());
        // The signature over all the token's attributes must verify with the deployment's ADMIN
        // public key.
        assertTrue(rsa.verifySignature(agent.getAllAttributesAsString(), agent.getSignature(), adminPublic));

        ks.registry.createUser("erin", "erin-pw", "user");
        // A second user fetches d-1's secret token over Basic authentication; the exchange below
        // spends it.
        String secret = (String) get("ts/d-1/secrettoken", "erin", "erin-pw").get("token");
        String signed = (String) ((JSONObject) get("ts/d-1/agentToken?constructheader=true", "erin", "erin-pw")
            .get("RequestSecurityTokenResponse")).get("header");
        // The header string is itself JSON, and its signature covers userdata.date.
        JSONObject header = JSONObject.parse(signed);
        JSONObject userdata = (JSONObject) header.get("userdata");
        assertTrue(rsa.verifySignature((String) userdata.get("date"), (String) header.get("signature"), adminPublic));
        // d-1's agent trades erin's secret token for d-1's inlet token, made with d-1's key
        HttpURLConnection c = (HttpURLConnection) new URL(ks.storehouseUrl.replace("storehouse/", "sts/") + "ts/d-1/requestdeploymentinlettoken").openConnection();
        // setDoOutput with a body makes this a POST. The signed header authorizes it and the body
        // carries the secret token.
        c.setRequestProperty("X-IWD-Authorization", signed);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"RequestSecurityToken\": {\"claims\": \"sessionToken\", \"sessionToken\": \"" + secret + "\"}}").getBytes("UTF-8"));
        RSAToken inlet = new RSAToken((String) ((JSONObject) JSONObject.parse(c.getInputStream()).get("RequestSecurityTokenResponse")).get("token"));
        // The inlet token is named for the user whose secret token was exchanged.
        assertEquals("erin", inlet.getName());
        assertTrue(rsa.verifySignature(inlet.getAllAttributesAsString(), inlet.getSignature(), adminPublic));

        JSONArray keys = new JSONArray();
        JSONObject key = new JSONObject();
        key.put("public_key", "ssh-rsa AAAA erin@host");
        keys.add(key);
        // setSSHKeys stores the list, and getSSHKeys is expected to return the same public_key
        // string.
        ks.trustService.setSSHKeys("d-1", keys);
        assertEquals("ssh-rsa AAAA erin@host", ((JSONObject) ks.trustService.getSSHKeys("d-1").get(0)).get("public_key"));
    }
}
