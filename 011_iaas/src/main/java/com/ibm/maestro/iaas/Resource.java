package com.ibm.maestro.iaas;

import java.util.Map;

/**
 * A
 * <code>Resource</code> is the base class for
 * a variety of IaaS resources such Instance and Volume.
 */
 public abstract class Resource {

    /*
     * instanceId uniquely identifies this instance for the provisioner.
     */
    protected String instanceId;

    /*
     * Reference back to IaaS instance that created this instance
     */
    private IaaS iaas;

    /**
     * Provider-specific data not covered by the typed fields. It stays null until setExtras is
     * called.
     */
    private Map<String, Object> extras;

    /**
     * @return
     *         The instance ID of this instance.
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * @param instanceId
     *            The instance ID to set the instance ID property for this instance.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * @return
     *          IaaS instance that created this instance.
     */
    public IaaS getIaas() {
        return iaas;
    }

    /**
     * @param iaas
     *      Reference back to IaaS instance that created this instance
     */
    public void setIaas(IaaS iaas) {
        this.iaas = iaas;
    }


    /**
     * @return
     *          Returns the extra information of this resource.
     */
    public Map<String, Object> getExtras() {
        // Returns the stored map itself, so changes made by the caller affect this resource.
        return extras;
    }

    /**
     * @param extras
     *            The extras information of this resource to set to extras of resource
     */
    public void setExtras(Map<String, Object> extras) {
        // Stores the given map reference as is.
        this.extras = extras;
    }
}
