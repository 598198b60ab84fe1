package com.ibm.maestro.audit;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;
import com.ibm.maestro.util.RSAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.groovy.bindings.InvalidSessionsBindings;
import zero.json.Json;

/** C6: console requests recorded in the audit archiver; the session bindings. */
public class AuditTest extends ConsoleFixture {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		for (int i = 1; i <= 3; i++) reply("GET /storehouse/admin/files/a" + i + ".txt", 200, "audited");
		reply("POST /audit/archiver/event", 200, "{}");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyRequestIsRecordedWithItsUserAndOutcome() throws Exception {
		assertEquals("audited", call("GET", "/storehouse/admin/files/a1.txt", session("auditor")).body);
		Got posted = posted("/a1.txt");
		Map<String, Object> event = (Map<String, Object>) Json.decode(posted.body);
		String record = (String) event.get("record");
		assertTrue(record, record.contains("/storehouse/admin/files/a1.txt"));
		assertTrue(record, record.contains("auditor"));
		assertTrue(record, record.contains("event_outcome=200"));
		assertTrue(record, record.contains((String) event.get("eventID")));
		// the VM log's handler writes its answer without a status: the runtime's 200 is recorded
		deploymentD1();
		reply("GET /sts/ts/d-1/agentToken?constructheader=true", 200, "{\"RequestSecurityTokenResponse\": {\"header\": \"H\"}}");
		reply("GET /log/deployments/d-1/servers/s1/roles/r1", 200, "log text");
		assertEquals(200, call("GET", "/vmlog/d-1/" + HOST + "/s1/r1", session("auditor")).status);
		assertTrue(posted("/vmlog/").body.contains("event_outcome=200"));

		GlobalContext.zput("/storage/rainmaker/security/audit#enabled", false);
		try {
			call("GET", "/storehouse/admin/files/a2.txt", session("auditor"));
			Thread.sleep(500); // the log event runs as the response ends
		} finally {
			GlobalContext.zput("/storage/rainmaker/security/audit#enabled", true);
		}
		call("GET", "/storehouse/admin/files/a3.txt", session("auditor"));
		posted("/a3.txt");
		synchronized (GOT) {
			for (Got g : GOT) assertFalse(g.uri.startsWith("/audit") && g.body.contains("/a2.txt"));
		}

		// the session bindings end the sessions of the user with that uuid, or of the group's
		// members, as the sign-in's token names them
		reply("GET /storehouse/user/b.json", 200, "{}");
		String erin = session("erin", 9), frank = session("frank", 9);
		InvalidSessionsBindings bindings = new InvalidSessionsBindings();
		// a request the kernel services sign has a session of its own, without uuid and groups
		List<String> stack = Collections.singletonList(token("{\"type\": \"user\", \"userID\": \"u-1\"}", ksKeys[0]));
		Map<String, Object> endorsement = new HashMap<String, Object>();
		new RSAUtils().constructProxyAuthHeader(endorsement, stack, ksKeys[0]);
		// headers signed within 500 ms share one signature, whatever key made it: sign this date with ksKeys[0]
		String date = (String) ((Map<String, Object>) endorsement.get("userdata")).get("date");
		endorsement.put("signature", new RSAUtils().generateSignature(date, ksKeys[0]));
		String header = Json.encode(endorsement);
		assertNotNull(call("GET", "/storehouse/user/b.json", null, "X-IWD-Authorization", header).header("Set-Cookie"));
		assertEquals(0, bindings.invalidateSessionForGroup("g-none"));
		assertEquals(200, call("GET", "/storehouse/user/b.json", frank).status);
		assertEquals(1, bindings.invalidateSessionForGroup("g-frank"));
		assertEquals(403, call("GET", "/storehouse/user/b.json", frank).status);
		assertEquals(200, call("GET", "/storehouse/user/b.json", erin).status);
		assertEquals(1, bindings.invalidateSessionByUUID("u-erin"));
		assertEquals(403, call("GET", "/storehouse/user/b.json", erin).status);
	}

	/** The archived record of the request with that query (the log event runs as the response ends). */
	static Got posted(String path) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Got g = got("/audit/archiver/event");
			if (g != null && g.body.contains(path)) return g;
			Thread.sleep(100);
		}
		throw new AssertionError("no audit record of " + path);
	}
}
