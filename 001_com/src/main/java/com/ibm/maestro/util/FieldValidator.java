/*
 * Checks nested JSON-like maps against field metadata that Model.instance loads per model type,
 * where each field definition is keyed by its "id" and may carry "required" and "regExp" entries.
 * getValidator builds one validator per model type on first request and reuses it afterwards, and
 * the constructor flattens the metadata into fieldsMap once. validateJson and validateMap walk the
 * input recursively and check string values by key against fieldsMap. checkRequiredFields only
 * confirms that each required id is present at the top level of the given map.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.resources.Model;
import com.ibm.maestro.ui.i18n.CommonMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FieldValidator {
	/**
	 * Maps a field id to its definition map; it is assigned only in the constructor and is only
	 * read after that, so a cached validator shared between callers never changes it.
	 */
	private Map<String, Object> fieldsMap;

	private static final String CLASS_NAME = FieldValidator.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final MessageFormatter msgFormatter = CommonMessages.commonMessageFormatter;

	/**
	 * Caches one validator per model type; every read and write happens while holding this map's
	 * lock, so concurrent first calls for one type produce a single instance.
	 */
	private static HashMap<String, FieldValidator> ValidatorMap = new HashMap<String, FieldValidator>();

	public static FieldValidator getValidator(String modelType) {
		synchronized (ValidatorMap) {
			if(!ValidatorMap.containsKey(modelType) || ValidatorMap.get(modelType) == null){
				ValidatorMap.put(modelType, new FieldValidator(modelType));
			}
			return ValidatorMap.get(modelType);
		}
	}

	/**
	 * When the model is not found, fieldsMap is left empty.
	 */
	protected FieldValidator(String modelType) {
		Map<String, Object> model = Model.instance
				.getLocalizedModel(modelType);
		if (model != null) {
			fieldsMap = genFieldsMap(model); // cache all the metadata
			logger.logp(Level.INFO, CLASS_NAME, "",
					msgFormatter.getLogMessage("Validate.metadata.load")
							+ modelType);
		} else {
			fieldsMap = new HashMap<String, Object>();
			logger.logp(Level.WARNING, CLASS_NAME, "",
					msgFormatter.getLogMessage("Validate.metadata.load.error"));
		}
	}
	
	public boolean validateJson(Map<String, Object> json) {
		final String METHOD_NAME = "validateJson";
		boolean result = true;
		if ((result = validateMap(json)) == true) {
			logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME,
					msgFormatter.getLogMessage("Validate.succ"));
		}
		return result;
	}

	public boolean checkRequiredFields(Map<String, Object> map) {
		final String METHOD_NAME = "checkRequiredFields";
		// Only keys at the top level of map count, so a required id that appears only inside a
		// child map is reported missing here; the loop stops at the first missing field, so only
		// that one is logged.
		for (Map.Entry<String, Object> e : fieldsMap.entrySet()) {
			if (isRequired(e.getKey()) && !searchField(map, e.getKey())) {
				logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, 
						msgFormatter.getLogMessage("Validate.id") + " "+ e.getKey() + "" +  msgFormatter.getMessage("Validate.required.notFound") );
				return false;
			}
		}
		return true;
	}

	private Map<String, Object> genFieldsMap(Map metaData) {
		final String METHOD_NAME = "genFieldsMap";
		HashMap<String, Object> output = new HashMap<String, Object>();
		// Metadata is expected as {"fields": [{"id": ..., ...}, ...]}; definitions without an "id"
		// are dropped, and a repeated id keeps the last definition in the list.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) metaData
				.get("fields");
		if (fields != null) {
			for (Map<String, Object> field : fields) {
				if (field.containsKey("id")) {
					output.put((String) field.get("id"), field);
				}
			}
		} else {
			logger.logp(Level.WARNING, CLASS_NAME, METHOD_NAME,
					msgFormatter.getLogMessage("Validate.failed"));
		}
		return output;
	}

	private boolean isRequired(String id) {
		boolean result = false;
		if (fieldsMap.containsKey(id)) {
			Map<String, Object> fieldDef = (Map<String, Object>) fieldsMap.get(id);
			// The "required" value must be a Boolean; the short-circuit keeps the cast from
			// running when the key is absent.
			if (fieldDef.containsKey("required")
					&& (Boolean) fieldDef.get("required")) {
				result = true;
			}
		}
		return result;
	}

	private boolean searchField(Map<String, Object> map, String key) {
		// A key mapped to null counts as missing, the same as an absent key.
		return (map.containsKey(key) && map.get(key) != null);
	}

	/*
	 * validate single Map
	 */
	public boolean validateMap(Map<String, Object> map) {
		final String METHOD_NAME = "validateMap";
		String currentValue = null;
		boolean result = true;
		// Keys are matched against the flat fieldsMap at any depth, so a field id means the same
		// thing at every nesting level. Once result turns false, the result && guards skip every
		// later entry. Non-string scalars such as numbers or booleans are never checked.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (result && e.getValue() instanceof Map) {
				result = validateMap((Map) e.getValue());
			} else if (result &&e.getValue() instanceof List) {
				result &= validateList((List)e.getValue());
			} else if (result &&e.getValue() instanceof String) {
				currentValue = (String) e.getValue();
				// An empty string fails only for required ids, and an empty optional value skips
				// the pattern check below.
				if (currentValue.length() == 0 && isRequired(e.getKey())) {
					logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, 
							msgFormatter.getLogMessage("Validate.id") + " "+ e.getKey() + " " +  msgFormatter.getLogMessage("Validate.required.empty") );
					result = false;
					break;
				}
				if (currentValue.length() > 0
						&& !validateValueById(currentValue, e.getKey()) ) {
					logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME,
							msgFormatter.getLogMessage("Validate.id") + " "
									+ e.getKey() + " "
									+ msgFormatter.getLogMessage("Validate.invalid"));
					result = false;
					break;
				} else {
					continue;
				}
				
			}
		}
		return result;
	}
	
	private boolean validateList(List<Object> list) {
		boolean result=true;
		
		// Only nested maps and lists are checked; strings and other scalars that sit directly
		// inside a list are not validated.
		for (Object o : list) {
			if (o instanceof Map) {
				result &= validateMap((Map) o);
			} else if (o instanceof List) {
				result &= validateList((List) o);
			}
		}
		
		return result;
	}

	private boolean validateValueById(String value, String id) {
		final String METHOD_NAME = "validateValueById";
		boolean isValid = true;
		if (fieldsMap.containsKey(id)) {
			Map<String, Object> field = (Map<String, Object>) fieldsMap.get(id);
			if (field.containsKey("regExp")) {
				String regExp = (String) field.get("regExp");
				// find() accepts any matching substring, so a pattern without ^ and $ anchors
				// passes on a partial match: regExp "[0-9]+" accepts "ab1". Ids with no definition
				// or no "regExp" count as valid.
				isValid = Pattern.compile(regExp).matcher(value).find();
				// as the validation check should be lenient instead of strict, 
				// we don't log the INFO level message here, but FINE level message only, in case some one want to check this.
				if (!isValid) {						
						logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "id:"+ id + ", value:" + value + ", regExp:" + regExp);
				}
			}
		}
		return isValid;
	}

}
