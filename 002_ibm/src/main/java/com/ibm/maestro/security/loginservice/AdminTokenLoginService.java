/*
 * Configures the "admin" flavor of AbstractLoginService: it reports its type name, turns each
 * request into token service properties made of the request URI and HTTP method, and points
 * authorization at the single rule file admin.json.
 */
package com.ibm.maestro.security.loginservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdminTokenLoginService extends AbstractLoginService {
    private final static String CLASS_NAME = AdminTokenLoginService.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static final String TYPE = "admin";
    private String authzFile = "admin.json";

    static final long serialVersionUID = 4565288222064202874L;

    @Override
    public String getName() {
        return TYPE;
    }

    @Override
    public Map<String, String> getTokenServiceProperty(HttpServletRequest req) {
        Map<String, String> tokenServiceMap = new HashMap<String, String>();
        // getRequestURI gives the path without the query string, so rules see only the path.
        tokenServiceMap.put("Target_URL", req.getRequestURI());
        tokenServiceMap.put("REQUEST_METHOD", req.getMethod());
        return tokenServiceMap;
    }

    @Override
    protected List<String> getAuthzFileName() {
        List<String> authzFiles = new ArrayList<String>();
        authzFiles.add(authzFile);

        return authzFiles;
    }
}
