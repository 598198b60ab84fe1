package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.standin.sts.TokenServiceHandler;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GenerateKeysAndTokens base/resources/security. */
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

        Properties p = load(new File(sec, "keysNtokens.properties"));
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

    /** BY_IPAS: keys are registered with the token service, which answers the tokens. */
    @Test
    public void byIpasRegistersTheKeysWithTheTokenService() throws Exception {
        File base = tmp.getRoot();
        String[] ts = new RSAUtils().generateKeyPairs();
        Properties tsKeys = new Properties();
        tsKeys.setProperty("TS_PRIVATE_KEY", ts[0]);
        tsKeys.setProperty("TS_PUBLIC_KEY", ts[1]);
        File tsFile = store(tsKeys, "ts.properties");
        StorageServer store = new StorageServer(tmp.newFolder("store"));
        StorehouseHttpServer server = new StorehouseHttpServer(store);
        int port = server.start(0);
        server.addContext(TokenServiceHandler.CONTEXT, TokenServiceHandler.create(tsFile, store));
        try {
            File usr = new File(base, "usr");
            new File(usr, "servers/storehouse").mkdirs();
            new File(usr, "servers/kernelservices").mkdirs();
            File sec = new File(usr, "resources/security");
            // an artifact signed with another key is refused
            try {
                new GenerateKeysAndTokens(sec.getPath(), "true", registration(new RSAUtils().generateKeyPairs(), port).getPath()).start();
                throw new AssertionError("registered with a foreign key");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Registration with SecurityServer failed. Received http status 403"));
                assertTrue(e.getMessage(), e.getMessage().contains("\"msg\""));
                assertTrue(!new File(sec, "keysNtokens.properties").exists());
            }

            new GenerateKeysAndTokens(sec.getPath(), "true", registration(ts, port).getPath()).start();

            Properties p = load(new File(sec, "keysNtokens.properties"));
            assertEquals(null, p.getProperty("TS_PRIVATE_KEY"));
            for (String s : new String[] { "SH", "KS", "IT" }) {
                JSONObject token = JSONObject.parse(new String(Base64.getDecoder().decode(p.getProperty(s + "_TOKEN")), "UTF-8"));
                assertTrue(s, new RSAUtils().verifySignature((String) token.get("attributes"), (String) token.get("signature"), ts[1]));
            }
            String sh = ToolRun.read(new File(usr, "servers/storehouse/overrides.cfg"));
            assertTrue(sh, sh.startsWith("SecurityServices {\n\tOWNER_TYPE_ID=SH\n\tOWNER_KEY_ID=SH\n\tSH_TOKEN=" + p.getProperty("SH_TOKEN") + "\n"));
            assertTrue(sh, sh.endsWith("\tKS_PUBLIC_KEY=" + p.getProperty("KS_PUBLIC_KEY") + "\n\tIT_PUBLIC_KEY=" + p.getProperty("IT_PUBLIC_KEY")
                    + "\n\tTS_PUBLIC_KEY=" + ts[1] + "\n}\n"));
            String kernel = ToolRun.read(new File(usr, "servers/kernelservices/overrides.cfg"));
            assertTrue(kernel, kernel.startsWith("SecurityServices {\n\tOWNER_TYPE_ID=KS\n"));
            assertTrue(kernel, kernel.endsWith("\tSH_PUBLIC_KEY=" + p.getProperty("SH_PUBLIC_KEY") + "\n\tIT_PUBLIC_KEY=" + p.getProperty("IT_PUBLIC_KEY")
                    + "\n\tTS_PUBLIC_KEY=" + ts[1] + "\n}\n"));
        } finally {
            server.stop();
        }
    }

    /** The iwd properties holding the registration artifact GenerateRegistrationArtifacts makes from the security server's keys. */
    private File registration(String[] ts, int port) throws Exception {
        File ss = new File(tmp.getRoot(), "root/usr/servers/securityserver");
        ss.mkdirs();
        FileWriter w = new FileWriter(new File(ss, "overrides.cfg"));
        w.write("TS_PRIVATE_KEY=" + ts[0] + "\nTS_PUBLIC_KEY=" + ts[1] + "\nendpoint.HTTPDefault=[port=" + port + "]\n");
        w.close();
        Properties iwd = new Properties();
        iwd.setProperty("SS_REGARTIFACT", new GenerateRegistrationArtifacts(new File(tmp.getRoot(), "root").getPath()).generate().serialize());
        return store(iwd, "iwd.props");
    }

    private File store(Properties p, String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
        return f;
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        p.load(in);
        in.close();
        return p;
    }
}
