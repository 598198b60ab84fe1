package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.maestro.autoscaling.ScaleObject;

import java.util.List;

/**
 * Combines rule entries into scale-in and scale-out decisions. The checker calls scaleReset on
 * every start, stop, suspend and resume.
 */
public interface IRuleAggregation {
    public final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    
    /**
     * Scale in rules satisfied
     */
    public boolean scaleInSatisfied(ScaleObject so);
    
    /**
     * Scale out rules satisfied
     */
    public boolean scaleOutSatisfied(ScaleObject so);
    
    /**
     * Set rules
     */
    public void setRuleEntries(List<IRuleEntry> rules);
    
    /**
     * Reset rules
     */
    public void scaleReset(ScaleObject so);
    
}
