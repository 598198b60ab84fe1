/*
 * Implements the "deployment" login service through AbstractLoginService hooks. It describes a
 * request by URI and method, and fills authorization variables from token attributes, falling back
 * to the configured deployment URL for agentdeploymentid. Only deployment.json is listed as a rule
 * file, and public-key lookup is not overridden here.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.internal.token.RSAToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTokenLoginService extends AbstractLoginService {
    private final static String CLASS_NAME = DeploymentTokenLoginService.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static final String TYPE = "deployment";
    private String authzFile = "deployment.json";

    static final long serialVersionUID = 6172574023693170462L;

    @Override
    public String getName() {
        return TYPE;
    }

    @Override
    public Map<String, String> getTokenServiceProperty(HttpServletRequest req) {
        Map<String, String> tokenServiceMap = new HashMap<String, String>();
        tokenServiceMap.put("Target_URL", req.getRequestURI());
        tokenServiceMap.put("REQUEST_METHOD", req.getMethod());
        return tokenServiceMap;
    }

    @Override
    protected JSONObject resolveVariable(RSAToken token, JSONObject rawVariableMap) {

        // Replaces each value, which names a token attribute, with that attribute's value; an
        // existing key is overwritten, so the key set stays the same while it is iterated.
        Iterator<String> iter = rawVariableMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String tokenAttributeKey = (String) rawVariableMap.get(key);

            String value = token.getAttribute(tokenAttributeKey);
            // A missing or empty attribute leaves the entry holding the attribute name, unless the
            // name is agentdeploymentid.
            if (value == null || value.equals("")) {

                if (tokenAttributeKey.equals("agentdeploymentid")) {
                    String storeHouseURL = (String) getGlobalContext().get("/config/Agent#deploymentURL");
                    // A null or empty URL also leaves the entry unchanged; a URL with no slash is
                    // used whole.
                    if (storeHouseURL != null && !storeHouseURL.isEmpty()) {
                        // the deployment ID is the last path segment of the deployment URL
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
        // Unlike the agent service, no extra rule file is read from the global context.
        authzFiles.add(authzFile);

        return authzFiles;
    }

}
