/*
 * Authenticates and authorizes HTTP requests by handing each request to a pluggable login service
 * chosen by a type name. activate must run first. It stores the component context and the registry
 * and token type settings in static fields, and loads a properties resource that maps type names
 * to login service classes. getLoginService loads the mapped class from the component's bundle and
 * creates a fresh instance for each call. The proxy header path validates the last token of the
 * header's token stack, then checks authorization with the service for the returned credential's
 * token type. The basic auth path decrypts a payload with the user's shared key, verifies it,
 * builds a Subject and runs the same authorization check plus a role check, writing outcomes into
 * the caller's optional eventData map.
 */
package com.ibm.maestro.security.authenticator;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.utils.SecurityUtils;
import com.ibm.purescale.security.SecurityAuthenticator;
import com.ibm.purescale.security.SecurityLoginService;
import com.ibm.purescale.security.TrustService;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.TokenException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.ComponentContext;

/**
 * Most state here is static and so shared by every instance: each activate call and each helper
 * binding overwrites what all instances see. Only loginServiceProperties belongs to the instance
 * that loaded it.
 */
public class SecurityAuthenticatorImpl implements SecurityAuthenticator {
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public SecurityAuthenticatorImpl() {
	}

    private static final String CLASS_NAME = SecurityAuthenticatorImpl.class.getCanonicalName();
    /**
     * The logger is bound to a message bundle, and the error paths read their message templates
     * from it through getResourceBundle().getString, which throws MissingResourceException for an
     * absent key.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    /**
     * Set from the "registry" property in activate and passed to every login call; null until
     * activate has run.
     */
    private static String registryType = null;
    /**
     * Set from the "token.type" property in activate; login passes it on and getTokenType returns
     * it. Methods with a local or parameter named tokenType shadow this field.
     */
    private static String tokenType = null;
    // A list of login service properties
    private Properties loginServiceProperties = new Properties();
    /**
     * getLoginService reaches the bundle through this context, and that bundle resolves the
     * configured class names.
     */
    private static ComponentContext compContext = null;
    private static Dictionary<?, ?> config = null;

    /**
     * Handed to each login service that getLoginService creates. The basic auth path also calls it
     * directly for the trust and user services, so it must be bound before such a request arrives.
     */
    private static ServicesHelper servicesHelper = null;
    private static SecurityContextHelper securityContextHelper = null;
    static final long serialVersionUID = -3460788850004823898L;
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext context) throws Exception {
        final String METHOD = "activate";
        // Stored statically, so the latest activation's context and properties serve every
        // instance.
        compContext = context;
        config = context.getProperties();
        
		// The settings are read before the properties load, so they are already set even when
		// loading fails. A non-String value throws ClassCastException here, outside the try below.
		registryType = (String)config.get("registry");
		tokenType = (String)config.get("token.type");
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("setting component context: ").append(context).toString());
		
		try {
			// try-with-resources closes the stream. If the resource is missing, the stream is
			// null: closing skips it, but Properties.load(null) throws NullPointerException, which
			// the handler below turns into an activation failure.
			try (InputStream in = getClass().getResourceAsStream("/com/ibm/maestro/security/loginservice/loginservice.properties")) {
				loginServiceProperties.load(in);
			}
	        if (logger.isLoggable(Level.FINEST)) {
	            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("login services loaded: ").append(loginServiceProperties).toString());
	        }
		}
		catch (Throwable e) {
			// The handler catches Throwable, so errors as well as exceptions end activation. The
			// message is built from the CANNOT_LOAD_LOGIN_SERVICES template with the context, and
			// it is rethrown as an unchecked RuntimeException.
			FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "92", this, new Object[] { context });
			String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_LOAD_LOGIN_SERVICES"), context);
	        if (logger.isLoggable(Level.SEVERE)) {
	            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	        }
			throw new RuntimeException(eMsg, e);
		}
    }

    /**
     * Nothing is cleared here: the static context, settings and helpers stay as they are until the
     * next activate or unset call.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void deactivate(ComponentContext context) throws Exception {
    }

    /**
     * Set the services helper.
     * 
     * @param  svcHelper - ServicesHelper (may be null)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setServicesHelper(ServicesHelper svcHelper) {
        // Overwrites any earlier helper. Login services created after this call receive the new
        // one, because getLoginService reads the field each time.
        final String METHOD = "setServicesHelper";
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("setting ServiceHelper: ").append(svcHelper).toString());
        servicesHelper = svcHelper;
    }

    /**
     * Unset the services helper.
     * 
     * @param  svcHelper - ServicesHelper (may be null)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetServicesHelper(ServicesHelper svcHelper) {
        final String METHOD = "unsetServicesHelper";
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("unsetting ServiceHelper: ").append(svcHelper).toString());

        // Clears only when the departing helper is the one held, so a replacement bound before the
        // old one was unbound is not lost.
        if (servicesHelper == svcHelper)
            servicesHelper = null;
    }
    
    /**
     * Set the secCxtHelper.
     * 
     * @param  secCxtHelper - SecurityContextHelper (may be null)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setSecurityContextHelper(SecurityContextHelper secCxtHelper) {
        final String METHOD = "setSecurityContextHelper";
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("setting secCxtHelper: ").append(secCxtHelper).toString());
        securityContextHelper = secCxtHelper;
    }

    /**
     * Unset the secCxtHelper.
     * 
     * @param  secCxtHelper - SecurityContextHelper (may be null)
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetSecurityContextHelper(SecurityContextHelper secCxtHelper) {
        final String METHOD = "unsetSecurityContextHelper";
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("unsetting SecurityContextHelper: ").append(secCxtHelper).toString());

        // The same identity check as unsetServicesHelper guards against clearing a newer helper.
        if (securityContextHelper == secCxtHelper)
        	securityContextHelper = null;
    }
    
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Subject login(HttpServletRequest req, String userid, Object credential, String type) throws FailedLoginException {
        final String METHOD = "login";
        // The caller's type picks the service, but the token and registry types passed on are the
        // ones configured in activate, not that type.
        SecurityLoginService loginSvc = getLoginService(type);
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("login : ").append(userid).toString());
        return loginSvc.login(req, userid, credential, tokenType, registryType);
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Subject validate(HttpServletRequest req, String cookieTokenType, Object token) throws FailedLoginException {
        final String METHOD = "validate";
        // cookieTokenType picks the service. The token must be a String, or the cast in the call
        // below throws ClassCastException.
        SecurityLoginService loginSvc = getLoginService(cookieTokenType);
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("validating : ").append(req).toString());
        return loginSvc.validate(req, (String) token);
    }

	@Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Subject[] validate(HttpServletRequest req, JSONObject proxyAuthzHeader, Map eventData) throws FailedLoginException {
        final String METHOD = "validate";
        
        try {
		// Verify endorsement
		JSONObject userData = (JSONObject) proxyAuthzHeader.get("userdata");
		JSONArray tokenStack = (JSONArray) userData.get("tokens");
		// get the last token which is the endorsement token (aka, maestro token)
		String endorsementToken = (String) tokenStack.get(tokenStack.size() -1);
		RSAToken eToken = new RSAToken(endorsementToken);
		String eTokenType = eToken.getType();
		SecurityLoginService eLoginSvc = getLoginService(eTokenType);
		// That service validates the whole header and returns the subjects. Only subjects[0] is
		// used for the authorization check below, though the full array is returned.
		Subject[] subjects = eLoginSvc.validate(req, proxyAuthzHeader, eventData);
		
		// Verify authorization
		Subject subject = subjects[0];
		// Takes the first MaestroCredential among the subject's private credentials. If the
		// subject holds none, the iterator's next throws NoSuchElementException.
		MaestroCredential cred = subject.getPrivateCredentials(MaestroCredential.class).iterator().next();
        RSAToken token = (RSAToken) cred.getCredentialToken();
        String tokenType = token.getType();
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Token to check the authorization: ").append(token).append(", type: ").append(tokenType).toString());
        // Authorization uses the service for the credential token's type, which can differ from
        // the endorsement token's type resolved above.
        SecurityLoginService loginSvc = getLoginService(tokenType);
        
        // The service extracts the request parameters for the policy check. The map may be null,
        // and the rejection path below allows for that.
        Map<String, String> reqParamMap = loginSvc.getReqParamsForAuthz(req);
        boolean authorized = loginSvc.checkAuthorization(token, reqParamMap);
        if (!authorized) {
            // rolePolicy stays null when no parameter map was extracted, so the event then records
            // a null role policy.
            String rolePolicy = null;
            if (reqParamMap != null) {
            	rolePolicy = reqParamMap.toString();
            }
            if (eventData != null) {
            	eventData.put("event_authz_check", "reject");
            	eventData.put("event_authz_rolepolicy", rolePolicy);
            }
            
            if (logger.isLoggable(Level.SEVERE)) {
                // The key FAILED_TO_AUTHORIZE is passed as the message, so java.util.logging
                // localizes it through the logger's bundle with the subject as parameter.
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "FAILED_TO_AUTHORIZE", new Object[] { subject.toString() });
            }
            // FailedLoginException is not one of the types caught below, so this rejection, like
            // those from getLoginService and the services, reaches the caller unchanged.
            throw new FailedLoginException(SecurityMessageConstants.getNLSMessage("FAILED_TO_AUTHORIZE", new Object[] { subject.toString() }));
        } else {
        	if (eventData != null) {
        		eventData.put("event_authz_check", "success");
        	}
            // Both branches return the same array. The FINEST branch only logs each entry first,
            // printing null entries as "null".
            if (logger.isLoggable(Level.FINEST)) {
                for (int i = 0; i < subjects.length; i++) {
                    Subject sub = subjects[i];
                    if (sub != null) {
                        logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Returning subjects[").append(i).append("]=").append(sub).toString());
                    }
                    else {
                        logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Returning subjects[").append(i).append("]=null").toString());
                    }
                }
                return subjects;
            }
            else
            	return subjects;
        }
        }
        catch (TokenException e) {
            // TokenException and CredentialExpiredException are rethrown with their own localized
            // message. The CANNOT_CREATE_TOKEN template is formatted in every handler, but in
            // these two it feeds only the SEVERE log.
            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "235", this, new Object[] { req, proxyAuthzHeader, eventData });
            TokenException te = e;
            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), te);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(te.getLocalizedMessage());
        }
        catch (CredentialExpiredException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "241", this, new Object[] { req, proxyAuthzHeader, eventData });
            CredentialExpiredException cee = e;
            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), cee);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(cee.getLocalizedMessage());
        }
        catch (MaestroSecurityException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "247", this, new Object[] { req, proxyAuthzHeader, eventData });
            MaestroSecurityException mse = e;
            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), mse);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            // Unlike the two handlers above, the formatted CANNOT_CREATE_TOKEN text, not the
            // exception's own message, is what the caller receives.
            throw new FailedLoginException(eMsg);
        }
	}

	@Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Subject[] validateBasicAuth(HttpServletRequest req, JSONObject encData, Map eventData) throws FailedLoginException {
        final String METHOD = "validateBasicAuth";
        
        // A null or empty encData skips this block and is rejected at the end, without an
        // event_user_id entry.
        if (encData != null && !encData.isEmpty()) {
			Subject[] subjects = (Subject[]) null;
        	try {
				String username = (String) encData.get("username");
				
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Skipping check for basic auth for user ").append(username).toString());
				}
				
				if (eventData != null) {
					// Recorded before the user name is checked, so rejected requests still carry
					// whatever name, or null, was sent.
					eventData.put("event_authz_header", username);
				}
				
				// Each rejection in this block writes the same three event entries, with outcome
				// reject, before throwing.
				if (username == null || username.equals("")) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD, "Missing basic authentication data");
					}
					
					if (eventData != null) {
						eventData.put("event_message_id", "CWZSE6046I");
		        		eventData.put("event_user_id", username);
		        		eventData.put("event_outcome", "reject");
		        	}
					
					// The message is the status code as text, "401". Like every
					// FailedLoginException thrown inside this try, it is caught by the
					// GeneralSecurityException handler below and rethrown with the
					// CANNOT_CREATE_TOKEN text.
					throw new FailedLoginException(Integer.toString(HttpServletResponse.SC_UNAUTHORIZED));
				}
				
				String algorithm = (String) encData.get("encryption_algorithm");
				// Only the exact strings "AES128" and "AES256" pass, so "aes128" or "AES192" is
				// rejected. The null test runs first so that equals is never called on null.
				if (algorithm == null || algorithm.equals("") || !(algorithm.equals("AES128") || algorithm.equals("AES256"))) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Encryption algorithm ").append(algorithm).append(" not supported").toString());
					}
					
					if (eventData != null) {
						eventData.put("event_message_id", "CWZSE6046I");
		        		eventData.put("event_user_id", username);
		        		eventData.put("event_outcome", "reject");
		        	}
					
					throw new FailedLoginException(new StringBuilder("Encryption algorithm ").append(algorithm).append(" not supported").toString());
				}
				
				String cipherText = (String) encData.get("cipher_text");
				if (cipherText == null || cipherText.equals("")) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD, "Missing basic authentication data");
					}
					
					if (eventData != null) {
				        eventData.put("event_message_id", "CWZSE6046I");
				        eventData.put("event_user_id", username);
				        eventData.put("event_outcome", "reject");
				    }
					
					throw new FailedLoginException("Missing basic authentication data");
				}
				
				// Get the user's shared key
				TrustService trustService = servicesHelper.getTrustService();
				// The shared key is looked up by both user name and algorithm name. It comes back
				// as a String and is decoded before decryption.
				String sharedKey = trustService.getUserSharedKey(username, algorithm);
				// A 16-byte array, the AES block length, is passed as the IV.
				byte[] iv = new byte[16];

				// Decrypt the data received
				RSAUtils rsaUtils = new RSAUtils();
				// The decrypted text must parse as a JSON object carrying username, date, password
				// and signature. The private validate below reads those four fields.
				String userdata = rsaUtils.symmetric(cipherText, rsaUtils.decode(sharedKey), iv, false);
				JSONObject userData = JSONObject.parse(userdata);

				// A one-element array, so the authorization and role checks and the returned
				// result all concern subjects[0].
				subjects = new Subject[1];
				subjects[0] = validate(userData, username);
				// As in the proxy path, the first MaestroCredential is taken; a subject without
				// one throws NoSuchElementException from the iterator.
				MaestroCredential cred = subjects[0].getPrivateCredentials(MaestroCredential.class).iterator().next();
		        RSAToken token = (RSAToken) cred.getCredentialToken();
		        String tokenType = token.getType();
		        if (logger.isLoggable(Level.FINEST))
		            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Token to check the authorization: ").append(token).append(", type: ").append(tokenType).toString());
		        // The local tokenType shadows the static field: the credential token's own type
		        // picks the service for the policy check.
		        SecurityLoginService loginSvc = getLoginService(tokenType);
		        
		        Map<String, String> reqParamMap = loginSvc.getReqParamsForAuthz(req);
		        boolean authorized = loginSvc.checkAuthorization(token, reqParamMap);
		        if (!authorized) {
		            String rolePolicy = null;
		            if (reqParamMap != null) {
		            	rolePolicy = reqParamMap.toString();
		            }
		            if (eventData != null) {
		            	eventData.put("event_authz_check", "reject");
		            	eventData.put("event_authz_rolepolicy", rolePolicy);
		            }
		            if (logger.isLoggable(Level.SEVERE)) {
		                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "FAILED_TO_AUTHORIZE", new Object[] { subjects[0].toString() });
		            }
					
					// These entries are added after the authorization entries above, so a rejected
					// request's eventData holds both sets.
					if (eventData != null) {
						eventData.put("event_message_id", "CWZSE6046I");
		        		eventData.put("event_user_id", username);
		        		eventData.put("event_outcome", "reject");
		        	}
					
					// With a parameter map, the message starts with method and URL, for example
					// "GET /users, " followed by the subject. A missing "method" key shows as
					// "null"; without any map the message is the subject alone.
					throw new FailedLoginException(SecurityMessageConstants.getNLSMessage("FAILED_TO_AUTHORIZE", new Object[] { reqParamMap != null ? (new StringBuilder(String.valueOf(reqParamMap.get("method"))).append(" ")).append(reqParamMap.get("URL")).append(", ").append(subjects[0].toString()).toString() : subjects[0].toString() }));

		        }
		        else {
		        	if (eventData != null) {
		        		eventData.put("event_authz_check", "success");
		        	}
		        	
		        	// Passing the policy check is not enough: the credential must also hold the
		        	// roles SecurityUtils requires for basic auth, or the request is refused with
		        	// "401".
		        	if (!SecurityUtils.doesUserHaveRequiredRolesForBasicAuth(username, cred)) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("User ").append(username).append(" does NOT have supported roles to use basic auth.").toString());
						}
						if (eventData != null) {
							eventData.put("event_message_id", "CWZSE6046I");
			        		eventData.put("event_user_id", username);
			        		eventData.put("event_outcome", "reject");
			        	}
						throw new FailedLoginException(Integer.toString(HttpServletResponse.SC_UNAUTHORIZED));
					}
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("User ").append(username).append(" has supported roles to use basic auth.").toString());
					}
		        }

				// Reached only after every check has passed; the outcome is success under the same
				// message id used by the rejections.
				if (eventData != null) {
					eventData.put("event_message_id", "CWZSE6046I");
	        		eventData.put("event_user_id", username);
	        		eventData.put("event_outcome", "success");
	        	}
				return subjects;
        	}
        	catch (UserServiceException e) {
	            // The five handlers share one pattern. Each reports the exception, logs the
	            // formatted CANNOT_CREATE_TOKEN text, stores the exception's own localized message
	            // as event_exception and throws a FailedLoginException carrying the formatted
	            // text.
	            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "408", this, new Object[] { req, encData, eventData });
	            UserServiceException ue = e;
	            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), ue);
	            if (logger.isLoggable(Level.SEVERE)) {
	                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	            }
	            
	            if (eventData != null) {
	            	eventData.put("event_exception", ue.getLocalizedMessage());
	            }
	            throw new FailedLoginException(eMsg);
	        }
	        catch (CredentialExpiredException e) {
	            // CredentialExpiredException is a LoginException, so it is caught here before the
	            // broader GeneralSecurityException handler can take it.
	            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "417", this, new Object[] { req, encData, eventData });
	            CredentialExpiredException cee = e;
	            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), cee);
	            if (logger.isLoggable(Level.SEVERE)) {
	                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	            }
	            if (eventData != null) {
	            	eventData.put("event_exception", cee.getLocalizedMessage());
	            }
	            throw new FailedLoginException(eMsg);
	        }
	        catch (MaestroSecurityException e) {
	            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "426", this, new Object[] { req, encData, eventData });
	            MaestroSecurityException mse = e;
	            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), mse);
	            if (logger.isLoggable(Level.SEVERE)) {
	                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	            }
	            
	            if (eventData != null) {
	            	eventData.put("event_exception", mse.getLocalizedMessage());
	            }
	            throw new FailedLoginException(eMsg);
	        }
	        catch (GeneralSecurityException e) {
	            // FailedLoginException is a LoginException and thus a GeneralSecurityException.
	            // Every rejection thrown inside the try lands here, including those from
	            // getLoginService and the private validate. Each gains an event_exception entry
	            // with its original text, such as "Missing basic authentication data", before the
	            // rethrow.
	            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "435", this, new Object[] { req, encData, eventData });
	            GeneralSecurityException gse = e;
	            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), gse);
	            if (logger.isLoggable(Level.SEVERE)) {
	                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	            }
	            
	            if (eventData != null) {
	            	eventData.put("event_exception", gse.getLocalizedMessage());
	            }
	            throw new FailedLoginException(eMsg);
	        }
	        catch (IOException e) {
	            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "444", this, new Object[] { req, encData, eventData });
	            IOException ioe = e;
	            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_TOKEN"), ioe);
	            if (logger.isLoggable(Level.SEVERE)) {
	                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
	            }
	            
	            if (eventData != null) {
	            	eventData.put("event_exception", ioe.getLocalizedMessage());
	            }
	            throw new FailedLoginException(eMsg);
	        }
        }
        // Reached only when encData is null or empty; every other path has returned or thrown
        // inside the block above.
        if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "Basic auth header is null or empty ");
		}
        if (eventData != null) {
        	eventData.put("event_message_id", "CWZSE6046I");
    		eventData.put("event_outcome", "reject");
    	}
		throw new FailedLoginException("Basic auth header is null or empty");
	}

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getTokenType() {
        final String METHOD = "getTokenType";

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("returning token type : ").append(tokenType).toString());
        // Returns the configured token.type value, which is null before activate or when the
        // property is absent.
        return tokenType;
    }
    
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String createToken(String tokenType, JSONObject attributes) throws FailedLoginException {
        final String METHOD = "createToken";
        // The parameter shadows the static tokenType, so the caller's type picks the service. The
        // created token is turned into its String form through toString.
        SecurityLoginService loginSvc = getLoginService(tokenType);
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("creating a token: ").append(tokenType).toString());
        return ((Object) loginSvc.createToken(attributes)).toString();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private SecurityLoginService getLoginService(String name) throws FailedLoginException {
        final String METHOD = "getLoginService";
        // Properties.get is Hashtable.get, so a null name throws NullPointerException rather than
        // the FailedLoginException below. An unmapped name gives null, and an empty value is
        // treated the same way.
        String loginServiceClazzName = (String)loginServiceProperties.get(name);
        if (loginServiceClazzName == null || loginServiceClazzName.equals("")) {
    		String eMsg = MessageFormat.format(logger.getResourceBundle().getString("INVALID_LOGIN_SERVICE"), name);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(eMsg);
        }
    	try {
        	// Resolved through the component's own bundle, so the class must be visible to that
        	// bundle. compContext must already be set by activate.
        	Class<?> loginServiceClazz = compContext.getBundleContext().getBundle().loadClass(loginServiceClazzName);
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("getting a login service: ").append(loginServiceClazz).toString());
            }
            // A new instance is created on every call and nothing is cached. Each service is given
            // the servicesHelper current at that moment. newInstance needs an accessible
            // no-argument constructor.
            SecurityLoginService loginSvc = (SecurityLoginService) loginServiceClazz.newInstance();
            loginSvc.setServicesHelper(servicesHelper);
            return loginSvc;
        }
    	catch (ClassNotFoundException e) {
    		// Each of the three failure types is reported and turned into FailedLoginException.
    		// The template receives the exception type's simple name, the requested name and the
    		// exception itself.
    		FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "490", this, new Object[] { name });
    		ClassNotFoundException e1 = e;
    		String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_LOGIN_SERVICE"), "ClassNotFoundException", name, e1);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(eMsg);
        }
        catch (InstantiationException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "496", this, new Object[] { name });
            InstantiationException e1 = e;
            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_LOGIN_SERVICE"), "InstantiationException", name, e1);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(eMsg);
        }
        catch (IllegalAccessException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "502", this, new Object[] { name });
            IllegalAccessException e1 = e;
            String eMsg = MessageFormat.format(logger.getResourceBundle().getString("CANNOT_CREATE_LOGIN_SERVICE"), "IllegalAccessException", name, e1);
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
            }
            throw new FailedLoginException(eMsg);
        }
	}
    
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Subject validate(JSONObject userData, String username) throws FailedLoginException {
        final String METHOD = "validate";
        Subject subject = null;

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Start to verify the basic authentication data ...");

		}
		
		// Confirms the decrypted payload belongs to the user named outside it. The caller has
		// already checked that username is non-empty, and a missing payload name compares unequal
		// and fails.
		String usernamedata = (String) userData.get("username");
		if (!username.equals(usernamedata)) {
			String ERROR_MSG = new StringBuilder("Invalid user name data: ").append(usernamedata).toString();
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, ERROR_MSG);
			}
			throw new FailedLoginException(ERROR_MSG);
		}
		String date = (String) userData.get("date");
		// SecurityUtils.verifyTimestamp decides what counts as current. A rejected date ends
		// validation before any key lookup.
		if (!SecurityUtils.verifyTimestamp(date)) { // timestamp out of date
			String ERROR_MSG = new StringBuilder("Invalid timestamp: ").append(date).toString();
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, ERROR_MSG);
			}
			throw new FailedLoginException(ERROR_MSG);
		}
		String password = (String) userData.get("password");
		String endorsementSignature = (String) userData.get("signature");
		// The signed text is date, user name and password joined with no separator: date "t", user
		// "u1" and password "p1" give "tu1p1".
		String msg = new StringBuilder(String.valueOf(date)).append(usernamedata).append(password).toString();

		String publicKey = null;
		try {
			TrustService trustService = servicesHelper.getTrustService();
			// The public key is looked up by user name alone, unlike the shared key, which also
			// depends on the algorithm.
			publicKey = trustService.getUserPublicKey(username);
		}
		catch (UserServiceException e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "545", this, new Object[] { userData, username });
	        UserServiceException e1 = e;
	        throw new FailedLoginException(e1.getLocalizedMessage());
		}

		RSAUtils rsaUtils = new RSAUtils();
		// A signature that does not match the signed text under the user's public key ends
		// validation before any subject is built.
		if (!rsaUtils.verifySignature(msg, endorsementSignature, publicKey)) {
			// The signed message holds the password, so it is kept out of the error text
			String ERROR_MSG = new StringBuilder("Invalid signature. User: ").append(usernamedata).append(", signature: ").append(endorsementSignature).append(", public key: ")
					.append(publicKey).toString();
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, ERROR_MSG);
			}
			throw new FailedLoginException(ERROR_MSG);
		}

		UserService userService = servicesHelper.getUserService();
        try {
			// Any exception from subject creation, checked or not, becomes a FailedLoginException
			// with its message. validateBasicAuth's GeneralSecurityException handler then records
			// it and rewraps it.
			subject = SecurityUtils.createSubjectfromBasicAuth(username, password, userService);
        }
        catch (Exception e) {
	        FFDCFilter.processException(e, "com.ibm.maestro.security.authenticator.SecurityAuthenticatorImpl", "557", this, new Object[] { userData, username });
	        Exception e1 = e;
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Failed to create subject: ").append(e1.getLocalizedMessage()).toString());
			}
        	throw new FailedLoginException(e1.getLocalizedMessage());
        }
        return subject;
	}
}
