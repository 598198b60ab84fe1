package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.leader.compute.Accumulator;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.Map;

/**
 * Accumulate metric records for type-dependent computation, e.g., averages,
 * last data, range start/end, etc.
 */
class MetricAccumulator {
    private static final String COPYRIGHT = "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Sample Software. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software.";
    private final CumulativeRecord cr;
    /**
     * Once getField or getData has been called, add refuses further records, so the cached result
     * cannot go stale.
     */
    private boolean isDoneAdding = false;

    private JSONObject finalData = null;
    static final long serialVersionUID = 2246492020903773840L;

    /**
     * Create an accumulator for the given fields.
     * 
     * @param accsForField
     *            The accumulator class to use for each field name.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    MetricAccumulator(Map<String, Class<? extends Accumulator>> accsForField) {
        // create an accumulator for each field
        cr = new CumulativeRecord(accsForField);
    }

    /**
     * Add data to the accumulation.
     * 
     * @param data
     *            One data instance corresponding to this metric.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void add(JSONObject data) {
        // This is thrown even if the first call was getField, which sets the same flag.
        if (isDoneAdding) {
            throw new IllegalStateException(
                    "Attempt to add a record after a call to getData() or getField(), record = "
                            + data);
        }
        cr.add(data);
    }

    /**
     * Whether the developer has indicated that all records have been added. See
     * getData().
     * 
     * @return True if all records have been added.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    boolean isDoneAdding() {
        return isDoneAdding;
    }

    /**
     * Get the computed value for the given field.
     * 
     * @param name
     *            The name of the field requested.
     * @return The computed field value.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    Object getField(String name) {
        // Reading a single field also closes the accumulation. A name with no accumulator yields
        // null.
        isDoneAdding = true;
        // get the computed results from the CumulativeRecord
        return cr.getFinal().get(name);
    }

    /**
     * Get JSON data based on computed values for fields.
     * 
     * @return JSON data built from the computed value of each field.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    JSONObject getData() {
        isDoneAdding = true;

        // The JSON is built once and the same object is returned on later calls; that is valid
        // only because adding is closed by now.
        if (finalData == null) {
            finalData = cumulativeRecordToJSON(cr);
        }
        return finalData;
    }

    /**
     * Create a JSON object from a cumulative record description.
     * 
     * @param cr
     *            The cumulative record.
     * @return The corresponding JSON record.
     */
    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject cumulativeRecordToJSON(final CumulativeRecord cr) {
        final JSONObject result = new JSONObject();

        // A List value is a range pair. For example, [10, 40] becomes {"start":10,"end":40}.
        for (Map.Entry<String, Object> entry : cr.getFinal().entrySet()) {
            // code assumes that
            // for range metrics, there are 2 values in
            // vlist - start and end.
            Object value = entry.getValue();
            if (value instanceof List) {
                @SuppressWarnings("rawtypes")
                List vlist = (List) value;
                // This is an explicit throw, so it fires whether or not assertions are enabled.
                if (vlist.size() != 2) {
                    throw new AssertionError("vlist.size() is " + vlist.size()
                            + ", expected " + 2);
                }

                JSONObject range = new JSONObject();
                range.put("start", vlist.get(0));
                range.put("end", vlist.get(1));
                result.put(entry.getKey(), range);
            }
            else {
                // not a list
                result.put(entry.getKey(), value);
            }
        }

        return result;
    }
}
