/*
 * Reduces per-category OS metric and metadata JSON to a smaller set of fields. Only the MEMORY
 * category is reshaped. Its metric values are first adjusted so used memory excludes cache and the
 * used percentage is recomputed, then only the reserved names are copied out. Its metadata keeps
 * only metric descriptors that mention a reserved name. Every other category passes through
 * unchanged under its own key.
 */
package com.ibm.maestro.monitor.leader.transformer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ITMOSCondenser {
    private static final String CLASS_NAME = ITMOSCondenser.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    public static String[] reservedItemsOfCPU = { "busy_cpu" };
    public static String[] reservedItemsOfDISK = { "blocks_reads_per_second", "blocks_written_per_second" };
    public static String[] reservedItemsOfNETWORK = { "megabytes_transmitted_per_sec", "megabytes_received_per_sec" };
    public static String[] reservedItemsOfMEMORY = { "memory_total", "memory_used_percent" };
    public static String[] fixupItemsOfMEMORY = { "memory_used", "memory_free", "memory_cache" };

    /**
    * Condense metrics
    * @param metric raw metric of different category
    * @param category metric category
    * @return condensed JSONObject, or null if metric is null
    */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject condenseMetric(JSONObject metric, String category) {
        if (metric == null)
            return null;

        JSONObject data = new JSONObject();
        if ("MEMORY".equalsIgnoreCase(category)) {
            JSONObject content = (JSONObject) metric.get("MEMORY");
            JSONObject fixedContent = fixMemoryContent(content);
            data.put("MEMORY", condenseMetricContent(fixedContent, reservedItemsOfMEMORY));
        } else {
            data.put(category, (JSONObject) metric.get(category));
        }

        return data;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static JSONObject condenseMetricContent(JSONObject content, String[] reservedItems) {
        JSONObject condensed = new JSONObject();
        if (content != null) {
            for (String item : reservedItems) {
                condensed.put(item, content.get(item));
            }
        }
        return condensed;
    }

    /**
    * Condense metadata
    * @param meta original metadata of different category
    * @param category metadata category
    * @return condensed JSONObject, or null if meta is null
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject condenseMetadata(JSONObject meta, String category) {
        if (meta == null)
            return null;

        JSONObject data = new JSONObject();
        if ("MEMORY".equalsIgnoreCase(category)) {
            JSONObject content = (JSONObject) meta.get("MEMORY");
            // Metadata for MEMORY is filtered but not adjusted, unlike the metric path.
            data.put("MEMORY", condenseMetadataContent(content, reservedItemsOfMEMORY));
        } else
            data.put(category, (JSONObject) meta.get(category));

        return data;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static JSONObject condenseMetadataContent(JSONObject content, String[] reservedItems) {
        if (content == null)
            return null;

        JSONObject condensed = new JSONObject();
        for (Object entry : content.keySet()) {
            String key = (String) entry;
            if ("metrics".equalsIgnoreCase(key)) {
                JSONArray metricsIn = (JSONArray) content.get(key);
                JSONArray metricsOut = new JSONArray();
                for (Object obj : metricsIn) {
                    JSONObject metricIn = (JSONObject) obj;
                    for (String item : reservedItems) {
                        if (metricIn.containsValue(item)) {
                            metricsOut.add(metricIn);
                            break;
                        }
                    }
                }
                condensed.put("metrics", metricsOut);
            } else {
                condensed.put(key, content.get(key));
            }
        }
        return condensed;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static JSONObject fixMemoryContent(JSONObject content) {
        double memTotal = 0, memUsed = 0, memCache = 0;

        try {
            Number memTotalNum = (Number) content.get("memory_total");
            Number memUsedNum = (Number) content.get("memory_used");
            Number memCacheNum = (Number) content.get("memory_cache");

            if (memTotalNum != null)
                memTotal = memTotalNum.doubleValue();

            if (memUsedNum != null)
                memUsed = memUsedNum.doubleValue();

            if (memCacheNum != null)
                memCache = memCacheNum.doubleValue();

            // Cache is subtracted only when both values are positive and used exceeds cache;
            // otherwise memory_used stays as reported.
            if ((memUsed > 0) && (memCache > 0) && (memUsed > memCache)) {
                if (logger.isLoggable(Level.FINEST))
                    logger.logp(Level.FINEST, CLASS_NAME, "fixMemoryContent", "Original Memory_Used = " + memUsed);

                memUsed -= memCache;
                content.put("memory_used", memUsed);
                if (logger.isLoggable(Level.FINEST))
                    logger.logp(Level.FINEST, CLASS_NAME, "fixMemoryContent", "Updated Memory_Used = " + memUsed);
            } else {
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, CLASS_NAME, "fixMemoryContent", "Either memused or memCache"
                                    + " values were invalid");
                }
            }

            // Recompute the used percentage from the (possibly cache-adjusted) used value
            if ((memTotal > 0) && (memUsed > 0) && (memTotal > memUsed)) {
                if (logger.isLoggable(Level.FINEST)) {
                    Object oldMemUsedPct = content.get("memory_used_percent");
                    logger.logp(Level.FINEST, CLASS_NAME, "fixMemoryContent",
                                    "Original Memory_Used_Percent = " + oldMemUsedPct);
                }

                // Example: total 8000, used 6000 and cache 2000 give used 4000 after the
                // subtraction, and here 4000 / 8000 * 100 = 50.0.
                double memUsedPct = ((memUsed / memTotal) * 100);
                content.put("memory_used_percent", memUsedPct);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, "fixMemoryContent",
                                    "Updated Memory_Used_Percent = " + memUsedPct);
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "fixMemoryContent", "Either memused or memTotal"
                                    + " values were invalid");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null content or a non-numeric field, is logged and the
            // content is returned as it stands.
            logger.logp(Level.SEVERE, CLASS_NAME, "fixMemoryContent", "CWZMO0998E", e);
        }

        return content;
    }
}
