/*
 * Averages blocks read and blocks written per second over the disk metrics passed to
 * addMetricData. Each call adds both values to running sums and bumps one shared count, so every
 * metric must carry both keys. getResult divides each sum by that count and returns both under the
 * same key names, or null if nothing was added.
 */
package com.ibm.maestro.monitor.leader.compute;

import com.ibm.json.java.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MetricComputeUtility for computing average of Disk metrics. 
 * 
 */
public class DiskAverage implements MetricComputeUtility
{
	public DiskAverage()
	{
	}

	private final static String CLASS_NAME = DiskAverage.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	
	Object diskName = null;
	
	JSONObject averageResults = null;
	
	int count = 0;

	double blocksReadsPerSeconds = 0.0;
	double blocksWrittenPerSeconds = 0.0;

	@Override
	public void addMetricData(JSONObject metricData) {
		
		logger.logp(Level.FINEST, CLASS_NAME, "addMetricData", "add metric data to result: " +  metricData.toString());

		//collecting disk data for averaging
		blocksReadsPerSeconds += new Double(metricData.get("blocks_reads_per_second").toString());
		// A missing key makes get return null and toString throw.
		blocksWrittenPerSeconds += new Double(metricData.get("blocks_written_per_second").toString());

		count++;
	}

	@Override
	public JSONObject getResult()
	{
		// Example: reads of 10 and 30 over two metrics give 40 / 2 = 20.0.
		if (count > 0)
		{
			
			
			//calculating the average
			blocksReadsPerSeconds = blocksReadsPerSeconds / (double) count;
			blocksWrittenPerSeconds = blocksWrittenPerSeconds / (double) count;

			averageResults = new JSONObject();
			
			averageResults.put("blocks_reads_per_second", blocksReadsPerSeconds);
			averageResults.put("blocks_written_per_second", blocksWrittenPerSeconds);
			
			logger.logp(Level.FINEST, CLASS_NAME, "getResult", "Disk average result: " +  averageResults.toString());
		}
		return averageResults;

	}

}
