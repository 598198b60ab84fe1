/*
 * Holds the latest metric JSON objects in memory, keyed first by server name or role name and then
 * by metric category. Writers call updateServerCategory or updateRoleCategory. Server updates are
 * kept only for servers in the MonitorAgent metric collector's roster, and non-STATE categories
 * only while the state handler reports the server as RUNNING. Readers get a single entry wrapped
 * as {category: clone} through makeMetricfromCacheEntry, or list the keys as Java lists or JSON
 * arrays. Both levels are ConcurrentHashMaps, and new inner maps are installed with putIfAbsent,
 * so two racing first updates share one inner map.
 */
package com.ibm.maestro.monitor.leader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheHandler {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Systems Ltd., 2010, 2011. All Rights Reserved. "
            + "Licensed Materials - Property of Example Systems. "
            + "US Government Users Restricted Rights - Use, duplication or disclosure "
            + "restricted by GSA ADP Schedule Contract with Example Systems Ltd.";

    private final static String CLASS_NAME = CacheHandler.class.getCanonicalName();

    private final static Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Maps each role name to its own map of category to the most recent metric object for that
     * category. Only updateRoleCategory adds to it, with no roster or state checks.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>> roleMaps = new ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>();

    /**
     * Maps each server name to its own map of category to the most recent metric object. Only
     * updateServerCategory adds to it, after the roster and RUNNING checks pass.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>> serverMaps = new ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>();

    static final long serialVersionUID = 5106938543132831825L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public CacheHandler() {

    }

    /**
     * This method clears the Role and Server caches
     *
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void clear() {
        // The two caches are cleared in separate steps, not atomically, so an update that runs
        // concurrently can land in either cache between or after these calls.
        clearServers();
        clearRoles();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void logCacheContent(Level logLevel) {

        // The guard avoids building the toString of both whole maps when the level is disabled,
        // since that string covers every cached entry.
        if (logger.isLoggable(logLevel)) {
            logger.logp(logLevel, CLASS_NAME, "logCacheContent", "Server cache = " + this.serverMaps.toString());
            logger.logp(logLevel, CLASS_NAME, "logCacheContent", "Role cache = " + this.roleMaps.toString());
        }
    }

    /**
     * This method will cache the received metric based on server and category type.<br>
     *
     * @param mvalue
     * @param serverName
     * @param category
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updateServerCategory(JSONObject mvalue, String serverName, String category) {

        /*
         * If the operating server is not in roster, skip caching the metric
         * table
         */
        if (serverName != null
                && MonitorAgent.instance() != null
                && MonitorAgent.instance().getMetricCollector() != null
                && MonitorAgent.instance().getMetricCollector().getStateHandler() != null
                && MonitorAgent.instance().getMetricCollector().isRosterRegistered(serverName)) {

            /*
             * Metrics other than the state category are only cached while the
             * server's recorded state is RUNNING.
             */

            if (!"STATE".equals(category)) {
                // The state comes from the collector's state handler rather than from this cache,
                // and must have the shape {"STATE":{"state":...}}. For example, a state of
                // "STOPPED" fails the RUNNING check below, and the metric is dropped.
                JSONObject serverStateObject = MonitorAgent.instance().getMetricCollector().getStateHandler()
                        .getServer(serverName, "STATE");
                // If any level of the state object is missing, the metric is dropped. A server
                // with no known state can therefore only have its STATE category cached.
                if (serverStateObject == null || serverStateObject.get("STATE") == null
                        || ((JSONObject) serverStateObject.get("STATE")).get("state") == null) {
                    return;
                }
                String state = ((JSONObject) serverStateObject.get("STATE")).get("state")
                        .toString();
                if (!"RUNNING".equals(state)) {
                    return;
                }
            }
            // STATE metrics skip the RUNNING check and reach this point directly, so a server's
            // state can be recorded before it is running.
            ConcurrentHashMap<String, JSONObject> server = serverMaps.get(serverName);

            if (server == null) {
                logger.logp(Level.INFO, CLASS_NAME, "updateServerCategory", "CWZMO0400I", serverName);

                // If another thread inserted a map for this server first, putIfAbsent returns that
                // map and it is used instead, so no update is lost to a discarded map.
                server = new ConcurrentHashMap<String, JSONObject>();
                ConcurrentHashMap<String, JSONObject> existing = serverMaps.putIfAbsent(serverName, server);
                if (existing != null) {
                    server = existing;
                }
            }

            // The server entry has already been created at this point. A null value or category
            // therefore still leaves the server listed, possibly with no categories.
            // ConcurrentHashMap rejects null keys and values, which is why this check comes before
            // put.
            if (mvalue == null || category == null) {
                logger.logp(Level.WARNING, CLASS_NAME, "updateServerCategory", "CWZMO0401W", category);
            } else {
                // Overwrites any earlier value, so only the latest metric per category is kept.
                server.put(category, mvalue);
            }
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getServerCategory(String serverName, String metricCategory) {
        JSONObject entry = null;
        // Returns null for a null or unknown server, a null or unknown category; otherwise returns
        // the entry wrapped by makeMetricfromCacheEntry.
        if (serverName == null) {
            return entry;
        }
        ConcurrentHashMap<String, JSONObject> metrics = serverMaps.get(serverName);

        if (metrics != null && metricCategory != null) {
            entry = metrics.get(metricCategory);
        }

        JSONObject metric = makeMetricfromCacheEntry(entry, metricCategory);
        return metric;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject removeServerCategory(String serverName, String metricCategory) {
        JSONObject entry = null;
        if (serverName == null) {
            return entry;
        }
        ConcurrentHashMap<String, JSONObject> metrics = serverMaps.get(serverName);

        if (metrics != null && metricCategory != null) {
            // The removed entry is returned in the same wrapped form as getServerCategory. The
            // server's inner map stays in place even if this empties it.
            entry = metrics.remove(metricCategory);
        }

        JSONObject metric = makeMetricfromCacheEntry(entry, metricCategory);
        return metric;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> listServers() {
        List<String> servers = new ArrayList<String>();
        // The key-set iterator of a ConcurrentHashMap is weakly consistent. Servers added or
        // removed while the loop runs may or may not appear, and the order is unspecified.
        Iterator<String> it = serverMaps.keySet().iterator();
        while (it.hasNext()) {
            servers.add(it.next());

        }
        return servers;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArray getServers() {
        Iterator<String> iter = serverMaps.keySet().iterator();
        JSONArray retJSON = new JSONArray();
        while (iter.hasNext()) {
            JSONObject data = new JSONObject();
            // Each element is a one-key object, for example {"server_name":"web1"}.
            data.put("server_name", iter.next());
            retJSON.add(data);
        }
        return retJSON;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> listServerCategories(String serverName) {
        // Returns null for a null or unknown server, but an empty list for a known server with no
        // categories, so callers can tell the two apart.
        List<String> categories = null;

        if (serverName == null) {
            return categories;
        }

        ConcurrentHashMap<String, JSONObject> server = serverMaps.get(serverName);
        if (server != null) {
            categories = new ArrayList<String>();
            Iterator<String> iter = server.keySet().iterator();
            while (iter.hasNext()) {
                categories.add(iter.next());
            }
            return categories;
        }
        return categories;

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArray getServerCategories(String serverName) {
        JSONArray retJSON = null;
        if (serverName == null) {
            return retJSON;
        }

        ConcurrentHashMap<String, JSONObject> server = serverMaps.get(serverName);
        if (server != null) {
            retJSON = new JSONArray();
            Iterator<String> iter = server.keySet().iterator();
            while (iter.hasNext()) {
                JSONObject data = new JSONObject();
                // Each category becomes its own object under the key "categories". For example,
                // two categories give [{"categories":"CPU"},{"categories":"STATE"}].
                data.put("categories", iter.next());
                retJSON.add(data);
            }
            return retJSON;
        }
        return retJSON;

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void removeServer(String serverName) {
        if (serverName != null) {
            // Drops the server's whole inner map. A later update for the same server creates a
            // fresh one.
            serverMaps.remove(serverName);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void clearServers() {
        // Each inner map is emptied before its key is removed. The final clear() drops keys that
        // the weakly consistent iterator did not reach, such as those added during the loop.
        Set<String> keys = serverMaps.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ConcurrentHashMap<String, JSONObject> server = serverMaps.get(key);
            if (server != null) {
                server.clear();
            }
            serverMaps.remove(key);
        }
        serverMaps.clear();
    }

    /**
     * This method will decide whether to cache or ignore the received metric
     * data
     *
     * @param mvalue
     * @param serverName
     * @param roleName
     * @param category
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updateRoleCategory(JSONObject mvalue, String serverName, String roleName, String category) {
        // A null role name is ignored without logging, before any inner map is created.
        if (roleName == null) {
            return;
        }

        // Unlike the server path, roles are not checked against the roster or a RUNNING state, so
        // every non-null role gets an entry.
        ConcurrentHashMap<String, JSONObject> role = roleMaps.get(roleName);

        if (role == null) {
            logger.logp(Level.INFO, CLASS_NAME, "updateRoleCategory", "CWZMO0402I", roleName);

            role = new ConcurrentHashMap<String, JSONObject>();
            // Same putIfAbsent handling as the server path, so racing first updates for one role
            // share a single inner map.
            ConcurrentHashMap<String, JSONObject> existing = roleMaps.putIfAbsent(roleName, role);
            if (existing != null) {
                role = existing;
            }
        }

        // The role entry already exists here, so null input still leaves the role listed. The
        // check keeps null keys and values out of the ConcurrentHashMap.
        if (mvalue == null || category == null) {
            logger.logp(Level.WARNING, CLASS_NAME, "updateRoleCategory", "CWZMO0403W", category);
        } else {
            role.put(category, mvalue);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getRoleCategory(String roleName, String metricCategory) {
        JSONObject entry = null;
        // Null results mirror getServerCategory: a null or unknown role or category yields null.
        if (roleName == null)
            return entry;

        ConcurrentHashMap<String, JSONObject> metrics = roleMaps.get(roleName);

        if (metrics != null && metricCategory != null) {
            entry = metrics.get(metricCategory);
        }
        JSONObject metric = makeMetricfromCacheEntry(entry, metricCategory);
        return metric;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject removeRoleCategory(String roleName, String metricCategory) {
        JSONObject entry = null;
        if (roleName == null)
            return entry;

        ConcurrentHashMap<String, JSONObject> metrics = roleMaps.get(roleName);

        // The role's inner map stays registered even if this removal empties it.
        if (metrics != null && metricCategory != null) {
            entry = metrics.remove(metricCategory);
        }

        JSONObject metric = makeMetricfromCacheEntry(entry, metricCategory);
        return metric;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> listRoleCategories(String roleName) {
        // Null for a null or unknown role, an empty list for a known role with no categories.
        List<String> categories = null;
        if (roleName == null) {
            return categories;
        }
        ConcurrentHashMap<String, JSONObject> role = roleMaps.get(roleName);
        if (role != null) {
            categories = new ArrayList<String>();
            // Weakly consistent, unordered snapshot of the role's category keys.
            Iterator<String> iter = role.keySet().iterator();
            while (iter.hasNext()) {
                categories.add(iter.next());
            }
            return categories;
        }
        return categories;

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArray getRoleCategories(String roleName) {
        JSONArray retJSON = null;
        if (roleName == null) {
            return retJSON;
        }
        ConcurrentHashMap<String, JSONObject> role = roleMaps.get(roleName);
        if (role != null) {
            retJSON = new JSONArray();
            Iterator<String> iter = role.keySet().iterator();
            while (iter.hasNext()) {
                JSONObject data = new JSONObject();
                // Same one-key-per-element shape as getServerCategories.
                data.put("categories", iter.next());
                retJSON.add(data);
            }
            return retJSON;
        }
        return retJSON;

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> listRoles() {
        List<String> roles = new ArrayList<String>();
        // Weakly consistent iteration, so concurrent role changes may or may not be reflected, and
        // the order is unspecified.
        Iterator<String> iter = roleMaps.keySet().iterator();
        while (iter.hasNext()) {
            roles.add(iter.next());
        }
        return roles;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArray getRoles() {
        Iterator<String> iter = roleMaps.keySet().iterator();
        JSONArray retJSON = new JSONArray();
        while (iter.hasNext()) {
            JSONObject data = new JSONObject();
            // Each element is a one-key object of the form {"role_name": name}.
            data.put("role_name", iter.next());
            retJSON.add(data);
        }
        return retJSON;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void removeRole(String roleName) {
        if (roleName != null) {
            // Removes the role and all its cached categories together.
            roleMaps.remove(roleName);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void clearRoles() {
        // Same two-step emptying as clearServers, with a final clear() for keys the iterator
        // missed.
        Set<String> keys = roleMaps.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ConcurrentHashMap<String, JSONObject> role = roleMaps.get(key);
            if (role != null) {
                role.clear();
            }
            roleMaps.remove(key);
        }
        roleMaps.clear();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject makeMetricfromCacheEntry(JSONObject entry, String category) {
        // Any null input gives null, which the get and remove methods pass straight back to their
        // callers.
        if (entry == null || category == null) {
            return null;
        }
        // Wraps a clone of the entry under its category, so the returned object does not share the
        // cached instance. For example, entry {"used":5} with category "CPU" gives
        // {"CPU":{"used":5}}.
        JSONObject metric = new JSONObject();

        /*
         * The result has the format { <category>:{<copy of cache entry>} },
         * i.e. the cached entry is returned under the key 'category'.
         */

        metric.put(category, entry.clone());
        return metric;
    }

}
