/*
 * A background thread that repeatedly scans two directories under the monitor directory,
 * collectors/register and connection/update, and hands every plain file found there to a handler.
 * Register files are read as JSON and passed to the registrar set through setDummyRegistrar, or to
 * the agent's collector manager when none is set. Update files are read as JSON and passed to the
 * agent's health link updater. A file that was read is moved into a backup directory and deleted
 * if the move left it in place. A file that yields no JSON is logged and left alone, so the next
 * pass sees it again. Each scan runs only while its enable flag is set, and the loop sleeps
 * interval milliseconds between passes until terminate clears isRunning.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.ICollectorRegistrar;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.util.JSONUtil;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class polls the collector register directory and the connection update
 * directory, and processes the files found there.
 */
public class InteractionFileListener extends Thread {
    private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Ltd., 2010, 2011. "
                                            + "All Rights Reserved. Licensed Materials - Property of Example Software Ltd. "
                                            + "US Government Users Restricted Rights - Use, duplication or "
                                            + "disclosure restricted by GSA ADP Schedule Contract with Example Software Ltd.";

    private static final String                                  CLASS_NAME = InteractionFileListener.class.getCanonicalName();
    /**
     * Message logger
     */
    private static final Logger                                  logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * The four paths stay empty until the constructor derives them from the monitor directory.
     */
    private String REGISTER_DIR = "";
    private String REGISTER_BACK_DIR = "";
    private String CONNECT_UPDATE_DIR = "";
    private String CONNECT_BACK_DIR = "";
    /**
     * Pause between polling passes, in milliseconds (5 seconds).
     */
    private long interval = 5 * 1000;
    /**
     * Volatile so that a terminate call made on another thread is seen by the run loop.
     */
    private volatile boolean isRunning = false;
    /**
     * Both scans start disabled, so a started thread polls nothing until one of the enable methods
     * is called.
     */
    private boolean enableConnectionListener = false;
    private boolean enableCollectorListener = false;

    /**
     * When null, registration goes to the collector manager of the monitor agent.
     */
    private ICollectorRegistrar dummyRegistrar = null;
    
    public InteractionFileListener() {
        // For a monitor directory /m, this gives /m/collectors/register, and the register backup
        // is /m/collectors, the parent of the register directory.
        this.REGISTER_DIR = MonitorAgent.getMonitorDir() + File.separator + "collectors" + File.separator + "register";
        this.REGISTER_BACK_DIR = MonitorAgent.getMonitorDir() + File.separator + "collectors";
        this.CONNECT_UPDATE_DIR = MonitorAgent.getMonitorDir() + File.separator + "connection" + File.separator + "update";
        this.CONNECT_BACK_DIR = MonitorAgent.getMonitorDir() + File.separator + "connection" + File.separator
                + "backup";
    }

    /**
     * Process a list of collector register files
     * @param regFiles
     */
    public synchronized void processRegister(List<File> regFiles){
        // A null or empty list is a no-op; run passes an empty list on every pass that finds no
        // files.
        if(regFiles == null || regFiles.size() <= 0)
            return;

        for(File regFile : regFiles){
            // A null result is logged as an error, and the file is neither moved nor deleted.
            JSONObject reg = (JSONObject) JSONUtil.readJSONFile(regFile);
            if(reg != null){
                logger.logp(Level.INFO, CLASS_NAME, "processRegister",
                            "CWZMO0238I",
                            regFile.toString());
                if(dummyRegistrar == null){
                    // default
                    MonitorAgent.instance().getCollectorManager().register(reg);
                }else
                    dummyRegistrar.register(reg);

                // back it up
                regFile.renameTo(new File(REGISTER_BACK_DIR, regFile.getName()));

                // If the move failed, the file is deleted so that it is not registered again on
                // the next pass.
                if(regFile.exists())
                    regFile.delete();
            }else
                logger.logp(Level.SEVERE, CLASS_NAME, "processRegister",
                        "CWZMO0239E",
                        regFile.toString());
            regFile = null;
        }
        // Empties the caller's list, so after the call the caller holds no files.
        regFiles.clear();
    }

    /**
     * Process a list of operation files
     * @param operFiles
     */
    public synchronized void processOperation(List<File> operFiles){
        if(operFiles == null || operFiles.size() <= 0)
            return;

        for(File operFile : operFiles){
            JSONObject operation = (JSONObject) JSONUtil.readJSONFile(operFile);
            if(operation != null){
                logger.logp(Level.INFO, CLASS_NAME, "processOperation",
                            "CWZMO0238I",
                            operFile.toString());
                MonitorAgent.instance().getHealthLinkUpdater().update(operation);

                // back it up
                File bkDir = new File(CONNECT_BACK_DIR);
                // mkdir creates a single level, which is enough when the parent connection
                // directory exists, as it does when run found the update directory.
                if(!bkDir.exists())
                    bkDir.mkdir();
                operFile.renameTo(new File(CONNECT_BACK_DIR, operFile.getName()));

                if(operFile.exists())
                    operFile.delete();
            }else
                logger.logp(Level.SEVERE, CLASS_NAME, "processOperation",
                        "CWZMO0239E",
                        operFile.toString());
            operFile = null;
        }
        operFiles.clear();
    }

    @Override
    @FFDCIgnore( {InterruptedException.class})
    public void run() {
        isRunning = true;

        while(isRunning){
            try{
                // Each scan has its own try, so an exception while registering collectors does not
                // skip the connection scan in the same pass.
                if(enableCollectorListener){
                    // register update directory
                    try{
                        List<File> regFileList = new ArrayList<File>();

                        File regDir = new File(REGISTER_DIR);
                        if (regDir.exists() && regDir.isDirectory()){
                            // listFiles returns null if the directory cannot be read, which is
                            // treated as finding no files.
                            File[] regFiles = regDir.listFiles();
                            if (regFiles != null) {
                                for (File regFile : regFiles) {
                                    // Subdirectories are skipped, so only plain files directly
                                    // inside the directory are processed.
                                    if (regFile.isDirectory())
                                        continue;
                                    // A file removed between listing and this check is skipped.
                                    if(!regFile.exists())
                                        continue;
                                    regFileList.add(regFile);
                                    logger.logp(Level.INFO, CLASS_NAME, "run",
                                            "CWZMO0237I",
                                            regFile.toString());
                                }
                            }
                        }
                        processRegister(regFileList);
                    }catch(Exception e){
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.InteractionFileListener", "148", this, new Object[0]);
                    }
                }

                // The flags are read again on every pass, so enabling or disabling takes effect
                // from the next pass.
                if(enableConnectionListener){
                    // here we process connection update files
                    try{
                        List<File> fileList = new ArrayList<File>();

                        File dir = new File(CONNECT_UPDATE_DIR);
                        if (dir.exists() && dir.isDirectory()){
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    if (file.isDirectory())
                                        continue;
                                    // check if file exists
                                    if(!file.exists())
                                        continue;
                                    fileList.add(file);
                                }
                            }
                        }
                        processOperation(fileList);
                    }catch(Exception e){
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.InteractionFileListener", "168", this, new Object[0]);
                        logger.logp(Level.SEVERE, CLASS_NAME, "run", "CWZMO0014E", e);
                    }
                }

                // Checked again so that a terminate during the pass skips the sleep and the loop
                // exits at once.
                if(isRunning) // double check
                    Thread.sleep(interval);
            } catch (InterruptedException ignore) {
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.InteractionFileListener", "177", this, new Object[0]);
                logger.logp(Level.SEVERE, CLASS_NAME, "run", "CWZMO0014E", e);
            }
        }
    }

    /**
     * This method stops the listener loop
     */
    public synchronized void terminate(){
        // Synchronized, so the flag is not cleared while processRegister or processOperation holds
        // the lock; the loop stops after its current pass or sleep.
        if(isRunning)
            isRunning = false;
    }

    /**
     * This method enables the connection listener
     */
    public void enableConnectionListener(){
        enableConnectionListener = true;
    }

    /**
     * This method disables the connection listener
     */
    public void disableConnectionListener(){
        enableConnectionListener = false;
    }

    /**
     * This method enables the collector listener
     */
    public void enableCollectorListener(){
        enableCollectorListener = true;
    }

    /**
     * This method disables the collector listener
     */
    public void disableCollectorListener(){
        enableCollectorListener = false;
    }

    /**
     * This method overrides the default ICollectorRegistrar, which is the
     * collector manager of the monitor agent.
     */
    public void setDummyRegistrar(ICollectorRegistrar registrar) {
        // Passing null restores the default registration through the collector manager.
        dummyRegistrar = registrar;
    }
}
