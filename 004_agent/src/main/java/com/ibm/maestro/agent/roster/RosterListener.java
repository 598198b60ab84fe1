package com.ibm.maestro.agent.roster;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Interface for Roster listeners. Watches for node and role changes.
 * </p>
 * 
 */

public interface RosterListener
{
    /**
     * Event to indicate that a node in the roster has changed.
     * 
     * @param nodes
     *            Map of node names/ids to the last RosterEntry from the node.
     * @param previousNodes
     *            Map of node names/ids to the previously known RosterEntry from
     *            the node.
     * @param added
     *            The entries of nodes that have been added.
     * @param updated
     *            The entries of nodes that have been updated.
     * @param removed
     *            The entries of nodes that have been removed.
     */
    public void nodesChanged(Map<String, RosterEntry> nodes, Map<String, RosterEntry> previousNodes, List<RosterEntry> added, List<RosterEntry> updated, List<RosterEntry> removed);

    /**
     * Event to indicate that a role in the roster has changed.
     * 
     * @param roster
     *            List of roster entries.
     * @param previousRoster
     *            List of previous roster entries
     * @param added
     *            The entries of roles that have been added.
     * @param removed
     *            The entries of roles that have been removed.
     * @param updated
     *            The entries of roles that have been updated.
     */
    public void rolesChanged(List<RosterEntry> roster, List<RosterEntry> previousRoster, List<RosterEntry> added, List<RosterEntry> removed, List<RosterEntry> updated);
}
