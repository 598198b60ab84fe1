/*
 * Turns one trigger-event JSON object into a scaling rule. The constructor reads "metric" and
 * builds a comparator for each of "scaleInThreshold" and "scaleOutThreshold" according to that
 * threshold's "type". Each satisfied check picks the roster list from the metric's category and
 * delegates to the matching comparator. The trigger event is kept for later roster lookups and for
 * getConjectionType.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;

public class MetricRuleEntry implements IRuleEntry {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    private ScaleObject so;
    /**
     * Stays null when the threshold type is neither CONSTANT nor METRIC, and the satisfied methods
     * then return false.
     */
    private IMetricComparator scaleInComparator = null;
    private IMetricComparator scaleOutComparator = null;
    private JSONObject triggerEvent;
    private String ruleString;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricRuleEntry(ScaleObject so, JSONObject triggerEvent) {
        super();
        this.so = so;
        this.triggerEvent = triggerEvent;
        String metric = (String)triggerEvent.get("metric");
        JSONObject scalingThreshold =  (JSONObject)triggerEvent.get("scaleInThreshold");
        String type = (String)scalingThreshold.get("type");
        if ("CONSTANT".equals(type)) {
            scaleInComparator = new MetricConstantComparator();
        } else if ("METRIC".equals(type)) {
            scaleInComparator = new MetricMetricComparator();
        }
        // The metric and threshold are handed over here, before any comparison can run.
        if (scaleInComparator != null) {
            scaleInComparator.setMetric(metric);
            scaleInComparator.setThreshold(scalingThreshold);
        }

        // The same local is reused, so from here on it holds the scale-out threshold.
        scalingThreshold =  (JSONObject)triggerEvent.get("scaleOutThreshold");
        type = (String)scalingThreshold.get("type");
        if ("CONSTANT".equals(type)) {
            scaleOutComparator = new MetricConstantComparator();
        } else if ("METRIC".equals(type)) {
            scaleOutComparator = new MetricMetricComparator();
        }
        if (scaleOutComparator != null) {
            scaleOutComparator.setMetric(metric);
            scaleOutComparator.setThreshold(scalingThreshold);
        }
        ruleString += "Scale out : "+ metric + scalingThreshold.toString();
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleInSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleInSatisfied() {
        if (scaleInComparator == null) {return false;}
        
        List<String> rosters = getRosters();
        // An empty roster list gives false before any comparator is called.
        if (rosters != null && rosters.isEmpty()) {return false;}
        return scaleInComparator.doComparison(rosters);
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleOutSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleOutSatisfied() {
        if (scaleOutComparator == null) {return false;}
        
        List<String> rosters = getRosters();
        if (rosters != null && rosters.isEmpty()) {return false;}
        
        return scaleOutComparator.doComparison(rosters);
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getConjectionType() {
        // A missing "conjection" key defaults to "OR"; a present value is returned as the raw
        // string.
        if (triggerEvent.get("conjection") == null) { return "OR";}
        return (String)triggerEvent.get("conjection");
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<String> getRosters() {
        List<String> rosters = null;
        String metric = (String)triggerEvent.get("metric");
        // The category is the text before the first dot, matched case-sensitively. For example,
        // "CPU.Used" yields "CPU" and all nodes, while any category other than CPU, MEMORY, DISK
        // or NETWORK yields the typed roles. A metric with no dot is its own category.
        String[] tokens = metric.split("\\.");
        String metricCategory = tokens[0];
        if (metricCategory.equals("CPU") ||
            metricCategory.equals("MEMORY") ||
            metricCategory.equals("DISK") ||
            metricCategory.equals("NETWORK")) {
            rosters = so.getAllNodes();
        } else {
            rosters = so.getTypedRoles();
        }
        return rosters;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getTriggerEvent() {
        // Returns the stored object itself. Edits to it change later roster lookups and
        // getConjectionType, but not the comparators already built.
        return triggerEvent;
    }
}
