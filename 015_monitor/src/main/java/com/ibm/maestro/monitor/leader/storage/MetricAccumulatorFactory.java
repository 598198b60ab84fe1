package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.leader.compute.Accumulator;
import com.ibm.maestro.monitor.leader.compute.Average;
import com.ibm.maestro.monitor.leader.compute.Last;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory for creating MetricAccumulator instances.
 */
class MetricAccumulatorFactory {
    private static final String COPYRIGHT = "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Sample Software. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software.";

    /**
     * no-arg constructor
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    MetricAccumulatorFactory() {

    }

    /**
     * map to associate a metric type with an accumulator
     */
    private static final Map<String, Class<? extends Accumulator>> accForType = new HashMap<String, Class<? extends Accumulator>>();
    static {
        // Percent and range values are averaged, while counters and strings keep the last value.
        accForType.put("PERCENT", Average.class);
        accForType.put("RANGE", Average.class);
        accForType.put("COUNTER", Last.class);
        accForType.put("STRING", Last.class);
    }
    static final long serialVersionUID = 5435554058677154597L;

    /**
     * Create a new instance with the given metadata.
     * 
     * @param metricMeta
     *            Metadata concerning each metric to be contained in the
     *            accumulator.
     * @throws NullPointerException
     *             if metricMeta is null
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    static MetricAccumulator newInstance(final JSONArray metricMeta) {
        if (metricMeta == null) {
            throw new NullPointerException("metricMeta is null");
        }

        // convert the JSONArray into a map
        final Map<String, Class<? extends Accumulator>> accs = new HashMap<String, Class<? extends Accumulator>>();
        // Each element must be a JSONObject with metric_name and metric_type. Any other element
        // type throws ClassCastException.
        for (Object o : metricMeta) {
            final JSONObject jo = (JSONObject) o;

            final String mtype = (String) jo.get("metric_type");
            final Class<? extends Accumulator> accClass = accForType.get(mtype);
            // A missing metric_type also lands here, because the lookup returns null.
            if (accClass == null) {
                throw new IllegalArgumentException("Unrecognized "
                        + "metric_type" + " " + mtype
                        + "; unable to determine Accumulator class.");
            }
            // If metric_name is repeated, the later entry's accumulator wins.
            accs.put((String) jo.get("metric_name"), accClass);
        }

        // Add the time_stamp field if it is not already present.
        if (!accs.containsKey("time_stamp")) {
            // time_stamp is accumulated like a COUNTER. An explicit time_stamp entry in metricMeta
            // is left as given.
            accs.put("time_stamp", accForType.get("COUNTER"));
        }

        return new MetricAccumulator(accs);
    }
}
