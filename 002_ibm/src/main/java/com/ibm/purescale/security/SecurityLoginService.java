package com.ibm.purescale.security;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.ws.security.token.Token;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.ComponentContext;

/**
 * Compared with SecurityAuthenticator, login takes an extra customProperty and validate takes no
 * secret. createToken takes no type and returns a Token object rather than a String.
 */
public interface SecurityLoginService {
	public String getName();
	
	public void setComponentContext(ComponentContext cc);
	
	public void setServicesHelper(ServicesHelper h);
	
	 /**
	  * login process
	  * @param req
	  * @param principal
	  * @param credential
	  * @param realm
	  * @param customProperty
	  * @return
	  * @throws FailedLoginException
	  */
	public Subject login(HttpServletRequest req, String principal, Object credential, String realm, String customProperty) throws FailedLoginException;
	
	/**
	 * validate the token
	 * @param req
	 * @param token
	 * @return
	 * @throws FailedLoginException
	 */
	public Subject    validate(HttpServletRequest req, String token) throws FailedLoginException;
	
	/**
	 * Validate the tokens
	 * @param req
	 * @param tokens - all of {user, agent, admin}
	 * @param creds secretes[user keyID, agent keyID, admin keyID]
	 * @return
	 * @throws FailedLoginException
	 */
	public Subject[]  validate(HttpServletRequest req, JSONObject tokens, Map creds) throws FailedLoginException;
			
	/**
	 * createToken from the extend data
	 * @param attributes
	 * @return
	 */
	public Token createToken(JSONObject attributes) throws FailedLoginException;
	
	public Map<String,String> getTokenServiceProperty(HttpServletRequest req);
	
	/**
	 * The map type matches what getReqParamsForAuthz returns.
	 */
	public boolean checkAuthorization(RSAToken token,Map<String,String> reqParams);
	
	public Map<String,String> getReqParamsForAuthz(HttpServletRequest req);	
}
