/*
 * Comparator that MetricRuleEntry chooses for thresholds of type METRIC. Both setters ignore their
 * input and doComparison returns false for every roster, so a rule side built with it never
 * reports satisfied.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;

/**
 * Implements every IMetricComparator method, so it can stand in wherever a comparator is expected
 * without any setup call.
 */
public class MetricMetricComparator implements IMetricComparator {

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricMetricComparator() {
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#doComparison(java.util.List)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean doComparison(List<String> lefRoster) {
        // metric to metric comparison is not supported
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#setThreshold(com.ibm.json.java.JSONObject)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setThreshold(JSONObject threshold) {
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#setMetric(java.lang.String)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setMetric(String metric) {
    }

}
