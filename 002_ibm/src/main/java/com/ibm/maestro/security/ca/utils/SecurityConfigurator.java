/*
 * Sets up key stores and trust stores for a service (ks), an ssh side (sh) and a certificate
 * authority (ca), all from one CA key pair, and then publishes them. The constructor collects file
 * paths, aliases and passwords. If either password is missing it takes both from a password vault,
 * and it fixes a timestamped backup directory beside the service keystore. createKeyAndTrustStores
 * loads or creates all six stores, reuses or generates a self-signed CA entry, installs it in
 * every store, backs up and rewrites the files, copies them to the firmware tree and adds the CA
 * certificate to a PKCS12 trust store. Copying, backing up, deleting and exporting happen only
 * while onBedrockAppliance returns true, and on failure the store files are backed up and then
 * removed unless a backup failed.
 */
package com.ibm.maestro.security.ca.utils;

import com.ibm.maestro.common.utils.BedrockGenerateKeysAndTokens;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.common.utils.SelfSignedCertFactory;
import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.websphere.rainmaker.core.BedrockUtils;
import com.ibm.websphere.rainmaker.core.vault.PasswordManagerCustom;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold mutable state: the KeyStore fields are filled by the create methods, and nothing
 * resets backupFailed once it is set. Run one provisioning pass per instance.
 */
public class SecurityConfigurator {

    private static final String CLASS_NAME = SecurityConfigurator.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static final String CA_SUBJECT_DN = "cn=IBMWorkloadDeployer, ou=PureScale, o=IBM, c=US";
    private static final int KEY_SIZE = 2048; // Length of the key
    private static final int DAYS_VALID = 10958; // Number of days for which certificate is valid (about 30 years)
    private static final String JCE_PROVIDER = "IBMJCE";
    /**
     * Vault identifiers for the keys and certs passwords. The constructor reads both when either
     * configured password is missing or empty.
     */
    private static final String PURESCALE_KEYS_VAULT_KEY = "983560492714";
    private static final String PURESCALE_CERTS_VAULT_KEY = "916385273048";
    /**
     * Vault identifier for the password of the PKCS12 trust store at
     * PURESCALE_TRUSTSTORE_PATHNAME. exportWCArootCertificate reads it on each call.
     */
    private static final String PURESCALE_TRUSTSTORE_VAULT_KEY = "991083945781";
    private static final String PURESCALE_TRUSTSTORE_PATHNAME = "/root/secure/usrcerts/ITTrustStore.p12";
    private static final String PURESCALE_TRUSTSTORE_TYPE = "PKCS12";
    /**
     * Shared by the constructor and exportWCArootCertificate. Each of them sets the vault file
     * path to vaultLocation before reading a password.
     */
    private PasswordManagerCustom vault = new PasswordManagerCustom();
    private String vaultLocation = null;
    /**
     * These stay null until createKeyAndTrustStores fills all six, or
     * createKeyAndTrustStoresByIPAS fills caKeyStore alone.
     */
    private KeyStore ksKeyStore;
    private KeyStore ksTrustStore;
    private KeyStore shKeyStore;
    private KeyStore shTrustStore;
    private KeyStore caKeyStore;
    private KeyStore caTrustStore;
    /**
     * Full paths of the six store files. keysPassword protects the three key stores and the key
     * entries in them, and certsPassword protects the three trust stores.
     */
    private String caKeys;
    private String caCerts;
    private String ksKeys;
    private String ksCerts;
    private String shKeys;
    private String shCerts;
    private String provider;
    private String type;
    private String certAlias;
    private String caCertAlias;
    private String keysPassword;
    private String certsPassword;
    private String firmwareHome;
    private String wcaCertPath;
    /**
     * Timestamped directory inside a backup folder next to the service keystore. It is fixed once
     * in the constructor and reused by every backup this instance makes.
     */
    private File backupDir;
    /**
     * Set by backupFiles on any failure and never cleared. While it is true,
     * removeFilesFromWritableTree deletes nothing, so files that could not be saved stay in place.
     */
    private boolean backupFailed = false;

    /**
     * Accessible only to subclasses and the package. It leaves every path, alias and password null
     * and computes no backup directory.
     */
    protected SecurityConfigurator() {

    }

    public SecurityConfigurator(String vaultLocation, String provider, String type, String certAlias,
            String ksKeysFileName,
            String ksCertsFileName,
            String shKeysFileName,
            String shCertsFileName,
            String keysPassword,
            String certsPassword, String wcaCertPath) throws Exception {
        // Delegates with a null CA alias and null CA key and cert file names, so the CA fields of
        // this instance stay null.
        this(vaultLocation, provider, type, certAlias, null, null, null, ksKeysFileName, ksCertsFileName, shKeysFileName, shCertsFileName, keysPassword, certsPassword, wcaCertPath);
    }

    public SecurityConfigurator(String vaultLocation, String provider, String type,
            String certAlias,
            String caCertAlias,
            String caKeysFileName,
            String caCertsFileName,
            String ksKeysFileName,
            String ksCertsFileName,
            String shKeysFileName,
            String shCertsFileName,
            String keysPassword,
            String certsPassword, String wcaCP) throws Exception {
        // Delegates with a null firmware home path, from which firmware-tree destinations are
        // later built by string concatenation.
        this(null, vaultLocation, provider, type, certAlias, caCertAlias, caKeysFileName, caCertsFileName, ksKeysFileName, ksCertsFileName, shKeysFileName, shCertsFileName, keysPassword, certsPassword, wcaCP);
    }

    public SecurityConfigurator(String firmwareHomePath, String vaultLocation, String provider, String type,
            String certAlias,
            String caCertAlias,
            String caKeysFileName,
            String caCertsFileName,
            String ksKeysFileName,
            String ksCertsFileName,
            String shKeysFileName,
            String shCertsFileName,
            String keysPassword,
            String certsPassword, String wcaCP) throws Exception {
        this.provider = provider;
        this.type = type;
        this.certAlias = certAlias;
        this.caCertAlias = caCertAlias;
        this.caKeys = caKeysFileName;
        this.caCerts = caCertsFileName;
        this.ksKeys = ksKeysFileName;
        this.ksCerts = ksCertsFileName;
        this.shKeys = shKeysFileName;
        this.shCerts = shCertsFileName;
        this.keysPassword = keysPassword;
        this.certsPassword = certsPassword;
        this.firmwareHome = firmwareHomePath;
        this.wcaCertPath = wcaCP;
        this.vaultLocation = vaultLocation;
        // Each argument is logged through a message key, except the two passwords, which are never
        // logged.
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS0", new Object[]{provider, type, certAlias, caCertAlias}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS1", new Object[]{firmwareHomePath}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS2", new Object[]{vaultLocation}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS3", new Object[]{caKeysFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS4", new Object[]{caCertsFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS5", new Object[]{ksKeysFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS6", new Object[]{ksCertsFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS7", new Object[]{shKeysFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS8", new Object[]{shCertsFileName}));
        logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_ARGS9", new Object[]{wcaCP}));
        // If either password is null or empty, both are fetched from the vault. For example,
        // keysPassword "a" with certsPassword "" still has "a" replaced by the vault's keys
        // password.
        if ((keysPassword == null) || (keysPassword.isEmpty()) || (certsPassword == null) || (certsPassword.isEmpty())) {
            logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_PWD_IN_VAULT", null));
            try {
                // Failures in setFilepath or retrievePassword are logged with the path or vault id
                // and rethrown, so construction fails instead of continuing without passwords.
                vault.setFilepath(vaultLocation);
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS_NAME, "<init>", "An unexpected error occurred when setting the location of the vault, path: " + vaultLocation);
                throw e;
            }
            try {
                this.keysPassword = vault.retrievePassword(PURESCALE_KEYS_VAULT_KEY);
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS_NAME, "<init>", "An unexpected error occurred when retrieving password for keystore with vault-id: " + PURESCALE_KEYS_VAULT_KEY);
                throw e;
            }
            try {
                this.certsPassword = vault.retrievePassword(PURESCALE_CERTS_VAULT_KEY);
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS_NAME, "<init>", "An unexpected error occurred when retrieving password for keystore with vault-id: " + PURESCALE_CERTS_VAULT_KEY);
                throw e;
            }
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "<init>", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_PWD_IN_CFG", null));
            this.keysPassword = keysPassword;
            this.certsPassword = certsPassword;
        }
        // getParentFile is null for a bare file name, and backup then resolves against the working
        // directory. Example: ksKeys /x/sec/KS.jks gives /x/sec/backup followed by the ISO-8601
        // formatted construction time.
        File backupRootDir = new File(new File(ksKeysFileName).getParentFile(), "backup");
        this.backupDir = new File(backupRootDir, DateUtils.formatIso8601Date(new java.util.Date()));
    }

    /**
     * Fills in defaults, lets flags override them, builds one instance, and then runs key and
     * token generation before store setup. Any exception is logged and the process exits with
     * status -1.
     */
    public static void main(String args[]) {
        String firmwareHome = new String("/opt/ibm");
        String pureScaleHome = new String("/root/secure/usrcerts");
        String ksHome = new String("/drouter/ramdisk2/mnt/raid-volume/raid0/usr/resources/security");
        String shHome = new String("/drouter/ramdisk2/mnt/raid-volume/raid0/usr/resources/security");
        String ksKeysFileName = new String("KSKeyStore.jks");
        String ksCertsFileName = new String("KSTrustStore.jks");
        String shKeysFileName = new String("SHKeyStore.jks");
        String shCertsFileName = new String("SHTrustStore.jks");
        String caKeysFileName = new String("CAKeyStore.jks");
        String caCertsFileName = new String("CATrustStore.jks");
        String wcaRootCertPem = new String("wca_rootca.pem");
        String keyStoreType = new String("JKS");
        String certAlias = new String("xtp");
        String caCertAlias = new String("capsalias");
        String jceProvider = new String("IBMJCE");
        String keysPassword = new String("pureScale");
        String certsPassword = new String("pureScale");

        // len is the last index, so a flag counts only when a value follows it, and args[++i]
        // consumes that value so it is not read as a flag. Example: {"--ks-keys", "a.jks",
        // "--cert-alias"} sets ksKeysFileName to a.jks and silently ignores the trailing flag;
        // unknown words are also skipped.
        int len = args.length - 1;

        for (int i = 0; i < args.length; i++) {
            if (("--firmware-home".equalsIgnoreCase(args[i])) && (i < len)) {
                // The three home directories go through normalizePath, so the separator appended
                // below is the only trailing one.
                firmwareHome = normalizePath(args[++i]);
            } else if (("--vault-home".equalsIgnoreCase(args[i])) && (i < len)) {
                pureScaleHome = normalizePath(args[++i]);
            } else if (("--ca-keys".equalsIgnoreCase(args[i])) && (i < len)) {
                caKeysFileName = args[++i];
            } else if (("--ca-certs".equalsIgnoreCase(args[i])) && (i < len)) {
                caCertsFileName = args[++i];
            } else if (("--cacert-alias".equalsIgnoreCase(args[i])) && (i < len)) {
                caCertAlias = args[++i];
            } else if (("--ks-home".equalsIgnoreCase(args[i])) && (i < len)) {
                ksHome = normalizePath(args[++i]);
            } else if (("--ks-keys".equalsIgnoreCase(args[i])) && (i < len)) {
                ksKeysFileName = args[++i];
            } else if (("--ks-certs".equalsIgnoreCase(args[i])) && (i < len)) {
                ksCertsFileName = args[++i];
            } else if (("--sh-home".equalsIgnoreCase(args[i])) && (i < len)) {
                shHome = normalizePath(args[++i]);
            } else if (("--sh-keys".equalsIgnoreCase(args[i])) && (i < len)) {
                shKeysFileName = args[++i];
            } else if (("--sh-certs".equalsIgnoreCase(args[i])) && (i < len)) {
                shCertsFileName = args[++i];
            } else if (("--cert-alias".equalsIgnoreCase(args[i])) && (i < len)) {
                certAlias = args[++i];
            } else if (("--store-type".equalsIgnoreCase(args[i])) && (i < len)) {
                keyStoreType = args[++i];
            } else if (("--jce-provider".equalsIgnoreCase(args[i])) && (i < len)) {
                jceProvider = args[++i];
            } else if (("--keys-password".equalsIgnoreCase(args[i])) && (i < len)) {
                keysPassword = args[++i];
            } else if (("--certs-password".equalsIgnoreCase(args[i])) && (i < len)) {
                certsPassword = args[++i];
            } else if (("--wca-rootcert".equalsIgnoreCase(args[i])) && (i < len)) {
                wcaRootCertPem = args[++i];
            }
        }
        try {
            // Append terminating fileSeparator
            ksHome = ksHome + File.separator;
            shHome = shHome + File.separator;
            firmwareHome = firmwareHome + File.separator;
            // The CA key and cert files are placed under shHome. Each file name is appended to its
            // home, so ksHome /r plus KSKeyStore.jks gives /r/KSKeyStore.jks.
            SecurityConfigurator me = new SecurityConfigurator(
                    firmwareHome,
                    pureScaleHome,
                    jceProvider,
                    keyStoreType,
                    certAlias,
                    caCertAlias,
                    shHome + caKeysFileName,
                    shHome + caCertsFileName,
                    ksHome + ksKeysFileName,
                    ksHome + ksCertsFileName,
                    shHome + shKeysFileName,
                    shHome + shCertsFileName,
                    keysPassword,
                    certsPassword, wcaRootCertPem);
            // Keys and tokens are generated first, using ksHome with its trailing separator as the
            // resources path. This run and the store setup that follows share this.backupDir.
            me.createKeysAndTokens(ksHome, firmwareHome);
            me.createKeyAndTrustStores();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "main", "An unexpected error occurred creating keystores, exception: " + e.getLocalizedMessage());
            logger.throwing(CLASS_NAME, "main", e);
            System.exit(-1);
        }
    }

    /**
     * Starts BedrockGenerateKeysAndTokens only on an appliance, passing it the same backup
     * directory the store methods use; elsewhere it only logs. Exceptions from start reach the
     * caller.
     */
    public void createKeysAndTokens(String resourcesPath, String firmwareTree) throws Exception {
        if (onBedrockAppliance()) {
            BedrockGenerateKeysAndTokens generator = new BedrockGenerateKeysAndTokens(resourcesPath, firmwareTree, this.backupDir);
            generator.start();
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "createKeysAndTokens", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_KEYS", null));
        }
    }

    /**
     * <p>createKeyAndTrustStores</p>
     * Loads or creates the CA, service and ssh key stores and trust stores. If the aliases are already
     * defined, the stores are only copied to the firmware tree. Otherwise the CA key and certificate
     * (self-signed if not yet present) are imported into each store, the stores are written and copied
     * to the firmware tree, and the CA certificate is exported to the PKCS12 trust store.
     */
    public void createKeyAndTrustStores() throws Exception {
        // This array is used for backup, for deletion on failure and for copying to the firmware
        // tree, always in the order ksKeys, ksCerts, shKeys, shCerts, caKeys, caCerts.
        File keysAndCertFiles[] = {
            new File(ksKeys), new File(ksCerts), new File(shKeys), new File(shCerts), new File(caKeys), new File(caCerts)
        };
        // Records whether the backup below has started. The catch block uses it to tell whether
        // backupDir already holds the files from before the writes.
        boolean hasBackedUpExistingFiles = false;
        // Used only when no CA entry exists. It yields a self-signed certificate for
        // CA_SUBJECT_DN, valid for DAYS_VALID days, with a KEY_SIZE-bit key.
        SelfSignedCertFactory certFactory = new SelfSignedCertFactory(CA_SUBJECT_DN, DAYS_VALID, KEY_SIZE);
        try {
            // Load or create CA keyStore
            this.caKeyStore = createKeyStore(this.caKeys, this.provider, this.type, this.keysPassword);
            // Load or create CA trustStore
            this.caTrustStore = createKeyStore(this.caCerts, this.provider, this.type, this.certsPassword);
            // Load or create service keyStore
            this.ksKeyStore = createKeyStore(this.ksKeys, this.provider, this.type, this.keysPassword);
            // Load or create service trustStore
            this.ksTrustStore = createKeyStore(this.ksCerts, this.provider, this.type, this.certsPassword);
            // Load or create ssh keyStore
            this.shKeyStore = createKeyStore(this.shKeys, this.provider, this.type, this.keysPassword);
            // Load or create ssh trustStore
            this.shTrustStore = createKeyStore(this.shCerts, this.provider, this.type, this.certsPassword);

            // If wca certificate file in PEM format is available, add it to the ksTrustStore
            Certificate wcaCert = getX509Certificate(this.wcaCertPath);
            // The wca certificate is written to the service trust store at once, even when the
            // early return below is taken. A missing PEM file yields null and is skipped, while an
            // unparsable one throws into the catch block.
            if (wcaCert != null) {
                this.ksTrustStore.setCertificateEntry("wca_cert", wcaCert);
                // Save KSTrustStore
                writeKeyStoreFile(this.ksCerts, this.ksTrustStore, this.certsPassword);
                logger.logp(Level.INFO, CLASS_NAME, "createKeyAndTrustStores", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_WCA_CERT_IMPORTED", new Object[]{this.ksCerts}));
            }

            // The early exit needs all three key-store aliases; the trust stores are not checked.
            // On this path nothing is backed up or rewritten, apart from the wca update above.
            if (this.ksKeyStore.containsAlias(this.certAlias) && this.shKeyStore.containsAlias(this.certAlias) && this.caKeyStore.containsAlias(this.caCertAlias)) {
                logger.logp(Level.INFO, CLASS_NAME, "createKeyAndTrustStores", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_CERTS_ALREADY_SETUP", null));
                copyFilesToFirmwareTree(keysAndCertFiles, this.firmwareHome + "/maestro/maestro/usr/resources/security/");
                // Get the ca certificate
                Certificate caCert = this.caKeyStore.getCertificate(this.caCertAlias);
                // Create a trustStore and save it as a keystore file format (PKCS#12)
                exportWCArootCertificate(caCert);
                return;
            }

            PrivateKey caPrivateKey = null;
            PrivateKey serviceKey = null;
            PrivateKey sshKey = null;
            X509Certificate certChain[] = null;
            X509Certificate serviceCertChain[] = null;
            X509Certificate caCertChain[] = new X509Certificate[1];
            Key caKey = null;
            Certificate caCert = null;

            // An existing CA entry is reused, with its key read under keysPassword. Only a missing
            // alias leads to generating a new self-signed pair.
            if (!this.caKeyStore.containsAlias(this.caCertAlias)) {
                // Self signed certificate is generated here
                SelfSignedCertificate ssc = certFactory.newSsCertificate();
                caKey = ssc.getKey();
                caCert = ssc.getCertificate();
                this.caKeyStore.setKeyEntry(this.caCertAlias, caKey, this.keysPassword.toCharArray(), new Certificate[]{caCert});
            } else {
                caKey = this.caKeyStore.getKey(this.caCertAlias, this.keysPassword.toCharArray());
                caCert = this.caKeyStore.getCertificate(this.caCertAlias);
            }

            // Cast the certificate to an X509 Certificate
            if (caCert instanceof X509Certificate) {
                caCertChain[0] = (X509Certificate) caCert;
            } else {
                throw new ClassCastException("Root certificate: " + caCert.getClass().getName() + " cannot be cast to " + X509Certificate.class.getName());
            }
            // As with the certificate above, anything that is not a private key is rejected with
            // ClassCastException. The catch block then runs backup and removal.
            if (caKey instanceof PrivateKey) {
                caPrivateKey = (PrivateKey) caKey;
            } else {
                throw new ClassCastException("Root private key: " + caKey.getClass().getName() + " cannot be cast to " + PrivateKey.class.getName());
            }

            // Import CA certificate into trustStores
            this.caTrustStore.setCertificateEntry(this.caCertAlias, caCert);
            // The CA certificate goes into all three trust stores under caCertAlias, replacing any
            // entry already there.
            this.ksTrustStore.setCertificateEntry(this.caCertAlias, caCert);
            this.shTrustStore.setCertificateEntry(this.caCertAlias, caCert);

            // Set KSKey and KSCertChain to be imported
            serviceKey = caPrivateKey;
            // The service and ssh key entries both hold the CA private key itself with the
            // one-element CA chain, so all three key stores share one key pair. Each setKeyEntry
            // under certAlias replaces any earlier entry, which brings a store that had only some
            // of the aliases into line.
            serviceCertChain = caCertChain;

            // Set SSHKey and SSHCertChain to be imported
            sshKey = caPrivateKey;
            certChain = caCertChain;

            // Import service key and service cert chain into keyStore
            this.ksKeyStore.setKeyEntry(this.certAlias, serviceKey, this.keysPassword.toCharArray(), serviceCertChain);
            // Import ssh key and ssh cert chain into keyStore
            this.shKeyStore.setKeyEntry(this.certAlias, sshKey, this.keysPassword.toCharArray(), certChain);

            // The six store files and the PKCS12 trust store are backed up before the writes below
            // replace them; a file that is absent is only logged.
            hasBackedUpExistingFiles = true;
            // The flag is set before this call, so a backup that fails still counts as done.
            // backupFiles never throws and records failure only in backupFailed.
            backupFiles(this.backupDir, keysAndCertFiles);
            // Add backup of pureScale trustStore
            backupFiles(this.backupDir, new File[]{new File(PURESCALE_TRUSTSTORE_PATHNAME)});

            // Save keyStore and trustStores
            writeKeyStoreFile(this.caKeys, this.caKeyStore, this.keysPassword);
            // Each write replaces the whole file with the in-memory store. If one fails, earlier
            // files are already rewritten and later ones are unchanged when the catch block runs.
            writeKeyStoreFile(this.caCerts, this.caTrustStore, this.certsPassword);
            writeKeyStoreFile(this.ksKeys, this.ksKeyStore, this.keysPassword);
            writeKeyStoreFile(this.ksCerts, this.ksTrustStore, this.certsPassword);
            writeKeyStoreFile(this.shKeys, this.shKeyStore, this.keysPassword);
            writeKeyStoreFile(this.shCerts, this.shTrustStore, this.certsPassword);

            // The copy runs only after all six writes returned. Copy errors are logged by
            // copyFile, not thrown.
            copyFilesToFirmwareTree(keysAndCertFiles, this.firmwareHome + "/maestro/maestro/usr/resources/security/");

            // Create a trustStore and save it as a keystore file format (PKCS#12)
            exportWCArootCertificate(caCert);
        } catch (Exception e) {
            // On failure the current files are saved, then deleted from their configured
            // locations, and the exception is rethrown to the caller.
            logger.logp(Level.SEVERE, CLASS_NAME, "createKeyAndTrustStores", "An unexpected error occurred creating keystores, exception: " + e.getLocalizedMessage());
            logger.throwing(CLASS_NAME, "createKeyAndTrustStores", e);
            if (!hasBackedUpExistingFiles) {
                //backup service files
                backupFiles(this.backupDir, keysAndCertFiles);
                // Add backup of pureScale trustStore
                backupFiles(this.backupDir, new File[]{new File(PURESCALE_TRUSTSTORE_PATHNAME)});
            } else {
                // Files have already been backed up, so use a new directory
                // to avoid losing files from the original backup
                File newBackupDir = new File(this.backupDir.getParentFile(), DateUtils.formatIso8601Date(new java.util.Date()));
                // The new sibling directory is named after the current time, so the pre-write
                // copies kept in backupDir are not overwritten by the post-failure state.
                backupFiles(newBackupDir, keysAndCertFiles);
                // Add backup of pureScale trustStore
                backupFiles(newBackupDir, new File[]{new File(PURESCALE_TRUSTSTORE_PATHNAME)});
            }

            // Deletion is skipped if any backup made by this instance failed; see
            // removeFilesFromWritableTree.
            removeFilesFromWritableTree(keysAndCertFiles);
            throw e;
        }
    }

    /*
     * createKeyAndTrustStoresByIPAS
     * Copies missing keystores from etc_iwd_sec to their configured locations, then
     * copies them to the firmware tree and exports the CA certificate.
     */

    public void createKeyAndTrustStoresByIPAS() throws Exception {
        // The same six paths as in createKeyAndTrustStores, in the same order, serve as copy
        // targets, firmware copy sources and deletion targets.
        File keysAndCertFiles[] = {
            new File(ksKeys), new File(ksCerts), new File(shKeys), new File(shCerts), new File(caKeys), new File(caCerts)
        };
        boolean hasBackedUpExistingFiles = false;
        try {
            // Only files missing at their destination are copied, from etc_iwd_sec relative to the
            // working directory and keeping their file names. Existing destination files are left
            // as they are, and a missing source is logged as severe while the loop continues.
            for (File f : keysAndCertFiles) {
                File srcFile = new File("etc_iwd_sec/" + f.getName());
                if (!f.exists()) {
                    // A source that exists but is not a regular file is neither copied nor logged.
                    if (srcFile.isFile() && srcFile.exists()) {
                        if (!f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        copyFile(srcFile, f);
                    } else if (!srcFile.exists()) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "createKeyAndTrustStoresByIPAS", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_KEYSTORE_NOT_FOUND", new Object[]{srcFile}));
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the copy loop are rethrown directly, without the backup and removal that
            // the second block performs.
            throw e;
        }

        try {
            // The store is loaded with the default provider for this.type rather than
            // this.provider, and opened directly, so a missing caKeys file throws
            // FileNotFoundException.
            this.caKeyStore = KeyStore.getInstance(this.type);
            FileInputStream fis = new FileInputStream(this.caKeys);
            try {
                caKeyStore.load(fis, this.keysPassword.toCharArray());
            } finally {
                fis.close();
            }
            // Files still absent at this point are only warned about by copyFile. The export below
            // then uses whatever certificate caCertAlias holds in the CA key store.
            copyFilesToFirmwareTree(keysAndCertFiles, this.firmwareHome + "/maestro/maestro/usr/resources/security/");
            // Get the ca certificate
            Certificate caCert = this.caKeyStore.getCertificate(this.caCertAlias);
            // Create a trustStore and save it as a keystore file format (PKCS#12)
            exportWCArootCertificate(caCert);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "createKeyAndTrustStoresByIPAS", "An unexpected error occurred copying keystore and truststore to firmware tree.  Exception: " + e.getLocalizedMessage());
            logger.throwing(CLASS_NAME, "createKeyAndTrustStoresByIPAS", e);
            if (!hasBackedUpExistingFiles) {
                //backup service files
                backupFiles(this.backupDir, keysAndCertFiles);
                // Add backup of pureScale trustStore
                backupFiles(this.backupDir, new File[]{new File(PURESCALE_TRUSTSTORE_PATHNAME)});
            } else {
                // Files have already been backed up, so use a new directory
                // to avoid losing files from the original backup
                File newBackupDir = new File(this.backupDir.getParentFile(), DateUtils.formatIso8601Date(new java.util.Date()));
                backupFiles(newBackupDir, keysAndCertFiles);
                // Add backup of pureScale trustStore
                backupFiles(newBackupDir, new File[]{new File(PURESCALE_TRUSTSTORE_PATHNAME)});
            }

            // The six files are deleted before rethrowing unless a backup failed, including any
            // just copied from etc_iwd_sec.
            removeFilesFromWritableTree(keysAndCertFiles);
            throw e;
        }
    }

    /**
     * The system property simulate.appliance set to true, in any letter case, forces appliance
     * behaviour; otherwise onAppliance and isBedrock must both hold. It is checked afresh on every
     * call, so a property change takes effect mid-run.
     */
    private boolean onBedrockAppliance() {
        if ("true".equalsIgnoreCase(System.getProperty("simulate.appliance"))) {
            return true;
        }
        BedrockUtils util = new BedrockUtils();
        boolean onBedrock = util.onAppliance() && util.isBedrock();
        return onBedrock;
    }

    private void copyFilesToFirmwareTree(File[] files, String firmwareTreePath) {
        final String METHOD = "copyFilesToFirmwareTree";
        if (onBedrockAppliance()) {
            for (File f : files) {
                // Each file keeps its own name inside firmwareTreePath; for example
                // /r/KSKeyStore.jks goes to firmwareTreePath/KSKeyStore.jks.
                File dstFile = new File(firmwareTreePath, f.getName());
                copyFile(f, dstFile);
            }
        } else {
            logger.logp(Level.INFO, CLASS_NAME, METHOD, SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_COPY", null));
        }
    }

    /**
     * Does nothing off the appliance. On it, the vault path is set and its directory created
     * before the trust-store password is read, and a null password skips the export with a
     * warning.
     */
    private void exportWCArootCertificate(Certificate caCert) throws Exception {
        final String METHOD = "exportWCArootCertificate";
        if (onBedrockAppliance()) {
            try {
                logger.logp(Level.INFO, CLASS_NAME, METHOD, SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_EXPORT_IWD_CERT", null));
                vault.setFilepath(vaultLocation);
                // Make sure the vault directory exists
                File vaultDir = new File(vaultLocation);
                vaultDir.mkdirs();
                String pwd = vault.retrievePassword(PURESCALE_TRUSTSTORE_VAULT_KEY);
                logger.logp(Level.INFO, CLASS_NAME, METHOD, SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_TRUST_VAULT_ID", new Object[]{PURESCALE_TRUSTSTORE_VAULT_KEY}));
                if (pwd == null) {
                    logger.logp(Level.WARNING, CLASS_NAME, METHOD, SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_TRUST_NULL_PWD", new Object[]{PURESCALE_TRUSTSTORE_PATHNAME}));
                } else {
                    KeyStore trustStore = createKeyStore(PURESCALE_TRUSTSTORE_PATHNAME, this.provider, PURESCALE_TRUSTSTORE_TYPE, pwd);  // Create the trustStore if not existent
                    // An existing entry under caCertAlias is left as it is, and the file is
                    // rewritten only when the alias is added.
                    if (!trustStore.containsAlias(this.caCertAlias)) {
                        trustStore.setCertificateEntry(this.caCertAlias, caCert);
                        writeKeyStoreFile(PURESCALE_TRUSTSTORE_PATHNAME, trustStore, pwd);
                    }
                }
            } catch (Exception e) {
                // Failures are logged with the trust-store path and rethrown, which reaches the
                // callers' catch blocks with their backup and removal.
                String msg = SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_CREATE_TRUST_FAIL", new Object[]{PURESCALE_TRUSTSTORE_PATHNAME});
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, msg, e);
                throw e;
            }
        }
    }

    /**
     * Does nothing off the appliance. It stops at the first failure, so later files in the array
     * are not backed up, and it reports the failure only through backupFailed and the log, never
     * by throwing.
     */
    private void backupFiles(File backupDest, File[] files) {
        if (onBedrockAppliance()) {
            backupDest.mkdirs();
            try {
                for (File f : files) {
                    // If it doesn't exist, it will just log a warning
                    File dstFile = new File(backupDest, f.getName());
                    this.copyFile(f, dstFile);
                    // copyFile swallows its own errors, so comparing sizes is how a failed or
                    // short copy of an existing source is detected. An absent source is skipped by
                    // copyFile and passes this check.
                    if (f.exists() && dstFile.length() != f.length()) {
                        throw new IOException("Incomplete copy of " + f + " to " + dstFile);
                    }
                }
            } catch (Exception e) {
                Object[] parms = {backupDest, Arrays.asList(files).toString()};
                String msg = SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_BACKUP_FAILED", parms);
                logger.logp(Level.SEVERE, CLASS_NAME, "backupFiles", msg, e);
                this.backupFailed = true;
            }
        }
    }

    /**
     * A best-effort copy that never throws. A missing source gives a warning and a return, other
     * errors are logged as severe, and the destination may then be missing or partial.
     */
    private void copyFile(File src, File dst) {
        if (!src.exists()) {
            logger.logp(Level.WARNING, CLASS_NAME, "copyFile", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_FILE_NOT_COPIED", new Object[]{src}));
            return;
        }
        logger.logp(Level.WARNING, CLASS_NAME, "copyFile", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_FILE_COPIED", new Object[]{src, dst}));
        try {
            // Make sure destination directory is in place
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            // The destination is deleted and recreated empty before the channel copy writes from
            // position 0.
            if (dst.exists()) {
                dst.delete();
            }
            // Create the new file for the file channel.
            dst.createNewFile();

            FileChannel in = new FileInputStream(src).getChannel();
            try {
                FileChannel out = new FileOutputStream(dst).getChannel();
                try {
                    if (in != null && out != null) {
                        // in.size() is read once, so the copy covers the source length at that
                        // moment, starting at destination position 0.
                        out.transferFrom(in, 0, in.size());
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            String msg = SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_FILE_COPY_FAILED", new Object[]{src, dst});
            logger.logp(Level.SEVERE, CLASS_NAME, "copyFile", msg, e);
        }
    }

    /*
     * Remove a certain set of files.
     * This method is called on error paths.
     * Failures to delete are ignored.
     */
    private void removeFilesFromWritableTree(File[] files) {
        // Deletes only on the appliance, and only while every backup made by this instance has
        // succeeded.
        if (onBedrockAppliance() && !this.backupFailed) {
            for (File f : files) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Goes through createKeyStore, so a missing file gives an empty store and both the key and the
     * certificate come back null. A wrong password surfaces as KeyStoreException from the builder.
     */
    protected SelfSignedCertificate getRootCertificate(String alias, String password, String fileName, String provider, String type) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        KeyStore ks = createKeyStore(fileName, provider, type, password);
        Key privateKey = ks.getKey(alias, password.toCharArray());
        Certificate cert = ks.getCertificate(alias);
        SelfSignedCertificate entry = new SelfSignedCertificate(cert, privateKey);
        return entry;
    }

    /**
     * Strips every trailing separator. With '/' as the separator, "/opt/ibm//" becomes "/opt/ibm",
     * and "/" becomes the empty string, to which main appends one separator again.
     */
    private static String normalizePath(String p) {
        String path = new String(p);
        while (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Creates missing parent directories and overwrites the file with the whole store under the
     * password, closing the stream even when store fails. The path must have a parent component
     * because getParentFile is dereferenced.
     */
    private void writeKeyStoreFile(String fileName, KeyStore keyStore, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        File f = new File(fileName);
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        try {
            keyStore.store(fos, password.toCharArray());
        } finally {
            fos.close();
        }
    }

    /**
     * Loads the store from fileName when the file exists, otherwise returns a new empty store of
     * the given type. Nothing but parent directories is written here, so callers persist changes
     * with writeKeyStoreFile; a wrong password or unreadable file surfaces as KeyStoreException
     * from getKeyStore.
     */
    private KeyStore createKeyStore(String fileName, String provider, String type, String password)
            throws KeyStoreException {
        Provider ksp = Security.getProvider(provider);
        File keyStoreFile = new File(fileName);
        keyStoreFile.getParentFile().mkdirs();
        KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password.toCharArray());
        KeyStore.Builder builder = null;
        if (keyStoreFile.exists()) {
            builder = KeyStore.Builder.newInstance(type, Security.getProvider(provider), keyStoreFile, passwordProtection);
        } else {
            keyStoreFile.getParentFile().mkdirs();
            builder = KeyStore.Builder.newInstance(type, ksp, passwordProtection);
        }
        KeyStore keyStore = builder.getKeyStore();
        return keyStore;
    }

    /**
     * Returns null when the path is null or the file is missing, logging the latter as severe. A
     * file that is not a valid certificate throws CertificateException, and only the first
     * certificate in the stream is read, in PEM or DER encoding as the X.509 factory accepts.
     */
    private Certificate getX509Certificate(String certPemPath) throws CertificateException {
        Certificate x509Certificate = null;

        if (certPemPath != null) {
            logger.logp(Level.INFO, CLASS_NAME, "getX509Certificate", SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_WCA_CERT_RESOURCE", new Object[]{certPemPath}));
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            if (certFactory != null) {
                try {
                    // Read in the wca certificate
                    FileInputStream fis = new FileInputStream(certPemPath);
                    try {
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        if (bis != null) {
                            x509Certificate = certFactory.generateCertificate(bis);
                        }
                    } finally {
                        // A failure to close is only logged, so it cannot hide a certificate that
                        // was already parsed.
                        try {
                            fis.close();
                        } catch (IOException ce) {
                            logger.logp(Level.WARNING, CLASS_NAME, "getX509Certificate", ce.getLocalizedMessage(), ce);
                        }
                    }
                } catch (FileNotFoundException e) {
                    String msg = SecurityMessageConstants.getNLSMessage("SECURITYCONFIGURATOR_WCA_CERT_NOTFOUND", new Object[]{certPemPath});
                    logger.logp(Level.SEVERE, CLASS_NAME, "getX509Certificate", msg, e);
                }
            }
        }
        return x509Certificate;
    }
}
