/*
 * Builds self-signed certificates from a set of settings, and can also run as a command-line tool
 * that prints or saves one. The constructors set the subject DN, validity days and key size, then
 * setDefaults fills in the rest. The protected setters can change any setting before
 * newSsCertificate reads them all into a new SelfSignedCertificate. newSelfSignedCert wraps that
 * call, logs any Throwable as a warning and returns null. main base64-encodes the certificate that
 * newSelfSignedCert returns.
 */
package com.ibm.maestro.common.utils;

import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SelfSignedCertFactory {
  final static String CLASS = SelfSignedCertFactory.class.getCanonicalName();
  final static Logger logger = Logger.getLogger(CLASS, "com.ibm.maestro.common.i18n.commonmessages");

  public static final String PS_SUBJECT_DN = "cn=IBM_Workload_Deployer, ou=PureScale, o=IBM, c=US";
  public static final int PS_KEY_SIZE = 2048;
  /**
   * 30 * 365 = 10950 days, with no leap days counted.
   */
  public static final int PS_DAYS_VALID = 30 * 365;

  int keySize;
  int validDays;
  String subjectDN;
  String jceProvider;
  boolean useRSA;
  boolean useShortSubjectKeyId;
  List<String> subjectAltNames;
  List<String> keyUsage;
  List<String> extKeyUsage;

  static final long serialVersionUID = 6849938035119544018L;

  public SelfSignedCertFactory() {
    this(PS_SUBJECT_DN, PS_DAYS_VALID, PS_KEY_SIZE);
  }

  public SelfSignedCertFactory(String subjectDN, int validDays, int keySize) {
    setSubjectDN(subjectDN);
    setValidDays(validDays);
    setKeySize(keySize);
    // Must run after the fields above are set, because it fills the list fields; without it the
    // list getters would throw NullPointerException on the null lists.
    setDefaults();
  }

  /**
   * Writes a base64 encoded self signed certificate to standard output, or to the given file.
   * 
   * @param args [file [subjectdn daycount keysize]]
   */
  public static void main(String[] args) {
    Certificate cert = null;

    // Only 0, 1 or 4 arguments are accepted: with 0 the certificate goes to standard output, with
    // 1 it goes to the named file using default settings, and 4 also gives subject DN, day count
    // and key size. A count of 2, 3 or more than 4 prints usage and exits with -1.
    if (args.length != 0 && args.length != 1 && args.length != 4) {
      System.err.println("Usage: java " + CLASS + " [file [subjectdn daycount keysize]]");
      System.exit(-1);
    }
    if (args.length == 4) {
      // A non-numeric day count or key size makes Integer.parseInt throw NumberFormatException,
      // which is logged and the process exits with -1.
      try {
        cert = (new SelfSignedCertFactory(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]))).newSelfSignedCert();
      } catch (NumberFormatException e) {
        logger.logp(Level.WARNING, CLASS, "main", "ERROR_CREATE_SELF_SIGNED_CERTIFICATE", new Object[] { e });
        System.exit(-1);
      }
    } else {
      // Covers the 0- and 1-argument cases, which both use the default subject DN, validity and
      // key size.
      cert = (new SelfSignedCertFactory()).newSelfSignedCert();
    }

    int rc = 0;
    try {
      // If newSelfSignedCert returned null, getEncoded throws NullPointerException here, which the
      // Throwable handler logs, and the exit code becomes -1.
      String encodedCert = DatatypeConverter.printBase64Binary(cert.getEncoded());
      if (args.length == 0) {
        System.out.println(encodedCert);
      } else {
        (new FileOutputStream(args[0])).write(encodedCert.getBytes());
      }
    } catch (Throwable t) {
      logger.logp(Level.WARNING, CLASS, "main", "ERROR_CREATE_SELF_SIGNED_CERTIFICATE", new Object[] { t });
      rc = -1;
    }
    System.exit(rc);
  }

  /**
   * 
   * @return the new certificate, or null if it could not be created
   */
  public Certificate newSelfSignedCert() {
    Certificate cert = null;
    try {
      SelfSignedCertificate ssCert = newSsCertificate();
      cert = (ssCert != null) ? ssCert.getCertificate() : null;
    } catch (Throwable t) {
      logger.logp(Level.WARNING, CLASS, "newSelfSignedCert", "ERROR_CREATE_SELF_SIGNED_CERTIFICATE", new Object[] { t });
    }
    return cert;
  }

  /*
   * Builds a SelfSignedCertificate from the current settings
   */
  public SelfSignedCertificate newSsCertificate() {
    // Settings are read at call time, so setter calls made before this point take effect on the
    // new certificate.
    return new SelfSignedCertificate(keySize, subjectDN, validDays, useRSA, useShortSubjectKeyId, subjectAltNames, keyUsage, extKeyUsage, jceProvider);
  }

  public int getKeySize() {
    return keySize;
  }

  public void setKeySize(int keySize) {
    this.keySize = keySize;
  }

  public int getValidDays() {
    return validDays;
  }

  public void setValidDays(int validDays) {
    this.validDays = validDays;
  }

  public String getSubjectDN() {
    return subjectDN;
  }

  public void setSubjectDN(String subjectDN) {
    this.subjectDN = subjectDN;
  }

  protected String getJceProvider() {
    return jceProvider;
  }

  protected void setJceProvider(String jceProvider) {
    this.jceProvider = jceProvider;
  }

  protected boolean isUseRSA() {
    return useRSA;
  }

  protected void setUseRSA(boolean useRSA) {
    this.useRSA = useRSA;
  }

  protected boolean isUseShortSubjectKeyId() {
    return useShortSubjectKeyId;
  }

  protected void setUseShortSubjectKeyId(boolean useShortSubjectKeyId) {
    this.useShortSubjectKeyId = useShortSubjectKeyId;
  }

  protected String[] getSubjectAltNames() {
    // toArray builds a new array on each call, so changing the returned array does not change this
    // factory's list.
    return subjectAltNames.toArray(new String[0]);
  }

  protected void setSubjectAltNames(String[] subjectAltNames) {
    // Arrays.asList gives a fixed-size list backed by the passed array, so later writes to that
    // array's elements show up here.
    this.subjectAltNames = Arrays.asList(subjectAltNames);
  }

  protected String[] getKeyUsage() {
    return keyUsage.toArray(new String[0]);
  }

  protected void setKeyUsage(String[] keyUsage) {
    this.keyUsage = Arrays.asList(keyUsage);
  }

  protected String[] getExtKeyUsage() {
    return extKeyUsage.toArray(new String[0]);
  }

  protected void setExtKeyUsage(String[] extKeyUsage) {
    this.extKeyUsage = Arrays.asList(extKeyUsage);
  }

  /**
   * Called from the constructor after the explicit settings, so it resets the RSA flag, subject
   * key id flag, provider and the three lists, but never the DN, days or key size.
   */
  protected void setDefaults() {
    setUseRSA(true);
    setUseShortSubjectKeyId(true);
    setJceProvider("IBMJCE");
    setSubjectAltNames(new String[0]);
    setKeyUsage(new String[0]);
    setExtKeyUsage(new String[0]);

  }
}
