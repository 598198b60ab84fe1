/*
 * Sets a minimum memory requirement on GPFSClient roles, but only for topologies classified as
 * virtual applications. Processing stops early for the GPFS shared service application and for
 * topologies without vm-templates. Otherwise getApplicationType scans the template packages for
 * either virtual system marker and falls back to "vapp" when neither is found. In that case every
 * role of type GPFSClient gets requires.memory set to 4096. The topology is changed in place and
 * the same object is returned.
 */
package com.ibm.maestro.gpfs.client;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.TopologyProcessor;

/**
 * Sets the minimum memory requirement on GPFSClient roles of virtual application topologies
 */
public class GPFSTopologyProcessor extends TopologyProcessor {

	private static final String VAPP = "vapp";
	private static final String V_NEXT = "vSys.IMAGE";
	private static final String V_SYS_CLASSIC = "VIRTUALSYSTEM";
	/**
	 * Any memory value already present in a matching role's requires object is overwritten with
	 * this one.
	 */
	private static final int MIN_MEM_REQ = 4096;
	
	
	public JSONObject processTopology(JSONObject topology) throws Exception {
		// Avoid injecting if Shared Service for GPFS App
		boolean injectRequires = false;
				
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
				
		String appType = getApplicationType(templates);
		// Only the fallback result enables injection, so one template carrying vSys.IMAGE or
		// VIRTUALSYSTEM anywhere leaves every role untouched.
		if(appType.equals(VAPP)){
			injectRequires = true;
		}		
		if (injectRequires){
			for (JSONObject template : (Iterable<JSONObject>)templates) {
				JSONArray rolesArray = (JSONArray) template.get("roles");
				for (JSONObject role : (Iterable<JSONObject>)rolesArray) {
					if(role.get("type")!=null && role.get("type").toString().equals("GPFSClient")){
						JSONObject reqObject = (JSONObject) role.get("requires");
						// An existing requires object keeps its other keys and only memory is
						// replaced; the put on the next line is what attaches a newly created
						// object to the role.
						if (reqObject == null) {
							 reqObject = new JSONObject(); 
						}
						reqObject.put("memory", MIN_MEM_REQ);
						role.put("requires", reqObject);
						
					}
				}
			}
		}
				
		return topology;
	}


	/**
	 * Returns the first marker found, scanning templates and then packages in order. For example,
	 * templates whose packages are ["A"] and then ["VIRTUALSYSTEM"] give "VIRTUALSYSTEM".
	 * Templates without packages are skipped.
	 */
	protected String getApplicationType(JSONArray templates) {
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
}
