/*
 * Forwards the current inbound request to a backend service and relays the reply. All request data
 * is read from GlobalContext, and the status, headers and body are written back into it. The on*
 * entry points funnel into handle, which asks the subclass for a Mapping and builds the target URL
 * from it. It then copies selected client headers onto a fresh ServiceConnection, plus the body
 * for PUT and POST, and sends. The backend status, the response headers left after
 * prepareResponseHeaders filters them, and the body are passed to the client, and the connection
 * is closed on every path.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;

public abstract class AbstractProxy {
	@SuppressWarnings("hiding")
	private static final String CLASS_NAME = AbstractProxy.class.getCanonicalName();
	/**
	 * Shared with subclasses through getLogger; PDKRedirectProxy declares its own private logger
	 * of the same name, which hides this one inside that class.
	 */
	protected static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Called once at the start of each handle call; subclasses may return a fixed Mapping or build
	 * a new one per request from GlobalContext values.
	 */
	protected abstract Mapping getMapping();

	protected static Logger getLogger() {
		return logger;
	}

	/**
	 * Only the headers named here are forwarded, so any other client header, Authorization
	 * included, is not copied; the last two names come from configuration keys and are forwarded
	 * the same way.
	 */
	protected void prepareHeaders(ServiceConnection connection) {

		prepareHeader(connection, "User-Agent");
		prepareHeader(connection, "Accept");
		prepareHeader(connection, "Accept-Charset");
		prepareHeader(connection, "Range");
		prepareHeader(connection, "Accept-encoding");
		prepareHeader(connection, "Cache-Control");
		prepareHeader(connection, "If-None-Match");
		prepareHeader(connection, "If-Modified-Since");
		prepareHeader(connection, "If-Unmodified-Since");

		String restAPIHeaderName_IWD = (String) GlobalContext.zget("/config/servicerestapi/headername_iwd");
		String restAPIHeaderName_IPAS = (String) GlobalContext.zget("/config/servicerestapi/headername_ipas");

		prepareHeader(connection, restAPIHeaderName_IWD);
		prepareHeader(connection, restAPIHeaderName_IPAS);
	}

	/**
	 * Looks the header up under /request/headers/in/; an absent header leaves the connection
	 * untouched, a List value is passed with all its values, and any other value is wrapped as a
	 * one-element list.
	 */
	protected void prepareHeader(ServiceConnection connection, String headerName) {
		Object value = GlobalContext.zget("/request/headers/in/" + headerName, null);
		if (value != null) {
			List<Object> list = null;
			if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> cast = (List<Object>) value;
				list = cast;
			} else {
				list = Collections.singletonList(value);
			}
			connection.setRequestHeader(headerName, list);
		}
	}

	/**
	 * Hook run by handle after the request and before the headers are copied out, so anything
	 * removed from headerMap here never reaches the client; overrides that want Set-Cookie kept
	 * out need to call this method.
	 */
	protected void prepareResponseHeaders(String targetURL, int status, Map<String, List<String>> headerMap) {
		// do not pass the backend's Set-Cookie on to the client
		headerMap.remove("Set-Cookie");
	}

	public void onGET() {
		handle(Connection.Operation.GET);
	}

	public void onDELETE() {
		handle(Connection.Operation.DELETE);
	}

	public void onPUT() {
		handle(Connection.Operation.PUT);
	}

	public void onPOST() {
		handle(Connection.Operation.POST);
	}

	/**
	 * Builds the URL as the mapping URL, then the encoded path info, then '?' and the raw query
	 * string. For example, a mapping URL ending in /files with path info /a.txt and query x=1
	 * gives that URL, the encoded /a.txt, then ?x=1. No path info adds nothing, and no query
	 * string adds no '?'.
	 */
	protected String getTargetURL(Mapping mapping) {
		String pathInfo = (String) GlobalContext.zget("/event/pathInfo");

		if (pathInfo == null)
			pathInfo = "";
		else {
			try {
				pathInfo = InletEncoder.encodePath(pathInfo);
			} catch (URISyntaxException e) {
				// Thrown before handle enters its try block, so a bad path escapes handle instead
				// of becoming a 500 status.
				throw new RuntimeException(e);
			}
		}

		String queryString = (String) GlobalContext.zget("/request/queryString");

		String targetURL = mapping.getTargetURL(pathInfo);
		if (queryString != null) {
			targetURL = targetURL + "?" + queryString;
		}
		return targetURL;
	}

	protected void handle(Connection.Operation operation) {
		Mapping mapping = getMapping();

		String targetURL = getTargetURL(mapping);

		ServiceConnection connection = mapping.getServiceConnection();
		connection.enableThrowingException(false);

		prepareHeaders(connection);
		try {
			// Only PUT and POST carry a body, and only when an input stream exists; a missing
			// Content-Type header falls back to application/octet-stream.
			if (Connection.Operation.PUT == operation || Connection.Operation.POST == operation) {
				InputStream inputStream = (InputStream) GlobalContext.zget(GlobalContextURIs.Request.INPUT, null);
				String contentType = (String) GlobalContext.zget(GlobalContextURIs.Request.Headers.IN_CONTENT_TYPE0,
						"application/octet-stream");
				if (inputStream != null && contentType != null) {
					connection.setContentType(contentType);
					connection.setRequestBody(inputStream);
				}
			}
			int status = connection.requestService(targetURL, operation);
			GlobalContext.zput("/request/status", (Integer) status);

			// Headers are filtered first and every remaining entry is then copied to
			// /request/headers/out/<name>, so overrides of prepareResponseHeaders decide what the
			// client sees.
			Map<String, List<String>> headerMap = connection.getResponseHeaders();
			prepareResponseHeaders(targetURL, status, headerMap);

			for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
				String key = entry.getKey();
				List<String> value = entry.getValue();
				GlobalContext.zput("/request/headers/out/" + key, value);
			}

			OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
			connection.writeTo(os);
		} catch (Exception ex) {
			// Any failure while sending or relaying sets status 500 and logs a warning tagged with
			// the operation name; nothing is rethrown.
			GlobalContext.zput("/request/status", (Integer) 500);
			logger.log(Level.WARNING, operation.toString(), ex);
		} finally {
			// Runs on success and failure alike; each handle call owns its connection because
			// Mapping creates a new one per call.
			connection.close();
		}
	}

	/**
	 * Renders a 403 REST error with an empty message.
	 */
	protected void renderAccessForbidden() {
		MaestroExceptionHandler.renderRestError(403, "");
	}
}
