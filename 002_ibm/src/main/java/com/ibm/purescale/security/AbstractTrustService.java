/*
 * Implements the trust-service operations that concrete subclasses share. These are issuing agent,
 * secret and deployment-inlet tokens, reading a deployment's ADMIN and AGENT keys from storehouse
 * files, handing out root-CA and per-deployment certificates, and storing SSH public keys. The
 * location, common service, global context, user service and certificate authority arrive through
 * the set/unset methods, and the operations read them later, so they must be bound before any
 * operation runs. Several operations first check the caller's access to the deployment's
 * collection.json. They then install the server subject for the key read and remove it in a
 * finally block. Most Response-returning methods turn failures into JSON error bodies, while the
 * String-returning ones throw.
 */
package com.ibm.purescale.security;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateServiceException;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.ca.X509CertificateAuthorityService;
import com.ibm.maestro.security.ca.utils.SignedCertificate;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.loginservice.AgentTokenLoginService;
import com.ibm.maestro.security.loginservice.DeploymentTokenLoginService;
import com.ibm.maestro.security.loginservice.SecretTokenLoginService;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.URI;
import java.security.AccessControlException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

/**
 * Abstract Trust Service business logic
 */
public abstract class AbstractTrustService implements TrustService {

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")	
	public AbstractTrustService() {
		super();
	}

	/**
	 * Passed as the source class to every logp call and used to name the logger.
	 */
	private static final String	CLASS_NAME	= AbstractTrustService.class.getName();
	/**
	 * The logger carries the message bundle that getPublicKeyForID reads through
	 * getResourceBundle. That bundle must hold GLOBAL_CONTEXT_UNDEFINED, PROCESS_TYPE_UNKNOWN and
	 * PUBLIC_KEY_UNKNOWN, or ResourceBundle.getString throws MissingResourceException instead of
	 * the intended error.
	 */
	private static final Logger	logger		= Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	
	/**
	 * getPublicKeyForID appends this when the ID lacks it, so "AGENT" is looked up as
	 * "AGENT_PUBLIC_KEY".
	 */
	private static final String PROP_SUFFIX_PUBLIC_KEY = "_PUBLIC_KEY";

	// Token property names
	public static final String TOKEN_KEY_ID_TS     = "TS"; // Key ID for Trust Service
	/**
	 * Same text as the keyType that getDeploymentKeyByType accepts and as the attribute name the
	 * token builders set, but those sites use the literal string.
	 */
	public static final String TOKEN_PRIVATE_KEY   = "privateKey";
	public static final String TOKEN_ATTRIBUTES    = "attributes";
	public static final String TOKEN_SIGNATURE     = "signature";
	
	/**
	 * requestSecurityToken only acts when the request's claims value equals TOKEN_TYPE_SESSION. It
	 * then reads the encrypted token from the same "sessionToken" key.
	 */
	protected static final String CLAIMS = "claims";
	
	protected static final String TOKEN_TYPE_SESSION = "sessionToken";
	
	/**
	 * These arrays are handed unchanged to StoreHouseHelper.hasAccess. setSSHKeys uses W_PERMS;
	 * every read path uses R_PERMS.
	 */
	protected static final char[] W_PERMS 		= { 'W', 'f', 'F' };
	protected static final char[] R_PERMS 		= { 'R', 'W', 'F' };
	
	// Default token life time in milliseconds
	protected  static final long DEFAULT_LIFE_TIME = 86400000; // One day = 24hours * 60 mins * 60 secs * 1000
	
	// storehouse URI segment length
	protected static final int SH_URI_SEG_LEN = "/storehouse".length();
	
	// globalContext configuration entries
	public static final String	OWNER_TYPE_ID			= "OWNER_TYPE_ID";
	public static final String	OWNER_KEY_ID			= "OWNER_KEY_ID";
	/**
	 * Joined with a property name to form a global-context key; for example, with OWNER_TYPE_ID it
	 * gives "/config/SecurityServices#OWNER_TYPE_ID".
	 */
	public static final String SECURITY_SERVICES_PREFIX = "/config/SecurityServices#";
	/**
	 * When the current server's name equals this, getPublicKeyForID reads the in-process table
	 * instead of the global context.
	 */
	public static final String SECURITY_SERVER_NAME = "securityserver";

	// WS Trust 1.4 Properties
	protected static final String RSTR = "RequestSecurityTokenResponse";
	/**
	 * RST names the incoming request wrapper. RSTR wraps every successful key or token body, and
	 * getDeploymentPublicKey reads RSTR back from the remote reply.
	 */
	protected static final String RST = "RequestSecurityToken";

	/**
	 * Drives the byte offsets of the symmetric-cipher parameter: 256/8 = 32, so the parameter is
	 * bytes 64 up to 80 of the private-key string.
	 */
	protected static int KEY_LENGTH = 256;

	/**
	 * Alpine Location
	 */
	protected AlpineLocation alpineLocation = null;

	/**
	 * Deployment Common Service
	 */
	protected CommonService commonService = null;

	/**
	 * Deployment Global Context
	 */
	protected GlobalContext globalContext = null;


	/**
	 * Deployment User Service
	 */
	protected UserService userService = null;

	/**
	 * {@link X509CertificateAuthorityService} service reference
	 */
	protected X509CertificateAuthorityService x509CertService = null;

	static final long	serialVersionUID	= 78718163634073971L;

	/**
	 * Alpine Location Reference
	 * @param _alpineLocation The Alpine Location
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setAlpineLocation(AlpineLocation _alpineLocation) {
		// Binding overwrites the held reference without locking. getPublicKeyForID and
		// getDeploymentPublicKey later read the server name from it, and both dereference it
		// without a null check.
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "setAlpineLocation", "Set AlpineLocation: " + _alpineLocation);
		alpineLocation = _alpineLocation;
	}

	/**
	 * Unset Alpine Location Reference
	 * @param _alpineLocation The Alpine Location
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetAlpineLocation(AlpineLocation _alpineLocation) {
		// Clears only when the instance being unbound is the one held. A late unbind of an old
		// instance, after a newer one was bound, therefore leaves the newer one in place.
		if (alpineLocation == _alpineLocation) {
			alpineLocation = null;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "unsetAlpineLocation", "Unset AlpineLocation: " + alpineLocation);
		}
	}
	
	/**
	 * Common Service Reference
	 * @param _commonService The Common Service
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setCommonService(CommonService _commonService) {
		// The held service supplies the REST client that getDeploymentPublicKey uses on servers
		// other than kernelservices and storehouse.
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "setCommonService", "Set CommonService: " + _commonService);
		commonService = _commonService;
	}

	/**
	 * Unset Common Service Reference
	 * @param _commonService the Common Service
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetCommonService(CommonService _commonService) {
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "unsetCommonService", "Unset CommonService: " + _commonService);
		// Same identity guard as the other unset methods, but here the trace is logged before the
		// comparison, whether or not anything is cleared.
		if (commonService == _commonService) {
			commonService = null;
		}
	}
	
	/**
	 * GlobalContext Reference
	 * @param gc The GlobalContext
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setGlobalContext(GlobalContext gc) {
		// The bound context provides OWNER_TYPE_ID for getDeploymentKeyByType and the root-CA
		// alias for bootstrap step 1. getPublicKeyForID falls back to it when its own context
		// argument is null.
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "setGlobalContext", "Set GlobalContext: " + gc);
		globalContext = gc;
	}

	/**
	 * Unset GlobalContext Reference
	 * @param gc the GlobalContext
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetGlobalContext(GlobalContext gc) {
		// Identity guard: only the instance currently held is cleared.
		if (globalContext == gc) {
			globalContext = null;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "unsetGlobalContext", "Unset GlobalContext: " + globalContext);
		}
	}

	/**
	 * UserService Reference
	 * @param _userService The UserService
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setUserService(UserService _userService) {
		// The held service provides the server subject that every key read runs under, plus user
		// names, roles and groups for tokens.
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "setUserService", "Set UserService: " + _userService);
		userService = _userService;
	}

	/**
	 * Unset UserService Reference
	 * @param _userService the UserService
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetUserService(UserService _userService) {
		// Identity guard: only the instance currently held is cleared.
		if (userService == _userService) {
			userService = null;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "unsetUserService", "Unset UserService: " + userService);
		}
	}
	
	/**
	 * {@link X509CertificateAuthorityService} service reference
	 * 
	 * @param  x509cs the {@link X509CertificateAuthorityService} service reference
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setX509CertificateAuthorityService(X509CertificateAuthorityService x509cs) {
	    // The held authority is used by getRootCACertificate, bootstrap step 1 and
	    // getAgentCertificateAndSignature.
	    if ( logger.isLoggable(Level.FINE) )
	        logger.logp(Level.FINE, CLASS_NAME, "setX509CertificateAuthorityService", "Set X509CertificateAuthorityService: " + x509cs);

	    x509CertService = x509cs;
	}

	/**
	 * Unset of {@link X509CertificateAuthorityService} service reference
	 * 
	 * @param x509cs the {@link X509CertificateAuthorityService} service reference
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetX509CertificateAuthorityService(X509CertificateAuthorityService x509cs) {
	    if ( logger.isLoggable(Level.FINE) )
	        logger.logp(Level.FINE, CLASS_NAME, "unsetX509CertificateAuthorityService", "Unset X509CertificateAuthorityService: " + x509cs);

	    // Identity guard: only the instance currently held is cleared.
	    if ( x509CertService == x509cs ) {
	        x509CertService = null;
	    }
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Interface Implementation : <code>TrustService</code>
	///////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.ibm.purescale.security.TrustService#getAgentToken(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getAgentToken(String deploymentID, String uuid, String owner, String expirationTime) throws UserServiceException {
		// Assembles the claim map for an agent token and has AgentTokenLoginService sign it. The
		// R_PERMS check runs before any server subject is installed, so it applies to whatever
		// subject the caller brought. Only after it passes is the ADMIN private key read.
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getAgentToken", "deploymentID: " + deploymentID + ". expirationTime: " + expirationTime);

		// Agent token gets the agent role (12)
		ArrayList<String> rolesInfo = new ArrayList<String>();
		// Becomes {"roles":["12"]} under authorizationAttributes; the role is stored as a string,
		// not a number.
		rolesInfo.add(Integer.toString(12));
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getAgentToken", "Agent Token Roles: " + rolesInfo);
		
		// Add role attributes and associated values
		JSONArray rolesArray = new JSONArray();
		rolesArray.addAll(rolesInfo);
		
		JSONObject roleAttributes = new JSONObject();
		roleAttributes.put("roles", rolesArray);
	    
		// Check if further user operation can be authorized
		verifyUserAccessRights(deploymentID, R_PERMS);
		
		JSONObject mapIn = new JSONObject();
		
		// The server subject exists only for the key read. The finally block removes it even when
		// getDeploymentKeyByType throws, so the elevated subject does not stay on the thread.
		try {
			// Create temp Subject for calling getDeploymentKeyByType and terminate after calling.
			SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
			mapIn.put("privateKey", getDeploymentKeyByType(deploymentID,"ADMIN","privateKey"));
		} finally {
			if ( logger.isLoggable(Level.FINER) )
		        logger.logp(Level.FINER, CLASS_NAME, "getAgentToken", "Remove Temp Subject");
			// Terminate temp Subject
			SecurityContextHelper.removeCurrentSubject();
		}
		// A missing or empty expiration becomes the string "86400000". A caller-supplied value is
		// passed on as a string without any parsing or range check.
		if (expirationTime == null || expirationTime.equals(""))
			expirationTime = Long.toString(DEFAULT_LIFE_TIME);
		
		mapIn.put("AT", String.valueOf(System.currentTimeMillis()));
		mapIn.put("expirationTime", expirationTime);
		mapIn.put("type", "agent");
		mapIn.put("deploymentID", deploymentID);
		// agentUserID is added only for a non-empty uuid, while userID is always the deployment ID
		// itself.
		if(uuid != null && !uuid.equals(""))
			mapIn.put("agentUserID", uuid);
		mapIn.put("userID", deploymentID);
		
		mapIn.put("issuerProcessTypeID", "ADMIN");
		mapIn.put("issuerPublicKey", "ADMIN");
		// The owner defaults to ADMIN, and the same value fills both ownerProcessTypeID and
		// ownerPublicKey. Issuer fields are always ADMIN.
		if(owner == null || owner.equals("")){
			owner = "ADMIN";
		}
		mapIn.put("ownerProcessTypeID", owner);
		mapIn.put("ownerPublicKey", owner);		
		
		// Save role attributes
		mapIn.put("authorizationAttributes", roleAttributes);

		String agentToken = null;
		// Only FailedLoginException is turned into UserServiceException; any other runtime failure
		// from the token service propagates as is.
		try {
			AgentTokenLoginService tokenService = new AgentTokenLoginService();
			// Agent token wraps all tokens into another layer
			agentToken = (tokenService.createToken(mapIn)).toString();
		} catch (FailedLoginException e) {
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "224", this, new Object[] { deploymentID, uuid, owner, expirationTime });
			FailedLoginException fle = e;
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "Error while creating secret token.  DeployementID=" +deploymentID + ". Exception message=" + fle.getMessage());
			throw new UserServiceException(fle);
		}

		return agentToken;
	}

	
	/**
	 * Lookup a public key based on an ID, useful in sideband communication between deployments
	 * 
	 * @param pubKeyID      - name of property containing public key
	 * @param globalContext - global context in which to lookup key id property
	 * 
	 * @return an array with two entries: [0] is the key name lookup (i.e. same as input argument), [1] is the actual key
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String[] getPublicKeyForID(String pubKeyID, GlobalContext globalContext)
	{
		// Resolves a public key by ID and returns the pair [ID as given, key]. On the security
		// server it reads the in-process table; elsewhere it reads the supplied global context. A
		// missing key always ends in IllegalStateException, never a null result.
		final String METHOD = "getPublicKeyForID";
		if ( logger.isLoggable(Level.FINEST) )
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "pubKeyID: " + pubKeyID);	
		
		// Ensure key supplied as symbol <key>_PUBLIC_KEY, since this is the naming convention in the managed security mbeans
		String _pubKeyID = null;
		// "contains" rather than "endsWith": an ID with the suffix anywhere is left as is. "ADMIN"
		// becomes "ADMIN_PUBLIC_KEY".
		if ( !pubKeyID.contains(PROP_SUFFIX_PUBLIC_KEY) ) 
			_pubKeyID = pubKeyID + PROP_SUFFIX_PUBLIC_KEY; 
		else 
			_pubKeyID = pubKeyID;
			
		// Get key from global context lookup
		String pubKey = null;
		// On the security server the raw pubKeyID, not the suffixed one, is passed to
		// getServerKeysAndToken, and its "publicKey" entry is used.
		if (alpineLocation.getServerName().equals(SECURITY_SERVER_NAME)) {
			// Get key & token from security server in-process table
			JSONObject serverKeysAndToken = this.getServerKeysAndToken(pubKeyID);
			// Retrieve input key id only for local
			// In other server is using storehouse which has all the types of keys
			pubKey = (String) serverKeysAndToken.get("publicKey");
		} else {
			// The globalContext parameter shadows the field. On this path a null argument is an
			// error even if the field is bound.
			if (globalContext == null)
			{
				// Only when FINE logging is on does it throw and catch an exception, so that FFDC
				// records a stack trace. The real failure is the IllegalArgumentException thrown
				// just below in every case.
				if ( logger.isLoggable(Level.FINE) )
				{
					try 
		            {
						throw new IllegalArgumentException("globalContext not defined");
		            } catch ( Exception e ) 
		            {
	                    FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "252", this, new Object[] { pubKeyID, globalContext });
						Exception e1 = e;
						if ( logger.isLoggable(Level.FINE) )
				        	logger.logp(Level.FINE, CLASS_NAME, METHOD, "pubKeyID: " + pubKeyID + ". Exception: " + e1.getMessage());
						e1.printStackTrace();
		            }
				}
				String eMsg = logger.getResourceBundle().getString("GLOBAL_CONTEXT_UNDEFINED");
				if ( logger.isLoggable(Level.FINE) )
		        	logger.logp(Level.FINE, CLASS_NAME, METHOD, "pubKeyID: " + pubKeyID + ". globalContext = null");			
				throw new IllegalArgumentException(eMsg);
			}			
			pubKey = (String)globalContext.get(SECURITY_SERVICES_PREFIX + _pubKeyID);
		}
		if (pubKey == null)
		{
			// A null key leads to one of two messages. If OWNER_TYPE_ID is also absent, the
			// process type is reported as unknown; otherwise the specific key is reported missing.
			ResourceBundle bundle = logger.getResourceBundle();
			
			// Without a configured owner process type the target process type is unknown
			String ownerTypeID = (String)(globalContext != null ? globalContext : this.globalContext).get(SECURITY_SERVICES_PREFIX + OWNER_TYPE_ID);
			if (ownerTypeID == null) 
			{
				String eMsg = MessageFormat.format(bundle.getString("PROCESS_TYPE_UNKNOWN"), 
	            		SECURITY_SERVICES_PREFIX + OWNER_TYPE_ID, SECURITY_SERVICES_PREFIX + _pubKeyID);
				if ( logger.isLoggable(Level.FINE) )
		        	logger.logp(Level.FINE, CLASS_NAME, METHOD, eMsg);
	            throw new IllegalStateException(eMsg);
			} else {
				String eMsg = MessageFormat.format(bundle.getString("PUBLIC_KEY_UNKNOWN"), 
						SECURITY_SERVICES_PREFIX + _pubKeyID);
				if ( logger.isLoggable(Level.FINE) )
		        	logger.logp(Level.FINE, CLASS_NAME, METHOD, eMsg);
			    throw new IllegalStateException(eMsg);		
			}
		}
		
		// The first entry is the caller's ID without the added suffix, for example ["AGENT", key]
		// rather than ["AGENT_PUBLIC_KEY", key].
		return new String[] { pubKeyID, pubKey };
	}
	
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getDeploymentPublicKey(String deploymentID, String keyName) throws UserServiceException {
		// kernelservices and storehouse read the key directly from storehouse files. Any other
		// server asks the trust service's /ts/{deploymentID}/publickey?owner={keyName} endpoint
		// over REST.
		String servername = alpineLocation.getServerName();
		if( "kernelservices".compareTo(servername) == 0 || "storehouse".compareTo(servername) == 0 ) {
			// KernelServer or Storehouse will use getDeploymentKeyByType.
			return getDeploymentKeyByType(deploymentID, keyName, "publicKey");
		}
		else {
			// Other servers ask the trust service over REST
			String uri = UriBuilder.fromUri(StoreHouseHelper.instance().getTrustServiceURL()).segment("ts", deploymentID, "publickey")
					.queryParam("owner",keyName)
					.build().toString();
			// The client is closed in the finally block whether the call succeeds, returns non-200
			// or throws.
			RestClientx restClient = commonService.getRestClient();
			try{
				Resource resource = restClient.resource(uri);
				ClientResponse clResponse = resource.contentType("application/json").get();
			    int statusCode = clResponse.getStatusCode();
			    // Any status but 200 becomes UserServiceException carrying the reply's message and
			    // status code.
			    if ( statusCode != 200)
			    	throw new UserServiceException(clResponse.getMessage(),clResponse.getStatusCode());
			    
			    JSONObject result = clResponse.getEntity(JSONObject.class);
			    
			    // Unwraps {"RequestSecurityTokenResponse":{"publickey":...}}, the shape
			    // getAgentPublicKey builds, so the two must change together.
			    JSONObject retObject = (JSONObject) result.get(RSTR);
			    String returnPublicKey = (String) retObject.get("publickey");
			    
			    if(logger.isLoggable(Level.FINEST))
			    	logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentPublicKey", "returnPublicKey: " + returnPublicKey);

			    return returnPublicKey;
			}
			finally{
				restClient.close();
			}
		}
	}
	
	/**
	* Returns the deployment key based on deployment id, key name and key type.
	*/
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getDeploymentKeyByType(String deploymentID, String keyName, String keyType){
		// Reads one key from the deployment's storehouse key file after validating every input. It
		// throws IllegalStateException or IllegalArgumentException on bad configuration or input,
		// and returns null when storehouse has no usable data.
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentKeyByType", "deploymentID: " + deploymentID + " keyName: " + keyName + " keyType: " + keyType);
		// Uses the bound field, not any caller-supplied context. Without OWNER_TYPE_ID the process
		// type is unknown and nothing is read.
		String ownerTypeID = (String)globalContext.get(SECURITY_SERVICES_PREFIX + OWNER_TYPE_ID);
		if (ownerTypeID == null) 
		{
			throw new IllegalStateException(SecurityMessageConstants.getNLSMessage(
					"UNKNOWN_PROCESS_TYPE", null));
		}
		
		// A process whose owner type is AGENT may read public keys but never private ones. The
		// check runs before argument validation, so it wins even for otherwise bad input.
		if ("AGENT".equals(ownerTypeID) && "privateKey".equals(keyType))
		{
			throw new IllegalStateException(SecurityMessageConstants.getNLSMessage(
					"OP_NOT_ALLOWED_IN_AGENT", null));
		}
		
		// Check if key name provided or not
		if (keyName == null || keyName.isEmpty() || !(keyName.equals("ADMIN") || keyName.equals("AGENT"))) {
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, "getDeploymentKeyByType", "Invalid keyName: " + keyName + ". deploymentID: " + deploymentID);
			throw new IllegalArgumentException(SecurityMessageConstants.getNLSMessage(
					"INVALID_KEYNAME", new Object[]{keyName}));
		}
		
		// Check if key type provided or not
		if (keyType == null || keyType.isEmpty() || !(keyType.equals("privateKey") || keyType.equals("publicKey"))) {
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, "getDeploymentKeyByType", "Invalid keyType: " + keyType + ". deploymentID: " + deploymentID);
			throw new IllegalArgumentException(SecurityMessageConstants.getNLSMessage(
					"INVALID_KEYTYPE", new Object[]{keyType}));
		}
		
		// Reaching here means keyName is exactly ADMIN or AGENT and keyType exactly privateKey or
		// publicKey, case-sensitive, so "admin" was rejected. The result is null when storehouse
		// answers non-200 or the file lacks that name.
		String ret = null;
		
		//Get the keys from storehouse
		JSONObject keys = getDeploymentKeysFromStorehouse(deploymentID, keyType);
		if(keys != null){
			ret = (String) keys.get(keyName);
		}

		return ret;
	}

	/**
	 * Makes a call to {@link #getSecretTokenLocal(String, String)} to retrieve a secret token and encrypt it with the deployment's admin private key
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getSecretToken(String deploymentID, String uuidFromSC) {
		// Creates a short-lived secret token, encrypts it with material derived from the
		// deployment's ADMIN private key, and returns {"token": ...} with status 200. Failures
		// become 500 responses, except an access denial or a non-UserServiceException error during
		// the key reads, which propagate.
		Response returnResponse = null;
		
		try
		{
			StoreHouseHelper shh = StoreHouseHelper.instance();
			// Get Deployment level URI Builder
			UriBuilder deploymentURIBuilder =  shh.getDeploymentUriBuilder();
			// Build File URI
			URI collectionURI  = deploymentURIBuilder.build(deploymentID, "collection.json");
	
			// Check if further file operation can be authorized
			if (!shh.hasAccess(collectionURI.getPath().substring(SH_URI_SEG_LEN), R_PERMS)) {
				// AccessControlException is a runtime SecurityException, not a
				// GeneralSecurityException. It therefore leaves the method instead of becoming a
				// 500 response.
				throw new AccessControlException("Not authorized for R access to deployment");
			}
			
			String secretToken = null;
			String depPrivateKey = null;
			// The secret token is built first and the key read second, both under the server
			// subject, which the finally block removes.
			try {
				// Create temp Subject for calling getSecretTokenLocal and terminate after calling.
				SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
				// Get secret token
				secretToken = getSecretTokenLocal(deploymentID, uuidFromSC);
				// Get the private key
				depPrivateKey = getDeploymentKeyByType(deploymentID, "ADMIN", "privateKey");
			} catch (UserServiceException e) {
                FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "370", this, new Object[] { deploymentID, uuidFromSC });
				UserServiceException e1 = e;
				if ( logger.isLoggable(Level.FINE) )
		        {
		        	logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "deploymentID: " + deploymentID + ". Exception message: " + e1.getMessage());
		        	logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "Can't create token", e1);
		        }
				// depPrivateKey stays null after this catch, so the encryption block is skipped
				// and this 500 response is returned. Its msg, exception and status fields appear
				// only when set.
				ResponseBuilder builder = Response.serverError();
		    	builder.status(500);
		    	JSONObject msg = new JSONObject();
		    	if (e1.getMessage() != null)
		    		msg.put("msg", e1.getMessage());
		    	if (e1.getRootCause() != null)
		    		msg.put("exception", e1.getRootCause());
		    	if (e1.getStatus() != 0)
		    		msg.put("status", e1.getStatus());
		    	builder.entity(msg);
		    	returnResponse = builder.build();
			} catch (Throwable e) {
				// We are going to catch Throwable actually.
                FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "389", this, new Object[] { deploymentID, uuidFromSC });
				// Anything else is wrapped in RuntimeException, which escapes the method because
				// the outer catch handles only GeneralSecurityException.
				Throwable t = e;
				throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_GET_PRIVATE_KEY", new Object[] { "ADMIN" }), t);
			} finally {
				// Terminate temp Subject
				SecurityContextHelper.removeCurrentSubject();
			}
			if (depPrivateKey != null) {
				// The cipher key is the SHA-256 digest of the key string's bytes, 32 bytes.
				// String.getBytes uses the platform default charset.
				byte[] depPrivateKeyByte = depPrivateKey.getBytes();
				byte[] depPrivateKeyByte_new = MessageDigest.getInstance("SHA-256").digest(depPrivateKeyByte);
				// The parameter is bytes 64 up to 80 of the raw key string. Arrays.copyOfRange
				// throws if the string is shorter than 64 bytes and pads with zeros between 64 and
				// 80. requestSecurityToken derives both values identically before opening a
				// session token, so the two derivations must stay in step.
				byte[] param = Arrays.copyOfRange(depPrivateKeyByte, KEY_LENGTH/8 + 32, KEY_LENGTH/8 + 48);
				RSAUtils rsaUtils = new RSAUtils();
				String encryptedSecToken = rsaUtils.symmetric(secretToken, depPrivateKeyByte_new, param, true);
				JSONObject jsonObj = new JSONObject();
				// A null result from RSAUtils.symmetric is reported as a 500 with a fixed message.
				if (encryptedSecToken != null) {
					jsonObj.put("token", encryptedSecToken);
					returnResponse = Response.status(200).entity(jsonObj).build();
				} else {
					if ( logger.isLoggable(Level.FINE) )
						logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "Secret token generation failed. deploymentID: " + deploymentID);
					ResponseBuilder builder = Response.serverError();
			    	builder.status(500);
			    	JSONObject msg = new JSONObject();
			    	msg.put("msg", "Secret token generation failed");
			    	msg.put("status", 500);
			    	builder.entity(msg);
			    	returnResponse = builder.build();
				}
			}
		} catch (GeneralSecurityException e) {
            // For example, NoSuchAlgorithmException from MessageDigest.getInstance lands here and
            // becomes a 500 carrying the exception's message and cause.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "420", this, new Object[] { deploymentID, uuidFromSC });
	        GeneralSecurityException e1 = e;
	        if ( logger.isLoggable(Level.FINE) )
	        {
	        	logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "deploymentID: " + deploymentID + ". Exception message: " + e1.getMessage());
	        	logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "Can't create token", e1);
	        }
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	msg.put("msg", e1.getMessage());
	    	msg.put("exception", e1.getCause());
	    	builder.entity(msg);
	    	returnResponse = builder.build();
		}
		
		// Reached when no error occurred but the ADMIN private key came back null, so no response
		// was built.
		if ( returnResponse == null ) {
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	msg.put("msg", "Internal Error");
	    	msg.put("status", 500);
	    	builder.entity(msg);
	    	returnResponse = builder.build();
	    	if ( logger.isLoggable(Level.FINE) )
	        	logger.logp(Level.FINE, CLASS_NAME, "getSecretToken", "deploymentID: " + deploymentID + ". null response. Created a response with msg: " + msg);
		}

		return returnResponse;
	}


	/**
	 * Creates a secret token for the user in the given deployment.
	 * 
	 * @param deploymentID The deployment ID.
	 * @param uuid The UUID
	 * @return the secret token
	 * @throws UserServiceException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getSecretTokenLocal(String deploymentID, String uuid) throws UserServiceException {
		
		// Builds the secret-token claims, including the ADMIN private key used for signing, and
		// has SecretTokenLoginService create the token. It must run with the server subject
		// already installed by the caller, because it reads the private key itself.
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getSecretTokenLocal", "deploymentID: " + deploymentID + ". uuid: " + uuid);
		
		try {
			
			// Identity Attribute Map
			JSONObject tokenAttributes = new JSONObject();
			tokenAttributes.put("type", "secret");
			tokenAttributes.put("AT", String.valueOf(System.currentTimeMillis()));
			// An integer 300000, far shorter than the 86400000 used for inlet tokens. The agent
			// path passes its expiration as a string instead.
			tokenAttributes.put("expirationTime", 300000);
			tokenAttributes.put("privateKey", getDeploymentKeyByType(deploymentID, "ADMIN", "privateKey"));
			tokenAttributes.put("userID", uuid);
			// userName is looked up from the uuid rather than taken from the caller.
			tokenAttributes.put("userName", userService.getUserID(uuid));
			tokenAttributes.put("deploymentID", deploymentID);
			// The issuer type is TS here, while the agent and inlet tokens name ADMIN.
			tokenAttributes.put("issuerProcessTypeID", TOKEN_KEY_ID_TS);
			tokenAttributes.put("issuerPublicKey", "ADMIN");
			
			SecretTokenLoginService stLoginservice = new SecretTokenLoginService();
			String secretToken = (stLoginservice.createToken(tokenAttributes)).toString();
			if ( logger.isLoggable(Level.FINER) )
			    logger.logp(Level.FINER, CLASS_NAME, "getSecretTokenLocal", "Secret token created. deploymentID: " + deploymentID);
			
			return secretToken;
			
		} catch (FailedLoginException e) {
            // Only a FailedLoginException from token creation is converted; exceptions from the
            // key read or user lookup propagate unchanged.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "474", this, new Object[] { deploymentID, uuid });
			FailedLoginException fle = e;
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, "getSecretTokenLocal", "Error while creating secret token.  uuid: " + uuid + ". deploymentID: " + deploymentID + ". Exception message: "+fle.getMessage(), fle);
			throw new UserServiceException(fle);
		}
		
	}

	/** {@inheritDoc} */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getDeploymentInletToken(String	deploymentID, String uuid, String userName) throws UserServiceException {
		// Builds a one-day deployment token for a user, issued by ADMIN and owned by AGENT,
		// carrying the user's roles and groups. No access check happens here; requestSecurityToken
		// checks R access and installs the server subject before calling it.
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentInletToken", "deploymentID: " + deploymentID + ". uuid: " + uuid);

		String deploymentInletToken = null;
		try {
			// Identity Attribute Map
			JSONObject tokenAttributes = new JSONObject();
			tokenAttributes.put("type", "deployment");
			tokenAttributes.put("AT", String.valueOf(System.currentTimeMillis()));
			tokenAttributes.put("expirationTime", 86400000);
			tokenAttributes.put("privateKey", getDeploymentKeyByType(deploymentID,"ADMIN","privateKey"));
			tokenAttributes.put("userID", uuid);
			tokenAttributes.put("userName", userName);
			tokenAttributes.put("deploymentID", deploymentID);

			tokenAttributes.put("issuerProcessTypeID", "ADMIN");
			tokenAttributes.put("ownerProcessTypeID", "AGENT");
			tokenAttributes.put("issuerPublicKey", "ADMIN");
			tokenAttributes.put("ownerPublicKey", "AGENT");

			// Create user attribute object
			JSONObject userGrpRoleAttributes = new JSONObject();

			JSONArray userRoles = new JSONArray();
			JSONArray userGroups = new JSONArray();

			// Roles and groups are copied in whatever order the user service returns them.
			userRoles.addAll(userService.getUserRolesComplete(uuid));
			userGroups.addAll(userService.getGroupsForUser(uuid));

			userGrpRoleAttributes.put("roles", userRoles);
			userGrpRoleAttributes.put("groups", userGroups);
			
			tokenAttributes.put("authorizationAttributes", userGrpRoleAttributes);

			DeploymentTokenLoginService tokenService = new DeploymentTokenLoginService();
			deploymentInletToken = (tokenService.createToken(tokenAttributes)).toString();
			
			if ( logger.isLoggable(Level.FINER) )
				logger.logp(Level.FINER, CLASS_NAME, "getDeploymentInletToken", "deploymentID: " + deploymentID + ". uuid: " + uuid);
			if ( logger.isLoggable(Level.FINER) )
		    	logger.logp(Level.FINER, CLASS_NAME, "getDeploymentInletToken", "Deployment inlet token created.");
			return deploymentInletToken;
		} catch (FailedLoginException e) {
            // Only FailedLoginException is wrapped; failures from the key or user lookups
            // propagate as thrown.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "528", this, new Object[] { deploymentID, uuid, userName });
			FailedLoginException fle = e;
			if ( logger.isLoggable(Level.FINE) ) {
		        logger.logp(Level.FINE, CLASS_NAME, "getDeploymentInletToken", "Error while creating deployment inlet token.  uuid: " + uuid + ", deployment id: " + deploymentID, fle);
		    
			}
			throw new UserServiceException(fle);		
		}
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArray getSSHKeys(String deploymentId) throws AccessControlException, UserServiceException {
		// R_PERMS access is checked before the file is read. The returned array carries only each
		// entry's public_key, so the stored uuid never leaves this method.
		verifyUserAccessRights(deploymentId, R_PERMS);
		
		StoreHouseHelper shh = StoreHouseHelper.instance();
		
		// Retrieve the deployment's key set
		URI sshKeyJson = shh.getDeploymentUriBuilder().build(deploymentId, "vm_ssh_keys.json");
		
		// A missing file gives null here and an empty array to the caller. Each stored element
		// must be a JSON object or the cast below throws ClassCastException.
		JSONArray keys = (JSONArray)shh.getFile(sshKeyJson.toString());
		
		JSONArray newKeys = new JSONArray();
		// Filter out uuid data element or any other data we don't want to make visible for getKeys call
		if (keys != null) {
			for (Object keyObj : keys) {
				JSONObject key = (JSONObject)keyObj;
				JSONObject newKey = new JSONObject();
				newKey.put("public_key", key.get("public_key"));
				newKeys.add(newKey); 
			}
		}
		
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "getSSHKeys", "Returning " + newKeys.size() +" public keys");

		return newKeys;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setSSHKeys(String deploymentId, JSONArray keys) throws AccessControlException, UserServiceException {
		// Needs W_PERMS. Every incoming entry is rebuilt with only public_key plus the caller's
		// own uuid, discarding any other fields the client sent.
		verifyUserAccessRights(deploymentId, W_PERMS);
		
		// Insure that the only uuid we pick up is that associated with the resolved session Subject for this call
		JSONArray newKeys = new JSONArray();
		// null when no subject or no MaestroUserPrincipal is current; each entry then stores a
		// null uuid.
		String uuid = getUserID();
		for (Object keyObj : keys) {
			JSONObject key = (JSONObject)keyObj;
			JSONObject newKey = new JSONObject();
			newKey.put("public_key", key.get("public_key"));
			newKey.put("uuid", uuid);
			newKeys.add(newKey); 
		}
		
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "setSSHKeys", "Setting " + newKeys.size() +" public keys to SH");
		
		StoreHouseHelper shh = StoreHouseHelper.instance();
		
		// Update vm_ssh_keys.json data
		URI sshKeyJson = shh.getDeploymentUriBuilder().build(deploymentId, "vm_ssh_keys.json");
		// Replaces the whole file with the new array. It writes via the URI path, while getSSHKeys
		// reads via the full URI string.
		shh.updateFile(sshKeyJson.getPath(), newKeys);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected String getRootCertificate(X509CertificateAuthorityService x509CertService) {
		// Returns the root CA certificate as Base64-encoded DER, or null when the authority is
		// unbound, returns other than exactly one certificate, or either call fails. Failures are
		// logged, not thrown.
		String certificate = null;
		
		if (x509CertService != null) {
			X509Certificate[] certArray = null;
			try {
				certArray = x509CertService.getRootCACertificateChain();
			

				// A chain of two or more certificates also yields null; only a lone root
				// certificate is encoded.
				if (certArray != null && certArray.length == 1) {
					X509Certificate cert = certArray[0];

					try {
						certificate = new String(Base64.encodeBase64(cert.getEncoded()));
					}
					catch (CertificateEncodingException e) {
			            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "597", this, new Object[] { x509CertService });
						CertificateEncodingException e1 = e;
						if ( logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "getRootCertificate", "Unable to get root CA certificate", e1);
						}
					}
				}
			}
			catch (X509CertificateServiceException e) {
	            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "603", this, new Object[] { x509CertService });
				X509CertificateServiceException e1 = e;
				if ( logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getRootCertificate", "Unable to get root CA certificate", e1);
				}
			}
		}

		return certificate;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getRootCACertificate() {
		// Delegates to getRootCertificate with the bound authority, so null means any of the
		// failure cases there.
		String cert = getRootCertificate(x509CertService);
		
		if ( logger.isLoggable(Level.FINE) ) {
            logger.logp(Level.FINE, CLASS_NAME, "getRootCACertificate", "Root CA certificate: " + cert);
		}
		
		return cert;
	}
	
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getBootstrapDataInSteps(String deploymentID, String stepNum) 
	{
		// Serves bootstrap data in three numbered steps under the server subject. The result is
		// 200 with the collected JSON, 404 if it is empty (unknown step, missing data or a non-200
		// storehouse reply), or 500 with whatever was gathered when an exception occurs.
		if ( logger.isLoggable(Level.FINER) )
	        logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "deploymentID=" + deploymentID + ". stepNum=" + stepNum);
		Response returnResponse = null;
		JSONObject jsonObj = new JSONObject();
		try 
		{
			// Create temp Subject for calling functions and terminate after calling.
			SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
			// Step 1 returns the single root certificate, an ADMIN-key signature over its Base64
			// text, the CA alias from the global context, and the issuer's CN. A chain that is not
			// exactly one certificate leaves the object empty, giving 404.
			if ("1".equals(stepNum)) 
			{
				// get certificate
				X509Certificate[] certArray = x509CertService.getRootCACertificateChain();
				if (certArray != null && certArray.length == 1) 
				{
					// get root certificate
					X509Certificate cert = certArray[0];
					if (cert != null) 
					{
						if ( logger.isLoggable(Level.FINER) )
					        logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "adding certificate to response.");
						jsonObj.put("certificate", new String(Base64.encodeBase64(cert.getEncoded())));
						String adminPrivateKey = null;
						try {
							// Create temp Subject for calling getDeploymentKeyByType and terminate after calling.
							SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
							// get private key for admin
							adminPrivateKey = getDeploymentKeyByType(deploymentID, "ADMIN", "privateKey");
						} catch (Throwable e) {
							// We are going to catch Throwable actually.
				            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "646", this, new Object[] { deploymentID, stepNum });
							// Wrapping in RuntimeException sends this failure to the outer catch,
							// which answers 500 with the certificate already added.
							Throwable t = e;
							throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_GET_PRIVATE_KEY", new Object[] { "ADMIN" }), t);
						} finally {
							// Terminate temp Subject
							SecurityContextHelper.removeCurrentSubject();
						}
						// The signature covers the Base64 certificate text exactly as stored under
						// "certificate", so a verifier must sign-check that same string.
						RSAUtils rsaUtils = new RSAUtils();
						// sign certificate
						jsonObj.put("signature", rsaUtils.generateSignature((String)jsonObj.get("certificate"), adminPrivateKey));
						// get certificate chain alias
						String rootCaAlias = (String) globalContext.get("/config/com.ibm.maestro.security.ca.X509CertificateAuthorityService#rootca.alias");
						// The alias is stored even when the context has no entry for it, in which
						// case the value is null.
						jsonObj.put("rootca.alias", rootCaAlias);
						// Takes the first comma-separated element starting with "cn=" in any case.
						// An issuer of "CN=Root CA, O=Example" gives "Root CA"; with no CN the
						// value stays empty.
						String cnValue = "";
						Principal p = cert.getIssuerDN();
						if (p != null) 
						{
							String pName = p.getName();
							String[] pNameSplit = pName.split(",");
							for (String elem : pNameSplit) 
							{
								String trimmedElem = elem.trim();
								if (trimmedElem.toLowerCase().startsWith("cn=")) 
								{
									cnValue = trimmedElem.substring(3);
									break;
								}
							}
						}
						if ( logger.isLoggable(Level.FINER) )
					        logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "adding rootca.cn to response. rootca.cn=" + cnValue);
						jsonObj.put("rootca.cn", cnValue);
					} 
					else 
					{
						if ( logger.isLoggable(Level.FINE) )
					        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "certificate not found." + " deploymentID=" + deploymentID + ". stepNum=" + stepNum);
					}
				} 
				else 
				{
					if ( logger.isLoggable(Level.FINE) )
				        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "certificate chain not found." + " deploymentID=" + deploymentID + ". stepNum=" + stepNum);
				}
			} 
			else if ("2".equals(stepNum)) 
			{
				// Step 2 returns the deployment's bootData2.json whole, replacing jsonObj; a
				// non-200 reply leaves it empty, giving 404. Step 3 returns the AGENT public key.
				UriBuilder storeHouseURIBuilder = UriBuilder.fromUri(StoreHouseHelper.instance().getStoreHouseURL())
						.segment("user", "deployments", "{depID}", "bootData2.json");
				// build the url of the bootdata2.json file
				String storehouseBootData2URL = storeHouseURIBuilder.build(deploymentID).toString();
				// get the data from storehouse
				Feedback storehouseFeedback = StoreHouseHelper.instance().getDataFromStoreHouse(storehouseBootData2URL);
				if (storehouseFeedback.getStatus() == 200) 
				{
					if ( logger.isLoggable(Level.FINER) )
				        logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "storehouseFeedback.status: " + storehouseFeedback.getStatus());
					jsonObj = (JSONObject) storehouseFeedback.getResult();
				} 
				else 
				{
					if ( logger.isLoggable(Level.FINE) )
				        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "storehouseFeedback.status: " + storehouseFeedback.getStatus() + ". storehouseBootData2URL: " + storehouseBootData2URL);
				}
			} 
			else if ("3".equals(stepNum)) 
			{
				// get agent public key
				jsonObj.put("agentPubKey", getDeploymentKeyByType(deploymentID, "AGENT", "publicKey"));
			} 
			else 
			{
				if ( logger.isLoggable(Level.FINE) )
			        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "Invalid step number passed." + " deploymentID=" + deploymentID + ". stepNum=" + stepNum);
			}
			// The response status below depends only on whether jsonObj has entries, not on which
			// step ran.
			if ( logger.isLoggable(Level.FINER) )
				logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "returning JSONObject size: " + jsonObj.size());
			if ( logger.isLoggable(Level.FINER) )
			    logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "returning JSONObject: " + jsonObj);
			// set response based on if we have object or not
			if (jsonObj.size() > 0)
				returnResponse = Response.status(200).entity(jsonObj).build();
			else 
			{
				if ( logger.isLoggable(Level.FINE) )
			        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "deploymentID=" + deploymentID + ". stepNum=" + stepNum + ". Returning 404 due to empty JSONObject.");
				returnResponse = Response.status(404).entity(jsonObj).build();
			}
		} 
		catch (Exception e) 
		{
            // The entity is the partial object, so a step-1 failure after the certificate was
            // added still returns that certificate with status 500.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "724", this, new Object[] { deploymentID, stepNum });
			Exception e1 = e;
			returnResponse = Response.status(500).entity(jsonObj).build();
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, "getBootstrapDataInSteps", "deploymentID=" + deploymentID + ". stepNum=" + stepNum + ". Exception message=" + e1.getMessage());
			logger.logp(Level.SEVERE, CLASS_NAME, "getBootstrapDataInSteps", "Unexpected exception caught", e1);
		} 
		finally 
		{
			// Terminate temp Subject
			SecurityContextHelper.removeCurrentSubject();
		}

		if ( logger.isLoggable(Level.FINER) )
	        logger.logp(Level.FINER, CLASS_NAME, "getBootstrapDataInSteps", "Return status: "+ returnResponse.getStatus());

		return returnResponse;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getAgentPublicKey(String deploymentID, String owner) {
		// Returns the deployment's public key for the given owner wrapped as
		// {"RequestSecurityTokenResponse":{"publickey":...}}. An owner other than ADMIN or AGENT
		// makes getDeploymentKeyByType throw IllegalArgumentException, which this method does not
		// catch.
		if ( logger.isLoggable(Level.FINER) )
	        logger.logp(Level.FINER, CLASS_NAME, "getAgentPublicKey", "deploymentID: " + deploymentID + ". owner: " + owner);
		Response returnResponse = null;
		String publicKey = getDeploymentKeyByType(deploymentID, owner, "publicKey");
		// A null or empty key gives a 500 with an empty JSON body.
		if(publicKey == null || publicKey.equals(""))
		{
			if ( logger.isLoggable(Level.FINE) )
			{
		        logger.logp(Level.FINE, CLASS_NAME, "getAgentPublicKey", "deploymentID: " + deploymentID + ". owner: " + owner);
		        logger.logp(Level.FINE, CLASS_NAME, "getAgentPublicKey", "Can't get public key");
			}
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	builder.entity(msg);
	    	returnResponse = builder.build();
		}
		else {
			//created result object
			JSONObject rstr = new JSONObject();
			JSONObject retObject = new JSONObject();
			retObject.put("publickey", publicKey);
			rstr.put(RSTR, retObject);
			returnResponse = Response.status(200).entity(rstr).build();
		}
		return returnResponse;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getAgentToken(String deploymentID,
			String expirationTime, String uuid,
			String owner,
			String constructHeader) {
		// Wraps the String getAgentToken in a response. When constructHeader is "true" in any
		// case, it also builds a proxy-auth header signed with the owner's private key.
		// UserServiceException and other exceptions become 500 bodies.
		Response returnResponse = null;
		try {
			// The R_PERMS check happens inside this call, before any header work.
			String agentToken = getAgentToken(deploymentID, uuid, owner, expirationTime);
			//created result object
			JSONObject rstr = new JSONObject();
			JSONObject retObject = new JSONObject();
			retObject.put("token", agentToken);
			// Defaulting is repeated because the callee's reassignment of owner does not reach
			// this caller's variable. Without it, a null owner would fail getDeploymentKeyByType's
			// keyName check.
			if(owner == null || owner.equals("")){
				owner = "ADMIN";
			}
			//In order to create the header we need endorsements, tokens and the requester private key
			if(constructHeader != null && constructHeader.equalsIgnoreCase("true")){
				RSAUtils rsaUtils = new RSAUtils();
				// The endorsement passed to constructProxyAuthHeader is always an empty object,
				// and the token list holds only the new agent token.
				JSONObject endorsement = new JSONObject();
				//we are creating the list for the new token only because the header should be created from endorsement, tokens list
				List<String> tokenList = new ArrayList<String>();
				tokenList.add(agentToken.toString());
				//token requester private key
				StoreHouseHelper shh = StoreHouseHelper.instance();
				// Get Deployment level URI Builder
				UriBuilder deploymentURIBuilder =  shh.getDeploymentUriBuilder();
				// Build File URI
				URI collectionURI  = deploymentURIBuilder.build(deploymentID, "collection.json");

				// Check if further file operation can be authorized
				if (!shh.hasAccess(collectionURI.getPath().substring(SH_URI_SEG_LEN), R_PERMS)) {
					// Although the inner getAgentToken already checked R access, the check is
					// repeated here before the private-key read.
					throw new AccessControlException("Not authorized for R access to deployment");
				}
				String privateKey = null;
				try {
					// Create temp Subject for calling getDeploymentKeyByType and terminate after calling.
					SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
					// In a process whose owner type is AGENT this throws IllegalStateException.
					// The generic catch below turns that into a 500.
					privateKey = getDeploymentKeyByType(deploymentID,owner,"privateKey");
				} finally {
					if ( logger.isLoggable(Level.FINER) )
				        logger.logp(Level.FINER, CLASS_NAME, "getAgentToken", "Remove Temp Subject");
					// Terminate temp Subject
					SecurityContextHelper.removeCurrentSubject();
				}

				String proxyAuthHeaderString = rsaUtils.constructProxyAuthHeader(endorsement, tokenList, privateKey);
				//add the header to the result token
				retObject.put("header", proxyAuthHeaderString);
			}
			rstr.put(RSTR, retObject);
			if ( logger.isLoggable(Level.FINEST) )
		        logger.logp(Level.FINEST, CLASS_NAME, "getAgentToken", "rstr created. deploymentID: " + deploymentID);


			returnResponse = Response.status(200).entity(rstr).build();
		} catch (UserServiceException e) {
            // Mirrors getSecretToken's error body: msg, exception and status appear only when set.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "825", this, new Object[] { deploymentID, expirationTime, uuid, owner, constructHeader });
	        UserServiceException e1 = e;
	        if ( logger.isLoggable(Level.FINE) )
	        {
	        	logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "deploymentID: " + deploymentID + ". expirationTime: " + expirationTime + ". uuid: " + uuid + ". owner: " + owner + ". constructHeader: " + constructHeader + ". Exception message: " + e1.getMessage());
	        	logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "Can't create token", e1);
	        }
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	if (e1.getMessage() != null)
	    		msg.put("msg", e1.getMessage());
	    	if (e1.getRootCause() != null)
	    		msg.put("exception", e1.getRootCause());
	    	if (e1.getStatus() != 0)
	    		msg.put("status", e1.getStatus());
	    	builder.entity(msg);
	    	returnResponse = builder.build();
		} catch (Exception e) {
            // Other failures, including access denials, give a 500 with just the message.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "843", this, new Object[] { deploymentID, expirationTime, uuid, owner, constructHeader });
	        Exception e1 = e;
	        if ( logger.isLoggable(Level.FINE) )
	        {
	        	logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "deploymentID: " + deploymentID + ". expirationTime: " + expirationTime + ". uuid: " + uuid + ". owner: " + owner + ". constructHeader: " + constructHeader + ". Exception message: " + e1.getMessage());
	        	logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "Can't create token", e1);
	        }
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	if (e1.getMessage() != null)
	    		msg.put("msg", e1.getMessage());
	    	builder.entity(msg);
	    	returnResponse = builder.build();
		}
		
		if ( returnResponse == null ) {
			ResponseBuilder builder = Response.serverError();
	    	builder.status(500);
	    	JSONObject msg = new JSONObject();
	    	msg.put("msg", "Internal Error");
	    	msg.put("status", 500);
	    	builder.entity(msg);
	    	returnResponse = builder.build();
	    	if ( logger.isLoggable(Level.FINE) )
	        	logger.logp(Level.FINE, CLASS_NAME, "getAgentToken", "null response. Created resonse with msg: " + msg + 
	        			". deploymentID: " + deploymentID + ". expirationTime: " + expirationTime + ". uuid: " + uuid + ". owner: " + owner +
	        			". constructHeader: " + constructHeader);
		}

		return returnResponse;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response requestSecurityToken(String deploymentID, JSONObject rsts, String didAgent) {
		// Exchanges an encrypted session token for a deployment inlet token. It expects
		// {"RequestSecurityToken":{"claims":"sessionToken","sessionToken":"<encrypted>"}}. Any
		// other shape, an unreadable key or an ID mismatch leaves resp null, so null is returned.
		// Exceptions become 400 "Validation failed!".
		if ( logger.isLoggable(Level.FINEST) )
	        logger.logp(Level.FINEST, CLASS_NAME, "requestSecurityToken", "deploymentID: " + deploymentID + " rsts: " + rsts);
		
		Response resp = null;
		try{
		if(rsts != null && !rsts.isEmpty()){
			if(rsts.get(RST) instanceof JSONObject){
				JSONObject r = (JSONObject) rsts.get(RST);
				if(TOKEN_TYPE_SESSION.equals(r.get(CLAIMS))){
					String sessionToken = (String) r.get(TOKEN_TYPE_SESSION);
					//find the corresponding private key for the deployment
					String depPrivateKey = null;
					try {
						// Create temp Subject for calling getDeploymentKeyByType and terminate after calling.
						SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
						// Wrapped failures from this read reach the outer catch and become 400,
						// not 500.
						depPrivateKey = getDeploymentKeyByType(deploymentID,"ADMIN","privateKey");
					} catch (Throwable e) {
						// We are going to catch Throwable actually.
			            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "894", this, new Object[] { deploymentID, rsts, didAgent });
						Throwable t = e;
						throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_GET_PRIVATE_KEY", new Object[] { "ADMIN" }), t);
					} finally {
						// Terminate temp Subject
						SecurityContextHelper.removeCurrentSubject();
					}
					// if private key is available, we can decrypt the token
					if(depPrivateKey != null){
						// Same key and parameter derivation as getSecretToken, run with false to
						// open the token.
						byte[] depPrivateKeyByte = depPrivateKey.getBytes();
						byte[] depPrivateKeyByte_new = MessageDigest.getInstance("SHA-256").digest(depPrivateKeyByte);
						byte[] param = Arrays.copyOfRange(depPrivateKeyByte, KEY_LENGTH/8 + 32, KEY_LENGTH/8 + 48);
						RSAUtils rsaUtils = new RSAUtils();
						String decryptedToken = rsaUtils.symmetric(sessionToken, depPrivateKeyByte_new, param, false);
						if(logger.isLoggable(Level.FINEST))
							logger.logp(Level.FINEST, CLASS_NAME, "requestSecurityToken", "token decrypted. deploymentID: " + deploymentID);
						//now create Map of attributes. We will verify the deployment id first and than extract the information to create the new token
						RSAToken rsaToken = new RSAToken(decryptedToken);
						//get deployment ID
						String didSecret = rsaToken.getAttribute("deploymentID");
						// All three deployment IDs must be non-empty and equal: the path's, the
						// didAgent argument and the one inside the decrypted token. For example,
						// path d1 with didAgent d1 but token d2 falls into the empty branch,
						// leaving resp null.
						if ( logger.isLoggable(Level.FINEST) )
					        logger.logp(Level.FINEST, CLASS_NAME, "requestSecurityToken", "agent token deployment id=" + didAgent + " secret token deployment id=" + didSecret + " url deployment id=" + deploymentID);
						//verify the deployment id
						if (didAgent == null || didAgent.length() == 0 || 
								didSecret == null || didSecret.length() == 0 ||
								deploymentID == null || deploymentID.length() == 0 ||
								!didAgent.equals(deploymentID) ||
								!didSecret.equals(deploymentID)) {
							// Agent token can not be used for accessing the service
				            // Return will be null
						}
						else {							
							// Access is checked only after the token has been opened and the IDs
							// matched. A denial here becomes 400 through the outer catch.
							StoreHouseHelper shh = StoreHouseHelper.instance();
							// Get Deployment level URI Builder
							UriBuilder deploymentURIBuilder =  shh.getDeploymentUriBuilder();
							// Build File URI
							URI collectionURI  = deploymentURIBuilder.build(deploymentID, "collection.json");

							// Check if further file operation can be authorized
							if (!shh.hasAccess(collectionURI.getPath().substring(SH_URI_SEG_LEN), R_PERMS)) {
								throw new AccessControlException("Not authorized for R access to deployment");
							}
							
							// The user identity for the new token comes from the decrypted token,
							// not from the current subject.
							String uuid = rsaToken.getAttribute("userID");
							String userName = rsaToken.getAttribute("userName");
							
							//created result object
							JSONObject rstr = new JSONObject();
							JSONObject retObject = new JSONObject();
							
							try {
								// Create temp Subject for calling getDeploymentInletToken and terminate after calling.
								SecurityContextHelper.setCurrentSubject(userService.getServerSubject());
								retObject.put("token", getDeploymentInletToken(deploymentID,uuid,userName));
							} catch (Throwable e) {
								// We are going to catch Throwable actually.
					            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "943", this, new Object[] { deploymentID, rsts, didAgent });
								Throwable t = e;
								throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_GET_PRIVATE_KEY", new Object[] { "ADMIN" }), t);
							} finally {
								// Terminate temp Subject
								SecurityContextHelper.removeCurrentSubject();
							}
							
							rstr.put(RSTR, retObject);
							if ( logger.isLoggable(Level.FINEST) )
						        logger.logp(Level.FINEST, CLASS_NAME, "requestSecurityToken", "rstr created. deploymentID: " + deploymentID);
							
							// The body has the same {"RequestSecurityTokenResponse":{"token":...}}
							// shape as getAgentToken's response.
							resp = Response.status(200).entity(rstr).build();
						}
					}
					else{
						if(logger.isLoggable(Level.FINEST))
							logger.logp(Level.FINEST, CLASS_NAME, "requestSecurityToken", "can not get key to decrypt the token");
					}
				} 
			}
		}
		} catch (Exception e) {
            // Every exception, including the RuntimeException wrappers and access denials above,
            // maps to the same 400 response.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "966", this, new Object[] { deploymentID, rsts, didAgent });
	        Exception e1 = e;
	        if ( logger.isLoggable(Level.FINE) )
	        {
	        	logger.logp(Level.FINE, CLASS_NAME, "requestSecurityToken", "deploymentID: " + deploymentID + ". rsts: " + rsts);
	        	logger.logp(Level.FINE, CLASS_NAME, "requestSecurityToken", "Validation failed", new Object[]{e1.getMessage(), e1});
	        }
			resp = createJSONErrorResponse(400, "Validation failed!");
		}
		return resp;
	}
	
	@GET
	@Path("/agentcertsig/{depID}")
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getAgentCertificateAndSignature(@PathParam("depID") String deploymentID) 
	{
		// Has the CA issue a new certificate and key with subject CN={deploymentID} and returns
		// both Base64-encoded. The status is 200 only when both parts were gathered, 500
		// otherwise.
		final String METHOD = "getAgentCertificateAndSignature";
		if ( logger.isLoggable(Level.FINER) )
	        logger.logp(Level.FINER, CLASS_NAME, METHOD, "deploymentID:" + deploymentID);
		Response returnResponse = null;
		JSONObject jsonObj = new JSONObject();
		try 
		{
			// 1000*60*10 = 600000 ms, so validity starts ten minutes before now.
			Date notBefore = new Date(System.currentTimeMillis() - (1000*60*10)); // go back 10 minutes
			SignedCertificate signedCert = x509CertService.createCertificateSignedByRootCA("CN="+deploymentID, 2048, 365*30, notBefore);
		
			PrivateKey privateKey = signedCert.getPrivateKey();
			if ( logger.isLoggable(Level.FINER) )
				logger.logp(Level.FINER, CLASS_NAME, METHOD, "adding private key to response.");
			// The private key is added first, so it is present even in a 500 reply when the chain
			// is missing.
			jsonObj.put("privateKey", new String(Base64.encodeBase64(privateKey.getEncoded())));
			
			X509Certificate[] certArray = signedCert.getCertificateChain();
			if ( logger.isLoggable(Level.FINER) && certArray != null) {
				for( int i=0;i<certArray.length;i++ ) {
					logger.logp(Level.FINER, CLASS_NAME, METHOD, "certArray["+i+"]="+certArray[i].toString());
				}
			}
			
			// Only the first element of the chain, the issued certificate, is returned; the rest
			// is logged at FINER and dropped.
			if (certArray != null && certArray.length > 0) 
			{
				// get agent certificate
				X509Certificate agentCert = certArray[0];
				if (agentCert != null) 
				{
					if ( logger.isLoggable(Level.FINER) )
		                logger.logp(Level.FINER, CLASS_NAME, METHOD, "adding agent certificate to response.");
				
					jsonObj.put("agentCert", new String(Base64.encodeBase64(agentCert.getEncoded())));
				} 
				else 
				{
					if ( logger.isLoggable(Level.FINE) )
				        logger.logp(Level.FINE, CLASS_NAME, METHOD, "agent certificate not found.");
				}
			} 
			else 
			{
				if ( logger.isLoggable(Level.FINE) )
			        logger.logp(Level.FINE, CLASS_NAME, METHOD, "certificate chain not found.");
			}
			
			// Exactly two entries means both privateKey and agentCert were added.
			if ( jsonObj.size() == 2 )
			{
				returnResponse = Response.status(200).entity(jsonObj).build();
			}
			else
			{
				if ( logger.isLoggable(Level.FINE) )
			        logger.logp(Level.FINER, CLASS_NAME, METHOD, "deploymentID=" + deploymentID + ". Unable to gather complete data.");
				returnResponse = Response.status(500).entity(jsonObj).build();
			}
		} 
		catch (Exception e) 
		{
            // The exception message becomes the body's msg, or the body is left empty when the
            // message is null or empty.
            FFDCFilter.processException(e, "com.ibm.purescale.security.AbstractTrustService", "1043", this, new Object[] { deploymentID });
			Exception e1 = e;
			if ( logger.isLoggable(Level.FINE) )
		        logger.logp(Level.FINE, CLASS_NAME, METHOD, "EXCEPTION_CAUGHT", e1);
			returnResponse = createJSONErrorResponse(500, e1.getMessage());
		}
				
		return returnResponse;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected Response createJSONErrorResponse(int status, String msg ) {
		// Starts from serverError, but the explicit status replaces 500, so callers get 400 and so
		// on as passed. msg is left out when null or empty.
		ResponseBuilder builder = Response.serverError();
		builder.status(status);
		JSONObject obj = new JSONObject();
		if (msg != null && !msg.isEmpty()) {
			obj.put("msg", msg);
		}
		builder.entity(obj);
		return builder.build();
	}
		
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getUserID() {
		
		// Returns the name of the first MaestroUserPrincipal the subject's set yields, or null
		// when no subject or principal is present. With several principals, the set's iteration
		// order decides which one.
		String userID = null;
		
		Subject s = SecurityContextHelper.getCurrentSubject();
		if ( s != null ) {
			Iterator<MaestroUserPrincipal> i = s.getPrincipals(MaestroUserPrincipal.class).iterator();
			if ( i.hasNext() ) {
				MaestroUserPrincipal p = i.next();
				if ( p != null )
					userID = p.getName();
			}
		}
				
		return userID;
	}
	
	/**
	* Provides the keys fetched from storehouse.
	* @param deploymentID The deployment id.
	* @param keyType private or public.
	*/
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected JSONObject getDeploymentKeysFromStorehouse(String deploymentID, String keyType) {
		// Reads the deployment's key map from storehouse. Only keyType "publicKey" selects
		// virtualid.json; anything else, including null, selects virtualidprivate.json. The result
		// is null for any non-200 reply.
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentKeysFromStorehouse", "deploymentID: " + deploymentID + " keyType: "+ keyType);
		//Get the storehouse helper
		StoreHouseHelper shh = StoreHouseHelper.instance();
		//Set the virtualid file name based on the keytype
		String vidFilename = "publicKey".equals(keyType) ? 
				"virtualid.json" : "virtualidprivate.json";
		//Get the Virtual ID URL
		String storehouseVirtualIDURL = shh.getDeploymentUriBuilder().build(deploymentID, vidFilename).toString();
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentKeysFromStorehouse", "storehouseVirtualIDURL: " + storehouseVirtualIDURL);
		//Get the data from storehouse
		Feedback storehouseFeedback = shh.getDataFromStoreHouse(storehouseVirtualIDURL);
		// The entity is cast to JSONObject, so a file holding another JSON type throws
		// ClassCastException.
		JSONObject result = null;
		//validate the response from storehouse.
		if(storehouseFeedback.getStatus() == 200) {
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, "getDeploymentKeysFromStorehouse", "storehouseFeedback.status: " + storehouseFeedback.getStatus());
			result = (JSONObject) storehouseFeedback.getResult();
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getDeploymentKeysFromStorehouse", "storehouseFeedback.status: " + storehouseFeedback.getStatus());
		}
		return result;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void verifyUserAccessRights(String deploymentId, char[] perms) throws AccessControlException {
		// Null arguments are refused up front, before any storehouse lookup.
		if (perms == null || deploymentId == null) {
			throw new AccessControlException("Invalid deplomentId or permissions specified for ACL check");
		}
		
		StoreHouseHelper shh = StoreHouseHelper.instance();
		
		UriBuilder deploymentURIBuilder =  shh.getDeploymentUriBuilder();
		
		URI collectionURI  = deploymentURIBuilder.build(deploymentId, "collection.json");
		
		// Drops the first SH_URI_SEG_LEN (11) characters, so a path starting with
		// "/storehouse/..." is checked as "/...". The check assumes the deployment URI path begins
		// with that prefix.
		if (!shh.hasAccess(collectionURI.getPath().substring(SH_URI_SEG_LEN), perms)) {
			  if ( logger.isLoggable(Level.FINE) )
		            logger.logp(Level.FINE, CLASS_NAME, "verifyUserAccessRights", "Failed. deploymentId: " + deploymentId + "perms: " + Arrays.toString(perms));
			  // The message lists the array, for example "Not authorized for [R, W, F] access to
			  // deployment" for R_PERMS.
			  throw new AccessControlException("Not authorized for " + Arrays.toString(perms) + " access to deployment");
		}	
	}
}
