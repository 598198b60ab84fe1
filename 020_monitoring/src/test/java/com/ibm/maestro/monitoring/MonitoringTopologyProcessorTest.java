/*
 * Runs a Transformer whose only processor is MonitoringTopologyProcessor, scoped monitoring/1.0,
 * over two templates: one already listing MONITORING and one empty. Comparing whole objects shows
 * that both end with exactly one MONITORING package and one identical role, with no duplicate
 * package and no other keys added.
 */
package com.ibm.maestro.monitoring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.Transformer;

public class MonitoringTopologyProcessorTest {

	private static JSONObject json(String s) throws Exception {
		// Single quotes are turned into double quotes so the JSON can be written inline. Any
		// apostrophe in the text would be changed too.
		return JSONObject.parse(s.replace('\'', '"'));
	}

	@Test
	public void everyTemplateGetsTheMonitoringRoleAndOneMonitoringPackage() throws Exception {
		JSONObject plugins = json("{'processors': [{'class': 'com.ibm.maestro.monitoring.MonitoringTopologyProcessor', 'scope': 'monitoring/1.0'}]}");
		JSONObject topology = new Transformer(plugins).transform(json("{'vm-templates': [{'packages': ['MONITORING']}, {}]}"), null);
		String role = "{'name': 'MONITORING', 'type': 'MONITORING', 'plugin': 'monitoring/1.0', 'global': true, 'dashboard.visible': false}";
		assertEquals(json("{'vm-templates': [{'packages': ['MONITORING'], 'roles': [" + role + "]}, {'packages': ['MONITORING'], 'roles': [" + role + "]}]}"), topology);
	}
}
