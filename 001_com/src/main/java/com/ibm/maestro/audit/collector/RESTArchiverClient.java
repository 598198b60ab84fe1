/*
 * Sends audit event records to the storehouse service and reads its archiver utilization back,
 * serving as the archiver behind the collector client. Both methods build their target from the
 * configured storehouse base URL plus three fixed path segments, and they check the current user's
 * audit role to decide how or whether to call. Both catch every Exception and log it at SEVERE, so
 * callers see false or null instead of an exception.
 */
package com.ibm.maestro.audit.collector;

import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.StorehouseManager;
import com.ibm.purescale.audit.collector.AbstractArchiverClient;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.i18n.AuditMessageConstants;
import com.ibm.purescale.users.util.RoleHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

/**
 * RESTful archiver client
 * <p>
 * This class forwards audit events to the storehouse archiver and reads the
 * archiver utilization from it.
 */
public class RESTArchiverClient extends AbstractArchiverClient {

    private final static String CLASS_NAME = RESTArchiverClient.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.audit.i18n.auditmessages");
    /**
     * Path segments appended to the storehouse base URL: a base "base" becomes
     * "base/audit/archiver/event" for posting and "base/audit/archiver/utilization" for reading.
     */
    private static String[] upload_path = {"audit", "archiver", "event"};
    private static String[] utilization_path = {"audit", "archiver", "utilization"};

    @Override
    public boolean postEvent(String eventID, String eventcsv) throws AuditEventException {
        final String METHOD = "postEvent";
        // Stays false unless the post returns true, so any failure below reports false.
        boolean result = false;
        try {
            /* get storehouse URI for posting event */
            String storehouseURL = ConfigUtils.STOREHOUSE_URL;
            UriBuilder storehouseURIBuilder = UriBuilder.fromUri(storehouseURL).segment(upload_path[0], upload_path[1], upload_path[2]);
            String storehousePostEventURI = storehouseURIBuilder.build().toString();
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_STOREHOUSE_URL", storehousePostEventURI));
            }

            /* prepare event data */
            HashMap<String, Object> event = new HashMap<String, Object>();
            // The body is posted as JSON and holds the event ID together with the record in CSV
            // form.
            event.put("eventID", eventID);
            event.put("record", eventcsv);

            /* post event to storehouse */
            if (RoleHelper.isAuditWriter()) {
                // Users with the audit writer role post directly; for everyone else the event goes
                // through postAsAdmin, so an event is archived whatever the caller's role.
                result = StorehouseManager.post(storehousePostEventURI, event, "application/json", Level.FINE);
            } else {
                result = StorehouseManager.postAsAdmin(storehousePostEventURI, event, "application/json", Level.FINE);
            }

        } catch (Exception e) {
            // The exception is logged and not rethrown, so result keeps its false value.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "postEvent", "Posting an event failure.", e);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "postEvent", AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_POST_RESPONSE", new Boolean(result).toString()));
        }
        return result;
    }

    @Override
    public Map<String, Object> getUtilization() throws AuditEventException {
        final String METHOD = "getUtilization";
        // Stays null when the caller lacks the audit reader role or when the request fails.
        Map<String, Object> utilization = null;
        try {
            /* get storehouse URI for getting utilization */
            String storehouseURL = ConfigUtils.STOREHOUSE_URL;
            UriBuilder storehouseURIBuilder = UriBuilder.fromUri(storehouseURL).segment(utilization_path[0], utilization_path[1], utilization_path[2]);
            String storehouseGetURI = storehouseURIBuilder.build().toString();
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_STOREHOUSE_URL", storehouseGetURI));
            }

            /* get utilization from storehouse */
            if (RoleHelper.isAuditReader()) {
                // The decoded response must be a map; any other shape fails the cast, and the
                // catch below turns that into a null result.
                utilization = (Map<String, Object>) StorehouseManager.getDecodeResult(storehouseGetURI);
            }

        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "getUtilization", "Getting utilization failure.", e);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            // String.valueOf prints "null" when no utilization was read; the message key is the
            // same one postEvent uses for its response.
            logger.logp(Level.FINER, CLASS_NAME, "getUtilization", AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_POST_RESPONSE", String.valueOf(utilization)));
        }
        return utilization;
    }

}
