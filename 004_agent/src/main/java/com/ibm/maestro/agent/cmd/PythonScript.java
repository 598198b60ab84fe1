package com.ibm.maestro.agent.cmd;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.utils.CommandInvoker;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class to execute Python scripts.
 */
public class PythonScript {
	private static final String CLASS_NAME = PythonScript.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME);

	
    /**
     * Static settings filled by setupPython. It must run before invoke or addLogEntries, which
     * read them without checks.
     */
    private static String pythonCmd;
    private static File _invoker;
    private static File _logInjector;
    private static File pythonWorkarea;
    private static HashMap<String,String> pythonEnv;
    private static Random randomGenerator = new Random();

    /**
     * These numbers are the same as Python's logging levels: DEBUG 10 up to CRITICAL 50.
     */
    public static int LOG_DEBUG     = 10;
    public static int LOG_INFO      = 20;
    public static int LOG_WARNING   = 30;
    public static int LOG_ERROR     = 40;
    public static int LOG_CRITICAL  = 50;
    /** Return the serialVersionUID for this class */
    static final long serialVersionUID = -7647745281389966724L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public PythonScript() {}

    /**
     * Setup Python with the command to run, setting up the invokers, work area, and PYTHONPATH.
     *
     * @param pythonCommand The command to run.
     * @param invoker The script to run
     * @param workarea The directory to place various files when running the script. The python command
     *                 will run in this directory.
     * @param pythonPaths List of directories to set as PYTHONPATH
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void setupPython(String pythonCommand, File invoker, File workarea, File... pythonPaths) throws IOException, URISyntaxException {
        pythonCmd = pythonCommand;
        _invoker = invoker;
        // log_injector.py is expected in the same directory as the invoker script.
        _logInjector = new File(invoker.getParentFile(),"log_injector.py");
        pythonWorkarea = workarea;
        // Holds only PYTHONPATH. With no paths given it stays empty and adds nothing to the child
        // environment.
        pythonEnv = new HashMap<String,String>(1);
        if (pythonPaths.length > 0) {
            // Joined with the platform separator, e.g. /a and /b give "/a:/b" on Unix and ";" on
            // Windows.
            StringBuffer pythonPath = new StringBuffer(pythonPaths[0].getAbsolutePath());
            for (int i = 1; i < pythonPaths.length; i++) {
                pythonPath.append(File.pathSeparatorChar).append(pythonPaths[i].getAbsolutePath());
            }
            pythonEnv.put("PYTHONPATH", pythonPath.toString());
        }
    }

    /**
     * Add logging of entries repesented as Strings
     *
     * @param level Level of the logging represented by this log entry. Use PythonScript.LOG_xxxx.
     * @param logDir Log directory where log entries will be added
     * @param entries List of strings to append to the log.
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void addLogEntries(int level, File logDir, String... entries) throws IOException {
        JSONArray logEntries = new JSONArray();
        for (String entry : entries) {
            logEntries.add(entry);
        }
        addLogEntries(level, logDir, logEntries);
    }

    /**
     * Add logging of entries repesented as a JSON Array, where each entry can be a deep JSON structure
     *
     * @param level Level of the logging represented by this log entry. Use PythonScript.LOG_xxxx.
     * @param logDir Log directory where log entries will be added
     * @param entries JSON array of log entries
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void addLogEntries(int level, File logDir, JSONArray entries) throws IOException {
        JSONObject parms = new JSONObject();
        parms.put("entries", entries);
        parms.put("level",level);
        // Each call starts a separate Python process through invoke.
        invoke(_logInjector, parms, logDir, "addLogEntries");
    }

    /**
     * Invoke the specified python script with the parameters and in the specified log directory
     *
     * @param script The script to invoke. Currently only Python is supported.
     * @param parms  The parameters to pass to the script. Values returned by the script are put back into it.
     * @param logDir The directory where the log will go. addLogEntries can be used to append entries
     *               to the log from within the script.
     * @param name   A convenient name to identify the script in the log.
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void invoke(File script, JSONObject parms, File logDir, String name) throws IOException {

        String requestId;
        long random;
        boolean retainAgentFiles = AgentImpl.instance().retainAgentFiles();
        // mkdirs returns false when the directory already exists, so a colliding id draws a new
        // number.
        do {
        	//make sure the requestId is unique
        	do {
        		random = randomGenerator.nextLong();
        	}
        	while ( retainAgentFiles && (random < 0)); // retained request directories get non-negative ids

        	requestId = String.valueOf(random);

        } while (!makeRequestDir(requestId));

        File requestDir = new File(pythonWorkarea,"requests/"+requestId);
        
        if (_logger.isLoggable(Level.FINE)) {
			_logger.logp(Level.FINE, CLASS_NAME, "invoke", "requestDir == " + requestDir.getAbsolutePath());
		}
        
        File inFile = new File(requestDir,"in.json");
        File outFile = new File(requestDir,"out.json");

        try {
			_logger.logp(Level.INFO, CLASS_NAME, "invoke", "INVOKING_SCRIPT", new Object[] { name, script.getAbsolutePath()  } );

			if (_logger.isLoggable(Level.FINE)) {
				_logger.logp(Level.FINE, CLASS_NAME, "invoke", "parms: " + parms.toString());
			}

			sendToPython(inFile, parms); // write the parameters to in.json

            // -u gives unbuffered Python output. The invoker gets the target script and the log
            // directory as arguments, and in.json and out.json are found in requestDir.
            List<String> cmd = Arrays.asList(pythonCmd,"-u", _invoker.getAbsolutePath(), script.getAbsolutePath(), logDir.getAbsolutePath());
            CommandInvoker invoker = new CommandInvoker(cmd, requestDir);

            // PYTHONPATH from setupPython replaces any inherited value for this child.
            invoker.environment().putAll(pythonEnv);

            int rc = invoker.execute(null);
            if (rc != 0) {
                // A failing script raises a RuntimeException, not an IOException. out.json is then
                // not read and parms stays unchanged.
                throw new RuntimeException("Script " + script.getAbsolutePath() + " return failed status code: " + rc);
            }

            // parms is updated in place, so callers read the script's results from the object they
            // passed in.
            updateFromPython(outFile, parms);
        }
        finally {

			_logger.logp(Level.INFO, CLASS_NAME, "invoke", "INVOKED_SCRIPT", new Object[] { name, script.getAbsolutePath() } );
            
            // Retained request directories stay for inspection. Otherwise the directory is deleted
            // even after a failure.
            if (retainAgentFiles) {
            	// retain copies of the files
            	if (_logger.isLoggable(Level.FINE)) {             	
            		_logger.logp(Level.FINE, CLASS_NAME, "invoke", "retainAgentFiles in " +requestDir.getAbsolutePath());
            	}

            }
            else {
            	// delete the request directory
                delete(requestDir);
                if (_logger.isLoggable(Level.FINE)) {
                	_logger.logp(Level.FINE, CLASS_NAME, "invoke", "retainAgentFiles: " + retainAgentFiles); 
                }
            }
        }
	}


    /**
     * Send parameters to the Python process using a file
     *
     * @param f The file use to talk to the Python process
     * @param parms The parameters to send to the Python process
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static void sendToPython(File f, JSONObject parms) throws IOException {
        JSONObject in = new JSONObject();
        // copy parms into in, so that we don't exclude a parameter that is passed in but not exported back
        in.putAll(parms);
        
        boolean retainAgentFiles = AgentImpl.instance().retainAgentFiles();
        FileOutputStream fos = new FileOutputStream(f);
        try {
            in.serialize(fos, retainAgentFiles);
        }
        finally {
            fos.close();
        }
    }

    /**
     * Get the parameters from the Python execution return process. Only
     * the parameters that are returned will be set.
     *
     * @param f The file use to talk with the Python process
     * @param parms The parameters to send to the Python process
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static void updateFromPython(File f, JSONObject parms) throws IOException {
        // When the script writes no out.json, parms keeps every value it had.
        if (!f.isFile()) {
            _logger.logp(Level.FINE, CLASS_NAME, "updateFromPython", "No export data returned");
            return;
        }
        FileInputStream fis = new FileInputStream(f);
        try {
            JSONObject jout = JSONObject.parse(fis);
            for (Object o : jout.keySet()) {
                String key = (String)o;
                // Returned keys overwrite existing ones. Keys absent from out.json keep their
                // values and none are removed.
                parms.put(key, jout.get(key));
            }
        }
        finally {
            fis.close();
        }
    }

    private static boolean makeRequestDir(String requestId) throws IOException {
        File dir = new File(pythonWorkarea,"requests/"+requestId);
        if (dir.mkdirs()) {
            return true;
        }
        if (!dir.exists()) {
            throw new IOException("Unable to create request directory " + dir.getAbsolutePath());
        }
        return false;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static boolean delete(File d) {
        boolean status = true;
        if (d.isDirectory()) {
            for (File f : d.listFiles()) {
                // Keeps deleting after a failure. The result is false if any file or directory
                // could not be removed.
                status &= delete(f);
            }
        }
        status &= d.delete();
        return status;
    }
}
