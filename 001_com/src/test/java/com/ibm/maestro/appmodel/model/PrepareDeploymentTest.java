/*
 * Runs prepareDeployment on a model of three nodes and one link, then checks that prefixes before
 * ":" are dropped from ids, that a clash gets a numbered suffix while the old id is kept, and that
 * links are rewritten to the new ids.
 */
package com.ibm.maestro.appmodel.model;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import zero.json.Json;

/** C4: prepareDeployment shortens node ids and points links at the shortened nodes. */
public class PrepareDeploymentTest extends ConsoleFixture {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// Any request for the plug-in list now gets an empty list instead of the 404 the backend
		// answers for unmatched requests.
		reply("GET /services/plugins/", 200, "[]");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nodeIdsAreShortenedAndLinksFollowThem() throws Exception {
		Map<String, Object> json = (Map<String, Object>) Json.decode("{\"model\": {"
				+ "\"nodes\": [{\"id\": \"app:web\", \"type\": \"WAR\"}, {\"id\": \"lib:web\", \"type\": \"WAR\"}, {\"id\": \"db\", \"type\": \"DB\"}],"
				+ "\"links\": [{\"id\": \"app:l\", \"source\": \"lib:web\", \"target\": \"db\", \"type\": \"L\"}]},"
				+ "\"layers\": [], \"references\": {}}");
		ModelHelper.instance.prepareDeployment(json);
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ((Map<String, Object>) json.get("model")).get("nodes");
		assertEquals("web", nodes.get(0).get("id"));
		// "lib:web" also shortens to "web", which "app:web" already took, so it becomes "web_1"
		// and keeps "lib:web" as originalID.
		assertEquals("web_1", nodes.get(1).get("id"));
		assertEquals("lib:web", nodes.get(1).get("originalID"));
		assertEquals("db", nodes.get(2).get("id"));
		Map<String, Object> link = ((List<Map<String, Object>>) ((Map<String, Object>) json.get("model")).get("links")).get(0);
		// The link id "app:l" shortens like a node id; its source "lib:web" follows its node to
		// "web_1".
		assertEquals("l", link.get("id"));
		assertEquals("web_1", link.get("source"));
		assertEquals("db", link.get("target"));
		// The layers entry is removed from the document.
		assertNull(json.get("layers"));
	}
}
