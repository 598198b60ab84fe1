/*
 * Runs a Transformer whose only processor is SSHTopologyProcessor, scoped ssh/1.0, over a template
 * already listing SSH and an empty one. Comparing whole objects shows that both end with exactly
 * one SSH package and one identical role, with nothing else added.
 */
package com.ibm.maestro.ssh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.Transformer;

public class SSHTopologyProcessorTest {

	private static JSONObject json(String s) throws Exception {
		// Single quotes are turned into double quotes so the JSON can be written inline. Any
		// apostrophe would be changed as well.
		return JSONObject.parse(s.replace('\'', '"'));
	}

	@Test
	public void everyTemplateGetsTheSshRoleAndOneSshPackage() throws Exception {
		JSONObject plugins = json("{'processors': [{'class': 'com.ibm.maestro.ssh.SSHTopologyProcessor', 'scope': 'ssh/1.0'}]}");
		JSONObject topology = new Transformer(plugins).transform(json("{'vm-templates': [{'packages': ['SSH']}, {}]}"), null);
		String role = "{'name': 'SSH', 'type': 'SSH', 'plugin': 'ssh/1.0', 'global': true, 'dashboard.visible': false}";
		assertEquals(json("{'vm-templates': [{'packages': ['SSH'], 'roles': [" + role + "]}, {'packages': ['SSH'], 'roles': [" + role + "]}]}"), topology);
	}
}
