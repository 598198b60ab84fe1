/*
 * Wraps one JSON metric record, fixed at construction, as a read-only MetricStorageUtility.
 * readRecord returns it whatever time is asked, average returns it for any range, and writeRecord
 * always throws UnsupportedOperationException.
 */
package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class LatestMetric implements MetricStorageUtility {
    private static final String COPYRIGHT = "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Sample Software. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software.";
    private final JSONObject data;
    static final long serialVersionUID = 115630455451136384L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public LatestMetric(JSONObject data) {
        this.data = data;
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void writeRecord(JSONObject data) {
        throw new UnsupportedOperationException();
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject readRecord(long time) {
        return data;
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject average(long startTime, long endTime) {
        // Delegates to readRecord, so the range bounds have no effect.
        return readRecord(endTime);
    }

    @Override
    public String toString() {
        // A null record prints as an empty string, while readRecord and average return null for
        // it.
        return data == null ? "" : data.toString();
    }
}
