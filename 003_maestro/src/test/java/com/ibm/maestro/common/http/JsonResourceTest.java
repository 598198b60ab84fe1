/*
 * Runs JsonResource against a StorehouseHttpServer on a free loopback port, with storage in a
 * temporary folder that is fresh for each test. It checks optimistic concurrency. Writes are
 * guarded by the last seen ETag, or by If-None-Match when there is none. A refused write re-reads
 * the entity and runs the ContentUpdater again. A 304 keeps the cached entity. The put helper
 * counts updater runs, so a test can see how many attempts a write took.
 */
package com.ibm.maestro.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.wink.client.RestClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JsonResource's ETag-guarded get and update against the storehouse stand-in on loopback. */
public class JsonResourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StorehouseHttpServer server;
	private URI uri;
	private final RestClient client = new RestClient();

	@Before
	public void start() throws Exception {
		server = new StorehouseHttpServer(new StorageServer(tmp.getRoot()));
		int port = server.start(0);
		// The document does not exist when each test starts, so the first read returns null.
		uri = URI.create("http://127.0.0.1:" + port + "/storehouse/user/deployments/d1/deployment.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Starts from a new object when the entity is null, meaning no document exists yet; calls
	 * counts every run, including runs on re-read entities.
	 */
	private static ContentUpdater put(final String key, final Object value, final AtomicInteger calls) {
		return new ContentUpdater() {
			@SuppressWarnings("unchecked")
			public JSONArtifact update(JSONArtifact entity) {
				calls.incrementAndGet();
				JSONObject doc = entity == null ? new JSONObject() : (JSONObject) entity;
				doc.put(key, value);
				return doc;
			}
		};
	}

	@Test
	public void concurrentWriterCausesRetryOnFreshEntity() throws Exception {
		JsonResource mine = new JsonResource(uri);
		JsonResource theirs = new JsonResource(uri);
		assertNull(mine.getEntity(client));
		assertTrue(theirs.setEntity(client, put("theirs", "a", new AtomicInteger())));

		// mine has no ETag: its create (If-None-Match: *) is refused, it re-reads and retries
		AtomicInteger calls = new AtomicInteger();
		assertTrue(mine.setEntity(client, put("mine", "b", calls)));
		// Two runs: the first write was refused, and the second ran on the re-read entity that
		// already held theirs=a, which is why both keys survive.
		assertEquals(2, calls.get());

		// theirs now holds a stale ETag: If-Match is refused, the retry keeps both changes
		calls.set(0);
		assertTrue(theirs.setEntity(client, put("theirs", "c", calls)));
		assertEquals(2, calls.get());
		JSONObject stored = (JSONObject) new JsonResource(uri).getEntityOrFail(client);
		assertEquals("b", stored.get("mine"));
		assertEquals("c", stored.get("theirs"));
		assertEquals(200, theirs.getLastStatusCode());
	}

	@Test
	public void notModifiedKeepsCacheAndRepeatsRunOut() throws Exception {
		// The second argument limits the repeats. With every attempt raced below, setEntity runs
		// out and throws an HttpException with status 500.
		JsonResource mine = new JsonResource(uri, 2);
		assertTrue(mine.setEntity(client, put("a", 1L, new AtomicInteger())));
		assertEquals(1L, ((JSONObject) mine.getEntity(client)).get("a"));
		// After its own write the resource holds the ETag, so this read is answered 304 and the
		// cached entity with a=1 is returned.
		assertEquals(304, mine.getLastStatusCode());

		// another writer changes the document before every one of our attempts
		final JsonResource other = new JsonResource(uri);
		// Each run writes through another resource first, so the ETag every attempt carries is
		// already stale when it is sent, and every attempt is refused.
		ContentUpdater racing = new ContentUpdater() {
			public JSONArtifact update(JSONArtifact entity) throws HttpException {
				other.getEntity(client);
				other.setEntity(client, put("n", System.nanoTime(), new AtomicInteger()));
				return put("a", 2L, new AtomicInteger()).update(entity);
			}
		};
		try {
			mine.setEntity(client, racing);
			assertFalse("expected failure after the repeats", true);
		} catch (HttpException e) {
			assertEquals(500, e.getStatusCode());
		}
	}
}
