/*
 * Two static helpers over string-keyed maps: a case-insensitive substring match of one map against
 * another, and a remove-and-return of one query entry.
 */
package com.ibm.maestro.util;

import java.util.Map;
import java.util.Set;

public class MapUtil {
	public static boolean isContainAll(Map<String, Object> father, Map<String, String> child) {
		// Any null value in child makes every father match, before keys are compared.
		if (child.containsValue(null)) {
			return true;
		}

		Set<String> fatherKeys = father.keySet();
		Set<String> childKeys = child.keySet();
		if (!fatherKeys.containsAll(childKeys)) {
			return false;
		}

		for (String key : childKeys) {
			Object fatherObj = father.get(key);
			if (fatherObj == null) {
				return false;
			}
			String fatherValue = fatherObj.toString().toLowerCase();
			String childValue = child.get(key).toLowerCase();
			// Substring match: father "Running" matches child "run".
			if (!fatherValue.contains(childValue)) {
				return false;
			}
		}
		return true;
	}

	public static String clearKey(Map<String, String> query, String key) {
		String value = null;
		if (query == null || key == null)
			return value;
		value = query.get(key);
		if (value != null) {
			query.remove(key);
		}
		return value;
	}
}
