/*
 * Runs the inlet audit for the current request. The boolean outcome is only logged, at FINE, and
 * does not otherwise change the response.
 */
package com.ibm.maestro.handlers;

import com.ibm.maestro.audit.handler.InletAuditHandler;

import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditRequestHandler
{
    private static final String CLASS_NAME = AuditRequestHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public void onLog() throws URISyntaxException {
        final String METHOD = "onLog";
        boolean result = InletAuditHandler.auditRequest();
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "Audit request handler completed with result " + (result ? "true" : "false"));
        }
    }

}
