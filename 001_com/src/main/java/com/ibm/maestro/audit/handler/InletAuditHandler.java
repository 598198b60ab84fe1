package com.ibm.maestro.audit.handler;

import com.ibm.maestro.audit.collector.InletCollectorHelper;
import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.purescale.audit.collector.AbstractEventCollector;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Handles incoming requests subject to audit logging (inlet).
 * <p>
 * This class is used to audit resources other than deployments; requests
 * made within a deployment inlet are not audited here.
 */
public class InletAuditHandler {

    private final static String CLASS_NAME = InletAuditHandler.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Created once, when the class loads. If creation failed, this stays null and every helper
     * call below is skipped. auditRequest then still returns true.
     */
    private static AbstractEventCollector collector = InletCollectorHelper.collectorInstance();

    /**
     * Records user identity and requested action of the current request in
     * the security audit trail. Requests within a deployment inlet are skipped.
     *
     * @return true if an audit record was generated, otherwise false.
     */
    public static boolean auditRequest() { 
        final String METHOD = "auditRequest";

        try {
            if ( !InletCollectorHelper.isAuditingEnabled() ) return false;

            /*
             * Deployments are not audited here.
             */
            if ( DeploymentInletHelper.instance.isInDeploymentInlet() ) return false;

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Logging event");
            }

            // Each lookup has a default. This gives the length, isEmpty and toString calls below a
            // value when the key is absent.
            String name = (String) GlobalContext.zget("/event/_name", "UNKNOWN");
            String version = (String) GlobalContext.zget("/config/rainmaker/version", "UNKNOWN");
            String method = (String) GlobalContext.zget("/request/method", "UNKNOWN");
            String user = (String) GlobalContext.zget("/user/session#username", "{system}");
            String remoteIP = (String) GlobalContext.zget("/request/remoteAddress", "localhost");
            Integer remotePort = (Integer) GlobalContext.zget("/request/remotePort", 0);
            Integer status = (Integer) GlobalContext.zget("/request/status", 0);
            String path = (String) GlobalContext.zget("/request/path", "/");
            String uri = (String) GlobalContext.zget("/request/uri", "/");
            List<Integer> roles = (List) GlobalContext.zget("/user/session#roles", Collections.emptyList());
            String exception = (String) GlobalContext.zget("/request/error/exception", "");
            String message = (String) GlobalContext.zget("/request/error/message", "");

            /*
             * Log the request details: user, system and time.
             */
            HashMap<String, Object> event = InletCollectorHelper.mapInstance();
            InletCollectorHelper.addFirmware(version, event); // system
            InletCollectorHelper.addUserID(user, event); // user
            InletCollectorHelper.addRemoteIP(remoteIP, event); // ip
            InletCollectorHelper.addResourceID(name, event); // resource
            InletCollectorHelper.addActionID(path, event); // action
            InletCollectorHelper.addRequestMethod(method, event); // method
            InletCollectorHelper.addRequestURI(uri, event);
            if (message.length() > 0) {
                InletCollectorHelper.addMessage(message, event);
            }

            // Null when the collector is null; addEventData and recordEvent then skip.
            String eventID = InletCollectorHelper.startEvent(collector, event);

            /*
             * Add the remaining request details.
             */
            InletCollectorHelper.clearMap(event);
            InletCollectorHelper.addUserName(user, event);
            InletCollectorHelper.addRequest(path, event);
            InletCollectorHelper.addRequestPort(remotePort.toString(), event);
            InletCollectorHelper.addOutcome(status.toString(), event);
            // Skipped for no roles, since an empty list would only add an empty string.
            if (!roles.isEmpty()) {
                InletCollectorHelper.addRoles(roles, event);
            }
            if (exception.length() > 0) {
                InletCollectorHelper.addException(exception, event);
            }

            InletCollectorHelper.addEventData(collector, eventID, event);
            InletCollectorHelper.clearMap(event);

            // Recording comes last, after all data has been added under this event ID.
            InletCollectorHelper.recordEvent(collector, eventID);

            return true;

        } catch (Throwable at) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Unexpected exception while generating event record", at);
            }
            return false;
        }

    }

}
