/*
 * Runs a custom agent Python script through an invoker script, once per configureAgent call,
 * inside a newly created request directory under the server's Python work area. The constructor
 * decides a single time whether the agent context is usable. configureAgent only logs a warning
 * when it is not. The Python executable comes from the agent's python.cmd configuration property.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.utils.CommandInvoker;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomAgent {

	private static final String CLASS_NAME = CustomAgent.class.getCanonicalName();
	private static final Logger logger =
			Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
	
	private static Random randomGenerator = new Random();
	
	private AlpineLocation locationSvc;
	/**
	 * Set only by the constructor; volatile so that threads later calling configureAgent see the
	 * value written there.
	 */
	private volatile boolean isInit = false;
	
	public CustomAgent(AlpineLocation locationSvc) {
		this.locationSvc = locationSvc;
		// All four conditions must hold: a location service, a live agent, a live monitor agent
		// and a real IaaS provider. Otherwise the instance stays unusable.
		if(locationSvc != null && 
				  AgentImpl.instance() != null &&
				  MonitorAgent.instance() != null &&
				  MonitorAgent.instance().isIaaSProviderReal()) {
					isInit = true;
				
		}
	}
	
	public void configureAgent(String action) {
		
		if(!isInit) {
			logger.logp(Level.WARNING, CLASS_NAME, "configureAgent", "Trying to use CustomAgent without an Agent context");
			return;
		}
		

		Dictionary<String, Object> props = AgentImpl.instance().getConfigProperties();
		
		// A missing python.cmd is thrown as an error, unlike an I/O failure while running the
		// script, which is only logged.
		String pythonCmd = (String) props.get("python.cmd");
		if (pythonCmd == null)
			throw new IllegalStateException("Missing python.cmd");
		
		File IwdAgentScript = new File("/0config/nodepkgs/common/scripts/itmos/iwd_custom_agent.py");
		File invokerScriptDir = new File(locationSvc.getServerResource("python/").toExternalURI());
        File invokerScript = new File(invokerScriptDir, "invoker.py");
        long random;

		// Pick random non-negative ids until a new request directory can be created
		File requestDir;
		do {
			random = randomGenerator.nextLong();
			do {
				// Negative values are redrawn so the directory name has no minus sign; for
				// example, -17 is skipped and 42 gives requests/42.
				random = randomGenerator.nextLong();
			} while(random < 0);
            String requestId = String.valueOf(random);
            File pythonWorkDir = new File(locationSvc.getServerResource("pyworkarea/").toExternalURI());  
            // mkdirs returns false when the directory already exists or cannot be made, so an id
            // that collides with an earlier request's directory draws a new id.
            requestDir = new File(pythonWorkDir, "requests/" + requestId);
        } while(!requestDir.mkdirs());
        
        // Runs as: <python.cmd> -u invoker.py iwd_custom_agent.py <action>, where -u keeps
        // Python's output unbuffered.
        List<String> cmd =
                Arrays.asList(
                    pythonCmd,
                    "-u",
                    invokerScript.getAbsolutePath(),
                    IwdAgentScript.getAbsolutePath(),
                    action);

		CommandInvoker invoker = new CommandInvoker(cmd, requestDir);
		try {
			// A non-zero exit code is thrown as a RuntimeException, while an IOException from the
			// invoker is only reported and logged.
			int rc = invoker.execute(null);
			if(rc != 0) {
				throw new RuntimeException("Script " + IwdAgentScript.getAbsolutePath() + " return failed status code: " + rc);
			}
		} catch (IOException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.CustomAgent", "97", this,
		   			   new Object[] { action });
			logger.logp(Level.SEVERE, CLASS_NAME, "configureAgent", "CWZMO0003E", e);
		}
	}
}
