/*
 * Pulls the user name out of a Basic authorization header: for user:pass it returns user.
 */
package com.ibm.maestro.util;

import zero.core.security.util.Base64;

public class AuthUtility {

	public static String getUsername(String auth) {

		String usernamePassword = new String(Base64.decode(auth.substring("Basic ".length())));
		String values[] = usernamePassword.split(":");
		return values[0];
	}

}
