package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores monitor records to file for later analysis
 */
public class FileStorage {
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Systems Ltd., 2010, 2011. " +
            "All Rights Reserved. Licensed Materials - Property of Example Systems. " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Example Systems Ltd.";
    private static final String CLASS_NAME = FileStorage.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
    /**
     * Zero means no record has been written yet. A record whose timestamp is itself 0 leaves
     * startTime at 0, so the next write sets it again.
     */
    private long startTime = 0;
    private long endTime = 0;
    private File file = null;
    static final long serialVersionUID = 4523009624666082456L;
    
    /**
     * Constructor for storage file
     * 
     * @param location absolute path to storage file
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FileStorage(String location) {
        logger.logp(Level.FINEST, CLASS_NAME, "FileStorage", "create file for storage at "+location);
        // Nothing is created or checked here. The file is first opened on the first write.
        file = new File(location);
    }
    
    /**
     * Write JSON record to file and force flush 
     * 
     * The record is expected to contain a "time_stamp" key.
     * Timestamp is used to determine when storage period context for metric data 
     * starts and ends.
     * 
     * @param data data record 
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void writeRecordToFile(JSONObject data) throws IOException {
        long timestamp;
        // A record without time_stamp is rejected before anything is written, so the file and the
        // time window stay unchanged.
        if (!data.containsKey("time_stamp")){
            logger.logp(Level.FINE, CLASS_NAME, "writeRecordToFile", "Required timestamp field time_stamp is missing in JSON " + data.toString());
            throw new RuntimeException("Timestamp is missing in metric JSON");
        } else {
            // The value's text must parse as a long, or NumberFormatException is thrown. A null
            // value throws NullPointerException. Either way this happens before the write.
            timestamp = Long.valueOf(data.get("time_stamp").toString());
        }
        FileWriter writer = null;
        try {
            // Appends to the file, creating it if it is missing. Each record becomes one
            // serialized JSON line ended by a carriage return and line feed.
            writer = new FileWriter(file, true);
            String record = data.serialize();
            writer.write(record+"\r\n");
            writer.flush();
        } catch (IOException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.storage.FileStorage", "59", this,
                    new Object[] {data});
            logger.logp(Level.FINE, CLASS_NAME, "writeRecordToFile", e.toString());
            throw e;
        } finally {
            if (writer != null) {
                // Close runs on success and failure alike. An IOException from close itself
                // propagates to the caller.
                writer.close();
            }
        }
        // The window is updated only after a successful write, so a failed write leaves it
        // unchanged. Order is not checked, so endTime is the last timestamp written, not the
        // largest.
        if (startTime == 0) {
            startTime = timestamp;
        }
        endTime = timestamp;
    }
    
    /**
     * Delete storage file
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void clear() {
        // A failed delete is only logged. startTime and endTime are reset only when the file is
        // deleted, so the window keeps matching the file contents.
        if (!file.delete()){
            logger.logp(Level.FINE, CLASS_NAME, "clear", "Failed to delete metric storage file "+file);
        } else {
            startTime = 0;
            endTime = 0;
        }
    }
    
    /**
     * Return start timestamp of storage context window
     * 
     * @return start timestamp
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Return end timestamp of storage context window
     * 
     * @return end timestamp
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public long getEndTime() {
        return endTime;
    }
    
    /**
     * Return file containing stored data
     * 
     * @return file
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public File getFile() {
        return file;
    }

}
