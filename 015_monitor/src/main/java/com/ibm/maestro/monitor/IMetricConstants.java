/*
 * Gathers the names shared by the metric service and its collectors: collector kinds, metadata
 * keys, JSON tree keys, status and scaling values, category names and per-category attribute
 * names. Every field is implicitly public, static and final, so implementing or importing classes
 * can read them by simple name. Most are String literals. A group of keys is typed Object and set
 * by calling the static init methods at the end of the interface. Each of those methods returns
 * one fixed string, so the key text is the same, but the field is not a compile-time constant. The
 * lower snake_case spellings here are the version 2 forms, and IMetricConstantsV1 holds the older
 * spellings for the same ideas.
 */
package com.ibm.maestro.monitor;

/**
 * Metric service constants.
 */

public interface IMetricConstants {
    // Version of IMetricConstants
    public long VERSION_1 = 1;
    public long VERSION_2 = 2;
    /**
     * VERSION equals VERSION_2 (2), and the key spellings below are the version 2 ones, for
     * example update_interval here against updateInterval in IMetricConstantsV1.
     */
    public long VERSION = VERSION_2;
    
    // Metric collectors
    public String METRIC_COLLECTOR_ITMOS = "ITMOS";
    public String METRIC_COLLECTOR_SCRIPT = "SCRIPT";
    /**
     * ESX is listed only in this version; IMetricConstantsV1 names ITMOS, SCRIPT and WCA alone.
     */
    public String METRIC_COLLECTOR_ESX = "ESX";
    public String METRIC_COLLECTOR_WCA = "WCA";
    
    // Metadata keys
    public String METADATA_KEY_ATTRIBUTENAME = "attribute_name";
    public String METADATA_KEY_METRICNAME = "metric_name";
    public String METADATA_KEY_METRICTYPE = "metric_type";
    public String METADATA_KEY_METRICS = "metrics";
    /**
     * Same text as ICollectorConstants.LABEL_POLLINTERVAL. JSON keys match on exact spelling and
     * case, so if one of the two changes alone they stop naming the same entry.
     */
    public String METADATA_KEY_UPDATE_INTERVAL = "update_interval";
    
    // Metadata metric types
    public String METADATA_METRICTYPE_STRING = "STRING";
    public String METADATA_METRICTYPE_COUNTER = "COUNTER";
    public String METADATA_METRICTYPE_RANGE = "RANGE";
    public String METADATA_METRICTYPE_PERCENT = "PERCENT";
    
    // Metrics keys
    public String METRIC_KEY_SERVERS = "SERVERS";
    /**
     * SERVERS, ROLES and ROLETYPES are upper case, unlike the other keys, matching the deployment
     * summary shape documented on IMetricService.getDeployment.
     */
    public String METRIC_KEY_ROLES = "ROLES";
    public String METRIC_KEY_ROLETYPES = "ROLETYPES";
    public String METRIC_KEY_APPLIANCE = "appliance";
    public String METRIC_KEY_APPLICATION = "application";
    /**
     * Typed Object and filled by a static method call, so the value is set when the interface
     * initializes instead of being inlined into callers as a constant. It cannot be used as a
     * switch case label, and callers that need a String must cast it or call toString.
     */
    public Object METRIC_KEY_DEPLOYMENT = initMetricKeyDeployment();
    public Object METRIC_KEY_CONNECTORS = initMetricKeyConnectors();
    public String METRIC_KEY_VERSION = "version";
    public String METRIC_KEY_ALL = "all";
    public String METRIC_KEY_SERVERNAME = "server_name";
    public String METRIC_KEY_ROLENAME = "role_name";
    public String METRIC_KEY_CACHE = "cache";
    public String METRIC_KEY_MINUTES = "minutes";
    public String METRIC_KEY_CATEGORIES = "categories";
    public String METRIC_KEY_CATEGORY = "category";
    public String METRIC_KEY_PRIVATEIP = "private_ip";
    public String METRIC_KEY_PRIVATEHOSTNAME = "private_hostname";
    /**
     * Same Object pattern as METRIC_KEY_DEPLOYMENT, while the private_ip and private_hostname keys
     * just above stay plain String constants.
     */
    public Object METRIC_KEY_PUBLICHOSTNAME = initMetricKeyPublicHostname();
    public Object METRIC_KEY_PUBLICIP = initMetricKeyPublicIp();
    public String METRIC_KEY_CONTENT = "content";
    public String METRIC_KEY_METADATA = "metadata";
    public String METRIC_KEY_TIMESTAMP = "time_stamp";
    public String METRIC_KEY_STARTTIME = "start_time";
    public String METRIC_KEY_ENDTIME = "end_time";
    public String METRIC_KEY_COLLECTOR = "collector";
    public String METRIC_KEY_VM_TIMESTAMP = "vm_time_stamp";
    public String METRIC_KEY_HYPERVISORUUID = "hypervisor_uuid";
    public String METRIC_KEY_HYPERVISORHOSTNAME = "hypervisor_hostname";
    public String METRIC_KEY_VMID = "vm_id";
    public String METRIC_KEY_VMUUID = "vm_uuid";
    public String METRIC_KEY_VMNAME = "vm_name";
    public String METRIC_KEY_ROLETYPE = "role_type";
    public String METRIC_KEY_PATTERNTYPE = "pattern_type";
    public String METRIC_KEY_PATTERNVERSION = "pattern_version";
    /**
     * Its value, state, is the same text as METRIC_STATUS_STATE, so both name the same JSON key.
     * Compare either one with equals.
     */
    public Object METRIC_KEY_STATE = initMetricKeyState();
    public String METRIC_KEY_AGGREGATE = "aggregate";
    public String METRIC_KEY_HEALTH = "health";
    public String METRIC_KEY_HEALTH_URL = "health_url";
    /**
     * display_metrics and display_role appear in the role metadata, realtime, cache and historical
     * shapes documented on IMetricService.
     */
    public String METRIC_KEY_DISPLAYMETRICS = "display_metrics";
    public String METRIC_KEY_DISPLAYROLE = "display_role";
    
    // Status keys
    public String METRIC_STATUS_MASTER = "master_node";
    /**
     * Keys of the all object returned by IMetricService.getStatus. The documented values of
     * monitor_mode are the four collector names above plus NONE and INTERNAL.
     */
    public String METRIC_STATUS_MASTERIP = "master_ip";
    public String METRIC_STATUS_MASTERNAME = "master_name";
    public String METRIC_STATUS_MONITORMODE = "monitor_mode";
    public String METRIC_STATUS_IAASPROVIDER = "iaas_provider";
    public String METRIC_STATUS_AVAILABILITY = "availability";
    public String METRIC_STATUS_STATE = "state";
    public String METRIC_STATUS_DEPLOYMENTID = "deployment_id";
    /**
     * deployment_id is held twice, as METRIC_STATUS_DEPLOYMENTID (String) and here as an Object
     * key. availability is likewise held as METRIC_STATUS_AVAILABILITY and
     * METRIC_KEY_AVAILABILITY. Each pair holds equal text.
     */
    public Object METRIC_KEY_DEPLOYMENTID = initMetricKeyDeploymentId();
    public String METRIC_KEY_DEPLOYMENTSTATUS = "deployment_status";
    public String METRIC_KEY_DEPLOYMENTNAME = "deployment_name";
    public String METRIC_KEY_VSID = "vs_id";
    public String METRIC_KEY_CLOUDGROUPID = "cloud_group_id";
    public String METRIC_KEY_ENVPROFILEID = "env_profile_id";
    public Object METRIC_KEY_AVAILABILITY = initMetricKeyAvailability();
    public Object METRIC_KEY_RUNTIMEENV = initMetricKeyRuntimeEnv();
    public Object METRIC_KEY_PLATFORM = initMetricKeyPlatform();
    public Object METRIC_KEY_APPLIANCEID = initMetricKeyApplianceId();
    public Object METRIC_KEY_APPLIANCENAME = initMetricKeyApplianceName();
    public Object METRIC_KEY_APPLIANCEGROUP = initMetricKeyApplianceGroup();
    public Object METRIC_KEY_APPLIANCETYPE = initMetricKeyApplianceType();
    public Object METRIC_KEY_APPLICATIONID = initMetricKeyApplicationId();
    public Object METRIC_KEY_APPLICATIONNAME = initMetricKeyApplicationName();
    public Object METRIC_KEY_APPLICATIONWORKLOAD = initMetricKeyApplicationWorkload();
    /**
     * The connector name key is the bare word name, not a connector_ prefixed key like the three
     * after it.
     */
    public Object METRIC_KEY_CONNECTORNAME = initMetricKeyConnectorName();
    public Object METRIC_KEY_CONNECTORTYPE = initMetricKeyConnectorType();
    public Object METRIC_KEY_CONNECTORADDRESS = initMetricKeyConnectorAddress();
    public Object METRIC_KEY_CONNECTOREXTERNALURI = initMetricKeyConnectorExternalUri();
    
    // Metric values
    public String METRIC_STATUS_NORMAL = "NORMAL";
    /**
     * NORMAL, WARNING, CRITICAL and UNKNOWN are spelled the same in IMetricConstantsV1.
     */
    public String METRIC_STATUS_WARNING = "WARNING";
    public String METRIC_STATUS_CRITICAL = "CRITICAL";
    public String METRIC_STATUS_UNKNOWN = "UNKNOWN";
    /**
     * Scaling state values, which IMetricConstantsV1 does not have. SCALEOUT and SCALEIN each have
     * a PENDING and an ACTIVE form.
     */
    public String METRIC_SCALING_DISABLED = "DISABLED";
    public String METRIC_SCALING_ENABLED = "ENABLED";
    public String METRIC_SCALING_SCALEOUT_PENDING = "SCALEOUT_PENDING";
    public String METRIC_SCALING_SCALEOUT_ACTIVE = "SCALEOUT_ACTIVE";
    public String METRIC_SCALING_SCALEIN_PENDING = "SCALEIN_PENDING";
    public String METRIC_SCALING_SCALEIN_ACTIVE = "SCALEIN_ACTIVE";
    public String METRIC_SCALING_ERROR = "ERROR";
    public String METRIC_SCALING_PAUSED = "PAUSED";
    public String METRIC_SCALING_MAINTENANCE = "MAINTENANCE";
    /**
     * Workload flags are the upper-case strings TRUE and FALSE, not JSON booleans, so they are
     * compared as text.
     */
    public String METRIC_WORKLOAD_TRUE = "TRUE";
    public String METRIC_WORKLOAD_FALSE = "FALSE";
    
    // Metric categories
    public String METRIC_CATEGORY_CPU = "CPU";
    public String METRIC_CATEGORY_MEMORY = "MEMORY";
    public String METRIC_CATEGORY_DISK = "DISK";
    public String METRIC_CATEGORY_NETWORK = "NETWORK";
    public String METRIC_CATEGORY_STATE = "STATE";
    public String METRIC_CATEGORY_STORAGE = "STORAGE";
    /**
     * IMetricConstantsV1 has PaaS where this list has SCALING; the other seven category names are
     * identical in both.
     */
    public String METRIC_CATEGORY_SCALING = "SCALING";
    public String METRIC_CATEGORY_FFDC = "FFDC";
    
    // FFDC keys
    public String METRIC_FFDC_MESSAGEID = "message_id";
    /**
     * message_id is the only FFDC field spelled differently from IMetricConstantsV1, which uses
     * messageId.
     */
    public String METRIC_FFDC_MESSAGE = "message";
    public String METRIC_FFDC_CAUSE = "cause";
    public String METRIC_FFDC_CLASS = "class";
    public String METRIC_FFDC_METHOD = "method";

    // Metrics attribute names:
    
    // CPU category
    public String METRIC_CPU_BUSYCPU = "busy_cpu";
    
    // STORAGE category
    public String METRIC_STORAGE_RESERVED = "storage_reserved";
 
    // MEMORY category
    public String METRIC_MEMORY_MEMUSEDPCT = "memory_used_percent";
    public String METRIC_MEMORY_MEMTOTAL = "memory_total";
    public String METRIC_MEMORY_MEMUSED = "memory_used";
    public String METRIC_MEMORY_MEMFREE = "memory_free";
    public String METRIC_MEMORY_MEMCACHE = "memory_cache";
    
    // DISK category
    public String METRIC_DISK_BLKRDSSEC = "blocks_reads_per_second";
    public String METRIC_DISK_BLKWRTNSEC = "blocks_written_per_second";
    
    // NETWORK category
    public String METRIC_NETWORK_RECMBPS = "megabytes_received_per_sec";
    /**
     * The attribute names here state megabytes per second. IMetricConstantsV1 states bytes per
     * second under the different constant names RECBPS and TRANSBPS, so moving between versions
     * changes both the constant and the unit.
     */
    public String METRIC_NETWORK_TRANSMBPS = "megabytes_transmitted_per_sec";
    
    // Attribute name for ICollector to pass column headers to ITMOS
    public String METRIC_HIST_HEADERTAG = "com.ibm.maestro.monitor.leader.historical.HEADER";
    
    // Initializers for the metric keys declared as Object
    static Object initMetricKeyDeployment() {
        // Each init method returns one literal and has no other effect, so every call yields an
        // equal string.
        return "deployment";
    }

    static Object initMetricKeyConnectors() {
        return "connectors";
    }

    static Object initMetricKeyPublicHostname() {
        return "public_hostname";
    }

    static Object initMetricKeyPublicIp() {
        return "public_ip";
    }

    static Object initMetricKeyState() {
        return "state";
    }

    static Object initMetricKeyDeploymentId() {
        return "deployment_id";
    }

    static Object initMetricKeyAvailability() {
        return "availability";
    }

    static Object initMetricKeyRuntimeEnv() {
        return "runtime_env";
    }

    static Object initMetricKeyPlatform() {
        return "platform";
    }

    static Object initMetricKeyApplianceId() {
        return "appliance_id";
    }

    static Object initMetricKeyApplianceName() {
        return "appliance_name";
    }

    static Object initMetricKeyApplianceGroup() {
        return "appliance_group";
    }

    static Object initMetricKeyApplianceType() {
        return "appliance_type";
    }

    static Object initMetricKeyApplicationId() {
        return "application_id";
    }

    static Object initMetricKeyApplicationName() {
        return "application_name";
    }

    static Object initMetricKeyApplicationWorkload() {
        return "workload";
    }

    static Object initMetricKeyConnectorName() {
        return "name";
    }

    static Object initMetricKeyConnectorType() {
        return "connector_type";
    }

    static Object initMetricKeyConnectorAddress() {
        return "connector_address";
    }

    static Object initMetricKeyConnectorExternalUri() {
        // Last of the initializers. The Object fields above are assigned in declaration order when
        // the interface initializes, but each init method they call depends on nothing else, so
        // that order does not change their values.
        return "connector_external_uri";
    }
}
