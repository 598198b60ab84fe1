/*
 * Stand-in for the topology transform engine's processor plug-in type: the engine gives each
 * processor the scope of its plug-in and the plug-in's configuration parameters, then hands it
 * the topology to change and takes back the result (see Transformer).
 */
package com.ibm.maestro.model.transform;

import com.ibm.json.java.JSONObject;

public abstract class TopologyProcessor {

	private String pluginScope;

	private JSONObject configParms;

	public abstract JSONObject processTopology(JSONObject topology) throws Exception;

	/** The scope of the plug-in this processor belongs to, as the engine gave it. */
	public String getPluginScope() {
		return pluginScope;
	}

	/** The plug-in's configuration parameters, as the engine gave them; null when it has none. */
	public JSONObject getConfigParms() {
		return configParms;
	}

	void setPlugin(String scope, JSONObject parms) {
		pluginScope = scope;
		configParms = parms;
	}
}
