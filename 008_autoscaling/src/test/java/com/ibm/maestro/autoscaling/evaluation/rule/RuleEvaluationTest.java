/*
 * Checks how autoscaling rules decide scale-out and scale-in in local debug mode, where every
 * metric reads the number given to ENV.setData. Each test starts from the value 50, the deployment
 * loaded from the autoscaling/Deployment.json resource and a ScaleObject for the Web cluster.
 * Single threshold entries, rule sets joined by conjunctions, instance-count ranges and the timed
 * aggregation are then evaluated against that state. The after method puts ENV back into cloud
 * mode with its scale-out data, because mode and data are set through static calls that outlast
 * the test.
 */
package com.ibm.maestro.autoscaling.evaluation.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.util.ENV;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * S2: rule evaluation in local mode (ENV mode 1), where every metric reads ENV's data, over the
 * shipped local deployment (Web.11111 master and Web.22222, both RUNNING) and topology.
 */
public class RuleEvaluationTest {

    /**
     * Cluster under evaluation, rebuilt for each test from the freshly loaded deployment.
     */
    private ScaleObject so;

    @Before
    public void localMode() throws Exception {
        // Mode and data are set before the agent, deployment and ScaleObject are built, so every
        // evaluation below reads 50 unless a test calls setData itself.
        ENV.setMode(ENV.LOCAL_DEBUG);
        ENV.setData(50f);
        new AutoscalingAgent();
        DeploymentUtil.updateDeployment(new Deployment(JSONObject.parse(
                getClass().getClassLoader().getResourceAsStream("autoscaling/Deployment.json"))));
        so = new ScaleObject("Web");
    }

    @After
    public void cloudMode() {
        ENV.setMode(ENV.CLOUD);
        ENV.setData(ENV.SCALE_OUT_DATA);
    }

    /**
     * Builds one trigger on CPU.Used whose scale-out and scale-in thresholds are the same object,
     * so one relation and value serve both directions; the conjection key is left out when null so
     * that the rule set's default can be tested.
     */
    private static JSONObject trigger(String type, String relation, double value, String conjection) {
        JSONObject threshold = new JSONObject();
        threshold.put("type", type);
        threshold.put("relation", relation);
        threshold.put("value", value);
        JSONObject trigger = new JSONObject();
        trigger.put("metric", "CPU.Used");
        trigger.put("scaleOutThreshold", threshold);
        trigger.put("scaleInThreshold", threshold);
        if (conjection != null) {
            trigger.put("conjection", conjection);
        }
        return trigger;
    }

    /**
     * Scale-out outcome of a single CONSTANT entry compared with the current value, 50 unless a
     * test changed it.
     */
    private boolean out(String relation, double value) {
        return new MetricRuleEntry(so, trigger("CONSTANT", relation, value, null)).scaleOutSatisfied();
    }

    @Test
    public void constantThresholdRelations() {
        // With the value at 50, >= 50 and <= 50 hold and > 50 and < 50 do not, while > 49 and < 51
        // hold, pinning the boundary of each relation.
        assertTrue(out(">=", 50));
        assertFalse(out(">", 50));
        assertTrue(out(">", 49));
        assertTrue(out("<=", 50));
        assertFalse(out("<", 50));
        assertTrue(out("<", 51));
        assertFalse(out("==", 50));
        // Scale-in uses the same threshold object, and 50 <= 60 holds.
        assertTrue(new MetricRuleEntry(so, trigger("CONSTANT", "<=", 60, null)).scaleInSatisfied());
    }

    @Test
    public void metricOrUnknownThresholdNeverSatisfies() {
        // Only CONSTANT thresholds are compared: a METRIC threshold fails both directions and an
        // unrecognised type fails scale-out, even though 50 >= 0.
        MetricRuleEntry metric = new MetricRuleEntry(so, trigger("METRIC", ">=", 0, null));
        assertFalse(metric.scaleOutSatisfied());
        assertFalse(metric.scaleInSatisfied());
        assertFalse(new MetricRuleEntry(so, trigger("OTHER", ">=", 0, null)).scaleOutSatisfied());
    }

    private static JSONArray rules(JSONObject... triggers) {
        JSONArray a = new JSONArray();
        for (JSONObject t : triggers) {
            a.add(t);
        }
        return a;
    }

    @Test
    public void andOrConjunctions() {
        // met is 50 >= 40 and unmet is 50 >= 60, both joined with OR.
        JSONObject met = trigger("CONSTANT", ">=", 40, "OR");
        JSONObject unmet = trigger("CONSTANT", ">=", 60, "OR");
        // One met OR rule is enough for scale-out, while two unmet ones give false.
        assertTrue(new MetricRules(so, rules(unmet, met)).scaleOutSatisfied());
        assertFalse(new MetricRules(so, rules(unmet, unmet)).scaleOutSatisfied());
        // conjection defaults to OR
        assertTrue(new MetricRules(so, rules(trigger("CONSTANT", ">=", 40, null))).scaleOutSatisfied());
        // a failing AND rule fails the set; AND rules alone never make it true
        assertFalse(new MetricRules(so, rules(met, trigger("CONSTANT", ">=", 60, "AND"))).scaleOutSatisfied());
        assertTrue(new MetricRules(so, rules(met, trigger("CONSTANT", ">=", 40, "AND"))).scaleOutSatisfied());
        // A single AND rule that holds still gives false, because no OR rule has held.
        assertFalse(new MetricRules(so, rules(trigger("CONSTANT", ">=", 40, "AND"))).scaleOutSatisfied());
        // scale-in needs every rule
        assertTrue(new MetricRules(so, rules(trigger("CONSTANT", "<=", 60, "OR"), trigger("CONSTANT", "<=", 50, "OR"))).scaleInSatisfied());
        // 50 < 50 fails, so the set fails scale-in although its first rule holds.
        assertFalse(new MetricRules(so, rules(trigger("CONSTANT", "<=", 60, "OR"), trigger("CONSTANT", "<", 50, "OR"))).scaleInSatisfied());
    }

    @Test
    public void instanceRangeLimits() {
        // Both Web nodes run: with min 2, removing one would drop below the minimum, while 2 below
        // max 3 leaves room to scale out.
        assertFalse(new ClusterInstanceRange(so, 2, 3).scaleInSatisfied());
        assertTrue(new ClusterInstanceRange(so, 2, 3).scaleOutSatisfied());
        // min 1 permits scale-in from 2 nodes, and max 2 is already reached, so scale-out is
        // refused.
        assertTrue(new ClusterInstanceRange(so, 1, 2).scaleInSatisfied() );
        assertFalse(new ClusterInstanceRange(so, 1, 2).scaleOutSatisfied());
        // scale-in counts running nodes only
        Deployment d = DeploymentUtil.getDeployment();
        ((JSONObject) ((JSONObject) d.getDeployment().get("instances")).get("Web.22222")).put("status", "STOPPED");
        // A new ScaleObject is built from the changed deployment; with only Web.11111 running, the
        // single node equals min 1 and scale-in is refused.
        assertFalse(new ClusterInstanceRange(new ScaleObject("Web"), 1, 3).scaleInSatisfied());
    }

    @Test
    public void conditionMustHoldForTheTriggerTime() {
        // policy of the local topology: min 1, max 3, CPU.Used >= 80 out, <= 20 in
        TimerSequenceAggregation timer = (TimerSequenceAggregation) ScalingRuleFactory.createRuleAggregation(so);
        ENV.setData(99f);
        // With a trigger time of 0, the first satisfied call opens the window and answers false,
        // and the next call answers true.
        timer.setTriggerTime(0);
        assertFalse(timer.scaleOutSatisfied(so));
        assertTrue(timer.scaleOutSatisfied(so));
        // a failed evaluation cancels the pending window
        assertFalse(timer.scaleOutSatisfied(so));
        ENV.setData(50f);
        // 50 is below the scale-out threshold 80, so this call fails and drops the window; the
        // next call at 99 opens a new window and is false again.
        assertFalse(timer.scaleOutSatisfied(so));
        ENV.setData(99f);
        assertFalse(timer.scaleOutSatisfied(so));
        timer.setTriggerTime(3600);
        // With a trigger time of 3600, the window opened by the previous call cannot complete yet,
        // so this call is false.
        assertFalse(timer.scaleOutSatisfied(so));
        // scale-in: two running nodes above min 1 and a low value
        ENV.setData(10f);
        timer.setTriggerTime(0);
        // 10 is at or below the scale-in threshold 20, so the first call opens the window and the
        // second fires.
        assertFalse(timer.scaleInSatisfied(so));
        assertTrue(timer.scaleInSatisfied(so));
        // Evaluation only answers; it stops no node, so both still run.
        assertEquals(2, so.getAllRunningNodes().size());
    }
}
