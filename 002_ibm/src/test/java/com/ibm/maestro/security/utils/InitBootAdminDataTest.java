package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** InitBootAdminData userdata crypto password. */
public class InitBootAdminDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesTheSaltedSha1OfTheNewPassword() throws Exception {
        File user = ToolRun.write(tmp.getRoot(), "user.json", "{\"userid\":\"cbadmin\",\"password\":\"old\"}");
        File crypto = ToolRun.write(tmp.getRoot(), "crypto.json", "{\"salt\":\"s\",\"algorithm\":\"none\"}");
        InitBootAdminData.main(new String[] { user.getPath(), crypto.getPath(), "n3wPass" });

        JSONObject c = JSONObject.parse(ToolRun.read(crypto));
        JSONObject u = JSONObject.parse(ToolRun.read(user));
        assertEquals("SHA-1", c.get("algorithm"));
        String salt = (String) c.get("salt");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("n3wPass" + salt).getBytes("UTF-8"));
        assertEquals(Base64.getEncoder().encodeToString(digest), u.get("password"));
        assertEquals("cbadmin", u.get("userid"));
    }

    @Test
    public void exitCodes() throws Exception {
        File user = ToolRun.write(tmp.getRoot(), "user.json", "{\"password\":\"old\"}");
        File crypto = ToolRun.write(tmp.getRoot(), "crypto.json", "{}");
        ToolRun r = ToolRun.run(InitBootAdminData.class.getName(), user.getPath(), crypto.getPath());
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("args needed: userdata path, crypto path, password"));
        assertEquals(255, ToolRun.run(InitBootAdminData.class.getName(), "missing.json", crypto.getPath(), "pw").exit);
        // the default password needs no change: success, files untouched
        assertEquals(0, ToolRun.run(InitBootAdminData.class.getName(), user.getPath(), crypto.getPath(), "cbadmin").exit);
        assertEquals("{}", ToolRun.read(crypto));
    }
}
