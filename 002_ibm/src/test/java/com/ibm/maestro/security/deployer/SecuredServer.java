/*
 * Builds a self-contained agent server for tests under a fresh temporary directory. It copies the
 * authorization rule files, creates key and trust stores, puts SecurityServices settings and an
 * agent token into the GlobalContext, wires CommonServiceImpl through reflection, registers the
 * shared objects and starts the security component descriptors. Callers construct it, may start
 * more components, and then call start() to bring up the web container. url() and stop() need
 * start() first. token(), signedToken() and header() build the X-IWD-Authorization credentials the
 * tests send, signed with either key pair.
 */
package com.ibm.maestro.security.deployer;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.ca.utils.SecurityConfigurator;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.ws.jetty.deploy.WebContainer;
import com.ibm.ws.security.VaultService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the request security of an agent server in front of the web container, on
 * loopback and an ephemeral https port. Key and trust stores are made by SecurityConfigurator,
 * the SecurityServices keys by RSAUtils, the rule files are the shipped ones, and the components
 * are started from their descriptors.
 */
public class SecuredServer {

	/**
	 * Deployment ID at the end of the deploymentURL set below; tests give agent tokens either this
	 * ID or another one.
	 */
	public static final String DEPLOYMENT = "d-1234";

	/**
	 * Holds every registered object and started component; tests read from it, e.g.
	 * components.get(UserService.class).
	 */
	public final Components components = new Components();
	public final GlobalContext globalContext = new GlobalContext();
	public final RSAUtils rsa = new RSAUtils();
	/** Private key (0) and public key (1) of the token service and of this server. */
	public final String[] tsKeys = rsa.generateKeyPairs(), ownKeys = rsa.generateKeyPairs();
	public final AlpineLocation location;
	public final CommonServiceImpl commonService = new CommonServiceImpl();
	public final File dir;
	/** HttpClient 4 clients trusting the server's certificate. */
	public HttpClientService httpClients;
	/**
	 * Stays null until start(), so url() and stop() throw NullPointerException if called before
	 * it.
	 */
	private WebContainer web;

	public SecuredServer(String serverName) throws Exception {
		dir = Files.createTempDirectory("secured").toFile();
		File shared = new File(dir, "usr/resources");
		File rules = new File(shared, "security/authorization");
		rules.mkdirs();
		// The source path is relative to the working directory, so tests must run from the module
		// root. If that directory is missing, listFiles() returns null and this loop throws
		// NullPointerException.
		for (File f : new File("usr/resources/security/authorization").listFiles())
			Files.copy(f.toPath(), new File(rules, f.getName()).toPath());
		String sec = new File(shared, "security").getPath() + "/";
		// The "pureScale" password given here is also used below to load KSTrustStore.jks, and in
		// start() as keystore.password for KSKeyStore.jks.
		new SecurityConfigurator(null, "IBMJCE", "JKS", "xtp", "capsalias", sec + "CAKeyStore.jks", sec + "CATrustStore.jks",
				sec + "KSKeyStore.jks", sec + "KSTrustStore.jks", sec + "SHKeyStore.jks", sec + "SHTrustStore.jks", "pureScale", "pureScale", null)
				.createKeyAndTrustStores();
		File serverDir = new File(dir, "usr/servers/" + serverName);
		serverDir.mkdirs();
		// shared is the usr/resources directory that now holds the rule files and all six stores.
		location = new AlpineLocation(serverName, serverDir, shared);

		config("OWNER_TYPE_ID", "AGENT");
		config("OWNER_KEY_ID", "AGENT");
		// Tests expect headers signed with ownKeys[0] to pass and headers signed with tsKeys[0] to
		// fail, while tokens must be signed with tsKeys[0] to pass.
		config("AGENT_PRIVATE_KEY", ownKeys[0]);
		config("AGENT_PUBLIC_KEY", ownKeys[1]);
		config("TS_PUBLIC_KEY", tsKeys[1]);
		// An admin token with role "1" and no deployment, of the same shape as the own token the
		// tests put at the end of each stack.
		config("AGENT_TOKEN", token("admin", "u-0", null, "1"));
		globalContext.put("/config/Agent#deploymentURL", "https://127.0.0.1:1/storehouse/user/deployments/" + DEPLOYMENT);

		KeyStore trust = KeyStore.getInstance("JKS");
		// KSKeyStore.jks serves https in start(), and clients built from this trust store accept
		// that server's certificate.
		trust.load(new FileInputStream(sec + "KSTrustStore.jks"), "pureScale".toCharArray());
		// call() reaches these setters by name, and the service is wired before it is registered
		// below.
		call(commonService, "setGlobalContext", globalContext);
		httpClients = new HttpClientService(trust);
		call(commonService, "setHttpClientService", httpClients);
		call(commonService, "setAlpineLocation", location);

		components.register(globalContext);
		components.register(location);
		components.register(commonService);
		// A VaultService whose every method returns null.
		components.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { VaultService.class }, (p, m, a) -> null));
		// Descriptors are started only after all four objects are registered, and in this fixed
		// order.
		components.start("com.ibm.websphere.requestcontext.RequestContext.xml", null);
		components.start("FederatedUserRegistryDelegator.xml", null);
		components.start("UserServiceDelegator.xml", null);
		components.start("TrustServiceDelegator.xml", null);
		components.start("com.ibm.purescale.security.internal.ServicesHelper.xml", null);
		components.start("com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl.xml", null);
		components.start("com.ibm.maestro.security.deployer.BaseLoginAuthenticator.xml", null);
		components.start("com.ibm.maestro.security.deployer.SecurityDeployer.xml", null);
	}

	/** Starts the web container with the Application components started so far. */
	public SecuredServer start() throws Exception {
		Map<String, Object> cfg = new HashMap<String, Object>();
		// Port 0 lets the container pick a free port; url() reads the real one back with
		// getPort().
		cfg.put("https.port", "0");
		cfg.put("keystore", "$(shared.resource.dir)/security/KSKeyStore.jks");
		cfg.put("keystore.password", "pureScale");
		web = (WebContainer) components.start("com.ibm.ws.jetty.deploy.WebContainer.xml", cfg);
		return this;
	}

	public void stop() throws Exception {
		// The cast makes the varargs array hold one null argument. An uncast null would be taken
		// as the array itself, and args.length in call() would throw.
		call(web, "deactivate", (Object) null);
	}

	public String url(String path) {
		return "https://127.0.0.1:" + web.getPort() + path;
	}

	public void config(String key, String value) {
		// E.g. config("TS_PUBLIC_KEY", k) stores k under /config/SecurityServices#TS_PUBLIC_KEY.
		globalContext.put("/config/SecurityServices#" + key, value);
	}

	/**
	 * A token as the token service issues it: signed with its key (issuer TS), owned by the key
	 * named owner, with these roles.
	 */
	public String token(String type, String userID, String deploymentID, String... roles) throws Exception {
		// tsKeys[0] is the TS private key, matching the TS_PUBLIC_KEY set in the constructor.
		return signedToken(tsKeys[0], type, userID, deploymentID, roles);
	}

	/** The same, signed with another key. */
	public String signedToken(String signer, String type, String userID, String deploymentID, String... roles) throws Exception {
		// Owner and issuer are fixed whatever the signer, so a token signed with ownKeys[0] still
		// claims issuer TS.
		String owner = "AGENT";
		JSONObject attributes = new JSONObject();
		attributes.put("type", type);
		attributes.put("privateKey", signer);
		attributes.put("userID", userID);
		attributes.put("userName", userID);
		JSONObject authz = new JSONObject();
		authz.put("roles", new JSONArray(Arrays.asList(roles)));
		attributes.put("authorizationAttributes", authz);
		// Left out entirely when null, rather than stored as a null value.
		if (deploymentID != null)
			attributes.put("deploymentID", deploymentID);
		attributes.put("ownerProcessTypeID", owner);
		attributes.put("ownerPublicKey", owner);
		attributes.put("issuerProcessTypeID", "TS");
		attributes.put("issuerPublicKey", "TS");
		return rsa.createToken(attributes).toString();
	}

	/** The X-IWD-Authorization header for this token stack, signed with this private key. */
	public String header(List<String> tokens, String privateKey) throws Exception {
		// Tests pass the caller's token first and the agent's own token last.
		return rsa.constructProxyAuthHeader(new JSONObject(), tokens, privateKey);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		// Searches the class and then each superclass, taking the first declared method with this
		// name and argument count. Parameter types are not compared, so among overloads with the
		// same count the pick follows getDeclaredMethods() order, which is unspecified.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					// Needed for non-public methods; exceptions thrown inside the method arrive
					// wrapped in InvocationTargetException.
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		// Reached when no class up to Object has a match.
		throw new NoSuchMethodException(name);
	}
}
