/*
 * Background thread that polls an autoscaling update directory under the monitoring work
 * directory, parses each regular file there as a JSON operation, moves it to a backup directory
 * and hands it to the agent's operation handler with its backup path as "id". run repeats
 * processOperation, then sleeps, until terminate sets the stop flag. processOperation and
 * terminate share the object's monitor, so terminate waits for a pass in progress to finish.
 */
package com.ibm.maestro.autoscaling.interaction;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OperationFileListener extends Thread {
	
	private static final String CLASS_NAME = OperationFileListener.class.getCanonicalName();

    //**************************************************************************/
    // Static Fields
    //**************************************************************************/

	// defines the base name of the resource bundle associated with this
	// application's message text.
	private final static String apiId = "com.ibm.maestro.autoscaling.i18n.CWZMOMessages";

	// defines the standard java logger for use with tracing and FFDC
    private static final Logger logger = Logger.getLogger(  CLASS_NAME, apiId );
    
    /**
     * Poll delay in milliseconds, as used by Thread.sleep; 5000 is five seconds between passes.
     */
    private long interval = 5000;
    
    /**
     * Both flags are volatile so the polling thread sees a change made by terminate from another
     * thread.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isTerminating = false;
    
    private String SCALING_DIR_UPDATE = null;
    private String SCALING_BACKUP_DIR = null;
    
    public OperationFileListener () {
		super();
    	// Both paths are fixed when the listener is constructed, from the work directory known at
    	// that moment.
    	SCALING_DIR_UPDATE = AutoscalingAgent.getMonitoringWorkDir() + File.separator + "autoscaling" + File.separator + "update";    
    	SCALING_BACKUP_DIR = AutoscalingAgent.getMonitoringWorkDir() + File.separator + "autoscaling" + File.separator + "backup";
	}
        
    /**
     * Listener main loop
     */
    @FFDCIgnore (InterruptedException.class)
    public void run() {
    	isRunning = true;
    	while(isRunning && !isTerminating) {
    		try {
    			processOperation();
    			// The sleep follows the pass, so the first scan happens as soon as the thread
    			// starts.
    			Thread.sleep(interval);    			
    		} catch (InterruptedException ie) {
    			// interruption does not stop the loop; terminate() does
    		} catch (Exception e) {
    			// Any other failure in a pass is reported through FFDC and the loop goes on to the
    			// next pass.
    			FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationFileListener", "59", this, new Object[0]);
    		}
    	}
    }
    
    /**
     * Terminate the listener job
     */
    public synchronized void terminate() {
    	// terminate does not interrupt the thread, so the loop exits only after the current sleep
    	// ends, up to one interval later.
    	if (isRunning) isRunning = false;
		isTerminating = true;
		if (!isTerminating) isTerminating = false;
    }
    
    public synchronized void processOperation () {
    	List<File> files = discoverOperationFile();
    	
    	if ((null == files) || (files.size() <=0)) return;
    	
    	for (File file: files){
    		JSONObject json = readJSONFile (file);
    		
    		// A file that cannot be read or parsed stays in the update directory, so it is tried
    		// again on every later pass.
    		if (null == json) continue;
    		
	        File bkDir = new File(SCALING_BACKUP_DIR);
	        if (!bkDir.exists()) {
	            bkDir.mkdir();
	        }

	        String markedFileName = file.getName();
	        File bkFile = new File(SCALING_BACKUP_DIR, markedFileName);
	        // An older backup with the same name is removed first so the rename has a free target.
	        if (bkFile.exists()) {
	            bkFile.delete();
	        }
	        // If the move fails the file is deleted, so the same operation is not picked up again
	        // on the next pass.
	        if (!file.renameTo(bkFile))
	            file.delete();
	        if (file.exists())
	            file.delete();
	        
	        // For example, a file op1.json becomes id <workdir>/autoscaling/backup/op1.json.
	        json.put("id", SCALING_BACKUP_DIR + File.separator + markedFileName);
    		
    		AutoscalingAgent.instance().getOperationHandler().execute(json);
    	}
    	
    	files.clear();
    	return;
    }
    
    private List<File> discoverOperationFile() {
    	List<File> opFileList = new ArrayList<File>();
    	
    	File regDir=new File(SCALING_DIR_UPDATE);
        if (!regDir.exists() || !regDir.isDirectory()) return opFileList;

        File[] regFiles = regDir.listFiles();
        if (null==regFiles) return opFileList;
        
        for (File regFile : regFiles) {
            // Subdirectories are skipped and not searched.
            if ( !regFile.isDirectory() && regFile.exists()) {
            	opFileList.add(regFile);
    			logger.logp(Level.FINE, CLASS_NAME, "discoverOperationFile",
    					"Operation file found", regFile.toString());
            }
        }
        regDir = null;
        
        return opFileList;
    }

    @FFDCIgnore(IOException.class)
    public JSONObject readJSONFile (File file){
    
    	if (!file.exists()) return null;
   	
    	JSONObject artifact = null;
		
		FileReader reader = null;
		try
		{
			reader = new FileReader(file);
			// A top-level JSON array fails this cast; the exception is caught below and the method
			// returns null.
			artifact = (JSONObject) JSON.parse(reader);
		}
		catch (Exception e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationFileListener", "149", this, new Object[] { file });
		}
		finally
		{
			try
			{
				if (null != reader)
				{
					reader.close();
					reader = null;
				}
			}
			catch (final IOException IOE)
			{
				// intentionally ignored
			}
		}
		return artifact;
    }
}
