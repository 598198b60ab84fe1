/*
 * Adapts an LDAP directory to the AbstractUserRegistry contract. Configuration properties arrive
 * through activate or modified and are kept in fields, while GlobalContext, AlpineLocation and
 * VaultService references are injected through set/unset pairs. Every directory operation goes
 * through createHelper, which checks the stored settings, initializes Certifier from the trust
 * store described in the global context, fetches the bind password from the vault and builds an
 * LDAPAuthenticationHelper. Each public operation then opens a DirContext from that helper, runs a
 * search, bind, password change or group-membership comparison, and closes the context in a
 * finally block, wrapping NamingException in UserServiceException. Group membership is matched by
 * comparing distinguished names case-insensitively after removing spaces that follow commas.
 */
package com.ibm.purescale.security.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.purescale.security.AbstractUserRegistry;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.purescale.security.ssl.Certifier;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.security.VaultService;
import com.ibm.ws.security.VaultServiceException;

import java.io.File;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.osgi.service.component.ComponentContext;

/**
 * LDAP user registry.
 */
public class LDAPUserRegistry extends AbstractUserRegistry {

	/**
	 * Used as the source class in every logp call and as the class identifier passed to
	 * FFDCFilter.processException.
	 */
	private static final String CLASS_NAME = LDAPUserRegistry.class.getCanonicalName();

	/**
	 * Bound to the message bundle so INFO calls can pass keys such as
	 * USERID_OR_PASSWORD_NOT_CORRECT that the logging framework localizes; the same bundle is read
	 * directly in authenticate to build exception text.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	private static final ResourceBundle bundle = logger.getResourceBundle();

	/* LDAP configuration parameters */
	public static final String PROVIDER_URL = "providerURL";
	/**
	 * Keys looked up in the component configuration; the constants also prefix the debug lines so
	 * each logged value shows its key.
	 */
	public static final String FACTORY_CLASS = "factoryClass";
	private static final String USER_SEARCH_PATTERN = "userSearchPattern";
	private static final String GROUP_SEARCH_PATTERN = "groupSearchPattern";
	private static final String USER_GROUP_SEARCH_PATTERN = "userGroupSearchPattern";
	private static final String GROUP_MEMBER_IDMAP = "groupmember.idmap";
	private static final String SECURITY_AUTHENTICATION = "securityAuthentication";
	private static final String BASE_DN = "baseDN";
	private static final String GROUP_BASE_DN = "groupBaseDN";
	private static final String BIND_DN = "bindDN";
	private static final String BIND_PASSWORD = "bindPassword";

	/**
	 * Connection settings written by activate and modified and read by createHelper on every
	 * operation, so a change applied through modified takes effect the next time a helper is
	 * built.
	 */
	private String providerURL;
	private String factoryClass;
	private String userSearchPattern;
	private String groupSearchPattern;
	private String userGroupPattern;
	private String baseDN;
	private String securityAuth;
	private String groupBaseDN;
	private String groupmemberidmap;
	private String bindDN;
	/**
	 * Holds the configured bindPassword value, which createHelper passes to
	 * VaultService.retrieveBlob when non-empty; the returned blob, not this field, is handed to
	 * the helper.
	 */
	private String vaultBindPassword;

	/* VaultService is used to access vault data */
	private VaultService vaultService = null;

	private static final String OBJECT_GUID = "objectGUID";

	/**
	 * Used when factoryClass is null or empty; createHelper writes this value back into
	 * factoryClass so later calls skip the fallback.
	 */
	private static String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private GlobalContext gc;
	private AlpineLocation alpineLocation;

	static final long serialVersionUID = -2466518262012352874L;

	/**
	 * Reads each setting from the component properties; any key missing from the dictionary leaves
	 * the field null, which createHelper later rejects for providerURL, userSearchPattern and
	 * baseDN.
	 */
	public void activate(ComponentContext context) {
		Dictionary<?, ?> config = context.getProperties();

		providerURL = (String) config.get(PROVIDER_URL);
		factoryClass = (String) config.get(FACTORY_CLASS);
		userSearchPattern = (String) config.get(USER_SEARCH_PATTERN);
		groupSearchPattern = (String) config.get(GROUP_SEARCH_PATTERN);
		userGroupPattern = (String) config.get(USER_GROUP_SEARCH_PATTERN);
		groupmemberidmap = (String) config.get(GROUP_MEMBER_IDMAP);
		baseDN = (String) config.get(BASE_DN);
		groupBaseDN = (String) config.get(GROUP_BASE_DN);

		// Falls back to the user base, e.g. groupBaseDN "" with baseDN "dc=example,dc=com" makes
		// group searches run under "dc=example,dc=com".
		if (groupBaseDN == null || groupBaseDN.equals("")) {
			groupBaseDN = baseDN;
		}
		bindDN = (String) config.get(BIND_DN);
		vaultBindPassword = (String) config.get(BIND_PASSWORD);

		securityAuth = (String) config.get(SECURITY_AUTHENTICATION);

		// The guard keeps the concatenations from running unless FINER is enabled; the bind
		// password value is not among the logged settings.
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "activate", PROVIDER_URL + "=" + providerURL);
			logger.logp(Level.FINER, CLASS_NAME, "activate", FACTORY_CLASS + "=" + factoryClass);
			logger.logp(Level.FINER, CLASS_NAME, "activate", USER_SEARCH_PATTERN + "=" + userSearchPattern);
			logger.logp(Level.FINER, CLASS_NAME, "activate", GROUP_SEARCH_PATTERN + "=" + groupSearchPattern);
			logger.logp(Level.FINER, CLASS_NAME, "activate", "userGroupPattern=" + userGroupPattern);
			logger.logp(Level.FINER, CLASS_NAME, "activate", BASE_DN + "=" + baseDN);
			logger.logp(Level.FINER, CLASS_NAME, "activate", BIND_DN + "=" + bindDN);
			logger.logp(Level.FINER, CLASS_NAME, "activate", GROUP_BASE_DN + "=" + groupBaseDN);
			logger.logp(Level.FINER, CLASS_NAME, "activate", GROUP_SEARCH_PATTERN + "=" + groupSearchPattern);
			logger.logp(Level.FINER, CLASS_NAME, "activate", "groupmemberidmap=" + groupmemberidmap);
			logger.logp(Level.FINER, CLASS_NAME, "activate", "securityAuth=" + securityAuth);
		}
	}

	/**
	 * Replaces the stored settings with the values from the updated map, applying the same
	 * groupBaseDN fallback as activate; because helpers are built per call, no connection has to
	 * be rebuilt here.
	 */
	public void modified(Map<?, ?> config) {
	
		providerURL = (String) config.get(PROVIDER_URL);
		factoryClass = (String) config.get(FACTORY_CLASS);
		userSearchPattern = (String) config.get(USER_SEARCH_PATTERN);
		groupSearchPattern = (String) config.get(GROUP_SEARCH_PATTERN);
		userGroupPattern = (String) config.get(USER_GROUP_SEARCH_PATTERN);
		baseDN = (String) config.get(BASE_DN);
		groupBaseDN = (String) config.get(GROUP_BASE_DN);
		if (groupBaseDN == null || groupBaseDN.equals("")) {
			groupBaseDN = baseDN;
		}
		bindDN = (String) config.get(BIND_DN);
		vaultBindPassword = (String) config.get(BIND_PASSWORD);
		securityAuth = (String) config.get(SECURITY_AUTHENTICATION);

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "modified", PROVIDER_URL + "=" + providerURL);
			logger.logp(Level.FINE, CLASS_NAME, "modified", FACTORY_CLASS + "=" + factoryClass);
			logger.logp(Level.FINE, CLASS_NAME, "modified", USER_SEARCH_PATTERN + "=" + userSearchPattern);
			logger.logp(Level.FINE, CLASS_NAME, "modified", GROUP_SEARCH_PATTERN + "=" + groupSearchPattern);
			logger.logp(Level.FINE, CLASS_NAME, "modified", "userGroupPattern=" + userGroupPattern);
			logger.logp(Level.FINE, CLASS_NAME, "modified", BASE_DN + "=" + baseDN);
			logger.logp(Level.FINE, CLASS_NAME, "modified", BIND_DN + "=" + bindDN);
			// The bind password is logged only as a fixed mask, never its configured value.
			logger.logp(Level.FINE, CLASS_NAME, "modified", BIND_PASSWORD + "=" + "XXXXXXXXXXXX");
			logger.logp(Level.FINE, CLASS_NAME, "modified", GROUP_BASE_DN + "=" + groupBaseDN);
			logger.logp(Level.FINE, CLASS_NAME, "modified", GROUP_SEARCH_PATTERN + "=" + groupSearchPattern);
			logger.logp(Level.FINE, CLASS_NAME, "modified", "groupmemberidmap=" + groupmemberidmap);
			logger.logp(Level.FINE, CLASS_NAME, "modified", "securityAuth=" + securityAuth);
		}
	}
	
	/**
	 * The reference is kept for createHelper, which reads the SSL trust store settings from it on
	 * each call.
	 */
	protected void setGlobalContext(GlobalContext gc) {
		this.gc = gc;
	}
	/**
	 * Clears the field only when the departing instance is the one held, so an unset arriving
	 * after a newer set does not erase the replacement.
	 */
	protected void unsetGlobalContext(GlobalContext gc) {
		if (this.gc == gc)
			this.gc = null;
	}

	/**
	 * The location service is used by createHelper to resolve the trust store file under the
	 * shared resource directory.
	 */
	protected void setAlpineLocation(AlpineLocation alpineLocation) {
		this.alpineLocation = alpineLocation;
	}

	/**
	 * Same identity check as unsetGlobalContext, so only the currently held instance is cleared.
	 */
	protected void unsetAlpineLocation(AlpineLocation alpineLocation) {
		if (this.alpineLocation == alpineLocation)
			this.alpineLocation = null;
	}

	/**
	 * Set and unset VaultService
	 */
	protected void setVaultService(VaultService _vaultService) {
		// debugging
		final String METHOD = "setVaultService";

		// createHelper refuses to build a helper while this is null, so every LDAP operation fails
		// with UserServiceException until a service is bound.
		vaultService = _vaultService;

		if ((vaultService==null && logger.isLoggable(Level.FINE)) || logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "setVaultService: " + vaultService);
		}
	}

	protected void unsetVaultService(VaultService _vaultService) {
		// debugging
		final String METHOD = "unsetVaultService";

		// Identity comparison ensures a stale unset does not remove a newer service.
		if (vaultService == _vaultService) {
			vaultService = null;
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "unset VaultService to null");
			}
		}
	}

	/**
	 * Return the user registry name string
	 */
	@Override
	public String getName() {
		// This literal is also the user "type" that addExistingGroupMembers compares against, so
		// the two must stay identical.
		return "LDAPUserRegistry";
	}

	/**
	 * Change password
	 */
	@Override
	public boolean changePassword(String userid, String password) throws UserServiceException {
		// debugging
		final String METHOD = "changePassword";

		boolean ret;

		// Declared outside the try so the finally block can close whatever context was opened.
		DirContext context = null;
		try {
			LDAPAuthenticationHelper helper = createHelper();
			context = helper.initializeContext();

			// A false result is returned to the caller as is; only NamingException becomes a
			// UserServiceException.
			ret = helper.setPassword(context, userid, password);

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, (ret) ? "[LDAPLoginModule] change password succeeded" : "[LDAPLoginModule] change password failed");
			}

			return ret;

		} catch (NamingException e) {
			// The exception is recorded and wrapped; the finally block still closes the context
			// before the wrapper propagates.
			FFDCFilter.processException(e, CLASS_NAME, "248", this,
					new Object[] { userid });
			NamingException ne = e;

			throw new UserServiceException(ne);

		} finally {
			//
			// Ensure the context is closed.
			//
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					FFDCFilter.processException(e, CLASS_NAME, "254", this,
							new Object[] { userid });

					// An exception thrown from finally replaces any value being returned or
					// exception already in flight, so a close failure wins over the method's own
					// outcome.
					throw new UserServiceException(e);
				}
			}
		}
	}

	/**
	 * Create a new user by adding the userid to the DB
	 */
	@FFDCIgnore(Exception.class)
	@Override
	public String createUser(String userid, String password) throws UserServiceException {
		// searchUser yields the user's DN from LDAP, the literal "u-0" for the server user, or
		// null when nothing matches; only null leads to the 403 below.
		String uniqueName = searchUser(userid);
		if (uniqueName != null) {
			// Normalizes the DN so it can be compared with member DNs, e.g. " cn=Ann, ou=People,
			// dc=x" becomes "cn=Ann,ou=People,dc=x".
			uniqueName = uniqueName.trim().replaceAll(",\\ *", ",");

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "createUser", "User found and password is correct. UserDN=" + uniqueName);
			}
			// add user to DB
			JSONObject newUser = new JSONObject();
			newUser.put("userid", userid);
			// The registry record is created before any group lookup, so the user exists even when
			// the group synchronization below fails.
			String uuid = addUser(newUser);

			DirContext context = null;
			LDAPAuthenticationHelper helper = createHelper();
			try {
				// get all existing groups
				context = helper.initializeContext();

				// Every group already known to the user service is checked; its map key is used as
				// the LDAP group name to look up.
				SortedMap<String, String> groups = userService.listGroups(null, -1);
				for (Map.Entry<String, String> group : groups.entrySet()) {
					// check if the curUser is member of each LDAP group
					String groupName = group.getKey();
					// Queries member DNs for this one group; a null list means no members to
					// compare and the group is skipped.
					List<String> members = helper.getGroupMembersDN(context, groupName);
					if (members != null) {
						for (String memberDN : members) {
							// Applies the same trim and space removal as the user's DN so
							// formatting differences like "ou=x, dc=y" do not prevent a match.
							memberDN = memberDN.trim().replaceAll(",\\ *", ",");
							if (memberDN.equalsIgnoreCase(uniqueName)) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CLASS_NAME, "createUser", "adding " + userid + " to group " + groupName);
								}

								userService.addGroupMember(groupName, uuid);
								// Stops at the first matching member so the user is added to this
								// group at most once.
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "createUser", "User not found in the registry or password is NOT correct. userid=" + userid + ". uniqueName=" + uniqueName);
				}
				// ignore any exception; created user will be a no-group user
			} finally {
				// Closing happens even when group synchronization was abandoned; a close failure
				// turns the otherwise successful creation into a UserServiceException.
				if (context != null) {
					try {
						context.close();
					} catch (NamingException e) {
						FFDCFilter.processException(e, CLASS_NAME, "334", this, new Object[] { userid });
						throw new UserServiceException(e);
					}
				}
			}

			return uuid;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createUser", "User not found in the registry or password is NOT correct.");
		}

		// Reached only when searchUser returned null, so the message is formatted with a null
		// unique name and carries status 403.
		throw new UserServiceException(SecurityMessageConstants.getNLSMessage("USER_NOT_FOUND_OR_BAD_PW", new Object[] { userid, uniqueName }), 403);
	}

	/**
	 * Authentication against LDAP
	 */
	@Override
	public String authenticate(String userid, String password) throws UserServiceException {
		// authenticateLDAP returns the first unique name from the helper's bind, or null when the
		// credentials are rejected without a NamingException.
		String uniqueName = authenticateLDAP(userid, password);
		if (uniqueName != null) {
			// When the returned name equals the userid or is the literal "u-0", that name is
			// returned directly instead of being mapped through getUniqueID.
			if (uniqueName.equals(userid) || uniqueName.equals("u-0")) {
				// server user

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "authenticate", "Return server name.");
				}

				return uniqueName;
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "authenticate", "User found and password is correct.");
			}

			// For ordinary LDAP users the registry's own unique ID for the userid is returned, not
			// the LDAP name.
			return this.getUniqueID(userid);
		}

		logger.logp(Level.INFO, CLASS_NAME, "authenticate", "USERID_OR_PASSWORD_NOT_CORRECT", new Object[] { userid });

		String eMsg = bundle.getString("USERID_OR_PASSWORD_NOT_CORRECT");
		// Failed credentials give status 401 with the localized message formatted with the userid.
		throw new UserServiceException(MessageFormat.format(eMsg, userid), 401);
	}

	/**
	 * Authentication against LDAP
	 */
	private String authenticateLDAP(String username, String password) throws UserServiceException {
		// debugging
		final String METHOD = "authenticateLDAP";

		DirContext context = null;

		try {
			LDAPAuthenticationHelper helper = createHelper();
			context = helper.initializeContext();

			String[] uniqueName = (String[]) null;
			// The helper returns an array whose first element is used as the unique name; a null
			// array means the bind did not succeed.
			if ((uniqueName = helper.authenticate(context, username, password)) != null) {

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "[LDAPLoginModule] authentication succeeded");
				}

				return uniqueName[0];

			} else {
				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, CLASS_NAME, METHOD, "LDAP_AUTHEN_FAILED", new Object[] { username });
				}
			}

		} catch (NamingException e) {
			FFDCFilter.processException(e, CLASS_NAME, "397", this,
					new Object[] { username });
			NamingException ne = e;

			throw new UserServiceException(ne);
		} finally {
			//
			// Ensure the context is closed.
			//
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					FFDCFilter.processException(e, CLASS_NAME, "403", this,
							new Object[] { username });

					throw new UserServiceException(e);
				}
			}
		}

		// Reached only after a failed bind that raised no exception; closing in finally has
		// already run.
		return null;
	}

	/**
	 * Search user in LDAP registry
	 */
	private String searchUser(String username) throws UserServiceException {
		// debugging
		final String METHOD = "searchUser";

		// Server user lookup
		StoreHouseHelper shHelper = StoreHouseHelper.instance();
		// The server user is recognized before any LDAP configuration is checked, so it resolves
		// to "u-0" even when createHelper would fail.
		if (shHelper != null) {
			String serverUser = shHelper.getServerUser();
			if (serverUser.equals(username)) {
				return "u-0";
			}
		}

		DirContext context = null;

		try {
			LDAPAuthenticationHelper helper = createHelper();
			context = helper.initializeContext();

			String uniqueName = null;

			// The search result is returned unchanged; callers that compare DNs normalize it
			// themselves.
			if ((uniqueName = helper.search(context, username)) != null) {

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "[LDAPLoginModule] authentication succeeded");
				}

				return uniqueName;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "[LDAPLoginModule] authentication failed. username=" + username);
			}

		} catch (NamingException e) {
			FFDCFilter.processException(e, CLASS_NAME, "440", this,
					new Object[] { username });
			NamingException ne = e;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "[LDAPLoginModule] NamingException caught while processing username=" + username);
			}

			throw new UserServiceException(ne);
		} finally {
			//
			// Ensure the context is closed.
			//
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					FFDCFilter.processException(e, CLASS_NAME, "448", this,
							new Object[] { username });

					throw new UserServiceException(e);
				}
			}
		}

		return null;
	}

	/**
	 * Checks run in a fixed order and report the first missing key, e.g. providerURL set but
	 * userSearchPattern "" throws "Missing configuration parameter - userSearchPattern".
	 */
	private LDAPAuthenticationHelper createHelper() throws UserServiceException {
		if (providerURL == null || providerURL.length() == 0) {
			throw new UserServiceException("Missing configuration parameter - " + PROVIDER_URL);
		}
		if (userSearchPattern == null || userSearchPattern.length() == 0) {
			throw new UserServiceException("Missing configuration parameter - " + USER_SEARCH_PATTERN);
		}
		if (baseDN == null || baseDN.length() == 0) {
			throw new UserServiceException("Missing configuration parameter - " + BASE_DN);
		}
		// check vault
		if (vaultService == null) {
			// we can't authenticate the client without vault service
			throw new UserServiceException("VaultService is null");
		}

		if (factoryClass == null || factoryClass.length() == 0) {
			factoryClass = DEFAULT_INITIAL_CONTEXT_FACTORY;
		}
		
		// Get the SSL trust store settings
		String[] sslConfigValue = (String[]) gc.get("/config/SSL#truststore.pureScaleTrustStore");
		Map<String, String> sslConfigMap = stringArrayToMap(sslConfigValue);

		// Resolve the trust store file in the shared resource directory
		AlpineResource jksResource = alpineLocation.resolveResource("$(shared.resource.dir)/security/" +  sslConfigMap.get("location"));
		String keyStorePath = (new File(jksResource.toExternalURI())).getAbsolutePath();
		String password = sslConfigMap.get("password");
		// Certifier is reinitialized with the trust store path and password on every createHelper
		// call, before the helper is constructed.
		Certifier.initializeSetting(password, keyStorePath);

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "createHelper", "Certifier initialized with keyStorePath=" + keyStorePath);
		}

		LDAPAuthenticationHelper ldapHelper = null;
		// get bindPassword from vault
		try {
			String _v = null;
			// A non-empty configured value is exchanged for the vault blob; a null or empty value
			// is passed to the helper unchanged.
			if (vaultBindPassword != null && vaultBindPassword.length() != 0)
				_v = vaultService.retrieveBlob(vaultBindPassword);
			else
				_v = vaultBindPassword;

			// The constructor takes positional strings, so the argument order here must match its
			// parameter order exactly.
			ldapHelper = new LDAPAuthenticationHelper(providerURL, factoryClass, baseDN, groupBaseDN, userSearchPattern, groupSearchPattern, userGroupPattern, bindDN, _v, securityAuth,
					"com.ibm.purescale.security.ssl.PSSocketFactory");
		} catch (VaultServiceException e) {
			// Vault failures are recorded and rethrown as UserServiceException, so no helper is
			// returned without a retrieved password.
			FFDCFilter.processException(e, CLASS_NAME, "505", this, new Object[0]);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "createHelper", "Failed to retrieve credential in VaultService, error: " + e.getMessage(), e);
			}

			throw new UserServiceException(e);
		}

		return ldapHelper;
	}

	/**
	 * No DirContext is opened here; the helper's isGroupNameExist performs its own lookup.
	 */
	@Override
	public boolean isGroupExist(String groupName) throws UserServiceException {
		LDAPAuthenticationHelper lp = createHelper();
		return lp.isGroupNameExist(groupName);
	}

	/**
	 * Check whether user exist in user registry.
	 */
	@Override
	public boolean isUserExistInRegistry(String userid) throws UserServiceException {
		// debugging
		final String METHOD = "isUserExistInRegistry";
		// Stays false unless the search returns a non-empty name; an empty string counts as not
		// found.
		boolean result = false;
		DirContext context = null;

		try {
			LDAPAuthenticationHelper helper = createHelper();
			context = helper.initializeContext();

			String uniqueName = null;
			if ((uniqueName = helper.search(context, userid)) != null && uniqueName.length() != 0) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "[LDAPLoginModule] user " + userid + " found");
				}

				result = true;
			}

			if (!result && logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "[LDAPLoginModule] user " + userid + " not found");
			}

		} catch (NamingException e) {
			FFDCFilter.processException(e, CLASS_NAME, "560", this,
					new Object[] { userid });
			NamingException ne = e;

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "[LDAPLoginModule] Exception caught. userid=" + userid + ". Exception message=" + ne.getMessage(), ne);
			}

			// Directory errors are rethrown rather than reported as false, so callers can tell
			// "absent" from "unreachable".
			throw new UserServiceException(ne);
		} finally {
			//
			// Ensure the context is closed.
			//
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					FFDCFilter.processException(e, CLASS_NAME, "568", this,
							new Object[] { userid });

					throw new UserServiceException(e);
				}
			}
		}

		return result;
	}

	/**
	 * Add existing LDAP users to the specified group if the users are members of the existing LDAP group with the same group name
	 */
	@Override
	public void addExistingGroupMembers(String groupName) throws UserServiceException {
		// debugging
		final String METHOD = "addExistingGroupMembers";

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "groupName: " + groupName);
		}

		DirContext context = null;

		// Built before the try, so configuration and vault errors propagate directly instead of
		// passing through the generic catch below.
		LDAPAuthenticationHelper helper = createHelper();

		try {
			context = helper.initializeContext();

			// Only groups present in LDAP are synchronized; for others the method returns without
			// changes after closing the context.
			if (helper.isGroupNameExist(groupName)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "group exists in LDAP registry. groupName: " + groupName);
				}
				List<String> members = helper.getGroupMembersDN(context, groupName);
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "group members: " + members);
				}
				// An early return still runs the finally block, which closes the context.
				if (members == null) {
					return;
				}

				// get all registry users
				JSONArray usersArray = getUsers(false, null, -1, null);
				if (usersArray == null) {
					return;
				}

				// check if each existing user is a member in group members
				for (Object userObj : usersArray) {
					JSONObject jsonUser = (JSONObject) userObj;
					String userID = (String) jsonUser.get("userid");
					String uuid = (String) jsonUser.get("uuid");
					// The type is fetched for every user before the empty-userid check, so the
					// user service is queried even for entries that are then skipped.
					String userType = (String) userService.getLimitedUserInfo(uuid).get("type");
					if (userID == null || userID.trim().equals("")) {
						continue;
					}
					// Only users whose type equals the name returned by getName are searched in
					// LDAP; users from other registries are left alone.
					if (!"LDAPUserRegistry".equals(userType)) {
						continue;
					}

					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASS_NAME, METHOD, "existing LDAP user ID: " + userID);
					}

					String uniqueName = null;
					if ((uniqueName = helper.search(context, userID)) != null && uniqueName.length() != 0) {
						// found LDAP user; see if it is a member of group members
						uniqueName = uniqueName.trim().replaceAll(",\\ *", ",");

						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASS_NAME, METHOD, "check if user is a member: " + uniqueName);
						}

						for (String memberDN : members) {
							memberDN = memberDN.trim().replaceAll(",\\ *", ",");
							if (memberDN.equalsIgnoreCase(uniqueName)) {
								// Checking existing membership first keeps a repeated call from
								// adding the same user to the group twice.
								if (!userService.doesUserContainGroupByName(uuid, groupName)) {
									// add this existing LDAP user to the group
									if (logger.isLoggable(Level.FINEST)) {
										logger.logp(Level.FINEST, CLASS_NAME, METHOD, "adding " + userID + " to group " + groupName);
									}
									userService.addGroupMember(groupName, uuid);
								}
								// One matching DN is enough, so the member scan ends for this user
								// whether or not an add was needed.
								break;
							}
						}
					}
				} // for each user
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, CLASS_NAME, "634", this,
					new Object[] { groupName });
			Exception ne = e;

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Exception caught. groupName=" + groupName + ". Exception message=" + ne.getMessage(), ne);
			}
			throw new UserServiceException(ne);
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					FFDCFilter.processException(e, CLASS_NAME, "646", this,
							new Object[] { groupName });
					throw new UserServiceException(e);
				}
			}
		}
	}

	@Override
	public String resetPassword(String uuid) throws UserServiceException {
		// Every call fails with status 500; passwords for this registry are changed only through
		// changePassword.
		throw new UserServiceException("Reset Password is not allowed for LDAP registry", 500);
	}

	// store config array into a map
	private Map<String, String> stringArrayToMap(String[] array) {
		// The array must be non-null; iterating a null array throws NullPointerException before
		// any entry is read.
		Map<String, String> map = new HashMap<String, String>();

		for (String element: array) {
			// Entries without "=" or starting with it are skipped, e.g. "flag" and "=x" add
			// nothing.
			if (element != null && element.indexOf("=") > 0) {
				// Splitting on the first "=" only keeps later ones in the value, e.g. " password =
				// a=b " yields key "password" and value "a=b"; a repeated key keeps the last
				// value.
				String[] split = element.split(("="), 2);
				if (split != null && split.length == 2) {
					map.put(split[0].trim(), split[1].trim());
				}
			}
		}
		return map;
	}
}
