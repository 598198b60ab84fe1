/*
 * Extends the Wink REST client so each request can carry the X-IWD-Authorization endorsement
 * header and an optional Accept-Language value. The first runAs builds the header as JSON from the
 * first MaestroCredential token in a subject and a role list, while the second takes a ready-made
 * header string. Both run the caller's action and then reset the header to an empty string. Every
 * Resource this client creates passes through an optional ResourceCustomizer. close shuts down the
 * underlying HTTP connection manager, and finalize calls it if the caller never did.
 */
package com.ibm.maestro.common.http;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.common.i18n.CommonMessageConstants;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;

import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

public class RestClientx extends RestClient {
	private static final String CLASS_NAME = RestClientx.class
			.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,
			CommonMessageConstants.TR_RESOURCE_BUNDLE);
	/**
	 * Static, so one value is shared by every instance; while it is null, getDefaultSubject falls
	 * back to the current security subject.
	 */
	private static Subject _defaultSubject = null;
	/**
	 * Set only by close; finalize reads it to decide whether it still has to close the client.
	 */
	private boolean _isClosed;
	/**
	 * When non-null, both runAs methods pass it to acceptLanguage on the resource before running
	 * the action.
	 */
	private String _localeString = null;

	/**
	 * Applied by resource(URI) to each new Resource; while it is null, resources are returned as
	 * Wink built them.
	 */
	private ResourceCustomizer _rc;

	// Constants 
        public static final String PROXY_AUTHORIZATION_HEADER_USER_DATA = "userdata";
        public static final String PROXY_AUTHORIZATION_HEADER_TOKENS = "tokens";
        public static final String PROXY_AUTHORIZATION_HEADER_TEMPROLES = "temproles";
        public static final String PROXY_AUTHORIZATION_HEADER_DATE = "date";
        public static final String PROXY_AUTHORIZATION_HEADER_SIGNATURE = "signature";
        public static final String PROXY_AUTHORIZATION_HEADER_ENCRYPTED_DATA = "encrypted_data";
        /**
         * Both runAs methods write the header under this same name, given there as a literal.
         */
        public static final String PROXY_AUTHORIZATION_HEADER = "X-IWD-Authorization";
        public static final String PROXY_AUTHORIZATION_HEADER_TIMESTAMP_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
        public static final String PROXY_AUTHORIZATION_HEADER_TIMEZONE = "GMT";
        public static final String PROXY_AUTHORIZATION_HEADER_TIMESTAMP_FORMAT_UTC =  "yyyy-MM-dd'T'HH:mm:ss.S'Z'";
        public static final String PROXY_AUTHORIZATION_HEADER_TIMEZONE_UTC = "UTC";
        public static final long PROXY_AUTHORIZATION_HEADER_TIMEOUT = 1200000;
	static final long serialVersionUID = 7321297940945225567L;
 
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RestClientx(ClientConfig config) {
		super(config);
		_isClosed = false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void setDefaultSubject(Subject user) {
		_defaultSubject = user;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static Subject getDefaultSubject() {
		Subject user;
		// A subject set through setDefaultSubject takes precedence over whatever subject is
		// current on the thread.
		if (_defaultSubject != null) {
			user = _defaultSubject;
			if (_logger.isLoggable(Level.FINER)) {
				_logger.logp(Level.FINER, CLASS_NAME, "getDefaultSubject",
						"Using user-set default subject.");
			}
		} else {
			user = SecurityContextHelper.getCurrentSubject();
			if (_logger.isLoggable(Level.FINER)) {
				_logger.logp(Level.FINER, CLASS_NAME, "getDefaultSubject",
						"Using security.subject: " + user);
			}
		}

		return user;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setLocaleString(String localeString) {
		_localeString = localeString;
	}

	/**
	 * The header value is built before the action runs, so the action must issue its request on
	 * the same resource passed in here.
	 */
	@SuppressWarnings("unchecked")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ClientResponse runAs(Subject sub, JSONArray roles,
			Resource resource, PrivilegedExceptionAction<ClientResponse> action)
			throws Exception {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] entryArgs = { roles, resource, action };
			_logger.logp(Level.FINER, CLASS_NAME, "runAs", "Enter runAs: ",
					entryArgs);
		}

		// The finished header has the shape
		// {"userdata":{"tokens":[token],"temproles":[roles...]}}, and either key is left out when
		// its input is null.
		JSONObject endorsement = new JSONObject();
		JSONObject userData = new JSONObject();
		JSONArray rsaTokens = new JSONArray();

		if (sub != null) {
			if (userData.containsKey("tokens")) {
				rsaTokens = (JSONArray) userData.get("tokens");
			}

			MaestroCredential mCred;

			Set<MaestroCredential> cs = sub
					.getPrivateCredentials(MaestroCredential.class);
			Iterator<MaestroCredential> credIter = cs.iterator();
			// Only the first credential in set iteration order is used; a subject with no
			// MaestroCredential makes next() throw NoSuchElementException before any header is
			// set.
			mCred = credIter.next();
			Token token = mCred.getCredentialToken();

			// The token string is inserted at index 0, ahead of any entries already in the array.
			rsaTokens.add(0, token.toString());
			userData.put("tokens", rsaTokens);
		}

		if (roles != null) {
			// Roles are sent as strings, e.g. [3, "admin"] becomes ["3","admin"].
			JSONArray convertedRoles = convertJSONArrayToStringJSONArray(roles);
			userData.put("temproles", convertedRoles);
		}

		// With a null subject and null roles, the header is still sent, as {"userdata":{}}.
		endorsement.put("userdata", userData);
		resource.header("X-IWD-Authorization", endorsement.serialize());

		if (_logger.isLoggable(Level.FINER)) {
			_logger.logp(Level.FINER, CLASS_NAME, "runAs",
					"Header set with: " + userData.keySet());
		}

		if (_localeString != null) {
			if (_logger.isLoggable(Level.FINER)) {
				_logger.logp(Level.FINER, CLASS_NAME, "runAs",
						"Using locale: " + _localeString);
			}
			resource.acceptLanguage(_localeString);
		}

		ClientResponse result;
		try {
			result = action.run();
		} finally {
			// The reset happens in finally, so even a failed action does not leave this
			// endorsement on the resource for later requests made through it.
			resource.header("X-IWD-Authorization", "");
		}
		return result;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ClientResponse runAs(String endorsement, Resource resource,
			PrivilegedExceptionAction<ClientResponse> action) throws Exception {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] entryArgs = { resource, action };
			_logger.logp(Level.FINER, CLASS_NAME, "runAs", "Enter runAs: ",
					entryArgs);
		}

		// The argument is checked before the resource is touched, so a rejected call leaves the
		// resource's headers unchanged.
		if ((endorsement == null) || (endorsement.isEmpty())) {
			throw new IllegalArgumentException("No security header");
		}

		resource.header("X-IWD-Authorization", endorsement);

		if (_localeString != null) {
			if (_logger.isLoggable(Level.FINER)) {
				_logger.logp(Level.FINER, CLASS_NAME, "runAs",
						"Using locale: " + _localeString);
			}
			resource.acceptLanguage(_localeString);
		}
		ClientResponse result;
		try {
			result = action.run();
		} finally {
			resource.header("X-IWD-Authorization", "");
		}
		return result;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void finalize() throws Throwable {
		try {
			if (!_isClosed) {
				_logger.logp(Level.INFO, CLASS_NAME, "finalize",
						"RESTCLIENT_NOT_CLOSED");
				close();
			}
		} finally {
			super.finalize();
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void close() {
		_isClosed = true;

		// The cast requires the client to have been built with a GettableHttpClientConfig; any
		// other config type throws ClassCastException here, after _isClosed has already been set.
		GettableHttpClientConfig clientConfig = (GettableHttpClientConfig) getConfig();
		// Shutting down the connection manager releases its pooled connections, so requests
		// through this client are not expected to work afterwards.
		clientConfig.getHttpClient().getConnectionManager().shutdown();


	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArray convertJSONArrayToStringJSONArray(JSONArray origJSONArray) {
		JSONArray newJSONArray = new JSONArray();

		Iterator<Object> iterator = origJSONArray.iterator();

		while (iterator.hasNext()) {
            Object element = iterator.next();
			if (!(element instanceof String)) {
				newJSONArray.add(String.valueOf(element));
			} else {
				newJSONArray.add((String)element);
			}
		}
		return newJSONArray;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Resource resource(URI uri) {
		Resource resource = super.resource(uri);
		// If the customizer fails, the exception is reported to FFDC with the URI and then
		// rethrown wrapped in a RuntimeException, so no Resource is returned.
		if (this._rc != null)
			try {
				resource = _rc.preprocess(resource);
			} catch (Exception e) {
				Exception cause = e;
				FFDCFilter.processException(cause,
						"com.ibm.maestro.common.http.RestClientx", "290", this,
						new Object[] { uri });
				throw new RuntimeException(cause);
			}


		return resource;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Resource resource(String uri) {
		// URI.create throws IllegalArgumentException when the string is not a valid URI.
		return resource(URI.create(uri));
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Resource resource(String uri, ResourceCustomizer rc) {
		// The given customizer replaces the instance one for this call only, and the finally block
		// restores the previous one even if creating the resource throws.
		ResourceCustomizer oldRc = getResourceCustomizer();
		setResourceCustomizer(rc);
		Resource resource = null;
		try {
			resource = resource(uri);
		} finally {
			setResourceCustomizer(oldRc);
		}
		return resource;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ResourceCustomizer getResourceCustomizer() {
		return this._rc;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setResourceCustomizer(ResourceCustomizer _rc) {
		this._rc = _rc;
	}
}
