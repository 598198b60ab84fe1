package com.ibm.maestro.common.utils;

import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple java bean class that will return a self-signed certificate and private key.  Right now
 * this class uses IBM-specific APIs if running on an IBM JDK, and will use keytool on Sun JDKs. 
 */
public class SelfSignedCertificate
{
    /**
     * Messages logged by key resolve through this bundle. The error paths also read text from it
     * directly, so the keys ERROR_KEYTOOL and ERROR_SDK_API must exist there.
     */
    static final String CLASSNAME = SelfSignedCertificate.class.getCanonicalName();
    static final Logger logger = Logger.getLogger(
        CLASSNAME,
        "com.ibm.maestro.common.i18n.commonmessages");

    // JDK-SPECIFIC properties...
    static final String FACTORY_CLASS = 
        "com.ibm.security.certclient.util.PkSsCertFactory";
    /**
     * This class is loaded only after newSsCert succeeds. Its getCertificate and getKey are looked
     * up by name, so both must stay public no-argument methods.
     */
    static final String CERT_CLASS = 
        "com.ibm.security.certclient.util.PkSsCertificate";

    private Certificate certificate;
    private Key key;
    
    /**
     * Use this constructor to build a SelfSignedCertificate with a known certificate and key.
     * 
     * @param certificate the self-signed certificate.
     * @param key the private key for the certificate.
     */
    public SelfSignedCertificate( Certificate certificate, Key key )
    {    
        this.certificate = certificate;
        this.key = key;
    }

    /**
     * Generates a new self-signed certificate and key, using the IBM JDK certificate factory
     * when it can be loaded and keytool otherwise.
     */
    @FFDCIgnore(Throwable.class)
    public SelfSignedCertificate(
        int keySize,
        String subjectDN,
        int validDays,
        boolean useRSA,
        boolean useShortSubjectKeyId,
        List<String> subjectAltNames,
        List<String> keyUsage,
        List<String> extKeyUsage,
        String jceProvider)
    {
        // Any Throwable while loading, not only ClassNotFoundException, leaves clazz null and
        // selects keytool.
        Class clazz = null;
        
        try {
            clazz = loadClass(FACTORY_CLASS);
        }
        catch (Throwable t) {
            logger.logp(Level.FINE, CLASSNAME, "SelfSignedCertificate", "CERT_FACTORY_CLASS_NOT_LOADED",
                FACTORY_CLASS);
        }
        
        // If the proprietary IBM JDK class isn't loaded, use the cross-platform keytool approach.  
        // If it is available, use it instead.
        if (clazz == null) {
            // Only keySize, subjectDN and useRSA reach keytool. Validity is fixed at 7300 days,
            // and the alt-name, key-usage and provider arguments go unused.
            initUsingKeytool(keySize, subjectDN, useRSA);
        }
        else {
            initUsingJdkSpecificAPI( keySize,
                                     subjectDN,
                                     validDays,
                                     useRSA,
                                     useShortSubjectKeyId,
                                     subjectAltNames,
                                     keyUsage, 
                                     extKeyUsage,
                                     jceProvider,
                                     clazz );
        }
    }
    
    /**
     * Looks in the parent of the system class loader when there is one, else in the system loader.
     * loadClass throws rather than returning null, so Class.forName runs only when there is no
     * system loader.
     */
    private Class loadClass( String name ) throws ClassNotFoundException
    {
        Class clazz = null;
        
        
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        
        if (loader != null && loader.getParent() != null)
            loader = loader.getParent();
        
        if (loader != null)
            clazz = loader.loadClass(name);
        
        if (clazz == null)
            clazz = Class.forName(name);
        
        return clazz;
    }
    
    /**
     * Runs keytool in a child process to create a keystore holding one key pair, then reads the
     * key and certificate back. Every failure surfaces as a RuntimeException built from
     * ERROR_KEYTOOL.
     */
    @FFDCIgnore(Throwable.class)
    private void initUsingKeytool(int keySize, String subjectDN, boolean useRSA)
    {
        File f = null;
        try {
            // First, drop a temporary JKS somewhere in the filesystem.  This will be our
            // self-signed cert storage.
            f = File.createTempFile("ss-certificate", ".jks");
            // Only the unique name is kept, so keytool creates the keystore itself at that path.
            f.delete();
            
            String javaHome = System.getProperty("java.home");
            
            String keytoolCmd = null;
            
            if (javaHome != null) {
                // Uses the keytool of the running JVM. Without java.home, the one found on the
                // PATH is run.
                keytoolCmd = javaHome.concat("/bin/keytool");
            }
            else {
                keytoolCmd = "keytool";
            }
            
            // next - generate a key using keytool...
            String[] cmdarray = new String[] {keytoolCmd, "-genkey", "-keyalg", useRSA ? "RSA" : "DSA",
                "-keysize", "" + keySize, "-alias", "alias", "-keystore", f.getAbsolutePath(),
                "-keypass", "passw0rd", "-storepass", "passw0rd", "-dname", subjectDN, "-validity", "7300"};
            
            Process keytool = Runtime.getRuntime().exec(cmdarray);
            
            // we should wait for the process to finish.
            keytool.waitFor();
            
            // waitFor has returned, so exitValue does not throw. On a non-zero exit the output is
            // echoed to stderr and the method still goes on; the load below then throws if no
            // keystore was written.
            if (keytool.exitValue() != 0)
            {
                BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(keytool.getErrorStream()));
                
                while (bufferedReader.ready())
                    System.err.println(bufferedReader.readLine());
                
                bufferedReader = new BufferedReader(
                    new InputStreamReader(keytool.getInputStream()));
                
                while (bufferedReader.ready())
                    System.err.println(bufferedReader.readLine());
            }
            
            // having wrangled out the certificate and the keys, read them out of the keystore.
            KeyStore keystore = KeyStore.getInstance("JKS");
            FileInputStream in = new FileInputStream(f.getAbsolutePath());
            try {
                keystore.load(in, "passw0rd".toCharArray());
            }
            finally {
                in.close();
            }
            // The alias and passwords must match those passed to keytool above.
            key = keystore.getKey("alias", "passw0rd".toCharArray());
            certificate = keystore.getCertificate("alias"); 
        }
        catch (Throwable t) {
            logger.logp( Level.SEVERE, CLASSNAME, "initUsingKeytool", "ERROR_KEYTOOL",
                    new Object[] { t } );
            
            String eMsg = MessageFormat.format( logger.getResourceBundle().getString("ERROR_KEYTOOL"), t );
            throw new RuntimeException(eMsg);
        }
        finally {
            if (f != null)
                f.delete();
        }
    }
    
    /**
     * Calls the static newSsCert reflectively, so the parameter types below must match its
     * signature exactly. A failure here does not fall back to keytool; it becomes a
     * RuntimeException built from ERROR_SDK_API.
     */
    @FFDCIgnore(Throwable.class)
    private void initUsingJdkSpecificAPI( int keySize,
            String subjectDN,
            int validDays,
            boolean useRSA,
            boolean useShortSubjectKeyId,
            List<String> subjectAltNames,
            List<String> keyUsage, 
            List<String> extKeyUsage,
            String jceProvider,
            Class clazz )
    {
        try {
            Method method = clazz.getMethod("newSsCert", new Class[] { int.class, String.class, int.class,
                boolean.class, boolean.class, List.class, List.class, List.class, String.class });
            // The target is null because the method is static.
            Object ssCert = method.invoke( null, new Object[] { keySize, subjectDN, validDays, useRSA,
                useShortSubjectKeyId, subjectAltNames, keyUsage, extKeyUsage, jceProvider } );
            
            Class clazz2 = loadClass(CERT_CLASS);
            
            Method method2 = clazz2.getMethod("getCertificate");
            Method method3 = clazz2.getMethod("getKey");
            
            certificate = (Certificate) method2.invoke(ssCert);
            key = (Key) method3.invoke(ssCert);
        }
        catch (Throwable t)
        {
            logger.logp( Level.SEVERE, CLASSNAME, "initUsingJdkSpecificAPI", "ERROR_SDK_API",
                    new Object[] { t } );
            
            String eMsg = MessageFormat.format( logger.getResourceBundle().getString("ERROR_SDK_API"), t );
            throw new RuntimeException(eMsg);
        }
    }
    
    /**
     * @return the privateKey
     */
    public Key getKey()
    {
        return key;
    }

    /**
     * @return the self-signed certificate
     */
    public Certificate getCertificate()
    {
        return certificate;
    }
}
