/*
 * One constructor builds a running security kernel for tests. It creates a temporary install tree
 * with generated keys and the authorization rules copied from the working directory. It starts an
 * HTTP storehouse on a free loopback port with the token service mounted on it, then binds and
 * activates each component by reflection in dependency order. All components share one
 * GlobalContext, filled from the kernelservices overrides.cfg stanzas, and one AlpineLocation. The
 * static helpers scr, context, props and reference imitate what an OSGi runtime hands components,
 * so tests can also wire their own components against a started instance.
 */
package com.ibm.purescale.security;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl;
import com.ibm.maestro.security.authz.internal.AuthorizerImpl;
import com.ibm.maestro.security.proxy.FederatedUserRegistryDelegator;
import com.ibm.maestro.security.proxy.TrustServiceDelegator;
import com.ibm.maestro.security.proxy.UserServiceDelegator;
import com.ibm.maestro.security.utils.GenerateKeysAndTokens;
import com.ibm.maestro.standin.sts.TokenServiceHandler;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.admin.LocalDatabaseAccess;
import com.ibm.purescale.security.internal.CassandraHelper;
import com.ibm.purescale.security.internal.FileUserRegistry;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.httpcomponents.HttpClientService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Test fixture: the storehouse and token service stand-ins on loopback, keys and tokens made by
 * GenerateKeysAndTokens, and the kernelservices components joined as their descriptors wire them
 * (set methods, then activate with the component's configuration).
 */
public class KernelServices {

    /**
     * Temporary root created per instance; stop does not remove it.
     */
    public final File dir;
    public final StorageServer store;
    public final StorehouseHttpServer storehouse;
    public final TokenServiceHandler sts;
    public final String storehouseUrl;
    /**
     * Shared configuration: stanza values and the server id are put here before any component
     * activates.
     */
    public final GlobalContext gc = new GlobalContext();
    public final AlpineLocation location;
    public final CommonServiceImpl commonService = new CommonServiceImpl();
    public final StoreHouseHelper storeHouseHelper = new StoreHouseHelper();
    public final CassandraHelper cassandraHelper = new CassandraHelper();
    public final FederatedUserRegistryDelegator registry = new FederatedUserRegistryDelegator();
    public final UserServiceDelegator userService = new UserServiceDelegator();
    public final TrustServiceDelegator trustService = new TrustServiceDelegator();
    public final ServicesHelper servicesHelper = new ServicesHelper();
    public final SecurityAuthenticatorImpl authenticator = new SecurityAuthenticatorImpl();
    public final FileUserRegistry fileRegistry = new FileUserRegistry();

    public KernelServices() throws Exception {
        dir = Files.createTempDirectory("kernelservices").toFile();
        File security = new File(dir, "usr/resources/security");
        new File(dir, "usr/servers/kernelservices").mkdirs();
        new File(dir, "usr/servers/storehouse").mkdirs();
        // Runs first because readStanzas opens usr/servers/kernelservices/overrides.cfg, which the
        // mkdirs calls only make room for and this generator is the earlier step left to write.
        new GenerateKeysAndTokens(security.getPath(), null, null).start();
        File rules = new File(security, "authorization");
        rules.mkdirs();
        // Rules come from the process's working directory, so tests must run from the project
        // root; if that folder is absent listFiles returns null and the loop throws.
        for (File f : new File("usr/resources/security/authorization").listFiles()) {
            Files.copy(f.toPath(), new File(rules, f.getName()).toPath());
        }
        readStanzas(new File(dir, "usr/servers/kernelservices/overrides.cfg"));
        // Put after the stanzas, so it overrides the same key if the file has one.
        gc.put("/config/com.ibm.maestro.profile.user#server.id", "cbadmin");

        store = new StorageServer(new File(dir, "storehouse"));
        store.setAuthorizer(new AuthorizerImpl());
        storehouse = new StorehouseHttpServer(store);
        // Port 0 asks for any free port; the one actually bound is returned and goes into
        // storehouseUrl.
        int port = storehouse.start(0);
        // The token service reads the keys file the generator wrote into the security directory
        // and keeps its data in the same store.
        sts = TokenServiceHandler.create(new File(security, GenerateKeysAndTokens.propFileName), store);
        storehouse.addContext(TokenServiceHandler.CONTEXT, sts);
        storehouseUrl = "http://127.0.0.1:" + port + "/storehouse/";

        location = new AlpineLocation("kernelservices", new File(dir, "usr/servers/kernelservices"), new File(dir, "usr/resources"));
        scr(commonService, "setHttpClientService", new HttpClientService());
        scr(commonService, "setAlpineLocation", location);
        scr(commonService, "setGlobalContext", gc);
        // commonService is activated first because several components below are bound to it.
        scr(commonService, "activate", context(null));

        // The reference passed at bind time is empty; the real LocalDatabaseAccess reaches the
        // component when activate looks it up by that name in the context.
        scr(cassandraHelper, "setLocalDatabaseAccess", reference());
        scr(cassandraHelper, "activate", context(null, "LocalDatabaseAccess", new LocalDatabaseAccess(store.getRoot())));

        scr(registry, "setCommonService", commonService);
        scr(registry, "activate", context(null));

        scr(userService, "setGlobalContext", gc);
        scr(userService, "setCommonService", commonService);
        scr(userService, "setFederatedUserRegistry", registry);
        scr(userService, "setAlpineLocation", location);
        // Points the user service at this storehouse through its configuration.
        scr(userService, "activate", context(props("securityserver.url", storehouseUrl)));

        scr(storeHouseHelper, "setGlobalContext", gc);
        scr(storeHouseHelper, "setCommonService", commonService);
        // Built before the bind calls; it carries, by name, the objects the two empty references
        // stand for, returned through locateService.
        ComponentContext shhContext = context(props("securityserver.url", storehouseUrl), "StorageServer", store, "UserService", userService);
        scr(storeHouseHelper, "setUserService", reference());
        scr(storeHouseHelper, "setStorageServer", reference());
        scr(storeHouseHelper, "activate", shhContext);

        // users sign in at the token service through the file registry, as the TokenService stanza has it
        fileRegistry.setUserService(userService);
        scr(fileRegistry, "setCommonService", commonService);
        // This activate takes a plain map rather than a ComponentContext.
        scr(fileRegistry, "activate", new HashMap<String, Object>());
        sts.setUserRegistry(fileRegistry);

        scr(trustService, "setAlpineLocation", location);
        scr(trustService, "setCommonService", commonService);
        scr(trustService, "setGlobalContext", gc);
        scr(trustService, "setUserService", userService);
        scr(trustService, "activate", context(null));
        // trustService is activated before being handed to the token service and to
        // servicesHelper.
        sts.setTrustService(trustService);

        scr(servicesHelper, "setGlobalContext", gc);
        scr(servicesHelper, "setAlpineLocation", location);
        scr(servicesHelper, "setUserService", userService);
        scr(servicesHelper, "setTrustService", trustService);
        scr(servicesHelper, "setStoreHouseHelper", storeHouseHelper);
        // servicesHelper needs four services bound, and the authenticator needs servicesHelper, so
        // these two come last.
        scr(servicesHelper, "activate", context(null));
        scr(authenticator, "setServicesHelper", servicesHelper);
        scr(authenticator, "activate", context(null));
    }

    public void stop() {
        // Stops only the HTTP server; the temporary directory and store files remain.
        storehouse.stop();
    }

    /** Test classes that run against one KernelServices a class extend this. */
    public static class PerClass {
        /**
         * Static so the BeforeClass and AfterClass methods and every test of the subclass share
         * one instance.
         */
        protected static KernelServices ks;

        @org.junit.BeforeClass
        public static void startKernelServices() throws Exception {
            ks = new KernelServices();
        }

        @org.junit.AfterClass
        public static void stopKernelServices() {
            ks.stop();
        }
    }

    /** What the launcher does with a server's cfg files: each stanza key answers /config/<stanza>#<key>. */
    private void readStanzas(File cfg) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(cfg));
        String stanza = null;
        // Lines are trimmed first, so indentation in the file does not matter.
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            // A line ending in { opens a stanza named by the text before the brace, e.g.
            // "SecurityServices {" gives SecurityServices; key lines outside any stanza are
            // skipped.
            if (line.endsWith("{")) {
                stanza = line.substring(0, line.length() - 1).trim();
            } else if (line.equals("}")) {
                stanza = null;
            } else if (stanza != null && line.contains("=")) {
                // The key is the text before the first = and the value everything after it; e.g.
                // TS_PUBLIC_KEY=abc inside SecurityServices becomes
                // /config/SecurityServices#TS_PUBLIC_KEY with value abc, and a repeated key keeps
                // the last value.
                gc.put("/config/" + stanza + "#" + line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        in.close();
    }

    /** Calls a component's bind or activate method the way SCR does (whatever its access). */
    public static Object scr(Object component, String name, Object... args) throws Exception {
        // Walks the class and then its superclasses, so inherited private methods are found; the
        // first method with the right name and argument count wins, whatever its parameter types.
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(component, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the exception the method
                        // itself threw.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Hashtable<String, Object> props(Object... kv) {
        Hashtable<String, Object> p = new Hashtable<String, Object>();
        // Arguments alternate key and value, e.g. props("securityserver.url", url) gives one
        // entry; an odd count fails on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * The ComponentContext SCR hands to activate: the component's configuration, the services its
     * references name (locateService), and the bundle that loads the project's classes.
     */
    public static ComponentContext context(final Map<String, Object> props, final Object... services) {
        // Copies props into a fresh table, or starts an empty one when props is null.
        final Hashtable<String, Object> p = props == null ? new Hashtable<String, Object>() : new Hashtable<String, Object>(props);
        // The bundle answers only loadClass, resolving names with Class.forName from this class's
        // loader; each other call returns null.
        final Object bundle = proxy(Bundle.class, (Object o, Method m, Object[] a) -> "loadClass".equals(m.getName()) ? Class.forName((String) a[0]) : null);
        final Object bundleContext = proxy(BundleContext.class, (Object o, Method m, Object[] a) -> "getBundle".equals(m.getName()) ? bundle : null);
        // getProperties and getBundleContext always answer; locateService scans services as name
        // and object pairs and returns the first object whose name equals the argument, otherwise
        // null, as other methods do.
        return (ComponentContext) proxy(ComponentContext.class, (Object o, Method m, Object[] a) -> {
            if ("getProperties".equals(m.getName())) return p;
            if ("getBundleContext".equals(m.getName())) return bundleContext;
            if ("locateService".equals(m.getName())) {
                for (int i = 0; i < services.length; i += 2) {
                    if (services[i].equals(a[0])) return services[i + 1];
                }
            }
            return null;
        });
    }

    /** A reference to a bound service (its object comes from the context's locateService). */
    public static ServiceReference reference() {
        // Each call on the reference returns null; the objects behind it are supplied through the
        // context's locateService instead.
        return (ServiceReference) proxy(ServiceReference.class, (Object o, Method m, Object[] a) -> null);
    }

    private static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler h) {
        return Proxy.newProxyInstance(KernelServices.class.getClassLoader(), new Class<?>[] { type }, h);
    }
}
