/*
 * Copies a CA root certificate from a JKS truststore into a PKCS12 truststore protected by a
 * password read from a vault. main takes the CA directory, vault location and password id from its
 * arguments or built-in defaults, then reads the password from the vault and the certificate under
 * a fixed alias. createKeyStore opens the existing PKCS12 file or starts an empty store.
 * writeKeyStoreFile then overwrites the file using the same password. Exceptions in this sequence
 * are logged, not thrown.
 */
package com.ibm.maestro.security.utils;

import com.ibm.websphere.rainmaker.core.vault.PasswordManagerCustom;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VaultPasswordUtils
{

    private static final String CLASS_NAME = VaultPasswordUtils.class.getCanonicalName ();
    private static final Logger logger = Logger.getLogger (CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    private static final String VAULT_HOME = "/drouter/ramdisk2/mnt/raid-volume/raid0/usrcerts";

    private static final String JCE_PROVIDER = "IBMJCE";
    private static final String PURESCALE_TRUSTSTORE_FILENAME = "ITTrustStore.p12";
    private static final String PURESCALE_TRUSTSTORE_TYPE ="PKCS12";
    private static final String PURESCALE_TRUSTSTORE_VAULT_KEY = "991083945781";
    private static final String CACERT_DIR  = "/root/maestro/usr/resources/security";
    private static final String CACERT_FILENAME="CATrustStore.jks";
    private static final String CACERT_ALIAS="capsalias";



    public static void main (String[] argv) {
        
        // Fewer than three arguments only prints the usage text; execution continues, using the
        // defaults below for each missing position.
        if(argv.length < 3){
            System.out.println("Usage > three parameters: CA root certificate directory, vault location, and password id");
        }
        String caCertDir = CACERT_DIR;
        String vaultHome = VAULT_HOME;
        String passwordId = PURESCALE_TRUSTSTORE_VAULT_KEY;
        // Arguments are positional: argv[0] is the CA directory, argv[1] the vault location and
        // argv[2] the password id. With two arguments, the first two defaults are overridden and
        // the default id is kept.
        if(argv.length > 2){
            passwordId = argv[2];
        }
        if(argv.length > 1){
            vaultHome = argv[1];
        }    
        if(argv.length > 0){
            caCertDir = argv[0];
        }
        System.out.println((argv.length > 0 ? argv[0] : "")+" > CA root certificate directory : "+caCertDir+", vault location: "+vaultHome+", password id: "+passwordId);
        PasswordManagerCustom vault = new PasswordManagerCustom();
        try{
            // The vault path is set before retrievePassword, so the password id is looked up in
            // that location.
            vault.setFilepath(vaultHome);
            File vaultDir = new File(vaultHome);
            vaultDir.mkdirs();

            String password = vault.retrievePassword(passwordId);
            String caCertFileName = caCertDir+"/"+CACERT_FILENAME;
            char[] caCertPassword = "pureScale".toCharArray();
            FileInputStream fIn = new java.io.FileInputStream(caCertFileName);
            KeyStore keystore = KeyStore.getInstance("JKS");
            try {
                // The JKS file is opened with the fixed password in the code, and the stream is
                // closed even if loading fails.
                keystore.load(fIn, caCertPassword);
            } finally {
                fIn.close();
            }
            // KeyStore.getCertificate returns null when the alias is not present in the CA store.
            Certificate caCert = keystore.getCertificate(CACERT_ALIAS);
        
            KeyStore ks = createKeyStore(vaultHome+"/"+PURESCALE_TRUSTSTORE_FILENAME, JCE_PROVIDER, PURESCALE_TRUSTSTORE_TYPE, password);
            // An entry under an existing alias is replaced, so rerunning refreshes the certificate
            // instead of adding a second one.
            ks.setCertificateEntry(CACERT_ALIAS, caCert);
            
            // store the keystore to a file
            writeKeyStoreFile(vaultHome+"/"+PURESCALE_TRUSTSTORE_FILENAME, ks, password);

            }catch(Exception e){
                // Exceptions from vault access, file I/O or keystore handling all end here, and
                // main returns normally after logging.
                FFDCFilter.processException (e, VaultPasswordUtils.class.getCanonicalName(), "87", null, new Object[] {argv });
                logger.logp (Level.SEVERE, CLASS_NAME,"main", "An unexpected error occurred when setting the location of the vault, path: " +vaultHome+ " exception: "+ e.getLocalizedMessage ());
                e.printStackTrace();
            }
    }

 /**
     * Create instance of a keystore with type.
     * @param fileName file path to the keystore
     * @param jceProvider name of the JCE provider
     * @param type keystore type, must match the JCE Provider
     * @param password set the password for the create keystore file
     * @return Key store instance
     * @throws KeyStoreException
     */
    private static KeyStore createKeyStore(String fileName, String jceProvider, String type, String password) throws KeyStoreException
    {   
        Provider provider = Security.getProvider(jceProvider);

        File file = new File(fileName);
        file.getParentFile().mkdirs();

        KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection (password.toCharArray());
        KeyStore.Builder builder = null;
        // An existing file is loaded with the given password, which keeps its other entries. A
        // wrong password surfaces as a KeyStoreException from getKeyStore.
        if (file.exists()) 
        { 
            builder = KeyStore.Builder.newInstance ( type, Security.getProvider(jceProvider), file, pwd);
        }
        else
        {
            file.getParentFile().mkdirs();
            // Without a file, the builder yields an empty, initialized store of the given type.
            builder = KeyStore.Builder.newInstance ( type, provider, pwd);
        }

        KeyStore store = builder.getKeyStore();
        return store;
    }

     /**
     * Write a keystore to a file.
     * @param fileName file path to the keystore
     * @param store the keystore to write
     * @param password password used to protect the keystore file
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private static void writeKeyStoreFile(String fileName, KeyStore store, String password) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException
    {
        //create parent directory for the file
        File file = new File(fileName);
        file.getParentFile().mkdirs();

        // Opening the stream truncates any existing file, so the in-memory store must already hold
        // every entry that should be kept.
        FileOutputStream os = new FileOutputStream(file);
        try {
            // The same password as in createKeyStore is used, so the written file can be loaded
            // again with the vault password.
            store.store(os, password.toCharArray());
        } finally {
            os.close();
        }
    }



}
