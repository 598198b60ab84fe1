package com.ibm.maestro.iaas.wca;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.i18n.IaaSMessageConstants;
import com.ibm.purescale.security.UserService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.ws.rs.core.Response;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

public class WCAClient {

	/*
	 * Private classes
	 */
	static enum Operation {
		/**
		 * Only these four verbs are supported by callWCARESTful's dispatch.
		 */
		GET, PUT, POST, DELETE;
	}

	/*
	 * Constants
	 */

	private static final String CLASS_NAME = WCAClient.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages");

	private static final String PATTERN_KEY = "pattern";
	private static final String VS_TYPE_KEY = "type";
	private static final String VS_TYPE_WORKLOAD = "WORKLOAD";
	private static final String ID_KEY = "id";
	private static final String NICS_KEY = "nics";

	/**
	 * Sent on every request in the API version header.
	 */
	private static final String WCA_JSON_API_VERSION = "3.1";

	private static final String VS_URL = "/resources/virtualSystems";
	private static final String VMOFVS_URL = VS_URL + "/{}/virtualMachines";
	private static final String PATTERN_URL = "/resources/patterns";
	private static final String PATTERN_PARTS_SUFFIX = "/pparts";
	private static final String PATTERN_PARTS_URL = PATTERN_URL + "/{}" + PATTERN_PARTS_SUFFIX;
	private static final String IMAGE_PARTS_URL = "/resources/part2s?concrete=true&templateid={}";
	private static final String DISK_ADD_ON_URL = "/resources/addons?name=Default%20raw%20Disk";
	private static final String PSSCRIPTS_URL = PATTERN_PARTS_URL + "/{}/pscripts";
	private static final String LOCK_IP_URL_SUFFIX = "ipLock";
	private static final String LOCK_IP_URL = "/resources/clouds/{}/" + LOCK_IP_URL_SUFFIX;
	/**
	 * Listing is limited to virtual systems whose type is WORKLOAD, matching the type set when
	 * they are created.
	 */
	private static final String WORKLOAD_QUERY = "?type=" + VS_TYPE_WORKLOAD;
	private static final String LICENSE_URL = "/resources/pidConfiguration";
	private static final String CLOUDS_URL = "/resources/clouds";
	private static final String HYPERVISORS_URL = "/resources/hypervisors";
	private static final String APPLIANCE_URL = "/resources/appliance/applianceIdentifiers";

	/**
	 * Each check compares against one exact code, so a different 2xx is treated as failure unless
	 * a method checks for it too.
	 */
	private static final int POST_REQUEST_COMPLETED_OK = 201;
	private static final int DELETE_REQUEST_COMPLETED_OK = 204;
	private static final int GET_REQUEST_COMPLETED_OK = 200;
	private static final int RESOURCE_NOT_FOUND = 404;

	private static final String X_API_VERSION = "X-IBM-Workload-Deployer-API-Version";
	private static final String X_API_SESSION = "X-IBM-Workload-Deployer-API-Session";
	private static final String X_API_SESSION_VALUE = "NONE";

	// Serializes the generation of pattern names
	private static final Object createPatternLock = new Object();

	/*
	 * Instance variables
	 */
	private String wcaURL = null;
	private IaaSConfig.VirtualSystem vsConfig = null;

	private CommonService commonService;

	private UserService userService;

	/*
	 * Constructor
	 */

	@InjectedTrace
	public WCAClient(CommonService commonService, UserService userService, IaaSConfig.ProviderConfig providerConfig) throws IllegalArgumentException,
			IaaSException {
		this.commonService = commonService;
		this.userService = userService;

		// Get the WCA URL from the provider config
		wcaURL = (String) providerConfig.get(IaaSConfig.ProviderConfig.ProviderConfigConstants.WCA_URL);

		// TODO find out if this could be changed to get set on the server or
		// provider
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "WCAClient", "Provider config - wca.url: " + wcaURL);
		}

		// Validate wcaURL
		if (wcaURL == null || wcaURL.length() == 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "WCAClient", "Generating exception: Invalid provider configuration: missing WCA Server URL");
			}
			// An empty or missing URL fails construction, so wcaURL is never null or empty in
			// instance methods.
			throw new IllegalArgumentException();
		}
		else if (wcaURL.endsWith("/")) {
			wcaURL = wcaURL.substring(0, wcaURL.length() - 1);
		}
		// Get the virtual system config
		vsConfig = providerConfig.getVirtualSystem();
		if (vsConfig == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "WCAClient", "Generating exception: Invalid provider configuration: missing virtual system configuration");
			}
			// A missing virtual system config also fails construction. Every later vsConfig.get
			// therefore runs on a non-null config.
			throw new IllegalArgumentException();
		}
	}

	/*
	 * Instance methods
	 */

	/**
	 * Create a virtual system based on a supplied pattern and config.json data map.
	 * The pattern is used to create vm parts for the system, these parts are
	 * then modified to contain values from deployment request. Once the parts
	 * are properly setup a request is made to WCA to create the VS. If the creation
	 * is successful, the resulting VS is returned.
	 *
	 * @param partDataMap
	 *          Map containing the data needed to populate the parts for the VS.
	 *          This map is a map of maps, where the top level key is the part's
	 *          id, values for each part are contained in a map keyed by the
	 *          names defined in the config.json.
	 * @param vsName
	 *          the name for the VS.
	 * @param patternInfo
	 *          the actual pattern object.
	 * @param locale
	 *          the requested locale to be passed to WCA
	 * @return The created virtual system.
	 * @throws IaaSException
	 *           if the VS fails to create.
	 */
	@InjectedTrace
	protected JSONObject createVirtualSystem(Map<String, Map<String, Object>> partDataMap, String vsName, JSONObject patternInfo, String locale)
			throws IaaSException {
		JSONObject json = new JSONObject();

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "Creating Virtual System " + vsName);
		}

		// if there is an environment profile, specify the profile
		String environmentProfileId = (String) vsConfig.get(IaaSConfig.VirtualSystem.VirtualSystemConstants.ENVIRONMENT_PROFILE);
		// Set the environmentprofile/cloud of the VS
		if (environmentProfileId != null) {
			// Either an environment profile or a cloud is sent, never both at the VS level.
			// Without a profile, a missing cloud id fails the request here.
			json.put(IaaSConfig.VirtualSystem.VirtualSystemConstants.ENVIRONMENT_PROFILE.toString(), environmentProfileId);
		}
		else {
			json.put(IaaSConfig.VirtualSystem.VirtualSystemConstants.CLOUD.toString(), getCloudId());
		}

		// Set the ip type of the VS if present
		String ipType = (String) vsConfig.get(IaaSConfig.VirtualSystem.VirtualSystemConstants.IP_TYPE);
		if (ipType != null) {
			json.put(IaaSConfig.VirtualSystem.VirtualSystemConstants.IP_TYPE.toString(), ipType);
		}
		// Add the pattern to the VS
		String patternId = PATTERN_URL + '/' + patternInfo.get(ID_KEY).toString();
		// The pattern is referenced by its resource path, not its bare id. For example, id 42
		// gives "/resources/patterns/42".
		json.put(PATTERN_KEY, patternId); // Add the pattern
		json.put(VS_TYPE_KEY, VS_TYPE_WORKLOAD); // Make sure defined as workload
		json.put("name", vsName);

		// Get the parts on the pattern
		JSONArray parts = (JSONArray) patternInfo.get("parts");
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "getting data for " + parts.size() + " parts");
		}

		// For each part get the user inputs from the deploy request from the
		// partDataMap and override the values in the config.json
		for (Object partObj : parts) {
			JSONObject part = (JSONObject) partObj;
			// Every part id in the pattern needs an entry in partDataMap. A missing entry makes
			// the userDataMap calls below throw NullPointerException.
			Map<String, Object> userDataMap = partDataMap.get(part.get(ID_KEY).toString());

			JSONArray properties = (JSONArray) part.get("properties");
			// Set the name on the server
			part.put("identifier", userDataMap.get("SERVER_NAME"));

			// ProductId Licenses
			JSONArray licensesFromImage = (JSONArray) userDataMap.get("licenses");
			if (licensesFromImage != null) {
				JSONArray licenseArray = new JSONArray();
				// Null license entries are skipped. An array of only nulls still sets an empty
				// "pids" array on the part.
				for (Object licenseObj : licensesFromImage) {
					JSONObject licenseFromImage = (JSONObject) licenseObj;
					if (licenseFromImage != null) {
						JSONObject license = new JSONObject();
						license.put("licensetype", licenseFromImage.get("type"));
						license.put("productid", licenseFromImage.get("pid"));
						licenseArray.add(license);
					}
				}
				// The licenses input uses keys type and pid. The part expects licensetype and
				// productid.
				part.put("pids", licenseArray);
			}

			// Plugins Licenses
			JSONArray pluginsFromImage = (JSONArray) userDataMap.get("plugins");
			if (pluginsFromImage != null) {
				// Plugin names are joined with commas and nulls are skipped. ["a", null, "b"]
				// gives "a,b", and an all-null list puts a null componentlist.
				String componentString = null;
				for (Object pluginObj : pluginsFromImage) {
					String pluginFromImage = (String) pluginObj;
					if (pluginFromImage != null) {
						if (componentString == null) {
							componentString = pluginFromImage;
						}
						else {
							componentString += "," + pluginFromImage;
						}
					}
				}
				part.put("componentlist", componentString);
			}

			// Check for an IP Address Record in the part's data map
			JSONObject addressConfig = getAddressConfig(userDataMap);
			if (addressConfig != null) {

				// ipaddrId is expected as "<correlation>:<ip URI>" and is split at the first
				// colon. For example, "d1:/resources/ipaddresses/7" gives correlation "d1" and URI
				// "/resources/ipaddresses/7".
				String ipaddrId = (String) addressConfig.get("ipaddrId");

				// This is an ipaddress to use, add it to the part
				String deploymentID = ipaddrId.substring(0, ipaddrId.indexOf(":"));
				String ipURI = ipaddrId.substring(ipaddrId.indexOf(":") + 1);
				JSONObject ip = new JSONObject();
				ip.put("ipAddressid", ipURI);
				ip.put("correlationid", deploymentID);
				// nics is an array of NIC lists. Here there is one list holding one address.
				JSONArray nicList = new JSONArray();
				nicList.add(ip);
				JSONArray nics = new JSONArray();
				nics.add(nicList);
				part.put("nics", nics);
			}

			// Set each templateproperty
			for (Object propertyObj : properties) {
				JSONObject property = (JSONObject) propertyObj;
				String propertyKey = (String) property.get("key");
				String userDataValue = (String) userDataMap.get(propertyKey);

				if ("password".equals(propertyKey)) {
					// Set passw0rd default if no value exists
					Object propertyValue = property.get("value");
					if (propertyValue == null || "".equals(propertyValue)) {
						property.put("value", "passw0rd");
					}
				}
				else if (userDataValue != null) {
					// otherwise it has been supplied by user, override it
					property.put("value", userDataValue);
				}
			}

			// Storage
			JSONArray storageArray = (JSONArray) userDataMap.get("storage");
			// Only makes sense to create scripts if there are storage elements
			if (storageArray != null && storageArray.size() > 0) {
				// The part must already have a "scripts" array when storage is supplied.
				JSONArray scripts = (JSONArray) part.get("scripts");
				// This compares storage elements with scripts, not disks with scripts. Each
				// storage element must have at least one script.
				if (storageArray.size() > scripts.size()) {// more storage elements than scripts is an error
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "Generating exception: Found " + scripts.size() + " scripts and "
								+ storageArray.size() + " storage elements.");
					}
					String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
							getClass().getClassLoader(), "FAILED_TO_CREATE_VIRTUAL_SYSTEM", null);

					throw new IaaSException(currentTranslation, "FAILED_TO_CREATE_VIRTUAL_SYSTEM", "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages", null);
				}
				// scriptIndex is shared across all storage elements, so each disk takes the next
				// script in order. The scripts for the first element's disks come before those of
				// the second.
				int scriptIndex = 0;
				// Set each script so the total matches the storage
				for (int i = 0; i < storageArray.size(); i++) {
					// Each storage element must carry storageTemplate.size as a number; the size
					// is truncated to int.
					JSONObject s = (JSONObject) storageArray.get(i);
					// Size of the portion of the disk to configure
					int size = ((Number) ((JSONObject) s.get("storageTemplate")).get("size")).intValue();
					// The storage size is split into disks of at most 256. For example, size 600
					// gives 256, 256 and 88 (three disks), and size 512 gives exactly two disks of
					// 256.
					int numDisks = size / 256;
					int lastDiskSize = 256;
					// Last one is a special case based on size remaining
					if (size % 256 > 0) {
						numDisks++;
						lastDiskSize = size % 256;
					}

					// A disk is a group of scripts, for each one ..
					for (int j = 0; j < numDisks; j++) {
						// Scripts
						JSONObject script = (JSONObject) scripts.get(scriptIndex++);
						// Set the DISK_SIZE_GB parameter
						JSONArray parameters = (JSONArray) script.get("parameters");
						// Each parameter
						for (int k = 0; k < parameters.size(); k++) {
							JSONObject param = (JSONObject) parameters.get(k);
							// if it's the DISK_SIZE_GB parameter ..
							// Set the size, for last disk may be less than 256
							if ("DISK_SIZE_GB".equals(param.get("key"))) {
								// Only the last disk of each storage element gets the remainder.
								// All other disks get 256, and only parameters keyed DISK_SIZE_GB
								// are changed.
								if (j == numDisks - 1) { // last disk?
									param.put("value", lastDiskSize);
								}
								else {
									param.put("value", 256);
								}
							}
						}
					}
				}
			}

			// When an environment profile is set, this replaces any nics put from the address
			// config above, and the part also gets the cloud id. getCloudId throws if the cloud is
			// not configured.
			if (environmentProfileId != null) {
				// Make sure the nics for the part are set properly
				String ipGroup = (String) vsConfig.get(IaaSConfig.VirtualSystem.VirtualSystemConstants.IP_GROUP);
				// Create the NicList array
				JSONObject ipGroupObject = new JSONObject();
				ipGroupObject.put(IaaSConfig.VirtualSystem.VirtualSystemConstants.IP_GROUP.toString(), ipGroup);
				JSONArray nicList = new JSONArray();
				nicList.add(ipGroupObject);
				JSONArray nics = new JSONArray();
				nics.add(nicList);
				part.put(NICS_KEY, nics);
				// Set the cloud value on the part as well
				part.put(IaaSConfig.VirtualSystem.VirtualSystemConstants.CLOUD.toString(), getCloudId());
			}
		}

		// Set the parts on the VS
		json.put("parts", parts);

		// Call WCA to Create the VS
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createVirtualSystem", "calling WCA to create the VS");
		}
		String endPoint = buildURL(VS_URL);
		// The locale is passed through so WCA can localize its reply. callWCARESTful prefers the
		// incoming request's Accept-Language if there is one.
		ClientResponse response = callWCARESTful(endPoint, Operation.POST, json, locale);
		JSONObject resultJSON = (JSONObject) getResponseJSON(response);
		if (response.getStatusCode() != POST_REQUEST_COMPLETED_OK) {
			// got an error from WCA
			String WCAError = (resultJSON == null) ? null : (String) resultJSON.get("message");
			logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", "FAILED_TO_CREATE_VIRTUAL_SYSTEM");
			if ((WCAError != null) && (WCAError.isEmpty() == false)) {
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualSystem", WCAError);
				throw new IaaSException(WCAError);
			}
			String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
					getClass().getClassLoader(), "FAILED_TO_CREATE_VIRTUAL_SYSTEM", null);

			throw new IaaSException(currentTranslation, "FAILED_TO_CREATE_VIRTUAL_SYSTEM", "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages", null);
		}

		return resultJSON;
	}


	/**
	 * Create a virtual machine in an existing virtual system by cloning
	 * another existing virtual machine of that system.
	 *
	 * @param vsId
	 *          The id of the virtual system to add the virtual machine to
	 * @param baseVMId
	 *          the id of the virtual machine to clone from
	 * @param serverName
	 *          name of the virtual machine to create
	 * @param locale
	 *          the requested locale to be passed to WCA
	 * @throws IaaSException
	 *           if the virtual machine fails to create
	 */
	@InjectedTrace
	protected void createVirtualMachine(String vsId, Number baseVMId, String serverName, String locale) throws IaaSException {
		String endpoint = buildURL(VMOFVS_URL, vsId);
		JSONObject postJson = new JSONObject();
		// One clone is requested per call.
		postJson.put("desiredcount", 1);
		// The virtualmachine value is a path relative to the server, without wcaURL. For example,
		// vsId "5" and baseVMId 9 give "/resources/virtualSystems/5/virtualMachines/9".
		String value = VMOFVS_URL.replaceFirst("\\{\\}", vsId);
		value = value + "/" + baseVMId;
		postJson.put("virtualmachine", value);
		postJson.put("identifier", serverName);

		ClientResponse response = callWCARESTful(endpoint, Operation.POST, postJson, locale);
		JSONArtifact resultJSON = getResponseJSON(response);
		// Success means 201 Created. Any other status throws, using WCA's message if it sent one
		// and the translated generic message otherwise.
		if (response.getStatusCode() != Response.Status.CREATED.getStatusCode()) {
			// got an error from WCA
			String wcaError = (String) ((JSONObject) resultJSON).get("message");
			logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualMachine", "FAILED_TO_CREATE_VIRTUAL_SYSTEM");
			if (wcaError != null && !wcaError.isEmpty()) {
				logger.logp(Level.SEVERE, CLASS_NAME, "createVirtualMachine", wcaError);
				throw new IaaSException(wcaError);
			}
			else {
				String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
				                              getClass().getClassLoader(), "FAILED_TO_CREATE_VIRTUAL_SYSTEM", null);

				throw new IaaSException(currentTranslation, null, "FAILED_TO_CREATE_VIRTUAL_SYSTEM", "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages", null);
			}
		}
	}

	/**
	 * Obtains the configuration for an IP Address from the image properties
	 *
	 * @param image
	 *          A map containing substituted values for the image
	 * @return ip address to use for the image or null if not specified
	 * @throws IaaSException
	 *           if the image contains errors that prevent configuration of ipaddress
	 */
	@InjectedTrace
	private JSONObject getAddressConfig(Map<String, Object> image) throws IaaSException {
		JSONObject addressConfig = null;
		// remove() takes "ipaddr" out of the caller's map, so a second call on the same map
		// returns null.
		JSONArray ipaddrConfigs = (JSONArray) image.remove("ipaddr");

		if (ipaddrConfigs != null && !ipaddrConfigs.isEmpty()) {
			// Exactly one address is allowed. An empty array is treated the same as no address.
			if (ipaddrConfigs.size() != 1) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getAddressConfig", "Generating exception: WCA supports no more than one IP address; found "
							+ ipaddrConfigs.size());
				}

				String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages", IaaSMessageConstants.class
				                              .getClassLoader(), "DEPLOYMENT_ERROR", null);

				throw new IaaSException(currentTranslation, "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
			}

			addressConfig = (JSONObject) ipaddrConfigs.get(0);
		}

		return addressConfig;
	}

	/**
	 * Get all of the Virtual Systems from WCA.
	 *
	 * @return A JSONArray containing zero or more JSONObject instances of the virtual systems from WCA.
	 * @throws IaaSException
	 *           if there is a problem getting the virtual systems
	 */
	@InjectedTrace
	public JSONArray getVirtualSystems() throws IaaSException {
		String endPoint = buildURL(VS_URL) + WORKLOAD_QUERY;
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONArray returnVal = null;

		// A 404 means there are no virtual systems and is returned as an empty array, not an
		// error.
		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			return new JSONArray();
		}

		JSONArtifact jsonResponse = getResponseJSON(response);

		// A JSON object body is always an error, because a successful listing is an array. The WCA
		// message is used when present, otherwise INVALID_STATE.
		if (jsonResponse instanceof JSONObject) {
			String wcaError = (String) ((JSONObject) jsonResponse).get("message");
			if ((wcaError != null) && (wcaError.isEmpty() == false)) {
				logger.logp(Level.SEVERE, CLASS_NAME, "getVirtualSystems", wcaError);
				throw new IaaSException(wcaError);
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getVirtualSystems", "Generating exception: Get virtual system failed");
			}

			String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages",
			                              IaaSMessageConstants.class.getClassLoader(), "INVALID_STATE", null);

			throw new IaaSException(currentTranslation, "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}

		// An empty body parses to null, so this can return null.
		returnVal = (JSONArray) jsonResponse;

		return returnVal;
	}


	/**
	 * Get a specific Virtual System
	 *
	 * @param vsId
	 *          the virtual system to retrieve
	 * @return JSONObject with the information about the virtual system. If not
	 *         found returns null.
	 */
	@InjectedTrace
	public JSONObject getVirtualSystem(String vsId) throws IaaSException {
		String endPoint = buildURL(VS_URL + '/' + vsId);
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;

		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			returnVal = null;
		}
		else {
			returnVal = (JSONObject) getResponseJSON(response);
		}

		return returnVal;
	}


	/**
	 * delete a Virtual System
	 *
	 * @param vsId
	 *          the virtual system to delete
	 * @return true if the request completed successfully
	 */
	@InjectedTrace
	public boolean deleteVirtualSystem(String vsId) {
		String vsURL = buildURL(VS_URL, vsId);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualSystem", "getting ready to delete virtual system " + vsId);
		}

		// Do the delete ..
		return deleteVirtualResource(vsId, vsURL);
	}

	/**
	 * Get all of the Virtual Machines for the specified virtual system.
	 *
	 * @param vsId
	 *          the virtual system to get the vms for
	 * @return A JSONArray containing zero or more JSONObject instances of the virtual machines from WCA.
	 * @throws IaaSException
	 *           if there is a problem getting the virtual machines
	 */
	@InjectedTrace
	public JSONArtifact getVirtualMachines(String vsId) throws IaaSException {
		String endPoint = buildURL(VMOFVS_URL, vsId);

		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		// As in getVirtualSystems, 404 is an empty list and an object body is an error.
		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			return new JSONArray();
		}

		JSONArtifact jsonResponse = getResponseJSON(response);

		if (jsonResponse instanceof JSONObject) {
			String wcaError = (String) ((JSONObject) jsonResponse).get("message");
			if ((wcaError != null) && (wcaError.isEmpty() == false)) {
				logger.logp(Level.SEVERE, CLASS_NAME, "getVirtualMachines", wcaError);
				throw new IaaSException(wcaError);
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getVirtualMachines", "Generating exception: Get virtual machines failed");
			}

			String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages",
			                              IaaSMessageConstants.class.getClassLoader(), "INVALID_STATE", null);

			throw new IaaSException(currentTranslation, "INVALID_STATE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}

		return (JSONArray) jsonResponse;
	}


	/**
	 * Get a specific Virtual Machine
	 *
	 * @param vsId
	 *          virtual system id owning virtual machine
	 * @param vmId
	 *          virtual machine id to retrieve details about
	 * @return JSONOBject with the virtual machine information. If the virtual
	 *         machine isn't found returns null.
	 */
	@InjectedTrace
	public JSONObject getVirtualMachine(String vsId, String vmId) {
		String endPoint = buildURL(VMOFVS_URL, vsId, vmId);

		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;

		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			returnVal = null;
		}
		else {
			returnVal = (JSONObject) getResponseJSON(response);
		}

		return returnVal;
	}


	/**
	 * delete a Virtual Machine
	 *
	 * @param vsId
	 *          virtual system id owning the virtual machine
	 * @param vmId
	 *          virtual machine id to delete
	 * @return true if the request completed successfully
	 */
	@InjectedTrace
	public boolean deleteVirtualMachine(String vsId, String vmId) {
		String vmURL = buildURL(VMOFVS_URL, vsId, vmId);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualMachine", "getting ready to delete virtual machine " + vmId + " on virtual system " + vsId);
		}

		// Do the delete ..
		return deleteVirtualResource(vmId, vmURL);
	}


	/**
	 * delete a Virtual Resource (can be virtual system, virtual machine)
	 *
	 * @param vrId
	 *          id of the virtual resource to delete
	 * @param endPoint
	 *          the endpoint for the resource
	 * @return true if the request completed successfully
	 */
	@InjectedTrace
	private boolean deleteVirtualResource(String vrId, String endPoint) {
		// Check the current status to see if this resource is already deleting or blocked
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		// A GET is made first. A 404 counts as already deleted, so deleting twice returns true.
		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			// Didn't find the Virtual resource so consider it deleted
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualResource", "Resource not found, must already be deleted");
			}
			return true;
		}
		else if (response.getStatusCode() == GET_REQUEST_COMPLETED_OK) {
			JSONObject result = (JSONObject) getResponseJSON(response);
			if (result != null) {

				String currentStatus = (String) result.get("currentstatus");
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualResource", "Status of resource is prior to delete request is: " + currentStatus);
				}
				// These are statuses where we don't delete and consider it deleted
				if ("RM01024".equals(currentStatus) ||
						"RM01069".equals(currentStatus)) {
					// For these two statuses no DELETE is sent and the resource is reported as
					// deleted. Any other status, or a non-200 GET, goes on to the DELETE.
					return true;
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualResource", "Deleting virtual resource: " + vrId);
		}
		response = callWCARESTful(endPoint, Operation.DELETE, null);

		// Both 204 and 200 are treated as a good return code
		if (response.getStatusCode() == DELETE_REQUEST_COMPLETED_OK || response.getStatusCode() == GET_REQUEST_COMPLETED_OK) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualResource", "Delete request accepted by WCA");
			}
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "deleteVirtualResource", "Delete request did not complete  successfully, rc = " + response.getStatusCode());
			}
			// Only 204 and 200 from the DELETE count as success. Any other status returns false
			// instead of throwing.
			return false;
		}

		return true;
	}


	/**
	 * This method will find and allocate an unused IP address for a new VS,
	 * cloud and correlationID must be provided
	 *
	 * @param correlationID
	 *          the id to use for the purpose of locking the IP address
	 * @param ipToModelFrom
	 *          Optional ip address to model the new ip one off of, set to null to not
	 *          be used
	 * @return the locked IP address
	 * @throws IaaSException
	 *           if IP can't be locked
	 */
	@InjectedTrace
	public String lockAddress(String correlationID, String ipToModelFrom) throws IaaSException {
		JSONArray IPs = null;
		JSONObject args = new JSONObject();
		args.put("correlationid", correlationID);
		// Only one address is requested, which is why the success path takes element zero.
		args.put("numberips", "1");

		if (ipToModelFrom != null) {
			args.put("ipaddresshost", ipToModelFrom);
		}

		// Sanitize the id if it's a URI to include just the uuid
		String cloudId = getCloudId();
		int chopIndex = cloudId.lastIndexOf("/");
		// Only the part after the last '/' is kept, and only when that slash is not the first
		// character. "/resources/clouds/3" becomes "3", while "/3" and "3" are left unchanged.
		if (chopIndex > 0) {
			cloudId = cloudId.substring(chopIndex + 1);
		}

		// Create the lock URI from the cloudId
		String endPoint = buildURL(LOCK_IP_URL, cloudId);

		// Send the request
		ClientResponse response = callWCARESTful(endPoint, Operation.POST, args);
		JSONArtifact responseJSON = getResponseJSON(response);

		// Success requires both status 201 and a JSON body. The body must then be an array.
		if (response.getStatusCode() == POST_REQUEST_COMPLETED_OK) {
			if (responseJSON != null) {
				IPs = (JSONArray) responseJSON;
				// Only one is requested, so take element zero
				if (IPs != null) {
					return (String) IPs.get(0);
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "lockAddress", "Generating exception: Failed to lock IP address", new Object[] {
			    cloudId, correlationID, ipToModelFrom
			});
		}

		// A JSON object with a message becomes the exception text. Anything else falls through to
		// the generic DEPLOYMENT_ERROR.
		if (responseJSON != null && responseJSON instanceof JSONObject) {
			String wcaMessage = (String) ((JSONObject) responseJSON).get("message");
			if (wcaMessage != null && !wcaMessage.isEmpty()) {
				logger.logp(Level.SEVERE, CLASS_NAME, "lockAddress", wcaMessage);
				throw new IaaSException(wcaMessage);
			}
		}

		String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages", IaaSMessageConstants.class
		                              .getClassLoader(), "DEPLOYMENT_ERROR", null);

		throw new IaaSException(currentTranslation, "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
	}


	/**
	 * This method will release a previously allocated IP address from a VS,
	 * correlationID must be provided, the address can be provided to unlock a
	 * specific IP
	 *
	 * @param ipAddrID
	 *          optional specific IP to unlock, pass null to unlock all IPs
	 *          associated with this correlation id
	 * @param correlationID
	 *          the id used for the purpose of locking the IP address
	 * @throws IaaSException
	 *           if there is an error unlocking the IP
	 */
	@InjectedTrace
	public void unlockAddress(String ipAddrID, String correlationID) throws IaaSException {
		// The lock endpoint is reused with PUT to release addresses. The response is not examined,
		// so this throws only when the cloud id is missing.
		JSONObject args = new JSONObject();
		args.put("correlationid", correlationID);

		// Without ipAddrID, no "ips" list is sent and only the correlation id identifies what to
		// release.
		if (ipAddrID != null) {
			JSONArray ips = new JSONArray();
			ips.add(ipAddrID);
			args.put("ips", ips);
		}

		// Sanitize the id if it's a URI to include just the uuid
		String cloudId = getCloudId();
		int chopIndex = cloudId.lastIndexOf("/");
		if (chopIndex > 0) {
			cloudId = cloudId.substring(chopIndex + 1);
		}

		// Create the URL from the cloudId
		String endPoint = buildURL(LOCK_IP_URL, cloudId);

		// Send the request
		callWCARESTful(endPoint, Operation.PUT, args);
	}

	/**
	 * get the details for the specified IP address
	 *
	 * @param ipResource
	 *          name of ip address to query details for
	 * @return JSONObject contains the ip address information. If not found it returns null.
	 */
	@InjectedTrace
	public JSONObject describeAddress(String ipResource) {
		// ipResource is a path appended directly to wcaURL, so it must start with '/'.
		String endPoint = buildURL(ipResource);
		// Send the request
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject ipInfo = (JSONObject) getResponseJSON(response);
		// Null is returned both for 404 and for an empty body.
		if (response.getStatusCode() != RESOURCE_NOT_FOUND && ipInfo != null) {
			return ipInfo;
		}
		else {
			return null;
		}
	}


	/**
	 * Creates a new empty pattern with a generated name
	 *
	 * @return the id of the created pattern
	 * @throws IaaSException
	 *           if the pattern creation fails
	 */
	@InjectedTrace
	public Long createPattern() throws IaaSException {
		String endPoint = buildURL(PATTERN_URL);
		JSONObject postJSON = new JSONObject();
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createPattern", "creating an empty pattern");
		}

		String patternName = "WebAppPattern";
		// Append a timestamp; the lock and the sleep keep the names unique
		synchronized (createPatternLock) {
			// The name uses the current time in milliseconds. Sleeping 1 ms while holding the
			// shared static lock means the next caller in this JVM reads a later millisecond, so
			// two calls cannot build the same name.
			try {
				Date date = new Date();
				patternName = patternName + "_" + new Long(date.getTime()).toString();
				Thread.sleep(1);
			}
			catch (InterruptedException e) {
				// An interrupt during the sleep is turned into an unchecked exception and no
				// pattern is created.
				throw new IllegalStateException(e); // Shouldn't happen
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createPattern", "pattern name: " + patternName);
		}

		postJSON.put("name", patternName);
		postJSON.put("description", "IBM Workload Deployer deployment");
		postJSON.put("currentstatus", "RM01080");

		// Create the request ..
		String WCAError = null;

		ClientResponse response = callWCARESTful(endPoint, Operation.POST, postJSON);
		JSONObject resultJSON = (JSONObject) getResponseJSON(response);
		if (resultJSON != null) {
			Object patternId = resultJSON.get(ID_KEY);
			// The id must be a Long greater than zero to count as created. Otherwise the WCA
			// message, if any, becomes the exception.
			if (patternId != null && (Long) patternId > 0) {
				return (Long) patternId;
			}

			WCAError = (String) resultJSON.get("message");
		}

		if (WCAError != null) {
			// got an error from WCA
			logger.logp(Level.SEVERE, CLASS_NAME, "createPattern", WCAError);
			throw new IaaSException(WCAError);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createPattern", "Generating exception: Unable to create pattern");
		}

		String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages", IaaSMessageConstants.class
		                              .getClassLoader(), "DEPLOYMENT_ERROR", null);

		throw new IaaSException(currentTranslation, "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
	}


	/**
	 * Stop the target virtual machine on the VS
	 *
	 * @param vsId
	 *          the virtual system id to which the machine belongs
	 * @param vmId
	 *          the virtual machine id to stop
	 * @return true if the request was processed, false if the virtual machine was not found
	 */
	@InjectedTrace
	public boolean stopVirtualMachine(String vsId, String vmId) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "stopVirtualMachine", new Object[] {
			    vsId, vmId
			});
		}
		// Need to see what the current state of the VM is
		String vmURL = buildURL(VMOFVS_URL, vsId, vmId);

		ClientResponse response = callWCARESTful(vmURL, Operation.GET, null);
		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			return false;
		}
		JSONObject vm = (JSONObject) getResponseJSON(response);

		// If the VM is already in one of these two statuses, no PUT is sent. A 404 returns false,
		// while any other reply is read as a VM object.
		if (vm.get("currentstatus").equals("RM01011") || vm.get("currentstatus").equals("RM01010")) {
			// Nothing to do for these statuses
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "stopVirtualMachine", true);
			}
			return true;
		}

		// Otherwise request the stop
		JSONObject json = new JSONObject();
		// The PUT response is not checked, so true only means the request was sent.
		json.put("desiredstatus", "RM01011");
		// Call WCA
		callWCARESTful(vmURL, Operation.PUT, json);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "stopVirtualMachine", true);
		}
		return true;

	}

	/**
	 * start the target virtual machine on the VS
	 * 
	 * @param vsId
	 *          The virtual system id to which the machine belongs
	 * @param vmId
	 *          The virtual machine id to start
	 * @return true if the request was processed, false if the virtual machine was not found
	 */
	@InjectedTrace
	public boolean startVirtualMachine(String vsId, String vmId) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "startVirtualMachine", new Object[] {
			    vsId, vmId
			});
		}
		// Need to see what the current state of the VM is
		String vmURL = buildURL(VMOFVS_URL, vsId, vmId);

		ClientResponse response = callWCARESTful(vmURL, Operation.GET, null);
		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			return false;
		}
		JSONObject vm = (JSONObject) getResponseJSON(response);

		// The same pattern as stopVirtualMachine, with its own pair of statuses and desired
		// status.
		if (vm.get("currentstatus").equals("RM01006") || vm.get("currentstatus").equals("RM01005")) {
			// Nothing to do for these statuses
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "startVirtualMachine", true);
			}
			return true;
		}

		// Otherwise request the start
		JSONObject json = new JSONObject();
		json.put("desiredstatus", "RM01006");
		// Call WCA
		callWCARESTful(vmURL, Operation.PUT, json);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "startVirtualMachine", true);
		}
		return true;
	}

	/**
	 * Delete the target pattern
	 *
	 * @param patternID
	 *          ID of the pattern to delete
	 */
	@InjectedTrace
	protected void deletePattern(String patternID) {
		String endPoint = buildURL(PATTERN_URL, patternID);

		callWCARESTful(endPoint, Operation.DELETE, null);
	}


	/**
	 * Get information about the specified pattern
	 *
	 *
	 * @param patternId
	 *          The id of the pattern to obtain the data for.
	 * @return The pattern or null if not found
	 */
	@InjectedTrace
	protected JSONObject getPattern(String patternId) {
		String pattern = PATTERN_URL + '/' + patternId;
		String endPoint = buildURL(pattern);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getPattern", "calling WCA to get the pattern");
		}
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;

		if (response.getStatusCode() == RESOURCE_NOT_FOUND) {
			returnVal = null;
		}
		else {
			returnVal = (JSONObject) getResponseJSON(response);
		}

		return returnVal;
	}

	/**
	 * Get the part id given an image
	 *
	 *
	 * @param imageId
	 *          The id of the image to obtain the data for.
	 * @return The part id or -1 if not found
	 */
	@InjectedTrace
	protected Long getPartFromImage(String imageId) throws IaaSException {
		String endPoint = buildURL(IMAGE_PARTS_URL, imageId);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getPartFromImage", "calling WCA to get the parts from the image");
		}
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		Long returnVal = -1l;

		if (response.getStatusCode() != RESOURCE_NOT_FOUND) {
			JSONArtifact imageParts = getResponseJSON(response);
			// Take the first part for the image
			if (imageParts != null && ((JSONArray) imageParts).size() > 0) {
				// Only the first concrete part for the template is used, and its id must be a
				// Long. -1 means none was found or the GET returned 404.
				JSONObject partInfo = (JSONObject) ((JSONArray) imageParts).get(0);
				Long partId = (Long) partInfo.get(ID_KEY);
				returnVal = partId;
			}
		}

		return returnVal;
	}


	/**
	 * Add the specified part to the pattern
	 *
	 *
	 * @param patternId
	 *          The id of the pattern to add the part to.
	 * @param partId
	 *          The part to add to the pattern.
	 * @return The response from WCA, or null if there was none
	 */
	@InjectedTrace
	protected JSONObject addPartToPattern(String patternId, String partId) {
		JSONObject postJSON = new JSONObject();
		postJSON.put("id", partId);

		// The pattern id fills the placeholder in PATTERN_PARTS_URL. The part id is sent in the
		// body, not in the URL.
		String endPoint = buildURL(PATTERN_PARTS_URL, patternId);
		ClientResponse response = callWCARESTful(endPoint, Operation.POST, postJSON);

		JSONObject resultJSON = (JSONObject) getResponseJSON(response);

		return resultJSON;
	}


	/**
	 * Create a new disk for the specified part
	 *
	 *
	 * @param patternId
	 *          The id of the pattern.
	 * @param partId
	 *          The part id.
	 */
	@InjectedTrace
	protected void createDiskForPart(String patternId, String partId) throws IaaSException {
		String endPoint = buildURL(DISK_ADD_ON_URL);
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONArray resultArray = (JSONArray) getResponseJSON(response);
		// If we can't find Default raw Disk fail with exception
		if (resultArray.isEmpty()) {
			// The add-on is looked up by its name, and the first match's id is posted to the
			// part's pscripts. An empty result fails the deployment.
			logger
			.logp(Level.FINE, CLASS_NAME, "createDiskForPart", "Generating exception: Could not find Default raw Disk add on");

			String currentTranslation = commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.i18n.iaasmessages",
			                              IaaSMessageConstants.class.getClassLoader(), "DEPLOYMENT_ERROR", null);

			throw new IaaSException(currentTranslation, "DEPLOYMENT_ERROR", "com.ibm.maestro.iaas.i18n.iaasmessages", null);
		}

		// Get it's id
		String defaultDiskId = ((JSONObject) resultArray.get(0)).get(ID_KEY).toString();
		// pattern id and part id fill the two placeholders of PSSCRIPTS_URL in that order.
		endPoint = buildURL(PSSCRIPTS_URL, patternId, partId);
		JSONObject postJSON = new JSONObject();
		// Add the script to the part
		postJSON.put("id", defaultDiskId);
		callWCARESTful(endPoint, Operation.POST, postJSON);
	}


	/**
	 * Creates a product id license on the WCA server if it's not already present.
	 *
	 *
	 * @param registerEntity
	 *          is the JSONObject containing the pid, type, and uniqueid for the
	 *          license
	 * @return The id of the license
	 *
	 * @throws IaaSException
	 *           if the license is not created successfully
	 */
	@InjectedTrace
	protected int createLicense(JSONObject registerEntity) throws IaaSException {
		int licenseId = -1;

		String endPoint = buildURL(LICENSE_URL);

		// get all existing pidConfiguration. Walk thru the list to see if there is
		// an entry matches the registerEntity
		// if not, create one.
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		// registerEntity = {licensetype, productid, uniqueid}
		String pid = (String) registerEntity.get("productid");
		// Product ids are compared with every '-' removed on both sides, so "12-34" matches
		// "1234". The POST below still sends registerEntity unchanged.
		pid = pid.replace("-", ""); // compare without dashes
		String type = (String) registerEntity.get("licensetype");
		String uniqueid = (String) registerEntity.get("uniqueid");
		JSONArray pidConfigurations = (JSONArray) getResponseJSON(response);
		boolean foundMatch = false;
		// Walk thru the pidConfigurations
		for (int i = 0; i < pidConfigurations.size() && !foundMatch; ++i) {
			JSONObject pidConfiguration = (JSONObject) pidConfigurations.get(i);
			// If its a match remember the ID and break out of looks
			// Some of these can be null so use safe equal
			String candidatePid = (String) pidConfiguration.get("productid");
			candidatePid = candidatePid.replace("-", "");
			// All three fields must match. Type and uniqueid may be null on either side, and the
			// search stops at the first match.
			if (safeEquals(pid, candidatePid) && safeEquals(type, pidConfiguration.get("licensetype")) && safeEquals(uniqueid, pidConfiguration.get("uniqueid"))) {
				foundMatch = true;
				// The numeric id is narrowed to int.
				licenseId = ((Long) pidConfiguration.get(ID_KEY)).intValue();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "createLicense", "License " + pid + ":" + type + ":" + uniqueid + " already registered at id "
							+ licenseId);
				}
			}
		}
		// A new license is created only when no existing configuration matches, so repeated calls
		// with the same entity reuse one id.
		if (!foundMatch) {
			// Need to create one, send the request
			response = callWCARESTful(endPoint, Operation.POST, registerEntity);
			// Check the status code
			int sc = response.getStatusCode();
			// Only 201 counts as created. Any other status throws without a message, and the
			// entity is serialized only for the log.
			if (sc == POST_REQUEST_COMPLETED_OK) {
				// HTTPResponse with the entity containing the ID
				JSONObject result = (JSONObject) getResponseJSON(response);
				// get the id of the license
				licenseId = ((Long) result.get(ID_KEY)).intValue();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "createLicense", "Registered " + pid + ":" + type + ":" + uniqueid + "; id " + licenseId);
				}
			}
			else {
				String entity;
				try {
					entity = registerEntity.serialize();
				}
				catch (IOException e2) {
					entity = "Serialization error: " + e2.getMessage();
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "createLicense", "Generating exception: Failed to create license; status == " + sc
							+ "; entity == " + entity);
				}
				throw new IaaSException();
			}
		}
		return licenseId;
	}


	/**
	 * Compares obj1 and obj2 for equality protects against NPE
	 *
	 *
	 * @param obj1
	 *          First object
	 * @param obj2
	 *          Second object
	 * @return true if both obj1 and obj2 are null, or if both are non-null and
	 *         obj1 equals obj2
	 *
	 */
	@InjectedTrace
	private boolean safeEquals(Object obj1, Object obj2) {
		// Two nulls are equal, but null and non-null are not.
		if (obj1 == null && obj2 == null) {
			return true;
		}
		else {
			return obj1 != null && obj1.equals(obj2);
		}
	}


	/**
	 * Delete a license on the WCA server.
	 *
	 *
	 * @param licenseId
	 *          is the id of the license to delete
	 *
	 * @throws IaaSException
	 *           if the license is not deleted successfully
	 */
	@InjectedTrace
	protected void deleteLicense(Integer licenseId) throws IaaSException {
		String endPoint = buildURL(LICENSE_URL + '/' + licenseId.toString());
		ClientResponse response = callWCARESTful(endPoint, Operation.DELETE, null);
		JSONObject responseJSON = (JSONObject) getResponseJSON(response);

		// Check the status code
		int sc = response.getStatusCode();
		// Only 204 counts as deleted. The parsed response is not used for the decision.
		if (sc != DELETE_REQUEST_COMPLETED_OK) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "deleteLicense", "Generating exception: Failed to delete license; status == " + sc + "; licenseId == "
						+ licenseId);
			}
			throw new IaaSException();
		}
	}


	/**
	 * Make a RESTful call to WCA using the supplied endPoint and operation with locale of server
	 *
	 * @param endPoint
	 *          URL of the WCA server
	 * @param operation
	 *          Operation such as GET, PUT, etc.
	 * @param json
	 *          JSON input object for request
	 * @return the ClientResponse returned from the call
	 */
	@InjectedTrace
	public ClientResponse callWCARESTful(String endPoint, final Operation operation, final JSONObject json) {
		return callWCARESTful(endPoint, operation, json, null);
	}

	/**
	 * Make a RESTful call to WCA using the supplied endPoint and operation with locale
	 *
	 * @param endPoint
	 *          URL of the WCA server
	 * @param operation
	 *          Operation such as GET, PUT, etc.
	 * @param json
	 *          JSON input object for request
	 * @param locale
	 *          String locale value to be sent to WCA
	 * @return the ClientResponse returned from the call
	 */
	@FFDCIgnore(value = {
	    Exception.class
	})
	@InjectedTrace
	public ClientResponse callWCARESTful(String endPoint, final Operation operation, final JSONObject json, String locale) {
		final String METHOD_NAME = "callWCARESTful";
		// GET and DELETE normally pass no json, so content is null. PUT and POST send
		// json.toString() as the body.
		final String content = (json == null ? null : json.toString());
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Making WCA " + operation.name() + " request for resource: " + endPoint);
			if (content != null) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Request content: " + content);
			}
		}

		// Each call gets its own client, and the finally block closes it whether or not the
		// request succeeds.
		RestClientx client = commonService.getRestClient(null);
		ClientResponse response = null;
		try {

			// The locale is set on the client even when it is null.
			client.setLocaleString(locale);

			Resource resource = client.resource(endPoint);
			resource.header(X_API_VERSION, WCA_JSON_API_VERSION);
			// Requests do not use a WCA session
			resource.header(X_API_SESSION, X_API_SESSION_VALUE);
			resource.accept("application/json");

			// Content-type is only declared when there is a body to send.
			if (json != null) {
				resource.header("Content-type", "application/json");
			}

			// Pass on the Accept-Language of the incoming request, or else the given locale
			String acceptableLanguage = null;
			GlobalContext gc = IaaSFactory.getGlobalContext();
			if (gc != null) {
				acceptableLanguage = (String) gc.get("/request/http/headers/in/Accept-Language");
				// The Accept-Language header of the incoming request, read from the global
				// context, takes precedence over the locale argument. The locale is sent only when
				// that header is absent or there is no global context.
				if (acceptableLanguage != null) {
					resource.acceptLanguage(acceptableLanguage);
				}
				else if (locale != null) {
					resource.acceptLanguage(locale);
				}
			}
			else {
				if (locale != null) {
					resource.acceptLanguage(locale);
				}
			}

			try {
				/*
				 * Run the request as the current subject, or the server subject if there is none,
				 * with roles elevated as needed for the requested resource.
				 */
				JSONArray roles = new JSONArray();
				// Only a MaestroCredential in the subject's private credentials adds roles. Other
				// credential types are skipped, so a subject without one runs with no roles from
				// the user.
				boolean isAgent = false;
				// Falls back to the server subject when no subject is on the thread, so calls made
				// outside a user request still have a subject for runAs.
				Subject user = SecurityContextHelper.getCurrentSubject();
				if (user == null) {
					user = userService.getServerSubject();
				}
				Set<Object> credentials = user.getPrivateCredentials();
				for (Object credential : credentials) {
					if (credential instanceof MaestroCredential) {
						MaestroCredential maestroCred = (MaestroCredential) credential;
						ArrayList<String> rolesArray = maestroCred.getRoles();
						roles.addAll(rolesArray);
						if (roles == null) {
							continue;
						}
						// The agent check compares against the string "12", so it matches only if
						// getRoles() returns that role as text. The loop stops at the first
						// credential that carries it, and roles from later credentials are not
						// collected.
						isAgent = roles.contains(new Integer(12).toString());
						if (isAgent) {
							break;
						}
					}
				}
				// Elevate authority for the agent
				if (isAgent) {
					// Roles added here and below are Integers, while roles copied from credentials
					// are Strings. Both kinds end up in the same array passed to runAs.
					roles.add(2);
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Elevating authority for the agent user token");
				}

				// Elevate authority for pattern requests
				if (endPoint.endsWith(PATTERN_URL) || endPoint.endsWith(PATTERN_PARTS_SUFFIX)
				    || endPoint.contains(PATTERN_URL)) {
					// This test runs before the IP lock, license, hypervisor and appliance tests,
					// and only one of these branches adds a role. Any endpoint containing the
					// patterns path takes this branch, including pattern part and pscripts URLs.
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Elevating authority for pattern request");
					roles.add(6);
				} // IP locking/unlocking and license requests
				else if (endPoint.endsWith(LOCK_IP_URL_SUFFIX) || endPoint.endsWith(LICENSE_URL)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Elevating authority for lock IP request");
					roles.add(3);
				}
				else if (endPoint.contains(HYPERVISORS_URL)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Elevating authority for hypervisors request");
					roles.add(8);
				}
				else if (endPoint.contains(APPLIANCE_URL)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Elevating authority for appliances request");
					roles.add(9);
				}

				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CLASS_NAME, METHOD_NAME, "Running with roles " + roles);
				}

				final Operation finalOperation = operation;
				final Resource finalResource = resource;
				// The request runs as the chosen subject with the collected roles. The anonymous
				// action can only see final locals, which is why the operation and resource are
				// copied above.
				response = client.runAs(user, roles, resource, new PrivilegedExceptionAction<ClientResponse>() {
					static final long serialVersionUID = 6326133452609056457L;

					@Override
					@InjectedTrace
					public ClientResponse run() {
						// Every Operation constant has a case, so the default branch is reached
						// only if a new constant is added without a case here.
						switch (finalOperation) {
							case GET:
								return finalResource.get();
							case PUT:
								return finalResource.put(content);
							case POST:
								return finalResource.post(content);
							case DELETE:
								return finalResource.delete();
							default:
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CLASS_NAME, "callWCARESTful", "Generating exception: Unknown HTTP operation: " + finalOperation);
								}
								throw new IllegalArgumentException("Unrecognized HTTP operation: " + finalOperation);
						}
					}
				});
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Generating exception: WCA request failed " + e.getMessage(), e);
				}
				// Any failure inside runAs is wrapped in an unchecked RuntimeException. Callers
				// that declare only IaaSException do not catch it.
				throw new RuntimeException(e);
			}
			// The entity is read here for the log line even when FINE logging is off.
			String entity = response.getEntity(String.class);

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Result status code: " + response.getStatusCode() + "\nResult JSON: " + entity);
			}
		}
		finally {
			// Runs after the response entity has been read above, so the response returned to
			// callers comes from a closed client.
			client.close();
		}
		return response;
	}

	/**
	 * Get entity as a JSONArtifact
	 *
	 * @param response
	 *          ClientResponse to evaluate
	 * @return JSONArtifact representing the entity or null if no entity
	 *
	 */
	@InjectedTrace
	private JSONArtifact getResponseJSON(ClientResponse response) {
		String respContent = null;
		JSONArtifact returnVal = null;
		try {
			respContent = response.getEntity(String.class);
			// An empty or missing body gives null instead of a parse error. A parse failure is
			// logged and also gives null.
			if (respContent != null && !respContent.isEmpty()) {
				returnVal = JSON.parse(respContent);
			}
		}
		catch (IOException e) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getResponseJSON", "EXCEPTION", e);
		}

		return returnVal;
	}

	/**
	 * Build a URL from the base and supplied ids.
	 *
	 * @param baseURL
	 *          prefix of the URL, which may include placeholders for ids
	 * @param ids
	 *          variable length list of id values to fill in or append to the baseURL
	 * @return String containing the desired URL
	 *         including the proper replacements for any placeholders.
	 */
	@InjectedTrace
	private String buildURL(String baseURL, String... ids) {

		// Each id fills the first remaining "{}" in order. Once no placeholder is left, the id is
		// appended after a '/'. For example, VMOFVS_URL with ids "5" and "9" becomes wcaURL +
		// "/resources/virtualSystems/5/virtualMachines/9".
		if (ids != null) {
			for (String id : ids) {
				int p1 = baseURL.indexOf("{}");
				if (p1 != -1) {
					// replaceFirst treats the id as a regex replacement string.
					baseURL = baseURL.replaceFirst("\\{\\}", id);
				}
				else {
					baseURL = baseURL + '/' + id;
				}
			}
		}
		// wcaURL has had any trailing '/' removed in the constructor, and every base path starts
		// with '/', so the join has exactly one slash.
		String endPoint = wcaURL + baseURL;
		return endPoint;
	}

	/**
	 * Get the cloud id.
	 *
	 * @return the cloud ID
	 */
	@InjectedTrace
	private String getCloudId() throws IaaSException {

		String cloudId = (String) vsConfig.get(IaaSConfig.VirtualSystem.VirtualSystemConstants.CLOUD);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "getCloudId", "VSConfig cloud: " + cloudId);
		}

		// Validate cloud id
		if (cloudId == null || cloudId.length() == 0) {
			// A missing or empty cloud id is reported as invalid "Cloud group" platform service
			// settings.
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getCloudId", "Generating exception: Invalid provider configuration: missing cloud id of virtual system");
			}
			String message = getTranslatedWCAIaaSMessage("INVALID_PLATFORM_SERVICE_SETTINGS", "Cloud group");
			throw new IaaSException(message, "INVALID_PLATFORM_SERVICE_SETTINGS", "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
			                        new Object[] {
			    "Cloud group"
			});
		}

		return cloudId;
	}

	/**
	 * Obtain a translated message
	 * @param messageKey symbolic key of the message
	 * @param args optional arguments for the text
	 * @return the translated message
	 */
	@InjectedTrace
	private String getTranslatedWCAIaaSMessage(String messageKey, Object... args) {
		return commonService.getMessageForRequestLocale("com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
		                                                getClass().getClassLoader(),
		                                                messageKey,
		                                                args);
	}


	/**
	 * Get the cloud group info for the specified cloud group uuid.
	 *
	 * @return the cloud group info
	 */
	@InjectedTrace
	public JSONObject getCloudGroupInfo(String cloudId) throws IaaSException {
		String endPoint = buildURL(CLOUDS_URL + '/' + cloudId);

		// Call WCA to get the JSON object for the cloud
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;
		// Anything but 200 is an error for cloud groups. The hypervisor and appliance lookups
		// below return null instead.
		if (response.getStatusCode() == GET_REQUEST_COMPLETED_OK) {
			returnVal = (JSONObject) getResponseJSON(response);
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getCloudGroupInfo", "Generating exception: Cloud group specified could not be obtained from WCA");
			}
			String message = getTranslatedWCAIaaSMessage("INVALID_PLATFORM_SERVICE_SETTINGS", "Cloud group");
			throw new IaaSException(message, "INVALID_PLATFORM_SERVICE_SETTINGS", "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages",
			                        new Object[] {
			    "Cloud group"
			});
		}

		return returnVal;

	}

	/**
	 * Get the hypervisor info for the provided hypervisor id.
	 *
	 * @return the hypervisor info, or null if it could not be obtained
	 */
	@InjectedTrace
	public JSONObject getHypervisorInfo(String hyperId) throws IaaSException {
		String endPoint = buildURL(HYPERVISORS_URL + '/' + hyperId);

		// Call WCA to get the JSON object for the hypervisor
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;
		// A non-200 status returns null without throwing.
		if (response.getStatusCode() == GET_REQUEST_COMPLETED_OK) {
			returnVal = (JSONObject) getResponseJSON(response);
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getHypervisorInfo", "Generating exception: Hypervisor specified could not be obtained from WCA");
			}
		}

		return returnVal;

	}

	@InjectedTrace
	public JSONObject getApplianceInfo() throws IaaSException {
		String endPoint = buildURL(APPLIANCE_URL);

		// Call WCA to get the JSON object for the appliance
		ClientResponse response = callWCARESTful(endPoint, Operation.GET, null);
		JSONObject returnVal = null;
		// A non-200 status returns null without throwing.
		if (response.getStatusCode() == GET_REQUEST_COMPLETED_OK) {
			returnVal = (JSONObject) getResponseJSON(response);
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getApplianceInfo", "Generating exception: appliance info could not be obtained from WCA");
			}
		}

		return returnVal;

	}

}
