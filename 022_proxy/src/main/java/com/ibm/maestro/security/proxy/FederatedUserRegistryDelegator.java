/*
 * Implements the federated user registry by forwarding user and group operations to a remote REST
 * service under the "sts" root, whose base address comes from the storehouse URL. The component
 * runtime injects a CommonService, which supplies the REST clients, and a UserService, whose
 * server subject doesUserExist and getUsers need, so both must be bound before those calls. Each
 * remote method builds a URI from the cached base, picks a client based on whether a subject is on
 * the current thread, sends one request and checks the status code. Most methods turn an
 * unexpected status into a UserServiceException carrying the response message and code, and every
 * client is closed in a finally block.
 */
package com.ibm.maestro.security.proxy;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.purescale.security.FederatedUserRegistry;
import com.ibm.purescale.security.SecurityUserRegistry;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.osgi.service.component.ComponentContext;

public class FederatedUserRegistryDelegator implements FederatedUserRegistry {
	/**
	 * Class name passed to every logp call as the source class.
	 */
	private static String CLASS_NAME = FederatedUserRegistryDelegator.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	private static final String URI_ROOT = "sts";

	private static final String URI_SEG1 = "tokens";

	private static final String URI_SEG2 = "users";

	private static final String URI_SEG2GROUPS = "groups";

	private static final String URI_SEG3 = "registrytype";

	private CommonService commonService;

	private UserService userService;

	/**
	 * Cached base address ending just before "storehouse"; null or empty means it has not been
	 * computed yet.
	 */
	private String storehouseURL;

	/**
	 * Default constructor
	 */
	public FederatedUserRegistryDelegator() {
	}

	/** DS activation **/
	protected void activate(ComponentContext context) throws java.lang.Exception {
		// Only traces entry; no state is set up on activation.
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "activate", "");
		}
	}

	/** DS deactivation **/
	protected void deactivate(ComponentContext context) throws java.lang.Exception {
	}

	protected void setCommonService(CommonService commonService) {
		this.commonService = commonService;
	}

	/**
	 * Clears the reference only when the instance being unbound is the one held, so a replacement
	 * bound before the old one is unbound is kept.
	 */
	protected void unsetCommonService(CommonService commonService) {
		if (this.commonService == commonService) {
			this.commonService = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUserService(UserService service) {
		// Holds the service whose server subject doesUserExist and getUsers put on the thread;
		// those two calls fail on a null reference until this is set.
		this.userService = service;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject authenticate(String userid, String password) throws UserServiceException {
		// Sends validate=false; a non-OK reply is not an exception here but comes back as an empty
		// JSON object.
		JSONObject userInfo = doRemoteAuthenticate(false, userid, password);
		return userInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean changePassword(String uuid, String password) throws UserServiceException {

		// Targets sts/tokens/users/{uuid}/password; resetPassword uses the same path but with an
		// empty body and a different expected status.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, uuid, "password")
				.build().toString();

		JSONObject payload = new JSONObject();
		payload.put("password", password);

		ClientResponse resp = null;
		boolean result = false;
		// With a subject on the thread the no-argument client is used, otherwise the variant
		// taking null; the same choice is repeated in most methods below.
		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);

		try {
			resp = client.resource(uri).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(payload);

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			JSONObject resultJSON = resp.getEntity(com.ibm.json.java.JSONObject.class);

			// The reply must hold a Boolean under "result"; if that entry is missing, unboxing it
			// throws a NullPointerException instead of returning false.
			result = ((Boolean) resultJSON.get("result")).booleanValue();
		} finally {
			client.close();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject createUser(String userid, String password, String type) throws UserServiceException {

		// The new user's path segment is the user ID itself, unlike the uuid used by
		// changePassword, removeUser and resetPassword.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, userid)
				.build().toString();

		JSONObject paylod = new JSONObject();
		paylod.put("password", password);
		paylod.put("type", type);

		ClientResponse resp = null;
		JSONObject result = null;
		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);

		try {
			resp = client.resource(uri).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(paylod);

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "createUser", "Failed to create user: " + userid + " return code: " + statusCode);
				}
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			// The whole JSON body from the service is returned unchanged.
			result = resp.getEntity(com.ibm.json.java.JSONObject.class);
		} finally {
			client.close();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean doesUserExist(String userid) throws UserServiceException {
		// Uses the tokens path, whereas isUserIDExistInRegistry asks the admin userregistry path
		// and keeps the caller's subject.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, userid)
				.build().toString();

		boolean result = false;

		// Issue the request under the server subject.
		try {
			// The request runs as the server subject whatever the caller is; the finally below
			// clears the thread's subject, so the thread leaves with no current subject even if
			// one was set before the call.
			SecurityContextHelper.setCurrentSubject(userService.getServerSubject());

			RestClientx client = commonService.getRestClient();
			try {
				ClientResponse resp = client.resource(uri).head();

				int statusCode = resp.getStatusCode();
				// 200 means the user exists and 404 means it does not; any other code becomes a
				// UserServiceException.
				if (statusCode == HttpServletResponse.SC_OK) {
					result = true;
				} else if (statusCode != HttpServletResponse.SC_NOT_FOUND) {
					throw new UserServiceException(resp.getMessage(), statusCode);
				}
			} finally {
				client.close();
			}
		} finally {
			SecurityContextHelper.removeCurrentSubject();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getActiveUserRegistryName() throws UserServiceException {
		// GET on sts/tokens/registrytype; the body is read as plain text even though JSON is
		// requested.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG3)
				.build().toString();

		String result = null;
		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);

		try {
			ClientResponse resp = client.resource(uri).accept(MediaType.APPLICATION_JSON).get();

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			result = resp.getEntity(String.class);
		} finally {
			client.close();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUniqueID(String userid) throws UserServiceException {
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, userid)
				.build().toString();

		String result = null;
		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);

		try {
			// The type=username query asks the service to treat the path segment as a user name
			// and return its unique ID as the response text.
			ClientResponse resp = client.resource(uri)
					.queryParam("type", "username")
					.get();

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}
			result = resp.getEntity(String.class);
		} finally {
			client.close();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserID(String uuid) throws UserServiceException {
		final String METHOD = "getUserID";

		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, uuid)
				.build().toString();

		String result = null;
		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);

		// Any failure, including the UserServiceException thrown for a non-200 status, is caught
		// below; the uuid itself is then returned, so callers never see an exception from this
		// method.
		try {
			ClientResponse resp = client.resource(uri).get();

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			result = resp.getEntity(String.class);
		} catch (Exception exception) {
			FFDCFilter.processException(exception, "com.ibm.maestro.security.proxy.FederatedUserRegistryDelegator", "228", this,
					new Object[] { uuid });
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Unexpected exception during uuid conversion. uuid=" + uuid,
						exception);
			}
			result = uuid;
		} finally {
			client.close();
		}

		return result;
	}

	/** not supported */
	@Override
	public Map<String, SecurityUserRegistry> getUserRegistries() {
		// Unlike the other methods, these two registry queries are not forwarded and always throw.
		throw new UnsupportedOperationException();
	}

	/** not supported */
	@Override
	public List<String> getActiveUserRegistryNames() {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONArray getUsers(boolean includeCbadmin, String cursor, int fetchCount, String sortBy) throws UserServiceException {

		JSONArray result = null;
		try {
			String uri = UriBuilder.fromUri(getStoreHouseURL())
					.segment(URI_ROOT, URI_SEG1, URI_SEG2)
					.build().toString();

			// Issue the request under the server subject.
			SecurityContextHelper.setCurrentSubject(userService.getServerSubject());

			RestClientx client = commonService.getRestClient();

			try {
				// Options are added as raw matrix parameters without encoding; for example
				// includeCbadmin=false, cursor "abc", fetchCount 0 and sortBy null give
				// ".../sts/tokens/users;includeCbadmin=false;cursor=abc". A fetchCount of zero or
				// less and a null cursor or sortBy are left out.
				uri += ";includeCbadmin=" + String.valueOf(includeCbadmin);
				if (cursor != null) {
					uri += ";cursor=" + cursor;
				}
				if (fetchCount > 0) {
					uri += ";fetchCount=" + String.valueOf(fetchCount);
				}
				if (sortBy != null) {
					uri += ";sortBy=" + sortBy;
				}

				ClientResponse resp = client.resource(uri).accept(MediaType.APPLICATION_JSON).get();

				int statusCode = resp.getStatusCode();
				if (statusCode != HttpServletResponse.SC_OK) {
					throw new UserServiceException(resp.getMessage(), statusCode);
				}

				JSONObject resultJSON = resp.getEntity(com.ibm.json.java.JSONObject.class);

				// Only the "users" array of the reply is returned; if it is absent the result is
				// null.
				result = (JSONArray) resultJSON.get("users");
			} finally {
				client.close();
			}
		} finally {
			SecurityContextHelper.removeCurrentSubject();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeUser(String uuid) throws UserServiceException {
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, uuid)
				.build().toString();

		boolean result = false;

		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);
		try {
			// DELETE on sts/tokens/users/{uuid}; the reply must be 200 with a Boolean "result", as
			// in changePassword.
			ClientResponse resp = client.resource(uri).accept(MediaType.APPLICATION_JSON).delete();

			int statusCode = resp.getStatusCode();
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			JSONObject resultJSON = resp.getEntity(com.ibm.json.java.JSONObject.class);

			result = ((Boolean) resultJSON.get("result")).booleanValue();
		} finally {
			client.close();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String resetPassword(String uuid) throws UserServiceException {
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2, uuid, "password")
				.build().toString();

		JSONObject payload = new JSONObject();

		String password = null;

		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);
		try {
			// An empty JSON body asks the service to generate a new password, which is read from
			// the reply.
			ClientResponse resp = client.resource(uri).contentType(MediaType.APPLICATION_JSON).post(payload);

			int statusCode = resp.getStatusCode();
			// Success here is 201 Created, not the 200 checked elsewhere.
			if (statusCode != HttpServletResponse.SC_CREATED) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			JSONObject resultJSON = resp.getEntity(com.ibm.json.java.JSONObject.class);

			password = (String) resultJSON.get("password");
		} finally {
			client.close();
		}

		return password;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String validateUser(String userid, String password) throws UserServiceException {
		// Sends validate=true and returns the "uuid" entry; when the request is not OK the object
		// is empty, so there is nothing under that key to return.
		JSONObject userInfo = doRemoteAuthenticate(true, userid, password);
		return (String) userInfo.get("uuid");
	}

	/**
	 * Forward authenticate request to the remote repository.
	 * 
	 * @param isValidate
	 *            value of the validate query parameter.
	 * @param userid
	 *            the user ID.
	 * @param password
	 *            the password.
	 * @return JSON response, or an empty JSON object if the request did not return OK.
	 */
	private JSONObject doRemoteAuthenticate(boolean isValidate, String userid, String password) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "doRemoteAuthenticate", "userid: " + userid + ", isValidate: " + isValidate);
		}

		// Starts as an empty object so a non-OK status yields an empty result instead of an
		// exception; errors raised by the client itself still propagate.
		JSONObject jsonResponse = new JSONObject();

		JSONObject payload = new JSONObject();
		payload.put("user", userid);
		payload.put("password", password);

		Subject currentSub = SecurityContextHelper.getCurrentSubject();
		// The subject is read once and kept, so the client choice and the header decision below
		// use the same value.
		RestClientx client = (currentSub != null) ? commonService.getRestClient() : commonService.getRestClient(null);
		try {
			String uri = UriBuilder.fromUri(getStoreHouseURL()).segment(URI_ROOT, URI_SEG1, URI_SEG2).build().toString();

			// Both authenticate and validateUser POST to sts/tokens/users; only this query
			// parameter differs.
			Resource resource = client.resource(uri).queryParam("validate", isValidate ? "true" : "false");

			// add basic authentication header when there is no current subject
			if (currentSub == null) {
				// With no subject on the thread the credentials also travel as a Basic header,
				// "Basic " plus the Base64 of "userid:password"; getBytes uses the platform
				// default charset.
				String authInfo = userid + ":" + password;
				String authentication = new String(Base64.encodeBase64(authInfo.getBytes()));
				resource.header("Authorization", new String[] { "Basic " + authentication });
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "doRemoteAuthenticate", "Forward POST authenticate request to: " + uri
						+ "?validate=" + isValidate);
			}
			ClientResponse clientResponse = resource.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
					.post(payload);

			// Return JSON response in case of OK.
			if (clientResponse.getStatusCode() == HttpServletResponse.SC_OK) {
				jsonResponse = clientResponse.getEntity(JSONObject.class);
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "doRemoteAuthenticate", "jsonResponse: " + jsonResponse);
				}
			}
		} finally {
			client.close();
		}

		return jsonResponse;
	}

	/**
	 * This method will call into storehouse to check whether a group name exists in the user registry or not
	 * 
	 * @param groupName
	 *            the target group name
	 * @return true if the group name exists
	 * @throws UserServiceException
	 */
	@Override
	public boolean isGroupNameExistInRegistry(String groupName) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "isGroupNameExistInRegistry", "group: " + groupName);
		}

		// Checks sts/admin/userregistry/groups/{groupName} with HEAD, always using the no-argument
		// client regardless of the thread's subject.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, "admin", "userregistry", URI_SEG2GROUPS, groupName)
				.build().toString();

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "isGroupNameExistInRegistry", "issuing REST request: HEAD " + uri);
		}

		// Starts null so the finally only closes a client that was actually obtained.
		RestClientx client = null;
		try {
			boolean result = false;
			client = commonService.getRestClient();
			ClientResponse resp = client.resource(uri).head();

			int statusCode = resp.getStatusCode();
			// 200 maps to true and 404 to false; any other status becomes a UserServiceException.
			if (statusCode == HttpServletResponse.SC_OK) {
				result = true;
			} else if (statusCode == HttpServletResponse.SC_NOT_FOUND) {
				result = false;
			} else {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "isGroupNameExistInRegistry", groupName + (result ? " exists" : " does not exist"));
			}

			return result;
		} finally {
			if (client != null)
				client.close();
		}
	}

	/**
	 * This method will call into storehouse to check whether a user ID exists in the user registry or not
	 * 
	 * @param userid
	 *            the target user ID
	 * @return true if the user id exists
	 * @throws UserServiceException
	 */
	@Override
	public boolean isUserIDExistInRegistry(String userid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "isUserIDExistInRegistry", "user: " + userid);
		}

		// Same pattern as the group check but on sts/admin/userregistry/users/{userid}.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, "admin", "userregistry", URI_SEG2, userid)
				.build().toString();

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "isUserIDExistInRegistry", "issuing REST request: HEAD " + uri);
		}

		RestClientx client = null;
		try {
			boolean result = false;
			client = commonService.getRestClient();
			ClientResponse resp = client.resource(uri).head();

			int statusCode = resp.getStatusCode();
			if (statusCode == HttpServletResponse.SC_OK) {
				result = true;
			} else if (statusCode == HttpServletResponse.SC_NOT_FOUND) {
				result = false;
			} else {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "isUserIDExistInRegistry", userid + (result ? " exists" : " does not exist"));
			}

			return result;
		} finally {
			if (client != null)
				client.close();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addExistingGroupMembers(String groupName) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "addExistingGroupMembers", "groupName: " + groupName);
		}

		// PUT with no body to sts/tokens/groups/{groupName}; the method returns nothing, and only
		// a 200 counts as success.
		String uri = UriBuilder.fromUri(getStoreHouseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2GROUPS, groupName)
				.build().toString();

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "addExistingGroupMembers", "uri: " + uri);
		}

		RestClientx client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService
				.getRestClient(null);
		try {
			ClientResponse resp = client.resource(uri).put(null);

			int statusCode = resp.getStatusCode();
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "addExistingGroupMembers", "statusCode: " + statusCode);
			}
			if (statusCode != HttpServletResponse.SC_OK) {
				throw new UserServiceException(resp.getMessage(), statusCode);
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Returns the storehouse root URL.
	 * 
	 * @return the storehouse root URL.
	 */
	private String getStoreHouseURL() {
		// Computed once and reused; StoreHouseHelper is consulted again only while the cached
		// value is null or empty.
		if (storehouseURL == null || storehouseURL.equals("")) {
			String storehouseBaseURL = StoreHouseHelper.instance().getStoreHouseURL();
			// Keeps everything before the last "storehouse", so a base ending in ".../storehouse/"
			// becomes ".../", and the segments built elsewhere are added under it. If "storehouse"
			// does not occur, lastIndexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException.
			storehouseURL = storehouseBaseURL.substring(0, storehouseBaseURL.lastIndexOf("storehouse"));
		}
		return storehouseURL;
	}

}
