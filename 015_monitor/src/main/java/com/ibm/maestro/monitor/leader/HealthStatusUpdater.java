/*
 * Runs a background thread that, about once a minute, compares the current health of each role and
 * server the metric service lists with the health it recorded on the previous pass. When anything
 * changed, it writes the health values into the deployment document. needUpdateHealth refreshes
 * the two records and updateDeploymentDoc reads them in a ContentUpdater callback; both are called
 * only from run, in that order. Clearing the records after a failure makes the next pass treat
 * every name as new and retry the write. shutdown stops the loop and waits for the thread to end.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.i18n.I18NUtils;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthStatusUpdater extends Thread {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public HealthStatusUpdater() {}

	private static final String CLASS_NAME = HealthStatusUpdater.class.getCanonicalName();
	private static final Logger logger = Logger
			.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");	
	
	/**
	 * Pause between passes in seconds; it is multiplied by 1000 for Object.wait.
	 */
	private static final long DEFAULT_INTERVAL = 60L;	
		
	private volatile boolean flag = true;
	private Object flagLock = new Object(){};	
	/**
	 * Health per role name from the previous pass. needUpdateHealth compares against it, and the
	 * document callback reads it by role ID.
	 */
	private Map<String,String> roleHealthRecord = new HashMap<String,String>();
	/**
	 * Health per server name from the previous pass, matched against instance IDs when the
	 * document is written.
	 */
	private Map<String,String> serverHealthRecord = new HashMap<String,String>();
    

    @Override
    @FFDCIgnore(InterruptedException.class)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void run() {		
    	//the main loop
    	while(isInit()){           
    		//update deployment document
           try{   
        	   if (this.needUpdateHealth()){
        		   this.updateDeploymentDoc();
        	   }
           }catch(Exception ex){
        	  logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0913W", ex);
        	  // Clearing both records forces the next pass to report a change, so a failed write
        	  // is retried after the wait even if no health changed.
        	  this.roleHealthRecord.clear();
        	  this.serverHealthRecord.clear();
           }	           
           
           //wait X seconds 
           try{
	           synchronized(this.flagLock){
	               // Testing flag under the same lock shutdown uses means a shutdown that ran
	               // after the loop test is not missed. The wait is skipped instead of lasting a
	               // full minute, and a notify from shutdown ends a wait early.
	               if(flag){
	                   flagLock.wait(DEFAULT_INTERVAL*1000);              	   
	               }
	           }
            }catch(InterruptedException ex){
            	//just ignore it
            }
            
        }
    }
    
    /**
     * Stops the loop and blocks until run returns. It must be called from a thread other than this
     * one, because joining the current thread never returns.
     */
    @FFDCIgnore(InterruptedException.class)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void shutdown(){
		synchronized(this.flagLock){
			flag = false;
			flagLock.notify();
		}
		try {
			this.join();
		} catch (InterruptedException e) {
			//ignore;
		}
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean isInit(){
    	boolean flagCopy;
		synchronized(flagLock){
			flagCopy = flag;
		}    
		return flagCopy && MonitorAgent.instance() != null;    	
    }    	
    
    /**
     * Returns true when any listed role or server has no recorded health or a current PaaSUtil
     * health that differs from it. For example, a record of web = "NORMAL" and a current "WARNING"
     * gives true. With empty records, as on the first pass or after a failure, any listed name
     * gives true. A null list leaves its record untouched.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean needUpdateHealth(){
    	boolean updated = false;
    	if (!isInit()){
    		return updated;
    	}
		IMetricService metrics = MonitorAgent.instance().getMetricService();
		if (metrics == null){
			return updated;
		}		
		JSONArray roles = metrics.getRoles();
		JSONArray servers = metrics.getServers();
		JSONObject json;
		String name;
		if (roles != null){
			for (int i=0;i<roles.size();i++){
            	json = (JSONObject) roles.get(i);
            	name = (String) json.get("role_name");
            	String oldHealth = this.roleHealthRecord.get(name);
            	String currentHealth = PaaSUtil.getRoleHealth(name);
            	if (oldHealth == null){
            		updated = true;
            	} else if (!oldHealth.equals(currentHealth)){
            		updated = true;
            	}
            }			
			// The record is rebuilt from scratch, so names no longer listed are dropped without
			// counting as a change. Health is queried again while refilling, so the record holds
			// the value from this second call.
			this.roleHealthRecord.clear();
			for (int i=0;i<roles.size();i++){
            	json = (JSONObject) roles.get(i);
            	name = (String) json.get("role_name");
            	String currentHealth = PaaSUtil.getRoleHealth(name);
            	this.roleHealthRecord.put(name, currentHealth);
			}
		}
		if (servers != null){
			for (int i=0;i<servers.size();i++){
            	json = (JSONObject) servers.get(i);
            	name = (String) json.get("server_name");
            	String oldHealth = this.serverHealthRecord.get(name);
            	String currentHealth = PaaSUtil.getServerHealth(name);
            	if (oldHealth == null){
            		updated = true;
            	} else if (!oldHealth.equals(currentHealth)){
            		updated = true;
            	}            	
            }
			this.serverHealthRecord.clear();
			for (int i=0;i<servers.size();i++){
            	json = (JSONObject) servers.get(i);
            	name = (String) json.get("server_name");
            	String currentHealth = PaaSUtil.getServerHealth(name);
            	this.serverHealthRecord.put(name, currentHealth);
			}			
		}
		return updated;
    }
    
    /**
     * Throws when the common or agent service is missing. An HttpException from the document write
     * is logged and clears the records so the next pass retries. Other exceptions reach run, which
     * does the same. The REST client is closed in finally.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void updateDeploymentDoc() {
    	if (!isInit()){
    		return;
    	}
        CommonService commonService = MonitorAgent.instance().getCommonService();
        AgentService service = MonitorAgent.instance().getAgentService();
        if(commonService == null ||service == null)
        {
            throw new RuntimeException(I18NUtils.format("CWZMO0907E"));
        }
        
        RestClientx restClient = commonService.getRestClient();
        
        JsonResource resource = service.getDeploymentObj().getDeploymentResource();
        try {
        	final Deployment deployment = new Deployment(resource, restClient);
        	ContentUpdater contentUpdater = new ContentUpdater() {		
				@Override
				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				public JSONArtifact update(JSONArtifact entity)
						throws HttpException {
					List<Instance> servers = deployment.getInstances();
					for (Instance server : servers) {
						String serverName = server.getInstanceId();
						// Instances with no recorded health, including those the metric service
						// did not list, are written as "UNKNOWN".
						String health = serverHealthRecord.get(serverName);
						if (health != null){
							server.put(Instance.InstanceConstants.HEALTH,health);
						} else {
							server.put(Instance.InstanceConstants.HEALTH,"UNKNOWN");
						}
					}
					
					List<Role> roles = deployment.getRoles();
					for (Role role : roles) {
						String roleName = role.getRoleId();
						// The "master" role is left unchanged. Every other role gets its recorded
						// health, or "UNKNOWN" when none is recorded.
						if (!"master".equals(roleName)){
							String health = roleHealthRecord.get(roleName);
							if (health != null){
								role.put(Role.RoleConstants.HEALTH,health);
							} else {
								role.put(Role.RoleConstants.HEALTH,"UNKNOWN");
							}
						} 
					}					
					
					// Computed after the instance and role fields are set, so it receives the
					// deployment already holding this pass's values.
					String health = PaaSUtil.getDeploymentHealth(deployment);
					deployment.put(Deployment.DeploymentConstants.HEALTH, health);	
					
			        return deployment.getDeployment();
				}
			};
			
	       	deployment.updateDeploymentDoc(restClient, contentUpdater);
        } catch(HttpException e) {
        	logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0913W", e);
        	roleHealthRecord.clear();
        	serverHealthRecord.clear();
        } 
        finally {
            if(restClient != null) {
                restClient.close();
            }
        }
    }
}
