/*
 * Looks up plugin-scoped application-model metadata kept in the global context under fixed URIs,
 * asking event handlers to check or load it first. Every getter funnels into getMetadataByURI,
 * which fires "checkLatestMetadata", reads a map keyed by plugin set from the global context, and
 * fires "loadMetadata" only when that set has no entry yet. The component, link, binding and
 * scannable-attribute lookups then read the "components" and "links" sections of the result. One
 * shared instance is exposed, and the getMetadata family is synchronized on the instance it is
 * called on.
 */
package com.ibm.maestro.appmodel.metadata;

import com.ibm.maestro.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class MetadataHelper {

	public static final String LINKS = "links";

	public static final String COMPONENTS = "components";
	
	/**
	 * Each URI is a global context key whose value is a map from a plugin set to the metadata
	 * built for that set.
	 */
	public static final String METADATA_URI = "/tmp/maestro/appModel/metadata";

	public static final String TWEAKABLE_METADATA_URI = "/tmp/maestro/metadata/tweakable";

	public static final String TWEAKABLE_METADATA_MONITORING_URI = "/tmp/maestro/metadata/monitoringui";

	public static final String OPERATION_METADATA_URI = "/tmp/maestro/metadata/operation";
	
	/**
	 * Supplies the localized texts for the Errors thrown when an event fails.
	 */
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.metadata.message.validation");

	public synchronized Map<String, Object> getMetadata() {
		// A fresh empty set is the key for metadata with no extra plugins; HashSet equality goes
		// by content, so it matches any stored empty set.
		return getMetadataByURI(METADATA_URI, new HashSet<String>());
	}

	public synchronized Map<String, Object> getMetadata(Set<String> plugins) {
		return getMetadataByURI(METADATA_URI, plugins);
	}

	public synchronized Map<String, Object> getTweakableMetadata() {
		return getMetadataByURI(TWEAKABLE_METADATA_URI, new HashSet<String>());
	}

	public synchronized Map<String, Object> getTweakableMetadata(
			Set<String> plugins) {
		return getMetadataByURI(TWEAKABLE_METADATA_URI, plugins);
	}

	public synchronized Map<String, Object> getOperationMetadata() {
		return getMetadataByURI(OPERATION_METADATA_URI, new HashSet<String>());
	}

	public synchronized Map<String, Object> getOperationMetadata(
			Set<String> plugins) {
		return getMetadataByURI(OPERATION_METADATA_URI, plugins);
	}

	public synchronized Map<String, Object> getMonitoringUIMetadata() {
		return getMetadataByURI(TWEAKABLE_METADATA_MONITORING_URI, new HashSet<String>());
	}

	public synchronized Map<String, Object> getMonitoringUIMetadata(
			Set<String> plugins) {
		return getMetadataByURI(TWEAKABLE_METADATA_MONITORING_URI, plugins);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getMetadataByURI(String uri,
			Set<String> pluginSet) {
		Map<Set<String>, Map<String, Object>> metadataMap = null;

		// A null set is replaced so that the event data and the cache lookup both use the same
		// empty-set key.
		if (pluginSet == null) {
			pluginSet = new HashSet<String>();
		}

		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("plugins", pluginSet);

		try {
			// Handlers get the plugin set in the event data; any exception becomes an unchecked
			// Error that aborts the caller.
			EventEngine.fire("checkLatestMetadata", eventData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error(msgFormatter.getLogMessage("CheckLatestMetadataError"), e);
		}

		// If the entry for this plugin set already exists, it is returned at once and loadMetadata
		// is never fired.
		metadataMap = (Map<Set<String>, Map<String, Object>>) GlobalContext.zget(uri, null);
		if (metadataMap != null && metadataMap.get(pluginSet) != null) {
			return metadataMap.get(pluginSet);
		}

		try {
			EventEngine.fire("loadMetadata", eventData);
		} catch (Exception e) {
			throw new Error(msgFormatter.getLogMessage("LoadMetadataError"), e);
		}

		// Read again after loading; if there is still no entry for the set, an empty map is
		// returned instead of null.
		metadataMap = (Map<Set<String>, Map<String, Object>>) GlobalContext.zget(uri);
		if (metadataMap != null && metadataMap.get(pluginSet) != null) {
			return metadataMap.get(pluginSet);
		}

		return new HashMap<String, Object>();
	}
	
	//Returns a Map containing component metadata (type,metadata entry)
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getComponentMetadata(Set<String> plugins) {
		// Yields null when the metadata has no components section, which the two-argument overload
		// checks for.
		return (Map<String, Map<String, Object>>) this.getMetadata(plugins).get(COMPONENTS);
	}

	//Returns the metadata for the input component
	public Map<String, Object> getComponentMetadata(Set<String> plugins, String type) {
		Map<String, Map<String, Object>> components = this.getComponentMetadata(plugins);
		return components == null ? null : components.get(type);
	}

	//Returns a map containing link metadata (type,metadata entry)
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getLinkMetadata(Set<String> plugins) {
		return (Map<String, Map<String, Object>>) this.getMetadata(plugins).get(LINKS);
	}
	
	public Map<String, Object> getLinkMetadata(Set<String> plugins, String type) {
		return this.getLinkMetadata(plugins).get(type);
	}
	
	/***
	 * 
	 * Returns a mapping between referenceType and linkMetadata with that reference type
	 * 
	 * @param plugins
	 * @param componentType
	 * @return map of linkMetadata grouped by referenceType
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<Object>> getBindingMetadata(Set<String> plugins, String componentType) {
		Map<String, List<Object>> referenceMetadataMap = new HashMap<String, List<Object>>();
		Map<String, Map<String, Object>> linkMetadata = this.getLinkMetadata(plugins);
		if (linkMetadata == null) {
			return referenceMetadataMap;
		}
		
		// The key of each link entry is its link type, recorded later as "type" in the result.
		for (Map.Entry<String, Map<String, Object>> entry: linkMetadata.entrySet()) {
			String id = entry.getKey();
			Map<String, Object> metadata = entry.getValue(); 
			
			List<String> linkSource = (List<String>)metadata.get(Constants.LINK_SOURCE);
			List<String> linkTarget = (List<String>)metadata.get(Constants.LINK_TARGET);
			
			//If neither end of the link is the requested componentType, then skip
			if (!linkSource.contains(componentType) && !linkTarget.contains(componentType)) {
				continue;
			}
			
			List<Map<String, Object>> attributeMetadataList = MetadataUtils.getAttributes(metadata);
			
			if (attributeMetadataList == null) {
				continue;
			}
			
			for (Map<String, Object> attributeMetadata: attributeMetadataList) {
				String referenceType = (String)attributeMetadata.get("referenceType");
				
				// Only attributes that carry a non-empty referenceType contribute; the rest are
				// skipped.
				if (referenceType == null || referenceType.isEmpty()) {
					continue;
				}
				
				List<Object> referenceMetadata = referenceMetadataMap.get(referenceType);
				
				if (referenceMetadata == null) {
					referenceMetadata = new ArrayList<Object>();
					referenceMetadataMap.put(referenceType, referenceMetadata);
				}
				
				// For link "L" with attribute id "a" of referenceType "R", the result gains "R"
				// mapped to a list holding {type: "L", referenceAttribute: "a"}; several links
				// sharing "R" append to that one list.
				Map<String, String> values = new HashMap<String, String>();
				
				values.put("type", id);
				values.put("referenceAttribute", (String)attributeMetadata.get("id"));
				
				referenceMetadata.add(values);
			}
			
		}
		
		return referenceMetadataMap;
	}

	/**
	 * Get the scannable attribute of a node type.
	 * @param nodeType The type of component.
	 * @return The scannable attribute of the input node type.
	 */
	public String getScannableAttribute(String nodeType) {
		// Uses the empty plugin set, so the lookup reads the default metadata.
		return getScannableAttribute(new HashSet<String>(), nodeType);
	}
	
	/**
	 * Get the scannable attribute of a node type.
	 * 
	 * @param plugins Set of plugin names for metadata
	 * @param nodeType The type of component.
	 * @return The scannable attribute of the input node type.
	 */
	public String getScannableAttribute(Set<String> plugins, String nodeType) {
		if (nodeType == null) {
			return null;
		}
		
		// A null metadata map is passed on to MetadataUtils.getAttributes; a null attribute list
		// makes the method return null.
		Map<String, Object> metadata = getComponentMetadata(plugins, nodeType);
		List<Map<String, Object>> attributeMetadataList = MetadataUtils.getAttributes(metadata);
		if (attributeMetadataList == null) {
			return null;
		}
		
		for (Map<String, Object> attributeMetadata: attributeMetadataList) {
			Boolean scannable = (Boolean)attributeMetadata.get(Constants.ATTR_SCANNABLE);
			// The first attribute flagged scannable true wins, in list order; a false or missing
			// flag is skipped.
			if (scannable != null && scannable) {
				return (String)attributeMetadata.get(Constants.ATTR_ID);
			}
		}

		return null;
	}
	
	/**
	 * Shared instance used by callers; the protected constructor still lets subclasses or package
	 * code make others.
	 */
	public static final MetadataHelper instance = new MetadataHelper();

	protected MetadataHelper() {
	}
}
