/*
 * One scaling rule that reports, with no arguments, whether its scale-in and its scale-out
 * conditions currently hold.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

public interface IRuleEntry {
    public final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    
    /**
     * ScaleIn event satisfied
     */
    public boolean scaleInSatisfied();
    
    /**
     * ScaleOut event satisfied
     */
    public boolean scaleOutSatisfied();
    
}
