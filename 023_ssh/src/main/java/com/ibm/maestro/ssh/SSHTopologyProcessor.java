/*
 * Changes the topology JSON in place and returns it: every entry of its "vm-templates" array gets
 * the same SSH role object appended to its roles and "SSH" added to its packages, creating either
 * array when it is absent.
 */
package com.ibm.maestro.ssh;

import java.util.Collection;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.TopologyProcessor;

/**
 * This processor will find all VM templates in the topology definition (vm-templates)
 * and add a single "global" ssh role to each one.
 */
public class SSHTopologyProcessor extends TopologyProcessor {

	@Override
	public JSONObject processTopology(JSONObject topology) throws Exception {
		JSONArray vmTemplates = (JSONArray) topology.get("vm-templates");
		// With no "vm-templates" key, the topology comes back unchanged.
		if (vmTemplates == null) {
			return topology;
		}
		
		// A single role instance is shared by reference across all templates, so changing it later
		// affects each one.
		JSONObject sshRole = new JSONObject();
		sshRole.put("name", "SSH");
		sshRole.put("type", "SSH");
		sshRole.put("plugin", getPluginScope());
		sshRole.put("global", true);
		sshRole.put("dashboard.visible", false);
		
		for (JSONObject vmTemplate : (Collection<JSONObject>) vmTemplates) {
			addRole(vmTemplate, sshRole);
			addPackages(vmTemplate, "SSH");
		}

   		return topology;
   	}

	private void addRole(JSONObject vmTemplate, JSONObject role) {
		JSONArray roles = (JSONArray) vmTemplate.get("roles");
		if (roles == null) {
			roles = new JSONArray();
			vmTemplate.put("roles", roles);
		}
		// Roles are not checked for duplicates, so running the processor twice adds the role
		// twice.
		roles.add(role);
	}

	private void addPackages(JSONObject vmTemplate, String ... packages) {
		JSONArray vmPkgs = (JSONArray) vmTemplate.get("packages");
		if (vmPkgs == null) {
			vmPkgs = new JSONArray();
			vmTemplate.put("packages", vmPkgs);
		}
		for (String pkg : packages) {
			// This check keeps package names unique, so an existing ["SSH"] stays ["SSH"].
			if (! vmPkgs.contains(pkg)) {
				vmPkgs.add(pkg);
			}
		}
	}
	
}
