package com.ibm.maestro.iaas.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.ResourceCustomizer;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.common.utils.JsonUtils;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Template;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.deployment.Volume;
import com.ibm.maestro.iaas.IaaS;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.PostProvisioner;
import com.ibm.maestro.iaas.Service;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.iaas.command.util.DeploymentIdResourceCustomizer;
import com.ibm.maestro.iaas.command.util.InstanceRecord;
import com.ibm.maestro.iaas.internal.GenericPostProvisioner;
import com.ibm.maestro.iaas.internal.PostProvisionerServiceImpl;
import com.ibm.maestro.iaas.sharedinfo.DeploymentInfo;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.RestClient;

/**
 * A StartInstances command
 */
public class StartInstances {
	private static final String NAME = "name";
    private static final String IMAGE_STORAGE = "storage";
    private static final String IMAGE_IPADDR = "ipaddr";
	private final static String CLASS_NAME = StartInstances.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.iaas.i18n.iaasmessages");

    /**
     * Deployment document wrapper; most methods refresh it from the server before reading it, and
     * the updaters below edit it in memory and hand it back through getDeployment.
     */
    private Deployment deployment;
	private Topology topology;
	/**
	 * Back end used to create and describe volumes, addresses and VMs, and to delete them during
	 * rollback.
	 */
	private IaaS iaas;
    /**
     * Base key/value set copied into each node's userData by createImageConfig; each copy then
     * gets its own SERVER_NAME and BOOTSTRAP_URL.
     */
    private Map<String,Object> defaultUserData;
    /**
     * Set by newDeployment; getDeploymentInfo reads cloud_group from it, so the cloud group stays
     * null if newDeployment never ran on this object.
     */
    private JSONObject metadata;
    /**
     * When false, isReadyToLaunch holds every node until all pending addresses and volumes are
     * gone; when true, each node waits only for its own.
     */
    private boolean launchWhenReady = false;
    /**
     * Millisecond mark taken at the end of createResources; resourcesAvailable measures elapsed
     * time from it for its timeout check.
     */
    private long startTime;
    /**
     * Launch configurations from the latest generateImages call; createStorage, createAddresses
     * and launchVMs all read it, so generateImages must run before createResources.
     */
    private List<Map<String,Object>> images;
    /**
     * Volumes still pending: filled by createStorage and shrunk by resourcesAvailable as each
     * reports AVAILABLE, so an empty list means none is outstanding.
     */
    private List<Volume> volumes;
    /**
     * Addresses still pending: filled by createAddresses and pruned by resourcesAvailable in the
     * same way as volumes; isReadyToLaunch checks node ids against it.
     */
    private List<IPAddress> addresses;
    /**
     * Services still being waited on; resourcesAvailable drops each one once it is AVAILABLE,
     * while serviceMap keeps all of them.
     */
    private List<Service> services;
    /**
     * Services provisioned or reloaded by this command, keyed by service-ref name;
     * unprovisionServices walks it for rollback and the topology/document update copies its parms.
     * A new service is added as soon as createService returns, before it is AVAILABLE.
     */
    Map<String,Service> serviceMap;

   /**
     * StartInstances Constructor
     * @param deployment - deployment document representation
     * @param topology - topology document representation
     * @param iaas  - the active IaaS instance
     * @param defaultUserData - default key/values injected on VM creation
     */
	public StartInstances(Deployment deployment, Topology topology, IaaS iaas, Map<String,Object> defaultUserData) {
		// Delegates with launchWhenReady false, so nodes launch only once every pending address
		// and volume is available.
		this(deployment, topology, iaas, defaultUserData, false);
    }

	/**
     * StartInstances Constructor
     * @param deployment - deployment document representation
     * @param topology - topology document representation
     * @param iaas  - the active IaaS instance
     * @param defaultUserData - default key/values injected on VM creation
     * @param launchWhenReady - only launch a node when all storage and addresses have been allocated
     */
	public StartInstances(Deployment deployment, Topology topology, IaaS iaas, Map<String,Object> defaultUserData, boolean launchWhenReady) {
        // Stores the references only; the image and resource lists stay null until generateImages
        // and createResources run.
        this.deployment = deployment;
		this.topology = topology;
		this.iaas = iaas;
		this.defaultUserData = defaultUserData;
		this.launchWhenReady = launchWhenReady;
    }

    /**
     * Create VM default userData
     */
    static public HashMap<String,Object> createDefaultUserData(
    	String launchedBy,
	String deploymentUrl,
	String agentToken,
	String adminPublicKey,
	String agentPrivateKey,
	String kernelServiceUrl,
	String storeHouseUrl,
	boolean trustEnabled) {
        // Builds the base userData shared by every node; createImageConfig copies it per node and
        // adds node-specific keys. USE_RSA_TOKEN is set to the string true in every case, and null
        // arguments are stored as null values.
        HashMap<String, Object> defaultUserData =
			new HashMap<String, Object>(4);
		defaultUserData.put("DEPLOYMENT_URL", deploymentUrl);
		defaultUserData.put("AGENT_TOKEN", agentToken);
		defaultUserData.put("PUBLIC_KEY", adminPublicKey);
		defaultUserData.put("LAUNCHED_BY", launchedBy);
		defaultUserData.put("KERNELSERVICE_URL", kernelServiceUrl);
		defaultUserData.put("SIGNER_PRIVATE_KEY", agentPrivateKey);
		defaultUserData.put("USE_RSA_TOKEN", "true");

        // Trace output is written only when FINEST is enabled and trustEnabled is set; the agent
        // token and signing key are masked with asterisks, and their lines are skipped when those
        // values are null.
        if (logger.isLoggable(Level.FINEST) && trustEnabled) {         
            if (agentToken != null)
            	logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "AGENT_TOKEN= ****");
            logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "DEPLOYMENT_URL= "+defaultUserData.get("DEPLOYMENT_URL"));  
            logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "PUBLIC_KEY= "+defaultUserData.get("PUBLIC_KEY")); 
            if (agentPrivateKey != null)
				logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "SIGNER_PRIVATE_KEY= ****");
            logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "LAUNCHED_BY= "+defaultUserData.get("LAUNCHED_BY"));  
            logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "KERNELSERVICE_URL= "+defaultUserData.get("KERNELSERVICE_URL"));  
            logger.logp(Level.FINEST, CLASS_NAME, "createDefaultUserData", "USE_RSA_TOKEN= "+defaultUserData.get("USE_RSA_TOKEN"));
        }
        
        return defaultUserData;
    }

    /**
     * Initializes the deployment document for a new deployment.
     * @param  restClient - configured rest client
     * @param  deploymentResourceURI - Deployment resource URI
     * @param  iaasConfig - iaas configuration template to apply
     * @param userId - creator of the deployment
     * @param metadata - deployment metadata
     */
    public void newDeployment(
    				    		final RestClient restClient, 
						final URI deploymentResourceURI, 
						final IaaSConfig iaasConfig, 
						String userId,
						JSONObject metadata) throws HttpException, IaaSException {
        // Kept for later getDeploymentInfo calls, which take the cloud group from it.
        this.metadata = metadata;

		// Validation failures inside update are parked here because update can throw only
		// HttpException; they are rethrown once updateDeploymentDoc returns.
		final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();
	
		/** Updater to initialize the new deployment document */
	    ContentUpdater contentUpdater = new ContentUpdater() {
		  static final long serialVersionUID = -6243475233199815848L;
	
		  @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	      public JSONArtifact update(JSONArtifact entity) throws HttpException {
				// Reloads the latest document before editing, so these changes are applied on top
				// of the server's current copy.
				deployment.refresh(restClient);
	
		        if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "newDeployment", 
									"Initializing states for new deployment (actual = LAUNCHING) for deployment: " + deploymentResourceURI);
		        }
				// Desired RUNNING is what isDesiredRunning checks in the later updaters; once it
				// changes, createAddresses, createStorage, the service update and configureNode
				// stop with an error.
				deployment.setDesiredState(Deployment.State.RUNNING);
				deployment.setActualState(Deployment.State.LAUNCHING);

	   		    // Set a few other optional values in the deployment
		     	deployment.put(Deployment.DeploymentConstants.ROLES, new JSONObject());
				// Starts with an empty roles object and an empty instance array; instance entries
				// are added later by createAddresses, createStorage and configureNode.
				deployment.setInstances(new JSONArray());
		     	
	     	// Only metadata keys that are present are copied; null metadata leaves the app fields
	     	// unset.
	     	if (metadata != null) {
					if (metadata.get("app_id") != null) {
			     		deployment.put(Deployment.DeploymentConstants.APP_ID, metadata.get("app_id")); 
					}
	
					if (metadata.get("app_type") != null) {
			     		deployment.put(Deployment.DeploymentConstants.APP_TYPE, metadata.get("app_type")); 
					}
					
					if (metadata.get("app_name") != null) {
			     		deployment.put(Deployment.DeploymentConstants.DEPLOYMENT_NAME, metadata.get("app_name")); 
					}
	
					// IP_GROUP is copied only together with an environment profile id, and is
					// written even when ip_group itself is null.
					if (metadata.get("environment_profile_id") != null) {		 	
			     		deployment.put(Deployment.DeploymentConstants.ENVIRONMENT_PROFILE_ID,
									 metadata.get("environment_profile_id"));
			     		deployment.put(Deployment.DeploymentConstants.IP_GROUP,
									 metadata.get("ip_group"));
					}
					
					if (metadata.get("ip_version") != null) {
			     		deployment.put(Deployment.DeploymentConstants.IP_TYPE,
									 metadata.get("ip_version"));
					}		
	     	}     
	    	 
       		deployment.put(Deployment.DeploymentConstants.CREATOR, userId);

			// Store the acceptable language for generating localized strings        
			GlobalContext gc = IaaSFactory.getGlobalContext();
			String acceptableLanguage = (String)gc.get("/request/http/headers/in/Accept-Language");
	        deployment.put(Deployment.DeploymentConstants.LOCALE, acceptableLanguage);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "newDeployment",
					"Adding acceptable language: " + acceptableLanguage + " to deployment doc.");
			}       	

		 	JSONObject services = new JSONObject();
		   	// This deployment URI is what getDeploymentInfo later parses for the d- deployment id,
		   	// and the services object holding it is what createAddresses passes as deploymentURL.
		   	services.put("deployment", deploymentResourceURI.toString());
		 	deployment.put(Deployment.DeploymentConstants.SERVICES, services);
		 	deployment.put(Deployment.DeploymentConstants.IAAS_CONFIG, iaasConfig.getIaaSConfig());
			// One timestamp serves as both the start time and the first last-update value.
			String date = DateUtils.formatIso8601Date(new Date());
		 	deployment.put(Deployment.DeploymentConstants.START_TIME, date);
		 	deployment.put(Deployment.DeploymentConstants.LAST_UPDATE, date);

		 	// Filled below with the id list of each fixed ipaddr-ref; createAddresses later
		 	// removes ids from these lists as it assigns them to nodes.
		 	JSONObject fixedIPs = new JSONObject();
		 	deployment.put(Deployment.DeploymentConstants.IPADDRS, fixedIPs);
	
		 	// Same pool structure for fixed volumes, consumed by createStorage.
		 	JSONObject fixedVolumes = new JSONObject();
		 	deployment.put(Deployment.DeploymentConstants.VOLUMES, fixedVolumes);

	        // Get the storage and address templates 
            Map<String,JSONObject> ipaddrTemplates = topology.getIPAddressTemplatesMap();
            Map<String,JSONObject> storageTemplates = topology.getStorageTemplatesMap();	
	        JSONObject templates = new JSONObject();
	        deployment.put(Deployment.DeploymentConstants.TEMPLATES, templates);
	        // Validates each VM template and records a Template entry for it; the first failure
	        // records an exception and returns null, so the remaining templates are not processed.
	        for(JSONObject vmTemplate : (List<JSONObject>) topology.getVMTemplates()) {
				String name = (String) vmTemplate.get(NAME);
			
				JSONObject imageTemplate = (JSONObject) vmTemplate.get("image");
				// A template with no image cannot be launched, so the whole deployment fails with
				// UNABLE_TO_FIND_IMAGE_EXC.
				if (imageTemplate == null) {
				    URI topoUri = topology.getURI();
		            logger.logp(Level.SEVERE, CLASS_NAME, "newDeployment", 
							 "UNABLE_TO_FIND_IMAGE", new Object[]{name, topoUri});
		            String message =  IaaSFactory.getMessageForRequestLocale("UNABLE_TO_FIND_IMAGE_EXC", name);
		            iaasException.set(
				    	new IaaSException(message, "UNABLE_TO_FIND_IMAGE_EXC",
									   "com.ibm.maestro.iaas.i18n.iaasmessages", name));
		            return null;
				}
		
				// Index 0 holds the minimum and index 1 the maximum instance count; a null result
				// is reported as INVALID_SCALING_PARAMTERS.
				long[] instances = topology.getInstances(vmTemplate);
				if (instances == null) {
					iaasException.set(
					    new IaaSException(IaaSFactory.getMessageForRequestLocale("INVALID_SCALING_PARAMTERS", name),
									   "INVALID_SCALING_PARAMTERS",
									   "com.ibm.maestro.iaas.i18n.iaasmessages", name));
					return null;
				}
		
				// CURRENT starts at 0 and is raised by configureNode each time a new instance
				// entry is recorded for this template.
				Template template  = new Template(name);
				template.put(Template.TemplateConstants.CURRENT, 0);
				template.put(Template.TemplateConstants.MIN, instances[0]);
				template.put(Template.TemplateConstants.MAX, instances[1]);
		
				JSONArray create = new JSONArray();
				template.put(Template.TemplateConstants.CREATE, create);
				// create minimum number of server names
		        for(int i = 1; i <= instances[0]; i++) {
					// For a template named web with minimum 2, this yields web.1 and web.2, each
					// then suffixed by getNodeName. generateImages builds one image per name in
					// the CREATE list, and configureNode removes each name once its VM is
					// recorded.
					String nodeName = name + '.' + i;
					
					// To ensure we get unique node names, we will append a unique seed to node names 
					nodeName = getNodeName(nodeName);

					create.add(nodeName);
                }

				// A missing persistent flag defaults to false.
				Boolean persistent = (Boolean)vmTemplate.get(Template.TemplateConstants.PERSISTENT.toString());
				if (persistent == null) {
					persistent = false;
				}
			
				template.put(Template.TemplateConstants.PERSISTENT, persistent);
				deployment.addTemplate(template);
		
				// Check to make sure we have enough IP addresses for all the instances
				List<JSONObject> vmIPAddrs = (List<JSONObject>) vmTemplate.get(IMAGE_IPADDR);
		        // The fixed address pool is checked against the template's maximum instance count
		        // rather than its minimum.
		        if (vmIPAddrs != null) {
					for(JSONObject ipaddr : vmIPAddrs) {
						String ipAddrRef = (String) ipaddr.get("ipaddr-ref");
						JSONObject ipAddrParms = ipaddrTemplates.get(ipAddrRef);
						// Only fixed addresses are counted; other types are requested from the
						// IaaS by createAddresses.
						if ("fixed".equals(ipAddrParms.get("type"))) {
							JSONArray ipIds = (JSONArray) fixedIPs.get(ipAddrRef);
		
		                    // The first template that uses a reference copies the template's ids
		                    // list into fixedIPs; later templates with the same reference reuse
		                    // that entry.
		                    if (ipIds == null) {
            					ipIds = (JSONArray) ipAddrParms.get("ids");
		                        if (ipIds == null) {
		                            if (logger.isLoggable(Level.FINE)) {
		                                logger.logp(Level.FINE, CLASS_NAME, "newDeployment",
															"Generating exception: Missing IP address IDs",
														new Object[]{ipaddr, vmTemplate, deployment.getDeploymentURI()});
		                            }									
						            iaasException.set(
						            new IaaSException(
									IaaSFactory.getMessageForRequestLocale("MISSING_ADDRESS_IDS", ipAddrRef),
									"MISSING_ADDRESS_IDS", "com.ibm.maestro.iaas.i18n.iaasmessages", ipAddrRef));
	    					        return null;
 		                        }
		                        fixedIPs.put(ipAddrRef, ipIds);
		                    }
		                    // The remaining count is stored on the topology's address template
		                    // object, so templates sharing one reference draw from a single total:
		                    // with 5 ids, a first template with maximum 3 leaves 2, and a second
		                    // with maximum 3 drops it to -1 and fails with NOT_ENOUGH_ADDRESS_IDS.
		                    AtomicLong count = (AtomicLong)ipAddrParms.get("count");
		                    if (count == null) {
		                        count = new AtomicLong(ipIds.size());
		                        ipAddrParms.put("count", count);
		                    }
		
		                    if (count.addAndGet(-instances[1]) < 0) {
		                        if (logger.isLoggable(Level.FINE)) {
		                            logger.logp(Level.FINE, CLASS_NAME, "newDeployment",
										"Generating exception: Not enough IP address IDs",
									new Object[]{ipaddr, vmTemplate, deployment.getDeploymentURI()});
		                        }									
					            iaasException.set(
					            new IaaSException(
								IaaSFactory.getMessageForRequestLocale("NOT_ENOUGH_ADDRESS_IDS", ipAddrRef),
								"NOT_ENOUGH_ADDRESS_IDS", "com.ibm.maestro.iaas.i18n.iaasmessages", ipAddrRef));
 					            return null;
                            }
						}
					}
				}
		
				// Check to see if we have enough fixed volumes
				List<JSONObject> vmStorage = (List<JSONObject>) vmTemplate.get(IMAGE_STORAGE);
		        // The same pool check is applied to fixed storage: the volume ids must cover the
		        // maximum instance count of every template that names the same storage-ref.
		        if (vmStorage != null) {
					for(JSONObject storage : vmStorage) {
						String storageRef = (String) storage.get("storage-ref");
						JSONObject storageParms = storageTemplates.get(storageRef);
						if ("fixed".equals(storageParms.get("type"))) {
							JSONArray volumeIds = (JSONArray) fixedVolumes.get(storageRef);
		
                            if (volumeIds == null) {
                                volumeIds = (JSONArray) storageParms.get("ids");

                                if (volumeIds == null) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.logp(Level.FINE, CLASS_NAME, "newDeployment",
														"Generating exception: Missing volumes",
														new Object[]{storage, vmTemplate, deployment.getDeploymentURI()});
                                    }									
						            iaasException.set(
						            new IaaSException(
									IaaSFactory.getMessageForRequestLocale("MISSING_VOLUME_IDS", storageRef),
									"MISSING_VOLUME_IDS", "com.ibm.maestro.iaas.i18n.iaasmessages", storageRef));
 				                    return null;
          	                    }
                                fixedVolumes.put(storageRef, volumeIds);
                            }
                            // As with addresses, the count lives on the storage template object
                            // and is shared by every template that names it; any value below zero
                            // ends validation with NOT_ENOUGH_VOLUME_IDS.
                            AtomicLong count = (AtomicLong)storageParms.get("count");
                            if (count == null) {
                                count = new AtomicLong(volumeIds.size());
                                storageParms.put("count", count);                               
                            }

                            if (count.addAndGet(-instances[1]) < 0) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.logp(Level.FINE, CLASS_NAME, "newDeployment",
											"Generating exception: Not enough volumes",
											new Object[]{storage, vmTemplate, deployment.getDeploymentURI()});
                                }									
					            iaasException.set(
					            new IaaSException(
								IaaSFactory.getMessageForRequestLocale("NOT_ENOUGH_VOLUME_IDS", storageRef),
								"NOT_ENOUGH_VOLUME_IDS", "com.ibm.maestro.iaas.i18n.iaasmessages", storageRef));
	    	                    return null;
                            }
						}
					}
				}
			}
	
	        // Returning the full document hands these edits to updateDeploymentDoc to be stored.
	        return deployment.getDeployment();
		}
	    };
	
		// The checks above run inside this call; any exception they recorded is thrown only after
		// it returns.
		deployment.updateDeploymentDoc(restClient, contentUpdater);

		IaaSException ie = iaasException.get();
		if (ie != null) {
			throw ie;
		}
	}

	/**
	 * Append a value to seed a node name to ensure node name uniqueness
	 */
	protected static synchronized String getNodeName(String nodeName) {
		// Synchronized, and sleeping 1 ms before reading the clock, so successive calls normally
		// see different millisecond values. The time is appended with no separator, so web.1 at
		// millisecond 12345 becomes web.112345.
		try {
			Thread.sleep(1);
			Date date = new Date();
			nodeName += new Long(date.getTime()).toString();
		} catch (InterruptedException e) {
			// An interrupt is reported to FFDC and turned into IllegalStateException, so the
			// caller gets no node name.
			FFDCFilter.processException(e, CLASS_NAME, "350", null, new Object[] { nodeName });
			throw new IllegalStateException(e);
		}
		return nodeName;
	}
	
	/**
	 * Create any resources needed to launch the instances.
	 */
	public void createResources(RestClient restClient) throws HttpException, IaaSException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "createResources",
                    "creating resources required for deployment: " + deployment.getDeploymentURI());                            	
        }

        // Reloads the document so provisionServices sees any PROVISIONED_SERVICES already
        // recorded.
        deployment.refresh(restClient);

        // Services come first, then volumes, then addresses; the volume and address steps size
        // their lists from images, which generateImages must already have set.
        services = provisionServices(restClient);
        volumes  = createStorage(restClient);
        addresses= createAddresses(restClient);
        // The timeout clock starts only after all three kinds have been requested, so the time
        // spent on those requests is not counted.
        startTime = System.currentTimeMillis();
	}

	/**
	 * Determine if all the resources for the instances are available
	 */
	public boolean resourcesAvailable(RestClient restClient) throws TimeoutException, HttpException, IaaSException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                    "checking if resources required are available for deployment: " + deployment.getDeploymentURI());                            	
        }

	    deployment.refresh(restClient);

	    // Check to see if the storage and addresses are available
	    try {
	        // Asks the IaaS to describe the pending addresses and volumes before their states are
	        // read below; empty lists skip the call.
	        if (addresses.size() > 0) {
	            iaas.describeAddresses(addresses);
	        }

	        if (volumes.size() > 0) {
	            iaas.describeVolumes(volumes);
	        }
	    } catch (IaaSException e) {
            IaaSException iaasEx = e;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
					"Generating exception: Caught IaaSException",
					new Object[]{deployment.getDeploymentURI(), iaasEx});
				}
			// A describe failure becomes an HTTP 500 with an empty message and the IaaSException
			// as its cause.
			throw new HttpException(500, "", iaasEx);
	    }
	    
	    // Available addresses leave the pending list through the iterator, so later polls check
	    // fewer; a deleted one fails the whole start with 400 ADDRESS_DELETED, and any other state
	    // stays pending.
	    for(Iterator<IPAddress> addrIter = addresses.iterator(); addrIter.hasNext();) {
	        IPAddress address = addrIter.next();
	        IPAddress.State state = address.getState();
	        if (state == IPAddress.State.AVAILABLE) {
	            addrIter.remove();
	        } else if (state == IPAddress.State.DELETED) {
	            logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "ADDRESS_DELETED",
	                        address.getIPAddressId());
	            throw new HttpException(400, 
	                                    IaaSFactory.getMessageForRequestLocale("ADDRESS_DELETED", 
	                                                                           address.getIPAddressId()));	        
	        }
	    }
	    
        // Same pruning for volumes, failing with VOLUME_DELETED when a volume has been deleted.
        for(Iterator<Volume> volIter = volumes.iterator(); volIter.hasNext();) {
            Volume volume = volIter.next();
            Volume.State state = volume.getState();
            if (state == Volume.State.AVAILABLE) {
                volIter.remove();
            } else if (state == Volume.State.DELETED) {
                logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "VOLUME_DELETED",
                        volume.getVolumeId());
                throw new HttpException(400, 
                                        IaaSFactory.getMessageForRequestLocale("VOLUME_DELETED",
                                                                               volume.getVolumeId()));            
            }
        }

        // Largest create timeout reported by any service still in CREATING; it is later combined
        // with the address and volume timeouts.
        long timeout = 0;
        for(Iterator<Service> serviceIterator = services.iterator(); serviceIterator.hasNext();) {
            Service service = serviceIterator.next();
            long serviceTimeout = 0;
            ServiceProvisioner.State state = service.getState();
            // Only services not yet AVAILABLE are queried; the provisioner's reply replaces the
            // stored state and parms, so the next poll queries with the latest description.
            if (state != ServiceProvisioner.State.AVAILABLE) {
                ServiceProvisioner serviceProvisioner = service.getServiceProvisioner();
                String serviceType = service.getType();

                try {
                    JSONObject serviceProvisionedParms = service.getParms();

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable", 
                                    "createService [{0}] from {1}", 
                                    new Object[] {serviceType, serviceProvisionedParms});
                    }

                    ServiceProvisioner.StateAndDescription serviceReturn = serviceProvisioner.
                        getServiceStateAndDescription(serviceType, serviceProvisionedParms, restClient);

                    state = serviceReturn.state;
                    service.setState(state);
                    service.setParms(serviceReturn.serviceDescription);
                    serviceTimeout = serviceReturn.createTimeout;
                } catch (Exception e) {
                    Exception provisionEx = e;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                                    "Generating exception: Caught exception while provisioning services",
                                    new Object[]{deployment.getDeploymentURI(), serviceType, provisionEx});
                    }
                    // Any failure while querying rolls back every service in serviceMap before
                    // reporting CREATE_SERVICE_EXC; errors during that rollback are only logged.
                    try {
                        unprovisionServices(restClient);
                    } catch (Exception e2) {
                    Exception ex = e2;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                                        "Caught exception while unprovisioning services: ", ex);
                        }
                    }
                    throw new HttpException(400, 
                                            IaaSFactory.getMessageForRequestLocale("CREATE_SERVICE_EXC", serviceType),
                                            provisionEx);
                }
            }

            
            // CREATING keeps the service pending and adds its timeout; AVAILABLE removes it from
            // the pending list; DELETED rolls back all services and fails with SERVICE_DELETED.
            // Any other state leaves the service pending without adding a timeout.
            switch(state) {
            case CREATING:
                timeout = Math.max(timeout, serviceTimeout);
                break;
            case AVAILABLE:
                serviceIterator.remove();
                break;
            case DELETED:                
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                                "Generating exception: Service is deleted: type {0} refName {1} deployment {2}", 
                                new Object [] {service.getType(), service.getRefName(), deployment.getDeploymentURI()});
                }
                try {
                    unprovisionServices(restClient);
                } catch (Exception e) {
                    Exception ex = e;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                                    "Caught exception while unprovisioning services: ", ex);
                    }
                }
                throw new HttpException(400,
                                        IaaSFactory.getMessageForRequestLocale("SERVICE_DELETED", service.getType(), service.getRefName()));                            	                
            }
        }

        // Runs on every poll, even while services are still pending, so the topology parms and the
        // document carry the descriptions gathered above.
        updateServicesInTopologyAndDeploymentDocuments(restClient);
        
        // All three pending lists empty means every resource is ready and launchVMs may go ahead.
        if (addresses.isEmpty() && volumes.isEmpty() && services.isEmpty()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
                            "all resources required are available for deployment: " + deployment.getDeploymentURI());                            	
            }
            return true;
        }

        // If we have at least one to wait for, then include a timeout if it is defined
        IaaSConfig.ProviderConfig providerConfig = deployment.getIaaSConfig().getProviderConfig();            
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "resourcesAvailable",
						"DBGXX got provider cofnig from deployment " +
							providerConfig.getProviderConfig());                            	
        }

        // Each kind that is still pending raises the timeout to its provider-configured create
        // timeout; the Long values are unboxed, so they must be present in the provider config.
        if (addresses.size() > 0) {
            timeout = Math.max(timeout,
							   (Long) providerConfig.get(
			 					 IaaSConfig.ProviderConfig.ProviderConfigConstants.ADDRESS_CREATE_TIMEOUT));
	    	logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "WAITING_FOR_ADDRESS", addresses);
		}

		if (volumes.size() > 0) {
		    timeout = Math.max(timeout,
		                       (Long) providerConfig.get(
					   				IaaSConfig.ProviderConfig.ProviderConfigConstants.VOLUME_CREATE_TIMEOUT));
	    	logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "WAITING_FOR_VOLUMES", volumes);
	    }

	    // The timeout is in milliseconds from startTime. With address 300000, volume 600000 and a
	    // service at 120000, the limit is 600000, so a poll 650000 ms after createResources throws
	    // TimeoutException. If nothing pending supplied a value, the limit stays 0 and such a poll
	    // times out.
	    if (System.currentTimeMillis() - startTime  >= timeout) {
	    	logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "TIMEOUT_RESOURCE_DEPLOYMENT",
						deployment.getDeploymentURI());
	    	throw new TimeoutException(
				IaaSFactory.getMessageForRequestLocale("TIMEOUT_RESOURCE_DEPLOYMENT",
				deployment.getDeploymentURI()));
	    }
	    
	    logger.logp(Level.INFO, CLASS_NAME, "resourcesAvailable", "ALL_RESOURCES_NOT_AVAILABLE", deployment.getDeploymentURI());
	    
	    // False tells the caller to poll again; the pruned lists carry the progress into the next
	    // call.
	    return false;
	}

    /**
     * Callback applied to each role or dependency whose parms name a service-ref;
     * processTopologyServiceRefs drives it over the topology.
     */
    abstract class ServiceRefParmProcessor {

        /**
         * Receives the owning role or depends entry, its parms object and the service-ref name; an
         * implementation may replace the parms stored on roleDepend.
         */
        abstract void process(JSONObject roleDepend, JSONObject parms, String serviceRefName) throws HttpException;
    }
    
    /**
     * Visits each VM template's roles and, for each role, the role itself followed by each entry
     * of its depends array; templates without roles and roles without depends are skipped.
     */
    void processTopologyServiceRefs(Topology topology, ServiceRefParmProcessor serviceRefParmProcessor) throws HttpException {

        JSONArray vmTemplates = topology.getVMTemplates();
        for(JSONObject vmTemplate : (List<JSONObject>) vmTemplates) {
            JSONArray roles = (JSONArray) vmTemplate.get("roles");
            if (roles == null) {
                continue;
            }
            for (JSONObject role : (List<JSONObject>) roles) {
                processServiceRef(role, serviceRefParmProcessor);
                JSONArray depends = (JSONArray) role.get("depends");
                if (depends == null) {
                    continue;
                }
                for (JSONObject depend : (List<JSONObject>) depends) {
                    processServiceRef(depend, serviceRefParmProcessor);
                }
            }
        }
    }

    /**
     * Calls the processor only when the entry has a parms object holding a service-ref string; all
     * other entries are ignored.
     */
    private void processServiceRef(JSONObject roleDepend, ServiceRefParmProcessor serviceRefParmProcessor) throws HttpException {
        JSONObject parms = (JSONObject) roleDepend.get("parms");
        if (parms != null) {
            String serviceRefName = (String) parms.get("service-ref");
            if (serviceRefName != null) {
                serviceRefParmProcessor.process(roleDepend, parms, serviceRefName);
                return;
            }
        }
    }

    /**
     * Update any services in the topology document and push their values to the deployment doc
     * 
     * This method essentially does a deep copy of the service templates parms to ensure independent
     * service references in the topology - each may have their own parms, yet share the service.
     * @param restClient
     * @throws HttpException
     * @throws IaaSException
     */
    private void updateServicesInTopologyAndDeploymentDocuments(final RestClient restClient) throws HttpException, IaaSException {
        // There is nothing to merge when no services exist, and returning here also skips the
        // document write.
        if (serviceMap.isEmpty()) {
            return;
        }
        // Rewrites each referencing parms object as a fresh deep copy overlaid with the service's
        // current parms, so two references to one service keep separate objects. For parms
        // {service-ref: db, size: 1} and service parms {host: h}, the result is {service-ref: db,
        // size: 1, host: h}.
        processTopologyServiceRefs(topology, new ServiceRefParmProcessor() {

            @Override
            void process(JSONObject roleDepend, JSONObject parms,
                    String serviceRefName) throws HttpException {
                // A ref name with no provisioned service fails the poll with 400.
                Service service = serviceMap.get(serviceRefName);
                if (service == null) {
                    logger.logp(Level.WARNING, CLASS_NAME, "updateServiceRefParms",
                                "service-ref {0} not found", serviceRefName);
                    throw new HttpException(400,
                                            String.format("service-ref %s not found", serviceRefName));
                }

                JSONObject newParms = (JSONObject)JsonUtils.deepCopyJsonType(parms);
                JSONObject serviceParms = service.getParms();
                newParms.putAll(serviceParms);
                // Put back after putAll, because a service-ref key inside the service parms would
                // otherwise replace the reference name.
                newParms.put("service-ref", serviceRefName);
                roleDepend.put("parms", newParms);
            }
        });

        final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();

        ContentUpdater contentUpdater = new ContentUpdater() {
            static final long serialVersionUID = -3646643194058170681L;

            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                deployment.refresh(restClient);

                // A deployment that is no longer desired RUNNING is not updated; the recorded
                // exception surfaces after the update returns.
                if(!deployment.isDesiredRunning()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "updateServicesInTopologyAndDeploymentDocuments", 
                                "Generating exception: Deployment is no longer running: ", deployment.getDeploymentURI());
                    }
                    iaasException.set(new IaaSException(IaaSFactory.getMessageForRequestLocale("DEPLOYMENT_NOT_RUNNING_EXC"),
                            "DEPLOYMENT_NOT_RUNNING", "com.ibm.maestro.iaas.i18n.iaasmessages", null));
                    return null; 
                }

                // Writes every service in serviceMap into the document, not just the pending ones.
                Service.putServices(serviceMap.values(), deployment.getDeployment());
                return deployment.getDeployment();
            }
        };

        // An HttpException from the document update rolls back all services before it is rethrown.
        try {
            deployment.updateDeploymentDoc(restClient, contentUpdater);
            IaaSException ie = iaasException.get();
            if (ie != null) {
                throw ie;
            }
        } catch (HttpException e) {
            HttpException httpEx = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "updateServicesInTopologyAndDeploymentDocuments", 
                        "Start failed: Error {0} updating {1}", new Object[] {httpEx.getStatusCode(), deployment.getDeploymentURI()});
            try {
                unprovisionServices(restClient);
            } catch (Exception e2) {
                Exception ex = e2;
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "updateServicesInTopologyAndDeploymentDocuments",
                                "Caught exception while unprovisioning services: ", ex);
                }
            }
            throw httpEx;
        }
    }

    /**
     * Generate node launch parameters (storage and IP address) - and thus apply templates 
     * @return list of images templates for each node to create.
     */
    public List<Map<String,Object>> generateImages(RestClient restClient) throws HttpException {

        Map<String,JSONObject> ipaddrTemplates = topology.getIPAddressTemplatesMap();
        Map<String,JSONObject> storageTemplates = topology.getStorageTemplatesMap();

        // Now lets look for more work to do
        deployment.refresh(restClient);
        JSONArray vmTemplates = topology.getVMTemplates();

        List<Map<String,Object>> images = new ArrayList<Map<String,Object>>();
        // Produces one image for each node name still listed in a template's CREATE array; entries
        // with no CREATE list add nothing.
        for(JSONObject vmTemplate : (List<JSONObject>) vmTemplates) {
        	
            String templateName = (String) vmTemplate.get(NAME);
            // Create our next batch of servers
            Template template = deployment.getTemplate(templateName);
            JSONArray create = (JSONArray) template.get(Template.TemplateConstants.CREATE);
            
            if (create != null) {
            	
                // The image is checked again here; a template without one fails generateImages
                // with 400.
                JSONObject imageTemplate = (JSONObject) vmTemplate.get("image");
                if (imageTemplate == null) {
                    URI topoURI = topology.getURI();
                    logger.logp(Level.SEVERE, CLASS_NAME, "generateImages",
							"UNABLE_TO_FIND_IMAGE",
                            new Object[]{templateName, topoURI});
                    throw new HttpException(400, 
                                            IaaSFactory.getMessageForRequestLocale("UNABLE_TO_FIND_IMAGE_EXC", 
                                                                                   templateName));         
                }

                // Address and storage configs are rebuilt for each node, so each image gets its
                // own outer config objects; createAddresses and createStorage later write ipaddrId
                // and storageId into them per node.
                for(Object obj : create) {
                    String server = (String) obj;
                    JSONArray ipaddrConfigs = createIPAddressConfig(topology, vmTemplate, ipaddrTemplates);
                    JSONArray storageConfigs = createStorageConfig(topology, vmTemplate, storageTemplates);
                    // Locale recorded by newDeployment from the request's Accept-Language header.
                    String locale = (String)deployment.get(Deployment.DeploymentConstants.LOCALE);
                    Map<String, Object> imageConfig = createImageConfig(
                            server, templateName,imageTemplate, storageConfigs, ipaddrConfigs, defaultUserData, locale);
                    images.add(imageConfig);
                }
            }           
        }
        
        // Replaces the images used by createResources, isReadyToLaunch and launchVMs.
        this.images = images;

        return images;
    }

	//TODO: keep this here or store in template
    private JSONArray createIPAddressConfig(Topology topology, JSONObject vmTemplate, 
                                            Map<String, JSONObject> ipAddrTemplates) throws HttpException {

        // Returns null when the VM template has no ipaddr list, which leaves the image without an
        // ipaddr key. Each entry pairs the reference name, the VM's own entry and the resolved
        // address template.
        List<JSONObject> vmIPAddr = (List<JSONObject>) vmTemplate.get("ipaddr");
        JSONArray ipAddrConfigs = null;
        if (vmIPAddr != null) {
            ipAddrConfigs = new JSONArray();
            for(JSONObject ipaddr : vmIPAddr) {
                String ipAddrRef = (String) ipaddr.get("ipaddr-ref");

                // A missing ipaddr-ref, or one with no template, fails the whole generateImages
                // call with 400.
                JSONObject ipAddrInfo = (ipAddrRef != null) ? ipAddrTemplates.get(ipAddrRef): null;
                if (ipAddrInfo == null) {
                    logger.logp(Level.SEVERE, CLASS_NAME, "createIPAddressConfig",
                            "UNABLE_TO_FIND_IP_ADDRESS_TEMPLATE",
                            new Object[]{ipAddrRef, topology.getURI()});
                    throw new HttpException(400, 
                    			IaaSFactory.getMessageForRequestLocale("UNABLE_TO_FIND_ADDRESS_TEMPLATE_EXC",
                                        						   ipAddrRef));
                }
                
                JSONObject ipaddrConfig = new JSONObject();
                ipAddrConfigs.add(ipaddrConfig);
                ipaddrConfig.put("ipaddr-ref", ipAddrRef);
                ipaddrConfig.put(IMAGE_IPADDR, ipaddr);
                ipaddrConfig.put("ipaddrTemplate", ipAddrInfo);                
             }     
        }
        return ipAddrConfigs;
    }

	//TODO: keep this here or store in template 
    private JSONArray createStorageConfig(Topology topology, JSONObject vmTemplate, 
                                          Map<String, JSONObject> storageTemplates) throws HttpException {

        // Same shape as the address config, with one more rule: each storage entry needs a
        // mount-point, which createStorage later copies onto the volume.
        List<JSONObject> vmStorage = (List<JSONObject>) vmTemplate.get("storage");
        JSONArray storageConfigs = null;
        if (vmStorage != null) {
            storageConfigs = new JSONArray();
 
            for(JSONObject storage : vmStorage) {
                String storageRef = (String) storage.get("storage-ref");
                JSONObject storageInfo = (storageRef != null) ? storageTemplates.get(storageRef) : null;
                if (storageInfo == null) {
                    logger.logp(Level.SEVERE, CLASS_NAME, "createStorageConfig",
                            "UNABLE_TO_FIND_STORAGE_TEMPLATE",
                            new Object[] {storageRef, topology.getURI()});
                    throw new HttpException(400,
                            				IaaSFactory.getMessageForRequestLocale("UNABLE_TO_FIND_STORAGE_TEMPLATE_EXC", 
                                                                                    storageRef));
                }
                String mountPoint = (String)storage.get("mount-point");                
                if (mountPoint == null) {
                    logger.logp(Level.SEVERE, CLASS_NAME, "createStorageConfig", "INVALID_MOUNT_POINT",
                                new Object[] {storageRef, topology.getURI()});
                    throw new HttpException(400,
                                            IaaSFactory.getMessageForRequestLocale("MISSING_MOUNT_POINT", storageRef));
                }
                JSONObject storageConfig = new JSONObject();
                storageConfigs.add(storageConfig);
                storageConfig.put("storage-ref", storageRef);
                storageConfig.put(IMAGE_STORAGE, storage);
                storageConfig.put("storageTemplate", storageInfo);                    
            }
        }     
        return storageConfigs;
    }
    
    private Map<String,Object> createImageConfig(String nodeName, String templateName, JSONObject image, JSONArray storageConfigs, 
                                                 JSONArray ipaddrConfigs, Map<String,Object> defaultUserData,
												 String locale) {
        // Starts from a shallow copy of the image template, so its keys become top-level launch
        // parameters; userData is a fresh map per node, so per-node keys never reach
        // defaultUserData.
        Map<String,Object> imageConfig = new HashMap<String, Object>(image);
        Map<String,Object> userData = new HashMap<String, Object>(defaultUserData);
        imageConfig.put("userData", userData);
        imageConfig.put(NAME, nodeName);
        imageConfig.put("templateName", templateName);
        imageConfig.put(Deployment.DeploymentConstants.LOCALE.toString(), locale);
        userData.put("SERVER_NAME", nodeName);
        // With activators a and b, BOOTSTRAP_URL becomes a,b, including the trailing comma; no
        // activators gives an empty string.
        userData.put("BOOTSTRAP_URL",getBootstrapUrl(image));
        
        // The storage and ipaddr keys are set only when configs exist, and they replace any
        // same-named keys copied from the image template.
        if (storageConfigs != null) {
            imageConfig.put(IMAGE_STORAGE, storageConfigs);
        }
        
        if (ipaddrConfigs != null) {
            imageConfig.put(IMAGE_IPADDR, ipaddrConfigs);
        }

        return imageConfig;
    }

    /**
     * Joins the image's activators into a comma-terminated string, appending each element through
     * its string form.
     */
    private String getBootstrapUrl(JSONObject image) {
    	JSONArray activators = (JSONArray) image.get("activators");
		StringBuilder bootstrapUrl = new StringBuilder();
		if (activators != null) {
			for(int i = 0; i < activators.size(); i++)
					bootstrapUrl.append(activators.get(i)).append(',');
		}
		return bootstrapUrl.toString();
	}

    /**
     * Assigns or creates the addresses for each image and records them on the matching instance
     * entries in one document update. Returns the addresses assigned or created here, plus those
     * reused from existing instance entries; this becomes the pending list for resourcesAvailable.
     */
    private List<IPAddress> createAddresses(RestClient restClient) throws HttpException, IaaSException {
        final ArrayList<IPAddress> addresses = new ArrayList<IPAddress>(images.size());
        // Collects the address configs created in this call. destroyAddress rolls these back if
        // the update fails.
        final AtomicReference<List<JSONObject>> finalIpAddrs = new AtomicReference<List<JSONObject>>(new ArrayList<JSONObject>());

		final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();

        ContentUpdater contentUpdater = new ContentUpdater() {
            static final long serialVersionUID = -4541475994475899845L;

            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                deployment.refresh(restClient);

                for(Map<String,Object> image: images) {
                    String nodeName = (String)image.get(NAME);
                    List<JSONObject> ipaddrs = (List<JSONObject>) image.get(IMAGE_IPADDR);
                    // Images without address configs need nothing, and the desired-state check
                    // runs only for images that do.
                    if (ipaddrs == null) {
                        continue;
                    }
                    // Stops when the deployment is no longer desired RUNNING; addresses created
                    // earlier in this loop are then deleted by destroyAddress after the update.
                    if (!deployment.isDesiredRunning()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "createAddresses", 
										"Generating exception: Deployment is no longer running: ", deployment.getDeploymentURI());
						}
					    String message = IaaSFactory.getMessageForRequestLocale("DEPLOYMENT_NOT_RUNNING_EXC");

					    iaasException.set(new IaaSException(message,
							"DEPLOYMENT_NOT_RUNNING_EXC", "com.ibm.maestro.iaas.i18n.iaasmessages", null));
	
						return null;
					}
                    JSONObject fixedIps = (JSONObject) deployment.get(Deployment.DeploymentConstants.IPADDRS);                    
                    // The instance entry is created here if it is absent, so addresses can be
                    // attached before the VM exists; configureNode later merges the launched node
                    // into this entry.
                    Instance instance = deployment.getInstance(nodeName);
                    if (instance == null) {
                        instance = new Instance();
                        instance.put(Instance.InstanceConstants.ID, nodeName);
                        deployment.addInstance(instance);
                    }
                    List<IPAddress> ipAddresses = instance.getIPAddresses();
                    // An instance with no addresses gets new ones; one that already has addresses
                    // reuses them by position.
                    if (ipAddresses.size() == 0) {
                        for(JSONObject ipaddr : ipaddrs) {
                            String ipaddrRef = (String)ipaddr.get("ipaddr-ref");
                            String addrId = (String)ipaddr.get("ipaddrId");
                            IPAddress addr = new IPAddress();
                            if (addrId == null) {
                                JSONObject ipaddrTemplate = (JSONObject) ipaddr.get("ipaddrTemplate");
                                // Fixed addresses are taken from the front of the pool stored in
                                // the document, so each node consumes one id and the saved
                                // document shows the ids that remain; newDeployment's count check
                                // sized that pool.
                                if ("fixed".equals(ipaddrTemplate.get("type"))) {
                                    JSONArray ids = (JSONArray)fixedIps.get(ipaddrRef);
                                    addrId = (String)ids.remove(0);
                                    addr.put(IPAddress.IPAddressConstants.REF, ipaddrRef);
                                    addr.setIPAddressId(addrId);
                                } else {
                                    // Non-fixed addresses are requested from the IaaS using the
                                    // VM's entry overlaid by the address template, so template
                                    // values win on shared keys, plus the deployment's services
                                    // object. Each one created is recorded for rollback.
                                    JSONObject ipaddrConfig = (JSONObject) ipaddr.get(IMAGE_IPADDR);
                                    HashMap<String,Object> ipaddrInfo = new HashMap<String,Object>(ipaddrConfig);
                                    ipaddrInfo.putAll(ipaddrTemplate);
                                    ipaddrInfo.put("deploymentURL", deployment.get(Deployment.DeploymentConstants.SERVICES));
                                    try {
                                        addr = iaas.createAddress(ipaddrInfo, deployment);
                                        addrId = addr.getIPAddressId();
                                        finalIpAddrs.get().add(ipaddr);
                                    } catch (IaaSException e) {
                                        IaaSException iaasEx = e;
                                        logger.logp(Level.SEVERE, CLASS_NAME, "createAddresses", "FAILED_TO_CREATE_ADDRESS", deployment.getDeploymentURI());
										iaasException.set(iaasEx);
										return null; 
                                    }
                                }
                                // Writing the id onto the image config lets isReadyToLaunch match
                                // this node against the pending address list.
                                ipaddr.put("ipaddrId", addrId);
                                addresses.add(addr);
                            }
                            instance.addIPAddress(addr);
                        }
                    } else {
                        // Reuse path: the i-th config is paired with the i-th stored address, so
                        // both lists must be in the same order, with at least as many stored
                        // addresses as configs.
                        for (int i = 0; i < ipaddrs.size(); i++) {
                            JSONObject ipaddr = ipaddrs.get(i);
                            IPAddress ipAddress = ipAddresses.get(i);
                            ipaddr.put("ipaddrId", ipAddress.getIPAddressId());
                            addresses.add(ipAddress);
                        }
                    }                        
                }
                return deployment.getDeployment();
            }
        };
        
        try {
            // If the updater stopped with an IaaSException, addresses created in this call are
            // deleted before it is rethrown; an HttpException from the update gets the same
            // cleanup.
            deployment.updateDeploymentDoc(restClient, contentUpdater);
			IaaSException ie = iaasException.get();
			if (ie != null) {
				destroyAddress(finalIpAddrs.get());
				throw ie;
			}
        } catch(HttpException e) {
            HttpException httpEx = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "createAddresses", "ERROR_UPDATING",
                        new Object[]{httpEx.getStatusCode(), deployment.getDeploymentURI()});
            destroyAddress(finalIpAddrs.get());
            throw httpEx;
		}
    
        return addresses;
    }

    /**
     * Deletes only addresses whose template type is auto and that have an id; each failure is
     * logged and the remaining entries are still processed, while fixed pool addresses are left
     * alone.
     */
    private void destroyAddress(List<JSONObject> ipaddrs) {
        for(JSONObject ipaddr : ipaddrs) {
            JSONObject ipaddrTemplate = (JSONObject) ipaddr.get("ipaddrTemplate");
            if ("auto".equals(ipaddrTemplate.get("type"))) {
                String addrId = (String)ipaddr.get("ipaddrId");
                if (addrId != null) {
                    try {
                        iaas.deleteAddress(addrId, deployment);
                    } catch(IaaSException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "destroyAddress", "FAILED_TO_DESTROY_IP_ADDRESS",
                                    new Object[] { addrId, deployment.getDeploymentURI() });
                    }
                }
            }
        }        
    }
    
    /**
     * Counterpart of createAddresses for volumes: fixed volumes take the next id from the
     * document's pool, other types are created through the IaaS, and each volume is attached to
     * the node's instance entry with its mount point. The returned list becomes the pending volume
     * list for resourcesAvailable.
     */
    private List<Volume> createStorage(RestClient restClient) throws HttpException, IaaSException {
        final ArrayList<Volume> volumes = new ArrayList<Volume>(images.size());
        // Collects the volumes created in this call. destroyStorage rolls these back if the
        // update fails.
        final AtomicReference<List<JSONObject>> finalStorages = new AtomicReference<List<JSONObject>>(new ArrayList<JSONObject>());

		final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();

        ContentUpdater contentUpdater = new ContentUpdater() {
            static final long serialVersionUID = 6385481726536570688L;

            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                deployment.refresh(restClient);

                for(Map<String,Object> image: images) {
                    String nodeName = (String)image.get(NAME);
                    List<JSONObject> storages = (List<JSONObject>) image.get(IMAGE_STORAGE);
                    if (storages == null) {
                        continue;
                    }
                	// As in createAddresses, a deployment that is no longer desired RUNNING ends
                	// the update with DEPLOYMENT_NOT_RUNNING_EXC.
                	if (!deployment.isDesiredRunning()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "createStorage", 
										"Generating exception: Deployment is no longer running: ", deployment.getDeploymentURI());
						}
						String message = IaaSFactory.getMessageForRequestLocale("DEPLOYMENT_NOT_RUNNING_EXC");
	
						iaasException.set(new IaaSException(message,
							"DEPLOYMENT_NOT_RUNNING_EXC","com.ibm.maestro.iaas.i18n.iaasmessages", null));
	
						return null;
					}
                    JSONObject fixedVolumes = (JSONObject) deployment.get(Deployment.DeploymentConstants.VOLUMES);                    
                    Instance instance = deployment.getInstance(nodeName);
                    if (instance == null) {
                        instance = new Instance();
                        instance.put(Instance.InstanceConstants.ID, nodeName);
                        deployment.addInstance(instance);
                    }
                    // Volumes are created only for an instance that has none yet; otherwise the
                    // stored volumes are reused by position.
                    if (instance.getVolumes().size() == 0) {
						instance.setVolumes(new ArrayList<Volume>(0));
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "createStorage", "processing storage create request for: " + storages);
						}
						
                        for(JSONObject storage : storages) {
                            String storageRef = (String)storage.get("storage-ref");
                            String storageId = (String)storage.get("storageId");
                            Volume volume = null;
                            // A storageId already on the config skips creation; the id then only
                            // feeds the returned list.
                            if (storageId == null) {
                                JSONObject storageConfig = (JSONObject) storage.get(IMAGE_STORAGE);
                                JSONObject storageTemplate = (JSONObject) storage.get("storageTemplate");
                                // Fixed volumes consume the first id in the pool kept in the
                                // document, so each node takes a distinct id.
                                if ("fixed".equals(storageTemplate.get("type"))) {
                                	volume = new Volume();
                                    JSONArray ids = (JSONArray)fixedVolumes.get(storageRef);
                                    storageId = (String)ids.remove(0);
                                    volume.put(Volume.VolumeConstants.REF, storageRef);
                                } else {
                                    try {
                                        // The VM's storage entry is overlaid by the storage
                                        // template, so template values win on shared keys.
                                        HashMap<String,Object> storageInfo =
											new HashMap<String,Object>(storageConfig);
                                        storageInfo.putAll(storageTemplate);
                                        volume = iaas.createVolume(storageInfo);
                                        storageId = volume.getVolumeId();
                                        // Rollback record for destroyStorage, holding only the
                                        // template and the new volume id.
                                        JSONObject created = new JSONObject();
                                        created.put("storageTemplate", storageTemplate);
                                        created.put("storageId", storageId);
                                        finalStorages.get().add(created);
                                    } catch (IaaSException e) {
                                        IaaSException iaasEx = e;
                                        logger.logp(Level.SEVERE, CLASS_NAME, "createStorage", "FAILED_TO_CREATE_STORAGE",
                                                deployment.getDeploymentURI());
										iaasException.set(iaasEx);
										return null;
                                    }
                                }
                                volume.setVolumeId(storageId);
                                // The mount point comes from the VM's storage entry, which
                                // createStorageConfig required to be present.
                                volume.put(Volume.VolumeConstants.MOUNT_POINT, storageConfig.get("mount-point"));
                                instance.addVolume(volume);
                            }
                            
                            // With a preexisting storageId no Volume was built, so a placeholder
                            // holding only that id goes into the returned list.
                            if (volume == null) {
                            	volume = new Volume();
                            	volume.setVolumeId(storageId);
                            }
                            
                            if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, "createStorage", 
										"adding new volume to list of volumes: " + volume);
                            }
                            volumes.add(volume);
                        }
                	} else {
						List<Volume> volumeDefs = instance.getVolumes();
						
						// Pairs the i-th storage config with the i-th stored volume and copies its
						// id back onto the config for isReadyToLaunch.
						for (int i = 0; i < storages.size(); i++) {
							JSONObject storage = storages.get(i);
						    Volume volume = volumeDefs.get(i);
							String id = volume.getVolumeId();
                            storage.put("storageId", id);
                            if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, "createStorage", 
										"adding existing volume to list of volumes: " + volume);
                            }
							volumes.add(volume);
						}
					}
                }
                return deployment.getDeployment();
            }
        };
        
        try {
            // An HttpException from the update deletes the volumes created in this call before it
            // is rethrown.
            deployment.updateDeploymentDoc(restClient, contentUpdater);
			IaaSException ie = iaasException.get();
			if (ie != null) {
				throw ie;
			}
        } catch(HttpException e) {
            HttpException httpEx = e;
			destroyStorage(finalStorages.get());
            throw httpEx;
		}

        return volumes;
    }
    
    /**
     * Deletes only auto volumes that have an id, building a Volume that holds just that id; each
     * failure is logged and the loop continues.
     */
    private void destroyStorage(List<JSONObject> storages) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "destroyStorage", "processing storage destroy request for: " + storages);
		}

        for (JSONObject storage : storages) {
            JSONObject storageTemplate = (JSONObject) storage.get("storageTemplate");
            if ("auto".equals(storageTemplate.get("type"))) {
                String volumeId = (String)storage.get("storageId");
                if (volumeId != null) {
                    try {
                    	Volume v = new Volume();
                    	v.setVolumeId(volumeId);
                        iaas.deleteVolume(v);
                    } catch (IaaSException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "destroyStorage", "FAILED_TO_DESTROY_VOLUME",
                                    new Object[]{ volumeId, deployment.getDeploymentURI()});
                    }
                }
            }
        }        
    }

    /**
     * Provision anything that is not already provisioned and document
     * properly in the deployment and topology.
     * @param restClient
     * @return List of services provisioned during this command.
     * @throws HttpException
     */
    private List<Service> provisionServices(RestClient restClient) throws HttpException {
        
        // A document that already lists provisioned services is reused: each Service is rebuilt
        // from the document and set to CREATING, so resourcesAvailable queries its real state
        // again instead of provisioning it anew.
        JSONArray provisionedServices = (JSONArray)deployment.get(Deployment.DeploymentConstants.PROVISIONED_SERVICES);
        if (provisionedServices != null) {
            List<Service> services = Service.getServices(deployment.getDeployment());
            serviceMap = new HashMap<String,Service>(services.size());
            for (Service service: services) {
                service.setState(ServiceProvisioner.State.CREATING);
                serviceMap.put(service.getRefName(), service);
            }
            return services;
        }
        
        // Fresh run: each service template in the topology is provisioned once by name, whether or
        // not any role refers to it.
        serviceMap = new HashMap<String,Service>();
        Map<String,JSONObject> serviceTemplates = topology.getServiceTemplatesMap();
        ServiceRefs serviceRefs = new ServiceRefs(restClient, serviceTemplates);
        if (serviceTemplates != null) {
            for (String name : serviceTemplates.keySet()) {
                // Null role and parms, because only the name matters to ServiceRefs.process.
                serviceRefs.process(null, null, name);
            }
        }

        return serviceRefs.getServices();
    }

    /**
     * Processor that provisions each named service the first time it is seen and collects the
     * results; names already in serviceMap are skipped.
     */
    class ServiceRefs extends ServiceRefParmProcessor {
        RestClient restClient;
        Map<String,JSONObject> serviceTemplates;
        final List<Service> services = new ArrayList<Service>();

        public ServiceRefs(RestClient restClient,
                Map<String, JSONObject> serviceTemplates) {
            this.restClient = restClient;
            this.serviceTemplates = serviceTemplates;
        }

        public List<Service> getServices() {
            return services;
        }

        @Override
        void process(JSONObject roleDepend, JSONObject parms,
                String serviceRefName) throws HttpException {

            // Deep copy, so provisionService can add cloud_group and deployment_id to the parms
            // without altering the topology's template. A name with no template rolls back
            // everything provisioned so far and fails with 400 MISSING_SERVICE_TEMPLATE; rollback
            // errors are discarded.
            JSONObject serviceInfo = (JSONObject)JsonUtils.deepCopyJsonType(serviceTemplates.get(serviceRefName));
            if (serviceInfo == null) {
                try {
                    unprovisionServices(restClient);
                } catch (Throwable e) {
                }
                throw new HttpException(400, IaaSFactory.getMessageForRequestLocale("MISSING_SERVICE_TEMPLATE", serviceRefName));            
            }
            if (!serviceMap.containsKey(serviceRefName)) {
                Service service = provisionService(serviceRefName, serviceInfo, restClient);
                services.add(service);

                // note: service is not complete at this stage! So add it so we can unprovision if things fail later
                serviceMap.put(serviceRefName, service);
            }
        }
    }
    
    /**
     * Provision a single service.
     * 
     * @param serviceRefName
     * @param serviceInfo
     * @param restClient
     * @throws HttpException
     */
    private Service provisionService(String serviceRefName, JSONObject serviceInfo, RestClient restClient) throws HttpException {
        String serviceType = (String)serviceInfo.get("type");
        JSONObject serviceInputParms = (JSONObject)serviceInfo.get("parms");

        Service service = new Service(serviceRefName, serviceType, serviceInputParms);            
        ServiceProvisioner serviceProvisioner = service.getServiceProvisioner();
        // A type with no provisioner rolls back all services and fails with 500
        // CANNOT_FIND_SERVICE_PROVISIONER.
        if (serviceProvisioner == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
                            "Generating exception: ServiceProvisioner is null",
                            new Object[]{deployment.getDeploymentURI(), serviceRefName, serviceInfo});
            }

            try {
                unprovisionServices(restClient);
            } catch (Exception e) {
                Exception ex = e;
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
                                "Caught exception while unprovisioning services: ", ex);
                }
            }
            throw new HttpException(500, 
                                    IaaSFactory.getMessageForRequestLocale("CANNOT_FIND_SERVICE_PROVISIONER", serviceType));                        
        }

        ServiceProvisioner.StateAndDescription createReturn = null;

        // The deployment id and cloud group are added to the input parms and also stashed in a
        // thread-local for the duration of createService; the finally block clears it.
        JSONObject deploymentInfo = getDeploymentInfo(this.deployment);
    	// A template without parms gets a new object here, which createService receives; the
    	// Service built above keeps the template's null.
    	if (serviceInputParms == null) {
    		serviceInputParms = new JSONObject();
    	}
        String cloudGroup = (String) deploymentInfo.get("cloud_group");
        serviceInputParms.put("cloud_group", cloudGroup);
        String depId = (String)deploymentInfo.get("deployment_id");
        serviceInputParms.put("deployment_id", depId);
        DeploymentInfo.tlDeploy.set(deploymentInfo);                
        if (logger.isLoggable(Level.FINE))
        	logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
        	            "stashing deploymentInfo {0}",
        				deploymentInfo);
        // The resource customizer can be set only on a RestClientx; any other client is reported
        // to FFDC and used without it.
        boolean isRestClientx = true;
        RestClientx restClient2 = null;
        try {
        	restClient2 = (RestClientx) restClient;
        } catch (ClassCastException e) {
        	FFDCFilter.processException(e, CLASS_NAME, "1166", this, new Object[] { serviceRefName, serviceInfo, restClient });    
            isRestClientx = false;
        }
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
                            "createService [{0}] from {1}", 
                            new Object[] {serviceType, serviceInputParms});
            }
            if (isRestClientx) {
	        	ResourceCustomizer rc = new DeploymentIdResourceCustomizer(depId, cloudGroup);
				restClient2.setResourceCustomizer(rc);
            }
            // Any Throwable from this request rolls back all services in serviceMap, then fails
            // with 400 CREATE_SERVICE_EXC carrying the cause.
            createReturn = serviceProvisioner.createService(serviceType, serviceInputParms, restClient);
        } catch (Throwable e) {
            Throwable t = e;
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
                            "Generating exception: Caught exception while provisioning service",
                            new Object[]{deployment.getDeploymentURI(), serviceRefName, serviceInfo, t}); 
            }
            try {
                unprovisionServices(restClient);
            } catch (Exception e1) {
                Exception ex = e1;
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "provisionService", 
                                "Caught exception while unprovisioning services: ", ex);
                }
            }
            throw new HttpException(400, 
                                    IaaSFactory.getMessageForRequestLocale("CREATE_SERVICE_EXC", serviceType),
                                    t);
        } finally {
        	// Cleared on every path, so the shared client and the thread carry no deployment
        	// context into later calls.
        	if (isRestClientx) {
        		restClient2.setResourceCustomizer(null);
        	}
            DeploymentInfo.tlDeploy.remove();
        }
        
        // update the service with the provision information
        service.setState(createReturn.state);
        // The provisioner's reply sets the first state and replaces the parms with its service
        // description.
        service.setParms(createReturn.serviceDescription);
        return service;
    }
    

    /**
     * Get the deployment id from deployment uris
     */
    JSONObject getDeploymentInfo(Deployment deployment) {
    	
    	String deploymentId = null;
    	
    	// build the deployment id
    	JSONObject deployService = (JSONObject) deployment.getDeployment().get("services");
    
    	if (deployService != null) {
	    	String deploymentUri = (String) deployService.get("deployment");
	       	if (deploymentUri != null) {
		     	// For .../x/d-42/y the slash before d- is found and skipped, and d-42 is taken up
		     	// to the next slash, or to the end when none follows; without a d- segment the id
		     	// stays null.
		     	int deployStart = deploymentUri.indexOf("/d-");
		     	if (deployStart > -1) {
					deployStart++;
					int deployStop = deploymentUri.indexOf('/', deployStart);
					if (deployStop > -1) {
					  	deploymentId = deploymentUri.substring(deployStart, deployStop);
					} else {
			    		deploymentId = deploymentUri.substring(deployStart);
					}
		     	}
	       	}
    	}

    	// The cloud group stays null when metadata is unset, and both nulls are still written into
    	// the result.
    	String cloudGroup = null;
    	if (metadata != null) {
    	   	cloudGroup = (String) metadata.get("cloud_group");
    	}
    	
        JSONObject deploymentInfo = new JSONObject();
       	deploymentInfo.put("deployment_id", deploymentId);        
       	deploymentInfo.put("cloud_group", cloudGroup);
       	
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getDeploymentInfo", 
            		"Loaded JSON object with deploymentId: {0} and CloudGroup: {1}",
            		new Object[]{deploymentId, cloudGroup});
        }
       	
    	return deploymentInfo;		
    }

    /**
     * Unprovision any services in the deployment 
     * @param restClient
     */
    private void unprovisionServices(RestClient restClient) {
        
        // Deletes each service in serviceMap that is not already DELETING or DELETED; each failure
        // is logged as a warning and the loop continues.
        for(Service service : serviceMap.values()) {
            switch(service.getState()) {
            case DELETING:
            case DELETED:
                continue;
            }

            ServiceProvisioner serviceProvisioner = service.getServiceProvisioner();
            String serviceType = service.getType();
            JSONObject serviceParms = service.getParms();
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "unprovisionServices", 
                                "invoking deleteService [{0}] from {1}", 
                                new Object[] {serviceType, serviceParms});
                }
                serviceProvisioner.deleteService(serviceType, serviceParms, restClient);
            } catch (Exception e) {
                Exception deleteEx = e;
                logger.logp(Level.WARNING, CLASS_NAME, "unprovisionServices",
                            "deleteService [{0}] from {1} exception {2}",
                            new Object[] {serviceType, serviceParms, deleteEx});
            }
        }
    }
    
    /**
     * Launch the VMs when all resources have been created and are available
     */
    public boolean launchVMs(RestClient restClient) throws HttpException {

        deployment.refresh(restClient);

        // Batch mode: the IaaS creates all images in one call, but only when each image passes
        // isReadyToLaunch; otherwise nothing is launched and true is returned.
        if (iaas.useSingleCreate()) {
    		boolean isReadyToLaunch = true;
    		for (Map<String,Object> image: images) {
    			if (!isReadyToLaunch(image))
    				isReadyToLaunch = false;
    		}
    		if (isReadyToLaunch) {
                try {
                    launchVMs(restClient, images);
                } catch (IaaSException e) {
                    IaaSException iaasEx = e;

                    // A message key is recorded as a localizable error with its bundle and
                    // arguments; otherwise the plain message is stored. Returning false then
                    // reports the failure.
                    if (iaasEx.getMessageKey() != null && !iaasEx.getMessageKey().isEmpty()) {
                    	deployment.setDeploymentError(restClient, iaasEx.getMessageKey(), iaasEx.getResourceBundle(), iaasEx.getArgs());
                    }
                    else {
                    	deployment.setDeploymentError(restClient, iaasEx.getMessage());
                    }
                    
			        return false;
                }
    		}
    		else {
    			return true;
    		}

            return true;
        }

        // Per-node mode: each ready image is launched in turn, and the first failure records the
        // error and stops, leaving later images unlaunched. True covers both launched images and
        // those not yet ready.
        for (Map<String,Object> image: images) {
        	
        	// if this image is ready to launch launch it
        	if (isReadyToLaunch(image)) {
	        	try {
	        		launchVM(restClient, image);
	        	} catch (IaaSException e) {
	        		IaaSException iaasEx = e;
	        		
	        		if (iaasEx.getMessageKey() != null && !iaasEx.getMessageKey().isEmpty())
	        			deployment.setDeploymentError(restClient, iaasEx.getMessageKey(), 
														iaasEx.getResourceBundle(), 
														iaasEx.getArgs());
	        		else
	        			deployment.setDeploymentError(restClient, iaasEx.getMessage());			
				
	        		return false;
	        	}
        	}
        }
        
        return true;
    }

    /**
     * Without launchWhenReady, readiness is global: each image waits until the pending address and
     * volume lists are both empty. With it, an image waits only while one of its own ipaddrId or
     * storageId values is still pending, matched through contains on a probe object that holds
     * only that id.
     */
    private boolean isReadyToLaunch(Map<String, Object> image) {

        // unless nodes launch individually when ready, wait for all addresses and volumes
        if (!launchWhenReady) {
        	boolean isReady = addresses.isEmpty() && volumes.isEmpty();
        	if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "isReadyToLaunch", 
				            "image is ready to launch: " + isReady);
        	}
        	return isReady;
        }
    	
	    // check to see if any of the addresses this node needs are not yet ready
        List<JSONObject> ipaddrs = (List<JSONObject>) image.get(IMAGE_IPADDR);
        if (ipaddrs != null) {
            IPAddress address = new IPAddress();
            for (int i = 0; i < ipaddrs.size(); i++) {
                JSONObject ipaddrConfig = ipaddrs.get(i);
                address.setIPAddressId((String)ipaddrConfig.get("ipaddrId"));
                if (addresses.contains(address)) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "isReadyToLaunch", 
						            "image is not ready to launch because address not created yet: " + address);
	        		}
	        		return false;
                }
             }
        }

		// check to see if any of the volumes this node needs are not yet ready
        List<JSONObject> storages = (List<JSONObject>) image.get(IMAGE_STORAGE);
        if (storages != null) {
            Volume volume = new Volume();
            for (int i = 0; i < storages.size(); i++) {
                JSONObject storageConfig = storages.get(i);
                volume.setVolumeId((String)storageConfig.get("storageId"));
                if (volumes.contains(volume)) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "isReadyToLaunch", 
						            "image is not ready to launch because volume not created yet: " + volume);
                	}
            		return false;
                }
            }
       	}
        
        return true;
    }

    /**
     * Returns null when there are no images; otherwise each created instance is recorded through
     * configureNode, in the key order of the returned map. Create failures are logged and
     * rethrown.
     */
    private Collection<Instance> launchVMs(RestClient restClient, Collection<Map<String,Object>> imageConfigs) throws IaaSException{

    	if (imageConfigs == null || imageConfigs.isEmpty()) {
            logger.logp(Level.FINE, CLASS_NAME, "launchVMs", "No image configs; skipping launch.");
            return null;
        }

        Map<Instance, Map<String,Object>> nodes;
        try {
            nodes  = iaas.create(imageConfigs, deployment);
        } catch(IaaSException e) {
            IaaSException iaasEx = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "launchVMs", "FAILED_TO_CREATE_INSTANCE", deployment.getDeploymentURI());
            throw iaasEx;
        }
        Set<Instance> nodeKeys = nodes.keySet();
        for (Instance node : nodeKeys) {
            logger.logp(Level.INFO, CLASS_NAME, "launchVMs", "CREATED",
                        new Object[]{node.get(Instance.InstanceConstants.ID),
                                     node.get(Instance.InstanceConstants.ID),
                                     node.getState().toString()});

            Map<String,Object> imageConfig = nodes.get(node);
            configureNode(restClient, imageConfig, node);
        }
        
        return nodeKeys;
    }
    
    /**
     * Creates one VM from its image config and records it with configureNode; create failures are
     * logged and rethrown unchanged.
     */
    private Instance launchVM(RestClient restClient, final Map<String,Object> imageConfig) throws IaaSException{
        Instance node;
        try {
            node  = iaas.create(imageConfig);
        } catch(IaaSException e) {
            IaaSException iaasEx = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "launchVM", "FAILED_TO_CREATE_INSTANCE", deployment.getDeploymentURI());
            throw iaasEx;
        }

        logger.logp(Level.INFO, CLASS_NAME, "launchVM", "CREATED",
                    new Object[]{imageConfig.get(NAME),
                                 node.get(Instance.InstanceConstants.ID),
                                 node.getState().toString()});

        configureNode(restClient, imageConfig, node);
        
        return node;
    }
    
    
	/**
	 * Records a newly created node in the document: it attaches the node to its instance entry,
	 * raises the template count for a new entry, and removes the name from the CREATE list so
	 * generateImages no longer yields it. If the update fails or the deployment is no longer
	 * desired RUNNING, the node is destroyed and the error is rethrown, with an HttpException
	 * wrapped in IaaSException.
	 */
	private void configureNode(final RestClient restClient, final Map<String, Object> imageConfig, final Instance node) throws IaaSException {
		// LAUNCHING is set before the node is merged into the document, so the stored entry
		// carries that state.
		node.setState(Instance.State.LAUNCHING);
        boolean success = true;
        final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();
        try {
        	
            /** Updater function for updating the deployment document */
            ContentUpdater contentUpdater = new ContentUpdater() {
 	             static final long serialVersionUID = 4832253497890725404L;

                 @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
                 public JSONArtifact update(JSONArtifact entity) throws HttpException {
                     // Each run reloads the document and checks the desired state again before
                     // recording the node.
                     deployment.refresh(restClient);
                     String name = (String)imageConfig.get(NAME);
                	 
                     if (!deployment.isDesiredRunning()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "configureNode",
										"Generating exception: Deployment is no longer running: ",
										deployment.getDeploymentURI());
						}
						
						String message =
							IaaSFactory.getMessageForRequestLocale("DEPLOYMENT_IS_TERMINATED",
							deployment.getDeploymentURI());

						iaasException.set(new IaaSException(message,
							"DEPLOYMENT_IS_TERMINATED","com.ibm.maestro.iaas.i18n.iaasmessages", deployment.getDeploymentURI()));

                        return null;
                    }

		            // Template entry for this node's VM template, found from the node name.
		            String vmName = Topology.getVMTemplateName(name);
                    Template template = deployment.getTemplate(vmName);
                    Instance instance = null;
                    boolean exist = true;
                    // An existing entry, such as one created by createAddresses or createStorage,
                    // is kept, and CURRENT is raised only when a new entry is added.
                    instance = deployment.getInstance(name);
                    if (instance == null) {
                        instance = node;
                        deployment.addInstance(instance);
                        exist = false;
                    }
		     
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CLASS_NAME, "configureNode", "exist: " + exist + "; instance: " + instance);
		            }
                    
		     		if (!exist) {
		       	  		template.incrementCurrent();
					}
		    
		           	if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CLASS_NAME, "configureNode",
			   			"status: " + instance.getState());
		           	}
		     
		           	// Copies the node's fields over the stored entry: keys the node sets replace
		           	// the stored ones, and other keys, such as attached addresses and volumes,
		           	// stay unless the node also carries them.
		           	instance.getInstance().putAll(node.getInstance());
		     
		           	if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CLASS_NAME, "configureNode",
			   			"new instance: " + instance);
		           	}
		           	
		           	if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "configureNode", 
			   			InstanceRecord.getInstanceRecord(deployment.getDeployment(), topology.getTopology()).toString());
		           	}
		     		
		     		// Removing the name keeps a later generateImages from building another image
		     		// for this node.
		     		JSONArray create = (JSONArray) template.get(Template.TemplateConstants.CREATE);
		     		create.remove(name);
		     
		     		return deployment.getDeployment();
                }
            };
        
            deployment.updateDeploymentDoc(restClient, contentUpdater);

            IaaSException ie = iaasException.get();
            if (ie != null) {
                throw ie;
            }
        } catch(HttpException e) {
            HttpException httpEx = e;
			logger.logp(Level.SEVERE, CLASS_NAME, "configureNode", "ERROR_UPDATING",
						new Object[]{httpEx.getStatusCode(), deployment.getDeploymentURI()});
            success = false;
			throw new IaaSException(httpEx);
		} catch(IaaSException e) {
		    IaaSException iaasEx = e;
			logger.logp(Level.SEVERE, CLASS_NAME, "configureNode", "ERROR_UPDATING",
						new Object[]{iaasEx.getMessage(), deployment.getDeploymentURI()});
            success = false;
			throw iaasEx;
		} finally {
            // success turns false only in the two catch blocks, so the node is destroyed when the
            // update failed or was refused; a destroy failure is ignored so the original exception
            // still propagates.
            if (!success) {
                try {
                    ArrayList<Instance> nodes = new ArrayList<Instance>(1);
                    nodes.add(node);
                    iaas.destroy(nodes);
                } catch(IaaSException e) {}
            }
        }        
    }

	public Deployment getDeployment() {
		return deployment;
	}

	public Topology getTopology() {
		return topology;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	/**
	 * Reloads the document so the post-provisioners get the current copy.
	 */
	public void invokePostProvisioners(RestClient restClient) throws HttpException {
		deployment.refresh(restClient);
		invokePostProvisioners(restClient, getTopology().getTopology(), getDeployment().getDeployment());		
	}
	
	/**
	 * Runs the GenericPostProvisioner first when the topology has a service-registry section, then
	 * each post-provisioners entry in order, by its type; types without a registered provisioner
	 * are skipped.
	 */
	public static void invokePostProvisioners(RestClient restClient, JSONObject topoDoc, JSONObject deployDoc) {
        PostProvisioner provisioner = null;

        // Service registry config is handled by the GenericPostProvisioner
        JSONArray serviceRegistry = (JSONArray) topoDoc.get("service-registry");
        if (serviceRegistry != null) {
			logger.logp(Level.FINE, CLASS_NAME, "invokePostProvisioners", 
			   "Found service registry config. Executing GenericPostProvisioner");
			
			GenericPostProvisioner genPostProvisioner = GenericPostProvisioner.instance();
			genPostProvisioner.provisioned(topoDoc, deployDoc, restClient);        	
        }
        
        JSONArray postProvisioners = (JSONArray)topoDoc.get("post-provisioners");
        // there may be no post provisioners
        if (postProvisioners == null) {
            return;
        }

        for (JSONObject postProvisioner: (List<JSONObject>) postProvisioners) {
            String serviceType = (String)postProvisioner.get("type");
            provisioner = getPostProvisioner(serviceType);
            if (provisioner == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "invokePostProvisioners",
                    			"Cannot find PostProvisioner for serviceType {0}", serviceType);
				}

                continue;
            }

            provisioner.provisioned(topoDoc, deployDoc, restClient);
        }
    }
    
    /**
     * Returns null when the provisioner service instance is unavailable or has nothing registered
     * for the type.
     */
    private static PostProvisioner getPostProvisioner(String serviceType) {
		PostProvisionerServiceImpl postProvisionerServiceImpl = PostProvisionerServiceImpl.instance();
		
		PostProvisioner postProvisioner = null;
		if (postProvisionerServiceImpl != null) {
			postProvisioner = postProvisionerServiceImpl.getPostProvisioner(serviceType);
		}

		return postProvisioner;    	
    }
}
