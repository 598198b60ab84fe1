package com.ibm.purescale.security.internal;

import static com.ibm.purescale.security.KernelServices.context;
import static com.ibm.purescale.security.KernelServices.props;
import static com.ibm.purescale.security.KernelServices.scr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.standin.StandInServer;
import com.ibm.maestro.standin.devcloud.DevCloudServlet;
import com.ibm.maestro.security.utils.PrototypeVaultService;
import com.ibm.purescale.security.KernelServices;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.ClientAuthenticationException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

/**
 * K3: users of the file, LDAP and DevCloud registries sign in as the running servers have it: the user
 * service asks the token service, which hands the credentials to the registry it has.
 */
public class UserRegistriesTest extends KernelServices.PerClass {

    /**
     * Builds the cipher_text the authenticator takes. A JSON object holds username, the current
     * UTC date, the password and an RSA signature made with the user's private key. It is passed
     * with the shared key, a 16-byte array and true to RSAUtils.symmetric, whose string is
     * returned.
     */
    private static String basicAuthCipher(String user, String password, String privateKey, String sharedKey) throws Exception {
        RSAUtils rsa = new RSAUtils();
        // The pattern writes a literal 'Z', so the formatter is set to UTC to make the text really
        // UTC; without setTimeZone it would show local time behind the Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = f.format(new Date());
        JSONObject data = new JSONObject();
        data.put("username", user);
        data.put("date", date);
        data.put("password", password);
        // The signed text joins date, user and password with no separators and in that order, so
        // any check of this signature has to rebuild exactly that string.
        data.put("signature", rsa.generateSignature(date + user + password, privateKey));
        return rsa.symmetric(data.serialize(), rsa.decode(sharedKey), new byte[16], true);
    }

    @Test
    public void fileRegistryUserAuthenticatesWithBasicAuth() throws Exception {
        // createUser returns the new uuid, and the principal name checked below is that uuid, not
        // "bob". Role "4" is granted through the user service before the sign-in.
        String uuid = ks.fileRegistry.createUser("bob", "bob-pw");
        JSONObject roles = new JSONObject();
        JSONArray r = new JSONArray();
        r.add("4");
        roles.put("roles", r);
        ks.userService.updateUser(uuid, roles);

        // the client side: the user's keys as the console reads them (STSUtil), the shared key from the trust service
        HttpURLConnection c = (HttpURLConnection) new URL(ks.storehouseUrl.replace("storehouse/", "sts/tokens/keys")).openConnection();
        c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64("bob:bob-pw".getBytes())));
        String privateKey = (String) JSONObject.parse(c.getInputStream()).get("privateKey");
        String sharedKey = ks.trustService.getUserSharedKey("bob", "AES256");

        JSONObject header = new JSONObject();
        header.put("username", "bob");
        header.put("encryption_algorithm", "AES256");
        header.put("cipher_text", basicAuthCipher("bob", "bob-pw", privateKey, sharedKey));
        Request req = new Request();
        req.setMethod("GET");
        req.setRequestURI("/services/applications");
        Subject[] subjects = ks.authenticator.validateBasicAuth(req, header, new HashMap<String, Object>());
        // The first principal of the first returned subject must carry the uuid from createUser.
        assertEquals(uuid, subjects[0].getPrincipals().iterator().next().getName());

        // The cipher now holds a wrong password, but its signature was made over that same wrong
        // password, so the refusal shows the password itself is checked; it surfaces as
        // FailedLoginException.
        header.put("cipher_text", basicAuthCipher("bob", "wrong-pw", privateKey, sharedKey));
        try {
            ks.authenticator.validateBasicAuth(req, header, new HashMap<String, Object>());
            fail("wrong password let in");
        } catch (FailedLoginException expected) {
        }
    }

    @Test
    public void ldapUserAuthenticatesThroughTheLdapRegistry() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free loopback port, which getListenPort reads back when
        // the registry's providerURL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        // the directory searches only for a bound reader, whose password the registry reads from the vault
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", "reader-pw");
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
            "userPassword: carol-pw");
        ldap.startListening();
        try {
            // A vault under ks.location at security/vault. storeBlob returns the stored form of
            // the reader's password, which is the form the registry's bindPassword property is
            // given.
            PrototypeVaultService vault = new PrototypeVaultService();
            scr(vault, "setAlpineLocation", ks.location);
            scr(vault, "activate", context(null), null, props("vault.directory", "security/vault"));
            // Gives the global context an SSL truststore entry before the registry receives that
            // context.
            ks.gc.put("/config/SSL#truststore.pureScaleTrustStore", new String[] { "location=CATrustStore.jks", "password=none" });

            LDAPUserRegistry registry = new LDAPUserRegistry();
            registry.setUserService(ks.userService);
            scr(registry, "setGlobalContext", ks.gc);
            scr(registry, "setAlpineLocation", ks.location);
            scr(registry, "setVaultService", vault);
            // In userSearchPattern the sign-in name replaces {0}, so "carol" finds uid=carol under
            // baseDN.
            registry.activate(context(props("providerURL", "ldap://127.0.0.1:" + ldap.getListenPort(), "userSearchPattern", "(uid={0})",
                "groupSearchPattern", "(cn={0})", "baseDN", "dc=example,dc=com", "bindDN", "cn=reader,dc=example,dc=com",
                "bindPassword", vault.storeBlob("reader-pw"))));

            // From here the token service hands ks.registry's authentications to the LDAP
            // registry, until finally puts the file registry back.
            ks.sts.setUserRegistry(registry);
            // a directory user signs in once registered, as its uuid
            String uuid = registry.createUser("carol", null);
            // The password is null because the directory holds it. createUser only registers carol
            // and returns a generated uuid that differs from the name.
            assertTrue(uuid.length() > 0 && !"carol".equals(uuid));
            assertEquals(uuid, ks.registry.authenticate("carol", "carol-pw").get("uuid"));
            try {
                ks.registry.authenticate("carol", "wrong-pw");
                fail("wrong password let in");
            } catch (ClientAuthenticationException expected) {
            }
        } finally {
            ks.sts.setUserRegistry(ks.fileRegistry);
            ldap.shutDown(true);
        }
    }

    @Test
    public void devCloudUserSignsInThroughTheDevCloudRegistry() throws Exception {
        // the sample users of the DevCloud stand-in (usr/samples/devcloud/users.properties)
        Server devCloud = StandInServer.start(0, Collections.<String, HttpServlet>singletonMap("/", new DevCloudServlet()));
        try {
            DevCloudUserRegistry registry = new DevCloudUserRegistry();
            registry.setUserService(ks.userService);
            registry.activate(context(props("devCloudURL", "http://127.0.0.1:" + StandInServer.port(devCloud) + "/")));
            ks.sts.setUserRegistry(registry);
            String uuid = registry.createUser("dave", "dave-pw");
            assertEquals(uuid, ks.registry.authenticate("dave", "dave-pw").get("uuid"));
            try {
                ks.registry.authenticate("dave", "wrong-pw");
                fail("wrong password let in");
            } catch (ClientAuthenticationException expected) {
            }
        } finally {
            ks.sts.setUserRegistry(ks.fileRegistry);
            devCloud.stop();
        }
    }
}
