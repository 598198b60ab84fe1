package com.ibm.maestro.autoscaling.evaluation;

/**
 * Lifecycle contract for a condition checker. getCheckerState returns one of the STATE_ constants
 * below.
 */
public interface IConditionChecker extends IConditionEventListener {
    
    public final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    
    /**
     * Corresponding to stop 
     */
    public final static  int STATE_STOP = 0;
    /**
     * Corresponding to start 
     */
    public final static  int STATE_RUNNING = 1;
    /**
     * Corresponding to suspend 
     */
    public final static  int STATE_SUSPEND = 2;
    
    /**
     * Get the type of condition checker
     */
    public String getCheckerType();
    
    /**
     * Get the current state of condition checker
     */
    public int getCheckerState();
    
    /**
     * Start the checking for the condition
     */
    public void startCheck();
    
    /**
     * Suspend the checking
     */
    public void suspendCheck();
    
    /**
     * Resume the checking
     */
    public void resumeCheck();
    
    /**
     * Stop the checking
     */
    public void stopCheck();

}
