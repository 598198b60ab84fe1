package com.ibm.maestro.ui.user.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilterUtils {
	private static final String CLASS_NAME = FilterUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");

	public static class Keys {
		public static String ORDER = "order";
		public static String IS_INTERNAL = "isinternal";
		public static String PAGE = "page";
		public static String COUNT = "count";
	}

	/**
	 * Removes, in place, every entry that fails any filter, so the collection's iterator must
	 * support remove. Filters with null values are ignored.
	 */
	public static void applyFilter(List<Map<String, Object>> collection, Map<String, Object> filters) {
		// Init the Filter: Extract the original filter,
		// convert the String value to lower string, convert all the Number value to Long
		Map<String, Object> newFilters = new HashMap<String, Object>();
		for(Entry<String, Object> filterEntry : filters.entrySet()) {
			Object value = filterEntry.getValue();
			if (value != null) {
				String key = filterEntry.getKey();
				// Paging and ordering keys are not match criteria, so they never remove entries.
				if (key.equals(Keys.COUNT) || key.equals(Keys.PAGE) || key.equals(Keys.ORDER)) {
					continue;
				}
				
				// Values that are neither String nor Number are dropped, so such a filter keeps
				// every entry.
				if (value instanceof String) {
					newFilters.put(key, ((String) value).toLowerCase());
				} else if(value instanceof Number) {
					newFilters.put(key, ((Number) value).longValue());
				}
			}
		}
		
		Iterator<Map<String, Object>> it = collection.iterator();
		while (it.hasNext()){
			if (needToRemove(it.next(), newFilters)) {
				it.remove();
			}
		}
	}

	/*
	 * Check if a certain entry needs to be removed from the entire collection
	 */
	private static boolean needToRemove(Map<String, Object> entry, Map<String, Object> filters) {
		try {
			for(Entry<String, Object> filterEntry : filters.entrySet()) {
				String currentKey = filterEntry.getKey();
				Object currentValue = filterEntry.getValue();

				// the field doesn't contain the filter word, will removed from list
				if (currentValue instanceof String) {
					String value = (String) currentValue;
					// Case-insensitive substring match: filter "Web" keeps an entry whose value is
					// "MyWebApp". A missing or non-String field removes the entry.
					if (!entry.containsKey(currentKey) || !(entry.get(currentKey) instanceof String) || !((String) entry.get(currentKey)).toLowerCase().contains(value)) {
						return true;
					}
				} else if (currentValue instanceof Number) {
					// Both sides are compared as longs, so a filter of 3.7 matches a field of 3.
					if (!entry.containsKey(currentKey) || !(entry.get(currentKey) instanceof Number) || (((Number) entry.get(currentKey)).longValue() != ((Number) currentValue).longValue())) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Filter.Failed", ex);
			// remove the entry if the filter could not be applied
			return true;
		}
		return false;
	}

}
