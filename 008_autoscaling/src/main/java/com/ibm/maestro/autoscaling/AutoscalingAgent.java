/*
 * Tracks whether this node holds the "master" role in the agent roster and, while it does, keeps
 * the ASController and an OperationFileListener running, stopping both when the role moves to
 * another node. The component framework binds services through the set/unset methods and calls
 * activate, which registers this object as a roster listener, and deactivate, which stops the
 * controller and listener. Role updates arrive through rolesChanged, which uses the private
 * leaderShip field to tell a first start, a failover and a loss of mastership apart. A static
 * handle lets other classes reach the live agent, its services and a shared OperationHandler.
 */
package com.ibm.maestro.autoscaling;

import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.autoscaling.interaction.OperationFileListener;
import com.ibm.maestro.autoscaling.interaction.OperationHandler;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.osgi.service.component.ComponentContext;

public class AutoscalingAgent implements RosterListener {
    private static final String	 COPYRIGHT = "(C) COPYRIGHT Sample Vendor Ltd., 2010, 2011. All Rights Reserved. " //$NON-NLS-1$
	    + "Licensed Materials - Property of Sample Vendor Ltd. US Government Users Restricted Rights - Use, duplication " //$NON-NLS-1$
	    + "or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd."; //$NON-NLS-1$

    private static final String CLASS_NAME = AutoscalingAgent.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
    /**
     * Volatile because isMasterAgent and startController read it without holding the object lock
     * that rolesChanged and setMasterAgent write under.
     */
    private volatile boolean    isMaster = false;
    private AgentService	agentService;
    private ExecutorService	execSvc;
    private CommonService       commonService;
    private IMetricService      metricService;
    private OperationFileListener ofListener;
    private OperationHandler    opHandler;
    private static String       MONITORING_DIR;
    /**
     * Set by the constructor and activate, and cleared by deactivate, so instance() returns null
     * once the component is deactivated.
     */
    private static AutoscalingAgent thisAgent;
    /**
     * Built once when the class loads, so a later change to alpine.server.dir, such as the one
     * getMonitoringWorkDir makes, does not change it; the property value is expected to end with a
     * separator because none is added before "logs".
     */
    private static final String LOG_DIR = System.getProperty("alpine.server.dir") + "logs" + File.separator;
    
    public AutoscalingAgent(){
    	thisAgent = this;
    }
    
    public static AutoscalingAgent instance(){
    	return thisAgent;
    }
    
    protected void setAgentService(AgentService agentService) {
        this.agentService = agentService;
    }

    protected void unsetAgentService(AgentService agentService) {
	this.agentService = null;
    }
 
    public AgentService getAgentService() {
	return agentService;
    }
    
    protected void setExecutorService(ExecutorService es) {
	execSvc = es;
    }

    protected void unsetExecutorService(ExecutorService es) {
	execSvc = null;
    }
    
    public ExecutorService getExecutorService() {
	return execSvc;
    }
    
    protected void setCommonService(CommonService commonService) {
        this.commonService = commonService;
    }

    protected void unsetCommonService(CommonService commonService) {
	this.commonService = null;
    }
 
    public CommonService getCommonService() {
	return commonService;
    }
    
    protected void setMetricService(IMetricService metricService) {
        this.metricService = metricService;
    }
    
    protected void unsetMetricService(IMetricService metricService) {
	this.metricService = null;
    }
 
    protected void activate(ComponentContext context) {
	logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO1001I");
	// Set again because deactivate clears the handle, so a reactivated instance must re-register
	// itself.
	thisAgent = this;
	if (agentService != null) {
	    agentService.addRosterListener(this);
	}
    }

    protected void deactivate(ComponentContext context) {
	logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO1002I");
	// Without an agent service no roster listener was registered, so no controller or listener is
	// stopped here.
	if (agentService != null) {
	    destroyOperationFileHandler();
	    stopController();
	}
	thisAgent = null;
    }   
    
    public IMetricService getMetricService() {
	return this.metricService;
    }

    public Boolean isMasterAgent() {
	return this.isMaster;
    }
    
    public static String getLogDir(){
    	return LOG_DIR;
    }
    
    @Override
    public void nodesChanged(Map<String, RosterEntry> newNodes, Map<String, RosterEntry> previousNodes,
                             List<RosterEntry> added, List<RosterEntry> updated, List<RosterEntry> nodesRemoved) {
        // Ignore node changes; handle role changes
        return;
    }

    /**
     * Null until the first usable master entry is seen, then "master" or "non-master"; it records
     * the last role acted on, whereas isMaster holds the result of the latest check.
     */
    private String leaderShip = null;
    @Override
    public synchronized void rolesChanged(List<RosterEntry> newRoster, List<RosterEntry> previousRoster, List<RosterEntry> added,
            List<RosterEntry> removed, List<RosterEntry> updated) {
        // Roles are ignored before the agent service is bound and after deactivate has cleared the
        // static handle.
        if (null == this.agentService || null == thisAgent){
            return;
        }

        boolean master = false;

        List<RosterEntry> entries = newRoster;
        RosterEntry entry = null;
        // Only the first "master" entry with a non-empty node value decides the outcome; master
        // entries without a node are skipped and the search goes on, and if none qualifies,
        // nothing changes.
        for (RosterEntry e : entries) {
            if (!"master".equals(e.getName())) {
                continue;
            }
            entry = e;
            String node = (String) entry.getData("node");

            if (null == node || node.length() <= 0) {
                continue;
            }

            master = node.equals(this.agentService.getName());
            if (isMaster && !master) {
                logger.logp(Level.INFO, CLASS_NAME, "rolesChanged", "CWZMO1054I", node);
            }
            // startController checks isMasterAgent, so mastership is recorded here.
            isMaster = master;

            if (master) {
                // First decision on this node: the controller is started only if it is not already
                // running, then the operation file listener is started.
                if (null == leaderShip) {
                    if (!ASController.isStarted()) {
                        logger.logp(Level.INFO, CLASS_NAME, "rolesChanged", "CWZMO1005I");
                        ASController.init();
                    }

                    this.initOperationFileHandler();
                } else if ("non-master".equals(leaderShip)) {
                    ASController.failover();
                    this.initOperationFileHandler();
                }
                leaderShip = "master";
            } else {            	
            	// Controller and listener are stopped only when this node had been acting as
            	// master; a node that stays non-master does nothing.
            	if("master".equals(leaderShip)){
					logger.logp(Level.INFO, CLASS_NAME, "rolesChanged",
							"CWZMO1004I");
            		this.stopController();
            		this.destroyOperationFileHandler();
            	}
            	
            	leaderShip = "non-master";
            }
            break;
        }
    }

    /**
     * Acts only on a real change: passing the current value neither starts nor stops anything.
     */
    protected synchronized void setMasterAgent(boolean master) {
	boolean oldIsMaster = this.isMaster;
	if (master != oldIsMaster) {
	    this.isMaster = master;
	    if (master) {
		logger.logp(Level.INFO, CLASS_NAME, "setMasterAgent", "CWZMO1003I");
		// isMaster is already true at this point, which startController needs before it will start
		// the controller.
		startController();
		this.initOperationFileHandler();
	    } else {
		logger.logp(Level.INFO, CLASS_NAME, "setMasterAgent", "CWZMO1004I");
		stopController();
		this.destroyOperationFileHandler();
	    }
	}
    }

    public void startController() {
	// Does nothing unless this node is master and the controller is not running, so calling it
	// twice starts the controller once; mode 0 uses init, and any other mode uses init4Local.
	if (isMasterAgent()&&!ASController.isStarted()) {
	    logger.logp(Level.INFO, CLASS_NAME, "startController", "CWZMO1005I");
	    if (ENV.getMode() == 0) {
		ASController.init();
	    } else {
		ASController.init4Local();
	    }
	}
    }

    public void stopController() {
	if (ASController.isStarted()) {
		logger.logp(Level.INFO, CLASS_NAME, "stopController", "CWZMO1006I");
	    ASController.shutdown();
	}
    }
    
    public static String getMonitoringWorkDir(){
	// The path is worked out once and cached in the static field; later calls only make sure the
	// directory exists.
	if(null == MONITORING_DIR || MONITORING_DIR.trim().isEmpty()){
		String dir = System.getProperty("alpine.server.dir");
		// With no server directory set, a test layout under the temp directory is used and written
		// back into alpine.server.dir so later lookups agree; for example, a temp directory of
		// "/tmp" gives "/tmp/maestro_test/" and the method returns "/tmp/maestro_test/monitor/".
		if(null == dir || dir.trim().isEmpty()){
            // running test case on maestro project
            dir = System.getProperty("java.io.tmpdir");
            if(!dir.endsWith(File.separator)){
                dir += File.separator;
            }
            dir += "maestro_test" + File.separator;
            File f=new File(dir + "monitor" + File.separator);
            if(!f.exists()){
                f.mkdirs();
            }
            f = null;
            System.setProperty("alpine.server.dir", dir);
		}
		// Appends directly, so a server directory taken from the property must already end with a
		// separator.
		dir += "monitor" + File.separator;
		MONITORING_DIR = dir;
	}
	
	File dir = new File(MONITORING_DIR);
	if(!dir.exists()){
		// mkdir creates only the last path element, so this succeeds only when the parent
		// directory already exists.
		dir.mkdir();
	}
	dir = null;
	return MONITORING_DIR;
    }
	
    /**
     * Creates the operation file listener if needed and starts it.
     */
    private void initOperationFileHandler(){
    	if(this.ofListener == null){
    		this.ofListener = new OperationFileListener();
    	}
    	this.ofListener.start();
    }
    
    /**
     * Terminates the operation file listener, interrupting it if still alive.
     */
    private void destroyOperationFileHandler(){
    	if(this.ofListener!=null){
    		this.ofListener.terminate();
    		// After terminate, an interrupt is sent only to a listener that is still running and
    		// not already interrupted.
    		if(this.ofListener.isAlive()) {
    	        if(!this.ofListener.isInterrupted()) {
    	        	this.ofListener.interrupt();
    	        }
    	    }
    		// Dropping the reference makes the next initOperationFileHandler build a new listener
    		// instead of calling start on this one again.
    		this.ofListener = null;
    	}
    }
    
    public OperationHandler getOperationHandler(){
    	// Created on first request and then reused, so all callers share the same handler for the
    	// life of this agent.
    	if(this.opHandler == null){
    		this.opHandler = new OperationHandler();
    	}
    	return this.opHandler;
    }
    
    private static void AddLogHandler(){
        try{
            Handler handler = null;
            if(ENV.getMode() == 1){
                handler = new FileHandler("autoscale.log");
            } else {
                handler = new FileHandler(AutoscalingAgent.getLogDir() + "autoscale" + ".log");
            }
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.ScaleObjectASTask").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.ScaleObject").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.evaluation.ConditionCheckerFactory").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.evaluation.rule.TimerSequenceAggregation").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.evaluation.BasicConditionChecker").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.action.VirtuosoIaaS").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.data.DataProvider").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.event.RoleStatusListener").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.ASController").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.util.DeploymentUtil").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.interaction.AutoscalingHolder").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.interaction.DedicatedBBSONUtil").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.interaction.OperationFileListener").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.interaction.OperationFileReturn").addHandler(handler);
            Logger.getLogger("com.ibm.maestro.autoscaling.interaction.OperationHandler").addHandler(handler);
        }catch(Exception e){
        	FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.AutoscalingAgent", "378", null, new Object[0]);
        }
    }
    
}
