/*
 * Keeps one metric category's time-stamped JSON records in a rolling pair of files per server or
 * role: a current file that receives writes and an optional history file holding the previous
 * window. writeRecord rotates or discards files once their start or end times fall behind the
 * expiration interval, then appends the record. readRecord and average pick the file or files
 * whose time ranges cover the request and scan the records in order. All three synchronize on
 * ioLock because rotation replaces the storage fields the readers depend on, and subclasses supply
 * the category name and the averaging calculator.
 */
package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.leader.compute.MetricComputeUtility;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileStorageUtility implements MetricStorageUtility {
    private static final String COPYRIGHT = "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Sample Software. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software.";
    private static final String CLASS_NAME = FileStorageUtility.class
            .getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.monitor.i18n.CWZMOMessages");
    private static final String CLEANER_SCHEDULE_RES = "file/cleaner-schedule.properties";
    private static final String CLEANER_PROP_EXPIRATION_INTERVAL = "expirationInterval";
    /**
     * Static, so it is shared by every instance and overwritten from the monitor agent by each
     * constructor; it is in milliseconds and is subtracted from System.currentTimeMillis to find
     * the expiry cutoff.
     */
    private static long expirationInterval = 0;

    /**
     * Replaced on rotation, so any code reading this field or historyStorage must hold ioLock.
     */
    protected FileStorage currentStorage; // file to which we will write data
                                          // currently
    protected FileStorage historyStorage; // file which contains history data
                                          // prior to current one

    protected Object ioLock = new Object();

    protected String role = null;
    protected String server = null;
    static final long serialVersionUID = 8669325251828572103L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FileStorageUtility(String server, String role) {
        this.role = role;
        this.server = server;
        // getFileName calls the abstract getMetricCategory here, before subclass constructors run,
        // so implementations must not rely on subclass instance fields; role and server are
        // assigned first because the name is built from them.
        currentStorage = new FileStorage(getFileName());
        expirationInterval = MonitorAgent.getStorageFileExpirationInterval();
    }

    /**
     * Category text placed between the owner name and the timestamp in every storage file name; it
     * is also called during construction.
     */
    public abstract String getMetricCategory();

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected String getFileName() {
        // The monitor directory string is joined to the subdirectory names with no separator
        // added, so it must already end in one, and mkdir creates no missing ancestors, so the
        // monitor directory itself must already exist.
        String path = MonitorAgent.getMonitorDir();
        String parentPath = path + "servers" + File.separator;
        File parentDir = new File(parentPath);
        if (!parentDir.exists()) {
            parentDir.mkdir();
        }
        parentPath = path + "roles" + File.separator;
        parentDir = new File(parentPath);
        if (!parentDir.exists()) {
            parentDir.mkdir();
        }
        // A null role selects the per-server directory; any non-null role selects the per-role
        // directory, even when server is also set.
        if (role == null) {
            path = path + "servers" + File.separator + server;
        }
        else {
            path = path + "roles" + File.separator + role;
        }
        File dir = new File(path);
        // File.mkdir reports failure by returning false, so only a thrown exception such as a
        // SecurityException reaches the catch and becomes a RuntimeException.
        if (!dir.exists()) {
            try {
                dir.mkdir();
                logger.logp(Level.FINE, CLASS_NAME,
                        "",
                        "create log file directory :"
                                + dir.getAbsolutePath());
            }
            catch (final Exception ex) {
                FFDCFilter.processException(ex,
                        "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                        "113", this, new Object[0]);
                Exception ex1 = ex;
                throw new RuntimeException(
                        "Failed to create directory for metric storage: ", ex1);
            }
        }
        // the filename contains time stamp to differentiate each file
        String filePath;
        // Example: role null, server s1, category cpu and a clock of 5000 give dir/s1.cpu.5000, so
        // each rotation's file name differs by the millisecond clock.
        if (role == null) {
            filePath = dir + File.separator + server + "."
                    + getMetricCategory() + "." + System.currentTimeMillis();
        }
        else {
            filePath = dir + File.separator + role + "." + getMetricCategory()
                    + "." + System.currentTimeMillis();
        }
        return filePath;
    }

    @SuppressWarnings("unchecked")
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void writeRecord(JSONObject data) {
        try {
            synchronized (ioLock) {
                // Both rotation checks compare against this cutoff, and the != 0 tests skip a zero
                // start or end time, so a file with zero times is never rotated away.
                final long currentTime = System.currentTimeMillis();
                final long expirationTime = currentTime - expirationInterval;
                // When even the newest record of the current file is older than the cutoff, both
                // files hold only expired data, so both are cleared and writing restarts in a
                // fresh file with no history.
                if (currentStorage.getEndTime() != 0
                        && currentStorage.getEndTime() < expirationTime) {
                    // clear the current storage
                    if (historyStorage != null) {
                        historyStorage.clear();
                        logger.logp(
                                Level.FINEST,
                                CLASS_NAME,
                                "writeRecord",
                                "Cleared obsolete metric history file "
                                        + historyStorage.getFile().getName());
                        historyStorage = null;
                    }
                    currentStorage.clear();
                    logger.logp(Level.FINEST, CLASS_NAME, "writeRecord",
                            "Cleared obsolete metric storage file "
                                    + currentStorage.getFile().getName());
                    currentStorage = new FileStorage(getFileName());
                }

                // When only the oldest record is past the cutoff, the current file becomes history
                // and any older history is cleared. Example: interval 3600000 and now 10000000
                // give cutoff 6400000; a file spanning 6000000 to 9000000 fails the first test but
                // passes this one, so it is kept as history.
                if (currentStorage.getStartTime() != 0
                        && currentStorage.getStartTime() < expirationTime) {
                    if (historyStorage != null) {
                        historyStorage.clear();
                        logger.logp(Level.FINE, CLASS_NAME, "writeRecord",
                                "Cleared obsolete metric history file "
                                        + historyStorage.getFile().getName());

                        historyStorage = null;
                    }

                    historyStorage = currentStorage;
                    currentStorage = new FileStorage(getFileName());
                }
                // The record is appended only after both checks, so it lands in whichever file is
                // current once rotation is done.
                currentStorage.writeRecordToFile(data);
            }
        }
        catch (final IOException ex) {
            FFDCFilter.processException(ex,
                    "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                    "177", this, new Object[] { data });
            IOException ioe = ex;
            logger.logp(Level.FINE, CLASS_NAME, "writeRecord", ioe.getMessage(),
                    ioe);

            // IO failures are logged and rethrown unchecked, so callers see a RuntimeException
            // rather than an IOException.
            throw new RuntimeException(
                    "Failed to write metric data into file", ioe);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject readRecord(long time) {
        JSONObject ret = null;
        // read file

        synchronized (ioLock) {
            File fileToRead = null;
            // The history file is read when its newest record reaches the requested time or the
            // current file starts after it; otherwise only the current file is searched.
            if (historyStorage != null
                    && (historyStorage.getEndTime() >= time
                            || currentStorage.getStartTime() > time)) {
                // Example: history covering 100 to 200 and current covering 300 to 400; time 250
                // reads history and returns its record at or before 250, while time 350 reads the
                // current file. Only one file is scanned per call.
                fileToRead = historyStorage.getFile();
                logger.logp(Level.FINER, CLASS_NAME, "readRecord",
                        "reading history file " + fileToRead);
            }
            else {
                fileToRead = currentStorage.getFile();
                logger.logp(Level.FINER, CLASS_NAME, "readRecord",
                        "reading current file " + fileToRead);
            }

            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(fileToRead));
                String record = br.readLine();

                // Records are taken to be in ascending time_stamp order: ret keeps the last record
                // not after time and the loop stops at the first later one, so if the first record
                // is already later, null is returned.
                while (record != null) {
                    JSONObject current = (JSONObject) JSON.parse(record);
                    logger.logp(Level.FINEST, CLASS_NAME, "readRecord",
                            "record = " + current);
                    // time_stamp is read through toString, so it may be stored as a number or a
                    // numeric string; a missing key or non-numeric value throws unchecked and is
                    // not caught here.
                    long timestamp = (Long.valueOf(current.get("time_stamp")
                            .toString()));
                    if (time >= timestamp) {
                        ret = current;
                    }
                    else {
                        logger.logp(Level.FINER, CLASS_NAME, "readRecord",
                                "time (" + time + ") <  timestamp ("
                                        + timestamp + "), breaking out of loop");
                        break;
                    }
                    record = br.readLine();
                }
            }
            catch (final IOException ioe) {
                FFDCFilter.processException(ioe,
                        "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                        "218", this, new Object[] { time });
                throw new RuntimeException(ioe);
            }
            finally {
                // A failure while closing is rethrown as well, and Java lets that exception
                // replace any one already leaving the try block.
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (final IOException ioe) {
                        FFDCFilter.processException(ioe,
                                "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                                "224", this, new Object[] { time });
                        throw new RuntimeException(ioe);
                    }
                }
            }
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject average(long begin_time, long end_time) {
        JSONObject averageResults = null;
        long timestamp = 0;

        synchronized (ioLock) {
            // The calculator is obtained inside the lock for this call, fed every record in range,
            // and its getResult becomes the return value.
            MetricComputeUtility average = getClassToComputeAverage();
            JSONObject temp = null;
            File[] filesToread;
            // History is included only when its newest record reaches begin_time, and it is listed
            // before current so records reach the calculator in time order.
            if ((historyStorage != null)
                    && historyStorage.getEndTime() >= begin_time) {
                filesToread = new File[] { historyStorage.getFile(),
                        currentStorage.getFile() };
            }
            else {
                filesToread = new File[] { currentStorage.getFile() };
            }
            for (File file : filesToread) {
                BufferedReader br = null;

                try {
                    br = new BufferedReader(new FileReader(file));
                    String record = br.readLine();
                    // A blank line ends the scan of that file just as end of file does.
                    while ((record != null) && (!record.isEmpty())) {
                        temp = (JSONObject) JSON.parse(record);
                        logger.logp(
                                Level.FINEST,
                                CLASS_NAME,
                                "average",
                                "get record from storage in JSON format:"
                                        + temp.toString());
                        timestamp = (new Long(temp.get("time_stamp").toString()))
                                .longValue();
                        // A record after end_time stops this file's scan, relying on ascending
                        // order; records before begin_time are skipped while reading continues.
                        // Example: begin 100 and end 300 over stamps 50, 150, 250, 350 add only
                        // 150 and 250.
                        if (timestamp > end_time) {
                            break;
                        }
                        else if (timestamp >= begin_time) {
                            average.addMetricData(temp);
                        }

                        record = br.readLine();
                    }

                }
                catch (final IOException ex) {
                    FFDCFilter.processException(ex,
                            "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                            "272", this, new Object[] { begin_time, end_time });
                    IOException ioe = ex;
                    logger.logp(Level.FINE, CLASS_NAME, "average",
                            ioe.getMessage(), ioe);

                    throw new RuntimeException(ioe);
                }
                catch (Exception ex) {
                    // Other failures, such as a parse or number error, are printed and abandon
                    // only the rest of this file; the next file is still read and the average of
                    // the records added so far is returned.
                    FFDCFilter.processException(ex,
                            "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                            "277", this, new Object[] { begin_time, end_time });
                    Exception e = ex;
                    e.printStackTrace();
                }
                finally {
                    if (br != null) {
                        try {
                            br.close();
                        }
                        catch (final IOException ex) {
                            FFDCFilter.processException(ex,
                                    "com.ibm.maestro.monitor.leader.storage.FileStorageUtility",
                                    "283", this, new Object[] { begin_time, end_time });
                            IOException ioe = ex;
                            throw new RuntimeException(ioe);
                        }
                    }

                }
            }
            averageResults = average.getResult();
        }

        return averageResults;
    }

    /**
     * Implementations return the calculator used by average, which receives records through
     * addMetricData and supplies the result through getResult.
     */
    protected abstract MetricComputeUtility getClassToComputeAverage();

}
