/*
 * Serves metrics for local debug mode without any monitoring backend. Every realtime, cache or
 * historical query for a category, whatever server, role or time range it names, is answered by an
 * object built afresh from ENV and the local topology. The other calls return null, an empty array
 * or nothing.
 */
package com.ibm.maestro.autoscaling.local;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.util.TopologyUtil;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.util.ENV;

/**
 * The metric service of local debug mode (ENV mode 1). Every server and role answers, for the
 * asked category, the value held by ENV for each metric of that category named by a trigger
 * event of the local topology (and busy_cpu for CPU), as {"CATEGORY": {"metric": value}}.
 */
public class LocalMetric implements IMetricService {

    public LocalMetric() {
    }

    /**
     * Scans the autoscaling trigger events of every VM template. For example, a metric "CPU.Used"
     * asked for with category "CPU" gives {"CPU": {"busy_cpu": v, "Used": v}}, while category
     * "MEM" gives {"MEM": {}}. A metric with no dot is skipped, and "A.b.c" adds only b.
     */
    private JSONObject answer(String category) {
        JSONObject content = new JSONObject();
        // Every metric shares this one value, read from ENV at call time, so a change to ENV shows
        // in the next answer.
        Float value = Float.valueOf(ENV.getData());
        if ("CPU".equals(category)) {
            content.put("busy_cpu", value);
        }
        JSONArray templates = TopologyUtil.getAllVMTemplates();
        // A null template list, or a template without a policy or triggers, adds nothing, which
        // leaves only busy_cpu for CPU.
        for (int i = 0; templates != null && i < templates.size(); i++) {
            JSONObject scaling = TopologyUtil.getAutoscalingPolicyDef((JSONObject) templates.get(i));
            JSONArray triggers = scaling == null ? null : (JSONArray) scaling.get("triggerEvents");
            for (int j = 0; triggers != null && j < triggers.size(); j++) {
                String[] metric = ((String) ((JSONObject) triggers.get(j)).get("metric")).split("\\.");
                if (metric.length > 1 && metric[0].equals(category)) {
                    content.put(metric[1], value);
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put(category, content);
        return data;
    }

    public JSONObject getServerRealtime(String serverName, String category) {
        return answer(category);
    }

    public JSONObject getServerCache(String serverName, String category) {
        return answer(category);
    }

    public JSONObject getRoleRealtime(String roleName, String category) {
        return answer(category);
    }

    public JSONObject getRoleCache(String roleName, String category) {
        return answer(category);
    }

    public void init() {
    }

    public void shutdown() {
    }

    public JSONObject getStatus() {
        return null;
    }

    public JSONObject getDeployment() {
        return null;
    }

    public JSONArray getServers() {
        return new JSONArray();
    }

    public JSONObject getServerMetadata(String deploymentId, String serverName) {
        return null;
    }

    /**
     * The time scale and range are ignored, so the history is just the current ENV value.
     */
    public JSONObject getServerHistorical(String serverName, String category, String timeScale, long startTime, long endTime) {
        return answer(category);
    }

    public JSONArray getRoles() {
        return new JSONArray();
    }

    public JSONObject getRoleMetadata(String deploymentId, String roleName) {
        return null;
    }

    public JSONObject getRoleHistorical(String roleName, String category, String timeScale, long startTime, long endTime) {
        return answer(category);
    }

    public void postMetrics(JSONObject attributes) {
    }
}
