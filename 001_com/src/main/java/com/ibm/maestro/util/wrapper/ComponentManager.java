package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.metadata.MetadataHelper;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIOException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Static helpers that map component operations onto the components REST service and the
 * storehouse. HTTP status codes are turned into Maestro exceptions.
 */
public class ComponentManager 
{
   
   private static final String CLASS_NAME = ComponentManager.class
            .getCanonicalName();
   private static final Logger logger = Logger.getLogger(CLASS_NAME,
           "com.ibm.maestro.util.i18n.messages.appmessages");
   private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

   /**
    * Storehouse base URL shared by all components. It is filled on first use from whichever
    * component is looked up first, and it always ends with "/".
    */
   private static String storehouseURL;

   private static final String COMPONENT_FILE = "appmodel.json";
   private static final String COMPONENT_ID = "component_id";

   /**
    * Share the specified component with the specified user or group.
    * 
    * @param componentId
    * @param user name
    * @param accessRights
    */
   public static void share(String componentId, String user, String accessRights)
   {
      final String METHOD = "share";
      // Access rights are applied to the collection.json in the component's storehouse folder.
      String path = getStorehouseURL(componentId) + "/collection.json";
      StorehouseManager.updateAccessRights(path, user, accessRights);
   }

   /**
    * Create a shared component from http request. 
    * 
    * @return a <code>Map<String, Object></code> with the created component's metadata
    */
   public static Map<String, Object> create()
   {
      final String METHOD = "create";

      // Create with showDetails false so only the new id is read back. The update that follows
      // does the file-upload handling, which needs that id to build artifact URLs.
      Map<String, Object> jsonData = extractJsonData();
      Map<String, Object> metas = create(jsonData, false);
      String componentId = (String) metas.get(COMPONENT_ID);
      return update(componentId, jsonData);
   }
   
   private static void cloneFile(String sourceURL, String targetURL){
      StorehouseManager.clone(sourceURL, targetURL);
      // The collection reference is relative to the cloned file, three levels up. Component
      // artifacts use ".." instead.
      StorehouseManager.addToCollection(targetURL, "../../..");  
   }
   
   /**
    * Clone all file artifacts of the component into the temporary path of the target app
    * 
    * @return a Boolean indicating whether the clone succeeds
    */
   public static boolean cloneArtifacts(String sourceComponentId, String targetAppId) throws URISyntaxException{
      String targetBasePath = ArtifactManager.generateTempPath(targetAppId);
      // Ends with "/" so the encoded file name can be appended directly.
      String sourceBasePath = getStorehouseURL(sourceComponentId)+ "/artifacts" + "/"; 
      
      // Get component json
      Map<String, Object> componentJson = get(sourceComponentId);
      
      // Get metadata from http content, which contains the type of the field 
      Map<String, String> metadata = extractMetadataFromInput();
      
      // Only clone file that has field type as file
      Map<String, String> attributes = (Map<String, String>) componentJson.get("attributes");
      for(String key: attributes.keySet()) {
         if("file".equals(metadata.get(key))){
            String fileName = extractFileName(attributes.get(key));
            // The target name can differ from the source name, so source and target are encoded
            // separately.
            String targetFileName = ArtifactManager.getUniqueFileName(targetAppId, fileName);
            String encodeSourceFile = encodeArtifactName(fileName);
            String encodeTargetFile = encodeArtifactName(targetFileName);
            // Source files that are not in the storehouse are skipped without error.
            if (StorehouseManager.isExist(sourceBasePath + encodeSourceFile))
               cloneFile(sourceBasePath + encodeSourceFile, targetBasePath + encodeTargetFile);
         }
      }
      
      // Always true; failures surface as exceptions instead.
      return true;
   }
   
   /**
    * Clone a specific component artifact into the temporary path of the target app
    * 
    * @return a Boolean indicating whether the clone succeeds
    */
   public static boolean cloneArtifact(String sourceComponentId, String sourceFile, String targetAppId, String targetFile) throws URISyntaxException{
      String targetBasePath = ArtifactManager.generateTempPath(targetAppId);
      String sourceBasePath = getStorehouseURL(sourceComponentId)+ "/artifacts" + "/"; 
      
      String encodeSourceFile = InletEncoder.encodePath(sourceFile);
      String encodeTargetFile = InletEncoder.encodePath(targetFile);
      
      if (StorehouseManager.isExist(sourceBasePath + encodeSourceFile))
         cloneFile(sourceBasePath + encodeSourceFile, targetBasePath + encodeTargetFile);
      return true;
   }

   /**
    * Create a shared component from passed json data. Also include details.
    * 
    * @param data
    * @return a <code>Map<String, Object></code> with the created component's metadata
    */
   public static Map<String, Object> create(Map<String, Object> data)
   {
      return create(data, true);
   }

   /**
    * Create a shared component from passed json data.  If <code>showDetails</code> is <code>true</code> also return component metadata information.
    * 
    * @param data json data holds all the information about input, process and output
    * @param showDetails a <code>boolean</code> value indicates if the details need be returned.
    * @return a <code>Map<String, Object></code> with the created component's metadata
    */
   public static Map<String, Object> create(Map<String, Object> data, boolean showDetails)
   {
      final String METHOD = "create";

      ServiceConnection service = new ServiceConnection();
      Map<String, Object> result;
      try
      {
         service.setContentType("application/json");
         service.setRequestBody(data);
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL, Connection.Operation.POST);
         switch(responseStatus){
            // Only 201 counts as success. 412 is reported as an illegal argument, and every other
            // status keeps its code in MaestroDefaultException.
            case HttpServletResponse.SC_CREATED:
               result = (Map<String, Object>)service.getDecodeResult();
               break;
            case HttpServletResponse.SC_PRECONDITION_FAILED:
               throw new MaestroIllArgumentException(service.getResultString());
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         // The connection is closed on every path, including thrown exceptions.
         service.close();
      }

      // With details, a second GET returns the full metadata. It is skipped if the decoded body
      // was null.
      if (true == showDetails && result != null)
      {
         return getMetadata((String) result.get(COMPONENT_ID));
      }
      return result;
   }
   
   /**
    * Update a shared component from http request. 
    * 
    * @param componentId
    * @return a <code>Map<String, Object></code> with the updated component's metadata
    * @throws URISyntaxException
    */
   public static Map<String, Object> update(String componentId) throws URISyntaxException{
      return update(componentId, extractJsonData());
   }
   
   private static Map<String, Object> extractJsonData(){
      // The jsonData parameter must hold a JSON object. Decode errors become MaestroIOException.
      String jsonDataString = (String)GlobalContext.zget("/request/params/jsonData");
      try {
         Map<String, Object> jsonData = (Map<String, Object>) Json.decode(jsonDataString);
         return jsonData;
     } catch (IOException e) {
         throw new MaestroIOException(e);
     }
   }
   
   private static Map<String, String> extractMetadataFromParam(){
      String jsonDataString = (String)GlobalContext.zget("/request/params/metadata");
      try {
         Map<String, String> jsonData = (Map<String, String>) Json.decode(jsonDataString);
         return jsonData;
     } catch (IOException e) {
         throw new MaestroIOException(e);
     }
   }
   
   private static Map<String, String> extractMetadataFromInput(){
      InputStream requestIn = (InputStream)GlobalContext.zget("/request/input");
      try {
         Map<String, String> jsonData = (Map<String, String>) Json.decode(requestIn);
         return jsonData;
     } catch (IOException e) {
         throw new MaestroIOException(e);
     }
   }
   
   /**
    * Update a shared component from passed json data. If the request parameter appId is specified,
    * the file attributes are also cloned from the application path.
    * 
    * @param componentId
    * @param jsonData json data holds all the information about input, process and output
    * @return a <code>Map<String, Object></code> with the updated component's metadata
    */
   public static Map<String, Object> update(String componentId, Map<String, Object> jsonData)
   {
      final String METHOD = "update";
      
      // appId chooses whether file attributes are also copied from that application's storage
      // after the multipart uploads are stored.
      String appId = (String) GlobalContext.zget("/request/params/appId");
      Map<String, String> metadata = extractMetadataFromParam();
      
      //handle multi-part file upload
      Map<String, String> attributes = (Map<String, String>) jsonData.get("attributes");
      if (appId == null || appId.isEmpty()) {
         handleFileUpload(componentId, attributes);
      } 
      else {
         handleFileUpload(componentId, attributes);
         // Only copy file, whose type is file
         for(String key: attributes.keySet()) {
            if("file".equals(metadata.get(key))){
               String fileName = extractFileName(attributes.get(key));
               // Look in the app's temporary path first, then its permanent path. A file found in
               // neither is skipped, and its attribute is left unchanged.
               String source = ArtifactManager.generateTempPath(appId, fileName);
               
               if(!StorehouseManager.isExist(source))
                  source = ArtifactManager.generatePath(appId, fileName);
               
               if(!StorehouseManager.isExist(source)){
                  continue;
               }
               
               String target = getArtifactURL(componentId, encodeArtifactName(fileName));
               StorehouseManager.clone(source, target);
               // The collection reference is relative to the artifact file, one level up.
               StorehouseManager.addToCollection(target, "..");
               // The attribute keeps the plain relative name, while the storage path uses the
               // encoded name. extractFileName strips this prefix again later.
               attributes.put(key, "artifacts" + "/" + fileName);
            }
         }
      }
      return updateJson(componentId, jsonData);
   }

   /**
    * Handle multipart file
    * 
    * @param componentId
    * @param attributes
    */
   private static void handleFileUpload(String componentId, Map<String, String> attributes){
      final String METHOD="handleFileUpload";

      Map<String, Map<String,String> []> uploadedFiles = (Map<String, Map<String,String> []>) GlobalContext.zget("/request/files");
      // Without uploaded files the attributes are left untouched.
      if (uploadedFiles == null || uploadedFiles.isEmpty()) {
         return;
      }

      
      for (String key : attributes.keySet()) {
         // Multipart field names must match attribute keys. Only the first file sent for a field
         // is used.
         Map<String, String> [] files = uploadedFiles.get(key);
         if(files != null){
            // The attribute value is taken as the file name, with any "artifacts/" prefix
            // stripped.
            String fileName = extractFileName(attributes.get(key));
            String target = getArtifactURL(componentId, encodeArtifactName(fileName));
            String filePath = files[0].get(Constants.MUL_PART_FILE_PATH);
            InputStream is = null;
            try {
               is = new FileInputStream(filePath);
               if (!StorehouseManager.update(target, is, "application/octet-stream")) {
                  continue;
               }
               StorehouseManager.addToCollection(target, "..");
               // The attribute is rewritten only after the stream was stored. A missing temp file
               // is logged, and the attribute keeps its old value, as it does when the storehouse
               // rejects the upload.
               attributes.put(key, Constants.MUL_PART_FILE_ARTIFACT + "/" + fileName);
            } catch (FileNotFoundException ex) {
               LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD, "Multipart.file.notFound", filePath);
            } finally {
                  if (is != null) {
                      // A failure to close the temp file is ignored; the upload result stands.
                      try {
                          is.close();
                      } catch (IOException ignore) {
                      }
                  }
             }
         }
      }
  }
   
   /**
    * Upload general artifacts for component
    * 
    * @param componentId
    * @param fileName file name of the artifact
    * @param artifact artifact stream
    * @return a string indicates the artifact uri
    */
   public static String uploadArtifact(String componentId, String fileName, InputStream artifact)
           throws MaestroResourceNotFoundException, URISyntaxException {
       final String METHOD = "uploadArtifact";
       
       String encodeName = InletEncoder.encodePath(fileName); 
       String uploadPath = getArtifactURL(componentId, encodeName);

       boolean result = StorehouseManager.update(uploadPath, artifact, "application/octet-stream");
       // A false result from the storehouse becomes an exception, so a returned URI always points
       // at a stored artifact.
       if (!result) {
           throw new InletClientException(msgFormatter.getMessage("Artifact.uploadFailed"));
       }
       
       //Add the artifact to the component's collection
       Map<String, Object> updateMetadata = new HashMap<String, Object>();
       // Here the collection is set through metadata, two levels up from the artifact, rather than
       // through addToCollection.
       String collection = "../..";
       updateMetadata.put("Collection", collection);
       StorehouseManager.updateMetadata(uploadPath, updateMetadata);
       return uploadPath;
   }
   
   private static String extractFileName(String value){
      String fileName = value;
      if (fileName != null && fileName.startsWith("artifacts/")) {
         // Drops "artifacts" plus one separator character, so "artifacts/a.txt" becomes "a.txt".
         // Values without the prefix, and null, come back unchanged.
         fileName = value.substring("artifacts".length()+1);
      }
      return fileName;
   }
   
   /**
    * Update a shared component from passed json data.
    * 
    * @param componentId
    * @param data json data holds all the information about input, process and output
    * @return a <code>Map<String, Object></code> with the updated component's metadata
    */
   public static Map<String, Object> updateJson(String componentId, Map<String, Object> data)
   {
      final String METHOD = "updateJson";
      
      ServiceConnection service = new ServiceConnection();
      Map metadata;
      try
      {
         service.setContentType("application/json");
         service.setRequestBody(data);
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL + componentId,
            Connection.Operation.PUT);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               // After a successful PUT, the component file is registered in its own folder's
               // collection. The metadata returned comes from a fresh GET.
               String componentURL = getStorehouseURLOfComponentFile(componentId);
               StorehouseManager.addToCollection(componentURL, ".");
               metadata = getMetadata(componentId);
               break;
            case HttpServletResponse.SC_NOT_FOUND:
               throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Component.notFound",
                  new Object[]{componentId}));
            // 412 carries the service's own message as an illegal-argument error; any other status
            // keeps its code in MaestroDefaultException.
            case HttpServletResponse.SC_PRECONDITION_FAILED:
               throw new MaestroIllArgumentException(service.getResultString());
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
      return metadata;
   }

   /**
    * Get  the shared component details.
    * 
    * @param componentId
    * @return a <code>Map<String, Object></code> with the component's metadata
    */
   public static Map<String, Object> get(String componentId)
   {
      final String METHOD = "get";

      ServiceConnection service = new ServiceConnection();
      try
      {
         // Reads appmodel.json straight from the storehouse, whereas getMetadata asks the
         // components service.
         int responseStatus = service.requestService(getStorehouseURLOfComponentFile(componentId),
            Connection.Operation.GET);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               return (Map<String, Object>)service.getDecodeResult();
            case HttpServletResponse.SC_NOT_FOUND:
               throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Component.notFound",
                  new Object[]{componentId}));
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
   }

   /**
    * Get the shared component metadata.
    * 
    * @param componentId
    * @return a <code>Map<String, Object></code> with the component's metadata
    */
   public static Map<String, Object> getMetadata(String componentId)
   {
      final String METHOD = "getMetadata";


      ServiceConnection service = new ServiceConnection();
      try
      {
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL + componentId,
            Connection.Operation.GET);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               Map<String, Object> component = (Map<String, Object>)service.getDecodeResult();
               // The id is added so callers such as create can read it from the result.
               component.put(COMPONENT_ID, componentId);
               return component;
            case HttpServletResponse.SC_NOT_FOUND:
               throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Component.notFound",
                  new Object[]{componentId}));
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
   }

   private static void addComponentTypeInfo(Set<String> plugins, Map<String, Object> componentInstance)
   {
      Map<String, Map<String, Object>> componentMetadata = MetadataHelper.instance.getComponentMetadata(plugins);
      String type = (String)componentInstance.get("type");
      // Falls back to the raw type, or null, when no plugin metadata gives a label.
      Object label = type;
      if (type != null)
      {
         Map<String, Object> component = componentMetadata == null ? null : componentMetadata.get(type);
         if (component != null)
         {
            label = component.get("label");
         }
      }
      componentInstance.put("typeName", label);
   }

   /**
    * Delete the shared componenet
    * 
    * @param componentId
    * @return true if the deletion successfully
    */
   public static boolean delete(String componentId) throws URISyntaxException
   {
      final String METHOD = "delete";
      
      ServiceConnection service = new ServiceConnection();
      try
      {
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL + componentId, Connection.Operation.DELETE);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               return true;
            case HttpServletResponse.SC_NOT_FOUND:
               // A missing component yields false, not an exception.
               return false;
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
   }

   /**
    * Get the shared components list
    * 
    * @param query filter criteria; the "count" entry limits the size of the result
    * @return a <code>List<Map<String, Object>></code> that match the query criteria
    * @throws IOException
    */
   public static List<Map<String, Object>> getList(Map<String, String> query)
           throws IOException
   {
      final String METHOD = "getList";

      ServiceConnection service = new ServiceConnection();
      // The count entry is read through clearKey before the query is used as a filter. It is
      // applied only after filtering.
      String countStr = MapUtil.clearKey(query, "count");
      try
      {
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL,
            Connection.Operation.GET);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               Map<String, Object> components = (Map<String, Object>)service.getDecodeResult();
               List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
               List<String> list = (List<String>) components.get("components");
               
               for (String component : list)
               {
                  try
                  {
                     // COMPONENT_FILE is appended with no separator, which relies on each listed
                     // entry ending in "/".
                     Map<String, Object> componentInfo = StorehouseManager.getMetadata(component + COMPONENT_FILE, false);
         
                     // Component entries end with "/", so strip that first and then take the last
                     // segment. For example, ".../components/c1/" gives "c1".
                     String tempUrl = component.substring(0, component.lastIndexOf("/"));
                     String componentId = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
         
                     componentInfo.put(COMPONENT_ID, componentId);
         
                     //filter
                     if (query == null || MapUtil.isContainAll(componentInfo, query)) 
                           result.add(componentInfo);
                  } catch (Exception e)
                  {
                     // ignore components which can not retrieve the full appmodel.json
                     LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Component.listInvalidComponent", component, e.getMessage());
                     LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, MaestroExceptionHandler.getStackTraceString(e));
                  }
               }
               // Count is applied after filtering, so it limits the number of matches rather than
               // the number of components scanned.
               result = ListUtil.getSubList(result, countStr);
               return result;
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
   }

   public static String getStorehouseURLOfComponentFile(String componentId)
   {
      return getStorehouseURL(componentId) + "/" + COMPONENT_FILE;
   }

   public static String getStorehouseURL(String componentId)
   {
      if (storehouseURL == null)
      {
         // Called for its side effect of setting storehouseURL. It fails with not-found if this
         // particular component does not exist, even though the base URL is shared.
         getStorehouseBaseURL(componentId);
      }
      // No trailing slash on the result, so callers add "/" before appending a file or folder
      // name.
      return storehouseURL + componentId;
   }

   private static synchronized String getStorehouseBaseURL(String componentId) throws MaestroResourceNotFoundException
   {
      final String METHOD = "getStorehouseBaseURL";

      ServiceConnection service = new ServiceConnection();
      try
      {
         int responseStatus = service.requestService(ConfigUtils.COMPONENTS_URL + componentId,
         Connection.Operation.GET);
         switch(responseStatus){
            case HttpServletResponse.SC_OK:
               Map<String, Object> component = (Map<String, Object>)service.getDecodeResult();
               String storehouseBaseURL = (String) component.get("component_url");
               // Searching from length-2 skips a trailing slash, so the cut lands on the slash
               // before the component id. For example, "/store/components/c1/" gives
               // "/store/components/", with the trailing slash kept so an id can be appended
               // directly.
               int slashIndex = storehouseBaseURL.lastIndexOf("/", storehouseBaseURL.length() - 2);
               storehouseURL = storehouseBaseURL.substring(0, slashIndex + 1);
               return storehouseURL;
            case HttpServletResponse.SC_NOT_FOUND:
               throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Component.notFound",
                  new Object[]{componentId}));
            default:
               throw new MaestroDefaultException(responseStatus, service.getResultString());
         }
      } finally
      {
         service.close();
      }
   }
   
   private static String getArtifactURL(String componentId, String artifactName){
      return getStorehouseURL(componentId) + "/" + "artifacts" + "/" + artifactName;
  }

   /**
    * Runtime exceptions pass through unchanged. Checked ones from encoding are wrapped as an
    * illegal-argument exception.
    */
   private static String encodeArtifactName(String fileName){
      try {
         return InletEncoder.encodePath(fileName);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new MaestroIllArgumentException(e.getMessage());
      }
   }
}
