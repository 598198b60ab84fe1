/*
 * Query helpers for pattern-type filtering: pulling a pattern type and version out of a query map
 * as a path, and keeping the items whose identifier appears in a list of IDs.
 */
package com.ibm.maestro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PatterntypeFilterUtil {
	private final static String PATTERNTYPE = "patterntype";
	private final static String VERSION = "version";
	
	/**
	 * Each key is removed whenever present, even if only one is, but a path is returned only when
	 * both were there: {patterntype "web", version "2.0"} gives "/web/2.0" and leaves the map
	 * without them.
	 */
	public static String prepairQuery(Map<String, String> query) {
		if (query == null) {
			return null;
		}
		
		String patterntype = null;
		String version = null;
		
		Boolean hasPatternType = query.containsKey(PATTERNTYPE);
		if (hasPatternType) {
			patterntype = query.get(PATTERNTYPE);
			query.remove(PATTERNTYPE);
		}
		
		Boolean hasVersion = query.containsKey(VERSION);
		if (hasVersion) {
			version = query.get(VERSION);
			query.remove(VERSION);
		}
		
		if (hasPatternType && hasVersion) {
			return ("/" + patterntype + "/" + version);
		}
				
		return null;
	}
	
	/**
	 * A null ID list means no filter and returns items itself, while a null IDName gives null.
	 * Matching is by substring, so identifier "a1" matches ID "xa12". Items without an identifier
	 * are dropped, and each item is added at most once.
	 */
	public static List<Map<String, Object>> selectItemsByIDs(List<Map<String, Object>> items, List<String> IDs, String IDName) {
		if (IDs == null) {
			return items;
		}
		
		if (IDName == null) {
			return null;
		}
		
		List<Map<String, Object>> filteredItems = new ArrayList<Map<String, Object>>();
		
		for (Map<String, Object> item : items) {
			String identifier = (String) item.get(IDName);
			if (identifier == null) {
				continue;
			}
			
			for (String IDStr : IDs) {
				if (IDStr.indexOf(identifier) > -1) {
					filteredItems.add(item);
					break;
				}
			}
		}
		
		return filteredItems;
	}
}
