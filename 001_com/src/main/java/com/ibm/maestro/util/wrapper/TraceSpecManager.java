/*
 * Turns the logging levels in the global context into a single trace specification string and
 * pushes it to two endpoints. updateTraceSpec reads "/config/logging/levels", and
 * getTraceSpecString sorts the keys and drops any key that starts with a prefix from
 * "/config/logging/filtersForBackendServices". It joins the rest as "key=level" pairs with ':',
 * lowercasing each level. The string is wrapped under "tracespecification" and posted by setTrace
 * first to the KS URL, then to the SH URL; setTrace logs failures instead of throwing them.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServiceConnection;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

/**
 * Utilities for process the trace spec
 */
public class TraceSpecManager {

    private static final String TRACESPECIFICATION = "tracespecification"; 
    private static final String CLASS_NAME = TraceSpecManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");

    /**
     * Update the trace spec in stores. Call this method when trace spec has been changed.
     */
    public static void updateTraceSpec() {
        Map<String, Object> levels = (Map<String, Object>) GlobalContext.zget("/config/logging/levels", null);
        String traceSpec = getTraceSpecString(levels);
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put(TraceSpecManager.TRACESPECIFICATION, traceSpec);
        // setTrace never rethrows, so a failure at the first URL still lets the second post go
        // out.
        setTrace(ConfigUtils.KS_TRACE_URL, spec);
        setTrace(ConfigUtils.SH_TRACE_URL, spec);
    }

    /**
     * Send the trace spec to the storehouse or service
     * @param url
     * @param spec
     */
    public static void setTrace(String url, Map<String, Object> spec) {
        ServiceConnection service = new ServiceConnection();
        service.setContentType("application/json");
        // The body is set inside the try, so errors while encoding it are logged like request
        // errors, and close still runs.
        try {
            service.setRequestBody(spec);
            int responseStatus = service.requestService(url, Connection.Operation.POST);
            switch(responseStatus)
            {
            case HttpURLConnection.HTTP_OK:
                break;
            default:
                // "Trace.Failed" is looked up in the logger's resource bundle, with the URL and
                // the status filled in as parameters.
                Object[] params = new Object[]{url, responseStatus};
                logger.log(Level.WARNING, "Trace.Failed", params);
                break;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Trace.Exception", ex);
        } finally{
            service.close();
        }
    }
    
    /**
     * Construct the trace spec string based on the given levels
     * @param levels
     * @return the constructed trace spec string
     */
    private static String getTraceSpecString(Map<String, Object> levels) {
        // Example: levels {b=FINE, a=INFO, c.x=ALL} with filters ["c."] give "a=info:b=fine".
        StringBuilder buffer = new StringBuilder(256);
        // The flag puts a ':' before every pair except the first, so the string never starts or
        // ends with a separator.
        boolean flag = false;
        List fitlers = (List) GlobalContext.zget("/config/logging/filtersForBackendServices", Collections.EMPTY_LIST);

        List<String> keyList = new ArrayList<String>(levels.keySet());
        Collections.sort(keyList);
        for(String key : keyList) {
            String value = (String)levels.get(key);
            
            // Entries with a null value are left out of the string.
            if (key != null && value != null) {
                boolean skip = false;
                for(Object obj : fitlers) {
                    // Filter entries that are not Strings are ignored.
                    if (obj instanceof String) {
                        if (key.startsWith((String) obj)) {
                            skip = true;
                            break;
                        }
                    }
                }
                if (!skip) {
                    if (flag) {
                        buffer.append(':');
                    } else {
                        flag = true;
                    }
                    
                    buffer.append(key);
                    buffer.append('=');
                    buffer.append(value.toLowerCase());
                }
            }
        }
        
        return buffer.toString();
    }
    
}
