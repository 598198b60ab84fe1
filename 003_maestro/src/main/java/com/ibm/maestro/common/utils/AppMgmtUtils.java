/*
 * Uses a Wink RestClient against a storehouse REST service to tag an application's stored files as
 * members of a collection, and to send JSON PUT and POST requests with shared error handling.
 * ensureCollection lists the application's children and creates collection.json if it is absent.
 * It then passes the remaining children to addCollection, which recurses into subdirectories and
 * writes a "Collection" metadata value holding a relative path back to the application root.
 * addPTypeToCollection sets that same metadata key on one resource. put and post forward the
 * caller's Accept-Language, turn Wink client exceptions into status codes and throw HttpException
 * unless the final status is 2xx.
 */
package com.ibm.maestro.common.utils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

public class AppMgmtUtils {
	private final static String CLASS_NAME = AppMgmtUtils.class
			.getCanonicalName();
	private static final Logger logger = Logger
			.getLogger(AppMgmtUtils.class.getCanonicalName());

	/**
	 * Metadata key whose value is the relative path from a file back to its collection root, or an
	 * absolute path that is left alone.
	 */
	public static final String METADATA_COLLECTION = "Collection";
	public static final String COLLECTION_JSON = "collection.json";
	public static final String USER = "user";
	public static final String APPLICATIONS = "applications";
	public final static String PTYPE_JSON = "ptype.json";
	public final static String PTYPE_FOR_TEMPLATE_JSON = "ptype_for_template.json";
	/**
	 * Suffix that turns a resource URL into its metadata URL; updateAccessRights appends it, while
	 * the other methods add the same empty "meta" parameter through queryParam.
	 */
	public final static String METADATA_QUERY = "?meta=";

	public static final String APP_TYPE = "app_type";

	/**
	 * Ensure this app's collection exists: creates collection.json if the app
	 * does not have one yet, then marks the app's children as members of the
	 * collection.
	 * 
	 * @param appUUID
	 *            UUID of the application
	 * @param appName
	 *            name stored in the collection
	 * @throws HttpException
	 *             if the application cannot be read
	 */
	public static void ensureCollection(String storehouseURL, String appUUID,
			String appName, RestClient restClient, boolean force)
			throws HttpException {
		List<String> children = null;

		// The empty last segment yields a trailing slash, so the GET returns the directory listing
		// and child names can later be appended directly, as in ".../applications/<uuid>/" +
		// "a.json".
		String url = UriBuilder.fromPath(storehouseURL)
				.segment(USER, APPLICATIONS, appUUID, "")
				.build().toString();
		Resource resource = restClient.resource(url);
		ClientResponse response = resource.accept(APPLICATION_JSON).get();
		// Only 200 is accepted here; any other status, including other 2xx codes, becomes an
		// HttpException.
		if (response.getStatusCode() != 200) {
			logger.logp(Level.FINE, CLASS_NAME, "ensureCollection",
					"Err - expecting app to exist " + url);
			throw new HttpException(response.getStatusCode(),
					response.getMessage());
		} else {
			children = response.getEntity(JSONArray.class);
		}
		// A null listing is not an error: the application is treated as valid but without
		// collection support.
		if (children == null) {
			logger.logp(Level.FINE, CLASS_NAME, "ensureCollection",
					"Err - expecting app children to be no null, no collection support for this app "
							+ url);
			// still a valid app create
			return;
		}
		// remove both tests whether collection.json exists and drops it from the list, so the
		// collection file is never tagged as a member of itself.
		if (!children.remove(COLLECTION_JSON)) {
			url = UriBuilder
					.fromPath(storehouseURL)
					.segment(USER, APPLICATIONS, appUUID, COLLECTION_JSON)
					.build().toString();
			resource = restClient.resource(url);
			JSONObject colObject = new JSONObject();
			colObject.put("name", appName);
			response = resource.contentType(APPLICATION_JSON)
					.accept(APPLICATION_JSON)
					.put(colObject.toString().getBytes());
			logger.logp(Level.FINE, CLASS_NAME, "ensureCollection",
					"created collection " + url);
		}
		if (children != null) {
			url = UriBuilder.fromPath(storehouseURL)
					.segment(USER, APPLICATIONS, appUUID, "")
					.build().toString();
			addCollection(url, children, ".", restClient);
		}

	}

	/**
	 * Builds a URI with only a path component, so characters not allowed in a path are
	 * percent-escaped while "/" is kept: "my file/" becomes "my%20file/". toASCIIString also
	 * escapes non-ASCII characters. A syntax error is reported to FFDC and rethrown unchecked.
	 */
	public static String encodePath(String path) {
		try {
			return new URI(null, null, path, null).toASCIIString();
		} catch (URISyntaxException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "97", null,
					new Object[] { path });
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param parent
	 *            path in store house; each child path is URL encoded
	 *            individually.
	 * @param children
	 *            list of child names
	 * @param collectionVal
	 *            "." for the application root, otherwise a relative path back
	 *            to the collection. Existing absolute values or values equal to
	 *            this one are left unchanged.
	 * @throws HttpException
	 *             unexpected error
	 */
	protected static void addCollection(final String parent,
			final List<String> children, final String collectionVal,
			final RestClient restClient) throws HttpException {
		if (children == null) {
			logger.logp(Level.FINE, CLASS_NAME, "addCollection",
					"Err - children can not be null for " + parent);
			return;
		}

		// A failure on one child only skips that child; the loop continues with the rest.
		for (String child2 : children) {
			child2 = encodePath(child2);
			// does this one have children?
			if (child2.endsWith("/")) {
				Resource resource = restClient
						.resource(parent + child2);
				ClientResponse response = resource
						.accept(APPLICATION_JSON).get();
				if (response.getStatusCode() != 200) {
					logger.logp(Level.FINE, CLASS_NAME, "addCollection",
							"Err - Non OK returned by get children on " + parent
									+ child2);
					continue;
				}
				List<String> grandChildren = response
						.getEntity(JSONArray.class);
				logger.logp(Level.FINE, CLASS_NAME, "addCollection",
						"Recursing " + grandChildren);
				// Each directory level adds one "../": root files get ".", files one level down
				// get "../", files two levels down "../../".
				addCollection(
						parent + child2,
						grandChildren,
						".".equals(collectionVal) ? "../" : collectionVal
								+ "../", restClient);
			} else {
				Resource resource = restClient
						.resource(parent + child2);
				// The empty meta parameter makes this GET return the file's metadata instead of
				// its content.
				resource.queryParam("meta",
						new Object[] { "" });

				ClientResponse response = resource
						.accept(APPLICATION_JSON).get();
				if (response.getStatusCode() != 200) {
					logger.logp(Level.FINE, CLASS_NAME, "addCollection",
							"Err - Non OK returned by getMetadata on " + parent
									+ child2);
					continue;
				}
				JSONObject meta = response.getEntity(JSONObject.class);
				if (meta == null) {
					logger.logp(Level.FINE, CLASS_NAME, "addCollection",
							"Err - Null metadata returned by getMetadata on "
									+ parent + child2);
					continue;
				}
				String oldVal = (String) meta
						.get(AppMgmtUtils.METADATA_COLLECTION);
				// Absolute values and values already equal to collectionVal are kept; any other
				// relative value is overwritten, e.g. an old "../" on a root-level file is
				// replaced by ".".
				if (oldVal != null
						&& (oldVal.startsWith("/") || oldVal
								.equals(collectionVal))) {
					logger.logp(Level.FINE, CLASS_NAME, "addCollection",
							"Absolute or same collection value, " + oldVal
									+ " not adjusted - " + child2);
					continue;
				}

				// The posted object holds only the Collection key; the fields read above are not
				// copied into it.
				meta = new JSONObject();
				meta.put(AppMgmtUtils.METADATA_COLLECTION, collectionVal);
				resource = restClient
						.resource(parent + child2);
				resource.queryParam("meta",
						new Object[] { "" });
				response = resource
						.contentType(APPLICATION_JSON)
						.accept(APPLICATION_JSON)
						.post(meta);
				// The POST status is only logged, so a failed update does not stop the walk.
				logger.logp(Level.FINE, CLASS_NAME, "addCollection",
						"Adding to collection " + parent + child2
								+ " return val=" + response.getStatusCode());
			}
		}
	}

	/**
	 * Reads the metadata only to check that it exists and is non-null, then always writes
	 * collectionVal. Unlike addCollection, it never inspects or keeps an existing Collection
	 * value. A non-200 read or null metadata returns silently.
	 */
	public static void addPTypeToCollection(final URI url,
			final String collectionVal, final RestClient restClient)
			throws HttpException {
		Resource resource = restClient.resource(url);
		resource.queryParam("meta",
				new Object[] { "" });

		ClientResponse response = resource.accept(APPLICATION_JSON).get();
		if (response.getStatusCode() != 200) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "addPTypeToCollection",
						"Err - Non OK returned by getMetadata on " + url);
			}
			return;
		}
		JSONObject oldVal = response.getEntity(JSONObject.class);
		if (oldVal == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "addPTypeToCollection",
						"Err - Null metadata returned by getMetadata on " + url);
			}
			return;
		}

		JSONObject meta = new JSONObject();
		meta.put(AppMgmtUtils.METADATA_COLLECTION, collectionVal);
		resource = restClient.resource(url);
		resource.queryParam("meta",
				new Object[] { "" });
		response = resource.contentType(APPLICATION_JSON)
				.accept(APPLICATION_JSON).post(meta);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "addPTypeToCollection",
					"Added pType marker to collection " + url + " return val="
							+ response.getStatusCode());
		}
	}

	/**
	 * Put the entity as JSON content.
	 * 
	 * @param restClient
	 * @param url
	 * @param entity
	 * @return the response if the status code is 2xx
	 * @throws HttpException
	 */
	public static ClientResponse put(final RestClient restClient,
			final URI url, final JSONArtifact entity) throws HttpException {
		// Delegates to the Resource overload; url is used there only for the error message and
		// FFDC data.
		return put(restClient.resource(url), url, entity);
	}

	/**
	 * Put the entity as JSON content.
	 * 
	 * @param resource
	 * @param url
	 * @param entity
	 * @return the response if the status code is 2xx
	 * @throws HttpException
	 */
	public static ClientResponse put(final Resource resource, final URI url,
			final JSONArtifact entity) throws HttpException {
		ClientResponse response = null;
		int statusCode = 0;
		// Accept-Language of the inbound request, taken from the global context, is forwarded so
		// the server can localize its reply; when it is null no such header is sent.
		String acceptableLanguage = (String) CommonServiceImpl.instance()
				.getGlobalContext()
				.get("/request/http/headers/in/Accept-Language");
		try {
			// If-None-Match: * makes the PUT conditional on the target not existing yet, so under
			// standard HTTP rules an existing resource yields 412 and this method throws.
			response = (null == acceptableLanguage) ? resource
					.contentType(APPLICATION_JSON)
					.header("If-None-Match", "*").put(entity)
					: resource.contentType(APPLICATION_JSON)
							.header("If-None-Match", "*")
							.acceptLanguage(acceptableLanguage).put(entity);
		} catch (ClientAuthenticationException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "192", null,
					new Object[] { resource, url, entity });
			// With no response object, the status falls back to 401 and leads to the throw below.
			statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
		} catch (ClientWebException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "194", null,
					new Object[] { resource, url, entity });
			ClientWebException cwe = e;
			// ClientWebException carries the server's reply, so its real status code is used for
			// the check below.
			response = cwe.getResponse();
		} catch (ClientRuntimeException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "196", null,
					new Object[] { resource, url, entity });
			// Other client failures, such as connection errors, are reported as 500.
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		if (null != response) {
			statusCode = response.getStatusCode();
		}
		// Any status from 200 to 299 passes, e.g. 201 returns the response while 404 or a mapped
		// 401 throws with a message localized for the request.
		if (statusCode < 200 || statusCode >= 300) {
			throw new HttpException(statusCode,
					CommonUtils.getMessageForRequestLocale("PUT_FAILED", url,
							statusCode));
		}
		return response;
	}


	public static ClientResponse updateAccessRights(
			final RestClient restClient, final URI url,
			final JSONObject accessRights) throws HttpException {
		// access rights are stored in the metadata
		URI metadataUrl = URI.create(url.toString() + METADATA_QUERY);
		JSONObject metadata = new JSONObject();
		metadata.put("AccessRights", accessRights);
		return post(restClient, metadataUrl, metadata);
	}

	/**
	 * Post the entity as JSON content.
	 * 
	 * @param restClient
	 * @param url
	 * @param entity
	 * @return the response if the status code is 2xx
	 * @throws HttpException
	 */
	public static ClientResponse post(final RestClient restClient,
			final URI url, final JSONArtifact entity) throws HttpException {
		Resource resource = restClient.resource(url);
		ClientResponse response = null;
		int statusCode = 0;
		try {
			// Reading the language header inside the try block means the exceptions handled below
			// cover only the Wink calls; other failures still propagate.
			String acceptableLanguage = (String) CommonServiceImpl.instance()
					.getGlobalContext()
					.get("/request/http/headers/in/Accept-Language");
			// A null entity is posted as an empty body without a JSON content type.
			if (null != entity) {
				response = (acceptableLanguage == null) ? resource
						.contentType(APPLICATION_JSON).post(entity)
						: resource.contentType(APPLICATION_JSON)
								.acceptLanguage(acceptableLanguage)
								.post(entity);
			} else {
				// no entity, so no content type is set
				response = (acceptableLanguage == null) ? resource.post(null)
						: resource.acceptLanguage(acceptableLanguage).post(null);
			}
		} catch (ClientAuthenticationException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "238", null,
					new Object[] { restClient, url, entity });
			statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
		} catch (ClientWebException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "240", null,
					new Object[] { restClient, url, entity });
			ClientWebException cwe = e;
			response = cwe.getResponse();
		} catch (ClientRuntimeException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.common.utils.AppMgmtUtils", "242", null,
					new Object[] { restClient, url, entity });
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		if (null != response) {
			statusCode = response.getStatusCode();
		}
		// Same mapping as in put: 401 or 500 from caught exceptions, otherwise the response's own
		// status, with anything outside 2xx thrown.
		if (statusCode < 200 || statusCode >= 300) {
			throw new HttpException(statusCode,
					CommonUtils.getMessageForRequestLocale("POST_FAILED", url,
							statusCode));
		}
		return response;
	}
}
