package com.ibm.maestro.monitor;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Defines interface for metric service.
 */

public interface IMetricService {
    // Version of IMetricService
    long VERSION = 1;
    
    /**
     * Initialize metric service.  This should be called immediately after
     * instantiation.
     */
    void init();
    
    /**
     * Shutdown metric service.  All child collectors will be stopped prior
     * to shutdown.  This will cause all metric data to be discarded.
     */
    void shutdown();
        
    /**
     * Get status about master leader node.  Returned if successful:
     * {
     *   "version": (long) 1,
     *   "all": {
     *     "master_node": (string) nodeName,
     *     "monitor_mode": (string) SCRIPT|WCA|ESX|ITMOS|NONE|INTERNAL,
     *     "iaas_provider": [(string) TEST|PURECLOUD|amazon|ibmsce|openstack|RHEV|softlayer|vcoi,]
     *     "state": (string) not_ready|provisioning|configuring|starting|
     *                       started|failed|completing|completed|locked|
     *                       locked_ignore|unknown,
     *     "deployment_id": (string) deploymentId,
     *     "availability_count": (long) min|max|min_in_progress|max_in_progress...,
     *     "collector": (long) <collector_start_time>
     *   },
     *   "time_stamp": (long) <last_poll_time>
     * }
     * NULL will be returned in the event of an error.
     * @return Master node status.
     */
    JSONObject getStatus();
    
    /**
     * Get metrics about the deployment:
     * {
     *   "version": (long) 1,
     *   "all": {
     *     "ROLES": (long) <number_of_roles>,
     *     "SERVERS": (long) <number_of_servers>,
     *     "ROLETYPES": {
     *       "<roleName>": (long) <roleInstanceCount>,
     *       ...
     *     },
     *     "collector": (long) <collector_start_time>,
     *     "summary": {
     *       "name": (string) summary
     *     }
     *   },
     *   "time_stamp": (long) <last_poll_time>
     * }
     * NULL will be returned in the event of an error.
     * @return Deployment metrics.
     */
    JSONObject getDeployment();
    
    /**
     * Get a list of servers.  This will return an array of known servers
     * in the plan.  An empty array will be returned if there are no servers.
     * Otherwise, the list of servers:
     * [
     *   {
     *     "name": (string) <resource_node_name>,
     *     "private_ip": (string) <private_ip>,
     *     "private_hostname": (string) <private_hostname>
     *   },
     *   ...
     * ]
     * @return List of servers.
     */
    JSONArray getServers();
    
    /**
     * Get information about the given server.  If the server is not found,
     * null will be returned.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "private_ip": (string) <private_ip>,
     *   "private_hostname": (string) <private_hostname>,
     *   "hostname": (string) <public_hostname>,
     *   "ip": (string) <public_ip>,
     *   ...any other IaaS-provided information
     * }
     * NULL will be returned in the event of an error or server not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param serverName The name of the server.
     * @return Metrics for the server.
     */
    JSONObject getServerMetadata(String deploymentId, String serverName);
    
    /**
     * Get current metrics for the given server.  The supported categories
     * are CPU, MEMORY, DISK, NETWORK and STATE.  Specify "all" to include
     * all categories.  If no metrics for server exist or server doesn't exist,
     * null will be returned.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "all": {
     *     "SERVERS": (long) 0,
     *     "collector": (long) 123456,
     *     "time_stamp": (long) 1234567
     *   },
     *   "time_stamp": (long) 1234567,
     *   "categories": {
     *     "<category>": {
     *       "<metricName>": (string) metric,
     *       ...
     *     },
     *     ...
     *   }
     * }
     * NULL will be returned in the event of an error or server not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param serverName The name of the server.
     * @return Metrics for the server.
     */
    JSONObject getServerRealtime(String deploymentId, String serverName);
       
    /**
     * Get cached metrics for the given server.  The supported categories
     * are CPU, MEMORY, DISK, NETWORK and STATE.  Specify "all" to include
     * all categories.  If no metrics for server exist or server doesn't exist,
     * null will be returned.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "all": "cache",
     *   "collector": (long) start_time,
     *   "time_stamp": (long) last_poll_time,
     *   "up_to_date": (boolean) true, // or false if cache older than 1 hour
     *   "minutes": (long) minutes, // minutes between current time and time stamp
     *   "categories": {
     *     "<category>": {
     *       "<metricName>": (string) metric,
     *       ...
     *     }
     *   }
     * }
     * NULL will be returned in the event of an error or server not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param serverName The name of the server.
     * @return Metrics for the server.
     */
    JSONObject getServerCache(String deploymentId, String serverName);
    
    /**
     * Get historical metrics for the given server.  The supported categories
     * are CPU, MEMORY, DISK, NETWORK and STATE.  Specify "all" to include
     * all categories.  If no metrics for server exist or server doesn't exist,
     * null will be returned.  A historical range is specified by startTime
     * and endTime.  If omitted, they will be populated with default values.
     * A timezone can also be included in the String, such as America/New_York.
     * Otherwise:
     * {
     *   "version": (long) 1,
     *   "all": {
     *     "collector": (long) start_time,
     *     "time_stamp": (long) last_poll_time,
     *     "start_time": (long) startTime,
     *     "end_time": (long) endTime
     *   },
     *   "categories": {
     *     "<category>": {
     *       "<metricName>": (string) metric,
     *       ...
     *     }
     *   }
     * }
     * NULL will be returned in the event of an error or server not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param serverName The name of the server.
     * @return Metrics for the server.
     */
    JSONObject getServerHistorical(String deploymentId, String serverName,
                                          String category, long startTime, long endTime);
    
    /**
     * Get a list of roles.  This will return an array of roles that are
     * part of the plan.  An empty array will be returned if there are
     * no roles.  Otherwise, a list of role names:
     * [
     *   ...
     *   (string) <roleName>
     *   ...
     * ]
     * @return List of roles.
     */
    JSONArray getRoles();
    
    /**
     * Get information about the given role.  If the role doesn't exist
     * or an error occurred, null will be returned.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "role_name": (string) <roleName>,
     *   "role_type": (string) <roleType>,
     *   "pattern_type": (string) <patternType>,
     *   "pattern_version": (string) <patternVersion>,
     *   "display_role": (string) <displayRole>,
     *   "display_metrics": (string) <displayMetrics>,
     *   "servers": {
     *     "<serverName>": {
     *       "private_ip": (string) <privateIp>,
     *       "private_hostname": (string) <privateHostname>,
     *       "hostname": (string) <hostname>,
     *       "ip": (string) <ip>,
     *       "vm_id": (string) <vm_id>,
     *       "vm_uuid": (string) <vm_uuid>,
     *       "vm_name": (string) <vm_name>,
     *       "hypervisor_uuid": (string) <hypervisor_uuid>,
     *       "hypervisor_hostname": (string) <hypervisor_hostname>
     *     },
     *     ...
     *   }
     * }
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param roleName The name of the role.
     * @return Metadata about the role, or null if not found.
     */
    JSONObject getRoleMetadata(String deploymentId, String roleName);
    
    /**
     * Get current aggregated metrics for all servers in a given role.
     * If the role doesn't exist, null will be returned.
     * The supported categories are CPU, MEMORY, DISK, NETWORK and STATE.
     * Specify "all" to include all categories.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "role": (string) <roleName>,
     *   "time_stamp": (long) 1234567,
     *   "collector": (long) 123456,
     *   "display_role": (string) <displayRole>,
     *   "display_metrics": (string) <displayMetrics>,
     *   "servers": (long) <server_count>,
     *   "aggregate": {
     *     "<metricName>": {
     *       "avg": (string) average value of metric across servers,
     *       "min": (string) minimum value of metric across servers,
     *       "max": (string) maximum value of metric across servers,
     *       "<hostname1>": (string) value of metric on server
     *       "<hostname2>": (string) value of metric on server
     *       ...
     *     },
     *     ...
     *   }
     * }
     * NULL will be returned in the event of an error or role not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param roleName The name of the role.
     * @return Metric data about the role.
     */
    JSONObject getRoleRealtime(String deploymentId, String roleName);
        
    /**
     * Get cached metrics for all servers in the given role.  The supported
     * categories are CPU, MEMORY, DISK, NETWORK and STATE.
     * Specify "all" to include all categories.  If no metrics for role exist
     * of the role doesn't exist, null will be returned.  Otherwise:
     * {
     *   "version": (long) 1,
     *   "role": (string) roleName,
     *   "collector": (long) start_time,
     *   "time_stamp": (long) last_poll_time,
     *   "up_to_date": (boolean) true, // or false if cache older than 1 hour
     *   "minutes": (long) minutes, // minutes between current time and time stamp
     *   "display_role": (string) <displayRole>,
     *   "display_metrics": (string) <displayMetrics>,
     *   "servers": {
     *     "<serverName>": {
     *       "hostname": (string) <value>,
     *       "category": {
     *         "<metricName>": (string) metric,
     *         ...
     *       },
     *       ...
     *     }
     *   }
     * }
     * NULL will be returned in the event of an error or role not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param roleName The name of the role.
     * @return Metrics for the given role.
     */
    JSONObject getRoleCache(String deploymentId, String roleName);
    
    /**
     * Get historical metrics for all servers in the given role.  The supported
     * categories are CPU, MEMORY, DISK, NETWORK and STATE.
     * Specify "all" to include all categories.  If no metrics exist for the role
     * or the role doesn't exist, null will be returned.
     * A historical range is specified by startTime and endTime.
     * If omitted, they will be populated with default values.
     * A timezone can also be included in the String, such as America/New_York.
     * Otherwise:
     * {
     *   "version": (long) 1,
     *   "collector": (long) start_time,
     *   "role": (string) roleName,
     *   "time_stamp": (long) last_poll_time,
     *   "start_time": (long) startTime,
     *   "end_time": (long) endTime,
     *   "display_role": (string) <displayRole>,
     *   "display_metrics": (string) <displayMetrics>,
     *   "servers": {
     *     "<serverName>": {
     *       "hostname": (string) <value>,
     *       "category": {
     *         "<metricName>": (string) metric,
     *         ...
     *       },
     *       ...
     *     }
     *   }
     * }
     * NULL will be returned in the event of an error or role not found.
     * @param deploymentId The deployment ID, or null for any deployment.
     * @param roleName The name of the role.
     * @return Metrics for the given role.
     */
    JSONObject getRoleHistorical(String deploymentId, String roleName,
                                         String category, long startTime, long endTime);

    /**
     * Post metrics for use by the DSR job.
     * @param attributes A JSON tree containing all the metrics.
     */
    void postMetrics(JSONObject attributes);
}
