package com.ibm.maestro.agent.role;

import com.ibm.maestro.agent.roster.RosterEntry;

import java.util.Collection;

/**
 * The NodeAware interface allows a role to detect that nodes have been added and/or removed. 
 */
public interface NodeAware {
    /**
     * Receives node roster entries, and any exception passes to the caller.
     */
    public void nodesChanged(Collection<RosterEntry> nodes) throws Exception;
}
