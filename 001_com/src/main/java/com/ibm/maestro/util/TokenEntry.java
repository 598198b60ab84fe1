/*
 * Serializable holder pairing a token string with an absolute expiry time in epoch milliseconds,
 * which both checks compare strictly against the current clock.
 */
package com.ibm.maestro.util;

import java.io.Serializable;

public class TokenEntry implements Serializable {
	private static final long serialVersionUID = -8532433734488884197L;
	private String token;
	private long expriedTime;
	private long gointToExpried;
	private static final long THRESHOLD_OF_EXPIRATION = 30 * 60 * 1000;

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpriedTime() {
		return this.expriedTime;
	}

	public void setExpriedTime(long expriedTime) {
		this.expriedTime = expriedTime;
	}

	/**
	 * expriedTime is an absolute instant, not a duration, and gointToExpried gets the same
	 * instant, so both checks become true together.
	 */
	public TokenEntry(String token, long expriedTime) {
		super();
		this.token = token;
		this.expriedTime = expriedTime;
		this.gointToExpried = expriedTime;
	}

	public boolean isGogingToExpried() {
		return System.currentTimeMillis() > gointToExpried;
	}

	public boolean isExpried() {
		return System.currentTimeMillis() > expriedTime;
	}

}
