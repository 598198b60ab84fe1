package com.ibm.maestro.security.ca.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.maestro.security.utils.ToolRun;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SecurityConfigurator --ks-home ... --sh-home ...: six stores around one self-signed CA. */
public class SecurityConfiguratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(f);
        ks.load(in, "pureScale".toCharArray());
        in.close();
        return ks;
    }

    private String[] args(File base) {
        return new String[] { "--ks-home", new File(base, "usr/resources/security/").getPath() + "/", "--sh-home", new File(base, "sh").getPath(),
                "--vault-home", new File(base, "vault").getPath(), "--firmware-home", new File(base, "fw").getPath() };
    }

    @Test
    public void createsTheStoresAroundOneCaAndKeepsThem() throws Exception {
        File base = tmp.getRoot();
        SecurityConfigurator.main(args(base));

        File ks = new File(base, "usr/resources/security"), sh = new File(base, "sh");
        X509Certificate ca = (X509Certificate) load(new File(sh, "CAKeyStore.jks")).getCertificate("capsalias");
        assertEquals("CN=IBMWorkloadDeployer,OU=PureScale,O=IBM,C=US", ca.getSubjectX500Principal().getName());
        ca.verify(ca.getPublicKey());
        for (File trust : new File[] { new File(sh, "CATrustStore.jks"), new File(ks, "KSTrustStore.jks"), new File(sh, "SHTrustStore.jks") }) {
            assertEquals(ca, load(trust).getCertificate("capsalias"));
        }
        for (File keys : new File[] { new File(ks, "KSKeyStore.jks"), new File(sh, "SHKeyStore.jks") }) {
            Certificate[] chain = load(keys).getCertificateChain("xtp");
            assertEquals(ca, chain[0]);
        }
        assertTrue(!new File(base, "fw").exists());

        SecurityConfigurator.main(args(base));
        assertEquals(ca, load(new File(sh, "CAKeyStore.jks")).getCertificate("capsalias"));
    }

    @Test
    public void storesTakeTheGivenPasswords() throws Exception {
        File base = tmp.getRoot();
        String[] a = args(base);
        String[] withPasswords = java.util.Arrays.copyOf(a, a.length + 4);
        System.arraycopy(new String[] { "--keys-password", "keys-pw", "--certs-password", "certs-pw" }, 0, withPasswords, a.length, 4);
        SecurityConfigurator.main(withPasswords);

        KeyStore keys = KeyStore.getInstance("JKS"), trust = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(new File(base, "usr/resources/security/KSKeyStore.jks"));
        keys.load(in, "keys-pw".toCharArray());
        in.close();
        in = new FileInputStream(new File(base, "usr/resources/security/KSTrustStore.jks"));
        trust.load(in, "certs-pw".toCharArray());
        in.close();
        assertEquals(trust.getCertificate("capsalias"), keys.getCertificateChain("xtp")[0]);
    }

    @Test
    public void simulatedApplianceAlsoMakesKeysAndTokensAndCopiesToTheFirmwareTree() throws Exception {
        File base = tmp.getRoot();
        Map<String, String> env = new HashMap<String, String>();
        env.put("JAVA_TOOL_OPTIONS", "-Dsimulate.appliance=true");
        env.put("IWD_PROPERTIES_PATH", new File(base, "no-iwd.props").getPath());
        ToolRun r = ToolRun.run(base, env, SecurityConfigurator.class.getName(), args(base));
        assertEquals(r.output, 0, r.exit);
        assertTrue(new File(base, "usr/resources/security/keysNtokens.properties").isFile());
        assertTrue(new File(base, "usr/servers/kernelservices/overrides.cfg").isFile());
        File fw = new File(base, "fw/maestro/maestro/usr/resources/security");
        for (String f : new String[] { "CAKeyStore.jks", "CATrustStore.jks", "KSKeyStore.jks", "KSTrustStore.jks", "SHKeyStore.jks", "SHTrustStore.jks", "keysNtokens.properties" }) {
            assertTrue(f, new File(fw, f).isFile());
        }
    }

    @Test
    public void failureExitsMinusOne() throws Exception {
        File file = tmp.newFile("plain");
        ToolRun r = ToolRun.run(SecurityConfigurator.class.getName(), "--ks-home", new File(file, "ks").getPath(), "--sh-home", new File(file, "sh").getPath(),
                "--vault-home", new File(file, "v").getPath());
        assertEquals(r.output, 255, r.exit);
    }
}
