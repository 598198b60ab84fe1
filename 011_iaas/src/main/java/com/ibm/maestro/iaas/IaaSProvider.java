package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Volume;

import java.util.Collection;
import java.util.Map;

/**
 * Provider API for an IaaS implementation.
 */
public  interface IaaSProvider  {

    /**
     * Name reported by this provider.
     */
    String getName();

    /**
     * Receives this provider's part of the IaaS configuration and may reject it with
     * IaaSException. The volume, address and license operations below may also throw
     * UnsupportedIaaSException. That class extends IaaSException, so a catch of IaaSException
     * handles both.
     */
    void init(IaaSConfig.ProviderConfig config) throws IaaSException ;

    /**
     * Creates an instance and returns the Instance object describing it.
     *
     * @param requirements Map containing the requirements for the
     * new instance.
     *
     * @return
     *      The new Instance.
     *
     * @throws IaaSException if an error occurs
     *
     */
    Instance create(Map<String, Object> requirements) throws IaaSException;

    /**
     * Creates one or more instances.
     *
     * @param requirements Collection of Maps, each containing
     * requirements for a new instance.
     *
     * @param deploymentDoc the current deploymentDoc.
     *
     * @return Map of new instances, each mapped to an instance
     * property map.
     *
     * @throws IaaSException if an error occurs
     *
     */
    Map<Instance, Map<String, Object>> create(Collection<Map<String, Object>> requirements,
                Deployment deploymentDoc) throws IaaSException;

    /**
     * Return true if the provider requires resource creation in
     * single mode
     *
     * @return true if resource provisioning in single mode is
     * supported.
     */
    boolean  useSingleCreate();

    /**
     * Describe the state of the specified instances.
     *
     * @param instances
     *            The   instances.
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void describe(Collection<Instance> instances) throws IaaSException;

    /**
     * Describe the state of the instancesSet attribute of the
     * specified deploymentDoc if return by the provider.
     *
     * @param deploymentDoc
     *            The deployment document containing the instances
     *          information.
     *
     * @return  The   instances.
     *
     * @throws IaaSException
     *             if an error occurs
     */
    Collection<Instance> describeDeployment(Deployment deploymentDoc) throws IaaSException;

    /**
     * Destroy nodes
     *
     * @param instances Instance to be destroyed
     *
     * @throws IaaSException if an error occurs
     */
    void destroy(Collection<Instance> instances) throws IaaSException;

    /**
     * Destroy the instancesSet and resourcesSet of the specified
     * deploymentDoc if supported by the provider implementation.
     *
     * @param deploymentDoc
     *            The deployment document containing the instances
     *          and resources information.
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void destroyDeployment(Deployment deploymentDoc) throws IaaSException;

    /**
     * Stop instances
     *
     * @param instances to be stopped
     *
     * @throws IaaSException if an error occurs
     */
    void stop(Collection<Instance> instances) throws IaaSException;

    /**
     * Reboot instances
     *
     * @param instances to be rebooted
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void reboot(Collection<Instance> instances) throws IaaSException;

    /**
     * Attach an existing volume to an existing instance
     *
     * @param volumeId ID of volume to attach
     * @param instanceId ID of instance to attach the volume to
     * @param requirements additional IaaS specific requirements
     *
     * @return
     *     Volume object describing new attached volume
     *
     * @throws IaaSException
     *             if an error occurs
     */
    Volume attachVolume(String volumeId, String instanceId, Map<String, Object> requirements)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Detach an existing volume from an existing instance
     *
     * @param volumeId ID of volume to detach
     * @param instanceId ID of instance to detach the volume from
     * @param requirements additional IaaS specific requirements
     *
     * @throws IaaSException
     *             if an error occurs
     *
     * @throws UnsupportedIaaSException
     *             if unsupported
     */
    void detachVolume(String volumeId, String instanceId, Map<String, Object> requirements)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Create a new volume.
     *
     * @param requirements representing a new volume
     *
     * @return
     *     Volume object describing new volume
     *
     * @throws IaaSException
     *             if an error occurs
     */
    Volume createVolume(Map<String, Object> requirements) throws IaaSException;

    /**
     * Delete an existing volume.
     *
     * @param volume to delete
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void deleteVolume(Volume volume) throws IaaSException;

    /**
     * Mount an existing volume.
     *
     * @param volumeId volume to mount
     * @param requirements additional mount requirements
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void mountVolume(String volumeId, Map<String, Object> requirements)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Unmount an existing volume.
     *
     * @param volumeId volume to unmount
     * @param requirements additional mount requirements
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void unmountVolume(String volumeId, Map<String, Object> requirements)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Attach an existing ip address to an existing instance.
     *
     * @param ipaddr ip address to attach
     * @param instanceId ID of instance to attach the ip address to.
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void attachAddress(String ipaddr, String instanceId)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Create a ip address.
     *
     * @param config for ip address to create
     * @param deploymentDoc the current deploymentDoc
     *
     * @return
     *     IP address object describing the created ip address
     *
     * @throws IaaSException
     *             if an error occurs
     */
    IPAddress createAddress(Map<String, Object> config, Deployment deploymentDoc) throws IaaSException;

    /**
     * Delete a ip address.
     *
     * @param ipaddr ip address to delete
     * @param deploymentDoc the current deploymentDoc
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void deleteAddress(String ipaddr, Deployment deploymentDoc) throws IaaSException;

    /**
     * Detach an existing ip address from an existing instance
     *
     * @param ipaddr ipaddr to detach
     * @param instanceId ID of instance to detach the ipaddress from.
     *
     * @throws IaaSException
     *             if an error occurs
     *
     * @throws UnsupportedIaaSException
     *             if unsupported
     */
    void detachAddress(String ipaddr, String instanceId)
        throws IaaSException, UnsupportedIaaSException;

    /**
     * Describe ip addresses.
     *
     * @param ipaddrs ip addresses to describe
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void describeAddresses(Collection<IPAddress> ipaddrs) throws IaaSException;

    /**
     * Describe volumes.
     *
     * @param volumes to be described
     *
     * @throws IaaSException
     *             if an error occurs
     */
    void describeVolumes(Collection<Volume> volumes) throws IaaSException;

    /**
     * Register a license.
     *
     * @param registerEntity entity to be registered
     *
     * @return licenseID
     *     unique identifier
     *
     * @throws IaaSException
     *             if an error occurs
     *
     * @throws UnsupportedIaaSException
     *             if unsupported
     */
    public int registerLicense(JSONObject registerEntity) throws IaaSException, UnsupportedIaaSException;

    /**
     * Unregister the license associated with this licenseId.
     *
     * @param licenseId  ID allocated by register in the request response.
     * @throws IaaSException
     */
    void unregisterLicense(Integer licenseId) throws IaaSException, UnsupportedIaaSException;


    /**
     * Returns the platform vendor id used by a cloud group
     *
     * @param cloudGroupId
     * @return platform vendor id
     * @throws IaaSException
     */
    String getVendorPlatform(String cloudGroupId) throws IaaSException;
}
