/*
 * Holds one pattern type's id, its data map and its per-locale resource bundles, and rewrites the
 * data's display text into localized strings. localizePatterndata asks getMessageFormatter for a
 * formatter, which is null unless bundles exist. It then runs localizeDataItem: first the
 * top-level "name" and "description", then each category's "label" and "description". Every
 * conversion goes through convertToNLString, which replaces the value in the map it is given, so
 * the map passed to the constructor is changed in place.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.LocalizedResourceBundleLoader;
import com.ibm.maestro.util.NLString;
import com.ibm.maestro.util.PatterntypeMessageFormatter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PatterntypeData
{
	private String id;
	/**
	 * Stored as given, so localization changes are visible to whoever passed this map in.
	 */
	private Map<String, Object> patterntypeData;
	/**
	 * Keyed by locale; a null or empty map means no formatter is built and localization is
	 * skipped.
	 */
	private Map<Locale, Map<String, Object>> resourceBundles;

	public String getID() {
    	return id;
    }

	public Map<Locale, Map<String, Object>> getResourceBundles() {
    	return resourceBundles;
    }

	public Map<String, Object> getPatterntypeData()
	{
		return patterntypeData;
	}

	public PatterntypeData(String id, Map<String, Object> patterntype, Map<Locale, Map<String, Object>> resourceBundles)
	{
		this.id = id;
		this.patterntypeData = patterntype;
		this.resourceBundles = resourceBundles;


	}


	/**
	 * Localizes patterntypeData in place; with no resource bundles the formatter is null and the
	 * data is left untouched.
	 */
	public void localizePatterndata()
	{
		PatterntypeMessageFormatter formatter = getMessageFormatter();

		if (formatter != null)
		{
			localizeDataItem(patterntypeData, formatter);
		}
	}

	/**
	 * get the Message Formatter for this patterntypeData
	 *
	 * @return PatterntypeMessageFormatter
	 */
	public PatterntypeMessageFormatter getMessageFormatter()
	{
		// A new formatter is built on every call, and null is returned when bundles are null or
		// empty, so callers must check for null.
		PatterntypeMessageFormatter formatter = null;

		if (resourceBundles != null && resourceBundles.size() > 0)
		{
			formatter = new PatterntypeMessageFormatter(id, new LocalizedResourceBundleLoader(resourceBundles));
		}

		return formatter;
	}

	private void localizeDataItem(Map<String, Object> item, PatterntypeMessageFormatter formatter)
	{
		prepareNLString(item, formatter);

		localizeCategories(item, formatter);
	}

	@SuppressWarnings("unchecked")
   public void prepareNLString(Map<String, Object> object, PatterntypeMessageFormatter formatter)
	{
		convertToNLString(object, "name", formatter);
		convertToNLString(object, "description", formatter);
	}


	@SuppressWarnings("unchecked")
   private void localizeCategories(Map<String, Object> object, PatterntypeMessageFormatter formatter)
	{
		// A value that is not a List fails this cast; a missing "categories" key returns early
		// without error.
		List<Map<String, Object>> categories = (List<Map<String, Object>>) object.get("categories");
		if (categories == null) return;

		for (Map<String, Object> category : categories)
		{
			convertToNLString(category, "label", formatter);
			convertToNLString(category, "description", formatter);
		}
	}

	public void convertToNLString(Map<String, Object> object, String key, PatterntypeMessageFormatter formatter)
	{
		Object value = object.get(key);

		// Values that are already NLString are skipped, and null or absent keys are left alone.
		if (value != null && !(value instanceof NLString))
		{
			try
			{
				// A non-String value fails the cast, and that or any error from NLString is caught
				// below, leaving the original value in place.
				NLString nlsString = new NLString((String) value, formatter);
				// The map ends up holding the formatted String, not the NLString object.
				object.put(key, nlsString.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
