/*
 * Singleton cache of a user's principal set, keyed by user ID.
 */
package com.ibm.maestro.ui.user.util;

import java.security.Principal;
import java.util.Set;

import zero.core.context.GlobalContext;

public class PrincipalsCache extends GenericCache<Set<Principal>> {

	private static final PrincipalsCache _INSTANCE = new PrincipalsCache();
	/**
	 * Read once at class load; the default of 30000 ms gives each entry a deadline 30 seconds
	 * after it is stored.
	 */
	private static final long PROFILE_TIMEOUT = (Long) GlobalContext.zget("/config/user/profile/timeout", 30000L);	

	private PrincipalsCache(){}

	public static PrincipalsCache getInstance() {
		return _INSTANCE;
	}

	public void putUserPrincipals(String userId, Set<Principal> principals) {
		// Stores an absolute deadline in milliseconds, not a duration.
		putEntry(userId, principals, System.currentTimeMillis() + PROFILE_TIMEOUT);
	}

}
