/*
 * Reads and writes the audit configuration through an admin service connection to the configured
 * audit config URL. Loading issues a GET, and saving issues a PUT with the config as a JSON body;
 * a 200 response returns the decoded body as a map. Any other status is logged as SEVERE and
 * thrown as a MaestroDefaultException carrying that status. A URISyntaxException becomes one with
 * status 400. The connection is closed on every path out of each call.
 */
package com.ibm.maestro.ui.audit.rest;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class AuditConfigManager {

	private static final String CLASS_NAME = AuditConfigManager.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.ui.audit.i18n.messages.auditmessages");
	private static final MessageFormatter msgFormatter = new MessageFormatter(
			"com.ibm.maestro.ui.audit.i18n.messages.auditmessages");

	/**
	 * Logs and throws an error for an unexpected response status.
	 * 
	 * @param METHOD_NAME
	 * @param responseStatus
	 */
	private static void handleUnexpectedError(String METHOD_NAME,
			int responseStatus) {
		// (title of message, response status)
		String errMsg = msgFormatter.getMessage("Audit.UnknownError",
				new Object[] { responseStatus });
		// Logs the message key with the status as its argument, then throws, so the caller does
		// not continue past this call.
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME,
				"Audit.UnknownError", responseStatus);
		throw new MaestroDefaultException(responseStatus, errMsg);
	}

	/**
	 * Handles the exception when caused from an unknown #URISyntaxException
	 */
	private static void handleURISyntaxException(String METHOD_NAME) {
		// (title of message, response status)
		String errMsg = msgFormatter.getMessage("Audit.UnknownError",
				new Object[] { 400 });
		// A URI failure is reported as status 400 in both the log and the exception.
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME,
				"Audit.UnknownError", 400);
		throw new MaestroDefaultException(400,
				errMsg);
	}

	private static String getAuditConfigURL() throws URISyntaxException {
		return ConfigUtils.AUDIT_CONFIG_URL;
	}

	/**
	 * Loads the audit configuration.
	 * 
	 * @return A map with the audit configuration.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadAuditConfiguration() {
		final String METHOD_NAME = "loadAuditConfiguration";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
				"loading audit configuration");

		// The connection is taken before the try block, so the finally below closes it whether the
		// request succeeds, fails or throws.
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			String uri = getAuditConfigURL();
			int responseStatus = conn.requestService(uri, Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				// The decoded body is cast unchecked to a map, and a body of another JSON shape
				// fails here with a ClassCastException.
				Map<String, Object> result = (Map<String, Object>) conn
						.getDecodeResult();
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Audit.ConfigRetrieved");

				return result;
			default:
				// Any non-200 status, including other 2xx codes, ends in an exception from the
				// handler.
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleURISyntaxException(METHOD_NAME);
		} finally {
			conn.close();
		}

		return null;
	}

	/**
	 * Saves the audit configuration.
	 * 
	 * @return A map with the modified audit configuration.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> saveAuditConfiguration(
			Map<String, Object> config) {
		final String METHOD_NAME = "saveAuditConfiguration";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
				"saving audit configuration: " + config);

		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();

		try {
			// The body and the JSON content type are set before the request so that the PUT sends
			// them.
			conn.setRequestBody(config);
			conn.setContentType("application/json");
			String uri = getAuditConfigURL();
			int responseStatus = conn.requestService(uri, Connection.Operation.PUT);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
						"Audit.ConfigSaved");
				Map<String, Object> result = (Map<String, Object>) conn
						.getDecodeResult();
				// Returns the service's decoded response, not the map that was passed in.
				return result;
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleURISyntaxException(METHOD_NAME);
		} finally {
			conn.close();
		}

		return null;
	}
}
