/*
 * Runs one SecuredServer for the whole class with the agent's REST resources added, then sends
 * requests to /node with or without an X-IWD-Authorization header and checks the status. A 503
 * means the request passed security and reached the resource; 401 and 403 mean it was refused.
 * Each header carries a token stack, the caller's token followed by the agent's own token, and is
 * signed with a private key chosen per case.
 */
package com.ibm.maestro.security.deployer;

import static org.junit.Assert.assertEquals;

import com.ibm.maestro.common.http.RestClientx;
import com.ibm.purescale.security.UserService;

import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A6: every request to the agent's REST API passes SecurityDeployer's handler and
 * BaseLoginAuthenticator: the X-IWD-Authorization token stack, the login services and the
 * authorization rule files. The agent itself is not started here, so a request that gets through
 * is answered 503 by the agent's resource.
 */
public class SecurityDeployerTest {

	private static SecuredServer server;
	private static HttpClient http;

	@BeforeClass
	public static void start() throws Exception {
		server = new SecuredServer("agent");
		// Started before server.start() so the web container serves these resources.
		server.components.start("com.ibm.maestro.agent.resources.RESTResources.xml", null);
		server.start();
		http = server.httpClients.createClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closes the client's connections before the server goes away.
		http.getConnectionManager().shutdown();
		server.stop();
	}

	@Test
	public void requestSignedByClientTokenHandlerGetsThroughUnsignedIsRefused() throws Exception {
		UserService users = server.components.get(UserService.class);
		// A client acting for the server subject; a 503 shows its requests get past the handler.
		RestClientx client = server.commonService.getRestClient(users.getServerSubject());
		try {
			assertEquals(503, client.resource(server.url("/node")).get().getStatusCode());
		} finally {
			client.close();
		}
		// Without any header the refusal is 403, unlike the 401 given for bad credentials.
		assertEquals(403, status(new HttpGet(server.url("/node")), null));
	}

	@Test
	public void headerAndTokenMustBeSignedByTheirKeys() throws Exception {
		List<String> own = Arrays.asList(server.token("admin", "u-0", null, "1"));
		// The header is signed with the TS key instead of the agent's key.
		assertEquals(401, status(new HttpGet(server.url("/node")), server.header(own, server.tsKeys[0])));
		// The token is signed with the agent key while still naming TS as issuer. It is refused
		// even though the header key is right.
		List<String> forged = Arrays.asList(server.signedToken(server.ownKeys[0], "admin", "u-0", null, "1"));
		assertEquals(401, status(new HttpGet(server.url("/node")), server.header(forged, server.ownKeys[0])));
	}

	@Test
	public void rolesAndRuleFilesDecide() throws Exception {
		String own = server.token("admin", "u-0", null, "1");
		// user.json: a reader may read but not write
		String reader = server.token("user", "u-7", null, "8");
		// Role 8 passes a GET on /node and fails a POST on /node/command.
		assertEquals(503, status(new HttpGet(server.url("/node")), server.header(Arrays.asList(reader, own), server.ownKeys[0])));
		assertEquals(401, status(post("/node/command"), server.header(Arrays.asList(reader, own), server.ownKeys[0])));
		// agent.json: agent tokens of this deployment only, and only with the AGENT role
		String agent = server.token("agent", "u-9", SecuredServer.DEPLOYMENT, "12");
		// An agent token for the same deployment with role 12 gets through, while another
		// deployment or role 3 is refused.
		assertEquals(503, status(post("/node/command"), server.header(Arrays.asList(agent, own), server.ownKeys[0])));
		String other = server.token("agent", "u-9", "d-other", "12");
		assertEquals(401, status(new HttpGet(server.url("/node")), server.header(Arrays.asList(other, own), server.ownKeys[0])));
		String writer = server.token("agent", "u-9", SecuredServer.DEPLOYMENT, "3");
		assertEquals(401, status(new HttpGet(server.url("/node")), server.header(Arrays.asList(writer, own), server.ownKeys[0])));
		// registration.json refuses everything on an agent
		String registration = server.token("registration", "u-5", null, "2");
		assertEquals(401, status(new HttpGet(server.url("/node")), server.header(Arrays.asList(registration, own), server.ownKeys[0])));
	}

	private HttpRequestBase post(String path) throws Exception {
		HttpPost post = new HttpPost(server.url(path));
		post.setEntity(new StringEntity("{\"command\":\"setTrace\"}", "application/json", "UTF-8"));
		return post;
	}

	/**
	 * A null header sends no header at all, which is how the 403 case is produced.
	 */
	private int status(HttpRequestBase request, String header) throws Exception {
		if (header != null)
			request.setHeader("X-IWD-Authorization", header);
		HttpResponse response = http.execute(request);
		// Consumes the body so the connection goes back to the shared client for the next request.
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}
}
