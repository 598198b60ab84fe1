/*
 * Validates link metadata: after the base checks on id, label, attributes and groups, the source
 * and target values must each reduce to a non-empty list of strings, and each valid attribute gets
 * a "name" copy of its id.
 */
package com.ibm.maestro.appmodel.metadata;

import com.ibm.maestro.util.MessageFormatter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parser of link metadata.
 */
public class LinkMetadataParser extends AbstractMatadataParser {
	private static final String CLASS_NAME = LinkMetadataParser.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * The utility to format log message and user interface message.
	 */
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.metadata.message.validation");
	
	@Override
	public String getMetadataType() {
		return MetadataType.LINK;
	}

	/**
	 * Replaces the value under key with its normalized list, so " web " becomes ["web"] and ["a",
	 * " a", ""] becomes ["a"]; a non-string element, an all-blank list or any other type fails and
	 * leaves the value as it was.
	 */
	protected boolean validateEndPoint(Map<String, Object> item, String key) {
		boolean result = false;
		Object value = item.get(key);

		List<String> list = convertToList(value);
		if (list != null) {
			item.put(key, list);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean validateItem(Map<String, Object> item) {
		boolean result = false;
		result = super.validateItem(item) && validateEndPoint(item, Constants.LINK_SOURCE) && validateEndPoint(item, Constants.LINK_TARGET);

		if (result) {
			setDefaultDescription(item);
			
			validateAttributes(item);
			
		} else {
			logger.logp(Level.WARNING, CLASS_NAME, "validateItem", msgFormatter.getLogMessage("InvalidSourceTarget"));
		}
		
		return result;
	}

	@Override
	protected boolean validateAttribute(Map<String, Object> attribute) {
		boolean result = super.validateAttribute(attribute);
		
		if(result) {
			
			attribute.put("name", attribute.get(Constants.ATTR_ID));
		}
		
		return result;
	}
}
