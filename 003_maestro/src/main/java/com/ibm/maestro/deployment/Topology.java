package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.JsonUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class which represents a Topology json object.
 * 
 */

public class Topology {
    public static final String VM_TEMPLATES = "vm-templates";
    public static final String META_DATA = "meta-data";
    public static final String PLUGINS = "plugins";
    public static final String PATTERNTYPE = "patterntype";
    public static final String VERSION = "version";
    public static final String IPADDR_TEMPLATES = "ipaddr-templates";
    public static final String STORAGE_TEMPLATES = "storage-templates";
    public static final String IFIXES_TEMPLATES = "ifixes-templates";
    public static final String SERVICE_TEMPLATES = "service-templates";
    public static final String POST_PROVISIONERS = "post-provisioners";
    public static final String SERVICE_REGISTRY = "service-registry";

    public static final String DEBUG = "debug";

    private static final String CLASS_NAME = Topology.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
    private JSONObject topology;

    /** Map of parameter entries */
    private JSONObject parameter = new JSONObject();

    /** URL of topology */
    private URI topologyUri;

    // ----------------------------------------------------------------------------------------------

    /**
     * File containing the topology.
     */
    public static final String TOPOLOGY_JSON = "topology.json";

    /**
     * File containing the parameters.
     */
    public static final String PARMS_JSON = "parameter.json";

    // ----------------------------------------------------------------------------------------------
    /** Dependency role */
    public final static String ROLE_DEPENDS = "depends";

    /**
     * Flag used to prevent try to merge already merged tweaks
     */
    private boolean checkedTweakParm = false;

    /**
     * Constructor
     * 
     * @param topologyUrl URI of the topology
     * @param topology topology json
     */
    public Topology(URI topologyUrl, JSONObject topology) {
        // The given JSON is kept as is, not copied, so later edits such as the placeholder rewrite
        // in checkTweakParameter show up in the caller's object too.
        this.topology = topology;
        topologyUri = topologyUrl;
    }

    /**
     * Constructor
     * 
     * @param topologyUrl url
     * @param tweakTopo topology with the parameter place holders
     * @param parms parameter values
     */
    public Topology(URI topologyUrl, JSONObject tweakTopo, JSONObject parms) {
        topologyUri = topologyUrl;
        // The topology field is set only inside mergeTweakParameter, from a deep copy of
        // tweakTopo, so tweakTopo itself keeps its "$$n" placeholders.
        mergeTweakParameter(tweakTopo, parms);
    }

    /**
     * Retrieve the topology URI
     * 
     * @return URI
     */
    public URI getURI() {
        return topologyUri;
    }

    /**
     * Check if the parameters are merged to the topology
     */
    public boolean getIsMergeTweak() {
        return checkedTweakParm;
    }

    /**
     * Retrieves templates as Map for a given templateName and returns a Map with key = name and value = value
     * 
     * @param templateName a string indicates the name of template
     * @param valueKey a string indicates the type of the value
     * @return a map object contains the mapping of name: value
     */
    public Map<String, JSONObject> getTemplatesMap(String templateName, String valueKey) {
        HashMap<String, JSONObject> templatesMap = new HashMap<String, JSONObject>();
        // If the same name appears twice, the later template wins. A template without "name" is
        // stored under a null key. If valueKey is given but missing in a template, that template
        // maps to null.
        JSONArray templates = (JSONArray) topology.get(templateName);
        if (templates != null) {
            for (JSONObject template : (List<JSONObject>) templates) {
                JSONObject value = valueKey == null ? template : (JSONObject) template.get(valueKey);
                templatesMap.put((String) template.get("name"), value);
            }
        } else {
            return templatesMap;
        }
        return templatesMap;
    }

    /**
     * Retrieves storage templates as Map
     * 
     * @return a map object contains the mapping of name: value
     */
    public Map<String, JSONObject> getStorageTemplatesMap() {
        return getTemplatesMap(STORAGE_TEMPLATES, "parms");
    }

    /**
     * Retrieves ipaddress templates as Map
     * 
     * @return a map object contains the mapping of name: value
     */
    public Map<String, JSONObject> getIPAddressTemplatesMap() {
        return getTemplatesMap(IPADDR_TEMPLATES, "parms");
    }

    /**
     * Retrieves service templates as Map
     *
     * @return a map object contains the mapping of name: value
     */
    public Map<String, JSONObject> getServiceTemplatesMap() {
        return getTemplatesMap(SERVICE_TEMPLATES, null);
    }

    /**
     * Retrieve the name of the VM template from a name which may include instance sequence/distribution information
     * 
     * @param name template name to look up
     * @return the truncated input name
     */
    public static String getVMTemplateName(String name) {
        // Only the part before the first dot counts, so "web.3" and "web.3.a" both give "web", and
        // a name with no dot is returned unchanged.
        int dotIndex = name.indexOf('.');
        String templateName = ((dotIndex == -1) ? name : name.substring(0, dotIndex));
        return templateName;
    }

    /**
     * Retrieve the vm json by name
     * 
     * @param name template name to look up
     * @return json of the VM Template or null when not found
     */
    public JSONObject getVMTemplate(String name) {
        JSONArray vmTemplates = getVMTemplates();
        String templateName = getVMTemplateName(name);

        for (Iterator<JSONObject> iterator = vmTemplates.iterator(); iterator.hasNext();) {
            JSONObject vmTemplate = iterator.next();
            // Every vm template must carry a "name", because the lookup calls equals on it.
            if (vmTemplate.get("name").equals(templateName)) {
                return vmTemplate;
            }
        }

        return null;
    }

    /**
     * Retrieve the plugins json used by the deployment
     * 
     * @return json of the plugins or null when not found
     * 
     */
    public JSONObject getPluginsJsonForSolution() {
        return getPluginsJsonForSolution(topology);
    }

    /**
     * Retrieve the plugins json used by the deployment
     * 
     * @return json of the plugins or null when not found
     * 
     */
    public static JSONObject getPluginsJsonForSolution(JSONObject topology) {

        JSONObject metadata = (JSONObject) topology.get("meta-data");
        if (metadata == null) {
            return null;
        }

        return (JSONObject) metadata.get("plugins");
    }

    /**
     * Retrieve the roles json for a given vm name
     * 
     * @param serverName template name to look up
     * @return the JSONArray of roles
     * 
     */
    public JSONArray getRoles(String serverName) {
        JSONArray roles = null;
        JSONObject vmTemplate = getVMTemplate(serverName);

        if (vmTemplate != null) {
            roles = (JSONArray) vmTemplate.get("roles");
        }
        return roles;
    }

    /**
     * Retrieve the storage json for a given vm name
     * 
     * @param serverName template name to look up
     * @return the JSONArray of storage entries
     * 
     */
    public JSONArray getStorage(String serverName) {
        JSONArray roles = null;
        JSONObject vmTemplate = getVMTemplate(serverName);

        if (vmTemplate != null) {
            roles = (JSONArray) vmTemplate.get("storage");
        }
        return roles;
    }

    /**
     * Retrieve the ipaddr json for a given vm name
     * 
     * @param serverName name to look up
     * @return the JSONArray of ipaddr entries
     * 
     */
    public JSONArray getIPAddr(String serverName) {
        JSONArray roles = null;
        JSONObject vmTemplate = getVMTemplate(serverName);

        if (vmTemplate != null) {
            roles = (JSONArray) vmTemplate.get("ipaddr");
        }
        return roles;
    }

    /**
     * Retrieve the topology json object
     * 
     * @return topology json
     * 
     */
    public JSONObject getTopology() {
        return topology;
    }

    /**
     * Retrieve a vm-templates json object from the topology object
     * 
     * @return json of the vm templates
     * 
     */
    public JSONArray getVMTemplates() {
        JSONArray vmTemplates = (JSONArray) topology.get(VM_TEMPLATES);
        if (vmTemplates == null) {
            vmTemplates = new JSONArray();
        }

        return vmTemplates;
    }

    /**
     * Retrieve vm templates as a map
     */
    public Map<String, JSONObject> getVMTemplatesMap() {
        return getTemplatesMap(VM_TEMPLATES, null);
    }

    /**
     * Retieve the number of instances of the template
     * 
     * @param vmTemplate vm template object
     * @return array containing at index 0 the min and at index 1 the max
     * 
     */
    public long[] getInstances(JSONObject vmTemplate) {
        // With no "scaling" block, a template runs exactly one instance.
        long[] instances = { 1, 1 };
        String name = (String) vmTemplate.get("name"); // get the name of the template for messages
        JSONObject scaling = (JSONObject) vmTemplate.get("scaling");

        if (scaling != null) {
            // first the minimum instances
            instances[0] = getLong(scaling, "min", 1);

            // A min that is zero, negative or not a number comes back from getLong as -1; the
            // caller then gets null instead of an array.
            if (instances[0] == -1) {
                logger.logp(java.util.logging.Level.SEVERE, CLASS_NAME, "getInstances", "INVALID_SCALING_MIN_VALUE", new Object[] { name, topologyUri });
                return null;
            }

            instances[1] = getLong(scaling, "max", 1); // now the maximum instances

            if (instances[1] == -1) {
                logger.logp(java.util.logging.Level.SEVERE, CLASS_NAME, "getInstances", "INVALID_SCALING_MAX_VALUE", new Object[] { name, topologyUri });
                return null;
            }

            // Equal bounds are allowed. For example, min 2 with max 1 is rejected, while min 2
            // with max 2 gives {2, 2}.
            if (instances[1] < instances[0]) {
                logger.logp(java.util.logging.Level.SEVERE, CLASS_NAME, "getInstances", "SCALING_MIN_GREATER_THAN_MAX", new Object[] { name, topologyUri });
                return null;
            }
        }

        return instances;
    }

    /**
     * Retrieve the version from this topology
     * 
     * @return long
     */
    public long getVersion() {
        long version = 0;
        // The version must be stored as a Long. Any other JSON type here throws
        // ClassCastException.
        Long versionObj = (Long) topology.get(VERSION);
        if (versionObj != null) {
            version = versionObj.longValue();
        }

        return version;
    }

    /**
     * Update the version in the payload
     * 
     * @param oldVersion previous version value
     */
    public void updateVersion(long oldVersion) {
        // The new value comes from the argument, not from the stored version. Passing 4 stores 5
        // whatever the topology held before.
        topology.put(VERSION, oldVersion + 1);
    }

    /**
     * Method which retrieves a numeric value from the passed json object as a long value. If the value is missing
     * then the def value is returned; if it is not a number, or is negative or zero, -1 is returned.
     * 
     * @param scaling json object to retrieve value from
     * @param name token to use to get the value
     * @param def the value to return if name is missing
     * @return the value of the field or def when missing. -1 when not correct
     * 
     */
    private long getLong(JSONObject scaling, String name, long def) {
        long retVal = def;

        // see if we have a value for the named entry
        Object val = scaling.get(name);
        if (val != null) {
            // first check if we are a number
            try {
                // Fractional numbers are cut toward zero, so 2.7 gives 2 and 0.5 gives 0, which is
                // then rejected as -1.
                retVal = ((Number) val).longValue();
                // Zero counts as invalid too, so a scaling entry can never ask for no instances.
                if (retVal < 1) {
                    return -1;
                }
            } catch (ClassCastException e) {
                FFDCFilter.processException(e, "com.ibm.maestro.deployment.Topology", "248", this, new Object[] { scaling, name, def });
                retVal = -1;
            }
        }

        return retVal;
    }

    /**
     * Retrieve the parameter json
     * 
     * @return json of the parameter
     * 
     */
    public JSONObject getParameter() {
        return parameter;
    }

    /**
     * Given a list of roles construct and store the parameters table. Each role name in the provided collection is checked for in the deployment and
     * if found a new worker-relative parameter entry is created.
     * 
     * @param tweaks list of tweak parameter name fully qualified names
     * 
     */
    public void checkTweakParameter(Collection<String> tweaks) {
        logger.logp(Level.FINE, CLASS_NAME, "checkTweakParameter", "entering checkTweakParameter");
        // A second pass would find values already replaced by "$$n" and give them new, different
        // indexes, so the table is built only once per topology.
        if (checkedTweakParm)
        {
            logger.logp(Level.FINE, CLASS_NAME, "checkTweakParameter", "Tweak parms already checked, return");
            return;
        }

        // nothing to do if the list is empty or null
        if (tweaks == null || tweaks.size() == 0) {
            // An empty or null list leaves the flag false, so a later call with real tweaks still
            // runs.
            return;
        }

        JSONArray vmTemplates = getVMTemplates();
        // The table is rebuilt from scratch, and index numbering restarts at 0 for each full pass.
        parameter = new JSONObject();
        int index = 0;

        for (JSONObject vmTemplate : (List<JSONObject>) vmTemplates) {
            String vmName = (String) vmTemplate.get("name");
            JSONArray roles = (JSONArray) vmTemplate.get("roles");

            // Each vm template must carry a "roles" array, since it is iterated without a null
            // check.
            for (JSONObject role : (List<JSONObject>) roles) {
                String roleType = (String) role.get("type");
                String roleName = (String) role.get("name");
                Collection<String> roleTweaks = getRoleTweaks(tweaks, roleType);
                JSONObject parms = (JSONObject) role.get("parms");

                if (parms != null) {
                    for (Map.Entry<String, Object> parm : (Set<Map.Entry<String, Object>>) parms.entrySet()) {
                        String parmName = roleType + '.' + parm.getKey();
                        if (tweaks.contains(parmName)) {
                            // The post-increment must come before the placeholder is written.
                            // insertParmEntry stores under "$$" + (old index + 1), which after
                            // index++ equals "$$" + index. For example, index 0 gives key "$$1"
                            // and value "$$1".
                            insertParmEntry(parmName, vmName + '.' + roleName, parm.getValue(), index++, null, false, null, null);
                            parm.setValue("$$" + index);
                            // Removing the matched name leaves in roleTweaks only the tweaks this
                            // role has no value for. They become empty entries below.
                            roleTweaks.remove(parmName);
                        }
                    }
                }

                if (roleTweaks.size() != 0) {
                    // there are more parameters that we did not touch to process
                    // these must be added as empty field entries; make their "value" = ""
                    for (String tweakEntry : roleTweaks) {
                        // These entries get no placeholder in the topology, because there is no
                        // parm field to replace. They only appear in the parameter table.
                        insertParmEntry(tweakEntry, vmName + '.' + roleName, null, index++, null, false, null, null);
                    }
                }

                JSONArray depRoles = (JSONArray) role.get(ROLE_DEPENDS);
                if (depRoles != null) {
                    for (JSONObject depRole : (List<JSONObject>) depRoles) {
                        String depRoleType = (String) depRole.get("type");
                        String depRoleFullName = (String) depRole.get("role");
                        boolean isExtension = false;
                        // A dependency without "role" is treated as a service extension, and its
                        // "service" value is used as the other side.
                        if (depRoleFullName == null) {
                            isExtension = true;
                            depRoleFullName = (String) depRole.get("service");
                        }
                        JSONObject depParms = (JSONObject) depRole.get("parms");

                        if (depParms != null) {
                            // A role can define multiple IPC link/service dependencies. This is valid only if the role
                            // proposes multiple IPC links between other roles. We check the entries of the role's parms entry
                            // to determine if multiple links are possible/defined.
                            boolean multiLink = true;
                            // An empty parms object leaves multiLink true, and the per-link loop
                            // below then adds nothing.
                            for (Iterator<?> n = depParms.entrySet().iterator(); n.hasNext(); ) {
                                Map.Entry<?, ?> parm = (Map.Entry<?, ?>) n.next();
                                if (!(parm.getValue() instanceof JSONObject)) {
                                    // if not all parms within the depParms JSON Object are JSONObjects,
                                    // the dependency cannot propose multiple IPC links between other roles
                                    multiLink = false;
                                    break;
                                }
                            }

                            if (!multiLink) {
                                // handle (multiple) parms for a single IPC-link
                                Collection<String> depRoleTweaks = getRoleTweaks(tweaks, roleType + '.' + depRoleType);
                                for (Map.Entry<String, Object> parm : (Set<Map.Entry<String, Object>>) depParms.entrySet()) {
                                    String parmName = roleType + '.' + depRoleType + '.' + parm.getKey();
                                    if (tweaks.contains(parmName)) {
                                        depRoleTweaks.remove(parmName);
                                        insertParmEntry(parmName, vmName + '.' + roleName, parm.getValue(), index++, depRoleFullName, isExtension, null, null);
                                        parm.setValue("$$" + index);
                                    }
                                }

                                if (depRoleTweaks.size() != 0) {
                                    // there are more parameters that we did not touch to process
                                    // these must be added as empty field entries; make their "value" = ""
                                    for (String tweakEntry : depRoleTweaks) {
                                        insertParmEntry(tweakEntry, vmName + '.' + roleName, null, index++, depRoleFullName, isExtension, null, null);
                                    }
                                }
                            } else {
                                // propose multiple IPC-links between roles
                                for (Map.Entry<String, Object> parm : (Set<Map.Entry<String, Object>>) depParms.entrySet()) {
                                    JSONObject linkParms = (JSONObject) parm.getValue();
                                    // The tweak list is rebuilt for each link, so every link gets
                                    // its own full set of entries, including the empty ones.
                                    Collection<String> linkTweaks = getRoleTweaks(tweaks, roleType + '.' + depRoleType);
                                    for (Map.Entry<String, Object> linkParm : (Set<Map.Entry<String, Object>>) linkParms.entrySet()) {
                                        String parmName = roleType + '.' + depRoleType + '.' + linkParm.getKey();
                                        if (tweaks.contains(parmName)) {
                                            linkTweaks.remove(parmName);
                                            // The link's key becomes deps_key, so entries with the
                                            // same parm name on different links stay
                                            // distinguishable.
                                            insertParmEntry(parmName, vmName + '.' + roleName, linkParm.getValue(), index++, depRoleFullName, isExtension, parm.getKey(), (String)depRole.get("deps_key_id"));
                                            linkParm.setValue("$$" + index);
                                        }
                                    }

                                    if (linkTweaks.size() != 0) {
                                        // there are more parameters that we did not touch to process
                                        // these must be added as empty field entries; make their "value" = ""
                                        for (String tweakEntry : linkTweaks) {
                                            insertParmEntry(tweakEntry, vmName + '.' + roleName, null, index++, depRoleFullName, isExtension, parm.getKey(), (String)depRole.get("deps_key_id"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The flag is set only after a complete pass. An exception part way through leaves it
        // false.
        checkedTweakParm = true;
    }

    /**
     * Method which merges the parameters parms into the topo and creates a new fresh topo
     * 
     * @param tweakTopo topo with the parameter places holders
     * @param parms parameter values
     */
    private void mergeTweakParameter(JSONObject tweakTopo, JSONObject parms) {
        // need a clean copy first
        JSONObject workingTopo = (JSONObject) JsonUtils.deepCopyJsonType(tweakTopo);

        // Without parameter values the "$$n" placeholders stay in the new topology as plain
        // strings.
        if (parms != null && !parms.isEmpty()) {
            mergeParms(workingTopo, parms);
        }

        topology = workingTopo;
        
        // A fresh topology has not had its tweak table built yet, so checkTweakParameter must be
        // allowed to run on it.
        checkedTweakParm = false;
    }

    /**
     * Internal tweak of parms into the topo
     * this rolls through the topo and finds the $$nn entries to merge the parameters into the parm holes
     * 
     * @param obj json object or array to walk through
     * @param parms parameter values
     */
    private void mergeParms(Object obj, JSONObject parms) {
        if (obj instanceof JSONObject) {
            JSONObject jo = (JSONObject) obj;
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) jo.entrySet()) {
                Object value = entry.getValue();
                // Replaced values are not walked again, so a parameter value that itself holds
                // "$$" strings is left as given.
                if (isParmRef(value)) {
                    entry.setValue(getParmValue(parms, value));
                } else {
                    // copy over the inner parms
                    mergeParms(value, parms);
                }
            }
        } else if (obj instanceof JSONArray) {
            // nothing stops the parm-ref place holders from being inside arrays - need to replace them as well
            JSONArray ja = (JSONArray) obj;
            for (int i = 0; i < ja.size(); i++) {
                Object value = ja.get(i);
                if (isParmRef(value)) {
                    ja.set(i, getParmValue(parms, value));
                } else {
                    mergeParms(value, parms);
                }
            }
        }
    }

    /**
     * Check if this string is a parameter reference which needs to be merged
     * 
     * @param obj value to check
     * @return true when the value is a string starting with $$
     */
    private boolean isParmRef(Object obj) {
        if ((obj instanceof String) && ((String) obj).startsWith("$$")) {
            return true;
        }
        return false;
    }

    /**
     * Retrieve the real parm value based on the id of the parm
     * 
     * @param parms parameter values
     * @param key id of the parm
     * @return the value of the parm entry
     */
    private Object getParmValue(JSONObject parms, Object key) {
        // Every placeholder found must have an entry in parms, and that entry must be a JSON
        // object.
        return ((JSONObject)parms.get(key)).get("value");
    }
    
    /**
     * Retrieves the list of parameter entries associated to the named role. The given collection is not altered while the returned collection may be
     * altered.
     * 
     * @param tweaks list for parameters in the deployment
     * @param filter value to filter the results by
     * @return non-null collection - may be empty
     */
    private Collection<String> getRoleTweaks(Collection<String> tweaks, String filter) {
        Collection<String> filterTweaks = new ArrayList<String>();

        // A filter without a dot means role level: only "filter.<parm>" with no further dot is
        // kept. For example, with filter "WAS", "WAS.port" is kept and "WAS.DB2.user" is left for
        // the dependency pass.
        if (!filter.contains(".")) {
            // role name only
            for (String tweakEntry : tweaks) {
                int index = tweakEntry.indexOf(filter + '.');
                if (index != -1) {
                    // found it, ensure it is just the single name of the parameter
                    if (tweakEntry.indexOf(".", (filter + '.').length()) == -1) {
                        // this is a good one
                        filterTweaks.add(tweakEntry);
                    }
                }
            }
        } else {
            // role or role.parms name
            for (String tweakEntry : tweaks) {
                // A dotted filter keeps every tweak starting with "filter.", including deeper names
                // such as "WAS.DB2.x.y".
                if (tweakEntry.startsWith(filter + '.')) {
                    // may be more than one parm
                    filterTweaks.add(tweakEntry);
                }
            }
        }

        return filterTweaks;
    }

    /**
     * Inserts the parameter entry into the parameter list
     * 
     * @param id id of the parm in the format <role name>.<parm name>[.<parm name>]*
     * @param role full role name of the owning role <cluster>.<role> | <service>
     * @param value value of the parm if any
     * @param index index into the list of parms for parms
     * @param depsRole full role name of the other side of the association if any
     * @param isExtension true the associated role is an extension; false otherwise
     * @param depsKey key name if this parm is a key of an association
     * @param depsKeyId id of all the holes contained within a parameterized JSON structure
     */
    private void insertParmEntry(String id, String role, Object value, int index, String depsRole, boolean isExtension, String depsKey, String depsKeyId) {
        JSONObject parmEntry = new JSONObject();

        parmEntry.put("id", id);
        // A missing value is stored as an empty string, so every entry has a "value" field.
        parmEntry.put("value", (value == null ? "" : value)); // start with a default value (nothing)
        parmEntry.put("role", role);
        if (depsRole != null) {
            // there is a link being formed
            // value is the other side is the key
            if (!isExtension) {
                parmEntry.put("deps_role", depsRole);
            } else {
                // For an extension, the other side is recorded under "service" instead of
                // "deps_role".
                parmEntry.put("service", depsRole);
            }

            if (depsKey != null) {
                // deps_key and deps_key_id are written only together, and only for multi-link
                // dependencies.
                parmEntry.put("deps_key", depsKey);
                parmEntry.put("deps_key_id", depsKeyId);
            }
        }

        // Keys start at "$$1" for index 0. checkTweakParameter relies on this offset when it
        // writes the matching placeholder.
        parameter.put("$$" + (index + 1), parmEntry);
    }
}
