/*
 * Activates an AuthorizerImpl with an empty property map and checks hasAccess against an ACL
 * granting R to u-5 and RW to g-7. The expected results are as follows. A caller is granted a
 * right when any of its ids has that right in the ACL. An id with no entry is refused. A null
 * rights array is refused. r-1 and r-4 pass without entries. With a null ACL, even r-1 is refused.
 */
package com.ibm.maestro.security.authz.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** K5: Authorizer.hasAccess grants and refuses per the resource's ACL and the privileged roles. */
public class AuthorizerImplTest {

    @Test
    public void hasAccessFollowsTheAclRules() {
        AuthorizerImpl authorizer = new AuthorizerImpl();
        authorizer.activate(null, null, Collections.emptyMap());
        JSONObject acl = new JSONObject();
        acl.put("u-5", "R");
        acl.put("g-7", "RW");
        String uri = "/storehouse/user/deployments/d-1/deployment.json";

        assertTrue(authorizer.hasAccess(uri, acl, Arrays.asList("u-5"), new char[] { 'R' }));
        assertFalse(authorizer.hasAccess(uri, acl, Arrays.asList("u-5"), new char[] { 'W' }));
        // The ids are judged together, so u-9 has no entry of its own but g-7's RW grants W.
        assertTrue(authorizer.hasAccess(uri, acl, Arrays.asList("u-9", "g-7"), new char[] { 'W' }));
        assertFalse(authorizer.hasAccess(uri, acl, Arrays.asList("u-9"), new char[] { 'R' }));
        assertFalse(authorizer.hasAccess(uri, acl, Arrays.asList("u-5"), null));
        // super user and appliance writer pass without an ACL entry
        assertTrue(authorizer.hasAccess(uri, acl, Arrays.asList("r-1"), new char[] { 'W' }));
        assertTrue(authorizer.hasAccess(uri, acl, Arrays.asList("r-4"), new char[] { 'D' }));
        assertFalse(authorizer.hasAccess(uri, null, Arrays.asList("r-1"), new char[] { 'R' }));
    }
}
