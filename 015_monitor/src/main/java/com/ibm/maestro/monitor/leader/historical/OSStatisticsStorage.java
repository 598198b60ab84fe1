/*
 * Periodically runs an OSHistoricalDataLogWriter on a single-thread scheduler, writing into a
 * "history" subdirectory of the monitor directory. instance() lazily creates one shared object.
 * start() schedules the writer only while the stopped flag is set, and shutdown() cancels it and
 * sets the flag again, so the two can be called repeatedly in alternation.
 */
package com.ibm.maestro.monitor.leader.historical;

import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.leader.storage.StorageHandler;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSStatisticsStorage  {

    private static final String CLASSNAME = OSStatisticsStorage.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASSNAME);

    private final static int DEFAULT_PERIOD_MINUTES = 5;

    private static OSStatisticsStorage storageInstance = null;

    /**
     * One thread, so runs of the writer never overlap, and it is reused by every start after a
     * shutdown.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private ScheduledFuture<?> postHandle;

    private boolean stopped = true;

    public synchronized static OSStatisticsStorage instance() {
        if(storageInstance == null) {
            storageInstance = new OSStatisticsStorage();
        }
        return storageInstance;
    }

    public void start(final StorageHandler sh) {

        // A configured period of zero or less falls back to five minutes.
        int periodMinutes = MonitorAgent.getHistoricalPeriodMinutes();
        if (periodMinutes < 1) {
            periodMinutes = DEFAULT_PERIOD_MINUTES;
        }
        // The first run waits one full period, so a 5-minute period writes at minutes 5, 10, 15
        // and onward.
        final long initialDelay = periodMinutes;
        final long period = periodMinutes;

        String historyDir = MonitorAgent.getMonitorDir();
        // The separator is added only when missing, so "/opt/mon" and "/opt/mon/" both give
        // "/opt/mon/history/" on Unix.
        if(!historyDir.endsWith(File.separator)) {
            historyDir += File.separator;
        }
        historyDir += "history" + File.separator;

        // When already running, the new handler and period are ignored and only a log line is
        // written.
        if(stopped) {
            postHandle = scheduler.scheduleAtFixedRate(new OSHistoricalDataLogWriter(historyDir, getFileCounterStartValue(), getMaxFileCount(), getExpirationInterval(), sh), initialDelay, period, TimeUnit.MINUTES);
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "start", "Started metrics log writer thread with a period of " + period + " minutes.");
            }
            stopped = false;
        } else {
            if(log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "start", "No action take because already started");
            }
        }
    }

    public void shutdown() {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "shutdown", "Shutting down log writer thread.");
        }
        if(!stopped) {
            if(postHandle != null) {
                // Passing true interrupts a write that is in progress.
                postHandle.cancel(true);
            } else {
                if(log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, CLASSNAME, "shutdown", "postHandle not canceled because it is already null.");
                }
            }
            stopped = true;
        } else {
            if(log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "shutdown", "No action taken because already stopped");
            }
        }
    }

    /**
     * These values are read once per start and handed to the writer.
     */
    protected int getMaxFileCount() {
        return 3;
    }

    protected long getExpirationInterval() {
        // 3,600,000 milliseconds.
        return 60L * 60L * 1000L; //an hour
    }

    protected int getFileCounterStartValue() {
        return 0;
    }

    //shared instance is obtained through instance()
    public OSStatisticsStorage() {

    }
}
