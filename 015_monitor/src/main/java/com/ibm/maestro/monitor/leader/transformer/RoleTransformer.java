/*
 * Splits one role report into wrapped records, one per listed category. For each name in the
 * category array, it takes the first element of the content or metadata array that has that name
 * as a key and passes it, with the report's identifiers, to MetricUtil. Categories without a
 * matching non-empty element are skipped, and a missing or empty category or content array yields
 * an empty list.
 */
package com.ibm.maestro.monitor.leader.transformer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.core.MetricUtil;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;

public class RoleTransformer implements ITransformer {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public RoleTransformer() {
        super();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public List<JSONObject> toGenericMetric(JSONObject source) {
        List<JSONObject> metrics = new ArrayList<JSONObject>();
        JSONArray categories = (JSONArray) source.get("category");
        if ((categories == null) || (categories.size() == 0))
            return metrics;

        String serverName = (String) source.get("server_name");
        String privateIP = (String) source.get("private_ip");
        String roleName = (String) source.get("role_name");
        // time_stamp must be present as a Long; a null value or another numeric type throws here,
        // before any category is handled.
        long timestamp = (Long) source.get("time_stamp");
        // A for loop for as many "category" as possible
        for (int i = 0; i < categories.size(); i++) {
            String metricCategory = (String) categories.get(i);
            JSONObject content = null;
            // The array does not change between passes, so a missing or empty content array
            // returns on the first pass with an empty list.
            JSONArray contents = (JSONArray) source.get("content");
            if ((contents == null) || (contents.size() == 0))
                return metrics;

            // A for loop for as many separations as the current "category" is separated into
            for (int j = 0; j < contents.size(); j++) {
                JSONObject element = (JSONObject) contents.get(j);
                // The whole matching element is wrapped, so it may hold other categories too. With
                // categories [CPU, MEMORY] and one element holding both keys, both records wrap
                // that same element.
                if (element.containsKey(metricCategory)) {
                    content = element;
                    break;
                }
            }

            if ((content != null) && (content.size() > 0)) {
                JSONObject metric = MetricUtil.createWrappedMetric(serverName, roleName, metricCategory, privateIP,
                                                                   timestamp, content);
                metrics.add(metric);
            }

        }

        return metrics;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public List<JSONObject> toGenericMetadata(JSONObject source) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray categories = (JSONArray) source.get("category");
        if ((categories == null) || (categories.size() == 0))
            return list;

        // A for loop for as many "category" as possible
        for (int i = 0; i < categories.size(); i++) {
            String category = (String) categories.get(i);
            JSONObject content = null;
            JSONArray contents = (JSONArray) source.get("metadata");
            if ((contents == null) || (contents.size() == 0))
                return list;

            // A for loop for as many separations as the current "category" is separated into
            for (int j = 0; j < contents.size(); j++) {
                JSONObject element = (JSONObject) contents.get(j);
                if (element.containsKey(category)) {
                    content = element;
                    break;
                }
            }

            if ((content != null) && (content.size() > 0)) {
                String serverName = (String) source.get("server_name");
                String roleName = (String) source.get("role_name");
                JSONObject meta = MetricUtil.createWrappedMetadata(serverName, roleName, category, content);
                list.add(meta);
            }
        }

        return list;
    }
}
