package com.ibm.maestro.ui.user.rest;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.ui.user.util.ListUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

/**
 * Functional class for managing application roles.
 */
public class RoleManager {
	// Entity accepted. These are type parameters
	private static final String ROLES = "roles";
	/**
	 * USER and GROUP are the only type values getURL and handleError recognize. Any other type
	 * gives a null URL.
	 */
	private static final String USER = "user";
	private static final String GROUP = "group";

	private static final String CLASS_NAME = RoleManager.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(
			RoleManager.CLASS_NAME, UserConstants.UserMessages);
	private static final MessageFormatter msgFormatter = new MessageFormatter(
			UserConstants.UserMessages);

	/**
	 * Gets a list of roles for a user.
	 * 
	 * @param userId
	 * @return List<Integer>
	 */
	public static List<Integer> getUserRoles(String userId) {
		// Role values come back as strings and are parsed here. A non-numeric role throws
		// NumberFormatException.
		return getIntList(getRoles(USER, userId));
	}

	/**
	 * Adds a role to a user.
	 * 
	 * @param userId
	 * @param role
	 */
	public static void addUserRole(String userId, Integer role) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(role);
		addUserRoles(userId, list);
	}

	/**
	 * Adds the provided roles to a user.
	 * 
	 * @param userId
	 * @param roleList
	 */
	public static void addUserRoles(String userId, List<Integer> roleList) {
		addRoles(USER, userId, getStringList(roleList));
	}

	/**
	 * Removes a role from a user
	 * 
	 * @param userId
	 * @param role
	 * @return boolean
	 */
	public static boolean removeUserRole(String userId, Integer role) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(role);
		removeUserRoles(userId, list);
		// Always returns true; failures surface as exceptions from removeUserRoles.
		return true;
	}

	/**
	 * Removes the provided roles from a user.
	 * 
	 * @param userId
	 * @param roleList
	 */
	public static void removeUserRoles(String userId, List<Integer> roleList) {
		removeRoles(USER, userId, getStringList(roleList));
	}

	/**
	 * Gets a list of user IDs for a role
	 * 
	 * @param roleId
	 * @return List<String>
	 */
	public static List<String> listUsersByRole(Integer roleId) {
		return listUsersByRole(roleId, false);
	}

	/**
	 * Gets a list of user UUIDs for a role
	 * 
	 * @param roleId
	 * @return List<String>
	 */
	public static List<String> listUserUUIDsByRole(Integer roleId) {
		return listUsersByRole(roleId, true);
	}

	@SuppressWarnings("unchecked")
	private static List<String> listUsersByRole(Integer roleId, boolean listUUID) {
		// roleId is appended unencoded, so 5 gives USER_SERVICE_URL + "roles/5".
		String url = ConfigUtils.USER_SERVICE_URL + ROLES + "/" + roleId;
		final String METHOD = "ListUsersByRole";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {

			int status = conn.requestService(url, Connection.Operation.GET);
			String errMsg;

			switch (status) {
			case 200:
				Map<String, Object> result = (Map<String, Object>) conn
						.getDecodeResult();
				Map<String, String> userMap = (Map<String, String>) result
						.get("users");
				// The "users" map is handed to ListUtil to pick either UUIDs or names.
				if (listUUID)
					return ListUtil.getUUIDList(userMap);
				else
					return ListUtil.getNameList(userMap);
			case 404:
				errMsg = msgFormatter.getMessage("Role.Not.Found",
						new Object[] { roleId });
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
						"Role.Not.Found", roleId);
				throw new MaestroResourceNotFoundException(errMsg);
			default:
				errMsg = msgFormatter.getMessage("User.UnknownError",
						new Object[] { status });
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
						"User.UnknownError", status);
				throw new MaestroDefaultException(status, errMsg);
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Gets a list of roles for a group.
	 * 
	 * @param groupId
	 * @return List<Integer>
	 */
	public static List<Integer> getGroupRoles(String groupId) {
		return getIntList(getRoles(GROUP, groupId));
	}

	/**
	 * Adds a role to a group.
	 * 
	 * @param groupId
	 * @param role
	 */
	public static void addGroupRole(String groupId, Integer role) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(role);
		addGroupRoles(groupId, list);
	}

	/**
	 * Adds the provided roles to a group.
	 * 
	 * @param groupId
	 * @param roleList
	 */
	public static void addGroupRoles(String groupId, List<Integer> roleList) {
		addRoles(GROUP, groupId, getStringList(roleList));
	}

	/**
	 * Removes a role from a group.
	 * 
	 * @param groupId
	 * @param role
	 */
	public static void removeGroupRole(String groupId, Integer role) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(role);
		removeGroupRoles(groupId, list);
	}

	/**
	 * Removes the specified roles from a group.
	 * 
	 * @param groupId
	 * @param roleList
	 */
	public static void removeGroupRoles(String groupId, List<Integer> roleList) {
		removeRoles(GROUP, groupId, getStringList(roleList));
	}

	/**
	 * Helper method to get the URL for the specified user or group.
	 * 
	 * @param type
	 *            the entity type.
	 * @param id
	 *            The user or group id
	 * @return corresponding URL
	 */
	private static String getURL(String type, String id) {
		String url = null;
		try {
			if (GROUP.equals(type)) {
				// GROUP with "g1" gives GROUP_SERVICE_URL + "g1/roles".
				url = ConfigUtils.GROUP_SERVICE_URL
						+ InletEncoder.encodePath(id) + "/" + ROLES;
			} else if (USER.equals(type)) {
				url = ConfigUtils.USER_SERVICE_URL
						+ InletEncoder.encodePath(id) + "/" + ROLES;
			}
			return url;
		} catch (URISyntaxException e) {
			// Wraps the checked exception so that callers need not declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param type
	 * @param id
	 * @return List<String>
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getRoles(String type, String id) {
		String url = getURL(type, id);
		final String METHOD = "getRoles";
		// Only user lookups add the matrix parameter ";complete=true"; group lookups do not.
		if (USER.equals(type))
			url += ";complete=true";

		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			int status = conn.requestService(url, Connection.Operation.GET);

			if (status != 200) {
				handleError(METHOD, status, type, id);
			} else {
				Map<String, List<String>> result = (Map<String, List<String>>) conn
						.getDecodeResult();
				return result.get(ROLES);
			}
		} finally {
			conn.close();
		}
		return null;
	}

	private static void addRoles(String type, String id, List<String> roleList) {
		String url = getURL(type, id);
		final String METHOD = "addRoles";
		// Adding and removing roles use getConnection, while reads use the admin connection.
		ServiceConnection conn = ConnectionHelper.instance.getConnection();
		try {
			// The body has the form {"roles": ["3","7"]}, so role numbers are sent as strings.
			Map<String, List<String>> roles = new HashMap<String, List<String>>();
			roles.put(ROLES, roleList);
			conn.setContentType("application/json");
			conn.setRequestBody(roles);

			int status = conn.requestService(url, Connection.Operation.PUT);

			if (status != 200)
				handleError(METHOD, status, type, id);
			else {
				String msg = msgFormatter.getLogMessage("Roles.Added",
						new Object[] { type, id, roleList.toString() });
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, msg);
			}
		} finally {
			conn.close();
		}
	}

	private static void removeRoles(String type, String id,
			List<String> roleList) {
		// Roles ["3","7"] give a URL ending in "/roles?roles=3,7".
		String url = getURL(type, id) + getParmListForRemove(roleList);
		final String METHOD = "removeRoles";

		ServiceConnection conn = ConnectionHelper.instance.getConnection();
		try {
			int status = conn.requestService(url, Connection.Operation.DELETE);
			if (status != 200)
				handleError(METHOD, status, type, id);
			else {
				String msg = msgFormatter.getLogMessage("Roles.Removed",
						new Object[] { type, id, roleList.toString() });
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, msg);
			}
		} finally {
			conn.close();
		}
	}

	/*
	 * ========== helper methods
	 * ============================================================
	 */
	private static List<String> getStringList(List<Integer> list) {
		ArrayList<String> newList = new ArrayList<String>();
		for (Integer e : list) {
			newList.add(e.toString());
		}
		return newList;
	}

	private static List<Integer> getIntList(List<String> list) {
		ArrayList<Integer> newList = new ArrayList<Integer>();
		for (String e : list) {
			newList.add(Integer.parseInt(e));
		}
		return newList;
	}

	private static String getParmListForRemove(List<String> groupList) {
		String parm = "?roles=";
		try {
			for (String e : groupList) {
				parm += InletEncoder.encodePath(e) + ",";
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		// Drops the trailing comma. With an empty list the '=' is dropped instead, giving
		// "?roles".
		return parm.substring(0, parm.length() - 1);
	}

	/**
	 * A 404 throws not-found for a user or a group, and any other status throws
	 * MaestroDefaultException. A 404 with another type returns without throwing.
	 */
	private static void handleError(String method, int status, String type,
			String id) {
		String errMsg = null;
		if (status == 404) {
			if (USER.equals(type)) {
				errMsg = msgFormatter.getMessage("User.NotFound",
						new Object[] { id });
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, method,
						"User.NotFound", id);
				throw new MaestroResourceNotFoundException(errMsg);
			} else if (GROUP.equals(type)) {
				errMsg = msgFormatter.getMessage("Group.Not.Found",
						new Object[] { id });
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, method,
						"Group.Not.Found", id);
				throw new MaestroResourceNotFoundException(errMsg);
			}
		} else {
			errMsg = msgFormatter.getMessage("User.UnknownError",
					new Object[] { status });
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, method,
					"User.UnknownError", status);
			throw new MaestroDefaultException(status, errMsg);
		}
	}
}
