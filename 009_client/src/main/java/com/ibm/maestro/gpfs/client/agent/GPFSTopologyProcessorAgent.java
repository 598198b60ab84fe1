/*
 * Adds a global GPFSAgent role and the GPFSClientCommon and GPFSAgent packages to every template
 * of a topology. Nothing is added for the GPFS shared service application, for a topology without
 * vm-templates, or when no template package marks it as a virtual system. A VIRTUALSYSTEM topology
 * always gets the additions. A vSys.IMAGE topology gets them only if hasGPFSClientScript finds a
 * Script role whose component-id is one of the GPFS script names. The topology is changed in place
 * and returned.
 */
package com.ibm.maestro.gpfs.client.agent;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.TopologyProcessor;

/**
 * Inject GPFSAgent and GPFSClientCommon into all topology templates
 */
public class GPFSTopologyProcessorAgent extends TopologyProcessor {


    /**
     * These five strings are compared against a Script role's component-id. Each pair differs only
     * in wording, so both spellings are accepted.
     */
    private static final String GPFS_CREATE_FILE_SET_NAME1 = "Allocate directories on the GPFS shared file server";
    private static final String GPFS_CREATE_FILE_SET_NAME  = "GPFS allocate directories on shared file server";
    private static final String OPERATIONS_NAME   = "GPFS Client Operations";
    
    private static final String OFF_RACK_NAME1    = "GPFS Client Install for off-rack GPFS Server";
    private static final String OFF_RACK_NAME     = "GPFS Client Install for off rack GPFS Server";
    
    private static final String VAPP = "vapp";
    private static final String V_NEXT = "vSys.IMAGE";
    private static final String V_SYS_CLASSIC = "VIRTUALSYSTEM";
	
	@SuppressWarnings("unchecked")
	public JSONObject processTopology(JSONObject topology) throws Exception {
		
		// Avoid injecting if Shared Service for GPFS App
		JSONObject meta = (JSONObject) topology.get("meta-data");
		
		if(meta != null && meta.get("app_name") != null) {
			String appName = (String)meta.get("app_name");		
			if("IBM Shared Service for GPFS".equals(appName)) {
				System.out.print("Shared Service ... Exiting GPFSTopologyProcessor");
				System.out.println("exit <- GPFSTopologyProcessor.java processTopology");
				return topology;
			}
		}
		
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		if(templates == null) return topology;
				
		// VAPP sets this to false and V_NEXT defers to hasGPFSClientScript. VIRTUALSYSTEM leaves
		// it true.
		boolean injectGPFSAgent = true;
        String appType = getApplicationType(topology);
		if(appType.equals(VAPP)){
			injectGPFSAgent = false;
		}		
		
		if(appType.equals(V_NEXT)){
			injectGPFSAgent = hasGPFSClientScript(topology);
		}		
		
		// Create GPFSAgent Role
		if(injectGPFSAgent){
			// A single role object is built once, and that same instance is appended to every
			// template's roles array. A later change to it on one template therefore shows on all
			// of them.
			JSONObject gpfsAgentRole = new JSONObject();
			gpfsAgentRole.put("name", "GPFSAgent");
			gpfsAgentRole.put("type", "GPFSAgent");
			gpfsAgentRole.put("plugin", getPluginScope());
			gpfsAgentRole.put("global", true);
			gpfsAgentRole.put("dashboard.visible", false);
	
			// Create requires field - the role is enabled for the
			// virtualsystem and virtualapplication pattern types
			JSONObject enable = new JSONObject();
			enable.put("enabled", true);
	
			JSONObject requires = new JSONObject();
			// Both keys refer to the same enable object.
			requires.put("virtualsystem", enable);
			requires.put("virtualapplication", enable);
	
			gpfsAgentRole.put("requires", requires);
	
			for(Object templateObj : templates) {
				// Entries of vm-templates that are not JSON objects are skipped here.
				if(!(templateObj instanceof JSONObject)) continue;
				JSONObject template = (JSONObject)templateObj;
				
				addRoles(template, new JSONObject[] { gpfsAgentRole });
				// addPackages skips names already present, so processing a topology twice does not
				// duplicate packages. Roles, by contrast, are appended with no such check.
				addPackages(template, new String[] { "GPFSClientCommon" });
				addPackages(template, new String[] { "GPFSAgent" });
				
			}
		}
		
		return topology;
	}
	
	@SuppressWarnings("unchecked")
	protected void addRoles(JSONObject template, JSONObject[] roles) throws HttpException {
		// A missing roles array is created and stored on the template before roles are appended in
		// the order given.
		JSONArray rolesArray = (JSONArray) template.get("roles");
		if(rolesArray == null) {
			rolesArray = new JSONArray();
			template.put("roles", rolesArray);
		}
		
		for(JSONObject role : roles) {
			rolesArray.add(role);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void addPackages(JSONObject template, String[] packages) {
		JSONArray packagesArray = (JSONArray) template.get("packages");
		if(packagesArray == null) {
			packagesArray = new JSONArray();
			template.put("packages", packagesArray);
		}
		
		for(String packag : packages) {
			// contains compares by equals, so an identical package name is added only once per
			// template.
			if(!packagesArray.contains(packag)) packagesArray.add(packag); // disallow duplicates
		}
	}
	
	/**
	 * Returns the first marker found, in template order and then package order. It returns "vapp"
	 * when no template has either marker, including when no template has packages at all.
	 */
	protected String getApplicationType(JSONObject topology){
		JSONArray templates = (JSONArray) topology.get("vm-templates");
        for (JSONObject template : (Iterable<JSONObject>)templates) {
            JSONArray packagesArray = (JSONArray) template.get("packages");
            if (packagesArray == null) continue;

            for (int idx=0; idx<packagesArray.size(); idx++) {
                    String pack = packagesArray.get(idx).toString();
                    if (pack.equals(V_NEXT)) {
                    		return pack;
                    }	
                    
                    else if (pack.equals(V_SYS_CLASSIC)) {
                    		return pack;
                    }	
            }
        }
		return VAPP;
	}
	
	protected boolean hasGPFSClientScript(JSONObject topology) {
		boolean installGPFSAgent = false; 
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		
        for (JSONObject template : (Iterable<JSONObject>)templates) {
            JSONArray rolesArray = (JSONArray) template.get("roles");
            if (rolesArray == null) continue;

            for (int idx=0; idx<rolesArray.size(); idx++) {
            		Object roleObj = rolesArray.get(idx);
        			if(!(roleObj instanceof JSONObject)) continue;
        			JSONObject role = (JSONObject)roleObj;
            		
            		// A role must be of type Script and have both name and component-id. Only
            		// component-id is compared against the script names; name need only be
            		// present.
            		if(role.get("type") != null && role.get("type").toString().equals("Script") 
            				 && role.get("name") != null && role.get("component-id") != null ) {
            			String name = role.get("component-id").toString();
                        if (name.equals(OPERATIONS_NAME) || name.equals(OFF_RACK_NAME) || 
                        	name.equals(GPFS_CREATE_FILE_SET_NAME) || name.equals(GPFS_CREATE_FILE_SET_NAME1) || 
                        	name.equals(OFF_RACK_NAME1)) {
                        		// The search stops at the first matching role. False is returned
                        		// when no role in any template matches.
                        		installGPFSAgent = true;
                        		return installGPFSAgent;
                        }	
            	}	
            }
        }	
		return installGPFSAgent;
	}	
}
