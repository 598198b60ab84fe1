package com.ibm.maestro.util;

import com.ibm.maestro.util.constants.Constants;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

public class TokenUtil {

	private static final String CLASS_NAME = TokenUtil.class.getCanonicalName();

	public static void setCurrentToken(String token) {
		GlobalContext.zput("/request/token", token);
		GlobalContext.zput("/user/token", new TokenEntry(token, System.currentTimeMillis() + TrustFrameworkUtils.instance.getTimeout()));
	}

	public static TokenEntry getCurrentTokenEntry() {
		TokenEntry rev = (TokenEntry) GlobalContext.zget("/user/token", null);
		if (rev != null) {
			if (rev.isExpried()) {
				GlobalContext.zput("/user/token", null);
				rev = null;
			}
			else {
				GlobalContext.zput("/request/token", rev.getToken());
			}
		}

		return rev;
	}

	public static String getCurrentToken() {
		String tokenString = (String) GlobalContext.zget("/event/token", null);
		if (tokenString == null) {
			tokenString = (String) GlobalContext.zget("/request/token", null);
		}
		if (tokenString == null) {
			TokenEntry entry = getCurrentTokenEntry();
			if (entry != null) {
				tokenString = entry.getToken();
			}
		}
		return tokenString;
	}

	/**
	 * @param tokenName
	 * @param token
	 * @return
	 */
	public static Cookie createCookie(String tokenName, String token) {
		Cookie cookie = new Cookie(tokenName, token);
		cookie.setMaxAge(Constants.TOKEN_COOKIE_MAXAGE);
		cookie.setPath("/"); // return cookie back when it is a root path request
		cookie.setSecure(true); // send cookie through out https protocol
		return cookie;
	}

	/**
	 * This method is used to create a proporgated HttpCookie object based on the current user token. If the current user token is not found from context, it returns NULL.
	 * 
	 * @param tokenName
	 * @return
	 */
	public static Cookie createProporgatedToken(String tokenName) {
		final String METHOD_NAME = "createProporgatedToken";
		Cookie cookie = null;

		String tokenStr = TokenUtil.getCurrentToken();

		if (tokenStr != null) {
			cookie = TokenUtil.createCookie(tokenName, tokenStr);
		}

		return cookie;
	}
}
