/*
 * Builds the menu by appending pattern-type menu items from the global context to the default
 * items, tagging each with its pattern type, and folding items that share a name into one entry.
 * merge runs extractPatternTypeMenuItems, addPatternTypeToMenu and mergeMenuItems in that order,
 * then sets the hasMerged flag. isPatternTypeActivatedForThisItem later reads the patternType tag
 * to decide whether an item applies.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.util.wrapper.PatternTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class MenuUtil {
	private static final String PATTERNTYPE_ITEMS = "/config/purescale/menu/patternType";
	public static final String PATTERNTYPES = "/config/purescale/patternTypes";
	private static final String DEFAULT_ITEMS = "/config/rainmaker/menu/items";
	private static final String ITEMS = "items";
	private static final String NAME = "name";
	private static final String SUB_MENU = "submenu";

	private static final String HAS_MENU_MERGED = "/config/menu/hasMerged";

	private static final String PATTENR_TYPE = "patternType";
	private static final String TYPE = "type";
	
	@SuppressWarnings("unchecked")
	public static void merge() {
		List<Map<String, Object>> defaultItems = (List<Map<String, Object>>) GlobalContext.zget(DEFAULT_ITEMS);
		List<Map<String, Object>> patternTypeItems = extractPatternTypeMenuItems();

		if (defaultItems != null && patternTypeItems != null) {
			defaultItems.addAll(patternTypeItems);
			mergeMenuItems(defaultItems);
		}
		
		GlobalContext.zput(HAS_MENU_MERGED, true);
		
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> extractPatternTypeMenuItems() {
		List<Map<String, Object>> patternTypeMenus = (List<Map<String, Object>>) GlobalContext.zget(PATTERNTYPE_ITEMS);
		List<Map<String, Object>> patternTypeItems = null;
		if (patternTypeMenus == null) {
			return null;
		}
		patternTypeItems = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> menu : patternTypeMenus) {
			Object tempItems = menu.get(ITEMS);
			if (tempItems == null) {
				continue;
			}
			String type = (String) menu.get(TYPE);
			List<Map<String, Object>> items = (List<Map<String, Object>>) tempItems;
			addPatternTypeToMenu(type, items);
			patternTypeItems.addAll(items);
		}
		return patternTypeItems;

	}

	@SuppressWarnings("unchecked")
	private static void addPatternTypeToMenu(String type, List<Map<String, Object>> menuItems) {
		if (menuItems == null) {
			return;
		}
		for (Map<String, Object> item : menuItems) {
			item.put(PATTENR_TYPE, type);
			List<Map<String, Object>> subMenuItems = (List<Map<String, Object>>) item.get(SUB_MENU);
			if (subMenuItems == null) {
				continue;
			}
			for (Map<String, Object> subItem : subMenuItems) {
				subItem.put(PATTENR_TYPE, type);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void mergeMenuItems(List<Map<String, Object>> menuItems) {
		Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();
		if (menuItems == null) {
			return;
		}
		Iterator<Map<String, Object>> iter = menuItems.iterator();
		while (iter.hasNext()) {
			Map<String, Object> item = iter.next();
			String name = (String) item.get(NAME);
			if (name == null) {
				continue;
			}
			Map<String, Object> menu = cache.get(name);
			if (menu == null) {
				cache.put(name, item);
			} else {
				List<Map<String, Object>> submenu = (List<Map<String, Object>>) menu.get(SUB_MENU);
				if (submenu == null) {
					submenu = new ArrayList<Map<String, Object>>();
					menu.put(SUB_MENU, submenu);
				}
				List<Map<String, Object>> itemSubmenu = (List<Map<String, Object>>) item.get(SUB_MENU);
				if (itemSubmenu != null) {
					submenu.addAll(itemSubmenu);
				}
				iter.remove();
			}
		}
	}
	
	/**
	 * Untagged items always apply. Tagged ones apply only if the manager returns an entry whose
	 * shortname equals the tag and whose status is "avail"; a null result means no.
	 */
	public static boolean isPatternTypeActivatedForThisItem(Map<String, Object> item) {
		String patternTypeName = (String) item.get(PATTENR_TYPE);
		if (patternTypeName == null || patternTypeName.isEmpty()) {
			return true;
		}
		List<Map<String, Object>> activatedPatternTypes = null;
		activatedPatternTypes = PatternTypeManager.getPatterntypesByShortname(patternTypeName);
		if (activatedPatternTypes == null) {
			return false;
		}
		for (Map<String, Object> patternType : activatedPatternTypes) {
			if (patternTypeName.equals(patternType.get("shortname"))
					&& "avail".equals(patternType.get("status"))) {
				return true;
			}
		}
		return false;
	}
}
