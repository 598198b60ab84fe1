// Stand-in for the platform's certificate service: reads and adds certificates in named key
// stores. Settings (component configuration): <name>.location (a path; relative paths are taken
// from the shared resource directory), <name>.password, <name>.type (default JKS).
package com.ibm.websphere.ssl.osgi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * Each call reloads the named key store from its file, or starts an empty one when the file does
 * not exist yet. storeCertificate adds the entry to that fresh copy and rewrites the whole file
 * with the same password, and every loading or writing failure comes back as a KeyStoreException.
 */
public class CertificateService {

  private Map<String, Object> config;
  private File sharedDir;

  public CertificateService() {
  }

  public CertificateService(Map<String, Object> config, File sharedDir) {
    this.config = config;
    this.sharedDir = sharedDir;
  }

  protected void activate(ComponentContext cc, Map<String, Object> config) {
    this.config = config;
    this.sharedDir = new File(cc.getBundleContext().getProperty("shared.resource.dir"));
  }

  public Certificate getCertificate(String alias, String keyStoreName) throws KeyStoreException, KeyException {
    return load(keyStoreName).getCertificate(alias);
  }

  public synchronized void storeCertificate(String alias, Certificate cert, String keyStoreName) throws KeyStoreException, KeyException {
    KeyStore ks = load(keyStoreName);
    ks.setCertificateEntry(alias, cert);
    try {
      OutputStream out = new FileOutputStream(file(keyStoreName));
      try {
        ks.store(out, password(keyStoreName));
      } finally {
        out.close();
      }
    } catch (Exception e) {
      throw new KeyStoreException(e);
    }
  }

  private File file(String name) throws KeyStoreException {
    String location = (String) config.get(name + ".location");
    if (location == null) {
      throw new KeyStoreException("No key store named " + name);
    }
    File f = new File(location);
    return f.isAbsolute() ? f : new File(sharedDir, location);
  }

  private char[] password(String name) {
    String pw = (String) config.get(name + ".password");
    return pw == null ? null : pw.toCharArray();
  }

  private synchronized KeyStore load(String name) throws KeyStoreException {
    String type = (String) config.get(name + ".type");
    KeyStore ks = KeyStore.getInstance(type == null ? "JKS" : type);
    File f = file(name);
    try {
      if (f.exists()) {
        InputStream in = new FileInputStream(f);
        try {
          ks.load(in, password(name));
        } finally {
          in.close();
        }
      } else {
        ks.load(null, null);
      }
    } catch (IOException e) {
      throw new KeyStoreException(e);
    } catch (Exception e) {
      throw new KeyStoreException(e);
    }
    return ks;
  }
}
