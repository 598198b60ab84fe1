/*
 * Builds the periodic operating-system statistics record, which the base writer's run() appends to
 * rotating os-stats files. Each run gets storage from the StorageHandler and starts a new period
 * on it. It then emits one row per key, holding that key's latest completed period for each
 * category. The rows form a single JSON object spread over lines: the start tag opens it, a
 * version field follows, each key adds one member, and a lone brace closes it.
 */
package com.ibm.maestro.monitor.leader.historical;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.leader.storage.MetricHistoryStorage;
import com.ibm.maestro.monitor.leader.storage.StorageHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSHistoricalDataLogWriter extends HistoricalDataLogWriter {

    private static final String CLASSNAME = OSHistoricalDataLogWriter.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASSNAME);
    /**
     * Emitted as the record's "version" field: 2 here, against 1 in the role writer's records.
     */
    private static final long DATA_VERSION = 2;

    private final StorageHandler storageHandler;

    public OSHistoricalDataLogWriter(String logLocationDir, int counterStartValue, int maxFileCount, long expirationInterval, StorageHandler storageHandler) {
        super(logLocationDir, counterStartValue, maxFileCount, expirationInterval);
        this.storageHandler = storageHandler;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter#getFileNamePrefix()
     */
    @Override
    protected String getFileNamePrefix() {
        // Files become <logDir>os-stats.log.<counter>, for example os-stats.log.0.
        return "os-stats";
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter#getRecordWithHistoricalData()
     */
    @Override
    protected LogRecord getRecordWithHistoricalData() {
        String roleType = null;
        LogRecord record = new LogRecord(getStartTag());
        record.addRow(",\"version\":" + DATA_VERSION);

        if (storageHandler != null) {
            // Called once per run, before any key or category is read.
            storageHandler.startNewPeriod();

            // roleType is still null here, so the storage is requested with a null type.
            MetricHistoryStorage mhs = storageHandler.storageForType(roleType);

            for (String key : mhs.allKeys()) {
                if(log.isLoggable(Level.FINER)) {
                    log.logp(Level.FINER, CLASSNAME, "getRecordWithHistoricalData", "storageHandler key = " + key);
                }
                JSONObject content = new JSONObject();
                for (String category : mhs.categoriesForKey(key)) {
                    if(log.isLoggable(Level.FINER)) {
                        log.logp(Level.FINER, CLASSNAME, "getRecordWithHistoricalData", "   category " + category);
                    }
                    content.put(category, mhs.getLatestCompletedPeriod(key, category));
                }
                String serverRecStr = content.toString();
                if(log.isLoggable(Level.FINEST)) {
                    log.logp(Level.FINEST, CLASSNAME, "getRecordWithHistoricalData", "Adding record for " + key + ": " + serverRecStr);
                }
                // The leading comma works because the version row always comes first; key "host1"
                // with category "cpu" gives ,"host1":{"cpu":...}.
                record.addRow(",\"" + key + "\":" + serverRecStr);
            }
        } else if(log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "getRecordWithHistoricalData", "storageHandler is null, no data will be returned.");
        }

        // Closes the object that the start tag opened. It is added even when storageHandler is
        // null, so that record holds only header and version.
        record.addRow("}");

        return record;
    }

}
