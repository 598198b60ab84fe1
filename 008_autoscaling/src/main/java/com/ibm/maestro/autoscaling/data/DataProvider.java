/*
 * Computes average CPU and other metric values across a cluster's nodes, roles or servers, for use
 * by autoscaling. Each public method gets the metric service from AutoscalingAgent on every call,
 * throws a RuntimeException if it is absent, then queries each member for a JSON object. It sums
 * one numeric field per member and divides by a count. The CPU methods read the busy_cpu field
 * through getBusyCPU. When ENV mode is 1, the three CPU methods return a fixed value without
 * touching the service. getClusterMetricInAverage splits a "CATEGORY.name" string and hands it to
 * the role or server averaging method.
 */
package com.ibm.maestro.autoscaling.data;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.monitor.IMetricService;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * DataProvider provides data access for those who want to integrate their external data with
 * Autoscaling.
 */
public class DataProvider
{
    private static final String CLASS_NAME = DataProvider.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
    
    /**
     * Return average cluster CPU utilization.
     * 
     * @param so ScaleObject
     */
    public static float getClusterCPUUtilizationRealtime(ScaleObject so)
    {
        // mode 1 is LOCAL_DEBUG
        if (ENV.getMode() == 1)
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterCPUUtilizationRealtime", "Running in LOCAL_DEBUG mode");
            return ENV.getData();
        }
        
        // The service is looked up fresh on each call rather than cached. If it is missing, a
        // SEVERE log entry is written before the exception, so callers must be ready for an
        // unchecked failure whenever the agent has no service.
        IMetricService metrics = AutoscalingAgent.instance().getMetricService();
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getClusterCPUUtilizationRealtime", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        float total = 0;
        int reported = 0;

        List<String> nodeSet = so.getAllNodes();

        for (String node : nodeSet)
        {
            JSONObject data = metrics.getServerRealtime(node, "all");
            // A node with no realtime data is skipped and left out of the divisor below, so it
            // does not lower the average.
            if (data == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterCPUUtilizationRealtime", "CWZMO1048W", node);
                continue;
            }
            // The "CPU" entry is cast without a check. If the object lacks it, cpu is null and
            // getBusyCPU fails with a NullPointerException, which aborts the whole average rather
            // than skipping the node.
            JSONObject cpu = (JSONObject) data.get("CPU");

            total += getBusyCPU(cpu);
            reported++;
        }

        // Float division. Nodes reporting 40 and 60 plus one missing node give 100 / 2 = 50. An
        // empty node list, or one where no node reported, gives 0/0 = NaN rather than an exception.
        total = total / reported;

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterCPUUtilizationRealtime", "Calculated cluster CPU utilization = {0}", Float.valueOf(total));
        }
        return total;
    }

    /**
     * @param so
     * @param duration
     * @return Average historical CPU utilization
     */
    public static float getClusterCPUUtilizationHistorical(ScaleObject so, long duration)
    {
        // Local debug returns 0 here, unlike the realtime method, which returns ENV.getData().
        if (ENV.getMode() == 1)
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterCPUUtilizationHistorical", "Running in LOCAL_DEBUG mode");
            return 0;
        }

        IMetricService metrics = AutoscalingAgent.instance().getMetricService();
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getClusterCPUUtilizationHistorical", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        float total = 0;

        List<String> nodeSet = so.getAllNodes();

        for (String node : nodeSet)
        {
            // This reads the cached history rather than realtime data. The duration argument is
            // not passed to the service.
            JSONObject data = metrics.getServerCache(node, "all");
            if (data == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterCPUUtilizationHistorical", "CWZMO1049W", node);
                continue;
            } 
            JSONObject cpu = (JSONObject) data.get("CPU");

            total += getBusyCPU(cpu);
        }

        // Unlike the realtime method, the divisor is the full node count, so a node with no cached
        // data counts as 0. Nodes at 40 and 60 plus one missing node give 100 / 3, about 33.3. An
        // empty node list gives NaN.
        total = total / nodeSet.size();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterCPUUtilizationHistorical", I18NUtils.format("Calculated historical cluster {0} CPU utilization of {1}",
                            nodeSet, Float.valueOf(total)));
        }

        return total;
    }

    /**
     * Get Node CPU utilization from its cached CPU data
     * 
     * @param node The nodename to query
     * @param startTime
     * @param endTime
     * @return the node's busy CPU utilization
     */
    public static float getCPUUtilizationHistorical(String node, long startTime, long endTime)
    {
        if (ENV.getMode() == 1)
        {
            logger.logp(Level.FINE, CLASS_NAME, "getCPUUtilizationHistorical", "Running in LOCAL_DEBUG mode");
            return 0;
        }
        
        IMetricService metrics = AutoscalingAgent.instance().getMetricService();
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getCPUUtilizationHistorical", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        
        float busycpu = 0;

        // With no cached data for the node, the method logs a warning and returns the initial 0
        // rather than failing.
        JSONObject data = metrics.getServerCache(node, "all");
        if (data == null)
        {
            logger.logp(Level.WARNING, CLASS_NAME, "getCPUUtilizationHistorical", "CWZMO1051W", node);
        }
        else
        {
            JSONObject cpu = (JSONObject) data.get("CPU");
            busycpu = getBusyCPU(cpu);
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getCPUUtilizationHistorical", I18NUtils.format("Calculated historical CPU utilization for node {0} of {1}", node,
                            Float.valueOf(busycpu)));
        }

        return busycpu;
    }

    /**
     * Reads busy_cpu as any Number and widens or narrows it to float. A null object or a missing
     * key raises a NullPointerException, and a non-numeric value raises a ClassCastException.
     * Nothing is caught here, so these errors reach the caller.
     */
    private static float getBusyCPU(JSONObject CPU)
    {
        float busycpu = ((Number) CPU.get("busy_cpu")).floatValue();

        return busycpu;
    }
    
    /**
     * metric should read something like "CPU.busy_cpu" rosters means target roles 
     * @param metric
     * @param rosters
     * @return Cluster Metric in Average
     */
    public static Number getClusterMetricInAverage(String metric, List<String> rosters)
    {
        // The metric string must contain a dot, as in "CPU.busy_cpu". Without one, tokens has a
        // single element and tokens[1] throws an ArrayIndexOutOfBoundsException. Any segments
        // after the second are ignored.
        String[] tokens = metric.split("\\.");
        String metricCategory = tokens[0];
        String metricName = tokens[1];

        Number avg = 0;
        // The four hardware categories are averaged per role, and every other category per server.
        if (metricCategory.equals("CPU") || metricCategory.equals("MEMORY") || metricCategory.equals("DISK") || metricCategory.equals("NETWORK"))
        {
            avg = getClusterRoleMetricInAverage(metricCategory, metricName, rosters);
        } 
        else {
            avg = getClusterServerMetricInAverage(metricCategory, metricName, rosters);
        }
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterMetricInAverage", I18NUtils.formatMsg("Calculated cluster average for category {0} and metric {1} of {2}", metricCategory, metricName, avg));
        }
        return avg;
    }

    public static Number getClusterRoleMetricInAverage(String metricCategory, String metricName, List<String> roles)
    {
        IMetricService metrics = AutoscalingAgent.instance().getMetricService();
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getClusterRoleMetricInAverage", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        float total = 0;

        for (String role : roles)
        {
            // The value is read straight from the top level of the returned object, keyed by
            // metricName. If that key is absent, value is null and the unboxing below throws a
            // NullPointerException.
            JSONObject data = metrics.getRoleRealtime(role, metricCategory);
            if (data == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterRoleMetricInAverage", I18NUtils.format("CWZMO1052W", role, metricCategory));
                continue;
            }
            Number value = (Number) data.get(metricName);
            total += value.floatValue();
        }
        // Roles with no data are skipped, but they are still counted in the divisor. Roles
        // reporting 2 and 4 plus one missing role give 6 / 3 = 2. An empty role list gives NaN.
        total = total / roles.size();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterRoleMetricInAverage", I18NUtils.format("Calculated cluster role average for category {0}, metric {1} and roles {2} of {3}"
                            ,metricCategory, metricName, roles, Float.valueOf(total)));
        }
        return total;
    }
    
    public static Number getClusterServerMetricInAverage(String metricCategory, String metricName, List<String> servers)
    {
    	IMetricService metrics = AutoscalingAgent.instance().getMetricService();
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getClusterServerMetricInAverage", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        float total = 0;

        for (String server : servers)
        {
            JSONObject data = metrics.getServerRealtime(server, metricCategory);
            if (data == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterServerMetricInAverage", I18NUtils.format("CWZMO1053W", server, metricCategory));
                continue;
            }
        	Number value = (Number) data.get(metricName);
        	// For the name "Used", busy_cpu is read from the returned object instead, and the
        	// value fetched above is not used. Any other name unboxes value, which throws if the
        	// key is absent.
        	if(metricName.equals("Used"))
        		total += getBusyCPU(data);
        	else
        		total += value.floatValue();
        }
        // The divisor includes skipped servers, the same as in the role average.
        total = total / servers.size();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterServerMetricInAverage", I18NUtils.format("Calculated cluster role average for category {0}, metric {1} and roles {2} of {3}"
                            ,metricCategory, metricName, servers, Float.valueOf(total)));
        }
        return total;
    }
}
