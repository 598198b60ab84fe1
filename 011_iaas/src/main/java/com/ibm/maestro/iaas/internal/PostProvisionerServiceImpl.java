/*
 * Keeps PostProvisioner service references keyed by each provider's component.name, filled and
 * emptied by OSGi Declarative Services bind and unbind callbacks, and resolves a type to a live
 * service on request. It stores references, not service objects. getPostProvisioner turns a stored
 * reference into a service through the component context saved in activate, so lookups need
 * activation to have happened first. getFullTypeName builds a versioned type name from a plugin
 * map, choosing the plugin with the registered type names as candidates.
 */
package com.ibm.maestro.iaas.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.CommonUtils;
import com.ibm.maestro.common.utils.RegistryMap;
import com.ibm.maestro.iaas.PostProvisioner;
import com.ibm.maestro.iaas.PostProvisionerService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class PostProvisionerServiceImpl implements PostProvisionerService {
    private static final String CLASS_NAME = PostProvisionerServiceImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Keyed by each provider's component.name; holding references means the service object is
     * fetched only at lookup time.
     */
    private RegistryMap<String, ServiceReference> postProvisioners = new RegistryMap<String, ServiceReference>();
    private ComponentContext context;

    /**
     * Static and assigned in activate, so a later activation of another instance replaces what
     * instance() returns.
     */
    private static PostProvisionerServiceImpl _instance;
    /**
     * A convenience method to get the singleton instance of
     * <code>PostProvisionerServiceImpl</code>. After activation, this method is
     * guaranteed to return the instance.
     *
     * @return The singleton instance, or null if called prior to activation
     */
    public static PostProvisionerServiceImpl instance() {
        return _instance;
    }

    /**
     * Service Component activation.
     *
     * @param ctxt A reference to the component context for this component
     */
    protected void activate(ComponentContext ctxt) throws Exception {
        _instance = this;
        this.context = ctxt;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.iaas.PostProvisionerService#getPostProvisioner(java.lang.String)
     */
    @Override
    public PostProvisioner getPostProvisioner(String serviceType) {
        // A type with no bound reference yields null; otherwise locateService resolves the
        // reference under the DS reference name PostProvisioner, which must match the component's
        // reference declaration.
        ServiceReference ref = postProvisioners.get(serviceType);
        PostProvisioner rc = null;
        if (ref != null) {
            rc = (PostProvisioner) context.locateService("PostProvisioner", ref);
        }
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "getPostProvisioner",
                    "getPostProvisioner [{0}] found [{1}]", new Object[] {
                            serviceType, rc });
        return rc;
    }


    /**
     * Add a new PostProvisioner.
     * 
     * @param ref
     *            The PostProvisioner reference to bind
     */
    protected void bindPostProvisioner(ServiceReference ref) {
        // The key is the provider's component.name, so a second provider with the same name
        // replaces the first; the code treats a non-null previous value as that replacement.
        String type = (String) ref
                .getProperty("component.name");
        ServiceReference previousRef = postProvisioners.put(type, ref);
        Object[] args = { type, ref.getBundle().getSymbolicName() };
        if (previousRef == null) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "bindPostProvisioner",
                        "Bound PostProvisioner type [{0}] from {1}", args);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "bindPostProvisioner",
                        "Replaced duplicate PostProvisioner type [{0}] from {1}",
                        args);
        }
    }

    /**
     * Remove an PostProvisioner.
     * 
     * @param ref
     *            The PostProvisioner reference to unbind
     */
    protected void unbindPostProvisioner(ServiceReference ref) {
        String type = (String) ref
                .getProperty("component.name");
        // A false result is treated as an outdated unbind and only logged.
        boolean isUnregistered = postProvisioners.removeIfMatch(type, ref);
        Object[] args = { type, ref.getBundle().getSymbolicName() };
        if (isUnregistered) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unbindPostProvisioner",
                        "Unbound PostProvisioner type [{0}] from {1}", args);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(
                        Level.FINE,
                        CLASS_NAME,
                        "unbindPostProvisioner",
                        "Ignored outdated unbind for PostProvisioner type [{0}] from {1}",
                        args);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.iaas.PostProvisionerService#getFullTypeName(java.lang.String, com.ibm.json.java.JSONObject)
     */
    @Override
    public String getFullTypeName(String serviceType, JSONObject pluginsJson) {
        // Null or empty plugin maps give null, as does finding no matching plugin. Otherwise the
        // chosen plugin name and its value in pluginsJson frame the type: plugin "p" mapped to
        // "1.0" with type "db" gives "p/1.0_db".
        if (pluginsJson == null || pluginsJson.size() == 0)
            return null;
        String pluginName = CommonUtils.calculatePluginName(serviceType,
                pluginsJson, postProvisioners.keySet());
        if (pluginName == null)
            return null;
        return pluginName + "/" + pluginsJson.get(pluginName) + "_"
                + serviceType;
    }
}
