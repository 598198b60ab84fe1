package com.ibm.maestro.security.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.purescale.security.KernelServices;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** K2: users, groups and keys through the 022 delegators against the token service stand-in. */
public class DelegatorsTest {

    static KernelServices ks;

    @BeforeClass
    public static void start() throws Exception {
        ks = new KernelServices();
    }

    @AfterClass
    public static void stop() {
        ks.stop();
    }

    @Test
    public void usersGroupsAndKeysGoThroughTheTokenService() throws Exception {
        JSONObject created = ks.registry.createUser("alice", "secret1", "user");
        String uuid = (String) created.get("uuid");
        assertEquals(uuid, ks.registry.validateUser("alice", "secret1"));
        assertEquals(uuid, ks.registry.getUniqueID("alice"));
        assertEquals("alice", ks.registry.getUserID(uuid));
        assertTrue(ks.registry.doesUserExist("alice"));
        assertTrue(ks.registry.changePassword(uuid, "secret2"));
        assertEquals(uuid, ks.registry.authenticate("alice", "secret2").get("uuid"));
        try {
            ks.registry.authenticate("alice", "secret1");
            fail("old password accepted");
        } catch (org.apache.wink.client.ClientAuthenticationException expected) {
        }

        JSONObject group = new JSONObject();
        group.put("name", "devs");
        JSONArray members = new JSONArray();
        members.add(uuid);
        group.put("members", members);
        String gid = ks.userService.createGroup(group);
        assertEquals(gid, ks.userService.getGroupID("devs"));
        assertEquals("devs", ks.userService.getGroupName(gid));
        assertTrue(ks.userService.checkGroupNameExists("devs"));
        Map<String, String> listed = ks.userService.listGroupMembers(gid, null, 10);
        assertEquals("alice", listed.get(uuid));
        assertTrue(ks.userService.deleteGroup(gid));
        assertFalse(ks.userService.checkGroupNameExists("devs"));

        assertNotNull(ks.trustService.getUserPublicKey("alice"));
        String shared = ks.trustService.getUserSharedKey("alice", "AES256");
        assertEquals(shared, ks.trustService.getUserSharedKey("alice", "AES256"));
        assertNotNull(ks.userService.createUserRSAToken(uuid));
        assertTrue(ks.registry.removeUser(uuid));
        assertFalse(ks.registry.doesUserExist("alice"));
    }
}
