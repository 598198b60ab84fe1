package com.ibm.maestro.agent.roster;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectPost;
import com.ibm.wsspi.hamanager.bboard.SubjectPostClosedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a list of nodes and their roles.
 * 
 * <p>
 * The roster is posted to the BulletinBoard so all of the servers can see who
 * is up and which roles each node holds, with a version per entry to detect
 * changes.
 * </p>
 * 
 */
public class Roster
{

    /**
     * Local copy of the roster as entries are added and removed it updates the
     * local copy of the roster. By keeping a local copy it is possible for a
     * single thread that may be loading multiple nodes in the Roster to add
     * multiple nodes without issuing a post or waiting for the bulletin board
     * to support multiple entries.
     */
    protected Map<String, RosterEntry> localEntries = new ConcurrentHashMap<String, RosterEntry>();

    /**
     * The roster subject.
     */
    protected SubjectInfo rosterSubject;

    /**
     * Bulletin board posting
     */
    private SubjectPost rosterPost;

    /**
     * Entry for this node
     */
    private RosterEntry nodeEntry;

    static final long serialVersionUID = 1865606451394231484L;

    /**
     * Create and maintain the Roster for a node
     * 
     * @param bb
     *            BulletinBoard
     * @param subject
     *            The SubjectInfo for this Roster
     * @param nodeEntry
     *            The RosterEntry that describes this node
     * @throws HAException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Roster(BulletinBoard bb, SubjectInfo subject, RosterEntry nodeEntry) throws HAException
    {
        rosterSubject = subject;
        // Create the post, but don't initialize until post
        this.rosterPost = bb.createPost(rosterSubject);
        // The node entry is kept in localEntries so it can be found by name, but updatePost sends
        // it under "node" and never among the roles.
        this.nodeEntry = nodeEntry;

        // need to add the entry so it can be found
        this.addEntry(nodeEntry);
    }

    /**
     * Adds the RosterEntry to the Roster
     * 
     * @param user
     *            The new roster entry to be added
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addEntry(RosterEntry user)
    {
        // Only the local copy changes; other servers see it on the next updatePost. A second entry
        // with the same name replaces the first, and a null name throws NullPointerException from
        // ConcurrentHashMap.
        this.localEntries.put(user.getName(), user);
    }

    /**
     * Returns the RosterEntry with the provided name
     * 
     * @param user
     *            The ID or node of the roster entry to be fetched
     * @return The RosterEntry that corresponds to the ID of user
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public RosterEntry getEntry(String user)
    {
        return this.localEntries.get(user);
    }

    /**
     * Removes and returns the roster entry from the roster
     * 
     * @param user
     *            The ID of the RosterEntry to be removed
     * @return The RosterEntry that was removed
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public RosterEntry removeEntry(String user)
    {
        // The removal reaches other servers only on the next updatePost. Returns null if no entry
        // had that name.
        RosterEntry entry = this.localEntries.remove(user);
        return entry;
    }

    /**
     * Provides access to a collection of the local RosterEntry's
     * 
     * @return Collection of RosterEntry local to this server.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Collection<RosterEntry> entries()
    {
        return this.localEntries.values();
    }

    /**
     * Updates the bulletin board post with the updated roster.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void updatePost()
    {
        // After shutdown, changes are still kept locally but are never published.
        if (rosterPost == null)
        {
            return;
        }

        // create the data for the post
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The post has the shape {"node": {...}, "roles": [...]}. RosterWatcher.updated reads
        // these two keys and drops the whole update if either is missing.
        JSONObject post = new JSONObject();

        // put the node info in the post data
        post.put("node", nodeEntry.asJSONObject());

        // Fill the array with the serialized role info
        JSONArray roles = new JSONArray();
        post.put("roles", roles);

        // cycle through the local entries and add the serialized version
        for (RosterEntry entry : this.localEntries.values())
        {
            // make sure the entry is not for the node
            if (entry == nodeEntry)
            {
                // Comparison is by identity. An entry later added under the node's name replaces
                // the node entry in the map and is then sent as a role.
                continue;
            }

            // serialize entries not for the node
            roles.add(entry.asJSONObject());
        }

        // serialize to a byte array
        try
        {
            // The post is serialized fully into memory first, so updatePost only ever receives a
            // complete document. On either failure the update is logged and dropped, not retried.
            post.serialize(baos);
            // issue the post...
            rosterPost.updatePost(baos.toByteArray());
        }
        catch (SubjectPostClosedException e)
        {
            // shouldn't happen, but if the post was closed something is wrong
            // the post was closed
            FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.Roster", "81", this, new Object[0]);
        }
        catch (IOException e)
        {
            // if the stream can't be serialized then the stream must be
            // damaged
            // should not be possible, but if so it is something realllllly bad
            FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.Roster", "82", this, new Object[0]);
        }
    }

    /**
     * Closes the bulletin board post that provides the roster.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void shutdown()
    {
        try
        {
            if (rosterPost != null)
            {
                rosterPost.close();
                // Cleared so a second shutdown does nothing and later updatePost calls return
                // early. If close throws, the field stays set.
                rosterPost = null;
            }
        }
        catch (SubjectPostClosedException e)
        {
            // shutting down the entry should never throw, though it is
            // possible - just trap it
            FFDCFilter.processException(e, "com.ibm.maestro.agent.roster.Roster", "92", this, new Object[0]);
        }
    }
}
