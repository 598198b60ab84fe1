/*
 * Builds audit events and passes them to a collector. Callers get an empty map from mapInstance,
 * fill it through the add helpers, and pass it to startEvent, which stamps the time and returns an
 * event ID from the collector. That ID is then used by addEventData for more fields and finally by
 * recordEvent. The collector comes from collectorInstance, which configures it with a file handler
 * class and a temp directory read from global configuration. Whether auditing is on is also read
 * from global configuration.
 */
package com.ibm.maestro.audit.collector;

import com.ibm.maestro.audit.utils.RoleConstants;
import com.ibm.purescale.audit.collector.AbstractEventCollector;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.utils.AuditDataFileHandler;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Helper methods for collector implementation
 * <p>
 * This class defines a collection of helper methods for the collector
 * implementation within maestro.
 */
public class InletCollectorHelper {

    private static final String CLASS_NAME = InletCollectorHelper.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Owner type sent with every event that startEvent opens, so all events from these helpers
     * share one owner type.
     */
    public final static String OWNER_TYPE_ID = "IT";

    public static Boolean isAuditingEnabled() {
        // When the key is absent, the default true is returned, so auditing stays on unless the
        // configuration turns it off.
        return (Boolean) GlobalContext.zget("/storage/rainmaker/security/audit#enabled", true);
    }

    public static HashMap<String, Object> mapInstance() {
        return new HashMap<String, Object>();
    }

    public static void clearMap(Map<String, Object> map) {
        map.clear();
    }

    /**
     * Each add helper writes one fixed key, and Map.put replaces any earlier value under it, so
     * calling a helper twice keeps only the last value.
     */
    public static void addRemoteIP(String remoteIP, Map<String, Object> map) {
        map.put("event_client_ip", remoteIP);
    }

    public static void addFirmware(String firmware, Map<String, Object> map) {
        map.put("event_firmware", firmware);
    }

    public static void addResourceID(String resourceId, Map<String, Object> map) {
        map.put("event_resource_id", resourceId);
    }

    public static void addUserID(String userID, Map<String, Object> map) {
        map.put("event_user_id", userID);
    }

    public static void addUserName(String userName, Map<String, Object> map) {
        map.put("event_user_name", userName);
    }

    public static void addRequestBody(String body, Map<String, Object> map) {
        map.put("event_request_body", body);
    }

    public static void addActionID(String actionId, Map<String, Object> map) {
        map.put("event_action_id", actionId);
    }

    public static void addOutcome(String outcome, Map<String, Object> map) {
        map.put("event_outcome", outcome);
    }

    public static void addException(String ex, Map<String, Object> map) {
        map.put("event_exception", ex);
    }

    public static void addMessage(String message, Map<String, Object> map) {
        map.put("event_message_id", message);
    }

    public static void addRequest(String req, Map<String, Object> map) {
        map.put("event_request", req);
    }

    public static void addRequestPort(String port, Map<String, Object> map) {
        map.put("event_request_port", port);
    }

    public static void addRequestURI(String uri, Map<String, Object> map) {
        map.put("event_request_uri", uri);
    }

    public static void addRequestMethod(String method, Map<String, Object> map) {
        map.put("event_request_method", method);
    }

    /**
     * Roles are stored as one string of names, not as the list of numbers.
     */
    public static void addRoles(List<Integer> roles, Map<String, Object> map) {
        map.put("event_roles", getRolesNames(roles));
    }

    /**
     * Each number indexes RoleConstants.SEC_ROLES and its name is wrapped in brackets with a
     * trailing underscore, so roles [0, 2] give "[name0]_[name2]_". An empty list gives an empty
     * string. A number outside the array throws ArrayIndexOutOfBoundsException, and a null element
     * throws NullPointerException when unboxed.
     */
    private static String getRolesNames(List<Integer> roles) {
        StringBuffer names = new StringBuffer();
        ListIterator<Integer> iterator = roles.listIterator();
        while (iterator.hasNext()) {
            names.append("[" + RoleConstants.SEC_ROLES[iterator.next()] + "]_");
        }
        return names.toString();
    }

    private static Properties parmsInstance() {
        final String METHOD = "collectorParmsInstance";
        Properties pp = new Properties();
        // The collector is told which handler class to use by its canonical name. The temp
        // directory falls back to "." when /config/tmpDir is not set.
        pp.setProperty("collector.handler", AuditDataFileHandler.class.getCanonicalName());
        pp.setProperty("collector.filehandler.tmpdir", (String) GlobalContext.zget("/config/tmpDir", "."));
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "tmpdir = " + pp.getProperty("collector.filehandler.tmpdir"));
        }
        return pp;
    }

    /**
     * Returns null if construction fails for any reason, including Errors. The failure is logged
     * at SEVERE. The start, add and record helpers below do nothing when given a null
     * collector.
     */
    public static AbstractEventCollector collectorInstance() {
        final String METHOD = "collectorCliInstance";
        AbstractEventCollector collector = null;
        try {
            collector = new InletCollectorClient(parmsInstance());
        } catch (Throwable at) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Unexpected exception while creating new collector client", at);
            }
        }
        return collector;
    }

    public static String startEvent(AbstractEventCollector collector, Map<String, Object> event) throws AuditEventException {
        final String METHOD = "startEvent";
        String eventID = null;
        // With a null collector or event, this returns null without calling the collector. That
        // null ID then makes addEventData and recordEvent do nothing, so a failed
        // collectorInstance quietly drops the whole event.
        if ((collector != null) && (event != null)) {
            // The caller's map is changed in place. Any event_timestamp already in it is replaced
            // by the time of this call.
            event.put("event_timestamp", new Timestamp(System.currentTimeMillis()));
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, "event = " + event.toString());
            }
            eventID = collector.startEvent(OWNER_TYPE_ID, event);
        }
        return eventID;
    }

    public static void addEventData(AbstractEventCollector collector, String eventID, Map<String, Object> additionalData) throws AuditEventException {
        final String METHOD = "addEventData";
        // Extra data is only sent when the event was started, meaning the ID is not null. Errors
        // from the collector propagate as AuditEventException.
        if ((collector != null) && (eventID != null) && (additionalData != null)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, "additionalData = " + additionalData.toString());
            }
            collector.addEventData(eventID, additionalData);
        }
    }

    public static void recordEvent(AbstractEventCollector collector, String eventID) throws AuditEventException {
        final String METHOD = "recordEventData";
        // Closes the sequence that startEvent began. With a null ID from an unstarted event,
        // nothing is recorded.
        if ((collector != null) && (eventID != null)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, "recording event = " + eventID);
            }
            collector.recordEvent(eventID);
        }
    }

}
