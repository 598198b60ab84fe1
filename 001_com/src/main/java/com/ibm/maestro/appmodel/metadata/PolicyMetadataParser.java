/*
 * Validates policy metadata: after the base checks, applicableTo must reduce to a non-empty list
 * of unique trimmed strings, and a valid item gains name, empty inputs and null handler keys as
 * component items do; each valid attribute gets a "name" copy of its id.
 */
package com.ibm.maestro.appmodel.metadata;

import com.ibm.maestro.util.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parser of policy metadata.
 */
public class PolicyMetadataParser extends AbstractMatadataParser {
	
	private static final String CLASS_NAME = PolicyMetadataParser.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.metadata.message.validation");
	
	@Override
	public String getMetadataType() {
		return MetadataType.POLICY;
	}
	
	@Override
	protected boolean validateAttribute(Map<String, Object> attribute) {
		boolean result = super.validateAttribute(attribute);
		
		if(result) {
			
			attribute.put("name", attribute.get(Constants.ATTR_ID));
		}
		
		return result;
	}

	/**
	 * Accepts a single string or a list of strings; the normalized list replaces the original
	 * value, while a failure logs a warning and leaves the value unchanged.
	 */
	protected boolean validateApplicableTo(Map<String, Object> item) {
		Object object = item.get(Constants.APPLICABLE_TO);
		boolean result = false;
		
		List<String> list = convertToList(object);
		if (list != null) {
			item.put(Constants.APPLICABLE_TO, list);
			result = true;
		}
		
		if (!result) {
			logger.logp(Level.WARNING, CLASS_NAME, "validateApplicableTo", msgFormatter.getLogMessage("InvalidApplicableTo"));
		}
		return result;
	}
	
	@Override
	public boolean validateItem(Map<String, Object> item) {
		boolean result = false;
		
		// Short-circuit order means applicableTo is only checked and rewritten when id, label,
		// attributes and groups have already passed.
		result = super.validateItem(item) && validateApplicableTo(item);
		
		if (result) {
			// keep compatible with node definition
			item.put("name", item.get(Constants.ID));
			item.put("inputs", new ArrayList<String>(0));
			item.put("handler", null);
		}
		
		return result;
	}
	
}
