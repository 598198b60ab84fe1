/*
 * Localizes a shared service's metadata map. Given the service id and per-locale bundles, it
 * builds a formatter and rewrites "app_name", "name" and "description" in the caller's map with
 * localized strings. The data map is passed into localizeSharedService rather than held, so one
 * instance can localize several maps with the same bundles.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.LocalizedResourceBundleLoader;
import com.ibm.maestro.util.NLString;
import com.ibm.maestro.util.SharedServiceMessageFormatter;

import java.util.Locale;
import java.util.Map;

public class SharedServiceData
{
	private String id;
	private Map<Locale, Map<String, Object>> resourceBundles;

	public String getID() {
    	return id;
    }


	public Map<Locale, Map<String, Object>> getResourceBundles() {
    	return resourceBundles;
    }

	public SharedServiceData(String id, Map<Locale, Map<String, Object>> resourceBundles)
	{
		this.id = id;
		this.resourceBundles = resourceBundles;

	}

	/**
	 * With no bundles there is no formatter, and the given map is left unchanged.
	 */
	public void localizeSharedService(Map<String, Object> sherviceData)
	{
		SharedServiceMessageFormatter formatter = getMessageFormatter();

		if (formatter != null)
		{
			localizeDataItem(sherviceData, formatter);
		}
	}

	/**
	 * get the Message Formatter for this shared service
	 *
	 * @return SharedServiceMessageFormatter
	 */
	public SharedServiceMessageFormatter getMessageFormatter()
	{
		SharedServiceMessageFormatter formatter = null;

		// Null when bundles are null or empty; a new formatter is built per call.
		if (resourceBundles != null && resourceBundles.size() > 0)
		{
			formatter = new SharedServiceMessageFormatter(id, new LocalizedResourceBundleLoader(resourceBundles));
		}

		return formatter;
	}

	private void localizeDataItem(Map<String, Object> item, SharedServiceMessageFormatter formatter)
	{
		prepareNLString(item, formatter);
	}

	private static String APP_NAME="app_name";
	private static String NAME="name";
	private static String DESCRIPTION="description";

	@SuppressWarnings("unchecked")
	public void prepareNLString(Map<String, Object> object, SharedServiceMessageFormatter formatter)
	{
		convertToNLString(object, APP_NAME, formatter);
		convertToNLString(object, NAME, formatter);
		convertToNLString(object, DESCRIPTION, formatter);
	}

	public void convertToNLString(Map<String, Object> object, String key, SharedServiceMessageFormatter formatter)
	{
		Object value = object.get(key);

		// Absent, null and already-NLString values are skipped.
		if (value != null && !(value instanceof NLString))
		{
			try
			{
				// A non-String value throws inside the try and is only logged, so that key keeps
				// its original value.
				NLString nlsString = new NLString((String) value, formatter);
				// The map ends up holding the formatted String rather than the NLString.
				object.put(key, nlsString.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
