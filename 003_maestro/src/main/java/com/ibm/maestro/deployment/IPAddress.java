package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * The representation of an IP address.
 *
 */
public class IPAddress {
    
    static final long serialVersionUID = 5124805327522485682L;

    /**
     * The available statuses of an address.
     */
    public enum State {
        
        CREATING,
        AVAILABLE,
        ATTACHED,
        DELETING,
        DELETED,
        ERROR;
        
        static final long serialVersionUID = -3640994000459218716L;
    };
    
    public enum IPAddressConstants {
        
        ID("id"),
        IP("ip"),
        REF("ref"),
        STATUS("status");
        
        private String name;
        static final long serialVersionUID = 4062659341016788850L;
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        private IPAddressConstants(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return this.name;
        }
    }
    
    // Fields
    private String instanceId;
    private JSONObject ipAddrJSON;
    
    
    /**
     * This is an IPAddress.
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public IPAddress() {
        // With this constructor instanceId stays null, and no setter exists to change it.
        this.ipAddrJSON = new JSONObject();
    }
    
    /**
     * This is an IPAddress.
     * 
     * @param ipAddrJSON  A JSONObject containing the data of a IPAddress.
     * @param instanceId  A String representing the Instance's name associated with the address.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected IPAddress(JSONObject ipAddrJSON, String instanceId) {
        this.ipAddrJSON = ipAddrJSON;
        this.instanceId = instanceId;
    }
    
    /**
     * @return String containing this IPAddress's ID.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getIPAddressId() {
        // The id must be stored as a String. Any other type throws ClassCastException.
        return (String) this.get(IPAddressConstants.ID);
    }

    /**
     * Sets the id of this IPAddress object.
     *
     * @param id
     *            IPAddress id
     *
     * @return The previous id.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String setIPAddressId(String id) {
        return (String) this.put(IPAddressConstants.ID, id);
    }

    /**
     * @return State containing this IPAddress's current state.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public State getState() {
        // A status stored as anything other than a String throws ClassCastException here.
        String stateStr = (String) this.ipAddrJSON.get(IPAddressConstants.STATUS.toString());
        // An empty status counts as unset, the same as a missing one.
        if (stateStr != null && stateStr.length() != 0) {
            // The stored status must match a constant name exactly, e.g. "AVAILABLE". A lowercase
            // or unknown word throws IllegalArgumentException.
            return State.valueOf(stateStr);
        } else {
            return null;
        }
    }

    /**
     * Sets the current state of this IPAddress.
     *
     * @param state
     *            state.
     *
     * @return The previous state.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public State setState(State state) {
        // A null state throws NullPointerException before anything is written. Otherwise the new
        // status is stored before the old one is parsed, so if the old value is not a State name,
        // valueOf throws while the new status stays written.
        String stateStr = (String) this.put(IPAddressConstants.STATUS, state.name());
        if (stateStr != null && stateStr.length() != 0) {
            return State.valueOf(stateStr);
        } else {
            return null;
        }
    }

    /**
     * @return String instanceId.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getInstanceId() {
        return this.instanceId;
    }
    
    /**
     * @param key
     * @return value of ipAddrJSON for key.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object get(IPAddressConstants key) {
        return this.ipAddrJSON.get(key.toString());
    }
    
    /**
     * Associates a value with a key on the ipAddrJSON.
     * 
     * @param key
     * @param value
     *
     * @return Previous object with same key or null.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object put(IPAddressConstants key, Object value) {
        return this.ipAddrJSON.put(key.toString(), value);
    }
    
    /**
     * Removes the value with a key on the ipAddrJSON.
     * 
     * @param key
     *
     * @return Removed object with same key or null.
     */
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object remove(IPAddressConstants key) {
        return this.ipAddrJSON.remove(key.toString());
    }
    
    /**
     * @return The ipAddrJSON data of this IPAddress.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getIPAddress() {
        return this.ipAddrJSON;
    }
    
    @Override
    public String toString() {
        return "instanceId: " + this.instanceId + ", ipAddress: " + this.ipAddrJSON.toString();
    }
}
