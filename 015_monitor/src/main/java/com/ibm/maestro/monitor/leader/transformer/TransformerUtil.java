/*
 * Routes collector reports to a shared transformer by collector type and loads the
 * category-to-preferred-collector map that ServerTransformer consults. ITMOS, ESX and WCA reports
 * (any letter case) go to one lazily created ServerTransformer. Every other type, including a
 * report with no collector, goes to one lazily created RoleTransformer. Both instances and the map
 * live in static fields, so state kept by a transformer persists across calls until
 * releaseTransformers.
 */
package com.ibm.maestro.monitor.leader.transformer;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.util.JSONUtil;

import java.io.File;
import java.util.List;

public class TransformerUtil {
    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp., 2010, 2011. All Rights Reserved. " //$NON-NLS-1
            + "Licensed Materials - Property of Example Corp. " //$NON-NLS-1
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted " //$NON-NLS-1
            + "by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1

    /**
     * Cached by the first call to getOSMetricsOption, even when it ends up empty; nothing here
     * reloads it.
     */
    private static JSONObject OSMetricsOption = null;
    private static ITransformer serverTransformer = null;
    private static ITransformer roleTransformer = null;

    /**
     * The next report builds fresh transformers, which for ServerTransformer also forgets every
     * collector's last activity time; the option map stays cached.
     */
    public static void releaseTransformers() {
        serverTransformer = null;
        roleTransformer = null;
    }

    public static List<JSONObject> toGenericMetric(JSONObject specificMetric) {
        String collectorType = getCollectorType(specificMetric);
        List<JSONObject> genericMetrics = null;
        ITransformer transformer = null;

        // Get the appropriate Transformer based on the server collector
        if ("ITMOS".equalsIgnoreCase(collectorType)
                || "ESX".equalsIgnoreCase(collectorType)
                || "WCA".equalsIgnoreCase(collectorType)) {
            transformer = getServerTransformer();
        }
        else {
            transformer = getRoleTransformer();
        }

        genericMetrics = transformer.toGenericMetric(specificMetric);
        return genericMetrics;
    }

    public static List<JSONObject> toGenericMetadata(JSONObject specificMeta) {
        String collectorType = getCollectorType(specificMeta);
        List<JSONObject> genericMeta = null;
        ITransformer transformer = null;

        // Get the appropriate Transformer based on the server collector
        if ("ITMOS".equalsIgnoreCase(collectorType)
                || "ESX".equalsIgnoreCase(collectorType)
                || "WCA".equalsIgnoreCase(collectorType)) {
            transformer = getServerTransformer();
        }
        else {
            transformer = getRoleTransformer();
        }

        genericMeta = transformer.toGenericMetadata(specificMeta);
        return genericMeta;
    }

    /**
     * Returns the string form of the "collector" value, converting a non-string value with
     * toString, or null when the key is absent or maps to null.
     */
    public static String getCollectorType(JSONObject sourceData) {
        String collectorType = null;
        if (sourceData.get("collector") != null) {
            collectorType = sourceData.get("collector").toString();
        }
        return collectorType;
    }

    /**
     * Loads from the classpath resource first, then from the same path under a "resources"
     * directory relative to the working directory. If neither is found it uses an empty object, in
     * which case no category has a preferred collector.
     */
    public static JSONObject getOSMetricsOption() {
        if (null == OSMetricsOption) {
            String resource;
            // Get the appropriate metrics attribute map based on the system OS.
            if (System.getProperty("os.name").toLowerCase().indexOf("aix") > -1) {
                resource = "collector/" + "UnixOSMetricsOption.json";
            }
            else {
                resource = "collector/" + "LinuxOSMetricsOption.json";
            }

            OSMetricsOption = (JSONObject) JSONUtil.readJSONFromResource(resource);
            if (OSMetricsOption == null) {
                // Fall back to the resources directory on the file system
                File file = new File("resources/" + resource);
                if (file.exists()) {
                    OSMetricsOption = (JSONObject) JSONUtil.readJSONFile(file);
                }
                else {
                    OSMetricsOption = new JSONObject();
                }
            }
        }

        return OSMetricsOption;
    }

    /**
     * Reuses one instance so its collector activity map persists between reports, which the ITMOS
     * fallback timing depends on.
     */
    private static ITransformer getServerTransformer() {
        if (null == serverTransformer) {
            serverTransformer = new ServerTransformer();
        }

        return serverTransformer;
    }

    private static ITransformer getRoleTransformer() {
        if (null == roleTransformer) {
            roleTransformer = new RoleTransformer();
        }

        return roleTransformer;
    }
}
