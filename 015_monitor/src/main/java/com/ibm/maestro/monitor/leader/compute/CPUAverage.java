/*
 * Averages the busy_cpu value over the metrics passed to addMetricData. Each call adds the parsed
 * value to a running sum and bumps a count; getResult divides the sum by the count and returns it
 * under busy_cpu, or null if nothing was added.
 */
package com.ibm.maestro.monitor.leader.compute;

import com.ibm.json.java.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MetricComputeUtility for computing average of CPU metrics. 
 * 
 */
public class CPUAverage implements MetricComputeUtility
{
	public CPUAverage()
	{
	}

	private final static String CLASS_NAME = CPUAverage.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	JSONObject averageResults = null;
	
	int count = 0;
	double Busy_CPU = 0.0;
	
	@Override
	public void addMetricData(JSONObject metricData) {
		logger.logp(Level.FINEST, CLASS_NAME, "addMetricData", "add metric data to result: " +  metricData.toString());
		// Going through toString lets both numbers and numeric strings parse; a missing key throws
		// NullPointerException.
		Busy_CPU += new Double(metricData.get("busy_cpu").toString());
		count++;
	}

	@Override
	public JSONObject getResult()
	{
		if (count > 0)
		{
			// Example: values 40 and 60 give 100 / 2 = 50.0.
			Busy_CPU = Busy_CPU / (double) count;
			
			averageResults = new JSONObject();
			averageResults.put("busy_cpu", Busy_CPU);
			
			logger.logp(Level.FINEST, CLASS_NAME, "getResult", "CPU average result: " +  averageResults.toString());

		}
		return averageResults;

	}

}
