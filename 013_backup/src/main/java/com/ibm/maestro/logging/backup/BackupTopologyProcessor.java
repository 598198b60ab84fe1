/*
 * Rewrites a deployment topology JSON in place: each entry of its "vm-templates" array gets the
 * "logbackup" package and, when every config parameter has a value, a LOGBACKUP role. The config
 * is checked once, one role object is built, and that same object is appended to every template.
 * The "roles" and "packages" arrays are created on a template when absent.
 */
package com.ibm.maestro.logging.backup;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.TopologyProcessor;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupTopologyProcessor extends TopologyProcessor {

	private static final Logger logger = Logger.getLogger(BackupTopologyProcessor.class
			.getCanonicalName());
	private static final String CLASS_NAME = "BackupTopologyProcessor";


	@Override
	public JSONObject processTopology(JSONObject topology) throws Exception {
		final String METHOD_NAME = "processTopology";
		// A topology without "vm-templates" is returned unchanged.
		JSONArray vmtemplates = (JSONArray) topology.get("vm-templates");
		if ( vmtemplates == null ) {
			return topology;
		}
		
		boolean configEnabled = isConfigEnabled();
		// One shared instance, so a later edit to it shows in every template.
		JSONObject role = new JSONObject();
		if ( configEnabled ) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Adding Logbackup to all VM-templates");
			role.put("name", "LOGBACKUP");
			role.put("type", "LOGBACKUP");
			role.put("plugin", this.getPluginScope());
			role.put("global", true);
			role.put("dashboard.visible", true);
		}
		

		for (Object entry : vmtemplates) {
			JSONObject template = (JSONObject) entry;
			if ( configEnabled ) {
				addRole(template, role);
			}
			// Runs whether or not the config is enabled.
			addPackages(template, "logbackup");
		}

		return topology;
	}
	
	private boolean isConfigEnabled() throws HttpException {
		final String METHOD_NAME = "isConfigEnabled";
		JSONObject config = getConfigParms();
		logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Config parms " + config);
		// Require all config parms to be present except AIX specifics
		if ( config != null ) {
			Set<String> keys = config.keySet();
			for ( String parm : keys ) {
				// Any key with a null value disables the role, except BACKUP_AIX_RSYNC; an empty
				// config object passes.
				if ( config.get(parm) == null && !parm.equals("BACKUP_AIX_RSYNC")) {
					return false;
				}
			}
			return true;
		}
		// No config object at all means no role.
		return false;
	}

	private void addRole (JSONObject template, JSONObject role) {
		JSONArray roles = (JSONArray) template .get("roles");
		if ( roles == null ) {
			roles = new JSONArray();
			template.put("roles", roles);
		}
		roles.add(role);
	}

	private void addPackages(JSONObject template, String... pkgnames) {
		JSONArray packages = (JSONArray) template.get("packages");
		if ( packages == null ) {
			packages = new JSONArray();
			template.put("packages", packages);
		}
		for (String pn : pkgnames) {
			// Names already present are skipped, so processing twice adds no duplicates.
			if ( !packages.contains(pn) ) {
				packages.add(pn);
			}
		}
	}
}
