/*
 * Runs against one KernelServices per class and checks the security side of the storehouse. It
 * covers document, ACL and index calls through the StoreHouseHelper singleton, then a vault and a
 * certificate authority wired by hand with scr and context. The first test relies on the registry
 * writing an index entry when a user is created. The second writes the root CA key stores itself
 * before activating the authority.
 */
package com.ibm.purescale.security;

import static com.ibm.purescale.security.KernelServices.context;
import static com.ibm.purescale.security.KernelServices.props;
import static com.ibm.purescale.security.KernelServices.scr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.ca.internal.X509CertificateAuthorityServiceImpl;
import com.ibm.maestro.security.ca.utils.SecurityConfigurator;
import com.ibm.maestro.security.utils.PrototypeVaultService;
import com.ibm.websphere.ssl.osgi.CertificateService;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

/** K4: storehouse access for security (StoreHouseHelper, CassandraHelper, ACLs through the Authorizer), the vault and the root CA. */
public class StorehouseSecurityTest extends KernelServices.PerClass {

    @Test
    public void documentsAclsAndIndexesThroughTheStorehouseHelper() throws Exception {
        StoreHouseHelper shh = StoreHouseHelper.instance();
        // createNameSpace returns a non-empty generated segment, used as the folder under
        // admin/things.
        String ns = shh.createNameSpace(ks.storehouseUrl + "admin/things/");
        assertFalse(ns.isEmpty());
        String doc = ks.storehouseUrl + "admin/things/" + ns + "/thing.json";
        JSONObject thing = new JSONObject();
        thing.put("colour", "blue");
        shh.uploadDataToStoreHouse(doc, thing, false);
        // getFile takes a path relative to the storehouse root, not the full URL.
        assertEquals("blue", ((JSONObject) shh.getFile("admin/things/" + ns + "/thing.json")).get("colour"));

        JSONObject acl = new JSONObject();
        JSONObject rights = new JSONObject();
        // R for the Everyone group makes the R check below pass and the W check fail.
        rights.put("_group_:Everyone", "R");
        acl.put("AccessRights", rights);
        assertEquals(200, shh.setACL(doc, acl).getStatus());
        assertTrue(shh.hasAccess("admin/things/" + ns + "/thing.json", new char[] { 'R' }));
        assertFalse(shh.hasAccess("admin/things/" + ns + "/thing.json", new char[] { 'W' }));

        // Creating a user through the registry adds an index entry; the returned uuid is what the
        // index query must contain.
        String uuid = (String) ks.registry.createUser("dave", "dave-pw", "user").get("uuid");
        Feedback index = shh.getCassandraIndexFromStoreHouse("IUserGroupRole", "user/dave", null, -1, false);
        assertEquals(200, index.getStatus());
        assertTrue(((JSONObject) index.getResult()).containsKey(uuid));

        assertEquals(200, shh.deleteDataFromStoreHouse(doc).getStatus());
        // After deletion a read gives 404, while a second delete in StoreHouseHelperTest gives
        // 500.
        assertEquals(404, shh.getDataFromStoreHouse(doc).getStatus());
    }

    @Test
    public void vaultKeepsBlobsAndTheCertificateAuthorityReadsTheRootCa() throws Exception {
        PrototypeVaultService vault = new PrototypeVaultService();
        scr(vault, "setAlpineLocation", ks.location);
        // This activate takes a context, null and a properties table; scr picks it by that count
        // of three.
        scr(vault, "activate", context(null), null, props("vault.directory", "security/vault"));
        String key = vault.storeBlob("ldap-bind-secret");
        // storeBlob returns a key different from the secret, and retrieveBlob maps the key back to
        // it.
        assertNotEquals("ldap-bind-secret", key);
        assertEquals("ldap-bind-secret", vault.retrieveBlob(key));
        assertTrue(vault.removeBlob(key));

        // the root CA key store, as the platform's set-up (SecurityConfigurator) leaves it under the shared resources
        String sec = new File(ks.dir, "usr/resources/security").getPath() + "/";
        // Writes the CA, server key and trust stores into the shared security folder with password
        // pureScale and alias capsalias, the same values the authority is configured with below.
        new SecurityConfigurator(null, "IBMJCE", "JKS", "xtp", "capsalias", sec + "CAKeyStore.jks", sec + "CATrustStore.jks",
            sec + "KSKeyStore.jks", sec + "KSTrustStore.jks", sec + "SHKeyStore.jks", sec + "SHTrustStore.jks", "pureScale", "pureScale", null)
            .createKeyAndTrustStores();

        X509CertificateAuthorityServiceImpl ca = new X509CertificateAuthorityServiceImpl();
        scr(ca, "setAlpineLocation", ks.location);
        scr(ca, "setGlobalContext", ks.gc);
        scr(ca, "setCertificateService", new CertificateService());
        scr(ca, "setVaultService", vault);
        // security/CAKeyStore.jks, read under usr/resources, the location's resources directory,
        // names the file written above.
        scr(ca, "activate", context(null), null,
            props("keystore.rootca", "security/CAKeyStore.jks", "keystore.rootca.password", "pureScale", "rootca.alias", "capsalias"));
        X509Certificate[] chain = ca.getRootCACertificateChain();
        // The root chain is the root certificate alone.
        assertEquals(1, chain.length);
        // a certificate signed by the root CA verifies against it
        X509Certificate[] signed = ca.createCertificateSignedByRootCA("CN=d-7", 2048, 30, new Date()).getCertificateChain();
        // verify throws unless the issued certificate's signature checks with the root's public
        // key.
        signed[0].verify(chain[0].getPublicKey());
        assertEquals("CN=d-7", signed[0].getSubjectX500Principal().getName());
        // The chain's second entry is the root certificate itself.
        assertEquals(chain[0], signed[1]);
    }
}
