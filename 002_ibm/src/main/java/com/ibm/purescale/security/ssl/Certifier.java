package com.ibm.purescale.security.ssl;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Certifier implements trusted certificate collection and storage
 * functions for temporary storage and permanent storage of server
 * certificates.
 *
 */
public class Certifier
{
   // Class name for logging purposes
   private static final String CLASS_NAME = Certifier.class.getName();

   // Get standard trace
   private static final Logger fsLog = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

   // Keystore password
   private static char[] keystorePassword = null;
   
   // Keystore filename
   private static String filename = null;

   // Keystore
   private static KeyStore keystore = null;

   // Temporary Hash
   private static Hashtable<String,X509Certificate[]> certificateHash = new Hashtable<String,X509Certificate[]>();

   private static boolean reloadKeyStore = true;
   
   // Version info
   static final long serialVersionUID = -1892062926456034732L;

   /**
    * Constructor.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public Certifier() throws IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter constructor");
      }
      loadKeystore();
   }

   /**
    * Constructor with support for creating default keystore file.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public Certifier(boolean init) throws IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter constructor: init=" + init);
      }
      loadKeystore();
      
      if (init)
      {
         saveKeystore();
      }
   }

   /**
    * Initialize certifier settings.
    *
    * @param password
    *          Keystore password.
    * @param keyStorePath
    *          Keystore file path.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public static void initializeSetting(String password, String keyStorePath)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.logp(Level.FINEST, CLASS_NAME, "initializeSetting", "Initializing Certifier with keyStorePath: " + keyStorePath);
      }
      if (password != null)
      {
         keystorePassword = password.toCharArray();
      }
      
      if (keyStorePath != null)
      {
         try
         {
            filename = keyStorePath;
            File keyStoreFile = new File(keyStorePath);
            if (!keyStoreFile.exists())
            {
               keyStoreFile.createNewFile();
            }
         }
         catch (IOException e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "125", null, new Object[] {keyStorePath});
            e.printStackTrace();
         }
      }
   }

   /**
    * Extracts X.509 certificate chain from host and stores certificate temporarily if available.
    *
    * @param inHost
    *          Host URL to get certificate from.
    *
    * @return a chain of certificates.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public X509Certificate[] getCertFromHost(String inHost)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Host URL: " + inHost);
      }
      
      // Create URL object
      URL url;

      try
      {
         url = new URL(inHost);
      }
      catch (MalformedURLException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "148", this, new Object[] {inHost});

         // Log warning
         fsLog.log(Level.WARNING, "CANNOT_CREATE_URL", e);

         return null;
      }
      // Get InetAddress from hostname
      InetAddress host;

      try
      {
         host = InetAddress.getByName(url.getHost());
      }
      catch (UnknownHostException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "156", this, new Object[] {inHost});

         // Log warning
         fsLog.log(Level.WARNING, "CANNOT_GET_INETADDR", e);

         return null;
      }
      // Get port number
      int port = getPort(url);
      
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Remote host: " + host);
         fsLog.log(Level.FINEST, "Remote port: " + port);
      }
      // Get certificate chain for specified host
      X509Certificate[] x509Cert = getRemoteCert(host, port);
      
      // Store certificate temporarily
      if (x509Cert != null)
      {
         addCertToHash(inHost, x509Cert);
      }
      
      return x509Cert;
   }

   /**
    * Extracts X.509 certificate chain from LDAPS host and stores certificate temporarily if available.
    *
    * @param inHost
    *          Host URL to get certificate from.
    *
    * @return a chain of certificates.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public X509Certificate[] getLdapsCertFromHost(String inHost)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Host URL: " + inHost);
      }
      
      // Create URL object
      URL url;

      try
      {
         // Allow for https: and ldaps: urls to be processed
         String ldapsHost = inHost;
         if (inHost.toUpperCase().startsWith("LDAPS://"))
         {
            ldapsHost = "https" + inHost.substring(5);
         }
         url = new URL(ldapsHost);
      }
      catch (MalformedURLException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "197", this, new Object[] {inHost});

         // Log warning
         fsLog.log(Level.WARNING, "CANNOT_CREATE_URL", e);

         return null;
      }
      // Get InetAddress from hostname
      InetAddress host;

      try
      {
         host = InetAddress.getByName(url.getHost());
      }
      catch (UnknownHostException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "205", this, new Object[] {inHost});

         // Log warning
         fsLog.log(Level.WARNING, "CANNOT_GET_INETADDR", e);

         return null;
      }
      // Get port number
      int port = getLdapsPort(url);
      
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Remote host: " + host);
         fsLog.log(Level.FINEST, "Remote port: " + port);
      }
      // Get certificate chain for specified host
      X509Certificate[] x509Cert = getRemoteCert(host, port);
      
      // Store certificate temporarily
      if (x509Cert != null)
      {
         addCertToHash(inHost, x509Cert);
      }
      
      return x509Cert;
   }
   
   /**
    * Stores certificate chain permanently in the keystore for host.
    *
    * @param inHost
    *          Host URL the certificate was received from.
    * @return true if certificate successfully added, false otherwise
    * @throws IllegalStateException
    * @throws IOException 
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public boolean certifyHost(String inHost) throws IllegalStateException, IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Host URL: " + inHost);
      }
      // Get certificate chain from hash
      X509Certificate[] certChain = getCertFromHash(inHost);

      // Make sure we have a certificate chain before trying to add to keystore
      if (certChain == null)
      {
         // Log warning
         fsLog.log(Level.WARNING, "CERT_NOT_FOUND_NO_ADD", inHost);

         // Get the resource bundle for this class
         ResourceBundle rb = fsLog.getResourceBundle();

         // Throw an exception to notify client that server certificate should be received first
         throw new IllegalStateException(rb.getString("NO_CERT_ACCEPT_BEFORE_RECEIVE"));
      }
      boolean success = addCertToKeystore(inHost, certChain);

      if (success)
      {
         removeCertFromHash(inHost);
      }

      return success;
   }

   /**
    * Remove the host from the permanent keystore.
    *
    * @param inHost
    *          Host URL of the host to remove.
    * @return true if the host was removed, false otherwise
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public boolean removeHost(String inHost) throws IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Host URL: " + inHost);
      }
      return removeCertFromKeystore(inHost);
   }

   /**
    * Gets the keystore containing all the server certificates.
    *
    * @return keystore
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public static KeyStore getKeystore() throws IOException
   {
      loadKeystore();
      
      return keystore;
   }

   /**
    * Converts X509 certificate to String array.
    *
    * @param certChain
    *          the certificate chain to be converted
    *
    * @return String array representation of the certificate
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public String[] certToStringArray(X509Certificate[] certChain)
   {
      String[] returnStrings = new String[certChain.length];
      int written = -1;

      for (X509Certificate cert : certChain)
      {
         written++;
         returnStrings[written] = cert.toString();
      }

      return returnStrings;
   }

   /**
    * Converts X509 certificate to JSON.
    *
    * @param certChain
    *          the certificate chain to be converted
    *
    * @return ArrayList representation of the certificate
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public ArrayList<HashMap<String, String>> certToJSON(X509Certificate[] certChain)
   {
      ArrayList<HashMap<String, String>> returnArrayList = new ArrayList<HashMap<String, String>>();

      for (X509Certificate cert : certChain)
      {
         HashMap<String, String> detailHash = new HashMap<String, String>();

         detailHash.put("Version", new String(cert.getVersion() + ""));
         detailHash.put("Subject", cert.getSubjectX500Principal().toString());
         detailHash.put("SignatureAlgorithm", cert.getSigAlgName());
         detailHash.put("SignatureAlgorithmOID", cert.getSigAlgOID());
         detailHash.put("Key", cert.getPublicKey().toString());
         detailHash.put("ValidityBeginDate", cert.getNotBefore().toString());
         detailHash.put("ValidityEndDate", cert.getNotAfter().toString());
         detailHash.put("Issuer", cert.getIssuerX500Principal().toString());
         detailHash.put("SerialNumber", new String(cert.getSerialNumber() + ""));

         String fullText = cert.toString();

         // Extract the signature text that follows the "Signature:" label
         fullText = fullText.substring(fullText.indexOf("Signature:")).trim();
         fullText = fullText.substring("Signature:".length());
         fullText = fullText.substring(0, fullText.indexOf("]")).trim();
         detailHash.put("Signature", fullText);

         returnArrayList.add(detailHash);
      }

      return returnArrayList;
   }

   /**
    * Get SSL Context.
    *
    * @param acceptAll
    *          use a trust manager that will accept any certificate without exception
    *
    * @return SSL context object
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   protected static SSLContext getSSLContext(boolean acceptAll)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      SSLContext context = null;

      try
      {
         // Create SSL context
         context = SSLContext.getInstance("SSL");

         // Create TrustManager
         TrustManager[] tm = getTrustManagers(acceptAll);

         KeyManager[] km = getKeyManagers();

         context.init(km, tm, null);
      }
      catch (Exception e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "381", null, new Object[] {acceptAll});

         if (fsLog.isLoggable(Level.FINE))
         {
            fsLog.log(Level.FINE, "Unable to create SSL context", e);
         }
      }
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
      return context;
   }

   /*
    * Get SSL context that uses the custom trust manager.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   protected static SSLContext getCustomSSLContext()
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      SSLContext context = null;

      try
      {
         // Create SSL context
         context = SSLContext.getInstance("SSL");

         // Create TrustManager
         TrustManager[] tm = getCustomTrustManagers();

         KeyManager[] km = getKeyManagers();

         context.init(km, tm, null);
      }
      catch (Exception e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "416", null, new Object[] {});

         if (fsLog.isLoggable(Level.FINE))
         {
            fsLog.log(Level.FINE, "Unable to create SSL context", e);
         }
      }
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
      return context;
   }

   /**
    * Initialize the keystore and stored object.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   protected static synchronized void loadKeystore() throws IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      if (keystore == null || reloadKeyStore)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Load keystore from file");
         }
         FileInputStream fis = null;
         File file = new File(filename);
         try
         {
             keystore = KeyStore.getInstance(KeyStore.getDefaultType());
             
             // Initialize keystore; an empty file yields a new empty keystore
             if (file.length() > 0) {
                 fis = new FileInputStream(filename);
             }
             keystore.load(fis, keystorePassword);
             reloadKeyStore = false;
             if (fsLog.isLoggable(Level.FINEST))
             {
                fsLog.log(Level.FINEST, "Keystore loaded with total number of entries: " + keystore.size());
             }
         }
         catch (Exception e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "467", null, new Object[] {});

            if (fsLog.isLoggable(Level.FINE))
            {
               fsLog.log(Level.FINE, "Unable to initialize the keystore", e);
            }
            keystore = null;
            throw new IOException(e);
         } finally {
             if (fis != null) {
                fis.close();
       	     }
         }
      }
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
   }

   /**
    * Adds the certificate chain to the keystore.
    *
    * @param alias
    *          Alias to save certificate under.
    * @param certChain
    *          Chain of certificates to be installed.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private boolean addCertToKeystore(String alias, X509Certificate[] certChain) throws IOException
   {
      synchronized (Certifier.class)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Enter: alias=" + alias);
         }
         try
         {
            keystore.setCertificateEntry(alias, certChain[0]);
            if (fsLog.isLoggable(Level.FINEST))
            {
               fsLog.log(Level.FINEST, "Added certificate chain to keystore for alias [" + alias + "].  Total keystore entries: " + keystore.size());
            }
            return saveKeystore();
         }
         catch (KeyStoreException e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "518", this, new Object[] {alias, certChain});

            if (fsLog.isLoggable(Level.FINE))
            {
               fsLog.log(Level.FINE, "Unable to add certificate chain to the keystore for alias [" + alias + "]", e);
            }
            return false;
         }
      }
   }

   /**
    * Obtain a certificate chain from the specified host using SSL.
    *
    * @param host
    *          IP Address of the host to get the certificate chain from.
    * @param port
    *          Port to use for connection.
    *
    * @return chain of certificates from host
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private X509Certificate[] getRemoteCert(InetAddress host, int port)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      X509Certificate[] certChain = (X509Certificate[]) null;
      SSLContext context = getSSLContext(true);

      // Only attempt to process certificate if we have a valid context
      if (context != null)
      {
         SSLSocketFactory factory = context.getSocketFactory();

         SSLSocket sock = null;
         try
         {
            sock = (SSLSocket) factory.createSocket(host,port);
            sock.startHandshake();
            SSLSession sess = sock.getSession();
            certChain = (X509Certificate[]) sess.getPeerCertificates();
         }
         // If certificate chain cannot be obtained from remote host log it and continue
         catch (Exception e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "560", this, new Object[] {host, port});

            if (fsLog.isLoggable(Level.FINE))
            {
               fsLog.log(Level.FINE, "Unable to get certificate chain from socket", e);
            }
         }
         finally
         {
            if (sock != null)
            {
               try
               {
                  sock.close();
               }
               catch (IOException e)
               {
                  if (fsLog.isLoggable(Level.FINE))
                  {
                     fsLog.log(Level.FINE, "Unable to close socket", e);
                  }
               }
            }
         }

         // If certificate chain is not retrieved log it
         if (certChain == null)
         {
            if (fsLog.isLoggable(Level.FINE))
            {
               fsLog.log(Level.FINE, "Certificate chain is null for host: " + host);
            }
         }
      }
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
      return certChain;
   }

   /**
    * Removes the certificate chain associated with the specified alias from the keystore.
    *
    * @param alias
    *          Alias the certificate is saved under.
    * @return true if the certificate was removed
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private boolean removeCertFromKeystore(String alias) throws IOException
   {
      synchronized (Certifier.class)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Enter: alias=" + alias);
         }
         try
         {
            boolean containsAlias = keystore.containsAlias(alias);

            if (containsAlias)
            {
               keystore.deleteEntry(alias);
               if (fsLog.isLoggable(Level.FINEST))
               {
                  fsLog.log(Level.FINEST, "Removed certificate from keystore for alias [" + alias + "].  Total keystore entries: " + keystore.size());
               }
               return saveKeystore();
            }
            if (fsLog.isLoggable(Level.FINEST))
            {
               fsLog.log(Level.FINEST, "No certificate for alias [" + alias + "] found in keystore to remove.  Total keystore entries: " + keystore.size());
            }
         }
         catch (KeyStoreException e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "613", this, new Object[] {alias});

            if (fsLog.isLoggable(Level.FINE))
            {
               fsLog.log(Level.FINE, "Unable to remove certificate from the keystore for alias [" + alias + "]", e);
            }
         }
         return false;
      }
   }

   /**
    * Writes the keystore to a file.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private boolean saveKeystore() throws IOException
   {
      synchronized (Certifier.class)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Enter");
         }
         try
         {
            FileOutputStream fos = new FileOutputStream(filename);
            try
            {
               keystore.store(fos, keystorePassword);
            }
            finally
            {
               fos.close();
            }

            // Check that the saved keystore can initialize a key manager factory
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, keystorePassword);
         
            if (fsLog.isLoggable(Level.FINEST))
            {
               fsLog.log(Level.FINEST, "Exit: saved keystore");
            }
            return true;
         }
         catch (Exception e)
         {
            FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "651", this, new Object[] {});

            fsLog.log(Level.SEVERE, "CANNOT_SAVE_KEYSTORE", e);

            if (fsLog.isLoggable(Level.FINEST))
            {
               fsLog.log(Level.FINEST, "Exit: could not save keystore");
            }
            return false;
         }
      }
   }

   /**
    * Returns the port number found in the specified URL, or the default port if no port specified.
    *
    * @param url
    *          URL to extract port number or default port from.
    * @return port number
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private int getPort(URL url)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      // Get port number
      int port = url.getPort();

      // Use default https port if one is not specified
      if (port > -1)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Using port specified in the URL: " + port);
         }
      }
      else
      {
         port = 443;
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "No port specified in the URL, using default SSL port: " + port);
         }
      }
      return port;
   }

   /**
    * Returns the port number found in the specified URL, or the default port if no port specified.
    *
    * @param url
    *          URL to extract port number or default port from.
    * @return port number
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private int getLdapsPort(URL url)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      // Get port number
      int port = url.getPort();

      // Use default ldaps port if one is not specified
      if (port > -1)
      {
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Using port specified in the URL: " + port);
         }
      }
      else
      {
         port = 636;
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "No port specified in the URL, using default LDAPS port: " + port);
         }
      }
      return port;
   }

   /**
    * Return the trust manager to be used for SSL sessions.
    *
    * @param acceptAll
    *          Indicates whether or not to use a trust manager that will accept any certificate without exception
    * 
    * @return array of trust manager objects.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private static TrustManager[] getTrustManagers(boolean acceptAll) throws GeneralSecurityException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      // Use an accept-all trust manager or the custom trust manager
      TrustManager[] tms = new TrustManager[1];

      if (acceptAll)
      {
         tms[0] = new AcceptAllTrustManager();
      } else {
         tms[0] = new PSTrustManager();
      }
      
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
      return tms;
   }

   /*
    * Return the custom trust manager to be used for SSL sessions.
    *
    * @return array of trust manager objects.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private static TrustManager[] getCustomTrustManagers() throws GeneralSecurityException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      TrustManager[] tms = new TrustManager[1];
      tms[0] = new PSTrustManager();
      
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Exit");
      }
      return tms;
   }

   /**
    * Return the key managers to be used for SSL sessions.
    *
    * @return array of key manager objects.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private static KeyManager[] getKeyManagers() throws IOException
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter");
      }
      loadKeystore();

      try
      {
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keystore, keystorePassword);
         KeyManager[] kms = kmf.getKeyManagers();
         return kms;
      }
      catch (Exception e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "790", null, new Object[] {});

         if (fsLog.isLoggable(Level.FINE))
         {
            fsLog.log(Level.FINE, "Unable to get key manager, will use default", e);
         }
      }
      return null;
   }

   /**
    * Adds the certificate chain to the temporary hash table.
    *
    * @param key
    *          Key to associate the certificate chain with.
    * @param cert
    *          Certificate chain to be stored.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private void addCertToHash(String key, X509Certificate[] cert)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter: key=" + key);
      }
      try
      {
         certificateHash.put(key, cert);
      }
      catch (NullPointerException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "814", this, new Object[] {key, cert});

         // Certificate not added to hash due to null value
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Certificate not added to temporary storage due to null value", e);
         }
      }
   }

   /**
    * Returns the certificate chain from the temporary hash table.
    *
    * @param key
    *          Key to get certificate chain for.
    * @return certificate chain
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private X509Certificate[] getCertFromHash(String key)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter: key=" + key);
      }
      try
      {
         X509Certificate[] x509Cert = certificateHash.get(key);

         return x509Cert;
      }
      catch (NullPointerException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "835", this, new Object[] {key});

         // Certificate chain not returned due to null key
         if (fsLog.isLoggable(Level.FINEST))
         {
            fsLog.log(Level.FINEST, "Certificate key requested was null");
         }
      }
      return null;
   }

   /**
    * Removes the certificate chain from the temporary hash table.
    *
    * @param key
    *          Used to locate the certificate chain.
    */
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   private void removeCertFromHash(String key)
   {
      if (fsLog.isLoggable(Level.FINEST))
      {
         fsLog.log(Level.FINEST, "Enter: key=" + key);
      }
      try
      {
         certificateHash.remove(key);
      }
      catch (NullPointerException e)
      {
         FFDCFilter.processException(e, "com.ibm.purescale.security.ssl.Certifier", "857", this, new Object[] {key});
      }

   }
   
   @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
   public static void setToReloadKeyStore() 
   {
	   if (fsLog.isLoggable(Level.FINER)) 
	   {
		     fsLog.logp(Level.FINE, CLASS_NAME, "setToReloadKeyStore", "Set to reload keystore for next access.");	     
	   }
	   reloadKeyStore = true;
   }
}
