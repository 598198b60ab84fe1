package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.RestClient;

/**
 * This class represents a deployment and has accessors methods to retrieve the
 * deployment object
 * 
 */
public class Deployment {

	/**
	 * Keys of the deployment JSON document. toString() gives the JSON key (for example ERROR_TIME
	 * gives "error.time"), not name(), so lookups must use toString().
	 */
	public enum DeploymentConstants {
		ACTUAL("actual"), APP_ID("app_id"), APP_TYPE("app_type"), APPLIANCE("appliance"), BBSON("bbson"), CREATOR(
		        "creator"), DEPLOYMENT("deployment"), DEPLOYMENT_NAME("deployment_name"), DEPLOYMENT_JSON(
		        "deployment.json"), DESIRED("desired"), ENVIRONMENT_PROFILE_ID("environment_profile"), ERROR_MSG(
		        "error.message"), ERROR_MSG_METADATA("error.message.metadata"), ERROR_TIME("error.time"), GROUP("group"), IAAS_CONFIG(
		        "iaas-config"), INSTANCES("instances"), IP_GROUP("ipGroup"), IP_TYPE("iptype"), IPADDRS("ipaddrs"), LAST_UPDATE(
		        "last.update"), LOCALE("locale"), MAINTENANCE_MODE("maintenance_mode"), MESSAGE_ARGS("messageargs"), MESSAGE_KEY(
		        "messagekey"), NAME("name"), PROVISIONED_SERVICES("provisioned-services"), RESOURCE_BUNDLE(
		        "resourcebundle"), ROLES("roles"), SERVICES("services"), START_TIME("start.time"), TEMPLATES("templates"), TYPE(
		        "type"), UUID("uuid"), VOLUMES("volumes"), VS_ID("vsId"), HEALTH("health"), ITM_CONNECT("itm_connect"), AUTOSCALING_STATE(
		        "autoscaling_state");

		private String name;

		private DeploymentConstants(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}

		static final long serialVersionUID = -4956646811185186045L;
	};

	/**
	 * Stored in the document as the constant name, e.g. "RUNNING".
	 */
	public enum State {
		FAILED, LAUNCHING, RUNNING, ERROR, TERMINATING, TERMINATED, STOPPED;
		static final long serialVersionUID = -5108847925388314071L;
	}

	/** Logging */
	private static final String CLASS_NAME = Deployment.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");

	/**
	 * Local copy of the deployment document. After refresh it is never null.
	 */
	private JSONObject deployment;
	private JsonResource deploymentResource;

	/**
	 * Same strings as DeploymentConstants.DEPLOYMENT_JSON and PROVISIONED_SERVICES.
	 */
	public static final String DEPLOYMENT_JSON = "deployment.json";
	public static final String PROVISIONED_SERVICES = "provisioned-services";
	static final long serialVersionUID = -1632906551250728739L;

	/**
	 * Constructor.
	 * @param deployment deployment object
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Deployment(JSONObject deployment) {
		// A Deployment built this way has no resource. refresh throws IllegalStateException, and
		// getDeploymentURI returns null.
		this.deployment = deployment;
		this.deploymentResource = null;
	}

	/**
	 * Constructor. Loads the deployment object from the given resource.
	 * @param deploymentResource deployment resource
	 * @param restClient Rest client
	 * @throws HttpException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Deployment(JsonResource deploymentResource, RestClient restClient) throws HttpException {
		this.deploymentResource = deploymentResource;
		// The document is fetched at construction; an HTTP failure surfaces as HttpException from
		// the constructor.
		refresh(restClient);
	}

	/**
	 * Get deployment object
	 * @return deployment object
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getDeployment() {
		return this.deployment;
	}

	/**
	 * Get deployment resource
	 * @return deployment resource
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JsonResource getDeploymentResource() {
		return this.deploymentResource;
	}

	/**
	 * @return the instances
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Instance> getInstances() {
		// Instances are stored as an object keyed by instance id. A missing object yields an empty
		// list, and the order follows the JSON object's key order.
		JSONObject instances = (JSONObject) this.deployment.get(DeploymentConstants.INSTANCES.toString());
		if (instances == null) {
			instances = new JSONObject();
		}
		List<Instance> instanceList = new ArrayList<Instance>(instances.keySet().size());
		for (Object key : instances.keySet()) {
			Instance instance = new Instance((JSONObject) instances.get(key));
			instanceList.add(instance);
		}
		return instanceList;
	}

	/**
	 * Return the instance
	 * @return instance if exists , null otherwise
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Instance getInstance(String id) {
		List<Instance> instances = getInstances();
		for (Instance instance : instances) {
			Object instanceId = instance.get(Instance.InstanceConstants.ID);
			// Every stored instance must carry an id, since the comparison is made on the stored
			// value.
			if (instanceId.equals(id)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * Add a new instance
	 * @param instance new instance
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void addInstance(Instance instance) {

		JSONObject instances = (JSONObject) this.deployment.get(DeploymentConstants.INSTANCES.toString());

		if (instances == null) {
			// Stores an empty instances object and reads it back, so the put below lands in the
			// map held by the document.
			setInstances(new ArrayList<Instance>(0));
			instances = (JSONObject) this.deployment.get(DeploymentConstants.INSTANCES.toString());
		}

		String id = (String) instance.get(Instance.InstanceConstants.ID);
		if (id == null) {
			throw new IllegalArgumentException("\"id\" attribute of instance must be non-null");
		}
		// An instance with an existing id replaces the earlier entry.
		instances.put(id, instance.getInstance());
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Instance removeInstance(Instance instance) {
		String id = (String) instance.get(Instance.InstanceConstants.ID);
		if (id == null) {
			throw new IllegalArgumentException("\"id\" attribute of instance must be non-null");
		}

		// Remove from instances
		JSONObject instances = (JSONObject) this.deployment.get(DeploymentConstants.INSTANCES.toString());
		// Requires an instances object to be present. If the id is not in it, the returned
		// Instance wraps null.
		JSONObject removed = (JSONObject) instances.remove(id);

		return new Instance(removed);
	}

	/**
	 * Set instances in JSON; replace old instances
	 * @param instanceList
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setInstances(List<Instance> instanceList) {

		JSONObject instances = new JSONObject();

		// All ids are checked while building a new object, so a null id throws before the stored
		// instances are replaced.
		for (Instance instance : instanceList) {
			String id = (String) instance.get(Instance.InstanceConstants.ID);
			if (id == null) {
				throw new IllegalArgumentException("\"id\" attribute of instance must be non-null");
			}
			// Duplicate ids in the list collapse; the later instance wins.
			instances.put(id, instance.getInstance());
		}

		this.deployment.put(DeploymentConstants.INSTANCES.toString(), instances);
	}

	/**
	 * Sets the entity using the content updater The deployment.entity is
	 * replaced if CAS is successful, and refreshed, if failed
	 * 
	 * @param restClient rest client
	 * @param contentUpdater the content updater
	 * @return true, on CAS success, false, otherwise
	 * @throws HttpException an error has occurred
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean updateDeploymentDoc(RestClient restClient, ContentUpdater contentUpdater) throws HttpException {
		// Compare-and-set write through the resource. On success the local copy becomes the
		// written entity. On failure the local copy is reloaded, so a caller that gets false can
		// rebuild its change from the current document and call again.
		boolean isUpdated = this.deploymentResource.setEntity(restClient, contentUpdater);
		if (isUpdated) {
			this.deployment = (JSONObject) this.deploymentResource.getEntity();
		} else {
			refresh(restClient);
		}

		return isUpdated;
	}

	/**
	 * Check if desired state is running
	 * 
	 * @return boolean result
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isDesiredRunning() {
		// False also when no desired state is set.
		return State.RUNNING.equals(getDesiredState());
	}

	/**
	 * Query actual attribute for current state
	 * 
	 * @return true, if current state is RUNNING
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isCurrentlyRunning() {
		return State.RUNNING.equals(getActualState());
	}

	/**
	 * Get the latest deployment object JSON doc from the deployment resource
	 * 
	 * @param restClient
	 * @throws HttpException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void refresh(RestClient restClient) throws HttpException {

		if (this.deploymentResource == null) {
			throw new IllegalStateException("deploymentResource JsonResource is not set");
		}

		// A missing entity becomes an empty object, so the getters below find no keys instead of
		// failing on a null document.
		this.deployment = (JSONObject) this.deploymentResource.getEntity(restClient);
		if (this.deployment == null) {
			this.deployment = new JSONObject();
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public URI getDeploymentURI() {
		// Null for a Deployment built from a bare JSON object.
		return (this.deploymentResource != null) ? this.deploymentResource.getUri() : null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getDeploymentService() {
		String ret = null;
		// Null when services or its deployment entry is missing.
		JSONObject services = (JSONObject) this.deployment.get(DeploymentConstants.SERVICES.toString());
		if (services != null) {
			ret = (String) services.get(DeploymentConstants.DEPLOYMENT.toString());
		}
		return ret;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public State getDesiredState() {
		String desired = (String) this.deployment.get(DeploymentConstants.DESIRED.toString());
		// Missing or empty gives null. Any other string must match a State name exactly, or
		// valueOf throws IllegalArgumentException.
		return (desired == null || desired.length() == 0) ? null : State.valueOf(desired);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public State setDesiredState(State desired) {
		// desired must be non-null. The previous value is returned as a State, or null if it was
		// missing or empty.
		String previous = (String) this.deployment.put(DeploymentConstants.DESIRED.toString(), desired.name());
		return (previous == null || previous.length() == 0) ? null : State.valueOf(previous);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public State getActualState() {
		String actual = (String) this.deployment.get(DeploymentConstants.ACTUAL.toString());
		return (actual == null || actual.length() == 0) ? null : State.valueOf(actual);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isMaintenanceMode() {
		Boolean mode = (Boolean) this.deployment.get(DeploymentConstants.MAINTENANCE_MODE.toString());
		// Missing counts as false. The stored value must be a Boolean for the cast to hold.
		return (mode == null) ? false : mode.booleanValue();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setMaintenanceMode(boolean mode) {
		// Autoboxed to Boolean, matching the cast in isMaintenanceMode.
		this.deployment.put(DeploymentConstants.MAINTENANCE_MODE.toString(), mode);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public State setActualState(State actual) {
		// actual must be non-null. The previous value is returned as a State, or null if it was
		// missing or empty.
		String previous = (String) this.deployment.put(DeploymentConstants.ACTUAL.toString(), actual.name());
		return (previous == null || previous.length() == 0) ? null : State.valueOf(previous);
	}

	/**
	 * @return the templates
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Template> getTemplates() {
		JSONObject templatesJSON = (JSONObject) this.deployment.get(DeploymentConstants.TEMPLATES.toString());

		List<Template> templates = new ArrayList<Template>();
		if (templatesJSON == null) {
			templatesJSON = new JSONObject();
		}
		// Templates are keyed by template id, which is passed to each Template alongside its JSON.
		for (Object templateId : templatesJSON.keySet()) {

			JSONObject templateJSON = (JSONObject) templatesJSON.get(templateId);
			Template template = new Template(templateJSON, (String) templateId);
			templates.add(template);
		}
		return templates;
	}

	/**
	 * Get template of a given name
	 * 
	 * @param templateName the template name
	 * @return matching template, or null if not found
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Template getTemplate(String templateName) {
		List<Template> templates = getTemplates();
		for (Template template : templates) {
			String name = template.getTemplateId();
			if (name.equals(templateName)) {
				return template;
			}
		}
		return null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void addTemplate(Template template) {

		// Add it into Deployment object
		JSONObject templates = (JSONObject) this.deployment.get(DeploymentConstants.TEMPLATES.toString());
		// Creates and stores the templates object on first use. A template with an existing id
		// replaces the earlier one.
		if (templates == null) {
			templates = new JSONObject();
			this.deployment.put(DeploymentConstants.TEMPLATES.toString(), templates);
		}
		String id = template.getTemplateId();
		templates.put(id, template.getTemplate());
	}

	/**
	 * Count total number of "current" for all instances
	 * 
	 * @return count
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int countCurrentInstances() {
		int count = 0;
		for (Template template : getTemplates()) {
			// Sums each template's current count; templates with 3 and 1 give 4.
			count += template.getCurrent();
		}
		return count;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSConfig getIaaSConfig() {
		// Null when the document has no iaas-config entry.
		JSONObject iaasConfigJSON = (JSONObject) this.get(DeploymentConstants.IAAS_CONFIG);
		if (iaasConfigJSON == null) {
			return null;
		}
		return new IaaSConfig(iaasConfigJSON);
	}

	/**
	 * Retrieve virtual system Id
	 * 
	 * @return vsid, or null
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getVirtualSystemId() {
		IaaSConfig iaasConfig = getIaaSConfig();
		if (iaasConfig != null) {
			IaaSConfig.ProviderConfig providerConfig = iaasConfig.getProviderConfig();
			if (providerConfig != null) {
				IaaSConfig.VirtualSystem vs = providerConfig.getVirtualSystem();
				if (vs != null) {
					return vs.getVirtualSystemId();
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve IaaS provider
	 * 
	 * @return provider
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getIaaSProvider() {
		IaaSConfig iaasConfig = getIaaSConfig();
		// Requires iaas-config and its provider config to be present; unlike getVirtualSystemId
		// nothing here is null-checked.
		return (String) iaasConfig.getProviderConfig().get(IaaSConfig.ProviderConfig.ProviderConfigConstants.PROVIDER);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Role> getRoles() {
		JSONObject rolesJSON = (JSONObject) this.get(DeploymentConstants.ROLES);
		List<Role> roles = new ArrayList<Role>();
		if (rolesJSON == null) {
			rolesJSON = new JSONObject();
		}
		// Roles are keyed by role id. A missing roles object yields an empty list.
		for (Object roleKey : rolesJSON.keySet()) {
			String roleId = (String) roleKey;
			JSONObject roleJSON = (JSONObject) rolesJSON.get(roleKey);
			Role role = new Role(roleId, roleJSON);
			roles.add(role);
		}
		return roles;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Role getRole(String name) {
		List<Role> roles = getRoles();
		for (Role role : roles) {
			String rolename = role.getRoleId();
			if (rolename.equals(name)) {
				return role;
			}
		}
		return null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void addRole(Role role) {

		// Add it into Roles object
		JSONObject rolesJSON = (JSONObject) this.get(DeploymentConstants.ROLES);
		// Creates and stores the roles object on first use. A role with an existing id replaces
		// the earlier one.
		if (rolesJSON == null) {
			rolesJSON = new JSONObject();
			this.put(DeploymentConstants.ROLES, rolesJSON);
		}
		String id = role.getRoleId();
		rolesJSON.put(id, role.getRole());
	}

	/**
	 * Remove the role from the deployment document and return the removed role
	 * @param role to be removed
	 * @return the removed role
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Role removeRole(Role role) {

		JSONObject roles = (JSONObject) this.deployment.get(DeploymentConstants.ROLES.toString());
		if (roles == null) {
			return null;
		}

		// If the role id is not present, the returned Role wraps null.
		JSONObject removedRole = (JSONObject) roles.remove(role.getRoleId());

		return new Role(role.getRoleId(), removedRole);
	}

	/**
	 * Return instances that are not terminated
	 * 
	 * @return list of instances that are not terminated
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Instance> getAliveInstances() {
		List<Instance> instances = getInstances();
		List<Instance> ret = new ArrayList<Instance>();
		for (Instance instance : instances) {
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CLASS_NAME, "getAliveInstances", instance.toString());
			}
			// Instances with no state are counted as alive.
			if (!Instance.State.TERMINATED.equals(instance.getState())) {
				ret.add(instance);
			}
		}
		return ret;
	}

	/**
	 * The instance name are in the format instance1.instance2.instance3 where,
	 * instance1 is the VM Template name. Returns the instance list that match
	 * given vmTemplate
	 * 
	 * @param vmTemplateName The vmTemplate name
	 * @return List of instances that match given VM Template
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Instance> getInstancesByVMTemplate(String vmTemplateName) {
		List<Instance> instances = getInstances();
		List<Instance> ret = new ArrayList<Instance>();
		for (Instance instance : instances) {
			String instanceName = instance.getInstanceId();
			// Split on a literal dot: "web.1.2" gives "web". A name without a dot is compared
			// whole.
			String[] temp = instanceName.split("\\.");
			if (vmTemplateName.equals(temp[0])) {
				ret.add(instance);
			}
		}
		return ret;
	}

	/**
	 * Return the Maestro Master instance, The master node is indicated by the
	 * roles information. If no role exists for master node, return null
	 * 
	 * @return master instance
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Instance getMaster() {

		// retrieve the master node
		Role role = getRole("master");
		if (role == null) {
			return null;
		}
		// The master role's node value is the id of the instance it runs on.
		return getInstance((String) role.get(Role.RoleConstants.NODE));
	}

	/**
	 * Return Roles that are associated with a given instance
	 * 
	 * @param instanceName
	 * @return roles associated with given instance
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Role> getRolesByInstance(String instanceName) {
		List<Role> ret = new ArrayList<Role>();
		List<Role> roles = getRoles();
		for (Role role : roles) {
			// The master role is never returned here, even when its node matches.
			if (!"master".equals(role.getRoleId())) {
				String node = (String) role.get(Role.RoleConstants.NODE);
				if (node.equals(instanceName))
					ret.add(role);
			}
		}
		return ret;
	}

	/**
	 * Return the instance running a given role
	 * 
	 * @param roleName
	 * @return instance the role runs on
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Instance getInstanceByRole(String roleName) {
		Role role = getRole(roleName);
		// The role must exist; getRole returns null for an unknown name.
		String node = (String) role.get(Role.RoleConstants.NODE);
		return getInstance(node);
	}

	/**
	 * The role name are in the format vmTemplate_name.roleName, where
	 * vmTemplate_name is the VM Template name. Returns a role list that matches
	 * give vmTemplate
	 * 
	 * @param vmTemplateName The vmTemplate name
	 * @return The roleList matching the vmTemplateName, empty if no role is
	 *         found
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Role> getRolesByVMTemplate(String vmTemplateName) {
		List<Role> ret = new ArrayList<Role>();
		List<Role> roles = getRoles();
		for (Role role : roles) {
			if (!"master".equals(role.getRoleId())) {
				// temp[0] is the VM template name
				String temp[] = role.getRoleId().split("\\.");
				if (vmTemplateName.equals(temp[0])) {
					ret.add(role);
				}
			}
		}
		return ret;
	}

	/**
	 * Retrieve running instances
	 * 
	 * @return list of running instances
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<Instance> getRunningInstances() {
		List<Instance> ret = new ArrayList<Instance>();
		List<Instance> instances = getInstances();
		for (Instance instance : instances) {
			if (Instance.State.RUNNING.equals(instance.getState())) {
				ret.add(instance);
			}
		}
		return ret;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int getRunningRolesCount() {

		List<Role> roles = getRoles();
		int rolecount = 0;

		for (Role role : roles) {
			// The master role is not counted, whatever its state.
			if ("master".equals(role.getRoleId()))
				continue;
			if (!Role.State.RUNNING.equals(role.getState()))
				continue;
			rolecount++;
		}

		return rolecount;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public BBSON getBBSON() {
		JSONObject bbsonJSON = (JSONObject) this.get(DeploymentConstants.BBSON);
		if (bbsonJSON != null) {
			return new BBSON(bbsonJSON);
		}
		return null;
	}

	/**
	 * Get boot helper information. Each boot helper entry is a String of format
	 * <privateIP>#<UDP Port>
	 * @return list of boot helper entries
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<String> getBootHelperInfo() {

		// The deployment must hold a bbson entry with a boot_helpers array; neither is
		// null-checked here.
		BBSON bbson = getBBSON();
		JSONArray bootHelpers = (JSONArray) bbson.get(BBSON.BBSONConstants.BOOT_HELPERS);

		List<String> helperInfo = new ArrayList<String>();

		// Iterate over a copy, since unknown nodes are removed from bootHelpers
		for (Object helper : new ArrayList<Object>(bootHelpers)) {

			String nodeName = (String) helper;

			Instance instance = getInstance(nodeName);

			if (instance == null) {
				bootHelpers.remove(nodeName);
				logger.logp(Level.INFO, CLASS_NAME, "getBootHelperInfo", "REMOVING_FROM_BOOT_HELPERS",
				        nodeName);
				continue;
			}

			if (Instance.State.TERMINATED.equals(instance.getState())) {
				continue;
			}

			String privateIP = (String) instance.get(Instance.InstanceConstants.PRIVATE_IP);
			if (privateIP == null || privateIP.trim().isEmpty()) {
				continue;
			}

			BBSON.BBSONInfo node = bbson.getBBSONInfo(nodeName);
			if (node == null) {
				logger.logp(Level.INFO, CLASS_NAME, "getBootHelperInfo", "NO_BBSON_INFO", nodeName);
				continue;
			}

			String port = (String) node.get(BBSON.BBSONInfo.BBSONInfoConstants.UDP_PORT);

			final String bootHelper = privateIP + "#" + port;
			helperInfo.add(bootHelper);
		}

		return helperInfo;
	}

	/**
	 * @param key
	 * @return the value of the key, null otherwise
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object get(DeploymentConstants key) {
		return this.deployment.get(key.toString());
	}

	/**
	 * @param key
	 * @param value
	 * @return previous value
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object put(DeploymentConstants key, Object value) {
		return this.deployment.put(key.toString(), value);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object remove(DeploymentConstants key) {
		return this.deployment.remove(key.toString());
	}

	@Override
	public String toString() {
		return this.deployment.toString();
	}

	/**
	 * Retrieve a deployment JSON doc resource of a given URI
	 * @param deploymentURI the deployment URI
	 * @param restClient Client rest client
	 * @return Deployment object
	 * @throws HttpException the Http Exception
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static Deployment getDeployment(URI deploymentURI, RestClient restClient) throws HttpException {
		JsonResource deploymentResource = new JsonResource(deploymentURI);
		return new Deployment(deploymentResource, restClient);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setDeploymentError(RestClient restClient, final String messageKey, final String resourceBundle,
	        final Object... args) {
		try {
			// Taken once, before the updater is built, so error.time and last.update always get
			// the same value.
			final String time = DateUtils.formatIso8601Date(new Date());
			ContentUpdater contentUpdater = new ContentUpdater() {

				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					JSONObject ddoc = (JSONObject) entity;

					JSONObject errorMsgData = new JSONObject();
					errorMsgData.put(DeploymentConstants.MESSAGE_KEY.toString(), messageKey);
					errorMsgData.put(DeploymentConstants.RESOURCE_BUNDLE.toString(), resourceBundle);

					JSONArray msgArgs = new JSONArray();
					// An explicit null varargs array is stored as an empty messageargs array.
					if (args != null) {
						msgArgs.addAll(Arrays.asList(args));
					}

					errorMsgData.put(DeploymentConstants.MESSAGE_ARGS.toString(), msgArgs);
					ddoc.put(DeploymentConstants.ERROR_MSG_METADATA.toString(), errorMsgData);

					ddoc.put(DeploymentConstants.ERROR_TIME.toString(), time);
					ddoc.put(DeploymentConstants.LAST_UPDATE.toString(), time);
					return ddoc;
				}

				static final long serialVersionUID = -1249726110266244784L;
			};
			// A false result is not retried here; the local copy has already been reloaded by
			// updateDeploymentDoc.
			updateDeploymentDoc(restClient, contentUpdater);
		} catch (HttpException e) {
			// HttpException is not rethrown. It is recorded through FFDC and logged at SEVERE, so
			// callers cannot tell the error was not stored.
			FFDCFilter.processException(e, "com.ibm.maestro.deployment.Deployment", "557", this,
			        new Object[] { restClient, messageKey, resourceBundle, args });
			logger.logp(Level.SEVERE, CLASS_NAME, "setDeploymentError", "ERROR_UDPATING_ERROR_MESSAGE",
			        new Object[] {
			        e.getStatusCode(), messageKey
			});
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setDeploymentError(RestClient restClient, final String message) {
		try {
			final String time = DateUtils.formatIso8601Date(new Date());
			ContentUpdater contentUpdater = new ContentUpdater() {

				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					JSONObject ddoc = (JSONObject) entity;
					ddoc.put(DeploymentConstants.ERROR_MSG.toString(), message);
					ddoc.put(DeploymentConstants.ERROR_TIME.toString(), time);
					ddoc.put(DeploymentConstants.LAST_UPDATE.toString(), time);
					return ddoc;
				}

				static final long serialVersionUID = -5525601929406282312L;
			};
			updateDeploymentDoc(restClient, contentUpdater);
		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.deployment.Deployment", "580", this,
			        new Object[] { restClient, message });
			logger.logp(Level.SEVERE, CLASS_NAME, "setDeploymentError", "ERROR_UDPATING_ERROR_MESSAGE",
			        new Object[] {
			        e.getStatusCode(), message
			});
		}
	}

	/**
	 * Updates only the local version of the deployment object; nothing is
	 * written back to the deployment resource.
	 * @param message
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void putDeploymentError(String message) {
		// The error text is stored under error.message, and error.time and last.update get the
		// same timestamp. The change lives only in this object until something writes the
		// document.
		final String time = DateUtils.formatIso8601Date(new Date());
		this.deployment.put(DeploymentConstants.ERROR_MSG.toString(), message);
		this.deployment.put(DeploymentConstants.ERROR_TIME.toString(), time);
		this.deployment.put(DeploymentConstants.LAST_UPDATE.toString(), time);
	}

}
