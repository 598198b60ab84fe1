/*
 * Static helpers for shared service instances. Listing and single lookup go through
 * AppModelManager, restricting to app_type "service" and removing "servicename" from what is
 * returned. Cloud-group checks and referenced-service lookups call the registry at
 * ConfigUtils.SERVICE_MENU_URL through a ServiceConnection that each method closes in finally. A
 * 200 decodes the body, a 404 becomes a not-found style exception, and any other status becomes a
 * MaestroDefaultException carrying the response text. getRefrencedServicesWithName also queries
 * the deployments endpoint with server credentials to fetch each deployment's name.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.connection.Connection.Operation;

public class SharedServiceManager {

    private static final String CLASS_NAME = SharedServiceManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> getList(Map<String,String> query){
    	// A null query is replaced, and a caller's map is modified by adding app_type, so the
    	// listing is always limited to services.
    	if(query==null) query=new HashMap<String,String>();
    	query.put("app_type", "service");
		List<Map<String, Object>> appMetadatas = AppModelManager.getList(query);
		for(Map<String,Object> metadata:appMetadatas){
			String appId=(String) metadata.get("app_id");
			// Translation runs while servicename is still present, and the returned maps are the
			// ones AppModelManager returned, changed in place.
			AppModelManager.translateService(appId, metadata);
			metadata.remove("servicename");
		}
    	return appMetadatas;
	}

	/*
	* get service instance metadata by service instance id
	*/
	@SuppressWarnings("unchecked")
	public static Map<String,Object> get(String appId) {
		Map<String, Object> appMetadata = AppModelManager.get(appId);
		// The result is dereferenced directly, so AppModelManager.get must return a map for this
		// id.
		appMetadata.remove("servicename");
		return appMetadata;
	}
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getAppModel(String appId) {
		Map<String, Object> appmodel = AppModelManager.getAppModel(appId);
		return appmodel;
	}

	@SuppressWarnings("unchecked")
	public static Map<String,Object> isInCloudGroup(String appId,String couldId){
		// servicename is needed below, so read the metadata before it is stripped
		Map<String,Object> appMeta=AppModelManager.get(appId);
		String servicename=(String) appMeta.get("servicename");
		String serviceversion=(String) appMeta.get("serviceversion");
		// For example, couldId "cg1", servicename "db" and serviceversion "1.0" give
		// SERVICE_MENU_URL + "/registry?cloudgroup=cg1&servicename=db&serviceversion=1.0". A
		// missing field appears as "null" in the URL.
		String checkUrl=ConfigUtils.SERVICE_MENU_URL+"/registry?cloudgroup="+couldId+"&servicename="+servicename+"&serviceversion="+serviceversion;

		ServiceConnection service = new ServiceConnection();
		try
		{
			int responseStatus = service.requestService(checkUrl, Operation.GET);
			// A 200 returns the decoded registry entry, a 404 reports that the instance is not in
			// that cloud group, and other codes carry the response text.
			switch (responseStatus)
			{
				case HttpURLConnection.HTTP_OK:
				//check the instance whether in the cloud group
					Map<String,Object> instance=(Map<String, Object>) service.getDecodeResult();
					return instance;
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new MaestroDefaultException(responseStatus,msgFormatter.getMessage("Deployment.instanceNotExist", new Object[]{appId,couldId}));
				default:
					throw new MaestroDefaultException(responseStatus, service.getResultString());
			}
		}
		finally
		{
			// Closing in finally releases the connection on every path, including those that
			// throw.
			service.close();
		}
	}

	public static Map<String,Object> createSharedServiceDep(String appId,Map<String,Object> deploymentOptions){
    	return DeploymentManager.createSharedServiceDep(appId, deploymentOptions);
    }

	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> getRefrencedServices(String depId){
		// The deployment id is appended as a path segment under the registry URL.
		String url=ConfigUtils.SERVICE_MENU_URL+"/"+depId;
		ServiceConnection service=new ServiceConnection();
        try{
	        int responseStatus=service.requestService(url,Operation.GET);
	        List<Map<String,Object>> services;
	        switch(responseStatus){
	        case HttpURLConnection.HTTP_OK:
	        	// The decoded body must be a list of maps; servicename is removed from each before
	        	// the list is returned.
	        	services= (List)service.getDecodeResult();
				// remove servicename from services
				for (Map<String, Object> rservice : services) {
					if (rservice.containsKey("servicename"))
						rservice.remove("servicename");
				}
				break;
			// A 404 reports the deployment as not found rather than returning an empty list.
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new MaestroResourceNotFoundException(
						msgFormatter.getMessage("Deployment.notFound",
								new Object[] { depId }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}
			return services;
		} finally {
			service.close();
		}
	}

	@SuppressWarnings("unchecked")
    public static List<Map<String,Object>> getRefrencedServicesWithName(String depId){
	    String url=ConfigUtils.SERVICE_MENU_URL+"/"+depId;
	    ServiceConnection service=new ServiceConnection();
        try{
            int responseStatus=service.requestService(url,Operation.GET);
            List<Map<String,Object>> serviceInstances;
            switch(responseStatus){
            case HttpURLConnection.HTTP_OK:
                List<Map<String,Object>> services= (List)service.getDecodeResult();
                serviceInstances = new ArrayList<Map<String,Object>>();
                // Entries without deployment_id, or whose detail lookup yields null, are dropped.
                // Each kept entry is reduced to just deployment_name and deployment_id.
                for(Map<String,Object> rservice : services){
                    //for deployment_id,get deployment_name
                    String serviceId=(String)rservice.get("deployment_id");
                    if(serviceId != null) {
                        // Costs two more requests per entry, and any failure there throws and
                        // aborts the whole list.
                        Map<String,Object> serviceWithDetail = getServiceByAdmin(serviceId);
                        if( serviceWithDetail != null) {
                            Map<String, Object> serviceWithName = new HashMap<String,Object>();
                            serviceWithName.put("deployment_name", serviceWithDetail.get("deployment_name"));
                            serviceWithName.put("deployment_id", serviceId);
                            serviceInstances.add(serviceWithName);
                        }
                    }

                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new MaestroResourceNotFoundException(
                        msgFormatter.getMessage("Deployment.notFound",
                                new Object[] { depId }));
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
            return serviceInstances;
        } finally {
            service.close();
        }
    }

	@SuppressWarnings("unchecked")
    private static Map<String, Object> getServiceByAdmin(String depId){
	    ServiceConnection service = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
        String deploymentURL = null;
	    try{
            int responseStatus = service.requestService(ConfigUtils.DEPLOYMENTS_URL+depId, Operation.GET);
            switch(responseStatus){
                case HttpURLConnection.HTTP_OK:
                    Map<String, Object> dep = (Map<String, Object>) service.getDecodeResult();
                    deploymentURL = (String) dep.get("deployment");
                    if(deploymentURL != null) {
                        int detailStatus = service.requestService(deploymentURL, Operation.GET);
                        switch(detailStatus){
                        case HttpURLConnection.HTTP_OK:
                            Map<String, Object> depDetail = (Map<String, Object>) service.getDecodeResult();
                            return depDetail;
                        default:
                            throw new MaestroDefaultException(detailStatus, service.getResultString());
                        }
                    }
                // A 200 without a deployment URL falls through to here and reaches the throw below
                // with status 200.
                default :
            }
            throw new MaestroDefaultException(responseStatus, service.getResultString());
        } finally {
            service.close();
        }
    }
}
