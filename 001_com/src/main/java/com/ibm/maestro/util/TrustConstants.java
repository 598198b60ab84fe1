/*
 * Key names and settings for the endorsement JSON, in which userdata holds the tokens and date and
 * the signature sits beside it.
 */
package com.ibm.maestro.util;

public interface TrustConstants {
	
	public final static String	PROXY_AUTHORIZATION_HEADER_USER_DATA =				"userdata";
	
	public final static String	PROXY_AUTHORIZATION_HEADER_TOKENS =				"tokens";
	
	public final static String	PROXY_AUTHORIZATION_HEADER_TEMPROLES =				"temproles";
	
	public final static String	PROXY_AUTHORIZATION_HEADER_DATE =					"date";
	
	public final static String	PROXY_AUTHORIZATION_HEADER_SIGNATURE =				"signature";
	
	public final static String	PROXY_AUTHORIZATION_HEADER =						"X-IWD-Authorization";
	
	public final static String	AUTHORIZATION =						"Authorization";
	
	/**
	 * A single S prints milliseconds without padding, for example 5 ms as 5. The Z is a literal,
	 * so RSAUtils sets the UTC zone.
	 */
	public final static String	PROXY_AUTHORIZATION_HEADER_TIMESTAMP_FORMAT =			"yyyy-MM-dd'T'HH:mm:ss.S'Z'";

	public final static String  PROXY_AUTHORIZATION_HEADER_TIMEZONE =  "UTC";
	
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms.
	 */
	public final static long PROXY_AUTHORIZATION_HEADER_TIMEOUT = 20*60*1000; // 20 mins
}
