/*
 * Copies a map's keys or values into a new list; a null map gives null, and the list follows the
 * map's iteration order.
 */
package com.ibm.maestro.ui.user.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListUtil {

	public static List<String> getNameList(Map<String,String> map){
		if(null == map)
			return null;
		List<String> list = new ArrayList<String>();
		list.addAll(map.keySet());
		return list;
	}

	public static List<String> getUUIDList(Map<String,String> map){
		if(null == map)
			return null;
		List<String> list = new ArrayList<String>();
		list.addAll(map.values());
		return list;
	}

}
