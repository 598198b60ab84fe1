/*
 * Builds the JSON records that describe a deployment, its servers, roles, appliance and
 * application, and rates each one's health as UNKNOWN, NORMAL, WARNING or CRITICAL. Server health
 * comes from the busy CPU value that the metric handler holds for that server. Role health comes
 * from the role type's SCALING metric; when there is none, it falls back to the health of the
 * server named by the role id without its last dotted part. Deployment, role-type and aggregate
 * health combine these server and role ratings, each with its own precedence. Appliance and
 * application details are built once and then kept in static caches that every caller shares.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.deployment.Template;
import com.ibm.maestro.monitor.IMetricConstants;
import com.ibm.maestro.monitor.core.MetricCollector;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.util.DeploymentUtil;
import com.ibm.maestro.monitor.util.TopologyUtil;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class contains logic for formatting raw metrics for the PaaS manager.
 * 
 * 
 */
public class PaaSUtil {
    /**
     * Used as the logger name and as the source class passed to each FINE log call.
     */
    private static final String CLASS_NAME = PaaSUtil.class.getCanonicalName();

    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Busy CPU percentage at or above which the server is considered critical.
     */
    private static double criticalIdleThreshold = 85;

    /**
     * Busy CPU percentage at or above which the server is considered in warning
     * mode, i.e. anywhere between warning and critical.
     */
    private static double warningIdleThreshold = 70;

    /**
     * Possible health states
     */
    private static String[] healthStatus = { "UNKNOWN", "NORMAL", "WARNING", "CRITICAL" };

    /**
     * Appliance parameters that do not change after initial creation.
     */
    private static JSONObject applianceCache = null;

    /**
     * Application parameters that do not change after initial creation.
     */
    private static JSONObject applicationCache = null;

    static final long serialVersionUID = 8578655124870234485L;

    /**
     * Generates a JsonArray of servers in a deployment
     * 
     * @param deploymentId
     * @param deploymentDoc
     * @return The Server JSONArray
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONArray getAllServers(final String deploymentId, final Deployment deploymentDoc) {
        // The instances object maps each server name to its JSON record, and one output entry is
        // built per key, in the order the key set iterates.
        JSONObject instances = (JSONObject) deploymentDoc.get(Deployment.DeploymentConstants.INSTANCES);
        Set<String> serverKeys = instances.keySet();
        JSONArray serverJSONArray = new JSONArray();

        for (String serverName : serverKeys) {
            JSONObject serverJSON = new JSONObject();
            JSONObject server = (JSONObject) instances.get(serverName);
            serverJSON.put("server_name", serverName);
            serverJSON.put(IMetricConstants.METRIC_KEY_DEPLOYMENTID, deploymentId);
            // String.valueOf turns a missing VM id into the text "null", where the other fields
            // copied below stay null.
            serverJSON.put("vm_id", String.valueOf(server.get(Instance.InstanceConstants.VM_ID.toString())));
            serverJSON.put("vm_uuid", server.get(Instance.InstanceConstants.UUID.toString()));
            serverJSON.put("hypervisor_uuid", server.get(Instance.InstanceConstants.HYPERVISORUUID.toString()));
            serverJSON.put("hypervisor_hostname",
                    server.get(Instance.InstanceConstants.HYPERVISORHOSTNAME.toString()));
            // Health comes from getServerHealth, so a server with no CPU metric is reported as
            // UNKNOWN.
            serverJSON.put("availability", getServerHealth(serverName));
            serverJSON.put("private_ip", server.get(Instance.InstanceConstants.PRIVATE_IP.toString()));
            serverJSON.put(IMetricConstants.METRIC_KEY_PUBLICIP,
                    server.get(Instance.InstanceConstants.PUBLIC_IP.toString()));
            serverJSON.put(IMetricConstants.METRIC_KEY_PUBLICHOSTNAME,
                    server.get(Instance.InstanceConstants.PUBLIC_HOSTNAME.toString()));
            serverJSON.put(IMetricConstants.METRIC_KEY_STATE,
                    server.get(Instance.InstanceConstants.STATUS.toString()));
            serverJSON.put("vm_name", server.get(Instance.InstanceConstants.ID.toString()));

            // Stays 0 when the record has no last-update text, so the entry always has a numeric
            // time_stamp.
            long timeStamp = 0;
            String update = (String) server.get(Instance.InstanceConstants.LAST_UPDATE.toString());
            if (update != null)
                timeStamp = DeploymentUtil.convertTimestampToMillisec(update);
            serverJSON.put("time_stamp", timeStamp);

            // The health link is optional: the field is added only when an updater exists and
            // knows a link for this server.
            HealthLinkUpdater healthLinkUpdater = MonitorAgent.instance().getHealthLinkUpdater();
            if (healthLinkUpdater != null) {
                String healthURL = healthLinkUpdater.getHealthLinkOfServer(serverName);
                if (healthURL != null)
                    serverJSON.put("health_url", healthURL);
            }
            serverJSONArray.add(serverJSON);
        }
        return serverJSONArray;
    }

    /**
     * Get all roles in JsonArray
     * 
     * @param deploymentId
     * @param deploymentDoc
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONArray getAllRoles(final String deploymentId, final Deployment deploymentDoc,
            final IDataHandler metrics) {
        JSONArray roleJSONArray = new JSONArray();
        List<Role> roleList = deploymentDoc.getRoles();
        // Pattern type and version are read once from the topology meta-data and then copied into
        // every role entry.
        JSONObject metaData = (JSONObject) TopologyUtil.getTopologyJSON().get("meta-data");
        String patternType = (String) metaData.get("patterntype");
        String patternVersion = (String) metaData.get("version");

        // With no data handler, or when the handler's role list is null, the method returns null
        // rather than an empty array, so callers must check for null.
        if (metrics == null)
            return null;

        List<String> metricRoleList = metrics.listRoles();

        if (metricRoleList == null)
            return null;

        // iterate metric roles to register role with metrics on a given server
        ArrayList<String> serverWithRoleMetrics = new ArrayList<String>();
        // First pass: collect the node of each role that has metrics, including master and roles
        // hidden from the dashboard, so the second pass can tell whether a server already shows a
        // role with metrics. A node may be added more than once, which does no harm because this
        // list is only used with contains.
        for (Role role : roleList) {
            if (metricRoleList.contains(role.getRoleId())) {
                serverWithRoleMetrics.add((String) role.get(Role.RoleConstants.NODE));
            }
        }

        for (Role role : roleList) {
            String roleName = role.getRoleId();
            String roleType = role.getRoleType();
            // A role named exactly master, or one that TopologyUtil marks as not visible on the
            // dashboard, gets no entry at all.
            if (roleName.equals("master") || !TopologyUtil.isDashboardVisible(roleName, roleType))
                continue; // skip master
            JSONObject roleJSON = new JSONObject();
            roleJSON.put("role_name", roleName);
            roleJSON.put("role_type", roleType);
            String serverName = (String) role.get(Role.RoleConstants.NODE);
            roleJSON.put("server_name", serverName);
            // getRoleHealth is given the role id, so both its scaling lookup and its server
            // fallback depend on the dotted form of that id.
            roleJSON.put("availability", getRoleHealth(roleName));
            roleJSON.put(IMetricConstants.METRIC_KEY_STATE, role.getState().name());

            roleJSON.put("pattern_type", patternType); // objects added to support tagging
            roleJSON.put("pattern_version", patternVersion);

            // Unlike getAllServers, nothing checks for null here: the role's last-update text goes
            // straight to the converter.
            long timeStamp = DeploymentUtil.convertTimestampToMillisec((String) role.get(Role.RoleConstants.LAST_UPDATE));
            roleJSON.put("time_stamp", timeStamp);

            // The role's node name must be a key in the deployment's instances, because the
            // private IP is read from that server record without a null check.
            JSONObject instances = (JSONObject) deploymentDoc.get(Deployment.DeploymentConstants.INSTANCES);
            JSONObject server = (JSONObject) instances.get(serverName);
            String privateIP = (String) server.get(Instance.InstanceConstants.PRIVATE_IP.toString());
            roleJSON.put("private_ip", privateIP); // add private IP address

            HealthLinkUpdater healthLinkUpdater = MonitorAgent.instance().getHealthLinkUpdater();
            if (healthLinkUpdater != null) {
                // The link is looked up by role type rather than role id, so all roles of one type
                // get the same link.
                String healthURL = healthLinkUpdater.getHealthLinkOfRole(role.getRoleType());
                if (healthURL != null)
                    roleJSON.put("health_url", healthURL);
            }

            // display_metrics is true only for roles that the metric handler lists. Example: node
            // A hosts role X, with metrics, and role Y, without; node B hosts only role Z,
            // without. X gets display_role true, Y gets false because A is in
            // serverWithRoleMetrics, and Z gets true because B is not.
            boolean displayMetrics = metricRoleList.contains(roleName);
            roleJSON.put("display_metrics", displayMetrics);

            /*
             * identify duplicate role filtering required - a server has multiple roles, only one with metrics
             */

            if (displayMetrics) {
                roleJSON.put("display_role", displayMetrics); // show role that has metrics
            } else {
                if (serverWithRoleMetrics.contains(serverName)) {
                    roleJSON.put("display_role", false); // don't show role without metrics if server has another
                                                         // role with metrics
                } else {
                    roleJSON.put("display_role", true); // only if NO roles with metrics on a server show the first
                                                        // discovered
                }
            }

            roleJSONArray.add(roleJSON);
        }

        return roleJSONArray;
    };

    /**
     * Evaluate a cloud instance health
     * 
     * @param metric
     *            The cloud instance metric
     * @return A string representation of the high level instance health. See
     *         healthStatus
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static String evaluateHealthByServer(final JSONObject metric) {
        try {
            // A null metric, or one without a CPU object, is rated UNKNOWN.
            if (!(metric != null)) {
                return healthStatus[0];
            }
            if (!(metric.get("CPU") != null)) {
                return healthStatus[0];
            }
            JSONObject CPU = (JSONObject) metric.get("CPU");
            // -1 marks a missing busy_cpu value, so a reported value of exactly -1 is also rated
            // UNKNOWN.
            float Busy_CPU = -1;
            if (CPU.get("busy_cpu") != null)
                Busy_CPU = ((Number) CPU.get("busy_cpu")).floatValue();
            if (Busy_CPU == -1)
                return healthStatus[0];

            // The thresholds are tested from the top down: 85 or more is CRITICAL, 70 up to just
            // below 85 is WARNING, and anything lower is NORMAL. For example, busy_cpu 80 fails
            // the first test and passes the second, giving WARNING, while exactly 85 gives
            // CRITICAL.
            if (Busy_CPU >= criticalIdleThreshold)
                return healthStatus[3];
            else if (Busy_CPU >= warningIdleThreshold)
                return healthStatus[2];
            else
                return healthStatus[1];
        } catch (Exception e) {
            // Any failure, such as a CPU or busy_cpu value of the wrong type causing a
            // ClassCastException, is reported through FFDC with the metric as data and rated
            // UNKNOWN.
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.PaaSUtil", "261", null, new Object[] { metric });
            return healthStatus[0];
        }
    }

    /**
     * Generates a JSONObject describing a deployment
     * 
     * @param deploymentId
     * @param deploymentDoc
     * @return The deployment JSONObject
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject getDeployment(final String deploymentId, final Deployment deploymentDoc) {
        JSONObject deployment = new JSONObject();

        deployment.put(IMetricConstants.METRIC_KEY_DEPLOYMENTID, deploymentId);
        deployment.put("deployment_name", deploymentDoc.get(Deployment.DeploymentConstants.DEPLOYMENT_NAME));
        // Stores the enum constant's name, so the status is a plain string.
        deployment.put("deployment_status", deploymentDoc.getActualState().name());
        long timeStamp = DeploymentUtil.convertTimestampToMillisec((String) deploymentDoc
                .get(Deployment.DeploymentConstants.LAST_UPDATE));
        deployment.put("time_stamp", timeStamp);
        // The cloud group and environment profile come from the topology, not from the deployment
        // document.
        deployment.put("cloud_group_id", TopologyUtil.getCloudGroupId());
        deployment.put("vs_id", deploymentDoc.getVirtualSystemId());
        deployment.put("env_profile_id", TopologyUtil.getEnvProfileId());
        deployment.put(IMetricConstants.METRIC_KEY_PLATFORM, DeploymentUtil.getPlatform(deploymentDoc));
        // getDeploymentHealth walks every instance and every role, so building this record repeats
        // the metric lookups for the whole deployment on each call.
        deployment.put(IMetricConstants.METRIC_KEY_AVAILABILITY, getDeploymentHealth(deploymentDoc));
        return deployment;

    }

    /**
     * Gives the cached appliance details, built from the given document on the first call only.
     * Later calls ignore their argument and return that same object, so a change any caller makes
     * to it is seen by all.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject getAppliance(final Deployment deploymentDoc) {
        if (applianceCache == null) {
            JSONObject appl = new JSONObject();
            JSONObject appliance = (JSONObject) deploymentDoc.get(Deployment.DeploymentConstants.APPLIANCE);
            appl.put(IMetricConstants.METRIC_KEY_APPLIANCEID, appliance.get("uuid"));
            appl.put(IMetricConstants.METRIC_KEY_APPLIANCENAME, appliance.get("name"));
            appl.put(IMetricConstants.METRIC_KEY_APPLIANCEGROUP, appliance.get("group"));
            appl.put(IMetricConstants.METRIC_KEY_APPLIANCETYPE, appliance.get("type"));
            // The runtime environment is derived from the document by DeploymentUtil, and it too
            // is fixed once cached.
            appl.put(IMetricConstants.METRIC_KEY_RUNTIMEENV, DeploymentUtil.getRuntimeEnv(deploymentDoc));
            applianceCache = appl;
        }
        return applianceCache;
    }

    /**
     * Built once from the topology meta-data and the connector list, then served from
     * applicationCache on every later call.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject getApplication() {

        if (applicationCache == null) {
            JSONObject app = new JSONObject();
            JSONObject metaData = (JSONObject) TopologyUtil.getTopologyJSON().get("meta-data");
            String applicationId = (String) metaData.get("app_id");

            app.put(IMetricConstants.METRIC_KEY_APPLICATIONID, applicationId);
            app.put(IMetricConstants.METRIC_KEY_APPLICATIONNAME, (String) metaData.get("app_name"));

            // The workload flag is stored as the string TRUE, not as a boolean.
            app.put(IMetricConstants.METRIC_KEY_APPLICATIONWORKLOAD, "TRUE");
            JSONArray connectors = getConnectors();
            app.put(IMetricConstants.METRIC_KEY_CONNECTORS, connectors);
            applicationCache = app;
        }

        return applicationCache;
    };

    /**
     * Delegates to TopologyUtil; it is called only while the application cache is being filled, so
     * connectors are read once.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static JSONArray getConnectors() {
        return TopologyUtil.getConnectorsForRolesOfVMTemplate();
    }

    /**
     * Looks up the CPU metric for the server through the collector's data handler. No handler, no
     * metric or an empty metric gives UNKNOWN; otherwise the busy CPU thresholds decide.
     * MonitorAgent must already have a metric collector.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String getServerHealth(final String serverName) {
        MetricCollector metricCollector = MonitorAgent.instance().getMetricCollector();
        IDataHandler metricHandler = metricCollector.getMetricHandler();
        JSONObject metric = (metricHandler == null) ? null : metricHandler.getServer(serverName, "CPU");
        if (metric != null && metric.size() > 0)
            return evaluateHealthByServer(metric);
        else
            return healthStatus[0];
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String getRoleHealth(final String roleName) {
        try {

            String availability = null;
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth", "Evaluating role heath [Role=" + roleName + "]");

            /* Look up the scaling metric of the role type */
            String roleType = roleName.substring(roleName.lastIndexOf(".") + 1);
            // The role type above is the text after the last dot of the role id, or the whole id
            // if it has no dot. For example, tmpl.1.DB2 gives DB2, whose SCALING metric is fetched
            // next.
            MetricCollector metricCollector = MonitorAgent.instance().getMetricCollector();
            IDataHandler metricHandler = metricCollector.getMetricHandler();
            JSONObject asMetric = (metricHandler == null) ? null : metricHandler.getRole(roleType, "SCALING");
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth", "asMetric for '" + roleType + "' = " + asMetric);

            /* Return the AS rule status */
            if (asMetric != null) {
                // If the scaling metric has no SCALING object, the next line throws, and the catch
                // below rates the role UNKNOWN.
                JSONObject scaling = (JSONObject) asMetric.get("SCALING");
                availability = (String) scaling.get("availability");
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth", "Availability gathered from asMetric="
                            + availability);
            }
            /*
             * If no rules then fallback to server e.g myServer.DB2.0 maps to myServer.DB2
             */
            else {
                // For tmpl.1.DB2 the server name is tmpl.1. A role id with no dot makes substring
                // throw, which also ends in UNKNOWN through the catch.
                String serverName = roleName.substring(0, roleName.lastIndexOf("."));
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth", "Falling back to server Availability ("
                            + serverName + ") for role " + roleName);
                availability = getServerHealth(serverName);
            }
            // This is reached when a SCALING object has no availability value.
            if (availability == null) {
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth", "Availability was null, setting to UNKNOWN");
                availability = healthStatus[0];
            }

            return availability;
        } catch (Exception e) {
            // The failure is reported through FFDC with the role name as data before the role is
            // rated UNKNOWN.
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.PaaSUtil", "467", null, new Object[] { roleName });
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "getRoleHealth",
                        "Availability set to unknown, exception caught=" + e.toString());
            return healthStatus[0];
        }
    }

    /**
     * Folds every instance and role rating into one. combinedHealth indexes healthStatus and only
     * ever rises: NORMAL lifts it to at least 1, WARNING to 2, UNKNOWN leaves it unchanged, and
     * the first CRITICAL returns at once without checking the rest. Example: the ratings NORMAL,
     * UNKNOWN, WARNING give 1, 1, 2 and so WARNING. All UNKNOWN, or no instances and roles at all,
     * leaves 0 and gives UNKNOWN.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String getDeploymentHealth(final Deployment deploymentDoc) {
        List<Instance> instances = deploymentDoc.getInstances();
        int combinedHealth = 0;

        for (Instance inst : instances) {
            // The instance id serves as the server name for the CPU lookup.
            String health = getServerHealth(inst.getInstanceId());
            if (health.equals("NORMAL")) {
                combinedHealth = combinedHealth < 1 ? 1 : combinedHealth;
            } else if (health.equals("WARNING")) {
                combinedHealth = combinedHealth < 2 ? 2 : combinedHealth;
            } else if (health.equals("CRITICAL"))
                return "CRITICAL";
        }

        // Roles are only contained in rolesByVMTemplate
        List<Template> templates = deploymentDoc.getTemplates();
        // Loop through templates
        for (Template template : templates) {
            // Roles are reached through each VM template, because the document groups them by
            // template.
            String templateId = template.getTemplateId();
            List<Role> roles = deploymentDoc.getRolesByVMTemplate(templateId);
            // Loop through roles in template
            for (Role role : roles) {
                // Loop through roles in VM and get Role Health
                String health = getRoleHealth(role.getRoleId());
                if (health.equals("NORMAL")) {
                    combinedHealth = combinedHealth < 1 ? 1 : combinedHealth;
                } else if (health.equals("WARNING")) {
                    combinedHealth = combinedHealth < 2 ? 2 : combinedHealth;
                } else if (health.equals("CRITICAL"))
                    return "CRITICAL";

            }
        }

        return healthStatus[combinedHealth];
    }

    /**
     * Gives one entry per role type within each template, holding the template id and the combined
     * health of that type's roles there.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONArray getAllRoleType(final Deployment deployment) {
        JSONArray roleTypeArray = new JSONArray();

        List<Template> templates = deployment.getTemplates();
        for (Template template : templates) {
            // A fresh map is made for each template, so a role type found in two templates yields
            // two entries.
            Map<String, JSONObject> roleTypeMap = new HashMap<String, JSONObject>();
            String templateId = template.getTemplateId();
            List<Role> roles = deployment.getRolesByVMTemplate(templateId);
            for (Role role : roles) {
                String roleType = role.getRoleType();
                String health = getRoleHealth(role.getRoleId());
                // The first role of a type sets the starting health. After that a rating replaces
                // the stored one only when it ranks higher in NORMAL < WARNING < CRITICAL <
                // UNKNOWN, and NORMAL never replaces anything. Example: NORMAL, CRITICAL, UNKNOWN
                // move the stored value through NORMAL, CRITICAL and UNKNOWN, and a later WARNING
                // leaves it UNKNOWN.
                if (roleTypeMap.get(roleType) == null) {
                    JSONObject roleTypeObject = new JSONObject();
                    roleTypeObject.put("roleType", roleType);
                    roleTypeObject.put("template", templateId);
                    roleTypeObject.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
                    roleTypeMap.put(roleType, roleTypeObject);
                } else {
                    JSONObject roleTypeObject = roleTypeMap.get(roleType);
                    if ("WARNING".equals(health)) {
                        if ("NORMAL".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                            roleTypeObject.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
                    } else if ("CRITICAL".equals(health)) {
                        if ("NORMAL".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                                || "WARNING".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                            roleTypeObject.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
                    } else if ("UNKNOWN".equals(health)) {
                        if ("NORMAL".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                                || "WARNING".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                                || "CRITICAL".equals(roleTypeObject.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                            roleTypeObject.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
                    }
                }
            }

            // Entries come out in HashMap order, so the role types of one template appear in no
            // fixed order.
            for (Iterator<String> iter = roleTypeMap.keySet().iterator(); iter.hasNext();) {

                JSONObject roleTypeObject = roleTypeMap.get(iter.next());
                roleTypeArray.add(roleTypeObject);
            }
        }

        return roleTypeArray;
    }

    /**
     * Rates all servers of the VM template named by serverName's text before its first dot, using
     * the same precedence as getAllRoleType, in which UNKNOWN outranks CRITICAL.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject getServerAggregate(final Deployment deployment, final String serverName) {
        JSONObject aggregate = new JSONObject();
        // Starting at NORMAL means a template with no instances is rated NORMAL. The time stamp is
        // the moment the record is built, not a metric time.
        aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, "NORMAL");
        aggregate.put("time_stamp", System.currentTimeMillis());
        // Get the VM Template name
        String[] temp = serverName.split("\\.");
        // For example, web.2 names template web; a name without a dot is used whole.
        String vmTemplateName = temp[0];
        // get instances by VM Template
        List<Instance> servers = deployment.getInstancesByVMTemplate(vmTemplateName);
        for (Instance server : servers) {
            String health = getServerHealth(server.getInstanceId());
            // Unlike getDeploymentHealth, an UNKNOWN server is not ignored: once any server is
            // UNKNOWN, the aggregate stays UNKNOWN. Example: NORMAL, WARNING, UNKNOWN, CRITICAL
            // ends as UNKNOWN.
            if ("WARNING".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            } else if ("CRITICAL".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "WARNING".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            } else if ("UNKNOWN".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "WARNING".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "CRITICAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            }
        }

        return aggregate;
    }

    /**
     * Same rating as getServerAggregate, applied to the roles of the template named by roleName's
     * text before its first dot.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject getRoleAggregate(final Deployment deployment, final String roleName) {
        JSONObject aggregate = new JSONObject();
        aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, "NORMAL");
        aggregate.put("time_stamp", System.currentTimeMillis());
        // Get the VM Template name
        String[] temp = roleName.split("\\.");
        String vmTemplateName = temp[0];
        // get Roles by Template
        List<Role> roles = deployment.getRolesByVMTemplate(vmTemplateName);
        for (Role role : roles) {
            // getRoleHealth may fall back to a server's CPU rating, so a role with no scaling
            // metric still counts here.
            String health = getRoleHealth(role.getRoleId());
            if ("WARNING".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            } else if ("CRITICAL".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "WARNING".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            } else if ("UNKNOWN".equals(health)) {
                if ("NORMAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "WARNING".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY))
                        || "CRITICAL".equals(aggregate.get(IMetricConstants.METRIC_KEY_AVAILABILITY)))
                    aggregate.put(IMetricConstants.METRIC_KEY_AVAILABILITY, health);
            }
        }

        return aggregate;
    }
};
