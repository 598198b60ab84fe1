/*
 * Resolves the file named by a node's scannable attribute to a stored path, posts the node to a
 * remote binding-scan service, and polls until the service answers. scanComponent reads a JSON
 * request body from the global context and validates it through prepareRequestData, which looks in
 * the temporary area first, before calling syncRemoteScan. scanAppModel walks the nodes of an
 * application model and clones each one that has a non-empty scannable attribute. It rewrites that
 * attribute to a stored path, scans the clone, and collects localized errors for files the service
 * rejects. syncRemoteScan repeats remoteScan while the service answers 202, and getErrorMessage
 * extracts the failure text from a response. mergeBinding reduces scan results to match entries
 * keyed by one of the reference-name attributes in MATCHKEYS.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.metadata.MetadataHelper;
import com.ibm.maestro.appmodel.model.ModelUtils;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.JsonUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.FileValidationException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * This class is used to scan component
 */
public class AppBindingManager {

	private static final String APPBINDING_BINDINGTYPE = "bindingtype";

	private static final String APPBINDING_ATTRIBUTES = "attributes";

	private static final String APPBINDING_LINKS = "links";

	private static final String APPBINDING_REFERENCE_ATTRIBUTE = "referenceAttribute";

	private static final String APPBINDING_MATCH = "match";

	private static final String APPBINDING_APP_ID = "appId";

	private static final String APPBINDING_SCANNABLE_ATTRIBUTE = "scannableAttribute";

	private static final String CLASS_NAME = AppBindingManager.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");

	private final static MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

	private final static MessageFormatter validationMsgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");

	/**
	 * Reference-name attributes a binding can be matched on; as a HashSet it has no defined
	 * iteration order, so when a binding carries several of these keys, mergeBinding's choice
	 * among them is not fixed.
	 */
	private static final Set<String> MATCHKEYS = new HashSet<String>();

	static {

		MATCHKEYS.add("res-ref-name");

		MATCHKEYS.add("resource-env-ref-name");

		MATCHKEYS.add("message-destination-ref-name");

		MATCHKEYS.add("message-destination-name");

	}// static

	/**
	 * Scans a component
	 */
	public static List<Map<String, Object>> scanComponent() {
		Map<String, Object> data = null;

		try {
			// An IOException while decoding becomes an illegal-argument error; a body that decodes
			// to something other than an object fails the cast instead and is not caught here.
			data = (Map<String, Object>) Json.decode((InputStream) GlobalContext.zget("/request/input"));
		} catch (IOException e) {
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.requestbody.error"));
		}

		// Passing true makes a file uploaded to the temporary area take precedence over the one
		// stored with the application.
		prepareRequestData(data, true);

		return syncRemoteScan(data);
	}

	/**
	 * Scans an application model
	 * 
	 * @param model
	 *            application/component model map
	 * @param appId
	 *            application id
	 */
	public static boolean scanAppModel(Map<String, Object> model, String appId, List<String> errors, Map<String, Object> controllerResult) {
		final String METHOD = "scanAppModel";

		//result default value is true
		boolean result = true;

		// get topology
		Map<String, Object> appModel = (Map<String, Object>) model.get("model");

		// get nodes
		List<Map<String, Object>> nodes = ModelUtils.getNodes(appModel);

		// get plugins
		Set<String> plugins = ModelUtils.getPlugins(appModel);

		// Declared outside the loop so both catch blocks can report the path; it is reset for each
		// node so a failure never reports the previous node's file.
		String fileRelativeUrl = "";

		// iterate node
		for (Map<String, Object> node : nodes) {
			fileRelativeUrl = "";
			try {
				// get node type
				String nodeType = (String) node.get("type");

				// get scannable attribute
				String scannableAttr = MetadataHelper.instance.getScannableAttribute(plugins, nodeType);

				// skip the node without scannable attribute
				if (scannableAttr == null)
					continue;// for(Map<String, Object> node : nodes)

				// get attributes
				Map<String, Object> attributes = (Map<String, Object>) node.get("attributes");

				// skip the node with empty scannable attribute
				if (attributes.get(scannableAttr) == null)
					continue;//for(Map<String, Object> node : nodes)
				// A non-String value here throws ClassCastException, which the generic catch below
				// only logs.
				fileRelativeUrl = (String) attributes.get(scannableAttr);
				// skip the node with empty scannable attribute
				if (fileRelativeUrl == null || fileRelativeUrl.isEmpty())
					continue;//for(Map<String, Object> node : nodes)

				// clone a new node to scan for binding
				Map<String, Object> clonedNode = (Map<String, Object>) JsonUtil.clone(node);

				// get scannable attribute value
				((Map<String, Object>) clonedNode.get("attributes")).put(scannableAttr, getFileAbsolutePath(fileRelativeUrl, appId, false));

				// scan
				syncRemoteScan(clonedNode);
			} catch (FileValidationException ex) {
				// Only a FileValidationException (an HTTP 412 from the service) makes the result
				// false and adds an error; any other exception, such as a missing file or bad URL,
				// is logged and leaves the result true.
				result = false;
				String error = validationMsgFormatter.getMessage("ArtifactFileInvalid", new Object[] { node.get("id"), ex.getMessage(), fileRelativeUrl });
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Appbinding.file.invalid", new Object[] { node.get("id"), ex.getMessage(), fileRelativeUrl });
				errors.add(error);
			} catch (Exception ex) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Appbinding.scanError", new Object[] { node.get("id"), ex.getMessage(), fileRelativeUrl });
			}
		}// for(Map<String, Object> node : nodes)

		return result;
	}

	private static void prepareRequestData(Map<String, Object> data, boolean searchTemp) {

		// get type
		String nodeType = (String) data.get("type");

		if (nodeType == null)
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.appId.missing"));

		// get app id
		String appId = (String) data.get(APPBINDING_APP_ID);

		// get attributes
		Map<String, Object> attributes = null;
		// The generic cast is unchecked, so a non-map value would only fail when it is later used
		// as a map.
		try {
			//can happen that the json message is not well formatted.
			attributes = (Map<String, Object>) data.get(APPBINDING_ATTRIBUTES);
		} catch (Exception ex) {
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.requestbody.error"));
		}

		if (attributes == null)
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.attributes.missing"));

		//get scannable attribute
		String scannableAttr = (String) data.get(APPBINDING_SCANNABLE_ATTRIBUTE);

		if (scannableAttr == null)
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.scannableAttribute.notFound"));

		// get attribute (file) value
		String fileRelativeUrl = (String) attributes.get(scannableAttr);

		// replace scannable attribute with absolute file path
		attributes.put(scannableAttr, getFileAbsolutePath(fileRelativeUrl, appId, searchTemp));
	}

	private static String getFileAbsolutePath(String fileRelativeUrl, String appId, boolean searchTemp) {
		String fileAbsoluteUrl = null;

		// The URL is checked before any path is built, so an invalid URL is reported as such
		// rather than as not found.
		if (!ArtifactManager.isValidUrl(fileRelativeUrl)) {
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Artifact.file.invalidurl", new Object[] { fileRelativeUrl }));
		}

		// Reference URLs skip the appId check and are never looked up in the temporary area.
		if (ArtifactManager.isReferenceUrl(fileRelativeUrl)) {
			fileAbsoluteUrl = generateFilePath(appId, fileRelativeUrl, false);
		} else {
			if (appId == null)
				throw new MaestroIllArgumentException(msgFormatter.getMessage("Appbinding.appId.missing"));

			if (!searchTemp) {
				fileAbsoluteUrl = generateFilePath(appId, fileRelativeUrl, false);
			} else {
				//Get file from temp, if it exists.
				fileAbsoluteUrl = generateFilePath(appId, fileRelativeUrl, true);
				// With searchTemp true and no file at the temp path, the app path is used instead;
				// the check below then fails with Artifact.file.notFound, naming the relative URL,
				// when the file exists in neither place.
				if (!StorehouseManager.isExist(fileAbsoluteUrl)) {
					//Get file from app if it doesn't exist in temp.
					fileAbsoluteUrl = generateFilePath(appId, fileRelativeUrl, false);
				}
			}
		}

		if (!StorehouseManager.isExist(fileAbsoluteUrl)) {
			throw new MaestroIllArgumentException(msgFormatter.getMessage("Artifact.file.notFound", new Object[] { fileRelativeUrl }));
		}

		return fileAbsoluteUrl;
	}

	private static String generateFilePath(String appId, String url, boolean temp) {
		try {
			return ArtifactManager.generatePathFromUrl(appId, url, temp);
		} catch (MaestroResourceNotFoundException ex) {
			// Rethrown as an illegal-argument error so callers of getFileAbsolutePath see the same
			// exception type as for its other argument failures.
			throw new MaestroIllArgumentException(ex.getMessage());
		}
	}

	private static List<Map<String, Object>> syncRemoteScan(Map<String, Object> data) {
		final String METHOD = "syncRemoteScan";

		List<Map<String, Object>> result = null;

		int count = 0;
		int timeout = 60000;
		int timeInterval = 1000;
		// 60000 / 1000 gives 60 attempts with a one-second sleep after each pending answer, so
		// about a minute plus request time before null is returned.
		int maxCount = timeout / timeInterval;

		//wait the result of scan
		while (result == null && count < maxCount) {
			result = remoteScan(data);

			//if get binding result, return, else, scan it again.
			if (result != null)
				return result;

			count++;
			try {
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				// An interrupt stops polling and the method returns whatever it has, which is null
				// at this point.
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD, "Appbinding.interrupted.exception", e);
				break;
			}

		}

		return result;
	}

	/**
	 * @param data
	 *            request body
	 * @return the scan result, or null while the scan is still in progress
	 */
	private static List<Map<String, Object>> remoteScan(Map<String, Object> data) {
		// A fresh connection is opened for each attempt and closed in the finally block even when
		// a status leads to an exception.
		ServiceConnection service = new ServiceConnection();

		try {
			service.setContentType("application/json");

			service.setRequestBody(data);

			int responseStatus = service.requestService(getAppBindingURL(), Connection.Operation.POST);

			// 202 means the scan is still running and 200 carries the binding list; 412 becomes a
			// FileValidationException, and any other status, including other 2xx codes, throws
			// MaestroDefaultException with the status.
			switch (responseStatus) {
			case 202:
				return null;
			case 200:
				return (List<Map<String, Object>>) service.getDecodeResult();
			case 412:
				throw new FileValidationException(getErrorMessage(service));
			}

			throw new MaestroDefaultException(responseStatus, getErrorMessage(service));
		} finally {
			service.close();
		}

	}

	private static String getErrorMessage(ServiceConnection service) {
		Object error = service.getDecodeResult();

		String errorString = null;

		// Prefers the message field of a decoded JSON error object and falls back to the raw
		// response text otherwise.
		if ((error instanceof Map<?, ?>) && ((Map<?, ?>) error).get("message") != null)
			errorString = (String) ((Map<?, ?>) error).get("message");
		else
			errorString = service.getResultString();

		return errorString;
	}

	/**
	 * For a binding with attributes {res-ref-name: "jdbc/db"} and type "DB", this yields an entry
	 * with match "jdbc/db", referenceAttribute "res-ref-name", and links taken from
	 * bindingMetadata under "DB", which is null when that type is absent.
	 */
	private static List<Map<String, Object>> mergeBinding(List<Map<String, Object>> bindings, Map<String, List<Object>> bindingMetadata) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> binding : bindings) {
			Map<String, Object> entry = new HashMap<String, Object>();

			//get attributes
			Map<String, String> attributes = (Map<String, String>) binding.get(APPBINDING_ATTRIBUTES);
			//get binding type
			String bindingType = (String) binding.get(APPBINDING_BINDINGTYPE);

			// Bindings without attributes, or without a non-empty value for a match key, produce
			// no entry, so the result can be shorter than the input.
			if (attributes == null)
				continue;

			String key = null;
			String referenceAttribute = null;
			for (String item : MATCHKEYS) {
				if (attributes.containsKey(item)) {
					key = attributes.get(item);
					referenceAttribute = item;
					break;
				}
			}

			if (key == null || key.isEmpty())
				continue;

			entry.put(APPBINDING_MATCH, key);
			entry.put(APPBINDING_REFERENCE_ATTRIBUTE, referenceAttribute);

			entry.put(APPBINDING_LINKS, bindingMetadata.get(bindingType));

			result.add(entry);
		}

		return result;
	}

	private static String getAppBindingURL() {
		// The service URL comes from configuration, so every scan request goes to the same
		// endpoint.
		return ConfigUtils.APPBINDINGS_URL;
	}

}
