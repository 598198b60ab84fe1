package com.ibm.maestro.ui.user.rest;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection.Operation;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * User registry related operations.
 * 
 */
public class UserRegistryManager {

	/**
	 * The logger and the formatter share one message bundle, so keys such as "User.NotFound"
	 * resolve in both the log entry and the exception text.
	 */
	private static final String CLASS_NAME = UserRegistryManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");
	
	/** 
	 * Called when the user signs in to authenticate.  
	 * 
	 * @param userId user name
	 * @param password credential
	 * @see #validateUser(String, String)
	 * @return object map including token for subsequent operations; null on wrong password or unknown user
	 */
	public static Map<String, Object> authenticate(String userId, String password) {
		// Sign-in mode: the full decoded map is returned, not just a flag; null covers both a
		// wrong password and an unknown user.
		return validateUserCredentials(userId, password, true);
	}

	/**
	 * Validate user's credential.
	 * 
	 * @param userId user name
	 * @param password password
	 * @see #authenticate(String, String)
	 * @return true if the user's credential is valid
	 * @throws UnsupportedEncodingException
	 */
	public static boolean validateUser(String userId, String password) throws UnsupportedEncodingException {
		boolean result = false;
		Map<String, Object> validateResult = validateUserCredentials(userId, password, false);
		if (validateResult != null) {
			// Only the string "true" counts as validated; a Boolean true or any other value under
			// "validated" yields false, as does a null map from a 403 or 404.
			result = "true".equals(validateResult.get("validated"));
		}
		return result;
	}

	public static Map<String, Object> retrieveUserCredentials(String userId) {
		final String METHOD_NAME = "retrieveUserCredentials";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			String url = ConfigUtils.USER_SERVICE_URL + "name/" + InletEncoder.encodePath(userId) + "/token";
			int responseStatus = conn.requestService(url, Operation.GET);
			// Unlike the other lookups, 401 and 403 return null instead of throwing; any other
			// status and a malformed URL throw a plain RuntimeException rather than
			// MaestroDefaultException.
			switch (responseStatus) {
			case 401:
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.Token.Invalid");
				return null;
			case 403:
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.Token.Expired");
				return null;
			case 200:
				// The cast is unchecked; a body that is not a JSON object fails only where the map
				// is used.
				return (Map<String, Object>) conn.getDecodeResult();
			default:
				String errMsg = msgFormatter.getMessage("User.UnknownError", new Object[]{responseStatus});
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.UnknownError", responseStatus);
				throw new RuntimeException(errMsg);
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Validate user's credential against the token service of the user registry.  
	 * 
	 * @param userId user name
	 * @param encodedPassword password
	 * @param isSignIn true to indicate the user want to be authenticated.
	 * @see #authenticate(String, String)
	 * @return the decoded result if the user's credential is valid, null otherwise
	 */
	private static Map<String, Object> validateUserCredentials(String userId, String encodedPassword, boolean isSignIn) {
		final String METHOD_NAME = "validateUserCredentials";
		// Each call opens its own connection and closes it in the finally block, on success and on
		// every thrown error.
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();

		try {
			String authenticateUserURL = getUserURL(userId) + "/token";

			// Sign-in and plain validation hit the same endpoint and differ only in this query
			// flag. For user "alice" validation posts to USER_SERVICE_URL +
			// "alice/token?validate=true".
			if (!isSignIn) {
				authenticateUserURL += "?validate=true";
			}

			HashMap<String, String> authMap = new HashMap<String, String>();
			authMap.put("password", encodedPassword);

			conn.setRequestBody(authMap);
			conn.setContentType("application/json");

			int responseStatus = conn.requestService(authenticateUserURL, Operation.POST);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Registry.Authenticated", userId);
				return (Map<String, Object>) conn.getDecodeResult();
			case 403:
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.Registry.WrongPassword", userId);
				return null;
			case 404:
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound", userId);
				return null;
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleURISyntaxException(METHOD_NAME);
		} finally {
			conn.close();
		}
		// Reached only if the helpers stop throwing: every case above returns or throws, and both
		// handleUnexpectedError and handleURISyntaxException always throw.
		return null;
	}

	/**
	 * Logs the error message and throws exception.  
	 * 
	 * @param METHOD_NAME
	 * @param responseStatus
	 */
	private static void handleUnexpectedError(final String METHOD_NAME, int responseStatus) {
		String errMsg = msgFormatter.getMessage("User.UnknownError", new Object[]{responseStatus});
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.UnknownError", responseStatus);
		throw new MaestroDefaultException(responseStatus, errMsg);
	}

	/**
	 * A malformed URL is reported as status 400 in both the log and the MaestroDefaultException.
	 */
	private static void handleURISyntaxException(final String METHOD_NAME) {
		String errMsg = msgFormatter.getMessage("User.UnknownError", new Object[]{400});
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.UnknownError", 400);
		throw new MaestroDefaultException(400, errMsg);
	}

	/**
	 * Creates an user in user registry.  Throws an exception if the user already exists.
	 * 
	 * @param userId user name
	 * @param password user password
	 * @return true if create successfully
	 */
	public static boolean createUserRegistry(String userId, String password) {
		final String METHOD_NAME = "createUserRegistry";
		String createUserURL = ConfigUtils.USER_SERVICE_URL;
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			HashMap<String, String> userMap = new HashMap<String, String>();

			userMap.put("userid", userId);
			userMap.put("password", password);

			conn.setContentType("application/json");
			conn.setRequestBody(userMap);
			int responseStatus = conn.requestService(createUserURL, Operation.POST);
			switch (responseStatus) {
			// Creation is confirmed only by 201; a 200 falls through to the default branch and
			// throws.
			case 201:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Registry.Created", userId);
				return true;
			// A duplicate user id is surfaced as an illegal-argument error rather than returning
			// false.
			case 409:
				String errMsg = msgFormatter.getMessage("User.AlreadyExists", new Object[]{userId});
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.AlreadyExists", userId);
				throw new MaestroIllArgumentException(errMsg);
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
			}
		} finally {
			conn.close();
		}
		return false;
	}

	/**
	 * Removes an user from user registry
	 * 
	 * @param userId the user to be removed
	 * @return true if remove successfully, false otherwise
	 * @throws MaestroResourceNotFoundException throws it if the user is not found
	 * @throws UnsupportedEncodingException 
	 */
	public static boolean removeUser(String userId) throws MaestroResourceNotFoundException, UnsupportedEncodingException {
		final String METHOD_NAME = "removeUser";
		// Removal uses the regular connection, not the admin connection used by most other calls
		// here.
		ServiceConnection conn = ConnectionHelper.instance.getConnection();
		try {
			String removeUserURL = getUserURL(userId);

			int responseStatus = conn.requestService(removeUserURL, Operation.DELETE);
			switch (responseStatus) {
			case 200:
				// Removal succeeds only on 200; a 404 becomes MaestroResourceNotFoundException.
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeUser", "User.Registry.Deleted", userId);
				return true;
			case 404:
				String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{userId});
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "removeUser", "User.NotFound", userId);
				throw new MaestroResourceNotFoundException(errMsg);
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleURISyntaxException(METHOD_NAME);
		} finally {
			conn.close();
		}
		return false;
	}

	/**
	 * The user id is path-encoded before it is appended, so USER_SERVICE_URL is expected to end
	 * with a separator; every per-user URL is built on this prefix.
	 */
	private static String getUserURL(String userId) throws URISyntaxException {
		return ConfigUtils.USER_SERVICE_URL + InletEncoder.encodePath(userId);
	}

	/**
	 * @see #changeUserPassword(String, String) 
	 */
	public static void resetUserPassword(String userId, String password) throws MaestroResourceNotFoundException, UnsupportedEncodingException {
		// Password resets go through the admin connection, while changeUserPassword(String,
		// String) uses the regular one; the callee closes this connection.
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		changeUserPassword(userId, password, conn);
	}

	/**
	 * Changes the user's password.
	 * 
	 * @param userId user identifier
	 * @param newPassword the new password
	 * @throws MaestroResourceNotFoundException throws it if the use is not found
	 * @throws UnsupportedEncodingException
	 */
	public static void changeUserPassword(String userId, String newPassword) throws MaestroResourceNotFoundException,
	UnsupportedEncodingException {
		changeUserPassword(userId, newPassword, null);
	}

	/**
	 * Closes the connection in its finally block even when the caller supplied it, so a connection
	 * passed in here must not be reused afterwards. A null connection means the regular, non-admin
	 * connection is opened here.
	 */
	private static void changeUserPassword(String userId, String newEncodedPassword, ServiceConnection conn) throws MaestroResourceNotFoundException,
	UnsupportedEncodingException {
		final String METHOD_NAME = "changeUserPassword";
		if(conn == null) {
			conn = ConnectionHelper.instance.getConnection();
		}
		try {
			// The trailing slash is part of the password endpoint path.
			String changePasswordURL = getUserURL(userId) + "/password/";

			HashMap<String, String> passwordMap = new HashMap<String, String>();

			passwordMap.put("password", newEncodedPassword);

			conn.setContentType("application/json");
			conn.setRequestBody(passwordMap);
			int responseStatus = conn.requestService(changePasswordURL, Operation.POST);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "changeUserPassword", "User.Registry.PasswordUpdated", userId);
				break;
			case 404:
				String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{userId});
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "changeUserPassword", "User.NotFound", userId);
				throw new MaestroResourceNotFoundException(errMsg);
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleURISyntaxException(METHOD_NAME);
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns the registry type of the current user, caching it in the global context.
	 */
	public static String getCurrentUserRegistry() {
		// The first call queries the registry service and stores the answer under
		// "/app/UserRegistry". If the service returns a null body nothing is cached, so every
		// later call queries it again.
		String currentRegitry = (String) GlobalContext.zget("/app/UserRegistry", null);
		if (currentRegitry == null) {
			currentRegitry = getUserRegistryType();
			GlobalContext.zput("/app/UserRegistry", currentRegitry);
		}
		return currentRegitry;
	}

	/**
	 * Return the type of the user registry to which  the user belongs.
	 * 
	 * @return the type of the user registry at the moment.
	 */
	public static String getUserRegistryType() {
		final String METHOD_NAME = "getUserRegistryType";
		String getRegistryURL = ConfigUtils.REGISTRYTYPE_URL;
		String currentRegitry = null;
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			int responseStatus = conn.requestService(getRegistryURL, Operation.GET);
			switch (responseStatus) {
			case 200:
				currentRegitry = conn.getResultString();
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getUserRegistryType", "User.Registry.TypeRetrieved", currentRegitry);
				break;
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} finally {
			conn.close();
		}
		return currentRegitry;
	}

	/**
	 * Returns the URL of registry configuration REST service.
	 * @return URL
	 * @throws URISyntaxException
	 */
	private static String getRegistryConfigURL() throws URISyntaxException {
		return ConfigUtils.REGISTRY_CONFIG_URL;
	}

	/**
	 * Loads a user registry configuration for a certain registry type and name.
	 * @param registryType
	 * @param registryName
	 * @return the registry configuration
	 */
	public static Map<String, Object> loadRegistryConfiguration(String registryType, String registryName) {
		final String METHOD_NAME = "loadRegistryConfiguration";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "loading registry configuration for " + registryType + ":" + registryName);

		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			// The type and name are appended without encoding, unlike user ids, so they must
			// already be valid path segments. Type "ldap" and name "main" give REGISTRY_CONFIG_URL
			// + "/ldap/name/main".
			String uri = getRegistryConfigURL() + "/" + registryType  + "/name/" + registryName;

			int responseStatus = conn.requestService(uri, Operation.GET);
			switch (responseStatus) {
			case 200:
				Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Registry.ConfigRetrieved");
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

	/**
	 * Checks if the user exists in user registry.
	 * @param userId
	 * @return true if the user is found in the user registry
	 */
	public static boolean userExistsInRegistry(String userId) {
		final String METHOD_NAME = "userExistsInRegistry";
		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
		try {
			String url = ConfigUtils.USER_SERVICE_URL + "userregistry/" + InletEncoder.encodePath(userId);
			// HEAD under the "userregistry/" segment: 200 means present, 404 absent, and any other
			// status or a malformed URL throws instead of returning false.
			int responseStatus = conn.requestService(url, Operation.HEAD);
			switch (responseStatus) {
			case 404:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "userExistsInRegistry", "User.NotFound", userId);
				return false;
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "userExistsInRegistry", "User.AlreadyExists", userId);
				return true;
			default:
				handleUnexpectedError(METHOD_NAME, responseStatus);
				break;
			}
		} catch (URISyntaxException e) {
			handleUnexpectedError(METHOD_NAME, 400);
		} finally {
			conn.close();
		}
		return false;
	}

	/**
	 * Saves a user registry configuration with a certain registry type and name.
	 * @param registryType
	 * @param registryName
	 * @param config
	 * @return the registry configuration object
	 */
	public static Map<String, Object> saveRegistryConfiguration(String registryType, String registryName, Map<String, String> config) {
		final String METHOD_NAME = "saveRegistryConfiguration";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "saving registry configuration for " + registryType + ":" + registryName);

		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();

		try {
			conn.setRequestBody(config); 
			conn.setContentType("application/json");

			String uri = getRegistryConfigURL() + "/" + registryType  + "/name/" + registryName;

			int responseStatus = conn.requestService(uri, Operation.PUT);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Registry.ConfigSaved");
				return (Map<String, Object>) conn.getDecodeResult();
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

	/**
	 * Saves a user registry configuration.
	 * @param config
	 * @return the registry configuration object
	 */
	public static Map<String, Object> saveRegistryConfiguration(Map<String, Object> config) {
		final String METHOD_NAME = "saveRegistryConfiguration";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "saving registry configuration: " + config);

		ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();

		try {
			conn.setRequestBody(config); 
			conn.setContentType("application/json");

			String uri = getRegistryConfigURL();
			int responseStatus = conn.requestService(uri, Operation.PUT);
			switch (responseStatus) {
			case 200:
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Registry.ConfigSaved");
				return (Map<String, Object>) conn.getDecodeResult();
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
