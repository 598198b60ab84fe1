package com.ibm.maestro.monitor;

/**
 * Defines constants for metric collectors.
 */

public class ICollectorConstantsV1 {
    // Version of ICollectorConstantsV1
    public static final long VERSION_1 = 1;
    /**
     * Pairs with the camel-case texts below.
     */
    public static final long VERSION = VERSION_1;
    
    // Keys in the collector metadata
    public static final String LABEL_VERSION = "version";
    public static final String LABEL_CATEGORIES = "categories";
    public static final String LABEL_CONFIG = "config";
    /**
     * Camel case in version 1, while version 2 uses "update_interval".
     */
    public static final String LABEL_POLLINTERVAL = "updateInterval";

    // Keys in the collector return values
    public static final String LABEL_ROLENAME = "role";
    public static final String LABEL_SERVERNAME = "node";
    public static final String LABEL_COLLECTOR = "collector";

    // Default values for collector configuration attributes
    public static final String DEFAULT_RC = "0"; 
	/**
	 * Same strings as version 2. The default of 15 lies within 5 to 60, so parse them before
	 * comparing.
	 */
	public static final String DEFAULT_TIMEOUT = "15";
	public static final String MIN_TIMEOUT = "5";
	public static final String MAX_TIMEOUT = "60";
}
