package com.ibm.maestro.common.utils;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

/**
 * Imports one application zip into the storehouse. The app id, name and URI fields hold the state
 * of the current import and are overwritten by every call to installAppZip.
 */
public class ApplicationZipImporter {

	private static final String CLASS_NAME = ApplicationZipImporter.class
			.getCanonicalName();

	private static final  Logger logger = Logger.getLogger(CLASS_NAME);      
    
    private String appName ;
    private String appID ;
    private String appURI ;
    
    /** Maximum size of content to read for JSON validation (8 MB) */ 
    private static final int 
    READ_LIMIT_FOR_JSON_VALIDATION = 8 * 1024 *1024 ;  // 8MB
    private static final String JSON_SUFFIX = ".json";
        
	
    /**
     * Create a new ApplicationZipImporter
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ApplicationZipImporter () {
        appName = null ;
        appID = null;
        appURI = null ;
    }
    
    /**
     * Imports all the entries in a ZipInputStream into Storehouse.
     *
     * @param client the RestClient (connected to storehouse)
     * @param shUrl  The base URL to which the ZipEntry path will be appended.
     * @param zis    The ZipInputStream.
     * 
     * @throws IOException if an I/O error occurs
     * @return ETag of appmodel.json
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String installAppZip(RestClient client, URI shUrl, ZipInputStream zis
    		) throws IOException {
        final String METHOD_NAME = "installAppZip";   

        logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, "entering installAppZip");

        // The namespace is created before any entry is read, because every target URL below
        // contains the app id it sets. If it fails, the HttpException is thrown outside the try
        // block, so deleteAppInfo is not run.
        createAppNameSpace(shUrl,  client);
        String ETag = null; 
        ZipEntry zipEntry = null ;
        String zipEntryName = null ;
        JSONObject appModelJson = null ;

        try {
	        while ((zipEntry = zis.getNextEntry()) != null) {
	            logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, "zipEntry found ");
	            if (!zipEntry.isDirectory()) {
	                // Backslashes become '/' so that names written with either separator split the
	                // same way in hasParentSegment.
	                zipEntryName = zipEntry.getName().replace('\\', '/');
	                logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, "zipEntryName = "
	                		+ zipEntryName); 
	                // Any entry with a ".." segment aborts the whole import with 400. For example,
	                // "a/../b.json" is rejected, but "a..b.json" is not.
	                if (hasParentSegment(zipEntryName)) {
	                    throw new HttpException(400, getMessageForRequestLocale("ERROR_PROCESSING_ZIP"));
	                }
	
	                // The zip stream is positioned at the data of the current entry, so reading it
	                // yields only this entry's bytes.
	                InputStream istream = zis ; //default
	                
	                if (zipEntryName.endsWith (JSON_SUFFIX))  { // json file
	                    JSONArtifact jsonObj = null;                    
	                    int len = (int) zipEntry.getSize();
	                    if (len < 0) { // size is not known before the data is read
	                        len = READ_LIMIT_FOR_JSON_VALIDATION;
	                    }
	                    // validate json file
	                    if (len != 0) {
	                    	// configure the max size we will read
	                    	if (len > READ_LIMIT_FOR_JSON_VALIDATION) {
	                            throw new HttpException(
	                            		400,
	                            		getMessageForRequestLocale(
	                            				"ZIPENTRYNAME_EXCEEDS_MAX",
	                            				zipEntryName));
	                    	}
	                        // The buffer is as large as the entry (or the read limit if its size is
	                        // unknown), and the mark limit is one byte
	                        // more, so the parser can read to the end and reset still works. For
	                        // example, a 1000-byte entry gets a 1000-byte buffer and a mark limit
	                        // of 1001.
	                        BufferedInputStream bis = new BufferedInputStream(zis , len);
	                        bis.mark(len+1);
	                        try {
	                            jsonObj = JSON.parse(bis);
	                            logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, 
	                            		"jsonObj =  " + jsonObj );
	                        } catch (Exception e) {
	                            logger.logp(Level.FINE, CLASS_NAME,  METHOD_NAME, 
	                            		"Exception caught. zipEntryName = "
	                                            + zipEntryName				                            		
	                                            + ". Exception message="
	                                            + e.getMessage() ) ;
	                            throw new HttpException(
	                            		400,getMessageForRequestLocale("INVALID_JSON_FILE", 
	                                            zipEntryName, e.toString()));
	                        }
	                        // reset back the input stream to install the json artifact
	                        bis.reset();
	                        istream = bis;
	                    }
	                    
		                // Any entry whose name ends in "appmodel.json", in any folder, takes this
		                // branch. It is always written to the fixed path <app id>/appmodel.json,
		                // not to its own zip path.
		                if (zipEntryName.endsWith("appmodel.json") ) { // app model json
		                	// The model must be a JSON object holding a "model" object with a
		                	// "name" string; that name becomes the app name.
		                	if (!(jsonObj instanceof JSONObject)
		                			|| !(((JSONObject) jsonObj).get("model") instanceof JSONObject)) {
		                		throw new HttpException(400, getMessageForRequestLocale("ERROR_PROCESSING_ZIP"));
		                	}
		                	appModelJson = (JSONObject) jsonObj ;
	                    	JSONObject model = (JSONObject) appModelJson.get("model");
	                    	String appname = (String) model.get("name");
	                    	setAppName(appname);

	                    	logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, 
	                    			"appModelJson =  " + appModelJson );
	                    	logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, 
	                    			" app_url is " + getAppURI()
	                                        + ", app_id= " + getAppID()
	                                        + ", appName = " + getAppName());		                	
	   		                String appModelUrl = UriBuilder.fromUri(shUrl)
	                        .segment("user").segment("applications")
	                        .segment(getAppID()).segment("appmodel.json")
	                        .build().toString();
	                        // PUT app model artifact
	    		            ClientResponse response = installJsonEntry( client, appModelUrl, appModelJson);
	    		            if (response == null) {
	    		                throw new HttpException(400, getMessageForRequestLocale("ERROR_PROCESSING_ZIP"));
	    		            }
	    		            
	                        // The ETag is both the return value and the marker that an app model
	                        // was installed. If several entries match, the last one's ETag is
	                        // kept.
	                        ETag = response.getHeaders().getFirst(HttpHeaders.ETAG) ;	            	                        
	                       // This skips the generic JSON install, so the app model is not also
	                       // written under its zip path.
	                       continue ;
		                } 
		                
	                   // zipEntry is not appmodel.json
	                   String jsonUrl = UriBuilder.fromUri(shUrl)
	                                        .segment("user").segment("applications")
	                                        .segment(getAppID()).segment(zipEntryName)
	                                        .build().toString();
	                   // install it
	    		       installJsonEntry( client, jsonUrl, jsonObj);
	    		       
	                } else {
	                	// install a non-json artifact
	                    logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, 
	                    		"install artifacts : " + zipEntryName); 
	                    installNonJsonArtifacts(client, shUrl, zipEntryName, zipEntry, istream);
	                }    
	            }
	        }
	        // A zip without an app model fails with 400 even though its other entries have already
	        // been PUT. Those entries are not removed here.
	        if (null==ETag) { // if appmodel.json is not in the zip
	            logger.logp(Level.FINE, CLASS_NAME,  METHOD_NAME, 
	                    "ETag = null. storehouseUrl = " + shUrl);
	    		throw new HttpException(400,getMessageForRequestLocale("ERROR_PROCESSING_ZIP"));
	    	}
		} catch(HttpException e) {
	        logger.logp(Level.FINE, CLASS_NAME,  METHOD_NAME, 
	                "HttpException caught. storehouseUrl = "
	                    +  shUrl
	                    + ". Exception message = "
	                    + e.getMessage());
			// This only clears the fields so the getters don't report the failed import. No
			// request is sent, and the namespace and uploaded artifacts stay.
			deleteAppInfo();
			throw e ;
        } catch (IOException x) {
            logger.logp(Level.FINE, CLASS_NAME,  METHOD_NAME, 
                    "IOException caught. storehouseUrl = "
                        +  shUrl
                        + ". Exception message = "                        
                        + x.getMessage());
            
			deleteAppInfo();
        	throw new HttpException(400,getMessageForRequestLocale("ERROR_PROCESSING_ZIP"), x);          
        }

       // Create the app's Collection
        
        AppMgmtUtils.ensureCollection(shUrl.toString(), appID, appName,
                client, false);
         
        logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, "exiting");
        return ETag ;
    }        
    
    /**
     * Check whether a zip entry name contains a ".." path segment
     * @param name the zip entry name using '/' as separator
     * @return true if any segment of the name is ".."
     */
    private static boolean hasParentSegment(String name) {
        // split drops trailing empty strings. A leading '/' yields an empty first segment, which
        // does not match "..".
        for (String segment : name.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear the application id, name and URI
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void deleteAppInfo(){
        setAppID(null);
        setAppName(null);
        setAppURI(null);
        
        return ;
    }
    
    /**
     * create a namespace (app_ref) for storing all the application's artifacts
     * @return the id of the new application namespace
     * @throws HttpException 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String createAppNameSpace(URI shUrl, RestClient restClient) throws HttpException {
        final String METHOD_NAME = "createAppNameSpace";
        
        logger.logp(Level.FINEST, CLASS_NAME,  METHOD_NAME, "entering createAppNameSpace ");
        
        String appId = "";
 
        // client posts to containers to create a namespace; for the body "".
        String shBaseUrl =
            UriBuilder.fromUri(shUrl).segment("user").segment("applications").segment("")
                    .build().toString();
        Resource resource = restClient.resource(shBaseUrl);
        ClientResponse response = resource.post("");  

        if (response.getStatusCode() != 201) {
            logger.logp(Level.FINE, CLASS_NAME,  METHOD_NAME, 
                    "response status=" + response.getStatusCode() 
                    +  ". storehouseUrl=" + shUrl );
            // Any status other than 201 is passed on as the status of the HttpException.
            throw new HttpException(response.getStatusCode(),getMessageForRequestLocale("GENERATION_UNIQUE_NAMESPACE", shBaseUrl));
        }

        // A Location header is required here; if it is absent, the next line throws
        // NullPointerException.
        String location = response.getHeaders().getFirst(HttpHeaders.LOCATION);
        logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, 
                "location header:" + location);
        // the location ends with "/"; the app id is the last path segment before it
        int indx = location.lastIndexOf('/', location.length() - 2);
        appId = location.substring(indx + 1, location.length() -1);
        
        logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, "appId " + appId );
        setAppID(appId) ;
        
        String appURL = UriBuilder.fromUri(shUrl).segment("user").segment("applications")
                .segment(appId).build().toString(); 
        setAppURI(appURL);

        logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, "appURL " + appURL);

        logger.logp(Level.FINER, CLASS_NAME,  METHOD_NAME, "exiting createAppNameSpace ");

        return appId;
    }
    
    /**
     * Install the JSON entry to the storehouse.
     * @param client
     * @param url       the target URL in the storehouse
     * @param jsonObj
     * @return the response, or null if the PUT failed
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private ClientResponse installJsonEntry(RestClient client,
            String url, JSONArtifact jsonObj){
        final String method = "installJsonEntry";
        
        logger.logp(Level.FINEST, CLASS_NAME,  method, "entering installJsonEntry ");
        
        ClientResponse response = null;
        try {
            response = client.resource(url)
                .contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .put(jsonObj.toString().getBytes());
            logger.logp(Level.FINE, CLASS_NAME,  method, 
                        "PUT JSON artifact {0} to {1}; status code = {2}",
                        new Object[] {jsonObj, getAppURI(), response.getStatusCode()});
        } catch (Exception e) {
            logger.logp(Level.FINE, CLASS_NAME,  method, " put JSON artifact failed with exception "
                    + e.toString()
                    + ". url="
                    + url);                
        }
        
        logger.logp(Level.FINEST, CLASS_NAME,  method, "exiting installJsonEntry ");

        return response;
    }
    
    /**
     * Install artifacts (non-json) that are contained in a ZipEntry and InputStream to the storehouse.
     * @param client
     * @param shUrl       
     * @param zipEntryName     the full path or file name including the extension
     * @param zipEntry         the ZipEntry 
     * @param is               the InputStream
     * @throws IOException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void installNonJsonArtifacts(RestClient client,
            URI shUrl, String zipEntryName, ZipEntry zipEntry, InputStream is)
            throws IOException {

        final String method = "installNonJsonArtifacts";
    	
        logger.logp(Level.FINEST, CLASS_NAME,  method, "entering installNonJsonArtifacts ");

        // storehouse target for artifacts
        String storehouseUrl = UriBuilder
                .fromUri(shUrl)
                .segment("user").segment("applications")
                .segment(getAppID())
                .segment(zipEntryName).build().toString();
        
        ClientResponse response = client.resource(storehouseUrl)
                .contentType(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .put(new KeepOpenInputStream(is));
        
        // The status is only logged. A failed PUT does not stop the import.
        logger.logp(Level.FINE, CLASS_NAME,  method, 
                "PUT artifact file {0} to {1}; status code = {2}", 
                new Object[]{ zipEntryName, storehouseUrl, response.getStatusCode() });
        logger.logp(Level.FINEST, CLASS_NAME,  method, "exiting installNonJsonArtifacts");        
    }
    
    /**
     * Get the app_name
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getAppName() {
        return appName;
    }

    /**
     * set the app name
     * @param app_name  The app name to set.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setAppName(String app_name) {
        this.appName = app_name;
    }

    /**
     * Return the app ID
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getAppID() {
        return appID;
    }

    /**
     * Set the appID
     * @param app_id  The app_id to set.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setAppID(String app_id) {
        this.appID = app_id;
    }
    /**
     * Return the URI of the application
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getAppURI() {
        return appURI;
    }


    /**
     * Set the URI
     * @param appUrl  The app_url to set.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setAppURI(String appUrl) {
        this.appURI = appUrl;
    }


    /**
     * Passes every call to the wrapped stream except close, which does nothing.
     */
    private static class KeepOpenInputStream extends FilterInputStream {
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public KeepOpenInputStream(InputStream is) {
            super(is);
        }
    
        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public void close() throws IOException {
            // Do nothing, keep it open
        }
    }
		
	/**
	 * Find the requested key in the common messages bundle and format the string 
	 * with the specified parameters
	 * @param key The id of the message to retrieve
	 * @param args The substitution variables
	 * @return The formatted string
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getMessageForRequestLocale(String key, Object... args) {
		CommonServiceImpl csi = CommonServiceImpl.instance();
		if ( csi == null ) {
			// When no service instance exists, the message comes from the logger's bundle, and its
			// {0}, {1} placeholders are filled by MessageFormat.
			ResourceBundle bundle = logger.getResourceBundle();
			return MessageFormat.format(bundle.getString(key), args);
		}
		else {
			return csi.getMessageForRequestLocale("com.ibm.maestro.common.i18n.commonmessages", null, key, args);
		}
	}
	

}
