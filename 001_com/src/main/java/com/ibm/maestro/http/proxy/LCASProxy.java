/*
 * Forwards a JSON query POST to the LCAS collector's query service on port 10055 and streams the
 * reply back to the caller. getMapping supplies a basic-auth mapping, and onPOST uses that
 * mapping's service connection to make the call. Before sending, onPOST turns a relative duration
 * filter into an absolute start time. It then posts the body, copies the status and response
 * headers into the request context, and writes the response body to the output stream.
 * prepareResponseHeaders adds zip-download headers when asked, and any failure is rendered as a
 * 500 error view.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.BasicAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.wrapper.DeploymentManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.views.ViewEngine;
import zero.json.Json;

public class LCASProxy extends AbstractProxy {

	@Override
	protected Mapping getMapping() {

		Mapping mapping = new Mapping();

		// The query id is read from the event context and appended to the base URL; if no id is
		// set, string concatenation yields a URL ending in "null".
		String queryid = (String) GlobalContext.zget("/event/queryid");

		String url = "https://" + IPUtil.encodeIPInURL(DeploymentManager.getLCASCollectorIP()) + ":10055/services/lcas/query/" + queryid;
		mapping.setURL(url);
		BasicAuthenticationScheme authentication = BasicAuthenticationScheme.newIntance("<user>", "<password>");
		mapping.setAuthScheme(authentication);

		return mapping;
	}

	@Override
	public void onPOST() {
		Mapping mapping = getMapping();

		// The POST goes to the base query URL without the query id; the mapping is used here only
		// for its authenticated connection.
		String targetURL = "https://" + IPUtil.encodeIPInURL(DeploymentManager.getLCASCollectorIP()) + ":10055/services/lcas/query/";

		ServiceConnection connection = mapping.getServiceConnection();

		// Headers are prepared on the connection before the body and content type are set and the
		// request is sent.
		prepareHeaders(connection);

		try {

			Map<String, Object> inputJson = (Map<String, Object>) Json.decode((InputStream) GlobalContext.zget("/request/input"));

			Map<String, Object> filters = (Map<String, Object>) inputJson.get("filters");
			if (filters != null) {
				String filters_duration = (String) filters.get("duration");
				// The duration is milliseconds back from now and is replaced by startTime. For
				// "3600000", startTime is one hour before the current time, formatted in the
				// server's default time zone. A non-numeric value throws NumberFormatException and
				// lands in the 500 path below.
				if (filters_duration != null) {
					filters.remove("duration");
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis() - Integer.parseInt(filters_duration));
					String str = formatter.format(curDate);
					filters.put("startTime", (Object) str);
				}
			}

			connection.setRequestBody(inputJson);
			connection.setContentType((String) GlobalContext.zget("/request/headers/in/Content-Type"));

			// The upstream status is passed through unchanged as this request's status.
			int status = connection.requestService(targetURL, Connection.Operation.POST);

			GlobalContext.zput("/request/status", (Integer) status);

			Map<String, List<String>> headerMap = connection.getResponseHeaders();
			// Response headers are adjusted first; the loop then copies each upstream header with
			// its list of values under /request/headers/out/.
			prepareResponseHeaders(targetURL, status, headerMap);

			for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
				String key = entry.getKey();
				List<String> value = entry.getValue();
				GlobalContext.zput("/request/headers/out/" + key, value);
			}

			OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
			connection.writeTo(os);
		} catch (Exception ex) {
			// Any failure, including JSON decoding or a bad duration, becomes an "error" view with
			// status 500 and the exception message, rendered immediately.
			GlobalContext.zput("/request/view", "error");
			GlobalContext.zput("/request/status", (Integer) 500);
			GlobalContext.zput("/request/error/message", ex.getMessage());
			logger.log(Level.WARNING, "onGET", ex);
			ViewEngine.render();
		} finally {
			// Runs on both the success and error paths, so the connection is closed either way.
			connection.close();
		}
	}

	@Override
	protected void prepareResponseHeaders(String targetURL, int status, Map<String, List<String>> headerMap) {
		super.prepareResponseHeaders(targetURL, status, headerMap);
		String queryString = (String) GlobalContext.zget("/request/queryString");
		// Only the exact, case-sensitive query string "download" turns the response into a zip
		// attachment named log.zip. The base headers are set first, so these values are written
		// after them.
		if ("download".equals(queryString)) {
			GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, "application/zip");
			GlobalContext.zput("/request/headers/out/Content-Disposition", "attachment; filename=log.zip");
		}
	}

}
