/*
 * Implements an IaaSProvider on top of WCAClient, a REST client for a remote cloud manager that
 * groups virtual machines into virtual systems built from patterns of parts. Deployment creation
 * takes one of two paths. It either builds a new virtual system from a temporary pattern and
 * records the system id in the deployment document, or it adds machines to the system whose id the
 * document already holds. Describe, destroy, stop and reboot list the remote systems and their
 * machines, match each node to a machine by identifier, and turn status codes into Instance states
 * through a static table. Every operation first calls getClient, which also stores the client in a
 * shared field that later helpers read, so the injected CommonService and UserService must be
 * bound before any operation runs.
 */
package com.ibm.maestro.iaas.wca;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Volume;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSProvider;
import com.ibm.maestro.iaas.UnsupportedIaaSException;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * The only per-request state is the client field, which each getClient call replaces. Helpers that
 * read that field rather than a parameter see whichever client was created last on this instance.
 */
public class WCAIaaS implements IaaSProvider {
	private static final String				CLASS_NAME			= WCAIaaS.class.getCanonicalName();
	/**
	 * SEVERE entries such as VS_NOT_FOUND pass message keys, which java.util.logging resolves
	 * through this logger's resource bundle.
	 */
	private static final Logger				logger				= Logger.getLogger(CLASS_NAME, "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages");

	/**
	 * Size cap for a single disk, in the units of the storage template's size field.
	 * createVirtualSystem uses it to work out how many disks to create for each storage entry.
	 */
	protected static final int				MAX_DISK_SIZE		= 256;

	public static final String				eol					= System.getProperty("line.separator");

	/**
	 * Maps status codes reported for machines and virtual systems to Instance states. getState is
	 * the only reader, and it turns a missing code into UNKNOWN. Several codes share one state;
	 * for example, both deletion codes give TERMINATING.
	 */
	private static final HashMap<String, Instance.State>	NODE_STATE_MAP;

	static {
		NODE_STATE_MAP = new HashMap<String, Instance.State>();
		NODE_STATE_MAP.put("RM01017", Instance.State.LAUNCHING); // Virtual
																	// machine
																	// is
																	// created
		NODE_STATE_MAP.put("RM01000", Instance.State.LAUNCHING); // VM
																	// data
																	// checking
		NODE_STATE_MAP.put("RM01001", Instance.State.LAUNCHING); // image
																	// locating
		NODE_STATE_MAP.put("RM01002", Instance.State.LAUNCHING); // Virtual
																	// machine
																	// performing
																	// placement
																	// action
		NODE_STATE_MAP.put("RM01003", Instance.State.TRANSFERRING); // image
																	// recalling
		NODE_STATE_MAP.put("RM01004", Instance.State.TRANSFERRING); // image
																	// transfer
		NODE_STATE_MAP.put("RM01037", Instance.State.REGISTERING); // VM
																	// registration
		NODE_STATE_MAP.put("RM01038", Instance.State.REGISTERING); // VM
																	// registration
		NODE_STATE_MAP.put("RM01022", Instance.State.REGISTERING); // identify
																	// ip address
		NODE_STATE_MAP.put("RM01072", Instance.State.STARTING); // VM StartPending
		NODE_STATE_MAP.put("RM01005", Instance.State.STARTING); // VM starting
		NODE_STATE_MAP.put("RM01006", Instance.State.RUNNING); // VM running
		NODE_STATE_MAP.put("RM01024", Instance.State.TERMINATING); // VM deleting
		NODE_STATE_MAP.put("RM01023", Instance.State.TERMINATING); // deleting
																	// ip address
		NODE_STATE_MAP.put("RM01069", Instance.State.TERMINATED); // VM
																	// deleted
		NODE_STATE_MAP.put("RM01010", Instance.State.STOPPING); // VM stopping
		NODE_STATE_MAP.put("RM01011", Instance.State.STOPPED); // VM stopped
		NODE_STATE_MAP.put("RM01013", Instance.State.FAILED); // VM failed
		NODE_STATE_MAP.put("RM01014", Instance.State.FAILED); // Virtual machine
																// error
	}

	/**
	 * Set only by init. The getClient form without a deployment builds clients from it; the
	 * deployment form ignores it and uses the deployment's own provider config.
	 */
	private IaaSConfig.ProviderConfig		providerConfig;
	/**
	 * Replaced by every getClient call. setVmInfoInInstance and the two-argument id lookups read
	 * this field rather than a local client, so getClient must already have run in the same
	 * operation.
	 */
	private WCAClient					client;

	/**
	 * Both services arrive through the set and unset methods below and stay null until bound.
	 * getRestClient and the message helpers dereference them, and getClient hands them to
	 * WCAClient.
	 */
	private CommonService					commonService		= null;
	private UserService						userService			= null;

	static final long						serialVersionUID	= -4760570600207131185L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public WCAIaaS() {

	}

	/**
	 * Builds a client from the init-time provider config, stores it in the shared field and
	 * returns it. An IllegalArgumentException from the constructor goes to FFDC and is rethrown as
	 * an IaaSException whose text is messagekey looked up in bundle for the request locale. Any
	 * other exception passes through unchanged.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private WCAClient getClient(String messagekey, String bundle) throws IaaSException {

		try {
			client = new WCAClient(commonService, userService, providerConfig);
		}
		catch (IllegalArgumentException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "96", this, new Object[] { messagekey, bundle });
			String translated = commonService.getMessageForRequestLocale(bundle, this.getClass().getClassLoader(), messagekey, null);
			throw new IaaSException(translated, messagekey, bundle, null);
		}

		return client;
	}

	/**
	 * Same as the form above, but configured from the provider config inside the given deployment
	 * document. Calls made for a deployment therefore reach whatever provider that document
	 * configures.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private WCAClient getClient(String messagekey, String bundle, Deployment deploymentDoc) throws IaaSException {
		IaaSConfig.ProviderConfig deploymentProviderConfig = deploymentDoc.getIaaSConfig().getProviderConfig();

		try {
			client = new WCAClient(commonService, userService, deploymentProviderConfig);
		}
		catch (IllegalArgumentException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "107", this, new Object[] { messagekey, bundle, deploymentDoc });
			String translated = commonService.getMessageForRequestLocale(bundle, this.getClass().getClassLoader(), messagekey, null);
			throw new IaaSException(translated, messagekey, bundle, null);
		}

		return client;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return "WCA";
	}

	/**
	 * Only stores the config, with no validation here. A config that WCAClient rejects surfaces
	 * later as an IaaSException from getClient.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void init(IaaSConfig.ProviderConfig providerConfig) throws IaaSException {
		this.providerConfig = providerConfig;
	}

	/*
	 * Creates a new virtual system for the deployment, or adds virtual machines to the
	 * virtual system whose id is already in the deployment doc.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<Instance, Map<String, Object>> create(Collection<Map<String, Object>> imageConfigs, Deployment deployment) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "create", "Creating/updating a deployment with imageConfigs: " + imageConfigs);
		}

		WCAClient client = getClient("DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", deployment);

		Map<Instance, Map<String, Object>> nodeMap = new HashMap<Instance, Map<String, Object>>(imageConfigs.size());
		JSONObject vs = null;

		String vsId = null;
		final RestClientx restClient = getRestClient();

		// The stored system id is read only when there is something to deploy. With no image
		// configs, vsId stays null and createVirtualSystem runs an empty loop; it finds no
		// deployment id and throws the deployment error logged as MISSING_NAME.
		if (imageConfigs.size() > 0) {
			vsId = deployment.getVirtualSystemId();
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "create", "vs id from deployment doc is: " + vsId);
			}
		}

		if (vsId == null)
			vs = createVirtualSystem(client, restClient, imageConfigs, nodeMap, deployment);
		else {
			// An id that is recorded in the document but unknown to the client is a hard failure;
			// no replacement system is created.
			vs = client.getVirtualSystem(vsId);

			if (vs == null) {
				// There was an id in the deployment doc but no vs in WCA
				logger.logp(Level.SEVERE, CLASS_NAME, "create", "VS_NOT_FOUND");
				throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}
			addVirtualMachineToVirtualSystem(client, vs, imageConfigs, nodeMap);
		}

		// On both paths only the in-memory deployment object receives the appliance details here.
		JSONObject applianceInfo = client.getApplianceInfo();
		setApplianceInfoInDeploymentDoc(applianceInfo, deployment);

		Set<Instance> nodes = nodeMap.keySet();
		for (Instance node : nodes) {
			String nodeId = (String) node.get(Instance.InstanceConstants.ID);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "create", "   node id is: " + nodeId);
			}
		}

		// Each key is a new LAUNCHING Instance carrying a part or machine id under VM_ID, and each
		// value is the image config it came from. When the existing system is in an unusable
		// state, the map comes back empty.
		return nodeMap;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	private JSONObject createVirtualSystem(WCAClient client, final RestClientx restClient, Collection<Map<String, Object>> imageConfigs,
			Map<Instance, Map<String, Object>> nodeMap, final Deployment deployment) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "Creating a virtual system");
		}

		String deploymentID = null;
		String locale = null;

		// Holds per-part user data keyed by the pattern part id as a string. All of it is sent in
		// a single createVirtualSystem call once every image has been added.
		Map<String, Map<String, Object>> partDataMap = new HashMap<String, Map<String, Object>>(imageConfigs.size());

		// The temporary pattern is created before the try, so the finally block deletes it on
		// every exit path once it exists. If createPattern itself fails, there is nothing to
		// delete.
		Long patternId = client.createPattern();

		try {
			JSONObject t;

			// Go through each image and get a part id for it
			String deploymentURL = null;
			for (Map<String, Object> imageConfig : imageConfigs) {
				Object imageId = imageConfig.get("image-id");
				// A part id of -1 means no part matched the image. It aborts the whole deployment
				// with a message from this provider's own bundle.
				Long partId = client.getPartFromImage(imageId.toString());

				if (partId == -1) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "no parts found for imageId: " + imageId);
					}
					logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_GET_PART_FROM_IMAGE");
					String translated = getTranslatedWCAIaaSMessage("FAILED_TO_GET_PART_FROM_IMAGE", null);
					throw new IaaSException(translated, "FAILED_TO_GET_PART_FROM_IMAGE",
							"com.ibm.maestro.iaas.wca.i18n.iaaswcamessages", (Object[]) null);
				}

				// The returned object's id is the pattern-part id that ties this image's
				// properties, disks and user data together.
				t = client.addPartToPattern(patternId.toString(), partId.toString());
				if (t == null || t.get("id") == null) {
					logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_ADD_PART_TO_PATTERN");
					throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
				}

				// The pattern is read back after each addition so the new part can be found by
				// that id and its physproccnt property read. osPart stays null if the id is absent
				// from the parts list.
				JSONObject patternInfoNew = client.getPattern(patternId.toString());

				JSONArray parts = (JSONArray) patternInfoNew.get("parts");
				Number patternPartId = (Number) t.get("id");
				Iterator<JSONObject> partsIterator = parts.iterator();
				JSONObject osPart = null;
				while (partsIterator.hasNext()) {
					JSONObject part = partsIterator.next();
					if (patternPartId.equals(part.get("id"))) {
						osPart = part;
						break;
					}
				}

				JSONArray props = (JSONArray) osPart.get("properties");
				Iterator<JSONObject> propIterator = props.iterator();
				String physproccnt = null;
				while (propIterator.hasNext()) {
					JSONObject prop = propIterator.next();
					if (((String) prop.get("key")).equals("physproccnt")) {
						physproccnt = (String) prop.get("value");
						break;
					}
				}

				// This is the image config's own map, modified in place. The caller's config
				// therefore also gains memsize, numvcpus and the other keys added below.
				Map<String, Object> userDataMap = (Map<String, Object>) imageConfig.get("userData");
				Number  i  = (Number) imageConfig.get("memory") ;
				Integer memory = i.intValue();
				// Memory below 512 is raised to 512, so 256 is sent as "512"; larger values pass
				// through as their decimal text.
				if (memory < 512)
					memory = 512;
				userDataMap.put("memsize", memory + "");

				// round the cpu value up to a supported vcpu count
				i = (Number) imageConfig.get("cpu");
				// Cpu counts are normalised to 1, 2, 4 or 8. A value of 3 becomes 4 and values
				// from 5 to 7 become 8, so a request of 6 is sent as "8".
				Integer cpu = i.intValue();
				if (cpu == 3)
					cpu = 4;
				else if ( cpu > 4 && cpu < 8) 
					cpu = 8;  

				// Anything still outside 1 to 8 after rounding, such as 0, a negative count or 12,
				// fails the deployment.
				if (cpu <= 0 || cpu > 8) {
					logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "INVALID_RESOURCE_SETTING", new Object[] { "cpu", cpu });
					throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
				}

				userDataMap.put("numvcpus", cpu + "");

				if (physproccnt != null) {
					// Caps the physical cpu value so there are at most 10 vcpus per physical cpu.
					// For example, cpu 8 with physproccnt "0.5" gives a ratio of 16, so pcpu
					// becomes 0.8 and "0.8" is stored; with "1" the ratio is 8 and "1.0" is
					// stored. A zero or negative value skips the check and is stored as parsed.
					double pcpu = Double.parseDouble(physproccnt);
					// ensure the virtual to physical cpu ratio does not exceed 10:1
					if (pcpu > 0 && (cpu / pcpu) > 10) {
						double vcpu = Double.parseDouble(String.valueOf(cpu));
						pcpu = vcpu / 10;
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "Physical cpus changed from: " + physproccnt + " to: " + pcpu);
						}
					}

					userDataMap.put("physproccnt", pcpu + "");
				}

				// Cast to Long, so the client's JSON must hold integral ids as Long values; the
				// match above needed only a Number.
				Long partIdVS = (Long) t.get("id");

				// A fixed address in the image config, when present, travels to the client inside
				// the user data.
				Object obj = imageConfig.get("ipaddr");

				if (obj != null) {
					userDataMap.put("ipaddr", obj);
				}
				// Each storage entry needs a storageTemplate with a numeric size. The disks are
				// created on the temporary pattern's part before the system is made from that
				// pattern.
				JSONArray storage = (JSONArray) imageConfig.get("storage");
				if (storage != null) {
					for (int i2 = 0; i2 < storage.size(); i2++) {
						JSONObject st = (JSONObject) storage.get(i2);
						JSONObject storageTemplate = (JSONObject) st.get("storageTemplate");
						i = (Number) storageTemplate.get("size");
						int size = i.intValue();
						
						// 256 is the maximum size of a single disk,
						// so larger storage is split into multiple disks
						int numDisks = size / MAX_DISK_SIZE;
						// For example, size 600 gives 600 / 256 = 2 plus one disk for the
						// remainder of 88, so 3 disks. Size 256 gives 1 disk and size 0 gives none.
						if(size%MAX_DISK_SIZE > 0)
							numDisks++;
						
						for(int k = 0; k < numDisks; k++){
							client.createDiskForPart(patternId.toString(), partIdVS.toString());
						}
					}
				}
				// The storage array, licenses and plugins are put into the user data even when
				// they are null.
				userDataMap.put("storage", storage);
				Object licenses = imageConfig.get("license");
				userDataMap.put("licenses", licenses);

				Object plugins = imageConfig.get("plugins");
				userDataMap.put("plugins", plugins);

				partDataMap.put(partIdVS.toString(), userDataMap);
				// Under VM_ID this node holds the pattern-part id, the same key used in
				// partDataMap.
				Instance node = new Instance();
				node.put(Instance.InstanceConstants.VM_ID, partIdVS);
				node.put(Instance.InstanceConstants.ID, (String) imageConfig.get("name"));
				node.setState(Instance.State.LAUNCHING);
				nodeMap.put(node, imageConfig);

				if (deploymentURL == null) {
					deploymentURL = ((String) userDataMap.get("DEPLOYMENT_URL"));
					// The deployment id is the text after the last slash of DEPLOYMENT_URL, so
					// "a/b/d-42" gives "d-42". A URL with no slash is used whole, because
					// lastIndexOf returns -1 and the substring starts at 0. A missing
					// DEPLOYMENT_URL throws a NullPointerException.
					deploymentID = deploymentURL.substring(deploymentURL.lastIndexOf("/") + 1);
				}
				// The first non-null locale among the image configs is the one passed to the
				// client.
				if (locale == null)
					locale = (String) imageConfig.get(Deployment.DeploymentConstants.LOCALE.toString());
			}

			// The virtual system is named after the deployment id, which must be non-empty.
			String vsName = deploymentID;

			if (vsName == null || vsName.isEmpty()) {
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "MISSING_NAME");
				throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

			// Reads the finished pattern, with all parts and disks, so the system is created from
			// its final layout.
			JSONObject patternInfo = client.getPattern(patternId.toString());
			JSONObject vs = null;

			vs = client.createVirtualSystem(partDataMap, vsName, patternInfo, locale);
			if (vs == null) {
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_CREATE_VIRTUAL_SYSTEM");
				throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

			// A non-empty currentmessage_text is treated as a creation failure even though a
			// system object came back.
			String errorMsg = (String) vs.get("currentmessage_text");

			if (errorMsg != null && !errorMsg.isEmpty()) {
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_CREATE_VIRTUAL_SYSTEM");
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", errorMsg);
				throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}
			final String vsId = vs.get("id").toString();

			// update the deployment doc with the VS id, so that we know not to create more VSs per node
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "created VirtualSystem: " + vsId + "  in WCA for deployment: " + deploymentID);
			}

			try {
				// The updater refreshes the deployment through the REST client before setting the
				// id. The change is therefore made on the refreshed document rather than the local
				// copy, and the whole document is returned as the new content.
				com.ibm.maestro.common.http.ContentUpdater contentUpdater = new com.ibm.maestro.common.http.ContentUpdater() {
					static final long serialVersionUID = 3248478423339532302L;

					@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
					public JSONArtifact update(JSONArtifact entity) throws com.ibm.maestro.common.http.HttpException {
						deployment.refresh(restClient);

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "Trying to update deployment doc with vsid: " + vsId);
						}

						deployment.getIaaSConfig().getProviderConfig().getVirtualSystem().setVirtualSystemId(vsId);
						return (JSONArtifact) deployment.getDeployment();
					}
				};

				// An HttpException here fails the call even though the system already exists
				// remotely; this method does not delete that system.
				deployment.updateDeploymentDoc(restClient, contentUpdater);

			}
			catch (HttpException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "390", this, new Object[] { client, restClient, imageConfigs, nodeMap,
						deployment });
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_ADD_VS_ID_TO_DEPLOYMENT");
				throw new IaaSException(e);
			}

			return vs;

		}
		finally {
			// Runs on success and on failure alike, since the pattern only served to build the
			// system.
			if (patternId != null) {
				client.deletePattern(patternId.toString());
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	private void addVirtualMachineToVirtualSystem(WCAClient client, JSONObject vs, Collection<Map<String, Object>> imageConfigs,
			Map<Instance, Map<String, Object>> nodeMap) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "addVirtualMachineToVirtualSystem", "Adding a virtual machine to a virtual system");
		}

		String vsId = vs.get("id").toString();

		// If the vs is bad in some way, don't add virtual machines to it
		String status = (String) vs.get("currentstatus");
		// In the status table these codes are FAILED, TERMINATED, TERMINATING and STARTING. In any
		// of them the method logs and returns without adding nodes, so create returns an empty
		// map.
		if ("RM01013".equals(status) || "RM01069".equals(status) || "RM01024".equals(status) || "RM01005".equals(status)) {
			String statusText = (String) vs.get("currentstatus_text");
			logger.logp(Level.INFO, CLASS_NAME, "addVirtualMachineToVirtualSystem", "VS_NOT_RUNNING", new Object[] { vsId, statusText });

			return;
		}

		// Machines are listed once and that list is reused for every image config.
		JSONArray vms = (JSONArray) client.getVirtualMachines(vsId);
		String locale = null;

		for (Map<String, Object> imageConfig : imageConfigs) {
			if (locale == null)
				locale = (String) imageConfig.get(Deployment.DeploymentConstants.LOCALE.toString());
			String templateName = (String) imageConfig.get("templateName");
			Map<String, Object> userDataMap = (Map<String, Object>) imageConfig.get("userData");
			String serverName = (String) userDataMap.get("SERVER_NAME");

			// Matching is by substring. The first machine whose identifier contains the config's
			// templateName is used and the loop stops there, so each config yields at most one
			// node. A config with no match adds nothing.
			Iterator<Object> iterator = vms.iterator();
			while (iterator.hasNext()) {
				Object vmObject = iterator.next();
				JSONObject vm = (JSONObject) vmObject;
				String identifier = (String) vm.get("identifier");
				Long vmId = (Long) vm.get("id");

				// Weed out any VMs for other groups in this VS
				if (identifier.contains(templateName)) {
					// The client receives the matched machine's id, the SERVER_NAME from the user
					// data and the first locale found.
					client.createVirtualMachine(vsId, (Number) vm.get("id"), serverName, locale);

					Instance node = new Instance();
					node.put(Instance.InstanceConstants.ID, (String) imageConfig.get("name"));
					node.setState(Instance.State.LAUNCHING);
					node.put(Instance.InstanceConstants.VM_ID, vmId);
					nodeMap.put(node, imageConfig);
					break;
				}
			}
		}
	}

	/**
	 * Gets the server subject from UserService and asks CommonService for a REST client acting as
	 * that subject. A UserServiceException becomes the generic deployment error.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private RestClientx getRestClient() throws IaaSException {
		RestClientx client = null;

		Subject subject = null;
		try {
			subject = userService.getServerSubject();
		}
		catch (UserServiceException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "477", this, new Object[] {});
			logger.logp(Level.SEVERE, CLASS_NAME, "getRestClient", "", e);
			throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}
		client = commonService.getRestClient(subject);

		return client;
	}

	/**
	 * Pairs with the single-config create below, which always throws, so only the deployment-based
	 * create produces nodes.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean useSingleCreate() {
		return true;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Instance create(Map<String, Object> imageConfig) throws IaaSException {
		// only the deployment based create is supported
		logger.logp(Level.SEVERE, CLASS_NAME, "create", "");
		throw new IaaSException(getTranslatedDeploymentError(), "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	public void describe(Collection<Instance> nodes) throws IaaSException {
		final String METHOD_NAME = "describe";

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Describing the nodes: " + nodes);
		}

		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");
		// Three caches built from one listing let each node be resolved without further remote
		// calls: systems by id, machine arrays by system id, and machines by the composite key
		// "vsId+vmId", for example "12+345".
		Map<String, JSONObject> virtualMachinesById = new HashMap<String, JSONObject>();
		Map<String, JSONArray> virtualMachines = new HashMap<String, JSONArray>();
		Map<String, JSONObject> virtualSystems = new HashMap<String, JSONObject>();
		JSONArray vss = client.getVirtualSystems();
		JSONArray vms;
		boolean vmLookupFailed = false;

		for (Object virtualSystem : vss) {
			JSONObject vs = (JSONObject) virtualSystem;
			String vsId = ((Long) vs.get("id")).toString();
			virtualSystems.put(vsId, vs);
			vms = new JSONArray();

			// If the lookup fails, keep an empty array
			try {
				// A failed listing sets vmLookupFailed. A node later found in no system then fails
				// the call instead of being marked TERMINATED, since it may belong to the system
				// whose listing was lost.
				vms = (JSONArray) client.getVirtualMachines(vsId);
			}
			catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "520", this, new Object[] { nodes });
				vmLookupFailed = true;
			}

			virtualMachines.put(vsId, vms);

			for (Object vm : vms) {
				virtualMachinesById.put(vsId + "+" + ((JSONObject) vm).get("id").toString(), (JSONObject) vm);
			}
		}

		for (Instance node : nodes) {
			String nodeId = (String) node.get(Instance.InstanceConstants.ID);

			// A node without an ID cannot be matched. It fails the whole call, and nodes handled
			// before it stay updated.
			if (nodeId == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Generating exception: Invalid virtual machine id : nodeId= " + nodeId);
				}
				throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

			// Both lookups scan systems and machines in the same order and prefer the first
			// non-terminated match, otherwise the last terminated one. vsId and vmId therefore
			// describe the same machine.
			String vsId = getWCAVSIdFromInstanceId(vss, virtualMachines, nodeId);

			if (vsId != null) {
				String vmId = getWCAInstanceIdFromInstanceId(vss, virtualMachines, nodeId);

				if (vmId != null) {
					JSONObject vm = virtualMachinesById.get(vsId + "+" + vmId);

					// A miss on the composite key fails the call with INVALID_STATE.
					if (vm == null) {
						logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, "VM_NOT_FOUND", new Object[] { nodeId, null });
						throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
					}
					JSONObject virtualSystem = virtualSystems.get(vsId);
					setVmInfoInInstance(vm, node, virtualSystem);

				}
				else {
					// Without a machine, the node takes the system's state only when that state is
					// FAILED, TERMINATED or STOPPED; otherwise its state is left as it was.
					JSONObject virtualSystem = virtualSystems.get(vsId);
					String status = (String) virtualSystem.get("currentstatus");
					Instance.State state = getState(status);

					if (Instance.State.FAILED.equals(state) || Instance.State.TERMINATED.equals(state) || Instance.State.STOPPED.equals(state)) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Could not find virtual machine for " + nodeId + ". Virtual System is in " + status
									+ " state.  Setting node state to " + state);
						}

						node.setState(state);
					}
				}
			}
			else {
				// Found in no system: the call fails if some listing was lost, otherwise the node
				// is marked TERMINATED.
				if (vmLookupFailed) {
					throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Could not find virtual system id for " + nodeId + ". Setting node state to TERMINATED.");
				}
				node.setState(Instance.State.TERMINATED);
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Instance " + nodeId + " is " + node.getState());
			}
		}
	}

	/**
	 * Builds a fresh Instance for each instance of the deployment doc, matching
	 * the virtual machines of the deployment's virtual system by identifier.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	public Collection<Instance> describeDeployment(Deployment deploymentDoc) throws IaaSException {
		final String METHOD_NAME = "describeDeployment";
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, METHOD_NAME, "Describing the deployment " + deploymentDoc);
		}

		// The document's instances are only read. Each result is a new Instance holding the ID
		// plus whatever setVmInfoInInstance adds.
		List<Instance> instances = deploymentDoc.getInstances();
		String vsId = deploymentDoc.getVirtualSystemId();
		// Also sets the shared client that setVmInfoInInstance reads for hypervisor details.
		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");

		JSONObject applianceInfo = client.getApplianceInfo();
		setApplianceInfoInDeploymentDoc(applianceInfo, deploymentDoc);

		// Null when the system no longer exists; that decides how a failed machine listing is
		// treated below.
		JSONObject virtualSystem = client.getVirtualSystem(vsId);

		JSONArray vms = new JSONArray();
		// If the lookup fails and the virtual system no longer exists, keep an empty array
		try {
			vms = (JSONArray) client.getVirtualMachines(vsId);
		}
		catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "594", this, new Object[] { deploymentDoc });
			// With vms left empty, every instance is reported TERMINATED.
			if (virtualSystem != null) {
				throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

		}

		ArrayList<Instance> inodes = new ArrayList<Instance>(instances.size());

		for (Instance instance : instances) {
			String instanceName = (String) instance.get(Instance.InstanceConstants.ID);
			Instance node = new Instance();
			node.put(Instance.InstanceConstants.ID, instanceName);

			if (instanceName == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Generating exception: Invalid virtual machine id : instanceName= " + instanceName);
				}
				throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

			String vmId = null;

			JSONObject matchingVM = null;
			// Matching is by exact identifier and does not stop at the first hit. With duplicates,
			// the last machine in the listing wins, whatever its status.
			for (Object virtualMachine : vms) {
				JSONObject vm = (JSONObject) virtualMachine;
				if (instanceName.equals(vm.get("identifier"))) {
					vmId = ((Long) vm.get("id")).toString();
					matchingVM = vm;
				}
			}

			if (vmId != null) {
				setVmInfoInInstance(matchingVM, node, virtualSystem);

			}
			else
				node.setState(Instance.State.TERMINATED);

			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD_NAME, "instanceName " + instanceName + " is " + node.getState());

			inodes.add(node);
		}

		// deploymentdoc is also populated here

		return inodes;
	}

	/**
	 * Uses the init-time config; the deployment supplies only the virtual system id.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void destroyDeployment(Deployment deploymentDoc) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "destroyDeployment", "Destroying the deployment");
		}

		WCAClient client = getClient("DELETE_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages");

		Object id = deploymentDoc.getVirtualSystemId();
		String vsId = null;

		if (id != null) {
			vsId = id.toString();
		}

		// The full system list is scanned for that one id. A null or unmatched id ends the loop
		// without deleting anything or raising an error.
		JSONArray vss = client.getVirtualSystems();

		for (Object vs : vss) {
			JSONObject v = (JSONObject) vs;

			if (!v.get("id").toString().equals(vsId))
				continue;

			String status = (String) v.get("currentstatus");
			// RM01024 and RM01069 are TERMINATING and TERMINATED in the status table, and RM01036
			// is the volume-deleting code noted in getState. In these states no second delete is
			// sent.
			if ("RM01024".equals(status) || "RM01069".equals(status) || "RM01036".equals(status)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "destroyDeployment", "Virtual System " + vsId + " is already being deleted.");
				}
			}
			else {
				// A false result from the client fails the call with DELETE_ERROR.
				boolean deleted = client.deleteVirtualSystem(vsId);

				if (!deleted) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "destroyDeployment", "Generating exception: Could not terminate the virtual system: " + vsId);
					}
					throw new IaaSException(getTranslatedDeleteError(), "DELETE_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
				}
			}
			// The scan ends at the first matching system, whether it was deleted or skipped.
			break;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	public void destroy(Collection<Instance> nodes) throws IaaSException {
		final String METHOD_NAME = "destroy";
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Destroying a collection of nodes");
		}

		WCAClient client = getClient("DELETE_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages");

		// All machines of all systems are loaded up front. A failed listing goes to FFDC and
		// leaves that system's array empty, so its nodes are logged as not found and skipped
		// rather than failing the call.
		JSONArray vss = client.getVirtualSystems();
		JSONArray virtualMachines;
		Map<String, JSONArray> vms = new HashMap<String, JSONArray>();

		for (Object vs : vss) {
			JSONObject virtualSystem = (JSONObject) vs;
			String id = virtualSystem.get("id").toString();

			virtualMachines = new JSONArray();

			try {
				virtualMachines = (JSONArray) client.getVirtualMachines(virtualSystem.get("id").toString());
			}
			catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "697", this, new Object[] { nodes });
			}

			vms.put(id, virtualMachines);
		}

		for (Instance node : nodes) {
			// Both ids come from the same cache and the same matching order, so they name one
			// machine.
			String vsId = getWCAVSIdFromInstanceId(vss, vms, node.getInstanceId());
			String vmId = getWCAInstanceIdFromInstanceId(vss, vms, node.getInstanceId());

			if (vmId != null) {
				// The machine is fetched again so the delete decision uses its current status, not
				// the cached listing. A machine already TERMINATING or TERMINATED in the status
				// table is left alone.
				JSONObject vm = client.getVirtualMachine(vsId, vmId);
				String status = (String) vm.get("currentstatus");

				if ("RM01024".equals(status) || "RM01069".equals(status)) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Virtual Machine " + vmId + " has already been deleted.");
					}
				}
				else {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Virtual Machine " + vmId + " status prior to delete: " + status);
					}
					client.deleteVirtualMachine(vsId, vmId);
				}
			}
			else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Did not find a WCA definition for node " + node.getInstanceId()
							+ ". No delete attempt will be made.");
				}
			}
		}
	}

	/**
	 * Builds a fresh listing for every system on each call, through the shared client field, then
	 * delegates to the cached form; listing errors propagate. stop and reboot call this and its VS
	 * counterpart once per node, so each node costs two listings of every system.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getWCAInstanceIdFromInstanceId(JSONArray virtualSystems, String nodeId) throws IaaSException {
		Map<String, JSONArray> virtualMachines = new HashMap<String, JSONArray>();
		JSONArray vms;
		String id = null;

		for (Object vs : virtualSystems) {
			id = ((JSONObject) vs).get("id").toString();
			vms = (JSONArray) client.getVirtualMachines(id);
			virtualMachines.put(id, vms);
		}

		return getWCAInstanceIdFromInstanceId(virtualSystems, virtualMachines, nodeId);
	}

	/**
	 * Returns the id of the first machine whose identifier equals nodeId exactly and whose status
	 * does not map to TERMINATED. If only terminated machines match, the last one seen is
	 * returned; if none match, null. Systems with no cached listing are skipped. For example,
	 * matches 7 (TERMINATED) then 9 (RUNNING) give "9", and 7 alone gives "7".
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	private String getWCAInstanceIdFromInstanceId(JSONArray virtualSystems, Map<String, JSONArray> virtualMachines, String nodeId) throws IaaSException {
		JSONArray vms;
		String vmId = null;

		for (Object virtualSystem : virtualSystems) {
			JSONObject vs = (JSONObject) virtualSystem;
			String vsId = ((Long) vs.get("id")).toString();
			vms = virtualMachines.get(vsId);

			if (vms != null) {
				for (Object virtualMachine : vms) {
					JSONObject vm = (JSONObject) virtualMachine;
					if (nodeId.equals(vm.get("identifier"))) {
						vmId = ((Long) vm.get("id")).toString();
						if (!Instance.State.TERMINATED.equals(getState((String) vm.get("currentstatus")))) {
							return vmId;
						}
					}
				}
			}
		}

		return vmId;
	}

	/**
	 * Builds the same per-call listing as the instance form and feeds it to the cached system
	 * lookup below.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getWCAVSIdFromInstanceId(JSONArray virtualSystems, String nodeId) throws IaaSException {
		Map<String, JSONArray> virtualMachines = new HashMap<String, JSONArray>();
		JSONArray vms;
		String id = null;

		for (Object vs : virtualSystems) {
			id = ((JSONObject) vs).get("id").toString();
			vms = (JSONArray) client.getVirtualMachines(id);
			virtualMachines.put(id, vms);
		}

		return getWCAVSIdFromInstanceId(virtualSystems, virtualMachines, nodeId);
	}

	/**
	 * Returns the system holding the first non-terminated machine that matches nodeId exactly. If
	 * only terminated matches exist, it returns the system of the last one; if nothing matches,
	 * null. The scan order is the system listing, then each machine array, as in the instance
	 * lookup.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@SuppressWarnings("unchecked")
	private String getWCAVSIdFromInstanceId(JSONArray virtualSystems, Map<String, JSONArray> virtualMachines, String nodeId) throws IaaSException {
		JSONArray vms;
		String terminatedId = null;

		for (Object virtualSystem : virtualSystems) {
			JSONObject vs = (JSONObject) virtualSystem;
			String vsId = ((Long) vs.get("id")).toString();
			vms = virtualMachines.get(vsId);

			if (vms != null) {
				for (Object virtualMachine : vms) {
					JSONObject vm = (JSONObject) virtualMachine;
					if (nodeId.equals(vm.get("identifier"))) {
						if (Instance.State.TERMINATED.equals(getState((String) vm.get("currentstatus")))) {
							terminatedId = vsId;
						}
						else {
							return vsId;
						}
					}
				}
			}
		}

		return terminatedId;
	}

	/**
	 * Returns without any remote call, so callers see success for any ids.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void attachAddress(String ipaddrId, String nodeId) throws IaaSException {
		// no need to do anything in WCA  
		return;

	}

	/**
	 * Always throws UnsupportedIaaSException; createVolume and deleteVolume below only keep local
	 * records.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Volume attachVolume(String volumeId, String nodeId, Map<String, Object> attachConfig) throws IaaSException {
		throw new UnsupportedIaaSException("WCA does not support Storage Address management");
	}

	/**
	 * Locks an address for the deployment named by the last path segment of the deployment value
	 * inside ipaddrInfo's deploymentURL. It then reads the IP back and returns an AVAILABLE
	 * address whose id joins deployment id and address URI with a colon, so "d-42" and "/a/7" give
	 * "d-42:/a/7".
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IPAddress createAddress(Map<String, Object> ipaddrInfo, Deployment deployment) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createAddress", "Creating address");
		}
		String ipURI = null;
		WCAClient client = getClient("DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", deployment);

		JSONObject deploymentURL = (JSONObject) ipaddrInfo.get("deploymentURL");
		String deploymentURLString = (String) deploymentURL.get("deployment");
		String deploymentID = deploymentURLString.substring(deploymentURLString.lastIndexOf("/") + 1);

		ipURI = client.lockAddress(deploymentID, null);

		JSONObject ipAddrJSON = client.describeAddress(ipURI);
		String ipAddr = (String) ipAddrJSON.get("ipaddress");
		IPAddress address = new IPAddress();
		address.setIPAddressId(deploymentID + ":" + ipURI);
		address.put(IPAddress.IPAddressConstants.IP, ipAddr);
		address.setState(IPAddress.State.AVAILABLE);

		return address;
	}

	/**
	 * Makes no remote call. The volume is a local AVAILABLE record whose id is the current time in
	 * milliseconds as a decimal string.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Volume createVolume(Map<String, Object> volumeInfo) throws IaaSException {
		Volume v = new Volume();

		Date d = new Date();
		v.setVolumeId((new Long(d.getTime())).toString());
		v.setState(Volume.State.AVAILABLE);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createVolume", "created volume " + v);
		}
		return v;
	}

	/*
	 * The address id has the form "<deploymentID>:<ipURI>"; the address is unlocked in WCA.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void deleteAddress(String ipaddrId, Deployment deployment) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteAddress", "Deleting address " + ipaddrId);
		}
		try {
			WCAClient client = getClient("DELETE_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", deployment);
			// Splits at the first colon, so the URI part may itself contain colons. An id without
			// a colon makes substring throw, and the catch turns that into DELETE_ERROR like any
			// other failure.
			String deploymentID = ipaddrId.substring(0, ipaddrId.indexOf(":"));
			String ipURI = ipaddrId.substring(ipaddrId.indexOf(":") + 1);

			// The URI comes first here, while lockAddress in createAddress takes the deployment id
			// first.
			client.unlockAddress(ipURI, deploymentID);
		}
		catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "884", this, new Object[] { ipaddrId, deployment });
			logger.logp(Level.SEVERE, CLASS_NAME, "deleteAddress", "", e);
			throw new IaaSException(getTranslatedDeleteError(), "DELETE_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}
	}

	/**
	 * Only marks the local record DELETED; nothing is sent remotely.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void deleteVolume(Volume v) throws IaaSException {
		v.setState(Volume.State.DELETED);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteVolume", "state changed to deleted for volume " + v);
		}
	}

	/**
	 * Refreshes each address in place from the client. The URI is everything after the first colon
	 * of the id; an id without a colon is used whole, since indexOf gives -1 and the substring
	 * starts at 0. Any exception, including one from getClient, becomes INVALID_STATE, and
	 * addresses already processed keep their updates.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void describeAddresses(Collection<IPAddress> addresses) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "describeAddresses", "Describing addresses ");
		}

		try {
			WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");
			for (IPAddress address : addresses) {
				String addressID = address.getIPAddressId();
				String ipURI = addressID.substring(addressID.indexOf(":") + 1);
				JSONObject addressJSON = client.describeAddress(ipURI);

				// An address the client no longer knows is reported DELETED rather than as an
				// error.
				if (addressJSON == null) {
					address.setState(IPAddress.State.DELETED);
					continue;
				}

				address.put(IPAddress.IPAddressConstants.IP, (String) addressJSON.get("ipaddress"));

				String state = (String) addressJSON.get("currentstatus");

				// Address codes carry their own meanings here: RM01017 gives DELETED, whereas the
				// machine table maps it to LAUNCHING. Any code not listed gives ERROR.
				if ("RM01017".equals(state))
					address.setState(IPAddress.State.DELETED);
				else if ("RM01082".equals(state)) // unlocked
					address.setState(IPAddress.State.AVAILABLE);
				else if ("RM01016".equals(state)) // locked
					address.setState(IPAddress.State.ATTACHED);
				else
					address.setState(IPAddress.State.ERROR);
			}
		}
		catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "941", this, new Object[] { addresses });
			logger.logp(Level.SEVERE, CLASS_NAME, "describeAddresses", "", e);
			throw new IaaSException(getTranslatedInvalidStateError(), "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}
	}

	/**
	 * Leaves every volume untouched, so each keeps the state that createVolume or deleteVolume
	 * gave it.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void describeVolumes(Collection<Volume> volumes) throws IaaSException {

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void detachAddress(String ipaddrId, String nodeId) throws IaaSException {
		// we don't currently have a way to disassociate the address from the VM
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void detachVolume(String volumeId, String nodeId, Map<String, Object> attachConfig) throws IaaSException {
		// we don't currently support volumes
	}

	/**
	 * Always throws, as attachVolume and unmountVolume do.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void mountVolume(String volumeId, Map<String, Object> mountInfo) throws IaaSException {
		throw new UnsupportedIaaSException("WCA does not support Storage Address management");
	}
	
	/**
	 * Resolves each node to a machine and its system with fresh listings, then asks the client to
	 * stop it. Nodes with no match, and stop calls that return false, are only logged; exceptions
	 * from the client still propagate.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void stop(Collection<Instance> nodes) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "stop", "Stopping nodes ");
		}
		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");
		String id = null;

		JSONArray virtualSystems = client.getVirtualSystems();

		for (Instance node : nodes) {
			id = getWCAInstanceIdFromInstanceId(virtualSystems, node.getInstanceId());
			if (id == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "stop", "Unable to find the id for node " + node.getInstanceId() + ". The node will not be stopped.");
				}
				continue;
			}
			// The system id is looked up again with a second full listing. Because both lookups
			// share one matching order, it holds the machine named by id.
			if (!client.stopVirtualMachine(getWCAVSIdFromInstanceId(virtualSystems, node.getInstanceId()), id)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "stop", "Unable to stop the node " + node.getInstanceId() + ". The node will not be stopped.");
				}
			}
		}
	}

	/**
	 * Works like stop, but calls startVirtualMachine on the matched machine; a false result is
	 * logged and the loop continues.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void reboot(Collection<Instance> nodes) throws IaaSException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "reboot", "Rebooting nodes ");
		}
		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");
		String id = null;

		JSONArray virtualSystems = client.getVirtualSystems();

		for (Instance node : nodes) {
			id = getWCAInstanceIdFromInstanceId(virtualSystems, node.getInstanceId());
			if (id == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "reboot", "Unable to find the id for node " + node.getInstanceId() + ". The node will not be rebooted.");
				}
				continue;
			}
			if (!client.startVirtualMachine(getWCAVSIdFromInstanceId(virtualSystems, node.getInstanceId()), id)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "reboot", "Unable to reboot the node " + node.getInstanceId() + ". The node will not be rebooted.");
				}
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unmountVolume(String volumeId, Map<String, Object> mountInfo) throws IaaSException {
		throw new UnsupportedIaaSException("WCA does not support Storage Address management");
	}

	/**
	 * Returns the cloud group's vendor value as text. It returns null when the client gives no
	 * group info or the info has no vendor key.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getVendorPlatform(String cloudGroupId) throws IaaSException {
		String vendorPlatform = null;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getVendorPlatform", "Getting platform type for cloudId " + cloudGroupId);
		}

		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");
		JSONObject cloudGroupInfo = client.getCloudGroupInfo(cloudGroupId);
		if (cloudGroupInfo != null) {
			Object vendorPlatformObject = cloudGroupInfo.get("vendor");
			if (vendorPlatformObject != null)
				vendorPlatform = vendorPlatformObject.toString();
		}

		return vendorPlatform;
	}

	/**
	 * Replaces the deployment's APPLIANCE entry with a new object holding only those of type,
	 * group, name and uuid that are present; applianceInfo must not be null. Because the entry is
	 * rebuilt on every call from create and describeDeployment, keys from an earlier call do not
	 * survive.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void setApplianceInfoInDeploymentDoc(JSONObject applianceInfo, Deployment deploymentDoc) {
		JSONObject appliance = new JSONObject();

		String applianceType = (String) applianceInfo.get("type");
		if (applianceType != null)
			appliance.put(Deployment.DeploymentConstants.TYPE.toString(), applianceType);

		String applianceGroup = (String) applianceInfo.get("group");
		if (applianceGroup != null)
			appliance.put(Deployment.DeploymentConstants.GROUP.toString(), applianceGroup);

		String applianceName = (String) applianceInfo.get("name");
		if (applianceName != null)
			appliance.put(Deployment.DeploymentConstants.NAME.toString(), applianceName);

		String applianceUuid = (String) applianceInfo.get("uuid");
		if (applianceUuid != null)
			appliance.put(Deployment.DeploymentConstants.UUID.toString(), applianceUuid);

		deploymentDoc.put(Deployment.DeploymentConstants.APPLIANCE, appliance);
	}

	/**
	 * Fills node from one machine record: start time, hypervisor hostname and uuid, machine id and
	 * uuid, addresses, state and metrics. Values missing from the record leave the node's existing
	 * entries as they were. The hypervisor lookup goes through the shared client field, so
	 * getClient must already have run in the calling operation.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void setVmInfoInInstance(JSONObject vmResp, Instance node, JSONObject virtualSystem) throws IaaSException {
		String hyperUUId;
		JSONObject hyperResp;
		String hyperId;
		String hyperHostname;
		String state;
		Instance.State vmState;
		URI hyperAddress;
		Long createdDate;

		createdDate = (Long) vmResp.get("created");
		if (createdDate != null) {
			node.put(Instance.InstanceConstants.START_TIME, createdDate);
		}

		hyperId = (String) vmResp.get("hypervisor");
		if (hyperId != null) {
			// Removing the path prefix leaves the bare hypervisor id for the client, so
			// "/resources/hypervisors/5" gives "5".
			hyperId = hyperId.replace("/resources/hypervisors/", "");
			hyperResp = client.getHypervisorInfo(hyperId);
			try {
				// An unparseable address skips only the hostname, and the uuid is still recorded.
				// A valid URI without a host stores a null hostname.
				hyperAddress = new URI((String) hyperResp.get("address"));
				hyperHostname = hyperAddress.getHost();
				node.put(Instance.InstanceConstants.HYPERVISORHOSTNAME, hyperHostname);
			}
			catch (URISyntaxException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.iaas.wca.WCAIaaS", "1097", this, new Object[] { vmResp, node, virtualSystem });
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, "setVmInfoInInstance", "Exception parsing the hypervisor's address.");
			}
			hyperUUId = (String) hyperResp.get("uuid");
			node.put(Instance.InstanceConstants.HYPERVISORUUID, hyperUUId);
		}

		Long vmId = (Long) vmResp.get("id");
		if (vmId != null) {
			node.put(Instance.InstanceConstants.VM_ID, vmId);
		}

		String vmUuid = (String) vmResp.get("uuid");
		if (vmUuid != null) {
			node.put(Instance.InstanceConstants.UUID, vmUuid);
		}

		JSONArray nics = (JSONArray) vmResp.get("nics");
		if (nics != null) {
			for (Object nicObject : nics) {
				JSONObject nic = (JSONObject) nicObject;
				// Only type "private" goes to PRIVATE_IP. Any other or missing type counts as
				// public and also sets the hostname. With several NICs of one kind, the last one
				// wins.
				String type = (String) nic.get("type");
				String s = (String) nic.get("ip");
				String ipAddress = (String) nic.get("ip_address");
				String ipHostname = (String) nic.get("ip_hostname");
				if (type != null && type.equals("private")) {
					node.put(Instance.InstanceConstants.PRIVATE_IP, ipAddress);
				}
				else {
					node.put(Instance.InstanceConstants.PUBLIC_IP, ipAddress);
					node.put(Instance.InstanceConstants.PUBLIC_HOSTNAME, ipHostname);
				}
			}

			// only set the private address to the public address if the private address wasn't found
			if (node.get(Instance.InstanceConstants.PRIVATE_IP) == null) {
				String publicIp = (String) node.get(Instance.InstanceConstants.PUBLIC_IP);
				if (publicIp != null) {
					node.put(Instance.InstanceConstants.PRIVATE_IP, publicIp);
				}
			}
		}

		// Use the VM's own status unless the virtual system failed or the VM is only just
		// created; a deleted VM always reports its own status
		state = (String) virtualSystem.get("currentstatus");
		vmState = getState(state);
		// The condition groups as (system not FAILED and machine not RM01017) or machine RM01069.
		// System RM01013 with machine RM01006 keeps RM01013, so the node is FAILED. System RM01006
		// with machine RM01017 keeps RM01006, so it is RUNNING. Machine RM01069 always wins and
		// gives TERMINATED.
		if (!Instance.State.FAILED.equals(vmState) && !"RM01017".equals((String) vmResp.get("currentstatus")) || "RM01069".equals((String) vmResp.get("currentstatus"))) {
			state = (String) vmResp.get("currentstatus");
		}

		vmState = getState(state);

		// An UNKNOWN result, which covers unmapped codes and the three codes overridden in
		// getState, leaves the node's state unchanged.
		if (!Instance.State.UNKNOWN.equals(vmState)) {
			setInstanceState(node, state);
		}

		setInstanceMetrics(vmResp, node);
	}

	/**
	 * Copies only the numeric metrics present in the record, read under their exact key spellings,
	 * including lower-case storagereserved and cpucount beside camel-case memoryPercentage. Absent
	 * metrics leave earlier node values in place.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void setInstanceMetrics(JSONObject vmResp, Instance node) throws IaaSException {
		Number memory = (Number) vmResp.get("memory");
		if (memory != null) {
			node.put(Instance.InstanceConstants.MEMORY, memory);
		}

		Number memoryPercentage = (Number) vmResp.get("memoryPercentage");
		if (memoryPercentage != null) {
			node.put(Instance.InstanceConstants.MEMORY_PERCENTAGE, memoryPercentage);
		}

		Number cpuPercentage = (Number) vmResp.get("cpuPercentage");
		if (cpuPercentage != null) {
			node.put(Instance.InstanceConstants.CPU_PERCENTANGE, cpuPercentage);
		}

		Number storageReserved = (Number) vmResp.get("storagereserved");
		if (storageReserved != null) {
			node.put(Instance.InstanceConstants.STORAGE_RESERVED, storageReserved);
		}

		Number cpuCount = (Number) vmResp.get("cpucount");
		if (cpuCount != null) {
			node.put(Instance.InstanceConstants.CPU_COUNT, cpuCount);
		}
	}

	/**
	 * setVmInfoInInstance, its only caller here, filters out UNKNOWN before calling this.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void setInstanceState(Instance node, String vmState) throws IaaSException {
		Instance.State s = getState(vmState);

		if (s != null) {
			node.setState(s);
		}
	}

	/**
	 * Passes the entity straight to a client built from the init-time config and returns the int
	 * it gives back.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int registerLicense(JSONObject registerEntity) throws IaaSException, UnsupportedIaaSException {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "registerLicense", "create License");
		}

		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");

		return client.createLicense(registerEntity);
	}

	/**
	 * Deletes the license with the given id through a client built from the init-time config.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unregisterLicense(Integer licenseId) throws IaaSException, UnsupportedIaaSException {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "unregisterLicense", "delete License");
		}

		WCAClient client = getClient("INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages");

		client.deleteLicense(licenseId);

	}

	/**
	 * Converts a Map into a JSONObject recursively.
	 * Nested Map values become JSONObjects, all other
	 * values are stored as strings.
	 *
	 * @param map
	 * @return the JSONObject
	 */
	@SuppressWarnings("unchecked")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static JSONObject mapToJson(Map<String, Object> map) {
		JSONObject result = new JSONObject();

		Set<String> keys = map.keySet();
		for (String key : keys) {
			Object value = map.get(key);
			if (value instanceof Map) {
				JSONObject subJson = mapToJson((Map<String, Object>) value);
				result.put(key, subJson);
			}
			else {
				// A null value throws a NullPointerException here. Numbers and booleans become
				// their text, so {a=1, b={c=true}} gives {"a":"1","b":{"c":"true"}}.
				result.put(key, value.toString());
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN for a null or unmapped code and for the three codes listed below. RM01002 is
	 * in the table as LAUNCHING, but the check below overrides that entry, so the code yields
	 * UNKNOWN.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Instance.State getState(String state) throws IaaSException {
		final String METHOD_NAME = "getState";

		Instance.State s = NODE_STATE_MAP.get(state);

		// RM01036 = VolumeDeleting
		// RM01035 = VolumeWriting
		// RM01002 = IdentifyPlacement
		if (s == null || "RM01036".equals(state) || "RM01035".equals(state) || "RM01002".equals(state)) {
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Unmapped or ambiguous state: " + state + ". Setting value to UNKNOWN.");
			s = Instance.State.UNKNOWN;
		}

		return s;
	}

	/**
	 * Unset clears the field whatever instance is passed; operations run after that fail when they
	 * reach the service.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setCommonService(CommonService commonService) {
		this.commonService = commonService;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetCommonService(CommonService commonService) {
		this.commonService = null;
	}

	/**
	 * Same bind and unbind pattern as CommonService; getRestClient needs this service bound.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setUserService(UserService userService) {
		this.userService = userService;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetUserService(UserService userService) {
		this.userService = null;
	}

	/**
	 * These three shortcuts look up fixed keys in the shared iaas bundle, with no arguments, for
	 * the current request's locale.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getTranslatedDeploymentError() {
		return getTranslatedIaaSMessage("DEPLOYMENT_ERROR", null);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getTranslatedDeleteError() {
		return getTranslatedIaaSMessage("DELETE_ERROR", null);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getTranslatedInvalidStateError() {
		return getTranslatedIaaSMessage("INVALID_STATE", null);
	}

	/**
	 * Resolves keys through CommonService with this class's loader, from the shared iaas bundle.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getTranslatedIaaSMessage(String messageKey, Object... args) {
		return commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages", this.getClass().getClassLoader(), messageKey, args);
	}

	/**
	 * Reads this provider's own bundle, which holds provider-specific keys such as
	 * FAILED_TO_GET_PART_FROM_IMAGE.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getTranslatedWCAIaaSMessage(String messageKey, Object... args) {
		return commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.wca.i18n.iaaswcamessages", this.getClass().getClassLoader(), messageKey, args);
	}
}
