package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** VaultPasswordUtils caCertDir vaultHome passwordId, after CreatePasswordFile put the p12 password in the vault. */
public class VaultPasswordUtilsTest {
    static final String CA_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBOzCB46ADAgECAgh9SRqTsikqDzAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwd0\n"
            + "ZXN0LWNhMCAXDTI2MTIxNzAxMjcwNloYDzIxMjYxMTIzMDEyNzA2WjASMRAwDgYD\n"
            + "VQQDEwd0ZXN0LWNhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEGnWfv3p+7lcG\n"
            + "NgkmXZUp4C9DLPf9aHyDtiQr9a4C7dEtdzCeXOT1GveADwMdynZNi2U9bMnw5V+H\n"
            + "xLmeC7GpzqMhMB8wHQYDVR0OBBYEFO7D3gJgfeMC1aYvqSqZVK6O4zTGMAoGCCqG\n"
            + "SM49BAMCA0cAMEQCIF4EJsspbDf+flnfKPPZ0OQcx8C5Ir4bi2SrnNDdSfnkAiAf\n"
            + "AxeMkS3QQg8PphGpj8LkB/7eI6g66ETqo/ZWdJRr9g==\n"
            + "-----END CERTIFICATE-----\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesTheCaCertificateIntoTheVaultTrustStore() throws Exception {
        Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CA_PEM.getBytes()));
        File caDir = tmp.newFolder("security");
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("capsalias", ca);
        FileOutputStream out = new FileOutputStream(new File(caDir, "CATrustStore.jks"));
        jks.store(out, "pureScale".toCharArray());
        out.close();
        File vault = tmp.newFolder("vault");
        CreatePasswordFile.main(new String[] { "p12pass", vault.getPath(), "991083945781" });

        VaultPasswordUtils.main(new String[] { caDir.getPath(), vault.getPath(), "991083945781" });

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(vault, "ITTrustStore.p12"));
        p12.load(in, "p12pass".toCharArray());
        in.close();
        assertEquals(ca, p12.getCertificate("capsalias"));
    }
}
