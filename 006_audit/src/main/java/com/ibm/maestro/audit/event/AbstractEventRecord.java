package com.ibm.maestro.audit.event;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.audit.collector.EventCollectorHelper;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.exception.AuditInvalidEventException;
import com.ibm.maestro.audit.i18n.AuditEventsMessageConstants;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.websphere.ras.annotation.Trivial;
import com.ibm.ws.ffdc.FFDCFilter;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract auditable event - all events should be a descendant of this class.
 */
public abstract class AbstractEventRecord {

   private final static String        CLASS_NAME                = AbstractEventRecord.class.getCanonicalName();
   private final static Logger        logger                    = Logger.getLogger(
                                                                   CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages");

   public final static String         PRODUCT_VERSION           = "3.1.0.1";

   public final static String         STRING_FORMAT_JSON        = "json";

   public final static String         STRING_FORMAT_CSV         = "csv";

   /** - record size can be 1000 bytes */
   public final static int            MED_RECORD_SIZE           = 1000;

   public final static String         KEY_EVENT_COMPONENT_TYPE  = "event_component_type";
   /** - KernelServices */
   public final static String         COMPONENT_TYPE_KERNELSERVICE        = "KS";
   /** - StoredHost */
   public final static String         COMPONENT_TYPE_STOREDHOST           = "SH";
   /** - ClientAgent */
   public final static String         COMPONENT_TYPE_CLIENTAGENT          = "CA";
   /** - ServerAgent */
   public final static String         COMPONENT_TYPE_SERVERAGENT          = "SA";
   /** -  firmware version */
   public final static String         KEY_EVENT_FIRMWARE                  = "event_firmware";
   /** - event timestamp */
   public final static String         KEY_EVENT_TIMESTAMP                 = "event_timestamp";
   /** - event correlator id */
   public final static String         KEY_EVENT_CORRELATOR_ID             = "event_correlator_id";
   /** - resource id */
   public final static String         KEY_EVENT_RESOURCE_ID               = "event_resource_id";
   /** - resource name - e.g. query string, REST APi name */
   public final static String         KEY_EVENT_RESOURCE_NAME             = "event_resource_name";
   /** - user id */
   public final static String         KEY_EVENT_USER_ID                   = "event_user_id";
   /** - user name */
   public final static String         KEY_EVENT_USER_NAME                 = "event_user_name";
   /** - action id - e.g. REST method */
   public final static String         KEY_EVENT_ACTION_ID                 = "event_action_id";
   /** - message id */
   public final static String         KEY_EVENT_MESSAGE_ID                = "event_message_id";
   /** - action parameters */
   public final static String         KEY_EVENT_ACTION_PARMS              = "event_action_parms";
   /** - key for the message parameters */
   public final static String         KEY_EVENT_MESSAGE_PARMS             = "event_message_parms";
   /** - client IP address */
   public final static String         KEY_EVENT_CLIENT_IP                 = "event_client_ip";
   /** - original request body */
   public final static String         KEY_EVENT_REQUEST_BODY              = "event_request_body";
   /** - the whole request it self if needed */
   public final static String         KEY_EVENT_REQUEST                   = "event_request";
   /** - requested URI */
   public final static String         KEY_EVENT_REQUEST_URI               = "event_request_uri";
   /** - URL */
   public final static String         KEY_EVENT_REQUEST_URL               = "event_request_url";
   /** - local address - localName + '_' + localAddr + _ + localPort  */
   public final static String         KEY_EVENT_REQUEST_LOCAL             = "event_request_local";
   /** - server address - ServerName +  '_' + ServerPort  */
   public final static String         KEY_EVENT_REQUEST_SERVER            = "event_request_server";
   /** - remote address - remoteHost + RemoteAddr + remotePort */
   public final static String         KEY_EVENT_REQUEST_REMOTE            = "event_request_remote";

   /** - request port */
   public final static String         KEY_EVENT_REQUEST_PORT              = "event_request_port";
   /** - REST method */
   public final static String         KEY_EVENT_REQUEST_METHOD            = "event_request_method";
   /** - HTTP Response status code */
   public final static String         KEY_EVENT_RESPONSE_STATUS           = "event_response_status";
   /** - Authorization header value */
   public final static String         KEY_EVENT_AUTHZ_HEADER              = "event_authz_header";
   /** - Authorization check result */
   public final static String         KEY_EVENT_AUTHZ_CHECK               = "event_authz_check";
   /** - Authroziation check role and action acl matching */
   public final static String         KEY_EVENT_AUTHZ_ROLEPOLICY          = "event_authz_rolepolicy";
   /** - Authroziation for resource access acl matching */
   public final static String         KEY_EVENT_AUTHZ_ACL_CHECK           = "event_authz_acl_check";
   /** - subject names - in csv format */
   public final static String         KEY_EVENT_SUBJECTS                  = "event_subjects";
   /** - whether the action is succesfully performed */
   public final static String         KEY_EVENT_OUTCOME                   = "event_outcome";
   /** - exception messages if Outcome is not Succs */
   public final static String         KEY_EVENT_EXCEPTION                 = "event_exception";
   /** - user's roles assigned to event initiator */
   public final static String         KEY_EVENT_ROLES                     = "event_roles";

   /** - whether the event belongs to a recovery process */
   public final static String         KEY_EVENT_RECOVERY_PROCESS          = "event_is_recovery_process";

   /** - record key for the id of an event. Message ID and Action ID are different then the record
    * ID. */
   protected final static String      JSON_KEY_ID               = "id";
   /** - record key for component type */
   protected final static String      JSON_KEY_COMPTYPE         = "component-type";
   /** - The firmware version of the requesting server. */
   protected final static String      JSON_KEY_FIRMWARE         = "firmware-version";
   /** - resource id */
   protected final static String      JSON_KEY_RESOURCE_ID      = "resource-id";
   /**
    * String form of the resource name; the request constructor fills it with the request URI.
    */
   protected final static String      JSON_KEY_RESOURCE_NAME    = "resource-name";
   /** - when the record was created */
   protected final static String      JSON_KEY_TIMESTAMP        = "timestamp";
   /** - user id */
   protected final static String      JSON_KEY_USERID           = "user-id";
   /** - client's ip address on HTTP(s) requests */
   protected final static String      JSON_KEY_IPADDRESS        = "ip-address";

   /** - the audit message */
   protected final static String      JSON_KEY_MESSAGE          = "message";
   /** - id of the audit message */
   protected final static String      JSON_KEY_MESSAGE_ID       = "id";
   /** - description of the audit message */
   protected final static String      JSON_KEY_MESSAGE_DESCRIPTION     = "description";
   /** - parameters of the audit message */
   protected final static String      JSON_KEY_MESSAGE_PARAMS   = "params";

   /** - the audit action */
   protected final static String      JSON_KEY_ACTION           = "action";
   /** - id of the audit action */
   protected final static String      JSON_KEY_ACTION_ID        = "id";
   /** - description of the audit action */
   protected final static String      JSON_KEY_ACTION_DESCRIPTION      = "description";
   /** - parameters of the audit action */
   protected final static String      JSON_KEY_ACTION_PARAMS           = "params";

   /** - request body */
   protected final static String      JSON_KEY_REQUEST_BODY     = "body";
   /**
    * Holds the additional-data map; both keys and values are strings.
    */
   protected final static String      JSON_KEY_ADDITIONAL_DATA  = "add-data";

   /**
    * Written at the top level for readers, while the flag itself is kept in additional data.
    */
   protected final static String      JSON_KEY_RECOVERY_PROCESS = "recovery-process";

   protected final static String      JSON_KEY_SIGNATURE        = "signature";

   public final static String         OUTCOME_SUCCESS        = "success";
   public final static String         OUTCOME_FAILURE        = "failure";
   public final static String         OUTCOME_REJECT         = "reject";

   /**
    * '#' is the escape character and '|' the separator marker used by replaceChar and revertChar.
    */
   private final static int char1                             = (int) '#';
   private final static int char2                             = (int) '|';

   /** - firmware version */
   protected String firmware;

   /** - component type - KS, SH, CA, SA */
   protected String compType;

   /** - when the record was created */
   protected long timestamp;

   /** - user id */
   protected String userId;

   /** - String representation of the resource id. */
   protected String resourceId;

   /** - String representation of the resource name. */
   protected String resourceName;

   /** - client's IP address */
   protected String ipAddress;

   /** the method used for the event action */
   protected String actionId;

   /** additional data to keep things flexible. */
   protected Map<String, String> additionalData;

   final static long serialVersionUID                        = 8374494632249007320L;

   /**
    * Return the firmware version.
    */
   @Trivial
   public String getFirmwareVersion() {

      return firmware;
   }

   @Trivial
   public String getCompType() {

      return compType;
   }

   @Trivial
   public String getResourceId() {

      return resourceId;
   }

   @Trivial
   public String getResourceName() {

      return resourceName;
   }

   @Trivial
   public long getTimestamp() {

      return timestamp;
   }

   @Trivial
   public String getUserId() {

      return userId;
   }

   @Trivial
   public String getIpAddress() {

      return ipAddress;
   }

   @Trivial
   public String getActionId() {

      return actionId;
   }

   @Trivial
   public Map<String, String> getAdditionalData() {

      return additionalData;
   }

   @Trivial
   public void setRecoveryProcess(boolean flag) {

      addEventData(KEY_EVENT_RECOVERY_PROCESS, Boolean.toString(flag));
   }

   @Trivial
   public boolean isRecoveryProcess() {

      boolean rval;
      try {
         // An absent flag reads as "", which parses to false; only "true", in any case, gives
         // true.
         rval = Boolean.parseBoolean(getAdditionalData(KEY_EVENT_RECOVERY_PROCESS));
      } catch (Exception e) {
         FFDCFilter.processException(e, AbstractEventRecord.class.getName(),
                                     "162", this, new Object[0]);
         rval = false;
      }

      return rval;
   }

   /**
    * Method to (re-)format a received audit record into a new string.
    * 
    * @param format
    *           used for the new string.
    * @param addDescription
    *           flag which indicates if descriptive messages should be added.
    * @return a new string
    * @throws AuditEventException
    */
   public abstract String serialize(String format, boolean addDescription) throws AuditEventException;

   /**
    * Construct new event using request information.
    * 
    * @param comptype
    *           the component type
    * @param httprequest
    *           the incoming request
    */
   @Trivial
   public AbstractEventRecord(String comptype, HttpServletRequest httprequest, String eventID) throws AuditInvalidEventException {

      Object temp;

      // check for mandatory fields
      if (EventCollectorHelper.isNullParameter(comptype)) {
         // The component type is the only field checked here; everything else may be absent.
         throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT",
               new String[] { KEY_EVENT_COMPONENT_TYPE }));
      }
      this.compType = comptype;
      // The time is taken when the record is built, in milliseconds since the epoch, not from the
      // request.
      this.timestamp = System.currentTimeMillis();

      // get user id
      this.userId = (String) httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_USER_ID);

      // get the IP address
      this.ipAddress = httprequest.getRemoteAddr();

      // get the local, server and remote
      StringBuffer local = new StringBuffer();
      local = local.append(httprequest.getLocalName()).append('_').append(httprequest.getLocalAddr()).append('_').append(httprequest.getLocalPort());

      StringBuffer server = new StringBuffer();
      // Stored as serverName_serverPort, for example "srv_443".
      server = server.append(httprequest.getServerName()).append('_').append(httprequest.getServerPort());

      StringBuffer remote = new StringBuffer();
      // Stored as remoteHost_remoteAddr_remotePort.
      remote = remote.append(httprequest.getRemoteHost()).append('_').append(httprequest.getRemoteAddr()).append('_').append(httprequest.getRemotePort());

      // pickup the other fields
      temp = httprequest.getAttribute(KEY_EVENT_FIRMWARE);
      // A missing firmware attribute is stored as an empty string, never null.
      this.firmware = (temp == null ? "" : (String) temp);
      this.resourceId = "1"; // fixed resource id
      this.resourceName = httprequest.getRequestURI();
      this.actionId = httprequest.getMethod();
      // A null event id is stored as an empty string by addEventData.
      addEventData(KEY_EVENT_CORRELATOR_ID, eventID);
      addEventData(KEY_EVENT_MESSAGE_ID, (String) httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_MESSAGE_ID));
      temp = httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_ACTION_PARMS);
      // The attribute must be a String[]. An absent attribute is stored as an empty string. For
      // example {"a,b","c"} is stored as "a|b,c".
      addEventData(AbstractEventRecord.KEY_EVENT_ACTION_PARMS, array2string(temp == null ? new String[0]
                                                                              : (String[]) temp));
      temp = httprequest.getAttribute(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS);
      addEventData(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS, array2string(temp == null ? new String[0]
                                                                               : (String[]) temp));
      addEventData(KEY_EVENT_REQUEST_LOCAL, local.toString());
      addEventData(KEY_EVENT_REQUEST_SERVER, server.toString());
      addEventData(KEY_EVENT_REQUEST_REMOTE, remote.toString());
      addEventData(KEY_EVENT_REQUEST_URL, httprequest.getRequestURL().toString());
   }

   /**
    * Construct an event from existing data.
    * 
    * @param values
    *           - the initial values to be store in this record - used when restoring events.
    * @throws AuditInvalidEventException
    */
   @Trivial
   public AbstractEventRecord(String requestor, Map values, String eventID) throws AuditInvalidEventException {

      Object temp;

      // check for mandatory fields
      if (EventCollectorHelper.isNullParameter(requestor)) {
         throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT",
               new String[] { "requestor" }));
      }
      this.compType = requestor;

      temp = values.get(KEY_EVENT_TIMESTAMP);
      // Only a java.sql.Timestamp is accepted; any other type, including a plain java.util.Date,
      // is rejected as missing.
      if (temp == null || !(temp instanceof Timestamp)) {
         throw new AuditInvalidEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT",
               new String[] { "timestamp" }));
      }
      this.timestamp = ((Timestamp) temp).getTime();

      // get user id
      this.userId = (String) values.get(KEY_EVENT_USER_ID);

      // get the IP address
      this.ipAddress = (String) values.get(KEY_EVENT_CLIENT_IP);

      // pickup the other fields
      temp = values.get(KEY_EVENT_FIRMWARE);
      this.firmware = (temp == null ? "" : (String) temp);
      this.resourceId = "1"; // fixed resource id
      this.resourceName = (String) values.get(AbstractEventRecord.KEY_EVENT_REQUEST_URI);
      this.actionId = (String) values.get(KEY_EVENT_REQUEST_METHOD);
      addEventData(KEY_EVENT_CORRELATOR_ID, eventID);
      addEventData(KEY_EVENT_MESSAGE_ID, (String) values.get(AbstractEventRecord.KEY_EVENT_MESSAGE_ID));
      temp = values.get(AbstractEventRecord.KEY_EVENT_ACTION_PARMS);
      addEventData(AbstractEventRecord.KEY_EVENT_ACTION_PARMS, array2string(temp == null ? new String[0]
                                                                              : (String[]) temp));
      temp = values.get(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS);
      addEventData(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS, array2string(temp == null ? new String[0]
                                                                               : (String[]) temp));

   }

   /**
    * Create a new event object using the serialized event object.
    * 
    * @param csv
    *           - the serialized audit event record.
    * @throws AuditEventException
    */
   @Trivial
   public AbstractEventRecord(String csv) throws AuditEventException {

      final String[] args = string2array(csv);

      // The fields are fixed by position: firmware, timestamp, component type, action id, resource
      // id, resource name, user id, IP address, additional data. Fewer than nine fields throws
      // ArrayIndexOutOfBoundsException, and a non-numeric timestamp throws NumberFormatException.
      this.firmware = args[0];
      this.timestamp = Long.parseLong(args[1]);
      this.compType = args[2];
      this.actionId = args[3];
      this.resourceId = args[4];
      this.resourceName = args[5];
      this.userId = args[6];
      this.ipAddress = args[7];
      // This field is parsed with string2map, so the pairs in it are expected as key=value joined
      // by '&'.
      this.additionalData = string2map(args[8]);
   }

   /**
    * Create a new event object using the serialized event object.
    * 
    * @param json
    *           - the JSON object with the serialized audit event record.
    * @throws AuditEventException
    */
   @Trivial
   public AbstractEventRecord(JSONObject json) throws AuditEventException {

      if (json.get(JSON_KEY_COMPTYPE) == null) {
         throw new AuditEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[] { "requestor" }));
      }
      if (json.get(AbstractEventRecord.JSON_KEY_TIMESTAMP) == null) {
         throw new AuditEventException(AuditMessageConstants.getNLSMessage("MISSING_ARGUMENT", new String[] { "timestamp" }));
      }

      this.firmware = (String) json.get(JSON_KEY_FIRMWARE);
      this.compType = (String) json.get(JSON_KEY_COMPTYPE);
      // The timestamp must arrive as a Long; any other number type throws ClassCastException.
      this.timestamp = (Long) json.get(JSON_KEY_TIMESTAMP);
      this.resourceId = (String) json.get(JSON_KEY_RESOURCE_ID);
      this.resourceName = (String) json.get(JSON_KEY_RESOURCE_NAME);
      this.userId = (String) json.get(JSON_KEY_USERID);
      // The "action" object must be present, or this line throws NullPointerException.
      this.actionId = (String) ((JSONObject) json.get(JSON_KEY_ACTION)).get(JSON_KEY_ACTION_ID);
      this.ipAddress = (String) json.get(JSON_KEY_IPADDRESS);

      // "add-data" must be present, because json2map dereferences it without a null check. It
      // holds the message id and the message and action parameter strings, so these come back from
      // here rather than from the nested "message" object. json2map builds a fresh map, so nothing
      // is shared with the JSON object.
      addEventData(json2map((JSONObject) json.get(JSON_KEY_ADDITIONAL_DATA)));
   }

   /**
    * Create JSON event.
    * 
    * @param addDescription
    *           - flag to add descriptions.
    * @throws AuditEventException
    */
   @Trivial
   public JSONObject getJSONObject(boolean addDescription) throws AuditEventException {

      final JSONObject msg = new JSONObject();
      msg.put(JSON_KEY_MESSAGE_ID, getAdditionalData(KEY_EVENT_MESSAGE_ID));
      // Parameters are rebuilt from the stored escaped string. An empty string yields an empty
      // array.
      msg.put(JSON_KEY_MESSAGE_PARAMS, array2json(string2array(getAdditionalData(KEY_EVENT_MESSAGE_PARMS))));
      if (addDescription) {
         msg.put(JSON_KEY_MESSAGE_DESCRIPTION, getMessageDescription(string2array(getAdditionalData(KEY_EVENT_MESSAGE_PARMS))));
      }
      final JSONObject act = new JSONObject();
      act.put(JSON_KEY_ACTION_ID, actionId);
      act.put(JSON_KEY_ACTION_PARAMS, array2json(string2array(getAdditionalData(KEY_EVENT_ACTION_PARMS))));
      if (addDescription) {
         act.put(JSON_KEY_ACTION_DESCRIPTION, getActionDescription(string2array(getAdditionalData(KEY_EVENT_ACTION_PARMS))));
      }

      final JSONObject jo = new JSONObject();
      jo.put(JSON_KEY_FIRMWARE, firmware);
      jo.put(JSON_KEY_COMPTYPE, compType);
      jo.put(JSON_KEY_TIMESTAMP, timestamp);
      jo.put(JSON_KEY_RESOURCE_ID, resourceId);
      jo.put(JSON_KEY_RESOURCE_NAME, resourceName);
      jo.put(JSON_KEY_USERID, userId);
      jo.put(JSON_KEY_IPADDRESS, ipAddress);
      jo.put(JSON_KEY_MESSAGE, msg);
      jo.put(JSON_KEY_ACTION, act);
      // When the flag was never set this writes an empty string, not false.
      jo.put(JSON_KEY_RECOVERY_PROCESS, getAdditionalData(KEY_EVENT_RECOVERY_PROCESS));
      // The full additional-data map goes out as string pairs, including the raw escaped parameter
      // strings and the correlator id. This is what the JSON constructor restores from.
      jo.put(JSON_KEY_ADDITIONAL_DATA, map2json(additionalData));

      return jo;
   }

   /**
    * Add additional data to the collection.
    * 
    * @param data
    *           - the additional data.
    */
   @Trivial
   public void addEventData(Map data) {

      // With no map yet, the caller's map itself becomes the record's store and is not copied, so
      // later changes on either side show up in both. The putAll that follows then copies the map
      // onto itself.
      if (additionalData == null) {
         additionalData = data;
      }

      additionalData.putAll(data);
   }

   /**
    * Add additional data to the event.
    * 
    * @param key
    *           - the key for the event data.
    * @param value
    *           - the associated value.
    */
   @Trivial
   public void addEventData(String key, String value) {

      if (additionalData == null) {
         additionalData = new HashMap<String, String>();
      }

      // Null values are stored as empty strings, so the map never holds null values set through
      // this method.
      additionalData.put(key, (value == null ? "" : value));
   }

   /**
    * Convert a map to key value pairs.
    * 
    * @param data
    *           - the additional data.
    * @return JSON representation of the data.
    */
   @Trivial
   protected static JSONObject map2json(Map data) {

      // Null input gives an empty object, so callers always get a JSON object back.
      if (data == null) {
         return new JSONObject();
      }

      final Iterator<String> keys = data.keySet().iterator();
      String key;
      final JSONObject params = new JSONObject();
      while (keys.hasNext()) {
         key = keys.next();
         params.put(key, data.get(key));
      }

      return params;
   }

   /**
    * Convert the JSON object to a map. keys and values are always string values - turning into JSON array
    * not so useful.
    * 
    * @param data
    *           - the previously created JOSN value of a map.
    */
   @Trivial
   protected static Map<String, String> json2map(JSONObject data) {

      final Map<String, String> params = new HashMap<String, String>();
      final Iterator<String> keys = data.keySet().iterator();
      String key;
      while (keys.hasNext()) {
         key = keys.next();
         // Every value must be a String; a number or nested object throws ClassCastException.
         params.put(key, (String) data.get(key));
      }

      return params;
   }

   /**
    * Escape '#' and '|' in the text and replace the target with '|'.
    * 
    * @param text
    * @param target
    * @return the escaped text
    */
   @Trivial
   protected static String replaceChar(String text, String target) {

      if (text == null) {
         return "";
      }

      final char c1 = (char) char1;
      final char c2 = (char) char2;
      final String s1 = Character.toString(c1);
      final String s2 = Character.toString(c2);

      final char[] cText = text.toCharArray();
      final StringBuilder rText = new StringBuilder("");

      for (int i = 0; i < cText.length; i++) {
         // '#' is the escape character and '|' marks where the target stood, so both are escaped
         // first to keep them apart from inserted markers. For example "a,b|c#" with target ","
         // gives "a|b#|c##".
         if (cText[i] == c1) { // # => ##
            rText.append(s1).append(s1);
         } else if (cText[i] == c2) { // | => #|
            rText.append(s1).append(s2);
         } else if (target.length() == 1 && cText[i] == target.charAt(0)) { // target => |
            rText.append(s2);
         } else {
            rText.append(cText[i]);
         }
      }

      // A target longer than one character is applied afterwards as a regular expression to the
      // already escaped text.
      if (target.length() > 1) {
         return rText.toString().replaceAll(target, s2);
      } else {
         return rText.toString();
      }
   }

   /**
    * Undo the escaping done by replaceChar, putting the replacement back for each unescaped '|'.
    * 
    * @param text
    * @param replacement
    * @return the reverted text
    */
   @Trivial
   protected static String revertChar(String text, String replacement) {

      if (text == null) {
         return "";
      }

      final char c1 = (char) char1;
      final char c2 = (char) char2;
      final String s1 = Character.toString(c1);
      final String s2 = Character.toString(c2);

      final char[] cText = text.toCharArray();
      final StringBuffer rText = new StringBuffer("");

      for (int i = 0; i < cText.length; i++) {
         // ## => #, #| => |, | => replacement
         if (cText[i] == c2 && ((i > 0 && cText[i - 1] != c1) || i == 0)) {
            rText.append(replacement);
         } else if (i < cText.length - 1 && cText[i] == c1) {
            if (cText[i + 1] == c2) {
               rText.append(s2);
            }
            if (cText[i + 1] == c1) {
               rText.append(s1);
            }
            // The consumed character is blanked so it cannot act as an escape prefix for the next
            // one. For example "##|" gives "#" plus the replacement; without the blank it would
            // give "#|".
            cText[i + 1] = ' '; // fast forward
            i++;
         } else {
            rText.append(cText[i]);
         }
      }

      return rText.toString();
   }

   /**
    * Put a map of key value pairs into a string. Each pair will be key=value, all sperated with '&'. For
    * example, number 3=45, name=apple, evalueate will be
    * 3=45&name=apple (order is not guaranteed). in case where value is an object, we use string
    *
    * @param data
    *           - the additional data.
    * @return serialized data.
    */
   @Trivial
   protected static String map2string(Map data) {

      if (data == null) {
         return "";
      }

      final Iterator<String> keys = data.keySet().iterator();
      String key;
      Object obj;
      String value;
      String params = "";
      String delimiter = "";
      while (keys.hasNext()) {
         key = keys.next();
         obj = data.get(key); // get the value
         value = ""; // reset to empty

         try {
            value = (obj != null ? obj.toString() : "null");
         } catch (Exception e) {
            FFDCFilter.processException(e, AbstractEventRecord.class.getName(),
                                        "413", null, new Object[] { data });
            if (logger.isLoggable(Level.SEVERE)) {
               logger.logp(Level.SEVERE, CLASS_NAME, "map2string",
                           "Posting an event failure.", e);
            }
            // A failing toString is logged and recorded as "ERROR" so the remaining pairs are
            // still written.
            value = "ERROR";
         }

         // Both null values and empty strings are written as "null", so the two cannot be told
         // apart after serialization.
         if (value.isEmpty()) {
            value = "null";
         }
         // key value pair are seperated by '=' and each pair are sperated by '&'
         params = params + delimiter + replaceChar(replaceChar(key, "=") + "=" + replaceChar(value, "="), "&");
         delimiter = "&";
      }

      // the whole string is escaped once more for the ',' of the csv line (string2map reads it back)
      return replaceChar(params, ",");
   }

   /**
    * Put an array into a comma seperated string.
    * 
    * @param parms
    * @return an serialized string of the array
    */
   @Trivial
   protected static String array2string(String[] parms) {

      if (parms == null) {
         return "";
      }
      String str = "";
      String delimiter = "";
      for (int i = 0; i < parms.length; i++) {
         // Null elements become empty strings, and commas inside an element are turned into '|' so
         // they do not act as separators.
         str = str + delimiter + replaceChar(parms[i], ",");
         delimiter = ",";
      }

      return str;
   }

   /**
    * Convert an array of strings into a JSON array representation.
    * 
    * @param parms
    *           - the array of parameters
    * @return the JSON representation of the parameters.
    */
   @Trivial
   protected static JSONArray array2json(String[] parms) {

      final JSONArray jParms = new JSONArray();
      if (parms != null) {
         for (int i = 0; i < parms.length; i++) {
            jParms.add(parms[i]);
         }

         return jParms;
      }

      return jParms;
   }

   /**
    * Convert the JSON object to an array. Values are always string values.
    * 
    * @param data
    *           - the previously created JOSN value of a map.
    * @return the array based on the given JSON array.
    */

   @Trivial
   protected static String[] json2array(JSONArray data) {

      // Null input gives an empty array instead of null.
      if (data == null) {
         return new String[0];
      }

      final String[] params = new String[data.size()];
      for (int i = 0; i < data.size(); i++) {
         // Every element must be a String; other types throw ClassCastException.
         params[i] = (String) data.get(i);
      }
      return params;
   }

   /**
    * Get an array of Strings (revert a comma seperated string into an array).
    * 
    * @param str
    * @return an array of strings extracted from the given string
    */
   @Trivial
   protected static String[] string2array(String str) {

      if (str == null || str.isEmpty()) {
         return new String[0];
      }
      // Commas inside elements were turned into '|' by array2string, so this split only cuts
      // between elements. For example "a|b,c" gives ["a,b","c"]. Trailing empty elements are
      // kept, and an empty string gives no elements.
      final String[] parms = str.split(",", -1);
      for (int i = 0; i < parms.length; i++) {
         parms[i] = revertChar(parms[i], ",");
      }
      return parms;
   }

   /**
    * Extract an map from the string. resource.name=sth&resource.location=mydomain would be resource.name =
    * sth resource.location = mydomain in case where value is an object, we use string
    *
    * @param data
    *           - the string data representation.
    * @return The string converted to a map of key=value&key=value pairs.
    */
   @Trivial
   protected static Map<String, String> string2map(String data) {

      final Map<String, String> params = new HashMap<String, String>();
      if (data == null || data.trim().equals("")) {
         return params;
      }

      // Pairs are split on '&', each pair has its '&' escapes reverted, then it is split on '='
      // and each side is reverted with '=' as replacement. For example "a#|b=c&d=e" gives
      // {"a=b":"c", "d":"e"}. A pair without '=' gets an empty value, and text after a second
      // unescaped '=' is dropped.
      final String[] parms = data.split("&");
      String[] pair;

      for (int i = 0; i < parms.length; i++) {
         pair = revertChar(parms[i], "&").split("=");
         // key value pair are seperated by '=' and each pair are sperated by '&'
         params.put(revertChar(pair[0], "="), (pair.length > 1 ? revertChar(pair[1], "=") : ""));
      }

      return params;
   }

   /**
    * Get the value associated with this key.
    * 
    * @param key
    *           - the key.
    * @return String associated with the value. Return empty string if nothing is set for the key, to avoid
    *         NPE.
    */
   @Trivial
   protected String getAdditionalData(String key) {

      // A key mapped to null is treated like a missing key, so callers always get a non-null
      // string.
      if (additionalData != null && additionalData.get(key) != null) {
         return additionalData.get(key);
      }

      return "";
   }

   /**
    * Return the action description using the provided parameters..
    * 
    * @param parms
    *           - the parameters to be inserted.
    * @return the action description.
    */
   @Trivial
   public String getActionDescription(String[] parms) {

      final String key = actionId;

      // Action descriptions are looked up in AuditEventsMessageConstants by action id, while
      // message descriptions use AuditMessageConstants. Null is returned when
      // EventCollectorHelper.isNullParameter reports the key as missing.
      return EventCollectorHelper.isNullParameter(key) ? null : AuditEventsMessageConstants.getNLSMessage(actionId, parms);
   }

   /**
    * Return the message description using the provided parameters.
    * 
    * @param parms
    *           - the parameters to be inserted.
    * @return the message description.
    */
   @Trivial
   public String getMessageDescription(String[] parms) {

      final String key = getAdditionalData(KEY_EVENT_MESSAGE_ID);

      // The message id comes from additional data, so a record without it gets a null description.
      return EventCollectorHelper.isNullParameter(key) ? null : AuditMessageConstants.getNLSMessage(key, parms);
   }

}
