/*
 * Routes each incoming metric value to a short-term in-memory cache and, optionally, to long-term
 * history storage, choosing role or server buckets by which identifier is supplied. The
 * constructor fixes both switches once. With long-term storage on, it builds one server history
 * and a concurrent map of role-type histories created on demand, then hands itself to the OS
 * statistics storage so its writer can start. Reads go through getMetricStorageUtility, which
 * looks in the role cache before the server cache and wraps a hit with start and end times. clear
 * empties both caches and stops the writer, and startNewPeriod may only be called with long-term
 * storage on.
 */
package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.leader.historical.OSStatisticsStorage;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StorageHandler {

    private static final String CLASSNAME = StorageHandler.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASSNAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Only passed on to the MetricHistoryStorage objects, so it may be null when long-term storage
     * is off.
     */
    private final IMetricService metricService;

    /**
     * Set at construction and never changed; when false, serverCache and roleCache stay null,
     * which is why every method that touches them checks this flag first.
     */
    private final boolean doCache;
    private MetricHistoryCache serverCache;
    private MetricHistoryCache roleCache;

    /**
     * When false, serverHistory and roleHistories stay null, so storageForType returns null for
     * any argument, including null.
     */
    private final boolean doLongTerm;
    private MetricHistoryStorage serverHistory = null;
    /**
     * Keyed by role type, the trimmed text after the last period of a role name; update adds
     * entries lazily and nothing here removes them.
     */
    private ConcurrentMap<String, MetricHistoryStorage> roleHistories = null;

    /**
     * May be null, in which case no writer is started or stopped.
     */
    private final OSStatisticsStorage statStorage;

    private int minutesToKeep = 5;

    private int metricFrequencySeconds = 15;

    /**
     * Number of entries each cache holds, or 0 when the cache is disabled.
     */
    private final int cacheSize;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public StorageHandler(boolean enableShortTermStorage, boolean enableLongTermStorage, IMetricService ms, OSStatisticsStorage ss) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "StorageHandler", "creating new StorageHandler");
        }
        metricService = ms;

        doCache = enableShortTermStorage;
        if (doCache) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "StorageHandler", "short-term metric history cache is enabled");
            }
            // Field initializers run before this body, so with the defaults this is 5 * 60 / 15 =
            // 20 entries per cache, one per sample over five minutes.
            cacheSize = minutesToKeep * 60 / metricFrequencySeconds;
            this.serverCache = new MetricHistoryCache(cacheSize);
            this.roleCache = new MetricHistoryCache(cacheSize);
        } else {
            this.cacheSize = 0;
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "StorageHandler", "short-term metric history cache is DISABLED");
            }
        }
        doLongTerm = enableLongTermStorage;
        statStorage = ss;
        if (doLongTerm) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "StorageHandler", "long-term metric history storage is enabled");
            }
            // Checked after the caches are built; a null service is only rejected here because the
            // history objects below are the ones that use it.
            if (metricService == null) {
                throw new IllegalArgumentException("ms is null and enableLongTermStorage is true. The parameter ms must be non-null if enableLongTermStorage is true.");
            }
            // The server history is built with false, while the role-type histories created in
            // update are built with true.
            serverHistory = new MetricHistoryStorage(metricService, false);
            this.roleHistories = new ConcurrentHashMap<String, MetricHistoryStorage>();
            // Runs after serverHistory and roleHistories are assigned, so a writer that reads them
            // back through this handler finds them set.
            startStorageWriterThread();
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "StorageHandler", "long-term metric history storage is DISABLED");
            }
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int cacheSize() {
        return cacheSize;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void update(JSONObject mvalue, String server, String rolename, String category) {
        if (log.isLoggable(Level.FINER)) {
            log.logp(Level.FINER, CLASSNAME, "update", "server = " + server + ", rolename = " + rolename + ", category = " + category);
        }
        if (log.isLoggable(Level.FINEST)) {
            log.logp(Level.FINEST, CLASSNAME, "update", "mvalue = " + mvalue);
        }
        if (rolename != null) {
            // The cache and long-term storage are independent, so the value may reach either, both
            // or neither.
            if (doCache) {
                roleCache.add(mvalue, rolename, category);
            }
            if (doLongTerm) {
                // Example: a rolename of "group.worker" files under "worker", while "worker" with
                // no period returns null, so it is still cached but kept out of long-term storage.
                String roleType = roleType(rolename);
                if (roleType != null) {
                    MetricHistoryStorage roleTypeHistory = roleHistories.get(roleType);
                    // Two threads may both miss here; putIfAbsent keeps only the first stored
                    // instance and the loser adopts it, so all updates for one role type land in a
                    // single history.
                    if (roleTypeHistory == null) {
                        MetricHistoryStorage created = new MetricHistoryStorage(metricService, true);
                        roleTypeHistory = roleHistories.putIfAbsent(roleType, created);
                        if (roleTypeHistory == null) {
                            roleTypeHistory = created;
                        }
                    }
                    roleTypeHistory.update(mvalue, rolename, category);
                } else {
                    if (log.isLoggable(Level.FINE)) {
                        log.logp(Level.FINE, CLASSNAME, "update", "Rolename \"" + rolename + "\" does not have a valid role type, data will not be placed in long-term storage.");
                    }
                }
            }
        } else if (server != null) {
            if (doCache) {
                serverCache.add(mvalue, server, category);
            }
            if (doLongTerm) {
                serverHistory.update(mvalue, server, category);
            }
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "update", "rolename and server are both null, data cannot be added storage.");
            }
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static String roleType(String rolename) {
        String result = null;
        if (rolename != null) {
            int lastdot = rolename.lastIndexOf('.');
            if (lastdot < 0) {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, CLASSNAME, "roleType", "No period char found in rolename \"" + rolename + "\", returning null");
                }
            } else {
                result = rolename.substring(lastdot + 1).trim();
                if (result.length() == 0) {
                    if (log.isLoggable(Level.FINE)) {
                        log.logp(Level.FINE, CLASSNAME, "roleType", "No valid role type found after final period char in rolename \"" + rolename + "\", returning null");
                    }
                    result = null;
                }
            }
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "roleType", "rolename is null, returning null");
            }
        }
        return result;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricStorageUtility getMetricStorageUtility(String key, String category) {
        if (log.isLoggable(Level.FINER)) {
            log.logp(Level.FINER, CLASSNAME, "getMetricStorageUtility", "Entry: key = " + key + ", category = " + category);
        }

        MetricStorageUtility result = null;
        String keyTitle = null;
        JSONObject content = null;
        if (doCache) {
            if (roleCache.containsKey(key)) {
                keyTitle = "role_name";
                content = roleCache.getContent(key, category);
                if (log.isLoggable(Level.FINEST)) {
                    log.logp(Level.FINEST, CLASSNAME, "getMetricStorageUtility", "Content from roleCache = " + content);
                }
            } else if (serverCache.containsKey(key)) {
                keyTitle = "server_name";
                content = serverCache.getContent(key, category);
                if (log.isLoggable(Level.FINEST)) {
                    log.logp(Level.FINEST, CLASSNAME, "getMetricStorageUtility", "Content from serverCache = " + content);
                }
            } else {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, CLASSNAME, "getMetricStorageUtility", "Key " + key + " not found in server or role cache");
                }
            }

            // keyTitle records which cache matched, so the result names the key as role_name or
            // server_name.
            if (content != null) {
                JSONObject data = new JSONObject();
                data.put(keyTitle, key);
                data.put("content", content);
                addStartEndTime(data, content);
                result = new LatestMetric(data);
            } else {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, CLASSNAME, "getMetricStorageUtility", "Null content found for key = " + key + ", category = " + category + ", keyTitle = " + keyTitle);
                }
            }
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "getMetricStorageUtility", "Metric cache disabled, returning null");
            }
        }
        return result;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void startNewPeriod() {
        if (!doLongTerm) {
            throw new IllegalStateException("long term storage is not enabled, startNewPeriod may not be called.");
        }
        serverHistory.startNewPeriod();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public MetricHistoryStorage storageForType(String roleType) {
        if (roleType == null) {
            return serverHistory;
        }
        if (roleHistories != null) {
            return roleHistories.get(roleType);
        }
        return null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void removeServer(String serverName) {
        if (doCache) {
            serverCache.removeKey(serverName);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void removeRole(String roleName) {
        if (doCache) {
            roleCache.removeKey(roleName);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void clear() {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "clear", "Clearing storage");
        }
        if (doCache) {
            serverCache.clear();
            roleCache.clear();
        }
        if (doLongTerm) {
            stopStorageWriterThread();
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void addStartEndTime(JSONObject output, JSONObject content) {
        Number startTime = null;
        Number endTime = null;

        // The casts require CPU to map to an array of objects with numeric time_stamp values;
        // other shapes throw ClassCastException.
        JSONArray paasData = (JSONArray) content.get("CPU");
        if (paasData != null) {
            JSONObject firstPaas = (JSONObject) paasData.get(0);
            startTime = (Number) firstPaas.get("time_stamp");
            JSONObject lastPaas = (JSONObject) paasData.get(paasData.size() - 1);
            endTime = (Number) lastPaas.get("time_stamp");
        } else {
            startTime = new Long(0);
            endTime = new Long(System.currentTimeMillis());
        }

        output.put("start_time", startTime);
        output.put("end_time", endTime);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void startStorageWriterThread() {
        if (statStorage != null) {
            statStorage.start(this);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void stopStorageWriterThread() {
        if (statStorage != null) {
            statStorage.shutdown();
        }
    }

}
