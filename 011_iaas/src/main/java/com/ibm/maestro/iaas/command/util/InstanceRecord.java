/*
 * Builds a JSON summary of a deployment that counts, for each role plugin, how many roles of each
 * type its instances use. getInstanceRecord takes the deployment id from the deployment service
 * URL, then matches each instance key's template prefix against the topology's vm-templates. Every
 * role of a matching template that names a plugin goes to addItem, which keeps nested counters in
 * the shared instances object.
 */
package com.ibm.maestro.iaas.command.util;

import java.util.Iterator;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class InstanceRecord {
	static final long serialVersionUID = 271954411867875493L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public InstanceRecord() {
		
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject getInstanceRecord(JSONObject depModel, JSONObject topoModel) throws HttpException {
		
		JSONObject ir = new JSONObject();

		String depUrl = (String)((JSONObject)depModel.get("services")).get("deployment");
		// Keeps the last path segment: for a URL ending in "/d-123" this gives "d-123", and a URL
		// with no slash is kept whole because lastIndexOf returns -1.
		String depId = depUrl.substring(depUrl.lastIndexOf("/") + 1);
		ir.put("deployment-id", depId);
		
		JSONObject instances = new JSONObject();
		ir.put("instances", instances);
		JSONObject didInstances = (JSONObject) depModel.get("instances");
		Iterator diis = didInstances.keySet().iterator();
		
		while(diis.hasNext()) {

			String diid = (String) diis.next();
			// Instance keys are split at their first dot, so "web.0" looks up template "web"; a
			// key with no dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
			int index = diid.indexOf(".");
			String templateName = diid.substring(0, index);
			
			JSONArray vmTemplates  = (JSONArray) topoModel.get("vm-templates");
			Iterator itor = vmTemplates.iterator();
			// Every template whose name matches adds its roles once per instance key, so two
			// instances of one template count each role twice.
			while(itor.hasNext()) {
				JSONObject vmt = (JSONObject) itor.next();
				if (vmt.get("name").toString().equals(templateName)) {
					JSONArray roles = (JSONArray) vmt.get("roles");
					Iterator it = roles.iterator();
					while (it.hasNext()) {
						JSONObject role = (JSONObject)it.next();
						String type = (String) role.get("type");
						String postProvisioner = (String) role.get("plugin");
						// Roles without a plugin entry are left out of the counts.
						if (postProvisioner != null)
							addItem(instances, postProvisioner, type);
					}
				}
			}
		}
		
		return ir;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static void addItem(JSONObject instances, String postProvisioner, String type) {
		
		// The per-plugin map is created on first use. The first role of a type stores 1, and later
		// ones read the Integer back and store it plus one, so two "A" roles under plugin "p" give
		// {"p":{"A":2}}.
		if (!instances.containsKey(postProvisioner)) {
			JSONObject postObj = new JSONObject();
			instances.put(postProvisioner, postObj);
		}
		JSONObject postObj = (JSONObject) instances.get(postProvisioner);
		if (!postObj.containsKey(type))	{
			postObj.put(type, 1);
		}
		else {
			int count = (Integer)postObj.get(type);
			postObj.put(type, count + 1);
		}	
		
	}
}
