/*
 * Stand-in for the security token service as the platform ran it: beside the user registries, in
 * the same server. The component "TokenService" of a server serves the storehouse stand-in over
 * the StorageServer service's files with the token service (TokenServiceHandler) under /sts/ on
 * 127.0.0.1:<port>, and hands user sign-in and the /sts/admin/userregistry/... checks to the
 * bound SecurityUserRegistry: reference "UserRegistry", FileUserRegistry unless the stanza's
 * UserRegistry.target names another, e.g. (component.name=LDAPUserRegistry).
 *   TokenService {  port=9444  keys=<keysNtokens file>  [logs=<dir of the storehouse's own log>]  }
 * With keystore=<key store file> (keystore.password, keystore.type, default JKS) it answers https.
 * The trust service's certificate routes (/sts/ts/agentcertsig/<deployment>, /sts/ts/rootcacertificate)
 * are handed to the bound TrustService (reference "TrustService").
 * With system property sts.admin.password, user "cbadmin" is added as TokenServiceHandler.create does.
 */
package com.ibm.maestro.standin.sts;

import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.purescale.security.SecurityUserRegistry;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.TrustService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TokenService {

    private StorageServer store;
    private SecurityUserRegistry registry;
    private TrustService trust;
    private StorehouseHttpServer server;

    protected void setStorageServer(StorageServer store) {
        this.store = store;
    }

    protected void unsetStorageServer(StorageServer store) {
    }

    protected void setUserRegistry(SecurityUserRegistry registry) {
        this.registry = registry;
    }

    protected void unsetUserRegistry(SecurityUserRegistry registry) {
    }

    protected void setTrustService(TrustService trust) {
        this.trust = trust;
    }

    protected void unsetTrustService(TrustService trust) {
    }

    /** StoreHouseHelper is bound only so that it is active (its instance is what the registries use). */
    protected void setStoreHouseHelper(StoreHouseHelper helper) {
    }

    protected void unsetStoreHouseHelper(StoreHouseHelper helper) {
    }

    protected void activate(Map<String, Object> config) throws Exception {
        TokenServiceHandler sts = TokenServiceHandler.create(new File((String) config.get("keys")), store);
        sts.setUserRegistry(registry);
        sts.setTrustService(trust);
        server = new StorehouseHttpServer(store);
        if (config.get("logs") != null) server.logTo(new File((String) config.get("logs")));
        SSLContext tls = null;
        if (config.get("keystore") != null) {
            KeyStore keys = KeyStore.getInstance(config.get("keystore.type") == null ? "JKS" : (String) config.get("keystore.type"));
            char[] password = ((String) config.get("keystore.password")).toCharArray();
            try (InputStream in = new FileInputStream((String) config.get("keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        int port = server.start(Integer.parseInt((String) config.get("port")), tls);
        server.addContext(TokenServiceHandler.CONTEXT, sts);
        System.out.println("storehouse and token service on " + (tls == null ? "http" : "https") + "://127.0.0.1:" + port + " (/storehouse/, /sts/), user registry " + registry.getName());
    }

    protected void deactivate() {
        server.stop();
    }
}
