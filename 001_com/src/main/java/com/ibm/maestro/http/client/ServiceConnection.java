/*
 * Sends one HTTP request per requestService call through an Apache HttpClient and keeps the
 * response so the caller can read it afterwards. Callers first set the body, content type and
 * extra headers with the setters, then call requestService. That method rewrites the URL, builds
 * the request, applies the authentication scheme and the headers, executes it through the
 * overridable processRequest, and logs by status class, possibly throwing on a 5xx status. The
 * header getters, JSON decoding, string and stream readers, writeTo and close all read the
 * response stored by the last requestService call.
 */
package com.ibm.maestro.http.client;

import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroIOException;
import com.ibm.maestro.util.wrapper.exception.MaestroServerException;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class ServiceConnection {

    // Class names are required for logging
    private static final String CLASS_NAME = ServiceConnection.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.util.i18n.messages.appmessages");

    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;

    /**
     * Sent only when contentType is set; its runtime type picks the entity kind in
     * createHttpEntity, and an InputStream body is closed at the end of every requestService call.
     */
    private Object requestBody = null;
    private String contentType = null;
    /**
     * When true, a 5xx status makes requestService throw MaestroServerException instead of
     * returning the status code.
     */
    private boolean throwingException = true;
    /**
     * Level for logging 1xx to 3xx responses; other ranges log at fixed WARNING or SEVERE levels.
     */
    private Level loglevel = Level.INFO;
    /**
     * Header name mapped to its values; each value is cast to String when the request is built, so
     * non-String entries fail with ClassCastException.
     */
    private Map<String, List<Object>> requestHeaders = new HashMap<String, List<Object>>();
    /**
     * Response of the most recent requestService call; null before the first call, so the header
     * getters must not be used until then.
     */
    private HttpResponse response = null;
    private AuthenticationScheme authentication = null;

    public ServiceConnection() {
        super();
        // The no-argument form always uses the shared propagation-token scheme.
        authentication = PropagationTokenAuthenticationScheme.instance;
    }

    public ServiceConnection(AuthenticationScheme authentication) {
        super();
        // A null scheme is allowed and means requestService adds no authentication.
        this.authentication = authentication;
    }

    public void setDefaultLogLevel(Level loglevel) {
        this.loglevel = loglevel;
    }

    public void enableThrowingException(boolean flag) {
        throwingException = flag;
    }

    /**
     * Maps the body to an entity: a String becomes UTF-8 text, a byte[] is sent as is, an
     * InputStream is streamed chunked, and anything else is JSON-encoded in memory and sent with a
     * known length.
     */
    private static HttpEntity createHttpEntity(Object requestBody) throws IllegalArgumentException {
        if (requestBody instanceof String) {
            try {
                return new StringEntity((String) requestBody, "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (requestBody instanceof byte[]) {
            return new ByteArrayEntity((byte[]) requestBody);
        } else if (requestBody instanceof InputStream) {
            // We do not know the length of the data stored by the InputStreamEntity
            InputStreamEntity entity = new InputStreamEntity((InputStream) requestBody, -1);
            // A length of -1 means unknown, so chunked transfer encoding is needed instead of a
            // Content-Length header.
            entity.setChunked(true);
            return entity;
        } else {
            //For type of Object or List<Object>, encode the object
            ByteArrayOutputStreamExt baos = new ByteArrayOutputStreamExt();
            try {
                Json.encode(requestBody, baos, true); //Pretty print
            } catch (IOException e1) {
                throw new IllegalArgumentException(e1);
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
            // Encoding fully in memory first gives an exact Content-Length, e.g. a 120-byte
            // pretty-printed document is sent with length 120.
            int length = baos.size();

            return new InputStreamEntity(baos.createInputStream(), length);
        }
    }

    /**
     * Any operation other than GET, POST, PUT, DELETE or HEAD is rejected with
     * IllegalArgumentException carrying the operation's name.
     */
    private static HttpUriRequest newHttpRequest(Connection.Operation operation, String url) {
        if (operation.equals(Connection.Operation.GET)) {
            return new HttpGet(url);
        } else if (operation.equals(Connection.Operation.POST)) {
            return new HttpPost(url);
        } else if (operation.equals(Connection.Operation.PUT)) {
            return new HttpPut(url);
        } else if (operation.equals(Connection.Operation.DELETE)) {
            return new HttpDelete(url);
        } else if (operation.equals(Connection.Operation.HEAD)) {
            return new HttpHead(url);
        }
        throw new IllegalArgumentException(operation.toString());
    }

    /**
     * Rewrite local URLs (127.0.0.1 on port 9443 or 9444) through ConfigUtils.fixup
     * 
     * @param requestPath
     * @return
     * @throws MalformedURLException
     */
    private String fixURL(String requestPath) throws MalformedURLException {
        String targetURL = requestPath;
        // A malformed URL throws MalformedURLException, an IOException, which requestService wraps
        // in MaestroIOException.
        URL uri = new URL(requestPath);
        String host = uri.getHost();
        if ("127.0.0.1".equals(host) && ((9443 == uri.getPort()) || (9444 == uri.getPort()))) {
            targetURL = ConfigUtils.fixup(requestPath);
        }

        return targetURL;
    }

    protected HttpResponse processRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
        // A new client and a fresh context are used on each call, so nothing is shared between
        // requests here; subclasses override this to change how requests are executed.
        HttpClient httpClient = HTTPClientFactory.instance.createHttpClient();

        return httpClient.execute(request, new BasicHttpContext());
    }

    public int requestService(String requestPath, Connection.Operation operation) {
        final String METHOD = "requestService";
        try {
            // Rewriting first means the request and every log line use the rewritten URL.
            requestPath = fixURL(requestPath);
            HttpUriRequest request = newHttpRequest(operation, requestPath);

            // The authentication scheme runs before caller headers are added, so its headers
            // precede them on the request.
            if (authentication != null) {
                authentication.handle(request);
            }

            if (requestHeaders.size() != 0) {
                for (Map.Entry<String, List<Object>> header : requestHeaders.entrySet()) {
                    String name = header.getKey();
                    List<Object> values = header.getValue();
                    for (Object value : values) {
                        // addHeader appends, so a name with several values produces several header
                        // lines.
                        request.addHeader(name, (String) value);
                    }
                }
            }

            // The incoming request's Accept-Language is forwarded only when the caller did not set
            // one under this exact name.
            if (!requestHeaders.containsKey(HEADER_ACCEPT_LANGUAGE)) {
                String acceptLang = (String) GlobalContext.zget(GlobalContextURIs.Request.Headers.IN_ACCEPT_LANGUAGE, null);
                if (acceptLang != null) {
                    request.addHeader(HEADER_ACCEPT_LANGUAGE, acceptLang);
                }
            }

            // If the restapi version header is not in the request then add it.
            String restAPIHeaderName_IWD = (String) GlobalContext.zget("/config/servicerestapi/headername_iwd"); //$NON-NLS-1$
            String restAPIHeaderName_IPAS = (String) GlobalContext.zget("/config/servicerestapi/headername_ipas"); //$NON-NLS-1$
            String restAPIVersion_IWD = (String) GlobalContext.zget("/config/servicerestapi/iwd_version"); //$NON-NLS-1$

            // The version header is added only if the caller set neither configured name; its
            // value comes from the incoming request header under the IWD name, falling back to the
            // configured IWD version.
            if ((!requestHeaders.containsKey(restAPIHeaderName_IWD))
                    && (!requestHeaders.containsKey(restAPIHeaderName_IPAS))) {
                //Not in the newHeaders so get it from the global context.
                String inputRestAPIVersion = (String) GlobalContext.zget("/request/headers/in/"
                        + restAPIHeaderName_IWD, restAPIVersion_IWD); //$NON-NLS-1$
                if (inputRestAPIVersion != null) {
                    request.addHeader(restAPIHeaderName_IWD, inputRestAPIVersion);
                }
            }

            // Setting a content type is what attaches the body, and the cast needs a request that
            // can carry an entity, which newHttpRequest only builds for POST and PUT.
            if (contentType != null) {
                request.setHeader("Content-Type", contentType);
                HttpEntity entity = createHttpEntity(requestBody);
                ((HttpEntityEnclosingRequest) request).setEntity(entity);
            }

            Object[] logParams = { operation.toString(), requestPath };
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, "Connection.start", logParams);

            long startTime = System.currentTimeMillis();
            HttpResponse response = processRequest(request);
            int responseStatus = response.getStatusLine().getStatusCode();
            // Elapsed milliseconds cover executing the request and reading its status line, not
            // reading the body.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Stored before the status checks so getResultString can read the error body when a
            // 5xx is thrown below.
            this.response = response;

            Object[] params = { responseStatus, operation.toString(), requestPath, elapsedTime };
            // For example, 503 logs SEVERE and may throw, 204 logs at loglevel, and 404 falls to
            // the WARNING branch, as does any code below 100 or at 600 and above.
            if ((responseStatus >= 500) && (responseStatus < 600)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD, "Connection.systemError", params);
                if (throwingException) {
                    // The message for HEAD is built from the status code alone; for other
                    // operations the response body text becomes the exception message.
                    if (operation.equals(Connection.Operation.HEAD)) {
                        throw new MaestroServerException(
                                CLASS_NAME,
                                METHOD,
                                msgFormatter.getMessage("SERVICECONNECTION_REQUESTSERVICE_ERROR",
                                        new Object[] { responseStatus }));
                    } else {
                        throw new MaestroServerException(CLASS_NAME, METHOD, getResultString());
                    }
                }
            } else if ((responseStatus >= 100) && (responseStatus < 400)) {
                LogHelper.log(logger, loglevel, CLASS_NAME, METHOD, "Connection.info", params);
            } else {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Connection.info", params);
            }

            // Every status that does not throw is returned, including 4xx, so callers must check
            // it themselves.
            return responseStatus;
        } catch (IOException e) {
            // Covers MalformedURLException from fixURL and ClientProtocolException from execution,
            // both wrapped in the unchecked MaestroIOException.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
                    "IOException for " + operation.toString() + " " + requestPath, e);
            throw new MaestroIOException(e);
        } finally {
            // A passed in InputStream body is always closed
            if ((requestBody != null) && (requestBody instanceof InputStream)) {
                try {
                    ((InputStream) requestBody).close();
                } catch (IOException e) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "InputStream.closeFailed");
                }
            }
        }
    }

    /**
     * Groups the response headers by exact name and keeps their order, e.g. two Set-Cookie headers
     * become one key with a two-element list.
     */
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> result = new HashMap<String, List<String>>();

        // get the headers that belong to a specific set, associate the set with a map and add the
        // value to ArrayList<String>
        Header[] headers = response.getAllHeaders();
        for (Header h : headers) {
            String name = h.getName();
            String value = h.getValue();
            List<String> values = result.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                result.put(name, values);
            }
            values.add(value);
        }

        return result;
    }

    /**
     * Get all the values from the header identified by the input key
     * 
     * @param key
     * @return
     */
    public List<String> getResponseHeader(String key) {
        List<String> result = new ArrayList<String>();
        // Returns an empty list when the header is absent.
        Header[] headers = response.getHeaders(key);
        for (Header h : headers) {
            result.add(h.getValue());
        }

        return result;
    }

    /**
     * Get the first header value
     * 
     * @param key
     * @return
     */
    public String getFirstResponseHeader(String key) {
        // Null when no header matches; the loop stops after the first value.
        String result = null;
        Header[] headers = response.getHeaders(key);
        for (Header h : headers) {
            result = h.getValue();
            break;
        }
        return result;
    }

    /**
     * Get the HttpEntity of the response
     * 
     * @return
     */
    private HttpEntity getEntity() {
        // Null both before any request and when the response carries no body, such as for HEAD.
        HttpEntity entity = null;
        if (response != null) {
            entity = response.getEntity();
        }

        return entity;
    }

    /**
     * The cast to T is unchecked, so a wrong type argument fails at the caller's assignment rather
     * than here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDecodeResult() {
        final String METHOD = "getDecodeResult";

        T dataObject = null;
        HttpEntity entity = getEntity();
        if (entity == null) {
            return null;
        }
        try {
            // Reads the content stream; a streamed entity generally can be read only once, so use
            // one body reader per request.
            Object data = Json.decode(entity.getContent());
            dataObject = (T) data;

        } catch (IOException e) {
            throw new MaestroIOException(e);
        }
        return dataObject;
    }

    public void writeTo(OutputStream os) {
        try {
            HttpEntity entity = getEntity();
            if (entity != null) {
                // Writes nothing when there is no entity.
                entity.writeTo(os);
            }
        } catch (IOException e) {
            throw new MaestroIOException(e);
        }
    }

    /**
     * Retrieve the service response as an InputStream.
     * 
     * @return stream the response stream
     */
    public InputStream getResultInputStream() {
        // The caller owns the returned stream and should close it or call close() to release the
        // response.
        final String METHOD = "getResultInputStream";

        InputStream result = null;
        HttpEntity entity = getEntity();

        if (entity != null) {
            try {
                result = entity.getContent();
            } catch (IOException e) {
                throw new MaestroIOException(e);
            }
        }

        return result;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setRequestBody(Object body) {
        requestBody = body;
    }

    /**
     * Replaces any values already held for the key, while addRequestHeader appends to them.
     */
    public void setRequestHeader(String key, List<Object> value) {
        requestHeaders.put(key, value);
    }

    public void addRequestHeader(String key, String value) {
        // Detect if key already exist, if so simply add value to it. Otherwise create a ArrayList
        List<Object> header = requestHeaders.get(key);
        if (header == null) {
            header = new ArrayList<Object>();
            header.add(value);
            requestHeaders.put(key, header);
        } else {
            header.add(value);
        }
    }

    /**
     * consumeContent drains what is left of the body so the underlying resources are released;
     * with no entity it does nothing.
     */
    public void close() {
        final String METHOD = "close";
        HttpEntity entity = getEntity();
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                throw new MaestroIOException(e);
            }
        }
    }

    /**
     * Always decodes as UTF-8 whatever charset the Content-Type states, and returns an empty
     * string when there is no entity.
     */
    public String getResultString() {
        final String METHOD = "getResultString";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writeTo(baos);
            // UnsupportedEncodingException is an IOException, so it is caught and wrapped below.
            return baos.toString("UTF-8");
        } catch (IOException e) {
            throw new MaestroIOException(e);
        }
    }

}
