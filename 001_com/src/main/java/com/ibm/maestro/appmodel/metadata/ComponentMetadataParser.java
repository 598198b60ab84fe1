/*
 * Validates component metadata with the base parser's rules, then gives each valid attribute a
 * "name" copy of its id, and gives a valid item a name copy of its id, an empty inputs list and a
 * null handler.
 */
package com.ibm.maestro.appmodel.metadata;

import java.util.ArrayList;
import java.util.Map;

/**
 * The parser of component metadata.
 */
public class ComponentMetadataParser extends AbstractMatadataParser {
	
	@Override
	public String getMetadataType() {
		return MetadataType.COMPONENT;
	}
	
	@Override
	protected boolean validateAttribute(Map<String, Object> attribute) {
		boolean result = super.validateAttribute(attribute);
		
		if(result) {
			
			attribute.put("name", attribute.get(Constants.ATTR_ID));
		}
		
		return result;
	}

	@Override
	public boolean validateItem(Map<String, Object> item) {
		boolean result = super.validateItem(item);
		
		if (result) {
			// keep compatible with node definition
			item.put("name", item.get(Constants.ID));
			item.put("inputs", new ArrayList<String>(0));
			item.put("handler", null);
		}
		
		return result;
	}

}
