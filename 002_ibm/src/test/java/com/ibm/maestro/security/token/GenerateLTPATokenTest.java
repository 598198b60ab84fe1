package com.ibm.maestro.security.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.maestro.security.utils.ToolRun;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GenerateLTPAToken password outfile. */
public class GenerateLTPATokenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheKeyFileFromTheKeyManager() throws Exception {
        File out = new File(tmp.getRoot(), "ltpa.keys");
        GenerateLTPAToken.main(new String[] { "keypass", out.getPath() });
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(out);
        p.load(in);
        in.close();
        assertTrue(ToolRun.read(out).startsWith("#IBM Alpine key file"));
        assertNotNull(p.getProperty("ltpa.sharedKey"));
        assertNotNull(p.getProperty("ltpa.privateKey"));
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(p.getProperty("ltpa.publicKey"))));
    }

    @Test
    public void wrongArgumentsPrintUsageAndExitMinusOne() throws Exception {
        ToolRun r = ToolRun.run(GenerateLTPAToken.class.getName(), "keypass");
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + GenerateLTPAToken.class.getName()));
    }
}
