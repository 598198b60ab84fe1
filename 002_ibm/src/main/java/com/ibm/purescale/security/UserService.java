package com.ibm.purescale.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.CommonService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.security.auth.Subject;

/**
 * UserService interface type defines the interface contract for UserService implementation.
 */
public interface UserService
{

    /**
     * Check to see if the combination of userid and password is valid
     * @param userId
     * @param password
     * @return the userID of this user if local registry is used, or the user name if ldap is used
     */
    public String validateUser(String userId, String password) throws UserServiceException;

    /**
     * This method is used to create an ordinary local user. This method
     * will be invoked by admin side APIs Admin users cannot be created
     * using this method
     * @param userId
     * @param password
     * @param userName
     * @return
     * @throws UserServiceException
     */
    public JSONObject createUser(String userId, String password, String userName) throws UserServiceException;

    /**
     * This method is used to create a generic user. This method will be
     * invoked by internal services and not used by REST APIs.
     */
    public void createUserData(JSONObject userDataContent) throws UserServiceException;
    /**
     * This method is used to delete a generic user Note that a user with
     * administrators role cannot be removed using this method
     *
     * @return true if the user was removed completely
     */
    public boolean removeUser(String userId) throws UserServiceException;

    /**
     * This method authenticates with the user registry and already verified
     * the userid (so userid need not be registered in User Management service)
     *
     * @return userInfo and token if authentication was successful
     */
    public JSONObject authenticate(String userId, String password) throws UserServiceException;

    /**
     * This method is used to reset the user password. This method is triggered
     * only from admin side APIs
     *
     * @return the new reset password
     */
    public String resetPassword(String userId) throws UserServiceException;

    /**
     * This method is used to change the user password.
     *
     * @return true if the user's password was successfully changed
     */
    public boolean changePassword(String userId, String newPassword) throws UserServiceException;

    /**
     * Get the subject associated with the server
     *
     * @return the server Subject
     */
    public Subject getServerSubject() throws UserServiceException;

    /**
     * Map input userID to registry-specific userID
     *
     * @return registry-specific userID
     */
    public String getUniqueID(String userId) throws UserServiceException;

    /**
     * Map user name to userID
     *
     * @return Input as userID to WAS
     */
    public String getUserID(String userName) throws UserServiceException;

    /**
     * Check whether a user exists or not
     *
     */
    public boolean doesUserExist(String userId) throws UserServiceException;

    /**
     * Check whether a user name exists or not
     *
     */
    public boolean doesUserExistByName(String userName) throws UserServiceException;

    /**
     * Get server ID
     *
     */
    public String getServerID() throws UserServiceException;

    /**
     * Get user registry type
     *
     */
    public String getUserRegistryType() throws UserServiceException;

    /**
     * Get a map reference for user registry from SecurityConfig
     *
     */
    public Map<String, SecurityUserRegistry> getUserRegistriesMap();

    /**
     * This method is used to retrieve a list of all users registered in the
     * user management service using userId as the filter. It also supports
     * sorting by userId and userName. The parameters for filtering, max
     * results and sort criteria are optional
     * Only administrators can invoke this API
     *
     * @return a list of users in JSON format
     */
    public JSONArray getUsers(boolean isAdmin, String filter,
                              int maxResults, String sortBy) throws UserServiceException;

    /**
     * This method is used to retrieve user info using userId
     *
     * @return user info in json format
     */
    public JSONObject getUserInfo(String userId) throws UserServiceException;

    /**
     * This method is used to retrieve user info using user name
     *
     * @return user info in json format
     */
    public JSONObject getUserInfoByName(String userName) throws UserServiceException;

    /**
     * This method is used to retrieve limited user info using userId
     *
     * @return limited user info in json format
     */
    public JSONObject getLimitedUserInfo(String userId) throws UserServiceException;

    /**
     * This method is used to retrieve limited user info using user name
     *
     * @return limited user info in json format
     */
    public JSONObject getLimitedUserInfoByName(String userName) throws UserServiceException;
    
    /**
     * This method is used to retrieve limited user info for multiple users
     *
     * @return limited user info in json format
     */
    public JSONArray getMultiLimitedUserInfo(String filter, boolean isAdmin,String role,
                              int maxResults, String sortBy, String nextToken) throws UserServiceException;

    /**
     * This method is used to retrieve user status using userId
     *
     * @return user status in json format
     */
    public JSONObject getUserStatus(String userId) throws UserServiceException;

    /**
     * This method is used to update a user using userId
     *
     * @return user info in json format
     */
    public JSONObject updateUser(String userId, JSONObject data) throws UserServiceException;

    /**
     *
     * This method is used to create user RSA login token
     *
     * @param userId
     * @param passKey
     * @return
     * @throws UserServiceException
     */
    public String createUserRSAToken(String userId, String passKey) throws UserServiceException;

    /**
     *
     * This method is used to create user RSA login token
     *
     * @param userId
     * @return
     * @throws UserServiceException
     */
    public String createUserRSAToken(String userId) throws UserServiceException;

    /**
     * Retrieve a list of groups for a given user.
     *
     * @param userID
     *
     * @return the list of groups for this user.
     */
    public ArrayList<String> getGroupsForUser(String userID);

    /**
     * Retrieve a list of roles for a given user.
     *
     * @param userID
     *
     * @return the list of roles for this user.
     */
    public ArrayList<String> getRolesForUser(String userID);
    
    /**
     * This method is used to update a generic user data with user details.
     * Use this method to replace the entire userDetails portion of a user.
    */
   
    public void replaceUserDataDetail (JSONObject updatedData) throws UserServiceException;

    /**
     * This method is used to get the user data of a user together with its profile.
     * @param userId
     * @return
     * @throws UserServiceException
     */
     public JSONObject getUserDataDetailWithProfile (String userId) throws UserServiceException;
     
    /*
     * This method is used to get all the roles for a user.
     * @param userId
     * @return roles
     */
    public Set<String> getUserRoles(String userId) throws UserServiceException;
    /**
     * This method is used to get all the user roles for a user, including
     * all the roles of his groups.
     * @param userId
     * @return roles
     */
    public Set<String> getUserRolesComplete(String userId) throws UserServiceException;

    /**
     * This method is used to set roles for a user.
     * @param roles
     * @return roles
     */
    public Set<String> setUserRoles(String userId, Set<String> roles) throws UserServiceException;

    /**
     * This method is used to add roles for a user.
     * @param roles
     * @return roles
     */
    public Set<String> addUserRoles(String userId, Set<String> roles) throws UserServiceException;

    /**
     * This method is used to remove roles for a user.
     * @param roles
     * @return roles
     */
    public Set<String> removeUserRoles(String userId, Set<String> roles) throws UserServiceException;
    
    /**
     * This method is used to check whether the user contains input role.
     * @param roles
     * @return true if the user contains the role
     */
    public boolean containsUserRole(String userId, String roles) throws UserServiceException;
    
    /**
     * Returns the user members of roleName as JSON, going from a role to its users, the reverse of
     * getUserRoles. How userGroup narrows the result and what nextToken continues from are left to
     * the implementation, as with paginationToken in listGroupMembers. Like every lookup here that
     * declares it, failures arrive as UserServiceException, whose status a caller can read.
     */
    public JSONObject getRoleUserMembers(String userGroup, String roleName, String nextToken) throws UserServiceException;
    /**
     * This method is used to store a user's local profile
     */
    public JSONObject writeProfile(String userID, JSONObject key, String encType) throws UserServiceException;

    /**
     * This method is used to retrieve a user's local profile
     */
    public JSONObject readProfile(String userID) throws UserServiceException;

    /**
     * This method is used to remove a user's local profile
     */
    public JSONObject removeProfile (String userID) throws UserServiceException;

    /**
     * This method is used to check whether a user profile exists
     */
    public boolean doesProfileExist(String userID) throws UserServiceException;

    /**
     * This method is used to create a group.
     *
     * @param groupMetaData metadata of the group
     *
     * @return the globally unique group id.
     */
    public String createGroup(JSONObject groupMetaData) throws UserServiceException;

    /**
     * This method is used to delete a group.
     *
     * @param groupID globally unique group ID
     *
     * @return true if the group was removed successfully
     */
    public boolean deleteGroup(String groupID) throws UserServiceException;

    /**
     * This method is used to update group metadata. Group ID and name cannot
     * both be updated in a single update operation.
     *
     * @param groupId The core group ID
     *
     * @return true if the group was updated successfully
     */
    public boolean updateGroup(String groupId, JSONObject groupMetaData) throws UserServiceException;

    /**
     * This method is used to retrieve the group metadata and all the group members.
     *
     * @param groupID globally unique group ID
     *
     * @return group metadata in json format
     */
    public JSONObject getGroupInfo(String groupID) throws UserServiceException;

    /**
     * Return group metadata and the group members (userIDs).
     *
     * @param groupID globally unique group ID
     *
     * @return group metadata in json format
     */
    public JSONObject getGroupInfoLocal(String groupID, boolean admin) throws UserServiceException;

    /**
     * Return all the group names and associated IDs
     *
     * @return map of group names and ids
     */
    public SortedMap<String, String> listGroups(String token, int maxResults) throws UserServiceException;

    /**
     * This method is used to add a user as a member of a group.
     *
     * @param gid    the group ID
     * @param uid    the User ID
     *
     * @return TRUE if the operation was successful
     */
    public boolean addGroupMember(String gid, String uid) throws UserServiceException;

    /**
     * This method is used to add a user as a member of a group, using the group name and user name.
     */
    public boolean addGroupMemberByName(String groupName, String userName) throws UserServiceException;

    /**
     * This method is used to add existing group members to the newly added storagehouse node
     *
     * @param storagehouseUrl   storagehouse URL of newly added node where the new members are added to
     */
    public void addExistingGroupMembers(String storagehouseUrl) throws UserServiceException;

    /**
     * This method is used to delete a group member.
     *
     * @param gid    the group ID
     * @param uid    User ID
     *
     * @return TRUE if the operation was successful
     */
    public boolean deleteGroupMember(String gid, String uid) throws UserServiceException;

    /**
     * Return all of the group members (UserIds only)
     *
     * @param groupId         the group ID
     * @param paginationToken optional key value depending on implementing registry
     * @param maxResults      Max number of responses to return
     *
     * @return list of users
     * @throws UserServiceException
     */
    public Map<String, String> listGroupMembers(String groupId, String paginationToken, int maxResults) throws UserServiceException;

    /**
     * This method is used to get group id using group name
     *
     * @return group id
     */
    public String getGroupID(String groupName);

    /**
     * This method is used to get group name using group id
     *
     * @return group name
     */
    public String getGroupName(String groupId) throws UserServiceException;
    /**
     * This method is used to check if a user contains input group
     *
     * @return true or false
     */
    public boolean doesUserContainGroupByName(String userid, String groupName) throws UserServiceException;

    /**
     * This method is used to check if a group name exists
     *
     * @return true or false
     */
    public boolean checkGroupNameExists(String groupName);
    
    /**
     * Return all of the groups for this user
     *
     * @param userID the user ID
     *
     * @return map of groups
     * @throws UserServiceException
     */
    public Map<String, String> listGroupsForUser(String userID) throws UserServiceException;

    /**
    * This method is used to get all the roles for an group.
    * @param groupId
    * @return roles
    */
    public Set<String> getGroupRoles(String groupId) throws UserServiceException;
    /**
    * This method is used to get all the roles for a group by groupName.
    * @param groupName
    * @return roles
    */
    public Set<String> getGroupRolesByName(String groupName) throws UserServiceException;
    /**
     * This method is used to set roles for a group.
     * @param roles
     * @return roles
     */
    public Set<String> setGroupRoles(String groupId, Set<String> roles) throws UserServiceException;

    /**
     * This method is used to add roles for a group.
     * @param roles
     * @return roles
     */
    public Set<String> addGroupRoles(String groupId, Set<String> roles) throws UserServiceException;
    /**
     * This method is used to remove roles for a group.
     * @param roles
     * @return roles
     */
    public Set<String> removeGroupRoles(String groupId, Set<String> roles) throws UserServiceException;
    /**
     * This method is used to check whether the group contains input role.
     * @param roles
     * @return true if the group contains the role
     */
    public boolean containsGroupRole(String groupId, String roles) throws UserServiceException;

    /**
     * Group counterpart of getRoleUserMembers, but the argument order differs. Here the role name
     * comes first, then the paging token, then a filter. getRoleUserMembers takes the group first
     * and the token last. All parameters are Strings, so swapped arguments still compile, and
     * callers moving between the two must match each signature by hand.
     */
    public JSONObject getRoleGroupMembers(String roleName, String paginationToken, String filter) throws UserServiceException;

    /**
     * This method checks to see if the userID key to check for registration in 
     * the management service is valid for a user management service call.
     */
    public boolean isUserIDExistInRegistry(String userID) throws UserServiceException;

    /**
     * This method checks to see if the groupName key to check for registration 
     * in the management service is valid for a user management service call.
     */    
    public boolean isGroupNameExistInRegistry(String groupName) throws UserServiceException;
    
    /**
     * This method is used to get Storagehouse URL for Security Service
     *
     * @return Storagehouse URL
     */
    public String getStoreHouseURL(); 
    
    /**
     * This method is used to get common service
     *
     * @return common service
     */

    public CommonService getCommonService();

}
