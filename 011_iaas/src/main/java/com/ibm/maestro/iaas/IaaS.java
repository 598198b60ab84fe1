package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Volume;

import java.util.Collection;
import java.util.Map;

/**
 * Generic IaaS provider interface.
 */
public interface IaaS
{
	/**
	 * Property names for per-operation timeouts. Only the key strings are defined here, with no
	 * units or default values.
	 */
	public static final String INSTANCE_CREATE_TIMEOUT = "instanceCreateTimeout";
	public static final String INSTANCE_DELETE_TIMEOUT = "instanceDeleteTimeout";
	public static final String ADDRESS_CREATE_TIMEOUT  = "addressCreateTimeout";
	public static final String VOLUME_CREATE_TIMEOUT   = "volumeCreateTimeout";

	/**
	 * Creates an IaaS specific instance of a VM or Container
	 * that conforms to the specifications defined in aInstanceProperties.
	 * 
	 * aInstanceProperties, a mapping of IaaS specific name/value pairs, specifies the characteristics of the VM or Container.
	 * 
	 * @param aInstanceProperties is a mapping specifying the instance characteristics.
	 * @return an Instance configured with the capabilities requested in aInstanceProperties.
	 * @throws IaaSException Unable to create an instance as specified in aInstanceProperties
	 */
	Instance create(Map<String, Object> aInstanceProperties) throws IaaSException;

	/**
	 * Create instances described by aInstancePropertiesList.
	 * 
	 * @param aInstancePropertiesList a list of instance properties.
	 * @param aDeployment
	 * @throws IaaSException
	 * @return a mapping of Instance to that Instance's corresponding Instance Properties.
	 */
	Map<Instance, Map<String,Object>> create(Collection<Map<String, Object>> aInstancePropertiesList, Deployment aDeployment) throws IaaSException;	
	
	/**
	 * Tells the caller whether to use the single-instance create in place of the collection form;
	 * the choice is left to each implementation.
	 */
	boolean useSingleCreate();
	/**
	 * Describe a list of instances populated with active information.
	 *
	 * @param aInstances An Instance List that need to be describe.
	 */
	void describe(Collection<Instance> aInstances) throws IaaSException;

	/**
	 * Describe a list of a deployed application instances populated with active information.
	 *
	 * @param aDeployment An active Deployment.
	 * @return a list of deployed instances
	 */
	Collection<Instance> describeDeployment(Deployment aDeployment) throws IaaSException;
	
	/**
	 * Destroy a list of instances.
	 * 
	 * @param aInstances
	 */
	void destroy(Collection<Instance> aInstances) throws IaaSException;

	/**
	 * Destroy an entire deployment.
	 * @param aDeployment
	 */
	void destroyDeployment(Deployment aDeployment) throws IaaSException;


	/**
	 * Stop a list of instances.
	 * 
	 * @param aInstances
	 */
	void stop(Collection<Instance> aInstances) throws IaaSException;

	/**
	 * Reboot a list of instances.
	 * 
	 * @param aInstances a collection of instances
	 */
	void reboot(Collection<Instance> aInstances) throws IaaSException;

	/**
	 * Create a Volume described by aVolumeProperties and return a populated instance of Volume.
	 *
	 * @param aVolumeProperties that define the volume.
	 * @return An instances of the volume.
	 * @throws IaaSException 
	 */
	Volume createVolume(Map<String, Object> aVolumeProperties) throws IaaSException;
	
	/**
	 * Delete the volume described by aVolume.
	 * @param aVolume
	 */
	void deleteVolume(Volume aVolume) throws IaaSException;
	
	/**
	 * Populate the volume with active information.
	 *
	 * @param aVolume the volumes to be populated.
	 */
	void describeVolumes(Collection<Volume> aVolume) throws IaaSException; 
	
	/**
	 * Attach a volume to a compute object and return a configured volume.
	 *
	 * @param anInstanceId the instance id to which the volume described by aVolumeId is to be attached.
	 * @param aVolumeId the volume id
	 * @param aProvisioningPlan configuration for the volume.
	 * @return the volume
	 * @throws IaaSException
	 */
	Volume attachVolume(String anInstanceId, String aVolumeId, Map<String, Object> aProvisioningPlan) throws IaaSException, UnsupportedIaaSException;
	
	/**
	 * Detach a volume described by aVolumeId and aProvisioningPlan.
	 * @param anInstanceId 
	 * @param aVolumeId
	 * @param aProvisioningPlan
	 */
	void detachVolume(String anInstanceId, String aVolumeId, Map<String, Object> aProvisioningPlan) throws IaaSException, UnsupportedIaaSException;
		
	/**
	 * Mount a volume described by aProvisioningPlan or additional information on the volume.
	 * @param anInstanceId
	 * @param aProvisioningPlan Volume additional information
	 * @throws IaaSException
	 * @throws UnsupportedIaaSException
	 */
	void mountVolume(String anInstanceId, Map<String, Object> aProvisioningPlan) throws IaaSException, UnsupportedIaaSException;
		
	/**
	 * Unmount a volume described by aVolumeProperties.
	 *
	 * @param anInstanceId the unique id of the instance from which the volume is to be unmounted
	 * @param aVolumeProperties any properties used to qualify unmount.
	 */
	void unmountVolume(String anInstanceId, Map<String, Object> aVolumeProperties) throws IaaSException, UnsupportedIaaSException;
	
	/**
	 * Create an external IP address. 
	 *
	 * @param anAddressProperties a set of properties specifying the address.
	 * @param aDeployment the current deployment
	 */
	IPAddress createAddress(Map<String, Object> anAddressProperties, Deployment aDeployment) throws IaaSException;

	/**
	 * Delete the address with aAddressId
	 *
	 * @param aAddressId the id of the address to be deleted.
	 * @param aDeployment current deployment
	 * @throws IaaSException
	 */
	void deleteAddress(String aAddressId, Deployment aDeployment) throws IaaSException;
	
	/**
	 * Populate the provided collection with specific details for each IP Address.
	 * 
	 * @param anIPAddress
	 */
	void describeAddresses(Collection<IPAddress> anIPAddress) throws IaaSException;

	/**
	 * Attach an address to the instance anInstanceId.
	 *
	 * @param aAddressId the id of the address to be attached.
	 * @param anInstanceId the target instance to which the address is to be attached
	 * @throws IaaSException
	 * @throws UnsupportedIaaSException
	 */
	void attachAddress(String aAddressId, String anInstanceId) throws IaaSException, UnsupportedIaaSException;
		
	/**
	 * Detach the IP Address specified by aAddressId from the instance anInstanceId.
	 * @param aAddressId the address id
	 * @param anInstanceId the target instance from which the address is to be detached
	 * @throws IaaSException
	 * @throws UnsupportedIaaSException
	 */
	void detachAddress(String aAddressId, String anInstanceId) throws IaaSException, UnsupportedIaaSException;

	/**
	 * Register the given license with the IaaS
	 * @param aLicense
	 * @return the id of the license
	 * @throws IaaSException
	 * @throws UnsupportedIaaSException
	 */
	int registerLicense(JSONObject aLicense) throws IaaSException, UnsupportedIaaSException;	

	/**
	 * Unregister the give license ID from the IaaS.
	 * @param aLicenseID
	 * @throws IaaSException
	 * @throws UnsupportedIaaSException
	 */
	void unregisterLicense(Integer aLicenseID) throws IaaSException, UnsupportedIaaSException;	
	
	
	/**
	 * Exposes the provider's own class loader so that classes and resources shipped with the
	 * provider can be resolved through it rather than through this interface's loader.
	 */
	ClassLoader getProviderClassLoader();
	
	/**
	 * Get the target Vendor Platform for a given cloud provider.
	 * @param cloudName the cloud provider name
	 * @return the vendor platform
	 */
	public String getVendorPlatform(String cloudName) throws IaaSException;

}
