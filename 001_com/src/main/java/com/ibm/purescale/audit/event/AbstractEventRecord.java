package com.ibm.purescale.audit.event;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.exception.AuditInvalidEventException;
import com.ibm.purescale.audit.i18n.AuditEventsMessageConstants;
import com.ibm.purescale.audit.i18n.AuditMessageConstants;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to keep information about auditing event. It includes:
 *  - request
 *  - info about user in KernelService extracted from request
 *  - response and timestamp
 */
public abstract class AbstractEventRecord {
	
	/**
	 * Logger messages resolve through the named resource bundle; CLASS_NAME is also the source
	 * class passed to logp.
	 */
	private final static String CLASS_NAME = AbstractEventRecord.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.audit.i18n.auditmessages");
	
	// KS version
	public static final String PRODUCT_VERSION = "3.1.0.1";

	// Possible format string
	public static final String STRING_FORMAT_JSON = "json"; //$NON-NLS-1$
	public static final String STRING_FORMAT_CSV = "csv"; //$NON-NLS-1$
	
	// expected size of an event
	public static final int MED_RECORD_SIZE = 1000;

	// Request type
	public static final String KEY_EVENT_COMPONENT_TYPE = "event_component_type"; //$NON-NLS-1$
	public static final String COMPONENT_TYPE_KERNELSERVICE = "KS"; //$NON-NLS-1$
	public static final String COMPONENT_TYPE_STOREDHOST = "SH"; //$NON-NLS-1$
	public static final String COMPONENT_TYPE_CLIENTAGENT = "CA"; //$NON-NLS-1$
	public static final String COMPONENT_TYPE_SERVERAGENT = "SA"; //$NON-NLS-1$

	// Metadata - event
	public static final String KEY_EVENT_FIRMWARE = "event_firmware"; //$NON-NLS-1$
	public static final String KEY_EVENT_TIMESTAMP = "event_timestamp"; //$NON-NLS-1$
	public static final String KEY_EVENT_CORRELATOR_ID = "event_correlator_id"; //$NON-NLS-1$
	public static final String KEY_EVENT_RESOURCE_ID = "event_resource_id"; //$NON-NLS-1$
	public static final String KEY_EVENT_RESOURCE_NAME = "event_resource_name"; //$NON-NLS-1$
	public static final String KEY_EVENT_USER_ID = "event_user_id"; //$NON-NLS-1$
	
	public static final String KEY_EVENT_USER_NAME = "event_user_name"; //$NON-NLS-1$
	
	public static final String KEY_EVENT_ACTION_ID = "event_action_id"; //$NON-NLS-1$
	public static final String KEY_EVENT_MESSAGE_ID = "event_message_id"; //$NON-NLS-1$
	public static final String KEY_EVENT_ACTION_PARMS = "event_action_parms"; //$NON-NLS-1$
	public static final String KEY_EVENT_MESSAGE_PARMS = "event_message_parms"; //$NON-NLS-1$
	public static final String KEY_EVENT_CLIENT_IP = "event_client_ip"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_BODY = "event_request_body"; //$NON-NLS-1$

	// Metadata - request
	public static final String KEY_EVENT_REQUEST = "event_request"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_URI = "event_request_uri"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_URL = "event_request_url"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_LOCAL = "event_request_local"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_SERVER = "event_request_server"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_REMOTE = "event_request_remote"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_PORT = "event_request_port"; //$NON-NLS-1$
	public static final String KEY_EVENT_REQUEST_METHOD = "event_request_method"; //$NON-NLS-1$

	// Metadata - response
	public static final String KEY_EVENT_RESPONSE_STATUS = "event_response_status"; //$NON-NLS-1$	
	
	// Metadata - authorization
	public static final String KEY_EVENT_AUTHZ_HEADER = "event_authz_header";
	public static final String KEY_EVENT_AUTHZ_CHECK = "event_authz_check";
	public static final String KEY_EVENT_AUTHZ_ROLEPOLICY = "event_authz_rolepolicy";
	public static final String KEY_EVENT_AUTHZ_ACL_CHECK = "event_authz_acl_check";
	
	public static final String KEY_EVENT_SUBJECTS = "event_subjects";
	public static final String KEY_EVENT_OUTCOME = "event_outcome";
	public static final String KEY_EVENT_EXCEPTION = "event_exception";
	public static final String KEY_EVENT_ROLES = "event_roles";
	public static final String KEY_EVENT_RECOVERY_PROCESS = "event_is_recovery_process";

	// JSON format keys
	protected final static String JSON_KEY_ID = "id";
	protected final static String JSON_KEY_COMPTYPE = "component-type";
	protected final static String JSON_KEY_FIRMWARE = "firmware-version";
	protected final static String JSON_KEY_RESOURCE_ID = "resource-id";
	protected final static String JSON_KEY_RESOURCE_NAME = "resource-name";
	protected final static String JSON_KEY_TIMESTAMP = "timestamp";
	protected final static String JSON_KEY_USERID = "user-id";
	protected final static String JSON_KEY_IPADDRESS = "ip-address";
	protected final static String JSON_KEY_MESSAGE = "message";
	protected final static String JSON_KEY_MESSAGE_ID = "id";
	protected final static String JSON_KEY_MESSAGE_DESCRIPTION = "description";
	protected final static String JSON_KEY_MESSAGE_PARAMS = "params";
	protected final static String JSON_KEY_ACTION = "action";
	protected final static String JSON_KEY_ACTION_ID = "id";
	protected final static String JSON_KEY_ACTION_DESCRIPTION = "description";
	protected final static String JSON_KEY_ACTION_PARAMS = "params";
	protected final static String JSON_KEY_REQUEST_BODY = "body";
	protected final static String JSON_KEY_ADDITIONAL_DATA = "add-data";
	protected final static String JSON_KEY_RECOVERY_PROCESS = "recovery-process";
	protected final static String JSON_KEY_SIGNATURE = "signature";
	
	// Event outcome
	public final static String OUTCOME_SUCCESS = "success";
	public final static String OUTCOME_FAILURE = "failure";
	public final static String OUTCOME_REJECT = "reject";
	
	// Escape characters used in CSV format
	private final static int char1 = 35; // '#'
	private final static int char2 = 124; // '|'

	// Extracted information
	protected String firmware;
	protected String compType;
	protected long timestamp;
	protected String userId;
	protected String resourceId;
	protected String resourceName;
	protected String ipAddress;
	protected String actionId;
	protected Map<String, String> additionalData;
	
	// Get firmware version
	public String getFirmwareVersion() {
	    return firmware;
	}
	
	// Get component type
	public String getCompType() {
		return compType;
	}
	
	// Get resource ID
	public String getResourceId() {
		return resourceId;
	}
	
	// Get the name of the resource affected by the action
	public String getResourceName() {
		return resourceName;
	}
	
	// Get timestamp in miliseconds
	public long getTimestamp() {
		return timestamp;
	}
	
	// Get the ID of the user who sent the request
	public String getUserId() {
		return userId;
	}
	
	// Get the IP address of the client who sent the request
	public String getIpAddress() {
		return ipAddress;
	}
	
	// Get the name of the action performed
	public String getActionId() {
		return actionId;
	}
	
	// Get additional data about event
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}
	
	/**
	 * Set indicator if event was created during recovery.
	 * @param recoveryProcess
	 */
	public void setRecoveryProcess(boolean recoveryProcess) {
		// Stored as the string "true" or "false" in additionalData, so it is carried by map2string
		// and map2json and also shows up as "recovery-process" in getJSONObject.
		addEventData(KEY_EVENT_RECOVERY_PROCESS, Boolean.toString(recoveryProcess));
	}
	
	/**
	 * @return true, if event was created during recovery
	 */
	public boolean isRecoveryProcess() {
		try {
			// An absent key yields false, as does any value other than a case-insensitive "true".
			return Boolean.parseBoolean(getAdditionalData(KEY_EVENT_RECOVERY_PROCESS));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Method to serialize event to string
	 * @param format - One of possible serialization formats: CSV, JSON
	 * @param withDescription - Whether the serialized string contains description of actions and messages
	 * @return serialized text
	 */
	public abstract String serialize(String format, boolean withDescription) throws AuditEventException;

	/**
	 * Constructor from HTTP request
	 * @throws AuditInvalidEventException 
	 */
	public AbstractEventRecord(String comptype, HttpServletRequest httprequest, String eventID) throws AuditInvalidEventException {

		// Only the component type is checked here. Other request values may be null, and
		// addEventData stores a null value as "".
		if (comptype == null) throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[]{AbstractEventRecord.KEY_EVENT_COMPONENT_TYPE}));
		compType = comptype;
		
		timestamp = System.currentTimeMillis();		
		// The attribute, if set, must be a String or the cast throws ClassCastException; unset
		// leaves userId null.
		userId = (String) httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_USER_ID);		
		ipAddress = httprequest.getRemoteAddr();
		
		StringBuffer local = new StringBuffer();
		local = local.append(httprequest.getLocalName()).append('_').append(httprequest.getLocalAddr()).append('_').append(httprequest.getLocalPort());
		
		StringBuffer server = new StringBuffer();
		server = server.append(httprequest.getServerName()).append('_').append(httprequest.getServerPort());

		StringBuffer remote = new StringBuffer();
		remote = remote.append(httprequest.getRemoteHost()).append('_').append(httprequest.getRemoteAddr()).append('_').append(httprequest.getRemotePort());
		
		Object temp = httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_FIRMWARE); 
		firmware = (temp == null)?"":(String) temp;
		// Always "1" when built from a request; serialize can replace it from additionalData.
		resourceId = "1";
		resourceName = httprequest.getRequestURI();
		actionId = httprequest.getMethod();		
		
		// Auxiliary data
		addEventData(AbstractEventRecord.KEY_EVENT_CORRELATOR_ID, eventID);
		addEventData(AbstractEventRecord.KEY_EVENT_MESSAGE_ID, (String) httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_MESSAGE_ID));
		
		temp = httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_ACTION_PARMS);
		// The attribute must be a String[] or the cast throws; when absent an empty array is
		// stored as "".
		addEventData(AbstractEventRecord.KEY_EVENT_ACTION_PARMS, array2string((temp == null)?(new String [0]): (String[]) temp));

		temp = httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS);
		addEventData(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS, array2string((temp == null)?(new String [0]): (String[]) temp));
		
		addEventData(AbstractEventRecord.KEY_EVENT_REQUEST_LOCAL, local.toString());
		addEventData(AbstractEventRecord.KEY_EVENT_REQUEST_SERVER, server.toString());
		addEventData(AbstractEventRecord.KEY_EVENT_REQUEST_REMOTE, remote.toString());
		addEventData(AbstractEventRecord.KEY_EVENT_REQUEST_URL, httprequest.getRequestURL().toString());
	}

	
	/**
	 * Constructor from data map
	 * @throws AuditInvalidEventException 
	 */
	@SuppressWarnings("unchecked")
	public AbstractEventRecord(String requestor, Map eventData, String eventID) throws AuditInvalidEventException {

		// eventData must be non-null, or the first get throws NullPointerException.
		if (requestor == null) throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[]{"requestor"}));
		compType = requestor;
		
		Object temp = eventData.get(KEY_EVENT_TIMESTAMP);
		// The timestamp must be a java.sql.Timestamp; it is kept as epoch milliseconds.
		if (temp == null || !(temp instanceof Timestamp)) throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[]{"timestamp"}));
		timestamp = ((Timestamp) temp).getTime();		
		userId = (String) eventData.get(KEY_EVENT_USER_ID);		
		ipAddress = (String) eventData.get(KEY_EVENT_CLIENT_IP);
		temp = eventData.get(KEY_EVENT_FIRMWARE);
		firmware = (temp == null)?"":(String) temp;
		resourceId = "1";
		resourceName = (String) eventData.get(KEY_EVENT_REQUEST_URI);
		actionId = (String) eventData.get(KEY_EVENT_REQUEST_METHOD);		
		
		addEventData(KEY_EVENT_CORRELATOR_ID, eventID);
		
		addEventData(KEY_EVENT_MESSAGE_ID, (String) eventData.get(KEY_EVENT_MESSAGE_ID));
		
		temp = eventData.get(KEY_EVENT_ACTION_PARMS);
		addEventData(KEY_EVENT_ACTION_PARMS, array2string((temp == null)?(new String [0]): (String[]) temp));

		temp = eventData.get(KEY_EVENT_MESSAGE_PARMS);
		addEventData(KEY_EVENT_MESSAGE_PARMS, array2string((temp == null)?(new String [0]): (String[]) temp));

	}
	
	/**
	 * Constructor from CSV string
	 */
	public AbstractEventRecord(String csv) throws AuditEventException {
		// The field order must match the CSV line built by AuditEventRecord.serialize. Fewer than
		// nine fields throws ArrayIndexOutOfBoundsException, and a non-numeric second field throws
		// NumberFormatException.
		String[] args = string2array(csv);
		firmware = args[0];
		timestamp = Long.parseLong(args[1]);
		compType = args[2];
		actionId = args[3];
		resourceId = args[4];
		resourceName = args[5];
		userId = args[6];
		ipAddress = args[7];
		// map2string's pairs are the fields from the ninth on: string2map reads them as one string
		additionalData = string2map(csv.split(",", 9)[8]);
	}

	/**
	 * Constructor from JSON
	 */
	public AbstractEventRecord(JSONObject json) throws AuditEventException {

		// Only these two keys are checked. The "action" object and "add-data" must also be
		// present, or the reads below throw NullPointerException. The timestamp must have been
		// parsed as a Long.
		if (json.get(JSON_KEY_COMPTYPE) == null) throw new AuditEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[]{"requestor"}));
		if (json.get(JSON_KEY_TIMESTAMP) == null) throw new AuditEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[]{"timestamp"}));
		firmware = (String) json.get(JSON_KEY_FIRMWARE);
		compType = (String) json.get(JSON_KEY_COMPTYPE);
		timestamp = (Long) json.get(JSON_KEY_TIMESTAMP);
		resourceId = (String) json.get(JSON_KEY_RESOURCE_ID);
		resourceName = (String) json.get(JSON_KEY_RESOURCE_NAME);
		userId = (String) json.get(JSON_KEY_USERID);
		actionId = (String) ((JSONObject)json.get(JSON_KEY_ACTION)).get(JSON_KEY_ACTION_ID);
		ipAddress = (String) json.get(JSON_KEY_IPADDRESS);
		// additionalData is still null here, so the map built by json2map becomes the backing map.
		addEventData(json2map((JSONObject) json.get(JSON_KEY_ADDITIONAL_DATA)));
	}

	/**
	 * Serialize the audit event to JSONObject
	 */
	public JSONObject getJSONObject(boolean addDescription) throws AuditEventException {
		JSONObject msg = new JSONObject();
		// Message id and parameters are read from additionalData, so they also appear again inside
		// "add-data".
		msg.put(JSON_KEY_ID, getAdditionalData(KEY_EVENT_MESSAGE_ID));
		msg.put(JSON_KEY_MESSAGE_PARAMS, array2json(string2array(getAdditionalData(KEY_EVENT_MESSAGE_PARMS))));
		// The parameters are passed so the localized description has its placeholders filled.
		if (addDescription) msg.put(JSON_KEY_MESSAGE_DESCRIPTION, getMessageDescription(string2array(getAdditionalData(KEY_EVENT_MESSAGE_PARMS))));
		
		JSONObject act = new JSONObject();
		act.put(JSON_KEY_ID, actionId);
		act.put(JSON_KEY_ACTION_PARAMS, array2json(string2array(getAdditionalData(KEY_EVENT_ACTION_PARMS))));
		if (addDescription) act.put(JSON_KEY_ACTION_DESCRIPTION, getActionDescription(string2array(getAdditionalData(KEY_EVENT_ACTION_PARMS))));
		
		JSONObject jo = new JSONObject();
		
		jo.put(JSON_KEY_FIRMWARE, firmware);
		jo.put(JSON_KEY_COMPTYPE, compType);
		jo.put(JSON_KEY_TIMESTAMP, timestamp);
		jo.put(JSON_KEY_RESOURCE_ID, resourceId);
		jo.put(JSON_KEY_RESOURCE_NAME, resourceName);
		jo.put(JSON_KEY_USERID, userId);
		jo.put(JSON_KEY_IPADDRESS, ipAddress);
		jo.put(JSON_KEY_MESSAGE, msg);
		jo.put(JSON_KEY_ACTION, act);
		// This is "" when the recovery flag was never set.
		jo.put(JSON_KEY_RECOVERY_PROCESS, getAdditionalData(KEY_EVENT_RECOVERY_PROCESS));
		jo.put(JSON_KEY_ADDITIONAL_DATA, map2json(additionalData));
		return jo;
	}
	
	/**
	 * Add addition information about event
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	public void addEventData(Map data) {
		// When no map exists yet, the caller's map itself becomes the backing map, and later
		// additions write into it. putAll onto itself then changes nothing.
		if (additionalData == null) additionalData = data;
		additionalData.putAll(data);
	}
	
	/**
	 * Sets data value
	 * @param key
	 * @param value
	 */
	public void addEventData(String key, String value) {
		if (additionalData == null) additionalData = new HashMap<String, String>();
		// A null value is stored as "", so values added here are never null.
		additionalData.put(key, (value==null?"":value));
	}
	
	/**
	 * Converts map to JSON
	 * @param data
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject map2json(Map data) {
		if (data == null) return new JSONObject();
        Iterator<String> keys = data.keySet().iterator();
        JSONObject params = new JSONObject();
		while (keys.hasNext()) {
			String key = keys.next();
			params.put(key, data.get(key));
		}
		return params;
	}
	
	/**
	 * Converts JSONObject to Map
	 * @param data
	 * @return
	 */
	protected static Map<String, String> json2map(JSONObject data) {
		Map<String, String> params = new HashMap<String, String>();
		Iterator<String> keys = data.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value in the object must be a String, or the cast throws ClassCastException.
			params.put(key, (String) data.get(key));
		}
		return params;
	}

	/////////////////////////////////////////////////////////////////
	//  CSV utils
	/////////////////////////////////////////////////////////////////
	/**
	 * Escapes the input string: chars "#" and "|" are represented by
	 * "##" and "#|" respectively, and every occurrence of the target
	 * is replaced by "|".
	 * 
	 * @param text
	 *            the input string which we want to modify
	 * @param target
	 *            the character that we want to replace
	 * @return processed string
	 */
	protected static String replaceChar(String text, String target) {
		// A null input becomes "", so null and empty are not told apart afterwards.
		if (text == null)
			return "";

		// Every '#' is doubled and every '|' is prefixed with '#'. A bare '|' in the output
		// therefore always marks the target. Example: ("a,b#c|d", ",") gives "a|b##c#|d".
		char c1 = (char) char1;
		char c2 = (char) char2;
		String s1 = Character.toString(c1);
		String s2 = Character.toString(c2);
		char[] cText = text.toCharArray();
		StringBuilder rText = new StringBuilder("");
		boolean containsStr = false;

		for (int i = 0; i < cText.length; i++) {
			if (cText[i] == c1)
				rText.append(s1).append(s1);
			else if (cText[i] == c2)
				rText.append(s1).append(s2);
			else if (target.length() == 1 && cText[i] == target.charAt(0))
				rText.append(s2);
			else
				rText.append(cText[i]);
		}
		// For a multi-character target, replaceAll runs after escaping and treats the target as a
		// regular expression.
		if (target.length() > 1) {
			return rText.toString().replaceAll(target, s2);
		} else {
			return rText.toString();
		}
	}

	/**
	 * Converts the text which was previously modified by replaceChar(String, String) back
	 * 
	 * @param text
	 *            The input string which we want to process
	 * @param chr
	 *            This is target character that should be put back in place that was marked with |.
	 * @return Original string
	 */
	protected static String revertChar(String text, String chr) {
		if (text == null)
			return "";
		char c1 = (char) char1;
		char c2 = (char) char2;
		String s1 = Character.toString(c1);
		String s2 = Character.toString(c2);

		char[] cText = text.toCharArray();
		StringBuffer rText = new StringBuffer("");

		for (int i = 0; i < cText.length; i++) {
			// A '|' not preceded by '#' is a marker and becomes chr. Example: ("a|b##c#|d", ",")
			// gives "a,b#c|d".
			if (cText[i] == c2 && ((i > 0 && cText[i - 1] != c1) || (i == 0))) {
				rText.append(chr);
			} else {
				// A '#' in the last position has no partner and is copied as is.
				if (i < cText.length - 1 && cText[i] == c1) {
					if (cText[i + 1] == c2) {
						// # | is transformed into |
						rText.append(s2);
					}
					if (cText[i + 1] == c1) {
						// # # is transformed into #
						rText.append(s1);
					}
					// The consumed partner is blanked so the next character's look-back sees ' '
					// rather than '#'. Thus "##|" reverts to "#" followed by chr.
					cText[i + 1] = ' ';
					i++;
				} else {
					rText.append(cText[i]);
				}
			}
		}
		return rText.toString();
	}

	/**
	 * Converts map to string, adding required escape characters.
	 * 
	 * @param data Map containing name-value pairs
	 * @return A string containing delimited key-value pairs
	 */
	@SuppressWarnings("unchecked")
	protected static String map2string(Map data) {

		final String METHOD= "map2string";
		if (data == null) return "";
		Iterator<String> keys = data.keySet().iterator();
		String params = "";
		String delimiter = "";
		while (keys.hasNext()) {
			// names and values could have any arbitrary string, therefore they have to be processed by replaceChar()
			String key = keys.next();
			Object obj = data.get(key);
			String value = "";
			try {
				// A null value is written as "null". If toString throws, the failure is logged and
				// "ERROR" is written instead.
				value = (obj != null) ? obj.toString() : "null";
			} catch (Exception ex) {
				if (logger.isLoggable(Level.SEVERE)){
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Posting an event failure.", ex);
				}
				value = "ERROR";
			}

			// Empty values are also written as "null", so empty and null cannot be distinguished
			// when read back.
			if (value.isEmpty())
				value = "null";

			// This escapes in two levels: key and value for '=', then the whole pair for ','.
			// Example: key "k" with value "a=b" gives "k=a|b" and then "k=a#|b".
			params += delimiter + replaceChar(replaceChar(key, "=") + "=" + replaceChar(value, "="), ",");
			delimiter = ",";
		}
		return params;
	}

	/**
	 * Converts string array to string
	 */
	protected static String array2string(String[] parms) {
		if (parms == null)
			return "";

		String str = "";
		String delimiter = "";
		for (int i = 0; i < parms.length; i++) {
			// A null element becomes "" through replaceChar.
			str += delimiter + replaceChar(parms[i], ",");
			delimiter = ",";
		}
		return str;
	}

	/**
	 * Converts string array to JSONArray
	 */
	@SuppressWarnings("unchecked")
	protected static JSONArray array2json(String[] parms) {
		JSONArray jParms = new JSONArray();

		if (parms == null)
			return jParms;

		for (int i = 0; i < parms.length; i++) {
			jParms.add(parms[i]);
		}

		return jParms;
	}

	/**
	 * Converts JSONArray to string array
	 */
	protected static String[] json2array(JSONArray data) {
		if (data == null)
			return new String[0];
		String[] params = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			params[i] = (String) data.get(i);
		}
		return params;
	}

	/*
	 * This method converts a string (which may contain characters which were
	 * "masked" using replaceChar(..)) back into string array type variable.
	 */
	protected static String[] string2array(String str) {
		if (str == null)
			return new String[0];

		// Escaped commas are '|' at this point, so every raw ',' is a separator. split drops
		// trailing empty strings, and "" yields a single empty element.
		String[] parms = str.split(",");

		for (int i = 0; i < parms.length; i++) {
			parms[i] = revertChar(parms[i], ",");
		}
		return parms;
	}

	/**
	 * Creates a map from string data, revert any replaceChar(...) characters.
	 * 
	 * @param data
	 *            String containing a series of delimited name-value pairs.
	 * @return A map loaded from the string.
	 * 
	 */
	protected static Map<String, String> string2map(String data) {
		Map<String, String> params = new HashMap<String, String>();

		if (data == null || data.trim().equals("")) {
			return params;
		}

		// Pairs are split on ','. Each pair's markers are turned back into ',' before splitting on
		// '='. Only the first two parts are used, and a missing value becomes "".
		String[] parms = data.split(",");

		for (int i = 0; i < parms.length; i++) {
			String[] pair = revertChar(parms[i], ",").split("=");
			params.put(revertChar(pair[0], "="), (pair.length > 1 ? revertChar(pair[1], "=") : ""));
		}

		return params;
	}

	/**
	 * Get data from audit event
	 * 
	 * @param key
	 * @return Empty string if not found
	 */
	protected String getAdditionalData(String key) {
		// This returns "" for a missing key or a null value, so callers never get null.
		if (additionalData == null || additionalData.get(key) == null) return "";
		return additionalData.get(key);
	}
	
	public String getActionDescription(String[] parms) {
		// The actionId is used as the message key in the event message catalog.
		return AuditEventsMessageConstants.getNLSMessage(actionId, parms);
	}
	
	public String getMessageDescription(String[] parms) {
		return AuditMessageConstants.getNLSMessage(getAdditionalData(KEY_EVENT_MESSAGE_ID), parms);
	}
}
