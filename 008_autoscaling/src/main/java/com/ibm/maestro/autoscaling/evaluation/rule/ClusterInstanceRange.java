/*
 * Acts as a bound on cluster size rather than a trigger. Scale-in is allowed only while the
 * running-node count exceeds min, and scale-out only while the count of all nodes is below max.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class ClusterInstanceRange implements IRuleEntry {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    private ScaleObject scaledObject;
    private int min;
    private int max;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ClusterInstanceRange(ScaleObject scaledObject, int min, int max) {
        super();
        this.scaledObject = scaledObject;
        this.min = min;
        this.max = max;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleInSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleInSatisfied() {
        // Counts only running nodes: with min 2, two running nodes block scale-in and three allow
        // it.
        int instanceNumber = scaledObject.getAllRunningNodes().size();
        if (instanceNumber <= min) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.rule.IRuleEntry#scaleOutSatisfied()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleOutSatisfied(){
        // Counts all nodes, not just running ones: with max 5, five nodes block scale-out and four
        // allow it.
        int instanceNumber = scaledObject.getAllNodes().size();
        if (instanceNumber >= max) {
            return false;
        }
        return true;
    }
}
