/*
 * Keeps the master's deployment document in step with roster and node changes by batching change
 * notifications and applying them from one background task. rosterChanges stores only the newest
 * roster list and node map and schedules the status task five seconds out, unless it is already
 * pending or running. The task repeatedly takes and clears those pending snapshots under the
 * StatusChecker lock, rewrites node states, roles and the application's actual state through one
 * ContentUpdater, then republishes boot helpers. Unless the master's desired state is TERMINATED,
 * it also asks the deployment service to monitor VMs and may schedule a delayed watcher that feeds
 * the roster watcher's nodes back into rosterChanges.
 */
package com.ibm.maestro.agent.role.master;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.deployment.Topology;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.RestClient;

/**
 * Watches roster and node changes in the roster. Updates the deployment doc according to what is found.
 * 
 */
public class StatusChecker {

    static final long serialVersionUID = -6252711478379662369L;

    private static final String CLASS_NAME = StatusChecker.class.getName();

    /**
     * The logger carries the agent message bundle, so upper-case message arguments such as
     * "UNHANDLED_EXCEPTION" are bundle keys rather than literal text.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    /**
     * Cache of {vmTempName, roleName} pairs flattened from the topology, built on first use by
     * getTopoVMTemplateRoles and reused for the life of this object.
     */
    @SuppressWarnings("rawtypes")
    private JSONArray topology_roles = null;

    /**
     * Status task body: drains pending snapshots until none remain, so notifications arriving
     * mid-pass are handled by the same run rather than by a second concurrent task.
     */
    private Callable<Void> statusCallable = new Callable<Void>() {

        static final long serialVersionUID = 8645134412942172503L;

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Void call() throws Exception {
            List<RosterEntry> roster = null;
            Map<String, RosterEntry> nodes = null;
            // One REST client serves the whole run; the finally block closes it whichever way the
            // loop ends.
            final RestClientx restClient = AgentImpl.instance().getCommonService().getRestClient();
            try {
                do {
                    // Taking and nulling both snapshots under the lock pairs with rosterChanges,
                    // which fills them under the same lock, so no change is lost or applied twice.
                    synchronized (StatusChecker.this) {
                        // Exit point: statusFuture is cleared while still holding the lock, so the
                        // next rosterChanges sees it null and start schedules a fresh task.
                        if (latestRoster == null && latestNodes == null)
                        {
                            statusFuture = null;
                            return null;
                        }
                        // Either local may be null when only the other kind of change arrived;
                        // updateStatus skips the null part.
                        roster = latestRoster;
                        nodes = latestNodes;
                        latestRoster = null;
                        latestNodes = null;
                    }
                    watchVMs = false; // Set to false initially. It will be set to true in updateStatus if needed
                    // update the deployment status with the changes
                    updateStatus(restClient, roster, nodes);
                    // allowRecovery is refreshed by updateRoles during updateStatus above, so this
                    // test sees the master's desired state from this pass.
                    if (allowRecovery) { // Allow monitoring only when the master is not desired TERMINATED
                        monitorVMs(restClient);
                        // watchVMs ends true here if updateNodes met a node absent from the node
                        // map or the monitor call answered "true".
                        if (watchVMs) {
                            watchVMs(60);
                        }
                    }
                } while (true);
            } catch (Throwable e) {
                FFDCFilter.processException(e, "com.ibm.maestro.agent.role.master.StatusChecker$1", "92", this,
                        new Object[0]);
                // Any throwable ends the loop; it is reported to FFDC and logged, not rethrown to
                // the executor.
                Throwable t = e;
                logger.logp(Level.SEVERE, CLASS_NAME, "call", "UNHANDLED_EXCEPTION", t);
            } finally {
                restClient.close();
            }
            return null;
        }
    };

    /** re-reads the nodes from the roster watcher if there is a master and no node info has been received */
    private Callable<Void> vmWatcherCallable = new Callable<Void>() {

        // The callable clears vmWatcherFuture while holding its own monitor, the same object
        // watchVMs locks on, so watchVMs can schedule again once this run has begun.
        static final long serialVersionUID = 5732819066271133789L;

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Void call() throws Exception {
            synchronized (this) {
                vmWatcherFuture = null;
            }
            // With no master entry in the local roster nothing is re-read.
            RosterEntry master = getMaster();
            if (master != null) {
                synchronized (StatusChecker.this) {
                    // Only fills a gap: when a node map is already pending, the status task will
                    // handle it and the roster watcher is not consulted.
                    if (latestNodes == null) { // if still no info received, read nodes from the roster watcher
                        Map<String, RosterEntry> nodes =
                                AgentImpl.instance().getNodeActor().getRosterWatcher().getNodes();
                        // Passing a null roster keeps any pending roster untouched; rosterChanges
                        // re-enters the lock already held here and starts the status task if
                        // needed.
                        rosterChanges(null, nodes);
                    }
                }
            }
            return null;
        }
    };

    /**
     * Non-null from start until the status task finds nothing pending; guarded by the
     * StatusChecker monitor.
     */
    private ScheduledFuture<Void> statusFuture = null;

    /**
     * Pending VM watcher run; guarded by the vmWatcherCallable monitor in watchVMs and in the
     * callable itself.
     */
    private ScheduledFuture<Void> vmWatcherFuture = null;

    /**
     * Newest roster not yet applied; null means none pending. Older unapplied values are
     * overwritten, so only the latest reaches the document.
     */
    private List<RosterEntry> latestRoster = null;

    private Map<String, RosterEntry> latestNodes = null;

    private Deployment deploymentDocument = null;

    /**
     * Boot helpers last copied to the master roster entry, compared against each new list to avoid
     * reposting an unchanged one.
     */
    private JSONArray currentBootHelpers = new JSONArray();

    /**
     * Per-pass flag: reset at the start of each pass, set by updateNodes and monitorVMs, read to
     * decide whether to schedule the VM watcher.
     */
    private boolean watchVMs;

    /**
     * Derived from the master roster entry's "desired" data in updateRoles; true until a roster
     * containing the master has been processed.
     */
    private boolean allowRecovery = true;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public StatusChecker(Deployment deploymentDocument) {
        this.deploymentDocument = deploymentDocument;
    }

    /**
     * Schedules the status check unless one is already scheduled
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private synchronized void start() {
        // The five-second delay lets a burst of notifications collapse into one pass, since later
        // calls only replace the pending snapshots.
        if (statusFuture == null) {
            statusFuture =
                    AgentImpl.instance().getSchduledExecutorService()
                            .schedule(statusCallable, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancel the current status future
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void cancel() {
        if (statusFuture != null) {
            // cancel(false) lets a pass already in progress finish; statusFuture itself is left as
            // is.
            statusFuture.cancel(false);
        }
        // vmWatcherFuture is guarded by another monitor and can be cleared by its callable at any
        // time, so it is read once into a local before the null check and cancel.
        Future<Void> tempFuture = vmWatcherFuture;
        if (tempFuture != null) {
            tempFuture.cancel(false);
        }
    }

    /**
     * Receives the changes data for updating the deployment
     * 
     * @param roster
     * @param nodes
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    synchronized public void rosterChanges(List<RosterEntry> roster, Map<String, RosterEntry> nodes) {

        // Null arguments mean "no change of this kind" and never clear a pending value; e.g.
        // rosterChanges(null, nodes) keeps a roster stored earlier.
        if (roster != null) {
            latestRoster = roster;
        }
        if (nodes != null) {
            latestNodes = nodes;
        }
        start();
    }

    /**
     * updates the status in the deployment
     * 
     * @param restClient
     * 
     * @param currentRoster
     * @param currentNodes
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("rawtypes")
    private void updateStatus(final RestClient restClient, final List<RosterEntry> currentRoster,
            final Map<String, RosterEntry> currentNodes) {
        try {
            // The updater receives the current document, applies all three kinds of change to a
            // working copy, and returns either the modified document or null when nothing changed.
            ContentUpdater contentUpdater = new ContentUpdater() {
                static final long serialVersionUID = -2899818281976166256L;

                @SuppressWarnings("unchecked")
                @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
                @Override
                public JSONArtifact update(JSONArtifact entity) throws HttpException {
                    // while updating, see if changes have been made
                    Deployment workingDeployment = new Deployment((JSONObject) entity);
                    boolean dirty = false;

                    // One timestamp is shared by every field stamped in this update, so node, role
                    // and document LAST_UPDATE values match.
                    String timestamp = DateUtils.formatIso8601Date(new Date());
                    // look for changes in the node status
                    if (currentNodes != null) {
                        // The non-short-circuit |= means every applicable update step runs even
                        // after an earlier one reported a change.
                        dirty |= updateNodes(workingDeployment, currentNodes, timestamp, restClient);
                    }

                    if (currentRoster != null) {
                        dirty |= updateRoles(workingDeployment, currentRoster, timestamp);
                    }

                    // Runs after updateRoles, against the same roster list.
                    if (currentRoster != null) {
                        dirty |= updateApplicationReadyStatus(workingDeployment, currentRoster);
                    }
                    if (!dirty) {
                        return null; // do not change anything
                    }
                    workingDeployment.put(Deployment.DeploymentConstants.LAST_UPDATE, timestamp);
                    return workingDeployment.getDeployment();
                }
            };
            deploymentDocument.updateDeploymentDoc(restClient, contentUpdater);

            // Update bootHelpers from the deployment doc's boot helper info
            JSONArray helpersArray = new JSONArray();
            // Boot helper info is copied into a fresh array so the list kept in currentBootHelpers
            // is a separate object from what the document returns.
            helpersArray.addAll(deploymentDocument.getBootHelperInfo());
            updateBootHelpers(helpersArray);

        } catch (HttpException e) {
            // HTTP failures are logged with status code and deployment URI and swallowed, so the
            // status loop keeps running and later snapshots are still tried.
            FFDCFilter.processException(e, "com.ibm.maestro.agent.role.master.StatusChecker", "208", this, new Object[] { restClient,
                                                                                            currentRoster,
                                                                                            currentNodes });
            HttpException httpError = e;
            URI uri = deploymentDocument.getDeploymentURI();
            logger.logp(Level.SEVERE, CLASS_NAME, "call", "STATUS_CODE_UPDATING", new Object[] { httpError.getStatusCode(),
                                                                                               uri });

        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.agent.role.master.StatusChecker", "212", this, new Object[] { restClient,
                                                                                            currentRoster,
                                                                                            currentNodes });
            URI uri = deploymentDocument.getDeploymentURI();
            logger.logp(Level.SEVERE, CLASS_NAME, "call", "ERROR_OCCURRED_UPDATING", uri);

        }
    }

    /**
     * if the boot helpers have changed, then this updates the corresponding attributes on the master roster entry
     * 
     * @param newBootHelpers
     */
    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void updateBootHelpers(JSONArray newBootHelpers) {
        // Requires a non-empty list that differs from the last one published; an empty list never
        // replaces earlier helpers.
        if (newBootHelpers != null && newBootHelpers.size() > 0 && !currentBootHelpers.equals(newBootHelpers)) {
            currentBootHelpers = newBootHelpers;
            RosterEntry master = getMaster();
            // Stores the list under "bootHelpers" on the master entry, and updatePost then pushes
            // the local roster.
            master.setData("bootHelpers", newBootHelpers);
            AgentImpl.instance().getLocalRoster().updatePost();
        }
    }

    /**
     * updates the node status
     * 
     * @param deployment
     * @param currentNodes
     * @param timestamp
     * @param restClient
     * @return
     * @throws HttpException
     */
    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean updateNodes(Deployment deployment, Map<String, RosterEntry> currentNodes, String timestamp,
            RestClient restClient) throws HttpException {

        // instance status
        boolean dirty = false;
        // Starts as the request body of instance ids and is then replaced by the service's reply,
        // one JSON object with "id" and "status" per instance.
        JSONArray inodes = new JSONArray();

        // Gets the instances from the deployment and adds them to an array
        List<Instance> instances = deployment.getInstances();
        for (Instance instance : instances) {
            inodes.add(instance.getInstanceId());
        }
        String deploymentService = deployment.getDeploymentService();

        URI describe = UriBuilder.fromUri(deploymentService).segment("describenodes").build();

        // Send the array of instances to deployment to find the status of the instances

        inodes =
                restClient.resource(describe).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                        .invoke("GET", JSONArray.class, inodes);

        Iterator<?> iter = inodes.iterator();
        // iterate through the instances returned and check for changes
        while (iter.hasNext()) {
            JSONObject n = (JSONObject) iter.next();
            String name = (String) n.get("id");
            // Defaults to UNKNOWN, so a missing status or one that names no Instance.State
            // constant is written as UNKNOWN rather than skipped.
            com.ibm.maestro.deployment.Instance.State state = Instance.State.UNKNOWN;
            String status = (String) n.get("status");
            if (status == null) {
                logger.logp(Level.WARNING, CLASS_NAME, "updateNodes", "no status found for id {0}", name);
            } else {
                try {
                    // valueOf is case-sensitive and exact: "RUNNING" maps, "running" falls to the
                    // catch below and stays UNKNOWN.
                    state = Instance.State.valueOf(status);
                } catch (Exception e) {
                    FFDCFilter.processException(e, "com.ibm.maestro.agent.role.master.StatusChecker", "254", this, new Object[] { deployment,
                                                                                                     currentNodes,
                                                                                                     timestamp,
                                                                                                     restClient });
                    Exception error = e;
                    logger.logp(Level.WARNING, CLASS_NAME, "updateNodes", "unknown {0} status found for id {1} {2}", new Object[] { status,
                                                                                                                                     name,
                                                                                                                                     error });
                }
            }
            // A described node that the roster's node map lacks is logged and makes this pass
            // schedule the VM watcher.
            if (currentNodes.get(name) == null) {
                logger.logp(Level.WARNING, CLASS_NAME, "updateNodes", "UNKNOWN_NODE_WITH_ID_IN", new Object[]{name,
                                                                                                    name,
                                                                                                    deployment.getDeploymentURI()});
                watchVMs = true;
            }

            Instance instance = deployment.getInstance(name);
            // The value returned by setState is compared with the new state; only a difference
            // stamps the instance and marks the document dirty.
            if (!instance.setState(state).equals(state)) {
                logger.logp(Level.INFO, CLASS_NAME, "updateNodes", "UPDATING_STATUS_FOR_TO", new Object[]{name, state.name()});
                instance.put(Instance.InstanceConstants.LAST_UPDATE, timestamp);
                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * updates the roles in the deployment doc based on the roster information given
     * 
     * @param deployment
     * @param currentRoster
     * @param timestamp
     * 
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean updateRoles(Deployment deployment, List<RosterEntry> currentRoster, String timestamp) {
        // collect all non-master roles that are currently in the deployment doc, then iterate through the found
        // roster entries to update the deployment doc
        boolean dirty = false;
        // Starts with every non-master role in the document; roles matched by a roster entry are
        // removed below, leaving only the stale ones. The master role is never put here, so it is
        // never removed.
        Map<String, Role> currentRoles = new HashMap<String, Role>();
        for (Role role : deployment.getRoles()) {
            if (!("master".equals(role.getRoleId()))) {
                currentRoles.put(role.getRoleId(), role);
            }

        }

        boolean modified = false;

        // for each roster entry found, determine if new and add it with its node and type
        for (RosterEntry role : currentRoster) {
            String name = role.getName();
            Role roleDef = deployment.getRole(name);
            // A roster entry with no matching role creates one; non-master roles also get the
            // entry's node and its "roleType" data as type.
            if (roleDef == null) {
                roleDef = new Role(name);
                if (!name.equals("master")) {
                    roleDef.put(Role.RoleConstants.NODE, role.getNode());
                    roleDef.put(Role.RoleConstants.TYPE, role.getData("roleType"));
                }
                deployment.addRole(roleDef);

                modified = true;
            }
            currentRoles.remove(roleDef.getRoleId());

            // update the roster info
            if (name.equals("master")) {
                // For the master, the tracked field is its node: put returns the previous node,
                // and a different value counts as a change.
                String curNode = (String) role.getData(Role.RoleConstants.NODE.toString());
                String prevNode = (String) roleDef.put(Role.RoleConstants.NODE, curNode);
                modified = !curNode.equals(prevNode);

                // allow recovery only when not desired TERMINATED
                allowRecovery = !role.getData("desired").equals(Role.State.TERMINATED.name());
            } else {
                String curStatus = (String) role.getData("status");
                // For other roles the tracked field is status; e.g. "RUNNING" replacing
                // "CONFIGURING" counts as a change and stamps the role.
                String prevStatus = (String) roleDef.put(Role.RoleConstants.STATUS, curStatus);
                modified = !curStatus.equals(prevStatus);
            }

            if (modified) {
                roleDef.put(Role.RoleConstants.LAST_UPDATE, timestamp);
                dirty = true;
            }
        }

        // anything still remaining in the currentRoles map is no longer in the roster and should be removed
        if (!currentRoles.isEmpty()) {
            Iterator<String> iter = currentRoles.keySet().iterator();
            while (iter.hasNext()) {
                deployment.removeRole(currentRoles.get(iter.next()));
            }
            deployment.put(Deployment.DeploymentConstants.LAST_UPDATE, timestamp);
            dirty = true;
        }
        return dirty;
    }

    /**
     * Gets the vmtemplate roles from the topology
     * 
     * @return
     * 
     */
    @SuppressWarnings("rawtypes")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONArray getTopoVMTemplateRoles() {

        // The topology is read only once; later calls return the cached pairs.
        if (topology_roles != null)
            return topology_roles;

        Map<String, JSONObject> vmtemps = AgentImpl.instance().getTopology().getVMTemplatesMap();

        topology_roles = new JSONArray();

        // Example: template "web" listing roles "a" and "b" yields two pairs, {web, a} and {web,
        // b}. A topology with no templates yields an empty array.
        for (String vmTemplateName : vmtemps.keySet()) {
            JSONObject vmtemplate = vmtemps.get(vmTemplateName);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "getTopoVMTemplateRoles", new StringBuilder(" vmTemplateName= ")
                        .append(vmTemplateName).append(", vmtemplate=").append(vmtemplate.toString()).toString());
            }
            JSONArray roles = (JSONArray) vmtemplate.get("roles");
            for (int i = 0; i < roles.size(); i++) {
                JSONObject role = (JSONObject) roles.get(i);
                String rName = (String) role.get("name");
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getTopoVMTemplateRoles", new StringBuilder(" rolename from topo=")
                            .append(rName).toString());
                }
                JSONObject vmtempRoleName = new JSONObject();
                vmtempRoleName.put("vmTempName", vmTemplateName);
                vmtempRoleName.put("roleName", rName);

                topology_roles.add(vmtempRoleName);
            }

        }

        return topology_roles;

    }

    /**
     * suffix means the logic role name without the first two dot-separated parts of the rosterEntryName
     * 
     * @param rosterEntryName
     * @return
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String getRosterRoleSuffix(String rosterEntryName) {
        String rn = rosterEntryName; // vmtemplate.vm2.vm2tv2tv2
        int i = rn.indexOf('.');
        int j = rn.indexOf('.', i + 1);
        return rn.substring(j + 1);
    }

    /**
     * If roster contains a <vmtemplaterole>.<role> for every vmtemplate role specified in the topology, and every such
     * role's roster entry data status says "RUNNING", then applicationReady is true.
     * 
     * Manages the actualState on the deployment if the application ready status differs from the deployment status.
     * 
     * @param deployment
     * @param currentRoster
     * @return dirty
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean updateApplicationReadyStatus(Deployment deployment, List<RosterEntry> currentRoster) {
        boolean dirty = false;

        // With no topology pairs the loop below never runs and the application counts as ready.
        boolean isAppReady = true; // default to true , but any false overrides
        boolean isLaunching = false;

        Deployment.State appActualStatus = deployment.getActualState();

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                    " entering updateApplicationReadyStatus, appActualStatus= ").append(appActualStatus).toString());
        }
        JSONArray topoRoles = getTopoVMTemplateRoles(); // list of {vmTemplate,vmTempRole} in the application

        for (int i = 0; i < topoRoles.size(); i++) {

            boolean isReady = false;

            JSONObject templateRoleMatchEntry = (JSONObject) topoRoles.get(i);
            String vmTemplateName = (String) templateRoleMatchEntry.get("vmTempName");
            String topoRoleName = (String) templateRoleMatchEntry.get("roleName");

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(" vmTemplateName= ")
                        .append(vmTemplateName).append(", topoRoleName=").append(topoRoleName).toString());
            }

            String roleStatus = null;
            // Several roster entries can match one pair; the first with status RUNNING ends the
            // search, and a CONFIGURING entry seen on the way is still recorded.
            for (RosterEntry roleEntry : currentRoster) {

                String rosterEntryName = roleEntry.getName();
                String rosterRoleVmtName = Topology.getVMTemplateName(rosterEntryName);
                String rosterRoleSuffix = getRosterRoleSuffix(rosterEntryName);

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus",
                            new StringBuilder("role name from roster entry=").append(rosterEntryName)
                                    .append(" , rosterRoleVmtName = ").append(rosterRoleVmtName)
                                    .append(" , rosterRoleSuffix = ").append(rosterRoleSuffix).toString());
                }

                // An entry matches when its template name, as parsed by
                // Topology.getVMTemplateName, and its suffix equal the pair's template and role
                // names.
                if (vmTemplateName.equals(rosterRoleVmtName)
                        && topoRoleName.equals(rosterRoleSuffix)) {
                    roleStatus = (String) roleEntry.getData("status");

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                                " found role in Roster, roleStatus= ").append(roleStatus).toString());
                    }

                    if (Role.State.CONFIGURING.toString().equals(roleStatus)) {
                        isLaunching = true; // even if any RUNNING after one CONFIGURING, the app is launching
                                            // continue
                    }

                    if (Instance.State.RUNNING.toString().equals(roleStatus)) {
                        isReady = true;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus",
                                    " role is running, this vmtemplateRole isReady=true");
                        }

                        break;
                    }
                }

            }
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                        " for this vmtemplate role, isReady= ").append(isReady).toString());
            }

            // The first pair with no RUNNING match stops the outer loop, so isLaunching reflects
            // only the pairs examined up to that point.
            isAppReady = isReady;

            if (!isAppReady) { // no need to continue processing other roles, one failed
                break;
            }
        }

        // Moves to RUNNING when every pair has a running entry and the document is not RUNNING
        // already.
        if (isAppReady && !(Deployment.State.RUNNING.equals(appActualStatus))) {

            deployment.setActualState(Deployment.State.RUNNING);
            dirty = true;
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                        "set status to RUNNING, isAppReady=").append(isAppReady).toString());
            }
        } else if (!isAppReady && Deployment.State.RUNNING.equals(appActualStatus)) {
            if (isLaunching == true) {
                deployment.setActualState(Deployment.State.LAUNCHING);
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                            "set status to LAUNCHING, isAppReady=").append(isAppReady).toString());
                }
            } else {
                // app is updating
                if(AgentImpl.instance().isUpdate()) {
                    deployment.setActualState(Deployment.State.LAUNCHING);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                                "App is updating, set status to LAUNCHING, isAppReady=").append(isAppReady).toString());
                    }                    
                } else {
                    deployment.setActualState(Deployment.State.ERROR);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                                "set status to ERROR, isAppReady=").append(isAppReady).toString());
                    }
                }
            }
            dirty = true;

        }
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "updateApplicationReadyStatus", new StringBuilder(
                    " exiting updateApplicationReadyStatus, dirty= ").append(dirty).toString());
        }
        return dirty;
    }

    /**
     * tell deployment mgr that there is a potential problem so that it monitor the VMS for us
     * 
     * @param restClient
     */
    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void monitorVMs(final RestClient restClient) {

        try {

            // In maintenance mode the call is skipped entirely and watchVMs keeps only what
            // updateNodes set.
            if (deploymentDocument.isMaintenanceMode()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Ignoring monitoringVM call since maintenance mode is enabled");
                }
                return;
            }

            // Reads the deployment service from the document object held by this class, not from
            // the working copy inside the updater.
            JSONObject services = (JSONObject) deploymentDocument.get(Deployment.DeploymentConstants.SERVICES);

            String deploymentService = (String) services.get("deployment");
            URI monitorVMs = UriBuilder.fromPath(deploymentService).segment("monitor").build();
            JSONObject nodeInfo = AgentImpl.instance().getNodeInfo();

            // The request body is "name:id:private-ip" taken from this agent's node info.
            String launchedBy =
                    nodeInfo.get("name").toString() + ':' + nodeInfo.get("id") + ':'
                            + ((JSONObject) nodeInfo.get(AgentImpl.INSTANCE)).get("private-ip");

            // The "result" string is parsed with Boolean.valueOf, so a missing result or anything
            // other than "true" in any letter case counts as false.
            boolean watch =
                    Boolean.valueOf((String) restClient.resource(monitorVMs).contentType(MediaType.TEXT_PLAIN)
                            .accept(MediaType.APPLICATION_JSON).post(launchedBy).getEntity(JSONObject.class).get("result"));

            // OR-ing keeps a true already set by updateNodes in this pass.
            watchVMs |= watch;
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.agent.role.master.StatusChecker", "496", this, new Object[] { restClient });
            URI uri = deploymentDocument.getDeploymentURI();
            // Failures are logged and swallowed, leaving watchVMs unchanged.
            logger.logp(Level.SEVERE, CLASS_NAME, "monitorVMs", "ERROR_OCCURRED_UPDATING", uri);
        }

    }

    /**
     * gets the master entry from the local copy of the roster.
     * 
     * @return {@link RosterEntry}
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private RosterEntry getMaster() {
        // Reads the master entry from the agent's local roster; the callers guard against or rely
        // on it being present.
        Roster r = AgentImpl.instance().getLocalRoster();
        RosterEntry master = r.getEntry("master");
        return master;
    }

    /**
     * if see a shut down VM then we check runtime for status
     * 
     * @param seconds
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void watchVMs(long seconds) {
        // Locks on vmWatcherCallable, the same monitor its call method uses, so scheduling and
        // clearing vmWatcherFuture do not interleave.
        synchronized (vmWatcherCallable) {
            if (vmWatcherFuture != null) {
                // Only a later pending run is replaced: e.g. one due in 90 seconds is cancelled
                // for a 60-second request, while one due in 30 is kept. If cancel fails because
                // the run has begun, the future stays set and nothing new is scheduled.
                if (vmWatcherFuture.getDelay(TimeUnit.SECONDS) > seconds) {
                    if (vmWatcherFuture.cancel(false)) {
                        vmWatcherFuture = null;
                    }
                }
            }
            if (vmWatcherFuture == null) {
                vmWatcherFuture =
                        AgentImpl.instance().getSchduledExecutorService()
                                .schedule(vmWatcherCallable, seconds, TimeUnit.SECONDS);
                logger.logp(Level.INFO, CLASS_NAME, "watchVMs", "NOT_ALL_NODES_ARE_RUNNING", vmWatcherFuture.getDelay(TimeUnit.SECONDS));
            }

        }

    }

}
