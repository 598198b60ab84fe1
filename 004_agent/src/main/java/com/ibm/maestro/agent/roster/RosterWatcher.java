package com.ibm.maestro.agent.roster;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscription;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionClosedException;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionEvents;
import com.ibm.wsspi.hamanager.bboard.SubjectValue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Provides a watcher for a roster from the bulletin board. Allows subscribers
 * to be notified of changes in the roster or node.
 * </p>
 * 
 */
public class RosterWatcher implements SubjectSubscriptionEvents
{
    private static final String CLASS_NAME = RosterWatcher.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    /**
     * Element name for the node information.
     */
    private static final String NODE = "node";

    /**
     * Element name for the roles information.
     */
    private static final String ROLES = "roles";

    /**
     * Version of an entry
     */
    private static final String VERSION = "_version";

    /**
     * ArrayList of the RosterEntry's representing the current roster.
     */
    private volatile ArrayList<RosterEntry> currentRoster = new ArrayList<RosterEntry>();

    /**
     * Map of node info from the roster.
     */
    private HashMap<String, Map<String, Object>> nodeInfos = new HashMap<String, Map<String, Object>>();

    private volatile HashMap<String, RosterEntry> nodes = new HashMap<String, RosterEntry>();

    /**
     * Subject Subscription for this watcher
     */
    private SubjectSubscription subscription;

    /**
     * List of RosterListener's to be notified when the roster changes.
     */
    private volatile RosterListener[] listeners = new RosterListener[0];

    static final long serialVersionUID = 2133360492636903295L;

    /**
     * Constructs a RosterWatcher for the roster identified by the SubjectInfo
     * 
     * @param bb
     *            The BulleitnBoard for the node.
     * @param rosterSubject
     *            The SubjectInfo for the roster the watcher is to watch.
     * @throws HAParameterRejectedException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public RosterWatcher(BulletinBoard bb, SubjectInfo rosterSubject) throws HAParameterRejectedException
    {
        this.subscription = bb.subscribe(rosterSubject, this);
    }

    /**
     * Notifier from the Subscription that there is an update to the roster.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updated(SubjectSubscription ss, SubjectValue[] svs)
    {
        logger.logp(Level.FINE, CLASS_NAME, "updated", "Updating Roster");

        // current copy of the node information
        HashMap<String, Map<String, Object>> prevNodeInfos = new HashMap<String, Map<String, Object>>(this.nodeInfos);

        HashMap<String, Map<String, Object>> newNodeInfos = new HashMap<String, Map<String, Object>>();
        HashMap<String, RosterEntry> newNodes = new HashMap<String, RosterEntry>();

        // local version of roster as it is created, then used to update the
        // currentRoster
        ArrayList<RosterEntry> newRoster = new ArrayList<RosterEntry>();

        ArrayList<RosterEntry> addedNodes = new ArrayList<RosterEntry>(3);
        ArrayList<RosterEntry> updatedNodes = new ArrayList<RosterEntry>(3);
        ArrayList<RosterEntry> removedNodes = new ArrayList<RosterEntry>(3);

        ArrayList<RosterEntry> addedRoles = new ArrayList<RosterEntry>(3);
        ArrayList<RosterEntry> updatedRoles = new ArrayList<RosterEntry>(3);
        ArrayList<RosterEntry> removedRoles = new ArrayList<RosterEntry>(3);

        try
        {

            // update the roster and notify listeners if changes are seen.
            for (SubjectValue sv : svs)
            {
                // get the value for the server (node)
                String bbsonName = sv.getServerName();
                boolean updatedBBSON = false;

                /*
                 * see if the previous result has the same version if so - then
                 * the data is the same otherwise it needs to be refreshed
                 */
                Map<String, Object> prevbbsonNode = prevNodeInfos.remove(bbsonName);
                // These are bulletin board versions per server, not entry versions. When the
                // version is unchanged, the previous parsed data is reused and the bytes are not
                // read.
                if (prevbbsonNode == null)
                {
                    // entry wasn't previous
                    updatedBBSON = true;
                }
                else
                {
                    Long prevVersion = (Long) prevbbsonNode.get(VERSION);
                    if (prevVersion.longValue() != sv.getVersion())
                    {
                        updatedBBSON = true;
                    }
                }

                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("new roster from ").append(bbsonName).append(" and updatedBBSON is ").append(updatedBBSON).toString());
                }

                if (updatedBBSON)
                {
                    ByteArrayInputStream is = new ByteArrayInputStream(sv.getValues());
                    // Expects the layout written by Roster.updatePost. A missing "roles" or "node"
                    // key, or a value of the wrong type, throws and drops the whole update.
                    JSONObject nodeInfo = (JSONObject) JSON.parse(is);

                    /*
                     * Now - parse out the various parts of the roster - first -
                     * roles
                     */
                    JSONArray roles = (JSONArray) nodeInfo.get(ROLES);
                    Map<String, Object> newbbsonNode = new HashMap<String, Object>();
                    newNodeInfos.put(bbsonName, newbbsonNode);

                    newbbsonNode.put(VERSION, sv.getVersion());
                    Map<String, RosterEntry> newRoles = new HashMap<String, RosterEntry>(roles.size());
                    newbbsonNode.put(ROLES, newRoles);
                    Map<String, RosterEntry> prevRoles = null;
                    if (prevbbsonNode != null)
                    {
                        // Copied so the removals below leave the stored previous map intact, since
                        // nodeInfos still holds it if parsing fails later.
                        prevRoles = new HashMap<String, RosterEntry>((HashMap<String, RosterEntry>) prevbbsonNode.get(ROLES));
                    }
                    else
                    {
                        // An empty map finds nothing, so every role of a newly seen server counts
                        // as added.
                        prevRoles = Collections.emptyMap();
                    }
                    // cycle through the roles adding them to the local roster
                    // and identifying them as added, updated, removed
                    for (int roleIndex = 0; roleIndex < roles.size(); roleIndex++)
                    {
                        JSONObject role = (JSONObject) roles.get(roleIndex);
                        RosterEntry entry = new RosterEntry(role);

                        // role is for this bbson
                        newRoster.add(entry);
                        // Role names are keys within one server. With a duplicate name, both
                        // entries go into the roster, only the last is kept for comparison, and
                        // the second is reported as added.
                        newRoles.put(entry.getName(), entry);

                        RosterEntry prevEntry = prevRoles.remove(entry.getName());
                        if (prevEntry == null)
                        {
                            addedRoles.add(entry);
                        }
                        else
                        {
                            // Change is judged by the entry's version, not its content. A role
                            // edited without a version change is reported as unchanged.
                            if (prevEntry.getVersion() != entry.getVersion())
                            {
                                updatedRoles.add(entry);
                            }
                            else
                            {
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("unchanged role: ").append(entry).toString());
                                }
                            }
                        }
                    }

                    // remaining roles have been removed
                    removedRoles.addAll(prevRoles.values());

                    JSONObject node = (JSONObject) nodeInfo.get(NODE);
                    RosterEntry nodeEntry = new RosterEntry(node);
                    newbbsonNode.put(NODE, nodeEntry);
                    // Keyed by node name, not server name. If two servers post the same node name,
                    // the later one wins here.
                    newNodes.put(nodeEntry.getName(), nodeEntry);

                    RosterEntry prevNode = null;
                    if (prevbbsonNode != null)
                    {
                        prevNode = (RosterEntry) prevbbsonNode.get(NODE);
                    }

                    if (prevNode == null)
                    {
                        addedNodes.add(nodeEntry);
                    }
                    else
                    {
                        if (prevNode.getVersion() != nodeEntry.getVersion())
                        {
                            updatedNodes.add(nodeEntry);
                        }
                        else
                        {
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("unchanged node: ").append(nodeEntry).toString());
                            }
                        }
                    }
                }
                else
                {
                    // previous data matched, but need to create the same
                    // structure for
                    // future comparisions
                    newNodeInfos.put(bbsonName, prevbbsonNode);
                    // The same structure as a parsed server is rebuilt, so the next comparison
                    // still finds version, roles and node.
                    RosterEntry node = (RosterEntry) prevbbsonNode.get(NODE);
                    newNodes.put(node.getName(), node);
                    newRoster.addAll(((Map<String, RosterEntry>) prevbbsonNode.get(ROLES)).values());
                }
            }

            // remaining nodes were not reported anymore - they and their roles
            // have been removed
            for (Map<String, Object> nodeInfo : prevNodeInfos.values())
            {
                // A server that stopped reporting takes its node and all of its roles with it.
                removedNodes.add((RosterEntry) nodeInfo.get(NODE));
                removedRoles.addAll(((Map<String, RosterEntry>) nodeInfo.get(ROLES)).values());
            }

            // State is swapped only after every value has been parsed. An exception anywhere above
            // leaves the previous view in place, and no listener is called.
            ArrayList<RosterEntry> prevRoster = currentRoster;
            currentRoster = newRoster;
            HashMap<String, RosterEntry> prevNodes = nodes;
            nodes = newNodes;
            nodeInfos = newNodeInfos;

            // fire the different events
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("new roster: ").append(currentRoster).toString());

                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("nodes added: ").append(addedNodes).toString());
                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("nodes removed: ").append(removedNodes).toString());

                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("roles added: ").append(addedRoles).toString());
                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("roles removed: ").append(removedRoles).toString());
                logger.logp(Level.FINE, CLASS_NAME, "updated", new StringBuilder("roles updated: ").append(updatedRoles).toString());
            }

            // A snapshot of the array is used, so a listener added during notification is first
            // called on the next update.
            RosterListener[] listeners = this.listeners;
            if ((addedNodes.size() + updatedNodes.size() + removedNodes.size()) > 0)
            {
                for (RosterListener listener : listeners)
                {
                    try
                    {
                        // The node maps passed here are the same objects that getNodes returns.
                        listener.nodesChanged(newNodes, prevNodes, addedNodes, updatedNodes, removedNodes);
                    }
                    catch (Throwable e)
                    {
                        // A failing listener is logged, and the remaining listeners are still
                        // called.
                        FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.RosterWatcher", "202", this, new Object[] { ss, svs });
                        logger.logp(Level.SEVERE, CLASS_NAME, "updated", "ROSTER_LISTENER_EXCEPTION");
                    }
                }
            }
            if ((addedRoles.size() + removedRoles.size() + updatedRoles.size()) > 0)
            {
                for (RosterListener listener : listeners)
                {
                    try
                    {
                        // The argument order here is added, removed, updated, unlike nodesChanged.
                        listener.rolesChanged(currentRoster, prevRoster, addedRoles, removedRoles, updatedRoles);
                    }
                    catch (Throwable e)
                    {
                        FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.RosterWatcher", "212", this, new Object[] { ss, svs });
                        logger.logp(Level.SEVERE, CLASS_NAME, "updated", "ROSTER_LISTENER_EXCEPTION");
                    }
                }

            }
        }
        catch (Throwable e)
        {
            FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.RosterWatcher", "218", this, new Object[] { ss, svs });
            logger.logp(Level.SEVERE, CLASS_NAME, "updated", "UNHANDLED_EXCEPTION");
        }
    }

    /**
     * Adds a Roster Listener. A newly added listener does not see any of the
     * previous updates to the roster.
     * 
     * @param listener
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void addListener(RosterListener listener)
    {
        // Copy-on-write: the new array is published by one volatile write, so updated() always
        // iterates a complete array. A listener added twice is called twice.
        RosterListener[] newListeners = new RosterListener[this.listeners.length + 1];
        newListeners[this.listeners.length] = listener;
        System.arraycopy(this.listeners, 0, newListeners, 0, this.listeners.length);
        this.listeners = newListeners;
    }

    /**
     * Provides access to the most recent view of the roster
     * 
     * @return The latest roster as a list.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<RosterEntry> getRoster()
    {
        // updated() replaces this list and never changes it after publishing, so a caller keeps a
        // fixed view of one update.
        return currentRoster;
    }

    /**
     * Provides acess to the most recent node's from the roster
     * 
     * @return Map<String, RosterEntry> of the most recent nodes.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Map<String, RosterEntry> getNodes()
    {
        return nodes;
    }

    /**
     * Shutdown the watcher, close the subscription
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void shutdown()
    {
        try
        {
            subscription.close();
        }
        catch (SubjectSubscriptionClosedException e)
        {
            // log any issues with closing, but will need to be ignored
            FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.RosterWatcher", "241", this, new Object[0]);
        }
    }

}
