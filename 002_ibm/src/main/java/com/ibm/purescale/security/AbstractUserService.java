/*
 * Supplies the shared user, group and role logic behind UserService as an OSGi component whose
 * activate, set and unset callbacks record the configuration and injected services. Identity
 * operations such as authenticate, create, remove and id lookup go to the FederatedUserRegistry.
 * User roles and group names live as "roles" and "groups" arrays in the user data read through
 * getUserDataDetailWithProfile and written through replaceUserDataDetail. Group roles live in
 * group info saved through updateGroup. A cached static server Subject can be put on the thread by
 * setAdminAccess and must be cleared by undoAdminAccess.
 */
package com.ibm.purescale.security;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.loginservice.UserTokenLoginService;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.purescale.security.internal.UserServiceHelper;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.VaultService;
import com.ibm.ws.security.VaultServiceException;
import com.ibm.ws.security.token.Token;
import com.ibm.ws.security.token.TokenException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * ABSTRACT Implementation of the UserService
 */
public abstract class AbstractUserService implements UserService {
    /**
     * Used as the source class name in every logp call and every FFDC report made by this class.
     */
    private static final String CLASS_NAME = AbstractUserService.class.getCanonicalName();

    /**
     * Logs through a resource bundle, so localized messages can be resolved by key; level checks
     * guard every call to avoid building strings needlessly.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    
    /** Default token life is 24 hours */
    private static final long DEFAULT_LIFE_TIME = 24 * 60 * 60 * 1000;
    
    protected static final String LDAPUSERREGISTRY = "LDAPUserRegistry";
    
    protected static long DEFULT_GROUP_TIMESTAMP = -1l;

    /**
     * Component properties captured in activate; getStoreHouseURL and getServerID read it
     * directly, so both need activate to have run first.
     */
    private Dictionary<?, ?> config = null;
    private GlobalContext globalContext = null;
    private BundleContext bundleContext;
    /**
     * Released in deactivate only when non-null.
     */
    private ServiceReference tokenServiceReference;
    /**
     * Kept from setStorageServer so activate can resolve it if the reference arrives before the
     * component context exists.
     */
    private ServiceReference storageServerRef;
    /**
     * The StorageServer resolved from storageServerRef; it is given a UserServiceHelper that wraps
     * this service.
     */
    private Object storageServerObj;
    /**
     * Non-null once activate has run; setStorageServer uses this to decide whether it can resolve
     * the service at once.
     */
    private ComponentContext context;
    
    /** This should be obtained ONLY by the getServerSubject() method. DO NOT USE DIRECTLY */
    private static Subject serverSubject = null;
    
    /**
     * Supplies both the owning process token and the owning process private key, each looked up
     * through globalContext.
     */
    protected RSAUtils rsaUtils = new RSAUtils();
    
    public static final String SECURITYSERVER_URL_CONFIG_NAME = "securityserver.url";
    
    /**
     * Injected by setCommonService and handed out unchanged by getCommonService.
     */
    protected CommonService commonService;
    
    /**
     * Read by fixPasswords to store and retrieve vaulted values; set and unset under this object's
     * lock.
     */
    private VaultService vaultService;
    
    /**
     * Target of most identity calls; nearly every method that uses it dereferences it without a
     * null check, so it must be bound before those calls.
     */
    private FederatedUserRegistry federatedUserRegistry;
    
    protected AlpineLocation alpineLocation;
	/**
	 * ADMIN_SH_PREFIX and GROUP_SH_PREFIX form the leading path segments of storehouse locations,
	 * e.g. "admin/groups/<gid>/groupdata.json" from getGroupDataPath.
	 */
	protected static final String ADMIN_SH_PREFIX = "admin";
	protected static final String GROUP_SH_PREFIX = "groups";
	protected static final String MEMBERSHIP = "membership";
	/**
	 * This name and the id below are the pair listGroupsForUser adds for every existing user.
	 */
	protected static final String GROUP_EVERYONE_ID = "Everyone";
	protected static final String GROUP_EVERYONE_GUID = "g-0";

	/**
	 * Captures the component context, bundle context and properties, then resolves the
	 * StorageServer if its reference was bound earlier; when the reference comes later,
	 * setStorageServer does the resolution instead.
	 */
	public void activate(ComponentContext compcontext) throws InvalidSyntaxException {
        context = compcontext;
        bundleContext = compcontext.getBundleContext();
        config = compcontext.getProperties();
        if (logger.isLoggable(Level.FINEST)) {
        	// Don't log the "server.password" values
        	Hashtable tmpH = toHashtable(config);
        	// Stays null when config is null, so the log line then prints null.
        	Hashtable tmpH2 = null;
        	if( null != tmpH ){
        		// toHashtable may return config itself, so the copy is taken before removing
        		// "server.password" to keep the live configuration intact.
        		tmpH2 = (Hashtable)tmpH.clone();
        		tmpH2.remove("server.password");
        	}
	        logger.logp(Level.FINEST, CLASS_NAME, "activate", "config(without server.password): " + tmpH2);
        }
        // Set only when setStorageServer ran before activation; otherwise the later
        // setStorageServer call does this step.
        if (storageServerRef != null) {
	        // The helper registered on the StorageServer is built around this very instance, so
	        // the storage side can call back into this user service.
	        storageServerObj = context.locateService("StorageServer", storageServerRef);
	        ((StorageServer)storageServerObj).setUserHelper(new UserServiceHelper(AbstractUserService.this));
        }
	}
	/**
	 * Replaces the stored context with the one passed in before using it to release the token
	 * service reference.
	 */
	protected void deactivate(ComponentContext cxt) {
		context = cxt;
		if (tokenServiceReference != null) {
			// Gives back the service obtained for this reference so the bundle's use count falls.
			context.getBundleContext().ungetService(tokenServiceReference);
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "deactivate", "deactivate");
		}		
	}	

	/**
	 * The stored GlobalContext is what rsaUtils receives when fetching the own token and the
	 * private key.
	 */
	protected void setGlobalContext(GlobalContext gc) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setGlobalContext", "Set GlobalContext: " + gc);
		}
		globalContext = gc;
	}
	/**
	 * Clears only when the unbound instance is the one held, so a late unset of an older reference
	 * does not wipe a newer one; the same pattern repeats in the other unset methods.
	 */
	protected void unsetGlobalContext(GlobalContext gc) {
		if (globalContext == gc){
			globalContext = null;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unsetGlobalContext", "Unset GlobalContext: " + globalContext);
			}
		}
		
	}
    /** Store the reference until the activate method is called. */
	protected void setStorageServer(ServiceReference ssRef) {
		// The reference is stored whether or not the component is active, so activate can still
		// use it.
		storageServerRef = ssRef;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setStorageServer", "ServiceReference: " + ssRef);
		}
		// After activation the service is resolved here at once, matching what activate does for a
		// reference bound earlier.
		if (context != null) {  // already been initialized
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "setStorageServer", "ServiceReference set: " + ssRef);
			}
		    // Resolution repeats for each rebinding, so the new StorageServer also gets a
		    // UserServiceHelper for this instance.
		    storageServerObj = context.locateService("StorageServer", storageServerRef);
		    ((StorageServer)storageServerObj).setUserHelper(new UserServiceHelper(AbstractUserService.this));
		}
	}
	/**
	 * Needs context to be set, so it relies on activate having run; it releases the stored
	 * reference, not the parameter.
	 */
	protected void unsetStorageServer(ServiceReference ssRef) {
		// Releases whichever reference was last stored by setStorageServer before forgetting it.
		context.getBundleContext().ungetService(storageServerRef);
		storageServerRef = null;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "unsetStorageServer", "Unset StorageServer reference: " + storageServerRef);
		}
	}

	/**
	 * No lock is taken here, unlike the vault and location setters.
	 */
	protected void setCommonService(CommonService commonService) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setCommonService", "Set CommonService: " + commonService);
		}
		this.commonService = commonService;
	}
	/**
	 * Clears the field only when the same CommonService instance is unbound.
	 */
	protected void unsetCommonService(CommonService commonService) {
		if (this.commonService == commonService){
			this.commonService = null;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unsetCommonService", "Unset CommonService: " + this.commonService);
			}
		}
	}

	/**
	 * Set this service as a member of the Federated User Registry
	 * @param fedUserRegistry
	 */
	protected void setFederatedUserRegistry(FederatedUserRegistry fedUserRegistry) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setFederatedUserRegistry", "Set FederatedUserRegistry: " + fedUserRegistry);
		}
		// register this User Service as one of the Federated User Registries
		fedUserRegistry.setUserService(this);
		// This service is registered with the registry before the field is set; createUser repeats
		// that registration before each creation.
		this.federatedUserRegistry = fedUserRegistry;
	}	
	protected FederatedUserRegistry getFederatedUserRegistry() {
		return this.federatedUserRegistry;
	}
	protected void unsetFederatedUserRegistry(FederatedUserRegistry fedUserRegistry) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "unsetFederatedUserRegistry", "Unset FederatedUserRegistry: " + fedUserRegistry);
		}			
		// Same identity check as the other unset methods, so only the bound registry is forgotten.
		if (this.federatedUserRegistry == fedUserRegistry) this.federatedUserRegistry = null;			
	}	

	/**
	 * Set vaultService
	 * @param vaultService
	 */
	protected synchronized void setVaultService(VaultService vaultService) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setVaultService", "Set VaultService: " + vaultService);
		}
		// Synchronized with unsetVaultService so the two callbacks don't interleave on this field.
		this.vaultService = vaultService;
	}	
	/**
	 * Only the currently held VaultService is cleared; after that fixPasswords cannot reach a
	 * vault.
	 */
	protected synchronized void unsetVaultService(VaultService vaultService) {
		if (this.vaultService == vaultService){
			this.vaultService = null;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unsetVaultService", "Unset VaultService: " + this.vaultService);
			}
		}
	}
	
	/**
	 * Set AlpineLocation
	 * @param alpineLocation
	 */
	protected synchronized void setAlpineLocation(AlpineLocation alpineLocation) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setAlpineLocation", "Set AlpineLocation: " + alpineLocation);
		}
		// Stored for subclasses through the protected field; nothing in this class reads it.
		this.alpineLocation = alpineLocation;
	}	
	protected synchronized void unsetAlpineLocation(AlpineLocation alpineLocation) {
		if (this.alpineLocation == alpineLocation){
			this.alpineLocation = null;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unsetAlpineLocation", "Unset AlpineLocation: " + this.alpineLocation);
			}
		}
	}

	/**
	 * Reads "securityserver.url" from the component properties; a missing or empty value raises a
	 * RuntimeException with the localized SH_URL_NOT_FOUND message instead of returning null.
	 */
	@Override
	public String getStoreHouseURL() {
		String configStorehouseURL = (String)config.get(SECURITYSERVER_URL_CONFIG_NAME);
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "getStoreHouseURL", "storehouseURL from config: " + configStorehouseURL);

		// A whitespace-only value counts as set, since only the empty string is rejected.
		if ( (configStorehouseURL != null) && !configStorehouseURL.equals("") )
			return configStorehouseURL;

		// Else the configuration is not set correctly - raise an error
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "getStoreHouseURL", "No StoreHouse URL found.");
		throw new RuntimeException(SecurityMessageConstants.getNLSMessage("SH_URL_NOT_FOUND", null));
	}
		
	protected String getStoreHouseBaseURL() {
		String storehouseURL = getStoreHouseURL();
		return storehouseURL.substring(0, storehouseURL.lastIndexOf("storehouse"));
	}	
	
	/**
	 * Builds the token attribute object and asks a fresh UserTokenLoginService to mint a token,
	 * returning its string form.
	 */
	@Override
	public String createUserRSAToken (String uuid, String userid) throws UserServiceException {
		final String METHOD = "createUserRSAToken";

		// A new login service is created for each call; no instance is cached.
		UserTokenLoginService userTokenLoginService = new UserTokenLoginService();
		
		try {
			// Attribute building runs first and may throw UserServiceException itself, which
			// propagates untouched.
			Token userToken = userTokenLoginService.createToken(getUserTokenAttributes(uuid, userid));
			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, METHOD, "Result userToken created. uuid: " + uuid);
			
			return userToken.toString();
		} catch (FailedLoginException e) {
			// The FFDC report records the uuid and userid alongside the failure.
			FFDCFilter.processException(e, CLASS_NAME, "264", this, new Object[] { uuid, userid });
			FailedLoginException fle = e;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Error while creating user token.  uuid: " + uuid + ". userid: " + userid, fle);
			// A failed token creation reaches the caller as a UserServiceException carrying status
			// 401.
			throw new UserServiceException(fle, 401);
		}
	}

	/**
	 * Assembles the attribute map for a user token: type, issue time, lifetime, the user's
	 * complete roles and group ids, the process private key, and fixed owner and issuer fields.
	 */
	private JSONObject getUserTokenAttributes(String uuid, String userid) throws UserServiceException {
		JSONObject tokenAttributes = new JSONObject();
		tokenAttributes.put("type", "user");
		// Issue time is stored as a decimal string of epoch milliseconds, e.g. "1700000000000".
		tokenAttributes.put("AT", String.valueOf(System.currentTimeMillis()));
		// Stored as a number: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
		tokenAttributes.put("expirationTime", DEFAULT_LIFE_TIME);
		JSONObject userGrpRoleAttributes = new JSONObject();
		JSONArray userRoles = new JSONArray();
		JSONArray userGroups = new JSONArray();
		//get user roles, including those from the user's groups
		userRoles.addAll(getUserRolesComplete(uuid));
		//get groups the user belongs to
		userGroups.addAll(getGroupsForUser(uuid));
		// Roles come from getUserRolesComplete, so they include roles inherited through groups,
		// not just direct ones.
		userGrpRoleAttributes.put("roles", userRoles);
		// Holds group ids, the values of listGroupsForUser, not group names.
		userGrpRoleAttributes.put("groups", userGroups);
		
		// Takes the second element of the array rsaUtils returns for the owning process.
		tokenAttributes.put("privateKey", rsaUtils.getOwningProcessPrivateKey(globalContext)[1]);
        //Obtain user ID/uuid
		tokenAttributes.put("userID", uuid);
		// "userID" carries the uuid while "userName" carries the login id; getServerSubject reads
		// "userID" back from its own token the same way.
		tokenAttributes.put("userName", userid);
		tokenAttributes.put("authorizationAttributes", userGrpRoleAttributes);
		// These four attributes are fixed literal values, identical for every user token.
		tokenAttributes.put("ownerProcessTypeID", "IT");
		tokenAttributes.put("ownerPublicKey", "IT");
		tokenAttributes.put("issuerProcessTypeID", "TS");
		tokenAttributes.put("issuerPublicKey", "TS");
		
		return tokenAttributes;
	}

	/**
	 * Returns group ids for the user; any UserServiceException is reported and swallowed, leaving
	 * an empty list.
	 */
	@Override
	public ArrayList<String> getGroupsForUser(String uuid){
		final String METHOD = "getGroupsForUser";
		
		ArrayList<String> groups = new ArrayList<String>(); 
		try {
			// The map is keyed by group name with group ids as values; for an existing user it
			// always holds the Everyone pair.
			Map<String, String> groupsMap = listGroupsForUser(uuid);
			// Only the ids are kept, so e.g. {dev=id1, Everyone=g-0} yields [id1, g-0] in map
			// order.
			groups.addAll(groupsMap.values());

		} catch (UserServiceException e) {
			// Failure is recorded through FFDC and the method still returns normally.
			FFDCFilter.processException(e, CLASS_NAME, "314", this, new Object[] { uuid });

			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Error while getting groups for a user.  Return empty group list. uuid=" + uuid);
		}
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User " + uuid + " is in Groups : " + groups);
		}
		return groups;
		
	}
	
	/**
	 * Returns only directly assigned roles, with no group roles; errors and unknown users both end
	 * in an empty list.
	 */
	@Override
	public ArrayList<String> getRolesForUser(String uuid){
		final String METHOD = "getRolesForUser";
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uuid " + uuid);
		}
		ArrayList<String> userRoles = new ArrayList<String>();
		
		try {
			// getUserRoles returns null for a user that does not exist, which the check below
			// turns into an empty list.
			Set<String> userRolesSet = getUserRoles(uuid);
			if (userRolesSet != null) {
				userRoles.addAll(userRolesSet);
			}
		} catch (UserServiceException e) {
			// Swallowed errors are reported through FFDC, then the empty list is returned.
			FFDCFilter.processException(e, CLASS_NAME, "337", this, new Object[] { uuid });
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Error while getting roles for a user.  Return empty role list. uuid=" + uuid);
		}
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uuid: " + uuid + ". Returning roles: " + userRoles);
		}
		return userRoles;
	}
	

	/**
	 *  Authentication
	 */
	@Override
	public JSONObject authenticate(final String userid, final String password) throws UserServiceException {
		final String METHOD = "authenticate"; 
		
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userid: " + userid);
		}
		
		// Check for user disabled before authenticating against registry
		if (isUserDisabledByName(userid)) {
			// Reached only when the user's info has loginDisabled equal to "true" in any case; the
			// login is refused with 401 before the registry sees the password.
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Attempted to login with a disabled user: " + userid);
			throw new UserServiceException(401);
		}
		
		// The registry's result is returned as is; null or empty means the credentials were
		// rejected.
		JSONObject result = getFederatedUserRegistry().authenticate(userid, password);
		// An empty JSON object is treated the same as no result.
		if(result == null || result.isEmpty()){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "userid: " + userid + ". Unauthorized.");

			// This rejection carries only a localized message, with no status code, unlike the
			// disabled-user case.
			throw new UserServiceException(SecurityMessageConstants.getNLSMessage("USERID_OR_PASSWORD_NOT_CORRECT", 
					new Object[] { userid }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.logp(Level.FINER, CLASS_NAME, METHOD, "userid: " + userid + ". result: " + result);
		}
		
		return result;

	}
	
	/**
	 * Looks the user up by login id and reads its loginDisabled flag; any exception during lookup,
	 * including an unknown user, leaves the answer false.
	 */
	protected boolean isUserDisabledByName (final String username){
		boolean disabled = false;
		
		try {
			// Goes through getUniqueID and getUserInfo, so the flag comes from the flattened user
			// info.
			JSONObject userInfoJSON = getUserInfoByName(username);
			if ( null != userInfoJSON ) {
				String loginDisabled = (String) userInfoJSON.get("loginDisabled");
				// Compared case-insensitively, so "TRUE" and "True" also disable; a missing flag
				// gives false.
				disabled = "true".equalsIgnoreCase(loginDisabled);
			}
		} catch (Exception e) {
			// The exception is reported and dropped, so lookup errors never block authentication.
			FFDCFilter.processException(e, CLASS_NAME, "387", this, new Object[] { username });
		}
		return disabled;
	}
	
	/**
	 *  Change user password
	 */
	
	@Override
	public boolean changePassword(final String uuid, final String password) throws UserServiceException{
		// Delegated entirely; the registry decides what the boolean means.
		return getFederatedUserRegistry().changePassword(uuid, password);
	}
	
	/**
	*  Create a user.
	*/
	@Override
	public JSONObject createUser(final String userid, final String password, final String type) throws UserServiceException{
		// register this User Service with the Federated User Registry again
		getFederatedUserRegistry().setUserService((UserService)this);
		// The registry chooses the type handling and builds the returned JSON.
		return getFederatedUserRegistry().createUser(userid, password, type);
	}
	
	/**
	 * Validates a user ID+password against the federated user registry.
	 * @param userid user ID
	 * @param password user password
	 * @return the registry's validation result
	 * @throws UserServiceException if the userid or password is not correct
	 */
	 @Override
	 public String validateUser(final String userid, final String password) throws UserServiceException {
		 final String METHOD = "validateUser"; 
			
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userid: " + userid);
		}

		// The registry's string is passed back on success; this layer only checks it for
		// blankness.
		String result = getFederatedUserRegistry().validateUser(userid, password);
		// Whitespace-only results count as failure, e.g. "  " is rejected just like null.
		if(result == null || result.trim().length() == 0){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "userid: " + userid + ". Unauthorized.");

			throw new UserServiceException(SecurityMessageConstants.getNLSMessage("USERID_OR_PASSWORD_NOT_CORRECT", 
					new Object[] { userid }));
		}
		
		return result;
	 }
	
	/**
	 * Remove user
	 */
	@Override
	public boolean removeUser(final String uuid) throws UserServiceException{
		// Delegated; removing roles or group membership is left to the registry.
		return getFederatedUserRegistry().removeUser(uuid);
	}
	
	/**
	 * Check if a user exists or not
	 */
	@Override
	public boolean doesUserExist(String uuid) throws UserServiceException {
		// Maps the uuid to a login id, then asks the registry by login id.
		String userid = getUserID(uuid);
		// A registry that echoes the uuid back as the login id is taken to mean no such user, e.g.
		// getUserID("abc") returning "abc" gives false.
		if(uuid != null && uuid.equals(userid)){
			// No user exists associated with this id
			return false;
		}
		// Check by the user ID
		return doesUserExistByName (userid);
	}
		
	@Override
	public boolean doesUserExistByName(String userID) throws UserServiceException {
		// Existence is decided by the registry by login id alone.
		return getFederatedUserRegistry().doesUserExist(userID);
	}
	

	/**
	 * Reset password
	 * @param uuid
	 * @throws UserServiceException
	 */
	@Override
	public String resetPassword(final String uuid) throws UserServiceException {
		// The registry generates and returns the new password value.
		return getFederatedUserRegistry().resetPassword(uuid);
	}
	
	@Override
	public JSONArray getUsers(boolean includeCbadmin, String cursor, int fetchCount, String sortBy) throws UserServiceException {
		// Paging and sorting arguments pass through unchanged; the registry defines what cursor
		// and fetchCount mean.
		return getFederatedUserRegistry().getUsers(includeCbadmin, cursor, fetchCount, sortBy);
	}
	
	/**
	 * Get the full data associated with a user.  Whatever is configured in the user data will be included in the user 
	 * information. 
	 */
	@Override
	public JSONObject getUserInfo(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserInfo", "Entered. uuid=" + uuid);
		}
		
		// Null, empty and whitespace-only uuids are all rejected before any data read.
		if ( uuid == null || uuid.trim().equals("") ){
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null));
		}

        // This method is getting the user data including the profile so that it can return all user information as one json object.
		JSONObject jsonUser = getUserDataDetailWithProfile(uuid);
		
		// User data lacking a "uuid" key is taken as an unknown user, and null is returned instead
		// of throwing.
		if (!jsonUser.containsKey("uuid")) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getUserInfo", "uuid=" + uuid + ". User not found.");
			}
			return null;
		}
		
		// Need to move group and role info into "membership" section, if it exists
		JSONObject membershipJSON = new JSONObject();
		// remove returns the value it removes, so the array moves rather than being copied.
		if (jsonUser.containsKey("groups")){
			membershipJSON.put("groups", jsonUser.remove("groups"));
		}
		if (jsonUser.containsKey("roles")){
			membershipJSON.put("roles", jsonUser.remove("roles"));
		}
		// Replaces any "membership" entry the stored data already had.
		jsonUser.put(MEMBERSHIP, membershipJSON);
		
		// Need to pull the profile data attributes up to the same level as the user information.
    	JSONObject profileDataJSON = (JSONObject)jsonUser.remove("profileData");
    	// Profile keys are merged into the top level with putAll, so a profile key with the same
    	// name as a user key overwrites it.
    	if (null != profileDataJSON ) {
    		jsonUser.putAll(profileDataJSON);
    	}
    		
		if (logger.isLoggable(Level.FINEST))
		{
			// A copy is redacted for the log so the object returned still keeps its sensitive
			// top-level keys.
			JSONObject nonSensitiveJSON = (JSONObject) jsonUser.clone();
			removeSensitiveUserData(nonSensitiveJSON);

			logger.logp(Level.FINEST, CLASS_NAME, "getUserInfo", "uuid=" + uuid + ". Returning info(sensitive data removed)=" + nonSensitiveJSON);
		}
		return jsonUser;
	}

	@Override
	public JSONObject getUserInfoByName(String userid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserInfoByName", "Entered. userid=" + userid);
		}
		
		if ( userid == null || userid.trim().equals("") ){
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null));
		}
			
		// A null uuid from the registry makes getUserInfo throw USER_NOT_SPECIFIED rather than
		// return null.
		String uuid = getUniqueID(userid);
		
		// Reuses getUserInfo, so the result has the same membership and flattened profile shape.
		return getUserInfo(uuid);
	}
	
	/**
	 * Get the information associated with a user, with sensitive data removed.
	 */
	@Override
	public JSONObject getLimitedUserInfo(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getLimitedUserInfo", "Entered. uuid=" + uuid);
		}
		
		if ( uuid == null || uuid.trim().equals("") ){
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null));
		}

		// Null here means the user was not found; it is passed through after logging.
		JSONObject jsonUser = getUserInfo(uuid);
		
		if (jsonUser != null)
		{
			// Strips password and key fields in place from the object just built.
			removeSensitiveUserData(jsonUser);
		}
		else
		{
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getLimitedUserInfo", "uuid=" + uuid + ". User not found.");
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getLimitedUserInfo", "uuid=" + uuid + ". Returning info=" + jsonUser);
		}
		
		return jsonUser;
	}

	@Override
	public JSONObject getLimitedUserInfoByName(String userid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getLimitedUserInfoByName", "Entered. userID=" + userid);
		}
		
		if ( userid == null || userid.trim().equals("") ){
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null));
		}
			
		// Resolution goes through the registry exactly as in getUserInfoByName.
		String uuid = getUniqueID(userid);
		
		return getLimitedUserInfo(uuid);
	}
	
	/**
	 * Get a selected limited information associated with one or more users. 
	 * If isStatusOnly is true, use getUserStatusLocal to get users' status info, otherwise use getLimitedUserInfo to get all users' info.
	 * userID context filter is then applied to retrieved user's userID to further filter out the result. 
	 */
	@Override
	public JSONArray getMultiLimitedUserInfo(String useridContainsFilter, boolean isStatusOnly, String cursor, int fetchCount, String sortBy, String basePath) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getMultiLimitedUserInfo", "Entered. useridContainsFilter=" + useridContainsFilter + ". isStatusOnly=" + isStatusOnly + ". cursor=" + cursor + ". fetchCount=" + fetchCount + ". sortBy=" + sortBy);
		}
		
		// Returned empty, never null, when no users come back.
		JSONArray returnArray = new JSONArray();
		
		// Always asks with includeCbadmin true and the same cursor, count and sort, so the
		// registry may already limit the page before the filter below.
		JSONArray usersArray = getUsers(true, cursor, fetchCount, sortBy);
		
		// A null listing from the registry is logged and yields the empty array.
		if ( usersArray != null ) {
			// Get the limited user information and add it to the returnArray if it meets useridContainsFilter
			int counter = 0;
			// Walks the listing in registry order, filtering by login id and enriching each match.
			for( Iterator iterator= usersArray.iterator(); iterator.hasNext(); ) {
				// Each element is the registry's summary object; it must carry "userid" and
				// "uuid".
				JSONObject jsonUser = (JSONObject)iterator.next();
				
				/*
				 *  Get one or more users up to the specified fetchCount.
				 *  If fetchCount is 0 or less, there is no limit.
				 */
				if ( containsFilter((String)jsonUser.get("userid"), useridContainsFilter) ) {
					
					/*
					 *  If the user satisfies the query, with the status-only option, get the user's status.
					 */ 
					if (isStatusOnly) {
						// Status mode reads only the profile status, giving null for users without
						// a profile, who are then dropped.
						JSONObject statusUser = getUserStatusLocal((String)jsonUser.get("userid"), (String)jsonUser.get("uuid"));
						if (statusUser != null) {
							// The listing's "cursorPrefix" is copied into the status object so
							// callers can keep paging.
							statusUser.put("cursorPrefix", jsonUser.get("cursorPrefix"));
						}
						jsonUser = statusUser;
					} else {
						try {
							// Full mode replaces the summary with limited user info, which lacks
							// "cursorPrefix".
							jsonUser = getLimitedUserInfo((String)jsonUser.get("uuid"));
						}
						catch(Exception e) {
							FFDCFilter.processException(e, CLASS_NAME, "620", this, new Object[] { useridContainsFilter, isStatusOnly, cursor, fetchCount, sortBy, basePath });
							if (logger.isLoggable(Level.FINE))
								logger.logp(Level.FINE, CLASS_NAME, "getMultiLimitedUserInfo", "Error while trying to get user information on uuid=" + jsonUser.get("uuid") + ". Exception message=" + e.getMessage());						
							// A user whose info cannot be read is skipped rather than failing the
							// whole listing.
							jsonUser = null;
						}
					}
					
					/* 
					 * If jsonUser is not null, that means user information is returned from the previous operation, 
					 * now add the user info to the return array.
					 */
					if(jsonUser != null) {
						if (logger.isLoggable(Level.FINEST))
							logger.logp(Level.FINEST, CLASS_NAME, "getMultiLimitedUserInfo", "Including user info for userid: " + (String)jsonUser.get("userid"));
						// Builds the resource id, e.g. basePath "/users" and uuid "abc" give
						// "/users/abc".
						jsonUser.put("id", basePath + "/" + (String)jsonUser.get("uuid"));
						returnArray.add(jsonUser);
						counter++;
					}
				}
				
				// The counter counts only users added, and fetchCount of 0 or less means no cap,
				// e.g. fetchCount 2 stops after the second match even if more remain.
				if (fetchCount > 0 && counter >= fetchCount) {
					break;
				}
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getMultiLimitedUserInfo", "No existing users found. Returning: " + returnArray);
		}
			
		return returnArray;
	}
	
	/**
	 * Check to see if the user is still valid and to get the user's current status
	 */
	@Override
	public JSONObject getUserStatus(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserStatus", "Entered. uuid=" + uuid);
		}
		
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getUserStatus", "User not specified. uuid=" + uuid);
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null));
		}
						
		// No existence check is made; an unknown uuid simply yields a null status when no profile
		// is found.
		String userID = getUserID(uuid);
	
		// Shares the status-building logic with getMultiLimitedUserInfo.
		return getUserStatusLocal(userID, uuid);
	}
	
	private JSONObject getUserStatusLocal(String userID, String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserStatusLocal", "Entered. userID=" + userID + ". uuid=" + uuid);
		}

		// Stays null when the user has no profile or an empty one.
		JSONObject statusJSON = null;
		
		// Read the information from profile
		JSONObject jsonProfile = readProfile(uuid);
		
		// A missing or empty profile returns null, so callers treat that user as having no status.
		if ( jsonProfile != null && !jsonProfile.isEmpty() ) {
			statusJSON = new JSONObject();
			statusJSON.put("userid",userID);
			statusJSON.put("uuid", uuid);
			
			/*
			 * If there is a status information within profile in SH, retrieve the status information back from SH.
			 */
			// Get the user info JSON object
			JSONObject profileDetailObj = (JSONObject)jsonProfile.get("user");

			// The "user" object is always present in the result, empty when the profile has no
			// "user" detail.
			JSONObject statusDetailObj = new JSONObject();
			statusJSON.put("user", statusDetailObj);
			// Both fields are copied even if absent, so they may be present with null values.
			if (profileDetailObj != null && !profileDetailObj.isEmpty() ) {
				statusDetailObj.put("currentstatus", profileDetailObj.get("currentstatus"));
				statusDetailObj.put("currentmessage", profileDetailObj.get("currentmessage"));
			}
		} 
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserStatusLocal", "returning: " + statusJSON);
		}
		return statusJSON;

	}
	
	/**
	 * Returns the JAAS Subject to be used to interact as the Security Server
	 * 
	 * @return
	 */
    @Override
	public synchronized Subject getServerSubject() throws UserServiceException {
    	
    	// The Subject is static and shared by every instance; it is rebuilt only when missing or
    	// when isSubjectValid rejects it, otherwise the cached one is reused.
    	if( (serverSubject == null) || !isSubjectValid(serverSubject) ) {
        	// The token string comes from rsaUtils through globalContext, so setGlobalContext must
        	// have run first.
        	String ownTokenString = getOwnToken();

            try {
                // Get owner's token
            	
    	        // Use serverSubject
        		serverSubject = new Subject();
    			
        		// Parsing may throw TokenException, which is reported and rethrown as
        		// UserServiceException.
        		RSAToken ownToken = new RSAToken(ownTokenString);
    			// The principal name is the token's "userID" attribute, the uuid written by
    			// getUserTokenAttributes.
    			String uuid = ownToken.getAttribute("userID");
    	       	
    			// The static field already points at the new Subject, so if a step below throws,
    			// the next call finds no usable credential and rebuilds.
    			serverSubject.getPrincipals().add(new MaestroUserPrincipal(uuid));
    			// The credential is what isSubjectValid later reads back to test the token.
    			MaestroCredential mCred = ownToken.toCredential();
    			serverSubject.getPrivateCredentials().add(mCred);
            }
            catch (TokenException e) {
            	// Both failure paths report through FFDC and wrap the cause unchanged.
            	FFDCFilter.processException(e, CLASS_NAME, "705", this, new Object[0]);
                if (logger.isLoggable(Level.FINE))
                	logger.logp(Level.FINE, CLASS_NAME, "getServerSubject", "Error creating Token", e);
            	throw new UserServiceException(e);
            }
            catch (MaestroSecurityException e) {
            	FFDCFilter.processException(e, CLASS_NAME, "709", this, new Object[0]);
                if (logger.isLoggable(Level.FINE))
                	logger.logp(Level.FINE, CLASS_NAME, "getServerSubject", "Error creating Token", e);
            	throw new UserServiceException(e);
            }
        }
    	
    	// Made read-only on every return, cached or new, so callers cannot change its principals
    	// or credentials.
    	serverSubject.setReadOnly();
		return serverSubject;		
	}

	@Override
	public String getUniqueID(String userid) throws UserServiceException {
		// A null login id returns null without asking the registry.
		if(userid != null){
			// Get the uuid from the real registry
			return getFederatedUserRegistry().getUniqueID(userid);
		} else {
			// userid is null, return null
			return userid;
		}
	}

	@Override
	public String getUserID(String uuid) throws UserServiceException {
		// A null uuid returns null without a registry call; doesUserExist relies on this path.
		if(uuid != null){
			// Given the uuid, the userId is retrieved from the registry
			return getFederatedUserRegistry().getUserID(uuid);
		} else {
			// uuid is null, return null
			return uuid;
		}
	}
	@Override
	public String getServerID() throws UserServiceException {
		// Reads "server.id" from the component properties; null when the property is unset.
		return(String)config.get("server.id");
	}

	@Override
	public String getUserRegistryType() throws UserServiceException {
		// Returns the name of whichever registry the federated registry reports as active.
		return getFederatedUserRegistry().getActiveUserRegistryName();
	}
	
	@Override
	public Map<String, SecurityUserRegistry> getUserRegistriesMap(){
		// The registry's map is returned directly, keyed as the registry decides.
		return getFederatedUserRegistry().getUserRegistries();
	}	

	/**
	 * A subject is valid only when its first private credential yields a token whose isValid is
	 * true; every failure leaves the answer false.
	 */
	private boolean isSubjectValid (Subject sub) {
		boolean result = false;
	    try {
	    	if (sub != null) {
	    		Token token = null;
	    		// Only the first private credential is examined.
	    		Iterator<?> itor = sub.getPrivateCredentials().iterator();
	    		// With no private credentials next() throws, which the outer Throwable handler
	    		// turns into false.
	    		MaestroCredential mCred = (MaestroCredential)itor.next();                
	    		try {
	    			// An expired credential is caught below and leaves token null, so the subject
	    			// is judged invalid.
	    			token = mCred.getCredentialToken();
	    		}
	    		catch (CredentialExpiredException e) {
	            	FFDCFilter.processException(e, CLASS_NAME, "764", this, new Object[]{sub});
	            	if (logger.isLoggable(Level.FINE))
	                	logger.logp(Level.FINE, CLASS_NAME, "isSubjectValid", "Cannot get Cred.", e);
				} catch (MaestroSecurityException e) {
	            	FFDCFilter.processException(e, CLASS_NAME, "766", this, new Object[]{sub});
	            	result = false;
				}
	    		// With no token obtained, the result stays false.
	    		if (token != null) {
	    			try {
	    				// The token's own isValid decides the answer, returned at once.
	    				result = token.isValid();
	    				return result;
	    			}
					catch (Exception e) {
		            	FFDCFilter.processException(e, CLASS_NAME, "772", this, new Object[]{sub});
		                if (logger.isLoggable(Level.FINE))
		                	logger.logp(Level.FINE, CLASS_NAME, "isSubjectValid", "Error while validating token: " + token + ". subject: " + sub);
		            	result = false;
					}
	    		}
	    		else {
	    			
	    	        if (logger.isLoggable(Level.FINE))
	                	logger.logp(Level.FINE, CLASS_NAME, "isSubjectValid", "No token found in the subject: " + sub);
	    		}
	        }
	    }
	    catch (Throwable t) {
	    	// Any throwable, including a failed cast or an empty credential set, is reported and
	    	// gives false.
	    	FFDCFilter.processException(t, CLASS_NAME, "783", this, new Object[]{sub});
            if (logger.isLoggable(Level.FINE)) {
            	logger.logp(Level.FINE, CLASS_NAME, "isSubjectValid", "Error validating server subj: " + sub);
            }
	    }
	    return result;
	}
	
	/**
	 * Returns true if the base string contains the containsFilter string.
	 * If the containsFilter is null or an empty string, then it will always return true.
	 */
	private boolean containsFilter(String base, String containsFilter) {
		// Starts true so a missing filter passes every name.
		boolean ret = true;
		// Matching ignores case and is a plain substring test, e.g. base "JohnDoe" with filter
		// "doe" matches; the filter is not trimmed for matching.
		if ( containsFilter == null || containsFilter.trim().equals("") ) {
			// If the filter is null or empty, always return true
			ret = true;
		} else {
			// If the base is null or empty, return false
			if ( base == null || base.trim().equals("") ) {
				// A blank name never matches a non-blank filter.
				ret = false;
			} else {
				// Set both strings to lowercase
				base = base.toLowerCase();
				// Lower-casing uses the default locale.
				containsFilter = containsFilter.toLowerCase();
				// The filter may match anywhere in the name, not only at the start.
				ret = base.contains(containsFilter);
			}
		}
		return ret;
	}
	
	/**
	 * Gets the roles associated with a user directly from the user data
	 */
	@Override
	public Set<String> getUserRoles(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserRoles", "uuid=" + uuid);
		}
		
		// A blank uuid is rejected with status 400 before any lookup.
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getUserRoles", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// Returned empty when the user exists but has no data or no roles.
		Set<String> roles = new HashSet<String>();
		
		// Null here, unlike the empty set, tells callers the user does not exist; getRolesForUser
		// and containsUserRole rely on that difference.
		if(!doesUserExist(uuid)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getUserRoles", "User does not exist. uuid=" + uuid + ". returning null.");
			}
			return null;
		}

		// Only the "roles" array of this object is used.
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		
		if ( (userDataJSON == null) ) {
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getUserRoles", "User data does not exist. uuid=" + uuid + ". returning: " + roles);
			}
			return roles;
		}
		
		// The array is expected to hold strings; anything else fails the cast below.
		JSONArray rolesJSON = (JSONArray) userDataJSON.get("roles");
		if ( (rolesJSON == null) || (rolesJSON.isEmpty()) ) {
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getUserRoles", "Role information does not exist. uuid=" + uuid + ". returning: " + roles);
			}
			return roles;
		}
		
		// Null entries are skipped and duplicates collapse in the set, e.g. ["a", null, "a"] gives
		// {a}.
		for(int i=0; i<rolesJSON.size(); i++){
			String role = (String) rolesJSON.get(i);
			if (role != null) roles.add(role);
		}		
		
		if( (logger.isLoggable(Level.FINEST)) ) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserRoles", "uuid: " + uuid + ". roles: " + roles);
		}
		
		return roles;
	}

	/**
	 * Gets all the roles associated with the user.  This includes the roles directly assigned to
	 * the user, and the roles assigned to the groups that the user belongs to.
	 */
	@Override
	public Set<String> getUserRolesComplete(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserRolesComplete", "uuid=" + uuid);
		}
		
		// Blank uuids get status 400, as in getUserRoles.
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getUserRolesComplete", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// Unknown users give null, so callers can tell them apart from users with no roles.
		if(!doesUserExist(uuid)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getUserRolesComplete", "User does not exist. uuid=" + uuid + ". returning null.");
			}
			return null;
		}
		
		// Stays null only on the early return below.
		Set<String> roles = null;		
		// Group roles are read as the server subject; if that subject can't be built the reads go
		// ahead under whatever subject the thread already has.
		boolean adminSet = setAdminAccess();
		try {
			// Direct roles come first; the set returned is then extended in place with group
			// roles.
			roles = getUserRoles(uuid);
			if(roles == null){
				if( (logger.isLoggable(Level.FINE)) ) {
					logger.logp(Level.FINE, CLASS_NAME, "getUserRolesComplete", "User does not exist(null roles). uuid=" + uuid + ". returning null.");
				}
				return null;
			}
			
			// Keys are group names; the Everyone entry is always present for an existing user, so
			// its roles are always included.
			Map<String, String> groupsMap = listGroupsForUser(uuid);		
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "getUserRolesComplete", "uuid: " + uuid + ". groups: " + groupsMap);
			}
			
			// The map is never null here, but an empty map just skips the merge.
			if( groupsMap != null && !groupsMap.isEmpty() ){		
				// Looks up roles by name for each group, so unresolved groups are never asked
				// about.
				for(String groupName : groupsMap.keySet()){
					Set<String> groupRolesSet = getGroupRolesByName(groupName);
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASS_NAME, "getUserRolesComplete", "Adding roles from group=" + groupName + ". roles=" + groupRolesSet);
					}
					// Null for a group that doesn't exist, so such groups add nothing.
					if( groupRolesSet != null && !groupRolesSet.isEmpty() ){
						roles.addAll(groupRolesSet);
					}
				}
			}
		} finally {
			// Runs even when a lookup throws, clearing the server subject only if it was set.
			undoAdminAccess(adminSet);
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUserRolesComplete", "uuid: " + uuid + ". returning roles: " + roles);
		}
		
		return roles;
	}
	
	/**
	 * Sets the roles for a user.  Any existing roles will be removed.  Throws an exception if the 
	 * a role does not have privilege to grant a role to the user.  For examle, in order for cbadmin 
	 * to grant roles 100 and 150 to a user, cbadmin must have roles 100 and 150.
	 */
	@Override
	public Set<String> setUserRoles(String uuid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "setUserRoles", "uuid=" + uuid + ". rolesSet=" + rolesSet);
		}
		
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "setUserRoles", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// Unknown users return null rather than throwing.
		if(!doesUserExist(uuid)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "setUserRoles", "User does not exist. uuid=" + uuid + ". returning null.");
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to another user.
		 * User's deft role list must include the new roles assigned to the other user.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "setUserRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		
		// The stored array is replaced wholesale; roles not in the new set are dropped.
		JSONArray rolesJSON = new JSONArray();
		// A null set becomes an empty one, which writes an empty roles array and is what gets
		// returned.
		if(rolesSet == null){
			rolesSet = new HashSet<String>();
		}
		for(String role : rolesSet){		
			rolesJSON.add(role);
		}

		// The object read here, profile included, is what gets written back.
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		if ( userDataJSON == null )
		{
			userDataJSON = new JSONObject();
		}
		
		// Overwrites any previous "roles" entry.
		userDataJSON.put("roles", rolesJSON);
		// A single write of the whole user data object with the new roles.
		replaceUserDataDetail(userDataJSON);	
		
		// Returns the set as given, not a fresh read of stored data.
		return rolesSet;
	}

	/**
	 * Adds the roles for a user.  Any existing roles will be preserved.  Throws an exception if the 
	 * a role does not have privilege to grant a role to the user.  For examle, in order for cbadmin 
	 * to grant roles 100 and 150 to a user, cbadmin must have roles 100 and 150.
	 */
	@Override
	public Set<String> addUserRoles(String uuid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "addUserRoles", "uuid=" + uuid + ". rolesSet=" + rolesSet);
		}
		
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "addUserRoles", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// Unknown users return null before any permission check.
		if(!doesUserExist(uuid)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "addUserRoles", "User does not exist. uuid=" + uuid + ". returning null.");
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to another user.
		 * User's deft role list must include the new roles assigned to the other user.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "addUserRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		

		// For a user with no stored data a new object is created, so only roles end up in the
		// write.
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		if ( userDataJSON == null )
		{
			userDataJSON = new JSONObject();
		}
		
		// The stored array is changed in place, so the returned set reflects the merge.
		JSONArray rolesJSONArray = (JSONArray) userDataJSON.get("roles");
		if ( rolesJSONArray == null ) {
			rolesJSONArray = new JSONArray();
		}
		
		// A null or empty request changes nothing and just returns the current roles.
		if ( rolesSet != null && !rolesSet.isEmpty() ) {
			// Only roles not already stored are added, e.g. stored ["a","b"] plus {"b","c"} gives
			// addSet {"c"} and stored ["a","b","c"].
			Set<String> addSet = new HashSet<String>();
			for (String role : rolesSet) {
				if ( !rolesJSONArray.contains(role) ) {
					addSet.add(role);
				}
			}
			
			// If we have role data to add, then a change needs to be committed.
			boolean dataChanged = (!addSet.isEmpty());
			
			// Set iteration order decides the order new roles are appended.
			for (String role : addSet) {
				rolesJSONArray.add(role);
			}
			// Put back even when unchanged; only the dataChanged check below decides whether to
			// write.
			userDataJSON.put("roles", rolesJSONArray);
			
			// Skips the write when every requested role was already present.
			if (dataChanged) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "addUserRoles", "Role data changed.  Updating user data detail.");
				}
				replaceUserDataDetail(userDataJSON);
			}
		}
		
		// Returns every stored role after the merge, not just the ones added.
		Set<String> retSet = new HashSet<String>();
		for(int i=0; i<rolesJSONArray.size(); i++){
			retSet.add((String) rolesJSONArray.get(i));
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "addUserRoles", "uuid=" + uuid + ". roles after add=" + retSet);
		}
		
		return retSet;
		
	}

	/**
	 * Removes the specified roles for a user.
	 */
	@Override
	public Set<String> removeUserRoles(String uuid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "removeUserRoles", "uuid=" + uuid + ". rolesSet=" + rolesSet);
		}
		
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "removeUserRoles", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// The same null-for-unknown-user rule as the other role methods.
		if(!doesUserExist(uuid)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "removeUserRoles", "User does not exist. uuid=" + uuid + ". returning null.");
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to another user.
		 * User's deft role list must include the new roles assigned to the other user.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "removeUserRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		
		// The same object is edited and, if changed, written back whole.
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		
		// No data means nothing to remove; an empty set is returned without writing.
		if ( (userDataJSON == null) || (userDataJSON.isEmpty()) ) {
			return new HashSet<String>();
		}
		
		// No stored roles gives an empty set without writing.
		JSONArray rolesJSONArray = (JSONArray) userDataJSON.get("roles");
		if ( (rolesJSONArray == null) || (rolesJSONArray.isEmpty()) ) {
			return new HashSet<String>();
		}
			
		// A null or empty request leaves data unchanged and returns current roles.
		if ( (rolesSet != null) && (!rolesSet.isEmpty()) ) {
			boolean dataChanged = false;
			for (String role : rolesSet) {
				// Removes one occurrence of each role, e.g. stored ["a","b"] minus {"b","x"}
				// leaves ["a"] and marks a change.
				if ( rolesJSONArray.remove(role) ) {
					dataChanged = true;
				}
			}
			userDataJSON.put("roles", rolesJSONArray);
			
			if (dataChanged) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "removeUserRoles", "Role data changed.  Updating user data detail.");
				}
				replaceUserDataDetail(userDataJSON);
			}
		}
		
		// Built from the array after removal.
		Set<String> retSet = new HashSet<String>();
		for(int i=0; i<rolesJSONArray.size(); i++){
			retSet.add((String) rolesJSONArray.get(i));
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "removeUserRoles", "uuid=" + uuid + ". resulting roles=" + retSet);
		}
		
		return retSet;
	}

	@Override
	public boolean containsUserRole(String uuid, String role) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "containsUserRole", "uuid=" + uuid + ". role=" + role);
		}
		
		// Both inputs are checked for blankness before any registry lookup.
		if ( uuid == null || uuid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsUserRole", "User not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_SPECIFIED", null), 400);
		}
		
		// A blank role is rejected with 400 rather than answered false.
		if ( role == null || role.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsUserRole", "Role not specified. uuid=" + uuid);
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("ROLE_NOT_SPECIFIED", null), 400);
		}
				
		// Only direct roles are checked; roles inherited through groups are not considered.
		Set<String> roles = getUserRoles(uuid);
		// An unknown user becomes a 404 here rather than a false answer.
		if ( roles == null ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsUserRole", "User does not exist. uuid=" + uuid);
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("USER_NOT_EXIST", new Object[] { uuid }), 404);
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "containsUserRole", "uuid=" + uuid + ". roles=" + roles);
		}
		
		// Exact, case-sensitive membership test on the role string.
		return roles.contains(role);
	}

	/**
	 * Ensures the given user data lists the Everyone group, editing the object in place and
	 * creating an object when null is passed.
	 */
	protected JSONObject checkAndAddEveryoneGroup (JSONObject userDataDetail) {
		if (userDataDetail == null) {
			userDataDetail = new JSONObject();
		}

		// An absent "groups" entry is created and stored before the check.
		JSONArray groups = (JSONArray) userDataDetail.get("groups");
		if (groups == null) {
			groups = new JSONArray();
			userDataDetail.put("groups", groups);
		}
		// Adds "Everyone" only once, so repeated calls leave the array unchanged.
		if (!groups.contains(GROUP_EVERYONE_ID)) {
			groups.add(GROUP_EVERYONE_ID);
		}
		
		return userDataDetail;
	}
	
	/**
	 * Like checkAndAddEveryoneGroup, and also ensures the roles array holds the string "2".
	 */
	protected JSONObject checkAndAddDefaultMembership (JSONObject userDataDetail) {
		if (userDataDetail == null) {
			userDataDetail = new JSONObject();
		}

		JSONArray groups = (JSONArray) userDataDetail.get("groups");
		if (groups == null) {
			groups = new JSONArray();
			userDataDetail.put("groups", groups);
		}
		if (!groups.contains(GROUP_EVERYONE_ID)) {
			groups.add(GROUP_EVERYONE_ID);
		}

		// An absent "roles" entry is created and stored so the add below lands in the object.
		JSONArray roles = (JSONArray) userDataDetail.get("roles");
		if (roles == null) {
			roles = new JSONArray();
			userDataDetail.put("roles", roles);
		}
		// Roles are stored as strings, so the number is converted before the contains check.
		String cloudUserRole = String.valueOf(2);
		if (!roles.contains(cloudUserRole)) {
			roles.add(cloudUserRole);
		}

		return userDataDetail;
	}
	
	/**
	 * Builds the user data location from StoreHouseHelper's URL, not from this component's
	 * configuration.
	 */
	protected String getStorehouseUserDataURL (String uuid) throws UserServiceException 
	{
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getStorehouseUserDataURL", "uuid=" + uuid + ". USER_DATA=" + "userdata.json");
		
		// e.g., http://<server>/storehouse/admin/users/uuid/userdata.json
		UriBuilder storeHouseURIBuilder = UriBuilder.fromUri(StoreHouseHelper.instance().getStoreHouseURL())
		.segment(ADMIN_SH_PREFIX, "users", "{uuid}", "userdata.json");
		// The uuid replaces the {uuid} template in the segments added above.
		String storehouseUserDataURL = storeHouseURIBuilder.build(uuid).toString();
		
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getStorehouseUserDataURL", "storehouseUserDataURL=" + storehouseUserDataURL);
		
		return storehouseUserDataURL;
	}
	
	/**
	 * Same layout as getStorehouseUserDataURL, ending in the crypto file name.
	 */
	protected String getStorehouseUserCryptoURL (String uuid) throws UserServiceException 
	{
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getStorehouseUserCryptoURL", "uuid=" + uuid + ". USER_CRYPTO=" + "usercrypto.json");
		
		// e.g., http://<server>/storehouse/admin/users/uuid/usercrypto.json
		UriBuilder storeHouseURIBuilder = UriBuilder.fromUri(StoreHouseHelper.instance().getStoreHouseURL())
				.segment(ADMIN_SH_PREFIX, "users", "{uuid}", "usercrypto.json");
		// The template is filled through build, as for the user data URL.
		String storehouseUserCryptoURL = storeHouseURIBuilder.build(uuid).toString();
		
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getStorehouseUserCryptoURL", "storehouseUserCryptoURL=" + storehouseUserCryptoURL);

		return storehouseUserCryptoURL;
	}
	
	
	/**
	 * True only when the user data holds a non-empty "profileData" object.
	 */
	@Override
	public boolean doesProfileExist(String uuid) throws UserServiceException {
		// Stays false for missing user data, missing profile and empty profile alike.
		boolean result = false;
		
		// Profile presence is read from the same combined data the other methods use.
		JSONObject userDataDetail = getUserDataDetailWithProfile(uuid);
		
		JSONObject profileData = null;
		if ( userDataDetail != null ) {
			profileData = (JSONObject)userDataDetail.get("profileData");
			// An empty profile object counts as no profile.
			if ( (profileData != null) && (!profileData.isEmpty()) ) {
				result = true;
			}
		}
		
		if (result)
		{
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "doesProfileExist", "result=" + result + ". uuid=" + uuid);
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE)) {
				if (userDataDetail == null) {
					logger.logp(Level.FINE, CLASS_NAME, "doesProfileExist", "result=" + result + ". uuid=" + uuid + ". profileData=" + profileData);
				} else if (profileData == null) {
					logger.logp(Level.FINE, CLASS_NAME, "doesProfileExist", "result=" + result + ". uuid=" + uuid + ". userDataDetail exists. profileData=" + profileData);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the stored "profileData" object, or null when the user has no data or no profile.
	 */
	@Override
	public JSONObject readProfile(String uuid) throws UserServiceException {
		// Returning all user information including profile from the user data
		JSONObject userDataComplete = getUserDataDetailWithProfile(uuid);
		
		// The profile object is taken from the combined data without copying.
		if ( userDataComplete != null ) {
			return (JSONObject)userDataComplete.get("profileData");
		}
		
		return null;
	}
	
	/**
	 * Prepares a profile for storage: removes identity and membership keys and vaults secret
	 * fields, editing the caller's object in place, then copies the result into a new object.
	 */
	protected JSONObject getProfileWriteData(JSONObject profile) throws UserServiceException {

		if (logger.isLoggable(Level.FINEST))
		{
			if(profile != null)
			{
				// A copy is redacted for logging so the real profile keeps all its fields.
				JSONObject nonSensitiveJSON = (JSONObject) profile.clone();
				
				removeSensitiveUserData(nonSensitiveJSON);
					
				logger.logp(Level.FINEST, CLASS_NAME, "getProfileWriteData", "profile(sensitive data removed): ", new Object[] {nonSensitiveJSON});
			}
			else
			{
				logger.logp(Level.FINEST, CLASS_NAME, "getProfileWriteData", "profile: ", new Object[] {profile});
			}
		}
		
		/*
		 *  Need to remove the membership, password, userid, uuid and type from the user data information before it gets persisted.
		 *  This information is already available through the user data information.
		 */
		if (profile != null)
		{
			// These keys are removed from the caller's object itself, not from a copy.
			profile.remove(MEMBERSHIP);
			profile.remove("password");
			profile.remove("userid");
			profile.remove("uuid");
			profile.remove("type");
		}
		
    	// Fix any password fields that might be encountered in the profile data
    	fixPasswords(profile, true);

    	// A new object is returned even when profile is null, in which case it is empty.
    	JSONObject userDataProfile = new JSONObject();
		// Holds the already vaulted values, since fixPasswords ran before this copy.
		if (profile != null) {
			userDataProfile.putAll(profile);
		}
        
        return userDataProfile;

	}
	
	/**
	 * Walks a JSON object and any nested objects, moving selected values into the vault when
	 * encode is true or back out when false; arrays are not searched.
	 */
	protected void fixPasswords(JSONObject jsonObject, boolean encode) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST))
			logger.entering(CLASS_NAME, "fixPasswords");

		// Null input does nothing; getProfileWriteData relies on this.
		if (jsonObject == null) return;
		
		// Values are replaced through the entry itself, which changes no keys and so keeps the
		// iteration valid.
		for (Object o : jsonObject.entrySet()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry)o;
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			
			// Matches three fixed key names and any key starting with "_"; matching values must be
			// strings or the cast fails.
			if (key.equals("devcloud.password") || key.equals("ec2.secret.key") || key.equals("ec2.access.key") || key.startsWith("_")){
				// Found a password or other key.  If necessary, vault the password
				// Store or retrieve its value from the vault
				String password = (String)value;
				try {
					if (logger.isLoggable(Level.FINEST))
					{
						logger.logp(Level.FINEST, CLASS_NAME, "fixPasswords", encode ? "Storing " : "Retrieving " + key, key);
					}
					
					// Encoding stores only values without the "<vault>" prefix, so a second pass
					// leaves already vaulted values alone.
					if (encode) {
						// encode ensures that this is always stored in the vault

						if (!password.startsWith("<vault>")){
							// Needs a bound VaultService; storeBlob returns the handle kept in
							// place of the value.
							String newpassword = vaultService.storeBlob(password);
							// The stored form is "<vault>" followed by the handle, e.g. handle
							// "h1" becomes "<vault>h1".
							entry.setValue("<vault>"+newpassword);
						}
					} else {
						// retrieving from the vault, we should always see the password stored in the form <vault>password, otherwise it's unencoded text.  In that case, leave it.
						if (password.startsWith("<vault>")){
							// Decoding strips the prefix and fetches the original, e.g.
							// "<vault>h1" gives the value stored under "h1".
							String newpassword = vaultService.retrieveBlob(password.substring("<vault>".length()));
							entry.setValue(newpassword);
						}
					}
				} catch (VaultServiceException e) {
					// Vault failures are reported with the key and direction, then rethrown.
					FFDCFilter.processException(e, CLASS_NAME, "1497", this, new Object[] { key, Boolean.valueOf(encode) });
					VaultServiceException e1 = e;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "fixPasswords", "Exception caught. encode=" + encode + ". key=" + key 
								+ ". Excetion message=" + e1.getMessage());
					}
					// Wraps the vault error in a UserServiceException with a localized message and
					// the original cause.
					throw new UserServiceException (SecurityMessageConstants.getNLSMessage("ERROR_IN_VAULT_SERVICE", new Object[]{e1.getLocalizedMessage()}), e1);
				}
			} 
			else if (value instanceof JSONObject) {
				// Look for our password string below
				fixPasswords((JSONObject)value, encode);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(CLASS_NAME, "fixPasswords");
	}
	
	/**
	 * Reads group info through getGroupInfoLocal with its flag set to true, where
	 * getGroupRolesByName passes false.
	 */
	@Override
	public JSONObject getGroupInfo(String gid) throws UserServiceException {
		final String METHOD = "getGroupInfo";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "group: " + gid);
		}
		
		// The result is what setGroupRoles, addGroupRoles and removeGroupRoles edit and pass to
		// updateGroup.
		return getGroupInfoLocal(gid, true);
	}

	/**
	 * Removes a group name from every user's "groups" array, writing back only users whose array
	 * actually held it.
	 */
	protected void removeGroupFromAllUsers (String groupName) throws UserServiceException {
		final String METHOD = "removeGroupFromAllUsers";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "groupName: " + groupName);
		}

		// Blank group names end the call without touching any user.
		if( (groupName == null) || groupName.trim().equals("") ){
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "No group name specified.");
			}
			return;
		}
		
		// Asks for all users with a null cursor and a count of -1, sorted by "id".
		JSONArray usersArray = getUsers(true, null, -1, "id");

		if ( usersArray != null ) {
			for(Object userObj : usersArray) {
				final JSONObject jsonUser = (JSONObject)userObj;
				
				// Each listing entry must carry "uuid" for its data to be read.
				String uuid = (String)jsonUser.get("uuid");
				
				// One read per listed user, so the cost grows with the number of users.
				JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
				
				if ( (userDataJSON == null) || (userDataJSON.isEmpty()) ) {
					continue;
				}
				
				// Users with no groups array are skipped without writing.
				JSONArray groupsJSONArray = (JSONArray) userDataJSON.get("groups");
				if ( groupsJSONArray == null ) {
					continue;
				}
					
				// Groups are stored by name, so the name is removed directly; only one occurrence
				// goes.
				if ( groupsJSONArray.remove(groupName) ) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASS_NAME, METHOD, "removing group: " + groupName + " from user: " + uuid);
					}
					// Only users that held the group are rewritten.
					replaceUserDataDetail(userDataJSON);
				}
			}
		}		
	}
		
	/**
	 * Maps group names to ids for a user's stored groups, skipping blank names and groups whose id
	 * does not resolve, and always adds the Everyone pair.
	 */
	@Override
	public Map<String, String> listGroupsForUser(String uuid) throws UserServiceException {
		final String METHOD = "listGroupsForUser";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid);
		}
		
		// Returned empty, without Everyone, when the user does not exist.
		Map<String, String> ret = new HashMap<String, String>();

		// Existence is checked through the registry before the user data is read.
		if(!doesUserExist(uuid)){
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + uuid + " does not exist.");
			}
			return ret;
		}
		
		JSONObject userDataDetailwithProfile = getUserDataDetailWithProfile(uuid);
		
		// The user data is dereferenced at once, so it must not be null for an existing user.
		JSONArray groupsArrayJSON = (JSONArray)userDataDetailwithProfile.get("groups");
	
		if(groupsArrayJSON != null && !groupsArrayJSON.isEmpty()){		
			for(int i = 0; i < groupsArrayJSON.size(); i++){
				String groupName = (String)groupsArrayJSON.get(i);
				// Null, empty and whitespace-only names are skipped.
				if ( groupName == null || groupName.trim().length() <= 0 ) {
					continue;
				}
				
				// Each stored name is resolved to an id one at a time.
				String groupID = getGroupID(groupName);
				// An id equal to the name is taken as unresolved and left out, e.g. ["dev","old"]
				// with getGroupID("old") returning "old" keeps only dev.
				if ( !groupName.equals(groupID) ) {
					ret.put(groupName, groupID);
				}
			}
		}
		
		// Everyone group is always included
		ret.put(GROUP_EVERYONE_ID, GROUP_EVERYONE_GUID);
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User " + uuid + ". ret = " + ret);
		}

		return ret;
	}
	
	/**
	 * Checks only the stored "groups" array by exact name, so the implicit Everyone group is found
	 * only if it was stored.
	 */
	@Override
	public boolean doesUserContainGroupByName(String uuid, String groupName) throws UserServiceException {
		final String METHOD = "doesUserContainGroupByName";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". Group: " + groupName);
		}

		boolean ret = false;
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		
		if (logger.isLoggable(Level.FINEST)) {
			if ( userDataJSON == null ) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". userDataJSON: null");
			} else {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". userDataJSON.groups: " + userDataJSON.get("groups"));
			}
		}

		// Missing or empty user data gives false.
		if ( (userDataJSON != null) && (!userDataJSON.isEmpty()) ) {
			JSONArray groupsJSON = (JSONArray)userDataJSON.get("groups");
			if ( (groupsJSON != null) && (!groupsJSON.isEmpty()) ) {
				// Exact, case-sensitive match on the stored name.
				ret = groupsJSON.contains(groupName);
			}
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "return: " + ret);
		}

		return ret;
	}
	
	
	/**
	 * Adds a user, given by uuid, to a group by name; an unknown user gets a 404 with a
	 * USER_NOT_FOUND message.
	 */
	@Override
	public boolean addGroupMember(String groupName, String uuid) throws UserServiceException {
		final String METHOD = "addGroupMember";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + uuid);
		}

                // Existence of the group itself is not checked on this path.
                if(!doesUserExist(uuid)){
                	if (logger.isLoggable(Level.FINE))
                		logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + uuid + " does not exist.");                    
                	UserServiceException use = new UserServiceException(404);
                    use.setMessage(SecurityMessageConstants.getNLSMessage("USER_NOT_FOUND", new Object[]{uuid})); 
                    throw use;
                }
                
		// Returns true only when the name was newly added.
		return addGroupMemberLocal(groupName, uuid);
	}
	
	/**
	 * Like addGroupMember but takes a login id, which is checked and then resolved to a uuid.
	 */
	@Override
	public boolean addGroupMemberByName (String groupName, String userID) throws UserServiceException {
		final String METHOD = "addGroupMemberByName";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + userID);
		}
		
            // Existence is checked by name before resolving, so an unknown login id gets 404.
            if(!doesUserExistByName(userID)){
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + userID + " does not exist."); 
                UserServiceException use = new UserServiceException(404);
                use.setMessage(SecurityMessageConstants.getNLSMessage("USER_NOT_FOUND", new Object[]{userID}));
                throw use;
            }
                
            // The uuid from the registry is what the user data is keyed by.
            String uuid = getUniqueID(userID);

            return addGroupMemberLocal (groupName, uuid);
	}

	/**
	 * Appends the group name to the user's stored groups and writes the data back; returns false
	 * with no write when the name is already there.
	 */
	private boolean addGroupMemberLocal(String groupName, String uuid) throws UserServiceException {

		final String METHOD = "addGroupMemberLocal";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + uuid);
		}
		
		boolean ret = false;
		// Missing data is replaced by a new object, so a user without data gets one holding just
		// the groups.
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		
		if ( userDataJSON == null ) {
			userDataJSON = new JSONObject();
		}
		
		// A new array is only placed into the data when the name is added below.
		JSONArray groupsJSONArray = (JSONArray) userDataJSON.get("groups");
		if ( groupsJSONArray == null ) {
			groupsJSONArray = new JSONArray();
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". groupsJSONArray: " + groupsJSONArray);
		}

		// Exact match prevents duplicate entries.
		if ( !groupsJSONArray.contains(groupName) ) {
			groupsJSONArray.add(groupName);
			userDataJSON.put("groups", groupsJSONArray);
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group data changed.  updated groupsJSONArray: " + groupsJSONArray);
			}
			
			// The whole user data object is written, profile included as read.
			replaceUserDataDetail(userDataJSON);
			ret = true;
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			// At FINEST this runs listGroupsForUser, adding one more data read plus registry calls
			// only when that level is on.
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". ret: " + ret + ". Groups: " + listGroupsForUser(uuid));
		}

		return ret;
	}

	@Override
	public void addExistingGroupMembers(String groupName) throws UserServiceException {
		final String METHOD = "addExistingGroupMembers";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "groupName: " + groupName);
		}
		
        // Delegated entirely to the federated registry.
        getFederatedUserRegistry().addExistingGroupMembers(groupName);
								
	}
	
	@Override
	public boolean deleteGroupMember(String groupName, String uuid) throws UserServiceException {
		final String METHOD = "deleteGroupMember";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + uuid);
		}
		
		// Passes true so the group must exist before removal.
		return deleteGroupMemberLocal(groupName, uuid, true);
	}
	
	/**
	 * Removes a group name from a user's stored groups; checks run in order: user existence (404),
	 * then group existence when requested (404), then the removal itself.
	 */
	protected boolean deleteGroupMemberLocal(String groupName, String uuid, boolean checkGroupExistence) throws UserServiceException {
		final String METHOD = "deleteGroupMemberLocal";

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + uuid);
		}

		// An unknown user is reported before the group is checked.
		if(!doesUserExist(uuid)){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + uuid + " does not exist.");

			UserServiceException use = new UserServiceException(404);
			use.setMessage(SecurityMessageConstants.getNLSMessage("USER_NOT_FOUND", new Object[]{uuid}));
			throw use;
		}

		// Callers can pass false to remove a membership for a group that no longer exists.
		if (checkGroupExistence && !checkGroupNameExists(groupName)) {
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Group " + groupName + " does not exist.");

			throw new UserServiceException(SecurityMessageConstants.getNLSMessage("CANNOT_REMOVE_MEMBER_FROM_NOEXIST_GROUP", new Object[]{groupName}), 404);
		}

		// True only when a stored entry was removed and written.
		boolean ret = false;
		JSONObject userDataJSON = getUserDataDetailWithProfile(uuid);
		
		if (logger.isLoggable(Level.FINEST)) {
			if ( (userDataJSON == null) || (userDataJSON.isEmpty()) ) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". user data: " + userDataJSON);
			} else {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User: " + uuid + ". groups in user data: " + (JSONArray)userDataJSON.get("groups"));
			}
		}

		// No data means no membership to remove, so false is returned without writing.
		if ( (userDataJSON == null) || (userDataJSON.isEmpty()) ) {
			return false;
		}
		
		JSONArray groupsJSONArray = (JSONArray) userDataJSON.get("groups");
		if ( (groupsJSONArray == null) || (groupsJSONArray.isEmpty()) ) {
			return false;
		}
			
		// Removes one occurrence of the exact name; a name not present leaves ret false and skips
		// the write.
		if ( groupsJSONArray.remove(groupName) ) {
			userDataJSON.put("groups", groupsJSONArray);
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group data changed.  Updating groups in user data: " + groupsJSONArray);
			}
			
			replaceUserDataDetail(userDataJSON);
			ret = true;
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Group: " + groupName + ". User: " + uuid + ". return: " + ret);
		}

		return ret;
	}
	
	/**
	 * Resolves the group id to a name and reads roles by name; returns null when the group does
	 * not exist.
	 */
	@Override
	public Set<String> getGroupRoles(String gid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getGroupRoles", "gid=" + gid);
		}
		
		if ( gid == null || gid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getGroupRoles", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		// Name resolution is left entirely to getGroupName.
		String groupName = getGroupName(gid);
		
		// Null here means the group does not exist, which containsGroupRole turns into a 404.
		Set<String> groupRolesSet = getGroupRolesByName(groupName); 
		
		return groupRolesSet;
	}

	/**
	 * Returns a group's roles by name: null for an unknown group, an empty set when the group has
	 * no info or no roles.
	 */
	@Override
	public Set<String> getGroupRolesByName(String groupName) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getGroupRolesByName", "groupName=" + groupName);
		}
		
		if ( groupName == null || groupName.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getGroupRolesByName", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		// An unknown group gives null rather than an exception.
		if(!checkGroupNameExists(groupName)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getGroupRolesByName", "Group does not exist. groupName=" + groupName);
			}
			return null;
		}
		
		Set<String> roles = new HashSet<String>();
		
		// Info is read by id with the flag false, unlike getGroupInfo.
		JSONObject groupInfoJSON = getGroupInfoLocal(getGroupID(groupName), false);
		// The info object is used without a null check, so it is expected to be non-null.
		if ( groupInfoJSON.isEmpty() ) {
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getGroupRolesByName", "Group information does not exist.");
			}
			return roles;
		}
		
		// Roles are stored as a JSON array of strings, as for users.
		JSONArray rolesJSON = (JSONArray) groupInfoJSON.get("roles");
		if ( (rolesJSON == null) || (rolesJSON.isEmpty()) ) {
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "getGroupRolesByName", "Role information does not exist.");
			}
			return roles;
		}
		
		// Null entries are skipped; duplicates collapse in the set.
		for(int i=0; i<rolesJSON.size(); i++){
			String role = (String) rolesJSON.get(i);
			if (role != null) roles.add(role);
		}
		
		return roles;
	}
	
	/**
	 * Replaces all roles of a group; the group must exist and the caller must hold every role
	 * given.
	 */
	@Override
	public Set<String> setGroupRoles(String gid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "setGroupRoles", "gid=" + gid + ". rolesSet=" + rolesSet);
		}
		
		if ( gid == null || gid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "setGroupRoles", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		// Existence is tested on the name that the gid maps to.
		if(!checkGroupNameExists(getGroupName(gid))){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "setGroupRoles", "Group does not exist. gid=" + gid);
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to a group.
		 * User's deft role list must include the new roles assigned to the group.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "setGroupRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		
		// Read through getGroupInfo, so the same object shape is written back.
		JSONObject groupInfoJSON = getGroupInfo(gid);
		
		// The stored array is replaced, so roles missing from the set are dropped.
		JSONArray rolesJSON = new JSONArray();
		if(rolesSet == null){
			rolesSet = new HashSet<String>();
		}
		for(String role : rolesSet){		
			rolesJSON.add(role);
		}
		
		// Overwrites any previous "roles" array in the group info.
		groupInfoJSON.put("roles", rolesJSON);
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "setGroupRoles", "Updating group information.");
		}
		
		// Always writes, even when the roles are unchanged.
		updateGroup(gid, groupInfoJSON);
		
		return rolesSet;
	}

	/**
	 * Adds roles to a group, keeping those already stored, and returns the full resulting set.
	 */
	@Override
	public Set<String> addGroupRoles(String gid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "addGroupRoles", "gid=" + gid);
		}
		
		if ( gid == null || gid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "addGroupRoles", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		// An unknown group gives null before the permission check.
		if(!checkGroupNameExists(getGroupName(gid))){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "addGroupRoles", "Group does not exist. gid=" + gid);
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to a group.
		 * User's deft role list must include the new roles assigned to the group.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "addGroupRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		
		// The same object is edited and passed to updateGroup only when roles were added.
		JSONObject groupInfoJSON = getGroupInfo(gid);
		
		// A missing array starts empty, so the first roles added create it.
		JSONArray rolesJSONArray = (JSONArray) groupInfoJSON.get("roles");
		if ( rolesJSONArray == null ) {
			rolesJSONArray = new JSONArray();
		}
		
		// A null or empty request writes nothing and returns the current roles.
		if ( rolesSet != null && !rolesSet.isEmpty() ) {
			Set<String> addSet = new HashSet<String>();
			for (String role : rolesSet) {
				if ( !rolesJSONArray.contains(role) ) {
					addSet.add(role);
				}
			}
			
			// If we have role data to add, then a change needs to be committed.
			boolean dataChanged = (!addSet.isEmpty());
			
			for (String role : addSet) {
				rolesJSONArray.add(role);
			}
			groupInfoJSON.put("roles", rolesJSONArray);
			
			if (dataChanged) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "addGroupRoles", "Role data changed.  Updating group information.");
				}
				// Written only when at least one new role was appended.
				updateGroup(gid, groupInfoJSON);
			}
		}
		
		// Reflects the stored roles after the merge, not only the ones added.
		Set<String> retSet = new HashSet<String>();
		for(int i=0; i<rolesJSONArray.size(); i++){
			retSet.add((String) rolesJSONArray.get(i));
		}
		
		return retSet;
	}

	/**
	 * Removes the given roles from a group and returns what remains; unknown groups give null.
	 */
	@Override
	public Set<String> removeGroupRoles(String gid, Set<String> rolesSet) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "removeGroupRoles", "gid=" + gid + ". rolesSet=" + rolesSet);
		}
		
		if ( gid == null || gid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "removeGroupRoles", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		// The same existence check as in setGroupRoles and addGroupRoles.
		if(!checkGroupNameExists(getGroupName(gid))){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "removeGroupRoles", "Group does not exist. gid=" + gid);
			}
			return null;
		}
		
		/**
		 * Check if a user can assign the roles to a group.
		 * User's deft role list must include the new roles assigned to the group.
		 */
		if(!isAllowedToModifyRoles(rolesSet)){
			if( (logger.isLoggable(Level.FINE)) ) {
				logger.logp(Level.FINE, CLASS_NAME, "removeGroupRoles", "Cannot modify roles the user does not own.");
			}
			throw new UserServiceException ("Cannot modify roles the user does not own.", 500);
		}
		
		// Group info is expected to be non-null; an empty object returns an empty set without
		// writing.
		JSONObject groupInfoJSON = getGroupInfo(gid);
		
		// Empty info means nothing to remove.
		if ( (groupInfoJSON.isEmpty()) ) {
			return new HashSet<String>();
		}
		
		JSONArray rolesJSONArray = (JSONArray) groupInfoJSON.get("roles");
		if ( (rolesJSONArray == null) || (rolesJSONArray.isEmpty()) ) {
			return new HashSet<String>();
		}
			
		if ( (rolesSet != null) && (!rolesSet.isEmpty()) ) {
			boolean dataChanged = false;
			for (String role : rolesSet) {
				// One occurrence per requested role is removed; roles not present change nothing.
				if ( rolesJSONArray.remove(role) ) {
					dataChanged = true;
				}
			}
			groupInfoJSON.put("roles", rolesJSONArray);
			
			if (dataChanged) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "removeGroupRoles", "Role data changed.  Updating group informationl.");
				}
				updateGroup(gid, groupInfoJSON);
			}
		}
		
		// Built from the array after removal.
		Set<String> retSet = new HashSet<String>();
		for(int i=0; i<rolesJSONArray.size(); i++){
			retSet.add((String) rolesJSONArray.get(i));
		}
		
		return retSet;
	}

	/**
	 * Tests a group's roles for one role; a blank gid or role gives 400 and an unknown group gives
	 * 404.
	 */
	@Override
	public boolean containsGroupRole(String gid, String role) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "containsGroupRole", "gid=" + gid + ". role=" + role);
		}
		
		if ( gid == null || gid.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsGroupRole", "Group not specified.");
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_SPECIFIED", null), 400);
		}
		
		if ( role == null || role.trim().equals("") ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsGroupRole", "Role not specified. gid=" + gid);
							
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("ROLE_NOT_SPECIFIED", null), 400);
		}
				
		// Null here means the group does not exist.
		Set<String> roles = getGroupRoles(gid);
		if ( roles == null ){
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "containsGroupRole", "Group does not exist. gid=" + gid);
							
			// Unlike getGroupRoles, an unknown group becomes an exception instead of null.
			throw new UserServiceException (SecurityMessageConstants.getNLSMessage("GROUP_NOT_EXIST", new Object[] { gid }), 404);
		}
		
		// Exact, case-sensitive comparison on the role string.
		return roles.contains(role);
	}
        
        /**
         * Answers false when no registry is bound, one of the few places that checks it for null.
         */
        @Override
        public boolean isGroupNameExistInRegistry(String groupName) throws UserServiceException {
            final String METHOD = "isGroupNameExistInRegistry";
            if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "groupName="+groupName);
            boolean returnVal = false;            
            FederatedUserRegistry userRegistry = getFederatedUserRegistry();
            // The registry's own check decides the answer.
            if(userRegistry != null){
                returnVal = userRegistry.isGroupNameExistInRegistry(groupName);
            }   
            if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASS_NAME, METHOD, groupName+(returnVal ? " exists" : " does not exist"));
            return returnVal;
            
        }
        
        /**
         * Same shape as isGroupNameExistInRegistry: false when no registry is bound.
         */
        @Override
        public boolean isUserIDExistInRegistry(String userid) throws UserServiceException {
            final String METHOD = "isUserIDExistInRegistry";
            if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "user="+userid);
            boolean returnVal = false;            
            FederatedUserRegistry userRegistry = getFederatedUserRegistry();
            if(userRegistry != null){
                returnVal = userRegistry.isUserIDExistInRegistry(userid);
            }   
            if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASS_NAME, METHOD, userid+(returnVal ? " exists" : " does not exist"));
            return returnVal;
            
        }
	
	/**
	 * Puts the server subject on the current thread and returns whether that worked, so
	 * undoAdminAccess knows whether to clear it; callers pair the two in try/finally.
	 */
	protected boolean setAdminAccess() {
		boolean ret = true;
		try {
			// Building or refreshing the server subject happens here and may throw.
			SecurityContextHelper.setCurrentSubject(getServerSubject());
		} catch (UserServiceException e) {
			FFDCFilter.processException(e, CLASS_NAME, "2231", this, new Object[0]);
			// Returning false stops undoAdminAccess from clearing a subject this call did not set.
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Clears the current subject only when setAdminAccess reported success; nothing is put back in
	 * its place.
	 */
	protected void undoAdminAccess(boolean wasSet) {
		if ( wasSet ) {
			// Removes whatever subject is now current on the thread.
			SecurityContextHelper.removeCurrentSubject();
		}
	}
	
	/**
	 * Reads the token through globalContext, so it needs setGlobalContext to have run.
	 */
	protected String getOwnToken() {
		return rsaUtils.getOwningProcessToken(globalContext);
	}	
	
	/**
	 * Converts a Dictionary to a Hashtable, returning the same instance when it already is one,
	 * which is why activate clones before editing.
	 */
	private Hashtable toHashtable(Dictionary d) {
		if (d == null) return null;
		// No copy is made here, so changes to the result affect the original.
		if (d instanceof Hashtable) return (Hashtable)d;
		// Other Dictionary types are copied entry by entry.
		Hashtable ret = new Hashtable();
		Enumeration en = d.keys();
		Object key = null;
		while (en.hasMoreElements()) {
			key = en.nextElement();
			ret.put(key, d.get(key));
		}
		return ret;
	}
	
	/**
	 * Builds a relative storehouse path, e.g. gid "abc" gives "admin/groups/abc/groupdata.json"
	 * with no leading slash.
	 */
	protected String getGroupDataPath (String gid) {
		return ADMIN_SH_PREFIX + "/" + GROUP_SH_PREFIX + "/" +  gid + "/" + "groupdata.json";
	}	
	

	@Override
	public CommonService getCommonService() {
		return this.commonService;
	}
	
	/**
	 * Check if a user can assign the roles to another user.
	 * User's deft role list must include the new roles assigned to the other user.
	 */
	protected boolean isAllowedToModifyRoles(Set<String> roles){
		// Starts true, so an empty request or a subject without private credentials is allowed.
		boolean ret = true;
		
		// Granting or removing no roles needs no permission.
		if ( roles == null || roles.isEmpty() ) {
			return ret;
		}
		
		// The subject comes from SecurityContextHelper's thread context.
		Subject subject = SecurityContextHelper.getCurrentSubject();
		// With no current subject the change is refused.
		if(subject != null){
			Iterator it = subject.getPrivateCredentials().iterator();
			// Only the first private credential is checked.
			if(it.hasNext()){
				// Request flow with a user token
				try {
			        
					// The cast fails for other credential types, which the catch turns into false.
					MaestroCredential mCred = (MaestroCredential)it.next();
					ArrayList<String> rolesFromSubject = mCred.getRoles();
					// Every requested role must be among the caller's roles, e.g. caller ["a","b"]
					// asking for {"a","c"} stops at "c" and gives false.
					for(String roleToModify : roles){
						if(!rolesFromSubject.contains(roleToModify)){
							ret = false;
							break;
						}
					}
				} catch (Exception e) {
					FFDCFilter.processException(e, CLASS_NAME, "2307", this, new Object[] { roles });
					Exception e1 = e;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "isAllowedToModifyRoles", 
								"Exception occurred. Setting to false. Exception=" + e1);
					}
					// Any failure while reading the credential refuses the change.
					ret = false;
				}
			}
		} else {
			// Without a subject on the thread the answer is false.
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * True only when the first private credential of the current subject has the access id "u-0";
	 * every error and missing subject gives false.
	 */
	protected boolean isRequestByCbadmin(){
		boolean ret = false;
		Subject subject = SecurityContextHelper.getCurrentSubject();
		if(subject != null){
			Iterator it = subject.getPrivateCredentials().iterator();
			if(it.hasNext()){
				try {
					MaestroCredential mCred = (MaestroCredential)it.next();
					// Exact string comparison on the access id.
					ret = "u-0".equals(mCred.getAccessId());
				} catch (Exception e) {
					FFDCFilter.processException(e, CLASS_NAME, "2337", this, new Object[] { });
				}
			}
		}
		return ret;
	}
	
	/**
	 * Removes password and key fields from the given object in place; a null object is ignored.
	 */
	protected void removeSensitiveUserData (JSONObject jsonUser) {
		if (jsonUser != null) {
			// Remove sensitive user data
			jsonUser.remove("password");
			jsonUser.remove("privateKey");
			jsonUser.remove("publicKey");
			jsonUser.remove("sharedKey");
			jsonUser.remove("fallbackSharedKey");
			
			// "loginDisabled" is removed only when present with a null value; a real value stays.
			if (jsonUser.containsKey("loginDisabled") && jsonUser.get("loginDisabled")==null){
				jsonUser.remove("loginDisabled");
			}
		}
	}
}
