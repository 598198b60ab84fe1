/*
 * Fetches the ifix list from the admin server's ifixes URL and wraps it in a new map. The map has
 * identifier set to "url", label set to "name" and items holding the decoded list.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class IfixManager {
   
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String ITEMS = "items";
    private static final String IDENTIFIER = "identifier";
    private static final String LABEL = "label";

    private static final String CLASS_NAME = IfixManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

    public static Map<String, Object> getList() throws IOException {
        final String METHOD = "getList";

        ServiceConnection service = new ServiceConnection();
        // The request's query string is forwarded unchanged after "?"; when it is null, the bare
        // ifixes URL is requested.
        String queryString = (String) GlobalContext.zget("/request/queryString");
        String url = ConfigUtils.IFIX_URL;
        if (queryString != null){
            url += ConfigUtils.QUERY_PREFIX + queryString;
        }

        try {
            int responseStatus = service.requestService(url, Connection.Operation.GET);
            switch (responseStatus) {
                case HttpServletResponse.SC_OK:
                    // The 200 body is decoded as a JSON list. Any other status becomes
                    // MaestroDefaultException, and the connection is closed in finally on both
                    // paths.
                    List<Object> ifixes = (List<Object>) service.getDecodeResult();
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put(IDENTIFIER, URL);
                    result.put(LABEL, NAME);
                    result.put(ITEMS, ifixes);
                    return result;
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        } finally {
            service.close();
        }
    }
}
