package com.ibm.purescale.audit.event;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.exception.AuditInvalidEventException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to wrap header and content of auditing event
 * 
 */
public class AuditEventRecord extends AbstractEventRecord {


	/**
	 * Constructor from data map
	 */
	@SuppressWarnings("unchecked")
	public AuditEventRecord(String requestor, Map eventData, String eventID) throws AuditInvalidEventException {
		super(requestor, eventData, eventID);
	}
	
	/**
	 * Constructor through deserialization of CSV string
	 */
	public AuditEventRecord(String csv) throws AuditEventException {
		super(csv);
		// no additional parameters
	}
	
	/**
	 * Constructor through deserialization of JSON object
	 */
	public AuditEventRecord(JSONObject json) throws AuditEventException {
		super(json);
	}
	
	/**
	 * Constructor from HTTP request
	 * @param comptype
	 * @param httprequest
	 * @param eventID
	 * @throws AuditInvalidEventException
	 */
	public AuditEventRecord(String comptype, HttpServletRequest httprequest, String eventID) throws AuditInvalidEventException {
		super(comptype, httprequest, eventID);
	}

	/**
	 * Converts audit event record to string.
	 */
	@Override
	public String serialize(String format, boolean withDescription) throws AuditEventException {
		
		// Prepare additional data
		if (additionalData != null) {
			
			// serialize changes the record. Each override is copied into its field and removed
			// from additionalData, so it is not written twice. A later call no longer sees it and
			// keeps the firmware set before; only an unset firmware falls back to PRODUCT_VERSION.
			if (additionalData.get(KEY_EVENT_FIRMWARE) != null) {
				firmware = additionalData.get(KEY_EVENT_FIRMWARE);
				// Only the part before the first '-' is kept, e.g. "2.0-rc1" becomes "2.0".
				firmware = firmware.split("-")[0];
				additionalData.remove(KEY_EVENT_FIRMWARE);
			} else if (firmware == null || firmware.isEmpty())
				firmware = PRODUCT_VERSION;

			if (additionalData.get(KEY_EVENT_USER_ID) != null) {
				userId = additionalData.get(KEY_EVENT_USER_ID);
				additionalData.remove(KEY_EVENT_USER_ID);
			}
			if (additionalData.get(KEY_EVENT_RESOURCE_NAME) != null) {
				resourceName = additionalData.get(KEY_EVENT_RESOURCE_NAME);
				additionalData.remove(KEY_EVENT_RESOURCE_NAME);
			}
			if (additionalData.get(KEY_EVENT_ACTION_ID) != null) {
				actionId = additionalData.get(KEY_EVENT_ACTION_ID);
				additionalData.remove(KEY_EVENT_ACTION_ID);
			}
			if (additionalData.get(KEY_EVENT_RESOURCE_ID) != null) {
				resourceId = additionalData.get(KEY_EVENT_RESOURCE_ID);
				additionalData.remove(KEY_EVENT_RESOURCE_ID);
			}	
			if (additionalData.get(KEY_EVENT_CLIENT_IP) != null) {
				ipAddress = additionalData.get(KEY_EVENT_CLIENT_IP);
				// matches tests the whole string, so only exactly "localhost" is mapped to
				// 127.0.0.1.
				if (ipAddress.matches("localhost")) ipAddress = "127.0.0.1";
				additionalData.remove(KEY_EVENT_CLIENT_IP);
			}			
		}
		
		// Any format other than "csv" or "json", including null, throws an AuditEventException
		// with no message.
		if (STRING_FORMAT_CSV.equals(format)) {
			// The field order must match the CSV constructor in AbstractEventRecord. A ',' in a
			// field is escaped as string2array reverts it, and the line ends with '\n'.
			return replaceChar(String.valueOf(firmware), ",") + "," + 
					Long.toString(timestamp)+ "," +
					replaceChar(String.valueOf(compType), ",") + "," + 
					replaceChar(String.valueOf(actionId), ",") + "," + 
					replaceChar(String.valueOf(resourceId), ",") + "," + 
					replaceChar(String.valueOf(resourceName), ",")  + "," +
					replaceChar(String.valueOf(userId), ",") + "," +
					replaceChar(String.valueOf(ipAddress), ",") +	"," + 
					map2string(additionalData) + "\n";
		} else if (STRING_FORMAT_JSON.equals(format)) {
			try {
				return getJSONObject(withDescription).serialize();
			} catch (IOException e) {
				throw new AuditEventException(e);
			}
		} else
			throw new AuditEventException();
	}
	
	/**
	 * Creates audit event from serialized string data.
	 */
	public static AuditEventRecord unserialize(String serialized, String format) throws AuditEventException {
		if (STRING_FORMAT_CSV.equals(format)) {
			return new AuditEventRecord(serialized);
		} else if (STRING_FORMAT_JSON.equals(format)) {
			try {
				// Parse failures arrive as IOException and are wrapped the same way as in
				// serialize.
				return new AuditEventRecord(OrderedJSONObject.parse(serialized));
			} catch (IOException e) {
				throw new AuditEventException(e);
			}
		} else 
			throw new AuditEventException();
	}	
}
