/*
 * List helpers: copying a list into a HashSet, and cutting a list to its first n elements, where
 * the String overload parses n.
 */
package com.ibm.maestro.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {
	public static <E> Set<E> getSet(List<E> list) {
		Set<E> set = new HashSet<E>();
		for (E obj : list) {
			set.add(obj);
		}
		return set;
	}
	
	/**
	 * Returns a subList view backed by list. A count of zero or less, or a null list, returns list
	 * itself; count 5 on 3 items clamps to all 3.
	 */
	public static <E> List<E> getSubList(List<E> list, int count) {
		if (count > 0 && list != null) {
			if (count > list.size()) {
				count = list.size();
			}
			return list.subList(0, count);
		}
		return list;
	}
	
	/**
	 * parseInt sees the untrimmed text, so " 5" throws and the whole list comes back.
	 */
	public static <E> List<E> getSubList(List<E> list, String countStr) {
		if (countStr != null && countStr.trim().length() > 0) {
			try {
				int count = Integer.parseInt(countStr);
				return getSubList(list, count);
			} catch (NumberFormatException ex) {}
		}
		return list;
	}
}
