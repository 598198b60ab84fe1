package com.ibm.maestro.monitor;

/**
 * Defines constants for metric collectors.
 */

public class ICollectorConstants {
    // Version of ICollectorConstants
    public static final long VERSION_1 = 1;
    public static final long VERSION_2 = 2;
    /**
     * Pairs with the snake_case texts below.
     */
    public static final long VERSION = VERSION_2;
    
    // Keys in the collector metadata
    public static final String LABEL_VERSION = "version";
    public static final String LABEL_CATEGORIES = "categories";
    public static final String LABEL_CONFIG = "config";
    /**
     * Snake case in version 2, while ICollectorConstantsV1 uses "updateInterval", so the key
     * looked up must match the metadata's version.
     */
    public static final String LABEL_POLLINTERVAL = "update_interval";

    // Keys in the collector return values
    public static final String LABEL_ROLENAME = "role";
    public static final String LABEL_SERVERNAME = "node";
    public static final String LABEL_COLLECTOR = "collector";

    // Default values for collector configuration attributes
    public static final String DEFAULT_RC = "0"; 
	/**
	 * These are strings and must be parsed before comparing. The default of 15 lies inside the
	 * range 5 to 60, so keep it inside if either bound changes.
	 */
	public static final String DEFAULT_TIMEOUT = "15";
	public static final String MIN_TIMEOUT = "5";
	public static final String MAX_TIMEOUT = "60";
}
