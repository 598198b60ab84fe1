/*
 * Singleton cache mapping a token to its user ID, each stored with a deadline of now plus the
 * refresh interval, which is 300000 ms (five minutes) unless configured.
 */
package com.ibm.maestro.ui.user.util;

import zero.core.context.GlobalContext;

public class TokenCache extends GenericCache<String>{

	private static final TokenCache _INSTANCE = new TokenCache();
	private static final long TOKEN_REFRESH_INTERVAL = (Long) GlobalContext.zget("/config/token/refresh/interval", 5*60*1000L);

	private TokenCache(){}

	public static TokenCache getInstance() {
		return _INSTANCE;
	}

	public void addTokenEntry(String token, String userId) {
		putEntry(token, userId, System.currentTimeMillis() + TOKEN_REFRESH_INTERVAL);
	}

	public boolean containsToken(String token) {
		// Presence check only: the stored deadline is not read, and in the access-ordered map this
		// does not count as a use.
		return cache.containsKey(token);
	}


}
