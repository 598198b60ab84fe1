/*
 * Turns the current request's remote user into a Base64 code over its UTF-8 bytes, and back again;
 * decoding an encoded value returns the original user ID.
 */
package com.ibm.maestro.util;

import java.io.UnsupportedEncodingException;

import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;

public class ActivationUtil {

	/**
	 * @return a base64 encoded activation code
	 */
	public static String encodeActivationHash() {
		// Expects a remote user to be set in the request context.
		String userId = (String) GlobalContext.zget("/request/subject/remoteUser");
		String activationHash = null;
		try {
			activationHash = Base64.encode(userId.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return activationHash;
	}

	public static String decodeActivationHash(String encodedHash) {
		try {
			// UTF-8 is always supported by the platform, so the catch blocks do not fire in
			// practice.
			return new String(Base64.decode(encodedHash), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return null;
	}
}
