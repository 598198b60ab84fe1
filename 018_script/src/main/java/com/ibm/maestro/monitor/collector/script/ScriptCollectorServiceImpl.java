package com.ibm.maestro.monitor.collector.script;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.collector.script.i18n.I18NUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 *
 * Collector that executes a script and returns the output.  The script is expected to output metrics in a JSON format as described by the metadata.
 *
 */
public class ScriptCollectorServiceImpl implements ICollectorService {

    /** Copyright notice */
    private static final String COPYRIGHT = "(C) COPYRIGHT Sample Vendor Ltd., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Sample Vendor. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    /** Name of this class */
    private static final String CLASSNAME = ScriptCollectorServiceImpl.class.getCanonicalName();

    /** Logger */
    private static final Logger log = Logger.getLogger(CLASSNAME, "com.ibm.maestro.monitor.collector.script.i18n.CWZMOMessages");

    private static final String   LABEL_METAFILE   = "metafile";
    private static final String   LABEL_EXECUTABLE = "executable";
    private static final String   LABEL_ARGUMENTS  = "arguments";
    private static final String   LABEL_VALIDRC    = "validRC";
    private static final String   LABEL_TIMEOUT    = "timeout";
    private static final String   LABEL_WORKDIR    = "workdir";

    /**
     * Bean used to store the script configuration data and check for duplicates.
     */
    private static class ScriptConfig {

        /**
         * config is held by reference and its hash is computed once at construction. The compared
         * entries must not change while this object is a map key, or lookups and removals with an
         * equal ScriptConfig miss it.
         */
        private final JSONObject config;
        private final int        hashCode;

        /**
         * Only the keys that decide what runs count for duplicate detection.
         * {executable:"/opt/s.sh", arguments:"-v", workdir:"/tmp", timeout:30} and the same with
         * timeout:10 compare equal, so the second registration is rejected.
         */
        private static final Set<String> SCRIPTKEYS = new HashSet<String>(Arrays.asList(LABEL_EXECUTABLE, LABEL_ARGUMENTS, LABEL_WORKDIR));
        private final Set<String>        compareKeys;

        /**
         * Get the object map that we are to use for comparison.  If only a subset of the keys are
         * to be compared, only the relevant entries in the input object are returned.  Otherwise
         * it simply returns the object.
         *
         * @return
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        private Map<?, ?> getMap() {
            // A null compareKeys means every entry of config is compared.
            if (compareKeys == null) {
                return config;
            } else {
                Map<Object, Object> map = new HashMap<Object, Object>();
                Set<Entry<?, ?>> entries = config.entrySet();
                for (Entry<?, ?> entry : entries) {
                    if (compareKeys.contains(entry.getKey())) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                }
                return map;
            }
        }

        /**
         * Create a ScriptConfig object using all keys in the JSONObject to compare equality.
         *
         * @param config
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public ScriptConfig(JSONObject config) {
            this(config, null);
        }

        /**
         * Create a ScriptConfig object where we only compare against the keys specified in compareKeys when
         * comparing equality.
         *
         * @param config     JSON object to compare
         * @param compareKeys Keys to compare
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public ScriptConfig(JSONObject config, Set<String> compareKeys) {
            this.config = config;
            this.compareKeys = compareKeys;
            // The hash covers only the compared entries, matching what equals() compares.
            this.hashCode = getMap().hashCode();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public boolean equals(Object o) {

            // Both must be ScriptConfig objects
            if (!(o instanceof ScriptConfig)) {
                return false;
            }

            // Just compare object references to check for equality
            if (o == this) {
                return true;
            }

            ScriptConfig other = (ScriptConfig) o;

            // If we are comparing against the same object, then they are equal
            if (other.config == config && other.hashCode == hashCode) {
                return true;
            }

            // Check the two hash codes and the compare the entry sets
            if (other.hashCode == hashCode && getMap().equals(other.getMap())) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    } // ScriptConfig class

    /** Map script config to unique id, allows us to ignore duplicates */
    private static ConcurrentHashMap<ScriptConfig, String> configToId;

    /** Map metadata to unique id, used for filter */
    private static ConcurrentHashMap<ScriptConfig, String> metaToId;

    /** Map unique id to config objects, used to find the script for metrics collection */
    private static ConcurrentHashMap<String, JSONObject>   configs;

    /** Map unique id to metadata objects for filtering */
    private static ConcurrentHashMap<String, JSONObject>   metadata;

    /** Timer to execute TimerTask in order to cancel the process if it exceeds the timeout. */
    private static Timer                                   timeoutTimer = new Timer("Monitoring script timeout", true);

    /**
     * Instantiates ScriptCollectorServiceImpl.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ScriptCollectorServiceImpl() {
        super();
        log.entering(CLASSNAME, "ScriptCollectorServiceImpl");

        // The four maps are static, so registrations made through one instance are visible to all
        // instances. The first constructor call creates them.
        if (configToId == null) {
            configToId = new ConcurrentHashMap<ScriptConfig, String>();
        }

        if (metaToId == null) {
            metaToId = new ConcurrentHashMap<ScriptConfig, String>();
        }

        if (configs == null) {
            configs = new ConcurrentHashMap<String, JSONObject>();
        }

        if (metadata == null) {
            metadata = new ConcurrentHashMap<String, JSONObject>();
        }

        log.exiting(CLASSNAME, "ScriptCollectorServiceImpl");
        return;
    }

    /**
     * Register the JSON config script with this collector
     *
     * @param config      JSON object that contains the configuration data for the script collector
     * @return            the unique identifier to be used when requesting metrics
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public String create(JSONObject config) {
        log.entering(CLASSNAME, "create", config);

        // A null or empty config is never registered, and null is returned.
        if (config == null || config.isEmpty()) {
            log.logp(WARNING, CLASSNAME, "create", "CWZMO2101W", "config");
            log.logp(SEVERE, CLASSNAME, "create", "CWZMO2102E", CLASSNAME);
            log.exiting(CLASSNAME, "create", null);
            return null;
        }

        if (log.isLoggable(FINE)) {
            log.logp(FINE, CLASSNAME, "create", "create() called with config = {0}", config);
        }

        String uniqueId = checkConfig(config);
        // checkConfig() has already logged the reason; null tells the caller that registration
        // failed.
        if (uniqueId == null || uniqueId.isEmpty()) {
            log.logp(SEVERE, CLASSNAME, "create", "CWZMO2103E", CLASSNAME); // Returning NULL, something went wrong; error already logged by checkConfig
            uniqueId = null;
        } else {
            log.logp(INFO, CLASSNAME, "create", "CWZMO2118I", uniqueId); // Return our assigned ID
        }

        log.exiting(CLASSNAME, "create", uniqueId);
        return uniqueId;
    }

    /**
     * Remove the configuration registered under the given id.  If the id is null or empty,
     * a warning is logged and no action is taken.
     *
     * @param uniqueId id of the user configuration data passed into create() to remove
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public void delete(String uniqueId) {
        log.entering(CLASSNAME, "delete", uniqueId);

        // Blank ids are rejected before removeConfig(). The id "all", in any case, removes every
        // registration.
        if ((uniqueId == null) || uniqueId.trim().isEmpty()) {
            log.logp(WARNING, CLASSNAME, "delete", "CWZMO2104W", "uniqueId");
            log.exiting(CLASSNAME, "delete", "uniqueId is null or empty, no action taken.");
            return;
        }

        // Get rid of the configuration data
        removeConfig(uniqueId);
        log.exiting(CLASSNAME, "delete");
        return;
    }

    /**
     * Get the metrics metadata that describes the data returned by this collector.
     *
     * @param uniqueId id of the user configuration data passed into create()
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public JSONObject getMetadata(String uniqueId) {
        log.entering(CLASSNAME, "getMetadata", uniqueId);
        JSONObject meta = null;

        if ((uniqueId == null) || uniqueId.trim().isEmpty()) {
            log.logp(WARNING, CLASSNAME, "getMetadata", "CWZMO2105W", "uniqueId");
            log.exiting(CLASSNAME, "getMetadata", meta);
            return meta;
        }

        // Return the metadata object that we read from the metafile
        meta = metadata.get(uniqueId);
        // Empty metadata is treated the same as no metadata.
        if (meta == null || meta.isEmpty()) {
            log.logp(WARNING, CLASSNAME, "getMetadata", "CWZMO2106E", uniqueId);
            meta = null;
        }

        log.exiting(CLASSNAME, "getMetadata", meta);
        return meta;
    }

    /*
     *  (non-Javadoc)
     * @see com.ibm.maestro.monitor.ICollectorService#getMetrics(java.lang.String)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @Override
    public JSONObject getMetrics(String uniqueId) {
        log.entering(CLASSNAME, "getMetrics", uniqueId);
        JSONObject result = null;

        // Check for null uniqueId reference
        if ((uniqueId == null) || uniqueId.trim().isEmpty()) {
            log.logp(SEVERE, CLASSNAME, "getMetrics", "CWZMO2107E", "uniqueId");
            log.exiting(CLASSNAME, "getMetrics", result);
            return result;
        }

        // Get the config for this uniqueId
        JSONObject config = configs.get(uniqueId);
        // An unknown id gives null. A known id can still give null after a timeout or a "message"
        // reply from the script.
        if (config == null) {
            log.logp(SEVERE, CLASSNAME, "getMetrics", "CWZMO2108E", uniqueId);
        } else {
            result = executeScriptWithProcessBuilder(uniqueId, config);
        }

        log.exiting(CLASSNAME, "getMetrics", result);
        return result;
    }

    /**
     * Use the java.lang.ProcessBuilder to execute the configured script.
     * Save result of the script into the JSONObject called data.
     */
    @FFDCIgnore(value = { IOException.class, InterruptedException.class, IllegalMonitorStateException.class })
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject executeScriptWithProcessBuilder(String uniqueId, JSONObject config) {
        if (log.isLoggable(FINER)) {
            log.entering(CLASSNAME, "executeScriptWithProcessBuilder", new Object[] { uniqueId, config });
        }

        String rc = null;
        JSONObject data = null;
        InputStream is = null;
        BufferedReader br = null;
        ProcessBuilder builder = new ProcessBuilder();
        List<String> commands = new ArrayList<String>();

        // Get the valid rc and the timeout for this script
        Object validRCObject = config.get(LABEL_VALIDRC);
        String validRC;
        if (validRCObject instanceof Number) {
            // validRC is set by checkRC() during registration, as an Integer or a digits-only
            // String, so it is not null for any id in configs. A Number is rendered without a
            // fraction so it can match String.valueOf(exitValue()).
            validRC = Integer.toString(((Number) validRCObject).intValue());
        } else {
            validRC = validRCObject.toString();
        }
        Object timeoutObject = config.get(LABEL_TIMEOUT);
        long timeout;
        if (timeoutObject instanceof Number) {
            // The stored timeout is in seconds and the timer takes milliseconds. A Number keeps
            // its fraction, e.g. 7.5 gives 7500 ms. A String has already been parsed as a whole
            // number by checkTimeout(), e.g. "30" gives 30000 ms.
            timeout = (long) (((Number) timeoutObject).doubleValue() * 1000);
        } else {
            timeout = Long.valueOf(timeoutObject.toString()) * 1000;
        }

        try {
            commands.add((String) config.get(LABEL_EXECUTABLE));
            // If the arguments object is an array, then we just need to iterate and add them.
            Object allArguments = config.get(LABEL_ARGUMENTS);
            if (allArguments instanceof JSONArray) {
                JSONArray args = (JSONArray) allArguments;
                for (Object o : args) {
                    // Each array element becomes one argument as it stands, so an element may
                    // contain spaces.
                    commands.add(o.toString());
                }
            } else {
                // A single String is split on runs of whitespace with no quoting, e.g. "-a  x y"
                // gives "-a", "x", "y". A null or blank value adds no arguments.
                String arguments = (String) allArguments;
                // Split the arguments by whitespace, excluding any sequential whitespace.
                if (arguments != null && !arguments.trim().isEmpty()) {
                    for (String arg : arguments.split("\\s+")) {
                        commands.add(arg);
                    }
                }
            }
            builder.command(commands);
            // workdir was replaced by java.io.tmpdir during registration when it was blank or did
            // not exist.
            builder.directory(new File((String) config.get(LABEL_WORKDIR)));
            // stderr is merged into stdout so one reader drains both. Any stderr text before the
            // JSON object is skipped by readData().
            builder.redirectErrorStream(true);

            // Data is an array that contains 3 boolean values
            // 0: Thread is currently in a waitFor()
            // 1: cancel flag is true because we timed out
            // 2: interrupt() has been called because cancel was true and 0 was true.
            final boolean[] cancel = new boolean[3];
            // Every read and write of these three flags happens inside synchronized (cancel); that
            // lock is the only handshake between this thread and the timeout task. Index 0 is
            // written only by this thread, indexes 1 and 2 only by the task.
            final Process process = builder.start();
            final Thread th = Thread.currentThread();
            TimerTask timeoutTask = new TimerTask() {

                @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
                @Override
                public void run() {
                    if (log.isLoggable(FINE)) {
                        log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Timeout exceeded, terminating process.");
                    }
                    // The process is destroyed and cancel[1] set under the lock. The collector
                    // checks cancel[1] under the same lock, so either it sees the timeout before
                    // calling waitFor(), or it is already marked as waiting and gets interrupted.
                    // A thread blocked in a read is not interrupted; destroying the process and
                    // closing the stream below releases it.
                    synchronized (cancel) {
                        cancel[1] = true; // Cancel
                        process.destroy();
                        if (cancel[0]) {
                            cancel[2] = true; // Interrupt
                            if (log.isLoggable(FINE)) {
                                log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Thread is waitFor().  Interrupting.");
                            }
                            th.interrupt();
                        }
                    }
                    try {
                        if (log.isLoggable(FINE)) {
                            log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Closing process InputStream.");
                        }
                        // Closing the stream makes a read still blocked in readData() or
                        // flushDataAndWait() end with an IOException. The collector reports that
                        // as a timeout because cancel[1] is already set by then.
                        process.getInputStream().close();
                    } catch (IOException e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl$1", "346", this, new Object[0]);
                    }
                }
            };
            timeoutTimer.schedule(timeoutTask, timeout);

            try {
                // From the javadoc: 
                // It is a good practice to close the input streams [getInputStream() and getOutputStream()]. 
                // Failing to do so could result in a resource leak.
                is = process.getInputStream();
                if (is != null) {
                    br = new BufferedReader(new InputStreamReader(is));
                    String output = readData(br);
                    // If the task fired while readData() was running, the text may be cut off, so
                    // it is dropped and null returned. The finally blocks still cancel the task
                    // and close the streams.
                    synchronized (cancel) {
                        if (cancel[1]) {
                            log.logp(INFO, CLASSNAME, "executeScriptWithProcessBuilder", "Detected a timeout without IOException because cancel[1] is true.");
                            log.logp(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", I18NUtils.format("CWZMO2129W", uniqueId, timeout));
                            // Don't return anything, we've already logged that the script timed out
                            return null;
                        }
                    }
                    if (log.isLoggable(FINE)) {
                        log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Read completed.  String to be parsed=" + output);
                    }
                    try {
                        // Any parse or cast failure is turned into a SEVERE result object by the
                        // catch below instead of escaping this method.
                        data = (JSONObject) JSON.parse(output);
                    } catch (Exception e) { // Catch all exceptions and indicate SEVERE status
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "373", this, new Object[] { uniqueId, config });
                        data = I18NUtils.formatFFDCJSON(SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2112E", e);
                    }

                    String message;
                    if (data != null) {
                        // A "message" key in the script output is treated as the script reporting
                        // a problem. It is logged as a warning, and null is returned in place of
                        // metrics.
                        if (data.get("message") != null) {
                            message = (String) data.get("message");
                            log.logp(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", I18NUtils.format("CWZMO2111I", uniqueId, message));
                            // Set data to null.
                            data = null;
                        } else if (data.get("FFDC") != null) {
                            // An "FFDC" entry is logged, but the object is still returned.
                            message = data.get("FFDC").toString();
                            log.logp(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", I18NUtils.format("CWZMO2111I", uniqueId, message));
                        }
                    }

                    flushDataAndWait(process, br, cancel);
                    // Validate the return code
                    try {
                        // exitValue() throws IllegalThreadStateException while the process is
                        // still running, which happens when waitFor() was skipped after a timeout.
                        rc = String.valueOf(process.exitValue());
                        // Codes are compared as text, e.g. validRC 0 and exit value 0 both become
                        // "0". A mismatch is only logged, and the parsed data is still returned.
                        if (!validRC.equalsIgnoreCase(rc)) {
                            log.logp(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", I18NUtils.format("CWZMO2130W", uniqueId, rc, validRC));
                        }
                    } catch (IllegalThreadStateException e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "402", this, new Object[] { uniqueId, config });
                        log.logp(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", I18NUtils.format("CWZMO2129W", uniqueId, timeout));
                    }
                }
            } catch (InterruptedException e) { // Only interrupted if timeout thread succeeded, no need to log anything besides FINE
                if (log.isLoggable(FINE)) {
                    log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Collector was interrupted during process wait", e);
                }
            }
            // An IOException will be thrown if we try to read a closed stream.
            catch (IOException e) {
                // An IOException after cancel[1] is set comes from the stream closed by the
                // timeout task and is reported as a timeout warning. Without cancel[1] it is a
                // real read failure.
                synchronized (cancel) {
                    if (log.isLoggable(FINE)) {
                        log.logp(FINE, CLASSNAME, "executeScriptWithProcessBuilder", "Caught IOException while parsing JSON.  cancel[1]=" + cancel[1]);
                    }
                    if (cancel[1]) {
                        data = I18NUtils.formatFFDCJSON(WARNING, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2129W", uniqueId, timeout);
                    } else {
                        data = I18NUtils.formatFFDCJSON(SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2112E", e);
                    }
                }
            }
            // Catch all other exceptions in case they weren't the result of an interrupted read
            catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "427", this, new Object[] { uniqueId, config });
                data = I18NUtils.formatFFDCJSON(data, SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2113E", e);
            }
            catch (Throwable e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "431", this, new Object[] { uniqueId, config });
                data = I18NUtils.formatFFDCJSON(data, SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2113E", e);
            } finally {
                // The task is cancelled on every exit path, including the early return on timeout,
                // before the streams are closed and the process destroyed.
                timeoutTask.cancel();
                cleanupAfterProcess(process, is, br);
            }
        } catch (IOException e) {
            data = I18NUtils.formatFFDCJSON(data, SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2109E", e);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "442", this, new Object[] { uniqueId, config });
            data = I18NUtils.formatFFDCJSON(data, SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2110E", e);
        } catch (Throwable e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "445", this, new Object[] { uniqueId, config });
            data = I18NUtils.formatFFDCJSON(data, SEVERE, CLASSNAME, "executeScriptWithProcessBuilder", null, "CWZMO2110E", e);
        } finally {
            builder = null;
            commands.clear();
            commands = null;
        }

        log.exiting(CLASSNAME, "executeScriptWithProcessBuilder", data);
        return data;
    }

    /**
     * Handles the reading of the BufferedReader to ensure that only the top level
     * JSON object is returned as a string
     * @return              String read from br
     * @throws IOException 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String readData(BufferedReader br) throws IOException {
        // Returns the text from the first '{' through its matching '}' and drops anything before
        // it, such as log lines or merged stderr. For start{"a":{"b":1}} done it returns
        // {"a":{"b":1}}. Braces are counted per character, including ones inside JSON strings.
        // With no '{' at all the result is empty. If the stream ends before the braces balance,
        // the unbalanced prefix is returned.
        int tokenCount = 0;
        int ch = br.read();
        while (ch != '{' && ch != -1) { // Strip off all characters until we hit a '{'
            ch = br.read();
        }

        tokenCount++;
        StringBuffer buffer = new StringBuffer();

        while (tokenCount != 0 && ch != -1) {
            buffer.append((char) ch);
            ch = br.read();

            switch (ch) {
                case '{':
                    tokenCount++;
                    break;
                case '}':
                    tokenCount--;
                    break;
                default:
                    break;
            }

            // The closing '}' has been read, but the loop ends before the next pass would append
            // it, so it is added here.
            if (tokenCount == 0) { // Add the last bracket
                buffer.append((char) ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Loops until eof has been reached or the process has timed out itself.  This is to ensure that ALL data from the
     * stdout and stderr has been flushed before we attempt to destroy the process.  Ensures that the process has properly
     * terminated so that we return the correct return code.
     * @throws IOException 
     * @throws InterruptedException 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void flushDataAndWait(Process process, BufferedReader br, boolean[] cancel) throws IOException, InterruptedException {
        // Flush the buffered data from the script
        for (int ch = 0; ch != -1; ch = br.read()) {
            // Output after the JSON object is read and dropped until end of stream, so a script
            // still writing cannot block on a full pipe before it exits. The loop starts with ch =
            // 0, so cancel[1] is checked before the first read and again after every character.
            boolean doWait;
            synchronized (cancel) {
                doWait = !cancel[1]; // Keep checking until cancel[1] (timed out)
            }
            if (!doWait) {
                break;
            }
        }

        // Worst case scenario, this can set itself to wait for the process if we didn't quite make 
        // it to the waitFor call before the TimerTask interrupted us.
        boolean doWait;
        synchronized (cancel) {
            // cancel[0] is set and cancel[1] read in one locked block. The task then either skips
            // the interrupt because this thread will not wait, or interrupts it. If the interrupt
            // lands before waitFor() is entered, the pending flag makes waitFor() throw at once.
            cancel[0] = true; // We are currently in a waitFor()
            doWait = !cancel[1]; // Only wait if we haven't timed out
        }
        // When the task has already fired, waitFor() is skipped. process.exitValue() in the caller
        // may then throw IllegalThreadStateException, which is reported as a timeout.
        if (doWait) {
            process.waitFor();
        } // Otherwise, the timeout thread will have covered that case

        synchronized (cancel) {
            cancel[0] = false; // We have completed the waitFor()
            // cancel[2] is set only when the task interrupted this thread while it was marked as
            // waiting. If that interrupt arrived after waitFor() had returned, the interrupted
            // status is cleared here, so it does not hit the next blocking call on this thread.
            if (cancel[2]) {
                // The timeout task interrupted us, clear the interrupted status
                Thread.interrupted();
            }
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void cleanupAfterProcess(Process process, InputStream is, BufferedReader br) {
        if (process != null) {
            try {
                process.getErrorStream().close();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "561", this, new Object[] { process, is, br });
            }
            try {
                process.getInputStream().close();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "564", this, new Object[] { process, is, br });
            }
            try {
                process.getOutputStream().close();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "567", this, new Object[] { process, is, br });
            }
            try {
                process.destroy();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "570", this, new Object[] { process, is, br });
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "575", this, new Object[] { process, is, br });
            }
            is = null;
        }
        if (br != null) {
            try {
                br.close();
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "581", this, new Object[] { process, is, br });
            }
            br = null;
        }
    }

    /**
     * Validate the user data contained in the JSONObject.
     *
     * @param config       configuration data passed into create()
     * @return             the assigned identifier, null if something went wrong
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String checkConfig(JSONObject config) {
        log.entering(CLASSNAME, "checkConfig", config);

        // Check the metafile to see if that should be used to override the metadata
        String metafile = (String) config.get(LABEL_METAFILE);
        // The metafile is required; without readable, non-empty metadata nothing is registered.
        if (metafile == null || metafile.trim().isEmpty()) {
            log.logp(SEVERE, CLASSNAME, "checkConfig", "CWZMO2114E", LABEL_METAFILE); // No metafile was specified
            log.exiting(CLASSNAME, "checkConfig", null);
            return null;
        }

        JSONObject meta = readJSONFile(metafile);
        if (meta == null || meta.isEmpty()) {
            log.logp(SEVERE, CLASSNAME, "checkConfig", "CWZMO2115E", metafile);
            log.exiting(CLASSNAME, "checkConfig", null);
            return null;
        }

        // Validate the executable
        String exec = (String) config.get(LABEL_EXECUTABLE);
        // The executable must exist at registration time. A relative path is resolved against the
        // JVM's working directory.
        if (exec == null || exec.trim().isEmpty() || !fileExists(exec)) {
            log.logp(SEVERE, CLASSNAME, "checkConfig", "CWZMO2114E", LABEL_EXECUTABLE);
            log.exiting(CLASSNAME, "checkConfig", null);
            return null;
        }
        log.logp(INFO, CLASSNAME, "checkConfig", I18NUtils.format("CWZMO2116I", LABEL_EXECUTABLE, exec));

        // validRC, timeout and workdir are normalized and written back into the caller's
        // JSONObject. workdir must be final before the ScriptConfig below is built, because it is
        // one of the compared keys.
        Object rc = checkRC(config.get(LABEL_VALIDRC));
        config.put(LABEL_VALIDRC, rc);
        log.logp(INFO, CLASSNAME, "checkConfig", I18NUtils.format("CWZMO2116I", LABEL_VALIDRC, rc));

        Object timeout = checkTimeout(config.get(LABEL_TIMEOUT));
        config.put(LABEL_TIMEOUT, timeout);
        log.logp(INFO, CLASSNAME, "checkConfig", I18NUtils.format("CWZMO2116I", LABEL_TIMEOUT, timeout));

        // Validate the working directory
        String workdir = checkWorkdir((String) config.get(LABEL_WORKDIR));
        config.put(LABEL_WORKDIR, workdir);
        log.logp(INFO, CLASSNAME, "checkConfig", I18NUtils.format("CWZMO2116I", LABEL_WORKDIR, workdir));

        // Map the unique ID that is returned to the caller.
        String uniqueId = String.valueOf(config.hashCode()); // Allow arbitrary ID
        // The id starts as the hash of the whole normalized config, so configs that differ only in
        // timeout or validRC get different ids. Both still cannot register, because the check
        // below compares only executable, arguments and workdir.
        ScriptConfig script = new ScriptConfig(config, ScriptConfig.SCRIPTKEYS); // Create our wrapper object
        // putIfAbsent makes the duplicate check and the registration one atomic step.
        if (configToId.putIfAbsent(script, uniqueId) != null) {
            log.logp(SEVERE, CLASSNAME, "checkConfig", "CWZMO2117E"); // Script is already registered.
            log.exiting(CLASSNAME, "checkConfig", null);
            return null;
        }

        // Also make sure we aren't trying to replace a previous metafile with this one
        ScriptConfig metaConfig = new ScriptConfig(meta); // Include all keys
        // Metadata is compared by its whole content, so two metafiles with identical contents also
        // count as the same. On rejection, the script entry added above is removed, so a failed
        // attempt leaves nothing behind.
        if (metaToId.putIfAbsent(metaConfig, uniqueId) != null) {
            configToId.remove(script);
            log.logp(SEVERE, CLASSNAME, "checkConfig", "CWZMO2131E"); // metafile is already in use by another collector
            log.exiting(CLASSNAME, "checkConfig", null);
            return null;
        }

        // Different configs can share a hash code. The id is then probed upward until a free one
        // is found, e.g. "12345" taken gives "12346"; the int wraps past Integer.MAX_VALUE. The
        // reverse maps already hold the first id and are rewritten to the one actually used.
        if (configs.putIfAbsent(uniqueId, config) != null) {
            int sub = config.hashCode();
            do {
                sub++;
                uniqueId = String.valueOf(sub);
            } while (configs.putIfAbsent(uniqueId, config) != null);
            configToId.put(script, uniqueId); // Just override any reference
            metaToId.put(metaConfig, uniqueId);
        }

        if (log.isLoggable(FINE)) {
            log.logp(FINE, CLASSNAME, "checkConfig", I18NUtils.formatMsg("Script collector {0} is using metadata {1}", uniqueId, meta));
        }
        metadata.put(uniqueId, meta);

        log.exiting(CLASSNAME, "checkConfig", uniqueId);
        return uniqueId;
    }

    /**
     * Attempts to remove any references to the user data attached to a particular unique ID from all the
     * cached metadata, also used to remove any entries in the configs map that correspond to this ID.
     *
     * @param uniqueId
     * @return          true if the id was found in both the metadata and the configs maps
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean removeConfig(String uniqueId) {

        JSONObject tempObj;
        boolean brc = true;

        // Special keyword "all" will remove all configurations
        if ("all".equalsIgnoreCase(uniqueId)) {
            // "all" matches in any case and removes every registered id. Iterating a
            // ConcurrentHashMap key set while entries are removed does not throw. This branch
            // always returns true.
            for (String id : configs.keySet()) {
                removeConfig(id);
            }
            return brc;
        }

        // Remove the cached metadata, use metaToId to get the correct key
        tempObj = metadata.remove(uniqueId);
        // An id with no metadata is reported and false is returned, but its config entries are
        // still removed below.
        if (tempObj == null) {
            log.logp(WARNING, CLASSNAME, "removeConfig", "CWZMO2119W", uniqueId);
            brc = false;
        } else {
            // Check the result first in case it is already removed, otherwise search with equality
            if (!metaToId.remove(tempObj, uniqueId)) {
                if (log.isLoggable(FINE)) {
                    log.logp(FINE, CLASSNAME, "removeConfig", I18NUtils.formatMsg("Removing metadata {0} using id {1}", tempObj, uniqueId));
                }
                // Every reverse-map entry whose value is this id is removed, whatever its key.
                Iterator<Entry<ScriptConfig, String>> it = metaToId.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<ScriptConfig, String> e = it.next();
                    if (uniqueId.equals(e.getValue())) {
                        it.remove();
                        if (log.isLoggable(FINE)) {
                            log.logp(FINE, CLASSNAME, "removeConfig", I18NUtils.formatMsg("Removed metadata {0} using id {1}", e.getKey().config, uniqueId));
                        }
                    }
                }
            }
        }

        // Get the object from HashMap
        tempObj = configs.get(uniqueId);
        if (tempObj == null) {
            log.logp(WARNING, CLASSNAME, "removeConfig", "CWZMO2120W", uniqueId);
            brc = false;
        } else if (!configToId.remove(new ScriptConfig(tempObj, ScriptConfig.SCRIPTKEYS), uniqueId)) {
            // Config was not removed using an equality search, probably a hash code issue.  
            // Revert to search all objects as a brute search
            if (log.isLoggable(FINE)) {
                log.logp(FINE, CLASSNAME, "removeConfig", I18NUtils.formatMsg("Removing config using id {0}", uniqueId));
            }
            // This fallback removes every script entry mapped to this id. It is needed when the
            // stored config changed after registration, so a rebuilt ScriptConfig no longer hashes
            // like the stored key.
            Iterator<Entry<ScriptConfig, String>> it = configToId.entrySet().iterator();
            while (it.hasNext()) {
                Entry<ScriptConfig, String> e = it.next();
                String id = e.getValue();
                if (uniqueId.equals(id)) {
                    it.remove();
                    if (log.isLoggable(FINE)) {
                        log.logp(FINE, CLASSNAME, "removeConfig", I18NUtils.formatMsg("Removed config using id {0}", uniqueId));
                    }
                }
            }
        }

        // The configs entry is removed last because the lookup above needs it to rebuild the
        // script key.
        tempObj = configs.remove(uniqueId);

        return brc;
    }

    /*
     * Read the specified JSON file and return a JSONObject.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected static JSONObject readJSONFile(String filename) {
        log.entering(CLASSNAME, "readJSONFile", filename);
        File file = null;
        JSONObject obj = null;

        if (filename == null || filename.trim().isEmpty()) {
            log.exiting(CLASSNAME, "readJSONFile", obj);
            return obj; // returns null
        }

        try {
            // Get the JSON file.
            file = new File(filename);
            if ((file == null) || !file.exists()) {
                log.logp(SEVERE, CLASSNAME, "readJSONFile", "CWZMO2121E", filename);
                if (log.isLoggable(FINE)) {
                    log.logp(FINE, CLASSNAME, "readJSONFile", "ctp: JSON file " + file + " not found in current dir " + new File("").getAbsolutePath());
                }
                file = null;
                log.exiting(CLASSNAME, "readJSONFile", obj);
                return obj; // Return null here if file does not exist.
            }

            // Read the JSON file.
            obj = (JSONObject) readJSONFromFile(file);

            // An empty object counts as a failure. A file holding a JSON array fails the cast and
            // ends in the catch below, so null is returned in that case too.
            if (obj == null || obj.isEmpty()) {
                log.logp(SEVERE, CLASSNAME, "readJSONFile", "CWZMO2122E", filename);
                obj = null;
            }
            file = null;
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "812", null, new Object[] { filename });
            log.logp(SEVERE, CLASSNAME, "readJSONFile", "CWZMO2110E", e);
        } finally {
            file = null;
        }

        log.exiting(CLASSNAME, "readJSONFile", obj);
        return obj;
    }

    /*
     * Read the specified JSON file and return a JSONArtifact.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected static JSONArtifact readJSONFromFile(File file) {
        log.entering(CLASSNAME, "readJSONFromFile", file);
        FileReader reader = null;
        JSONArtifact artifact = null;

        try {
            // FileReader decodes with the platform default charset. Any failure returns null, and
            // the reader is closed on every path.
            reader = new FileReader(file);
            artifact = JSON.parse(reader);
        } catch (FileNotFoundException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "838", null, new Object[] { file });
            log.logp(SEVERE, CLASSNAME, "readJSONFromFile", "CWZMO2123E", e);
        } catch (NullPointerException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "841", null, new Object[] { file });
            log.logp(SEVERE, CLASSNAME, "readJSONFromFile", "CWZMO2123E", e);
        } catch (IOException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "844", null, new Object[] { file });
            log.logp(SEVERE, CLASSNAME, "readJSONFromFile", "CWZMO2123E", e);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "847", null, new Object[] { file });
            log.logp(SEVERE, CLASSNAME, "readJSONFromFile", "CWZMO2110E", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "854", null, new Object[] { file });
                }
                reader = null;
            }
        }
        log.exiting(CLASSNAME, "readJSONFromFile", artifact);
        return artifact;
    }

    /**
     * Checks that the user-defined return code is valid
     *    
     * @param input       String potentially containing the desired return code
     * @return            the given input if it was valid, otherwise returns the default value
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static Object checkRC(Object input) {
        // The default is "0" when the input is null or blank.
        Object rc = "0";
        if (input == null || input instanceof String && ((String) input).trim().isEmpty()) {
            log.logp(WARNING, CLASSNAME, "checkRC", I18NUtils.format("CWZMO2124W", LABEL_VALIDRC, rc));
        } else {
            try {
                // A Number becomes an Integer with the fraction dropped, e.g. 2.9 gives 2. A
                // String must be a whole number and is re-rendered, e.g. "007" gives "7". Anything
                // else, such as " 3" with spaces or a Boolean, keeps "0" after the exception is
                // recorded.
                if (input instanceof Number) {
                    rc = ((Number) input).intValue();
                } else {
                    long l = Long.valueOf((String) input);
                    rc = String.valueOf(l);
                }
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "877", null, new Object[] { input });
            }
        }
        return rc;
    }

    /**
     * Checks that the user-defined timeout is valid, limiting it to the allowed range
     *    
     * @param input       Value potentially containing the desired timeout in seconds
     * @return            the given input if it was valid, the limit if it was out of range, otherwise the default value
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static Object checkTimeout(Object input) {
        // The default is 15 seconds; valid values lie in 5 to 60.
        Object timeout = "15";
        if (input == null || input instanceof String && ((String) input).trim().isEmpty()) {
            log.logp(WARNING, CLASSNAME, "checkTimeout", I18NUtils.format("CWZMO2124W", LABEL_TIMEOUT, timeout));
        } else {
            try {
                long min = Long.valueOf("5");
                long max = Long.valueOf("60");
                // A String must parse as a whole number, so "7.5" keeps the default "15", while
                // the Number 7.5 is accepted.
                double current = (input instanceof Number) ? ((Number) input).doubleValue() : Long.valueOf((String) input);

                // Out-of-range values are replaced by the bound as a String, e.g. 2 gives "5" and
                // 90 gives "60". In-range input is returned unchanged, as a Number or a String.
                if (current < min) {
                    current = min;
                    log.logp(WARNING, CLASSNAME, "checkTimeout", I18NUtils.format("CWZMO2125W", LABEL_TIMEOUT, min));
                    timeout = String.valueOf(min);
                } else if (current > max) {
                    current = max;
                    log.logp(WARNING, CLASSNAME, "checkTimeout", I18NUtils.format("CWZMO2126W", LABEL_TIMEOUT, max));
                    timeout = String.valueOf(max);
                } else {
                    timeout = input;
                }
            } catch (Exception ex) {
                FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "910", null, new Object[] { input });
            }
        }

        return timeout;
    }

    /**
     * Checks that the user-defined working directory is valid
     *
     * @param input        String potentially containing the desired working directory
     * @return             String containing the given input if it was valid, otherwise returns the default value
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static String checkWorkdir(String input) {
        String workDir = input;
        // Blank input and paths that do not exist both fall back to java.io.tmpdir.
        if (input == null || input.trim().isEmpty()) {
            workDir = System.getProperty("java.io.tmpdir");
            log.logp(WARNING, CLASSNAME, "checkWorkdir", I18NUtils.format("CWZMO2124W", LABEL_WORKDIR, workDir));
        } else if (fileExists(input)) {
            workDir = input;
            log.logp(INFO, CLASSNAME, "checkWorkdir", I18NUtils.format("CWZMO2116I", LABEL_WORKDIR, workDir));
        } else {
            workDir = System.getProperty("java.io.tmpdir");
            log.logp(WARNING, CLASSNAME, "checkWorkdir", I18NUtils.format("CWZMO2127W", LABEL_WORKDIR, workDir));
        }
        return workDir;
    }

    /**
     * Checks whether a file exists at the given filepath
     *
     * @param path String pointing to a file
     * @return true if a file exists at the given path, otherwise false
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static boolean fileExists(String path) {
        // A relative path is resolved against the JVM's working directory.
        File file = new File(path);

        return file.exists();

    }

    /**
     * Returns a new JSONObject with data read from a classpath resource
     * @param resourceName the name of the classpath resource that contains the JSON
     * @return             JSONObject with the values read from the resource
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static JSONObject loadJSONWithStream(String resourceName) {

        log.entering(CLASSNAME, "loadJSONWithStream", resourceName);
        JSONObject artifact = null;
        InputStream resource = ScriptCollectorServiceImpl.class.getClassLoader().getResourceAsStream(resourceName);

        try {
            artifact = (JSONObject) JSON.parse(resource);
        } catch (NullPointerException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "953", null, new Object[] { resourceName });
            log.logp(SEVERE, CLASSNAME, "loadJSONWithStream", I18NUtils.format("CWZMO2128E", resource), e);
        } catch (IOException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "956", null, new Object[] { resourceName });
            log.logp(SEVERE, CLASSNAME, "loadJSONWithStream", I18NUtils.format("CWZMO2128E", resource), e);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "959", null, new Object[] { resourceName });
            log.logp(SEVERE, CLASSNAME, "loadJSONWithStream", "CWZMO2110E", e);
        } finally {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ex) {
                    FFDCFilter.processException(ex, "com.ibm.maestro.monitor.collector.script.ScriptCollectorServiceImpl", "966", null, new Object[] { resourceName });
                }
                resource = null;
            }
        }
        log.exiting(CLASSNAME, "loadJSONWithStream", artifact);
        return artifact;
    }
}
