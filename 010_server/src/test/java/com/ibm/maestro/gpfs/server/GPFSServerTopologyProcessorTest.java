/*
 * Checks the GPFS server topology processor run alone through Transformer. On the stub topology it
 * adds two collocation constraint templates and binds the server and mirror templates to both,
 * adding the manager to the cloud-group one. For a manager role with conflicting IP parms it stops
 * the transform with an HttpException.
 */
package com.ibm.maestro.gpfs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.Transformer;

public class GPFSServerTopologyProcessorTest {

	private static final String PLUGINS = "{'processors': [{'class': 'com.ibm.maestro.gpfs.server.GPFSServerTopologyProcessor', 'scope': 'gpfsserver/1.0'}]}";

	private static JSONObject json(String s) throws Exception {
		return JSONObject.parse(s.replace('\'', '"'));
	}

	private static JSONArray array(String s) throws Exception {
		return JSONArray.parse(s.replace('\'', '"'));
	}

	@BeforeClass
	public static void startCommonService() throws Exception {
		// Started once for the class, before any transform runs.
		Transformer.startCommonService();
	}

	@Test
	public void serverNodesAreKeptApartOnComputeNodesAndTogetherWithTheManagerInTheCloudGroup() throws Exception {
		JSONObject topology = new Transformer(json(PLUGINS)).transform(Transformer.read("stubs/topology/topology.json"), null);
		assertEquals(array("[{'name': 'compute_node_hard_anti_collocation', 'type': 'collocation', 'parms': {'is_collocated': false, 'is_hard': true, 'level': 'compute_node'}},"
				+ " {'name': 'cloud_group_hard_collocation', 'type': 'collocation', 'parms': {'is_collocated': true, 'is_hard': true, 'level': 'cloud_group'}}]"),
				topology.get("constraint-templates"));
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		JSONArray refs = array("[{'constraint-ref': 'compute_node_hard_anti_collocation'}, {'constraint-ref': 'cloud_group_hard_collocation'}]");
		// Templates 2 and 3 carry both constraint refs, and template 4 gets none.
		assertEquals(refs, ((JSONObject) templates.get(2)).get("constraints"));
		assertEquals(refs, ((JSONObject) templates.get(3)).get("constraints"));
		assertEquals(null, ((JSONObject) templates.get(4)).get("constraints"));
		String servers = "{'vm-template-ref': 'GPFS-Server'}, {'vm-template-ref': 'GPFS-Mirror'}";
		// Anti-collocation on compute nodes covers GPFS-Server and GPFS-Mirror, and the
		// cloud-group collocation covers those two plus GPFS-Manager.
		assertEquals(array("[{'constraint-ref': 'compute_node_hard_anti_collocation', 'vm-template-refs': [" + servers + "]},"
				+ " {'constraint-ref': 'cloud_group_hard_collocation', 'vm-template-refs': [" + servers + ", {'vm-template-ref': 'GPFS-Manager'}]}]"),
				topology.get("constraints"));
	}

	@Test
	public void invalidManagerChoicesAreRejectedWithTheirMessage() throws Exception {
		// A passive manager with a secondary, a passive manager with a tiebreaker, and a
		// tiebreaker without a secondary are each refused; when all three IPs are set, the
		// passive-and-secondary message is the one reported.
		assertRejected("'Passive_Manager_IP': '192.0.2.13', 'Sec_Manager_IP': '192.0.2.12', 'Tiebreaker_IP': '192.0.2.14'",
				"A passive manager (192.0.2.13) and a secondary manager (192.0.2.12) cannot both be configured for the GPFS manager.");
		assertRejected("'Passive_Manager_IP': '192.0.2.13', 'Tiebreaker_IP': '192.0.2.14'",
				"A passive manager (192.0.2.13) and a tiebreaker (192.0.2.14) cannot both be configured for the GPFS manager.");
		assertRejected("'Tiebreaker_IP': '192.0.2.14'", "The tiebreaker (192.0.2.14) requires a secondary manager for the GPFS manager.");
	}

	private static void assertRejected(String parms, String message) throws Exception {
		try {
			// Wraps the parms in a one-template topology with a single GPFS_Manager role.
			new Transformer(json(PLUGINS)).transform(json("{'vm-templates': [{'roles': [{'type': 'GPFS_Manager', 'parms': {" + parms + "}}]}]}"), null);
			// fail raises an AssertionError, which the HttpException catch does not take, so a
			// transform that accepts the parms fails the test.
			fail();
		} catch (HttpException e) {
			// The refusal is expected as status 500 with the exact message.
			assertEquals(500, e.getStatusCode());
			assertEquals(message, e.getMessage());
		}
	}
}
