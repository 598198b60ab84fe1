/*
 * Runs the Transformer with AgentTopologyProcessor as its one processor over two templates, one
 * already listing the AGENT package and one empty. Both templates are expected to end with exactly
 * one AGENT package and the same global AGENT role.
 */
package com.ibm.maestro.agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.Transformer;

public class AgentTopologyProcessorTest {

	private static JSONObject json(String s) throws Exception {
		// Single quotes stand in for double quotes, so the JSON literals need no escaping.
		return JSONObject.parse(s.replace('\'', '"'));
	}

	@Test
	public void everyTemplateGetsTheAgentRoleAndOneAgentPackage() throws Exception {
		JSONObject plugins = json("{'processors': [{'class': 'com.ibm.maestro.agent.AgentTopologyProcessor', 'scope': 'agent/1.0'}]}");
		JSONObject topology = new Transformer(plugins).transform(json("{'vm-templates': [{'packages': ['AGENT']}, {}]}"), null);
		String role = "{'name': 'AGENT', 'type': 'AGENT', 'plugin': 'agent/1.0', 'global': true, 'dashboard.visible': false}";
		assertEquals(json("{'vm-templates': [{'packages': ['AGENT'], 'roles': [" + role + "]}, {'packages': ['AGENT'], 'roles': [" + role + "]}]}"), topology);
	}
}
