/*
 * Builds a condition checker for a scale object only when its policy definition contains a
 * "triggerTime" key. In that case the rule aggregation comes from ScalingRuleFactory and is
 * wrapped in a BasicConditionChecker, with info messages logged before and after. Without that key
 * a warning message is logged and null is returned.
 */
package com.ibm.maestro.autoscaling.evaluation;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.evaluation.rule.IRuleAggregation;
import com.ibm.maestro.autoscaling.evaluation.rule.ScalingRuleFactory;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConditionCheckerFactory {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    private final static String CLASS_NAME = ConditionCheckerFactory.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");


    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static IConditionChecker createChecker(ScaleObject so) {
        IConditionChecker checker = null;
        JSONObject policyDef = so.getPolicyDef();
        if (policyDef.containsKey("triggerTime")) {
            logger.logp(Level.INFO, CLASS_NAME, "createChecker", "CWZMO1110I",
                   so.getVMTemplateName() );
            IRuleAggregation ruleAggregation = ScalingRuleFactory.createRuleAggregation(so);
            checker = new BasicConditionChecker(so, ruleAggregation);
            logger.logp(Level.INFO, CLASS_NAME, "createChecker", I18NUtils.format("CWZMO1111I", checker.getCheckerType(), so.getVMTemplateName()));
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "createChecker", "CWZMO1112W" );
        }
        // Callers must handle null, which is returned whenever the policy lacks triggerTime; no
        // rule aggregation is created in that case.
        return checker;
    }
}
