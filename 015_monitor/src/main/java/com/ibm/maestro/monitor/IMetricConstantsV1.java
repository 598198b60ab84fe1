/*
 * Holds the version 1 spellings of the metric service's collector names, metadata keys, metric
 * keys, status keys and values, categories and attribute names. Keys here are mostly camelCase or
 * Capitalized_With_Underscores, while IMetricConstants uses lower snake_case for the same ideas.
 * Key lookups match on exact case and spelling, so code must use the set that matches the tree's
 * version value. Every field is an implicitly static final String literal, and there are no
 * Object-typed keys or helper methods.
 */
package com.ibm.maestro.monitor;

/**
 * Metric service constants.
 */

public interface IMetricConstantsV1 {
    // Version of IMetricConstantsV1
    public long VERSION_1 = 1;
    /**
     * VERSION equals VERSION_1 (1); this interface declares no VERSION_2.
     */
    public long VERSION = VERSION_1;
    
    // Metric collectors
    public String METRIC_COLLECTOR_ITMOS = "ITMOS";
    public String METRIC_COLLECTOR_SCRIPT = "SCRIPT";
    public String METRIC_COLLECTOR_WCA = "WCA";    
    
    // Metadata keys
    public String METADATA_KEY_ATTRIBUTENAME = "attributeName";
    public String METADATA_KEY_METRICNAME = "metricName";
    public String METADATA_KEY_METRICTYPE = "metricType";
    public String METADATA_KEY_METRICS = "metrics";
    /**
     * updateInterval matches ICollectorConstantsV1.LABEL_POLLINTERVAL, so the two V1 classes
     * agree, just as update_interval is shared by the current pair.
     */
    public String METADATA_KEY_UPDATE_INTERVAL = "updateInterval";
    
    // Metadata metric types
    public String METADATA_METRICTYPE_STRING = "STRING";
    public String METADATA_METRICTYPE_COUNTER = "COUNTER";
    public String METADATA_METRICTYPE_RANGE = "RANGE";
    public String METADATA_METRICTYPE_PERCENT = "PERCENT";
    
    // Metrics keys
    public String METRIC_KEY_VERSION = "version";
    public String METRIC_KEY_ALL = "all";
    public String METRIC_KEY_CACHE = "cache";
    public String METRIC_KEY_MINUTES = "minutes";
    /**
     * CATEGORIES is upper case here but lower case in IMetricConstants, while SERVERS and ROLES
     * are upper case in both.
     */
    public String METRIC_KEY_CATEGORIES = "CATEGORIES";
    public String METRIC_KEY_SERVERS = "SERVERS";
    public String METRIC_KEY_ROLES = "ROLES";
    public String METRIC_KEY_CATEGORY = "Category";
    public String METRIC_KEY_PRIVATEIP = "Private_IP";
    public String METRIC_KEY_CONTENT = "Content";
    public String METRIC_KEY_METADATA = "Metadata";
    public String METRIC_KEY_TIMESTAMP = "Time_Stamp";
    public String METRIC_KEY_STARTTIME = "Start_Time";
    public String METRIC_KEY_ENDTIME = "End_Time";
    public String METRIC_KEY_COLLECTOR = "Collector";
    public String METRIC_KEY_SERVERNAME = "Server_Name";
    public String METRIC_KEY_ROLENAME = "Role_Name";
    public String METRIC_KEY_VM_TIMESTAMP = "VM_Time_Stamp";  // vm time stamp

    // Status keys
    public String METRIC_STATUS_MASTER = "masterNode";
    /**
     * Status keys are camelCase here, such as masterIP and deploymentId. Only availability and
     * state read the same as in IMetricConstants.
     */
    public String METRIC_STATUS_MASTERIP = "masterIP";
    public String METRIC_STATUS_MASTERNAME = "masterName";
    public String METRIC_STATUS_MONITORMODE = "monitorMode";
    public String METRIC_STATUS_IAASPROVIDER = "iaasProvider";
    public String METRIC_STATUS_AVAILABILITY = "availability";
    public String METRIC_STATUS_STATE = "state";
    public String METRIC_STATUS_DEPLOYMENTID = "deploymentId";
    
    // Metric values
    public String METRIC_STATUS_NORMAL = "NORMAL";
    public String METRIC_STATUS_WARNING = "WARNING";
    public String METRIC_STATUS_CRITICAL = "CRITICAL";
    public String METRIC_STATUS_UNKNOWN = "UNKNOWN";
    
    // Metric categories
    public String METRIC_CATEGORY_CPU = "CPU";
    public String METRIC_CATEGORY_MEMORY = "MEMORY";
    public String METRIC_CATEGORY_DISK = "DISK";
    public String METRIC_CATEGORY_NETWORK = "NETWORK";
    public String METRIC_CATEGORY_STATE = "STATE";
    public String METRIC_CATEGORY_STORAGE = "STORAGE";
    /**
     * PaaS is the only mixed-case category name and appears only in this version.
     */
    public String METRIC_CATEGORY_PAAS = "PaaS";
    public String METRIC_CATEGORY_FFDC = "FFDC";
    
    // FFDC keys
    public String METRIC_FFDC_MESSAGEID = "messageId";
    public String METRIC_FFDC_MESSAGE = "message";
    public String METRIC_FFDC_CAUSE = "cause";
    public String METRIC_FFDC_CLASS = "class";
    public String METRIC_FFDC_METHOD = "method";

    // Metrics attribute names:
    
    // CPU category
    public String METRIC_CPU_BUSYCPU = "Busy_CPU";
    
    // STORAGE category
    public String METRIC_STORAGE_RESERVED = "Storage_Reserved";
 
    // MEMORY category
    public String METRIC_MEMORY_MEMUSEDPCT = "Memory_Used_Percent";
    public String METRIC_MEMORY_MEMTOTAL = "Memory_Total";
    public String METRIC_MEMORY_MEMUSED = "Memory_Used";
    public String METRIC_MEMORY_MEMFREE = "Memory_Free";
    public String METRIC_MEMORY_MEMCACHE = "Memory_Cache";
    
    // DISK category
    public String METRIC_DISK_BLKRDSSEC = "Blocks_Reads_Per_Second";
    public String METRIC_DISK_BLKWRTNSEC = "Blocks_Written_Per_Second";
    
    // NETWORK category
    public String METRIC_NETWORK_RECBPS = "Bytes_Received_per_sec";
    /**
     * These names state bytes per second under RECBPS and TRANSBPS. IMetricConstants uses
     * megabytes under RECMBPS and TRANSMBPS, so both the constant name and the unit differ between
     * versions.
     */
    public String METRIC_NETWORK_TRANSBPS = "Bytes_Transmitted_per_sec";
    
    // Attribute name for ICollector to pass column headers to ITMOS
    public String METRIC_HIST_HEADERTAG = "com.ibm.maestro.monitor.leader.historical.HEADER";
}
