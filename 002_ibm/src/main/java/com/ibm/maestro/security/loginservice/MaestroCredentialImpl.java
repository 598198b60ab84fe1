/*
 * Holds the identity of a logged-in user: realm, security name, access id, a token object, the
 * token's encoded string, roles and group ids. All of these are set once in the constructor and
 * read back through the getters. Nothing in the class changes them afterwards. The key-based get
 * and set store nothing, and refresh and destroy do nothing. The flag methods return fixed values,
 * and toString hides the encoded token.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.RefreshFailedException;
import javax.security.auth.login.CredentialExpiredException;

public class MaestroCredentialImpl implements MaestroCredential {
	private static final long serialVersionUID = 3088279091687221015L;
	private static final String CLASS_NAME = MaestroCredentialImpl.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private String realmname;
	private String username;
	private String accessId;
	private Token credentialToken;
	private String encodedToken;
	/**
	 * No code in this class assigns this field, so getExpiration always returns 0.
	 */
	private long expiration = 0;
	private ArrayList<String> groupIds;
	private ArrayList<String> roles;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroCredentialImpl(String _realmName,
			String _securityName,
			String _accessId,
			ArrayList<String> _roles,
			ArrayList<String> _groupIds,
			Token _token,
			String _encodedToken) {
		// The check skips building the argument array when FINER tracing is off.
		if(logger.isLoggable(Level.FINER)){
			// the encoded token is a credential and is not traced
			logger.logp(Level.FINER, CLASS_NAME, "MaestroCredentialImpl", "parameters:", new Object[] {
					_realmName, _securityName, _accessId, _roles, _groupIds
					});
		}
		this.realmname = _realmName;
		this.username = _securityName;
		this.accessId = _accessId;
		this.credentialToken = _token;
		this.encodedToken = _encodedToken;
		// The ArrayList clone is a shallow copy, so later changes to the caller's list do not
		// reach this credential. A null argument becomes an empty list, so getRoles and
		// getGroupIds never return null.
		this.roles = (_roles != null ? (ArrayList<String>) _roles.clone() : new ArrayList<String>());
		this.groupIds = (_groupIds != null ? (ArrayList<String>) _groupIds.clone() : new ArrayList<String>());
		if (logger.isLoggable(Level.FINER)){
			// Passing this makes the logger use toString, which prints the encoded token only as a
			// mask.
			logger.logp(Level.FINER, CLASS_NAME, "MaestroCredentialImpl", "exit", this);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object get(String key) throws MaestroSecurityException, CredentialExpiredException {
		// No attributes are kept, so every key gives null.
		return null;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getAccessId() throws MaestroSecurityException, CredentialExpiredException {
		return this.accessId;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Token getCredentialToken() throws MaestroSecurityException, CredentialExpiredException {
		return this.credentialToken;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getEncodedToken() throws MaestroSecurityException, CredentialExpiredException {
		return this.encodedToken;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public long getExpiration() throws MaestroSecurityException, CredentialExpiredException {
		return this.expiration;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ArrayList<String> getGroupIds() throws MaestroSecurityException, CredentialExpiredException {
		// The stored list itself is returned, not a copy, so changes made by a caller show up in
		// this credential.
		return this.groupIds;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getRealmName() throws MaestroSecurityException, CredentialExpiredException {
		return this.realmname;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ArrayList<String> getRoles() throws MaestroSecurityException, CredentialExpiredException {
		// The stored list itself is returned, as in getGroupIds.
		return this.roles;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getSecurityName() throws MaestroSecurityException, CredentialExpiredException {
		return this.username;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isBasicAuth(){
		// This is a fixed answer and does not depend on how the credential was built.
		return false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isForwardable() throws MaestroSecurityException, CredentialExpiredException {
		return false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isUnauthenticated(){
		return false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object set(String key,Object value) throws MaestroSecurityException, CredentialExpiredException {
		// The value is discarded and null is returned for any key.
		return null;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void refresh() throws RefreshFailedException{
		// the Maestro credential is never refreshed
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void destroy() throws DestroyFailedException{
		//destroy is not supported
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isDestroyed(){
		//Destroy is not supported
		return false;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isCurrent(){
		// This returns false even though refresh does nothing and no expiration is ever set.
		return false;
	}

	@Override
	public String toString() {
		return CLASS_NAME + ":{" +
		"realmname=" + this.realmname +
		",username=" + this.username +
		", accessId=" + this.accessId +
		",credentialToken=" + this.credentialToken +
		",encodedToken=" + (this.encodedToken != null ? "****" : null) +
		",expiration=" + this.expiration +
		",groupIds=" + this.groupIds + 
		",roles=" + this.roles + 
		"}";
	}


}
