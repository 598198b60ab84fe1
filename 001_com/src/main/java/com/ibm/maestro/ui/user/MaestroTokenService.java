/*
 * Handles per-request token events by passing them to a framework SimpleTokenService, unless the
 * request carries an X-IWD-Authorization header. With that header, the header is parsed as an
 * RSAToken and its signature is checked against the kernel service process public key. The owning
 * process token then becomes the current token. The user identity and temporary roles are taken
 * from the token's user data and published into the global context. Failures on this path are
 * logged and not rethrown.
 */
package com.ibm.maestro.ui.user;

import com.ibm.maestro.ui.user.rest.UserProfileManager;
import com.ibm.maestro.ui.user.util.SecurityUtils;
import com.ibm.maestro.util.JsonUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.RSAToken;
import com.ibm.maestro.util.TokenUtil;
import com.ibm.maestro.util.TrustFrameworkUtils;
import com.ibm.purescale.users.util.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.token.SimpleTokenService;
import zero.core.security.userservice.UserServiceException;

public class MaestroTokenService {
		
	private static final String CLASS_NAME = MaestroTokenService.class.getCanonicalName();  

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
    
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");
    
    /**
     * Handles attach and invalidate in every case, but validation only when no authorization
     * header is present.
     */
    private SimpleTokenService simpleTokenService = new SimpleTokenService();
    
    
    public final void onAttachToken() {
    	simpleTokenService.onAttachToken();
    }
    
    
    public final void onInvalidateToken() {
    	simpleTokenService.onInvalidateToken();
    }
    
    
    /**
     * Context path of the incoming authorization header; whether it is present decides which path
     * onValidateToken takes.
     */
    static final String AUTH_HEADER = "/request/headers/in/X-IWD-Authorization";
    
    /**
     * Validate the token from user service from request header
     */
    public final void onValidateToken() {
    	final String METHOD_NAME = "onValidateToken";
    	String header = (String) (zero.core.context.GlobalContext.zget(AUTH_HEADER));
    	// With no header, validation is left entirely to the framework service.
    	if (header == null)
    		simpleTokenService.onValidateToken();
    	else {
    		try {
    			logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "validate request token");
    			// Parsing and the signature check both run before any context change, so an
    			// exception from either leaves the current token as it was.
    			RSAToken rsaToken = new RSAToken(header, false);
    			
    			// validate the request token
    			validate(rsaToken);  
    			
    			// use the owning process token as the current token
        		String token;
        		// From here on, downstream calls run with the owning process token rather than the
        		// caller's header token.
        		token = TrustFrameworkUtils.instance.getOwningProcessToken();
    			TokenUtil.setCurrentToken(token);    			
    			
    			// get the user token from the token stack
    			String userName = null;
    			String userUUID = null;
    			// Only the first stacked entry whose type is "user" counts; any later user tokens
    			// are ignored.
    			RSAToken userToken = getUserTokenfromStack(rsaToken);
    			List<Integer>tempRoles = new ArrayList<Integer>();
            	// Temporary roles arrive as strings and are converted to integers; a non-numeric
            	// entry throws NumberFormatException, which the catch below logs, and the rest of
            	// the context setup is abandoned.
            	List<String> tempRoleList =  rsaToken.getTemprolesFromUserData();
            	if( tempRoleList !=null){
                	for (String role:tempRoleList){
                		 tempRoles.add(Integer.parseInt(role));
                	}
                }
            	// if no user token, get user name from system
    			if (userToken != null) {
    				userName = userToken.getAttribute("userName");
    				userUUID = userToken.getId();
    			} else {
    				// get user name from system
    				userUUID = "u-0"; 
    				// With no user token in the stack, the identity falls back to the fixed UUID
    				// "u-0" and whatever name the user mapping holds for it.
    				userName = MappingFactory.USER_MAPPING.getNameByUUID(userUUID);                			
    			}
            			
    			// Later request handling reads these entries; /request/fromKS marks that the
    			// request came through this header path.
    			zero.core.context.GlobalContext.zput("/event/username", userName);
    			zero.core.context.GlobalContext.zput("/request/fromKS", true);
    			zero.core.context.GlobalContext.zput("/request/subject/uuid", userUUID);
            	GlobalContext.zput("/request/subject/temproles", tempRoles);
    		}
    		catch (Exception e) {
    			// The header text is not logged; a fixed placeholder fills the message parameter.
    			// Context entries set before the failure stay in place, and the method returns
    			// normally.
    			Object[] params = new Object[] { "***" };
    			logger.logp(Level.SEVERE, CLASS_NAME, "onValidateToken", "Header.Token.Invalid", params);    
    			logger.log(Level.SEVERE, "User.Token.Invalid", e);
    		}
		}
    }
    
    
    /**
     * Scans stacked tokens of type "user" in order and returns the first name found, from the
     * userName attribute or else from the profile looked up by token id; a failed lookup is logged
     * at FINE and the scan goes on; returns null when no token yields a name.
     */
    private String getUserName(RSAToken rsaToken) throws UserServiceException {
    	List<String> tokens = rsaToken.getTokensFromUserData();
    	if (tokens != null) {
    		for(String tokenStr : tokens) {
                if (tokenStr != null) {
					RSAToken token = new RSAToken(tokenStr, true);
					if ("user".equals(token.getType())){
    					String userName = token.getAttribute("userName");
	                    if (userName != null)
	                    	return userName;
	                    
	                    String userID = token.getId();
	                    if (userID != null) {
		                    try {
		                    	Map<String, Object> profile = UserProfileManager.getUserInfo(userID);
			                    userName = (String) JsonUtil.getByPath(profile, "user", "username");
		                    	// A profile without a username moves on to the next stacked token
		                    	// instead of returning null at once.
		                    	if (userName == null)
		                    		continue;
		                    	else
		                    		return userName;
		                    } catch (Exception ex) {
		                    	logger.log(Level.FINE, "Failed to get user info", ex);
		                    }
	                    }
					}
                }
    		}
    	}
		return null;
    }

    /**
     * Returns null when the user data has no token list or none of its tokens has type "user".
     */
    private RSAToken getUserTokenfromStack(RSAToken rsaToken) throws UserServiceException {
    	List<String> tokens = rsaToken.getTokensFromUserData();
    	if (tokens != null) {
    		for(String tokenStr : tokens) {
                if (tokenStr != null) {
					RSAToken token = new RSAToken(tokenStr, true);
					if ("user".equals(token.getType())){
    					return token;
					}
                }
    		}
    	}
		return null;
    }
    
    /**
     * Verifies the token against the kernel service process public key.
     * 
     * @param rsaToken
     *          The token to verify
     * @return true if the token was verified
     */
    private boolean validate(RSAToken rsaToken) throws UserServiceException {
    	final String METHOD = "validate";
		// A verification failure can only reach callers as an exception from verifyToken, because
		// this method returns true whenever it completes.
		String KSPublicKey = TrustFrameworkUtils.instance.getKernelServiceProcessPublicKey();
		SecurityUtils.verifyToken(rsaToken, KSPublicKey);
	    return true;
    }														 
}
