package com.ibm.maestro.autoscaling.local;

import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.autoscaling.ASController;
import com.ibm.maestro.autoscaling.IAutoscalingTask;
import com.ibm.maestro.autoscaling.event.RoleStatusListener;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.monitor.util.ENV;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Local debug mode (ENV mode 1) has no roster: after a short delay this thread hands the
 * autoscaling tasks the nodes of the local deployment (so a node that scale-in removed is no
 * longer a candidate) and the listener a roster in which every role of the subscribed set has
 * the status held by ENV.
 */
public class RoleStatusChangeSimulator extends Thread {

    private static final long DELAY_MILLIS = 1000;

    private final RoleStatusListener listener;
    private final List<String> roleSet;

    public RoleStatusChangeSimulator(RoleStatusListener listener, List<String> roleSet) {
        super("RoleStatusChangeSimulator");
        setDaemon(true);
        this.listener = listener;
        this.roleSet = new ArrayList<String>(roleSet);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(DELAY_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        Map<String, RosterEntry> nodes = new HashMap<String, RosterEntry>();
        for (Instance instance : DeploymentUtil.getDeployment().getInstances()) {
            RosterEntry entry = new RosterEntry(instance.getInstanceId());
            entry.setData(RosterEntry.STATUS, instance.get(Instance.InstanceConstants.STATUS));
            nodes.put(instance.getInstanceId(), entry);
        }
        ASController controller = ASController.getInstance();
        for (Iterator<IAutoscalingTask> tasks = controller == null ? null : controller.getIterator(); tasks != null && tasks.hasNext();) {
            ((RosterListener) tasks.next()).nodesChanged(nodes, null, null, null, null);
        }
        List<RosterEntry> roster = new ArrayList<RosterEntry>();
        for (String role : roleSet) {
            RosterEntry entry = new RosterEntry(role);
            entry.setData(RosterEntry.STATUS, ENV.getRoleStatus());
            roster.add(entry);
        }
        listener.rolesChanged(roster, null, null, null, null);
    }
}
