// Stand-in for the platform's HTTP client service: HttpClient 4 clients that trust the
// certificates in the server's trust store. Settings (component configuration): trustStore (a
// path; relative paths are taken from the shared resource directory), trustStorePassword,
// trustStoreType (default JKS). Without trustStore the JVM's default trust applies.
package com.ibm.websphere.httpcomponents;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.osgi.service.component.ComponentContext;

@SuppressWarnings("deprecation")
public class HttpClientService {

  private KeyStore trustStore;

  public HttpClientService() {
  }

  public HttpClientService(KeyStore trustStore) {
    this.trustStore = trustStore;
  }

  protected void activate(ComponentContext cc, Map<String, Object> config) throws Exception {
    String path = (String) config.get("trustStore");
    if (path != null) {
      File f = new File(path);
      if (!f.isAbsolute()) {
        f = new File(cc.getBundleContext().getProperty("shared.resource.dir"), path);
      }
      String type = (String) config.get("trustStoreType");
      String pw = (String) config.get("trustStorePassword");
      KeyStore ks = KeyStore.getInstance(type == null ? "JKS" : type);
      InputStream in = new FileInputStream(f);
      try {
        ks.load(in, pw == null ? null : pw.toCharArray());
      } finally {
        in.close();
      }
      trustStore = ks;
    }
  }

  public HttpClient createClient() {
    SchemeRegistry schemes = new SchemeRegistry();
    schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    try {
      SSLSocketFactory ssl = trustStore == null ? SSLSocketFactory.getSocketFactory()
          : new SSLSocketFactory(trustStore);
      // The servers answer on loopback with certificates named for their hosts.
      ssl.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      schemes.register(new Scheme("https", 443, ssl));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemes);
    cm.setDefaultMaxPerRoute(20);
    cm.setMaxTotal(100);
    return new DefaultHttpClient(cm);
  }
}
