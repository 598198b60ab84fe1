/*
 * Helpers for JSON trees built from Map and List nodes: encoding to text, reading or writing a
 * value along a chain of map keys, and deep copying. getByPath and setByPath walk maps only, and
 * stop or skip as soon as a step is not a Map. clone, cloneList and cloneMap call one another, so
 * every nested Map and List is rebuilt while leaf values are shared.
 */
package com.ibm.maestro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.json.Json;

public class JsonUtil {
	
	private static final String CLASS_NAME = JsonUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Any exception from Json.encode is logged at SEVERE and rethrown unchecked, and only its
	 * message is carried into the new RuntimeException.
	 */
	public static String encode(Object jsonObj) {
		try {
			return Json.encode(jsonObj);
		}
		catch (Exception e) {
			String errMsg = "Json encode exception: " + e.getMessage();
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "encode", errMsg);
			throw new RuntimeException(errMsg);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getByPath(Object jsonObj, String ... pathFragments) {
		Object obj = jsonObj;
		for (String key : pathFragments) {
			if (!(obj instanceof Map)) {
				return null;
			}
			else {
				obj = ((Map<String,Object>) obj).get(key);
			}
		}
		return (T) obj;
	}
	
	@SuppressWarnings("unchecked")
	public static void setByPath(Map<String, Object> jsonObj, Object value, String ... pathFragments) {
		Object json = jsonObj;
		int size = pathFragments.length, last = size - 1;
		for (int i = 0; i < last; i ++) {
			String key = pathFragments[i];
			if (json instanceof Map) {
				json = ((Map<String, Object>) json).get(key);
			}
		}
		String key = pathFragments[last];
		if (json instanceof Map) {
			((Map<String, Object>) json).put(key, value);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T clone(Object jsonObj) {
		if (jsonObj instanceof List) {
			return (T)cloneList((List<Object>)jsonObj);
		}
		else if (jsonObj instanceof Map) {
			return (T)cloneMap((Map<String,Object>)jsonObj);
		}
		else {
			return (T)jsonObj;
		}
	}
	
	private static List<Object> cloneList(List<Object> jsonList) {
		List<Object> result = null;
		if (jsonList != null) {
			result = new ArrayList<Object>(jsonList.size());
			for (Object obj : jsonList) {
				result.add(clone(obj));
			}
		}
		return result;
	}
	
	private static Map<String, Object> cloneMap(Map<String, Object> jsonMap) {
		Map<String, Object> result = null;
		if (jsonMap != null) {
			// A HashMap is used, so the source map's iteration order is not kept.
			result = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry: jsonMap.entrySet()) {
				String key = entry.getKey();
				Object value = clone(entry.getValue());
				result.put(key, value);
			}
		}
		return result;
	}
}
