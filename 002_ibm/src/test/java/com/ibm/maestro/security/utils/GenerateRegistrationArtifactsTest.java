package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GenerateRegistrationArtifacts root: the registration JSON from the security server's overrides.cfg. */
public class GenerateRegistrationArtifactsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root(String cfg) throws Exception {
        File dir = new File(tmp.getRoot(), "usr/servers/securityserver");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "overrides.cfg"));
        w.write(cfg);
        w.close();
        return tmp.getRoot();
    }

    @Test
    public void buildsASignedRegistrationHeader() throws Exception {
        RSAUtils rsa = new RSAUtils();
        String[] ts = rsa.generateKeyPairs();
        File root = root("SecurityServices {\n\tTS_PRIVATE_KEY=" + ts[0] + "\n\tTS_PUBLIC_KEY=" + ts[1]
                + "\n}\nendpoint.HTTPDefault=[host=*,port=9443]\n");
        JSONObject out = new GenerateRegistrationArtifacts(root.getPath()).generate();

        assertEquals(ts[1], out.get("SS_Public_Key"));
        assertEquals("9443", out.get("SS_Port"));
        JSONObject header = JSONObject.parse((String) out.get("Request_Header"));
        JSONArray tokens = (JSONArray) ((JSONObject) header.get("userdata")).get("tokens");
        JSONObject token = JSONObject.parse(new String(Base64.getDecoder().decode((String) tokens.get(0)), "UTF-8"));
        String attributes = (String) token.get("attributes");
        assertTrue(rsa.verifySignature(attributes, (String) token.get("signature"), ts[1]));
        JSONObject attrs = JSONObject.parse(attributes);
        assertEquals("registration", attrs.get("type"));
        assertEquals(null, attrs.get("privateKey"));
    }

    @Test
    public void defaultPortAndExitCodes() throws Exception {
        String[] ts = new RSAUtils().generateKeyPairs();
        File root = root("TS_PRIVATE_KEY=" + ts[0] + "\nTS_PUBLIC_KEY=" + ts[1] + "\n");
        assertEquals("9082", new GenerateRegistrationArtifacts(root.getPath()).generate().get("SS_Port"));
        assertEquals(255, ToolRun.run(GenerateRegistrationArtifacts.class.getName(), new File(tmp.getRoot(), "none").getPath()).exit);
        ToolRun r = ToolRun.run(GenerateRegistrationArtifacts.class.getName());
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + GenerateRegistrationArtifacts.class.getName() + " <root directory>"));
    }
}
