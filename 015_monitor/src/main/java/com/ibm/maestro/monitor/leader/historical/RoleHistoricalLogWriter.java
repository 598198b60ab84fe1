/*
 * Builds the periodic record for one role type, which the base class writes into files named after
 * that role. The MetricHistoryStorage is given at construction. Each run starts a new period on it
 * and writes one JSON member per key, mapping each category to its latest completed period. The
 * members are framed by the start tag, a version row and a closing brace.
 */
package com.ibm.maestro.monitor.leader.historical;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.leader.storage.MetricHistoryStorage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleHistoricalLogWriter extends HistoricalDataLogWriter {
	private static final String CLASSNAME = RoleHistoricalLogWriter.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASSNAME);
	/**
	 * Emitted as "version" in every record: 1 here, whereas the OS writer writes 2.
	 */
	private static final long DATA_VERSION = 1;
	
	private static final JSONObject NULL_OBJ = new JSONObject();
	
	private final String roleType;
	private final MetricHistoryStorage storageHandler;

	public RoleHistoricalLogWriter(String roleType, String logLocationDir,
			int counterStartValue, int maxFileCount, long expirationInterval, MetricHistoryStorage storageHandler) {
		super(logLocationDir, counterStartValue, maxFileCount, expirationInterval);
		
		this.roleType = roleType;
		this.storageHandler = storageHandler;
	}


	/*
	 * (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter#getFileNamePrefix()
	 */
	@Override
	protected String getFileNamePrefix() {
		// A role type of "web" gives web-stats.log.0; a null roleType yields "null-stats" by
		// string concatenation.
		return (roleType + "-stats");
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter#getRecordWithHistoricalData()
	 */
	@Override
	protected LogRecord getRecordWithHistoricalData() {
		LogRecord record = new LogRecord(getStartTag());
		record.addRow(",\"version\":" + DATA_VERSION);
		
		if (storageHandler != null) {
			// Runs once per record, before the loop, even when the storage has no keys.
			storageHandler.startNewPeriod();
			
			final long now = System.currentTimeMillis();
			for (String key : storageHandler.allKeys()) {
				if(log.isLoggable(Level.FINER)) {
					log.logp(Level.FINER, CLASSNAME, "getRecordWithHistoricalData", "storageHandler key = " + key);
				}
				JSONObject content = new JSONObject();
				for (String category : storageHandler.categoriesForKey(key)) {
					if(log.isLoggable(Level.FINER)) {
						log.logp(Level.FINER, CLASSNAME, "getRecordWithHistoricalData", "   category " + category);
					}
					content.put(category, storageHandler.getLatestCompletedPeriod(key, category));
				}
				String serverRecStr = content.toString();
				if(log.isLoggable(Level.FINEST)) {
					log.logp(Level.FINEST, CLASSNAME, "getRecordWithHistoricalData", "Adding record for " + key + ": " + serverRecStr);
				}
				// The leading comma joins this member to the version row, so the rows together
				// form one JSON object.
				record.addRow(",\"" + key + "\":" + serverRecStr);
			}
		} else if(log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, CLASSNAME, "getRecordWithHistoricalData", "storageHandler is null, no data will be returned.");
		}
		// Added even when storageHandler is null, leaving a record of header, version and brace.
		record.addRow("}");
		
		return record;
	}

}
