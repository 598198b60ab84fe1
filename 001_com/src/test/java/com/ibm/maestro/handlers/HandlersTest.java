package com.ibm.maestro.handlers;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import org.junit.BeforeClass;
import org.junit.Test;

/** C1: the console's handlers as its handler table joins them, driven through the HTTP front. */
public class HandlersTest extends ConsoleFixture {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		deploymentD1();
	}

	@Test
	public void agentTokenRedirectsToTheLeadersConsole() throws Exception {
		reply("GET /sts/ts/d-1/secrettoken", 200, "{\"token\": \"a b/c\"}");
		Answer a = call("GET", "/agenttoken/d-1", null);
		assertEquals(a.body, 302, a.status);
		assertEquals("https://" + HOST + ":8888/login/?token=a+b%2Fc", a.header("Location"));
	}

	@Test
	public void agentTokenFailureRendersTheErrorView() throws Exception {
		reply("GET /sts/ts/d-9/secrettoken", 403, "{}");
		Answer a = call("GET", "/agenttoken/d-9", null);
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("could not be generated"));
	}

	@Test
	public void vmLogIsStreamedFromTheAgentWithACachedAgentToken() throws Exception {
		reply("GET /sts/ts/d-1/agentToken?constructheader=true", 200, "{\"RequestSecurityTokenResponse\": {\"header\": \"AGENT-HDR\"}}");
		reply("GET /log/deployments/d-1/servers/s1/roles/r1/5", 200, "log text").headers.put("Log-Length", "8");
		String session = session("alice");
		int before = count("/sts/ts/d-1/agentToken");
		for (int i = 0; i < 2; i++) {
			Answer a = call("GET", "/vmlog/d-1/" + HOST + "/s1/r1/5", session);
			assertEquals(200, a.status);
			assertEquals("log text", a.body);
			assertEquals("attachment; filename=\"r1.log\"", a.header("Content-Disposition"));
			assertEquals("8", a.header("Log-Length"));
			assertEquals("AGENT-HDR", got("/log/deployments/d-1").headers.get("X-iwd-authorization").get(0));
		}
		// the agent token is fetched once per user and deployment, then taken from the session
		assertEquals(before + 1, count("/sts/ts/d-1/agentToken"));
	}

	@Test
	public void aSessionCookieAloneEndsTheSession() throws Exception {
		reply("GET /storehouse/user/s.json", 200, "{}");
		String both = session("carol", 9);
		String sessionOnly = both.substring(0, both.indexOf(';'));
		assertEquals(200, call("GET", "/storehouse/user/s.json", both).status);
		assertEquals(403, call("GET", "/storehouse/user/s.json", sessionOnly).status);
		assertEquals(403, call("GET", "/storehouse/user/s.json", both).status);
	}

	@Test
	public void onlyTheListedContentTypesAreCompressed() throws Exception {
		reply("GET /storehouse/user/c.json", 200, "{\"a\": 1}").headers.put("Content-Type", "application/json");
		reply("GET /storehouse/user/c.bin", 200, "bytes").headers.put("Content-Type", "application/octet-stream");
		String s = session("dave", 9);
		assertEquals("gzip", call("GET", "/storehouse/user/c.json", s, "Accept-Encoding", "gzip").header("Content-Encoding"));
		assertEquals("identity", call("GET", "/storehouse/user/c.bin", s, "Accept-Encoding", "gzip").header("Content-Encoding"));
		// an encoding the response already has is kept
		Reply gz = reply("GET /storehouse/user/c.gz", 200, "gz");
		gz.headers.put("Content-Type", "application/octet-stream");
		gz.headers.put("Content-Encoding", "gzip");
		assertEquals("gzip", call("GET", "/storehouse/user/c.gz", s).header("Content-Encoding"));
	}

	static int count(String prefix) {
		int n = 0;
		synchronized (GOT) {
			for (Got g : GOT) if (g.uri.startsWith(prefix)) n++;
		}
		return n;
	}
}
