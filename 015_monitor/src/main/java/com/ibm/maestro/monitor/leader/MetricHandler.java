package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.i18n.I18NUtils;
import com.ibm.maestro.monitor.leader.storage.MetricStorageUtility;
import com.ibm.maestro.monitor.leader.storage.StorageHandler;
import com.ibm.maestro.monitor.leader.transformer.TransformerUtil;
import com.ibm.maestro.monitor.util.DeploymentUtil;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Metric data handler<br/>
 * Responsible for transforming metric data to generic format and storing into cache and memory. 
 */

public class MetricHandler implements IDataHandler {

	/** Internal cache handler */
	private CacheHandler cacheHandler = null;
	
	/** Internal storage handler */
	private StorageHandler storageHandler = null;
	
	/** Metric service instance */
	private final IMetricService metricService;
	
	/** Remembers current initialization status */
	private volatile boolean isInit = false;
	
	// logger infrastructure
	private static final String CLASS_NAME = MetricHandler.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

	/**
	 * This constructor saves the reference to current {@link IMetricService} instance.<br/>
	 * The caller is expected to call {@link MetricHandler#init()} upon creation 
	 * 
	 * @param ms - reference to current {@link IMetricService} instance
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MetricHandler(IMetricService ms) {
		// The service is kept for the StorageHandler created in init(); the handler is unusable
		// until init() runs.
		metricService = ms;
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#init()
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void init() {
		// Repeated calls are no-ops while initialized; after close() a new call builds fresh
		// handlers.
		if (!isInit) {
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0414I", "CacheHandler");
			cacheHandler = new CacheHandler();
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0414I", "StorageHandler");
			storageHandler = new StorageHandler(true, false, metricService, null);
			isInit = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#close()
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void close() {
		if (isInit) {
			// The flag is cleared before the handlers are nulled, so readers that check it from
			// now on return early instead of reaching a null handler.
			isInit = false;
			logger.logp(Level.INFO, CLASS_NAME, "close", "CWZMO0415I", "CacheHandler");
			
			cacheHandler.clear();
			cacheHandler = null;
			logger.logp(Level.INFO, CLASS_NAME, "close", "CWZMO0415I", "StorageHandler");
			
			storageHandler.clear();
			storageHandler = null;
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#listServers()
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<String> listServers() {
		// Before init() or after close() the list methods return null without logging, unlike the
		// get and update methods.
		if (!isInit) {
			return null;
		}
		return cacheHandler.listServers();
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#listRoles()
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<String> listRoles() {
		if (!isInit) {
			return null;
		}
		return cacheHandler.listRoles();
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#listServerCategories(java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<String> listServerCategories(String serverName) {
		if (!isInit) {
			return null;
		}
		return cacheHandler.listServerCategories(serverName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#listRoleCategories(java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public List<String> listRoleCategories(String roleName) {
		if (!isInit) {
			return null;
		}
		return cacheHandler.listRoleCategories(roleName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#update(com.ibm.json.java.JSONObject)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void update(JSONObject postedMetrics) {
		// The timestamp is taken once per post, so every category split out of the same post
		// carries the same time_stamp.
		final long timestamp = System.currentTimeMillis();
		String serverName = null;
		
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0416E");
			return;
		}
		if (postedMetrics == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "update", "CWZMO0437W");
			return;
		}
		
		// Read metric version, defaulting to 2
		long version = 2;
		if (postedMetrics.get("version") != null) {
			// A posted version of 3.7 is truncated to 3 by longValue(); a non-numeric value throws
			// ClassCastException here, before anything is stored.
			version = ((Number) postedMetrics.get("version")).longValue();
		}
		
		//Verify server_name
		if (postedMetrics.get("server_name") != null) {
			serverName = postedMetrics.get("server_name").toString();
		}

		// A post without server_name is rejected, since every cache and storage entry is keyed by
		// server.
		if (serverName == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0417E");
			return;
		}
		
		//get role_name if is exist
		String roleName = null;
		if (postedMetrics.get("role_name") != null) {
			roleName = postedMetrics.get("role_name").toString();
		}

		//Get private ip if is exist
		String privateIP = null;
		if (postedMetrics.get("private_ip") != null) {
			privateIP = postedMetrics.get("private_ip").toString();
		}

		//Add additional metrics properties: timestamp and version
		postedMetrics.put("time_stamp", timestamp);
		postedMetrics.put("version", version);

		
		//update metric by category
		List<JSONObject> metrics = TransformerUtil.toGenericMetric(postedMetrics);
		// A post that yields no generic metrics is dropped silently.
		if ( (metrics == null) || (metrics.isEmpty())) {
			return;
		}
		for (JSONObject metric : metrics) {
			String metricCategory = null;
			// A missing category is passed on as null; makeCacheEntry then finds no matching
			// sub-object and the metric is skipped.
			if (metric.get("category") != null) {
				metricCategory = metric.get("category").toString();
			}
			update(metric, serverName, roleName, privateIP, metricCategory);
		}
		
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#update(com.ibm.json.java.JSONObject, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void update(JSONObject metric, String serverName, String roleName, String privateIP, String metricCategory) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0416E");
			return;
		}

		if (metric == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "update", "CWZMO0418W", metricCategory);
			return;
		}

		// A role name routes the metric to role storage only; the private IP is used only on the
		// server path, and is dropped when a role is present.
		if (roleName == null) {
			updateServer(metric, serverName, privateIP, metricCategory);
		} else {
			updateRole(metric, serverName, roleName, metricCategory);
		}
		// The cache dump is built only when FINEST is enabled, as it walks the whole cache.
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "update", "Dumping current cache content");
			cacheHandler.logCacheContent(Level.FINEST);
		}
	}

	/**
	 * Update specified server metric category.<br/>
	 * Performs basic validation of input parameters (non-null, non-empty) and stores the metric data into proper cache location.<br/>
	 * 
	 * @param metric Metric JSON to store
	 * @param serverName server name to associate with
	 * @param privateIP  IP address of the associated server
	 * @param metricCategory Metric category (server type)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected synchronized void updateServer(JSONObject metric, String serverName, String privateIP, String metricCategory) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "updateServer", "CWZMO0416E");
			return;
		}
		
		// Server updates also reject an empty metric here; role updates rely on makeCacheEntry for
		// that check.
		if ((metric == null) || (metric.isEmpty())) {
			logger.logp(Level.SEVERE, CLASS_NAME, "updateServer", "CWZMO0419E", serverName);
			return;
		}

		// create cache entry
		JSONObject entry = makeCacheEntry(metric, metricCategory);
		if (entry == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "updateServer", "CWZMO0420W", metricCategory);
			return;
		}
		cacheHandler.updateServerCategory(entry, serverName, metricCategory);
		// The cache is updated before storage; storage gets a null role to mark a server-level
		// entry.
		storageHandler.update(entry, serverName, null, metricCategory);
	}

	/**
	 * Update specified role metric category.<br/>
	 * Performs basic validation of input parameters (non-null, non-empty) and stores the metric data into proper cache location.<br/>
	 * 
	 * @param metric Metric JSON to store
	 * @param serverName server name to associate with
	 * @param roleName role that server is associated with
	 * @param metricCategory Metric category (server type)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected synchronized void updateRole(JSONObject metric, String serverName, String roleName, String metricCategory) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "updateRole", "CWZMO0416E");
			return;
		}
		
		// create cache entry
		JSONObject entry = makeCacheEntry(metric, metricCategory);
		if (entry == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "updateRole", "CWZMO0421W", metricCategory);
			logger.logp(Level.FINE, CLASS_NAME, "updateRole", I18NUtils.formatMsg("Failed to create server metric cache entry for category {0} from metric JSON {1}", metricCategory, metric));
			return;
		}
	
		cacheHandler.updateRoleCategory(entry, serverName, roleName, metricCategory);
		// Cache and storage receive the same entry object.
		storageHandler.update(entry, serverName, roleName, metricCategory);
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#getServer(java.lang.String, java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getServer(String serverName, String category) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getServer", "CWZMO0416E");
			return null;
		}
		return cacheHandler.getServerCategory(serverName, category);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#getRole(java.lang.String, java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getRole(String roleName, String category) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getRole", "CWZMO0416E");
			return null;
		}
		return cacheHandler.getRoleCategory(roleName, category);
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#getStorageUtility(java.lang.String, java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MetricStorageUtility getStorageUtility(String serverName, String category) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getStorageUtility", "CWZMO0416E");
			return null;
		}
		return storageHandler.getMetricStorageUtility(serverName, category);	
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#removeServer(java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void removeServer(String server) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "removeServer", "CWZMO0416E");
			return;
		}
		// Every role in the current deployment is removed, not just roles tied to this server,
		// before the server's own cache and storage entries.
		Deployment deployment = DeploymentUtil.getDeployment();
		List<Role> roles = deployment.getRoles();
		for (Role role : roles) {
			removeRole(role.getRoleId());
		}
		cacheHandler.removeServer(server);
		storageHandler.removeServer(server);
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.monitor.leader.IDataHandler#removeRole(java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void removeRole(String role) {
		if (!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "removeRole", "CWZMO0416E");
			return;
		}
		cacheHandler.removeRole(role);
		storageHandler.removeRole(role);
	}
	
	/**
	 * Create a cache JSON entry based on supplied input with some preliminary validation performed
	 * 
	 * @param metric Metric JSON to store
	 * @param metricCategory Metric category (server type)
	 * @return JSON set with category metrics
	 */	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private JSONObject makeCacheEntry(JSONObject metric, String metricCategory) {
		JSONObject category = null;
		if ( (metric == null) || (metric.size() == 0)) {
			logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0422W", metricCategory);
		} else {	
			JSONObject content = (JSONObject) metric.get("content");
			if ( (content == null) || (content.size() == 0)) {
				logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0423W", "content");
			} else {
				// The cache entry is the sub-object of content keyed by the category name, not the
				// whole metric.
				category = (JSONObject) content.get(metricCategory);
					// An empty category object is logged but still returned and stored by the
					// caller; only a missing metric, missing or empty content, or missing category
					// yields null.
					if ((category == null) || (category.size() == 0)) {
					logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0428W", metricCategory);
				}
			}
		}
		return category;

	}
}
