package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;

public class ScalingRuleFactory {

	static final long serialVersionUID = 7889192907392190072L;

	/**
	 * This factory is used to determine how many conditions that the cluster
	 * size scaling evalution are based on.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ScalingRuleFactory() {
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static IRuleAggregation createRuleAggregation(ScaleObject scaleObject) {
		IRuleAggregation ruleAggregation = null;
		JSONObject scalingPolicyDef = scaleObject.getPolicyDef();

		// The aggregation is always timer based. Its constructor reads "triggerTime", so the
		// policy must define it.
		ruleAggregation = new TimerSequenceAggregation(scaleObject);
		List<IRuleEntry> ruleEntries = new ArrayList<IRuleEntry>();
		
		//add the cluster instance range enforcement
		if(scalingPolicyDef.get("min") != null)
		{
			int min = ((Number)scalingPolicyDef.get("min")).intValue();
			// Once "min" is present, "max" must also be present and numeric, or this throws.
			int max = ((Number)scalingPolicyDef.get("max")).intValue();
            ClusterInstanceRange minMaxInstances = new ClusterInstanceRange(scaleObject, min, max);
            // The range entry is added before the metric rules. Because the sequence stops at the
            // first failure, metric rules and their active triggers are not evaluated when the
            // range check fails.
            ruleEntries.add(minMaxInstances);
		}
		
		//add the trigger rule set, which may exist "AND" "OR" conjunction logic in the rule sets
		if(scalingPolicyDef.get("triggerEvents") != null)
		{
			JSONArray triggerEvents = (JSONArray)scalingPolicyDef.get("triggerEvents");
	        MetricRules metricRules = new MetricRules(scaleObject, triggerEvents);
	        ruleEntries.add(metricRules);
		}
		// If neither key is present the list is empty, and every check of the sequence passes.
		ruleAggregation.setRuleEntries(ruleEntries);
		return ruleAggregation;
	}
}
