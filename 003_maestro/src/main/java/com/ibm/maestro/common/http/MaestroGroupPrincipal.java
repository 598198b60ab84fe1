/*
 * Wraps a non-empty group name as a java.security.Principal, with equality by name and a hash
 * computed once and cached. The constructor is the only place the name is set, and it rejects null
 * or empty input, so every instance holds a usable name.
 */
package com.ibm.maestro.common.http;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MaestroGroupPrincipal represents a security group.
 */
public class MaestroGroupPrincipal implements Principal {
    
    private static final String CLASS_NAME = MaestroGroupPrincipal.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, 
                                                          "com.ibm.maestro.common.i18n.commonmessages");
    static final long serialVersionUID = -1369948990680412236L;

    private String    name;
	/**
	 * -1 marks the hash as not yet computed; hashCode fills it in on its first call.
	 */
	private int       hashcode = -1;
	

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroGroupPrincipal(String name) throws MaestroSecurityException {
		String METHOD = "MaestroGroupPrincipal";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, new StringBuilder("name=").append(name).toString());
		}
		// Null and empty names are both refused, and the exception text is looked up under the
		// same GROUP_IS_NULL key from the logger's message bundle.
		if (name == null || name.length() == 0) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GROUP_IS_NULL");
			}
			throw new MaestroSecurityException(logger.getResourceBundle().getString("GROUP_IS_NULL"));
		}
		
		this.name = name;
	}
		
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return name;
	}
		
	public String toString() {
		// For a group named admins this gives
		// "com.ibm.maestro.common.http.MaestroGroupPrincipal:{admins}".
		return new StringBuilder(String.valueOf(CLASS_NAME)).append(":{").append(name).append("}").toString();
	}
		
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean equals(Object obj) {
	    String METHOD = "equals";

	    boolean result = false;

		// Null or any object not of this type gives false; names are compared case-sensitively, so
		// "Admins" and "admins" are different groups.
		if (obj instanceof MaestroGroupPrincipal) {
			MaestroGroupPrincipal target = (MaestroGroupPrincipal)obj;
            result = name.equals(target.getName());
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, 
                                new StringBuilder(String.valueOf(name)).append(" == ").append(target.getName()).toString());
			}
		}
		
		return result;
	}
		
	public int hashCode() {
		// A name whose hash happens to be -1 is recomputed on each call, which still returns the
		// same value.
		if (hashcode == -1) {
			hashcode = name.hashCode();
		}
		
		return hashcode;
	}
	
}
