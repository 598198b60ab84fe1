/*
 * Builds map views of database deployments from deployment records and storehouse files.
 * getDatabaseDetail merges three sources: the deployment record for status and creator, the
 * deployment's app model file (found through getDBDeployment) for name, type and size, and the
 * first instance for host, start time and JDBC endpoints. Those endpoints are parsed into a port
 * and passwords. getDatabaseDetailForAdmin reuses that result and strips the endpoint maps for
 * anyone but the creator, while the list methods build a shorter entry per deployment. Each method
 * that builds a storehouse path from an ID first passes it through checkRelativePath.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;

public class DatabaseManager {

  private static final String STATUS = "status";
  private static final String VALUE = "value";
  private static final String IPADDRESS = "private-ip";
  private static final String HOSTNAME = "host";
  private static final String ROLES = "roles";
  private static final String ID = "id";
  private static final String EXTERNALURI = "external-uri";
  private static final String JDBCURL = "jdbcurl";
  private static final String PORT = "port";
  private static final String DBUSER = "dbuser";
  private static final String DBPASSWORD = "dbpassword";
  private static final String DBNAME = "dbname";
  private static final String ACTUAL = "actual"; 
  private static final String START_TIME = "start_time";
  private static final String APPMODEL = "appmodel";
  private static final String DESCRIPTION = "description";
  private static final String MODEL = "model";
  private static final String NODES = "nodes";
  private static final String DISKSIZE = "disksize";
  private static final String APPUSER = "appuser";
  private static final String APPDBA = "appdba";
  private static final String APPUSERENDPOINT = "AppUser ENDPOINT";
  private static final String APPDBAENDPOINT = "AppDBA ENDPOINT";
  private static final String DB2INST = "db2inst1";
  private static final String PARAMETER = "parameter";
  private static final String APPDBAPASSWORD = "DB2.APPDBAPASSWORD";
  private static final String SQLTYPE = "sqlType";
  private static final String INSTANCES = "instances";
  private static final String CREATOR = "Creator";
  private static final String PATTERNTYPE = "dbaas";
  private static final String ROLE_ERROR = "roleError";
  private static final String SCHEDULE_BACKUP_FILE = "scheduledbackup.json";
  /**
   * Storehouse folder holding one subfolder per deployment ID; the backup schedule, app model and
   * parameter files are read from there.
   */
  private static final String DEPLOYMENTPATH = ConfigUtils.STOREHOUSE_URL + "/storehouse/user/deployments/"; 
  
  private static final String CLASS_NAME = DatabaseManager.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
  

  /**
   * Rejects any path with a '..' segment, splitting on both forward and back slashes, so 'a/../b'
   * or 'a\..' throws IllegalArgumentException while 'a..b' and null pass; the input is returned
   * unchanged for inline use.
   */
  private static String checkRelativePath(String path) {
    if (path != null) {
      for (String segment : path.split("[/\\\\]")) {
        if (segment.equals("..")) {
          throw new IllegalArgumentException("Invalid path: " + path);
        }
      }
    }
    return path;
  }

  /**
   * Decodes scheduledbackup.json from the deployment's folder, e.g. ID 'd-1' reads DEPLOYMENTPATH
   * + 'd-1/scheduledbackup.json'; the ID is checked before the path is built.
   */
  public static Map<String, String> getBackupFrequency(String dbID) {
    checkRelativePath(dbID);
    String path = DEPLOYMENTPATH + dbID + "/" + SCHEDULE_BACKUP_FILE;
    return (Map<String, String>) StorehouseManager.getDecodeResult(path);

  }

  /**
   * Same lookup for the current deployment, whose ID comes from DeploymentInletHelper; the ID
   * check happens in the delegated call.
   */
  public static Map<String, String> getBackupFrequency() {
    String dbID = DeploymentInletHelper.instance.getDeploymentID();
    return getBackupFrequency(dbID);
  }
  
  public static Map<String,String> getDeploymentID() {
    String dbID = DeploymentInletHelper.instance.getDeploymentID();
    Map<String,String> result = new HashMap();
    result.put("deploymentID", dbID);
    return result;
  }

  /**
   * Removes the appuser and appdba maps, which hold JDBC URLs and passwords, when the recorded
   * creator differs from login_user. With no creator recorded the maps stay, and a null login_user
   * against a set creator counts as different.
   */
  public static Map<String, Object> getDatabaseDetailForAdmin(String dbID, String login_user) {
    
    Map<String, Object> dbentry = getDatabaseDetail(dbID);
    String creator = (String)dbentry.get(CREATOR);
      
    if (creator != null && !creator.equals(login_user)) {
      if (dbentry.containsKey(APPUSER))
        dbentry.remove(APPUSER);
      if (dbentry.containsKey(APPDBA))
        dbentry.remove(APPDBA);
    } 
    return dbentry;
  }

  public static Map<String, Object> getDatabaseDetail(String dbID) {

    final String METHOD = "getDatabaseDetail";

    // The record supplies status ('actual'), creator, the roleError flag and the instance list;
    // status is copied first so a true roleError can override it with FAILED.
    Map<String, Object> deployments = DeploymentManager.getDeploymentDetails(dbID);
    LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD, deployments.toString());

    List<Map<String, Object>> instances = (List<Map<String, Object>>) deployments.get(INSTANCES);
    Map<String, Object> dbentry = new HashMap<String, Object>();
    
    String dbname = null;
    String hostname = null;

    dbentry.put(ID, dbID);

    if (deployments.containsKey(ACTUAL))
      dbentry.put(STATUS, (String)deployments.get(ACTUAL));

    if (deployments.get(ROLE_ERROR) != null && (boolean)deployments.get(ROLE_ERROR)) {
      dbentry.put(STATUS, "FAILED");
    }

    if (deployments.containsKey(CREATOR))
      dbentry.put(CREATOR, (String)deployments.get(CREATOR));


    // App model attributes fill in name, description, SQL type and disk size; with no app model
    // file this map is empty and those keys are absent.
    Map<String, Object> map = getDBDeployment(dbID, APPMODEL);

    if (map.containsKey(DESCRIPTION))
      dbentry.put(DESCRIPTION, map.get(DESCRIPTION));

    if (map.containsKey(DBNAME)) {
      dbname = (String)map.get(DBNAME);
      dbentry.put(DBNAME, dbname);
    }
    
    if (map.containsKey(SQLTYPE)) 
      dbentry.put(SQLTYPE, map.get(SQLTYPE));
    
    if (map.containsKey(DISKSIZE)) 
      dbentry.put(DISKSIZE, map.get(DISKSIZE));

    // Connection data is gathered only for a live deployment: with no status, TERMINATED, or no
    // instances, the entry holds just the ID, status, creator and app model fields.
    if (dbentry.get(STATUS) == null || dbentry.get(STATUS).equals("TERMINATED") || instances.size() == 0) {
      return dbentry;
    } 

    // Only the first instance is read, and its private IP is exposed under the 'host' key.
    Map<String, Object> entry = instances.get(0);
    
    if (entry.containsKey(IPADDRESS)) {
      hostname = (String)entry.get(IPADDRESS);
      dbentry.put(HOSTNAME, hostname);
    } 

    if (entry.containsKey(START_TIME)) 
      dbentry.put(START_TIME, entry.get(START_TIME));

    if (entry.containsKey(ROLES)) {
      List<Map<String, Object>> roles = (List<Map<String, Object>>)entry.get(ROLES);
      for (Map<String, Object> role : roles) {
        if (role.containsKey(EXTERNALURI)) {
          
          String appuser_endpoint, appdba_endpoint = null;
          String regex = "^jdbc:db2://.+:([\\d]+)/.+:user=.{1,8};password=(.+);$";
           
          List<Map<String, Object>> endpoints = (List<Map<String, Object>>)role.get(EXTERNALURI);
          for (Map<String, Object> endpoint : endpoints) {
            if (endpoint.containsKey(APPUSERENDPOINT)) {
              appuser_endpoint = (String)endpoint.get(APPUSERENDPOINT);
              
              String port = null;
              String dbpassword = null;
              Pattern p = Pattern.compile(regex);

              Matcher matcher = p.matcher(appuser_endpoint);
              if (matcher.find()) {
                int count = matcher.groupCount();
                port = matcher.group(1);
                dbpassword = matcher.group(2);
              }

              // The first endpoint seen sets PORT; containsKey is also true after a null was
              // stored, so a non-matching first URL leaves the port null.
              if (!dbentry.containsKey(PORT))
                dbentry.put(PORT, port);

              // Each AppUser endpoint replaces any earlier appuser map, so the last one found
              // wins.
              Map<String, String> appuserMap = new HashMap<String, String>();
              dbentry.put(APPUSER, appuserMap);
              appuserMap.put(DBPASSWORD, dbpassword);
              appuserMap.put(JDBCURL, appuser_endpoint);
            }

            if (endpoint.containsKey(APPDBAENDPOINT)) {
              appdba_endpoint = (String)endpoint.get(APPDBAENDPOINT);
              
              String port = null;
              String dbpassword = null;
              Pattern p = Pattern.compile(regex);

              Matcher matcher = p.matcher(appdba_endpoint);
              if (matcher.find()) {
                int count = matcher.groupCount();
                port = matcher.group(1);
                dbpassword = matcher.group(2);
              }

              if (!dbentry.containsKey(PORT))
                dbentry.put(PORT, port);

              // Same parsing and last-one-wins rule for the AppDBA endpoint, stored under appdba.
              Map<String, String> appdbaMap = new HashMap<String, String>();
              dbentry.put(APPDBA, appdbaMap);
              appdbaMap.put(DBPASSWORD, dbpassword);
              appdbaMap.put(JDBCURL, appdba_endpoint);
            }
          }
         } 
      } 
    } 
    return dbentry;
  }

  /**
   * Passes a null query to the filtered variant.
   */
  public static List<Map<String, Object>> getDatabasList() {
    return getDatabasList(null);
  }

  /**
   * Picks one file from the deployment's folder by type. APPMODEL returns the attributes of the
   * model's first node, and PARAMETER returns a map holding only the decoded app DBA password
   * under dbpassword. A missing folder counts as an empty listing, and any other type yields null.
   */
  public static Map<String, Object> getDBDeployment(String dbID, String type) {

    checkRelativePath(dbID);
    List<String> dbdeploymentFileList = new ArrayList<String>();
    try {
      dbdeploymentFileList = StorehouseManager.getList(DEPLOYMENTPATH + dbID + "/");
    }
    catch (MaestroResourceNotFoundException e) {
      System.out.println("ignore...");
    }

    String path = null;
    // The loop stops at the first file whose name contains the type. If none matches, path stays
    // null and an empty map is returned for a known type.
    for (String str : dbdeploymentFileList) {
      if ((type.equals(APPMODEL) && (str.contains(APPMODEL))) ||
          ((type.equals(PARAMETER) && (str.contains(PARAMETER))))) {
        path = DEPLOYMENTPATH + dbID + "/" + str;
        break;
      }
    }
    if (path == null) {
      return (type.equals(APPMODEL) || type.equals(PARAMETER)) ? new HashMap<String, Object>() : null;
    }
    
    Map<String, Object> results = (Map<String, Object>) StorehouseManager.getDecodeResult(path);
    
    if (type.equals(APPMODEL)) {
      // Expects the decoded file to hold model.nodes with at least one node, and returns that
      // first node's attributes map.
      Map<String, Object> model = (Map<String, Object>)results.get(MODEL);
      List nodes = (List)model.get(NODES);
      Map<String, Object> attributes = (Map<String, Object>)((Map<String, Object>)nodes.get(0)).get("attributes");
      
      return attributes;

    } else if (type.equals(PARAMETER)) {

      Map<String, Object> attributes = new HashMap<String, Object>();
      // Each top-level value is read as a parameter map; the one whose id is DB2.APPDBAPASSWORD
      // has its value decoded with XOREncoder, and if several match, the last one iterated wins.
      for ( Map.Entry<String, Object> entry : results.entrySet()) {
        Map<String, Object> parameters = (Map<String, Object>)entry.getValue();
        for (String key : parameters.keySet()) {
          if (key.equals(ID) && 
              ((String)parameters.get(ID)).equals(APPDBAPASSWORD)) {

            String parameterValue = (String)parameters.get(VALUE);
            parameterValue = XOREncoder.decode(parameterValue);
            attributes.put(DBPASSWORD, parameterValue);

          }
        }
      }
      return attributes;
    }
    return null;
  }

  /**
   * Lists deployments of pattern type dbaas at version 1.1 matching query, each as id, dbname,
   * start_time, status and creator; a true roleError replaces the status with FAILED. Every entry
   * costs one app model read from the storehouse.
   */
  public static List<Map<String, Object>> getDatabasList(Map<String, String> query) {

    List<Map<String, Object>> dblists = new ArrayList<Map<String, Object>>();

    List<Map<String, Object>> deployments = PatternTypeManager.getDeploymentsWithDetails(PATTERNTYPE, "1.1", query);
    for (Map<String, Object> deployment : deployments) { 
      String dbID = (String)deployment.get(ID);
      String creator = (String)deployment.get(CREATOR);
      String status = (String)deployment.get(ACTUAL);
      String start_time = (String)deployment.get(START_TIME);
      
      Map<String, Object> dbentry = new HashMap<String, Object>();
      dbentry.put(ID, dbID);
      
      Map<String, Object> map = getDBDeployment(dbID, APPMODEL);

      if (map.containsKey(DBNAME)) 
        dbentry.put(DBNAME, map.get(DBNAME));

      dbentry.put(START_TIME, start_time);
      dbentry.put(STATUS, status);
      dbentry.put(CREATOR, creator);
      
      if (deployment.get(ROLE_ERROR) != null && (boolean)deployment.get(ROLE_ERROR)) {
        dbentry.put(STATUS, "FAILED");
      }

      dblists.add(dbentry);
    } 
    
    return dblists;
  }

    
  /**
   * Builds the same entries as getDatabasList, but from DeploymentManager's listing for query
   * instead of one restricted to the dbaas 1.1 pattern type.
   */
  public static List<Map<String, Object>> getDatabasListWithoutVersion(Map<String, String> query) {

    List<Map<String, Object>> dblists = new ArrayList<Map<String, Object>>();

    List<Map<String, Object>> deployments = DeploymentManager.getListWithDetails(query);
    for (Map<String, Object> deployment : deployments) { 
      String dbID = (String)deployment.get(ID);
      String creator = (String)deployment.get(CREATOR);
      String status = (String)deployment.get(ACTUAL);
      String start_time = (String)deployment.get(START_TIME);
      
      Map<String, Object> dbentry = new HashMap<String, Object>();
      dbentry.put(ID, dbID);
      
      Map<String, Object> map = getDBDeployment(dbID, APPMODEL);

      if (map.containsKey(DBNAME)) 
        dbentry.put(DBNAME, map.get(DBNAME));

      dbentry.put(START_TIME, start_time);
      dbentry.put(STATUS, status);
      dbentry.put(CREATOR, creator);
      
      if (deployment.get(ROLE_ERROR) != null && (boolean)deployment.get(ROLE_ERROR)) {
        dbentry.put(STATUS, "FAILED");
      }

      dblists.add(dbentry);
    } 
    
    return dblists;
  }

}
