/*
 * Keeps per-server and per-role metadata in an in-memory CacheHandler and answers list and get
 * queries from it. init creates the cache and sets a volatile flag, and close clears the cache and
 * resets the flag; the list, get, update and remove methods check that flag first and return null
 * or log and return when it is unset, so init must come before use. Posted metadata enters through
 * update(JSONObject), which needs a server name, splits the post with TransformerUtil and passes
 * each piece to the five-argument update. That method sends it to updateServer or updateRole
 * depending on whether a role name was given, and makeCacheEntry extracts the per-category object
 * that is stored. removeServer also drops the cache of each role the deployment lists for that
 * instance.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.monitor.i18n.I18NUtils;
import com.ibm.maestro.monitor.leader.storage.MetricStorageUtility;
import com.ibm.maestro.monitor.leader.transformer.TransformerUtil;
import com.ibm.maestro.monitor.util.DeploymentUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of IDataHandler interface for metadata
 *
 */
public class MetadataHandler implements IDataHandler {

    private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Ltd., 2010, 2011. "
                                            + "All Rights Reserved. Licensed Materials - Property of Example Software Ltd. "
                                            + "US Government Users Restricted Rights - Use, duplication or "
                                            + "disclosure restricted by GSA ADP Schedule Contract with Example Software Ltd.";

    /**
     * Passed as the source class to every logp call; the logger resolves message keys through the
     * named resource bundle.
     */
    private static final String                CLASS_NAME = MetadataHandler.class.getCanonicalName();
    /**
     * This variable stores the message logger
     */
    private static final Logger                logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
    /**
     * This variable indicates if the instance is initialized
     */
    private volatile boolean isInit = false;
    /**
     * Cache handler
     */
    private CacheHandler  cacheHandler;

    public MetadataHandler(){

    }

    /**
     * Synchronized with close so the flag and cache are changed together; a second init while
     * already initialised keeps the existing cache and its contents.
     */
    @Override
    public synchronized void init() {
        if(isInit == false) {
            logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0404I", "CacheHandler");

            // initialize the cache handler
            cacheHandler = new CacheHandler();

            // Set only after cacheHandler is assigned, so a thread that reads the volatile flag as
            // true also sees the new cache.
            isInit = true;
        }
    }

    @Override
    public synchronized void close() {
        if(isInit == true){
            // Cleared before the cache is emptied so flag-checking methods stop using it; a later
            // init replaces cacheHandler with a fresh instance.
            isInit = false;
            logger.logp(Level.INFO, CLASS_NAME, "close", "CWZMO0405I", "CacheHandler");
            // clear cache
            cacheHandler.clear();
        }
    }

    @Override
    public List<String> listServers() {
        // Before init or after close this returns null rather than an empty list, so callers must
        // handle null; the other list methods behave the same way.
        if(isInit == false)
            return null;

        return cacheHandler.listServers();
    }

    @Override
    public List<String> listRoles() {
        if(isInit == false)
            return null;

        return cacheHandler.listRoles();
    }

    @Override
    public List<String> listServerCategories(String serverName) {
        if(isInit == false)
            return null;

        return cacheHandler.listServerCategories(serverName);
    }

    @Override
    public List<String> listRoleCategories(String roleName) {
        if(isInit == false)
            return null;

        return cacheHandler.listRoleCategories(roleName);
    }

    /**
     * A post without server_name is rejected outright, while role_name is optional.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void update(JSONObject postedMeta) {
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0406E");
            return;
        }

        String serverName = null;
        // toString turns non-string values, such as a number, into their text form before they are
        // used as cache keys.
        if(postedMeta.get("server_name") != null)
            serverName = postedMeta.get("server_name").toString();

        if(serverName == null){
            logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0407E");
            return;
        }

        String roleName = null;
        // A missing role_name leaves roleName null, which makes every entry from this post go to
        // the server cache.
        if(postedMeta.get("role_name") != null)
            roleName = postedMeta.get("role_name").toString();

        // Each generic metadata object carries its own category field, which selects the key that
        // makeCacheEntry reads.
        List<JSONObject> metas = TransformerUtil.toGenericMetadata(postedMeta);
        for(JSONObject meta : metas){
            String metricCategory = null;
            if(meta.get("category") != null)
                metricCategory = meta.get("category").toString();

            // The same server and role names apply to every entry produced from one post.
            update(meta, serverName, roleName, null/*assume there is no private ip*/, metricCategory);
        }
    }

    @Override
    public void update(JSONObject metric, String serverName, String roleName, String privateIP, String metricCategory) {
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "update", "CWZMO0406E");
            return;
        }

        if(metric == null){
            logger.logp(Level.WARNING, CLASS_NAME, "update", "CWZMO0408W", metricCategory);
            return;
        }

        // For example, role_name "web" stores the entry under role "web" (with the server name
        // also passed), while a post without role_name stores it under the server only.
        if(roleName == null)
            updateServer(metric, serverName, metricCategory);
        else
            updateRole(metric, serverName, roleName, metricCategory);

        // The level check avoids walking the whole cache unless FINEST logging is enabled.
        if(logger.isLoggable(Level.FINEST)){
            logger.logp(Level.FINEST, CLASS_NAME, "update", "Dumping current cache content");
            cacheHandler.logCacheContent(Level.FINEST);
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateServer(JSONObject meta, String serverName, String metricCategory){
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "updateServer", "CWZMO0406E");
            return;
        }

        // Null or empty metadata is rejected here with a SEVERE message; updateRole has no such
        // check and relies on makeCacheEntry's warning instead.
        if(meta == null || meta.isEmpty()){
            logger.logp(Level.SEVERE, CLASS_NAME, "updateServer", "CWZMO0409E");
            return;
        }

        JSONObject entry = makeCacheEntry(meta, metricCategory);
        if(entry == null){
            logger.logp(Level.WARNING, CLASS_NAME, "updateServer", "CWZMO0410W", metricCategory);
            return;
        }

        // Only a non-null entry reaches the cache, keyed by server and category.
        cacheHandler.updateServerCategory(entry, serverName, metricCategory);
    }

    @SuppressWarnings("unchecked")
    protected void updateRole(JSONObject meta, String serverName, String roleName, String metricCategory){
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "updateRole", "CWZMO0406E");
            return;
        }

        JSONObject entry = makeCacheEntry(meta, metricCategory);

        if(entry != null)
            cacheHandler.updateRoleCategory(entry, serverName, roleName, metricCategory);
        else{
            logger.logp(Level.WARNING, CLASS_NAME, "updateRole", "CWZMO0411W", metricCategory);
            // The full metadata JSON is logged at FINE to show which input failed to produce an
            // entry.
            logger.logp(Level.FINE, CLASS_NAME, "updateRole",
                                                I18NUtils.formatMsg("Failed to create role metadata cache entry for category {0} from metadata JSON {1}",
                                                                    metricCategory,
                                                                    meta));
        }
    }

    @Override
    public JSONObject getServer(String serverName, String category) {
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "getServer", "CWZMO0406E");
            return null;
        }

        return cacheHandler.getServerCategory(serverName, category);
    }

    @Override
    public JSONObject getRole(String roleName, String category) {
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "getRole", "CWZMO0406E");
            return null;
        }

        return cacheHandler.getRoleCategory(roleName, category);
    }

    /**
     * Metadata is never handed out through a storage utility; this always returns null whether or
     * not the handler is initialised.
     */
    @Override
    public MetricStorageUtility getStorageUtility(String serverName, String category) {
        logger.logp(Level.FINE, CLASS_NAME, "getStorageUtility", "Unsupported call for MetadataHandler");
        return null;
    }

    @Override
    public void removeServer(String server){
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "removeServer", "CWZMO0406E");
            return;
        }

        //remove caches for server
        cacheHandler.removeServer(server);

        //also remove roles on server
        Deployment deployment = DeploymentUtil.getDeployment();
        // Roles are looked up from the current deployment by instance, and each one goes through
        // removeRole, which checks the flag again.
        List<Role> roles = deployment.getRolesByInstance(server);
        for(Role role : roles)
            removeRole(role.getRoleId());
    }

    @Override
    public void removeRole(String role){
        if(isInit == false){
            logger.logp(Level.SEVERE, CLASS_NAME, "removeRole", "CWZMO0406E");
            return;
        }

        //remove caches for role
        cacheHandler.removeRole(role);
    }

    /**
     * Creates a cache entry using the information in the simple metadata JSON
     *
     * @param meta a simple metadata JSON
     * @param metricCategory name of the category
     * @return cache entry
     */
    @SuppressWarnings("unchecked")
    private JSONObject makeCacheEntry(JSONObject meta, String metricCategory) {
        JSONObject category = null;
        if (meta == null || meta.size() == 0) {
            logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0412W", metricCategory);
            return category;
        }

        // Expected shape is {"metadata": {"<category>": {...}}}; for category "CPU",
        // {"metadata":{"CPU":{"a":1}}} yields {"a":1}. The value under metadata must be a
        // JSONObject for the cast to succeed.
        JSONObject content = (JSONObject) meta.get("metadata");
        if (content == null || content.size() == 0) {
            logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0413W", "metadata");
            return category;
        }

        category = (JSONObject) content.get(metricCategory);
        // An empty category object is only logged and is still returned, so callers cache it; only
        // a missing category yields null.
        if (category == null || category.size() == 0) {
            logger.logp(Level.WARNING, CLASS_NAME, "makeCacheEntry", "CWZMO0427W", metricCategory);
        }

        return category;
    }

}
