package com.ibm.purescale.security;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.storehouse.ResourceDetails;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.purescale.security.internal.CassandraHelper;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.utils.XOREncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Access StoreHouse WARs.
 */
public class StoreHouseHelper {
	/**
	 * Used as both the logger name and the source-class argument of every logp call in this class.
	 */
	private static final String CLASS_NAME = StoreHouseHelper.class
			.getCanonicalName();

	/**
	 * The logger carries a resource bundle, so upper-case message strings such as EXCEPTION_CAUGHT
	 * are looked up as keys in that bundle when the record is formatted.
	 */
	private final static Logger logger = Logger.getLogger(
			CLASS_NAME,
			"com.ibm.purescale.security.i18n.securitymessages");

	/**
	 * Starting value and final fallback of getStoreHouseURL; it ends in a slash so a relative file
	 * location can be appended directly.
	 */
	private final String defaultStorehouseURL = new String("https://localhost:9444/storehouse/");
	/**
	 * Returned by getTrustServiceURL only when getStoreHouseURL yields null or an empty string.
	 */
	private final String defaultTrustServiceURL = new String("https://localhost:9444/sts/");
	/**
	 * getStoreHouseURL cuts the agent deployment URL just after this segment, and
	 * getTrustServiceURL replaces it with the trust service root.
	 */
	private final String storeHouseContextRoot = "/storehouse/";
	private final String trustServiceContextRoot = "/sts/";
	/**
	 * Appended to the scheme, host and port of the store URL to form the REST index address in
	 * getCassandraIndexFromStoreHouse.
	 */
	private final String cassandraIndexContextRoot = "/shadmin/index/";
	/**
	 * Header read from a 201 response in createNameSpace to learn the new namespace id.
	 */
	public static final String HEADER_LOCATION = "Location";

	/**
	 * Source of the server credentials and of the URL fallbacks; while it is null the credential
	 * getters return an empty string and getStoreHouseURL skips the global-context lookups.
	 */
	private GlobalContext globalContext;

	/**
	 * Supplies the RestClientx used by every REST branch; each method closes the client it
	 * obtains.
	 */
	private CommonService commonService;

	/**
	 * Located from userServiceRef in activate and cast to UserService by getServerSubject, which
	 * every getFile, updateFile and getFileResource call needs.
	 */
	private Object userService;
	private ServiceReference userServiceRef;

	/**
	 * Configuration properties for this component.
	 */
	private Dictionary<?, ?> config;

	/**
	 * Reference kept so the service object can be located lazily and released on unbind or
	 * deactivate.
	 */
	private ServiceReference storageServerRef;
	/**
	 * A non-null value is what makes isStorehouseProfile report in-process mode; it is filled by
	 * activate, setStorageServer or isStorehouseProfile itself.
	 */
	private Object storageServerObj; // com.ibm.maestro.storehouse.StorageServer

	/**
	 * Set only in activate; the unset callbacks and isStorehouseProfile use it to locate and
	 * release services, so they depend on activation having happened.
	 */
	private ComponentContext context;

	/**
	 * Built once in activate with the templates depID and file left unresolved for callers.
	 */
	private UriBuilder deploymentUriBuilder;

	/**
	 * Static singleton assigned in activate; deactivate does not clear it.
	 */
	private static StoreHouseHelper _instance;

	/**
	 * Returns the most recently activated component, or null before any activation, in which case
	 * it only logs at FINE.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static StoreHouseHelper instance() {
		if (_instance == null)
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME,
						"instance", "null instance.");
		return _instance;
	}

	/**
	 * The instance and context are stored before services are located because setStorageServer
	 * returns early while context is null; references bound before activation are only located
	 * here.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void activate(ComponentContext c) throws Exception {
		_instance = this;
		context = c;
		config = c.getProperties();
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME,
					"activate", "config in StorehouseHelper: "
							+ config);
		if (storageServerRef != null)
			storageServerObj = c.locateService("StorageServer",
					storageServerRef);
		if (userServiceRef != null)
			userService = c.locateService("UserService", userServiceRef);
		deploymentUriBuilder = UriBuilder.fromUri(
				"https://127.0.0.1:9444/storehouse/").
				segment("user", "deployments", "{depID}", "{file}");
	}

	/**
	 * Releases the storage server reference taken during activation or binding; the user service
	 * reference is released only in unsetUserService.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void deactivate(ComponentContext c) {
		if (storageServerRef != null)
			c.getBundleContext().ungetService(storageServerRef);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setGlobalContext(GlobalContext v) {
		globalContext = v;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetGlobalContext(GlobalContext v) {
		// Clears the field only when the departing object is the one currently held, so an unbind
		// of an older instance arriving after a newer bind leaves the newer one in place.
		if (globalContext == v)
			globalContext = null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setStorageServer(ServiceReference srvcRef) {
		// The reference is always stored; the object is located immediately only when the
		// component is already active.
		storageServerRef = srvcRef;
		if (context == null) // bound before activate, which locates it
			return;
		storageServerObj = context.locateService("StorageServer",
				storageServerRef);
		// A failed locate is logged here and retried by the next isStorehouseProfile call, since
		// that method locates again whenever storageServerObj is null.
		if (storageServerObj == null)
			logger.logp(
					Level.SEVERE,
					CLASS_NAME,
					"setStorageServer",
					"SecurityMessageConstants.FAILED_TO_LOCATE_STORAGE_SVR");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetStorageServer(ServiceReference srvcRef) {
		// The identity check ignores unbinds for a reference other than the current one; context
		// must already be set by activate because it supplies the bundle context.
		if (storageServerRef == srvcRef && storageServerRef != null) {
			context.getBundleContext().ungetService(storageServerRef);
			storageServerRef = null;
			storageServerObj = null;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setCommonService(CommonService v) {
		// A null binding is logged at FINE but still stored, which leaves REST branches without a
		// client source.
		if (v == null)
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME,
						"setCommonService", "" + v);
		commonService = v;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetCommonService(CommonService v) {
		if (commonService == v)
			commonService = null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setUserService(ServiceReference ref) {
		if (ref == null)
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME,
						"setUserService", "" + ref);
		// Only the reference is stored; the service object itself is located from it in activate.
		userServiceRef = ref;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetUserService(ServiceReference ref) {
		// Same identity rule as unsetStorageServer; userService keeps its located object after the
		// reference is cleared.
		if (userServiceRef == ref && userServiceRef != null) {
			context.getBundleContext().ungetService(userServiceRef);
			userServiceRef = null;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String createNameSpace(String sUri) {
		String METHOD = "createNameSpace";
		String res = "";
		String nsUUID = "";

		// A URI without a trailing slash skips both branches and yields "".
		if (sUri.endsWith("/")) {
			if (this.isStorehouseProfile()) {

				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME,
							METHOD, "storeHouseURI: " + sUri +
									".  isStorehouseProfile.");

				// Prepend 'u-' for user namespace; 'g-' for group namespace
				// Specifies "groups" in storehouseURI for group namespace.

				nsUUID = UUID.randomUUID().toString();

				if (sUri.indexOf("groups") == -1)
					res = "u-" + nsUUID;
				else
					res = "g-" + nsUUID;
			} else {
				// Exceptions from the request propagate to the caller; the finally block still
				// closes the client.
				RestClientx restClient = commonService.getRestClient();
				try {
					Resource resource = restClient.resource(sUri);

					ClientResponse clResponse = resource
							.contentType("application/octet-stream").post("");
					int statusCode = clResponse.getStatusCode();

					if (statusCode == HttpURLConnection.HTTP_CREATED) {
						String location = clResponse.getHeaders()
								.getFirst(HEADER_LOCATION);
						int lastSlash = location
								.lastIndexOf(
										'/', location.length() - 2);
						res = location
								.substring(lastSlash + 1,
										location.length() - 1);
					}
				} finally {
					if (restClient != null)
						restClient.close();
				}
			}
		}

		return res;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback uploadDataToStoreHouse(String sUri, Object oData, boolean replace) {
		String METHOD = "uploadDataToStoreHouse";

		// path of the resource below the storehouse context root
		String filelocation = sUri.substring(sUri
				.lastIndexOf("storehouse/") + "storehouse/".length());
		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD,
					"storeHouseURI: " + sUri + ".  File Location: " + filelocation);

		Feedback feedback = new Feedback();

		// The in-process put is always called with true as its last argument, regardless of the
		// replace parameter.
		if (this.isStorehouseProfile()) {

			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD,
						"storeHouseURI: " + sUri +
								".  isStorehouseProfile.");

			boolean retVal = false;
			StorageServer storageServer =
					(StorageServer) storageServerObj;
			try {
				// Normalises to a leading slash, so user/a.json becomes /user/a.json; the success
				// result echoes this normalised form.
				filelocation = filelocation.startsWith("/") ? filelocation
						: "/" + filelocation;
				// getBytes with no argument encodes the text with the platform default charset.
				retVal = storageServer.put(filelocation,
						new ResourceDetails(new ByteArrayInputStream(
								oData.toString().getBytes())
								, "application/json"
								, null)
						, true);
			} catch (Exception e) {
				// Any exception from the storage call is recorded for first-failure data capture,
				// logged at SEVERE and turned into a false result.
				FFDCFilter.processException(e, "com.ibm.purescale.security.StoreHouseHelper", "233", this,
						new Object[] { sUri, oData, replace });
				final Exception ex = e;
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"EXCEPTION_CAUGHT", ex);
				retVal = false;
			}

			// Success result has the form {"name": "/user/a.json", "value": true}.
			if (retVal) {
				feedback.setStatus(HttpURLConnection.HTTP_OK);
				JSONObject result = new JSONObject();
				result.put("name", filelocation);
				result.put("value", retVal);
				feedback.setResult(result);
			} else {
				// A false return and a caught exception both end as status 404 with no error text
				// set.
				feedback.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
			}
		} else {
			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD,
						"storeHouseURI: " + sUri +
								".  !isStorehouseProfile.");

			// REST branch; exceptions other than the body parse failure below propagate out after
			// the finally block closes the client.
			RestClientx restClient = commonService.getRestClient();
			try {
				Resource resource = restClient.resource(sUri);

				ClientResponse clientResponse = null;
				if (!replace) {
					clientResponse = resource.contentType(
							"application/octet-stream").put(
							oData.toString().getBytes());
				} else {
					clientResponse = resource.contentType(
							"application/octet-stream").put(
							oData.toString().getBytes());
				}

				// check the status
				int status = clientResponse.getStatusCode();
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"storeHouseURI: " + sUri +
									".  !isStorehouseProfile.  status: "
									+ status);

				// The status is stored whatever its value, so callers read the real HTTP code,
				// including errors.
				feedback.setStatus(status);

				// Only 200 and 201 count as success; any other code stores the response body text
				// as the error.
				if (status != HttpURLConnection.HTTP_OK &&
						status != HttpURLConnection.HTTP_CREATED) {
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME, METHOD,
								"Error from StoreHouse request");
					feedback.setError(clientResponse
							.getEntity(String.class));
				} else {
					// A null or empty success body leaves the result null; a parse failure is
					// rethrown unchecked after the client is closed by the finally block.
					JSONObject getRsult = null;
					try {
						String response = clientResponse
								.getEntity(String.class);
						if (response != null && response.length() > 0)
							getRsult = JSONObject
									.parse(response);
					} catch (final IOException ex) {
						FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "275", this,
								new Object[] { sUri, oData, replace });
						throw new RuntimeException(ex);
					}
					feedback.setResult(getRsult);

				}
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}

		return feedback;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback setACL(String sUri, JSONObject aclData) {
		String METHOD = "setACL";

		// path of the resource below the storehouse context root
		String filelocation = sUri.substring(sUri
				.lastIndexOf("storehouse/") + "storehouse/".length());
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, METHOD,
					"storeHouseURI: " + sUri + ".  File Location: " + filelocation);
		else if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD,
					"storeHouseURI: " + sUri + ".  File Location: " + filelocation + ". aclData: " + aclData);

		Feedback feedback = new Feedback();

		if (this.isStorehouseProfile()) {
			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD,
						"storeHouseURI: " + sUri +
								".  isStorehouseProfile.");

			boolean retVal = false;
			StorageServer storageServer =
					(StorageServer) storageServerObj;
			try {
				// Same leading-slash normalisation as the upload path; the result name uses the
				// normalised path.
				filelocation = filelocation.startsWith("/") ? filelocation
						: "/" + filelocation;
				retVal = storageServer.putMetadata(filelocation
						, aclData
						, false);
			} catch (final Exception e) {
				// Failures are logged with the ACL data at FINE and at SEVERE without it, then
				// become a false result and status 404.
				FFDCFilter.processException(e, "com.ibm.purescale.security.StoreHouseHelper", "320", this,
						new Object[] { sUri, aclData });
				final Exception ex = e;
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"aclData: " + aclData);
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"EXCEPTION_CAUGHT", ex);
				retVal = false;
			}

			if (retVal) {
				feedback.setStatus(HttpURLConnection.HTTP_OK);
				JSONObject result = new JSONObject();
				result.put("name", filelocation);
				result.put("value", retVal);
				feedback.setResult(result);
			} else {
				feedback.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
			}

		} else {
			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD,
						"storeHouseURI: " + sUri +
								".  !isStorehouseProfile.");

			// REST branch; the client is closed in finally even when the request or the body parse
			// throws.
			RestClientx restClient = commonService.getRestClient();
			try {
				Resource resource = restClient.resource(sUri);
				resource.queryParam("meta", "");

				// Set the ACL with a post; the URI includes "?meta".
				ClientResponse clientResponse = resource.contentType(
						"application/json").post(aclData);

				// check the status
				int status = clientResponse.getStatusCode();
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"storeHouseURI: " + sUri +
									".  !isStorehouseProfile.  status: "
									+ status);

				// Status is copied before the success check, so 200 and 201 both reach the parsing
				// branch while other codes keep their own value.
				feedback.setStatus(status);

				if (status != HttpURLConnection.HTTP_OK &&
						status != HttpURLConnection.HTTP_CREATED) {
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME, METHOD,
								"Error from StoreHouse request");
					feedback.setError(clientResponse
							.getEntity(String.class));
				} else {
					// An empty success body leaves the result null; a parse IOException escapes as
					// a RuntimeException.
					JSONObject getRsult = null;
					try {
						String response = clientResponse
								.getEntity(String.class);
						if (response != null && response.length() > 0)
							getRsult = JSONObject
									.parse(response);
					} catch (final IOException ex) {
						FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "362", this,
								new Object[] { sUri, aclData });
						throw new RuntimeException(ex);
					}
					feedback.setResult(getRsult);
				}
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}

		return feedback;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback listDataFromStoreHouse(String sUri) {
		String METHOD = "listDataFromStoreHouse";

		// path of the resource below the storehouse context root
		String filelocation = sUri.substring(sUri
				.lastIndexOf("storehouse/") + "storehouse/".length());
		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD,
					"File Location: " + filelocation);

		JSONArray shResourceArray = new JSONArray();
		Feedback feedback = new Feedback();

		// Note the inverted test: the REST branch comes first here, unlike the other data methods.
		if (!this.isStorehouseProfile()) {
			RestClientx restClient = commonService.getRestClient();
			try {
				Resource resource = restClient.resource(sUri);
				ClientResponse clientResponse = null;
				clientResponse = resource.accept("application/json").get();
				// check the status
				int status = clientResponse.getStatusCode();

				// Any status other than 200 leaves the array empty and is not recorded, so the
				// caller sees an empty listing with no error.
				if (status == HttpURLConnection.HTTP_OK) {
					shResourceArray = clientResponse
							.getEntity(JSONArray.class);
				}
			} catch (final Exception ex) {
				// Any exception, including a body that is not a JSON array, ends the method here;
				// the finally block still closes the client before the return completes.
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "421", this,
						new Object[] { sUri });
				if (logger.isLoggable(Level.FINE))
					logger.logp(
							Level.FINE,
							CLASS_NAME,
							METHOD,
							"File Location: " + filelocation + ". Error from StoreHouse request",
							ex);
				feedback.setError(ex.getMessage());
				return feedback;
			} finally {
				if (restClient != null)
					restClient.close();
			}
		} else {
			StorageServer storageServer =
					(StorageServer) storageServerObj;
			try {
				filelocation = filelocation.startsWith("/") ? filelocation
						: "/" + filelocation;
				// Each returned name is copied as a string into the JSON array; an empty list
				// yields {"result": []}.
				List<String> rdResources = storageServer.list(filelocation,
						false, null, false, -1);
				for (String resource : rdResources) {
					shResourceArray.add(resource);
				}

			} catch (final Exception ex) {
				// Failures of the in-process listing return early with only the exception message
				// as the error.
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "403", this,
						new Object[] { sUri });
				if (logger.isLoggable(Level.FINE))
					logger.logp(
							Level.FINE,
							CLASS_NAME,
							METHOD,
							"File Location: " + filelocation + ". Error from StoreHouse request",
							ex);

				feedback.setError(ex.getMessage());
				return feedback;
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD,
					"shResourceArray: " + shResourceArray);

		// Both branches converge here, so the result shape is the same whichever backend served
		// the request.
		JSONObject result = new JSONObject();
		result.put("result", shResourceArray);
		feedback.setResult(result);

		return feedback;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback getDataFromStoreHouse(String sUri) {
		String METHOD = "getDataFromStoreHouse";

		// path of the resource below the storehouse context root
		String filelocation = sUri.substring(sUri
				.lastIndexOf("storehouse/") + "storehouse/".length());
		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD,
					"File Location: " + filelocation);

		Feedback feedback = new Feedback();

		if (this.isStorehouseProfile()) {

			StorageServer storageServer =
					(StorageServer) storageServerObj;
			try {
				filelocation = filelocation.startsWith("/") ? filelocation
						: "/" + filelocation;
				// get may return null for a missing resource; that case and a null stream both
				// fall through to status 404.
				ResourceDetails rdResource = storageServer
						.get(filelocation);
				InputStream retVal = rdResource == null ? null
						: rdResource.in;

				if (retVal != null) {
					feedback.setStatus(HttpURLConnection.HTTP_OK);

					try {
						JSONArtifact file = JSON.parse(retVal);
						feedback.setResult(file);
					} finally {
						// The stream is closed in finally so it is released even when JSON.parse
						// throws.
						retVal.close();
					}
				} else {
					feedback.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
				}

			} catch (final Exception ex) {
				// Exceptions are logged at FINE only and stored as the error text; they are not
				// rethrown.
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "474", this,
						new Object[] { sUri });
				if (logger.isLoggable(Level.FINE))
					logger.logp(
							Level.FINE,
							CLASS_NAME,
							METHOD,
							"File Location: " + filelocation + ". Error from StoreHouse request",
							ex);

				feedback.setError(ex.getMessage());
			}

		} else {
			// REST branch; the client is closed in finally on every path, including the rethrown
			// parse failure.
			RestClientx restClient = commonService.getRestClient();
			try {
				Resource resource = restClient.resource(sUri);
				ClientResponse clientResponse = null;
				clientResponse = resource.accept("application/json").get();
				// check the status
				int status = clientResponse.getStatusCode();

				// The HTTP status is recorded before the body is examined, so non-200 codes reach
				// the caller unchanged.
				feedback.setStatus(status);

				// The result may be a JSONObject or a JSONArray, whichever the body parses to.
				if (status == HttpURLConnection.HTTP_OK) {
					JSONArtifact getRsult = null;
					try {
						String sResStr = clientResponse
								.getEntity(String.class);

						// StoreHouse manager may return status 200 with empty
						// content. We'll translate the empty content
						// to a json object in such cases.
						if (sResStr == null || sResStr.length() == 0)
							getRsult = new JSONObject();
						else
							getRsult = JSON
									.parse(clientResponse
											.getEntity(String.class));
					} catch (final IOException ex) {
						FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "499", this,
								new Object[] { sUri });
						throw new RuntimeException(ex);
					}
					feedback.setResult(getRsult);
				} else {
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME, METHOD,
								"Error from StoreHouse request: "
										+ clientResponse.getEntity(String.class));
					// For any non-200 status the response body text becomes the error and no
					// result is set.
					feedback.setError(clientResponse
							.getEntity(String.class));
				}

				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"status code: " + status);
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}

		return feedback;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback deleteDataFromStoreHouse(String sUri) {
		String METHOD = "deleteDataFromStoreHouse";

		Feedback feedback = new Feedback();

		if (this.isStorehouseProfile()) {
			// Unlike the other data methods, a URI without "storehouse/" is used whole as the path
			// instead of being cut.
			String filelocation = sUri;
			if (sUri.lastIndexOf("storehouse/") > -1)
				filelocation = sUri.substring(sUri
						.lastIndexOf("storehouse/") + "storehouse/".length());
			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD,
						"File Location: " + filelocation);

			StorageServer storageServer =
					(StorageServer) storageServerObj;
			boolean retVal = false;
			String msg = null;
			// Only SecurityException and IOException are caught; any other runtime exception from
			// delete propagates to the caller.
			try {
				filelocation = filelocation.startsWith("/") ? filelocation
						: "/" + filelocation;
				retVal = storageServer.delete(filelocation);

			} catch (final SecurityException ex) {
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "549", this,
						new Object[] { sUri });
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"SecurityException caught while deleting: " + filelocation);
				msg = ex.getMessage();
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"EXCEPTION_CAUGHT", ex);
			} catch (final IOException ex) {
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "554", this,
						new Object[] { sUri });
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"IOException caught while deleting: "
									+ filelocation);
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"EXCEPTION_CAUGHT", ex);
				msg = ex.getMessage();
			}

			if (retVal) {
				feedback.setStatus(HttpURLConnection.HTTP_OK);
				JSONObject result = new JSONObject();
				result.put("name", filelocation);
				result.put("value", retVal);
				feedback.setResult(result);
			} else {
				feedback.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				// When delete returns false without throwing, the error text is the string
				// "false"; otherwise it is the exception message.
				if (msg == null)
					feedback.setError(String.valueOf(retVal));
				else
					feedback.setError(String.valueOf(msg));
			}
		} else {
			// REST branch; exceptions from the request propagate after the finally block closes
			// the client.
			RestClientx restClient = commonService.getRestClient();
			try {
				Resource resource = restClient.resource(sUri);
				ClientResponse clientResponse = null;
				clientResponse = resource.accept("application/json").delete();
				// check the status
				int status = clientResponse.getStatusCode();

				feedback.setStatus(status);

				if (status == HttpURLConnection.HTTP_OK) {
					JSONObject result = new JSONObject();
					// The success result names the full request URI, not the path below the
					// context root as the in-process branch does.
					result.put("name", sUri);
					result.put("value", true);
					feedback.setResult(result);
				} else {
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME, METHOD,
								"Error from StoreHouse request");
					// The status recorded above is overwritten, so any non-200 code, such as 204
					// or 404, is reported as 500; the original code appears only in the FINER log.
					feedback.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
					feedback.setError(clientResponse
							.getEntity(String.class));
				}

				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"status code: " + status);
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}

		return feedback;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getServerUser() {
		final String METHOD = "getServerUser";
		String user = "";

		if (globalContext != null) {
			user = (String) globalContext
					.get("/config/com.ibm.maestro.profile.user#server.id");
			if (user == null || user.length() == 0) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"CANNOT_GET_SERVERID");
			}
		}
		return user;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getServerPassword() {
		final String METHOD = "getServerPassword";
		String password = "";

		// Values beginning with the "<xor>" marker are decoded with XOREncoder; other values are
		// returned as stored, and a missing key yields null after a SEVERE log.
		if (globalContext != null) {
			password = (String) globalContext
					.get("/config/com.ibm.maestro.profile.user#server.password");
			if (password == null || password.length() == 0) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"CANNOT_GET_SERVERPASSWORD");
			} else {
				if (password.startsWith("<xor>"))
					password = XOREncoder.decode(password);
			}
		}

		return password;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getServerPasswordSalt() {
		final String METHOD = "getServerPasswordSalt";
		String salt = "";

		// Same lookup pattern as the user and password getters: "" when the global context is
		// unbound, null when the key is missing.
		if (globalContext != null) {
			salt = (String) globalContext
					.get("/config/com.ibm.maestro.profile.user#server.passwordSalt");
			if (salt == null || salt.length() == 0) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"CANNOT_GET_SERVERPASSWORD");
			}
		}
		return salt;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getStoreHouseURL() {
		String storeHouseURL = defaultStorehouseURL;

		if (config != null) {
			// A missing property makes this null, which is what triggers the global-context
			// fallbacks below.
			storeHouseURL = (String) config.get("securityserver.url");

			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME,
						"getStoreHouseURL", "storeHouseURL from config: " +
								storeHouseURL);
		}
		// from agent process context
		if (storeHouseURL == null || storeHouseURL.length() == 0) {
			if (globalContext != null) {
				storeHouseURL = (String) globalContext
						.get("/config/Agent#deploymentURL");
				if (storeHouseURL != null && !storeHouseURL.isEmpty()) {
					// when deploymentURL is not empty
					storeHouseURL = storeHouseURL.substring(0,
							storeHouseURL.indexOf(storeHouseContextRoot)
									+ storeHouseContextRoot.length());
					logger.logp(Level.FINER, CLASS_NAME,
							"getStoreHouseURL",
							"storeHouseURL from agent process context: "
									+ storeHouseURL);
				}
			}
		}
		// If not available in the above cases, try the profile service and
		// kernel service properties, then fall back to the default
		// https://localhost:9444/storehouse/
		if (storeHouseURL == null || storeHouseURL.length() == 0) {
			// from profile service properties
			if (globalContext != null) {
				storeHouseURL = (String) globalContext
						.get("/config/com.ibm.maestro.profile.service#storehouse.url");

				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME,
							"getStoreHouseURL",
							"storeHouseURL from profile service prop: "
									+ storeHouseURL);

				if (storeHouseURL == null || storeHouseURL.length() == 0) {
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME,
								"getStoreHouseURL",
								"Cannot get storeHouseURL from ProfileService property."
										+ "  Try Kernel Service property...");

					storeHouseURL = (String) globalContext
							.get("/config/com.ibm.maestro.kernel.services#storehouseURL");

					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CLASS_NAME,
								"getStoreHouseURL",
								"storeHouseURL from kernel service prop: "
										+ storeHouseURL);

					if (storeHouseURL == null
							|| storeHouseURL.length() == 0) {
						// using default:
						if (isStorehouseProfile()) {
							if (logger.isLoggable(Level.FINER))
								logger.logp(Level.FINER, CLASS_NAME,
										"getStoreHouseURL",
										"Cannot get StoreHouse URL from Kernel Service property"
												+ " and using default: ",
										new Object[] { defaultStorehouseURL });
						} else
							logger.logp(Level.WARNING, CLASS_NAME,
									"getStoreHouseURL",
									"CANNOT_GET_STOREHOUSEURL",
									new Object[] { defaultStorehouseURL });
						// Reached only when a global context is bound and every global-context key
						// was missing or empty.
						storeHouseURL = defaultStorehouseURL;
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, "getStoreHouseURL",
					"storeHouseURL: " + storeHouseURL);

		return storeHouseURL;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getTrustServiceURL() {
		String trustServiceURL = defaultTrustServiceURL;

		String storeHouseURL = getStoreHouseURL();
		if (storeHouseURL != null && storeHouseURL.length() > 0)
			trustServiceURL = storeHouseURL.substring(0,
					storeHouseURL.lastIndexOf(storeHouseContextRoot)).concat(trustServiceContextRoot);

		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, "getTrustServiceURL",
					"trustServiceURL: " + trustServiceURL);

		return trustServiceURL;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean isStorehouseProfile() {
		final String METHOD = "isStorehouseProfile";
		boolean result = false;
		if (storageServerObj == null) {
			if (storageServerRef != null) {
				// context is needed here, so this path relies on activate having run.
				storageServerObj = context.locateService(
						"StorageServer", storageServerRef);
				if (storageServerObj == null) {
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
							"FAILED_TO_LOCATE_STORAGE_SVR");
					result = false;
				} else
					result = true;
			} else
				result = false;
		} else
			result = true;

		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD, "result: "
					+ result);
		return result;
	}

	@FFDCIgnore(HttpException.class)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArtifact getFile(String fileLocation)
			throws UserServiceException {

		// Same as the two-argument form with the missing-file tolerance switched off, so every
		// failure is logged at SEVERE.
		return getFile(fileLocation, false);
	}

	@FFDCIgnore(HttpException.class)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArtifact getFile(String fileLocation,
			boolean ignoreXDataJsonMissingError)
					throws UserServiceException {
		final String METHOD = "getFile";

		fileLocation = fixSpaceURI(fileLocation);
		if (this.isStorehouseProfile()) {
			try {
				// The server Subject is placed on the current thread so that the in-process
				// storage calls run with the server's identity; the finally block removes it.
				SecurityContextHelper.setCurrentSubject(getServerSubject());
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"Subject on context: "
									+ SecurityContextHelper.getCurrentSubject());

				// == /storehouse/<fileLocation>
				String storeHouseRepoURI = this.getStoreHouseURL()
						+ fileLocation;

				Feedback userListFB = getDataFromStoreHouse(storeHouseRepoURI);
				int statusCode = userListFB.getStatus();

				if (statusCode != HttpURLConnection.HTTP_OK) {
					// In case if userdata.json or groupdata.json is not
					// created. Just ignore if requested
					if (!ignoreXDataJsonMissingError || fileLocation == null
							|| fileLocation.endsWith("userdata.json") == false
							&& fileLocation.endsWith("groupdata.json") == false) {

						if (logger.isLoggable(Level.FINE))
							logger.logp(
									Level.FINE,
									CLASS_NAME,
									METHOD,
									"statusCode: " + statusCode +
											". Subject on context: " +
											SecurityContextHelper
													.getCurrentSubject());
						logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
								"FAILED_TO_GET_FILE",
								new Object[] { storeHouseRepoURI,
										userListFB.getError() });
					}
					// The exception is thrown in every non-200 case; the flag only suppresses the
					// SEVERE log.
					throw new UserServiceException(userListFB.getError());
				}

				return userListFB.getResult();
			} finally {
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD, "Remove Temp Subject");
				// Removal in finally keeps the server Subject from staying on a pooled thread
				// after both normal and exceptional exits.
				SecurityContextHelper.removeCurrentSubject();
			}
		} else {
			RestClientx client = commonService
					.getRestClient(getServerSubject());
			try {
				// The resource is created and cached on first access by getFileResource, which
				// writes an empty JSON object if the file does not yet exist.
				JsonResource userListResource = getFileResource(fileLocation);
				return userListResource.getEntityOrFail(client);
			} catch (HttpException e) {
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"HTTPException caught: " + e + ". fileLocation: " + fileLocation);
				// Remote failures arrive as HttpException and are rethrown wrapped, so callers
				// handle only UserServiceException.
				throw new UserServiceException(e);
			} finally {
				if (client != null)
					client.close();
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void updateFile(String fileLocation, final JSONArtifact jsonObject)
			throws UserServiceException {
		final String METHOD = "updateFile";
		if (this.isStorehouseProfile()) {
			try {
				SecurityContextHelper.setCurrentSubject(getServerSubject());
				// == /storehouse/<fileLocation>
				String storeHouseRepoURI = this.getStoreHouseURL()
						+ fileLocation;

				// The in-process upload reports only 200 or 404, so a failure always reaches the
				// throw below with an error that may be null.
				Feedback userListFB = uploadDataToStoreHouse(storeHouseRepoURI,
						jsonObject, true);
				int statusCode = userListFB.getStatus();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					if (logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, CLASS_NAME, METHOD,
								"status code: " + statusCode +
										"Subject on context: " +
										SecurityContextHelper.getCurrentSubject());
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
							"FAILED_TO_UPDATE_FILE",
							new Object[] { storeHouseRepoURI,
									userListFB.getError() });
					throw new UserServiceException(
							userListFB.getError());
				}
			} finally {
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD, "Remove Temp Subject");
				// Removing the Subject in finally also covers the path where the exception above
				// is thrown.
				SecurityContextHelper.removeCurrentSubject();
			}
		} else {
			RestClientx restClient = commonService
					.getRestClient(getServerSubject());
			try {
				// getFileResource may first write an empty object for a new file before this
				// update overwrites it.
				JsonResource userListResource = getFileResource(fileLocation);
				userListResource.setEntity(restClient,
						new ContentUpdater() {
							static final long serialVersionUID =
									6037013818399961552L;

							@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
							public JSONArtifact update(
									JSONArtifact entity) {
								// The current entity is ignored, so the stored document is
								// replaced wholesale rather than merged.
								return jsonObject;
							}
						});
			} catch (HttpException e) {
				FFDCFilter.processException(e, "com.ibm.purescale.security.StoreHouseHelper", "834", this,
						new Object[] { fileLocation, jsonObject });
				final HttpException ex = e;
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"HTTPException caught: " + ex + ". fileLocation: " + fileLocation);
				// HttpException is recorded and rethrown wrapped; the client is closed by the
				// finally block either way.
				throw new UserServiceException(ex);
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private JsonResource getFileResource(String fileLocation)
			throws HttpException, UserServiceException {
		JsonResource shFile;
		// HashMap is not thread-safe, so even the read is done under the lock.
		synchronized (this) {
			shFile = jsonResourceMap.get(fileLocation);
		}
		if (shFile == null) {
			synchronized (this) {
				// The second check inside the lock catches a resource cached by another thread
				// between the two synchronized blocks, so only one resource per location is
				// created.
				shFile = jsonResourceMap.get(fileLocation);
				if (shFile == null) {
					// == /storehouse/<fileLocation>
					String storeHouseRepoURI = StoreHouseHelper
							.instance().getStoreHouseURL()
							+ fileLocation;
					try {
						// A space in the location makes new URI throw; getFile replaces spaces
						// before calling here.
						shFile = new JsonResource(new URI(
								storeHouseRepoURI));
					} catch (URISyntaxException e) {
						FFDCFilter.processException(e, "com.ibm.purescale.security.StoreHouseHelper", "857", this,
								new Object[] { fileLocation });
						final URISyntaxException ex = e;
						throw new HttpException(HttpURLConnection.HTTP_INTERNAL_ERROR,
								"", ex);
					}
					// This network call runs while holding the lock, so first accesses for
					// different locations wait on each other.
					RestClientx restClient = commonService
							.getRestClient(getServerSubject());
					try {
						shFile.setEntity(restClient,
								new ContentUpdater() {
									static final long serialVersionUID =
											3431563578412804636L;

									@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
									public JSONArtifact update(
											JSONArtifact entity) {
										if (entity == null) {
											if (logger.isLoggable(Level.FINER))
												logger.logp(Level.FINER,
														CLASS_NAME,
														"getFileResource",
														"Created store house.");
											// A missing file is created as an empty JSON object on
											// first access.
											return new JSONObject();
										}
										if (logger.isLoggable(Level.FINER))
											logger.logp(Level.FINER,
													CLASS_NAME,
													"getFileResource",
													"Found existing store house.");
										return entity;
									}
								});
					} finally {
						if (restClient != null)
							restClient.close();
					}
					// Caching happens only after setEntity succeeds; if it throws, nothing is
					// stored and the next call tries again.
					jsonResourceMap.put(fileLocation, shFile);
				}
			}
		}

		return shFile;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Subject getServerSubject() throws UserServiceException {
		// Requires userService to have been located in activate; the cast ties this class to the
		// UserService type.
		return ((UserService) userService).getServerSubject();
	}

	/**
	 * Keyed by the location string exactly as passed, so locations differing only in spelling get
	 * separate entries; every access is guarded by synchronized(this).
	 */
	private volatile HashMap<String, JsonResource> jsonResourceMap = new HashMap<String, JsonResource>();

	/**
	 * Retrieve an index from StoreHouse REST interface or CassandraHelper directly
	 *
	 * @param sIndex
	 *            a String key used in Cassandra indexes
	 * @param sKeyValue
	 *            a String key used in Cassandra indexes
	 * @param sCursor
	 *            a String value used in Cassandra indexes
	 * @param iCount
	 *            An integer value used to fetch row count
	 *
	 * @param bSortedResult
	 *            A boolean value specifying the order of returned list
	 *
	 * @return Feedback WAS Rest Service result in JSONObject
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Feedback getCassandraIndexFromStoreHouse(String sIndex, String sKeyValue,
			String sCursor, int iCount, boolean bSortedResult) {
		// In-process lookups are delegated to CassandraHelper unchanged; REST lookups build the
		// index URL and, for the ISecurityMembership index only, page through results using cursor
		// headers.
		final String METHOD = "getCassandraIndexFromStoreHouse";

		Feedback feedback = new Feedback();

		// This index and key pair is answered with the fixed result {"g-0": ""} and status 200
		// without any lookup; a null sIndex or sKeyValue throws here.
		if (sIndex.equals("IUserGroupRole")
				&& sKeyValue.equals("group/Everyone")) {
			// TODO: temp fix for Everyone group; returns a fixed result.
			JSONObject sortedMapJSON = new JSONObject();
			sortedMapJSON.put("g-0", "");
			feedback.setResult(sortedMapJSON);
			feedback.setStatus(HttpURLConnection.HTTP_OK);
			return feedback;
		}

		if (this.isStorehouseProfile()) {
			feedback = CassandraHelper.instance().getCassandraIndexFromStoreHouse(
					sIndex, sKeyValue, sCursor, iCount, bSortedResult);
		} else {
			RestClientx restClient = commonService.getRestClient();
			try {
				String storeHouseCassandraURI = getStoreHouseURL();
				// get rid of storehouse resource
				storeHouseCassandraURI = storeHouseCassandraURI.substring(0,
						storeHouseCassandraURI.indexOf("/storehouse"));
				// append storehouse mgr index resource
				storeHouseCassandraURI += cassandraIndexContextRoot + sIndex + "/" + sKeyValue;
				// Spaces in the index or key become %20 so the URI stays valid.
				storeHouseCassandraURI = fixSpaceURI(storeHouseCassandraURI);

				// check the status
				int status = -1;
				JSONObject getResultJSON = new JSONObject();

				ClientResponse clientResponse;
				// Paging loop: each request sends StorehouseFetchCount when iCount is positive,
				// StorehouseCursor when the cursor is not blank, and always StorehouseSortedList;
				// status stays -1 until the first response.
				if ("ISecurityMembership".equals(sIndex)) {
					String _sCursor = sCursor;
					int _count = 0;
					JSONArray jArray = new JSONArray();
					// loop until fullfill
					while (true) {
						Resource resource = restClient.resource(storeHouseCassandraURI);

						// set up max & cursor
						if (iCount > 0)
							resource.header("StorehouseFetchCount",
									String.valueOf(iCount));

						if (_sCursor != null && _sCursor.trim().length() > 0)
							resource.header("StorehouseCursor",
									_sCursor);

						resource.header("StorehouseSortedList",
								"true");

						// get result
						clientResponse = resource.accept("application/json")
								.get();

						// check the status, criteria is set
						if (status == -1) {
							// Only the first page's status is checked; a non-200 first page leaves
							// jArray empty and ends the loop.
							status = clientResponse.getStatusCode();

							if (logger.isLoggable(Level.FINER))
								logger.logp(
										Level.FINER,
										CLASS_NAME,
										METHOD,
										"mpCursor: " + _sCursor
												+ ". first response status code: "
												+ status);

							if (status != HttpURLConnection.HTTP_OK)
								break;
						} else if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASS_NAME, METHOD,
									"tmpCursor: " + _sCursor);
						}

						// handling result (append it)
						JSONArray _array = JSONArray
								.parse(clientResponse
										.getEntity(String.class));
						// A null or empty page ends the loop; otherwise its elements are appended
						// in order.
						if (_array != null) {
							int _size = _array.size();
							_count = _size;

							if (_size > 0) {
								jArray.addAll(_array);

								// The next cursor is the key of the last element; if that object
								// had several keys, whichever the key set yields last wins.
								JSONObject _getResltJSON = (JSONObject) _array
										.get(_array.size() - 1);

								// the cursor is the key of the last element
								// (every element has only 1 key)
								for (Object key : _getResltJSON.keySet())
									_sCursor = (String) key;

								// translate count->block, we assume:
								// block -1,0, only get SH manager default
								// block (500)
								// block >=1, iterating to get all records
								if (iCount < 1) {
									// With no positive count the loop repeats only while pages
									// come back full. Example: pages of 500, 500 and 120 rows take
									// three requests and collect 1120 rows.
									if (_size < 500)
										break;
								} else // count >= 1
								{
									// SH manager max row fetching is 500.
									// we have to iterate,...
									// stop command is : (1) we fullfill the
									// count, _count<=500
									if (iCount > 500) {
										// Example with iCount 1200: the first request asks for
										// 1200 and gets 500, leaving 700; the second gets 500,
										// leaving 200; the third asks for 200 and the loop stops,
										// collecting at most 1200 rows. A counted request
										// returning fewer than 500 rows stops at once.
										if (iCount <= 500)
											break; // impossible here

										// (2) we have un-enough records,
										// _count<500
										if (_count == 500) {
											iCount -= 500;
											continue;
										} else
											break;
									} else
										break;

								}
							} else
								break; // _size <=0, bail out
						} else
							break; // _array==null, bail out

					}

					// append all JSON object in to map
					if (bSortedResult) {
						// The sorted form keeps page order as {"sorted": [{k: v}, ...]}; the
						// unsorted form merges every single-key object into one JSON object, where
						// a key repeated on a later page overwrites the earlier value.
						getResultJSON.put("sorted", jArray);
					} else {
						Iterator<JSONObject> jInter = jArray.iterator();
						while (jInter.hasNext()) {
							getResultJSON.putAll(jInter.next());
						}
					}
				} else // for non-ISecurityMembership
				{
					// Other indexes use a single GET with no paging headers, so sCursor, iCount
					// and bSortedResult have no effect on them.
					Resource resource = restClient.resource(storeHouseCassandraURI);

					clientResponse = resource.accept("application/json")
							.get();

					// check the status
					status = clientResponse.getStatusCode();

					if (status == HttpURLConnection.HTTP_OK) {
						getResultJSON = JSONObject
								.parse(clientResponse
										.getEntity(String.class));
					}
				}

				// form the feedback accordingly
				feedback.setStatus(status);
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CLASS_NAME, METHOD,
							"status code: " + status);

				// 200 returns the collected JSON; 404 is kept as the status but paired with an
				// empty object so callers can treat it as no entries; any other code stores the
				// body text as the error.
				if (status == HttpURLConnection.HTTP_OK)
					feedback.setResult(getResultJSON);
				else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					feedback.setResult(new JSONObject());
				} else {
					if (logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, CLASS_NAME, METHOD,
								"Error from StoreHouse request. Input parameters: indexName="
										+ sIndex
										+ ". keyName=" + sKeyValue
										+ ". cursor=" + sCursor
										+ ". fetchCount=" + iCount
										+ ". getSortedResult="
										+ bSortedResult);
					feedback.setError(clientResponse
							.getEntity(String.class));
				}
			} catch (final Exception ex) {
				// Any exception, including a body of the wrong JSON type, becomes status 500 with
				// the exception message.
				FFDCFilter.processException(ex, "com.ibm.purescale.security.StoreHouseHelper", "1035", this,
						new Object[] { sIndex, sKeyValue, sCursor, iCount, bSortedResult });
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"IOException caught. Input parameters: indexName="
									+ sIndex
									+ ". keyName=" + sKeyValue
									+ ". cursor=" + sCursor
									+ ". fetchCount=" + iCount
									+ ". getSortedResult=" + bSortedResult);

				feedback.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				feedback.setError(ex.getMessage());
			} finally {
				if (restClient != null)
					restClient.close();
			}
		}

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, sIndex + "/"
					+ sKeyValue + ". feedback=" + feedback);

		return feedback;
	}

	/**
	 * Replace all blank space with %20.<br>
	 * Valid SHManager uri :"namespace/shID"<br>
	 * Invalid SHMaanager uri:"namespace/sh name"
	 *
	 *
	 * @param uri
	 *
	 *            the uri that has space in it.
	 *
	 * @return String that has no space in it.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String fixSpaceURI(String uri) {
		// Only the space character is replaced. Example: ns/sh name becomes ns/sh%20name; a
		// literal % or other reserved characters pass through unchanged, and a null uri throws
		// NullPointerException.
		return uri.replace(" ", "%20");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UriBuilder getDeploymentUriBuilder() {
		// Every caller receives the same UriBuilder instance built in activate, and it is null
		// before activation.
		return deploymentUriBuilder;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean hasAccess(String id, char[] perms) {
		logger.logp(Level.FINE, CLASS_NAME, "hasAccess", "id: " + id + " perms: "
				+ perms.toString());
		return ((StorageServer) storageServerObj).hasAccess(id, perms);
	}
}
