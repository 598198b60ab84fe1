/*
 * Averages megabytes received and transmitted per second over the network metrics passed to
 * addMetricData. Each call adds both values to running sums and bumps one shared count, so every
 * metric needs both keys. getResult divides the sums by that count and returns them under the same
 * key names, or null when nothing was added.
 */
package com.ibm.maestro.monitor.leader.compute;

import com.ibm.json.java.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MetricComputeUtility for computing average of Network metrics.
 * 
 */
public class NetworkAverage implements MetricComputeUtility
{
    public NetworkAverage()
    {
    }

    private final static String CLASS_NAME = NetworkAverage.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    JSONObject averageResults = null;

    int count = 0;

    /**
     * Running sums, starting at the field default of 0.0.
     */
    double mbReceivedPerSec, mbTransmittedPerSec;

    @Override
    public void addMetricData(JSONObject metricData) {
        logger.logp(Level.FINEST, CLASS_NAME, "addMetricData", "add metric data to result: " + metricData);
        // Parsed via toString, so a missing key throws before the count is bumped.
        mbReceivedPerSec += new Double(metricData.get("megabytes_received_per_sec").toString());
        mbTransmittedPerSec += new Double(metricData.get("megabytes_transmitted_per_sec").toString());
        count++;
    }

    @Override
    public JSONObject getResult()
    {
        if (count > 0)
        {
            // Example: 2.0 and 4.0 received over two metrics give 6.0 / 2 = 3.0.
            mbReceivedPerSec = mbReceivedPerSec / (double) count;
            mbTransmittedPerSec = mbTransmittedPerSec / (double) count;

            averageResults = new JSONObject();
            averageResults.put("megabytes_received_per_sec", mbReceivedPerSec);
            averageResults.put("megabytes_transmitted_per_sec", mbTransmittedPerSec);

            logger.logp(Level.FINEST, CLASS_NAME, "getResult", "CPU average result: " + averageResults.toString());
        }
        return averageResults;

    }

}
