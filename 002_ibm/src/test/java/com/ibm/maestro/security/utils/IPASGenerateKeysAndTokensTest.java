package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.storehouse.admin.InformixDBAccess;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IPASGenerateKeysAndTokens base/: IPAS keys, tokens, the security server stanza and the admin store records. */
public class IPASGenerateKeysAndTokensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFilesAndRecords() throws Exception {
        File base = tmp.getRoot();
        new File(base, "resources/security").mkdirs();
        IPASGenerateKeysAndTokens.main(new String[] { base.getPath() + "/" });

        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(base, "resources/security/keysNtokens.properties"));
        p.load(in);
        in.close();
        assertNull(p.getProperty("TS_PRIVATE_KEY"));
        assertNull(p.getProperty("TS_TOKEN"));
        String tsPub = p.getProperty("TS_PUBLIC_KEY");

        JSONObject ts = (JSONObject) new InformixDBAccess(new File(base, "servers/securityserver").getPath()).getJSON("sts/ts/servers/TS");
        JSONObject ipas = (JSONObject) new InformixDBAccess(new File(base, "servers/securityserver").getPath()).getJSON("sts/ts/servers/IPAS");
        assertEquals(tsPub, ts.get("publicKey"));
        assertEquals(p.getProperty("IPAS_TOKEN"), ipas.get("token"));
        assertEquals(p.getProperty("IPAS_PRIVATE_KEY"), ipas.get("privateKey"));
        // admin tokens are signed with the TS private key
        JSONObject token = JSONObject.parse(new String(Base64.getDecoder().decode(p.getProperty("IPAS_TOKEN")), "UTF-8"));
        assertTrue(new RSAUtils().verifySignature((String) token.get("attributes"), (String) token.get("signature"), tsPub));

        assertEquals("IPAS_TOKEN=" + p.getProperty("IPAS_TOKEN") + "\nIPAS_PRIVATE_KEY=" + p.getProperty("IPAS_PRIVATE_KEY")
                + "\nIPAS_PUBLIC_KEY=" + p.getProperty("IPAS_PUBLIC_KEY") + "\nSS_PUBLIC_KEY=" + tsPub,
                ToolRun.read(new File(base, "resources/security/keysNtokens.cfg")));
        assertEquals("SecurityServices {\n\tOWNER_TYPE_ID=TS\n\tOWNER_KEY_ID=TS\n\tTS_TOKEN=" + ts.get("token")
                + "\n\tTS_PRIVATE_KEY=" + ts.get("privateKey") + "\n\tTS_PUBLIC_KEY=" + tsPub
                + "\n\tIPAS_PUBLIC_KEY=" + p.getProperty("IPAS_PUBLIC_KEY") + "\n}\n",
                ToolRun.read(new File(base, "servers/securityserver/overrides.cfg")));
    }

    @Test
    public void freshBaseThenSecondRunKeepFilesAndRecordsMatched() throws Exception {
        String base = tmp.getRoot().getPath() + "/";
        new IPASGenerateKeysAndTokens(base).start();
        new IPASGenerateKeysAndTokens(base).start();

        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(base, "resources/security/keysNtokens.properties"));
        p.load(in);
        in.close();
        JSONObject ts = (JSONObject) new InformixDBAccess(new File(base, "servers/securityserver").getPath()).getJSON("sts/ts/servers/TS");
        assertEquals(p.getProperty("TS_PUBLIC_KEY"), ts.get("publicKey"));
    }

    @Test
    public void wrongArgumentsExitMinusOne() throws Exception {
        ToolRun r = ToolRun.run(IPASGenerateKeysAndTokens.class.getName(), "a", "b");
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + IPASGenerateKeysAndTokens.class.getName()));
    }
}
