/*
 * Keeps a registry of ServiceProvisioner services, keyed by each service's "component.name"
 * property, and looks them up by service type. OSGi bind and unbind callbacks fill and drain the
 * registry, and they read the component context that activate stores, so activation must set it
 * before they use it. activate also publishes the object as a static singleton for code outside
 * the component framework. getFullTypeName resolves a plugin name against the registry's keys and
 * joins it with the value from the plugins JSON.
 */
package com.ibm.maestro.iaas.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.CommonUtils;
import com.ibm.maestro.common.utils.RegistryMap;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.iaas.ServiceProvisionerService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class ServiceProvisionerServiceImpl implements ServiceProvisionerService {
    private static final String CLASS_NAME = ServiceProvisionerServiceImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Maps component name to provisioner; put returns the replaced entry, and removeIfMatch
     * removes an entry only when its current value matches.
     */
    private RegistryMap<String, ServiceProvisioner> serviceProvisioners = new RegistryMap<String, ServiceProvisioner>();
    private ComponentContext context;

    // Variable to store a singleton instance of
    // ServiceProvisionerServiceImpl
    private static ServiceProvisionerServiceImpl _instance;

    /**
     * A convenience method to get the singleton instance of
     * <code>ServiceProvisionerServiceImpl</code>. After activation, this method is
     * guaranteed to return the instance.
     *
     * @return The singleton instance, or null if called prior to activation
     */
    public static ServiceProvisionerServiceImpl instance() {
        return _instance;
    }


    /**
     * Service Component activation.
     *
     * @param context A reference to the component context for this component
     */
    protected void activate(ComponentContext context) throws Exception {
        // Until this runs, instance() returns null; a later activation overwrites the static
        // reference.
        _instance = this;
        this.context = context;
    }


    /* (non-Javadoc)
     * @see com.ibm.maestro.iaas.ServiceProvisionerService#getServiceProvisioner(java.lang.String)
     */
    @Override
    public ServiceProvisioner getServiceProvisioner(String serviceType) {
        return serviceProvisioners.get(serviceType);
    }

    /**
     * Add a new ServiceProvisioner.
     *
     * @param serviceReference The ServiceProvisioner reference to bind
     */
    protected void bindServiceProvisioner(ServiceReference serviceReference) {
        // Each getService call raises this bundle's use count on the service, so it must be
        // balanced by an ungetService in unbind.
        ServiceProvisioner serviceProvisioner = (ServiceProvisioner) context
                .getBundleContext().getService(serviceReference);
        String type = (String) serviceReference
                .getProperty("component.name");
        // A second provisioner with the same component name replaces the first, and the non-null
        // previous value selects the "Replaced duplicate" log branch.
        ServiceProvisioner previousServiceProvisioner = serviceProvisioners.put(type,
                serviceProvisioner);
        Object[] args = { type,
                serviceReference.getBundle().getSymbolicName() };
        if (previousServiceProvisioner == null) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "bindServiceProvisioner",
                        "Bound ServiceProvisioner type [{0}] from {1}", args);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(
                        Level.FINE,
                        CLASS_NAME,
                        "bindServiceProvisioner",
                        "Replaced duplicate ServiceProvisioner type [{0}] from {1}",
                        args);
        }
    }

    /**
     * Remove an ServiceProvisioner.
     *
     * @param serviceReference The ServiceProvisioner reference to unbind
     */
    protected void unbindServiceProvisioner(ServiceReference serviceReference) {
        ServiceProvisioner serviceProvisioner = (ServiceProvisioner) context
                .getBundleContext().getService(serviceReference);
        String type = (String) serviceReference
                .getProperty("component.name");
        // Removing only on a match means a late unbind for a provisioner that was already replaced
        // leaves the newer one registered and reports false.
        boolean isUnregistered = serviceProvisioners.removeIfMatch(type,
                serviceProvisioner);
        // Release the service object obtained here and the one obtained at bind time.
        context.getBundleContext().ungetService(serviceReference);
        context.getBundleContext().ungetService(serviceReference);
        Object[] args = { type,
                serviceReference.getBundle().getSymbolicName() };
        if (isUnregistered) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unbindServiceProvisioner",
                        "Unbound ServiceProvisioner type [{0}] from {1}", args);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(
                        Level.FINE,
                        CLASS_NAME,
                        "unbindServiceProvisioner",
                        "Ignored outdated unbind for ServiceProvisioner type [{0}] from {1}",
                        args);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ibm.maestro.iaas.ServiceProvisionerService#getFullTypeName(java
     * .lang.String, com.ibm.json.java.JSONObject)
     */
    @Override
    public String getFullTypeName(String serviceType, JSONObject pluginsJson) {
        // A null or empty plugins object yields null without consulting the registry.
        if (pluginsJson == null || pluginsJson.size() == 0)
            return null;
        // The plugin name is chosen with the registered component names as candidates, and null
        // means no plugin could be determined.
        String pluginName = CommonUtils.calculatePluginName(serviceType,
                pluginsJson, serviceProvisioners.keySet());
        if (pluginName == null)
            return null;
        // For example, serviceType "db" with plugin "p" mapped to "x" in pluginsJson gives
        // "p/x_db"; if that key maps to nothing, the middle part reads "null".
        return pluginName + "/" + pluginsJson.get(pluginName) + "_"
                + serviceType;
    }
}
