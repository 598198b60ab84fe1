/*
 * Averages one metric over the given rosters through GenericDataProvider. It then compares the
 * result with a constant threshold, using the relation named in the threshold JSON.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.data.GenericDataProvider;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;

public class MetricConstantComparator implements IMetricComparator {
    private String metric;
    private String operator;
    private float value;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricConstantComparator() {
        super();
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#setThreshold(com.ibm.json.java.JSONObject)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setThreshold(JSONObject threshold) {
        operator = (String)threshold.get("relation");
        // The threshold JSON needs a string "relation" and a numeric "value"; the value is
        // narrowed to float.
        value = ((Number)threshold.get("value")).floatValue();
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#setMetric(java.lang.String)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setMetric(String metric) {
        this.metric = metric;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IMetricComparator#doComparison(java.util.List)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean doComparison(List<String> leftRosters) {
        Number data = null;
        // An empty roster list skips the data lookup, and a null average from the provider also
        // yields false.
        if (leftRosters.size() > 0) {
            data = GenericDataProvider.getClusterMetricInAverage(metric, leftRosters);
        }
        if (data == null) { return false; }
        
        
        // Example: relation ">=" with value 80 and an average of 85.5 gives true, while "<" gives
        // false.
        if ("<=".equals(operator)) {
            return (data.floatValue() <= value) ? true : false;
        } else if (">=".equals(operator)) {
            return (data.floatValue() >= value) ? true : false;
        } else if (">".equals(operator)) {
            return (data.floatValue() > value) ? true : false;
        } else if ("<".equals(operator)) {
            return (data.floatValue() < value) ? true : false;
        } else {
            return false;
        }
    }
}
