package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * A container for storing metric histories. The metric histories are stored in
 * fixed-size buffers that are referenced by server name and metric category,
 * like a three-dimensional array.
 */
class MetricHistoryCache
{
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved." +
            " Licensed Materials - Property of Example Software Ltd." +
            " US Government Users Restricted Rights - Use, duplication or disclosure restricted" +
            " by GSA ADP Schedule Contract with Example Software Ltd.";

    private static final String CLASSNAME = MetricHistoryCache.class.getCanonicalName();
    private static final Logger log =
            Logger.getLogger(CLASSNAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /** Empty array for when data is not found */
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * Map between server names and metric records
     */
    private final ConcurrentMap<String,  ServerData> records =
            new ConcurrentHashMap<String, ServerData>();

    /**
     * The maximum number of metric values that will be stored per server and metric category.
     */
    private final int max;

    /**
     * Create a new metric data cache with specified size
     * @param maxSize max number of values per metric tracked for each server.
     *  Must be greater than 0.
     * @throws IllegalArgumentException if maxSize is less than 1
     */
    MetricHistoryCache(int maxSize)
    {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "MetricHistoryCache",
                    "Creating new cache with size = " + maxSize);
        }

        // CircularFifoBuffer rejects a size below 1, so checking here makes a bad size fail at
        // construction instead of on the first add for a new category.
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize = " + maxSize + ", must be 1 or greater");
        }
        this.max = maxSize;
    }

    int maxSize() {return max;}

    boolean containsKey(String key) {return records.containsKey(key);}

    /**
     * Add metric data
     * @param mvalue metric data to add
     * @param key the key under which the metric is stored. e.g. a server name
     * @param category the metric category to which it belongs.
     */
    void add(JSONObject mvalue, String key, String category)
    {
        if (log.isLoggable(Level.FINER)) {
            log.logp(Level.FINER, CLASSNAME, "add",
                    "Adding metric data for key = " + key + ", category = " + category);
        }
        if (log.isLoggable(Level.FINEST)) {
            log.logp(Level.FINEST, CLASSNAME, "add", "Data being added = " + mvalue);
        }

        // A null value is dropped without creating a ServerData entry, so the key stays unknown to
        // containsKey and getContent.
        if (mvalue != null)
        {
            ServerData sd = records.get(key);
            if (sd == null)
            {
                if (log.isLoggable(Level.FINER)) {
                    log.logp(Level.FINER, CLASSNAME, "add",
                            "adding new ServerData for key " + key);
                }
                // Every ServerData gets the same capacity, so each server keeps at most max values
                // in each category.
                sd = new ServerData(max);
                ServerData existing = records.putIfAbsent(key, sd);
                if (existing != null) {
                    sd = existing;
                }
            }
            sd.add(category, mvalue);
            if (log.isLoggable(Level.FINER)) {
                log.logp(Level.FINER, CLASSNAME, "add",
                        "Data added for category " + category);
            }
        }
        else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "add", "mvalue is null, no update performed.");
        }
    }

    /**
     * Only the exact, case-sensitive category "all" returns data. The result maps each category of
     * the key to its buffered values, oldest first.
     */
    JSONObject getContent(String key, String category)
    {
        JSONObject result = new JSONObject();

        if ("all".equals(category))
        {
            Set<String> allCats = categoriesForKey(key);
            if (allCats != null) {
                for (String cat : categoriesForKey(key)) {
                    result.put(cat, getAll(key, cat));
                }
            }
            else if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, CLASSNAME, "getContent",
                        "No categories found for key " + key);
            }
        }
        else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "getContent",
                    "category \"" + category +
                    "\" not valid; only category ALL is accepted");
        }

        // Returns null rather than an empty object for an unknown key or a category other than
        // "all". A known key whose buffers are empty still yields a non-empty object.
        return (result.size() > 0 ? result : null);
    }

    /**
     * Remove the metrics recorded for some key
     * @param key specifies which set of metrics should be removed
     */
    void removeKey(String key) {records.remove(key);}

    /**
     * Remove all recorded metric data.
     */
    void clear()
    {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "clear", "Clearing cache");
        }

        records.clear();
    }

    /**
     * Get all of the metric data for a specific category, for a specified server.
     * If the key is known but the category has no data, an empty array is
     * returned; if the key is unknown, null is returned.
     * @param key the key to search for (e.g. server name)
     * @param category the category of metrics to retrieve
     * @return the metric data for the given category and key
     */
    private JSONArray getAll(String key, String category)
    {
        JSONArray result = null;

        ServerData sd = records.get(key);
        if (sd != null) {
            result = sd.getData(category);
            if (result == null) {
                // This is one shared static instance for every caller, so a returned array must
                // not be modified.
                result = EMPTY_ARRAY;
            }
        }
        else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, CLASSNAME, "getAll",
                    "No ServerData found for key " + key);
        }

        return result;
    }

    private static Long getTimestamp(JSONObject jo) {
        return (Long)jo.get("time_stamp");
    }

    /**
     * Returns null for an unknown key, which getContent uses to tell an unknown key apart from a
     * key with no categories.
     */
    private Set<String> categoriesForKey(String key)
    {
        ServerData sd = records.get(key);
        if (sd == null) {
            return null;
        }

        return sd.categories();
    }

    /**
     * Private class for managing all of the metric category lists stored for
     * one server. Each server name will be associated with one instance of
     * this class.
     */
    private static class ServerData
    {
        private static final String CLASSNAME = ServerData.class.getCanonicalName();

        private final ConcurrentMap<String, Buffer> records =
                new ConcurrentHashMap<String, Buffer>();

        private final int maxListSize;

        ServerData(int maxSize) {
            this.maxListSize = maxSize;
        }

        void add(String category, JSONObject data)
        {
            if (log.isLoggable(Level.FINER)) {
                log.logp(Level.FINER, CLASSNAME, "add",
                        "add data for category " + category);
            }
            if (log.isLoggable(Level.FINEST)) {
                log.logp(Level.FINEST, CLASSNAME, "add",
                        "data to be added = " + data);
            }

            Buffer catlist = records.get(category);

            if (catlist == null)
            {
                // The FIFO buffer drops its oldest value when full. With a size of 3, adding a, b,
                // c, d leaves b, c, d. The synchronized wrapper serializes concurrent adds to one
                // category.
                catlist = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(maxListSize));

                if (log.isLoggable(Level.FINER)) {
                    log.logp(Level.FINER, CLASSNAME, "add",
                            "Adding new list for category " + category);
                }

                Buffer existing = records.putIfAbsent(category, catlist);
                if (existing != null) {
                    catlist = existing;
                }
            }

            catlist.add(data);
        }

        Set<String> categories()
        {
            // This is a read-only but live view, so categories added later show up in it.
            Set<String> result = records.keySet();
            return (result == null ? null :
                    Collections.<String>unmodifiableSet(records.keySet()));
        }

        JSONArray getData(String category)
        {
            Buffer mlist = records.get(category);
            JSONArray result = null;
            if (mlist != null) {
                result = listToArray(mlist);
            }
            return result;
        }

        private static JSONArray listToArray(Buffer list)
        {
            JSONArray result = null;

            // Iterating a synchronized buffer requires holding its lock. Copying under the lock
            // gives a snapshot that later adds and evictions do not change.
            synchronized(list)
            {
                result = new JSONArray(list.size());
                result.addAll(list);
            }

            return result;
        }

    }
}
