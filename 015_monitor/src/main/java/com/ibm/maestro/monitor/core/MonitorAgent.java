package com.ibm.maestro.monitor.core;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.collector.CollectorManager;
import com.ibm.maestro.monitor.leader.HealthLinkUpdater;
import com.ibm.maestro.monitor.leader.HealthStatusUpdater;
import com.ibm.maestro.monitor.leader.InteractionFileListener;
import com.ibm.maestro.monitor.util.CustomAgent;
import com.ibm.maestro.monitor.util.DeploymentUtil;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Agent plugin class responsible for loading / initialzing various components
 *  of agent sub-system.
 */
public class MonitorAgent implements RosterListener {

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT Sample Vendor Ltd., 2010, 2011. All " +
		"Rights Reserved. Licensed Materials - Property of Sample Vendor Ltd. US Government " +
		"Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Sample Vendor Ltd.";
	

	// a logger for this class
    private static final String CLASS_NAME = MonitorAgent.class.getCanonicalName();
    private static final Logger logger =  Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    // valid monitoring mode values   
    private static final String MONITORING_MODE_REAL = "real";    // default
    
    private static final int DEFAULT_PERIOD_MINUTES = 5;
    
    // values for IaaS provider type
    /**
     *  IaaS Provider Types that count as real providers.
     */
    public static final String IAAS_PROVIDER_TYPE_WCA = "WCA"; 

    public static final String IAAS_PROVIDER_TYPE_HSLT = "HSLT";
    
    /**
     *  IaaS Provider Type of MOCK (or UNKNOWN)
     *  These do not count as real providers.
     */
    public static final String IAAS_PROVIDER_TYPE_MOCK = "MOCK"; // mock IaaS provider type
    public static final String IAAS_PROVIDER_TYPE_UNKNOWN = "UNKNOWN"; // unrecognized IaaS provider type
  
    /**
     * These fields are static, so their values survive deactivate and a later activation of a new
     * instance.
     */
    private static boolean isMaster = false;
    
    private static boolean doHistoricalMonitoring = false;
    
    private static String masterIP = null;
    
    private static String masterName = null;
    
    private static String deploymentId = null;
    
    private static String  IaaSProviderType = null;
    
    private static JSONObject IaaSProviderConfig = null;
    
    private static int historicalPeriodMinutes = 0;
    
    private static final String STORAGE_HANDLER_RES = "history/storage.properties";   // relative to resources root
    private static final String HISTORICAL_PERIOD_MINUTES = "historicalPeriodMinutes";
    private static final String MONITORING_MODE = "monitoringMode";

    private static String MONITORING_DIR;

    // singleton monitor instance
    private static MonitorAgent thisMonitor;
    
    private static ComponentContext agentContext;

    // official reference to metric service instance.
    private static ServiceRegistration thisMetricServiceRef;

    /**
     * This gets set when the framework injects the agent service.
     * All monitor users should use this service member.
     */
	private AgentService agentService;
	
	private ExecutorService execSvc;

    private CommonService commonService;
 
    private AlpineLocation locationSvc; 
        
    private IMetricService metricService; 

    private MetricCollector metricCollector;

    private CollectorManager collectorMgr;
    
    private List<ServiceReference>collectorSrvRefs = new ArrayList<ServiceReference>();
    
    // deployment JSON document event writing
    private HealthStatusUpdater healthStatusUpdater = null;
    
    private HealthLinkUpdater healthLinkUpdater = null;
     
    // file monitoring objects
    private InteractionFileListener interactionFileListener = null;

    public MonitorAgent() {

    	// The constructor and activate both publish this object as the singleton, so instance()
    	// returns it even before activation; deactivate clears it again, after which instance()
    	// returns null.
    	thisMonitor = this;

    }

    protected void setAgentService(AgentService agentService) {
        this.agentService = agentService;
    }
    protected void unsetAgentService(AgentService agentService) {
        this.agentService = null;
    }
    
    /**
     * Returns the agent service injected by the framework.
     */
     public AgentService getAgentService() {
        return agentService;
    }

    protected void setExecutorService (ExecutorService es) { 
    	execSvc = es;
    }

    protected void unsetExecutorService (ExecutorService es) { 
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

   protected void setLocationSvc (AlpineLocation lSvc) {
        locationSvc = lSvc;
   }

   protected void unsetLocationSvc (AlpineLocation lSvc) {
        locationSvc = null;
   }

   public AlpineLocation getLocationSvc() {
       return locationSvc;
   }

    /**
     * Called by framework when services are injected into this object.
     * @param context
     */
    protected void activate(ComponentContext context)
     {
        thisMonitor = this;
    	agentContext = context;

        logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0000I" );

        // init metric collector
        logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0001I", "MetricCollector" );
        metricCollector = new MetricCollector();
        metricCollector.setupStateHandler();

        logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0001I", "MetricService" );
        metricService = new LocalMetricServiceImpl();
        // kick off the metric service monitoring
        metricService.init(); 
        
        // Without a component context, only the metric collector and metric service are created.
        // Collectors, service registration, storage properties and roster events are all skipped.
        if(agentContext !=null){

            updateDeploymentId();
            
            if (logger.isLoggable(Level.FINE)) {
            	logger.logp(Level.FINE, CLASS_NAME, "activate", "agentContext.getProperties() = "+agentContext.getProperties());
            }
            
            // The property overrides the static flag only when it is non-blank.
            // Boolean.parseBoolean yields true only for "true" in any case, so any other text
            // turns historical monitoring off. A blank value keeps whatever an earlier activation
            // set.
            String mahString = (String) context.getProperties().get("monitorAgentHistorical");
            if(mahString!=null && !mahString.trim().isEmpty()){
            	logger.logp(Level.FINE, CLASS_NAME, "activate", "monitorAgentHistorical value is " + mahString);
             	doHistoricalMonitoring = Boolean.parseBoolean(mahString);
            }

        	if (doHistoricalMonitoring) {
        	    logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0008I" );
        		
        	} else {
        	    logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0009I" );
            }

			// load up the collector manager
			try{

				logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0002I", "CollectorManager" );
				collectorMgr =  new CollectorManager();
				// Collector references bound by the framework before activation are collected in
				// collectorSrvRefs and handed over here in one go.
				collectorMgr.init(collectorSrvRefs, context);
			}catch(Exception e){
	            FFDCFilter.processException(e, CLASS_NAME, "218", this, new Object[]{context});
	        	logger.logp(Level.SEVERE, CLASS_NAME, "activate", "CWZMO0003E", e);
			}

        	// register the metric service as an official osgi service
			
			try {
			    logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0004I", "IMetricService");
				// first save the copy in this static member.
				thisMetricServiceRef =  context.getBundleContext().registerService( IMetricService.class.getName(), metricService, null);

			} catch (Exception e) {
	            FFDCFilter.processException(e, CLASS_NAME, "228", this, new Object[]{context});
	        	logger.logp(Level.SEVERE, CLASS_NAME, "activate", "CWZMO0005E", e);
			}

        	
			try {
				// The storage properties are read only once per class load, because
				// historicalPeriodMinutes stays non-zero after the first read.
				readStorageHandlerProperties();
			} catch (Exception e) {
	            FFDCFilter.processException(e, CLASS_NAME, "234", this, new Object[]{context});
	        	logger.logp(Level.SEVERE, CLASS_NAME, "activate", "CWZMO0006E", e);
			}
        			
			try{

			    logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0004I", "RosterListener" );
				// The roster listener is registered last so that the first nodesChanged or
				// rolesChanged callback already finds the metric collector, the metric service and
				// the collector manager in place.
				agentService.addRosterListener(this);

    		} catch (Exception e) {
	            FFDCFilter.processException(e, CLASS_NAME, "243", this, new Object[]{context});
	        	logger.logp(Level.SEVERE, CLASS_NAME, "activate", "CWZMO0005E", e);
			}
        	
       }
        
       logger.logp(Level.INFO, CLASS_NAME, "activate", "CWZMO0007I");
    	
    	
    }

    /**
	 * 
	 * Formal cleanup of service.
	 * 
	 * Called by framework when services are being deleted.
	 * 
	 * Unregisters the metric service and shuts down the components started during the activate or runtime phase. 
	 * 
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	protected void deactivate( ComponentContext context)
    {   
    	logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO0010I" );

		// The metric service is unregistered before anything is shut down, so other bundles stop
		// obtaining it before it stops working.
		try {
			if (thisMetricServiceRef != null) {

			    logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO0011I", "IMetricService" );
				thisMetricServiceRef.unregister();
				thisMetricServiceRef = null;
			}

    	} catch (Exception e) {
    		
    		FFDCFilter.processException(e, CLASS_NAME, "264", this, new Object[]{context});
    	}

        if( collectorMgr != null ){

        	logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO0012I", "CollectorManager" );
        	collectorMgr.shutdown();
        	collectorSrvRefs.clear();
        	collectorMgr = null;

        }

        // need to then cleanup all other services.
        setMasterAgent( false);

        if( metricService!=null ){
        	
        	logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO0012I", "MetricService" );
        	metricService.shutdown();

        }

        metricCollector=null;
        metricService=null;
        agentService=null;
        agentContext=null;
        thisMonitor=null;
        
        logger.logp(Level.INFO, CLASS_NAME, "deactivate", "CWZMO0013I");

    }
    
    /**
     * The only method to get the static version of the bundle wide.
     * Use this method if you want to access the monitor via static method
     * which was set at activate time.
     */
     public static MonitorAgent instance() {
        return thisMonitor;
    }
    
    /**
     * @return the metricCollector
     */
    public MetricCollector getMetricCollector() {
        return metricCollector;
    }
    
    /**
     * @return the metricService
     */
    public IMetricService getMetricService() {
        return metricService;
    }
    
 	public Boolean isMasterAgent() { 
    	return isMaster; 
    }
    
    public InteractionFileListener getInteractionFileListener() {
    	// The listener thread is created and started lazily on first request;
    	// stopOperationsListener discards it, so the next request creates a fresh one.
    	if (interactionFileListener == null) {
    		interactionFileListener = new InteractionFileListener();
    		interactionFileListener.start();
    	}
    	return interactionFileListener;
    }

    /**
     * Reads the ITM connect attribute from the current deployment document.
     * 
     * @return the attribute value, true when the attribute is absent, false when
     *         there is no agent or no deployment.
     */
    public boolean getITMSharedSvcState() {
    	
    	// first check if agentService is active
    	if (AgentImpl.instance() == null) {
    		return false;
    	}

    	// next check if there is a deployment
    	Deployment deploymentDoc = DeploymentUtil.getDeployment();
    	if (deploymentDoc == null) {
    		return false;
    	}

    	// next check if deployment contains the ITM connect attribute
        Boolean connectState = null;
        // The attribute is cast to Boolean, so the deployment must store it as a JSON boolean
        // rather than as a string.
        connectState = (Boolean) deploymentDoc.get(Deployment.DeploymentConstants.ITM_CONNECT);
        // default to connected when the attribute is absent
        if(connectState==null){
        	connectState = true;
        }	
    	return connectState;
    }

    
    
    /**
     * This acts only when mastership actually flips, so repeated role events with the same outcome
     * do not restart components. It is synchronized because roster callbacks and deactivate can
     * both call it.
     */
    protected synchronized void setMasterAgent(boolean master) {
        boolean oldIsMaster = isMaster;
        if (master != oldIsMaster) {
            isMaster = master;
            if (master) {
            	logger.logp(Level.INFO, CLASS_NAME, "setMasterAgent", "CWZMO0015I" );
            	// The deployment id is refreshed before the leader components start, so they see
            	// the current deployment.
            	updateDeploymentId();
            	startMetricCollecting();
            	startHealthUpdater();
            	startOperationsListener();
            } else {
            	logger.logp(Level.INFO, CLASS_NAME, "setMasterAgent", "CWZMO0016I" );
            	stopHealthUpdater();            	
            	stopMetricCollecting();
            	stopOperationsListener();
            }
            	
        }
    }
    
    public String getMasterIP() {
    	return masterIP;
    }
    
    protected void setMasterIP(String privateIP){
    	masterIP = privateIP;
    }
    
    public String getMasterName() {
    	return masterName;
    }

    protected void setMasterName(String name){
    	masterName = name;
    }
    
    public String getDeploymentId() {
    	return deploymentId;
    }
    
    /**
     * The isStarted guard keeps a repeated master election from initializing the collector twice.
     * The metric service is re-initialized here even though activate already initialized it once.
     */
    private void startMetricCollecting() {
    	// do not start metric collecting if it is already started
        if (metricCollector != null && !metricCollector.isStarted()) {
        	logger.logp(Level.INFO, CLASS_NAME, "startMetricCollecting", "CWZMO0002I", "MetricCollector" );
        	metricCollector.init(metricService);
        	logger.logp(Level.INFO, CLASS_NAME, "startMetricCollecting", "CWZMO0002I", "MetricService" );
        	metricService.init();
        }
    }

    private void stopMetricCollecting() {
    	// do not try to stop metric collecting if it isn't started
        if (metricCollector != null  && metricCollector.isStarted()) {
        	logger.logp(Level.INFO, CLASS_NAME, "stopMetricCollecting", "CWZMO0012I", "MetricService" );
        	metricService.shutdown();
        	logger.logp(Level.INFO, CLASS_NAME, "stopMetricCollecting", "CWZMO0012I", "MetricCollector" );
        	metricCollector.shutdown();
        }
    }

    private void startHealthUpdater() {
    	if (healthStatusUpdater == null) {
    		healthStatusUpdater = new HealthStatusUpdater();
    	}
    	healthStatusUpdater.start();
    	
    	if (healthLinkUpdater == null) {
    		healthLinkUpdater = new HealthLinkUpdater();
    	}
    	healthLinkUpdater.init();
    }
        
    private void stopHealthUpdater() {
    	if (healthStatusUpdater != null) {
        	healthStatusUpdater.shutdown();
        	healthStatusUpdater = null;
    	}
    	
    	if (healthLinkUpdater != null) {
        	healthLinkUpdater.shutdown();  		
        	healthLinkUpdater = null;
    	}
    }
    
    private void startOperationsListener() {

    	// start listening for "connect" command whether or not you are connected or not.      	
    	getInteractionFileListener().enableConnectionListener();

    	// only connect the ITM Shared agent if deployment document so directs.
    	if (getITMSharedSvcState()) {
	    	
	    	CustomAgent configIWDAgent  = new CustomAgent(getLocationSvc()); 
	    	configIWDAgent.configureAgent("connect");
	    	
    	}
    	
    }

    private void stopOperationsListener() {

    	// terminate listening for "connect" or "disconnect" command.      	
		if (interactionFileListener != null) {
    		interactionFileListener.disableConnectionListener();
    		interactionFileListener.terminate();
    		// Interrupt is sent only after terminate was requested, and only if the thread is
    		// still running and not already interrupted, to wake it from a blocking wait.
    		if (interactionFileListener.isAlive() && !interactionFileListener.isInterrupted()) {
    			interactionFileListener.interrupt();
    		}
    		interactionFileListener = null;
    	}
			    	
    	// always disconnect the ITM Shared agent, whether deployment document so directs or not.
    	CustomAgent configIWDAgent  = new CustomAgent(getLocationSvc()); 
    	configIWDAgent.configureAgent("disconnect");

    }
    
    /**
     * A missing deployment.id keeps any previously stored id. Only a null or blank id falls back
     * to "unittest", so the id is never null after this call.
     */
    private void updateDeploymentId() {
        if (getAgentService() != null) {
            JSONObject nodeInfo = getAgentService().getNodeInfo();
            if (nodeInfo.get("deployment.id") != null) {
                deploymentId = nodeInfo.get("deployment.id").toString();	
                
            } else {
                logger.logp(Level.SEVERE, CLASS_NAME, "updateDeploymentId", "CWZMO0045E" );
            }
        }
        if (deploymentId == null || deploymentId.trim().isEmpty()) {
            deploymentId = "unittest"; // reasonable default
        }
    }
    
    /**
     * Every role except "master" is counted and compared to the count derived from the topology.
     * For example, roles {master, web, db} with an expected count of 2 gives true.
     */
    private boolean IsAllRolesLaunched(JSONObject deployment)
    {
        List<String>roleNames = new ArrayList<String>();
        JSONObject roles = (JSONObject) deployment.get("roles");
        Iterator<?> iter = roles.keySet().iterator();
        while (iter.hasNext()) {
            String roleName = iter.next().toString();
            if (!roleName.equals("master")) {
                roleNames.add(roleName);
            }
        }

        int expectedRoleCount = DeploymentUtil.calculateRoleCount(AgentImpl.instance().getTopology());

        if(roleNames.size() == expectedRoleCount){
            return true;
        }
        return false;
    }
    
    //These methods are called when a change occurs to the Roster of the associated AgentService. 

    public void nodesChanged(Map<String, RosterEntry> newNodes, Map<String, RosterEntry> previousNodes,
            List<RosterEntry> added, List<RosterEntry> updated, List<RosterEntry> nodesRemoved) {

        // Removed nodes are dropped by node name with a null role name.
        if(nodesRemoved!=null && nodesRemoved.size()>0){
        	for (RosterEntry node : nodesRemoved) {
        		String nodeName = node.getName();
    			if (metricCollector != null) {
		        	logger.logp(Level.INFO, CLASS_NAME, "nodesChanged", "CWZMO0017I", nodeName);
		        	metricCollector.removed(nodeName, null );
    			} else {
		        	logger.logp(Level.WARNING, CLASS_NAME, "nodesChanged", "CWZMO0018W", "MetricCollector" );
    			}
        	}
        }        
        // Every node in newNodes is passed to addRoster on each call, not only the added ones, so
        // addRoster must tolerate names it already holds.
        Iterator<String> iter = newNodes.keySet().iterator();
        while (iter.hasNext()) {
        	String server = iter.next();
        	logger.logp(Level.INFO, CLASS_NAME, "nodesChanged", "CWZMO0019I", server);
        	if (metricCollector != null) {
        		metricCollector.addRoster(server);
        	} else {
        		logger.logp(Level.WARNING, CLASS_NAME, "nodesChanged", "CWZMO0020W", "MetricCollector" );
        	}
        }
    }

    public void rolesChanged(List<RosterEntry> newRoster, List<RosterEntry> previousRoster,
                List<RosterEntry> added, List<RosterEntry> removed, List<RosterEntry> updated) {

    	if (agentService == null) {
        	logger.logp(Level.SEVERE, CLASS_NAME, "rolesChanged", "CWZMO0021E", "AgentService");
    		return;
    	}
        // removed
        if (removed != null &&  removed.size()>0) {
            for (RosterEntry role : removed) {
                String roleName = role.getName();
    			if (metricCollector != null) {
		        	logger.logp(Level.INFO, CLASS_NAME, "rolesChanged", "CWZMO0022I", roleName);
		        	metricCollector.removed(null, roleName );
    			} else {
		        	logger.logp(Level.WARNING, CLASS_NAME, "rolesChanged", "CWZMO0023W", "MetricCollector" );
    			}
            }
        }

        
        if (newRoster != null &&  newRoster.size()>0) {
        	for (RosterEntry entry : newRoster){
        	    if (logger.isLoggable(Level.FINEST)) {
        	        logger.logp(Level.FINEST, CLASS_NAME, "rolesChanged", "RosterEntry = "+entry.asJSONObject());
        	    }
        		String roleName = entry.getName();
           		if ("master".equals(roleName)){
           			boolean master = false;
           			// Master IP and name are overwritten from every "master" entry, even when the
           			// name is blank and mastership is left unchanged.
           			masterIP = (String) entry.getData("private-ip");  // a JSON property
           			masterName = (String) entry.getData("node");  // a JSON property
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "Found master node = "+masterName+" ip = "+masterIP);
                    }
           			
       			    if( masterName!= null && masterName.length()>0 && agentService!=null){
	           			// This agent is master exactly when the master role's node name equals
	           			// this agent's name.
	           			master = masterName.equals(agentService.getName());
	           			if (isMaster && !master) {
	           				// log indicating that this agent is no longer the master
	           				logger.logp(Level.INFO, CLASS_NAME, "rolesChanged", "CWZMO0046I", masterName );
	           			}
	           			setMasterAgent(master);
       			    }
       			} else {
		        	logger.logp(Level.INFO, CLASS_NAME, "rolesChanged", "CWZMO0019I", roleName);
        			if (metricCollector != null) {
	        			metricCollector.addRoster(roleName);
        			} else {
        	        	logger.logp(Level.WARNING, CLASS_NAME, "rolesChanged", "CWZMO0020W", "MetricCollector");
        			}
        		}
    
        	}
        	// need to wait until array has been updated to use the updater
        	if (getHealthLinkUpdater() != null) {
        	    getHealthLinkUpdater().update();
        	}
        }
    }
    
    /**
     * Returns the local agent storage directory for monitoring files. 
     */
    public static String getMonitorDir(){
    	// The directory is resolved once and cached; later calls only recreate the last path level
    	// if it was deleted. With alpine.server.dir "/srv/a/" the result is "/srv/a/monitor/".
    	if(MONITORING_DIR==null || MONITORING_DIR.trim().isEmpty()){
    		String dir = System.getProperty("alpine.server.dir");
    		// unittest fake directory when alpine.server.dir is not set
    		if (dir == null || dir.trim().isEmpty()) {
    			// With java.io.tmpdir "/tmp" this yields "/tmp/maestro_test/monitor/". The system
    			// property is then set, so later readers of alpine.server.dir see the same
    			// fallback root.
    			dir = System.getProperty("java.io.tmpdir");
        		if( ! dir.endsWith(File.separator) ){
        			dir += File.separator;
        		}
    			dir += "maestro_test" + File.separator;
    			File f = new File(dir+"monitor"+File.separator);
    			if (!f.exists()) {
    				f.mkdirs();
    			}
    			f = null;
    			System.setProperty("alpine.server.dir", dir);
    		}
    		dir += "monitor"+File.separator;
    		MONITORING_DIR = dir;
    	}
    	File dir = new File(MONITORING_DIR);
    	if( !dir.exists() ){
    		dir.mkdir();
    	}
    	dir = null;
    	return MONITORING_DIR;
    }
    
    public static long getStorageFileExpirationInterval(){
    	// default storage file expiration interval
    	long exp = (long) 60;
    	
    	return exp;
    }
    
    public static int getHistoricalPeriodMinutes(){
    	return historicalPeriodMinutes;
    }
    
    public String getMonitoringMode(){

		String mode = null;
		// The mode comes from the monitoringMode component property. It falls back to "real" only
		// when the property is absent or there is no context; an empty string is returned as is.
		if( agentContext!=null ){
			@SuppressWarnings("unchecked")
			Dictionary<String,String> properties = agentContext.getProperties();
			mode = properties.get( MONITORING_MODE );
		}
		if( mode==null ){
			mode = MONITORING_MODE_REAL;
		}
		return mode;
    }

    
    private void readStorageHandlerProperties(){
    	if( historicalPeriodMinutes==0 ){
    		// first set sane default
    		historicalPeriodMinutes = DEFAULT_PERIOD_MINUTES;
    		
        	Properties storageProp = new Properties();
        	if (logger.isLoggable(Level.FINE)) {
        		logger.logp(Level.FINE, CLASS_NAME, "readStorageHandlerProperties", "Reading " + STORAGE_HANDLER_RES);
        	}
        	
	        InputStream resource = null;
	        InputStreamReader reader = null;
			try {
				// A missing resource gives a null stream. The reader then throws an unchecked
				// exception that is not caught here and reaches the caller, after the default has
				// already been set.
				resource = this.getClass().getClassLoader().getResourceAsStream(STORAGE_HANDLER_RES);
				reader = new InputStreamReader(resource);
				storageProp.load( reader );
	
			} catch (IOException e) {
				FFDCFilter.processException(e, CLASS_NAME, "701", this, new Object[]{});
	        	logger.logp(Level.SEVERE, CLASS_NAME, "readStorageHandlerProperties", "CWZMO0024E", e);
			} finally {
				try {
					if (reader != null) {
						reader.close();
					} else if (resource != null) {
						resource.close();
					}
				} catch (IOException e) {
					// nothing more to do when closing fails
				}
			}
			
			String minuteStr = storageProp.getProperty(HISTORICAL_PERIOD_MINUTES);
			if( minuteStr !=null && minuteStr.length()>0 ){
				try {
					historicalPeriodMinutes = Integer.parseInt(minuteStr);
					// Zero or negative values are replaced by the default; for example, "0"
					// becomes 5.
					if( historicalPeriodMinutes <1){
			        	if (logger.isLoggable(Level.FINE)) {
			        		logger.logp(Level.FINE, CLASS_NAME, "readStorageHandlerProperties", 
		        		       "Property " + HISTORICAL_PERIOD_MINUTES + " is " + minuteStr + ", but may not be less than one. Setting to default value of " + DEFAULT_PERIOD_MINUTES);
			        		
			        	}
			        	historicalPeriodMinutes = DEFAULT_PERIOD_MINUTES;
					}
				}catch (NumberFormatException e) {
					FFDCFilter.processException(e, CLASS_NAME, "717", this, new Object[]{});
		        	if (logger.isLoggable(Level.FINE)) {
		        		logger.logp(Level.FINE, CLASS_NAME, "readStorageHandlerProperties", 
	        		       "Property " + HISTORICAL_PERIOD_MINUTES + " with value "+ minuteStr+" is not a valid integer. Setting to default value of " +  DEFAULT_PERIOD_MINUTES  );
		        	}
				}
				
			}else{
	        	logger.logp(Level.SEVERE, CLASS_NAME, "readStorageHandlerProperties", "CWZMO0025E", HISTORICAL_PERIOD_MINUTES );
			}
	    	if (logger.isLoggable(Level.FINE)) {
	    		logger.logp(Level.FINE, CLASS_NAME, "readStorageHandlerProperties", 
            		       "historical monitoring period is " + historicalPeriodMinutes + " minutes" );
				
	    	}
    	
    	}
    }
    
    
    /*
     * The next methods integrate the CollectorManager into the plugin.
     * The CollectorManager is responsible for managing and initializing
     * the specific collectors.
     */
    
	@SuppressWarnings("unchecked")
	protected void bindCollector( ServiceReference serviceReference){
		collectorSrvRefs.add( serviceReference );
	}
	
	@SuppressWarnings("unchecked")
	protected void unbindCollector(ServiceReference serviceReference){
		collectorSrvRefs.remove( serviceReference );
	}
	
	public CollectorManager getCollectorManager(){
		return collectorMgr;
	}
	
	/**
     * Update the IaaS provider type singleton.
     *
     */
    @SuppressWarnings("unchecked")
	private void updateIaaSConfig(){

    	// when disconnected, provide bogus IaaS provider type
    	if (agentService == null) {
    		// With no agent service the type becomes MOCK while the config stays null.
    		// getIaaSProviderConfig therefore retries on every call, whereas the type is never
    		// refreshed once set.
    		IaaSProviderType = IAAS_PROVIDER_TYPE_MOCK;
    		return;
    	}
    	
    	// grab the IaaS setting from the current deployment.
        Deployment deployment = DeploymentUtil.getDeployment(); 
        if (deployment == null) {
        	IaaSProviderType = IAAS_PROVIDER_TYPE_UNKNOWN;
        	return;
        }
        IaaSProviderConfig = deployment.getIaaSConfig().getIaaSConfig();
    	String provider = deployment.getIaaSProvider();
    	// The match ignores case, but the canonical uppercase constant is stored. For example,
    	// "wca" is stored as "WCA"; any other value, including null, becomes UNKNOWN.
    	if(IAAS_PROVIDER_TYPE_WCA.equalsIgnoreCase(provider)) {
    		IaaSProviderType = IAAS_PROVIDER_TYPE_WCA;
    	} else if(IAAS_PROVIDER_TYPE_HSLT.equalsIgnoreCase(provider)) {
    		IaaSProviderType = IAAS_PROVIDER_TYPE_HSLT;
    	} else {
    		IaaSProviderType = IAAS_PROVIDER_TYPE_UNKNOWN;
    	}
    }

    /**
     * Get the current IaaS provider type.
     *
     * @return the current IaaS provider type string
     */
    public String getIaaSProviderType() {
    	// The type is computed lazily on first use and then kept for the rest of the class's life.
    	if (IaaSProviderType == null) {
        	updateIaaSConfig();
    	}
    	return IaaSProviderType;
    }
    
    /**
     * Compare the IaaS provider type to 'MOCK' or 'UNKNOWN'.
     *
     * @return true when not equal to 'MOCK' and also not equal to 'UNKNOWN', otherwise false
     */
    public boolean isIaaSProviderReal() {
    	if (IaaSProviderType == null) {
        	updateIaaSConfig();
    	}
    	// MOCK and UNKNOWN both count as not real; WCA and HSLT count as real.
    	if ((IaaSProviderType.equalsIgnoreCase(IAAS_PROVIDER_TYPE_MOCK)) || (IaaSProviderType.equalsIgnoreCase(IAAS_PROVIDER_TYPE_UNKNOWN))) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Get the current IaaS configuration.
     *
     * @return the JSONObject that represents the current IaaS configuration
     */
    public JSONObject getIaaSProviderConfig() {
    	if (IaaSProviderConfig == null) {
        	updateIaaSConfig();
    	}
    	return IaaSProviderConfig;
    }
    
    public HealthStatusUpdater getDeploymentWriter() {
    	return healthStatusUpdater;
    }
    
    public HealthLinkUpdater getHealthLinkUpdater() {
    	return healthLinkUpdater;
    };
    
}
