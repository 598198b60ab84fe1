package com.ibm.maestro.ui.user;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.util.RSAUtils;
import com.ibm.maestro.util.TokenUtil;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.security.util.Base64;
import zero.core.security.userservice.UserServiceException;
import zero.json.Json;

/** C3: sign-in through the deployment inlet user service and requests validated by the token service. */
public class LoginTest extends ConsoleFixture {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginTradesTheAgentTokenForADeploymentInletToken() throws Exception {
		String issued = token("{\"userName\": \"cbadmin\", \"type\": \"user\", \"authorizationAttributes\": {\"roles\": [\"9\"]}}", ksKeys[0]);
		reply("POST /sts/ts/d-1/requestdeploymentinlettoken", 200, "{\"RequestSecurityTokenResponse\": {\"token\": \"" + issued + "\"}}");
		Answer a = call("POST", "/login?username=cbadmin&token=agent-token", null);
		assertEquals(200, a.status);
		assertEquals("cbadmin", a.body);
		assertTrue(String.valueOf(a.headers.get("Set-Cookie")).contains("zsimpletoken="));
		// the token's roles are the session's: the reader role opens the storehouse
		String cookies = "";
		for (String c : a.headers.get("Set-Cookie")) cookies += c.split(";")[0] + "; ";
		reply("GET /storehouse/user/r.json", 200, "{}");
		assertEquals(200, call("GET", "/storehouse/user/r.json", cookies).status);

		Got sts = got("/sts/ts/d-1/requestdeploymentinlettoken");
		Map<String, Object> rst = (Map<String, Object>) ((Map<String, Object>) Json.decode(sts.body)).get("RequestSecurityToken");
		assertEquals("agent-token", rst.get("sessionToken"));
		// the console authenticates with its own token, signed with its private key
		Map<String, Object> auth = (Map<String, Object>) Json.decode(sts.headers.get("X-iwd-authorization").get(0));
		Map<String, Object> userdata = (Map<String, Object>) auth.get("userdata");
		assertEquals("[console-token]", userdata.get("tokens").toString());
		assertTrue(new RSAUtils().verifySignature((String) userdata.get("date"), (String) auth.get("signature"), consoleKeys[1]));

		a = call("POST", "/login?username=admin&password=x", null);
		assertEquals(401, a.status);
		assertTrue(a.body, a.body.startsWith("Sign-in to the deployment console failed"));
		assertEquals(401, call("POST", "/login?username=cbadmin", null).status);
	}

	@Test
	public void kernelServiceHeaderIsValidatedAgainstItsPublicKey() throws Exception {
		List<String> stack = new ArrayList<String>();
		stack.add(token("{\"type\": \"user\", \"userName\": \"alice\", \"userID\": \"u-1\"}", ksKeys[0]));
		Thread.sleep(600); // headers signed within 500 ms share one signature
		validate(new RSAUtils().constructProxyAuthHeader(new HashMap<String, Object>(), stack, ksKeys[0]));
		assertEquals(Boolean.TRUE, GlobalContext.zget("/request/fromKS"));
		assertEquals("u-1", GlobalContext.zget("/request/subject/uuid"));
		assertEquals("console-token", TokenUtil.getCurrentToken());

		Thread.sleep(600);
		validate(new RSAUtils().constructProxyAuthHeader(new HashMap<String, Object>(), stack, consoleKeys[0]));
		assertNull(GlobalContext.zget("/request/fromKS"));
		assertNull(TokenUtil.getCurrentToken());
	}

	@Test
	public void headersSignedAtOnceWithTwoKeysCarryEachKeysSignature() throws Exception {
		List<String> stack = new ArrayList<String>();
		stack.add(token("{\"type\": \"user\", \"userName\": \"alice\", \"userID\": \"u-1\"}", ksKeys[0]));
		Thread.sleep(600);
		validate(new RSAUtils().constructProxyAuthHeader(new HashMap<String, Object>(), stack, consoleKeys[0]));
		assertNull(GlobalContext.zget("/request/fromKS"));
		validate(new RSAUtils().constructProxyAuthHeader(new HashMap<String, Object>(), stack, ksKeys[0]));
		assertEquals(Boolean.TRUE, GlobalContext.zget("/request/fromKS"));
	}

	private static void validate(String header) {
		GlobalContext.beginRequest(null);
		GlobalContext.zput("/request/headers/in/X-IWD-Authorization", header);
		EventEngine.fire("validateToken", null);
	}

	@Test
	public void agentTokenMustBeSignedByTheAgentForThisDeployment() throws Exception {
		String attributes = "{\"DEPLOYMENT_ID\": \"d-1\", \"USER_NAME\": \"bob\"}";
		assertEquals("bob", DeploymentInletUserService.validateAgentToken(token(attributes, agentKeys[0])));
		assertRefused(token(attributes, ksKeys[0]), "The signature of the token could not be verified.");
		assertRefused(token("{\"DEPLOYMENT_ID\": \"d-2\", \"USER_NAME\": \"bob\"}", agentKeys[0]),
				"The agent token was issued for the deployment d-2, not for this deployment.");
		assertRefused("not a token", "The agent token is not valid.");
	}

	private static void assertRefused(String token, String message) {
		try {
			DeploymentInletUserService.validateAgentToken(token);
			fail();
		} catch (UserServiceException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
