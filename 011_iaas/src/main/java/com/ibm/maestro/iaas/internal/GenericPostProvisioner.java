/*
 * Registers a deployed service with each registry provider listed in a topology document, and
 * removes the registry entry again on unprovision. Both methods go through the shared
 * RegistryServiceImpl instance. provisioned takes a deployment ID from the deployment's services,
 * reads the service attributes from the topology meta-data and calls putRegistry once per
 * service-registry entry. unprovision reads the same meta-data and makes a single deleteRegistry
 * call. An IOException from either registry call is reported to FFDC and logged at FINE instead of
 * being thrown, so callers get no failure signal.
 */
package com.ibm.maestro.iaas.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.RestClient;

public class GenericPostProvisioner {
    private static final Logger logger = Logger.getLogger(GenericPostProvisioner.class.getCanonicalName());
    private static final String CLASS_NAME = GenericPostProvisioner.class.getName();
    private static final String CLOUD_GROUP = "cloud_group";
    private static final String SERVICE_VERSION = "serviceversion";
    private static final String SERVICE_SUPPORTED_CLIENTS = "servicesupportedclients";
    private static final String SERVICE_NAME = "servicename";

    /**
     * Eagerly created instance returned by instance(); the public constructor still allows further
     * instances, each with its own registrySvc field.
     */
    private static GenericPostProvisioner _instance = new GenericPostProvisioner();

    /**
     * A convenience method to get the singleton instance of
     * <code>GenericPostProvisioner</code>.
     *
     * @return The singleton instance
     */
    public static GenericPostProvisioner instance() {
        return _instance;
    }

    /**
     * Registry client used by both provisioned and unprovision, taken from RegistryServiceImpl's
     * own singleton when this object is constructed.
     */
    RegistryServiceImpl registrySvc = RegistryServiceImpl.instance();

    public GenericPostProvisioner() {
    }

    /**
     * Registers the deployed service with every registry provider listed in
     * the topology.
     *
     * @param topology
     *            JSONObject containing the topology
     * @param deployment
     *            JSONObject containing deployment
     * @param restClient
     *            RestClient to use for the registry calls
     */
    public void provisioned(JSONObject topology, JSONObject deployment,
            RestClient restClient) {
        logger.logp(Level.FINE, CLASS_NAME, "provisioned", "Topology: " + topology);
        logger.logp(Level.FINE, CLASS_NAME, "provisioned",
                "Deployment: " + deployment);
        // The deployment ID is the tail of services.deployment starting at the first "d-": for
        // "abc/d-42", indexOf gives 4 and depID becomes "d-42". A missing services object, a
        // missing deployment string or no "d-" all leave depID null.
        String depID = null;
        JSONObject svcs = (JSONObject) deployment.get("services");
        if (svcs != null) {
            String depInfo = (String) svcs.get("deployment");
            if (depInfo != null) {
                int depIndex = depInfo.indexOf("d-");
                if (-1 != depIndex) {
                    depID = depInfo.substring(depIndex);
                }
            }
        }
        // Without a deployment ID nothing is registered, and the method returns before it reads
        // the topology.
        if (depID == null) {
            logger.logp(Level.SEVERE, CLASS_NAME, "provisioned",
                    "Expected deployment ID attribute does not exist");
            return;
        }
        logger.logp(Level.FINE, CLASS_NAME, "provisioned",
                "Deployment ID is " + depID);
        // The topology must hold a meta-data object and a service-registry array; both are cast
        // and dereferenced directly, so an absent key raises NullPointerException and a wrong type
        // raises ClassCastException.
        JSONObject topoMetadata = (JSONObject) topology
                .get("meta-data");

        String cloudGroup = (String) topoMetadata.get(CLOUD_GROUP);
        String serviceVersion = (String) topoMetadata.get(SERVICE_VERSION);
        String serviceSupportedClients = (String) topoMetadata
                .get(SERVICE_SUPPORTED_CLIENTS);
        String serviceName = (String) topoMetadata.get(SERVICE_NAME);

        JSONArray serviceRegistry = (JSONArray) topology
                .get("service-registry");

        // Each registry entry gets its own putRegistry call with the same service name, cloud
        // group and version; only registry-provider, taken from the entry's type, differs.
        for (Iterator iterator = serviceRegistry.iterator(); iterator
                .hasNext();) {
            JSONObject registry = (JSONObject) iterator.next();
            String registryProvider = (String) registry.get("type");

            logger.logp(Level.FINE, CLASS_NAME, "provisioned",
                    "registry provider type is " + registryProvider);

            // The four meta-data values do not change across iterations, so this check gives the
            // same result on every pass; when it fails, the method returns on the first entry and
            // no registry is contacted.
            if (cloudGroup != null && serviceName != null
                    && serviceVersion != null
                    && serviceSupportedClients != null) {
                // Carries the per-call fields; service name, cloud group and version go to
                // putRegistry as separate arguments.
                JSONObject registryInput = new JSONObject();
                registryInput.put("deployment-id", depID);
                registryInput.put("supported-clients", serviceSupportedClients);
                registryInput.put("registry-provider", registryProvider);
                try {
                    registrySvc.putRegistry(restClient, serviceName, cloudGroup,
                            serviceVersion, registryInput);
                } catch (IOException e) {
                    FFDCFilter.processException(e,
                            "com.ibm.maestro.iaas.internal.GenericPostProvisioner",
                            "107", this, new Object[] { topology, deployment,
                                    restClient });
                    IOException ioe = e;
                    FFDCFilter.processException(
                            ioe,
                            getClass().getName(),
                            "provisioned",
                            this,
                            new Object[] { depID, serviceName, cloudGroup,
                                    serviceVersion, serviceSupportedClients });
                    logger.logp(Level.FINE, CLASS_NAME, "provisioned",
                            "Error provisioning " + ioe);
                }
            } else {
                logger.logp(
                        Level.SEVERE,
                        CLASS_NAME,
                        "provisioned",
                        "Expected service attributes not available cloud group : "
                                + cloudGroup + ", service name : "
                                + serviceName + ", serviceVersion : "
                                + serviceVersion + ", serviceSuportedClients : "
                                + serviceSupportedClients);
                return;
            }
        }
    }

    /**
     * Post un-provision
     *
     * @param topoDoc
     *            JSONObject containing topoDoc
     * @param deployment
     *            JSONObject containing deployment
     * @param restClient
     *            RestClient to use for the registry calls
     */
    public void unprovision(JSONObject topoDoc, JSONObject deployment,
            RestClient restClient) {
        String METHOD_NAME = "unprovision";
        // Reads the same meta-data keys as provisioned except supported clients, and needs no
        // deployment ID; deployment is only passed to FFDC on failure. A missing meta-data object
        // raises NullPointerException.
        JSONObject topoMetadata = (JSONObject) topoDoc
                .get("meta-data");

        String cloudGroup = (String) topoMetadata.get(CLOUD_GROUP);
        String serviceVersion = (String) topoMetadata.get(SERVICE_VERSION);
        String serviceName = (String) topoMetadata.get(SERVICE_NAME);

        // A single delete covers the service name, cloud group and version, not one per registry
        // entry; an IOException is reported and logged, not rethrown.
        try {
            registrySvc.deleteRegistry(restClient, serviceName, cloudGroup,
                    serviceVersion);
        } catch (IOException e) {
            FFDCFilter.processException(e,
                    "com.ibm.maestro.iaas.internal.GenericPostProvisioner",
                    "127", this, new Object[] { topoDoc, deployment, restClient });
            IOException ioe = e;
            FFDCFilter.processException(ioe, getClass().getName(),
                    "unprovision", this, new Object[] { serviceName, cloudGroup,
                            serviceVersion });
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error unprovisioning " + ioe);
        }
    }
}
