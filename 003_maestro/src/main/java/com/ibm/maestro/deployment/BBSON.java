package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a black box config that is stored in the PDV.
 *
 */
public class BBSON {
    
    static final long serialVersionUID = -4389981069570261268L;
    
    public enum BBSONConstants {
        
        BOOT_HELPERS("boot.helpers");
        
        private String name;
        static final long serialVersionUID = 1277141792853959356L;
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        private BBSONConstants(String name) {
            this.name = name;
        }
        
        /**
         * The JSON key comes from toString, not name(). BOOT_HELPERS maps to "boot.helpers".
         */
        @Override
        public String toString() {
            return this.name;
        }
    }
    
    public static class BBSONInfo {
        
        static final long serialVersionUID = 7879914957882272646L;
        
        public enum BBSONInfoConstants {
            
            EPOCH("epoch"),
            UDP_PORT("udp.port");
            
            private String name;
            static final long serialVersionUID = -1423511805317750930L;
            
            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            private BBSONInfoConstants(String name) {
                this.name = name;
            }
            
            @Override
            public String toString() {
                return this.name;
            }
        }
        
        private JSONObject bbsonNode;
        private String id;
        
        
        /**
        * This is just a wrapper over a JSONObject used to provide useful methods to interact with 
        * the PDV's BBSON structure.
        * 
        * @param id  A string containing the ID of this node. Note that this must match the map name.
        */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public BBSONInfo(String id) {
            if(null == id) {
                throw new IllegalArgumentException("id must not be null");
            }
            this.bbsonNode = new JSONObject();
            this.id = id;
        }
        
        /**
        * This is just a wrapper over a JSONObject used to provide useful methods to interact with 
        * the PDV's BBSON structure.
        * 
        * @param id  A string containing the ID of this node. Note that this must match the map name.
        * @param bbsonNode  A JSONObject containing a PDV BBSON node.
        */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        protected BBSONInfo(String id, JSONObject bbsonNode) {
            if(null == id) {
                throw new IllegalArgumentException("id must not be null");
            }
            // bbsonNode is kept as given. If it is null, get, put and remove throw
            // NullPointerException.
            this.bbsonNode = bbsonNode;
            this.id = id;
        }
        
        /**
        * @return A JSONObject containing a PDV BBSON node.
        */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public JSONObject getBBSONode() {
            return this.bbsonNode;
        }
        
        /**
        * @return A string containing the ID of this node. 
        */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public String getBBSONId() {
            return this.id;
        }
        
        /**
        * Sets the id of this node. Make sure this is the same as the BBSON entry for this node.
        * 
        * @param id  A string containing the ID of this node.
        * @return The previous ID of this node. 
        */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public String setBBSONId(String id) {
            String previousId = this.id;
            // Only this wrapper's field changes. The key a BBSON holds the node under stays the
            // same, so calling addBBSONInfo afterwards adds a second entry and leaves the old one
            // in place.
            this.id = id;
            return previousId;
        }
    
        /**
         * @param key
         * @return value of JSONObject for key.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object get(BBSONInfoConstants key) {
            // Keys are looked up by their JSON string, e.g. UDP_PORT reads "udp.port".
            return this.bbsonNode.get(key.toString());
        }

        /**
         * Associates a value with a key on the JSONObject.
         * 
         * @param key
         * @param value
         *
         * @return Previous object with same key or null.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object put(BBSONInfoConstants key, Object value) {
            return this.bbsonNode.put(key.toString(), value);
        }

        /**
         * Removes the value with a key on the JSONObject.
         * 
         * @param key
         *
         * @return Removed object with same key or null.
         */
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object remove(BBSONInfoConstants key) {
            return this.bbsonNode.remove(key.toString());
        }

        @Override
        public String toString() {
            return "id: " + this.id + ", bbsonNode: " + this.bbsonNode;
        }
    }
    
    private JSONObject bbson;
    
    /**
     * This is just a wrapper over a JSONObject used to provide useful methods to interact with 
     * the PDV's BBSON structure.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BBSON() {
        this.bbson = new JSONObject();
    }

    /**
     * This is just a wrapper over a JSONObject used to provide useful methods to interact with 
     * the PDV's BBSON structure.
     * 
     * @param bbson  A JSONObject containing a PDV BBSON.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected BBSON(JSONObject bbson) {
        // bbson is kept as given. If it is null, getBBSONInfos, get, put, remove and toString
        // throw NullPointerException.
        this.bbson = bbson;
    }
    
    /**
    * @return A JSONObject containing a PDV BBSON.
    */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getBBSON() {
        return this.bbson;
    }
    
    /**
     * @return List of BBSONInfo objects from this BBSON object.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<BBSONInfo> getBBSONInfos() {
        
        List<BBSONInfo> nodes = new ArrayList<BBSONInfo>();
        
        for (Object key : this.bbson.keySet()) {
            // Every non-null value must be a JSONObject or JSONArray. Any other type, such as a
            // bare string, makes this cast throw ClassCastException before the filter below runs.
            JSONArtifact object = (JSONArtifact) this.bbson.get(key);
            
            // skip boot.helpers
            if (object instanceof JSONObject && !BBSONConstants.BOOT_HELPERS.toString().equals(key)) {
                // The node wraps the same JSONObject held in bbson, not a copy, so changes made
                // through it show up in this BBSON at once.
                BBSONInfo node = new BBSONInfo((String) key, (JSONObject) object);
                nodes.add(node);
            }
        }
        
        return nodes;
    }
    
    /**
     * @param id  A string containing the ID of a BBSON node.
     * @return a BBSONInfo object with a ID.  Null if no BBSONInfo object
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BBSONInfo getBBSONInfo(String id) {
        // The whole list is rebuilt on every call and the first match is returned. A null id or
        // "boot.helpers" never matches, so either gives null.
        List<BBSONInfo> nodes = getBBSONInfos();
        for (BBSONInfo node : nodes) {
            if (node.getBBSONId().equals(id)) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Takes a JSONObject that is a PDV BBSON node and adds it to the PDV.
     * Note that this will overwrite a BBSON node that has the same Id.
     * 
     * @param node  BBSONInfo object to be added to this BBSON object. 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addBBSONInfo(BBSONInfo node) {
        // This replaces any entry with the same key, including "boot.helpers" if the node's id is
        // that string. The node's own JSONObject is stored, so later edits through the node reach
        // this BBSON.
        this.bbson.put(node.getBBSONId(), node.getBBSONode());
    }

    /**
     * @param key
     * @return JSONObject for key.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object get(BBSONConstants key) {
        return this.bbson.get(key.toString());
    }

    /**
     * Associates a JSONObject  with key.
     * 
     * @param key
     * @param value
     *
     * @return Previous JSONObject with same key or null.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object put(BBSONConstants key, Object value) {
        return this.bbson.put(key.toString(), value);
    }

    /**
     * Removes the value with key.
     * 
     * @param key
     *
     * @return Removed object with same key or null.
     */
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object remove(BBSONConstants key) {
        return this.bbson.remove(key.toString());
    }
    
    @Override
    public String toString() {
        return this.bbson.toString();
    }
}
