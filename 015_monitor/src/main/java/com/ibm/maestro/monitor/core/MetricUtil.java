package com.ibm.maestro.monitor.core;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.i18n.I18NUtils;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class providing general utility methods to help manipulate data:
 * 	- instantiate different types of data
 * 	- inflate metric data and metadata
 * 	- format FFDC logs
 */
public class MetricUtil {
    public MetricUtil() {
    }

	private static final String CLASS_NAME = MetricUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

	/**
	 * Create a new Metric object with the given data.
	 *
	 * @param servername server generating this data
	 * @param roleName role of the server generating this data
	 * @param metricCategory metric category
	 * @param privateIP private IP of the system that generated the data
	 * @param timestamp time stamp of the metric
	 * @param rawData metric content
	 * @return a well-formed Metric object
	 */
	public static JSONObject createWrappedMetric(String servername, String roleName,
			String metricCategory, String privateIP, long timestamp, JSONObject rawData) {

		// Version 2 envelope. role_name and private_ip are left out when null, but server_name and
		// category are always put, even when null.
		JSONObject newMetric = new JSONObject();
		
		newMetric.put("version", 2L);
		newMetric.put("server_name", servername);
		if (roleName != null) newMetric.put("role_name", roleName);
		newMetric.put("category", metricCategory);
		if (privateIP != null)
			newMetric.put("private_ip", privateIP);
		newMetric.put("content", rawData);
		// The time stamp goes into content[category]. With category "cpu" and rawData
		// {"cpu":{...}}, the entry cpu.time_stamp is set. If rawData has no "cpu" key, nothing is
		// stamped.
		inflateMetricContent(newMetric, null, timestamp, metricCategory);

		return newMetric;
	}

	/**
	 * Inflate a RAW metric object with the timestamp and the private IP address.
	 *
	 * @param mvalue raw metric value
	 * @param ip private IP of the system that generated the data
	 * @return inflated raw metric object
	 */
	@Deprecated
	public static JSONObject inflateRawMetric(JSONObject mvalue, String ip)
	{
		if(mvalue != null){
			if (ip != null && !ip.trim().isEmpty()) 
				mvalue.put("private_ip", ip);
			mvalue.put("time_stamp", System.currentTimeMillis());
		}
		return mvalue;
	}

	/**
	 * Wrap the given meta data content with the appropriate info (server's
	 * name, role and category) that is expected by the listener/listener's
	 * reports.
	 *
	 * @param rawData content of meta data
	 * @return a wrapped meta data object
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createWrappedMetadata(String servername, String roleName, String metricCategory, JSONObject rawData){

		// Same envelope as a wrapped metric, but without private_ip or a time stamp.
		JSONObject meta = new JSONObject();
		meta.put("version", 2L);
		meta.put("server_name", servername);
		if (roleName != null) meta.put("role_name", roleName);
		meta.put("category", metricCategory);
		meta.put("metadata", rawData);

		return meta;
	}

	/**
	 * Inflate the metrics content with the timestamp.
	 *
	 * @param mvalue wrapped metric
	 * @param ip private IP of the system that generated the data
	 * @param timestamp time stamp to set, ignored when 0
	 * @param category key of the content entry to inflate
	 * @return inflated metrics
	 */
	private static JSONObject inflateMetricContent(JSONObject mvalue, String ip, long timestamp, String category)
	{
		JSONObject metric = (JSONObject) mvalue.get("content");

		//inflate metric content
		if (metric != null)
		{
			JSONObject content = (JSONObject) metric.get(category);
			if (content != null) {
				// if we got a timestamp, use it
				if (timestamp != 0) content.put("time_stamp", timestamp);
			}
		}

		return mvalue;
	}

	/**
	 * Generate a FFDC entry for JSON format
	 *
	 * @param cl  log level used to log the message
	 * @param clazz class that generated the message
	 * @param method method in the given class
	 * @param locale client locale
	 * @param i18nMessageKey message key
	 * @return a JSON-formatted message containing the details
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON (Level cl, String clazz, String method, Locale locale, String i18nMessageKey)
	{
        JSONObject obj = new JSONObject();

        I18NUtils.log(cl, clazz, method, i18nMessageKey);
        String msg = I18NUtils.format(locale, i18nMessageKey);
        obj.put("message_id", i18nMessageKey);
        obj.put("message", msg);
        obj.put("class", clazz);
        obj.put("method", method);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

        return ffdc;

	}

	/**
	 * Generate a FFDC entry for JSON format
	 *
	 * @param cl  log level used to log the message
	 * @param clazz class that generated the message
	 * @param method method in the given class
	 * @param locale client locale
	 * @param i18nMessageKey message key
	 * @param e exception with additional details
	 * @return a JSON-formatted message containing the details
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON (Level cl, String clazz, String method, Locale locale, String i18nMessageKey, Exception e)
	{
        JSONObject obj = new JSONObject();

        I18NUtils.log(cl, clazz, method, i18nMessageKey);
        String msg = I18NUtils.format(locale, i18nMessageKey);
        obj.put("message_id", i18nMessageKey);
        obj.put("message", msg);

        Throwable rootCause = e.getCause();
        // "cause" holds the cause's message when there is a cause, otherwise e.toString().
        if (rootCause != null) {
        	obj.put("cause", e.getCause().getMessage());
        }
        else {
        	obj.put("cause", e.toString());
        }

        obj.put("class", clazz);
        obj.put("method", method);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

        return ffdc;

	}

	/**
	 * Generate a FFDC entry for JSON format
	 *
	 * @param cl  log level used to log the message
	 * @param clazz class that generated the message
	 * @param method method in the given class
	 * @param locale client locale
	 * @param i18nMessageKey message key
	 * @param formatArguments message arguments
	 * @return a JSON-formatted message containing the details
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON(Level cl, String clazz, String method, Locale locale, String i18nMessageKey, Object... formatArguments)
	{
        JSONObject obj = new JSONObject();
        I18NUtils.log(cl, clazz, method, i18nMessageKey, formatArguments);
        String msg = I18NUtils.format(locale, i18nMessageKey, formatArguments);
        obj.put("message_id", i18nMessageKey);
        obj.put("message", msg);
        obj.put("class", clazz);
        obj.put("method", method);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

        return ffdc;
	}

}
