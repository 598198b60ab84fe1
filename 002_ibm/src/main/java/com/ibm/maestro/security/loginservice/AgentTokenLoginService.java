/*
 * Implements the "agent" login service through AbstractLoginService hooks. It describes a request
 * by URI and HTTP method, and accepts only the ADMIN or AGENT key IDs, fetching that key for the
 * token's deploymentID from the trust service. It also fills authorization variables from token
 * attributes and lists the agent rule file plus an optional extra one named in the global context.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AgentTokenLoginService extends AbstractLoginService {
    private final static String CLASS_NAME = AgentTokenLoginService.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

    public static final String TYPE = "agent";
    /**
     * Base rule file, always first in the list that getAuthzFileName returns.
     */
    private String authzFile = "agent.json";

    static final long serialVersionUID = 4676402996543126327L;

    @Override
    public String getName() {
        return TYPE;
    }

    @Override
    public Map<String, String> getTokenServiceProperty(HttpServletRequest req) {
        // Uses the fixed keys Target_URL and REQUEST_METHOD; getRequestURI leaves out the query
        // string.
        Map<String, String> tokenServiceMap = new HashMap<String, String>();
        tokenServiceMap.put("Target_URL", req.getRequestURI());
        tokenServiceMap.put("REQUEST_METHOD", req.getMethod());
        return tokenServiceMap;
    }

    @Override
    protected String getPublicKeyForID(RSAToken token, String pubKeyID) throws UserServiceException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getPublicKeyForID", "pubKeyID: " + pubKeyID);
        }
        // Only the exact, case-sensitive IDs ADMIN and AGENT pass; null, empty or any other ID
        // raises IllegalArgumentException, not UserServiceException.
        if (pubKeyID == null || pubKeyID.isEmpty() || (!pubKeyID.equals("ADMIN") && !pubKeyID.equals("AGENT"))) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, "getPublicKeyForID", "Invalid pubKeyID: " + pubKeyID);
            }
            throw new IllegalArgumentException(SecurityMessageConstants.getNLSMessage("INVALID_PUBLIC_KEY_ID", new Object[] { pubKeyID }));
        }

        // The key is looked up for the deployment named in the token; if isGetDeploymentPublicKey
        // returns false, a UserServiceException with no message is thrown.
        String deploymentID = token.getAttribute("deploymentID");
        if (isGetDeploymentPublicKey(deploymentID)) {
            return getTrustService().getDeploymentPublicKey(deploymentID, pubKeyID);
        }
        else {
            throw new UserServiceException();
        }
    }

    @Override
    protected JSONObject resolveVariable(RSAToken token, JSONObject rawVariableMap) {

        // Each map value must be a String naming a token attribute and is overwritten in place
        // with that attribute's value; put on an existing key leaves the key set unchanged. A null
        // or empty attribute leaves the attribute name in place, except for agentdeploymentid.
        Iterator<String> iter = rawVariableMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String tokenAttributeKey = (String) rawVariableMap.get(key);

            String value = token.getAttribute(tokenAttributeKey);
            if (value == null || value.equals("")) {

                if (tokenAttributeKey.equals("agentdeploymentid")) {
                    String storeHouseURL = (String) getGlobalContext().get("/config/Agent#deploymentURL");
                    if (storeHouseURL != null && !storeHouseURL.isEmpty()) {
                        // Keeps the text after the last slash, so "x/deployments/d-42" gives
                        // "d-42"; with no slash, lastIndexOf returns -1 and the whole URL is used.
                        value = storeHouseURL.substring((storeHouseURL.lastIndexOf("/") + 1));
                        rawVariableMap.put(key, value);
                    }
                }
            }
            else {
                rawVariableMap.put(key, value);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "resolveVariable", "Processed Map: " + rawVariableMap);
        }
        return rawVariableMap;
    }

    @Override
    protected List<String> getAuthzFileName() {
        List<String> authzFiles = new ArrayList<String>();
        authzFiles.add(authzFile);

        /* Additional ELB authorization rule file, if configured */
        String elbauthzFile = (String) getGlobalContext().get("/config/Agent#AuthorizationRule");
        if (elbauthzFile != null && !elbauthzFile.equals("")) {
            authzFiles.add(elbauthzFile);
        }

        return authzFiles;
    }
}
