package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.leader.storage.MetricStorageUtility;

import java.util.List;

/**
 * Storage for monitoring data, addressed by server or role name and by category.
 */
public interface IDataHandler {


	
	/**
	 * Initialize data handler;
	 */
	void init();
	
	/**
	 * Close data handler;
	 */
	void close();
	
	/**
	 * list all servers in current storage.
	 * @return list of servers
	 */
	List<String> listServers();
	
	/**
	 * list all roles in current storage.
	 * @return list of roles
	 */
	List<String> listRoles();
	
	/**
	 * List all categories(data types) of a server.
	 * @param server
	 * @return list of categories
	 */
	List<String> listServerCategories(String server);
	
	/**
	 * List all categories(data types) of a role.
	 * @param role
	 * @return list of categories
	 */
	List<String> listRoleCategories(String role);
	
	/**
	 * Update current data sets.
	 * @param dataSet
	 */
	void update(JSONObject dataSet);
	
	/**
	 * update current data sets.
	 * @param dataSet
	 * @param realm
	 * @param entityId
	 * @param category
	 * @param recvTime
	 */
    void update(JSONObject dataSet, String realm, String entityId, String category, String recvTime);
	
	/**
	 * Get server's structured data according to a category.
	 * @param server
	 * @param category
	 * @return If category not found, return null;
	 */
	JSONObject getServer(String server, String category);
	
	/**
	 * Get role's structured data according to a category.
	 * @param role
	 * @param category
	 * @return If category not found, return null;
	 */
	JSONObject getRole(String role, String category);
	
	/**
	 * delete all data of specified server.
	 * @param server
	 */
	void removeServer(String server);
	
	/**
	 * delete all data of specified role.
	 * @param role
	 */
	void removeRole(String role);
	
	/**
	 * get specified storage utility
	 * @param category
	 * @param dataset
	 */
	MetricStorageUtility getStorageUtility(String category, String dataset);

	/**
	 * Interface fields are implicitly public static final, so every implementing class inherits
	 * this constant.
	 */
	public static final String COPYRIGHT = "(C) COPYRIGHT Example Systems Corp., 2010, 2011. All Rights Reserved. " +
			"Licensed Materials - Property of Example Systems. US Government Users Restricted Rights - " +
			"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Systems Corp.";
	
}
