/*
 * Averages total memory and used-memory percentage over the metrics passed to addMetricData. Each
 * call adds both values to running sums and bumps one shared count, so every metric must carry
 * both keys. getResult divides each sum by that count and returns them under memory_total and
 * memory_used_percent, or null when nothing was added.
 */
package com.ibm.maestro.monitor.leader.compute;

import com.ibm.json.java.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MetricComputeUtility for computing average of Memory metrics.
 * 
 */
public class MemoryAverage implements MetricComputeUtility
{
    public MemoryAverage()
    {
    }

    private final static String CLASS_NAME = MemoryAverage.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    JSONObject averageResults = null;

    int count = 0;

    double memorySize = 0.0;
    double memoryUsedPercent = 0.0;

    @Override
    public void addMetricData(JSONObject metricData) {

        logger.logp(Level.FINEST, CLASS_NAME, "addMetricData", "add metric data to result: " + metricData.toString());

        // collecting memory data for averaging
        memorySize += new Double(metricData.get("memory_total").toString());
        // Values are parsed through toString, so numeric strings are accepted.
        memoryUsedPercent += new Double(metricData.get("memory_used_percent").toString());

        count++;
    }

    @Override
    public JSONObject getResult()
    {
        if (count > 0)
        {

            // calculating the average
            memorySize = memorySize / (double) count;
            // Example: used percentages of 50 and 70 give 120 / 2 = 60.0.
            memoryUsedPercent = memoryUsedPercent / (double) count;

            averageResults = new JSONObject();

            averageResults.put("memory_total", memorySize);
            averageResults.put("memory_used_percent", memoryUsedPercent);

            logger.logp(Level.FINEST, CLASS_NAME, "getResult", "Memory average result: " + averageResults.toString());

        }
        return averageResults;

    }

}
