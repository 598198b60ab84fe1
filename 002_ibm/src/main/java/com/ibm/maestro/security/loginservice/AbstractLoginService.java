/*
 * Authenticates requests that carry a signed proxy authorization header and checks them against
 * JSON authorization rules, as a base for login services that supply their own name and rule file
 * list. validate reads the token stack from the header and checks the date stamp and the
 * endorsement signature through verifyEndorsement. It then checks the endorsement token's own
 * signature against a TS or ADMIN key and turns each token into a Subject, recording each failure
 * in the caller's eventData map as a message id and outcome. Public keys come from the
 * TrustService through getPublicKeyForID, with the server subject set on the thread only for the
 * lookup. checkAuthorization merges rule files, which are loaded once per path and cached,
 * resolves variables from token attributes and hands both to AuthzRulesProcessor.
 * setServicesHelper must run before any method that uses the services.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.utils.SecurityUtils;
import com.ibm.purescale.security.SecurityLoginService;
import com.ibm.purescale.security.TrustService;
import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;
import com.ibm.ws.security.token.TokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.osgi.service.component.ComponentContext;

/**
 * Subclasses supply getName and getAuthzFileName; every other method of SecurityLoginService is
 * implemented here and may be overridden.
 */
public abstract class AbstractLoginService implements SecurityLoginService
{
	private static final String CLASS_NAME = AbstractLoginService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	/**
	 * Static, so the context set by any instance replaces the one held for all instances.
	 */
	private static ComponentContext compContext = null;

	/**
	 * Null until setServicesHelper runs; every service accessor below dereferences it, so calling
	 * one earlier throws NullPointerException.
	 */
	private ServicesHelper servicesHelper;
	private RSAUtils rsaUtils = new RSAUtils();
	/**
	 * A location placeholder, not a real path; getBaseAuthzRuleLocation resolves it through
	 * AlpineLocation.resolveResource.
	 */
	private String SHARED_RESOURCES_DIR = "$(shared.resource.dir)/";
	/**
	 * Cache of parsed rule files keyed by full file path; the shown code never removes or
	 * refreshes entries, so a file edited after its first load is not reread by this instance.
	 */
	private Map<String, JSONObject> authzRulesMap = new HashMap<String, JSONObject>();

	static final long serialVersionUID = -7394854775611794667L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AbstractLoginService()
	{
		super();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setServicesHelper(ServicesHelper svcHelper)
	{
		servicesHelper = svcHelper;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setComponentContext(ComponentContext context)
	{
		compContext = context;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UserService getUserService()
	{
		return servicesHelper.getUserService();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public TrustService getTrustService()
	{
		return servicesHelper.getTrustService();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public GlobalContext getGlobalContext()
	{
		return servicesHelper.getGlobalContext();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AlpineLocation getAlpineLocation()
	{
		return servicesHelper.getAlpineLocation();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ServicesHelper getServicesHelper()
	{
		return servicesHelper;
	}

	@Override
	public abstract String getName();

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, String> getTokenServiceProperty(HttpServletRequest req)
	{
		// A new empty map on each call, so a caller may fill it without affecting other callers.
		return new HashMap<String, String>();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Subject login(HttpServletRequest req, String username, Object credential, String tokenType, String registry) throws FailedLoginException
	{
		return null;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Subject validate(HttpServletRequest req, String token) throws FailedLoginException
	{
		return null;
	}

	/**
	 * Returns one Subject per entry of userdata.tokens, in the same order, or throws
	 * FailedLoginException. For tokens [A, B, C], A is the caller token, C the endorsement token
	 * and B is only converted, giving three Subjects. If the endorsement or its signature fails,
	 * subjects stays null and the method ends with the message "401". A TokenException becomes
	 * "403" when an expired user name can be parsed from it, and otherwise becomes the exception's
	 * own error code.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Subject[] validate(HttpServletRequest req, JSONObject proxyAuthzHeader, Map eventData) throws FailedLoginException
	{
		final String METHOD = "validate";
		Subject[] subjects = null;

		try
		{
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Start to verify the signature...");

			// A header without userdata or tokens fails here with a NullPointerException, not a
			// FailedLoginException; temproles is optional and may be null.
			JSONObject userData = (JSONObject) proxyAuthzHeader.get("userdata");
			JSONArray tokenStack = (JSONArray) userData.get("tokens");
			JSONArray tempRoles = (JSONArray) userData.get("temproles");
			String date = (String) userData.get("date");

			// First token is caller's token, last is endorsement token
			String callerTokenString = (String) tokenStack.get(0);
			RSAToken callerToken = new RSAToken(callerTokenString);

			// With a single token, the caller and endorsement strings are the same entry, parsed
			// into two separate RSAToken objects.
			String endorsementTokenString = (String) tokenStack.get(tokenStack.size() - 1);

			RSAToken endorsementToken = new RSAToken(endorsementTokenString);
			String endorsementSignature = (String) proxyAuthzHeader.get("signature");

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Server Process: ").append(getAlpineLocation().getServerName()).toString());

			// only KS or SH check that the caller's user is registered
			if (isInKSorSH())
				verifyTokenUserRegistered(callerToken);

			// Checks the timestamp, then the header signature over the date string using the
			// endorsement token's ownerPublicKey; on failure it has already written the event
			// message id.
			boolean validEndorsement = verifyEndorsement(date, endorsementToken, endorsementSignature, eventData);

			if (validEndorsement)
			{
				// Verify endorsement token signature

				String signature = endorsementToken.getSignature();
				String issuserPubKeyId = endorsementToken.getAttribute("issuerPublicKey");
				String tokenAttributes = endorsementToken.getAllAttributesAsString();

				// Only the key ids TS and ADMIN may sign the endorsement token; any other value
				// leaves verified false and records CWZSE6304E.
				boolean issuerPubKeyIdVerified = "TS".equals(issuserPubKeyId) || "ADMIN".equals(issuserPubKeyId);

				boolean verified = false;

				if (issuerPubKeyIdVerified)
				{
					// The signed text is the token's full attribute string, so any change to an
					// attribute breaks verification.
					verified = verifySignature(tokenAttributes, endorsementToken, issuserPubKeyId, signature);
				}

				if (verified)
				{
					subjects = new Subject[tokenStack.size()];
					// Collects the decoded form of each token for the audit record written after
					// every Subject is built.
					JSONArray decodedTokenStack = new JSONArray();

					for (int i = 0; i < tokenStack.size(); i++)
					{
						RSAToken token;

						if (i == 0)
						{
							decodedTokenStack.add(callerToken.getToken());
							token = callerToken;

							// first token Agent token?
							if (callerToken.getType().equals("agent"))
							{
								List<String> tokenRoles = callerToken.getRoles();
								// roles for Agent token must be agent
								if (tokenRoles.size() > 1 || (tokenRoles.size() == 1 && !tokenRoles.get(0).equals((Integer.toString(12)))))
								{
									String eMsg = new StringBuilder("Agent token contains role other than AGENT. Token roles: ").append(tokenRoles).toString();
									if (logger.isLoggable(Level.SEVERE))
										logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);

									eventData.put("event_message_id", "CWZSE6305E");
									eventData.put("event_outcome", "failure");

									throw new FailedLoginException(eMsg);
								}
							}

							// might have temporary role elevation
							if (tempRoles != null)
							{
								// Temporary roles count only when the endorsement token's type is
								// admin. They are added to the caller token before its Subject is
								// created, so that Subject carries them.
								if ("admin".equals(endorsementToken.getType()))
								{
									token.addRoles(tempRoles);
									if (logger.isLoggable(Level.FINEST))
										logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Temporary roles: ").append(tempRoles).append(" effective Role: ").toString(), token.getRoles());
								}
								else
								{
									String eMsg = new StringBuilder("Role elevation not endorsed by Admin token. Endorsement token type: ").append(endorsementToken.getType()).toString();
									if (logger.isLoggable(Level.FINE))
										logger.logp(Level.FINE, CLASS_NAME, METHOD, eMsg);

									eventData.put("event_message_id", "CWZSE6306E");
									eventData.put("event_outcome", "failure");

									throw new FailedLoginException(eMsg);
								}
							}
						}
						else
						{
							String rsaTokenString = (String) tokenStack.get(i);
							// Every later token, including the last, is parsed again from its
							// string, so the last Subject comes from a fresh RSAToken rather than
							// from endorsementToken.
							token = new RSAToken(rsaTokenString);
							decodedTokenStack.add(token.getToken());
						}

						try
						{
							// Any conversion failure aborts the whole call, so a partly filled
							// array is never returned.
							subjects[i] = SecurityUtils.createSubjectfromRSAToken(token);
						}
						catch (MaestroSecurityException e)
						{
							FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "208", this, new Object[] { req, proxyAuthzHeader, eventData });
							final MaestroSecurityException maestroException = e;
							if (logger.isLoggable(Level.FINE))
								logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Exception caught while trying to create a subject from RSAToken: ").append(token).toString());
							// Only the localized message is carried on; the cause is not attached
							// to the FailedLoginException.
							throw new FailedLoginException(maestroException.getLocalizedMessage());
						}
					}

					// Reached only after all Subjects exist, so eventData receives the token stack
					// only for a fully successful validation.
					auditTokenStack(decodedTokenStack, eventData);
				}
				else
				{
					eventData.put("event_message_id", "CWZSE6304E");
					eventData.put("event_outcome", "failure");
				}
			}
			else if (!verifyTimeStamp(date))
			{
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, new StringBuilder("CWZSE0027E: The timestamp in a request falls outside of tolerance range with respect to the local current time, request timestamp: ").append(
						date).toString());
			}
		}
		catch (TokenException e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "235", this, new Object[] { req, proxyAuthzHeader, eventData });
			final TokenException tokenException = e;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.SEVERE, CLASS_NAME, "onValidateToken", "VALIDATE_TOKEN_ERROR", tokenException);

			// Worked example of the parse below: "user:realm/alice" gives a ":" at 4 and the next
			// "/" at 10, so the user name is "alice"; "user:realm" has no "/" after the colon, so
			// the name stays null.
			Map<String, String> userdata = tokenException.getUserData();

			String expiredUniqueID = userdata.get("EXPIRED_USER");
			String expiredUsername = null;
			int index, index2;

			// the user name follows the first "/" after the first ":" of the unique ID
			if ((index = expiredUniqueID.indexOf(":")) >= 0)
				if ((index2 = expiredUniqueID.indexOf("/", index + 1)) >= 0)
					expiredUsername = expiredUniqueID.substring(index2 + 1);

			if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASS_NAME, "onValidateToken", "EXPIRED_USERNAME", expiredUsername);

			eventData.put("event_message_id", "CWZSE6303E");
			eventData.put("event_outcome", "failure");
			eventData.put("event_user_id", expiredUniqueID);
			eventData.put("event_user_name", expiredUsername);

			// A parsed name selects 403; otherwise the TokenException's own error code becomes the
			// message.
			if (expiredUsername != null)
				throw new FailedLoginException(Integer.toString(HttpServletResponse.SC_FORBIDDEN));

			throw new FailedLoginException(Integer.toString(tokenException.getErrorCode()));
		}

		// Covers every path that produced no Subjects, such as a failed endorsement, a rejected
		// issuer key or a bad signature.
		if (subjects == null || subjects.length == 0)
		{
			throw new FailedLoginException(Integer.toString(HttpServletResponse.SC_UNAUTHORIZED));
		}

		if (logger.isLoggable(Level.FINEST))
		{
			for (int i = 0; i < subjects.length; i++)
			{
				Subject sub = subjects[i];
				if (sub != null)
				{
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Returning subjects[").append(i).append("]=").append(sub).toString());
				}
				else
				{
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Returning subjects[").append(i).append("]=null").toString());
				}
			}
		}

		return subjects;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void auditTokenStack(JSONArray decodedTokenStack, Map eventData)
	{
		if (eventData != null)
		{
			// Stores the decoded token array itself under event_authz_header, not a copy.
			eventData.put("event_authz_header", decodedTokenStack);
		}
	}

	/**
	 * Signs the serialized attributes with the private key passed under privateKey and returns an
	 * RSAToken built from Base64 of the JSON object {attributes, signature}. The key is removed
	 * from the caller's attributes object before serialization, so it never enters the token; this
	 * mutation stays visible to the caller. A missing key gives FailedLoginException, and any
	 * other failure gives RuntimeException with the cause attached.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Token createToken(JSONObject attributes) throws FailedLoginException
	{
		final String METHOD = "createToken";

		JSONObject tokenContents = new JSONObject();
		String privateKey = (String) attributes.get("privateKey");
		attributes.remove("privateKey");

		try
		{
			String encodedValue = attributes.serialize();

			if (privateKey == null)
			{
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("privateKey is null. Failed to create token. attributes: ").append(attributes).toString());

				throw new FailedLoginException(SecurityMessageConstants.getNLSMessage("CANNOT_CREATE_TOKEN", null));
			}

			String signature = rsaUtils.generateSignature(encodedValue, privateKey);

			tokenContents.put("attributes", encodedValue);
			tokenContents.put("signature", signature);

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Raw Content: ").append(tokenContents).toString());
			String token = tokenContents.serialize();

			// String.getBytes uses the platform default charset, so the encoded bytes depend on
			// the runtime's default encoding.
			String encodedToken = new String(Base64.encodeBase64(token.getBytes()));

			return new RSAToken(encodedToken);

		}
		catch (FailedLoginException e)
		{
			// Rethrown as is so the generic handler below does not wrap it in a RuntimeException.
			throw e;
		}
		catch (Exception e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "321", this, new Object[] { attributes });
			final Exception exception = e;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Failed to create token with these attributes: ").append(attributes).toString());

			throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_CREATE_TOKEN", null), exception);
		}
	}

	/**
	 * Returns true only when the date passes verifyTimestamp and the signature over the date
	 * string verifies with the key named by the token's ownerPublicKey. It writes CWZSE6301E for a
	 * timestamp failure and CWZSE6302E for a signature failure, so eventData must be non-null on
	 * those paths. Exceptions from the key lookup come out of verifySignature.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean verifyEndorsement(String date, RSAToken endorseToken, String signature, Map eventData) throws TokenException
	{
		final String METHOD = "verifyEndorsement";

		String endorseTokenPubKeyID = endorseToken.getAttribute("ownerPublicKey");
		boolean result = verifyTimeStamp(date);

		if (!result)
		{
			result = false;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Endorsement token timestamp validation result: ").append(result).toString());

			eventData.put("event_message_id", "CWZSE6301E");
			eventData.put("event_outcome", "failure");
		}
		else
		{
			result = verifySignature(date, endorseToken, endorseTokenPubKeyID, signature);
			if (!result)
			{
				eventData.put("event_message_id", "CWZSE6302E");
				eventData.put("event_outcome", "failure");

				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Endorsement token signature verification result: ").append(result).append(". TOKEN_OWNER_PUBLIC_KEY: ").append(
							endorseTokenPubKeyID).toString());
			}
			else
			{
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Endorsement token TOKEN_OWNER_PUBLIC_KEY: ").append(endorseTokenPubKeyID).toString());
			}
		}

		return result;
	}

	// return false if not authorized
	// return true if authorized
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean checkAuthorization(RSAToken token, Map<String, String> requestParams)
	{
		// A missing rule file or a read failure denies access, while a null rule set allows
		// everything. The request map is expected to come from getReqParamsForAuthz and to hold
		// method and URL.
		final String METHOD = "checkAuthorization";

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Token to check the authorization: ").append(token).append(", requestParams: ").append(requestParams).toString());

		try
		{
			JSONObject rules = loadAuthorizationRules();

			if (null == rules)
			{
				// no rules mean all accessible
				return true;
			}
			else
			{
				// if rules exist, then we check
				JSONObject variableMap;
				if (rules.containsKey("variables"))
				{
					JSONObject rawVariableMap = (JSONObject) rules.get("variables");
					// Replaces each variable's token attribute name with that attribute's value
					// from this token before the rules are evaluated.
					variableMap = resolveVariable(token, rawVariableMap);
				}
				else
				{
					variableMap = new JSONObject();
				}

				// A new processor is built on each call from the merged rules and this token's
				// variable values, so no per-token state carries over between calls.
				AuthzRulesProcessor authzRulesProcessor = new AuthzRulesProcessor(rules, variableMap);
				return authzRulesProcessor.checkRules(requestParams, token);
			}
		}
		catch (FileNotFoundException e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "378", this, new Object[] { token, requestParams });
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Authz Rule not found.  No Authorization checked.");

			return false;
		}
		catch (IOException e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "381", this, new Object[] { token, requestParams });
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Authz Rule not loaded  No Authorization checked.");
			return false;
		}
	}

	/**
	 * Builds the request description used for authorization: the HTTP method under "method" and
	 * the decoded, slash-collapsed request URI under "URL". For example, "/a%2F%2Fb//c" decodes to
	 * "/a//b//c" and then collapses to "/a/b/c". URLDecoder also turns '+' into a space. If UTF-8
	 * were unsupported, the raw undecoded URI would still be collapsed and used.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, String> getReqParamsForAuthz(HttpServletRequest req)
	{
		final String METHOD = "getReqParamsForAuthz";

		String url;
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("method", req.getMethod());

		url = req.getRequestURI();
		try
		{
			url = URLDecoder.decode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "399", this, new Object[] { req });
			if (logger.isLoggable(Level.WARNING))
				logger.logp(Level.WARNING, CLASS_NAME, METHOD, "Unsupported encoding: UTF-8");
		}

		/*
		 * Collapse any // left in the decoded URI.
		 */
		url = url.replaceAll("/{2,}", "/");

		paramsMap.put("URL", url);

		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD, new StringBuilder("paramsMap: ").append(paramsMap).toString());

		return paramsMap;
	}

	/**
	 * Sets the server subject on the thread for the key lookup and always removes it in the
	 * finally block, whatever the outcome. A UserServiceException, including the refusal from
	 * getPublicKeyForID, yields false. Any other Throwable becomes a RuntimeException naming the
	 * key id. Verification itself runs after the subject is removed.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean verifySignature(String plainMsg, RSAToken token, String pubKeyID, String signature) throws TokenException
	{
		RSAUtils rsaUtils = new RSAUtils();
		String publicKey = null;
		try
		{
			SecurityContextHelper.setCurrentSubject(getUserService().getServerSubject());
			publicKey = getPublicKeyForID(token, pubKeyID);
		}
		catch (UserServiceException e)
		{
			return false;
		}
		catch (final Throwable e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "418", this, new Object[] { plainMsg, token, pubKeyID, signature });
			Throwable throwable = e;
			throw new RuntimeException(SecurityMessageConstants.getNLSMessage("CANNOT_GET_PUBLIC_KEY", new Object[] { pubKeyID }), throwable);
		}
		finally
		{
			SecurityContextHelper.removeCurrentSubject();
		}

		return rsaUtils.verifySignature(plainMsg, signature, publicKey);
	}

	/**
	 * Tokens carrying a deployment id use that deployment's key, but only when
	 * isGetDeploymentPublicKey allows it; otherwise a UserServiceException is thrown, which
	 * verifySignature turns into false. Tokens without a deployment id use element 1 of the array
	 * returned for the key id in the global context.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected String getPublicKeyForID(RSAToken token, String pubKeyID) throws UserServiceException
	{
		final String METHOD = "getPublicKeyForID";
		final String deploymentID = token.getDeploymentID();
		String pubKey;

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("pubkeyID: ").append(pubKeyID).append(". deploymentID: ").append(deploymentID).toString());


		if ((deploymentID != null) && !deploymentID.isEmpty())
		{
			if (isGetDeploymentPublicKey(deploymentID))
			{
				pubKey = getTrustService().getDeploymentPublicKey(deploymentID, pubKeyID);
			}
			else
			{
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Not allowed to get deployment public key.").append(pubKeyID).toString());

				throw new UserServiceException();
			}
		}
		else
		{
			TrustService trustService = getTrustService();
			pubKey = trustService.getPublicKeyForID(pubKeyID, getGlobalContext())[1];
		}

		return pubKey;
	}

	/**
	 * File names relative to getBaseAuthzRuleLocation; an empty list yields empty rules and
	 * variables.
	 */
	protected abstract List<String> getAuthzFileName();

	/**
	 * Merges all listed files into one object that always has rules and variables keys. Rules are
	 * appended in list order. Variables are merged with putAll, so a later file overrides an
	 * earlier one: A {x: userID} then B {x: role} gives x = role. A missing file throws
	 * FileNotFoundException and stops the remaining files. A parse failure is not cached, so the
	 * file is read again on the next call.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected JSONObject loadAuthorizationRules() throws FileNotFoundException, IOException
	{
		final String METHOD = "loadAuthorizationRules";

		JSONObject authzFileJson;
		JSONObject authzFileJsonAll = new JSONObject();
		JSONArray authzFileJsonAllRules = new JSONArray();
		JSONObject authzFileJsonAllVariable = new JSONObject();

		List<String> authzFileList = getAuthzFileName();
		for (String authzFileName : authzFileList)
		{
			String authzRuleFileLocation = getBaseAuthzRuleLocation().concat(authzFileName);
			authzFileJson = null;

			if (authzRulesMap.containsKey(authzRuleFileLocation) == false)
			{
				File authzRuleFile = new File(authzRuleFileLocation);
				if (authzRuleFile.exists())
				{
					// The stream is closed in the finally block after either a parse or a failure;
					// only a successful parse is cached.
					FileInputStream fis = new FileInputStream(authzRuleFileLocation);
					try
					{
						authzFileJson = JSONObject.parse(fis);
						authzRulesMap.put(authzRuleFileLocation, authzFileJson);
					}
					catch (IOException e)
					{
						FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "466", this, new Object[] {});
						final IOException ioException = e;
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("Unable to process Authz Rule file: ").append(authzRuleFileLocation).toString());
						throw ioException;
					}
					finally
					{
						fis.close();
					}
				}
				else
				{
					throw new FileNotFoundException(authzRuleFileLocation);
				}
			}
			else
			{
				authzFileJson = authzRulesMap.get(authzRuleFileLocation);
			}

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Authz Rule file: ").append(authzFileName).append(": ").append(authzFileJson).toString());

			// The cached JSONObject is shared across calls; addAll copies its rule elements into a
			// new array, so the cached rules list itself is not appended to.
			if (authzFileJson.containsKey("rules"))
			{
				@SuppressWarnings("unchecked")
				JSONArray authzFileJsonRules = (JSONArray) authzFileJson.get("rules");
				authzFileJsonAllRules.addAll(authzFileJsonRules);
			}
			if (authzFileJson.containsKey("variables"))
			{
				@SuppressWarnings("unchecked")
				JSONObject authzFileJsonVariable = (JSONObject) authzFileJson.get("variables");
				authzFileJsonAllVariable.putAll(authzFileJsonVariable);
			}
		}

		authzFileJsonAll.put("rules", authzFileJsonAllRules);
		authzFileJsonAll.put("variables", authzFileJsonAllVariable);

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Authz Rule file All: ").append(authzFileJsonAll).toString());


		return authzFileJsonAll;
	}

	/**
	 * Yields the resolved shared resource path followed by "security/authorization/". When there
	 * is no location or the placeholder does not resolve, it yields an empty string, and rule file
	 * names are then resolved by File against the process working directory.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected String getBaseAuthzRuleLocation()
	{
		final String METHOD = "getBaseAuthzRuleLocation";

		String location;
		AlpineResource resource = null;

		AlpineLocation alpineLocation = servicesHelper.getAlpineLocation();
		if (alpineLocation != null)
		{
			resource = alpineLocation.resolveResource(SHARED_RESOURCES_DIR);
		}

		if (resource != null)
		{
			location = (resource.toExternalURI().getPath() + "security/authorization/");
		}
		else
		{
			location = "";
		}

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("Authz rule location: ").append(location).toString());

		return location;
	}

	/**
	 * Agent and admin tokens are accepted without a lookup. For any other type, the userID
	 * attribute must exist in the UserService, checked as the server subject, which is removed in
	 * the finally block. A UserServiceException becomes a FailedLoginException with the
	 * UNEXPECTED_EXCEPTION message, and its cause is not attached.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void verifyTokenUserRegistered(RSAToken token) throws FailedLoginException
	{
		final String METHOD = "verifyTokenUserRegistered";

		if (token.getType().equals("agent") || token.getType().equals("admin"))
		{
			;
		}
		else
		{
			String uuid = token.getAttribute("userID");

			try
			{
				UserService userService = getUserService();
				SecurityContextHelper.setCurrentSubject(userService.getServerSubject());

				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("uuid=").append(uuid).toString());

				if (!userService.doesUserExist(uuid))
				{
					String msg = SecurityMessageConstants.getNLSMessage("ID_IN_TOKEN_NOT_REGISTERED", new Object[] { uuid });

					if (logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);

					throw new FailedLoginException(msg);
				}
			}
			catch (UserServiceException e)
			{
				FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AbstractLoginService", "533", this, new Object[] { token });

				String msg = SecurityMessageConstants.getNLSMessage("UNEXPECTED_EXCEPTION", new Object[] { "UserServiceException", METHOD });
				logger.log(Level.SEVERE, msg);
				throw new FailedLoginException(msg);
			}
			finally
			{
				SecurityContextHelper.removeCurrentSubject();
			}
		}
	}

	/**
	 * Maps each variable name to the value of the token attribute its raw entry names; when that
	 * value is null or empty, the attribute name itself is kept as the value. For example, {uid:
	 * userID} with userID "u1" gives {uid: u1}, and a token without userID gives {uid: userID}.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected JSONObject resolveVariable(RSAToken token, JSONObject rawVariableMap)
	{
		JSONObject processedMap = new JSONObject();
		String key;
		String value;
		String tokenAttributeKey;

		Iterator iter = rawVariableMap.keySet().iterator();
		while (iter.hasNext())
		{
			key = (String) iter.next();
			tokenAttributeKey = (String) rawVariableMap.get(key);
			value = token.getAttribute(tokenAttributeKey);

			if ((value != null) && !value.equals(""))
			{
				processedMap.put(key, value);
			}
			else
			{
				processedMap.put(key, tokenAttributeKey);
			}
		}

		return processedMap;
	}

	/**
	 * Exact, case-sensitive match of the server name against kernelservices or storehouse.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean isInKSorSH()
	{
		boolean result = false;

		String servername = getAlpineLocation().getServerName();
		if ("kernelservices".compareTo(servername) == 0 || "storehouse".compareTo(servername) == 0)
		{
			result = true;
		}

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, "isInKSorSH", new StringBuilder("result: ").append(result).toString());
		return result;
	}

	/*
	 * True in KS/SH, for a token of this agent's own deployment, or when cross-deployment access is enabled.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean isGetDeploymentPublicKey(String tokenDeploymentid)
	{
		final String METHOD = "isGetDeploymentPublicKey";

		boolean result = false;
		String enableCrossDeployment = null;
		String deploymentid = null;

		if (isInKSorSH())
		{
			result = true;
		}
		else
		{
			// Outside kernelservices or storehouse, permission needs a non-empty configured
			// deployment URL; without one the result stays false and the cross-deployment flag is
			// not read.
			String storeHouseURL = (String) getGlobalContext().get("/config/Agent#deploymentURL");
			if (storeHouseURL != null && !storeHouseURL.isEmpty())
			{
				// The deployment id is the text after the last "/": "a/b/d1" gives "d1", and a URL
				// with no "/" gives the whole string because lastIndexOf returns -1.
				deploymentid = storeHouseURL.substring(storeHouseURL.lastIndexOf("/") + 1);
				if (deploymentid != null && deploymentid.equals(tokenDeploymentid))
				{
					result = true;
				}
				else
				{
					// Consulted only when the ids differ; only the exact lowercase string "true"
					// enables access.
					enableCrossDeployment = (String) getGlobalContext().get("/config/Agent#enableCrossDeployment");
					if ((enableCrossDeployment != null) & "true".equals(enableCrossDeployment))
						result = true;
				}
			}
		}

		if (result == false && logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, METHOD, new StringBuilder("deploymentid: ").append(deploymentid).append(". tokenDeploymentid: ").append(tokenDeploymentid).append(
					". enableCrossDeployment+ ").append(enableCrossDeployment).toString());

		return result;
	}

	/**
	 * Delegates to SecurityUtils, so the allowed clock tolerance is defined there; protected so a
	 * subclass can replace the check.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean verifyTimeStamp(String date)
	{
		return SecurityUtils.verifyTimestamp(date);
	}
}
