/*
 * Drives the teardown of one deployment: it destroys its compute instances, deletes the IP
 * addresses, volumes and provisioned services tied to them, and writes the resulting states into
 * the stored deployment document. Callers invoke the public methods repeatedly, and fields carry
 * state between calls. The node list, the collected resource lists, the construction timestamp and
 * the destroyStarted flag make later calls recheck status rather than start the work over. Every
 * timeout is measured from when the object was constructed. Document writes go through
 * Deployment.updateDeploymentDoc with ContentUpdater callbacks that refresh the deployment first
 * and return either the edited document or null.
 */
package com.ibm.maestro.iaas.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.ResourceCustomizer;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.deployment.Volume;
import com.ibm.maestro.iaas.IaaS;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.Service;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.iaas.command.util.DeploymentIdResourceCustomizer;
import com.ibm.maestro.iaas.internal.GenericPostProvisioner;
import com.ibm.maestro.iaas.sharedinfo.DeploymentInfo;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.RestClient;

/**
 * Holds the teardown state for one deployment, so one instance should be used for the whole
 * sequence of calls on that deployment; a new instance resets the lists, the destroy flag and the
 * timeout clock.
 */
public class  StopInstances 
{

	private static final String CLASS_NAME = 
			StopInstances.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, 
			"com.ibm.maestro.iaas.i18n.iaasmessages");
	/**
	 * Pause in milliseconds between polls in isDestroyed; with the default ten-minute timeout this
	 * allows about 600000 / 5000 = 120 polls.
	 */
	private static final int RERESH_TIME = 5000;
	/**
	 * 10 * 60 * 1000 = 600000 ms (ten minutes), computed in int range and widened to long;
	 * isDestroyed uses it when the provider config has no INSTANCE_DELETE_TIMEOUT.
	 */
	private static final long DEFAULT_DELETE_TIMEOUT = 10 * 60 * 1000;
	/**
	 * Key read from the topology meta-data in getDeploymentInfo and copied into service parameters
	 * in destroyResources.
	 */
	private static final String CLOUDGROUP = "cloud_group";
	/**
	 * Lightweight id-and-state copies built by getNodes; isDestroyed removes entries as they reach
	 * TERMINATED, so nodesDestroyed reports true once the list is empty.
	 */
	private List<Instance> nodes;
	/**
	 * Null until the first destroyResources call, which serves as the first-run marker; afterwards
	 * entries are removed as the IaaS reports them DELETED.
	 */
	private List<IPAddress> addresses;
	/**
	 * Filled on the same first call as addresses and shrunk the same way when volumes report
	 * DELETED.
	 */
	private List<Volume> volumes;
	/**
	 * Services found in the deployment document on the first destroyResources call; entries are
	 * removed once their provisioner reports DELETED.
	 */
	private List<Service> services;
	/**
	 * Set once in the constructor; both destroyResources and isDestroyed compare elapsed time
	 * against it, so time spent in earlier calls counts toward every timeout.
	 */
	private long startTime;
	private Deployment deployment;
	private String deploymentId;
	/**
	 * Set only after iaas.destroy returns normally, so a failed destroy request is retried on the
	 * next destroyNodes call while a successful one is never repeated.
	 */
	private boolean destroyStarted;
	static final long serialVersionUID = -1718248918889911620L;
	

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public StopInstances (Deployment deployment, String deploymentId)
	{

		this.deployment = deployment;
		this.deploymentId = deploymentId;
		// The timeout clock starts here, not at the first destroy call.
		this.startTime = System.currentTimeMillis();
		this.destroyStarted = false;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean nodesDestroyed() {
		// Also true before any destroy method has run, because nodes is still null then.
		if (nodes == null || nodes.isEmpty()) {
			return true;
		}
		return false;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean resourcesDestroyed(){
		// Also true before destroyResources has run, since both lists are null then; the services
		// list is not consulted here.
		if ((addresses == null || addresses.isEmpty()) && 
				(volumes == null || volumes.isEmpty())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when every tracked address, volume and service is gone, or when each remaining
	 * address and volume belongs to an id in optionalNodeIds. Returns false when work remains and
	 * the timeout has not passed, and throws IaaSException once it has. The timeout starts at zero
	 * on every call and is raised only by service delete timeouts and the provider config values.
	 * So if leftovers raise nothing, elapsed time (at least 0) already meets it and the call
	 * throws. A failed describe becomes an HttpException with status 500.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean destroyResources(List<String> optionalNodes, 
			final IaaS iaas,
			final RestClientx restClient) throws IaaSException, HttpException {
		// Refresh the deployment before looking at its resources.
		deployment.refresh(restClient);
		
		// Collecting only once keeps later calls working on the same objects, whose states are
		// updated and pruned below, even though the refresh above reloads the document.
		if (addresses == null) {
			// First execution of this method.  Collect addresses and volumes
			addresses = collectAddresses();
			volumes = collectVolumes();
			services=Service.getServices(deployment.getDeployment());
		}
		
		/**
		 * IDs of the optional nodes.
		 */
		List<String> optionalNodeIds = Collections.<String>emptyList ();
		// getNodes drops instances whose id is in optionalNodes, so optionalNodeIds ends up
		// holding the ids of the other instances. Example: instances a and b with optionalNodes
		// [b] gives optionalNodeIds [a]. When optionalNodes is null the list stays empty, and any
		// remaining address or volume clears optionalOnly.
		if (optionalNodes != null) {
			optionalNodeIds = new ArrayList<String>(optionalNodes.size());
			/* Returns a List of Instance objects - {id:..., state:...} */
			List<Instance> nodes = getNodes(optionalNodes);
			for (Instance node : nodes) {
				optionalNodeIds.add((String)node.get(Instance.InstanceConstants.ID));
			}
		}
		/**
		 * timeout is how long to wait before we quit looking at the iaas's confirmation of deletion.
		 */
		long timeout = 0L;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"destroyResources", 
					new StringBuilder().append("Preparing to delete ")
						.append(addresses.size()).append(" addresses").toString());
		}
		// Deletion is requested on every call for each address still tracked, including ones
		// already being deleted; a failure is reported and the loop moves on to the next address.
		for (IPAddress address : addresses) {
			try {
				iaas.deleteAddress(address.getIPAddressId(), deployment);
			} catch (IaaSException e) {
				/**
				 * FFDC:  This is not a recoverable error.  We should log this failure but continue to destroy
				 * the other addresses.
				 */
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "127", this, new Object[] {optionalNodes, iaas, restClient});
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"destroyResources", 
					new StringBuilder().append("Preparing to delete ")
						.append(volumes.size()).append(" volumes").toString());
		}
		// Same per-call pattern as for addresses: each tracked volume gets a delete request, and
		// failures do not stop the loop.
		for (Volume volume : volumes) {
			try {
				iaas.deleteVolume(volume);
			} catch (IaaSException e) {
				/* FFDC:  We log this failure but continue to destroy the other volumes */
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "136", this, new Object[] {optionalNodes, iaas, restClient});
			} 
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"destroyResources", 
					new StringBuilder().append("Preparing to delete ")
						.append(services.size()).append(" services").toString());
		}

		// Runs on every call before the services are handled; an HttpException from fetching the
		// topology propagates and ends this call before any service is touched.
		deleteRegistryIfSS(restClient);
		// An explicit iterator is used so services that report DELETED in the second switch can be
		// removed in place.
		for (Iterator<Service> iterator = services.iterator(); iterator.hasNext(); ) {
			Service service = iterator.next();
			ServiceProvisioner.State state = service.getState();
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CLASS_NAME, 
						"destroyResources", 
						"delete provision svc: {0} state: {1}",
						new Object[]{service.getType(), state});
				}
			// A null state is treated as AVAILABLE so the service still gets a delete request
			// instead of being skipped by both switches.
			if(state==null)
				state = ServiceProvisioner.State.AVAILABLE;// a missing state is treated as available
			String serviceType = service.getType();
			JSONObject serviceParms = service.getParms();
			ServiceProvisioner serviceProvisioner = service.getServiceProvisioner();
			// Preset with the current state and parameters so the second switch still has a
			// StateAndDescription to read its deleteTimeout from when the provider call below
			// throws.
			ServiceProvisioner.StateAndDescription serviceReturn = new ServiceProvisioner.StateAndDescription(state, serviceParms);

			// CREATING and AVAILABLE services get a delete request, DELETING services are only
			// polled, and any other state is left alone here.
			switch(state){
			case CREATING:
			case AVAILABLE: {
				// We can process an "AVAILABLE" or "CREATING" service
				boolean useResourceCustomizer = true;
				RestClientx typedRestClient = null;
				try {
					typedRestClient = restClient;
				}
				catch (ClassCastException e) {
					FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "174", this, new Object[] {optionalNodes, iaas, restClient});
					useResourceCustomizer = false;
				}
				try {			
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME,
								"destroyResources", "invoking deleteService [{0}] from {1}",
								new Object[]{serviceType, serviceParms});
					}
					// The deployment id and cloud group are placed in the DeploymentInfo.tlDeploy
					// thread-local for the duration of the provider call; the finally block
					// removes it so it cannot leak into later work on this thread.
					JSONObject deploymentInfo = getDeploymentInfo(deployment,restClient);
					DeploymentInfo.tlDeploy.set(deploymentInfo);
					logger.logp(Level.FINE, CLASS_NAME, "destroyResources", "stashing deploymentInfo {0}",deploymentInfo);
					if(deploymentInfo != null) {
						if (serviceParms == null) {
							serviceParms = new JSONObject();
						}
						// Both values may be null: getDeploymentInfo leaves the id null when the
						// URI has no "/d-" segment and the cloud group null when the topology
						// cannot be read.
						serviceParms.put("deployment_id",deploymentInfo.get("deployment_id"));
						serviceParms.put(CLOUDGROUP,deploymentInfo.get(CLOUDGROUP));
					}
		
					// A DeploymentIdResourceCustomizer built from this id is installed on the
					// shared client only for the delete call; the finally block clears it so later
					// requests on the same client do not carry it.
					String depId = (String) deploymentInfo.get("deployment_id");
					if (useResourceCustomizer) {
						ResourceCustomizer rc = new DeploymentIdResourceCustomizer(depId, null);
						typedRestClient.setResourceCustomizer(rc);
					}
					
		
					// The returned state and description are written back into the Service, so the
					// next call sees, for example, DELETING and only polls instead of requesting
					// deletion again.
					serviceReturn = serviceProvisioner.deleteService(serviceType, serviceParms, restClient);
					state = serviceReturn.state;
					service.setState(state);
					serviceParms = serviceReturn.serviceDescription;
					service.setParms(serviceParms);
				} catch (Exception e) { 
					// continue processing other services
					FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "206", this, new Object[] {optionalNodes, iaas, restClient});
					logger.logp(Level.WARNING, CLASS_NAME,
							"destroyResources", "deleteService [{0}] from {1} exception {2}",
							new Object[]{serviceType, serviceParms, e});					
				} 
				finally {
					if (useResourceCustomizer) {
						typedRestClient.setResourceCustomizer(null);
					}
					DeploymentInfo.tlDeploy.remove();
				}
				break;
			}
			// A delete is already in progress, so the provisioner is only asked for the current
			// state and description, which are stored back into the Service.
			case DELETING:
				// Update state and serviceParms for an already processing delete
				try {
					JSONObject serviceProvisionedParms = service.getParms();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME,
								"destroyResources", "createService [{0}] from {1}",
								new Object[]{serviceType, serviceProvisionedParms});
					}
					serviceReturn = serviceProvisioner.getServiceStateAndDescription(serviceType, serviceProvisionedParms, restClient);
					state = serviceReturn.state;
					service.setState(state);
					serviceParms = serviceReturn.serviceDescription;
					service.setParms(serviceParms);
				} catch (Exception e) { 
					// continue processing other services
					FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "228", this, new Object[] {optionalNodes, iaas, restClient});
					logger.logp(Level.WARNING, CLASS_NAME,
							"destroyResources", "getServiceStateAndDescription [{0}] from {1} exception {2}",
							new Object[]{serviceType, serviceParms, e});					
				} 
				break;
			default:
				break;
			}

			// CREATING, AVAILABLE and DELETING each raise the timeout to that service's
			// deleteTimeout with Math.max, so the largest wins. Example: delete timeouts 300000
			// and 600000 give 600000. DELETED drops the service, and other states leave the
			// timeout unchanged.
			switch(state){
			case CREATING:
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,
							"destroyResources", "service [{0}] from {1} is being created",
							new Object[]{serviceType, serviceParms});

				}
				timeout = Math.max(timeout, serviceReturn.deleteTimeout);
				break;
			case AVAILABLE:
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,
							"destroyResources", "service [{0}] from {1} is available",
							new Object[]{serviceType, serviceParms});
				}
				timeout = Math.max(timeout, serviceReturn.deleteTimeout);
				break;
			case DELETING:
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,
							"destroyResources", "service [{0}] from {1} is being deleted",
							new Object[]{serviceType, serviceParms});
				}
				timeout = Math.max(timeout, serviceReturn.deleteTimeout);
				break;
			case DELETED:			
				iterator.remove();
				break;
			default:
				break;
			}
		}
		
		// Stays true only while every remaining address and volume belongs to an id in
		// optionalNodeIds; it also stays true when both lists are empty, which makes the method
		// return true even with services still pending.
		boolean optionalOnly = true;
		try {
			if (addresses.size() > 0) {
				// The states read in the loop below are taken after this describe call.
				iaas.describeAddresses(addresses);
				for (Iterator<IPAddress> iterator = addresses.iterator(); iterator.hasNext(); ) {
					IPAddress address = iterator.next();
					IPAddress.State state = address.getState();
					if (state == IPAddress.State.DELETED) {
						iterator.remove();
					} else if (state == IPAddress.State.CREATING) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "ADDRESS_CREATED", 
								address.getIPAddressId());
						// Addresses that are CREATING or AVAILABLE use ADDRESS_CREATE_TIMEOUT,
						// ATTACHED ones use INSTANCE_DELETE_TIMEOUT, and any other non-deleted
						// state is only logged and raises nothing.
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.ADDRESS_CREATE_TIMEOUT);
					} else if (state == IPAddress.State.ATTACHED) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "ADDRESS_ATTACHED", 
								address.getIPAddressId());
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.INSTANCE_DELETE_TIMEOUT);
					} else if (state == IPAddress.State.AVAILABLE) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "ADDRESS_AVAILABLE", 
								address.getIPAddressId());
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.ADDRESS_CREATE_TIMEOUT);
					} else {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "ADDRESS_IS", 
								new Object[]{address.getIPAddressId(), address.getState()});
					}
					// Each remaining address, whatever its state, is checked against
					// optionalNodeIds; one address on an unlisted instance is enough to clear the
					// flag.
					if (optionalOnly && ! optionalNodeIds.contains(address.getInstanceId())) {
						optionalOnly = false;
					}
				}
			}
			if (volumes.size() > 0) {
				iaas.describeVolumes(volumes);
				for (Iterator<Volume> iterator = volumes.iterator(); iterator.hasNext(); ) {
					Volume volume = iterator.next();
					Volume.State state = volume.getState();
					if (state == Volume.State.DELETED) {
						iterator.remove();
					} else if (state == Volume.State.CREATING) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "VOLUME_CREATED", 
								volume.getVolumeId());
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.VOLUME_CREATE_TIMEOUT);
					} else if (state == Volume.State.ATTACHED || state == Volume.State.DETACHING) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "VOLUME_MOUNTED", 
								volume.getVolumeId());
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.INSTANCE_DELETE_TIMEOUT);
					} else if (state == Volume.State.AVAILABLE) {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "VOLUME_AVAILABLE", 
								volume.getVolumeId());
						timeout = setTimeout(timeout, IaaSConfig.ProviderConfig.ProviderConfigConstants.VOLUME_CREATE_TIMEOUT);
					} else {
						logger.logp(Level.INFO, CLASS_NAME, 
								"destroyResources", "VOLUME_IS", 
								new Object[]{volume.getVolumeId(), state});
					}
					// Same ownership check as for addresses, applied to each remaining volume.
					if (optionalOnly && ! optionalNodeIds.contains(volume.getInstanceId())) {
						optionalOnly = false;
					}
				}
			}
		} catch (IaaSException e) {
			/*
			 * FFDC:  This is a non-recoverable error.  We log this error and send an HTTP exception to tell the user that
			 * destroy is a total failure.
			 */
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "313", this, new Object[] {optionalNodes, iaas, restClient});
			IaaSException failure = e;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, 
						"destroyResources",
						"Generating exception: Caught exception while destroying addresses and volumes: ", 
						new Object[]{deployment.getDeploymentURI(), failure});
			}
			// Any IaaSException from either describe call ends the whole call as HTTP 500, with
			// the original exception kept as the cause.
			throw new HttpException (HttpURLConnection.HTTP_INTERNAL_ERROR, "", failure);
		}
		
		// This is the normal completion path: everything collected on the first call has been
		// removed from the lists.
		if (addresses.isEmpty() && volumes.isEmpty() && services.isEmpty()) {
			return true;
		}
		if (optionalOnly) {
			return true;
		}
		/**
		 * still some work to do.  Is timeout exceeded?
		 */
		long currentTime = System.currentTimeMillis();
		// Example: timeout 600000 with the object created 700000 ms ago throws; created 300000 ms
		// ago the method returns false so the caller can try again.
		long duration = currentTime - startTime;
		if (duration >= timeout) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, 
						"destroyResources", 
						"Generating exception: Destroy timeout {0} exceeded for {1}", 
						new Object[]{timeout, deployment.getDeploymentURI()});
			}
			// The message carries the timeout in milliseconds that was exceeded.
			throw new IaaSException(IaaSFactory.getMessageForRequestLocale("EXCEEDED_DESTROY_TIMEOUT", timeout), 
					"EXCEEDED_DESTROY_TIMEOUT", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}
		// Work remains within the time limit; the caller is expected to call again, and the next
		// call repeats the delete requests and status checks.
		return false;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	JSONObject getDeploymentInfo(Deployment deployment, final RestClient restClient) {
		
		String deploymentId = null;
		JSONObject deployService = (JSONObject)deployment.getDeployment().get("services");
		if(deployService!=null) {
			String deploymentUri = (String)deployService.get("deployment");
	
				if(deploymentUri !=null) {
						int deployStart = deploymentUri.indexOf("/d-");
						if (deployStart > -1) {
							// Skips the slash so the id starts at "d-".
							deployStart++;
							int deployStop = deploymentUri.indexOf('/', deployStart);
							if (deployStop > -1) {
								deploymentId = deploymentUri.substring(deployStart,deployStop);
							} else {
								deploymentId = deploymentUri.substring(deployStart);
							}
						}
				} 
		}
		String cloudGroup = null;
		try {
			JSONObject topoDoc = getTopoDoc(restClient);
			// A missing topology or meta-data section leaves the cloud group null instead of
			// throwing.
			JSONObject metaData = topoDoc == null ? null : (JSONObject) topoDoc.get("meta-data");
			cloudGroup = metaData == null ? null : (String) metaData.get(CLOUDGROUP);
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CLASS_NAME, 
						"getDeploymentInfo", 
						"Searching for cloudGroup, got topoDoc {0} and meta-data: {1}", 
						new Object[]{topoDoc, metaData});
			}
		} catch (HttpException e) {
			/**
			 * FFDC: The failure is logged and the cloud group stays null.
			 */
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "375", this, new Object[] {deployment, restClient});
			logger.logp(Level.FINE, CLASS_NAME, "getDeploymentInfo", "Exception retrieving topology to get cloudGroup: {0}",
					e);
		}
		JSONObject deploymentInfo = new JSONObject();
		deploymentInfo.put("deployment_id", deploymentId);
		deploymentInfo.put("cloud_group", cloudGroup);		
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME,
					"getDeploymentInfo", "Loaded JSON object with deploymentId: {0} and CloudGroup: {1}",
					new Object[]{deploymentId,cloudGroup});
		}
	
		return deploymentInfo;
	}
	
	/**
	 * Check if a registry service should be unprovisioned. The algorithm for this is:
	 * <ul>
	 *  <li> look for topology.json of this deployment
	 *  <li> if topology.json has a non-null service-registry element then
	 *     use GenericPostProvisioner.instance().unprovision()
	 *  <li> else
	 *     return
	 * @param restClient the rest client object.
	 * @throws HttpException for networking errors
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void deleteRegistryIfSS(final RestClient restClient) throws HttpException
	{  
		final String METHOD = "deleteRegistryIfSS";


		// The topology is fetched again on every call, so the unprovision step runs on each
		// destroyResources call for as long as the document has a service-registry entry.
		JSONObject topoDoc = getTopoDoc(restClient);
		if (topoDoc != null) {
			JSONArray serviceRegistry = (JSONArray)topoDoc.get("service-registry");
			if (serviceRegistry != null) {
				logger.logp(Level.FINE, CLASS_NAME, 
						METHOD, "Found service registry config. Executing GenericPostProvisioner to unprovision");
				GenericPostProvisioner genPostProvisioner = GenericPostProvisioner.instance();
				genPostProvisioner.unprovision(topoDoc, deployment.getDeployment(), restClient);
			}
		} else {
			logger.logp(Level.FINE, CLASS_NAME, 
					METHOD, "topology doc was null");			
		}
	}



	/**
	 * Builds the storehouse URL user/deployments/{deploymentId}/topology.json from the id given to
	 * the constructor, not the one parsed in getDeploymentInfo. It returns null when there is no
	 * factory instance or the status is anything but 200; other statuses are only logged.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private JSONObject getTopoDoc(final RestClient restClient) throws HttpException
	{
		JSONObject topoDoc = null;
		IaaSFactory iaasfactory = IaaSFactory.instance();
		if(iaasfactory != null) {
			URI topologyDocUrl = 
					UriBuilder.fromUri(iaasfactory.getStorehouseUrl()).path(
							new StringBuilder("user/deployments/").append(deploymentId).append("/topology.json").toString()).build();
			ClientResponse response = 
					restClient.resource(topologyDocUrl).accept(MediaType.APPLICATION_JSON).get();
			int rc = response.getStatusCode();
			if ( rc == HttpURLConnection.HTTP_OK  ) {
				topoDoc = response.getEntity(JSONObject.class);
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getTopoDoc", 
						new StringBuilder().append("topologyDocUrl: ").append(topologyDocUrl).
						append("; rc: ").append(rc).toString());
			}
		}
		return topoDoc;
	}
	
	/**
	 * 
	 * @param timeout the timeout to be lifted if the IaaSConfig contains a larger timeout.
	 * @param configConstant the deployment.getIaaSConfig().getProviderConfig() constant to look up.
	 * @return the larger timeout.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private long setTimeout (final long timeout,
			final IaaSConfig.ProviderConfig.ProviderConfigConstants configConstant) {

		/**
		 * Lift the timeout if the provider config has a larger one.
		 */
		IaaSConfig.ProviderConfig providerConfig =
				deployment.getIaaSConfig().getProviderConfig();
		// The config value is cast to Long; when it is absent the timeout is returned unchanged.
		// Example: timeout 300000 with a configured 600000 returns 600000, and timeout 900000 with
		// the same config stays 900000.
		Long value = (Long) providerConfig.get(configConstant);
		if (value == null) {
			return timeout;
		}
		return Math.max(timeout, value);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private List<IPAddress> collectAddresses ( ) {
		List<Instance> instances = deployment.getInstances();
		ArrayList<IPAddress> addresses = new ArrayList<>(instances.size());
		for (Instance instance : instances) {
			List<IPAddress> ipaddrs = instance.getIPAddresses();
			if (ipaddrs.size() == 0) {
				continue;
			}
			for (IPAddress ipaddr : ipaddrs) {
				if (ipaddr.get(IPAddress.IPAddressConstants.REF) != null) {
					continue;
				}
				addresses.add(ipaddr);
			}
		}
		return addresses;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private List<Volume> collectVolumes ( ) {
		List<Instance> instances = deployment.getInstances();
		ArrayList<Volume> filteredVolumes = new ArrayList<>(instances.size());
		for (Instance instance : instances) {
			List<Volume> iVolumes = instance.getVolumes();
			if (iVolumes.size() == 0) {
				continue;
			}
			for (Volume v : iVolumes) {
				if (v.get(Volume.VolumeConstants.REF) != null) {
					continue;
				}
				filteredVolumes.add(v);
			}
		}
		return filteredVolumes;
	}
	
	/**
	 * Issues the IaaS destroy for the whole deployment on every call; a failure is logged as
	 * SEVERE and not rethrown, so status polling still runs. All instances are then tracked (no
	 * exclusions), and isDestroyed blocks until they terminate, time runs out or the thread is
	 * interrupted.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean destroyDeployment(final IaaS iaas,
			final RestClientx restClient) throws HttpException, TimeoutException, IaaSException {

		try {
			deployment.refresh(restClient);
			iaas.destroyDeployment(deployment);
		} catch (IaaSException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "483", this, new Object[] {iaas, restClient});
			logger.logp(Level.SEVERE, CLASS_NAME, 
					"destroyDeployment", 
					"ERROR_DESTROYING_INSTANCES_FOR_DD", 
					deployment.getDeploymentURI ( ));
		}
		nodes = getNodes(null);
		return isDestroyed(nodes, iaas, restClient);
	}

	
	/**
	 * Destroys every instance except those whose ids are in excludeNodes. The node list is rebuilt
	 * from the refreshed document on each call, but the destroy request itself is sent once; later
	 * calls only poll through isDestroyed.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean destroyNodes(List<String> excludeNodes,
			final IaaS iaas,
			final RestClientx restClient) throws HttpException, IaaSException {
		deployment.refresh(restClient);
		
		if (excludeNodes == null) {
            excludeNodes = Collections.<String>emptyList ();
        }
		nodes = getNodes(excludeNodes);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"destroyNodes", 
					new StringBuilder().append("Preparing to destroy ")
						.append(nodes.size()).append(" nodes").toString());
		}
		try {
			// With no nodes left nothing is sent and isDestroyed returns true at once; after a
			// failed request destroyStarted stays false so the next call tries again.
			if (nodes.size() > 0 && ! destroyStarted) {
				iaas.destroy(nodes);
				destroyStarted = true;
			}
		} catch (IaaSException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "507", this, new Object[] {excludeNodes, iaas, restClient});
			logger.logp(Level.SEVERE, CLASS_NAME, 
					"destroyNodes", 
					"ERROR_DESTROYING_INSTANCES_FOR_DD", 
					deployment.getDeploymentURI ( ));
		}
		return isDestroyed(nodes, iaas, restClient);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean isDestroyed (final Collection<Instance> nodes, 
			final IaaS iaas,
			final RestClientx client) throws IaaSException, HttpException {

		if (nodes.size() == 0) {
			return true;
		}
		// The provider config, when present, replaces the ten-minute default outright rather than
		// being combined with it.
		long timeout = DEFAULT_DELETE_TIMEOUT;
		IaaSConfig.ProviderConfig providerConfig = deployment.getIaaSConfig().getProviderConfig();
		if (providerConfig != null) {
			Long providerTimeout = (Long)providerConfig.get(IaaSConfig.ProviderConfig.ProviderConfigConstants.INSTANCE_DELETE_TIMEOUT);
			if (providerTimeout != null) {
				timeout = providerTimeout;
			}
		}
		long currentTime;
		// Because elapsed time counts from construction, a call made after the timeout has already
		// passed skips the loop and returns false without describing anything.
		while ((currentTime = System.currentTimeMillis()) - startTime <= timeout) {
			boolean change = false;
			// Snapshot of the states before describe; after describe, the value put returns is the
			// old state, which is how a change is detected. The map also keeps final states of
			// nodes already removed, for the document update below.
			final Map<String, Instance.State> states = new HashMap<String, Instance.State>();
			for (Instance node : nodes) {
				states.put(node.getInstanceId(), node.getState());
			}
			try {
				iaas.describe(nodes);
			} catch (IaaSException e) {
				/*
				 * FFDC:  This is a non-recoverable exception.  We log the error and rethrow it.
				 */
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "540", this, new Object[] {nodes, iaas, client});
				IaaSException failure = e;
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, 
							"isDestroyed",
							"Generating exception: Caught exception during describe nodes: ", 
							new Object[]{deployment.getDeploymentURI(), failure});
				}
				throw failure;
			}
			// Iterating over a HashSet copy lets nodes.remove run inside the loop without
			// disturbing the iteration.
			for (Iterator<Instance> iterator = new HashSet<Instance>(nodes).iterator(); iterator.hasNext(); ) {
				Instance n = iterator.next();
				Instance.State state = n.getState();
				Object previous = states.put(n.getInstanceId(), state);
				if (! state.equals(previous)) {
					change = true;
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, 
							"isDestroyed",
							new StringBuilder().append("Node: ").append(n).
							append(" is in state: ").append(state).toString());
				}
				// Only TERMINATED removes a node; every other listed state, FAILED and ERROR
				// included, keeps it in the poll.
				switch (state) {
					case LAUNCHING:
					case FAILED:
					case REGISTERING:
					case RUNNING:
					case TERMINATING:
					case TRANSFERRING:
					case STARTING:
					case STOPPING:
					case STOPPED:
					case ERROR:
					case UNKNOWN: {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, 
									"isDestroyed",
									"Node is not destroyed: {0}",
									n);
						}
						break;
					}
					case TERMINATED: {
						nodes.remove(n);
						break;
					}
				}
			}
			// The deployment document is written only on polls where some state changed, not on
			// every cycle.
			if (change) {
				ContentUpdater contentUpdater =
					new ContentUpdater () {
					    static final long serialVersionUID = -8657199905312248109L;
					    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					    public JSONArtifact update (JSONArtifact entity) 
							throws HttpException {
						    /*
						     * Refresh the deployment in case another update changed its ETag.
						     */

						    deployment.refresh(client);
						    
						    // Copies each polled state onto the matching instance; instances with
						    // no entry in the map are left untouched.
						    List<Instance> instances = deployment.getInstances();
						    for (Instance instance : instances) {
							    Instance.State state = states.get(instance.getInstanceId());
							    // update deployment.json with current instance state
							    if (state != null) {
								    instance.setState(state);

								    // also update the role details in deployment.json
								    List<Role> roles = deployment.getRolesByInstance(instance.getInstanceId());
								    if (roles != null) {
									    for (Role role : roles) {
                                            // Only STOPPING and STOPPED are mirrored onto the
                                            // instance's roles; any other instance state leaves
                                            // role states as they are.
                                            if (Instance.State.STOPPING.equals(state)) {
                                                role.setState(Role.State.STOPPING);
                                            } else if (Instance.State.STOPPED.equals(state)) {
                                                role.setState(Role.State.STOPPED);
                                            }
                                        }
								    }
							    }
						    }
						    return deployment.getDeployment();
					    }
				    };
				    
				deployment.updateDeploymentDoc(client, contentUpdater);
			}
			// Checked after the document update so the final TERMINATED states are recorded before
			// returning.
			if (nodes.isEmpty()) {
				return true;
			}
			try {
				// An interrupt is logged, the interrupt flag is restored, and polling stops.
				Thread.sleep(RERESH_TIME);
			} catch (InterruptedException e) {
				/**
				 * FFDC:  This exception is logged, then polling stops.
				 */
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances", "615", this, new Object[] {nodes, iaas, client});
				// The interrupt flag is restored so the caller can see it, and the break reaches
				// the same false return as a timeout.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Reached both on timeout and on interrupt; the method returns false rather than throwing.
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"isDestroyed",
					"Generating exception: Destroy timeout exceeded: ", 
					new Object[]{deployment.getDeploymentURI(), timeout});
		}
		return false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private List<Instance> getNodes (final List<String> excludeNodes) {

		List<Instance> instances = deployment.getInstances();
		List<Instance> filteredNodes = Collections.<Instance>emptyList ();
		if (instances.size() > 0) {
			filteredNodes = new ArrayList<Instance>(instances.size());
			for (Instance instance : instances) {
				if (excludeNodes != null && 
						excludeNodes.contains(instance.get(Instance.InstanceConstants.ID))) {
					continue;
				}
				String id = (String)instance.get(Instance.InstanceConstants.ID);
				Instance.State state = instance.getState();
				if (id != null) {
					Instance n = new Instance ( );
					n.put(Instance.InstanceConstants.ID, id);
					n.setState(state);
					filteredNodes.add(n);
				}
			}
		}
		return filteredNodes;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean markDesired (final RestClientx restClient) throws HttpException {

		/*
		 * Refresh the deployment if it has no ETag yet.
		 */
		if (deployment.getDeploymentResource().getETag() == null) {
			// The updater below refreshes again in any case; this refresh only runs when the
			// resource has no ETag yet.
			deployment.refresh(restClient);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"markDesired",
					"Setting deployment state to TERMINATING");
		}				

		ContentUpdater contentUpdater = 
				new ContentUpdater () {
					static final long serialVersionUID = 256706687324671068L;
					@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					public JSONArtifact update (JSONArtifact entity) 
						throws HttpException
						{
						    deployment.refresh(restClient);
						    // A deployment already TERMINATED is left as is and the updater
						    // returns null; otherwise actual becomes TERMINATING and desired
						    // TERMINATED.
						    if (!Deployment.State.TERMINATED.equals(deployment.getActualState())) {
						    	deployment.setActualState(Deployment.State.TERMINATING);
							    deployment.setDesiredState(Deployment.State.TERMINATED);
							    return deployment.getDeployment();
						    }
							return null;
						}
					};

		// Unlike markTerminated and markRunning, this returns the result of the document update
		// rather than a fixed true.
		return deployment.updateDeploymentDoc(restClient, contentUpdater);
	}
	
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean markTerminated (final RestClientx restClient) throws HttpException {

		
		// Computed once, outside the updater, so every role stamped below gets the same timestamp
		// even if the updater runs more than once.
		final String latestUpdate = DateUtils.formatIso8601Date(new Date());
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, 
					"markTerminated",
					"Setting deployment desired state to TERMINATED");
		}				

		ContentUpdater contentUpdater = 
				new ContentUpdater () {
					static final long serialVersionUID = -5275751164935625123L;
					@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					public JSONArtifact update (JSONArtifact entity) 
						throws HttpException {
						// Forces the deployment, every instance and every role to TERMINATED, and
						// returns null when all of them already were.
						deployment.refresh(restClient);
						boolean dirty = false;

						if (!Deployment.State.TERMINATED.equals(deployment.getActualState())) {
							deployment.setActualState(Deployment.State.TERMINATED);
							deployment.setDesiredState(Deployment.State.TERMINATED);
							dirty = true;
						}
						List<Instance> instances = deployment.getInstances();

						for (Instance instance : instances) {
							if ( !Instance.State.TERMINATED.equals(instance.getState()) ) {
								instance.setState(Instance.State.TERMINATED);
								dirty = true;
							}
						}
						List<Role> roles = deployment.getRoles();
						for (Role role : roles) {
							// The value returned by role.setState is compared with TERMINATED, so
							// LAST_UPDATE is stamped only on roles that were not already
							// terminated.
							if (!Role.State.TERMINATED.equals(role.setState(Role.State.TERMINATED))) {
								role.put(Role.RoleConstants.LAST_UPDATE, latestUpdate);
								dirty = true;
							}
						}
						if (dirty) {
							return deployment.getDeployment();
						}
						return null;
					}
				};

		deployment.updateDeploymentDoc(restClient, contentUpdater);
		// Always true; the outcome of updateDeploymentDoc is not passed on.
		return true;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean markRunning (final RestClientx restClient) throws HttpException {

		// Same ETag-gated refresh as markDesired; the updater refreshes again before editing.
		if (deployment.getDeploymentResource().getETag() == null) {
			deployment.refresh(restClient);
		}
		ContentUpdater contentUpdater = 
				new ContentUpdater () {
					static final long serialVersionUID = -5306462749144834621L;
					@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					public JSONArtifact update (JSONArtifact entity) 
						throws HttpException {
						deployment.refresh(restClient);						
						// A deployment that is already running is left alone and the updater
						// returns null; the timestamp is taken inside the updater, so each run
						// gets a fresh one.
						if ( !deployment.isCurrentlyRunning() ) {
							final String latestUpdate = DateUtils.formatIso8601Date(new Date());
							deployment.setActualState(Deployment.State.RUNNING);
							deployment.put(Deployment.DeploymentConstants.LAST_UPDATE, latestUpdate);
							return deployment.getDeployment();
						}
						return null;
					}
				};
		deployment.updateDeploymentDoc(restClient, contentUpdater);
		return true;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void updateStatus (final RestClientx restClient, 
			final IaaS iaas) throws HttpException, IaaSException {
		// update may throw only HttpException, so a describe failure inside it is parked here and
		// rethrown after updateDeploymentDoc returns.
		final AtomicReference<IaaSException> iaasException = 
				new AtomicReference<IaaSException>();
		ContentUpdater contentUpdater = 
				new ContentUpdater () {
					static final long serialVersionUID = 4345073016457942740L;
					@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					public JSONArtifact update (JSONArtifact entity) 
						throws HttpException {
						deployment.refresh(restClient);
						// Nodes are rebuilt from the freshly refreshed document, so the status
						// reflects every instance, not the nodes field.
						List<Instance> nodes = getNodes(null);
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, 
									"updateStatus",
									new StringBuilder().append("Updating status for ")
										.append(nodes.size()).append(" nodes").toString());
						}				
						if (nodes.isEmpty()) {
							return null;
						}
						try {
							iaas.describe(nodes);
						} catch (IaaSException e) {
							/**
							 * FFDC:  This is a non-recoverable exception.  We were unable to update the status 
							 * of the compute instances after deleting them.
							 */
							FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.StopInstances$5", "771", this, new Object[] {entity});
							IaaSException failure = e;
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, 
										"updateStatus",
										"Generating exception: Caught exception during describe nodes: ", 
										new Object[]{deployment.getDeploymentURI(), failure});
							}
							iaasException.set(new IaaSException(IaaSFactory.getMessageForRequestLocale("FAILED_TO_UPDATE_STATUS"), 
									"FAILED_TO_UPDATE_STATUS", "com.ibm.maestro.iaas.i18n.iaasmessages", null));
							// Returning null leaves the document unedited; the stored exception is
							// thrown once the update call completes.
							return null;
						}
						
						// Maps each instance id to its polled state so the role loop can look up
						// the state of the node behind each role.
						final HashMap<String, Instance.State> nodeStates = new HashMap<String, Instance.State>();
						for (Instance n : nodes) {
							nodeStates.put(n.getInstanceId(), n.getState());
						}
						final String latestUpdate = DateUtils.formatIso8601Date(new Date( ));
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, 
									"updateStatus",
									"Setting deployment actual state to TERMINATING");
						}				
						deployment.setActualState(Deployment.State.TERMINATING);
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, 
									"updateStatus",
									"Setting deployment desired state to TERMINATED");
						}				
						deployment.setDesiredState(Deployment.State.TERMINATED);
						deployment.put(Deployment.DeploymentConstants.LAST_UPDATE, latestUpdate);
						for (Instance n : nodes) {
							Instance instance = deployment.getInstance((String)n.get(Instance.InstanceConstants.ID));
							Instance.State newStatus = n.getState();
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, 
										"updateStatus",
										new StringBuilder().append("Setting status for instance ")
											.append(n.get(Instance.InstanceConstants.ID)).append(" to ")
											.append(newStatus).toString());
							}				
							// LAST_UPDATE is stamped only when the state returned by setState
							// differs from the polled state.
							Object oldStatus = instance.setState(newStatus);
							if (! oldStatus.equals(newStatus)) {
								instance.put(Instance.InstanceConstants.LAST_UPDATE, 
										latestUpdate);
							}
							// This role loop sits inside the node loop, so it runs once per node
							// and gives the same result each time.
							List<Role> roles = deployment.getRoles();
							if (roles != null && roles.size() > 0) {
								for (Role role : roles) {
									String node = (String)role.get(Role.RoleConstants.NODE);
									Instance.State nodeState = nodeStates.get(node);
									// A role whose node id is not among the polled nodes counts as
									// TERMINATED. Example: a role naming a node absent from
									// nodeStates gets Role.State.TERMINATED.
									if (nodeState == null) {
										nodeState = Instance.State.TERMINATED;
									}
									if (Instance.State.TERMINATED.equals(nodeState)) {
										if (!Role.State.TERMINATED.equals(role.setState(Role.State.TERMINATED))) {
											role.put(Role.RoleConstants.LAST_UPDATE, latestUpdate);
										}
									}
								}
							}
						}
						return deployment.getDeployment();
					}
				};

			deployment.updateDeploymentDoc(restClient, contentUpdater);
			// Surfaces a describe failure that was caught inside the updater, after the document
			// update has finished.
			IaaSException ie = iaasException.get();
			if (ie != null) {
				throw ie;
			}
		}
		
		
		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public Deployment getDeployment(){
			return this.deployment; 
			
		}
	
}
