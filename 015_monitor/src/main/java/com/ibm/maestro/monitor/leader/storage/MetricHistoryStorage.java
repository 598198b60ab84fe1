package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.IMetricService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The metric history storage holds accumulated metric values to be used
 * for long-term storage and optimization. Values are accumulated in discrete
 * time periods.
 */
public class MetricHistoryStorage
{
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved." +
            " Licensed Materials - Property of Example Software Ltd." +
            " US Government Users Restricted Rights - Use, duplication or disclosure restricted" +
            " by GSA ADP Schedule Contract with Example Software Ltd.";

    private static final String CLASSNAME = MetricHistoryStorage.class.getCanonicalName();
    private static final Logger log =
            Logger.getLogger(CLASSNAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    private final boolean isRole;

    private final IMetricService metricService;

    /**
     * Maps server name to metric categories for the current time period
     */
    private Map<String, Map<String, MetricAccumulator>> current;

    /**
     * Maps server name to metric categories for the previous time period
     */
    private Map<String, Map<String, MetricAccumulator>> previous;

    /**
     * Stores metric categories for which no metadata was found. Prevents
     * repeatedly searching for metadata for the same category.
     */
    private Set<String> catsWithNoMeta = Collections.synchronizedSet(new HashSet<String>());

    /**
     * This is a fair read-write lock. Updates take the shared read lock and may run together. Only
     * startNewPeriod takes the exclusive write lock, so the period swap never happens while an
     * update is in progress.
     */
    private final ReadWriteLock currentLock = new ReentrantReadWriteLock(true);
    private final Lock update = currentLock.readLock();
    private final Lock roll = currentLock.writeLock();

    public MetricHistoryStorage(IMetricService ms, boolean isRole) {
        this.metricService = ms;
        this.isRole = isRole;

        previous = newStorage();
        current = newStorage();
    }

    private Map<String, Map<String, MetricAccumulator>> newStorage()
    {
        return new ConcurrentHashMap<String, Map<String, MetricAccumulator>>();
    }

    /**
     * Add metric data to the current time period.
     * @param mvalue metric data
     * @param key server name
     * @param category metric category
     */
    public void update(JSONObject mvalue, String key, String category)
    {
        if (log.isLoggable(Level.FINER)) {
            log.logp(Level.FINER, CLASSNAME, "update",
                    "key = " + key + ", category = " + category);
        }
        if (log.isLoggable(Level.FINEST)) {
            log.logp(Level.FINEST, CLASSNAME, "update", "mvalue = " + mvalue );
        }

        if (mvalue != null)
        {
            update.lock();
            try {
                // The per-key accumulator map is created on the first non-null value for that key
                // in the current period.
                Map<String, MetricAccumulator> accs;
                synchronized (current) {
                    accs = current.get(key);
                    if (accs == null) {
                        accs = new ConcurrentHashMap<String, MetricAccumulator>();
                        current.put(key, accs);
                    }
                }

                MetricAccumulator ma = accs.get(category);
                if (ma == null)
                {
                    // if the get() returned null, then we need to create the accumulator
                    if (metricService == null) {
                        // This is logged on every update for a category that has no accumulator
                        // yet, because nothing is created while the service is null.
                        log.logp(Level.SEVERE, CLASSNAME, "update",
                                "metricService is null, metric cannot be stored.");
                    }
                    else {
                        //we'll have to look up metadata to make an accumulator for this metric
                        JSONArray meta = getMetadata(key, category);
                        // An accumulator exists only when metadata supplies a "metrics" array.
                        // Without one, values for the category are discarded for the whole period.
                        if (meta != null) {
                            synchronized (accs) {
                                ma = accs.get(category);
                                if (ma == null) {
                                    ma = MetricAccumulatorFactory.newInstance(meta);
                                    accs.put(category, ma);
                                }
                            }
                        }
                        else if (!catsWithNoMeta.contains(category)) {
                            // The category is recorded the first time its metadata is missing, so
                            // the FINE message appears once per category for the life of this
                            // object.
                            catsWithNoMeta.add(category);
                            if (log.isLoggable(Level.FINE)) {
                                log.logp(Level.FINE, CLASSNAME, "update",
                                        "Could not find metadata for metric category " +
                                                category + ". Data for this category will not be " +
                                                "stored in long-term metric history storage.");
                            }
                        }
                    }
                }

                if (ma != null) {
                    ma.add(mvalue);
                    if (log.isLoggable(Level.FINEST)) {
                        log.logp(Level.FINEST, CLASSNAME, "update",
                                "Metric added for " + key + ", " + category + ": " + mvalue);
                    }
                }
                else if (log.isLoggable(Level.FINEST)) {
                    log.logp(Level.FINEST, CLASSNAME, "update",
                            "No accumulator for category " + category + ", data not stored.");
                }
            }
            finally {
                update.unlock();
            }
        }
        else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "update", "mvalue is null, no update performed.");
        }
    }

    /**
     * Get the metadata array for some metric category
     * @param key server name or role
     * @param category metric category
     * @return metadata array for the category
     */
    private JSONArray getMetadata(String key, String category)
    {
        JSONArray result = null;
        if (metricService != null)
        {
            JSONObject meta = null;
            // The key is looked up as a role name or as a server name, depending on how this
            // storage was constructed.
            if (isRole) {
                meta = metricService.getRoleMetadata(key, category);
            }
            else {
                meta = metricService.getServerMetadata(key, category);
            }

            //the JSON object might have that category as a key, which needs to be removed
            if (meta != null)
            {
                // Metadata may arrive as {category: {"metrics": [...]}} or as {"metrics": [...]}.
                // Both forms yield the same array, and null if "metrics" is absent.
                if (meta.containsKey(category)) {
                    meta = (JSONObject)meta.get(category);
                }
                result = (JSONArray)meta.get("metrics");
            }
        }
        return result;
    }

    /**
     * Start a new time period and make the current period the previous period.
     */
    public void startNewPeriod()
    {
        // The write lock waits for in-flight updates to finish. Those updates land in the map that
        // becomes previous, and the data of the older period is dropped. Updates after the swap
        // fill the fresh map.
        roll.lock();
        try {
            previous = current;
            current = newStorage();
        }
        finally {
            roll.unlock();
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "startNewPeriod", "New period started");
        }
    }

    /**
     * Get the latest recorded metric period for some metric category
     * @param key server name or role
     * @param category metric category
     * @return the metric data for the latest period, for the given server name
     *  and metric category
     */
    public JSONObject getLatestCompletedPeriod(String key, String category)
    {
        JSONObject data = null;

        // Here "all" is matched ignoring case. A known key gives an object that may be empty,
        // while an unknown key gives null.
        if ("all".equalsIgnoreCase(category))
        {
            Map<String, MetricAccumulator> accs = previous.get(key);
            if (accs != null)
            {
                data = new JSONObject();
                for (Map.Entry<String, MetricAccumulator> me : accs.entrySet()) {
                    MetricAccumulator macc = me.getValue();
                    if (macc != null) {
                        data.put(me.getKey(), macc.getData());
                    }
                }
                return data;
            }
        }
        else
        {
            // Single-category reads use only the last completed period, never the period still
            // being filled.
            MetricAccumulator ma = getAccumulatedMetric(key, category);
            if (ma != null) {
                data = ma.getData();
            }
        }

        return data;
    }

    /**
     * Get the latest recorded metric accumulator, for some metric category and key
     * @param key server name or role
     * @param category metric category
     * @return the metric accumulator containing metric data, for the latest period,
     *  for the given server name and category. Null is returned if no data is found.
     */
    MetricAccumulator getAccumulatedMetric(String key, String category)
    {
        MetricAccumulator result = null;

        Map<String, MetricAccumulator> accs = previous.get(key);
        if (accs != null) {
            result = accs.get(category);
        }

        return result;
    }

    /**
     * Remove the metrics recorded for some key
     * @param key specifies which set of metrics should be removed
     */
    public void removeKey(String key) {current.remove(key);}

    /**
     * Clear all data
     */
    public void clear()
    {
        // Both periods are emptied, but the metadata-miss set is kept.
        current.clear();
        previous.clear();
    }

    /**
     * Get all of the keys (e.g. server names) for which data is being tracked
     * @return all of the keys for which data is being tracked in the previous
     *  period
     */
    public Set<String> allKeys() {return previous.keySet();}

    /**
     * Get all of the metric categories being tracked for some server name,
     * in the last completed period
     * @param key server name for which to get the categories
     * @return metric categories being tracked for the server, in the last
     *  completed period
     */
    public Set<String> categoriesForKey(String key)
    {
        // Returns an empty set rather than null for an unknown key. Otherwise it returns the live
        // key set of the accumulator map.
        Map<String, MetricAccumulator> accs = previous.get(key);
        if (accs == null) {
            return Collections.<String>emptySet();
        }
        return accs.keySet();
    }
}
