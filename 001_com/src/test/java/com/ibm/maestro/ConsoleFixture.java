package com.ibm.maestro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;

import com.ibm.maestro.http.client.HTTPClientFactory;
import com.ibm.maestro.util.RSAUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;
import zero.json.Json;

/**
 * Starts, once per JVM, the console's HTTP front with its shipped settings pointed at loopback
 * servers made here on 127.0.0.7: the kernel services (any port), the storehouse and token
 * service (9444, as the console derives it) and a VM agent (https 9999).
 */
public class ConsoleFixture {

	public static final String HOST = "127.0.0.7";
	/** Key pairs: [private, public] of this console, of the kernel services and of the agent. */
	public static String[] consoleKeys, ksKeys, agentKeys;
	public static int port;

	/** One response the backend gives, and the requests it got. */
	public static class Reply {
		public int status = 200;
		public Map<String, String> headers = new HashMap<String, String>();
		public String body = "";
	}

	public static class Got {
		public String method, uri, body;
		public Map<String, List<String>> headers;
	}

	public static final Map<String, Reply> REPLIES = Collections.synchronizedMap(new HashMap<String, Reply>());
	public static final List<Got> GOT = Collections.synchronizedList(new ArrayList<Got>());

	private static boolean started;

	private static SSLContext ssl;
	private static int ksPort;
	private static HttpServer[] servers;

	/** Starts the console (once) and the loopback servers (again after stop). */
	public static synchronized void start() throws Exception {
		if (started) {
			if (servers == null) servers();
			return;
		}
		started = true;
		File dir = Files.createTempDirectory("console").toFile();
		sh(dir, "-genkeypair", "-keystore", "agent.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "agent",
				"-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST, "-validity", "2");
		sh(dir, "-exportcert", "-keystore", "agent.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "agent", "-file", "agent.cer");
		sh(dir, "-importcert", "-noprompt", "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "agent", "-file", "agent.cer");

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "agent.p12"))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		servers();

		RSAUtils rsa = new RSAUtils();
		consoleKeys = rsa.generateKeyPairs();
		ksKeys = rsa.generateKeyPairs();
		agentKeys = rsa.generateKeyPairs();
		Properties keys = new Properties();
		keys.setProperty("IT_TOKEN", "console-token");
		keys.setProperty("IT_PRIVATE_KEY", consoleKeys[0]);
		keys.setProperty("IT_PUBLIC_KEY", consoleKeys[1]);
		keys.setProperty("KS_PUBLIC_KEY", ksKeys[1]);
		File keyFile = new File(dir, "keysNtokens.properties");
		try (OutputStream out = new FileOutputStream(keyFile)) {
			keys.store(out, null);
		}

		Main.loadConfig(Main.class.getClassLoader().getResourceAsStream("config/zero.config"));
		String settings = "/config/http/port = 0\n"
				+ "/config/kernelservice/url = \"http://" + HOST + ":" + ksPort + "\"\n"
				+ "/config/security/trustFramework/keyFile = \"" + keyFile.getPath().replace("\\", "/") + "\"\n"
				+ "/config/tmpDir = \"" + dir.getPath().replace("\\", "/") + "\"\n"
				+ "/config/deploymentID = \"d-1\"\n"
				+ "/config/agentPublicKey = \"" + agentKeys[1] + "\"\n";
		Main.loadConfig(new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)));
		// the console's HTTP client trusts the JVM's trust store as it is when the client is made:
		// the agent's certificate, for this client only
		String[] names = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { new File(dir, "trust.p12").getPath(), "changeit", "PKCS12" };
		String[] old = new String[3];
		for (int i = 0; i < 3; i++) old[i] = System.setProperty(names[i], values[i]);
		HTTPClientFactory.reset();
		for (int i = 0; i < 3; i++) {
			if (old[i] == null) System.clearProperty(names[i]);
			else System.setProperty(names[i], old[i]);
		}
		Server front = Main.start();
		port = front.getConnectors()[0].getLocalPort();
	}

	/**
	 * Binds the kernel services (the same port each time), the storehouse and the agent. The
	 * console derives the last two ports, so another program holding them is waited for.
	 */
	private static void servers() throws Exception {
		HttpServer ks = HttpServer.create(new InetSocketAddress(HOST, ksPort), 0);
		ksPort = ks.getAddress().getPort();
		HttpServer storehouse = null;
		HttpsServer agent = null;
		for (int i = 0; agent == null; i++) {
			try {
				if (storehouse == null) storehouse = HttpServer.create(new InetSocketAddress(HOST, 9444), 0);
				agent = HttpsServer.create(new InetSocketAddress(HOST, 9999), 0);
			} catch (java.net.BindException e) {
				if (i == 120) throw e;
				Thread.sleep(500);
			}
		}
		agent.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servers = new HttpServer[] { ks, storehouse, agent };
		for (HttpServer s : servers) {
			s.createContext("/", ConsoleFixture::answer);
			s.start();
		}
	}

	/**
	 * Has the storehouse and kernel services stand-ins, over a new store, answer on the loopback
	 * servers (their paths before the canned replies); answers the store.
	 */
	public static com.ibm.maestro.storehouse.StorageServer standIns() throws Exception {
		com.ibm.maestro.storehouse.StorageServer store = new com.ibm.maestro.storehouse.StorageServer(Files.createTempDirectory("store").toFile());
		new com.ibm.maestro.standin.kernel.KernelServicesServer(store, "http://" + HOST + ":9444", null).serve(servers[0]);
		new com.ibm.maestro.storehouse.server.StorehouseHttpServer(store).serve(servers[1]);
		return store;
	}

	/**
	 * Starts the loopback servers with the stand-ins over a new store holding pattern type webapp
	 * 1.0, whose one plug-in provides the component WAR; answers the store.
	 */
	public static com.ibm.maestro.storehouse.StorageServer webappStandIns() throws Exception {
		start();
		com.ibm.maestro.storehouse.StorageServer store = standIns();
		put(store, "admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}");
		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web\"}]");
		return store;
	}

	/** Stores a JSON document. */
	public static void put(com.ibm.maestro.storehouse.StorageServer store, String path, String json) throws Exception {
		store.put(path, json.getBytes(StandardCharsets.UTF_8), "application/json", null, null);
	}

	/** Stops the loopback servers (each test class, so others may have the ports meanwhile). */
	/** Test classes extend the fixture, so the loopback servers stop after each class. */
	@org.junit.AfterClass
	public static void stopAfterClass() {
		stop();
	}

	/** The kernel services' answer for deployment d-1, whose master node n1 is the loopback agent. */
	public static void deploymentD1() {
		reply("GET /services/deployments/d-1", 200, "{\"deployment\": \"http://" + HOST + ":9444/storehouse/user/deployments/d-1/deployment.json\"}");
		reply("GET /storehouse/user/deployments/d-1/deployment.json", 200,
				"{\"roles\": {\"master\": {\"node\": \"n1\"}}, \"instances\": {\"n1\": {\"private-ip\": \"" + HOST + "\"}}}");
	}

	public static synchronized void stop() {
		if (servers != null) {
			for (HttpServer s : servers) s.stop(0);
			servers = null;
		}
	}

	private static void sh(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0]);
	}

	private static void answer(HttpExchange x) throws java.io.IOException {
		Got got = new Got();
		got.method = x.getRequestMethod();
		got.uri = x.getRequestURI().toString();
		got.headers = new HashMap<String, List<String>>(x.getRequestHeaders());
		got.body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		GOT.add(got);
		Reply r = REPLIES.get(got.method + " " + got.uri);
		if (r == null) r = REPLIES.get(got.method + " " + x.getRequestURI().getRawPath());
		if (r == null) {
			r = new Reply();
			r.status = 404;
		}
		for (Map.Entry<String, String> h : r.headers.entrySet()) x.getResponseHeaders().add(h.getKey(), h.getValue());
		byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/** Sets what the backend answers to "METHOD uri". */
	public static Reply reply(String methodAndUri, int status, String body) {
		Reply r = new Reply();
		r.status = status;
		r.body = body;
		REPLIES.put(methodAndUri, r);
		return r;
	}

	/** The last request the backend got for a URI starting with the prefix, or null. */
	public static Got got(String prefix) {
		synchronized (GOT) {
			for (int i = GOT.size() - 1; i >= 0; i--) {
				if (GOT.get(i).uri.startsWith(prefix)) return GOT.get(i);
			}
		}
		return null;
	}

	/** An encoded token: its attributes and their signature with the private key. */
	public static String token(String attributes, String privateKey) throws Exception {
		Map<String, Object> t = new HashMap<String, Object>();
		t.put("attributes", attributes);
		t.put("signature", new RSAUtils().generateSignature(attributes, privateKey));
		return Base64.encode(Json.encode(t).getBytes("UTF-8"));
	}

	/**
	 * Signs in at /login as the README says (cbadmin and an agent token), the token service
	 * answering a deployment inlet token for that user (uuid u-<user>, in group g-<user>) with
	 * those roles; answers the session and token cookies and begins this thread's request in that
	 * session.
	 */
	public static String session(String user, Integer... roles) throws Exception {
		String attributes = "{\"userName\": \"" + user + "\", \"userID\": \"u-" + user + "\", \"type\": \"user\", "
				+ "\"authorizationAttributes\": {\"roles\": " + Arrays.toString(roles) + ", \"groups\": [\"g-" + user + "\"]}}";
		reply("POST /sts/ts/d-1/requestdeploymentinlettoken", 200, "{\"RequestSecurityTokenResponse\": {\"token\": \"" + token(attributes, ksKeys[0]) + "\"}}");
		Answer a = call("POST", "/login?username=cbadmin&token=agent-token", null);
		if (a.status != 200) throw new IllegalStateException(a.body);
		Map<String, String> cookies = new HashMap<String, String>();
		for (String c : a.headers.get("Set-Cookie")) cookies.put(c.substring(0, c.indexOf('=')), c.split(";")[0]);
		String session = cookies.get("zsessionid");
		GlobalContext.beginRequest(session.substring(session.indexOf('=') + 1));
		GlobalContext.zput("/request/subject/remoteUser", user);
		return session + "; " + cookies.get("zsimpletoken");
	}

	/** A response of the console. */
	public static class Answer {
		public int status;
		public Map<String, List<String>> headers;
		public String body;

		public String header(String name) {
			for (Map.Entry<String, List<String>> h : headers.entrySet()) {
				if (name.equalsIgnoreCase(h.getKey())) return h.getValue().get(0);
			}
			return null;
		}
	}

	/** Sends a request to the console's HTTP front; headers given as name, value pairs. */
	public static Answer call(String method, String pathAndQuery, String session, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		String cookies = session;
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i].equals("Cookie")) cookies = cookies == null ? headers[i + 1] : cookies + "; " + headers[i + 1];
			else c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (cookies != null) c.setRequestProperty("Cookie", cookies);
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.headers = c.getHeaderFields();
		InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		a.body = out.toString("UTF-8");
		return a;
	}
}
