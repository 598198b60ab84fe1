package com.ibm.maestro.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.maestro.security.utils.ToolRun;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SelfSignedCertFactory [file [subjectdn daycount keysize]]. */
public class SelfSignedCertFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesABase64SelfSignedCertificate() throws Exception {
        File out = new File(tmp.getRoot(), "cert.b64");
        ToolRun r = ToolRun.run(SelfSignedCertFactory.class.getName(), out.getPath(), "cn=tools test, o=example", "30", "1024");
        assertEquals(r.output, 0, r.exit);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(ToolRun.read(out))));
        assertEquals("CN=tools test,O=example", cert.getSubjectX500Principal().getName());
        cert.verify(cert.getPublicKey());
    }

    @Test
    public void wrongArgumentCountExitsMinusOne() throws Exception {
        ToolRun r = ToolRun.run(SelfSignedCertFactory.class.getName(), "a", "b");
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + SelfSignedCertFactory.class.getCanonicalName() + " [file [subjectdn daycount keysize]]"));
    }
}
