package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.TokenUtil;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

/**
 * The utility class for all the interactions with Storehouse Service.
 * 
 */
public class StorehouseManager 
{
    private static final String CLASS_NAME = StorehouseManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

    /**
     * update a resource with a relative path, param and content type.
     * 
     * @param path - relative path of a resource to create. 
     * @param param -  a string or its representation.
     * @param contentType - the mime type of param.
     * @return true if it succeeds; otherwise an exception is thrown.
     */
    public static boolean update(String path,Object param,String contentType){
        boolean result = false;
        ServiceConnection service = new ServiceConnection();
        try{
            service.setContentType(contentType);
            service.setRequestBody(param);
            int responseStatus = service.requestService(path, Connection.Operation.PUT);
            switch(responseStatus){
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    result = true;
                    break;
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    throw new MaestroIllArgumentException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
        return result;
    }
    
    /**
     * update a resource with metadata
     * 
     * @param path
     * @param param
     * @param contentType
     * @param metadata
     * @return true if it succeeds; otherwise an exception is thrown.
     */
    public static boolean update(String path,Object param,String contentType,Map<String,Object> metadata){
        final String METHOD = "update";
        update(path,param,contentType);
        updateMetadata(path,metadata);
        return true;
    }
    
    /**
     * update the user access rights of a resource with relative path.
     * 
     * @param path - the relative path of a resource to update user access rights.
     * @param user - the user name or group name to specify which user or user group.
     * @param accessRights - the user access rights to set to user or user group.
     */
    public static void updateAccessRights(String path, String user, String accessRights)
    {
        final String METHOD = "updateAccessRights";        
        Map<String,Object> userRights = new HashMap<String,Object>();
        Map<String,Object> accessRightsDetail = new HashMap<String,Object>();
        accessRightsDetail.put(user, accessRights);
        userRights.put("AccessRights", accessRightsDetail);
        updateMetadata(path,userRights);
    }
    
    /**
     * update the user access rights of all sub-resources in specified path.
     * 
     * @param path - the relative path of the target paths.
     * @param user - the user name or group name to specify which user or user group.
     * @param accessRights - the user access rights to set to user or user group.
     */
    public static void updateAllAccessRights(String path, String user, String accessRights)
    {
        List<String> resources = getAllResources(path);
        for(String resource: resources) 
        {
            updateAccessRights(resource, user, accessRights);
        }
    }
    
    /**
     * update the metadata of resource.
     * 
     * @param path - the relative path of a resource to update metadata.
     * @param metadata - the metadata it wants to update.
     * @param isReplace - true metadata is going to be replaced (PUT), false it is merged (POST)
     */
    public static void handleMetadata(String path,Map<String,Object> metadata,boolean isReplace)
    {	
        final String METHOD = "handleMetadata";
    	Connection.Operation operation = isReplace?Connection.Operation.PUT:Connection.Operation.POST;
        ServiceConnection service = new ServiceConnection();
        try{
            service.setContentType("application/json");
            service.setRequestBody(metadata);
            int responseStatus = service.requestService(path+"?meta",operation);
            switch(responseStatus)
            {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.notFound", new Object[]{path}));
            default:
                throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
    }

    /**
     * Update the metadata of a resource with a relative path. 
     *  
     * @param path - the relative path of a resource to update metadata.
     * @param metadata - the metadata it wants to update.
     */
    public static void updateMetadata(String path,Map<String,Object> metadata){
    	handleMetadata(path,metadata,false);
    }
    
    /**
     * Replace the metadata of a resource with a relative path.
     * 
     * @param path - the relative path of resource to update metadata.
     * @param metadata - the metadata it wants to replace.
     */
    public static void replaceMetadata(String path,Map<String,Object> metadata){
    	handleMetadata(path,metadata,true);
    }
    
    /**
     * <b>recursively</b> list all the resources under the specified path, each prefixed with that path.
     * 
     * @param path - the relative path of the collection to list.
     * @return the list of relative paths of resources.
     */
    public static List<String> getAllResources(String path){
        return getList(path, true, true);
    }
    
    /**
     * recursively list the resources under the specified path, leaving out collections (entries ending with "/").
     * 
     * @param path - the relative path of resource to list.
     * @return the list of relative paths of resources.
     */
    public static List<String> getResourceList(String path){
        List<String> list = getList(path);
        for(Iterator<String> it = list.iterator(); it.hasNext();){
            if(it.next().endsWith("/")){
                it.remove();
            }
        }
        return list;
    }
    
    /**
     * recursively list the resources under the specified path, without the parent path as prefix.
     * 
     * @param path - the relative path of resource to list.
     * @return the list of relative paths of resources.
     */
    public static List<String> getList(String path){
        return getList(path, true, false);
    }
    
    /**
     * list all the resources with given path. This path should be a collection
     * 
     * @param path - the relative path of resource to list.
     * @param isRecursive - if it should be recursive
     * @param isPrefixWithParentPath - true if the returning list should has parent's path as prefix, flase otherwise.
     * @return - the list of relative paths of resources.
     */
    public static List<String> getList(String path,boolean isRecursive,boolean isPrefixWithParentPath){
        final String METHOD = "getList";
        if(!path.endsWith("/")){
            throw new InletClientException(msgFormatter.getMessage("Storehouse.invalidPath", new Object[]{path}));
        }
        ServiceConnection service = new ServiceConnection();
        try{
            if(isRecursive){
                List<Object> header = new ArrayList<Object>();
                header.add("recursiveList");
                service.setRequestHeader("StorehouseCommand", header);
            }
            int responseStatus = service.requestService(path, Connection.Operation.GET);
            switch(responseStatus){
                case HttpURLConnection.HTTP_OK:
                    List<String> result = (List<String>)service.getDecodeResult();
                    List<String> returnList = result;
                    if(isPrefixWithParentPath){
                        returnList = new ArrayList<String>();
                        for(String url:result){
                            try {
                                url = path + InletEncoder.encodePath(url);
                                returnList.add(url);
                            } catch (URISyntaxException e) {
                                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD, "Storehouse.unsupportedencoding", url);
                            }
                        }
                    }
                    return returnList;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.notFound", new Object[]{path}));
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
    }
    
    /**
     * write the resource of the given relative path to the given target file
     * 
     * @param path - the relative path of the resource to write
     * @param file - the file object to be write into
     */
    public static void writeTo(String path, File file){
        try {
            writeTo(path, new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new MaestroException(e);
        } catch (IOException e) {
            throw new MaestroException(e);
        }
    }
    
    /**
     * write the resource of the given relative path to the given output stream and close it finally, 
     * this includes the closing of target file object
     * 
     * @param path - the relative path of the resource to write
     * @param os - the output stream object to pass in to get the resource written
     * @throws IOException - if there's anything unexpected from target file object
     */
    public static void writeTo(String path, OutputStream os) throws IOException 
    {
        ServiceConnection service = new ServiceConnection();        
        try{
            int responseStatus = service.requestService(path, Connection.Operation.GET);        
            switch(responseStatus)
            {
            case HttpURLConnection.HTTP_OK:                
                service.writeTo(os);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.notFound", new Object[]{path}));
            default:
                throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
          os.close();
          service.close();
        }
    }
    
    /**
     * obtain the result of processing get method on a resource with relative path. 
     * If you expect a result with map data structure, please use getDecodeResult method.
     * 
     * @param path
     * @return the string representation of the resource with relative path
     */
    
    public static String get(String path){
        ServiceConnection service = getServiceConnection();
        try{        
            int responseStatus = service.requestService(path, Connection.Operation.GET);        
            switch(responseStatus){            
                case HttpURLConnection.HTTP_OK:                
                    return service.getResultString();            
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.notFound", new Object[]{path})); 
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new AccessControlException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
    }

    /**
     * Get decode result of a relative path with given flag from admin
     * 
     * @param path -  If you expect a result with list data structure, please use getList method. 
     * @param flag - use admin or user to getDecodeResult
     * @return the seralized object of the resource with relative path
     */
    public static <T> T getDecodeResult(String path, Boolean flag){
        final String METHOD = "getDecodeResult";
        ServiceConnection service = null;
        if(flag) {
            service = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
        }else{
            service = new ServiceConnection();
        }
        try{   
            int responseStatus = service.requestService(path, Connection.Operation.GET);        
            switch(responseStatus){            
                case HttpURLConnection.HTTP_OK:                
                    return (T)service.getDecodeResult();            
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.notFound", new Object[]{path})); 
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new AccessControlException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
    }
    
    /**
     * Get decode result of a relative path
     * 
     * @param path -  If you expect a result with list data structure, please use getList method. 
     * @return the seralized object of the resource with relative path
     */
    public static <T> T getDecodeResult(String path){
        return getDecodeResult(path, false);
    }

    /**
     * Obtain the metadata of a resource with a relative path
     * 
     * @param path
     * @return the metadata of a resource with relative path.
     */
    public static Map<String, Object> getMetadata(String path)
    {
        return getMetadata(path,false);
    }

    /**
     * Obtain the metadata of a resource with a relative path
     * 
     * @param path
     * @param readAccessRights - currently not used
     * @return the metadata of a resource with relative path.
     */
    public static Map<String, Object> getMetadata(String path, boolean readAccessRights)
    {
        final String METHOD = "getMetadata";
        String requestPath = path+"?meta";
         
        return getDecodeResult(requestPath);
    }

    /**
     * Delete a resource with given path.
     * 
     * @param path
     * @return true if it's deleted; false if it was not found.
     */
    public static boolean delete(String path)
    {
        final String METHOD = "delete";
        boolean result = false;
        ServiceConnection service = new ServiceConnection();
        try
        {
            int responseStatus = service.requestService(path, Connection.Operation.DELETE);
            switch(responseStatus)
            {
            case HttpURLConnection.HTTP_OK:
                result = true;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                result = false;
                break;
            default:
                throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
        return result;
    }
    
    private static boolean post(ServiceConnection service, String path, Object data, String contentType, Level logLevel) {
        
        try {
            service.setContentType(contentType);
            service.setRequestBody(data);
            service.setDefaultLogLevel(logLevel);
            int responseStatus = service.requestService(path, Connection.Operation.POST);
            if(logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, "post", "responseStatus: "+responseStatus+"; response: "+service.getResultString());
            }
            
            switch(responseStatus)
            {
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_OK: 
                case HttpURLConnection.HTTP_CREATED:
                    return true;
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    throw new MaestroIllArgumentException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
        
    }
    
    /**
     * Post data to a resource with the given path.
     * 
     * @param path
     * @param data - the payloads of this method
     * @param contentType
     * @return true if it succeeds; otherwise an exception is thrown. 
     */
    public static boolean post(String path, Object data, String contentType)    {
        return post(path, data, contentType, Level.INFO);
    }
   
    /**
     * Post data to a resource with the given path.
     * 
     * @param path
     * @param data - the payloads of this method
     * @param contentType
     * @param logLevel - the default log level of the connection
     * @return true if it succeeds; otherwise an exception is thrown. 
     */
    public static boolean post(String path, Object data, String contentType, Level logLevel)    {
        ServiceConnection service = getServiceConnection();
        return post(service, path, data, contentType, logLevel);
    }
    
    /**
     * Post data to a resource with the given path using the admin connection.
     * 
     * @param path
     * @param data - the payloads of this method
     * @param contentType
     * @return true if it succeeds; otherwise an exception is thrown. 
     */
    public static boolean postAsAdmin(String path, Object data, String contentType)    {
        return postAsAdmin(path, data, contentType, Level.INFO);
    }
   
    /**
     * Post data to a resource with the given path using the admin connection.
     * 
     * @param path
     * @param data - the payloads of this method
     * @param contentType
     * @param logLevel - the default log level of the connection
     * @return true if it succeeds; otherwise an exception is thrown. 
     */
    public static boolean postAsAdmin(String path, Object data, String contentType, Level logLevel)    {
        ServiceConnection service = ConnectionHelper.instance.getAdminConnection();
        return post(service, path, data, contentType, logLevel);
    }

    /**
     * Judge if a resource with a relative path exists.
     * 
     * @param path - relative path of a reource to judge whether it exist.
     * @return - true if this resource can be found;     false if it cannot be found, or  throw Exception.
     */
    public static boolean isExist(String path){
        final String METHOD = "isExist";
        boolean result;
        ServiceConnection service = new ServiceConnection();
        try{
            int responseStatus = service.requestService(path, Connection.Operation.HEAD);
            switch(responseStatus){            
            case HttpURLConnection.HTTP_OK:                
                //switch the header "Exists" value to boolean;
                String ifExists = service.getFirstResponseHeader("Exists");
                if (ifExists != null)
                	result = Boolean.parseBoolean(ifExists);
                else
                    throw new MaestroIllArgumentException(msgFormatter.getMessage("Storehouse.header.lost",new Object[]{"Exists"}));
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                result = false;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                LogHelper.log(logger,Level.WARNING, CLASS_NAME, METHOD, "Storehouse.unauthorized",path);
                result = false;
                break;
            default:
                throw new MaestroDefaultException(responseStatus,msgFormatter.getMessage("Connection.unknownError",new Object[]{responseStatus}));
            }
        }finally{
            service.close();
        }
        return result;
    }
    
    private static ServiceConnection getServiceConnection() {
        ServiceConnection service;
        if(TokenUtil.getCurrentToken() == null) {
            service = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
        } else {
            service = new ServiceConnection();
        }
        
        return service;
    }
    
    /**
     * add the resource with the given path to the given collection
     * @param path
     * @param collection
     */
    public static void addToCollection(String path, String collection) {
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("Collection", collection);
        updateMetadata(path, metadata);
    }
    
    /**
     * Clone the resource with the source path to the target path.
     * 
     * @param sourcePath - the source path to clone
     * @param targetPath - the target path to clone
     * @return true if it cloned successfully
     */
    public static boolean clone(String sourcePath, String targetPath) 
    {
        final String METHOD = "clone";
        // return true if it trying to clone to itself
        if(sourcePath != null && targetPath != null && sourcePath.equals(targetPath)) {
            return true;
        }
        
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("source", sourcePath);
        boolean result = false;
        ServiceConnection service = new ServiceConnection();
        try{
            List<Object> header = new ArrayList<Object>();
            header.add("clone");
            service.setRequestHeader("StorehouseCommand", header);
            service.setContentType("application/json");
            service.setRequestBody(urlMap);
            int responseStatus = service.requestService(targetPath, Connection.Operation.PUT);
            switch(responseStatus){
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                Map<String, Object> resultMap = (Map<String, Object>)service.getDecodeResult();
                result = (Boolean)resultMap.get("value");
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Storehouse.cloneNotFound", new Object[]{sourcePath}));
            default:
                throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        }finally{
            service.close();
        }
        return result;
    }
}
