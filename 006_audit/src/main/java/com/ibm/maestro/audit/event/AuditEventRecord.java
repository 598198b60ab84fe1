package com.ibm.maestro.audit.event;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.exception.AuditInvalidEventException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Audit events can be serialized in csv or json format.
 */
public class AuditEventRecord extends AbstractEventRecord {

	/**
	 * Fixed so that records serialized earlier can still be read after this class is rebuilt.
	 * Changing it makes those stored records fail to deserialize.
	 */
	static final long serialVersionUID = 8183137535575847809L;

	/**
	 * Creates an audit event from a map of event data.
	 * 
	 * @param requestor
	 *            source where the audit event was generated from
	 * @param additionalData
	 *            those data describe additional information for the given audit
	 *            event
	 * @param eventID
	 *            identifier of the event
	 * @throws AuditInvalidEventException
	 *            if the input parameters don't match the requirements
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventRecord(String requestor, Map additionalData, String eventID) throws AuditInvalidEventException {
		super(requestor, additionalData, eventID);
	}

	/**
	 * For deserialization of a event object.
	 * 
	 * @param csv
	 *            event string serialized previously by this class
	 * @throws AuditEventException
	 *             if anything goes wrong
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventRecord(String csv) throws AuditEventException {
		super(csv);
	}
	

	/**
	 * Rebuilds an event from a parsed JSON object. unserialize uses it for the json format.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventRecord(JSONObject jo) throws AuditEventException {
		super(jo);

	}
	
	/**
	 * Builds an event from an HTTP request. The superclass decides which request data is taken.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventRecord(String requestor, HttpServletRequest httprequest, String eventID) throws AuditInvalidEventException {
		super(requestor, httprequest, eventID);
	}

	/**
	 * Serialize the event into a string in json/csv format.
	 * 
	 * @param serializationFormat
	 *            either &quot;json&quot; or &quot;csv&quot; accepted which
	 *            determines the format of serialization
	 * @param includeDescription
	 *            include entry/message description or not
	 * @return string of event in csv/json format
	 * @throws AuditEventException
	 *             if anything goes wrong or serializationFormat is not
	 *             supported
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String serialize(String serializationFormat, boolean includeDescription) throws AuditEventException {
		/**
		 * Move known keys from the additional data into the record fields.
		 */
		if (additionalData!=null) {
			/**
			 * Set up userId
			 */
			if (additionalData.get("event_user_id")!=null) {
			// Each known key is copied into its field and then removed from additionalData. The
			// csv tail therefore never repeats it. The map is changed in place, so a second call
			// no longer finds the key and keeps the field set by the first call.
			userId = additionalData.get("event_user_id");
			additionalData.remove("event_user_id");
			}
			
			/**
			 * Set up firmware
			 */
			if (additionalData.get("event_firmware")!=null) {
			firmware = additionalData.get("event_firmware");
			firmware = firmware.split("-")[0];
			additionalData.remove("event_firmware");
			} else if (firmware == null || firmware.isEmpty()) {
			// This is reached when the key is absent and no firmware value is set yet, so a later
			// call keeps the value set by the first call. When additionalData is null, firmware keeps whatever value it
			// already had.
			firmware = "3.1.0.1";
			}
			
			/**
			 * Set up resourceName
			 */
			if (additionalData.get("event_resource_name")!=null) {
			resourceName = additionalData.get("event_resource_name");
			additionalData.remove("event_resource_name");
			}
			
			/**
			 * Set up ActionId
			 */
			if (additionalData.get("event_action_id")!=null) {
			actionId = additionalData.get("event_action_id");
			additionalData.remove("event_action_id");
			}
			
			/**
			 * Set up resourceId
			 */
			if (additionalData.get("event_resource_id")!=null) {
			resourceId = additionalData.get("event_resource_id");
			additionalData.remove("event_resource_id");
			}
			
			/**
			 * Set up ip address
			 */
			if (additionalData.get("event_client_ip")!=null) {
			ipAddress = additionalData.get("event_client_ip");
			// matches() tests the whole string, case-sensitively. Only exactly "localhost" is
			// rewritten.
			if(ipAddress.matches("localhost")){
				ipAddress = "127.0.0.1";
			}
			additionalData.remove("event_client_ip");
			}
		}
		
		// The field order here is the layout that the csv constructor reads back. A null field is
		// written as the text "null", and a ',' in a field is escaped as string2array reverts it.
		if ("csv".equals(serializationFormat)) {
			return new StringBuilder(replaceChar(String.valueOf(firmware), ",")).append(",")
					.append(timestamp).append(",")
					.append(replaceChar(String.valueOf(compType), ",")).append(",")
					.append(replaceChar(String.valueOf(actionId), ",")).append(",")
					.append(replaceChar(String.valueOf(resourceId), ",")).append(",")
					.append(replaceChar(String.valueOf(resourceName), ",")).append(",")
					.append(replaceChar(String.valueOf(userId), ",")).append(",")
					.append(replaceChar(String.valueOf(ipAddress), ",")).append(",")
					.append(map2string(additionalData))
					.append("\n").toString();
		} else if ("json".equals(serializationFormat)) {
			try {
				return getJSONObject(includeDescription).serialize();
			} catch (IOException e) {
				// The failure is recorded with the requested format before it is wrapped for the
				// caller.
				FFDCFilter.processException(e,"com.ibm.maestro.audit.event.AuditEventRecord","97",this,new Object[]{serializationFormat,includeDescription});
				throw new AuditEventException(e);
			}
		} else {
			// A null or unrecognised format ends here, and the exception carries no message.
			throw new AuditEventException();
		}
	}

	/**
	 * Convert a serialized event string into an AuditEventRecord Object.
	 * 
	 * @param serializedEvent
	 *            serialized event string in csv/json format
	 * @param serializationFormat
	 *            either &quot;json&quot; or &quot;csv&quot; accepted which
	 *            determines the format of serialized string
	 * @return AuditEventRecord a object
	 * @throws AuditEventException
	 *             if anything goes wrong or serializationFormat is not
	 *             supported
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static AuditEventRecord unserialize(String serializedEvent, String serializationFormat)
			throws AuditEventException {
		if ("csv".equals(serializationFormat)) {
			// The csv format goes straight to the String constructor, which parses the line.
			return new AuditEventRecord(serializedEvent);
		} else if ("json".equals(serializationFormat)) {

			try {
				// A parse failure surfaces as IOException and is rethrown wrapped, with the input
				// recorded first.
				return new AuditEventRecord(OrderedJSONObject.parse(serializedEvent));
			} catch (IOException e) {
				FFDCFilter.processException(e,"com.ibm.maestro.audit.event.AuditEventRecord","109",null,new Object[]{serializedEvent,serializationFormat});
				throw new AuditEventException(e);
			}
		} else {
			throw new AuditEventException();
		}
	}
}
