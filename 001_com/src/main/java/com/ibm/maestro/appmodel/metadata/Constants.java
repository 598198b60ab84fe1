/*
 * Names the map keys the metadata parsers and helpers use to read and rewrite items, attributes,
 * groups and links.
 */
package com.ibm.maestro.appmodel.metadata;

/**
 * The common keys used in metadata.
 */
public interface Constants {

	/**
	 * METADATA_TYPE and ATTR_TYPE share the key "type", and ID and ATTR_ID share "id", so item
	 * maps and attribute maps are read with the same keys.
	 */
	public static final String METADATA_TYPE = "type";
	public static final String ID = "id";
	public static final String LABEL = "label";
	public static final String DESCRIPTION = "description";
	public static final String INVALIDMESSAGE = "invalidMessage";
	public static final String CONFIRMATION = "confirmation";
	public static final String THUMBNAIL = "thumbnail";
	
	public static final String GROUPS = "groups";
	public static final String ATTRIBUTES = "attributes";
	public static final String DISPLAYS = "displays";
	public static final String METRICS = "metrics";

	public static final String ATTR_ID = "id";
	public static final String ATTR_REQUIRED = "required";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_DISPLAYTYPE = "displayType";
	public static final String ATTR_REFERENCETYPE = "referenceType";
	public static final String ATTR_SCANNABLE = "scannable";
	
	public static final String ATTR_SAMPLE_VALUE = "sampleValue";
	public static final String ATTR_OPTIONS = "options";
	public static final String ATTR_OPTION_VALUE = "value";
	public static final String ATTR_OPTION_NAME = "name";
	/**
	 * The link parser rewrites the values under source and target into lists of trimmed, unique
	 * strings, and the binding lookup reads them back as lists.
	 */
	public static final String LINK_SOURCE = "source";
	public static final String LINK_TARGET = "target";
	
	
	public static final String APPLICABLE_TO = "applicableTo";
	public static final String CATEGORY = "category";
	
	public static final String DISPLAY_ID = "displayId";


	public static final String ATTR_JNDIDATASOURCE = "jndiDataSource";
	public static final String ATTR_RESOURCEREFS = "resourceRefs";
	
	public static final String CATEGORIES = "categories";
}
