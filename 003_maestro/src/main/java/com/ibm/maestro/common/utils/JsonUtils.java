/*
 * Converts recursively between plain Java maps and collections and the com.ibm.json JSONObject and
 * JSONArray types, and deep-copies JSON trees.
 */
package com.ibm.maestro.common.utils;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonUtils {

	/**
	 * A Map becomes a JSONObject and any other Collection a JSONArray, converting each value in
	 * turn. A JSONArtifact is returned as it is, without its contents being converted, and any
	 * other value, including null, passes through unchanged.
	 */
	public static Object toJsonType(Object o) {
		if (o instanceof JSONArtifact)
			return o;
		if (o instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) o;
			JSONObject jo = new JSONObject();
			for (Map.Entry<String,Object> e : m.entrySet()) {
				jo.put(e.getKey(), toJsonType(e.getValue()));
			}
			return jo;
		} else if (o instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> c = (Collection<Object>) o;
			JSONArray ja = new JSONArray();
			for (Object e : c) {
				ja.add(toJsonType(e));
			}
			return ja;
		} else {
			return o;
		}
	}
	
	/**
	 * Reverse of toJsonType: each JSONObject becomes a HashMap and each JSONArray an ArrayList, at
	 * any depth, while leaf values are returned unchanged.
	 */
	public static Object toJavaType(Object o) {
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			Map<String, Object> m = new HashMap<String, Object>(jo.size());
			for (Map.Entry<String,Object> e : (Set<Map.Entry<String,Object>>) jo.entrySet()) {
				m.put(e.getKey(), toJavaType(e.getValue()));
			}
			return m;
		}
		if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			List<Object> l = new ArrayList<Object>(ja.size());
			for (Object e : ja) {
				l.add(toJavaType(e));
			}
			return l;
		}
		return o;
	}
	
	/**
	 * Only JSONObject and JSONArray nodes are copied and leaves are shared, so {"a":[1,{"b":2}]}
	 * yields a new object, array and inner object holding the same Integer instances.
	 */
	public static Object deepCopyJsonType(Object o) {
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			JSONObject joCopy = new JSONObject();
			for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) jo.entrySet()) {
				joCopy.put(e.getKey(), deepCopyJsonType(e.getValue()));
			}
			return joCopy;
		} else if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			JSONArray jaCopy = new JSONArray();
			for (Object r : ja) {
				jaCopy.add(deepCopyJsonType(r));
			}
			return jaCopy;
		} else {
			return o;
		}
	}
	static final long serialVersionUID = 1647684620097038086L ;
	
}
