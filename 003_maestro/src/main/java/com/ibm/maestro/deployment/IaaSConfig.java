package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Provides the Deployment's IaaS (Infrastructure as a Service) configuration.
 *
 */
public class IaaSConfig {
    
    static final long serialVersionUID = -5433468034815499810L;
    
    public enum IaaSConfigConstants {
        
        /**
         * The top-level keys are hyphenated, e.g. "provider-config", while the keys inside
         * ProviderConfig are camelCase.
         */
        PROVIDER_CONFIG("provider-config"),
        USER_CONFIG("user-config");
        
        private String name;
        static final long serialVersionUID = -3237195085844613682L;
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        private IaaSConfigConstants(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return this.name;
        }
    }
    
    public static class VirtualSystem {

        static final long serialVersionUID = 8652944365771957281L;
        
        public enum VirtualSystemConstants {
            
            CLOUD("cloud"),
            ENVIRONMENT_PROFILE("environmentProfile"),
            ID("id"),
            IMAGE("image"),
            IP_GROUP("ipGroup"),
            /**
             * These strings are the exact JSON keys. This one is all lowercase, "iptype", unlike
             * its camelCase neighbours, and must stay that way to match stored data.
             */
            IP_TYPE("iptype"),
            PLATFORM("platform");
            
            private String name;
            static final long serialVersionUID = -5659120780685004356L;
            
            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            private VirtualSystemConstants(String name) {
                this.name = name;
            }
            
            @Override
            public String toString() {
                return this.name;
            }
        }
        
        private JSONObject virtualSystem;
        
        /**
         * This is an IaaS configuration virtual system. It is just a wrapper over a JSONObject used to
         * provide useful methods to interact with the PDV's deployment IaaS configuration virtual system.
         *
         * @param virtualSystem
         *            The IaaS virtual system as a JSONObject.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        protected VirtualSystem(JSONObject virtualSystem) {
            // Kept by reference. A null virtualSystem makes get, put, remove, containsKey and
            // toString throw NullPointerException.
            this.virtualSystem = virtualSystem;
        }

        /**
         * This is an IaaS configuration virtual system.<br>
         * It is just a wrapper over a JSONObject used to provide useful methods to interact with the PDV's
         * deployment IaaS configuration virtual system.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public VirtualSystem() {
            this.virtualSystem = new JSONObject();
        }
        
        /**
         * @return The VS (Virtual System) ID.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public String getVirtualSystemId() {
            
            Object id = this.get(VirtualSystemConstants.ID);
            
            if (id != null) {
                // toString lets a non-string id through, e.g. a number 42 comes back as "42". Only
                // a missing or null id gives null.
                return id.toString();
            } else {
                return null;
            }
        }

        /**
         * Sets the VS (Virtual System) ID.
         *
         * @return The previous VS (Virtual System) ID.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public String setVirtualSystemId(String id) {
            
            // The previous value is converted the same way. The new id is stored as given, so a
            // null id puts null under "id" instead of removing the key.
            Object vsId = this.put(VirtualSystemConstants.ID, id);
            
            if (vsId != null) {
                return vsId.toString();
            } else {
                return null;
            }
        }
        
        /**
         * @param key
         * @return value of virtualSystem for key.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object get(VirtualSystemConstants key) {
            return this.virtualSystem.get(key.toString());
        }
        
        /**
         * @param key
         * @return true if virtualSystem contains key.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public boolean containsKey(VirtualSystemConstants key) {
            // Unlike get, this tells a key holding null apart from a key that is absent.
            return this.virtualSystem.containsKey(key.toString());
        }
        
        /**
         * Associates a value with a key on the virtualSystem.
         * 
         * @param key
         * @param value
         *
         * @return Previous object with same key or null.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object put(VirtualSystemConstants key, Object value) {
            return this.virtualSystem.put(key.toString(), value);
        }
        
        /**
         * Removes the value with a key on the virtualSystem.
         * 
         * @param key
         *
         * @return Removed object with same key or null.
         */
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object remove(VirtualSystemConstants key) {
            return this.virtualSystem.remove(key.toString());
        }
        
        /**
         * NOTE: User is not required to call this API.
         *
         * @return The data of this virtualSystem JSON.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public JSONObject getVirtualSystem() {
            // This returns the live object, so changes made to it are seen by this wrapper and by
            // any provider config holding it.
            return this.virtualSystem;
        }

        @Override
        public String toString() {
            return this.virtualSystem.toString();
        }
    }
    
    public static class ProviderConfig {
        
        static final long serialVersionUID = -5878205496472945144L;
        
        public enum ProviderConfigConstants {
            
            ADDRESS_CREATE_TIMEOUT("addressCreateTimeout"),
            INSTANCE_CREATE_TIMEOUT("instanceCreateTimeout"),
            INSTANCE_DELETE_TIMEOUT("instanceDeleteTimeout"),
            PROVIDER("provider"),
            RUNTIME_ENV("runtimeEnv"),
            VIRTUAL_SYSTEM("virtualSystem"),
            VOLUME_CREATE_TIMEOUT("volumeCreateTimeout"),
            /**
             * "wca.url" is one flat key that contains a dot, not a path into a nested "wca"
             * object.
             */
            WCA_URL("wca.url");
            
            private String name;
            static final long serialVersionUID = 2376900227751504352L;
            
            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            private ProviderConfigConstants(String name) {
                this.name = name;
            }
            
            @Override
            public String toString() {
                return this.name;
            }
        }
        
        private JSONObject providerConfig;
        
        /**
         * This is an IaaS configuration object. It is just a wrapper over a JSONObject used to provide
         * useful methods to interact with the PDV's deployment IaaS configuration data.
         *
         * @param providerConfig
         *            The IaaS configuration object as a JSONObject.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        protected ProviderConfig(JSONObject providerConfig) {
            // Kept by reference. A null providerConfig makes get, put, remove, getVirtualSystem
            // and toString throw NullPointerException.
            this.providerConfig = providerConfig;
        }

        /**
         * This is an IaaS configuration object.<br>
         * It is just a wrapper over a JSONObject used to provide useful methods to interact with the PDV's
         * deployment IaaS configuration data.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public ProviderConfig() {
            this.providerConfig = new JSONObject();
        }
        
        /**
         * @return The #VirtualSystem
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public VirtualSystem getVirtualSystem() {
            
            // If present, virtualSystem must be a JSON object, and any other type throws
            // ClassCastException. The returned wrapper shares the object, so edits through it
            // change this provider config.
            JSONObject vs = (JSONObject) this.providerConfig.get(ProviderConfigConstants.VIRTUAL_SYSTEM
                    .toString());
            
            if (vs != null) {
                return new VirtualSystem(vs);
            } else {
                return null;
            }
        }

        /**
         * Sets the VS (Virtual System).
         *
         * @param vs
         *            The VS (Virtual System).
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public void setVirtualSystem(VirtualSystem vs) {
            // A null vs puts null under "virtualSystem" rather than removing the key; use remove
            // to drop it. Otherwise the vs's own JSONObject is stored, so later edits through vs
            // show up here.
            this.put(ProviderConfigConstants.VIRTUAL_SYSTEM, vs != null ? vs.getVirtualSystem() : null);
        }
        
        /**
         * @param key
         * @return value of providerConfig for key.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object get(ProviderConfigConstants key) {
            return this.providerConfig.get(key.toString());
        }
        
        /**
         * Associates a value with a key on the providerConfig.
         * 
         * @param key
         * @param value
         *
         * @return Previous object with same key or null.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object put(ProviderConfigConstants key, Object value) {
            return this.providerConfig.put(key.toString(), value);
        }
        
        /**
         * Removes the value with a key on the providerConfig.
         * 
         * @param key
         *
         * @return Removed object with same key or null.
         */
        
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object remove(ProviderConfigConstants key) {
            return this.providerConfig.remove(key.toString());
        }
        
        /**
         * NOTE: User is not required to call this API.
         *
         * @return The data of this providerConfig JSON.
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public JSONObject getProviderConfig() {
            // This returns the live object, so edits to it also change any IaaSConfig that stores
            // it.
            return this.providerConfig;
        }

        @Override
        public String toString() {
            return this.providerConfig.toString();
        }
    }
    
    private JSONObject iaasConfig;
    
    /**
     * This is an IaaS configuration object. It is just a wrapper over a JSONObject used to provide
     * useful methods to interact with the PDV's deployment IaaS configuration data.
     *
     * @param iaasConfig
     *            The IaaS configuration object as a JSONObject.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected IaaSConfig(JSONObject iaasConfig) {
        // Kept by reference. A null iaasConfig makes get, put, remove, getProviderConfig and
        // toString throw NullPointerException.
        this.iaasConfig = iaasConfig;
    }

    /**
     * This is an IaaS configuration object.<br>
     * It is just a wrapper over a JSONObject used to provide useful methods to interact with the PDV's
     * deployment IaaS configuration data.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public IaaSConfig() {
        this.iaasConfig = new JSONObject();
    }
    
    /**
     * @return The #ProviderConfig
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ProviderConfig getProviderConfig() {
        
        // If present, "provider-config" must be a JSON object, and any other type throws
        // ClassCastException. A missing key gives null.
        JSONObject pc = (JSONObject) this.iaasConfig.get(IaaSConfigConstants.PROVIDER_CONFIG.toString());
        
        if (pc != null) {
            // The wrapper shares pc, so changes made through it are seen in iaasConfig.
            return new ProviderConfig(pc);
        } else {
            return null;
        }
    }

    /**
     * Sets the provider configuration.
     *
     * @param providerConfig
     *            The provider configuration.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setProviderConfig(ProviderConfig providerConfig) {
        // providerConfig must not be null. Unlike setVirtualSystem there is no null check, so null
        // throws NullPointerException. The object is stored by reference, not copied.
        this.put(IaaSConfigConstants.PROVIDER_CONFIG, providerConfig.getProviderConfig());
    }
    
    /**
     * @param key
     * @return value of iaasConfig for key.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object get(IaaSConfigConstants key) {
        return this.iaasConfig.get(key.toString());
    }
    
    /**
     * Associates a value with a key on the iaasConfig.
     * 
     * @param key
     * @param value
     *
     * @return Previous object with same key or null.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object put(IaaSConfigConstants key, Object value) {
        return this.iaasConfig.put(key.toString(), value);
    }
    
    /**
     * Removes the value with a key on the iaasConfig.
     * 
     * @param key
     *
     * @return Removed object with same key or null.
     */
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object remove(IaaSConfigConstants key) {
        return this.iaasConfig.remove(key.toString());
    }
    
    /**
     * NOTE: User is not required to call this API.
     *
     * @return The data of this iaasConfig JSON.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getIaaSConfig() {
        return this.iaasConfig;
    }

    @Override
    public String toString() {
        return this.iaasConfig.toString();
    }
}
