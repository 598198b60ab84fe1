package com.ibm.maestro.autoscaling.evaluation;

import com.ibm.maestro.autoscaling.event.IScalingConditionEvent;

/**
 * Lets a scaling-event listener receive notifications when a scaling condition is met.
 */
public interface IConditionEventListener {
    
    public final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    
    /**
     * Subscribe the scaling events
     * @param event
     * The scaling event listener
     */
    public void subscribeCondtionEvents(IScalingConditionEvent event);
    
    /**
     * Unsubscribe the scaling events
     * @param event
     * The scaling event listener to be removed
     */
    public void unsubscribeCondtionEvents(IScalingConditionEvent event);
}
