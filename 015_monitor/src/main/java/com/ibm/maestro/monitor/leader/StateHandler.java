/*
 * Keeps the latest state metrics for servers and roles in an in-memory CacheHandler, behind the
 * IDataHandler interface. init must run before any other call; until then, or after close, reads
 * return null and writes are logged and dropped. The five-argument update picks the server or role
 * path by whether roleName is null, uses makeCacheEntry to pull the category's object out of the
 * metric's "content", and stores it. removeServer also removes each role the deployment lists for
 * that instance. Static helpers build the raw and wrapped STATE metrics.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.monitor.core.MetricUtil;
import com.ibm.maestro.monitor.leader.storage.MetricStorageUtility;
import com.ibm.maestro.monitor.util.DeploymentUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client access point to the in memory state handler
 *
 */
public class StateHandler implements IDataHandler
{
	static final long serialVersionUID = 7891253503863497830L;

	private final static String CLASS_NAME = StateHandler.class.getCanonicalName();
    /**
     * The logger is tied to a message bundle, so keys such as CWZMO0416E are looked up there
     * rather than logged as literal text.
     */
    private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Created by init and emptied by close; every public method checks isInit before it touches
     * this cache.
     */
    private CacheHandler stateHandler = null;
    /**
     * Volatile, so the unsynchronized readers below see the value last written by the synchronized
     * init and close.
     */
    private volatile boolean isInit   = false;

	public StateHandler() {
	}

	public synchronized void init() {
		if (!isInit)
		{
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0414I", "StateHandler");
			stateHandler = new CacheHandler();
			isInit = true;
		}
	}

	public synchronized void close() {
		if (isInit)
		{
		    // The flag is cleared before the cache is emptied, so calls that check it from then on
		    // return early instead of reading a cache that is being cleared.
		    isInit = false;
			logger.logp(Level.INFO, CLASS_NAME, "close", "CWZMO0415I", "StateHandler");
			stateHandler.clear();
		}
	}

    public List<String> listServers()
    {
        // Before init the list methods return null, not an empty list, so callers must check for
        // null.
        if (!isInit)
            return null;
        return stateHandler.listServers();
    }

    public List<String> listRoles()
    {
        if (!isInit)
            return null;
        return stateHandler.listRoles();
    }

	public List<String> listServerCategories(String serverName)
	{
	    if (!isInit)
	        return null;
	    return stateHandler.listServerCategories(serverName);
	}

	public List<String> listRoleCategories(String roleName)
	{
	    if (!isInit)
	        return null;
	    return stateHandler.listRoleCategories(roleName);
	}

    /**
     * This overload stores nothing; only the five-argument update writes to the cache.
     */
    public void update(JSONObject postedMetrics) {
		logger.logp(Level.FINE, CLASS_NAME, "update", "Unsupported call for StateHandler");
	}

    /**
     * Synchronized, so writes don't interleave with init or close; a null roleName stores the
     * metric under the server alone, otherwise under the role and its server.
     */
    public synchronized void update(JSONObject metric, String serverName, String roleName, String privateIP, String metricCategory)
    {
        if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0416E");
            return;
        }

        if (metric == null) {
            logger.logp(Level.WARNING, CLASS_NAME, "update", "CWZMO0418W", metricCategory);
            return;
        }

        if (roleName == null) {
            updateServer(metric, serverName, metricCategory);
        } else {
            updateRole(metric, serverName, roleName, metricCategory);
        }

        // The whole cache is dumped only when FINEST is enabled, so the dump costs nothing at
        // normal log levels.
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, "update", "Dumping current cache content");
            stateHandler.logCacheContent(Level.FINEST);
        }
	}

	protected void updateServer(JSONObject metric, String serverName, String metricCategory)
	{
	    // The init check is repeated because this protected method can be reached without going
	    // through update.
	    if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "updateServer", "CWZMO0416E");
            return;
        }

		JSONObject entry = makeCacheEntry(metric, metricCategory);
		// Only a null entry stops the write; an empty category object passes this check and is
		// stored after makeCacheEntry's warning.
		if (entry == null) {
			logger.logp(Level.WARNING, CLASS_NAME, "updateServer", "CWZMO0420W", metricCategory);
			return;
		}

        stateHandler.updateServerCategory(entry, serverName, metricCategory);
	}

	protected void updateRole(JSONObject metric, String serverName, String roleName, String metricCategory) {
        if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "updateRole", "CWZMO0416E");
            return;
        }

	    JSONObject entry = makeCacheEntry(metric, metricCategory);
	    if (entry == null) {
	        logger.logp(Level.WARNING, CLASS_NAME, "updateRole", "CWZMO0421W", metricCategory);
	        return;
	    }
	    stateHandler.updateRoleCategory(entry, serverName, roleName, metricCategory);
    }

    public JSONObject getServer(String serverName, String category) {
        if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getServer", "CWZMO0416E");
            return null;
        }
        return stateHandler.getServerCategory(serverName, category);
    }

    public JSONObject getRole(String roleName, String category) {
        if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getRole", "CWZMO0416E");
            return null;
        }
        return stateHandler.getRoleCategory(roleName, category);
    }

	public void removeServer(String server) {
        if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "removeServer", "CWZMO0416E");
            return;
        }

        // The deployment's roles for this instance are removed by role id first, then the server
        // itself.
        Deployment deployment = DeploymentUtil.getDeployment();
        List<Role> roles = deployment.getRolesByInstance(server);
        for (Role role : roles)
            removeRole(role.getRoleId());

        stateHandler.removeServer(server);
	}

	public void removeRole(String role) {
		if (!isInit)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "removeRole", "CWZMO0416E");
            return;
        }
        stateHandler.removeRole(role);
	}

    @Override
    public MetricStorageUtility getStorageUtility(String serverName, String category) {
        logger.logp(Level.FINE, CLASS_NAME, "getStorageUtility", "Unsupported call for StateHandler");
        return null;
    }

    /**
     * Returns metric.content[metricCategory], or null when the metric or its content is null or
     * empty. For example, {"content":{"STATE":{"state":"RUNNING"}}} with category "STATE" yields
     * {"state":"RUNNING"}; a missing category also gives null, while an empty one is returned as
     * is.
     */
    private static JSONObject makeCacheEntry(JSONObject metric, String metricCategory)
    {
        JSONObject category = null;

        if (metric == null || metric.size() == 0)
        {
            logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0422W", metricCategory);
            return category;
        }

		JSONObject content = (JSONObject) metric.get("content");
		if (content == null || content.size() == 0) {
			logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0423W", "content");
			return category;
		}

		category = (JSONObject) content.get(metricCategory);
		if (category == null || category.size() == 0)
			logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0429W", metricCategory);

		return category;
    }

	/**
	 * Drops the last dot-separated segment: for "app.vm1.role" the last part "role" has length 4,
	 * so substring(0, 12 - 4 - 1) gives "app.vm1". The name must contain a dot; with none, the end
	 * index is -1 and substring throws.
	 */
	public static String getServerNameFromRoleName(String roleName) {
		String[] temp = roleName.split("\\.");
		String serverName = roleName.substring(0, roleName.length() - temp[temp.length - 1].length() - 1);
		return serverName;
	}

	/**
	 * Builds {"STATE":{"state":status}}, the raw shape that createWrappedMetric wraps.
	 */
	public static JSONObject createMetric(String serverName, String roleName, String status) {
        JSONObject rawMetric = new JSONObject();
        rawMetric.put("state", status);

        JSONObject stateMetric = new JSONObject();
        stateMetric.put("STATE", rawMetric);
        return stateMetric;
	}

	/**
	 * The category is fixed to "STATE"; the work of wrapping is done by MetricUtil.
	 */
	public static JSONObject createWrappedMetric(JSONObject rawMetric, String serverName, String roleName, String privateIP, long timestamp) {
        JSONObject fullMetric = MetricUtil.createWrappedMetric(serverName, roleName, 
                                                               "STATE", 
                                                               privateIP, timestamp, rawMetric);
        return fullMetric;
	}
 }
