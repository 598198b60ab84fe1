package com.ibm.purescale.security;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates by credentials, a single token, a token set, or basic auth. Every failure is
 * reported as FailedLoginException. The createToken type values listed match the TOKEN_TYPE_*
 * constants.
 */
public interface SecurityAuthenticator {
	
	 /**
	  * login process
	  * @param req
	  * @param principal
	  * @param credential
	  * @param realm
	  * @return
	  * @throws FailedLoginException
	  */
	public Subject login(HttpServletRequest req, String principal, Object credential, String realm) throws FailedLoginException;
	
	/**
	 * validate the token
	 * @param req
	 * @param token
	 * @param secrete
	 * @return
	 * @throws FailedLoginException
	 */
	public Subject    validate(HttpServletRequest req, String token, Object secrete) throws FailedLoginException;
	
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
     * Validate a basic authentication request
     * @param req
     * @param userAttributes
     * @param credData
     * @return
     * @throws FailedLoginException
     */
    public Subject[]  validateBasicAuth(HttpServletRequest req, JSONObject userAttributes, Map credData) throws FailedLoginException;
			
	/**
	 * createToken from the extend data
	 * @param type  {uesr,deployment,admin,agent,secret}
	 * @param attributes
	 * @return
	 */
	public String       createToken(String type, JSONObject attributes) throws FailedLoginException;
	
	public String getTokenType();	
}
