/*
 * Wraps a JSON object describing one deployed instance and reads and writes its fields through
 * keys drawn from InstanceConstants, whose toString gives the JSON key text. Scalar fields go
 * through the generic get, put and remove, which all work on the one shared JSON object, while
 * status is converted to and from the State enum. Volume and IP address lists are stored as JSON
 * arrays of the objects those wrappers expose. They are rebuilt into new wrapper lists, each
 * tagged with this instance's id, every time they are read.
 */
package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Instance {
    /**
     * The backing JSON document; every accessor reads or writes it directly, and getInstance hands
     * out this same object, so edits made through it show up here.
     */
    private JSONObject instance;

    public enum State {
        LAUNCHING, FAILED, REGISTERING, RUNNING, TERMINATING, TERMINATED, TRANSFERRING, STARTING, STOPPING, STOPPED, ERROR, UNKNOWN
    }

    /**
     * Maps each field to its JSON key; toString returns that key text, which get, put and remove
     * use for lookups.
     */
    public enum InstanceConstants {
        CPU_COUNT   ("cpucount"), 
        CPU_PERCENTANGE    ("cpuPercentage"), 
        ID   ("id"), 
        MEMORY    ("memory"), 
        MEMORY_PERCENTAGE   ("memoryPercentage"), 
        IPADDRS ("ipaddrs"),
        LAST_UPDATE("last.update"),
        PRIVATE_IP ("private-ip"),
        PUBLIC_IP ("public-ip"),
        PUBLIC_HOSTNAME ("public-hostname"),
        REBOOT_COUNT ("reboot.count"),
        REQUESTED_STATUS ("requestedStatus"),
        START_TIME ("start-time"),
        STATUS ("status"),
        STOPPED_BY ("stopped.by"),
        STORAGE_RESERVED ("storagereserved"),
        UUID ("uuid"),
        VM_ID ("vmId"),
        VOLUMES ("volumes"),
        HYPERVISORUUID ("hypervisorUUId"),
        HYPERVISORHOSTNAME ("hypervisorHostname"),
        HEALTH ("health"),
        HEALTH_URL ("health-url"), 
        ACTIVATION_STATUS ("activation-status");

        private String name;

        InstanceConstants (String name)
        {
            this.name =  name;
        }

        public String toString ()
        {
            return name;
        }
    }


    /**
     * Wraps the given object as is rather than copying it, so later puts also change the caller's
     * JSON.
     */
    protected Instance (JSONObject instance)
    {
        this.instance = instance;
    }

    public Instance ()
    {
        instance = new JSONObject ();
    }

    public JSONObject getInstance ()
    {
        return instance;
    }

    /**
     * A missing or empty status gives UNKNOWN; any other text must match a State constant name
     * exactly, or valueOf throws IllegalArgumentException.
     */
    public State getState ()
    {   
        String status = (String) get (InstanceConstants.STATUS);
        if (status != null && status.length () != 0)
        {
            return State.valueOf (status);
        }
        else
        {
            return State.UNKNOWN;
        }
    }
    
    /**
     * Stores the constant's name and returns the status held before, decoded the same way as
     * getState, so the first call on a fresh instance returns UNKNOWN.
     */
    public State setState (State state)
    {
        String status = (String) put (InstanceConstants.STATUS, state.name ());
        if (status != null && status.length () != 0)
        {
            return State.valueOf (status);
        }
        else
        {
            return State.UNKNOWN;
        }   
    }

    public String getInstanceId ()
    {
        return (String) get (InstanceConstants.ID);
    }
    
    public String setInstanceId (String id)
    {
        return (String) put (InstanceConstants.ID, id);
    }
    
    /**
     * Builds a fresh list on each call, wrapping each array entry with the current instance id;
     * with no volumes key the list is empty rather than null.
     */
    public List<Volume> getVolumes ()
    {
        List<Volume> volumes = new ArrayList<Volume> ();
        JSONArray volumeArray = (JSONArray) get (InstanceConstants.VOLUMES);
        if (volumeArray != null)
        {
            for (Object v : volumeArray)
            {
                JSONObject volumeJSON = (JSONObject) v;
                Volume volume = new Volume (volumeJSON, getInstanceId ());
                volumes.add (volume);
            }
            return volumes;
        }
        else
        {
            return volumes;
        }
    }
    
    /**
     * Replaces any stored array with a new one holding each volume's JSON, in list order.
     */
    public void setVolumes (List<Volume> volumes)
    {
        JSONArray volumesArray = new JSONArray ();
        for (Volume v : volumes)
        {
            volumesArray.add (v.getVolume ());
        }
        put (InstanceConstants.VOLUMES, volumesArray);
    }

    public void addVolume (Volume volume) 
    {
        JSONArray volumesArray = (JSONArray) instance.get(InstanceConstants.VOLUMES.toString ());
        // With no array yet, setVolumes stores an empty one, and it is read back so the add below
        // goes into the stored array rather than a detached one.
        if (volumesArray == null) 
        {
            setVolumes (new ArrayList<Volume>(1));
            volumesArray = (JSONArray) instance.get(InstanceConstants.VOLUMES.toString ());
        }
        
        volumesArray.add (volume.getVolume ());
    }
    
    /**
     * Works like getVolumes, but over the ipaddrs array, wrapping each entry with the current
     * instance id.
     */
    public List<IPAddress> getIPAddresses ()
    {
        List<IPAddress> ipAddrs = new ArrayList<IPAddress> ();
        JSONArray ipAddrsArray = (JSONArray) get (InstanceConstants.IPADDRS);
        if (ipAddrsArray != null)
        {
            for (Object ip : ipAddrsArray)
            {
                JSONObject ipAddrJSON = (JSONObject) ip;
                IPAddress ipAddr = new IPAddress (ipAddrJSON, getInstanceId ());
                ipAddrs.add (ipAddr);
            }
            return ipAddrs;
        }
        else
        {
            return ipAddrs;
        }
    }
    
    public void setIPAddresses (List<IPAddress> ipAddrs)
    {
        JSONArray ipAddrsArray = new JSONArray ();
        for (IPAddress ip : ipAddrs)
        {
            ipAddrsArray.add (ip.getIPAddress ());
        }
        put (InstanceConstants.IPADDRS, ipAddrsArray);
    }
    
    /**
     * Appends in place to the stored array, first creating it the same way addVolume does.
     */
    public void addIPAddress (IPAddress ipAddress) 
    {
        JSONArray ipAddrsArray = (JSONArray) instance.get (InstanceConstants.IPADDRS.toString ());
        if (ipAddrsArray == null) 
        {
            setIPAddresses (new ArrayList<IPAddress>(1));
            ipAddrsArray = (JSONArray) instance.get(InstanceConstants.IPADDRS.toString ());
        }
        
        ipAddrsArray.add (ipAddress.getIPAddress ());
    }

    public Object get (InstanceConstants key)
    {
        return instance.get (key.toString ());
    }
    
    /**
     * Returns the value the key held before, which setState and setInstanceId pass back to their
     * callers.
     */
    public Object put (InstanceConstants key, Object value)
    {
        return instance.put (key.toString (), value);
    }
    
    public Object remove (InstanceConstants key)
    {
        return instance.remove (key.toString ());
    }
    
    public String toString ()
    {
        return instance.toString ();
    }


}
