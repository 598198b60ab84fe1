/*
 * A background thread that scans the collectors/register folder under the monitor directory on
 * every pass. It parses each plain file there as JSON and passes the result to the registrar. A
 * parsed file is then moved up to the collectors folder, or deleted if the move leaves it in
 * place, so it is read only once. A file that fails to parse stays where it is and is logged again
 * on every pass. terminate stops the loop, shuts down the registrar and drops the reference to it.
 */
package com.ibm.maestro.monitor.collector;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.util.JSONUtil;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RegisterListener, polls the collectors/register sub folder for dynamic collector registration
 * and passes each registration found to the collector registrar.
 */
public class RegisterListener extends Thread {

    private static final String CLASS_NAME = RegisterListener.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    private String REGISTER_DIR = "";
    private String REGISTER_BACK_DIR = "";

    /**
     * The pause between scans, in milliseconds.
     */
    private long interval = 5000L;
    private volatile boolean isRunning = false;
    /**
     * Guards the registrar shutdown against a re-entrant call on the same thread. Such a call
     * would pass through, because synchronized is reentrant.
     */
    private volatile boolean isTerminating = false;

    // registrar that handles the registrations
    private ICollectorRegistrar registrar;

    /**
     * RegisterListener, create a listener for the given registrar
     */
    public RegisterListener(ICollectorRegistrar registrar) {

        this.registrar = registrar;
        // For example, with monitor dir D, files are read from D/collectors/register and moved to
        // D/collectors.
        this.REGISTER_DIR = MonitorAgent.getMonitorDir() + File.separator + "collectors" + File.separator + "register";
        this.REGISTER_BACK_DIR = MonitorAgent.getMonitorDir() + File.separator + "collectors";
    }

    /**
     * find new registration files
     */
    private List<File> findNewRegistration() {

        File[] regFiles, files;

        List<File> regFileList = new ArrayList<File>();

        File regDir = new File(this.REGISTER_DIR);
        if (regDir.exists() && regDir.isDirectory()) {
            // listFiles returns null when the folder cannot be read. Subfolders are skipped.
            regFiles = regDir.listFiles();
            if (regFiles != null) {
                files = regFiles;
                for (File regFile : files) {
                    if (!regFile.isDirectory() && regFile.exists()) {
                        regFileList.add(regFile);
                        logger.logp(Level.INFO, CLASS_NAME, "findNewRegistration", "CWZMO0237I", regFile.toString());
                    }
                }
            }
        }
        regDir = null;
        return regFileList;
    }

    /**
     * process all the new registrations, and invoke the registrar to register it
     */
    public synchronized void processRegister() {

        // Both this method and terminate are synchronized, so terminate waits for a pass in
        // progress to finish before shutting down the registrar.
        List<File> regFileList = this.findNewRegistration();
        if (regFileList != null && regFileList.size() > 0) {
            for (File regFile : regFileList) {
                // read collector register from this file
                JSONObject reg = (JSONObject) JSONUtil.readJSONFile(regFile);

                if (reg != null) {
                    logger.logp(Level.INFO, CLASS_NAME, "processRegister", "CWZMO0238I", regFile.toString());
                    // register runs before the file is moved. If it throws, the exception reaches
                    // run, the file stays in place, and it is processed again on the next pass.
                    registrar.register(reg);

                    // Move the collector registration config file to the 'collectors' directory
                    regFile.renameTo(new File(REGISTER_BACK_DIR, regFile.getName()));
                    if (regFile.exists()) {
                        regFile.delete();
                    }

                } else {
                    logger.logp(Level.SEVERE, CLASS_NAME, "processRegister", "CWZMO0239E", regFile.toString());
                }
                regFile = null;
            }
            regFileList.clear();
        }
    }

    @Override
    public void run() {

        this.isRunning = true;

        while (this.isRunning) {
            try {
                this.processRegister();
                Thread.sleep(this.interval);
            }
            catch (InterruptedException e) {
                FFDCFilter.processException(e, CLASS_NAME, "100", this, new Object[0]);
            }
            catch (Exception e) {
                // After any other exception the loop goes straight into the next pass, skipping
                // the sleep.
                FFDCFilter.processException(e, CLASS_NAME, "102", this, new Object[0]);
                logger.logp(Level.SEVERE, CLASS_NAME, "run", "CWZMO0014E", e);
            }
        }
    }

    public synchronized void terminate() {

        if (this.isRunning) {
            this.isRunning = false;
            // The interrupt is sent only to a live thread that is not already interrupted, to wake
            // it from its sleep.
            if (this.isAlive() && !this.isInterrupted()) {
                this.interrupt();
            }
        }
        if (!this.isTerminating) {
            this.isTerminating = true;
            if (this.registrar != null) {
                // After shutdown the registrar is set to null, so a second terminate does not shut
                // it down again.
                this.registrar.shutdown();
                this.registrar = null;
            }
            this.isTerminating = false;
        }
    }
}
