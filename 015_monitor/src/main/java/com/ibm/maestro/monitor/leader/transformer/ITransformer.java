/*
 * Converts raw metric or metadata JSON into lists of wrapped generic JSON objects.
 */
package com.ibm.maestro.monitor.leader.transformer;

import com.ibm.json.java.JSONObject;

import java.util.List;

public interface ITransformer {
    List<JSONObject> toGenericMetric(JSONObject metrics);

    List<JSONObject> toGenericMetadata(JSONObject metadata);
}
