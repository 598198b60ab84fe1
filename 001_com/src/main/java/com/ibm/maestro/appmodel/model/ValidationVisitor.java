/*
 * Checks model objects, each a JSON-style map, against metadata maps that describe their type,
 * attributes and attribute groups, and collects every failure in a shared result flag and message
 * list. Call initialize first to record the document's reference names, then visit once per
 * object. Each visit checks the ID's format and uniqueness, then that metadata exists, then each
 * attribute's required status, data type, options and display type. All messages pass through
 * report, which logs them and, when their level reaches messageLevel, clears result and stores the
 * formatted text. Subclasses supply getObjectType, which becomes the first message argument.
 */
package com.ibm.maestro.appmodel.model;

import com.ibm.maestro.appmodel.metadata.DataType;
import com.ibm.maestro.appmodel.metadata.DisplayType;
import com.ibm.maestro.appmodel.metadata.MetadataUtils;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.MessageFormatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class ValidationVisitor implements ModelVisitor {
    private static final MessageFormatter msgFormatter =
            new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");

    /**
     * The local part of an ID must be non-empty and made only of letters, digits, underscore,
     * hyphen, space or dot; "web app-1.x" matches, "app/1" does not.
     */
    private static Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\- \\.]+$");

    private static final String CLASS_NAME = ValidationVisitor.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(ValidationVisitor.CLASS_NAME);

    /**
     * Starts true and is set false by the first reported message at or above messageLevel; nothing
     * sets it back to true.
     */
    public boolean result = true;
    public List<String> errors = new ArrayList<String>();

    /**
     * Set at the start of each validateObject call, so every later message for the same object
     * carries its ID as the second argument.
     */
    public String currentObjectID = null;

    /**
     * Threshold for report: with WARNING both warnings and errors count as failures, with SEVERE
     * only errors do; it must be non-null before anything is reported.
     */
    public Level messageLevel = null;

    protected Map<String, Object> json;
    /**
     * IDs accepted so far, mapped to their objects; entries persist across visits, which is how a
     * later reuse of an ID is caught.
     */
    protected Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
    
    public ValidationVisitor(Level level) {
        this.messageLevel = level;
    }

    protected Set<String> referenceSet = new HashSet<String>();

    /**
     * Must run before visit; with an empty referenceSet every namespaced ID reports NoReference.
     */
    public void initialize(Map<String, Object> json) {
        this.json = json;
        List<String> references = ModelUtils.getReferences(json);
        if (references != null) {
        	referenceSet.addAll(references);
        }
    }

    public abstract String getObjectType();

    /**
     * Object is valid if it has a well-formed string ID that hasn't been seen before
     * and whose namespace, if any, is a known reference.
     *
     * @param object
     *            object to be validated.
     * @return true if the object has valid ID.
     */
    private boolean validateObject(Map<String, Object> object) {
        // The checks run in order and stop at the first failure, so an object reports at most one
        // ID message.
        boolean result = false;
        Object id = object.get("id");
        currentObjectID = (id == null) ? null : id.toString();

        if (id == null) {
            reportError("MissingID");
        } else if (map.containsKey(id)) {
            reportError("DuplicatedID");
        } else if (!(id instanceof String)) {
            reportError("InvalidID");
        } else {
            // The second element is treated as the namespace, null when absent, and the first as
            // the local part checked against ID_PATTERN.
            String[] ids = ModelUtils.splitID((String) id);
            if (ids[1] != null && !referenceSet.contains(ids[1])) {
            	reportError("NoReference");
            } else if (!ids[0].equals(ids[0].trim()) || !ID_PATTERN.matcher(ids[0]).matches()) {
                reportError("InvalidID");
            } else {
                // Only valid IDs are recorded, so a rejected object does not block a later object
                // with the same ID.
                map.put((String) id, object);
                result = true;
            }
        }

        return result;
    }

    private boolean validateMetadata(Map<String, Object> object, Map<String, Object> metadata) {
        // Null metadata means the object's type could not be matched; the message depends on
        // whether a type was given at all.
        boolean result = metadata != null;
        if (!result) {
            String type = (String) object.get("type");
            if (type == null) {
                reportError("MissingType");
            } else {
                reportError("UnsupportedType", type);
            }
        } else {
            Boolean enabled = (Boolean) metadata.get("enabled");
            // A disabled plugin only warns; result stays true here, so visit still goes on to
            // validate the attributes.
            if (enabled != null && !enabled.booleanValue()) {
                reportWarning("UnavailablePlugins", metadata.get("id"));
            }
        }
        return result;
    }

    protected void validate(Map<String, Object> object, Map<String, Object> metadata) {
    	List<Map<String, Object>> attributeMetadataList = MetadataUtils.getAttributes(metadata);
        Map<String, Object> attributes = ModelUtils.getAttributes(object);
        List<Map<String, Object>> groupMetadataList = MetadataUtils.getGroups(metadata);

        // A missing attributes map is treated as empty, so required attributes still get reported
        // instead of causing a failure.
        if (attributes == null) {
            attributes = Collections.emptyMap();
        }

        if (attributeMetadataList != null) {
            // Validate all the attributes in the model file
            for (Map<String, Object> attributeMetadata : attributeMetadataList) {
                validateAttribute(object, attributes, attributeMetadata, groupMetadataList);
            }
            
            // We need to validate the specific attribute
            validateSpecificAttribute(attributes, attributeMetadataList);
        }
    }
    
    /**
     * Warns only when the metadata declares both resourceRefs and jndiDataSource and both values
     * are empty; jndiDataSource "" with resourceRefs [] warns, while either one being non-empty
     * gives no message.
     */
    private void validateSpecificAttribute(Map<String, Object> attributes, List<Map<String, Object>> attributeMetadataList) {
    	// Store the attributeMetadataId in a list for display
    	List<String> tags = new ArrayList<String>();
    	
    	for (Map<String, Object> attributeMetadata : attributeMetadataList) {
    		String attributeID = (String) attributeMetadata.get("id");
    		// The attributID will be either resourceRefs or jndiDataSource based on the patterntype
    		if ("resourceRefs".equals(attributeID) || "jndiDataSource".equals(attributeID)) {
    			tags.add(attributeID);
    		}
		}
    	
    	// If Both resourceRefs and jndiDataSource exists, at least one of them must be set
    	if (tags.size() >=2) {
    		if (isAttributeEmpty(attributes.get("jndiDataSource")) && isAttributeEmpty(attributes.get("resourceRefs"))) {
    			reportWarning("MissingJNDIResource", tags.get(0), tags.get(1));
    		}
    	}
    }
    
    private boolean isAttributeEmpty(Object attribute) {
    	if (attribute == null) {
    		return true;
    	}
    	if (attribute instanceof String) {
    		return (((String) attribute).isEmpty());
    	}
    	
    	if (attribute instanceof List) {
    		return (((List<?>) attribute).isEmpty());
    	}
    	
    	if (attribute instanceof Map) {
    		return (((Map<?, ?>) attribute).isEmpty());
    	}
    	// Other value types are treated as non-empty.
    	return false;
    }

    /**
     * An attribute belongs to the first group whose attribute list contains it. Ungrouped
     * attributes and objects without a "groups" map count as enabled, but a group missing from the
     * object's groups map counts as disabled, which skips the required check.
     */
    protected boolean isGroupEnabled(Map<String, Object> object, Map<String, Object> attributeMetadata, List<Map<String, Object>> groupMetadataList) {
        if (groupMetadataList == null) {
            return true;
        }

        String attributeId = (String) attributeMetadata.get("id");
        String groupId = null;
        for (Map<String, Object> groupMetadata : groupMetadataList) {
            List<String> groupAttributes = (List<String>) groupMetadata.get("attributes");
            if (groupAttributes != null && groupAttributes.contains(attributeId)) {
                groupId = (String) groupMetadata.get("id");
                break;
            }
        }
        if (groupId == null) {
            return true;
        }

        Map<String, Boolean> groups = (Map<String, Boolean>) object.get("groups");
        if (groups == null) {
            return true;
        }
        if (groups.get(groupId) == null) {
            return false;
        }
        boolean enable = groups.get(groupId).booleanValue();
        return enable;
    }

    /**
     * Each stage runs only if the previous one passed, so attributes of an object with a bad ID or
     * unknown type are never checked.
     */
    public void visit(Map<String, Object> object, Map<String, Object> metadata) {
        if (validateObject(object)) {
            if (validateMetadata(object, metadata)) {
            	validate(object, metadata);
            }
        }
    }

    public void validateAttribute(Map<String, Object> object, Map<String, Object> attributes, Map<String, Object> attributeMetadata, List<Map<String, Object>> groupMetadataList) {
        String attributeID = (String) attributeMetadata.get("id");
        // Warning: Some attributes are required, but don't exist in the attribute map or have
        // empty values.
        Boolean required = (Boolean) attributeMetadata.get("required");
        // The key counts as present even when its value is null; only a missing key or an exact ""
        // triggers the warning, and only if the attribute's group is enabled.
        if (Boolean.TRUE.equals(required) && (!attributes.containsKey(attributeID) || "".equals(attributes.get(attributeID))) && isGroupEnabled(object, attributeMetadata, groupMetadataList)) {
        	reportWarning("MissingRequiredAttribute", attributeID);
        }

        String type = (String) attributeMetadata.get("type");
        Object options = attributeMetadata.get("options");
        Object value = attributes.get(attributeID);
        String displayType = (String) attributeMetadata.get("displayType");

        // An invalid data type causes an error, an invalid display type a warning.
        if (!validateDataType(type, value, options)) {
        	reportError("InvalidAttributeValue", attributeID);
        } else if (!validateDisplayType(displayType, value)) {
        	reportWarning("InvalidAttributeValue", attributeID);
        }
    }

    /**
     * Validate that the value fits its display type (such as IP Address, Host Name and Time)
     * @param type the display type name
     * @param value the attribute value
     * @return true if the value is valid for the display type
     */
    private static boolean validateDisplayType(String type, Object value) {
    	boolean result = true;
    	
    	// A null value passes every display type, as does an unrecognised display type name.
    	if (value != null) {
    		DisplayType displayType = DisplayType.getDisplayType(type);

            if (displayType == null) {
                return result; // For null or not supported display type, it's valid.
            }
            
            switch (displayType) {
            	// Testing for valid IP Address  
	        	case IPADDRESS:
	        		String ip = (String) value;
	        		result = IPUtil.isIPAddress(ip);
	        		break;
	        	case HOST:
	                result = IPUtil.isIPOrHost((String) value);
	                break;
	        	case TIME:
	        		// Passes only when the value is a Long; any other type, such as an Integer,
	        		// fails the cast and the catch marks it invalid.
	        		try {
		        		Long time = (Long) value;
		        		new Date(time.longValue());
	        		} catch (Exception e) {
	        			result = false;
	        		}
	        		break;
	        	default:	
	        		break;
	        }
	           
    	}
		
    	return result;
    }

    public static boolean validateDataType(String type, Object value, Object options) {
        boolean result = true;

        DataType dataType = DataType.getDataType(type);

        // A null value passes every data type, so absent optional attributes never fail here.
        if (value != null) {
            switch (dataType) {
            case BOOLEAN:
                result = value instanceof Boolean;
                break;
            case NUMBER:
                result = value instanceof Number;
                break;
            case FILE:
            	// FILE needs a non-empty string that parses as a URI; "" fails, and "a b" fails
            	// because an unescaped space is a URISyntaxException.
            	if(value instanceof String) {
            		String str = (String) value;
            		if(str.length() > 0) {
            			try {
            				URI uri = new URI(value.toString());
            			} catch (URISyntaxException ex) {
            				result = false;
            			}        			
            		} else {
            			result = false;
            		}
            	} else {
            		result = false;
            	}
            	break;
            case RANGE:
                // RANGE needs the first two elements to be numbers with first ≤ second compared as
                // longs: [1,3] passes, [3,1] fails, [1] fails through the index exception; extra
                // elements are ignored.
                if (value instanceof List) {
                    try {
                        List temp = (List) value;
                        result = temp.get(0) instanceof Number && temp.get(1) instanceof Number;
                        if (result) {
                            if (((Number)temp.get(0)).longValue() > ((Number)temp.get(1)).longValue()) {
                                result = false;
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        result = false;
                    }
                } else {
                    result = false;
                }
                break;
            case ARRAY:
           		result = value instanceof List;
           		break;
            // Any other data type requires a String.
            default:
                result = value instanceof String;
                break;

            }
            // When an options list is present the value must also equal some option's "value":
            // "small" against options small and large passes, and an empty list rejects every
            // non-null value.
            if (result && options != null && options instanceof List){
                List<Map<String,Object>> optionList = (List)options;
                result = false;
                for (Map<String,Object> option : optionList) {
                    if (value.equals(option.get("value"))) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    protected void report(Level level, String key, Object... args) {
        // Message arguments are always the object type, the current ID, then the caller's
        // arguments in order.
        List<Object> list = new ArrayList<Object>(2 + args.length);
        list.add(getObjectType());
        list.add(currentObjectID);
        for (Object arg : args) {
            list.add(arg);
        }

        // Every message is logged at FINE whatever its level; only the threshold check below
        // decides whether it affects result and errors.
        logger.log(Level.FINE, msgFormatter.getLogMessage(key, list.toArray()));
        if (level.intValue() >= messageLevel.intValue()) {
            result = false;
            errors.add(msgFormatter.getMessage(key, list.toArray()));
        }
    }

    protected void reportWarning(String key, Object... args) {
        report(Level.WARNING, key, args);
    }

    protected void reportError(String key, Object... args) {
        report(Level.SEVERE, key, args);
    }

    /**
     * Reflects every object visited so far, since result is never reset between visits.
     */
    public boolean getResult() {
        return result;
    }

    public List<String> getErrors() {
        return errors;
    }
}
