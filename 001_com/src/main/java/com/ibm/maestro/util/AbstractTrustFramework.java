/*
 * Holds this process's token and key strings in a Properties set and signs tokens into endorsement
 * JSON through RSAUtils. Subclasses supply the Properties when constructed and define the timeout.
 * Each signing method starts from a new empty endorsement map, so the result holds only the
 * userdata and signature entries that RSAUtils adds.
 */
package com.ibm.maestro.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zero.core.context.GlobalContext;

public abstract class AbstractTrustFramework {
	
	/**
	 * Configuration path under which InletTrustFramework looks up the key file name.
	 */
	public static String CONFIF_KEY_FILE = "/config/security/trustFramework/keyFile";
	
	/*
	 * 24 hours
	 */
	public static final long DEFAULT_TOKEN_TIMEOUT = 86400;
	/**
	 * The idle timeout is read in seconds (default 86400, i.e. 24 h) and converted to
	 * milliseconds: 86400 * 1000 = 86,400,000. The value is read once at class load, and a
	 * configured value that is not a Long makes the cast throw.
	 */
	public static final long	USER_TOKEN_TIMEOUT = 
								(Long) GlobalContext.zget(
										"/config/userZone/idleTimeout", DEFAULT_TOKEN_TIMEOUT) 
										*1000;
	public static String IT_TOKEN = "IT_TOKEN";
	public static String IT_PRIVATE_KEY = "IT_PRIVATE_KEY";
	public static String IT_PUBLIC_KEY = "IT_PUBLIC_KEY";
	public static String KS_PUBLIC_KEY = "KS_PUBLIC_KEY";
	/**
	 * Property keys such as IT_PRIVATE_KEY index into this set.
	 */
	protected Properties properties = null;
	
	/**
	 * The set is not null-checked, and every getter below dereferences it.
	 */
	AbstractTrustFramework(Properties properties) {
		this.properties  = properties;
	}
	
	public abstract long getTimeout();
	
	public String getOwningProcessToken() {
		return properties.getProperty(IT_TOKEN);
	}
	
	public String getOwningProcessPrivateKey() {
		return properties.getProperty(IT_PRIVATE_KEY);
	}
	
	public String getOwningProcessPublicKey() {
		return properties.getProperty(IT_PUBLIC_KEY);
	}
	
	public String getKernelServiceProcessPublicKey(){
		return properties.getProperty(KS_PUBLIC_KEY);
	}
	
	/**
	 * Signs with the key passed in instead of this process's own private key.
	 */
	public String signPropagationToken(String token, String signerKey) throws IOException {
		Map<String, Object> endorsement = new HashMap<String,Object>();
		return new RSAUtils().signToken(endorsement, token, signerKey);
	}
	
	public String signPropagationToken(String token) throws IOException {
		Map<String, Object> endorsement = new HashMap<String,Object>();
		String privateKey = getOwningProcessPrivateKey();
		return new RSAUtils().signToken(endorsement, token, privateKey);
	}
	
	/**
	 * Signs this process's own token with its own private key; a missing property is passed on as
	 * null.
	 */
	public String signInletTokenForAuthentication() throws IOException {
		Map<String, Object> endorsement = new HashMap<String,Object>();
		String privateKey = getOwningProcessPrivateKey();
		return new RSAUtils().signToken(endorsement, getOwningProcessToken(), privateKey);
	}
	
	public boolean isEnabled() {
		return true;
	}
}
