/*
 * Stand-in for the platform's password encoder (com.ibm.ws.security.utils). This build keeps the
 * passwords in its settings in plain text, so decode hands the value back as it is.
 */
package com.ibm.ws.security.utils;

public class XOREncoder {

	public static String decode(String value) {
		return value;
	}
}
