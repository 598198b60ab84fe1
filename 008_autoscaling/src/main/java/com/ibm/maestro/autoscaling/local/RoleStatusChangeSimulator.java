package com.ibm.maestro.autoscaling.local;

import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.autoscaling.event.RoleStatusListener;
import com.ibm.maestro.monitor.util.ENV;
import java.util.ArrayList;
import java.util.List;

/**
 * Local debug mode (ENV mode 1) has no roster: after a short delay this thread hands the
 * listener a roster in which every role of the subscribed set has the status held by ENV.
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
        List<RosterEntry> roster = new ArrayList<RosterEntry>();
        for (String role : roleSet) {
            RosterEntry entry = new RosterEntry(role);
            entry.setData(RosterEntry.STATUS, ENV.getRoleStatus());
            roster.add(entry);
        }
        listener.rolesChanged(roster, null, null, null, null);
    }
}
