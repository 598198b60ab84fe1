/*
 * Adapts an IaaSProvider to the IaaS interface by forwarding each call, with its arguments
 * unchanged, to the one provider given at construction. Results, including returned Instance,
 * Volume and IPAddress objects and the map from the collection create, come straight from the
 * provider. Any IaaSException or UnsupportedIaaSException it throws passes through untouched. No
 * state is kept besides the provider reference, so call order and thread safety depend wholly on
 * the provider. The one method that does not forward is the class loader lookup, which inspects
 * the provider object itself.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Volume;

import java.util.Collection;
import java.util.Map;

/**
 * Delegates IaaS operations to a provider.
 */
public class IaaSImpl implements IaaS {

    /**
     * Set once in the constructor and never reassigned, since the class has no setter; every
     * method reads it.
     */
    private IaaSProvider provider;

    /**
     * The provider is stored as passed, with no null check and no call to its init method, so it
     * should be ready for use before being wrapped.
     */
    public IaaSImpl(IaaSProvider aProvider) {
        provider = aProvider;
    }

    @Override
    public Instance create(Map<String, Object> nc) throws IaaSException {
        return provider.create(nc);
    }

    @Override
    public Map<Instance, Map<String, Object>> create(Collection<Map<String, Object>> nc,
                Deployment deploymentDoc) throws IaaSException {
        // Each map in the collection describes one instance to create; the returned map ties each
        // created Instance to its property map as the provider builds it.
        return provider.create(nc, deploymentDoc);
    }

    @Override
    public boolean useSingleCreate() {
        return provider.useSingleCreate();
    }

    @Override
    public void describe(Collection<Instance> instances) throws IaaSException {
        provider.describe(instances);
    }

    @Override
    public Collection<Instance> describeDeployment(Deployment deploymentDoc) throws IaaSException {
        return provider.describeDeployment(deploymentDoc);
    }

    @Override
    public void destroy(Collection<Instance> nodes) throws IaaSException {
        provider.destroy(nodes);
    }

    @Override
    public void destroyDeployment(Deployment deploymentDoc) throws IaaSException {
        provider.destroyDeployment(deploymentDoc);
    }

    @Override
    public void stop(Collection<Instance> nodes) throws IaaSException {
        provider.stop(nodes);
    }

    @Override
    public void reboot(Collection<Instance> nodes) throws IaaSException {
        provider.reboot(nodes);
    }

    @Override
    public Volume attachVolume(String volumeId, String nodeId, Map<String, Object> attachConfig) throws IaaSException {
        return provider.attachVolume(volumeId, nodeId, attachConfig);
    }

    @Override
    public Volume createVolume(Map<String, Object> volumeInfo) throws IaaSException {
        return provider.createVolume(volumeInfo);
    }

    @Override
    public void deleteVolume(Volume volume) throws IaaSException {
        provider.deleteVolume(volume);
    }

    @Override
    public void mountVolume(String volumeId, Map<String, Object> mountInfo) throws IaaSException {
        provider.mountVolume(volumeId, mountInfo);
    }

    @Override
    public void detachVolume(String volumeId, String nodeId, Map<String, Object> attachConfig) throws IaaSException {
        provider.detachVolume(volumeId, nodeId, attachConfig);
    }

    @Override
    public void unmountVolume(String volumeId, Map<String, Object> mountInfo) throws IaaSException {
        provider.unmountVolume(volumeId, mountInfo);
    }

    @Override
    public void attachAddress(String ipaddrId, String nodeId) throws IaaSException {
        provider.attachAddress(ipaddrId, nodeId);
    }

    @Override
    public IPAddress createAddress(Map<String, Object> ipaddrInfo, Deployment deployment) throws IaaSException {
        return provider.createAddress(ipaddrInfo, deployment);
    }

    @Override
    public void deleteAddress(String ipaddrId, Deployment deployment) throws IaaSException {
        provider.deleteAddress(ipaddrId, deployment);
    }

    @Override
    public void detachAddress(String ipaddrId, String nodeId) throws IaaSException {
        provider.detachAddress(ipaddrId, nodeId);
    }

    @Override
    public void describeAddresses(Collection<IPAddress> ipaddrs) throws IaaSException {
        provider.describeAddresses(ipaddrs);
    }

    @Override
    public void describeVolumes(Collection<Volume> volumes) throws IaaSException {
        provider.describeVolumes(volumes);
    }

    @Override
    public int registerLicense(JSONObject registerEntity) throws IaaSException, UnsupportedIaaSException {
        return provider.registerLicense(registerEntity);
    }

    @Override
    public void unregisterLicense(Integer licenseId) throws IaaSException, UnsupportedIaaSException {
        provider.unregisterLicense(licenseId);
    }

    @Override
    public ClassLoader getProviderClassLoader() {
        // Uses the runtime class of the provider, not the IaaSProvider interface, so a provider
        // loaded by its own loader yields that loader; by Java rules a class from the bootstrap
        // loader gives null here.
        return provider.getClass().getClassLoader();
    }

    @Override
    public String getVendorPlatform(String cloudGroupId) throws IaaSException {
        return provider.getVendorPlatform(cloudGroupId);
    }
}
