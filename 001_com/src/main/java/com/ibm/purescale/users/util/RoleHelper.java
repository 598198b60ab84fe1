/*
 * Checks the current user's session roles, read from the global context as a list of integer role
 * ids, against four fixed ids. A missing roles entry yields an empty list, so every check is then
 * false.
 */
package com.ibm.purescale.users.util;

import java.util.Collections;
import java.util.List;

import zero.core.context.GlobalContext;

public class RoleHelper {

	
	private final static String ROLES_PATH = "/user/session#roles";
	
	/**
	 * These are compared through List.contains, which uses equals, so boxed values match list
	 * entries by number.
	 */
	static Integer APPLIANCE_ADMIN_WRITER = 4;	
	static Integer APPLIANCE_ADMIN_READER = 9;	
	static Integer AUDIT_READER = 13;
	static Integer AUDIT_WRITER = 14;
	
	
	@SuppressWarnings("unchecked")
	protected static List<Integer> getRoles(){
		List<Integer> roles  = (List<Integer>)GlobalContext.zget(ROLES_PATH,(List<Integer>) Collections.EMPTY_LIST);
		return roles;
	}
	
	public static boolean isApplianceAdminReader(){
		return getRoles().contains(APPLIANCE_ADMIN_READER);
	}
	
	public static boolean isApplianceAdminWriter(){
		return getRoles().contains(APPLIANCE_ADMIN_WRITER);
	}
	
	public static boolean isAuditReader(){
		return getRoles().contains(AUDIT_READER);
	}
	
	public static boolean isAuditWriter(){
		return getRoles().contains(AUDIT_WRITER);
	}
}
