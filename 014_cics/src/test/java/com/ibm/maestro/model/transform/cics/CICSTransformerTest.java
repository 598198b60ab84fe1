/*
 * Applies the plugin definitions under stubs/topology, with their processors removed, to the stub
 * topology and application, and checks how CICS links end up in the vm-templates. The first test
 * reads the depends entries added to the first two templates. The second retargets the first
 * link's source and expects the transform to fail with status 500 and the message Missing Source
 * Role.
 */
package com.ibm.maestro.model.transform.cics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.Transformer;

public class CICSTransformerTest {

	private static JSONObject json(String s) throws Exception {
		return JSONObject.parse(s.replace('\'', '"'));
	}

	/**
	 * With processors removed, only the transform steps in plugins.json act on the topology.
	 */
	private static JSONObject transform(JSONObject application) throws Exception {
		JSONObject plugins = Transformer.read("stubs/topology/plugins.json");
		plugins.remove("processors");
		return new Transformer(plugins).transform(Transformer.read("stubs/topology/topology.json"), application);
	}

	/**
	 * In the stub topology, index 0 is the WAS template and index 1 the web service template.
	 */
	private static JSONObject template(JSONObject topology, int i) {
		return (JSONObject) ((JSONArray) topology.get("vm-templates")).get(i);
	}

	@Test
	public void cicsLinksBindTheSourceRolesToTheCicsApplication() throws Exception {
		JSONObject topology = transform(Transformer.read("stubs/topology/application.json"));
		String bundle = "'appbundle': '/storehouse/user/applications/a-example/artifacts/bundle.zip'";

		JSONObject was = template(topology, 0);
		assertEquals("CICSAPP", ((JSONArray) was.get("packages")).get(1));
		// The source role's dependency carries host, port, service name and the bundle path, while
		// the web service's dependency below carries only the bundle path.
		assertEquals(json("{'type': 'CICSAPP', 'service': 'CICS_App', 'parms': {'host': 'ctg.example', 'port': 2006,"
				+ " 'serviceName': 'CTGSERV', " + bundle + "}}"), ((JSONArray) ((JSONObject) ((JSONArray) was.get("roles")).get(0)).get("depends")).get(0));

		JSONObject ws = template(topology, 1);
		assertEquals(json("{'name': 'Web_Service-ws', 'packages': ['WAS', 'WSCICS'], 'roles': [{'name': 'WebService', 'type': 'WebService',"
				+ " 'component-id': 'Web_Service', 'depends': [{'type': 'CICSAPP', 'service': 'CICS_App', 'parms': {" + bundle + "}}]}]}"), ws);
	}

	@Test
	public void aLinkFromAComponentWithoutTheSourceRoleFails() throws Exception {
		JSONObject application = Transformer.read("stubs/topology/application.json");
		((JSONObject) ((JSONArray) application.get("links")).get(0)).put("source", "Web_Service");
		try {
			transform(application);
			fail();
		} catch (HttpException e) {
			assertEquals(500, e.getStatusCode());
			assertEquals("Missing Source Role", e.getMessage());
		}
	}
}
