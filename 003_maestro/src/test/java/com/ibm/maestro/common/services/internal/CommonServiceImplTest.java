package com.ibm.maestro.common.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.websphere.ssl.osgi.CertificateService;
import com.sun.net.httpserver.HttpServer;

/** A7: the common services as their descriptors join them (set methods, then activate). */
public class CommonServiceImplTest {

  private static final String SS = "/config/SecurityServices#";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final RSAUtils rsa = new RSAUtils();
  private HttpServer server;
  private String received;
  private String url;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", x -> {
      received = x.getRequestHeaders().getFirst("X-IWD-Authorization");
      byte[] body = "{}".getBytes();
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.json";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String token(String type, String privateKey) throws Exception {
    JSONObject attrs = new JSONObject();
    attrs.put("privateKey", privateKey);
    attrs.put("type", type);
    attrs.put("userID", type + "-1");
    attrs.put("issuerPublicKey", "ADMIN");
    return rsa.createToken(attrs).toString();
  }

  private CommonServiceImpl commonService(String[] adminKeys, String adminToken) {
    GlobalContext gc = new GlobalContext();
    gc.put(SS + "OWNER_KEY_ID", "ADMIN");
    gc.put(SS + "ADMIN_PRIVATE_KEY", adminKeys[0]);
    gc.put(SS + "ADMIN_TOKEN", adminToken);
    CommonServiceImpl svc = new CommonServiceImpl();
    svc.setHttpClientService(new HttpClientService());
    svc.setGlobalContext(gc);
    svc.activate(null);
    return svc;
  }

  @Test
  public void restClientSignsRequestWithCallerAndOwningProcessTokens() throws Exception {
    String[] admin = rsa.generateKeyPairs();
    String adminToken = token("agent", admin[0]);
    String userToken = token("user", admin[0]);
    Subject user = new Subject();
    user.getPrivateCredentials().add(new RSAToken(userToken).toCredential());

    RestClientx client = commonService(admin, adminToken).getRestClient(user);
    client.resource(url).get();
    client.close();

    JSONObject header = JSONObject.parse(received);
    JSONObject userdata = (JSONObject) header.get("userdata");
    assertEquals(Arrays.asList(userToken, adminToken), userdata.get("tokens"));
    // the owning process signs the date with its private key
    assertTrue(rsa.verifySignature((String) userdata.get("date"), (String) header.get("signature"), admin[1]));
    // and the tokens are signed attributes
    RSAToken t = new RSAToken(adminToken);
    assertTrue(rsa.verifySignature(t.getAllAttributesAsString(), t.getSignature(), admin[1]));
    assertEquals("agent", t.getType());
  }

  @Test
  public void completeEndorsementIsForwardedUnsigned() throws Exception {
    String[] admin = rsa.generateKeyPairs();
    String endorsement = "{\"userdata\":{\"tokens\":[\"t\"]},\"signature\":\"s\"}";
    RestClientx client = commonService(admin, token("agent", admin[0])).getRestClient(null);
    client.resource(url).header("X-IWD-Authorization", endorsement).get();
    client.close();
    assertEquals(endorsement, received);
  }

  @Test
  public void messageForARequestLanguageOnlyTheBaseBundleServes() throws Exception {
    CommonServiceImpl svc = commonService(rsa.generateKeyPairs(), "t");
    svc.getGlobalContext().put("/request/http/headers/in/Accept-Language", "de-DE");
    assertEquals("ERROR_PROCESSING_ZIP",
        svc.getMessageForRequestLocale("com.ibm.maestro.common.i18n.commonmessages", null, "ERROR_PROCESSING_ZIP"));
  }

  private static void call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        m.invoke(target, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void certificatesGoToTheOutboundTrustStoreOfTheRepertoire() throws Exception {
    GlobalContext gc = new GlobalContext();
    gc.put("SSL.outbound", new String[] { "keyStore=defaultKeyStore", "trustStore=outboundTrust" });
    Map<String, Object> stores = new HashMap<String, Object>();
    stores.put("outboundTrust.location", "outbound.jks");
    stores.put("outboundTrust.password", "secret");
    File shared = tmp.newFolder();
    X509CertificateServiceImpl svc = new X509CertificateServiceImpl();
    call(svc, "setGlobalContext", gc);
    call(svc, "setCertificateService", new CertificateService(stores, shared));
    Map<String, Object> config = new HashMap<String, Object>();
    config.put("ssl.config.key", "SSL");
    config.put("outbound.repertoire.name", "outbound");
    call(svc, "activate", null, null, config);

    Certificate cert = svc.createSelfSignedCertificate().getCertificate();
    svc.storeCertificateInOutboundTrustStore(cert, "peer");
    assertEquals(cert, svc.getCertificateFromOutboundTrustStore("peer"));
    assertTrue(new File(shared, "outbound.jks").isFile());
    assertEquals("outbound", svc.getSSLOutboundRepertoireName());
  }
}
