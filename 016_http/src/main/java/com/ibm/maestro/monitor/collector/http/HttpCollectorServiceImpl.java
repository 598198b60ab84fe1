package com.ibm.maestro.monitor.collector.http;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.collector.http.exception.HttpStatusException;
import com.ibm.maestro.monitor.collector.http.exception.NoRestClientException;
import com.ibm.maestro.monitor.collector.http.exception.NullResponseException;
import com.ibm.maestro.monitor.collector.http.i18n.I18NUtils;
import com.ibm.maestro.monitor.collector.http.util.UserDataHandler;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

/**
 * <p>
 * This class configures and extracts data from HTTP end point and returns it
 * to the Monitor Service for analysis or storage.
 * 
 * <p>
 * It accepts JSON object which includes the HTTP end point to retrieve, the
 * HTTP query used to retrieve it, the metadata file and the data handler that
 * processes the HTTP response.
 * <p>
 * Format of the JSON is:
 * <pre>
 * {"metafile":"path of metadata file",
 *  "url":"url",
 *  "query":"post data", // optional
 *  "datahandler":{"jardir": "jar location", "class": "class name", "method":"method name"} // optional
 * }
 * </pre>
 */
public class HttpCollectorServiceImpl implements ICollectorService {

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. " +
		"Licensed Materials - Property of IBM. US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private final static String CLASS_NAME = HttpCollectorServiceImpl.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.monitor.collector.http.i18n.CWZMOMessages");
	
	/** CommonService that provide REST client objects */
	private CommonService commonService = null;

	public static final String LABEL_METAFILE = "metafile";
	public static final String LABEL_URL = "url";
	public static final String LABEL_QUERY = "query";
	public static final String LABEL_USERDATA_HANDLER = "datahandler";
	
	public static final String LABEL_JAR_DIR = "jardir";
	public static final String LABEL_CLASS = "class";
	public static final String LABEL_METHOD = "method";
	
	/** This map stores the relationship between the external opaque identifier and the
	 *  configuration.
	 */
	private static ConcurrentHashMap<HttpConfig, String> configToId = null;

	/** This map stores the relationship between the external opaque identifier and the metafile
	 *  of configuration.
	 */
	private static ConcurrentHashMap<HttpConfig, String> metaToId = null;

	/** Map for configurations for HTTP data collection */
	private static ConcurrentHashMap<String,JSONObject> configs;
	
	/** Stores a map of metadata that has already been converted */
	private static ConcurrentHashMap<String,JSONObject> metadata;

	/** Stores dynamically loaded data handler processing user response into JSON*/
	private ConcurrentHashMap<String, UserDataHandler> userDataHandlers;	
    
    /**
	 * Most of HTTP configuration JSON objects are duplicates except for the dynamic
	 * part such as URL. The compareKeys is to contain the keys whose entries to use
	 * for compare some entries. If null, compare all entries.
	 */
	private static class HttpConfig {
		private final JSONObject config;
		/**
		 * The hash is taken once, when the object is built. The wrapped JSONObject must not change
		 * while it is a key in a map, or lookups will no longer find it.
		 */
		private final int hashCode;
		
		/**
		 * This holds only the URL key. Configs that share a URL are equal as keys whatever else
		 * they contain.
		 */
		static private final Set<String> HTTPKEYS = new HashSet<String>(Arrays.asList("url"));
		private final Set<String> compareKeys;
		
		/**
		 * @return return a map depends on the the compareKeys.
		 * If the compareKeys is null, return the JSONObject config directly.
		 * If the compareKeys is not null, return a map from the JSONObject containing only entries
		 *   whose keys contained in the compareKeys.
		 */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		private Map<?,?> getMap() {
			// A null key set means the whole JSONObject takes part in hashing and equality.
			if (compareKeys == null) {
				return config;
			}
			// The filtered copy is a plain HashMap. Map hash and equality depend only on entries,
			// so two copies with the same URL entry match.
			Map<Object,Object> map = new HashMap<Object,Object>();
			Set<Map.Entry<?,?>> entries = config.entrySet();
			for(Map.Entry<?,?> e : entries) {
				if (compareKeys.contains(e.getKey())) {
					map.put(e.getKey(), e.getValue());
				}
			}
			return map;
		}
		
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public HttpConfig(JSONObject config) {
			this(config, null);
		}

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public HttpConfig(JSONObject config, Set<String> compareKeys) {
			this.config = config;
			this.compareKeys = compareKeys;
			// Hash only the compared entries so that equal configs hash alike
			this.hashCode = getMap().hashCode();
		}

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof HttpConfig)) {
				return false;
			}

			if (o == this) {
				return true;
			}
			
			HttpConfig c = (HttpConfig)o;
			// This is a shortcut for two wrappers around the same JSONObject instance, skipping
			// the rebuild of the filtered maps.
			if (c.config == this.config && c.hashCode == this.hashCode) {
				return true;
			}
			
			// Use the processed JSONObject config.
			if (c.hashCode == this.hashCode && getMap().equals(c.getMap())) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.hashCode;
		}
		
	}
    
    /**
     * Default Constructor
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public HttpCollectorServiceImpl() {
    	logger.entering(CLASS_NAME,"HttpCollectorServiceImpl");
    	
    	// These four maps are static and shared by every instance. Only the first constructed
    	// instance creates them; later instances reuse the existing contents.
    	if (HttpCollectorServiceImpl.configToId == null) {
    		HttpCollectorServiceImpl.configToId = new ConcurrentHashMap<HttpConfig,String>();
    	}
    	if (HttpCollectorServiceImpl.metaToId == null) {
    		HttpCollectorServiceImpl.metaToId = new ConcurrentHashMap<HttpConfig,String>();
    	}
    	if (HttpCollectorServiceImpl.configs == null) {
    		HttpCollectorServiceImpl.configs = new ConcurrentHashMap<String,JSONObject>(); 
    	}
    	if (metadata == null) {
    		metadata = new ConcurrentHashMap<String,JSONObject>(); 
    	}
    	logger.exiting(CLASS_NAME, "HttpCollectorServiceImpl");

    }

    /**
	 * Create configuration for HTTP end point data collection.
	 * 
	 * @param config
	 *            -An JSON object pair Key,Value with String identifiers.
	 *   
	 *       	 "metafile": (Required)
	 *            Path of metadata file that 3rd party script collector uses to
	 *            create OpenHub JSONObjects from results of monitor scripts
	 *   \n     "url": (Required)string
	 *            URL of the sync query for the HTTP data.
	 *   \n     "query": optional
	 *            URL query string used for HTTP post data.
	 *   \n     "datahandler": optional
	 *            JSON including jar location of the class containing the method to process HTTP response
	 *           to JSON format.
	 *           Format: {"jardir":"jar location", "class": "class name", "method":"method name"}
	 * 
	 * @return unique identifier of given HTTP configuration or null if it was not possible that create the
	 * monitor for the given configuration.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String create(JSONObject config) {

    	logger.entering(CLASS_NAME, "create", config);
		// A null or empty config is rejected before any map is touched.
		if (config == null || config.isEmpty()) {
			logger.logp(Level.WARNING, CLASS_NAME, "create", "CWZMO2301W", "config");
			logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2302E", CLASS_NAME);
			logger.exiting(CLASS_NAME, "create", null);
			return null;
		}
		
		// checkConfig records the id in all the static maps before the data handler is loaded
		// below.
		String uniqueId = checkConfig(config);

		// An empty id is normalised to null, so callers need to test only for null.
		if (uniqueId == null || uniqueId.isEmpty()) {
			logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2303E", CLASS_NAME);
			uniqueId = null;
		}
		else {
	        logger.logp(Level.INFO, CLASS_NAME, "create", "CWZMO2318I", uniqueId);			
		}
        
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "create", "create() called with config = {0}", config);
        }
		
		/**
		 * Load the data handler that processes the HTTP response
		 */
        if (userDataHandlers == null){
        	userDataHandlers = new ConcurrentHashMap<String, UserDataHandler>();
        }
        UserDataHandler dataHandler=null;
        try {
        	// A MalformedURLException or FileNotFoundException from building the handler aborts
        	// create with null.
        	dataHandler=new UserDataHandler((JSONObject)config.get(LABEL_USERDATA_HANDLER));
		} catch (MalformedURLException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "222", this , new Object[]{config});
	        if (uniqueId != null) {
	        	removeConfig(uniqueId);
	        }
			logger.logp(Level.WARNING, CLASS_NAME, "create", "CWZMO2304E", (JSONObject)config.get(LABEL_USERDATA_HANDLER));
			logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2302E", e.getMessage()); 
			logger.exiting(CLASS_NAME, "create", null);
			return null;
		} catch (FileNotFoundException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "229", this , new Object[]{config});
	        if (uniqueId != null) {
	        	removeConfig(uniqueId);
	        }
			logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2302E", e.getMessage()); 
			logger.exiting(CLASS_NAME, "create", null);       
			return null;
		}
        // The handler is built even when checkConfig failed, but it is stored only under a valid
        // id. In that case create still returns null.
        if (uniqueId != null) {
        	userDataHandlers.put(uniqueId, dataHandler);
        }
        
		return uniqueId; 
	}
	
		
	/** Check if this is a new configuration or duplicate of an existing configuration.
	 * @param config	HTTP configuration
	 * @return if uniqueId can be generated successfully, return generated uniqueId; 
	 * if the configuration is invalid or a duplicate, return null.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String checkConfig(JSONObject config) {
    	logger.entering(CLASS_NAME, "checkConfig", config);
    	
    	String metafile = (String) config.get(LABEL_METAFILE);
    	if (metafile == null || metafile.trim().isEmpty()) {
    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2314E", LABEL_METAFILE);
    		logger.exiting(CLASS_NAME, "checkConfig", null);
    		return null;
		}

    	JSONObject meta = readJSONFile(metafile);
    	// An empty metadata object is rejected the same way as an unreadable file.
    	if (meta == null || meta.isEmpty()) {
    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2315E", metafile);
    		logger.exiting(CLASS_NAME, "checkConfig", null);
    		return null;
		}
		
    	String uniqueId = null;
    	
    	String url = (String) config.get(LABEL_URL);
    	if (url == null || url.trim().isEmpty()) {
    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2314E", LABEL_URL);
    		logger.exiting(CLASS_NAME, "checkConfig", null);
    		return null;
		}
    	logger.logp(Level.INFO, CLASS_NAME, "checkConfig", I18NUtils.format("CWZMO2316I", LABEL_URL, url));
 	
    	/**
    	 *  Verify the data handler entries are specified.
    	 */
    	JSONObject responseHandler = (JSONObject) config.get(LABEL_USERDATA_HANDLER);
        // The handler block is optional. When it is present, jardir, class and method must each be
        // non-blank, or the config is rejected.
        if (responseHandler != null) {
        	
    		String jarDir=(String)responseHandler.get(LABEL_JAR_DIR);
    		if(jarDir==null || jarDir.trim().isEmpty()){
    	    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2314E", LABEL_JAR_DIR);
    	    		logger.exiting(CLASS_NAME, "checkConfig", null);
    	    		return null;
    		}
    		logger.logp(Level.INFO, CLASS_NAME, "checkConfig", I18NUtils.format("CWZMO2316I",LABEL_JAR_DIR, jarDir));
    		
        	String clz=(String)responseHandler.get(LABEL_CLASS);
        	if(clz==null || clz.trim().isEmpty()){
            		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2314E", LABEL_CLASS);
            		logger.exiting(CLASS_NAME, "checkConfig", null);
            		return null;
        	}
    		logger.logp(Level.INFO, CLASS_NAME, "checkConfig", I18NUtils.format("CWZMO2316I",LABEL_CLASS, clz));
        	
    		String method=(String)responseHandler.get(LABEL_METHOD);
    		if(method==null || method.trim().isEmpty()){
    	    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2314E", LABEL_METHOD);
    	    		logger.exiting(CLASS_NAME, "checkConfig", null);
    	    		return null;
    		}
    		
    		logger.logp(Level.INFO, CLASS_NAME, "checkConfig", I18NUtils.format("CWZMO2316I",LABEL_METHOD, method));

        }

    	// The starting id is the hash of the whole config, so two configs with identical content
    	// start from the same id; the probe at the configs map below resolves any clash.
    	uniqueId = String.valueOf(config.hashCode());
    	/**
    	 * A configuration with the same URL or the same metadata as an existing one is rejected.
    	 */
    	HttpConfig http = new HttpConfig (config, HttpConfig.HTTPKEYS);
    	// Uniqueness is checked in two steps. First the URL alone: HTTPKEYS holds only "url", so
    	// two configs with the same URL clash even if their metafile, query or handler differ.
    	if (configToId.putIfAbsent(http, uniqueId) != null) {
    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2317E");
    		logger.exiting(CLASS_NAME, "checkConfig", null);
    		return null;
    	}
    	
    	// Second, the whole parsed metadata object is compared. A clash here undoes the URL entry
    	// just added, so a rejected config leaves no reservation behind.
    	HttpConfig metaConfig = new HttpConfig (meta);
    	if (metaToId.putIfAbsent(metaConfig, uniqueId) != null) {
    		configToId.remove(http);
    		logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2331E");
    		logger.exiting(CLASS_NAME, "checkConfig", null);
    		return null;
    	}
    	
    	// If the id is already in use, ids are probed upward from the hash. For example, if 41 is
    	// taken, "42", "43" and so on are tried. The int increment wraps from Integer.MAX_VALUE to
    	// Integer.MIN_VALUE. Both reverse maps are then re-pointed at the id that was actually
    	// stored, so all maps agree on one id.
    	if (configs.putIfAbsent(uniqueId, config) != null) {
    		int sub = config.hashCode();
    		do {
    			uniqueId = String.valueOf(++sub);
    		} while (configs.putIfAbsent(uniqueId, config) != null);
    		configToId.put(http, uniqueId);
    		metaToId.put(metaConfig, uniqueId);
    	}
    	
    	if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "checkConfig", 
					  I18NUtils.formatMsg("Script collector {0} is using metadata {1}", uniqueId, meta));
		}
    	
    	metadata.put(uniqueId, meta);
    	logger.exiting(CLASS_NAME, "checkConfig", uniqueId);
    	return uniqueId;
	}

    
	
	/**
	 * @return Metadata formatted as required by Monitor Service
	 * @param uniqueId configuration ID
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getMetadata(String uniqueId) {
		logger.entering(CLASS_NAME, "getMetadata", uniqueId);
		JSONObject meta = null;
		
		if (uniqueId == null || uniqueId.trim().isEmpty()) {
			logger.logp(Level.WARNING, CLASS_NAME, "getMetadata", "CWZMO2320W", "uniqueId");
			logger.exiting(CLASS_NAME, "getMetadata", meta);
			return meta;
		}

		meta = metadata.get(uniqueId);
		// An empty stored metadata object is reported the same way as a missing one, and null is
		// returned.
		if (meta == null || meta.isEmpty()) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetadata", "CWZMO2321E", uniqueId);
			meta = null;
		}
		
		logger.exiting(CLASS_NAME, "getMetadata", meta);

		return meta;
	}
	
	/**
	 * Send the configured HTTP request and process the response with the configured data handler.
	 *
	 * @param uniqueId - Unique ID of the configuration which is maintained by this service.
	 * @return JSONObject produced by the data handler, with an "FFDC" entry on failure.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getMetrics(String uniqueId) {
		logger.entering(CLASS_NAME, "getMetrics", uniqueId);
		
		JSONObject data = null;
		JSONObject ffdc = null;
		
		// A blank id returns null with no FFDC entry, unlike the failures further down.
		if (uniqueId == null || uniqueId.trim().isEmpty()) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2307E", "uniqueId");
			logger.exiting(CLASS_NAME, "getMetrics", data);
			return data;
		}
		
    	JSONObject config = configs.get(uniqueId);
		if (config == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2307E", "uniqueId");
			logger.exiting(CLASS_NAME, "getMetrics", data);
			return data;
		}
		String url = (String) config.get(LABEL_URL);
		String query = null;
		
		// A blank query counts as absent, which makes the request a GET instead of a POST.
		if (config.get(LABEL_QUERY) != null && !((String) config.get(LABEL_QUERY)).trim().isEmpty()) {
			query = (String) config.get(LABEL_QUERY);
		}
		
		String response = null;
		try{
			response = httpRequest(url, query);
		} catch (HttpStatusException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "422", this , new Object[]{uniqueId});
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2343E", e.getStatusCode());			
			ffdc = I18NUtils.formatFFDCJSON(Level.SEVERE, CLASS_NAME, "getMetrics", null, "CWZMO2343E", e.getStatusCode());
		} catch (NoRestClientException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "427", this , new Object[]{uniqueId});			
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2341E");
			ffdc = I18NUtils.formatFFDCJSON(Level.SEVERE, CLASS_NAME, "getMetrics", null, "CWZMO2341E");
		} catch (NullResponseException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "431", this , new Object[]{uniqueId});			
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2342E");
			ffdc = I18NUtils.formatFFDCJSON(Level.SEVERE, CLASS_NAME, "getMetrics", null, "CWZMO2342E");
		} catch (Exception e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "435", this , new Object[]{uniqueId});			
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2342E");
			ffdc = I18NUtils.formatFFDCJSON(Level.SEVERE, CLASS_NAME, "getMetrics", null, "CWZMO2342E");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getMetrics", "HTTP response of "+url+":"+query, response);
		}
		
		/**
		 * read user data
		 */
		UserDataHandler userDataHandler = userDataHandlers.get(uniqueId);
		if (userDataHandler != null) {
				data = userDataHandler.process(response);
			if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getMetrics", "user data process into JSON ", data);
			}
			// The handler's own FFDC entry, or null, replaces any request error set above. The
			// handler is called even when the request failed and response is null.
			ffdc = (JSONObject)data.get("FFDC");
			if (ffdc != null) {
				// The record is logged under the class and method named in the handler's FFDC
				// entry, not under this class.
				logger.logp(Level.SEVERE, (String)ffdc.get("class"), (String)ffdc.get("method"), "CWZMO2325E", (String)ffdc.get("message"));				
			}
		}
		else{
			logger.logp(Level.SEVERE, CLASS_NAME, "getMetrics", "CWZMO2308E");
			ffdc = I18NUtils.formatFFDCJSON(Level.SEVERE, CLASS_NAME, "getMetrics", null, "CWZMO2308E");
			logger.exiting(CLASS_NAME, "getMetrics", ffdc);
		}
		
		// Any error ends up as an "FFDC" entry. A fresh object is created when there is no data to
		// attach it to.
		if (ffdc != null) {
			if (data == null) {
				data = new JSONObject();
			}
			data.put("FFDC", ffdc);
		}
		
		logger.exiting(CLASS_NAME, "getMetrics", data);
		return data;
	}
	
	/**
	 * Delete the specified monitor configuration.
	 * Set the id to "all" to delete all configurations
	 * 
	 * @param uniqueId
	 *            configuration ID
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void delete(String uniqueId) {
		logger.entering(CLASS_NAME, "delete", uniqueId);
		
		// A blank id does nothing. The literal "all" is handled in removeConfig.
		if (uniqueId == null || uniqueId.trim().isEmpty()) {
			logger.logp(Level.WARNING, CLASS_NAME, "delete", "CWZMO2309W", "uniqueId");
	    	logger.exiting(CLASS_NAME, "delete", "uniqueId is null or empty, no action taken.");
	    	return;
		}
		
		removeConfig (uniqueId);
		
		logger.exiting(CLASS_NAME, "delete");
	}
	
	/**
	 * Remove a configuration
	 * Also remove the relationship between external HTTP collection configurations and the internally used id
	 * @param uniqueId
	 * @return true if all the configurations has been removed successfully
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean removeConfig (String uniqueId) {
		boolean brc = true;
		
		// The "all" check ignores case. Removing entries while iterating the key set is allowed
		// because ConcurrentHashMap iterators are weakly consistent. This branch returns true
		// whatever the individual removals report.
		if ("all".equalsIgnoreCase(uniqueId)) {
			Set<String> ids = configs.keySet();
			for (String id : ids) {
				removeConfig(id);
			}
			return brc;
		}
		
		JSONObject tempObj = metadata.remove(uniqueId);
		if (tempObj == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "removeConfig", "CWZMO2319W", uniqueId );
			brc = false;
		}
		else if (!metaToId.remove(tempObj, uniqueId)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "removeConfig", 
						  I18NUtils.formatMsg("Removing metadata {0} using id {1}", tempObj, uniqueId ));
			}
			Set<Map.Entry<HttpConfig,String>> entries = metaToId.entrySet();
			Iterator<Map.Entry<HttpConfig,String>> it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry<HttpConfig,String> e = it.next();
				if (uniqueId.equals(e.getValue())) {
					it.remove();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "removeConfig", 
								  I18NUtils.formatMsg("Removed metadata {0} using id {1}", e.getKey().config, uniqueId ));
					}
				}
			}
		}

		tempObj = configs.get(uniqueId);
		if (tempObj == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "removeConfig", "CWZMO2310W", uniqueId );
			brc = false;
		}
		else if (!configToId.remove(new HttpConfig(tempObj, HttpConfig.HTTPKEYS), uniqueId)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "removeConfig", 
						  I18NUtils.formatMsg("Removing config using id {0}", uniqueId ));
			}
			Set<Map.Entry<HttpConfig,String>> entries = configToId.entrySet();
			Iterator<Map.Entry<HttpConfig,String>> it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry<HttpConfig, String> e = it.next();
				String id = e.getValue();
				if (uniqueId.equals(id)) {
					it.remove();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "removeConfig", 
								  I18NUtils.formatMsg("Removed config using id {0}", uniqueId ));
					}
				}
			}
		}
		
		// The config and its handler are removed even when an earlier step found nothing. In that
		// case the return value is false.
		tempObj = configs.remove(uniqueId);
		if (userDataHandlers != null) {
			userDataHandlers.remove(uniqueId);
		}
		
		return brc;
	}

    
	/**
	 * Make Http request and get the response
	 * @param URL			Http/Https URL
	 * @param query			query string
	 * @return				HTTP response
	 * @throws HttpStatusException 
	 * @throws NoRestClientException 
	 * @throws NullResponseException 
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String httpRequest(String URL, String query) throws HttpStatusException, NoRestClientException, NullResponseException {
    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "httpRequest", new Object[] { URL });
        }
    	    	
		String respContent = null;
		RestClientx client = null;
		
		try {
            // setCommonService must have run before any metrics are fetched; until then the field
            // is null.
            client = commonService.getRestClient();
            if (client == null) {
                logger.logp(Level.SEVERE, CLASS_NAME, "httpRequest", "CWZMO2311E");
                throw new NoRestClientException();
            }
            
        Resource resource = client.resource(URL);

        ClientResponse response = null;
        // With no query the request is a GET. Otherwise the query string is sent as the POST body.
        // Both ask for text/plain.
        if (query == null) {
            response = resource.accept("text/plain").get();
        }
        else {
            response = resource.accept("text/plain").post(query);
        }
        
        if (response == null) {
            throw new NullResponseException();
        }
        
        // Only status 200 counts as success. Any other code, including other 2xx codes, is raised
        // as HttpStatusException.
        if (response.getStatusCode() != 200) {
            logger.logp(Level.WARNING, CLASS_NAME, "httpRequest", "CWZMO2313W", response.getStatusCode());
            throw new HttpStatusException(response.getStatusCode());
        }

        // Right now just get the response as a string
		respContent = response.getEntity(String.class);
		  
        } finally {
		    // The client is closed on every path, including after the exceptions thrown above.
		    if (client != null) {
		        client.close();
		    }
		}
		
		logger.exiting(CLASS_NAME, "httpRequest", respContent);
		return respContent;
	}
  
	/**
	 * Read JSON object from file.
	 * 
	 * @param filename
	 *            File name to read JSON objects from.
	 * @return JSONObject
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected static JSONObject readJSONFile(String filename) {
		logger.entering(CLASS_NAME, "readJSONFile", filename);
		JSONObject obj = null;
		File file = null;

		try {
			// Null or blank names, missing files, files whose top level is not an object, parse
			// errors and empty objects all yield null. A JSON array at the top level fails the
			// cast and is caught below.
			if (filename != null && !filename.trim().isEmpty()) {
				file = new File(filename);
				if (file == null || !file.exists()) {
					logger.logp(Level.WARNING, CLASS_NAME, "readJSONFile", I18NUtils.format("CWZMO2323E", filename, "file not exits"));
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "readJSONFile", "ctp: JSON file " + file
							+ " not found in current dir " + new File("").getAbsolutePath());
					}
					logger.exiting(CLASS_NAME, "readJSONFile", obj);
					return obj;
				}
				obj = (JSONObject) readJSONFromFile(file);
				if (obj == null || obj.isEmpty()) {
					obj = null;
				}
			}
		} catch (Exception e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "665", null , new Object[]{filename});			
			logger.logp(Level.WARNING, CLASS_NAME, "readJSONFile",
					I18NUtils.format("CWZMO2323E", filename, e.getMessage()));
		} finally {
			file = null;
		}

		logger.exiting(CLASS_NAME, "readJSONFile", obj);
		return obj;
	}

	/**
	 * Read JSON from file.
	 * 
	 * @param file
	 *            File to read JSON objects from.
	 * @return JSONArtifact
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected static JSONArtifact readJSONFromFile(File file) {
		logger.entering(CLASS_NAME, "readJSONFromFile", file);

		FileReader reader = null;
		JSONArtifact artifact = null;

		// Every failure is logged and returns null. The reader is closed in all cases.
		try {
			reader = new FileReader(file);
			artifact = JSON.parse(reader);
		} catch (FileNotFoundException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "692", null , new Object[]{file});
			logger.logp(Level.WARNING, CLASS_NAME, "readJSONFromFile",
					I18NUtils.format("CWZMO2323E", file, e.getMessage()));
		} catch (NullPointerException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "695", null , new Object[]{file});
			logger.logp(Level.WARNING, CLASS_NAME, "readJSONFromFile",
					I18NUtils.format("CWZMO2323E", file, e.getMessage()));
		} catch (IOException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "698", null , new Object[]{file});
			logger.logp(Level.WARNING, CLASS_NAME, "readJSONFromFile", 
					I18NUtils.format("CWZMO2323E", file, e.getMessage()));
		} catch (Exception e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "701", null , new Object[]{file});
			logger.logp(Level.WARNING, CLASS_NAME, "readJSONFromFile", 
					I18NUtils.format("CWZMO2323E", file, e.getMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();	
				} catch (Exception e) {
			        FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.http.HttpCollectorServiceImpl", "708", null , new Object[]{file});
				}
				reader = null;
			}
		}
		
		logger.exiting(CLASS_NAME, "readJSONFromFile", artifact);
		return artifact;
	}
	
	
	@SuppressWarnings("unused")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static boolean fileExists(String path) {
		return (new File(path)).exists();
	}	
    
    /**
     * Set CommonService
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setCommonService (CommonService commonService) {
        this.commonService = commonService;
    }
    
    /**
     * unset CommonService
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetCommonService (CommonService commonService) {
        // The argument is ignored; the field is always cleared.
        this.commonService = null;
    }
    

    /**
     * Mock configuration for testing
     */
    @SuppressWarnings({ "unused", "rawtypes", "unchecked" })
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private JSONObject mockConfig(){
    	JSONObject config=new JSONObject();
    	config.put("url","http://localhost:9080/wasPerfTool/servlet/perfservlet");
    	
    	JSONObject formatter=new JSONObject();
    	config.put("datahandler", formatter);
    	formatter.put("jardir", "/root/WASResponse.jar");
    	formatter.put("class", "com.ibm.maestro.was.perf.formatter.Transformer");
    	formatter.put("method", "PMIStatToIWDMetrics");
    	
    	return config;
    }
    
}
