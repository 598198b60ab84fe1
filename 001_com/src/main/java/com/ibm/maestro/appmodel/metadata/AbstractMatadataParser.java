package com.ibm.maestro.appmodel.metadata;

import com.ibm.maestro.util.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base class of metadata parser.
 */
public abstract class AbstractMatadataParser {
	/**
	 * Used as the source class name in every logp call of this class, including calls made on
	 * behalf of subclasses.
	 */
	private static final String CLASS_NAME = AbstractMatadataParser.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public static final String ADVANCED = "advanced";
	
	/**
	 * The utility to format log message and user interface message.
	 */
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.metadata.message.validation");
	
	/**
	 * Convert the input value to list of string. All elements must be string and unique. Leading
	 * and trailing space will be removed, empty or duplicated string will be ignored.
	 * 
	 * @param param The input value.
	 * @return The list of string, null if param type doesn't match or no string remains.
	 */
	protected List<String> convertToList(Object param) {
		// Stays null for any input that is neither a String nor a List, so a number or map yields
		// null.
		List<String> values = null;
		
		if (param instanceof String) {
			String string = ((String)param).trim();
			if (!string.isEmpty()) {
				values = new ArrayList<String>(1);
				values.add(string);
			}
		} else if (param instanceof List<?>) {
			values = new ArrayList<String>();
			for (Object obj : ((List<?>)param)) {
				// One non-string element rejects the whole list, even if earlier elements were
				// already collected.
				if (!(obj instanceof String)) {
					values = null;
					break;
				}
				String string = ((String)obj).trim();
				// Elements are compared after trimming and keep first-seen order, so [" a ", "a",
				// ""] becomes ["a"].
				if (!string.isEmpty() && !values.contains(string)) {
					values.add(string);
				}
			}
			
			// A list of only blank strings is reported as null, the same as a missing value.
			if (values != null && values.isEmpty()) {
				values = null;
			}
		} 
		
		return values;
	}
	
	/**
	 * Validate a required attribute whose value should be string. Leading and tailing spaces are
	 * removed.
	 * 
	 * @param item The item containing the attribute.
	 * @param key The key of the required attribute.
	 * @return true if the required attribute's value is valid, false otherwise.
	 */
	protected boolean checkRequiredStringValue(Map<String, Object> item, String key) {
		boolean result = false;
		Object value = item.get(key);
		if (value instanceof String) {
			String string = ((String)value).trim();
			// The trimmed value is written back even when it is empty, so the map changes whether
			// or not validation passes.
			item.put(key, string);
			result = !string.isEmpty();
		}
		return result;
	}
	
	protected String getDataType(Object type) {
		// A null or unsupported type string falls back to "string" with a warning; a non-String
		// value throws ClassCastException from this cast.
		String result = (String) type;

		if (result == null || !DataType.isSupported(result)) {
			logger.logp(Level.WARNING, CLASS_NAME, "getDataType", msgFormatter.getLogMessage("UnsupportedType", type));
			result = DataType.STRING.toString();
		}

		return result;
	}
	
	protected String getDisplayType(Object type, Object displayType) {
		String result = (String) type;
		String displayResult = (String) displayType;
		
		// A null display type, or the literal text "null", passes for any supported data type; an
		// unsupported pairing clears the display type to null.
		if (result == null || !DataType.isSupported(result, displayResult)) {
			logger.logp(Level.WARNING, CLASS_NAME, "getDataType", msgFormatter.getLogMessage("UnsupportedDisplayType", displayResult, type));
			displayResult = null;
		}

		return displayResult;
		
	}
	
	/**
	 * Only String values are converted, and others are returned unchanged. Boolean.valueOf gives
	 * false for any text but "true" in any case, and "12.5" with type number gives 12.5, while
	 * "abc" gives null.
	 */
	protected Object getValue(String type, Object value) {
		Object result = value;
		DataType dataType = DataType.getDataType(type);

		if(value instanceof String) {
			String text = (String)value;
			try {
				if(DataType.BOOLEAN.equals(dataType)) {
					result = Boolean.valueOf(text);
				} else if(DataType.NUMBER.equals(dataType)) {
					result = Double.valueOf(text);
				}
			} catch(Exception ex) {
				logger.logp(Level.WARNING, CLASS_NAME, "getValue", msgFormatter.getLogMessage("InvalidValue", value, type));
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Set the default value for an attribute. Nothing is done if the attribute value is correct,
	 * otherwise the default value is used instead.
	 * 
	 * @param attribute The input attribute to be processed.
	 */
	protected void setDefaultForAttribute(Map<String, Object> attribute) {
		
		// The type must be normalized and stored before the display type is checked, because
		// getDisplayType reads the type back from the map.
		setDefaultDescription(attribute);
		
		Object required = attribute.get(Constants.ATTR_REQUIRED);
		// A missing or non-Boolean value defaults to required = true.
		if (required == null || !(required instanceof Boolean)) {
			attribute.put(Constants.ATTR_REQUIRED, Boolean.TRUE);
		}

		// A missing or non-Boolean value defaults to advanced = false.
		Object advanced = attribute.get(ADVANCED);
		if (advanced == null || !(advanced instanceof Boolean)) {
			attribute.put(ADVANCED, Boolean.FALSE);
		}
			
		String type = getDataType(attribute.get(Constants.METADATA_TYPE));
		attribute.put(Constants.METADATA_TYPE, type);

		String displayType = getDisplayType(attribute.get(Constants.METADATA_TYPE), attribute.get(Constants.ATTR_DISPLAYTYPE));
		attribute.put(Constants.ATTR_DISPLAYTYPE, displayType);
			
		// The sample value is converted with the normalized type; a null result removes the key
		// rather than storing null.
		Object sampleValue = getValue(type, attribute.get(Constants.ATTR_SAMPLE_VALUE));
		
		if(sampleValue == null) {
			attribute.remove(Constants.ATTR_SAMPLE_VALUE);
		} else {
			attribute.put(Constants.ATTR_SAMPLE_VALUE, sampleValue);
		}
		
	}
	
	/**
	 * Set default description for item.
	 * 
	 * @param item
	 *            Input metadata item.
	 */
	protected void setDefaultDescription(Map<String, Object> item) {
		Object description = item.get(Constants.DESCRIPTION);
		// A missing or non-String description becomes the empty string.
		if (description == null || !(description instanceof String)) {
			item.put(Constants.DESCRIPTION, "");
		}
	}

	/**
	 * Get metadata type of this parser.
	 * @return The metadata type of this parser.
	 */
	public abstract String getMetadataType();

	/**
	 * Parse a metadata item. default implementation will check the ID, label, attributes and groups
	 * are valid.
	 * 
	 * @param item The input metadata item.
	 * @return true if the input item is valid, false otherwise.
	 */
	public boolean validateItem(Map<String, Object> item) {
		// Short-circuits, so the label is neither checked nor trimmed when the id fails.
		boolean result = checkRequiredStringValue(item, Constants.ID) && checkRequiredStringValue(item, Constants.LABEL);

		if (result) {
			setDefaultDescription(item);
			
			// Groups are validated only if all attributes pass.
			result = validateAttributes(item) && validateGroups(item);
		} else {
			logger.logp(Level.WARNING, CLASS_NAME, "validateItem", msgFormatter.getLogMessage("MissingItemIdOrLabel", getMetadataType()) );
		}
		return result;
	}
	
	/**
	 * Validate the groups in a metadata item.
	 * 
	 * @param item The input item to be processed.
	 * @return true if all groups are valid, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	protected boolean validateGroups(Map<String, Object> item) {
		// A missing groups entry is valid and an empty list is valid; a non-list value or any
		// non-map element is invalid. Checking stops at the first bad group, but earlier groups
		// have already been trimmed.
		boolean result = true;
		Object object = item.get(Constants.GROUPS);
		if (object != null) {
			result = false;
			if (object instanceof List<?>) {
				List<Object> groups = (List<Object>) object;
				result = true;
				for (Object group : groups) {
					if (group instanceof Map<?, ?>) {
						result = validateGroup((Map<String, Object>)group);
						if (!result) {
							break;
						}
					} else {
						result = false;
						break;
					}
				}
			}
		}
	
		return result;
	}
	
	/**
	 * Validate a metadata group.
	 * 
	 * @param group The input group to be processed.
	 * @return true if the input group is valid, false otherwise.
	 */
	protected boolean validateGroup(Map<String, Object> group) {
		boolean result = checkRequiredStringValue(group, Constants.ID) && checkRequiredStringValue(group, Constants.LABEL);
		
		if (!result) {
			logger.logp(Level.WARNING, CLASS_NAME, "validateGroup", msgFormatter.getLogMessage("MissingGroupIdOrLabel"));
		}
		return result;
	}
	
	/**
	 * Validate a metadata attribute.
	 * 
	 * @param attribute The input metadata attribute to be processed.
	 * @return true if the input attribute is valid, false otherwise.
	 */
	protected boolean validateAttribute(Map<String, Object> attribute) {
		// ATTR_ID and ID share the key "id", so attributes and items are keyed alike.
		boolean result = checkRequiredStringValue(attribute, Constants.ATTR_ID) && checkRequiredStringValue(attribute, Constants.LABEL);
	
		if(result) {
			// Defaults are applied only to attributes whose id and label pass.
			setDefaultForAttribute(attribute);
		} else {
			logger.logp(Level.WARNING, CLASS_NAME, "validateAttribute", msgFormatter.getLogMessage("MissingAttributeIdOrLabel"));
		}
		
		return result;
	}

	/**
	 * Validate the attributes in a metadata item.
	 * 
	 * @param item The input item to be processed.
	 * @return true if all attributes are valid, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	protected boolean validateAttributes(Map<String, Object> item) {
		// Same rules as validateGroups: absent is valid, a non-list is invalid, and checking stops
		// at the first failing attribute.
		boolean result = true;
		Object object = item.get(Constants.ATTRIBUTES);
		if (object != null) {
			result = false;
			if (object instanceof List<?>) {
				List<Object> attributes = (List<Object>) object;
				result = true;
				for (Object attr : attributes) {
					if (attr instanceof Map<?, ?>) {
						result = validateAttribute((Map<String, Object>) attr);
						if (!result) {
							break;
						}
					} else {
						result = false;
						break;
					}
				}
			}
		}
	
		return result;
	}

}
