/*
 * Manages groups and their members through a REST group service, using static methods and no
 * shared state beyond the logger and message formatter. Each call that reaches the service takes
 * an admin ServiceConnection from ConnectionHelper and builds a URL under
 * ConfigUtils.GROUP_SERVICE_URL from path-encoded IDs. It then issues one HTTP request and closes
 * the connection in a finally block. The status code is switched on: expected codes return a
 * value, and the rest go to handleNormalError, which always throws. A URISyntaxException from
 * encoding is treated as status 400, so callers see one exception scheme for both bad input and
 * service errors.
 */
package com.ibm.maestro.ui.user.rest;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.ui.user.util.ListUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class GroupManager {
	private static final String CLASS_NAME = GroupManager.class
			.getCanonicalName();
	/**
	 * Log calls pass message keys such as "Group.Removed", which are resolved against the
	 * UserConstants.UserMessages bundle given here.
	 */
	private static final Logger logger = Logger.getLogger(
			GroupManager.CLASS_NAME, UserConstants.UserMessages);
	/**
	 * Uses the same bundle as the logger, so exception messages and log entries come from one set
	 * of keys.
	 */
	private static final MessageFormatter msgFormatter = new MessageFormatter(
			UserConstants.UserMessages);

	/**
	 * Key under which getGroupInfo's decoded map holds the member list.
	 */
	private static final String MEMBERS = "members";

	@SuppressWarnings("unused")
	private static final String PATH = "path";

	/**
	 * Uses HEAD, so only the status matters and no body is decoded: 200 means the user is a member
	 * and 404 means not.
	 */
	public static boolean isMemberInGroup(String groupId, String userId)
			throws UnsupportedEncodingException {
		final String METHOD_NAME = "isMemberInGroup";
		// Order matters for the message arguments: user first, then group, in every membership log
		// entry.
		final String[] params = { userId, groupId };
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			String url = getGroupMemberURL(groupId, userId);

			int responseStatus = conn.requestService(url,
					Connection.Operation.HEAD);

			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"User.In.Group", params);
				return true;
			case 404:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"User.Not.In.Group", params);
				return false;
			default:
				handleNormalError(responseStatus, groupId);
				// Not reached, because handleNormalError always throws; the return only satisfies
				// the compiler.
				return false;
			}
		} catch (URISyntaxException e) {
			// An ID that cannot be encoded into a URI is reported as status 400, which
			// handleNormalError turns into a MaestroDefaultException.
			handleNormalError(400, groupId);
			return false;
		} finally {
			conn.close();
		}
	}

	/**
	 * Creates a group with the specified description and member list and
	 * returns the UUID of the new group.
	 */
	public static String createGroup(String groupId, String description,
			List<String> memberList) {
		String url = ConfigUtils.GROUP_SERVICE_URL;
		final String METHOD_NAME = "createGroup";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		// The map is built before the try block, so the request body is ready before any service
		// call.
		Map<String, Object> group = createGroupData(groupId, description,
				memberList);
		try {
			// The content type is set before the body so that the connection sends the map as JSON
			// with the POST.
			conn.setContentType("application/json");
			conn.setRequestBody(group);
			int responseStatus = conn.requestService(url,
					Connection.Operation.POST);
			switch (responseStatus) {
			case 201:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Created", groupId);

				// This should give the UUID of the new group in the Location
				// Header
				String location = conn.getFirstResponseHeader("Location");
				if (location != null) {
					// The UUID is the last path segment of the Location header; for example
					// ".../groups/abc123" yields "abc123". If the header has no '/', lastIndexOf
					// gives -1 and the whole value is returned.
					String groupUUID = location.substring(location
							.lastIndexOf('/') + 1);
					return groupUUID;
				} else {
					// A 201 without a Location header gives no UUID, so it is reported as status
					// 500 and thrown as a MaestroDefaultException.
					handleNormalError(500, groupId);
				}

				break;
			case 404:
				String errMsg = msgFormatter.getMessage("Group.Not.Found",
						new Object[] { groupId });
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Not.Found", groupId);
				throw new MaestroResourceNotFoundException(errMsg);
			// 409 means a group with this name already exists. It is thrown as an illegal-argument
			// error so callers can tell it apart from the generic failures.
			case 409:
				errMsg = msgFormatter.getMessage("Group.Already.Exists",
						new Object[] { groupId });
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Already.Exists", groupId);
				throw new MaestroIllArgumentException(errMsg);
			default:
				handleNormalError(responseStatus, groupId);
			}
		} finally {
			conn.close();
		}

		return null;
	}

	/**
	 * Adds a member to the group.
	 */
	public static void addMember(String groupId, String userId) {
		final String METHOD_NAME = "addMember";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		final String[] params = { userId, groupId };
		try {
			String url = getGroupMemberURL(groupId, userId);
			// POST with no request body; only 200 counts as success, so any other code, 201
			// included, throws.
			int responseStatus = conn.requestService(url,
					Connection.Operation.POST);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"User.Added.To.Group", params);
				break;
			default:
				handleNormalError(responseStatus, groupId);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}
	}

	/**
	 * Removes a member from the group.
	 */
	public static void removeMember(String groupId, String userId) {
		final String METHOD_NAME = "removeMember";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		final String[] params = { userId, groupId };
		try {
			String url = getGroupMemberURL(groupId, userId);
			int responseStatus = conn.requestService(url,
					Connection.Operation.DELETE);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"User.Removed.From.Group", params);
				return;
			// A missing member is logged as a warning but not handled here. The switch falls
			// through to handleNormalError, which throws the Group.Not.Found exception, so callers
			// cannot tell a missing member from a missing group by exception type.
			case 404:
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
						"User.Not.In.Group", params);
			}
			// Reached for every status except 200, so removeMember either returns after a 200 or
			// throws.
			handleNormalError(responseStatus, groupId);
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}
		return;
	}

	/**
	 * Removes the group.
	 */
	public static boolean removeGroup(String groupId) {
		final String METHOD_NAME = "removeGroup";
		// Stays false only if an exception ends the method; any normal return follows a 200, so
		// the method returns true or throws.
		boolean result = false;
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// no need to encode, will do so in the method.
			String url = getGroupURL(groupId);
			int responseStatus = conn.requestService(url,
					Connection.Operation.DELETE);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Removed", groupId);
				result = true;
				break;
			default:
				handleNormalError(responseStatus, groupId);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}

		return result;
	}

	/**
	 * Returns the URL of the group specified by the ID.
	 */
	private static String getGroupURL(String groupId) throws URISyntaxException {
		// No separator is inserted here or in the other URL builders, so GROUP_SERVICE_URL must
		// end with a path separator for these URLs to form valid paths.
		return ConfigUtils.GROUP_SERVICE_URL + InletEncoder.encodePath(groupId);
	}

	/**
	 * Returns the URL of the group specified by the name.
	 */
	private static String getGroupByNameURL(String groupName)
			throws URISyntaxException {
		return ConfigUtils.GROUP_SERVICE_URL + "name/"
				+ InletEncoder.encodePath(groupName);
	}

	private static String getGroupMemberURL(String groupId, String userId)
			throws URISyntaxException {
		// For group "g1" and user "u1", the result is GROUP_SERVICE_URL + "g1/members/u1", with
		// each ID encoded separately so a '/' inside an ID cannot split the path.
		return ConfigUtils.GROUP_SERVICE_URL + InletEncoder.encodePath(groupId)
				+ "/members/" + InletEncoder.encodePath(userId);
	}

	/**
	 * Updates the specified group with the provided parameters.
	 */
	public static boolean updateGroup(String groupId,
			Map<String, Object> groupData) {
		final String METHOD_NAME = "updateGroup";
		boolean result = false;
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {

			String url = getGroupURL(groupId);
			conn.setContentType("application/json");
			// The caller's map is sent unchanged as the JSON body of a full PUT; no keys are added
			// or checked here.
			conn.setRequestBody(groupData);
			int responseStatus = conn.requestService(url,
					Connection.Operation.PUT);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Updated", groupId);
				result = true;
				break;
			default:
				handleNormalError(responseStatus, groupId);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Returns the group information for the specified group ID.
	 */
	public static Map<String, Object> getGroupInfo(String groupId) {
		return getGroupInfo(groupId, false);
	}

	/**
	 * Returns the group information for the specified group name.
	 */
	public static Map<String, Object> getGroupInfoByName(String groupName) {
		return getGroupInfo(groupName, true);
	}

	/**
	 * Returns the group information for the group specified either by group
	 * name, or by groupId depending on the boolean.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getGroupInfo(String groupId,
			boolean isByName) {
		final String METHOD_NAME = "getGroupInfo";
		String url = null;
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// When looking up by name, the groupId parameter holds the group name and the "name/"
			// path is used instead of the ID path.
			if (isByName)
				url = getGroupByNameURL(groupId);
			else
				url = getGroupURL(groupId);

			int responseStatus = conn.requestService(url,
					Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				// The decoded response body is assumed to be a JSON object; the cast is unchecked.
				Map<String, Object> result = (Map<String, Object>) conn
						.getDecodeResult();
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Retrieved", groupId);
				return result;
			default:
				handleNormalError(responseStatus, groupId);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}
		return null;
	}

	/**
	 * Returns a list of members in the specified group. Returns an empty list
	 * if the group information has no members.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getGroupMembers(String groupId) {
		Map<String, Object> groupInfo = getGroupInfo(groupId);
		// Returns the list object held in the group info map, not a copy. When there is no
		// "members" key, it returns an immutable empty list.
		if (groupInfo != null && groupInfo.containsKey(MEMBERS))
			return (List<String>) groupInfo.get(MEMBERS);
		else {
			return Collections.emptyList();
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> getGroupMembersUUID(String groupId) {
		final String METHOD_NAME = "listGroups";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// An empty user ID is passed so that the URL addresses the group's members collection
			// instead of one member.
			String url = getGroupMemberURL(groupId, "");

			int responseStatus = conn.requestService(url,
					Connection.Operation.GET);

			switch (responseStatus) {
			case 200:
				Map<String, Object> map = (Map<String, Object>) conn
						.getDecodeResult();
				// Unlike getGroupMembers, this response's "members" entry is an object. Only its
				// values are kept, copied into a new mutable list, and its keys are dropped.
				List<String> result = new ArrayList<String>(
						((Map<String, String>) map.get("members")).values());
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.List.Retrieved");
				return result;
			default:
				handleNormalError(responseStatus, groupId);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupId);
		} finally {
			conn.close();
		}
		return null;
	}

	/**
	 * List the groups to which a user belongs.
	 */
	public static List<String> listGroupsForUser(String userId) {
		return listGroupsForUser(userId, false);
	}

	@SuppressWarnings("unchecked")
	private static List<String> listGroupsForUser(String userId, boolean listUUID) {
		final String METHOD_NAME = "listGroupsForUser";
		List<String> result = null;
		try {
			// The user's groups are fetched through the user service, with "/groups/" added to the
			// encoded user URL. The listUUID flag decides whether ListUtil.getUUIDList or
			// ListUtil.getNameList reduces the map to a list.
			String url = getUserURL(userId) + "/groups/";
			if (listUUID)
				result = ListUtil.getUUIDList(listGroups(url));
			else
				result = ListUtil.getNameList(listGroups(url));

		} catch (URISyntaxException e) {
			handleNormalError(400, userId);
		} catch (MaestroResourceNotFoundException e) {
			String errMsg = msgFormatter.getMessage("User.Not.Found",
					new Object[] { userId });
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, errMsg);
			throw new MaestroResourceNotFoundException(errMsg);
		}
		return result;
	}

	/**
	 * Returns a list of groups. For each group, the key is the group ID and the
	 * value is the group name.
	 */
	public static Map<String, String> listAllGroups() {
		// The group service root lists every group, so no ID is encoded into this URL.
		String url = ConfigUtils.GROUP_SERVICE_URL;
		return listGroups(url);
	}

	/**
	 * Returns a list of group names.
	 */
	public static List<String> listAllGroupNames() {
		return ListUtil.getNameList(listAllGroups());
	}

	/**
	 * Returns a list of group UUIDs.
	 */
	public static List<String> listAllGroupUUIDs() {
		return ListUtil.getUUIDList(listAllGroups());
	}

	/**
	 * Returns a list of groups. For each group, the key is the group ID and the
	 * value is the group name.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> listGroups(String url) {
		final String METHOD_NAME = "listGroups";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// The URL is already built by the caller, so, unlike the other request methods, no
			// URISyntaxException can arise here.
			int responseStatus = conn.requestService(url,
					Connection.Operation.GET);

			switch (responseStatus) {
			case 200:
				Map<String, Object> map = (Map<String, Object>) conn
						.getDecodeResult();
				// The "groups" entry maps each group ID to its name, per the method's contract.
				// The map is returned as decoded, not copied.
				Map<String, String> result = (Map<String, String>) map
						.get("groups");
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.List.Retrieved");
				return result;
			default:
				// No single group is involved, so null is passed and a 404 message is formatted
				// without a group ID.
				handleNormalError(responseStatus, null);
				break;
			}
		} finally {
			conn.close();
		}
		return null;
	}

	private static String getUserURL(String userId) throws URISyntaxException {
		return ConfigUtils.USER_SERVICE_URL + InletEncoder.encodePath(userId);
	}

	/*
	 * ========== helper methods
	 * ============================================================
	 */

	/**
	 * Helper method to throw appropriate exception for errors.
	 */
	private static void handleNormalError(int statusCode, String groupId) {
		String errMsg = null;
		// Only 404 becomes a resource-not-found error. Every other code, including the 400 used
		// for encoding failures and the 500 used for a missing Location header, becomes a
		// MaestroDefaultException carrying that code. The method never returns normally.
		if (statusCode == 404) {
			errMsg = msgFormatter.getMessage("Group.Not.Found",
					new Object[] { groupId });
			throw new MaestroResourceNotFoundException(errMsg);
		} else {
			errMsg = msgFormatter.getMessage("User.UnknownError",
					new Object[] { statusCode });
			throw new MaestroDefaultException(statusCode, errMsg);
		}
	}

	/**
	 * Creates a map with the appropriate values for creating a valid group.
	 */
	private static Map<String, Object> createGroupData(String groupId,
			String description, List<String> memberList) {
		HashMap<String, Object> groupData = new HashMap<String, Object>();
		// The caller's groupId is stored as the group's name. The service assigns the UUID, which
		// createGroup reads back from the Location header.
		groupData.put("name", groupId);
		groupData.put("description", description);
		groupData.put("members", memberList);
		return groupData;
	}

	/**
	 * Returns true if the group exists
	 */
	public static boolean groupExists(String groupName)
			throws UnsupportedEncodingException {
		final String METHOD_NAME = "groupExists";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// no need to encode this, that's done in the getter function
			String groupExistsURL = getGroupByNameURL(groupName);
			int responseStatus = conn.requestService(groupExistsURL,
					Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				return true;
			case 404:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Group.Not.Found", groupName);
				return false;
			default:
				handleNormalError(responseStatus, groupName);
				break;
			}
		} catch (URISyntaxException e) {
			handleNormalError(400, groupName);
		} finally {
			conn.close();
		}
		return false;
	}
}
