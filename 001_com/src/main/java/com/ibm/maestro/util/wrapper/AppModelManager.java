package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.model.FileAttributeNormalizationHandler;
import com.ibm.maestro.appmodel.model.ModelHelper;
import com.ibm.maestro.appmodel.model.ModelUtils;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllStateException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * This class provides utilities for accessing storehouse to manage all metadatas of an application.
 *
 */
public class AppModelManager {

    private static final String CLASS_NAME = AppModelManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");
    
    /** This is the url for application and template in storehouse */
    private static String storehouseURL = null;
    
    /*
     * @see #getList(Map<String, String>)
     */
    public static List<Map<String, Object>> getList() {
        return getList(null);
    }
    
    /**
     * Get a list of applications metadata.
     * 
     * <code>app_type</code> filters the applications by type,
     * <code>count</code> limits the number of returned applications.
     * 
     * @param query
     *            the filter key-value pairs
     * @return 
     *              A list of applications metadata
     * @throws MaestroDefaultException
     */
    public static List<Map<String, Object>> getList(Map<String, String> query) {
        return getList(query, -1, null);
    }

    public static List<Map<String, Object>> getApplicationsWithStatus(Map<String, String> query) {

        List<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();

        ServiceConnection service = new ServiceConnection();
        try {
            String requestUrl = ConfigUtils.SERVICE_MENU_URL;

            int responseStatus = service.requestService(requestUrl, Connection.Operation.GET);

            switch (responseStatus) {
                case 200:
                    serviceList = (List<Map<String, Object>>) service.getDecodeResult();
                    break;

                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        } catch (Exception e) {
            // On any failure the service list stays empty, and the method then returns an empty
            // list.
            e.printStackTrace();
            // swallow the exception, only print the error
        } finally {
            service.close();
        }

        List<Map<String, Object>> deployments = new ArrayList<Map<String, Object>>();
        try {
            // If deployments cannot be read, every app gets an empty deployments list.
            deployments = DeploymentManager.getListWithDetails();
        } catch (Exception e) {
            // keep the empty deployment list
        }
        List<Map<String, Object>> appListWithMeta = new ArrayList<Map<String, Object>>();
        String menuUrl = ConfigUtils.SERVICE_MENU_URL;
        try {
            for (Map<String, Object> serviceItem : serviceList) {
                // Each service entry is added before its own applications, so the result lists a
                // service followed by its apps.
                appListWithMeta.add(serviceItem);
                if (serviceItem.get("servicename") == null) {
                    continue;
                }

                int responseStatus = service.requestService(menuUrl + "?servicename=" + serviceItem.get("servicename"), Connection.Operation.GET);
                List<Map<String, Object>> appList;
                switch (responseStatus) {
                    case 200:
                        appList = (List<Map<String, Object>>) service.getDecodeResult();
                        appListWithMeta.addAll(appList);
                        break;

                    // A service whose app list cannot be read contributes only its own entry.
                    default: // ignore failed requests

                }
            }
        } finally {
            service.close();
        }
        for (Map<String, Object> appMeta : appListWithMeta) {
            String appId = (String) appMeta.get("app_id");
            //add deployment
            addDeploymentToApp(appMeta, deployments);

            // Localizers are cached by app id across calls, so bundles are fetched once per app.
            if (APP_FORMATTER_MAP.containsKey(appId)) {
                APP_FORMATTER_MAP.get(appId).localizeSharedService(appMeta);
            } else {
                SharedServiceData serviceData = new SharedServiceData(appId, getResourceBundles(appId));
                serviceData.localizeSharedService(appMeta);
                APP_FORMATTER_MAP.put(appId, serviceData);
            }

          // Entries without AccessRights lose app_id after localization and keep their
          // servicename.
          if (appMeta.get("AccessRights") == null) {
              appMeta.remove("app_id");
              continue;
          }

            String nameForSort = (String) appMeta.get("servicename");
            String appname = (String) appMeta.get("app_name");

            // For sorting, the name becomes "<servicename>-<app_name>", for example "db" and
            // "orders" give "db-orders".
            appMeta.put("servicename", nameForSort + "-" + appname);
        }
        return appListWithMeta;
    }
    
    /** Get the list from REST service and no translation */
    private static List<Map<String, Object>> getList(Map<String, String> query,  int count, String startId) {
        final String METHOD = "getList";
        
        ServiceConnection service = new ServiceConnection();
        try {
            String requestUrl = getApplicationsURL();
            if (query != null) {
                String appType = query.get("app_type");
                if (appType != null && appType.trim().length() > 0) {
                    requestUrl += "?type=" + appType;
                }
            }
            
            // -1 means no StorehouseFetchCount header. Both public getList overloads always pass
            // -1.
            if (count != -1) {
                List<Object> header_count = new ArrayList<Object>();
                header_count.add(Integer.toString(count));
                service.setRequestHeader("StorehouseFetchCount", header_count);
            }
            
            List<Map<String, Object>> appList = new ArrayList<Map<String, Object>>();
            while (true) {
                // Public callers pass a null startId, so the first page is requested without a
                // cursor header.
                if (startId != null) {
                    List<Object> header_start = new ArrayList<Object>();
                    header_start.add(startId);
                    service.setRequestHeader("AppMgmtCursor", header_start);
                }
                int responseStatus = service.requestService(requestUrl, Connection.Operation.GET);
                
                switch (responseStatus) {
                    case 200:
                        Map<String, Object> result = (Map<String, Object>) service.getDecodeResult();
                        List<Map<String, Object>> appSubList = (List<Map<String, Object>>) result.get("applications");
                        appList.addAll(appSubList);
                        // The service is read in pages, and a page shorter than 500 entries ends
                        // the loop. For 1200 apps the pages are 500, 500 and 200, and the cursor
                        // is sent twice. With exactly 500 apps a second request returns 0 entries,
                        // and that ends it.
                        if (appSubList.size() < Constants.SH_MAX_FETCHCOUNT) { 
                            // The count from the query is applied only after metadata has been
                            // fetched and filtered, so it limits the returned list, not the
                            // requests made.
                            String appCountStr = MapUtil.clearKey(query, "count");
                            // get metadata for each application
                            List<Map<String, Object>> returnList = getListWithMetadata(appList, query);
                            returnList = ListUtil.getSubList(returnList, appCountStr);
                            return returnList;
                        } else {
                            // Haven't reach the end of the list yet
                            startId = (String) appSubList.get(499).get("app_id");
                        }
                        break;
                    default:
                        throw new MaestroDefaultException(responseStatus, service.getResultString());
                }
            }
            
        } finally {
            service.close();
        }
    }
    
    private static String getApplicationsURL() {
        return ConfigUtils.APPLICATIONS_URL;
    }
    
    static String getApplicationURL(String appId) {
        return ConfigUtils.APPLICATIONS_URL + appId;
    }
    
    /** Get application metadata for each application */
    private static List<Map<String, Object>> getListWithMetadata(List<Map<String, Object>> appList, Map<String, String> query) {
        final String METHOD = "getListWithMetadata";
        
        List<Map<String, Object>> returnList = new ArrayList<Map<String,Object>>();
        for (Map<String, Object> app : appList) {
            String appId = (String) app.get("app_id");
            try {
                // Each listed app costs one more request to fetch its full metadata.
                Map<String, Object> metadata = AppModelManager.get(appId);
                metadata.put("app_id", appId);
                // The listing's patterntype and version always replace the stored ones, while
                // app_type and app_name are copied only when present.
                metadata.put("patterntype", app.get("patterntype"));
                metadata.put("version", app.get("version"));
                if(app.get("app_type")!= null ){
                    metadata.put("app_type", app.get("app_type"));
                }
                
                if(metadata.get("app_name") == null && app.get("app_name") != null){
                    metadata.put("app_name", app.get("app_name"));
                }

                if (query != null) {
                    // The query also filters the results: an app is kept only when its metadata
                    // matches the query pairs.
                    if (MapUtil.isContainAll(metadata, query)) {
                        returnList.add(metadata);
                    }
                } else {
                    returnList.add(metadata);
                }
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Application.listInvalidApp", new Object[]{appId, ex.getMessage()});
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, MaestroExceptionHandler.getStackTraceString(ex));
            }
        }
        return returnList;
    }

    /**
     * Check an application exist or not
     * 
     * @param appId
     *            The app id
     * @return if the app exists on the service side
     */
    public static boolean isExist(String appId) {
        try {
            // Only a not-found result means false. Other failures reach the caller.
            return StorehouseManager.isExist(getStorehouseURL(appId) + "/appmodel.json");
        } catch (MaestroResourceNotFoundException e) {
            return false;
        }
    }

    /**
     * Create an application with default name.
     * 
     * @see #create(String)
     * @return The new metadata of the application
     */
    public static Map<String, Object> create() {
        return create(Constants.getDefaultApplicationName(), "application", null, null);
    }

    /**
     * Create an application
     * 
     * @param appName
     *            The name of the application
     * @return The new metadata of the application
     */
    public static Map<String, Object> create(String appName) {
        return create(appName, "application", null, null);
    }
    
    public static Map<String, Object> create(String appName, String appType, String patterntype, String version) {
        return createNewApp(appName, null, appType, patterntype, version);
        
    }
    
    /** 
     * Clone a new application from an exist application
     * 
     * @param appName The name of the new application
     * @param sourceId The id of the application to clone
     * @param type The type of the new application
     * @return The new metadata of the application
     * @throws MaestroIllArgumentException
     * @throws MaestroDefaultException
     */
    public static Map<String, Object> clone(String appName, String sourceId, String type) {
        return createNewApp(appName, sourceId, type, null, null);
    }
    
    /** Create a new application by fill the parameters */
    private static Map<String, Object> createNewApp(String appName, String sourceId, String appType, String patterntype, String version) {
        final String METHOD = "createNewApp";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_name", appName);
        // A null type is stored as "application". The same default is repeated in the follow-up
        // metadata update.
        params.put("app_type", (appType != null ? appType : "application"));
        params.put("patterntype", patterntype);
        params.put("version", version);
        
        // If it is to clone an app, add the appId
        if (sourceId != null) { 
            // Sending app_id in the POST body turns creation into a clone of that app.
            params.put("app_id", sourceId);
        }
        
        ServiceConnection service = new ServiceConnection();
        try {
            service.setContentType("application/json");
            service.setRequestBody(params);
            int responseStatus = service.requestService(getApplicationsURL(), Connection.Operation.POST);
            
            switch (responseStatus) {
                case 201:
                    Map<String, Object> result = (Map<String, Object>) service.getDecodeResult();
                    String appId = (String)result.get("app_id");
                    try {
                        Map<String, Object> metadatas = new HashMap<String, Object>();
                        metadatas.put("app_name", appName);
                        metadatas.put("app_type", (appType != null ? appType : "application"));
                        
                        //update the metadata to ensure the attrs are correct
                        StorehouseManager.updateMetadata(getStorehouseURL(appId) + "/appmodel.json", metadatas);
                    } catch (MaestroResourceNotFoundException e) {
                        // Should never be here since the app is just created !
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD, "Application.notFound", e);
                    }
                    
                    // get the full metadata
                    Map<String, Object> metadata = StorehouseManager.getMetadata(getStorehouseURL(appId) + "/appmodel.json");
                    // Storehouse metadata has no app_id, so it is added to every map this class
                    // returns.
                    metadata.put("app_id", appId);
                    return metadata;
                case 404:
                    // A 404 on create can only concern the source app, so the message names
                    // sourceId.
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Application.notFound", new Object[]{sourceId}));
               
                case 412:
                    throw new MaestroIllArgumentException(service.getResultString());
                
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        } finally {
            service.close();
        }
    }
    
    /**
     * Delete an application
     * 
     * @param appId
     *            The URI app id
     * @return <code>true</code> if successful, <code>false</code> otherwise
     */
    public static boolean delete(String appId) {
        final String METHOD = "delete";
        
        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(getApplicationURL(appId), Connection.Operation.DELETE);
            
            switch (responseStatus) {
                case 200:
                    Map<String, Object> result = (Map<String, Object>) service.getDecodeResult();
                    // The body's "success" field is read as a string. Anything other than "true"
                    // (ignoring case) gives false.
                    return Boolean.parseBoolean((String)result.get("success"));
                case 404:
                    // A missing app reports false instead of throwing. A 409 is raised as an
                    // illegal state.
                    return false;
                case 409:
                    throw new MaestroIllStateException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
            
        } finally {
            service.close();
        }
        
    }

    /**
     * Get the metadata of the application
     * 
     * @param appId
     *            The URI app id
     * @return The metadata of the application
     */
    public static Map<String, Object> get(String appId) {
        final String METHOD = "get";
        
        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(getApplicationURL(appId), Connection.Operation.GET);
            Map<String, Object> result;
            
            switch (responseStatus) {
                case 200:
                    result = (Map<String, Object>) service.getDecodeResult();
                    //for translate the service metadata
                    if (result.get("serviceversion") != null) {
                        if (APP_FORMATTER_MAP.containsKey(appId)) {
                            APP_FORMATTER_MAP.get(appId).localizeSharedService(result);
                        } else {
                            // This uses the storehouse URL from the response instead of
                            // getResourceBundles(appId). getStorehouseBaseURL calls get() while
                            // storehouseURL is still null, and going through getStorehouseURL here
                            // would re-enter it without end.
                            String appSHURL = (String) result.get("app_storehouse_base_url");
                            SharedServiceData serviceData = new SharedServiceData(appId, getResourceBundles(appSHURL, appId));
                            serviceData.localizeSharedService(result);
                            APP_FORMATTER_MAP.put(appId, serviceData);
                        }
                    }
                    return result;
                    
                 case 404:
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Application.notFound", new Object[]{appId}));
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
            
        } finally {
            service.close();
        }
       
    }
    
    public static boolean isTemplate(String appId) {
        final String METHOD = "isTemplate";
        Map<String, Object> appDetails = get(appId);
        String appType = (String) appDetails.get("app_type");
        // The type is compared ignoring case. A missing type means not a template.
        if((appType != null) && (appType.equalsIgnoreCase("template"))){
            return true;
        }
        return false;
    }

    /** Get the temp model */
    public static Map<String, Object> getTempAppModel(String appId) {
        return getAppModel(appId, true);
    }
    
    /** Get the app model */
    public static Map<String, Object> getAppModel(String appId) {
        return getAppModel(appId, false);
    }
    
    private static Map<String, Object> getAppModel(String appId, boolean isTemp) throws MaestroResourceNotFoundException {
       final String METHOD = "getAppModel";
        String appModelPath = null;
       if (isTemp) {
           appModelPath = getTempApplicationURL(appId) + "/appmodel.json";
       } else {
           appModelPath = getStorehouseURL(appId) + "/appmodel.json";
       }
       Map<String, Object> appModel = (Map<String, Object>) StorehouseManager.getDecodeResult(appModelPath);
       
       // A missing layout gives an empty map, so the merge below still works.
       Map<String, Object> appModelLayout = getAppModelLayout(appId, isTemp);
       
       // Translate the service; no translation for model/layer 
        if (appModel.get(Constants.MODELNAME) != null) {
            Map<String, Object> model = (Map<String, Object>) appModel.get("model");
            String type = (String) model.get("app_type");
            // Only service-type models are localized. model and layer data stay as stored.
            if (type != null && type.equalsIgnoreCase("service")) {
                if (APP_FORMATTER_MAP.containsKey(appId)) {
                    APP_FORMATTER_MAP.get(appId).localizeSharedService(model);
                } else {
                    SharedServiceData serviceData = new SharedServiceData(appId, getResourceBundles(appId));
                    serviceData.localizeSharedService(model);
                    APP_FORMATTER_MAP.put(appId, serviceData);
                }
            }
        }
        
        // Layout keys are merged in last, so they replace any model key with the same name.
        appModel.putAll(appModelLayout);

        return appModel;
    }
    
    public static Map<String, Object> getAppModelLayout(String appId, boolean isTemp) {
        final String METHOD = "getAppModelLayout";
         String appModelPath = null;
        if (isTemp) {
            appModelPath = getTempApplicationURL(appId) + "/appmodel_layout.json";
        } else {
            appModelPath = getStorehouseURL(appId) + "/appmodel_layout.json";
        }
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            result = (Map<String, Object>) StorehouseManager.getDecodeResult(appModelPath);
        } catch(Exception e) {
            // Missing app model layout is OK
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Application.appmodelLayoutNotFound", appId);
        }
        return result;
    }

    /**
     * Get the model zip file, this can be used only for release
     * @param appId
     * @return The zipped application file 
     * @throws IOException 
     */
    public static File getAppModelZipFile(String appId) throws IOException {

        Map<String, Object> appModel = getAppModel(appId); 
        if (appModel == null) {
            return null;
        }
        
        // Download artifacts
        List<String> artifactsList = ArtifactManager.getModelArtifacts(appId, appModel);
        File downloadDir = FileUtil.createTempDirectory();
        try {
        // Artifacts go into an "artifacts" subfolder, so they end up inside the zip.
        File artifactDownloadDir = new File(downloadDir, "artifacts");
        for (String url : artifactsList) {
            ArtifactManager.downloadArtifact(url, artifactDownloadDir);
        } 
        
        // Split model + layout
        Map<String, Map<String, Object>> modelFragments = splitAppModel(appModel);
        
        // Save model to file
        File appModelFile = new File(downloadDir, "appmodel.json");
        FileUtil.jsonToFile(modelFragments.get("model"), appModelFile); 
        
        // Save layout to file
        File appModelLayoutFile = new File(downloadDir, "appmodel_layout.json");
        FileUtil.jsonToFile(modelFragments.get("tooling"), appModelLayoutFile);
        
        // Zip everything managed to retrieve
        Map<String, Object> model = modelFragments.get("model");
        String appName= (String) ((Map<String,Object>)model.get("model")).get("name");
        // The zip is named after the model name, or "application.zip" when there is none.
        String appZipFileName = ( appName != null ? appName + ".zip" : "application.zip");
        // The zip is created in a separate temp folder so it is not inside the folder being zipped
        // and then deleted. The caller owns the returned file.
        File targetZipFile = new File(FileUtil.createTempDirectory(), appZipFileName);
        FileUtil.zipFile(downloadDir, targetZipFile);
        
        return targetZipFile;
        } finally {
            // Clean Download path
            FileUtil.deleteFile(downloadDir);
        }
    }
    /**
     * Save an application model as a template
     * @param appId
     * @param appModel
     * @param metadatas
     * @return
     * @throws UnsupportedEncodingException 
     */
    public static Map<String, Object> saveToTemplate(String appId, Map<String, Object> appModel, Map<String, Object> metadatas) throws UnsupportedEncodingException {
        if (metadatas == null) {
            metadatas = new HashMap<String, Object>();
        }
        // This overwrites app_type in the caller's map, which is also the map passed on.
        metadatas.put("app_type", "template");
        return saveToNewApp(appId, appModel, metadatas);
    }
    
    /**
     * Save an application model to a new application cloned from the given application
     * 
     * @param appId The id of the application to clone
     * @param appModel The application model, containing the <code>model</code> and <code>tooling</code> parts
     * @param metadatas The metadata to save with the model
     * @return The metadata of the new application
     * @throws UnsupportedEncodingException 
     */
    public static Map<String, Object> saveToNewApp(String appId, Map<String, Object> appModel, Map<String, Object> metadatas) throws UnsupportedEncodingException {
        // clone to a new app
        String appType = (String) (metadatas.get("app_type") == null ? "application": metadatas.get("app_type"));
        // The clone gets the default name. save then replaces it when metadatas holds app_name.
        String newAppId = (String) clone(Constants.getDefaultApplicationName(), appId, appType).get("app_id");      
        
        // save to the new app
        save(newAppId, appModel, metadatas);
        
        // discard any temp files
        discardTemp(newAppId, true);
        
        Map<String, Object> metadata = StorehouseManager.getMetadata(getStorehouseURL(newAppId) + "/appmodel.json");
        metadata.put("app_id", newAppId);
        
        return metadata;
    }

    
    /**
     * Save the application model and its layout to storehouse.
     * 
     * @param appId The id of the application
     * @param appModel The application model, containing the <code>model</code> and <code>tooling</code> parts
     * @param metadatas The metadata to save with the model
     * @return The metadata of the saved application model
     */
    public static Map<String, Object> save(String appId, Map<String, Object> appModel, Map<String, Object> metadatas)
            throws UnsupportedEncodingException {
        
        // Handle artifacts
        ArtifactManager.handleArtifacts(appId, appModel);
        
        // Clean temp files if any
        discardTemp(appId);
        
        if (metadatas == null) {
            metadatas = new HashMap<String, Object>();
        }
        
        // create metadata for update
        Map<String, Object> model = ModelUtils.getModel(appModel);
        if (model != null) {
            if (metadatas.get("app_type") == null) {
                metadatas.put("app_type", model.get("app_type"));
            }
            // Whenever a model is present, its locked value replaces any value in the metadata,
            // even when it is null. The check below then turns null into false.
            metadatas.put("locked", model.get("locked"));
        }
        if (metadatas.get("locked") == null) {
            metadatas.put("locked", false);
        }
        
        if (metadatas.get("app_type") == null) {
            metadatas.put("app_type", "application");
        }
        
        // Set the collection
        metadatas.put("Collection", ".");
        
        String uploadPath = getStorehouseURL(appId) + "/appmodel.json";
        Map<String, Object> metadata = saveAppModel(uploadPath, appModel, metadatas);
        metadata.put("app_id", appId);
        return metadata;
    }
    
    public static Map<String, Object> saveTemp(String appId, Map<String, Object> appModel) {
        String uploadPath = getTempApplicationModelURL(appId);
        Map<String, Object> metadataForSaving = new HashMap<String, Object>();
        // Temp saves carry no app_type or app_name, so saveAppModel marks the temp model as
        // "application".
        metadataForSaving.put("Collection", "../..");
        Map<String, Object> metadata = saveAppModel(uploadPath, appModel, metadataForSaving);
        metadata.put("app_id", appId);
        
        return metadata;
    }
    
    /** Save a appmodel into the location*/
    private static Map<String, Object> saveAppModel(String uploadPath, Map<String, Object> appModel, Map<String, Object> metadatas) {
        final String METHOD = "saveAppModel";
        // Split model + layout
        Map<String, Map<String, Object>> appModelFragments = splitAppModel(appModel);
        
        // Save layout
        String uploadLayoutPath = uploadPath.replace("/appmodel.json", "/appmodel_layout.json");
        Map<String, Object> tooling = appModelFragments.get("tooling");
        // The layout is written only when the model carried a tooling value. It is written before
        // the model, so a failed model write can leave a newer layout behind.
        if (tooling != null && tooling.get("tooling") != null) {
            saveAppModelLayout(uploadLayoutPath, tooling, metadatas);
            
        }

        Map<String, Object> model = appModelFragments.get("model");
        // The model must hold a nested "model" map. Name and type are written into it so the
        // stored file matches the metadata.
        Map<String, Object> modelWoLayer = (Map<String, Object>)(model.get("model"));
        if(metadatas == null ){
            metadatas = new HashMap<String, Object>();
        }
        if(metadatas.get("app_name")!= null ){
            modelWoLayer.put("name",metadatas.get("app_name"));
        }
        if(metadatas.get("app_type")!=null){
            modelWoLayer.put("app_type",metadatas.get("app_type"));
        }else{
            // Without app_type in the metadata, the stored model is marked "application".
            modelWoLayer.put("app_type","application");
        }

        boolean updateResult = StorehouseManager.update(uploadPath, model, "application/json", metadatas);
        
        if (!updateResult) {
            throw new InletClientException(msgFormatter.getMessage("Application.saveFailed"));
        }
        Map<String, Object> metadata = StorehouseManager.getMetadata(uploadPath);
        // The name is copied into the returned metadata, which is read back from storehouse.
        if(metadatas.get("app_name")!= null ){
            metadata.put("app_name",metadatas.get("app_name"));
        }
        return metadata;
    }
    
    /** Save a model layout into the location*/
    private static boolean saveAppModelLayout(String uploadPath, Map<String, Object> appModelLayout, Map<String, Object> appMetadata) {
        final String METHOD = "saveAppModelLayout";
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("Collection", appMetadata.get("Collection"));

        boolean updateResult = StorehouseManager.update(uploadPath, appModelLayout, "application/json", metadata);
        if (!updateResult) {
            throw new InletClientException(msgFormatter.getMessage("Application.saveFailed"));
        }

        return updateResult;
    }
    
    /**
     * Split an appModel into 2 parts (model, tooling);
     * the tooling part is removed from the given appModel.
     * 
     * @param appModel
     * @return the values in the Map are (model, tooling)
     */
    private static Map<String, Map<String, Object>> splitAppModel(Map<String, Object> appModel) {
        Map<String, Map<String, Object>> appModelFragments = new HashMap<String, Map<String, Object>>();
        
        Map<String, Object> appModelLayout = new HashMap<String, Object>();
        appModelLayout.put("tooling", appModel.get("tooling"));
        appModelFragments.put("tooling", appModelLayout);
        
        // Model part of the appmodel
        appModel.remove("tooling");
        appModelFragments.put("model", appModel);

        return appModelFragments;
    }

    /**
     * Check if the temp application model exist or not
     * @param appId
     * @return
     */
    public static boolean isTempExists(String appId) {
        return StorehouseManager.isExist(getTempApplicationModelURL(appId));
    }
    
    public static String getTempApplicationURL(String appId) {
        try {
            // Every user has a separate temp folder under the app, named by the path-encoded user
            // name.
            return getStorehouseURL(appId) + "/temp/" + InletEncoder.encodePath(getCurrentUser());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static String getTempApplicationModelURL(String appId) {
        return getTempApplicationURL(appId) + "/appmodel.json";
    }

    public static void discardTemp(String appId) {
        discardTemp(appId, false);
    }

    /**
     * Discard the temp application of current user, or of all users
     */
    public static void discardTemp(String appId, boolean allUser) {
        final String METHOD = "discardTemp";
        
        // Find temp app children URLs
        String tempPath;
        if (allUser) {
            // With allUser the whole temp/ folder is listed, otherwise only the current user's
            // folder. The trailing slash lists the children.
            tempPath = getStorehouseURL(appId) + "/temp/";
        } else {
            tempPath = getTempApplicationURL(appId) + "/";
        }
        try {
            List<String> resources = StorehouseManager.getAllResources(tempPath);
            for (String resource : resources) {
                try {
                    // Each failed delete is logged and the loop goes on. A missing temp folder is
                    // a no-op.
                    boolean delResult = StorehouseManager.delete(resource); // Delete the resource from temp space
                    if (!delResult) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Artifact.deleteFailed", resource);
                    }
                } catch (Exception ex) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Artifact.deleteFailed", resource, ex);
                }
            }
        } catch (MaestroResourceNotFoundException e) {
            // Nothing to do
        }
    }

    public static String getStorehouseURL(String appId) {
        // The prefix is resolved once, from whichever app is asked for first, and is then reused
        // for every app. That first call costs one GET of the application metadata.
        if(storehouseURL == null ) {
            getStorehouseBaseURL(appId);
        }
        return storehouseURL+ appId;
    }
    
    /** Get the url from an sample application; only need to be done for the first time */
    private static synchronized void getStorehouseBaseURL(String appId) throws MaestroResourceNotFoundException {

        Map<String, Object> appInfo = AppModelManager.get(appId);
        String storehouseBaseURL = (String) appInfo.get("app_storehouse_base_url");
        // The base URL ends with the app's own folder, so searching back from length-2 skips a
        // trailing slash and cuts off that last segment. For example "/store/apps/a1/" (length 15)
        // searches from index 13, finds the slash at 11, and keeps "/store/apps/".
        // getStorehouseURL then appends any app id to this prefix.
        int slashIndex = storehouseBaseURL.lastIndexOf("/", storehouseBaseURL.length()-2);
        storehouseURL = storehouseBaseURL.substring(0, slashIndex+1);
    }
    
    /**
     * Validate an application model and all its artifacts
     * @param appId The id of the application to validate
     * @param errors The errors to fill if the application is invalid
     * @return true if the application model is valid
     */
    public static boolean validate(String appId, List<String> errors) {
        Map<String, Object> model = getNormalizedAppModel(appId, false, null);
        return validate(appId, model, errors);
    }
    
    /**
     * Validate an application model and all its artifacts
     * @param model The model to validate
     * @param errors The errors to fill if the application is invalid
     * @return true if the application model is valid
     */
    public static boolean validate(String appId, Map<String, Object> model, List<String> errors) {
        // Verify the model
        boolean result = ModelHelper.instance.validate(model, errors);
        // Later checks run only on a structurally valid model. After that, all checks run so that
        // every error is collected.
        if (!result) {
            return result;  // Do nothing until the model is correct
        }

        if (!validateArtifacts(appId, model, errors)) {
            result = false;
        }

        Map<String, Object> bindings = new  HashMap<String, Object>();
        if (!AppBindingManager.scanAppModel(model, appId, errors, bindings)) {
            result = false;
        }
        
        if (!ModelHelper.instance.validateBindings(model, bindings, errors)) {
            result = false;
        }
        
        return result;
    }

    public static boolean validateArtifacts(String appId, Map<String, Object> model, List<String> errors) {
        
        List<String> artifacts = ArtifactManager.getList(appId);
        
        MessageFormatter validationMsgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");
        boolean result = true;
        for (String artifact : artifacts) {
            try {
                if (!ArtifactManager.isUrlExist(appId, artifact)) {
                    errors.add(validationMsgFormatter.getMessage("ArtifactNotFound", new Object[]{artifact}));
                    result = false;
                }
            } catch (URISyntaxException e) {
                // A malformed artifact URL counts as invalid instead of stopping the check.
                result = false;
                errors.add(validationMsgFormatter.getMessage("ArtifactUrlInvalid", new Object[]{artifact}));
            }
        }
        
        return result;
    }
    
    

    // Template Management
    
    /** Get list of templates 
     * @throws MaestroDefaultException 
     */
    public static List<Map<String, Object>> getTemplateList() {
        Map<String, String> query = new HashMap<String, String>();
        query.put("app_type", "template");
        return getList(query);
    }
    
    /**
     * Create a new application from the template 
     * 
     * @param appId the template would be cloned from.
     * @param name the name of the new application
     * @param type the type of the new application
     * @return The metadata of the new application 
     */
    public static Map<String, Object> createFromTemplate(String appId, String name, String type) {
        Map<String, Object> metadata = clone(name, appId, type);
        String cloneId = (String) metadata.get("app_id");
        
        // discard temp files
        discardTemp(cloneId, true);
        
        // Change the metadata
        String modelPath = getStorehouseURL(cloneId) + "/appmodel.json";
        Map<String, Object> updateMetadata = new HashMap<String, Object>();
        updateMetadata.put("app_type", type);
        // The type is set again on the stored metadata after the clone and the temp cleanup.
        StorehouseManager.updateMetadata(modelPath, updateMetadata);
        
        // Set the access rights only to current user
        deleteAllUserRights(cloneId);
        
        metadata.put("app_type", type);
        return metadata;
    }

    /**
     * Save the application as a template. 
     *  
     * @param appId The id of the application.
     * @param appModel the appmodel.
     * @param metadatas the metadata to save; it is marked as a template
     * @return The metadata of the template 
     * @throws UnsupportedEncodingException 
     */
    public static Map<String, Object> saveAsTemplate(String appId, Map<String, Object> appModel, Map<String, Object> metadatas) throws UnsupportedEncodingException {
        if (metadatas == null) {
            metadatas = new HashMap<String, Object>();
        }
        // Unlike saveToTemplate, this saves over the same app instead of cloning it.
        metadatas.put("app_type", "template");
        Map<String, Object> metadata = save(appId, appModel, metadatas);
        return metadata;
    }

    /**
     * Update the access rights for the user
     * 
     * @param appId
     * @param user user name
     * @param accessRights the access rights to set
     */
    public static void updateAccessRights(String appId, String user, String accessRights) {
        StorehouseManager.updateAccessRights(getStorehouseURL(appId) + "/collection.json", user, accessRights);
    }

    private static void deleteAllUserRights(String appId) {
        List<String> resources = StorehouseManager.getAllResources(getStorehouseURL(appId) + "/");
        for (String resource : resources) {
            // The full metadata, including access rights, is read because replaceMetadata writes
            // back the whole map.
            Map<String, Object> metadata = StorehouseManager.getMetadata(resource, true);
            Map<String, Object> accessRights = (Map<String, Object>) metadata.get("AccessRights");
            if (accessRights != null) {
                accessRights.remove("AllUsers");
                accessRights.remove("_group_:Everyone");
            }
            StorehouseManager.replaceMetadata(resource, metadata);
        }
    }

    /**
     * Normalize the application model by replacing all references.
     * 
     * @param appId Application ID
     * @param isTemp Whether to read the temporary model of the application
     * @param namespace Namespace to use
     * @return The application with references replaces
     */
    public static Map<String, Object> getNormalizedAppModel(String appId, boolean isTemp, String namespace) {
        List<String> references = new ArrayList<String>();
        Map<String, Object> json = getNormalizedAppModel(appId, isTemp, namespace, references);
        // The list of visited app ids is returned inside the model under "references".
        json.put("references", references);
        return json;
    }
    
    /**
     * Normalize the application model by replacing all references.
     * 
     * @param appId Application ID
     * @param isTemp Whether to read the temporary model of the application
     * @param namespace Namespace to use
     * @param references List to store all retrieved model Ids
     * @return The application with references replaces
     */
    private static Map<String, Object> getNormalizedAppModel(String appId, boolean isTemp, String namespace, List<String> references) {
        // Verify that the reference does not introduce a cycle nor recursion
        if (references.contains(appId)) {
            throw new MaestroException("Cyclic or duplicated reference");
        }
        // Retrieve application
        Map<String, Object> json = null;
        try {
            json = getAppModel(appId, isTemp);
        } catch (AccessControlException e){
            throw new MaestroException(msgFormatter.getMessage("Storehouse.notAllowed", new Object[]{" application "+ appId}));
        }
        // The id is recorded only after its model is read, so an app that cannot be read is never
        // listed.
        references.add(appId);

        if (ModelUtils.getModel(json) != null) {
            // Replace all references in the application model itself with full model
            getNormalizedAppModel(json, references);

            // Normalize the retrieved model
            if (namespace != null) {
                // The relative path "../<appId>/" lets file attributes of a referenced model
                // resolve against that app's own folder.
                String path = "../"+appId+"/";
                try {
                    ModelHelper.instance.normalize(json, namespace, new FileAttributeNormalizationHandler(new URI(path)));
                } catch (URISyntaxException e) {
                    logger.warning("Should not be here");
                }
            }
        }
        
        return json;
    }

    /**
     * Recursively replace all references in an application model with a reference to the referred application
     * 
     * @param model Application model json
     * @return model Json with all all references replaced
     */
    public static Map<String, Object> getNormalizedAppModel(Map<String, Object> model) {
        List<String> references = new ArrayList<String>();
        Map<String, Object> json = getNormalizedAppModel(model, references);
        json.put("references", references);
        return json;
    }
    /**
     * Recursively replace all references in an application model with all layers from the referred application
     * 
     * @param model Application model json
     * @param references List of model IDs encountered in recursion
     * @return model Json with all all references replaced
     */
    private static Map<String, Object> getNormalizedAppModel(Map<String, Object> model, List<String> references) {
        if (model == null) {
            return null;
        }
        // Process all layers
        List<Map<String, Object>> layers = ModelUtils.getLayers(model);
        // Each layer with a referenceID is replaced by merging in the fully normalized referenced
        // model, so nesting resolves depth first.
        for (Map<String, Object> layer : layers) {
            String refAppId = (String) layer.get("referenceID");
            if (refAppId != null) {
                // Get the layer model
                Map<String, Object> referModel = getNormalizedAppModel(refAppId, false, refAppId, references);
                // Merge the layer into the reference object
                ModelUtils.mergeModel(model, referModel, refAppId);
            }
        }
        return model;
    }
    
    private static String getCurrentUser() {
        return (String) GlobalContext.zget("/request/subject/remoteUser");
    }
    
    private static void addDeploymentToApp(Map<String, Object> app, List<Map<String, Object>> deployments){
        List<Map<String, Object>> deps = new ArrayList<Map<String, Object>>();
        String appId = (String) app.get("app_id");
        for(Map<String, Object> dep: deployments){
            // The app id match ignores case. Each app gets its own list, which is empty when
            // nothing matches.
            if(appId.equalsIgnoreCase((String) dep.get("app_id"))){
                deps.add(dep);
            }
        }
        app.put("deployments", deps);
    }
    
    
    
    
    
    // ************************
    // Shared service translation
    //

    public static String LOCALES_PATH = "/locales/";
    public static String MESSAGES_RESOURCE = "/messages.json";
    private static final String JAVA_LOCALE_SPLITTER = "_";
    public static int MESSAGES_RESOURCE_LENGTH = MESSAGES_RESOURCE.length();

    
    private static <T> T getJsonData(String url) throws FileNotFoundException, IOException {
        return StorehouseManager.getDecodeResult(url);
    }
    /**
     * This method get the resource bundle from shared service. Currently these
     * are stored in Storehouse along with the service artifacts.
     *
     * @param appSHURL storehouse url of the shared service application.
     * @param appid id of the shared service application.
     * @return map of resource bundle.
     */
    private static Map<Locale, Map<String, Object>> getResourceBundles(String appSHURL, String appid) {
        final String METHOD = "getResourceBundles";

        Map<Locale, Map<String, Object>> resourceBundles = new HashMap<Locale, Map<String, Object>>();

        String appURL = appSHURL;
        String localesURL = appURL + LOCALES_PATH;  //service url/UID/locales/
        int n = localesURL.length();

        try {
            List<String> resources = StorehouseManager.getAllResources(localesURL);
            for (String resource : resources) {
                if (resource.endsWith(MESSAGES_RESOURCE)) {
                    // The part after "/locales/" is cut out. "messages.json" (13 chars) is the
                    // default bundle. "zh_TW/messages.json" (19 chars) loses its last 14
                    // characters, "/messages.json", and leaves "zh_TW".
                    String localeString = resource.substring(n, resource.length());
                    int m = localeString.length();
                    Locale locale = null;
                    // 13 is MESSAGES_RESOURCE_LENGTH - 1, the file name without its leading slash,
                    // which sits directly under locales/.
                    if (m == MESSAGES_RESOURCE_LENGTH - 1) {
                        // default locale (messages.json)
                        locale = Locale.ROOT;
                    } else {
                        // Get locale from the file path.
                        localeString = localeString.substring(0, m - MESSAGES_RESOURCE_LENGTH); //resolve locale string ,such as zh_TW
                        // A remainder such as "a/b" comes from a deeper folder and is not a
                        // locale.
                        if (localeString.indexOf("/") >= 0) {
                            // Not locale related messages file
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Plugin.unsupportLocale", new Object[]{appid, resource});
                            continue;
                        }

                        // "zh" gives a language-only locale and "zh_TW" a language and country.
                        // Three or more parts, such as "zh_TW_x", are skipped.
                        String[] localeNames = localeString.split(JAVA_LOCALE_SPLITTER);//split locale string to language & country
                        if (localeNames.length == 1) {
                            // no country information, i.g., zh
                            locale = new Locale(localeNames[0]);
                        } else if (localeNames.length == 2) {
                            // with country information, i.g., zh_TW
                            locale = new Locale(localeNames[0], localeNames[1]);
                        } else {
                            // unsupported locale, log an warning and skip to next one.
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Plugin.unsupportLocale", new Object[]{appid, resource});
                            continue;
                        }

                    }

                    // Message file related to specified locale, load it.
                    try {
                        Object object = null;
                        // Only resources under the app's own storehouse URL are loaded. Others are
                        // passed over silently.
                        if(resource.startsWith(appURL)){
                            object = getJsonData(resource);
                            if (object instanceof Map) {
                                resourceBundles.put(locale, (Map<String, Object>) object);
                            } else {
                                // skip invalid messages file.
                                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Plugin.invalidResouceBundle", new Object[]{appid, resource});
                            }
                        }
                    } catch (Exception e) {
                        // skip not existing or invalid messages file.
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Plugin.invalidResouceBundle", new Object[]{appid, resource}, e);
                    }
                }
            }
        } catch (MaestroResourceNotFoundException ex) {
            // Note : if there is no messages file found, this method still returns a map,
            // i.e., caller can directly use the map without the need for null check.
        }
        // This never returns null. When locales/ is missing, the map is just empty.
        return resourceBundles;
    }
    /**
     * This is a per-app cache of localizers. This class only adds entries, so bundles are loaded
     * once per app id and later changes to messages.json are not seen here.
     */
    private static Map<String, SharedServiceData> APP_FORMATTER_MAP = Collections.synchronizedMap(new HashMap<String, SharedServiceData>());
    private static Map<Locale, Map<String, Object>> getResourceBundles(String appid) {

        String appURL = getStorehouseURL(appid);

        return getResourceBundles(appURL, appid);
    }

    public static void translateService(String appId, Map<String,Object> appData){
        if(appId!=null){
            if (APP_FORMATTER_MAP.containsKey(appId)) {
                APP_FORMATTER_MAP.get(appId).localizeSharedService(appData);
            } else {
                SharedServiceData serviceData = new SharedServiceData(appId, getResourceBundles(appId));
                serviceData.localizeSharedService(appData);
                APP_FORMATTER_MAP.put(appId, serviceData);
            }
        }
        
    }

}
