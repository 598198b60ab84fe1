/*
 * Holds the autoscaling view of one VM template: the constructor snapshots the template's
 * instances and roles from the deployment and creates a ScaleState for the role type named in the
 * template's autoscaling policy. Callers query that snapshot for node and role ids and running
 * status. updateState records a scaling state in ScaleState and copies it onto the matching roles
 * in the deployment document. Trigger events supply the metric that steers electNodeForScaleIn
 * toward the least loaded node that is not the master.
 */
package com.ibm.maestro.autoscaling;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.data.GenericDataProvider;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.autoscaling.util.TopologyUtil;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScaleObject {
    private static final String CLASS_NAME = ScaleObject.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
    /**
     * Length of the metric history window in seconds. electNodeForScaleIn multiplies it by 1000,
     * so it reads the last 10000 milliseconds.
     */
    private static final long HISTORICAL_DURATION = 10;

    /**
     * Snapshot of the template's instances, taken in the constructor. Every status check reads
     * this list, so it sees no later deployment change unless setNodes replaces it.
     */
    private List<Instance> allnodes = new ArrayList<Instance>();
    private List<Role> allroles = new ArrayList<Role>();
    /**
     * Trigger events added by addActiveTriggers. Only the first one's metric is used, by
     * electNodeForScaleIn.
     */
    private List<JSONObject> activeTriggerEvents = new ArrayList<JSONObject>();

    private String vmTemplateName;
    private ScaleState scaleState;
    /**
     * stateRecord is the last state confirmed written to the deployment document, and stateLast is
     * the last one requested. writeState compares them to skip repeated writes.
     */
    private String stateRecord = null;
    private String stateLast = null;
    private String objectRoleType = null;
    static final long serialVersionUID = 8185492540946605720L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ScaleObject(String vmTemplateName) {
        super();
        this.vmTemplateName = vmTemplateName;

        // vmTemplateName must be set before these lookups and before getObjectRoleType runs,
        // because both read through that template name.
        allnodes = getAllNodesfromDeploymentFile();
        allroles = getAllRolesfromDeploymentFile();

        scaleState = new ScaleState(this.getObjectRoleType());
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updateState(String state) {
        scaleState.updateState(state);
        // Keeping the state here lets a later writeState call retry it if this write is not
        // recorded.
        stateLast = state;
        writeState();
    }

    /**
     * Writes the last state onto the roles of the role type in the deployment document unless it
     * is recorded there. It is recorded once every role had it: the master writes the roles into
     * the document after the task has started, so the condition checker calls this again.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void writeState() {
        String state = stateLast;
        if (state == null || state.equals(stateRecord)) {
            return; //State has already been recorded.
        }
        JSONObject stateObject = new JSONObject();
        JSONArray roleArray = new JSONArray();
        stateObject.put("roles", roleArray);
        // Role ids whose type matches the policy role. If there are none, an empty roles array is
        // still sent, but the state is not marked as recorded.
        List<String> roles = this.getTypedRoles();
        for (String role : roles) {
            JSONObject roleState = new JSONObject();
            roleArray.add(roleState);
            roleState.put("role", role);
            roleState.put("state", state);
        }
        // A failed write, or one that found a role missing, is tried again on the next call.
        if (ScaleState.updateDeploymentDoc(stateObject) && !roles.isEmpty()) {
            stateRecord = state;
        }
    }

    /**
     * Get the role type that refers to this scaling policy 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getObjectRoleType() {
        // Cached after the first non-null lookup. If the policy has no role entry, the field stays
        // null and each call reads the template and policy again.
        if (objectRoleType == null) {
             if (getPolicyDef().get("role") != null) {
                 objectRoleType = (String) getPolicyDef().get("role");
            }
        }
        return objectRoleType;
    }

    /**
     * Get VM template name
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getVMTemplateName() {
        return vmTemplateName;
    }

    /**
     * Get VM template
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getVMTemplate() {
        // Looked up on each call, so getPolicyDef and getObjectRoleType see the topology as it
        // currently is.
        return TopologyUtil.getVMTemplate(vmTemplateName);
    }

    /**
     * Get policy setting from VM template
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getPolicyDef() {
        return TopologyUtil.getAutoscalingPolicyDef(getVMTemplate());
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getAllNodes() {
        List<String> nodeslist = new ArrayList<String>();
        for (Instance node : allnodes) {
            nodeslist.add(node.getInstanceId());
        }
        return nodeslist;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getAllRunningNodes() {
        List<String> runningnodeslist = new ArrayList<String>();
        for (Instance node : allnodes) {
            // Status is compared to the exact string RUNNING, so a null or any other status leaves
            // the node out.
            if ("RUNNING".equals(node.get(Instance.InstanceConstants.STATUS))) {
                runningnodeslist.add(node.getInstanceId());
            }
        }
        return runningnodeslist;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getAllRoles() {
        List<String> roleslist = new ArrayList<String>();
        for (Role role : allroles) {
            roleslist.add(role.getRoleId());
        }
        return roleslist;
    }

    /**
     * Retrieve typed roles from the Whole roles list
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getTypedRoles() {
        List<String> typedRoles;
        typedRoles = new ArrayList<String>();
        for (Role role : allroles) {
            String roleType = role.getRoleType();
            // Matches by suffix. With a policy role of Web.WAS, roles of type WAS and of type
            // Web.WAS are both included.
            if (getObjectRoleType().endsWith(roleType)) {
               typedRoles.add(role.getRoleId());
            }
         }
        return typedRoles;
    }


    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<Instance> getAllNodesfromDeploymentFile() {
        Deployment thisDeploy = DeploymentUtil.getDeployment();
        List<Instance> nodes = thisDeploy.getInstancesByVMTemplate(vmTemplateName);
        return nodes;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<Role> getAllRolesfromDeploymentFile() {
        Deployment thisDeploy = DeploymentUtil.getDeployment();
        List<Role> roles = thisDeploy.getRolesByVMTemplate(vmTemplateName);
        return roles;
    }

    /**
     * Are all node running
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean isAllNodesRunning() {
        // An empty node list yields true.
        for (Instance node : allnodes) {
            if (!"RUNNING".equals(node.get(Instance.InstanceConstants.STATUS))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Are the roles all running
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean isAllRolesRunning() {
        // Stops at the first role that is not RUNNING, so only that role is logged. An empty list
        // yields true.
        for (Role role : allroles) {
            if (!"RUNNING".equals(role.get(Role.RoleConstants.STATUS))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "isAllRolesRunning","Not all roles are running."
                            + "  Detected that " + role.getRoleId()+ " is not running.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * receive roles which are not in RUNNING state
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getNotRunningRoles() {
        List<String> notRunningRoles = new ArrayList<String>();
        for (Role role : allroles) {
            // Unlike isAllRolesRunning, this scans every role and logs each one that is not
            // running.
            if (!"RUNNING".equals(role.get(Role.RoleConstants.STATUS))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getNotRunningRoles","Not all roles are running."
                            + "  Detected that " + role.getRoleId()+ " is not running.");
                }
                notRunningRoles.add(role.getRoleId());
            }
        }
        return notRunningRoles;
    }

    /**
     * Elect node instance for scaling in
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String electNodeForScaleIn() {
        logger.logp(Level.INFO, CLASS_NAME, "electNodeForScaleIn", "CWZMO1020I");

        // Default metric when no trigger is active. Otherwise the first trigger's metric replaces
        // it.
        String metric = "CPU.Used";
        if (activeTriggerEvents != null && activeTriggerEvents.size()>0){
            JSONObject trigger = activeTriggerEvents.get(0);
            metric=(String) trigger.get("metric");
        }
        // The category is the text before the first dot, so CPU.Used gives CPU. A metric with no
        // dot uses its whole name.
        String tokens[] = metric.split("\\.");
        String metricCategory = tokens[0];

        boolean isNode = false;
        List<String> rosters;
        // These four categories are looked up per instance, so the candidates are instance ids.
        // Any other category lists role ids, which are mapped to their instance to compare against
        // the master.
        if (metricCategory.equals("CPU") ||
            metricCategory.equals("MEMORY") ||
            metricCategory.equals("DISK") ||
            metricCategory.equals("NETWORK")) {
            rosters = getAllNodes();
            isNode = true;
        } else {
            //role or vmtemplate is default metric category.
            rosters = getAllRoles();
            isNode = false; 
        }

        long endTime = System.currentTimeMillis();
        long startTime = endTime - ScaleObject.HISTORICAL_DURATION * 1000;
        // Starting bound for the minimum search. A reading must fall below it to be chosen.
        float maxData = 10000000000.f;
        String targetRoster = null;

        Deployment deployment = DeploymentUtil.getDeployment();

        for (String roster : rosters) {
            String node = roster;
            if (!isNode) {
                node = deployment.getInstanceByRole(roster).getInstanceId();
            }
            if (deployment.getMaster().getInstanceId().equals(node)) {
                continue; //Don't pick master.
            }

            Number data = GenericDataProvider.getMetricHistorical(metric, roster, startTime, endTime);
            // The strict comparison keeps the earlier candidate on ties. For example, with the
            // master skipped, B reading 40 and C reading 25, C is chosen. A candidate with no data
            // is passed over.
            if (data != null && data.floatValue() < maxData) {
                maxData = data.floatValue();
                targetRoster = roster;
            }
        }

        String scaleInNode = targetRoster;

        if (targetRoster != null) {
            logger.logp(Level.INFO, CLASS_NAME, "electNodeForScaleIn", "CWZMO1021I", targetRoster);
            // The history was keyed by role id, but callers get an instance id, so the winning
            // role is translated.
            if (!isNode) {
                scaleInNode = deployment.getInstanceByRole(targetRoster).getInstanceId();
            }
        } else {
            // Reached when no candidate had data. If the list is empty or every node is the
            // master, the result stays null.
            for (String node : getAllNodes()) {
                //Fall back to the first node that isn't the master.
                if (!deployment.getMaster().getInstanceId().equals(node)) {
                    scaleInNode = node;
                    break;
                }
            }
        }
        return scaleInNode;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addActiveTriggers(JSONObject triggerEvent) {
        // Only the first event added since the last clear sets the metric used for scale-in.
        activeTriggerEvents.add(triggerEvent);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void clearActiveTriggers() {
        activeTriggerEvents.clear();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void setNodes(List<Instance> nodes) {
        // Stores the given list reference itself, so later changes to that list show through in
        // every status check.
        this.allnodes = nodes;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void setRoles(List<Role> roles) {
        // Replaces the role snapshot that getTypedRoles, the running checks and
        // electNodeForScaleIn read.
        this.allroles = roles;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected ScaleState getScaleState() {
        return scaleState;
    }
}
