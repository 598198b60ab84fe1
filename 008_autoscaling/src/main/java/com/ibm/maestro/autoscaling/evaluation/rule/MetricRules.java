package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;

/** Metric rules, one rule entry for each trigger event of the scaling policy.
 * The satisfied rules are recorded as active triggers on the scale object.
 */
public class MetricRules implements IRuleEntry {
    
    private ScaleObject scaleObject;
    private List<MetricRuleEntry> rules; 
    static final long serialVersionUID = 8598042183458551569L;
   
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricRules(ScaleObject scaleObject, JSONArray triggerEvents) {
        this.scaleObject = scaleObject;
        this.rules = new ArrayList<MetricRuleEntry>();
        // triggerEvents must not be null, and each element must be a JSONObject or the cast fails.
        // An empty array gives no rules.
        for(int i=0; i<triggerEvents.size(); i++) {
            JSONObject trigger = (JSONObject)triggerEvents.get(i);
            MetricRuleEntry rule = new MetricRuleEntry(scaleObject, trigger);
            this.rules.add(rule);
        }
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleInSatisfied() {
        //need to remove the active triggers from previous detections, beginning to reevaluate triggers
    	scaleObject.clearActiveTriggers();
        // For scale-in every rule must pass, whatever its conjunction. With no rules this returns
        // true and leaves no active triggers.
        for(MetricRuleEntry rule: rules) {
            boolean succeed = rule.scaleInSatisfied();
            if(!succeed) {
            	//metric rule set is not satisfied, need remove the all active triggers
            	scaleObject.clearActiveTriggers();
        		return false;
            }
        	// A rule's trigger is recorded only after it passes, so active triggers follow rule
        	// order.
        	scaleObject.addActiveTriggers(rule.getTriggerEvent());
        }
        return true;
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean scaleOutSatisfied() {
        // Only "OR" rules change ret. A true result needs at least one satisfied "OR" rule and no
        // failed "AND" rule. With no rules the result is false.
        boolean ret = false;
        //need to remove the active triggers from previous detections, beginning to reevaluate triggers
        	scaleObject.clearActiveTriggers();
        for(MetricRuleEntry rule: rules) {
            boolean succeed = rule.scaleOutSatisfied();
            if(succeed) {
            	//the current rule has been satisfied, add into active triggers list
            	scaleObject.addActiveTriggers(rule.getTriggerEvent());
            }
            // A rule whose conjunction is neither "AND" nor "OR" still records its trigger when
            // satisfied, but it does not change the result.
            String conjunction = rule.getConjectionType();
            //if "AND" then a failing rule fails the whole rule set
            if("AND".equals(conjunction)) {
            	if(!succeed)
            	{
            		scaleObject.clearActiveTriggers();
            		return false;
            	}
            } 
            //if "OR" then the result of the current rule is combined with the previous ones
            else if ("OR".equals(conjunction))
            {
            	ret = ret || succeed;
            }
        }
        	if(!ret)
        	{
        		//return all triggers are false, then the active trigger list need to be cleaned
        		scaleObject.clearActiveTriggers();
        	}
        return ret;
    }
}
