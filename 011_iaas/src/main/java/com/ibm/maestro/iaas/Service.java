/*
 * Models one entry of the "provisioned-services" array in a deployment document as a reference
 * name, a type and a JSON parameter object, and converts between that array and a list of Service
 * objects. getServices reads the array into new objects and putServices writes a collection back,
 * so a round trip keeps the entries and their order. Each service finds its ServiceProvisioner by
 * its type through the shared ServiceProvisionerServiceImpl instance. The state is set only by
 * callers through setState.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.JsonUtils;
import com.ibm.maestro.iaas.internal.ServiceProvisionerServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Service {
    private static final String CLASS_NAME = Service.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    String type;
    String refName;
    JSONObject parms;

    /**
     * Null until setState is called; the constructor leaves it unset.
     */
    ServiceProvisioner.State state;

    public Service(String refName, String type, JSONObject parms) {
        this.refName = refName;
        this.type = type;
        // Deep copy, so later edits to the caller's JSON do not reach this service; getParms
        // returns this copy itself, so edits made through it do.
        this.parms = (JSONObject) JsonUtils.deepCopyJsonType(parms);
    }

    public String getType() {
        return type;
    }

    public String getRefName() {
        return refName;
    }

    public JSONObject getParms() {
        return parms;
    }

    public void setParms(JSONObject parms) {
        this.parms = (JSONObject) JsonUtils.deepCopyJsonType(parms);
    }

    public ServiceProvisioner.State getState() {
        return state;
    }
    public void setState(ServiceProvisioner.State state) {
        this.state = state;
    }

    public ServiceProvisioner getServiceProvisioner()
    {
        ServiceProvisioner serviceProvisioner = null;
        serviceProvisioner = getServiceProvisioner(type);
        // Null comes back when the shared service instance is missing or has no provisioner for
        // this type; both cases are logged at INFO here.
        if (serviceProvisioner == null) {
            logger.logp(Level.INFO,CLASS_NAME,"getServiceProvisioner", "Cannot find ServiceProvisioner for serviceType {0}", type);
        }
        return serviceProvisioner;
    }

    private ServiceProvisioner getServiceProvisioner(String serviceType)
    {
        ServiceProvisionerServiceImpl serviceProvisionerServiceImpl = ServiceProvisionerServiceImpl.instance();
        if (serviceProvisionerServiceImpl == null) {
            return null;
        }
        return serviceProvisionerServiceImpl.getServiceProvisioner(serviceType);

    }

    public static List<Service> getServices(JSONObject deployment)
    {
        JSONArray provisionedServices =  (JSONArray) deployment.get("provisioned-services");
        if (provisionedServices == null) {
            // A missing array yields an immutable empty list, so callers must not add to the
            // result in that case.
            return Collections.emptyList();
        }

        List<com.ibm.maestro.iaas.Service> services = new ArrayList<Service>(provisionedServices.size());

        for (final Object _provisionedServicejo : provisionedServices) {
            // Each element must be a JSON object or the cast throws ClassCastException; absent
            // name, type or parms keys come through as null.
            JSONObject provisionedServicejo = (JSONObject) _provisionedServicejo;
            String serviceRefName = (String) provisionedServicejo.get("name");
            String serviceType = (String) provisionedServicejo.get("type");
            JSONObject serviceParms = (JSONObject) provisionedServicejo.get("parms");
            Service service = new Service(serviceRefName, serviceType, serviceParms);
            services.add(service);
        }
        return services;
    }

    public JSONObject toJson()
    {
        JSONObject serviceJson = new JSONObject();
        serviceJson.put("name", getRefName());
        serviceJson.put("type", getType());
        // The stored parms object is put directly, so the returned JSON shares it with this
        // service.
        serviceJson.put("parms", getParms());
        return serviceJson;
    }

    public static void putServices(Collection<Service> provisionedServices, JSONObject deployment)
    {
        // An empty collection leaves the deployment untouched, so any existing array stays; a
        // non-empty one replaces it. For example, two services give a two-element array in
        // iteration order and a FINE log reporting 2.
        if (!provisionedServices.isEmpty()) {
            JSONArray provisionedServicesJSON = new JSONArray();
            deployment.put("provisioned-services", provisionedServicesJSON);
            
            for (final Service service : provisionedServices) {
                provisionedServicesJSON.add(service.toJson());
            }
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "putServices", 
                        "put {0} provisioned services in the {1} element of deployment doc", 
                        new Object[] {provisionedServices.size(), "provisioned-services"});
        }  else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "putServices", 
                        "No provisioned services to put in the deployment doc.");                
        }
    }
}
