/*
 * Computes cluster averages and single historical values of named metrics, like DataProvider, but
 * fails soft. Any member with missing data makes the result null instead of being skipped. Each
 * value is read from a nested object stored under the category key. In ENV mode 1, a new
 * LocalMetric takes the place of the agent's metric service, so every method still runs its normal
 * lookup path locally. getBusyCPU reports an unreadable busy_cpu as -1, and callers turn that into
 * null.
 */
package com.ibm.maestro.autoscaling.data;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.local.LocalMetric;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * GenericDataProvider provides data access for those who want to integrate their external data with
 * Autoscaling.
 */
public class GenericDataProvider
{
    private static final String CLASS_NAME = GenericDataProvider.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
    
    /**
     * metric should read something like "CPU.busy_cpu" rosters means target roles 
     * @param metric
     * @param rosters
     * @return Cluster Metric in Average
     */
    public static Number getClusterMetricInAverage(String metric, List<String> rosters)
    {
        String[] tokens = metric.split("\\.");
        String metricCategory = tokens[0];
        String metricName = tokens[1];

        Number avg = 0;
        // The hardware categories go to the server average here, and all others to the role
        // average.
        if (metricCategory.equals("CPU") || metricCategory.equals("MEMORY") || metricCategory.equals("DISK") || metricCategory.equals("NETWORK"))
        {
        	avg = getClusterServerMetricInAverage(metricCategory, metricName, rosters);
        } 
        else {
        	avg = getClusterRoleMetricInAverage(metricCategory, metricName, rosters);
        }
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterMetricInAverage", I18NUtils.formatMsg("Calculated cluster average for category {0} and metric {1} of {2}", metricCategory, metricName, avg));
        }
        return avg;
    }

    public static Number getClusterRoleMetricInAverage(String metricCategory, String metricName, List<String> roles)
    {
    	IMetricService metrics = null;
    	
        // mode 1 is LOCAL_DEBUG
        if (ENV.getMode() == 1)
        {
        	// A new LocalMetric is created on each call, so no local metric object is shared
        	// between calls.
        	metrics = new LocalMetric();
        } 
        else {
        	metrics = AutoscalingAgent.instance().getMetricService();
        }
                
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getClusterRoleMetricInAverage", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        float total = 0;
        
        for (String role : roles)
        {
            JSONObject data = metrics.getRoleRealtime(role, metricCategory);
            if (data == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterRoleMetricInAverage", I18NUtils.format("CWZMO1052W", role, metricCategory));
                return null;
            }
            // The service response must wrap the values in an object keyed by the category, as in
            // {"CPU": {"busy_cpu": ...}}. A bare value map without that key yields null.
            if (data.get(metricCategory) == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterRoleMetricInAverage", I18NUtils.format("CWZMO1052W", role, metricCategory));
                return null;
            }
        	JSONObject content = (JSONObject)data.get(metricCategory);
        	
        	// A category object without metricName makes the whole average null.
        	Number value = (Number) content.get(metricName);
        	if (value == null)
        		return null;
        	total += value.floatValue();
        }

        // Because any gap returns null early, every role has contributed, so the divisor equals
        // the number of values summed. Roles at 2 and 4 give 3. An empty role list gives NaN, not
        // null.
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
    	IMetricService metrics = null;
    	
        if (ENV.getMode() == 1)
        {
        	metrics = new LocalMetric();
        } 
        else {
        	metrics = AutoscalingAgent.instance().getMetricService();
        }
        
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
                return null;
            }
            if (data.get(metricCategory) == null)
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getClusterServerMetricInAverage", I18NUtils.format("CWZMO1053W", server, metricCategory));
                return null;
            }
        	JSONObject content = (JSONObject)data.get(metricCategory);
        	
        	Number value = (Number) content.get(metricName);
        	// CPU with the name "Used" reads busy_cpu rather than a "Used" key. The -1 sentinel
        	// from getBusyCPU becomes null. getBusyCPU is called twice, so it reads and parses the
        	// field twice.
        	if (metricCategory.equals("CPU") && metricName.equals("Used"))
        	{
        		if (getBusyCPU(content) == -1f)
        			return null;
        		else
        			total += getBusyCPU(content);
        	}
        	else if (value == null)
        		return null;
        	else
        		total += value.floatValue();
        }
        // Servers at 30 and 50 give 80 / 2 = 40.
        total = total / servers.size();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "getClusterServerMetricInAverage", I18NUtils.format("Calculated cluster role average for category {0}, metric {1} and roles {2} of {3}"
                            ,metricCategory, metricName, servers, Float.valueOf(total)));
        }
        return total;
    }
    
	public static Number getMetricHistorical(String metric, String roster,
			long startTime, long endTime) {
		
		IMetricService metrics = null;
    	
        if (ENV.getMode() == 1)
        {
        	metrics = new LocalMetric();
        } 
        else {
        	metrics = AutoscalingAgent.instance().getMetricService();
        }
                
        if (metrics == null)
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "getMetricHistorical", "CWZMO1047E");
            throw new RuntimeException(I18NUtils.format("CWZMO1047E"));
        }
        
        String[] tokens = metric.split("\\.");
        String metricCategory = tokens[0];
        String metricName = tokens[1];

        JSONObject data = null;
        // The roster is a single server or role name, not a list. Hardware categories are read
        // from the server cache and all others from the role cache. startTime and endTime are not
        // passed to the service.
        if (metricCategory.equals("CPU") || metricCategory.equals("MEMORY") || metricCategory.equals("DISK") || metricCategory.equals("NETWORK"))
        {
            data = metrics.getServerCache(roster, metricCategory);
        } 
        else {
            data = metrics.getRoleCache(roster, metricCategory);
        }
        
        if (data == null)
        {
            logger.logp(Level.WARNING, CLASS_NAME, "getMetricHistorical", "CWZMO1051W", roster);
            return null;
        }
        if (data.get(metricCategory) == null)
        {
            logger.logp(Level.WARNING, CLASS_NAME, "getMetricHistorical", "CWZMO1051W", roster);
            return null;
        }
        JSONObject content = (JSONObject) data.get(metricCategory);

        if (metricCategory.equals("CPU") && metricName.equals("Used"))
        {
        	if (getBusyCPU(content) == -1f)
        		return null;
        	else
        		return getBusyCPU(content);
        }
        else {
        	// The raw Number is returned with no averaging. It is null when the category object
        	// has no entry for metricName.
        	return (Number) content.get(metricName);
        }
	}

    /**
     * @return the busy_cpu value, or -1 when it is missing or unreadable
     */
    private static float getBusyCPU(JSONObject CPU)
    {
    	// -1 marks a missing or unreadable value. A stored busy_cpu of exactly -1 cannot be told
    	// apart from that case. A null CPU object or a non-numeric field throws inside the try.
    	// FFDC records the exception, and -1 is returned.
    	float busycpu = -1;
    	try {
    		if (CPU.get("busy_cpu") != null)
    			busycpu = ((Number) CPU.get("busy_cpu")).floatValue();
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.data.GenericDataProvider", "224", null, new Object[] { CPU });
        }
        return busycpu;
    }
}
