/*
 * Keeps the health link of shared services written into this deployment's document. An operation
 * object names a service and a "connect" or "disconnect" operation, and it enters through
 * update(JSONObject). On connect the link is read from a registry resource whose base URL comes
 * from the deployment service URL; on disconnect the link is cleared. The link is then set on, or
 * removed from, each matching instance and role through a ContentUpdater, and cached per instance
 * ID and role ID for the two getters. init must succeed first, because lookups read the scope list
 * and registry base URL it loads.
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
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.i18n.I18NUtils;
import com.ibm.maestro.monitor.util.DeploymentUtil;
import com.ibm.maestro.monitor.util.JSONUtil;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

public class HealthLinkUpdater {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public HealthLinkUpdater() {}

	private static final String CLASS_NAME = HealthLinkUpdater.class.getCanonicalName();
	private static final Logger logger = Logger
			.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");	
	
	/**
	 * Scope list of shared services. Each entry is read for service_name, service_version,
	 * link_key, servers, roles and deployment_key. It is loaded by init and only read afterwards.
	 */
	private JSONArray sharedServices = null;	
	private static final String SHAREDSERVICE_SCOPE_FILE = new StringBuilder("shareservices").append(File.separatorChar).append("monitoring_scope.json").toString();
    /**
     * Static, so once derived the value is shared by every instance and init does not compute it
     * again.
     */
    private static String registryBaseURL = null;

    /**
     * Health link per instance ID. The deployment update callback fills and clears it in the same
     * step that edits the instance, and getHealthLinkOfServer reads it.
     */
    private Map<String, String> healthLinkOfServers = new HashMap<String,String>();
    /**
     * Health link per role ID. Roles are selected by type but stored here by ID.
     */
    private Map<String, String> healthLinkOfRoles = new HashMap<String,String>();
    /**
     * Last operation received per service name. A newer operation for the same service replaces
     * the older one, so update() replays at most one operation per service.
     */
    private Map<String, JSONObject> latestOperations = new HashMap<String, JSONObject>();
	
	/**
	 * Cleared by shutdown. Once it is false, isInit fails and every update call returns without
	 * doing anything.
	 */
	private boolean flag = true;
	private Object flagLock = new Object(){};	
	
    /**
     * Can be called again: each part is loaded only while it is still null. Returns true only when
     * both the scope list and the registry base URL are set, and false when, for example, no
     * deployment document is available yet.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean init(){
    	if (sharedServices == null){
            sharedServices = (JSONArray)(Object)JSONUtil.readJSONFromResource(SHAREDSERVICE_SCOPE_FILE);     		
    	}
    	if (registryBaseURL == null) {
            Deployment deploymentDoc = DeploymentUtil.getDeployment();
            if (deploymentDoc != null) {
            	String deploymentService = deploymentDoc.getDeploymentService();
            	// Keeps the deployment service URL up to "deployments" and appends "registry/".
            	// For example, ".../api/deployments/d-1" becomes ".../api/registry/".
            	registryBaseURL = new StringBuilder(deploymentService.substring(0,deploymentService.indexOf("deployments"))).append("registry/").toString();
            }
    	}		
    	return (sharedServices != null && registryBaseURL != null);
    }
    
    /**
     * Turns the updater off under flagLock, so that later update calls return before touching the
     * deployment.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void shutdown(){
		synchronized(flagLock){
			flag = false;
			flagLock.notify();
		}        
    }
    
    /**
     * True while shutdown has not run and the monitor agent singleton exists. flag is read under
     * flagLock so a change made by shutdown on another thread is seen here.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean isInit(){
    	boolean flagCopy;
		synchronized(flagLock){
			flagCopy = flag;
		}    
		return flagCopy && MonitorAgent.instance() != null;    	
    }    
	
	
    /**
     * Replays the stored last operation of every service. update(operation) puts the same key back
     * into latestOperations. That only replaces a value and does not structurally change the map,
     * so the iterator stays valid.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void update(){
    	if (!isInit()){
    		return;
    	}
    	Iterator<Map.Entry<String,JSONObject>> iter = latestOperations.entrySet().iterator();
    	while (iter.hasNext()){
            update(latestOperations.get(iter.next().getKey()));
    	}
    }
    
    /**
     * The operation is recorded before any remote work, so update() replays it even when this call
     * fails. A missing common service throws out to the caller. Anything that fails later is only
     * logged at FINE, and the REST client is closed in finally.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void update(JSONObject operation){
    	if (!isInit()){
    		return;
    	}
    	String service = (String)operation.get("service");
    	String oper = (String)operation.get("operation");
    	latestOperations.put(service, operation);  
        
        CommonService commonService = MonitorAgent.instance().getCommonService();
        if(commonService == null)
        {
            throw new RuntimeException(I18NUtils.format("CWZMO0907E"));
        }
        
        RestClientx restClient = null;
        
        try {
            String healthLink = null;
            restClient = commonService.getRestClient();
            // Any operation other than "connect" leaves healthLink null. The link is then removed
            // from matching instances and roles just as for "disconnect".
            if ("disconnect".equals(oper)) {
            	healthLink = null;
            } else if ("connect".equals(oper)) {
            	healthLink = fetchLinkFromRegistry(service,restClient);
            }
            
            //update deployment doc with latest health link	
            
            logger.logp(Level.FINE, CLASS_NAME, "update", "retrieve the health link from registry");
            
            updateDeploymentDoc(service, healthLink, operation,restClient);
            
            logger.logp(Level.FINE, CLASS_NAME, "update", "update deployment doc with latest health link");
            
        } catch (Exception e) { 
            logger.logp(Level.FINE, CLASS_NAME, "update", "Exception occured when updating health link ",e);
        }
        finally
        {
            if(restClient != null)
            {
                restClient.close();
            }
        } 		
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getHealthLinkOfServer(String server){
		return healthLinkOfServers.get(server);
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getHealthLinkOfRole(String role){
		return healthLinkOfRoles.get(role);
	}
    
    /**
     * For each scope entry with this name, builds
     * "<registryBaseURL><service_name>/<service_version>", GETs it as JSON and reads the field
     * named by that entry's link_key. The result is null when no entry matches, the status is not
     * 200, the field is absent or the request fails (logged at FINE). When several entries match,
     * a later successful one overrides an earlier link.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String fetchLinkFromRegistry(String service, RestClientx restClient){
		String link = null;
		//find the shared service information from predefined sharedService json file
        for (int i = 0; i < sharedServices.size(); i++) {
            JSONObject sservice = (JSONObject)sharedServices.get(i);
            String serviceName = (String)sservice.get("service_name");
            if(service.equals(serviceName)) {
            	String registryURL = new StringBuilder(String.valueOf(registryBaseURL)).append(serviceName).append("/").append(sservice.get("service_version")).toString();
	    	    try {         
	    	    	Resource resource = restClient.resource(registryURL);
	        	    ClientResponse response = resource.accept("application/json").get();
	                if (response != null && response.getStatusCode() == 200){
	                	JSONObject registry = response.getEntity(JSONObject.class);
	                    if (registry.get(sservice.get("link_key")) != null){
	                    	link = (String) registry.get(sservice.get("link_key"));
	                    }
	                }    	    	  
	        	}
	    	    catch (Exception e) {
	    	    	logger.logp(Level.FINE, CLASS_NAME, "fetchLinkFromRegistry", "Exception occured when fetching registry",e);
	           	}
            	
            }
        }
        return link;
	}
    
    /**
     * True when the scope entry for this service lists this instance ID under "servers", or lists
     * no servers at all, which selects every server. False when the scope list is not loaded or no
     * entry names the service.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean needHealthLinkOfServer(String service, String server){
        if (sharedServices == null){
        	return false;
        }
        for (int i = 0; i < sharedServices.size(); i++) {
            JSONObject sservice = (JSONObject)sharedServices.get(i);
            String serviceName = (String)sservice.get("service_name");
            if(service.equals(serviceName)) {
            	JSONArray servers = (JSONArray)sservice.get("servers");
            	if (servers.size()==0){
            		return true;
            	}
            	for (int j = 0; j < servers.size(); j++) {
            		String supportServer = (String)servers.get(j);
            		if (supportServer.equals(server)) {
            			return true;
            		}
            	}
            }
        }		
		return false;
	}
    
    /**
     * Same rule as for servers, but checked against the role type under "roles". An empty list
     * selects every role type.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean needHealthLinkOfRole(String service, String role){
        if (sharedServices == null){
        	return false;
        }
        for (int i = 0; i < sharedServices.size(); i++) {
            JSONObject sservice = (JSONObject)sharedServices.get(i);
            String serviceName = (String)sservice.get("service_name");
            if(service.equals(serviceName)) {
            	JSONArray roles = (JSONArray)sservice.get("roles");
            	if (roles.size()==0){
            		return true;
            	}
            	for (int j = 0; j < roles.size(); j++) {
            		String supportRole = (String)roles.get(j);
            		if (supportRole.equals(role)) {
            			return true;
            		}
            	}
            }
        }		
		return false;
	}
    
    /**
     * Rewrites the deployment document through the Deployment wrapper. The callback edits
     * instances, roles and the deployment attribute on the wrapper, then returns its content as
     * the new document. A missing agent service throws. Failures while building or sending the
     * update are logged as a warning and not rethrown.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateDeploymentDoc(String service, String healthLink, JSONObject operation, RestClientx restClient){
    	if (!isInit()){
    		return;
    	}
        AgentService agentSrv = MonitorAgent.instance().getAgentService();
        if(agentSrv == null)
        {
            throw new RuntimeException(I18NUtils.format("CWZMO0907E"));
        }
        
        JsonResource resource = agentSrv.getDeploymentObj().getDeploymentResource();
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
						// For each selected instance the link is set or removed, and the cache
						// changes in the same step so getHealthLinkOfServer matches what was
						// written.
						if (needHealthLinkOfServer(service, serverName)){
							if (healthLink != null){
								server.put(Instance.InstanceConstants.HEALTH_URL,healthLink);
								healthLinkOfServers.put(serverName, healthLink);
							}
							else {
								server.remove(Instance.InstanceConstants.HEALTH_URL);
								healthLinkOfServers.remove(serverName);
							}							
						}
					}
					
					List<Role> roles = deployment.getRoles();
					for (Role role : roles) {
						String roleName = role.getRoleId();
						String roleType = role.getRoleType();
						// The role with ID "master" never gets a health link. Selection goes by
						// role type, while the cache key is the role ID.
						if (!"master".equals(roleName)){
							if (needHealthLinkOfRole(service, roleType)){
								if (healthLink != null){
									role.put(Role.RoleConstants.HEALTH_URL,healthLink);
									healthLinkOfRoles.put(roleName, healthLink);
								} else {
									role.remove(Role.RoleConstants.HEALTH_URL);
									healthLinkOfRoles.remove(roleName);									
								}
							}
						} 
					}	
					
		        	// Reads service and operation again from the operation object. This local
		        	// service shadows the method parameter but holds the same value update passed
		        	// in.
		        	String service = (String)operation.get("service");
		        	String oper = (String)operation.get("operation");
					Deployment.DeploymentConstants attribute = getDeploymentAttribute(service);
					// Only services whose deployment_key maps to a constant get a flag. It is set
					// to true on connect and false on disconnect, and left untouched for other
					// operations.
					if (attribute!=null){
		                if ("disconnect".equals(oper)) {
		                	deployment.put(attribute,false);	                	
		                } else if ("connect".equals(oper)) {
		                	deployment.put(attribute,true);	                	
		                }
					}					
			        return deployment.getDeployment();
				}
			};
			
	       	deployment.updateDeploymentDoc(restClient,contentUpdater);
        } 
        catch(Exception e) {
        	logger.logp(Level.WARNING, CLASS_NAME, "updateDeploymentDoc", "CWZMO0913W", e);
        }
		
	}
	
    /**
     * Takes the deployment_key of the last scope entry for this service. Only "ITM_CONNECT" yields
     * an attribute. "OPM_CONNECT", any other key, no matching entry or an unloaded scope list all
     * give null, and the caller then writes no flag.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Deployment.DeploymentConstants getDeploymentAttribute(String service){
        if (sharedServices == null){
        	return null;
        }
        String key = null;
        for (int i = 0; i < sharedServices.size(); i++) {
            JSONObject sservice = (JSONObject)sharedServices.get(i);
            String serviceName = (String)sservice.get("service_name");
            if(service.equals(serviceName)) {
            	key = (String)sservice.get("deployment_key");		
            }
        }
        if ("ITM_CONNECT".equals(key)) {
        	return Deployment.DeploymentConstants.ITM_CONNECT;
        }
        else if ("OPM_CONNECT".equals(key)) {
        	return null;
        }
        return null;		
	}	
		
	
}
