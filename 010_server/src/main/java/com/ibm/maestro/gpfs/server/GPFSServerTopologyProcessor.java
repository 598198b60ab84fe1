/*
 * Adjusts a deployment topology held as JSON, then checks the manager role's parameters.
 * processTopology first skips topologies whose meta-data names the shared service, then counts
 * server, main-server and tiebreak roles. That count drives both addCollocationConstraints, which
 * defines the named constraint templates, and addCollocateConstraintsToVms, which references them
 * from each matching VM template and from a topology-level list. The definitions and references
 * must use the same names, held in the two constant fields. Validation runs after these additions,
 * so a rejected topology has already been modified.
 */
package com.ibm.maestro.gpfs.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.gpfs.server.i18n.GPFSServerMessages;
import com.ibm.maestro.model.transform.TopologyProcessor;

import java.util.ArrayList;
import java.util.List;

public class GPFSServerTopologyProcessor extends TopologyProcessor {

	/**
	 * The constraint names link the definitions in constraint-templates to every constraint-ref
	 * written later, so changing one without the other breaks the link.
	 */
	private final String			ANTI_COLLOCATION_CN_CONSTR	= "compute_node_hard_anti_collocation";
	private final String 			COLLOCATION_CG_CONSTR		= "cloud_group_hard_collocation";
	
	private CommonService _commonService;
	
    /**
     * Setter and unsetter for the injected service; unset clears the field whatever argument it
     * receives.
     */
    protected void setCommonService(CommonService commonService)
    {
        _commonService = commonService;
    }

    protected void unsetCommonService(CommonService commonService)
    {
        _commonService = null;
    }
    
	public JSONObject processTopology(JSONObject topology) throws Exception {

		// This is the OS of the host running the JVM, not of the deployed VMs.
		String osName = System.getProperty("os.name");
		
		JSONObject meta = (JSONObject) topology.get("meta-data");
    	// Only an app_name equal to the shared-service name returns early, leaving the topology
    	// unchanged.
    	if (meta != null && meta.get("app_name") != null){
    		String appName = (String)meta.get("app_name");
    		if ("IBM Shared Service for GPFS".equals(appName)){
    			System.out.print("Shared Service ... Exiting GPFSServerTopologyProcessor");
    			return topology;
    		}
    		
    	}
    	
		/**
		 * Add anti collocation on compute node and collocation on cloud group into topology 
		 */
		int numberOfGPFSNodes = getGPFSServerNodes(topology);
		// The count is taken once, before either method edits the topology, so both see the same
		// value; with one node no anti-collocation is added.
		this.addCollocationConstraints(topology, numberOfGPFSNodes);
		this.addCollocateConstraintsToVms(topology, numberOfGPFSNodes);
		
		
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		// Assumes vm-templates and each roles array are present, since iterating a missing one
		// throws here.
		for (JSONObject template : (List<JSONObject>)templates) {
			JSONArray rolesArray = (JSONArray)template.get("roles");
			
			for (JSONObject role: (List<JSONObject>)rolesArray) {
				String roleType = (String)role.get("type");
				JSONObject parmsObject = (JSONObject)role.get("parms");
				if (roleType.equals("GPFS_Manager")) {
					// On a non-Linux host, any config_type whose text contains ADVANCED is
					// rejected with HTTP status 500.
					if (!osName.equalsIgnoreCase("Linux")){
		    			if (parmsObject !=null) {
		    				if (parmsObject.get("config_type") != null){
		    					String configType = parmsObject.get("config_type").toString();
		    					if (configType.contains("ADVANCED")){
		    						throw new HttpException(500, GPFSServerMessages.getExMessage(GPFSServerMessages.CONFIG_TYPE_NOT_VALID, osName));
		    					}
		    				}
		    			}

		    		}
					// A passive manager excludes both a secondary manager and a tiebreaker, and a
					// tiebreaker requires a secondary manager. For example, Passive plus
					// Tiebreaker fails at the inner check, and Tiebreaker alone fails at the check
					// below.
					if (parmsObject!=null) {
	    				if (parmsObject.get("Passive_Manager_IP") != null) {
	    					if (parmsObject.get("Sec_Manager_IP") != null){
	    						throw new HttpException(500, GPFSServerMessages.getExMessage(GPFSServerMessages.PASSIVE_MIRROR_SELECT_ERR, 
	    								parmsObject.get("Passive_Manager_IP").toString(), parmsObject.get("Sec_Manager_IP").toString()));
	    					} else {
	    						if (parmsObject.get("Tiebreaker_IP") != null){
	    							throw new HttpException(500, GPFSServerMessages.getExMessage(GPFSServerMessages.PASSIVE_TIE_SELECT_ERR, 
		    								parmsObject.get("Passive_Manager_IP").toString(), parmsObject.get("Tiebreaker_IP").toString()));
	    						}
	    					}
	    				}
	    				if (parmsObject.get("Tiebreaker_IP") !=null) {
		    				if (parmsObject.get("Sec_Manager_IP") == null) {
		    					throw new HttpException(500, GPFSServerMessages.getExMessage(GPFSServerMessages.TIE_NO_MIRROR_ERR, 
		    							parmsObject.get("Tiebreaker_IP").toString()));
		    				}
		    			}
	    			}
				}
			}
		}
		
		return topology;
	}

	/**
	 * Counts matching roles, not templates, so a template carrying two such roles counts twice;
	 * the callers only compare the result against 1.
	 */
	private int getGPFSServerNodes(JSONObject topology) {
		
		List<String> nodes = new ArrayList<String>();
		int nbOfNodes = 0;
		
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		for (JSONObject template : (List<JSONObject>)templates) {
			JSONArray rolesArray = (JSONArray)template.get("roles");
			
			for (JSONObject role: (List<JSONObject>)rolesArray) {
				String roleType = (String)role.get("type");
				if (roleType.equals("GPFSServerMain") || roleType.equals("GPFSServer") || roleType.equals("GPFSTiebreak")){
					nbOfNodes++;
				}
			}
		}
		
		
		return nbOfNodes;
	}

	/**
	 * Creates constraint-templates when absent and appends to it otherwise, so existing entries
	 * are kept. Example: a count of 3 adds a hard compute-node anti-collocation plus a hard
	 * cloud-group collocation, while a count of 1 or 0 adds only the cloud-group one.
	 */
	private void addCollocationConstraints(JSONObject topology, int numberOfGPFSNodes) throws HttpException {
		JSONArray addOnsArray =  null;
		Object addOnsObj = topology.get("constraint-templates");
		if (addOnsObj == null){
			addOnsArray = new JSONArray();
			topology.put("constraint-templates", addOnsArray);
		} else {
			addOnsArray = (JSONArray)addOnsObj;
		}
		
		JSONObject colAddOn = null;
		JSONObject colParms = null;

		/**
		 * Prepare anti collocation add on only if there are more than 1 nodes
		 */
		if (numberOfGPFSNodes > 1) {
			colAddOn = new JSONObject();
			colAddOn.put("name", this.ANTI_COLLOCATION_CN_CONSTR);
			colAddOn.put("type", "collocation");
			colParms = new JSONObject();
			colParms.put("is_collocated", false);
			colParms.put("is_hard", true);
			colParms.put("level", "compute_node");
			colAddOn.put("parms", colParms);
			addOnsArray.add(colAddOn);
		}
		
		/**
		 * prepare Collocation between nodes on cloud Group
		 */
		colAddOn = new JSONObject();
		colAddOn.put("name", this.COLLOCATION_CG_CONSTR);
		colAddOn.put("type", "collocation");
		colParms = new JSONObject();
		colParms.put("is_collocated", true);
		colParms.put("is_hard", true);
		colParms.put("level", "cloud_group");
		colAddOn.put("parms", colParms);
		addOnsArray.add(colAddOn);
		
		
	}

	/**
	 * For each server-type role, appends refs to its own template's constraints list and records
	 * the template name once. It then builds topology-level constraints listing those templates.
	 */
	private void addCollocateConstraintsToVms(JSONObject topology, int numberOfGPFSNodes) {
		List<String> nodes = new ArrayList<String>();
		boolean isTieConfig = false;
		
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		for (JSONObject template : (List<JSONObject>)templates) {
			JSONArray rolesArray = (JSONArray)template.get("roles");
			
			for (JSONObject role: (List<JSONObject>)rolesArray) {
				String roleType = (String)role.get("type");
				// A manager-tie role in any template switches which manager template joins the
				// cloud-group collocation.
				if (roleType.equals("GPFS_ManagerTie") ) {
					isTieConfig = true;
				}
				if (roleType.equals("GPFSServerMain") || roleType.equals("GPFSServer") || roleType.equals("GPFSTiebreak")){
					
					if (template.get("name") != null) {
						String nodeName = template.get("name").toString();
						if (!nodes.contains(nodeName)) {
							nodes.add(nodeName);
						}
					}
					
					JSONArray addOns = null;
					Object addOnsObj = template.get("constraints");
					if (addOnsObj == null){
						addOns = new JSONArray();
						template.put("constraints", addOns);
					} else {
						addOns = (JSONArray)addOnsObj;
					}
					
					JSONObject collAddOn = null;
					
					if (numberOfGPFSNodes > 1) {
						collAddOn = new JSONObject();
						collAddOn.put("constraint-ref", this.ANTI_COLLOCATION_CN_CONSTR);
						addOns.add(collAddOn);
					}
					
					collAddOn = new JSONObject();
					collAddOn.put("constraint-ref", this.COLLOCATION_CG_CONSTR);
					addOns.add(collAddOn);
					
				}
			}
		}
		
		// Skipped when no named server template was found, so no topology-level constraints list
		// is created.
		if (nodes.size() > 0) {
			JSONArray addOnsArray = null;
			Object addOnsObj = topology.get("constraints");
			if (addOnsObj == null){
				addOnsArray = new JSONArray();
				topology.put("constraints", addOnsArray);
			} else {
				addOnsArray = (JSONArray)addOnsObj;
			}
			
			JSONArray vmrefsCN = new JSONArray();
			JSONArray vmrefsCG = new JSONArray();
			// The same ref objects go into both arrays, but the arrays are separate, so the
			// manager ref added later reaches only the cloud-group list.
			for (int idx=0; idx < nodes.size(); idx++){
				JSONObject vmref = new JSONObject();
				vmref.put("vm-template-ref", nodes.get(idx));
				vmrefsCN.add(vmref);
				vmrefsCG.add(vmref);
			}
			
			JSONObject colAddOn = null;
			
			if (numberOfGPFSNodes > 1) {
				colAddOn = new JSONObject();
				colAddOn.put("constraint-ref", this.ANTI_COLLOCATION_CN_CONSTR);
				colAddOn.put("vm-template-refs", vmrefsCN);
				addOnsArray.add(colAddOn);
			}
			
			colAddOn = new JSONObject();
			colAddOn.put("constraint-ref",  this.COLLOCATION_CG_CONSTR);
			// The manager template, named by literal, joins only the cloud-group collocation, so
			// it shares the cloud group with the servers without being kept off their compute
			// nodes.
			if (isTieConfig) {
				JSONObject vmref = new JSONObject();
				vmref.put("vm-template-ref", "GPFS-ManagerTie");
				vmrefsCG.add(vmref);
			} else {
				JSONObject vmref = new JSONObject();
				vmref.put("vm-template-ref", "GPFS-Manager");
				vmrefsCG.add(vmref);
			}
			colAddOn.put("vm-template-refs", vmrefsCG);
			addOnsArray.add(colAddOn);
		}
	}
	
}
