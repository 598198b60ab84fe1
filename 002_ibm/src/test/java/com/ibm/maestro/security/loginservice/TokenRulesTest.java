package com.ibm.maestro.security.loginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.utils.SecurityUtils;
import com.ibm.ws.security.token.TokenException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Token expiry, the request timestamp window and the authorization rule processor. */
public class TokenRulesTest {

    private static final String[] KEYS = new RSAUtils().generateKeyPairs();

    static RSAToken token(String type, long age, long life, String... roles) throws Exception {
        JSONObject attrs = new JSONObject();
        attrs.put("privateKey", KEYS[0]);
        attrs.put("type", type);
        attrs.put("userID", "d-7");
        attrs.put("deploymentID", "d-7");
        attrs.put("AT", String.valueOf(System.currentTimeMillis() - age));
        attrs.put("expirationTime", String.valueOf(life));
        JSONObject authz = new JSONObject();
        com.ibm.json.java.JSONArray r = new com.ibm.json.java.JSONArray();
        for (String role : roles) r.add(role);
        authz.put("roles", r);
        attrs.put("authorizationAttributes", authz);
        return new RSAToken(new RSAUtils().createToken(attrs).toString());
    }

    @Test
    public void tokenExpiresAfterItsLifetime() throws Exception {
        RSAToken live = token("agent", 1000, 60000, "12");
        assertFalse(live.isExpired());
        assertTrue(new RSAUtils().verifySignature(live.getAllAttributesAsString(), live.getSignature(), KEYS[1]));
        try {
            token("agent", 120000, 60000, "12");
            fail("an expired token was accepted");
        } catch (TokenException expected) {
            assertEquals(1, expected.getErrorCode());
            assertEquals("d-7", expected.getUserData().get("EXPIRED_USER"));
        }
    }

    private static String utc(long offset) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + offset));
    }

    @Test
    public void timestampMustBeWithinTenMinutes() {
        assertTrue(SecurityUtils.verifyTimestamp(utc(0)));
        assertTrue(SecurityUtils.verifyTimestamp(utc(-9 * 60000)));
        assertTrue(SecurityUtils.verifyTimestamp(utc(9 * 60000)));
        assertFalse(SecurityUtils.verifyTimestamp(utc(-11 * 60000)));
        assertFalse(SecurityUtils.verifyTimestamp(utc(11 * 60000)));
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(SecurityUtils.verifyTimestamp(http.format(new Date())));
        assertFalse(SecurityUtils.verifyTimestamp("yesterday"));
    }

    @Test
    public void rulesAreAppliedInOrderWithVariables() throws Exception {
        JSONObject rules = JSONObject.parse("{\"rules\": ["
            + "{\"URL\": \"/deployments/${DEPLOYMENT}/.*\", \"method\": \"GET POST\", \"role\": \"AGENT\", \"permission\": \"allow\"},"
            + "{\"URL\": \"/deployments/.*/secrets\", \"method\": \"*\", \"permission\": \"deny\"},"
            + "{\"URL\": \"/admin/.*\", \"method\": \"*\", \"noRole\": \"AGENT\", \"permission\": \"allow\"},"
            + "{\"URL\": \"/own/.*\", \"method\": \"*\", \"match\": \"${DEPLOYMENT} d-7\", \"permission\": \"allow\"}]}");
        JSONObject variables = new JSONObject();
        variables.put("${DEPLOYMENT}", "d-7");
        RSAToken agent = token("agent", 0, 60000, "12");

        assertTrue(check(rules, variables, agent, "GET", "/deployments/d-7/nodes"));
        assertFalse(check(rules, variables, agent, "DELETE", "/deployments/d-7/nodes"));
        assertFalse(check(rules, variables, agent, "GET", "/deployments/d-8/nodes"));
        assertFalse(check(rules, variables, agent, "GET", "/deployments/d-7/secrets"));
        assertFalse(check(rules, variables, agent, "GET", "/admin/users"));
        assertTrue(check(rules, variables, token("user", 0, 60000, "2"), "GET", "/admin/users"));
        assertTrue(check(rules, variables, agent, "PUT", "/own/x"));
        variables.put("${DEPLOYMENT}", "d-8");
        assertFalse(check(rules, variables, agent, "PUT", "/own/x"));
    }

    private static boolean check(JSONObject rules, JSONObject variables, RSAToken token, String method, String url) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        params.put("URL", url);
        return new AuthzRulesProcessor(JSONObject.parse(rules.serialize()), variables).checkRules(params, token);
    }
}
