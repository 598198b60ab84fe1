/*
 * Compares a metric, read over a roster list, against a threshold given as JSON.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONObject;

import java.util.List;

public interface IMetricComparator {
    void setMetric(String metric);
    void setThreshold(JSONObject threshold);
    boolean doComparison(List<String> rosters);
}
