package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GenerateRSAKey props-file. */
public class GenerateRSAKeyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendsAnStsKeyPairOnce() throws Exception {
        File props = ToolRun.write(tmp.getRoot(), "sts.properties", "a=b");
        GenerateRSAKey.main(new String[] { props.getPath() });
        String text = ToolRun.read(props);
        assertTrue(text, text.startsWith("a=b\n# Private and public RSA keys for STS\nSTS_PRIVATE_KEY=\""));
        Matcher m = Pattern.compile("STS_PUBLIC_KEY=\"([^\"]+)\"$").matcher(text);
        assertTrue(text, m.find());
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(m.group(1))));

        GenerateRSAKey.main(new String[] { props.getPath() });
        assertEquals(text, ToolRun.read(props));
    }

    @Test
    public void byIpasCopiesThePairFromTheIwdProperties() throws Exception {
        File iwd = ToolRun.write(tmp.getRoot(), "iwd.props", "STS_PRIVATE_KEY=priv\nSTS_PUBLIC_KEY=pub\n");
        File props = ToolRun.write(tmp.getRoot(), "sts.properties", "x=y\n");
        java.util.Map<String, String> env = new java.util.HashMap<String, String>();
        env.put("BY_IPAS", "true");
        env.put("IWD_PROPERTIES_PATH", iwd.getPath());
        assertEquals(0, ToolRun.run(null, env, GenerateRSAKey.class.getName(), props.getPath()).exit);
        assertEquals("x=y\n\n# Private and public RSA keys for STS\nSTS_PRIVATE_KEY=\"priv\"\nSTS_PUBLIC_KEY=\"pub\"", ToolRun.read(props));
    }

    @Test
    public void usageAndFailureExitMinusOne() throws Exception {
        ToolRun r = ToolRun.run(GenerateRSAKey.class.getName());
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + GenerateRSAKey.class.getName() + " <properties file>"));
        assertEquals(255, ToolRun.run(GenerateRSAKey.class.getName(), new File(tmp.getRoot(), "missing").getPath()).exit);
    }
}
