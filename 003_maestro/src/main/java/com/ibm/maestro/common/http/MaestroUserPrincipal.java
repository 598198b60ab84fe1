/*
 * Wraps a non-empty user name as a java.security.Principal under the same rules as the group
 * principal: checked once in the constructor, compared by exact name and hashed lazily. A user and
 * a group with the same name are never equal, because each equals accepts only its own type.
 */
package com.ibm.maestro.common.http;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MaestroUserPrincipal represents the name of a user.
 */
public class MaestroUserPrincipal implements Principal {
    
    private static final String CLASS_NAME = MaestroUserPrincipal.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, 
                                                          "com.ibm.maestro.common.i18n.commonmessages");
    static final long serialVersionUID = 8527927152989180773L;

    private String    name;
	/**
	 * Stays -1 until hashCode first runs; without synchronization, concurrent first calls may each
	 * compute it, but they store the same value.
	 */
	private int       hashcode = -1;
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroUserPrincipal(String name) throws MaestroSecurityException {
		String METHOD = "MaestroUserPrincipal";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("name=").append(name).toString());
		}
		// An empty string is refused just like null, and the SEVERE log and the exception text
		// share the PRINCIPAL_IS_NULL key.
		if (name == null || name.length() == 0) { 
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "PRINCIPAL_IS_NULL");
			}
			throw new MaestroSecurityException(logger.getResourceBundle().getString("PRINCIPAL_IS_NULL"));
		}
				
		this.name = name;
	}
		
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return name;
	}
		
	public String toString() {
		return new StringBuilder(String.valueOf(CLASS_NAME)).append(":{").append(name).append("}").toString();
	}
		
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean equals(Object obj) {
		String METHOD = "equals";

		boolean result = false;

		// Matching is exact and case-sensitive on the name; null or an object of another class
		// gives false.
		if (obj instanceof MaestroUserPrincipal) {
			MaestroUserPrincipal target = (MaestroUserPrincipal)obj;
			result = name.equals(target.getName());
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, 
                                new StringBuilder(String.valueOf(name)).append(" == ").append(target.getName()).toString());
			}
		}
		
		return result;
	}
		
	public int hashCode() {
		if (hashcode == -1) {
			hashcode = name.hashCode();
		}
		
		return hashcode;
	}
	
}
