package com.ibm.maestro.util;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.StorehouseManager;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.connection.Connection;

/**
 * Reads the parts of a deployment's topology document (vm-templates, their roles, meta-data) and
 * its parameter document that the deployment views need.
 */
@SuppressWarnings("unchecked")
public class TopologyUtils {

	private static List<Map<String, Object>> templates(Map<String, Object> topology) {
		List<Map<String, Object>> templates = topology == null ? null : (List<Map<String, Object>>) topology.get("vm-templates");
		return templates != null ? templates : new ArrayList<Map<String, Object>>();
	}

	private static List<Map<String, Object>> roles(Map<String, Object> template) {
		List<Map<String, Object>> roles = (List<Map<String, Object>>) template.get("roles");
		return roles != null ? roles : new ArrayList<Map<String, Object>>();
	}

	/**
	 * One entry per role of every VM template: "name" is the template name and the role name
	 * joined by ".", and every other text field of the role ("type", "plugin", ...) is copied.
	 */
	public static List<Map<String, String>> getVMTemplateRoles(Map<String, Object> topology) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, Object> template : templates(topology)) {
			for (Map<String, Object> role : roles(template)) {
				Map<String, String> entry = new HashMap<String, String>();
				for (Map.Entry<String, Object> field : role.entrySet()) {
					if (field.getValue() instanceof String) {
						entry.put(field.getKey(), (String) field.getValue());
					}
				}
				entry.put("name", template.get("name") + "." + role.get("name"));
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * The plugins of the deployment: the keys of meta-data.plugins, else the "plugin" of each role.
	 */
	public static Set<String> getPlugins(Map<String, Object> topology) {
		Set<String> plugins = new LinkedHashSet<String>();
		Map<String, Object> metadata = topology == null ? null : (Map<String, Object>) topology.get("meta-data");
		Map<String, Object> declared = metadata == null ? null : (Map<String, Object>) metadata.get("plugins");
		if (declared != null) {
			plugins.addAll(declared.keySet());
		} else {
			for (Map<String, Object> template : templates(topology)) {
				for (Map<String, Object> role : roles(template)) {
					if (role.get("plugin") != null) {
						plugins.add((String) role.get("plugin"));
					}
				}
			}
		}
		return plugins;
	}

	/**
	 * The parameter document stored beside the topology of the deployment at that URL; empty when
	 * there is none.
	 */
	public static Map<String, Object> getParameterDoc(String deploymentURL) {
		ServiceConnection connection = new ServiceConnection();
		Map<String, Object> deployment;
		try {
			int status = connection.requestService(deploymentURL, Connection.Operation.GET);
			if (status != 200) {
				throw new MaestroDefaultException(status, connection.getResultString());
			}
			deployment = connection.getDecodeResult();
		} finally {
			connection.close();
		}
		String topologyURL = (String) deployment.get("topology");
		if (topologyURL == null) {
			return new HashMap<String, Object>();
		}
		try {
			return (Map<String, Object>) StorehouseManager.getDecodeResult(topologyURL.replaceAll("topology.json", "parameter.json"));
		} catch (MaestroResourceNotFoundException e) {
			return new HashMap<String, Object>();
		}
	}

	/**
	 * The pattern type of the topology as "patterntype" and "patterntype_version", from
	 * meta-data.patterntype ({"name", "version"} or a plain name) or the topology's own field.
	 */
	public static Map<String, String> getPatternType(Map<String, Object> topology) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, Object> metadata = topology == null ? null : (Map<String, Object>) topology.get("meta-data");
		Object pt = metadata != null && metadata.get("patterntype") != null ? metadata.get("patterntype")
				: topology == null ? null : topology.get("patterntype");
		if (pt instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) pt;
			if (map.get("name") != null) result.put("patterntype", String.valueOf(map.get("name")));
			if (map.get("version") != null) result.put("patterntype_version", String.valueOf(map.get("version")));
		} else if (pt != null) {
			result.put("patterntype", String.valueOf(pt));
		}
		return result;
	}

	/**
	 * VM template name to role name to that role's "external-uri" list; null when no role has one.
	 */
	public static Map<String, Map<String, List<Map<String, String>>>> getMapOfExternalURI(Map<String, Object> topology) {
		Map<String, Map<String, List<Map<String, String>>>> result = null;
		for (Map<String, Object> template : templates(topology)) {
			for (Map<String, Object> role : roles(template)) {
				List<Map<String, String>> uris = (List<Map<String, String>>) role.get("external-uri");
				if (uris != null) {
					if (result == null) {
						result = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();
					}
					String name = (String) template.get("name");
					if (!result.containsKey(name)) {
						result.put(name, new LinkedHashMap<String, List<Map<String, String>>>());
					}
					result.get(name).put((String) role.get("name"), uris);
				}
			}
		}
		return result;
	}

	/**
	 * The external URIs of a role on a node; the node name is its template name and an instance
	 * number joined by ".".
	 */
	public static List<Map<String, String>> getExternalURI(Map<String, Map<String, List<Map<String, String>>>> externalURIs, String nodeName, String roleType) {
		if (externalURIs == null || nodeName == null) {
			return null;
		}
		int dot = nodeName.lastIndexOf('.');
		Map<String, List<Map<String, String>>> roles = externalURIs.get(dot < 0 ? nodeName : nodeName.substring(0, dot));
		return roles == null ? null : roles.get(roleType);
	}

	/**
	 * Fills a URI template: "{SERVER}" becomes the server address and "{name}" the value of that
	 * parameter (its "value" field when the parameter is a map).
	 */
	public static String instantiateExternalURI(String template, String server, Map<String, Object> parameters) {
		if (template == null) {
			return null;
		}
		String result = template.replace("{SERVER}", IPUtil.encodeIPInURL(server));
		if (parameters != null) {
			for (Map.Entry<String, Object> p : parameters.entrySet()) {
				Object value = p.getValue() instanceof Map ? ((Map<String, Object>) p.getValue()).get("value") : p.getValue();
				if (value != null) {
					result = result.replace("{" + p.getKey() + "}", String.valueOf(value));
				}
			}
		}
		return result;
	}
}
