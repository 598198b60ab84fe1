package com.ibm.maestro.monitor.leader.compute;

import com.ibm.json.java.JSONObject;

/**
 * Interface for computing simple statistics over metrics
 * 
 * 
 */
public interface MetricComputeUtility
{
	/**
	 * Callers add metric data to the result
	 * 
	 * @param metricData
	 */
	void addMetricData(JSONObject metricData);

	/**
	 * Callers get statistics results of this computing utility
	 * 
	 * @return result.
	 */
	JSONObject getResult();

}
