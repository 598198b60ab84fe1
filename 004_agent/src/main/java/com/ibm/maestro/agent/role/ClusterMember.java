package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of a ClusterMember object.  
 * 
 * A ClusterMember represents that a particular Role is a member of a cluster.  
 * And based on the membership change, the management agent runs the membership change script. 
 * 
 * The roster table contains all membership information.  A membership change happens when the set of roster entries
 * meeting the cluster requirement changes.
 */
public class ClusterMember implements RoleAware {
    private static final String CLASS_NAME = ClusterMember.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * In context of this cluster member, the string template name.
     * 
     * For example, MyCluster.1.Member, the template name would be MyCluster.  
     */
    private String templateName;

    /**
     * The role name, starting with its leading dot.
     * 
     * For example, MyClusterMember.3.AppServer, the role name would be .AppServer.
     */
    private String roleName;

    /**
     * Each ClusterMember Role object owns a ClusterMember object.
     */
    protected Role associatedRole;

    /**
     * The version of the roster entry for this Role. 
     * 
     * Each roster entry maintains a version for data changes.
     */
    private long myVersion = Long.MIN_VALUE;

    /**
     * The other members in the same template, keyed by roster entry name.
     */
    private Map<String, RosterEntry> peers = Collections.<String, RosterEntry> emptyMap();

    /**
     * True if this object is started.
     */
    private boolean started = false;

    static final long serialVersionUID = -2063414719514765187L;

    /**
     * Create a ClusterMember object for this Role object.
     * 
     * @param role This is a instance of a cluster member.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ClusterMember(Role role) {
        associatedRole = role;

        // Given "MyCluster.1.Member", templateName becomes "MyCluster." with its trailing dot and
        // roleName becomes ".Member". A name with no dot makes substring(-1) throw
        // StringIndexOutOfBoundsException.
        String name = role.getName();
        int sep = name.indexOf('.');
        templateName = name.substring(0, sep + 1);
        sep = name.lastIndexOf('.');
        roleName = name.substring(sep);
    }

    /**
     * Update the status of this object based on the roster entry changes. 
     * 
     * @param roles A list of roster entries which potentially contains some changes.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("unchecked")
    public void rolesChanged(List<RosterEntry> roles) throws Exception {
        // While stopped, calls are ignored and peers keeps its last set. The first call after
        // start() therefore reports everything that changed since then, and before any call all
        // peers count as added.
        if (!started) {
            return;
        }

        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        boolean changes = false;

        // Go through the new set of roster entries and update local data store
        Map<String, RosterEntry> oldPeers = peers;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "old: {0}", oldPeers);
        }
        HashMap<String, RosterEntry> newPeers = new HashMap<String, RosterEntry>();
        for (RosterEntry e : roles) {
            if (filterRosterEntry(e)) {
                String name = e.getName();
                long version = e.getVersion();
                // The role's own entry passes the filter but is never kept as a peer. A version
                // change of it still triggers the scripts. myVersion starts at Long.MIN_VALUE, so
                // the first sighting counts as a change unless its version is also Long.MIN_VALUE.
                if (name.equals(associatedRole.getName())) {
                    if (myVersion != version) {
                        changes = true;
                        myVersion = version;
                    }
                    continue;
                }

                // Removing each current peer from the old map leaves only the departed ones in it.
                // The drained map is discarded when peers is replaced below.
                RosterEntry previousEntry = oldPeers.remove(name);
                newPeers.put(name, e);
                if (previousEntry == null) {
                    added.add(name);
                    continue;
                }

                // Else it existed before...
                if (previousEntry.getVersion() != version) {
                    changes = true;
                }
            }
        }

        // Whoever is left in oldPeers has been removed
        removed.addAll(oldPeers.keySet());
        // peers is replaced before the scripts run, so if a script throws, the next call diffs
        // against this new set.
        peers = newPeers;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "new: {0}", peers);
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "changed: {0}, added: {1}, removed:{2}", new Object[] { changes, added, removed });
        }

        // A version change alone runs the scripts with empty added and removed lists.
        if (changes || (added.size() > 0) || (removed.size() > 0)) {
            // Something has changed!
            // Collect the list of peer roster entries and run the the membership changed script
            JSONObject roleInfo = new JSONObject();
            roleInfo.put("added", added);
            roleInfo.put("removed", removed);

            // Collect the role data of each peer
            JSONObject peerData = new JSONObject();
            // peerData holds only the other members, never this role's own entry.
            for (RosterEntry e : peers.values()) {
                peerData.put(e.getName(), e.getData("roleData"));
            }

            roleInfo.put("peers", peerData);

            // Both scripts get the same roleInfo object. changed.py runs only if prechanged.py
            // returns without throwing.
            associatedRole.runScript("prechanged.py", roleInfo);
            associatedRole.runScript("changed.py", roleInfo);

        }
    }

    public String toString() {
        // For example, this gives "MyCluster.*.Member[[MyCluster.2.Member]]".
        return new StringBuilder(String.valueOf(templateName)).append('*').append(roleName).append('[').append(peers.keySet()).append(']').toString();
    }

    /**
     * Find out if this roster entry is a peer of the associated Role based on its name. 
     * 
     * @param re is a particular roster entry.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected boolean filterRosterEntry(RosterEntry re) {
        String name = re.getName();
        // The trailing dot in templateName keeps "MyClusterX.1.Member" from matching. The role's
        // own name also matches here.
        if (name.startsWith(templateName) && name.endsWith(roleName)) {
            return true;
        }

        return false;
    }

    /**
     * Start this object (associated Role object start). 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void start() {
        started = true;
    }

    /**
     * Stop this object (associated Role object stop). 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void stop() {
        started = false;
    }
}
