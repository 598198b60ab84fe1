package com.ibm.maestro.monitor;

import com.ibm.json.java.JSONObject;

/**
 * Defines interface for collector service.
 */

public interface ICollectorService {
    // Version of ICollectorService
    long VERSION = 1;
    
    /**
     * Create and start the specified collector.  The ID of the created collector
     * will be returned if successful, otherwise, null will be returned.
     * @param attributes Configuration attributes  Must exist and not be null.
     * @return The ID of the created collector, and null if not successful.
     * @throws NullPointerException if attributes is null.
     */
    public String create(JSONObject attributes);
        
    /**
     * Get metadata about given collector.  If an error occurs or collector
     * doesn't exist, null will be returned.  Returned if successful:
     * {
     *   "version": (long) 1,
     *   "config": {
     *     "categories": (string) "CPU|MEMORY|DISK|NETWORK|STATE",
     *     "updateInterval": (long) 1,
     *     collector-specific-attributes
     *   }
     * }
     * @param collectorId The ID of the collector.
     * @return The metadata about given collector.
     */
    public JSONObject getMetadata(String collectorId);      
    
    /**
     * Get metrics for the given collector.  If an error occurs or collector
     * doesn't exist, null will be returned.  Returned if successful:
     * {
     *   "version": (long) 1,
     *   "<collectorId>": {
     *     "metadata": {
     *       "collector": (long) <start_time>,
     *       "time_stamp": (long) <last_poll_time>,
     *       "metrics": {
     *         "PROCESSNAME": {
     *           "CPU|MEMORY|DISK|NETWORK|STATE": {"name@property": (string) metadata},
     *         }
     *       }
     *     },
     *     "roles": {
     *       "<roleName>": {
     *         "metadata": {
     *           "role": (string) <roleName>,
     *           "time_stamp": (long) <last_poll_time>,
     *           "metrics": {
     *             "CPU|MEMORY|DISK|NETWORK|STATE": {"name": (string) metadata},
     *           }
     *         },
     *         "servers": {
     *           "<serverName>" : {
     *             "PROCESSNAME": {
     *               "CPU|MEMORY|DISK|NETWORK|STATE": {"name": (long) metric},
     *             }
     *           }
     *         }
     *       }
     *     }
     *   }
     * }
     * @param collectorId The ID of the collector.
     * @return The metrics of the given collector.
     */
    public JSONObject getMetrics(String collectorId);      
    
    /**
     * Delete and stop the given collector.
     * @param collectorId The ID of the collector.
     */
    public void delete(String collectorId);
}
