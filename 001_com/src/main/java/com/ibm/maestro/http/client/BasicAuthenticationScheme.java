/*
 * Builds an HTTP Basic Authorization header from a user id and password: the pair is joined as
 * userid:password, encoded as UTF-8 bytes, Base64 encoded and set on the request, replacing any
 * existing Authorization header.
 */
package com.ibm.maestro.http.client;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;

import zero.core.security.util.Base64;

/**
 * Authentication using basic auth
 *
 */
public class BasicAuthenticationScheme implements AuthenticationScheme{
	
	private String userid;
	private String password;
	
	public static BasicAuthenticationScheme newIntance(String userid, String password){
		return new BasicAuthenticationScheme(userid, password);
	}
	
	protected BasicAuthenticationScheme(String userid, String password){
		this.userid = userid;
		this.password = password;
	}
	
	@Override
	public void handle(HttpUriRequest request) {
		// The header is only set when both credentials are present; otherwise the request is left
		// unchanged.
		if (userid != null && password != null) {
			String authString = userid + ":" + password;
			String encoded = null;
			try{
				encoded = Base64.encode(authString.getBytes("UTF-8"));
			} catch(UnsupportedEncodingException e){
				
			}
			request.setHeader("Authorization", "Basic " +  encoded);
		}
	}
}
