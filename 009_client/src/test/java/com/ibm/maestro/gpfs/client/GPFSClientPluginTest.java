/*
 * Runs the GPFS client topology processors through Transformer and compares the topologies they
 * produce. process wraps one processor class in a plug-in document under the gpfsclient/1.0 scope
 * and transforms an inline topology without an application. The last test instead uses the stub
 * plug-in, application and topology files. Inline JSON is written with single quotes, which json
 * and array turn into double quotes before parsing.
 */
package com.ibm.maestro.gpfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.Transformer;

public class GPFSClientPluginTest {

	private static JSONObject json(String s) throws Exception {
		return JSONObject.parse(s.replace('\'', '"'));
	}

	private static JSONArray array(String s) throws Exception {
		return JSONArray.parse(s.replace('\'', '"'));
	}

	private static JSONObject process(String processor, String topology) throws Exception {
		JSONObject plugins = json("{'processors': [{'class': 'com.ibm.maestro.gpfs.client." + processor + "', 'scope': 'gpfsclient/1.0'}]}");
		return new Transformer(plugins).transform(json(topology), null);
	}

	/**
	 * Returns the i-th entry of vm-templates, assuming that list exists and holds JSON objects.
	 */
	private static JSONObject template(JSONObject topology, int i) {
		return (JSONObject) ((JSONArray) topology.get("vm-templates")).get(i);
	}

	@Test
	public void clientRolesOfVirtualApplicationsNeedMemory() throws Exception {
		// Role asking for 2 CPUs and 8192 memory, reused in three topologies.
		String role = "{'type': 'GPFSClient', 'requires': {'cpu': 2, 'memory': 8192}}";
		JSONObject vapp = process("GPFSTopologyProcessor", "{'vm-templates': [{'packages': ['WAS'], 'roles': [" + role + "]}]}");
		JSONObject requires = (JSONObject) ((JSONObject) ((JSONArray) template(vapp, 0).get("roles")).get(0)).get("requires");
		// In a virtual-application template memory becomes 4096, stored as an Integer since it is
		// compared with an int, while cpu keeps the parsed Long 2.
		assertEquals(4096, requires.get("memory"));
		assertEquals(2L, requires.get("cpu"));

		String vsys = "{'vm-templates': [{'packages': ['VIRTUALSYSTEM'], 'roles': [" + role + "]}]}";
		// Templates packaged as VIRTUALSYSTEM, or in the app named as the GPFS shared service,
		// come back unchanged.
		assertEquals(json(vsys), process("GPFSTopologyProcessor", vsys));
		String shared = "{'meta-data': {'app_name': 'IBM Shared Service for GPFS'}, 'vm-templates': [{'packages': [], 'roles': [" + role + "]}]}";
		assertEquals(json(shared), process("GPFSTopologyProcessor", shared));
	}

	@Test
	public void agentGoesToVirtualSystemsAndToImagesWithAGPFSScript() throws Exception {
		// Expected agent role, enabled for both virtual systems and virtual applications.
		String agent = "{'name': 'GPFSAgent', 'type': 'GPFSAgent', 'plugin': 'gpfsclient/1.0', 'global': true, 'dashboard.visible': false,"
				+ " 'requires': {'virtualsystem': {'enabled': true}, 'virtualapplication': {'enabled': true}}}";
		// A virtual-system template gains the GPFSClientCommon and GPFSAgent packages and the
		// agent role.
		assertEquals(json("{'vm-templates': [{'packages': ['VIRTUALSYSTEM', 'GPFSClientCommon', 'GPFSAgent'], 'roles': [" + agent + "]}]}"),
				process("agent.GPFSTopologyProcessorAgent", "{'vm-templates': [{'packages': ['VIRTUALSYSTEM'], 'roles': []}]}"));

		String script = "{'name': 'ops', 'type': 'Script', 'component-id': 'GPFS Client Operations'}";
		// An image template gains the agent role after an existing Script role whose component-id
		// is GPFS Client Operations; one with another component-id, or a WAS template, is left
		// alone.
		JSONObject image = process("agent.GPFSTopologyProcessorAgent", "{'vm-templates': [{'packages': ['vSys.IMAGE'], 'roles': [" + script + "]}]}");
		assertEquals(array("[" + script + ", " + agent + "]"), template(image, 0).get("roles"));

		String plain = "{'vm-templates': [{'packages': ['vSys.IMAGE'], 'roles': [{'name': 'ops', 'type': 'Script', 'component-id': 'other'}]}]}";
		assertEquals(json(plain), process("agent.GPFSTopologyProcessorAgent", plain));
		String vapp = "{'vm-templates': [{'packages': ['WAS'], 'roles': []}]}";
		assertEquals(json(vapp), process("agent.GPFSTopologyProcessorAgent", vapp));
	}

	@Test
	public void linkedTemplatesGetOneClientRoleWithTheComponentAttributes() throws Exception {
		JSONObject plugins = Transformer.read("stubs/topology/plugins.json");
		// The stub plug-in document's processors list is dropped before the transform.
		plugins.remove("processors");
		JSONObject application = Transformer.read("stubs/topology/application.json");
		// a second link from the same source adds no second role
		((JSONArray) application.get("links")).add(json("{'type': 'GPFSClientLink', 'source': 'Web_Application', 'target': 'GPFS_Client'}"));
		JSONObject topology = new Transformer(plugins).transform(Transformer.read("stubs/topology/topology.json"), application);

		JSONObject was = template(topology, 0);
		JSONArray roles = (JSONArray) was.get("roles");
		// The web template holds its own role plus exactly one GPFSClient role, whose parms carry
		// the linked component's attributes and id.
		assertEquals(2, roles.size());
		assertEquals(json("{'name': 'GPFSClient', 'type': 'GPFSClient', 'plugin': 'gpfsclient/1.0.0.0', 'dashboard.visible': false,"
				+ " 'parms': {'APP_FILE_SET': '/gpfs/app', 'APP_FILE_SET_LINK': '/opt/app', 'id': 'GPFS_Client', 'type': 'GPFSClient',"
				+ " 'GPFS_Client_Install_And_Config': 'false'}}"), roles.get(1));
		// Packages gain GPFSClientCommon and the component id, and a GPFSClient license entry is
		// added to this template but not to the second one.
		assertEquals(array("['WAS', 'CICSAPP', 'GPFSClientCommon', 'GPFS_Client']"), was.get("packages"));
		assertEquals(array("[{'GPFSClient': '1.0'}]"), was.get("licenses"));
		assertFalse(template(topology, 1).containsKey("licenses"));
	}
}
