/*
 * Picks a file-backed MetricStorageUtility for one server and role from a metric category name.
 * Each call to getStorage builds a new utility object; nothing is cached or shared between calls.
 * Any category other than the four listed ends in a RuntimeException.
 */
package com.ibm.maestro.monitor.leader.storage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates MetricStorageUtility for the requested metric category.
 */
public class MetricStorageFactory
{
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved." +
            " Licensed Materials - Property of Example Software Ltd." +
            " US Government Users Restricted Rights - Use, duplication or disclosure restricted" +
            " by GSA ADP Schedule Contract with Example Software Ltd.";

    private static final String CLASS_NAME = MetricStorageFactory.class.getCanonicalName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    public static final String FILE_STORAGE = "file";
    public static final String CASSANDRA_STORAGE = "Cassandra";

    /**
     * The server and role are passed unchanged to whichever utility constructor matches the
     * category.
     */
    public static MetricStorageUtility getStorage(String server, String role, String metricCategory)
    {
        logger.logp(Level.FINE, CLASS_NAME, "getStorage",
            "storage requested for role " + role + " and metric category " + metricCategory);
        
        // Matching is exact and case-sensitive, so "cpu" matches no branch and is rejected. A null
        // category also matches no branch, because equals is called on the literal.
        if("CPU".equals(metricCategory))
        {
            return new FileCPUStorageUtility(server, role);
        }
        else if("NETWORK".equals(metricCategory))
        {
            return new FileNetworkStorageUtility(server, role);
        }
        else if("MEMORY".equals(metricCategory))
        {
            return new FileMemoryStorageUtility(server, role);
        }
        else if("DISK".equals(metricCategory))
        {
            // The rejected category is included in the exception message, so callers can see which
            // value failed.
            return new FileDiskStorageUtility(server, role);
        }
        else throw new RuntimeException("Unsupported metric category: " + metricCategory);
    }
}
