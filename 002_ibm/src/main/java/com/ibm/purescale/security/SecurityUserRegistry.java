package com.ibm.purescale.security;

import com.ibm.json.java.JSONArray;

/**
 * A single registry backend. Unlike FederatedUserRegistry, createUser and authenticate return
 * Strings. getUniqueID, getUserID and doesUserExist declare no checked exception.
 */
public interface SecurityUserRegistry {
	
	/**
	 * Gets the unique user registry name of the configured user registry
	 */
	public String getName();
	
	/**
	 * Create a user in the FileUserRegistry.  Returns null or throws exceptions if not successful.
	 */
	public String createUser(String userName, String password) throws UserServiceException; 
	/**
	 * Deletes userName in the FileUserRegistry.  Returns true for success and throws exceptions 
	 * if not successful.
	 */
	public boolean removeUser(String userName) throws UserServiceException; 
	/**
	 * Authenticates the user profile username/password in the FileUserRegisstry.   
	 * Returns userid if the user name and password matches.  Returns null or throws exceptions otherwise.
	 */
	public String authenticate(String userName, String password) throws UserServiceException; 
	/**
	 * Resets the password in the FileUserRegisstry and returns the password after reset.  
	 * Returns null or throw exceptions if not successful.
	 */
	public String resetPassword(String userName) throws UserServiceException; 
	/**
	 * Change the password in the FileUserRegisstry and returns true on success or 
	 * returns false or throws exceptions if not successful.
	 */
	public boolean changePassword(String userName, String password) throws UserServiceException; 
	
	/**
	 * Returns the security unique ID of the username
	 */
	public String getUniqueID(String userName);
	
	/**
	 * Returns user id which is user name or email in configuration.
	 */
	public String getUserID(String userName);
	
	/**
	 * Checks if the user exists in registry.
	 */
	public boolean doesUserExist(String userName);
	
	/**
	 * Checks if the group name exists in registry.
	 */
	public boolean isGroupExist(String groupName) throws UserServiceException;
	
	/**
	 * Checks if the user exists in registry.
	 */
	public boolean isUserExistInRegistry(String userId) throws UserServiceException;

	/**
       * Adds the existing members of the group
       * @param groupId
       * @throws UserServiceException
       */
    public void addExistingGroupMembers(String groupId) throws UserServiceException;
	
	/**
	 * Same signature as FederatedUserRegistry.getUsers.
	 */
	public JSONArray getUsers(boolean details, String pattern, int count, String cursor) throws UserServiceException;
	
	/**
	 * Set UserService
	 * @param service
	 */
	public void setUserService(UserService service);
}
