package com.ibm.maestro.monitor.leader.historical;

import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HistoricalDataLogWriter is a generic class responsible for flushing out a file of historical data at an given period.
 * 
 * The file names follow the following standard
 * {?}.log.index
 * where
 * 		{?} is a prefix defined by each subclass via the getFileNamePrefix method.
 * 		index starts at the counterStartValue given to the constructor
 * 
 * Each subclass is responsible for providing {@link LogRecord} which result in data written to disk
 */
public abstract class HistoricalDataLogWriter implements Runnable {
	
	private static final String CLASS_NAME = HistoricalDataLogWriter.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
	
	private final String logDir;
	private int counter;
	private final int maxCount;
	private final long expirationInterval; //milliseconds
	private long fileCreatedAt = 0;
	private final int periodMinutes = 5;
	private final long historicalIntervalMillis = 5000;
	private File file;

	public HistoricalDataLogWriter(String logLocationDir, int counterStartValue, int maxFileCount, long expirationInterval)
	{
		// Appending the separator only when it is missing keeps getFileName's plain concatenation
		// correct for "dir" and "dir/" alike.
		logDir = logLocationDir + (logLocationDir.endsWith(File.separator) ? "" : File.separator);
		counter = counterStartValue;
		maxCount = maxFileCount;
		this.expirationInterval = expirationInterval;
		
		this.file = new File(getFileName(counter));
		this.fileCreatedAt = System.currentTimeMillis();
	}
	
	/**
	 * Runs on the thread pool on a period and is responsible for updating, cleaning up, and maintaing the log files
	 */
	@Override
	public void run()
	{
		// The record is built on every run, before any rotation, so subclasses reach their storage
		// once per scheduled tick whatever happens to the file.
		LogRecord record = getRecordWithHistoricalData();
		
		//Shift over to a new file
		if (file.exists() && (fileCreatedAt + expirationInterval) <= System.currentTimeMillis()) {
			// The counter wraps modulo maxCount, so maxCount must be at least 1. With 3, the files
			// cycle 0, 1, 2, 0.
			counter = ++counter % maxCount;
			// The slot after the new one is the oldest in the ring and is deleted ahead of use.
			// Moving from 2 to 0 deletes .log.1. With maxCount 1 this deletes the file just
			// chosen, so each period starts empty.
			File obsoleteFile = new File(getFileName((counter+1) % maxCount));
			if (obsoleteFile.exists()) {
				if (!obsoleteFile.delete()) logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0430W",  obsoleteFile);
			}
			file = new File(getFileName(counter));
			// Rotation happens only once the current file exists and is at least
			// expirationInterval old. Until the first write creates it, the age counts from
			// construction.
			fileCreatedAt = System.currentTimeMillis();
		}

		//Write out the record. Each row is on a new line
		FileWriter writer = null;
		try {
			// Append mode means a file left by an earlier process at the same index keeps its old
			// records.
			writer = new FileWriter(file, true);
			Iterator<String> rowIterator = record.getRows().iterator();
			while (rowIterator.hasNext()) {
				String row = rowIterator.next();
				// Rows end in CRLF on every platform.
				writer.write(row + "\r\n");
			}
			writer.flush();
		} catch (IOException e) {
			// Only IOException is caught here. A scheduled task that throws is not run again, so
			// any other exception ends the periodic writes.
			FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter", "87", this, new Object[0]);
			logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0431W",  new Object[] {file, e});
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.historical.HistoricalDataLogWriter", "94", this, new Object[0]);
					logger.logp (Level.WARNING, CLASS_NAME, "run", "CWZMO0432W", new Object[] {file, e});
				}
			}
		}
	}

	/**
	 * This method returns the "header" tag which will always be the first line in the file. See {@link LogRecord} for more information.
	 * The header is useful so readers can see when the file was written based on the date metadata associated
	 * 
	 * @return string which gets put in the {@link LogRecord}
	 */
	protected static String getStartTag() {
		// This opens a JSON object without closing it. Subclass rows start with a comma and end
		// with "}", so the file lines together form one object, e.g. {"...HEADER":123 then
		// ,"version":2 then }.
		return "{\"com.ibm.maestro.monitor.leader.historical.HEADER\":" + System.currentTimeMillis();
	}
	
	/**
	 * 
	 * @return {@link LogRecord} which processed into disk. getStartTag information is set inside the returned LogRecord
	 */
	protected abstract LogRecord getRecordWithHistoricalData();
	/**
	 * Each writer should define the prefix for the name of its file. Refer to the class description for how files are named
	 * 
	 * @return prefix to be used in a file name
	 */
	protected abstract String getFileNamePrefix();

	/**
	 * @return the historical interval in milliseconds
	 */
	protected long historicalIntervalMillis() {
		return historicalIntervalMillis;
	}

	private String getFileName(int counter) {
		// For example, logDir "/m/history/", prefix "os-stats" and counter 2 give
		// "/m/history/os-stats.log.2".
		return logDir + getFileNamePrefix() + ".log." + counter;
	}
}
