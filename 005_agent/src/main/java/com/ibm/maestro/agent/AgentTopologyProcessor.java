package com.ibm.maestro.agent;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.TopologyProcessor;

public class AgentTopologyProcessor extends TopologyProcessor{

	/**
	 * Adds the AGENT role, carrying the plugin scope from getPluginScope(), and the AGENT package to every VM template.
	 */
	@Override
	public JSONObject processTopology(JSONObject topology) throws Exception {
		JSONArray templates = (JSONArray)topology.get("vm-templates");
		if(templates == null) { //the topology might have no vm-templates
			return topology;
		}
		//create a role for agent 
		JSONObject agentRole = new JSONObject();
		agentRole.put("name", "AGENT");
		agentRole.put("type", "AGENT");
		agentRole.put("plugin", getPluginScope());
		agentRole.put("global", true);
		agentRole.put("dashboard.visible", false);
		// Every template gets the same agentRole object, so a later change to it shows up in all
		// templates.
		for(Object item : templates){
			JSONObject template = (JSONObject)item;
			addRole(template, agentRole);
			addPackages(template, "AGENT");
		}
		return topology;
	}
	private void addRole(JSONObject template, JSONObject role){
		JSONArray roles = (JSONArray)template.get("roles");
		if(roles == null){
			roles = new JSONArray();
			template.put("roles", roles);
		}
		roles.add(role);
	}
	private void addPackages(JSONObject template, String... packages) {
		JSONArray pkgs = (JSONArray)template.get("packages");
		if(pkgs == null){
			pkgs = new JSONArray();
			template.put("packages", pkgs);
		}
		for(String pkg : packages){
			// Packages are added only if absent, so running this twice still leaves one AGENT
			// entry. addRole makes no such check.
			if(!pkgs.contains(pkg)){
				pkgs.add(pkg);
			}
		}
		
	}

}
