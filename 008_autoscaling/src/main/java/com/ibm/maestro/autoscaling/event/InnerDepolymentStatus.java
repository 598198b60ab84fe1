/*
 * Keeps the latest roster-derived JSON status of each role, and separately of each node, keyed by
 * name, and answers whether a group of roles all share one status. The package-private setters
 * rebuild a map from scratch. The public queries read the role map and treat any name missing from
 * it as TERMINATED.
 */
package com.ibm.maestro.autoscaling.event;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InnerDepolymentStatus {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
		+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
		+ "US Government Users Restricted Rights - Use, duplication or disclosure "
		+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public InnerDepolymentStatus() {
	}

	/**
	 * Maps role name to its roster JSON; setAllRolesStatus replaces it wholesale, so it reflects
	 * only the most recent roster.
	 */
	private Map<String, JSONObject> allRolesStatus = new HashMap<String, JSONObject>();
	private Map<String, JSONObject> allNodesStatus = new HashMap<String, JSONObject>();
	public static final String TERMINATED = "TERMINATED"; //$NON-NLS-1$
	public static final String RUNNING = "RUNNING";
	
	static final long serialVersionUID = -4520118098896510620L; 

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	void setAllRolesStatus(List<RosterEntry> allroles) {
		//Step 1: clear up all map
		allRolesStatus.clear();
		
		//Step 2: re-build all roles map, skipping the master role
		for (RosterEntry role : allroles) {
			// The role named exactly "master" is never stored, so queries for it fall through to
			// the TERMINATED default.
			if ("master".equals(role.getName()))
				continue;
			allRolesStatus.put(role.getName(), role.asJSONObject());
			// Any role whose name ends in "ELB" is reported RUNNING, whatever status its roster
			// entry carried.
			if (role.getName().endsWith("ELB")) {
				allRolesStatus.get(role.getName()).put("status", RUNNING);
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	void setAllNodesStatus(List<RosterEntry> allnodes) {
		allNodesStatus.clear();
		for (RosterEntry nodes : allnodes) {
			allNodesStatus.put(nodes.getName(), nodes.asJSONObject());
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getRoleStatusasJSONObject(String rolename) {
		JSONObject status = allRolesStatus.get(rolename);
		// A fresh object is returned for unknown names and is not stored; for example, a role
		// dropped from the latest roster reads as TERMINATED.
		if (status == null) {
			status = new JSONObject();
			status.put("status", TERMINATED);
		}
		return status;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getRoleStatus(String rolename) {
		return (String) getRoleStatusasJSONObject(rolename).get("status");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isGroupRolesAllinStatus(List<String> rolesname, String status) {
		for (String rolename : rolesname) {
			// The comparison ignores case, so "running" matches RUNNING. For example, with roles
			// ["web","db"], web RUNNING and db absent, db reads TERMINATED and the method returns
			// false for RUNNING.
			if (!getRoleStatus(rolename).equalsIgnoreCase(status))
				return false;
		}
		// An empty role list skips the loop and yields true.
		return true;
	}

}
