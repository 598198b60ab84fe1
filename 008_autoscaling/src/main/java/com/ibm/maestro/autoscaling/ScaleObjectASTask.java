/*
 * Runs the autoscaling lifecycle for one scale object, identified by its VM template name. A
 * caller drives it through start, pause, resume and stop, which move the string status between
 * "stopped", "started" and "paused" and start, stop or suspend the condition checker. When the
 * checker reports a scale-out or scale-in condition, the task asks the IaaS layer to add or remove
 * a VM, suspends checking and subscribes to role status events; rolesRunning or rolesTerminated
 * later resume checking. Roster callbacks keep the scale object's role and node lists in step with
 * entries whose names start with the template name.
 */
package com.ibm.maestro.autoscaling;

import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.autoscaling.action.ScalingIaaSFactory;
import com.ibm.maestro.autoscaling.evaluation.IConditionChecker;
import com.ibm.maestro.autoscaling.event.IAutoscalingTaskEvents;
import com.ibm.maestro.autoscaling.event.RoleStatusListener;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.autoscaling.util.TopologyUtil;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves as the checker's condition listener, the role status handler and a roster
 * listener, so the same "this" is passed to each subscription and unsubscribed later.
 */
public class ScaleObjectASTask implements
        IAutoscalingTaskEvents, IAutoscalingTask, RosterListener {

    private final static String COPYRIGHT = "" + "(C) COPYRIGHT Example Corp., 2010, 2011. All Rights Reserved. " +
            "Licensed Materials - Property of Example Corp. " +
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String CLASS_NAME = ScaleObjectASTask.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");

    /**
     * Holds "stopped", "started" or "paused"; it begins as "stopped" and every lifecycle method
     * compares it by string equality.
     */
    private String status;
    private ScaleObject scaleObject;
    private IConditionChecker checker;
    /**
     * Role names this task waits on for RUNNING events; start seeds it with every role, scale-out
     * adds the new node's roles, scale-in removes the departing ones and stop clears it. Being a
     * list, a name added twice is kept twice, while removeAll drops every copy.
     */
    private List<String> watchingrole = new ArrayList<String>();
    static final long serialVersionUID = 9048032334203308942L;

    /**
     * Only stores the collaborators; nothing is subscribed and the checker is not started until
     * start runs.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ScaleObjectASTask(ScaleObject scaleObject, IConditionChecker checker) {
        this.scaleObject = scaleObject;
        this.checker = checker;
        this.status = "stopped";

    }

    /**
     * Acts only on a task that is neither "started" nor "stopped", so a stopped task stays stopped
     * and must go through start. If every role is already running, checking resumes directly;
     * otherwise checking stays suspended and the task subscribes for RUNNING on the roles not yet
     * running, and rolesRunning resumes it later. Either way the scale object is marked ENABLED.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void resume() {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "resume", "check resume" + " autoscaling task" + " of " + scaleObject.getVMTemplateName());
        }
        if (status.equals("started")) {
            return;
        } else if (status.equals("stopped")) {
            return;
        } else {
            if (getScaleObject().isAllRolesRunning()) {
                logger.logp(Level.INFO, CLASS_NAME, "resume", "CWZMO1023I", scaleObject.getVMTemplateName());
                checker.resumeCheck();
            } else {
                logger.logp(Level.INFO, CLASS_NAME, "resume", "CWZMO1029I", scaleObject.getVMTemplateName());
                checker.suspendCheck();
                logger.logp(Level.INFO, CLASS_NAME, "resume", "CWZMO1035I", scaleObject.getVMTemplateName());
                RoleStatusListener.getInstance()
                        .subscribeRoleEventHandler(
                                getScaleObject().getNotRunningRoles(), this,
                                "RUNNING");
            }
            scaleObject.updateState("ENABLED");
        }
        status = "started";
    }

    /**
     * From "stopped" this registers with the agent's roster when an agent service exists, watches
     * all current roles, starts the checker and subscribes to its conditions before reporting
     * ENABLED.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void start() {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "start", "check start" + " autoscaling task" + " of " + scaleObject.getVMTemplateName());
        }

        if (status.equals("started")) {
            return;
        }

        // A paused task is only resumed. resume() sets status to "started", and the steps below
        // already ran when the task was first started.
        if (status.equals("paused")) {
            resume();
            return;
        }

        //add rostlistener
        if (AutoscalingAgent.instance().getAgentService() != null) {
            AutoscalingAgent.instance().getAgentService()
                    .addRosterListener(this);
        }

        watchingrole.addAll(scaleObject.getAllRoles());
        logger.logp(Level.INFO, CLASS_NAME, "start", "CWZMO1023I", scaleObject.getVMTemplateName());
        checker.startCheck();
        logger.logp(Level.INFO, CLASS_NAME, "start", "CWZMO1024I", scaleObject.getVMTemplateName());
        checker.subscribeCondtionEvents(this);
        scaleObject.updateState("ENABLED");
        status = "started";
    }

    /**
     * Undoes start: clears the watched roles, stops the checker, drops the condition subscription
     * and both the RUNNING and TERMINATED role subscriptions, then marks the scale object PAUSED.
     * The roster listener is not removed here, so rolesChanged and nodesChanged still update the
     * scale object after a stop.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void stop() {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "stop", "check stop" + " autoscaling task" + " of " + scaleObject.getVMTemplateName());
        }

        if (status.equals("stopped")) {
            return;
        }

        watchingrole.clear();

        logger.logp(Level.INFO, CLASS_NAME, "stop", "CWZMO1025I", scaleObject.getVMTemplateName());
        checker.stopCheck();
        logger.logp(Level.INFO, CLASS_NAME, "stop", "CWZMO1026I", scaleObject.getVMTemplateName());
        checker.unsubscribeCondtionEvents(this);
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "RUNNING");
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "TERMINATED");

        scaleObject.updateState("PAUSED");
        status = "stopped";

    }

    /**
     * Acts only when the status is neither "paused" nor "stopped". Unlike stop it suspends rather
     * than stops the checker and keeps both the condition subscription and the watched roles,
     * which resume relies on. The scale object shows PAUSED in both cases, so only this task's
     * status tells them apart.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void pause() {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "pause", "check pause" + " autoscaling task" + " of " + scaleObject.getVMTemplateName());
        }

        if (status.equals("paused")) {
            return;
        } else if (status.equals("stopped")) {
            return;
        }

        logger.logp(Level.INFO, CLASS_NAME, "pause", "CWZMO1025I", scaleObject.getVMTemplateName());
        checker.suspendCheck();
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "RUNNING");
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "TERMINATED");
        scaleObject.updateState("PAUSED");
        status = "paused";

    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void update() {

    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getStatus() {
        return status;
    }

    /**
     * Called by the checker when scale-in is due. scaleInRoles removes one VM; its roles leave the
     * watch list, checking is suspended, and the task subscribes for TERMINATED on those roles,
     * which rolesTerminated handles.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void scaleInConditionSatisfied() {
        logger.logp(Level.INFO, CLASS_NAME, "scaleInConditionSatisfied", "CWZMO1027I", scaleObject.getVMTemplateName());
        List<String> roleSet = scaleInRoles();
        logger.logp(Level.INFO, CLASS_NAME, "scaleInConditionSatisfied", "CWZMO1028I", roleSet.toString());
        watchingrole.removeAll(roleSet);
        logger.logp(Level.INFO, CLASS_NAME, "scaleInConditionSatisfied", "CWZMO1029I", scaleObject.getVMTemplateName());
        checker.suspendCheck();
        logger.logp(Level.INFO, CLASS_NAME, "scaleInConditionSatisfied", "CWZMO1030I");
        RoleStatusListener.getInstance().subscribeRoleEventHandler(roleSet,
                this, "TERMINATED");
    }

    /**
     * Called by the checker when scale-out is due. The new VM's roles join the watch list, and the
     * RUNNING subscription is made for the whole watch list rather than just the new roles;
     * rolesRunning resumes checking.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void scaleOutConditionSatisfied() {
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutConditionSatisfied",
                "CWZMO1031I", scaleObject.getVMTemplateName());
        List<String> roleSet = scaleOutRoles();
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutConditionSatisfied",
                "CWZMO1032I", roleSet.toString());
        watchingrole.addAll(roleSet);
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutConditionSatisfied",
                "CWZMO1029I", scaleObject.getVMTemplateName());
        checker.suspendCheck();
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutConditionSatisfied",
                "CWZMO1033I");
        RoleStatusListener.getInstance().subscribeRoleEventHandler(
                watchingrole, this, "RUNNING");
    }

    /**
     * Suspends checking and subscribes for RUNNING on the watched roles, the same wait used after
     * scale-out; rolesRunning ends it.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void rolesRecover() {
        logger.logp(Level.INFO, CLASS_NAME, "rolesRecover", "CWZMO1034I");
        checker.suspendCheck();
        logger.logp(Level.INFO, CLASS_NAME, "rolesRecover", "CWZMO1035I");
        RoleStatusListener.getInstance().subscribeRoleEventHandler(
                watchingrole, this, "RUNNING");
    }

    /**
     * Ends a RUNNING wait: drops the subscription so further RUNNING events stop reaching this
     * task, marks the scale object ENABLED and resumes checking.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void rolesRunning() {
        System.out.println("Hello SAM - running");
        logger.logp(Level.INFO, CLASS_NAME, "rolesRunning", "CWZMO1036I");
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "RUNNING");

        scaleObject.updateState("ENABLED");
        logger.logp(Level.INFO, CLASS_NAME, "rolesRunning", "CWZMO1037I");
        checker.resumeCheck();

    }

    /**
     * Ends a TERMINATED wait after scale-in. If the remaining roles are all running, the task
     * returns to ENABLED and resumes checking; otherwise the scale object is marked ERROR,
     * checking stays suspended, and the task subscribes for RUNNING on the watched roles so that
     * rolesRunning can restore ENABLED.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void rolesTerminated() {
        logger.logp(Level.INFO, CLASS_NAME, "rolesTerminated", "CWZMO1038I");
        RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,
                "TERMINATED");
        if (scaleObject.isAllRolesRunning()) {
            logger.logp(Level.INFO, CLASS_NAME, "rolesTerminated", "CWZMO1036I");
            scaleObject.updateState("ENABLED");
            logger.logp(Level.INFO, CLASS_NAME, "rolesTerminated", "CWZMO1037I");
            checker.resumeCheck();
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "rolesTerminated", "CWZMO1033I");
            scaleObject.updateState("ERROR");
            logger.logp(Level.INFO, CLASS_NAME, "rolesTerminated", "CWZMO1035I");
            RoleStatusListener.getInstance().subscribeRoleEventHandler(
                    watchingrole, this, "RUNNING");
        }

    }

    /**
     * Asks the IaaS layer to add a VM for the template name and returns the new VM's name. It
     * returns null without acting when there is no deployment, when the deployment is in
     * maintenance mode and force is false, or when ENV.isUpdate() is true. force is unboxed only
     * in maintenance mode, so a null force throws a NullPointerException there.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String scaleOutNode(Boolean force) {
        Deployment deployment = DeploymentUtil.getDeployment();
        if (deployment != null) {
            if ((deployment.isMaintenanceMode() == false) || force) {
                if (!ENV.isUpdate()) {
                    String vmName = scaleObject.getVMTemplateName();
                    String newNodeVMName = ScalingIaaSFactory.getIaaS()
                            .scaleOutVM(vmName);
                    return newNodeVMName;
                }
            }
        }
        return null;

    }

    /**
     * Same guards as scaleOutNode. The scale object elects which node to remove, the IaaS layer
     * removes it, and its name is returned so the caller can look up the roles that ran on it.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String scaleInNode(Boolean force) {
        Deployment deployment = DeploymentUtil.getDeployment();
        if (deployment != null) {
            if ((deployment.isMaintenanceMode() == false) || force) {
                if (!ENV.isUpdate()) {
                    String nodeName = scaleObject.electNodeForScaleIn();

                    ScalingIaaSFactory.getIaaS().scaleInVM(nodeName);
                    return nodeName;
                }
            }
        }
        return null;
    }

    /**
     * Unforced scale-out used on the checker path, so maintenance mode blocks it. The VM name
     * handed to TopologyUtil is null when scaleOutNode declined.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<String> scaleOutRoles() {
        String newNodeVMName = scaleOutNode(false);
        List<String> roleSet = TopologyUtil.getAllRolesInNode(newNodeVMName);
        return roleSet;
    }

    /**
     * Unforced counterpart for scale-in, returning the roles of the elected node.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private List<String> scaleInRoles() {
        String nodeName = scaleInNode(false);
        List<String> roleSet = TopologyUtil.getAllRolesInNode(nodeName);
        return roleSet;
    }

    /**
     * Rebuilds the scale object's role list from the full new roster on each call rather than
     * applying the added and removed lists. A role belongs to this object when the part of its
     * name before the first dot equals the template name: with template "Web", "Web.11.App" is
     * kept and "Db.2.App" skipped; "master" is always skipped. Each Role copies the entry's
     * roleType and status data.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void rolesChanged(List<RosterEntry> newRoster,
            List<RosterEntry> previousRoster, List<RosterEntry> added,
            List<RosterEntry> removed, List<RosterEntry> updated) {
        List<Role> newallroles = new ArrayList<Role>();
        String[] temp;
        for (RosterEntry roster : newRoster) {
            String roleName = roster.getName();
            if (roleName.equals("master")) {
                continue;
            }
            temp = roleName.split("\\.");
            if (scaleObject.getVMTemplateName().equals(temp[0])) {
                Role localRole = new Role(roleName);
                localRole.put(Role.RoleConstants.TYPE, roster.getData("roleType"));
                localRole.put(Role.RoleConstants.STATUS, roster.getData("status"));
                newallroles.add(localRole);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "rolesChanged()",
                    "all roles in " + scaleObject.getVMTemplateName() + " is "
                            + newallroles.toString());
        }
        scaleObject.setRoles(newallroles);
        // Only when the checker reports state 1 and the added list is non-null and non-empty:
        // every added entry's name joins the watch list, whatever its template, then checking is
        // suspended and the task subscribes for RUNNING on the watched roles.
        if ((checker.getCheckerState() == 1)
                && (added != null) && (added.size() > 0)) {
            logger.logp(Level.INFO, CLASS_NAME, "rolesChanged()", "CWZMO1039I",
                    added.toString());
            for (RosterEntry roster : added) {
                watchingrole.add(roster.getName());
            }
            logger.logp(Level.INFO, CLASS_NAME, "rolesChanged()", "CWZMO1034I");
            checker.suspendCheck();
            logger.logp(Level.INFO, CLASS_NAME, "rolesChanged()", "CWZMO1035I");
            RoleStatusListener.getInstance().subscribeRoleEventHandler(
                    watchingrole, this, "RUNNING");
        }
    }

    /**
     * Rebuilds the scale object's node list the same way, matching node names by the part before
     * the first dot and copying each entry's status into an Instance whose id is the full node
     * name. Checker state is left unchanged here.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void nodesChanged(Map<String, RosterEntry> newNodes,
            Map<String, RosterEntry> previousNodes, List<RosterEntry> added,
            List<RosterEntry> updated, List<RosterEntry> nodesRemoved) {
        List<Instance> newallnodes = new ArrayList<Instance>();
        Instance instance;
        String[] temp;
        for (String nodename : newNodes.keySet()) {
            temp = nodename.split("\\.");
            if (scaleObject.getVMTemplateName().equals(temp[0])) {
                RosterEntry roster = newNodes.get(nodename);
                instance = new Instance();
                instance.setInstanceId(nodename);
                instance.put(Instance.InstanceConstants.STATUS, roster.getData("status"));
                newallnodes.add(instance);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "nodesChanged()",
                    "all nodes in " + scaleObject.getVMTemplateName() + " is "
                            + newallnodes.toString());
        }
        scaleObject.setNodes(newallnodes);
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ScaleObject getScaleObject() {
        return scaleObject;
    }

    /**
     * Manual scale-out that returns the new VM's name; with force true it runs even in maintenance
     * mode. The rest mirrors scaleOutConditionSatisfied: watch the new roles, suspend checking and
     * subscribe for RUNNING.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String scaleOutOp(Boolean force) {
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutOp", "CWZMO1031I", scaleObject.getVMTemplateName());
        String newNodeVMName = scaleOutNode(force);
        List<String> roleSet = TopologyUtil.getAllRolesInNode(newNodeVMName);
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutOp", "CWZMO1032I", roleSet.toString());
        watchingrole.addAll(roleSet);
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutOp", "CWZMO1029I", scaleObject.getVMTemplateName());
        checker.suspendCheck();
        logger.logp(Level.INFO, CLASS_NAME, "scaleOutOp", "CWZMO1033I");
        RoleStatusListener.getInstance().subscribeRoleEventHandler(
                watchingrole, this, "RUNNING");
        return newNodeVMName;
    }

    /**
     * Manual scale-in. A null nodeName makes scaleInNode elect a node and remove it through the
     * IaaS layer; when a name is given, this method makes no IaaS call and only removes that
     * node's roles from the watch list, suspends checking and subscribes for TERMINATED on those
     * roles.
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void scaleInOp(String nodeName, Boolean force) {
        List<String> roleSet;

        if (nodeName == null) {
            nodeName = scaleInNode(force);
        }

        TopologyUtil.getAllRolesInNode(nodeName);

        logger.logp(Level.INFO, CLASS_NAME, "scaleInOp", "CWZMO1027I", scaleObject.getVMTemplateName());
        roleSet = TopologyUtil.getAllRolesInNode(nodeName);
        logger.logp(Level.INFO, CLASS_NAME, "scaleInOp", "CWZMO1028I", roleSet.toString());
        watchingrole.removeAll(roleSet);
        logger.logp(Level.INFO, CLASS_NAME, "scaleInOp", "CWZMO1029I", scaleObject.getVMTemplateName());
        checker.suspendCheck();
        logger.logp(Level.INFO, CLASS_NAME, "scaleInOp", "CWZMO1030I");
        RoleStatusListener.getInstance().subscribeRoleEventHandler(roleSet,
                this, "TERMINATED");
    }


}
