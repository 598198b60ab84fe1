/*
 * Stand-in for the topology transform engine's transformer plug-in type: the engine asks it for
 * the topology fragment of each application component of its type, and to join the fragments at
 * the two ends of each link of its type (see Transformer). The helpers are the ones the plug-ins
 * call.
 */
package com.ibm.maestro.model.transform;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;

public abstract class TopologyProvider {

	/** A role of a fragment and the VM template that holds it. */
	public static class MatchedRole {
		public final JSONObject template;
		public final JSONObject role;

		MatchedRole(JSONObject template, JSONObject role) {
			this.template = template;
			this.role = role;
		}
	}

	private String pluginScope;

	public JSONObject transformComponent(String service, String applicationUrl, JSONObject component, Transformer transformer) throws Exception {
		throw new UnsupportedOperationException(getClass().getName() + " does not transform components");
	}

	public void transformLink(JSONObject sourceFragment, JSONObject targetFragment, String applicationUrl, JSONObject link, Transformer transformer) throws Exception {
		throw new UnsupportedOperationException(getClass().getName() + " does not transform links");
	}

	/** The scope of the plug-in this transformer belongs to, as the engine gave it. */
	public String getPluginScope() {
		return pluginScope;
	}

	void setPluginScope(String scope) {
		pluginScope = scope;
	}

	/** The first role of the given type in the fragment's VM templates, or null. */
	protected MatchedRole getMatchedRole(JSONObject fragment, String roleType) {
		JSONArray templates = fragment == null ? null : (JSONArray) fragment.get("vm-templates");
		if (templates != null) {
			for (Object t : templates) {
				JSONArray roles = (JSONArray) ((JSONObject) t).get("roles");
				for (Object r : roles == null ? new JSONArray() : roles) {
					if (roleType.equals(((JSONObject) r).get("type"))) {
						return new MatchedRole((JSONObject) t, (JSONObject) r);
					}
				}
			}
		}
		return null;
	}

	/** The URL of an artifact the application names relative to its own URL. */
	protected String generateArtifactPath(String applicationUrl, String artifact) {
		if (artifact == null || artifact.contains("://")) {
			return artifact;
		}
		String base = applicationUrl.endsWith("/") ? applicationUrl : applicationUrl + "/";
		return base + (artifact.startsWith("/") ? artifact.substring(1) : artifact);
	}

	/** The attribute's value; a required one that is missing is an error. */
	protected Object getValue(JSONObject attributes, String key, boolean required) throws HttpException {
		Object value = attributes == null ? null : attributes.get(key);
		if (value == null && required) {
			throw new HttpException(500, "Required attribute " + key + " is missing");
		}
		return value;
	}

	/** Fails unless the attribute has a non-empty value. */
	protected void confirmValue(JSONObject attributes, String key) throws HttpException {
		if (getValue(attributes, key, true).toString().length() == 0) {
			throw new HttpException(500, "Attribute " + key + " is empty");
		}
	}
}
