package com.ibm.maestro.appmodel.metadata.impl;

import com.ibm.maestro.appmodel.metadata.MetadataHelper;
import com.ibm.maestro.util.wrapper.PatternTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Groups public component metadata by category; each result entry holds "id", "items" and, when
 * localized category data is found, "name" and "description".
 */
public class CategoryHelper {
	private static final String THUMBNAIL = "thumbnail"; //$NON-NLS-1$
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ITEMS = "items"; //$NON-NLS-1$
	private static final String ENABLED = "enabled"; //$NON-NLS-1$
    private static final String CLASS_NAME = CategoryHelper.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static final String DEFAULT_CATEGRORY_ID = "";
    
    public static List<Map<String, Object>> listCategories(Set<String> plugins, String patterntype, String version) {
        List<Map<String, Object>> categories = loadCategories(plugins, patterntype, version);
        return categories;
    }
    
    public static List<Map<String, Object>> listCategories() {
        List<Map<String, Object>> categories = loadCategories(new HashSet<String>(), null, null);
        return categories;
    }
    
    /**
     * @return
     * return category+item meta data, for inlet, category name, item wares.
     */
    public static List<Map<String, Object>> loadCategories(Set<String> plugins, String patterntype, String version) {
    	Map<String, Map<String, Object>> components = MetadataHelper.instance.getComponentMetadata(plugins);
        Map<String, List<Map<String, Object>>> categoryMap = new HashMap<String, List<Map<String, Object>>>();
        if (components != null)
        for (Map.Entry<String, Map<String, Object>> entry : components.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> metadata = entry.getValue();
            // An entry is listed only when its type is "component" and its "public" value is not
            // the Boolean.FALSE instance, so an entry with no "public" value is listed.
            if ("component".equals(metadata.get("type")) && Boolean.FALSE != metadata.get("public")){
            	Object categoryObj = metadata.get("category");
            	String category;
            	if (categoryObj == null) {
            		category = DEFAULT_CATEGRORY_ID;
            	} else {
            		// Category ids are trimmed and lower-cased so " Database" and "database" form
            		// one group; a component without a category goes to the default category id.
            		category = categoryObj.toString().trim().toLowerCase();
            	}
            	
                String id = (String)metadata.get("id");
                List<Map<String, Object>> items = categoryMap.get(category);
                if (items == null){
                    items = new ArrayList<Map<String, Object>>();
                    categoryMap.put(category, items);
                }
                
                // The item's "type" is the metadata key and its "id" is the displayId, so the two
                // can differ.
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", metadata.get("displayId"));
                item.put(TYPE, key);
                item.put(NAME, metadata.get("label"));
                item.put(DESCRIPTION, metadata.get("description"));
                item.put(THUMBNAIL, metadata.get("thumbnail"));
                item.put(ENABLED, metadata.get("enabled"));
                items.add(item);
            }
        }
        
        //load localized category map
         Map<String, Map<String, Object>> localizedCategoryMap = getLocalizedCategoryMap(patterntype, version);
        
        List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> defaultItems = null;
        for (Map.Entry<String, List<Map<String, Object>>> entry : categoryMap.entrySet()){
            String id = entry.getKey();
            List<Map<String, Object>> items = entry.getValue();
            Map<String, Object> categoryItem = new HashMap<String, Object>();
        	// A category missing from the localized map is renamed to the default id and takes the
        	// default category's label, so several unknown categories can merge into the default
        	// entry. With no localized map at all, ids stay as grouped and no name or description
        	// is set.
        	if (localizedCategoryMap != null) {
        		Map<String, Object> localizedCategory = localizedCategoryMap.get(id);
        		if (localizedCategory == null) {
        			id = DEFAULT_CATEGRORY_ID;
        			localizedCategory = localizedCategoryMap.get(id);
                }
        		if (localizedCategory != null) {
        			categoryItem.put(NAME, localizedCategory.get("label"));
        			categoryItem.put(DESCRIPTION, localizedCategory.get("description"));
            	}
        	}
        	
            // Only the first default-id category is added to the result; later ones append their
            // items to that entry's list, so the output holds a single default entry.
            if (DEFAULT_CATEGRORY_ID.equals(id)){
                if (defaultItems != null){
                    defaultItems.addAll(items);
                    continue;
                } else {
                    defaultItems = items;
                }
            }

            categoryItem.put("id", id);
            categoryItem.put(ITEMS, items);
            categories.add(categoryItem);
        }
        
        return categories;         
    }
    
    /**
	 * load pattern type categories description.
	 * UI need those description to show.
	 * 
	 * @return map for all localized category item.
	 */
	private static Map<String, Map<String, Object>> getLocalizedCategoryMap(String patterntype, String version) {
		// Both values are needed, joined as patterntype + "/" + version. Returns null when either
		// is null, when the lookup fails or when there are no categories. Entries without an id
		// are skipped, and a later duplicate id replaces an earlier one.
		if (patterntype != null && version != null) {
			Map<String, Object> localizedPatternType = null;
			try {
				localizedPatternType = PatternTypeManager.getLocalizedPatterntype(patterntype + "/" + version);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (localizedPatternType == null) {
				return null;
			}
			List<Map<String, Object>> categories = (List<Map<String, Object>>) localizedPatternType.get("categories");
			if (categories == null) {
				return null;
			}
			Map<String, Map<String, Object>> categoryMap = new HashMap<String, Map<String, Object>>();
			for (Map<String, Object> category : categories) {
				String id = (String) category.get("id");
				if (id == null) {
					continue;
				}
				categoryMap.put(id, category);
			}
			return categoryMap;
		}
		return null;
	}
}
