package com.ibm.purescale.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Front for several SecurityUserRegistry instances, which getUserRegistries returns keyed by name.
 * Unlike a single registry, createUser takes a caller-supplied uuid and returns JSON. getUniqueID,
 * getUserID and doesUserExist also declare UserServiceException here.
 */
public interface FederatedUserRegistry {


	/**
	 * Check that the userName is valid and has matching password.  If matches, return the UUID.  Return null otherwise.  
	 */
	public String validateUser(String userName, String password) throws UserServiceException;
	
	/**
	 * Create a user in the FileUserRegistry.  Return null or exceptions if not successful.
	 */
	public JSONObject createUser(String userName, String password, String uuid) throws UserServiceException; 
	/**
	 * Delete a user in the FileUserRegistry.  Return null or exceptions if not successful.
	 */
	public boolean removeUser(String userName) throws UserServiceException; 
	/**
	 * Authenticates the user profile username/password in the FileUserRegisstry.  
	 * Return userid if the user name and password matches.  Return null otherwise.
	 */
	public JSONObject authenticate(String userName, String password) throws UserServiceException; 
	/**
	 * Reset the password in the FileUserRegisstry and return the password after reset.  
	 * Return null or throw exceptions if not successful.
	 */
	public String resetPassword(String userName) throws UserServiceException; 
	/**
	 * Change the password in the FileUserRegisstry and return true on success or 
	 * Return false or throw exceptions if not successful.
	 */
	public boolean changePassword(String userName, String password) throws UserServiceException; 
	
	/**
	 * Returns the security unique ID of the username
	 */
	public String getUniqueID(String userName) throws UserServiceException;
	
	/**
	 * Return user id which is user name or email in configuration.
	 */
	public String getUserID(String userName) throws UserServiceException;
	
	/**
	 * Check if the user exists in registry.
	 */
	public boolean doesUserExist(String userName) throws UserServiceException;
	
	public JSONArray getUsers(boolean details, String pattern, int count, String cursor) throws UserServiceException;
	
	/**
	 * Return user registry current active. It will be empty if no one.
	 * 
	 * @return
	 */
	public String getActiveUserRegistryName()  throws UserServiceException;
	
	/**
	 * User registries list with name as key.
	 * @return
	 */
	public Map<String, SecurityUserRegistry>   getUserRegistries();
	
	/**
	 * Name list of activated user registries
	 * @return
	 */
	public List<String>                        getActiveUserRegistryNames();
	
	/**
	 * Set UserService for FederatedUserRegistry
	 * @param service - the user service using it.
	 */
	public void setUserService(UserService service);
	
    /**
     * 
     * Check if the groupName exists
     * 
     * @param groupName name of the group
     * @return
     * @throws UserServiceException
     */
    public boolean isGroupNameExistInRegistry(String groupName) throws UserServiceException;
    
    /**
     * Takes a user ID, whereas the other user lookups here take a user name.
     */
    public boolean isUserIDExistInRegistry(String userId) throws UserServiceException;

	/**
	 * Takes a group ID, whereas isGroupNameExistInRegistry takes a group name.
	 */
	public void addExistingGroupMembers(String groupId) throws UserServiceException;
}
