/*
 * String constants shared across the wrapper code: the two workload type values matched against
 * image descriptions and license data, a short and a four-part version string, and two deployment
 * status names.
 */
package com.ibm.maestro.util.constants;

public class DBaaSConstants {
    public static final String WORKLOAD_TYPE_OLTP = "Departmental OLTP";
	public static final String WORKLOAD_TYPE_DATAMART = "Dynamic Data Mart";
	public static final String DBASS_VERSION_VR = "1.1";
	public static final String DBASS_VERSION_VRMF = "1.1.0.1";
	public static final String DEPLOYMENT_FAILED = "FAILED";
	public static final String DEPLOYMENT_TERMINATED = "TERMINATED";
}
