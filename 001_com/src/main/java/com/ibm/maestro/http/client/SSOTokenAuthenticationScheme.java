/*
 * Forwards the incoming single sign-on cookie on outgoing requests: the cookie name comes from
 * configuration, and the first cookie of that name on the current request is serialized and added
 * as a Cookie header.
 */
package com.ibm.maestro.http.client;

import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;

/**
 * SSOTokenAuthenticationScheme uses sso token for authentication
 *
 */
public class SSOTokenAuthenticationScheme implements AuthenticationScheme {

	public static SSOTokenAuthenticationScheme instance = new SSOTokenAuthenticationScheme();

	protected SSOTokenAuthenticationScheme(){
		
	}
	
	/**
	 * Read once when the singleton is created, so later configuration changes are not seen.
	 */
	private String COOKIE_NAME = (String) GlobalContext.zget("/config/security/token/simple#cookieName");
	@Override
	public void handle(HttpUriRequest request) {
		String cookieName = COOKIE_NAME;
		List<Cookie> cookies = (List<Cookie>) GlobalContext
													.zget("/request/cookies/in#"+cookieName,Collections.emptyList());
		// With no such cookie the empty default list leaves the request untouched; only the first
		// of several is sent.
		if (cookies.size() >0){
			Cookie cookie = cookies.get(0);
			String cookieHeader = CookieUtils.toString(cookie, true);
			request.addHeader("Cookie", cookieHeader);
		}
	}
}
