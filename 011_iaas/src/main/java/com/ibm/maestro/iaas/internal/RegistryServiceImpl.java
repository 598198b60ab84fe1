package com.ibm.maestro.iaas.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.CommonUtils;
import com.ibm.maestro.common.utils.RegistryMap;
import com.ibm.maestro.common.utils.Version;
import com.ibm.maestro.common.utils.VersionRange;
import com.ibm.maestro.iaas.GenericRegistryProvider;
import com.ibm.maestro.iaas.PostProvisioner;
import com.ibm.maestro.iaas.PostProvisionerService;
import com.ibm.maestro.iaas.RegistryProvider;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.i18n.IaaSExMessages;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialExpiredException;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Provide registry service, via Storehouse API.
 * 
 */
public class RegistryServiceImpl implements RegistryService {

    /** Tracing object */
    private static final String CLASS_NAME = RegistryServiceImpl.class.getCanonicalName();
    
    /**
     * INFO and WARNING messages pass keys such as BOUND_REGISTRY_PROVIDER that are resolved from
     * this resource bundle. FINE messages are literal text.
     */
    private static final Logger logger = Logger.getLogger(
            CLASS_NAME, "com.ibm.maestro.iaas.i18n.iaasmessages");
       

    private static final String REGISTRY_PROVIDER = "RegistryProvider";
    private static final String REGISTRY_PROVIDER_NAME = "registry-provider";
    
    // These mirror keys in the shared service registry json file.
    private static final String DEPLOYMENT_ID = "deployment-id";
    private static final String SUPPORTED_CLIENT_VERSIONS = "supported-clients";
    private static final String COMPLETE = "complete";
    
    // These mirror keys in the registry reference json file
    private static final String SHARED_SERVICE_NAME = "sharedServiceName";
    private static final String SHARED_SERVICE_VERSION = "sharedServiceVersion";
    private static final String CLOUD_GROUP = "cloudGroup";
    
    private static final String POST_PROVISIONER_NAME = "post-provisioner";


    /** OSGi Declarative service references */
    private CommonService comSvc;
    private PostProvisionerService postProvisionerService;

    private ComponentContext context;
    
    /** singleton instance of the registry service impl */
    private static RegistryServiceImpl _instance;

    /** Storehouse URL */
    private URI storehouseUrl;

    /** Registry providers.  Tracked from OSGi services */
    private RegistryMap<String, ServiceReference> registryProviders = 
            new RegistryMap<String, ServiceReference>();
    static final long serialVersionUID = -2782306139580527840L;

    /**
     * Returns null until activate has run.
     */
    public static RegistryServiceImpl instance() {
        return _instance;
    }

    protected void activate(ComponentContext context)
            throws URISyntaxException
    {
        // _instance is published before the URL is parsed. A missing storehouse.url makes new URI
        // throw NullPointerException, and a malformed one throws URISyntaxException; either way
        // activation fails.
        _instance = this;
        this.context = context;
        this.storehouseUrl = new URI((String) context.getProperties().get(
                "storehouse.url"));
    }

    protected void setCommonService(CommonService svc) {
        this.comSvc = svc;
    }

    protected void unsetCommonService(CommonService svc) {
        // Clears the field only when the service being unbound is the one currently held. A late
        // unbind of an older service does not wipe a newer binding.
        if(this.comSvc == svc) {
            this.comSvc = null;
        }
    }
    
    protected void setPostProvisionerService(PostProvisionerService postProvisionerService) {
        this.postProvisionerService = postProvisionerService;
    }
    
    protected void unsetPostProvisionerService(PostProvisionerService postProvisionerService) {
        if(this.postProvisionerService == postProvisionerService) {
            this.postProvisionerService = null;
        }
    }

    public RegistryProvider getRegistryProvider(String serviceType) {
        ServiceReference ref = registryProviders.get(serviceType);
        RegistryProvider rc = null;
        if (ref != null) {
            // REGISTRY_PROVIDER must match the reference name declared for this component.
            // locateService resolves the reference name together with the tracked
            // ServiceReference.
            Object service = context.locateService(REGISTRY_PROVIDER, ref);
            rc = (RegistryProvider) service;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getRegistryProvider", "getRegistryProvider [{0}] found [{1}]", //$NON-NLS-1$
                    new Object[] { serviceType, rc});
        }
       
        return rc;
    }
    
    /**
     * Aggregate service name, associated with this service type.
     * 
     * @see com.ibm.maestro.iaas.RegistryService.getServiceName
     */
    public String getServiceName(String serviceType) {
        String serviceName = null;

        ServiceReference ref = registryProviders.get(serviceType);
        if (ref != null) {
            // Returns null both for an unknown service type and for a provider that does not
            // publish service.name.
            serviceName = (String)ref.getProperty("service.name");
        }

        return serviceName;
    }

    /**
     * Track all registry provider services.
     * 
     * OSGi Declarative Service bind method.  Associate this provider implementation with
     * its service type.
     * 
     * @param serviceRef Reference to newly bound RegistryProvider
     */
    protected void bindRegistryProvider(ServiceReference serviceRef) {
        String componentName = (String)serviceRef.getProperty("component.name"); //$NON-NLS-1$

        Object[] args = new Object[] {componentName, serviceRef.getBundle().getSymbolicName()};
        // INFO is logged for every bind, including replacements; only the FINE lines below tell
        // the two cases apart.
        logger.logp(Level.INFO, CLASS_NAME, "bindRegistryProvider", "BOUND_REGISTRY_PROVIDER", args);
        
        // Providers are keyed by their component.name, so the serviceType and provider names
        // passed to the lookups must equal that property. A second bind under the same name
        // replaces the first, so the last bind wins.
        ServiceReference previousRef = registryProviders.put(componentName, serviceRef);
        if (previousRef == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "bindRegistryProvider", "Bound RegistryProvider type [{0}] from {1}", args); //$NON-NLS-1$
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "bindRegistryProvider", //$NON-NLS-1$
                        "Replaced duplicate RegistryProvider type [{0}] from {1}", args); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stop tracking a registry provider.
     * 
     * OSGi Declarative Service unbind method.  Remove association between
     * registry provider service and its service type.
     * 
     * @param serviceRef Reference to bound RegistryProvider 
     */
    protected void unbindRegistryProvider(ServiceReference serviceRef) {
        String type = (String) serviceRef.getProperty("component.name"); //$NON-NLS-1$

        Object [] args = new Object[] {type, serviceRef.getBundle().getSymbolicName()};
        logger.logp(Level.INFO, CLASS_NAME, "unbindRegistryProvider", "UNBOUND_REGISTRY_PROVIDER", args);
        
        // This removes the entry only if the map still holds this exact reference. A late unbind
        // of a provider that was already replaced therefore does not drop its replacement.
        boolean isUnregistered = registryProviders.removeIfMatch(type, serviceRef);
        if (isUnregistered) {
            if (logger.isLoggable(Level.FINE)) {
                // We contained this reference as the current one and it has been removed.
                logger.logp(Level.FINE, CLASS_NAME, "unbindRegistryProvider", "Unbound RegistryProvider type [{0}] from {1}", args); //$NON-NLS-1$
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                // Much stranger.  Its not bound anymore
                logger.logp(Level.FINE, CLASS_NAME, "unbindRegistryProvider", //$NON-NLS-1$
                        "Ignored outdated unbind for RegistryProvider type [{0}] from {1}", args); //$NON-NLS-1$
            }
        }
    }

    /**
     * Storehouse URL
     */
    private URI getStorehouseUrl() {
        return storehouseUrl;
    }

    /**
     *  Get the json doc describing registry.  Each of the three aggregate properties:
     *  <br>sharedServiceName
     *  <br>cloudGroup
     *  <br>sharedServiceVersion
     * 
     * is optional and only delivered if not null.
     * 
     * @param restClient Storehouse rest client
     * @param clientDeploymentId Calling deployment's id.  If set, used for lookup of
     *     registry reference doc 
     * @param clientCloudGroup Name of cloud associated with deployment. 
     * @param clientVersion Version of client. Checked against the supported client versions of the registry.
     * 
     * @return contents of the registry, if found, otherwise null
     */
    @Override
    public JSONArtifact getRegistry(RestClient restClient, String sharedServiceName, String clientCloudGroup,
            String clientVersion, String clientDeploymentId) throws HttpException {
        final String METHOD = "getRegistry";
        
                        
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, 
                    "Enter w/serviceName: {0}/clientCloudGroup: {1}/clientVersion: {2}/clientDepID: {3}", 
                    new Object[]{sharedServiceName, clientCloudGroup, clientVersion, clientDeploymentId});
        }
        
        // The keys used here ("registry.json", "deployment.json", "topology.json",
        // "appmodel.json") are the names the registry provider receives its inputs under.
        Map<String, JSONObject> deploymentInfo = new HashMap<String, JSONObject>();
        JSONArtifact result = null;
        
        // check for registry
        try {
            JSONObject registryDoc = getRegistryDoc(restClient, clientCloudGroup, sharedServiceName, 
                    clientDeploymentId, clientVersion);
            // A null document means no registry was found or it was just deleted, and the caller
            // gets null rather than an error.
            if (registryDoc == null) {
                return null;
            }
            
            // verify supported version
            
            String supportedClientVersions = (String)registryDoc.get(SUPPORTED_CLIENT_VERSIONS);
            
            // let's assume that the value has been deleted so the client can support only version 1.0
            if (supportedClientVersions==null||supportedClientVersions.trim().isEmpty()) {
                // A missing or blank supported-clients value is replaced by this range, so older
                // registries written without the key still accept clients up to 1.0.
                supportedClientVersions = "[0.0, 1.0]";
            }
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "supported clients " + supportedClientVersions);
            
            VersionRange verRange = VersionRange.parse(supportedClientVersions);
            // A client version outside the supported range gets null, the same result as a
            // registry that does not exist, rather than an error status.
            if (verRange.inRange(new Version(clientVersion)) == false) {
                logger.logp(Level.INFO, CLASS_NAME, METHOD, "UNSUPPORTED_CLIENT_VERSION", 
                        new Object[]{sharedServiceName, supportedClientVersions});
                
                // The service does not respond with an error code for an unsupported client version.
                return null;
            }
            
            // interested parties: the provider info needed to deliver the registry
            deploymentInfo.put("registry.json", registryDoc);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Put registry {0} into deploymentInfo", registryDoc); //$NON-NLS-1$
            }
            
            // add deploymentMetadata as well if it exists
            String deploymentId = (String) registryDoc.get(DEPLOYMENT_ID);
            // The deployment id comes from the registry document, so these three documents belong
            // to the deployment that provides the service, not to the calling client. Each one is
            // optional and is left out of deploymentInfo when the store returns 404.
            JSONObject deploymentDoc = getElevatedDeploymentDoc(restClient, deploymentId, "deployment.json");
            if (deploymentDoc != null) {
                deploymentInfo.put("deployment.json", deploymentDoc);
            }
            
            JSONObject topologyDoc = getElevatedDeploymentDoc(restClient, deploymentId, "topology.json");
            if (topologyDoc != null) {
                deploymentInfo.put("topology.json", topologyDoc);
            }
          
            JSONObject appModelDoc = getElevatedDeploymentDoc(restClient, deploymentId, "appmodel.json");
            if (appModelDoc != null) {
                deploymentInfo.put("appmodel.json", appModelDoc);
            }
            
            // okay, we are good wcrt to supported version
            
            // let's first check if the deployment is not complete, so we can call PostProvisioner service
            if (registryDoc.containsKey(COMPLETE)) {
                // Reached only when the complete key is present. A registry document without that
                // key skips post-provisioning and is used as it stands.
                boolean complete = ((Boolean) registryDoc.get(COMPLETE)).booleanValue();
                 logger.logp(Level.FINE, CLASS_NAME, METHOD, "complete " + complete); //$NON-NLS-1$
                
                if (complete == false) {
                    String postProvisionerName = (String) registryDoc.get(POST_PROVISIONER_NAME);
                    // If the registry names no post-provisioner, attemptCompleteRegistry does
                    // nothing. The re-read below then still shows complete false, and the call
                    // ends with 503.
                    attemptCompleteRegistry(restClient, sharedServiceName, deploymentId, postProvisionerName, topologyDoc, deploymentDoc);
                    // just in case we got it right. let's retrieve the complete document
                    registryDoc = getRegistryDoc(restClient, clientCloudGroup, sharedServiceName, clientDeploymentId, clientVersion);
                    // The re-read document replaces the earlier one so the provider sees the
                    // completed registry.
                    deploymentInfo.put("registry.json", registryDoc);
                    // now check to see if the plugin was properly set!
                    complete = registryDoc != null && Boolean.TRUE.equals(registryDoc.get(COMPLETE));
                    // The registry is still incomplete after post-provisioning, so the call fails
                    // with 503 instead of returning partial data.
                    if (complete == false) {
                        throw new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                IaaSExMessages.bind("PLUGIN_NOT_COMPLETE_POSTPROVISIONER", sharedServiceName, postProvisionerName));
                    }
                }
            }
            
            String registryProviderName = (String)registryDoc.get(REGISTRY_PROVIDER_NAME);
            
            RegistryProvider registryProvider = null;
            // A missing provider name, or the GenericRegistryProvider class name, selects the
            // generic singleton. Any other name is looked up among the bound providers by
            // component name.
            if (registryProviderName == null ||
                    GenericRegistryProvider.class.getName().equals(registryProviderName)) {
                registryProvider = GenericRegistryProvider.instance();
            } else {
                if (registryProviderName != null) {
                    registryProvider = getRegistryProvider(registryProviderName);
                }
            }
            
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "Found RegistryProvider " +
                    registryProvider + " for " + registryProviderName);
            // An unknown provider name leaves the provider null. The method then returns null
            // instead of failing.
            if (registryProvider != null) {
                result = registryProvider.getRegistry(clientVersion, deploymentInfo);
            }
            
        } catch (IOException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "266", this, new Object[] { restClient, sharedServiceName,
                 clientCloudGroup, clientVersion, clientDeploymentId});
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    IaaSExMessages.bind("REGISTRY_FAILED_GET", sharedServiceName), e);
        }
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "getRegistry result " + result);
        
        return result;
    }
    
    private void attemptCompleteRegistry(RestClient restClient, String serviceName,
            String deploymentId, String postProvisionerName, JSONObject topologyDoc, JSONObject deploymentDoc) throws HttpException {
        final String METHOD = "attemptCompleteRegistry";
        
        // retrieve PostProvisioner
        // if it cannot be found do throw corresponding exception
        if (postProvisionerName != null) {
            PostProvisioner postProvisioner = 
                    postProvisionerService.getPostProvisioner(postProvisionerName);

            // An incomplete registry whose named post-provisioner is not registered fails with 503
            // before anything is attempted.
            if (postProvisioner == null) {
                throw new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        IaaSExMessages.bind("REGISTRY_GET_FAILED_NOT_COMPLETE_POSTPROVISIONER_NOT_FOUND",
                                serviceName, postProvisionerName));
            } else {
                logger.logp(Level.INFO, CLASS_NAME, METHOD,
                        "getRegistry for {0} not complete.  Attempting to re-provision.",
                        serviceName);
                
                try {
                    if (topologyDoc == null) {
                        //--- topology not found.
                        logger.logp(Level.INFO, CLASS_NAME, METHOD, IaaSExMessages.bind("REGISTRY_GET_FAILED_NOT_COMPLETE_TOPOLOGY_NOT_FOUND",
                                    serviceName, deploymentId));
                        // TRY TO GO ON AND DELIVER DEPLOYMENT INFO> topology is optional
                    }

                    if (deploymentDoc == null) {
                        //--- deployment document not found.
                        logger.logp(Level.INFO, CLASS_NAME, METHOD,
                                IaaSExMessages.bind(
                                        "REGISTRY_GET_FAILED_NOT_COMPLETE_DEPLOYMENTDOC_NOT_FOUND",
                                        serviceName, deploymentId));
                        // TRY TO GO ON AND DELIVER TOPOLOGY INFO> deployment Doc is optional
                    }

                    if (logger.isLoggable(Level.FINER)) {
                        logger.logp(Level.FINER, CLASS_NAME, METHOD, "Calling postProvisioner.provisioned w/topology: {0} and deployment: {1}", 
                                new Object[]{topologyDoc, deploymentDoc});
                    }
                    // Topology and deployment documents may each be null here; the
                    // post-provisioner receives them as they are.
                    postProvisioner.provisioned(topologyDoc, deploymentDoc, restClient);

                } catch (Throwable th) {
                    FFDCFilter.processException(th, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "300", this, new Object[] { restClient, serviceName,
                            deploymentId, postProvisionerName, topologyDoc, deploymentDoc});
                    throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            IaaSExMessages.bind("PLUGIN_NOT_COMPLETE_POSTPROVISIONER", serviceName, postProvisionerName));
                }
            }
        }
        
    }
    
    
    /**
     * Get elevated access to a deployment document. The document is read with the system role.
     * 
     * @param restClient Storehouse rest client
     * @param deploymentId Id of the deployment owning the document
     * @param docName - name of document to retrieve
     * @returns deployment document or null if document not found
     */
    private JSONObject getElevatedDeploymentDoc(RestClient restClient, String deploymentId, final String docName) throws HttpException {
        final String METHOD = "getElevatedDeploymentDoc";

        logger.logp(Level.FINE, CLASS_NAME, METHOD, "docName " + docName);
        
        // Now that we have a deployment id, we also want to read the original deployment document
        // to get access to additional information: PROJECT, VALIDATIONTIME, etc.
        final JSONArray roles = new JSONArray();
        roles.add(Integer.valueOf(4));

        JSONObject doc = null;
        if (deploymentId == null) {
            return null;
        }
        final String docUri = getDeploymentBuilder().segment(deploymentId, docName).build().toString();

        final Resource resource = restClient.resource(docUri).accept(MediaType.APPLICATION_JSON);
        
        ClientResponse response = null;
        try {
            // The read runs inside runAs with the role list above instead of the caller's own
            // identity. The cast sits inside the try, so a client that is not a RestClientx also
            // ends up as 503.
            response = ((RestClientx)restClient).runAs(null, roles, resource, new PrivilegedExceptionAction<ClientResponse>() {
                static final long serialVersionUID = -3382989963532660003L;
                @Override
                public ClientResponse run() {
                    return resource.get();
                }
            }); 
        } catch (Throwable th) {
            FFDCFilter.processException(th, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "325", this, new Object[] { restClient, deploymentId,
                    docName });
            throw new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, IaaSExMessages.bind("FAILED_GET_SH_DOC", docUri));
        }

        int returnCode = response.getStatusCode();
        // A 404 returns null, so a missing document is allowed. Any other non-200 status is
        // reported as 503.
        if (returnCode == HttpServletResponse.SC_OK) {
            doc = response.getEntity(JSONObject.class);
        } else if (returnCode != HttpServletResponse.SC_NOT_FOUND) {
            throw new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, IaaSExMessages.bind(
                    "FAILED_GET_SH_DOC", docUri));
        }

        logger.logp(Level.FINE, CLASS_NAME, METHOD, "doc " + doc);
        return doc;
    }
    
    /**
     * Get info from registry doc describing registry. Each of the three aggregate properties:
     * <br>sharedServiceName
     * <br>cloudGroup
     * <br>sharedServiceVersion
     * 
     * is optional and only delivered if not null.
     * 
     * @param restClient Storehouse REST client
     * @param cloudGroup May be null. Only needed for 3.1.0.0 and up registry.json files.
     * @param sharedServiceName Required
     * @param clientDepId Calling deployment's id.  If set, used for lookup of the registry reference doc
     * @param clientVersion client version.
     * @returns registry doc
     */
    private JSONObject getRegistryDoc(RestClient restClient, String cloudGroup, String sharedServiceName, 
            String clientDepId, String clientVersion) throws HttpException {
        
        final String METHOD = "getRegistryDoc";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, 
                    "Enter w/serviceName: {0}/cloudGroup: {1}/clientVersion: {2}/clientDepID: {3}", 
                    new Object[]{sharedServiceName, cloudGroup, clientVersion, clientDepId});
        }
        
        JSONObject registryDoc = null;
        
        // used only if we find elements in the old registry or not in the specified cloud group
        String sharedServiceVersion = null;
        boolean updateRegistryRefDoc = false;
        ClientResponse response = null;
        
        // if there's a referenceDoc this is the place where the search begins
        JSONObject registryRef = findRegistryRef(restClient, sharedServiceName, clientDepId);
        registryDoc = getRegistryBasedOnReferenceData(restClient, sharedServiceName, registryRef);
        if (registryDoc != null) {
            // take the location of the document from the same reference entry
            sharedServiceVersion = (String) registryRef.get(SHARED_SERVICE_VERSION);
            String refCloudGroup = (String) registryRef.get(CLOUD_GROUP);
            cloudGroup = (refCloudGroup == null || refCloudGroup.trim().isEmpty()) ? null : refCloudGroup;
        }
        
        // Only a client reporting exactly "0.0" gets this early old-style lookup. Any other
        // version reaches the old-style file only after the cloud-group search below has failed.
        if (registryDoc == null &&  clientVersion != null && clientVersion.equals("0.0")) {
            // for back compatibility, we will try to load the old 3.0.0.2-3 format without a cloud group
            // we might have deployments that started during that version of the runtime
            
            // at this point we did not find registry document in the cloud group
            // the no cloud group form is acceptable only when this was created with sharedserviceVersion = 1.0
            
            // really was to get around the lack of support for storehouse service versioning in 3.0.0.2 and 3.0.0.3
            registryDoc = findNoCloudGroupRegistry(restClient, sharedServiceName);
            if (registryDoc == null) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "0.0. client. Cannot find old style registry");
                return null;
            }
            
            // sharedServiceVersion is still null here. Passing a null cloud group makes the
            // deletion check use the old-style "<name>.json" URI.
            boolean deleted = deleteRegistryIfDeplTerminated(restClient, null, sharedServiceName, sharedServiceVersion, registryDoc);
            if (deleted) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "0.0 client. Deleted old style registry");
                return null;
            } else {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "0.0 client. Found old style registry.");
                // by default, set the shared svc version to 1.0 - the client did not understand the version concept
                // and by definition this could be part of the cloud grp
                sharedServiceVersion="1.0";
                // remove cloud group - it was never there
                cloudGroup = null; 
                updateRegistryRefDoc = true; // make sure this is put into reg ref doc
            }
        }
            
        // Nothing was found through the reference doc or the 0.0 path. The fallback lists
        // everything stored under cloudGroup/sharedServiceName and picks a version from the
        // listing.
        if ((registryDoc) == null && cloudGroup != null) {
            // we did cannot find a reference doc and attempt to search by cloud group failed
            // try to find the latest version
            JSONArray registryResources = new JSONArray();
            String registryResource = null; 
            
            final URI registryResourcesUri = getRegistryBuilder().segment(cloudGroup, sharedServiceName).path("/").build();

            // At this point, try to retrieve any registry resources in the form of:
            // cloudGroupX/sharedService/version/registry.json
            HashMap<String, String> headers = new HashMap<String, String>();
            // This header asks the store for a recursive listing of the folder rather than a
            // document. Without it, the GET does not return the list of version paths parsed
            // below.
            headers.put("StorehouseCommand", "recursiveList");
            
            response = get(restClient, registryResourcesUri, headers);
            
            // A non-200 listing is treated as an empty listing, not as an error.
            if (response.getStatusCode() == HttpServletResponse.SC_OK) {
                registryResources = response.getEntity(JSONArray.class);
            }
              
            
            // Only the first entry of the listing is used, in whatever order the store returns it.
            // No version comparison is made across entries.
            if ((registryResources!= null) && (!registryResources.isEmpty())) {
               // take the first registry resource found
               registryResource = (String)registryResources.get(0);
            }

            // A blank first entry is ignored the same way as an empty listing.
            if ((registryResource != null)&& (!registryResource.trim().isEmpty()))  {
                // The listing entries are taken as paths relative to the service folder, ending in
                // "/registry.json". The version is the text before that final slash. For example,
                // "1.0/registry.json" has "registry.json" at index 4, so substring(0, 3) gives
                // "1.0".
                sharedServiceVersion = registryResource.substring(0, registryResource.indexOf("registry.json")-1);

                registryDoc = findCloudGroupRegistry(restClient, cloudGroup, sharedServiceName, sharedServiceVersion);
                if (registryDoc != null) {
                    updateRegistryRefDoc = true;
                }
            }  
                
        }
        
        // at this point we did not find registry document in the cloud group
        // the no cloud group form is acceptable only when this was created with sharedserviceVersion = 1.0
        
        // really was to get around the lack of support for storehouse service versioning in 3.0.0.2 and 3.0.0.3
        
        if (registryDoc == null) {
            // This is the last resort for every client version. The old-style file carries no
            // version, so "1.0" and a null cloud group are recorded for it.
            registryDoc = findNoCloudGroupRegistry(restClient, sharedServiceName);
            if (registryDoc != null) {
                // by default, set the shared svc version to 1.0 - the client did not understand the version concept
                // and by definition this could be part of the cloud grp
                sharedServiceVersion="1.0";
                // remove cloud group - it was never there
                cloudGroup = null; 
                updateRegistryRefDoc = true;
            }
        }

        // drop the registry document if the deployment that created it has been terminated

        boolean deleted = deleteRegistryIfDeplTerminated(restClient, cloudGroup, sharedServiceName, sharedServiceVersion, registryDoc);
        if (deleted) {
            updateRegistryRefDoc = false;
            registryDoc = null;
        }
    
        // The reference doc is written only when the registry was found by searching, not when it
        // was found through an existing reference. Later calls from the same client deployment can
        // then go straight to that version and cloud group.
        if (updateRegistryRefDoc && clientDepId != null) {          
            // update the registry ref doc only once - we know this and are deleting the observed
            // registry from a previously terminted deployment
            updateRegistryRefDoc(restClient, clientDepId, sharedServiceName, sharedServiceVersion, cloudGroup);
        }
        
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "retVal is " + registryDoc);
        return registryDoc;
    }

    
    private JSONArray findRegistryRefData(RestClient restClient, String clientDepId) throws HttpException {
        final String METHOD = "findRegistryRefData";

        JSONArray registryRefData = null;
        // The reference doc sits under the calling deployment as registryReference.json. Any
        // non-200 status gives null, which callers treat as having no references.
        URI registryRefUri = getDeploymentBuilder().segment(clientDepId, "registryReference.json").build(); // tbd - is there an api for this?
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "Looking for registry reference doc at: " + registryRefUri.getPath());
        
        ClientResponse response = get(restClient, registryRefUri, null);
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            registryRefData = response.getEntity(JSONArray.class);
        } 
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "retVal " + registryRefData);
        return registryRefData;
    }
    
    
    private JSONObject findCloudGroupRegistry(RestClient restClient, String cloudGroup, String 
        sharedServiceName, String sharedServiceVersion) throws HttpException {
        final String METHOD = "findCloudGroupRegistry";

        //assertion, both cloudGroup and sharedServiceVerison re not null
        JSONObject registryDoc = null;
        // Every segment must be non-null when building this path, so callers pass both a cloud
        // group and a version.
        URI registryUri = getRegistryBuilder().segment(cloudGroup, 
                 sharedServiceName,  sharedServiceVersion, "registry.json").build();
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "Looking for 3.1 style registry at " + registryUri);
        
        ClientResponse response = get(restClient, registryUri, null);
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            registryDoc = response.getEntity(JSONObject.class);
        }
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "retVal " + registryDoc);
        return registryDoc;
    }
    
    
    private JSONObject findNoCloudGroupRegistry(RestClient restClient, String sharedServiceName) throws HttpException {
        final String METHOD = "findNoCloudGroupRegistry";

        JSONObject registryDoc = null;
        // Old-style registries are a single "<name>.json" file at the registry root, with no cloud
        // group or version in the path.
        URI oldRegistryUri = getRegistryBuilder().segment(sharedServiceName + ".json").build();
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "Looking for 3.0.0.2 style registry at " + oldRegistryUri);
        
        ClientResponse response = get(restClient, oldRegistryUri, null);
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            registryDoc = response.getEntity(JSONObject.class);
        } 
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "retVal " + registryDoc);
        return registryDoc;
    }
    
    /**
     * Headers are attached before the GET is sent. No status is checked here, so each caller
     * decides which codes count as found.
     */
    private ClientResponse get(RestClient restClient, URI uri, Map<String, String> headers) throws HttpException {
        final String METHOD = "get";
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "uri " + uri.getPath());
        
        Resource resource = restClient.resource(uri);
        if (headers != null) {
           for (Map.Entry<String, String> entry : headers.entrySet()) {
              resource.header(entry.getKey(), entry.getValue());
           }
       }
       ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).get();
       return response;
    }
    
    private boolean deleteRegistryIfDeplTerminated(RestClient restClient, String cloudGroup, String sharedServiceName,
            String sharedServiceVersion, JSONObject registryDoc) throws HttpException {
        
        final String METHOD = "deleteRegistryIfDeplTerminated";
        boolean deleted = false;
        
        // at this point we have found the registry.json

        if ((registryDoc!= null) && registryDoc.containsKey(COMPLETE)) {
                 // Only registries marked incomplete are candidates for deletion. A complete
                 // registry, or one with no complete key, is never deleted here, whatever state
                 // its deployment is in.
                 boolean complete = ((Boolean) registryDoc.get(COMPLETE)).booleanValue();
           
                 if (complete == false) {
                     
                     final URI sharedServiceUri; 
                     // The delete URI has to match where the document was found. With a cloud
                     // group it is the versioned path; with a null cloud group it is the old
                     // "<name>.json" file at the registry root.
                     if (cloudGroup != null) {
                          sharedServiceUri = getRegistryBuilder().segment(cloudGroup, sharedServiceName, 
                               sharedServiceVersion, "registry.json").build();
                     } else {
                         sharedServiceUri = getRegistryBuilder().segment(sharedServiceName + ".json").build();
                     }
                     String serviceDeplId = (String)registryDoc.get(DEPLOYMENT_ID);
                     // A registry with no deployment-id cannot be checked, so it is kept and false
                     // is returned.
                     if (serviceDeplId != null) {
                         JSONObject deploymentDoc = getElevatedDeploymentDoc(restClient, serviceDeplId, "deployment.json");
                         if (deploymentDoc == null || isTerminated(deploymentDoc)) {
                             
                             // the deployment document is missing or the deployment is terminated,
                             // so delete the shared service doc.
                             logger.logp(Level.FINE, CLASS_NAME, METHOD, 
                                     "Could not find deployment document, so deleting registry at " + sharedServiceUri.toString());
                             Resource registryResource = restClient.resource(sharedServiceUri);
                             
                             ClientResponse response = registryResource.accept(MediaType.APPLICATION_JSON).delete();
                             // Only 200 counts as a successful delete. Any other status is thrown
                             // with the store's own status code, so getRegistryDoc fails instead
                             // of returning null.
                             if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                                 throw new HttpException(response.getStatusCode(), "Failure deleting existing shared service registry document " +
                                         response.getMessage());
                             }
                             deleted = true;
                          } 
                     }
                 }
        } 
        return deleted;
    }
 
    /**
     * This read uses the caller's client directly, without runAs, unlike getElevatedDeploymentDoc.
     * Any status other than 200, not only 404, returns null, and deleteRegistryIfDeplTerminated
     * treats that null the same as a terminated deployment, so the registry document gets deleted.
     */
    private JSONObject getDeploymentDoc(RestClient restClient, String deplID) {
        final String METHOD = "getDeploymentDoc";
        
        String deploymentUrl = getDeploymentBuilder().segment(deplID, "deployment.json").build().toString();
        Resource resource = restClient.resource(deploymentUrl);
        logger.logp(Level.FINE, CLASS_NAME, METHOD, 
                "Looking up deployment information from " + deploymentUrl);
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).get();
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            return response.getEntity(JSONObject.class);
        }
        return null;
    }
     
    private boolean isTerminated(JSONObject deploymentInfo) {
        // The match is exact and case-sensitive on the "actual" field. Any other state, or a
        // missing field, counts as not terminated.
        if ((deploymentInfo != null) &&
            ("TERMINATED".equals((String)deploymentInfo.get("actual")))) {
            return true;  
        }
        return false;
    }
    
    private void updateRegistryRefDoc(RestClient restClient, String clientDepId, 
            final String sharedServiceName, final String sharedServiceVersion, final String cloudGroup) throws HttpException {
        
        try {
            URI registryRefUri = getDeploymentBuilder().segment(clientDepId, "registryReference.json").build(); // tbd - is there an api for this?
            logger.logp(Level.FINE, CLASS_NAME, "updateRegistryRefDoc", "registryRefUri=" + registryRefUri.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The entry records where the registry was found. For an old-style registry, the
            // version is "1.0" and the cloud group is null.
            final JSONObject ref = new JSONObject();
            ref.put(SHARED_SERVICE_NAME, sharedServiceName);
            ref.put(SHARED_SERVICE_VERSION, sharedServiceVersion);
            ref.put(CLOUD_GROUP, cloudGroup);
            
            logger.logp(Level.FINE, CLASS_NAME, "updateRegistryRefDoc", 
                    "Creating registry ref for client deployment " + clientDepId + ". Data:" + ref); //$NON-NLS-1$

            // Get existing references
            final JsonResource jsonResource = new JsonResource(registryRefUri);
            jsonResource.setEntity(restClient, new ContentUpdater() {
                
               static final long serialVersionUID = 6031836934558841547L;

               @Override
               public JSONArtifact update(JSONArtifact entity) throws HttpException {
                   JSONArray reference = (JSONArray) entity;
                   boolean add = true;
                   if (reference != null) {
                       for (Object jsonObj : reference) {
                           // Entries are matched by shared service name only. An existing entry
                           // for the same service is kept as it is, even if it points to a
                           // different version or cloud group, so the first recorded location
                           // wins.
                           if (sharedServiceName.equals(((JSONObject) jsonObj).get(SHARED_SERVICE_NAME))) {
                           add = false;
                           break;
                           } 
                       }
                       // The existing array is returned even when nothing was added, so the
                       // document is written back unchanged in that case.
                       if (add) {
                           reference.add(ref); 
                        }
                       logger.logp(Level.FINE, CLASS_NAME, "updateRegistryRefDoc", "entity exists. Appended " + ref); 
                       return reference;
                   } else {
                       // With no existing reference document, a new array is started holding just
                       // this entry.
                       reference = new JSONArray();
                       reference.add(ref);
                       return reference;
                   }
               }
            });
            logger.logp(Level.FINE, CLASS_NAME, "updateRegistryRefDoc", 
                    "Successfully created or updated " + registryRefUri.getPath()); 
               
            // Grant access rights on the resource to the g-0 group, i.e. everyone.
            addAccessRights(registryRefUri, restClient, "g-0", "F");
            
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "639", this, new Object[] { restClient, clientDepId,
                    sharedServiceName, sharedServiceVersion, cloudGroup});
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create registry reference document ", e);
        }
    }

    /**
     * Returns the client deployment's reference entry for the shared service, or null.
     */
    private JSONObject findRegistryRef(RestClient restClient, String sharedServiceName, String clientDepId) throws HttpException {
        final String METHOD = "findRegistryRef";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "Enter w/serviceName: {0}/clientDepID: {1}", 
                    new Object[]{sharedServiceName, clientDepId});
        }
        
        // A null or empty client deployment id skips the reference lookup entirely.
        if ((clientDepId == null) || ("".equals(clientDepId))) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "client deployment Id is null");
            return null;
        } else {
            JSONArray registryRefData = findRegistryRefData(restClient, clientDepId);
            if (registryRefData != null) {
                for (Object jsonObj : registryRefData) {
                    // Only the first entry whose sharedServiceName matches is used, even if that
                    // entry yields no document.
                    if (sharedServiceName.equals(((JSONObject) jsonObj).get(SHARED_SERVICE_NAME))) {
                        logger.logp(Level.FINE, CLASS_NAME, METHOD, 
                            "Found match for shared service " + jsonObj);
                        return (JSONObject) jsonObj;
                    } 
                }
            }
         } 
        return null;
    }

    private JSONObject getRegistryBasedOnReferenceData(RestClient restClient, String sharedServiceName, JSONObject registryRef) throws HttpException {
        final String METHOD = "getRegistryBasedOnReferenceData";
        
        JSONObject registryDoc = null;
        if (registryRef != null) {
            String ref_sharedServiceVersion = (String) registryRef.get(SHARED_SERVICE_VERSION);
            String ref_cloudGroup = (String) registryRef.get(CLOUD_GROUP);
            // An entry with a non-empty cloudGroup but a null version matches neither branch, so
            // it returns null and the caller falls back to searching.
            if (ref_cloudGroup != null && ref_sharedServiceVersion != null) {
                registryDoc = findCloudGroupRegistry(restClient, ref_cloudGroup, sharedServiceName, ref_sharedServiceVersion);
            } else if ((ref_cloudGroup == null) || (ref_cloudGroup.trim().isEmpty())) {
                registryDoc = findNoCloudGroupRegistry(restClient, sharedServiceName);
            }
        }
        logger.logp(Level.FINE, CLASS_NAME, METHOD, "retVal - " + registryDoc);
        return registryDoc;
    }
 
 
    /**
     * Using the plugins JSON object, find matching registry-providers and return the name of
     * plugin associated. The format is plugin-name/service-name
     * 
     * @param serviceType Name of the service
     * @param pluginsJson Plugins configuration
     * @return Fully qualified name of the associated plugin
     */ 
    @Override
    public String getFullTypeName(String serviceType, JSONObject pluginsJson){
        // A null or empty plugins object returns null without consulting the providers.
        if(pluginsJson != null && pluginsJson.size()!=0){
            // match against the set of known registry providers
            String pluginName =  CommonUtils.calculatePluginName(serviceType, pluginsJson, registryProviders.keySet());
            // Builds "<plugin>/<value of that plugin in pluginsJson>_<serviceType>". For example,
            // plugin "p" mapped to "2.0" with serviceType "db" gives "p/2.0_db".
            return pluginName == null ? null :  pluginName +"/" + pluginsJson.get(pluginName) + "_" + serviceType;
        }
        return null;
    }
    
    /**
     * Create or update Shared Service registry.
     * 
     * @param sharedServiceName ShareService name
     * @param cloudGroup Name of deployment cloud group
     * @param sharedServiceVersion Service version
     * @param json Registry data, as registry document JSON object
     * @throws HttpException
     */
    @Override
    public void putRegistry(RestClient restClient, String sharedServiceName, String cloudGroup, String sharedServiceVersion, JSONArtifact json) throws HttpException {
        
        logger.logp(Level.FINE, CLASS_NAME, "putRegistry", //$NON-NLS-1$
                "input: SSName {0}  CG: {1}  SSVrsn: {2}  json: {3}", new Object[] { sharedServiceName, cloudGroup,  sharedServiceVersion, json }); //$NON-NLS-1$ 

        URI registryUri = null;
        try {
            // A non-null cloud group writes the versioned "cloudGroup/name/version/registry.json".
            // Otherwise the old-style "<name>.json" at the registry root is written, and the
            // version is ignored.
            if (cloudGroup != null) {
                 registryUri = getRegistryBuilder().segment(cloudGroup, sharedServiceName, 
                      sharedServiceVersion, "registry.json").build();
            } else if (sharedServiceName != null) { // maybe not needed and this the only difference in the code between put and get
                // For example, "db" becomes admin/registry/db.json under the storehouse URL.
                String registryDocName = sharedServiceName + ".json";
                registryUri = getRegistryBuilder().segment(registryDocName).build();
           } else {
              throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "shared service name is null");
           }
           
            
            logger.logp(Level.FINE, CLASS_NAME, "putRegistry", "Creating " + registryUri); //$NON-NLS-1$ //$NON-NLS-2$
            ClientResponse response = restClient.resource(registryUri).contentType(MediaType.APPLICATION_JSON).put(json);

            // Both 200 and 201 are accepted. Access rights for g-0 are added only on 201, so an
            // update keeps whatever rights the document already had.
            if (response.getStatusCode() != HttpServletResponse.SC_OK &&
                response.getStatusCode() != HttpServletResponse.SC_CREATED) {
                
                throw new HttpException(response.getStatusCode(),
                                        IaaSExMessages.bind("REGISTRY_FAILED_PUT", registryUri.getPath()));
            } else if (response.getStatusCode() == HttpServletResponse.SC_CREATED) {
                // Now, we must add the access rights for the g-0 group
                addAccessRights(registryUri, restClient, "g-0", "F");
            }
            logger.logp(Level.INFO, CLASS_NAME, "putRegistry", "SUCCESSFUL_REGISTRY_SET", registryUri.getPath()); //$NON-NLS-1$ //$NON-NLS-2$

        } catch (Exception e) {
            
            FFDCFilter.processException(e, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "741", this, new Object[] { restClient, sharedServiceName,
                    cloudGroup, sharedServiceVersion, json});
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    IaaSExMessages.bind("REGISTRY_FAILED_PUT", registryUri == null ? sharedServiceName : registryUri.getPath()), e);
        }
    }
  
    /**
     * The certificate service shares the storehouse URL with the registry but uses the
     * admin/services prefix.
     */
    private UriBuilder getCertServiceBuilder() {
        UriBuilder registryBuilder =
                UriBuilder.fromUri(getStorehouseUrl()).segment("admin", "services");
        return registryBuilder;
    }
    
    private UriBuilder getRegistryBuilder() {
        UriBuilder registryBuilder =
            UriBuilder.fromUri(getStorehouseUrl()).segment("admin", "registry");
        return registryBuilder;
    }
    
    /**
     * Deployment documents, including registryReference.json, are addressed under
     * user/deployments.
     */
    private UriBuilder getDeploymentBuilder() {
        UriBuilder deploymentBuilder =
        UriBuilder.fromUri(getStorehouseUrl()).segment("user", "deployments");
        return deploymentBuilder;
    }
  
    /**
     * Add specific rights to a given user group for a given resources
     * 
     * @param resourceUri that resource of the resource
     * @param client rest client to use
     * @param group user group for 
     * @param rights flag of right
     */
    public void addAccessRights(URI resourceUri, RestClient client, String group, String rights) throws HttpException {

        JSONObject accessRights = new JSONObject();
        accessRights.put(group, rights);
        addAccessRights(resourceUri, client, accessRights);
    }
    
    
    /**
     * Add additional access rights to a given resource.
     * This is meant to be an additional rights
     * 
     * @param resourceUri that resource of the resource
     * @param client rest client to use
     * @param rights JSONObject that contains AccessRights
     */
    protected void addAccessRights(URI resourceUri, RestClient client, JSONObject rights) throws HttpException {
        
        final String METHOD = "addAccessRights";

        JSONObject accessRights = new JSONObject();
        // The given rights object is nested under the AccessRights key. For example, g-0 with "F"
        // is sent as {"AccessRights":{"g-0":"F"}}.
        accessRights.put("AccessRights", rights);
        
        // The rights are posted to the resource URI with the meta query parameter added, not to
        // the document body itself.
        URI uri = UriBuilder.fromUri(resourceUri).queryParam("meta", "").build();
        Resource resource = client.resource(uri);

        logger.logp(Level.INFO, CLASS_NAME, METHOD, "RESOURCES_URL_ADD_RIGHTS", new Object[]{uri, rights.toString()});

        // Only 200 counts as success. Any other status is thrown with the store's status code.
        ClientResponse response = resource.contentType(MediaType.APPLICATION_JSON).post(accessRights);

        if (response.getStatusCode() != HttpServletResponse.SC_OK) {
            throw new HttpException(response.getStatusCode(), IaaSExMessages.bind("FAILED_UPDATE_ACCESS_RIGHT", resourceUri.toString()));
        }
        logger.logp(Level.INFO, CLASS_NAME, METHOD, "ADD_RIGHTS_ON_RESOURCE", resourceUri.toString());
    }                        

    /**
     * Delete Shared Service registry.
     * 
     * @param sharedServiceName
     * @param cloudGroup
     * @param sharedServiceVersion
     * @throws HttpException
     */
    @Override
    public void deleteRegistry(RestClient restClient, String sharedServiceName, String cloudGroup, String sharedServiceVersion) throws HttpException {
        
        final String METHOD = "deleteRegistry";
        
        URI registryUri = null;
        try {
            // Deletion always uses the versioned cloud-group path. An old-style "<name>.json"
            // registry is not reached by this method.
            registryUri = getRegistryBuilder().segment(cloudGroup, sharedServiceName,
                    sharedServiceVersion, "registry.json").build();
            ClientResponse response = restClient.resource(registryUri).contentType(MediaType.APPLICATION_JSON).delete();
            
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new HttpException(response.getStatusCode(),
                                        IaaSExMessages.bind("REGISTRY_FAILED_DELETE", registryUri.getPath()));
            } else {
                logger.logp(Level.INFO, CLASS_NAME, METHOD, "SUCCESSFUL_REGISTRY_DELETE", registryUri.getPath());
            }
        } catch (IOException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "799", this, new Object[] { restClient,
                    sharedServiceName, cloudGroup, sharedServiceVersion});
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                    IaaSExMessages.bind("REGISTRY_FAILED_DELETE", registryUri.getPath()), e);
        }
        
    }
    
    /**
     * This method retrieves a generated certificate from the common registry. 
     * 
     * @param restClient A properly initialized REST client to SH
     * @param cloudGroup The deployment cloud group
     * @param sharedServiceName The name of the shared service
     * @param sharedServiceVersion The version of the shared service
     * @return The certificate, or null if none is stored
     * @throws HttpException if cannot talk to SH or if parameters do not verify
     * @throws CredentialExpiredException If the calling user's credentials have
     *         expired
     * @throws MaestroSecurityException If anything is denied
     */
    public String getCertificate(RestClient restClient, String cloudGroup, 
                            String sharedServiceName, String sharedServiceVersion) 
                                    throws HttpException, CredentialExpiredException, 
                                        MaestroSecurityException {
        
        String retObj = null;
        
        RestClientx rcx = null;
        
        try {
            // Certificate operations need a RestClientx. Any other client is logged and the
            // ClassCastException is rethrown to the caller.
            rcx = (RestClientx) restClient;
        } catch (ClassCastException cce) {
            FFDCFilter.processException(cce, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "825", this, new Object[] { restClient, cloudGroup,
                    sharedServiceName, sharedServiceVersion });
            logger.log(Level.WARNING, "This function requires a instance of RestClientx, {0} was passed in", restClient.getClass().getName());
            throw cce;
        }
  
        
        final String METHOD = "getCertificate";
        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, sharedServiceName, sharedServiceVersion });
        // All three values become URI segments, so they are checked before any request is built.
        sharedServiceVersion = verifyCertificateParam(rcx, cloudGroup, 
                sharedServiceName, sharedServiceVersion, METHOD);
        
        // Returns null when no certificate is stored at that path.
        retObj = getCertificateObj(restClient, cloudGroup, sharedServiceName, sharedServiceVersion);

        logger.exiting(CLASS_NAME, METHOD, retObj);
        return retObj;
    }
        
    /**
     * Before writing methods which call certificate objects in the shared service
     * registry, it is necessary to verify that the necessary parameters (namely
     * sharedServiceVersion, sharedServiceName, cloud group and rest client) are valid.
     * 
     * @param restClient A not null RestClientx
     * @param cloudGroup A not null cloud group
     * @param sharedServiceName A not null shared service name
     * @param sharedServiceVersion A not null shared service version
     * @param METHOD The name of the function which was called
     * @return The version of the shared service
     */
    private String verifyCertificateParam(RestClientx restClient, String cloudGroup, 
            String sharedServiceName, String sharedServiceVersion, String METHOD) {
        
        String exceptionText;
        // Checks run in a fixed order: name, client, version, then cloud group. The first failure
        // throws IllegalArgumentException. Values that are blank after trimming are rejected like
        // null.
        if (sharedServiceName == null || "".equals(sharedServiceName.trim())) {
            exceptionText = "Shared service name cannot be null or empty string: '" + sharedServiceName + "'";
            logger.exiting(CLASS_NAME, METHOD, exceptionText);
            throw new IllegalArgumentException(exceptionText);
        } else if (restClient == null) {
            exceptionText = "Rest Client cannot be null";
            logger.exiting(CLASS_NAME, METHOD, exceptionText);
            throw new IllegalArgumentException(exceptionText);
        }
        if (sharedServiceVersion == null || "".equals(sharedServiceVersion.trim())) {
            // there is no default shared service version, so throw an exception
            exceptionText = "Shared service version cannot be null or empty string: '" + sharedServiceName + "'";
            logger.exiting(CLASS_NAME, METHOD, exceptionText);
            throw new IllegalArgumentException(exceptionText);
        }
        if (cloudGroup == null || "".equals(cloudGroup.trim())) {
            // the cloud group is part of the certificate path and cannot be null or empty
            exceptionText = "Null or empty cloud group was passed. Cloud group cannot be null";
            logger.exiting(CLASS_NAME, METHOD, exceptionText);
            throw new IllegalArgumentException(exceptionText);
        }
        // The version is returned unchanged; callers reassign it, but no default is ever
        // substituted.
        return sharedServiceVersion;
    }
    
    
    /**
     * Stores a generated certificate in the common registry
     * 
     * @param restClient A properly initialized REST client to SH
     * @param putObj The content in .cert format to place in the shared service
     *        registry
     * @param cloudGroup The deployment cloud group
     * @param sharedServiceName The name of the shared service
     * @param sharedServiceVersion The version of the shared service
     * @throws HttpException if cannot talk to SH or if shared service
     *         certificate object cannot be retrieved
     * @throws MaestroSecurityException if access has been denied
     * @throws CredentialExpiredException if the calling user's credentials have
     *         expired
     */
    @Override
    public void putCertificate(RestClient restClient, String putObj, String cloudGroup, String sharedServiceName, 
            String sharedServiceVersion) 
            throws CredentialExpiredException, MaestroSecurityException, HttpException {
        final String METHOD = "putCertificate";
        
        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, sharedServiceName, sharedServiceVersion });
        
        RestClientx rcx = null;
       
        try {
            rcx = (RestClientx) restClient;
        } catch (ClassCastException cce) {
            FFDCFilter.processException(cce, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "884", this, new Object[] { restClient, putObj,
                    cloudGroup, sharedServiceName, sharedServiceVersion });
            logger.log(Level.WARNING, "This function requires a instance of RestClientx, {0} was passed in", restClient.getClass().getName());
            throw cce;
        }       
                
        sharedServiceVersion = verifyCertificateParam(rcx, cloudGroup, 
                sharedServiceName, sharedServiceVersion, METHOD);

        // A missing certificate is not an error on this path. deleteCertificateObj returns false
        // on 404 instead of throwing.
        if (putObj == null) {
            // user wants the certificate removed
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "Certificate to store is null. The object if present in SH will be removed");
            // delete certificate here
            deleteCertificateObj(restClient, cloudGroup, sharedServiceName, sharedServiceVersion);
        } else {
            // store certificate here
            putCertificateObj(restClient, putObj, cloudGroup, sharedServiceName, sharedServiceVersion);
        }
        
        logger.exiting(CLASS_NAME, METHOD);
    }


    /**
     * Removes a cetificate from the registry
     * 
     * @param restClient A properly initialized REST client to SH
     * @param cloudGroup The deployment cloud group
     * @param sharedServiceName The name of the shared service
     * @param sharedServiceVersion The version of the shared service
     * @throws HttpException if cannot talk to SH or if shared service
     *         certificate object cannot be retrieved
     * @throws MaestroSecurityException if insufficient permissions to delete
     *         certificate
     * @throws CredentialExpiredException if the calling user's credentials have
     *         expired  
     */
    @Override
    public void deleteCertificate(RestClient restClient, String cloudGroup, 
                            String sharedServiceName, String sharedServiceVersion)
                                    throws HttpException, CredentialExpiredException, 
                                    MaestroSecurityException {

        final String METHOD = "deleteCertificate";
        
        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, sharedServiceName, sharedServiceVersion });
        
        RestClientx rcx = null;
        
        try {
            rcx = (RestClientx) restClient;
        } catch (ClassCastException cce) {
            FFDCFilter.processException(cce, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "923", this, new Object[] { restClient, cloudGroup,
                    sharedServiceName, sharedServiceVersion });
            logger.log(Level.WARNING, "This function requires a instance of RestClientx, {0} was passed in", restClient.getClass().getName());
            throw cce;
        }
        sharedServiceVersion = verifyCertificateParam(rcx, cloudGroup, 
                sharedServiceName, sharedServiceVersion, METHOD);
        
        // Deleting a certificate that does not exist completes without error.
        deleteCertificateObj(restClient, cloudGroup, sharedServiceName, sharedServiceVersion);
                
        logger.exiting(CLASS_NAME, METHOD);
    }
    
    /**
     * Issues a delete call from the given rest client to remove the object from
     * the shared service registry
     * 
     * @param restClient A rest client with credentials to SH
     * @param cloudGroup The cloud group associated with the deployment
     * @param ssn The name of the shared service
     * @param ssv The version of the shared service
     * @return True if successfully deleted the object, false if the object could
     * not be found in SH
     * @throws HttpException If any exceptions occur
     */
    private boolean deleteCertificateObj(RestClient restClient, String cloudGroup,
                                        String ssn, String ssv)
                                                throws HttpException {
        
        final String METHOD = "deleteCertificateObj";
        
        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, cloudGroup, ssn, ssv });
        
        boolean certObj = false;

        // Certificates live at admin/services/certs/<cloudGroup>/<name>/<version>/cert.cer under
        // the storehouse URL.
        URI certUri = getCertServiceBuilder().segment("certs", cloudGroup, 
                                                                ssn, ssv, "cert.cer")
                .build();

        Resource resource = restClient.resource(certUri);
        ClientResponse response = resource.accept(MediaType.TEXT_PLAIN).delete();

        // 200 means deleted and 404 means there was nothing to delete. Any other status is thrown
        // with the store's code.
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            certObj = true;
        } else if (response.getStatusCode() != HttpServletResponse.SC_NOT_FOUND) {
            throw new HttpException(response.getStatusCode(), String.format(
                    "Cannot obtain certificate for cloud group '%s',  shared service name '%s', version '%s'", cloudGroup, ssn, ssv));
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "Certificate deletion as success: " + certObj);
        }
        logger.exiting(CLASS_NAME, METHOD, certObj);
        return certObj;
    }
    
    /**
     * Issues a GET request from the given rest client to retrieve the certificate from SH
     * 
     * @param restClient A rest client with credentials to SH
     * @param cloudGroup The cloud group associated with the deployment
     * @param ssn The name of the shared service
     * @param ssv The version of the shared service
     * @return The certificate found in the shared service registry
     * @throws HttpException If any exceptions occur
     */
    private String getCertificateObj(RestClient restClient, String cloudGroup,
                                    String ssn, String ssv)
                                            throws HttpException {
        
        final String METHOD = "getCertificateObj"; 
        
        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, cloudGroup, ssn, ssv });
        
        String certObj = null;

        URI certUri = getCertServiceBuilder().segment("certs", cloudGroup, 
                                                                ssn, ssv, "cert.cer")
                .build();
        
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, METHOD, "URL is {0}", certUri);
        }
        Resource resource = restClient.resource(certUri);

        ClientResponse response = resource.accept(MediaType.TEXT_PLAIN).get();

        // A 404 returns null, meaning no certificate is stored. Any other non-200 status is thrown
        // with the store's code.
        if (response.getStatusCode() == HttpServletResponse.SC_OK) {
            
            certObj = response.getEntity(String.class);           

        } else if (response.getStatusCode() != HttpServletResponse.SC_NOT_FOUND) {
            
            throw new HttpException(response.getStatusCode(), String.format(
                    "Cannot obtain certificate for cloud group '%s',  shared service name '%s', version '%s'", cloudGroup, ssn, ssv));
        
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, certObj);
        }
        logger.exiting(CLASS_NAME, METHOD, certObj);
        
        return certObj;
    }

    
    /**
     * Issues a PUT request from the given rest client to store the object in SH
     * 
     * @param restClient A rest client with credentials to SH
     * @param cloudGroup The cloud group associated with the deployment
     * @param ssn The name of the shared service
     * @param ssv The version of the shared service
     * @return false
     * @throws HttpException If any exceptions occur
     */
    private boolean putCertificateObj(RestClient restClient, final String putObj, final String cloudGroup, 
            final String ssn, final String ssv) throws HttpException {

        final String METHOD = "putCertificateObj";
        // Always returns false; success or failure is signalled only by exceptions.
        boolean retVal = false;        

        logger.entering(CLASS_NAME, METHOD, new Object[] { restClient, cloudGroup, ssn, ssv });
        
        RestClientx restClientx = null;
        try {
            restClientx = (RestClientx) restClient;
        } catch (ClassCastException cce) {
            FFDCFilter.processException(cce, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "1041", this, new Object[] { restClient, putObj, cloudGroup, ssn, ssv });
        }
        
        URI certUri = getCertServiceBuilder().segment("certs", cloudGroup, 
                ssn, ssv, "cert.cer").build();
        
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, METHOD, "URL is {0}", certUri);
        }

        JSONArray roles = new JSONArray();
        roles.add(Integer.valueOf(3));

        try {
            final Resource resource = restClientx.resource( certUri ).contentType(MediaType.APPLICATION_JSON);

            // The PUT runs inside runAs with the role list above. An HttpException keeps its
            // status when rethrown below, while any other Throwable becomes a 500.
            ClientResponse response = restClientx.runAs(null, roles, resource, new PrivilegedExceptionAction<ClientResponse>() {
                static final long serialVersionUID = 7234971129449560540L;

                @Override
                public ClientResponse run() {
                    return resource.put(putObj);
                }
            });

            if (response.getStatusCode() != HttpServletResponse.SC_OK && response.getStatusCode() != HttpServletResponse.SC_CREATED) {
                
                throw new HttpException(response.getStatusCode(), String.format(
                        "Cannot put certificate for cloud group '%s',  shared service name '%s', version '%s'", cloudGroup, ssn, ssv));           
            } else if ( response.getStatusCode() == HttpServletResponse.SC_CREATED ) { 
                // With every newly created resource, we add access rights for the g-0 group, i.e. everyone.
                addAccessRights(certUri, restClient, "g-0", "F");
            }
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "Successfully set " + certUri + " into registry.");
            
        } catch (HttpException hx) {
        
            FFDCFilter.processException(hx, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "1074", this, new Object[] { restClient, putObj, cloudGroup, ssn, ssv });
            throw hx;
        } catch (Throwable t) {
            
            FFDCFilter.processException(t, "com.ibm.maestro.iaas.internal.RegistryServiceImpl", "1076", this, new Object[] { restClient, putObj, cloudGroup, ssn, ssv });
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format(
                                    "Cannot obtain certificate for cloud group '%s',  shared service name '%s', version '%s'", cloudGroup, ssn, ssv), t);
        }
        logger.exiting(CLASS_NAME, METHOD, retVal);
        return retVal;
    }
}
