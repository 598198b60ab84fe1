/*
 * Checks the authorization-header validation of kernel requests. Each header wraps one token from
 * the fixture's configuration, signed with a private key; the configured key yields one subject
 * and a success authorization event, while the same token signed with a freshly generated key must
 * throw FailedLoginException.
 */
package com.ibm.maestro.security.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.purescale.security.KernelServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.eclipse.jetty.server.Request;
import org.junit.Test;

/** K1: the X-IWD-Authorization token stack of a kernel request, validated by SecurityAuthenticatorImpl. */
public class KernelTokenLoginTest extends KernelServices.PerClass {

    /**
     * A minimal Jetty request, GET /services/deployments; validate receives it along with the
     * header.
     */
    static Request request() {
        Request req = new Request();
        req.setMethod("GET");
        req.setRequestURI("/services/deployments");
        return req;
    }

    static JSONObject header(String token, String privateKey) throws Exception {
        // The signed header string is parsed back into a JSONObject because validate takes it in
        // that form.
        return JSONObject.parse(new RSAUtils().constructProxyAuthHeader(new JSONObject(), Arrays.asList(token), privateKey));
    }

    @Test
    public void adminTokenIsLetInAndABadSignatureRefused() throws Exception {
        String token = (String) ks.gc.get("/config/SecurityServices#KS_TOKEN");
        String key = (String) ks.gc.get("/config/SecurityServices#KS_PRIVATE_KEY");
        Map<String, Object> event = new HashMap<String, Object>();
        Subject[] subjects = ks.authenticator.validate(request(), header(token, key), event);
        assertEquals(1, subjects.length);
        assertEquals("success", event.get("event_authz_check"));

        // Index 0 of the generated pair is used as the private key, the same role the configured
        // key has in header().
        String otherKey = new RSAUtils().generateKeyPairs()[0];
        try {
            ks.authenticator.validate(request(), header(token, otherKey), new HashMap<String, Object>());
            fail("a header signed with another key was let in");
        } catch (FailedLoginException expected) {
        }
    }
}
