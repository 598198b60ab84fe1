package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** T7: GenerateKeysAndTokens base/resources/security (not BY_IPAS). */
public class GenerateKeysAndTokensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesKeysTokensAndTheSecurityServicesStanzas() throws Exception {
        File base = tmp.getRoot();
        File sec = new File(base, "resources/security");
        new File(base, "servers/storehouse").mkdirs();
        File ks = new File(base, "servers/kernelservices/overrides.cfg");
        ks.getParentFile().mkdirs();
        FileWriter w = new FileWriter(ks);
        w.write("Other {\n\tA=1\n}\n");
        w.close();

        GenerateKeysAndTokens.main(new String[] { sec.getPath() });

        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(sec, "keysNtokens.properties"));
        p.load(in);
        in.close();
        // the KS admin token is signed with the TS private key
        JSONObject token = JSONObject.parse(new String(Base64.getDecoder().decode(p.getProperty("KS_TOKEN")), "UTF-8"));
        String attributes = (String) token.get("attributes");
        assertTrue(new RSAUtils().verifySignature(attributes, (String) token.get("signature"), p.getProperty("TS_PUBLIC_KEY")));
        JSONObject attrs = JSONObject.parse(attributes);
        assertEquals("admin", attrs.get("type"));
        assertEquals("KS", attrs.get("ownerProcessTypeID"));
        assertEquals(p.getProperty("KS_TOKEN"), p.getProperty("_maestroLocalProp.KS_ADMIN_TOKEN"));
        assertEquals("IT_TOKEN=" + p.getProperty("IT_TOKEN") + "\nIT_PRIVATE_KEY=" + p.getProperty("IT_PRIVATE_KEY"),
                ToolRun.read(new File(sec, "keysNtokens.cfg")));

        String sh = ToolRun.read(new File(base, "servers/storehouse/overrides.cfg"));
        assertEquals("SecurityServices {\n\tOWNER_TYPE_ID=TS\n\tOWNER_KEY_ID=TS\n\tTS_TOKEN=" + p.getProperty("TS_TOKEN")
                + "\n\tTS_PRIVATE_KEY=" + p.getProperty("TS_PRIVATE_KEY") + "\n\tTS_PUBLIC_KEY=" + p.getProperty("TS_PUBLIC_KEY")
                + "\n\tKS_PUBLIC_KEY=" + p.getProperty("KS_PUBLIC_KEY") + "\n\tIT_PUBLIC_KEY=" + p.getProperty("IT_PUBLIC_KEY") + "\n}\n", sh);
        String kernel = ToolRun.read(ks);
        assertTrue(kernel, kernel.startsWith("Other {\n\tA=1\n}\nSecurityServices {\n\tOWNER_TYPE_ID=KS\n"));
        assertTrue(kernel, kernel.contains("\n\tTS_PUBLIC_KEY=" + p.getProperty("TS_PUBLIC_KEY") + "\n"));

        // a second run keeps what is there
        GenerateKeysAndTokens.main(new String[] { sec.getPath() });
        assertEquals(kernel, ToolRun.read(ks));
        assertEquals(sh, ToolRun.read(new File(base, "servers/storehouse/overrides.cfg")));
    }

    @Test
    public void wrongArgumentsAndPathsExitMinusOne() throws Exception {
        ToolRun r = ToolRun.run(GenerateKeysAndTokens.class.getName());
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + GenerateKeysAndTokens.class.getName() + " <base directory>"));
        r = ToolRun.run(GenerateKeysAndTokens.class.getName(), tmp.newFolder("elsewhere").getPath());
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("is not a valid base directory"));
    }
}
