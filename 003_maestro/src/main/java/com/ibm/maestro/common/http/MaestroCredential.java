package com.ibm.maestro.common.http;

import com.ibm.ws.security.token.Token;

import java.io.Serializable;
import java.util.ArrayList;

import javax.security.auth.Destroyable;
import javax.security.auth.Refreshable;
import javax.security.auth.login.CredentialExpiredException;

/**
 * A MaestroCredential is a refreshable, destroyable and serializable credential
 * which provides information about an authenticated user's security identity:
 * realm, security name, token, roles, access id and group ids.
 */

public interface MaestroCredential extends Refreshable,Destroyable,Serializable {

	/**
	 * Return the realm of the user.
	 * 
	 * @return The realm, as a string.
	 */
	public String getRealmName() throws MaestroSecurityException,CredentialExpiredException;
	
	/**
	 * Return the user id without the realm.
	 *
	 * @return The user name.
	 */
	public String getSecurityName() throws MaestroSecurityException,CredentialExpiredException;
	

	/**
	 * Return a reference to the authenticated entity as a Token.
	 */
	public Token getCredentialToken() throws MaestroSecurityException,CredentialExpiredException;

	/**
	 * Obtain an encoded representation of the token.
	 */
	public String getEncodedToken() throws MaestroSecurityException,CredentialExpiredException;

	/**
	 * Whether this credential may be propagated across a trust boundary.
	 */
	public boolean isForwardable() throws MaestroSecurityException,CredentialExpiredException;

	/**
	 * Return the expiration time of the credential.
	 */
	public long getExpiration() throws MaestroSecurityException,CredentialExpiredException;

	/**
	 * Like the getters above, these may throw CredentialExpiredException once the credential has
	 * expired.
	 */
	public ArrayList<String> getRoles() throws MaestroSecurityException, CredentialExpiredException;
	
	public String getAccessId() throws MaestroSecurityException, CredentialExpiredException;
	
	public ArrayList<String> getGroupIds() throws MaestroSecurityException, CredentialExpiredException;

	/**
	 * get and set give untyped attribute access by key, for data the typed getters do not cover.
	 */
	public Object get(String arg) throws MaestroSecurityException, CredentialExpiredException;
	
	public Object set(String arg0, Object arg1) throws MaestroSecurityException, CredentialExpiredException;
	
	/**
	 * These two flags declare no checked exceptions, so callers can test them without handling
	 * expiry or security errors.
	 */
	public boolean isUnauthenticated();

	public boolean isBasicAuth();

}
