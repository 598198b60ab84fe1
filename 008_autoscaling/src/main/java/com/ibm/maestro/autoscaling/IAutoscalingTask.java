/*
 * Defines the lifecycle (start, stop, pause, resume, update) and the scale-out and scale-in
 * operations of an autoscaling task tied to one ScaleObject. Status is reported as a string, and
 * the three status constants are declared here.
 */
package com.ibm.maestro.autoscaling;

public interface IAutoscalingTask {
    final String	COPYRIGHT = "(C) COPYRIGHT Sample Vendor Ltd., 2010, 2011. All Rights Reserved. " //$NON-NLS-1$
	    + "Licensed Materials - Property of Sample Vendor Ltd. US Government Users Restricted Rights - Use, duplication " //$NON-NLS-1$
	    + "or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd."; //$NON-NLS-1$
    final static String STOPPED = "stopped";
    final static String STARTED = "started";
    final static String PAUSED = "paused";
    
    public void start();
    public void stop();
    public void pause();
    public void resume();
    public void update();
    public ScaleObject getScaleObject();
    public String getStatus();
    public String scaleOutOp(Boolean operate);
    public void scaleInOp(String uuid, Boolean operate);
}
