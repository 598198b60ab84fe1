/*
 * Turns one server's JSON monitoring report into wrapped metric objects, one per category, and
 * separately into wrapped metadata objects. toGenericMetric hands the report to a worker that
 * first validates it and then records when the reporting collector was last heard from. For each
 * listed category, the worker finds the first content entry that holds it. It then compares the
 * collector that the OS metrics option map assigns to the category with the reporting collector,
 * and on that basis keeps, condenses or drops the category. The per-collector last-seen map is the
 * state shared across calls.
 */
package com.ibm.maestro.monitor.leader.transformer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.core.MetricUtil;
import com.ibm.maestro.monitor.i18n.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per-instance memory of collector activity, so one instance should see every report whose
 * timing is meant to influence later decisions.
 */
public class ServerTransformer implements ITransformer {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp., 2010, 2011. All Rights Reserved. " //$NON-NLS-1$
            + "Licensed Materials - Property of Example Corp. " //$NON-NLS-1$
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted " //$NON-NLS-1$
            + "by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
    private static final String CLASS_NAME = ServerTransformer.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Equals 60000 ms, one minute; a collector whose last report is older than this no longer
     * counts as working.
     */
    private final long DEACTIVE_PERIOD_MILLIS = 1 * 60 * 1000l;

    /**
     * Maps each reporting collector type, matched case-sensitively, to the wall-clock time of its
     * most recent report; entries are overwritten but never removed.
     */
    private Map<String, Long> collectorActiveTimeStamp = new HashMap<String, Long>();

    /**
     * Returns an empty list when the report carries FFDC data, has no categories or has no
     * content; otherwise it returns at most one wrapped metric per listed category.
     */
    private List<JSONObject> toGenericMetricImpl(JSONObject source) {
        List<JSONObject> metrics = new ArrayList<JSONObject>();

        String currentCollector = TransformerUtil.getCollectorType(source);

        String serverName = (String) source.get("server_name");
        // The FFDC check runs before the collector timestamp is updated, so a report carrying FFDC
        // data does not mark its collector as working.
        JSONObject ffdcCategories = (JSONObject) source.get("FFDC");
        if (ffdcCategories != null) {
            I18NUtils.logFFDCMsg(Level.WARNING, CLASS_NAME, "toGenericMetricImpl", ffdcCategories);
            return metrics;
        }

        JSONArray categories = (JSONArray) source.get("category");
        if ((categories == null) || (categories.size() == 0)) {
            I18NUtils.log(Level.WARNING, CLASS_NAME, "toGenericMetricImpl", "CWZMO0434W", serverName, currentCollector);
            return metrics;
        }
        JSONArray contents = (JSONArray) source.get("content");
        if ((contents == null) || (contents.size() == 0)) {
            I18NUtils.log(Level.WARNING, CLASS_NAME, "toGenericMetricImpl", "CWZMO0435W", serverName, currentCollector);
            return metrics;
        }

        String p_ip = (String) source.get("private_ip");
        Long timestampToken = (Long) source.get("time_stamp");
        // A missing time_stamp becomes 0 rather than failing, and that 0 is passed into every
        // wrapped metric.
        long timestamp = (timestampToken == null) ? 0l : timestampToken.longValue();

        // Update the start time of this collector that one of its metrics has been received
        updateCollectorWorkingStatus(currentCollector);

        // Process each metric category in the exploded content entry.
        for (int i = 0; i < categories.size(); i++) {
            // Duplicate category names are each processed, so the same category can yield more
            // than one metric.
            String metricCategory = (String) categories.get(i);
            JSONObject content = null;
            // Picks the first contents entry holding the category key; if none holds it, the
            // category is skipped.
            for (int j = 0; j < contents.size(); j++) {
                JSONObject element = (JSONObject) contents.get(j);
                if (element.containsKey(metricCategory)) {
                    content = element;
                    break;
                }
            }
            if (content == null) {
                continue;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl", "CWZMOFINE: currentCollector=" //$NON-NLS-1
                        + currentCollector);
            }
            // This is an exact, case-sensitive equals comparison with the reporting collector,
            // while the ITMOS checks below ignore case.
            String optionCollector = (String) TransformerUtil.getOSMetricsOption().get(metricCategory);
            if (optionCollector == null) {
                // The metric specified in JSON is not known to the attribute map
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(
                            Level.FINE,
                            CLASS_NAME,
                            "toGenericMetricImpl",
                            "CWZMOFINE: optionCollector was null for metricCategory="
                                    + metricCategory); //$NON-NLS-1
                }
                // For a category missing from the option map, only an ITMOS report is kept, and it
                // is condensed first; reports from any other collector are dropped.
                if ("ITMOS".equalsIgnoreCase(currentCollector)) {
                    JSONObject condensedContent = ITMOSCondenser.condenseMetric(content, metricCategory);
                    JSONObject metric = MetricUtil.createWrappedMetric(serverName, null, metricCategory, p_ip,
                            timestamp, condensedContent);
                    metrics.add(metric);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                                "CWZMOFINE: Using " + currentCollector + " metrics for serverName = "
                                        + serverName + " and category = " + metricCategory); //$NON-NLS-1
                    }
                }
                else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                                "CWZMOFINE: Ignoring " + currentCollector + " metrics for serverName = "
                                        + serverName + " and category = " + metricCategory); //$NON-NLS-1
                    }
                }
            }
            else if (optionCollector.equals(currentCollector)) {
                // Exact matching scenario: optionCollector matches current collector
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                            "CWZMOFINE: Found matching optionCollector=" + optionCollector); //$NON-NLS-1
                }
                // On an exact match, the content is condensed only when the collector is ITMOS and
                // is otherwise used unchanged.
                JSONObject condensedContent = content;
                if ("ITMOS".equalsIgnoreCase(currentCollector)) {
                    condensedContent = ITMOSCondenser.condenseMetric(content, metricCategory);
                }
                JSONObject metric = MetricUtil.createWrappedMetric(serverName, null, metricCategory, p_ip,
                        timestamp, condensedContent);
                metrics.add(metric);
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl", "CWZMOFINE: Using "
                            + currentCollector + " metrics for serverName = " + serverName
                            + " and category = " + metricCategory); //$NON-NLS-1
                }
            }
            else if (!optionCollector.equals(currentCollector) && !"ITMOS".equalsIgnoreCase(currentCollector)) {
                // Non-matching scenario: optionCollector does not match current collector
                // Message should not be written because ITMOS is the wildcard collector
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                            "CWZMOFINE: Found alternative to ITMOS of optionCollector=" + optionCollector); //$NON-NLS-1
                }
                JSONObject metric = MetricUtil.createWrappedMetric(serverName, null, metricCategory, p_ip,
                        timestamp, content);
                metrics.add(metric);
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl", "CWZMOFINE: Using "
                            + currentCollector + " metrics for serverName = " + serverName
                            + " and category = " + metricCategory); //$NON-NLS-1
                }
            }
            else {
                // This branch is reached only for an ITMOS report of a category that is assigned
                // to some other collector.
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                            "CWZMOFINE: Non-matching optionCollector=" + optionCollector); //$NON-NLS-1
                }
                // ESX and WCA are checked whatever the assigned collector is. For example, if the
                // assigned collector last reported 30 s ago, 30000 ≤ 60000, so the collector
                // counts as working and the ITMOS data is ignored. If it reported 90 s ago and
                // neither ESX nor WCA has ever reported, all three checks are false and the data
                // is kept.
                if (isCollectorWorking(optionCollector) || isCollectorWorking("ESX")
                        || isCollectorWorking("WCA")) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl",
                                "CWZMOFINE: Default collector has not timed out, so ignoring "
                                        + currentCollector + " metrics for serverName = " + serverName
                                        + " and category = " + metricCategory); //$NON-NLS-1
                    }
                }
                else {
                    // The warning records that a fallback is being used, because the preferred
                    // collectors have gone silent.
                    I18NUtils.log(Level.WARNING, CLASS_NAME, "toGenericMetricImpl", "CWZMO0436W",
                            currentCollector, serverName, metricCategory); //$NON-NLS-1
                    // Condensing reshapes the category's ITMOS content before wrapping, just as on
                    // the other ITMOS paths.
                    if ("ITMOS".equalsIgnoreCase(currentCollector)) {
                        JSONObject condensedContent = ITMOSCondenser.condenseMetric(content, metricCategory);
                        JSONObject metric = MetricUtil.createWrappedMetric(serverName, null, metricCategory,
                                p_ip, timestamp, condensedContent);
                        metrics.add(metric);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl", "CWZMOFINE: Using "
                                    + currentCollector + " metrics for serverName = " + serverName
                                    + " and category = " + metricCategory); //$NON-NLS-1
                        }
                    }
                    else {
                        JSONObject metric = MetricUtil.createWrappedMetric(serverName, null, metricCategory,
                                p_ip, timestamp, content);
                        metrics.add(metric);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "toGenericMetricImpl", "CWZMOFINE: Using "
                                    + currentCollector + " metrics for serverName = " + serverName
                                    + " and category = " + metricCategory); //$NON-NLS-1
                        }
                    }
                }
            }
        }
        return metrics;
    }

    private void updateCollectorWorkingStatus(String currentCollector) {
        // The stored value is the time of arrival on this host, not the report's own time_stamp
        // field.
        collectorActiveTimeStamp.put(currentCollector, Long.valueOf(System.currentTimeMillis()));
    }

    //This method determines if a given collector has been able to forward metrics in the recent period
    private boolean isCollectorWorking(String collector) {
        // A null entry means this collector has not reported since this instance was created.
        if (collectorActiveTimeStamp.get(collector) == null) {
            // This collector has not been active since we started
            return false;
        }
        else {
            long currentTimeStamp = System.currentTimeMillis();
            long lastActiveTimeStamp = collectorActiveTimeStamp.get(collector);
            // The comparison is strictly greater-than, so a gap of exactly 60000 ms still counts
            // as working; a negative gap, caused by the clock moving backwards, also counts as
            // working.
            if ((currentTimeStamp - lastActiveTimeStamp) > DEACTIVE_PERIOD_MILLIS) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    @Override
    public List<JSONObject> toGenericMetric(JSONObject source) {
        // This public entry point adds nothing; all filtering and the timestamp update happen in
        // the worker.
        return toGenericMetricImpl(source);
    }

    @Override
    public List<JSONObject> toGenericMetadata(JSONObject source) {
        // Builds one wrapped metadata object per category that has a matching entry in the
        // metadata array. Unlike the metric path, it does no collector filtering, no FFDC check
        // and no timestamp update.
        List<JSONObject> list = new ArrayList<JSONObject>();

        JSONArray categories = (JSONArray) source.get("category");
        if ((categories == null) || (categories.size() == 0)) {
            return list;
        }
        for (int i = 0; i < categories.size(); i++) {
            String category = (String) categories.get(i);

            JSONObject content = null;
            // The metadata array is read afresh on each iteration; if it is absent or empty, the
            // loop stops at the first category and returns an empty list.
            JSONArray contents = (JSONArray) source.get("metadata");
            if ((contents == null) || (contents.size() == 0)) {
                break;
            }
            // Same lookup as for metrics: the first entry holding the category key, otherwise none.
            for (int j = 0; j < contents.size(); j++) {
                JSONObject element = (JSONObject) contents.get(j);
                if (element.containsKey(category)) {
                    content = element;
                    break;
                }
            }

            // A category with no matching metadata entry is skipped instead of producing an empty
            // object.
            if ((content == null) || (content.size() <= 0)) {
                continue;
            }
            // server_name is read without a null check, and whatever it holds, including null, is
            // passed to the wrapper.
            String serverName = (String) source.get("server_name");
            JSONObject meta = MetricUtil.createWrappedMetadata(serverName, null, category, content);
            list.add(meta);
        }

        return list;
    }
}
