/*
 * Collects a plugin's metadata list, tweakable metadata, operation metadata, monitor UI metadata
 * and per-locale resource bundles, and localizes their text fields. The constructor stores the
 * collections and then sets a "displayId" on each metadata item from the root-locale bundle.
 * localizeMetadata handles only the metadata list, while localize walks all four collections. Both
 * go through localizeDataItem or localizeDataItemForMonitorUI, then prepareNLString, then
 * convertToNLString. Here the converted values are stored as NLString objects, so a later pass
 * finds them already converted and skips them.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.LocalizedResourceBundleLoader;
import com.ibm.maestro.util.NLString;
import com.ibm.maestro.util.PluginMessageFormatter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PluginData
{
	private String id;
	private List<Map<String, Object>> metadata;
    private List<Map<String, Object>> tweakableMetadata;
    /**
     * Each value is expected to be a list of item maps, because localize casts every entry value
     * to a List.
     */
    private Map<String, Object> operationMetadata;
    private Map<Locale, Map<String, Object>> resourceBundles;

    private List<Map<String, Object>> monitoruiMetadata;

	public String getID() {
    	return id;
    }

    public List<Map<String, Object>> getMetadata() {
    	return metadata;
    }

    public List<Map<String, Object>> getTweakableMetadata() {
    	return tweakableMetadata;
    }

    public Map<String, Object> getOperationMetadata() {
    	return operationMetadata;
    }

    public Map<Locale, Map<String, Object>> getResourceBundles() {
    	return resourceBundles;
    }

	public PluginData(String id, List<Map<String, Object>> metadata, List<Map<String, Object>> tweakableMetadata, Map<String, Object> operationMetadata, List<Map<String, Object>> monitoruiMetadata, Map<Locale, Map<String, Object>> resourceBundles)
	{
		this.id = id;
		this.metadata = metadata;
		this.tweakableMetadata = tweakableMetadata;
		this.operationMetadata = operationMetadata;
		this.resourceBundles = resourceBundles;
		// preserveNonTransLabel must run after metadata and resourceBundles are assigned, since it
		// reads both.
		setMonitoruiMetadata(monitoruiMetadata);
        preserveNonTransLabel();
	}

	//set the displayId for all the translation data
    private void preserveNonTransLabel() {
        if (this.resourceBundles != null) {
            Map<String, Object> rootResourceBundle = this.resourceBundles.get(Locale.ROOT);

            // Without a root-locale bundle no displayId is set at all.
            if (rootResourceBundle == null) return;

            // Iterated directly, so metadata must be non-null whenever a root bundle exists.
            for (Map<String, Object> item : getMetadata()) {

                Object labelKey = item.get("label");

                if (labelKey == null) continue;

                Object labelValue = rootResourceBundle.get((String)labelKey);
                if(labelValue == null){
                    item.put("displayId", labelKey);
                }else{
                    item.put("displayId", labelValue);
                }

            }
        }

    }

	/**
	 * Leaves tweakable, monitor UI and operation metadata as they are.
	 */
	public void localizeMetadata()
	{
		PluginMessageFormatter formatter = getMessageFormatter();

		if (formatter != null)
		{
			for (Map<String, Object> item : getMetadata())
			{
				localizeDataItem(item, formatter);
			}
		}
	}


	/**
	 * When a formatter exists, all four collections are iterated directly and so must be non-null;
	 * with no bundles nothing is touched.
	 */
	public void localize()
	{
		PluginMessageFormatter formatter = getMessageFormatter();

		if (formatter != null)
		{
			for (Map<String, Object> item : getMetadata())
			{
				localizeDataItem(item, formatter);
			}

			for (Map<String, Object> item : getTweakableMetadata())
			{
				localizeDataItem(item, formatter);
			}

			for (Map<String, Object> item : getMonitoruiMetadata())
            {
                localizeDataItemForMonitorUI(item, formatter);
            }

			// Every list under every operation key is localized with the same per-item rules as
			// metadata.
			for (Map.Entry<String, Object> entry : getOperationMetadata().entrySet())
			{
				for (Map<String, Object> item : (List<Map<String, Object>>) entry.getValue())
				{
					localizeDataItem(item, formatter);
				}
			}

		}
	}



	@SuppressWarnings("unchecked")

	private void localizeDataItem(Map<String, Object> item, PluginMessageFormatter formatter)
	{
		prepareNLString(item, formatter);

		List<Map<String, Object>> attributes = (List<Map<String, Object>>) item.get("attributes");

		if (attributes != null)
		{
			for (Map<String, Object> attribute : attributes)
			{
				prepareNLString(attribute, formatter);
				Object options = attribute.get("options");
				// Attribute options are localized only when they form a list; other types are left
				// as they are.
				if (options != null && options instanceof List)
				{
					List<Map<String, Object>> optionList = (List<Map<String, Object>>) options;
					if(options != null){
                        for (Map<String, Object> option : optionList)
                        {
                            convertToNLString(option, "name", formatter);
                        }
                    }
				}
			}
		}
		Object options = item.get("options");
        // Item-level options have no instanceof check, so a value that is not a List fails this
        // cast with ClassCastException.
        List<Map<String, Object>> optionList = (List<Map<String, Object>>) options;
        if(options != null){
            for (Map<String, Object> option : optionList)
            {
                convertToNLString(option, "name", formatter);
            }
        }
        List<Map<String, Object>> groups = (List<Map<String, Object>>) item.get("groups");
        if(groups != null){
            for (Map<String, Object> group : groups)
            {
                convertToNLString(group, "label", formatter);
                convertToNLString(group, "category", formatter);
                convertToNLString(group, "description", formatter);
            }
        }

        List<Map<String, Object>> categories = (List<Map<String, Object>>) item.get("categories");
        if(categories != null){
            for (Map<String, Object> category : categories)
            {
                convertToNLString(category, "category", formatter);
            }
        }

	}

	/**
	 * Monitor UI items nest displays and each display nests metrics; every level gets the same
	 * five-key prepareNLString treatment.
	 */
	private void localizeDataItemForMonitorUI(Map<String, Object> item, PluginMessageFormatter formatter)
	{
	    prepareNLString(item, formatter);

	    List<Map<String, Object>> displays = (List<Map<String, Object>>) item.get("displays");

	    if (displays != null)
        {
            for (Map<String, Object> display : displays)
            {
                prepareNLString(display, formatter);

                List<Map<String, Object>> metrics = (List<Map<String, Object>>) display.get("metrics");

                if (metrics != null)
                {
                    for (Map<String, Object> metric : metrics)
                    {
                        prepareNLString(metric, formatter);
                    }
                }
            }
        }
	}


	/**
	 * get the Message Formatter for this plugin
	 *
	 * @return PluginMessageFormatter
	 */
	public PluginMessageFormatter getMessageFormatter()
	{
		PluginMessageFormatter formatter = null;

		// Null when bundles are null or empty; a new formatter is built per call.
		if (resourceBundles != null && resourceBundles.size() > 0)
		{
			formatter = new PluginMessageFormatter(id, new LocalizedResourceBundleLoader(resourceBundles));
		}

		return formatter;
	}

	public void convertToNLString(Map<String, Object> object, String key, PluginMessageFormatter formatter)
	{
		Object value = object.get(key);

		// There is no try/catch here, so a non-String value throws ClassCastException to the
		// caller instead of being skipped.
		if (value != null && !(value instanceof NLString))
		{
			object.put(key, new NLString((String) value, formatter));
		}
	}

    /**
     * The same five keys are used for items, attributes, displays and metrics; keys absent from a
     * map are skipped.
     */
    @SuppressWarnings("unchecked")
    public void prepareNLString(Map<String, Object> object, PluginMessageFormatter formatter)
	{
		convertToNLString(object, "label", formatter);
		convertToNLString(object, "description", formatter);
		convertToNLString(object, "invalidMessage", formatter);
		convertToNLString(object, "confirmation", formatter);
		convertToNLString(object, "category", formatter);
	}

    public void setMonitoruiMetadata(List<Map<String, Object>> monitoruiMetadata) {
        this.monitoruiMetadata = monitoruiMetadata;
    }

    public List<Map<String, Object>> getMonitoruiMetadata() {
        return monitoruiMetadata;
    }

}
