package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SequenceAggregation implements IRuleAggregation {

	private static final String CLASS_NAME = SequenceAggregation.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
	private List<IRuleEntry> ruleEntries;
	static final long serialVersionUID = 5543024889406575393L;
	
	/**
	 * This class is used for scaling operation with a sequence of rules. decision is made only when every rule is satisfied.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public SequenceAggregation() {
		super();
	}
	
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setRuleEntries(List<IRuleEntry> ruleEntries) {
		this.ruleEntries = ruleEntries;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean scaleInSatisfied(ScaleObject scaledObject) {
		// setRuleEntries must be called first, because a null list throws here. An empty list
		// counts as satisfied.
		for (IRuleEntry entry : ruleEntries) {
			// Don't change the order of the scaleInSatified() function evaluation
			// If a rule fails, then the remainning rule entries don't need to be evaluated anymore.
			boolean ret = entry.scaleInSatisfied(); 
			if (ret == false) {
				return false;
			}
		}		
		// This is logged only when every entry passed.
		logger.logp(Level.INFO, CLASS_NAME, "scaleInSatisfied()", "CWZMO1204I", scaledObject.getVMTemplateName());
		return true;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean scaleOutSatisfied(ScaleObject scaledObject) {
		for (IRuleEntry entry : ruleEntries) {
			// Don't change the order of the scaleOutSatified() function evaluation
			// If a rule fails, then the remainning rule entries don't need to be evaluated anymore.
			boolean ret = entry.scaleOutSatisfied();
			if (ret == false) {		
				return false;
			}
		}		
		logger.logp(Level.INFO, CLASS_NAME, "scaleOutSatisfied()", "CWZMO1205I", scaledObject.getVMTemplateName());
		return true;
	}

	/**
	 * There is nothing to reset here. The timer subclass holds the state.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void scaleReset(ScaleObject scaleObject) {
	}

}
