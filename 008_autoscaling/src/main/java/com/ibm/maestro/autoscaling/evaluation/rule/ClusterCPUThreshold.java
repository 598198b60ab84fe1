/*
 * Rule entry that compares the cluster's realtime CPU utilization, fetched from DataProvider on
 * every call, with two fixed thresholds; both bounds are inclusive.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.data.DataProvider;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

@Deprecated
public class ClusterCPUThreshold implements IRuleEntry {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    private ScaleObject scaledObject;
    private int scaleInThreshold;
    private int scaleOutThreshold;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ClusterCPUThreshold(ScaleObject scaledObject, int scaleInThreshold, int scaleOutThreshold) {
        super();
        this.scaledObject = scaledObject;
        this.scaleInThreshold = scaleInThreshold;
        this.scaleOutThreshold = scaleOutThreshold;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleInSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleInSatisfied() {
        // With scaleInThreshold 20, a reading of 20 or 15 satisfies scale-in and 21 does not.
        if (DataProvider.getClusterCPUUtilizationRealtime(this.scaledObject) <= scaleInThreshold) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleOutSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleOutSatisfied(){
        // With scaleOutThreshold 80, a reading of 80 or 95 satisfies scale-out, and readings
        // between the two thresholds satisfy neither. If scaleInThreshold is not below
        // scaleOutThreshold, one reading can satisfy both.
        if (DataProvider.getClusterCPUUtilizationRealtime(this.scaledObject) >= scaleOutThreshold) {
            return true;
        }
        return false;
    }
}
